/*
 * Records one version of a conditional order's data as an OrderData, built either from another
 * OrderData or from a new order's specification. Its setters are applied by ConditionalOrder to a
 * copy before that copy is pushed as the newest version.
 */
package com.peltalor.tools.conditional.orderManager;

import com.peltalor.api.Session;
import com.peltalor.api.IcebergAttributes;
import com.peltalor.api.DeactivationType;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.api.TraderAccount;
import com.peltalor.generalgui.ui.context.SessionContext;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Defines a 'frozen' copy of an order, for use by the Conditional OrderManager.
 *
 * Also implements all the common base functionality of re-usable getters/setters for all Conditional order types.
 *
 */
public class OrderSnapshot extends OrderData {

    private static final Logger logger = Logger.getLogger(OrderSnapshot.class);

    /**
     * Copies each listed field from orderInfo, but amendable fields come from the argument
     * instead; sequence and reason are not copied.
     */
    public OrderSnapshot(OrderData orderInfo, int amendability) {
        super();

        this.startTime = orderInfo.getStartTime();
        this.orderState = orderInfo.getOrderState();

        this.lots = orderInfo.getLots();
        this.patsId = orderInfo.getPATSId();
        this.user = orderInfo.getUser();

        this.price = orderInfo.getPrice();
        this.traderAccount = orderInfo.getTraderAccount();
        this.filledLots = orderInfo.getFilledLots();

        this.timeExchangeAck = orderInfo.getTimeExchangeAck();
        this.timeHostReceived = orderInfo.getTimeHostReceived();
        this.timeExchangeReceived = orderInfo.getTimeExchangeReceived();

        this.openClose = orderInfo.getOpenClose();
        this.reference = orderInfo.getReference();
        this.orderType = orderInfo.getOrderType();

        this.gtd = orderInfo.getGTD();
        this.exchangeOrderId = orderInfo.getExchangeOrderId();
        this.price2 = orderInfo.getPrice2();
        this.extraOrderFields = orderInfo.getExtraOrderFields();
        this.amendableFields = amendability;
    }

    /**
     * Starting data for a new order: queued, start time now, no fills, no GTD date, and the
     * exchange order id equal to the given PATS id. The user comes from the current session.
     */
    OrderSnapshot(OrderSpecification orderSpec, String patsOrderId, int orderAmendability) {
        Session session = SessionContext.getInstance().getSession();
        Calendar calendar = Calendar.getInstance();

        amendableFields = orderAmendability;
        startTime = calendar.getTime();
        orderState = QUEUED_STATE;
        lots = orderSpec.getLots();
        patsId = patsOrderId;
        user = session.getUser();
        exchangeOrderId = patsId;
        filledLots = 0;

        gtd = null;
        openClose = orderSpec.getOpenClose();
        reference = orderSpec.getReference();
        traderAccount = orderSpec.getTraderAccount();
        price = orderSpec.getPrice();
        price2 = orderSpec.getPrice2();
        extraOrderFields = orderSpec.getExtraOrderFields();
        orderType = orderSpec.getOrderType();
    }

    public void setOrderState(int state) {
        this.orderState = state;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public void setPrice2(Price price2) {
        this.price2 = price2;
    }

    public void setLots(int lots) {
        this.lots = lots;
    }

    public void setFilledLots(int filledLots) {
        this.filledLots = filledLots;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setOpenClose(int openClose) {
        this.openClose = openClose;
    }

    /**
     * Only sets the sequence if it is later than the current one.
     */
    public void setSequence(long sequence) {
        // Example: with 5 held, setSequence(3) leaves 5 and setSequence(8) gives 8, so a copied
        // snapshot's sequence never moves back.
        if (sequence > this.sequence) {
            this.sequence = sequence;
        }
    }

    /**
     * Return a copy of this snapshot with the reason cleared.
     */
    public OrderSnapshot copy() {
        // Calls OrderData's clone directly, not the override below that calls copy, so there is no
        // loop. The reason is cleared so that a message from one snapshot does not carry into the
        // next.
        OrderSnapshot clone = (OrderSnapshot)super.clone();
        // null the 'status/reason' message string
        clone.reason = null;

        return clone;
    }

    /**
     * Iceberg attributes are not supported; always returns null.
     */
    @Override
    public IcebergAttributes getIcebergAttributes() {
        return null;
    }

    public void setTraderAccount(TraderAccount traderAccount) {
        this.traderAccount = traderAccount;
    }

    public void setPatsId(String patsId) {
        this.patsId = patsId;
    }

    @Override
    public boolean canDeactivate(DeactivationType type) {
        return false;
    }

    @Override
    public Object clone() {
       // Routes every clone through copy, so clones also lose the reason.
       return copy();
    }

    public void setReason(String s) {
        this.reason = s;
    }

    /**
     * The time of this snapshot: when the order it describes started.
     */
    public java.util.Date getTime() {
        // ConditionalOrder uses this for its created time. Copies keep startTime, so the value
        // stays the order's start rather than when the copy was made.
        return startTime;
    }

}
