/*
 * Supplies one record together with its format definition, ergonomic name, time-zone offset, field
 * list and default field, and is disposable.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.util.Disposable;

public interface RecordDataSource extends Disposable {

	public ActiveRecord getRecord();

	public LiveFormatDef getFormatDef();

	public ErgonomicName getErgonomicName();

	public TimeZoneOffset getTimeZoneOffset();

	public ActiveField[] getFields();

	public ActiveField getDefaultField();

}
