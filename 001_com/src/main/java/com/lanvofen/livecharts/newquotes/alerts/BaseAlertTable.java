/*
 * Shows alerts in a Swing table whose model hands back each row's alert for every cell, so one
 * shared renderer and the column's PropertyUtil turn that alert into text, alignment, colours and
 * a state icon. Subclasses supply every possible column through createColumnInfos and the add
 * action through addAlert; visibleColumnNames picks which columns show, and rebuildColumns
 * rebuilds columnInfos from it in the supplied order. setAlerts sorts the list with the sort
 * column's comparator, refreshes the model, rebuilds the alert-to-row index and restores a
 * selection. Mouse, keyboard and popup actions edit, delete, dismiss, reactivate or select alerts
 * and report changes through AlertManager, with which the table registers as a listener. Sort,
 * visible columns and widths round-trip through getProperties and setProperties.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.property.PropertyUtil;
import com.lanvofen.livecharts.common.LCFileChooser;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.ExtensionFileFilter;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The constructor reads the panel's AlertPanelProperties at once, and the renderer and
 * updateLookAndFeel read fonts and colours from that same object later, so changes to it show on
 * the next repaint or look-and-feel update; unregisterFromManager undoes the AlertManager
 * registration made at the end of the constructor.
 */
public abstract class BaseAlertTable extends PrinterFriendlyTable implements QuoteAlertManagerListener
{
    protected static final LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * The pattern has no zero digits, so there is no minimum integer or fraction width: 1234.5
     * formats as "1234.5", 0.5 as ".5", and 0.123456789 is rounded to eight places as
     * "0.12345679".
     */
    protected static final DecimalFormat decimalFormat = new DecimalFormat("####.########");
    static
    {
        // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back on the
        // format; this makes the separator a period whatever the default locale would use.
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
    }

    /**
     * Each key is compared with a PropertyUtil name; in this class the state key picks the column
     * that gets the icon, the HTML tooltip, the fixed 22 pixel width and the click-to-open menu.
     */
    protected static String stateColumnKey = "state";
    protected static String setDateColumnKey = "setdate";
    protected static String symbolColumnKey = "symbol";
    protected static String fieldColumnKey = "field";
    protected static String currentColumnKey = "curr";
    protected static String aboveColumnKey = "above";
    protected static String belowColumnKey = "below";
    protected static String firedColumnKey = "fired";
    protected static String firedDateColumnKey = "fireddate";
    protected static String commentColumnKey = "comment";

    /**
     * Rows of the table in display order; the model, the selection code and every action index
     * into this list by row number, so it must stay in step with the model between setAlerts
     * calls.
     */
    protected List alerts = new ArrayList();
    /**
     * Maps each alert to its row in alerts; rebuilt by setAlerts after every sort so indexOfAlert
     * can find a row without scanning the list.
     */
    private Map alertRowIndexes = new HashMap();
    private PriceAlert priceAlert = null;
    /**
     * Every column the subclass can offer, in the order it supplies them; fixed after construction
     * and the source for rebuilding columnInfos.
     */
    private PropertyUtil[] allColumnInfos;
    /**
     * Only the visible columns, in the order they appear in allColumnInfos; each entry's position
     * equals its view column index, which the renderer, sort and width code all rely on.
     */
    protected PropertyUtil[] columnInfos = new PropertyUtil[0];
    protected AbstractTableModel tableModel;
    private AlertsPanel alertsPanel = null;
    protected AlertPanelProperties panelProperties = null;
    /**
     * Position in columnInfos of the sort column, or -1 for unsorted; setAlerts ignores any value
     * outside the current columnInfos range.
     */
    private int sortColumn = -1;
    protected boolean sortAscending = true;
    /**
     * Names of the columns to show; empty at construction, so the constructor fills it with every
     * column name, and setProperties or the column checkboxes replace or edit it.
     */
    protected Set visibleColumnNames = new HashSet();
    /**
     * Widths restored by setProperties, held only until the next rebuildColumns applies them and
     * clears the field.
     */
    private int[] savedColumnWidths;
    /**
     * True while rebuildColumns sets widths, so the margin-change events it causes do not
     * overwrite the stored widths with half-applied values.
     */
    private boolean updatingColumns;

    /**
     * One renderer instance for every cell, returned by getDefaultRenderer for every class.
     */
    private TableCellRenderer logCellRenderer = new LogTableCellRenderer(this);

    /**
     * Reuses itself as the component for each cell, so every property it uses (text, alignment,
     * tooltip, icon, colours, font) is set on each call, otherwise a value from the previous cell
     * would carry over.
     */
    static final class LogTableCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * Cached on first render and never reset: whether the table sits inside an
         * OrganizeAlertsFrame, which switches to the session's edit colours.
         */
        private Boolean editMode = null;
        private BaseAlertTable alertTable;

        LogTableCellRenderer(BaseAlertTable alertTable)
        {
            this.alertTable = alertTable;

            setBorder(new EmptyBorder(0, 2, 0, 2)); // north, west, south, east
        }

        public final Component getTableCellRendererComponent(JTable table,
                                                             Object value,
                                                             boolean isSelected,
                                                             boolean hasFocus,
                                                             int row,
                                                             int column)
        {
            boolean printFriendlyColors = false;

            // The value is the alert of the row; the text depends on the column.
            PropertyUtil col = alertTable.columnInfos[column];

            BaseAlert a = (BaseAlert) value;

            String text = col.formatValue(a);

            // set the text to render
            Component c = super.getTableCellRendererComponent(table, text, isSelected, false, row, column);

            // The column's precision value is handed to setHorizontalAlignment, so it must hold
            // one of the SwingConstants alignment values.
            setHorizontalAlignment(col.precision);
            // The state column index is looked up on every call because the visible columns can
            // change between repaints; -1 when the state column is hidden, so no cell gets the
            // tooltip or icon.
            int stateColumn = alertTable.indexOfColumn(stateColumnKey);
            String tooltip = column == stateColumn
                                ? "<html><body style=\"padding:0px;background:#FFFFFF;\">" + a.getHtml() + "</body></html>"
                                : null;
            setToolTipText(tooltip);

            // if the user is printing the table we might what to used different colors.
            if (alertTable.isPrinting())
            {
                printFriendlyColors = alertTable.isUsePrintFriendlyColors();
            }

            // The ancestor search walks the component tree, so its result is kept after the first
            // cell instead of being repeated for every cell.
            if (editMode == null)
            {
                editMode = GuiUtil.findAncestorOfClassOrSubclass(table, OrganizeAlertsFrame.class, true) != null;
            }

            // is the panel in search mode, different background color
            LCProperties session = LCProperties.getInstance();
            // Outside the edit frame the colours come from the panel properties, which
            // updateLookAndFeel also uses for the table background.
            Color foreColor = editMode ? session.getColor("UI_FG") : alertTable.panelProperties.textColor;
            Color backColor = editMode ? session.getColor("UI_EDIT_BG") : alertTable.panelProperties.backgroundColor;

            if (printFriendlyColors)
            {
                backColor = PrintUtils.white;
                foreColor = PrintUtils.black;
            }
            else if (isSelected)
            {
                if (editMode)
                {
                    backColor = session.getColor("UI_SELECT_BG");
                    foreColor = session.getColor("UI_SELECT_FG");
                }
                else
                {
                    // A selected row in the normal panel is shown by mixing the background with
                    // the panel's secondary text colour at equal weight rather than using a fixed
                    // selection colour.
                    backColor = GuiUtil.blendColors(backColor, alertTable.panelProperties.secondaryTextColor, 0.5f);
                }
            }

            // The grid colour here is only used to draw the state glyph and is worked out from the
            // final colours, so selection and printing change it as well.
            Color gridColor = GuiUtil.averageColor(backColor, foreColor);

            Icon icon = null;
            if (column == stateColumn)
            {
                Color stateColor = GuiUtil.blendColors(backColor, gridColor);

                // The checks run in order, so an alert that is being edited shows the edit icon
                // even when it is also active; only an alert that is not editing, active or
                // dismissed reaches the fired branch.
                if (a.isEditing())
                {
                    icon = ResourceManager.editStateIcon.pickIcon(backColor);
                }
                else if (a.isActive())
                {
                    icon = ResourceManager.alertActiveIcon;
                }
                else if (a.isDismissed())
                {
                    icon = ResourceManager.alertDismissedIcon;
                }
                else // the alert is fired
                {
                    // Only a PriceAlert has a trigger condition; any other alert gets 100, which
                    // falls to the default branch with the news colour, as does any price
                    // condition other than 1 (above) or 2 (below).
                    int condition = a instanceof PriceAlert ? ((PriceAlert) a).getTriggerCondition() : 100;
                    Color farColor;
                    switch (condition)
                    {
                        case 1:
                            farColor = session.getColor("ALERT_COLOR_ABOVE");
                            break;
                        case 2:
                            farColor = session.getColor("ALERT_COLOR_BELOW");
                            break;
                        default:
                            farColor = session.getColor("ALERT_COLOR_NEWS");
                            break;
                    }

                    // draw the fired state glyph into an image.
                    int dim = 12;
                    // A fresh 12 by 12 ARGB image is drawn for each fired state cell on each
                    // paint, because the glyph colours depend on the row's selection and print
                    // state.
                    BufferedImage bi = new BufferedImage(dim, dim, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = bi.createGraphics();
                    GuiUtil.drawTriStateGlyph(g2d, 0, 0, farColor, gridColor, stateColor);
                    g2d.dispose();
                    icon = new ImageIcon(bi);
                }
            }

            setIcon(icon);
            setBackground(backColor);
            setForeground(foreColor);

            setFont(alertTable.panelProperties.font);

            // The component returned by super is this renderer, so the icon, colours and font set
            // after the call still take effect.
            return c;
        }
    }

    /**
     * The order of steps matters: the column infos must exist before the model, the model before
     * the listeners that query it, and rebuildColumns needs both the model and the default visible
     * names before the column width listener is added.
     */
    protected BaseAlertTable(AlertsPanel ap)
    {
        this.alertsPanel = ap;
        this.panelProperties = ap.getAlertPanelProperties();

        // Subclass code runs here before the subclass's own field initialisers, so
        // createColumnInfos may only use what is ready at this point.
        allColumnInfos = createColumnInfos();

        // The model reads the live alerts and columnInfos fields, so replacing either needs a
        // matching fire call for the view to notice.
        tableModel = new AbstractTableModel()
        {
            public final int getRowCount()
            {
                return alerts.size();
            }

            public final int getColumnCount()
            {
                return columnInfos.length;
            }

            public final String getColumnName(int col)
            {
                PropertyUtil property = columnInfos[col];
                return property.description;
            }

            // every cell holds the alert of its row
            public final Object getValueAt(int row, int col)
            {
                // Every column gets the same alert object; the renderer and CSV export turn it
                // into the column's text.
                return alerts.get(row);
            }
        }; // end AbstractTableModel

        // setModel also lets the table build columns from the model, which rebuildColumns later
        // resizes.
        setModel(tableModel);

        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // install custom cell renderers.
        TableHeaderRenderer thr = new TableHeaderRenderer()
        {
            // Uses the default header font whenever the table is inside the organise frame,
            // matching the cell renderer's edit-mode check.
            public final boolean isUseAlwaysDefaultFont()
            {
                return GuiUtil.findAncestorOfClassOrSubclass(BaseAlertTable.this, OrganizeAlertsFrame.class, true) != null;
            }
        };

        thr.setHorizontalAlignment(JTextField.CENTER);
        tableHeader.setDefaultRenderer(thr);
        // Column dragging is switched off so view column positions always equal positions in
        // columnInfos, which every index lookup here assumes.
        tableHeader.setReorderingAllowed(false);

        tableHeader.setCursor(GuiUtil.handCursor);
        tableHeader.addMouseListener(new MouseAdapter()
        {
            // sort by the clicked column or show the popup menu
            public final void mouseClicked(MouseEvent me)
            {
                int button = me.getButton();
                // A left click sorts and returns at once, so it never opens the popup even when
                // the platform flags it as a trigger.
                if (button == MouseEvent.BUTTON1)
                {
                    int col = tableHeader.columnAtPoint(me.getPoint());
                    if (col >= 0 && col < columnInfos.length)
                    {
                        // The column's sortable flag holds the direction it was last sorted in, so
                        // each click flips it: after an ascending sort the flag is true and the
                        // next click sorts descending.
                        sortBy(col, !columnInfos[col].sortable);
                    }
                    return;
                }

                // isPopupTrigger is set on press on some platforms and on release on others, so
                // both the click and release handlers check it as well as the right button.
                if (me.isPopupTrigger() || button == MouseEvent.BUTTON3)
                {
                    showPopup(me);
                }
            }

            public final void mouseReleased(MouseEvent me)
            {
                if (me.isPopupTrigger())
                {
                    showPopup(me);
                }
                else
                {
                    switch (me.getButton())
                    {
                        case MouseEvent.BUTTON3:
                            showPopup(me);
                    }
                }
            }

            private void showPopup(MouseEvent me)
            {
                int column_index = tableHeader.columnAtPoint(me.getPoint());

                // A header popup passes row -1 and the clicked column, which adds that column's
                // sort entries to the menu.
                LCPopupMenu menu = createPopupMenu(-1, column_index);
                menu.show(tableHeader, me.getX(), me.getY());
            }
        });

        // user clicked on the table
        addMouseListener(new MouseAdapter()
        {
            // catch double-click to edit the selected alert
            public final void mouseClicked(MouseEvent me)
            {
                Point point = me.getPoint();

                int clickCount = me.getClickCount();
                boolean doubleClick = clickCount >= 2;

                int row_index = rowAtPoint(point);
                int col_index = columnAtPoint(point);

                final int button = me.getButton();
                if (button == MouseEvent.BUTTON1 && row_index >= 0)
                {
                    if (doubleClick)
                    {
                        editSelectedAlert();
                        return;
                    }

                    // A single left click on the state cell opens the row menu just below that
                    // cell, aligned to the table's left edge.
                    int state_col_index = indexOfColumn(stateColumnKey);
                    if (col_index == state_col_index)
                    {
                        LCPopupMenu menu = createPopupMenu(row_index, -1);
                        Rectangle cell_rect = getCellRect(row_index, col_index, true);
                        menu.show(BaseAlertTable.this, 0, cell_rect.y + cell_rect.height);
                    }

                    // A plain click on a row that was already part of a multi-row selection
                    // reduces the selection to that one row; control and shift clicks keep the
                    // default extend or toggle behaviour.
                    if (!me.isControlDown() && !me.isShiftDown())
                    {
                        if (isRowSelected(row_index))
                        {
                            clearSelection();
                            setRowSelectionInterval(row_index, row_index);
                        }
                    }
                }
                else if (me.isPopupTrigger() || button == MouseEvent.BUTTON3)
                {
                    showPopup(me);
                }
            }

            public final void mouseReleased(MouseEvent me)
            {
                if (me.isPopupTrigger())
                {
                    showPopup(me);
                }
                else
                {
                    switch (me.getButton())
                    {
                        case MouseEvent.BUTTON3:
                            showPopup(me);
                    }
                }
            }

            private void showPopup(MouseEvent me)
            {
                // A right click on a selected row keeps the whole selection so the menu acts on
                // all of it; on an unselected row it selects that row alone; clicks below the last
                // row open no menu.
                Point point = me.getPoint();
                int row = rowAtPoint(point);
                if (row >= 0 && row < tableModel.getRowCount())
                {
                    // select the row the user control clicked.
                    if (!isRowSelected(row))
                    {
                        setRowSelectionInterval(row, row);
                    }

                    LCPopupMenu menu = createPopupMenu(row, -1);
                    menu.show(BaseAlertTable.this, point.x, point.y);
                }
            }
        });

        // allow users to hit the enter key to activate a cell edit.
        addKeyListener(new KeyAdapter()
        {
            public final void keyPressed(KeyEvent ke)
            {
                // Keys are ignored unless the table itself owns the focus, so keystrokes while a
                // popup or another component has it do nothing here.
                if (!hasFocus()) return;

                boolean control = ke.isControlDown();

                switch (ke.getKeyCode())
                {
                    case KeyEvent.VK_ESCAPE:
                        ke.consume();
                        clearSelection();
                        break;
                    case KeyEvent.VK_ENTER:
                        ke.consume();
                        editSelectedAlert();
                        break;
                    // The menu key opens the row menu only for a single selected row, placed under
                    // that row's first cell.
                    case KeyEvent.VK_CONTEXT_MENU:
                        ke.consume();
                        int row = getSelectedRow();
                        if (row >= 0)
                        {
                            if (getSelectedRowCount() == 1)
                            {
                                if (row >= 0 && row < tableModel.getRowCount())
                                {
                                    Rectangle cell_rect = getCellRect(row, 0, true);
                                    LCPopupMenu menu = createPopupMenu(row, -1);
                                    menu.show(BaseAlertTable.this, 0, cell_rect.y + cell_rect.height);
                                }
                            }
                        }
                        break;
                    case KeyEvent.VK_INSERT:
                        ke.consume();
                        addAlert();
                        break;
                    case KeyEvent.VK_DELETE:
                        ke.consume();
                        deleteSelectedAlerts();
                        break;
                    // Control with A, 1, 2 or 3 selects all, active, fired or dismissed alerts,
                    // matching the accelerators shown in the Select submenu.
                    case KeyEvent.VK_A:
                        if (control)
                        {
                            ke.consume();
                            selectAlertsByState(0);
                        }
                        break;
                    case KeyEvent.VK_1:
                        if (control)
                        {
                            ke.consume();
                            selectAlertsByState(1);
                        }
                        break;
                    case KeyEvent.VK_2:
                        if (control)
                        {
                            ke.consume();
                            selectAlertsByState(2);
                        }
                        break;
                    case KeyEvent.VK_3:
                        if (control)
                        {
                            ke.consume();
                            selectAlertsByState(3);
                        }
                        break;
                }
            }
        });

        // listen for changes to row selection
        ListSelectionModel lsm = getSelectionModel();
        // Every selection change tells the panel, which uses onTabChanged to refresh whatever
        // depends on the selection.
        lsm.addListSelectionListener(new ListSelectionListener()
        {
            public final void valueChanged(ListSelectionEvent lse)
            {
                onSelectionChanged();
            }
        });

        // The set is always empty here because it is a fresh field, so a new table starts with
        // every column visible until setProperties says otherwise.
        if (visibleColumnNames.isEmpty())
        {
            for (PropertyUtil info : allColumnInfos)
            {
                visibleColumnNames.add(info.name);
            }
        }

        // which columns will be showing
        rebuildColumns();

        // listen for changes to column width
        TableColumnModel columnModel = getColumnModel();
        // The listener is added after the first rebuildColumns, so the initial widths are not
        // stored as saved widths; later resizes by the user copy every visible column's width into
        // its info.
        columnModel.addColumnModelListener(new TableColumnModelListener()
        {
            public final void columnAdded(TableColumnModelEvent event) { }
            public final void columnRemoved(TableColumnModelEvent event) { }
            public final void columnMoved(TableColumnModelEvent e) { }
            public final void columnSelectionChanged(ListSelectionEvent e) { }

            public final void columnMarginChanged(ChangeEvent e)
            {
                saveColumnWidths();
            }
        });

        // register with manager to listen for alert changes
        AlertManager.getInstance().addListener(this);
    }

    /**
     * Returns null for any index outside the current list instead of throwing.
     */
    public BaseAlert getAlert(int rowIndex)
    {
        if ( rowIndex >= 0 && rowIndex < alerts.size() )
            return (BaseAlert)alerts.get(rowIndex);

        return null;
    }

    /**
     * Does nothing unless exactly one row is selected; the change is only announced when the edit
     * reports true, and focus is returned to the table before that either way.
     */
    public final void editSelectedAlert()
    {
        int selRowCount = getSelectedRowCount();
        if ( selRowCount == 1 )
        {
            int rowIndex = getSelectedRow();

            if ( rowIndex >= 0 && rowIndex < getRowCount() )
            {
                BaseAlert a = (BaseAlert)alerts.get(rowIndex);
                boolean edited = AlertManager.getInstance().editAlert(a);

                requestFocus();

                if ( edited )
                {
                    AlertManager.getInstance().notifyAlertChanged(a);
                }
            }
        }
    }

    /**
     * Deletes every selected alert after one confirmation that states how many; afterwards it
     * selects the row at the old first selected index, or the last row if that index is now past
     * the end.
     */
    public final void deleteSelectedAlerts()
    {
        int selRowCount = getSelectedRowCount();
        if ( selRowCount > 0 )
        {
            int selRow = getSelectedRow();

            // The alerts are collected before the dialog, while the selected rows still match the
            // alert list.
            BaseAlert[] selected = new BaseAlert[selRowCount];
            int idx = 0;
            int[] selRows = getSelectedRows();
            for ( int row : selRows )
            {
                BaseAlert baseAlert = (BaseAlert)alerts.get(row);
                selected[idx++] = baseAlert;
            }

            String question = languageManager.format3("comp.alert.delquest", selRowCount);
            int option = GuiUtil.showQuestionDialog(this, question, false, ResourceManager.warningStateIcon.getIcon());

            // Only Yes confirms; any other answer leaves every alert in place.
            if ( option == JOptionPane.YES_OPTION )
            {
                AlertManager.getInstance().removeAlerts(selected);

                // The row count is read after removeAlerts, so with five rows and row 4 deleted
                // there are four rows, row 4 is out of range and row 3 is selected.
                int rowCount = getRowCount();
                if ( selRow >= 0 && selRow < rowCount )
                {
                    setRowSelectionInterval(selRow, selRow);
                }
                else if ( rowCount > 0 && selRow >= rowCount )
                {
                    setRowSelectionInterval(rowCount-1, rowCount-1);
                }
            }

            requestFocus();
        }
    }

    /**
     * Runs only when canReactivateSelected allows it, that is when no selected alert is active;
     * each selected alert is activated and announced one at a time.
     */
    public final void reactivateSelectedAlerts()
    {
        if ( canReactivateSelected() )
        {
            int[] selRows = getSelectedRows();
            for ( int row : selRows )
            {
                BaseAlert baseAlert = (BaseAlert)alerts.get(row);
                if ( ! baseAlert.isActive() )
                {
                    baseAlert.activate();
                    AlertManager.getInstance().notifyAlertChanged(baseAlert);
                }
            }
        }
    }

    /**
     * Each selected alert that is not yet dismissed is dismissed and announced on its own, so
     * already dismissed rows cause no change notices.
     */
    public final void dismissSelectedAlerts()
    {
        int selRowCount = getSelectedRowCount();
        if ( selRowCount > 0 )
        {
            int[] selRows = getSelectedRows();
            for ( int row : selRows )
            {
                BaseAlert a = (BaseAlert)alerts.get(row);
                if ( ! a.isDismissed() )
                {
                    a.dismiss();
                    AlertManager.getInstance().notifyAlertChanged(a);
                }
            }
        }
    }

    // select the alerts in the given state: 0 = all, 1 = active, 2 = fired, 3 = dismissed.
    protected final void selectAlertsByState(int alertState)
    {
        // A state with no matching alert returns before clearSelection, so the current selection
        // stays as it was; state 0 always passes.
        if ( alertState != 0 && !hasAlertsInState(alertState) )
        {
            return;
        }

        clearSelection();

        int rowCount = tableModel.getRowCount();
        for ( int i = 0; i < rowCount; i++ )
        {
            boolean select = false;
            switch ( alertState )
            {
                case 0:
                    select = true;
                    break;
                case 1:
                    select = ((BaseAlert)alerts.get(i)).isActive();
                    break;
                case 2:
                    select = ((BaseAlert)alerts.get(i)).isFired();
                    break;
                case 3:
                    select = ((BaseAlert)alerts.get(i)).isDismissed();
                    break;
            }

            if ( select )
            {
                // Matching rows are added one at a time, so scattered rows such as 0, 2 and 5 each
                // become their own selection interval.
                getSelectionModel().addSelectionInterval(i, i);
            }
        }
    }

    /**
     * Returns -1 for an alert not found in the index built by the last setAlerts.
     */
    protected final int indexOfAlert(BaseAlert a)
    {
        Integer idx = (Integer)alertRowIndexes.get(a);
        if ( idx == null ) return -1;

        return idx.intValue();
    }

    /**
     * Replaces the whole row list; callers pass the full set of alerts, and this method sorts,
     * refreshes, re-indexes and reselects in that order.
     */
    protected final void setAlerts(BaseAlert[] alerts)
    {
        this.alerts.clear();
        this.alerts.addAll(Arrays.asList(alerts));

        // Sort the list before it is added to the table model.
        if ( sortColumn >= 0 && sortColumn < columnInfos.length )
        {
            // The sort uses the sort column's comparator, and the column's sortable flag is set to
            // the direction so the next header click flips it.
            Collections.sort(this.alerts, columnInfos[sortColumn].comparator);
            columnInfos[sortColumn].sortable = sortAscending;
        }

        // The selected row is read first because the data change clears the selection.
        int selRow = getSelectedRow();

        // update the model
        tableModel.fireTableDataChanged();

        // build up the indexes for faster lookup.
        alertRowIndexes.clear();
        int i = 0;
        for ( BaseAlert a : (List<BaseAlert>)this.alerts )
        {
            alertRowIndexes.put(a, i++);
        }

        // retain the row selection
        int rowCount = tableModel.getRowCount();
        // The old first selected row is clamped into range: none becomes row 0, and with 3 rows a
        // previous row 7 becomes row 2; with no rows nothing is selected.
        if ( selRow < 0 )
        {
            selRow = 0;
        }
        else if ( selRow >= rowCount )
        {
            selRow = rowCount - 1;
        }

        if ( selRow >= 0 && selRow < rowCount )
        {
            setRowSelectionInterval(selRow, selRow);
            // make sure the selection is scrolled into view
            scrollRectToVisible(getCellRect(selRow, 0, true));
        }

        // The panel is told after the data and selection are final.
        alertsPanel.onTabChanged();
    }

    /**
     * Re-runs setAlerts on a copy of the current list so a new sort column or direction takes
     * effect without asking the manager for alerts again.
     */
    private void reloadAlerts()
    {
        BaseAlert[] a = (BaseAlert[])alerts.toArray(new BaseAlert[alerts.size()]);
        setAlerts(a);
        // give the focus back to the table after reloading.
        requestFocus();
    }

    // subclasses supply all the columns the table can show.
    protected abstract PropertyUtil[] createColumnInfos();

    /**
     * Returns the live array, so changes to it change the table's columns without any structure
     * event.
     */
    protected PropertyUtil[] getSelectedColumnInfos()
    {
        return columnInfos;
    }

    /**
     * Every column class gets the same renderer, so each cell is drawn from its alert and column
     * info rather than from a value type.
     */
    public TableCellRenderer getDefaultRenderer(Class aClass)
    {
        return logCellRenderer;
    }

    /**
     * Searches only the visible columns and returns -1 when the name is not shown, so callers must
     * check before using the index.
     */
    protected final int indexOfColumn(String colName)
    {
        for ( int i = 0; i < columnInfos.length; i++ )
        {
            if ( colName.equals(columnInfos[i].name) )
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Rebuilds the visible column list and the table columns, then applies widths and restores the
     * row selection that the structure change would drop.
     */
    protected void rebuildColumns()
    {
        // The selected rows are read first because a structure change clears the selection.
        int[] selectedRows = getSelectedRows();

        this.updatingColumns = true;
        columnInfos = new PropertyUtil[visibleColumnNames.size()];
        int index = 0;
        // The array length comes from the set's size, so every name in visibleColumnNames needs a
        // matching column in allColumnInfos to fill it.
        for ( PropertyUtil info : allColumnInfos )
        { // Return the columns in the order provided, rather than in our order
            if ( visibleColumnNames.contains(info.name) )
            {
                columnInfos[index++] = info;
            }
        }

        // With the table's default auto-create setting, the structure change makes new
        // TableColumns from the model, so the widths below go on these new columns.
        if ( tableModel != null )
            tableModel.fireTableStructureChanged();

        TableColumnModel columnModel = getColumnModel();
        int colCount = columnModel.getColumnCount();

        int aidx = 0;
        for ( PropertyUtil info : columnInfos )
        {
            if ( aidx < colCount )
            {
                TableColumn column = columnModel.getColumn(aidx);
                int width = 0;
                // Restored widths win; otherwise a non-zero alignment (the width saved from the
                // last resize) is used, else the column's default width, so a column last sized to
                // 90 with default 60 comes back at 90.
                if ( savedColumnWidths != null )
                {
                    width = savedColumnWidths[aidx];
                }
                else
                {
                    width = info.alignment != 0 ? info.alignment : info.width;
                }

                column.setWidth(width);
                column.setPreferredWidth(width);

                // The state column is pinned to 22 pixels so it only holds its icon.
                if ( stateColumnKey.equals(info.name) )
                {
                    column.setMinWidth(22);
                    column.setMaxWidth(22);
                }

                aidx++;
            }
        }

        // Restored widths are used once; later rebuilds fall back to the widths saved in each
        // column's info.
        savedColumnWidths = null;
        updatingColumns = false;

        int rowCount = getRowCount();
        // Rows that no longer exist after the rebuild are skipped.
        for ( int row : selectedRows )
        {
            if (row >= 0 && row < rowCount)
            {
                addRowSelectionInterval(row, row);
            }
        }
    }

    /**
     * Copies the current width of each visible column into its info's alignment field, which
     * rebuildColumns and getProperties read back; skipped while rebuildColumns is applying widths.
     */
    private void saveColumnWidths()
    {
        if (updatingColumns)
        {
            return;
        }

        TableColumnModel columnModel = getColumnModel();
        int aidx = 0;
        for ( PropertyUtil info : columnInfos )
            info.alignment = columnModel.getColumn(aidx++).getWidth();
    }

    /**
     * Widths are matched to visible columns by position; Integer.parseInt throws
     * NumberFormatException for any entry that is not a whole number.
     */
    private void setColumnWidths(String[] aSizes)
    {
        savedColumnWidths = new int[aSizes.length];
        for ( int i = 0; i < aSizes.length; i++ )
            savedColumnWidths[i] = Integer.parseInt(aSizes[i]);
    }

    /**
     * Writes sortcol, sortasc, cols and colwidths; widths are refreshed from the live columns
     * first so the saved values match what is on screen.
     */
    public LCSessionProperties getProperties()
    {
        LCSessionProperties props = new LCSessionProperties();
        saveColumnWidths();

        props.setInt("sortcol", sortColumn);
        props.setBoolean("sortasc", sortAscending);
        // A HashSet gives no fixed order, but the order of names does not matter because
        // rebuildColumns always orders columns by allColumnInfos.
        String cols = CommonUtils.join(visibleColumnNames.toArray(), ',');
        props.setProperty("cols", cols);

        // Widths are listed in visible column order, the same order setColumnWidths and
        // rebuildColumns use when reading them back.
        int[] widths = new int[columnInfos.length];
        int aidx = 0;
        for ( PropertyUtil info : columnInfos )
            widths[aidx++] = info.alignment;

        String aValue = CommonUtils.join(widths, ',');
        props.setProperty("colwidths", aValue);

        return props;
    }

    /**
     * Applies only the keys that are present: the sort is applied first and reloads the alerts if
     * it changed, then columns and widths rebuild the columns once if either was given.
     */
    public void setProperties(LCSessionProperties props)
    {
        final int oldSortColumn = sortColumn;
        final boolean oldSortAscending = sortAscending;
        if ( props.containsKey("sortcol") )
            sortColumn = props.getInt("sortcol", sortColumn);
        if ( props.containsKey("sortasc") )
            sortAscending = props.getBoolean("sortasc", sortAscending);

        // The alerts are re-sorted only when the column or direction actually changes.
        if ( (oldSortColumn != sortColumn) || (oldSortAscending != sortAscending) )
            reloadAlerts();

        // A cols value replaces the visible set entirely rather than adding to it.
        boolean colsPresent = props.containsKey("cols");
        if ( colsPresent )
        {
            visibleColumnNames.clear();
            visibleColumnNames.addAll(Arrays.asList(CommonUtils.split(props.getProperty("cols"), ",")));
        }

        boolean colWidthsPresent = props.containsKey("colwidths");
        if ( colWidthsPresent )
            setColumnWidths(CommonUtils.split(props.getProperty("colwidths"), ","));

        // When only the sort changes the column layout is left alone.
        if ( colsPresent || colWidthsPresent )
            rebuildColumns();
    }

    /**
     * Writes the visible columns of every row to a file the user picks, in current sort order, and
     * reports success or the error in a dialog; a cancelled chooser writes nothing.
     */
    public final void exportToCsv()
    {
        LCFileChooser fc = new LCFileChooser();
        ExtensionFileFilter filter = new ExtensionFileFilter(new String[] { "csv" }, "Comma-separated (CSV)");

        fc.setFileFilter(filter);
        fc.setMultiSelectionEnabled(false); //one file at a time

        int retval = fc.showSaveDialog(GuiUtil.getVisibleAncestorWindow(this));
        File file = null;
        if (retval == JFileChooser.APPROVE_OPTION)
        {
            file = fc.getSelectedFile();

            // add the extension as necessary
            String filename = file.getName().toLowerCase();
            // A name such as "alerts" or "alerts.txt" gets ".csv" added, giving "alerts.csv" or
            // "alerts.txt.csv"; the check ignores case.
            if (filename.endsWith(".csv") == false)
            {
                file = new File(file.getAbsolutePath() + ".csv");
            }

            // check if the file already exists and that the user wants to overwrite it.
            if (file != null && file.exists())
            {
                // Any answer other than Yes to the overwrite question ends the export without
                // writing.
                String question = languageManager.formatCommon("savefileexistquestion", new Object[] { file.getAbsolutePath() });
                int option = GuiUtil.showQuestionDialog(this, question, false);
                if (option != JOptionPane.YES_OPTION)
                {
                    return;
                }
            }
        }

        // The file is still null when the chooser was cancelled, which skips writing and only
        // returns focus.
        if (file != null)
        {
            // attempt to write the file.
            try
            {
                // The whole file is built in memory first so that a failed write does not depend
                // on how far the table was read.
                StringBuffer buf = new StringBuffer();
                int rowCount = tableModel.getRowCount();
                int colCount = tableModel.getColumnCount();

                // column headers
                for (int col = 0; col < colCount; col++)
                {
                    // The header row uses each visible column's helpText, and the cells use
                    // formatDescription. Cell values containing a comma, quote or line break are quoted, unless
                    // the column quoted them already.
                    buf.append(columnInfos[col].helpText);
                    if (col < colCount - 1)
                    {
                        buf.append(",");
                    }
                }

                buf.append("\n"); // newline after column names

                // add the table.
                for (int row = 0; row < rowCount; row++)
                {
                    for (int col = 0; col < colCount; col++)
                    {
                        BaseAlert a = (BaseAlert)tableModel.getValueAt(row, col);
                        if (a != null)
                        {
                            // Each cell uses the column's description text rather than the display
                            // text from formatValue, then goes through quoteCsv.
                            String value = columnInfos[col].formatDescription(a);
                            buf.append(quoteCsv(value));
                        }

                        if (col < colCount - 1)
                        {
                            buf.append(",");
                        }
                    }

                    // No line break follows the last row, so the file ends without a trailing
                    // newline.
                    if (row < rowCount - 1) // only append the newline if we are not on the last row.
                    {
                        buf.append("\n");
                    }
                }

                // finally flush the file out to the disk.
                FileWriter writer = new FileWriter(file);
                // Any failure opening or writing the file goes to the error dialog with the file
                // name and exception message.
                writer.write(buf.toString());
                writer.flush();
                writer.close();

                String message = languageManager.format3("comp.alert.alertsexportsuccmsg", new Object[] { file.getName() });
                GuiUtil.showInfoDialog((Component) this, message);
            }
            catch (IOException ioe)
            {
                String message = languageManager.format3("comp.alert.logexporterrmsg", new Object[] { file.getName(), ioe.getMessage() });
                GuiUtil.showErrorDialog(this, message);
            }
        }

        // Focus returns to the table on every path except the declined overwrite, which returns
        // earlier.
        requestFocus();
    }

    /**
     * Quotes a value only when needed: "a,b" becomes a quoted field with the comma inside, and a
     * value holding say "hi" has each quote doubled and the whole wrapped in quotes; text already
     * starting and ending with a quote, or with no comma, quote or line break, is returned
     * unchanged.
     */
    static String quoteCsv(String value)
    {
        // Text columns quote their own values (formatDescription), which are written as they are.
        boolean quoted = value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"");
        // A lone quote character has length 1, so it is not treated as already quoted and gets
        // escaped.
        if (value != null && !quoted && (value.indexOf(',') >= 0 || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0))
        {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Stores the sort settings and reloads, which sorts with the column's comparator and keeps the
     * selection at the same row index.
     */
    private void sortBy(int sortColumn, boolean sortAscending)
    {
        this.sortColumn = sortColumn;
        this.sortAscending = sortAscending;
        reloadAlerts();
    }

    /**
     * Only refreshes the row if the alert is already in the row index; the row list itself is
     * changed only through setAlerts.
     */
    public final void onAlertAdded(BaseAlert a)
    {
        int idx = indexOfAlert(a);
        if ( idx >= 0 && idx < tableModel.getRowCount() )
        {
            tableModel.fireTableRowsUpdated(idx, idx);
            alertsPanel.onTabChanged();
        }
    }

    /**
     * Like onAlertAdded, this repaints the alert's row only while the alert still has an entry in
     * the row index from the last setAlerts.
     */
    public final void onAlertRemoved(BaseAlert a)
    {
        int idx = indexOfAlert(a);
        if ( idx >= 0 && idx < tableModel.getRowCount() )
        {
            tableModel.fireTableRowsUpdated(idx, idx);
            alertsPanel.onTabChanged();
        }
    }

    /**
     * Applies the panel properties to the table, its scroll pane, header and header parent, so all
     * of them share one background.
     */
    public final void updateLookAndFeel()
    {
        // The showIcon flag, toggled by the fit-to-window menu item, chooses whether columns
        // stretch to the table width or keep their own widths with scrolling.
        int aaModel = (panelProperties.showIcon) ? JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS : JTable.AUTO_RESIZE_OFF;
        setAutoResizeMode(aaModel);

        LCProperties session = LCProperties.getInstance();
        boolean searchMode = GuiUtil.findAncestorOfClassOrSubclass(this, OrganizeAlertsFrame.class, true) != null;
        Color bkColor = (searchMode) ? session.getColor("UI_EDIT_BG") : panelProperties.backgroundColor;
        setBackground(bkColor);

        JScrollPane scrollPane = (JScrollPane) GuiUtil.findAncestorOfClassOrSubclass(this, JScrollPane.class, true);
        if (scrollPane != null)
        {
            scrollPane.setBackground(bkColor);
            JViewport vp = scrollPane.getViewport();
            vp.setBackground(bkColor);
        }

        JTableHeader th = getTableHeader();
        th.setBackground(bkColor);
        Container pane = th.getParent();
        if (pane instanceof JComponent)
        {
            pane.setBackground(bkColor);
        }

        Color gridColor = searchMode ? session.getColor("UI_GRID_COLOR") : panelProperties.separatorColor;
        setGridColor(gridColor);

        boolean showTimestamp = panelProperties.showTimestamp;
        // The timestamp flag controls horizontal grid lines and the symbol flag controls vertical
        // ones.
        setShowHorizontalLines(showTimestamp);

        boolean showSymbol = panelProperties.showSymbol;
        setShowVerticalLines(showSymbol);

        // 14 pixels is used when there is no main component or it has no Graphics yet, for example
        // before it is shown.
        int rowHeight = 14;
        Component mainComp = GuiUtil.getMainComponent();
        if (mainComp != null)
        {
            Graphics g = mainComp.getGraphics();
            if (g != null)
            {
                FontMetrics metrics = g.getFontMetrics(panelProperties.font);
                rowHeight = metrics.getHeight();
            }
        }
        setRowHeight(rowHeight);
    }

    /**
     * Called for every selection change, including those made by clearSelection and setAlerts.
     */
    public final void onSelectionChanged()
    {
        alertsPanel.onTabChanged();
    }

    // only a selection without any active alert can be reactivated
    private boolean canReactivateSelected()
    {
        // An empty list or empty selection can never be reactivated; otherwise one active alert
        // among the selected rows is enough to refuse.
        if ( alerts.size() == 0 ) return false;

        boolean noActiveSelected = true;
        int[] selRows = getSelectedRows();
        if ( selRows.length > 0 )
        {
            for ( int row : selRows )
            {
                if ( ((BaseAlert)alerts.get(row)).isActive() )
                {
                    noActiveSelected = false;
                    break;
                }
            }
        }
        else
        {
            noActiveSelected = false;
        }

        return noActiveSelected;
    }

    /**
     * Stops alert change callbacks to this table; the constructor's registration otherwise stays
     * in place.
     */
    protected void unregisterFromManager()
    {
        AlertManager.getInstance().removeListener(this);
    }

    /**
     * Adds edit, reactivate, dismiss and delete items whose enabled state is worked out from the
     * current selection when the menu is built; with accel false the action items lose their
     * mnemonic and accelerator, and edit and delete get none.
     */
    protected final void addAlertActionItems(LCPopupMenu menu, boolean accel)
    {
        int selRowCount = getSelectedRowCount();

        Command cmd = new Command()
        {
            public final void execute()
            {
                editSelectedAlert();
            }
        };
        JMenuItem mi = menu.addMenuItem(languageManager.getCommonText("edit"), null, -1, cmd);
        mi.setEnabled(selRowCount == 1);
        if (accel)
        {
            mi.setMnemonic(KeyEvent.VK_ENTER);
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        }

        // The reactivate and dismiss items are built by LCPopupMenu from ActionInfo and run the
        // commands from getActionCommand.
        mi = menu.addActionMenuItem(ActionInfo.ALERT_REACTIVATE, getActionCommand(ActionInfo.ALERT_REACTIVATE));
        mi.setEnabled(canReactivateSelected());
        if ( !accel )
        {
            mi.setMnemonic(-1);
            mi.setAccelerator(null);
        }

        mi = menu.addActionMenuItem(ActionInfo.ALERT_DISMISS, getActionCommand(ActionInfo.ALERT_DISMISS));
        // enable if no selected row holds a dismissed alert.
        boolean activeRowsSelected = true;
        // Dismiss is enabled only with a non-empty selection in which no alert is dismissed yet.
        if ( alerts.size() == 0 )
        {
            activeRowsSelected = false;
        }
        else
        {
            int[] selRows = getSelectedRows();
            if ( selRows.length == 0 )
            {
                activeRowsSelected = false;
            }
            else
            {
                for ( int row : selRows )
                {
                    if ( ((BaseAlert)alerts.get(row)).isDismissed() )
                    {
                        activeRowsSelected = false;
                        break;
                    }
                }
            }
        }
        mi.setEnabled(activeRowsSelected);
        if ( !accel )
        {
            mi.setMnemonic(-1);
            mi.setAccelerator(null);
        }

        cmd = new Command()
        {
            public final void execute()
            {
                deleteSelectedAlerts();
            }
        };
        // Delete is enabled for any non-empty selection, matching the Delete key handler.
        mi = menu.addMenuItem(languageManager.getCommonText("delete"), null, -1, cmd);
        mi.setEnabled(selRowCount > 0);
        if (accel)
        {
            mi.setMnemonic(KeyEvent.VK_DELETE);
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }
    }

    /**
     * Hook for subclasses to put items at the top of the popup; the row is -1 when the menu comes
     * from the header.
     */
    protected void addExtraMenuItems(LCPopupMenu menu, int selRow)
    {
    }

    /**
     * Builds a new menu on each call, so enabled states reflect the selection and columns at that
     * moment; column is -1 for row menus and the header column index for header menus.
     */
    protected final LCPopupMenu createPopupMenu(int rowIndex, int column)
    {
        LCPopupMenu menu = new LCPopupMenu();

        addExtraMenuItems(menu, rowIndex);

        // add sort entries.
        if ( column >= 0 && column < columnInfos.length )
        {
            // The clicked column's own sort entries appear only for a header menu with a valid
            // column.
            Command sortAscending = new Command()
            {
                public final void execute()
                {
                    sortBy(column, true);
                }
            };
            menu.addMenuItem(languageManager.formatCommon("sortbyasc", new Object[] { columnInfos[column].helpText }), null, -1, sortAscending);

            Command sortDescending = new Command()
            {
                public final void execute()
                {
                    sortBy(column, false);
                }
            };
            menu.addMenuItem(languageManager.formatCommon("sortbydesc", new Object[] { columnInfos[column].helpText }), null, -1, sortDescending);
        }

        menu.addSeparator();

        Command cmd = new Command()
        {
            public final void execute()
            {
                addAlert();
            }
        };
        // Add is always enabled and its Insert accelerator matches the key handler.
        JMenuItem mi = menu.addMenuItem(languageManager.getCommonText("add"), null, KeyEvent.VK_INSERT, cmd);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));

        addAlertActionItems(menu, true);

        menu.addSeparator();

        String sortAscGroup = "sortasc";
        menu.addSubmenu(sortAscGroup, languageManager.getCommonText("sortascby"), (Icon) null);

        String sortDescGroup = "sortdesc";
        menu.addSubmenu(sortDescGroup, languageManager.getCommonText("sortdescby"), (Icon) null);

        // The submenu positions equal positions in columnInfos, which is what sortBy expects.
        int idx = 0;
        for ( PropertyUtil info : columnInfos )
        {
            final int sortIndex = idx;

            Command ascSubMenuCmd = new Command()
            {
                public final void execute()
                {
                    sortBy(sortIndex, true);
                }
            };
            menu.addSubmenuItem(sortAscGroup, info.helpText, null, -1, ascSubMenuCmd);

            Command descSubMenuCmd = new Command()
            {
                public final void execute()
                {
                    sortBy(sortIndex, false);
                }
            };
            menu.addSubmenuItem(sortDescGroup, info.helpText, null, -1, descSubMenuCmd);

            idx++;
        }

        menu.addSeparator();

        String selectSecondaryGroupId = "select";
        JMenu selectMenu = menu.addSubmenu(selectSecondaryGroupId, languageManager.getCommonText("select"), (Icon) null);

        // With no alerts the Select submenu is shown disabled and left empty.
        if (alerts.size() == 0)
        {
            selectMenu.setEnabled(false);
        }
        else
        {
            cmd = new Command()
            {
                public final void execute()
                {
                    selectAlertsByState(0);
                }
            };
            mi = menu.addSubmenuItem(selectSecondaryGroupId, languageManager.getCommonText("all"), null, KeyEvent.VK_A, cmd);
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));

            menu.addSubmenuSeparator(selectSecondaryGroupId);

            cmd = new Command()
            {
                public final void execute()
                {
                    selectAlertsByState(1);
                }
            };
            mi = menu.addSubmenuItem(selectSecondaryGroupId, languageManager.getText("comp.alert.active"), null, KeyEvent.VK_1, cmd);
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, KeyEvent.CTRL_MASK));
            mi.setEnabled(hasAlertsInState(1));

            cmd = new Command()
            {
                public final void execute()
                {
                    selectAlertsByState(2);
                }
            };
            mi = menu.addSubmenuItem(selectSecondaryGroupId, languageManager.getText("comp.alert.fired"), null, KeyEvent.VK_2, cmd);
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, KeyEvent.CTRL_MASK));
            mi.setEnabled(hasAlertsInState(2));

            cmd = new Command()
            {
                public final void execute()
                {
                    selectAlertsByState(3);
                }
            };
            mi = menu.addSubmenuItem(selectSecondaryGroupId, languageManager.getText("comp.alert.dismissed"), null, KeyEvent.VK_3, cmd);
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.CTRL_MASK));
            mi.setEnabled(hasAlertsInState(3));

            menu.addSubmenuSeparator(selectSecondaryGroupId);

            cmd = new Command()
            {
                public final void execute()
                {
                    clearSelection();
                }
            };
            mi = menu.addSubmenuItem(selectSecondaryGroupId, languageManager.getCommonText("clear"), null, KeyEvent.VK_ESCAPE, cmd);
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        }

        menu.addSeparator();

        for (PropertyUtil col : allColumnInfos)
        {
            // Columns whose visible flag is false never get a checkbox, so the user cannot show or
            // hide them from here.
            if ( ! col.visible ) continue;

            // Determine if the column is currently shown
            boolean found = false;
            for ( PropertyUtil showCol : columnInfos )
            {
                if ( showCol == col )
                {
                    found = true;
                    break;
                }
            }

            // Captures whether the column was shown when the menu was built; choosing the item
            // flips that state by name and rebuilds the columns.
            final boolean selected = found;

            // Add an item that shows or hides the column
            Command colCmd = new Command()
            {
                public final void execute()
                {
                    if ( selected )
                    {
                        visibleColumnNames.remove(col.name);
                    }
                    else
                    {
                        visibleColumnNames.add(col.name);
                    }

                    rebuildColumns();
                }
            };

            // The checkbox starts ticked when the column is one of those now shown.
            menu.addCheckboxMenuItem(col.helpText, null, -1, found, colCmd);
        }

        menu.addSeparator();

        String text = languageManager.getText("common.fittabletowinwidth");
        Command fitToWindowCommand = new Command()
         {
             public final void execute()
             {
                 // Flips the fit-to-window setting and reapplies the look so the resize mode
                 // changes at once.
                 panelProperties.showIcon = !panelProperties.showIcon;
                 updateLookAndFeel();
             }
         };
        menu.addCheckboxMenuItem(text, null, -1, panelProperties.showIcon, fitToWindowCommand);

        menu.addSeparator();
        // The panel adds its own items last, after everything the table adds.
        alertsPanel.populateMenu(menu);

        return menu;
    }

    /**
     * Uses the same state numbers as selectAlertsByState; 0 is always true, and 1 to 3 return true
     * on the first alert in that state, or false for an empty list or any other number.
     */
    private boolean hasAlertsInState(int state)
    {
        if (state == 0) return true;

        for ( BaseAlert a : (List<BaseAlert>)alerts )
        {
            switch (state)
            {
                case 1:
                    if (a.isActive()) return true;
                    break;
                case 2:
                    if (a.isFired()) return true;
                    break;
                case 3:
                    if (a.isDismissed()) return true;
                    break;
            }
        }

        return false;
    }

    // Compares alerts by a sort key, honouring the table's sort direction.
    public abstract class AlertComparator implements Comparator
    {
        @SuppressWarnings("unused")
		private BaseAlertTable owner = BaseAlertTable.this;

        /**
         * Subclasses supply the value to compare for one alert; null is allowed and handled by
         * compare.
         */
        protected abstract Comparable getSortKey(BaseAlert a);

        protected AlertComparator()
        {
            super();
        }

        /**
         * Reads the table's sortAscending at call time, so the direction must be set before
         * sorting; null keys come first when ascending and last when descending, so keys null, 3,
         * 1 sort to null, 1, 3 ascending and 3, 1, null descending, and anything that is not a
         * BaseAlert compares as equal.
         */
        public int compare(Object o1, Object o2)
        {
            if ( o1 instanceof BaseAlert && o2 instanceof BaseAlert )
            {
                Comparable key1 = getSortKey((BaseAlert)o1);
                Comparable key2 = getSortKey((BaseAlert)o2);

                if ( key1 == null )
                {
                    if ( key2 != null )
                        return (sortAscending ? -1 : 1);
                    return 0;
                }
                else if ( key2 == null )
                {
                    return (sortAscending ? 1 : -1);
                }

                int i = key1.compareTo(key2);
                return (sortAscending ? i : -i);
            }

            return 0;
        }
    }

    /**
     * Returns a command for dismiss and reactivate that acts on the current selection at run time;
     * any other action value gives null.
     */
    public final Command getActionCommand(ActionInfo info)
    {
        Command resultCommand = null;

        switch ( info )
        {
            case ALERT_DISMISS:
                resultCommand = new Command()
                {
                    public final void execute()
                    {
                        dismissSelectedAlerts();
                    }
                };
                break;
            case ALERT_REACTIVATE:
                resultCommand = new Command()
                {
                    public final void execute()
                    {
                        reactivateSelectedAlerts();
                    }
                };
                break;
        }

        return resultCommand;
    }

    /**
     * Subclasses create a new alert here; it is called from the Insert key and the Add menu item.
     */
    public abstract void addAlert();
}
