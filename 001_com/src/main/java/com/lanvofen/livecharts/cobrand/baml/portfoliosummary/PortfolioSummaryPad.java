/*
 * Builds a pad that shows a summary table of the portfolio's account groups, with a titlebar combo
 * for picking which group to show. initAccountChooser creates the combo. initializeUI adds a
 * refresh button and calls loadGroups, which fills the combo from the account manager's data, or
 * shows a downloading placeholder until onActiveAccountChanged finds data. Picking a group stores
 * its index in selectedGroupIndex, and loadAccountGroups passes the manager's groups for that
 * index to the table component. The factory methods share one PortfolioSummaryProperties between
 * the model, the component and the dialog. getProperties and setPropertiesAdditional save and
 * restore its styles and the chosen group under short keys.
 */
package com.lanvofen.livecharts.cobrand.baml.portfoliosummary;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAccountData;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonPad;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonProperties;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableComponent;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableModel;
import com.lanvofen.livecharts.cobrand.baml.utils.fieldset.BamlFieldSetConstants;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;

public class PortfolioSummaryPad extends BamlCommonPad {
	private static Collection accountContextFields = Arrays.asList(new ActiveField[]{BamlStandardActiveFields.accountNumber, BamlStandardActiveFields.accountName});
	/**
	 * Six candidate actions, narrowed once by BamlPadUtils.filterSupported when the class loads;
	 * every pad returns this same result from getAccountContextActions.
	 */
	private static Collection accountContextActions = BamlPadUtils.filterSupported(Arrays.asList(new BamlPadUtils.ActionInfo[]{BamlPadUtils.ActionInfo.accountLink, BamlPadUtils.ActionInfo.trade, BamlPadUtils.ActionInfo.bamlHolding, BamlPadUtils.ActionInfo.bamlActivity, BamlPadUtils.ActionInfo.bamlOrders, BamlPadUtils.ActionInfo.bamlPortfolioDetail}));
	/**
	 * One object handed to the table model, table component and properties dialog, so a change
	 * made through any of them is seen by all; createProperties sets it.
	 */
	private PortfolioSummaryProperties summaryProperties;
	private PortfolioSummaryTableModel tableModel;
	private PortfolioSummaryTableComponent tableComponent;
	private LCComboBox groupComboBox;
	/**
	 * Index of the chosen group, or null until the user picks one or setPropertiesAdditional
	 * restores it; getProperties writes it under the key group only when it is set.
	 */
	private Integer selectedGroupIndex = null;

	public PortfolioSummaryPad(LiveChartState state, LCSessionProperties props) {
		super(state, languageManager.getText("comp.portfoliosummary.title"), props);
	}

   @Override
   protected FieldSetUtil getFieldSetUtil() {
      return FieldSetManager.getFieldSetUtil(BamlFieldSetConstants.portfolioType);
   }

	@Override
	protected final boolean hasFilterPanel() {
		return false;
	}

	@Override
	protected final boolean hasRefreshButton() {
		return false;
	}

	@Override
	protected final void initializeUI() {
		this.fieldSetDropDown.setNumberOfFixedItems(this.tableComponent.getFixedColumnsCount());
      this.fieldSetDropDown.setFixedItemsDefinedInFieldSets(true);
		this.refreshButton = new SmallButton(ResourceManager.refreshStateIcon);
		this.refreshButton.setToolTipText(languageManager.getCommonText("refresh"));
		this.refreshButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				PortfolioSummaryPad.this.hideUpdatePanel();
				PortfolioSummaryPad.this.showStatus(1);
				PortfolioSummaryTableModel.refreshAccounts();
			}
		});
		this.titlebarPanel.add(this.refreshButton);
		// loadGroups calls methods on groupComboBox, so initAccountChooser must have created it
		// before this runs.
		this.loadGroups();
	}

	/**
	 * Lists the account groups once the account manager holds them; until then a downloading
	 * placeholder stands in the combo.
	 */
	private void loadGroups() {
		// Both controls start disabled and the combo starts empty. They are enabled only when the
		// account manager returns a non-empty group array, and the check at the end uses the
		// combo's enabled state to tell whether loading worked.
		this.showStatus(1);
		this.hideUpdatePanel();
		this.groupComboBox.setEnabled(false);
		this.refreshButton.setEnabled(false);
		this.groupComboBox.removeAllItems();
		BamlPortfolioAccountData accountData;
		if((accountData = this.accountManager.getBamlPortfolioAccountData()) != null) {
			BamlAccountGroup[] groups;
			if((groups = accountData.getAccountGroups()) != null && groups.length > 0) {
				BamlAccountGroup group;
				// A missing index, or one getAccountGroup cannot resolve, falls back to the first
				// group; for example, selectedGroupIndex 7 with no such group selects groups[0].
				if((group = this.selectedGroupIndex == null ? null : accountData.getAccountGroup(this.selectedGroupIndex.intValue())) == null) {
					group = groups[0];
				}

				this.showStatus(0);
				this.groupComboBox.addItems(groups);
				this.groupComboBox.setSelectedItem(group);
				this.showContent();
				// Passes selectedGroupIndex as it stands, not the index of the group selected
				// above; with no stored index it passes null.
				this.loadAccountGroups(this.selectedGroupIndex);
				this.groupComboBox.setEnabled(true);
				this.refreshButton.setEnabled(true);
				this.setFooterUpdateDateTime(this.accountManager.getPortfolioAccountDataUpdateDateTime());
			}
		}

		// The combo is still disabled when there was no account data or no groups. It then holds a
		// single text item, the downloading message followed by three dots.
		if(!this.groupComboBox.isEnabled()) {
			String status = languageManager.getCommonText("downloading");
			this.showMessage(status, false, true);
			this.groupComboBox.addItem(status + "...");
		}
	}

	@Override
	public final void initAccountChooser() {
		this.groupComboBox = new LCComboBox();
		this.groupComboBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				Object selected;
				// Only BamlAccountGroup items count, so the downloading placeholder string changes
				// neither the stored index nor the table.
				if((selected = PortfolioSummaryPad.this.groupComboBox.getSelectedItem()) != null && selected instanceof BamlAccountGroup) {
					PortfolioSummaryPad.this.selectedGroupIndex = Integer.valueOf(((BamlAccountGroup)selected).getIndex());
					PortfolioSummaryPad.this.loadAccountGroups(PortfolioSummaryPad.this.selectedGroupIndex);
					PortfolioSummaryPad.this.showContent();
				}

			}
		});
		this.titlebarPanel.add(this.groupComboBox);
	}

	@Override
	public final void showSelectAccount() {
	}

	/**
	 * Hands the account manager's groups for the index, which may be null, to the table component.
	 * It sets status 0 and the footer update time when at least one group came back, and status 2
	 * otherwise; status 1 is set while it runs.
	 */
	private void loadAccountGroups(Integer groupIndex) {
		this.showStatus(1);
		this.hideUpdatePanel();
		Collection accountGroups = this.accountManager.getAccountGroups(groupIndex);
		this.tableComponent.setAccountGroups(accountGroups);
		if(accountGroups != null && accountGroups.size() > 0) {
			this.showStatus(0);
			this.setFooterUpdateDateTime(this.accountManager.getPortfolioAccountDataUpdateDateTime());
		} else {
			this.showStatus(2);
		}

	}

	@Override
	public final boolean usesAccountChooser() {
		return false;
	}

	@Override
	protected final void addExtraMenuItems(LCPopupMenu popupMenu) {
		popupMenu.addActionMenuItem(ActionInfo.PORTFOLIOSUMMARY_REFRESH, this.createCommand(ActionInfo.PORTFOLIOSUMMARY_REFRESH));
	}

	@Override
	public final void onActiveAccountChanged(BamlAccountBaseItem accountBaseItem) {
		// The groups arrive after a pad created at start; they are listed once.
		if(!this.groupComboBox.isEnabled()) {
			this.loadGroups();
		}
	}

	@Override
	public final boolean activate() {
		boolean active;
		// The field-set drop-down is refreshed only when the base activation succeeds, and that
		// result is returned unchanged.
		if(active = super.activate()) {
			this.refreshFieldSetDropDown();
		}

		return active;
	}

	@Override
	public LCSessionProperties getProperties() {
		// Keys ghf, ghbg and ghfg hold the group header font and colors, gff, gfbg and gffg hold
		// the footer ones, and showgroup holds the flag; setPropertiesAdditional reads the same
		// keys back.
		LCSessionProperties props;
		(props = super.getProperties()).setBoolean("showgroup", this.summaryProperties.showGroupInfo);
		props.setFont("ghf", this.summaryProperties.groupHeaderFont);
		props.setColor("ghbg", this.summaryProperties.groupHeaderBackground);
		props.setColor("ghfg", this.summaryProperties.groupHeaderForeground);
		props.setFont("gff", this.summaryProperties.groupFooterFont);
		props.setColor("gfbg", this.summaryProperties.groupFooterBackground);
		props.setColor("gffg", this.summaryProperties.groupFooterForeground);
		if(this.selectedGroupIndex != null) {
			props.setObject("group", this.selectedGroupIndex);
		}

		return props;
	}

	@Override
	protected void setPropertiesAdditional(LCSessionProperties props) {
		// Each key overrides the current value only when present, and its getter uses that current
		// value as the default, so a partial property set keeps every other setting.
		if(props.containsKey("ghf")) {
			this.summaryProperties.groupHeaderFont = props.getFont("ghf", this.summaryProperties.groupHeaderFont);
		}

		if(props.containsKey("ghbg")) {
			this.summaryProperties.groupHeaderBackground = props.getColor("ghbg", this.summaryProperties.groupHeaderBackground);
		}

		if(props.containsKey("ghfg")) {
			this.summaryProperties.groupHeaderForeground = props.getColor("ghfg", this.summaryProperties.groupHeaderForeground);
		}

		if(props.containsKey("gfbg")) {
			this.summaryProperties.groupFooterBackground = props.getColor("gfbg", this.summaryProperties.groupFooterBackground);
		}

		if(props.containsKey("gff")) {
			this.summaryProperties.groupFooterFont = props.getFont("gff", this.summaryProperties.groupFooterFont);
		}

		if(props.containsKey("gffg")) {
			this.summaryProperties.groupFooterForeground = props.getColor("gffg", this.summaryProperties.groupFooterForeground);
		}

		// The flag goes through the table component rather than straight into summaryProperties,
		// so the table reapplies its groups when the value changes.
		if(props.containsKey("showgroup")) {
			boolean showGroup = props.getBoolean("showgroup", this.summaryProperties.showGroupInfo);
			this.tableComponent.setShowGroupInfo(showGroup);
		}

		if(props.containsKey("group")) {
			int groupIndex = props.getInt("group", -1);
			if(groupIndex != -1) {
				this.selectedGroupIndex = Integer.valueOf(groupIndex);
				Object comboItem = null;

				// Selects the last combo item whose index matches; for example, a stored 3 selects
				// the group with getIndex 3. If the combo holds only the placeholder, nothing
				// matches and null is selected, but selectedGroupIndex stays 3, so a later
				// loadGroups looks up group 3.
				for(int i = 0; i < this.groupComboBox.getItemCount(); ++i) {
					Object item = null;
					if((item = this.groupComboBox.getItemAt(i)) instanceof BamlAccountGroup && ((BamlAccountGroup)item).getIndex() == this.selectedGroupIndex.intValue()) {
						comboItem = item;
					}
				}

				this.groupComboBox.setSelectedItem(comboItem);
			}
		}

	}

	@Override
	public final Command createCommand(ActionInfo actionInfo) {
		switch(actionInfo) {
		case PORTFOLIOSUMMARY_REFRESH:
			// Runs the same three steps as the titlebar refresh button, from the popup menu entry
			// added in addExtraMenuItems.
			return new Command() {
				public final void execute() {
					PortfolioSummaryPad.this.hideUpdatePanel();
					PortfolioSummaryPad.this.showStatus(1);
					PortfolioSummaryTableModel.refreshAccounts();
				}
			};
		default:
			return super.createCommand(actionInfo);
		}
	}

	@Override
	public final BorderPrintInfo getBorderPrintInfo() {
		// Two key and value pairs for the printed border: the heading shows the field-set
		// drop-down text, and the group shows the selected item's text, or an empty string when
		// nothing is selected.
		String[] keys = new String[]{languageManager.getCommonText("heading"), languageManager.getText("comp.portfoliosummary.group")};
		Object selectedGroup = this.groupComboBox.getSelectedItem();
		String[] values = new String[]{this.fieldSetDropDown.getText(), selectedGroup == null ? "" : selectedGroup.toString()};
		BorderPrintInfo printInfo;
		(printInfo = new BorderPrintInfo()).setHeaderTitle(this.getPadInfo().getLabel());
		printInfo.addKeyValues(keys, values);
		return printInfo;
	}

	@Override
	public final void refresh(boolean fullRefresh) {
	}

	@Override
	public Collection getAccountContextFields() {
		return accountContextFields;
	}

	@Override
	public Collection getAccountContextActions() {
		return accountContextActions;
	}

	@Override
	public final void showProperties() {
		(new PortfolioSummaryPropertiesDialog(this, this.summaryProperties, this.tableComponent)).showDialog(this);
	}

	@Override
	protected final void loadData(boolean userCanChangeAccount) {
	}

	/**
	 * summaryProperties and tableModel must already exist, because both are passed to the
	 * component; createTableModel in turn needs summaryProperties.
	 */
	@Override
	protected final BamlCommonTableComponent createTableComponent() {
		this.tableComponent = new PortfolioSummaryTableComponent(this.summaryProperties, this.tableModel);
		return this.tableComponent;
	}

	@Override
	protected final BamlCommonTableModel createTableModel() {
		this.tableModel = new PortfolioSummaryTableModel(this.summaryProperties, this.fieldSetUtil.getDefaultFieldSet().getActiveFields());
		return this.tableModel;
	}

	@Override
	protected final BamlCommonProperties createProperties() {
		this.summaryProperties = new PortfolioSummaryProperties();
		return this.summaryProperties;
	}
}
