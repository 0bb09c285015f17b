/*
 * Displays fields from a BamlCommonTableModel in a table with a locked part and a scrolling part,
 * styled from BamlCommonProperties, and turns clicks and drags on its cells into account or symbol
 * actions. Left-button clicks go through ClickMouseHandler, which holds a single click on a timer
 * so that a second click on the same cell can become a double click before handleClickAction runs.
 * Column moves, sort changes and footer totals are passed to the shared table model. Until
 * setColumnWidths is called from outside, the columns are spread evenly over the visible width
 * whenever layout runs or the model reports a whole-table update. A nested cell renderer reads the
 * same properties to pick alternating, selected or printing colors.
 */
package com.lanvofen.livecharts.cobrand.baml.common;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.common.LCTableHeader;
import com.lanvofen.livecharts.common.lockedcolumntable.LockedColumnTableCellRenderer;
import com.lanvofen.livecharts.common.lockedcolumntable.LockedColumnsTableComponent;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

public abstract class BamlCommonTableComponent extends LockedColumnsTableComponent implements DndComponent {

    protected static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Timer shared by the click handler; a pending single click registers with it and fires when
     * it ticks.
     */
    private SynchronizedTimer clickTimer = new SynchronizedTimer(10L, 1);
    /**
     * One handler instance, so at most one single click is pending at a time.
     */
    private ClickMouseHandler clickHandler = new ClickMouseHandler();
    protected final BamlCommonProperties properties;
    protected final BamlCommonTableModel tableModel;
    /**
     * Set once widths are supplied through the public setColumnWidths; while false, doLayout and
     * onTableChanged keep spreading the columns evenly.
     */
    private boolean columnWidthsSet = false;

    /**
     * Both arguments are kept and shared with the cell renderer; the tableModel field is assigned
     * only after super returns.
     */
    public BamlCommonTableComponent(BamlCommonProperties aProperties, BamlCommonTableModel aTableModel) {
        super(aTableModel);
        properties = aProperties;
        tableModel = aTableModel;
        setCellRenderer(new BamlCommonTableCellRenderer(this, tableModel, properties));
        // Only left-button clicks on a cell without modifier keys lead to an action; other buttons
        // are left unconsumed for other listeners.
        addLockedMouseListener(new MouseAdapter() {
            public final void mouseClicked(MouseEvent event) {
                TableCoords cords;
                if (event.getButton() != MouseEvent.BUTTON1) return;
                event.consume();
                if ((cords = getTableCoords(event)) != null) {
                    // Clicks with Alt, Ctrl or Shift are consumed but run no action.
                    if (!event.isAltDown() && !event.isControlDown() && !event.isShiftDown()) {
                        boolean doubleClick = false;
                        if (event.getClickCount() == 2) {
                            // A single click still waiting on another cell fires first as that
                            // cell's single click, so it is not lost when the double click cancels
                            // it.
                            if (clickHandler.pending && !cords.equals(clickHandler.coords)) {
                                clickHandler.flush();
                            }
                            clickHandler.cancel();
                            doubleClick = true;
                        } else {
                            // Counts of 1, or 3 and more, land here; a second click on the same
                            // cell while the first is still pending counts as a double click even
                            // if the platform did not count it as one.
                            if (clickHandler.pending && cords.equals(clickHandler.coords)) {
                                clickHandler.cancel();
                                doubleClick = true;
                            } else {
                                // Otherwise the click is held; it fires as a single click when the
                                // timer ticks or when a click elsewhere flushes it.
                                clickHandler.schedule(cords, event);
                            }
                        }
                        if (doubleClick) {
                            // click type 2: double click
                            handleClickAction(cords, 2, event);
                        }
                    }
                } else {
                    // A click outside any cell fires any pending single click at once.
                    clickHandler.flush();
                }
            }
        });
        DragSource dragSource = DragSource.getDefaultDragSource();
        SymbolDndListener dndListener = SymbolDndListener.getInstance();
        // Drag gestures on either table part go to the same SymbolDndListener instance, allowing
        // copy or move.
        dragSource.createDefaultDragGestureRecognizer(lockedTable, DnDConstants.ACTION_COPY_OR_MOVE, dndListener);
        dragSource.createDefaultDragGestureRecognizer(scrollTable, DnDConstants.ACTION_COPY_OR_MOVE, dndListener);
    }

    public void syncLookAndFeel() {
        super.syncLookAndFeel();
        // Only the scrolling part's columns can be dragged to new positions; the locked part keeps
        // its order.
        lockedTableHeader.setReorderingAllowed(false);
        scrollTableHeader.setReorderingAllowed(true);
        setMoveColumnsInModel(true);
        // Totals stay off here, so both footer getters return null unless a later call turns them
        // on.
        setHaveTotals(false);
        setLockedPartGridThickness(1);
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(true);
    }

    protected final LCTableHeader createHeader(final LockedColumnsComponentInnerTable innerTable) {
        LCTableHeader header = super.createHeader(innerTable);
        header.setDefaultRenderer(new CustomTableHeaderRenderer(innerTable) {
            public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The view column is mapped to the model column before labels are fetched from the
                // model.
                int modelCol = toModelColumn(table, column);
                // With headerView 3 the label is chosen by width; every other value shows the
                // model's complex header.
                if (properties.headerView == 3) {
                    // label type 1, falling back to label type 2 when it does not fit the column
                    String label = tableModel.getColumnLabel(modelCol, 1);
                    FontMetrics fontMetrics = getFontMetrics(getFontToUse());
                    // The 4 pixels leave room around the text; e.g. a label 96 pixels wide gives
                    // 100, so a 99 pixel column switches to label type 2 while a 100 pixel column
                    // keeps type 1.
                    int length = fontMetrics.stringWidth(label) + 4;
                    if (length > BamlCommonTableComponent.this.getColumn(modelCol).getWidth()) {
                        label = tableModel.getColumnLabel(modelCol, 2);
                    }
                    // The tooltip is added as a second line only when a label is present; an empty
                    // label is shown as is.
                    if (!CommonUtils.isEmpty((Object) label)) {
                        label = label + "\n" + tableModel.getColumnTooltip(modelCol);
                    }
                    value = label;
                } else {
                    value = tableModel.getComplexColumnHeader(modelCol);
                }
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        });
        return header;
    }

    /**
     * Lets the cell renderer map columns; despite the parameter name, the argument is a view
     * column index of the given inner table.
     */
    public final int getModelColumn(JTable table, int modelIndex) {
        return toModelColumn(table, modelIndex);
    }

    public void applyStyle() {
        setBackground(properties.background);
        setHeaderBackground(properties.background);
        setLockedBackground(properties.background);
        setScrollBackground(properties.background);

        setForeground(properties.foreground);
        setGridColor(properties.gridColor);
        setShowHorizontalLines(properties.gridHorizontal);
        setShowVerticalLines(properties.gridVertical);
        // A hidden grid direction gets zero spacing, so cells touch without an empty gap where the
        // lines would be.
        setIntercellSpacing(new Dimension(properties.gridVertical ? 1 : 0, properties.gridHorizontal ? 1 : 0));

        setRowHeight(GuiUtil.getRowHeight(properties.font));

        // Fit-to-window makes JTable adjust the following columns when one column is resized,
        // keeping the total width.
        if (properties.fitToWindow) {
            setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT);
        } else {
            // Columns are widened only when leaving an auto-resize mode, since such a mode may
            // have squeezed them below their preferred width.
            boolean save = getAutoResizeMode() != JTable.AUTO_RESIZE_OFF;
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            if (save) {
                for (int column = 0, size; column < getColumnCount(); column++) {
                    size = getColumnPreferredWidth(column);
                    // A column with no preferred width gets 100 pixels; widths are only raised,
                    // never reduced, e.g. a 60 pixel column with preferred width 0 grows to 100.
                    if (size == 0) {
                        size = 100;
                    }
                    TableColumn tableColumn = getColumn(column);
                    if (tableColumn.getWidth() < size){
                        tableColumn.setWidth(size);
                    }
                    if (tableColumn.getPreferredWidth() < size){
                        tableColumn.setPreferredWidth(size);
                    }
                }
            }
        }
    }

    /**
     * Starts from the preferred widths and, with fitToWindow, splits the difference to the
     * component width among the columns; it goes through super.setColumnWidths, so columnWidthsSet
     * is left unchanged.
     */
    public final void distributeColumnWidths() {
        int[] columnWidths = new int[getColumnCount()];
        int width = 0;
        for (int i = 0; i < columnWidths.length; i++) {
            columnWidths[i] = getColumnPreferredWidth(i);
            width += columnWidths[i];
        }
        if (properties.fitToWindow) {
            int spaceLeft = getWidth() - width;
            // E.g. width 1000, preferred total 900, three columns: space is 33, columns 1 and 2
            // gain 33 each and column 0 gets the remaining 34; a negative difference shrinks them
            // the same way.
            int space = spaceLeft / columnWidths.length;
            for (int i = 1; i < columnWidths.length; i++) {
                columnWidths[i] += space;
                spaceLeft -= space;
            }
            columnWidths[0] += spaceLeft;
        }
        super.setColumnWidths(columnWidths);
    }

    /**
     * The current sort column flips its direction; any other column becomes the sort column with
     * the current direction. Both headers repaint so they show the new sort state.
     */
    protected final void onAutoResizeChanged(int column) {
        tableModel.setSortColumn(column, column == tableModel.getSortColumnIndex() ? !tableModel.isSortDescending() : tableModel.isSortDescending());
        lockedTableHeader.repaint();
        scrollTableHeader.repaint();
    }

    /**
     * True only for the current sort column, so at most one column shows a direction.
     */
    protected boolean isColumnAscending(int col) {
        return col == tableModel.getSortColumnIndex() && !tableModel.isSortDescending();
    }

    protected boolean isColumnDescending(int col) {
        return col == tableModel.getSortColumnIndex() && tableModel.isSortDescending();
    }

    protected int getCellAlignment(int col) {
        // tableModel is still null if this runs from the superclass constructor, before the field
        // is assigned; the inherited alignment is used then.
        if (tableModel != null) {
            return tableModel.getAlignment(col);
        } else {
            return super.getCellAlignment(col);
        }
    }

    /**
     * Column moves are made in the model (setMoveColumnsInModel(true)), so the model swaps the two
     * positions.
     */
    protected final void onColumnMoved(int fromIndex, int toIndex) {
        tableModel.swapColumns(fromIndex, toIndex);
    }

    public abstract Collection getAvailableFields();

    public Collection getFields() {
        return tableModel.getFields();
    }

    public void setFields(Collection fields) {
        tableModel.setFields(fields);
    }

    /**
     * Sums come from the model only while totals are on; otherwise the result is null.
     */
    public Object getFooterValueAt(int modelColumn) {
        if (isHaveTotals()) {
            if (tableModel != null) {
                return tableModel.getSum(modelColumn);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public String getFooterFormatedValueAt(int modelColumn) {
        if (isHaveTotals()) {
            Object value = getFooterValueAt(modelColumn);
            String sValue = null;
            // A null value or a null formatting result gives null; otherwise the formatted text is
            // returned without surrounding spaces.
            if (value != null && (sValue = BamlStandardActiveFieldFormater.format(value)) != null) {
                sValue = sValue.trim();
            }
            return sValue;
        } else {
            return null;
        }
    }

    /**
     * Any call to this public method stops the automatic even spreading for good; code inside this
     * class calls super.setColumnWidths to avoid that.
     */
    public void setColumnWidths(int[] newColumnWidths) {
        super.setColumnWidths(newColumnWidths);
        columnWidthsSet = true;
    }

    public void doLayout() {
        super.doLayout();
        // Re-spreads on every layout, e.g. after a window resize, until widths are set explicitly
        // and only with auto-resize off.
        if (isComponentInitialized() && !columnWidthsSet && getAutoResizeMode() == JTable.AUTO_RESIZE_OFF) {
            resizeColumnsToFit();
        }
    }

    public void onTableChanged(TableModelEvent e) {
        super.onTableChanged(e);
        if (isComponentInitialized() && !columnWidthsSet && getAutoResizeMode() == JTable.AUTO_RESIZE_OFF) {
            // Matches only a whole-table data update from this model, the event shape built by
            // TableModelEvent's single-argument constructor: UPDATE, first row 0, last row
            // Integer.MAX_VALUE, all columns. Row inserts and single-cell updates leave the widths
            // alone.
            boolean initializeEvent = e.getSource() == tableModel && e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE && e.getColumn() == TableModelEvent.ALL_COLUMNS;
            if (initializeEvent) {
                resizeColumnsToFit();
            }
        }
    }

    /**
     * Splits the visible width evenly; e.g. 517 pixels with a visible 17 pixel scroll bar leaves
     * 500, so columns 1 and 2 get 166 each and column 0 gets 168.
     */
    private void resizeColumnsToFit() {
        int[] columnWidths;
        int count = getColumnCount();
        if ((columnWidths = new int[count]).length == 0) {
            return;
        }
        columnWidths[0] = getWidth();
        if (getVerticalScrollBar().isVisible()) {
            columnWidths[0] -= getVerticalScrollBar().getWidth();
        }

        // Before the component has a size, the width is zero or less and nothing is changed.
        if (columnWidths[0] <= 0) {
            return;
        }

        int space = columnWidths[0] / columnWidths.length;
        for (int i = 1; i < columnWidths.length; i++) {
            columnWidths[i] = space;
            columnWidths[0] -= space;
        }
        super.setColumnWidths(columnWidths);
    }

    /**
     * Runs the configured account or symbol action; clickType is 1 for a single click and 2 for a double click.
     */
    public void handleClickAction(TableCoords aCords, int clickType, MouseEvent mouseEvent) {
        ActiveField field;
        // Nothing happens when the column has no field, the table is not inside a BamlCommonPad,
        // or the field is in neither the pad's account nor its symbol context fields.
        if ((field = tableModel.getField(aCords.column)) != null) {
            BamlCommonPad pad = (BamlCommonPad) GuiUtil.findAncestorOfClassOrSubclass(BamlCommonTableComponent.this, BamlCommonPad.class, true);
            if (pad != null) {
                // Account fields are checked first, so a field in both lists runs the account
                // action.
                if (CommonUtils.contains(pad.getAccountContextFields(), field)) {
                    // Each click type runs only when its own enabled flag is set; the action gets
                    // the account item of the clicked row.
                    if (clickType == 1 && properties.accountSingleClickEnabled) {
                        BamlPadUtils.performAccountAction(properties.accountSingleClickAction, tableModel.getAccountItem(aCords.row));
                    } else if (clickType == 2 && properties.accountDoubleClickEnabled) {
                        BamlPadUtils.performAccountAction(properties.accountDoubleClickAction, tableModel.getAccountItem(aCords.row));
                    }
                    return;
                } else if (CommonUtils.contains(pad.getSymbolContextFields(), field)) {
                    Component c = BamlCommonTableComponent.this;
                    int x = 0;
                    int y = 0;
                    // The action is placed at the mouse position in the clicked component; without
                    // an event it uses this component at 0,0.
                    if (mouseEvent != null && (c = mouseEvent.getComponent()) != null) {
                        x = mouseEvent.getX();
                        y = mouseEvent.getY();
                    } else {
                        c = BamlCommonTableComponent.this;
                    }
                    if (clickType == 1 && properties.symbolSingleClickEnabled) {
                        BamlPadUtils.performSymbolAction(
                                properties.symbolSingleClickAction,
                                tableModel.getSymbol(aCords.row),
                                tableModel.getProductType(aCords.row),
                                tableModel.getPositionType(aCords.row),
                                tableModel.getAccountItemForSymbolActions(aCords.row),
                                c, x, y
                        );
                    } else if (clickType == 2 && properties.symbolDoubleClickEnabled) {
                        BamlPadUtils.performSymbolAction(
                                properties.symbolDoubleClickAction,
                                tableModel.getSymbol(aCords.row),
                                tableModel.getProductType(aCords.row),
                                tableModel.getPositionType(aCords.row),
                                tableModel.getAccountItemForSymbolActions(aCords.row),
                                c, x, y
                        );
                    }
                    return;
                }
            }
        }
    }

    /**
     * Turns single clicks into delayed actions: schedule holds one click, cancel drops it and
     * flush runs it as type 1. Its methods lock on the handler, while coords and pending are also
     * read directly by the mouse listener.
     */
    final class ClickMouseHandler implements SynchronizedTimerListener {
        /**
         * Delay passed to the timer for each scheduled click.
         */
        private int delayMs = 200;
        TableCoords coords = null;
        boolean pending = false;
        /**
         * Kept for the position of the delayed action; cancel does not clear it.
         */
        private MouseEvent lastEvent = null;

        private ClickMouseHandler() {
        }

        public final boolean schedule(TableCoords cords, MouseEvent event) {
            synchronized (this) {
                if (pending) {
                    // A repeat at the same cell is ignored and returns false, keeping the first
                    // timer; a different cell fires the held click first.
                    if (coords != null && coords.equals(cords)) {
                        return false;
                    }
                    flush();
                }
                coords = cords;
                lastEvent = event;
                pending = true;
                // onTimerTick then calls flush.
                clickTimer.addListener(this, delayMs);
                return true;
            }
        }

        public final void cancel() {
            synchronized (this) {
                coords = null;
                pending = false;
                clickTimer.removeListener(this);
            }
        }

        public final void flush() {
            synchronized (this) {
                if (pending) {
                    // The coordinates are saved before cancel clears them; handleClickAction runs
                    // while the handler's lock is held.
                    TableCoords cords = coords;
                    cancel();
                    // click type 1: single click
                    handleClickAction(cords, 1, lastEvent);
                }
            }
        }

        public final void onTimerTick() {
            flush();
        }
    }

    /**
     * Builds drag data only when exactly one column is selected and its field is a symbol context
     * field of the enclosing pad; otherwise returns null.
     */
    public final Object getTransferableAt(Point prevMousePosition) {
        int[] cols;
        BamlCommonPad pad;
        ActiveField field;
        if ((cols = getSelectedColumns()) != null && cols.length == 1
                && (pad = (BamlCommonPad) GuiUtil.findAncestorOfClassOrSubclass(BamlCommonTableComponent.this, BamlCommonPad.class, true)) != null
                && (field = tableModel.getField(cols[0])) != null
                && CommonUtils.contains(pad.getSymbolContextFields(), field)
                ) {
            StringBuffer data = new StringBuffer();
            BamlProductType productType = null;
            int[] rows = getSelectedRows();
            // Symbols of all selected rows are joined, each followed by a comma, e.g. "A,B,", and
            // empty symbols are skipped; the product type comes from the first selected row.
            for (int row : rows) {
                String symbol = tableModel.getSymbol(row);
                if (productType == null) {
                    productType = tableModel.getProductType(row);
                }
                if (!CommonUtils.isEmpty((Object) symbol)) {
                    data.append(symbol).append(",");
                }
            }
            if (data.length() > 0) {
                // The product type is passed only for a single-row drag; the result is null when
                // no selected row had a symbol.
                return new SymbolTransferable(data.toString(), -1, this, rows.length == 1 ? productType : null);
            }
        }
        return null;
    }

    /**
     * Colors each cell from the shared properties instead of using the base renderer's selection
     * colors.
     */
    public class BamlCommonTableCellRenderer extends LockedColumnTableCellRenderer {

        private BamlCommonTableComponent owner;
        private BamlCommonTableModel model;
        protected BamlCommonProperties properties;

        public BamlCommonTableCellRenderer(BamlCommonTableComponent tableComponent, BamlCommonTableModel tableModel, BamlCommonProperties aProperties) {
            super(tableComponent);
            owner = tableComponent;
            model = tableModel;
            properties = aProperties;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            // Selection and focus are passed as false so the base renderer adds no highlight of
            // its own; selection is blended in below.
            super.getTableCellRendererComponent(table, value, false, false, row, col);
            // The table must be a PrinterFriendlyTable or the cast fails; print colors apply only
            // while printing with print-friendly colors on.
            boolean isPrinting = ((PrinterFriendlyTable) table).isPrinting() && ((PrinterFriendlyTable) table).isUsePrintFriendlyColors(),
                    leftTable = table == owner.getLockedTable(),
                    alternateRow = false;
            Color foreground, background;
            // rows alternate in groups of alternateRowGroupSize (at least 1)
            if (properties.alternateRows && row / (properties.alternateFill <= 0 ? 1 : properties.alternateFill) % 2 == 1) {
                alternateRow = true;
            }

            if (isPrinting) {
                foreground = PrintUtils.black;
                background = (alternateRow ?PrintUtils.lightGray235 : PrintUtils.white);
            } else {
                foreground = properties.foreground;

                if (alternateRow) {
                    // The locked part uses the label backgrounds.
                    background = leftTable ? properties.labelAlternateBackground : properties.alternateBackground;
                } else {
                    background = leftTable ? properties.labelBackground : properties.background;
                }
                if (isSelected) {
                    // Selection is mixed half and half with the row's background, so alternate
                    // rows stay distinct when selected; printing ignores selection.
                    background = GuiUtil.blendColors(background, properties.selectedBackground, 0.5f);
                }
            }
            setForeground(foreground);
            setBackground(background);

            // Alignment and text use the model column, while the row index is used as given.
            int modelColumn = owner.getModelColumn(table, col);
            // The tooltip shows the same formatted text as the cell, so a cut-off value can be
            // read in full.
            setToolTipText(model.getFormattedValue(row, modelColumn));
            setHorizontalAlignment(owner.getCellAlignment(modelColumn));
            setFont(properties.font);
            setValue(model.getFormattedValue(row, modelColumn));

            return this;
        }
    }
}
