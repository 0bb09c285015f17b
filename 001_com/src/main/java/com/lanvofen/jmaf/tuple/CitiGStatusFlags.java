/*
 * Variant of CitiStatusFlags that binds slots 6 and 7 to the CitiG_Restriction and CitiG_Rating
 * fields and adds CitiG_MorningNotes in slot 8. A change to slot 8's field sets research indicator
 * 5 through updateExtra, its tooltip is a fixed localized text, and reading indicator 2 or the
 * research indicator notifies the provider about these fields.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;

public final class CitiGStatusFlags extends CitiStatusFlags {

    public CitiGStatusFlags(String key, ActiveRecord record,
                            ActiveRecordListener listener, WithAdditionalRecordFieldValuesProviderSupport fieldValuesProvider) {
        super(key, record, listener, fieldValuesProvider);
        // The superclass constructor already ran this override through dynamic dispatch, so this
        // is a second call; the instanceof guard keeps it from installing providers again.
        initFields();
    }

    @Override
    protected final void initFields() {
        // These writes go into the static activeFields array, replacing the Citi field lookups for
        // every flags object that reads slots 6 and 7.
        activeFields[6] = StandardActiveFields.findField("CitiG_Restriction");
        activeFields[7] = StandardActiveFields.findField("CitiG_Rating");

        activeFields[8] = StandardActiveFields.findField("CitiG_MorningNotes");
        // toolTipProvider is static and shared with CitiStatusFlags, so providers are installed
        // only when it does not already hold a CitiG one.
        if (!(toolTipProvider instanceof CitiGToolTipProvider)) {
            // Slot 8 is registered too, but the provider returns null for any field other than
            // slots 6 and 7, so slot 8 gets no tooltip text from it.
            toolTipProvider = new CitiGToolTipProvider(this);
            StandardActiveFields.setToolTipProvider(activeFields[6], toolTipProvider);
            StandardActiveFields.setToolTipProvider(activeFields[7], toolTipProvider);
            StandardActiveFields.setToolTipProvider(activeFields[8], toolTipProvider);
        }
    }
    
    @Override
    protected final String computeResearchValue() {
        String value = CommonUtils.stringOrDefault(getProvidedValue(activeFields[8], true), "");
        if (!"".equals(value)) {
            return value;
        } else {
            return "";
        }
    }

    @Override
    protected final boolean updateExtra(ActiveField [] fields) {
        if (ArrayUtil.containsElement(fields, activeFields[8])) {
            Object value = getProvidedValue(activeFields[8], false);
            if (value != null) {
                // Any non-null provided value, even an empty string, shows "!"; only null clears
                // the indicator.
                indicatorValues[5] = "!";
            } else {
                indicatorValues[5] = "";
            }
            // Returning true makes updateFromFields report that a refresh is needed.
            return true;
        }

        return false;
    }

    @Override
    protected final String getResearchIndicatorValue(int index) {
        notifyProvider(activeFields[8]);
        return indicatorValues[index];
    }

    @Override
    protected final String getResearchIndicatorTooltip(int index) {
        String value = "";
        // A set indicator gets a fixed localized text; an empty indicator or an empty lookup falls
        // back to the default tooltip at that index.
        if (!"".equals(CommonUtils.stringOrDefault(indicatorValues[index], ""))) {
            value = languageManager.getText("comp.statflgs.citires");
        }
        if (CommonUtils.isEmpty(value)) {
            return defaultTooltips[index];
        }
        return value; 
    }

    @Override
     public final String getIndicatorValue(int index) {
        String value = super.getIndicatorValue(index);
        if (value != null) {
            if (index == 2) {
                notifyProvider(activeFields[6]);
                notifyProvider(activeFields[7]);
                notifyProvider(activeFields[8]);
            }
        }
        return value;
    }

}
