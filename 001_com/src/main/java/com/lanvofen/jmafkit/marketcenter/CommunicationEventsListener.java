/*
 * Declares every callback that a listener registered through McSession.addCommunicationListener
 * can receive: connection state, quotes, bars, time and sales, symbol info, news, options, market
 * depth, time beacons, symbol conversion, file data and broker history. CommunicationEventsAdapter
 * gives all of them empty bodies.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.brokerhistory.BrokerHistoryInfo;
import com.lanvofen.jmaf.marketdepth.MarketDepthData;
import com.lanvofen.jmaf.news.NewsBody;
import com.lanvofen.jmaf.news.NewsService;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

public interface CommunicationEventsListener
{
    public void onConnected();
    public void onDisconnected();
    /**
     * A full snapshot and a delta share the SnapshotData type, so which one arrived is told only
     * by the method called.
     */
    public void onQuotesSnapshot( SnapshotData ssData );
    public void onQuotesSnapshotDelta( SnapshotData deltaData );
    public void onQuotesError( String symbol, String errorDescription );
    public void onBarsSet( int clientData, String symbol, short timeUnit, BarData[] barsData );
    /**
     * Data may come in several calls for one request. moreData is true while more calls follow;
     * the call with moreData false completes it.
     */
    public void onTimeAndSales( int clientData, String symbol, BarData[] barsData, boolean moreData );
    /**
     * Bar errors come in two forms: by symbol and time unit here, or by the request's client data
     * in onBarsWithClientDataError.
     */
    public void onBarsError( String symbol, short timeUnit, String errorDescription );
    public void onBarsWithClientDataError( int clientData, int reason, String description );
    public void onSymbolInfo( int id, String symbol, SessionInfo[] sessionInfoList,
                              ConstDateTime[] sessionDates, DSTRule dstRule, Split[] splitsList );
    public void onNewsServicesList( NewsService[] newsServicesList );
    public void onNewsStories( int clientData, McNewsStory[] newsStories );
    public void onNewsBody( long newsId, NewsBody newsBody );
    public void onNewsURL( int urlId, String url );
    public void onNewsStoryNotAvailable( int storyId, String description );
    public void onOptionInfo( String symbol, OptionInfo[] optionInfoList );
    public void onOptionList( String parentSymbol, OptionData[] optionDataList );
    public void onOptionChain( String parentSymbol, int year, OptionData[] optionDataList, boolean moreAvailable );
    public void onMarketDepth( String symbol, byte exchId, MarketDepthData marketDepthData, byte marketDepthUpdateType );
    public void onMarketDepthError( String symbol, byte exchId, String errorDescription );
    public void onMarketDepthReset( String symbol, byte exchId );
    public void onTimeBeacon( DateTime time );
    public void onSymbolConverted( String fromSymbol, String asciiName );
    /**
     * The parameter is named requestId here and clientData in CommunicationEventsAdapter; only its
     * position matters to an override.
     */
    public void onFileDataReceived( int requestId, byte[] data );
    /**
     * lastChunk marks the final call for a request. McBrokerHistory appends every chunk and acts
     * only when lastChunk is true.
     */
    public void onBrokerHistoryReceived( int requestId, String symbol, BrokerHistoryInfo[] brokerHistoryList, boolean lastChunk );
}
