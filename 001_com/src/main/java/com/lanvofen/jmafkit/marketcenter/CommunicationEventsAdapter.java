/*
 * Implements every CommunicationEventsListener callback with an empty body, so a subclass
 * overrides only the events it needs and the rest are ignored. McBrokerHistory, for example,
 * overrides only onBrokerHistoryReceived from this set.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.brokerhistory.BrokerHistoryInfo;
import com.lanvofen.jmaf.marketdepth.MarketDepthData;
import com.lanvofen.jmaf.news.NewsBody;
import com.lanvofen.jmaf.news.NewsService;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

/**
 * Not abstract, so it can also be instantiated as a listener that drops every event.
 */
public class CommunicationEventsAdapter implements CommunicationEventsListener
{
    /**
     * Empty; a subclass learns of connection changes only if it overrides this and onDisconnected.
     */
    public void onConnected()
    {
    }

    public void onDisconnected()
    {
    }

    public void onQuotesSnapshot( SnapshotData ssData )
    {
    }

    public void onQuotesSnapshotDelta( SnapshotData deltaData )
    {
    }

    public void onQuotesError( String symbol, String errorDescription )
    {
    }

    /**
     * Ignored by default. Bar errors arrive separately, through onBarsError by symbol and time
     * unit or through onBarsWithClientDataError by client data.
     */
    public void onBarsSet( int clientData, String symbol, short timeUnit, BarData[] barsData )
    {
    }

    /**
     * Time and sales can come in several chunks. moreData is false on the final one.
     */
    public void onTimeAndSales( int clientData, String symbol, BarData[] barsData, boolean moreData )
    {
    }

    public void onBarsError( String symbol, short timeUnit, String errorDescription )
    {
    }

    public void onBarsWithClientDataError( int clientData, int reason, String description )
    {
    }

    public void onSymbolInfo( int id, String symbol, SessionInfo[] sessionInfoList,
                              ConstDateTime[] sessionDates, DSTRule dstRule, Split[] splitsList )
    {
    }

    public void onNewsServicesList( NewsService[] newsServicesList )
    {
    }

    public void onNewsStories( int clientData, McNewsStory[] newsStories )
    {
    }

    public void onNewsBody( long newsId, NewsBody newsBody )
    {
    }

    public void onNewsURL( int urlId, String url )
    {
    }

    public void onNewsStoryNotAvailable( int storyId, String description )
    {
    }

    public void onOptionInfo( String symbol, OptionInfo[] optionInfoList )
    {
    }

    public void onOptionList( String parentSymbol, OptionData[] optionDataList )
    {
    }

    /**
     * Option chains are chunked too; moreAvailable is false on the final chunk.
     */
    public void onOptionChain( String parentSymbol, int year, OptionData[] optionDataList, boolean moreAvailable )
    {
    }

    /**
     * Ignored by default. A subclass that overrides only this leaves onMarketDepthReset and
     * onMarketDepthError as no-ops.
     */
    public void onMarketDepth( String symbol, byte exchId, MarketDepthData marketDepthData, byte marketDepthUpdateType )
    {
    }

    public void onMarketDepthReset( String symbol, byte exchId )
    {
    }

    public void onMarketDepthError( String symbol, byte exchId, String errorDescription )
    {
    }

    public void onTimeBeacon( DateTime time )
    {
    }

    public void onSymbolConverted( String fromSymbol, String asciiName )
    {
    }

    public void onFileDataReceived( int clientData, byte[] data )
    {
    }

    /**
     * A subclass that overrides this receives chunks until isLastChunk is true. McBrokerHistory
     * keeps the chunks whose clientData and symbol match its own request.
     */
    public void onBrokerHistoryReceived( int clientData, String symbol, BrokerHistoryInfo[] brokerHistoryDataArray, boolean isLastChunk )
    {
    }
}
