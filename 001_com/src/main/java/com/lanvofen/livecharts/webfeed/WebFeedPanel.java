/*
 * Shows web feed items in a split layout: a feed tree on the left, and on the right a vertical
 * split holding the item table above a viewer for the selected item. Choosing a tree node (or,
 * while the tree is hidden, the node held by the tree button) loads that node's items into the
 * table model, and table selection events go to both the viewer and the model. Layout, columns,
 * sort, filter and tree selection are saved to and restored from session properties. Filter,
 * column and view changes come from a right-click menu, and all settings live in one shared
 * properties object.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.common.ProportionalSplitPane;
import com.lanvofen.livecharts.dialogs.ColumnSelectionDialog;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Its own left component is the tree scroll pane and its right component is the table/viewer
 * split. It listens to the tree so every tree selection change reloads the table.
 */
public final class WebFeedPanel extends ProportionalSplitPane implements TreeSelectionListener {
    private static final LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * When false, the tree scroll pane is detached and the tree button stands in for it as the
     * node source.
     */
    private boolean treeVisible = true;
    private WebFeedPad pad;
    private WebFeedManager manager;
    private LCScrollPane treeScroll;
    private ProportionalSplitPane detailSplit;
    private LCScrollPane tableScroll;
    private WebFeedTableModel tableModel;
    private WebFeedTable table;
    private FeedViewerPanel viewer;
    private FeedTree tree;
    private LCTreeButton treeButton;
    private WebFeedProperties properties;
    /**
     * Set once a lower divider position has been applied, either from session properties or by the
     * first layout, so later layouts leave it alone.
     */
    private boolean dividerInitialized;
    /**
     * Widths saved on leaving multi-column view; null when none are pending, or after a column
     * change makes them stale.
     */
    private String savedColumnWidths = null;
    /**
     * Remembers the tree divider while the tree is hidden, or a restored value that could not be
     * applied yet.
     */
    private int treeDividerLocation;
    /**
     * -1 means the tree row has not yet been restored from session properties, so the next
     * setProperties call applies it.
     */
    private int treeSelectedRow = -1;
    private static final Dimension treeMinSize = new Dimension(10, 0);
    private static final Dimension detailMinSize = new Dimension(10, 0);
    private static final Dimension tableMinSize = new Dimension(0, 10);

    /**
     * Each component's sharing starts here. The table model, table and viewer all get the same
     * properties object, so later changes to its fields show up after a refresh without passing
     * them again.
     */
    public WebFeedPanel(WebFeedPad pad, FeedTree tree, LCTreeButton treeButton, WebFeedProperties properties) {
        super(1);
        this.pad = pad;
        this.tree = tree;
        this.treeButton = treeButton;
        this.properties = properties;
        this.manager = WebFeedManager.getInstance();
        this.setContinuousLayout(true);
        this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.tree.addTreeSelectionListener(this);
        this.treeScroll = new LCScrollPane(this.tree);
        this.treeScroll.setMinimumSize(treeMinSize);
        this.treeScroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.tableModel = new WebFeedTableModel(properties);
        this.table = new WebFeedTable(this.tableModel, properties);
        this.tableScroll = new LCScrollPane(this.table);
        this.tableScroll.setMinimumSize(tableMinSize);
        this.tableScroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.viewer = new FeedViewerPanel(this.tableModel, properties);
        // Both listeners are registered on the table's selection model, so the viewer and the
        // model each see every row selection change.
        ListSelectionModel selectionModel = this.table.getSelectionModel();
        selectionModel.addListSelectionListener(this.viewer);
        selectionModel.addListSelectionListener(this.tableModel);
        this.detailSplit = new ProportionalSplitPane(JSplitPane.VERTICAL_SPLIT, this.tableScroll, this.viewer);
        this.detailSplit.setMinimumSize(detailMinSize);
        this.detailSplit.setContinuousLayout(true);
        this.detailSplit.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.setLeftComponent(this.treeScroll);
        this.setRightComponent(this.detailSplit);
        this.setDividerLocation(100);
        // One listener serves the table, its header and the empty viewport area. Only a press on
        // the table itself gets the sort and open-link entries, because createContextMenu is told
        // whether the source component is the table.
        MouseAdapter contextMenuListener = new MouseAdapter() {
            private void handlePopup(MouseEvent e) {
                // Both release and click are routed here, and a right button press counts even
                // when the platform does not report it as a popup trigger.
                if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                    JPopupMenu menu = WebFeedPanel.createContextMenu(WebFeedPanel.this, e.getComponent() == WebFeedPanel.this.table);
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }

            }

            public final void mouseReleased(MouseEvent e) {
                this.handlePopup(e);
            }

            public final void mouseClicked(MouseEvent e) {
                this.handlePopup(e);
            }
        };
        this.table.addMouseListener(contextMenuListener);
        this.table.getTableHeader().addMouseListener(contextMenuListener);
        this.tableScroll.getViewport().addMouseListener(contextMenuListener);
        WebFeedPad.addPopupMenuListener(this.treeScroll);
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it rebuilds the table columns for the new
     * mode and keeps the viewer's item selected across the rebuild.
     */
    public final void setMultiColumnView(boolean multiColumn) {
        if (this.properties.multiColumn != multiColumn) {
            // Column widths are kept while in single-column view and restored when switching back.
            boolean hasSavedWidths = false;
            // Captured before the structure change, because firing it can drop the table
            // selection.
            WebFeedItem selectedItem = this.viewer.getSelectedItem();
            // Leaving multi-column view saves the current widths. Entering it only notes whether
            // saved widths are there to put back.
            if (this.properties.multiColumn) {
                this.savedColumnWidths = this.table.getColumnWidths();
            } else {
                hasSavedWidths = this.savedColumnWidths != null;
            }

            this.properties.multiColumn = multiColumn;
            // The mode flag must be set before firing, so the model reports the column layout of
            // the new mode.
            this.tableModel.fireTableStructureChanged();
            this.table.applyProperties();
            if (this.properties.multiColumn && hasSavedWidths) {
                this.table.setColumnWidths(this.savedColumnWidths);
                this.savedColumnWidths = null;
            } else if (!this.properties.multiColumn && !this.properties.fitToWidth) {
                // Single-column view with fitting turned off widens column 0 to at least 400
                // pixels. A 250-pixel table gives 400, and a 700-pixel table gives 700.
                int width = Math.max(400, this.table.getWidth());
                this.table.getColumnModel().getColumn(0).setPreferredWidth(width);
            }

            if (selectedItem != null) {
                this.table.selectWebFeedItem(selectedItem);
            }

        }
    }

    /**
     * Applies only the keys that are present, so a partial property set leaves the other settings
     * as they are. Tree visibility is applied before the tree divider, so the divider is set only
     * if the tree is showing; otherwise it is kept in the field for when the tree is shown again.
     */
    public final void setProperties(LCSessionProperties props) {
        if (props.containsKey("isTreeVisible")) {
            this.setTreeVisible(props.getBoolean("isTreeVisible", this.treeVisible));
        }

        if (props.containsKey("divider1loc")) {
            this.treeDividerLocation = props.getInt("divider1loc", 100);
            if (this.treeVisible) {
                this.setDividerLocation(this.treeDividerLocation);
            }
        }

        if (props.containsKey("divider2loc")) {
            this.detailSplit.setDividerLocation(props.getInt("divider2loc", 0));
            // Marks the lower divider as placed, so doLayout does not reset it to half the height.
            this.dividerInitialized = true;
        }

        if (props.containsKey("multicol")) {
            // Written straight into the field rather than through setMultiColumnView, so no width
            // saving or structure change happens here.
            this.properties.multiColumn = props.getBoolean("multicol", this.properties.multiColumn);
        }

        if (props.containsKey("columns")) {
            // Columns are set before sort and widths, because both of those refer to the columns
            // in use.
            this.tableModel.setColumns(props.getProperty("columns"));
        }

        if (props.containsKey("sort")) {
            this.tableModel.setSort(props.getProperty("sort"));
        }

        if (props.containsKey("columnwidths")) {
            this.table.setColumnWidths(props.getProperty("columnwidths"));
        }

        if (props.containsKey("fittowidth")) {
            this.properties.fitToWidth = props.getBoolean("fittowidth", this.properties.fitToWidth);
        }

        if (props.containsKey("waitbeforemark")) {
            this.properties.waitBeforeMark = props.getBoolean("waitbeforemark", this.properties.waitBeforeMark);
        }

        if (props.containsKey("itemfiltertype")) {
            this.properties.itemFilterType = props.getInt("itemfiltertype", this.properties.itemFilterType);
            this.tableModel.setFilter(this.properties.itemFilterType);
        }

        // Kept so it can be selected again after the tree selection below may reload the table's
        // items.
        WebFeedItem selectedItem = this.viewer.getSelectedItem();
        // The tree row is restored only the first time, or when "forcereset" is true. Later calls
        // keep whatever the user has chosen since. A missing "treeselrow" selects row 0.
        if (this.treeSelectedRow == -1 || props.getBoolean("forcereset", false)) {
            this.treeSelectedRow = props.getInt("treeselrow", 0);
            this.tree.selectRow(this.treeSelectedRow);
            this.syncTreeButton();
        }

        this.table.selectWebFeedItem(selectedItem);
    }

    /**
     * Builds a new property set holding the keys that setProperties reads.
     */
    public final LCSessionProperties getProperties() {
        LCSessionProperties props = new LCSessionProperties();
        props.setBoolean("isTreeVisible", this.treeVisible);
        // The tree divider is stored only while the tree is visible. A hidden tree has no left
        // component, so its divider location would not be the tree width.
        if (this.treeVisible) {
            props.setInt("divider1loc", this.getDividerLocation());
            this.treeButton.confirmSelection();
        }

        props.setInt("divider2loc", this.detailSplit.getDividerLocation());
        props.setProperty("columns", this.tableModel.getColumns());
        props.setProperty("sort", this.tableModel.getSort());
        props.setProperty("columnwidths", this.table.getColumnWidths());
        props.setBoolean("fittowidth", this.properties.fitToWidth);
        props.setBoolean("multicol", this.properties.multiColumn);
        props.setBoolean("waitbeforemark", this.properties.waitBeforeMark);
        props.setInt("itemfiltertype", this.properties.itemFilterType);
        // The viewer's item is selected again after the tree state is saved, so the table keeps
        // showing the item the viewer holds.
        WebFeedItem selectedItem = this.viewer.getSelectedItem();
        this.tree.saveSelectionState(props);
        this.table.selectWebFeedItem(selectedItem);
        return props;
    }

    /**
     * Pushes the shared colours and fonts onto the components. Tree rows take the row height for
     * the bold body font.
     */
    public final void installUI() {
        Color bg = this.properties.background;
        Color fg = this.properties.foreground;
        this.setBackground(bg);
        this.treeScroll.getViewport().setBackground(bg);
        this.detailSplit.setBackground(bg);
        this.tableScroll.getViewport().setBackground(bg);
        int height = GuiUtil.getRowHeight(this.properties.bodyFontBold);
        this.tree.setBackground(bg);
        this.tree.setForeground(fg);
        this.tree.setRowHeight(height);
        this.table.applyProperties();
        this.viewer.refreshAppearance();
    }

    public final void valueChanged(TreeSelectionEvent e) {
        this.updateItemsFromSelection(true);
    }

    /**
     * Finds the node from the tree or from the tree button, depending on visibility, and loads its
     * items. When itemsChanged is false, the table keeps its scroll position and the viewer keeps
     * its content unless the selected item is gone.
     */
    public final void updateItemsFromSelection(boolean itemsChanged) {
        Object selection;
        FeedTreeNode node;
        if (this.treeVisible) {
            selection = this.tree.getLastSelectedPathComponent();
            node = (FeedTreeNode)selection;
        } else {
            node = (FeedTreeNode)this.treeButton.getActiveTreeNode();
        }

        // With no node, the first tree row is selected and the table selection and viewer are
        // reset.
        if (node == null) {
            this.tree.setSelectionRow(0);
            this.table.selectWebFeedItem((WebFeedItem)null);
            this.viewer.selectionChanged(this.table.getSelectionModel());
            this.validate();
        } else {
            selection = node.getUserObject();
            List items;
            // A leaf holds one feed as its user object and shows that feed's items. Any other node
            // shows the items the manager collects for it.
            if (node.isLeaf()) {
                WebFeed feed = (WebFeed)selection;
                items = feed.getItems();
            } else {
                items = this.manager.getAllItems(node);
            }

            // Read before clearing, so the same item can be selected again if it is still in the
            // new list.
            WebFeedItem selectedItem = this.table.getSelectedWebFeedItem();
            this.table.clearSelection();
            this.tableModel.setItems(items);
            boolean selected = false;
            // The item stays selected when it is in the new list. Otherwise, on a real change, the
            // selection and viewer are cleared.
            if (selectedItem != null && items.contains(selectedItem)) {
                this.table.selectWebFeedItem(selectedItem);
                this.viewer.selectionChanged(this.table.getSelectionModel());
                selected = true;
            } else if (itemsChanged) {
                this.table.selectWebFeedItem((WebFeedItem)null);
                this.viewer.clear();
            }

            // A new item set scrolls the table back to the top. If nothing was selected again, the
            // viewer is told that the node changed.
            if (itemsChanged) {
                this.tableScroll.getViewport().setViewPosition(new Point(0, 0));
                if (!selected) {
                    this.viewer.setNodeChanged(true);
                }
            }

        }
    }

    public final void doLayout() {
        super.doLayout();
        // Split the detail pane in half on the first layout unless a divider location was already applied.
        if (!this.dividerInitialized && this.getHeight() > 0) {
            // Uses this panel's height. A 600-pixel-high panel places the table/viewer divider at
            // 300.
            this.detailSplit.setDividerLocation(this.getHeight() / 2);
            this.dividerInitialized = true;
        }

    }

    public final void setTreeVisible(boolean visible) {
        if (visible != this.treeVisible) {
            // Hiding saves the divider, drops the left component and its divider, and points the
            // tree button at the current tree node. Showing puts the tree back at the saved
            // divider with a 5-pixel divider.
            if (this.treeVisible) {
                this.treeDividerLocation = this.getDividerLocation();
                this.setLeftComponent(null);
                this.setDividerSize(0);
                this.syncTreeButton();
            } else {
                this.setLeftComponent(this.treeScroll);
                this.setDividerLocation(this.treeDividerLocation);
                this.setDividerSize(5);
            }

            this.treeVisible = visible;
            // The tree button is visible exactly when the tree is hidden.
            this.treeButton.setVisible(!this.treeVisible);
        }
    }

    public final void syncTreeButton() {
        Object selection = this.tree.getLastSelectedPathComponent();
        // With no tree selection, the root becomes the button's node.
        if (selection == null) {
            selection = this.tree.getRoot();
        }

        this.treeButton.setActiveTreeNode((DefaultMutableTreeNode)selection);
    }

    public final void selectTreeNode() {
        this.tree.selectNode(this.treeButton.getActiveTreeNode());
    }

    public final WebFeedTable getWebFeedTable() {
        return this.table;
    }

    public final FeedViewerPanel getFeedViewerPanel() {
        return this.viewer;
    }

    public final boolean isTreeVisible() {
        return this.treeVisible;
    }

    /**
     * Static, with the panel passed as owner. The check states reflect the owner's settings at the
     * moment of building, so the menu must be built again for each popup.
     */
    static JPopupMenu createContextMenu(final WebFeedPanel owner, boolean includeSort) {
        LCPopupMenu menu = new LCPopupMenu();
        owner.pad.addTreeToggleItem(menu);
        Command columnsCommand = new Command() {
            public final void execute() {
                // The dialog gets all columns, the current ones and the fixed ones. A null result
                // means cancel, which changes nothing.
                ColumnSelectionDialog dialog = new ColumnSelectionDialog(WebFeedPanel.languageManager.getText("comp.webfeed.fcolsel"), owner.tableModel.getAllAvailableColumns(), owner.tableModel.getCurrentColumns(), owner.tableModel.getFixedColumns());
                Collection columns = dialog.showAndGetSelection(owner.tableScroll.getViewport());
                if (columns != null) {
                    // Saved widths belong to the old column set, so they are dropped.
                    owner.savedColumnWidths = null;
                    WebFeedItem selection = owner.table.getSelectedWebFeedItem();
                    // Sort and selection are captured before setCurrentColumns and put back after
                    // it.
                    String sort = owner.tableModel.getSort();
                    owner.tableModel.setCurrentColumns(columns);
                    owner.tableModel.setSort(sort);
                    owner.table.selectWebFeedItem(selection);
                    owner.table.applyDefaultColumnWidths();
                    owner.table.updateRowHeight();
                    owner.viewer.selectionChanged(owner.table.getSelectionModel());
                    owner.validate();
                }

            }
        };
        menu.addMenuItem(languageManager.getCommonText("columns").concat("..."), (Icon)null, -1, columnsCommand);
        menu.addSeparator();
        Command multiColumnCommand = new Command() {
            public final void execute() {
                owner.setMultiColumnView(!owner.properties.multiColumn);
            }
        };
        menu.addCheckboxMenuItem(languageManager.getCommonText("multicolumns"), (Icon)null, -1, owner.properties.multiColumn, multiColumnCommand);
        menu.addSeparator();
        Command allItemsCommand = new Command() {
            public final void execute() {
                WebFeedItem selectedItem = owner.viewer.getSelectedItem();
                // Filter 0 shows all items. The item shown in the viewer is selected again if it
                // is still listed.
                owner.tableModel.setFilter(0);
                owner.table.selectWebFeedItem(selectedItem);
            }
        };
        menu.addCheckboxMenuItem(languageManager.getText("comp.webfeed.sall"), (Icon)null, -1, owner.properties.itemFilterType == 0, allItemsCommand);
        Command unreadItemsCommand = new Command() {
            public final void execute() {
                WebFeedItem selectedItem = owner.viewer.getSelectedItem();
                // Filter 1 shows unread items. With nothing selected, the viewer is cleared.
                owner.tableModel.setFilter(1);
                if (selectedItem == null) {
                    owner.viewer.clear();
                } else {
                    owner.table.selectWebFeedItem(selectedItem);
                }

                owner.viewer.setUnreadFlag(true);
            }
        };
        menu.addCheckboxMenuItem(languageManager.getText("comp.webfeed.sunread"), (Icon)null, -1, owner.properties.itemFilterType == 1, unreadItemsCommand);
        if (includeSort) {
            menu.addSeparator();
            // Sort submenus are added only when the table has rows.
            if (owner.tableModel.getRowCount() > 0) {
                menu.addSubmenu("sortasc", languageManager.getCommonText("sortasc"), (Icon)null);
                menu.addSubmenu("sortdesc", languageManager.getCommonText("sortdesc"), (Icon)null);
                WebFeedTableModel.ColumnInfo currentColumn = owner.tableModel.getSortColumnInfo();
                boolean descending = owner.tableModel.isSortDescending();
                Collection columns = owner.tableModel.getAllAvailableColumns();
                Iterator columnIterator = columns.iterator();

                while(columnIterator.hasNext()) {
                    WebFeedTableModel.ColumnInfo info = (WebFeedTableModel.ColumnInfo)columnIterator.next();
                    // A final copy for each loop pass, so each anonymous command sorts by its own
                    // column.
                    final WebFeedTableModel.ColumnInfo actualInfo = info;
                    Command sortAscCommand = new Command() {
                        public final void execute() {
                            owner.table.applySortOrder(actualInfo, true);
                        }
                    };
                    menu.addSubmenuRadioItem("sortasc", info.toString(), (Icon)null, -1, currentColumn == info && descending, sortAscCommand);
                    Command sortDescCommand = new Command() {
                        public final void execute() {
                            owner.table.applySortOrder(actualInfo, false);
                        }
                    };
                    menu.addSubmenuRadioItem("sortdesc", info.toString(), (Icon)null, -1, currentColumn == info && !descending, sortDescCommand);
                }
            }

            menu.addSeparator();
            Command openLinkCommand = new Command() {
                public final void execute() {
                    WebFeedItem selectedItem = owner.viewer.getSelectedItem();
                    // Opens a browser only when the viewer has a selected item.
                    if (selectedItem != null) {
                        LiveChartState.getInstance().getLcPadContainer().openBrowserWindow(selectedItem.getUrl());
                    }
                }
            };
            menu.addMenuItem(languageManager.getText("comp.webfeed.vss"), (Icon)null, -1, openLinkCommand);
            menu.addSeparator();
        }

        // The pad used for the defaults and display menus is found by walking up this panel's
        // ancestors.
        WebFeedPad ownerPad = (WebFeedPad)GuiUtil.findAncestorOfClass(owner, WebFeedPad.class);
        menu.addDefaultsMenu(ownerPad);
        menu.addSeparator();
        menu.addDisplayPropsMenu(ownerPad);
        return menu;
    }
}
