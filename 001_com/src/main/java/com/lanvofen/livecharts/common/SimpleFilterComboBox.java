/*
 * Combo box of FilterDisplay items, built from an array or Vector, with an optional initial
 * selection and helpers to clear items and read them back typed.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.utils.FilterDisplay;

import java.util.Vector;

/**
 * A combo box designed to display simple filters (<code>FilterDisplay</code>).
 */
public final class SimpleFilterComboBox extends LCComboBox {
    public SimpleFilterComboBox(FilterDisplay[] v, FilterDisplay selected) {
        super(v);
        selectDisplay(selected);
    }

    public SimpleFilterComboBox(Vector v, FilterDisplay selected) {
        super(v);
        selectDisplay(selected);
    }

    public SimpleFilterComboBox(FilterDisplay[] v) {
        super(v);
        selectDisplay(null);
    }

    public SimpleFilterComboBox(Vector v) {
        super(v);
        selectDisplay(null);
    }

    /**
     * A null filter means no selection: index -1 leaves the box empty rather than defaulting to
     * the first item.
     */
    private void selectDisplay(FilterDisplay f) {
        if (f != null)
            setSelectedItem(f);
        else
            setSelectedIndex(-1);
    }

    public final void removeAllItems() {
        // Removes from the last index down, so each removal leaves the indices still to be visited
        // unchanged.
        for (int i = getItemCount() - 1; i >= 0; i--)
            removeItemAt(i);
    }

    /**
     * Stops above index 0, so the first entry survives; on an empty box the loop does nothing.
     */
    public final void removeAllItemsExceptFirst() {
        for (int i = getItemCount() - 1; i > 0; i--)
            removeItemAt(i);
    }

    public final FilterDisplay getSelectedFilter() {
        Object o;
        if ((o = getSelectedItem()) != null)
            return (FilterDisplay) o;
        else
            return null;
    }

    /**
     * Casts each item, so any item that is not a FilterDisplay raises ClassCastException here. An
     * empty box gives an empty array.
     */
    public final FilterDisplay[] getFilters() {
        FilterDisplay[] t = new FilterDisplay[getItemCount()];
        for (int i = 0; i < t.length; i++)
            t[i] = (FilterDisplay) getItemAt(i);
        return t;
    }
}
