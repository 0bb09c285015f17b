/*
 * Checks the sharing rules of JmafSessionManager using FixedQuoteSession. Opens with equal
 * argument arrays share one underlying session, while each caller gets its own proxy. The session
 * is disposed only when the last of its proxies is, and facet requests go through registered
 * proxies. Tests read the static counters first, because those counters add up over the whole run.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SessionManagerTest {

    @Test
    public void equalArgumentsShareOneSessionUntilTheLastProxyIsDisposed() {
        int created = FixedQuoteSession.created;
        int disposed = FixedQuoteSession.disposed;
        Session first = JmafSessionManager.openSession(FixedQuoteSession.class, new Object[] { "reuse", 2812 });
        // Integer.valueOf(2812) equals the autoboxed 2812 of the first call, so the arrays match
        // and no second session is built.
        Session second = JmafSessionManager.openSession(FixedQuoteSession.class, new Object[] { "reuse", Integer.valueOf(2812) });
        assertEquals(created + 1, FixedQuoteSession.created);
        assertEquals("reuse:2812", second.getName());

        // A different port makes a different argument array, so a second session is built.
        Session other = JmafSessionManager.openSession(FixedQuoteSession.class, new Object[] { "reuse", 80 });
        assertEquals(created + 2, FixedQuoteSession.created);

        first.dispose();
        // The second proxy still holds the session, so disposing the first leaves the count
        // unchanged.
        assertEquals(disposed, FixedQuoteSession.disposed);
        second.dispose();
        assertEquals(disposed + 1, FixedQuoteSession.disposed);

        // the node is gone: the same arguments build a new session
        Session again = JmafSessionManager.openSession(FixedQuoteSession.class, new Object[] { "reuse", 2812 });
        assertEquals(created + 3, FixedQuoteSession.created);
        again.dispose();
        other.dispose();
    }

    @Test
    public void disposingOneProxyTwiceLeavesTheSharedSessionToTheOther() {
        int disposed = FixedQuoteSession.disposed;
        Session first = JmafSessionManager.openSession(FixedQuoteSession.class, new Object[] { "twice", 1 });
        Session second = JmafSessionManager.openSession(FixedQuoteSession.class, new Object[] { "twice", 1 });
        first.dispose();
        // A repeated dispose on the same proxy counts only once; had it also released the second
        // proxy's share, the session would be disposed here.
        first.dispose();
        assertEquals(disposed, FixedQuoteSession.disposed);
        second.dispose();
        assertEquals(disposed + 1, FixedQuoteSession.disposed);
    }

    @Test
    public void facetsAreServedThroughTheirRegisteredProxies() {
        Session session = JmafSessionManager.openSession(FixedQuoteSession.class, new Object[] { "facets", 1 });
        try {
            ActiveRecordSession records = (ActiveRecordSession) session.getFacet(ActiveRecordSession.class);
            assertTrue(records instanceof ActiveRecordProxy);
            // The facet proxy reports the session proxy the caller holds, not the
            // FixedQuoteSession behind it.
            assertSame(session, records.getSession());
            assertEquals(105.0, records.getActiveRecordFor(new RawSymbolName("IBM")).readDoubleField(StandardActiveFields.LAST), 0.0);

            try {
                // No proxy is registered for this facet, so the manager throws
                // IllegalArgumentException rather than returning null.
                session.getFacet(OpinionInfoSession.class);
                fail("a facet without a registered proxy must be refused");
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            session.dispose();
        }
    }
}
