package org.ralverio.isimsu;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A number shown in a table with a fixed number of decimals and an optional unit, such as
 * "2.50 mM". The value methods return the exact number.
 */
class FormattedTableNumber extends Number {
    static final long serialVersionUID = 1L;

    Number value;
    String unit;

    /**
     * @param unit appended after a space; null for none.
     */
    FormattedTableNumber(Number value, String unit) {
        // A null value throws NullPointerException on first use.
        this.value = value;
        this.unit = unit;
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public float floatValue() {
        return value.floatValue();
    }

    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        return value.longValue();
    }

    @Override
    public String toString() {
        // Examples: 2.5 with unit "mM" gives "2.50 mM", 1234.567 gives "1234.57" without grouping.
        // US symbols keep the decimal point.
        String text = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value.doubleValue());
        if (unit != null) {
            text += " " + unit;
        }
        return text;
    }
}
