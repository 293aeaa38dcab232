package org.ralverio.isimsu;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * An ordered set of salt concentrations that will define salt conditions for ion placement. 
 * Represents one or more experimental conditions each with unique ion concentrations.
 */
public class SaltConditionRange extends Vector<SaltCondition> {
	private float temperature;
	private float solventPermittivity;
	
	private IonSpecies.IonSurfaceModel surfaceModel;
	/**
	 * Kept apart from the conditions; adding a condition does not update this set.
	 */
	private Set<IonSpecies> ionSpecies = new HashSet<IonSpecies>();
	

	public float getSolventPermittivity() {
		return solventPermittivity;
	}
	public void setSolventPermittivity(float permittivity) {
		this.solventPermittivity = permittivity;
	}

	public float getTemperature() {
		return temperature;
	}
	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

	public IonSpecies.IonSurfaceModel getIonSurfaceModel() {
		return surfaceModel;
	}

	public void setIonSurfaceModel(IonSpecies.IonSurfaceModel model) {
		this.surfaceModel = model;
	}
	
	public Set<IonSpecies> getIonSpecies() {
		return ionSpecies;
	}

	public void setIonSpecies(Set<IonSpecies> newIons) {
		// Stores the given set itself, so later changes to it show through getIonSpecies.
		ionSpecies = newIons;
	}
	
	public void addIonSpecies(IonSpecies ion) {
		ionSpecies.add(ion);
	}
	
	public void addSaltCondition(SaltCondition condition) {
		// Appends in insertion order; nothing here sorts the conditions.
		this.add(condition);
	}
}
