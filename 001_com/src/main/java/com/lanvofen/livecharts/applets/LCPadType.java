/*
 * Lists every kind of pad the application can build. Each constant's name is its type string,
 * paired with the pad implementation class and, where one exists, a widget component class.
 * LCPadRepository registers all constants at class load. findByType resolves a name to a constant
 * or null.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.imaf.widget.IMAFChart;
import com.lanvofen.imaf.widget.IMAFDetailedQuote;
import com.lanvofen.imaf.widget.IMAFDetailedQuoteRTS;
import com.lanvofen.imaf.widget.IMAFForex;
import com.lanvofen.imaf.widget.IMAFFutureOption;
import com.lanvofen.imaf.widget.IMAFHotlist;
import com.lanvofen.imaf.widget.IMAFMarketDepth;
import com.lanvofen.imaf.widget.IMAFNews;
import com.lanvofen.imaf.widget.IMAFNewsTicker;
import com.lanvofen.imaf.widget.IMAFOption;
import com.lanvofen.imaf.widget.IMAFQuote;
import com.lanvofen.imaf.widget.IMAFQuoteHotList;
import com.lanvofen.imaf.widget.IMAFQuoteTicker;
import com.lanvofen.imaf.widget.IMAFTimeSales;
import com.lanvofen.imaf.widget.IMAFWebFeed;
import com.lanvofen.livecharts.brokerhistory.BrokerHistoryPad;
import com.lanvofen.livecharts.chart.LCChartPad;
import com.lanvofen.livecharts.cobrand.baml.activity.ActivityPad;
import com.lanvofen.livecharts.cobrand.baml.holding.HoldingPad;
import com.lanvofen.livecharts.cobrand.baml.orders.OrdersPad;
import com.lanvofen.livecharts.cobrand.baml.portfoliodetail.PortfolioDetailPad;
import com.lanvofen.livecharts.cobrand.baml.portfoliosummary.PortfolioSummaryPad;
import com.lanvofen.livecharts.cobrand.baml.ratings.RatingsResearchPad;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeTicketPad;
import com.lanvofen.livecharts.detailedquote.LCDetailedQuotePad;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuotePad;
import com.lanvofen.livecharts.detailedquoterts.DetailedQuoteRTSPad;
import com.lanvofen.livecharts.forex.ForexPad;
import com.lanvofen.livecharts.futopt.FutOptPad;
import com.lanvofen.livecharts.hotlists.HotlistPad;
import com.lanvofen.livecharts.jtemplate.JTemplatePad;
import com.lanvofen.livecharts.jweather.JWeatherPad;
import com.lanvofen.livecharts.marketdepth.MarketDepthPad;
import com.lanvofen.livecharts.newnews.NewsPad;
import com.lanvofen.livecharts.newoptions.OptionPad;
import com.lanvofen.livecharts.newquotes.QuotePad;
import com.lanvofen.livecharts.newquotes.alerts.AlertPad;
import com.lanvofen.livecharts.quotegrid.QuoteGrid;
import com.lanvofen.livecharts.quotehotlist.QuoteHotListPad;
import com.lanvofen.livecharts.research.ResearchPad;
import com.lanvofen.livecharts.stripcalculator.StripCalculatorPad;
import com.lanvofen.livecharts.ticker.news.NewsTickerPad;
import com.lanvofen.livecharts.ticker.quote.QuoteTickerPad;
import com.lanvofen.livecharts.timesales.LCTimeSalesPad;
import com.lanvofen.livecharts.waterfall.WaterfallPad;
import com.lanvofen.livecharts.webfeed.WebFeedPad;

/**
 * Describes the different types of supported pads.
 */
public enum LCPadType {

    /**
     * The first three are substitutes. LCPadRepository builds empty for an unrecognized spec and
     * notallowed for a type the container does not know. It builds deprecated when a deprecated
     * type has zero or several alternatives.
     */
    empty(EmptyPanel.class, null),
    notallowed(NotAllowedPanel.class, null),
    deprecated(DeprecatedPad.class, null),
    /**
     * Constant names are lowercase because createPadFromSpec lowercases the spec type before
     * calling findByType, whose match is case-sensitive.
     */
    quotes(QuotePad.class, IMAFQuote.class),
    quotegrid(QuoteGrid.class, null),
    options(OptionPad.class, IMAFOption.class),
    news(NewsPad.class, IMAFNews.class),
    chart(LCChartPad.class, IMAFChart.class),
    hotlist(HotlistPad.class, IMAFHotlist.class),
    detailedquote(DetailedQuotePad.class, IMAFDetailedQuote.class),
    /**
     * Shares its widget component class with detailedquote, so a widget class does not identify a
     * single pad type.
     */
    detailedquoteold(LCDetailedQuotePad.class, IMAFDetailedQuote.class),
    timesales(LCTimeSalesPad.class, IMAFTimeSales.class),
    marketdepth(MarketDepthPad.class, IMAFMarketDepth.class),
    quotehotl(QuoteHotListPad.class, IMAFQuoteHotList.class),
    /**
     * Root of instance types such as "browser.research"; those get BrowserPad through
     * LCPadRepository.getRootType.
     */
    browser(BrowserPad.class, null),
    futopt(FutOptPad.class, IMAFFutureOption.class),
    forex(ForexPad.class, IMAFForex.class),
    webfeed(WebFeedPad.class, IMAFWebFeed.class),
    newsticker(NewsTickerPad.class, IMAFNewsTicker.class),
    quoteticker(QuoteTickerPad.class, IMAFQuoteTicker.class),
    detailedquoterts(DetailedQuoteRTSPad.class, IMAFDetailedQuoteRTS.class),
    stripcalculator(StripCalculatorPad.class, null),
    brokerhistory(BrokerHistoryPad.class, null),
    jresearch(ResearchPad.class, null),
    jweather(JWeatherPad.class, null),
    jtemplate(JTemplatePad.class, null),
    alert(AlertPad.class, null),
    waterfall(WaterfallPad.class, null),
    bamlportfoliosummary(PortfolioSummaryPad.class, null),
    bamlportfoliodetail(PortfolioDetailPad.class, null),
    bamlholding(HoldingPad.class, null),
    bamlactivity(ActivityPad.class, null),
    bamlorders(OrdersPad.class, null),
    bamlratings(RatingsResearchPad.class, null),
    bamltrade(BamlTradeTicketPad.class, null);

    static {
        // deprecated pad types and their alternatives
        DeprecatedPadInfo[] deprecatedPads = {
                new DeprecatedPadInfo("browser.research", "jresearch,browser.wresearch")
        };
    }

    /**
     * Non-null for every constant listed above.
     */
    private Class padClass; //the pad implementation class
    /**
     * Null for pads without a widget counterpart, such as empty, browser and the baml constants.
     */
    private Class widgetComponentClass;

    /**
     * Constructor
     * @param padClass              the pad implementation class
     * @param widgetComponentClass  the component class associated with the pad
     */
    private LCPadType(Class padClass, Class widgetComponentClass) {
        this.padClass = padClass;
        this.widgetComponentClass = widgetComponentClass;
    }

    /**
     * Get the pad type of this type
     * @return pad type
     */
    final public String getType() {
        // This enum does not override toString, so Enum.toString returns the constant name, e.g.
        // "quotes" for quotes.
        return super.toString();
    }

    /**
     * Get the pad implementation class
     * @return the pad implementation class
     */
    final public Class getPadClass() {
        // LCPadRepository instantiates this class by reflection, so it must have a public
        // (LiveChartState, LCSessionProperties) constructor.
        return padClass;
    }

    /**
     * Get the associated component class associated with the pad type of this pad
     * @return component class
     */
    final public Class getWidgetComponentClass() {
        return widgetComponentClass;
    }

    /**
     * Returns the LCPadType with the specified name, or <code>null</code> if there is none.
     * @param s pad type
     * @return  the pad type, or <code>null</code>
     */
    public static LCPadType findByType(String s) {
        // valueOf matches the exact constant name, and an unknown name throws
        // IllegalArgumentException, which is caught to give null. A null name is not caught, since
        // valueOf throws NullPointerException for it.
        LCPadType padType;
        try {
            padType = LCPadType.valueOf(s);
        } catch (IllegalArgumentException err) {
            padType = null;
        }
        return padType;
    }

    static final class DeprecatedPadInfo {
        DeprecatedPadInfo(String type, String alternatives) {
        }
    }
}
