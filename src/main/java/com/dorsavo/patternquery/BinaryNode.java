/*
 * Base for two-operand expression nodes. Symbol binding, constant checks and name collection each
 * recurse into the left operand and then the right. toString prints an infix form, e.g. (a & b),
 * with the subclass's describe() text between the operands.
 */
package com.dorsavo.patternquery;

import java.util.Set;

/**
 * Base for two-operand expressions. Like UnaryNode, two BinaryNodes of the same class with equal
 * operands and definedOnly compare equal.
 */
abstract class BinaryNode extends AbstractExpression {
    AbstractExpression left, right;

    BinaryNode(AbstractExpression left, AbstractExpression right, boolean definedOnly) {
        super(definedOnly);
        this.left = left;
        this.right = right;
    }

    void accept(SymbolTable context) {
        left.accept(context);
        right.accept(context);
    }

    public String toString() {
        return "(" + left + " " + describe() + " " + right + ")";
    }

    abstract String describe();

    public boolean isConstant() {
        return left.isConstant() && right.isConstant();
    }

    void collectNames(Set<String> variables) {
        left.collectNames(variables);
        right.collectNames(variables);
    }

    public boolean equals(Object obj) {
        return this == obj ||
                obj instanceof BinaryNode && obj.getClass() == getClass() && definedOnly == ((AbstractExpression) obj).definedOnly &&
                        left.equals(((BinaryNode) obj).left) && right.equals(((BinaryNode) obj).right);
    }

    public int hashCode() {
        // Each side gets a different multiplier, so swapped operands usually hash apart. Leaving
        // out the class and definedOnly stays consistent with equals, because nodes that are equal
        // always have equal operands.
        return left.hashCode() * 0x26e94c0a + right.hashCode() * 0xa87832f6 + 0x3d13;
    }
}
