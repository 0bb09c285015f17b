/*
 * Supplies a shared base for table pads that show rows of account and symbol data. It adds a
 * field-set drop-down, an optional filter panel and a refresh button to the title bar, a
 * right-click context menu, and optional timed auto refresh. Subclasses supply the field set
 * helper, style properties, table model, table component and data loading. The constructor calls
 * those factories in that order and then applies the saved pad properties. Style, column, sort,
 * lock and click-action settings pass between BamlCommonProperties, the table and
 * LCSessionProperties through getProperties and setProperties. The requestID field holds -1 when
 * no request is tracked, and auto refresh fires only while it is -1.
 */
package com.lanvofen.livecharts.cobrand.baml.common;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPad;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.common.FilterPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.SimpleFilterComboBox;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.print.table.LockedColumnsVirtualTable;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.FilterDisplay;
import com.lanvofen.livecharts.utils.fieldset.FieldSetChooser;
import com.lanvofen.livecharts.utils.fieldset.FieldSetDropDown;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public abstract class BamlCommonPad extends BamlPad implements OpinionInfoListener, BorderPrintInfoProvider, FieldSetChooser {
    protected final FieldSetUtil fieldSetUtil;
    /**
     * The same instance is handed to BamlCommonPropertiesDialog and changed in place by the
     * fit-to-window menu command and by setProperties.
     */
    BamlCommonProperties properties;
    private BamlCommonTableModel tableModel;
    BamlCommonTableComponent table;

    protected FieldSetDropDown fieldSetDropDown;
    protected FilterPanel filterPanel;
    protected SmallButton refreshButton;

    /**
     * -1 means no tracked request. refreshIfDue skips its refresh while any other value is held,
     * and showSelectAccount puts it back to -1.
     */
    int requestID = -1;
    /**
     * Created only when isAutoRefreshEnabled() is true, so it is null otherwise. Every use below
     * checks isAutoRefreshEnabled first.
     */
    private RefreshHandler refreshHandler;
    /**
     * When false, refresh still shows the downloading message if data is missing, but never calls
     * loadData.
     */
    public boolean shouldProcessRequestData;
    /**
     * Wall-clock milliseconds of the last timed refresh. Starting at -1 makes the first due check
     * pass as soon as a non-zero period is set.
     */
    long lastRefreshTime = -1;

    /**
     * The abstract factories run from inside this base constructor, before any subclass field
     * initializers have run, so overrides must not rely on subclass fields. setProperties comes
     * last because it reads the table, model, filter panel and refresh handler built above.
     */
    public BamlCommonPad(LiveChartState state, String padId, LCSessionProperties padProperties) {
        super(state, padId, padProperties);
        fieldSetUtil = getFieldSetUtil();
        properties = createProperties();
        tableModel = createTableModel();

        table = createTableComponent();
        setContentComponent(table);
        if (hasFilterPanel()) {
            // filterPanel is created only here. Later code dereferences it after checking
            // hasFilterPanel(), so an override of that hook must give the same answer every time.
            filterPanel = createFilterPanel();
            add(filterPanel, BorderLayout.NORTH);
        }

        // Switching field sets through this drop-down does not keep the current column widths and
        // will not accept an empty field set.
        fieldSetDropDown = new FieldSetDropDown(fieldSetUtil, table);
        fieldSetDropDown.setPreserveWidths(false);
        fieldSetDropDown.setAcceptEmptyFieldSet(false);
        titlebarPanel.add(fieldSetDropDown);
        if (filterPanel != null) {
            titlebarPanel.add(filterPanel.getToggleButton());
        }
        if (hasRefreshButton()) {
            refreshButton = new SmallButton(ResourceManager.refreshStateIcon);
            refreshButton.setToolTipText(messages.getText("common.refresh"));
            refreshButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    BamlCommonPad.this.refresh(true);
                }
            });
            titlebarPanel.add(refreshButton);
        }

        // Handles right-clicks (or the platform popup trigger) anywhere on the pad. It adjusts the
        // selection to the clicked cell, then builds and shows a fresh context menu at the
        // pointer.
        MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                    TableCoords coords = null;
                    if (table.isVisible()) {
                        coords = table.getTableCoords(e);
                        int row = coords.row;
                        int column = coords.column;
                        // Both coordinates are -1 when the click is outside any cell, so the
                        // selection is cleared.
                        if (row == -1 && column == -1) {
                            table.clearSelectionBoth();
                            table.repaint();
                        } else if (row != -1 && column != -1) {
                            // An already selected cell keeps its multi-cell selection, so actions
                            // apply to what the user had selected.
                            if (!table.isCellSelectedInModel(row, column)) {
                                table.selectCell(row, column, false, false);
                                table.repaint();
                            }
                        }
                    }
                    // coords stays null when the table is hidden. createContextMenu then skips the
                    // cell, symbol and lock sections.
                    JPopupMenu popup = createContextMenu(coords);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }

        };

        // Escape clears the selection in both table parts. Ctrl+B fits the column widths, the same
        // action as the Best fit menu item whose accelerator shows that key.
        KeyAdapter keyListener = new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        table.clearSelectionBoth();
                        return;

                    case KeyEvent.VK_B:
                        if (e.isControlDown()) {
                            table.distributeColumnWidths();
                        }
                        break;
                }
            }
        };
        // The same two listeners are attached to the pad panel, the locked part, the header and
        // the viewport, so clicks and keys behave alike wherever they land.
        panel.addMouseListener(mouseListener);
        table.addLockedMouseListener(mouseListener);
        table.addLockedKeyListener(keyListener);
        table.addHeaderMouseListeners(mouseListener);
        table.addHeaderKeyListener(keyListener);
        table.addHeaderMouseListener(mouseListener);
        table.addViewportKeyListener(keyListener);

        // The pad itself and each of the three table parts accept drops.
        addSelfDropTarget();
        addDropTarget(table);
        addDropTarget(table.getLockedTable());
        addDropTarget(table.getScrollTable());

        if (isAutoRefreshEnabled()) {
            // The period is read in seconds from the container's default session properties. A
            // missing key gives 0, which leaves timed refresh off until setProperties supplies an
            // "autorefresh" value.
            refreshHandler = new RefreshHandler(state.getLcPadContainer().getDefaultSessionProperties().getInt("baml.autorefresh", 0));
        }
        initializeUI();
        setShouldProcessRequestData(true);
        requestID = -1;
        // Until the account manager has collected its required data, a downloading message is
        // shown instead of rows.
        if (!accountManager.isRequiredDataCollected()) {
            showMessage(messages.getString("downloading"), false, true);
        }
        setProperties(padProperties);
    }

    protected abstract FieldSetUtil getFieldSetUtil();

    protected abstract BamlCommonProperties createProperties();

    protected abstract BamlCommonTableModel createTableModel();

    protected abstract BamlCommonTableComponent createTableComponent();

    protected abstract void initializeUI();

    /**
     * Hook: subclasses return false to omit the title-bar refresh button.
     */
    protected boolean hasRefreshButton() {
        return true;
    }

    /**
     * Hook: returning false means no filter panel, filter toggle, filter menu item or "fvisible"
     * property.
     */
    protected boolean hasFilterPanel() {
        return true;
    }

    /**
     * The default panel ignores its action and reset callbacks. It only forwards the tooltip text
     * and the field to focus to the overridable hooks below.
     */
    protected FilterPanel createFilterPanel() {
        return new FilterPanel(false, false) {
            @Override
            public final void onAction() {
            }

            @Override
            public final void resetFilter() {
            }

            @Override
            public final String getFilterFieldsTooltipValue() {
                return BamlCommonPad.this.getFilterFieldsTooltipValue();
            }

            @Override
            public final Component getFilterFieldToFocus() {
                return BamlCommonPad.this.getFilterFieldToFocus();
            }
        };
    }

    /**
     * Reports false when the pad has no filter panel.
     */
    public boolean isFilterVisible() {
        if (filterPanel != null && filterPanel.isVisible()) {
            return true;
        } else {
            return false;
        }
    }

    protected Component getFilterFieldToFocus() {
        return null;
    }

    protected String getFilterFieldsTooltipValue() {
        return null;
    }


    /**
     * Hook: auto refresh is off unless a subclass returns true. This gates creation and every use
     * of refreshHandler.
     */
    protected boolean isAutoRefreshEnabled() {
        return false;
    }

    protected void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    /**
     * Lets data callbacks compare an incoming id with the one last stored by setRequestID.
     */
    protected boolean isMyRequest(int requestID) {
        if (this.requestID == requestID) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Re-syncs the drop-down's shown selection after the model's field list changes.
     */
    protected final void refreshFieldSetDropDown() {
        if (fieldSetDropDown == null) {
            return;
        }
        fieldSetDropDown.refreshSelection();
    }

    protected BamlAccountBaseItem getAccountItemForRow(int row) {
        return tableModel.getAccountItem(row);
    }

    /**
     * Sections are added in a fixed order: cell-specific account or symbol actions, subclass
     * items, the field-set list, column locking for header clicks, extra subclass items, filter
     * and fit toggles, best fit, print, defaults and display properties.
     */
    protected final JPopupMenu createContextMenu(final TableCoords coords) {
        LCPopupMenu menu = new LCPopupMenu();
        if (coords != null) {
            ActiveField column = tableModel.getField(coords.column);
            if (column != null) {
                // Account fields are checked before symbol fields, so a column listed in both gets
                // only the account actions.
                if (CommonUtils.contains(getAccountContextFields(), column)) {
                    BamlAccountBaseItem item = getAccountItemForRow(coords.row);
                    BamlPadUtils.addAccountMenuItems(menu, item, getAccountContextActions());
                } else if (CommonUtils.contains(getSymbolContextFields(), column)) {
                    String sym = tableModel.getSymbol(coords.row);
                    BamlProductType productType = tableModel.getProductType(coords.row);
                    PositionType positionType = tableModel.getPositionType(coords.row);
                    BamlPadUtils.addSymbolMenuItems(menu, sym, tableModel.getAccountItemForSymbolActions(coords.row), getSymbolContextActions(), productType, positionType);
                }
            }
        }
        addContextMenuItems(menu, coords);
        menu.addSeparator();

        fieldSetDropDown.populatePopupMenu(menu);

        //Lock Columns
        if (coords != null && coords.row == -1 && coords.column != -1) {
            if (table.getLockedColumnsCount() - 1 != coords.column) {
                menu.addMenuItem(messages.getString("setlastlockcolumn"), null, -1, new Command() {
                    public final void execute() {
                        table.setLockedColumnsCount(coords.column + 1);
                    }
                });
            }
            // Clearing is offered only when at least one column is locked.
            if (table.getLockedColumnsCount() != 0) {
                menu.addMenuItem(messages.getString("clearlockcolumn"), null, -1, new Command() {
                    public final void execute() {
                        table.setLockedColumnsCount(0);
                    }
                });
            }
            menu.addSeparator();
        }
        addExtraMenuItems(menu);
        menu.addSeparator();

        //Filter
        if (hasFilterPanel()) {
            // The check mark reflects the panel's visibility when the menu is built.
            menu.addCheckboxMenuItem(messages.getText("common.filter"), null, -1, isFilterVisible(), new Command() {
                public final void execute() {
                    filterPanel.toggleVisible();
                }
            });
        }

        // The toggle flips the shared flag and restyles at once. The new value is persisted only
        // when getProperties next runs.
        menu.addCheckboxMenuItem(messages.getText("common.fittowindow"), null, -1, properties.fitToWindow, new Command() {
            public final void execute() {
                properties.fitToWindow = !properties.fitToWindow;
                table.applyStyle();
            }
        });
        // Best fit is offered only while the table is visible, so the hidden-table case needs no
        // guard.
        if (table.isVisible()) {
            JMenuItem menuItem = menu.addMenuItem(messages.getString("bestfit"), null, -1, new Command() {
                public final void execute() {
                    table.distributeColumnWidths();
                }
            });
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK));
        }

        menu.addPrintMenu(this);

        if (!isPrintable()) {
            menu.addSeparator();
        }
        menu.addDefaultsMenu(this);
        menu.addSeparator();
        menu.addDisplayPropsMenu(this);

        return menu;
    }

    protected void addContextMenuItems(LCPopupMenu menu, TableCoords coords) {
    }

    protected void addExtraMenuItems(LCPopupMenu menu) {
    }

    @Override
    public boolean usesAccountChooser() {
        return true;
    }

    @Override
    public boolean isAccountLinkable() {
        return true;
    }

    @Override
    public void dispose() {
        super.dispose();
        fieldSetDropDown.dispose();
        table.finishLayout();
        if (isAutoRefreshEnabled()) {
            refreshHandler.schedule();
        }
    }

    @Override
    public boolean activate() {
        boolean activated = super.activate();
        if (activated)
        {
            refreshFieldSetDropDown();
            // A period of 0 means auto refresh is off. Otherwise the handler is registered with
            // the period in milliseconds and checked once at once, so a pad reactivated after a
            // long pause refreshes without waiting a full period.
            if (isAutoRefreshEnabled() && refreshHandler.refreshPeriod != 0) {
                refreshHandler.timer.addListener(refreshHandler, refreshHandler.refreshPeriod);
                refreshHandler.refreshIfDue();
            }
        }
        return activated;
    }

    @Override
    public final void hibernate() {
        // Stops timer ticks while hibernated. activate registers the handler again.
        super.hibernate();
        if (isAutoRefreshEnabled()) {
            refreshHandler.schedule();
        }
    }

    @Override
    public LCSessionProperties getProperties() {
        LCSessionProperties props = super.getProperties();
        props.setFont("font", properties.font);
        props.setColor("bg", properties.background);
        props.setColor("lbg", properties.labelBackground);
        props.setColor("fg", properties.foreground);
        props.setColor("sbg", properties.selectedBackground);
        props.setBoolean("ar", properties.alternateRows);
        props.setInt("af", properties.alternateFill);
        props.setColor("abg", properties.alternateBackground);
        props.setColor("labg", properties.labelAlternateBackground);
        props.setBoolean("gh", properties.gridHorizontal);
        props.setBoolean("gv", properties.gridVertical);
        props.setColor("gc", properties.gridColor);
        props.setBoolean("fit", properties.fitToWindow);
        props.setInt("headerview", properties.headerView);
        props.setProperty("widths", table.getColumnWidthsAsString());
        props.setProperty("fields", tableModel.getFieldsAsString());
        props.setInt("locked", table.getLockedColumnsCount());
        if (hasFilterPanel()) {
            props.setBoolean("fvisible", filterPanel.isVisible());
        }

        //sort
        int sortColumn = tableModel.getSortColumnIndex();
        // A negative index means the table is unsorted, and both sort keys are then left out.
        if (sortColumn >= 0) {
            props.setInt("scol", sortColumn);
            props.setBoolean("sdes", tableModel.isSortDescending());
        }

        // Click-action keys are written only when the pad has both context fields and context
        // actions.
        if (hasAccountContextActions()) {
            props.setBoolean("enableaccsingleclickaction", properties.accountSingleClickEnabled);
            props.setProperty("accsingleclickaction", properties.accountSingleClickAction);
            props.setBoolean("enableaccdoubleclickaction", properties.accountDoubleClickEnabled);
            // A null double-click action is written as an empty string.
            props.setProperty("accdoubleclickaction", (properties.accountDoubleClickAction != null ? properties.accountDoubleClickAction : ""));
        }
        if (hasSymbolContextActions()) {
            props.setBoolean("enablesymsingleclickaction", properties.symbolSingleClickEnabled);
            props.setProperty("symsingleclickaction", properties.symbolSingleClickAction);
            props.setBoolean("enablesymdoubleclickaction", properties.symbolDoubleClickEnabled);
            props.setProperty("symdoubleclickaction", (properties.symbolDoubleClickAction != null ? properties.symbolDoubleClickAction : ""));
        }
        return props;
    }

    @Override
    public void setProperties(LCSessionProperties props) {
        super.setProperties(props);
        if (props.containsKey("font")) {
            properties.font = props.getFont("font", properties.font);
        }
        if (props.containsKey("bg")) {
            properties.background = props.getColor("bg", properties.background);
        }
        if (props.containsKey("lbg")) {
            properties.labelBackground = props.getColor("lbg", properties.labelBackground);
        }
        if (props.containsKey("fg")) {
            properties.foreground = props.getColor("fg", properties.foreground);
        }
        if (props.containsKey("sbg")) {
            properties.selectedBackground = props.getColor("sbg", properties.selectedBackground);
        }
        if (props.containsKey("ar")) {
            properties.alternateRows = props.getBoolean("ar", properties.alternateRows);
        }
        if (props.containsKey("af")) {
            properties.alternateFill = props.getInt("af", properties.alternateFill);
        }
        if (props.containsKey("abg")) {
            properties.alternateBackground = props.getColor("abg", properties.alternateBackground);
        }
        if (props.containsKey("labg")) {
            properties.labelAlternateBackground = props.getColor("labg", properties.labelAlternateBackground);
        }
        if (props.containsKey("gc")) {
            properties.gridColor = props.getColor("gc", properties.gridColor);
        }
        if (props.containsKey("gh")) {
            properties.gridHorizontal = props.getBoolean("gh", properties.gridHorizontal);
        }
        if (props.containsKey("gv")) {
            properties.gridVertical = props.getBoolean("gv", properties.gridVertical);
        }
        if (props.containsKey("fit")) {
            properties.fitToWindow = props.getBoolean("fit", properties.fitToWindow);
        }
        if (props.containsKey("headerview")) {
            properties.headerView = props.getInt("headerview", properties.headerView);
        }
        if (props.containsKey("fields")) {
            // The field list is restored first so the widths, sort column and lock count below
            // apply to the restored columns.
            tableModel.setFieldsAsString(props.getProperty("fields"));
            refreshFieldSetDropDown();
        }
        if (props.containsKey("widths")) {
            table.setColumnWidthsFromString(props.getProperty("widths"));
        }
        // If only one of the two sort keys is present, the other falls back to the model's current
        // sort column or direction.
        if (props.containsKey("scol") || props.containsKey("sdes")) {
            int sortColumn = props.getInt("scol", tableModel.getSortColumnIndex());
            boolean descending = props.getBoolean("sdes", tableModel.isSortDescending());
            tableModel.setSortColumn(sortColumn, descending);
        }
        if (props.containsKey("locked")) {
            table.setLockedColumnsCount(props.getInt("locked", table.getLockedColumnsCount()));
        }

        if (hasFilterPanel()) {
            // A missing "fvisible" leaves visibility as it is and only refreshes the filter
            // tooltip. A present key with an unreadable value shows the panel.
            if (props.containsKey("fvisible")) {
                filterPanel.setVisible(props.getBoolean("fvisible", true));
            } else {
                filterPanel.refreshToolTip();
            }
        }
        if (hasAccountContextActions()) {
            // Enabled flag and action are set as a pair, with each missing half keeping its
            // current value.
            if (props.containsKey("enableaccsingleclickaction") || props.containsKey("accsingleclickaction")) {
                properties.setAccountSingleClickAction(props.getBoolean("enableaccsingleclickaction", properties.accountSingleClickEnabled), props.getProperty("accsingleclickaction", properties.accountSingleClickAction));
            }
            if (props.containsKey("enableaccdoubleclickaction") || props.containsKey("accdoubleclickaction")) {
                properties.setAccountDoubleClickAction(props.getBoolean("enableaccdoubleclickaction", properties.accountDoubleClickEnabled), props.getProperty("accdoubleclickaction", properties.accountDoubleClickAction));
            }
        }
        if (hasSymbolContextActions()) {
            if (props.containsKey("enablesymsingleclickaction") || props.containsKey("symsingleclickaction")) {
                properties.setSymbolSingleClickAction(props.getBoolean("enablesymsingleclickaction", properties.symbolSingleClickEnabled), props.getProperty("symsingleclickaction", properties.symbolSingleClickAction));
            }
            if (props.containsKey("enablesymdoubleclickaction") || props.containsKey("symdoubleclickaction")) {
                properties.setSymbolDoubleClickAction(props.getBoolean("enablesymdoubleclickaction", properties.symbolDoubleClickEnabled), props.getProperty("symdoubleclickaction", properties.symbolDoubleClickAction));
            }
        }
        // Subclass hook for their own keys. It runs after the shared keys and before colors are
        // applied.
        setPropertiesAdditional(props);

        // The value is in seconds. A missing value reads as -1, which setRefreshPeriod ignores.
        if (props.containsKey("autorefresh") && isAutoRefreshEnabled()) {
            refreshHandler.setRefreshPeriod(props.getInt("autorefresh", -1));
        }
        // Applied last so every restored color, font and grid setting reaches the pad, filter
        // label and table in one pass.
        applyColors();
    }

    protected abstract void setPropertiesAdditional(LCSessionProperties props);

    @Override
    public void showProperties() {
        // The dialog edits the same properties object this pad uses.
        BamlCommonPropertiesDialog dialog = new BamlCommonPropertiesDialog(this, properties, table);
        dialog.showDialog(this);
    }

    @Override
    public final void printPad() {
        // Prints a virtual copy of the table that keeps the locked columns. This pad serves as the
        // border info provider, so the page header comes from getBorderPrintInfo.
        LockedColumnsVirtualTable vt = new LockedColumnsVirtualTable(table);
        vt.setBorderPrintInfoProvider(this);
        printTable(vt);
    }

    /**
     * The printed header carries the pad label and one key/value pair: the heading text and the
     * name shown by the field-set drop-down.
     */
    public BorderPrintInfo getBorderPrintInfo() {
        String[] header = {messages.getString("heading")};
        String[] content = {fieldSetDropDown.getText()};
        BorderPrintInfo info = new BorderPrintInfo();
        info.setHeaderTitle(getPadInfo().getLabel());
        info.addKeyValues(header, content);
        return info;
    }

    /**
     * Pushes background, foreground and font to the pad's label area and the filter label, then
     * restyles the table.
     */
    public final void applyColors() {
        setBackground(properties.background);
        setLabelStyle(properties.foreground, properties.font);
        if (hasFilterPanel()) {
            filterPanel.applyLabelColor();
        }
        table.applyStyle();
    }

    /**
     * Called back as a FieldSetChooser, so only the drop-down selection needs syncing.
     */
    public final void choose() {
        refreshFieldSetDropDown();
    }

    /**
     * The four context getters return null by default, which disables both the context menu
     * actions and the click-action properties. Subclasses override them to supply fields and
     * actions.
     */
    public Collection getAccountContextFields() {
        return null;
    }

    public Collection getAccountContextActions() {
        return null;
    }

    public Collection getSymbolContextFields() {
        return null;
    }

    public Collection getSymbolContextActions() {
        return null;
    }

    /**
     * True only when both collections are non-null and non-empty. A pad with fields but no
     * actions, or the reverse, saves and loads no account click settings.
     */
    public final boolean hasAccountContextActions() {
        Collection accountFields = getAccountContextFields();
        Collection accountActions = getAccountContextActions();
        return accountFields != null && accountFields.size() > 0 && accountActions != null && accountActions.size() > 0;
    }


    public final boolean hasSymbolContextActions() {
        Collection symbolFields = getSymbolContextFields();
        Collection symbolActions = getSymbolContextActions();
        return symbolFields != null && symbolFields.size() > 0 && symbolActions != null && symbolActions.size() > 0;
    }


    protected void setShouldProcessRequestData(boolean shouldProcessRequestData) {
        this.shouldProcessRequestData = shouldProcessRequestData;
    }


    @Override
    public void refresh(boolean refreshSpecialData) {
        if (!accountManager.isRequiredDataCollected()) {
            showMessage(messages.getString("downloading"), false, true);
            return;
        }
        if (shouldProcessRequestData) {
            loadData(refreshSpecialData);
        }
    }

    protected abstract void loadData(boolean refreshSpecialData);

    @Override
    public void showSelectAccount() {
        // Forgets any tracked request so auto refresh can run again for the newly chosen account.
        super.showSelectAccount();
        requestID = -1;
    }

    /**
     * Selects the entry whose value equals filterValue, or the first entry when nothing matches. A
     * null filterValue leaves the box unchanged.
     */
    protected final void selectFilterValue(SimpleFilterComboBox box, Object filterValue) {
        if (filterValue != null) {
            FilterDisplay selection = (FilterDisplay) box.getItemAt(0);
            FilterDisplay[] displays = box.getFilters();
            for (int i = 0; i < displays.length; i++) {
                Object value = displays[i].getValue();
                // Two values that CommonUtils.isEmpty treats as empty count as a match. Otherwise
                // equals decides.
                if ((CommonUtils.isEmpty(filterValue) && CommonUtils.isEmpty(value)) ? true : filterValue != null ? filterValue.equals(value) : false) {
                    selection = displays[i];
                    break;
                }
            }
            box.setSelectedItem(selection);
        }
    }

    /**
     * Listens to the shared default timer while the pad is active, refreshing when the period has
     * passed and no request is tracked.
     */
    final class RefreshHandler implements SynchronizedTimerListener {
        /**
         * Milliseconds between refreshes. 0 means disabled.
         */
        long refreshPeriod;
        SynchronizedTimer timer;

        public RefreshHandler(int refreshPeriod) {
            // Starting from 0 means a negative constructor argument leaves auto refresh disabled.
            this.refreshPeriod = 0;
            setRefreshPeriod(refreshPeriod);
            this.timer = SynchronizedTimer.DEFAULT;
        }

        public final void onTimerTick() {
            refreshIfDue();
        }

        public final void setRefreshPeriod(int refreshPeriod) {
            // Converts seconds to milliseconds; for example, 30 becomes 30000. Negative values are
            // ignored and keep the previous period.
            if (refreshPeriod >= 0) {
                this.refreshPeriod = refreshPeriod * 1000L;
            }
        }

        public final void schedule() {
            // Removes this handler from the timer, so ticks stop until activate adds it again.
            timer.removeListener(this);
        }

        public final void refreshIfDue() {
            if (BamlCommonPad.this.requestID == -1) {
                // For example, with a period of 60000 and a last refresh at 1000000, a tick at
                // 1059999 does nothing and a tick at 1060000 refreshes. The timestamp is taken
                // before refresh runs.
                if (refreshPeriod != 0 && System.currentTimeMillis() - lastRefreshTime >= refreshPeriod) {
                    lastRefreshTime = System.currentTimeMillis();
                    refresh(true);
                }
            }
        }
    }
}
