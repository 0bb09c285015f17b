/*
 * Callback told which fields of a record have just changed.
 */
package com.lanvofen.jmaf.tuple;

public interface ActiveRecordListener {
	void onFieldsChanged(ActiveRecord ar, ActiveField [] fields);
}
