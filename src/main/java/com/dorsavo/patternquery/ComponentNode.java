/*
 * Takes the first element of a tuple. When isArray accepts the value, a non-empty array yields
 * element 0, so (7, 8) gives 7. An empty array throws when definedOnly is set and otherwise yields
 * undefined. Undefined and any non-array value pass through unchanged.
 */
package com.dorsavo.patternquery;

class ComponentNode extends CastNode {
    ComponentNode(AbstractExpression child, boolean definedOnly) {
        super(child, definedOnly);
    }

    public Object evaluate() {
        Object value = operand.evaluateLeftValue();
        if (value != Undefined.UNDEFINED && isArray(value))
            if (((Object[]) value).length == 0)
                if (definedOnly)
                    throw new RuntimeException("Cast to (component) found an empty tuple in " + this);
                else
                    return Undefined.UNDEFINED;
            else
                return ((Object[]) value)[0];
        else
            return value;
    }

    public String describe() { return "(component)"; }

    public SymbolTypeSet transform(SymbolTypeSet returnType) {
        operand.transform(SymbolTypeSet.DEFAULT_SET);
        return checkReturnType(SymbolTypeSet.COMPONENT_SET, returnType);
    }

}
