/*
 * Tests StasCodec, the frame and message encoding. messages builds one instance of each message
 * type with several fields set. everyMessageArrivesWhole writes each as a frame on one end of a
 * loopback socket pair and reads it back on the other, comparing class, sequence number and
 * toString. The other tests encode and decode in memory to check field meanings, narrow number
 * types and version choice. The last test hands readFrame malformed bytes that must raise
 * IOException.
 */
package com.peltalor.stas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.peltalor.api.CancelRequest;
import com.peltalor.api.PriceInjectionModel;

/**
 * Every message the program builds, written on one end of a loopback socket pair and read back on
 * the other: all its fields must arrive.
 */
public class StasCodecTest {

    /** A message class of the program that is not in the type table: it travels by class name. */
    public static class OtherMessage extends StasMessage {
        /**
         * The field shows that a message found by class name keeps its fields across the trip.
         */
        private String text = "x";
    }

    /** A message of the program with short and byte fields, which travel as ints. */
    public static class NarrowMessage extends StasMessage {
        /**
         * 300 is outside the byte range, so a short cut down to a byte on the way would come back
         * wrong.
         */
        private short s = 300;
        /**
         * A negative value checks that the sign survives.
         */
        private byte b = -5;
        /**
         * An array of shorts with a negative element checks arrays of narrow types too.
         */
        private short[] shorts = {1, -2};
    }

    /**
     * Each message carries non-default values in several fields, so a field lost on the way shows
     * up when the toString output is compared.
     */
    private static List<StasMessage> messages() throws Exception {
        List<StasMessage> l = new ArrayList<StasMessage>();
        l.add(new StasHandshake(true));
        l.add(new StasHandshakeReply());
        l.add(new StasLogin("U1", "pw", "new", "client", "1.2", "J:1.2", "lic", true, 3, "en", "host", "::1"));
        StasLogonData logon = new StasLogonData();
        logon.setUserId("U1");
        logon.setLogonMessage("hello");
        logon.setLoginTime(new Date(1000));
        logon.setLtfOrdersAllowed(true);
        logon.setManualFillsAllowed(true);
        l.add(logon);
        l.add(new LoginFailedMessage("bad password"));
        l.add(new LogoffMessage("U1"));
        l.add(new ForcedLogoutMessage("ADMIN"));
        l.add(new StasInitialDataComplete());
        l.add(new ReportDownloadRequest());
        l.add(new StasOrdersComplete());
        l.add(new PasswordConfigRequest("U1"));
        l.add(new UnlockUserRequest("U1", "pw", "client", EncryptionType.SSL));
        StasTraderAccount ta = new StasTraderAccount();
        ta.setTraderName("T");
        ta.setAccountName("A1");
        ta.setAccountType("House");
        ta.setEnabled(true);
        ta.setSequenceNumber(7);
        l.add(ta);
        StasExchange ex = new StasExchange();
        ex.setName("EX");
        ex.setIsoCode("XEX");
        ex.setBehaviourCode("E");
        l.add(ex);
        StasContract c = new StasContract();
        c.setName("CL");
        c.setTickSize(0.25);
        c.setTickValue(12.5);
        c.setCommodityId(4);
        l.add(c);
        STASContractDate cd = new STASContractDate();
        cd.setContractDate("DEC26");
        cd.setTradableId("T1");
        Externals e = new Externals(0, "EX");
        e.setCommodityCode("CL");
        e.setStrike(101.5);
        e.setRatio(2, Externals.LegSide.SELL_SIDE);
        cd.setExternals(new ArrayList<Externals>(Arrays.asList(e)));
        cd.setTickSize(0.5);
        cd.setExpiryDate(new Date(86400000L));
        l.add(cd);
        StasOrderType ot = new StasOrderType();
        ot.setOrderTypeId(202);
        ot.setOrderTypeName("LIMIT");
        ot.setSynthetic(true);
        l.add(ot);
        StasCurrency cur = new StasCurrency();
        cur.setName("EUR");
        cur.setExchangeRate(1.1);
        l.add(cur);
        StasOrderInfo info = new StasOrderInfo();
        info.setOrderId("P1");
        info.setSide(StasSide.TWO_SIDED);
        info.setParentOrderId("P0");
        info.setGoodTillDate(new Date(5000));
        info.setReport(true);
        l.add(info);
        StasFill fill = new StasFill();
        fill.setFillId("F1");
        fill.setFillType(2);
        fill.setFillType("OFFMARKET");
        fill.setSide(StasSide.SELL);
        fill.setDeskNo(3);
        fill.setPassword("pw");
        l.add(fill);
        StasOrder order = new StasOrder();
        order.init("P2", "U1", "A1", "LIMIT", "EX", "CL", "DEC26", StasSide.BUY, "LOC", PriceInjectionModel.MANUAL);
        order.setPrice("101.25");
        order.setLots(5);
        order.setAlgoTags("1=a|2=b");
        order.setProtectionLegs(new StasProtectionLeg[] {new StasProtectionLeg("0.75", 2)});
        order.setParentOrderType(StasOrderInfo.StasOrderType.getStasOrderType(0));
        order.setSyomsTriggerTime(new Date(9000));
        order.setCurrencyFields(1.5, "1", null, "2", "STOP", null);
        l.add(order);
        StasRemoteInactiveOrder inactive = new StasRemoteInactiveOrder();
        inactive.setRemoteInactive(true);
        l.add(inactive);
        StasOrderAmendment am = new StasOrderAmendment();
        am.init("P2", "X9", "U1", "A1", "LOC", PriceInjectionModel.MANUAL);
        am.setLots(13);
        l.add(am);
        StasCancelOrder cancel = new StasCancelOrder();
        cancel.init("P2", "U1", new CancelRequest("C1",
                PriceInjectionModel.MANUAL, "bot"));
        l.add(cancel);
        StasOcoOrder oco = new StasOcoOrder("P2");
        oco.addOrder(order);
        oco.addLeg(fill);
        l.add(oco);
        StasRemoteActivation act = new StasRemoteActivation();
        act.setPatsId("P3");
        act.setEquityUsed(10);
        l.add(act);
        StasRemoteDeactivation deact = new StasRemoteDeactivation();
        deact.setPatsId("P3");
        deact.setClientId("S1");
        l.add(deact);
        l.add(new StasPreAllocatedOrderIDs(3));
        // Both constructors: a count of 3 and an explicit list of ids.
        l.add(new StasPreAllocatedOrderIDs(Arrays.asList("11", "12")));
        StasPriceSubscription sub = new StasPriceSubscription();
        sub.setExchangeName("EX");
        sub.setSubscribe(true);
        l.add(sub);
        StasPrice price = new StasPrice();
        price.setBidDepthPrice(1, "100");
        price.setBidDepthVolume(1, 4);
        price.setAskPrice("102");
        // Depth, ask and high values are set before markNoBid, so the trip must carry the mark
        // together with the values.
        price.markNoBid();
        price.setHigh("110", 1);
        l.add(price);
        // Last in the list, this one travels by class name.
        l.add(new OtherMessage());
        return l;
    }

    @Test
    public void everyMessageArrivesWhole() throws Exception {
        // The server socket uses an ephemeral loopback port with a backlog of 1; the try block
        // closes all three sockets.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket a = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
                Socket b = ss.accept()) {
            DataOutputStream out = new DataOutputStream(a.getOutputStream());
            DataInputStream in = new DataInputStream(b.getInputStream());
            // Frames are written and read on this one thread, so each frame must fit in the socket
            // buffers before it is read.
            int seq = 0;
            for (StasMessage m : messages()) {
                // The last argument alternates false, true, false and so on, so both values of
                // that flag are sent.
                StasCodec.writeFrame(out, seq, m, seq % 2 == 1);
                StasCodec.Frame f = StasCodec.readFrame(in);
                assertEquals(seq, f.sequenceNumber);
                assertEquals(m.getClass(), f.message.getClass());
                // A distinct object shows the message was rebuilt from the bytes.
                assertNotSame(m, f.message);
                assertEquals(m.toString(), f.message.toString());
                seq++;
            }
        }
    }

    @Test
    public void receivedValuesMeanWhatWasSent() throws Exception {
        StasPrice p = new StasPrice();
        p.setBidPrice("99");
        p.setBidVolume(2);
        p.setAskDepthPrice(0, "101");
        p.setAskDepthVolume(0, 6);
        p.markNoAsk();
        // encode's result goes straight to decode, with no socket or frame.
        StasPrice r = (StasPrice) StasCodec.decode(StasCodec.encode(p));
        assertEquals("99", r.getBid(0));
        assertEquals(2, r.getBidVolume(0));
        // An ask depth price was set at index 0, yet after markNoAsk the receiving side reports no
        // offer there.
        assertEquals(null, r.getOffer(0));

        StasLogonData d = new StasLogonData();
        d.setUserId("U7");
        d.setLtfOrdersAllowed(true);
        // A StasLogonData decodes as a LoginSucceededMessage; the assertions read the sent user id
        // and flags through the receiving type's getters.
        LoginSucceededMessage s = (LoginSucceededMessage) StasCodec.decode(StasCodec.encode(d));
        assertEquals("U7", s.getUserName());
        assertTrue(s.isRiskMonitoringEnabled());
        assertEquals(StasConstants.UserGui.STANDARD, s.getUserGui());
        // No negotiated version was set, and the version passed in, 1.2, comes back.
        assertEquals("1.2", s.getNegotiatedVersion("1.2"));

        StasCancelOrder c = new StasCancelOrder();
        c.init("P1", "U1", new CancelRequest("C9",
                PriceInjectionModel.MANUAL, "bot"));
        StasCancelOrder rc = (StasCancelOrder) StasCodec.decode(StasCodec.encode(c));
        assertEquals("P1", rc.getOrderId());
        assertEquals("C9", rc.getCancelRequest().getClientOrderId());
        assertEquals(PriceInjectionModel.MANUAL, rc.getCancelRequest().getApim());
    }

    @Test
    public void shortsAndBytesArriveWithTheirValues() throws Exception {
        NarrowMessage m = (NarrowMessage) StasCodec.decode(StasCodec.encode(new NarrowMessage()));
        assertEquals(300, m.s);
        assertEquals(-5, m.b);
        assertEquals(-2, m.shorts[1]);
    }

    @Test
    public void negotiatedVersionIsTheLowerOne() {
        LoginSucceededMessage m = new LoginSucceededMessage();
        // Set directly on the field, with no encoding involved.
        m.negotiatedVersion = "2.10";
        // Versions compare by numeric part, not as text: 2.10 against 2.9.1 gives 2.9.1 because 9
        // is below 10, though as strings 2.10 sorts first. Against 2.11, 2.10 is the lower.
        assertEquals("2.9.1", m.getNegotiatedVersion("2.9.1"));
        assertEquals("2.10", m.getNegotiatedVersion("2.11"));
    }

    @Test
    public void badFramesAreRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first frame is only a length field, one above MAX_FRAME.
        out.writeInt(StasCodec.MAX_FRAME + 1);
        assertRefused(bytes.toByteArray());

        bytes.reset();
        // A length of 7 covers exactly the int, byte and short written below. The frame is
        // therefore complete, and its only fault is the type index TYPES.length, one past the last
        // table entry.
        out.writeInt(7);
        out.writeInt(0);
        out.writeByte(0);
        out.writeShort(StasCodec.TYPES.length);
        assertRefused(bytes.toByteArray());

        bytes.reset();
        // The length adds 4 for the int, 1 for the byte, 2 for the short, 1 for the next byte, 4
        // for the name length and 16 for the name, 28 in all.
        out.writeInt(5 + 2 + 1 + 4 + "java.lang.Thread".length());
        out.writeInt(0);
        out.writeByte(0);
        // 0xFFFF stands in place of a table index and is followed by a class name that is not a
        // message class.
        out.writeShort(0xFFFF);
        out.writeByte(1);
        out.writeInt("java.lang.Thread".length());
        out.writeBytes("java.lang.Thread");
        assertRefused(bytes.toByteArray());
    }

    /**
     * Passes only when readFrame throws IOException; a frame read without error reaches fail, and
     * any other exception escapes and fails the test.
     */
    private static void assertRefused(byte[] frame) {
        try {
            StasCodec.readFrame(new DataInputStream(new ByteArrayInputStream(frame)));
            fail("frame accepted");
        } catch (IOException expected) {
        }
    }
}
