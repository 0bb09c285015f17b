/*
 * Runs the mutual-fund order ticket form, from building its controls to placing and validating the
 * order. The constructor creates the action, symbol, dollar-or-shares quantity, sell-all and
 * dividend-reinvestment controls, lays them out and lists them in controlArray. User edits go to
 * onFieldChanged, which uses the ticket panel's current holdings data to show or hide the holdings
 * panel, the sell-all box, the shares option and the dividend-reinvestment row. onAction checks
 * the required fields and returns an error message or null. submit builds a BamlMFOrder from the
 * controls, sends it through the mutual-fund session facet and keeps it in order, which
 * refreshQuote later passes to validateOrder. The quote and holdings panels are created in
 * initFields, not in the constructor, so methods that use them need initFields to have run.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.holdings.BamlHolding;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.marketdata.BamlSymbolLookupFilter;
import com.lanvofen.jmaf.baml.mf.BamlMFOrder;
import com.lanvofen.jmaf.baml.mf.BamlMFSession;
import com.lanvofen.jmaf.baml.mf.BamlValidateMFOrderResponse;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountFilter;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.tradingcommon.BamlAccountBalanceData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlCurrentHoldingsData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlMFQuoteData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlQuantityType;
import com.lanvofen.jmaf.baml.tradingcommon.BamlTradingCommonSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.cobrand.baml.common.BamlState;
import com.lanvofen.livecharts.common.LCActionLabel;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.PriceTextField;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class MutualFundsTradeForm extends BaseTradeForm {
    /**
     * Shared, stateless filter: account groups always pass, and single accounts pass only if they
     * carry mutualFundFlag; every other item is rejected.
     */
    private static final BamlAccountFilter accountFilter = new BamlAccountFilter() {
        public final boolean accept(BamlAccountBaseItem item) {
            return item instanceof BamlAccountGroup ||
                (item instanceof BamlAccount && ((BamlAccount) item).hasFlag(BamlAccount.mutualFundFlag));
        }
    };
    /**
     * Reset to null by setSymbol on every symbol change.
     */
    private BamlMFQuoteData quoteData = null;
    /**
     * Built in initFields, so it stays null until then; onActivate, onHide and onDisplay check for
     * null, but applyLabelStyle and setSymbol do not.
     */
    private QuoteDisplayAreaInfo quoteDisplayArea;
    private QuoteHoldingsInfo quoteHoldings;
    /**
     * Created only when the baml.prospectus start-up property is non-empty; otherwise it stays
     * null, so every use checks for null first.
     */
    private LCActionLabel viewProspectusLabel;
    private LCRadioButton valueButton;
    private LCRadioButton sharesButton;
    /**
     * Holds a dollar amount or a share count, depending on which of valueButton and sharesButton
     * is selected.
     */
    private PriceTextField quantityField;
    private SymbolChooser exchSymbolChooser;
    private LCComboBox dividendReinvestBox;
    private LCCheckBox sellAllBox;
    private LCLabel dividendReinvestLabel;
    /**
     * The order most recently built by submit; refreshQuote validates this object, so it is null
     * until the first submit.
     */
    private BamlMFOrder order;


    public MutualFundsTradeForm(final BamlTradeTicketPanel ticketPanel) {
        super(ticketPanel);

        final LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();
        // The property value is a MessageFormat pattern whose {0} is replaced by the chosen
        // symbol, e.g. pattern "p?s={0}" with symbol "ABCX" opens "p?s=ABCX".
        final String prospectusUrl = padContainer.getInitialProperties().getProperty("baml.prospectus");

        if (!CommonUtils.isEmpty((Object) prospectusUrl)) {
            this.viewProspectusLabel = new LCActionLabel(this.languageManager.getString("comp.baml.trade.viewprospectus"), new Command() {
                public void execute() {
                    final String symbol = MutualFundsTradeForm.this.symbolChooser.getCurrentValue();

                    // With no symbol chosen, the link does nothing.
                    if (!CommonUtils.isEmpty((Object) symbol)) {
                        final String url = MessageFormat.format(prospectusUrl,
                                new String[] {
                                symbol});
                        padContainer.openBrowserWindow(url);
                    }
                }
            });

            // Starts hidden; onFieldChanged shows it once a non-empty symbol is selected.
            this.viewProspectusLabel.setFont(this.viewProspectusLabel.getFont().deriveFont(10F));
            this.viewProspectusLabel.setVisible(false);
        }

        // The ButtonGroup makes the value and shares buttons exclusive, with value selected at
        // start.
        final ButtonGroup buttonGroup = new ButtonGroup();
        this.valueButton = new LCRadioButton(this.languageManager.getString("comp.baml.trade.value"), true);
        this.sharesButton = new LCRadioButton(this.languageManager.getString("comp.baml.trade.shares"), false);
        buttonGroup.add(this.valueButton);
        buttonGroup.add(this.sharesButton);

        // Switching quantity type unchecks sell-all and re-enables the quantity field, which
        // sell-all may have disabled, following the form's own enabled state; onFieldChanged then
        // clears the old amount.
        this.valueButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MutualFundsTradeForm.this.sellAllBox.setSelected(false);
                MutualFundsTradeForm.this.quantityField.setEnabled(MutualFundsTradeForm.this.isEnabled());
                MutualFundsTradeForm.this.quantityField.requestFocus();
                MutualFundsTradeForm.this.onFieldChanged(MutualFundsTradeForm.this.valueButton);
            }
        });

        this.sharesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MutualFundsTradeForm.this.sellAllBox.setSelected(false);
                MutualFundsTradeForm.this.quantityField.setEnabled(MutualFundsTradeForm.this.isEnabled());
                MutualFundsTradeForm.this.quantityField.requestFocus();
                MutualFundsTradeForm.this.onFieldChanged(MutualFundsTradeForm.this.sharesButton);
            }
        });

        // Every programmatic text change, such as a reset or the sell-all fill, first removes any
        // balloon warning left on the field.
        this.quantityField = new PriceTextField() {
            @Override
            public final void setText(String text) {
                GuiUtil.hideBalloonTipFor(this);
                super.setText(text);
            }
        };

        // On focus loss the entry is checked and a balloon tip shows the first problem found; the
        // check only warns and does not stop onAction or submit.
        this.quantityField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                final String quantityString = MutualFundsTradeForm.this.quantityField.getText();

                if (!CommonUtils.isEmpty((Object) quantityString)) {
                    // Text that can't be parsed becomes -1, so it fails the positive check, e.g.
                    // "abc" gives -1 and the invalid-quantity tip.
                    final double quantity = CommonUtils.toDouble(quantityString, -1.0);

                    if (quantity <= 0) {
                        GuiUtil.showBalloonTip(MutualFundsTradeForm.this.quantityField,
                                MutualFundsTradeForm.this.languageManager.getString("comp.baml.trade.errinvquant"));
                        return;
                    }

                    final BamlTradeActionType action = (BamlTradeActionType) MutualFundsTradeForm.this.actionComboBox.getSelectedItem();
                    final boolean valueSpecified = (action == BamlTradeActionType.buy) ? MutualFundsTradeForm.this.valueButton.isSelected() : false;

                    // Sells are checked against the long holding for the symbol: in shares mode
                    // against the absolute held quantity, in value mode against the holding's
                    // value. For example, 50 shares held and 60 entered in shares mode gives 50 <
                    // 60 and the exceed tip. With no symbol, no holdings data or no long holding,
                    // no check is made.
                    if (action == BamlTradeActionType.sell) {
                        final String symbol = MutualFundsTradeForm.this.symbolChooser.getCurrentValue();

                        if (!CommonUtils.isEmpty((Object) symbol)) {
                            final BamlCurrentHoldingsData holdingsData = MutualFundsTradeForm.this.ticketPanel.getCurrentHoldingsData();

                            if (holdingsData != null) {
                                final BamlHolding holding = holdingsData.findHolding(symbol, PositionType.LONG);

                                if (holding != null) {
                                    if (MutualFundsTradeForm.this.sharesButton.isSelected()) {
                                        if (Math.abs(holding.getQuantity()) < quantity) {
                                            GuiUtil.showBalloonTip(MutualFundsTradeForm.this.quantityField,
                                                    MutualFundsTradeForm.this.languageManager.getString("comp.baml.trade.qtyexceed"));
                                            return;
                                        }
                                    } else if (MutualFundsTradeForm.this.valueButton.isSelected()) {
                                        if (holding.getValue() < quantity) {
                                            GuiUtil.showBalloonTip(MutualFundsTradeForm.this.quantityField,
                                                    MutualFundsTradeForm.this.languageManager.getString("comp.baml.trade.valueexceed"));
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // Checking sell-all locks the quantity field, forces shares mode and fills in the held
        // quantity; unchecking it empties the field and returns focus to it.
        this.sellAllBox = new LCCheckBox(this.languageManager.getString("comp.baml.trade.sellall"));
        this.sellAllBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final boolean enabled = !MutualFundsTradeForm.this.sellAllBox.isSelected();
                MutualFundsTradeForm.this.quantityField.setEnabled(enabled);

                // Shares mode is forced because the value filled in below is a share count, not a
                // dollar amount.
                if (!enabled) {
                    MutualFundsTradeForm.this.sharesButton.setSelected(true);
                }

                final String symbol = MutualFundsTradeForm.this.symbolChooser.getCurrentValue();

                if (!enabled) {
                    final BamlCurrentHoldingsData holdingsData = ticketPanel.getCurrentHoldingsData();

                    if (holdingsData != null) {
                        // If there is no long holding, the field stays disabled and keeps its
                        // previous text.
                        final BamlHolding holding = holdingsData.findHolding(symbol, PositionType.LONG);

                        if (holding != null) {
                            MutualFundsTradeForm.this.quantityField.setText(String.valueOf(holding.getFormattedQuantity()));
                        }
                    }
                } else {
                    MutualFundsTradeForm.this.quantityField.setText("");
                    MutualFundsTradeForm.this.quantityField.requestFocus();
                }

                MutualFundsTradeForm.this.onFieldChanged(MutualFundsTradeForm.this.sellAllBox);
            }
        });

        // Symbol selections are ignored here; submit reads only this chooser's current value as
        // the exchange-to symbol.
        this.exchSymbolChooser = new SymbolChooser() {
            @Override
            public final void onSymbolSelected(String symbol, boolean verify) {
            }
        };

        // The items are given in this order, and resetControl selects index 0, so none is the
        // default reinvestment choice.
        this.dividendReinvestBox = new LCComboBox( new Object[] {
            BamlDividendReinvestType.none,
            BamlDividendReinvestType.capitalgainsanddividend,
            BamlDividendReinvestType.capitalgainsonly,
            BamlDividendReinvestType.cash
        });

        this.dividendReinvestLabel = new LCLabel(this.languageManager.getString("comp.baml.trade.dividendreinvest"));

        // The rows go action, symbol, quantity and dividend reinvestment, each with a label
        // followed by its control(s).
        addComponentRow(null, new Component[] { this.actionLabel }, 0, 0, 1, 1);
        addComponentRow(null, new Component[] { this.actionComboBox }, 0, 1, 1, 1);
        addComponentRow(null, new Component[] { this.symbolLabel }, 1, 0, 1, 1);

        addComponentRow(null, new Component[] { this.symbolChooser.getPanel(false) }, 1, 1, 1, 1);
        // The prospectus link is laid out only when the constructor created it.
        if (this.viewProspectusLabel != null) {
            addComponentRow(null, new Component[] { this.viewProspectusLabel }, 1, 2, 1, 1);
        }

        addComponentRow(null, new Component[] { new LCLabel(this.languageManager.getString("comp.baml.trade.quantity")) }, 2, 0, 1, 1);
        addComponentRow(null, new Component[] { this.valueButton, this.sharesButton, this.quantityField }, 2, 1, 1, 1);
        addComponentRowAligned(null, new Component[] {this.sellAllBox}, 2, 2, 1, 1, 2);

        addComponentRow(null, new Component[] { this.dividendReinvestLabel }, 3, 0, 1, 1);
        addComponentRow(null, new Component[] { this.dividendReinvestBox }, 3, 1, 1, 1);

        // Lists the form's controls from action down to dividend reinvestment; resetControl below
        // gives the reset for each control this class adds.
        this.controlArray = new Object[] {
            this.actionComboBox,
            this.symbolChooser,
            this.valueButton,
            this.sharesButton,
            this.sellAllBox,
            this.quantityField,
            this.dividendReinvestBox
        };
    }


    @Override
    public final String getId() {
        return "mfunds";
    }


    @Override
    public final boolean isValidSymbol(String symbol) {
        // Accepts only symbol categories 7 and 9; unlike isValidSymbolCategory, Integer.MIN_VALUE
        // is not accepted.
        final int category = LiveChartState.getInstance().getSymbolCategory(symbol);
        return (category == 7 ||
                category == 9);
    }


    @Override
    public final String onAction() {
        // Earlier error marks are cleared first, so after this call only current problems are
        // flagged.
        this.actionComboBox.clearError();
        this.symbolChooser.getSymbolDropDown().clearError();
        this.quantityField.resetError();
        this.dividendReinvestBox.clearError();

        final String requiredFieldsMsg = this.languageManager.getString("comp.baml.trade.errcompletereqfields");
        // Each failing check marks its own control with a specific message, and the method returns
        // the shared required-fields message if any check fails or null if all pass.
        String errorState = null;

        BamlTradeActionType actionType = (BamlTradeActionType) this.actionComboBox.getSelectedItem();
        if (actionType == null || actionType == BamlTradeActionType.select) {
            errorState = requiredFieldsMsg;
            this.actionComboBox.setError(this.languageManager.getString("comp.baml.trade.errnotradeaction"));
        }

        String symbol = this.symbolChooser.getCurrentValue();
        if (CommonUtils.isEmpty((Object) symbol)) {
            errorState = requiredFieldsMsg;
            this.symbolChooser.getSymbolDropDown().setError(this.languageManager.getString("comp.baml.trade.errnosymbol"));
        } else if (isSymbolNotHeldInHoldings()) {
            errorState = requiredFieldsMsg;
            this.symbolChooser.getSymbolDropDown().setError(this.languageManager.getString("comp.baml.trade.symnotheldmsg2"));
        }

        String quantity = this.quantityField.getText();
        // The quantity text is judged by isAllZeros; when that holds, the field gets the
        // invalid-quantity error.
        if (isAllZeros(quantity)) {
            errorState = requiredFieldsMsg;
            this.quantityField.setError(this.languageManager.getString("comp.baml.trade.errinvquant"));
        }

        return errorState;
    }


    @Override
    public final void submit() {
        // A new order object is built on each submit and kept so that refreshQuote can validate
        // it.
        this.order = new BamlMFOrder();

        this.order.setAccountItem(this.ticketPanel.getAccount());
        this.order.setSymbol(this.symbolChooser.getCurrentValue());

        final BamlTradeActionType orderAction = (BamlTradeActionType) this.actionComboBox.getSelectedItem();
        this.order.setMFAction(orderAction);
        this.order.setExecutionContextId(this.ticketPanel.getExecutionContextId());

        // A selected value button means a dollar amount; otherwise the quantity is in shares.
        this.order.setQuantityType(this.valueButton.isSelected() ?
                                    BamlQuantityType.DOLLARS :
                                    BamlQuantityType.SHARES);
        // Text that can't be parsed is sent as a quantity of 0.0.
        this.order.setQuantity(CommonUtils.toDouble(this.quantityField.getText(), 0.0));

        // Sell-all is sent only for sells; for any other action it is false even if the box is
        // checked.
        this.order.setSellAll((orderAction == BamlTradeActionType.sell) ? this.sellAllBox.isSelected() : false);
        this.order.setExchToSymbol(this.exchSymbolChooser.getCurrentValue());
        // The new-fund flag is always sent as false.
        this.order.setNewFund(false);
        // The combo box holds only BamlDividendReinvestType items, so this cast matches its
        // contents.
        this.order.setDividendReinvestment((BamlDividendReinvestType) this.dividendReinvestBox.getSelectedItem());

        // The mutual-fund facet of the current session places the order; the listener passed in
        // overrides no methods.
        final BamlMFSession mfSession = (BamlMFSession) LiveChartState.getInstance().getSession().getFacet(BamlMFSession.class);
        final OpinionInfoListener orderListener = new OpinionInfoListener() {
        };

        mfSession.placeOrder(this.order, orderListener);
    }


    @Override
    public final boolean confirmOrder() {
        // the response is always null here
        final BamlValidateMFOrderResponse response = null;
        if (response.isRequiresSimilarOrderAckn()) {
            final String orderId = CommonUtils.toStringOrDefault((Object) response.getOrderExecutionNumber(), "");
            final String msg = this.languageManager.formatString("comp.baml.trade.ordersimilartoprevmsg",
                    new Object[] {
                    orderId});
            final int result = GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(this.ticketPanel),
                    msg,
                    false,
                    ResourceManager.warningStateIcon,
                    true);
            // Only an explicit Yes confirms the similar order; any other answer cancels it.
            return (result == JOptionPane.YES_OPTION);
        }

        // When no similar-order acknowledgement is needed, the order counts as confirmed.
        return true;
    }


    @Override
    public final void refreshQuote() {
        // isSafePassRequired returns false in this class, so the validate request is always sent,
        // with the order last built by submit.
        if (!isSafePassRequired()) {
            final BamlMFSession mfSession = (BamlMFSession) LiveChartState.getInstance().getSession().getFacet(BamlMFSession.class);
            final OpinionInfoListener orderListener = new OpinionInfoListener() {
            };

            mfSession.validateOrder(this.order, orderListener);
        }
    }


    @Override
    protected final BamlProductType getBamlProductType() {
        return BamlProductType.MUTUAL_FUND;
    }


    @Override
    protected final List getAllowedActions(BamlAccountBalanceData accountBalanceData) {
        // The allowed actions come straight from the account balance data's mutual-fund action
        // list.
        return accountBalanceData.getMFActions();
    }


    @Override
    public final String getOrderPreviewHtml() {
        // This form supplies empty preview HTML.
        return "";
    }


    @Override
    public final String getOrderAcknowHtml() {
        // This form supplies empty acknowledgement HTML.
        return "";
    }


    @Override
    public final BamlAccountFilter getAccountFilter() {
        return accountFilter;
    }


    @Override
    public final void onFieldChanged(Object source) {
        // The base handling runs first; this class then adjusts the controls that depend on the
        // source.
        super.onFieldChanged(source);

        if (source == this.symbolChooser || source == this.actionComboBox) {
            // A change of symbol or action resets the controls that follow it, then rebuilds the
            // holdings-dependent state.
            resetControlsFrom(source);

            final BamlCurrentHoldingsData holdingsData = this.ticketPanel.getCurrentHoldingsData();
            final BamlTradeActionType action = (BamlTradeActionType) this.actionComboBox.getSelectedItem();
            final String symbol = this.symbolChooser.getCurrentValue();

            // The holdings panel appears only for sells and shows the long holding for the symbol,
            // or null when there is no holdings data or no long position.
            if (action == BamlTradeActionType.sell) {
                this.detailGrid.getSubpanel("holdings").setVisible(true);
                this.quoteHoldings.setHolding ((holdingsData == null) ? null : holdingsData.findHolding(symbol,
                        PositionType.LONG));
            } else {
                this.detailGrid.getSubpanel("holdings").setVisible(false);
            }

            // Sell-all is unchecked on every symbol or action change, shown only for sells and
            // enabled only when isSellAllEnabled finds a long holding.
            this.sellAllBox.setSelected(false);
            this.sellAllBox.setVisible(action == BamlTradeActionType.sell);
            this.sellAllBox.setEnabled(isEnabled() && isSellAllEnabled());

            // Choosing buy forces value mode, and the shares button is disabled for buys, so buy
            // orders are entered in dollars.
            if (source == this.actionComboBox && action == BamlTradeActionType.buy) {
                this.valueButton.setSelected(true);
            }

            this.sharesButton.setEnabled(isEnabled() && action != BamlTradeActionType.buy);

            // dividend reinvestment is only offered when buying a fund without a long holding
            boolean holdingExists = true;
            // When the action is not buy, or holdings data is missing, holdingExists stays true
            // and the row is hidden. For a buy of "abc" against holdings with a long ABC, the
            // case-insensitive match hides the row; if only a short ABC is held, the row is shown.
            if (action == BamlTradeActionType.buy && holdingsData != null) {
                holdingExists = false;
                final Iterator iterator = holdingsData.holdings.iterator();
                while (iterator.hasNext()) {
                    final BamlHolding holding = (BamlHolding) iterator.next();
                    if (symbol.equalsIgnoreCase(BamlCurrentHoldingsData.getHoldingSymbol(holding))
                            && holding.getPositionType() == PositionType.LONG) {
                        holdingExists = true;
                        break;
                    }
                }
            }
            final boolean dividendVisible = !holdingExists;
            // The parent containers are hidden, so each component's whole cell disappears rather
            // than leaving an empty label or box.
            this.dividendReinvestBox.getParent().setVisible(dividendVisible);
            this.dividendReinvestLabel.getParent().setVisible(dividendVisible);
        } else if (source == this.sharesButton || source == this.valueButton) {
            // The amount entered under the old unit no longer applies once the quantity type
            // changes, so it is cleared.
            this.quantityField.setText("");
            this.sellAllBox.setEnabled(isEnabled() && isSellAllEnabled());

            // Sell-all works in shares, so selecting value mode unchecks it.
            if (this.valueButton.isSelected()) {
                this.sellAllBox.setSelected(false);
            }
        }

        if (this.viewProspectusLabel != null) {
            // The prospectus link is shown whenever a non-empty symbol is chosen.
            this.viewProspectusLabel.setVisible(!CommonUtils.isEmpty((Object) this.symbolChooser.getCurrentValue()));
        }
    }


    /**
     * Returns true only for a sell with a non-empty symbol whose holdings data contains a long
     * position for it; every other case returns false.
     */
    private boolean isSellAllEnabled() {
        final BamlTradeActionType action = (BamlTradeActionType) this.actionComboBox.getSelectedItem();

        if (action == BamlTradeActionType.sell) {
            final String symbol = this.symbolChooser.getCurrentValue();

            if (!CommonUtils.isEmpty((Object) symbol)) {
                final BamlCurrentHoldingsData holdingsData = this.ticketPanel.getCurrentHoldingsData();

                if (holdingsData != null) {
                    final BamlHolding holding = holdingsData.findHolding(symbol, PositionType.LONG);

                    if (holding != null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    @Override
    public final void setEnabled(boolean value) {
        super.setEnabled(value);

        final BamlTradeActionType action = (BamlTradeActionType) this.actionComboBox.getSelectedItem();
        // The quantity field stays disabled while sell-all is both visible and checked, even when
        // the form is enabled.
        this.quantityField.setEnabled(value && !(this.sellAllBox.isVisible() && this.sellAllBox.isSelected()));
        this.valueButton.setEnabled(value);
        // Shares mode remains unavailable for buys, matching onFieldChanged.
        this.sharesButton.setEnabled(value && action != BamlTradeActionType.buy);
        this.dividendReinvestBox.setEnabled(value);
        this.sellAllBox.setEnabled(value && isSellAllEnabled());
    }


    @Override
    protected final void resetControl(Object control) {
        super.resetControl(control);

        if (control == this.sellAllBox) {
            this.sellAllBox.setSelected(false);
        } else if (control == this.quantityField) {
            this.quantityField.setText("");
            this.quantityField.resetError();
        } else if (control == this.valueButton) {
            this.valueButton.setSelected(true);
        } else if (control == this.sharesButton) {
            this.sharesButton.setSelected(false);
        } else if (control == this.dividendReinvestBox) {
            this.dividendReinvestBox.setSelectedIndex(0);
            this.dividendReinvestBox.clearError();
        }
    }


    @Override
    public final void applyLabelStyle() {
        super.applyLabelStyle();
        // Both panels come from initFields, so this needs initFields to have run.
        this.quoteDisplayArea.applyStyles();
        this.quoteHoldings.applyStyles();
    }


    @Override
    public final void setSymbol(final String symbol) {
        // The old quote is dropped and the display labels are cleared before a new quote is
        // requested; the request is made only for a non-empty symbol, and the base setSymbol runs
        // last.
        this.quoteData = null;
        this.quoteDisplayArea.setSymbol(symbol);
        warnIfNotHeld();
        this.quoteDisplayArea.clearLabels();

        if (!CommonUtils.isEmpty((Object) symbol)) {
            final BamlTradingCommonSession ts = (BamlTradingCommonSession) LiveChartState.getInstance().getSession().getFacet(BamlTradingCommonSession.class);
            ts.requestQuote(symbol, new OpinionInfoListener() {

            });
        }

        super.setSymbol(symbol);
    }


    @Override
    protected final void initFields() {
        // Two quote lines are passed as templates to QuoteDisplayAreaInfo, which fills in their
        // placeholders.
        final String[] quoteTemplates = {
                "{#Symbol} {#Description} {#Last} {#Change}({#% Change}) {#Date},{#Time} {&closedfund}",
                "Market Price (NAV): {&MarketPriceNAV}, Max Offering Price: {&MaxOfferingPrice}, Previous NAV: {&PreviousNAV}, " +
                        "{&Investment:} {&Investment} {&loadind}"
        };

        final BamlTradeTicketProperties bamlTradeTicketProperties = this.ticketPanel.getBamlTradeTicketProperties();
        this.quoteDisplayArea = new QuoteDisplayAreaInfo(this.detailGrid, this.symbolLabel,
                "symquote", 0,
                0, 1, 1,
                bamlTradeTicketProperties,
                quoteTemplates, new Command() {
            // Run by the quote area: if the chosen symbol's category fails isValidSymbolCategory,
            // a balloon tip appears on the symbol label at once, and the no-symbol message is
            // posted with invokeLater so it runs after the current event.
            public void execute() {
                final String symbol = MutualFundsTradeForm.this.symbolChooser.getCurrentValue();
                final int category = LiveChartState.getInstance().getSymbolCategory(symbol);

                if (!MutualFundsTradeForm.this.isValidSymbolCategory(category)) {
                    GuiUtil.showBalloonTip(MutualFundsTradeForm.this.symbolLabel,
                            MutualFundsTradeForm.this.languageManager.getString("comp.baml.trade.symnotvalidforformmsg"));

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            MutualFundsTradeForm.this.showMessage(MutualFundsTradeForm.this.languageManager.getString("comp.baml.trade.nosymspec"));
                        }
                    });
                }
            }
        });

        // The holdings panel starts hidden; onFieldChanged shows it only when the action is sell.
        this.quoteHoldings = new QuoteHoldingsInfo(this.detailGrid, "holdings", 1, 0,
                        1, 1, bamlTradeTicketProperties,
                        this.languageManager.getString("comp.baml.trade.currholdings"),
                        this.languageManager.getString("common.shares"),
                        this.languageManager.getString("common.value"));

        this.detailGrid.getSubpanel("holdings").setVisible(false);
    }


    @Override
    public final void onActivate() {
        // Null checks cover calls made before initFields has created the quote area.
        if (this.quoteDisplayArea != null) {
            this.quoteDisplayArea.resumeUpdates();
        }
    }


    @Override
    public final void onDeactivate() {
        onActivate();
    }


    @Override
    public final void onHide() {
        if (this.quoteDisplayArea != null) {
            this.quoteDisplayArea.stopUpdates();
        }
    }


    @Override
    public final void onDisplay() {
        if (this.quoteDisplayArea != null) {
            this.quoteDisplayArea.releaseSymbol();
        }
    }


    @Override
    public final void focusAction() {
        // When an order is being amended, focus goes to the quantity with its text selected so it
        // can be typed over; otherwise the base form chooses the focus.
        if (this.ticketPanel.isAmendingOrder()) {
            this.quantityField.requestFocus();
            this.quantityField.selectAll();
        } else {
            super.focusAction();
        }
    }


    @Override
    protected final boolean isActionSupported(BamlTradeActionType actionType) {
        // Only buy and sell are supported; every other action type is rejected.
        return (actionType == BamlTradeActionType.buy || actionType == BamlTradeActionType.sell);
    }


    @Override
    public final String getFormDescription() {
        final BamlState state = this.ticketPanel.getState();

        // All three preview and acknowledgement states share the preview description.
        if (state == BamlState.orderpreview ||
            state == BamlState.orderacknow ||
            state == BamlState.waitingorderacknow) {
            return "bamltrade.mf.preview";
        } else {
            final BamlTradeActionType action = (BamlTradeActionType) this.getActionComboBox().getSelectedItem();

            // Any action other than buy, including none or select, gets the sell description.
            if (action == BamlTradeActionType.buy) {
                return "bamltrade.mf.buy";
            } else {
                return "bamltrade.mf.sell";
            }
        }
    }


    @Override
    public final boolean isValidSymbolCategory(int category) {
        // Accepts categories 7 and 9, and also Integer.MIN_VALUE, which isValidSymbol does not
        // accept.
        return (category == Integer.MIN_VALUE ||
                category == 7 ||
                category == 9);
    }


    @Override
    public final BamlSymbolLookupFilter getLookupFilter() {
        return BamlSymbolLookupFilter.MUTUAL_FUND_TRADE;
    }


    @Override
    public final boolean isSafePassRequired() {
        // Always false, so refreshQuote always sends its validate request.
        return false;
    }



}
