package org.ralverio.isimsu;

/**
 * Read-only view of a mobile ion species: identifier, charge, radius and surface well depth.
 */
public interface ConstIonType {
    /**
     * There are no setters, so holders of this view cannot change the ion.
     */
    String getIonId();

    float getCharge();

    float getRadius();

    float getSurfaceWellDepth();
}
