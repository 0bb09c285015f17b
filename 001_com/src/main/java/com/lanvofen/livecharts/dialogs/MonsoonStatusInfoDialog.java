/*
 * Builds a dialog that shows record counts from the given status listener and the connection
 * details of the applet's server status session, with a button to reconnect. The constructor reads
 * the session and the last-change time only when the chart container is a MonsoonApplet; otherwise
 * the server, port and "since" fields show empty text and the reconnect button is disabled. It
 * lays out two titled sections in one GridPanel, symbols above server, with the OK button in a
 * strip along the bottom. Confirming only hides the dialog, and showing it centres it and moves
 * focus to OK.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.tuple.ActiveRecordStatusListener;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.applets.MonsoonFactory;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public final class MonsoonStatusInfoDialog extends CommonDialog
{
	public MonsoonStatusInfoDialog
		(LiveChartState state, ActiveRecordStatusListener statusListener)
	{
		// The title comes from the static languageManager, which is available here before any
		// instance field is set.
		super(languageManager.getText("comp.msid.title"));
		
		LCPadContainer container = state.getLcPadContainer();
		MonsoonFactory factory = container.getMonsoonFactory();
        DateTime lastChange = null;
		// Only a MonsoonApplet exposes a server status session, so for any other container the
		// session field stays null.
		if (container instanceof MonsoonApplet)
		{
            MonsoonApplet app = (MonsoonApplet) container;
			session = app.getServerStatusSession();
            // A missing listener leaves lastChange null, and the "connected since" row then shows
            // an empty string.
            if (app.getServerStatusListener() != null)
                lastChange = app.getServerStatusListener().getLastChange();
		}

		// Null-safe text values; stringOrDefault below turns a null into empty text.
		String bpStr = (session != null) ? session.getServerPortDescription() : null;
		String bStr = (session != null) ? session.getServerAddress() : null;
		String lastChangeStr = (lastChange != null) ? lastChange.toString() : null;
		
		final FixedSizeButton reconnectButton =
			new FixedSizeButton(languageManager.getText("comp.srvstatd.recon"), 100, 20);
		reconnectButton.addActionListener(new ActionListener()
		{
			// Reads the session field at click time; reconnecting and then hiding the dialog
			// happen only when a session exists.
			public void actionPerformed(ActionEvent e)
			{
				if (session != null)
				{
					session.reconnect();
					onConfirm();
				}
			}
		});
		// The button cannot be used without a session, so the null check in the listener is a
		// second guard.
		reconnectButton.setEnabled(session != null);

		// The jump button is set up but not placed on the panel.
		final FixedSizeButton jumpButton =
			new FixedSizeButton(languageManager.getText("comp.srvstatd.jmp"), 100, 20);
		jumpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (session != null)
				{
					state.startFailover();
					onConfirm();
				}
			}
		});
		jumpButton.setEnabled(session != null);

		okButton = createOkButton();
		
		GridPanel controlPanel = new GridPanel(0);
		controlPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
		String symbolsPanelId = "symbols";
		// The symbols section sits at grid cell (0,0) and the server section at (0,1), directly
		// below it.
		controlPanel.addTitledPanel(symbolsPanelId, languageManager.getText("comp.symcntd.title"), 0, 0, 1, 1);

		Component[] components1 =
			new Component[2];
		components1[0] = new LCLabel(languageManager.getText("comp.symcntd.actrec"));
		// The empty-string concatenation turns the count into label text; the four symbol rows use
		// fixed indices 0 to 3.
		components1[1] = new LCLabel("" + statusListener.getActiveRecords());

		controlPanel.addFlowRow(symbolsPanelId, components1, 0, 0, 1, 1, 0, true);

		components1 = new Component[2];
		components1[0] = new LCLabel(languageManager.getText("comp.symcntd.snapshotsyms"));
		components1[1] = new LCLabel("" + statusListener.getSnapshotRecords());

		controlPanel.addFlowRow(symbolsPanelId, components1, 0, 1, 1, 1, 0, true);

		components1 = new Component[2];
		components1[0] = new LCLabel(languageManager.getText("comp.symcntd.totrec"));
		components1[1] = new LCLabel("" + statusListener.getTotalRecords());

		controlPanel.addFlowRow(symbolsPanelId, components1, 0, 2, 1, 1, 0, true);

		components1 = new Component[2];
		components1[0] = new LCLabel(languageManager.getText("comp.symcntd.reclim"));
		components1[1] = new LCLabel("" + statusListener.getRecordLimit());

		controlPanel.addFlowRow(symbolsPanelId, components1, 0, 3, 1, 1, 0, true);

		String serverPanelId = "server";
		controlPanel.addTitledPanel(serverPanelId,
			languageManager.getText("comp.srvstatd.title"), 0, 1, 1, 1);

		// A running row counter lets the optional user row be left out without leaving a gap: with
		// the user row the first spacer lands on row 3, without it on row 2.
		int rowIndex = 0;
		components1 = new Component[2];
		components1[0] = new LCLabel(languageManager.getCommonText("server").concat(":"));
		components1[1] = new LCLabel(CommonUtils.stringOrDefault((Object) bStr, ""));

		controlPanel.addFlowRow(serverPanelId, components1, 0, rowIndex++, 1, 1, 0, true);

		components1 = new Component[2];
		components1[0] = new LCLabel(languageManager.getCommonText("port").concat(":"));
		components1[1] = new LCLabel(CommonUtils.stringOrDefault((Object) bpStr, ""));

		controlPanel.addFlowRow(serverPanelId, components1, 0, rowIndex++, 2, 1, 0, true);

		// The user row is added only when the factory says to show it.
		if (factory.showUsername())
		{
			components1 = new Component[2];
			components1[0] = new LCLabel(languageManager.getCommonText("user").concat(":"));
			components1[1] = new LCLabel(factory.getDisplayedUsername());

			controlPanel.addFlowRow(serverPanelId, components1, 0, rowIndex++, 1, 1, 0, true);
		}

		Component[] spacings = new Component[1];
		// A 50 by 5 rigid area adds a small vertical gap between groups of rows.
		spacings[0] = Box.createRigidArea(new Dimension(50, 5));

		controlPanel.addComponentRow(serverPanelId, spacings, 0, rowIndex++, 1, 1);

		Component[] components2 = new Component[2];
		components2[0] = new LCLabel(languageManager.getText("comp.srvstatd.consince"));
		components2[1] = new LCLabel(CommonUtils.stringOrDefault((Object) lastChangeStr, ""));

		controlPanel.addComponentRowAligned(serverPanelId, components2, 0, rowIndex++, 1, 1, 0);

		spacings = new Component[1];
		spacings[0] = Box.createRigidArea(new Dimension(50, 5));

		controlPanel.addComponentRow(serverPanelId, spacings, 0, rowIndex++, 1, 1);

		spacings = new Component[1];
		// The reconnect button takes the last row of the server section.
		spacings[0] = reconnectButton;

		controlPanel.addComponentRowAligned(serverPanelId, spacings, 0, rowIndex++, 1, 1, 0);
		
        LCPanel cmdPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
		cmdPanel.add(okButton);

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(controlPanel, BorderLayout.CENTER);
		c.add(cmdPanel, BorderLayout.SOUTH);
		// pack sizes the dialog to its preferred layout, so it is sized before it is first shown.
		pack();
	}
	
	@Override
	protected final void onConfirm()
	{
		// Both the reconnect handler and the jump handler call this to close the dialog once they
		// have acted.
		setVisible(false);
	}

	@Override
	public final void setVisible(boolean b)
	{
		if (b)
		{
			// Centring is done before the base call makes the window visible, so it appears
			// already in place.
			GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
			// requestFocusInWindow returns false when focus cannot be moved this way, and
			// requestFocus is then tried instead.
			if (!okButton.requestFocusInWindow())
				okButton.requestFocus();
		}
		super.setVisible(b);
	}
	
	private static final LanguageManager languageManager = LanguageManager.getInstance();
	private ServerStatusSession session;
	private JButton okButton;
}
