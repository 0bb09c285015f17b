/*
 * Shows the price alerts from AlertManager as a Swing table, one row per alert, and lets the user
 * drag symbols out of it. createColumnInfos defines each column's sort key, cell text and
 * description text. Through onAlertsChanged the table adds itself to each alert's tables
 * collection, so onRecord can repaint only the current-value cell of that alert's row.
 * unregisterFromManager undoes this by detaching the table from its alerts and removing its
 * listener from the shared drag source.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.property.PropertyUtil;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;

import javax.swing.SwingConstants;

public final class QuoteAlertTable extends BaseAlertTable implements
		PriceAlertRecordListener, DndComponent {

	/**
	 * Flipped on each dragEnter and cleared when a drop ends; while it is true, changeSelection
	 * ignores all selection changes.
	 */
	boolean dragging = false;
	private DragSourceAdapter dragSourceListener;
	/**
	 * Position of the current-value column, or -1 until resolved; onRecord uses it as the column
	 * of the cell it refreshes, so it is recomputed whenever the columns are rebuilt.
	 */
	private int currentValueColumn = -1;

	protected QuoteAlertTable(AlertsPanel w) {
		super(w);

		DragSource ds = DragSource.getDefaultDragSource();
		// Drag gestures on this table are passed to the shared SymbolDndListener instance, for
		// both copy and move actions.
		ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE,
				SymbolDndListener.getInstance());

		dragSourceListener = new DragSourceAdapter() {
			@Override
			public final void dragEnter(DragSourceDragEvent dsde) {
				QuoteAlertTable.this.dragging = !dragging;
			}

			@Override
			public final void dragDropEnd(DragSourceDropEvent dsde) {
				QuoteAlertTable.this.dragging = false;
			}
		};
		// The listener is added to the JVM-wide default drag source, so it must be removed again
		// in unregisterFromManager.
		ds.addDragSourceListener(dragSourceListener);

		setAlerts(AlertManager.getInstance().getPriceAlerts());
		// Must run after setAlerts and whenever columns change, because the column order decides
		// this index.
		currentValueColumn = indexOfColumn(currentColumnKey);
	}

	@Override
	protected final void rebuildColumns() {
		super.rebuildColumns();
		currentValueColumn = indexOfColumn(currentColumnKey);
	}

	@Override
	public final void changeSelection(int rowIndex, int columnIndex,
			boolean toggle, boolean extend) {
		// keep the current selection while a drag is in progress
		if (dragging) {
			return;
		}
		// A press on a cell that is already selected, without toggle, leaves the selection alone,
		// so a multi-row selection survives the press that starts a drag.
		if (!isCellSelected(rowIndex, columnIndex) || toggle) {
			super.changeSelection(rowIndex, columnIndex, toggle, extend);
		}
	}

	/**
	 * Returns a SymbolTransferable only when the point is over the symbol column; otherwise, or
	 * when no selected row has a symbol, it returns null.
	 */
	public final Object getTransferableAt(Point p) {
		int col = columnAtPoint(p);
		if (col == indexOfColumn(symbolColumnKey)) {
			StringBuffer buff = new StringBuffer();
			// Uses all selected rows, not just the row under the point, and skips empty symbols;
			// rows with AAA, an empty symbol and BBB give "AAA,BBB," with a trailing comma.
			for (int index : getSelectedRows()) {
				String sym = ((PriceAlert) alerts.get(index)).getSymbol();
				if (!CommonUtils.isEmpty(sym)) {
					buff.append(sym).append(",");
				}
			}
			String symbols = buff.toString();
			if (!CommonUtils.isEmpty(symbols)) {
				return new SymbolTransferable(symbols, getSelectedRow(), this);
			}
		}
		return null;
	}

	@Override
	protected final void unregisterFromManager() {
		// Order: base deregistration first, then detach this table from every alert, then drop the
		// drag listener.
		super.unregisterFromManager();
		reloadAlerts();
		DragSource.getDefaultDragSource().removeDragSourceListener(
				dragSourceListener);
	}

	@Override
	protected final PropertyUtil[] createColumnInfos() {
		// Each column gets a key, header and description header, a flag, an alignment, a width and
		// a comparator whose getSortKey decides row order.
		PropertyUtil[] infos = {
				new PropertyUtil(this, stateColumnKey, " ", // $NON-NLS-1$
						languageManager.getString("comp.alert.col.state"), false, // $NON-NLS-1$
						SwingConstants.CENTER, 22,
						new BaseAlertTable.AlertComparator() {
							protected final Comparable getSortKey(BaseAlert a) {
								return new Integer(a.getState());
							}
						}) {
					// The state cell has no text; only the description maps state 1, 2 and 3 to
					// the localized active, fired and dismissed strings, and any other state gives
					// an empty string.
					public final String formatValue(BaseAlert a) {
						return null;
					}

					public final String formatDescription(BaseAlert a) {
						switch (a.getState()) {
						case 1:
							return languageManager.getString("comp.alert.active");
						case 2:
							return languageManager.getString("comp.alert.fired");
						case 3:
							return languageManager.getString("comp.alert.dismissed");
						}
						return ""; // $NON-NLS-1$
					}
				},
				new PropertyUtil(this, symbolColumnKey, languageManager
						.getString("comp.alert.col.sym"), languageManager
						.getString("comp.alert.col.sym"), false, SwingConstants.LEFT, // $NON-NLS-1$
						75, new BaseAlertTable.AlertComparator() {
							protected final Comparable getSortKey(BaseAlert a) {
								// Non-price alerts sort as an empty symbol and display their
								// toString.
								return (a instanceof PriceAlert ? ((PriceAlert) a)
										.getSymbol() : ""); // $NON-NLS-1$
							}
						}) {
					public final String formatValue(BaseAlert a) {
						return a instanceof PriceAlert ? ((PriceAlert) a)
								.getSymbol() : (a.toString());
					}

					public final String formatDescription(BaseAlert a) {
						// The description quotes the symbol, so AAA becomes "AAA" including the
						// quote marks.
						return '"' + formatValue(a) + '"';
					}
				},
				new PropertyUtil(this, setDateColumnKey, languageManager
						.getString("comp.alert.col.setdate"), languageManager
						.getString("comp.alert.col.setdate"), true, SwingConstants.CENTER, // $NON-NLS-1$
						100, new BaseAlertTable.AlertComparator() {
							protected final Comparable getSortKey(BaseAlert a) {
								return a.getSetTime();
							}
						}) {
					public final String formatValue(BaseAlert a) {
						return a.getSetTimestamp();
					}

					public final String formatDescription(BaseAlert a) {
						return CommonUtils.stringOrDefault(a.getSetTimestamp(),
								"");
					}
				},

				new PropertyUtil(this, fieldColumnKey, languageManager
						.getString("comp.alert.col.field"), languageManager
						.getString("comp.alert.col.field"), false, SwingConstants.CENTER, 75, // $NON-NLS-1$
						new BaseAlertTable.AlertComparator() {
							protected final Comparable getSortKey(BaseAlert a) {
								// This and the later columns cast to PriceAlert without checking
								// the type.
								return ((PriceAlert) a).getField()
										.getDisplayName();
							}
						}) {
					public final String formatValue(BaseAlert a) {
						return ((PriceAlert) a).getField().getDisplayName();
					}

					public final String formatDescription(BaseAlert a) {
						return ((PriceAlert) a).getField().getDisplayName();
					}
				},

				new PropertyUtil(this, currentColumnKey, languageManager
						.getString("comp.alert.col.curr"), languageManager
						.getString("comp.alert.col.curr"), false, SwingConstants.RIGHT, // $NON-NLS-1$
						60, new BaseAlertTable.AlertComparator() {
							protected final Comparable getSortKey(BaseAlert a) {
								return ((PriceAlert) a).getCurrentValue();
							}
						}) {
					public final String formatValue(BaseAlert a) {
						// The cell uses the alert's own formatted value; the description below
						// uses the table's decimalFormat and gives an empty string when the value
						// is null or NaN.
						return ((PriceAlert) a).getFormattedCurrentValue();
					}

					public final String formatDescription(BaseAlert a) {
						Double price = ((PriceAlert) a).getCurrentValue();
						if (price == null || Double.isNaN(price.doubleValue())) {
							return "";
						} else {
							return decimalFormat.format(price);
						}
					}
				},
				new PropertyUtil(this, aboveColumnKey, languageManager
						.getString("comp.alert.col.above"), languageManager
						.getString("comp.alert.col.above"), false, SwingConstants.RIGHT, // $NON-NLS-1$
						60, new BaseAlertTable.AlertComparator() {
							protected final Comparable getSortKey(BaseAlert a) {
								return ((PriceAlert) a)
										.getComparationValueAbove();
							}
						}) {
					public final String formatValue(BaseAlert a) {
						final double d = ((PriceAlert) a)
								.getComparationValueAbove();

						// A NaN bound shows as an empty cell; other values use the grouped price
						// format, while the description uses decimalFormat.
						return Double.isNaN(d) ? ("") : PriceAlert.groupedPriceFormat
								.format(d);
					}

					public final String formatDescription(BaseAlert a) {
						final double d = ((PriceAlert) a)
								.getComparationValueAbove();
						return Double.isNaN(d) ? ("") : decimalFormat
								.format(d);
					}
				},
				new PropertyUtil(this, belowColumnKey, languageManager
						.getString("comp.alert.col.below"), languageManager
						.getString("comp.alert.col.below"), false, SwingConstants.RIGHT, // $NON-NLS-1$
						60, new BaseAlertTable.AlertComparator() {
							protected final Comparable getSortKey(BaseAlert a) {
								return ((PriceAlert) a)
										.getComparationValueBelow();
							}
						}) {
					public final String formatValue(BaseAlert a) {
						final double d = ((PriceAlert) a)
								.getComparationValueBelow();

						return Double.isNaN(d) ? ("") : PriceAlert.groupedPriceFormat
								.format(d);
					}

					public final String formatDescription(BaseAlert a) {
						final double d = ((PriceAlert) a)
								.getComparationValueBelow();
						return Double.isNaN(d) ? ("") : decimalFormat
								.format(d);
					}
				},
				new PropertyUtil(this, firedColumnKey, languageManager
						.getString("comp.alert.col.fired"), languageManager
						.getString("comp.alert.col.fired"), true, SwingConstants.RIGHT, // $NON-NLS-1$
						60, new BaseAlertTable.AlertComparator() {
							protected final Comparable getSortKey(BaseAlert a) {
								return ((PriceAlert) a).getTriggerValue();
							}
						}) {
					public final String formatValue(BaseAlert a) {
						// The cell uses the alert's prepared trigger string; the description
						// formats the raw value and shows NaN as empty.
						return ((PriceAlert) a).getTriggerValueStr();
					}

					public final String formatDescription(BaseAlert a) {
						final double d = ((PriceAlert) a).getTriggerValue();
						return Double.isNaN(d) ? ("") : decimalFormat
								.format(d);
					}
				},
				new PropertyUtil(this, firedDateColumnKey, languageManager
						.getString("comp.alert.col.fireddate"), languageManager
						.getString("comp.alert.col.fireddate"), true, SwingConstants.CENTER, // $NON-NLS-1$
						100, new BaseAlertTable.AlertComparator() {
							protected final Comparable getSortKey(BaseAlert a) {
								return ((PriceAlert) a).getTriggerDateTime();
							}
						}) {
					public final String formatValue(BaseAlert a) {
						return a.getTriggerTimestamp();
					}

					public final String formatDescription(BaseAlert a) {
						return a.getTriggerTimestamp();
					}
				},
				new PropertyUtil(this, commentColumnKey, languageManager
						.getString("comp.alert.col.comment"), languageManager
						.getString("comp.alert.col.comment"), true, SwingConstants.LEFT, // $NON-NLS-1$
						100, new BaseAlertTable.AlertComparator() {
							protected final Comparable getSortKey(BaseAlert a) {
								return a.getComment();
							}
						}) {
					public final String formatValue(BaseAlert a) {
						return a.getComment();
					}

					public final String formatDescription(BaseAlert a) {
						return '"' + a.getComment() + '"';
					}
				} };
		return infos;

	}

	@Override
	public final void addAlert() {
		// The dialog starts with an empty string; a null result leaves the alert list unchanged.
		PriceAlert alert =
				(new QuoteAlertDialog("")).showAndGetAlert(); // $NON-NLS-1$
		if (alert != null) {
			AlertManager manager = AlertManager.getInstance();
			manager.addPriceAlert(alert);
			// The new row is selected only if the alert is found within the current row range;
			// focus returns to the table in every case.
			final int i = indexOfAlert(alert);
			if (i >= 0 && i < getRowCount()) {
				setRowSelectionInterval(i, i);
			}
		}
		requestFocus();
	}

	/**
	 * Removes this table from the tables collection of every alert now listed, which stops
	 * onRecord callbacks from those alerts.
	 */
	private void reloadAlerts() {
		for (Object alert : alerts) {
			((PriceAlert) alert).tables.remove(QuoteAlertTable.this);
		}
	}

	public final void onAlertsChanged(BaseAlert[] newAlerts, Class type) {
		// will get changes to both indicator/price alerts
		if (type == PriceAlert.class) {
			setAlerts(newAlerts);
			// The table is removed and then added again, so each listed alert ends up holding it
			// exactly once.
			reloadAlerts();
			// now register for value change on current set
			for (Object alert : alerts) {
				PriceAlert priceAlert = (PriceAlert) alert;
				// The contains check matters when an alert appears twice in newAlerts: the second
				// pass finds the table already added and skips it.
				if (!priceAlert.tables.contains(QuoteAlertTable.this)) {
					priceAlert.tables.add(QuoteAlertTable.this);
				}
			}
		}
	}

	public final void onRecord(PriceAlert a) {
		// Skipped when the current-value column is absent (-1) or out of range.
		if (currentValueColumn >= 0
				&& currentValueColumn < columnInfos.length) {
			final int i = indexOfAlert(a);
			// An alert not found in the table (negative index) causes no repaint; otherwise only
			// the single current-value cell of its row is updated.
			if (i >= 0 && i < tableModel.getRowCount()) {
				tableModel.fireTableCellUpdated(i, currentValueColumn);
			}
		}
	}

	@Override
	protected final void addExtraMenuItems(LCPopupMenu menu, int rowIndex) {
		// Symbol menu entries and a separator are added only for a valid row holding a non-null
		// alert, built from that alert's symbol.
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			PriceAlert a = (PriceAlert) alerts.get(rowIndex);
			if (a != null) {
				menu.populateSymbolMenuNoSymbols(null, a.getSymbol(), null,
						false);

				menu.addSeparator();
			}
		}
	}
}
