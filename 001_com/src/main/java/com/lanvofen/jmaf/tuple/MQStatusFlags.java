/*
 * Keeps seven status-indicator slots for one record key, fills them lazily, paints them as glyphs
 * or two-letter labels, and builds their tooltips and click actions. The first getIndicatorValue
 * call runs initIndicatorValues to build the indicatorValues array. After that, updateFromFields
 * and updateFromVector refresh single slots as record fields change. getIndicatorTooltip,
 * paintIndicators and getIndicatorAction all read slots through getIndicatorValue. Slots 4, 5 and
 * 6 go through overridable hooks that return plain defaults here and that subclasses replace.
 * activeFields[0..5] hold the six date fields compared by computeDateFlags.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.newquotes.StatusFlagsRenderer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Graphics;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MQStatusFlags extends StatusFlags {
    /**
     * Shared and protected so that subclasses can build their own tooltip arrays with the same
     * lookup.
     */
    protected static final LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Default tooltip texts indexed by slot, each looked up as the "comp.statflgs." prefix plus
     * one suffix; subclasses keep their own arrays and override getIndicatorDefaultTooltip.
     */
    private static String[] defaultTooltips = languageManager.getTextsWithPrefix("comp.statflgs.", new String[] {"djn", "cn", "ca", "nfsc", "cc", "cr", "cann"});

    public MQStatusFlags(String st, ActiveRecord activerecord, ActiveRecordListener activerecordlistener, WithAdditionalRecordFieldValuesProviderSupport awithadditionalrecordfieldvaluesprovidersupport) {
        super(st, activerecord, activerecordlistener, awithadditionalrecordfieldvaluesprovidersupport);
        activeFields[0] = StandardActiveFields.findField("PRD_DivAnnceDate");
        activeFields[1] = StandardActiveFields.findField("PRD_PayDate");
        activeFields[2] = StandardActiveFields.findField("PRD_RecordDate");
        activeFields[3] = StandardActiveFields.findField("PRD_ExDate");
        activeFields[4] = StandardActiveFields.findField("CurSplitRatioDt");
        activeFields[5] = StandardActiveFields.findField("EPSNextQtrDt");
    }

    public String getIndicatorValue(int i) {
        // Indices 7 and above yield null.
        if (i > 0 && i >= 7) return null;
        // The first read of any slot builds all seven values.
        if (indicatorValues == null) initIndicatorValues();
        String s = null;
        switch (i) {
            case 4: // '\004'
                s = getContentIndicatorValue(i);
                break;

            case 5: // '\005'
                s = getResearchIndicatorValue(i);
                break;

            case 6: // '\006'
                s = getAnnouncementIndicatorValue(i);
                break;

            case 2: // '\002'
                // The six date fields are notified before slot 2 is read.
                notifyProvider(activeFields[0]);
                notifyProvider(activeFields[1]);
                notifyProvider(activeFields[2]);
                notifyProvider(activeFields[3]);
                notifyProvider(activeFields[4]);
                notifyProvider(activeFields[5]);
                // More than one date letter collapses to "*". For example, "PS" (pay date and
                // split date both today) displays as "*", while a single letter or "" falls
                // through to the default case and is returned as stored.
                if (indicatorValues[2] != null && indicatorValues[2].length() > 1)
                    return "*"; //NON-NLS

            default:
                s = indicatorValues[i];
                break;
        }
        return s;
    }

    protected String getContentIndicatorValue(int i) {
        return indicatorValues[i];
    }

    protected String getResearchIndicatorValue(int i) {
        return indicatorValues[i];
    }

    protected String getAnnouncementIndicatorValue(int i) {
        return indicatorValues[i];
    }

    public String getIndicatorTooltip(int i) {
        // The tooltip never triggers initialization: before any value is read it is "".
        if (indicatorValues == null) return "";
        if (i > 0 && i >= 7) return "";
        String s1 = getIndicatorValue(i);
        // Empty slots have no tooltip.
        if (CommonUtils.isEmpty(s1)) return "";
        String s = "";
        switch (i) {
            case 4: // '\004'
                s = getContentIndicatorTooltip(i);
                break;

            case 5: // '\005'
                s = getResearchIndicatorTooltip(i);
                break;

            case 6: // '\006'
                s = getAnnouncementIndicatorTooltip(i);
                break;

            case 0: // '\0'
                int j = LiveChartState.getInstance().getTimeZone();
                // A time zone setting of 1 is handed to the formatter as 0.
                if (j == 1)
                    j = 0;
                String st1 = DateTimeFormatter.formatDateTime(record, StandardActiveFields.newsStoryTime, j, null);
                String s3 = (String) record.readField(StandardActiveFields.newsStoryService);
                // Builds "service default-text - time", and the " - time" part is dropped when the
                // story time formats as empty.
                s = s3 + " " + getIndicatorDefaultTooltip(i) + (!CommonUtils.isEmpty(st1) ? " - " + st1 : "");
                break;

            case 1: // '\001'
                s = getIndicatorDefaultTooltip(i);
                break;

            case 2: // '\002'
                if (!"".equals(CommonUtils.stringOrDefault(indicatorValues[i], ""))) {
                    String s2 = "";
                    // Each stored date letter becomes one localized line, and lines are joined
                    // with "<br>". For example, "AP" gives the "a" text, then "<br>", then the "p"
                    // text. Letter E uses the "dollar" key, and any other letter adds nothing.
                    for (int k = 0; k < indicatorValues[i].length(); k++) {
                        if (k > 0 && !"".equals(s2))
                            s2 += "<br>"; //NON-NLS
                        String s4 = indicatorValues[i].substring(k, k + 1);
                        if ("A".equalsIgnoreCase(s4))
                            s2 += languageManager.getText("comp.statflgs.a");
                        else if ("P".equalsIgnoreCase(s4))
                            s2 += languageManager.getText("comp.statflgs.p");
                        else if ("R".equalsIgnoreCase(s4))
                            s2 += languageManager.getText("comp.statflgs.r");
                        else if ("X".equalsIgnoreCase(s4))
                            s2 += languageManager.getText("comp.statflgs.x");
                        else if ("E".equalsIgnoreCase(s4))
                            s2 += languageManager.getText("comp.statflgs.dollar");
                        else if ("S".equalsIgnoreCase(s4))
                            s2 += languageManager.getText("comp.statflgs.s");
                    }

                    if (!"".equals(s2)) {
                        s = s2;
                        break;
                    }
                } else {
                    s = getIndicatorDefaultTooltip(i);
                    break;
                }
                // no known date flag letter: fall through to the single-letter lookup

            case 3: // '\003'                                   
                // The whole slot 3 string is compared, so only a single matching letter gets a
                // text; anything else leaves s as "".
                if ("".equals(CommonUtils.stringOrDefault(indicatorValues[i], "")))
                    s = getIndicatorDefaultTooltip(i);
                else if ("D".equalsIgnoreCase(indicatorValues[i])) //NON-NLS
                    s = languageManager.getText("comp.statflgs.d");
                else if ("E".equalsIgnoreCase(indicatorValues[i])) //NON-NLS
                    s = languageManager.getText("comp.statflgs.e");
                else if ("Q".equalsIgnoreCase(indicatorValues[i])) //NON-NLS
                    s = languageManager.getText("comp.statflgs.q");
                else if ("G".equalsIgnoreCase(indicatorValues[i])) //NON-NLS
                    s = languageManager.getText("comp.statflgs.g");
                else if ("H".equalsIgnoreCase(indicatorValues[i])) //NON-NLS
                    s = languageManager.getText("comp.statflgs.h");
                else if ("J".equalsIgnoreCase(indicatorValues[i])) //NON-NLS
                    s = languageManager.getText("comp.statflgs.j");
                else if ("K".equalsIgnoreCase(indicatorValues[i])) //NON-NLS
                    s = languageManager.getText("comp.statflgs.k");
                break;
        }
        return s;
    }

    protected String getIndicatorDefaultTooltip(int i) {
        return defaultTooltips[i];
    }

    protected String getContentIndicatorTooltip(int i) {
        return getIndicatorDefaultTooltip(i);
    }

    protected String getResearchIndicatorTooltip(int i) {
        return getIndicatorDefaultTooltip(i);
    }

    protected String getAnnouncementIndicatorTooltip(int i) {
        return getIndicatorDefaultTooltip(i);
    }

    protected final void initIndicatorValues() {
        // The slots are: 0 the news indicator, 1 always "", 2 the date flags, 3 finInd, and 4 to 6
        // the subclass hooks.
        indicatorValues = new String[7];
        Boolean boolean1 = (Boolean) record.readField(StandardActiveFields.newsStoryFlag);
        String s = (String) record.readField(StandardActiveFields.newsStoryIndicator);
        // A null news-story flag counts as false, so the slot becomes "".
        indicatorValues[0] = boolean1 != null && boolean1.booleanValue() ? s : "";
        indicatorValues[1] = "";
        indicatorValues[2] = computeDateFlags(true);
        indicatorValues[3] = CommonUtils.stringOrDefault(record.readField(StandardActiveFields.finInd), "");
        indicatorValues[4] = computeContentValue();
        indicatorValues[5] = computeResearchValue();
        indicatorValues[6] = computeAnnouncementValue();
    }

    /**
     * The three compute hooks return "" here, so slots 4 to 6 stay empty unless a subclass
     * overrides them.
     */
    protected String computeContentValue() {
        return "";
    }

    protected String computeResearchValue() {
        return "";
    }

    protected String computeAnnouncementValue() {
        return "";
    }

    protected final String computeDateFlags(boolean flag) {
        // Today's date is built from the default-zone calendar and compared to each provided
        // DateTime by timeValue equality. initIndicatorValues passes flag as true and updates pass
        // false; it goes straight to getProvidedValue.
        Calendar calendar = new GregorianCalendar();
        // MONTH is zero-based, hence the +1.
        ConstDateTime TODAY = new DateTime(calendar.get(Calendar.YEAR), 1 + calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        String s = "";
        DateTime date;
        // Letters are appended in the fixed order A, P, R, X, S, E, so when all apply the result
        // is "APRXSE".
        if ((date = (DateTime) getProvidedValue(activeFields[0], flag)) != null && ((DateTime) TODAY).timeValue == date.timeValue)
            s = s + "A";
        if ((date = (DateTime) getProvidedValue(activeFields[1], flag)) != null && ((DateTime) TODAY).timeValue == date.timeValue)
            s = s + "P";
        if ((date = (DateTime) getProvidedValue(activeFields[2], flag)) != null && ((DateTime) TODAY).timeValue == date.timeValue)
            s = s + "R";
        // X comes from the actInd text field rather than a date; activeFields[3] is not compared
        // here.
        if ("X".equalsIgnoreCase((String) record.readField(StandardActiveFields.actInd)))
            s = s + "X";
        if ((date = (DateTime) getProvidedValue(activeFields[4], flag)) != null && ((DateTime) TODAY).timeValue == date.timeValue)
            s = s + "S";
        // Only the activeFields[5] date is truncated to the day before comparing, so a time of day
        // on it still matches; the other dates must equal today's timeValue exactly.
        if ((date = (DateTime) getProvidedValue(activeFields[5], flag)) != null)
            date.truncateToDay();
        if (date != null && ((DateTime) TODAY).timeValue == date.timeValue)
            s = s + "E";
        return s;
    }

    public boolean updateFromFields(ActiveField aactivefield[]) {
        if (indicatorValues == null) return false;
        // A call carrying only reservedAp is ignored. Any other call recomputes slot 2, updates
        // slot 0 only if the news flag changed, and returns true.
        if (aactivefield.length == 1 && aactivefield[0] == StandardActiveFields.reservedAp) return false;
        if (ArrayUtil.containsElement(aactivefield, StandardActiveFields.newsStoryFlag)) {
            Boolean boolean1 = (Boolean) record.readField(StandardActiveFields.newsStoryFlag);
            String s = (String) record.readField(StandardActiveFields.newsStoryIndicator);
            indicatorValues[0] = boolean1 != null && boolean1.booleanValue() ? s : "";
        }
        indicatorValues[2] = computeDateFlags(false);
        return true;
    }

    /**
     * Refreshes slot 3 when finInd changed and slot 2 when actInd changed, and returns whether
     * either was refreshed.
     */
    public final boolean updateFromVector(FastVector fastvector) {
        if (indicatorValues == null) return false;
        boolean flag = false;
        if (fastvector.contains(StandardActiveFields.finInd)) {
            indicatorValues[3] = CommonUtils.stringOrDefault(record.readField(StandardActiveFields.finInd), "");
            flag = true;
        }
        if (fastvector.contains(StandardActiveFields.actInd)) {
            indicatorValues[2] = computeDateFlags(false);
            flag = true;
        }
        return flag;
    }

    /**
     * Slots with an empty value paint nothing.
     */
    public final void paintIndicators(Graphics g, StatusFlagsRenderer r, int i, int x, int y) {
        String s = getIndicatorValue(i);
        if (CommonUtils.isEmpty(s)) return;
        switch (i) {
            case 0: // '\0'
                // A news indicator of two or more characters is drawn as a label pair from its
                // first two characters; a single character is drawn as text.
                if (s.length() > 1)
                    r.drawFlagLabels(g, s.charAt(0), s.charAt(1), x, y);
                else
                    g.drawString(s, x, y);
                break;

            case 1: // '\001'
                g.drawString("@", x, y); //NON-NLS
                break;

            case 2: // '\002'
            case 3: // '\003'
                // Only the first letter is drawn, which for slot 2 is "*" whenever several date
                // letters apply.
                g.drawString(s.substring(0, 1), x, y);
                break;

            case 4: // '\004'
                drawContentFlag(g, r, x, y);
                break;

            case 5: // '\005'
                g.drawString("!", x, y); //NON-NLS
                break;

            case 6: // '\006'
                g.drawString(s.substring(0, 1), x, y);
                break;
            default:
                break;
        }
    }

    /**
     * The base class paints nothing for slot 4.
     */
    protected void drawContentFlag(Graphics g, StatusFlagsRenderer r, int x, int y) {
    }

    /**
     * Returns the slot's configured action with every "[SYMBOL]" replaced by the record key, or ""
     * when the slot is empty or has no action.
     */
    public String getIndicatorAction(int i) {
        String s = getIndicatorValue(i);
        if (CommonUtils.isEmpty(s)) return "";
        String st1 = CommonUtils.stringOrDefault(getIndicatorProperties(i).getAction(), "");
        String st2 = CommonUtils.replaceAll(st1, "[SYMBOL]", key);
        return st2;
    }

    /**
     * Opens a new "browser" pad whose "url" session property is the given string.
     */
    public final void onKeyChanged(String url) {
        LCSessionProperties lcsessionproperties = new LCSessionProperties();
        lcsessionproperties.setProperty("url", url); //NON-NLS
        LiveChartState.getInstance().getLcPadContainer().createPad("browser", lcsessionproperties, -1, null);
    }
}
