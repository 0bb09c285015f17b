/*
 * Enumerates the application's actions, each as a dotted id whose first segment names its
 * category, plus optional resource keys for its name and description. When a key is absent, the
 * text is looked up under the derived key action.<id>.name or action.<id>.desc. When a key is
 * present, it is formatted with the label of the pad registered under the action's category. The
 * pad-related queries all resolve the category id through the pad container held by
 * LiveChartState, so their answers depend on which pads that container knows at call time.
 * ActionManager indexes these constants by id and filters them per category.
 */
package com.lanvofen.livecharts.runtime.actions;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.i18n.LanguageManager;

/**
 * Declaration order matters: ActionManager copies the values into a LinkedHashMap, so per-category
 * action lists come out in the order the constants appear here.
 */
public enum ActionInfo {

    //General Actions page
    GENERAL_NEWPAGETMPL("general.newpagetmpl", "comp.mmbar.newpagetemplates", "comp.mmbar.newpagetemplates"),
    GENERAL_NEWPAGE("general.newpage", "comp.mmbar.newpage", "comp.mmbar.newpage"),
    GENERAL_SAVEWRKSPC("general.savewrkspc", "comp.mmbar.save", "comp.mmbar.save"),
    GENERAL_LOADWRKSPC("general.loadwrkspc", "comp.mmbar.load", "comp.mmbar.load"),
    GENERAL_EXPORTWRKSPC("general.exportwrkspc", "comp.mmbar.export", "comp.mmbar.export"),
    GENERAL_IMPORTWRKSPC("general.importwrkspc", "comp.mmbar.import", "comp.mmbar.import"),
	GENERAL_EXPORTPAGE("general.exportpage", "comp.mmbar.exportpage", "comp.mmbar.exportpage"),
    GENERAL_IMPORTPAGE("general.importpage", "comp.mmbar.importpage", "comp.mmbar.importpage"),
    GENERAL_PRINTPAGE("general.printpage", "comp.mmbar.printpage", "comp.mmbar.printpage"),
    GENERAL_WRKSPCHISTORY("general.wrkspchistory", "comp.mmbar.history", "comp.mmbar.history"),
    GENERAL_APPEXIT("general.appexit", "comp.mmbar.exit", "comp.mmbar.exit"),
    GENERAL_UNDO("general.undo", "common.undo", "common.undo"),
    GENERAL_REDO("general.redo", "common.redo", "common.redo"),
    GENERAL_PASTE("general.paste", "common.paste", "common.paste"),
    GENERAL_COPYPAGE("general.copypage", "comp.mmbar.copy", "comp.mmbar.copy"),
	GENERAL_DELETEPAGE("general.deletepage", "comp.mmbar.delete", "comp.mmbar.delete"),
    GENERAL_RENAMEPAGE("general.renamepage", "comp.mmbar.rename", "comp.mmbar.rename"),
    GENERAL_SHOW_TITLEBAR("general.showtitlebar", "comp.mmbar.showtitle", "comp.mmbar.showtitle"),
    GENERAL_HIDE_TITLEBAR("general.hidetitlebar", "comp.mmbar.hidetitle", "comp.mmbar.hidetitle"),
    GENERAL_AUTO_TITLEBAR("general.autotitlebar", "comp.mmbar.autotitle", "comp.mmbar.autotitle"),
    GENERAL_SHOW_TOOLBAR("general.showtoolbar", "comp.mmbar.showtoolbar", "comp.mmbar.showtoolbar"),
    GENERAL_SNAPTOGRID("general.snaptogrid", "comp.mmbar.snaptogrid", "comp.mmbar.snaptogrid"),
    GENERAL_SHOW_CLOCK("general.showclock", "comp.mmbar.showmarketclock", "comp.mmbar.showmarketclock"),
    GENERAL_SYMSEARCH("general.symsearch", "comp.symcho.symlook", "comp.symcho.symlook"),
    GENERAL_INDEXCON("general.indexcon", "comp.mmbar.indexcon", "comp.mmbar.indexcon"),
    GENERAL_SECTOR("general.sector", "comp.mmbar.sector", "comp.mmbar.sector"),
    GENERAL_VWAP_CALCULATOR("general.vwapcalculator", "comp.mmbar.vwapcalculator", "comp.mmbar.vwapcalculator"),
    GENERAL_MESSAGES("general.msgs", "comp.adminmsg.adminmsgs", "comp.adminmsg.adminmsgs"),
    GENERAL_VIEWALERTS("general.viewalerts", "comp.mmbar.viewalerts", "comp.mmbar.viewalerts"),
    GENERAL_VIEWALERTLOGS("general.viewalertlogs", "comp.mmbar.viewalertlogs", "comp.mmbar.viewalertlogs"),
    GENERAL_LOG("general.log", "comp.mmbar.log", "comp.mmbar.log"),
    GENERAL_PREF("general.pref", "common.preferences", "common.preferences"),
    GENERAL_CACHING("general.caching", "comp.mmbar.caching", "comp.mmbar.caching"),
    GENERAL_HELP("general.help", "common.help", "common.help"),

    //Selected Window Actions page
    PAD_SHOWTITLE("pad.showtitle", "comp.tbarpan.showwintitle", "comp.tbarpan.showwintitle"),
    PAD_SHOWICON("pad.showicon", "comp.tbarpan.showwinicon", "comp.tbarpan.showwinicon"),
    PAD_MAXRESTORE("pad.maxrestore", "common.maxrestore", "common.maxrestore"),
    PAD_SHOWTITLEBAR("pad.showtitlebar", "comp.tbarpan.showtitlebar", "comp.tbarpan.showtitlebar"),
    /**
     * Constants built with only an id, like this one, take their texts from derived keys, here
     * action.pad.pop.name and action.pad.pop.desc, and never format a pad label.
     */
    PAD_POP("pad.pop"),
    PAD_CUT("pad.cut", "comp.tbarpan.cutwnd", "comp.tbarpan.cutwnd"),
    PAD_COPY("pad.copy", "comp.tbarpan.copywnd", "comp.tbarpan.copywnd"),
    /**
     * The six paste variants all fall in the pad category, because the category id is only the
     * text before the first dot: pad.paste.in yields pad, not pad.paste.
     */
    PAD_PASTE_IN("pad.paste.in"),
    PAD_PASTE_LEFT("pad.paste.left"),
    PAD_PASTE_RIGHT("pad.paste.right"),
    PAD_PASTE_TOP("pad.paste.top"),
    PAD_PASTE_BOTTOM("pad.paste.bottom"),
    PAD_PASTE_OUT("pad.paste.out"),
    PAD_COPYIMG("pad.copyimg", "comp.tbarpan.copywndimg", "comp.tbarpan.copywndimg"),
    PAD_PRINT("pad.print", "common.print", "common.print"),
    PAD_CLOSE("pad.close", "common.close", "common.close"),
    PAD_DISPLAY_PROPS("pad.disprops"),

    //Quotes Actions page
    QUOTES_OPEN("quotes.open", "common.openx", "common.opennewx"),
    /**
     * QUOTES_OPEN above uses the same name and description keys as many other <type>.open
     * constants; what differs per pad is only the label argument, here the label of the pad
     * registered under quotes.
     */
    QUOTES_MODE_QUOTE("quotes.mode.quote"),
    QUOTES_MODE_SUMMERY("quotes.mode.summery"),
    QUOTES_EDITPOS("quotes.editpos", "comp.newquotes.epos", "comp.newquotes.epos"),

    //Hotlist Actions
    HOTLIST_OPEN("hotlist.open", "common.openx", "common.opennewx"),
    /**
     * These reuse the quotes action texts by naming those keys explicitly; because an explicit key
     * is formatted, the hotlist pad label is passed as the argument, whereas the derived path
     * would have read action.hotlist.mode.quote.name.
     */
    HOTLIST_MODE_QUOTE("hotlist.mode.quote", "action.quotes.mode.quote.name", "action.quotes.mode.quote.desc"),
    HOTLIST_MODE_SUMMERY("hotlist.mode.summery", "action.quotes.mode.summery.name", "action.quotes.mode.summery.desc"),

    //Chart Actions
    CHART_OPEN("chart.open", "common.openx", "common.opennewx"),
    /**
     * Chart view and bar-type actions carry no keys, so each name comes from
     * action.chart.<rest>.name, for example action.chart.bartype.candle.name.
     */
    CHART_STUDIES_OPEN("chart.studies.open"),
    CHART_TRACK_BAR("chart.track.bar"),
    CHART_TRACK_CROSS("chart.track.cross"),
    CHART_TRACK_NONE("chart.track.none"),
    CHART_FOOTER_TOGGLE("chart.footer.toggle"),
    CHART_DATAVIEW_TOGGLE("chart.dataview.toggle"),
    CHART_ALLSESS_TOGGLE("chart.allsess.toggle"),
    CHART_GAPLESS_TOGGLE("chart.gapless.toggle"),
    CHART_DATATABLE_OPEN("chart.datatable.open"),
    CHART_BARTYPE_BAR("chart.bartype.bar"),
    CHART_BARTYPE_CANDLE("chart.bartype.candle"),
    CHART_BARTYPE_LINE("chart.bartype.line"),
    CHART_BARTYPE_AREA("chart.bartype.area"),
    CHART_BARTYPE_HISTOGRAM("chart.bartype.hist"),
    CHART_BARTYPE_LEVEL("chart.bartype.level"),
    CHART_ZOOM_IN("chart.zoom.in"),
    CHART_ZOOM_OUT("chart.zoom.out"),

    //Quotegrid Actions
    QUOTEGRID_OPEN("quotegrid.open", "common.openx", "common.opennewx"),

    //Options Actions
    OPTIONS_OPEN("options.open", "common.openx", "common.opennewx"),
    OPTIONS_FILTER("options.filter", "comp.newoptions.optfilter", "comp.newoptions.optfilter"),
    OPTIONS_REFRESH("options.refresh", "common.refresh", "common.refresh"),
    OPTIONS_IMMONEY("options.inmoney", "comp.newoptions.itm", "comp.newoptions.itm"),
    OPTIONS_NEARMONEY("options.nearmoney", "comp.newoptions.ntm", "comp.newoptions.ntm"),
    OPTIONS_OUTMONEY("options.outmoney", "comp.newoptions.ootm", "comp.newoptions.ootm"),
    OPTIONS_ALLSTRIKES("options.allstrikes", "comp.newoptions.allstrikes", "comp.newoptions.allstrikes"),
    OPTIONS_DYNAMIC("options.dynamic", "common.dynamic", "common.dynamic"),
    OPTIONS_MIRROR("options.mirror", "comp.newoptions.shmircolmode", "comp.newoptions.shmircolmode"),

    //DetailedQuote
    DETAILEDQUOTE_OPEN("detailedquote.open", "common.openx", "common.opennewx"),

    //TimeSales
    TIMESALES_OPEN("timesales.open", "common.openx", "common.opennewx"),
    TIMESALES_NOFILTER("timesales.nofilter", "comp.timesales.nofilt", "comp.timesales.nofilt"),
    TIMESALES_TRADES("timesales.trades", "comp.timesales.tradonly", "comp.timesales.tradonly"),
    TIMESALES_BIDASK("timesales.bidask", "comp.timesales.bidandasks", "comp.timesales.bidandasks"),
    TIMESALES_BID("timesales.bid", "comp.timesales.bidsonly", "comp.timesales.bidsonly"),
    TIMESALES_ASK("timesales.ask", "comp.timesales.askonly", "comp.timesales.askonly"),
    TIMESALES_BLOCKTRADE("timesales.blocktrade", "common.blocktrades", "common.blocktrades"),
    /**
     * Shares common.dynamic with OPTIONS_DYNAMIC; the two texts can differ only through the pad
     * label of their category passed to format.
     */
    TIMESALES_DYNAMIC("timesales.dynamic", "common.dynamic", "common.dynamic"),
    TIMESALES_REFRESH("timesales.refresh", "comp.timesales.rview", "comp.timesales.rview"),
	TIMESALES_LONGVIEW("timesales.longview", "comp.timesales.longview", "comp.timesales.longview"),
	TIMESALES_SHOWFILTER("timesales.showfilter", "common.showfilter", "common.showfilter"),

    //Market Depth
    MARKETDEPTH_OPEN("marketdepth.open", "common.openx", "common.opennewx"),
    MARKETDEPTH_SHOW_TICKER("marketdepth.toggleticker", "comp.mardep.showhideticker", "comp.mardep.showhideticker"),
    MARKETDEPTH_DEPTHMETER("marketdepth.depthmeter", "comp.mardep.depthmeter", "comp.mardep.depthmeter"),
    MARKETDEPTH_MIRROR_ROW("marketdepth.mirrorrow", "comp.mardep.mirrorrow", "comp.mardep.mirrorrow"),
    MARKETDEPTH_MIRROR_COL("marketdepth.mirrorcol", "comp.mardep.mirrorcol", "comp.mardep.mirrorcol"),
    MARKETDEPTH_LEVEL2("marketdepth.level2", "comp.mardep.l2", "comp.mardep.l2"),
    MARKETDEPTH_TOTALVIEW("marketdepth.totalview", "comp.mardep.totv", "comp.mardep.totv"),
    MARKETDEPTH_TSXBOOK("marketdepth.tsxbook", "comp.mardep.tsx", "comp.mardep.tsx"),
    MARKETDEPTH_NYOB("marketdepth.nyob", "comp.mardep.nyob", "comp.mardep.nyob"),
    MARKETDEPTH_ARCA("marketdepth.arca", "comp.mardep.arca", "comp.mardep.arca"),
    MARKETDEPTH_CACOMBINED("marketdepth.cacombined", "comp.mardep.cacombined", "comp.mardep.cacombined"),
    MARKETDEPTH_ATSALPHA("marketdepth.atsalpha", "comp.mardep.atsalpha", "comp.mardep.atsalpha"),
    MARKETDEPTH_ATSCA("marketdepth.atsca", "comp.mardep.atsca", "comp.mardep.atsca"),
    MARKETDEPTH_ATSPURE("marketdepth.atspure", "comp.mardep.atspure", "comp.mardep.atspure"),
    MARKETDEPTH_ATSOMEGA("marketdepth.atsomega", "comp.mardep.atsomega", "comp.mardep.atsomega"),
    MARKETDEPTH_PINKSHEET("marketdepth.pinksheet", "comp.mardep.pinksheet", "comp.mardep.pinksheet"),

    //News
    NEWS_OPEN("news.open", "common.openx", "common.opennewx"),
    /**
     * The name and description keys differ here, so getName and getDescription read different
     * resources.
     */
    NEWS_SEARCH("news.search", "common.search", "comp.newsnews.searchns"),
    NEWS_COPY("news.copy", "common.copy", "comp.newsnews.cpnsclip"),

    //Quote Hotlist
    QUOTEHOTL_OPEN("quotehotl.open", "common.openx", "common.opennewx"),

    //F/O
    FUTOPT_OPEN("futopt.open", "common.openx", "common.opennewx"),

    //Forex
    FOREX_OPEN("forex.open", "common.openx", "common.opennewx"),

    //WebFeed
    WEBFEED_OPEN("webfeed.open", "common.openx", "common.opennewx"),

    //DetailedQuoteRTS
    DETAILEDQUOTERTS_OPEN("detailedquoterts.open", "common.openx", "common.opennewx"),

    //Research
    RESEARCH_OPEN("jresearch.open", "common.openx", "common.opennewx"),
    /**
     * Ids here begin with jresearch, so getCategoryId returns jresearch and the pad label is
     * looked up under that id, not under the constant-name prefix.
     */
    RESEARCH_BACK("jresearch.back", "common.back", "common.back"),
    RESEARCH_FORWARD("jresearch.forward", "common.forward", "common.forward"),
    RESEARCH_REFRESH("jresearch.refresh", "common.refresh", "common.refresh"),
    RESEARCH_LOCKPAGE("jresearch.lockpage", "comp.research.lockpage", "comp.research.lockpage"),

    // StripCalculator
    STRIPCALC_OPEN("stripcalculator.open", "common.openx", "common.opennewx"),
    STRIPCALC_FITWINDOW("stripcalculator.fitwindow", "comp.stripcalc.fittow", "comp.stripcalc.fittow"),
    STRIPCALC_STRIPNUMBER("stripcalculator.stripnumber", "comp.stripcalc.stripnumber", "comp.stripcalc.stripnumber"),
    STRIPCALC_DRAWUNUSED("stripcalculator.drawunused", "comp.stripcalc.drawunused", "comp.stripcalc.drawunused"),
    STRIPCALC_DRAWINDICATOR("stripcalculator.drawind", "comp.stripcalc.drawind", "comp.stripcalc.drawind"),

    //BrokerHistory
    BROKERHIST_OPEN("brokerhistory.open", "common.openx", "common.opennewx"),
    BROKERHIST_REFRESH("brokerhistory.refresh", "common.refresh", "common.refresh"),
    BROKERHIST_FITWINDOW("brokerhistory.fitwindow", "common.fittowindow", "common.fittowindow"),
    /**
     * Description keys such as comp.brokerhistory.alltrades.desc are full resource keys passed to
     * format, not the derived action.<id>.desc form.
     */
    BROKERHIST_TRADESALL("brokerhistory.tradesall", "comp.brokerhistory.alltrades", "comp.brokerhistory.alltrades.desc"),
    BROKERHIST_TRADESBLOCK("brokerhistory.tradesblock", "common.blocktrades", "common.blocktrades"),
    BROKERHIST_PTODAY("brokerhistory.ptoday", "common.today", "comp.brokerhistory.today.desc"),
    BROKERHIST_PWEEK("brokerhistory.pweek", "comp.brokerhistory.week", "comp.brokerhistory.week.desc"),
    BROKERHIST_PMONTH("brokerhistory.pmonth", "comp.brokerhistory.month", "comp.brokerhistory.month.desc"),
    BROKERHIST_PCUSTOM("brokerhistory.pcustom", "comp.brokerhistory.customperiod", "comp.brokerhistory.customperiod"),
    BROKERHIST_PDAYS("brokerhistory.pdays", "comp.brokerhistory.customdays", "comp.brokerhistory.customdays.desc"),
    BROKERHIST_EXCSV("brokerhistory.excsv", "comp.brokerhistory.excsv", "comp.brokerhistory.excsv"),
    BROKERHIST_EXCLB("brokerhistory.exclb", "comp.brokerhistory.exclb", "comp.brokerhistory.exclb"),

    //JWeather
    JWEATHER_OPEN("jweather.open", "common.openx", "common.opennewx"),
    JWEATHER_SHOW_KEY("jweather.showkey", "comp.jweather.showkey", "comp.jweather.showkeydescr"),
    JWEATHER_ASPECT_RATIO("jweather.ration", "comp.jweather.keepaspectratio", "comp.jweather.keepaspectratiodescr"),

    //PortfolioSummary
    PORTFOLIOSUMMARY_OPEN("bamlportfoliosummary.open", "common.openx", "common.opennewx"),
    /**
     * The category for these is bamlportfoliosummary, taken from the id prefix rather than from
     * the constant name.
     */
    PORTFOLIOSUMMARY_REFRESH("bamlportfoliosummary.refresh", "common.refresh", "common.refresh"),

    //Activity
    ACTIVITY_OPEN("bamlactivity.open", "common.openx", "common.opennewx"),
    ACTIVITY_NEXT("bamlactivity.next", "comp.activity.morepages", "comp.activity.morepages"),

    //Alert
    ALERT_OPEN("alert.open", "common.openx", "common.opennewx"),
    ALERT_REACTIVATE("alert.reactivate", "common.reactivate", "comp.alert.action.reactivate"),
    ALERT_DISMISS("alert.dismiss", "common.dismiss", "comp.alert.action.dismiss"),

    //Waterfall
    WATERFALL_OPEN("waterfall.open", "common.openx", "common.opennewx"),
    /**
     * Shares common.blocktrades with TIMESALES_BLOCKTRADE and BROKERHIST_TRADESBLOCK; only the pad
     * label argument can tell them apart.
     */
    WATERFALL_BLOCKTRADE("waterfall.blocktrade", "common.blocktrades", "common.blocktrades"),
    /**
     * The semicolon ends the constant list; the fields and methods below are shared by every
     * constant.
     */
    WATERFALL_SHOWFILTER("waterfall.showfilter", "common.showfilter", "common.showfilter");

    /**
     * Fetched once when the enum class initializes, so every text lookup of every constant goes
     * through this one LanguageManager instance.
     */
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * The segment before the first dot is the category, which the pad queries also use as the key
     * into the pad container.
     */
    private String actionId;
    /**
     * When null, getName falls back to action.<id>.name; when set, the key is formatted with the
     * pad label.
     */
    private String nameKey = null;
    /**
     * Same rule as nameKey, applied by getDescription with the .desc suffix.
     */
    private String descriptionKey = null;

    /**
     * Either key may be null independently; a null key switches only its own getter to the
     * derived-key lookup.
     */
    private ActionInfo(String actionId, String nameKey, String descriptionKey) {
        this.actionId = actionId;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
    }

    /**
     * Both keys are null, so name and description always come from derived keys.
     */
    private ActionInfo(String actionId) {
        this(actionId, null, null);
    }

    /**
     * Returns the raw name with underscores and any trailing three dots intact; getDisplayedName
     * and toString post-process this result.
     */
    public final String getName() {
        if (this.nameKey == null) {
            // For PAD_POP this reads action.pad.pop.name.
            return languageManager.getText("action." + actionId + ".name");
        } else {
            // The pad label, which may be null, is the only format argument; for QUOTES_OPEN it is
            // the label of the pad registered under quotes.
            return languageManager.format(nameKey, new Object[]{getPadLabel()});
        }
    }

    /**
     * Strips underscores but keeps a trailing three dots, unlike toString.
     */
    public final String getDisplayedName() {
        String result = getName();
        // A null name from the language manager is returned as null instead of failing in
        // replaceAll.
        if (result == null) return null;

        // replaceAll takes a regex, but an underscore has no special meaning there, so every
        // underscore is removed: _Save... becomes Save....
        return result.replaceAll("_", "");
    }

    /**
     * Returns the name with all underscores removed and one trailing three-dot suffix dropped:
     * _Load... becomes Load... and then Load.
     */
    @Override
    public final String toString() {
        String result = getName();
        if (result == null) return null;

        result = result.replaceAll("_", "");
        // Only the literal three-character suffix is removed, and only once: Load.... becomes
        // Load., and a single ellipsis character is left as is.
        if (result.endsWith("...")) {
            result = result.substring(0, result.length() - 3);
        }

        return result;
    }

    /**
     * Chooses the key the same way getName does, then applies the same cleanup as toString, so one
     * trailing three-dot suffix is removed.
     */
    public final String getDescription() {
        String result = descriptionKey == null ? languageManager.getText("action." + actionId + ".desc") : languageManager.format(descriptionKey, new Object[]{getPadLabel()});
        if (result == null) return null;

        result = result.replaceAll("_", "");
        if (result.endsWith("...")) {
            result = result.substring(0, result.length() - 3);
        }

        return result;
    }

    /**
     * Returns the text before the first dot, so brokerhistory.pweek gives brokerhistory. The pad
     * lookups in this enum pass this value to the container.
     */
    public final String getCategoryId() {
        int i = actionId.indexOf('.');
        // Uses i > 0 rather than i >= 0, so an id with no dot, or one starting with a dot, gives
        // null instead of an empty category.
        if (i > 0) {
            return actionId.substring(0, i);
        } else {
            return null;
        }
    }

    /**
     * This id is also the key under which ActionManager indexes the constant.
     */
    public final String getId() {
        return actionId;
    }

    /**
     * Resolves the label of the pad registered under this action's category. It returns null when
     * the container has no info for that category, and getName and getDescription then format with
     * a null argument.
     */
    private String getPadLabel() {
        // Looked up on every call, so the label reflects the container's current pad info rather
        // than a cached value.
        LCPadInfo padInfo = LiveChartState.getInstance().getLcPadContainer().getPadInfo(getCategoryId());
        if (padInfo != null) {
            return padInfo.getLabel();
        }
        return null;
    }

    /**
     * A prefix test only: true for every pad.* id, such as pad.paste.left, regardless of what the
     * container holds.
     */
    public final boolean isGeneralPadAction() {
        return actionId.startsWith("pad.");
    }

    /**
     * True when the container has pad info for this action's category; the container is queried
     * afresh on each call.
     */
    public final boolean isPadSpecific() {
        LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();
        return padContainer.getPadInfo(getCategoryId()) != null;
    }

    /**
     * Returns the type reported by the category's pad info, or null when the container has none;
     * isNewPadAction builds on this value.
     */
    public final String getPadType() {
        LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();
        LCPadInfo padInfo = padContainer.getPadInfo(getCategoryId());
        if (padInfo != null) {
            return padInfo.getType();
        }
        return null;
    }

    /**
     * Marks the action that opens a new pad of this category's type. If the pad type were chart,
     * chart.open would match but chart.studies.open would not.
     */
    public final boolean isNewPadAction() {
        String padType = getPadType();
        if (padType != null) {
            // Exact string comparison, so the id must be the pad type followed by .open, with no
            // further segments.
            return actionId.equals(padType + ".open");
        }
        return false;
    }
}
