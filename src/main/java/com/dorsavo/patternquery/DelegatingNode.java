/*
 * Wraps another ReactiveExpression and forwards evaluation, listener registration, constancy and
 * type transformation to it unchanged. getDelegate exposes the wrapped node, and subclasses
 * override single calls where they need their own behaviour.
 */
package com.dorsavo.patternquery;

class DelegatingNode
        extends TypeCheckingBase
{
    private final ReactiveExpression delegate;
    
    DelegatingNode(ReactiveExpression node)
    {
        delegate=node;
    }
    ReactiveExpression getDelegate()
    {
        return delegate;
    }
    @Override
    public Object evaluate()
    {
        return delegate.evaluate();
    }

    @Override
    public void addListener(Callback callback)
    {
        delegate.addListener(callback);
    }

    @Override
    public boolean isConstant()
    {
        return delegate.isConstant();
    }
    @Override
    public SymbolTypeSet transform(SymbolTypeSet typeSet)
    {
        return delegate.transform(typeSet);
    }
}
