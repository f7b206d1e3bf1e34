/*
 * Contract for expressions that can evaluate, report whether they are constant, infer types and
 * accept change listeners.
 */
package com.dorsavo.patternquery;

interface ReactiveExpression extends TypeTransform {
    Object evaluate();

    boolean isConstant();

    SymbolTypeSet transform(SymbolTypeSet returnType);

    void addListener(Callback listener);
}
