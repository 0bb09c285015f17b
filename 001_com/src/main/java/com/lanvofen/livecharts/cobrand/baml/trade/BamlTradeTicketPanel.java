/*
 * Builds and drives an order ticket. It has an account header with balances, a swappable trade
 * form for equities, options or mutual funds, and a row of buttons whose visibility and enablement
 * follow a BamlState. Each user step changes the state through setState, which swaps the form for
 * preview or acknowledgement HTML, starts or stops the preview timer, and enables the panel only
 * while no request is outstanding. Balance and holdings downloads go through the trading session
 * facet, and their listeners call downloadFinished, which returns to ready and runs the actions
 * that runWhenIdle deferred meanwhile. Styling lives in one BamlTradeTicketProperties that
 * getProperties, setProperties and applyTheme read and write.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatus;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountFilter;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAccountData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlAccountBalanceData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlCurrentHoldingsData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlTradingCommonSession;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.common.BamlAccountChooser;
import com.lanvofen.livecharts.cobrand.baml.common.BamlState;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.livecharts.common.OutlineBorder;
import com.lanvofen.livecharts.common.TitlebarButton;
import com.lanvofen.livecharts.dialogs.BasePrintSettingsDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.dialogs.TimeCountdownDialog;
import com.lanvofen.livecharts.html.AdditionalCssProvider;
import com.lanvofen.livecharts.html.HtmlViewerPane;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.StyleSheet;

/**
 * Implements AdditionalCssProvider so the HTML pane gets the rules from addCss, and
 * SynchronizedTimerListener so onTimerTick can watch the age of a preview while the panel is
 * registered with the timer.
 */
public final class BamlTradeTicketPanel extends LCPanel implements AdditionalCssProvider, SynchronizedTimerListener {
    protected static LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Colors and fonts read by the background overrides of the account panel and form area and by
     * applyTheme; getBamlTradeTicketProperties hands out this same instance.
     */
    BamlTradeTicketProperties ticketProperties = new BamlTradeTicketProperties();
    /**
     * Each form gets this panel at construction and lives as long as the panel; setActiveTradeForm
     * switches between these instances rather than building new ones.
     */
    private final BaseTradeForm equityForm = new EquityTradeForm(this);
    private final BaseTradeForm optionForm = new OptionTradeForm(this);
    private final BaseTradeForm mutualFundForm = new MutualFundsTradeForm(this);
    /**
     * Cached by getDefaultTradeForm once a form is found; stays null until enrollment indicators
     * exist.
     */
    private BaseTradeForm defaultTradeForm = null;
    /**
     * True while the ticket amends an existing order; it keeps the account tree button disabled
     * and switches the message texts to their amend wording.
     */
    private boolean amendingOrder = false;
    private BamlState state = BamlState.ready;
    /**
     * Context of the order in progress; "-1" marks none, and it goes back to "-1" on a form
     * switch, a confirmed cancel, an acknowledgement and a new order.
     */
    private String executionContextId = "-1";
    /**
     * Latest balance and holdings replies; each is set to null when its request starts, so null
     * also means a download is pending.
     */
    private BamlAccountBalanceData accountBalanceData = null;
    private BamlCurrentHoldingsData currentHoldingsData = null;
    /**
     * Runnables deferred by runWhenIdle while a download is under way, run in insertion order by
     * downloadFinished.
     */
    private Collection pendingActions = new LinkedList();
    /**
     * How long a preview stays valid, in milliseconds; 300000 is five minutes, and the constructor
     * replaces it from the pad container's initial properties.
     */
    private long previewTimeout = 300000L;
    /**
     * Lead time before the timeout at which the countdown dialog opens: with the defaults it opens
     * 300000 - 15000 = 285000 ms after the preview was shown.
     */
    private long countdownDuration = 15000L;
    /**
     * Time the current preview was shown; -1 means no countdown is armed, and onTimerTick sets it
     * back to -1 once it schedules the dialog, so the dialog opens only once per preview.
     */
    private long previewStartTime = -1L;
    /**
     * The order sets priority: getDefaultTradeForm and findTradeFormForAccount take the first of
     * equity, option and mutual-fund form that qualifies.
     */
    private final BaseTradeForm[] tradeForms = new BaseTradeForm[]{equityForm, optionForm, mutualFundForm};
    private JPanel headerPanel;
    private GridPanel accountPanel;
    private BamlAccountChooser accountChooser;
    private TitlebarButton refreshAccountButton;
    private BamlTradeTicketPanel.MessageLabel messageLabel;
    private BamlTradeTicketPanel.ErrorMessageLabel errorLabel;
    /**
     * Balance values, row for row with fieldLabels; loadAccountData blanks them and the balance
     * reply fills them.
     */
    private LCLabel[] valueLabels = new LCLabel[]{new LCLabel(), new LCLabel(), new LCLabel(), new LCLabel()};
    /**
     * Cash and money accounts, purchasing power, then the texts for the keys comp.baml.trade.mtvc
     * and comp.baml.trade.mtvm; the row at index 3 is shown only for margin accounts.
     */
    private LCLabel[] fieldLabels = new LCLabel[]{new LCLabel(BamlStandardActiveFields.balanceCashMoneyAccounts.getDescription()), new LCLabel(BamlStandardActiveFields.balancePurchasingPower.getDescription()), new LCLabel(LanguageManager.getInstance().getText("comp.baml.trade.mtvc")), new LCLabel(LanguageManager.getInstance().getText("comp.baml.trade.mtvm"))};
    private LCLabel accountLabel;
    private JPanel bottomPanel;
    private LCPanel formContainer;
    /**
     * The form currently shown; the button handlers dereference it without a null check, so it
     * must be set before they can fire.
     */
    BaseTradeForm activeTradeForm;
    /**
     * Holds the active form's detail panel beside the buttons; emptied when an acknowledgement is
     * shown.
     */
    private JPanel detailPanel;
    private FixedSizeButton cancelButton;
    private FixedSizeButton editOrderButton;
    private FixedSizeButton previewOrderButton;
    private FixedSizeButton placeOrderButton;
    private FixedSizeButton refreshOrderButton;
    private FixedSizeButton viewHoldingsButton;
    private FixedSizeButton viewOrderStatusButton;
    private FixedSizeButton placeNewOrderButton;
    /**
     * Shows preview and acknowledgement HTML in place of the form, and is the page that printOrder
     * renders.
     */
    private HtmlViewerPane htmlPane;

  public BamlTradeTicketPanel(final BamlAccountChooser accountChooser) {
        this.setLayout(new BorderLayout(0, 0));
        // Preview validity comes from the key baml.orderpreview.timeout, with the same 300000 ms
        // default as the field.
        this.previewTimeout = LiveChartState.getInstance().getLcPadContainer().getInitialProperties().getLong("baml.orderpreview.timeout", 300000L);
        this.htmlPane = new HtmlViewerPane();
        this.htmlPane.setAdditionalCssProvider(this);
        // The background is read from ticketProperties on each paint, so after a color change
        // applyTheme only has to repaint this panel.
        this.accountPanel = new GridPanel() {
            @Override
            protected final Color getBackgroundColor() {
                return BamlTradeTicketPanel.this.ticketProperties.darkTextColor;
            }
        };
        this.refreshAccountButton = new TitlebarButton(ResourceManager.refreshStateIcon);
        this.refreshAccountButton.setToolTipText(languageManager.getText("common.refresh"));
        this.refreshAccountButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                BamlAccount account;
                // Reloads balances without the log flag. For a non-null account loadAccountData
                // moves the state to downloadingbalances, so the holdings request below is
                // deferred by runWhenIdle until the balance reply calls downloadFinished.
                if ((account = BamlTradeTicketPanel.this.getAccount()) != null) {
                    BamlTradeTicketPanel.this.loadAccountData(account, false);
                    BamlTradeTicketPanel.this.runWhenIdle(new Runnable() {
                        public final void run() {
                            BaseTradeForm activeForm;
                            // Holdings are fetched only if the active form supports the action
                            // selected in its own combo box.
                            if ((activeForm = BamlTradeTicketPanel.this.getActiveTradeForm()) != null && activeForm.isActionSupported((BamlTradeActionType) activeForm.getActionComboBox().getSelectedItem())) {
                                BamlTradeTicketPanel.this.loadCurrentHoldings();
                            }

                        }
                    });
                }

            }
        });
        this.accountLabel = new LCLabel(languageManager.getCommonText("account"));
        // Row 0 has the account caption in column 0 and the chooser's tree button with the refresh
        // button in column 1.
        this.accountPanel.addComponentRowAligned(null, new Component[]{this.accountLabel}, 0, 0, 1, 1, 0);
        this.accountPanel.addComponentRowAligned(null, new Component[]{accountChooser.getTreeButton(), this.refreshAccountButton}, 0, 1, 1, 1, 0);

        int i;
        // Rows 1 to 4 pair each field label with its value label.
        for (i = 0; i < this.valueLabels.length; ++i) {
            this.accountPanel.addComponentRowAligned(null, new Component[]{this.fieldLabels[i]}, i + 1, 0, 1, 1, 1);
            this.accountPanel.addComponentRowAligned(null, new Component[]{this.valueLabels[i]}, i + 1, 1, 1, 1, 1);
        }

        // Stored only after its tree button has been placed in the grid; setEnabled and
        // updateButtons read this field, so neither may run before this line.
        this.accountChooser = accountChooser;
        // Left-aligned flow with no gaps.
        this.formContainer = new LCPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
            @Override
            protected final Color getBackgroundColor() {
                return BamlTradeTicketPanel.this.ticketProperties.blackColor;
            }
        };
        this.formContainer.setBorder(new EmptyBorder(4, 0, 4, 0));
        this.headerPanel = new JPanel(new BorderLayout(0, 0));
        this.headerPanel.setBorder(new OutlineBorder(false, false, true, false));
        this.messageLabel = new BamlTradeTicketPanel.MessageLabel();
        this.errorLabel = new BamlTradeTicketPanel.ErrorMessageLabel();
        JPanel messagePanel;
        (messagePanel = new JPanel(new BorderLayout(0, 0))).setOpaque(false);
        messagePanel.setBorder(new OutlineBorder(false, false, true, false));
        // Messages on top, errors below; the error label stays hidden until setErrorMessage or
        // setWarningMessage shows it.
        messagePanel.add(this.messageLabel, "North");
        messagePanel.add(this.errorLabel, "Center");
        this.headerPanel.add(messagePanel, "North");
        this.headerPanel.add(this.accountPanel, "West");
        this.bottomPanel = new JPanel(new BorderLayout(0, 0));
        this.bottomPanel.setBorder(new OutlineBorder(false, true, false, false));
        // Buttons sit right-aligned at the bottom-right of the bottom panel, beside the detail
        // panel in the center.
        JPanel buttonPanel;
        (buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT))).setOpaque(false);
        JPanel buttonWrapper;
        (buttonWrapper = new JPanel(new BorderLayout(0, 0))).setOpaque(false);
        buttonWrapper.add(buttonPanel, "South");
        this.bottomPanel.add(buttonWrapper, "East");
        this.detailPanel = new JPanel(new BorderLayout(0, 0));
        this.detailPanel.setOpaque(false);
        this.bottomPanel.add(this.detailPanel, "Center");
        // Every button is added here in this order; updateButtons decides which ones are visible
        // and enabled for the current state.
        this.cancelButton = new FixedSizeButton(languageManager.getText("common.cancel"), -1, 20, 80, 20);
        this.cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // In preview, Cancel asks for confirmation through onAction. In ready it leaves
                // amend mode and clears the form; setState(ready) while already ready changes only
                // the message text, which is what brings back the new-order wording.
                if (BamlTradeTicketPanel.this.state == BamlState.orderpreview) {
                    BamlTradeTicketPanel.this.onAction();
                } else if (BamlTradeTicketPanel.this.state == BamlState.ready) {
                    BamlTradeTicketPanel.this.setAmendingOrder(false);
                    BamlTradeTicketPanel.this.setState(BamlState.ready);
                    BamlTradeTicketPanel.this.activeTradeForm.reset();
                    BamlTradeTicketPanel.this.activeTradeForm.focusAction();
                }

            }
        });
        buttonPanel.add(this.cancelButton);
        this.previewOrderButton = new FixedSizeButton(languageManager.getText("comp.baml.trade.previeworder"), -1, 20, 80, 20);
        this.previewOrderButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // The form's onAction returns null when the entered order passes its checks,
                // otherwise the text to show as an error.
                if (BamlTradeTicketPanel.this.activeTradeForm != null && BamlTradeTicketPanel.this.state == BamlState.ready) {
                    String msg;
                    if ((msg = BamlTradeTicketPanel.this.activeTradeForm.onAction()) == null) {
                        // The state changes before submit, so the panel is disabled while the
                        // request is out; the state change also clears any error still shown.
                        BamlTradeTicketPanel.this.setState(BamlState.waitingorderpreview);
                        BamlTradeTicketPanel.this.activeTradeForm.submit();
                    } else {
                        BamlTradeTicketPanel.this.setErrorMessage(msg);
                    }

                }
            }
        });
        buttonPanel.add(this.previewOrderButton);
        this.editOrderButton = new FixedSizeButton(languageManager.getText("comp.baml.trade.editorder"), -1, 20, 80, 20);
        this.editOrderButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // Edit returns from the preview to the form; setState shows the form again and
                // stops the preview timer.
                if (BamlTradeTicketPanel.this.state == BamlState.orderpreview) {
                    BamlTradeTicketPanel.this.setState(BamlState.ready);
                }

            }
        });
        buttonPanel.add(this.editOrderButton);
        this.refreshOrderButton = new FixedSizeButton(languageManager.getText("common.refresh"), -1, 20, 80, 20);
        this.refreshOrderButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // Sends the same request as Preview but through waitingorderrefresh, which
                // setState treats like waitingorderpreview when the preview arrives, restarting
                // the countdown from then.
                if (BamlTradeTicketPanel.this.activeTradeForm != null && BamlTradeTicketPanel.this.state == BamlState.orderpreview) {
                    BamlTradeTicketPanel.this.setState(BamlState.waitingorderrefresh);
                    BamlTradeTicketPanel.this.activeTradeForm.submit();
                }

            }
        });
        buttonPanel.add(this.refreshOrderButton);
        this.placeOrderButton = new FixedSizeButton(languageManager.getText("comp.baml.trade.placeorder"), -1, 20, 80, 20);
        this.placeOrderButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // The order goes ahead only if the form's confirmOrder returns true; the state
                // then waits for the acknowledgement with the panel disabled.
                if (BamlTradeTicketPanel.this.activeTradeForm != null && BamlTradeTicketPanel.this.state == BamlState.orderpreview && BamlTradeTicketPanel.this.activeTradeForm.confirmOrder()) {
                    BamlTradeTicketPanel.this.setState(BamlState.waitingorderacknow);
                    BamlTradeTicketPanel.this.activeTradeForm.refreshQuote();
                }

            }
        });
        buttonPanel.add(this.placeOrderButton);
        this.viewHoldingsButton = new FixedSizeButton(languageManager.getText("comp.baml.trade.viewhold"), -1, 20, 100, 20);
        this.viewHoldingsButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // Opens a holdings pad for the selected account; updateButtons keeps this button
                // disabled whenever it finds no account selected.
                LCSessionProperties properties;
                (properties = new LCSessionProperties()).setProperty("account", BamlTradeTicketPanel.this.getAccount().getId());
                LiveChartState.getInstance().getLcPadContainer().createPad(LCPadType.bamlholding.getType(), properties, -1, null, null, true);
            }
        });
        buttonPanel.add(this.viewHoldingsButton);
        this.viewOrderStatusButton = new FixedSizeButton(languageManager.getText("comp.baml.trade.vieworderstatus"), -1, 20, 100, 20);
        this.viewOrderStatusButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // Opens an order-status pad for the selected account, under the same enablement
                // rule as the holdings button.
                LCSessionProperties properties;
                (properties = new LCSessionProperties()).setProperty("account", BamlTradeTicketPanel.this.getAccount().getId());
                LiveChartState.getInstance().getLcPadContainer().createPad(LCPadType.bamlorders.getType(), properties, -1, null, null, true);
            }
        });
        buttonPanel.add(this.viewOrderStatusButton);
        this.placeNewOrderButton = new FixedSizeButton(languageManager.getText("comp.baml.trade.placeneworder"), -1, 20, 100, 20);
        this.placeNewOrderButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // Leaves the acknowledgement view: setState from orderacknow to ready shows the
                // form again, then the form is cleared and no execution context remains.
                BamlTradeTicketPanel.this.setAmendingOrder(false);
                BamlTradeTicketPanel.this.setState(BamlState.ready);
                BamlTradeTicketPanel.this.activeTradeForm.reset();
                BamlTradeTicketPanel.this.clearExecutionContextId();
                BamlTradeTicketPanel.this.activeTradeForm.focusAction();
            }
        });
        buttonPanel.add(this.placeNewOrderButton);
        buttonPanel.setFocusTraversalPolicyProvider(true);
        // While the preview button is shown, focus cycles between it and the cancel button
        buttonPanel.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            @Override
            public final Component getFirstComponent(Container aContainer) {
                return BamlTradeTicketPanel.this.previewOrderButton.isVisible() ? BamlTradeTicketPanel.this.previewOrderButton : super.getFirstComponent(aContainer);
            }

            @Override
            public final Component getLastComponent(Container aContainer) {
                return BamlTradeTicketPanel.this.previewOrderButton.isVisible() ? BamlTradeTicketPanel.this.cancelButton : super.getLastComponent(aContainer);
            }

            @Override
            public final Component getComponentAfter(Container aContainer, Component aComponent) {
                return aComponent == BamlTradeTicketPanel.this.previewOrderButton ? BamlTradeTicketPanel.this.cancelButton : super.getComponentAfter(aContainer, aComponent);
            }

            @Override
            public final Component getComponentBefore(Container aContainer, Component aComponent) {
                return BamlTradeTicketPanel.this.previewOrderButton.isVisible() && aComponent == BamlTradeTicketPanel.this.cancelButton ? BamlTradeTicketPanel.this.previewOrderButton : super.getComponentBefore(aContainer, aComponent);
            }
        });
        // Only the form area scrolls; the header and the button row stay fixed.
        LCScrollPane pane;
        (pane = new LCScrollPane(this.formContainer)).setBorder(new EmptyBorder(0, 0, 0, 0));
        this.add(this.headerPanel, "North");
        this.add(pane, "Center");
        this.add(this.bottomPanel, "South");
        // Lays out the buttons for the initial ready state; if the chooser has no account yet, all
        // of them start disabled.
        this.updateButtons();
    }

    public final HtmlViewerPane getHtmlViewerPane() {
        return this.htmlPane;
    }

    public final BaseTradeForm[] getAvailableTradeForms() {
        return this.tradeForms;
    }

    public final BaseTradeForm getDefaultTradeForm() {
        TradeIndicators indicators;
        // Computed once: the first form in tradeForms whose product type the enrollment indicators
        // report. While the indicators are null the result stays null and the search repeats on
        // the next call; once found it is never recomputed. With only options enrolled, the option
        // form is returned.
        if (this.defaultTradeForm == null && (indicators = BamlAccountManager.getInstance().getCommonElements()) != null) {
            BaseTradeForm[] forms;
            int length = (forms = this.tradeForms).length;

            for (int i = 0; i < length; ++i) {
                BaseTradeForm tForm;
                if (indicators.isEnrolled((tForm = forms[i]).getBamlProductType())) {
                    this.defaultTradeForm = tForm;
                    break;
                }
            }
        }

        return this.defaultTradeForm;
    }

    public final BaseTradeForm getActiveTradeForm() {
        return this.activeTradeForm;
    }

    /**
     * Returns the form for the given product type; a type with no form, null included, falls back
     * to the equity form.
     */
    public final BaseTradeForm findTradeForm(BamlProductType type) {
        BaseTradeForm[] forms;
        int length = (forms = this.tradeForms).length;

        for (int i = 0; i < length; ++i) {
            BaseTradeForm tradeForm;
            if ((tradeForm = forms[i]).getBamlProductType() == type) {
                return tradeForm;
            }
        }

        return this.equityForm;
    }

    /**
     * Returns the form to switch to for an account, or null when none is needed or found: null for
     * no account, null when the active form's product type is already supported, otherwise the
     * first enrolled form the account supports. An account that supports only mutual funds, with
     * the equity form active, yields the mutual-fund form if that product is enrolled.
     */
    public final BaseTradeForm findTradeFormForAccount(BamlAccount account) {
        if (account == null) {
            return null;
        } else if (this.activeTradeForm != null && account.supportsProductType(this.activeTradeForm.getBamlProductType())) {
            return null;
        } else {
            TradeIndicators indicators;
            if ((indicators = BamlAccountManager.getInstance().getCommonElements()) != null) {
                BaseTradeForm[] forms;
                int length = (forms = this.tradeForms).length;

                for (int i = 0; i < length; ++i) {
                    BaseTradeForm tradeForm;
                    if (indicators.isEnrolled((tradeForm = forms[i]).getBamlProductType()) && account.supportsProductType(tradeForm.getBamlProductType())) {
                        return tradeForm;
                    }
                }
            }

            return null;
        }
    }

    public final void setActiveTradeForm(BaseTradeForm form) {
        // The amend flag is read before it is cleared, so choosing the same form again during an
        // amend still rebuilds it; choosing the same form otherwise changes nothing beyond the
        // amend flag. form must not be null.
        boolean amendingOrder = this.isAmendingOrder();
        this.setAmendingOrder(false);
        form.setEnabled(form.isEnabled());
        if (form != this.activeTradeForm || amendingOrder) {
            if (this.activeTradeForm != null) {
                // The outgoing form is deactivated before the switch.
                this.activeTradeForm.onDeactivate();
            }

            final BamlTradeTicketPanel self = this;
            this.setExecutionContextId("-1");
            this.activeTradeForm = form;
            form.reset();
            BamlAccountBaseItem selectedAccount;
            BamlAccountFilter productCodeAccountFilter;
            boolean selected;
            if (this.isEnabled()) {
                if (this.activeTradeForm != null) {
                    selectedAccount = this.accountChooser.getAccountItem();
                    // The chooser is refilled with the accounts the new form accepts. The earlier
                    // selection is kept if it is still there; otherwise the first accepted
                    // BamlAccount is chosen through setAccount, which requests balances itself.
                    this.accountChooser.loadAccounts(this.activeTradeForm.getAccountFilter(), false);
                    if (!(selected = this.accountChooser.selectAccount(selectedAccount))) {
                        productCodeAccountFilter = new BamlAccountFilter() {
                            public final boolean accept(BamlAccountBaseItem item) {
                                // The filter reads activeTradeForm through self when it runs, and
                                // by then that is already the new form.
                                return item instanceof BamlAccount && self.activeTradeForm.getAccountFilter().accept(item);
                            }
                        };
                        this.setAccount((BamlAccount) this.accountChooser.findAccount(productCodeAccountFilter));
                    } else {
                        this.loadAccountData(this.getAccount(), true);
                    }
                }

                // Actions are loaded without balance data; once the balance reply arrives,
                // setState reloads them with it.
                form.loadActions(this.getAccount(), null);
            }

            // Runs even when the panel is disabled, so the new form is shown either way.
            this.showActiveForm();
        }
    }

    /**
     * Returns whether the ticket may leave its current content. Outside a preview it is always
     * true; in a preview the user is asked to drop the previewed order, and only a yes answer
     * resets the form, clears the context id and returns true.
     */
    public final boolean onAction() {
        if (this.state == BamlState.orderpreview) {
            int res;
            if ((res = GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(this), languageManager.getText("comp.baml.trade.cancelorderquest"), false)) == JOptionPane.YES_OPTION) {
                this.setAmendingOrder(false);
                this.setState(BamlState.ready);
                this.activeTradeForm.reset();
                this.activeTradeForm.focusAction();
                this.setExecutionContextId("-1");
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * The reverse of showHtmlMessage: puts the active form back in the form area, its detail panel
     * beside the buttons, and shows the account header again. Does nothing without an active form.
     */
    private void showActiveForm() {
        if (this.activeTradeForm != null) {
            this.accountPanel.setVisible(true);
            this.headerPanel.setBorder(new OutlineBorder(false, false, true, false));
            this.formContainer.removeAll();
            this.formContainer.add(this.activeTradeForm);
            this.detailPanel.removeAll();
            this.detailPanel.add(this.activeTradeForm.getDetailPanel(), "Center");
            this.formContainer.repaint();
            this.formContainer.validate();
            this.invalidate();
            this.activeTradeForm.focusAction();
        }
    }

    /**
     * Replaces the form with HTML and hides the account header and its border; the detail panel is
     * left as it is, so a caller that needs it empty clears it itself.
     */
    private void showHtmlMessage(String html) {
        this.accountPanel.setVisible(false);
        this.headerPanel.setBorder(null);
        this.htmlPane.setText(html);
        this.formContainer.removeAll();
        this.formContainer.add(this.htmlPane);
        this.formContainer.validate();
        this.formContainer.repaint();
        this.invalidate();
    }

    /**
     * Returns the chooser's item only when it is a BamlAccount; any other item, or none, gives
     * null.
     */
    public final BamlAccount getAccount() {
        BamlAccountBaseItem item;
        return (item = this.accountChooser.getAccountItem()) instanceof BamlAccount ? (BamlAccount) item : null;
    }

    public final BamlAccountBalanceData getAccountBalanceData() {
        return this.accountBalanceData;
    }

    public final BamlCurrentHoldingsData getCurrentHoldingsData() {
        return this.currentHoldingsData;
    }

    /**
     * Selects an account for the active form. A null account, or one the form's filter accepts, is
     * selected; the form is enabled only for a non-null account, buttons are refreshed, balances
     * requested and the form's actions reloaded. Without an active form nothing happens.
     */
    public final void setAccount(BamlAccount account) {
        BamlAccount accepted = account;
        if (this.activeTradeForm == null) {
            return;
        }

        BamlAccountFilter accFilter;
        // A null filter accepts every account.
        if ((accFilter = this.activeTradeForm.getAccountFilter()) != null && !accFilter.accept(accepted)) {
            accepted = null;
        }

        // Example: an account A that the filter rejects leaves accepted null while account is
        // non-null, so this branch is skipped and the current selection stays.
        if (account == null || accepted != null) {
            this.accountChooser.selectAccount(accepted);
            if (this.activeTradeForm != null) {
                this.activeTradeForm.setEnabled(accepted != null);
            }

            this.updateButtons();
            this.loadAccountData(accepted, true);
            this.activeTradeForm.loadActions(accepted, null);
        }
    }

    /**
     * Runs action at once unless a balance, holdings or quote download is under way, in which case
     * downloadFinished runs it later. The states that wait for an order reply do not defer.
     */
    public final void runWhenIdle(Runnable action) {
        if (this.state != BamlState.downloadingbalances && this.state != BamlState.downloadingcurrholdings && this.state != BamlState.downloadingquotes) {
            action.run();
        } else {
            this.pendingActions.add(action);
        }
    }

    /**
     * Blanks the balance rows and, for a non-null account, requests its balances for the active
     * form's product type, which needs an active form. Until the reply the state is
     * downloadingbalances, so the panel is disabled and runWhenIdle defers. logMsg is not read
     * here.
     */
    final void loadAccountData(BamlAccount account, boolean logMsg) {
        this.accountBalanceData = null;

        boolean hasMargin;
        if (account != null && account.isMargin()) {
            hasMargin = true;
        } else {
            hasMargin = false;
        }

        // Every value label is blanked first, so old balances never show beside a newly chosen
        // account.
        String[] defaultBal = new String[]{"", "", "", ""};

        for (int i = 0; i < defaultBal.length; ++i) {
            this.valueLabels[i].setText(defaultBal[i]);
        }

        // The fourth row, for margin, appears only for margin accounts.
        this.fieldLabels[3].setVisible(hasMargin);
        this.valueLabels[3].setVisible(hasMargin);

        if (account != null) {
            this.setState(BamlState.downloadingbalances);
            BamlTradingCommonSession tradingSession = (BamlTradingCommonSession) LiveChartState.getInstance().getSession().getFacet(BamlTradingCommonSession.class);
            OpinionInfoListener listener = new OpinionInfoListener() {
                public final void opinionInfoReceived(OpinionInfoEvent event) {
                    BamlAccountBalanceData data = (BamlAccountBalanceData) event.getSource();
                    // On an error reply the state returns to ready first and the error is set
                    // after, because that state change clears the error label.
                    if (data.isErrorResponse()) {
                        BamlTradeTicketPanel.this.downloadFinished();
                        BamlTradeTicketPanel.this.setErrorMessage(data.getErrorMessage());
                        return;
                    }
                    BamlTradeTicketPanel.this.accountBalanceData = data;
                    // Without a trade balance the rows stay blank, but the data is still kept for
                    // the form's actions.
                    if (data.getTradeBalance() != null) {
                        double[] values = new double[]{data.getTradeBalance().getCashAndMoneyAccounts(), data.getTradeBalance().getPurchasingPower(),
                                data.getTradeBalance().getCashMaxTradeValue(), data.getTradeBalance().getMarginMaxTradeValue()};
                        for (int i = 0; i < values.length; ++i) {
                            // Each value is formatted with a dollar sign, in the order of
                            // fieldLabels.
                            BamlTradeTicketPanel.this.valueLabels[i].setText(BamlStandardActiveFieldFormater.formatValue(Double.valueOf(values[i]), "$"));
                        }
                    }
                    BamlTradeTicketPanel.this.downloadFinished();
                }
            };
            // The listener ends in downloadFinished whether the reply is an error or not.
            tradingSession.submitOrder(account, this.activeTradeForm.getBamlProductType(), listener, true);
        }

    }

    /**
     * Requests both position types for the selected account and active product; with no account
     * nothing happens. While it runs the state is downloadingcurrholdings, and on the reply
     * setState moves focus to the symbol, or calls onReset on the form when amending.
     */
    protected final void loadCurrentHoldings() {
        BamlAccount account;
        if ((account = this.getAccount()) == null) {
            return;
        }

        this.currentHoldingsData = null;
        this.setState(BamlState.downloadingcurrholdings);
        BamlTradingCommonSession tradingSession = (BamlTradingCommonSession) LiveChartState.getInstance().getSession().getFacet(BamlTradingCommonSession.class);
        OpinionInfoListener listener = new OpinionInfoListener() {
            public final void opinionInfoReceived(OpinionInfoEvent event) {
                // The reply is stored without an error check before the state returns to ready.
                BamlTradeTicketPanel.this.currentHoldingsData = (BamlCurrentHoldingsData) event.getSource();
                BamlTradeTicketPanel.this.downloadFinished();
            }
        };
        tradingSession.submitPositionOrder(null, account, this.activeTradeForm.getBamlProductType(), PositionType.BOTH, listener, true);
    }

    /**
     * Ends a download of balances, holdings or a quote: back to ready, then the actions that
     * runWhenIdle deferred meanwhile, in call order.
     */
    final void downloadFinished() {
        this.setState(BamlState.ready);
        // A copy is walked so that actions calling runWhenIdle again, or starting another
        // download, add to the emptied list instead of the one being run; those wait for the next
        // downloadFinished.
        Collection actions = new ArrayList(this.pendingActions);
        this.pendingActions.clear();
        for (Object action : actions) {
            ((Runnable) action).run();
        }
    }

    public final BamlState getState() {
        return this.state;
    }

    public final boolean isAmendingOrder() {
        return this.amendingOrder;
    }

    /**
     * Reapplies the current enabled state so the account tree button follows the flag; the message
     * text is not refreshed here.
     */
    public final void setAmendingOrder(boolean amendingOrder) {
        this.amendingOrder = amendingOrder;
        this.setEnabled(this.isEnabled());
    }

    public final String getExecutionContextId() {
        return this.executionContextId;
    }

    public final void setExecutionContextId(String executionContextId) {
        this.executionContextId = executionContextId;
    }

    public final void clearExecutionContextId() {
        this.executionContextId = "-1";
    }

    /**
     * Shows msg with the loading icon until the next setState rewrites the message label.
     */
    public final void setDownloadingMessage(String msg) {
        BamlTradeTicketPanel.MessageLabel msgLabel = this.messageLabel;
        msgLabel.setDownloadingMsg(msg);
    }

    /**
     * Shows msg with no icon; the next setState replaces it too.
     */
    public final void setMessage(String msg) {
        BamlTradeTicketPanel.MessageLabel msgLabel = this.messageLabel;
        msgLabel.setMsg(msg);
    }

    /**
     * Error and warning differ only in their icon, and any change of state clears either one.
     */
    public final void setErrorMessage(String msg) {
        BamlTradeTicketPanel.ErrorMessageLabel errLabel = this.errorLabel;
        errLabel.setStateIcon(ResourceManager.error12StateIcon);
        errLabel.setText(msg);
        errLabel.setVisible(true);
        errLabel.setToolTipText(null);
    }

    public final void setWarningMessage(String msg) {
        BamlTradeTicketPanel.ErrorMessageLabel errLabel = this.errorLabel;
        errLabel.setStateIcon(ResourceManager.warning12StateIcon);
        errLabel.setText(msg);
        errLabel.setVisible(true);
        errLabel.setToolTipText(null);
    }

    public final void clearErrorMessage() {
        BamlTradeTicketPanel.ErrorMessageLabel errLabel;
        (errLabel = this.errorLabel).reset();
    }

    /**
     * Runs the effect of the particular transition, judged on the old state still held in
     * this.state, then stores the new state. The panel is then disabled in the downloading and
     * waiting states and enabled otherwise, which refreshes the buttons. The message label is
     * updated even when the state does not change.
     */
    public final void setState(BamlState state) {
        if (this.state != state) {
            this.clearErrorMessage();
            // Leaving a preview stops the timer that feeds onTimerTick.
            if (this.state == BamlState.orderpreview) {
                SynchronizedTimer.DEFAULT.removeListener(this);
            }

            // Balances have arrived, so the form reloads its actions with them.
            if (this.state == BamlState.downloadingbalances && state == BamlState.ready) {
                BaseTradeForm tForm;
                if ((tForm = this.getActiveTradeForm()) != null) {
                    tForm.loadActions(this.getAccount(), this.accountBalanceData);
                }
            } else if (this.state == BamlState.downloadingcurrholdings && state == BamlState.ready) {
                // After holdings arrive, an amend restores the order fields through onReset, while
                // a new order puts focus on the symbol.
                if (this.isAmendingOrder()) {
                    this.activeTradeForm.onReset();
                } else {
                    this.activeTradeForm.focusSymbol();
                }
            } else if ((this.state == BamlState.waitingorderpreview || this.state == BamlState.waitingorderrefresh) && state == BamlState.orderpreview) {
                SynchronizedTimer.DEFAULT.addListener(this, 1000L);
                this.previewStartTime = System.currentTimeMillis();
                this.showHtmlMessage(this.activeTradeForm.getOrderPreviewHtml());
            } else if (this.state == BamlState.orderpreview && state == BamlState.ready) {
                this.showActiveForm();
            } else if (this.state == BamlState.waitingorderacknow && state == BamlState.orderacknow) {
                this.showHtmlMessage(this.activeTradeForm.getOrderAcknowHtml());
                this.detailPanel.removeAll();
                this.activeTradeForm.onActivate();
                this.invalidate();
                this.clearExecutionContextId();
            } else if (this.state == BamlState.orderacknow && state == BamlState.ready) {
                this.showActiveForm();
                this.clearExecutionContextId();
            }

            // Assigned only after the transitions above, which compare against the old value.
            this.state = state;
            this.setEnabled(state != BamlState.downloadingquotes && state != BamlState.downloadingbalances && state != BamlState.downloadingcurrholdings && state != BamlState.waitingorderpreview && state != BamlState.waitingorderrefresh && state != BamlState.waitingorderacknow);
            // Focus goes to Place Order in preview and to Place New Order after acknowledgement;
            // setEnabled has just run updateButtons, which makes those buttons visible.
            if (state == BamlState.orderpreview) {
                this.placeOrderButton.requestFocus();
            } else if (state == BamlState.orderacknow) {
                this.placeNewOrderButton.requestFocus();
            }
        }

        BamlTradeTicketPanel.MessageLabel msgLabel;
        (msgLabel = this.messageLabel).updateText();
    }

    /**
     * Sets each button's visibility from the state, then its enablement. In ready, Cancel and
     * Preview work; in preview, Cancel, Edit, Refresh and Place; after acknowledgement, the two
     * view buttons and Place New Order. Every button is disabled when the panel is disabled or no
     * account is selected.
     */
    private void updateButtons() {
        this.cancelButton.setVisible(this.state != BamlState.orderacknow);
        this.cancelButton.setEnabled(this.state == BamlState.ready || this.state == BamlState.orderpreview);
        // Preview stays visible, though disabled, through downloads and while a preview is
        // requested.
        this.previewOrderButton.setVisible(this.state == BamlState.downloadingquotes || this.state == BamlState.downloadingbalances || this.state == BamlState.downloadingcurrholdings || this.state == BamlState.ready || this.state == BamlState.waitingorderpreview);
        this.previewOrderButton.setEnabled(this.state == BamlState.ready);
        this.editOrderButton.setVisible(this.state == BamlState.orderpreview || this.state == BamlState.waitingorderacknow || this.state == BamlState.waitingorderrefresh);
        this.editOrderButton.setEnabled(true);
        this.refreshOrderButton.setVisible(this.state == BamlState.orderpreview || this.state == BamlState.waitingorderacknow || this.state == BamlState.waitingorderrefresh);
        this.refreshOrderButton.setEnabled(true);
        this.placeOrderButton.setVisible(this.state == BamlState.orderpreview || this.state == BamlState.waitingorderacknow || this.state == BamlState.waitingorderrefresh);
        // In preview Place Order is disabled when the form's isSafePassRequired returns true; the
        // form is consulted only in that state.
        this.placeOrderButton.setEnabled(this.state != BamlState.orderpreview || !this.activeTradeForm.isSafePassRequired());
        this.viewHoldingsButton.setVisible(this.state == BamlState.orderacknow);
        this.viewHoldingsButton.setEnabled(true);
        this.viewOrderStatusButton.setVisible(this.state == BamlState.orderacknow);
        this.viewOrderStatusButton.setEnabled(true);
        this.placeNewOrderButton.setVisible(this.state == BamlState.orderacknow);
        this.placeNewOrderButton.setEnabled(true);
        if (!this.isEnabled() || this.getAccount() == null) {
            this.cancelButton.setEnabled(false);
            this.previewOrderButton.setEnabled(false);
            this.editOrderButton.setEnabled(false);
            this.refreshOrderButton.setEnabled(false);
            this.placeOrderButton.setEnabled(false);
            this.viewHoldingsButton.setEnabled(false);
            this.viewOrderStatusButton.setEnabled(false);
            this.placeNewOrderButton.setEnabled(false);
        }

    }

    /**
     * Cascades the enabled flag to the account tree button, which also stays off while amending,
     * to the refresh button, the active form and, through updateButtons, every order button.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.accountChooser.getTreeButton().setEnabled(enabled && !this.amendingOrder);
        this.refreshAccountButton.setEnabled(enabled);
        if (this.activeTradeForm != null) {
            this.activeTradeForm.setEnabled(enabled);
        }

        this.updateButtons();
    }

    public final BamlTradeTicketProperties getBamlTradeTicketProperties() {
        return this.ticketProperties;
    }

    /**
     * Adds the listener to the panel and to everything that can fill the form area, the inactive
     * forms and the HTML pane included, so it keeps receiving clicks as content is swapped.
     */
    @Override
    public final synchronized void addMouseListener(MouseListener l) {
        super.addMouseListener(l);
        this.formContainer.addMouseListener(l);
        BaseTradeForm[] forms;
        int length = (forms = this.getAvailableTradeForms()).length;

        for (int i = 0; i < length; ++i) {
            BaseTradeForm bf;
            (bf = forms[i]).addMouseListener(l);
        }

        this.htmlPane.addMouseListener(l);
    }

    public final LCSessionProperties getProperties() {
        // Saves fonts and colors under fixed keys; setProperties reads the same keys into the same
        // fields, so a pairing changed in one must change in the other. For example accbg stores
        // darkTextColor, which also paints the account panel.
        LCSessionProperties props;
        (props = new LCSessionProperties()).setFont("accfont", this.ticketProperties.labelFont);
        props.setFont("quotefont", this.ticketProperties.valueFont);
        props.setFont("htmlfont", this.ticketProperties.headerFont);
        props.setColor("accbg", this.ticketProperties.darkTextColor);
        props.setColor("formbg", this.ticketProperties.blackColor);
        props.setColor("quotebg", this.ticketProperties.borderColor);
        props.setColor("acclabelfg", this.ticketProperties.disabledColor);
        props.setColor("accvaluefg", this.ticketProperties.whiteColor);
        props.setColor("quotelabelfg", this.ticketProperties.separatorColor);
        props.setColor("quotevaluefg", this.ticketProperties.backgroundColor);
        props.setColor("quoteposfg", this.ticketProperties.buyColor);
        props.setColor("quotenegfg", this.ticketProperties.sellColor);
        return props;
    }

    /**
     * Only keys present in props overwrite a setting; the others keep their current value.
     * applyTheme then pushes the result to the components.
     */
    public final void setProperties(LCSessionProperties props) {
        if (props.containsKey("accfont")) {
            this.ticketProperties.labelFont = props.getFont("accfont", this.ticketProperties.labelFont);
        }

        if (props.containsKey("quotefont")) {
            this.ticketProperties.valueFont = props.getFont("quotefont", this.ticketProperties.valueFont);
        }

        if (props.containsKey("htmlfont")) {
            this.ticketProperties.headerFont = props.getFont("htmlfont", this.ticketProperties.headerFont);
        }

        if (props.containsKey("accbg")) {
            this.ticketProperties.darkTextColor = props.getColor("accbg", this.ticketProperties.darkTextColor);
        }

        if (props.containsKey("formbg")) {
            this.ticketProperties.blackColor = props.getColor("formbg", this.ticketProperties.blackColor);
        }

        if (props.containsKey("quotebg")) {
            this.ticketProperties.borderColor = props.getColor("quotebg", this.ticketProperties.borderColor);
        }

        if (props.containsKey("acclabelfg")) {
            this.ticketProperties.disabledColor = props.getColor("acclabelfg", this.ticketProperties.disabledColor);
        }

        if (props.containsKey("accvaluefg")) {
            this.ticketProperties.whiteColor = props.getColor("accvaluefg", this.ticketProperties.whiteColor);
        }

        if (props.containsKey("quotelabelfg")) {
            this.ticketProperties.separatorColor = props.getColor("quotelabelfg", this.ticketProperties.separatorColor);
        }

        if (props.containsKey("quotevaluefg")) {
            this.ticketProperties.backgroundColor = props.getColor("quotevaluefg", this.ticketProperties.backgroundColor);
        }

        if (props.containsKey("quoteposfg")) {
            this.ticketProperties.buyColor = props.getColor("quoteposfg", this.ticketProperties.buyColor);
        }

        if (props.containsKey("quotenegfg")) {
            this.ticketProperties.sellColor = props.getColor("quotenegfg", this.ticketProperties.sellColor);
        }

        this.applyTheme();
    }

    /**
     * Deactivates all three forms, not just the active one, and stops the preview timer if a
     * preview is showing.
     */
    public final void pauseForms() {
        BaseTradeForm[] forms;
        int length = (forms = this.tradeForms).length;

        for (int i = 0; i < length; ++i) {
            BaseTradeForm tForm;
            (tForm = forms[i]).onDeactivate();
        }

        if (this.state == BamlState.orderpreview) {
            SynchronizedTimer.DEFAULT.removeListener(this);
        }

    }

    /**
     * Calls onHide on every form, active or not.
     */
    public final void resumeForms() {
        BaseTradeForm[] forms;
        int length = (forms = this.tradeForms).length;

        for (int i = 0; i < length; ++i) {
            BaseTradeForm tForm;
            (tForm = forms[i]).onHide();
        }

    }

    /**
     * Calls onDisplay on every form, active or not.
     */
    public final void reloadForms() {
        BaseTradeForm[] forms;
        int counter = (forms = this.tradeForms).length;

        for (int i = 0; i < counter; ++i) {
            BaseTradeForm tForm;
            (tForm = forms[i]).onDisplay();
        }

    }

    /**
     * Adds the ticket's HTML classes for screen display; when an ancestor LCPad is printing, no
     * rules are added. Colors come from the UI_FG and UI_DIS_FG properties, converted to hex.
     */
    public final void addCss(StyleSheet styleSheet) {
        LCPad lcPad;
        boolean isPrinting;
        if (!(isPrinting = (lcPad = (LCPad) GuiUtil.findAncestorOfClassOrSubclass(this, LCPad.class, true)) != null && lcPad.isPrinting())) {
            styleSheet.addRule(".line {color: " + CommonUtils.colorToHex(LCProperties.getInstance().getColor("UI_FG")) + ";margin: 0px 0px 0.1px 0px;}");
            styleSheet.addRule(".head {font-weight:bold;}");
            styleSheet.addRule(".label {;}");
            styleSheet.addRule(".value {font-weight:bold;}");
            styleSheet.addRule(".prev {color: " + CommonUtils.colorToHex(LCProperties.getInstance().getColor("UI_DIS_FG")) + ";text-decoration:italic;}");
            styleSheet.addRule(".asof {color: " + CommonUtils.colorToHex(LCProperties.getInstance().getColor("UI_DIS_FG")) + ";text-decoration:italic;margin: 0px 0px 0.1px 0px;}");
            styleSheet.addRule("br {height:5px;}");
        }
    }

    /**
     * Pushes ticketProperties to the labels, the forms' label styles, panel backgrounds and the
     * HTML pane. The account panel and form area read their colors while painting, so a repaint is
     * all they need.
     */
    public final void applyTheme() {
        this.accountLabel.setForeground(this.ticketProperties.disabledColor);

        for (int i = 0; i < this.valueLabels.length; ++i) {
            this.valueLabels[i].setForeground(this.ticketProperties.whiteColor);
            this.valueLabels[i].setFont(this.ticketProperties.labelFont);
            this.fieldLabels[i].setForeground(this.ticketProperties.disabledColor);
        }

        BaseTradeForm[] forms;
        int length = (forms = this.tradeForms).length;

        for (int i = 0; i < length; ++i) {
            BaseTradeForm form;
            (form = forms[i]).applyLabelStyle();
        }

        this.headerPanel.setBackground(this.ticketProperties.darkTextColor);
        this.bottomPanel.setBackground(this.ticketProperties.borderColor);
        this.accountPanel.repaint();
        this.detailPanel.repaint();
        this.htmlPane.setBackground(this.ticketProperties.blackColor);
        this.htmlPane.setForeground(LCProperties.getInstance().getColor("UI_FG"));
        this.htmlPane.setFont(this.ticketProperties.headerFont);
        this.htmlPane.refreshPageStyle();
    }

    public final void printOrder(String orderPrintName) {
        BasePrintSettingsDialog dlg;
        // Printing is offered only for a preview or an acknowledgement. A dialog result of OK_OPTION goes
        // ahead.
        if ((this.state == BamlState.orderpreview || this.state == BamlState.orderacknow) && (dlg = new BasePrintSettingsDialog(languageManager.format3("print.printwhat", new Object[]{orderPrintName}))).showAndGetResult(this) == JOptionPane.OK_OPTION) {
            // In these two states the HTML pane holds the preview or acknowledgement, and that
            // page is rendered, with printer-friendly colors when the dialog asks for them.
            this.htmlPane.renderDocument(dlg.isPrinterFriendlyColors(), orderPrintName);
        }

    }

    /**
     * Fills the ticket with an account, symbol and action, each of which may be null or empty to
     * leave it alone. An acknowledgement is left first. The account change can start a balance
     * download, so the action is set through runWhenIdle, and the symbol through a second
     * runWhenIdle inside it, so it also waits for any download the action change starts.
     */
    public final void prefillOrder(BamlAccount account, final String symbol, final BamlTradeActionType type) {
        if (this.state == BamlState.orderacknow) {
            this.setState(BamlState.ready);
        }

        if (account != null) {
            this.setAccount(account);
        }

        this.runWhenIdle(new Runnable() {
            public final void run() {
                if (type != null) {
                    BamlTradeTicketPanel.this.activeTradeForm.setAction(type);
                }

                if (!CommonUtils.isEmpty((Object) symbol)) {
                    BamlTradeTicketPanel.this.runWhenIdle(new Runnable() {
                        public final void run() {
                            BamlTradeTicketPanel.this.activeTradeForm.setSymbol(symbol);
                        }
                    });
                }

            }
        });
        // Focus moves to the action field at once, even if the deferred steps have not run yet.
        this.activeTradeForm.focusAction();
    }

    /**
     * Called when the session has answered the order-detail request for an equity order to amend:
     * the ticket selects the order's account and symbol, enters amend mode, and the ticket pad,
     * disabled while the request was out, is enabled again.
     */
    public final void processOrderForAmend(int amendOrderIndex, BamlOrderStatus status) {
        this.prefillAmend(status);
    }

    /**
     * As processOrderForAmend, for an option order; the pad has already switched to the option
     * form.
     */
    public final void processOptionOrderForAmend(int amendOrderIndex, BamlOrderStatus status) {
        this.prefillAmend(status);
    }

    /**
     * The order's account is looked up by number; it stays null without portfolio data or without
     * a match, and prefillOrder then keeps the current account. Amend mode is set after the
     * prefill, and the message label is refreshed here because setAmendingOrder does not do it.
     */
    private void prefillAmend(BamlOrderStatus status) {
        // The market-data symbol is the one the forms look up; the order's own symbol is the
        // fallback.
        String symbol = CommonUtils.nonEmptyStringOrDefault(status.getMarketDataSecuritySymbol(), status.getSecuritySymbol());
        BamlPortfolioAccountData data = BamlAccountManager.getInstance().getBamlPortfolioAccountData();
        BamlAccount account = data != null ? data.getAccountByNumber(status.getAccountNumber()) : null;
        // The pad is enabled when one exists; otherwise only this panel.
        BamlTradeTicketPad pad = BamlTradeTicketPad.getExistingInstance();
        if (pad != null) {
            pad.setEnabled(true);
        } else {
            this.setEnabled(true);
        }
        this.prefillOrder(account, symbol, null);
        this.setAmendingOrder(true);
        this.messageLabel.updateText();
    }

    // Shortly before the preview times out, asks whether to refresh it or go back to the form
    public final void onTimerTick() {
        // Fires once the preview is older than previewTimeout - countdownDuration: with the
        // defaults, 285000 ms after it was shown. previewStartTime is cleared first so later ticks
        // skip it.
        if (this.state == BamlState.orderpreview && this.previewStartTime > 0L && System.currentTimeMillis() - this.previewStartTime >= this.previewTimeout - this.countdownDuration) {
            this.previewStartTime = -1L;
            // The dialog runs on the Swing event thread through invokeLater, with its own 15000 ms
            // countdown.
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    LanguageManager langManager = LanguageManager.getInstance();
                    TimeCountdownDialog dialog;
                    if ((dialog = new TimeCountdownDialog(langManager.getText("comp.baml.trade.previeworder"), "comp.baml.trade.orderpreviewtoolongmsg", 15000L, langManager.getText("comp.baml.trade.continuepreview"), null)).showRelativeTo(GuiUtil.getVisibleAncestorWindow(BamlTradeTicketPanel.this))) {
                        // A true result requests a fresh preview, as the Refresh button does; the
                        // state is checked again because the user may have left the preview
                        // meanwhile.
                        if (BamlTradeTicketPanel.this.activeTradeForm != null && BamlTradeTicketPanel.this.state == BamlState.orderpreview) {
                            BamlTradeTicketPanel.this.setState(BamlState.waitingorderrefresh);
                            BamlTradeTicketPanel.this.activeTradeForm.submit();
                        }
                    } else {
                        // Otherwise the preview is dropped, the form shown again and cleared.
                        BamlTradeTicketPanel.this.setState(BamlState.ready);
                        BamlTradeTicketPanel.this.activeTradeForm.reset();
                        BamlTradeTicketPanel.this.activeTradeForm.focusAction();
                    }

                }
            });
        }

    }

    /**
     * Hidden until an error or warning is set. Text sits at the top.
     */
    final class ErrorMessageLabel extends LCLabel {
        private ErrorMessageLabel() {
            this.setVerticalTextPosition(SwingConstants.TOP);
            this.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.reset();
        }

        void reset() {
            this.setStateIcon(null);
            this.setText("");
            this.setVisible(false);
            this.setToolTipText(null);
        }

        /**
         * Tooltips use the application's LCToolTip.
         */
        @Override
        public final JToolTip createToolTip() {
            return new LCToolTip();
        }
    }

    /**
     * Shows the state's message. In ready, preview and acknowledgement it uses a file icon, or an
     * edit icon when amending; in the downloading and waiting states the text sits left of the
     * loading icon.
     */
    final class MessageLabel extends LCLabel {
        private BamlTradeTicketPanel ticketPanel;

        private MessageLabel() {
            super();
            this.ticketPanel = BamlTradeTicketPanel.this;
            this.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.setHorizontalTextPosition(SwingConstants.LEFT);
            // The initial text with the loading icon stays until the first updateText.
            this.setText(BamlTradeTicketPanel.languageManager.getText("comp.baml.trade.initmsg"));
            this.setIcon(ResourceManager.loadingIcon);
        }

        void updateText() {
                // The loading icon is cleared first; a state without a branch keeps its previous
                // text.
                this.setIcon(null);
                if (this.ticketPanel.state == BamlState.ready) {
                    this.setHorizontalTextPosition(SwingConstants.RIGHT);
                    this.setText(BamlTradeTicketPanel.languageManager.getText(!this.ticketPanel.isAmendingOrder() ? "comp.baml.trade.enterordmsg" : "comp.baml.trade.enteramendmsg"));
                    this.setStateIcon(!this.ticketPanel.isAmendingOrder() ? ResourceManager.fileStateIcon : ResourceManager.editStateIcon);
                } else if (this.ticketPanel.state == BamlState.orderpreview) {
                    this.setHorizontalTextPosition(SwingConstants.RIGHT);
                    this.setText(BamlTradeTicketPanel.languageManager.getText(!this.ticketPanel.isAmendingOrder() ? "comp.baml.trade.validordmsg" : "comp.baml.trade.validamendmsg"));
                    this.setStateIcon(!this.ticketPanel.isAmendingOrder() ? ResourceManager.fileStateIcon : ResourceManager.editStateIcon);
                } else if (this.ticketPanel.state == BamlState.orderacknow) {
                    this.setHorizontalTextPosition(SwingConstants.RIGHT);
                    this.setText(BamlTradeTicketPanel.languageManager.getText(!this.ticketPanel.isAmendingOrder() ? "comp.baml.trade.ackordmsg" : "comp.baml.trade.ackamendmsg"));
                    this.setStateIcon(!this.ticketPanel.isAmendingOrder() ? ResourceManager.fileStateIcon : ResourceManager.editStateIcon);
                } else if (this.ticketPanel.state == BamlState.downloadingquotes) {
                    this.setHorizontalTextPosition(SwingConstants.LEFT);
                    this.setText(BamlTradeTicketPanel.languageManager.getText("comp.baml.trade.dwnsymquotmsg"));
                    this.setIcon(ResourceManager.loadingIcon);
                } else if (this.ticketPanel.state == BamlState.downloadingbalances) {
                    this.setHorizontalTextPosition(SwingConstants.LEFT);
                    this.setText(BamlTradeTicketPanel.languageManager.getText("comp.baml.trade.dwnaccbalmsg"));
                    this.setIcon(ResourceManager.loadingIcon);
                } else if (this.ticketPanel.state == BamlState.downloadingcurrholdings) {
                    this.setHorizontalTextPosition(SwingConstants.LEFT);
                    this.setText(BamlTradeTicketPanel.languageManager.getText("comp.baml.trade.dwnacchldmsg"));
                    this.setIcon(ResourceManager.loadingIcon);
                } else if (this.ticketPanel.state == BamlState.waitingorderpreview || this.ticketPanel.state == BamlState.waitingorderrefresh) {
                    this.setHorizontalTextPosition(SwingConstants.LEFT);
                    this.setText(BamlTradeTicketPanel.languageManager.getText("comp.baml.trade.vldordmsg"));
                    this.setIcon(ResourceManager.loadingIcon);
                } else if (this.ticketPanel.state == BamlState.waitingorderacknow) {
                    this.setHorizontalTextPosition(SwingConstants.LEFT);
                    this.setText(BamlTradeTicketPanel.languageManager.getText("comp.baml.trade.plcordmsg"));
                    this.setIcon(ResourceManager.loadingIcon);
                }
        }

        void setDownloadingMsg(String msg) {
            this.setHorizontalTextPosition(SwingConstants.LEFT);
            this.setText(msg);
            this.setIcon(ResourceManager.loadingIcon);
        }

        void setMsg(String msg) {
            this.setHorizontalTextPosition(SwingConstants.LEFT);
            this.setIcon(null);
            this.setText(msg);
        }
    }
}
