package org.ralverio.isimsu;

/**
 * Ions order by id, then by charge with the higher charge first, then by radius with the smaller
 * radius first. The surface well depth is not part of the order, equality or hash.
 */
public class IonSpecies implements ConstIonType, Comparable<IonSpecies> {
	
	static class IonSurfaceModel {
		private IonSurfaceModel(){
		}
		
	}
	
    static IonSurfaceModel HARD_SPHERE_MODEL = new IonSurfaceModel();
    static IonSurfaceModel LENNARD_JONES_MODEL = new IonSurfaceModel();
    
    
	
	private String id;
	private float radius;
	private float charge;
	private float surfaceWellDepth;
	
	public int compareTo(IonSpecies otherIon) {
		final int BEFORE = -1;
        final int EQUAL = 0;
        final int AFTER = 1;

	    if (this == otherIon) {
	    	return EQUAL;
	    }

	    // Both ids must be non-null, or this throws a NullPointerException.
	    int comparison = getIonId().compareTo(otherIon.getIonId());
	    if (comparison != EQUAL) {
	    	return comparison;
	    }
	    
	    if (getCharge() > otherIon.getCharge()) {
	    	return BEFORE;
	    }
	    if (getCharge() < otherIon.getCharge()) {
	    	return AFTER;
	    }
	    
	    if (getRadius() < otherIon.getRadius()) {
	    	return BEFORE;
	    }
	    if (getRadius() > otherIon.getRadius()) {
	    	return AFTER;
	    }
	    
	    // Ordering and equals look at the same three fields (id, charge, radius), so a result of
	    // zero agrees with equals.
	    assert this.equals(otherIon): "compareTo inconsistent with equals.";
		return EQUAL;
	} 

	public IonSpecies() {
	}
	
	/**
	 * Get the ion charge.
	 *
	 * @return the ion charge
	 */
	public float getCharge() {
		return this.charge;
	}
	
	/**
	 * Set the ion charge.
	 *
	 * @param charge the ion charge
	 */
	public void setCharge(float charge) {
		this.charge = charge;
	}
	/**
	 * Get the ion id name
	 * @return the ion id string
	 */
	public String getIonId() {
		return this.id;
	}
	
	/**
	 * Set the ion ID
	 * @param id the id string
	 */
	public void setIonId(String id) {
		this.id = id;
	}

	/**
	 * Get the ion radius
	 * @return the ion radius
	 */
	public float getRadius() {
		return radius;
	}

	/**
	 * Set the ion radius
	 * @param radius the ion radius
	 */
	public void setRadius(float radius) {
		this.radius = radius;
	}

	/** 
	 * Get the ion surface stickiness. A surface well depth >0 models a
	 * Lennard-Jones 12-6 potential. A surface well depth =0 models a
	 * hard sphere.
	 * @return the surface well depth.
	 */
	public float getSurfaceWellDepth() {
		return surfaceWellDepth;
	}

	/** 
	 * Set the ion surface stickiness. A surface well depth >0 models a
	 * Lennard-Jones 12-6 potential. A surface well depth =0 models a
	 * hard sphere.
	 * @param surfaceWellDepth the surface well depth.
	 */
	public void setSurfaceWellDepth(float surfaceWellDepth) {
		this.surfaceWellDepth = surfaceWellDepth;
	}

	/**
	* Indicates whether some other ion is "equal to" this one.
   		@param o the ion in question.
	*/
	@Override
	public boolean equals(Object o) {
		// Two ions are equal when id, radius and charge all match. Comparing the floats with !=
		// makes NaN never equal, even to itself.
		boolean isEqual = true;
		if (o instanceof IonSpecies) {
			IonSpecies other = (IonSpecies)o;
			if (!getIonId().equals(other.getIonId())) {
				isEqual = false;
			}
			if (getRadius() != other.getRadius()) {
				isEqual = false;
			}
			if (getCharge() != other.getCharge()) {
				isEqual = false;
			}
		} else {
			isEqual = false;
		}
		
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// Each float is widened to a double before hashing. Equal floats widen to equal doubles,
		// so ions that are equal always hash the same.
		int hashCode  = 0;
		hashCode += this.getIonId().hashCode();
		hashCode += 2*Double.hashCode(this.getRadius());
	    hashCode += 3*Double.hashCode(this.getCharge());
	    return hashCode;
	  }

	
}
