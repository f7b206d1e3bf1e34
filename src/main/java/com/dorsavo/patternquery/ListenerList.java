/*
 * Callback that holds an ordered list of other callbacks and fires each of them in registration
 * order.
 */
package com.dorsavo.patternquery;

import java.util.ArrayList;

class ListenerList implements Callback {
    private final ArrayList<Callback> listeners = new ArrayList();

    public void fire() {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).fire();
    }

    void addListener(Callback target) {
        // Duplicates are found by identity, not by equals.
        for (int i = 0; i < listeners.size(); i++)
            if (listeners.get(i) == target)
                return;         // skip listeners that are already registered
        listeners.add(target);
    }
}
