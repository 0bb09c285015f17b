/*
 * Login request message, type code 2. Its fields travel in name order, from brokerClient through
 * userName. The private no-argument constructor lets the codec create an empty instance before
 * filling in the fields.
 */
package com.peltalor.stas;

/**
 * A client's login request.
 */
public class StasLogin extends StasMessage {

    public static final StasMessageHandler<StasLogin> MESSAGE_HANDLER = new StasMessageHandler<StasLogin>(StasLogin.class);

    private String userName;
    /**
     * StasCodec.describe prints this field and newPassword as ***.
     */
    private String password;
    private String newPassword;
    private String clientName;
    private String clientVersion;
    private String sessionKey;
    private String licenseKey;
    private boolean brokerClient;
    /**
     * Sent as a plain int; no value is checked here.
     */
    private int loginType;
    private String language;
    private String machineName;
    private String machineAddress;

    private StasLogin() {
    }

    public StasLogin(String userName, String password, String newPassword, String clientName, String clientVersion,
            String sessionKey, String licenseKey, boolean brokerClient, int loginType, String language,
            String machineName, String machineAddress) {
        this.userName = userName;
        this.password = password;
        this.newPassword = newPassword;
        this.clientName = clientName;
        this.clientVersion = clientVersion;
        this.sessionKey = sessionKey;
        this.licenseKey = licenseKey;
        this.brokerClient = brokerClient;
        this.loginType = loginType;
        this.language = language;
        this.machineName = machineName;
        this.machineAddress = machineAddress;
    }

    /** The user id the client logs in as. */
    public String getUserId() {
        return userName;
    }

    public boolean isBrokerClient() {
        return brokerClient;
    }

    /** The password the user logs in with: the new one when the login changes it. */
    public String getPassword() {
        // Example: a newPassword of "  " falls back to password, while a newPassword of "x1" is
        // returned instead.
        return newPassword != null && !newPassword.trim().isEmpty() ? newPassword : password;
    }
}
