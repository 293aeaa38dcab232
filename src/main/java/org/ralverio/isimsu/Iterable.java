package org.ralverio.isimsu;

import java.util.Iterator;

/**
 * This interface imposes the requirement that all classes
 * implementing Iterable provide an iterator method that
 * returns an Iterator.
 */
public interface Iterable {
    /**
     * This uses the raw Iterator type, so callers have to cast the elements they get back.
     */
    Iterator iterator();
}
