/*
 * Supplies a table header look that paints a line under the header cells and handles mouse input
 * for resizing and dragging columns. Two hooks let subclasses decide which columns may be dragged
 * and which single-step moves are allowed. mousePressed stores the gesture in the header's
 * resizing-column and dragged-column state, mouseDragged acts on that state, and mouseReleased
 * clears it. pressOffset carries the press position from one of these calls to the next. The line
 * color comes from the last column's header renderer, so nothing extra is drawn unless that
 * renderer is a TableHeaderRenderer with a border color.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.common.TableHeaderRenderer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table header UI whose column reordering is restricted by subclasses and
 * which paints a border line below the header cells.
 */
public abstract class CustomColumnsTableHeaderUI extends BasicTableHeaderUI {

    /** Whether the column at the given index may be dragged. */
    protected abstract boolean canReorderColumn(int index);

    /** Whether the column at the given index may be moved one step in the given direction. */
    protected abstract boolean canMoveColumnBy(int colIndex, int offset);

    /**
     * Shared by all instances. mouseMoved compares the header's current cursor with this object by
     * identity to tell whether the resize cursor is showing.
     */
    private static Cursor eResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

    /**
     * The basic header UI installs this handler in place of its own, so all resizing and
     * reordering goes through the handler below.
     */
    protected javax.swing.event.MouseInputListener createMouseInputListener() {
        return new MouseInputHandler();
    }

    /**
     * Draws on top of the standard header painting. It adds a bottom line across the table width
     * and, when the header is wider than the table, a vertical line closing off the last column.
     * Nothing is drawn without columns, a table, a positive table width and a border color.
     */
    public void paint( Graphics g, JComponent c ) {
        super.paint(g, c);

        TableColumnModel columnModel = header.getColumnModel();
        int columnsCount;
        if ((columnsCount = columnModel.getColumnCount()) > 0) {
            JTable table = header.getTable();
            if (table == null) {
                return;
            }
            int tableWidth = table.getWidth();

            Color borderColor = null;
            TableCellRenderer renderer = null;
            TableColumn lastColumn = null;
            // When the last column has no header renderer of its own, the lookup falls back to the
            // header's default renderer.
            renderer = (lastColumn = header.getColumnModel().getColumn(columnsCount - 1)).getHeaderRenderer();
            if (renderer == null) {
                renderer = header.getDefaultRenderer();
            }
            if (renderer != null && renderer instanceof TableHeaderRenderer) {
                borderColor = ((TableHeaderRenderer) renderer).getBorderColor();
            }

            if (borderColor != null && tableWidth > 0) {
                g.setColor(borderColor);
                // The line is drawn at height - 1 so it sits on the header's last pixel row. For a
                // 20-pixel header that is y = 19.
                g.drawLine(0, header.getHeight() - 1, tableWidth - 1, header.getHeight() - 1);

                // paint neighbouring area
                if (tableWidth < header.getWidth()) {
                    g.setColor(borderColor);
                    g.drawLine(tableWidth - 1, 0, tableWidth - 1, header.getHeight() - 1);
                }
            }
        }

    }


    /**
     * Tracks one press-drag-release gesture. While resizing, pressOffset relates the press point
     * to the column width. While dragging, it holds the press x, moved on by one neighbour width
     * after each swap.
     */
    public final class MouseInputHandler implements MouseInputListener {
        private int pressOffset;
        /**
         * Starts as the resize cursor, so the first swap in mouseMoved installs it and saves the
         * header's previous cursor. Later swaps alternate the two.
         */
        private Cursor savedCursor = eResizeCursor;
        private CustomColumnsTableHeaderUI ui = CustomColumnsTableHeaderUI.this;


        public MouseInputHandler() {
        }

        public final void mouseClicked( MouseEvent e ) {
        }

        /**
         * A null column, meaning no edge zone was hit, counts as not resizable. So does every
         * column when the header forbids resizing.
         */
        private boolean isColumnResizable( TableColumn column ) {
            return (column == null
                    || !ui.header.getResizingAllowed()
                    || !column.getResizable()) ? false : true;
        }

        /**
         * Returns the column whose edge lies within 3 pixels of p, or null when p is inside the
         * cell's shrunk middle area. Example: a cell spanning x 100..149 shrinks to 103..146 with
         * midpoint 125. In left-to-right order, x = 101 selects the previous column and x = 148
         * selects this one.
         */
        private TableColumn findResizeColumn( Point p, int column ) {
            if (column == -1) {
                return null;
            }
            Rectangle r;
            (r = ui.header.getHeaderRect(column)).grow(-3, 0);
            if (r.contains(p)) {
                return null;
            }
            int midPoint = r.x + r.width / 2;
            int columnIndex;
            if (ui.header.getComponentOrientation().isLeftToRight()) {
                columnIndex = (p.x < midPoint) ? column - 1 : column;
            }
            else {
                columnIndex = (p.x < midPoint) ? column : column - 1;
            }
            // Reached at the leading edge of column 0, where no column precedes it to resize.
            if (columnIndex == -1) {
                return null;
            }
            return ui.header.getColumnModel().getColumn(columnIndex);
        }

        /**
         * Clears any previous gesture first. A press in the edge zone of a resizable column starts
         * a resize. Otherwise the hit column is dragged, if the header allows reordering and the
         * subclass agrees. Resizing wins over dragging.
         */
        public final void mousePressed( MouseEvent e ) {
            ui.header.setDraggedColumn(null);
            ui.header.setResizingColumn(null);
            ui.header.setDraggedDistance(0);

            Point p = e.getPoint();

            // First find which header cell was hit
            TableColumnModel columnModel = ui.header.getColumnModel();
            int index = ui.header.columnAtPoint(p);

            if (index != -1) {
                // The last 3 pixels + 3 pixels of next column are for resizing
                TableColumn resizingColumn = findResizeColumn(p, index);

                if (isColumnResizable(resizingColumn)) {
                    ui.header.setResizingColumn(resizingColumn);
                    if (ui.header.getComponentOrientation().isLeftToRight()) {
                        // mouseDragged later computes the new width as mouseX - pressOffset.
                        // Example: a 60-pixel column pressed at x = 160 stores 100, and dragging
                        // to x = 180 gives width 80.
                        pressOffset = p.x - resizingColumn.getWidth();
                    }
                    else {
                        // Right-to-left mirror: the width is later computed as pressOffset -
                        // mouseX.
                        pressOffset = p.x + resizingColumn.getWidth();
                    }
                }
                else if (ui.header.getReorderingAllowed()
                        && ui.canReorderColumn(index)) {
                    TableColumn hitColumn = columnModel.getColumn(index);
                    ui.header.setDraggedColumn(hitColumn);
                    pressOffset = p.x;
                }
            }
        }


        /**
         * The cursor is swapped only when the resize state under the pointer differs from the
         * cursor now shown. Leaving an edge zone therefore restores the header's earlier cursor.
         */
        public final void mouseMoved( MouseEvent e ) {
            Point p = e.getPoint();

            // Find if the cursor is either at the edge of or in the
            // center of a header cell which is either the resizingLocation
            // or the draggingLocation. If so, then set the cursor
            // accordingly otherwise reset the cursor if it has been
            // changed in a prior mouseMoved event.
            int column = ui.header.columnAtPoint(p);
            TableColumn resizingColumn = findResizeColumn(p, column);
            boolean isResizable = isColumnResizable(resizingColumn);
            if (isResizable != (ui.header.getCursor() == eResizeCursor)) {
                Cursor c = savedCursor;

                savedCursor = ui.header.getCursor();
                ui.header.setCursor(c);
            }

        }

        /**
         * Resizing takes priority. While a resizing column is set, dragging only changes its
         * width. Otherwise the dragged column moves at most one position per event.
         */
        public final void mouseDragged( MouseEvent e ) {
            int mouseX = e.getX();

            TableColumn resizingColumn = ui.header.getResizingColumn();
            TableColumn draggedColumn = ui.header.getDraggedColumn();

            boolean headerLeftToRight =
                ui.header.getComponentOrientation().isLeftToRight();

            if (resizingColumn != null) {
                int oldWidth = resizingColumn.getWidth();
                int newWidth;
                if (headerLeftToRight) {
                    newWidth = mouseX - pressOffset;
                }
                else {
                    newWidth = pressOffset - mouseX;
                }

                resizingColumn.setWidth(newWidth);

                Container container;
                JTable table;
                if ((ui.header.getParent() != null)
                        && ((container = ui.header.getParent().getParent()) != null)
                        && (container instanceof JScrollPane)) {

                    // Only when both the scroll pane and the header are right-to-left are the
                    // table width and the viewport position adjusted by the same width change.
                    if (!container.getComponentOrientation().isLeftToRight()
                            && !headerLeftToRight) {
                        if ((table = ui.header.getTable()) != null) {
                            JViewport viewport = ((JScrollPane) container).getViewport();
                            int viewportWidth = viewport.getWidth();
                            int diff = newWidth - oldWidth;

                            int newHeaderWidth = table.getWidth() + diff;

                            /* Resize a table */
                            Dimension tableSize = table.getSize();
                            tableSize.width += diff;
                            table.setSize(tableSize);

                            // The view position is clamped to 0..newHeaderWidth - viewportWidth.
                            // pressOffset shifts by diff to match the scrolled view for the next
                            // width computation.
                            if ((newHeaderWidth >= viewportWidth)
                                    && (table.getAutoResizeMode() == JTable.AUTO_RESIZE_OFF)) {
                                Point p = viewport.getViewPosition();
                                p.x = Math.max(0, Math.min(newHeaderWidth - viewportWidth,
                                                           p.x + diff));
                                viewport.setViewPosition(p);
                                pressOffset += diff;
                            }
                        }
                    }
                }
            }
            else if (draggedColumn != null) {
                TableColumnModel cm = ui.header.getColumnModel();
                int draggedDistance;
                int nextColumn = -1;
                int direction;
                int modelIndex;
                TableColumn aColumn;

                // Measured from the press point, which is advanced by a neighbour's width after
                // each swap below.
                draggedDistance = mouseX - pressOffset;
                direction = (draggedDistance < 0) ? -1 : 1;

                // Found by identity in the column model's order. oldColumn stays -1 if the column
                // is no longer in the model.
                int oldColumn = -1;
                for (modelIndex = 0; modelIndex < cm.getColumnCount(); modelIndex++) {
                    aColumn = cm.getColumn(modelIndex);
                    if (aColumn == draggedColumn) {
                        oldColumn = modelIndex;
                        break;
                    }
                }

                // The first column can't move left, the last can't move right,
                // and the subclass may forbid the move
                if ((oldColumn == 0 && direction == -1)
                        || (oldColumn + 1 == cm.getColumnCount() && direction == 1)
                        || !ui.canMoveColumnBy(oldColumn, direction)) {
                    // Resets the visual offset and keeps the column in place.
                    setDraggedDistance(0, oldColumn);
                    return;
                }

                // In right-to-left headers, the neighbour in the drag direction lies at the
                // opposite index step.
                nextColumn = headerLeftToRight ?
                        oldColumn + direction :
                        oldColumn - direction;

                if (nextColumn >= 0 && nextColumn < cm.getColumnCount()) {
                    TableColumn aColumnOfANextSize = cm.getColumn(nextColumn);
                    int nextColumnWidth = aColumnOfANextSize.getWidth();

                    // The swap happens once the pointer passes half the neighbour's width.
                    // Example: dragging 35 pixels right past a 60-pixel neighbour swaps them and
                    // raises pressOffset by 60. The remaining distance becomes 35 - 60 = -25.
                    if (Math.abs(draggedDistance) > nextColumnWidth / 2) {
                        // Readjust the pressOffset. This will also be the case
                        // if the draggedDistance is larger than the current width
                        pressOffset += direction * nextColumnWidth;
                        // Setting the draggedDistance to "draggedDistance" won't
                        // be correct. We need to find out what's left. This is
                        // a simple case of subtracting the current MouseX
                        // location from the new press Offset.
                        draggedDistance = mouseX - pressOffset;
                        ui.header.setDraggedDistance(draggedDistance);

                        cm.moveColumn(oldColumn, nextColumn);

                        return;
                    }
                }

                if (nextColumn == cm.getColumnCount() && direction == 1) {
                    setDraggedDistance(0, oldColumn);
                    return;
                }

                // Short of the half-way point, the column just follows the pointer visually.
                setDraggedDistance(draggedDistance, oldColumn);
            }
        }


        /**
         * Ends any gesture. A dragged column still in the model is shown at offset zero, and both
         * the resizing and the dragged column are cleared.
         */
        public final void mouseReleased( MouseEvent e ) {

            TableColumn draggedColumn = ui.header.getDraggedColumn();
            TableColumnModel cm = ui.header.getColumnModel();

            int index = -1;
            TableColumn aColumn;

            for (int columnIndex = 0; columnIndex < cm.getColumnCount(); columnIndex++) {
                aColumn = cm.getColumn(columnIndex);
                if (aColumn == draggedColumn) {
                    index = columnIndex;
                    break;
                }
            }

            setDraggedDistance(0, index);

            ui.header.setResizingColumn(null);
            ui.header.setDraggedColumn(null);
        }


        public final void mouseEntered( MouseEvent e ) {
        }


        public final void mouseExited( MouseEvent e ) {
        }

        /**
         * Using the same index as source and target leaves the order unchanged but fires a
         * column-moved event, so listeners repaint. An index of -1 skips that step.
         */
        private void setDraggedDistance( int draggedDistance, int column ) {
            ui.header.setDraggedDistance(draggedDistance);
            if (column != -1) {
                ui.header.getColumnModel().moveColumn(column, column);
            }
        }
    }

}
