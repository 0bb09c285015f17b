/*
 * Wraps another RecordDataSource so that only its reported name changes. Record, format
 * definition, time zone offset, fields, default field and dispose all go straight to the wrapped
 * source, and no other state is kept.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.RecordDataSource;

/**
 * Presents a RecordDataSource under a new name; everything else is
 * delegated to the wrapped data source.
 */
public final class RenamedRecordDataSource implements RecordDataSource {

	private String name;
	private RecordDataSource dataSource;

	public RenamedRecordDataSource(String name, RecordDataSource dataSource) {
		this.name = name;
		this.dataSource = dataSource;
	}

	public final ActiveRecord getRecord() {
		return dataSource.getRecord();
	}

	public final LiveFormatDef getFormatDef() {
		return dataSource.getFormatDef();
	}

	/**
	 * Builds a fresh SimpleErgonomicName on each call, passing the same name as its first two
	 * arguments and 0 as its third.
	 */
	public final ErgonomicName getErgonomicName() {
		return new SimpleErgonomicName(name, name, 0);
	}

	public final TimeZoneOffset getTimeZoneOffset() {
		return dataSource.getTimeZoneOffset();
	}

	public final ActiveField[] getFields() {
		return dataSource.getFields();
	}

	public final ActiveField getDefaultField() {
		return dataSource.getDefaultField();
	}

	/**
	 * Disposing the wrapper disposes the wrapped source as well, so the wrapper owns the wrapped
	 * source's cleanup.
	 */
	public final void dispose() {
		dataSource.dispose();
	}
}
