/*
 * Registers, in one static call, the pairing between each session facet interface and the proxy
 * class the given registry should use for it. Nothing is created here. Only Class objects are
 * passed, so proxy instances are built elsewhere, when the registry is asked for a facet. The
 * caller supplies the registry, and this class keeps no state of its own and cannot be
 * instantiated. Each interface appears once, and the calls are listed alphabetically by interface
 * name.
 */
package com.lanvofen.livecharts.stripcalculator;

import com.lanvofen.jmaf.SymbolChoiceFacet;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.baml.BamlBaseSession;
import com.lanvofen.jmaf.baml.alert.BamlAlertSession;
import com.lanvofen.jmaf.baml.common.BamlCommonSession;
import com.lanvofen.jmaf.baml.equity.BamlEquitySession;
import com.lanvofen.jmaf.baml.holdings.BamlHoldingsSession;
import com.lanvofen.jmaf.baml.marketdata.BamlMarketDataSession;
import com.lanvofen.jmaf.baml.mf.BamlMFSession;
import com.lanvofen.jmaf.baml.option.BamlOptionSession;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusSession;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAndAccountSession;
import com.lanvofen.jmaf.baml.research.BamlResearchSession;
import com.lanvofen.jmaf.baml.tradingcommon.BamlTradingCommonSession;
import com.lanvofen.jmaf.baml.watchlist.BamlWatchlistSession;
import com.lanvofen.jmaf.brokerhistory.BrokerHistorySession;
import com.lanvofen.jmaf.charts.ChartSession;
import com.lanvofen.jmaf.contentmanagement.ContentManagementSession;
import com.lanvofen.jmaf.extintegration.ExternallyUpdateableSession;
import com.lanvofen.jmaf.indexconstituents.IndexConstituentsSession;
import com.lanvofen.jmaf.mapping.MappingSession;
import com.lanvofen.jmaf.marketdepth.MarketDepthSession;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.options.OptionChainsSession;
import com.lanvofen.jmaf.portfolio.PortfolioSession;
import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.session.ConnectionManagerSession;
import com.lanvofen.jmaf.session.manager.ActiveRecordMonitorProxy;
import com.lanvofen.jmaf.session.manager.ActiveRecordProxy;
import com.lanvofen.jmaf.session.manager.BamlAlertProxy;
import com.lanvofen.jmaf.session.manager.BamlBaseProxy;
import com.lanvofen.jmaf.session.manager.BamlCommonProxy;
import com.lanvofen.jmaf.session.manager.BamlEquityProxy;
import com.lanvofen.jmaf.session.manager.BamlHoldingsProxy;
import com.lanvofen.jmaf.session.manager.BamlMFProxy;
import com.lanvofen.jmaf.session.manager.BamlMarketDataProxy;
import com.lanvofen.jmaf.session.manager.BamlOptionProxy;
import com.lanvofen.jmaf.session.manager.BamlOrderStatusProxy;
import com.lanvofen.jmaf.session.manager.BamlPortfolioAndAccountProxy;
import com.lanvofen.jmaf.session.manager.BamlResearchProxy;
import com.lanvofen.jmaf.session.manager.BamlTradingCommonProxy;
import com.lanvofen.jmaf.session.manager.BamlWatchlistProxy;
import com.lanvofen.jmaf.session.manager.BrokerHistoryProxy;
import com.lanvofen.jmaf.session.manager.ChartFacetProxy;
import com.lanvofen.jmaf.session.manager.ConnectionManagerProxy;
import com.lanvofen.jmaf.session.manager.ContentManagementProxy;
import com.lanvofen.jmaf.session.manager.ExternallyUpdateableProxy;
import com.lanvofen.jmaf.session.manager.FacetProxyRegistry;
import com.lanvofen.jmaf.session.manager.IndexConstituentsProxy;
import com.lanvofen.jmaf.session.manager.MappingProxy;
import com.lanvofen.jmaf.session.manager.MarketDepthProxy;
import com.lanvofen.jmaf.session.manager.NewsProxy;
import com.lanvofen.jmaf.session.manager.OptionChainsProxy;
import com.lanvofen.jmaf.session.manager.PortfolioProxy;
import com.lanvofen.jmaf.session.manager.RefreshFacetProxy;
import com.lanvofen.jmaf.session.manager.ServerStatusProxy;
import com.lanvofen.jmaf.session.manager.SymbolCategoryProxy;
import com.lanvofen.jmaf.session.manager.SymbolChoiceFacetProxy;
import com.lanvofen.jmaf.session.manager.SymbolConverterProxy;
import com.lanvofen.jmaf.session.manager.SymbolInfoProxy;
import com.lanvofen.jmaf.session.manager.SymbolPropertiesProxy;
import com.lanvofen.jmaf.session.manager.TimeBeaconProxy;
import com.lanvofen.jmaf.session.manager.TimeSalesProxy;
import com.lanvofen.jmaf.session.manager.WaterfallProxy;
import com.lanvofen.jmaf.session.manager.WithAdditionalRecordFieldValuesProviderSupportProxy;
import com.lanvofen.jmaf.symbolcategory.SymbolCategorySession;
import com.lanvofen.jmaf.symbolconverter.SymbolConverterSession;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoSession;
import com.lanvofen.jmaf.timebeacon.TimeBeaconSession;
import com.lanvofen.jmaf.timesales.TimeSalesSession;
import com.lanvofen.jmaf.tuple.ActiveRecordMonitorSession;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.WithAdditionalRecordFieldValuesProviderSupport;
import com.lanvofen.jmaf.waterfall.WaterfallSession;
import com.lanvofen.jmafkit.RefreshFacet;

/**
 * Fills the facet registry that JmafSessionManager uses: each facet interface a session may
 * offer is mapped to the proxy class that SessionProxy.getFacet builds for it. HibernateFacet is
 * answered by SessionProxy itself and OpinionInfoSession has no proxy, so neither is listed.
 */
public final class StripCalculatorPadProxies
{
    /**
     * Private, since the class only offers the static registration method.
     */
    private StripCalculatorPadProxies()
    {
    }

    /**
     * A registry knows the pairs below only after this call. An interface left out of this list
     * gets no proxy from here and has to be handled elsewhere, as the class comment notes for two
     * of them. Call this on a registry before it is used to resolve facets.
     */
    public static void setStandardProxiesIn( FacetProxyRegistry registry )
    {
        // Each call puts the interface on the left and its proxy class on the right. Adding a
        // facet means adding one more line of the same form. The two ActiveRecord interfaces come
        // from the tuple package, and every proxy comes from session.manager.
        registry.register( ActiveRecordMonitorSession.class, ActiveRecordMonitorProxy.class );
        registry.register( ActiveRecordSession.class, ActiveRecordProxy.class );
        // The Baml session interfaces, each from its own baml subpackage, map one to one onto the
        // Baml proxies with the same stem, so BamlMFSession pairs with BamlMFProxy.
        registry.register( BamlAlertSession.class, BamlAlertProxy.class );
        registry.register( BamlBaseSession.class, BamlBaseProxy.class );
        registry.register( BamlCommonSession.class, BamlCommonProxy.class );
        registry.register( BamlEquitySession.class, BamlEquityProxy.class );
        registry.register( BamlHoldingsSession.class, BamlHoldingsProxy.class );
        registry.register( BamlMFSession.class, BamlMFProxy.class );
        registry.register( BamlMarketDataSession.class, BamlMarketDataProxy.class );
        registry.register( BamlOptionSession.class, BamlOptionProxy.class );
        registry.register( BamlOrderStatusSession.class, BamlOrderStatusProxy.class );
        registry.register( BamlPortfolioAndAccountSession.class, BamlPortfolioAndAccountProxy.class );
        registry.register( BamlResearchSession.class, BamlResearchProxy.class );
        registry.register( BamlTradingCommonSession.class, BamlTradingCommonProxy.class );
        registry.register( BamlWatchlistSession.class, BamlWatchlistProxy.class );
        registry.register( BrokerHistorySession.class, BrokerHistoryProxy.class );
        // ChartSession is the one pair whose proxy name does not follow the interface stem: it
        // maps to ChartFacetProxy, not a ChartProxy.
        registry.register( ChartSession.class, ChartFacetProxy.class );
        registry.register( ConnectionManagerSession.class, ConnectionManagerProxy.class );
        registry.register( ContentManagementSession.class, ContentManagementProxy.class );
        registry.register( ExternallyUpdateableSession.class, ExternallyUpdateableProxy.class );
        registry.register( IndexConstituentsSession.class, IndexConstituentsProxy.class );
        registry.register( MappingSession.class, MappingProxy.class );
        registry.register( MarketDepthSession.class, MarketDepthProxy.class );
        registry.register( NewsSession.class, NewsProxy.class );
        registry.register( OptionChainsSession.class, OptionChainsProxy.class );
        registry.register( PortfolioSession.class, PortfolioProxy.class );
        // RefreshFacet comes from the jmafkit package rather than jmaf, but it registers the same
        // way, with its own name plus Proxy.
        registry.register( RefreshFacet.class, RefreshFacetProxy.class );
        registry.register( ServerStatusSession.class, ServerStatusProxy.class );
        registry.register( SymbolCategorySession.class, SymbolCategoryProxy.class );
        // SymbolChoiceFacet and SymbolPropertiesSession are imported from the top-level jmaf
        // package, unlike the sessions that come from their own subpackages.
        registry.register( SymbolChoiceFacet.class, SymbolChoiceFacetProxy.class );
        registry.register( SymbolConverterSession.class, SymbolConverterProxy.class );
        registry.register( SymbolInfoSession.class, SymbolInfoProxy.class );
        registry.register( SymbolPropertiesSession.class, SymbolPropertiesProxy.class );
        registry.register( TimeBeaconSession.class, TimeBeaconProxy.class );
        registry.register( TimeSalesSession.class, TimeSalesProxy.class );
        registry.register( WaterfallSession.class, WaterfallProxy.class );
        // The last interface is named neither a session nor a facet; its proxy is its full name
        // plus Proxy.
        registry.register( WithAdditionalRecordFieldValuesProviderSupport.class, WithAdditionalRecordFieldValuesProviderSupportProxy.class );
    }
}
