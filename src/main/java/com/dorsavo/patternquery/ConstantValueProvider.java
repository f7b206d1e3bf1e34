/*
 * Wraps one fixed value as an expression provider. The constructor classifies the value once,
 * evaluate always returns it, listeners are ignored because it never changes, and type checking
 * tests the held value against the requested types.
 */
package com.dorsavo.patternquery;

class ConstantValueProvider extends TypeCheckingBase {

    private final Object value;
    private final ValueKind type;

    ConstantValueProvider(Object value) {
        this.value = value;
        this.type = SymbolBase.kindOf(value);

        // A null kind from SymbolBase.kindOf stops construction, so no provider ever holds an
        // unclassified constant.
        if (this.type == null) {
            throw new RuntimeException(
                "The constant value in ConstantValueProvider has unrecognized type: " + value);
        }
    }

    @Override
    public Object evaluate() {
        return value;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public void addListener(Callback client) {
        // No listeners on a constant.
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet types) {
        return checkValueType("ConstantValueProvider", value, types);
    }
}
