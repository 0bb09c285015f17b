package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.common.SymbolDropDown;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/** A dialog for creating and editing price alerts. */
public final class QuoteAlertDialog extends CommonDialog
{
    private PriceAlert alert;  // this is null if adding a new alert
    String symbol;
    /**
     * Null until a symbol is known, either from the constructor or from the chooser.
     */
    AlertDialogSymbolRecord symbolRecord = null;
    /**
     * Set only by a successful confirm.
     */
    PriceAlert createdAlert = null;
    private SymbolChooser symbolChooser;
    String selectedSymbol = null;
    SmallStatusPanel statusPanel =
        new SmallStatusPanel();

    /** Constructor for adding a new alert. */
    public QuoteAlertDialog(String symbol) {
        this(null, symbol, null);
    }

    /** Constructor for editing an existing alert. */
    public QuoteAlertDialog(PriceAlert priceAlert) {
        this(priceAlert, priceAlert.getSymbol(), null);
    }

    /** Constructor for adding a new alert with default active field. */
    public QuoteAlertDialog(String symbol, ActiveField defaultField) {
        this(null, symbol, defaultField);
    }

    /** Constructor for editing an existing alert. */
    public QuoteAlertDialog(PriceAlert priceAlert, ActiveField defaultField) {
        this(priceAlert, priceAlert.getSymbol(), defaultField);
    }

    /** Constructor for either editing or adding an alert. If the priceAlert is null then a new
        alert will be added, but otherwise the specified priceAlert will be edited.  The defaultField
        will be selected for new alerts. */
    private QuoteAlertDialog(PriceAlert priceAlert, String symbol, ActiveField defaultField) {
        super(AlertManager.getInstance().getActiveFrame());
        this.setTitle(priceAlert == null ? Messages.getString("comp.alert.addquotealert") : Messages.getString("comp.alert.editquotealert"));
        this.alert = priceAlert;
        if (!CommonUtils.isEmpty(symbol)) {
            this.symbol = symbol;
            symbolRecord = new AlertDialogSymbolRecord(symbol);
        } else {
            this.symbol = "";
        }

        symbolChooser = new SymbolChooser() {
            @Override
            public final void onSymbolSelected(final String symbol, final boolean isFirstTime) {
                // stop the record of the previously selected symbol
                selectedSymbol = symbol;
                // The old record is stopped before it is replaced, so only one record stays
                // started and feeds the dialog.
                QuoteAlertDialog.this.symbol = symbol;
                if (symbolRecord != null) {
                    symbolRecord.stop();
                }

                // create a new symbol record for the selected symbol
                symbolRecord = new AlertDialogSymbolRecord(symbol);
                symbolRecord.start();
                getTextField("currentvalue").setText(getCurrentValue());
            }
        };
        symbolChooser.setSelectValueOnExecute(false);
        SymbolDropDown dropDown = symbolChooser.getSymbolDropDown();
        dropDown.setSymbolText(symbol);
        // The symbol can be changed only when the dialog opened without one; editing an alert or a
        // given symbol locks it.
        dropDown.setEnabled("".equals(this.symbol));

        // check if the user has changed the symbol and then moved the focus elsewhere
        final Component editor = dropDown.getEditor().getEditorComponent();
        // A symbol typed but not confirmed with Enter is executed when the editor loses focus, so
        // the record follows the text.
        editor.addFocusListener(new FocusAdapter() {
            public final void focusLost(FocusEvent e) {
                Object symbol = dropDown.getValue();
                if (!symbol.equals(QuoteAlertDialog.this.selectedSymbol))
                    dropDown.onCommand((KeyEvent) null, (Command) null);
            }
        });

        // get the selected field of the element being edited, or the default field
        // if the alert is null
        ActiveField selectedField = priceAlert == null ? defaultField : priceAlert.getField();
        // A missing field, or one not allowed for alerts, falls back to the last-price field.
        if (selectedField == null || !AlertManager.alertFieldSet.contains(selectedField))
            selectedField = StandardActiveFields.last;
        // indexInCombo stays -1 if the field is not in the list, and the combo then keeps its own
        // default selection.
        int indexInCombo = -1, i = 0;

        LCComboBox fieldsCombo = new LCComboBox();
        for (final ActiveField field : AlertManager.alertFields) {
            fieldsCombo.addItem(new ActiveFieldWrapper(field));

            // Fields are matched by identity, not equals.
            if (field == selectedField)
                indexInCombo = i;

            i++;
        }

        //select the old selected field
        if (indexInCombo >= 0)
            fieldsCombo.setSelectedIndex(indexInCombo);

        // The listener is added after the initial selection so it does not run before
        // "currentvalue" is registered further down.
        fieldsCombo.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent actionEvent) {
                // update the currentvalue component with the new value corresponding to the new field
                getTextField("currentvalue").setText(getCurrentValue());
                getComboBox("field");
            }
        });

        LCTextField currentValueField = new LCTextField(10);
        // Display only, but onConfirm still parses its text as the fallback target.
        currentValueField.setEnabled(false);
        LCTextField targetAboveField = new LCTextField(10);
        LCTextField targetBelowField = new LCTextField(10);
        if (priceAlert != null) {
            // NaN marks an unset side, which is left blank.
            if (!Double.isNaN(priceAlert.getComparationValueAbove()))
                targetAboveField.setText(PriceAlert.decimalFormat.format(priceAlert.getComparationValueAbove()));

            if (!Double.isNaN(priceAlert.getComparationValueBelow()))
                targetBelowField.setText(PriceAlert.decimalFormat.format(priceAlert.getComparationValueBelow()));
        }
        LCTextArea message = new LCTextArea(5, 30);

        message.setLineWrap(false);
        if (priceAlert != null) {
            message.setText(priceAlert.getComment());
            message.setCaretPosition(0);  // get the scroll bars to be at the top
        }

        LCScrollPane messageScroll = new LCScrollPane(message);

        GridPanel mainPanel = new GridPanel();
        mainPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        mainPanel.addTitledPanel("main", "", 0, 0, 1, 1);

        mainPanel.addComponentRowAligned("main", new Component[]{ new LCLabel(Messages.getString("comp.alert.symbol")) }, 0, 0, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ dropDown }, 1, 0, 2, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ new LCLabel(Messages.getString("comp.alert.field")) }, 0, 1, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ fieldsCombo }, 1, 1, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ new LCLabel(Messages.getString("comp.alert.currvalue")) }, 0, 2, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ currentValueField, statusPanel }, 1, 2, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ Box.createRigidArea(new Dimension(5, 5)) }, 0, 3, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ new LCLabel(Messages.getString("comp.alert.atorabove")) }, 0, 4, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ targetAboveField }, 1, 4, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ new LCLabel(Messages.getString("comp.alert.atorbelow")) }, 0, 5, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ targetBelowField }, 1, 5, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ Box.createRigidArea(new Dimension(5, 5)) }, 0, 7, 1, 1, 0);

        // The NORTH anchor is set before the comment row so its label lines up with the top of the
        // five-row text area.
        GridBagConstraints gbc = mainPanel.getInnerConstants();
        gbc.anchor = GridBagConstraints.NORTH;
        mainPanel.addComponentRowAligned("main", new Component[]{ new LCLabel(Messages.getString("comp.alert.comment")) }, 0, 8, 1, 1, 0);
        mainPanel.addComponentRowAligned("main", new Component[]{ messageScroll }, 1, 8, 2, 5, 0);

        // These names are the keys for the getTextField, getComboBox and getTextArea lookups, so
        // they must be registered before the first lookup below.
        addComponent("symbol", dropDown);
        addComponent("field", fieldsCombo);
        addComponent("currentvalue", currentValueField);
        addComponent("targetabovevalue", targetAboveField);
        addComponent("targetbelowvalue", targetBelowField);
        addComponent("comment", message);

        //update the currentvalue box
        getTextField("currentvalue").setText(getCurrentValue());

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(mainPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        final JButton okButton = createOkButton();
        // An inactive alert is reactivated on confirm, and the button text says so.
        if ((priceAlert != null) && !priceAlert.isActive())
            okButton.setText(Messages.getString("common.reactivate"));
        buttonPanel.add(okButton);
        buttonPanel.add(createCancelButton());
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        pack();
    }

    /** Get Current ActiveField */
    private ActiveField getSelectedField() {
        ActiveFieldWrapper afw = (ActiveFieldWrapper) getComboBox("field").getSelectedItem();
        return afw.field;
    }

    /** Get the current value corresponding to the selected field */
    String getCurrentValue() {
        String currentValue = null;
        ActiveField selectedField = getSelectedField();

        if (selectedField != null)
            currentValue = (symbolRecord == null) ?
                null :
                symbolRecord.getFormattedValue(selectedField);
        // Shows "N/A" when there is no record, no field or no formatted value.
        if (CommonUtils.isEmpty(currentValue))
            currentValue = "N/A";

        return currentValue;
    }

    /** Called when the confirm button is clicked */
    @Override
    protected final void onConfirm() {

        String symbol = (String) symbolChooser.getSymbolDropDown().getValue();
        // A non-empty symbol is rejected if its record reports any status other than 0; with no
        // record at all it passes.
        if (CommonUtils.isEmpty(symbol) || (symbolRecord != null) && (symbolRecord.getRecordStatus() != 0)) {
            GuiUtil.showErrorDialog(this, Messages.getString("comp.alert.symnotvalidmsg"));
            symbolChooser.getSymbolDropDown().requestFocus();
            return;
        }

        // parse the entered target values and check that they are numbers
        LiveFormatDef liveFormatDef = (symbolRecord == null) ? null : symbolRecord.getLiveFormatDef();
        FormatDefinition formatDef =
                    (liveFormatDef == null) ? null : liveFormatDef.getFormatDefinition();
        double valueToAbove = parseValue(formatDef, getTextField("targetabovevalue").getText().trim());
        double valueToBelow = parseValue(formatDef, getTextField("targetbelowvalue").getText().trim());
        // Unparsable text is an error only when the field is not blank; a blank field leaves that
        // side unset.
        if (Double.isNaN(valueToAbove) && !CommonUtils.isEmpty(getTextField("targetabovevalue").getText().trim())) {
            GuiUtil.showErrorDialog(this, Messages.getString("comp.alert.singlecondnumerrmsg"));
            // Focus is requested on a later event-queue pass, after the error dialog returns and
            // the current event has finished.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getTextField("targetabovevalue").requestFocus();
                    getTextField("targetabovevalue").selectAll();
                }
            });
            return;
        }

        if (Double.isNaN(valueToBelow) && !CommonUtils.isEmpty(getTextField("targetbelowvalue").getText().trim())) {
            GuiUtil.showErrorDialog(this, Messages.getString("comp.alert.singlecondnumerrmsg"));
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getTextField("targetbelowvalue").requestFocus();
                    getTextField("targetbelowvalue").selectAll();
                }
            });
            return;
        }
        //if nothing is entered set to value to the current value
        if (Double.isNaN(valueToAbove) && Double.isNaN(valueToBelow))
            valueToAbove = valueToBelow = parseValue(formatDef, getTextField("currentvalue").getText().trim());
        ActiveField valueField = getSelectedField();

        // Both sides are still NaN here only when the current-value text did not parse either, for
        // example while it shows "N/A".
        if (Double.isNaN(valueToAbove) && Double.isNaN(valueToBelow)) {
            GuiUtil.showErrorDialog(this, Messages.getString("comp.alert.condnumerrmsg"));
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getTextField("targetabovevalue").requestFocus();
                    getTextField("targetabovevalue").selectAll();
                }
            });
            return;
        }

        String message = getTextArea("comment").getText().trim();
        // Editing changes the passed alert in place, so createdAlert is that same instance.
        if (alert == null) {
            // need to create a new alert
            createdAlert = new PriceAlert(symbol, valueField, valueToAbove, valueToBelow, message);
        } else {
            // need to edit an old alert
            alert.setField(valueField);
            alert.setComparationValueAbove(valueToAbove);
            alert.setComparationValueBelow(valueToBelow);
            alert.setComment(message);
            createdAlert = alert;
            if (!createdAlert.isActive())
                createdAlert.activate();
        }

        // Hiding stops the record and lets showAndGetAlert return.
        setVisible(false);
    }

    /** Return the parsed value of string using the given format definition, or a
        plain number parse if fd is null.  This returns NaN if the string
        could not be parsed. */
    private static double parseValue(FormatDefinition fd, String s) {
        if (fd != null) {
            return fd.parseLenient(s, true);
        } else {
            return CommonUtils.toDouble(s, Double.NaN, true);
        }
    }

    /** Make the dialog visible, doing quite a bit of work to place it in a reasonable
        position. */
    @Override
    public final void setVisible(boolean visible) {
        // The record runs only while the dialog is visible: started on show and stopped on hide.
        if (symbolRecord != null) {
            if (visible) {
                symbolRecord.start();
                getTextField("currentvalue").setText(getCurrentValue());
                // Target fields get focus only when a symbol is known; otherwise the symbol
                // drop-down is the field to fill first.
                if (!CommonUtils.isEmpty(symbol)) {
                    // focus the above target, or the below target if only that one has a value
                    JTextField targetAboveField = getTextField("targetabovevalue");
                    JTextField targetBelowField = getTextField("targetbelowvalue");
                    JTextField init = targetAboveField;
                    if (CommonUtils.isEmpty(targetAboveField.getText()) && !CommonUtils.isEmpty(targetBelowField.getText()))
                        init = targetBelowField;
                    init.requestFocus();
                    init.selectAll();
                }
            } else
                symbolRecord.stop();
        }

        if (visible) {
            // try to set an appropriate location for this dialog
            final Window activeWindow =
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            // The order matters: the open alerts organizer wins over a hidden notification box,
            // which wins over any visible active window.
            if ((activeWindow == null || !activeWindow.isVisible()) && OrganizeAlertsFrame.getOpenInstance() != null) {
                // special case where no visible window is active and the alerts organizer is open
                GuiUtil.centerComponentOn(this,
                        OrganizeAlertsFrame.getOpenInstance());
            } else if ((activeWindow instanceof AlertNotifyMsgBox) && !activeWindow.isVisible()) {
                // special case where the active window is an alert notification msg box
                // that's no longer visible
                GuiUtil.centerComponentOn(this, activeWindow.getParent());
            } else if ((activeWindow != null) && activeWindow.isVisible()) {
                // general case when a visible window is active
                GuiUtil.centerComponentOn(this, activeWindow);
            } else {
                // general case if nothing is active - center on the main component
                LCPadContainer padCont =
                                    LiveChartState.getInstance().getLcPadContainer();
                // The main component is used only when the pad container is a Component; otherwise
                // the location is left unchanged.
                if (padCont instanceof Component)
                    GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
            }
        }

        // Called last so the record, focus and location are set before the dialog is shown.
        super.setVisible(visible);
    }

    /** Intercept Enter unless the editor of the symbol drop down has the focus */
    @Override
    public final boolean interceptEnter() {
        SymbolDropDown dropDown = symbolChooser.getSymbolDropDown();
        // Enter confirms the dialog except while the symbol editor has focus, where it goes to the
        // drop-down to pick a symbol.
        if (dropDown.getEditor().getEditorComponent() !=
            KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner())
            return true;
        else
            return false;
    }

    /** Show the dialog and then get the price alert created or modified by this dialog. This
        may return null if there were errors or if the user cancelled. */
    public final PriceAlert showAndGetAlert() {
        //update the currentvalue box
        getTextField("currentvalue").setText(getCurrentValue());
        // createdAlert is read once the dialog is hidden; it stays null unless onConfirm reached
        // the end.
        setVisible(true);
        return createdAlert;
    }

    /** A class that encapsulates an ActiveField field to add to a combo box so that the
        toString() of this class simply gives the display name of the ActiveField. */
    final class ActiveFieldWrapper
    {
        /**
         * Read back by getSelectedField; toString supplies the combo text.
         */
        ActiveField field;
        private ActiveFieldWrapper(ActiveField field) {
            this.field = field;
        }
        @Override
        public final String toString() {
            return field.getDisplayName();
        }
    }

    /** This class extends SymbolRecord and handles the live updates to the current value of a symbol. */
    final class AlertDialogSymbolRecord extends SymbolRecord
    {
        private QuoteAlertDialog dialog;
        private AlertDialogSymbolRecord(String symbol) {
            super(symbol);
            dialog = QuoteAlertDialog.this;
        }

        @Override
        public final void onFieldsChanged(ActiveRecord token, ActiveField[] fields) {
            // Any field change refreshes the value of the selected field, not only the fields
            // listed.
            dialog.getTextField("currentvalue").setText(dialog.getCurrentValue());
        }

        @Override
        public final void onStatusChanged(StatusSource ss, int oldStatus, int newStatus) {
            // Each status callback keeps the base handling and then shows the status next to the
            // current value.
            super.onStatusChanged(ss, oldStatus, newStatus);
            if (dialog.statusPanel != null)
                dialog.statusPanel.setStatus(newStatus);
        }

        @Override
        public final void onStatusSet(StatusSource ss, int status) {
            super.onStatusSet(ss, status);
            if (dialog.statusPanel != null)
                dialog.statusPanel.setStatus(status);
        }

        @Override
        public final void onStatusCleared(StatusSource ss, int status) {
            super.onStatusCleared(ss, status);
            if (dialog.statusPanel != null)
                dialog.statusPanel.setStatus(status);
        }
    }
}
