/*
 * Caches an expression's value. evaluate computes the value once and then returns the stored
 * result, and a fire from the watched expression clears the cache; the notification is forwarded
 * only if a value was cached.
 */
package com.dorsavo.patternquery;

class Memoizer extends VisitorDelegatingNode {
    boolean cached;
    private Object cachedValue;

    Memoizer(ReactiveExpression expression) {
        super(expression);
        expression.addListener(this);
    }

    public Object evaluate() {
        if (cached)
            return cachedValue;
        cachedValue = super.evaluate();
        cached = true;
        super.fire();
        return cachedValue;
    }

    public void fire() {
        if (cached) {
            cached = false;      // invalidate the cache
            super.fire();
        }
    }
}
