/*
 * Holds one login's identity, active flag and feature entitlements, with a fresh random session id
 * per instance. The identity fields are volatile so other threads see the latest value. The
 * entitlement bit set is guarded by the object's lock because BitSet is not thread-safe.
 */
package com.peltalor.api.japi;

import com.peltalor.api.SessionInfo;

import java.util.BitSet;
import java.util.UUID;

/**
 * Who a session is logged in as, whether that login is active, the features (entitlements) it may
 * use, and the id that names the login to the services serving it (a new one for every login).
 */
public class JSessionInfo implements SessionInfo {

	/**
	 * Gets a new random UUID per instance, fixed for the instance's life, so a new login needs a
	 * new instance to get a new id.
	 */
	private final String sessionId = UUID.randomUUID().toString();
	private final BitSet entitlements = new BitSet();
	private volatile String loginName;
	private volatile String userName;
	private volatile String userId;
	private volatile boolean active;

	public String getSessionId() {
		return sessionId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public synchronized void addEntitlement(int featureId) {
		// BitSet.set throws IndexOutOfBoundsException for a negative feature id.
		entitlements.set(featureId);
	}

	/**
	 * Grants a feature the server switched on for the session.
	 */
	public void setEntitlement(int featureId) {
		addEntitlement(featureId);
	}

	public synchronized boolean hasEntitlement(int featureId) {
		// The range check makes a negative id answer false instead of throwing from BitSet.get;
		// ids never set also answer false.
		return featureId >= 0 && entitlements.get(featureId);
	}
}
