/*
 * Builds the settings dialog for a ForexPad's appearance. The constructor copies the pad's current
 * ForexProperties into font, colour, checkbox and spinner editors, lays them out in titled grid
 * sections, and registers each editor under a string key with the CommonDialog base. onConfirm
 * looks the editors up by those same keys, writes their values into the properties returned by the
 * pad, hides the dialog and asks the pad to reapply its appearance. updateFlashControls enables
 * the two flash colour pickers only while the flashing checkbox is ticked, and it finds them
 * through the registered keys.
 */
package com.lanvofen.livecharts.forex;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ForexPropertiesDialog extends CommonDialog {
	private static final long serialVersionUID = 6650029385662226450L;
	
	/**
	 * Both the source of the initial editor values and the target of onConfirm, which fetches the
	 * properties from it again rather than keeping the object read here.
	 */
	private ForexPad pad;

	@SuppressWarnings({"MagicConstant"})
    public ForexPropertiesDialog(ForexPad pad) {
		setTitle(Messages2.getString("comp.forex.dtitle"));
		
		this.pad = pad;
		final ForexProperties comp = pad.getForexProperties();
		
		// The "textandcolors" section holds five titled subpanels (text, selection, symbol,
		// bid/ask, difference), the "text" one with no title. The "flash" and "grid" sections are
		// separate top-level panels. Their string keys are the names later passed to
		// addComponentRowAligned.
		GridPanel gp = new GridPanel(1);
		gp.setBorder(new EmptyBorder(2, 2, 2, 2));
		gp.addSubpanel("textandcolors", Messages2.getCommonString("txtandcolors"), 0, 0, 1, 1);
		gp.addTitledPanelIn("textandcolors", "text", null, 0, 0, 1, 1);
		gp.addTitledPanelIn("textandcolors", "selection", Messages2.getCommonString("selection"), 0, 1, 1, 1);
		gp.addTitledPanelIn("textandcolors", "symbol", Messages2.getCommonString("sym"), 0, 2, 1, 1);
		gp.addTitledPanelIn("textandcolors", "bidask", Messages2.getString("comp.forex.dbidask"), 0, 3, 1, 1);
		gp.addTitledPanelIn("textandcolors", "difference", Messages2.getString("comp.forex.ddifference"), 0, 4, 1, 1);
		gp.addTitledPanel("flash", Messages2.getString("comp.forex.dflash"), 0, 1, 1, 1);
		gp.addTitledPanel("grid", Messages2.getCommonString("gridlines"), 0, 2, 1, 1);
		
		FontChooser font = new FontChooser(comp.font);
		font.setWidth(240);
		ColorPicker fg = new ColorPicker(comp.foreground);
		ColorPicker bg = new ColorPicker(comp.background);
		ColorPicker selbg = new ColorPicker(comp.selectionBackground);
		ColorPicker sbg = new ColorPicker(comp.symbolBackground);
		ColorPicker sfg = new ColorPicker(comp.symbolForeground);
		ColorPicker pfg = new ColorPicker(comp.priceForeground);
		ColorPicker pb = new ColorPicker(comp.priceBackground);
		ColorPicker pos = new ColorPicker(comp.positiveColor);
		ColorPicker neg = new ColorPicker(comp.negativeColor);
		ColorPicker dfg = new ColorPicker(comp.differenceForeground);
		ColorPicker dbg = new ColorPicker(comp.differenceBackground);
		ColorPicker db = new ColorPicker(comp.differenceBorder);

		// Re-evaluates the flash pickers' enabled state each time the box changes. The lookup goes
		// through the "flashing" key, which is registered further down.
		LCCheckBox flashing = new LCCheckBox(Messages2.getString("comp.forex.flash"), comp.flashing);
		flashing.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
				updateFlashControls();
			}
		});
		ColorPicker ffg = new ColorPicker(comp.flashForeground);
		ColorPicker fbg = new ColorPicker(comp.flashBackground);

		// SpinnerNumberModel requires the initial value to lie within 1..10, so a stored margin
		// whose absolute value is 0 or above 10 makes this constructor throw
		// IllegalArgumentException. The default of 5 fits the range.
		SpinnerNumberModel model = new SpinnerNumberModel(Math.abs(comp.cellMargin), 1, 10, 1);
		LCSpinner snum = new LCSpinner(model);
		ColorPicker cellb = new ColorPicker(comp.cellBorderColor);
		
		LCCheckBox newcell = new LCCheckBox(Messages2.getString("comp.forex.shownew"), comp.newCellAlert);
		LCCheckBox alert = new LCCheckBox(Messages2.getString("comp.forex.showalert"), comp.showAlerts);

		// These two captions, with a trailing colon, are shared by most colour labels in the
		// dialog, including the flash rows.
		String fgColor = Messages2.getCommonString("textcolor").concat(":");
		String bgColor = Messages2.getCommonString("background").concat(":");
		LCLabel fgColorLabel = new LCLabel(fgColor);
		LCLabel bgColorLabel = new LCLabel(bgColor);
		LCLabel selbgColorLabel = new LCLabel(bgColor);
		LCLabel sfgColorLabel = new LCLabel(fgColor);
		LCLabel sbgColorLabel = new LCLabel(bgColor);
		LCLabel pfgColorLabel = new LCLabel(fgColor);
		LCLabel pbgColorLabel = new LCLabel(Messages2.getString("comp.forex.dborder"));
		LCLabel dfgColorLabel = new LCLabel(fgColor);
		LCLabel dbgColorLabel = new LCLabel(bgColor);
		LCLabel posTextLabel = new LCLabel(Messages2.getString("comp.forex.dpositive"));
		LCLabel negTextLabel = new LCLabel(Messages2.getString("comp.forex.dnegative"));
		LCLabel dbTextLabel = new LCLabel(Messages2.getString("comp.forex.dborder"));
		LCLabel sfgTextLabel = new LCLabel(fgColor);
		LCLabel sbgTextLabel = new LCLabel(bgColor);
		LCLabel cmTextLabel = new LCLabel(Messages2.getString("comp.forex.dmargin"));
		LCLabel cbTextLabel = new LCLabel(Messages2.getString("comp.forex.dborder"));
		
		// sfgTextLabel is passed in both the first and second groups, tying the flash labels to
		// the main text-colour labels.
		alignLabels(new LCLabel[]{fgColorLabel, selbgColorLabel, sfgColorLabel, pfgColorLabel, dfgColorLabel, sfgTextLabel, posTextLabel, dbTextLabel});
		alignLabels(new LCLabel[]{sfgTextLabel, sbgTextLabel});
		alignLabels(new LCLabel[]{cmTextLabel, cbTextLabel});
		
		gp.addComponentRowAligned("text", new Component[] {new LCLabel(Messages2.getCommonString("font").concat(":")), font}, 0, 0, 2, 1, 0);
		gp.addComponentRowAligned("text", new Component[] {fgColorLabel, fg}, 0, 1, 1, 1, 0);
		gp.addComponentRowAligned("text", new Component[] {bgColorLabel, bg}, 1, 1, 1, 1, 2);
		gp.addComponentRowAligned("selection", new Component[] {selbgColorLabel, selbg}, 0, 0, 1, 1, 0);
		gp.addComponentRowAligned("symbol", new Component[] {sfgColorLabel, sfg}, 0, 0, 1, 1, 0);
		gp.addComponentRowAligned("symbol", new Component[] {sbgColorLabel, sbg}, 1, 0, 1, 1, 2);
		gp.addComponentRowAligned("bidask", new Component[] {pfgColorLabel, pfg}, 0, 0, 1, 1, 0);
		gp.addComponentRowAligned("bidask", new Component[] {pbgColorLabel, pb}, 1, 0, 1, 1, 2);
		gp.addComponentRowAligned("bidask", new Component[] {posTextLabel, pos}, 0, 1, 1, 1, 0);
		gp.addComponentRowAligned("bidask", new Component[] {negTextLabel, neg}, 1, 1, 1, 1, 2);
		gp.addComponentRowAligned("difference", new Component[] {dfgColorLabel, dfg}, 0, 0, 1, 1, 0);
		gp.addComponentRowAligned("difference", new Component[] {dbgColorLabel, dbg}, 1, 0, 1, 1, 2);
		gp.addComponentRowAligned("difference", new Component[] {dbTextLabel, db}, 0, 1, 1, 1, 0);

		gp.addComponentRowAligned("flash", new Component[] {flashing}, 0, 0, 1, 1, 0);
		// The flash pickers reuse the generic text-colour and background captions held by
		// sfgTextLabel and sbgTextLabel.
		gp.addComponentRowAligned("flash", new Component[] {sfgTextLabel, ffg}, 0, 1, 1, 1, 0);
		gp.addComponentRowAligned("flash", new Component[] {sbgTextLabel, fbg}, 0, 2, 1, 1, 0);

		gp.addComponentRowAligned("grid", new Component[] {cmTextLabel, snum}, 0, 0, 1, 1, 0);
		gp.addComponentRowAligned("grid", new Component[] {cbTextLabel, cellb}, 0, 1, 1, 1, 0);
		gp.addComponentRowAligned("grid", new Component[] {newcell}, 0, 2, 1, 1, 0);
		gp.addComponentRowAligned("grid", new Component[] {alert}, 0, 3, 1, 1, 0);

		// These keys are the only link between the editors and onConfirm and updateFlashControls.
		// A key renamed here must be renamed in those lookups too, or they will not find the
		// editor.
		addComponent("font", font);
		addComponent("bg", bg);
		addComponent("fg", fg);
        addComponent("selbg", selbg);
		addComponent("sbg", sbg);
		addComponent("sfg", sfg);
		addComponent("pfg", pfg);
		addComponent("pb", pb);
		addComponent("pos", pos);
		addComponent("neg", neg);
        addComponent("dbg", dbg);
		addComponent("dfg", dfg);
		addComponent("db", db);
		addComponent("flashing", flashing);
		addComponent("fbg", fbg);
		addComponent("ffg", ffg);
		addComponent("cmargin", snum);
		addComponent("newcell", newcell);
		addComponent("cborder", cellb);
		addComponent("alert", alert);

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(gp, BorderLayout.CENTER);
		
		JPanel buttons = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
		buttons.add(createOkButton());
		buttons.add(createCancelButton());
		c.add(buttons, BorderLayout.SOUTH);

		// The change listener fires only on later toggles, so the initial enabled state is set
		// here. This call must follow the addComponent calls so the "fbg" and "ffg" lookups
		// succeed.
		updateFlashControls();

		// Sizes the dialog to its laid-out contents before it is shown.
		this.pack();		
	}
	
	/**
	 * Copies every editor value back into the pad's properties, then hides the dialog.
	 * applyAppearance runs last, so the pad sees the complete new set of values.
	 */
	@Override
	protected final void onConfirm() {
		ForexProperties comp = pad.getForexProperties();
		
		// The font must go through setFont rather than direct assignment, so that the bold and
		// large bold variants are rebuilt from it.
		comp.setFont(this.getFontChooser("font").getFontValue());
		comp.foreground = this.getColorPicker("fg").getColor();
		comp.background = this.getColorPicker("bg").getColor();
		comp.selectionBackground = this.getColorPicker("selbg").getColor();
		comp.symbolBackground = this.getColorPicker("sbg").getColor();
		comp.symbolForeground = this.getColorPicker("sfg").getColor();
		comp.priceForeground = this.getColorPicker("pfg").getColor();
		comp.priceBackground = this.getColorPicker("pb").getColor();
		comp.positiveColor = this.getColorPicker("pos").getColor();
		comp.negativeColor = this.getColorPicker("neg").getColor();
		comp.differenceBackground = this.getColorPicker("dbg").getColor();
		comp.differenceForeground = this.getColorPicker("dfg").getColor();
		comp.differenceBorder = this.getColorPicker("db").getColor();
		comp.flashing = this.getBooleanValue("flashing");
		comp.flashBackground = this.getColorPicker("fbg").getColor();
		comp.flashForeground = this.getColorPicker("ffg").getColor();
		// The spinner yields an Object, read through Number. Because the model is bounded to
		// 1..10, the stored margin is positive after confirmation even if it was negative before.
		comp.cellMargin = ((Number)((LCSpinner)this.getComponent("cmargin")).getValue()).intValue();
		comp.newCellAlert = this.getBooleanValue("newcell");
		comp.cellBorderColor = this.getColorPicker("cborder").getColor();
		comp.showAlerts = this.getBooleanValue("alert");				
		
		this.setVisible(false);
		pad.applyAppearance();
	}
	
	/**
	 * Ties the enabled state of the flash background and foreground pickers to the flashing
	 * checkbox: ticked enables both, unticked disables both.
	 */
	void updateFlashControls() {
		boolean b = this.getBooleanValue("flashing");
		
		Component bc = this.getComponent("fbg");
		Component bt = this.getComponent("ffg");
	
		// Guards against lookups that return null when a key is not registered.
		if (bc!=null)
			bc.setEnabled(b);
		if (bt!=null)
			bt.setEnabled(b);
	}	
}
