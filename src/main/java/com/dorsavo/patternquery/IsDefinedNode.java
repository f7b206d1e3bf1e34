/*
 * Boolean cast that is true exactly when the operand's evaluated value is not Undefined.UNDEFINED.
 * The strict flag passed to CastNode is always false, and the operand may be of any type.
 */
package com.dorsavo.patternquery;

class IsDefinedNode
        extends CastNode
{

    IsDefinedNode(AbstractExpression operand)
    {
        super(operand, false);
    }
    @Override
    public Object evaluate()
    {
        return operand.evaluate()!=Undefined.UNDEFINED;
    }
    @Override
    public String describe()
    {
        return "(isdefined)";
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet typeSet)
    {
        operand.transform(SymbolTypeSet.DEFAULT_SET);
        return narrowType(SymbolTypeSet.BOOLEAN_SET,typeSet);
    }
}
