/*
 * Builds an edit form from one portfolio position's current field values, lets the user change the
 * shares and side, the entry and exit price, commission, date and time, a price multiplier and a
 * comment, and writes the edits back into that same position object. The constructor reads every
 * field through getFieldValue, so an undefined number shows as empty text. onConfirm checks all
 * inputs in a fixed order and stops at the first bad one. Only after every check passes does it
 * write or clear each field and set the confirmed flag that showDialog returns after centering and
 * showing the dialog.
 */
package com.lanvofen.livecharts.portfolio;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.DateTimeParser;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.common.LCDateTextField;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Calendar;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class PortfolioPositionDialog extends CommonDialog {
	/**
	 * Used by onConfirm to parse the typed date together with the spinner time, which is passed as
	 * the text "hour:minute".
	 */
	private static final DateTimeFormat dateTimeFormat =
		new DateTimeFormat("MM/DD/YY", "HH:MM");
	/**
	 * onConfirm writes straight into this object, so it is left untouched unless every input check
	 * passes; the constructor also calls getId on it, so it must be non-null.
	 */
	private IPortfolioPosition portfolioPosition;
	private LCTextField quantityField = null;
	private JRadioButton longButton = null;
	private JRadioButton shortButton = null;
	private LCTextField entryPriceField = null;
	private LCTextField entryCommissionField = null;
	private LCDateTextField entryDateField = null;
	private LCSpinner entryHourSpinner = null;
	private LCSpinner entryMinuteSpinner = null;
	private LCTextField exitPriceField = null;
	private LCTextField exitCommissionField = null;
	private LCDateTextField exitDateField = null;
	private LCSpinner exitHourSpinner = null;
	private LCSpinner exitMinuteSpinner = null;
	private LCTextField multiplierField = null;
	private LCTextArea commentArea = null;
	/**
	 * Set to true only on the last steps of a successful onConfirm; showDialog returns it.
	 */
	private boolean confirmed = false;
	
	public PortfolioPositionDialog(IPortfolioPosition portfolioPosition) {
		this.portfolioPosition = portfolioPosition;
		setTitle(languageManager.getFormattedText("comp.newquotes.porfposdtitle", 
			new Object[] {this.portfolioPosition.getId()}));
		
		// Shares.
		quantityField = new LCTextField(getFieldText(StandardActiveFields.POSITION_SHARES), 10);
		ButtonGroup sharesTypeButtonGroup = new ButtonGroup();
		longButton = new LCRadioButton(languageManager.getCommonText("long"), false);
		sharesTypeButtonGroup.add(longButton);
		shortButton = new LCRadioButton(languageManager.getCommonText("short"), false);
		sharesTypeButtonGroup.add(shortButton);
		// A closing type of exactly 1 selects Short; any other value, including an undefined field
		// read back as null, selects Long.
		Object field = getFieldValue(StandardActiveFields.POSITION_CLOSING_TYPE);
		if (field instanceof Integer && ((Integer)field).intValue() == 1) {
			shortButton.setSelected(true);
		} else {
			longButton.setSelected(true);
		}
		// Entry.
		entryPriceField = new LCTextField(getFieldText(StandardActiveFields.POSITION_ENTRY_PRICE), 10);
		entryCommissionField = new LCTextField(getFieldText(StandardActiveFields.POSITION_ENTRY_COMMISSION), 10);
		entryDateField = new LCDateTextField("", "MM/dd/yy");
		// The hour spinner runs 0 to 23 and the minute spinner 0 to 59, both starting at 0; the
		// same bounds are used for the exit spinners.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(0, 0, 23, 1);	
		entryHourSpinner = new LCSpinner(spinnerModel);
		spinnerModel = new SpinnerNumberModel(0, 0, 59, 1);
		entryMinuteSpinner = new LCSpinner(spinnerModel);
		DateTime dateTime = (DateTime)getFieldValue(StandardActiveFields.POSITION_ENTRY_DATE);
		// With no stored entry date the form shows the current time as local wall-clock time: both
		// offsets are in milliseconds and are added to UTC, so a zone offset of 3,600,000 plus a
		// DST offset of 3,600,000 turns 10:00 UTC into 12:00.
		if (dateTime == null) {
			dateTime = DateTime.getCurrentUTCTime();
			long utcTime = dateTime.getTotalMilliseconds();
			utcTime += Calendar.getInstance().get(Calendar.ZONE_OFFSET);
			utcTime += Calendar.getInstance().get(Calendar.DST_OFFSET);
			dateTime.setTo(utcTime);
		}
		DateTimeFormat dtFormat = new DateTimeFormat("MM/DD/YY", "HH:MM");
		entryDateField.setText(dtFormat.formatDate(dateTime));
		entryHourSpinner.setValue(dateTime.getHour());
		entryMinuteSpinner.setValue(dateTime.getMinute());
		// Exit.
		exitPriceField = new LCTextField(getFieldText(StandardActiveFields.POSITION_EXIT_PRICE), 10);
		exitCommissionField = new LCTextField(getFieldText(StandardActiveFields.POSITION_EXIT_COMMISSION), 10);
		exitDateField = new LCDateTextField("", "MM/dd/yy");
		spinnerModel = new SpinnerNumberModel(0, 0, 23, 1);
		exitHourSpinner = new LCSpinner(spinnerModel);
		spinnerModel = new SpinnerNumberModel(0, 0, 59, 1);
		exitMinuteSpinner = new LCSpinner(spinnerModel);
		// Unlike the entry date, an unset exit date leaves the field empty and the spinners at 0,
		// and an empty exit date is later written back as a cleared field.
		dateTime = (DateTime)getFieldValue(StandardActiveFields.POSITION_EXIT_DATE);
		if (dateTime != null) {
			exitDateField.setText(dtFormat.formatDate(dateTime));
			exitHourSpinner.setValue(dateTime.getHour());
			exitMinuteSpinner.setValue(dateTime.getMinute());
		}
		// Multiplier.
		multiplierField = new LCTextField(getFieldText(StandardActiveFields.POSITION_PRICE_MULTIPLIER), 10);
	
		// Comment.
		commentArea = new LCTextArea(getFieldText(StandardActiveFields.POSITION_COMMENT));
		// The comment area sits in a scroll pane with a fixed preferred size of 350 by 80, so long
		// comments scroll instead of growing the dialog.
		LCScrollPane scrollPane = new LCScrollPane(commentArea);
		scrollPane.setPreferredSize(new Dimension(350, 80));
		
		// Each group is registered by name here, and every later addComponentRowAligned call must
		// use one of these names to land in the matching titled panel.
		GridPanel mainPanel = new GridPanel();
		mainPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
		mainPanel.addTitledPanel(
			"shares", languageManager.getCommonText("shares"), 0, 0, 2, 1);
		mainPanel.addTitledPanel(
			"entry", languageManager.getCommonText("entry"), 0, 1, 1, 1);
		mainPanel.addTitledPanel(
			"exit", languageManager.getCommonText("exit"), 1, 1, 1, 1);
		mainPanel.addTitledPanel(
			"multiplier", languageManager.getText("comp.newquotes.pricechange"), 0, 2, 2, 1);
		mainPanel.addTitledPanel(
			"comment", languageManager.getCommonText("comment"), 0, 3, 2, 1);
		// Group: Shares.
		mainPanel.addComponentRowAligned("shares", 
			new Component[] {
				new LCLabel(languageManager.getCommonText("shares").concat(":")),
				quantityField, longButton, shortButton},
			0, 0, 1, 1, 0);
		// Group: Entry
		mainPanel.addComponentRowAligned("entry", 
			new Component[] {
				new LCLabel(languageManager.getCommonText("price").concat(":")),
			}, 0, 0, 1, 1, 0);
		// Entry and exit share one grid of four rows (price, date, time, commission), with the
		// label in column 0 and its editor in column 1.
		mainPanel.addComponentRowAligned("entry", 
			new Component[] {
				entryPriceField
			}, 1, 0, 1, 1, 0);
		mainPanel.addComponentRowAligned("entry", 
			new Component[] {
				new LCLabel(languageManager.getCommonText("date").concat(":")),
			}, 0, 1, 1, 1, 0);
		mainPanel.addComponentRowAligned("entry", 
			new Component[] {
				entryDateField.getPanelWithFieldAndButton()
			}, 1, 1, 1, 1, 0);
		mainPanel.addComponentRowAligned("entry", 
			new Component[] {
				new LCLabel(languageManager.getCommonText("time").concat(":")),
			}, 0, 2, 1, 1, 0);
		mainPanel.addComponentRowAligned("entry", 
			new Component[] {
				entryHourSpinner, new LCLabel(":"), entryMinuteSpinner
			}, 1, 2, 1, 1, 0);
		mainPanel.addComponentRowAligned("entry", 
			new Component[] {
				new LCLabel(languageManager.getCommonText("commission").concat(":")),
			}, 0, 3, 1, 1, 0);
		mainPanel.addComponentRowAligned("entry", 
			new Component[] {
				entryCommissionField
			}, 1, 3, 1, 1, 0);
		// Group: Exit
		mainPanel.addComponentRowAligned("exit", 
			new Component[] {
				new LCLabel(languageManager.getCommonText("price").concat(":")),
			}, 0, 0, 1, 1, 0);
		mainPanel.addComponentRowAligned("exit", 
			new Component[] {
				exitPriceField
			}, 1, 0, 1, 1, 0);
		mainPanel.addComponentRowAligned("exit", 
			new Component[] {
				new LCLabel(languageManager.getCommonText("date").concat(":")),
			}, 0, 1, 1, 1, 0);
		mainPanel.addComponentRowAligned("exit", 
			new Component[] {
				exitDateField.getPanelWithFieldAndButton()
			}, 1, 1, 1, 1, 0);
		mainPanel.addComponentRowAligned("exit", 
			new Component[] {
				new LCLabel(languageManager.getCommonText("time").concat(":")),
			}, 0, 2, 1, 1, 0);
		mainPanel.addComponentRowAligned("exit", 
			new Component[] {
				exitHourSpinner, new LCLabel(":"), exitMinuteSpinner
			}, 1, 2, 1, 1, 0);
		mainPanel.addComponentRowAligned("exit", 
			new Component[] {
				new LCLabel(languageManager.getCommonText("commission").concat(":")),
			}, 0, 3, 1, 1, 0);
		mainPanel.addComponentRowAligned("exit", 
			new Component[] {
				exitCommissionField
			}, 1, 3, 1, 1, 0);
		// Group: Multiplier.
		mainPanel.addComponentRowAligned("multiplier", 
			new Component[] {
				new LCLabel(languageManager.getText("comp.newquotes.valpricech").concat(" ")),
				multiplierField
			}, 0, 0, 1, 1, 0);
		// Group: Comment.
		mainPanel.addComponentRowAligned("comment", 
			new Component[] {
				scrollPane
			}, 0, 0, 1, 1, 0);

		Container dialogContainer = getContentPane();
		dialogContainer.setLayout(new BorderLayout());
		dialogContainer.add(mainPanel, BorderLayout.CENTER);
			
		JPanel buttonsPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
		buttonsPanel.add(createOkButton());
		buttonsPanel.add(createCancelButton());
		dialogContainer.add(buttonsPanel, BorderLayout.SOUTH);
		
		// Sizes the dialog to the preferred sizes of all the groups and the button row.
		pack();
	}	
	
	/**
	 * invokeLater defers the focus and selection until the current event work has finished, so
	 * after an error message the bad field is focused with its whole text selected, ready to be
	 * retyped.
	 */
	private void focusAndSelectAll(final LCTextField tf) {
		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				tf.requestFocus();
				tf.selectAll();
			}
		});
	}
	
	/**
	 * Integer fields count as set only if Price.isDefined accepts them, and Double fields only if
	 * Price.isValid does. Other types come back as stored. A null result means unset.
	 */
	private Object getFieldValue(ActiveField af) {
		Class afType = af.getType();
		if (afType == Integer.class) {
			int val = portfolioPosition.readIntField(af);
			return Price.isDefined(val) ? val : null;
		} else if (afType == Double.class) {
			double val = portfolioPosition.readDoubleField(af);
			return Price.isValid(val) ? val : null;
		} else {
			return portfolioPosition.readField(af);
		}		
	}
	
	/**
	 * An unset field becomes "" so the text box starts empty.
	 */
	private String getFieldText(ActiveField af) {
		return CommonUtils.toStringOrDefault(getFieldValue(af), "");
	}
	
	@Override
	protected final void onConfirm() {
		// Read from the default session properties, with true when the key is absent.
		boolean allowNegative = LiveChartState
			.getInstance().getLcPadContainer()
				.getDefaultSessionProperties().getBoolean("allownegativeshares", true);
		String qntText = quantityField.getText();
		// The quantity may be empty or any number. A negative value passes only when allowNegative
		// is true, so "-5" is accepted with the default and rejected when the property is false.
		if (CommonUtils.isEmpty(qntText) || (CommonUtils.isDouble(qntText)
			&& (allowNegative || !(CommonUtils.toDouble(qntText, 0) < 0)))) {
			// Empty or valid value.
		} else {
			// Invalid value.
			GuiUtil.showErrorDialog(null, 
				languageManager.getText("comp.newquotes.shnotvalnum"));
			focusAndSelectAll(quantityField);
			return;
		}
		String eprText = entryPriceField.getText();
		// The entry price may be empty or a number of at least zero: "0" passes and "-0.5" fails.
		// Both commissions and the exit price use the same rule.
		if (CommonUtils.isEmpty(eprText) || (CommonUtils.isDouble(eprText)
			&& !(CommonUtils.toDouble(eprText, 0) < 0))) {
			// Empty or valid value.
		} else {
			// Invalid value.
			GuiUtil.showErrorDialog(null, 
				languageManager.getText("comp.newquotes.epnotval"));
			focusAndSelectAll(entryPriceField);
			return;
		}
		String ecomText = entryCommissionField.getText();
		if (CommonUtils.isEmpty(ecomText) || (CommonUtils.isDouble(ecomText)
			&& !(CommonUtils.toDouble(ecomText, 0) < 0))) {
			// Empty or valid value.
		} else {
			// Invalid value.
			GuiUtil.showErrorDialog(null, 
				languageManager.getText("comp.newquotes.ecomnotval"));
			focusAndSelectAll(entryCommissionField);
			return;
		}
		String edayText = entryDateField.getText();
		DateTime edayDate = null;
		if (CommonUtils.isEmpty(edayText)) {
			// Empty value, do nothing.
		} else {
			// Non-empty value, it must be a valid date.
			try {
				// The spinner values are joined without zero padding, so hour 9 and minute 5 give
				// the time text "9:5". Any exception from the parser is shown to the user with its
				// own message.
				edayDate = DateTimeParser.parse(edayText, 
					entryHourSpinner.getValue() + ":" 
					+ entryMinuteSpinner.getValue(), dateTimeFormat);
			} catch (Exception e) {
				GuiUtil.showErrorDialog(null, e.getMessage());
				focusAndSelectAll(entryDateField);
				return;
			}
		}
		String exprText = exitPriceField.getText();
		if (CommonUtils.isEmpty(exprText) || (CommonUtils.isDouble(exprText)
			&& !(CommonUtils.toDouble(exprText, 0) < 0))) {
			// Empty or valid value.
		} else {
			// Invalid value.
			GuiUtil.showErrorDialog(null, 
				languageManager.getText("comp.newquotes.exprnotval"));
			focusAndSelectAll(exitPriceField);
			return;
		}
		String excomText = exitCommissionField.getText();
		if (CommonUtils.isEmpty(excomText) || (CommonUtils.isDouble(excomText)
			&& !(CommonUtils.toDouble(excomText, 0) < 0))) {
			// Empty or valid value.
		} else {
			// Invalid value.
			GuiUtil.showErrorDialog(null, 
				languageManager.getText("comp.newquotes.excomnotval"));
			focusAndSelectAll(exitCommissionField);
			return;
		}
		String exdayText = exitDateField.getText();
		DateTime exdayDate = null;
		if (CommonUtils.isEmpty(exdayText)) {
			// Empty value, do nothing.
		} else {
			// Non-empty value, it must be a valid date.
			try {
				// Same parsing as the entry date, using the exit spinners.
				exdayDate = DateTimeParser.parse(exdayText, 
					exitHourSpinner.getValue() + ":" + exitMinuteSpinner.getValue(), 
						dateTimeFormat);
			} catch (Exception e) {
				GuiUtil.showErrorDialog(null, e.getMessage());
				focusAndSelectAll(exitDateField);
				return;
			}
		}
		String mulText = multiplierField.getText();
		// Unlike the prices, the multiplier may be negative or zero; it only has to be empty or
		// numeric.
		if (CommonUtils.isEmpty(mulText) || CommonUtils.isDouble(mulText)) {
			// Empty or valid value.
		} else {
			// Invalid value.
			GuiUtil.showErrorDialog(null, 
				languageManager.getText("comp.newquotes.valpricechnotval"));
			focusAndSelectAll(multiplierField);
			return;
		}
		// The order check runs only when both dates are set. Equal times pass, and on failure
		// focus goes to the exit date.
		if (edayDate != null && exdayDate != null 
			&& edayDate.getTotalMilliseconds() > exdayDate.getTotalMilliseconds()) {
			GuiUtil.showErrorDialog(null, 
				languageManager.getText("comp.newquotes.datesnotval"));
			focusAndSelectAll(exitDateField);
			return;
		}
			 	
		// Update portfolio position.
		boolean firstCloseRequest = longButton.isSelected();
		if (CommonUtils.isEmpty(qntText)) {
			// Empty value.
			portfolioPosition.clearField(StandardActiveFields.POSITION_SHARES);
		} else {
			// We have a valid value.
			double qntValue = CommonUtils.toDouble(qntText, 0);
			if (!allowNegative && qntValue < 0) {
				// Store a positive quantity and switch to a short position.
				qntValue *= -1;
				firstCloseRequest = false;
			}
			portfolioPosition.writeField(StandardActiveFields.POSITION_SHARES, Double.valueOf(qntValue));
		}
		// Set close operation: 0 for long, 1 for short.
		portfolioPosition.writeField(StandardActiveFields.POSITION_CLOSING_TYPE, 
			Integer.valueOf(firstCloseRequest ? 0 : 1));

		// From here every field is either cleared when its text is empty or written with the value
		// that was validated above.
		if (CommonUtils.isEmpty(eprText))
			portfolioPosition.clearField(StandardActiveFields.POSITION_ENTRY_PRICE);
		else
			portfolioPosition.writeField(StandardActiveFields.POSITION_ENTRY_PRICE, Double.valueOf(CommonUtils.toDouble(eprText, 0)));
		if (CommonUtils.isEmpty(ecomText))
			portfolioPosition.clearField(StandardActiveFields.POSITION_ENTRY_COMMISSION);
		else
			portfolioPosition.writeField(StandardActiveFields.POSITION_ENTRY_COMMISSION, Double.valueOf(CommonUtils.toDouble(ecomText, 0)));
		// Writes the DateTime already built during validation, so the date is not parsed a second
		// time.
		if (CommonUtils.isEmpty(edayText))
			portfolioPosition.clearField(StandardActiveFields.POSITION_ENTRY_DATE);
		else
			portfolioPosition.writeField(StandardActiveFields.POSITION_ENTRY_DATE, edayDate);
		if (CommonUtils.isEmpty(exprText))
			portfolioPosition.clearField(StandardActiveFields.POSITION_EXIT_PRICE);
		else
			portfolioPosition.writeField(StandardActiveFields.POSITION_EXIT_PRICE, Double.valueOf(CommonUtils.toDouble(exprText, 0)));
		if (CommonUtils.isEmpty(excomText))
			portfolioPosition.clearField(StandardActiveFields.POSITION_EXIT_COMMISSION);
		else
			portfolioPosition.writeField(StandardActiveFields.POSITION_EXIT_COMMISSION, Double.valueOf(CommonUtils.toDouble(excomText, 0)));
		if (CommonUtils.isEmpty(exdayText))
			portfolioPosition.clearField(StandardActiveFields.POSITION_EXIT_DATE);
		else
			portfolioPosition.writeField(StandardActiveFields.POSITION_EXIT_DATE, exdayDate);
		if (CommonUtils.isEmpty(mulText))
			portfolioPosition.clearField(StandardActiveFields.POSITION_PRICE_MULTIPLIER);
		else
			portfolioPosition.writeField(StandardActiveFields.POSITION_PRICE_MULTIPLIER, Double.valueOf(CommonUtils.toDouble(mulText, 1.0)));
		// The comment is stored exactly as typed; only an empty text clears it.
		String commText = commentArea.getText();
		if (CommonUtils.isEmpty(commText))
			portfolioPosition.clearField(StandardActiveFields.POSITION_COMMENT);
		else
			portfolioPosition.writeField(StandardActiveFields.POSITION_COMMENT, commText);

		// The flag is set before hiding, so showDialog sees true once the dialog closes this way.
		confirmed = true;
		setVisible(false);
	}
	
	/**
	 * Centers the dialog on the visible window that holds the owner, then returns confirmed, which
	 * stays false unless onConfirm ran to its end.
	 */
	public final boolean showDialog(final Component owner) {
		GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(owner));
		setVisible(true);
		return confirmed;
	}
}
