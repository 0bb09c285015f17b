/*
 * Message reporting one order's state. It carries host, client, exchange and parent ids; account
 * and user; side, type and a state code; prices, lot counts, clip sizes, timings and references;
 * and a flag marking reports of past orders. Everything is plain get/set state, with the contract
 * identity inherited from ContractMessage. A nested value type interns parent order-type ids so
 * that equal ids share one object.
 */
package com.peltalor.stas;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of an order as the host reports it; reports of past orders are flagged.
 */
public class StasOrderInfo extends ContractMessage {

    public static final StasMessageHandler<StasOrderInfo> MESSAGE_HANDLER = new StasMessageHandler<StasOrderInfo>(StasOrderInfo.class);

    private String orderId;
    private String clientOrderId;
    private String exchangeOrderId;
    private String parentOrderId;
    private String traderAccount;
    private String user;
    private StasSide side;
    /**
     * orderTypeId and orderType are set independently; nothing here keeps the numeric id and the
     * name in step.
     */
    private int orderTypeId;
    private String orderType;
    /**
     * A bare int code; no constants for its values appear in this class.
     */
    private int orderState;
    /**
     * Both prices are strings carried as received; nothing here parses or compares them.
     */
    private String price;
    private String price2;
    /**
     * lots, originalLots, filledLots and fillCount are independent ints. Nothing here checks that
     * filledLots stays within lots or that fillCount tracks fills, so consumers must not assume
     * these relations hold.
     */
    private int lots;
    private int originalLots;
    private int filledLots;
    private int fillCount;
    private String timeInForce;
    /**
     * The Date fields are mutable, and the getters return the stored instance itself. Changing a
     * returned Date therefore changes this message.
     */
    private Date goodTillDate;
    private String reason;
    private String reference;
    private String bigReference;
    private int maxClipSize;
    private int minClipSize;
    private Date timeHostReceived;
    private Date timeExchangeReceived;
    private Date timeExchangeAck;
    /**
     * Defaults to false; only setReport(true) marks the message as a report of a past order.
     */
    private boolean report;

    /**
     * The type of the parent of a child order, by order type id (0 for an OCO group).
     */
    public static final class StasOrderType {

        /**
         * Inside StasOrderInfo this nested name shadows the top-level StasOrderType message class.
         * Code here must use the qualified name to reach the message class.
         */
        private static final Map<Integer, StasOrderType> TYPES = new ConcurrentHashMap<Integer, StasOrderType>();

        private int id;

        private StasOrderType() {
        }

        private StasOrderType(int id) {
            this.id = id;
        }

        public static StasOrderType getStasOrderType(int id) {
            // computeIfAbsent on the concurrent map creates at most one instance per id, so
            // concurrent callers asking for id 7 get the same object. No code here removes
            // entries, so the map grows by one entry for each distinct id seen.
            return TYPES.computeIfAbsent(id, StasOrderType::new);
        }

        public int getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            // Identity is the id alone, matching hashCode, so two instances with id 0 compare
            // equal even if they are different objects.
            return o instanceof StasOrderType && ((StasOrderType) o).id == id;
        }

        @Override
        public int hashCode() {
            // The id itself is the hash, so id 5 hashes to 5 and equal instances always share a
            // hash.
            return id;
        }

        @Override
        public String toString() {
            // Prints the bare id, so id 12 prints "12".
            return String.valueOf(id);
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public String getExchangeOrderId() {
        return exchangeOrderId;
    }

    public void setExchangeOrderId(String exchangeOrderId) {
        this.exchangeOrderId = exchangeOrderId;
    }

    public String getParentOrderId() {
        return parentOrderId;
    }

    public void setParentOrderId(String parentOrderId) {
        this.parentOrderId = parentOrderId;
    }

    public String getTraderAccount() {
        return traderAccount;
    }

    public void setTraderAccount(String traderAccount) {
        this.traderAccount = traderAccount;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public StasSide getSide() {
        return side;
    }

    public void setSide(StasSide side) {
        this.side = side;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public int getOrderState() {
        return orderState;
    }

    public void setOrderState(int orderState) {
        this.orderState = orderState;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice2() {
        return price2;
    }

    public void setPrice2(String price2) {
        this.price2 = price2;
    }

    public int getLots() {
        return lots;
    }

    public void setLots(int lots) {
        this.lots = lots;
    }

    public void setOriginalLots(int originalLots) {
        this.originalLots = originalLots;
    }

    public int getFilledLots() {
        return filledLots;
    }

    public void setFilledLots(int filledLots) {
        this.filledLots = filledLots;
    }

    public int getFillCount() {
        return fillCount;
    }

    public void setFillCount(int fillCount) {
        this.fillCount = fillCount;
    }

    public String getTimeInForce() {
        return timeInForce;
    }

    public void setTimeInForce(String timeInForce) {
        this.timeInForce = timeInForce;
    }

    public Date getGoodTillDate() {
        return goodTillDate;
    }

    public void setGoodTillDate(Date goodTillDate) {
        this.goodTillDate = goodTillDate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getBigReference() {
        return bigReference;
    }

    public void setBigReference(String bigReference) {
        this.bigReference = bigReference;
    }

    public void setMaxClipSize(int maxClipSize) {
        this.maxClipSize = maxClipSize;
    }

    public int getMinClipSize() {
        return minClipSize;
    }

    public void setMinClipSize(int minClipSize) {
        this.minClipSize = minClipSize;
    }

    public Date getTimeHostReceived() {
        return timeHostReceived;
    }

    public void setTimeHostReceived(Date timeHostReceived) {
        this.timeHostReceived = timeHostReceived;
    }

    public Date getTimeExchangeReceived() {
        return timeExchangeReceived;
    }

    public void setTimeExchangeReceived(Date timeExchangeReceived) {
        this.timeExchangeReceived = timeExchangeReceived;
    }

    public Date getTimeExchangeAck() {
        return timeExchangeAck;
    }

    public void setTimeExchangeAck(Date timeExchangeAck) {
        this.timeExchangeAck = timeExchangeAck;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }
}
