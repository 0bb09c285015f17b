/*
 * Builds the news-alert table as an ordered list of column descriptors over the news alerts held
 * by the shared AlertManager. Each descriptor pairs a comparator's sort key with a cell formatter
 * and a description formatter. The constructor loads the manager's current news alerts, and
 * onAlertsChanged swaps in a new array whenever an update arrives for the NewsAlert class.
 * addAlert runs a dialog, passes any result to the manager and then selects its row. Several
 * columns cast rows straight to NewsAlert, so every row is expected to be a news alert.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.property.PropertyUtil;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;

public final class NewsAlertTable extends BaseAlertTable{
    /**
     * Keys for the news-specific columns; the state, set-date, fired-date and comment keys used
     * below are inherited rather than declared here.
     */
    private static String serviceKey = "newssrv";
    private static String categoryKey = "newscat";
    private static String symbolsKey = "newssyms";
    private static String keywordKey = "newskeyword";
    private static String headlineKey = "newsheadline";

    public NewsAlertTable(AlertsPanel panel) {
        super(panel);
        setAlerts(AlertManager.getInstance().getNewsAlerts());
    }

    @Override
    protected final PropertyUtil[] createColumnInfos() {
        // Columns appear in this order: state, set date, service, category, keyword, symbols,
        // headline, fired date, comment. Most text columns build their description by escaping
        // quotes in the value and wrapping it in double quotes, e.g. a keyword of ab gives "ab".
        return new PropertyUtil[]{
                new PropertyUtil(this, stateColumnKey, " ", languageManager.getString("comp.alert.col.state"), false, 0, 22, new AlertComparator() {
                @Override
                protected final Comparable getSortKey(final BaseAlert alert) {
                    return alert.getState();
                }
            }){
                @Override
                public final String formatValue(BaseAlert alert){
                    // The state cell gets no text; the state appears only through
                    // formatDescription below.
                    return null;
                }

                @Override
                public final String formatDescription(BaseAlert alert) {
                    String description;
                    int state = alert.getState();
                    // Maps state codes to localized words: 1 is active, 2 fired, 3 dismissed; any
                    // other code, such as 0, gives an empty string.
                    switch(state){
                        case 1:
                            description = languageManager.getString("comp.alert.active");
                            break;
                        case 2:
                            description = languageManager.getString("comp.alert.fired");
                            break;
                        case 3:
                            description = languageManager.getString("comp.alert.dismissed");
                            break;
                        default:
                            description = "";
                    }

                    return description;}
                },


                new PropertyUtil(this, setDateColumnKey, languageManager.getString("comp.alert.col.setdate"), languageManager.getString("comp.alert.col.setdate"), true, 0, 100, new AlertComparator() {
                    @Override
                    protected final Comparable getSortKey(final BaseAlert alert) {
                        return alert.getSetTime();
                    }
                }) {
                    @Override
                    public final String formatValue(BaseAlert alert) {
                        return alert.getSetTimestamp();
                    }

                    @Override
                    public final String formatDescription(final BaseAlert alert) {
                        // A null timestamp becomes an empty description, and unlike the text
                        // columns it is not quoted.
                        return CommonUtils.stringOrDefault(alert.getSetTimestamp(), "");
                    }
                },

                new PropertyUtil(this, serviceKey, languageManager.getString("comp.alert.col.service"), languageManager.getString("comp.alert.col.service"), false, 2, 75, new AlertComparator() {
                    @Override
                    protected final Comparable getSortKey(BaseAlert alert) {
                        final NewsAlert newsAlert = (NewsAlert)alert;
                        final String serviceCode = newsAlert.getService();

                        // Joins code and description, e.g. code A with description B gives "A -
                        // B". When the code is empty it is returned as it is and the description
                        // is left out.
                        return(CommonUtils.isEmpty(serviceCode)? serviceCode : serviceCode + " - " + newsAlert.getServiceDesc());
                    }
                }) {
                    @Override
                    public final String formatValue(final BaseAlert alert) {
                        final NewsAlert newsAlert = (NewsAlert)alert;
                        final String serviceCode = newsAlert.getService();

                        return(CommonUtils.isEmpty(serviceCode)? serviceCode : serviceCode + " - " + newsAlert.getServiceDesc());
                    }

                    @Override
                    public final String formatDescription(final BaseAlert alert) {
                        // The description reuses formatValue, so its quoted text always matches
                        // the cell.
                        return "\"" + escapeQuotes(formatValue(alert)) + "\"";
                    }
                },

                new PropertyUtil(this, categoryKey, languageManager.getString("comp.alert.col.category"), languageManager.getString("comp.alert.col.category"), false, 2, 75, new AlertComparator() {
                    @Override
                    protected final Comparable getSortKey(BaseAlert alert) {
                        final NewsAlert newsAlert = (NewsAlert)alert;

                        // Category sorts and displays by its description text, not by a code.
                        return newsAlert.getCategoryDesc();
                    }
                }) {
                    @Override
                    public final String formatValue(final BaseAlert alert) {
                        final NewsAlert newsAlert = (NewsAlert)alert;

                        return newsAlert.getCategoryDesc();
                    }

                    @Override
                    public final String formatDescription(final BaseAlert alert) {
                        return "\"" + escapeQuotes(((NewsAlert)alert).getCategoryDesc()) + "\"";
                    }
                },

                new PropertyUtil(this, keywordKey, languageManager.getString("comp.alert.col.keyword"), languageManager.getString("comp.alert.col.keyword"), false, 2, 75, new AlertComparator() {
                    @Override
                    protected final Comparable getSortKey(BaseAlert alert) {
                        final NewsAlert newsAlert = (NewsAlert)alert;

                        return newsAlert.getKeyword();
                    }
                }) {
                    @Override
                    public final String formatValue(final BaseAlert alert) {
                        return ((NewsAlert)alert).getKeyword();
                    }

                    @Override
                    public final String formatDescription(final BaseAlert alert) {
                        return "\"" + escapeQuotes(((NewsAlert)alert).getKeyword()) + "\"";
                    }
                },

                new PropertyUtil(this, symbolsKey, languageManager.getString("comp.alert.col.syms"), languageManager.getString("comp.alert.col.syms"), false, 2, 75, new AlertComparator() {
                    @Override
                    protected final Comparable getSortKey(BaseAlert alert) {
                        // Unlike the other news columns, this one checks the type instead of
                        // casting: a non-news alert sorts as an empty string.
                        return(alert instanceof NewsAlert? ((NewsAlert) alert).getSymbols() : "");
                    }
                }) {
                    @Override
                    public final String formatValue(final BaseAlert alert) {
                        // A non-news alert shows its toString() text here.
                        return(alert instanceof NewsAlert? ((NewsAlert) alert).getSymbols() : alert.toString());
                    }

                    @Override
                    public final String formatDescription(final BaseAlert alert) {
                        return "\"" + escapeQuotes(formatValue(alert)) + "\"";
                    }
                },

                new PropertyUtil(this, headlineKey, languageManager.getString("comp.alert.col.newsheadline"), languageManager.getString("comp.alert.col.newsheadline"), true, 2, 100, new AlertComparator() {
                    @Override
                    protected final Comparable getSortKey(BaseAlert alert) {
                        final NewsAlert newsAlert = (NewsAlert)alert;

                        // The headline comes from the news item that triggered the alert.
                        return newsAlert.getTriggeredHeadline();
                    }
                }) {
                    @Override
                    public final String formatValue(final BaseAlert alert) {
                        return ((NewsAlert)alert).getTriggeredHeadline();
                    }

                    @Override
                    public final String formatDescription(final BaseAlert alert) {
                        return "\"" + escapeQuotes(((NewsAlert)alert).getTriggeredHeadline()) + "\"";
                    }
                },

                new PropertyUtil(this, firedDateColumnKey, languageManager.getString("comp.alert.col.fireddate"), languageManager.getString("comp.alert.col.fireddate"), true, 0, 100, new AlertComparator() {
                    @Override
                    protected final Comparable getSortKey(final BaseAlert alert) {
                        // Sorts on getTriggerDateTime but displays getTriggerTimestamp; the
                        // description returns that timestamp unquoted.
                        return alert.getTriggerDateTime();
                    }
                }) {
                    @Override
                    public final String formatValue(final BaseAlert alert) {
                        return alert.getTriggerTimestamp();
                    }

                    @Override
                    public final String formatDescription(final BaseAlert alert) {
                        return alert.getTriggerTimestamp();
                    }
                },

                new PropertyUtil(this, commentColumnKey, languageManager.getString("comp.alert.col.comment"), languageManager.getString("comp.alert.col.comment"), true, 2, 100, new AlertComparator(){
                    @Override
                    protected final Comparable getSortKey(BaseAlert alert){
                        // The comment column uses the raw comment for both sorting and display.
                        return alert.getComment();}
                }) {
                    @Override
                    public final String formatValue(final BaseAlert alert){
                        return alert.getComment();}

                    @Override
                    public final String formatDescription(final BaseAlert alert){
                        return "\"" + escapeQuotes(alert.getComment()) + "\"";}
                }
        };
    }

    @Override
    public final void addAlert() {
        final NewsAlertDialog newsAlertDialog = new NewsAlertDialog("");
        final NewsAlert addedAlert = newsAlertDialog.showForResult();

        if(addedAlert != null){
            AlertManager.getInstance().addNewsAlert(addedAlert);

            // select the added alert
            int row = indexOfAlert(addedAlert);
            // indexOfAlert may give a negative or out-of-range row if the alert is not in the
            // list, so selection happens only for a valid row.
            if(row >= 0 && row < getRowCount())
               setRowSelectionInterval(row, row);
        }

        this.requestFocus();
    }

    /**
     * Notifications for other alert classes are ignored, so this table receives only news alert
     * arrays.
     */
    public final void onAlertsChanged(final BaseAlert[] updatedAlerts, final Class alertClass) {
        if(alertClass == NewsAlert.class)
            setAlerts(updatedAlerts);
    }

    @Override
    protected final void addExtraMenuItems(final LCPopupMenu menu, int rowAtPoint) {
         if(rowAtPoint >= 0 && rowAtPoint < getRowCount()) {
             // The cast assumes the list holds only news alerts.
             final NewsAlert alert = (NewsAlert) alerts.get(rowAtPoint);

            if(alert != null) {
                final Long newsId = alert.getTriggeredNewsId();

                if(newsId != null && newsId > 0) {
                    // The command keeps the row's alert object, so it opens that alert's story
                    // even if the list is replaced before the item is chosen.
                    menu.addMenuItem(languageManager.getString("comp.newsticker.viewstory"), null, -1, new Command(){public final void execute(){alert.openTriggeredStory();}});
                    menu.addSeparator();
                }
            }
        }
    }
}
