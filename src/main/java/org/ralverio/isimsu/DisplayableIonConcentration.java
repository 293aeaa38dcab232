package org.ralverio.isimsu;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * An ion concentration in mM, shown as it is offered in the pulldown, such as "150 mM" or
 * "0.5 mM". It equals another of the same value.
 */
class DisplayableIonConcentration extends Number {
    static final long serialVersionUID = 1L;

    double concentration;

    DisplayableIonConcentration(double concentration) {
        this.concentration = concentration;
    }

    public double doubleValue() {
        return concentration;
    }

    public float floatValue() {
        return (float) concentration;
    }

    public int intValue() {
        // Truncates toward zero, so 0.5 mM gives 0.
        return (int) concentration;
    }

    public long longValue() {
        return (long) concentration;
    }

    @Override
    public boolean equals(Object o) {
        // Exact comparison: 0.1 + 0.2 does not equal 0.3.
        return (o instanceof DisplayableIonConcentration)
                && ((DisplayableIonConcentration) o).concentration == concentration;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(concentration).hashCode();
    }

    @Override
    public String toString() {
        // Examples: 150 gives "150 mM", 0.5 gives "0.5 mM", 0.12345 gives "0.123 mM". US symbols
        // keep the decimal point whatever the default locale.
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(concentration) + " mM";
    }
}
