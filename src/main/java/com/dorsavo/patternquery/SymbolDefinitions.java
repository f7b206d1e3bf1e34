/*
 * Reads a symbol's definition from a map keyed by symbol name, where each attribute holds a set of
 * tuples. The static maps translate type, kind and root names into their enums. Each instance
 * getter fetches one attribute for a symbol through getValue, whose flags decide unwrapping, the
 * single-value check, whether a value is required, the expected type and the default. getKind
 * checks names against allKinds, isDatabaseKind builds on getKind, and resolveRoot uses the root
 * map together with checkAttributes to build root symbols.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Attribute;
import com.dorsavo.ConstantMap;
import com.dorsavo.ConstantSet;
import com.dorsavo.Cu;
import com.dorsavo.VolatileItemSpace;
import com.dorsavo.map.db.DorsaVoMap;
import com.dorsavo.map.db.DorsaVoSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Reads symbol definitions stored as attribute tuples in an DorsaVo map, and maps kind and type
 * names to their enums.
 */
class SymbolDefinitions {
    /**
     * Each constant names an attribute under which a symbol's definition tuples are stored in the
     * attribute map.
     */
    static final Attribute typeAttribute = new Attribute("type");
    static final Attribute constantAttribute = new Attribute("constant");
    static final Attribute kindAttribute = new Attribute("kind");
    static final Attribute fromAttribute = new Attribute("from");
    static final Attribute fromExclusiveAttribute = new Attribute("from_exclusive");
    static final Attribute toAttribute = new Attribute("to");
    static final Attribute toExclusiveAttribute = new Attribute("to_exclusive");
    static final Attribute firstAttribute = new Attribute("first");
    static final Attribute lastAttribute = new Attribute("last");
    static final Attribute lengthAttribute = new Attribute("length");
    static final Attribute dependsOnAttribute = new Attribute("depends_on");
    static final Attribute incrementAttribute = new Attribute("increment");
    static final Attribute strictAttribute = new Attribute("strict");
    static final Attribute definitionAttribute = new Attribute("definition");

    /**
     * Type names, as stored under the type attribute, mapped to value kinds; getTypeOf passes this
     * map to getValue as its legal values.
     */
    static final Map<String, Object> typeNames = new ConstantMap<String, Object>(
            "suffix", ValueKind.SUFFIX,
            "tuple", ValueKind.TUPLE,
            "component", ValueKind.COMPONENT,
            "primitive", ValueKind.PRIMITIVE,
            "entityClass", ValueKind.ENTITY_CLASS,
            "attribute", ValueKind.ATTRIBUTE,
            "string", ValueKind.STRING,
            "boolean", ValueKind.BOOLEAN,
            "float", ValueKind.FLOAT,
            "double", ValueKind.DOUBLE,
            "long", ValueKind.LONG,
            "date", ValueKind.DATE,
            "bytes", ValueKind.BYTE_ARRAY,
            "bytestring", ValueKind.BYTE_STRING,
            "chars", ValueKind.CHAR_ARRAY,
            "index", ValueKind.INDEX
    );

    static final Set<Attribute> attributeSet = new ConstantSet<Attribute>(new Attribute[]{
            typeAttribute,
            constantAttribute,
            kindAttribute,
            fromAttribute,
            fromExclusiveAttribute,
            toAttribute,
            toExclusiveAttribute,
            firstAttribute,
            lastAttribute,
            lengthAttribute,
            dependsOnAttribute,
            incrementAttribute,
            strictAttribute
    });

    /**
     * The kind maps below are disjoint key sets that together make up allKinds; a kind's name
     * decides which kind of symbol it defines.
     */
    static final Map<String, CounterKind> counterKinds = new ConstantMap<String, CounterKind>(
            "counter", CounterKind.INCREMENTING
    );
    /**
     * Two names map to the uniform distribution; GAUSSIAN has no name here.
     */
    static final Map<String, Distribution> randomKinds = new ConstantMap<String, Distribution>(
            "random", Distribution.UNIFORM,
            "uniform random", Distribution.UNIFORM,
            "secure random", Distribution.SECURE
    );
    static final Map<String, DateTimeUnit> timeKinds = new ConstantMap<String, DateTimeUnit>(
            "date", DateTimeUnit.DATE,
            "time seconds", DateTimeUnit.SECONDS,
            "time milliseconds", DateTimeUnit.MILLIS,
            "time nanoseconds", DateTimeUnit.NANOS
    );
    static final Map<String, RootMaps.Type> rootTypes = new ConstantMap<String, RootMaps.Type>(
            "database", RootMaps.Type.DATABASE,
            "stream input", RootMaps.Type.STREAM_INPUT,
            "query definition", RootMaps.Type.QUERY_DEFINITION,
            "request parameters", RootMaps.Type.REQUEST_PARAMETERS,
            "request header", RootMaps.Type.REQUEST_HEADER,
            "request content", RootMaps.Type.REQUEST_CONTENT,
            "response header", RootMaps.Type.RESPONSE_HEADER,
            "response content", RootMaps.Type.RESPONSE_CONTENT,
            "session", RootMaps.Type.SESSION
    );

    static final Map<String, FilterSymbol.FilterKind> filterKinds = new ConstantMap<String, FilterSymbol.FilterKind>(
            "filter", FilterSymbol.FilterKind.FILTER
    );

    static final Map<String, ExpressionSymbol.ExpressionKind> expressionKinds = new ConstantMap<String, ExpressionSymbol.ExpressionKind>(
            "named expression", ExpressionSymbol.ExpressionKind.EXPRESSION
    );

    private final DorsaVoMap<String, Attribute> attributeMap;

    private final RootMaps rootMaps = new RootMaps();

    private final SymbolTable visitor = new SymbolTable();

    /**
     * Uses the caller's attribute map.
     */
    SymbolDefinitions(final DorsaVoMap<String, Attribute> attributeMap) throws SyntaxException {
        this.attributeMap = attributeMap;
    }

    SymbolDefinitions() throws SyntaxException {
        // Starts with an empty attribute map on a fresh VolatileItemSpace.
        final VolatileItemSpace itemSpace = new VolatileItemSpace();
        this.attributeMap = new DorsaVoMap<String, Attribute>(itemSpace);
    }

    DorsaVoMap<String, Attribute> getAttributeMap() {
        return attributeMap;
    }

    public RootMaps getRootMaps() {
        return rootMaps;
    }

    public void copyRootMaps(final RootMaps src) {
        // Copies src into this instance's own RootMaps; the field itself is never replaced.
        rootMaps.copyFrom(src);
    }

    /** All recognized symbol kinds.
     */
    Set<String> allKinds() {
        // The set is rebuilt on each call, so callers may change it freely.
        final Set<String> set = new HashSet<>();
        set.addAll(counterKinds.keySet());
        set.addAll(randomKinds.keySet());
        set.addAll(timeKinds.keySet());
        set.addAll(rootTypes.keySet());
        set.addAll(filterKinds.keySet());
        set.addAll(expressionKinds.keySet());
        return set;
    }

    Set<String> databaseKinds() {
        // A new set, so callers can change it without touching rootTypes.
        final Set<String> set = new HashSet<>();
        set.addAll(rootTypes.keySet());
        return set;
    }

    ValueKind getTypeOf(String id) {
        // A missing type gives ValueKind.DEFAULT. A stored "long" maps to ValueKind.LONG, while a
        // name not in typeNames, such as "int", throws and lists the legal names.
        final Object t = getValue(
                id,
                attributeMap.getAttributeMap(id),
                typeAttribute,
                true,
                true,
                false,
                typeNames,
                String.class,
                ValueKind.DEFAULT
        );
        return (ValueKind) t;
    }

    String getKind(final String id) {
        // The single-value check is off here, so when several kind tuples are stored, the first in
        // set order is used.
        final String kind = (String) getValue(
                id,
                attributeMap.getAttributeMap(id),
                kindAttribute,
                true,
                false,
                false,
                null,
                String.class,
                null
        );
        if (kind == null) {
            return null;
        }
        // An unknown kind throws instead of being ignored, so every caller, including
        // isDatabaseKind, can throw on a misspelled kind.
        if (!allKinds().contains(kind)) {
            throw new RuntimeException("Symbol " + id + " has unrecognized kind '" + kind
                    + "'." + "Use '" + allKinds() + "'");
        }
        return kind;
    }

    Number getIncrement(final String id) {
        // Any Number subtype is accepted; a missing increment gives null.
        return (Number) getValue(
                id,
                attributeMap.getAttributeMap(id),
                incrementAttribute,
                true,
                true,
                false,
                null,
                Number.class,
                null
        );
    }

    Object getFrom(final String id) {
        // No expected type is given, so the bound may be of any type, but it must be single and
        // non-composite; a missing bound gives null. The three getters below work the same way.
        return getValue(
                id,
                attributeMap.getAttributeMap(id),
                fromAttribute,
                true,
                true,
                false,
                null,
                null,
                null
        );
    }

    Object getFromExclusive(final String id) {
        return getValue(
                id,
                attributeMap.getAttributeMap(id),
                fromExclusiveAttribute,
                true,
                true,
                false,
                null,
                null,
                null
        );
    }

    Object getTo(final String id) {
        return getValue(
                id,
                attributeMap.getAttributeMap(id),
                toAttribute,
                true,
                true,
                false,
                null,
                null,
                null
        );
    }

    Object getToExclusive(final String id) {
        return getValue(
                id,
                attributeMap.getAttributeMap(id),
                toExclusiveAttribute,
                true,
                true,
                false,
                null,
                null,
                null
        );
    }

    boolean isFirst(final String id) {
        // A missing attribute gives the default false, so the result is true only when a Boolean
        // true is stored. isLast and isStrict follow the same rule.
        final Boolean t = (Boolean) getValue(
                id,
                attributeMap.getAttributeMap(id),
                firstAttribute,
                true,
                true,
                false,
                null,
                Boolean.class,
                false
        );
        return t != null && t;
    }

    boolean isLast(final String id) {
        final Boolean t = (Boolean) getValue(
                id,
                attributeMap.getAttributeMap(id),
                lastAttribute,
                true,
                true,
                false,
                null,
                Boolean.class,
                false
        );
        return t != null && t;
    }

    boolean isStrict(final String id) {
        final Boolean t = (Boolean) getValue(
                id,
                attributeMap.getAttributeMap(id),
                strictAttribute,
                true,
                true,
                false,
                null,
                Boolean.class,
                false
        );
        return t != null && t;
    }

    Long getLength(final String id) {
        // The value must be a Long and not another Number type; a missing length gives null.
        return (Long) getValue(
                id,
                attributeMap.getAttributeMap(id),
                lengthAttribute,
                true,
                true,
                false,
                null,
                Long.class,
                null
        );
    }

    static final SymbolTypeSet operatorSet = new SymbolTypeSet(
            ValueKind.DATE, ValueKind.LONG, ValueKind.DOUBLE, ValueKind.FLOAT, ValueKind.STRING
    );

    String getDependsOn(final String id) {
        // Returns the name stored under depends_on as a String, or null when none is stored.
        return (String) getValue(
                id,
                attributeMap.getAttributeMap(id),
                dependsOnAttribute,
                true,
                true,
                false,
                null,
                String.class,
                null
        );
    }

    RootMapSymbol resolveRoot(final String symbolName, final String kind) {
        // A kind not in rootTypes gives a null type and takes the non-database branch below.
        final RootMaps.Type type = rootTypes.get(kind);

        if (type == RootMaps.Type.DATABASE) {
            // A database root may carry only the kind and constant attributes, and the constant,
            // which names the database, must be defined.
            checkAttributes(symbolName, kindAttribute, constantAttribute);
            final String constant = (String) getValue(
                    symbolName,
                    attributeMap.getAttributeMap(symbolName),
                    constantAttribute,
                    true,
                    true,
                    true,
                    null,
                    String.class,
                    null
            );
            if (constant == null) {
                throw new RuntimeException("Database name missing for symbol '" + symbolName + "'");
            }
            return new RootMapSymbol(type, symbolName, constant);
        }
        // All other root types allow only the kind attribute.
        checkAttributes(symbolName, kindAttribute);
        return new RootMapSymbol(type, symbolName, null);
    }

    private void checkAttributes(final String symbolName, final Attribute required, final Attribute... optional) {
        // Only attributes that are actually stored are checked. Any attribute other than the
        // required or optional ones throws, but the required attribute itself is not checked for
        // presence.
        final List<Attribute> optionalList = Arrays.asList(optional);
        for (final Object attribute : attributeMap.getMap(symbolName).keyComponentTypeSet(1)) {
            if (!attribute.equals(required) && !optionalList.contains(attribute)) {
                throw new RuntimeException("For symbol '" + symbolName + "'"
                        + " attribute '" + required + "'"
                        + " the attribute '" + attribute + "' is not in the allowed set: " + optionalList.toString());
            }
        }
    }

    boolean isDatabaseKind(final String name) {
        // getKind throws on an unrecognized kind, so only a missing kind gives false here.
        final String kind = getKind(name);
        if (kind == null) {
            return false;
        }
        return rootTypes.keySet().contains(kind);
    }

    // Reads the value of an attribute of a symbol, optionally unwrapping a single component,
    // checking its type and mapping it through the legal values.
    public static Object getValue(
            final String symbolName,
            final DorsaVoMap<Attribute, Object> map,
            final Attribute attribute,
            final boolean unwrap,
            final boolean checkSingle,
            final boolean mustBeDefined,
            final Map<String, Object> legalValues,
            final Class expectedType,
            final Object defaultValue
    ) {
        // Only the first tuple in the attribute's set is read; an empty set makes first throw
        // NoSuchElementException, which is caught, leaving t null.
        final DorsaVoMap m = map.getTupleMap(attribute);
        final DorsaVoSet s = m.getTupleSet();
        Object[] t = null;
        try {
            t = (Object[]) s.first();
        } catch (NoSuchElementException e) {
        }
        // A missing or empty value throws only when mustBeDefined is set; otherwise the caller's
        // default is returned unchanged, even if it is null.
        if (t == null || t.length == 0) {
            if (mustBeDefined) {
                throw new RuntimeException("Expected a value for symbol '" + symbolName + "'"
                        + " attribute '" + attribute);
            }
            return defaultValue;
        }
        // A second, higher tuple means the attribute holds more than one value.
        if (checkSingle && m.higherKey(t) != null) {
            throw new RuntimeException("Expected a single value for symbol '" + symbolName + "'"
                    + " attribute '" + attribute
                    + "'" + " value: '" + Cu.alloc(t) + "'");
        }
        // A composite tuple is refused when unwrapping, and otherwise returned whole before any
        // type or legal-value check.
        if (t.length > 1) {
            if (unwrap) {
                throw new RuntimeException("Expected a non-composite value for symbol '" + symbolName + "'"
                        + " attribute '" + attribute
                        + "'" + " value: '" + Cu.alloc(t) + "'");
            }
            return t; // Must be a tuple which it already is.
        }
        // Unwrapping takes the single component; without it, the one-element tuple itself is
        // checked and returned.
        final Object result = unwrap ? t[0] : t;
        if (expectedType != null) {
            if (!expectedType.isInstance(result)) {
                throw new RuntimeException("Expected a value of type '" + expectedType.getSimpleName() + "'"
                        + " for symbol '" + symbolName + "'"
                        + " attribute '" + attribute
                        + "'" + " value: '" + Cu.alloc(result) + "'");
            }
        }
        // Legal values map the stored key to its meaning and apply only to unwrapped values; a key
        // with no mapping throws and lists the accepted keys.
        if (unwrap && legalValues != null) {
            final Object v1 = legalValues.get(result);
            if (v1 == null) {
                throw new RuntimeException("Illegal value for symbol '" + symbolName + "'"
                        + " attribute '" + attribute
                        + "' value: '" + result
                        + "'. Legal values are: " + legalValues.keySet());
            }
            return v1;
        }
        return result;
    }
}
