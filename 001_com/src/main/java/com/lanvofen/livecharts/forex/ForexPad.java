/*
 * A Swing pad that shows forex symbols as a grid of cells in a ForexTable inside a scroll pane.
 * Mouse, keyboard, drag-and-drop and popup-menu handlers all act on the shared table field,
 * changing its selection, editing state and record order. Display and behaviour settings live in
 * one ForexProperties object. setProperties reads them from session properties and getProperties
 * writes them back under the same keys, and applyAppearance pushes them to the view. activate
 * starts every record and registers the model with the refresh timer and the alert manager, while
 * dispose and hibernate call table.dispose after the superclass.
 */
package com.lanvofen.livecharts.forex;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.FileLoader;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.search.SymbolLookupListener;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * Acts as the BorderPrintInfoProvider of its own table, so printed pages get the forex header
 * title. It is also passed as the listener to the symbol lookup dialog that is opened from the
 * title bar button.
 */
public class ForexPad extends LCPad implements BorderPrintInfoProvider, SymbolLookupListener
{

    private static final long serialVersionUID = 4202225128808776757L;
    /**
     * The same instance is handed to the ForexTable constructor. Menu toggles and setProperties
     * change its fields in place and then repaint or call applyAppearance, so no copy has to be
     * kept in sync.
     */
    ForexProperties forexProperties = new ForexProperties();
    /**
     * Assigned in the constructor before any listener is attached. Every handler reaches it
     * through forexPad.table.
     */
    ForexTable table;


    /**
     * Constructs the forex pad.
     *
     * @param state - live charts state object.
     * @param sessionProperties - properties.
     */
    public ForexPad(LiveChartState state, LCSessionProperties sessionProperties)
    {
        super(state, ForexPad.languageManager.getText("forex.title"), sessionProperties);
        // Inside the anonymous listeners below, this means the listener, so this alias gives them
        // access to the pad's fields and methods.
        final ForexPad forexPad = this;


        // mouse adapter
        MouseAdapter mouseAdapter = new MouseAdapter()
        {
            @Override
            public final void mouseReleased(MouseEvent e)
            {
                // A popup trigger or a right-button release opens the context menu. Any cell edit
                // is cancelled first, so the menu commands act on the selection and not on a
                // half-edited cell.
                if (e.isPopupTrigger() || (e.getButton() == MouseEvent.BUTTON3))
                {
                    if (forexPad.table.isEditing())
                    {
                        forexPad.table.editingCanceled(null);
                    }

                    Point p = e.getPoint();
                    int sRow = forexPad.table.rowAtPoint(p);
                    int sCol = forexPad.table.columnAtPoint(p);

                    // A press outside any cell clears the selection. A press on an unselected cell
                    // selects only that cell. A press on a cell that is already part of a larger
                    // selection keeps the whole selection, so menu commands apply to all of it.
                    if (!forexPad.table.getForexModel().hasCell(sRow, sCol))
                    {
                        forexPad.table.clearSelection();
                        forexPad.table.repaint();
                    } else if (!forexPad.table.isCellSelected(sRow, sCol))
                    {
                        forexPad.table.changeSelection(sRow, sCol, false, false);
                        forexPad.table.repaint();
                    }

                    JPopupMenu m = forexPad.createPopupMenu(p);
                    m.show(e.getComponent(), e.getX(), e.getY());
                }
            }


            @Override
            public final void mouseClicked(MouseEvent e)
            {
                // Only plain single left clicks are handled here. While editing, a click on
                // another cell cancels the edit and moves or clears the selection. A click on the
                // cell being edited does nothing.
                if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 1))
                {
                    Point p = e.getPoint();
                    int sRow = forexPad.table.rowAtPoint(p);
                    int sCol = forexPad.table.columnAtPoint(p);

                    if (forexPad.table.isEditing())
                    {
                        // Returning here stops this click from being handled any further once the
                        // edit is cancelled and the selection has moved.
                        if ((sRow != forexPad.table.getEditingRow()) || (sCol != forexPad.table.getEditingColumn()))
                        {
                            forexPad.table.editingCanceled(null);
                            if (forexPad.table.getForexModel().hasCell(sRow, sCol))
                            {
                                forexPad.table.changeSelection(sRow, sCol, false, false);
                            } else
                            {
                                forexPad.table.clearSelection();
                            }
                            forexPad.table.repaint();
                            return;
                        }

                    } else if ((sRow < 0) || (sCol < 0))
                    {
                        // clear table selection
                        forexPad.table.clearSelection();
                        forexPad.table.repaint();
                    }
                }
            }
        };


        // table keyboard
        KeyAdapter keyAdapter = new KeyAdapter()
        {
            @Override
            public final void keyPressed(KeyEvent e)
            {
                // The selected position is read before any case changes it, and several cases
                // below use it as their starting point.
                int code = e.getKeyCode();
                int sRow = forexPad.table.getRealSelectedRow();
                int sCol = forexPad.table.getRealSelectedColumn();

                switch (code)
                {
                    case KeyEvent.VK_BACK_SPACE:
                        forexPad.table.deleteSelected();
                        forexPad.table.requestFocusInWindow();
                        break;

                    case KeyEvent.VK_ENTER:
                        // Alt+Enter and Ctrl+Enter are given no action here. Plain Enter advances
                        // through the cells the same way Tab does.
                        if (e.isAltDown() || e.isControlDown())
                        {
                            // alt-enter , ctrl-enter
                        } else
                        {
                            forexPad.table.moveToNextCell(sRow, sCol, false, false);
                        }
                        break;


                    case KeyEvent.VK_TAB:
                        forexPad.table.moveToNextCell(sRow, sCol, false, false);
                        break;

                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_DOWN:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_LEFT:
                    {
                        // When more than one cell is selected, arrow movement starts from the last
                        // selected cell, so Shift+arrow extends the selection from its moving end.
                        int row = (forexPad.table.getSelectedCellsCount() > 1) ? forexPad.table.getLastSelectedRow() : forexPad.table.getRealSelectedRow();
                        int col = (forexPad.table.getSelectedCellsCount() > 1) ? forexPad.table.getLastSelectedColumn() : forexPad.table.getRealSelectedColumn();

                        switch (code)
                        {
                            case KeyEvent.VK_UP:
                                // Each arrow moves only if the model has a cell at the target, and
                                // otherwise stays put. For example, Left at column 0 tests
                                // hasCell(row, -1), which fails, so col stays 0.
                                row = (forexPad.table.getForexModel().hasCell(row - 1, col)) ? row - 1 : row;
                                break;

                            case KeyEvent.VK_DOWN:
                                row = (forexPad.table.getForexModel().hasCell(row + 1, col)) ? row + 1 : row;
                                break;

                            case KeyEvent.VK_RIGHT:
                                col = (forexPad.table.getForexModel().hasCell(row, col + 1)) ? col + 1 : col;
                                break;

                            case KeyEvent.VK_LEFT:
                                col = (forexPad.table.getForexModel().hasCell(row, col - 1)) ? col - 1 : col;
                                break;
                        }

                        // If both coordinates are still -1, there is no cell to move from, so the
                        // key falls back to moveToNextCell. Otherwise the selection moves, and it
                        // is extended when Shift is held.
                        if ((row == -1) && (col == -1))
                        {
                            forexPad.table.moveToNextCell(sRow, sCol, false, false);
                        } else
                        {
                            forexPad.table.changeSelection(row, col, false, e.isShiftDown());
                        }
                        // Consuming the event keeps the JTable's own arrow key bindings from
                        // moving the selection a second time.
                        e.consume();
                    }
                    break;

                    case KeyEvent.VK_PAGE_UP:
                        // Page Up and Page Down keep the current column and ask the table for the
                        // target row.
                        forexPad.table.changeSelection(forexPad.table.getPreviousScrollableRow(sRow), sCol, false, false);
                        e.consume();
                        break;

                    case KeyEvent.VK_PAGE_DOWN:
                        forexPad.table.changeSelection(forexPad.table.getLastVisibleRow(sRow, sCol), sCol, false, false);
                        e.consume();
                        break;

                    case KeyEvent.VK_HOME:
                        // Ctrl+Home jumps to row 0 in the current column. Plain Home jumps to
                        // column 0 in the current row.
                        if (e.isControlDown())
                        {
                            forexPad.table.changeSelection(0, sCol, false, false);
                        } else
                        {
                            forexPad.table.changeSelection(sRow, 0, false, false);
                        }
                        e.consume();
                        break;

                    case KeyEvent.VK_END:
                        // Ctrl+End goes to the last row that holds a cell in the current column.
                        // Plain End goes to the last column that holds a cell in the current row.
                        if (e.isControlDown())
                        {
                            forexPad.table.changeSelection(
                                    forexPad.table.getLastRowIndex(sCol), sCol, false, false);
                        } else
                        {
                            forexPad.table.changeSelection(
                                    sRow, forexPad.table.getLastColumnIndex(sRow), false, false);
                        }
                        e.consume();
                        break;

                    case KeyEvent.VK_F2:
                        // Editing starts as long as at least one of the coordinates is set.
                        if ((sRow != -1) || (sCol != -1))
                        {
                            forexPad.table.editCellAt(sRow, sCol);
                        }
                        break;

                    case KeyEvent.VK_DELETE:
                        // Shift+Delete empties the whole table, while plain Delete removes only
                        // the selected cells. In both cases focus goes back to the table so the
                        // keyboard keeps working.
                        if (e.isShiftDown())
                        {
                            forexPad.table.clearAll();
                        } else
                        {
                            forexPad.table.deleteSelected();
                        }
                        forexPad.table.requestFocusInWindow();
                        break;

                    case KeyEvent.VK_INSERT:
                        forexPad.table.editNewCell();
                        break;

                    case KeyEvent.VK_ESCAPE:
                        // Escape first cancels an active edit. Only a second Escape, pressed with
                        // no edit active, clears the selection.
                        if (forexPad.table.isEditing())
                        {
                            forexPad.table.editingCanceled(null);
                        } else
                        {
                            forexPad.table.clearSelection();
                            forexPad.table.refreshCells();
                        }
                        break;

                    default:
                        // handle control-key combination
                        if (e.isControlDown())
                        {
                            // Ctrl+C, Ctrl+X, Ctrl+V and Ctrl+A map to copy, cut, paste and select
                            // all. Any other Ctrl combination is ignored.
                            if ((code == KeyEvent.VK_C) && e.isControlDown())
                            {
                                // 'ctrl+c' combination
                                forexPad.table.copySelected();

                            } else if ((code == KeyEvent.VK_X) && e.isControlDown())
                            {
                                // 'ctrl+x' combination
                                forexPad.table.cutSelected();

                            } else if ((code == KeyEvent.VK_V) && e.isControlDown())
                            {
                                // 'ctrl+v' combination
                                forexPad.table.pasteFromClipboard();

                            } else if ((code == KeyEvent.VK_A) && e.isControlDown())
                            {
                                // 'ctrl+a' combination
                                forexPad.table.selectAll();
                            }
                        }
                        break;
                }
            }
        };

        // The table is built with the shared settings object. The same mouse and key adapters are
        // later added to the viewport as well, so events in the empty area below the rows are
        // handled the same way.
        table = new ForexTable(this.forexProperties);
        table.setBorderPrintInfoProvider(this);
        table.addMouseListener(mouseAdapter);
        table.addKeyListener(keyAdapter);

        // create scroll pane for the table
        scrollPane = new LCScrollPane(table);

        // This empty border is only the starting value. applyAppearance replaces it with one sized
        // from the cell margin.
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        scrollPane.setOpaque(false);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Horizontal scrolling is turned off, so the table always has to fit the viewport width.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setOpaque(true);
        add(scrollPane, BorderLayout.CENTER);

        final JViewport vp = scrollPane.getViewport();
        vp.setOpaque(true);
        vp.addMouseListener(mouseAdapter);
        vp.addKeyListener(keyAdapter);

        // Any change to the viewport's size, position or visibility makes the table refresh its
        // cells.
        vp.addComponentListener(new ComponentAdapter()
        {
            @Override
            public final void componentResized(ComponentEvent e)
            {
                forexPad.table.refreshCells();
            }


            @Override
            public final void componentMoved(ComponentEvent e)
            {
                forexPad.table.refreshCells();
            }


            @Override
            public final void componentShown(ComponentEvent e)
            {
                forexPad.table.refreshCells();
            }
        });


        // drop listener for drop target
        DropTargetAdapter dta = new DropTargetAdapter()
        {
            @Override
            public final void dragOver(DropTargetDragEvent e)
            {
                if (!e.isDataFlavorSupported(SymbolTransferable.FLAVOR))
                {
                    GuiUtil.forwardDragOver(forexPad.table, e);
                }
            }


            @Override
            public final void dragEnter(DropTargetDragEvent e)
            {
                if (!e.isDataFlavorSupported(SymbolTransferable.FLAVOR))
                {
                    GuiUtil.forwardDragEnter(forexPad.table, e);
                }
            }


            @Override
            public final void dragExit(DropTargetEvent e)
            {
                // Drag exit is always forwarded, whatever the flavor, so the table can end its own
                // drag feedback.
                GuiUtil.forwardDragExit(forexPad.table, e);
            }


            @Override
            public final void drop(DropTargetDropEvent e)
            {
                // forward drops of other data to the table
                if (!e.isDataFlavorSupported(SymbolTransferable.FLAVOR))
                {
                    GuiUtil.forwardDrop(forexPad.table, e);
                    return;
                }

                // get symbol transferable object
                SymbolTransferable symbolTransferable = SymbolTransferable.fromTransferable(
                        e.getTransferable());

                // fromTransferable may give null, and then the drop is ignored.
                if (symbolTransferable == null)
                {
                    return;
                }

                ForexTable table = forexPad.table;
                // The table's dragging flag is cleared as soon as a symbol drop is accepted.
                table.dragging = false;

                int row, col;

                // With an empty model, every drop goes to the first cell, at 0,0.
                if (table.getForexModel().getCellsCount() == 0)
                {
                    row = col = 0;
                } else
                {
                    Point p = e.getLocation();
                    row = table.rowAtPoint(p);
                    col = table.columnAtPoint(p);

                    // outside the columns: use the viewport position and the last column
                    if ((row != -1) && (col == -1))
                    {
                        JViewport vp1 = (JViewport) GuiUtil.findAncestorOfClassOrSubclass(
                                forexPad.table, JViewport.class, true);

                        if (vp1 != null)
                        {
                            Point vpPoint = vp1.getViewPosition();
                            vpPoint.x += p.x;
                            vpPoint.y += p.y;

                            row = table.rowAtPoint(vpPoint);

                            col = (table.getForexModel().getColumnCount() - 1);
                        }
                    }

                    // If the resolved position still has no cell, the drop falls back to the last
                    // record's coordinates. For example, with 5 cells it uses coordsForIndex(4).
                    if (!table.getForexModel().hasCell(row, col))
                    {
                        TableCoords coords = table.getForexModel().coordsForIndex(
                                table.getForexModel().getCellsCount() - 1);
                        row = coords.row;
                        col = coords.column;
                    }
                }

                // is this from the same table
                if (symbolTransferable.getSource() == table)
                {
                    // remember the selected records
                    ArrayList prevSelRecords = table.getSelectedRecords(false);

                    ForexModel model = table.getForexModel();
                    ForexSymbolRecord neighbourRecord = null;
                    int minIndex = -1;

                    // record at the drop position
                    if (model.hasCell(row, col))
                    {
                        neighbourRecord = (ForexSymbolRecord) model.records.get(model.cellIndex(row, col));
                    }

                    ArrayList selRecords = new ArrayList();
                    // Selected records are collected in list order. minIndex keeps the list index
                    // of the first selected record, taken before anything is removed.
                    for (int i = 0; i < model.records.size(); i++)
                    {
                        TableCoords coords = model.coordsForIndex(i);

                        // is this record within selection area
                        if (model.table.isCellSelected(coords.row, coords.column))
                        {
                            selRecords.add(model.records.get(i));

                            // store the position of selection
                            if (minIndex == -1)
                            {
                                minIndex = i;
                            }
                        }
                    }

                    // move the selection unless it is dropped onto itself
                    if (!selRecords.contains(neighbourRecord))
                    {
                        // remove the selection first
                        for (Object o : selRecords)
                        {
                            ForexSymbolRecord rr = (ForexSymbolRecord) o;
                            model.records.remove(rr);
                        }

                        if (neighbourRecord != null)
                        {
                            // if the selection was before the neighbour record,
                            // insert after the neighbour record
                            int index = model.records.indexOf(neighbourRecord);
                            // After the removal, index is the neighbour's new position. If the
                            // first selected record was before the neighbour, the block goes after
                            // it. Example: with A B C D E, moving B onto D gives A C D with D at
                            // 2, and since 1 <= 2 B is inserted at 3, giving A C D B E. Moving E
                            // onto B gives index 1, and since 4 > 1 the result is A E B C D.
                            if (minIndex <= index)
                            {
                                index++;
                            }

                            // change the order of records
                            for (Object o : selRecords)
                            {
                                ForexSymbolRecord rr = (ForexSymbolRecord) o;
                                // index is incremented after each insertion, so the moved records
                                // keep their relative order as one block.
                                model.records.add(index++, rr);
                            }

                        } else
                        {
                            // With no record at the drop position, the moved records are appended
                            // at the end of the list.
                            for (Object o : selRecords)
                            {
                                ForexSymbolRecord rr = (ForexSymbolRecord) o;
                                model.records.add(rr);
                            }
                        }
                    }

                    // clear existing selection
                    table.clearSelection();

                    // reselect the previously selected records
                    for (Object o : prevSelRecords)
                    {
                        ForexSymbolRecord rr = (ForexSymbolRecord) o;
                        TableCoords coords = table.getForexModel().getCoordsOf(rr);
                        // The toggle flag is true and the selection was just cleared, so each
                        // remembered record's new cell is added to the selection.
                        table.changeSelection(coords.row, coords.column, true, false);
                    }

                    table.repaint();

                } else
                {
                    // from elsewhere: insert the dropped symbols at the drop position
                    table.insertSymbols(row, col, true, symbolTransferable.getAllSymbols());
                }
            }
        };

        // drop target for viewport
        new DropTarget(vp, DnDConstants.ACTION_COPY_OR_MOVE, dta, true);

        // drop target for table
        new DropTarget(table, DnDConstants.ACTION_COPY_OR_MOVE, dta, true);

        // spacer in the title bar
        getTitlebarPanel().add(new LCLabel(" "));

        // symbol lookup button
        SymbolChooser symbolChooser = new SymbolChooser()
        {
            // Chosen symbols do not arrive through this callback. The lookup below passes the pad
            // itself as the listener.
            @Override
            public void symbolChosen(String symbol, boolean exit)
            {
            }


            @Override
            public void openLookup()
            {
                // The lookup dialog's search type, exchange and instrument come from the
                // container's default session properties, under the search.forex keys.
                LCSessionProperties def = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties();

                // show lookup dialog
                LiveChartState.getInstance().getLcPadContainer().symbolLookup(
                        forexPad, "USD", 1,
                        def.getProperty("search.forex.type"),
                        def.getProperty("search.forex.exchange"),
                        def.getProperty("search.forex.instrument"),
                        true, false, false);
            }
        };

        getTitlebarPanel().add(symbolChooser.getLookupButton());

        // apply parameters
        setProperties(sessionProperties);
    }


    /**
     * Builds a fresh context menu on each call. When p is null, the current selected cell is used
     * in place of the point under the mouse. Enabled states are computed from the table and
     * clipboard at the moment the menu is built.
     */
    JPopupMenu createPopupMenu(Point p)
    {
        LCPopupMenu m = new LCPopupMenu(this);

        int sRow = (p != null) ? table.rowAtPoint(p) : table.getRealSelectedRow();
        int sCol = (p != null) ? table.columnAtPoint(p) : table.getRealSelectedColumn();

        if (table.getForexModel().hasCell(sRow, sCol))
        {
            ForexSymbolRecord record = table.getForexModel().getRecordAt(sRow, sCol);
            String allKeys = table.getSelectedSymbols(false);
            // Only a real symbol record counts as the clicked symbol. Dummy and non-symbol records
            // give null.
            String clickedKeys = (record != null) && !record.isDummy() && record.isSymbol() ? record.getSymbol() : null;

            // The symbol-specific section is added only when there is a selected or clicked
            // symbol.
            if (!CommonUtils.isEmpty(allKeys) || !CommonUtils.isEmpty(clickedKeys))
            {
                m.populateSymbolMenuWithSymbols(null, allKeys, clickedKeys, null);
                m.addSeparator();
            }
        }

        boolean canDelete = false;
        boolean canEdit = false;

        if (table.getForexModel().hasCell(sRow, sCol))
        {
            // With the new-cell option on, a dummy record under the point cannot be edited. It can
            // still be deleted if any cell is selected. With the option off, editing and deleting
            // are both allowed whenever the point is over a cell.
            if (forexProperties.newCellAlert)
            {
                ForexSymbolRecord rec = table.getForexModel().getRecordAt(sRow, sCol);
                canDelete = table.isAnyCellSelected() ? true : !rec.isDummy();
                canEdit = !rec.isDummy();

            } else
            {
                canDelete = canEdit = true;
            }
        }

        boolean canClear = table.getForexModel().getSymbolsCount() > 0;

        m.addMenuItem(languageManager.getText("comp.forex.addnewsym"), null, -1, new Command()
        {
            public final void execute()
            {
                table.editNewCell();
            }
        }).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));

        m.addSubmenu("delete", languageManager.getCommonText("delete"), (Icon) null);

        JMenuItem i = m.addSubmenuItem("delete", languageManager.getCommonText("selsymsyms"), null, -1, new Command()
        {
            public final void execute()
            {
                table.deleteSelected();
            }
        });

        i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        i.setEnabled(canDelete);
        // A single-cell selection on a dummy record turns delete back off, even when the check
        // above allowed it.
        if (canDelete && (table.getSelectedCellsCount() == 1))
        {
            if (table.getForexModel().hasCell(sRow, sCol) && table.getForexModel().getRecordAt(sRow, sCol).isDummy())
            {
                i.setEnabled(false);
            }
        }

        i = m.addSubmenuItem("delete", languageManager.getText("comp.forex.allsym"), null, -1, new Command()
        {
            public final void execute()
            {
                table.clearAll();
            }
        });
        i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
        i.setEnabled(canClear);

        m.addSubmenu("edit", languageManager.getCommonText("edit"), (Icon) null);

        i = m.addSubmenuItem("edit", languageManager.getCommonText("edit") + " " + languageManager.getCommonText("selsym"), null, -1,
                new Command()
                {
                    public final void execute()
                    {
                        // The row and column are captured when the menu is built, so Edit targets
                        // the cell that was under the point at that time.
                        table.editCellAt(sRow, sCol);
                    }
                });
        i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        i.setEnabled(canEdit);


        i = m.addSubmenuItem("edit", languageManager.getCommonText("cut") + " " + languageManager.getCommonText("selsymsyms"), null, -1,
                new Command()
                {
                    public final void execute()
                    {
                        table.cutSelected();
                    }
                });
        i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
        i.setEnabled(canDelete);

        i = m.addSubmenuItem("edit", languageManager.getCommonText("copy") + " " + languageManager.getCommonText("selsymsyms"), null, -1,
                new Command()
                {
                    public final void execute()
                    {
                        table.copySelected();
                    }
                });

        i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        i.setEnabled(canDelete);


        boolean canPaste = false;
        // Paste is enabled only when the system clipboard holds a non-empty string. Any failure
        // while reading it, such as an unavailable clipboard or a missing flavor, just leaves
        // paste disabled.
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();

        try
        {
            if (c.isDataFlavorAvailable(DataFlavor.stringFlavor))
            {
                String s = (String) c.getContents(this).getTransferData(DataFlavor.stringFlavor);
                canPaste = !CommonUtils.isEmpty(s);
            }
        } catch (Exception ex)
        {
            canPaste = false;
        }

        i = m.addSubmenuItem("edit", languageManager.getCommonText("paste") + " " + languageManager.getCommonText("syms"), null, -1, new Command()
        {
            public final void execute()
            {
                table.pasteFromClipboard();
            }
        });

        i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
        i.setEnabled(canPaste);

        m.addSeparator();

        i = m.addMenuItem(languageManager.getCommonText("selectall"), null, KeyEvent.VK_A, new Command()
        {
            public final void execute()
            {
                table.selectAll();
            }
        });
        i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));

        i = m.addMenuItem(languageManager.getCommonText("clearselection"), null, KeyEvent.VK_S, new Command()
        {
            public final void execute()
            {
                table.clearSelection();
            }
        });
        i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        i.setEnabled(table.isAnyCellSelected());

        m.addSeparator();

        m.addCheckboxMenuItem(languageManager.getText("comp.forex.shownew"), null, -1, forexProperties.newCellAlert, new Command()
        {
            public final void execute()
            {
                // The flag is flipped first and then acted on. Turning it on adds a new cell
                // through the table, and turning it off calls removeSelectedCells.
                forexProperties.newCellAlert = !forexProperties.newCellAlert;
                if (forexProperties.newCellAlert)
                {
                    table.addNewCell();
                } else
                {
                    table.removeSelectedCells();
                }
            }
        });

        m.addCheckboxMenuItem(languageManager.getText("comp.forex.flash"), null, -1, forexProperties.flashing, new Command()
        {
            public final void execute()
            {
                // Flashing and alert display only change how cells are drawn, so a repaint is
                // enough for both.
                forexProperties.flashing = !forexProperties.flashing;
                table.repaint();
            }
        });

        m.addCheckboxMenuItem(languageManager.getText("comp.forex.showalert"), null, -1, forexProperties.showAlerts, new Command()
        {
            public final void execute()
            {
                forexProperties.showAlerts = !forexProperties.showAlerts;
                table.repaint();
            }
        });

        m.addSeparator();

        m.addMenuItem(languageManager.getCommonText("inssymfromfile"), null, -1, new Command()
        {
            public final void execute()
            {
                String fileName = FileLoader.chooseTextFile(ForexPad.this);
                table.pasteSymbols(fileName);
            }
        });

        // add "print" menu
        m.addPrintMenu(this);

        // do separator if we do not have print menu items
        if (!isPrintable())
        {
            m.addSeparator();
        }

        m.addDefaultsMenu(this);
        m.addSeparator();
        m.addDisplayPropsMenu(this);

        return m;
    }


    @Override
    public boolean isLinkable()
    {
        return false;
    }


    /**
     * The superclass is disposed first, and then the table is disposed. hibernate below follows
     * the same order.
     */
    @Override
    public final void dispose()
    {
        super.dispose();
        table.dispose();
    }


    @Override
    public final void hibernate()
    {
        super.hibernate();
        table.dispose();
    }

    @Override
    public final boolean activate()
    {
        // If the superclass refuses activation, no records are started and nothing is registered.
        if (!super.activate())
        {
            return false;
        }

        // start all records
        ForexModel model = table.getForexModel();
        for (ForexSymbolRecord record : (ArrayList<ForexSymbolRecord>) model.records)
        {
            record.start();
        }

        // enable timer
        model.refreshTimer.addListener(model, 200L);

        // notify alert manager
        AlertManager.getInstance().addListener(model);

        // refresh all records
        model.refreshForexRecords();

        return true;
    }

    @Override
    public final LCSessionProperties getSavableProperties()
    {
        return super.getSavableProperties();
    }


    /**
     * Starts from the superclass properties and adds every forex setting under the same keys that
     * setProperties reads. The symbol list is stored as one string taken from the model.
     */
    @Override
    public LCSessionProperties getProperties()
    {
        LCSessionProperties properties = super.getProperties();

        properties.setInt("cellmargin", forexProperties.cellMargin);
        properties.setColor("cellborder", forexProperties.cellBorderColor);

        properties.setFont("font", forexProperties.font);
        properties.setColor("bg", forexProperties.background);
        properties.setColor("fg", forexProperties.foreground);
        properties.setColor("selbg", forexProperties.selectionBackground);

        properties.setColor("headercolor", forexProperties.symbolBackground);
        properties.setColor("symbolcolor", forexProperties.symbolForeground);

        properties.setColor("pricecolor", forexProperties.priceForeground);
        properties.setColor("priceborder", forexProperties.priceBackground);

        properties.setColor("poscolor", forexProperties.positiveColor);
        properties.setColor("negcolor", forexProperties.negativeColor);

        properties.setColor("diffbg", forexProperties.differenceBackground);
        properties.setColor("difffg", forexProperties.differenceForeground);
        properties.setColor("diffborder", forexProperties.differenceBorder);

        properties.setBoolean("flashing", forexProperties.flashing);
        properties.setColor("flashbg", forexProperties.flashBackground);
        properties.setColor("flashfg", forexProperties.flashForeground);

        properties.setBoolean("shownewcell", forexProperties.newCellAlert);
        properties.setBoolean("showalert", forexProperties.showAlerts);

        properties.setProperty("symbols", table.getForexModel().getSymbolsAsString());

        return properties;
    }

    /**
     * Each key is applied only when present, so missing keys keep their current values. The
     * current value is also passed as the fallback to each getter. The font goes through setFont
     * instead of a field assignment. The symbols key replaces the model's whole symbol list.
     * applyAppearance runs once at the end, after every setting has changed.
     */
    @Override
    public void setProperties(LCSessionProperties properties)
    {
        super.setProperties(properties);

        if (properties.containsKey("cellmargin"))
        {
            forexProperties.cellMargin = properties.getInt("cellmargin", forexProperties.cellMargin);
        }

        if (properties.containsKey("cellborder"))
        {
            forexProperties.cellBorderColor = properties.getColor("cellborder", forexProperties.cellBorderColor);
        }

        if (properties.containsKey("font"))
        {
            forexProperties.setFont(properties.getFont("font", forexProperties.font));
        }

        if (properties.containsKey("bg"))
        {
            forexProperties.background = properties.getColor("bg", forexProperties.background);
        }

        if (properties.containsKey("fg"))
        {
            forexProperties.foreground = properties.getColor("fg", forexProperties.foreground);
        }

        if (properties.containsKey("selbg"))
        {
            forexProperties.selectionBackground = properties.getColor("selbg", forexProperties.selectionBackground);
        }

        if (properties.containsKey("headercolor"))
        {
            forexProperties.symbolBackground = properties.getColor("headercolor",
                    forexProperties.symbolBackground);
        }

        if (properties.containsKey("symbolcolor"))
        {
            forexProperties.symbolForeground = properties.getColor("symbolcolor",
                    forexProperties.symbolForeground);
        }

        if (properties.containsKey("pricecolor"))
        {
            forexProperties.priceForeground = properties.getColor("pricecolor",
                    forexProperties.priceForeground);
        }

        if (properties.containsKey("priceborder"))
        {
            forexProperties.priceBackground = properties.getColor("priceborder",
                    forexProperties.priceBackground);
        }

        if (properties.containsKey("poscolor"))
        {
            forexProperties.positiveColor = properties.getColor("poscolor",
                    forexProperties.positiveColor);
        }

        if (properties.containsKey("negcolor"))
        {
            forexProperties.negativeColor = properties.getColor("negcolor",
                    forexProperties.negativeColor);
        }

        if (properties.containsKey("diffbg"))
        {
            forexProperties.differenceBackground = properties.getColor("diffbg",
                    forexProperties.differenceBackground);
        }

        if (properties.containsKey("difffg"))
        {
            forexProperties.differenceForeground = properties.getColor("difffg",
                    forexProperties.differenceForeground);
        }

        if (properties.containsKey("diffborder"))
        {
            forexProperties.differenceBorder = properties.getColor("diffborder",
                    forexProperties.differenceBorder);
        }

        if (properties.containsKey("flashing"))
        {
            forexProperties.flashing = properties.getBoolean("flashing", forexProperties.flashing);
        }

        if (properties.containsKey("flashbg"))
        {
            forexProperties.flashBackground = properties.getColor("flashbg", forexProperties.flashBackground);
        }

        if (properties.containsKey("flashfg"))
        {
            forexProperties.flashForeground = properties.getColor("flashfg", forexProperties.flashForeground);
        }

        if (properties.containsKey("shownewcell"))
        {
            forexProperties.newCellAlert = properties.getBoolean("shownewcell", forexProperties.newCellAlert);
        }

        if (properties.containsKey("showalert"))
        {
            forexProperties.showAlerts = properties.getBoolean("showalert", forexProperties.showAlerts);
        }

        if (properties.containsKey("symbols"))
        {
            table.getForexModel().setSymbols(properties.getProperty("symbols"));
        }

        applyAppearance();
    }


    @Override
    public Image getImage()
    {
        return ResourceManager.forexPadImage;
    }


    public final boolean isSymbolLinkAllowed()
    {
        return false;
    }

    @Override
    protected void setHibernatedSymbol(String symbol)
    {
        super.setHibernatedSymbol(symbol);
    }


    @Override
    public void setSymbol(String symbol)
    {
        super.setSymbol(symbol);
    }

    /**
     * Returns a new BorderPrintInfo on each call, holding only the localized header title.
     */
    public final BorderPrintInfo getBorderPrintInfo()
    {
        return new BorderPrintInfo()
                .setHeaderTitle(languageManager.getText("comp.forex.title"));
    }


    @Override
    public final void printPad()
    {
        printTable(table);
    }


    public final void applyAppearance()
    {
        // The pad, the scroll pane and the viewport all get the application's default background
        // color, so no gap around the table shows a different color.
        Color c = state.getProperties().getColor("DEFAULT_BGCOLOR");

        setBackground(c);
        scrollPane.setBackground(c);
        scrollPane.getViewport().setBackground(c);

        // The cell margin is split across the four border sides. An odd margin puts the extra
        // pixel on the bottom and right: 5 gives 2,2,3,3, while 4 gives 2,2,2,2. A negative odd
        // margin gives a remainder of -1 in Java and so takes the even branch.
        if (forexProperties.cellMargin % 2 == 1)
        {
            scrollPane.setBorder(new EmptyBorder(forexProperties.cellMargin / 2,
                    forexProperties.cellMargin / 2,
                    forexProperties.cellMargin / 2 + 1,
                    forexProperties.cellMargin / 2 + 1));
        } else
        {
            scrollPane.setBorder(new EmptyBorder(forexProperties.cellMargin / 2,
                    forexProperties.cellMargin / 2,
                    forexProperties.cellMargin / 2,
                    forexProperties.cellMargin / 2));
        }

        // The table applies its display mode, and validate then lays the pad out again with the
        // new border.
        table.applyDisplayMode();
        validate();
    }

    public ForexProperties getForexProperties()
    {
        return forexProperties;
    }

    @Override
    public final void showProperties()
    {
        // The dialog is centered on the visible window that contains the pad. Its flash controls
        // are updated before it is shown.
        ForexPropertiesDialog dialog = new ForexPropertiesDialog(this);
        GuiUtil.centerComponentOn(dialog, GuiUtil.getVisibleAncestorWindow(this));
        dialog.updateFlashControls();
        dialog.setVisible(true);
    }

    /**
     * Unlike the symbols property, which replaces the model's list, this passes the string to the
     * table's pasteIntoNewCell.
     */
    public void setSymbols(String symbols)
    {
        table.pasteIntoNewCell(symbols);
    }

    @Override
    public final void refreshPad()
    {
        super.refreshPad();

        // stop editing when another pad has the focus
        if (state.getLcPadContainer().getFocusedPad() != this)
        {
            table.editingStopped(null);
        }
    }

    /**
     * Assigned in the constructor. applyAppearance reads it on every settings change.
     */
    private LCScrollPane scrollPane;

    // no quick symbol
    @Override
    public boolean isQuickSymbolAllowed()
    {
        return false;
    }
}
