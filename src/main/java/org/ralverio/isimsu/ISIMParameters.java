/*
 * Holds the settings for one Monte Carlo run: a random seed, the total and equilibration step
 * counts, the potential and output frequencies, and a hydration-radii flag. Each field starts with
 * a default. The count and frequency setters refuse zero or negative input, return false and keep
 * the old value. The copy constructor and copyFrom move values through those same setters, and
 * equals compares all six fields.
 */
package org.ralverio.isimsu;

/*
 * Monte Carlo simulation parameters for an individual kind of task.
 * 
 * Setters for step counts and frequencies accept only positive values and
 * report whether the new value was taken.
 */
class ISIMParameters {
  /*
   * "Default" parameters you may override.
   */
  private int _randomSeed = 4357;
  private int _totalMonteCarloSteps = 5000;
  private int _equilibrationStepCount = 200;
  private int _potentialFrequency = 100;
  private int _defaultOutputFrequency = 1000;

  private boolean _addHydrationRadii = false;

  /**
   * Creates a parameter set holding the default values.
   */
  public ISIMParameters() {
    System.out.println("ISIMParameters constructor");
  }
  
  /**
   * Does not print the message that the no-argument constructor prints. It starts from the field
   * defaults and then overwrites every field from the source.
   */
  public ISIMParameters ( ISIMParameters isimParameters ) {
    copyFrom(isimParameters);
  }
  
  /**
   * Any int is accepted, including zero and negatives, so this always returns true.
   */
  public boolean setRandomSeed( int randomSeed ) {
    _randomSeed = randomSeed;
    return true;
  }

  public int getRandomSeed() {
    return _randomSeed;
  }

  public boolean setTotalMonteCarloSteps( int totalMonteCarloSteps ) {
    // Refusing zero and negatives keeps each count at least 1. For example,
    // setTotalMonteCarloSteps(0) returns false and 5000 stays in place.
    if ( totalMonteCarloSteps > 0 ) { 
      _totalMonteCarloSteps = totalMonteCarloSteps;
      return true;
    }
    return false;
  }

  public int getTotalMonteCarloSteps() {
    return _totalMonteCarloSteps;
  }

  public boolean setEquilibrationStepCount( int equilibrationStepCount ) {
    if ( equilibrationStepCount > 0 ) { 
      _equilibrationStepCount = equilibrationStepCount;
      return true;
    }
    return false;
  }

  public int getEquilibrationStepCount() {
    return _equilibrationStepCount;
  }

  public boolean setPotentialFrequency( int potentialFrequency ) {
    if ( potentialFrequency > 0 ) { 
      _potentialFrequency = potentialFrequency;
      return true;
    }
    return false;
  }

  public int getPotentialFrequency() {
    return _potentialFrequency;
  }

  public boolean setDefaultOutputFrequency( int defaultOutputFrequency ) {
    if ( defaultOutputFrequency > 0 ) { 
      _defaultOutputFrequency = defaultOutputFrequency;
      return true;
    }
    return false;
  }

  public int getDefaultOutputFrequency() {
    return _defaultOutputFrequency;
  }
  
  /**
   * Either flag value is accepted, so this always reports success.
   */
  public boolean setAddHydrationRadii( boolean addHydrationRadii ) {
    _addHydrationRadii = addHydrationRadii;
    return true;
  }

  public boolean getAddHydrationRadii() {
    return _addHydrationRadii;
  }
  
  @Override
  public boolean equals(Object o) {
    // instanceof is false for null, so equals(null) returns false without reaching the casts
    // below.
    if (!(o instanceof ISIMParameters)) {
      return false;
    }
    
    ISIMParameters otherParameters = (ISIMParameters)o;
    
    if( _randomSeed != otherParameters.getRandomSeed() ) {
      return false;
    }

    if( _totalMonteCarloSteps != otherParameters.getTotalMonteCarloSteps() ) {
      return false;
    }
    if( _potentialFrequency != otherParameters.getPotentialFrequency() ) {
      return false;
    }
    if( _defaultOutputFrequency != otherParameters.getDefaultOutputFrequency() ) {
      return false;
    }
    if( _addHydrationRadii != otherParameters.getAddHydrationRadii() ) {
      return false;
    }
    if( _equilibrationStepCount != otherParameters.getEquilibrationStepCount() ) {
      return false;
    }
    return true;
  }
  
  void copyFrom( ISIMParameters otherParameters ) {
    // The source values already passed the same positive checks, so every setter here accepts them
    // and the copy matches the source field for field.
    setRandomSeed(otherParameters.getRandomSeed());
    setTotalMonteCarloSteps(otherParameters.getTotalMonteCarloSteps());
    setPotentialFrequency(otherParameters.getPotentialFrequency());
    setDefaultOutputFrequency(otherParameters.getDefaultOutputFrequency());
    setRandomSeed(otherParameters.getRandomSeed());
    setAddHydrationRadii(otherParameters.getAddHydrationRadii());
    setEquilibrationStepCount(otherParameters.getEquilibrationStepCount());
  }
  @Override
  public int hashCode() {
    // Sums only three of the six fields that equals compares. Equal objects still get equal hashes
    // because those three fields match whenever equals is true.
    return Integer.hashCode(_randomSeed) + 
        Integer.hashCode(_totalMonteCarloSteps) + 
        Integer.hashCode(_potentialFrequency);
  }
  

}
