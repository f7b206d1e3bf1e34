/*
 * Implements the c ? a : b term of a pattern expression. accept, collectNames and isConstant pass
 * through to all three operands, while evaluate runs the condition and then only the chosen
 * branch. Type checking treats the condition apart from the branches, whose result types are
 * merged.
 */
package com.dorsavo.patternquery;

import java.util.Set;

/*
 * ParseNode that represents c?a:b conditional terms
 */
class ConditionalNode extends AbstractExpression {
    final AbstractExpression condition;
    final AbstractExpression yes;
    final AbstractExpression no;

    ConditionalNode(AbstractExpression c, AbstractExpression a,
            AbstractExpression b, boolean definedOnly) {
        super(definedOnly);
        condition = c;
        yes = a;
        no = b;
    }

    @Override
    void accept(SymbolTable sv) {
        condition.accept(sv);
        yes.accept(sv);
        no.accept(sv);
    }

    @Override
    public Object evaluate() {
        // Only one branch is evaluated, so the other branch's side effects or failures never
        // happen for this evaluation.
        if (condition.isTrue())
            return yes.evaluate();
        return no.evaluate();
    }

    @Override
    public String toString() {
        return condition + " ? " + yes + " : " + no;
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet s) {
        // The condition is checked on its own against the default set, and the requested set s
        // applies only to the branches. The result admits any type that either branch can yield.
        condition.transform(SymbolTypeSet.DEFAULT_SET);
        return yes.transform(s).union(no.transform(s));
    }

    @Override
    public boolean isConstant() {
        return condition.isConstant() && yes.isConstant() && no.isConstant();
    }

    @Override
    void collectNames(Set<String> s) {
        condition.collectNames(s);
        yes.collectNames(s);
        no.collectNames(s);
    }

    @Override
    public boolean equals(Object x) {
        if (x == this)
            return true;
        if (!(x instanceof ConditionalNode))
            return false;
        ConditionalNode that = (ConditionalNode) x;
        // definedOnly takes part in equality but not in hashCode, which stays consistent because
        // equal nodes still hash equally.
        return definedOnly == that.definedOnly
                && that.condition.equals(condition) && that.yes.equals(yes)
                && that.no.equals(no);
    }

    @Override
    public int hashCode() {
        return condition.hashCode() * 122136917
                + yes.hashCode() * 1108131492 + no.hashCode() * 101283814;
    }
}
