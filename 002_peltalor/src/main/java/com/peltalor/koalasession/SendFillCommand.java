/*
 * A queued command that builds one fill message and sends it on the connection the session passes
 * to apply. The message carries login details, the station, location and application codes, an
 * order id, a lot count and a price.
 */
package com.peltalor.koalasession;

import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasFill;

public class SendFillCommand extends SessionCommand {
	
	private String userName;
	private int deskNo;
	private String password;
	private String station;
	private String location;
	private String application;
	private String orderId;
	private int lots;
	private String price;
	
	/**
	 * Used alone, this leaves orderId and price null and lots 0, and those values are still copied
	 * into the fill.
	 */
	public SendFillCommand(String userName, int deskNo, String password, String stationNo, String locationMode, String applicationMode) {
		this.userName = userName;
		this.deskNo = deskNo;
		this.password = password;
		this.station = stationNo;
		this.location = locationMode;;
		this.application = applicationMode;
	}

	/**
	 * A fill of the lots at the price (the host's text) for the order with the given id.
	 */
	public SendFillCommand(String userName, int deskNo, String password, String stationNo, String locationMode,
			String applicationMode, String orderId, int lots, String price) {
		this(userName, deskNo, password, stationNo, locationMode, applicationMode);
		this.orderId = orderId;
		this.lots = lots;
		this.price = price;
	}

	@Override
	public void apply(StasConnection inConnection) {
		final StasFill fill = new StasFill();
		
		fill.setLocationCode(location);
		fill.setApplicationCode(application);
		fill.setStationNo(station);
		fill.setDeskNo(deskNo);
		fill.setPassword(password);
		fill.setUserName(userName);
		fill.setOrderId(orderId);
		fill.setLots(lots);
		// The price goes through as the given text, with no parsing.
		fill.setPrice(price);
		
		inConnection.send(fill);
	}
}
