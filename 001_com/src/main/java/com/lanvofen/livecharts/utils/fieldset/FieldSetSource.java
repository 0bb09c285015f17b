package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;

import java.util.Collection;

/**
 * Field set source.
 *
 */
public interface FieldSetSource {

    /**
     * Gets available fields.
     *
     * @return available fields.
     */
    Collection getAvailableFields();

    /**
     * Gets fields.
     *
     * @return collection of fields.
     */
    Collection getFields();

    /**
     * Gets array of fields.
     *
     * @return fields
     */
    ActiveField[] getFieldsAsArray();

    /**
     * Sets fields.
     *
     * @param fields fields
     */
    void setFields(Collection fields);

    /**
     * Set fields.
     *
     * @param fields array of fields
     */
    void setFields(ActiveField[] fields);

    /**
     * Gets column widths.
     *
     * @return list of columns widths
     */
    int[] getColumnWidths();

    /**
     * Sets column widths.
     *
     * @param columnWidths list of column widths
     */
    void setColumnWidths(int[] columnWidths);

    /**
     * Checks if component is in summary mode.
     *
     * @return {@code true} if is in summary mode
     */
    boolean isSummaryMode();

    /**
     * Adds change listener.
     * 
     * @param listener {@code FieldSetChangeListener} implementation
     */
    void addChangeListener2(FieldSetChangeListener listener);

    /**
     * Removes change listener.
     * 
     * @param l {@code FieldSetChangeListener} implementation
     */
    void removeChangeListener(FieldSetChangeListener l);

}
