/*
 * Specializes the seven-slot status flags so that slot 4 shows a "JP" label whenever the provided
 * value of the JPM_Objective field, kept in activeFields[6], is non-empty. Reading slot 4 first
 * notifies the provider for that field. The slot's tooltip is that provided text broken into
 * lines, or the default text when there is none. Field updates refresh slots 0, 2 and 4 one at a
 * time, each only when its own fields appear in the change set.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.livecharts.newquotes.StatusFlagsRenderer;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Graphics;

public final class JPStatusFlags extends MQStatusFlags {
    /**
     * Tooltip texts for this class, one per slot, differing from the base set only in the slot 4
     * suffix; the getIndicatorDefaultTooltip override below is what makes these used instead of
     * the base array.
     */
    private static String[] defaultTooltips;
    static {
        defaultTooltips = languageManager.getTextsWithPrefix("comp.statflgs.", new String[] {"djn", "cn", "ca", "nfsc", "jpr", "cr", "cann"}); //NON-NLS
    }
    public JPStatusFlags(String st, ActiveRecord activerecord, ActiveRecordListener activerecordlistener, WithAdditionalRecordFieldValuesProviderSupport awithadditionalrecordfieldvaluesprovidersupport) {
        super(st, activerecord, activerecordlistener, awithadditionalrecordfieldvaluesprovidersupport);
        // Index 6 is free here because the base constructor fills only activeFields[0..5] with
        // date fields.
        activeFields[6] = StandardActiveFields.findField("JPM_Objective");
    }

    protected final String getContentIndicatorValue(int i) {
        notifyProvider(activeFields[6]);
        return indicatorValues[i];
    }

    protected final String getIndicatorDefaultTooltip(int i) {
        return defaultTooltips[i];
    }

    protected final String getContentIndicatorTooltip(int i) {
        String st = "";
        // The provider is asked only when slot 4 already holds a value and some provider handles
        // the field; otherwise st stays "" and the default tooltip is returned.
        if(!"".equals(CommonUtils.stringOrDefault(indicatorValues[i], "")) && fieldValuesProvider.isProvided(activeFields[6])) {
            st = (String)fieldValuesProvider.findProviderFor(activeFields[6]).provideValue(key, activeFields[6], recordListener, true, true);
        }
        if("".equals(CommonUtils.stringOrDefault(st, "")))
            return defaultTooltips[i];
        String st1 = st;
        if(!CommonUtils.isEmpty(st)) {
            // CommonUtils.wrapText splits the text at width 100, and every piece gets a "<br>"
            // after it, the last piece included.
            String lines[] = CommonUtils.wrapText(st1, 100);
            st1 = "";
            for(String s : lines)
                st1 = st1 + s + "<br>"; //NON-NLS
        }
        return st1;
    }

    protected final String computeContentValue() {
        if (!"".equals(CommonUtils.stringOrDefault(getProvidedValue(activeFields[6], true), "")))
            return "JP"; //NON-NLS
        else
            return "";
    }

    public final boolean updateFromFields(ActiveField aactivefield[])
    {
        boolean flag;
        // A null or empty change set, or one holding only reservedAp, changes nothing and reports
        // false.
        if(indicatorValues == null || aactivefield == null || aactivefield.length == 0 || aactivefield.length == 1 && aactivefield[0] == StandardActiveFields.reservedAp) return false;
        flag = false;
        if(ArrayUtil.containsElement(aactivefield, StandardActiveFields.newsStoryFlag))
        {
            Boolean boolean1 = (Boolean)record.readField(StandardActiveFields.newsStoryFlag);
            String s = (String)record.readField(StandardActiveFields.newsStoryIndicator);
            indicatorValues[0] = boolean1 != null && boolean1.booleanValue() ? s : "";
            flag = true;
        }
        // Date flags are recomputed only when all six date fields are in the change set, whereas
        // the base class recomputes them on every call.
        if(ArrayUtil.containsElement(aactivefield, activeFields[0]) && ArrayUtil.containsElement(aactivefield, activeFields[1]) && ArrayUtil.containsElement(aactivefield, activeFields[2]) && ArrayUtil.containsElement(aactivefield, activeFields[3]) && ArrayUtil.containsElement(aactivefield, activeFields[4]) && ArrayUtil.containsElement(aactivefield, activeFields[5]))
        {
            indicatorValues[2] = computeDateFlags(false);
            flag = true;
        }
        if(ArrayUtil.containsElement(aactivefield, activeFields[6]))
        {
            if(!"".equals(CommonUtils.stringOrDefault(getProvidedValue(activeFields[6], false), "")))
                indicatorValues[4] = "JP"; //NON-NLS
            else
                indicatorValues[4] = "";
            flag = true;
        }
        return flag;
    }

	/**
	 * Slot 4 is painted as the label pair 'J','P' through the renderer.
	 */
	protected final void drawContentFlag(Graphics g, StatusFlagsRenderer r, int x, int y) {
		r.drawFlagLabels(g, 'J', 'P', x, y);
	}
}
