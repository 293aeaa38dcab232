package org.ralverio.isimsu;

/**
 * The collection of properties associated with a mobile ion species
 * at a given concentration
 * <pre>
 * id       mobile ion identifier string
 * q        ion charge
 * r        ion radius
 * eps      surface well depth
 * concentration concentration of this ion
 * excessChemPot excess chemical potential for this ion
 * </pre>
 */
public class IonConcentration implements ConstIonType, Comparable<IonConcentration> {

    private IonSpecies ionSpecies;
    /**
     * Concentration and excess chemical potential stay 0 until their setters are called.
     */
    private float concentration;
    private float excessChemicalPotential;
    private SaltCondition parentSaltCondition; // link up to the parent salt condition for convenience
    
    public IonConcentration(
            IonSpecies ionSpecies
            , SaltCondition parentSaltCondition
            ) {
        this.ionSpecies = ionSpecies;
        this.parentSaltCondition = parentSaltCondition;
    }
    
    

    public int compareTo(IonConcentration ci) {

        final int BEFORE = -1;
        final int EQUAL = 0;
        final int AFTER = 1;

        // The same object always compares equal, without touching its fields.
        if ( this == ci ) return EQUAL;

        // the ordering depends first on the ion species
        int c;
        // Species decide the order first, so concentration only breaks ties within one species;
        // both species must be non-null.
        c = this.getIonSpecies().compareTo(ci.getIonSpecies());
        if (c != 0) return c;

        // then order on values
        if ( this.getConcentration() < ci.getConcentration() ) return BEFORE;
        // A NaN concentration is neither less nor greater than any value, so it falls through as
        // equal.
        if ( this.getConcentration() > ci.getConcentration() ) return AFTER;

        assert this.equals(ci) : "compareTo inconsistent with equals.";

        return EQUAL;
    }
    
    /**
     * Equal when species and concentration are, as compareTo orders them.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof IonConcentration)
                && getIonSpecies().equals(((IonConcentration) o).getIonSpecies())
                && getConcentration() == ((IonConcentration) o).getConcentration();
    }

    @Override
    public int hashCode() {
        return getIonSpecies().hashCode() + 31 * Float.hashCode(getConcentration());
    }

    public SaltCondition getParentSaltCondition() {
        return parentSaltCondition;
    }

    public float getConcentration() {
        return concentration;
    }

    public void setConcentration(float concentration) {
        this.concentration = concentration;
    }

    
    public float getExcessChemicalPotential() {
        return excessChemicalPotential;
    }

    public void setExcessChemicalPotential(float excessChemicalPotential) {
        this.excessChemicalPotential = excessChemicalPotential;
    }

    /* Ion properties, delegated to the ion species
     */
    public IonSpecies getIonSpecies() {
        return ionSpecies;
    }

    /**
     * The ion properties are read from the shared species, so they need a non-null species.
     */
    public String getIonId() {
        return ionSpecies.getIonId();
    }

    public float getCharge() {
        return ionSpecies.getCharge();
    }

    public float getRadius() {
        return ionSpecies.getRadius();
    }

    public float getSurfaceWellDepth() {
        return ionSpecies.getSurfaceWellDepth();
    }
    
}
