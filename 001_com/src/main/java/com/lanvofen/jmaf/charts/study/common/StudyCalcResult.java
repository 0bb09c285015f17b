package com.lanvofen.jmaf.charts.study.common;

/**
 * Represents the result of study calculation
 */
public final class StudyCalcResult {
    private Object[] values = null;

    /**
     * The varargs array is stored as passed. With no arguments the array is empty, so every getter
     * returns its default.
     */
    public StudyCalcResult(Object ... values) {
        this.values = values;
    }

    /**
     * @param fieldIndex - index of field about which information is needed
     * @return Object representing information about field at given index
     */
    public final Object get(int fieldIndex) {
        if (values != null) {
            if ((fieldIndex >= 0) && (fieldIndex < values.length)) {
                return values[fieldIndex];
            }
        }

        return null;
    }

    /**
     * This returns NaN for an index out of range or for a value that is not a Number. For example,
     * Integer 5 gives 5.0.
     */
    public final double getDouble(int fieldIndex) {
        if (values != null) {
            if ((fieldIndex >= 0) && (fieldIndex < values.length) && (values[fieldIndex] instanceof Number)) {
                return ((Number)values[fieldIndex]).doubleValue();
            }
        }

        return Double.NaN;
    }

    /**
     * Gets the value of boolean field at given index
     *
     * @param fieldIndex - index of field from which to obtain value
     *
     * @return boolean value of field at given index or
     *         false if it index is invalid.
     */
    public final boolean getBoolean(int fieldIndex) {
        // Only Boolean values count; any other value returns false, the same as a missing field.
        if (values != null) {
            if ((fieldIndex >= 0) && (fieldIndex < values.length) && (values[fieldIndex] instanceof Boolean)) {
                return (Boolean)values[fieldIndex];
            }
        }

        return false;
    }

    /**
     * Gets numeric value from first field
     *
     * @return numeric value from first field if it is exists or
     * <code>Double.NaN</code> if it is not.
     */
    public final double getDouble() {
        return getDouble(0);
    }
}
