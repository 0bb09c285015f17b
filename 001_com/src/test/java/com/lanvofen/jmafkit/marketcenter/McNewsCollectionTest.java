/*
 * Checks that a streamed news story is kept by a collection whose keyword filter joins two terms
 * with AND, when its headline holds both terms. A loopback server socket gives the session a real
 * local endpoint. The story reaches the collection through onNewsStories with request id -1. The
 * finally block resets the collection's static connection state, disposes the session and closes
 * the socket.
 */
package com.lanvofen.jmafkit.marketcenter;

import static org.junit.Assert.assertEquals;

import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.news.StandardNewsFilter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * A streamed story against a keyword filter.
 */
public class McNewsCollectionTest {
    @Test
    public void aKeywordOfTwoTermsJoinedByAndKeepsAHeadlineWithBoth() throws IOException {
        // Port 0 lets the system choose a free port, with a backlog of 1, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        McSession session = new McSession("127.0.0.1", server.getLocalPort(), "user", "key", 0);
        try {
            StandardNewsFilter filter = new StandardNewsFilter();
            filter.setValue(StandardNewsAttributes.KEYWORD, "IBM AND EARNINGS");
            McNewsCollection news = new McNewsCollection(session, filter, 10, false);
            news.setStreaming(true);
            McNewsStory story = new McNewsStory(session);
            story.setField(StandardNewsFields.newsIdField, Long.valueOf(7));
            // The headline has lower-case "earnings", so a kept story means the keyword match
            // ignores case.
            story.setField(StandardNewsFields.headlineField, "IBM earnings beat forecasts");
            news.onNewsStories(-1, new McNewsStory[] { story });
            assertEquals(1, news.getStories().length);
        } finally {
            McNewsCollection.resetConnectionState();
            session.dispose();
            server.close();
        }
    }
}
