/*
 * Carries every input of a login attempt as one mutable record that a caller fills in field by
 * field before handing it on. Nothing here checks or links the fields, so keeping them consistent
 * is up to the caller, for example servers against hasServers and serverCount.
 */
package com.peltalor.api;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.peltalor.util.ApplicationType;

/**
 * The parameters of a login (or of an unlock / re-authentication): who logs in, to which hosts and
 * price feeds, with which client settings. A plain structure of public fields; fields not set keep
 * null, false or 0. Timeouts are in seconds.
 */
public class AuthRequest {

	// who
	public String userName;
	public String password;
	/**
	 * Kept as two separate values; nothing here compares them.
	 */
	public String newPassword;
	public String confirmPassword;
	public String otp;
	public String licenseKey;
	public int loginType;
	public String loginLabel;

	// which client
	public ApplicationType applicationType;
	public String applicationName;
	public String applicationId;
	public String clientName;
	public String clientVersion;
	public String version;
	public String language;
	public String machineName;
	public String machineAddress;

	// where: host addresses are "socket://ip:port" strings
	public List<String> servers;
	public boolean hasServers;
	public int serverCount;
	public String serverSettings;
	public boolean serverSsl;
	public boolean priceFeedSsl;
	public String sslCertificate;
	public String clientCertificate;
	public int connectTimeout;
	public int responseTimeout;
	public int priceFeedConnectTimeout;
	public int priceFeedResponseTimeout;

	// what
	public boolean downloadReports;
	/**
	 * The only field with a starting value: an empty list, so report names can be added without
	 * creating it first, while servers stays null until set.
	 */
	public List<String> reports = new ArrayList<String>();
	public PriceInjectionModel priceInjectionModel;
	public int logoutOrderAction;
	public String tradeSettings;
	public String tradeOptions;
	public int advancedFlags;
	public String keepAlive;
	public String sendHeartbeat;

	// logs
	public OutputStream stasLogStream;
	public OutputStream priceLog;
}
