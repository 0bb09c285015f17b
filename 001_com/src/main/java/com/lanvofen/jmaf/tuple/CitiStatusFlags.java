/*
 * Status flag set whose indicators are filled from record fields and from additionally provided
 * fields in the static slots 6 and 7, bound to Citi_Restriction and Citi_Rating. updateFromFields
 * receives the changed fields, rewrites the matching entries of indicatorValues, then calls
 * updateExtra so subclasses can add their own slots, and reports whether anything changed.
 * Indicator getters notify the provider before returning cached values. Tooltip getters turn the
 * cached strings into localized text through languageManager key lookups and fall back to
 * defaultTooltips.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.ActiveFieldToolTipProvider;
import com.lanvofen.livecharts.newquotes.StatusFlagsRenderer;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Graphics;

public class CitiStatusFlags extends MQStatusFlags  {

    /**
     * Seven texts, so only indicator indices 0 to 6 have a default tooltip;
     * getIndicatorDefaultTooltip indexes this array directly.
     */
    public static String [] defaultTooltips = languageManager.getTextsWithPrefix(
            "comp.statflgs.", new String[] {
            "djn", "cn", "ca", "nfsc", "cc", "cr", "cann"
    }
    );

    /**
     * Static and shared with CitiGStatusFlags, so each class installs its own provider only while
     * the field does not hold one of its kind.
     */
    protected static ActiveFieldToolTipProvider toolTipProvider = null;

    public CitiStatusFlags(String key, ActiveRecord record, 
                            ActiveRecordListener listener, WithAdditionalRecordFieldValuesProviderSupport fieldValuesProvider) {
        super(key, record, listener, fieldValuesProvider);
        // For a CitiGStatusFlags this call dispatches to its override, so this class's initFields
        // never runs for that subclass.
        initFields();
    }


    protected void initFields() {
        activeFields[6] = StandardActiveFields.findField("Citi_Restriction");
        activeFields[7] = StandardActiveFields.findField("Citi_Rating");
        // Creating a CitiStatusFlags after a CitiGStatusFlags swaps the shared provider and slots
        // 6 and 7 back, because a CitiG provider is not an instance of CitiToolTipProvider.
        if (!(toolTipProvider instanceof CitiToolTipProvider)) {
            toolTipProvider = new CitiToolTipProvider();
            StandardActiveFields.setToolTipProvider(activeFields[6], toolTipProvider);
            StandardActiveFields.setToolTipProvider(activeFields[7], toolTipProvider);
        }
    }
    
    @Override
    protected String getContentIndicatorValue(int index) {
        // Notifies the provider about the rating slot before returning the cached indicator.
        notifyProvider(activeFields[7]);
        return indicatorValues[index];
    }

    @Override
    protected String getAnnouncementIndicatorValue(int index) {
        notifyProvider(activeFields[6]);
        return indicatorValues[index];
    }

    @Override
    protected String getIndicatorDefaultTooltip(int index) {
        return defaultTooltips[index];
    }

    @Override
    protected String getContentIndicatorTooltip(int index) {
        String ratingValue = "";

        // The rating is fetched only when the indicator is non-empty and a provider exists for
        // slot 7; the String cast expects that provider to return a string or null.
        if (!"".equals(CommonUtils.stringOrDefault(indicatorValues[index], ""))) {
            if (fieldValuesProvider.isProvided(activeFields[7])) {
                ratingValue = (String) fieldValuesProvider.findProviderFor(activeFields[7]).
                    getField(key, activeFields[7], recordListener, true, true);
            }
        }

        // Example: a rating "AB" gives "AB<br>" followed by the texts for keys comp.statflgs.cc1.A
        // and comp.statflgs.cc2.B; an empty rating returns the default tooltip.
        String result =  ratingValue;
        if (!CommonUtils.isEmpty(result)) {
            String s = getRatingTooltip(result);
            if (!CommonUtils.isEmpty(s)) {
                result = result + "<br>" + s;
            }
        } else {
            return defaultTooltips[index];
        }

        return result;
    }

    protected static String getRatingTooltip(String result) {
        String restriction = "";
        String rating = "";
        String extendedRating = "";
        // Only the first two characters count: the first picks a comp.statflgs.cc1. key and the
        // second a comp.statflgs.cc2. key; shorter input yields an empty string.
        if (!CommonUtils.isEmpty(result) && result.length() >= 2) {
            restriction = result.substring(0, 1);
            rating = result.substring(1, 2);

            String key = "comp.statflgs.cc1." + restriction;
            String toolTip = languageManager.lookup(key, null);
            if (toolTip != null) {
                extendedRating = toolTip;
            }

            key = "comp.statflgs.cc2." + rating;
            toolTip = languageManager.lookup(key, null);
            if (toolTip != null) {
                // When only the second key resolves, the result starts with a space.
                extendedRating = extendedRating.concat(" ").concat(toolTip);
            }
        }
        return extendedRating;
    }

    @Override
    protected String getAnnouncementIndicatorTooltip(int index) {
        String result = getAnnouncementTooltip(indicatorValues[index]);
        // Null means no character matched a key, so the default tooltip is used.
        if (result != null) {
            return result;
        }
        return getIndicatorDefaultTooltip(index); 
    }


    protected static String getAnnouncementTooltip(String s) {
        String result = null;

        String restriction = "";
        if (!CommonUtils.isEmpty(s)) {

            // Each lowercased character is looked up as comp.statflgs.ca. plus that character, and
            // the texts found are joined with <br> in input order; "Xy" looks up ca.x then ca.y,
            // and a repeated character repeats its text.
            restriction = s.toLowerCase();
            for (int i = 0; i < restriction.length(); i++) {
                char c = restriction.charAt(i);
                String key = "comp.statflgs.ca." + c;
                String toolTip = languageManager.lookup(key, null);
                if (toolTip != null) {
                    if (result == null)
                        result = toolTip;
                    else
                        result = result.concat("<br>").concat(toolTip);
                }
            }
        }
        // Null, not empty, when nothing matched, including for null or empty input.
        return result;
    }


    @Override
    protected final String computeContentValue() {
        String value = CommonUtils.stringOrDefault(getProvidedValue(activeFields[7], true), "");
        if (!"".equals(value)) {
            return value;
        } else {
            return "";
        }
    }

    @Override
    protected final String computeAnnouncementValue() {
        String value = CommonUtils.stringOrDefault(getProvidedValue(activeFields[6], true), "");
        if (!"".equals(value)) {
            return value;
        } else {
            return "";
        }
    }

    @Override
    public final boolean updateFromFields(ActiveField[] fields) {
        // nothing to update without indicator values or changed fields
        if (indicatorValues == null || fields == null)
            return false;

        if (fields.length == 0)
            return false;

        if (fields.length == 1 && fields[0] == StandardActiveFields.reservedAp)
            return false;

        boolean refresh = false;

        if (ArrayUtil.containsElement(fields, StandardActiveFields.newsStoryFlag)) {
            // The casts require readField to hold a Boolean and a String for these fields; the
            // news indicator is shown only while the flag is true.
            Boolean newsStatusFlag = (Boolean) record.readField(StandardActiveFields.newsStoryFlag);
            String newsStoryIndicator = (String) record.readField(StandardActiveFields.newsStoryIndicator);
            indicatorValues[0] = newsStatusFlag != null && newsStatusFlag.booleanValue() ? newsStoryIndicator : "";
            refresh = true;
        }

        // The date flags are recomputed only when all four of slots 0 to 3 are in the same change
        // set; a partial change leaves indicator 2 as it was.
        if (ArrayUtil.containsElement(fields, activeFields[0]) &&
                ArrayUtil.containsElement(fields, activeFields[1]) &&
                ArrayUtil.containsElement(fields, activeFields[2]) &&
                ArrayUtil.containsElement(fields, activeFields[3])) {
            indicatorValues[2] = computeDateFlags(false);
            refresh = true;
        }

        // Indicator 4 mirrors the slot 7 value and indicator 6 the slot 6 value.
        if (ArrayUtil.containsElement(fields, activeFields[7])) {
            String value = CommonUtils.stringOrDefault(getProvidedValue(activeFields[7], false), "");
            if (!"".equals(value)) {
                indicatorValues[4] = value;
            } else {
                indicatorValues[4] = "";
            }
            refresh = true;
        }

        if (ArrayUtil.containsElement(fields, activeFields[6])) {
            String value = CommonUtils.stringOrDefault(getProvidedValue(activeFields[6], false), "");
            if (!"".equals(value)) {
                indicatorValues[6] = value;
            } else {
                indicatorValues[6] = "";
            }
            refresh = true;
        }

        // Runs after the built-in slots are set, so a subclass may overwrite any of them.
        if (updateExtra(fields)) {
            refresh = true;
        }

        return refresh;
    }

    protected boolean updateExtra(ActiveField[] fields) {
        return false;
    }

    @Override
    protected final void drawContentFlag(Graphics g, StatusFlagsRenderer renderer,
                                   int offset, int dimension) {
        renderer.drawFlagLabels(g, 'C', 'I', offset, dimension);
    }


    @Override
    public String getIndicatorValue(int index) {
        String value = super.getIndicatorValue(index);
        if (value != null) {
            if (index == 2) {
                notifyProvider(activeFields[6]);
                notifyProvider(activeFields[7]);
            }
        }
        return value;
    }


}
