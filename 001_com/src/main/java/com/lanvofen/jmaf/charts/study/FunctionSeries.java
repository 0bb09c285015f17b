package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.lang.BinaryFunction;
import com.lanvofen.jmaf.lang.Function;
import com.lanvofen.jmaf.lang.UnaryFunction;
import com.lanvofen.util.Debug;

/**
 * Time series produced by the evaluation of a mathematical function from the
 * values of other time series (potentially) different from it.
 *
 */
public final class FunctionSeries extends FunctionSeries2 {
    // Instance fields:
    private Function function;

    /**
     * Creates a time series derived from the mathematical evaluation of a
     * function.
     * @param inputSeries The set of time series involved in the calculation.
     * @param inputFields The set of fields to use for each corresponding time
     * series for the calculation.
     * @param function Function to be evaluated.
     */
    public FunctionSeries(TimeSeries[] inputSeries,
            TimeSeriesField[] inputFields, Function function) {
        // These checks run after super, which has already required equal, non-zero lengths. Here
        // the function's arity must also equal the number of inputs.
        super(inputSeries, inputFields);
        this.function = function;
        if (Debug.CHECKS) {
            Debug.check(function != null);
            Debug.check(inputSeries.length == inputFields.length
                    && inputSeries.length == function.getArity());
        }
        this.function = function;
    }

    /**
     * Creates a time series derived from the application of a unary function
     * to a series.
     * @param inputSeries Series to apply the function on.
     * @param inputField Field to apply the function to.
     * @param function Unary function to apply.
     */
    public FunctionSeries(TimeSeries inputSeries, TimeSeriesField inputField,
            UnaryFunction function) {
        // To pass the arity check in the main constructor, the function must report getArity() ==
        // 1.
        this(new TimeSeries[]{inputSeries}, new TimeSeriesField[]{inputField},
                function);
    }

    /**
     * Creates a time series derived from the application of a binary function
     * to a series.
     * @param inputSeries1 First series to apply the function on.
     * @param inputField1 Field of the first series to apply the function to.
     * @param inputSeries2 Second series to apply the function on.
     * @param inputField2 Field of the second series to apply the function to.
     * @param function Binary function to apply.
     */
    public FunctionSeries(TimeSeries inputSeries1, TimeSeriesField inputField1,
            TimeSeries inputSeries2, TimeSeriesField inputField2,
            BinaryFunction function) {
        // To pass the arity check, the function must report getArity() == 2. Argument order
        // follows series order: inputSeries1 comes first.
        this(new TimeSeries[]{inputSeries1, inputSeries2},
                new TimeSeriesField[]{inputField1, inputField2},
                function);
    }

    /**
     * Gets the function embedded in this time series.
     * @return Function embedded.
     */
    public final Function getFunction() {
        return function;
    }

    @Override
    protected final double evaluate(double[] args) {
        // args holds one value per input series, in input order. It may contain NaN for inputs
        // that were at head, and that NaN is passed straight to the function.
        return function.evaluate(args);
    }
}
