package com.lanvofen.livecharts.utils.fieldset;

/**
 * Lets the user choose a field set.
 */
public interface FieldSetChooser {
    /**
     * Returns nothing; the chosen set is not reported through this call.
     */
    public void choose();
}
