/*
 * Base for single-operand expression nodes. Binding, constancy and name collection all defer to
 * the operand. toString puts the subclass's describe() text directly before the operand, e.g. ~x
 * or (boolean)x.
 */
package com.dorsavo.patternquery;

import java.util.Set;

abstract class UnaryNode extends AbstractExpression {
    final AbstractExpression operand;

    public UnaryNode(AbstractExpression child, boolean definedOnly) {
        super(definedOnly);
        operand = child;
    }

    void accept(SymbolTable context) {
        operand.accept(context);
    }

    public String toString() {
        return describe() + operand;
    }

    abstract String describe();

    public boolean isConstant() {
        return operand.isConstant();
    }

    void collectNames(Set<String> variables) {
        operand.collectNames(variables);
    }

    /**
     * Two UnaryNodes of the same class with the same definedOnly and equal operands compare equal.
     */
    public boolean equals(Object obj) {
        return this == obj ||
                obj instanceof UnaryNode && obj.getClass() == getClass() && definedOnly == ((AbstractExpression) obj).definedOnly &&
                        operand.equals(((UnaryNode) obj).operand);
    }

    public int hashCode() {
        // Only the operand feeds the hash. Nodes of different classes around the same operand
        // collide, and equals still tells them apart by class and definedOnly.
        return operand.hashCode() * 0x64ecfec6 + 0xbc5;
    }

}
