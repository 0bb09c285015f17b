/*
 * Edits the AlertPanelProperties object owned by an AlertsPanel through a CommonDialog. The
 * constructor seeds a font chooser, color pickers and checkboxes from the current values and lays
 * them out in three grid sections. It registers each editor under a string key with addComponent.
 * onConfirm reads the editors back by those same keys and writes them into the same properties
 * object. It then hides the dialog and asks the panel to refresh its tables.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class AlertPanelPropertiesDialog
        extends CommonDialog {
	/**
	 * Kept so onConfirm can fetch the panel's properties object again and trigger the refresh
	 * afterwards.
	 */
	AlertsPanel alertsPanel;

	public AlertPanelPropertiesDialog(AlertsPanel alerts) {
		setTitle(languageManager.getText("comp.alert.dispprops"));

		alertsPanel = alerts;
		// The constructor only reads these values to seed the editors; onConfirm is the only place
		// in this class that writes them back.
		AlertPanelProperties props = alerts.getAlertPanelProperties();
		// A single-column grid whose sections "text", "grid" and "format" sit at rows 0, 1 and 2;
		// later rows name a section to place themselves in it.
		GridPanel edit_panel = new GridPanel(1, true);
		edit_panel.setBorder(new EmptyBorder(2, 2, 2, 2));
		edit_panel.addSubpanel("text", languageManager.getCommonText("txtandcolors"), 0, 0, 1, 1);
		edit_panel.addTitledPanel("grid", languageManager.getCommonText("gridlines"), 0, 1, 1, 1);
		edit_panel.addTitledPanel("format", languageManager.getCommonText("formatting"), 0, 2, 1, 1);

		FontChooser fontChooser = new FontChooser(props.font);

		ColorPicker fg = new ColorPicker(props.textColor);
		ColorPicker bg = new ColorPicker(props.backgroundColor);
		ColorPicker selbg = new ColorPicker(props.secondaryTextColor);
		LCCheckBox shg =
				new LCCheckBox(
						languageManager.getCommonText("shg"), props.showTimestamp);
		LCCheckBox svg =
				new LCCheckBox(
						languageManager.getCommonText("svg"), props.showSymbol);
		ColorPicker gridcolor = new ColorPicker(props.separatorColor);
		LCCheckBox fittowidth =
				new LCCheckBox(languageManager.getText("comp.alert.fittabletowidth"), props.showIcon);

		LCLabel fontLabel =
				new LCLabel(languageManager.getCommonText("font").concat(":"));
		LCLabel fgLabel =
				new LCLabel(
						languageManager.getCommonText("textcolor")
								.concat(":"));
		LCLabel bgLabel =
				new LCLabel(
						languageManager.getCommonText("background")
								.concat(":"));
		LCLabel selbgLabel = new LCLabel(languageManager.getText("common.selectionbg").concat(":"));

		Component[] boxes_and_labels = new Component[] {fontLabel, fgLabel, bgLabel, selbgLabel};

		// Aligning the four labels gives every row in the text section the same label width, so
		// the editors start in one column.
		GuiUtil.alignComponents(boxes_and_labels);
		edit_panel.addFlowRow(
				"text", new Component[] {fontLabel, fontChooser}, 0, 0, 1, 1, true);
		edit_panel.addFlowRow(
				"text", new Component[] {fgLabel, fg}, 0, 1, 1, 1, true);
		edit_panel.addFlowRow(
				"text", new Component[] {bgLabel, bg}, 0, 2, 1, 1, true);
		edit_panel.addFlowRow(
				"text", new Component[] {selbgLabel, selbg}, 0, 3, 1, 1, true);

		edit_panel.addComponentRowAligned("grid", new Component[] {shg}, 0, 0, 1, 1, 0);
		edit_panel.addComponentRowAligned("grid", new Component[] {svg}, 0, 1, 1, 1, 0);
		edit_panel.addComponentRowAligned(
				"grid",
				new Component[] {
					new LCLabel(
							languageManager.getCommonText("color")
									.concat(":")),
					gridcolor
				},
				0,
				2,
				1,
				1,
				0);

		// The format section holds only this one row, placed at row index 1.
		edit_panel.addComponentRowAligned("format", new Component[] {fittowidth}, 0, 1, 1, 1, 0);

		// These keys are the lookup names that onConfirm passes to getFontChooser, getColorPicker
		// and getBooleanValue, so renaming one means changing both places; they also match the
		// session keys AlertsPanel uses for the same fields.
		addComponent("font", fontChooser);
		addComponent("fg", fg);
		addComponent("bg", bg);
		addComponent("selbg", selbg);
		addComponent("showhgrid", shg);
		addComponent("showvgrid", svg);
		addComponent("gridcolor", gridcolor);
		addComponent("fittowidth", fittowidth);

		Container content_pane = getContentPane();
		content_pane.setLayout(new BorderLayout());
		content_pane.add(edit_panel, BorderLayout.CENTER);

		JPanel btn_panel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));

		btn_panel.add(createOkButton());
		btn_panel.add(createCancelButton());

		content_pane.add(btn_panel, BorderLayout.SOUTH);

		// Sizes the dialog to its preferred size, so it must run after all rows and buttons have
		// been added.
		pack();

		@SuppressWarnings("unused")
		ActionListener grid_action_listener =
				new ActionListener() {
					private AlertPanelPropertiesDialog dialog = AlertPanelPropertiesDialog.this;

					@Override
					public final void actionPerformed(ActionEvent e) {}
				};
	}

	@Override
	protected final void onConfirm() {
		// The panel's shared object is changed in place, so every holder of this object sees the
		// new values at once.
		AlertPanelProperties props = alertsPanel.getAlertPanelProperties();
		props.font = getFontChooser("font").getFontValue();
		props.textColor = getColorPicker("fg").getColor();
		props.backgroundColor = getColorPicker("bg").getColor();
		props.secondaryTextColor = getColorPicker("selbg").getColor();
		props.showTimestamp = getBooleanValue("showhgrid");
		props.showSymbol = getBooleanValue("showvgrid");
		props.separatorColor = getColorPicker("gridcolor").getColor();
		// The "fittowidth" checkbox is stored in showIcon, the same pairing AlertsPanel uses when
		// it saves and loads session properties.
		props.showIcon = getBooleanValue("fittowidth");
		setVisible(false);
		// Runs after every field has been assigned, so the tables' look-and-feel update reads the
		// new values.
		alertsPanel.refreshAlerts();
	}
}
