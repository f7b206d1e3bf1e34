/*
 * Boolean test of whether the left operand's value matches the class supplied by a
 * LiteralClassExpression. Two inner marker classes select special rules instead of a plain class
 * check. ComponentMarker accepts any defined value that is not an Object array. PrimitiveMarker
 * additionally rejects EntityClass and Attribute values. Every other class uses Class.isInstance.
 * Only the left side is visited and given the default type set, because the right side is a class
 * literal.
 */
package com.dorsavo.patternquery;

import com.dorsavo.Attribute;
import com.dorsavo.EntityClass;

class InstanceOfNode
        extends BooleanBinaryNode
{

    public InstanceOfNode(AbstractExpression left, LiteralClassExpression right)
    {
        super(left, right, false);
    }

    public Boolean matchesType()
    {
        Object leftValue = left.evaluate();
        Class rightValue = (Class) right.evaluate();

        // The markers are compared by identity against the evaluated Class, so only these exact
        // marker classes trigger the special rules.
        if (rightValue == ComponentMarker.class)
        {
            return ((!(leftValue instanceof Object[])) && leftValue != Undefined.UNDEFINED);
        }
        else if (rightValue == PrimitiveMarker.class)
        {
            return (!(leftValue instanceof Object[])) && leftValue != Undefined.UNDEFINED
                    && !(leftValue instanceof EntityClass) && !(leftValue instanceof Attribute);
        }
        else
        {
            // isInstance returns false for a null left value, so a null never matches an ordinary
            // class.
            return rightValue.isInstance(leftValue);
        }
    }

    @Override
    public String describe()
    {
        return "instanceof";
    }

    class ComponentMarker
    {
        @Override
        public String toString()
        {
            return "component";
        }
    }
    class PrimitiveMarker
    {
        @Override
        public String toString()
        {
            return "primitive";
        }
    }
    @Override
    void accept(SymbolTable visitor)
    {
        left.accept(visitor);
    }
    @Override
    public SymbolTypeSet transform(SymbolTypeSet typeSet)
    {
        left.transform(SymbolTypeSet.DEFAULT_SET);
        return narrowType(SymbolTypeSet.BOOLEAN_SET,typeSet);
    }

    @Override
    public Object evaluate()
    {
        return matchesType();
    }
    
}
