package com.peltalor.koalasession;

import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasFill;

/**
 * Sends one StasFill, built from the constructor values, on the connection it is given.
 */
public class SendFillCommand extends SessionCommand {
	
	private String userName;
	private int mode;
	private String password;
	private String station;
	private String location;
	private String application;
	
	public SendFillCommand(String userName, int deskNo, String password, String stationNo, String locationMode, String applicationMode) {
		this.userName = userName;
		// deskNo is stored in mode and later passed to setDeskNo.
		this.mode = deskNo;
		this.password = password;
		this.station = stationNo;
		this.location = locationMode;;
		this.application = applicationMode;
	}

	@Override
	public void apply(StasConnection inConnection) {
		final StasFill fill = new StasFill();
		
		fill.setLocationCode(location);
		fill.setApplicationCode(application);
		fill.setStationNo(station);
		fill.setDeskNo(mode);
		fill.setPassword(password);
		fill.setUserName(userName);
		
		inConnection.send(fill);
	}
}
