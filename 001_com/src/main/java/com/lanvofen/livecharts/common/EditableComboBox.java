/*
 * Extends LCComboBox into an editable combo whose value is committed from three paths: the combo's
 * action event, the Enter key and the closing of the popup list. Each path ends in commit, which
 * checks isAcceptedValue and then either selects and reports the value or puts lastValue back.
 * Every change this class makes to the list or the selection runs with adjusting set, so the
 * action listener does not take it for a user entry. Subclasses override isAcceptedValue and
 * onEntrySelected.
 */
package com.lanvofen.livecharts.common;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Combo box the user can also type into. A typed or chosen value that isAcceptedValue takes is
 * reported through onSelected and onEntrySelected; a refused one puts the last value back. With
 * addTypedValues, accepted values not in the list are added after the fixed items, keeping at
 * most the drop-down limit of items (the oldest added values go first).
 */
public class EditableComboBox extends LCComboBox {

    /**
     * Preferred width counted in widths of the character W; zero leaves the width to the
     * superclass.
     */
    private final int widthInChars;

    private final boolean sorted;

    private final boolean addTypedValues;

    /**
     * The default never trims the list; fixed items are never removed, however small the limit.
     */
    private int dropDownLimit = Integer.MAX_VALUE;

    /**
     * Number of items at the top of the list that added values never displace.
     */
    private int fixedItemsSize = 0;

    /**
     * The last committed or selected value: put back when an entry is refused, and compared when
     * the popup closes so that an unchanged choice is not reported again. Null until the first
     * one.
     */
    private Object lastValue = null;

    /**
     * Set while the list or selection is changed here, so those changes are not reported.
     */
    private boolean adjusting = false;

    public EditableComboBox(int widthInChars, boolean sorted, boolean addTypedValues) {
        this(widthInChars, sorted, addTypedValues, false);
    }

    /**
     * @param selectOnFocus whether the text is selected when the field gets the focus, so typing
     *        replaces it
     */
    public EditableComboBox(int widthInChars, boolean sorted, boolean addTypedValues, boolean selectOnFocus) {
        this.widthInChars = widthInChars;
        this.sorted = sorted;
        this.addTypedValues = addTypedValues;
        setEditable(true);
        addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // Skipped while this class changes the list, and while the popup is open, because
                // arrow keys in the list also fire actions; those choices are taken when the list
                // closes.
                if (!adjusting && !isPopupVisible())
                    commit(getValue());
            }
        });
        if (selectOnFocus) {
            getEditorField().addFocusListener(new FocusAdapter() {
                public final void focusGained(FocusEvent e) {
                    getEditorField().selectAll();
                }
            });
        }
    }

    // The editor hands Enter here instead of firing its action, so the text is taken here.
    protected void onEnterKey(KeyEvent evt) {
        commit(getValue());
    }

    // A choice in the list (mouse or arrow keys) fires while the list is open; it is taken when the list closes.
    protected void onPopupVisibilityChanged(boolean shown) {
        // A null selection, or the value already committed, is not taken again.
        if (!shown && getSelectedItem() != null && !getSelectedItem().equals(lastValue))
            commit(getSelectedItem());
    }

    private JTextField getEditorField() {
        // The editor component is cast to a JTextField; the focus listener above relies on that
        // cast.
        return (JTextField) getEditor().getEditorComponent();
    }

    /**
     * Whether the value may be chosen; by default any value that is not blank.
     */
    protected boolean isAcceptedValue(Object value) {
        return value != null && value.toString().trim().length() > 0;
    }

    /**
     * Told each accepted value.
     */
    protected void onSelected(Object value) {
        // Subclasses may override either method; the default only passes the value on.
        onEntrySelected(value);
    }

    protected void onEntrySelected(Object value) {
    }

    public void setDropDownLimit(int limit) {
        dropDownLimit = limit;
    }

    public void setFixedItemsSize(int size) {
        fixedItemsSize = size;
    }

    /**
     * The text in the field (typed or chosen), trimmed; "" when empty.
     */
    public Object getValue() {
        Object item = getEditor().getItem();
        // Trimming means " ab " is reported as "ab"; a null item gives "", which the default check
        // refuses.
        return item == null ? "" : item.toString().trim();
    }

    private void commit(Object value) {
        // The value is selected before lastValue is set and onSelected runs, so a listener already
        // sees it in the field and in the list. Example: "  " trims to "" and goes to the else
        // branch instead.
        if (isAcceptedValue(value)) {
            selectValue(value);
            lastValue = value;
            onSelected(value);
        } else {
            // Putting lastValue back sets the editor; adjusting keeps the action listener from
            // committing that value again.
            adjusting = true;
            try {
                getEditor().setItem(lastValue);
            } finally {
                adjusting = false;
            }
        }
    }

    private int indexOf(Object value) {
        // Matches with equals, so "abc" and "ABC" are different entries; the value must not be
        // null.
        for (int i = 0; i < getItemCount(); i++)
            if (value.equals(getItemAt(i)))
                return i;
        return -1;
    }

    /**
     * Shows the value without reporting it; with addTypedValues a value not in the list is added.
     */
    public void selectValue(Object value) {
        adjusting = true;
        try {
            // A null value is never added; it only clears the selection through setSelectedItem.
            if (value != null && indexOf(value) < 0 && addTypedValues)
                insertEntry(value);
            setSelectedItem(value);
            // Set here as well, so a value selected from code is also what a refused entry returns
            // to.
            lastValue = value;
        } finally {
            adjusting = false;
        }
    }

    public void addItem(Object item) {
        // Wrapped in adjusting because adding to an empty combo box can select the item and fire
        // an action.
        adjusting = true;
        try {
            super.addItem(item);
        } finally {
            adjusting = false;
        }
    }

    /**
     * Adds an entry (after the fixed items, in order when sorted), dropping the oldest added
     * entries beyond the drop-down limit. An entry already listed is not added again.
     */
    public void addEntry(Object value) {
        adjusting = true;
        try {
            // Duplicates are found by equals, so adding the same entry twice leaves one.
            if (indexOf(value) < 0)
                insertEntry(value);
        } finally {
            adjusting = false;
        }
    }

    private void insertEntry(Object value) {
        int at = getItemCount();
        if (sorted) {
            // The sorted search starts after the fixed items and compares text without case.
            // Example: items Fixed, b, d with one fixed item and value C: at starts at 1, passes
            // b, stops at d, and C goes in at index 2.
            at = Math.min(fixedItemsSize, getItemCount());
            while (at < getItemCount() && String.valueOf(getItemAt(at)).compareToIgnoreCase(String.valueOf(value)) < 0)
                at++;
        }
        insertItemAt(value, at);
        // Example: limit 5, two fixed items and five entries; a sixth appended at the end makes
        // the loop remove index 2, the first entry after the fixed items. If that entry is the
        // value just inserted (compared by identity), the last item is removed instead.
        while (getItemCount() > dropDownLimit && getItemCount() > fixedItemsSize) {
            int oldest = fixedItemsSize < getItemCount() && getItemAt(fixedItemsSize) != value ? fixedItemsSize : getItemCount() - 1;
            removeItemAt(oldest);
        }
    }

    public void removeEntry(Object value) {
        adjusting = true;
        try {
            // Fixed items can be removed too; fixedItemsSize is not changed.
            removeItem(value);
        } finally {
            adjusting = false;
        }
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        int charWidth = getFontMetrics(getFont()).charWidth('W');
        // Example: W 8 pixels wide and widthInChars 10 ask for at least 80 pixels; the height
        // stays as the superclass computed it.
        return new Dimension(Math.max(d.width, charWidth * widthInChars), d.height);
    }
}
