/*
 * Splits one TableModel across two JTables that share a single scroll pane. The first
 * lockedColumnsCount model columns go to a table in the row-header viewport, which only follows
 * vertical scrolling. The remaining columns go to a table in the main viewport, which scrolls both
 * ways. Two wrapper models forward reads, writes and change events from the shared model to each
 * part, shifting scroll-part indices by the locked count. Both tables share one row selection
 * model, and replacement key actions carry column moves, select-all and clear across the boundary.
 * An optional footer pane follows the main viewport's x position to show totals, and a custom
 * table UI paints span rows as one cell across both parts.
 */
package com.lanvofen.livecharts.common.lockedcolumntable;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTableHeader;
import com.lanvofen.livecharts.common.TableFooterRenderer;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.ui.CustomColumnsTableHeaderUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.fieldset.FieldSetChangeListener;
import com.lanvofen.livecharts.utils.fieldset.FieldSetSource;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.ScrollPaneLayout;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import sun.swing.UIAction;

/**
 * A JTable decoration with splittable/lockable columns:
 * a locked part on the left and a scrolling part on the right. <br>
 * - Column Selection is enabled <br>
 * - Cell selection has been enabled <br>
 * - Selection is across both parts <br>
 * - Custom column widths is allowed
 */


@SuppressWarnings("all")
public class LockedColumnsTableComponent extends JComponent  implements FieldSetSource, Accessible, Scrollable {
	/*
	 * Don't auto-resize columns
	 */
	public static int AUTO_RESIZE_OFF = JTable.AUTO_RESIZE_OFF;

	/*
	 * resize columns starting from the next to the one dragged.
	 * This column will get the remaining space
	 */
	public static int AUTO_RESIZE_SUBSEQUENT = JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS;

	/*
	 * The responsible guy to host the table
	 */
	protected LCScrollPane scrollPane; // component itself
	/**
	 * Shows model columns 0 to lockedColumnsCount - 1; it sits in the row-header viewport, so it
	 * does not move sideways.
	 */
	protected LockedColumnsComponentInnerTable lockedTable;
	/**
	 * Shows the remaining model columns, viewed from outer index lockedColumnsCount on; it is the
	 * main viewport's view.
	 */
	protected LockedColumnsComponentInnerTable scrollTable;
	protected JTableHeader lockedTableHeader;
	protected JTableHeader scrollTableHeader;

	/**
	 * Created by setHaveTotals(true) and cleared by setHaveTotals(false); null while no totals are
	 * shown.
	 */
	private LCScrollPane footerScrollPane;
	/**
	 * Copies the main viewport's x position into the footer viewport; kept in a field so it can be
	 * removed again when totals are turned off.
	 */
	private ChangeListener footerSyncListener;
	protected TableFooter lockedTableFooter;
	private TableFooter scrollTableFooter;

	/**
	 * The full model shared by both parts; the wrapper models read this field at each call, so it
	 * must only be replaced through setModel.
	 */
	private TableModel model;
	/**
	 * Number of leading model columns shown in the locked part; 0 puts every column in the scroll
	 * part. The initial 1 is overwritten because every constructor chains to the two-argument one.
	 */
	private int lockedColumnsCount = 1;
	/**
	 * Columns whose outer model index is below this cannot be dragged by the header UI; 0 turns
	 * the check off.
	 */
	private int fixedColumnsCount = 0; // do not permit moving columns before this
	/**
	 * When true, toModelColumn and getValueAt use view indices as model indices, and columnMoved
	 * reports moves through onColumnMoved.
	 */
	private boolean moveColumnsInModel = false; // move column using model indices
	private boolean haveTotals = false; // grand total appear in end of table
	/**
	 * Width in pixels of the bar that LockedBorder paints between the parts; 0 paints no bar and
	 * gives no right inset.
	 */
	private int lockedPartGridThickness = 0;

	private Collection fieldSetListeners = new ArrayList();
	/**
	 * Row indices painted as one cell stretched over both parts; null or empty means no span rows.
	 */
	private int[] spanRows;
	private boolean spanRowSelectionAllowed;
	/**
	 * Set only at the end of construction, so onTableChanged skips auto-fitting for events fired
	 * while the tables are still being built.
	 */
	private boolean componentInitialized = false;

	/**
	 * Starts with an empty DefaultTableModel and no locked columns.
	 */
	public LockedColumnsTableComponent() {
		this(null, 0);
	}

	public LockedColumnsTableComponent(int lockedColumnsCount) {
		this(null, lockedColumnsCount);
	}

	/**
	 * Creates a 2 parts Table component
	 *
	 * @param dm the Tablemodel to display
	 */
	public LockedColumnsTableComponent(TableModel dm) {
		this(dm, 0);
	}

	/**
	 * Build order matters: both tables and their headers exist before setModel wraps the model,
	 * and the scroll pane, corners and row header are assembled only after that.
	 */
	public LockedColumnsTableComponent(TableModel dm, int lockedColumnCount) {
		lockedColumnsCount = lockedColumnCount;
		// A null model is replaced by an empty DefaultTableModel, so the wrappers always have a
		// model to read.
		if (dm == null)
			model = new DefaultTableModel();
		else
			model = dm;

		// Each header is built after its table because createHeader takes the table's column
		// model.
		lockedTable = new LockedColumnsComponentLockedTable();
		lockedTableHeader = createHeader(lockedTable);
		lockedTable.setTableHeader(lockedTableHeader);

		scrollTable = new LockedColumnsComponentScrollTable();
		scrollTableHeader = createHeader(scrollTable);
		scrollTable.setTableHeader(scrollTableHeader);

		// Swing's terminateEditOnFocusLost property makes each table end an active cell edit when
		// focus leaves it.
		lockedTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		scrollTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Installs the wrapper models, which creates the columns of both parts from the locked
		// count set above.
		setModel(model);

		/*
		 * Base for Scroll Pane
		 */
		scrollPane = new LCScrollPane() {
			// The viewport, column header and row header are made non-opaque elsewhere, so a new
			// background is pushed to each of them to keep the whole pane one color.
			public final void setBackground(Color color) {
				super.setBackground(color);
				if (getViewport() != null) {
					getViewport().setBackground(color);
				}
				if (getColumnHeader() != null) {
					getColumnHeader().setBackground(color);
				}
				if (getRowHeader() != null) {
					getRowHeader().setBackground(color);
				}
			}

			public final void setViewportView(Component view) {
				// Only when no viewport exists yet, it installs one whose position changes are
				// copied to the row header, so locked rows scroll vertically with the main rows.
				if (getViewport() == null) {
					final LCScrollPane scroll = this;
					setViewport(new JViewport() {
						public final void setViewPosition(Point newPosition) {
							super.setViewPosition(newPosition);
							// Sync the row header viewport to the main viewport's vertical position.
							JViewport secondary = scroll.getRowHeader();
							if (secondary != null) {

								// x is forced to 0 so the locked columns never shift sideways;
								// only y follows the main viewport.
								Point p = secondary.getViewPosition();
								p.y = scroll.getViewport().getViewPosition().y;
								p.x = 0;
								secondary.setViewPosition(p);
							}
						}
					});
				}
				getViewport().setView(view);
				// The viewport is non-opaque and takes the pane's background, so the table's empty
				// area blends with the component.
				getViewport().setOpaque(false);
				getViewport().setBackground(getBackground());
			}

			public final void setRowHeaderView(Component rowView) {
				super.setRowHeaderView(rowView);
				getRowHeader().setOpaque(false);
				getRowHeader().setBackground(getBackground());
			}

			public final void setColumnHeaderView(Component columnHeaderView) {
				super.setColumnHeaderView(columnHeaderView);
				getColumnHeader().setOpaque(false);
				getColumnHeader().setBackground(getBackground());
			}
		};
		// ScrollPaneLayout gives the upper-left corner the column header's height; when that
		// height is 0 but the locked part has columns, the corner gets the locked header's
		// preferred height and the row header moves down by the same amount, e.g. 20 pixels each.
		scrollPane.setLayout(new ScrollPaneLayout.UIResource() {
			public final void layoutContainer(Container parent) {
				super.layoutContainer(parent);
				Component lockedColumnsViewport = upperLeft;
				Rectangle bounds;
				if (lockedColumnsViewport != null && (bounds = lockedColumnsViewport.getBounds()).height == 0 && lockedTable.getColumnCount() > 0) {
					int height = lockedTableHeader.getPreferredSize().height;
					bounds.height = height;
					lockedColumnsViewport.setBounds(bounds);

					bounds = rowHead.getBounds();
					bounds.y += height;
					rowHead.setBounds(bounds);
				}

				// The footer pane shows a vertical bar exactly when the main pane does, so its
				// viewport keeps the same width and footer cells stay aligned with table columns.
				if (footerScrollPane != null) {
					if (getVerticalScrollBar().isVisible()) {
						footerScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
					} else {
						footerScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
					}
				}

			}
		});
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setOpaque(false);

		// locked table header
		LCScrollPane scrollPane = this.scrollPane;
		// Upper-left corner: the locked header inside a panel whose right border is the separator
		// bar, colored like the header renderer's border when that renderer is a
		// TableHeaderRenderer, otherwise like the grid.
		JPanel lockedColumnsViewport = new JPanel(new BorderLayout(0, 0));
		lockedColumnsViewport.setOpaque(true);
		lockedColumnsViewport.setBorder(new LockedBorder() {
			public final Color getBorderColor() {
				if (lockedTableHeader != null
						&& lockedTableHeader.getDefaultRenderer() instanceof TableHeaderRenderer) {
					return ((TableHeaderRenderer)lockedTableHeader.getDefaultRenderer()).getBorderColor();
				}
				return lockedTable.getGridColor();
			}
		});
		lockedColumnsViewport.add(lockedTableHeader, BorderLayout.NORTH);
		scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, lockedColumnsViewport);

		/*
		* Locked columns
		*/
		lockedColumnsViewport = new JPanel(new BorderLayout(0, 0));
		// Border of the panel that holds the locked rows; its separator bar is broken over span
		// rows.
		lockedColumnsViewport.setBorder(new LockedBorder() {
			public final Color getBorderColor() {
				return lockedTable.getGridColor();
			}

			public final void paintBorder(final Component c, final Graphics g, int x, int y, int width, int height) {
				// Each span row turns into a gap given by its top and bottom y in the locked
				// table, so the bar does not cut across a cell painted over both parts; for
				// example, a span row at y 40 with height 20 gives the gap {40, 60}. Only y and
				// height of the built rectangle are used.
				if (hasSpanRows() && isLockedColumnsCountDefined() && lockedPartGridThickness > 0) {
					int[][] spaces = new int[spanRows.length][2];
					for (int i = 0; i < spanRows.length; i++) {
						Rectangle rect = getReferencedTable().getCellRect(spanRows[i], 0, false);
						rect = new Rectangle(rect.x, rect.y, getSpanRowWidth(), rect.height);
						spaces[i][0] = rect.y;
						spaces[i][1] = rect.y + rect.height;
					}
					setSpaces(spaces);
				} else {
					setSpaces(null);
				}
				super.paintBorder(c, g, x, y, width, height);
			}
		});
		lockedColumnsViewport.setOpaque(false);
		lockedColumnsViewport.add(lockedTable, BorderLayout.CENTER);

		// The locked rows panel is placed at NORTH, so BorderLayout keeps its preferred height
		// instead of stretching it to the viewport height.
		JPanel rowHeaderViewport = new JPanel(new BorderLayout(0, 0));
		rowHeaderViewport.setBorder(BorderFactory.createEmptyBorder());
		rowHeaderViewport.setOpaque(false);
		rowHeaderViewport.add(lockedColumnsViewport, BorderLayout.NORTH);

		scrollPane.setRowHeaderView(rowHeaderViewport);
		scrollPane.setViewportView(scrollTable);
		// Fills the lower-left corner next to the horizontal scroll bar with the pane's dummy
		// horizontal bar.
		scrollPane.setCorner(ScrollPaneConstants.LOWER_LEFT_CORNER, scrollPane.createDummyHorizontalScrollBar());

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);

		// Both tables get the scroll table's row selection model, so selecting a row in one part
		// selects the same row in the other. Column selection stays separate, one model per part.
		setSelectionModel(scrollTable.getSelectionModel());
		// stuff for multiple Selection
		ActionMap lockedTableActions = lockedTable.getActionMap();
		ActionMap scrollTableActions = scrollTable.getActionMap();
		// assuming that both the locked and scroll JTable's have
		// actions(or keyBindings) on a single deselect
		Object cls = "clearSelection";
		// clearSelection and selectAll get one shared MyAction each, which acts on both tables at
		// once.
		lockedTableActions.put(cls, new MyAction("clearSelection"));
		Object sa = "selectAll";
		lockedTableActions.put(sa, new MyAction("selectAll"));
		scrollTableActions.put(cls, lockedTableActions.get(cls));
		scrollTableActions.put(sa, lockedTableActions.get(sa));
		Object snc = "selectNextColumn";
		// Rightward moves in the locked table and leftward moves in the scroll table are wrapped:
		// at the edge column they cross into the other table, and otherwise they run the default
		// action they wrap.
		lockedTableActions.put(snc, new MyAction(lockedTableActions.get(snc), false, false));
		lockedTableActions.put("selectNextColumnCell", new MyAction(lockedTableActions.get("selectNextColumnCell"), false, true));
		lockedTableActions.put("selectNextColumnExtendSelection", new MyAction(lockedTableActions.get("selectNextColumnExtendSelection"), true, false));
		lockedTableActions.put("selectNextColumnChangeLead", new MyAction(lockedTableActions.get("selectNextColumnChangeLead"), false, false));
		scrollTableActions.put("selectPreviousColumn", new MyAction(scrollTableActions.get("selectPreviousColumn"), false, false));
		scrollTableActions.put("selectPreviousColumnCell", new MyAction(scrollTableActions.get("selectPreviousColumnCell"), false, true));
		scrollTableActions.put("selectPreviousColumnExtendSelection", new MyAction(scrollTableActions.get("selectPreviousColumnExtendSelection"), true, false));
		scrollTableActions.put("selectPreviousColumnChangeLead", new MyAction(scrollTableActions.get("selectPreviousColumnChangeLead"), false, false));
		// These have no wrapped default: from the scroll table, the first-column actions jump to
		// the locked part's column 0, and from the locked table, the last-column actions jump to
		// the scroll part's last column. If the other part has no columns, nothing happens.
		scrollTableActions.put("selectFirstColumn", new MyAction("selectFirstColumn", false, false));
		scrollTableActions.put("selectFirstColumnExtendSelection", new MyAction("selectFirstColumnExtendSelection", true, false));
		lockedTableActions.put("selectLastColumn", new MyAction("selectLastColumn", false, false));
		lockedTableActions.put("selectLastColumnExtendSelection", new MyAction("selectLastColumnExtendSelection", true, false));

		// Pushes the locked table's look-and-feel values to both parts; the flag is set only after
		// this, so events fired during setup skip auto-fitting.
		syncLookAndFeel();
		componentInitialized = true;
	}

	/**
	 * Get multiple table selModel..
	 *
	 * @return ListSelectionModel
	 */
	protected ListSelectionModel getSelectionModel() {
		// The locked table's row selection model is the one shared by both parts.
		return lockedTable.getSelectionModel();
	}

	/**
	 * Installs the same model in both parts to keep the shared row selection.
	 */
	protected void setSelectionModel(ListSelectionModel lsm) {
		lockedTable.setSelectionModel(lsm);
		scrollTable.setSelectionModel(lsm);
	}

	protected void setSelectionMode(int selectionMode) {
		lockedTable.setSelectionMode(selectionMode);
		scrollTable.setSelectionMode(selectionMode);
	}

	/**
	 * Convert column index from view to model.
	 *
	 * @param table table to get model index from
	 * @param index column index to convert
	 * @return converted model column index
	 */
	protected final int toModelColumn(JTable table, int index) {
		// Maps a part's view column to an outer model index. The view index is first converted to
		// the part's model index (or taken as is when moveColumnsInModel is on), then scroll-part
		// indices are shifted by lockedColumnsCount. For example, with 2 locked columns, scroll
		// view column 1 whose part model index is 3 maps to outer 5.
		int modelIndex = moveColumnsInModel ? index : table.convertColumnIndexToModel(index);
		return modelIndex + (table == lockedTable ? 0 : lockedColumnsCount);
	}

	/**
	 * Hook called for a plain single left click on a header column, with the combined column
	 * index; it does nothing by default.
	 */
	protected void onAutoResizeChanged(int column) {
		// nothing for now
	}

	/**
	 * Hooks for the header renderer's sort indicators, by outer model index; both return false by
	 * default, so no indicator is shown.
	 */
	protected boolean isColumnAscending(int index) {
		return false;
	}

	protected boolean isColumnDescending(int index) {
		return false;
	}

	/**
	 * Horizontal alignment of header and footer cells by outer model index; LEFT by default.
	 */
	protected int getCellAlignment(int columnIndex) {
		return SwingConstants.LEFT;
	}

	/**
	 * Builds a header sharing the table's column model, with hover cursor handling, drag limits
	 * for fixed columns, a sort-aware renderer and click handling.
	 */
	protected LCTableHeader createHeader(final LockedColumnsComponentInnerTable table) {
		final LCTableHeader header = new LCTableHeader(table.getColumnModel()) {
			// Last hover position; getCursor shows the default cursor when it is over no column.
			Point lastMousePoint;

			{
				setCursor(new Cursor(Cursor.HAND_CURSOR));
				addMouseMotionListener(new MouseMotionAdapter() {
					public final void mouseMoved(MouseEvent e) {
						lastMousePoint = e.getPoint();
					}
				});
			}

			public final Cursor getCursor() {
				if (lastMousePoint != null && columnAtPoint(lastMousePoint) == -1) {
					return GuiUtil.defaultCursor;
				}
				return super.getCursor();
			}
		}
				;
		header.setUI(new CustomColumnsTableHeaderUI() {
			// A column can be dragged only if its outer model index is at least fixedColumnsCount;
			// with 2 fixed columns, outer 2 and later may move, but 0 and 1 may not.
			protected final boolean canReorderColumn(final int viewIndex) {
				if (fixedColumnsCount > 0) {
					int modelIndex = toModelColumn(table, viewIndex);
					if (modelIndex >= fixedColumnsCount) {
						return true;
					}
					return false;
				}
				return true;
			}

			protected final boolean canMoveColumnBy(int fromIndex, int leadIndex) {
				// When columns are fixed, moving the column at outer index fixedColumnsCount is
				// refused if leadIndex is -1.
				if (fixedColumnsCount > 0) {
					int fromModelColumn = toModelColumn(table, fromIndex);
					if (fromModelColumn == fixedColumnsCount
							&& leadIndex == -1) {
						return false;
					}
				}
				return true;
			}
		});
		header.setDefaultRenderer(new CustomTableHeaderRenderer(table));
		header.addMouseListener(new MouseAdapter() {
			public final void mouseClicked(MouseEvent e) {
				// A single plain left click where no insertion column is found, landing on a
				// header column (row -1), goes to onAutoResizeChanged and is consumed. A double
				// left click where an insertion column is found sizes that column to its content.
				Point point = e.getPoint();
				TableColumn column = header.getInsertionColumn(point);
				TableCoords tc;
				if (column == null
						&& e.getButton() == MouseEvent.BUTTON1
						&& e.getClickCount() == 1
						&& !e.isAltDown()
						&& !e.isControlDown()
						&& (tc = getTableCoords(e)) != null
						&& tc.row == -1
						&& tc.column >= 0) {
					onAutoResizeChanged(tc.column);
					e.consume();
				}
				if (column != null
						&& e.getButton() == MouseEvent.BUTTON1
						&& e.getClickCount() >= 2) {
					int modelIndex = header.indexOfColumn(column);
					int preferredWidth = table.computeColumnWidth(modelIndex);
					// Marking the column as the resizing column lets JTable's layout treat the
					// width change like a user drag on that column.
					header.setResizingColumn(column);
					column.setWidth(preferredWidth);
					column.setPreferredWidth(preferredWidth);
				}
			}
		});
		return header;
	}

	public final void finishLayout() {
	}

	/**
	 * Reads the locked table's and header's current settings and pushes them through this
	 * component's setters to both parts, then forces row, column and cell selection on, automatic
	 * column creation on and auto-resize off.
	 */
	public void syncLookAndFeel() {
		setFont(lockedTable.getFont());
		setBackground(lockedTable.getBackground());
		setLockedBackground(lockedTable.getBackground());
		setScrollBackground(lockedTable.getBackground());
		setForeground(lockedTable.getForeground());
		setLockedForeground(lockedTable.getForeground());
		setScrollForeground(lockedTable.getForeground());
		setSelectionBackground(lockedTable.getSelectionBackground());
		setSelectionForeground(lockedTable.getSelectionForeground());
		setGridColor(lockedTable.getGridColor());
		setShowHorizontalLines(lockedTable.getShowHorizontalLines());
		setShowVerticalLines(lockedTable.getShowVerticalLines());
		setIntercellSpacing(lockedTable.getIntercellSpacing());
		setRowSelectionAllowed(true);
		setColumnSelectionAllowed(true);
		setCellSelectionEnabled(true);
		setAutoCreateColumnsFromModel(true);
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setRowHeight(lockedTable.getRowHeight());
		setRowMargin(lockedTable.getRowMargin());
		setHeaderBackground(lockedTableHeader.getBackground());
		setHeaderFont(lockedTableHeader.getFont());
	}

	public JViewport getVieport() {
		return scrollPane.getViewport();
	}

	public JScrollBar getHorizontalScrollBar() {
		return scrollPane.getHorizontalScrollBar();
	}

	public JScrollBar getVerticalScrollBar() {
		return scrollPane.getVerticalScrollBar();
	}

	public void setHorizontalScrollBarPolicy(int policy) {
		scrollPane.setHorizontalScrollBarPolicy(policy);
	}

	public int getHorizontalScrollBarPolicy() {
		return scrollPane.getHorizontalScrollBarPolicy();
	}

	/**
	 * Get locked part JTable reference.
	 *
	 * @return JTable locked part
	 */
	public LockedColumnsComponentInnerTable getLockedTable() {
		return lockedTable;
	}

	public JTableHeader getLockedTableHeader() {
		return lockedTableHeader;
	}

	public JTableHeader getLockedTableFooter() {
		return lockedTableFooter;
	}

	/**
	 * Get scroll part JTable reference.
	 *
	 * @return JTable table scroll part
	 */
	public LockedColumnsComponentInnerTable getScrollTable() {
		return scrollTable;
	}

	public JTableHeader getScrollTableHeader() {
		return scrollTableHeader;
	}

	public JTableHeader getScrollTableFooter() {
		return scrollTableFooter;
	}

	/**
	 * Get Model being displayed by Table.
	 *
	 * @return TableModel
	 */
	public TableModel getModel() {
		return model;
	}

	/**
	 * The field is set first because both new wrappers read it on every call; each wrapper
	 * subscribes to the model only once a table registers with it.
	 */
	public void setModel(TableModel dm) {
		model = dm;

		// wrap the model into another that has only asked columns for the table parts
		lockedTable.setModel(new LockedModelWrapper());
		scrollTable.setModel(new ScrollModelWrapper());

		// Refreshes the locked part's preferred viewport size for its new columns.
		lockedTable.updateViewportSize();
	}

	public int getLockedColumnsCount() {
		return lockedColumnsCount;
	}

	public boolean isLockedColumnsCountDefined() {
		return lockedColumnsCount > 0;
	}

	/**
	 * Get first Table with the physically properties (also editing) to use.
	 *
	 * @return JTable tableReference
	 */
	public JTable getReferencedTable() {
		// Calls that work on one part for settings shared by both use the locked part, unless no
		// columns are locked.
		return lockedColumnsCount > 0 ? lockedTable : scrollTable;
	}

	public void setLockedColumnsCount(int count) {
		// Returns at once for an unchanged or negative count.
		if (lockedColumnsCount == count) {
			return;
		}

		if (count < 0) {
			return;
		}

		// With automatic columns, widths are saved by combined index, the count is changed, a
		// structure change makes both tables rebuild their columns from the resized wrappers, and
		// the widths are restored. Going from 1 to 2 locked with widths {80, 60, 70} keeps 80, 60,
		// 70 for combined columns 0 to 2.
		if (getAutoCreateColumnsFromModel()) {
			int[] widths = getColumnWidths();
			lockedColumnsCount = count;
			((AbstractTableModel)model).fireTableStructureChanged();
			setColumnWidths(widths);
		} else {
			// Without automatic columns, TableColumn objects are moved between the two column
			// models directly.
			TableColumnModel cmScr = scrollTable.getColumnModel();
			TableColumnModel cmLck = lockedTable.getColumnModel();

			int mc = model.getColumnCount();
			if (lockedColumnsCount < count) {
				// Growing: the scroll part's first column moves to the end of the locked part,
				// once per added column, stopping at the model's column count.
				for (int add = lockedColumnsCount; add < count && add < mc; add++) {
					TableColumn tc = cmScr.getColumn(0);
					cmLck.addColumn(tc);
					cmScr.removeColumn(tc);
				}
			} else if (lockedColumnsCount > count) {
				// Shrinking: the locked part's last column is appended to the scroll part, moved
				// to its front, then removed from the locked part.
				for (int remove = count; remove < lockedColumnsCount && remove < mc; remove++) {
					TableColumn tc =
							cmLck.getColumn(cmLck.getColumnCount() - 1);
					cmScr.addColumn(tc);
					cmScr.moveColumn(cmScr.getColumnCount() - 1, 0);
					cmLck.removeColumn(tc);
					tc.setModelIndex(0);
				}
			}
			// The locked part's width changed, so its preferred viewport size is refreshed.
			lockedTable.updateViewportSize();
		}
	}

	/**
	 * Define number of leading columns that cannot be reordered.
	 *
	 * @param count number of fixed leading columns
	 */
	public void setFixedColumnsCount(int count) {
		fixedColumnsCount = count;
	}

	public int getFixedColumnsCount() {
		return fixedColumnsCount;
	}

	public boolean isHaveTotals() {
		return haveTotals;
	}

	/**
	 * Enable footer dock and its contents.
	 *
	 * @param have true if footer is to be shown
	 */
	public void setHaveTotals(boolean have) {
		// Returns at once when the state is unchanged.
		if (haveTotals == have) {
			return;
		}
		// Turning totals off removes the footer pane, detaches its sync listener and clears both
		// footers from the tables.
		if (haveTotals && footerScrollPane != null) { // must remove existing bar at bottom
			remove(footerScrollPane);
			scrollPane.getViewport().removeChangeListener(footerSyncListener);
			footerSyncListener = null;
			footerScrollPane = null;
			lockedTable.setFooter(null);
			scrollTable.setFooter(null);
			lockedTableFooter = null;
			scrollTableFooter = null;
		}
		haveTotals = have;
		if (have) {
			// Each footer shares its table's column model, so footer columns follow column order
			// in the table.
			lockedTableFooter = new TableFooter(lockedTable);
			scrollTableFooter = new TableFooter(scrollTable);

			lockedTable.setFooter(lockedTableFooter);
			scrollTable.setFooter(scrollTableFooter);

			// The locked footer sits in a panel with the same separator border as the header,
			// placed in the footer pane's row header, like the main pane's layout.
			JPanel lockedColumnsViewport = new JPanel(new BorderLayout(0, 0));
			lockedColumnsViewport.setOpaque(true);
			lockedColumnsViewport.setBorder(new LockedBorder() {
				public final Color getBorderColor() {
					if (lockedTableFooter.getDefaultRenderer() instanceof TableFooterRenderer) {
						return ((TableFooterRenderer)lockedTableFooter.getDefaultRenderer()).getBorderColor();
					} else {
						return lockedTable.getGridColor();
					}
				}
			});
			lockedColumnsViewport.add(lockedTableFooter, BorderLayout.NORTH);
			JViewport rowHeaderViewport = new JViewport();
			rowHeaderViewport.setOpaque(false);
			rowHeaderViewport.setView(lockedColumnsViewport);

			// The footer pane uses a dummy vertical bar and starts with both bars off; the main
			// pane's layout later turns its vertical bar on whenever the main vertical bar is
			// visible.
			footerScrollPane = new LCScrollPane() {
				public final JScrollBar createVerticalScrollBar() {
					return createDummyVerticalScrollBar();
				}
			};
			footerScrollPane.setBorder(BorderFactory.createEmptyBorder());
			footerScrollPane.setOpaque(false);
			footerScrollPane.setViewportView(scrollTableFooter);
			footerScrollPane.getViewport().setOpaque(false);
			footerScrollPane.setRowHeader(rowHeaderViewport);

			footerScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			footerScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			// Keeps the footer's horizontal offset equal to the main viewport's x, with y fixed at
			// 0, so footer cells scroll with their columns.
			footerSyncListener = new ChangeListener() {
				public final void stateChanged(ChangeEvent e) {
					if (e.getSource() == scrollPane.getViewport()) {
						footerScrollPane.getViewport().setViewPosition(
								new Point(scrollPane.getViewport().getViewPosition().x, 0));
					}
				}
			};
			scrollPane.getViewport().addChangeListener(footerSyncListener);
			// The footer goes under the main pane in this component's BorderLayout.
			add(footerScrollPane, BorderLayout.SOUTH);
		}

		// Lays out at once so the footer appears or disappears without waiting for the next
		// validation.
		getLayout().layoutContainer(this);
	}

	public void setMoveColumnsInModel(boolean moveColumnsInModel) {
		this.moveColumnsInModel = moveColumnsInModel;

	}

	public boolean getMoveColumnsInModel() {
		return moveColumnsInModel;
	}

	public void setLockedPartGridThickness(int thickness) {
		lockedPartGridThickness = thickness;
	}

	public int getLockedPartGridThickness() {
		return lockedPartGridThickness;
	}

	/**
	 * Add mouse listener to the scrolling viewport and the row header viewport.
	 *
	 * @param listener listener to detect mousing on the viewports
	 */
	public final void addHeaderMouseListener(final MouseListener listener) {
		// Registers on the main viewport and the row-header viewport, the empty areas around the
		// tables, not on the headers.
		scrollPane.getViewport().addMouseListener(listener);
		scrollPane.getRowHeader().addMouseListener(listener);
	}

	/**
	 * Pass <code>KeyListener</code> to the scrolling viewport and the row header viewport.
	 *
	 * @param listener viewport keylistener
	 */
	public final void addViewportKeyListener(final KeyListener listener) {
		scrollPane.getViewport().addKeyListener(listener);
		scrollPane.getRowHeader().addKeyListener(listener);
	}

	/**
	 * Add mouse listeners to locked and scrolling columns.
	 *
	 * @param listener handle locked/scroll columns mousing
	 */
	public final void addLockedMouseListener(final MouseListener listener) {
		lockedTable.addMouseListener(listener);
		scrollTable.addMouseListener(listener);
	}

	/**
	 * Add mouse motion listeners to locked and scrolling columns.
	 *
	 * @param listener handle locked/scroll columns mouse motion
	 */
	public final void addTableMouseMotionListener(final MouseMotionListener listener) {
		lockedTable.addMouseMotionListener(listener);
		scrollTable.addMouseMotionListener(listener);
	}

	/**
	 * Add <code>KeyListener</code> to locked and scroll parts.
	 *
	 * @param listener table component related keys
	 */
	public final void addLockedKeyListener(final KeyListener listener) {
		lockedTable.addKeyListener(listener);
		scrollTable.addKeyListener(listener);
	}

	/**
	 * Add mouse listeners to locked and scrolling columns headers.
	 *
	 * @param listener handle locked/scroll columns headers mousing
	 */
	public final void addHeaderMouseListeners(final MouseListener listener) {
		lockedTableHeader.addMouseListener(listener);
		scrollTableHeader.addMouseListener(listener);
	}

	/**
	 * Add pass header <code>KeyListener</code> to locked and scrolling columns headers.
	 *
	 * @param listener handle locked/scroll columns headers KEYS
	 */
	public final void addHeaderKeyListener(final KeyListener listener) {
		lockedTableHeader.addKeyListener(listener);
		scrollTableHeader.addKeyListener(listener);
	}

	/**
	 * Scrollable support comes from the scroll pane's preferred size and from the scroll part's
	 * increments and tracking.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		return scrollPane.getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return scrollTable.getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return scrollTable.getScrollableBlockIncrement(visibleRect, orientation, direction);
	}

	public boolean getScrollableTracksViewportHeight() {
		return scrollTable.getScrollableTracksViewportHeight();
	}

	public boolean getScrollableTracksViewportWidth() {
		return scrollTable.getScrollableTracksViewportWidth();
	}

	public AccessibleContext getAccessibleContext() {
		return super.getAccessibleContext();
	}

	/**
	 * Also passes the color to the scroll pane, which spreads it to its viewports.
	 */
	public void setBackground(Color color) {
		super.setBackground(color);
		scrollPane.setBackground(color);
	}

	public void setLockedBackground(Color color) {
		lockedTable.setBackground(color);
		lockedTableHeader.setBackground(color);
	}

	public void setScrollBackground(Color color) {
		scrollTable.setBackground(color);
		scrollTableHeader.setBackground(color);
	}

	/**
	 * Only the locked table's foreground changes here; setLockedForeground also sets this
	 * component's own foreground.
	 */
	public void setForeground(Color color) {
		lockedTable.setForeground(color);
	}

	public void setLockedForeground(Color color) {
		super.setForeground(color);
		lockedTable.setForeground(color);
	}

	public void setScrollForeground(Color color) {
		scrollTable.setForeground(color);
	}

	public void setFont(Font font) {
		super.setFont(font);
		lockedTable.setFont(font);
		scrollTable.setFont(font);
	}

	public void setSelectionBackground(Color color) {
		setLockedSelectionBackground(color);
		setScrollSelectionBackground(color);
	}

	public void setLockedSelectionBackground(Color color) {
		lockedTable.setSelectionBackground(color);
	}

	public void setScrollSelectionBackground(Color color) {
		scrollTable.setSelectionBackground(color);
	}

	public Color getLockedSelectionBackground() {
		return lockedTable.getSelectionBackground();
	}

	public Color getScrollSelectionBackground() {
		return scrollTable.getSelectionBackground();
	}

	public void setSelectionForeground(Color color) {
		setLockedSelectionForeground(color);
		setScrollSelectionForeground(color);
	}

	public void setLockedSelectionForeground(Color color) {
		lockedTable.setSelectionForeground(color);
	}

	public void setScrollSelectionForeground(Color color) {
		scrollTable.setSelectionForeground(color);
	}

	public Color getLockedSelectionForeground() {
		return lockedTable.getSelectionForeground();
	}

	public Color getScrollSelectionForeground() {
		return scrollTable.getSelectionForeground();
	}

	public void setGridColor(Color color) {
		setLockedGridColor(color);
		setScrollGridColor(color);
	}

	public void setLockedGridColor(Color color) {
		lockedTable.setGridColor(color);
	}

	public void setScrollGridColor(Color color) {
		scrollTable.setGridColor(color);
	}

	public Color getLockedGridColor() {
		return lockedTable.getGridColor();
	}

	public Color getScrollGridColor() {
		return scrollTable.getGridColor();
	}

	/**
	 * The argument sets both horizontal and vertical lines in each part.
	 */
	public void setShowGrid(boolean showHorizontal) {
		lockedTable.setShowGrid(showHorizontal);
		scrollTable.setShowGrid(showHorizontal);
	}

	public boolean getShowGrid() {
		// True only when the locked part shows both horizontal and vertical lines.
		if (lockedTable.getShowHorizontalLines() && lockedTable.getShowVerticalLines()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Show or hide Grid between rows.
	 *
	 * @param showHorizontal true if lines should be drawn between rows
	 */
	public void setShowHorizontalLines(boolean showHorizontal) {
		lockedTable.setShowHorizontalLines(showHorizontal);
		scrollTable.setShowHorizontalLines(showHorizontal);
	}

	/**
	 * Check if lines across table are drawn between rows.
	 *
	 * @return true if grid lines are shown
	 */
	public boolean getShowHorizontalLines() {
		return lockedTable.getShowHorizontalLines();
	}

	/**
	 * Set lines shown or hidden between columns.
	 *
	 * @param showVertical true if bars should be drawn between columns
	 */
	public void setShowVerticalLines(boolean showVertical) {
		lockedTable.setShowVerticalLines(showVertical);
		scrollTable.setShowVerticalLines(showVertical);
	}

	public boolean getShowVerticalLines() {
		return lockedTable.getShowVerticalLines();
	}

	/**
	 * Spacing changes column widths, so the locked part's preferred viewport size is refreshed.
	 */
	public void setIntercellSpacing(java.awt.Dimension intercellSpacing) {
		lockedTable.setIntercellSpacing(intercellSpacing);
		scrollTable.setIntercellSpacing(intercellSpacing);

		lockedTable.updateViewportSize();
	}

	public java.awt.Dimension getIntercellSpacing() {
		return lockedTable.getIntercellSpacing();
	}

	public void setRowSelectionAllowed(boolean rowSelectionAllowed) {
		lockedTable.setRowSelectionAllowed(rowSelectionAllowed);
		scrollTable.setRowSelectionAllowed(rowSelectionAllowed);
	}

	public boolean getRowSelectionAllowed() {
		return lockedTable.getRowSelectionAllowed();
	}

	public void setColumnSelectionAllowed(boolean columnSelectionAllowed) {
		lockedTable.setColumnSelectionAllowed(columnSelectionAllowed);
		scrollTable.setColumnSelectionAllowed(columnSelectionAllowed);
	}

	public boolean getColumnSelectionAllowed() {
		return lockedTable.getColumnSelectionAllowed();
	}

	public void setCellSelectionEnabled(boolean cellSelectionEnabled) {
		lockedTable.setCellSelectionEnabled(cellSelectionEnabled);
		scrollTable.setCellSelectionEnabled(cellSelectionEnabled);
	}

	public boolean getCellSelectionEnabled() {
		return lockedTable.getCellSelectionEnabled();
	}

	public void setAutoCreateColumnsFromModel(boolean autoCreateColumnsFromModel) {
		lockedTable.setAutoCreateColumnsFromModel(autoCreateColumnsFromModel);
		scrollTable.setAutoCreateColumnsFromModel(autoCreateColumnsFromModel);
	}

	public boolean getAutoCreateColumnsFromModel() {
		return lockedTable.getAutoCreateColumnsFromModel();
	}

	public void setAutoResizeMode(int autoResizeMode) {
		// Only AUTO_RESIZE_OFF and AUTO_RESIZE_SUBSEQUENT are accepted; any other mode is ignored.
		// Columns are fitted first, then only the scroll part takes the mode.
		if (autoResizeMode == JTable.AUTO_RESIZE_OFF
				|| autoResizeMode == AUTO_RESIZE_SUBSEQUENT) {
			autoFitColumns(autoResizeMode);
			// the locked part never resizes its columns automatically
			lockedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			scrollTable.setAutoResizeMode(autoResizeMode);
		}
	}

	private void autoFitColumns(int mode) {
		// Runs only for AUTO_RESIZE_SUBSEQUENT with at least one locked column. The component
		// width, less a visible vertical bar, is split evenly over all columns of both parts, and
		// the last column takes the remainder. Width 500, bar 17, 4 columns: 483 / 4 = 120 for
		// three columns, 483 - 360 = 123 for the last.
		if (mode == AUTO_RESIZE_SUBSEQUENT) {
			if (lockedTable.getColumnCount() > 0) {

				int colCount = getColumnCount();
				if (colCount > 0) {
					int totalWidth = getWidth();
					if (getVerticalScrollBar().isVisible()) {
						totalWidth -= getVerticalScrollBar().getWidth();
					}
					// No usable width yet, for example before the first layout, so widths are left
					// alone.
					if (totalWidth <= 0) {
						return;
					} else if (colCount == 1) {
						TableColumn tc = getColumn(0);
						tc.setPreferredWidth(totalWidth);
						return;
					}

					int avrWidth = totalWidth / colCount;
					for (int i = 0; i < colCount - 1; i++) {
						TableColumn tc = getColumn(i);
						tc.setPreferredWidth(avrWidth);
					}
					TableColumn tc = getColumn(colCount - 1);
					tc.setPreferredWidth(totalWidth - (avrWidth * (colCount - 1)));
				}
			}
		}

	}

	public int getAutoResizeMode() {
		return scrollTable.getAutoResizeMode();
	}

	public void setRowHeight(int rowHeight) {
		lockedTable.setRowHeight(rowHeight);
		scrollTable.setRowHeight(rowHeight);
	}

	public int getRowHeight() {
		return lockedTable.getRowHeight();
	}

	public void setRowHeight(int row, int rowHeight) {
		lockedTable.setRowHeight(row, rowHeight);
		scrollTable.setRowHeight(row, rowHeight);
	}

	public int getRowHeight(int row) {
		return lockedTable.getRowHeight(row);
	}

	public void setRowMargin(int rowMargin) {
		lockedTable.setRowMargin(rowMargin);
		scrollTable.setRowMargin(rowMargin);
	}

	public int getRowMargin() {
		return lockedTable.getRowMargin();
	}

	public void setHeaderBackground(Color color) {
		lockedTableHeader.setBackground(color);
		scrollTableHeader.setBackground(color);
	}

	public Color getHeaderBackground() {
		return lockedTableHeader.getBackground();
	}

	public void setHeaderFont(Font font) {
		lockedTableHeader.setFont(font);
		scrollTableHeader.setFont(font);
	}

	public Font getHeaderFont() {
		return lockedTableHeader.getFont();
	}

	public void setReorderingAllowed(boolean reorderingAllowed) {
		lockedTableHeader.setReorderingAllowed(reorderingAllowed);
		scrollTableHeader.setReorderingAllowed(reorderingAllowed);
	}

	public boolean getReorderingAllowed() {
		return lockedTableHeader.getReorderingAllowed();
	}

	public void setResizingAllowed(boolean resizingAllowed) {
		lockedTableHeader.setResizingAllowed(resizingAllowed);
		scrollTableHeader.setResizingAllowed(resizingAllowed);
	}

	public boolean getResizingAllowed() {
		return lockedTableHeader.getResizingAllowed();
	}

	public final boolean isCellSelectedInModel(int row, int column) {
		// column is a combined index; for a span row, column 0 of the part that column falls in
		// decides.
		boolean rowSpan = isSpanRow(row);
		if (column < lockedColumnsCount) {
			return lockedTable.isCellSelected(row, rowSpan ? 0 : column);
		} else {
			return scrollTable.isCellSelected(row, rowSpan ? 0 : column - lockedColumnsCount);
		}
	}

	public final void clearSelectionBoth() {
		lockedTable.clearSelection();
		scrollTable.clearSelection();
	}

	public final void selectCell(int row, int column, boolean isShiftDown, boolean isCommandDown) {
		// Only an unselected cell changes the selection, which is replaced (toggle and extend
		// false) in the part the combined column falls in.
		if (!isCellSelectedInModel(row, column)) {
			if (column < lockedColumnsCount) {
				lockedTable.changeSelection(row, column, false, false);
			} else {
				scrollTable.changeSelection(row, column - lockedColumnsCount, false, false);
			}
		}
	}

	/**
	 * Get all selected columns.
	 *
	 * @return an int array containing index of currently selected columns
	 */
	public int[] getSelectedColumns() {
		// Scroll-part indices are appended offset by lockedColumnsCount, as combined indices.
		int[] lockedIndices = lockedTable.getSelectedColumns();
		// For example, with 2 locked columns, locked {1} and scroll {0, 2} give {1, 2, 4}.
		int[] scrollIndices = scrollTable.getSelectedColumns();
		int[] ret = new int[lockedIndices.length + scrollIndices.length];
		for (int i = 0; i < lockedIndices.length; i++) {
			ret[i] = lockedIndices[i];
		}
		for (int i = 0; i < scrollIndices.length; i++) {
			ret[lockedIndices.length + i] = lockedColumnsCount + scrollIndices[i];
		}
		return ret;
	}

	public int getSelectedRow() {
		// Both parts share one row selection model, so either part gives the same row.
		return getReferencedTable().getSelectedRow();
	}

	public final int[] getSelectedRows() {
		int[] rows;
		// Prefers the locked part's rows and falls back to the scroll part when those are empty.
		if ((rows = lockedTable.getSelectedRows()).length > 0) {
			return rows;
		} else {
			return scrollTable.getSelectedRows();
		}
	}

	/**
	 * Override this to provide your context specific value to display on footer row for a column by model index.
	 *
	 * @param modelColumnIndex use to get value for a column
	 * @return formated value if total base is not empty otherwise null
	 */
	public Object getFooterValueAt(int modelColumnIndex) {
		return null;
	}

	/**
	 * Override this to provide your context specific formated value to display on footer row for a column by model index.
	 *
	 * @param footerColumnIndex use to get formated value for a column
	 * @return formated value if total base is not empty otherwise null
	 */
	public String getFooterFormatedValueAt(int footerColumnIndex) {
		return null;
	}

	/**
	 * Turns a mouse event into combined coordinates: row -1 marks a header, row and column -1 mark
	 * the empty viewport areas, and events from other components give null.
	 */
	public final TableCoords getTableCoords(final MouseEvent e) {
		TableCoords tc = null;
		Component comp = e.getComponent(); // the one fired this event, not composite or container
		Point point = e.getPoint();
		if (comp == lockedTableHeader) {
			tc = new TableCoords(-1, lockedTable.columnAtPoint(point));
		} else if (comp == lockedTable) {
			tc = new TableCoords(lockedTable.rowAtPoint(point), lockedTable.columnAtPoint(point));
		} else if (comp == scrollTableHeader) {
			tc = new TableCoords(-1, lockedColumnsCount + scrollTable.columnAtPoint(point));
		} else if (comp == scrollTable) {
			tc = new TableCoords(scrollTable.rowAtPoint(point), lockedColumnsCount + scrollTable.columnAtPoint(point));
		} else if (comp == scrollPane.getViewport() ||
				comp == scrollPane.getRowHeader()) {
			tc = new TableCoords(-1, -1);
		}
		return tc;
	}

	public int getColumnCount() {
		// Counts the columns the parts show, which can differ from the model's count.
		return lockedTable.getColumnCount()
				+ scrollTable.getColumnCount();
	}

	public int getRowCount() {
		return getReferencedTable().getRowCount();
	}

	/**
	 * The same renderer is used for every cell of both parts, replacing per-column renderers.
	 */
	public void setCellRenderer(LockedColumnTableCellRenderer cellRenderer) {
		lockedTable.setCellRenderer(cellRenderer);
		scrollTable.setCellRenderer(cellRenderer);
	}

	public int getTotalColumnWidth() {
		return lockedTable.getColumnModel().getTotalColumnWidth() +
				scrollTable.getColumnModel().getTotalColumnWidth();
	}

	public final boolean hasHeader() {
		return getReferencedTable().getTableHeader() != null;
	}

	public int getHeaderHeight() {
		if (hasHeader()) {
			return getReferencedTable().getTableHeader().getHeight();
		}
		return 0;
	}

	public int getFooterHeight() {
		if (isHaveTotals()) {
			// Reads the height of the footer attached to the referenced part.
			return ((LockedColumnsComponentInnerTable)getReferencedTable()).getFooter().getHeight();
		}
		return 0;
	}

	public void setWithBorder(boolean setBorder) {
		lockedTable.setWithBorder(setBorder);
		scrollTable.setWithBorder(setBorder);
	}

	public ComponentOrientation getComponentOrientation() {
		return lockedTable != null ? lockedTable.getComponentOrientation() : ComponentOrientation.UNKNOWN;
	}

	public void setUsePrintFriendlyColors(boolean usePrintFriendlyColors) {
		lockedTable.setUsePrintFriendlyColors(usePrintFriendlyColors);
		scrollTable.setUsePrintFriendlyColors(usePrintFriendlyColors);
	}

	/**
	 * Get TableColumn object given its index across both table parts.
	 *
	 * @param tableIndex column index across locked and scroll parts
	 * @return column <code>TableColumn</code>
	 */
	public TableColumn getColumn(int tableIndex) {
		// Combined index: indices below lockedColumnsCount go to the locked part, and the rest are
		// shifted into the scroll part. With 2 locked columns, index 3 is scroll column 1.
		// Out-of-range indices give null.
		if (tableIndex < 0) {
			return null;
		} else if (tableIndex < lockedColumnsCount && tableIndex < lockedTable.getColumnCount()) {
			return lockedTable.getColumnModel().getColumn(tableIndex);
		} else if (tableIndex >= lockedColumnsCount
				&& tableIndex - lockedColumnsCount < scrollTable.getColumnCount()) {
			return scrollTable.getColumnModel().getColumn(tableIndex - lockedColumnsCount);
		}
		return null;
	}

	public void setColumnWidthsFromString(String widths) {
		// Comma-separated list, as written by getColumnWidthsAsString; an entry that
		// CommonUtils.toInt cannot convert becomes -1.
		String[] widthAr = CommonUtils.split(widths, ",");
		int[] wids = new int[widthAr.length];
		for (int i = 0; i < widthAr.length; i++) {
			wids[i] = CommonUtils.toInt((Object) widthAr[i], -1);
		}
		setColumnWidths(wids);
	}

	public String getColumnWidthsAsString() {
		// Every width is followed by a comma, including the last, e.g. "80,60,".
		StringBuffer out = new StringBuffer();
		int[] widths = getColumnWidths();
		for (int i = 0; i < widths.length; i++) {
			out.append(widths[i]).append(',');
		}
		return out.toString();
	}

	/**
	 * Content-based width by combined index from computeColumnWidth; 0 when the index is in
	 * neither part.
	 */
	public final int getColumnPreferredWidth(int tableIndex) {
		if (tableIndex >= 0 && tableIndex < lockedColumnsCount) {
			return lockedTable.computeColumnWidth(tableIndex);
		} else {
			tableIndex -= lockedColumnsCount;
			if (tableIndex >= 0
					&& tableIndex < scrollTable.getColumnCount()) {
				return scrollTable.computeColumnWidth(tableIndex);
			}
		}
		return 0;
	}

	/**
	 * Get data in table at given point.
	 *
	 * @param p point to decode into table data
	 * @return data in cell at point
	 */
	public Object getTransferableAt(Point p) {
		return null;
	}

	/**
	 * Get fields available on this result set.
	 *
	 * @return all fields that can be displayed
	 */
	public Collection getAvailableFields() {
		return null;
	}

	/**
	 * Get fields this table is show.
	 *
	 * @return fields in order as they are shown
	 */
	public Collection getFields() {
		return null;
	}

	public ActiveField[] getFieldsAsArray() {
		// Null when getFields gives null.
		Collection fields = getFields();
		if (fields == null) {
			return null;
		}
		return (ActiveField[])fields.toArray(new ActiveField[fields.size()]);
	}

	/**
	 * Does nothing by default; the array form converts to a list and calls this.
	 */
	public void setFields(Collection fields) { }

	public void setFields(ActiveField[] fields) {
		setFields(fields == null ? null : Arrays.asList(fields));
	}

	public final void addChangeListener2(FieldSetChangeListener listener) {
		// Listener must be non-null and not yet registered; the condition is passed to
		// Debug.requireTrue.
		Debug.requireTrue(listener != null && !fieldSetListeners.contains(listener));
		fieldSetListeners.add(listener);
	}

	public final void removeChangeListener(FieldSetChangeListener listener) {
		// Listener must be non-null and registered; the condition is passed to Debug.requireTrue.
		Debug.requireTrue(listener != null && fieldSetListeners.contains(listener));
		fieldSetListeners.remove(listener);
	}

	public int[] getColumnWidths() {
		// Current widths by combined index, covering both parts.
		int[] ints = new int[getColumnCount()];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = getColumn(i).getWidth();
		}
		return ints;
	}

	public void setColumnWidths(int[] widths) {
		// Sets width and preferred width for each combined index present in both the array and the
		// table; extra entries are ignored, and columns past the array's end keep their widths.
		int colCount = getColumnCount();
		for (int i = 0; i < colCount && widths.length > i; i++) {
			TableColumn tc;
			if ((tc = getColumn(i)) != null) {
				tc.setWidth(widths[i]);
				tc.setPreferredWidth(widths[i]);
			}
		}
	}

	public boolean isSummaryMode() {
		return false;
	}

	protected final void fireFieldSetChanged() {
		// Called by each part on a structure change and on each real column move.
		for (Iterator it = fieldSetListeners.iterator(); it.hasNext();) {
			((FieldSetChangeListener)it.next()).onFieldSetChanged();
		}
	}

	/**
	 * Hook for column moves, in outer model indices; called only when moveColumnsInModel is on.
	 */
	protected void onColumnMoved(int fromIndex, int toIndex) {
		// nothing to do here
	}

	/**
	 * Get list of table rows that should span over locked and scroll columns
	 *
	 * @return spanned rows
	 */
	public int[] getSpanRows() {
		return spanRows;
	}

	/**
	 * Set rows that should span the whole table from left to right side.
	 *
	 * @param spanRows array with indices to be columns merged
	 */
	public void setSpanRows(final int[] spanRows) {
		// The array is stored as given, with no repaint.
		this.spanRows = spanRows;
	}

	public boolean isSpanRowSelectionAllowed() {
		return spanRowSelectionAllowed;
	}

	public void setSpanRowSelectionAllowed(boolean spanRowSelectionAllowed) {
		this.spanRowSelectionAllowed = spanRowSelectionAllowed;
	}

	public boolean isSpanRow(int row) {
		// Linear scan; null means no span rows.
		if (spanRows != null) {
			for (int i : spanRows) {
				if (i == row) {
					return true;
				}
			}
		}
		return false;
	}

	public final boolean hasSpanRows() {
		return spanRows != null && spanRows.length > 0;
	}

	private int getSpanRowWidth() {
		// Full width of a span row: locked part, separator bar and scroll part.
		return lockedTable.getWidth() + getLockedPartGridThickness() + scrollTable.getWidth();
	}

	/**
	 * Only UPDATE events with negative first and last rows pass, which is how a structure change
	 * (HEADER_ROW) is reported. Columns are then refitted once setup is done and the parts
	 * together show every model column.
	 */
	public void onTableChanged(javax.swing.event.TableModelEvent e) {
		if (e.getType() == javax.swing.event.TableModelEvent.UPDATE && e.getFirstRow() < 0 && e.getLastRow() < 0) {
			if (componentInitialized && model.getColumnCount() == getColumnCount()) {
				autoFitColumns(getAutoResizeMode());
			}
		}
	}

	protected boolean isComponentInitialized() {
		return componentInitialized;
	}

	/**
	 * Table UI used by both parts; it takes over painting only while span rows exist.
	 */
	public class MyTableUI extends BasicTableUI {
		/**
		 * Override to take care of horizontal column span for rows
		 * over the locked and the scrollable table part.
		 */
		public void paint(Graphics gr, JComponent c) {
			// Without span rows the default painting is used; otherwise each row in the clip is
			// painted here. A clip corner outside the rows clamps to the first or last row.
			if (!hasSpanRows()) {
				super.paint(gr, c);
				return; // Nothing to do
			}

			Rectangle clip = gr.getClipBounds();
			Point ul = new Point(clip.x, clip.y);
			int rMin = table.rowAtPoint(ul);
			if (rMin == -1) {
				rMin = 0;
			}
			int rMax = table.rowAtPoint(new Point(ul.x + clip.width, ul.y + clip.height));
			if (rMax == -1) {
				rMax = table.getRowCount() - 1;
			}
			for (int i = rMin; i <= rMax; i++) {
				paintRow(i, gr);
			}
		}

		/**
		 * Paints a row only if its bounds overlap the clip vertically. A span row is painted as
		 * one cell the width of both parts, and other rows cell by cell.
		 */
		private void paintRow(int row, Graphics gr) {
			int numColumns = table.getColumnCount();
			if (numColumns > 0) {
				Rectangle localRect = table.getCellRect(row, 0, true);
				Rectangle clip = gr.getClipBounds();
				if ((clip.y >= localRect.y && clip.y <= (localRect.y + localRect.height)) ||
						(localRect.y >= clip.y && localRect.y <= (clip.y + clip.height))) {
					if (isSpanRow(row)) {
						// paints span row - over all columns
						localRect = getReferencedTable().getCellRect(row, 0, true);
						Rectangle rect2 = new Rectangle(localRect.x, localRect.y, getSpanRowWidth(), localRect.height);
						paintCell(row, 0, gr, rect2, true);
					} else {
						// paints normal row
						for (int column = 0; column < numColumns; column++) {
							localRect = table.getCellRect(row, column, true);
							paintCell(row, column, gr, localRect, false);
						}
					}
				}
			}
		}

		/**
		 * Render a table row.
		 *
		 * @param row            data rendered related to a view index
		 * @param column         index column as view-index
		 * @param rect           bounds Rectangle
		 * @param rowSpanSpecial true if span is drawn
		 */
		private void paintCell(int row, int column, Graphics g, Rectangle rect, boolean rowSpanSpecial) {
			// Draws grid lines on the cell's right and bottom edges, then shrinks the rectangle by
			// half the margins on each side. A column margin of 2 gives x + 1 and width - 2.
			Color cOld = g.getColor();
			// draw grid
			g.setColor(table.getGridColor());
			if (table.getShowVerticalLines()) {
				g.drawLine(rect.x + rect.width - 1, rect.y, rect.x + rect.width - 1, rect.y + rect.height - 1);
			}
			if (table.getShowHorizontalLines()) {
				g.drawLine(rect.x, rect.y + rect.height - 1, rect.x + rect.width - 1, rect.y + rect.height - 1);
			}
			g.setColor(cOld);
			// paint component
			int hmargin = table.getRowMargin();
			int vmargin = table.getColumnModel().getColumnMargin();
			rect.setBounds(rect.x + vmargin / 2, rect.y + hmargin / 2, rect.width - vmargin, rect.height - hmargin);
			// A normal cell, or a span row when nothing is locked: an editing cell only has its
			// editor moved into place, and other cells are rendered. While printing, selection and
			// focus are not drawn.
			if (!rowSpanSpecial || lockedColumnsCount == 0) {

				if (table.isEditing() && table.getEditingRow() == row &&
						table.getEditingColumn() == column) {
					Component component = table.getEditorComponent();
					component.setBounds(rect);
					component.validate();
				} else {
					TableCellRenderer renderer = table.getCellRenderer(row, column);
					Component component = renderer.getTableCellRendererComponent(table, table.getValueAt(row, column),
							!PrintUtils.isPrinting() && table.isCellSelected(row, column),
							!PrintUtils.isPrinting() && table.getSelectionModel().getLeadSelectionIndex() == row &&
									table.getColumnModel().getSelectionModel().getLeadSelectionIndex() == column &&
									table.isFocusOwner(),
							row, column);
					if (component.getParent() == null) {
						rendererPane.add(component);
					}
					rendererPane.paintComponent(g, component, table, rect.x, rect.y, rect.width, rect.height, true);
				}
			} else { // rowSpanSpecial
				// span row
				boolean selected = lockedTable.isCellSelected(row, 0) || scrollTable.isCellSelected(row, 0);
				TableCellRenderer renderer = table.getCellRenderer(row, 0);
				Component component = renderer.getTableCellRendererComponent(lockedTable, lockedTable.getValueAt(row, 0),
						selected, false, row, 0);
				Rectangle clip = g.getClipBounds();
				int shift = 0; // shift bounds
				if (table == lockedTable) {
					g.setClip(clip.x, clip.y, clip.width + lockedPartGridThickness, clip.height);
				} else {
					shift = lockedTable.getWidth() + getLockedPartGridThickness();
					g.translate(-shift, 0);
				}
				rendererPane.paintComponent(g, component, table, rect.x, rect.y, rect.width, rect.height, true);
				if (table == lockedTable) {
					g.setClip(clip);
				} else {
					g.translate(shift, 0);
				}
			}
		}
	}

	/**
	 * Paint grid over the bar between locked and scrolling columns.
	 */
	public abstract class LockedBorder implements Border {
		int[][] spaces;

		public LockedBorder() {
		}

		/**
		 * Paint the border.
		 *
		 * @param c      component using this border
		 * @param g      Graphics for the component
		 * @param x      x pos of component
		 * @param y      y pos of component
		 * @param width  components width
		 * @param height components height
		 */
		public void paintBorder(final Component c, final Graphics g, int x, int y, int width, int height) {
			if (lockedPartGridThickness > 0) {
				g.setColor(getBorderColor());
				int top = 0;
				// The bar starts thickness + 1 pixels in from the right edge, e.g. at x 197 for
				// width 200 and thickness 2.
				int xPos = width - 1 - lockedPartGridThickness;
				int xBounds = width - 1;
				if (spaces != null) {
					for (int[] point : spaces) {
						g.fillRect(xPos, top, xBounds, point[0]);
						top = point[1];
					}
				}
				g.fillRect(xPos, top, xBounds, height);
			}
		}

		public Insets getBorderInsets(Component c) {
			// The right inset makes room for the bar only when columns are locked.
			return new Insets(0, 0, 0, isLockedColumnsCountDefined() ? lockedPartGridThickness : 0);
		}

		public boolean isBorderOpaque() {
			return true;
		}

		public abstract Color getBorderColor();

		protected void setSpaces(int[][] spaces) {
			this.spaces = spaces;
		}
	}

	/**
	 * Use NON-final to enable overriding for do specific painting
	 */
	public class CustomTableHeaderRenderer extends TableHeaderRenderer {
		private LockedColumnsComponentInnerTable innerTable;

		public CustomTableHeaderRenderer(LockedColumnsComponentInnerTable innerTable) {
			this.innerTable = innerTable;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
													   boolean hasFocus, int row, int viewColumnIndex) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					viewColumnIndex);
			setHorizontalAlignment(LockedColumnsTableComponent.this.getCellAlignment(
					LockedColumnsTableComponent.this.toModelColumn(table, viewColumnIndex)));
			return this;
		}

		@Override
		protected boolean isColumnAscending(int index) {
			return LockedColumnsTableComponent.this.isColumnAscending(toModelColumn(innerTable, index));
		}

		@Override
		protected boolean isColumnDescending(int index) {
			return LockedColumnsTableComponent.this.isColumnDescending(toModelColumn(innerTable, index));
		}
	}

	/**
	 * Footer row showing totals under a table part.
	 */
	public final class TableFooter extends LCTableHeader {
		private TableFooter(final LockedColumnsComponentInnerTable table) {
			setOpaque(false);
			setResizingAllowed(false);
			setReorderingAllowed(false);
			setColumnModel(table.getColumnModel());

			setTable(table);
			setDefaultRenderer(new TableFooterRenderer() {
				protected final int getHorizontalAlignment(int column) {
					return LockedColumnsTableComponent.this.getCellAlignment(
							LockedColumnsTableComponent.this.toModelColumn(table, column));
				}

				protected final Object getValue(final int viewColumn) {
					// map from view to model coords
					int column = LockedColumnsTableComponent.this.toModelColumn(table, viewColumn);
					return LockedColumnsTableComponent.this.getFooterFormatedValueAt(column);
				}

				public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
																	 boolean hasFocus, int row, int column) {
					Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					String tip;
					// An empty tooltip is cleared so no empty tip pops up.
					if (CommonUtils.isEmpty((Object) (tip = getToolTipText()))) {
						setToolTipText(null); // remove empty tip
					}
					return c;
				}
			});
		}
	}

	/**
	 * Scrolling part; paints a border on its right and bottom edges using the grid color.
	 */
	public final class LockedColumnsComponentScrollTable extends LockedColumnsComponentInnerTable {
		public LockedColumnsComponentScrollTable() {
		}

		public final void updateViewportSize() {
		}

		protected final void paintComponent(Graphics g) {
			super.paintComponent(g);
			//paint a border around.... using grid color
			g.setColor(this.getGridColor());
			int width = this.getWidth();
			int height = this.getHeight();
			// Right and bottom edge lines in the grid color close the grid of the scrolling area.
			g.drawLine(width - 1, 0, width - 1, height);
			g.drawLine(0, height - 1, width, height - 1);
		}
	}

	public final class LockedColumnsComponentLockedTable extends LockedColumnsComponentInnerTable {
		public LockedColumnsComponentLockedTable() {
		}

		/**
		 * After each layout the preferred viewport size is refreshed from the new column sizes.
		 */
		public final void doLayout() {
			super.doLayout();
			updateViewportSize();
		}

		public final void updateViewportSize() {
			setPreferredScrollableViewportSize(this.getPreferredSize());
		}
	}

	/**
	 * Table part combining locked and scroll into one.
	 */
	public abstract class LockedColumnsComponentInnerTable extends PrinterFriendlyTable implements DndComponent {
		private LockedColumnTableCellRenderer customRenderer;
		private TableFooter footer;

		public LockedColumnsComponentInnerTable() {
			this(null);
		}

		public LockedColumnsComponentInnerTable(TableModel dm) {
			super(dm);
			setUI(new MyTableUI());
		}

		/**
		 * Swing's version installs the header as the enclosing scroll pane's column header when
		 * this table is the viewport view; it is skipped when there is no header.
		 */
		protected void configureEnclosingScrollPane() {
			if (getTableHeader() != null)
				super.configureEnclosingScrollPane();
		}

		protected void unconfigureEnclosingScrollPane() {
			if (getTableHeader() != null)
				super.configureEnclosingScrollPane();
		}

		public void setTableHeader(JTableHeader tableHeader) {
			// Unconfigures before and configures after the swap, so the enclosing scroll pane
			// shows the new header.
			unconfigureEnclosingScrollPane();
			super.setTableHeader(tableHeader);
			configureEnclosingScrollPane();
		}

		public void doLayout() {
			super.doLayout();
		}

		public Object getValueAt(int row, int column) {
			// With moveColumnsInModel, the view index is used on the part's model directly, with
			// no view-to-model conversion.
			if (moveColumnsInModel) {
				return getModel().getValueAt(row, column);
			} else {
				return super.getValueAt(row, column);
			}
		}

		public void tableChanged(javax.swing.event.TableModelEvent e) {
			// Both wrappers forward the same outer event, so fireFieldSetChanged and
			// onTableChanged run once per part. The footer is repainted because its values may
			// depend on the data.
			super.tableChanged(e);
			if (e.getType() == javax.swing.event.TableModelEvent.UPDATE && e.getFirstRow() < 0 && e.getLastRow() < 0) {
				fireFieldSetChanged();
			}
			onTableChanged(e);
			if (footer != null) {
				footer.repaint();
			}
		}

		/**
		 * Implement column movement restrictions and fire that model changed.
		 *
		 * @param e represent the column moving
		 */
		public void columnMoved(TableColumnModelEvent e) {
			// Swing fires moves with equal indices while a header drag is in progress; those only
			// reach the default handling, without field-set events or a footer repaint.
			int fromIndex = e.getFromIndex();
			int toIndex = e.getToIndex();
			if (fromIndex != toIndex) {
				if (moveColumnsInModel) {
					int fromModelIndex = toModelColumn(this, fromIndex);
					int toModelIndex = toModelColumn(this, toIndex);
					onColumnMoved(fromModelIndex, toModelIndex);
				}
				super.columnMoved(e);
				fireFieldSetChanged();
				if (footer != null) {
					footer.repaint();
				}
			} else {
				super.columnMoved(e);
			}
		}

		public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
			// when this locked table selects all cells and scrolled table items has been selected before, scrollTable.clearSelection must be invoked
			if (!toggle && !extend) {
				lockedTable.clearSelection();
				scrollTable.clearSelection();
			}
			// Span rows always select column 0 of this part.
			if (LockedColumnsTableComponent.this.isSpanRow(rowIndex)) {
				super.changeSelection(rowIndex, 0, toggle, extend);
				return;
			}
			// Shift-extend across parts: from the locked part, the scroll part's column selection
			// grows to 0 through its highest selected column; from the scroll part, the locked
			// part's selection grows from its lowest selected column to the last locked column.
			// With 3 locked columns and locked column 1 selected, shift-clicking in the scroll
			// part selects locked columns 1 to 2.
			if (extend && !toggle) { // select across Tables
				ListSelectionModel lsm = scrollTable.getColumnModel().getSelectionModel();
				// if there is a modelSelection and anchor is in scrollColums...
				if (this == lockedTable && !lsm.isSelectionEmpty()) {
					int anchor = lsm.getMaxSelectionIndex();
					lsm.setSelectionInterval(0, anchor);
				}
				lsm = lockedTable.getColumnModel().getSelectionModel();
				// if there is a modelSelection and anchor is in lockedColumns...
				if (this == scrollTable && !lsm.isSelectionEmpty()) {
					int anchor = lsm.getMinSelectionIndex();
					lsm.setSelectionInterval(anchor, lockedColumnsCount - 1);
				}
			}
			super.changeSelection(rowIndex, columnIndex, toggle, extend);
		}

		public TableCellRenderer getCellRenderer(int row, int column) {
			TableCellRenderer tmp;
			// A custom renderer, when set, replaces every column and class renderer.
			if ((tmp = customRenderer) != null) {
				return tmp;
			}
			return super.getCellRenderer(row, column);
		}

		/**
		 * Column model whose selection anchor and width changes take the other part into account.
		 */
		protected TableColumnModel createDefaultColumnModel() {
			TableColumnModel m = new DefaultTableColumnModel() {
				protected final ListSelectionModel createSelectionModel() {
					return new DefaultListSelectionModel() {
						public final int getAnchorSelectionIndex() {
							// When the other part has selected columns, the anchor is the boundary
							// column: the last locked column for the locked part, column 0 for the
							// scroll part. An extended selection then runs from the boundary.
							if (LockedColumnsComponentInnerTable.this == lockedTable
									&& !scrollTable.getColumnModel().getSelectionModel().isSelectionEmpty()) {
								// last column can be selected if we are moving cursor backward and a multible selection
								return lockedColumnsCount - 1;
							} else if (LockedColumnsComponentInnerTable.this == scrollTable
									&& !lockedTable.getColumnModel().getSelectionModel().isSelectionEmpty()) {
								// first column can be selected when multiple selections exists
								return 0;
							}
							return super.getAnchorSelectionIndex();
						}
					};
				}

				public final void addColumn(final TableColumn column) {
					// keep viewport size and footer column widths in sync with this column
					column.addPropertyChangeListener(new PropertyChangeListener() {
						public final void propertyChange(final PropertyChangeEvent e) {
							if ("preferredWidth".equals(e.getPropertyName())
									|| "width".equals(e.getPropertyName())) {
								updateViewportSize();
								TableFooter footer;
								if ((footer = getFooter()) != null) {
									int index = column.getModelIndex();
									TableColumn tc = footer.getColumnModel().getColumn(index);
									tc.setWidth(column.getWidth());
									tc.setPreferredWidth(column.getPreferredWidth());
								}
							}
						}
					});
					super.addColumn(column);
				}
			};
			return m;
		}

		/**
		 * @param columnIndex to return size for
		 * @return the wider of the header width and the widest cell (plus one)
		 */
		public final int computeColumnWidth(final int columnIndex) {
			int headerWidth = 0;
			int cellWidth = 0;
			// first look in header
			TableColumn column = getColumnModel().getColumn(columnIndex);
			JTableHeader th = getTableHeader();
			if (th != null) {
				TableCellRenderer renderer = th.getDefaultRenderer();
				if (renderer != null) {
					Component comp = renderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, columnIndex);
					if (comp != null) {
						headerWidth = comp.getPreferredSize().width;
					}
				}
			}

			TableCellRenderer renderer = getCellRenderer();
			if (renderer != null) {
				for (int row = 0; row < getRowCount(); row++) {
					if (!LockedColumnsTableComponent.this.isSpanRow(row)) { // span row is not regarded when set preferred column width
						Component comp = renderer.getTableCellRendererComponent(this, getValueAt(row, columnIndex), false, false, row, columnIndex);
						if (comp != null) {
							int w = comp.getPreferredSize().width;
							cellWidth = Math.max(cellWidth, w);
						}
					}
				}
			}
			return Math.max(headerWidth, cellWidth + 1);
		}

		public void setCellRenderer(LockedColumnTableCellRenderer renderer) {
			customRenderer = renderer;
		}

		/**
		 * The custom renderer, or null when none is set.
		 */
		public TableCellRenderer getCellRenderer() {
			return customRenderer;
		}

		public void setFooter(final TableFooter footer) {
			this.footer = footer;
		}

		/**
		 * Get footer reference.
		 *
		 * @return footer Table footer reference
		 */
		public TableFooter getFooter() {
			return footer;
		}

		public void updateViewportSize() {
			setPreferredScrollableViewportSize(this.getPreferredSize());
		}

		public final Object getTransferableAt(final Point p) {
			return LockedColumnsTableComponent.this.getTransferableAt(p);
		}
	}

	/**
	 * Model showing a subset of the columns of the outer model.
	 */
	public abstract class TableModelWrapper extends DefaultTableModel implements TableModelListener {
		private List listeners = new ArrayList();

		/**
		 * Returns the outer model, not this DefaultTableModel's own data.
		 */
		public TableModel getModel() {
			return model;
		}

		public int getRowCount() {
			return getModel().getRowCount();
		}

		/**
		 * The first listener subscribes this wrapper to the outer model; removing the last one
		 * unsubscribes it.
		 */
		public void addTableModelListener(TableModelListener l) {
			listeners.add(l);
			if (listeners.size() == 1) {
				model.addTableModelListener(this);
			}
		}

		public void removeTableModelListener(TableModelListener l) {
			listeners.remove(l);
			if (listeners.size() == 0) {
				model.removeTableModelListener(this);
			}
		}

		/**
		 * Map a column of this part to the column of the outer model.
		 *
		 * @return column to get value from base model
		 * @param column view index to get mapped to model
		 */
		public abstract int toOuterColumn(int column);

		public abstract int getColumnCount();

		public String getColumnName(int column) {
			// Indices past this part's columns give null or false, and writes to them are dropped.
			if (column < getColumnCount()) {
				return model.getColumnName(toOuterColumn(column));
			} else {
				return null;
			}
		}

		public Class getColumnClass(int column) {
			if (column < getColumnCount()) {
				return model.getColumnClass(toOuterColumn(column));
			} else {
				return null;
			}
		}

		public Object getValueAt(int row, int column) {
			if (column < getColumnCount()) {
				return model.getValueAt(row, toOuterColumn(column));
			} else {
				return null;
			}
		}

		public void setValueAt(Object value, int row, int column) {
			if (column < getColumnCount()) {
				model.setValueAt(value, row, toOuterColumn(column));
			}
		}

		public boolean isCellEditable(int row, int column) {
			if (column < getColumnCount()) {
				return model.isCellEditable(row, toOuterColumn(column));
			}
			return false;
		}

		public void tableChanged(TableModelEvent e) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((TableModelListener)it.next()).tableChanged(e);
			}
		}
	}

	/**
	 * Scroll part: the model's columns after the locked ones, never fewer than 0; with 5 columns
	 * and 2 locked, it shows 3, and its column 0 is outer column 2.
	 */
	final class ScrollModelWrapper extends TableModelWrapper {
		private ScrollModelWrapper() {
		}

		public final int getColumnCount() {
			int colCount = model.getColumnCount();
			if (colCount > lockedColumnsCount) {
				return colCount - lockedColumnsCount;
			}
			return 0;
		}

		public final int toOuterColumn(final int column) {
			return column + lockedColumnsCount;
		}
	}

	/**
	 * Locked part: the first lockedColumnsCount columns, or all of them if the model has fewer;
	 * indices map unchanged.
	 */
	final class LockedModelWrapper extends TableModelWrapper {
		private LockedModelWrapper() {
		}

		public final int getColumnCount() {
			int colCount = model.getColumnCount();
			if (colCount < lockedColumnsCount) {
				return colCount;
			}
			return lockedColumnsCount;
		}

		public final int toOuterColumn(final int column) {
			return column;
		}

		public final void tableChanged(TableModelEvent e) {
			// After forwarding, the locked part's preferred viewport size is refreshed for any
			// column change.
			super.tableChanged(e);
			if (lockedTable != null) {
				lockedTable.updateViewportSize();
			}
		}
	}

	/**
	 * Implement and wrapp actions to split Selection between various tables.
	 */
	final class MyAction extends UIAction {
		private UIAction wrapped;
		private boolean extendSelection;

		private MyAction(final String name) {
			super(name);
		}

		public MyAction(final Action wrapped, final boolean extendSelection, final boolean vector) {
			this(null, (UIAction)wrapped, extendSelection, vector);
		}

		public MyAction(String name, boolean extendSelection, boolean vector) {
			this(name, null, extendSelection, vector);
		}

		private MyAction(String name, UIAction wrapped, boolean extendSelection, boolean vector) {
			// A wrapping action takes the wrapped action's name, so actionPerformed's name checks
			// match the binding it replaces.
			super(wrapped != null ? wrapped.getName() : name);
			this.wrapped = wrapped;
			this.extendSelection = extendSelection;
		}

		private int leadIndex(final JTable table, final boolean isRow, final ListSelectionModel model) {
			// A lead at or past the row or column count (left stale by a removal) is reported as
			// -1.
			int index = model.getLeadSelectionIndex();
			// If index == rows or column count, it means the user has done
			// a column removal and the lead has not been updated yet.
			return index < (isRow ? table.getRowCount() : table.getColumnCount()) ? index : -1;
		}

		private int leadRow(final JTable table) {
			return leadIndex(table, true, table.getSelectionModel());
		}

		private int leadColumn(final JTable table) {
			return leadIndex(table, false, table.getColumnModel().getSelectionModel());
		}

		public final void actionPerformed(final ActionEvent evt) {
			Object cmd = getName();
			// Select-all covers both parts and returns; clear-all clears both and falls through,
			// but no later branch matches its name.
			if (cmd == "selectAll") {
				lockedTable.selectAll();
				scrollTable.selectAll();
				return;
			} else if (cmd == "clearSelection") {
				lockedTable.clearSelection();
				scrollTable.clearSelection();
			}
			if (cmd == "selectNextColumn" ||
					cmd == "selectNextColumnCell" ||
					cmd == "selectNextColumnExtendSelection" ||
					cmd == "selectNextColumnChangeLead" ||
					cmd == "selectPreviousColumn" ||
					cmd == "selectPreviousColumnCell" ||
					cmd == "selectPreviousColumnExtendSelection" ||
					cmd == "selectPreviousColumnChangeLead") { // explicit change to super
				int step;
				// Direction comes from the source: these actions are wrapped only for rightward
				// moves in the locked part and leftward moves in the scroll part. At the edge
				// column, focus moves to the other part and the same lead row is selected at its
				// first or last column. With 3 locked columns and lead column 2, moving right
				// selects scroll column 0.
				boolean fromLeft = (evt.getSource() == lockedTable);
				JTable fromTable = fromLeft ? lockedTable : scrollTable;
				JTable toTable = fromLeft ? scrollTable : lockedTable;
				if (toTable.getColumnCount() > 0) {
					if (fromLeft ? leadColumn(fromTable) == fromTable.getColumnCount() - 1 : leadColumn(fromTable) == 0) { // Pass move to other table
						if (fromLeft) {
							fromTable.transferFocus();
							step = 0; // start at first column of next table
						} else {//back
							fromTable.transferFocusBackward();
							step = cmd == "selectFirstColumn" ? 0 : toTable.getColumnCount() - 1;
						}
						toTable.changeSelection(leadRow(fromTable), step, false, extendSelection);
						return;
					}
				}
			}
			// Jumps to the other part's first or last column in the lead row, when it has any.
			if (cmd == "selectFirstColumn"
					|| cmd == "selectFirstColumnExtendSelection") { // explicit change to super
				boolean fromLeft = evt.getSource() == lockedTable;
				JTable fromTable = fromLeft ? lockedTable : scrollTable;
				JTable toTable = fromLeft ? scrollTable : lockedTable;
				if (toTable.getColumnCount() > 0) {
					toTable.changeSelection(leadRow(fromTable), 0, false, extendSelection);
					return;
				}
			}
			if (cmd == "selectLastColumn"
					|| cmd == "selectLastColumnExtendSelection") { // explicit change to super
				boolean fromLeft = evt.getSource() == lockedTable;
				JTable fromTable = fromLeft ? lockedTable : scrollTable;
				JTable toTable = fromLeft? scrollTable : lockedTable;
				if (toTable.getColumnCount() > 0) {
					toTable.changeSelection(leadRow(fromTable), toTable.getColumnCount() - 1, false, extendSelection);
					return;
				}
			}
			// otherwise run the wrapped default action
			if (wrapped != null) {
				wrapped.actionPerformed(evt);
			}
		}
	}

}
