/*
 * Implicit conversion that lets a Double appear where a RecordDataSource is expected, by wrapping
 * the number in a constant data source.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.tuple.RecordDataSource;

public final class ConvertDoubleToRecordDataSource implements
        ImplicitConvertFunction {

    public final Class getArgumentType() {

        return Double.class;

    }

    public final Class getReturnType() {

        return RecordDataSource.class;

    }

    public final boolean needsDispose() {

        return false;

    }

    public final Object convert(final Object arg) {

        // The Double is unboxed, so a null argument fails with NullPointerException.
        return new ConstDoubleRecordDataSource(((Double) arg).doubleValue());

    }

}
