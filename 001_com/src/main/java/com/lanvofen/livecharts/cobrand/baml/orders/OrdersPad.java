/*
 * Shows the order statuses of the selected account or account category in a table, narrowed by six
 * filter combos. The product combo's value goes into the server request that loadData makes.
 * Action, order type, status, duration and security are matched on the client by refreshRecords
 * against the last answer kept in orderStatusData. opinionInfoReceived handles the answers and
 * order responses for the seven types that initializeUI registers with the order-status session
 * facet; a matching answer fills the combos and then re-filters the rows. getCopyOutProperties
 * saves the filter ids, and setPropertiesAdditional restores them, parking ids in the pending
 * fields until the combos hold those values.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.equity.BamlAmendEquityOrderResponse;
import com.lanvofen.jmaf.baml.equity.BamlEquityOrderResponse;
import com.lanvofen.jmaf.baml.mf.BamlMFOrderResponse;
import com.lanvofen.jmaf.baml.option.BamlAmendOptionOrderResponse;
import com.lanvofen.jmaf.baml.option.BamlOptionOrderResponse;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderDetailsData;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatus;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusData;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusSession;
import com.lanvofen.jmaf.baml.orderstatus.BamlSessionType;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.research.BamlResearchReport;
import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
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
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.SimpleFilterComboBox;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.FilterDisplay;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;

public class OrdersPad
        extends BamlCommonPad {

    /**
     * Built once in the static block, and the getters at the end of the class hand these same
     * collections to every OrdersPad instance.
     */
    private static Collection accountContextFields;
    private static Collection accountContextActions;

    private static Collection symbolContextFields;
    private static Collection symbolContextActions;

    static {
        accountContextFields = Arrays.asList(
                new ActiveField[]{
                    BamlStandardActiveFields.accountNumber,
                    BamlStandardActiveFields.accountName
                });

        accountContextActions = BamlPadUtils.filterSupported(Arrays.asList(
                new BamlPadUtils.ActionInfo[]{
                    BamlPadUtils.ActionInfo.accountLink,
                    BamlPadUtils.ActionInfo.trade,
                    BamlPadUtils.ActionInfo.bamlHolding,
                    BamlPadUtils.ActionInfo.bamlActivity,
                    BamlPadUtils.ActionInfo.bamlOrders,
                    BamlPadUtils.ActionInfo.bamlPortfolioDetail
                }
        ));


        symbolContextFields = Arrays.asList(new ActiveField[]{
            BamlStandardActiveFields.commonSecurity,
            BamlStandardActiveFields.commonSecurityDescription
        });

        // The collection returned by getPadActions must accept add, because the six symbol actions
        // are appended to it before the whole list goes through filterSupported, as the account
        // actions do.
        Collection c = BamlPadUtils.getPadActions("bamlorders");
        c.add(BamlPadUtils.ActionInfo.symLink);
        c.add(BamlPadUtils.ActionInfo.buy);
        c.add(BamlPadUtils.ActionInfo.sell);
        c.add(BamlPadUtils.ActionInfo.addToWatchlist);
        c.add(BamlPadUtils.ActionInfo.addQuoteAlert);
        c.add(BamlPadUtils.ActionInfo.addNewsAlert);

        symbolContextActions = BamlPadUtils.filterSupported(c);
    }

    /**
     * Set only in initializeUI, so loadData, opinionInfoReceived and dispose need initializeUI to
     * have run first.
     */
    private BamlOrderStatusSession orderStatusSession;

    private OrdersProperties ordersProperties;
    private OrdersTableModel ordersTableModel;
    private OrdersTableComponent tableComponent;

    /**
     * Only this combo's value is sent with a request; the other five filter rows that have already
     * arrived.
     */
    private SimpleFilterComboBox productFilter;
    private SimpleFilterComboBox actionFilter;
    private SimpleFilterComboBox orderTypeFilter;
    private SimpleFilterComboBox statusFilter;
    private SimpleFilterComboBox durationFilter;
    private SimpleFilterComboBox securityFilter;

    /**
     * Saved filter ids waiting for their combos to be filled; set by setPropertiesAdditional and
     * cleared as soon as selectFilterValue has been given them.
     */
    private String pendingActionFilter;
    private String pendingOrderTypeFilter;
    private String pendingStatusFilter;
    private String pendingDurationFilter;
    private String pendingSecurityFilter;

    private boolean restoring = false;
    /**
     * Last successful answer, null until the first one arrives; it is kept so that any combo
     * change can re-filter without a new request.
     */
    private BamlOrderStatusData orderStatusData;

    public OrdersPad(final LiveChartState session,
                     final LCSessionProperties properties) {
        super(session, messages.getString("comp.orders.title"), properties);
    }

    @Override
    protected FieldSetUtil getFieldSetUtil() {
        return FieldSetManager.getFieldSetUtil(BamlFieldSetConstants.ordersType);
    }

    @Override
    protected final BamlCommonProperties createProperties() {
        ordersProperties = new OrdersProperties();
        return ordersProperties;
    }

    @Override
    protected final BamlCommonTableModel createTableModel() {
        // Reads ordersProperties, so createProperties must already have run; the starting columns
        // come from the default field set.
        ordersTableModel = new OrdersTableModel(ordersProperties, fieldSetUtil.getDefaultFieldSet().getActiveFields());
        return ordersTableModel;
    }

    @Override
    protected final BamlCommonTableComponent createTableComponent() {
        // Needs both ordersProperties and ordersTableModel, so it must follow createProperties and
        // createTableModel.
        tableComponent = new OrdersTableComponent(ordersProperties, ordersTableModel);
        return tableComponent;
    }

    @Override
    protected final FilterPanel createFilterPanel() {
        // The values of these filters are cast to BamlProductType in loadData, so OrdersFilters
        // must supply values of that type.
        productFilter = new SimpleFilterComboBox(OrdersFilters.filters, OrdersFilters.allFilter);
        productFilter.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent e) {
                // While processing is off, refreshRecords returns at once, so emptying and
                // reselecting the two combos does not re-filter rows over and over.
                setShouldProcessRequestData(false);
                actionFilter.removeAllItemsExceptFirst();
                actionFilter.setSelectedItem(FilterDisplay.all);
                orderTypeFilter.removeAllItemsExceptFirst();
                orderTypeFilter.setSelectedItem(FilterDisplay.all);
                setShouldProcessRequestData(true);
                refreshPad2();
            }
        });
        // One listener is shared by the five client-side combos, so any change re-filters the
        // current orderStatusData and makes no new request.
        final ActionListener actionListener = new ActionListener() {
            public final void actionPerformed(final ActionEvent e) {
                refreshRecords();
            }
        };
        // Each combo starts with only the "all" entry; fillFilters adds the values found in each
        // answer.
        this.actionFilter = new SimpleFilterComboBox(new FilterDisplay[]{FilterDisplay.all}, FilterDisplay.all);
        this.actionFilter.addActionListener(actionListener);
        this.orderTypeFilter = new SimpleFilterComboBox(new FilterDisplay[]{FilterDisplay.all}, FilterDisplay.all);
        this.orderTypeFilter.addActionListener(actionListener);
        this.statusFilter = new SimpleFilterComboBox(new FilterDisplay[]{FilterDisplay.all}, FilterDisplay.all);
        this.statusFilter.addActionListener(actionListener);
        this.durationFilter = new SimpleFilterComboBox(new FilterDisplay[]{FilterDisplay.all}, FilterDisplay.all);
        this.durationFilter.addActionListener(actionListener);
        this.securityFilter = new SimpleFilterComboBox(new FilterDisplay[]{FilterDisplay.all}, FilterDisplay.all);
        this.securityFilter.addActionListener(actionListener);
        final FilterPanel filterPanel = super.createFilterPanel();
        final LCLabel productLabel = new LCLabel(messages.getString("comp.orders.product"));
        final LCLabel actionLabel = new LCLabel(messages.getString("comp.orders.action").concat(":"));
        final LCLabel symbolLabel = new LCLabel(messages.getString("common.security").concat(":"));
        final LCLabel orderTypeLabel = new LCLabel(messages.getString("comp.orders.ordertype").concat(":"));
        final LCLabel orderStatusLabel = new LCLabel(messages.getString("comp.orders.orderstatus").concat(":"));
        final LCLabel durationLabel = new LCLabel(messages.getString("comp.orders.duration").concat(":"));
        // Widths are equalized per label group so that the combos in each group line up.
        GuiUtil.equalizeWidths(new LCLabel[]{productLabel, actionLabel, symbolLabel});
        GuiUtil.equalizeWidths(new LCLabel[]{orderTypeLabel, orderStatusLabel, durationLabel});
        // Product, action and security share first index 0, and order type, status and duration
        // share index 1, matching the two label groups equalized above.
        filterPanel.addComponentsPanel(new Component[]{productLabel, productFilter}, 0, 0, 1, 1);
        filterPanel.addComponentsPanel(new Component[]{actionLabel, actionFilter}, 0, 1, 1, 1);
        filterPanel.addComponentsPanel(new Component[]{symbolLabel, securityFilter}, 0, 2, 1, 1);
        filterPanel.addComponentsPanel(new Component[]{orderTypeLabel, orderTypeFilter}, 1, 0, 1, 1);
        filterPanel.addComponentsPanel(new Component[]{orderStatusLabel, statusFilter}, 1, 1, 1, 1);
        filterPanel.addComponentsPanel(new Component[]{durationLabel, durationFilter}, 1, 2, 1, 1);
        return filterPanel;
    }

    @Override
    protected final void initializeUI() {
        // The facet is taken from LiveChartState.getInstance() and not from the session passed to
        // the constructor.
        this.orderStatusSession = (BamlOrderStatusSession) LiveChartState.getInstance().getSession().getFacet(BamlOrderStatusSession.class);
        this.orderStatusSession.addListener(this, BamlOrderStatusData.class);
        this.orderStatusSession.addListener(this, BamlOrderDetailsData.class);
        this.orderStatusSession.addListener(this, BamlEquityOrderResponse.class);
        this.orderStatusSession.addListener(this, BamlAmendEquityOrderResponse.class);
        this.orderStatusSession.addListener(this, BamlMFOrderResponse.class);
        this.orderStatusSession.addListener(this, BamlOptionOrderResponse.class);
        this.orderStatusSession.addListener(this, BamlAmendOptionOrderResponse.class);
        // The filters stay disabled until the first answer; opinionInfoReceived enables them again
        // on success or on error.
        this.filterPanel.setChildrenEnabled(false);
    }

    @Override
    protected Component getFilterFieldToFocus() {
        return this.productFilter;
    }

    @Override
    protected String getFilterFieldsTooltipValue() {
        // Builds one "label: value" line per filter, with the value in bold and a line break after
        // each, in the order product, action, order type, status, duration, security.
        return new StringBuilder().append(messages.getString("comp.orders.product")).append(": ").append("<b>").append(this.productFilter.getSelectedFilter()).append("</b><br>").append(messages.getString("comp.orders.action")).append(": ").append("<b>").append(this.actionFilter.getSelectedFilter()).append("</b><br>").append(messages.getString("comp.orders.ordertype")).append(": ").append("<b>").append(this.orderTypeFilter.getSelectedFilter()).append("</b><br>").append(messages.getString("comp.orders.orderstatus")).append(": ").append("<b>").append(this.statusFilter.getSelectedFilter()).append("</b><br>").append(messages.getString("comp.orders.duration")).append(": ").append("<b>").append(this.durationFilter.getSelectedFilter()).append("</b><br>").append(messages.getString("common.security")).append(": ").append("<b>").append(this.securityFilter.getSelectedFilter()).append("</b><br>").toString();
    }

    @Override
    protected final void loadData(final boolean skipCache) {
        final BamlAccountBaseItem accountItem = this.getAccountItem();
        // With no account chosen, the pad only shows the prompt and makes no request.
        if (accountItem == null) {
            this.showSelectAccount();
        } else {
            // Filters are disabled and rows cleared while the request is pending;
            // opinionInfoReceived re-enables the filters.
            this.filterPanel.setChildrenEnabled(false);
            this.ordersTableModel.clearRows();
            this.showMessage(messages.getLocalString("downloading"), false, true);
            this.showStatus(1);
            String accountIndex = "";
            // A category is expanded by accountManager into the indexes of its accounts; a single
            // account's index is turned into a string by appending it to the empty string.
            if ("Category".equals(accountItem.getType())) {
                accountIndex = accountManager.getAccountIndexes(accountItem.getIndex());
            } else {
                accountIndex += accountItem.getIndex();
            }
            // The returned id is stored so that opinionInfoReceived accepts only the answer to
            // this request; all session types are asked for and skipCache is passed through
            // unchanged.
            this.setRequestID(this.orderStatusSession.requestOrderStatuses(accountIndex, (BamlProductType) this.productFilter.getSelectedFilter().getValue(), BamlSessionType.ALL, skipCache));
        }
    }

    @Override
    public final boolean activate() {
        final boolean ret = super.activate();
        return ret;
    }

    private void refreshRecords() {
        // Returns without touching the table while processing is switched off, so combos can be
        // changed in code without filtering midway.
        if (!this.shouldProcessRequestData) {
            return;
        }
        final ArrayList vec = new ArrayList();
        // A null answer or a null status list yields an empty table and the "nodata" message.
        if (this.orderStatusData != null && this.orderStatusData.getOrderStatuses() != null) {
            for (Object o : this.orderStatusData.getOrderStatuses()) {
                final BamlOrderStatus status = (BamlOrderStatus) o;
                // A row is kept only when it matches every combo not set to "all".
                if (isSelected(this.actionFilter, status.getAction()) && isSelected(this.orderTypeFilter, status.getOrderTypeName())
                        && isSelected(this.statusFilter, status.getStatusName()) && isSelected(this.durationFilter, status.getDuration())
                        && isSelected(this.securityFilter, status.getSecuritySymbol())) {
                    // Each match is wrapped in a BamlResearchReport, the record type that the
                    // table model, the context menu and the details dialog read; for example, with
                    // action set to "Buy" and the rest at "all", a Buy row is kept and a Sell row
                    // is dropped.
                    vec.add(new BamlResearchReport(status));
                }
            }
        }

        // Rows are replaced wholesale, then the table is shown only if at least one row survived.
        this.ordersTableModel.clearRows();
        this.ordersTableModel.addRows(vec);
        if (this.ordersTableModel.hasRows()) {
            this.showContent();
        } else {
            this.showMessage(messages.getLocalString("nodata"), false, false);
        }
    }

    private static boolean isSelected(final SimpleFilterComboBox box, final String value) {
        final FilterDisplay filter = box.getSelectedFilter();
        // A null selection or "all" passes every row; otherwise the filter value must equal the
        // row's field, so a row whose field is null fails any specific selection.
        return filter == null || filter == FilterDisplay.all || filter.getValue().equals(value);
    }

    /**
     * Adds each value of the order statuses that its combo lacks, then selects the filters that
     * setPropertiesAdditional left pending. Processing is off meanwhile, so one refresh follows.
     */
    private void fillFilters() {
        // Needs orderStatusData to be set; it is called only from opinionInfoReceived, right after
        // the answer is stored.
        this.setShouldProcessRequestData(false);
        if (this.orderStatusData.getOrderStatuses() != null) {
            for (Object o : this.orderStatusData.getOrderStatuses()) {
                final BamlOrderStatus status = (BamlOrderStatus) o;
                // Values accumulate across answers, because only missing ones are added; only a
                // product change empties the action and order type combos.
                addFilterValue(this.actionFilter, status.getAction());
                addFilterValue(this.orderTypeFilter, status.getOrderTypeName());
                addFilterValue(this.statusFilter, status.getStatusName());
                addFilterValue(this.durationFilter, status.getDuration());
                addFilterValue(this.securityFilter, status.getSecuritySymbol());
            }
        }
        // Pending ids are applied after the values are added, so that an id saved earlier can be
        // found among them.
        this.selectFilterValue(this.actionFilter, this.pendingActionFilter);
        this.pendingActionFilter = null;
        this.selectFilterValue(this.orderTypeFilter, this.pendingOrderTypeFilter);
        this.pendingOrderTypeFilter = null;
        this.selectFilterValue(this.statusFilter, this.pendingStatusFilter);
        this.pendingStatusFilter = null;
        this.selectFilterValue(this.durationFilter, this.pendingDurationFilter);
        this.pendingDurationFilter = null;
        this.selectFilterValue(this.securityFilter, this.pendingSecurityFilter);
        this.pendingSecurityFilter = null;
        this.setShouldProcessRequestData(true);
    }

    /**
     * The value is its own id, as getCopyOutProperties saves it and selectFilterValue finds it.
     */
    private static void addFilterValue(final SimpleFilterComboBox box, final String value) {
        // Null or empty values are skipped, and so are duplicates by id, so "Buy" appearing in ten
        // rows is added once.
        if (!CommonUtils.isEmpty((Object) value) && FilterDisplay.findById(box.getFilters(), value) == null) {
            box.addItem(new FilterDisplay(value, null, value));
        }
    }

    /**
     * Takes the order statuses answering this pad's own request; an order placed, amended or
     * cancelled elsewhere makes the pad list its orders again.
     */
    public final void opinionInfoReceived(final OpinionInfoEvent event) {
        // The cast assumes that every event delivered here has a BamlSoapResponseBean as its
        // source.
        final BamlSoapResponseBean reply = (BamlSoapResponseBean) event.getSource();
        if (reply instanceof BamlOrderStatusData) {
            // Answers to any other request id are ignored, such as those made for another pad.
            if (!this.isMyRequest(event.getRequestId())) {
                return;
            }
            this.setRequestID(-1);
            // The filters are re-enabled before the error check, so the user can still change the
            // product after a failed request.
            this.filterPanel.setChildrenEnabled(true);
            if (reply.isErrorResponse()) {
                this.showMessage(reply.getErrorMessage(), false, false);
                this.showStatus(2);
                return;
            }
            // Stored before fillFilters, which reads it.
            this.orderStatusData = (BamlOrderStatusData) reply;
            this.fillFilters();
            this.showStatus(0);
            this.refreshRecords();
        } else if (!reply.isErrorResponse() && (!(reply instanceof BamlOrderDetailsData)
                || "CancelOrder".equals(((BamlOrderDetailsData) reply).getResponseType()))) {
            // For example, a successful equity or option order response triggers a refresh, an
            // order-details answer triggers one only when its response type is "CancelOrder", and
            // any error response triggers nothing.
            this.refresh(true);
        }
    }

    @Override
    protected final void addContextMenuItems(final LCPopupMenu menu, final TableCoords tableCoords) {
        BamlResearchReport record;
        // No items are added when the click is outside the rows or the row has no record.
        if (tableCoords != null && (record = (BamlResearchReport) this.ordersTableModel.getRecord(tableCoords.row)) != null) {
            final BamlOrderStatus orderStatus = record.getOrderStatus();
            final String orderExecutionNumber = orderStatus.getOrderExecutionNumber();
            final boolean hasExpired = orderStatus.isExpiry();
            menu.addSeparator();
            // The whole order submenu is disabled when the order has no execution number.
            menu.addSubmenu("order", messages.getString("comp.orders.order"), (Icon) null).setEnabled(!CommonUtils.isEmpty((Object) orderExecutionNumber));
            menu.addSubmenuItem("order", messages.getString("comp.orders.vieworder"), null, -1, new Command() {
                public final void execute() {
                    OrdersPad.this.tableComponent.showOrderDetails(record);
                }
            });
            menu.addSubmenuSeparator("order");
            // Cancel, amend and extend are each disabled for an expired order, so an expired but
            // cancel-eligible order still shows cancel greyed out; extend also needs the GTC
            // renewal indicator.
            menu.addSubmenuItem("order", messages.getString("comp.orders.cancelorder"), null, -1, new Command() {
                public final void execute() {
                    final CancelPreviewOrderDialog dialogCancelPreview = new CancelPreviewOrderDialog(record, OrdersPad.this.ordersProperties);
                    dialogCancelPreview.openDialog(OrdersPad.this);
                }
            }).setEnabled(!hasExpired && orderStatus.isCancelEligible());
            menu.addSubmenuItem("order", messages.getString("comp.orders.amendorder"), null, -1, new Command() {
                public final void execute() {
                    // Amending hands the status to BamlPadUtils.updateOrderStatus instead of
                    // opening a dialog in this pad.
                    BamlPadUtils.updateOrderStatus(orderStatus);
                }
            }).setEnabled(!hasExpired && orderStatus.isAmendEligible());
            menu.addSubmenuItem("order", messages.getString("comp.orders.extendorder"), null, -1, new Command() {
                public final void execute() {
                    final ExtendPreviewOrderDialog dialogExtendPreview = new ExtendPreviewOrderDialog(record, OrdersPad.this.ordersProperties);
                    dialogExtendPreview.openDialog(OrdersPad.this);
                }
            }).setEnabled(!hasExpired && orderStatus.isGtcRenewalInd());
            menu.addSeparator();
        }
    }

    @Override
    public final void dispose() {
        // Must mirror the seven registrations in initializeUI, type for type.
        this.orderStatusSession.removeListener(this, BamlOrderStatusData.class);
        this.orderStatusSession.removeListener(this, BamlOrderDetailsData.class);
        this.orderStatusSession.removeListener(this, BamlEquityOrderResponse.class);
        this.orderStatusSession.removeListener(this, BamlAmendEquityOrderResponse.class);
        this.orderStatusSession.removeListener(this, BamlMFOrderResponse.class);
        this.orderStatusSession.removeListener(this, BamlOptionOrderResponse.class);
        this.orderStatusSession.removeListener(this, BamlAmendOptionOrderResponse.class);
        super.dispose();
    }

    @Override
    public LCSessionProperties getProperties() {
        final LCSessionProperties props = super.getProperties();
        // The double-click action keys are dropped because this pad turns those actions off, as
        // setPropertiesAdditional and OrdersPropertiesDialog also do.
        props.remove("enableaccdoubleclickaction");
        props.remove("accdoubleclickaction");
        props.remove("enablesymdoubleclickaction");
        props.remove("symdoubleclickaction");
        // A column of -1 means none is set; dscol and dsdes are written only when one is, and
        // setPropertiesAdditional reads them back.
        if (this.ordersProperties.doubleClickColumn != -1) {
            props.setInt("dscol", this.ordersProperties.doubleClickColumn);
            props.setBoolean("dsdes", this.ordersProperties.doubleClickDescending);
        }
        return props;
    }

    @Override
    public LCSessionProperties getCopyOutProperties() {
        final LCSessionProperties props = super.getCopyOutProperties();
        // Each selection is saved by id; the product id is restored through
        // OrdersFilters.findFilter and the others through selectFilterValue.
        props.setProperty("filter.product", this.productFilter.getSelectedFilter().getId());
        props.setProperty("filter.action", this.actionFilter.getSelectedFilter().getId());
        props.setProperty("filter.type", this.orderTypeFilter.getSelectedFilter().getId());
        props.setProperty("filter.status", this.statusFilter.getSelectedFilter().getId());
        props.setProperty("filter.duration", this.durationFilter.getSelectedFilter().getId());
        props.setProperty("filter.security", this.securityFilter.getSelectedFilter().getId());
        return props;
    }

    @Override
    protected void setPropertiesAdditional(final LCSessionProperties props) {
        // The account and symbol double-click actions are forced off whatever the saved properties
        // say.
        this.ordersProperties.setAccountDoubleClickAction(false, null);
        this.ordersProperties.setSymbolDoubleClickAction(false, null);
        // dsdes is read only when dscol is present, and the current values serve as defaults.
        if (props.containsKey("dscol")) {
            this.ordersProperties.doubleClickColumn = props.getInt("dscol", this.ordersProperties.doubleClickColumn);
            this.ordersProperties.doubleClickDescending = props.getBoolean("dsdes", this.ordersProperties.doubleClickDescending);
        }
        // For example, properties with only filter.status set refreshRecords, so the status is
        // selected and the rows are filtered once; adding filter.product sets loadData, and the
        // status id then waits in its pending field.
        boolean loadData = false;
        boolean refreshRecords = false;
        // Processing is off while combos are set from the saved properties, so their listeners do
        // not filter rows.
        this.setShouldProcessRequestData(false);
        if (props.containsKey("filter.product")) {
            // An id that OrdersFilters does not know gives null, leaving the product unchanged and
            // causing no request.
            final FilterDisplay filter = OrdersFilters.findFilter(props.getProperty("filter.product", null));
            if (filter != null) {
                this.productFilter.setSelectedItem(filter);
                loadData = true;
            }
        }
        if (props.containsKey("filter.action")) {
            this.pendingActionFilter = props.getProperty("filter.action", null);
            if (this.pendingActionFilter != null) {
                refreshRecords = true;
            }
        }
        if (props.containsKey("filter.type")) {
            this.pendingOrderTypeFilter = props.getProperty("filter.type", null);
            if (this.pendingOrderTypeFilter != null) {
                refreshRecords = true;
            }
        }
        if (props.containsKey("filter.status")) {
            this.pendingStatusFilter = props.getProperty("filter.status", null);
            if (this.pendingStatusFilter != null) {
                refreshRecords = true;
            }
        }
        if (props.containsKey("filter.duration")) {
            this.pendingDurationFilter = props.getProperty("filter.duration", null);
            if (this.pendingDurationFilter != null) {
                refreshRecords = true;
            }
        }
        if (props.containsKey("filter.security")) {
            this.pendingSecurityFilter = props.getProperty("filter.security", null);
            if (this.pendingSecurityFilter != null) {
                loadData = true;
            }
        }
        this.setShouldProcessRequestData(true);
        // When a request is made, the pending filters are not applied here and stay in the pending
        // fields until its answer fills the combos. Otherwise each is applied, cleared, and followed
        // by one refresh.
        if (loadData) {
            this.refresh(true);
        } else if (refreshRecords) {
            this.selectFilterValue(this.actionFilter, this.pendingActionFilter);
            this.pendingActionFilter = null;
            this.selectFilterValue(this.orderTypeFilter, this.pendingOrderTypeFilter);
            this.pendingOrderTypeFilter = null;
            this.selectFilterValue(this.statusFilter, this.pendingStatusFilter);
            this.pendingStatusFilter = null;
            this.selectFilterValue(this.durationFilter, this.pendingDurationFilter);
            this.pendingDurationFilter = null;
            this.selectFilterValue(this.securityFilter, this.pendingSecurityFilter);
            this.pendingSecurityFilter = null;
            this.refreshRecords();
        }
    }

    @Override
    protected boolean isAutoRefreshEnabled() {
        return true;
    }

    @Override
    public final BorderPrintInfo getBorderPrintInfo() {
        final BamlAccountBaseItem base = this.getAccountItem();
        // Headings and values are built in the same order, heading i beside value i; the first
        // heading uses the account item's type, lower-cased, as a message key, or "account" with a
        // blank value when no account is chosen.
        final String[] headings = {messages.getLocalString((base != null) ? base.getType().toLowerCase() : "account"), messages.getLocalString("heading"), messages.getString("comp.orders.product"), messages.getString("comp.orders.action"), messages.getString("comp.orders.ordertype"), messages.getString("comp.orders.orderstatus"), messages.getString("comp.orders.duration"), messages.getString("common.security")};
        final String[] values = {(base != null) ? base.getName() : "", this.fieldSetDropDown.getText(), this.productFilter.getSelectedFilter().toString(), this.actionFilter.getSelectedFilter().toString(), this.orderTypeFilter.getSelectedFilter().toString(), this.statusFilter.getSelectedFilter().toString(), this.durationFilter.getSelectedFilter().toString(), this.securityFilter.getSelectedFilter().toString()};
        final BorderPrintInfo borderPrintInfo;
        (borderPrintInfo = new BorderPrintInfo()).setHeaderTitle(this.getPadInfo().getLabel());
        borderPrintInfo.addKeyValues(headings, values);
        return borderPrintInfo;
    }

    @Override
    public final void showProperties() {
        // The dialog also gets the table component, so the settings it changes can reach the
        // table.
        final OrdersPropertiesDialog propDialog = new OrdersPropertiesDialog(this, this.ordersProperties, this.tableComponent);
        propDialog.showDialog(this);
    }

    @Override
    public Collection getAccountContextFields() {
        return OrdersPad.accountContextFields;
    }

    @Override
    public Collection getAccountContextActions() {
        return OrdersPad.accountContextActions;
    }

    @Override
    public Collection getSymbolContextFields() {
        return OrdersPad.symbolContextFields;
    }

    @Override
    public Collection getSymbolContextActions() {
        return OrdersPad.symbolContextActions;
    }
}
