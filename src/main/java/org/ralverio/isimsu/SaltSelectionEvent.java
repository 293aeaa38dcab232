package org.ralverio.isimsu;

import java.util.EventObject;

/**
 * A salt condition chosen by the user, from the source that offered it.
 */
public class SaltSelectionEvent extends EventObject {
    static final long serialVersionUID = 1L;

    private SaltCondition saltCondition;

    /**
     * getSource returns the source typed as Object.
     */
    public SaltSelectionEvent(SaltSelectionObservable source, SaltCondition saltCondition) {
        super(source);
        this.saltCondition = saltCondition;
    }

    public SaltCondition getSaltCondition() {
        return saltCondition;
    }
}
