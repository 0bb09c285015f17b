/*
 * Holds three fixed lists of field descriptions, one for each filter value that MetaDataQuery
 * names, and a metaDataList field that carries the list for the client. The static arrays are
 * shared by every reply, so a change to one of their elements shows in every later reply that uses
 * them.
 */
package com.peltalor.tools.ws.services.metadata;

import com.peltalor.tools.ws.services.dataobjects.MetaData;
import com.peltalor.tools.ws.webserver.XReply;

/**
 * The fields of the kind of data asked for.
 */
public class MetaDataReply extends XReply {

	/**
	 * The only type strings used are "String", "Integer" and "Double", and price2 is the only
	 * second price.
	 */
	public static final MetaData[] orderDataList = {
			new MetaData("orderId", "String", "Id of the order"),
			new MetaData("tempOrderId", "String", "Id the client gave the order"),
			new MetaData("tradableId", "String", "Id of the contract"),
			new MetaData("traderAccount", "String", "Trader account"),
			new MetaData("side", "String", "BUY or SELL"),
			new MetaData("orderType", "String", "Order type"),
			new MetaData("lots", "Integer", "Lots of the order"),
			new MetaData("filledLots", "Integer", "Lots filled"),
			new MetaData("price", "Double", "Price"),
			new MetaData("price2", "Double", "Second (stop) price"),
			new MetaData("state", "String", "State of the order"),
			new MetaData("reference", "String", "User reference") };

	public static final MetaData[] positionDataList = {
			new MetaData("tradableId", "String", "Id of the contract"),
			new MetaData("traderAccount", "String", "Trader account"),
			new MetaData("boughtLots", "Integer", "Lots bought"),
			new MetaData("soldLots", "Integer", "Lots sold"),
			new MetaData("netLots", "Integer", "Net position"),
			new MetaData("profit", "Double", "Profit and loss") };

	public static final MetaData[] priceDataList = {
			new MetaData("tradableId", "String", "Id of the contract"),
			new MetaData("bid", "Double", "Best bid"),
			new MetaData("bidVolume", "Integer", "Volume at the best bid"),
			new MetaData("offer", "Double", "Best offer"),
			new MetaData("offerVolume", "Integer", "Volume at the best offer"),
			new MetaData("last", "Double", "Last traded price"),
			new MetaData("high", "Double", "High of the day"),
			new MetaData("low", "Double", "Low of the day") };

	/**
	 * Starts null, since no constructor sets it.
	 */
	public MetaData[] metaDataList;
}
