/*
 * Walks the keys of the parent scope node's store as one step of a pattern match. isTerminal picks
 * a key view by the source symbol's value type and narrows it with up to two bound providers. It
 * then takes the first key, the last key or scans all keys. Each accepted key becomes this node's
 * value, and the map under that key becomes this node's store. The constructor registers the node
 * as its symbol's valueProvider, and typeCodes turns value kinds into indexes for
 * keyComponentTypeSet.
 */
package com.dorsavo.patternquery;

import com.dorsavo.ConstantMap;
import com.dorsavo.Cu;
import com.dorsavo.map.db.DorsaVoMap;

import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;

/*
 * A node that iterates over the keys of the parent's store, optionally
 * bounded, or restricted to the first or last key.
 */
class KeyLookupNode extends ScopeNode {
    private SymbolBase source;
    private Object value;

    /**
     * Throws for any kind missing from typeCodes; isTerminal gives PRIMITIVE, COMPONENT and SUFFIX
     * their own key views instead.
     */
    static int componentTypeIndex(ValueKind t) {
        Integer ct = typeCodes.get(t);
        if (ct == null) {
            throw new RuntimeException("Internal error: bad symboltype to componentType conversion");
        }
        return ct.intValue();
    }

    static final Map<ValueKind, Integer> typeCodes = new ConstantMap<>(
            ValueKind.ENTITY_CLASS, 0,
            ValueKind.ATTRIBUTE, 1,
            ValueKind.STRING, 2,
            ValueKind.BOOLEAN, 3,
            ValueKind.FLOAT, 4,
            ValueKind.DOUBLE, 6,
            ValueKind.LONG, 7,
            ValueKind.DATE, 8,
            ValueKind.BYTE_ARRAY, 9,
            ValueKind.CHAR_ARRAY, 10,
            ValueKind.INDEX, 11,
            ValueKind.BYTE_STRING, 13);

    KeyLookupNode(SymbolBase c, int position, UniqueSymbol s, ScopeNode p) {
        super(position, p, s);
        source = c;
        // From here on the symbol reads its value from this node.
        c.valueProvider = this;
    }

    // For diagnostic output
    String getComponentName() {
        return source.getName();
    }

    /* Evaluate terminal Component nodes */
    @Override
    public Object evaluate() {
        return value;
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet s) {
        return source.transform(s);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    boolean isTerminal() {
        // Keys are read from the store that the parent node currently holds.
        DorsaVoMap<Object, Object> store = getParent().getStore();
        NavigableSet set;
        switch (source.getValueType()) {
            case PRIMITIVE: {
                set = store.keyPrimitiveSet();
                break;
            }
            case COMPONENT: {
                set = store.keySet();
                break;
            }
            case SUFFIX: {
                set = store.keySuffixSet();
                break;
            }
            case ATTRIBUTE:
            case ENTITY_CLASS:
            case STRING:
            case BOOLEAN:
            case FLOAT:
            case DOUBLE:
            case LONG:
            case DATE:
            case BYTE_ARRAY:
            case BYTE_STRING:
            case CHAR_ARRAY:
            case INDEX: {
                // Each listed scalar kind uses one key view filtered by its type code, and any
                // other kind falls to the tuple keys.
                set = store.keyComponentTypeSet(componentTypeIndex(source.getValueType()));
                break;
            }
            default: {
                set = store.keyTupleSet();
                break;
            }
        }
        boolean firstProviderPresent = !source.firstProvider.isUnbound();
        boolean secondProviderPresent = !source.secondProvider.isUnbound();
        boolean thirdProviderPresent = !source.thirdProvider.isUnbound();
        boolean fourthProviderPresent = !source.fourthProvider.isUnbound();

        // The lower bound comes from firstProvider or else secondProvider, and the upper bound
        // from thirdProvider or else fourthProvider.
        ReactiveExpression left = null;
        ReactiveExpression right = null;
        if (thirdProviderPresent) {
            right = source.thirdProvider.getProvider();
        } else if (fourthProviderPresent) {
            right = source.fourthProvider.getProvider();
        }
        if (firstProviderPresent) {
            left = source.firstProvider.getProvider();
        } else if (secondProviderPresent) {
            left = source.secondProvider.getProvider();
        }
        if ((thirdProviderPresent || fourthProviderPresent)
                && (firstProviderPresent || secondProviderPresent)) {
            // The lower end is open when secondProvider is bound, and the upper end is open when
            // fourthProvider is bound. For example, first bound to 5 and fourth bound to 10 gives
            // subSet(5, true, 10, false): keys from 5 up to, but excluding, 10.
            set = set.subSet(left.evaluate(), !secondProviderPresent,
                    right.evaluate(), !fourthProviderPresent);
        } else if (firstProviderPresent || secondProviderPresent) {
            set = set.tailSet(left.evaluate(), !secondProviderPresent);
        } else if (thirdProviderPresent || fourthProviderPresent) {
            set = set.headSet(right.evaluate(),
                    !fourthProviderPresent);
        }

        // flagProvider selects only the first key and, failing that, nullableProvider selects only
        // the last; otherwise every key in range is tried in order.
        boolean isFirst = source.flagProvider.getBoolean();
        boolean isTop = source.nullableProvider.getBoolean();
        Object k = null;
        if (isFirst) {
            try {
                // An empty range makes first() throw, which is reported as no match.
                k = set.first();
            } catch (NoSuchElementException e) {
                return false;
            }
            fireListeners();
            if (matchKey(k, store) && isEnabled())
                return true;
        } else if (isTop) {
            try {
                k = set.last();
            } catch (NoSuchElementException e) {
                return false;
            }
            fireListeners();
            if (matchKey(k, store) && isEnabled())
                return true;
        } else {
            // Listeners fire before each candidate key, even one that then fails. The scan stops
            // at the first key that is active and enabled.
            for (Object key : set) {
                fireListeners();
                if (matchKey(key, store)) {
                    if (isEnabled())
                        return true;
                }
            }
        }
        return false; // No more keys
    }

    boolean matchKey(Object key, DorsaVoMap<Object, Object> store) {
        if (key == null)
            return false;
        // Store and value are set before isActive runs so it sees the candidate; a rejected key
        // still leaves them set.
        setStore(store.getMap(key));
        value = key;
        return isActive();
    }

    // Match from Cu - terminal nodes always match
    @Override
    boolean matches(Cu pc, int top) {
        return true;
    }

    @Override
    public String toString() {
        return "(" + getComponentName() + ":" + getPosition()
                + ((isEnabled()) ? "t" : "") + ")";
    }
}
