/*
 * Builds a tuple (an Object[]) from child expressions, evaluated in order. An undefined child
 * stops evaluation, throwing when definedOnly is set and otherwise making the whole tuple
 * undefined. Otherwise child values that are themselves arrays are spliced in one level deep.
 * Binding, name collection and type inference visit every child, and equality compares children
 * position by position.
 */
package com.dorsavo.patternquery;

import java.util.ArrayList;
import java.util.Set;

class TupleExpression extends AbstractExpression {
    /**
     * Starts empty; addChild replaces the whole array instead of growing it in place.
     */
    AbstractExpression[] children = new AbstractExpression[0];

    TupleExpression(boolean definedOnly) { super(definedOnly); }

    void addChild(AbstractExpression child){
        ArrayList list = new ArrayList();
        for(AbstractExpression sub : children){
            list.add(sub);
        }
        list.add(child);
        // The old array serves only as the type template. The list is always one element longer
        // than it, so toArray allocates a new array and the old one is left untouched.
        children = (AbstractExpression[])list.toArray(children);
    }

        public Object evaluate() {
        Object[] values = new Object[children.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = children[i].evaluate();
            if (values[i] == Undefined.UNDEFINED)
                if (definedOnly)
                    throw new RuntimeException("Cannot construct a tuple with an undefined element " +
                            " in subexpression " + i + " of " + this);
                else
                    return Undefined.UNDEFINED;
        }
        return flatten(values);
    }

    Object[] flatten(Object[] values) {
        // An array element counts as its own length and any other value counts as 1. For the
        // values 1, (2, 3), 4 that gives 1 + 2 + 1 = 4, and a flat copy is made.
        int length = flatLength(values);
        if (length == values.length)
            return values;
        else {
            Object[] flat = new Object[length];
            if (flattenElements(flat, values, 0) != length)
                throw new RuntimeException("Internal error flattening tuples");
            return flat;
        }

    }

    // Return the new index into flat
    int flattenElements(Object[] flat, Object[] values, int index) {
        // Each value advances the write index by what it contributed. For 1, (2, 3), 4 the values
        // are written at 0, then 1-2, then 3, and the method returns 4.
        for (int i = 0; i < values.length; i++)
            index = flattenValue(flat, values[i], index);
        return index;
    }

    int flattenValue(Object[] flat, Object value, int index) {
        // Only one level is spliced: a sub-array's elements are copied as they are, so an array
        // nested inside one stays nested.
        if (value instanceof Object[]) {
            Object[] sub = (Object[]) value;
            System.arraycopy(sub, 0, flat, index, sub.length);
            return index + sub.length;
        } else {
            flat[index] = value;
            return index + 1;
        }
    }

    int flatLength(Object[] values) {
        int length = 0;
        for (int i = 0; i < values.length; i++)
            length += (values[i] instanceof Object[]) ? ((Object[]) values[i]).length : 1;
        return length;
    }

    public String toString() {
        if (children.length == 0)
            return "()";
        // A single child prints with a trailing comma, as (x,), so it does not read as a plain
        // parenthesised expression.
        if (children.length == 1)
            return "(" + children[0] + ",)";
        StringBuffer buffer = new StringBuffer("(");
        boolean first = true;
        for (AbstractExpression child : children) {
            if (first == false)
                buffer.append(", ");
            first = false;
            buffer.append(child);
        }
        return buffer.append(")").toString();
    }

    void accept(SymbolTable context) {
        for (AbstractExpression child : children)
            child.accept(context);
    }

    void collectNames(Set<String> variables) {
        for (AbstractExpression child : children)
            child.collectNames(variables);
    }

    public SymbolTypeSet transform(SymbolTypeSet returnType) {
        SymbolTypeSet set = SymbolTypeSet.EMPTY;
        for (AbstractExpression child : children) {
            // Every child gets the caller's returnType, and the results are unioned. TUPLE is
            // added unless there is exactly one child that cannot yield a tuple, so () and (a, b)
            // always include TUPLE.
            set = set.union(child.transform(returnType));
        }
        if (set.contains(ValueKind.TUPLE) || children.length != 1)
            set = set.with(ValueKind.TUPLE);
        return set;
    }

    public boolean isConstant() {
        for (AbstractExpression child : children) {
            if (child.isConstant() == false)
                return false;
        }
        return true;
    }

    public boolean equals(Object obj){
        if(obj == this) return true;
        // The exact class is not compared, unlike UnaryNode and BinaryNode; any TupleExpression
        // instance with equal children and the same definedOnly matches.
        if(!(obj instanceof TupleExpression)) return false;
        TupleExpression tuple = (TupleExpression) obj;
        if(definedOnly != tuple.definedOnly) return false;
        if(children.length != tuple.children.length) return false;
        for(int index =0; index < children.length; index++){
            AbstractExpression child = tuple.children[index];
            if(! children[index].equals(child)) return false;
        }
        return true;
    }

    public int hashCode(){
        int h = 0x64eca1b1;
        for(int index = 0; index < children.length; index++){
            // Order-sensitive hash over the children. Omitting definedOnly stays consistent with
            // equals.
            h = h * 0x11016cd9 + children[index].hashCode();
        }
        return h;
    }
}
