/*
 * Holds salt selection listeners and sends each of them the same event per selection, in the order
 * they were added.
 */
package org.ralverio.isimsu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the salt selection listeners and tells each of them about a selection.
 */
public class SaltSelectionObservableClass implements SaltSelectionObservable {
    /**
     * selectSalt iterates over a snapshot of this list, so a listener that adds or removes
     * listeners while being notified causes no ConcurrentModificationException; the change takes
     * effect from the next selection. Adding the same listener twice makes it hear each selection
     * twice.
     */
    private List<SaltSelectionListener> listeners = new CopyOnWriteArrayList<SaltSelectionListener>();

    public void addSaltSelectionListener(SaltSelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSaltSelectionListener(SaltSelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * The event's source is src, not necessarily this object.
     */
    public void selectSalt(SaltSelectionObservable src, SaltCondition saltCondition) {
        SaltSelectionEvent event = new SaltSelectionEvent(src, saltCondition);
        for (SaltSelectionListener listener : listeners) {
            listener.saltSelected(event);
        }
    }
}
