/*
 * Shows a status label whose icon and HTML tooltip summarize the server connection and the record
 * counts. The constructor takes the applet from the shared LiveChartState, registers this panel
 * with it as the connection status listener and calls reportStatus. An ActiveRecordStatusListener
 * built on the state's session runs updateTooltip whenever its counts change. The tooltip combines
 * the last title given to setStatus, the server address from the applet's status session and the
 * monitor's counts. Clicking the label opens a MonsoonStatusInfoDialog on the same monitor, and
 * refresh releases that monitor.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.tuple.ActiveRecordStatusListener;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.dialogs.MonsoonStatusInfoDialog;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public final class MonsoonStatusInfoPanel extends JPanel implements
        ConnectionStatusInfo {
    private MonsoonApplet applet;
    private static LanguageManager languageManager = LanguageManager
            .getInstance();
    private ActiveRecordStatusListener monitor;
    private String title;
    private JLabel label;

    public MonsoonStatusInfoPanel() {
        final LiveChartState state = LiveChartState.getInstance();
        // The cast requires the state's pad container to be a MonsoonApplet; any other container
        // type throws ClassCastException here.
        this.applet = (MonsoonApplet) state.getLcPadContainer();
        label = new LCLabel("") {
            public final JToolTip createToolTip() {
                return new LCToolTip();
            }
        };
        label.setOpaque(false);
        label.setCursor(GuiUtil.handCursor);
        label.setHorizontalTextPosition(JLabel.LEFT);
        label.addMouseListener(new MouseAdapter() {
            public final void mouseClicked(MouseEvent event) {
                // Each click builds a new dialog, and the monitor is read when the click happens,
                // so it is already assigned by the end of the constructor.
                new MonsoonStatusInfoDialog(state, monitor).setVisible(true);
            }
        });
        setLayout(new BorderLayout());
        setOpaque(false);
        add(label, BorderLayout.CENTER);

        // The monitor is created before reportStatus is called, because updateTooltip reads its
        // counts and would throw on a null monitor if setStatus were reached first.
        monitor = new ActiveRecordStatusListener(state.getSession());
        monitor.setChangeCommand(new Command() {
            public final void execute() {
                updateTooltip();
            }
        });
        applet.setConnectionStatusInfoListener(this);
        applet.reportStatus();
    }

    /**
     * The title is stored so that later rebuilds, such as those triggered by the monitor's change
     * command, keep showing the most recent title.
     */
    public final void setStatus(String title, Icon icon) {
        label.setIcon(icon);
        this.title = title;
        updateTooltip();
    }

    /**
     * Every value is read fresh on each call, so the tooltip reflects the server address and the
     * counts as they were at the last status or count change; labels come from LanguageManager
     * keys.
     */
    private void updateTooltip() {
        ServerStatusSession ss = applet.getServerStatusSession();
        StringBuilder tooltip = new StringBuilder();
        tooltip.append("<table width=\"100%\">");
        tooltip.append("<tr><td colspan=\"2\">").append(title)
                .append("</td></tr>");
        tooltip.append("<tr><td>")
                .append(languageManager.getText("common.server")).append(
                        ": </td><td>");
        tooltip.append(ss.getServerAddress()).append("</td></tr>");
        tooltip.append("</table>");
        tooltip.append("<hr>");
        tooltip.append("<table width=\"100%\">");
        tooltip.append("<tr><td>").append(
                languageManager.getText("comp.symcntd.activesyms")).append(
                "</td><td align=\"right\">");
        tooltip.append(monitor.getActiveRecords()).append("</td></tr>");
        tooltip.append("<tr><td>").append(
                languageManager.getText("comp.symcntd.snapshotsyms")).append(
                "</td><td align=\"right\">");
        tooltip.append(monitor.getSnapshotRecords()).append("</td></tr>");
        tooltip.append("<tr><td>").append(
                languageManager.getText("comp.symcntd.totalsyms")).append(
                "</td><td align=\"right\">");
        tooltip.append(monitor.getTotalRecords()).append("</td></tr>");
        tooltip.append("<tr><td>").append(
                languageManager.getText("comp.symcntd.symlimit")).append(
                "</td><td align=\"right\">");
        tooltip.append(monitor.getRecordLimit()).append("</td></tr>");
        tooltip.append("<table>");
        label.setToolTipText(tooltip.toString());
    }

    /**
     * Only releases the monitor; the label and its current tooltip text are left as they are.
     */
    public final void refresh() {
        monitor.release();
    }
}
