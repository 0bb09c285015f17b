/*
 * Dialog that creates a new news alert or edits an existing one, with a service and category
 * control, a keyword field, a symbol chooser and a comment area. The constructor fills the fields
 * from the edited alert or a preset symbol, and registers the keyword, symbols and comment
 * components by name so onConfirm can read them back. onConfirm rejects an alert with no criteria.
 * Otherwise it either builds and activates a new alert or updates the edited alert in place,
 * reactivating it if needed, and stores the outcome in resultAlert. showForResult and
 * showAndConfirm read resultAlert right after calling setVisible(true).
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.common.SymbolDropDown;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.newnews.NewsCategoryInfo;
import com.lanvofen.livecharts.newnews.NewsServiceAndCategoryControl;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Dialog to configure News Alert
 */
public final class NewsAlertDialog extends CommonDialog {

    private static final com.lanvofen.util.i18n.LanguageManager messages = com.lanvofen.util.i18n.LanguageManager.getInstance();
    /**
     * Null in add mode; in edit mode this caller-owned alert is changed in place on confirm.
     */
    private NewsAlert editedAlert = null;
    /**
     * Stays null unless onConfirm completes, which is how the show methods tell confirm from
     * cancel.
     */
    private NewsAlert resultAlert = null;

    private NewsServiceAndCategoryControl serviceControl;

    // == Constructors ==

    public NewsAlertDialog(String symbol) {
        this(null, symbol);
    }

    public NewsAlertDialog(NewsAlert editedAlert) {
        this(editedAlert, null);
    }

    /**
     * Each public constructor passes exactly one of an alert to edit or a preset symbol, and the
     * other as null.
     */
    private NewsAlertDialog(NewsAlert editedAlert, String symbol) {
        super(AlertManager.getInstance().getActiveFrame());
        this.editedAlert = editedAlert;

        setTitle(editedAlert == null ? messages.getString("comp.alert.addnewsalert") : messages.getString("comp.alert.editnewsalert"));

        serviceControl = new NewsServiceAndCategoryControl();
        // Lets the category field hold more than one category at once.
        serviceControl.setMultipleCategoriesEnabled(true);

        // Keyword field
        LCTextField keywordTextField = new LCTextField(10);

        // Symbols field
        SymbolChooser schSymbol = new SymbolChooser(20) {
            // Does nothing in this dialog.
            @Override
            public final void onSymbolChosen(String symbol, boolean jumpToLookup) {
            }
        };
        // Lets the lookup pick several symbols, to match the comma-separated symbol list the alert
        // stores.
        schSymbol.setLookupMultiselect(true);
        schSymbol.setSearchDialogModal(true);

        // Comment area
        LCTextArea commentTextArea = new LCTextArea(5, 30);
        commentTextArea.setLineWrap(false);
        SymbolDropDown symbols = schSymbol.getSymbolDropDown();

        // Edit mode copies every criterion into its field. Both add modes start with a fresh
        // NewsCategoryInfo in the category field.
        if (editedAlert != null) {
            serviceControl.setSelectedService(editedAlert.getService());
            serviceControl.getNewsCategoryTreeTextField().setNewsCategoryInfo(editedAlert.getCategoryInfo());
            keywordTextField.setText(editedAlert.getKeyword());
            symbols.setSymbolText(editedAlert.getSymbols());
            commentTextArea.setText(editedAlert.getComment());
            // Moves the caret to the start so the beginning of a long comment is visible.
            commentTextArea.setCaretPosition(0);
        } else if (!CommonUtils.isEmpty(symbol)) {
            serviceControl.getNewsCategoryTreeTextField().setNewsCategoryInfo(new NewsCategoryInfo());
            symbols.setSymbolText(symbol);
        } else {
            serviceControl.getNewsCategoryTreeTextField().setNewsCategoryInfo(new NewsCategoryInfo());
        }

        LCScrollPane commentScrollPane = new LCScrollPane(commentTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        GridPanel gridPanel = new GridPanel();
        gridPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        gridPanel.addTitledPanel("main", "", 0, 0, 1, 1);

        // Row counter for the grid: service 0, category 1, keyword 2, symbols 3, spacer 4 and
        // comment 5.
        int line = 0;

        gridPanel.addComponentRowAligned("main", new Component[]{new LCLabel(messages.getString("common.service").concat(":"))}, 0, line, 1, 1, 0);
        gridPanel.addComponentRowAligned("main", new Component[]{serviceControl.getServicesComboBox()}, 1, line, 1, 1, 0);

        line++;
        gridPanel.addComponentRowAligned("main", new Component[]{new LCLabel(messages.getString("common.category").concat(":"))}, 0, line, 1, 1, 0);
        gridPanel.addComponentRowAligned("main", new Component[] { serviceControl.getNewsCategoryTreeTextField().getPanelWithFieldAndButton() }, 1, line, 1, 1, 0);

        line++;
        gridPanel.addComponentRowAligned("main", new Component[]{new LCLabel(messages.getString("common.keyword").concat(":"))}, 0, line, 1, 1, 0);
        gridPanel.addComponentRowAligned("main", new Component[]{keywordTextField}, 1, line, 1, 1, 0);

        line++;
        gridPanel.addComponentRowAligned("main", new Component[]{new LCLabel(messages.getString("common.symsyms").concat(":"))}, 0, line, 1, 1, 0);
        // The post-increment places the symbol chooser on row 3, then moves on so the spacer lands
        // on row 4.
        gridPanel.addComponentRowAligned("main", new Component[]{schSymbol.createPanel(false)}, 1, line++, 1, 1, 0);

        gridPanel.addComponentRowAligned("main", new Component[]{Box.createRigidArea(new Dimension(5, 5))}, 0, line, 1, 1, 0);
        line++;
        // Anchor NORTH is set before the comment row, so the comment label aligns to the top of
        // the tall scroll pane.
        gridPanel.getInnerConstants().anchor = GridBagConstraints.NORTH;
        gridPanel.addComponentRowAligned("main", new Component[]{new LCLabel(messages.getString("comp.alert.comment"))}, 0, line, 1, 1, 0);
        gridPanel.addComponentRowAligned("main", new Component[]{commentScrollPane}, 1, line, 1, 5, 0);

        // Register components so their values can be read back
        addComponent("keyword", keywordTextField);
        // The drop-down is registered by name, but onConfirm reads its editor text directly rather
        // than its value.
        addComponent("symbols", symbols);
        addComponent("comment", commentTextArea);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(gridPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        JButton okButton = createOkButton();
        // When editing an inactive alert, OK is relabelled because confirming will activate it
        // again.
        if(editedAlert != null && !editedAlert.isActive()) {
            okButton.setText(messages.getString("common.reactivate"));
        }
        buttonsPanel.add(okButton);
        buttonsPanel.add(createCancelButton());
        contentPane.add(buttonsPanel, BorderLayout.SOUTH);

        pack();

        // With a preset symbol, focus starts on the symbols field.
        if (!CommonUtils.isEmpty(symbol))
            symbols.requestFocus();
    }

    @Override
    protected final void onConfirm() {
        String serviceCode = serviceControl.getSelectedService();
        NewsCategoryInfo categoryInfo = serviceControl.getNewsCategoryInfo();
        String keyword = (String) getComponentValue("keyword");
        // Reads the combo box's editor text, so symbols typed but not yet committed as the
        // selection are captured too.
        String symbols = ((JTextComponent) ((JComboBox) getComponent("symbols")).getEditor().getEditorComponent()).getText();
        String comment = (String) getComponentValue("comment");

        // At least one criterion is required: a service, a category other than all, a keyword or
        // symbols. This check relies on the category info being non-null.
        if (CommonUtils.isEmpty(serviceCode) && categoryInfo.isAllCategories() &&
            CommonUtils.isEmpty(keyword) && CommonUtils.isEmpty(symbols)) {
            // On error the dialog stays open with resultAlert unchanged, and focus goes to the
            // service box.
            GuiUtil.showErrorDialog(this, messages.getString("comp.alert.noconditionmsg"));
            serviceControl.getServicesComboBox().requestFocus();
            return;
        }

        if (editedAlert == null) {
            // A new alert is activated at once, so it is active as soon as the caller receives it.
            resultAlert = new NewsAlert(serviceCode, categoryInfo, keyword, symbols, comment);
            resultAlert.activate();
        } else {
            // The setters apply the same normalisation as the constructor, so cleared fields
            // become null and symbolSet is rebuilt.
            editedAlert.setService(serviceCode);
            editedAlert.setCategory(categoryInfo);
            editedAlert.setKeyword(keyword);
            editedAlert.setSymbols(symbols);
            editedAlert.setComment(comment);
            resultAlert = editedAlert;
            // Only an inactive alert is activated, so an alert that is already active is not
            // activated a second time.
            if(!resultAlert.isActive()) {
                resultAlert.activate();
            }
        }
        // The dialog is hidden only after resultAlert has been set.
        setVisible(false);
    }

    /**
     * Overrides the default setVisible() to position the Dialog properly.
     *
     * @param visible <code>true</code> to make the dialog visible.
     */
    @Override
    public final void setVisible(boolean visible) {
        // Positioning happens only when showing, before the base class makes the dialog visible.
        if (visible) {
            Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            // With no visible active window, an open OrganizeAlertsFrame is used as the anchor
            // instead.
            if ((active != null && active.isVisible()) || OrganizeAlertsFrame.getOpenInstance() == null) {
                // Reached only when no organize frame is open; a hidden notification box centres
                // the dialog on that box's parent.
                if (active instanceof AlertNotifyMsgBox && !active.isVisible()) {
                    GuiUtil.centerComponentOn(this, active.getParent());
                } else if (active != null && active.isVisible()) {
                    GuiUtil.centerComponentOn(this, active);
                } else {
                    // Last resort: centre on the main component, but only when the pad container
                    // is an AWT component.
                    LiveChartState state = LiveChartState.getInstance();
                    LCPadContainer container = state.getLcPadContainer();
                    if (container instanceof Component) {
                        GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
                    }
                }
            } else {
                GuiUtil.centerComponentOn(this, OrganizeAlertsFrame.getOpenInstance());
            }
        }
        super.setVisible(visible);
    }


    /**
     * Returns the created or edited alert, or null if the dialog closes without a successful
     * confirm.
     */
    public final NewsAlert showForResult() {
        setVisible(true);
        return resultAlert;
    }

    /**
     * True only if onConfirm succeeded during this showing.
     */
    public final boolean showAndConfirm() {
        setVisible(true);
        return resultAlert != null;
    }
}
