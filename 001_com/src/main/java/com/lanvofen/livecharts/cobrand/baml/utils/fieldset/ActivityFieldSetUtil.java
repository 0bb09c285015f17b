/*
 * Configures the activity view: it registers the Summary and Expanded predefined sets with their
 * i18n keys and reports the activity type string that builds its property prefix.
 */
package com.lanvofen.livecharts.cobrand.baml.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;

public final class ActivityFieldSetUtil extends BamlFieldSetUtil {
    @Override
    protected final void initFieldSets() {
        // Both flags are cleared and empty arrays are stored, which leaves the predefined sets
        // below as the only column lists for this view.
        this.defaultFieldSetDefined = false;
        this.summaryFieldSetDefined = false;

        setDefaultFieldSet(new ActiveField[]{});
        setSummaryFieldSet(new ActiveField[]{});

        this.predefinedFieldSets.put("Summary", BamlFieldSetConstants.activitySummaryFieldSet);
        this.predefinedFieldSets.put("Expanded", BamlFieldSetConstants.activityExpandedFieldSet);

        this.i18nKeys.put("Summary", "fieldset.baml.summary");
        this.i18nKeys.put("Expanded", "fieldset.baml.detailed");
    }

    @Override
    protected final String getType() {
        return BamlFieldSetConstants.activityType;
    }

    @Override
    public final FieldSet getDefaultFieldSet() {
        // Returns the registered Summary set, not the empty array passed to setDefaultFieldSet.
        return (FieldSet) this.predefinedFieldSets.get("Summary");
    }
}
