/*
 * Holds what the host returns on a successful login. This covers the identity strings, the session
 * and graceful timeouts, the GUI type, two string maps and a set of boolean flags, all read
 * through plain getters. The class also works out which protocol version to use.
 * getNegotiatedVersion compares the host's offered version with the caller's version through
 * compareVersions, which compares the dotted parts one by one as numbers, using leadingNumber on
 * each part. The fields are protected and have no setters here.
 */
package com.peltalor.stas;

import java.util.Map;

/**
 * The host accepted a login: the user's names, session timeouts, GUI type, client settings and
 * the features the user is entitled to.
 */
public class LoginSucceededMessage extends StasMessage {

    public static final StasMessageHandler<LoginSucceededMessage> MESSAGE_HANDLER = new StasMessageHandler<LoginSucceededMessage>(LoginSucceededMessage.class);

    protected String userId;
    protected String loginName;
    protected String userName;
    protected String loginMessage;
    protected String systemName;
    protected String accountNumber;
    /**
     * Both timeouts stay 0 unless a value is set in the field, since no setter is shown.
     */
    protected int sessionTimeout;
    protected int gracefulTimeout;
    protected StasConstants.UserGui userGui;
    protected String negotiatedVersion;
    protected String lastLoginLocation;
    protected String lastLoginDate;
    protected int unsuccessfulLoginCount;
    /**
     * These maps are returned by reference, and a getter returns null if the field was never set.
     */
    protected Map<String, String> clientSettings;
    protected Map<String, String> userProperties;
    /**
     * Every feature flag defaults to false, so a feature counts as off unless the field is set to
     * true.
     */
    protected boolean massCancelEnabled;
    protected boolean autoHedgerEnabled;
    protected boolean promarkReportsEnabled;
    protected boolean allocationsEnabled;
    protected boolean cspanOrderStrategiesEnabled;
    protected boolean timePriceEnabled;
    protected boolean rfqEnabled;
    protected boolean impliedCommandsEnabled;
    protected boolean halfTimeTakingEnabled;
    protected boolean pinSpinnerEnabled;
    protected boolean noTradeRegionEnabled;
    protected boolean marketMakerEnabled;
    protected boolean spreadMarketEnabled;
    protected boolean riskMonitoringEnabled;
    protected boolean onscreenMarketMakerEnabled;
    protected boolean algoSpreadMarketEnabled;
    protected boolean advancedPrismEnabled;
    protected boolean algoBrokerInterventionEnabled;
    protected boolean mobileJTraderUser;
    protected boolean iqTraderEnabled;
    protected boolean reportable;
    /**
     * compressionEnabled and keepAliveEnabled match the enableCompression and enableKeepAlive
     * calls that StasClientSocketConnection offers.
     */
    protected boolean compressionEnabled;
    protected boolean keepAliveEnabled;
    protected boolean extendSessionRequired;

    public LoginSucceededMessage() {
        // The GUI type starts as STANDARD, so getUserGui never returns null on an instance built
        // with this constructor.
        userGui = StasConstants.UserGui.STANDARD;
    }

    /**
     * The protocol version both ends speak: the lower of the client's version and the one the host
     * offers; the client's own when the host offers none. Versions compare by their dotted numbers.
     */
    public String getNegotiatedVersion(String clientVersion) {
        // If either side is null, the result is the other one. It is null only when both are null.
        if (negotiatedVersion == null || clientVersion == null) {
            return clientVersion != null ? clientVersion : negotiatedVersion;
        }
        // Whichever version compares lower wins. For example, with an offer of "2.9" and a client
        // version of "2.10", the first parts are 2 and 2, then 9 is less than 10, so the result is
        // "2.9". When the two versions compare equal, the client's string is returned.
        return compareVersions(negotiatedVersion, clientVersion) < 0 ? negotiatedVersion : clientVersion;
    }

    /**
     * Returns -1, 0 or 1. Parts missing from the shorter version count as 0, so "1.2" equals
     * "1.2.0". Trailing non-digits in a part are ignored, so "3.1b" equals "3.1".
     */
    static int compareVersions(String a, String b) {
        // split takes a regular expression, so the dot is escaped. An empty string yields one
        // empty part, which counts as 0.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? leadingNumber(pa[i]) : 0;
            int nb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Reads the digits at the start of a part and stops at the first non-digit. A part with no
     * leading digit gives 0.
     */
    private static int leadingNumber(String part) {
        int n = 0;
        // The loop stops adding digits once n reaches 100000000. At most n becomes 99999999*10+9 =
        // 999999999, which stays inside int range, so very long digit runs cannot overflow.
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)) && n < 100000000; i++) {
            n = n * 10 + (part.charAt(i) - '0');
        }
        return n;
    }

    public String getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getUserName() {
        return userName;
    }

    public String getLoginMessage() {
        return loginMessage;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public int getGracefulTimeout() {
        return gracefulTimeout;
    }

    public StasConstants.UserGui getUserGui() {
        return userGui;
    }

    public String getLastLoginLocation() {
        return lastLoginLocation;
    }

    public String getLastLoginDate() {
        return lastLoginDate;
    }

    public int getUnsuccessfulLoginCount() {
        return unsuccessfulLoginCount;
    }

    public Map<String, String> getClientSettings() {
        return clientSettings;
    }

    public Map<String, String> getUserProperties() {
        return userProperties;
    }

    public boolean isMassCancelEnabled() {
        return massCancelEnabled;
    }

    public boolean isAutoHedgerEnabled() {
        return autoHedgerEnabled;
    }

    public boolean isPromarkReportsEnabled() {
        return promarkReportsEnabled;
    }

    public boolean isAllocationsEnabled() {
        return allocationsEnabled;
    }

    public boolean isCspanOrderStrategiesEnabled() {
        return cspanOrderStrategiesEnabled;
    }

    public boolean isTimePriceEnabled() {
        return timePriceEnabled;
    }

    public boolean isRfqEnabled() {
        return rfqEnabled;
    }

    public boolean isImpliedCommandsEnabled() {
        return impliedCommandsEnabled;
    }

    public boolean isHalfTimeTakingEnabled() {
        return halfTimeTakingEnabled;
    }

    public boolean isPinSpinnerEnabled() {
        return pinSpinnerEnabled;
    }

    public boolean isNoTradeRegionEnabled() {
        return noTradeRegionEnabled;
    }

    public boolean isMarketMakerEnabled() {
        return marketMakerEnabled;
    }

    public boolean isSpreadMarketEnabled() {
        return spreadMarketEnabled;
    }

    public boolean isRiskMonitoringEnabled() {
        return riskMonitoringEnabled;
    }

    public boolean isOnscreenMarketMakerEnabled() {
        return onscreenMarketMakerEnabled;
    }

    public boolean isAlgoSpreadMarketEnabled() {
        return algoSpreadMarketEnabled;
    }

    public boolean isAdvancedPrismEnabled() {
        return advancedPrismEnabled;
    }

    public boolean isAlgoBrokerInterventionEnabled() {
        return algoBrokerInterventionEnabled;
    }

    public boolean isMobileJTraderUser() {
        return mobileJTraderUser;
    }

    public boolean isIqTraderEnabled() {
        return iqTraderEnabled;
    }

    public boolean isReportable() {
        return reportable;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    public boolean isExtendSessionRequired() {
        return extendSessionRequired;
    }
}
