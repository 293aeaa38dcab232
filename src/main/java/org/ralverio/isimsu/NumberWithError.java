/*
 * Holds a value and an optional error for display; the Number methods read only the value, while
 * toString adds the error when one is set.
 */
package org.ralverio.isimsu;

/**
 * A number with its error, shown as "value ± error". The value methods return the value.
 */
class NumberWithError extends Number {
    static final long serialVersionUID = 1L;

    /**
     * Starts at 0.0, so a new instance prints "0.0" until setValue is called.
     */
    Number value = Double.valueOf(0.0);
    Number error = null;

    void setValue(Number value) {
        this.value = value;
    }

    void setError(Number error) {
        this.error = error;
    }

    Number getError() {
        return error;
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
        if (error == null) {
            return value.toString();
        }
        // For example, value 2.5 with error 0.1 prints as "2.5 ± 0.1".
        return value + " \u00b1 " + error;
    }
}
