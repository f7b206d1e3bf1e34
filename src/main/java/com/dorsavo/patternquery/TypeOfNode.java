/*
 * Names the runtime kind of the operand's value as a string, trying undefined, tuple, string,
 * boolean, long, double, float, date, chars, bytes, class, attribute, index and bytestring in that
 * order. The node is always built with definedOnly false, and it reads the operand with plain
 * evaluate. Type inference places no constraint on the operand and reports a string result.
 */
package com.dorsavo.patternquery;

import com.dorsavo.Attribute;
import com.dorsavo.ByteString;
import com.dorsavo.EntityClass;
import com.dorsavo.Index;

import java.util.Date;

class TypeOfNode extends CastNode {
    TypeOfNode(AbstractExpression child) {
        super(child, false);
    }

    public Object evaluate() {
        Object value = operand.evaluate();
        if (value == Undefined.UNDEFINED)
            return "undefined";
        if (value instanceof Object[])
            return "tuple";
        if (value instanceof String)
            return "string";
        if (value instanceof Boolean)
            return "boolean";
        if (value instanceof Long)
            return "long";
        if (value instanceof Double)
            return "double";
        if (value instanceof Float)
            return "float";
        if (value instanceof Date)
            return "date";
        if (value instanceof char[])
            return "chars";
        if (value instanceof byte[])
            return "bytes";
        if (value instanceof EntityClass)
            return "class";
        if (value instanceof Attribute)
            return "attribute";
        if (value instanceof Index)
            return "index";
        if (value instanceof ByteString)
            return "bytestring";
        // Any other value class is reported as an internal error, so a new kind of value needs its
        // own branch above.
        throw new RuntimeException("Internal error: impossible value class for '" + value + "' class is " +
                " '" + value.getClass().getName() + "'");
    }

    public String describe() {
        return "(typeof)";
    }

    public SymbolTypeSet transform(SymbolTypeSet returnType) {
        operand.transform(SymbolTypeSet.DEFAULT_SET);
        return checkReturnType(SymbolTypeSet.STRING_SET, returnType);
    }
}
