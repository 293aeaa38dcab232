package org.ralverio.isimsu;

public class IonSpecies implements ConstIonType, Comparable<IonSpecies> {

    static class IonSurfaceModel {
        private IonSurfaceModel() {
        }
    }

    static IonSurfaceModel HARD_SPHERE_MODEL = new IonSurfaceModel();
    static IonSurfaceModel LENNARD_JONES_MODEL = new IonSurfaceModel();
    private String id;
    private float radius;
    private float charge;
    private float surfaceWellDepth;

    // Orders by id, then by descending charge, then by ascending radius.
    public int compareTo(IonSpecies object) {
        if (this == object)
            return 0;

        int ionIdsComparison = this.getIonId().compareTo(object.getIonId());
        if (ionIdsComparison != 0)
            return ionIdsComparison;

        if (getCharge() > object.getCharge())
            return -1;
        if (getCharge() < object.getCharge())
            return 1;
        if (getRadius() < object.getRadius())
            return -1;
        if (getRadius() > object.getRadius())
            return 1;

        // equals compares the same three fields, so a zero result here means equal objects.
        assert this.equals(object) : "compareTo inconsistent with equals.";

        return 0;
    }

    public float getCharge() {
        return charge;
    }

    public void setCharge(float c) {
        charge = c;
    }

    public String getIonId() {
        return id;
    }

    public void setIonId(String i) {
        id = i;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float r) {
        radius = r;
    }

    public float getSurfaceWellDepth() {
        return surfaceWellDepth;
    }

    public void setSurfaceWellDepth(float c) {
        surfaceWellDepth = c;
    }

    @Override
    public boolean equals(Object object) {
        boolean isEqual = true;

        if (object instanceof IonSpecies) {
            IonSpecies ionSpecies = (IonSpecies) object;
            if (!getIonId().equals(ionSpecies.getIonId()))
                isEqual = false;
            if (getRadius() != ionSpecies.getRadius())
                isEqual = false;
            if (getCharge() != ionSpecies.getCharge())
                isEqual = false;
        } else
            isEqual = false;

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Uses only the fields equals compares, so equal species give equal hashes.
        return (0 //
                + getIonId().hashCode() //
                + 2 * new Double(getRadius()).hashCode() //
                + 3 * new Double(getCharge()).hashCode() //
        );
    }
}
