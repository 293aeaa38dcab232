package org.ralverio.isimsu;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JSlider;

/**
 * A JSlider with a logarithmic rather than a linear scale.
 * The internal scale is linear, where the built-in JSlider
 * functions are evaluated. The user-internal scales are 
 * related by a logarithm.
 */
class LogarithmicJSlider extends JSlider {
	/**
	 * Create a log JSlider with specified orientation.
	 * @param orientation slider orientation.
	 */
    public LogarithmicJSlider(int orientation) {
        super(orientation);
        initialize(1, 100);
    }

	/**
	 * Create a log JSlider with specified minimum and maximum.
	 * @param min minimum slider value.
	 * @param max maximum slider value.
	 */
    public LogarithmicJSlider(int min, int max) {
        initialize(min, max);
    }

	/**
	 * Create a log JSlider with specified minimum, maximum and current value.
	 * @param min minimum slider value.
	 * @param max maximum slider value.
	 * @param value the initial slider value.
	 */
    public LogarithmicJSlider(int min, int max, int value) {
        initialize(min, max);
        setUserValue(value);
    }

	/**
	 * Create a log JSlider with specified orientation, minimum,
	 * maximum and current value.
	 * @param orientation slider orientation.
	 * @param min minimum slider value.
	 * @param max maximum slider value.
	 * @param value the initial slider value.
	 */
    public LogarithmicJSlider(int orientation, int min, int max, int value) {
        super(orientation);
        initialize(min, max);
        setUserValue(value);
    }

	/**
	 * Create a log JSlider.
	 */
    public LogarithmicJSlider() {
    	initialize(1, 100);
    }
    
	/////////////////////////////////////////////////////////////////////////////
	// public methods
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Get maximum value that the user uses to indicate maximum (double).
	 */
    public double getDoubleMaximum() {
        return userMaximum;
    }

	/**
	 * Get minimum value that the user uses to indicate minimum (double).
	 */
    public double getDoubleMinimum() {
        return userMinimum;
    }

	/**
	 * Set minimum and maximum user values.
	 */
    public void setDoubleRange(double min, double max) {
        if (getDoubleMinimum() == min && userMaximum == max) {
            return;
        }
        
        userMinimum = min;
        userMaximum = max;
	    // The stored user value is remapped against the new range. The tick spacing depends on the
	    // minimum, so it is recomputed too.
	    int internalValue = internalValueForUserValue(getUserValue());  //update value on slider
        super.setValue(internalValue);
        updateTickSpacing();  //min would have changed since it is geometric
    }

	/**
	 * Get slider's user value.
	 */
    public double getUserValue() {
        return userValue;
    }

	/**
	 * Set slider's user value.
	 */
    public void setUserValue(double newUserValue) {
        userValue = newUserValue;
        // While the user is dragging, only the stored value changes, so the knob does not move
        // under the pointer.
        if (!getValueIsAdjusting()) {  //set slider value only while the slider is not being adjusted
            int internalValue = internalValueForUserValue(newUserValue);
            super.setValue(internalValue);
        }
    }
    
	/**
	 * Set minor tick spacing. Distances between labels are
	 * internally fixed. The label interval is scaled up as the
	 * power of the input tick spacing. The number of ticks in
	 * that intervel is an integer power of 'tickSpacing'
	 * spacing depend on the numerical value of the minimum.
	 * @param tickSpacing the power with which the user minimum
	 * magnification is multiplied before putting the tick.
	 * Spacings of 1 are not allowed. A spacing of 0 implies
	 * there is no internal tick label.
	 */
    @Override
    public void setMinorTickSpacing(int tickSpacing) {
        userMinorTickSpacing = tickSpacing;
        if (tickSpacing <= 1) {
            super.setMinorTickSpacing(0);
        }
        else {
            // Ticks are spaced at the internal distance between min and min×spacing. With range
            // 1..1000 and spacing 10, that is 1 to about 667, so ticks fall at each decade.
            int first = internalValueForUserValue(getDoubleMinimum());
            int second = internalValueForUserValue(getDoubleMinimum()*tickSpacing);
            int spacing = second-first;
            super.setMinorTickSpacing(spacing);
        }
    }

	/**
	 * Set major tick spacing. Distances between labels are
	 * internally fixed. The label interval is scaled up as the
	 * power of the input tick spacing. The number of ticks in
	 * that intervel is an integer power of 'tickSpacing'
	 * spacing depend on the numerical value of the minimum.
	 * @param tickSpacing the power with which the user minimum
	 * magnification is multiplied before putting the tick.
	 * Spacings of 1 are not allowed. A spacing of 0 implies
	 * there is no internal tick label.
	 */
    @Override
    public void setMajorTickSpacing(int tickSpacing) {
        userMajorTickSpacing = tickSpacing;
        if (tickSpacing <= 1) {
            super.setMajorTickSpacing(0);
        }
        else {
            int first = internalValueForUserValue(getDoubleMinimum());
            int second = internalValueForUserValue(getDoubleMinimum()*tickSpacing);
            int spacing = second-first;
            super.setMajorTickSpacing(spacing);
        }
    }

	/**
	 * Set the tick label dictionary.  Numeric keys are
	 * interpreted as user values, which are converted to the GUI's
	 * internal values.
	 * @param labels user-values and their labels.
	 */
    @Override
    public void setLabelTable(Dictionary labels) {
        final Hashtable<Integer, Object> internalLabelTable = new Hashtable<Integer, Object>();

        // Non-numeric keys are dropped. Two user values that map to the same internal int keep
        // only the last label.
        final Enumeration numbers = labels.keys();

        while (numbers.hasMoreElements()) {
            final Object number = numbers.nextElement();
            final Object label = labels.get(number);

            if (number instanceof Number) {
                final double userValue = ((Number)number).doubleValue();
                final int internalValue = internalValueForUserValue(userValue);
                internalLabelTable.put(new Integer(internalValue), label);
            }
        }

        super.setLabelTable(internalLabelTable);
    }

	/////////////////////////////////////////////////////////////////////////////
	// protected instance data and methods
	/////////////////////////////////////////////////////////////////////////////
	
	protected final int internalMinimum = 1;
	
	protected final int internalMaximum = 2000;
	
	protected double userMinimum = 1;
	
	protected double userMaximum = 1000;
	
	private double userValue = 100;
	
	protected int userMajorTickSpacing = 0;
	
	protected int userMinorTickSpacing = 0;
	
    protected Set<Double> majorTickPositions;  //in user-value space

    protected Set<Double> minorTickPositions;  //in user-value space

    protected void updateTickSpacing() {
        setMajorTickSpacing(userMajorTickSpacing);
        setMinorTickSpacing(userMinorTickSpacing);
    }

    protected void initialize(double minimum, double maximum) {
        super.setMinimum(internalMinimum);
        super.setMaximum(internalMaximum);
        userMinimum = minimum;
        userMaximum = maximum;
    }
    
    protected double userValueForInternalValue(int sliderValue) {
        double sliderFraction = internalValueFraction(sliderValue);
        double logMin = Math.log(getDoubleMinimum());
        double logMax = Math.log(getDoubleMaximum());
        double logUserValue = logMin + sliderFraction*(logMax-logMin);
        // The result is clamped because rounding can land just outside [min, max].
        double userValue = Math.pow(Math.E, logUserValue);
        userValue = Math.min(getDoubleMaximum(), userValue);
        userValue = Math.max(getDoubleMinimum(), userValue);
                
        return userValue;
    }
    
    protected int internalValueForUserValue(double userValue) {
        double sliderFraction = userValueFraction(userValue);
        // The result is truncated to an int and clamped. Values at or below zero give a log of NaN
        // or -Infinity, and after the cast and clamp they end up at the internal minimum.
        int internalValue = (int)(super.getMinimum()
            + sliderFraction*(super.getMaximum()-super.getMinimum()));
        internalValue = Math.max(super.getMinimum(), internalValue);
        internalValue = Math.min(super.getMaximum(), internalValue);

        return internalValue;
    }
    
    protected double internalValueFraction(int internalValue) {
        double min = super.getMinimum();
        double max = super.getMaximum();
        double sliderFraction = (internalValue - min)/(max-min);
        return sliderFraction;
    }
    
    protected double userValueFraction(double userValue) {
        double logUserValue = Math.log(userValue);
        double logMin = Math.log(getDoubleMinimum());
        double logMax = Math.log(getDoubleMaximum());
        // With min=1, max=1000 and value 100, the fraction is 2/3.
        double sliderFraction = (logUserValue-logMin)/(logMax-logMin);
        return sliderFraction;
    }
    
}
