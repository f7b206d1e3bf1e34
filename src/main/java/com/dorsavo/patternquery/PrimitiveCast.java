/*
 * Evaluates its operand and passes the value through unless it is an EntityClass or an Attribute.
 * Such a value throws when definedOnly is set and otherwise becomes undefined. For type checking,
 * the operand may have any default type and the result is narrowed to primitive types.
 */
package com.dorsavo.patternquery;

import com.dorsavo.Attribute;
import com.dorsavo.EntityClass;

/** Cast to primitive */
class PrimitiveCast extends ComponentNode {
    PrimitiveCast(AbstractExpression operator, boolean definedOnly) {
        super(operator, definedOnly);
    }

    @Override
    public Object evaluate() {
        final Object t = super.evaluate();
        if (t instanceof EntityClass || t instanceof Attribute) {
            if (definedOnly) throw new RuntimeException("Cast to (primitive) found a Class or Attribute " + t + " in " + this);
            return Undefined.UNDEFINED;
        }
        return t;
    }

    @Override
    public String describe() {
        return "(primitive)";
    }

    @Override
    public SymbolTypeSet transform(final SymbolTypeSet c) {
        operand.transform(SymbolTypeSet.DEFAULT_SET);
        return narrowType(SymbolTypeSet.PRIMITIVE_SET, c);
    }
}
