/*
 * Matches a client's list of legs against the session's strategies. Each leg is resolved to a
 * tradable. The strategies of the first leg's commodity are then searched for one with the same
 * tradables, ratios and sides in the same order. On a match, the request itself is filled in and
 * sent back; an unresolved leg or a missing match is logged and gets no reply.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Commodity;
import com.peltalor.api.DailyPrompt;
import com.peltalor.api.Exchange;
import com.peltalor.api.Future;
import com.peltalor.api.Option;
import com.peltalor.api.Session;
import com.peltalor.api.Side;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyLeg;
import com.peltalor.api.Tradable;
import com.peltalor.stas.ClientConnection;
import com.peltalor.stas.Externals;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;

import java.util.List;

import javax.swing.ListModel;

import org.apache.log4j.Logger;

/**
 * Answers the strategies clients ask for. A client asks with a {@link STASContractDate} whose
 * externals are the legs, as {@link SessionDataLoader} writes them (exchange, commodity code, date
 * code, strike, ratio and side). When the session has a strategy with exactly these legs, the
 * request goes back to the client completed with the strategy's commodity and contract date.
 */
public class StrategyRouter implements StasMessageListener<STASContractDate> {

    private static final Logger logger = Logger.getLogger(StrategyRouter.class);

    private Session session;

    public StrategyRouter(StasSessionServer server) {
        // The session is taken once, when the router is built.
        this.session = server.getSession();
        STASContractDate.MESSAGE_HANDLER.addListener(this);
    }

    public void newObject(STASContractDate request, StasConnection c) {
        List<Externals> legs = request.getExternals();
        // Only client connections are served, and fewer than two legs do not make a strategy
        // request.
        if (!(c instanceof ClientConnection) || legs == null || legs.size() < 2) {
            return;
        }
        Tradable[] tradables = new Tradable[legs.size()];
        for (int j = 0; j < legs.size(); j++) {
            tradables[j] = findLeg(legs.get(j));
            if (tradables[j] == null) {
                logger.warn("strategy leg " + j + " not found: " + legs.get(j));
                return;
            }
        }
        Strategy strategy = findStrategy(tradables, legs);
        if (strategy == null) {
            logger.warn("no strategy with the legs " + legs);
            return;
        }
        // The request object is changed in place and sent back on the same connection.
        request.setExchangeName(strategy.getExchange().getName());
        request.setCommodityName(strategy.getCommodity().getName());
        request.setContractDate(strategy.getContractDate());
        c.send(request);
    }

    private Strategy findStrategy(Tradable[] tradables, List<Externals> legs) {
        // Only the first leg's commodity is searched, so a strategy filed under another commodity
        // is never found.
        ListModel strategies = tradables[0].getCommodity().getTradables(Tradable.Type.STRATEGY);
        for (int i = 0; i < strategies.getSize(); i++) {
            Strategy s = (Strategy) strategies.getElementAt(i);
            // The leg count must match first; after that, legs are compared index by index, so a
            // request for A buy then B sell does not match a strategy listing B sell then A buy.
            if (s.getSubObjectCount() != tradables.length) {
                continue;
            }
            boolean same = true;
            for (int j = 0; j < tradables.length && same; j++) {
                StrategyLeg leg = s.getLeg(j);
                // Any side other than BUY is taken as SELL_SIDE.
                Externals.LegSide side = leg.getBuySell() == Side.BUY ? Externals.LegSide.BUY_SIDE
                        : Externals.LegSide.SELL_SIDE;
                // Tradables are compared by identity, so the strategy's leg must be the very
                // object findLeg returned.
                same = leg.getTradable() == tradables[j] && leg.getVolumeRatio() == legs.get(j).getRatio()
                        && side == legs.get(j).getLegSide();
            }
            if (same) {
                return s;
            }
        }
        return null;
    }

    private Tradable findLeg(Externals leg) {
        Exchange exchange = session.getPriceSource().getExchange(leg.getExchangeName());
        if (exchange == null) {
            return null;
        }
        ListModel commodities = exchange.getCommodities();
        for (int i = 0; i < commodities.getSize(); i++) {
            Commodity commodity = (Commodity) commodities.getElementAt(i);
            // Commodities are matched by code, not by name; when no tradable matches in one
            // commodity, the search goes on to the next commodity with the same code.
            if (!commodity.getCode().equals(leg.getCommodityCode())) {
                continue;
            }
            ListModel tradables = commodity.getTradables();
            Tradable found = null;
            for (int j = 0; j < tradables.getSize(); j++) {
                Tradable t = (Tradable) tradables.getElementAt(j);
                if (leg.getDateCode() != null && leg.getDateCode().equals(dateCode(t))) {
                    // An option must also match the strike and is returned at once; the first
                    // non-option with the date code is kept, and it is returned only after the
                    // whole commodity has been scanned.
                    if (t instanceof Option) {
                        if (((Option) t).getStrike() == leg.getStrike()) {
                            return t;
                        }
                    } else if (found == null) {
                        found = t;
                    }
                }
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String dateCode(Tradable t) {
        if (t instanceof Future) {
            return ((Future) t).getDateCode();
        } else if (t instanceof Option) {
            return ((Option) t).getDateCode();
        } else if (t instanceof DailyPrompt) {
            return ((DailyPrompt) t).getDateCode();
        }
        // Other tradable types get a null date code and never match, since the leg's date code
        // must be non-null.
        return null;
    }
}
