/*
 * Builds an equity order on a trade ticket, warns about bad values as each field loses focus, and
 * sends the order for validation and then placement. onAction checks every field and returns an
 * error message or null. submit turns the fields into a BamlEquityOrder, or a BamlAmendEquityOrder
 * when amending, and asks the equity session to validate it. confirmOrder may ask the user about a
 * similar order. refreshQuote then places the stored order, and the two HTML getters render the
 * validation and placement answers. The listeners pass state through the panel's BamlState.
 * quoteDisplayInfo and holdingsInfo are created in initFields, so code that uses them without a
 * null check needs initFields to have run first.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.equity.BamlAmendEquityOrder;
import com.lanvofen.jmaf.baml.equity.BamlEquityOrder;
import com.lanvofen.jmaf.baml.equity.BamlEquityOrderDetailResponse;
import com.lanvofen.jmaf.baml.equity.BamlEquitySession;
import com.lanvofen.jmaf.baml.equity.BamlValidateEquityOrderResponse;
import com.lanvofen.jmaf.baml.holdings.BamlHolding;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.marketdata.BamlSymbolLookupFilter;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountFilter;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.tradingcommon.BamlAccountBalanceData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlCurrentHoldingsData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlEquityQuoteData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlTradingCommonSession;
import com.lanvofen.jmaf.baml.equity.BamlEquityOrderResponse;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.cobrand.baml.common.BamlState;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCIntegerField;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.PriceTextField;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

public final class EquityTradeForm extends BaseTradeForm {
    /**
     * Shared by every instance and returned by getAccountFilter. It accepts any account group and
     * any account carrying the equity flag, and rejects every other item.
     */
    private static final BamlAccountFilter accountFilter = new BamlAccountFilter() {
        @Override
        public final boolean accept(BamlAccountBaseItem item) {
            if (item instanceof BamlAccountGroup) {
                return true;
            }
            if (item instanceof BamlAccount && ((BamlAccount) item).hasFlag(BamlAccount.equityFlag)) {
                return true;
            }
            return false;
        }
    };
    /**
     * Supplies the live bid and ask that the stop and limit focus checks compare against; a
     * missing field reads as -1 there, which skips the comparison.
     */
    private QuoteDisplayAreaInfo quoteDisplayInfo;
    private QuoteHoldingsInfo holdingsInfo;
    /**
     * Cleared on every setSymbol call and filled when the quote request for the new symbol
     * answers, so it never keeps a previous symbol's quote.
     */
    private BamlEquityQuoteData quoteData = null;
    private LCComboBox orderTypeComboBox;
    private LCIntegerField quantityField;
    private PriceTextField stopPriceField;
    private PriceTextField limitPriceField;
    private LCComboBox durationComboBox;
    private LCCheckBox sellAllCheckBox;
    private LCLabel stopPriceLabel;
    private LCLabel limitPriceLabel;
    /**
     * These start empty; onFieldChanged hides the rows that hold them each time the order type
     * changes.
     */
    private PreviousValueLabel previousQuantityLabel = new PreviousValueLabel("");
    private PreviousValueLabel previousOrderTypeLabel = new PreviousValueLabel("");
    private PreviousValueLabel previousStopLabel = new PreviousValueLabel("");
    private PreviousValueLabel previousLimitLabel = new PreviousValueLabel("");
    private PreviousValueLabel previousDurationLabel = new PreviousValueLabel("");
    /**
     * Built by submit for a new order and later handed to placeOrder by refreshQuote;
     * getOrderPreviewHtml also reads its symbol.
     */
    private BamlEquityOrder equityOrder;
    private BamlAmendEquityOrder amendEquityOrder;
    /**
     * The amend path of submit reads identifiers and previous values from this response, so it
     * must be non-null whenever the panel is amending.
     */
    private BamlEquityOrderDetailResponse amendOrderResponse;
    /**
     * Set by the validation listener in submit; confirmOrder and getOrderPreviewHtml read it
     * afterwards.
     */
    private BamlValidateEquityOrderResponse orderValidationResponse;
    /**
     * Set by the placement listener in refreshQuote and read through getNonemptyOrderNumber.
     */
    private BamlEquityOrderResponse orderResponse;

    public EquityTradeForm(BamlTradeTicketPanel ticketPanel) {
        super(ticketPanel);
        this.quantityField = new LCIntegerField();
        // These checks only show info dialogs and never change the text, so a warned value stays
        // in the field until onAction rejects it or the user edits it.
        this.quantityField.addFocusListener(new FocusAdapter() {
            @Override
            public final void focusLost(FocusEvent event) {
                String text;
                if (!CommonUtils.isEmpty((text = EquityTradeForm.this.quantityField.getText()))) {
                    long quantity;
                    // Unparsable text falls back to -1, so "abc", "0" and "-5" all give the
                    // invalid-quantity warning; the long is widened to double for the comparison.
                    if ((quantity = CommonUtils.toLong(text, -1L)) <= 0.0) {
                        GuiUtil.showInfoDialog(EquityTradeForm.this.quantityField,
                                EquityTradeForm.languageManager.getString("comp.baml.trade.invalidqty"));
                    } else {
                        BamlTradeActionType selectedItem = (BamlTradeActionType) EquityTradeForm.this.actionComboBox.getSelectedItem();
                        EquityTradeForm.this.ticketPanel.isAmendingOrder();
                        String currentValue;
                        BamlCurrentHoldingsData currentHoldingsData;
                        BamlHolding holding;
                        // For sell the long holding is checked and for buytocover the short one.
                        // The absolute value is used because a short position can hold a negative
                        // quantity: with a short holding of -50 and 60 entered, 50 < 60 gives the
                        // exceed warning.
                        if ((selectedItem == BamlTradeActionType.sell || selectedItem == BamlTradeActionType.buytocover)
                                && !CommonUtils.isEmpty(
                                currentValue = EquityTradeForm.this.symbolChooser.getCurrentValue())
                                && (currentHoldingsData = EquityTradeForm.this.ticketPanel.getCurrentHoldingsData()) != null
                                && (holding = currentHoldingsData.getHolding(currentValue,
                                selectedItem == BamlTradeActionType.sell ? PositionType.LONG :
                                        PositionType.SHORT)) != null && Math.abs(
                                holding.getQuantity()) < quantity) {
                            GuiUtil.showInfoDialog(EquityTradeForm.this.quantityField,
                                    EquityTradeForm.languageManager.getString("comp.baml.trade.qtyexceed"));
                        }
                    }
                }
                // This runs even when the text was empty or invalid; unparsable text reaches
                // onAmendQuantityChanged as 0.
                if (ticketPanel.isAmendingOrder() && EquityTradeForm.this.amendOrderResponse != null) {
                    EquityTradeForm.this.onAmendQuantityChanged(
                            CommonUtils.toDouble(EquityTradeForm.this.quantityField.getText(), 0.0));
                }
            }
        });
        // The select placeholder comes first, so index 0 means no order type chosen; resetControl
        // and onAction depend on that.
        this.orderTypeComboBox = new LCComboBox(
                new BamlTradeOrderType[]{BamlTradeOrderType.select, BamlTradeOrderType.market, BamlTradeOrderType.stop,
                        BamlTradeOrderType.limit});
        // onFieldChanged shows the stop or limit row and rebuilds the duration list from the order
        // type chosen here.
        this.orderTypeComboBox.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                EquityTradeForm.this.onFieldChanged(EquityTradeForm.this.orderTypeComboBox);
            }
        });
        this.stopPriceField = new PriceTextField();
        // A non-number or non-positive stop warns and returns at once. For buy or buytocover a
        // stop below the ask warns (ask 10.50, stop 10.00 gives stopbelowask); for sell or
        // sellshort a stop above the bid warns. Any other action gets no price comparison.
        this.stopPriceField.addFocusListener(new FocusAdapter() {
            @Override
            public final void focusLost(FocusEvent event) {
                String text;
                if (!CommonUtils.isEmpty(text = EquityTradeForm.this.stopPriceField.getText())) {
                    double stop;
                    if ((stop = CommonUtils.toDouble(text, -1.0)) <= 0.0) {
                        GuiUtil.showInfoDialog(EquityTradeForm.this.stopPriceField,
                                EquityTradeForm.languageManager.getString("comp.baml.trade.invalidstop"));
                        return;
                    }
                    BamlTradeActionType selectedItem;
                    double askPrice;
                    if ((selectedItem = (BamlTradeActionType) EquityTradeForm.this.actionComboBox.getSelectedItem())
                            == BamlTradeActionType.buy
                            || selectedItem == BamlTradeActionType.buytocover) {
                        // A missing or non-positive ask skips the comparison, so no warning
                        // appears before the quote arrives.
                        if ((askPrice = EquityTradeForm.this.quoteDisplayInfo.getFieldValue(StandardActiveFields.ask,
                                -1.0)) > 0.0 && stop < askPrice) {
                            GuiUtil.showInfoDialog(EquityTradeForm.this.stopPriceField,
                                    EquityTradeForm.languageManager.getString("comp.baml.trade.stopbelowask"));
                        }
                    } else {
                        double bidPrice;
                        if ((selectedItem == BamlTradeActionType.sell || selectedItem == BamlTradeActionType.sellshort)
                                && (bidPrice = EquityTradeForm.this.quoteDisplayInfo.getFieldValue(
                                StandardActiveFields.bid, -1.0)) > 0.0 && stop > bidPrice) {
                            GuiUtil.showInfoDialog(EquityTradeForm.this.stopPriceField,
                                    EquityTradeForm.languageManager.getString("comp.baml.trade.stopabovebid"));
                        }
                    }
                }
            }
        });
        this.limitPriceField = new PriceTextField();
        // The same pattern as the stop check with the directions reversed: a buy limit above the
        // ask warns, and a sell limit below the bid warns (bid 20.00, sell limit 19.50 gives
        // limitbelowbid). Invalid text warns and stops the check.
        this.limitPriceField.addFocusListener(new FocusAdapter() {
            @Override
            public final void focusLost(FocusEvent event) {
                String text;
                if (!CommonUtils.isEmpty(text = EquityTradeForm.this.limitPriceField.getText())) {
                    double limit;
                    if ((limit = CommonUtils.toDouble(text, -1.0)) <= 0.0) {
                        GuiUtil.showInfoDialog(EquityTradeForm.this.limitPriceField,
                                EquityTradeForm.languageManager.getString("comp.baml.trade.invalidlimit"));
                        return;
                    }
                    BamlTradeActionType selectedItem;
                    double askPrice;
                    if ((selectedItem = (BamlTradeActionType) EquityTradeForm.this.actionComboBox.getSelectedItem())
                            == BamlTradeActionType.buy
                            || selectedItem == BamlTradeActionType.buytocover) {
                        if ((askPrice = EquityTradeForm.this.quoteDisplayInfo.getFieldValue(StandardActiveFields.ask,
                                -1.0)) > 0.0 && limit > askPrice) {
                            GuiUtil.showInfoDialog(EquityTradeForm.this.limitPriceField,
                                    EquityTradeForm.languageManager.getString("comp.baml.trade.limitaboveask"));
                        }
                    } else {
                        double bidPrice;
                        if ((selectedItem == BamlTradeActionType.sell || selectedItem == BamlTradeActionType.sellshort)
                                && (bidPrice = EquityTradeForm.this.quoteDisplayInfo.getFieldValue(
                                StandardActiveFields.bid, -1.0)) > 0.0 && limit < bidPrice) {
                            GuiUtil.showInfoDialog(EquityTradeForm.this.limitPriceField,
                                    EquityTradeForm.languageManager.getString("comp.baml.trade.limitbelowbid"));
                        }
                    }
                }
            }
        });
        // Starts empty; onFieldChanged fills it whenever the order type changes.
        this.durationComboBox = new LCComboBox();
        this.sellAllCheckBox = new LCCheckBox(EquityTradeForm.languageManager.getString("comp.baml.trade.sellall"));
        // Checking the box copies the matching holding into the quantity field: the short position
        // for buytocover, the long one otherwise. Unchecking clears the field and returns focus to
        // it. The field is disabled while the box is checked, so the copied amount can't be
        // edited.
        this.sellAllCheckBox.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                String currentValue = EquityTradeForm.this.symbolChooser.getCurrentValue();
                BamlCurrentHoldingsData currentHoldingsData;
                BamlHolding holding;
                if (EquityTradeForm.this.sellAllCheckBox.isSelected()) {
                    // With no holdings data, or no holding of that side, the quantity text is left
                    // as it was.
                    if ((currentHoldingsData = ticketPanel.getCurrentHoldingsData()) != null
                            && (holding = currentHoldingsData.getHolding(currentValue,
                            (BamlTradeActionType) EquityTradeForm.this.actionComboBox.getSelectedItem()
                                    == BamlTradeActionType.buytocover ? PositionType.SHORT :
                                    PositionType.LONG)) != null) {
                        // The cast to int comes before Math.abs, so a fractional holding is
                        // truncated toward zero: -12.7 becomes -12 and then "12".
                        EquityTradeForm.this.quantityField.setText(String.valueOf(Math.abs((int) holding.getQuantity())));
                    }
                } else {
                    EquityTradeForm.this.quantityField.setText("");
                    EquityTradeForm.this.quantityField.requestFocus();
                }
                EquityTradeForm.this.quantityField.setEnabled(!EquityTradeForm.this.sellAllCheckBox.isSelected());
                EquityTradeForm.this.onFieldChanged(EquityTradeForm.this.sellAllCheckBox);
            }
        });
        this.stopPriceLabel = new LCLabel(EquityTradeForm.languageManager.getString("comp.baml.trade.stopprice"));
        this.limitPriceLabel = new LCLabel(EquityTradeForm.languageManager.getString("comp.baml.trade.limitprice"));
        // Rows run action, symbol, quantity with sell-all, order type, stop, limit, duration.
        // onFieldChanged shows and hides the stop, limit and previous-value controls through
        // getParent(), so each needs a parent once added here.
        this.addComponentRow(null, new Component[]{this.actionLabel}, 0, 0, 1, 1);
        this.addComponentRow(null, new Component[]{this.actionComboBox}, 0, 1, 1, 1);
        this.addComponentRow(null, new Component[]{this.symbolLabel}, 1, 0, 1, 1);
        this.addComponentRow(null, new Component[]{this.symbolChooser.getDisplayComponent(false)}, 1, 1, 1, 1);
        this.addComponentRow(null, new Component[]{new LCLabel(EquityTradeForm.languageManager.getString("comp.baml.trade.quantity"))}, 2, 0, 1, 1);
        this.addComponentRow(null, new Component[]{this.quantityField}, 2, 1, 1, 1);
        this.addComponentRow(null, new Component[]{this.sellAllCheckBox}, 2, 2, 2, 1);
        this.addComponentRow(null, new Component[]{this.previousQuantityLabel}, 2, 3, 1, 1);
        this.addComponentRow(null, new Component[]{new LCLabel(EquityTradeForm.languageManager.getString("comp.baml.trade.ordertype"))}, 3, 0, 1, 1);
        this.addComponentRow(null, new Component[]{this.orderTypeComboBox}, 3, 1, 1, 1);
        this.addComponentRow(null, new Component[]{this.previousOrderTypeLabel}, 3, 3, 1, 1);
        this.addComponentRow(null, new Component[]{this.stopPriceLabel}, 4, 0, 1, 1);
        this.addComponentRow(null, new Component[]{this.stopPriceField}, 4, 1, 1, 1);
        this.addComponentRow(null, new Component[]{this.previousStopLabel}, 4, 3, 1, 1);
        this.addComponentRow(null, new Component[]{this.limitPriceLabel}, 5, 0, 1, 1);
        this.addComponentRow(null, new Component[]{this.limitPriceField}, 5, 1, 1, 1);
        this.addComponentRow(null, new Component[]{this.previousLimitLabel}, 5, 3, 1, 1);
        this.addComponentRow(null, new Component[]{new LCLabel(EquityTradeForm.languageManager.getString("comp.baml.trade.duration"))}, 6, 0, 1,
                1);
        this.addComponentRow(null, new Component[]{this.durationComboBox}, 6, 1, 1, 1);
        this.addComponentRow(null, new Component[]{this.previousDurationLabel}, 6, 3, 1, 1);
        this.orderTypeComboBox.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                EquityTradeForm.this.onFieldChanged(EquityTradeForm.this.orderTypeComboBox);
            }
        });
        // The inputs in on-screen order. resetControl below matches these same objects by
        // identity, and onFieldChanged passes them to resetControlsFrom.
        this.controlArray = new Object[]{this.actionComboBox, this.symbolChooser, this.sellAllCheckBox, this.quantityField,
                this.orderTypeComboBox, this.stopPriceField, this.limitPriceField, this.durationComboBox};
    }

    /**
     * The key that identifies this form to its caller.
     */
    public final String getId() {
        return "equities";
    }

    /**
     * Answers false for any symbol string.
     */
    public final boolean isValidSymbol(String symb) {
        return false;
    }

    /**
     * Every error marker is cleared first so markers from an earlier attempt don't linger. Each
     * failed check marks its own field and sets the shared required-fields message. All checks
     * run, so several fields can be marked in one call. The result is null only when every check
     * passes.
     */
    public final String onAction() {
        this.actionComboBox.clearError();
        this.symbolChooser.getSymbolDropDown().clearError();
        this.quantityField.clearError();
        this.orderTypeComboBox.clearError();
        this.limitPriceField.clearError();
        this.stopPriceField.clearError();
        this.durationComboBox.clearError();
        this.ticketPanel.clearErrorMessage();
        String requiredMessage = languageManager.getString("comp.baml.trade.errcompletereqfields");
        String result = null;
        BamlTradeActionType selectedItem;
        if ((selectedItem = (BamlTradeActionType) this.actionComboBox.getSelectedItem()) == null
                || selectedItem == BamlTradeActionType.select) {
            result = requiredMessage;
            this.actionComboBox.setError(languageManager.getString("comp.baml.trade.errnotradeaction"));
        }
        String text;
        // An empty symbol is reported before holdings are considered; isSymbolNotHeldInHoldings is
        // consulted only for a non-empty symbol.
        if (CommonUtils.isEmpty(text = this.symbolChooser.getCurrentValue())) {
            result = requiredMessage;
            this.symbolChooser.getSymbolDropDown().setError(languageManager.getString("comp.baml.trade.errnosymbol"));
        } else if (this.isSymbolNotHeldInHoldings()) {
            result = requiredMessage;
            this.symbolChooser.getSymbolDropDown().setError(languageManager.getString("comp.baml.trade.symnotheldmsg2"));
        }
        if (isAllZeros((text = this.quantityField.getText()))) {
            result = requiredMessage;
            this.quantityField.setError(languageManager.getString("comp.baml.trade.errinvquant"));
        }
        BamlTradeOrderType selectedItem1;
        if ((selectedItem1 = (BamlTradeOrderType) this.orderTypeComboBox.getSelectedItem()) == BamlTradeOrderType.select) {
            result = requiredMessage;
            this.orderTypeComboBox.setError("Order type must be selected!");
        } else {
            // Only the price that the chosen type uses is checked, so market orders need none.
            // Unparsable text becomes -1: a limit of "abc" is marked invalid, as is "0".
            if (selectedItem1 == BamlTradeOrderType.limit) {
                if (CommonUtils.toDouble(text = this.limitPriceField.getText(), -1.0) <= 0.0) {
                    result = requiredMessage;
                    this.limitPriceField.setError(languageManager.getString("comp.baml.trade.errinvalidprice"));
                }
            } else if (selectedItem1 == BamlTradeOrderType.stop
                    && CommonUtils.toDouble(text = this.stopPriceField.getText(), -1.0) <= 0.0) {
                result = requiredMessage;
                this.stopPriceField.setError(languageManager.getString("comp.baml.trade.errinvalidprice"));
            }
        }
        BamlTradeDurationType selectedItem2;
        // A null selection is possible because the duration list is empty until an order type has
        // been chosen.
        if ((selectedItem2 = (BamlTradeDurationType) this.durationComboBox.getSelectedItem()) == null
                || selectedItem2 == BamlTradeDurationType.select) {
            result = requiredMessage;
            this.durationComboBox.setError(languageManager.getString("comp.baml.trade.errnoduration"));
        }
        if (result == null && this.ticketPanel.isAmendingOrder()) {
            return result;
        }
        return result;
    }

    /**
     * Amending copies identity, previous values, fees and status from amendOrderResponse and takes
     * only quantity, order type, price and duration from the fields. Unparsable quantity or price
     * becomes 0. Price is set only for limit and stop orders.
     */
    public final void submit() {
        if (this.ticketPanel.isAmendingOrder()) {
            final EquityTradeForm form = this;
            this.amendEquityOrder = new BamlAmendEquityOrder();
            this.amendEquityOrder.setAccountItem(this.ticketPanel.getAccount());
            this.amendEquityOrder.setSymbolId(this.amendOrderResponse.getSymbolId());
            BamlTradeActionType equityAction = this.amendOrderResponse.getEquityAction();
            this.amendEquityOrder.setEquityAction(equityAction);
            this.amendEquityOrder.setExecutionContextId(this.amendOrderResponse.getExecutionContextId());
            this.amendEquityOrder.setQuantity(CommonUtils.toDouble(form.quantityField.getText(), 0.0));
            // Sell-all is sent only for a sell action, so buytocover with the box checked sends
            // false.
            this.amendEquityOrder.setSellAll(equityAction == BamlTradeActionType.sell && form.sellAllCheckBox.isSelected());
            BamlTradeOrderType selectedItem = (BamlTradeOrderType) form.orderTypeComboBox.getSelectedItem();
            this.amendEquityOrder.setOrderType(selectedItem);
            if (selectedItem == BamlTradeOrderType.limit) {
                this.amendEquityOrder.setPrice(CommonUtils.toDouble(form.limitPriceField.getText(), 0.0));
            } else if (selectedItem == BamlTradeOrderType.stop) {
                this.amendEquityOrder.setPrice(CommonUtils.toDouble(form.stopPriceField.getText(), 0.0));
            }
            this.amendEquityOrder.setDuration((BamlTradeDurationType) form.durationComboBox.getSelectedItem());
            this.amendEquityOrder.setSafePassEnabled(false);
            this.amendEquityOrder.setOrderIndex(this.amendOrderResponse.getOrderIndex());
            this.amendEquityOrder.setOrderKey(this.amendOrderResponse.getOrderKey());
            // The company name is escaped here because the order object carries it on for display.
            this.amendEquityOrder.setCompanyName(CommonUtils.escapeHtml(this.amendOrderResponse.getCompanyName()));
            this.amendEquityOrder.setPreviousQuantity(this.amendOrderResponse.getPreviousQuantity());
            this.amendEquityOrder.setPreviousOrderType(this.amendOrderResponse.getPreviousOrderType());
            this.amendEquityOrder.setPreviousPrice(this.amendOrderResponse.getPreviousPrice());
            this.amendEquityOrder.setPreviousDuration(this.amendOrderResponse.getPreviousDuration());
            this.amendEquityOrder.setExecutedQuantity(this.amendOrderResponse.getExecutedQuantity());
            this.amendEquityOrder.setRemainingQuantity(this.amendOrderResponse.getRemainingQuantity());
            this.amendEquityOrder.setOrderStatus(this.amendOrderResponse.getOrderStatus());
            this.amendEquityOrder.setSafePassStatus(this.amendOrderResponse.getSafePassStatus());
            this.amendEquityOrder.setSimilarOrderAcknowledged(form.amendOrderResponse.isSimilarOrderAcknowledged());
            this.amendEquityOrder.setHandlingCharges(form.amendOrderResponse.getHandlingCharges());
            this.amendEquityOrder.setEstimatedFees(form.amendOrderResponse.getEstimatedFees());
            this.amendEquityOrder.setEstimatedOrderAmount(form.amendOrderResponse.getEstimatedOrderAmount());
            this.amendEquityOrder.setEstimatedTotalAmount(form.amendOrderResponse.getEstimatedTotalAmount());
            BamlEquitySession facet = (BamlEquitySession) LiveChartState.getInstance().getSession()
                    .getFacet(BamlEquitySession.class);
            OpinionInfoListener listener = new OpinionInfoListener() {
            };
            facet.validateAmendOrder(this.amendEquityOrder, listener);
            return;

        } else {
            final EquityTradeForm form = this;
            // A new order takes its symbol and action from the form and its execution context id
            // from the ticket panel; quantity and price fall back to 0 when they can't be parsed.
            this.equityOrder = new BamlEquityOrder();
            this.equityOrder.setAccountItem(this.ticketPanel.getAccount());
            String currentValue = form.symbolChooser.getCurrentValue();
            this.equityOrder.setSymbol(currentValue);
            BamlTradeActionType selectedItem = (BamlTradeActionType) form.actionComboBox.getSelectedItem();
            this.equityOrder.setEquityAction(selectedItem);
            this.equityOrder.setExecutionContextId(this.ticketPanel.getExecutionContextId());
            this.equityOrder.setQuantity(CommonUtils.toDouble(form.quantityField.getText(), 0.0));
            // As in the amend path, sell-all goes out only with a sell action.
            this.equityOrder.setSellAll(selectedItem == BamlTradeActionType.sell && form.sellAllCheckBox.isSelected());
            BamlTradeOrderType selectedItem1 = (BamlTradeOrderType) form.orderTypeComboBox.getSelectedItem();
            this.equityOrder.setOrderType(selectedItem1);
            if (selectedItem1 == BamlTradeOrderType.limit) {
                this.equityOrder.setPrice(CommonUtils.toDouble(form.limitPriceField.getText(), 0.0));
            } else if (selectedItem1 == BamlTradeOrderType.stop) {
                this.equityOrder.setPrice(CommonUtils.toDouble(form.stopPriceField.getText(), 0.0));
            }
            this.equityOrder.setDuration((BamlTradeDurationType) form.durationComboBox.getSelectedItem());
            this.equityOrder.setSafePassEnabled(false);
            BamlEquitySession facet = (BamlEquitySession) LiveChartState.getInstance().getSession()
                    .getFacet(BamlEquitySession.class);
            // On error the ticket goes back to ready and shows the message, so the user can
            // correct the fields and submit again. On success the response is kept for
            // confirmOrder and the preview, and the orderpreview state makes getFormDescription
            // switch to the preview key.
            OpinionInfoListener listener = new OpinionInfoListener() {
                public final void opinionInfoReceived(OpinionInfoEvent event) {
                    BamlValidateEquityOrderResponse response = (BamlValidateEquityOrderResponse) event.getSource();
                    if (response.isErrorResponse()) {
                        form.ticketPanel.setState(BamlState.ready);
                        form.ticketPanel.setErrorMessage(response.getErrorMessage());
                    } else {
                        form.orderValidationResponse = response;
                        form.ticketPanel.setState(BamlState.orderpreview);
                    }
                }
            };
            facet.validateOrder(this.equityOrder, listener);
        }
    }

    /**
     * Needs a stored validation response, which it dereferences without a check. It asks only when
     * validation flagged a similar earlier order. Yes returns true; any other answer, including
     * closing the dialog, returns false. A missing execution number is shown as an empty string.
     */
    public final boolean confirmOrder() {
        BamlValidateEquityOrderResponse validationResponse;
        if ((validationResponse = this.orderValidationResponse).isRequiresSimilarOrderAckn()) {
            String orderNumber = CommonUtils.stringOrDefault(validationResponse.getOrderExecutionNumber(), "");
            int answer;
            if ((answer = GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(this.ticketPanel),
                    EquityTradeForm.languageManager.formatString("comp.baml.trade.ordersimilartoprevmsg",
                            new Object[]{orderNumber}), false, ResourceManager.warningStateIcon, true)) == JOptionPane.YES_OPTION) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Places the stored order rather than fetching a quote. isSafePassRequired is false here, so
     * the body always runs. Nothing is sent if submit has not built an order for the current mode.
     */
    public final void refreshQuote() {
        if (!isSafePassRequired()) {
            if (this.ticketPanel.isAmendingOrder()) {
                if (this.amendEquityOrder != null) {
                    BamlEquitySession facet = (BamlEquitySession) LiveChartState.getInstance().getSession()
                            .getFacet(BamlEquitySession.class);
                    OpinionInfoListener listener = new OpinionInfoListener() {
                    };
                    facet.amendOrder(this.amendEquityOrder, listener);
                }

            } else {
                if (this.equityOrder != null) {
                    BamlEquitySession facet = (BamlEquitySession) LiveChartState.getInstance().getSession()
                            .getFacet(BamlEquitySession.class);
                    OpinionInfoListener listener = new OpinionInfoListener() {
                        // A placement error returns the ticket to orderpreview with the message,
                        // so the same previewed order can be sent again. Success stores the
                        // response for getOrderAcknowHtml and moves to orderacknow.
                        public final void opinionInfoReceived(OpinionInfoEvent event) {
                            BamlEquityOrderResponse response = (BamlEquityOrderResponse) event.getSource();
                            if (response.isErrorResponse()) {
                                EquityTradeForm.this.ticketPanel.setState(BamlState.orderpreview);
                                EquityTradeForm.this.ticketPanel.setErrorMessage(response.getErrorMessage());
                            } else {
                                EquityTradeForm.this.orderResponse = response;
                                EquityTradeForm.this.ticketPanel.setState(BamlState.orderacknow);
                            }
                        }
                    };
                    facet.placeOrder(this.equityOrder, listener);
                }
            }
        }
    }

    /**
     * Marks this form as the equity product for the base class.
     */
    protected final BamlProductType getBamlProductType() {
        return BamlProductType.EQUITY;
    }

    /**
     * The balance must be non-null; the allowed actions are its equity action list as returned.
     */
    protected final List getAllowedActions(BamlAccountBalanceData newAccountBalance) {
        return newAccountBalance.getEquityActions();
    }

    /**
     * The validation answer to submit: the order and its estimated amount, commission and total.
     */
    public final String getOrderPreviewHtml() {
        // Before any validation has succeeded there is nothing to show, so the preview is empty.
        BamlValidateEquityOrderResponse response = this.orderValidationResponse;
        if (response == null) {
            return "";
        }
        // The symbol comes from the submitted order and not from the response. Symbol and company
        // name are HTML-escaped; action, order type and duration appear through their string
        // forms. The three amounts are formatted with a dollar sign.
        return "<html><body><b>" + response.getEquityAction() + " " + BamlStandardActiveFieldFormater.format(Double.valueOf(response.getQuantity()))
                + " " + CommonUtils.escapeHtml(this.equityOrder.getSymbol()) + "</b> " + CommonUtils.escapeHtml(response.getCompanyName())
                + "<br>" + response.getOrderType() + ", " + response.getDuration()
                + "<br>" + languageManager.getString("comp.orders.detail.estorderamount") + ": " + BamlStandardActiveFieldFormater.formatValue(Double.valueOf(response.getEstimatedOrderAmount()), "$")
                + "<br>" + languageManager.getString("comp.orders.detail.transactionfee") + ": " + BamlStandardActiveFieldFormater.formatValue(Double.valueOf(response.getEstimatedCommission()), "$")
                + "<br>" + languageManager.getString("comp.orders.detail.esttotal") + ": " + BamlStandardActiveFieldFormater.formatValue(Double.valueOf(response.getEstimatedTotalAmount()), "$")
                + "</body></html>";
    }

    private String getNonemptyOrderNumber() {
        // With no placement response yet, or an empty number, the result is the empty string and
        // the acknowledgement shows a blank number.
        String s = this.orderResponse != null ? this.orderResponse.getOrderExecutionNumber() : "";
        String orderNumber = "";
        orderNumber = !CommonUtils.isEmpty(s) ? s : "";
        return orderNumber;
    }

    /**
     * The answer to the placed order: its order number.
     */
    public final String getOrderAcknowHtml() {
        // The number is escaped because it goes straight into the HTML.
        return "<html><body>" + languageManager.getString("comp.orders.ordernumber") + ": <b>" + CommonUtils.escapeHtml(getNonemptyOrderNumber()) + "</b></body></html>";
    }

    public final BamlAccountFilter getAccountFilter() {
        return accountFilter;
    }

    /**
     * An action or symbol change resets the dependent controls and refreshes the holdings panel
     * and sell-all state. An order type change shows the matching price row and rebuilds the
     * duration list. Changes to any other control get only the base handling.
     */
    public final void onFieldChanged(Object control) {
        super.onFieldChanged(control);
        BamlTradeActionType selectedItem;
        selectedItem = (BamlTradeActionType) this.actionComboBox.getSelectedItem();
        if (control != this.actionComboBox && control != this.symbolChooser) {
            if (control == this.orderTypeComboBox) {
                BamlTradeOrderType selectedItem1;
                boolean isStop = (selectedItem1 = (BamlTradeOrderType) this.orderTypeComboBox.getSelectedItem()) == BamlTradeOrderType.stop;
                boolean isLimit = selectedItem1 == BamlTradeOrderType.limit;
                this.stopPriceField.getParent().setVisible(isStop);
                this.stopPriceLabel.getParent().setVisible(isStop);
                this.limitPriceField.getParent().setVisible(isLimit);
                this.limitPriceLabel.getParent().setVisible(isLimit);
                // The list always starts with select. Day is added once an order type is chosen,
                // and good-until-canceled only for non-market orders when the action is not
                // sellshort. Limit with sell gives select, day, GTC; market gives select, day;
                // limit with sellshort gives select, day.
                this.durationComboBox.removeAllItems();
                this.durationComboBox.addItem(BamlTradeDurationType.select);
                if (selectedItem1 != BamlTradeOrderType.select) {
                    this.durationComboBox.addItem(BamlTradeDurationType.day);
                    if (selectedItem1 != BamlTradeOrderType.market && selectedItem != BamlTradeActionType.sellshort) {
                        this.durationComboBox.addItem(BamlTradeDurationType.gooduntilcanceled);
                    }
                }
                this.ticketPanel.isAmendingOrder();
                // Every order type change hides all the previous-value rows.
                this.previousQuantityLabel.getParent().setVisible(false);
                this.previousOrderTypeLabel.getParent().setVisible(false);
                this.previousStopLabel.getParent().setVisible(false);
                this.previousLimitLabel.getParent().setVisible(false);
                this.previousDurationLabel.getParent().setVisible(false);
            }

        } else {
            // A new action or symbol can make the later fields meaningless, so they are reset
            // before the holdings view is rebuilt.
            this.resetControlsFrom(control);
            if (control == this.actionComboBox) {
                this.actionComboBox.clearError();
                // For buytocover the box reads close-all instead of sell-all; the quantity it
                // copies comes from the short holding.
                this.sellAllCheckBox.setText(languageManager.getString(
                        selectedItem == BamlTradeActionType.buytocover ? "comp.baml.trade.closeall" :
                                "comp.baml.trade.sellall"));
            }
            this.symbolChooser.getSymbolDropDown().clearError();
            // Holdings are shown only for actions that reduce a position: the long holding for
            // sell and the short one for buytocover. When holdings data is missing the panel gets
            // null.
            if (selectedItem == BamlTradeActionType.sell || selectedItem == BamlTradeActionType.buytocover) {
                this.detailGrid.getSubpanel("holdings").setVisible(true);
                BamlCurrentHoldingsData currentHoldingsData = this.ticketPanel.getCurrentHoldingsData();
                String currentValue = this.symbolChooser.getCurrentValue();
                PositionType type = selectedItem == BamlTradeActionType.sell ? PositionType.LONG :
                        PositionType.SHORT;
                this.holdingsInfo.setHolding((currentHoldingsData == null ?
                        null :
                        currentHoldingsData.getHolding(currentValue, type)));
            } else {
                this.detailGrid.getSubpanel("holdings").setVisible(false);
            }

            // The box is always unchecked here and is visible only for sell or buytocover. It is
            // enabled only when a matching holding exists, and the quantity field follows the
            // form's enabled state.
            this.sellAllCheckBox.setSelected(false);
            this.sellAllCheckBox
                    .setVisible(selectedItem == BamlTradeActionType.sell || selectedItem == BamlTradeActionType.buytocover);
            this.sellAllCheckBox.setEnabled(this.isSellAllEnabled());
            this.quantityField.setEnabled(this.isEnabled());
        }
    }

    /**
     * True only when the action is sell or buytocover, a symbol is chosen, holdings data is loaded
     * and it holds a position of the matching side (long for sell, short for buytocover).
     */
    private boolean isSellAllEnabled() {
        BamlTradeActionType selectedItem;
        String currentValue;
        BamlCurrentHoldingsData currentHoldingsData;
        BamlHolding holding;
        if ((
                (selectedItem = (BamlTradeActionType) this.actionComboBox.getSelectedItem()) == BamlTradeActionType.sell
                        || selectedItem == BamlTradeActionType.buytocover) && !CommonUtils.isEmpty(
                currentValue = this.symbolChooser.getCurrentValue()) && (currentHoldingsData = this.ticketPanel
                .getCurrentHoldingsData()) != null && ((holding = currentHoldingsData.getHolding(currentValue,
                selectedItem == BamlTradeActionType.sell ? PositionType.LONG : PositionType.SHORT)) != null)) {
            return true;
        }
        return false;
    }

    /**
     * Quantity stays disabled while a visible sell-all box is checked, so the copied amount stays
     * fixed; a hidden box never blocks it. The remaining inputs simply follow the flag.
     */
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.sellAllCheckBox.setEnabled(enabled && this.isSellAllEnabled());
        this.quantityField.setEnabled(enabled && (!this.sellAllCheckBox.isVisible() || !this.sellAllCheckBox.isSelected()));
        this.orderTypeComboBox.setEnabled(enabled);
        this.stopPriceField.setEnabled(enabled);
        this.limitPriceField.setEnabled(enabled);
        this.durationComboBox.setEnabled(enabled);
    }

    /**
     * Clears the given control's value and error marker after the base reset. The combos go back
     * to index 0, the select placeholder.
     */
    protected final void resetControl(Object control) {
        super.resetControl(control);
        if (control == this.sellAllCheckBox) {
            this.sellAllCheckBox.setSelected(false);

        } else if (control == this.quantityField) {
            this.quantityField.setText("");
            this.quantityField.clearError();

        } else if (control == this.orderTypeComboBox) {
            this.orderTypeComboBox.setSelectedIndex(0);
            this.orderTypeComboBox.clearError();

        } else if (control == this.stopPriceField) {
            this.stopPriceField.setText("");
            this.stopPriceField.clearError();

        } else if (control == this.limitPriceField) {
            this.limitPriceField.setText("");
            this.limitPriceField.clearError();

        } else if (control == this.durationComboBox) {
            this.durationComboBox.setSelectedIndex(0);
            this.durationComboBox.clearError();
        }

    }

    /**
     * Uses quoteDisplayInfo and holdingsInfo without null checks, so initFields must have run
     * first.
     */
    public final void applyLabelStyle() {
        super.applyLabelStyle();
        this.quoteDisplayInfo.applyStyles();
        this.holdingsInfo.applyStyles();
    }

    /**
     * The cached quote is dropped first so the previous symbol's data isn't used. For a non-empty
     * symbol the ticket enters downloadingquotes until the quote answer stores the data and calls
     * downloadFinished. The base setSymbol runs last, after the quote request has gone out.
     */
    public final void setSymbol(String symb) {
        this.quoteData = null;
        this.quoteDisplayInfo.setSymbol(symb);
        this.warnIfNotHeld();
        if (!CommonUtils.isEmpty(symb)) {
            BamlTradingCommonSession facet = (BamlTradingCommonSession) LiveChartState.getInstance().getSession()
                    .getFacet(BamlTradingCommonSession.class);
            this.ticketPanel.setState(BamlState.downloadingquotes);
            facet.requestQuote(symb, new OpinionInfoListener() {
                public final void opinionInfoReceived(OpinionInfoEvent event) {
                    EquityTradeForm.this.quoteData = (BamlEquityQuoteData) event.getSource();
                    EquityTradeForm.this.ticketPanel.downloadFinished();
                }
            });
        }
        super.setSymbol(symb);
    }

    protected final void initFields() {
        // Two templates handed to QuoteDisplayAreaInfo for the quote area.
        String[] formats = {"{#Symbol} {#Description} {#Last} {#Change}({#% Change}) {#Date},{#Time}",
                "{@Bid}: {#Bid} {@Bid Size}: {#Bid Size} {@Ask}: {#Ask} {@Ask Size}: {#Ask Size} " +
                        "{@Open}: {#Open} {@Close}: {#PrevPrice}  {@Volume}: {#Volume}"};
        BamlTradeTicketProperties bamlTradeTicketProperties = this.ticketPanel.getBamlTradeTicketProperties();
        this.quoteDisplayInfo = new QuoteDisplayAreaInfo(this.detailGrid, this.symbolLabel, "symquote",
                0, 0, 1, 1, bamlTradeTicketProperties, formats, new Command() {
            @Override
            public final void execute() {
                // Checks the chosen symbol's category against isValidSymbolCategory. invokeLater
                // queues the no-symbol message to run after the current event finishes.
                int symbolCategory = LiveChartState.getInstance().getSymbolCategory(symbolChooser.getCurrentValue());
                if (!isValidSymbolCategory(symbolCategory)) {
                    GuiUtil.showInfoDialog(symbolLabel, languageManager.getString("comp.baml.trade.symnotvalidforformmsg"));
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            showMessage(languageManager.getString("comp.baml.trade.nosymspec"));
                        }
                    });

                }
            }
        });

        // The "holdings" name must match the getSubpanel lookups here and in onFieldChanged. The
        // panel starts hidden and is shown only for sell or buytocover.
        this.holdingsInfo = new QuoteHoldingsInfo(this.detailGrid, "holdings", 1, 0, 1, 1,
                bamlTradeTicketProperties, languageManager.getString("comp.baml.trade.currholdings"), languageManager
                .getString("common.shares"), languageManager.getString("common.value"));
        this.detailGrid.getSubpanel("holdings").setVisible(false);
    }

    /**
     * The null check covers calls made before initFields has created the quote area.
     */
    public final void onActivate() {
        if (this.quoteDisplayInfo != null) {
            this.quoteDisplayInfo.releaseSymbol();
        }
    }

    /**
     * Deactivating releases the quote symbol exactly as activating does.
     */
    public final void onDeactivate() {
        this.onActivate();
    }

    /**
     * onHide pauses quote updates and onDisplay resumes them, both guarded against a quote area
     * that doesn't exist yet.
     */
    public final void onHide() {
        if (this.quoteDisplayInfo != null) {
            this.quoteDisplayInfo.stopUpdates();
        }
    }

    public final void onDisplay() {
        if (this.quoteDisplayInfo != null) {
            this.quoteDisplayInfo.resumeUpdates();
        }
    }

    /**
     * When amending, focus goes to quantity with its text selected, so typing replaces the old
     * amount.
     */
    public final void focusAction() {
        if (this.ticketPanel.isAmendingOrder()) {
            this.quantityField.requestFocus();
            this.quantityField.selectAll();

        } else {
            super.focusAction();
        }
    }

    /**
     * Selects the quantity text and gives it focus.
     */
    public final void onReset() {
        this.quantityField.selectAll();
        this.quantityField.requestFocus();
    }

    /**
     * True only for sell and buytocover.
     */
    protected final boolean isActionSupported(BamlTradeActionType action) {
        if (action == BamlTradeActionType.sell || action == BamlTradeActionType.buytocover) {
            return true;
        }
        return false;
    }

    /**
     * The preview key covers the preview, waiting-for-acknowledgement and acknowledged states;
     * every other state gives the buy/sell key.
     */
    public final String getFormDescription() {
        BamlState state;
        if ((state = this.ticketPanel.getState()) != BamlState.orderpreview && state != BamlState.orderacknow && state !=
                BamlState.waitingorderacknow) {
            return "bamltrade.equity.buysell";
        }
        return "bamltrade.equity.preview";
    }

    /**
     * Exactly five categories pass: -2147483648 (Integer.MIN_VALUE), 1, 34, 37 and 38.
     */
    public final boolean isValidSymbolCategory(int category) {
        if (category != -2147483648 && category != 1 && category != 34 && category != 37 && category != 38) {
            return false;
        }
        return true;
    }

    /**
     * Limits symbol lookup on this form to the equity-trade filter.
     */
    public final BamlSymbolLookupFilter getLookupFilter() {
        return BamlSymbolLookupFilter.EQUITY_TRADE;
    }

    /**
     * Always false, so refreshQuote always runs its body, and submit turns safe-pass off on each
     * order.
     */
    public final boolean isSafePassRequired() {
        return false;
    }

    private void onAmendQuantityChanged(double quantity) {
    }
}
