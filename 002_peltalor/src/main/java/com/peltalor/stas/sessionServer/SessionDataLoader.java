/*
 * Converts the session's reference data into STAS messages, caches them in static lists, and
 * replays them to each client that logs on. init fills the caches in a fixed order: trader
 * accounts, exchanges (which also collect order types), contracts, then contract dates. Each
 * builder takes sequence numbers from the server as it goes. sendInitialData then sends a logon
 * record with feature flags, every cached list, the order types for the client's kind, the
 * session's current orders with their sub-orders, and a completion marker. The caches are static,
 * so all loaders share them, and the sending methods rely on init having run first.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Commodity;
import com.peltalor.api.DailyPrompt;
import com.peltalor.api.Exchange;
import com.peltalor.api.Future;
import com.peltalor.api.Option;
import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderType;
import com.peltalor.api.Session;
import com.peltalor.api.Side;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyLeg;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.japi.JCommodity;
import com.peltalor.api.japi.JOrderType;
import com.peltalor.api.japi.JTradable;
import com.peltalor.stas.Externals;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasClientConnection;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasContract;
import com.peltalor.stas.StasCurrency;
import com.peltalor.stas.StasExchange;
import com.peltalor.stas.StasInitialDataComplete;
import com.peltalor.stas.StasLogonData;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasOrderType;
import com.peltalor.stas.StasOrdersComplete;
import com.peltalor.stas.StasTraderAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * Loads static and the client-specific dynamic data and sends them.
 */
public class SessionDataLoader {

    /**
     * Static caches shared by every loader instance. init only appends to them, so running it
     * twice stores each entry twice and sends each one twice.
     */
    private static List<StasMessage> traderAccounts;
    private static List<StasExchange> exchanges;
    private static List<StasContract> contracts;
    private static List<STASContractDate> contractDates;
    private static List<StasCurrency> currencies;
    /**
     * Order types for ordinary clients. orderTypesBrokerClient below holds these plus the entries
     * kept only for broker clients.
     */
    private static List<StasMessage> orderTypesNormal;
    private static List<StasMessage> orderTypesBrokerClient;

    /**
     * Taken from the server at construction and read for reference data, order lists and feature
     * flags.
     */
    private Session session;
	private StasSessionServer server;

    static {

        // Created once when the class loads and never reset here, so their contents outlive any
        // single loader instance.
        traderAccounts = new LinkedList<StasMessage>();
        exchanges = new LinkedList<StasExchange>();
        contracts = new LinkedList<StasContract>();
        contractDates = new LinkedList<STASContractDate>();
        currencies = new LinkedList<StasCurrency>();
        orderTypesNormal = new LinkedList<StasMessage>();
        orderTypesBrokerClient = new LinkedList<StasMessage>();
    }

    /**
     * The server's session is read once here, so a session change on the server afterwards is not
     * seen by this loader.
     */
    public SessionDataLoader(StasSessionServer server) {
    	this.server = server;
        session = server.getSession();
    }

    /**
     * The call order fixes the sequence numbers. Trader accounts get the first numbers, then
     * contracts, then contract dates, because each builder asks the server for the next number as
     * it builds. Exchanges and order types take no number.
     */
    public void init() {
        loadTraderAccounts();
        loadExchanges();
        loadContracts();
        loadContractDates();
    }

    /**
     * Builds one contract per commodity of each exchange. An exchange with a null commodity model
     * is skipped instead of failing.
     */
    private void loadContracts() {
        ListModel exchangeModel = session.getReferenceData().getExchanges();
        for (int i = 0; i < exchangeModel.getSize(); i++) {
            Exchange exch = (Exchange) exchangeModel.getElementAt(i);
            ListModel comms = exch.getCommodities();
            if (comms == null) {
                continue;
            }
            for (int j = 0; j < comms.getSize(); j++) {
                Commodity comm = (Commodity) comms.getElementAt(j);
                // Contracts are appended in exchange order, then commodity order, and clients
                // receive them in that order.
                contracts.add(buildContract(comm));
            }
        }
    }

    private StasContract buildContract(Commodity comm) {
        StasContract c = new StasContract();
        c.setName(comm.getName());
        c.setDescription(comm.getDescription());
        // Tick size and value come from the commodity's future settings. buildContractDate later
        // sends a date's own values only when they differ from these.
        c.setTickSize(comm.getTickSize(Tradable.Type.FUTURE));
        c.setTickValue(comm.getTickValue(Tradable.Type.FUTURE));
        c.setPriceFormat(comm.getPriceFormat());
        c.setExchangeName(comm.getExchange().getName());
        c.setSequenceNumber(server.getNextSequenceNumber());
        // The cast assumes every commodity is a JCommodity; any other implementation throws
        // ClassCastException here.
        c.setCommodityId(((JCommodity) comm).getCommodityId());
        return c;
    }

    /**
     * Walks the same exchange and commodity models as loadContracts and visits futures, options,
     * strategies and daily prompts in that order, so the dates of one commodity are numbered in
     * that type order. The values returned by the builder are ignored.
     */
    private void loadContractDates() {
        ListModel exchangeModel = session.getReferenceData().getExchanges();
        for (int i = 0; i < exchangeModel.getSize(); i++) {
            Exchange exch = (Exchange) exchangeModel.getElementAt(i);
            ListModel comms = exch.getCommodities();
            if (comms == null) {
                continue;
            }
            for (int j = 0; j < comms.getSize(); j++) {
                Commodity comm = (Commodity) comms.getElementAt(j);
                // buildContractDate stores each date it builds in contractDates
                ListModel futures = comm.getTradables(Tradable.Type.FUTURE);
                for (int k = 0; k < futures.getSize(); k++) {
                    buildContractDate((Future) futures.getElementAt(k));
                }
                ListModel options = comm.getTradables(Tradable.Type.OPTION);
                for (int k = 0; k < options.getSize(); k++) {
                    buildContractDate((Option) options.getElementAt(k));
                }
                ListModel straties = comm.getTradables(Tradable.Type.STRATEGY);
                for (int k = 0; k < straties.getSize(); k++) {
                    buildContractDate((Strategy) straties.getElementAt(k));
                }
                ListModel dailyPrompts = comm.getTradables(Tradable.Type.DAILY_PROMPTS);
                for (int k = 0; k < dailyPrompts.getSize(); k++) {
                    buildContractDate((DailyPrompt) dailyPrompts.getElementAt(k));
                }
            }
        }
    }

    /**
     * Builds one contract date message, adds it to the shared contractDates list and returns it.
     * When a strategy has a leg of unknown kind, it returns null and adds nothing, although a
     * sequence number has already been taken by then.
     */
    STASContractDate buildContractDate(Tradable f) {

        STASContractDate fd = new STASContractDate();
        fd.setExchangeName(f.getExchange().getName());
        fd.setCommodityName(f.getCommodity().getName());
        fd.setSequenceNumber(server.getNextSequenceNumber());
        List<Externals> l = null;

        // The extra type check keeps a strategy that is also a Future out of this branch, so it
        // reaches strategyExternals instead. A tradable of none of the four kinds leaves the
        // externals list null.
        if (f instanceof Future && f.getType() != Tradable.Type.STRATEGY) {
            l = futureExternals((Future) f);
        } else if (f instanceof Option) {
            l = optionExternals((Option) f);
        } else if (f instanceof Strategy) {
            l = strategyExternals((Strategy) f);
            if (l == null) {
                return null;
            }
        } else if (f instanceof DailyPrompt) {
            l = dailyPromptExternals((DailyPrompt) f);
        }

        fd.setExternals(l);
        // A missing currency is sent as null instead of throwing.
        fd.setCurrency(f.getCurrency() == null ? null : f.getCurrency().getCode());

        // Only values that differ from the commodity's future defaults are sent
        if (f.getTickValue() != f.getCommodity().getTickValue(Tradable.Type.FUTURE)) {
            fd.setTickValue(f.getTickValue());
        }

        // The values are compared with != directly. Example: if the commodity's future tick size
        // is 0.5 and an option's is 0.25, the option sends 0.25; an option at 0.5 leaves the field
        // unset.
        if (f.getTickSize() != f.getCommodity().getTickSize(Tradable.Type.FUTURE)) {
            fd.setTickSize(f.getTickSize());
        }
        fd.setExpiryDate(f.getExpiryDate());
        fd.setLastTradeDate(f.getLastTradeDate());
        fd.setContractDate(f.getContractDate());

        // Tradables of other implementations are sent without a tradable id.
        if (f instanceof JTradable) {
            fd.setTradableId(((JTradable) f).getTradableId());
        }
        contractDates.add(fd);
        return fd;
    }

    private List<Externals> optionExternals(Option option) {
        // Single-leg externals: one entry at index 0, with the tradable's code as the contract
        // type.
        Externals e = new Externals(0, option.getExchange().getName());
        List<Externals> l = new ArrayList<Externals>();
        populateOption(e, option, false);
        l.add(e);
        return l;
    }

    /**
     * tickDateModel picks which field receives the tradable code. Leg 0 of a strategy puts it in
     * the first-leg type; every other caller puts it in the contract type. The strike is set in
     * both cases.
     */
    private void populateOption(Externals e, Option option, boolean tickDateModel) {

        e.setCommodityCode(option.getCommodity().getCode());
        e.setDateCode(option.getDateCode());
        String code = tradableCode(option);
        if (tickDateModel) {
            e.setFirstLegType(code);
        } else {
            e.setContractType(code);
        } e.setStrike(option.getStrike());
    }

    /**
     * Same as populateOption but without a strike; populateDailyPrompt below repeats this logic
     * for daily prompts.
     */
    private void populateFuture(Externals e, Future future, boolean tickDateMode) {

        e.setCommodityCode(future.getCommodity().getCode());
        e.setDateCode(future.getDateCode());
        String code = tradableCode(future);
        if (tickDateMode) {
            e.setFirstLegType(code);
        } else {
            e.setContractType(code);
        }
    }

    private void populateDailyPrompt(Externals e, DailyPrompt future, boolean tickDateMode) {

        e.setCommodityCode(future.getCommodity().getCode());
        e.setDateCode(future.getDateCode());
        String code = tradableCode(future);
        if (tickDateMode) {
            e.setFirstLegType(code);
        } else {
            e.setContractType(code);
        }
    }

    private List<Externals> futureExternals(Future future) {
        Externals e = new Externals(0, future.getExchange().getName());
        List<Externals> l = new ArrayList<Externals>();
        populateFuture(e, future, false);
        l.add(e);
        return l;
    }

    /**
     * Same single-entry shape as futureExternals, for a daily prompt.
     */
    private List<Externals> dailyPromptExternals(DailyPrompt future) {
        Externals e = new Externals(0, future.getExchange().getName());
        List<Externals> l = new ArrayList<Externals>();
        populateDailyPrompt(e, future, false);
        l.add(e);
        return l;
    }

    /**
     * Builds one entry per leg, indexed by leg position. Leg 0 carries the strategy's own code as
     * its contract type and its leg's code as the first-leg type; later legs carry their own code
     * as the contract type. Example: a two-future strategy of subtype 3 gives leg 0 contract type
     * "B" with first-leg type "F", and leg 1 contract type "F". Each entry also takes the leg's
     * volume ratio and side.
     */
    private List<Externals> strategyExternals(Strategy strategy) {
        List<Externals> l = new ArrayList<Externals>();


        for (int i = 0; i < strategy.getSubObjectCount(); i++) {
            Externals e = new Externals(i, strategy.getExchange().getName());
            StrategyLeg b = strategy.getLeg(i);
            Tradable t = b.getTradable();

            if (i == 0) {
                e.setContractType(tradableCode(strategy));
            }

            if (t instanceof Future) {
                populateFuture(e, (Future) t, i == 0);
            } else if (t instanceof Option) {
                populateOption(e, (Option) t, i == 0);
            } else if (t instanceof DailyPrompt) {
                populateDailyPrompt(e, (DailyPrompt) t, i == 0);
            } else {
                // A leg that is not a future, option or daily prompt abandons the whole strategy,
                // including legs already built. The null makes buildContractDate drop the date.
                System.out.println("Can't find strategy leg " + i + " " + strategy.getFullDisplayName());
                return null;
            }

            Externals.LegSide lSide = toLegSide(b.getBuySell());
            e.setRatio(b.getVolumeRatio(), lSide);
            l.add(e);
        }
        return l;
    }

    /**
     * Any value other than BUY, including null, maps to the sell side.
     */
    private Externals.LegSide toLegSide(Side buySell) {
        if (buySell == Side.BUY) {
            return Externals.LegSide.BUY_SIDE;
        } else {
            return Externals.LegSide.SELL_SIDE;
        }
    }

    /**
     * Maps type and subtype to the one- or two-letter code sent to clients. Options with subtype 0
     * give "C" and any other subtype gives "P". Unlisted strategy subtypes, daily prompt subtypes
     * other than 0 and 1, and any other type all fall through to the final "E".
     */
    private String tradableCode(Tradable future) {
        if (future.getType() == Tradable.Type.FUTURE) {
            return "F";
        } else if (future.getType() == Tradable.Type.OPTION) {
            if (future.getSubType() == 0) {
                return "C";
            } else {
                return "P";
            }
        } else if (future.getType() == Tradable.Type.STRATEGY) {
            switch (future.getSubType()) {
                case (3): {
                    return "B";
                }
                case (5): {
                    return "Y";
                }
                case (17): {
                    return "W";
                }
                case (33): {
                    return "S";
                }
                case (8): {
                    return "E";
                }
                case (26): {
                    return "O";
                }
                case (107): {
                    return "E";
                }
                // Breaking here leaves an unlisted strategy subtype on the "E" returned at the
                // end.
                default: {
                    break;
                }
            }
        } else if (future.getType() == Tradable.Type.DAILY_PROMPTS) {
            if (future.getSubType() == 0) {
                return "Fd";
            }
            if (future.getSubType() == 1) {
                return "Fr";
            }
        }
        return "E";
    }

    /**
     * Order types are gathered per exchange in the same pass, so their order in both lists follows
     * exchange order.
     */
    private void loadExchanges() {


        ListModel exchangeModel = session.getReferenceData().getExchanges();
        for (int i = 0; i < exchangeModel.getSize(); i++) {
            StasExchange exch = new StasExchange();
            Exchange sourceExch = (Exchange) exchangeModel.getElementAt(i);
            exch.setName(sourceExch.getName());
            exch.setIsoCode(sourceExch.getISOCode());
            mapExchangeBehaviour(sourceExch, exch);
            exchanges.add(exch);
            loadOrderTypes(sourceExch);
        }
    }

    /**
     * Behaviours other than the six listed leave the behaviour code unset.
     */
    private static void mapExchangeBehaviour(Exchange src, StasExchange dst) {
        if (src.getExchangeBehaviour() == Exchange.ExchangeBehaviour.CME) {
            dst.setBehaviourCode("E");
        } else if (src.getExchangeBehaviour() == Exchange.ExchangeBehaviour.LME) {
            dst.setBehaviourCode("L");
        } else if (src.getExchangeBehaviour() == Exchange.ExchangeBehaviour.FX) {
            dst.setBehaviourCode("F");
        } else if (src.getExchangeBehaviour() == Exchange.ExchangeBehaviour.TGE) {
            dst.setBehaviourCode("T");
        } else if (src.getExchangeBehaviour() == Exchange.ExchangeBehaviour.TDEXPLUS) {
            dst.setBehaviourCode("X");
        } else if (src.getExchangeBehaviour() == Exchange.ExchangeBehaviour.CTP) {
            dst.setBehaviourCode("Y");
        }
    }

    /**
     * Copies each order type of the exchange into a message tagged with the exchange name, then
     * files it in one or both client lists.
     */
    private void loadOrderTypes(Exchange sourceExch) {
        ListModel orderTypesList = sourceExch.getOrderTypes();
        for (int j = 0; j < orderTypesList.getSize(); j++) {
            StasOrderType stasOT = new StasOrderType();
            OrderType orderType = (OrderType) orderTypesList.getElementAt(j);
            stasOT.setOrderTypeId(orderType.getOrderTypeId());
            stasOT.setExchangeName(sourceExch.getName());
            stasOT.setNumDatesRequired(orderType.getNumDatesReqd());
            stasOT.setNumPricesRequired(orderType.getNumPricesReqd());
            stasOT.setOrderTypeName(orderType.getOrderType());
            stasOT.setSynthetic(orderType.isSynthetic());
            stasOT.setTimeTriggered(orderType.isTimeTriggered());
            stasOT.setTicketTypeId(orderType.getTicketTypeId());
            stasOT.setNumVolumesRequired(orderType.getNumVolumesReqd());
            stasOT.setNumDatesRequired(orderType.getNumDatesReqd());
            stasOT.setMultiDayOrder(orderType.isMultiDayOrder());
            stasOT.setStop(orderType.isStop());

            // The description is copied only from JOrderType instances whose description is
            // non-null; otherwise it stays unset.
            if (orderType instanceof JOrderType &&
                    ((JOrderType) orderType).getDescription() != null) {
                stasOT.setDescription(((JOrderType) orderType).getDescription());
            }

            // Order type 202 is only sent to broker clients
            if (orderType.getOrderTypeId() == 202) {
                orderTypesBrokerClient.add(stasOT);
            } else {
                orderTypesNormal.add(stasOT);
                orderTypesBrokerClient.add(stasOT);
            }

        }
    }

    /**
     * Every account is sent as enabled, whatever its state in the reference data, and each takes
     * the next sequence number.
     */
    private void loadTraderAccounts() {
        ListModel refModel = session.getReferenceData().getTraderAccounts();
        for (int i = 0; i < refModel.getSize(); i++) {
            TraderAccount t = (TraderAccount) refModel.getElementAt(i);
            StasTraderAccount ta = new StasTraderAccount();
            ta.setTraderName(t.getTraderName());
            ta.setAccountType(t.getAccountType());

            ta.setAccountName(t.getAccountName());
            ta.setSequenceNumber(server.getNextSequenceNumber());
            ta.setEnabled(true);
            traderAccounts.add(ta);
        }
    }

    /**
     * Assumes init has already filled the caches; otherwise the client gets only logon data,
     * orders and the completion marker. The connection must be a StasClientConnection, or the cast
     * throws before anything is sent. Messages go out as logon data, accounts, exchanges,
     * contracts, contract dates, order types, pending orders, sent orders, and finally
     * StasInitialDataComplete.
     */
    public void sendInitialData(StasConnection c, String userRef) {
        StasClientConnection myClient = (StasClientConnection) c;
        StasLogonData ld = new StasLogonData();
        ld.setUserId(userRef);
        ld.setLogonMessage(session.getReferenceData().getLogonStatus().getMessage());
        // Logon data takes a fresh sequence number on each call, so every logon advances the
        // server's counter.
        ld.setSequenceNumber(server.getNextSequenceNumber());
        ld.setLoginTime(new Date());

		// The flags must be set before the send below, because the logon message is sent only
		// once.
		applyFlags(ld);

		c.send(ld);
		for (StasMessage t : traderAccounts) {
            if (t instanceof StasOrdersComplete)
            {
                System.out.println("rdlc");
            }
            c.send(t);
        }
        for (StasExchange s : exchanges) {
            c.send(s);
        }
        for (StasContract s : contracts) {
            c.send(s);
        }
        for (STASContractDate s : contractDates) {
            c.send(s);
        }

        // Broker clients receive the broker list, which holds every order type. Other clients
        // receive the list without the broker-only entries.
        if (myClient.isBrokerClient()) {
            for (StasMessage t : orderTypesBrokerClient) {
                if (t instanceof StasOrdersComplete)
                {
                    System.out.println("rdlc");
                }
                c.send(t);
            }
        } else {
            for (StasMessage t : orderTypesNormal) {
                if (t instanceof StasOrdersComplete)
                {
                    System.out.println("rdlc");
                }
                c.send(t);
            }
        }

        // Orders still to be sent go out before sent ones, and each order's sub-orders follow it.
        ListModel toSend = session.getOrderManager().getOrdersToSend();
        ListModel sent = session.getOrderManager().getSentOrders();

        sendOrdersFrom(myClient, toSend);
        sendOrdersFrom(myClient, sent);

        c.send(new StasInitialDataComplete());
    }

    /**
     * The model passed is always a fresh empty one, so no order info is sent and the client
     * receives only the StasOrdersComplete marker.
     */
    public void sendOrders(StasClientConnection myClient) {

        sendOrdersFrom(myClient, emptyModel());
        myClient.send(new StasOrdersComplete());
    }

    /**
     * Only one level of sub-orders is visited; sub-orders of sub-orders are not sent. An order
     * with no fills sends nothing itself, but its sub-orders are still sent.
     */
    private void sendOrdersFrom(StasClientConnection myClient, ListModel toSend) {
        for (int i = 0; i < toSend.getSize(); i++) {
            Order order = (Order) toSend.getElementAt(i);
            sendOrderInfos(myClient, order);
            if (order.getSubObjectCount() > 0) {
                for (Order subOrder : order.getSubObjects()) {
                    sendOrderInfos(myClient, subOrder);
                }
            }
        }
    }

    /**
     * Sends one message per entry in the order's fill model, built by OrderRouter with the
     * client's broker status. Entries for which it returns null are skipped.
     */
    private void sendOrderInfos(StasClientConnection myClient, Order order) {
        ListModel fillModel = order.getFillModel();
        for (int j = 0; j < fillModel.getSize(); j++) {
            OrderData lastJapiData = (OrderData) fillModel.getElementAt(j);
            StasOrderInfo soi = OrderRouter.buildOrderInfo(order, lastJapiData, myClient.isBrokerClient());
			if (soi != null)
			{
				myClient.send(soi);
			}
        }
    }

    /**
     * Returns a new model on each call, so no two callers share one.
     */
    public ListModel emptyModel() {
        return new DefaultListModel();
    }

	// Copies the session's enabled feature flags into the logon data
	private void applyFlags(StasLogonData ld) {
		if (session.isFeatureEnabled(22) || session.isFeatureEnabled(4))
		{
			ld.setManualFillsAllowed(true);
		}
		if (session.isFeatureEnabled(33))
		{
			ld.setPriceChangesAllowed(true);
		}
		if (session.isFeatureEnabled(21))
		{
			ld.setBrokerClientAllowed(true);
		}
		if (session.isFeatureEnabled(26))
		{
			ld.setStrategyTradingAllowed(true);
		}
		if (session.isFeatureEnabled(1))
		{
			ld.setBillingFieldsAllowed(true);
		}
		if (session.isFeatureEnabled(23))
		{
			ld.setAccountCreationAllowed(true);
		}
		if (session.isFeatureEnabled(29))
		{
			ld.setFxAllowed(true);
		}
		if (session.isFeatureEnabled(31))
		{
			ld.setLmeAllowed(true);
		}
		if (session.isFeatureEnabled(15))
		{
			ld.setNsmAllowed(true);
		}
		if (session.isFeatureEnabled(37))
		{
			ld.setRecordEditAllowed(true);
		}
		if (session.isFeatureEnabled(30))
		{
			ld.setFloatingWindowsAllowed(true);
		}
		if (session.isFeatureEnabled(32))
		{
			ld.setMultiResAllowed(true);
		}
		if (session.isFeatureEnabled(25))
		{
			ld.setExceptionsAllowed(true);
		}
		
		if (session.isFeatureEnabled(4))
		{
			ld.setManualFillsAllowed(true);
		}
		
		if (session.isFeatureEnabled(36))
		{
			ld.setLtfOrdersAllowed(true);
		}
		
		if (session.isFeatureEnabled(34))
		{
			ld.setExceptionalExchangesAllowed(true);
		}
		
		// Either this id or 15 above turns on NSM.
		if (session.isFeatureEnabled(16))
		{
			ld.setNsmAllowed(true);
		}
		
		if (session.isFeatureEnabled(38))
		{
			ld.setInitialPriceLoadAllowed(true);
		}
		
		// This is the last flag checked; adding a new one means adding another check in this
		// method.
		if (session.isFeatureEnabled(9))
		{
			ld.setAdditionalFeeFieldsAllowed(true);
		}
		
	}

}
