/*
 * Base for the trade entry forms shown in a trade ticket panel: it owns the action combo box, the
 * symbol chooser, and a detail area that shows either detailGrid or a message label. loadActions
 * fills the combo with a leading "select" entry and then the actions that a subclass allows for
 * the account's balance data. Picking a new action notifies onFieldChanged, may load holdings, and
 * rebuilds the symbol drop-down. For sell, buytocover, buytoclose and selltoclose, the drop-down
 * lists only matching holdings and lookup is switched off. Setting a symbol swaps detailGrid into
 * the detail area, or shows the no-symbol message if the symbol is empty. controlArray gives the
 * order in which resetControlsFrom clears dependent controls, and subclasses supply the id, lookup
 * filter, allowed actions, validation, submission and order HTML.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.holdings.BamlHolding;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.marketdata.BamlSymbolLookupFilter;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountFilter;
import com.lanvofen.jmaf.baml.tradingcommon.BamlAccountBalanceData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlCurrentHoldingsData;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.contentmanagement.ContentManagementSession;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.common.SymbolDropDown;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public abstract class BaseTradeForm extends GridPanel {

    // Member Variables
    protected static LanguageManager languageManager = LanguageManager.getInstance();

    protected BamlTradeTicketPanel ticketPanel = null;
    /**
     * Built during field initialization, and its constructor calls getLookupFilter, so subclass
     * implementations of getLookupFilter run before the subclass's own fields are set.
     */
    protected FormSymbolChooser symbolChooser = new FormSymbolChooser();
    /**
     * Captured before updateSymbolHistory can switch lookup off, so the chooser's lookup setting
     * can be restored for non-closing actions.
     */
    private boolean supportsLookup = symbolChooser.getSymbolDropDown().isSupportsLookupMode();
    private BamlTradeTicketProperties properties;

    /**
     * Lets the combo listener ignore events whose selection equals the last one handled, so
     * repeated events for the same item do not reload holdings.
     */
    private BamlTradeActionType previousAction = null;

    protected LCComboBox actionComboBox = new LCComboBox();
    protected LCLabel symbolLabel = new LCLabel(languageManager.getText("common.sym"));
    protected LCLabel actionLabel = new LCLabel(languageManager.getText("common.action"));
    /**
     * The color is read from the shared properties on each call, so edits made through the
     * properties dialog apply without rebuilding the grid.
     */
    protected GridPanel detailGrid = new GridPanel() {
        @Override
        protected final Color getBackgroundColor() {
            return properties.borderColor;
        }
    };
    private LCLabel noSymbolLabel = new LCLabel( languageManager.getText( "comp.baml.trade.nosymspec" ) );
    private JPanel detailContainer;
    /**
     * Order matters: resetControlsFrom resets the entries that come after a given control, so the
     * symbol is cleared when the action is reset, but not the other way round. Subclasses can
     * override getControlArray to add their own controls.
     */
    protected Object[] controlArray = {actionComboBox,symbolChooser};


    protected BaseTradeForm(BamlTradeTicketPanel pbamlTradeTicketPanel)
    {
        super();

        ticketPanel = pbamlTradeTicketPanel;
        properties = ticketPanel.getBamlTradeTicketProperties();
        detailGrid.getOuterConstants().ipadx = 30;

        actionComboBox.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent event )
            {
                BamlTradeActionType action = (BamlTradeActionType)actionComboBox.getSelectedItem();
                if( action != previousAction ) {
                    previousAction = action;
                    BaseTradeForm.this.onFieldChanged(actionComboBox);
                    // Holdings are requested only for actions the subclass supports;
                    // updateSymbolHistory then reads whatever holdings the ticket panel currently
                    // has.
                    if( isActionSupported(action) )
                        pbamlTradeTicketPanel.loadCurrentHoldings();
                    updateSymbolHistory();
                }
            }
        } );

        // The subclass hook runs before detailContainer exists and before the label style is
        // applied, so overrides must not touch either.
        initFields();

        detailContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailContainer.setOpaque( false );
        applyLabelStyle();

        // Opens three content providers, for the safe pass message, the trade error message and
        // the C-class shares message, each identified by a default session property.
        LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
        String sPropertyValue = lcPadContainer.getDefaultSessionProperties().getProperty("baml.safepassmessageid", "");
        ContentManagementSession ordertradecontentMgmtSession = (ContentManagementSession) LiveChartState.getInstance().getSession().getFacet(ContentManagementSession.class);
        ordertradecontentMgmtSession.openContentProvider(sPropertyValue, null);

        sPropertyValue = lcPadContainer.getDefaultSessionProperties().getProperty("baml.tradeerrormessageid", "");
        String sResponsePattern = lcPadContainer.getDefaultSessionProperties().getProperty("baml.tradeerrorresponsepattern", null);
        ordertradecontentMgmtSession.openContentProvider(sPropertyValue, null);

        sPropertyValue = lcPadContainer.getDefaultSessionProperties().getProperty("baml.cclasssharesmessageid", "");
        sResponsePattern = lcPadContainer.getDefaultSessionProperties().getProperty("baml.cclasssharesresponsepattern", null);
        ordertradecontentMgmtSession.openContentProvider(sPropertyValue, null);

    }

    @Override
    protected Color getBackgroundColor()
    {
        return properties.blackColor;
    }

    public LCComboBox getActionComboBox() {
        return actionComboBox;
    }

    /**
     * Symbol editor for the form that pushes a symbol into the form only when it differs from the
     * last one accepted.
     */
    public final class FormSymbolChooser extends SymbolChooser
    {
        /**
         * Last symbol given to the form. setSymbol resynchronizes it, so later focus-loss and
         * change events with the same text do nothing.
         */
        String lastValue = null;

        private FormSymbolChooser()
        {
            super( 20 );
            setEmptyValid(true);

            final SymbolDropDown symbolDropDown = getSymbolDropDown();
            getEditorField().addFocusListener( new FocusAdapter()
            {
                @Override
                public final void focusLost( FocusEvent event )
                {
                    String value = FormSymbolChooser.this.getCurrentValue();
                    // Acts only when the edited text differs from the last accepted value; the
                    // subclass hook onSymbolFocusLost runs first, then the drop-down processes the
                    // text.
                    if ( !value.equals( FormSymbolChooser.this.lastValue ) )
                    {
                        onSymbolFocusLost(event);
                        symbolDropDown.onCommand( ( KeyEvent )null, ( Command )null );
                    }
                }
            } );
            // The filter's lookup name serves as both the single lookup filter and the only
            // allowed filter type.
            BamlSymbolLookupFilter lookupFilter = BaseTradeForm.this.getLookupFilter();
            String lookupName = lookupFilter.getLookupName();
            symbolDropDown.setLookupFilter(lookupName);
            symbolDropDown.setLookupFilterTypes(new String[]{lookupName});
        }


        @Override
        public final void onSymbolChanged( String newValue, boolean lookupMode )
        {
            if ( !newValue.equals( lastValue ) )
            {
                lastValue = newValue;
                BaseTradeForm.this.setSymbol( newValue );
            }
        }

        /**
         * The lookup dialog id comes from the session property "baml.trade.lookupdialog." plus the
         * form id, so a form whose getId returns "x" reads "baml.trade.lookupdialog.x".
         */
        @Override
        public final void openLookup()
        {
            LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();

            String lookupId = lcPadContainer.getDefaultSessionProperties()
                    .getProperty( "baml.trade.lookupdialog." + BaseTradeForm.this.getId(), "" );
            lcPadContainer.symbolLookup( getEditorField(), null, 1, null, null,
                                         lookupId, true, false, false );
        }
    }

    public SymbolChooser getSymbolChooser()
    {
        return symbolChooser;
    }

    /**
     * Public so the label can be restyled from the current shared properties after they change;
     * the constructor calls it once.
     */
    public void applyLabelStyle()
    {
        noSymbolLabel.setForeground( properties.separatorColor );
        noSymbolLabel.setFont( properties.valueFont.deriveFont( Font.ITALIC ) );
        noSymbolLabel.setBorder( new EmptyBorder( 2, 2, 2, 2 ));
    }

    public JPanel getDetailPanel()
    {
        return detailContainer;
    }

    /**
     * buy and sell are first passed to resolveAction along with the set of actions the combo
     * currently holds. If the resulting action is non-null but could not be selected, and the
     * combo has more than the leading "select" entry, index 1 is chosen. For example, with items
     * [select, X, Y] and an action not among them, X ends up selected.
     */
    public void setAction(BamlTradeActionType action)
    {
        int count = actionComboBox.getItemCount();
        if( (action == BamlTradeActionType.buy) || (action == BamlTradeActionType.sell) )
        {
            Set actions = new HashSet();
            for( int i = 0; i < count; ++i)
                actions.add( actionComboBox.getItemAt(i) );
            action = BamlTradeActionType.resolveAction( action, actions );
        }
        actionComboBox.setSelectedItem( action );
        if ((action != null) && (actionComboBox.getSelectedItem() != action) && (count > 1))
            actionComboBox.setSelectedIndex(1);
    }

    public void setSymbol( String newValue )
    {
        symbolChooser.getSymbolDropDown().setSymbolText( newValue );
        // Stores the chooser's own current value, not newValue, so the focus-loss check compares
        // against exactly what the editor shows.
        symbolChooser.lastValue = symbolChooser.getCurrentValue();
        if( !CommonUtils.isEmpty( (Object) newValue ) ) {
            // Skips rebuilding when the grid is already displayed, so switching between non-empty
            // symbols keeps the same detail view.
            if( detailGrid.getParent() != detailContainer ) {
                detailContainer.removeAll();
                detailContainer.add( detailGrid );
            }
        } else {
            showMessage( languageManager.getText( "comp.baml.trade.nosymspec" ) );
        }
        // Called in both the empty and non-empty cases, so subclasses see every symbol change,
        // including clearing it.
        onFieldChanged(symbolChooser);
    }

    /**
     * Subclasses override this to reset their own controls; any control other than these two is
     * ignored here.
     */
    protected void resetControl( Object control )
    {
        if ( control == symbolChooser )
        {
            symbolChooser.resetValue();
            symbolChooser.getSymbolDropDown().clearError();
            ticketPanel.clearErrorMessage();
        }
        else if ( control == actionComboBox )
        {
            actionComboBox.setSelectedItem( BamlTradeActionType.select );
            actionComboBox.clearError();
            ticketPanel.clearErrorMessage();
        }
    }

    /**
     * With controlArray [actionComboBox, symbolChooser], passing actionComboBox resets only
     * symbolChooser, passing null resets both, and passing an object not in the array resets
     * nothing.
     */
    protected final void resetControlsFrom( Object control )
    {
        // with no control every entry is reset, otherwise only the entries after it
        boolean fromTop = control == null;
        // Goes through getControlArray so that subclass overrides decide the order, and this local
        // hides the field of the same name.
        Object[] controlArray = getControlArray();
        int count = controlArray.length;

        for( int i = 0; i < count; i++ )
        {
            Object term = controlArray[i];
            if( fromTop)
                resetControl(term);
            else if ( control == term )
                fromTop = true;
        }
    }

    public Object[] getControlArray()
    {
        return controlArray;
    }

    /**
     * Replaces whatever the detail area holds, detailGrid included, with the message label.
     */
    protected final void showMessage(String message) {
        detailContainer.removeAll();
        noSymbolLabel.setText(message);
        detailContainer.add(noSymbolLabel);
        detailContainer.validate();
        detailContainer.invalidate();
        detailContainer.repaint();
    }

    /**
     * Clears every control in controlArray order, then the panel's error, then puts the no-symbol
     * message back in the detail area.
     */
    public final void reset() {
        resetControlsFrom( null );
        ticketPanel.clearErrorMessage();
        showMessage( languageManager.getText( "comp.baml.trade.nosymspec" ) );
    }

    /**
     * Disabled, italic label that shows a prior value as the "previous" text, a colon, a space,
     * then the value.
     */
    public final class PreviousValueLabel extends LCLabel {
        public PreviousValueLabel(String text) {
            super(text);
            setEnabled( false );
            Font font = getFont();
            setFont( font.deriveFont(Font.ITALIC) ) ;
        }

        public final void setPreviousValue( String previousValue ) {
            setText( languageManager.getText( "common.previous" ) + ": " + previousValue );
        }
    }

    protected void initFields() {
    }
    public void onActivate() {
    }
    public void onDeactivate() {
    }
    public void onHide() {
    }
    public void onDisplay() {
    }
    public void focusAction()
    {
        actionComboBox.requestFocus();
    }
    public final void focusSymbol()
    {
        symbolChooser.getSymbolDropDown().requestFocus();
        symbolChooser.getEditorField().selectAll();
    }
    public void onReset() {
    }
    public void onFieldChanged( Object field ) {
    }
    public abstract String getId();
    public abstract boolean isValidSymbol(String symbol);
    public abstract String onAction();
    public abstract void submit();
    public abstract boolean confirmOrder();
    public abstract void refreshQuote();

    /**
     * While the ticket panel is amending an order, the symbol and action stay disabled even when
     * the form is enabled.
     */
    @Override
    public void setEnabled(boolean isEnabledId)
    {
        super.setEnabled(isEnabledId);
        boolean isAmendingId = ticketPanel.isAmendingOrder();
        symbolChooser.setEnabled(isEnabledId && !isAmendingId);
        actionComboBox.setEnabled(isEnabledId && !isAmendingId);
    }

    protected abstract BamlProductType getBamlProductType();
    protected abstract List getAllowedActions( BamlAccountBalanceData accountBalanceData );

    /**
     * Returns true for null, for a string with no characters, and for strings made only of '0':
     * "000" gives true, "010" gives false.
     */
    protected static boolean isAllZeros( String value )
    {
        if ( value != null )
            for( int i = 0, end = value.length(); i < end; i++ )
                if ( value.charAt( i ) != '0' ) return false;
        return true;
    }

    /**
     * The combo always gets "select" at index 0. Real actions are added only when there is an
     * account, the balance data is not an error, and the subclass returns a non-null list. They
     * are added in BamlTradeActionType.values() order, not list order, and the set drops
     * duplicates. reset then clears the controls and shows the no-symbol message.
     */
    public final void loadActions( BamlAccount selectedAccount, BamlAccountBalanceData accountBalanceData ) {
        actionComboBox.removeAllItems();

        actionComboBox.addItem(BamlTradeActionType.select);
        List actions = null;
        if( (selectedAccount != null) && (accountBalanceData != null) ) {
            if( !accountBalanceData.isErrorResponse() ) {
                if( (actions = getAllowedActions(accountBalanceData)) != null ) {
                    Set actionsSet = new HashSet(actions);
                    for( int i=0,iMax=BamlTradeActionType.values().length; i<iMax; i++ )
                        if( actionsSet.contains( BamlTradeActionType.values()[i] ) )
                            actionComboBox.addItem( BamlTradeActionType.values()[i] );
                }
            }
        }
        reset();
    }

    /**
     * Null means holdings are not filtered by PC code; a non-null value is compared without regard
     * to case.
     */
    protected String getPCCodeToFilterHoldings()
    {
        return null;
    }

    public BamlAccountFilter getAccountFilter()
    {
        return null;
    }

    /**
     * For actions other than the four closing ones, the custom history is removed and the captured
     * lookup setting is restored. For closing actions, nothing changes if there is no holdings
     * data or it is an error response; otherwise the previous history is replaced. buytocover and
     * buytoclose list SHORT positions, while sell and selltoclose list LONG ones. Each entry has
     * four columns, 80, 200, 120 and 120 wide: symbol, description, shares and value. Lookup is
     * then turned off so only held symbols are offered.
     */
    public final void updateSymbolHistory()
    {
        final BamlTradeActionType actionType = (BamlTradeActionType) actionComboBox.getSelectedItem();
        final SymbolDropDown symbolDropDown = symbolChooser.getSymbolDropDown();
        if (!((actionType == BamlTradeActionType.sell) || (actionType == BamlTradeActionType.buytocover)||
              (actionType == BamlTradeActionType.buytoclose) || (actionType == BamlTradeActionType.selltoclose)))
        {
            symbolDropDown.setCustomSymbolHistory(null);
            symbolChooser.setLookup( supportsLookup);
            symbolDropDown.repaint();
            return;
        }

        BamlCurrentHoldingsData currentHoldingsData = ticketPanel.getCurrentHoldingsData();
        if ((currentHoldingsData == null) || currentHoldingsData.isErrorResponse()) return;

        List holdings = null;
        final boolean shortFilter = (actionType == BamlTradeActionType.buytocover ||
                                     actionType == BamlTradeActionType.buytoclose);
        final BamlCurrentHoldingsData holdingsArray = currentHoldingsData;
        final PositionType pType = shortFilter ? PositionType.SHORT : PositionType.LONG;
        final String pcCodeToFilterHoldings = getPCCodeToFilterHoldings();
        holdings = new LinkedList();
        for (BamlHolding holding : (List<BamlHolding>) holdingsArray.holdingsData) {
            if ( holding.getPositionType() == pType
                 && ((pcCodeToFilterHoldings == null) || pcCodeToFilterHoldings.equalsIgnoreCase(holding.getPcCode())))
                holdings.add(holding);
        }
        SymbolDropDown.CustomSymbolHistory history = symbolDropDown.new CustomSymbolHistory(new int[]{80, 200, 120, 120});
        Iterator holdingIter = holdings.iterator();
        while (holdingIter.hasNext()) {
            BamlHolding holding = (BamlHolding) holdingIter.next();
            SymbolDropDown.CustomSymbolValue value = symbolDropDown.new CustomSymbolValue(holding.getMarketDataSymbol(),
                                                                                          holding.getDesc(),
                                                                                          languageManager.getText("common.shares")+": " + holding.getFormattedQuantity(),
                                                                                          languageManager.getText("common.value") + ": " + BamlStandardActiveFieldFormater.format(Double.valueOf(holding.getValue())));
            history.symbolValues.add(value);
        }
        symbolDropDown.setCustomSymbolHistory(history);
        symbolChooser.setLookup(false);
        symbolDropDown.setSupportsLookupMode(false);
        symbolDropDown.repaint();
    }

    /**
     * Label key is "comp.baml.trade." plus the form id.
     */
    @Override
    public String getName() {
        return languageManager.getText("comp.baml.trade." + getId());
    }

    public abstract boolean isValidSymbolCategory(int symbolCategory);

    protected void onSymbolFocusLost(FocusEvent event) {
    }

    protected abstract boolean isActionSupported( BamlTradeActionType tradeActionType );
    public abstract String getFormDescription();

    protected boolean isSymbolNotHeldInHoldings() {
        return isSymbolNotHeld(symbolChooser.getCurrentValue());
    }

    /**
     * Returns false when the action is not sell, buytocover, buytoclose or selltoclose, when the
     * symbol is empty, or when no custom history exists. Otherwise it returns true only if no
     * history entry's symbol equals the given one exactly, with case counting; "true ^
     * foundHolding" is just the negation.
     */
    protected final boolean isSymbolNotHeld(String symbol) {
        BamlTradeActionType actionType = (BamlTradeActionType) actionComboBox.getSelectedItem();
        if ((actionType != BamlTradeActionType.sell) && (actionType != BamlTradeActionType.buytocover) && (actionType != BamlTradeActionType.buytoclose) && (actionType != BamlTradeActionType.selltoclose)) {
            return false;
        }

        boolean foundHolding = false;
        if (CommonUtils.isEmpty((Object) symbol)) return false;
        final SymbolDropDown symbolDropDown = symbolChooser.getSymbolDropDown();
        SymbolDropDown.CustomSymbolHistory history = symbolDropDown.getCustomSymbolHistory();

        if (history == null) {
            return false;
        }

        Iterator symbolIter = history.getSymbolValues().iterator();
        while (symbolIter.hasNext()) {
            SymbolDropDown.CustomSymbolValue value = (SymbolDropDown.CustomSymbolValue) symbolIter.next();
            if (value.getSymbol().equals(symbol)) {
                foundHolding = true;
                break;
            }
        }
        return true ^ foundHolding;
    }

    /**
     * Shows an information dialog anchored on the symbol label, but only in the not-held case
     * described above.
     */
    protected final void warnIfNotHeld()
    {
        if (isSymbolNotHeldInHoldings() ) {
            GuiUtil.showInfoDialog(symbolLabel, languageManager.getText("comp.baml.trade.symnotheldmsg"));
        }
    }

    public abstract String getOrderPreviewHtml();
    public abstract String getOrderAcknowHtml();
    public abstract BamlSymbolLookupFilter getLookupFilter();

    public abstract boolean isSafePassRequired();

}
