/*
 * Builds a data source on a session that never connects, then checks which topics and item strings
 * it accepts and what getValue returns for them. No quote data ever arrives, so every value comes
 * from the item string alone.
 */
package com.lanvofen.dde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmafkit.marketcenter.McSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Excel links the DDE server hands to the data source: "Quote" topic, items sen:SYMBOL and
 * fld:SYMBOL.FIELD, answered from the session's records.
 */
public class JmafDDEDataSourceTest {
    private McSession session;
    private JmafDDEDataSource source;

    @Before
    public void setUp() {
        // -10: the session waits for a connection type and opens no socket
        session = new McSession("127.0.0.1", 2812, "user", "key", -10);
        source = new JmafDDEDataSource(session);
    }

    @After
    public void tearDown() {
        // The source is disposed before the session it was built on.
        source.dispose();
        session.dispose();
    }

    @Test
    public void answersLinksOnTheQuoteTopic() {
        assertTrue(source.isTopicRelevant("Quote"));
        assertFalse(source.isTopicRelevant("Trades"));

        assertTrue(source.initItem("Quote", "sen:\"ABC\"", null));
        // The quotes around the symbol in the item are not part of the returned value.
        assertEquals("ABC", source.getValue("Quote", "sen:\"ABC\""));

        assertTrue(source.initItem("Quote", "fld:AB.C.Nonsense", null));
        // The symbol part may hold dots, AB.C here. The field is taken from after the last dot, so
        // Nonsense is the field reported.
        assertEquals("Unknown field 'Nonsense'", source.getValue("Quote", "fld:AB.C.Nonsense"));
    }

    @Test
    public void rejectsItemsItCannotParse() {
        assertFalse(source.initItem("Quote", "xyz:ABC", null));
        // fld:ABC has no field part and is refused, and getValue for fld:.Last, which was never
        // set up, gives an empty string.
        assertFalse(source.initItem("Quote", "fld:ABC", null));
        assertEquals("", source.getValue("Quote", "fld:.Last"));
        assertFalse(source.deinitItem("Trades", "sen:ABC"));
    }
}
