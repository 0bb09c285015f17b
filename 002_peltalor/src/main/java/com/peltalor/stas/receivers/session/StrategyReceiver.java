/*
 * Builds strategy tradables from host contract-date messages. It derives an id, resolves each leg
 * to a known tradable through legId, and registers a HostStrategy whose tick value and price
 * format come from the message or from its first leg. A discard is reported through the session's
 * onTradableDiscarded.
 */
package com.peltalor.stas.receivers.session;

import com.peltalor.api.Commodity;
import com.peltalor.api.Side;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyLeg;
import com.peltalor.api.Tradable;
import com.peltalor.api.japi.JExchange;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.JTradable;
import com.peltalor.stas.Externals;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the strategies the host sends on the session's connection (contract dates with two or more
 * legs) to the session's tradables. A leg names its tradable by exchange, commodity and date code
 * (an option leg also by call/put and strike), its ratio and side. A strategy whose commodity or
 * one of whose legs is unknown is discarded; one the session knows already is left as it is.
 */
public class StrategyReceiver implements StasMessageListener<STASContractDate> {

    private final JSession session;

    public StrategyReceiver(JSession session) {
        this.session = session;
        // Registering on the shared handler means every instance hears every connection, so
        // newObject filters by this session's own connection.
        STASContractDate.MESSAGE_HANDLER.addListener(this);
    }

    @Override
    public void newObject(STASContractDate d, StasConnection connection) {
        List<Externals> externals = d.getExternals();
        // A contract date with fewer than two externals is not a strategy and is ignored here.
        if (connection != session.getStasConnection() || externals == null || externals.size() < 2) {
            return;
        }
        // Without a tradable id, the id is assembled from exchange, commodity and date; for
        // example, EX, CC and D give EX/CC/D.
        String id = d.getTradableId() != null ? d.getTradableId()
                : d.getExchangeName() + "/" + d.getCommodityName() + "/" + d.getContractDate();
        if (session.getRefDataManager().getTradable(id) != null) {
            return; // known already (e.g. the answer to a strategy the session asked for)
        }
        JExchange exchange = session.getRefDataManager().getExchange(d.getExchangeName());
        // A missing exchange gives a null commodity, which the check after the loop treats as a
        // discard.
        Commodity commodity = exchange == null ? null : exchange.getCommodity(d.getCommodityName());
        List<Leg> legs = new ArrayList<Leg>();
        for (Externals e : externals) {
            Tradable t = session.getRefDataManager().getTradable(legId(e));
            if (t == null) {
                // A null commodity marks the whole strategy for discarding, and the break stops at
                // the first unresolved leg.
                commodity = null;
                break;
            }
            // Any leg side other than SELL_SIDE becomes a buy.
            legs.add(new Leg(t, e.getLegSide() == Externals.LegSide.SELL_SIDE ? Side.SELL : Side.BUY, e.getRatio()));
        }
        if (commodity == null) {
            session.onTradableDiscarded();
            return;
        }
        // The leg list cannot be empty here: there were at least two externals and every one of
        // them resolved.
        Tradable lead = legs.get(0).getTradable();
        // The message's tick value wins; the first leg's value is the fallback.
        double value = d.getTickValue() != null ? d.getTickValue() : lead.getTickValue();
        HostStrategy s = new HostStrategy(id, d.getCommodityName(), commodity, d.getContractDate(), lead, value, legs);
        s.setExpiryDate(d.getExpiryDate());
        s.setLastTradeDate(d.getLastTradeDate());
        session.getRefDataManager().addTradable(s);
    }

    /** The id of a leg's tradable as the session's tradables know it. */
    private static String legId(Externals e) {
        // Legs whose contract type is C or P get a slash, the type letter and the strike appended,
        // so EX/CC/D becomes EX/CC/D/C followed by the strike; every other type keeps the
        // three-part id.
        String id = e.getExchangeName() + "/" + e.getCommodityCode() + "/" + e.getDateCode();
        String type = e.getContractType();
        return "C".equals(type) || "P".equals(type) ? id + "/" + type + e.getStrike() : id;
    }

    public static final class Leg implements StrategyLeg {
        private final Tradable tradable;
        private final Side side;
        private final int ratio;

        public Leg(Tradable tradable, Side side, int ratio) {
            this.tradable = tradable;
            this.side = side;
            this.ratio = ratio;
        }

        @Override
        public Tradable getTradable() {
            return tradable;
        }

        @Override
        public Side getBuySell() {
            return side;
        }

        @Override
        public int getVolumeRatio() {
            return ratio;
        }

        /** Host strategies carry no leg delta. */
        @Override
        public double getDelta() {
            return 0;
        }
    }

    /** A strategy of the host, priced like its first leg. */
    public static final class HostStrategy extends JTradable implements Strategy {
        /**
         * This is the receiver's own list, not a copy; it backs both the leg methods and
         * getSubObjects.
         */
        private final List<Leg> legs;

        public HostStrategy(String id, String name, Commodity commodity, String date, Tradable lead, double tickValue,
                List<Leg> legs) {
            // Takes its price format from the first leg, and its type is always STRATEGY.
            super(id, name, commodity, date, Type.STRATEGY, lead.getPriceFormat(), tickValue);
            this.legs = legs;
        }

        @Override
        public int getLegCount() {
            return legs.size();
        }

        @Override
        public StrategyLeg getLeg(int index) {
            return legs.get(index);
        }

        @Override
        public int getSubObjectCount() {
            return legs.size();
        }

        @Override
        public AbstractList<Tradable> getSubObjects() {
            // Each call builds a read-only view that maps each leg to its tradable; the view
            // follows the list rather than copying it.
            return new AbstractList<Tradable>() {
                @Override
                public Tradable get(int index) {
                    return legs.get(index).getTradable();
                }

                @Override
                public int size() {
                    return legs.size();
                }
            };
        }

        @Override
        public boolean isCategory(StrategyCategory category) {
            // No category test ever succeeds for a host strategy.
            return false;
        }

        /** No colour of its own. */
        @Override
        public Color getColor() {
            return null;
        }
    }
}
