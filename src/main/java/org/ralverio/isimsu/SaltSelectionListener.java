package org.ralverio.isimsu;

/**
 * Told when the user has chosen a salt condition.
 */
public interface SaltSelectionListener {
    /**
     * Called on the thread that made the selection.
     */
    void saltSelected(SaltSelectionEvent event);
}
