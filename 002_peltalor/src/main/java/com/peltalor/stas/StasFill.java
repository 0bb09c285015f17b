/*
 * Fill report message, type code 18. The codec sends every instance field in name order after
 * ContractMessage's, whether or not it has a getter. So setter-only fields such as password,
 * stationNo and legDefinitionId travel too. Unset ints go out as 0, and unset strings and dates as
 * NULL.
 */
package com.peltalor.stas;

import java.util.Date;

/**
 * A fill of an order as the host reports it. The same message carries a fill sent in over a
 * control connection (with the sender's credentials and station) and a leg of an OCO strategy
 * order (leg index and definition id).
 */
public class StasFill extends ContractMessage {

    public static final StasMessageHandler<StasFill> MESSAGE_HANDLER = new StasMessageHandler<StasFill>(StasFill.class);

    private String fillId;
    private String orderId;
    private String orderPatsId;
    private String contractName;
    private String traderAccount;
    /**
     * An enum, sent as its class name plus its constant name.
     */
    private StasSide side;
    private int lots;
    private String price;
    private String fillType;
    /**
     * Kept apart from fillType. The two setFillType overloads write different fields, and
     * getFillType returns only the String one.
     */
    private int fillTypeId;
    /**
     * Dates travel as millisecond times and come back as plain java.util.Date objects.
     */
    private Date fillDate;
    private Date receivedDate;
    private int legIndex;
    private int legDefinitionId;
    private String userName;
    /**
     * StasCodec.describe prints this field as *** because its name contains "password".
     */
    private String password;
    private String stationNo;
    private int deskNo;
    private String locationCode;
    private String applicationCode;

    public void setFillType(String fillType) {
        this.fillType = fillType;
    }

    /** Sets the fill type by its id (1 normal, 2 external, 5 retained). */
    public void setFillType(int fillTypeId) {
        this.fillTypeId = fillTypeId;
    }

    public String getFillId() {
        return fillId;
    }

    public void setFillId(String fillId) {
        this.fillId = fillId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /** The PATS id of the filled order; a session hub sends it as the order id. */
    public String getOrderPatsId() {
        // Example: with orderPatsId null and orderId "A1" this returns "A1"; after
        // setOrderPatsId("P9") it returns "P9".
        return orderPatsId != null ? orderPatsId : orderId;
    }

    public void setOrderPatsId(String orderPatsId) {
        this.orderPatsId = orderPatsId;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public String getTraderAccount() {
        return traderAccount;
    }

    public void setTraderAccount(String traderAccount) {
        this.traderAccount = traderAccount;
    }

    public StasSide getSide() {
        return side;
    }

    public void setSide(StasSide side) {
        this.side = side;
    }

    public int getLots() {
        return lots;
    }

    public void setLots(int lots) {
        this.lots = lots;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getFillType() {
        return fillType;
    }

    public void setFillTypeId(int fillTypeId) {
        this.fillTypeId = fillTypeId;
    }

    public Date getFillDate() {
        return fillDate;
    }

    public void setFillDate(Date fillDate) {
        this.fillDate = fillDate;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public void setLegIndex(int legIndex) {
        this.legIndex = legIndex;
    }

    public void setLegDefinitionId(int legDefinitionId) {
        this.legDefinitionId = legDefinitionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setStationNo(String stationNo) {
        this.stationNo = stationNo;
    }

    public void setDeskNo(int deskNo) {
        this.deskNo = deskNo;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public void setApplicationCode(String applicationCode) {
        this.applicationCode = applicationCode;
    }
}
