/*
 * Represents a set of value kinds used during type checking. It provides shared constants for
 * common groups, and forType maps a declared kind to its group. New sets come from the
 * constructors or from with and union, which leave the receiver unchanged.
 */
package com.dorsavo.patternquery;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of symbol types.
 */
class SymbolTypeSet {
	/**
	 * Built from an explicitly empty ValueKind array, since a bare new SymbolTypeSet() would match
	 * both varargs constructors and be ambiguous.
	 */
	static final SymbolTypeSet EMPTY = new SymbolTypeSet(new ValueKind[0]);
    static final SymbolTypeSet ENTITY = new SymbolTypeSet(ValueKind.ENTITY_CLASS);
    static final SymbolTypeSet ATTRIBUTE_SET = new SymbolTypeSet(ValueKind.ATTRIBUTE);
    static final SymbolTypeSet STRING_SET = new SymbolTypeSet(ValueKind.STRING);
    static final SymbolTypeSet BOOLEAN_SET = new SymbolTypeSet(ValueKind.BOOLEAN);
    static final SymbolTypeSet LONG_SET = new SymbolTypeSet(ValueKind.LONG);
    static final SymbolTypeSet FLOAT_SET = new SymbolTypeSet(ValueKind.FLOAT);
    static final SymbolTypeSet DOUBLE_SET = new SymbolTypeSet(ValueKind.DOUBLE);
    static final SymbolTypeSet DATE_SET = new SymbolTypeSet(ValueKind.DATE);
    static final SymbolTypeSet CHAR_ARRAY_SET = new SymbolTypeSet(ValueKind.CHAR_ARRAY);
    static final SymbolTypeSet BYTE_ARRAY_SET = new SymbolTypeSet(ValueKind.BYTE_ARRAY);
    static final SymbolTypeSet BYTE_STRING_SET = new SymbolTypeSet(ValueKind.BYTE_STRING);
    static final SymbolTypeSet INDEX_SET = new SymbolTypeSet(ValueKind.INDEX);
    static final SymbolTypeSet TUPLE_SET = new SymbolTypeSet(ValueKind.TUPLE);
    static final SymbolTypeSet NUMERIC_SET = new SymbolTypeSet(new ValueKind[] {ValueKind.LONG, ValueKind.FLOAT, ValueKind.DOUBLE});
    static final SymbolTypeSet NUMERIC_OR_STRING_SET = new SymbolTypeSet(new ValueKind[] {ValueKind.LONG, ValueKind.FLOAT, ValueKind.DOUBLE, ValueKind.STRING});
    static final SymbolTypeSet ORDERED_SET = new SymbolTypeSet(new ValueKind[] {ValueKind.LONG, ValueKind.FLOAT, ValueKind.DOUBLE, ValueKind.STRING, ValueKind.DATE});
    static final SymbolTypeSet NUMERIC_OR_BYTES_SET = new SymbolTypeSet(new ValueKind[] {ValueKind.LONG, ValueKind.FLOAT, ValueKind.DOUBLE, ValueKind.BYTE_ARRAY});
    static final SymbolTypeSet COMPARABLE_SET = new SymbolTypeSet(new ValueKind[] {ValueKind.LONG, ValueKind.FLOAT, ValueKind.DOUBLE, ValueKind.STRING, ValueKind.DATE, ValueKind.BOOLEAN});
    static final SymbolTypeSet PRIMITIVE_SET = new SymbolTypeSet(new ValueKind[] {ValueKind.STRING, ValueKind.BOOLEAN, ValueKind.LONG, ValueKind.FLOAT, ValueKind.DOUBLE, ValueKind.DATE, ValueKind.INDEX, ValueKind.CHAR_ARRAY, ValueKind.BYTE_ARRAY, ValueKind.BYTE_STRING});
    /**
     * These derived constants rely on declaration order: PRIMITIVE_SET and COMPONENT_SET must
     * already be initialized above, or with would read a null field.
     */
    static final SymbolTypeSet COMPONENT_SET = PRIMITIVE_SET.with(ValueKind.ENTITY_CLASS).with(ValueKind.ATTRIBUTE);
    static final SymbolTypeSet DEFAULT_SET = COMPONENT_SET.with(ValueKind.TUPLE);

    /**
     * A HashSet backs each instance, so duplicate kinds passed to a constructor collapse into one.
     */
    final Set<ValueKind> types = new HashSet<ValueKind>();

    SymbolTypeSet(ValueKind... types) {
        for (ValueKind type : types) this.types.add(type);
    }

    /**
     * This is a copy-and-merge constructor; new SymbolTypeSet(this) in with and union picks this
     * overload to start from the receiver's kinds.
     */
    SymbolTypeSet(SymbolTypeSet... sets) {
        for (SymbolTypeSet set : sets) this.types.addAll(set.types);
    }

    /**
     * TUPLE and SUFFIX map to the full DEFAULT_SET, as DEFAULT does; any kind not listed here
     * throws.
     */
    static SymbolTypeSet forType(ValueKind valueType) {
        switch (valueType) {
        case DEFAULT:
        case TUPLE:
        case SUFFIX: 
            return DEFAULT_SET;
        case COMPONENT:
            return COMPONENT_SET;
        case PRIMITIVE:
            return PRIMITIVE_SET;
        case ENTITY_CLASS:
            return ENTITY;
        case ATTRIBUTE:
            return ATTRIBUTE_SET;
        case STRING:
            return STRING_SET;
        case LONG:
            return LONG_SET;
        case FLOAT:
            return FLOAT_SET;
        case DOUBLE:
            return DOUBLE_SET;
        case BOOLEAN:
            return BOOLEAN_SET;
        case DATE:
            return DATE_SET;
        case CHAR_ARRAY:
            return CHAR_ARRAY_SET;
        case BYTE_ARRAY:
            return BYTE_ARRAY_SET;
        case BYTE_STRING:
            return BYTE_STRING_SET;
        case INDEX:
            return INDEX_SET;
        default:
            throw new RuntimeException("impossible symbol type: " + valueType);
        }
    }

    /**
     * Returns a fresh set, so the receiver (often a shared constant) is not modified.
     */
    SymbolTypeSet with(ValueKind type) {
        SymbolTypeSet result = new SymbolTypeSet(this);
        result.types.add(type);
        return result;
    }

    /**
     * For example, ORDERED_SET.union(BOOLEAN_SET) holds the same kinds as COMPARABLE_SET.
     */
    SymbolTypeSet union(SymbolTypeSet set) {
        SymbolTypeSet result = new SymbolTypeSet(this);
        result.types.addAll(set.types);
        return result;
    }

    boolean contains(ValueKind valueType) {
        return types.contains(valueType);
    }

    /**
     * True when every kind of the argument is present here, so an EMPTY argument always gives
     * true.
     */
    boolean containsAll(SymbolTypeSet typeSet) {
        return types.containsAll(typeSet.types);
    }

    @Override
    public String toString() {
        boolean first = true;
        StringBuffer sb = new StringBuffer("{");
        // Order follows HashSet iteration, so the printed order of kinds is not fixed.
        for (ValueKind type : types) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(type);
        }
        return sb.append("}").toString();
    }
}
