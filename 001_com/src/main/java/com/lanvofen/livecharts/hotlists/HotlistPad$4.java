package com.lanvofen.livecharts.hotlists;

import com.lanvofen.livecharts.common.EntryWrapper;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

final class HotlistPad$4
        extends LCDropDownButton {
    private HotlistPad hotlistPad;

    HotlistPad$4(HotlistPad pad) {
        this.hotlistPad = pad;
    }


    /**
     * The tooltip is updated only for a non-null value, and only when the button text is not tied
     * to the value or the value is among the available values. An empty value clears the tooltip.
     */
    @Override
    public void setValue(Object value, boolean fireEvent) {
        if (value != null && (!this.isChangeButtonTextOnValue() || this.getAvailableValues().contains(value))) {
            this.setToolTipText(CommonUtils.isEmpty(value) ? null : value.toString());
        }
        super.setValue(value, fireEvent);
    }


    /**
     * The default item applies the factory's default field set. The manage item restores the last
     * button text, opens the field editor and refreshes. Field-set entries apply their stored
     * fields. Any other value, including null separators, does nothing.
     */
    @Override
    public void onValueSelected(Object value) {
        FieldSet fs;
        if (value == this.hotlistPad.defaultItem) {
            this.hotlistPad.quoteTable.setFields(this.hotlistPad.quoteTable.getQuoteFactory().getDefaultFieldSet().getActiveFields());
        } else if (value == this.hotlistPad.manageItem) {
            this.hotlistPad.pickerButton.setText(this.hotlistPad.pickerButton.getLastButtonText());
            this.hotlistPad.quoteTable.editFields();
            this.hotlistPad.refreshView();
        } else if (value instanceof EntryWrapper) {
            Map.Entry entry = ((EntryWrapper) value).getEntry();
            fs = (FieldSet) entry.getValue();
            this.hotlistPad.quoteTable.setFields(fs.getActiveFields());
        }
    }


    /**
     * Layout: default item, null, named field sets, null, manage item. Nulls act as separators.
     * For example, with predefCount 3 and user sets present, the extra separator follows the third
     * named entry.
     */
    @Override
    public Collection getAvailableValues() {
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(this.hotlistPad.defaultItem);
        values.add(null);
        FieldSetUtil u = this.hotlistPad.quoteTable.getQuoteFactory().getFieldSetUtil();
        int predefCount = u.getPredefinedFieldSets().size();
        int userDefCount = u.getUserDefinedFieldSets().size();
        int i = 0;
        for (Map.Entry entry : (Set<Map.Entry>) this.hotlistPad.quoteTable.getQuoteFactory().getNamedFieldSets().entrySet()) {
            EntryWrapper wrapper = new EntryWrapper(entry);
            wrapper.setI18nKey(u.getI18Key((String) entry.getKey()));
            values.add(wrapper);
            ++i;
            // separator between the predefined and the user defined field sets
            if (i != predefCount || userDefCount <= 0) continue;
            values.add(null);
        }
        values.add(null);
        values.add(this.hotlistPad.manageItem);
        return values;
    }

}
