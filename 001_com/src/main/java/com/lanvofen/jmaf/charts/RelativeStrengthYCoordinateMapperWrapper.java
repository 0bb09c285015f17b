package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.Price;

/**
 * Maps values as a percent change from referenceValue before handing them to the delegate.
 */
public final class RelativeStrengthYCoordinateMapperWrapper implements YCoordinateMapper
{
    private final YCoordinateMapper delegate;
    private final double referenceValue;

    /**
     Constructor.
     
     @param delegate the YCoordinateMapper that maps the relative values.
     @param referenceValue the reference value, or an invalid price if not yet defined.
     */
    public RelativeStrengthYCoordinateMapperWrapper(final YCoordinateMapper delegate, final double referenceValue)
    {
        this.delegate = delegate;
        this.referenceValue = referenceValue;
    }

    public final int mapToY(final double value)
    {
        if (Price.isValid(referenceValue))
        {
            // Example: reference 50 and value 55 give 100 * (1.1 - 1) = 10, the percent change.
            return delegate.mapToY(100.0 * ((value / referenceValue) - 1.0));
        }
        else
        {
            // With no valid reference, values pass through unchanged.
            return delegate.mapToY(value);
        }
    }
    
    /**
     Converts actual value to relative value.
     */
    public final double toRelativeValue(final double actualValue)
    {
        return Price.isValid(referenceValue) ? 100.0 * ((actualValue / referenceValue) - 1.0) : actualValue;
    }
    
    /**
     Whether the reference value is defined.
     */
    public final boolean isReferenceValueDefined()
    {
        return Price.isValid(referenceValue);
    }
}
