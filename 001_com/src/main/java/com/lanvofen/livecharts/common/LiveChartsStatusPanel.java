/*
 * Builds the status strip shown beside the workspace tabs: a symbol-count label fed by an
 * ActiveRecordStatusListener on the session, and a server label updated through the
 * ConnectionStatusInfo callback setStatus. Both labels, with the admin message label and a
 * separator, go into the tabbed pane's tab area, and clicking either label opens its detail
 * dialog. The constructor registers this panel with the applet for status callbacks. dispose
 * empties the tab area and releases the record listener.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.jmaf.tuple.ActiveRecordStatusListener;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.dialogs.ServerStatusDialog;
import com.lanvofen.livecharts.dialogs.SymbolCountDialog;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.adminmsg.AdminMsgManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class LiveChartsStatusPanel extends MonsoonPanel implements ConnectionStatusInfo {
  private static LanguageManager languageManager = LanguageManager.getInstance();
  private MonsoonApplet applet;
  private JLabel serverLabel;
  private JLabel symbolCountLabel;
  /**
   * Shared by the label-updating change command and the symbol count dialog, and released in
   * dispose.
   */
  private ActiveRecordStatusListener recordStatusListener;

  public LiveChartsStatusPanel(MonsoonApplet applet) {
    this.applet = applet;

    JPanel tabsPanel = applet.getWorkspaceManager().getTabbedPane().getTabsPanel();
    JPanel tabArea = applet.getWorkspaceManager().getTabbedPane().getTabArea();

    final LiveChartState liveChartState = LiveChartState.getInstance();
    // The labels and the separator all use the workspace tab foreground colour, so they match the
    // tab text.
    Color textColor = liveChartState.getProperties().getColor("WRKSPC_TAB_FG");

    symbolCountLabel = new LCLabel("", textColor);
    symbolCountLabel.setOpaque(false);
    symbolCountLabel.setCursor(GuiUtil.handCursor);

    symbolCountLabel.addMouseListener(new MouseAdapter() {
      @Override
      public final void mouseClicked(MouseEvent e) {
        // The field is read when the click happens, so it sees the listener that is assigned
        // further down in the constructor.
        new SymbolCountDialog(recordStatusListener).setVisible(true);
      }
    });

    // Create & initialize the record status listener
    recordStatusListener = new ActiveRecordStatusListener(liveChartState.getSession());
    // Rebuilds the label from the listener's counts on each change. For example, 12 active and 3
    // snapshot records show the localized short symbol text followed by "12/3", and the tooltip
    // also carries the total and the limit. The tabs panel is validated because the new text can
    // change the label's width.
    recordStatusListener.setChangeCommand(new Command() {
      public final void execute() {
        int activeRecords = recordStatusListener.getActiveRecords();
        int snapshotRecords = recordStatusListener.getSnapshotRecords();
        int totalRecords = recordStatusListener.getTotalRecords();
        int recordLimit = recordStatusListener.getRecordLimit();

        symbolCountLabel.setText(languageManager.getText("common.shortsym") + " " + activeRecords + "/" + snapshotRecords);
        symbolCountLabel.setToolTipText(languageManager.getText("comp.symcntd.activesyms") + " " + activeRecords
                + "; " + languageManager.getText("comp.symcntd.snapshotsyms") + " " + snapshotRecords
                + "; " + languageManager.getText("comp.symcntd.totalsyms") + " " + totalRecords
                + "; " + languageManager.getText("comp.symcntd.symlimit") + " " + recordLimit);

        tabsPanel.validate();
      }
    });
    // Fires the change command once, so the label has its text before the first layout instead of
    // staying empty until the first record change.
    recordStatusListener.notifyChange();

    serverLabel = new LCLabel("", textColor);
    serverLabel.setOpaque(false);
    serverLabel.setCursor(GuiUtil.handCursor);
    // Puts the text left of the icon, so the icon set in setStatus sits at the label's right end.
    serverLabel.setHorizontalTextPosition(SwingConstants.LEFT);

    serverLabel.addMouseListener(new MouseAdapter() {
      @Override
      public final void mouseClicked(MouseEvent e) {
        new ServerStatusDialog(liveChartState).setVisible(true);
      }
    });

    applet.reportStatus(); // Update the label before display.
    applet.setConnectionStatusInfoListener(this); // Signal for updates.

    JPanel symbolCountPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    symbolCountPanel.setOpaque(false);
    symbolCountPanel.add(symbolCountLabel);

    JPanel serverPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    serverPanel.setOpaque(false);
    serverPanel.add(serverLabel);

    // These components are added in this order: admin message, symbol count, separator, server
    // status.
    tabArea.add(AdminMsgManager.getInstance().getMsgLabel());
    tabArea.add(symbolCountPanel);
    tabArea.add(new LCLabel(" | ", textColor));
    tabArea.add(serverPanel);

    setOpaque(false);
    add(tabsPanel, BorderLayout.CENTER);
  }

  public final void dispose() {
    // Clears the whole tab area, including the admin message label added in the constructor, not
    // only this panel's own labels.
    applet.getWorkspaceManager().getTabbedPane().getTabArea().removeAll();
    recordStatusListener.release();
  }

  @Override
  public final void applyNewTheme() {
  }

  @Override
  public final LCSessionProperties getProperties() {
    // Returns a fresh, empty property set on each call; the panel keeps no session state, and
    // setProperties ignores its input.
    return new LCSessionProperties();
  }

  @Override
  public final void setProperties(LCSessionProperties properties) {
  }

  @Override
  public final void updateControls() {
  }

  public final void setStatus(String statusText, Icon statusIcon) {
    // Skips the label update if this is called before the server label exists, but still
    // revalidates.
    if (serverLabel != null) {
      serverLabel.setText(statusText);
      serverLabel.setIcon(statusIcon);
    }
    // Revalidates because a new status text or icon can change the label's width.
    applet.getWorkspaceManager().getTabbedPane().getTabsPanel().validate();
  }

}
