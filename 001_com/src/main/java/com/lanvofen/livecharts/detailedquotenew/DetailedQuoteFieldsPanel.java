/*
 * Shows quote fields in a grid of cells, where each cell holds an ActiveField or is empty; all
 * cells live in one list laid out column by column, cellsPerRow entries per column. paintContent
 * measures each field's label and value, sizes the columns from those widths and draws into an
 * offscreen image that is reused until markDirty or a resize; updatePreferredSize then fits the
 * panel to the cells. Mouse, key, drag-and-drop and context-menu handlers edit a TreeSet of
 * selected positions and rearrange the list. The list is either reflowed into the visible height
 * or, with keepFieldPos, treated as a matrix of columns that keeps each field's place. Field lists
 * and column heights are also kept per instrument id in two tables; setInstrumentId swaps them
 * with the live list, and the session save and load methods write and read them.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.blackscholes.BlackScholesSettings;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAnalyticsField;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.common.LCControlsBorder;
import com.lanvofen.livecharts.common.LCList;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.dialogs.ActiveFieldSelectionDialog;
import com.lanvofen.livecharts.newquotes.CompositeValueRenderer;
import com.lanvofen.livecharts.newquotes.StatusFlagsRenderer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.RTDManager;
import com.lanvofen.livecharts.utils.BrokerUtils;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.FakeTransferable;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetChangeListener;
import com.lanvofen.livecharts.utils.fieldset.FieldSetConstants;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetSource;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.Pair;
import com.lanvofen.util.Position;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Positions here are display coordinates: getRow is the slot inside a column and getColumn is the
 * column counted from the left, so a cell maps to list index column * cellsPerRow + row. The
 * layout values visibleRows, columnCount and columnWidths are only filled in by paintContent, so
 * hit testing works only after the first paint.
 */
public final class DetailedQuoteFieldsPanel extends DetailQuoteBasePanel implements FieldSetSource, AdjustmentListener {

    protected DetailedQuotePermissions permissions;

    /**
     * Formats the values of every field except the symbol, which goes through symbolFormatter;
     * paintContent, the tooltip code and getLabelValueList call it without a null check, so it
     * must be set before the first paint.
     */
    protected IDetailedQuoteFieldFormatter fieldFormatter;
    /**
     * Text of the actInd field drawn after the symbol, set during painting and null when that text
     * is empty; the symbol tooltip is built only while it is non-null.
     */
    String auxText;
    StatusFlagsRenderer statusFlagsRenderer = null;
    private CompositeValueRenderer compositeRenderer = null;
    /**
     * Left x of the status-flag indicators as last painted; the mouse handlers subtract it from
     * the event x before asking the renderer which flag was hit, and -1 means nothing has been
     * painted yet.
     */
    int indicatorX = -1;
    StatusFlags statusFlags = null;
    /**
     * True when the offscreen image no longer matches the data; paintContent redraws only while it
     * is set and clears it afterwards, and markDirty sets it again.
     */
    private boolean dirty = true;
    /**
     * Cached image reused between paints; it is rebuilt when the panel size changes and dropped by
     * flushImage.
     */
    private BufferedImage offscreenImage = null;
    /**
     * Height of each layout column in cells, and the divisor that maps list indexes to positions;
     * in reflow mode paintContent resets it to the visible row count on every paint.
     */
    private int cellsPerRow = 10;
    /**
     * Number of cell rows that fit in the panel height, at least 1, as computed by the last paint.
     */
    private int visibleRows;
    /**
     * Number of columns measured by the last paint, which keeps adding columns until the panel
     * width is filled, so it can exceed the number of columns that hold fields.
     */
    private int columnCount;
    private int textHeight;
    /**
     * Live field list in column-major order; a null entry is an empty cell that still takes a slot
     * in the grid.
     */
    List fields = new ArrayList();
    /**
     * Saved field list per instrument id (0 to 10); saveInstrumentState stores the live list
     * object here and loadInstrumentState copies an entry back into a new live list.
     */
    private Hashtable instrumentFieldsMap;
    private int instrumentId = 0;
    /**
     * Saved cellsPerRow per instrument id, written with the field lists and by rebuildFromMatrix,
     * and persisted under the rowcount keys.
     */
    private Hashtable rowCounts = new Hashtable();
    /**
     * Tag index per field, keyed by the field object rather than its cell, so a tag follows its
     * field when cells move.
     */
    Map fieldTags = new HashMap();
    /**
     * Content width of each painted column without padding; getCellWidth falls back to 80 for
     * columns past its end.
     */
    private List columnWidths = new ArrayList();
    private List labelWidths = new ArrayList();
    /**
     * Widest width measured so far for each field; paintContent only ever raises an entry, and
     * applyStyle and onSymbolChanged clear the map so widths may shrink again.
     */
    private Map fieldWidths = new HashMap();
    /**
     * Selected cells ordered by Position.ROW_COLUMN_ORDER, so first() and last() give the ends
     * used for insertion, deletion and moves.
     */
    TreeSet selection = new TreeSet(Position.ROW_COLUMN_ORDER);
    /**
     * Fixed end of shift selections; set by selectPosition and cleared by clearSelection.
     */
    Position anchor = null;
    /**
     * Moving end of a shift+arrow selection; it starts at anchor and advances with each key press
     * while anchor stays put.
     */
    Position extendAnchor = null;
    Point mousePoint = null;
    /**
     * Cell under the pointer during an internal drag, or null when no drag is running;
     * paintContent outlines it as the drop target.
     */
    Position dragPosition = null;
    /**
     * When true, empty cells are removed whenever the layout is applied, packing the fields
     * together.
     */
    private boolean bestFit = false;
    /**
     * Selected empty cell whose arrow button is under the pointer and drawn highlighted; null when
     * no button is hot.
     */
    private Position handlePosition = null;
    /**
     * Open field-picker popup, if any; a second click on the same cell closes it instead of
     * opening another.
     */
    EditDropDownMenu editMenu = null;
    /**
     * False until setFieldProperties has first copied a saved list into the live fields, which
     * forces that first call to load.
     */
    private boolean fieldsLoaded = false;
    private BlackScholesSettings blackScholesSettings;

    /**
     * Right-edge strip of a cell that acts as the drop-down button of an empty cell; for bounds
     * (86, 21, 84, 21) it yields (160, 22, 9, 19).
     */
    private static Rectangle arrowButtonRect(Rectangle bounds) {
        return new Rectangle(bounds.x + bounds.width - 10, bounds.y + 1, 9, bounds.height - 2);
    }

    /**
     * Puts a field into a matrix whose outer lists are display columns, growing the outer list and
     * padding the target list with nulls as needed; the first index picks the outer list and the
     * second the slot inside it.
     */
    private static void placeField(List matrix, int row, int column, ActiveField field) {
        for (int y = matrix.size(); y <= row; y++)
            matrix.add(new ArrayList());
        List list = (List) matrix.get(row);
        for (int x = list.size(); x < column; x++)
            list.add(null);
        // An empty slot is overwritten, while an occupied slot or the slot just past the end takes
        // the field by insertion, pushing later entries of that list down by one.
        if (list.size() != column && list.get(column) == null)
            list.set(column, field);
        else
            list.add(column, field);
    }

    /**
     * Wires all mouse, motion and key handling for selection, editing and cell insertion or
     * deletion; the handlers are anonymous classes that reach the panel through the self alias.
     */
    public DetailedQuoteFieldsPanel(DetailedQuoteModel model, DetailedQuoteProperties properties, DetailedQuotePermissions permissions, BlackScholesSettings blackScholesSettings) {
        super(model, properties);
        this.setOpaque(true);
        this.permissions = permissions;
        this.blackScholesSettings = blackScholesSettings;
        // instrumentId still holds its initial 0 here, so the live list starts as the defaults of
        // instrument 0, and the per-instrument table is built afterwards.
        setFields(InstrumentFields.getDefaultFieldsForIntrument(instrumentId));
        instrumentFieldsMap = getDefaultInstrumentFields();
        instrumentId = getDefaultActiveInstrumentId();
        final DetailedQuoteFieldsPanel self = this;

        // Clicks first give the status-flag indicators a chance to run their action, then open or
        // close the field picker of a single selected cell, and otherwise just repaint.
        addMouseListener(new MouseAdapter() {
            public final void mouseClicked(MouseEvent e) {
                self.mousePoint = e.getPoint();
                Component c = (Component) e.getSource();
                c.requestFocus();
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // if we clicked a status flag action indicator then execute the command
                    int clickCount = e.getClickCount();
                    // The position is resolved from the stored point, so a click outside the
                    // measured columns gives null and index -1, and the status-flag branch is
                    // skipped.
                    Position p = self.getPositionAt(self.mousePoint);
                    int i = self.getIndexAt(p);
                    if (i >= 0 && i < self.fields.size()) {
                        ActiveField af = (ActiveField) self.fields.get(i);
                        if (af == StandardActiveFields.statusFlags) {
                            if (self.statusFlags != null && self.statusFlagsRenderer != null) {
                                ActiveRecord ar = self.model.getActiveRecord();
                                if (ar != null) {
                                    Object value = ar.readField(af);
                                    // Only a single click triggers an indicator action; double
                                    // clicks fall through to the editor handling below.
                                    if (clickCount == 1 && (value instanceof StatusFlags) && self.indicatorX >= 0) {
                                        // apply any actions associated with indicators if one is clicked
                                        int iFlag = self.statusFlagsRenderer.flagAt(e.getX() - self.indicatorX, self.properties.fieldIndexes);
                                        if (iFlag >= 0) {
                                            StatusFlags status = (StatusFlags) value;
                                            String action = status.getIndicatorAction(iFlag);
                                            if (!CommonUtils.isEmpty(action)) {
                                                // Returning here keeps an indicator click from also
                                                // opening the field picker or changing the repaint
                                                // state.
                                                status.onKeyChanged(action);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                int modifiers = e.getModifiers();
                Position pos = self.getPositionAt(self.mousePoint);

                // open the field editor on a double click or a click on the handle
                if (pos != null
                        && (modifiers & InputEvent.BUTTON1_MASK) != 0
                        && self.permissions.enabled
                        && self.selection.size() == 1
                        && self.selection.contains(pos)) {
                    // The picker opens on a double click anywhere in the single selected cell, or
                    // on a single click over the arrow button, which isOverHandle only reports for
                    // empty cells.
                    if (e.getClickCount() == 2 || e.getClickCount() == 1 && self.isOverHandle(pos, e.getPoint())) {
                        // Clicking again on the cell whose picker is open closes the popup, so the
                        // same gesture toggles it.
                        if (self.editMenu != null && pos.equals(self.editMenu.position)) {
                            self.editMenu.setVisible(false);
                            self.editMenu = null;
                            return;
                        }
                        Rectangle bounds = self.getCellBounds(pos);
                        if (bounds == null)
                            self.editMenu = null;
                        else {
                            // EditDropDownMenu shows itself from its constructor, so keeping the
                            // reference is all that is left to do.
                            self.editMenu = self.new EditDropDownMenu(pos);
                        }
                        return;
                    }
                }

                // A plain left click repaints so the selection set by mousePressed shows; with
                // Ctrl held nothing is repainted here.
                if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
                    if ((modifiers & InputEvent.CTRL_MASK) == 0)
                        self.markDirty();
                }
            }

            // Selection changes happen on press, not on click, so a drag that starts right after
            // the press already sees the final selection.
            public final void mousePressed(MouseEvent e) {
                self.mousePoint = e.getPoint();
                Position p = self.getPositionAt(self.mousePoint);
                if (p == null)
                    return;
                int modifiers = e.getModifiers();

                if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
                    if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
                        // Shift extends from the anchor to the pressed cell; with no anchor yet it
                        // behaves like a plain click on that cell.
                        if (self.selection.size() > 0 && self.anchor != null) {
                            self.selectRange(self.anchor, p);
                        } else {
                            self.selectPosition(p);
                        }
                    } else if ((modifiers & InputEvent.CTRL_MASK) != 0) {
                        if (self.selection.contains(p)) {
                            // Ctrl toggles the cell; removing it moves the anchor to the first
                            // remaining cell, or to null when the selection is now empty.
                            if (self.selection.remove(p))
                                self.anchor = self.getFirstPositionFromSelection();
                        } else {
                            self.selectPosition(p);
                        }
                    } else {
                        // Pressing inside an existing selection keeps it whole, so a drag that
                        // starts there moves all the selected cells through moveSelectionTo.
                        if (!self.selection.contains(p)) {
                            self.clearSelection();
                            self.extendAnchor = null;
                            self.selectPosition(p);
                        }
                    }

                    // updateUI is false because markDirty on the next line repaints anyway.
                    self.updateHandle(p, self.mousePoint, false);
                    self.markDirty();
                }
            }
        });
        //////////////////////////////////////////////////////////////////////////
        // Add a mouse motion listener, which will handle selection.
        //////////////////////////////////////////////////////////////////////////
        self.addMouseMotionListener(new MouseMotionAdapter() {
            // A Ctrl+left drag selects the rectangle between the press point and the current
            // point; mousePoint is the press point because mousePressed stored it.
            public final void mouseDragged(MouseEvent e) {
                int modifiers = e.getModifiers();
                if ((modifiers & InputEvent.CTRL_MASK) != 0 && (modifiers & InputEvent.BUTTON1_MASK) != 0) {
                    Point point = e.getPoint();
                    if (self.mousePoint == null)
                        return;
                    int x = Math.min(self.mousePoint.x, point.x);
                    int x2 = Math.max(self.mousePoint.x, point.x);
                    int y = Math.min(self.mousePoint.y, point.y);
                    int y2 = Math.max(self.mousePoint.y, point.y);
                    // The rectangle is normalised to its top-left and bottom-right corners first;
                    // if either corner falls outside the cells, selectRange returns without
                    // changing anything.
                    Position origin = self.getPositionAt(new Point(x, y));
                    Position bound = self.getPositionAt(new Point(x2, y2));

                    self.selectRange(origin, bound);
                    self.markDirty();
                }
            }

            // Every move resets the tooltip and cursor, then sets them again only for the cell
            // under the pointer.
            public final void mouseMoved(MouseEvent e) {
                self.setToolTipText(null);
                self.setCursor(GuiUtil.defaultCursor);

                Point point = e.getPoint();
                Position pos = self.getPositionAt(point);
                if (pos == null)
                    return;
                ActiveField field = self.getFieldAt(pos);
                // The description is shown only when the visible label would not already show it:
                // abbreviated labels, hidden labels, or a description that differs from the
                // display name.
                if (field != null && (self.properties.showShortField || !self.properties.showLabels || !field.getDescription().equals(field.getDisplayName())))
                    self.setToolTipText(field.getDescription());

                ActiveRecord r = self.model.getActiveRecord();
                if (r != null) {
                    if (field == StandardActiveFields.buyerId || field == StandardActiveFields.sellerId) {
                        Object value = r.readField(field);
                        if (value != null) {
                            String code = value.toString();
                            // The raw buyer or seller code is passed as its own default, so an
                            // unmapped code is shown as it is.
                            String brokerCode = BrokerUtils.getMappedValueOrDefault(code, code);
                            self.setToolTipText(brokerCode != null ? brokerCode.toString() : field.getDescription());
                        }
                    } else if (field == StandardActiveFields.statusFlags) {
                        if (self.statusFlags != null && self.statusFlagsRenderer != null) {
                            Object value = r.readField(field);
                            if (value instanceof StatusFlags && self.indicatorX >= 0) {
                                int iFlag = self.statusFlagsRenderer.flagAt(e.getX() - self.indicatorX, self.properties.fieldIndexes);
                                if (iFlag >= 0) {
                                    StatusFlags status = (StatusFlags) value;
                                    String tooltip = status.getIndicatorTooltip(iFlag);
                                    self.setToolTipText(tooltip);

                                    String action = status.getIndicatorAction(iFlag);
                                    if (!CommonUtils.isEmpty(action))
                                        self.setCursor(GuiUtil.handCursor);
                                }
                            }
                        }
                    } else if (field == StandardActiveFields.symbol && self.auxText != null) {
                        String text = null;
                        LiveChartState state = LiveChartState.getInstance();
                        String symbol = self.symbolFormatter.format(state, StandardActiveFields.symbol, self.model, self.properties);
                        if (!CommonUtils.isEmpty(symbol)) {
                            text = symbol;
                            String companyName = self.fieldFormatter.format(state, StandardActiveFields.description, self.model, self.properties);
                            if (!CommonUtils.isEmpty(companyName))
                                text += " (" + companyName.trim() + ")";
                        }

                        String auxDescription = getStatusFlagText(self.auxText);
                        if (!CommonUtils.isEmpty(auxDescription))
                            text = (CommonUtils.isEmpty(text) ? "" : text + "<br>") + auxDescription;

                        self.setToolTipText(text);
                    }
                }

                // Motion refreshes the arrow-button highlight and repaints only when it changed.
                self.updateHandle(pos, point, true);
            }
        });
        //////////////////////////////////////////////////////////////////////////////
        // Add a key listener that understands shift+arrow selection.
        //////////////////////////////////////////////////////////////////////////////
        self.addKeyListener(new KeyAdapter() {
            // Arrow keys move or extend the selection; Enter opens the field picker; Delete clears
            // or removes cells; Insert adds an empty cell.
            public final void keyPressed(KeyEvent e) {
                Position pos;

                switch (e.getKeyCode()) {
                    case KeyEvent.VK_UP: {
                        int x = 0;
                        int y = -1;
                        final boolean isShift = e.isShiftDown();
                        // Each arrow case follows the same rule. Shift grows the range from the
                        // fixed anchor to a moving end that does not wrap. A plain arrow moves a
                        // single selected cell from the anchor and wraps between columns. With
                        // nothing selected, the first key selects cell (0, 0).
                        if (self.anchor != null && !self.selection.isEmpty()) {
                            if (isShift) {
                                if (self.extendAnchor == null)
                                    self.extendAnchor = self.anchor;
                                // clear is false, so extending stops at the grid edges:
                                // movePosition returns null there and the selection stays as it
                                // was.
                                pos = self.movePosition(self.extendAnchor, x, y, false);
                                if (pos != null) {
                                    self.selectRange(self.anchor, pos);
                                    self.extendAnchor = pos;
                                }
                            } else {
                                // clear is true, so moving past a column end wraps into the
                                // neighbouring column, as traced at movePosition.
                                pos = self.movePosition(self.anchor, x, y, true);
                                if (pos != null) {
                                    self.clearSelection();
                                    self.selectPosition(pos);
                                    self.markDirty();
                                }
                                self.extendAnchor = null;
                            }
                        } else {
                            // Nothing was selected, so the first arrow press selects the top-left
                            // cell instead of moving.
                            self.selectPosition(new Position(0, 0));
                            self.extendAnchor = null;
                            self.markDirty();
                        }
                        break;
                    }
                    case KeyEvent.VK_DOWN: {
                        int x = 0;
                        int y = 1;
                        final boolean isShift = e.isShiftDown();
                        if (self.anchor != null && !self.selection.isEmpty()) {
                            if (isShift) {
                                if (self.extendAnchor == null)
                                    self.extendAnchor = self.anchor;
                                pos = self.movePosition(self.extendAnchor, x, y, false);
                                if (pos != null) {
                                    self.selectRange(self.anchor, pos);
                                    self.extendAnchor = pos;
                                }
                            } else {
                                pos = self.movePosition(self.anchor, x, y, true);
                                if (pos != null) {
                                    self.clearSelection();
                                    self.selectPosition(pos);
                                    self.markDirty();
                                }
                                self.extendAnchor = null;
                            }
                        } else {
                            self.selectPosition(new Position(0, 0));
                            self.extendAnchor = null;
                            self.markDirty();
                        }
                        break;
                    }
                    case KeyEvent.VK_RIGHT: {
                        int x = 1;
                        int y = 0;
                        final boolean isShift = e.isShiftDown();
                        if (self.anchor != null && !self.selection.isEmpty()) {
                            if (isShift) {
                                if (self.extendAnchor == null)
                                    self.extendAnchor = self.anchor;
                                pos = self.movePosition(self.extendAnchor, x, y, false);
                                if (pos != null) {
                                    self.selectRange(self.anchor, pos);
                                    self.extendAnchor = pos;
                                }
                            } else {
                                pos = self.movePosition(self.anchor, x, y, true);
                                if (pos != null) {
                                    self.clearSelection();
                                    self.selectPosition(pos);
                                    self.markDirty();
                                }
                                self.extendAnchor = null;
                            }
                        } else {
                            self.selectPosition(new Position(0, 0));
                            self.extendAnchor = null;
                            self.markDirty();
                        }
                        break;
                    }
                    case KeyEvent.VK_LEFT: {
                        int x = -1;
                        int y = 0;
                        final boolean isShift = e.isShiftDown();
                        if (self.anchor != null && !self.selection.isEmpty()) {
                            if (isShift) {
                                if (self.extendAnchor == null)
                                    self.extendAnchor = self.anchor;
                                pos = self.movePosition(self.extendAnchor, x, y, false);
                                if (pos != null) {
                                    self.selectRange(self.anchor, pos);
                                    self.extendAnchor = pos;
                                }
                            } else {
                                pos = self.movePosition(self.anchor, x, y, true);
                                if (pos != null) {
                                    self.clearSelection();
                                    self.selectPosition(pos);
                                    self.markDirty();
                                }
                                self.extendAnchor = null;
                            }
                        } else {
                            self.selectPosition(new Position(0, 0));
                            self.extendAnchor = null;
                            self.markDirty();
                        }
                        break;
                    }
                    // Enter opens the field picker for the anchor cell, unless Alt or Ctrl is
                    // held.
                    case KeyEvent.VK_ENTER: {
                        // ignore Enter while the Alt or Ctrl key is held
                        if (!e.isAltDown() && !e.isControlDown() && self.anchor != null) {
                            Rectangle bounds = self.getCellBounds(self.anchor);
                            if (bounds == null)
                                self.editMenu = null;
                            else {
                                // The popup shows itself while it is built; the reference lets a
                                // later click on the same cell close it.
                                self.editMenu = self.new EditDropDownMenu(self.anchor);
                            }
                        }
                        break;
                    }
                    case KeyEvent.VK_DELETE: {
                        // Delete key
                        final boolean alternate = !e.isShiftDown(); // delete entire cell(s) = !alternate
                        // Without Shift the selected cells are emptied in place; with Shift they
                        // are removed, and the later cells move up to fill the gap.
                        if (self.selection.isEmpty())
                            return;
                        Position firstSelection = self.getFirstPositionFromSelection();
                        // Emptying keeps the list length, so the other cells stay where they are.
                        if (alternate) { // delete the contents inside cell(s)
                            for (Iterator i = self.selection.iterator(); i.hasNext(); ) {
                                Position position = (Position) i.next();
                                int pos1 = self.getIndexAt(position);
                                if (pos1 >= 0 && pos1 < self.fields.size())
                                    self.fields.set(pos1, null);
                            }
                        } else {
                            // delete the entire cell(s)
                            int i = 0;
                            // Each removal moves the later entries down by one, so the i-th
                            // position visited is offset by i; selecting indexes 3 and 4 removes
                            // 3, then 4 - 1 = 3 again, which is the old 4.
                            for (Iterator it = self.selection.iterator(); it.hasNext(); i++) {
                                Position position = (Position) it.next();
                                int pos2 = self.getIndexAt(position);
                                if (pos2 - i >= 0 && pos2 - i < self.fields.size())
                                    self.fields.remove(pos2 - i);
                            }
                        }
                        self.clearSelection();
                        self.anchor = firstSelection;
                        self.selectPosition(self.anchor);
                        // The layout is reapplied after the removal, which trims trailing empties
                        // and, in best-fit mode, drops every empty cell.
                        self.applyLayout();
                        if (!self.updatePreferredSize())
                            self.markDirty();
                        break;
                    }
                    // Insert adds one empty cell before the first selected cell, or, with Shift,
                    // after the last one, pushing the later fields down.
                    case KeyEvent.VK_INSERT: {
                        final boolean shiftKey = e.isShiftDown();
                        int iField;
                        // The index must lie inside the current list, so Shift+Insert on the very
                        // last field does nothing; the new empty cell becomes the only selection.
                        if (!self.selection.isEmpty() && (iField = shiftKey ? self.getLastIndexFromSelection() + 1
                                : self.getFirstIndexFromSelection()) >= 0
                                && iField < self.fields.size()) {
                            self.fields.add(iField, null);
                            self.clearSelection();
                            self.anchor = self.getPositionFromIndex(iField);
                            self.selectPosition(self.anchor);
                            if (!self.updatePreferredSize())
                                self.markDirty();
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Stores the live list object itself and the current column height under the id; setFields
     * later replaces the live list object, so the stored one is not overwritten by later edits.
     */
    private void saveInstrumentState(int id) {
        instrumentFieldsMap.put(id, fields);
        rowCounts.put(id, cellsPerRow);
    }

    /**
     * Copies the stored list for the id into a new live list and restores that id's column height;
     * a missing or non-positive height falls back to 10.
     */
    private void loadInstrumentState(int id) {
        setFields((Collection) instrumentFieldsMap.get(id));
        if (rowCounts.containsKey(id))
            cellsPerRow = ((Integer) rowCounts.get(id)).intValue();
        if (cellsPerRow <= 0)
            cellsPerRow = 10;
    }

    /**
     * Clears only the selection and anchor; extendAnchor is reset by the callers that need it.
     */
    protected final void clearSelection() {
        selection.clear();
        anchor = null;
    }

    /**
     * Adds one cell and makes it the anchor, so a later shift gesture ranges from it; null is
     * ignored.
     */
    void selectPosition(Position pos) {
        if (pos != null) {
            selection.add(pos);
            anchor = pos;
        }
    }

    /**
     * Replaces the selection with every cell of the rectangle spanned by the two positions, in
     * either order, and leaves the anchor unchanged; (1, 2) and (3, 0) select rows 1 to 3 of
     * columns 0 to 2, nine cells.
     */
    void selectRange(Position pos1, Position pos2) {
        if (pos1 == null || pos2 == null)
            return;

        int minrow, maxrow, mincolumn, maxcolumn;
        if (pos1.getRow() < pos2.getRow()) {
            minrow = pos1.getRow();
            maxrow = pos2.getRow();
        } else {
            minrow = pos2.getRow();
            maxrow = pos1.getRow();
        }

        if (pos1.getColumn() < pos2.getColumn()) {
            mincolumn = pos1.getColumn();
            maxcolumn = pos2.getColumn();
        } else {
            mincolumn = pos2.getColumn();
            maxcolumn = pos1.getColumn();
        }

        selection.clear();
        for (int column = mincolumn; column <= maxcolumn; column++) {
            for (int row = minrow; row <= maxrow; row++) {
                selection.add(new Position(row, column));
            }
        }

        markDirty();
    }

    /**
     * Steps a position by (dx, dy) inside the visible grid; with clear set, one step past a column
     * end wraps to the neighbouring column. With 5 visible rows and 3 columns, up from (0, 1)
     * gives (4, 0). Down from (4, 2) gives (0, 3), which is outside the grid, so the result is
     * null.
     */
    private Position movePosition(Position pos, int dx, int dy, boolean clear) {
        int row = pos.getRow() + dy;
        int column = pos.getColumn() + dx;

        if (clear) {
            if (row < 0) {
                row += visibleRows;
                column--;
            } else if (row >= visibleRows) {
                row -= visibleRows;
                column++;
            } else if (column < 0) {
                column += columnCount;
                row--;
            } else if (column >= columnCount) {
                column -= columnCount;
                row++;
            }
        }

        if (row < 0 || column < 0 || row >= visibleRows || column >= columnCount)
            return null;

        return new Position(row, column);
    }

    /**
     * First cell in ROW_COLUMN_ORDER, or null when nothing is selected.
     */
    Position getFirstPositionFromSelection() {
        return selection.size() == 0 ? null : (Position) selection.first();
    }

    /**
     * Returns -1 when nothing is selected, because getIndexAt maps null to -1.
     */
    private int getFirstIndexFromSelection() {
        return getIndexAt(getFirstPositionFromSelection());
    }

    private Position getLastPositionFromSelection() {
        return (selection.size() == 0) ? null : (Position) selection.last();
    }

    private int getLastIndexFromSelection() {
        return getIndexAt(getLastPositionFromSelection());
    }

    /**
     * Returns null for an empty cell, for a cell past the end of the list, and for a row beyond
     * cellsPerRow.
     */
    ActiveField getFieldAt(Position pos) {
        if (pos == null)
            return null;
        int i = toIndex(pos.getRow(), pos.getColumn());
        if (i < 0 || i >= fields.size())
            return null;
        return (ActiveField) fields.get(i);
    }

    /**
     * Same mapping as toIndex, but a null position gives -1.
     */
    int getIndexAt(Position pos) {
        if (pos == null)
            return -1;
        return toIndex(pos.getRow(), pos.getColumn());
    }

    /**
     * Column-major index: with cellsPerRow 5, cell (2, 3) is 3 * 5 + 2 = 17. A row past the column
     * height gives fields.size(), an index that no field occupies, so such cells read as empty.
     */
    private int toIndex(int row, int column) {
        if (row >= cellsPerRow)
            return fields.size();
        return column * cellsPerRow + row;
    }

    /**
     * Reverses toIndex: with cellsPerRow 5, index 17 gives row 2, column 3; a negative index gives
     * null.
     */
    private Position getPositionFromIndex(int i) {
        if (i < 0)
            return null;
        return new Position(i % cellsPerRow, i / cellsPerRow);
    }

    /**
     * With a text height of 15 and padding 2 this is 15 + 4 + 1 = 20 pixels; the extra pixel is
     * the separator line.
     */
    int getCellHeight() {
        return textHeight + 2 * properties.cellPadding + 1; // bottom is a separator
    }

    /**
     * The painted content width of the column, or 80 for columns not yet measured, plus padding on
     * both sides and one separator pixel: 80 + 2 * 2 + 1 = 85 with padding 2.
     */
    private int getCellWidth(int column) {
        return ((column < columnWidths.size()) ? ((Integer) columnWidths.get(column)).intValue() : 80) + 2 * properties.cellPadding + 1;
    }

    /**
     * Brings the list back to a consistent shape after edits. In reflow mode it may stretch every
     * column to the visible height, and in best-fit mode it drops all empty cells. In keepFieldPos
     * mode it rebuilds the list from its column matrix, which trims each column.
     */
    private void applyLayout() {
        trimTrailingNulls();
        if (!properties.keepFieldPos) {
            // When the panel has become taller than the columns, nulls are inserted at the end of
            // every column but the last. The fields then keep their column while each column grows
            // to the visible height.
            if (!bestFit && visibleRows > cellsPerRow) {
                // With cellsPerRow 3, visibleRows 5 and 7 fields, columns is 3; two nulls go in at
                // index 3 and two at index 8. That leaves f6 at index 10, which is row 0 of column
                // 2 once cellsPerRow becomes 5.
                int columns = (fields.size() - 1) / cellsPerRow + 1;
                if (columns >= 2) {
                    int insertCount = visibleRows - cellsPerRow;
                    int pos = cellsPerRow;
                    for (int i = 0; i < columns - 1; i++) {
                        for (int c = 0; c < insertCount; c++)
                            fields.add(pos, null);
                        pos += visibleRows;
                    }
                    cellsPerRow = visibleRows;
                }
            }
            if (bestFit) {
                for (Iterator i = fields.iterator(); i.hasNext(); )
                    if (i.next() == null)
                        i.remove();
            }
        } else {
            // clear is false, so the list is rewritten only when a column changed or the tallest
            // column no longer equals cellsPerRow.
            List matrix = getFieldMatrix();
            rebuildFromMatrix(matrix, false);
        }
    }

    /**
     * Reapplies the layout and then recomputes the preferred size, which the layout changes can
     * affect.
     */
    protected final void refresh() {
        applyLayout();
        updatePreferredSize();
    }

    /**
     * Drops empty cells at the end of the list but never the entry at index 0, so a list of only
     * empties keeps one slot.
     */
    private void trimTrailingNulls() {
        for (int i = fields.size() - 1; i > 0; i--) {
            if (fields.get(i) == null)
                fields.remove(i);
            else
                break;
        }
    }

    /**
     * Rewrites the live list from a matrix of columns and sets cellsPerRow to the tallest column.
     * Each column loses its trailing empties, but keeps its first slot. In best-fit mode all
     * empties go, and so do columns left empty.
     */
    private void rebuildFromMatrix(List matrix, boolean clear) {
        boolean modified = false;
        int maxRow = 0;
        for (Iterator it = matrix.iterator(); it.hasNext(); ) {
            List list = (List) it.next();
            // Trailing empties are removed without setting modified, so their removal changes the
            // list only through the height check below.
            for (int y = list.size() - 1; y > 0; y--) {
                if (list.get(y) == null)
                    list.remove(y);
                else
                    break;
            }
            if (bestFit) {
                for (Iterator i2 = list.iterator(); i2.hasNext(); ) {
                    if (i2.next() == null) {
                        i2.remove();
                        modified = true;
                    }
                }
            }

            if (bestFit && list.size() == 0) {
                it.remove();
                modified = true;
            }

            if (list.size() > maxRow)
                maxRow = list.size();
        }

        // With clear false the list is left alone when nothing was removed in best-fit mode and
        // the tallest column already equals cellsPerRow. For columns [a, b, null] and [c] with
        // cellsPerRow 3, the tallest column becomes 2, so the list is rebuilt as a, b, c with
        // cellsPerRow 2.
        if (!clear) {
            if (!modified && maxRow == cellsPerRow)
                return;
        }

        // The new height is also stored for the current instrument, so saveFieldsTo writes it.
        cellsPerRow = maxRow;
        rowCounts.put(instrumentId, cellsPerRow);
        fields.clear();

        for (Iterator it = matrix.iterator(); it.hasNext(); ) {
            List list = (List) it.next();
            int total = 0;
            for (Iterator i2 = list.iterator(); i2.hasNext(); total++) {
                fields.add(i2.next());
            }

            // Every column except the last is padded with nulls to the full height; this keeps
            // later columns at their own index offsets, while the last column needs no padding.
            if (it.hasNext()) {
                for (; total < cellsPerRow; total++)
                    fields.add(null);
            }
        }
    }

    /**
     * Splits the live list into lists of cellsPerRow consecutive entries, each one a display
     * column despite the totalRows name; 7 fields with cellsPerRow 3 give [f0 f1 f2] [f3 f4 f5]
     * [f6]. An empty list still yields one empty column.
     */
    private List getFieldMatrix() {
        int totalRows = (fields.size() - 1) / cellsPerRow + 1;
        List fieldMatrix = new ArrayList();
        Iterator iterator = fields.iterator();
        for (int y = 0; y < totalRows; y++) {
            List list = new ArrayList();
            fieldMatrix.add(list);
            for (int x = 0; x < cellsPerRow && iterator.hasNext(); x++) {
                list.add(iterator.next());
            }
        }

        return fieldMatrix;
    }

    /**
     * The arrow button exists only on empty cells and only when editing is permitted; the test is
     * against the right-edge strip from arrowButtonRect.
     */
    private boolean isOverHandle(Position position, Point point) {
        if (!permissions.enabled)
            return false;

        ActiveField field = getFieldAt(position);
        if (field != null)
            return false;

        Rectangle rect = getCellBounds(position);
        if (rect == null)
            return false;
        rect = arrowButtonRect(rect);
        return rect.contains(point);
    }

    /**
     * Keeps handlePosition on the single selected empty cell while the pointer is over its arrow
     * strip, and clears it otherwise. The panel is repainted only when updateUI is set and the
     * highlight changed.
     */
    private void updateHandle(Position pos, Point point, boolean updateUI) {
        // determine if the arrow button is highlighted or not.
        boolean changed = false;
        if (!permissions.enabled) {
            handlePosition = null;
        }
        if (handlePosition != null && (pos == null || !pos.equals(handlePosition))) {
            handlePosition = null;
            changed = true;
        }

        ActiveField field = getFieldAt(pos);
        if (field == null && selection.size() == 1 && selection.contains(pos)) {
            if (handlePosition == null) {
                if (isOverHandle(pos, point)) {
                    handlePosition = pos;
                    changed = true;
                }
            } else {
                if (!isOverHandle(pos, point)) {
                    handlePosition = null;
                    changed = true;
                }
            }
        }

        if (updateUI && changed)
            markDirty();
    }

    /**
     * Maps a panel point to a cell using the row height and the measured column widths. Points on
     * the top or left edge, below the visible rows or right of the last measured column give null.
     */
    Position getPositionAt(Point pt) {
        int x = pt.x;
        int y = pt.y;

        // x or y of 0 lies on the outer grid line and belongs to no cell.
        if (x <= 0 || y <= 0)
            return null;

        int row = y / getCellHeight();

        if (row >= visibleRows)
            return null;

        Position pos = new Position();
        pos.setRow(row);
        // Column widths are subtracted in turn: with cell widths 85 and 105, x = 120 is past the
        // first column and 35 pixels into the second, so the column is 1.
        for (int i = 0; i < columnWidths.size(); i++) {
            int width = getCellWidth(i);
            if (x < width) {
                pos.setColumn(i);
                return pos;
            }
            x -= width;
        }

        return null;
    }

    /**
     * Cell rectangle inside the grid lines. With height 20, row 1 gives y 21 and height 21; x
     * starts one pixel right of the left line and the width loses that pixel. Columns beyond the
     * measured ones use the 80-pixel default.
     */
    Rectangle getCellBounds(Position pos) {
        int height = getCellHeight();
        Rectangle r = new Rectangle();
        r.y = pos.getRow() * height;
        r.height = height;
        r.x = 0;

        int column = 0;
        for (; column < pos.getColumn(); column++) {
            r.x += getCellWidth(column);
        }
        r.width = getCellWidth(column);
        r.y++;
        r.height += 1;
        r.x++;
        r.width--;

        return r;
    }

    /**
     * A fresh, editable copy of the default fields for each of the 11 instrument ids, 0 to 10, so
     * edits never touch the shared default arrays.
     */
    protected final Hashtable getDefaultInstrumentFields() {
        Hashtable map = new Hashtable();
        map.put(0, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(0))));
        map.put(1, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(1))));
        map.put(2, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(2))));
        map.put(3, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(3))));
        map.put(4, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(4))));
        map.put(5, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(5))));
        map.put(6, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(6))));
        map.put(7, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(7))));
        map.put(8, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(8))));
        map.put(9, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(9))));
        map.put(10, new ArrayList(Arrays.asList(InstrumentFields.getDefaultFieldsForIntrument(10))));
        return map;
    }

    /**
     * Instrument 0 is the one used when fields are not kept per instrument.
     */
    protected final int getDefaultActiveInstrumentId() {
        return 0;
    }

    /**
     * Replaces the live list from a comma-separated list of field names, where the token "null"
     * marks an empty cell. StringTokenizer skips empty tokens, so the trailing comma written by
     * serializeFields is harmless. The per-instrument tables are not changed.
     */
    public final void setFieldsFromCSV(String fieldList) {
        fields.clear();
        if (fieldList != null) {
            for (StringTokenizer st = new StringTokenizer(fieldList, ","); st.hasMoreTokens(); ) {
                String fName = st.nextToken();
                fields.add("null".equals(fName) ? null : StandardActiveFields.findField(fName));
            }
        }

        updatePreferredSize();
        markDirty();
    }

    /**
     * Writes the stored list for an instrument id as names joined by commas, each followed by a
     * comma, with "null" for an empty cell.
     */
    private String serializeFields(int key, boolean save) {
        // The live list belongs to key 0 when fields are not kept per instrument, and to the
        // active id when they are; that key is saved first so the output includes unsaved edits.
        if ((!properties.showInstrumentFields && key == 0) || (properties.showInstrumentFields && key == instrumentId))
            saveInstrumentState(key);
        List flist = (List) instrumentFieldsMap.get(key);
        StringBuffer result = new StringBuffer();
        for (Iterator it = flist.iterator(); it.hasNext(); ) {
            ActiveField af = (ActiveField) it.next();
            String fName = af == null ? "null" : af.getName();
            result.append(fName);
            result.append(",");
        }

        return result.toString();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Sets the instrument the quote is currently configured for.
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void setInstrumentId(int id) {
        // An id that InstrumentFields rejects falls back to 0. In per-instrument mode the live
        // fields and height are stored under the old id before the new id's are loaded; otherwise
        // only the id changes.
        if (!InstrumentFields.isInstrumentIdValid(id))
            id = 0;

        if (instrumentId != id) {
            if (properties.showInstrumentFields) {
                saveInstrumentState(instrumentId);
                loadInstrumentState(id);
            }
            instrumentId = id;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Returns one of the available instruments id supported by the quote
    //////////////////////////////////////////////////////////////////////////////////////////
    public final int getActiveInstrumentId() {
        // Returns the id even when fields are not kept per instrument, so it is saved and restored
        // in either mode.
        return instrumentId;
    }

    public final void setFieldFormatter(IDetailedQuoteFieldFormatter ff) {
        fieldFormatter = ff;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Set the symbol formatter.
    //////////////////////////////////////////////////////////////////////////////////////////
    IDetailedQuoteFieldFormatter symbolFormatter;

    protected final void setSymbolFormatter(IDetailedQuoteFieldFormatter ff) {
        symbolFormatter = ff;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Indicate to the panel graphics that it needs to be updated.
    //////////////////////////////////////////////////////////////////////////////////////////
    public final synchronized void markDirty() {
        // Synchronized with paint, so a paint in progress cannot clear the flag set by a
        // concurrent update without drawing it.
        this.dirty = true;
        repaint();
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // Overriden to paint without clearing the background first.
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void update(Graphics graphics) {
        // Goes straight to paint; paintContent fills the whole image itself, so a separate
        // background clear is not needed.
        paint(graphics);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Overriden to only paint on updates.
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final synchronized void paint(Graphics graphics) {
        // Both screen painting and printing go through paintContent; only the printer flag
        // differs.
        Dimension d = getSize();
        paintContent(graphics, d.width, d.height, false);
    }

    @Override
    public final void print(Graphics graphics) {
        Dimension d = getSize();
        paintContent(graphics, d.width, d.height, true);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Paints the panel's content.
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected final void paintContent(Graphics graphics, int width, int height, boolean printer) {
        // Lays out and paints the whole grid. It measures every field in the visible columns,
        // records the column widths that hit testing uses, paints the cells, grid and drag frames
        // into an image, and copies the image to the graphics. For printing a fresh image is drawn
        // each time; on screen the cached image is reused until it is dirty or the size changes.
        LiveChartState lcState = LiveChartState.getInstance();
        boolean useForegroundForPrint = printer && isPrinterFriendly();

        // setup a double buffered graphics on the details panel
        BufferedImage image;
        // Printing always redraws into its own image, so the screen cache is neither used nor
        // replaced.
        if (printer) {
            dirty = true;
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        } else {
            if (offscreenImage == null || offscreenImage.getWidth() != width || offscreenImage.getHeight() != height) {
                offscreenImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                dirty = true;
            }
            if (!dirty) {
                graphics.drawImage(offscreenImage, 0, 0, this);
                return;
            }
            image = offscreenImage;
        }

        Graphics2D bufferedGraphics = (Graphics2D) image.getGraphics();

        GuiUtil.setActiveTextAntialiasing(bufferedGraphics);

        // clear the main graphics
        Color bg2 = useForegroundForPrint ? PrintUtils.white : properties.background;
        bufferedGraphics.setColor(bg2);
        bufferedGraphics.fillRect(0, 0, width, height);
        bufferedGraphics.setFont(properties.font);
        FontMetrics fontMetrics = bufferedGraphics.getFontMetrics();
        int cellPadding = properties.cellPadding;
        int cellHeight = getCellHeight();

        ActiveRecord ar = model.getActiveRecord();
        int fieldCount = fields.size();
        // The height sets how many rows show, never fewer than one: a 90-pixel panel with 20-pixel
        // cells shows 4 rows.
        visibleRows = height / cellHeight;
        if (visibleRows == 0)
            visibleRows = 1;

        // Reflow mode makes each column exactly as tall as the panel, so the grid reflows on every
        // resize; an empty list is treated the same way.
        if (!properties.keepFieldPos || fieldCount == 0)
            cellsPerRow = visibleRows;
        else {
            // In keepFieldPos mode a taller layout shows one extra, partly cut row: 90 pixels and
            // 20-pixel cells give 4 full rows, so with cellsPerRow 6 visibleRows becomes 5.
            if (visibleRows < cellsPerRow)
                visibleRows++;
        }

        columnWidths.clear();
        labelWidths.clear();

        // Number of layout columns holding fields; an empty list still counts one.
        int totalCols = (fieldCount - 1) / cellsPerRow + 1;
        //compute the cell's content first so we can compute the bounds for the cell's
        //based on the font's metrics.
        Map labels = new HashMap(cellsPerRow * totalCols);
        // The formatted strings are kept per position, so drawCell does not format a field twice
        // in one paint.
        Map values = new HashMap(cellsPerRow * totalCols);
        Map cellForegrounds = new HashMap(cellsPerRow * totalCols);

        int currentX = 0;
        boolean sizeChanged = false;
        columnCount = 0;
        // Columns are measured until the panel width is filled, so empty columns past the fields
        // count too. With width 200 and padding 2, a 100-pixel column and an empty 80-pixel one
        // give x 180; the test 183 < 200 adds a third column, so columnCount is 3.
        for (int column = 0; currentX + cellPadding + 1 < width; column++) {
            int columnWidth = 0;
            int maxLabelWidth = 0;
            int maxValueWidth = 0;
            if (column < totalCols) {
                for (int row = 0; row < cellsPerRow; row++) {
                    ActiveField field = getFieldAt(new Position(row, column));
                    if (field != null) {
                        Position pos = new Position(row, column);
                        Integer foreground = (Integer) fieldTags.get(field);

                        String label = properties.showShortField ? field.getAbbreviatedName() : field.getDisplayName();
                        // The colon is dropped in table look, where labels and values sit in
                        // separate aligned sub-columns.
                        label = properties.showLabels && !CommonUtils.isEmpty(label) ? label + (properties.tableLook ? "" : ": ") : "";
                        int labelWidth = fontMetrics.stringWidth(label);

                        String value = null;
                        int valueWidth = 0;
                        // Do we need to display the status flags?
                        if (field == StandardActiveFields.statusFlags) {
                            // The status-flags cell has no text; its width is that of the
                            // indicator strip, and the current flags are cached for drawCell and
                            // the mouse handlers.
                            if (statusFlagsRenderer == null)
                                statusFlagsRenderer = new StatusFlagsRenderer();
                            statusFlags = null;
                            if (ar != null) {
                                Object obj = ar.readField(StandardActiveFields.statusFlags);
                                if (obj instanceof StatusFlags)
                                    statusFlags = (StatusFlags) obj;
                            }
                            value = "";
                            valueWidth = statusFlagsRenderer.totalFlagsWidth(properties.fieldIndexes);
                        } else if (field == StandardActiveFields.compositeSummary) {
                            if (this.compositeRenderer == null)
                                this.compositeRenderer = new CompositeValueRenderer();
                            // With no active record the value is empty and its width stays 0.
                            value = (ar == null) ? "" : fieldFormatter.format(lcState, field, model, properties);
                            if (value != null)
                                valueWidth = CompositeValueRenderer.measureTextWidth(bufferedGraphics, value);
                        } else if (field == StandardActiveFields.symbol) {
                            value = symbolFormatter.format(lcState, field, model, properties);
                            if (value != null) {
                                valueWidth = fontMetrics.stringWidth(value);
                                // The actInd text is shown after the symbol with a 4-pixel gap, so
                                // both widths and the gap count toward the cell.
                                auxText = fieldFormatter.format(lcState, StandardActiveFields.actInd, model, properties);
                                if (!CommonUtils.isEmpty(auxText))
                                    valueWidth += 4 + fontMetrics.stringWidth(auxText);
                                else
                                    auxText = null;
                            }
                        } else {
                            if (field instanceof StandardAnalyticsField) {
                                StandardAnalyticsField analyticsField = (StandardAnalyticsField) field;
                                // Analytics fields are pointed at the current Black-Scholes model
                                // before formatting, so their values follow that setting.
                                analyticsField.setAnalyticsModel(blackScholesSettings.getActiveModel());
                            }
                            value = (ar == null) ? "" : fieldFormatter.format(lcState, field, model, properties);
                            if (value != null)
                                valueWidth = fontMetrics.stringWidth(value);
                        }

                        labels.put(pos, label);
                        values.put(pos, value);
                        cellForegrounds.put(pos, foreground);

                        int width2 = labelWidth + valueWidth;
                        // In table look the running maximum label and value widths set the cell
                        // width, so every cell of the column keeps the label/value boundary at the
                        // same x.
                        if (properties.tableLook) {
                            maxLabelWidth = Math.max(maxLabelWidth, labelWidth);
                            maxValueWidth = Math.max(maxValueWidth, valueWidth);
                            width2 = maxLabelWidth + cellPadding + (properties.showGrid ? cellPadding + 1 : 0) + maxValueWidth;
                        }

                        // A field's width never shrinks between paints, which keeps columns from
                        // jittering as values change; any growth or new field flags sizeChanged so
                        // the preferred size is recomputed after painting.
                        if (fieldWidths.containsKey(field)) {
                            int previous = ((Integer) fieldWidths.get(field)).intValue();
                            width2 = Math.max(width2, previous);
                            if (width2 > previous)
                                sizeChanged = true;
                        } else
                            sizeChanged = true;

                        fieldWidths.put(field, width2);

                        columnWidth = Math.max(columnWidth, width2);
                    }
                }
            }

            // Empty columns get 80 pixels and narrow columns at least 50, the same limits
            // computeTotalWidth uses for the preferred size.
            if (columnWidth == 0)
                columnWidth = 80;
            else if (columnWidth < 50)
                columnWidth = 50;

            columnWidths.add(columnWidth);
            labelWidths.add(maxLabelWidth);
            currentX += columnWidth;
            columnCount++;
        }
        if (columnCount == 0)
            columnCount = 1;

        //Auto-enforce the selection to only the valid range of rows/columns
        int maxRows = cellsPerRow;
        // Every position of the visible block is painted, even empty ones, so cell backgrounds and
        // the arrow button still show there.
        if (visibleRows < maxRows)
            maxRows = visibleRows;
        List validCells = new ArrayList();
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < maxRows; row++) {
                validCells.add(new Position(row, col));
            }
        }

        // In reflow mode, selected cells outside the visible rows or measured columns are dropped
        // from the selection after a resize.
        if (!properties.keepFieldPos) {
            List invalidCells = new ArrayList();
            for (Iterator it = selection.iterator(); it.hasNext(); ) {
                Position p = (Position) it.next();
                if (p.getRow() < visibleRows && p.getColumn() < columnCount)
                    continue;
                invalidCells.add(p);
            }

            if (invalidCells.size() > 0)
                selection.removeAll(invalidCells);
        }

        // Selected cells outside the visible block are still painted, so a selection that reaches
        // past the visible rows in keepFieldPos mode stays visible.
        for (Iterator i = selection.iterator(); i.hasNext(); ) {
            Position p = (Position) i.next();
            if (!validCells.contains(p))
                validCells.add(p);
        }

        //Paint all the cells
        for (Iterator it = validCells.iterator(); it.hasNext(); ) {
            Position pos = (Position) it.next();
            drawCell(bufferedGraphics, fontMetrics, bg2, printer, pos, (String) labels.get(pos), (String) values.get(pos), (Integer) cellForegrounds.get(pos));
        }

        //Paint the grid
        if (properties.showGrid) {
            // Horizontal lines run at every cell height across the full width, and vertical lines
            // at each column edge, one more than columnCount.
            bufferedGraphics.setColor(useForegroundForPrint ? PrintUtils.gray168 : properties.gridColor);
            int gridWidth = width - 1;
            int gridHeight = visibleRows * cellHeight - 1;
            int x = 0;
            int y = 0;
            for (int y2 = 0; y2 <= visibleRows; y2++) {
                bufferedGraphics.drawLine(0, y, gridWidth, y);
                y += cellHeight;
            }
            for (int x2 = 0; x2 <= columnCount; x2++) {
                int cellWidth = getCellWidth(x2);
                bufferedGraphics.drawLine(x, 0, x, gridHeight);
                x += cellWidth;
            }
        }

        //Highlight the drag source cell and the drop target cell
        if (dragPosition != null && !printer) {
            // During a drag the cell under the press point, the drag source, gets a gray double
            // frame, and the current target gets a frame in the inverted background colour when it
            // is a different cell.
            Position p = getPositionAt(mousePoint);
            if (p != null) {
                Rectangle bounds = getCellBounds(p);
                bufferedGraphics.setColor(new Color(128, 128, 128));
                bufferedGraphics.drawRect(bounds.x - 1, bounds.y, bounds.width + 1, bounds.height);
                bufferedGraphics.drawRect(bounds.x, bounds.y + 1, bounds.width - 1, bounds.height - 2);

                if (!p.equals(dragPosition)) {
                    Rectangle prevbounds = getCellBounds(dragPosition);
                    bufferedGraphics.setColor(GuiUtil.invertColor(properties.background));
                    bufferedGraphics.drawRect(prevbounds.x - 1, prevbounds.y, prevbounds.width + 1, prevbounds.height);
                    bufferedGraphics.drawRect(prevbounds.x, prevbounds.y + 1, prevbounds.width - 1, prevbounds.height - 2);
                }
            }
        }

        // paint the double buffered image in the graphics canvas.
        graphics.drawImage(image, 0, 0, this);
        // The image now matches the data. If any width grew, the preferred size is updated after
        // the image is shown, and that update may resize the panel.
        dirty = false;
        if (sizeChanged)
            updatePreferredSize();
    }

    /**
     * Paints one cell: background for selection or tag, the label, the value in the colour chosen
     * by the direction-colouring rules, special renderers for status flags, composite summaries
     * and symbols, the table-look separator, the arrow button and the tag frame.
     */
    private void drawCell(Graphics graphics, FontMetrics fm, Color bg, boolean printer, Position pos, String label, String value, Integer tag) {
        boolean useForegroundForPrint = printer && isPrinterFriendly();

        int cellPadding = properties.cellPadding;
        Rectangle bounds = getCellBounds(pos);
        int x = bounds.x + cellPadding;
        // The baseline centres the text vertically: bounds y 21, height 21, ascent 12 and descent
        // 3 give 21 + 30 / 2 = 36.
        int y = bounds.y + (bounds.height + fm.getMaxAscent() - fm.getMaxDescent()) / 2;

        int maxWidth = bounds.width - cellPadding * 2;

        boolean noLabel = CommonUtils.isEmpty(label);
        int labelWidth = noLabel ? 0 : fm.stringWidth(label);

        boolean selected = selection.contains(pos);
        Color labelFg;
        if (useForegroundForPrint) {
            graphics.setColor(labelFg = PrintUtils.black);
        } else {
            Color cellbg = properties.background;
            // A selected cell on screen blends the background halfway towards the selection
            // colour; printed cells are never shaded as selected.
            if (!printer && selected)
                cellbg = GuiUtil.blendColors(properties.background, properties.selectBg, 0.5f);
            if (tag != null) {
                // The tag colour is blended with weight 0.8 on dark backgrounds and 0.2 on light
                // ones.
                float weight = GuiUtil.isDarkColor(properties.background) ? 0.8f : 0.2f;
                cellbg = GuiUtil.blendColors(cellbg, GuiUtil.getTagColor(tag.intValue(), properties.background), weight);
            }
            if (selected || tag != null) {
                graphics.setColor(cellbg);
                graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height - 2);
            }
            labelFg = selected && !printer ? properties.selectFg : properties.labelColor;
        }

        graphics.setColor(labelFg);
        GuiUtil.setActiveTextAntialiasing((Graphics2D) graphics);
        if (!noLabel)
            graphics.drawString(label, x, y);

        ActiveField af = getFieldAt(pos);
        ActiveField directionField = null;
        String dirFieldName = null;
        if (properties.coloring != null && !CommonUtils.isEmpty(dirFieldName = properties.coloring.getAffectedFieldName()))
            directionField = StandardActiveFields.findField(dirFieldName);

        if (value != null) {
            value = value.trim();
            boolean summaryField = af == StandardActiveFields.compositeSummary;
            Color mainFg = properties.foreground;
            Color subFg = properties.foreground;
            Color dirColor = model.getDirectionColor();
            if (useForegroundForPrint) {
                graphics.setColor(PrintUtils.black);
                mainFg = PrintUtils.black;
                subFg = PrintUtils.black;
            } else if (properties.coloring != null && CommonUtils.isEmpty(dirFieldName)) {
                // no specific field is named, so color the whole value
                graphics.setColor(mainFg = subFg = dirColor);
            } else if (directionField == StandardActiveFields.Change && af == StandardActiveFields.Change) {
                // Each direction-colouring case below colours only its named field; for the
                // composite summary, Last colours the main part and Change the second part, while
                // the summary field itself colours both.
                graphics.setColor(dirColor);
            } else if (directionField == StandardActiveFields.Change && summaryField) {
                subFg = dirColor;
            } else if (directionField == StandardActiveFields.Last && af == StandardActiveFields.Last) {
                graphics.setColor(dirColor);
            } else if (directionField == StandardActiveFields.Last && summaryField) {
                mainFg = dirColor;
            } else if (directionField == StandardActiveFields.compositeSummary && summaryField) {
                mainFg = subFg = dirColor;
            } else if (directionField == StandardActiveFields.lastLs && af == StandardActiveFields.lastLs) {
                graphics.setColor(dirColor);
            } else if (directionField == StandardActiveFields.symbol && (af == StandardActiveFields.symbol || af == StandardActiveFields.symbol2)) {
                graphics.setColor(dirColor);
            } else {
                graphics.setColor(properties.foreground);
            }

            // check if we need to right align the text in the cell
            int rightX = x + maxWidth - 1;
            // Values start right after the label unless rightAlignVal or table look is set, in
            // which case they end one pixel inside the right padding.
            int xpt = x + labelWidth;
            if (af == StandardActiveFields.statusFlags) {
                FontMetrics fontMetrics = graphics.getFontMetrics();
                if (properties.rightAlignVal || properties.tableLook)
                    xpt = rightX - statusFlagsRenderer.totalFlagsWidth(properties.fieldIndexes);
                // The indicator x is stored during painting, and the mouse handlers read it back
                // to hit-test clicks and tooltips.
                indicatorX = xpt;
                Color[] colors;
                if (useForegroundForPrint) {
                    colors = new Color[properties.fieldIndexes.size()];
                    for (int i = 0; i < colors.length; i++)
                        colors[i] = PrintUtils.black;
                } else
                    colors = properties.indicatorColors;
                // Printer-friendly output draws every indicator in black, using one colour per
                // indicator index; the y passed is the top of the text line, baseline minus height
                // plus descent.
                statusFlagsRenderer.paintFlags(graphics, statusFlags, properties.fieldIndexes, colors, indicatorX, y - fontMetrics.getHeight() + fontMetrics.getDescent());

            } else if (af == StandardActiveFields.compositeSummary) {
                if (properties.rightAlignVal || properties.tableLook)
                    xpt = rightX - CompositeValueRenderer.measureTextWidth(graphics, value);
                Color[] colors = {mainFg, subFg};
                CompositeValueRenderer.drawColoredText(graphics, value, colors, xpt, y - fm.getHeight() + fm.getDescent());

            } else if (af == StandardActiveFields.symbol) {
                // In right alignment the symbol and its aux text end at the right edge together,
                // so both widths and the 4-pixel gap are subtracted.
                int symbolAuxWidth = auxText == null ? 0 : fm.stringWidth(auxText) + 4;

                if (properties.rightAlignVal || properties.tableLook)
                    xpt = rightX - fm.stringWidth(value) - symbolAuxWidth;

                graphics.drawString(value, xpt, y);
                if (symbolAuxWidth > 0) {
                    xpt += fm.stringWidth(value) + 4;
                    graphics.setColor(properties.aiColor);
                    graphics.drawString(auxText, xpt, y);
                }

            } else {
                if (properties.rightAlignVal || properties.tableLook)
                    xpt = rightX - fm.stringWidth(value);
                graphics.drawString(value, xpt, y);
            }
        }

        // In table look with a grid, a vertical line separates labels from values at the column's
        // widest label plus padding on both sides.
        if (af != null && properties.tableLook && properties.showGrid) {
            int max = 0;
            if (pos.getColumn() < labelWidths.size())
                max = ((Integer) labelWidths.get(pos.getColumn())).intValue();
            if (max > 0) {
                int x2 = bounds.x + cellPadding * 2 + max - 1;
                graphics.setColor(useForegroundForPrint ? PrintUtils.gray168 : properties.gridColor);
                graphics.drawLine(x2, bounds.y, x2, bounds.y + bounds.height);
            }
        }

        // The down arrow is drawn only on a single selected empty cell when editing is permitted;
        // its strip is filled lighter or darker than the background while the pointer is over it.
        if (!printer && selected && selection.size() == 1) {
            if (af == null) {
                if (permissions.enabled) {
                    Rectangle butbounds = arrowButtonRect(bounds);
                    if (handlePosition != null && handlePosition.equals(pos)) {
                        Color old = graphics.getColor();
                        graphics.setColor(GuiUtil.isDarkColor(bg) ? GuiUtil.brighten(bg, 30) : GuiUtil.darken(bg, 30));
                        graphics.fillRect(butbounds.x, butbounds.y, butbounds.width, butbounds.height);
                        graphics.setColor(old);
                    }
                    int x1 = butbounds.x + 2;
                    int x2 = x1 + 4;
                    // The arrow is three lines of 5, 3 and 1 pixels: for button (160, 22, 9, 19)
                    // they run at y 30, 31 and 32 from x 162-166, 163-165 and 164.
                    int y1 = butbounds.y + (butbounds.height - 3) / 2;
                    for (int i = 0; i < 3; i++) {
                        graphics.drawLine(x1, y1 + i, x2, y1 + i);
                        x1++;
                        x2--;
                    }
                }
            }
        }


        // now finally paint the field tag on the current cell
        if (!useForegroundForPrint && tag != null) {
            // The tag frame is drawn last, so it stays on top of text and highlights.
            graphics.setColor(GuiUtil.getTagColor(tag.intValue(), properties.background));
            graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 3);        // draw the rectangle.
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Returns a list of label-value pairs as a list of string arrays
    //////////////////////////////////////////////////////////////////////////////////////////
    public final List getLabelValueList() {
        // Builds label/value string pairs for the non-empty cells in list order, formatted as on
        // screen but without the colon. Status flags give an empty value, and a null value becomes
        // "".
        LiveChartState lcState = LiveChartState.getInstance();
        ActiveRecord ar = model.getActiveRecord();
        ActiveField[] afields = getFieldsAsArray();

        List stringArrayList = new ArrayList();
        for (int i = 0; i < afields.length; i++) {
            ActiveField field = afields[i];
            if (field != null) {
                String label = properties.showShortField ? field.getAbbreviatedName() : field.getDisplayName();
                label = properties.showLabels && !CommonUtils.isEmpty(label) ? label : "";

                String value = null;
                if (field == StandardActiveFields.statusFlags) {
                    //Do nothing for the status flags field
                    value = "";
                } else if (field == StandardActiveFields.compositeSummary) {  // we need to obtain the composite summary value
                    value = ar == null ? "" : fieldFormatter.format(lcState, field, model, properties);
                } else if (field == StandardActiveFields.symbol) {
                    value = symbolFormatter.format(lcState, field, model, properties);
                } else {
                    if (field instanceof StandardAnalyticsField) {
                        StandardAnalyticsField analyticsField = (StandardAnalyticsField) field;
                        analyticsField.setAnalyticsModel(blackScholesSettings.getActiveModel());
                    }
                    value = ar == null ? "" : fieldFormatter.format(lcState, field, model, properties);
                }

                if (value == null)
                    value = "";
                stringArrayList.add(new String[]{label, value});
            }
        }
        return stringArrayList;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Add quote specific items in the context menu.
    //////////////////////////////////////////////////////////////////////////////////////////
    public final void populateContextMenu(final LCPopupMenu menu, String title, MouseEvent me) {
        // Builds the context menu. It holds field-set choices, symbol actions, tag marking,
        // insertion and deletion, trading, RTD formula copying and the best-fit toggle.
        final String symbol = model.getSymbol();
        ActiveField mouseField = null;
        if (me.getSource() == this) {
            Point point = me.getPoint();

            Position pos = getPositionAt(point);
            // Right-clicking an unselected cell makes it the only selection, so the menu acts on
            // what was clicked; a right-click inside the selection keeps the whole selection.
            if (pos != null && !selection.contains(pos)) {
                selection.clear();
                selection.add(pos);
                anchor = pos;
                updateHandle(pos, point, false);
                markDirty();
            }

            Position mousePos = getPositionAt(point);
            mouseField = getFieldAt(mousePos);
        }

        final FieldSetUtil fsUtil = FieldSetManager.getFieldSetUtil(FieldSetConstants.DETAILED_QUOTE);

        //Insert the predefined field sets.
        menu.addSubmenu("fields", languageManager.getCommonString("fields"), (Icon) null);
        // The default set comes from the active instrument only when fields are kept per
        // instrument; otherwise instrument 0 is used.
        Command cmd = new Command() {
            public final void execute() {
                if (properties.showInstrumentFields) {
                    setFields(InstrumentFields.getDefaultFieldsForIntrument(instrumentId));
                } else {
                    setFields(InstrumentFields.getDefaultFieldsForIntrument(0));
                }
                markDirty();
            }
        };
        menu.addSubmenuItem("fields", languageManager.getCommonString("default"), null, -1, cmd);
        menu.addSubmenuSeparator("fields");
        // The predefined or user set whose fields match the current non-empty fields is shown
        // checked.
        String defaultName = fsUtil.findFieldSetName(getFieldsAsArray());
        for (Iterator i = fsUtil.getPredefinedFieldSets().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            final ActiveField[] afields = ((FieldSet) e.getValue()).getActiveFields();
            boolean selected = name.equals(defaultName);
            cmd = new Command() {
                public final void execute() {
                    if (afields != null)
                        setFields(afields);
                }
            };
            menu.addSubmenuRadioItem("fields", languageManager.getString(fsUtil.getI18Key(name)), null, -1, selected, cmd);
        }

        menu.addSubmenuSeparator("fields");
        for (Iterator i = fsUtil.getUserDefinedFieldSets().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            final ActiveField[] afields = ((FieldSet) e.getValue()).getActiveFields();

            boolean selected = name.equals(defaultName);
            cmd = new Command() {
                public final void execute() {
                    if (afields != null) setFields(afields);
                }
            };
            menu.addSubmenuRadioItem("fields", name, null, -1, selected, cmd);
        }

        //Present a custom FieldSelection dialog for this quote.
        menu.addSubmenuSeparator("fields");
        // The customise dialog's title includes the caller's title when one is given.
        final String titleText = CommonUtils.isEmpty(title) ?
                languageManager.getString("comp.detquote.defflds") :
                languageManager.format("comp.detquote.deffldtitle", new Object[]{title});
        cmd = new Command() {
            public final void execute() {
                List currentFlds = getFields();
                ActiveFieldSelectionDialog fsd = new ActiveFieldSelectionDialog(titleText,
                        StandardActiveFields.getAvailableFieldsAsList(),
                        currentFlds, fsUtil, false);
                fsd.setCanSaveEmptyFieldSet(false);
                Collection coll = fsd.showDialog(DetailedQuoteFieldsPanel.this);
                if (coll != null) {
                    setFields((ActiveField[]) coll.toArray(new ActiveField[0]));
                }
            }
        };
        menu.addSubmenuItem("fields", languageManager.getCommonString("customize") + "...", null, -1, cmd);

        if (!CommonUtils.isEmpty(symbol)) {
            menu.addSeparator();
            menu.populateSymbolMenu((Set) null, symbol, mouseField);
        }

        //Select/Modify related items
        menu.addSeparator();

        // tag sums up the selected non-empty fields: -1 means all are untagged, 0 or more means
        // all share that tag, and -2 means they are mixed or no field is selected. Untagged then
        // tag 1 ends at -2, for example.
        boolean empty = selection.isEmpty();
        boolean hasSelection = false;
        int tag = -2;
        for (Iterator i = selection.iterator(); i.hasNext(); ) {
            Position p = (Position) i.next();
            ActiveField af = getFieldAt(p);
            if (af == null)
                continue;
            hasSelection = true;
            Integer tid = (Integer) fieldTags.get(af);
            if (tid != null) {
                if (tag == -2 || tid.intValue() == tag)
                    tag = tid.intValue();
                else {
                    tag = -2;
                    break;
                }
            } else if (tag == -2 || -1 == tag)
                tag = -1;
            else {
                tag = -2;
                break;
            }
        }

        menu.addSubmenu("tag", languageManager.getString("comp.detquote.markfld"), (Icon) null);
        cmd = new Command() {
            public final void execute() {
                for (Iterator i = selection.iterator(); i.hasNext(); ) {
                    Position p = (Position) i.next();
                    ActiveField af = getFieldAt(p);
                    if (af != null)
                        fieldTags.remove(af);
                }

                markDirty();
            }
        };

        JMenuItem mi = menu.addSubmenuCheckboxItem("tag", languageManager.getString("comp.detquote.nomark"), null,
                KeyEvent.VK_0, tag == -1, cmd);
        mi.setEnabled(hasSelection);

        menu.addSubmenuSeparator("tag");
        // One checkbox per tag colour with a coloured icon, mnemonic VK_1 + i and label number i +
        // 1; it is checked only when every selected field has that tag.
        for (int i = 0, count = GuiUtil.getTagCount(); i < count; i++) {
            final int itag = i;
            cmd = new Command() {
                public final void execute() {
                    for (Iterator it = selection.iterator(); it.hasNext(); ) {
                        Position p = (Position) it.next();
                        ActiveField af = getFieldAt(p);
                        if (af != null)
                            fieldTags.put(af, itag);
                    }
                    markDirty();
                }
            };

            Icon icon = GuiUtil.createSquareIcon(GuiUtil.getTagColor(i, properties.background));
            mi = menu.addSubmenuCheckboxItem("tag", languageManager.format("comp.detquote.markx", Integer.valueOf(i + 1)), icon,
                    KeyEvent.VK_1 + i, tag == i, cmd);
            mi.setEnabled(hasSelection);
        }

        // The clear-all entry appears only when some field is tagged.
        if (!fieldTags.isEmpty()) {
            menu.addSubmenuSeparator("tag");
            cmd = new Command() {
                public final void execute() {
                    fieldTags.clear();
                    markDirty();
                }
            };
            menu.addSubmenuItem("tag", languageManager.getString("comp.detquote.clearallmarks"), null, -1, cmd);
        }
        menu.addSubmenu("insert", languageManager.getCommonString("insert"), (Icon) null);
        cmd = new Command() {
            public final void execute() {
                insertEmptyCell(false);
            }
        };
        mi = menu.addSubmenuItem("insert", languageManager.getString("comp.detquote.insemptyab"), null, KeyEvent.VK_A, cmd);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
        mi.setEnabled(!empty);

        cmd = new Command() {
            public final void execute() {
                insertEmptyCell(true);
            }
        };
        mi = menu.addSubmenuItem("insert", languageManager.getString("comp.detquote.insemptybe"), null, KeyEvent.VK_B, cmd);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK));
        mi.setEnabled(!empty);

        menu.addSubmenu("delete", languageManager.getCommonString("delete"), (Icon) null);
        cmd = new Command() {
            public final void execute() {
                deleteSelectedCells(true);
            }
        };
        mi = menu.addSubmenuItem("delete", languageManager.getString("comp.detquote.delcellcont"), null, KeyEvent.VK_N, cmd);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        mi.setEnabled(!(empty || !hasSelection));

        cmd = new Command() {
            public final void execute() {
                deleteSelectedCells(false);
            }
        };
        mi = menu.addSubmenuItem("delete", languageManager.getString("comp.detquote.delcell"), null, KeyEvent.VK_C, cmd);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK));
        mi.setEnabled(!empty);

        menu.addSeparator();
        LiveChartState state = LiveChartState.getInstance();
        final LCPadContainer container = state.getLcPadContainer();

        LCPadInfo padInfo = container.getPadInfo(LCPadType.detailedquote.getType());
        // The trade entry needs a symbol and a detailed-quote pad that supports the "trade"
        // action.
        if (padInfo != null && padInfo.isActionSupported("trade") && !CommonUtils.isEmpty(symbol)) {
            menu.addTradeMenu(new LCSessionProperties("symbol", symbol));
        }

        // Check if the RTD menu should be shown at all.
        final RTDManager rtdManager = RTDManager.getInstance();
        // The RTD submenu needs the PERMISSION_RTD parameter and a manager instance; its settings
        // entry opens a browser window on the configured rtd.url.
        if (state.getBooleanParameterOrDefault("PERMISSION_RTD", false) && rtdManager != null) {
            menu.addSubmenu("rtd", languageManager.getCommonString("rtd"), (Icon) null);
            // Add the RTD settings shortcut.
            final LCSessionProperties properties = state.getLcPadContainer().getDefaultSessionProperties();
            final String property = properties.getProperty("rtd.url", "http://kb.support.example/article.asp?article=4259&p=67");
            Command rtdCommand = new Command() {
                public final void execute() {
                    container.openIndependentBrowserWindow(LCUtil.buildUrl(property, null), "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
                }
            };

            // When the RTD server is running and compatible with rtd.minversion, the copy entries
            // are shown, with an upgrade entry first if it is older than rtd.availableversion;
            // otherwise only the settings entry is offered.
            int badVersion = properties.getInt("rtd.minversion", 0);
            int upgradeVersion = properties.getInt("rtd.availableversion", 0);
            if (rtdManager.isRTDServerStarted() && rtdManager.isCompatible(badVersion)) {
                if (rtdManager.isOlderThan(upgradeVersion)) {
                    menu.addSubmenuItem("rtd", properties.getProperty("rtd.upgradename", languageManager.getCommonString("rtd.ua")), null, -1, rtdCommand);
                    menu.addSubmenuSeparator("rtd");
                }
                // The symbol and the selected fields are captured while the menu is built, so
                // later selection changes do not affect what gets copied.
                final String[] symbolArray = new String[]{model.getSymbol()};
                boolean empty2 = CommonUtils.isEmpty(symbolArray[0]);
                cmd = new Command() {
                    public final void execute() {
                        ActiveField[] afields = (ActiveField[]) fields.toArray(new ActiveField[fields.size()]);
                        rtdManager.copyFormulasToClipboard(symbolArray, afields, true);
                    }
                };
                mi = menu.addSubmenuItem("rtd", languageManager.getString("comp.detquote.allfields"), null, -1, cmd);
                mi.setEnabled(!(empty2 || fields.isEmpty()));

                final List selectedFields = new ArrayList();
                for (Iterator i = selection.iterator(); i.hasNext(); ) {
                    Position p = (Position) i.next();
                    ActiveField af = getFieldAt(p);
                    if (af != null)
                        selectedFields.add(af);
                }

                cmd = new Command() {
                    public final void execute() {
                        rtdManager.copyFormulasToClipboard(symbolArray, (ActiveField[]) selectedFields.toArray(new ActiveField[selectedFields.size()]), false);
                    }
                };

                mi = menu.addSubmenuItem("rtd", languageManager.getCommonString("selcells"), null, -1, cmd);
                mi.setEnabled(!(empty2 || selectedFields.isEmpty()));
                cmd = new Command() {
                    public final void execute() {
                        rtdManager.copyFormulasToClipboard(symbolArray, (ActiveField[]) selectedFields.toArray(new ActiveField[selectedFields.size()]), true);
                    }
                };

                mi = menu.addSubmenuItem("rtd", languageManager.getCommonString("selcellswh"), null, -1, cmd);
                mi.setEnabled(!(empty2 || selectedFields.isEmpty()));
            } else {
                menu.addSubmenuItem("rtd", properties.getProperty("rtd.name", languageManager.getCommonString("rtd.conf")), null, -1, rtdCommand);
            }
        }

        //-------------------------------------------------------
        // The best fit field menu option
        //-------------------------------------------------------
        menu.addSeparator();

        // The checkbox shows the current best-fit state and lists Ctrl+B as its accelerator.
        cmd = new Command() {
            public final void execute() {
                toggleBestFit();
            }
        };
        mi = menu.addCheckboxMenuItem(languageManager.getCommonString("bestfit"), null, -1, bestFit, cmd);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK));
        menu.addSeparator();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Stores the fields of the active instrument, or of the default one when the
    // fields are not kept per instrument.
    //////////////////////////////////////////////////////////////////////////////////////////
    protected final void saveActiveInstrumentState() {
        // Writes the live fields into the table slot they belong to: the active id in
        // per-instrument mode, otherwise 0.
        if (properties.showInstrumentFields) {
            saveInstrumentState(instrumentId);
            return;
        }
        saveInstrumentState(0);
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // is best fit?
    //////////////////////////////////////////////////////////////////////////////////////////
    public final boolean isBestFit() {
        // Reports the flag only; changing it through setBestFit does not reapply the layout,
        // unlike toggleBestFit.
        return bestFit;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Sets to a best fit mode.
    //////////////////////////////////////////////////////////////////////////////////////////
    public final void setBestFit(boolean val) {
        bestFit = val;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // This handles the best fit toggling.
    //////////////////////////////////////////////////////////////////////////////////////////
    /** Closes the field editor menu of a cell, if one is open. */
    final void cancelEditing() {
        // Hides the open field picker and forgets it, so the next click opens a fresh one.
        if (editMenu != null) {
            editMenu.setVisible(false);
            editMenu = null;
        }
    }

    /**
     * Turning best fit on removes empty cells at once through applyLayout; turning it off brings
     * no removed empties back.
     */
    protected final void toggleBestFit() {
        bestFit = !bestFit;     //Toggle the flag.
        applyLayout();

        if (!updatePreferredSize())
            markDirty();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Releases the offscreen image of the quote.
    //////////////////////////////////////////////////////////////////////////////////////////
    public final void flushImage() {
        // The next paint sees no cached image, creates one and redraws in full.
        if (this.offscreenImage != null) {
            this.offscreenImage.flush();
            this.offscreenImage = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Returns the Black-Scholes settings.
    //////////////////////////////////////////////////////////////////////////////////////////
    public final BlackScholesSettings getBlackScholesSettings() {
        return this.blackScholesSettings;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Repaints the panel when a scrollbar is moved.
    //////////////////////////////////////////////////////////////////////////////////////////
    public final void adjustmentValueChanged(AdjustmentEvent e) {
        // A scroll repaints through markDirty, so the cached image is redrawn.
        markDirty();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Enables dragging of fields to new locations.
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected final void registerDndSource() {
        // Cell dragging uses a drop target that starts with no component; it is attached to this
        // panel only when a drag starts here and detached when the drag ends, so drops are
        // accepted only during such drags.
        final DragSource dragSource = DragSource.getDefaultDragSource();
        final DetailedQuoteFieldsPanel self = this;

        DropTargetAdapter dta = new DropTargetAdapter() {
            // Tracks the cell under the pointer and repaints so paintContent can frame it.
            public final void dragOver(DropTargetDragEvent event) {
                self.dragPosition = self.getPositionAt(event.getLocation());
                self.markDirty();
            }

            // The source is the cell under the press point. If it belongs to the selection, the
            // whole selection moves so its first cell lands on the target; otherwise only that one
            // cell moves.
            public final void drop(DropTargetDropEvent event) {
                Position p0 = self.getPositionAt(self.mousePoint);
                if (p0 == null)
                    return;

                // A drop outside the measured cells does nothing.
                self.dragPosition = self.getPositionAt(event.getLocation());
                if (self.dragPosition == null)
                    return;

                // check if a range of positions is being selected?
                if (self.selection != null && self.selection.contains(p0))
                    self.moveSelectionTo(self.dragPosition);
                else
                    self.moveCellTo(p0, self.dragPosition);
            }
        };

        // Create the two way data transfer mechanism.
        final DropTarget dropTarget = new DropTarget(null, DnDConstants.ACTION_MOVE, dta, true);
        // When a drag ends, drop or not, the target frame is cleared and the drop target is
        // detached again.
        final DragSourceAdapter dsl = new DragSourceAdapter() {
            public final void dragDropEnd(DragSourceDropEvent e) {
                self.dragPosition = null;
                dropTarget.setComponent(null);
                self.markDirty();
            }
        };

        //Start to drag a field.
        dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE,
                new DragGestureListener() {
                    // Only left-button drags from a DndComponent start; symbol transferables go to
                    // the shared symbol listener, and anything else begins an internal move with a
                    // placeholder transferable.
                    public final void dragGestureRecognized(final DragGestureEvent dge) {
                        InputEvent ie = dge.getTriggerEvent();
                        Component source = dge.getComponent();
                        if (!(ie instanceof MouseEvent) || !(source instanceof DndComponent))
                            return;

                        MouseEvent me = (MouseEvent) ie;
                        if (me.getButton() != MouseEvent.BUTTON1)
                            return;

                        // getTransferableAt here always returns a plain object, so drags started
                        // on this panel take the internal move branch.
                        Object obj = ((DndComponent) source).getTransferableAt(me.getPoint());
                        if (obj != null) {
                            if (obj instanceof SymbolTransferable) {
                                //	Hand over to SymbolDndListener to handle
                                SymbolDndListener.getInstance().dragGestureRecognized(dge);
                            } else {
                                dropTarget.setComponent(self);
                                dge.startDrag(GuiUtil.moveCursor, FakeTransferable.getInstance(), dsl);
                            }
                        }
                    }
                });
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Returns a placeholder object, so a drag can start from any location.
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final Object getTransferableAt(Point pt) {
        // Any non-null object lets the gesture start at any point; the cell being moved is found
        // later from mousePoint.
        return new Object();
    }


    // begin persistence of panel related properties...

    //////////////////////////////////////////////////////////////////////////////////////////
    // save the panel related properties...
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected final void saveProperties(LCSessionProperties sessionProperties) {
        // Saves best fit, the instrument id, the indicator indexes and colours, the field lists
        // and row counts, and the field tags; setProperties reads the same keys back.
        sessionProperties.setBoolean("bestfit", isBestFit());

        // store the active instrument class and the status flag indicators...
        sessionProperties.setInt("instrument", getActiveInstrumentId());
        // Indicator indexes are stored as "i,j," with a trailing comma.
        StringBuffer fieldIndexes = new StringBuffer();
        for (Iterator i = this.properties.fieldIndexes.iterator(); i.hasNext(); ) {
            Integer idx = (Integer) i.next();
            fieldIndexes.append(idx.intValue()).append(",");
        }

        sessionProperties.setObject("indflags", fieldIndexes);

        // store the flag indicator colors...
        sessionProperties.setInt("indflagcolorlen", this.properties.indicatorColors.length);
        for (int i = 0; i < this.properties.indicatorColors.length; i++) {
            sessionProperties.setColor("indflagcolor" + i, this.properties.indicatorColors[i]);
        }

        // save the field properties
        saveFieldsTo(sessionProperties);

        // save tagged field properties...
        StringBuffer tagInfo = new StringBuffer();
        // Tags are stored as "fieldName:tagIndex," pairs, read back in setProperties.
        for (Iterator i = fieldTags.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry tag = (Map.Entry) i.next();
            ActiveField field = (ActiveField) tag.getKey();
            tagInfo.append(field.getName()).append(":").append(tag.getValue()).append(",");
        }

        sessionProperties.setObject("taggedfields", tagInfo);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Save the fields and row counts
    //////////////////////////////////////////////////////////////////////////////////////////
    public final void saveFieldsTo(LCSessionProperties sessionProperties) {
        // first save the fields for each instrument key...
        sessionProperties.setProperty("fields", serializeFields(0, true));
        // Every one of the 11 instrument ids is written under its own key; serializeFields first
        // stores the live list into its slot so current edits are included.
        sessionProperties.setProperty("fields-f", serializeFields(1, true));
        sessionProperties.setProperty("fields-mf", serializeFields(2, true));
        sessionProperties.setProperty("fields-so", serializeFields(3, true));
        sessionProperties.setProperty("fields-s", serializeFields(4, true));
        sessionProperties.setProperty("fields-i", serializeFields(5, true));
        sessionProperties.setProperty("fields-mmf", serializeFields(6, true));
        sessionProperties.setProperty("fields-etf", serializeFields(7, true));
        sessionProperties.setProperty("fields-b", serializeFields(8, true));
        sessionProperties.setProperty("fields-cef", serializeFields(9, true));
        sessionProperties.setProperty("fields-forex", serializeFields(10, true));
        // next save the row counts
        if (rowCounts.containsKey(0))
            sessionProperties.setObject("rowcount", rowCounts.get(0));
        // Row counts are written only for ids that have one; setFieldProperties leaves missing
        // ones out of the table.
        if (rowCounts.containsKey(1))
            sessionProperties.setObject("rowcount-f", rowCounts.get(1));
        if (rowCounts.containsKey(2))
            sessionProperties.setObject("rowcount-mf", rowCounts.get(2));
        if (rowCounts.containsKey(3))
            sessionProperties.setObject("rowcount-so", rowCounts.get(3));
        if (rowCounts.containsKey(4))
            sessionProperties.setObject("rowcount-s", rowCounts.get(4));
        if (rowCounts.containsKey(5))
            sessionProperties.setObject("rowcount-i", rowCounts.get(5));
        if (rowCounts.containsKey(6))
            sessionProperties.setObject("rowcount-mmf", rowCounts.get(6));
        if (rowCounts.containsKey(7))
            sessionProperties.setObject("rowcount-etf", rowCounts.get(7));
        if (rowCounts.containsKey(8))
            sessionProperties.setObject("rowcount-b", rowCounts.get(8));
        if (rowCounts.containsKey(9))
            sessionProperties.setObject("rowcount-cef", rowCounts.get(9));
        if (rowCounts.containsKey(10))
            sessionProperties.setObject("rowcount-forex", rowCounts.get(10));
    }

    /**
     * Restores the settings written by saveProperties; each key is applied only if present, and an
     * absent key leaves the current value as it is.
     */
    @Override
    public final void setProperties(LCSessionProperties sessionProperties) {
        // set active flag
        if (sessionProperties.containsKey("bestfit"))
            setBestFit(sessionProperties.getBoolean("bestfit", isBestFit()));

        // set the status flags indicators...
        if (sessionProperties.containsKey("indflags")) {
            // Indicator indexes are replaced as a whole; tokens that are not non-negative integers
            // are skipped.
            this.properties.fieldIndexes.clear();
            String value = sessionProperties.getProperty("indflags");
            String[] fieldIndexes = CommonUtils.split(value, ",");
            for (int i = 0, len = fieldIndexes.length; i < len; i++) {
                String indexValue = fieldIndexes[i];
                int nValue = CommonUtils.toInt(indexValue, -1);
                if (nValue >= 0)
                    this.properties.fieldIndexes.add(nValue);
            }
        }

        if (sessionProperties.containsKey("indflagcolorlen")) {
            // The colour array always has one slot per status-flag indicator. Slots beyond the
            // stored count copy the last stored colour: with 2 stored and 5 indicators, slots 2 to
            // 4 take the colour of slot 1.
            this.properties.indicatorColors = new Color[StatusFlags.getNumberOfIndicators()];
            int nLen = sessionProperties.getInt("indflagcolorlen", 0);
            for (int i = 0; i < nLen; i++)
                this.properties.indicatorColors[i] = sessionProperties.getColor("indflagcolor" + i, Color.black);
            for (int i = nLen; i < this.properties.indicatorColors.length; i++)
                this.properties.indicatorColors[i] = this.properties.indicatorColors[Math.max(0, nLen - 1)];
        }

        // The field lists are loaded before the instrument id is applied. setInstrumentId then
        // saves the loaded live list under the previous id and loads the lists of the new id.
        setFieldProperties(sessionProperties);

        // set the current chart instrument class
        if (sessionProperties.containsKey("instrument"))
            setInstrumentId(sessionProperties.getInt("instrument", getActiveInstrumentId()));

        // Existing tags are replaced; entries naming an unknown field or a tag index outside 0 to
        // getTagCount() - 1 are skipped.
        if (sessionProperties.containsKey("taggedfields")) {
            fieldTags.clear();
            String fieldsData = sessionProperties.getProperty("taggedfields", ",");
            String[] idxInfo = CommonUtils.splitByComma(fieldsData);
            for (int i = 0, len = idxInfo.length; i < len; i++) {
                String sInfo = idxInfo[i];
                String[] item = CommonUtils.split(sInfo, ":");
                if (item.length == 2) {
                    String fieldName = item[0];
                    ActiveField af = StandardActiveFields.findField(fieldName);
                    if (af != null) {
                        int idx = CommonUtils.toInt(item[1], -1);
                        if (idx >= 0 && idx < GuiUtil.getTagCount())
                            fieldTags.put(af, idx);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    // Loads the field list for a given instrument class.
    ////////////////////////////////////////////////////////////////
    private boolean loadFieldList(LCSessionProperties props, int instrument, String key) {
        // Replaces the table entry for one instrument from a comma list, with "null" for an empty
        // cell; returns false and leaves the entry unchanged when the key is absent.
        String data = props.getProperty(key);
        if (data == null)
            return false;

        List list = new ArrayList();
        for (StringTokenizer st = new StringTokenizer(data, ","); st.hasMoreTokens(); ) {
            String fName = st.nextToken();
            list.add("null".equals(fName) ? null : StandardActiveFields.findField(fName));
        }

        instrumentFieldsMap.put(instrument, list);
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Loads the field definitions and row counts for the current quote.
    //////////////////////////////////////////////////////////////////////////////////////////
    public final void setFieldProperties(LCSessionProperties properties) {
        // the loading stops at the first instrument class whose key is missing
        boolean bLoadedDefault = loadFieldList(properties, 0, "fields") &&
                loadFieldList(properties, 1, "fields-f") &&
                loadFieldList(properties, 2, "fields-mf") &&
                loadFieldList(properties, 3, "fields-so") &&
                loadFieldList(properties, 4, "fields-s") &&
                loadFieldList(properties, 5, "fields-i") &&
                loadFieldList(properties, 6, "fields-mmf") &&
                loadFieldList(properties, 7, "fields-etf") &&
                loadFieldList(properties, 8, "fields-b") &&
                loadFieldList(properties, 9, "fields-cef") &&
                loadFieldList(properties, 10, "fields-forex");

        // now load the last row size settings.. for all the keys
        if (properties.containsKey("rowcount"))
            rowCounts.put(0, properties.getInt("rowcount", cellsPerRow));
        // The field lists above load in order and stop at the first missing key, so later lists
        // stay unchanged even if their keys exist. Row counts, by contrast, are read key by key,
        // independently of the lists.
        if (properties.containsKey("rowcount-f"))
            rowCounts.put(1, properties.getInt("rowcount-f", cellsPerRow));
        if (properties.containsKey("rowcount-mf"))
            rowCounts.put(2, properties.getInt("rowcount-mf", cellsPerRow));
        if (properties.containsKey("rowcount-so"))
            rowCounts.put(3, properties.getInt("rowcount-so", cellsPerRow));
        if (properties.containsKey("rowcount-s"))
            rowCounts.put(4, properties.getInt("rowcount-s", cellsPerRow));
        if (properties.containsKey("rowcount-i"))
            rowCounts.put(5, properties.getInt("rowcount-i", cellsPerRow));
        if (properties.containsKey("rowcount-mmf"))
            rowCounts.put(6, properties.getInt("rowcount-mmf", cellsPerRow));
        if (properties.containsKey("rowcount-etf"))
            rowCounts.put(7, properties.getInt("rowcount-etf", cellsPerRow));
        if (properties.containsKey("rowcount-b"))
            rowCounts.put(8, properties.getInt("rowcount-b", cellsPerRow));
        if (properties.containsKey("rowcount-cef"))
            rowCounts.put(9, properties.getInt("rowcount-cef", cellsPerRow));
        if (properties.containsKey("rowcount-forex"))
            rowCounts.put(10, properties.getInt("rowcount-forex", cellsPerRow));

        // The live list is refreshed from the table on the first call, and afterwards only when
        // all 11 lists were present; a partial set leaves the current live fields alone.
        if (fieldsLoaded == false || bLoadedDefault == true) {
            if (this.properties.showInstrumentFields == false)
                loadInstrumentState(0);
            else
                loadInstrumentState(instrumentId);
            fieldsLoaded = true;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Applies the requested font and background color to the component.
    //////////////////////////////////////////////////////////////////////////////////////////
    public final void applyStyle() {
        // The text height from the font sets every cell height; clearing the width cache lets
        // columns shrink to fit the new font.
        setBackground(properties.background);
        setFont(properties.font);
        FontMetrics metrics = getFontMetrics(properties.font);
        textHeight = metrics.getHeight();
        //Recompute the widths
        fieldWidths.clear();
        markDirty();
    }

    /**
     * The relevant fields are the non-empty ones, in list order.
     */
    @Override
    protected final ActiveField[] getRelevantFields() {
        return getFieldsAsArray();
    }

    /**
     * A change to the relevant fields may change widths, so the size is recomputed and the panel
     * repainted.
     */
    @Override
    protected final void onRelevantChange() {
        updatePreferredSize();
        markDirty();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Discards the cached field widths and updates the layout.
    //////////////////////////////////////////////////////////////////////////////////////////
    public final void onSymbolChanged() {
        // A new symbol can need narrower values, so the widths are measured again from scratch.
        fieldWidths.clear();
        if (!updatePreferredSize())
            markDirty();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Updates the quote's preferred size.
    //////////////////////////////////////////////////////////////////////////////////////////
    private boolean updatePreferredSize() {
        //Compute the preferred size
        if (getParent() == null)
            return false;

        // Computes the panel size from each field's cached width and sets it as preferred size,
        // returning true only if it changed. Without a parent nothing is done and false is
        // returned.
        int cellHeight = getCellHeight();
        List widths;
        // Each entry stands for one list slot: its cached width, or 50 for empty or unmeasured
        // cells; an empty list counts as a single 80-pixel column.
        if (fields.size() == 0)
            widths = Arrays.asList(new Integer[]{80});
        else {
            List widths2 = new ArrayList(fields.size());
            for (Iterator it = fields.iterator(); it.hasNext(); ) {
                ActiveField af = (ActiveField) it.next();
                int value = 50;
                if (fieldWidths.containsKey(af))
                    value = ((Integer) fieldWidths.get(af)).intValue();
                widths2.add(value);
            }
            widths = widths2;
        }

        Dimension targetSize = null;
        boolean revalidate = true;
        JViewport vp = null;
        if (getParent() instanceof JViewport)
            vp = (JViewport) getParent();

        // In keepFieldPos mode the size follows the fixed matrix: as many columns as it has and as
        // many rows as its tallest column. Outside a viewport only the preferred size is set.
        if (properties.keepFieldPos) {
            List fieldMatrix = getFieldMatrix();
            int columns = fieldMatrix.size();

            int rows = 0;
            for (Iterator it = fieldMatrix.iterator(); it.hasNext(); ) {
                List list = (List) it.next();
                rows = Math.max(rows, list.size());
            }

            int width = computeTotalWidth(widths, rows, columns);
            targetSize = new Dimension(width, rows * cellHeight);
            if (vp == null)
                revalidate = false;
        } else {
            // In reflow mode the size follows the viewport: rows are as many as fit its height,
            // with columns for all fields. Without a viewport nothing changes.
            if (vp == null)
                return false;

            int width = vp.getWidth();
            int height = vp.getHeight();

            if (width > 0 || height > 0) {
                int total = fields.size();

                int rows = height / cellHeight;
                if (rows == 0)
                    rows = 1;

                // A 200-pixel viewport with 20-pixel cells gives 10 rows, and 25 fields then count
                // 25 / 10 + 1 = 3 columns.
                int newWidth = computeTotalWidth(widths, rows, (total / rows) + 1);
                if (newWidth > width) {
                    // If the columns are wider than the viewport, a horizontal scrollbar will take
                    // height, so rows are recounted without it: (200 - 16) / 20 = 9 rows, and 25 /
                    // 9 + 1 = 3 columns.
                    rows = (height - ((JScrollPane) vp.getParent()).getHorizontalScrollBar().getHeight()) / cellHeight;
                    if (rows == 0)
                        rows = 1;
                    newWidth = computeTotalWidth(widths, rows, (total / rows) + 1);
                }
                targetSize = new Dimension(newWidth, rows * cellHeight);
            }
        }

        // The size is set only when it differs from the current preferred size; setSize also runs,
        // which in keepFieldPos mode needs a viewport.
        if (targetSize != null && (!isPreferredSizeSet() || !targetSize.equals(getPreferredSize()))) {
            setPreferredSize(targetSize);
            if (revalidate)
                setSize(targetSize);
            return true;
        }

        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Computes the total width.
    //////////////////////////////////////////////////////////////////////////////////////////
    private int computeTotalWidth(List widths, int rows, int columns) {
        // Sums per-column widths over a column-major width list, using the same clamps and padding
        // as painting. Widths 60, 40 and 120 with 2 rows, 2 columns and padding 2 give (60 + 5) +
        // (120 + 5) + 1 = 191.
        int result = 0;
        for (int x = 0; x < columns; x++) {
            int columnWidth = 0;
            for (int y = 0; y < rows; y++) {
                int idx = x * rows + y;
                int fieldWidth = idx < widths.size() ? ((Integer) widths.get(idx)).intValue() : 0;
                columnWidth = Math.max(columnWidth, fieldWidth);
            }
            if (columnWidth == 0)
                columnWidth = 80;
            else if (columnWidth < 50)
                columnWidth = 50;
            // Each column adds padding on both sides and one separator pixel, and the final 1 is
            // the closing grid line.
            result += columnWidth + 2 * properties.cellPadding + 1;
        }
        result += 1;
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Scrollable increments
    //////////////////////////////////////////////////////////////////////////////////////////
    public final int getScrollableIncrement(int orientation) {
        // Vertical scrolling moves one cell height; horizontal scrolling moves the 80-pixel
        // default column width.
        if (orientation == SwingConstants.VERTICAL)
            return getCellHeight();
        else
            return 80;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Fieldset related
    //////////////////////////////////////////////////////////////////////////////////////////
    public final java.util.Collection getAvailableFields() {
        return null;
    }

    /**
     * Empty cells are left out, so field-set matching and menus see only the actual fields, in
     * list order.
     */
    public final List getFields() {
        ArrayList result = new ArrayList();
        for (Iterator it = fields.iterator(); it.hasNext(); ) {
            ActiveField af = (ActiveField) it.next();
            if (af != null)
                result.add(af);
        }

        return result;
    }

    /**
     * Same fields as getFields, as an array.
     */
    public final ActiveField[] getFieldsAsArray() {
        return (ActiveField[]) getFields().toArray(new ActiveField[0]);
    }

    /**
     * Copies the collection into a new live list and repaints; unlike the array form, it keeps the
     * selection and does not update the preferred size.
     */
    public final void setFields(java.util.Collection fieldList) {
        fields = new ArrayList(fieldList);
        markDirty();
    }

    /**
     * Used by menus and dialogs: it clears the selection, since the old positions no longer match,
     * refills the existing list object and recomputes the size.
     */
    public final void setFields(ActiveField[] flds) {
        clearSelection();
        fields.clear();
        if (flds != null) {
            for (int i = 0; i < flds.length; i++)
                fields.add(flds[i]);
        }

        updatePreferredSize();
        markDirty();
    }

    public final int[] getColumnWidths() {
        return null;
    }

    public final void setColumnWidths(int[] columnWidths) {

    }

    public final boolean isSummaryMode() {
        return false;
    }

    public final void addChangeListener2(FieldSetChangeListener cl) {
    }

    public final void removeChangeListener(FieldSetChangeListener cl) {
    }

    //
    // Inserts a single empty cell above or below the first/last selected cell.
    //
    private void insertEmptyCell(boolean below) {
        // Same as the Insert key: an empty cell goes before the first selected cell, or after the
        // last one when below is set, only within the current list, and becomes the sole
        // selection.
        if (selection.isEmpty())
            return;
        int pos;
        if ((pos = below ? getLastIndexFromSelection() + 1 : getFirstIndexFromSelection()) < 0
                || pos >= fields.size())
            return;
        fields.add(pos, null);
        clearSelection();
        anchor = getPositionFromIndex(pos);
        selectPosition(anchor);
        if (!updatePreferredSize())
            markDirty();
    }

    /**
     * Same as the Delete key: clear empties the selected cells in place; otherwise they are
     * removed and later cells move up, with the n offset covering the shift from each earlier
     * removal.
     */
    private void deleteSelectedCells(boolean clear) {
        if (selection.isEmpty())
            return;
        Position firstSelPos = getFirstPositionFromSelection();
        if (clear) {
            for (Iterator i = selection.iterator(); i.hasNext(); ) {
                Position pos = (Position) i.next();
                int idx = getIndexAt(pos);
                if (idx >= 0 && idx < fields.size())
                    fields.set(idx, null);
            }
        } else {
            int n = 0;
            // For selected indexes 5 and 6, index 5 is removed first, then 6 - 1 = 5 removes what
            // was index 6.
            for (Iterator it = selection.iterator(); it.hasNext(); n++) {
                Position pos = (Position) it.next();
                int idx = getIndexAt(pos);
                if (idx - n >= 0 && idx - n < fields.size())
                    fields.remove(idx - n);
            }
        }
        clearSelection();
        anchor = firstSelPos;
        selectPosition(anchor);
        applyLayout();
        if (!updatePreferredSize())
            markDirty();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Puts the field chosen in the edit menu into the given cell.
    //////////////////////////////////////////////////////////////////////////////////////////
    private void applyEditChoice(ActiveField field, Position pos) {
        // Writes the picked field, or null for the blank choice, into a cell. Cells within the
        // column height are set by index, padding the list with nulls if needed; a cell in the
        // extra row shown in keepFieldPos mode grows its column through the matrix instead.
        if (pos == null)
            return;
        // In best-fit mode the layout is reapplied, which removes the cell again if the blank
        // choice was picked.
        if (pos.getRow() < cellsPerRow) {
            int idx = getIndexAt(pos);
            if (idx >= 0) {
                int n = fields.size();
                if (idx >= n) {
                    for (int i = n; i <= idx; i++)
                        fields.add(null);
                }
                fields.set(idx, field);
                if (bestFit)
                    applyLayout();
                updatePreferredSize();
            }
        } else if (pos.getColumn() >= 0) {
            List matrix = getFieldMatrix();
            int column = pos.getColumn();
            for (int n = matrix.size(); n <= column; n++)
                matrix.add(new ArrayList());
            List list = (List) matrix.get(column);
            int row = pos.getRow();
            for (int n = list.size(); n <= row; n++)
                list.add(null);
            list.set(row, field);
            rebuildFromMatrix(matrix, true);
            updatePreferredSize();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Moves the selected cells so that the first selected cell lands on 'pos'.
    //////////////////////////////////////////////////////////////////////////////////////////
    private void moveSelectionTo(Position pos) {
        // Moves all selected cells so that the first one lands on the given position. keepFieldPos
        // works on the column matrix and keeps the cells' relative offsets; reflow mode places
        // them one after another from the target index. The new positions become the selection.
        if (selection == null || selection.size() == 0 || pos == null)
            return;
        if (properties.keepFieldPos) {
            Position first = getFirstPositionFromSelection();
            if (!first.equals(pos)) {
                // Every cell is shifted by the offset between the first selected cell and the
                // target.
                int dRow = pos.getRow() - first.getRow();
                int dColumn = pos.getColumn() - first.getColumn();
                List moved = new ArrayList();
                for (Iterator it = selection.iterator(); it.hasNext(); ) {
                    Position p = (Position) it.next();
                    ActiveField af = getFieldAt(p);
                    moved.add(new Pair(p, af));
                }
                List matrix = getFieldMatrix();
                // clear the source cells
                for (int i = moved.size() - 1; i >= 0; i--) {
                    // All source slots are emptied before any field is placed, so a cell moving
                    // onto another selected cell is not overwritten by the clearing.
                    Position p = (Position) ((Pair) moved.get(i)).getA();
                    int column = p.getColumn();
                    if (column < matrix.size()) {
                        List list = (List) matrix.get(column);
                        int row = p.getRow();
                        if (row < list.size())
                            list.set(row, null);
                    }
                }
                // minRows tracks, per target column, the next free top slot: cells that would land
                // above row 0 are stacked from the top at rows 0, 1, 2 in the order visited.
                int columns = ((Position) selection.last()).getColumn() + dColumn + 1;
                int[] minRows = new int[columns];
                for (int i = 0; i < columns; i++)
                    minRows[i] = 0;
                TreeSet newSelection = new TreeSet(Position.ROW_COLUMN_ORDER);
                for (Iterator it = moved.iterator(); it.hasNext(); ) {
                    Pair pair = (Pair) it.next();
                    Position p = (Position) pair.getA();
                    int column = p.getColumn() + dColumn;
                    if (column < 0)
                        column = 0;
                    int row = p.getRow() + dRow;
                    if (row < minRows[column]) {
                        row = minRows[column];
                        minRows[column]++;
                    }
                    // The column is passed first because placeField's first index selects the
                    // outer list, which holds one display column each.
                    placeField(matrix, column, row, (ActiveField) pair.getB());
                    if (!bestFit)
                        newSelection.add(new Position(row, column));
                }
                rebuildFromMatrix(matrix, true);
                trimTrailingNulls();
                // Best fit removes empties during the rebuild, so moved fields are found again by
                // identity to select where they ended up.
                if (bestFit) {
                    for (Iterator it = moved.iterator(); it.hasNext(); ) {
                        Pair pair = (Pair) it.next();
                        ActiveField af = (ActiveField) pair.getB();
                        if (af != null) {
                            for (int i = 0; i < fields.size(); i++) {
                                if (af == fields.get(i))
                                    newSelection.add(getPositionFromIndex(i));
                            }
                        }
                    }
                }
                selection = newSelection;
                if (!updatePreferredSize())
                    markDirty();
            }
            return;
        }
        // Dropping onto a cell of the selection itself does nothing in reflow mode.
        if (!selection.contains(pos)) {
            int size = fields.size();
            int target = getIndexAt(pos);
            TreeSet newSelection = new TreeSet(Position.ROW_COLUMN_ORDER);
            int shift = 0;
            List moved = new ArrayList();
            for (Iterator it = selection.iterator(); it.hasNext(); ) {
                Position p = (Position) it.next();
                int source = getIndexAt(p);
                // A target past the end of the list is reached by padding it with nulls first.
                if (target >= size) {
                    for (int i = size; i <= target; i++)
                        fields.add(null);
                }
                int idx = source + shift;
                if (idx >= 0 && idx < fields.size()) {
                    ActiveField af = (ActiveField) fields.get(idx);
                    fields.set(idx, null);
                    if (bestFit && af != null) {
                        fields.set(idx, null);
                        moved.add(af);
                    }
                    boolean noGap = false;
                    // If the target is occupied, the next empty cell after it is removed before
                    // the field is inserted. Fields between the two then move down one slot while
                    // later ones keep their index. For [a, b, c, null, d], moving a onto c gives
                    // [null, b, a, c, d].
                    if (fields.get(target) != null) {
                        // make room by removing the next empty cell after the target
                        int gap = -1;
                        for (int i = target + 1; i < fields.size(); i++) {
                            if (fields.get(i) == null) {
                                gap = i;
                                break;
                            }
                        }
                        if (gap >= 0)
                            fields.remove(gap);
                        fields.add(target, af);
                        noGap = gap < 0;
                    } else {
                        fields.set(target, af);
                    }
                    if (!bestFit)
                        newSelection.add(getPositionFromIndex(target));
                    // Without a free slot the list grows by one, so later sources that lie after
                    // the target have moved down one index, which shift adds.
                    if (source > target && noGap)
                        shift++;
                    target++;
                }
            }
            applyLayout();
            if (bestFit) {
                for (Iterator it = moved.iterator(); it.hasNext(); ) {
                    ActiveField af = (ActiveField) it.next();
                    for (int i = 0; i < fields.size(); i++) {
                        if (af == fields.get(i))
                            newSelection.add(getPositionFromIndex(i));
                    }
                }
            }
            selection = newSelection;
            anchor = getFirstPositionFromSelection();
            if (!updatePreferredSize())
                markDirty();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Moves a cell from a source location to 'pos' in indexed mode.
    //////////////////////////////////////////////////////////////////////////////////////////
    private void moveCellTo0(Position pos1, Position pos2) {
        // Moves one field by removing it and inserting it at the target index; the cells between
        // shift by one. For [a, b, c, d], moving 0 to 2 gives [b, c, a, d]. The list is padded
        // with nulls when the target lies past its end.
        int idx1 = this.getIndexAt(pos1);
        int idx2 = this.getIndexAt(pos2);
        int n = fields.size();
        if (idx1 < 0 || idx1 >= n)
            return;
        if (idx2 < 0 || idx1 == idx2)
            return;
        if (idx2 >= n) {
            for (int i = n; i <= idx2; i++)
                fields.add(null);
        }
        ActiveField af1 = (ActiveField) fields.get(idx1);
        fields.remove(idx1);
        fields.add(idx2, af1);
        applyLayout();
        if (!updatePreferredSize())
            markDirty();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Moves a cell from a source location to 'pos2'.
    //////////////////////////////////////////////////////////////////////////////////////////
    private void moveCellTo(Position pos1, Position pos2) {
        // Reflow mode moves by list index. In keepFieldPos mode the field is taken out of its
        // column matrix, so the cells below it in that column move up. It is then placed at the
        // target and the list is rebuilt from the matrix.
        if (!properties.keepFieldPos) {
            moveCellTo0(pos1, pos2);
        } else {
            // The locals named col hold row slots and those named row hold column indexes;
            // matrix.get(row1) selects the source column and list1.get(col1) the slot within it.
            int col1 = pos1.getRow();
            int row1 = pos1.getColumn();
            int col2 = pos2.getRow();
            int row2 = pos2.getColumn();
            if (col1 < 0 || row1 < 0 || col2 < 0 || row2 < 0)
                return;
            if (pos1.equals(pos2))
                return;
            List matrix = getFieldMatrix();
            int n = matrix.size();
            ActiveField af1 = null;
            if (row1 < n && col1 < cellsPerRow) {
                List list1 = (List) matrix.get(row1);
                if (col1 < list1.size()) {
                    af1 = (ActiveField) list1.get(col1);
                    list1.remove(col1);
                }
            }
            // If the source slot did not exist, af1 is null, and an empty cell is placed at the
            // target.
            placeField(matrix, row2, col2, af1);
            rebuildFromMatrix(matrix, true);
            if (!updatePreferredSize())
                markDirty();
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // Popup that lets the user pick the field of a cell, shown below the cell's left corner.
    //////////////////////////////////////////////////////////////////////////////////////////
    final class EditDropDownMenu extends LCPopupMenu {
        /**
         * Popup list of fields for one cell: a blank entry, the cell's current field and every
         * available field not already shown, sorted by display name. It opens under the cell and
         * writes the choice through applyEditChoice. position is the cell being edited.
         */
        Position position;

        public EditDropDownMenu(final Position pos) {
            super(true);

            position = pos;
            Position pos0 = pos;
            final Rectangle cellBounds = getCellBounds(pos0);
            setBorder(new LCControlsBorder());
            final List choices = new ArrayList();

            ActiveField selectedField = getFieldAt(pos);
            if (selectedField != null) {
                choices.add(selectedField);
            }

            // Fields already on the panel are removed, so each field appears in at most one cell;
            // the cell's own field was added separately and so stays in the list.
            List aflist = StandardActiveFields.getAvailableFieldsAsList();
            aflist.removeAll(fields);
            choices.addAll(aflist);

            // The comparator treats null as equal to anything, but no null is in the list yet; the
            // blank entry is added only after sorting.
            Collections.sort(choices, new Comparator() {
                public final int compare(Object o1, Object o2) {
                    ActiveField af = (ActiveField) o1, af2 = (ActiveField) o2;
                    if (af == null || af2 == null)
                        return 0;
                    return af.getDisplayName().compareTo(af2.getDisplayName());
                }
            });
            // The leading null is shown as a blank entry and empties the cell when chosen; with an
            // empty cell it is also the initial selection.
            choices.add(0, null);

            int defaultIdx = 0;
            final LCList list = new LCList();
            int idx0 = 0;
            for (Iterator i = choices.iterator(); i.hasNext(); idx0++) {
                ActiveField field = (ActiveField) i.next();
                String displayName = field == null ? " " : field.getDisplayName();
                list.addItem(displayName);
                if (selectedField == field)
                    defaultIdx = idx0;
            }

            list.setSelectedIndex(defaultIdx);
            list.setBorder(new EmptyBorder(0, 0, 0, 0));
            // The list is 150 pixels tall and at least as wide as the cell.
            LCScrollPane pane = new LCScrollPane(list) {
                @Override
                public final Dimension getPreferredSize() {
                    Dimension size = super.getPreferredSize();
                    return new Dimension(Math.max(size.width, cellBounds.width), 150);
                }
            };

            pane.setBorder(new EmptyBorder(0, 0, 0, 0));
            list.addKeyListener(new KeyAdapter() {
                public final void keyPressed(KeyEvent e) {
                    int keyc = e.getKeyCode();
                    switch (keyc) {
                        // Escape falls through to close the popup without changes; Enter without
                        // Alt or Ctrl applies the highlighted field and closes. All other keys
                        // return early, so the list handles them.
                        case KeyEvent.VK_ESCAPE:
                            break;
                        case KeyEvent.VK_ENTER: {
                            if (e.isAltDown() || e.isControlDown())
                                return;
                            int nSelectedIdx = list.getSelectedIndex();
                            if (nSelectedIdx >= 0 && nSelectedIdx < choices.size()) {
                                ActiveField selectedField = (ActiveField) choices.get(nSelectedIdx);
                                applyEditChoice(selectedField, position);
                                markDirty();
                            }
                            break;
                        }
                        default:
                            return;
                    }
                    setVisible(false);
                }
            });

            list.addMouseListener(new MouseAdapter() {
                public final void mouseClicked(MouseEvent e) {
                    int nSelectedIdx = list.getSelectedIndex();
                    if (nSelectedIdx >= 0 && nSelectedIdx < choices.size()) {
                        ActiveField selectedField = (ActiveField) choices.get(nSelectedIdx);
                        applyEditChoice(selectedField, position);
                        markDirty();
                    }
                    setVisible(false);
                }
            });

            add(pane);
            pack();
            // The popup opens under the cell's left corner, overlapping its bottom pixel.
            show(DetailedQuoteFieldsPanel.this, cellBounds.x, cellBounds.y + cellBounds.height - 1);
            list.ensureIndexIsVisible(defaultIdx);
            // Focus is requested later so it reaches the list after the popup is showing; this
            // lets Enter and Escape work at once.
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    list.requestFocus();
                }
            });
        }

        @Override
        public final void setVisible(boolean val) {
            // Hiding the popup hands focus back to the panel, so arrow keys and Enter act on the
            // grid again.
            super.setVisible(val);
            if (!val)
                DetailedQuoteFieldsPanel.this.requestFocus();
        }
    }
}
