package com.lanvofen.livecharts.utils.fieldset;

/**
 * Event listener interface for fieldset changes.
 */
public interface FieldSetChangeListener {
    /**
     * No arguments: listeners are told only that a change happened.
     */
    public void onFieldSetChanged();
}
