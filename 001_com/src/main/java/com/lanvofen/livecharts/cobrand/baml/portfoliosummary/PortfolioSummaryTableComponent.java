/*
 * Renders the portfolio summary table, painting the rows that PortfolioSummaryTableModel marks as
 * group headers or footers in the group styles from PortfolioSummaryProperties. setAccountGroups
 * and setShowGroupInfo both feed the groups to the model through applyAccountGroups, which marks
 * the model's header rows as span rows and sets the group row heights. Those heights are set again
 * after applyStyle and after each table model event.
 */
package com.lanvofen.livecharts.cobrand.baml.portfoliosummary;

import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableComponent;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

public final class PortfolioSummaryTableComponent extends BamlCommonTableComponent {
	private static LanguageManager languageManager = LanguageManager.getInstance();
	private PortfolioSummaryProperties summaryProperties;
	private PortfolioSummaryTableModel summaryTableModel;
	/**
	 * Last groups passed in, kept so setShowGroupInfo can reapply them without the caller passing
	 * them again.
	 */
	private Collection accountGroups;

	public PortfolioSummaryTableComponent(PortfolioSummaryProperties props, PortfolioSummaryTableModel tableModel) {
		super(props, tableModel);
		this.summaryProperties = props;
		this.summaryTableModel = tableModel;
		this.setCellRenderer(new BamlCommonTableCellRenderer(this, tableModel, props) {
			@Override
			public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
				// The base renderer styles the cell first; only group header and footer rows are
				// then restyled, and other rows keep the base look.
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
				boolean printFriendly = false;
				// Print colors apply only while printing to a PrinterFriendlyTable that has
				// print-friendly colors turned on; they replace the configured colors, but the
				// fonts still come from the properties.
				if(PrintUtils.isPrinting()) {
					if(table instanceof PrinterFriendlyTable && ((PrinterFriendlyTable)table).isUsePrintFriendlyColors()) {
						printFriendly = true;
					}
				}

				if(PortfolioSummaryTableComponent.this.summaryTableModel.isGroupHeaderRow(row)) {
					this.setBackground(printFriendly?PrintUtils.lightGray220:PortfolioSummaryTableComponent.this.summaryProperties.groupHeaderBackground);
					this.setForeground(printFriendly?PrintUtils.black:PortfolioSummaryTableComponent.this.summaryProperties.groupHeaderForeground);
					this.setFont(PortfolioSummaryTableComponent.this.summaryProperties.groupHeaderFont);
					// A header cell with a value gets a 10-pixel left inset and its text as a
					// tooltip; a null value clears the tooltip.
					if(value != null) {
						this.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
						this.setToolTipText(value.toString());
					} else {
						this.setToolTipText((String)null);
					}
				} else if(PortfolioSummaryTableComponent.this.summaryTableModel.isGroupFooterRow(row)) {
					this.setBackground(printFriendly?PrintUtils.textBlack:PortfolioSummaryTableComponent.this.summaryProperties.groupFooterBackground);
					this.setForeground(printFriendly?PrintUtils.whiteBorder:PortfolioSummaryTableComponent.this.summaryProperties.groupFooterForeground);
					this.setFont(PortfolioSummaryTableComponent.this.summaryProperties.groupFooterFont);
				}

				return this;
			}
		});
	}

	@Override
	public final void syncLookAndFeel() {
		super.syncLookAndFeel();
		// Totals are on and one column is fixed each time syncLookAndFeel runs, after the base
		// call.
		this.setHaveTotals(true);
		this.setFixedColumnsCount(1);
	}

	@Override
	public final Collection getAvailableFields() {
		return BamlStandardActiveFields.accountFields;
	}

	@Override
	public final Object getFooterValueAt(int col) {
		// With a model present, footer column 0 shows the total label instead of a computed value.
		return this.summaryTableModel != null && col == 0?languageManager.getCommonText("total"):super.getFooterValueAt(col);
	}

	public final void setAccountGroups(Collection groups) {
		this.accountGroups = groups;
		this.applyAccountGroups(groups);
	}

	public final void setShowGroupInfo(boolean showIt) {
		// Reapplies only on a real change; for example, saving true when the flag is already true
		// does nothing.
		if(showIt != this.summaryProperties.showGroupInfo) {
			this.summaryProperties.showGroupInfo = showIt;
			this.applyAccountGroups(this.accountGroups);
		}

	}

	private void applyAccountGroups(Collection groups) {
		this.summaryTableModel.setAccountGroups(groups);
		// Span rows are read after the model has rebuilt its rows, so their indexes match the new
		// layout.
		this.setSpanRows(this.summaryTableModel.getHeaderRows());
		this.resizeColumnsToFit();
	}

	@Override
	public final void applyStyle() {
		super.applyStyle();
		this.resizeColumnsToFit();
	}

	@Override
	public final void onTableChanged(TableModelEvent event) {
		super.onTableChanged(event);
		this.resizeColumnsToFit();
	}

	// Sets the heights of the group header and footer rows from their fonts
	private void resizeColumnsToFit() {
		if(this.summaryTableModel != null) {
			int[] headerRows;
			if((headerRows = this.summaryTableModel.getHeaderRows()) != null) {
				// Every header row gets the row height derived from the header font, and every
				// footer row the height from the footer font; a null array skips that kind of row.
				int rowHeight = GuiUtil.getRowHeight(this.summaryProperties.groupHeaderFont);
				int[] rows = headerRows;
				int length = headerRows.length;
				for(int index = 0; index < length; ++index) {
					int headerRow = rows[index];
					this.setRowHeight(headerRow, rowHeight);
				}
			}

			int[] footerRows;
			if((footerRows = this.summaryTableModel.getFooterRows()) != null) {
				int rowHeight = GuiUtil.getRowHeight(this.summaryProperties.groupFooterFont);
				int[] rows = footerRows;
				int length = footerRows.length;

				for(int index = 0; index < length; ++index) {
					int footerRow = rows[index];
					this.setRowHeight(footerRow, rowHeight);
				}
			}

		}
	}
}
