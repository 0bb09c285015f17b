/*
 * Builds the option order form of a trade ticket: the user picks an action, then enters an option
 * contract or an underlying symbol, and the form fills its expiration, strike and call/put
 * controls from live data. setSymbol resets the byte state to idle and starts a SymbolRecord. When
 * the record is ready, onRecordReady either copies a category-5 record's own fields (state becomes
 * pending) or requests the underlier's option chains, which loadChains stores (state becomes
 * chains-loaded). With chains loaded, expiration filters the strikes, and strike plus call/put
 * resolves selectedOptionSymbol. onAction validates every field and returns error text, or null
 * when all pass.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.holdings.BamlHolding;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.marketdata.BamlSymbolLookupFilter;
import com.lanvofen.jmaf.baml.option.BamlOptionOrderDetailResponse;
import com.lanvofen.jmaf.baml.option.BamlValidateOptionOrderResponse;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountFilter;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.tradingcommon.BamlAccountBalanceData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlCurrentHoldingsData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlTradingCommonSession;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.options.OptionChains;
import com.lanvofen.jmaf.options.OptionChainsSession;
import com.lanvofen.jmaf.options.OptionPair;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.livecharts.cobrand.baml.common.BamlState;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCIntegerField;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.PriceTextField;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;

/**
 * Fields such as actionComboBox, symbolChooser, symbolLabel, detailGrid, ticketPanel and
 * languageManager are not declared here and come from BaseTradeForm. This class adds the
 * option-specific controls and keeps the chain state that decides which of them are enabled.
 */
public final class OptionTradeForm extends BaseTradeForm
{
    /**
     * Accepts every account group, and a single account only when it carries optionFlag; any other
     * item is rejected. Example: a plain account without the flag returns false, while a group
     * returns true whatever its members hold.
     */
    private static final BamlAccountFilter optionAccountFilter = new BamlAccountFilter () {
        public final boolean accept (BamlAccountBaseItem bamlaccountbaseitem)
        {
            if (!(bamlaccountbaseitem instanceof BamlAccountGroup) && (!(bamlaccountbaseitem instanceof BamlAccount) || !((BamlAccount)bamlaccountbaseitem).hasFlag (BamlAccount.optionFlag)))
                return false;
            else
                return true;
        }
    };
    /**
     * Handed to the symbol drop-down at the end of the constructor, so searches can return both
     * option contracts and underlying securities.
     */
    private static final String lookupFilterTypes[] = {
        BamlSymbolLookupFilter.OPTION_TRADE.getLookupName (), BamlSymbolLookupFilter.OPTION_TRADE_UNDERLYING_SEC.getLookupName ()
    };
    /**
     * Values of state. Idle: a symbol is set but neither its record nor its chains have answered.
     * Pending: a category-5 record filled the controls itself. Chains-loaded: optionPairs holds
     * the underlier's chain. Invalid: the symbol or underlier failed to load. Only setSymbol
     * returns state to idle, and every move out of idle is guarded by an idle check, so a late
     * callback cannot overwrite an earlier outcome.
     */
    private static byte STATE_IDLE = 0;
    private static byte STATE_PENDING = 1;
    private static byte STATE_CHAINS_LOADED = 2;
    private static byte STATE_INVALID = -1;
    /**
     * Live record for the symbol last passed to setSymbol. It is stopped and replaced on each
     * symbol change, and chain callbacks compare against it to drop results meant for an older
     * symbol.
     */
    private SymbolRecord symbolRecord;
    private byte state;
    /**
     * The quote areas and the holdings panel are created in initFields, not in the constructor.
     * The show, hide and activate hooks check them for null for that reason.
     */
    private QuoteDisplayAreaInfo underlierQuoteArea;
    private QuoteDisplayAreaInfo optionQuoteArea;
    private QuoteHoldingsInfo holdingsInfo;
    private LCComboBox expirationCombo;
    private LCComboBox orderTypeCombo;
    private PriceTextField stopPriceField;
    private PriceTextField limitPriceField;
    private LCComboBox strikeCombo;
    private LCRadioButton callButton;
    private LCRadioButton putButton;
    private LCIntegerField quantityField;
    private LCCheckBox closeAllCheck;
    private LCComboBox durationCombo;
    /**
     * Set when focus leaves the symbol chooser for something other than the expiration combo. Once
     * a category-5 record has filled expiration and strike by itself, onRecordReady moves focus to
     * the quantity field and clears the flag.
     */
    private boolean focusPending;
    private LCLabel strikeLabel;
    private LCLabel optionTypeLabel;
    private LCLabel stopPriceLabel;
    private LCLabel limitPriceLabel;
    private LCLabel expirationLabel;
    /**
     * Previous-value labels sit in column 3 of the contracts, order type, stop, limit and duration
     * rows. onFieldChanged hides their rows each time the order type changes.
     */
    private PreviousValueLabel contractsValueLabel = new PreviousValueLabel ("");
    private PreviousValueLabel orderTypeValueLabel = new PreviousValueLabel ("");
    private PreviousValueLabel stopPriceValueLabel = new PreviousValueLabel ("");
    private PreviousValueLabel limitPriceValueLabel = new PreviousValueLabel ("");
    private PreviousValueLabel durationValueLabel = new PreviousValueLabel ("");
    /**
     * Localized placeholder that always heads the expiration and strike combos. Any selection that
     * is not a DateTimeWrapper or PriceWrapper counts as no choice in onAction and in contract
     * resolution.
     */
    private String selectText;
    /**
     * Every pair of the underlier's chain, set by loadChains and cleared by setSymbol. Each pair
     * ties one expiration and one strike to a call symbol and a put symbol.
     */
    private OptionPair optionPairs[];
    /**
     * Contract resolved from expiration, strike and call/put while chains are loaded. It stays
     * null until all three match a pair, and getOptionSymbol returns it only in the chains-loaded
     * state.
     */
    private String selectedOptionSymbol;

    /**
     * Builds every control and wires each one either to onFieldChanged or to a focus-lost check.
     * It then lays the controls out in rows: action, symbol, expiration, strike, option type,
     * contracts, order type, stop, limit and duration.
     */
    public OptionTradeForm(final BamlTradeTicketPanel bamltradeticketpanel)
    {
        super (bamltradeticketpanel);
        symbolRecord = null;
        // Zero equals STATE_IDLE, so a fresh form waits for its first symbol.
        state = 0;
        focusPending = false;
        selectedOptionSymbol = null;
        selectText = languageManager.getString ("comp.baml.trade.select");
        expirationCombo = new LCComboBox ((new Object[] {
            selectText
        }));
        expirationCombo.addActionListener (new ActionListener () {

            public final void actionPerformed(ActionEvent actionevent)
            {
                onFieldChanged (expirationCombo);
            }

        });
        // Select is the first entry, so resetControl's setSelectedIndex(0) brings the combo back
        // to no choice, which onAction then reports as an error.
        orderTypeCombo = new LCComboBox ((new BamlTradeOrderType[] {
            BamlTradeOrderType.select, BamlTradeOrderType.market, BamlTradeOrderType.stop, BamlTradeOrderType.limit
        }));
        orderTypeCombo.addActionListener (new ActionListener () {

            public final void actionPerformed(ActionEvent actionevent)
            {
                onFieldChanged (orderTypeCombo);
            }

        });
        strikeCombo = new LCComboBox ((new Object[] {
            languageManager.getString ("comp.baml.trade.select")
        }));
        strikeCombo.addActionListener (new ActionListener () {

            public final void actionPerformed(ActionEvent actionevent)
            {
                onFieldChanged (strikeCombo);
            }

        });
        stopPriceField = new PriceTextField ();
        stopPriceField.addFocusListener (new FocusAdapter () {

            @Override
            public final void focusLost(FocusEvent focusevent)
            {
                String s = stopPriceField.getText ();
                if (!CommonUtils.isEmpty (s))
                {
                    double d = CommonUtils.toDouble (s, -1D);
                    if (d <= 0.0D)
                    {
                        GuiUtil.showInfoDialog (stopPriceField, languageManager.getString ("comp.baml.trade.invalidstop"));
                        return;
                    }
                    BamlTradeActionType bamltradeactiontype = (BamlTradeActionType)actionComboBox.getSelectedItem ();
                    if (bamltradeactiontype == BamlTradeActionType.buytoopen || bamltradeactiontype == BamlTradeActionType.buytoclose)
                    {
                        double d1 = optionQuoteArea.getFieldValue (StandardActiveFields.ask, -1D);
                        if (d1 > 0.0D && d < d1)
                            GuiUtil.showInfoDialog (stopPriceField, languageManager.getString ("comp.baml.trade.stopbelowask"));
                    } else
                    if (bamltradeactiontype == BamlTradeActionType.selltoopen || bamltradeactiontype == BamlTradeActionType.selltoclose)
                    {
                        double d2 = optionQuoteArea.getFieldValue (StandardActiveFields.bid, -1D);
                        if (d2 > 0.0D && d > d2)
                            GuiUtil.showInfoDialog (stopPriceField, languageManager.getString ("comp.baml.trade.stopabovebid"));
                    }
                }
            }

        });
        limitPriceField = new PriceTextField ();
        // Same check as the stop field with the comparisons reversed: a buy limit above the ask,
        // or a sell limit below the bid, warns. Example: when selling with a bid of 1.20, a limit
        // of 1.00 warns. Nothing is cleared here; onAction does the blocking validation.
        limitPriceField.addFocusListener (new FocusAdapter () {

            @Override
            public final void focusLost(FocusEvent focusevent)
            {
                String s = limitPriceField.getText ();
                if (!CommonUtils.isEmpty (s))
                {
                    double d = CommonUtils.toDouble (s, -1D);
                    if (d <= 0.0D)
                    {
                        GuiUtil.showInfoDialog (limitPriceField, languageManager.getString ("comp.baml.trade.invalidlimit"));
                        return;
                    }
                    BamlTradeActionType bamltradeactiontype = (BamlTradeActionType)actionComboBox.getSelectedItem ();
                    if (bamltradeactiontype == BamlTradeActionType.buytoopen || bamltradeactiontype == BamlTradeActionType.buytoclose)
                    {
                        double d1 = optionQuoteArea.getFieldValue (StandardActiveFields.ask, -1D);
                        if (d1 > 0.0D && d > d1)
                            GuiUtil.showInfoDialog (limitPriceField, languageManager.getString ("comp.baml.trade.limitaboveask"));
                    } else
                    if (bamltradeactiontype == BamlTradeActionType.selltoopen || bamltradeactiontype == BamlTradeActionType.selltoclose)
                    {
                        double d2 = optionQuoteArea.getFieldValue (StandardActiveFields.bid, -1D);
                        if (d2 > 0.0D && d < d2)
                            GuiUtil.showInfoDialog (limitPriceField, languageManager.getString ("comp.baml.trade.limitbelowbid"));
                    }
                }
            }

        });
        // Putting both radio buttons in one group makes them exclusive; call starts selected.
        ButtonGroup buttongroup = new ButtonGroup ();
        callButton = new LCRadioButton (languageManager.getString ("comp.baml.trade.call"), true);
        callButton.addActionListener (new ActionListener () {

            public final void actionPerformed(ActionEvent actionevent)
            {
                onFieldChanged (callButton);
            }

        });
        putButton = new LCRadioButton (languageManager.getString ("comp.baml.trade.put"), false);
        putButton.addActionListener (new ActionListener () {

            public final void actionPerformed(ActionEvent actionevent)
            {
                onFieldChanged (putButton);
            }

        });
        buttongroup.add (callButton);
        buttongroup.add (putButton);
        quantityField = new LCIntegerField ();
        // Rejects a non-positive or unparsable count with a notice. For the two closing actions,
        // it also compares the count with the absolute quantity held in the chooser's symbol and
        // warns when the order would exceed it.
        quantityField.addFocusListener (new FocusAdapter () {

            @Override
            public final void focusLost(FocusEvent focusevent)
            {
                String s = quantityField.getText ();
                if (!CommonUtils.isEmpty (s))
                {
                    long l = CommonUtils.toLong (s, -1L);
                    if (l <= 0L)
                    {
                        GuiUtil.showInfoDialog (quantityField, languageManager.getString ("comp.baml.trade.invalidqty"));
                    } else
                    {
                        ticketPanel.isAmendingOrder ();
                        BamlTradeActionType bamltradeactiontype = (BamlTradeActionType)actionComboBox.getSelectedItem ();
                        if (bamltradeactiontype == BamlTradeActionType.buytoclose || bamltradeactiontype == BamlTradeActionType.selltoclose)
                        {
                            String s1 = symbolChooser.getCurrentValue ();
                            if (!CommonUtils.isEmpty (s1))
                            {
                                BamlCurrentHoldingsData bamlcurrentholdingsdata = ticketPanel.getCurrentHoldingsData ();
                                if (bamlcurrentholdingsdata != null)
                                {
                                    // Buy to close looks up the SHORT position and every other
                                    // action looks up LONG. The same mapping recurs in the
                                    // close-all listener, refreshHoldings and isCloseAllEnabled.
                                    // Example: a short holding of -5 with 7 contracts entered
                                    // warns, because 5 < 7.
                                    BamlHolding bamlholding = bamlcurrentholdingsdata.getHolding (s1, bamltradeactiontype != BamlTradeActionType.buytoclose ? PositionType.LONG : PositionType.SHORT);
                                    if (bamlholding != null && Math.abs (bamlholding.getQuantity ()) < l)
                                        GuiUtil.showInfoDialog (quantityField, languageManager.getString ("comp.baml.trade.contractexceed"));
                                }
                            }
                        }
                    }
                }
                // no order detail is kept while amending, so the quantity is never pushed to it
                BamlOptionOrderDetailResponse orderDetail = null;
                if (bamltradeticketpanel.isAmendingOrder () && orderDetail != null)
                    CommonUtils.toDouble (quantityField.getText (), 0.0D);
            }

        });
        closeAllCheck = new LCCheckBox (languageManager.getString ("comp.baml.trade.closeall"));
        // When ticked, copies the absolute holding quantity into the quantity field and locks the
        // field. When unticked, clears the field and returns focus to it. Example: a short holding
        // of -3 under buy to close fills in 3.
        closeAllCheck.addActionListener (new ActionListener () {

            public final void actionPerformed(ActionEvent actionevent)
            {
                String s = symbolChooser.getCurrentValue ();
                if (closeAllCheck.isSelected ())
                {
                    BamlCurrentHoldingsData bamlcurrentholdingsdata = bamltradeticketpanel.getCurrentHoldingsData ();
                    if (bamlcurrentholdingsdata != null)
                    {
                        BamlHolding bamlholding = bamlcurrentholdingsdata.getHolding (s, (BamlTradeActionType)actionComboBox.getSelectedItem () != BamlTradeActionType.buytoclose ? PositionType.LONG : PositionType.SHORT);
                        if (bamlholding != null)
                            quantityField.setText (String.valueOf (Math.abs ((int)bamlholding.getQuantity ())));
                    }
                } else
                {
                    quantityField.setText ("");
                    quantityField.requestFocus ();
                }
                // Keeps the field locked only while close-all is ticked, matching the rule in
                // setEnabled.
                quantityField.setEnabled (!closeAllCheck.isSelected ());
                onFieldChanged (closeAllCheck);
            }

        });
        // Starts empty because its items depend on the order type; the order-type branch of
        // onFieldChanged fills it.
        durationCombo = new LCComboBox ();
        // Relabels the inherited symbolLabel for this form's option or underlying symbol.
        symbolLabel = new LCLabel (languageManager.getString ("comp.baml.trade.optundersymbol"));
        expirationLabel = new LCLabel (languageManager.getString ("comp.baml.trade.expiration"));
        strikeLabel = new LCLabel (languageManager.getString ("comp.baml.trade.strikeprice"));
        optionTypeLabel = new LCLabel (languageManager.getString ("comp.baml.trade.opttype"));
        stopPriceLabel = new LCLabel (languageManager.getString ("comp.baml.trade.stopprice"));
        limitPriceLabel = new LCLabel (languageManager.getString ("comp.baml.trade.limitprice"));
        // The numeric arguments follow one pattern throughout: the first rises row by row from 0
        // to 9, and the second is 0 for labels, 1 for inputs, 2 for close-all and 3 for
        // previous-value labels.
        addComponentRow (null, (new Component[] {
            actionLabel
        }), 0, 0, 1, 1);
        addComponentRow (null, (new Component[] {
            actionComboBox
        }), 0, 1, 1, 1);
        addComponentRow (null, (new Component[] {
            symbolLabel
        }), 1, 0, 1, 1);
        addComponentRow (null, new Component[] {
            symbolChooser.getComponent (false)
        }, 1, 1, 1, 1);
        addComponentRow (null, (new Component[] {
            expirationLabel
        }), 2, 0, 1, 1);
        addComponentRow (null, (new Component[] {
            expirationCombo
        }), 2, 1, 1, 1);
        addComponentRow (null, (new Component[] {
            strikeLabel
        }), 3, 0, 1, 1);
        addComponentRow (null, (new Component[] {
            strikeCombo
        }), 3, 1, 1, 1);
        addComponentRow (null, (new Component[] {
            optionTypeLabel
        }), 4, 0, 1, 1);
        addComponentRow (null, (new Component[] {
            callButton, putButton
        }), 4, 1, 1, 1);
        addComponentRow (null, (new Component[] {
            new LCLabel (languageManager.getString ("comp.baml.trade.contracts"))
        }), 5, 0, 1, 1);
        addComponentRow (null, (new Component[] {
            quantityField
        }), 5, 1, 1, 1);
        addComponentRow (null, (new Component[] {
            closeAllCheck
        }), 5, 2, 1, 1);
        addComponentRow (null, (new Component[] {
            contractsValueLabel
        }), 5, 3, 1, 1);
        addComponentRow (null, (new Component[] {
            new LCLabel (languageManager.getString ("comp.baml.trade.ordertype"))
        }), 6, 0, 1, 1);
        addComponentRow (null, (new Component[] {
            orderTypeCombo
        }), 6, 1, 1, 1);
        addComponentRow (null, (new Component[] {
            orderTypeValueLabel
        }), 6, 3, 1, 1);
        addComponentRow (null, (new Component[] {
            stopPriceLabel
        }), 7, 0, 1, 1);
        addComponentRow (null, (new Component[] {
            stopPriceField
        }), 7, 1, 1, 1);
        addComponentRow (null, (new Component[] {
            stopPriceValueLabel
        }), 7, 3, 1, 1);
        addComponentRow (null, (new Component[] {
            limitPriceLabel
        }), 8, 0, 1, 1);
        addComponentRow (null, (new Component[] {
            limitPriceField
        }), 8, 1, 1, 1);
        addComponentRow (null, (new Component[] {
            limitPriceValueLabel
        }), 8, 3, 1, 1);
        addComponentRow (null, (new Component[] {
            new LCLabel (languageManager.getString ("comp.baml.trade.duration"))
        }), 9, 0, 1, 1);
        addComponentRow (null, (new Component[] {
            durationCombo
        }), 9, 1, 1, 1);
        addComponentRow (null, (new Component[] {
            durationValueLabel
        }), 9, 3, 1, 1);
        // Lists every input control in form order, from action down to duration.
        controlArray = (new Object[] {
            actionComboBox, symbolChooser, expirationCombo, strikeCombo, callButton, putButton, quantityField, closeAllCheck, orderTypeCombo, stopPriceField, limitPriceField, 
            durationCombo
        });
        // Without this the drop-down would not search with both filter types listed in
        // lookupFilterTypes.
        symbolChooser.getSymbolDropDown ().setLookupFilterTypes (lookupFilterTypes);
    }

    @Override
    public final String getId()
    {
        return "options";
    }

    @Override
    protected final String getPCCodeToFilterHoldings()
    {
        return "Option";
    }

    /**
     * Moves focus to the expiration combo unless focus is already going there, and records
     * focusPending. If the symbol turns out to be a contract that fills expiration and strike by
     * itself, onRecordReady can then skip ahead to the quantity field.
     */
    @Override
    protected final void onSymbolFocusLost(FocusEvent focusevent)
    {
        if (focusevent.getOppositeComponent () != expirationCombo)
        {
            expirationCombo.requestFocus ();
            focusPending = true;
        }
    }

    /**
     * Accepts a symbol only when the global state reports category 5. isValidSymbolCategory also
     * accepts Integer.MIN_VALUE.
     */
    @Override
    public final boolean isValidSymbol(String s)
    {
        int i = LiveChartState.getInstance ().getSymbolCategory (s);
        if (i == 5)
            return true;
        else
            return false;
    }

    /**
     * Clears every error marker first so that only current problems show. It then checks each
     * field in turn and marks every one that fails, rather than stopping at the first. s1 ends as
     * the shared complete-required-fields text if any check failed, or null if all passed.
     */
    @Override
    public final String onAction()
    {
        actionComboBox.clearError ();
        symbolChooser.getSymbolDropDown ().clearError ();
        expirationCombo.clearError ();
        strikeCombo.clearError ();
        quantityField.clearError ();
        orderTypeCombo.clearError ();
        limitPriceField.clearError ();
        stopPriceField.clearError ();
        durationCombo.clearError ();
        ticketPanel.clearErrorMessage ();
        String s = languageManager.getString ("comp.baml.trade.errcompletereqfields");
        String s1 = null;
        BamlTradeActionType bamltradeactiontype = (BamlTradeActionType)actionComboBox.getSelectedItem ();
        if (bamltradeactiontype == null || bamltradeactiontype == BamlTradeActionType.select)
        {
            s1 = s;
            actionComboBox.setError (languageManager.getString ("comp.baml.trade.errnotradeaction"));
        }
        String s2 = symbolChooser.getCurrentValue ();
        if (CommonUtils.isEmpty (s2))
        {
            s1 = s;
            symbolChooser.getSymbolDropDown ().setError (languageManager.getString ("comp.baml.trade.errnosymbol"));
        } else
        if (isSymbolNotHeld (getOptionSymbol ()))
        {
            s1 = s;
            symbolChooser.getSymbolDropDown ().setError (languageManager.getString ("comp.baml.trade.symnotheldmsg2"));
        }
        // Expiration and strike are required only while chains are loaded. A contract entered
        // directly supplies both itself, and its disabled combos hold formatted text rather than
        // wrappers.
        if (state == STATE_CHAINS_LOADED)
        {
            Object obj = expirationCombo.getSelectedItem ();
            if (!(obj instanceof DateTimeWrapper))
            {
                s1 = s;
                expirationCombo.setError (languageManager.getString ("comp.baml.trade.errnoexp"));
            }
            Object obj1 = strikeCombo.getSelectedItem ();
            if (!(obj1 instanceof PriceWrapper))
            {
                s1 = s;
                strikeCombo.setError (languageManager.getString ("comp.baml.trade.errnostrikeprice"));
            }
        }
        String s3 = quantityField.getText ();
        if (isAllZeros (s3))
        {
            s1 = s;
            quantityField.setError (languageManager.getString ("comp.baml.trade.errinvcontracts"));
        }
        BamlTradeOrderType bamltradeordertype = (BamlTradeOrderType)orderTypeCombo.getSelectedItem ();
        if (bamltradeordertype == BamlTradeOrderType.select)
        {
            s1 = s;
            orderTypeCombo.setError ("Order type must be selected!");
        } else
        if (bamltradeordertype == BamlTradeOrderType.limit)
        {
            String s5 = limitPriceField.getText ();
            // Unparsable or empty text falls back to -1, so it fails exactly as zero does. Only
            // the price field matching the order type is checked.
            if (CommonUtils.toDouble (s5, -1D) <= 0.0D)
            {
                s1 = s;
                limitPriceField.setError (languageManager.getString ("comp.baml.trade.errinvalidprice"));
            }
        } else
        if (bamltradeordertype == BamlTradeOrderType.stop)
        {
            String s4 = stopPriceField.getText ();
            if (CommonUtils.toDouble (s4, -1D) <= 0.0D)
            {
                s1 = s;
                stopPriceField.setError (languageManager.getString ("comp.baml.trade.errinvalidprice"));
            }
        }
        BamlTradeDurationType bamltradedurationtype = (BamlTradeDurationType)durationCombo.getSelectedItem ();
        if (bamltradedurationtype == null || bamltradedurationtype == BamlTradeDurationType.select)
        {
            s1 = s;
            durationCombo.setError (languageManager.getString ("comp.baml.trade.errnoduration"));
        }
        if (s1 == null)
            ticketPanel.isAmendingOrder ();
        return s1;
    }

    /**
     * Puts the ticket into the downloading-quotes state, then requests order status from the
     * shared trading session for the resolved option symbol.
     */
    @Override
    public final void submit()
    {
        String s = getOptionSymbol ();
        BamlTradingCommonSession bamltradingcommonsession = (BamlTradingCommonSession)LiveChartState.getInstance ().getSession ().getFacet (com.lanvofen.jmaf.baml.tradingcommon.BamlTradingCommonSession.class);
        ticketPanel.setState (BamlState.downloadingquotes);
        bamltradingcommonsession.requestOrderStatus (s, new OpinionInfoListener () {});
    }

    @Override
    public final boolean confirmOrder()
    {
        // the validation response is never stored, so it is always null here
        BamlValidateOptionOrderResponse validateResponse = null;
        if (validateResponse.isRequiresSimilarOrderAckn ())
        {
            // stringOrDefault turns a missing execution number into empty text inside the warning
            // message.
            String s = CommonUtils.stringOrDefault (validateResponse.getOrderExecutionNumber (), "");
            int i = GuiUtil.showQuestionDialog (GuiUtil.getVisibleAncestorWindow (ticketPanel), languageManager.getFormattedString ("comp.baml.trade.ordersimilartoprevmsg", new Object[] {
                s
            }), false, ResourceManager.warningStateIcon, true);
            // Any answer other than YES_OPTION returns false and so withholds confirmation.
            if (i == JOptionPane.YES_OPTION)
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    public final void refreshQuote()
    {
        if (!isSafePassRequired ())
        {
            ticketPanel.isAmendingOrder ();
        }
    }

    @Override
    protected final BamlProductType getBamlProductType()
    {
        return BamlProductType.OPTION;
    }

    /**
     * Allowed actions come from the options list in the account balance data.
     */
    @Override
    protected final List getAllowedActions(BamlAccountBalanceData amlaccountbalancedata)
    {
        return amlaccountbalancedata.getOptionsActions ();
    }

    @Override
    public final String getOrderPreviewHtml()
    {
        return "";
    }

    private String getNonemptyOrderNumber()
    {
        return "";
    }

    @Override
    public final String getOrderAcknowHtml()
    {
        return "";
    }

    @Override
    public final BamlAccountFilter getAccountFilter()
    {
        return optionAccountFilter;
    }

    /**
     * With chains loaded the chooser holds the underlier, so the contract comes from
     * selectedOptionSymbol, which is null until strike and type match a pair. In every other state
     * the chooser's value is itself the symbol to trade.
     */
    private String getOptionSymbol()
    {
        if (state == STATE_CHAINS_LOADED)
            return selectedOptionSymbol;
        else
            return symbolChooser.getCurrentValue ();
    }

    /**
     * Shows the option holdings subpanel only for the two closing actions. It fills the panel with
     * the holding on the side the action closes, or with none when there is no holdings data. With
     * an empty symbol the panel stays visible and keeps its previous content.
     */
    private void refreshHoldings()
    {
        BamlTradeActionType bamltradeactiontype = (BamlTradeActionType)actionComboBox.getSelectedItem ();
        if (bamltradeactiontype == BamlTradeActionType.buytoclose || bamltradeactiontype == BamlTradeActionType.selltoclose)
        {
            detailGrid.getSubpanel ("optionholdings").setVisible (true);
            BamlCurrentHoldingsData bamlcurrentholdingsdata = ticketPanel.getCurrentHoldingsData ();
            String s = getOptionSymbol ();
            if (!CommonUtils.isEmpty (s))
            {
                if (bamlcurrentholdingsdata == null)
                {
                    holdingsInfo.setHolding (null);
                    return;
                }
                PositionType bamlpositiontype = bamltradeactiontype != BamlTradeActionType.buytoclose ? PositionType.LONG : PositionType.SHORT;
                BamlHolding bamlholding = bamlcurrentholdingsdata.getHolding (s, bamlpositiontype);
                holdingsInfo.setHolding (bamlholding);
                return;
            }
        } else
        {
            detailGrid.getSubpanel ("optionholdings").setVisible (false);
        }
    }

    /**
     * Reacts to each control change by branching on which control changed. Action or symbol
     * changes reset the dependent controls. Expiration changes rebuild the strike list. Strike or
     * call/put changes resolve the contract. Order-type changes adjust the price rows and
     * durations. setSymbol, loadChains and onRecordReady pass symbolChooser to force the reset
     * path after changing state.
     */
    @Override
    public final void onFieldChanged(Object obj)
    {
        if (obj == actionComboBox || obj == symbolChooser)
        {
            resetControlsFrom (obj);
            if (obj == actionComboBox)
                actionComboBox.clearError ();
            if (obj == symbolChooser)
            {
            	OptionTradeForm obj1 = this;
                expirationCombo.removeAllItems ();
                expirationCombo.addItem (selectText);
                strikeCombo.removeAllItems ();
                strikeCombo.addItem (selectText);
                callButton.setSelected (true);
                putButton.setSelected (false);
                // The chain controls are enabled only when the ticket is ready and chains are
                // loaded. After setSymbol (idle) or for a directly entered contract (pending) they
                // stay disabled and only display values.
                boolean flag = ticketPanel.getState () == BamlState.ready;
                boolean flag1 = obj1.state == STATE_CHAINS_LOADED;
                boolean flag2 = flag && flag1;
                obj1.expirationCombo.setEnabled (flag2);
                obj1.strikeCombo.setEnabled (flag2);
                obj1.putButton.setEnabled (flag2);
                obj1.callButton.setEnabled (flag2);
            }
            BamlTradeActionType bamltradeactiontype = (BamlTradeActionType)actionComboBox.getSelectedItem ();
            // Close-all is unticked on every action or symbol change. It is shown only for closing
            // actions and enabled only when a matching holding exists.
            closeAllCheck.setSelected (false);
            closeAllCheck.setVisible (bamltradeactiontype == BamlTradeActionType.buytoclose || bamltradeactiontype == BamlTradeActionType.selltoclose);
            closeAllCheck.setEnabled (isCloseAllEnabled ());
        } else
        if (obj == expirationCombo)
        {
            // Outside the chains-loaded state the strike combo holds the contract record's own
            // formatted strike, which must not be replaced.
            if (state == STATE_CHAINS_LOADED)
            {
                strikeCombo.removeAllItems ();
                strikeCombo.addItem (selectText);
                Object obj2 = expirationCombo.getSelectedItem ();
                // Each pair whose expiration equals the chosen date adds one strike, in the
                // chain's pair order. Example: pairs (Jan, 50), (Jan, 55) and (Feb, 50) with Jan
                // chosen give strikes 50 and 55.
                if (obj2 instanceof DateTimeWrapper && optionPairs != null)
                {
                    DateTime datetime = ((DateTimeWrapper)obj2).dateTime;
                    OptionPair aoptionpair[] = optionPairs;
                    int i = aoptionpair.length;
                    for (int j = 0; j < i; j++)
                    {
                        OptionPair optionpair = aoptionpair[j];
                        if (datetime.equals (optionpair.getExpiration ()))
                            strikeCombo.addItem (new PriceWrapper (optionpair.getStrikePrice ()));
                    }

                }
            }
        } else
        if (obj == strikeCombo || obj == callButton || obj == putButton)
        {
            // Cleared first so that an incomplete choice leaves no contract selected. The loop
            // then takes the first pair whose expiration and strike both match. Exact double
            // equality works because each PriceWrapper's strike was copied from these same pairs.
            selectedOptionSymbol = null;
            if (state == STATE_CHAINS_LOADED && optionPairs != null)
            {
                Object obj1 = expirationCombo.getSelectedItem ();
                if (obj1 instanceof DateTimeWrapper)
                {
                    DateTime datetime1 = ((DateTimeWrapper)obj1).dateTime;
                    Object obj3 = strikeCombo.getSelectedItem ();
                    if (obj3 instanceof PriceWrapper)
                    {
                        double d = ((PriceWrapper)obj3).price;
                        OptionPair aoptionpair1[] = optionPairs;
                        int k = aoptionpair1.length;
                        for (int l = 0; l < k; l++)
                        {
                            OptionPair optionpair1 = aoptionpair1[l];
                            if (!datetime1.equals (optionpair1.getExpiration ()) || d != optionpair1.getStrikePrice ())
                                continue;
                            // The radio button picks between the pair's call symbol and its put
                            // symbol.
                            selectedOptionSymbol = callButton.isSelected () ? optionpair1.getCallSymbol () : optionpair1.getPutSymbol ();
                            break;
                        }

                    }
                }
            }
            // Holdings are refreshed here only with chains loaded; in the pending state
            // onRecordReady has already refreshed them.
            if (state == STATE_CHAINS_LOADED)
                refreshHoldings();
            // A null symbol clears the option quote until a full match exists.
            optionQuoteArea.setSymbol (selectedOptionSymbol);
        } else
        if (obj == orderTypeCombo)
        {
            // Shows only the price row the chosen type needs: stop for stop orders, limit for
            // limit orders, neither otherwise.
            BamlTradeOrderType bamltradeordertype = (BamlTradeOrderType)orderTypeCombo.getSelectedItem ();
            boolean flag1 = bamltradeordertype == BamlTradeOrderType.stop;
            boolean flag3 = bamltradeordertype == BamlTradeOrderType.limit;
            stopPriceField.getParent ().setVisible (flag1);
            stopPriceLabel.getParent ().setVisible (flag1);
            limitPriceField.getParent ().setVisible (flag3);
            limitPriceLabel.getParent ().setVisible (flag3);
            durationCombo.removeAllItems ();
            durationCombo.addItem (BamlTradeDurationType.select);
            // Durations offered: select alone when no type is chosen, select and day for market
            // orders, plus good-until-canceled for stop and limit orders. Rebuilding the list
            // drops any earlier duration choice.
            if (bamltradeordertype != BamlTradeOrderType.select)
            {
                durationCombo.addItem (BamlTradeDurationType.day);
                if (bamltradeordertype != BamlTradeOrderType.market)
                    durationCombo.addItem (BamlTradeDurationType.gooduntilcanceled);
            }
            ticketPanel.isAmendingOrder ();
            contractsValueLabel.getParent ().setVisible (false);
            orderTypeValueLabel.getParent ().setVisible (false);
            stopPriceValueLabel.getParent ().setVisible (false);
            limitPriceValueLabel.getParent ().setVisible (false);
            durationValueLabel.getParent ().setVisible (false);
        }
    }

    /**
     * True only for a closing action, a non-empty chooser symbol and holdings data that contains a
     * position on the side the action closes.
     */
    private boolean isCloseAllEnabled()
    {
        BamlTradeActionType bamltradeactiontype = (BamlTradeActionType)actionComboBox.getSelectedItem ();
        if (bamltradeactiontype != BamlTradeActionType.buytoclose && bamltradeactiontype != BamlTradeActionType.selltoclose)
        {
            return false;
        } else
        {
            String s = symbolChooser.getCurrentValue ();
            if (CommonUtils.isEmpty (s))
                return false;
            BamlCurrentHoldingsData bamlcurrentholdingsdata = ticketPanel.getCurrentHoldingsData ();
            if (bamlcurrentholdingsdata == null)
            {
                return false;
            } else
            {
                BamlHolding bamlholding = bamlcurrentholdingsdata.getHolding (s, bamltradeactiontype != BamlTradeActionType.buytoclose ? PositionType.LONG : PositionType.SHORT);
                return bamlholding != null;
            }
        }
    }

    /**
     * Applies the base form's enabling, then narrows it. The chain controls also need loaded
     * chains, close-all also needs a matching holding, and quantity stays locked while close-all
     * is both visible and ticked.
     */
    @Override
    public final void setEnabled(boolean flag)
    {
        super.setEnabled (flag);
        boolean flag1 = state == STATE_CHAINS_LOADED;
        expirationCombo.setEnabled (flag && flag1);
        strikeCombo.setEnabled (flag && flag1);
        callButton.setEnabled (flag && flag1);
        putButton.setEnabled (flag && flag1);
        closeAllCheck.setEnabled (flag && isCloseAllEnabled ());
        quantityField.setEnabled (flag && (!closeAllCheck.isVisible () || !closeAllCheck.isSelected ()));
        orderTypeCombo.setEnabled (flag);
        stopPriceField.setEnabled (flag);
        limitPriceField.setEnabled (flag);
        durationCombo.setEnabled (flag);
    }

    /**
     * Returns one control to its empty state after the base form's own reset, and clears its error
     * marker. Combos go back to index 0, which is the placeholder or select entry, and an empty
     * combo is left alone. Resetting the symbol also drops both quotes.
     */
    @Override
    protected final void resetControl(Object obj)
    {
        super.resetControl (obj);
        if (symbolChooser == obj)
        {
            underlierQuoteArea.setSymbol (null);
            optionQuoteArea.setSymbol (null);
        }
        if (obj == closeAllCheck)
            closeAllCheck.setSelected (false);
        else
        if (obj == expirationCombo)
        {
            if (expirationCombo.getItemCount () > 0)
                expirationCombo.setSelectedIndex (0);
            expirationCombo.clearError ();
        } else
        if (obj == strikeCombo)
        {
            if (strikeCombo.getItemCount () > 0)
                strikeCombo.setSelectedIndex (0);
            strikeCombo.clearError ();
        } else
        if (obj == callButton)
            callButton.setSelected (true);
        else
        if (obj == putButton)
            putButton.setSelected (false);
        else
        if (obj == quantityField)
        {
            quantityField.setText ("");
            quantityField.clearError ();
        } else
        if (obj == orderTypeCombo)
        {
            orderTypeCombo.setSelectedIndex (0);
            orderTypeCombo.clearError ();
        } else
        if (obj == stopPriceField)
        {
            stopPriceField.setText ("");
            stopPriceField.clearError ();
        } else
        if (obj == limitPriceField)
        {
            limitPriceField.setText ("");
            limitPriceField.clearError ();
        } else
        if (obj == durationCombo)
        {
            durationCombo.setSelectedIndex (0);
            durationCombo.clearError ();
        }
    }

    /**
     * Styles the quote areas and holdings panel as well, so initFields must already have run.
     */
    @Override
    public final void applyLabelStyle()
    {
        super.applyLabelStyle ();
        underlierQuoteArea.applyStyles ();
        optionQuoteArea.applyStyles ();
        holdingsInfo.applyStyles ();
    }

    /**
     * Acts only while the form is idle and the record's status is 0. Callers are the record's
     * status and field callbacks plus setSymbol right after start. A category-5 record fills the
     * form from its own fields. Any other category is treated as an underlier and its option
     * chains are requested; state stays idle until they answer.
     */
    private void onRecordReady()
    {
        if (state == STATE_IDLE && symbolRecord != null && symbolRecord.getRecordStatus () == 0)
        {
            if (symbolRecord.getIntValue (StandardActiveFields.category) == 5)
            {
                SymbolRecord symbolrecord = symbolRecord;
                OptionTradeForm obj = this;
                if (obj.state == STATE_IDLE)
                {
                	// Leaving idle first makes later ready callbacks return early. It also makes
                	// onFieldChanged keep the chain controls disabled, because the state is not
                	// chains-loaded.
                	obj.state = STATE_PENDING;
                    obj.onFieldChanged(obj.symbolChooser);
                    obj.refreshHoldings();
                    // Adds the formatted expiration and strike after the placeholder and selects
                    // them, so the disabled combos show the contract's own values.
                    obj.expirationCombo.addItem(symbolrecord.getFormattedValue(StandardActiveFields.expiration));
                    obj.expirationCombo.setSelectedIndex(obj.expirationCombo.getItemCount() - 1);
                    obj.strikeCombo.addItem(symbolrecord.getFormattedValue(StandardActiveFields.strike));
                    obj.strikeCombo.setSelectedIndex(obj.strikeCombo.getItemCount() - 1);
                    boolean flag;
                    // Call is selected when the raw option type equals "C"; anything else selects
                    // put.
                    obj.callButton.setSelected(flag = "C".equals(symbolrecord.getRawValue(StandardActiveFields.optionType)));
                    obj.putButton.setSelected(!flag);
                    // The underlier quote follows the record's underlying field, and the option
                    // quote follows the record's own symbol.
                    underlierQuoteArea.setSymbol((String) symbolrecord.getRawValue(StandardActiveFields.underlying));    
                    obj.optionQuoteArea.setSymbol(symbolrecord.getSymbol());
                    if (focusPending)
                    {
                        quantityField.requestFocus();
                        focusPending = false;
                    }
                }
            } else
            {
                // sym and rec are captured so the chain callbacks can tell whether setSymbol has
                // since replaced symbolRecord.
                final String sym = symbolRecord.getSymbol ();
                OptionChainsSession optionchainssession = (OptionChainsSession)LiveChartState.getInstance ().getSession ().getFacet (com.lanvofen.jmaf.options.OptionChainsSession.class);
                final SymbolRecord rec = symbolRecord;
                final OptionChains chains = optionchainssession.getOptionChainsFor (new RawSymbolName (sym));
                // Status 2 or 3 marks the underlier invalid, but only if the form is still idle
                // and the record is still current. Status 0 loads the chains if the record is
                // still current. Each of these outcomes disposes the chains, as does a cleared
                // status.
                chains.addStatusListener (new StatusListener () {

                    public final void onStatusSet(StatusSource paramAnonymousStatusSource, int paramAnonymousInt)
                    {
                    }

                    public final void onStatusCleared(StatusSource paramAnonymousStatusSource, int paramAnonymousInt)
                    {
                        chains.dispose();
                    }

                    public final void onStatusChanged(StatusSource paramAnonymousStatusSource, int paramAnonymousInt1, int paramAnonymousInt2)
                    {
                        if ((paramAnonymousInt2 == 2) || (paramAnonymousInt2 == 3))
                        {
                            if (state == STATE_IDLE && rec == symbolRecord)
                            {
                                state = STATE_INVALID;
                                onFieldChanged(symbolChooser);
                                showMessage(languageManager.getString("comp.baml.trade.invalidunderlier"));
                            }
                            chains.dispose();
                        }
                        else if (paramAnonymousInt2 == 0)
                        {
                            if (rec == symbolRecord)
                                loadChains(sym, chains);
                            chains.dispose();
                        }
                        
                    }
                });
                // Chains already at status 0 are loaded and disposed here directly, without
                // waiting for a status change.
                if (chains.getStatus() == 0)
                {
                    loadChains(sym, chains);
                    chains.dispose();
                }
            }
        }
    }

    /**
     * Only an idle form accepts a chain, so a second delivery is ignored once the first has moved
     * the state on. Setting the state before onFieldChanged makes that reset enable the chain
     * controls. One expiration entry is then added per maturity, after the placeholder.
     */
    private void loadChains(String s, OptionChains optionchains)
    {
        if (state == STATE_IDLE)
        {
            state = STATE_CHAINS_LOADED;
            optionPairs = optionchains.getAllOptionPairs();
            onFieldChanged(symbolChooser);
            DateTime[] arrDT = optionchains.getMaturities();
            int i = arrDT.length;
            for (int j = 0; j < i; ++j)
            {
                expirationCombo.addItem(new DateTimeWrapper(arrDT[j]));
            }
            // The underlier quote shows the chain's symbol, and the option quote stays empty until
            // a contract is resolved.
            underlierQuoteArea.setSymbol(s);
            optionQuoteArea.setSymbol(null);
        }
    }

    /**
     * Resets state, chain data and the dependent controls before the old record is stopped and the
     * base form takes the new symbol. Callbacks that come late from the old record then find a
     * changed symbolRecord. For a non-empty symbol, a new record is started and checked at once;
     * an empty symbol leaves no record at all.
     */
    @Override
    public final void setSymbol(String s)
    {
    	OptionTradeForm obj = this;

        obj.state = STATE_IDLE;
        obj.optionPairs = null;
        obj.selectedOptionSymbol = null;
        obj.onFieldChanged(obj.symbolChooser);
        underlierQuoteArea.setSymbol (null);
        optionQuoteArea.setSymbol (null);
        if (symbolRecord != null)
        {
        	symbolRecord.stop ();
        	symbolRecord = null;
        }
        super.setSymbol (s);
        if (!CommonUtils.isEmpty (s))
        {
        	symbolRecord = new SymbolRecord (s, true) {

                // Status 2 or 3 marks the symbol invalid if the form is still idle, and stops the
                // record either way. Status 0 hands over to onRecordReady.
                @Override
                public final void onStatusChanged(StatusSource statussource, int i, int j)
                {
                    super.onStatusChanged (statussource, i, j);
                    if (j == 2 || j == 3)
                    {
                        if (state == STATE_IDLE)
                        {
                            state = STATE_INVALID;
                            onFieldChanged (symbolChooser);
                            showMessage (languageManager.getString ("comp.baml.trade.invalidoptsym"));
                        }
                        stop ();
                    } else
                    if (j == 0)
                        onRecordReady ();
                }

                // Only category-5 records react to field updates. After the first fill the state
                // is pending, so onRecordReady ignores later updates.
                @Override
                public final void onFieldsChanged(ActiveRecord activerecord, ActiveField aactivefield[])
                        {
                    if (getIntValue (StandardActiveFields.category) == 5)
                    {
                        onRecordReady ();
                        
                    }
                }

            }
;
            symbolRecord.start ();
            // Covers a record that is already ready when started, before any status change
            // arrives.
            onRecordReady ();
        }
        warnIfNotHeld ();
    }

    /**
     * Creates the underlier and option quote areas with the same two-line template, plus the
     * holdings panel, inside the detail grid. The panel starts hidden; refreshHoldings shows it
     * only for closing actions.
     */
    @Override
    protected final void initFields()
    {
        BamlTradeTicketProperties bamltradeticketproperties = ticketPanel.getBamlTradeTicketProperties ();
        String as[] = {
            "{#Symbol} {#Description} {#Last} {#Change}({#% Change}) {#Date},{#Time}", "{@Bid}: {#Bid} {@Bid Size}: {#Bid Size} {@Ask}: {#Ask} {@Ask Size}: {#Ask Size} {@Open}: {#Open} {@Close}: {#PrevPrice}  {@Volume}: {#Volume}"
        };
        underlierQuoteArea = new QuoteDisplayAreaInfo (detailGrid, symbolLabel, "underlierquote", 0, 0, 1, 1, bamltradeticketproperties, as, null);
        String as1[] = {
            "{#Symbol} {#Description} {#Last} {#Change}({#% Change}) {#Date},{#Time}", "{@Bid}: {#Bid} {@Bid Size}: {#Bid Size} {@Ask}: {#Ask} {@Ask Size}: {#Ask Size} {@Open}: {#Open} {@Close}: {#PrevPrice}  {@Volume}: {#Volume}"
        };
        optionQuoteArea = new QuoteDisplayAreaInfo (detailGrid, symbolLabel, "optionquote", 0, 1, 1, 1, bamltradeticketproperties, as1, null);
        holdingsInfo = new QuoteHoldingsInfo (detailGrid, "optionholdings", 1, 1, 1, 1, bamltradeticketproperties, languageManager.getString ("comp.baml.trade.curroptionholdings"), languageManager.getString ("common.contracts"), languageManager.getString ("common.value"));
        detailGrid.getSubpanel ("optionholdings").setVisible (false);
    }

    @Override
    public final void onActivate()
    {
        if (underlierQuoteArea != null)
            underlierQuoteArea.releaseSymbol();
        if (optionQuoteArea != null)
        optionQuoteArea.releaseSymbol();
    }

    /**
     * Releases the quote symbols exactly as onActivate does, and also stops the live record.
     */
    @Override
    public final void onDeactivate()
    {
    	this.onActivate();
        if (symbolRecord != null)
            symbolRecord.stop();
    }

    /**
     * Pauses quote updates and the record while the form is hidden. onDisplay resumes the updates
     * and restarts the record.
     */
    @Override
    public final void onHide()
    {
        if (underlierQuoteArea != null)
            underlierQuoteArea.stopUpdates ();
        if (optionQuoteArea != null)
            optionQuoteArea.stopUpdates ();
        if (symbolRecord != null)
            symbolRecord.stop ();
    }

    @Override
    public final void onDisplay()
    {
        if (underlierQuoteArea != null)
            underlierQuoteArea.resumeUpdates();
        if (optionQuoteArea != null)
        	optionQuoteArea.resumeUpdates();
        if (symbolRecord != null)
        	symbolRecord.start();
    }

    /**
     * While amending, focus goes straight to the quantity field with its text selected, so it can
     * be typed over. Otherwise the base form chooses the focus.
     */
    @Override
    public final void focusAction()
    {
        if (ticketPanel.isAmendingOrder ())
        {
            quantityField.requestFocus ();
            quantityField.selectAll ();
        } else
        {
            super.focusAction ();
        }
    }

    @Override
    public final void onReset()
    {
        quantityField.selectAll ();
        quantityField.requestFocus ();
    }

    /**
     * Only the two closing actions report as supported.
     */
    @Override
    protected final boolean isActionSupported(BamlTradeActionType bamltradeactiontype)
    {
        if (bamltradeactiontype == BamlTradeActionType.buytoclose || bamltradeactiontype == BamlTradeActionType.selltoclose)
            return true;
        else
            return false;
    }

    /**
     * Returns the preview key while the ticket is previewing, waiting for the acknowledgement or
     * showing it, and the buy/sell key in every other state.
     */
    @Override
    public final String getFormDescription()
    {
        BamlState bamlstate = ticketPanel.getState();
        
        if (bamlstate == BamlState.orderpreview || bamlstate == BamlState.orderacknow || bamlstate == BamlState.waitingorderacknow)
            return "bamltrade.options.preview";
        else
            return "bamltrade.options.buysell";
    }

    /**
     * Accepts category 5 and Integer.MIN_VALUE, written as 0x80000000; isValidSymbol accepts only
     * 5.
     */
    @Override
    public final boolean isValidSymbolCategory(int i)
    {
        if (i == 0x80000000 || i == 5)
            return true;
        else
            return false;
    }

    /**
     * Returns the underlying-security filter, one of the two types set on the drop-down in the
     * constructor.
     */
    @Override
    public final BamlSymbolLookupFilter getLookupFilter()
    {
        return BamlSymbolLookupFilter.OPTION_TRADE_UNDERLYING_SEC;
    }

    @Override
    public final boolean isSafePassRequired()
    {
        return false;
    }

    /**
     * Lets the expiration combo display a maturity as a formatted date while onFieldChanged reads
     * the DateTime back out. Every instance shares one static formatter.
     */
    static final class DateTimeWrapper
    {
        private static DateTimeFormat format = new DateTimeFormat ();
        private DateTime dateTime;

        private DateTimeWrapper(DateTime datetime)
        {
            dateTime = datetime;
        }

        @Override
        public final String toString()
        {
            return format.formatDate (dateTime);
        }

    }

    /**
     * Lets the strike combo display a formatted strike while keeping the exact double.
     * onFieldChanged compares that double for equality with the pairs' strikes.
     */
    final class PriceWrapper
    {
        double price;

        private PriceWrapper( double d)
        {
            price = d;
        }

        @Override
        public final String toString()
        {
            return BamlStandardActiveFieldFormater.format (Double.valueOf(price));
        }

    }


}
