/*
 * Runs one connection attempt of a McSession and decodes everything the server sends while it
 * lasts. The constructor picks a transport from session.connectionType. The transport then calls
 * back onConnected, onPacket and onError. onPacket splits each received buffer into
 * length-prefixed packets and posts them to the event queue, where onRawPacket switches on the
 * first byte, decodes the rest and hands the result to a static McSession handler. Full snapshots
 * go through parseSnapshot, whose layout grows with the protocol number; it scales integer prices
 * by the base code (convertIntegerFields, toPrice) and then fills derived fields
 * (computeDerivedFields). A code-1 packet marks the session authorized, and onError or close()
 * move the session to a waiting or terminated state.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryInfo;
import com.lanvofen.jmaf.marketdepth.MarketDepthData;
import com.lanvofen.jmaf.news.NewsBody;
import com.lanvofen.jmaf.news.NewsService;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.RString;
import com.lanvofen.livecharts.applets.StockCategoryMapper;
import com.lanvofen.util.Debug;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.PackagedException;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Serves both as the listener the transport reports to and as the session state McSession holds
 * while a connection exists. Its fields hold the transport and two flags. socketConnected tracks
 * the socket and connected tracks authorization. onConnected, onError and onRawPacket update those
 * flags, and isConnected reads connected.
 */
final class CommunicationState implements McSession.ServerConnectionListener, McSession.SessionState {
    /**
     * Three-letter month labels, indexed by month minus one, used only to build the expiration
     * label in parseSnapshot.
     */
    private final String[] monthNames;
    /**
     * The transport chosen in the constructor. It stays null when connectionType is none of 0 to
     * 4, and getSessionDescription checks for that case. Packet handlers use it to send replies,
     * stop timers and subscribe records.
     */
    McSession.ServerConnection serverConnection;
    /**
     * Becomes true only when the authorization packet (code 1) arrives, and false again in
     * onError. isConnected and toString report it, so a socket that is open but not yet authorized
     * counts as not connected.
     */
    private boolean connected;
    /**
     * Set when the transport reports the socket as open. onError passes it to the connection
     * watcher before clearing it.
     */
    private boolean socketConnected;
    private McSession session;

    /**
     * Stores the session and creates the transport that matches session.connectionType, passing
     * this object as its listener. Every transport gets the login name, the login key and the
     * session's auth key; each type uses its own host settings. The constructor itself sends
     * nothing and touches no socket. Any further work happens in the transport and its callbacks.
     */
    public CommunicationState(McSession session) {
        this.session = session;
        monthNames = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        socketConnected = false;
        McSession.logger.info("Attempting to connect.");
        // Type 2 builds an HTTP transport, which is the only one built without the keyIsPassword
        // flag. Types 1, 0, 3 and 4 build inner transports of the session from the alt, default,
        // ssl and bcast address sets in that order. Any other value leaves serverConnection null.
        if (session.connectionType == 2) {
            serverConnection = new HTTPServerConnection(session, this, session.httpUrl, session.httpPort, session.loginName, session.loginKey, McSession.getAuthKey(session));
        } else if (session.connectionType == 1) {
            serverConnection = session.new ServerConnection(this, session.altCM, session.altUrl, session.altPort, session.loginName, session.loginKey, session.keyIsPassword, McSession.getAuthKey(session));
        } else if (session.connectionType == 0) {
            serverConnection = session.new ServerConnection(this, session.defaultCM, session.defaultUrl, session.defaultPort, session.loginName, session.loginKey, session.keyIsPassword, McSession.getAuthKey(session));
        } else if (session.connectionType == 3) {
            serverConnection = session.new SSLProxyServerConnection(this, session.sslCM, session.sslUrl, session.sslPort, session.loginName, session.loginKey, session.keyIsPassword, McSession.getAuthKey(session));
        } else if (session.connectionType == 4) {
            serverConnection = session.new DbcApiServerConnection(this, session.bcastCM, session.bcastUrl, session.bcastPort, session.loginName, session.loginKey, session.keyIsPassword, McSession.getAuthKey(session));
        }
    }

    public final McSession.ServerConnection getServerConnection() {
        return serverConnection;
    }

    @Override
    public final String toString() {
        return "Communication, connected = " + connected;
    }

    /**
     * Called by the transport once the socket is open. This is before authorization, so connected
     * stays false until packet code 1. Setting socketConnected here lets a later onError tell the
     * watcher that the socket had come up.
     */
    public final void onConnected() {
        McSession.logger.info("Socket connected");
        socketConnected = true;
        session.notifyServerConnectionEstablished();
    }

    /**
     * The socket flag is passed to shouldRetry before it is cleared, so the watcher can tell a
     * failed connect from a dropped session. When a retry is wanted, the state connects again by
     * itself after 5 seconds; otherwise it waits for the watcher's listeners to reconnect.
     */
    public final synchronized void onError(Exception exception) {
        connected = false;
        session.notifyConnectionTerminated();
        boolean retry = session.connectionWatcher.shouldRetry(exception, socketConnected);
        socketConnected = false;
        if (retry) {
            session.setSessionState(new WaitBetweenConnectionsState(session, 5));
        } else {
            session.setSessionState(new WaitBetweenConnectionsState(session));
        }
        McSession.logger.info("Communication error: " + exception.getMessage());
        McSession.logger.debug("", exception);
    }

    // Splits a buffer of length-prefixed packets and posts each one to the event queue.
    public final void onPacket(byte[] data) {
        try {
            DataInputStream input = IOHelpers.openDataInput(data, 0);
            int offset = 0;
            // offset counts the bytes consumed: two for each length prefix plus the packet body.
            // The loop ends when it reaches the buffer length. Example: a seven-byte buffer
            // 0,3,x,x,x,0,0 yields a three-byte packet (offset 5) and then an empty one (offset
            // 7), which onRawPacket ignores.
            while (offset < data.length) {
                offset += 2;
                // The prefix is an unsigned 16-bit big-endian length, so one packet carries at
                // most 65535 bytes.
                int length = input.readUnsignedShort();
                offset += length;
                // A fresh array per packet is required because the Runnable captures it and may
                // run after the loop has moved on.
                final byte[] packet = new byte[length];
                input.readFully(packet);
                // Decoding is moved onto the event queue, so all the McSession handlers called
                // from onRawPacket run there and not on the thread that delivered the buffer.
                EventPoster.postToEventQueue(new Runnable(){

                    public final void run() {
                        onRawPacket(packet);
                    }
                });
            }
            return;
        } catch (Exception e) {
            McSession.logger.error("Error chopping packets: " + e);
            return;
        }
    }

    /**
     * Dispatches one packet by its first byte, the code; the body starts at offset 1. Each case
     * reads its fields in wire order and passes them to a McSession handler. A code with no case
     * is ignored without a log entry. Any exception thrown while a packet is decoded, including
     * PackagedException from the parse helpers, reaches the catch at the end and is logged, so one
     * bad packet never stops later ones.
     */
    public final void onRawPacket(byte[] packet) {
        if (packet.length == 0) {
            return;
        }
        // Read once per packet, so trace checks inside the tick and property loops do not query
        // the logger again.
        boolean traceEnabled = McSession.logger.isTraceEnabled();
        if (traceEnabled) {
            McSession.logger.trace("Packet received, code = " + Byte.toString(packet[0]));
        }
        try {
            switch (packet[0]) {
                // Code -3 carries two symbols. They are only logged; the ForwardRollData built
                // here is not passed on.
                case -3: {
                    ForwardRollData forwardRollData;
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    String fromSymbol = IOHelpers.readString(input);
                    String toSymbol = IOHelpers.readString(input);
                    forwardRollData = new ForwardRollData(fromSymbol, toSymbol);
                    McSession.logger.info("Forward roll: " + forwardRollData.fromSymbol + " rolled to " + forwardRollData.toSymbol);
                    return;
                }
                // Codes -2 and -1 are broadcast deltas, delayed and real-time. Their prices arrive
                // as doubles, and both feed the same delta handler as codes 60 and 18.
                case -2: {
                    SnapshotData snapshotData = this.parseBroadcastDelta(packet, true);
                    McSession.handleSnapshotDelta(this.session, snapshotData);
                    return;
                }
                case -1: {
                    SnapshotData snapshotData = this.parseBroadcastDelta(packet, false);
                    McSession.handleSnapshotDelta(this.session, snapshotData);
                    return;
                }
                // Authorization. The timeout timer stops first, and connected is set before the
                // session's listeners and handleAuthorized run, so isConnected already reports
                // true inside those callbacks.
                case 1: {
                    serverConnection.stopTimeoutTimer();
                    connected = true;
                    McSession.logger.info("User authorized.");
                    session.connectionWatcher.resetAnalysisStart();
                    // A fixed nine-byte packet is sent to the server right after authorization and
                    // before the listeners are told.
                    serverConnection.sendPacket(new byte[]{66, 0, 0, 0, 0, 0, 0, 0, 0});
                    session.notifyAuthorizedConnectionEstablished();
                    McSession.handleAuthorized(session);
                    // Only a transport that also implements DbcApiEventsListener is registered,
                    // and only when the session has a dbcApi object.
                    if (serverConnection instanceof DbcApiEventsListener && this.session.dbcApi != null) {
                        this.session.dbcApi.setListener((DbcApiEventsListener) serverConnection);
                    }
                    return;
                }
                // Code 2 is only printed to standard output. The state and the flags stay as they
                // are.
                case 2: {
                    System.out.println("YouAreNotAuthorized received.");
                    return;
                }
                // The quote limit is a signed 16-bit value handed unchanged to the active record
                // monitor.
                case 4: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    short s = input.readShort();
                    session.activeRecordMonitor.setQuoteLimit(s);
                    McSession.logger.info("Server Quote Limit =" + s);
                    return;
                }
                // Code 5 carries a message and an error code. Codes that McDbcApi recognizes end
                // the session for good. Other codes are only logged, and this case starts no
                // reconnect itself.
                case 5: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    String errorMsg = IOHelpers.readString(input);
                    int errorCode = input.readInt();

                    McSession.logger.warn("MTC ".concat(String.valueOf("5 received from server for disconnection with error message, ")).concat(String.valueOf("" + errorMsg + " [" + errorCode + "]")));
                    // For a recognized code the state moves to PermanentlyTerminatedState before
                    // notifyPermanentlyTerminated runs, so listeners see the final state.
                    if (McDbcApi.isErrorCode(errorCode)) {
                        LanguageManager lm = LanguageManager.getInstance();
                        String localizedText = lm.getText(McDbcApi.getErrorMessage(errorCode));
                        // McDbcApi maps the error code to a text key. When the language manager
                        // has no text for that key, the server's own message is shown instead.
                        if (localizedText == null) {
                            localizedText = errorMsg;
                        }
                        serverConnection.stopTimeoutTimer();
                        serverConnection.stop();
                        this.session.notifyConnectionTerminated();
                        this.session.setSessionState(this.session.new PermanentlyTerminatedState(localizedText));
                        serverConnection.stop();
                        this.session.notifyPermanentlyTerminated(localizedText);
                        McSession.logger.error("*** Server connection terminated as result of ".concat(String.valueOf(localizedText)).concat("."));
                    } else {
                        McSession.logger.info("Reconnect to server after few seconds.");
                    }
                    return;
                }
                // Code 6 is answered at once with a one-byte packet carrying the same code.
                case 6: {
                    serverConnection.sendPacket(new byte[]{6});
                    return;
                }
                // Client properties: a signed 16-bit count of name and value pairs. The finished
                // table replaces session.additionalParams as a whole, so any property from an
                // earlier packet that is missing here is gone.
                case 13: {
                    Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    short count = input.readShort();
                    for (int i = 0; i < count; ++i) {
                        String propertyName = IOHelpers.readString(input);
                        // A value length is one unsigned byte, so inline values hold at most 255
                        // bytes. Strings are built with the platform's default charset.
                        byte[] byArray = new byte[input.readUnsignedByte()];
                        input.readFully(byArray);
                        String value = new String(byArray);
                        // The marker value means the real value follows with an unsigned 16-bit
                        // length (up to 65535 bytes). It is stored as a String.
                        if (value.equals("<BIGSTRING>")) {
                            byArray = new byte[input.readUnsignedShort()];
                            input.readFully(byArray);
                            String clientProp = new String(byArray);
                            hashtable.put(propertyName, clientProp);
                            if (traceEnabled) {
                                McSession.logger.trace(propertyName.concat(String.valueOf(" received in ClientProperties with the following string. ")));
                                McSession.logger.trace(clientProp);
                            }
                            continue;
                        }
                        // A property named newswire, matched without regard to case, is stored as
                        // a String. The check comes after the marker test, so a long newswire
                        // value takes the marker path.
                        if (propertyName.equalsIgnoreCase("newswire")) {
                            hashtable.put(propertyName, value);
                            McSession.logger.trace(propertyName.concat(String.valueOf(" received in ClientProperties with length= ")).concat(String.valueOf(byArray.length)).concat(String.valueOf(", str=")).concat(String.valueOf(value)));
                            continue;
                        }
                        // Every other property is stored as its raw byte array. Readers of
                        // additionalParams must expect String values for the two cases above and
                        // byte[] values otherwise.
                        hashtable.put(propertyName, byArray);
                    }
                    session.additionalParams = hashtable;
                    return;
                }
                // Code 16 is a real-time snapshot. After the session has handled it, a DbcApi
                // transport subscribes the record using fields from the parsed snapshot and a
                // delay of 0. Code 59 does the same with a delay read from the snapshot.
                case 16: {
                    SnapshotData snapshotData = this.parseSnapshot(packet, false);
                    McSession.handleSnapshot(session, snapshotData);
                    if (serverConnection instanceof McSession.DbcApiServerConnection) {
                        ((McSession.DbcApiServerConnection)serverConnection).subscribeRecord(snapshotData.symbol, (String)snapshotData.fields.get(StandardActiveFields.symbol2), 0, (Integer)snapshotData.fields.get(StandardActiveFields.timeZone), (DateTime)snapshotData.fields.get(StandardActiveFields.sessionDate), (Integer)snapshotData.fields.get(StandardActiveFields.recordId));
                    }
                    return;
                }
                // Codes 17 and 19 share one layout, a symbol and a text, and reach the same
                // handler.
                case 17: 
                case 19: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    String symbol = IOHelpers.readString(input);
                    String value = IOHelpers.readString(input);
                    McSession.handleSymbolMessage(session, symbol, value);
                    return;
                }
                // Code 18 is a real-time delta whose prices stay raw integers. Code 60 is its
                // delayed form.
                case 18: {
                    SnapshotData snapshotData = CommunicationState.parseSnapshotDelta(packet, false);
                    McSession.handleSnapshotDelta(session, snapshotData);
                    return;
                }
                // Option chain. The completion byte counts only when it equals 1. The handler
                // receives the inverse, true while more parts are still to come. A negative count
                // makes the array allocation throw, and the packet is then dropped by the outer
                // catch.
                case 20: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    String symbol = IOHelpers.readString(input);
                    byte chainType = input.readByte();
                    byte completeFlag = input.readByte();
                    boolean complete = completeFlag == 1;
                    short count = input.readShort();
                    OptionData[] optionDataArray = new OptionData[count];
                    for (int i = 0; i < count; ++i) {
                        String optionSymbol = IOHelpers.readString(input);
                        DateTime dateTime = IOHelpers.toDateTime(input.readInt());
                        double strike = input.readDouble();
                        byte optionType = input.readByte();
                        optionDataArray[i] = new OptionData(optionSymbol, dateTime, strike, optionType);
                    }
                    McSession.handleOptionChain(session, symbol, chainType, optionDataArray, !complete);
                    return;
                }
                case 21: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    String symbol = IOHelpers.readString(input);
                    String info = IOHelpers.readString(input);
                    McSession.handleSymbolInfo(session, symbol, info);
                    return;
                }
                // Code 30 is logged as a hex dump at info level and decoded no further.
                case 30: {
                    McSession.logger.info("CID message recieved:\n" + CommonUtils.hexDump(packet));
                    return;
                }
                // Session hours for a symbol, followed by more data for newer protocols. The block
                // that follows depends on the protocol number and has to match what the server
                // sends.
                case 32: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    int requestId = input.readInt();
                    String symbol = IOHelpers.readString(input);
                    byte sessionCount = input.readByte();
                    // Exactly one session entry is asserted, but the loop still reads as many as
                    // the byte states.
                    Debug.assertTrue(sessionCount == 1);
                    SessionInfo[] sessionInfos = new SessionInfo[sessionCount];
                    for (byte i = 0; i < sessionCount; i++) {
                        byte startHour = input.readByte();
                        byte startMinute = input.readByte();
                        byte endHour = input.readByte();
                        byte endMinute = input.readByte();
                        input.readInt();
                        byte sessionType = input.readByte();

                        // Start and end times become minutes after midnight in the range 0 to
                        // 1439. Hour and minute are signed bytes. Example: hour 23 minute 30 gives
                        // 1410. Hour 24 minute 30 gives 1470, which wraps to 30. Hour -1 minute 0
                        // gives -60, and adding 1440 makes it 1380.
                        int startMin = startHour * 60 + startMinute;
                        int endMin = endHour * 60 + endMinute;
                        if (startMin < 0) {
                            startMin += 1440;
                        }
                        if (endMin < 0) {
                            endMin += 1440;
                        }
                        startMin %= 1440;
                        endMin %= 1440;
                        sessionInfos[i] = new SessionInfo(sessionType, startMin, endMin);
                    }
                    // Protocol numbers are compared as strings. This matches numeric order only
                    // while every value has three digits: "221" sorts before "230", but a
                    // four-digit number would compare wrongly.
                    if (McSession.getProtocolNum().compareTo("221") >= 0) {
                        // The date count is checked against the packet size, so a corrupt count
                        // fails with EOFException and no huge array is allocated.
                        int dateCount = checkedLength(input.readInt(), packet);
                        ConstDateTime[] dates = new ConstDateTime[dateCount];
                        for (int i = 0; i < dateCount; ++i) {
                            // dates arrive packed as yyyymmdd
                            int packedDate = input.readInt();
                            // The packed value is split by decimal digits: the last two are the
                            // day, the two before them the month, the rest the year.
                            int day = packedDate % 100;
                            int yearMonth = packedDate / 100;
                            int month = yearMonth % 100;
                            int year = yearMonth / 100;
                            dates[i] = new ConstDateTime(year, month, day);
                        }
                        // From protocol 252 a daylight-saving rule and a list of splits follow the
                        // dates. Older protocols pass null for both.
                        if (McSession.getProtocolNum().compareTo("252") >= 0) {
                            String zoneName = IOHelpers.readString(input);
                            short offset = input.readShort();
                            short dstOffset = input.readShort();
                            byte startMonth = input.readByte();
                            byte startWeek = input.readByte();
                            byte startDay = input.readByte();
                            byte startHour = input.readByte();
                            byte startMinute = input.readByte();
                            byte endMonth = input.readByte();
                            byte endWeek = input.readByte();
                            byte endDay = input.readByte();
                            byte endHour = input.readByte();
                            byte endMinute = input.readByte();
                            // The rule's constructor takes the DST offset before the plain offset,
                            // the reverse of their order on the wire.
                            DSTRule dstRule = new DSTRule(zoneName, dstOffset, offset, startMonth, startWeek, startDay, startHour, startMinute, endMonth, endWeek, endDay, endHour, endMinute);
                            FastVector splitVector = new FastVector();
                            int splitCount = input.readInt();
                            for (int i = 0; i < splitCount; ++i) {
                                DateTime splitDate = IOHelpers.toDateTime(input.readInt());
                                int splitFrom = input.readInt();
                                int splitTo = input.readInt();
                                // Each split is inserted at the front, so the array ends up in
                                // reverse wire order. Splits A, B, C on the wire become C, B, A.
                                splitVector.insertElementAt(new Split(splitDate, splitFrom, splitTo), 0);
                            }
                            Split[] splits = new Split[splitVector.size()];
                            splitVector.copyInto(splits);
                            McSession.handleSessionInfo(session, requestId, symbol, sessionInfos, dates, dstRule, splits);
                        } else {
                            McSession.handleSessionInfo(session, requestId, symbol, sessionInfos, dates, null, null);
                        }
                    } else {
                        McSession.handleSessionInfo(session, requestId, symbol, sessionInfos, null, null, null);
                    }
                    return;
                }
                // Bars without a request id. handleBars gets Integer.MIN_VALUE as the id, unlike
                // code 67, which reads one.
                case 33: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    String symbol = IOHelpers.readString(input);
                    short barInterval = input.readShort();
                    short barCount = input.readShort();
                    BarData[] barArray = new BarData[barCount];
                    for (short i = 0; i < barCount; i++) {
                        DateTime bartime = IOHelpers.toDateTime(input.readInt());
                        double barOpen = input.readDouble();
                        double barHigh = input.readDouble();
                        double barLow = input.readDouble();
                        double barClose = input.readDouble();

                        long barVolume;
                        // From protocol 244 the volume is a double, truncated to long. Before that
                        // it is a 32-bit int taken as unsigned: shifting left then logically right
                        // by 32 clears the sign extension, so -1 becomes 4294967295.
                        if (McSession.getProtocolNum().compareTo("244") >= 0) {
                            barVolume = (long)input.readDouble();
                        } else {
                            barVolume = input.readInt();
                            barVolume = (barVolume << 32) >>> 32;
                        }

                        double barOpenInterest = input.readDouble();
                        // Each bar uses its time as both start and end, has NaN in the two extra
                        // price slots, and gets its open interest truncated to int.
                        barArray[i] = new BarData(bartime, bartime, barOpen, barHigh, barLow, barClose, Double.NaN, Double.NaN, barVolume, (int) barOpenInterest);
                    }
                    McSession.handleBars(session, Integer.MIN_VALUE, symbol, barInterval, barArray);
                    return;
                }
                case 34: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    String symbol = IOHelpers.readString(input);
                    short dataSchemaStringId = input.readShort();
                    String dataScheme = IOHelpers.readString(input);
                    McSession.handleChartInfo(session, symbol, dataSchemaStringId, dataScheme);
                    return;
                }
                // Code 36 carries a whole headline record, which McNewsStory reads itself. It is
                // delivered with request id -1.
                case 36: {
                    McNewsStory newsStory;
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    McNewsStory story = newsStory = new McNewsStory(session);
                    story.readFrom(input);
                    McSession.handleNewsStories(session, -1, new McNewsStory[]{newsStory});
                    return;
                }
                // Code 37 is a short headline: text, time, a source int and a story number. The
                // story id comes from McNewsStory.makeId on the source int and the story number,
                // the same way code 49 derives the id for a story body.
                case 37: {
                    McNewsStory newsStory;
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    McNewsStory story = newsStory = new McNewsStory(session);
                    DataInputStream storyInput = input;
                    McNewsStory storyToFill = story;

                    String headline = IOHelpers.readString(storyInput);
                    DateTime dateTime = IOHelpers.toDateTime(storyInput.readInt());
                    int intValue = storyInput.readInt();
                    int storyNum = storyInput.readInt();

                    storyToFill.setField(StandardNewsFields.headlineField, headline);
                    storyToFill.setField(StandardNewsFields.timeField, dateTime);
                    storyToFill.setField(StandardNewsFields.storyNumField, new Long(storyNum));
                    storyToFill.setField(StandardNewsFields.newsIdField, new Long(McNewsStory.makeId(intValue, storyNum)));
                    McSession.handleNewsStories(session, -1, new McNewsStory[]{newsStory});
                    return;
                }
                // Bar request failure. The error code comes before the request id on the wire.
                case 68: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    int errorCode = input.readInt();
                    int requestId = input.readInt();
                    String msg = IOHelpers.readString(input);
                    McSession.handleBarError(session, requestId, errorCode, msg);
                    return;
                }
                // Option information per underlying: a symbol, two doubles and a list of
                // maturities, each of which is a pair of shorts.
                case 40: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    String symbol = IOHelpers.readString(input);
                    short optionCnt = input.readShort();
                    OptionInfo[] options = new OptionInfo[optionCnt];
                    for (short s = 0; s < optionCnt; s++) {
                        String optionSymbol = IOHelpers.readString(input);
                        double double1 = input.readDouble();
                        double double2 = input.readDouble();
                        short maturityCnt = input.readShort();
                        OptionMaturityData[] maturityArray = new OptionMaturityData[maturityCnt];
                        for (short i = 0; i < maturityCnt; i++) {
                            short date = input.readShort();
                            short month = input.readShort();
                            maturityArray[i] = new OptionMaturityData(date, month);
                        }
                        options[s] = new OptionInfo(optionSymbol, double1, double2, maturityArray);
                    }
                    McSession.handleOptionInfo(session, symbol, options);
                    return;
                }
                // A flat option list for an underlying, with the same record layout as the option
                // chain in code 20 but without the chain header.
                case 41: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    String underlingSymbol = IOHelpers.readString(input);
                    short optionDataCnt = input.readShort();
                    OptionData[] optionDatas = new OptionData[optionDataCnt];
                    for (short s = 0; s < optionDataCnt; s++) {
                        String optionSymbol = IOHelpers.readString(input);
                        DateTime expires = IOHelpers.toDateTime(input.readInt());
                        double putStrike = input.readDouble();
                        byte optionType = input.readByte();
                        optionDatas[s] = new OptionData(optionSymbol, expires, putStrike, optionType);
                    }
                    McSession.handleOptionData(session, underlingSymbol, optionDatas);
                    return;
                }
                // Time and sales in three layouts. Code 45 has neither request id nor completion
                // byte. Code 70 adds both. Code 74 also adds the extended per-tick fields (flags,
                // exchange time, sequence number, line id and qualifiers).
                case 45: 
                case 70: 
                case 74: {
                    boolean currencyFx;
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    int requestId = 0;
                    // Code 45 keeps request id 0.
                    boolean hasRequestId = packet[0] != 45;
                    boolean timeSalesActive = packet[0] == 74;
                    if (hasRequestId) {
                        requestId = input.readInt();
                    }
                    String baseSymbol = IOHelpers.readString(input);
                    // Symbols ending in -FX, in any case, keep quote entries whose prices are
                    // invalid or zero.
                    currencyFx = baseSymbol.toUpperCase().endsWith("-FX");
                    int tickCount = input.readInt();
                    // A completion byte of 1 means this is the last part. Any other byte marks a
                    // continuation. Code 45 reads no such byte and is never a continuation.
                    boolean continuation = hasRequestId && input.readByte() != 1;
                    FastVector vector = new FastVector();
                    // Carries the size of the most recent trade in this packet into later bid and
                    // ask entries. It starts at 0 for each packet, so quotes that come before any
                    // trade get 0.
                    int lastTradeVolume = 0;
                    // Each tick has its own try: a failing tick is logged and the loop goes on
                    // with the next index, reading on from the stream's current position.
                    for (int i = 0; i < tickCount; i++) {
                        try {
                            DateTime tickTime = IOHelpers.toDateTime(input.readInt());
                            int sequenceNumber = 0;
                            int flags = 0;
                            char tickType;
                            if (!timeSalesActive) {
                                tickType = (char) input.readByte();
                            } else {
                                flags = input.readInt();
                                // In the extended layout, bit 0 of the flags decides the tick
                                // kind: set means trade ('T'), clear means quote ('Q').
                                tickType = (flags & 1) != 0 ? 'T' : 'Q';
                                int exchangeTimeValue = input.readInt();
                                DateTime exchangeTime = IOHelpers.toDateTime(exchangeTimeValue);
                                sequenceNumber = input.readInt();
                                // A sequence number of 0 is replaced by the session's next local
                                // number, so every extended tick carries a nonzero number for
                                // downstream ordering.
                                if (sequenceNumber == 0) {
                                    sequenceNumber = session.getNextTimeSalesSequenceNumber();
                                }
                                int lineId = input.readInt();
                                byte[] seqData = new byte[5];
                                input.read(seqData);
                                if (traceEnabled) {
                                    McSession.logger.trace("Received CIDTimeAndSalesData for ".concat(String.valueOf(baseSymbol)));
                                    McSession.logger.trace("flags = 0x" + CommonUtils.toHexPadded(flags, 8));
                                    McSession.logger.trace("exchangeTime = " + exchangeTime);
                                    McSession.logger.trace("sequenceNumber = " + sequenceNumber);
                                    McSession.logger.trace("lineId = " + lineId);
                                    McSession.logger.trace("sequenceData: " + CommonUtils.hexDump(seqData));
                                }
                                // Bit 16 of the flags (value 65536) is logged as a deletion at
                                // info level. The tick is still decoded and delivered.
                                if ((flags & 65536) != 0) {
                                    McSession.logger.info("CID_DELETION: SequenceNumber = " + sequenceNumber + " ; TicTime = " + tickTime + " ; flags = 0x" + CommonUtils.toHexPadded(flags, 8));
                                }
                                // When the exchange time is positive it replaces the tick time for
                                // the entries built from this tick.
                                if (exchangeTimeValue > 0) {
                                    tickTime = exchangeTime;
                                }
                            }
                            // One quote tick yields up to two entries, a bid with side byte 0 and
                            // an ask with side byte 1. A tick kind other than Q or T reads nothing
                            // more and adds nothing.
                            if (tickType == 'Q') {
                                double bidPrice = input.readDouble();
                                double askPrice = input.readDouble();
                                int bidVolume = input.readInt();
                                int askVolume = input.readInt();
                                String bidPublisher = IOHelpers.readString(input);
                                String askPublisher = IOHelpers.readString(input);
                                byte[] bidQualifiers = null;
                                byte[] askQualifiers = null;
                                if (timeSalesActive) {
                                    bidQualifiers = new byte[6];
                                    askQualifiers = new byte[6];
                                    input.read(bidQualifiers);
                                    input.read(askQualifiers);
                                    if (traceEnabled) {
                                        McSession.logger.trace("Bid qualifiers: " + CommonUtils.hexDump(bidQualifiers));
                                        McSession.logger.trace("Ask qualifiers: " + CommonUtils.hexDump(askQualifiers));
                                    }
                                }
                                // A side is kept when its price is valid and nonzero, or always
                                // for -FX symbols. Example: bid 0.0 and ask 10.5 on a stock symbol
                                // add only the ask entry.
                                if (Price.isValid(bidPrice) && bidPrice != 0.0 || currencyFx) {
                                    vector.addElement(new BarData(tickTime, tickTime, bidPrice, bidVolume, lastTradeVolume, bidPublisher, (byte)0, sequenceNumber, flags, bidQualifiers));
                                }
                                if (Price.isValid(askPrice) && askPrice != 0.0 || currencyFx) {
                                    vector.addElement(new BarData(tickTime, tickTime, askPrice, askVolume, lastTradeVolume, askPublisher, (byte)1, sequenceNumber, flags, askQualifiers));
                                }
                            } else if (tickType == 'T') {
                                double tradePrice = input.readDouble();
                                int tradeVolume = input.readInt();
                                // The trade size is recorded before the rest of the trade is read,
                                // so later quotes in this packet pick it up even if the remainder
                                // of this trade fails.
                                lastTradeVolume = tradeVolume;
                                int cumVolume = input.readInt();
                                String publisher = IOHelpers.readString(input);
                                byte[] tradeQualifiers = null;
                                if (timeSalesActive) {
                                    // The extended trade layout has an extra double, which is only
                                    // traced.
                                    double d = input.readDouble();
                                    tradeQualifiers = new byte[6];
                                    input.read(tradeQualifiers);
                                    if (traceEnabled) {
                                        McSession.logger.trace("tradeVolume = " + tradeVolume);
                                        McSession.logger.trace("cumulativeVolume = " + cumVolume);
                                        McSession.logger.trace("tradePrice = " + tradePrice);
                                        McSession.logger.trace("d = " + d);
                                        McSession.logger.trace("Trade qualifiers: " + CommonUtils.hexDump(tradeQualifiers));
                                    }
                                }
                                vector.addElement(new BarData(tickTime, tickTime, tradePrice, tradeVolume, publisher, sequenceNumber, flags, tradeQualifiers));
                            }
                        } catch (Exception exception) {
                            McSession.logger.error("", exception);
                        }
                    }
                    BarData[] tradeArray = new BarData[vector.size()];
                    vector.copyInto(tradeArray);
                    // Entries are delivered in wire order, with bid before ask for each quote
                    // tick.
                    McSession.handleTimeAndSales(session, requestId, baseSymbol, tradeArray, continuation);
                    return;
                }
                // News body: source, story number and a text length checked against the packet
                // size. The id is derived exactly as for code 37, so the body matches its
                // headline.
                case 49: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    short storySource = input.readShort();
                    int storyNum = input.readInt();
                    int bodyChars = checkedLength(input.readInt(), packet);
                    byte[] bodyArray = new byte[bodyChars];
                    input.readFully(bodyArray);
                    String bodyStr = new String(bodyArray);
                    NewsBody body = new NewsBody();
                    body.setText(bodyStr);

                    McSession.handleNewsBody(session, McNewsStory.makeId(storySource, storyNum), body);
                    return;
                }
                // Headline list answering a request. A single byte after the request id is
                // skipped.
                case 57: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    int requestId = input.readInt();
                    input.readByte();
                    short storyCount = input.readShort();
                    McNewsStory[] newsStorys = new McNewsStory[storyCount];

                    // A count of 0 still delivers an empty array to the handler, so the request is
                    // answered.
                    if (storyCount > 0 ) {
                        McSession.logger.trace("Number of news from server = " + storyCount + ".");
                        int i = 0;
                        while (i < storyCount) {
                            McNewsStory newsStory = new McNewsStory(session);
                            try {
                                newsStory.readFrom(input);
                                newsStorys[i] = newsStory;
                                ++i;
                            } catch (EOFException ex) {
                                // keep only the stories read before the packet ended
                                McNewsStory[] copy = new McNewsStory[i];
                                System.arraycopy(newsStorys, 0, copy, 0, i);
                                newsStorys = copy;
                                break;
                            }
                        }
                    } else {
                        McSession.logger.info("No News headlines, count = " + storyCount + ".");
                    }
                    // The array may be shorter than the count when the packet ended early.
                    McSession.handleNewsStories(session, requestId, newsStorys);
                    return;
                }
                // A text message tied to a news request id.
                case 58: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    int requestId = input.readInt();
                    String text = IOHelpers.readString(input);
                    McSession.handleNewsMessage(session, requestId, text);
                    return;
                }
                // Delayed delta, parsed the same way as code 18 with the delayed flag set.
                case 60: {
                    McSession.logger.trace("DQuotesSnapshotDelta received");
                    SnapshotData snapshotData = CommunicationState.parseSnapshotDelta(packet, true);
                    McSession.handleSnapshotDelta(session, snapshotData);
                    return;
                }
                // Delayed snapshot. The subscription that follows passes the snapshot's
                // delayMinutes field where code 16 passes 0.
                case 59: {
                    McSession.logger.trace("DQuotesSnapshot received");
                    SnapshotData snapshotData = this.parseSnapshot(packet, true);
                    McSession.handleSnapshot(session, snapshotData);
                    if (serverConnection instanceof McSession.DbcApiServerConnection) {
                        ((McSession.DbcApiServerConnection)serverConnection).subscribeRecord(snapshotData.symbol, (String)snapshotData.fields.get(StandardActiveFields.symbol2), (Integer)snapshotData.fields.get(StandardActiveFields.delayMinutes), (Integer)snapshotData.fields.get(StandardActiveFields.timeZone), (DateTime)snapshotData.fields.get(StandardActiveFields.sessionDate), (Integer)snapshotData.fields.get(StandardActiveFields.recordId));
                    }
                    return;
                }
                // A news info text tied to a request id.
                case 61: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    int requestId = input.readInt();
                    String story = IOHelpers.readString(input);
                    McSession.handleNewsInfo(session, requestId, story);
                    return;
                }
                // File data by id. The segment length is checked against the packet size before
                // the buffer is allocated.
                case 62: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    int fileId = input.readInt();
                    int segmentLength = checkedLength(input.readInt(), packet);
                    byte[] byArray = new byte[segmentLength];
                    input.read(byArray);
                    // From protocol 257 files arrive in segments. Each nonempty segment is
                    // appended to the SegmentedFile registered under the id, and an empty segment
                    // delivers the joined data and drops the entry. Segments for an id with no
                    // registered file are discarded. Older protocols treat each packet as the
                    // whole file.
                    if (McSession.getProtocolNum().compareTo("257") >= 0) {
                        McSession.SegmentedFile segmentedFile = (McSession.SegmentedFile) session.segmentedFiles.get(fileId);
                        if (segmentedFile != null) {
                            // an empty segment marks the end of the file
                            if (segmentLength > 0) {
                                segmentedFile.segments.add(byArray);
                            } else {
                                session.segmentedFiles.remove(Integer.valueOf(fileId));
                                byte[] fileData = segmentedFile.getFileData();
                                McSession.handleFileData(session, fileId, fileData);
                            }
                        }
                    } else {
                        McSession.handleFileData(session, fileId, byArray);
                    }
                    return;
                }
                // News services list. The count is checked against the packet size.
                case 63: {
                    McSession.logger.info("NewsServicesList response received after requesting the list.");
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    int serviceCount = checkedLength(input.readInt(), packet);
                    McSession.logger.info("Number of new services is " + serviceCount + " as shown below");
                    NewsService[] newsService = new NewsService[serviceCount];
                    int i = 0;
                    while (i < serviceCount) {
                        // Each service is built from two strings joined by a colon.
                        String service = IOHelpers.readString(input) + ":" + IOHelpers.readString(input);
                        newsService[i] = McNewsServerInfo.createNewsService(service);
                        ++i;
                    }
                    McSession.handleNewsServices(session, newsService);
                    return;
                }
                // Broker history. After the symbol, one string, one short and one byte are
                // skipped. The completion byte counts only when it equals 1.
                case 64: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    int requestId = input.readInt();
                    String symbol = IOHelpers.readString(input);
                    IOHelpers.readString(input);
                    input.readShort();
                    input.readByte();
                    boolean complete = input.readByte() == 1;
                    int count = input.readInt();
                    List<BrokerHistoryInfo> info = new ArrayList<BrokerHistoryInfo>();
                    for (short i = 0; i < count; i++) {
                        int index = input.readInt();
                        // Each record starts with an int index, formatted by the session's decimal
                        // format, followed by nine doubles passed in wire order.
                        String formattedIndex = McSession.decimalFormat.format(index);
                        BrokerHistoryInfo brokerHistoryInfo = new BrokerHistoryInfo(formattedIndex, input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble());
                        info.add(brokerHistoryInfo);
                    }
                    McSession.handleBrokerHistory(session, symbol, requestId, info.toArray(new BrokerHistoryInfo[0]), complete);
                    return;
                }
                // Bars answering a request. Unlike code 33, any failure while reading ends the
                // request with an error and no bars.
                case 67: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    int requestId = input.readInt();
                    String symbol = IOHelpers.readString(input);
                    short barInterval = input.readShort();
                    short barCount = input.readShort();
                    BarData[] barArray = new BarData[barCount];
                    short i = 0;
                    try {
                        for (; i < barCount; i++) {
                            DateTime startTime = IOHelpers.toDateTime(input.readInt());
                            double open = input.readDouble();
                            double high = input.readDouble();
                            double low = input.readDouble();
                            double close = input.readDouble();
                            // A close outside the low and high range is only logged; the bar is
                            // kept as sent.
                            if (close < low) {
                                McSession.logger.warn(("BarsSetWithClientData: Invalid server low =" + low+ " > close=" + close));
                            } else if (close > high) {
                                McSession.logger.warn(("BarsSetWithClientData: Invalid server high =" + high+ " < close =" + close));
                            }

                            long volume;
                            if (McSession.getProtocolNum().compareTo("244") >= 0) {
                                volume = (long)input.readDouble();
                            } else {
                                volume = input.readInt();
                                volume = (volume << 32) >>> 32;
                            }
                            double openInterest = input.readDouble();
                            barArray[i] = new BarData(startTime, startTime, open, high, low, close, Double.NaN, Double.NaN, volume, (int) openInterest);
                            if (traceEnabled && i == barCount - 1) {
                                McSession.logger.trace("*** BarsSetWithClientData StartTime=" + startTime.toDisplayString());
                            }
                        }
                    } catch (Exception exception) {
                        // A read can fail only while i is below barCount, so every failure reports
                        // NO DATA and returns before handleBars.
                        short lastIndex = (short) (i - 1);
                        if (lastIndex < barCount) {
                            McSession.handleBarError(session, requestId, McSession.noValue, "NO DATA");
                            return;
                        }
                    }

                    McSession.handleBars(session, requestId, symbol, barInterval, barArray);
                    return;
                }
                // Code 75 is accepted and ignored.
                case 75: {
                    return;
                }
                // Server time: one int is skipped and the next is the time.
                case 69: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    input.readInt();
                    DateTime time = IOHelpers.toDateTime(input.readInt());
                    McSession.handleServerTime(session, time);
                    return;
                }
                // From protocol 231 the packet also carries a server URL, which becomes the
                // transport's server address.
                case 71: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    String serverName = IOHelpers.readString(input);
                    McSession.logger.info("Server Name = " + serverName);
                    if (McSession.getProtocolNum().compareTo("231") >= 0) {
                        String serverURL = IOHelpers.readString(input);
                        McSession.logger.info("Server URL = " + serverURL);
                        serverConnection.setServerAddress(serverURL);
                    }
                    return;
                }
                // Status byte for a symbol. The status comes before the symbol on the wire.
                case 77: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    byte status = input.readByte();
                    String symbol = IOHelpers.readString(input);
                    McSession.handleStatusByte(session, symbol, status);
                    return;
                }
                // Market status with a token. The final byte is read and not used.
                case 78: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    byte status = input.readByte();
                    String symbol = IOHelpers.readString(input);
                    String token = IOHelpers.readString(input);
                    input.readByte();
                    McSession.handleMarketStatus(session, symbol, status, token);
                    return;
                }
                // Market depth. A signed 16-bit entry count comes before the symbol, and each
                // entry is handed to handleMarketDepth as soon as it is read.
                case 79: {
                    DataInputStream input = IOHelpers.openDataInput(packet, 1);
                    short marketDepth = input.readShort();
                    String symbol1 = IOHelpers.readString(input);
                    for (short i = 0; i < marketDepth; i++) {
                        DateTime datetime = IOHelpers.toDateTime(input.readInt());
                        String exchange = IOHelpers.readString(input);
                        byte marketCenterId = input.readByte();
                        int typeChar = input.readUnsignedByte();
                        int volume = input.readInt();
                        double price = input.readDouble();
                        // The low six bits of the type byte are the entry type, and bit 6 (value
                        // 64) picks the side flag. Example: 69 (0x45) gives type 5 with the bit
                        // set, so the boolean passed on is true.
                        byte type = (byte) (typeChar & 63);
                        int char_type = 97;
                        if ((typeChar & 64) != 0) {
                            char_type = 98;
                        }
                        String mmid = "";
                        // Bit 5 (value 32) of the market-center byte means a string follows. Bit 6
                        // (value 64) means one byte follows, which the session's mapping provider
                        // 0 converts into the order id.
                        if ((marketCenterId & 32) != 0) {
                            mmid = IOHelpers.readString(input);
                        }
                        String orderId = "";
                        if ((marketCenterId & 64) != 0) {
                            String multi = Character.toString((char) input.readUnsignedByte());
                            orderId = (String)session.getMappingProviderFor(0).convertValue(1, multi, multi);
                        }

                        MarketDepthData data;
                        // For type 5 and types 11 to 34 the string goes in the second slot of
                        // MarketDepthData, and a purely numeric exchange is reformatted with the
                        // decimal format. Every other type puts the string in the third slot and
                        // leaves the exchange as sent.
                        if (type == 5 || (type >= 11 && type <= 34) ) {
                            if (CommonUtils.isInteger(exchange)) {
                                exchange = McSession.decimalFormat.format(Integer.parseInt(exchange));
                            }
                            data = new MarketDepthData(exchange, mmid, "", datetime, char_type == 98, volume, price, orderId);
                        } else {
                            data = new MarketDepthData(exchange, "", mmid, datetime, char_type == 98, volume, price, orderId);
                        }

                        McSession.handleMarketDepth(session, symbol1, data, marketCenterId, type);
                    }
                    return;
                }
            }
        }
        catch (Exception exception) {
            // Any exception from a case, including PackagedException from the parse helpers and
            // EOFException from checkedLength, is logged here and the packet is dropped.
            McSession.logger.error("", exception);
            return;
        }
    }

    // A length or count read from a packet can never exceed the size of the packet itself.
    private static int checkedLength(int length, byte[] packet) throws EOFException {
        // Example: a count of 5000 read from a 100-byte packet throws at once. Because this is an
        // EOFException, the callers' IOException paths handle it.
        if (length < 0 || length > packet.length) {
            throw new EOFException("Length " + length + " does not fit packet of " + packet.length + " bytes");
        }
        return length;
    }

    /**
     * Parses a delta as a list of tag and value pairs. Price tags stay raw Integers, unscaled by
     * any base code, and nothing in this method converts them. The result is marked as delayed or
     * real-time by the caller.
     */
    private static SnapshotData parseSnapshotDelta(byte[] packet, boolean delayed) {
        try {
            DataInputStream input = IOHelpers.openDataInput(packet, 1);
            String symbol = IOHelpers.readString(input);
            // The field count is one unsigned byte, so a delta carries at most 255 fields.
            int fieldCount = input.readUnsignedByte();
            Hashtable<StandardActiveField, Object> fields = new Hashtable<StandardActiveField, Object>();
            int i = 0;
            while (i < fieldCount) {
                // Each value's width depends on its tag. A tag with no case reads no value, so the
                // byte after it is taken as the next tag.
                switch (input.readUnsignedByte()) {
                    case 0: {
                        fields.put(StandardActiveFields.openPrice, new Integer(input.readInt()));
                        break;
                    }
                    case 1: {
                        fields.put(StandardActiveFields.highPrice, new Integer(input.readInt()));
                        break;
                    }
                    case 2: {
                        fields.put(StandardActiveFields.lowPrice, new Integer(input.readInt()));
                        break;
                    }
                    case 3: {
                        fields.put(StandardActiveFields.lastPrice, new Integer(input.readInt()));
                        break;
                    }
                    case 4: {
                        fields.put(StandardActiveFields.closePrice, new Integer(input.readInt()));
                        break;
                    }
                    case 5: {
                        fields.put(StandardActiveFields.volume, new Integer(input.readInt()));
                        break;
                    }
                    case 6: {
                        fields.put(StandardActiveFields.tradeSize, new Integer(input.readInt()));
                        break;
                    }
                    case 7: {
                        fields.put(StandardActiveFields.bidPrice, new Integer(input.readInt()));
                        break;
                    }
                    case 8: {
                        fields.put(StandardActiveFields.bidSize, new Integer(input.readInt()));
                        break;
                    }
                    case 9: {
                        fields.put(StandardActiveFields.askPrice, new Integer(input.readInt()));
                        break;
                    }
                    case 10: {
                        fields.put(StandardActiveFields.askSize, new Integer(input.readInt()));
                        break;
                    }
                    case 11: {
                        fields.put(StandardActiveFields.exchange, IOHelpers.readString(input));
                        break;
                    }
                    case 12: {
                        fields.put(StandardActiveFields.description, IOHelpers.readString(input));
                        break;
                    }
                    case 13: {
                        fields.put(StandardActiveFields.longDescription, IOHelpers.readString(input));
                        break;
                    }
                    case 14: {
                        fields.put(StandardActiveFields.currency, IOHelpers.readString(input));
                        break;
                    }
                    // The unchanged DateTime is copied to the time field. Both keys refer to the
                    // same object.
                    case 18: {
                        // The trade time is also the time of the update, which this protocol does
                        // not carry on its own.
                        fields.put(StandardActiveFields.tradeTime, new DateTime(IOHelpers.toDateTime(input.readInt())));
                        fields.put(StandardActiveFields.time, fields.get(StandardActiveFields.tradeTime));
                        break;
                    }
                    case 19: {
                        fields.put(StandardActiveFields.halted, new Boolean(input.readByte() != 0));
                        break;
                    }
                    case 20: {
                        fields.put(StandardActiveFields.settled, new Boolean(input.readByte() != 0));
                        break;
                    }
                    case 21: {
                        fields.put(StandardActiveFields.referenceHigh, new Integer(input.readInt()));
                        break;
                    }
                    case 22: {
                        fields.put(StandardActiveFields.referenceLow, new Integer(input.readInt()));
                        break;
                    }
                    case 24: {
                        fields.put(StandardActiveFields.priceUnit, IOHelpers.readString(input));
                        break;
                    }
                    case 25: {
                        fields.put(StandardActiveFields.contractHigh, new Integer(input.readInt()));
                        break;
                    }
                    case 26: {
                        fields.put(StandardActiveFields.contractLow, new Integer(input.readInt()));
                        break;
                    }
                    case 27: {
                        fields.put(StandardActiveFields.marketName, IOHelpers.readString(input));
                        break;
                    }
                    case 28: {
                        String baseCode = IOHelpers.readString(input);
                        fields.put(StandardActiveFields.baseCode, baseCode);
                        break;
                    }
                    case 29: {
                        fields.put(StandardActiveFields.openInterest, new Integer(input.readInt()));
                        break;
                    }
                    case 30: {
                        DateTime settlementTime = new DateTime(IOHelpers.toDateTime(input.readInt()));
                        fields.put(StandardActiveFields.settlementTime, settlementTime);
                        break;
                    }
                    case 31: {
                        fields.put(StandardActiveFields.settlementVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 32: {
                        fields.put(StandardActiveFields.dividendYield, new Double(input.readDouble()));
                        break;
                    }
                    case 33: {
                        fields.put(StandardActiveFields.averageVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 34: {
                        fields.put(StandardActiveFields.volatility, new Double(input.readDouble()));
                        break;
                    }
                    case 35: {
                        fields.put(StandardActiveFields.extendedHighPrice, new Integer(input.readInt()));
                        break;
                    }
                    case 36: {
                        fields.put(StandardActiveFields.extendedLowPrice, new Integer(input.readInt()));
                        break;
                    }
                    case 37: {
                        fields.put(StandardActiveFields.tradeCount, new Integer(input.readInt()));
                        break;
                    }
                    case 38: {
                        fields.put(StandardActiveFields.upTickVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 39: {
                        fields.put(StandardActiveFields.downTickVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 40: {
                        fields.put(StandardActiveFields.unchangedVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 41: {
                        fields.put(StandardActiveFields.advancingCount, new Integer(input.readInt()));
                        break;
                    }
                    case 42: {
                        fields.put(StandardActiveFields.decliningCount, new Integer(input.readInt()));
                        break;
                    }
                    case 43: {
                        fields.put(StandardActiveFields.recordId, new Integer(input.readInt()));
                        break;
                    }
                    // Tag 44 carries an int that is read only to keep the stream aligned.
                    case 44: {
                        input.readInt();
                        break;
                    }
                    case 45: {
                        fields.put(StandardActiveFields.sessionDate, new DateTime(IOHelpers.toDateTime(input.readInt())));
                        break;
                    }
                    // Tags 46 to 51 are compact forms of trade, bid and ask size, one unsigned
                    // byte or one unsigned short wide. They write the same keys as tags 6, 8 and
                    // 10.
                    case 46: {
                        fields.put(StandardActiveFields.tradeSize, new Integer(input.readUnsignedByte()));
                        break;
                    }
                    case 47: {
                        fields.put(StandardActiveFields.tradeSize, new Integer(input.readUnsignedShort()));
                        break;
                    }
                    case 48: {
                        fields.put(StandardActiveFields.bidSize, new Integer(input.readUnsignedByte()));
                        break;
                    }
                    case 49: {
                        fields.put(StandardActiveFields.bidSize, new Integer(input.readUnsignedShort()));
                        break;
                    }
                    case 50: {
                        fields.put(StandardActiveFields.askSize, new Integer(input.readUnsignedByte()));
                        break;
                    }
                    case 51: {
                        fields.put(StandardActiveFields.askSize, new Integer(input.readUnsignedShort()));
                        break;
                    }
                    case 52: {
                        fields.put(StandardActiveFields.vwap, new Integer(input.readInt()));
                        break;
                    }
                    case 53: {
                        fields.put(StandardActiveFields.bidVwap, new Integer(input.readInt()));
                        break;
                    }
                    case 54: {
                        fields.put(StandardActiveFields.askVwap, new Integer(input.readInt()));
                        break;
                    }
                    case 55: {
                        fields.put(StandardActiveFields.impliedBidSize, new Integer(input.readInt()));
                        break;
                    }
                    case 56: {
                        fields.put(StandardActiveFields.impliedAskSize, new Integer(input.readInt()));
                        break;
                    }
                    case 57: {
                        fields.put(StandardActiveFields.impliedVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 58: {
                        fields.put(StandardActiveFields.impliedBidPrice, new Double(input.readDouble()));
                        break;
                    }
                    case 59: {
                        fields.put(StandardActiveFields.impliedAskPrice, new Double(input.readDouble()));
                        break;
                    }
                    case 60: {
                        fields.put(StandardActiveFields.impliedLastPrice, new Double(input.readDouble()));
                        break;
                    }
                    // A participant of Integer.MAX_VALUE becomes an empty string. Any other value
                    // is formatted with the session's decimal format.
                    case 61: {
                        int participant = input.readInt();
                        fields.put(StandardActiveFields.bidParticipant, new RString(participant == Integer.MAX_VALUE ? "" : McSession.decimalFormat.format(participant)));
                        break;
                    }
                    case 62: {
                        int participant = input.readInt();
                        fields.put(StandardActiveFields.askParticipant, new RString(participant == Integer.MAX_VALUE ? "" : McSession.decimalFormat.format(participant)));
                        break;
                    }
                    case 63: {
                        fields.put(StandardActiveFields.auctionVolume, input.readInt());
                        break;
                    }
                    case 64: {
                        fields.put(StandardActiveFields.imbalanceVolume, input.readInt());
                        break;
                    }
                    case 65: {
                        fields.put(StandardActiveFields.pairedVolume, input.readInt());
                        break;
                    }
                    case 66: {
                        fields.put(StandardActiveFields.unpairedVolume, input.readInt());
                        break;
                    }
                    case 67: {
                        fields.put(StandardActiveFields.openIndicator, input.readByte());
                        break;
                    }
                    case 68: {
                        fields.put(StandardActiveFields.highIndicator, input.readByte());
                        break;
                    }
                    case 69: {
                        fields.put(StandardActiveFields.lowIndicator, input.readByte());
                        break;
                    }
                    case 70: {
                        fields.put(StandardActiveFields.lastIndicator, input.readByte());
                        break;
                    }
                    case 71: {
                        fields.put(StandardActiveFields.closeIndicator, input.readByte());
                        break;
                    }
                    case 72: {
                        fields.put(StandardActiveFields.settleIndicator, input.readByte());
                        break;
                    }
                    case 73: {
                        fields.put(StandardActiveFields.bidIndicator, input.readByte());
                        break;
                    }
                    case 74: {
                        fields.put(StandardActiveFields.askIndicator, input.readByte());
                        break;
                    }
                    case 75: {
                        fields.put(StandardActiveFields.volumeIndicator, input.readByte());
                        break;
                    }
                    case 76: {
                        fields.put(StandardActiveFields.openInterestIndicator, input.readByte());
                        break;
                    }
                    case 77: {
                        fields.put(StandardActiveFields.tradeSizeIndicator, input.readByte());
                        break;
                    }
                    case 78: {
                        fields.put(StandardActiveFields.bidSizeIndicator, input.readByte());
                        break;
                    }
                    case 79: {
                        fields.put(StandardActiveFields.askSizeIndicator, input.readByte());
                        break;
                    }
                    case 80: {
                        fields.put(StandardActiveFields.changeIndicator, input.readByte());
                        break;
                    }
                    case 81: {
                        fields.put(StandardActiveFields.tradeTimeIndicator, input.readByte());
                        break;
                    }
                    case 82: {
                        fields.put(StandardActiveFields.sessionIndicator, input.readByte());
                        break;
                    }
                    // Tags 83 to 90 are read and discarded so that later tags stay aligned.
                    case 83: {
                        input.readDouble();
                        break;
                    }
                    case 84: {
                        input.readInt();
                        break;
                    }
                    case 85: {
                        IOHelpers.readString(input);
                        break;
                    }
                    case 86: {
                        input.readInt();
                        break;
                    }
                    case 87: {
                        input.readByte();
                        break;
                    }
                    case 88: {
                        input.readByte();
                        break;
                    }
                    case 89: {
                        input.readByte();
                        break;
                    }
                    case 90: {
                        input.readByte();
                    }
                }
                ++i;
            }
            // Dumps every parsed field, by field name, when trace logging is on.
            if (McSession.logger.isTraceEnabled()) {
                McSession.logger.trace("SnpashotDelta received for symbol " + symbol + ", delayed=" + delayed);
                Enumeration keys = fields.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    Object object = fields.get(key);
                    McSession.logger.trace("  " + ((StandardActiveField)key).getName() + "=" + object.toString());
                }
                McSession.logger.trace("-----");
            }
            return new SnapshotData(symbol, fields, delayed);
        }
        catch (IOException e) {
            // IOException, including running out of bytes, is wrapped in an unchecked
            // PackagedException, which onRawPacket's catch logs.
            throw new PackagedException(e);
        }
    }

    /**
     * Parses a broadcast delta. It uses the same tag scheme as parseSnapshotDelta, but prices
     * arrive as doubles and are stored as Price objects, so they need no base-code scaling.
     */
    private static SnapshotData parseBroadcastDelta(byte[] packet, boolean delayed) {
        try {
            DataInputStream input = IOHelpers.openDataInput(packet, 1);
            String symbol = IOHelpers.readString(input);
            int fieldCount = input.readUnsignedByte();
            Hashtable<StandardActiveField, Object> fields = new Hashtable<StandardActiveField, Object>();
            // convertIntegerFields returns early when this key is present, so these values are
            // never rescaled.
            fields.put(StandardActiveFields.broadcastFlag, Boolean.TRUE);
            int i = 0;
            while (i < fieldCount) {
                switch (input.readUnsignedByte()) {
                    case 0: {
                        fields.put(StandardActiveFields.openPrice, new Price(input.readDouble()));
                        break;
                    }
                    case 1: {
                        fields.put(StandardActiveFields.highPrice, new Price(input.readDouble()));
                        break;
                    }
                    case 2: {
                        fields.put(StandardActiveFields.lowPrice, new Price(input.readDouble()));
                        break;
                    }
                    case 3: {
                        fields.put(StandardActiveFields.lastPrice, new Price(input.readDouble()));
                        break;
                    }
                    case 4: {
                        fields.put(StandardActiveFields.closePrice, new Price(input.readDouble()));
                        break;
                    }
                    case 5: {
                        fields.put(StandardActiveFields.volume, new Integer(input.readInt()));
                        break;
                    }
                    case 6: {
                        fields.put(StandardActiveFields.tradeSize, new Integer(input.readInt()));
                        break;
                    }
                    case 7: {
                        fields.put(StandardActiveFields.bidPrice, new Price(input.readDouble()));
                        break;
                    }
                    case 8: {
                        fields.put(StandardActiveFields.bidSize, new Integer(input.readInt()));
                        break;
                    }
                    case 9: {
                        fields.put(StandardActiveFields.askPrice, new Price(input.readDouble()));
                        break;
                    }
                    case 10: {
                        fields.put(StandardActiveFields.askSize, new Integer(input.readInt()));
                        break;
                    }
                    case 11: {
                        fields.put(StandardActiveFields.exchange, IOHelpers.readString(input));
                        break;
                    }
                    case 12: {
                        fields.put(StandardActiveFields.description, IOHelpers.readString(input));
                        break;
                    }
                    case 13: {
                        fields.put(StandardActiveFields.longDescription, IOHelpers.readString(input));
                        break;
                    }
                    case 14: {
                        fields.put(StandardActiveFields.currency, IOHelpers.readString(input));
                        break;
                    }
                    // Unlike the other delta parser, tag 18 here sets only tradeTime and not time.
                    case 18: {
                        fields.put(StandardActiveFields.tradeTime, new DateTime(IOHelpers.toDateTime(input.readInt())));
                        break;
                    }
                    case 19: {
                        fields.put(StandardActiveFields.halted, new Boolean(input.readByte() != 0));
                        break;
                    }
                    case 20: {
                        fields.put(StandardActiveFields.settled, new Boolean(input.readByte() != 0));
                        break;
                    }
                    case 21: {
                        fields.put(StandardActiveFields.referenceHigh, new Price(input.readDouble()));
                        break;
                    }
                    case 22: {
                        fields.put(StandardActiveFields.referenceLow, new Price(input.readDouble()));
                        break;
                    }
                    // Tag 24 is read and discarded here; the other delta parser stores it as
                    // priceUnit.
                    case 24: {
                        IOHelpers.readString(input);
                        break;
                    }
                    case 25: {
                        fields.put(StandardActiveFields.contractHigh, new Price(input.readDouble()));
                        break;
                    }
                    case 26: {
                        fields.put(StandardActiveFields.contractLow, new Price(input.readDouble()));
                        break;
                    }
                    case 27: {
                        fields.put(StandardActiveFields.marketName, IOHelpers.readString(input));
                        break;
                    }
                    case 28: {
                        String baseCode = IOHelpers.readString(input);
                        fields.put(StandardActiveFields.baseCode, baseCode);
                        break;
                    }
                    case 29: {
                        fields.put(StandardActiveFields.openInterest, new Integer(input.readInt()));
                        break;
                    }
                    case 30: {
                        DateTime settlementTime = new DateTime(IOHelpers.toDateTime(input.readInt()));
                        fields.put(StandardActiveFields.settlementTime, settlementTime);
                        break;
                    }
                    case 31: {
                        fields.put(StandardActiveFields.settlementVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 32: {
                        fields.put(StandardActiveFields.dividendYield, new Double(input.readDouble()));
                        break;
                    }
                    case 33: {
                        fields.put(StandardActiveFields.averageVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 34: {
                        fields.put(StandardActiveFields.volatility, new Double(input.readDouble()));
                        break;
                    }
                    case 35: {
                        fields.put(StandardActiveFields.extendedHighPrice, new Price(input.readDouble()));
                        break;
                    }
                    case 36: {
                        fields.put(StandardActiveFields.extendedLowPrice, new Price(input.readDouble()));
                        break;
                    }
                    case 37: {
                        fields.put(StandardActiveFields.tradeCount, new Integer(input.readInt()));
                        break;
                    }
                    case 38: {
                        fields.put(StandardActiveFields.upTickVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 39: {
                        fields.put(StandardActiveFields.downTickVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 40: {
                        fields.put(StandardActiveFields.unchangedVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 41: {
                        fields.put(StandardActiveFields.advancingCount, new Integer(input.readInt()));
                        break;
                    }
                    case 42: {
                        fields.put(StandardActiveFields.decliningCount, new Integer(input.readInt()));
                        break;
                    }
                    case 43: {
                        fields.put(StandardActiveFields.recordId, new Integer(input.readInt()));
                        break;
                    }
                    case 44: {
                        input.readInt();
                        break;
                    }
                    case 45: {
                        fields.put(StandardActiveFields.sessionDate, new DateTime(IOHelpers.toDateTime(input.readInt())));
                        break;
                    }
                    // VWAP values are stored as Doubles here, while the other delta parser stores
                    // raw Integers. There are no cases for the compact size tags 46 to 51, so they
                    // read no value.
                    case 52: {
                        fields.put(StandardActiveFields.vwap, new Double(input.readDouble()));
                        break;
                    }
                    case 53: {
                        fields.put(StandardActiveFields.bidVwap, new Double(input.readDouble()));
                        break;
                    }
                    case 54: {
                        fields.put(StandardActiveFields.askVwap, new Double(input.readDouble()));
                        break;
                    }
                    case 55: {
                        fields.put(StandardActiveFields.impliedBidSize, new Integer(input.readInt()));
                        break;
                    }
                    case 56: {
                        fields.put(StandardActiveFields.impliedAskSize, new Integer(input.readInt()));
                        break;
                    }
                    case 57: {
                        fields.put(StandardActiveFields.impliedVolume, new Integer(input.readInt()));
                        break;
                    }
                    case 58: {
                        fields.put(StandardActiveFields.impliedBidPrice, new Double(input.readDouble()));
                        break;
                    }
                    case 59: {
                        fields.put(StandardActiveFields.impliedAskPrice, new Double(input.readDouble()));
                        break;
                    }
                    case 60: {
                        fields.put(StandardActiveFields.impliedLastPrice, new Double(input.readDouble()));
                        break;
                    }
                    case 61: {
                        int participant = input.readInt();
                        fields.put(StandardActiveFields.bidParticipant, new RString(participant == Integer.MAX_VALUE ? "" : McSession.decimalFormat.format(participant)));
                        break;
                    }
                    case 62: {
                        int participant = input.readInt();
                        fields.put(StandardActiveFields.askParticipant, new RString(participant == Integer.MAX_VALUE ? "" : McSession.decimalFormat.format(participant)));
                        break;
                    }
                    case 63: {
                        fields.put(StandardActiveFields.auctionVolume, input.readInt());
                        break;
                    }
                    case 64: {
                        fields.put(StandardActiveFields.imbalanceVolume, input.readInt());
                        break;
                    }
                    case 65: {
                        fields.put(StandardActiveFields.pairedVolume, input.readInt());
                        break;
                    }
                    case 66: {
                        fields.put(StandardActiveFields.unpairedVolume, input.readInt());
                        break;
                    }
                    case 67: {
                        fields.put(StandardActiveFields.openIndicator, input.readByte());
                        break;
                    }
                    case 68: {
                        fields.put(StandardActiveFields.highIndicator, input.readByte());
                        break;
                    }
                    case 69: {
                        fields.put(StandardActiveFields.lowIndicator, input.readByte());
                        break;
                    }
                    case 70: {
                        fields.put(StandardActiveFields.lastIndicator, input.readByte());
                        break;
                    }
                    case 71: {
                        fields.put(StandardActiveFields.closeIndicator, input.readByte());
                        break;
                    }
                    case 72: {
                        fields.put(StandardActiveFields.settleIndicator, input.readByte());
                        break;
                    }
                    case 73: {
                        fields.put(StandardActiveFields.bidIndicator, input.readByte());
                        break;
                    }
                    case 74: {
                        fields.put(StandardActiveFields.askIndicator, input.readByte());
                        break;
                    }
                    case 75: {
                        fields.put(StandardActiveFields.volumeIndicator, input.readByte());
                        break;
                    }
                    case 76: {
                        fields.put(StandardActiveFields.openInterestIndicator, input.readByte());
                        break;
                    }
                    case 77: {
                        fields.put(StandardActiveFields.tradeSizeIndicator, input.readByte());
                        break;
                    }
                    case 78: {
                        fields.put(StandardActiveFields.bidSizeIndicator, input.readByte());
                        break;
                    }
                    case 79: {
                        fields.put(StandardActiveFields.askSizeIndicator, input.readByte());
                        break;
                    }
                    case 80: {
                        fields.put(StandardActiveFields.changeIndicator, input.readByte());
                        break;
                    }
                    case 81: {
                        fields.put(StandardActiveFields.tradeTimeIndicator, input.readByte());
                        break;
                    }
                    case 82: {
                        fields.put(StandardActiveFields.sessionIndicator, input.readByte());
                    }
                }
                ++i;
            }
            return new SnapshotData(symbol, fields, delayed);
        }
        catch (EOFException e) {
            System.out.println("Exception processing BCast delta packet:");
            System.out.println(CommonUtils.hexDump(packet));
            throw new PackagedException(e);
        }
        catch (IOException e) {
            throw new PackagedException(e);
        }
    }

    /**
     * Parses a full snapshot in fixed field order. The blocks are gated by protocol number and
     * must appear in the order the server writes them: reading a block the server did not send, or
     * skipping one it did, shifts every later field. Defaults are then added, integer prices are
     * scaled by the base code, and the root symbol, expiration label, time zone, fraction text and
     * derived fields are built.
     */
    private SnapshotData parseSnapshot(byte[] packet, boolean delayed) {
        try {
            DataInputStream input = IOHelpers.openDataInput(packet, 1);
            String symbol = IOHelpers.readString(input);
            Hashtable<StandardActiveField, Object> fields = new Hashtable<StandardActiveField, Object>();
            // The base code is read before the prices because toPrice uses it to scale every
            // integer price in this record.
            String baseCode = IOHelpers.readString(input);
            fields.put(StandardActiveFields.baseCode, baseCode);
            fields.put(StandardActiveFields.openPrice, new Integer(input.readInt()));
            fields.put(StandardActiveFields.highPrice, new Integer(input.readInt()));
            fields.put(StandardActiveFields.lowPrice, new Integer(input.readInt()));
            fields.put(StandardActiveFields.lastPrice, new Integer(input.readInt()));
            fields.put(StandardActiveFields.closePrice, new Integer(input.readInt()));
            fields.put(StandardActiveFields.volume, new Integer(input.readInt()));
            fields.put(StandardActiveFields.tradeSize, new Integer(input.readInt()));
            fields.put(StandardActiveFields.bidPrice, new Integer(input.readInt()));
            fields.put(StandardActiveFields.bidSize, new Integer(input.readInt()));
            fields.put(StandardActiveFields.askPrice, new Integer(input.readInt()));
            fields.put(StandardActiveFields.askSize, new Integer(input.readInt()));
            fields.put(StandardActiveFields.exchange, IOHelpers.readString(input));
            fields.put(StandardActiveFields.description, IOHelpers.readString(input));
            fields.put(StandardActiveFields.longDescription, IOHelpers.readString(input));
            fields.put(StandardActiveFields.currency, IOHelpers.readString(input));
            // Reference low comes before reference high here, the reverse of the tag order in the
            // deltas.
            fields.put(StandardActiveFields.referenceLow, new Integer(input.readInt()));
            fields.put(StandardActiveFields.referenceHigh, new Integer(input.readInt()));
            DateTime tradeTime = new DateTime(IOHelpers.toDateTime(input.readInt()));
            fields.put(StandardActiveFields.tradeTime, tradeTime);
            fields.put(StandardActiveFields.time, tradeTime);
            fields.put(StandardActiveFields.halted, new Boolean(input.readByte() != 0));
            fields.put(StandardActiveFields.settled, new Boolean(input.readByte() != 0));
            fields.put(StandardActiveFields.priceUnit, IOHelpers.readString(input));
            fields.put(StandardActiveFields.contractHigh, new Integer(input.readInt()));
            fields.put(StandardActiveFields.contractLow, new Integer(input.readInt()));
            fields.put(StandardActiveFields.marketName, IOHelpers.readString(input));
            fields.put(StandardActiveFields.openInterest, new Integer(input.readInt()));
            if (McSession.getProtocolNum().compareTo("203") >= 0) {
                DateTime settlementTime = IOHelpers.toDateTime(input.readInt());
                fields.put(StandardActiveFields.settlementTime, settlementTime);
                fields.put(StandardActiveFields.settlementVolume, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("204") >= 0) {
                fields.put(StandardActiveFields.contractType, IOHelpers.readString(input));
                fields.put(StandardActiveFields.firstTradeDate, IOHelpers.toDateTime(input.readInt()));
                fields.put(StandardActiveFields.expirationDate, IOHelpers.toDateTime(input.readInt()));
                fields.put(StandardActiveFields.contractSize, new Integer(input.readInt()));
                fields.put(StandardActiveFields.lotSize, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("205") >= 0) {
                fields.put(StandardActiveFields.symbol2, IOHelpers.readString(input));
            }
            if (McSession.getProtocolNum().compareTo("207") >= 0) {
                fields.put(StandardActiveFields.tradeCount, new Integer(input.readInt()));
                fields.put(StandardActiveFields.upTickVolume, new Integer(input.readInt()));
                fields.put(StandardActiveFields.downTickVolume, new Integer(input.readInt()));
                fields.put(StandardActiveFields.unchangedVolume, new Integer(input.readInt()));
                fields.put(StandardActiveFields.advancingCount, new Integer(input.readInt()));
                fields.put(StandardActiveFields.decliningCount, new Integer(input.readInt()));
                fields.put(StandardActiveFields.recordId, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("209") >= 0) {
                fields.put(StandardActiveFields.volumeAtBid, new Integer(input.readInt()));
                fields.put(StandardActiveFields.volumeAtAsk, new Integer(input.readInt()));
                fields.put(StandardActiveFields.volumeBetween, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("213") >= 0) {
                int timeZone = input.readInt();
                fields.put(StandardActiveFields.timeZone, new Integer(timeZone));
            }
            if (McSession.getProtocolNum().compareTo("220") >= 0) {
                fields.put(StandardActiveFields.dividend, new Double(input.readDouble()));
                fields.put(StandardActiveFields.dividendYield, new Double(input.readDouble()));
                fields.put(StandardActiveFields.dividendDateText, IOHelpers.readString(input));
                fields.put(StandardActiveFields.earningsPerShare, new Double(input.readDouble()));
                fields.put(StandardActiveFields.priceEarningsRatio, new Double(input.readDouble()));
                fields.put(StandardActiveFields.beta, new Double(input.readDouble()));
                fields.put(StandardActiveFields.averageVolume, new Integer(input.readInt()));
                // Float shares are stored as a Double made from an int, so convertIntegerFields
                // leaves them alone.
                fields.put(StandardActiveFields.floatShares, new Double(input.readInt()));
                // Shares outstanding arrive in thousands and are multiplied as longs. Example:
                // 2500000 becomes 2500000000, which is beyond the int range.
                fields.put(StandardActiveFields.sharesOutstanding, new Long((long)input.readInt() * 1000L));
                fields.put(StandardActiveFields.volatility, new Double(input.readDouble()));
                fields.put(StandardActiveFields.delayMinutes, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("222") >= 0) {
                fields.put(StandardActiveFields.sectorCode, new Integer(input.readInt()));
                fields.put(StandardActiveFields.bookValue, new Double(input.readDouble()));
            }
            if (McSession.getProtocolNum().compareTo("224") >= 0) {
                fields.put(StandardActiveFields.netAssetValue, new Double(input.readDouble()));
            }
            if (McSession.getProtocolNum().compareTo("225") >= 0) {
                fields.put(StandardActiveFields.extendedHighPrice, new Integer(input.readInt()));
                fields.put(StandardActiveFields.extendedLowPrice, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("226") >= 0) {
                fields.put(StandardActiveFields.marketStatus, new Integer(input.readInt()));
            }
            int stockType;
            // The wire value is mapped by StockCategoryMapper and then overridden by the session's
            // symbol sets. canEtfSymbols gives 38, etfSymbols gives 34 and cefSymbols gives 37,
            // checked in that order, so a symbol in several sets takes the first match.
            if (McSession.getProtocolNum().compareTo("229") >= 0) {
                stockType = input.readInt();
                stockType = StockCategoryMapper.getCategory(stockType);
                if (this.session.canEtfSymbols.contains(symbol)) {
                    stockType = 38;
                } else if (this.session.etfSymbols.contains(symbol)) {
                    stockType = 34;
                } else if (this.session.cefSymbols.contains(symbol)) {
                    stockType = 37;
                }
                fields.put(StandardActiveFields.category, new Integer(stockType));
            }
            if (McSession.getProtocolNum().compareTo("230") >= 0) {
                fields.put(StandardActiveFields.listingDate, IOHelpers.toDateTime(input.readInt()));
                fields.put(StandardActiveFields.fractionalEighths, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("231") >= 0) {
                fields.put(StandardActiveFields.firstNoticeDate, IOHelpers.toDateTime(input.readInt()));
                fields.put(StandardActiveFields.lastTradeDate, IOHelpers.toDateTime(input.readInt()));
                fields.put(StandardActiveFields.deliveryDate, IOHelpers.toDateTime(input.readInt()));
                fields.put(StandardActiveFields.underlyingSymbol, IOHelpers.readString(input));
                fields.put(StandardActiveFields.strikePrice, new Double(input.readDouble()));
                fields.put(StandardActiveFields.optionType, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("232") >= 0) {
                fields.put(StandardActiveFields.sector, IOHelpers.readString(input));
                fields.put(StandardActiveFields.industry, IOHelpers.readString(input));
            }
            // From protocol 235 one int is skipped.
            if (McSession.getProtocolNum().compareTo("235") >= 0) {
                input.readInt();
            }
            if (McSession.getProtocolNum().compareTo("238") >= 0) {
                fields.put(StandardActiveFields.sessionDate, IOHelpers.toDateTime(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("240") >= 0) {
                double pointValue = input.readDouble();
                // A point value of 0 is stored as NaN.
                fields.put(StandardActiveFields.pointValue, new Double(pointValue == 0.0 ? Double.NaN : pointValue));
                fields.put(StandardActiveFields.pointValueUnit, IOHelpers.readString(input));
            }
            if (McSession.getProtocolNum().compareTo("241") >= 0) {
                fields.put(StandardActiveFields.vwap, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("245") >= 0) {
                fields.put(StandardActiveFields.bidVwap, new Integer(input.readInt()));
                fields.put(StandardActiveFields.askVwap, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("248") >= 0) {
                double yearHigh = input.readDouble();
                // A year high or low of 0 becomes a NaN Price. Each is followed by its date.
                fields.put(StandardActiveFields.yearHigh, new Price(yearHigh == 0.0 ? Double.NaN : yearHigh));
                fields.put(StandardActiveFields.yearHighDate, IOHelpers.toDateTime(input.readInt()));
                double yearLow = input.readDouble();
                fields.put(StandardActiveFields.yearLow, new Price(yearLow == 0.0 ? Double.NaN : yearLow));
                fields.put(StandardActiveFields.yearLowDate, IOHelpers.toDateTime(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("251") >= 0) {
                fields.put(StandardActiveFields.bidCount, new Integer(input.readInt()));
                fields.put(StandardActiveFields.askCount, new Integer(input.readInt()));
            }
            if (McSession.getProtocolNum().compareTo("254") >= 0) {
                fields.put(StandardActiveFields.impliedBidSize, new Integer(input.readInt()));
                fields.put(StandardActiveFields.impliedAskSize, new Integer(input.readInt()));
                fields.put(StandardActiveFields.impliedVolume, new Integer(input.readInt()));
                fields.put(StandardActiveFields.impliedBidPrice, new Double(input.readDouble()));
                fields.put(StandardActiveFields.impliedAskPrice, new Double(input.readDouble()));
                fields.put(StandardActiveFields.impliedLastPrice, new Double(input.readDouble()));
                int bidParticipant = input.readInt();
                fields.put(StandardActiveFields.bidParticipant, new RString(bidParticipant == Integer.MAX_VALUE ? "" : McSession.decimalFormat.format(bidParticipant)));
                int askParticipant = input.readInt();
                fields.put(StandardActiveFields.askParticipant, new RString(askParticipant == Integer.MAX_VALUE ? "" : McSession.decimalFormat.format(askParticipant)));
            }
            if (McSession.getProtocolNum().compareTo("255") >= 0) {
                fields.put(StandardActiveFields.openIndicator, input.readByte());
                fields.put(StandardActiveFields.highIndicator, input.readByte());
                fields.put(StandardActiveFields.lowIndicator, input.readByte());
                fields.put(StandardActiveFields.lastIndicator, input.readByte());
                fields.put(StandardActiveFields.closeIndicator, input.readByte());
                fields.put(StandardActiveFields.settleIndicator, input.readByte());
                fields.put(StandardActiveFields.bidIndicator, input.readByte());
                fields.put(StandardActiveFields.askIndicator, input.readByte());
                fields.put(StandardActiveFields.volumeIndicator, input.readByte());
                fields.put(StandardActiveFields.openInterestIndicator, input.readByte());
                fields.put(StandardActiveFields.tradeSizeIndicator, input.readByte());
                fields.put(StandardActiveFields.bidSizeIndicator, input.readByte());
                fields.put(StandardActiveFields.askSizeIndicator, input.readByte());
                fields.put(StandardActiveFields.changeIndicator, input.readByte());
                fields.put(StandardActiveFields.tradeTimeIndicator, input.readByte());
                fields.put(StandardActiveFields.sessionIndicator, input.readByte());
            }
            // From protocol 258 a fixed block is read and discarded: two ints, a string, an int
            // and four bytes.
            if (McSession.getProtocolNum().compareTo("258") >= 0) {
                input.readInt();
                input.readInt();
                IOHelpers.readString(input);
                input.readInt();
                input.readByte();
                input.readByte();
                input.readByte();
                input.readByte();
            }
            if (McSession.getProtocolNum().compareTo("259") >= 0) {
                fields.put(StandardActiveFields.sessionId, input.readInt());
            }
            // This layout carries no status words and no settlement code; the records read them as
            // nothing flagged.
            for (StandardActiveField status : new StandardActiveField[]{StandardActiveFields.status1, StandardActiveFields.status2,
                    StandardActiveFields.status3, StandardActiveFields.status4, StandardActiveFields.status6})
                fields.putIfAbsent(status, 0);
            // Hashtable rejects null values. Every default added here is non-null, and closePrice
            // is always read above, so the prevPrice copy taken from it is non-null too.
            fields.putIfAbsent(StandardActiveFields.settlement, "");
            // The close of a snapshot is the previous session's close, which the records read as
            // prevPrice for the change fields.
            fields.putIfAbsent(StandardActiveFields.prevPrice, fields.get(StandardActiveFields.closePrice));
            // Nor does it carry a price display format: the records format prices by the base code
            // (type 11), one unit of which is the minimum tick ('O': four decimals, 0.0001).
            if (baseCode.length() > 0) {
                // Only a nonempty base code gets these defaults. Example tick sizes: a code
                // starting with 'M' gives toPrice(1) = 0.01, and one starting with 'K' gives 1/32
                // = 0.03125.
                fields.putIfAbsent(StandardActiveFields.priceDisplayFormat, 11);
                fields.putIfAbsent(StandardActiveFields.minimumTradeIncrement, toPrice(1, baseCode).getValue());
            }
            // Scaling has to happen before computeDerivedFields, which casts the price fields to
            // Price.
            this.convertIntegerFields(fields, baseCode);
            // The trace dump runs before the root symbol, expiration label, fraction text and
            // derived fields are added, so none of those appear in it.
            if (McSession.logger.isTraceEnabled()) {
                McSession.logger.trace("Snpashot received for symbol " + symbol + ", delayed=" + delayed);
                Enumeration keys = fields.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    Object value = fields.get(key);
                    McSession.logger.trace("  " + ((StandardActiveField)key).getName() + "=" + value.toString());
                }
                McSession.logger.trace("-----");
            }
            // root symbol: the part of the symbol before the first space, plus its exchange suffix
            String rootSymbol = "";
            // Any failure while the root symbol is built is logged, and the root symbol stays as
            // built so far.
            try {
                // symbol2 is preferred when present and nonempty. Otherwise the packet's symbol is
                // used.
                String fullSymbol = (String) fields.get(StandardActiveFields.symbol2);
                if (fullSymbol == null || fullSymbol.length() == 0) {
                    fullSymbol = symbol;
                }
                if (fullSymbol != null) {
                    String trimmed = fullSymbol.trim();
                    // Character 32 is a space. Without a space the prefix stays empty.
                    if (trimmed.indexOf(32) >= 0) {
                        rootSymbol = trimmed.substring(0, trimmed.indexOf(32));
                    }
                    Integer category = (Integer) fields.get(StandardActiveFields.category);
                    if (category == null) {
                        category = Integer.MIN_VALUE;
                    }
                    // Example: "ABC X-NY" with exchange "NY" and a category other than 2 or 3
                    // gives "ABC-NY". The suffix is added only when the symbol ends with a dash
                    // and that exchange.
                    if (category.intValue() != 2 && category.intValue() != 3) {
                        String exchange = (String) fields.get(StandardActiveFields.exchange);
                        if (exchange != null && !"".equals(exchange) && trimmed.endsWith("-" + exchange)) {
                            rootSymbol = rootSymbol + "-" + exchange;
                        }
                    } else if (trimmed.lastIndexOf("-") != -1) {
                        // For categories 2 and 3 the tail from the last dash is appended whatever
                        // the exchange. Example: "XYZ 5-ABC" gives "XYZ-ABC".
                        rootSymbol = rootSymbol + trimmed.substring(trimmed.lastIndexOf("-"));
                    }
                }
            } catch (Exception e) {
                McSession.logger.error("", e);
            }
            fields.put(StandardActiveFields.rootSymbol, rootSymbol);
            // expiration label in the form Mon'yy
            String expirationLabel = "";
            try {
                // The label stays empty when there is no expiration date, the date is the zero
                // time, or its year is 1969 or 1970.
                DateTime expiration = (DateTime) fields.get(StandardActiveFields.expirationDate);
                if (expiration != null && !TradeIndicators.isZeroTime(expiration)
                        && expiration.getYear() != 1969 && expiration.getYear() != 1970) {
                    // getMonth is taken as 1-based, so month 1 selects "Jan".
                    String monthName = monthNames[expiration.getMonth() - 1];
                    // A four-digit year keeps only its last two digits.
                    String year = ("" + expiration.getYear()).substring(2);
                    expirationLabel = monthName + "'" + year;
                }
            } catch (Exception e) {
                McSession.logger.error("", e);
            }
            fields.put(StandardActiveFields.expirationLabel, expirationLabel);
            // Before protocol 213 every snapshot gets the local machine's offset in minutes. From
            // 213 on, the local offset is used only when the field is missing.
            if (McSession.getProtocolNum().compareTo("213") >= 0) {
                if (fields.get(StandardActiveFields.timeZone) == null) {
                    fields.put(StandardActiveFields.timeZone, new Integer(IOHelpers.getTimeZoneOffsetMinutes()));
                }
            } else {
                fields.put(StandardActiveFields.timeZone, new Integer(IOHelpers.getTimeZoneOffsetMinutes()));
            }
            if (McSession.getProtocolNum().compareTo("230") >= 0) {
                Integer eighths = (Integer) fields.get(StandardActiveFields.fractionalEighths);
                if (eighths != null) {
                    // value in eighths shown as a whole part and a fraction
                    int whole = eighths.intValue() / 8;
                    // The value is split into whole units and eighths. Example: 21 gives whole 2
                    // and remainder 5, so "2 5/8". 16 gives "2". 4 gives " 1/2", with a leading
                    // space, because whole 0 is left out while the separator is still added.
                    int remainder = eighths.intValue() % 8;
                    String[] fractions = {"", "1/8", "1/4", "3/8", "1/2", "5/8", "3/4", "7/8"};
                    fields.put(StandardActiveFields.fractionText, (whole != 0 ? "" + whole : "") + (remainder > 0 ? " " : "") + fractions[remainder]);
                } else {
                    fields.put(StandardActiveFields.fractionText, "");
                }
            } else {
                fields.put(StandardActiveFields.fractionText, "");
            }
            RawSymbolName name = new RawSymbolName(symbol);
            // For a symbol the session already tracks as an active or snapshot record, its format
            // definition is fetched before the derived fields are computed and disposed
            // afterwards. A new symbol skips that.
            if (!session.activeRecords.containsKey(name) && !session.snapshotRecords.containsKey(name)) {
                computeDerivedFields(fields, (FastVector) null);
            } else {
                LiveFormatDef formatDefinitionFor = session.getFormatDefinitionFor(name,
                        session.snapshotRecords.containsKey(name));
                try {
                    formatDefinitionFor.getFormatDefinition();
                    computeDerivedFields(fields, (FastVector) null);
                } finally {
                    // The finally block releases the definition even when getFormatDefinition or
                    // computeDerivedFields throws.
                    formatDefinitionFor.dispose();
                }
            }
            return new SnapshotData(symbol, fields, delayed);
        }
        catch (IOException e) {
            // The wrapped exception then reaches onRawPacket's catch, which drops the packet.
            McSession.logger.error("Snapshot field parsing problem found in parseSnapshot");
            throw new PackagedException(e);
        }
    }

    /**
     * Fills derived fields in the table. A null vector means a full snapshot, and every derived
     * field is computed. A non-null vector lists the fields that changed: only the derived fields
     * that depend on them are recomputed, and their keys are appended to the vector. Price fields
     * must already be Price objects. Before protocol 220 the three derived values are simply set
     * to NaN.
     */
    static void computeDerivedFields(Hashtable hashtable, FastVector fastVector) {
        if (McSession.getProtocolNum().compareTo("220") >= 0) {
            boolean lastChanged = false;
            boolean shareField = false;
            boolean lowChanged = false;
            boolean highChanged = false;
            boolean referenceLowChanged = false;
            boolean referenceHighChanged = false;
            int index = 0;
            // Scans the change list once to find which of the six inputs changed.
            while (fastVector != null && index < fastVector.size()) {
                ActiveField field = (ActiveField) fastVector.get(index);
                if (field == StandardActiveFields.lastPrice) {
                    lastChanged = true;
                } else if (field == StandardActiveFields.sharesOutstanding) {
                    shareField = true;
                } else if (field == StandardActiveFields.referenceLow) {
                    referenceLowChanged = true;
                } else if (field == StandardActiveFields.referenceHigh) {
                    referenceHighChanged = true;
                } else if (field == StandardActiveFields.highPrice) {
                    highChanged = true;
                } else if (field == StandardActiveFields.lowPrice) {
                    lowChanged = true;
                }
                ++index;
            }
            // When the last price changed, the change and percent-change keys are only appended to
            // the vector. Their values are not set in this method.
            if (lastChanged) {
                fastVector.addElement(StandardActiveFields.netChange);
                fastVector.addElement(StandardActiveFields.percentChange);
                fastVector.addElement(StandardActiveFields.changeFromOpen);
                fastVector.addElement(StandardActiveFields.percentChangeFromOpen);
                fastVector.addElement(StandardActiveFields.changeFromClose);
                fastVector.addElement(StandardActiveFields.percentChangeFromClose);
            }
            Price price = null;
            if (fastVector == null || lastChanged || shareField || lowChanged || highChanged || referenceLowChanged || referenceHighChanged) {
                price = (Price)hashtable.get(StandardActiveFields.lastPrice);
            }
            // Market cap is last price times shares outstanding, or NaN when either is missing.
            // Example: 12.5 times 1000000 gives 12500000.
            if (fastVector == null || lastChanged || shareField) {
                Long shares = (Long)hashtable.get(StandardActiveFields.sharesOutstanding);
                if (price != null && shares != null) {
                    hashtable.put(StandardActiveFields.marketCap, new Double(price.getValue() * shares.longValue()));
                } else {
                    hashtable.put(StandardActiveFields.marketCap, new Double(Double.NaN));
                }
                if (fastVector != null) {
                    fastVector.addElement(StandardActiveFields.marketCap);
                }
            }
            Price price2 = null;
            Price price3 = null;
            if (fastVector == null || lowChanged || highChanged || referenceLowChanged || referenceHighChanged) {
                price2 = (Price)hashtable.get(StandardActiveFields.lowPrice);
                price3 = (Price)hashtable.get(StandardActiveFields.highPrice);
            }
            // Range position is (last − low) / (high − low). Example: low 10, high 20 and last 15
            // give 0.5 and a mid price of 15. It is NaN when low or high is missing or invalid,
            // when the last price is invalid, or when low equals high (which would divide by
            // zero). Mid price is set only when low and high are both valid.
            if (fastVector == null || lowChanged || highChanged) {
                if (price2 == null || price3 == null || !Price.isValid(price2.getValue()) || !Price.isValid(price3.getValue())) {
                    hashtable.put(StandardActiveFields.rangePosition, new Double(Double.NaN));
                    if (fastVector != null) {
                        fastVector.addElement(StandardActiveFields.rangePosition);
                    }
                } else {
                    double midValue = (price3.getValue() + price2.getValue()) / 2.0;
                    hashtable.put(StandardActiveFields.midPrice, new Double(midValue));
                    if (price == null || !Price.isValid(price.getValue()) || price2.getValue() == price3.getValue()) {
                        hashtable.put(StandardActiveFields.rangePosition, new Double(Double.NaN));
                    } else {
                        hashtable.put(StandardActiveFields.rangePosition, new Double((price.getValue() - price2.getValue()) / (price3.getValue() - price2.getValue())));
                    }
                    if (fastVector != null) {
                        fastVector.addElement(StandardActiveFields.midPrice);
                        fastVector.addElement(StandardActiveFields.rangePosition);
                    }
                }
            }
            // The reference ratio is (last − referenceLow) / (referenceHigh − low), or NaN when
            // any input is missing or invalid or when referenceHigh equals low. Example: last 15,
            // referenceLow 10, referenceHigh 30 and low 10 give 0.25.
            if (fastVector == null || referenceLowChanged || referenceHighChanged) {
                Price price4 = (Price)hashtable.get(StandardActiveFields.referenceLow);
                Price price5 = (Price)hashtable.get(StandardActiveFields.referenceHigh);
                if (price == null || price2 == null || price4 == null || price5 == null || !Price.isValid(price.getValue()) || !Price.isValid(price2.getValue()) || !Price.isValid(price4.getValue()) || !Price.isValid(price5.getValue()) || price5.getValue() == price2.getValue()) {
                    hashtable.put(StandardActiveFields.referenceRatio, new Double(Double.NaN));
                } else {
                    double lastValue = price.getValue();
                    double referenceValue = price4.getValue();
                    double divisor = price5.getValue() - price2.getValue();
                    double ratio = (lastValue - referenceValue) / divisor;
                    hashtable.put(StandardActiveFields.referenceRatio, new Double(ratio));
                }
                if (fastVector != null) {
                    fastVector.addElement(StandardActiveFields.referenceRatio);
                }
            }
        } else {
            hashtable.put(StandardActiveFields.marketCap, new Double(Double.NaN));
            hashtable.put(StandardActiveFields.rangePosition, new Double(Double.NaN));
            hashtable.put(StandardActiveFields.referenceRatio, new Double(Double.NaN));
        }
    }

    /**
     * Turns the raw Integer values of a non-broadcast record into the types declared by their
     * fields. Each put replaces the value of an existing key, so the key set being enumerated does
     * not change.
     */
    void convertIntegerFields(Hashtable hashtable, String basecode) {
        // Broadcast records already carry Price and Double values and are returned untouched.
        if (hashtable.containsKey(StandardActiveFields.broadcastFlag)) return;
        Enumeration enumeration = hashtable.keys();
        while (enumeration.hasMoreElements()) {
            Object obj = enumeration.nextElement();
            StandardActiveField field = (StandardActiveField)obj;
            // For fields declared as Price, values that are already Price objects stay.
            // Integer.MAX_VALUE and MIN_VALUE become a NaN Price, and any other integer is scaled
            // by toPrice.
            if (field.getType() == Price.class) {
                Object value = hashtable.get(field);
                if (value instanceof Price) continue;
                Integer intValue = (Integer)value;
                if (intValue.intValue() == Integer.MAX_VALUE || intValue.intValue() == Integer.MIN_VALUE) {
                    hashtable.put(field, new Price(Double.NaN));
                    continue;
                }
                hashtable.put(field, CommunicationState.toPrice(intValue, basecode));
                continue;
            }
            // For fields declared as Integer, Integer.MAX_VALUE becomes MIN_VALUE, so a missing
            // value has a single form.
            if (field.getType() == Integer.class) {
                Integer intValue = (Integer)hashtable.get(field);
                if (intValue.intValue() != Integer.MAX_VALUE) continue;
                hashtable.put(field, new Integer(Integer.MIN_VALUE));
                continue;
            }
            // For fields declared as Double, only Integer values are converted: the two extremes
            // become NaN, and anything else is scaled like a price. Values that are already
            // Doubles stay.
            if (field.getType() != Double.class) continue;
            Object value = hashtable.get(field);
            if (!(value instanceof Integer)) continue;
            if (((Integer)value).intValue() == Integer.MAX_VALUE || ((Integer)value).intValue() == Integer.MIN_VALUE) {
                hashtable.put(field, new Double(Double.NaN));
                continue;
            }
            Price price = CommunicationState.toPrice((Integer)value, basecode);
            hashtable.put(field, new Double(price.getValue()));
        }
    }

    // Scales a raw integer price according to the first letter of the base code.
    private static Price toPrice(Integer value, String baseCode) {
        // The two int extremes mean no value and give NaN whatever the base code. An empty code
        // leaves the number unscaled.
        int intValue = value;
        if (intValue == Integer.MAX_VALUE || intValue == Integer.MIN_VALUE) {
            return new Price(Double.NaN);
        }
        if ("".equals(baseCode)) {
            return new Price(intValue);
        }
        switch (baseCode.charAt(0)) {
            // Codes 'A' to 'D' multiply by 10000, 1000, 100 and 10, and 'E' keeps the value.
            // Example: 5 with 'A' gives 50000.
            case 'A':
            case 'a':
                return new Price(intValue * 10000.0);
            case 'B':
            case 'b':
                return new Price(intValue * 1000.0);
            case 'C':
            case 'c':
                return new Price(intValue * 100.0);
            case 'D':
            case 'd':
                return new Price(intValue * 10.0);
            case 'E':
            case 'e':
                return new Price(intValue);
            // 'F' reads the last digit as halves. Example: 1235 gives 123 + 5/2 = 125.5. Java
            // division truncates toward zero, so -1235 gives -125.5.
            case 'F':
                return new Price((double)(intValue / 10) + (double)(intValue % 10) / 2.0);
            // 'G' adds half a unit when the last digit is 2 or 7 and then divides by 100. Example:
            // 1237 becomes 1237.5, which gives 12.375.
            case 'G': {
                double scaled = intValue;
                if (intValue % 10 == 2 || intValue % 10 == 7) {
                    scaled += 0.5;
                }
                return new Price(scaled / 100.0);
            }
            // 'H' reads the last digit as eighths. Example: 1235 gives 123 + 5/8 = 123.625.
            case 'H':
                return new Price((double)(intValue / 10) + (double)(intValue % 10) / 8.0);
            case 'I':
            case 'i':
                return new Price((double)intValue / 10.0);
            // 'J', 'K' and 'L' read the last two digits as 16ths, 32nds and 64ths. Example: 10215
            // with 'J' gives 102 + 15/16 = 102.9375, and 10231 with 'K' gives 102 + 31/32 =
            // 102.96875.
            case 'J':
                return new Price((double)(intValue / 100) + (double)(intValue % 100) / 16.0);
            case 'K':
                return new Price((double)(intValue / 100) + (double)(intValue % 100) / 32.0);
            case 'L':
                return new Price((double)(intValue / 100) + (double)(intValue % 100) / 64.0);
            case 'M':
            case 'm':
                return new Price((double)intValue / 100.0);
            case 'N':
            case 'n':
                return new Price((double)intValue / 1000.0);
            case 'O':
            case 'o':
                return new Price((double)intValue / 10000.0);
            case 'P':
            case 'p':
                return new Price((double)intValue / 100000.0);
            // 'Q', 'R', 'S'/'U' and 'V' read the last three digits as 128ths, 256ths, 320ths and
            // 640ths. Example: 99127 with 'Q' gives 99 + 127/128 = 99.9921875.
            case 'Q':
                return new Price((double)(intValue / 1000) + (double)(intValue % 1000) / 128.0);
            case 'R':
                return new Price((double)(intValue / 1000) + (double)(intValue % 1000) / 256.0);
            case 'S':
            case 'U':
                return new Price((double)(intValue / 1000) + (double)(intValue % 1000) / 320.0);
            case 'V':
                return new Price((double)(intValue / 1000) + (double)(intValue % 1000) / 640.0);
            case 'W':
            case 'w':
                return new Price((double)intValue / 1000000.0);
            case 'X':
            case 'x':
                return new Price((double)intValue / 1.0E7);
            case 'Y':
            case 'y':
                return new Price((double)intValue / 1.0E8);
            case 'Z':
            case 'z':
                return new Price((double)intValue / 1.0E9);
            // The lowercase fraction codes divide the whole value instead. Example: 'h' turns 1235
            // into 154.375.
            case 'f':
                return new Price((double)intValue / 2.0);
            case 'g':
                return new Price((double)intValue / 4.0);
            case 'h':
                return new Price((double)intValue / 8.0);
            case 'j':
                return new Price((double)intValue / 16.0);
            case 'k':
                return new Price((double)intValue / 32.0);
            case 'l':
                return new Price((double)intValue / 64.0);
            case 'q':
                return new Price((double)intValue / 128.0);
            case 'r':
                return new Price((double)intValue / 256.0);
            case 's':
                return new Price((double)intValue / 320.0);
            // A first letter with no case, such as a digit, leaves the value unscaled, just as an
            // empty code does.
            default:
                return new Price(intValue);
        }
    }

    /**
     * Listeners are told of the termination first, then the transport stops, and only then does
     * the session move to SessionTerminatedState. Unlike onError, this never leads to a reconnect.
     */
    public final void close() {
        session.notifyConnectionTerminated();
        serverConnection.stop();
        session.setSessionState(new SessionTerminatedState(session));
    }

    /**
     * True only between the authorization packet and the next onError.
     */
    public final boolean isConnected() {
        return connected;
    }

    /**
     * Returns null when the constructor built no transport because connectionType matched none of
     * its cases.
     */
    public final String getSessionDescription() {
        if (serverConnection != null) {
            return serverConnection.getConnectionDescription();
        }
        return null;
    }
}
