/*
 * Specializes the status flags so that slot 4 shows "RJ" when RJ_Suit has a provided value and
 * slot 5 shows "!" when RJ_FlagDT does. The RJ_DocLink value serves as the click action for slots
 * 4 to 6. The target, rating and suit fields build the slot 4 tooltip. They are requested from the
 * provider together with the doc link whenever slot 4 is computed or its field changes. Reads of
 * slots 2, 4 and 5 notify the provider of the fields each depends on.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.newquotes.StatusFlagsRenderer;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Graphics;

public final class RJStatusFlags extends MQStatusFlags {
    private static String[] defaultTooltips;
    static {
        defaultTooltips = languageManager.getTextsWithPrefix("comp.statflgs.", new String[] {"djn", "cn", "ca", "nfsc", "rjs", "rjr", "cann"});
    }
    /**
     * The three fields shown as lines in the slot 4 tooltip, in this order.
     */
    private ActiveField detailFields[];

    public RJStatusFlags(String st, ActiveRecord activerecord, ActiveRecordListener activerecordlistener, WithAdditionalRecordFieldValuesProviderSupport awithadditionalrecordfieldvaluesprovidersupport) {
        super(st, activerecord, activerecordlistener, awithadditionalrecordfieldvaluesprovidersupport);
        detailFields = (new ActiveField[] {
            StandardActiveFields.findField("RJ_Target"), StandardActiveFields.findField("RJ_Rating"), StandardActiveFields.findField("RJ_Suit")
        });
        // Indices 6 to 8 extend past the base's six date fields; index 6 is the same field as
        // detailFields[2].
        activeFields[6] = StandardActiveFields.findField("RJ_Suit");
        activeFields[7] = StandardActiveFields.findField("RJ_FlagDT");
        activeFields[8] = StandardActiveFields.findField("RJ_DocLink");
    }

    /**
     * Notifies every detail field and the doc link before returning the stored slot.
     */
    protected final String getContentIndicatorValue(int i) {
        ActiveField aactivefield[] = detailFields;
        int j = aactivefield.length;
        for (int k = 0; k < j; k++) {
            ActiveField activefield = aactivefield[k];
            notifyProvider(activefield);
        }

        notifyProvider(activeFields[8]);
        return indicatorValues[i];
    }

    protected final String getResearchIndicatorValue(int i) {
        notifyProvider(activeFields[7]);
        notifyProvider(activeFields[8]);
        return indicatorValues[i];
    }

    protected final String getIndicatorDefaultTooltip(int i) {
        return defaultTooltips[i];
    }

    protected final String getContentIndicatorTooltip(int i) {
        String s = "";
        if (!"".equals(CommonUtils.stringOrDefault(indicatorValues[i], "")))
        {
            // Each provided, non-empty detail field adds "abbreviated-name value". The "<br>" is
            // skipped only after the last field, so when that field is missing the text ends in
            // "<br>".
            for (int j = 0; j < detailFields.length; j++) {
				ActiveField activefield = detailFields[j];
				if (fieldValuesProvider.isProvided(activefield)) {
					String st1 = (String)fieldValuesProvider.findProviderFor(activefield).provideValue(key, activefield, recordListener, true, true);
					if (!CommonUtils.isEmpty(st1)) {
						s += activefield.getAbbreviatedName() + " " + st1 + (j != detailFields.length - 1 ? "<br>" : ""); //NON-NLS
					}
				}
            }
        }
        if ("".equals(CommonUtils.stringOrDefault(s, "")))
            return defaultTooltips[i];
        else
            return s;
    }

    /**
     * Requests each detail field and the doc link from the provider and discards the results; it
     * runs before the suit value is checked.
     */
    private void refreshDetailFields(boolean flag)
    {
        for(ActiveField activefield : detailFields)
            getProvidedValue(activefield, flag);
        getProvidedValue(activeFields[8], flag);
    }

    protected final String computeContentValue() 
    {
        refreshDetailFields(true);
        if(!"".equals(CommonUtils.stringOrDefault(getProvidedValue(activeFields[6], true), ""))) return "RJ"; //NON-NLS
        else                                                                  return "";
    }

    protected final String computeResearchValue()
    {
        // The doc link is requested before the flag date is checked, and its result is discarded.
        getProvidedValue(activeFields[8], true);
        if(!"".equals(CommonUtils.stringOrDefault(getProvidedValue(activeFields[7], true), ""))) return "!"; //NON-NLS
        else                                                                  return "";
    }

    public final boolean updateFromFields(ActiveField aactivefield[])
    {
        boolean flag;
        // A null or empty change set, or one holding only reservedAp, reports false. Date flags
        // are recomputed only when all six date fields are present.
        if(indicatorValues == null || aactivefield == null || aactivefield.length == 0 || aactivefield.length == 1 && aactivefield[0] == StandardActiveFields.reservedAp) return false;
        flag = false;
        if(ArrayUtil.containsElement(aactivefield, StandardActiveFields.newsStoryFlag))
        {
            Boolean boolean1 = (Boolean)record.readField(StandardActiveFields.newsStoryFlag);
            String s = (String)record.readField(StandardActiveFields.newsStoryIndicator);
            indicatorValues[0] = boolean1 != null && boolean1.booleanValue() ? s : "";
            flag = true;
        }
        if(ArrayUtil.containsElement(aactivefield, activeFields[0]) && ArrayUtil.containsElement(aactivefield, activeFields[1]) && ArrayUtil.containsElement(aactivefield, activeFields[2]) && ArrayUtil.containsElement(aactivefield, activeFields[3]) && ArrayUtil.containsElement(aactivefield, activeFields[4]) && ArrayUtil.containsElement(aactivefield, activeFields[5]))
        {
            indicatorValues[2] = computeDateFlags(false);
            flag = true;
        }
        if(ArrayUtil.containsElement(aactivefield, activeFields[6]))
        {
            refreshDetailFields(false);
            if(!"".equals(CommonUtils.stringOrDefault(getProvidedValue(activeFields[6], false), ""))) indicatorValues[4] = "RJ"; //NON-NLS
            else                                                                     indicatorValues[4] = "";
            flag = true;
        }
        if(ArrayUtil.containsElement(aactivefield, activeFields[7]))
        {
            DateTime flagDate;
            // Here any non-null flag date sets "!", while computeResearchValue also requires its
            // string form to be non-empty.
            if((flagDate = (DateTime)getProvidedValue(activeFields[7], false)) != null) indicatorValues[5] = "!"; //NON-NLS
            else                         indicatorValues[5] = "";
            flag = true;
        }
        return flag;
    }

    public final String getIndicatorAction(int i)
    {
        // Slot 5 is exempt from the empty-value check, so its doc link can still be returned.
        if(i != 5 && CommonUtils.isEmpty(getIndicatorValue(i))) return "";
        String st1 = null;
        // For slots 4, 5 and 6 the doc link, when non-empty, is the action; otherwise the
        // configured action has "[SYMBOL]" replaced by the key.
        if(i == 5 || i == 4 || i == 6) st1 = (String)getProvidedValue(activeFields[8], false);
        if(CommonUtils.isEmpty(st1))
        {
            st1 = CommonUtils.stringOrDefault(getIndicatorProperties(i).getAction(), "");
            String st2 = CommonUtils.replaceAll(st1, "[SYMBOL]", key);
            st1 = st2;
        }
        return st1;
    }

    protected final void drawContentFlag(Graphics g, StatusFlagsRenderer r, int x, int y) {
        r.drawFlagLabels(g, 'R', 'J', x, y);
    }

    public final String getIndicatorValue(int i)
    {
        String indicatorValue = super.getIndicatorValue(i);
        // For slot 2 the suit, flag-date and doc-link fields are also notified, after the base has
        // notified the date fields.
        if(indicatorValue != null && i == 2)
        {
            notifyProvider(activeFields[6]);
            notifyProvider(activeFields[7]);
            notifyProvider(activeFields[8]);
        }
        return indicatorValue;
    }
}
