package com.lanvofen.livecharts.runtime;

import com.lanvofen.jmaf.serverstatus.ServerStatusListener;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

/**
 * Implements {@link ServerStatusListener} interface.<br>
 * <br>
 * The class is responsible for keeping the current state of the connection with
 * the server, and making the current state accessible to other classes on
 * demand.<br>
 */
public final class MonsoonServerStatusListener implements ServerStatusListener {
	/**
	 * Holds {@link MonsoonApplet}.
	 */
	private MonsoonApplet applet = null;

	/**
	 * Holds the current state of connection with a server. False by default.
	 */
	private boolean connected = false; // keeps the current state of the connection

	/**
	 * Holds the time of the last connection establishment or connection
	 * termination. Initialized with the current UTC time.
	 */
	private DateTime lastChange = DateTime.getCurrentUTCTime();

	/**
	 * Constructs the instance of this class <br>
	 * <br>
	 * 
	 * @param applet
	 *            the {@link MonsoonApplet}
	 */
	public MonsoonServerStatusListener(MonsoonApplet applet) {
		// The applet receives every status report and the permanent-termination handling, so it
		// must not be null.
		this.applet = applet;
	}

	/**
	 * The method gets called when the authorized connection with the server is
	 * established and is ready to serve the logged-in user. <br>
	 * <br>
	 */
	public final void onAuthorizedServerConnectionEstablished() {
		// Only the shared LiveChartState is updated here. The local connected flag and lastChange
		// are changed only by the non-authorized and terminated callbacks.
		LiveChartState.getInstance().setConnected(true);
		applet.reportStatus();
	}

	/**
	 * The method gets called when the non-authorized connection with the server
	 * is established. <br>
	 * <br>
	 */
	public final void onServerConnectionEstablished() {
		// lastChange moves only on a real transition, so repeated establish notifications keep the
		// time of the first one.
		if (!this.connected) {
			this.lastChange = DateTime.getCurrentUTCTime();
			this.connected = true;
		}
		applet.reportStatus();
	}

	/**
	 * The method gets called when the connection with the server is terminated.
	 * <br>
	 * <br>
	 */
	public final void onServerConnectionTerminated() {
		if (this.connected) {
			this.lastChange = DateTime.getCurrentUTCTime();
			this.connected = false;
		}
		// The shared state is cleared even when this listener already considered itself
		// disconnected.
		LiveChartState.getInstance().setConnected(false);
		applet.reportStatus();
	}

	/**
	 * The method gets called when our authorization has been explicitly revoked
	 * by the server. Depending on the permission parameter, the user is either
	 * shown a message or the applet navigates away. <br>
	 * <br>
	 * 
	 * @param message
	 *            the message to be displayed
	 */
	public final void onServerConnectionPermanentlyTerminated(String message) {
		// The shared state and status bar are updated before the RTD and DDE services are shut
		// down. The local connected flag and lastChange are left as they were.
		LiveChartState.getInstance().setConnected(false);
		applet.reportStatus("Not connected", ResourceManager.statusErrorIcon);
		applet.setServerKickedMeOff(true);
		ClientIp.destroyInstance();
		RTDManager.stop();
		DDEManager.shutdown();

		// The parameter defaults to true, so without it the user is shown a dialog instead of
		// being navigated away.
		if (LiveChartState
				.getInstance()
				.getBooleanParameterOrDefault(
						"PARAM_PERMISSION_ALLOW_DOUBLE_LOGIN_MESSAGE",
						true)) {
			// A null or empty message falls back to the fixed double-login text.
			if (CommonUtils.isEmpty(message)) {
				GuiUtil.showErrorDialog(
						null,
						"Somebody else logged in with the same username. You will be disconnected!");
			} else {
				GuiUtil.showErrorDialog(null, message);
			}
		} else {
			applet.navigateAway();
		}
	}

	/**
	 * @return true, if and only if connection to the server is set up.
	 */
	public final boolean isConnected() {
		return connected;
	}

	/**
	 * @return the time of the last connection change: either when the
	 *         connection was established or when it was lost.
	 */
	public final DateTime getLastChange() {
		return lastChange;
	}

	/**
	 * @see com.lanvofen.jmaf.serverstatus.ServerStatusListener#onSessionExpired()
	 */
	public final void onSessionExpired() {
		applet.getMonsoonFactory().onSessionExpired();
	}
}
