/*
 * Reference-data message describing one order type of an exchange. It carries the numeric id and
 * name, the counts of prices, dates and volumes an order of the type takes, a ticket type id, and
 * four behaviour flags. It is plain get/set state with an implicit public constructor, so every
 * field starts at its default until set. Within StasOrderInfo the same simple name refers to a
 * nested class, so code there must qualify this one.
 */
package com.peltalor.stas;

/**
 * An order type of an exchange (reference data).
 */
public class StasOrderType extends StasMessage {

    public static final StasMessageHandler<StasOrderType> MESSAGE_HANDLER = new StasMessageHandler<StasOrderType>(StasOrderType.class);

    private int orderTypeId;
    private String exchangeName;
    private String orderTypeName;
    private String description;
    /**
     * The three counts are ints that default to 0 when the sender leaves them unset; nothing here
     * checks them against the prices or dates an order actually supplies.
     */
    private int numPricesRequired;
    private int numDatesRequired;
    private int numVolumesRequired;
    private int ticketTypeId;
    /**
     * All four flags default to false until set, so a config with none set reads as an ordinary
     * type.
     */
    private boolean synthetic;
    private boolean timeTriggered;
    private boolean multiDayOrder;
    private boolean stop;

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getOrderTypeName() {
        return orderTypeName;
    }

    public void setOrderTypeName(String orderTypeName) {
        this.orderTypeName = orderTypeName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNumPricesRequired() {
        return numPricesRequired;
    }

    public void setNumPricesRequired(int numPricesRequired) {
        this.numPricesRequired = numPricesRequired;
    }

    public int getNumDatesRequired() {
        return numDatesRequired;
    }

    public void setNumDatesRequired(int numDatesRequired) {
        this.numDatesRequired = numDatesRequired;
    }

    public int getNumVolumesRequired() {
        return numVolumesRequired;
    }

    public void setNumVolumesRequired(int numVolumesRequired) {
        this.numVolumesRequired = numVolumesRequired;
    }

    public int getTicketTypeId() {
        return ticketTypeId;
    }

    public void setTicketTypeId(int ticketTypeId) {
        this.ticketTypeId = ticketTypeId;
    }

    public boolean isSynthetic() {
        return synthetic;
    }

    public void setSynthetic(boolean synthetic) {
        this.synthetic = synthetic;
    }

    public boolean isTimeTriggered() {
        return timeTriggered;
    }

    public void setTimeTriggered(boolean timeTriggered) {
        this.timeTriggered = timeTriggered;
    }

    public boolean isMultiDayOrder() {
        return multiDayOrder;
    }

    public void setMultiDayOrder(boolean multiDayOrder) {
        this.multiDayOrder = multiDayOrder;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
