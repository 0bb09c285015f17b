/*
 * Implements unary minus on a record data source and field pair. It resolves the named field of
 * the source's current record and wraps it in a RecordFunctionDataSource that applies
 * StandardFunctions.negate. The result takes the source's format definition and time zone offset.
 * Its compound display name joins '-', the source's name, and '.field' when a field is given, the
 * same way the chart-side minus does.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.lang.StandardFunctions;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.RecordFunctionDataSource;
import com.lanvofen.util.Debug;

final class UnaryRecordDataSourceFieldPairMinus implements Function {

	public final String getName() {
		return "-";
	}

	public final Class[] getArgumentTypes() {
		return new Class[] { RecordDataSourceFieldPair.class };
	}

	public final boolean[] getDisposeFlags() {
		// The single argument is flagged true, as in the chart-side minus.
		return new boolean[] { true };
	}

	public final Object invoke(Object[] args) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(args.length == 1);
			Debug.assertTrue(args[0] instanceof RecordDataSourceFieldPair);
		}
		RecordDataSourceFieldPair pair = (RecordDataSourceFieldPair) args[0];
		RecordDataSource dataSource = pair.getDataSource();
		String field = pair.getField();
		ActiveRecord record = dataSource.getRecord();
		// The field is resolved once, at invoke time, against the record the source returns now.
		ActiveField activeField = ActiveFieldResolver.findField(record, field);
		ErgonomicName ergoName = dataSource.getErgonomicName();
		CompoundErgonomicName compoundName = new CompoundErgonomicName(new Object[] { "-", ergoName,
				(field != null) ? "." + field : "" });
		RecordFunctionDataSource ds = new RecordFunctionDataSource(record, activeField,
				StandardFunctions.negate, dataSource.getFormatDef(), compoundName, dataSource
						.getTimeZoneOffset());
		return (ds);
	}

}
