/*
 * Message for a new order. init fills the identity, account, contract and side that every order
 * needs, and the optional setters add protection, trailing, cash, minimum-quantity and give-up
 * details. patsId, account and senderLocationID are inherited fields written directly, while user,
 * order type and apim go through inherited setters. The order specification travels only in
 * memory, as a transient field.
 */
package com.peltalor.stas;

import com.peltalor.api.OrderSpecification;
import com.peltalor.api.PriceInjectionModel;

/**
 * A new order.
 */
public class StasOrder extends AbstractStasOrderObject {

    public static final StasMessageHandler<StasOrder> MESSAGE_HANDLER = new StasMessageHandler<StasOrder>(StasOrder.class);

    private String exchangeName;
    private String commodityName;
    private String contractDate;
    private StasSide side;
    private int baseOrderType;
    /**
     * Stored exactly as passed, not copied, so later changes to the caller's array show in the
     * message.
     */
    private StasProtectionLeg[] protectionLegs;
    private int protectionType;
    /**
     * Distances, tick size, cash amounts and quantities are kept as strings exactly as given;
     * nothing here parses or checks them.
     */
    private String stopDistance;
    private String tickSize;
    private String trailDistance;
    private String againstActualsDetails;
    private String cashReference;
    private String cashPrice;
    private String cashQuantity;
    private String cashIndicator;
    private String minimumQuantity;
    private String giveUpFirm;
    private String giveUpAccount;
    private String triggerCondition;
    /**
     * Transient, so any serialization that honours the keyword leaves it out. On the receiving
     * side getOrderSpecification returns null until setOrderSpecification is called.
     */
    private transient OrderSpecification orderSpecification;

    /**
     * Sets the fields every new order has.
     *
     * @param commodityName name of the tradable's contract (commodity)
     */
    public void init(String patsId, String user, String accountId, String orderTypeName, String exchangeName,
            String commodityName, String contractDate, StasSide side, String senderLocationID, PriceInjectionModel apim) {
        // None of these assignments depends on another, so calling init a second time simply
        // overwrites all ten values.
        this.patsId = patsId;
        setUser(user);
        this.account = accountId;
        setOrderType(orderTypeName);
        this.exchangeName = exchangeName;
        this.commodityName = commodityName;
        this.contractDate = contractDate;
        this.side = side;
        this.senderLocationID = senderLocationID;
        setApim(apim);
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public String getContractDate() {
        return contractDate;
    }

    public StasSide getSide() {
        return side;
    }

    public void setBaseOrderType(int baseOrderType) {
        this.baseOrderType = baseOrderType;
    }

    public void setProtectionLegs(StasProtectionLeg[] protectionLegs) {
        this.protectionLegs = protectionLegs;
    }

    public void setProtectionType(int protectionType) {
        this.protectionType = protectionType;
    }

    public void setStopDistance(String stopDistance) {
        this.stopDistance = stopDistance;
    }

    public void setTickSize(String tickSize) {
        this.tickSize = tickSize;
    }

    public void setTrailDistance(String trailDistance) {
        this.trailDistance = trailDistance;
    }

    public void setAgainstActualsDetails(String againstActualsDetails) {
        this.againstActualsDetails = againstActualsDetails;
    }

    public void setCashReference(String cashReference) {
        this.cashReference = cashReference;
    }

    public void setCashPrice(String cashPrice) {
        this.cashPrice = cashPrice;
    }

    public void setCashQuantity(String cashQuantity) {
        this.cashQuantity = cashQuantity;
    }

    public void setCashIndicator(String cashIndicator) {
        this.cashIndicator = cashIndicator;
    }

    public void setMinimumQuantity(String minimumQuantity) {
        this.minimumQuantity = minimumQuantity;
    }

    public void setGiveUpFirm(String giveUpFirm) {
        this.giveUpFirm = giveUpFirm;
    }

    public void setGiveUpAccount(String giveUpAccount) {
        this.giveUpAccount = giveUpAccount;
    }

    /**
     * No setter exists in this class, so this stays null unless the field is filled by means
     * outside this class's methods.
     */
    public String getTriggerCondition() {
        return triggerCondition;
    }

    public OrderSpecification getOrderSpecification() {
        return orderSpecification;
    }

    public void setOrderSpecification(OrderSpecification orderSpecification) {
        this.orderSpecification = orderSpecification;
    }
}
