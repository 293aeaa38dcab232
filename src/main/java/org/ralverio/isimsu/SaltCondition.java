/*
 * Holds one salt condition as a list of ion concentrations tied to its parent range. The
 * temperature, permittivity and surface model are all read from that parent. Conditions order by
 * their ion concentrations, compared in sorted ion order, and render themselves as the ion section
 * of the ISIM input text.
 */
package org.ralverio.isimsu;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Represents a unique experimental bulk salt condition for the calculation (part of a salt range).
 */
public class SaltCondition extends Vector<IonConcentration> implements List<IonConcentration>, Comparable<SaltCondition> {
	private SaltConditionRange parent = null;
	private String conditionName;
	
	public SaltCondition(SaltConditionRange parent) {
		this.parent = parent;
	}

	/**
	 * Both sides are copied and sorted so that insertion order does not matter, and concentrations
	 * are then compared one sorted position at a time.
	 */
	public int compareTo(SaltCondition rhs) {
		// Note: this comparison does not compare parent loyalty.
		if (this == rhs) {
			// Speedup.
			return 0;
		}
		
		List<IonConcentration> lhsIonSpecies = new Vector<IonConcentration>(this);
		List<IonConcentration> rhsIonSpecies = new Vector<IonConcentration>(rhs);
		
		Collections.sort(lhsIonSpecies);
		Collections.sort(rhsIonSpecies);
		
		// Sanity checks
		if (lhsIonSpecies.size() != rhsIonSpecies.size()) {
			// Conditions with different ion counts cannot be ordered; a mixed set makes
			// Collections.sort fail with this exception.
			throw new RuntimeException("Ion sets don't match (different numbers)");
		}
		
		// Compare ion concentrations in order. 
		for (int i=0; i<lhsIonSpecies.size(); i++) {
			// The species at each sorted position must match, otherwise ordering throws.
			if (!lhsIonSpecies.get(i).getIonSpecies().equals(rhsIonSpecies.get(i).getIonSpecies())) {
				throw new RuntimeException("Ion sets don't match");
			}
			double lhsConcentration = lhsIonSpecies.get(i).getConcentration();
			double rhsConcentration = rhsIonSpecies.get(i).getConcentration();
			// Example: first sorted concentrations of 0.1 and 0.2 return -1 without looking at
			// later ions.
			if (lhsConcentration < rhsConcentration) {
				return -1;
			} else if (lhsConcentration > rhsConcentration) {
				return 1;
			}
		}
		
		// Paranoia check
		assert lhsIonSpecies.equals(rhsIonSpecies) : "compareTo inconsistent with equals.";
		// Reached only when every concentration is equal; the assertion above is checked only when
		// assertions are enabled.
		return 0;
	}

	public SaltConditionRange getParentRange() {
		return this.parent;
	}
	
	public String getName() {
		return conditionName;
	}
	
	public void setName(String name) {
		this.conditionName = name;
	}
	
	public int getIonCount() {
		return this.size();
	}
	
	public void addIonConcentration(IonConcentration ic) {
		this.add(ic);
	}
	
	/**
	 * Temperature and permittivity come from the parent, so a condition built with a null parent
	 * throws NullPointerException here.
	 */
	public float getTemperature() {
		return this.parent.getTemperature();
	}
	
	public float getSolventPermittivity() {
		return this.parent.getSolventPermittivity();
	}
	
	public String toInputText() {
		String code="";
		code+="MODEL                         ";
		// Any surface model other than the hard-sphere one is written as "L".
		if(parent.getIonSurfaceModel() == IonSpecies.HARD_SPHERE_MODEL) {
			code += "H";
		} else {
			code += "L";
		}
		code += "\n";
		code += "TYPES                         " + this.size() + "\n";
		List<IonConcentration> sortedIons = new Vector<IonConcentration>(this);
		Collections.sort(sortedIons);
		// Each ion line reads id, concentration, charge, radius and well depth, separated by two
		// spaces, e.g. "NA  0.1  1.0  2.0  0.5".
		for(IonConcentration ion : sortedIons) {
			code += ion.getIonId() + "  ";
			code += ion.getConcentration() + "  ";
			code += ion.getCharge() + "  ";
			code += ion.getRadius() + "  ";
			code += ion.getSurfaceWellDepth() + "\n";
		}
		return code;
	}

	@Override
	public String toString() {
		// Returns null until setName has been called.
		return getName();
	}

}
