/*
 * Keeps a news collection in step with a market-center session: it builds binary request packets
 * from the collection's filter, sends them through the session, and filters incoming story batches
 * before applying them. Callers pick a mode with setStreaming, checkCapacity or requestArchive.
 * Each of these sends its request at once when the session is connected, or marks the collection
 * OFFLINE so that onConnected sends it later. Two state values drive this: collectionState belongs
 * to each instance and tracks its archive or category request, while the static connectionState is
 * shared by all instances and tracks the single headlines update request. onNewsStories ties
 * replies to the latest archive request through clientDataId, treats negative client data as
 * streamed stories, and advances the matching state to UPDATE_RECEIVED.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.brokerhistory.BrokerHistoryInfo;
import com.lanvofen.jmaf.marketdepth.MarketDepthData;
import com.lanvofen.jmaf.news.NewsAttribute;
import com.lanvofen.jmaf.news.NewsBody;
import com.lanvofen.jmaf.news.NewsCollectionBase;
import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsFilter;
import com.lanvofen.jmaf.news.NewsService;
import com.lanvofen.jmaf.news.NewsUpdate;
import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.livecharts.newnews.NewsUtils;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.PackagedException;
import com.lanvofen.util.common.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class McNewsCollection extends NewsCollectionBase implements CommunicationEventsListener {
    private static final Logger log = Logger.getLogger(McNewsCollection.class);

    /**
     * The collection registers itself with this session in the constructor and unregisters in
     * onDispose, so it receives callbacks only in between.
     */
    private McSession session;

    /**
     * Id stamped on every packet of the latest sendArchiveRequest; onNewsStories drops replies
     * whose non-negative client data differs, so only the newest archive reply is applied.
     */
    private int clientDataId;

    /**
     * States shared by collectionState and connectionState: nothing sent yet, request due when the
     * session connects, request sent and awaiting a reply, reply applied.
     */
    private static final int UNINITIALIZED = 0;
    private static final int OFFLINE = 1;
    private static final int INITIAL_REQUEST_SENT = 2;
    private static final int UPDATE_RECEIVED = 3;

    /**
     * While this is UNINITIALIZED, which onDispose also restores, onNewsStories ignores every
     * batch.
     */
    private int collectionState = UNINITIALIZED;

    /**
     * Mode set by setStreaming (static or stream-only), checkCapacity (capacity) or requestArchive
     * (bulk); onConnected reads it to decide which OFFLINE requests to resend.
     */
    private static final int TYPE_STATIC = 0;
    private static final int TYPE_CAPACITY = 1;
    private static final int TYPE_BULK = 2;
    private static final int TYPE_STREAM_ONLY = 3;

    /**
     * Stays -1 until a mode setter runs, and onConnected resends nothing for that value.
     */
    private int type = -1;

    /**
     * Static, so the headlines update request is sent once for all collections: the first one to
     * stream sends it and the later ones skip it. It returns to UNINITIALIZED when the last
     * streaming non-filtered collection is disposed, or when resetConnectionState is called.
     */
    private static int connectionState = UNINITIALIZED;

    public McNewsCollection(McSession session, NewsFilter filter, int capacity, boolean useCaseSensitiveKeywordMatch) {
        super(filter, capacity);

        if (Debug.assertsEnabled) {
            Debug.requireTrue(session != null);
        }

        // The flag goes into the inherited matchByEquals field; the keyword check in onNewsStories
        // here does not read it and always compares case-insensitively.
        matchByEquals = useCaseSensitiveKeywordMatch;

        this.session = session;
        // From here on, onConnected, onDisconnected and onNewsStories reach this instance until
        // onDispose removes it.
        session.addCommunicationListener(this);
    }

    @Override
    protected final void onDispose() {
        // Resetting first makes any late story batch return early in onNewsStories.
        collectionState = UNINITIALIZED;
        session.removeNewsCollection(this);
        session.removeCommunicationListener(this);

        // The shared state is reset only when no streaming non-filtered collection is left, so the
        // next collection to stream sends a fresh headlines request.
        if (session.numberOfStreamingNonFilteredCollections() == 0) {
            connectionState = UNINITIALIZED;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * true selects stream-only mode, which sends no archive request; false selects static mode,
     * which also asks once for archived headlines.
     */
    public final void setStreaming(boolean send) {
        type = send ? TYPE_STREAM_ONLY : TYPE_STATIC;

        // Send the shared headlines update request if it has not been sent yet
        if (connectionState == UNINITIALIZED) {
            // When offline, OFFLINE lets onConnected send the request later, but only for static
            // or stream-only collections.
            if (session.isConnected()) {
                sendHeadlinesUpdate();
                connectionState = INITIAL_REQUEST_SENT;
            } else {
                connectionState = OFFLINE;
            }
        }
 
        if (type == TYPE_STATIC) {
            // The archive request goes out only on the first static call; later calls leave
            // collectionState as it is.
            if (collectionState == UNINITIALIZED) {
                if (session.isConnected()) {
                    sendArchiveRequest();
                    collectionState = INITIAL_REQUEST_SENT;
                } else {
                    collectionState = OFFLINE;
                }
            }
        } else {
            // A stream-only collection has no archive reply to wait for, so streamed stories are
            // applied straight away.
            collectionState = UPDATE_RECEIVED;
        }
    }

    /**
     * Unlike setStreaming, this sends the category update on every call, whatever the current
     * state.
     */
    public final void checkCapacity() {
        type = TYPE_CAPACITY;

        if (session.isConnected()) {
            sendCategoryUpdate();
            collectionState = INITIAL_REQUEST_SENT;
        } else {
            collectionState = OFFLINE;
        }
    }

    /**
     * In bulk mode onNewsStories drops streamed batches (negative client data) and keeps only the
     * archive reply.
     */
    public final void requestArchive() {
        type = TYPE_BULK;

        if (session.isConnected()) {
            sendArchiveRequest();
            collectionState = INITIAL_REQUEST_SENT;
        } else {
            collectionState = OFFLINE;
        }
    }

    /**
     * Sends one packet per station and per index j, all with the same new clientDataId. For
     * example, stations {A, B} with one service and three categories give j = 0..2 for each
     * station, so six packets go out. With no stations, services or categories, exactly one packet
     * is sent, because of the "" station and the j == 0 term.
     */
    private void sendArchiveRequest() {
        // A fresh id is taken before any packet is built, so replies to earlier requests no longer
        // match.
        clientDataId = McSession.GetAndIncrementClientData();

        NewsFilter filter = getFilter();

        // -----------------------------------------
        // Verify server types for subsequent fields
        // -----------------------------------------

        Object [] serviceValues = NewsUtils.filterKnownServices(filter.getValues(StandardNewsAttributes.SERVICE));

        // -----------------------------------------------
        // Merge comma separated user category string AND multiple service categories into a single array
        // -----------------------------------------------

        Collection c = new LinkedList();

        // Each CATEGORY value can hold several comma-separated names, and they are flattened into
        // one list; for example, values "a,b" and "c" yield [a, b, c].
        Object [] _values = filter.getValues(StandardNewsAttributes.CATEGORY);
        for (int i = 0, length = _values.length; i < length; ++i) {
            c.addAll(Arrays.asList(CommonUtils.tokenize((String)_values[i], ",", true)));
        }

        String [] categoryValues = (String [])c.toArray(new String[c.size()]);

        String keywordValue = getKeyword();

        // An empty station list becomes a single empty station so that the outer loop still runs
        // once.
        Object [] stationValue = filter.getValues(StandardNewsAttributes.STATION);
        if (stationValue.length == 0) {
            stationValue = new Object[] { "" };
        }

        String storyID          = getStringAttribute(StandardNewsAttributes.STORY_ID);
        // Declared outside the loops because the debug log after the try reads it, including any
        // storyID substitution.
        String category         = "";

        for (int i = 0; i < stationValue.length; ++i) {
            String station          = (String)stationValue[i];

            // Pairs the j-th service with the j-th category and pads the shorter list with "". For
            // example, services [S1] and categories [c1, c2] give (S1, c1) and ("", c2).
            for (int j = 0; (j < serviceValues.length) || (j < categoryValues.length) || (j == 0); ++j) {
                // Build the archived headlines request
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(packet);

                int type;
                String service;

                try {
                    // Packet order: leading byte, client data id, request type, station, category,
                    // service, keyword, three zero bytes, day count, max headlines, two zero ints.
                    out.writeByte(56);
                    out.writeInt(clientDataId);

                    service  = (j < serviceValues.length) ? serviceValues[j].toString() : "";
                    category = (j < categoryValues.length) ? categoryValues[j]  : "";

                    // Precedence: with a keyword, only a station overrides it. Without one, the
                    // order is station, then category, storyID, service and global. For example,
                    // no keyword, station or category, storyID "123" and service "S1" give type
                    // 15, with "123" sent in the category slot.
                    if (keywordValue.length() > 0) {
                        if (station.length() > 0) {
                            // Ignore keyword if station is specified.
                            type = 0;
                        } else {
                            type = 3;
                        }
                    } else {
                        if (station.length() > 0) {
                            type = 0;
                        } else if (category.length() > 0) {
                            type = 1;
                        } else if (storyID.length() > 0) {
                            // Change context to 'storyID' if station and category are unspecified
                            category = storyID;
                            type = 15;
                        } else if (service.length() > 0) {
                            type = 2;
                        } else {
                            type = 6;
                        }
                    }

                    out.writeByte(type);                        // 0=Station, 1=Category, 2=Service, 3=Keyword, 6=GlobalServer, 15=StoryID
                    IOHelpers.writeString(out, station);
                    IOHelpers.writeString(out, category);
                    IOHelpers.writeString(out, service);

                    // Send keyword only if no station is specified
                    IOHelpers.writeString(out, (station.length() > 0) ? "" : keywordValue);

                    out.writeByte(0);
                    out.writeByte(0);
                    out.writeByte(0);
                    // Whole days back from END_TIME, or DAYS_BACK when END_TIME is absent, written
                    // as a short.
                    out.writeShort(getFilterDays());
                    // Written as 0 when the filter has no MAX_HEADLINES value.
                    out.writeShort(getIntAttribute(StandardNewsAttributes.MAX_HEADLINES));

                    out.writeInt(0);
                    out.writeInt(0);

                    out.flush();
                } catch (Exception e) {
                    // A write failure is rethrown unchecked, so neither this packet nor any later
                    // packet in the loop is sent.
                    throw new PackagedException(e);
                }

                byte[] clientData = packet.toByteArray();

                log.debug("Category=" + category + ", type=" + type + ", service=" + service);

                log.info("Sending archived news headlines request: " + filter);

                // Send user defined settings to server
                session.sendPacket(clientData);
            }
        }
    }

    /**
     * Fixed five-byte packet with no filter content; the shared connectionState ensures that one
     * copy goes out per connect cycle for all collections.
     */
    private void sendHeadlinesUpdate() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packet);

        try {
            out.writeByte(35);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.flush();
        } catch (Exception e) {
            throw new PackagedException(e);
        }

        byte[] clientData = packet.toByteArray();

        log.info("Sending news headlines update request.");

        session.sendPacket(clientData);
    }

    /**
     * Starts like the headlines update, but the third byte is a count followed by that many
     * SERVICE strings from the filter.
     */
    private void sendCategoryUpdate() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packet);

        NewsFilter filter = getFilter();

        Object[] categories = filter.getValues(StandardNewsAttributes.SERVICE);
        // A null value array is treated as zero services, so the packet still carries the count
        // byte.
        int categorySize = (categories == null) ? 0 : categories.length;

        try {
            out.writeByte(35);
            out.writeByte(0);

            // Set categories to specify selected categories
            out.writeByte(categorySize);
            for (int i = 0; i < categorySize; ++i) {
                IOHelpers.writeString(out, (String)categories[i]);
            }

            out.writeByte(0);
            out.writeByte(0);
            out.flush();
        } catch (Exception e) {
            throw new PackagedException(e);
        }

        byte[] clientData = packet.toByteArray();

        log.info("Sending news headlines update request.");

        session.sendPacket(clientData);
    }

    /**
     * Replays OFFLINE requests by mode. Because connectionState is static, the first collection to
     * get this callback sends the headlines request and the others see INITIAL_REQUEST_SENT and
     * skip it.
     */
    public void onConnected() {
        if (connectionState == OFFLINE && (type == TYPE_STATIC || type == TYPE_STREAM_ONLY)) {
            sendHeadlinesUpdate();
            connectionState = INITIAL_REQUEST_SENT;
        }

        if (collectionState == OFFLINE && (type == TYPE_STATIC || type == TYPE_BULK)) {
            sendArchiveRequest();
            collectionState = INITIAL_REQUEST_SENT;
        }

        // collectionState moves to INITIAL_REQUEST_SENT whether or not the category update is
        // sent.
        if (collectionState == OFFLINE && type == TYPE_CAPACITY) {
            // If the headline request has been made (i.e., updating offline changes), then this step is done.
            if (connectionState != INITIAL_REQUEST_SENT) {
                sendCategoryUpdate();
            }
            collectionState = INITIAL_REQUEST_SENT;
        }

        // Called on every connect, whether or not a request was sent.
        notifyLoaded();
    }

    /**
     * Only requests that were sent fall back to OFFLINE, so onConnected resends them. An archive
     * that was already received stays UPDATE_RECEIVED, while the shared headlines state falls back
     * from both sent and received.
     */
    public void onDisconnected() {
        if (collectionState == INITIAL_REQUEST_SENT){
            collectionState = OFFLINE;
        }

        if (connectionState == INITIAL_REQUEST_SENT || connectionState == UPDATE_RECEIVED) {
            connectionState = OFFLINE;
        }
        
        notifyFinished();
    }

    /**
     * The callbacks that carry no news stories are left empty.
     */
    public void onQuotesSnapshot(SnapshotData data) {}
    public void onQuotesSnapshotDelta(SnapshotData data) {}
    public void onQuotesError(String symbol, String message) {}

    public void onBarsSet(int clientHandle, String symbol, short barType, BarData[] data) {}
    public void onTimeAndSales(int i, String s, BarData[] data, boolean b) {}
    public void onBarsError(String symbol, short barType, String message) {}
    public void onBarsWithClientDataError(int i, int i1, String s) {}

    public void onSymbolInfo(int i, String s, SessionInfo[] sessions, ConstDateTime[] holidays, DSTRule dst, Split[] splits) {}

    public void onNewsServicesList(NewsService [] services) {}

    /**
     * Non-negative clientData marks an archive reply and negative marks streamed stories. Each
     * story is checked against the filters in this order: service, category sections, keyword,
     * time window and stations; it is skipped at the first filter it fails.
     */
    public void onNewsStories(int clientData, McNewsStory [] stories) {
        // The && binds first, so the test reads: uninitialized, or an archive reply with a stale
        // id. For example, clientData 7 against clientDataId 8 is dropped, while -1 always passes
        // this test.
        if (collectionState == UNINITIALIZED || (clientData >= 0) && clientData != clientDataId) {
            // If this response is no longer the pertinent one regarding this collection, ignore the update...
            return;
        }

        if (type == TYPE_BULK && clientData < 0) {
            // Bulk collections ignore streamed stories.
            return;
        }

        NewsUpdate update = new NewsUpdate();

        // Iterate over all stories, and add only those which pass the locally entered filters
        for (int i = 0; i < stories.length; ++i) {
            McNewsStory story = stories[i];

            // Ignore stories without an id
            if (story.getId() == 0) {
                continue;
            }

            NewsFilter filter = getFilter();

            if (!containsAnyFilter(filter, story, StandardNewsAttributes.SERVICE, StandardNewsFields.SERVICE)) {
                // Service does not match the filter...
                continue;
            }

            // Verify at least one news section matches a specified category
            Object [] categories = filter.getValues(StandardNewsAttributes.CATEGORY);
            // Every CATEGORY value is split on commas and trimmed here. Sections are space separated,
            // and a story with no sections passes.
            if (categories.length > 0) {
                LinkedList names = new LinkedList();
                for (int k = 0; k < categories.length; ++k) {
                    String [] parts = ((String)categories[k]).split(",");
                    for (int m = 0; m < parts.length; ++m) {
                        names.add(parts[m].trim());
                    }
                }
                String [] categoryNames = (String [])names.toArray(new String[names.size()]);
                String sections = (String)story.getValue(StandardNewsFields.SECTIONS);

                if (sections != null) {
                    boolean foundSection = false;

                    // Each category name is compared exactly, case included, to each
                    // space-separated section token. For example, categories "econ, fx" and
                    // sections "fx bonds" match on fx.
                    for (int j = 0; j < categoryNames.length; ++j) {
                        StringTokenizer tokenizer = new StringTokenizer(sections, " ");
                        while (!foundSection && tokenizer.hasMoreTokens()) {
                            if (tokenizer.nextToken().equals(categoryNames[j])) {
                                foundSection = true;
                                break;
                            }
                        }
                    }

                    if (!foundSection) {
                        // Sections in the story do not match any filter...
                        continue;
                    }
                }
            }

            // The cleaned keyword must appear as one case-insensitive substring of the headline.
            // For example, "rate cut" matches "Fed Rate Cut Seen" but not "cut in rate".
            String keyword = getKeyword();
            if (keyword.length() > 0) {
                String headline = (String)story.getValue(StandardNewsFields.HEADLINE);

                // IF the headline does not exist OR it does not contain the keyword, then skip this story
                if (headline == null || headline.toUpperCase().indexOf(keyword.toUpperCase()) == -1) {
                    continue;
                }
            }

            DateTime beginTime = getDateAttribute(StandardNewsAttributes.BEGIN_TIME);
            DateTime endTime   = getDateAttribute(StandardNewsAttributes.END_TIME);

            // Both bounds are inclusive: a story timed exactly at beginTime or endTime passes.
            if (beginTime != null || endTime != null) {
                DateTime storyTime = (DateTime)story.getValue(StandardNewsFields.TIME);

                log.info( "InFilter beginTime = " + (beginTime == null ? null : beginTime.toDateTimeString()) +
                          ", endTime = " + (endTime == null ? null : endTime.toDateTimeString()) +
                          ", storyTime = " + storyTime.toDateTimeString());

                if ((beginTime != null) && (storyTime.getTotalMilliseconds() < beginTime.getTotalMilliseconds())) {
                    continue;
                }

                if ((endTime != null) && (storyTime.getTotalMilliseconds() > endTime.getTotalMilliseconds())) {
                    continue;
                }
            }

            Object [] stations = getFilter().getValues(StandardNewsAttributes.STATION);
            if ((stations != null) && (stations.length != 0)) {
                String storyStations = (String)story.getValue(StandardNewsFields.STATIONS);

                if ((storyStations == null) || (storyStations.length() == 0)) {
                    continue;
                }

                // Compare stations case-insensitively
                storyStations = storyStations.toUpperCase().trim();
                boolean foundMatch = false;

                for (int j = 0; j < stations.length && !foundMatch; ++j) {
                    // Both sides are upper-cased and the story value is read as names separated by
                    // ", ". For example, in "ABC, XYZ, QRS" (length 13), ABC matches as the first
                    // name and XYZ as a middle name. QRS matches as the last name because ", QRS"
                    // is found at index 8, which equals 13 - 3 - 2.
                    String s = ((String)stations[j]).toUpperCase();

                    // An empty filter station matches nothing and is skipped.
                    if (s.length() == 0) {
                        continue;
                    }

                    if (s.length() == storyStations.length() && s.equalsIgnoreCase(storyStations)) {
                        // Single station
                        foundMatch = true;
                    } else if (storyStations.indexOf(s + ", ") == 0) {
                        // Match first string
                        foundMatch = true;
                    } else if (storyStations.indexOf(", " + s) != -1 &&
                               storyStations.indexOf(", " + s) == storyStations.length() - s.length() - 2) {
                        // Match last string
                        foundMatch = true;
                    } else if (storyStations.indexOf(", " + s + ", ") != -1) {
                        // Match middle string
                        foundMatch = true;
                    }
                }

                if (!foundMatch) {
                    // No story should pass without a matching station
                    continue;
                }
            }

            // The story passes the filters, so add it to the update
            update.add(story, 0);
        }

        // Apply the update if it has stories, the response is empty, or it answers an archive request.
        if ((update.size() > 0) || (stories.length == 0) || (clientData >= 0)) {
            // A non-negative client data answers an archive request
            if (clientData >= 0) {
                // Only the state of the request being answered advances, and only from
                // INITIAL_REQUEST_SENT.
                if (collectionState == INITIAL_REQUEST_SENT) {
                    collectionState = UPDATE_RECEIVED;
                }
            } else {
                if (connectionState == INITIAL_REQUEST_SENT) {
                    connectionState = UPDATE_RECEIVED;
                }
            }

            // This is also reached with an empty update when the reply was empty or answered an
            // archive request; a streamed batch whose stories were all filtered out applies
            // nothing.
            applyUpdate(update);
        }
    }

    public void onNewsBody(long l, NewsBody newsBody) {}
    public void onNewsURL(int i, String s) {}
    public void onNewsStoryNotAvailable(int i, String s) {}

    public void onOptionInfo(String s, OptionInfo[] i) {}
    public void onOptionList(String s, OptionData [] d) {}
    public void onOptionChain(String s, int t, OptionData [] o, boolean b) {}

    public void onMarketDepth(String s, byte c, MarketDepthData m, byte t) {}
    public void onMarketDepthError(String s, byte t, String m) {}
    public void onMarketDepthReset(String s, byte t) {}

    public void onTimeBeacon(DateTime t) {}

    public void onSymbolConverted(String s, String s1) {}

    public void onFileDataReceived(int clientData, byte [] b) {}

    public void onBrokerHistoryReceived(int size, String symbol, BrokerHistoryInfo[] brokerHistoryArray, boolean isStreaming) {}

    /**
     * Returns the first filter value as text, or "" when there is none, so callers test the length
     * rather than null.
     */
    private String getStringAttribute(NewsAttribute attribute) {
        NewsFilter filter = getFilter();
        Object [] values = filter.getValues(attribute);

        if (values.length > 0) {
            return values[0].toString();
        }

        return "";
    }

    /**
     * Returns 0 when absent, so the packet then carries 0 for that field.
     */
    private int getIntAttribute(NewsAttribute attribute) {
        NewsFilter filter = getFilter();
        Object [] values = filter.getValues(attribute);

        if (values.length > 0) {
            return ((Number)values[0]).intValue();
        }

        return 0;
    }

    /**
     * A null result means no bound, both in onNewsStories and in getFilterDays.
     */
    private DateTime getDateAttribute(NewsAttribute attribute) {
        NewsFilter filter = getFilter();
        Object [] values = filter.getValues(attribute);

        if (values.length > 0) {
            return (DateTime)values[0];
        }

        return null;
    }

    // Passes when the filter has no values for the attribute, the story has no value for the field,
    // or one of the filter values equals the story value.
    private static boolean containsAnyFilter(NewsFilter filter, McNewsStory story, NewsAttribute attribute, NewsField field) {
        Object [] values = filter.getValues(attribute);
        Object value;

        if (values.length > 0 && (value = story.getValue(field)) != null) {
            for (int i = 0; i < values.length; ++i) {
                if (values[i].equals(value)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * If END_TIME lies in the past, returns whole days truncated, so an END_TIME 2.5 days ago
     * gives 2. If END_TIME is now or later, returns 0. Without END_TIME, returns DAYS_BACK, or 0.
     */
    private int getFilterDays() {

        int filterDays = 0;

        DateTime endDate = getDateAttribute(StandardNewsAttributes.END_TIME);
        DateTime nowDate = DateTime.getCurrentUTCTime();

        if (endDate != null) {
            long endDateMs = endDate.getTotalMilliseconds();
            long nowDateMs = nowDate.getTotalMilliseconds();

            if (endDateMs < nowDateMs) {
                filterDays = (int)((nowDateMs-endDateMs)/86400000);
            }

            log.info( "getFilterDays: End date = " + endDate.toDateTimeString() +
                      ", Now date = " + nowDate.toDateTimeString() +
                      ", Request Filter Days = " + filterDays);
        } else {
            int daysBack = getIntAttribute(StandardNewsAttributes.DAYS_BACK);
            if (daysBack != 0) {
                filterDays = daysBack;
            }
            log.info("getFilterDays: Begin date = null, Request Filter Days = " + filterDays);
        }

        return filterDays;
    }

    /**
     * Rebuilds the string around the first match and then searches again from the beginning, until
     * no match remains.
     */
    private static String replaceAllOccurrences(String input, String toFind, String replaceWith)
    {
      int idx = 0;
      String buffer = input;
      StringBuffer tmp;
      while ((idx = buffer.indexOf(toFind)) >= 0)
      {

        tmp = new StringBuffer(buffer.length());
        tmp.append(buffer.substring(0, idx));
        tmp.append(replaceWith);
        tmp.append(buffer.substring(idx + toFind.length()));
        buffer = tmp.toString();
      }
      return buffer;
    }

    /**
     * The result is used both in the archive packet and in the local headline check. For example,
     * "(rate AND cut)" becomes "(rate   cut)", then " rate   cut ", and finally "rate cut".
     */
    private String getKeyword() {
      String tempKeyword = getStringAttribute(StandardNewsAttributes.KEYWORD);
      // Strip boolean operators and grouping characters from the keyword.
      if (tempKeyword.length() > 0)
      {
        // Case-sensitive: only uppercase AND, OR and NOT are removed, and only as whole words.
        tempKeyword = tempKeyword.replaceAll("\\bAND\\b", " ");
        tempKeyword = tempKeyword.replaceAll("\\bOR\\b", " ");
        tempKeyword = tempKeyword.replaceAll("\\bNOT\\b", " ");

        tempKeyword = tempKeyword.replace('{',' ');
        tempKeyword = tempKeyword.replace('}',' ');
        tempKeyword = tempKeyword.replace('(',' ');
        tempKeyword = tempKeyword.replace(')',' ');
        // The terms are left one space apart, as a headline writes them.
        tempKeyword = tempKeyword.trim().replaceAll("\\s+", " ");
      }
      return tempKeyword;

    }

  /**
   * Because the field is static, this affects every collection: the next one to stream, or to
   * reconnect from OFFLINE, sends a new headlines request.
   */
  public static void resetConnectionState()
  {
    connectionState = UNINITIALIZED;
  }
}
