/*
 * Hosts an alerts panel inside a pad and adds title-bar buttons whose listeners call methods on
 * that panel. The panel's subclass adds print, defaults and display-property menu entries bound to
 * this pad, and enables the second icon button only while the current table has rows. Properties,
 * printing and command creation are handed to the panel first, and the pad's own behaviour fills
 * in around it.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;

public class AlertPad extends LCPad
{
	/**
	 * This field is assigned only after the button listeners are created; the listeners read it
	 * when clicked, by which time it is set.
	 */
	AlertsPanel alertsPanel;


	public AlertPad(final LiveChartState state, LCSessionProperties props)
	{
		super(state, Messages.getString("comp.alert.alerts"), props);

		SmallButton editAlertButton = new SmallButton(Messages.getIcon("add"));
		editAlertButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				alertsPanel.editSelectedAlert();
			}
		});

		// Each click builds a fresh popup from the panel's context items and opens it just below
		// the button.
		final SmallButton selectionButton = new SmallButton(Messages.getString("common.selection"));
		selectionButton.setShowDownArrow(true);

		selectionButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				LCPopupMenu popupMenu = new LCPopupMenu();
				alertsPanel.addContextMenuItems(popupMenu, false);
				popupMenu.show(selectionButton, 0, selectionButton.getHeight());
			}
		});

		final SmallButton csvExportButton = new SmallButton(Messages.getIcon("csvexport"));
		csvExportButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				alertsPanel.removeSelectedAlert();
			}
		});

		SmallButton logButton = new SmallButton(Messages.getIcon("log"));
		logButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				AlertsPanel.onAction();
			}
		});

		titlebarPanel.setSubpanelLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
		titlebarPanel.add(Box.createRigidArea(new Dimension(5, 1)));
		titlebarPanel.add(editAlertButton);
		titlebarPanel.add(selectionButton);
		titlebarPanel.add(Box.createRigidArea(new Dimension(5, 1)));
		titlebarPanel.add(csvExportButton);
		titlebarPanel.add(logButton);

		alertsPanel = new AlertsPanel()
		{
			@Override
			protected final void populateMenu(LCPopupMenu menu)
			{
				menu.addPrintMenu(AlertPad.this);
				menu.addDefaultsMenu(AlertPad.this);
				menu.addDisplayPropsMenu(AlertPad.this);
			}

			@Override
			public final void onTabChanged()
			{
				super.onTabChanged();

				int rowCount = getRowCount();

				// The button is enabled only when the newly shown tab has at least one row.
				csvExportButton.setEnabled(rowCount > 0);
			}
		};

		add(alertsPanel, BorderLayout.CENTER);
		// setProperties forwards to alertsPanel, so it is called only after the panel has been
		// assigned.
		setProperties(props);
	}

	
	@Override
	public final void dispose()
	{
		alertsPanel.loadAlerts();

		super.dispose();
	}

	
	public boolean isLinkable()
	{
		return false;
	}

	
	@Override
	public final void showProperties()
	{
		AlertPanelPropertiesDialog dlg = new AlertPanelPropertiesDialog(alertsPanel);
		// The dialog is centred on the window that contains the alerts panel.
		GuiUtil.centerComponentOn(dlg, GuiUtil.getVisibleAncestorWindow(dlg.alertsPanel));
		dlg.setVisible(true);
	}

	
	public void setProperties(LCSessionProperties props)
	{
		super.setProperties(props);
		alertsPanel.setProperties(props);
	}

	
	public LCSessionProperties getProperties()
	{
		LCSessionProperties padProperties = super.getProperties();
		// The panel's properties are added to the pad's own set, which is then returned.
		padProperties.addAll(alertsPanel.getProperties());
		
		return padProperties;
	}

	
	public Image getImage()
	{
		return ResourceManager.alertPadImage;
	}

	
	@Override
	public final void printPad()
	{
		alertsPanel.printActiveTable();
	}

	
	@Override
	public final Command createCommand(ActionInfo ai)
	{
		// A command from the panel takes priority; the pad's default is used only when the panel
		// returns null.
		Command cmd = alertsPanel.getActionCommand(ai);
		if (cmd == null)
			cmd = super.createCommand(ai);

		return cmd;
	}

}
