/*
 * Downloads the broker history of one symbol from the session and serves it as an indexed list.
 * The constructor subscribes to the session's events and to an active record for the symbol. The
 * request packet is sent only once the session is connected and the record reports status 0,
 * either at once or later through onStatusChanged. Replies arrive in chunks through
 * onBrokerHistoryReceived and are appended to historyData; the last chunk sets state 0 and
 * notifies history listeners. Status listeners see every state change, and dispose undoes both
 * subscriptions.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryFilter;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryInfo;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryListener;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryProvider;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.PackagedException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Active broker history implementation via MarketCenter
 */
public class McBrokerHistory extends CommunicationEventsAdapter implements StatusListener, BrokerHistoryProvider
{
    private static final Logger logger = Logger.getLogger(McBrokerHistory.class);

    private McSession session;
    private BrokerHistoryFilter filter = null;
    private String symbol;
    private List historyListeners = new ArrayList();
    private ActiveRecord activeRecord;
    /**
     * Own status, returned by getStatus. It is 1 while downloading, 3 when not connected, 0 after
     * the last chunk, or the record's status as copied in onStatusChanged.
     */
    private int state = 0;
    private List statusListeners = new ArrayList();
    private SimpleStatusDescription statusDescription = new SimpleStatusDescription( "OK" );

    /**
     * Holds the BrokerHistoryInfo items of the current request and is cleared when a new request
     * starts.
     */
    private List historyData = new ArrayList();

    /**
     * True once the active record has reached status 0, the condition for requestHistory to send a
     * packet.
     */
    private boolean downloadPending = false;

    /**
     * Only ever 0 or 1. It guards releaseActiveRecord so that a second release does nothing.
     */
    private int subscriptionCount = 0;
    /**
     * Client data of the last request sent; replies carrying another value are ignored.
     */
    private int requestId;

    public McBrokerHistory(McSession session, BrokerHistoryFilter filter )
    {
        this.session = session;
        this.filter = filter;
        // Sets up the active record before the first requestHistory, so downloadPending is already
        // known when it runs.
        setSymbol( filter.getSymbol() );
        this.session.addCommunicationListener( this );

        requestHistory();
    }

    private void requestHistory()
    {
        // The state moves to 1 even when no packet goes out. The download then waits for
        // onStatusChanged to report the record reaching 0.
        if ( session.isConnected() )
        {
            historyData.clear();

            setState( 1, "Downloading..." );    // notify immediately
            if ( downloadPending )
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream( baos );
                byte[] packet;

                try
                {
                    // broker history request
                    dos.writeByte( 60 );
                    // Packet layout: byte 60, then the int request id, the symbol string, a
                    // block-trade byte of 1 or 0, the short duration type, and start and end as
                    // int seconds from IOHelpers.toSeconds.
                    requestId = McSession.GetAndIncrementClientData();
                    dos.writeInt( requestId );
                    IOHelpers.writeString( dos, symbol );
                    dos.writeByte( filter.isBlockTrade() ? 1 : 0 );
                    dos.writeShort( filter.getDurationType() );
                    // A null start or end time becomes a DateTime of 0 millis.
                    DateTime startTime = new DateTime( filter.getStartTime() == null ? 0L : filter.getStartTime().millis );
                    DateTime endTime = new DateTime( filter.getEndTime() == null ? 0L : filter.getEndTime().millis );
                    logger.debug( "SENT request time from (UTC) = " + startTime );
                    logger.debug( "SENT request time to (UTC) = " + endTime );
                    dos.writeInt( IOHelpers.toSeconds( startTime ) );
                    dos.writeInt( IOHelpers.toSeconds( endTime ) );

                    dos.flush();

                    packet = baos.toByteArray();
                }
                catch ( Exception e )
                {
                    // A write failure on the in-memory stream is rethrown wrapped in
                    // PackagedException, and nothing is sent.
                    throw new PackagedException( e );
                }
                session.sendPacket( packet );
            }
        }
        else
        {
            setState( 3, "Not connected!" );
        }
    }

    /**
     * A null or empty symbol with one already set releases the record and notifies history
     * listeners, but keeps this.symbol. A symbol equal ignoring case does nothing. A new one
     * releases the old record, gets a record for the new symbol, listens to its status and marks a
     * download pending if the record is already at status 0. While this.symbol is still null, an
     * empty string reaches the second branch and is looked up like any other symbol.
     */
    private void setSymbol( String symbol )
    {
        // process unsubscription
        if ( ( symbol == null || "".equals( symbol ) ) && this.symbol != null )
        {
            releaseActiveRecord();

            // notify
            notifyHistoryListeners();
            return;
        }

        if ( symbol != null )
        {
            if ( !symbol.equalsIgnoreCase( this.symbol ) )
            {
                if ( this.symbol != null )
                    releaseActiveRecord();

                this.symbol = symbol;

                RawSymbolName rawSymbolName = new RawSymbolName( this.symbol );
                activeRecord =
                    ( (ActiveRecordSession) session.getFacet( ActiveRecordSession.class ) ).getActiveRecordFor( rawSymbolName, true );

                setState( activeRecord.getStatus(), null );

                activeRecord.addStatusListener( this );
                subscriptionCount = 1;
                downloadPending = ( activeRecord.getStatus() == 0 );
            }
        }
    }

    private void setState( int state, String description )
    {
        logger.trace( "McBrokerHistory.setState(" + state + ", " + description + ")" );
        // Listeners get the previous and new state. An exception from one listener is logged and
        // the rest are still called.
        final int prevState = this.state;
        this.state = state;
        statusDescription = new SimpleStatusDescription( description );

        for ( int i = 0; i < statusListeners.size(); ++i )
        {
            try
            {
                ( (StatusListener) statusListeners.get( i ) ).onStatusChanged( this, prevState, this.state );
            }
            catch ( Exception exc )
            {
                logger.error( "", exc );
            }
        }
    }

    private void notifyHistoryListeners()
    {
        for ( Iterator iterator = historyListeners.iterator(); iterator.hasNext(); )
        {
            BrokerHistoryListener listener = (BrokerHistoryListener) iterator.next();
            try
            {
                if ( listener != null )
                {
                    listener.onDataChanged();
                }
            }
            catch ( Exception exc )
            {
                logger.error( "", exc );
            }
        }
    }

    private void releaseActiveRecord()
    {
        if ( subscriptionCount <= 0 )
            return;

        if ( activeRecord != null )
        {
            activeRecord.removeStatusListener( this );
            activeRecord.dispose();
        }
        subscriptionCount--;
    }

    public String getSymbol()
    {
        return symbol;
    }

    public int getCount()
    {
        return historyData.size();
    }

    public BrokerHistoryInfo getBrokerHistoryData( int index )
    {
        // An out-of-range index returns null instead of throwing.
        if ( index >= 0 && index < historyData.size() )
            return (BrokerHistoryInfo) historyData.get( index );
        else
            return null;
    }

    public String getErgonomicName()
    {
        // Needs setSymbol to have set activeRecord, which is null before that.
        return (String) this.activeRecord.readField( StandardActiveFields.description );
    }

    public final void addListener( BrokerHistoryListener listener )
    {
        // Duplicates are not checked, so a listener added twice is notified twice and
        // removeListener takes out one copy.
        Debug.requireTrue( listener != null );
        historyListeners.add( listener );
    }

    public final void removeListener( BrokerHistoryListener listener )
    {
        Debug.requireTrue( historyListeners.contains( listener ) );
        historyListeners.remove( listener );
    }

    public int getStatus()
    {
        return state;
    }

    public OpinionInfoListener getStatusDescription()
    {
        return statusDescription;
    }

    public void addStatusListener( StatusListener statusListener )
    {
        Debug.requireTrue( statusListener != null );
        statusListeners.add( statusListener );
    }

    public void removeStatusListener( StatusListener statusListener )
    {
        Debug.requireTrue( statusListeners.contains( statusListener ) );
        statusListeners.remove( statusListener );
    }

    public void dispose()
    {
        // Stops session callbacks and then releases the record. A second call finds
        // subscriptionCount at 0 and releases nothing.
        session.removeCommunicationListener( this );
        releaseActiveRecord();
    }

    public final void onStatusSet( StatusSource source, int status )
    {
    }

    public final void onStatusCleared( StatusSource source, int status )
    {
    }

    public final void onStatusChanged( StatusSource source, int prevStatus, int status )
    {
        // Copies the record status when it is 3 or 2, and copies 0 only when this object's own
        // state is 3.
        if ( status == 3 || status == 2
            || (status == 0 && state == 3 ))
            setState( status, source.getStatusDescription().toString() );

        // A move to 0 from any other status starts a fresh download. For example, a record going
        // from 1 to 0 clears historyData and sends a request with a new requestId.
        if ( prevStatus != 0 && status == 0 )
        {
            downloadPending = true;
            requestHistory();
        }
    }

    public void onBrokerHistoryReceived( int clientData, String sym, BrokerHistoryInfo[] brokerHistoryDataArray,
                                         boolean isLastChunk )
    {
        // Matched on requestId and the exact symbol, so chunks answering an earlier request are
        // dropped.
        if ( clientData == requestId && symbol != null && symbol.equals( sym ) )
        {
            for ( BrokerHistoryInfo item : brokerHistoryDataArray )
            {
                historyData.add( item );
            }
            // Listeners hear nothing until the last chunk, so getCount grows while the state is
            // still 1.
            if ( isLastChunk )
            {
                setState( 0, "" );
                notifyHistoryListeners();
            }
        }
    }
}
