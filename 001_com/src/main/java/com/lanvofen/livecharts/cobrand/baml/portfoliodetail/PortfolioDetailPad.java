/*
 * Shows one HTML template view of a brokerage account's details, picked from a combo box in the
 * title bar, and keeps that view in step with the account's balance data. refresh() swaps in the
 * account record for the current account item and registers the pad on it. It then starts a
 * balance fetch, pushes the data to the viewer and rebuilds the view list, which differs for
 * margin and cash accounts. Status callbacks from the record drive the status message and re-push
 * data when the status becomes zero. Colours and font live in one PortfolioDetailProperties object
 * that session properties, the properties dialog and addCss all read or write, and applyProperties
 * pushes them to the components.
 */
package com.lanvofen.livecharts.cobrand.baml.portfoliodetail;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountActiveRecord;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmafkit.baml.util.BamlUtils;
import com.lanvofen.livecharts.cobrand.baml.BamlStatusDescription;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPad;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.cobrand.baml.template.BamlTemplateViewerPane;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.dialogs.BasePrintSettingsDialog;
import com.lanvofen.livecharts.html.AdditionalCssProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.text.html.StyleSheet;

public class PortfolioDetailPad
        extends BamlPad
        implements StatusListener, OpinionInfoListener, AdditionalCssProvider {
    /**
     * setSelectedViewItem(null) falls back to the first entry of a list when the current selection
     * is not in it. The margin and cash lists differ only in their funds and purchase power
     * entries, and both carry the same five keys.
     */
    private static ViewItem[] marginViewItems = new ViewItem[] {
            ViewItem.AvailableFundsMargin, ViewItem.GainLosses, ViewItem.PurchasePowerMargin, ViewItem.Balances, ViewItem.NetValue
    };
    private static ViewItem[] cashViewItems = new ViewItem[] {
            ViewItem.AvailableFundsCash, ViewItem.GainLosses, ViewItem.PurchasePowerCash, ViewItem.Balances, ViewItem.NetValue
    };
    /**
     * Account actions offered in the panel's context menu, reduced by filterSupported. The list is
     * static, so all pads share it.
     */
    protected static Collection actionInfos = BamlPadUtils.filterSupported(Arrays
            .asList(new BamlPadUtils.ActionInfo[] { BamlPadUtils.ActionInfo.bamlOrders,
                    BamlPadUtils.ActionInfo.trade,
                    BamlPadUtils.ActionInfo.bamlHolding,
                    BamlPadUtils.ActionInfo.bamlActivity,
                    BamlPadUtils.ActionInfo.bamlBalances, BamlPadUtils.ActionInfo.bamlPortfolioDetail }));
    /**
     * The combo box listener checks viewerPane for null because refreshViewItems selects an item
     * before the pane is assigned further down the constructor.
     */
    private PortfolioDetailPanel panel2;
    private LCComboBox viewComboBox;
    private BamlTemplateViewerPane viewerPane;
    private PortfolioDetailProperties detailProperties = new PortfolioDetailProperties();
    /**
     * The viewId of the last combo selection, saved as "selectedview". It stays null until the
     * combo reports a selection.
     */
    private String selectedViewId;
    /**
     * Record for the current account item. It is null until the first refresh, replaced when the
     * account item changes, and released in dispose.
     */
    private BamlAccountActiveRecord accountRecord;
    private SmallButton refreshButton;

    public PortfolioDetailPad(LiveChartState appState,
                              LCSessionProperties properties)
    {
        super(appState, languageManager.getString("comp.portfoliodetail.title"), properties);
        final PortfolioDetailPad self = this;
        viewComboBox = new LCComboBox();
        self.viewComboBox.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                ViewItem selection;
                // Remembers the chosen view's id and loads that view's template into the viewer
                // for the current account item.
                if((selection = (ViewItem) self.viewComboBox.getSelectedItem()) != null) {
                    self.selectedViewId = selection.viewId;
                    if(self.viewerPane != null) {
                        ViewItem viewItem;
                        if((viewItem = (ViewItem) self.
                                viewComboBox.getSelectedItem()) != null) {
                            self.viewerPane.loadTemplate(viewItem.viewId, null, null, self.getAccountItem());
                        }
                    }
                }
            }
        });
        // Fills the combo before it goes into the title bar. With no account item yet,
        // getViewItems gives the cash list and the default key "purPower" selects
        // PurchasePowerCash.
        self.refreshViewItems();
        self.titlebarPanel.add(self.viewComboBox);
        self.refreshButton = new SmallButton(ResourceManager.refreshStateIcon);
        self.refreshButton.setToolTipText(languageManager.getString("common.refresh"));
        self.refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(self.accountRecord != null) {
                    // Forces a balance fetch and then pushes whatever data the record already
                    // holds into the viewer.
                    self.accountRecord.fetchBalances(true);
                }
                self.refreshAccountData();
            }
        });
        self.titlebarPanel.add(self.refreshButton);
        self.panel2 = new PortfolioDetailPanel(this);
        self.viewerPane = self.panel2.getBamlTemplateViewerPane();
        self.setContentComponent(self.panel2);

        // the drop targets register themselves with their components
        new DropTarget(self, DnDConstants.ACTION_COPY_OR_MOVE, self, true);
        // The pad is the listener for all three targets, so a drop on the panel or the viewer is
        // handled the same as a drop on the pad.
        new DropTarget(self.panel2, DnDConstants.ACTION_COPY_OR_MOVE, self, true);
        new DropTarget(self.viewerPane, DnDConstants.ACTION_COPY_OR_MOVE, self, true);
        // This must stay last, because setProperties ends in applyProperties, which uses panel2.
        setProperties(properties);
    }

    @Override
    public LCSessionProperties getProperties() {
        // The view id is written only when one has been chosen. The five colours and the font go
        // under the same keys that setProperties reads back.
        LCSessionProperties sessionProperties = super.getProperties();
        if(this.selectedViewId != null) {
            sessionProperties.setProperty("selectedview", this.selectedViewId);
        }
        sessionProperties.setColor("pagebg", this.detailProperties.pageBackground);
        sessionProperties.setColor("headerBackgroundColor", this.detailProperties.headerBackground);
        sessionProperties.setColor("headerTextColor", this.detailProperties.headerText);
        sessionProperties.setColor("labelColor", this.detailProperties.labelColor);
        sessionProperties.setColor("valueColor", this.detailProperties.valueColor);
        sessionProperties.setFont("pagefont", this.detailProperties.pageFont);
        return sessionProperties;
    }

    @Override
    public void setProperties(LCSessionProperties sessionProperties) {
        super.setProperties(sessionProperties);
        // When "selectedview" is absent, the null id keeps the current selection if it belongs to
        // the current list, else the first item is chosen. Each colour and font key overrides the
        // field only when present, so missing keys keep the defaults.
        this.setSelectedViewItem(sessionProperties.getProperty("selectedview", null));
        if(sessionProperties.containsKey("pagebg")) {
            this.detailProperties.pageBackground = sessionProperties.getColor("pagebg", this.detailProperties.pageBackground);
        }
        if(sessionProperties.containsKey("headerBackgroundColor")) {
            this.detailProperties.headerBackground = sessionProperties.getColor("headerBackgroundColor", this.detailProperties.headerBackground);
        }
        if(sessionProperties.containsKey("headerTextColor")) {
            this.detailProperties.headerText = sessionProperties.getColor("headerTextColor", this.detailProperties.headerText);
        }
        if(sessionProperties.containsKey("labelColor")) {
            this.detailProperties.labelColor = sessionProperties.getColor("labelColor", this.detailProperties.labelColor);
        }
        if(sessionProperties.containsKey("valueColor")) {
            this.detailProperties.valueColor = sessionProperties.getColor("valueColor", this.detailProperties.valueColor);
        }
        if(sessionProperties.containsKey("pagefont")) {
            this.detailProperties.pageFont = sessionProperties.getFont("pagefont", this.detailProperties.pageFont);
        }
        // Runs even when no key was present, so the defaults still reach the components.
        this.applyProperties();
    }

    /**
     * Pushes the shared properties to the pad and its panel, using the value colour as foreground
     * and for labels. The properties dialog also calls this after it writes new values.
     */
    public final void applyProperties() {
        this.setBackground(this.detailProperties.pageBackground);
        this.setForeground(this.detailProperties.valueColor);
        this.setFont(this.detailProperties.pageFont);
        setLabelStyle(this.detailProperties.valueColor, this.detailProperties.pageFont);
        this.panel2.applyProperties();
        this.validate();
    }

    @Override
    public boolean isLinkable() {
        return false;
    }

    @Override
    public final void showProperties() {
        PortfolioDetailPropertiesDialog propertiesDialog;
        // The dialog starts from the current values in detailProperties and writes them back on
        // confirm.
        GuiUtil.centerComponentOn(propertiesDialog = new PortfolioDetailPropertiesDialog(this),GuiUtil.getVisibleAncestorWindow(propertiesDialog.pad));
        propertiesDialog.setVisible(true);
    }

    @Override
    public final void dispose() {
        // Stops listening to the account manager and releases the viewer's provider. If a record
        // exists, it is disposed and the pad unregisters from it.
        accountManager.removeListener(this);
        viewerPane.releaseProvider();
        if(accountRecord != null) {
            accountRecord.dispose();
            accountRecord.removeStatusListener(this);
            accountRecord.removeListener(this);
        }
        super.dispose();
    }

    public final void onStatusSet(StatusSource source, int statusCode) {
        // Both set and cleared show the code together with the source's HTML message.
        this.showStatusMessage(statusCode, BamlStatusDescription.htmlMessageOf(source));
    }

    public final void onStatusCleared(StatusSource source, int statusCode) {
        this.showStatusMessage(statusCode, BamlStatusDescription.htmlMessageOf(source));
    }

    public final void onStatusChanged(StatusSource source, int oldStatusCode, int newStatusCode) {
        // Status zero pushes fresh data into the viewer. Only code 2 carries the source's message;
        // every other code is shown with a null message.
        if(newStatusCode == 0) {
            refreshAccountData();
        }
        this.showStatusMessage(newStatusCode,
                newStatusCode == 2 ? BamlStatusDescription.htmlMessageOf(source) : null);
    }

    /**
     * Rebuilds the list for the current account type and keeps the selected view's key. For
     * example, with PurchasePowerMargin ("purPower") selected and a cash account now chosen, the
     * cash list is loaded and PurchasePowerCash is selected. Both lists share all keys, so a
     * previous selection always finds its match.
     */
    private void refreshViewItems() {
        String selectedViewDataId = "purPower";
        ViewItem selectedViewItem;
        if((selectedViewItem = (ViewItem) viewComboBox.getSelectedItem()) != null) {
            selectedViewDataId = selectedViewItem.key;
        }
        int i;
        // Removes items from the last index down so the remaining indices stay valid.
        for(i = (i = this.viewComboBox.getItemCount()) - 1; i >= 0; --i) {
            this.viewComboBox.removeItemAt(i);
        }
        ViewItem[] viewItems = getViewItems();
        this.viewComboBox.addItems(viewItems);
        ViewItem[] items;
        int count = (items = viewItems).length;
        for(i = 0; i < count; ++i) {
            ViewItem viewItem = items[i];
            if(selectedViewDataId.equals(viewItem.key)) {
                this.viewComboBox.setSelectedItem(viewItem);
                return;
            }
        }
    }

    /**
     * Does nothing without a record. The footer shows the as-of time of the brokerage available
     * funds when that data exists, and the current time otherwise.
     */
    private void refreshAccountData() {
        if(this.accountRecord != null) {
            this.viewerPane.setAccountItem(this.getAccountItem());
            if(this.accountRecord.getBalancesData() != null && this.accountRecord.getBalancesData().getBrokerageAvailableFunds() != null) {
                this.setFooterUpdateDateTime(this.accountRecord.getBalancesData().getBrokerageAvailableFunds().getAsOfDateTime());
            } else {
                this.setFooterUpdateDateTime(BamlUtils.getCurrentTime());
            }
        }
    }

    public final void addCss(StyleSheet styleSheet) {
        // In printer-friendly printing only margins are set, so the colour rules are left out.
        // Otherwise the header, label and value colours are written as hex.
        if(this.printing && this.printerFriendly) {
            styleSheet.addRule(".baml-label {margin: 0px 0px 0.1px 0px;}");
            styleSheet.addRule(".baml-value {margin: 0px 0px 0.1px 0px;}");
        } else {
            styleSheet.addRule("td.baml-h1 {color: "+CommonUtils.colorToHex(this.detailProperties.headerText)+"; background-color:"+ CommonUtils.colorToHex(this.detailProperties.headerBackground)+";}");
            styleSheet.addRule(".baml-label {color: "+(CommonUtils.colorToHex(this.detailProperties.labelColor))+";margin: 0px 0px 0.1px 0px;}");
            styleSheet.addRule(".baml-value {color: "+(CommonUtils.colorToHex(this.detailProperties.valueColor))+";margin: 0px 0px 0.1px 0px;}");
        }
    }

    public PortfolioDetailProperties getPortfolioDetailProperties() {
        return this.detailProperties;
    }

    @Override
    public boolean isAccountLinkable() {
        return true;
    }

    @Override
    public final void refresh(boolean includePositions) {
        final PortfolioDetailPad self = this;
        if(self.accountRecord != null) {
            // Identity check: if the record already belongs to this exact account item, nothing is
            // refetched. The old record is disposed and unregistered before the new one is
            // obtained.
            if(self.accountRecord.getBamlAccountBaseItem() == self.getAccountItem()) {
                return;
            }

            self.accountRecord.dispose();
            self.accountRecord.removeStatusListener(self);
            self.accountRecord.removeListener(self);
        }
        self.accountRecord = self.accountManager.getAccountRecord(self.getAccountItem());
        // The listeners are registered before fetchBalances so status changes caused by the fetch
        // reach the pad. The view list is rebuilt last because the new account may switch between
        // margin and cash.
        self.accountRecord.addStatusListener(self);
        self.accountRecord.addListener(self);
        self.accountRecord.fetchBalances(true);
        self.refreshAccountData();
        self.refreshViewItems();
    }

    @Override
    public final void hibernate() {
        super.hibernate();
        // Stops viewer updates while hibernated. activate turns them back on only when the
        // superclass activation succeeds.
        this.viewerPane.disableUpdates();
    }

    @Override
    public final boolean activate() {
        boolean retVal;
        if((retVal = super.activate())) {
            this.viewerPane.enableUpdates();
        }
        return retVal;
    }

    @Override
    public final boolean usesAccountChooser() {
        return true;
    }

    @Override
    public final void printPad() {
        // The printing flag is on only while the dialog and print run, so addCss, which the viewer
        // uses as its CSS provider, picks the print rules. It is reset whether or not the user
        // confirms.
        printing = true;
        String title = this.getPadInfo().getLabel();
        BasePrintSettingsDialog dlg;
        if((dlg = new BasePrintSettingsDialog(languageManager.getFormattedString("print.printwhat", new Object[]{title}))).showAndGetResult(this) == JOptionPane.OK_OPTION) {
            this.printerFriendly = dlg.isPrinterFriendlyColors();
            this.viewerPane.printWithLabel(this.printerFriendly, title);
        }
        printing = false;
    }

    public ViewItem[] getViewItems() {
        BamlAccountBaseItem accountItem;
        // The margin list is used only for a BamlAccount that reports isMargin. A null item or any
        // other type gets the cash list. The static arrays are returned as they are, so callers
        // must not change them.
        if((accountItem = this.getAccountItem()) != null && accountItem instanceof BamlAccount && ((BamlAccount) accountItem).isMargin()) {
            return marginViewItems;
        }
        return cashViewItems;
    }

    public ViewItem getSelectedViewItem() {
        return (ViewItem) this.viewComboBox.getSelectedItem();
    }

    public void setSelectedViewItem(ViewItem viewItem) {
        this.setSelectedViewItem(viewItem != null ? viewItem.viewId : null);
    }

    /**
     * With an id, selects the first item in the current list with that id; an id not in the list
     * leaves the selection unchanged, e.g. a saved "baml-portfoliodetail-availablefundsma" while a
     * cash account is shown. With null, it only makes sure the selection belongs to the current
     * list.
     */
    private void setSelectedViewItem(String viewId) {
        ViewItem[] viewItems = this.getViewItems();
        if(viewId != null) {
            ViewItem[] items;
            int count = (items = viewItems).length;
            for(int index = 0; index < count; ++index) {
                ViewItem item;
                if((item = items[index]).viewId.equals(viewId)) {
                    this.viewComboBox.setSelectedItem(item);
                    return;
                }
            }
        } else if(!ArrayUtil.containsElement(viewItems, this.viewComboBox.getSelectedItem())) {
            this.viewComboBox.setSelectedItem(viewItems[0]);
        }
    }

    @Override
    public String getPadDescription() {
        String desc = super.getPadDescription();
        if(this.viewComboBox.getSelectedItem() != null) {
            // Appends the view's disclaimer id, e.g. ".margin" for AvailableFundsMargin and
            // ".common" for the others.
            desc = desc + "." + ((ViewItem) this.viewComboBox.getSelectedItem()).getDisclaimerId();
        }

        return desc;
    }

    /**
     * key ties together the margin and cash variants of one view, viewId names the template to
     * load, label is what the combo and menu show through toString, and disclaimer feeds
     * getPadDescription. Labels are looked up once, when the enum is initialised.
     */
    public static enum ViewItem {
        AvailableFundsMargin("avFunds", "baml-portfoliodetail-availablefundsma", PortfolioDetailPad.languageManager.getString("comp.portfoliodetail.avfunds"), "margin"),
        AvailableFundsCash("avFunds", "baml-portfoliodetail-availablefundsca", PortfolioDetailPad.languageManager.getString("comp.portfoliodetail.avfunds"), "common"),
        GainLosses("gainLosses", "baml-portfoliodetail-gainlosses", PortfolioDetailPad.languageManager.getString("comp.portfoliodetail.gainloss"), "common"),
        PurchasePowerMargin("purPower", "baml-portfoliodetail-purchasepowerma", PortfolioDetailPad.languageManager.getString("comp.portfoliodetail.pupower"), "common"),
        PurchasePowerCash("purPower", "baml-portfoliodetail-purchasepowerca", PortfolioDetailPad.languageManager.getString("comp.portfoliodetail.pupower"), "common"),
        Balances("balances", "baml-portfoliodetail-balances", PortfolioDetailPad.languageManager.getString("comp.portfoliodetail.bal"), "common"),
        NetValue("netValue", "baml-portfoliodetail-netvalue", PortfolioDetailPad.languageManager.getString("comp.portfoliodetail.netval"), "common");

        private String key;
        private String viewId;
        private String label;
        private String disclaimer;

        private ViewItem(String key, String viewId, String label, String disclaimer) {
            this.key = key;
            this.viewId = viewId;
            this.label = label;
            this.disclaimer = disclaimer;
        }

        public final String getDisclaimerId() {
            return this.disclaimer;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }
}
