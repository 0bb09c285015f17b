/*
 * Implements unary minus on a chart data source and field pair. It resolves the named field in the
 * source's time series and wraps it in a FunctionStudy that applies StandardFunctions.negate. The
 * study takes the source's format definition and time zone offset. Its compound display name joins
 * '-', the source's name, and '.field' when a field is given.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.lang.StandardFunctions;
import com.lanvofen.util.Debug;

final class UnaryDataSourceFieldPairMinus implements Function {

	public final String getName() {
		return "-";
	}

	public final Class[] getArgumentTypes() {
		return new Class[] { DataSourceFieldPair.class };
	}

	public final boolean[] getDisposeFlags() {
		// The single argument is flagged true, unlike the plain Double and Integer minus
		// functions, which flag it false.
		return new boolean[] { true };
	}

	public final Object invoke(Object[] args) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(args.length == 1);
			Debug.assertTrue(args[0] instanceof DataSourceFieldPair);
		}
		DataSourceFieldPair pair = (DataSourceFieldPair) args[0];
		ChartDataSource dataSource = pair.getDataSource();
		String field = pair.getField();
		TimeSeries series = dataSource.getTimeSeries();
		TimeSeriesField seriesField = FieldResolver.findField(series, field);
		ErgonomicName ergoName = dataSource.getErgonomicName();
		// A source named X with field 'close' gives parts '-', X and '.close'; with a null field
		// the last part is the empty string.
		CompoundErgonomicName compoundName = new CompoundErgonomicName(new Object[] { "-", ergoName,
				(field != null) ? "." + field : "" });
		FunctionStudy study = new FunctionStudy(series, seriesField, StandardFunctions.negate,
				dataSource.getFormatDef(), compoundName, dataSource.getTimeZoneOffset());
		return (study);
	}

}
