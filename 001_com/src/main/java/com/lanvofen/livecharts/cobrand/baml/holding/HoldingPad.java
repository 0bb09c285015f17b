/*
 * Shows the holdings of one selected account as a table that can be filtered. loadData clears the
 * table and asks the holdings session for the account's holdings, storing the returned request id.
 * opinionInfoReceived handles only a response that isMyRequest accepts, wraps each holding in a
 * TradeIndicators row, keeps the full list in pendingIndicators and fills the table. The filter
 * combo boxes share one listener that rebuilds the table from pendingIndicators, so changing a
 * filter never fetches again. The filter panel is disabled from initializeUI and from each load,
 * and is enabled again only after a successful response.
 */
package com.lanvofen.livecharts.cobrand.baml.holding;

import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.baml.holdings.BamlHolding;
import com.lanvofen.jmaf.baml.holdings.BamlHoldingsData;
import com.lanvofen.jmaf.baml.holdings.BamlHoldingsSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonPad;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonProperties;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableComponent;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableModel;
import com.lanvofen.livecharts.cobrand.baml.utils.fieldset.BamlFieldSetConstants;
import com.lanvofen.livecharts.common.FilterPanel;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.SimpleFilterComboBox;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.FilterDisplay;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HoldingPad extends BamlCommonPad {

	/**
	 * Fields offered in the account context menu; the list is static, so every instance shares it.
	 */
	private static Collection ACCOUNT_CONTEXT_FIELDS     = Arrays.asList(new ActiveField[] { 
																BamlStandardActiveFields.accountNumber,
																BamlStandardActiveFields.accountName,
																BamlStandardActiveFields.accountType,
																BamlStandardActiveFields.accountTitle,
																BamlStandardActiveFields.accountOwner,
																BamlStandardActiveFields.accountBranch,
																BamlStandardActiveFields.accountAdvisor,
																BamlStandardActiveFields.accountCurrency,
																BamlStandardActiveFields.accountValue,
																BamlStandardActiveFields.accountStatus,
																BamlStandardActiveFields.productClass,
																BamlStandardActiveFields.assetClass
															});
	
	/**
	 * Account actions, passed through BamlPadUtils.filterSupported once when the class loads.
	 */
	private static Collection ACCOUNT_CONTEXT_ACTIONS    = BamlPadUtils.filterSupported(Arrays.asList(new BamlPadUtils.ActionInfo[] { 
																BamlPadUtils.ActionInfo.accountLink,
																BamlPadUtils.ActionInfo.trade,
																BamlPadUtils.ActionInfo.bamlHolding,
																BamlPadUtils.ActionInfo.bamlActivity,
																BamlPadUtils.ActionInfo.bamlOrders,
																BamlPadUtils.ActionInfo.bamlPortfolioDetail
															}));
		
	private static Collection SYMBOL_CONTEXT_FIELDS      = Arrays.asList(new ActiveField[] { 
																BamlStandardActiveFields.security,
																BamlStandardActiveFields.securityName
															});
	
	private static Collection SYMBOL_CONTEXT_ACTIONS;

	static {
		// Starts from the actions registered for the holding pad, appends the symbol-level
		// actions, and filters the combined collection once when the class loads.
		Collection actions = BamlPadUtils.getPadActions("bamlholding");
		actions.add(BamlPadUtils.ActionInfo.symLink);
		actions.add(BamlPadUtils.ActionInfo.buy);
		actions.add(BamlPadUtils.ActionInfo.sell);
		actions.add(BamlPadUtils.ActionInfo.addToWatchlist);
		actions.add(BamlPadUtils.ActionInfo.addQuoteAlert);
		actions.add(BamlPadUtils.ActionInfo.addNewsAlert);
		SYMBOL_CONTEXT_ACTIONS = BamlPadUtils.filterSupported(actions);
	}

    /**
     * Obtained in initializeUI and used for fetching and for listener registration; dispose
     * unregisters the pad from it.
     */
    private BamlHoldingsSession      holdingsSession;
    /**
     * Each of these three is set by its create* factory; createTableComponent reads
     * holdingProperties and holdingTableModel, so it sees null unless createProperties and
     * createTableModel have already run.
     */
    private HoldingProperties        holdingProperties;
    private HoldingTableModel             holdingTableModel;
    private BamlCommonTableComponent tableComponent;

    /**
     * Built in createFilterPanel; getCopyOutProperties and the filter listener dereference them,
     * so neither may run before the panel is created.
     */
    private SimpleFilterComboBox     productFilter;
    private SimpleFilterComboBox     securityFilter;
    private SimpleFilterComboBox     sectorFilter;
    private SimpleFilterComboBox     sizeStyleFilter;

    // Filter values that we get from CopyProperties
    private String productFilterValue;
    private String securityFilterValue;
    private String sectorFilterValue;
    private String sizeStyleFilterValue;
    
    /**
     * Every row of the last successful response, unfiltered; the filter listener rebuilds the
     * table from it. It starts empty, so filtering before the first response shows no data.
     */
    private Collection                pendingIndicators     = new ArrayList();

    public HoldingPad(LiveChartState state, LCSessionProperties copyProperties) {
        super(state, messages.getString("comp.activity.title"), copyProperties);
    }
    


    /***********************************
     * FUNCTIONS OVERRIDDEN FROM SUPER *
     ***********************************/

    @Override
    protected final BamlCommonProperties createProperties() {
    	// Kept in a field because createTableModel, createTableComponent and showProperties all
    	// reuse this same instance.
    	holdingProperties = new HoldingProperties();
        
    	return holdingProperties;
    }

	@Override
	protected FieldSetUtil getFieldSetUtil() {
		return FieldSetManager.getFieldSetUtil(BamlFieldSetConstants.holdingType);
	}

	@Override
	protected final BamlCommonTableComponent createTableComponent() {
    	// The anonymous subclass limits the selectable columns to holdFields, whatever the common
    	// component would offer.
    	tableComponent = new BamlCommonTableComponent(holdingProperties, holdingTableModel) {
        	@Override
        	public final Collection getAvailableFields() {
                return BamlStandardActiveFields.holdFields;
            }  
        };

        return tableComponent;
    }

    @Override
    protected final BamlCommonTableModel createTableModel() {
        // The initial columns are the active fields of the default field set, read through the
        // inherited fieldSetUtil.
        holdingTableModel = new HoldingTableModel(holdingProperties, fieldSetUtil.getDefaultFieldSet().getActiveFields());

        return holdingTableModel;
    }

    @Override
    protected final void initializeUI() {
        // The facet comes from the global LiveChartState instance, not from the state passed to
        // the constructor.
        holdingsSession = (BamlHoldingsSession) 	LiveChartState.getInstance().getSession().getFacet(BamlHoldingsSession.class);

        // Add as a listener for holdings responses
        holdingsSession.addListener(this, BamlHoldingsData.class);
        

        // Filters start disabled; opinionInfoReceived enables them once a successful response has
        // filled the table.
        setUpdating(false);
    }
    
    /**
     * Shows the prompt to select an account.
     */
    @Override
    public final void showSelectAccount() {
    	super.showSelectAccount();
    	
    	showMessage(messages.getString("comp.holding.selectaccount"), false, false);
    }

    @Override
    protected final void loadData(boolean isAutoRefresh) {
    	// Rows are cleared before the account check, so a pad without an account shows an empty
    	// table behind the prompt.
    	holdingTableModel.clearRows();

        BamlAccountBaseItem info = getAccountItem();
        if(info == null) {
    		showSelectAccount();
        	return;
        }
        
        // Filters are disabled while the request is pending; an error response leaves them
        // disabled.
        setUpdating(false);

        hideUpdatePanel();

        //Display "downloading" message
        showMessage(messages.getCommonText("downloading"), false, true);
        showStatus(1);

        // Request the holdings of the selected account from the session
        setRequestID(holdingsSession.fetchHoldings(info, null, isAutoRefresh));
    }

    /**
     * Takes the holdings answering this pad's own request: each holding becomes a row, kept in
     * pendingIndicators for the filters.
     */
    public final void opinionInfoReceived(OpinionInfoEvent event) {
        if (!isMyRequest(event.getRequestId())) {
            return;
        }
        // The id is reset before the outcome is checked, so an error response also ends the
        // pending request.
        setRequestID(-1);
        BamlHoldingsData data = (BamlHoldingsData) event.getSource();
        // On error the table stays empty as loadData left it, and the message replaces the
        // content.
        if (data.isErrorResponse()) {
            showMessage(data.getErrorMessage(), false, false);
            showStatus(2);
            return;
        }
        // A new list replaces the old one rather than clearing it; rows keep the order of the
        // holding groups.
        pendingIndicators = new ArrayList();
        for (Iterator i = data.getHoldingGroups().iterator(); i.hasNext(); ) {
            pendingIndicators.add(new TradeIndicators((BamlHolding) i.next()));
        }
        holdingTableModel.clearRows();
        holdingTableModel.addRows(pendingIndicators);
        // A response with zero holdings shows the no-data message instead of an empty table.
        if (holdingTableModel.hasRows()) {
            showContent();
        } else {
            showMessage(messages.getCommonText("nodata"), false, false);
        }
        showStatus(0);
        // Enabling the filters only here means the listener cannot rebuild the table from a stale
        // pendingIndicators during a load.
        setUpdating(true);
        setFooterUpdateDateTime(data.getAsOfDate());
    }

    @Override
    public final void dispose() {
        // Unregistering comes before super.dispose so the pad gets no further holdings responses.
        holdingsSession.removeListener(this, BamlHoldingsData.class);
        super.dispose();
    }

	@Override
	public LCSessionProperties getCopyOutProperties() {
		// Starts from the pad's own properties and adds one entry per filter that has a selection;
		// index -1 means nothing is selected, and nothing is written. The keys match those read by
		// setPropertiesAdditional.
		LCSessionProperties out = super.getProperties();
        if(productFilter.getSelectedIndex() != -1) {
            out.setProperty("filter.product", productFilter.getSelectedFilter().getId());
        }
        if(securityFilter.getSelectedIndex() != -1) {
            out.setProperty("filter.security", securityFilter.getSelectedFilter().getId());
        }
        if(sectorFilter.getSelectedIndex() != -1) {
            out.setProperty("filter.sector", sectorFilter.getSelectedFilter().getId());
        }
        if(sizeStyleFilter.getSelectedIndex() != -1) {
            out.setProperty("filter.sizeNstyle", sizeStyleFilter.getSelectedFilter().getId());
        }

		return out;
	}

    /**
     * Set some properties additional to the default pad properties and optionally
     * refresh the data.
     * @param prop the properties for the sub pad.
     */
    @Override
    protected void setPropertiesAdditional(LCSessionProperties prop) {

    	boolean refresh = false;
        // Request-data processing is switched off while the filter values are read and switched
        // back on before any refresh.
        setShouldProcessRequestData(false);


        // A key that is present sets its field even when its value is null, which clears a stored
        // value; only a non-null value asks for a refresh. Example: properties holding only
        // filter.sector=X set sectorFilterValue to X and trigger one refresh at the end.
        if(prop.containsKey("filter.product")) {
            productFilterValue = prop.getProperty("filter.product", null);
            if(productFilterValue != null) refresh = true;
        }

        if(prop.containsKey("filter.security")) {
            securityFilterValue = prop.getProperty("filter.security", null);
            if(securityFilterValue != null) refresh = true;
        }

        if(prop.containsKey("filter.sector")) {
            sectorFilterValue = prop.getProperty("filter.sector", null);
            if(sectorFilterValue != null) refresh = true;
        }

        if(prop.containsKey("filter.sizeNstyle")) {
            sizeStyleFilterValue = prop.getProperty("filter.sizeNstyle", null);
            if(sizeStyleFilterValue != null) refresh = true;
        }

        setShouldProcessRequestData(true);

        // At most one refresh, however many filter keys carried values.
        if(refresh) refresh(true);

    }

    /**
     * Get a BorderPrintInfo object of information specific to this holding pad.
     * @return the border print info.
     */
    @Override
    public final BorderPrintInfo getBorderPrintInfo() {
        // Labels and values pair by index: the account name, then the text of the field set
        // dropdown.
        String labels[] = new String[] {
            messages.getString("common.account"),
            messages.getString("common.heading")
        };
        BamlAccountBaseItem accountItem = getAccountItem();
        // With no account selected, an empty name is printed.
        String values[] = new String[] {
        	accountItem != null
            ? accountItem.getName()
            : "",
            fieldSetDropDown.getText()
        };
        BorderPrintInfo info = new BorderPrintInfo();
        info.setHeaderTitle(getPadInfo().getLabel());
        info.addKeyValues(labels, values);
        return info;
    }

	@Override
	protected BamlAccountBaseItem getAccountItemForRow(int row) {
		return getAccountItem();	// always use the pad's account
	}
	@Override
	public Collection getAccountContextFields()  { return ACCOUNT_CONTEXT_FIELDS;  }
    @Override
    public Collection getAccountContextActions() { return ACCOUNT_CONTEXT_ACTIONS; }
	@Override
	public Collection getSymbolContextFields()   { return SYMBOL_CONTEXT_FIELDS;   }
    @Override
    public Collection getSymbolContextActions()  { return SYMBOL_CONTEXT_ACTIONS;  }

    //---------------------------------------------------------------------------
    //   Filter Ribbon
    //---------------------------------------------------------------------------

	@Override
	protected final FilterPanel createFilterPanel() {
        // Every combo box is built from this one-entry array, so FilterDisplay.all is its only
        // listed choice and also its initial selection.
        final FilterDisplay filters[] = new FilterDisplay[1];
    	filters[0] = FilterDisplay.all;

        // One listener serves all four boxes: any change clears the table and rebuilds it from
        // pendingIndicators.
        final ActionListener listener = new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
            	holdingTableModel.clearRows();

                // Each flag is true when its box is set to all, meaning that filter lets every row
                // through.
                boolean productFilterActive  = productFilter.getSelectedFilter()  == FilterDisplay.all;
                boolean securityFilterActive = securityFilter.getSelectedFilter() == FilterDisplay.all;
                boolean sectorFilterActive   = sectorFilter.getSelectedFilter()   == FilterDisplay.all;
                boolean sizeStyleFilterActive= sizeStyleFilter.getSelectedFilter()== FilterDisplay.all;

                // If all filters are set to "all", don't do anything fancy
                if(productFilterActive && securityFilterActive && sectorFilterActive && sizeStyleFilterActive) {
                	// With no filter restricting, every held row is shown again, in the original
                	// order.
                	holdingTableModel.addRows(pendingIndicators);
                } 
                else { 
                	// one of the filters is restricting
                	List actFilt = new ArrayList();
                	for(Iterator iIndic = pendingIndicators.iterator(); iIndic.hasNext(); ) {
                		TradeIndicators indicators = (TradeIndicators)iIndic.next();
                		// A row is kept only if each filter is either all or equal to the row's
                		// matching field. Example: product set to a value P and the other three
                		// set to all keeps only rows whose productClass equals P.
                		if (   (productFilterActive  || indicators.getFieldValue(BamlStandardActiveFields.productClass).equals(productFilter.getSelectedFilter().getValue())) 
                			&& (securityFilterActive || indicators.getFieldValue(BamlStandardActiveFields.security).equals (securityFilter.getSelectedFilter().getValue())) 
                			&& (sectorFilterActive   || indicators.getFieldValue(BamlStandardActiveFields.sector).equals (sectorFilter.getSelectedFilter().getValue())) 
                			&& (sizeStyleFilterActive|| indicators.getFieldValue(BamlStandardActiveFields.sizeAndStyle).equals (sizeStyleFilter.getSelectedFilter().getValue()))) {
                			actFilt.add(indicators);
                		}
                	}
                	holdingTableModel.addRows(actFilt);
                }

                // An empty result after filtering shows the no-data message.
                if(holdingTableModel.hasRows()) {
                    showContent();
                } else {
                    showMessage(messages.getCommonText("nodata"), false, false);
                }
            }
        };

        productFilter  = new SimpleFilterComboBox(filters, FilterDisplay.all);
        securityFilter = new SimpleFilterComboBox(filters, FilterDisplay.all);
        sectorFilter   = new SimpleFilterComboBox(filters, FilterDisplay.all);
        sizeStyleFilter= new SimpleFilterComboBox(filters, FilterDisplay.all);
        productFilter .addActionListener(listener);
        securityFilter.addActionListener(listener);
        sectorFilter  .addActionListener(listener);
        sizeStyleFilter.addActionListener(listener);

        // The product and security boxes are added to the inherited panel, each after its label.
        FilterPanel panel = super.createFilterPanel();
        panel.addComponentsPanelWithFill(new Component[] { new LCLabel(messages.getString("comp.holding.productclass") + ":"), productFilter }, 0, 0, 1, 1, true);
        panel.addComponentsPanelWithFill(new Component[] { new LCLabel(messages.getString("common.security"      ) + ":"), securityFilter}, 1, 0, 1, 1, true);
		return panel;
	}

    private void setUpdating(boolean updating) {
        // Enables the filter panel when the flag is true and disables it otherwise.
    	filterPanel.setChildrenEnabled(updating);
    }

    @Override
    protected boolean isAutoRefreshEnabled() {
        return true;
    }
    
    @Override
    public final void showProperties() {
        // The dialog edits the same properties object and table component that the pad uses.
        HoldingsPropertiesDialog dlg = new HoldingsPropertiesDialog(this, holdingProperties, tableComponent);
        dlg.showDialog(this);
    }

    @Override
    public void setAccountItem(BamlAccountBaseItem info) {
        // The model may not exist yet when an account is set, hence the null check; the model
        // learns the account before the superclass handles it.
        if (holdingTableModel != null) holdingTableModel.setAccountItem(info);
    	super.setAccountItem(info);
    }
    
}
