package com.dorsavo.patternquery;

/*
 * This node keeps its own listeners and fires them,
 * while evaluation is delegated.
 */
class VisitorDelegatingNode
        extends DelegatingNode
        implements Callback
{
    private final ListenerList listeners=new ListenerList();
    
    VisitorDelegatingNode(ReactiveExpression evaluatorNode)
    {
        super(evaluatorNode);
    }
    
    @Override
    public void fire()
    {
        listeners.fire();
    }
    @Override
    public void addListener(Callback callback)
    {
        // Callbacks go only to this node's list. They run when fire() is called, not when the
        // delegate changes.
        listeners.addListener(callback);
    }
}
