/*
 * Modal editor for the pad's JWeatherProperties: controls are seeded from the current values, and
 * the font, colour and flag settings are written back into that same object when the user
 * confirms. The two checkboxes are registered by name with the base dialog and read back through
 * getBooleanValue, while the font chooser and colour pickers are kept in fields and read directly.
 * After writing, the pad's refreshView applies the new look to the pad, its tree and the map
 * panel.
 */
package com.lanvofen.livecharts.jweather;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class JWeatherPropertiesDialog extends CommonDialog {
	
	/**
	 * Package-visible so JWeatherPad.showProperties can centre the dialog on the pad's window.
	 */
	JWeatherPad pad;
	
	private FontChooser fontChooser;
	private ColorPicker backgroundPicker;
	private ColorPicker textColorPicker;
	private ColorPicker selectionPicker;
	private ColorPicker selectionBackgroundPicker;
	
	public JWeatherPropertiesDialog(JWeatherPad jWeatherPad) {
		setTitle(Messages2.getText("comp.jweather.pd.title"));
		this.pad = jWeatherPad;
		final JWeatherProperties properties = jWeatherPad.getjWeatherProperties();
		// Grid rows 0 to 6 of the "general" section follow in the order they appear in the dialog.
		GridPanel panel = new GridPanel(1);
		panel.setBorder(new EmptyBorder(2, 2, 2, 2));
		panel.addTitledPanel("general", Messages2.getCommonText("general"), 0, 0, 1, 1);
		fontChooser = new FontChooser(properties.font, false, false);
		backgroundPicker = new ColorPicker(properties.background);
		textColorPicker = new ColorPicker(properties.foreground);
		selectionPicker = new ColorPicker(properties.selectionForeground);
		selectionBackgroundPicker = new ColorPicker(properties.selectionBackground);
		LCCheckBox showKeyCheckBox = new LCCheckBox(Messages2.getText("comp.jweather.showkey"), properties.showKey);
		LCCheckBox keepAspectRatioCheckBox = new LCCheckBox(Messages2.getText("comp.jweather.keepaspectratio"), properties.keepAspectRatio);
		panel.addLabelRow("general", new Component[] {
			new LCLabel(Messages2.getCommonText("font").concat(":")), fontChooser
		}, 0, 0, 2, 1, true);
		panel.addLabelRow("general", new Component[] {
			new LCLabel(Messages2.getCommonText("textcolor").concat(":")), textColorPicker
		}, 0, 1, 2, 1, true);
		panel.addLabelRow("general", new Component[] {
			new LCLabel(Messages2.getCommonText("background").concat(":")), backgroundPicker
		}, 0, 2, 2, 1, true);
		panel.addLabelRow("general", new Component[] {
			new LCLabel(Messages2.getCommonText("selection").concat(":")), selectionPicker
		}, 0, 3, 2, 1, true);
		panel.addLabelRow("general", new Component[] {
			new LCLabel(Messages2.getCommonText("selectionbg").concat(":")), selectionBackgroundPicker
		}, 0, 4, 2, 1, true);
		panel.addComponentRow("general", new Component[] {
				showKeyCheckBox
		}, 0, 5, 2, 1);
		panel.addComponentRow("general", new Component[] {
				keepAspectRatioCheckBox
		}, 0, 6, 2, 1);
		// These names must match the getBooleanValue keys in onConfirm.
		addComponent("showkey", showKeyCheckBox);
		addComponent("keepaspectratio", keepAspectRatioCheckBox);
		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		container.add(panel, BorderLayout.CENTER);
		JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
		buttonPanel.add(createOkButton());
		buttonPanel.add(createCancelButton());
		container.add(buttonPanel, BorderLayout.SOUTH);
		pack();
	}

	@Override
	protected final void onConfirm() {
		JWeatherProperties properties = pad.getjWeatherProperties();
		properties.font = fontChooser.getFontValue();
		properties.foreground = textColorPicker.getColor();
		properties.background = backgroundPicker.getColor();
		properties.selectionForeground = selectionPicker.getColor();
		properties.selectionBackground = selectionBackgroundPicker.getColor();
		properties.showKey = getBooleanValue("showkey");
		properties.keepAspectRatio = getBooleanValue("keepaspectratio");
		setVisible(false);
		pad.refreshView();
	}
	
}
