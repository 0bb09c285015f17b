/*
 * Holds the criteria for one news alert and records the story that fired it. The setters turn
 * empty text into null, and setSymbols also rebuilds symbolSet from the symbol text.
 * toStorageString and fromString round-trip the alert as ten comma-separated fields, with commas
 * and semicolons inside a value swapped for placeholder tokens. onNewsStoryMatched stores the
 * trigger time, headline, news id and story id, then fires the alert. The display methods read
 * those stored values, and openTriggeredStory asks AlertManager to show the recorded story.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.livecharts.newnews.NewsCategoryInfo;
import com.lanvofen.livecharts.newnews.NewsUtils;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the criteria for a News Alert: the news service, the news categories,
 * a keyword and a comma separated set of symbols. Empty criteria are stored
 * as null. When a matching news story arrives, its headline, news id and
 * properties are recorded and the alert is fired.
 */
public class NewsAlert extends BaseAlert {
    String service = null;
    /**
     * Filled by setService from NewsUtils when a non-empty service code is set, and overwritten by
     * fromString with the stored text.
     */
    private String serviceDesc = null;
    String keyword = null;
    String symbols = null;
    /**
     * Holds the individual symbols split from symbols. setSymbols keeps the two fields in step, so
     * both are null or both are set.
     */
    Set symbolSet = null;
    NewsCategoryInfo categoryInfo = null;

    /**
     * The matched story's id2 value. fromString also parses this text as session properties to
     * recover the news id and headline.
     */
    private String storyId = null;
    /**
     * Stays -1 until a story matches or a stored value is restored. It may become null if a
     * matched story has no news id value.
     */
    private Long triggeredNewsId = -1L;
    private String triggeredHeadline = null;

    /**
     * Formats this alert as a CSV string.
     * @return The CSV string representation of this object.
     */
    public final String toStorageString() {
        // Writes state, setTime, service, serviceDesc, categories, keyword, symbols, triggerTime,
        // storyId and comment in that order. That gives exactly the ten fields fromString checks
        // for, and a null time is written as -1.
        StringBuffer b = new StringBuffer();
        b.append(state).append(",");
        b.append(setTime == null ? -1L : setTime.getTime()).append(",");
        b.append(CommonUtils.stringOrDefault(service, "")).append(",");
        // Text fields are escaped so they cannot split the record, e.g. "A,B;C" becomes
        // "A@__COMMA__@B@__SCOLON__@C".
        b.append(CommonUtils.stringOrDefault(serviceDesc, "").replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@")).append(",");
        // A category group is stored as "<id>", otherwise the categories as CSV
        b.append((categoryInfo != null
                ? CommonUtils.stringOrDefault(categoryInfo.getNewsCategories() == null ? null
                        : categoryInfo.newsCategoryGroup != null ? "<" + categoryInfo.newsCategoryGroup.getId() + ">"
                        : categoryInfo.getNewsCategoriesAsCsv(), "")
                : "").replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@")).append(",");
        b.append(CommonUtils.stringOrDefault(keyword, "").replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@")).append(",");
        b.append(CommonUtils.stringOrDefault(symbols, "").replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@")).append(",");
        b.append(triggerTime == null ? -1L : triggerTime.getTime()).append(",");
        b.append(CommonUtils.stringOrDefault(storyId, "").replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@")).append(",");
        // The last field has no trailing comma, so a complete record has nine separators between
        // its ten fields.
        b.append(comment.replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@"));
        return b.toString();
    }

    /**
     * Rebuilds an alert from the output of toStorageString, reversing the comma and semicolon
     * escapes on every text field.
     */
    public static NewsAlert fromString(String alertCsv) {
        String[] fields = CommonUtils.splitWithDelimiters(alertCsv, ",", true, true);
        // Any other field count yields null rather than a partly filled alert.
        if (fields.length == 10) {
            int state = CommonUtils.toInt(fields[0], 0);
            long setTime = CommonUtils.toLong(fields[1], -1L);
            String service = fields[2].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
            String serviceDesc = fields[3].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
            String categoryText = fields[4].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
            String keyword = fields[5].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
            String symbols = fields[6].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
            long triggerTime = CommonUtils.toLong(fields[7], -1L);
            String nextStoryId = fields[8].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
            String comment = fields[9].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
            // A literal "null" in the category field is read as empty before the NewsCategoryInfo
            // is built.
            if ("null".equals(categoryText)) categoryText = "";
            NewsAlert result = new NewsAlert(service, new NewsCategoryInfo(categoryText), keyword, symbols, comment);
            // The -1 that toStorageString writes for a missing time, or any negative value, comes
            // back as null.
            result.setTime = setTime < 0 ? null : new Date(setTime);
            result.triggerTime = triggerTime < 0 ? null : new Date(triggerTime);
            result.storyId = nextStoryId;
            result.serviceDesc = serviceDesc;
            // The news id and headline are taken only when their keys are present; otherwise they
            // keep their defaults of -1 and null.
            LCSessionProperties sessionProperties = new LCSessionProperties(nextStoryId);
            if (sessionProperties.containsKey(StandardNewsFields.newsIdField.getName()))
                result.triggeredNewsId = sessionProperties.getLong(StandardNewsFields.newsIdField.getName(), -1L);
            if (sessionProperties.containsKey(StandardNewsFields.headlineField.getName()))
                result.triggeredHeadline = sessionProperties.getProperty(StandardNewsFields.headlineField.getName());
            // The state is assigned directly, so restoring an alert does not go through
            // activate().
            result.state = state;
            return result;
        }
        return null;
    }

    /**
     * Constructs a new NewsAlert with the given properties as
     * search criteria.
     * @param service The News Service code to target, or null.
     * @param category The news categories to target.
     * @param keyword The keyword to search for, or null.
     * @param symbols The comma separated set of symbols, or null.
     * @param comment The User defined comment.
     */
    public NewsAlert(String service, NewsCategoryInfo category, String keyword, String symbols, String comment) {
        // Each criterion goes through its setter, so empty strings are normalised to null here
        // too.
        setService(service);
        setCategory(category);
        setKeyword(keyword);
        setSymbols(symbols);
        setComment(comment);
    }

    /**
     * Constructs a new NewsAlert from an existing Price Alert, taking over its
     * symbol, comment, state and times.
     * @param priceAlert The Price Alert to re-use properties from.
     */
    NewsAlert(final PriceAlert priceAlert) {
        // The price alert's single symbol becomes the symbol list, so symbolSet holds just that
        // symbol, or is null if it is empty.
        this(null, null, null, priceAlert.getSymbol(), priceAlert.getComment());
        // State and times are copied as they are, without calling activate().
        state = priceAlert.state;
        setTime = priceAlert.setTime;
        triggerTime = priceAlert.triggerTime;
    }

    /**
     * Returns the target News Service code.
     * @return The service code or null if none is set.
     */
    public String getService() {
        return service;
    }

    public String getServiceDesc() {
        return serviceDesc;
    }

    /**
     * Sets the target news service code and, if it is not empty, looks up
     * the service description.
     * @param service The service code, or null.
     */
    public void setService(String service) {
        // Both null and empty text are stored as null, and only a real code triggers the
        // description lookup.
        this.service = CommonUtils.isEmpty(service) ? null : service;
        if (this.service != null) {
            this.serviceDesc = NewsUtils.getServiceDescription(service);
        }
    }

    public NewsCategoryInfo getCategoryInfo() {
        return categoryInfo;
    }

    public String getCategoryDesc() {
        // Returns an empty string rather than null when no category info is set.
        return categoryInfo != null ? categoryInfo.toString() : "";
    }

    public void setCategory(NewsCategoryInfo category) {
        this.categoryInfo = category;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = CommonUtils.isEmpty(keyword) ? null : keyword;
    }

    public String getSymbols() {
        return symbols;
    }

    /**
     * Sets the comma separated list of symbols.
     *
     * @param symbols The symbol list or null.
     */
    public void setSymbols(String symbols) {
        // Example: "IBM,MSFT" keeps that exact text in symbols and puts IBM and MSFT into
        // symbolSet.
        if (!CommonUtils.isEmpty(symbols)) {
            this.symbols = symbols;
            this.symbolSet = new HashSet();
            this.symbolSet.addAll(Arrays.asList(CommonUtils.splitWithDelimiters(symbols, ",", true, false)));
        } else {
            this.symbols = null;
            this.symbolSet = null;
        }
    }

    //Make this alert active
    @Override
    public final void activate() {
        super.activate();
    }

    // == Alert Methods ==

    @Override
    public String getAlertMessageTitle() {
        return languageManager.getString("comp.alert.alertmsgnews");
    }

    @Override
    public String getFiredAlertDesc() {
        // Shows "-" in place of the headline when none was recorded.
        return languageManager.format("comp.alert.firedheadlineat", new Object[]{
            CommonUtils.stringOrDefault(triggeredHeadline, "-"), getTriggerTime()
        });
    }

    public Long getTriggeredNewsId() {
        return triggeredNewsId;
    }

    public String getTriggeredHeadline() {
        return triggeredHeadline;
    }

    @Override
    public final String getLogMessage() {
        // A null news id or a null trigger time is passed to the log line as -1.
        return AlertLogEntry.formatNewsLine(serviceDesc, getCategoryDesc(), keyword, symbols,
            triggeredHeadline, triggeredNewsId != null ? triggeredNewsId : -1L, triggerTime == null ? -1L : triggerTime.getTime());
    }

    // == BaseAlert Methods ==

    public final boolean onNewsStoryMatched(NewsStory story) {
        // The trigger time is the local time at matching, not a time taken from the story.
        triggerTime = new Date();
        triggeredHeadline = (String) story.getValue(StandardNewsFields.headlineField);
        // The cast assumes the news id field holds a Long; a missing value leaves triggeredNewsId
        // null.
        triggeredNewsId = (Long) story.getValue(StandardNewsFields.newsIdField);
        storyId = story.getId2();
        // All trigger fields are set before fire() is called, so they are already in place while
        // it runs.
        fire();
        // Always reports a match once the story has been recorded.
        return true;
    }

    @Override
    public final void update() {
        // Nothing to update for news alerts.
    }

    @Override
    public String getActiveAlertString() {
        // Only non-empty criteria are listed, and a newline is added only when something comes
        // before. For example, a service and a keyword give two lines: service, then keyword.
        StringBuffer criteria = new StringBuffer();
        if (!CommonUtils.isEmpty(serviceDesc)) {
            criteria.append(languageManager.getString("common.service")).append(" = ").append(serviceDesc);
        }
        // Categories are left out when none are set or when the info covers all categories.
        if (categoryInfo != null && !categoryInfo.isAllCategories()) {
            if (criteria.length() > 0) criteria.append("\n");
            criteria.append(languageManager.getString("common.category")).append(" = ").append(categoryInfo.toString());
        }
        if (!CommonUtils.isEmpty(keyword)) {
            if (criteria.length() > 0) criteria.append("\n");
            criteria.append(languageManager.getString("common.keyword")).append(" = ").append(keyword);
        }
        if (!CommonUtils.isEmpty(symbols)) {
            if (criteria.length() > 0) criteria.append("\n");
            criteria.append(languageManager.getString("common.symsyms")).append(" = ").append(symbols);
        }
        return criteria.toString();
    }

    @Override
    public String getHtml() {
        StringBuffer html = new StringBuffer();

        html.append("<div style=\"padding:1px;background:#FFFFFF;\">");
        URL alertIcon;
        String alertTitle;
        // The icon and title show active, dismissed or, in any other state, fired.
        if (isActive()) {
            alertIcon = ResourceManager.getResourceUrl("icons/alertactive.gif");
            alertTitle = languageManager.getString("comp.alert.activenewsalert");
        } else if (isDismissed()) {
            alertIcon = ResourceManager.getResourceUrl("icons/alertdismissed.gif");
            alertTitle = languageManager.getString("comp.alert.dismissednewsalert");
        } else {
            alertIcon = ResourceManager.getResourceUrl("icons/alertnews.gif");
            alertTitle = languageManager.getString("comp.alert.firednewsalert");
        }
        html.append("<div style=\"padding:1px;background:#CCCCCC;\"><img src=\"").append(alertIcon);
        html.append("\"><b>&nbsp;").append(alertTitle).append("</b></div>");
        if (!CommonUtils.isEmpty(serviceDesc))
            html.append("<div><b>").append(languageManager.getString("common.service")).append(" </b>: ").append(serviceDesc).append("</div>");
        if (categoryInfo != null && !categoryInfo.isAllCategories()) {
            String categoryDesc = categoryInfo.toString();
            // Escape angle brackets for HTML.
            categoryDesc = categoryDesc.replaceAll("\\<", "\\&lt\\;").replaceAll("\\>", "\\&gt\\;");
            html.append("<div><b>").append(languageManager.getString("common.category")).append(" </b>: ").append(categoryDesc).append("</div>");
        }
        if (!CommonUtils.isEmpty(keyword))
            html.append("<div><b>").append(languageManager.getString("common.keyword")).append(" </b>: ").append(keyword).append("</div>");
        if (!CommonUtils.isEmpty(symbols))
            html.append("<div><b>").append(languageManager.getString("common.symsyms")).append(" </b>: ").append(symbols).append("</div>");
        if (setTime != null)
            html.append("<div><b>").append(languageManager.getString("comp.alert.createdat")).append(" </b>").append(getSetTimestamp()).append("</div>");
        // The fired section appears only when both a trigger time and a non-empty headline exist.
        if (triggerTime != null && !CommonUtils.isEmpty(triggeredHeadline)) {
            html.append("<div><b>").append(languageManager.getString("comp.alert.firedat")).append(" </b> ").append(getTriggerTimestamp()).append("</div>");
            html.append("<div><b>").append(languageManager.getString("common.headline")).append(" </b>: ").append(triggeredHeadline).append("</div>");
        }
        if (!CommonUtils.isEmpty(comment)) {
            // The comment is split by CommonUtils.wrapText with a width argument of 100, and each
            // piece ends with a <br>.
            String[] commentLines = CommonUtils.wrapText(comment, 100);
            html.append("<div><i>");
            for (String line : commentLines) {
                html.append(line).append("<br>");
            }
            html.append("</i></div>");
        }
        html.append("</div>");
        return html.toString();
    }

    @Override
    public String getMultilineStringDesc() {
        // Produces the criteria lines, a blank line, then the headline ("-" if none) and the
        // trigger time.
        return getActiveAlertString() + "\n\n"
                + languageManager.getString("common.headline").concat(": ").concat(CommonUtils.stringOrDefault(triggeredHeadline, "-")) + "\n"
                + languageManager.getString("common.time").concat(": ").concat(getTriggerTime());
    }

    public final void openTriggeredStory() {
        // A story is opened only when the news id is positive and both the headline and the story
        // id are non-empty; otherwise nothing happens.
        if (triggeredNewsId != null && triggeredNewsId > 0 && !CommonUtils.isEmpty(triggeredHeadline) && !CommonUtils.isEmpty(storyId)) {
            AlertManager.getInstance().showNewsStory(storyId);
        }
    }
}
