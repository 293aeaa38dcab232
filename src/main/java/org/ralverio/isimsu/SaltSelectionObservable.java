package org.ralverio.isimsu;

/**
 * Something that lets the user choose a salt condition, and tells its listeners.
 */
public interface SaltSelectionObservable {
    void addSaltSelectionListener(SaltSelectionListener listener);

    void removeSaltSelectionListener(SaltSelectionListener listener);

    /**
     * src becomes the event source, which need not be the object called.
     */
    void selectSalt(SaltSelectionObservable src, SaltCondition saltCondition);
}
