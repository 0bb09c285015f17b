/*
 * Implicit conversion that lets a bare RecordDataSource be used where a RecordDataSourceFieldPair
 * is expected, by pairing it with no field; needsDispose returns false.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.util.Debug;

final class RecordDataSourceToRecordDataSourceFieldPair implements ImplicitConvertFunction {

	public final Class getArgumentType() {
		return RecordDataSource.class;
	}

	public final Class getReturnType() {
		return RecordDataSourceFieldPair.class;
	}

	public final boolean needsDispose() {
		return false;
	}

	public final Object convert(Object dataSource) {
		if (Debug.parametersChecked)
			Debug.requireTrue(dataSource instanceof RecordDataSource);
		// The null field makes the minus functions in this package build the display name without
		// a '.field' suffix.
		return new RecordDataSourceFieldPair((RecordDataSource) dataSource, null);
	}

}
