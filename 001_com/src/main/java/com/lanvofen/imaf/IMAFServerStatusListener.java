/*
 * Maps server connection events onto the shared LiveChartState connected flag and logs each one.
 * Only an authorized connection sets the flag, while any termination clears it. A permanent
 * termination also stops the RTD and DDE services and hands off to ApplicationManager. Unless a
 * parameter turns it off, it then shows an error dialog.
 */
package com.lanvofen.imaf;

import com.lanvofen.jmaf.serverstatus.ServerStatusListener;
import com.lanvofen.livecharts.runtime.DDEManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.RTDManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

public class IMAFServerStatusListener implements ServerStatusListener {
    private static final Logger log = Logger.getLogger(IMAFServerStatusListener.class);

    @Override
    public void onAuthorizedServerConnectionEstablished() {
        log.info("Authorized Server Connection Established");
        // A plain connection is not enough; the flag turns true only after authorization.
        LiveChartState.getInstance().setConnected(true);
        log.info("connectionType = " + LiveChartState.getInstance().getConnectionType());
    }

    @Override
    public void onServerConnectionEstablished() {
        log.info("Server Connection Established");
    }

    @Override
    public void onServerConnectionPermanentlyTerminated(String message) {
        log.info("Server Connection Permanently Terminated: " + message);
        // The flag is cleared before the RTD and DDE services are stopped, and both are down
        // before ApplicationManager and the dialog are involved.
        LiveChartState.getInstance().setConnected(false);
        RTDManager.stop();
        DDEManager.shutdown();

        // show message dialog too if necessary
        ApplicationManager.handleKickedOut();
        // The parameter defaults to true when absent, so the dialog appears unless it is
        // explicitly disabled.
        if (LiveChartState.getInstance().getBooleanParameterOrDefault("PARAM_PERMISSION_ALLOW_DOUBLE_LOGIN_MESSAGE",
                true)) {
            // A null or empty message gets a generic explanation; any other message is shown as
            // given.
            if (CommonUtils.isEmpty((Object) message)) {
                GuiUtil.showErrorDialog(null, "Somebody else logged in with the same username. You will be disconnected!");
            } else {
                GuiUtil.showErrorDialog(null, message);
            }
        }
    }

    @Override
    public void onServerConnectionTerminated() {
        log.info("Server Connection Terminated");
        // A non-permanent drop only clears the flag and leaves RTD and DDE running.
        LiveChartState.getInstance().setConnected(false);
    }

    @Override
    public void onSessionExpired() {

    }
}
