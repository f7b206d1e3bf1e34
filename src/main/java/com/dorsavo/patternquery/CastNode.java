/*
 * Base for single-operand conversion nodes; it adds nothing to UnaryNode.
 */
package com.dorsavo.patternquery;

abstract class CastNode extends UnaryNode {
    CastNode(AbstractExpression child, boolean definedOnly) {
        super(child, definedOnly);
    }
}
