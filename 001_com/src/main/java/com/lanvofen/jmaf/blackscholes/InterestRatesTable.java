/*
 * Shows interest rates in an editable Swing table. In the full layout there is one row per loaded
 * currency, holding the currency, the rate from the first InterestRates argument and the rate from
 * the defaults argument. In usOnly mode there is a single row with only the two "us" rates. The
 * inner model reads and writes the data array directly and allows editing only in the last column,
 * and only while the table is enabled and override is on. The cell renderer greys out whichever
 * value column is not in effect, and getUserRates builds a new InterestRates from the defaults,
 * the edited column and the current override flag.
 */
package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.livecharts.common.DialogTable;
import com.lanvofen.livecharts.common.DialogTableCellRenderer;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public final class InterestRatesTable extends DialogTable {
    private static final LanguageManager languageManager = LanguageManager.getInstance();
    private String[]          columnNames;
    /**
     * Cells stored row by row; in the full layout column 0 holds text and the value columns hold
     * Double. The array is sized once, in the constructor.
     */
    private Object[][]        data;
    private InterestRates     defaultRates;
    /**
     * This and the next package-private fields are read directly by the inner model and the static
     * renderer. The flag starts from the defaults' override setting.
     */
    boolean               overrideDefaults;
    boolean                   enabled                = true;
    private boolean               usOnly                 = false;
    /**
     * In usOnly mode these become 0 and 1 because the currency column is dropped.
     */
    int                       firstValueColumn       = 1;
    int                       editableColumn         = 2;
    private TableHeaderRenderer               headerRenderer;
    private InterestRatesCellRenderer interestRatesCellRenderer;
    
    /* CLASS InterestRatesTableModel */
    final class InterestRatesTableModel extends AbstractTableModel {
        private InterestRatesTable table;
        
        public InterestRatesTableModel() {
            super();
            this.table = InterestRatesTable.this;
            InterestRatesTable.this.setRowSelectionAllowed(false);
        }
        public final int getColumnCount() {
            return this.table.columnNames.length;
        }
        
        public final int getRowCount() {
            return this.table.data.length;
        }
        
        @Override
        public final String getColumnName(int col) {
            return this.table.columnNames[col];
        }
        
        public final Object getValueAt(int row, int col) {
            return this.table.data[row][col];
        }
        
        @Override
        public final Class getColumnClass(int col) {
            // Columns left of firstValueColumn report String and all others report Double, so
            // JTable uses its numeric editor on the editable column. Full layout: column 0 is
            // String and columns 1 and 2 are Double; in usOnly mode both columns are Double.
            return col < this.table.firstValueColumn ? String.class : Double.class;
        }
        
        @Override
        public final boolean isCellEditable(int row, int col) {
            // All three conditions are needed: enabled, override on, and the last column. With
            // override off, no cell can be edited.
            return (this.table.enabled && this.table.overrideDefaults && col == this.table.editableColumn) ? true : false;
        }
        
        @Override
        public final void setValueAt(Object value, int row, int col) {
            // The value arrives from the table's Double editor, which is why getUserRates can cast
            // the stored cell to Double.
            this.table.data[row][col] = value;
            fireTableCellUpdated(row, col);
        }
    }

	public InterestRatesTable(InterestRates rates, InterestRates defaults, String orgName, String userName) {
        this(rates, defaults, orgName, userName, false);
    }
	public InterestRatesTable(InterestRates rates, InterestRates defaults, String orgName, String userName, boolean usOnly) {
	    this.usOnly = usOnly;
	    
	    if (this.usOnly) {
	        this.columnNames = new String[] { orgName, userName };
	    } else {
	        this.columnNames = new String[]{languageManager.getText("common.currency"), orgName, userName};
	    }
	    InterestRates defs     = defaults;
	    InterestRates base     = rates;
	    // The row count follows the static currency list. Both rate sets must hold a rate under
	    // every listed currency (or under "us" in usOnly mode); otherwise getRate is called on
	    // null.
	    int       len      = InterestRates.getCurrencies().size();
	    InterestRatesTable   t        = this;
	    
	    if (this.usOnly) {
	        t.data    = new Object[1][];
	        t.data[0] = new Object[2];
            InterestRate baseRate = base.getInterestRate("us");
            InterestRate defRate  = defs.getInterestRate("us");
            
            t.data[0][0] = Double.valueOf(baseRate.getRate());
            t.data[0][1] = Double.valueOf(defRate.getRate());
            t.firstValueColumn = 0;
            t.editableColumn   = 1;
	    } else {
    	    t.data    = new Object[len][];
    	    
    	    for (int i = 0; i < len; i++) {
                String        currency = (String) InterestRates.getCurrencies().get(i);
                InterestRate baseRate = base.getInterestRate(currency);
                InterestRate defRate  = defs.getInterestRate(currency);
                
                t.data[i] = new Object[3];
                // The currency label is taken from the defaults entry.
                t.data[i][0] = defRate.getCurrency();
                t.data[i][1] = Double.valueOf(baseRate.getRate());
                t.data[i][2] = Double.valueOf(defRate.getRate());
            }
	    }
	    this.defaultRates      = defaults;
	    // The override state comes from the defaults argument, not from rates.
	    this.overrideDefaults = defs.getOverrideRates();
	    setModel(new InterestRatesTableModel());
	    this.interestRatesCellRenderer = new InterestRatesCellRenderer(this);
	    this.headerRenderer     = new TableHeaderRenderer();
	    this.headerRenderer.setAligns(new int[]{JLabel.LEFT, JLabel.RIGHT, JLabel.RIGHT});
	    this.headerRenderer.setUseAlwaysDefaultFont(true);
	    getTableHeader().setDefaultRenderer(this.headerRenderer);
	    getTableHeader().setReorderingAllowed(false);
	    
	    InterestRatesTable tableView = this;
        LCProperties       props     = LCProperties.getInstance();
        
	    tableView.setBackground(props.getColor("UI_EDIT_BG"));
	    tableView.setForeground(props.getColor("UI_FG"));
	    JTableHeader tableHeader;
	    
	    (tableHeader = tableView.getTableHeader()).setBackground(props.getColorOrDefault("UI_DIALOG_BG"));
	    tableHeader.setForeground(props.getColorOrDefault("UI_FG"));
	    JTextField editorField;
	    
	    (editorField = (JTextField) ((DefaultCellEditor) tableView.getDefaultEditor(Double.class)).getComponent()).setBackground(props.getColor("UI_EDIT_BG"));
	    editorField.setForeground(props.getColor("UI_FG"));
	    editorField.setSelectionColor(props.getColor("UI_SELECT_BG"));
	    editorField.setSelectedTextColor(props.getColor("UI_SELECT_FG"));
	    editorField.setCaretColor(props.getColor("UI_FG"));
	    tableView.setGridColor(props.getColor("BORDER_COLOR"));
	}
	@Override
	public final TableCellRenderer getDefaultRenderer(Class colType) {
	    // String and Double cover every class the model reports, so all cells go through the
	    // custom renderer.
	    return ((colType == String.class) || (colType == Double.class)) ? this.interestRatesCellRenderer : super.getDefaultRenderer(colType);
	}
	public final boolean isOverrideDefaultRates() {
	    return this.overrideDefaults;
	}
	public final void setOverrideDefaultRates(boolean override) {
	    this.overrideDefaults = override;
	    // Stopping an open edit first writes the typed value into data before the editable state
	    // changes; the repaint then applies the new greying.
	    if (isEditing()) {
	        getDefaultEditor(Double.class).stopCellEditing();
	    }
	    repaint();
	}
	/**
	 * An open edit is committed first so the last typed value is included. The result starts as a
	 * copy of the defaults, and the editable column then overwrites each rate by row index, which
	 * matches the static currency order used when the rows were built.
	 */
	public final InterestRates getUserRates() {
	    if (isEditing()) {
	        getDefaultEditor(Double.class).stopCellEditing();
	    }
	    
	    InterestRates userRates   = new InterestRates(this.defaultRates);
	    
	    if (this.usOnly) {
	        userRates.setInterestRate("us", ((Double) this.data[0][1]).doubleValue());
	    } else {
    	    for (int i = 0, len = InterestRates.getCurrencies().size(); i < len; i++) {
    	        userRates.setInterestRate((String) InterestRates.getCurrencies().get(i), ((Double) this.data[i][2]).doubleValue());
    	    }
	    }
	    userRates.setOverrideRates(this.overrideDefaults);
	    return userRates;
	}
	@Override
	public final void setEnabled(boolean b) {
	    this.enabled = b;
	    this.headerRenderer.setEnabled(b);
	    repaint();
	    getTableHeader().repaint();
	}
	@Override
	public final boolean isEnabled() {
	    return this.enabled;
	}
	/**
	 * After any open edit is stopped, the editable column is reset to the values in
	 * firstValueColumn, which are the rates from the first InterestRates argument.
	 */
	public final void initAppearance() {
	    if (isEditing()) {
	        getDefaultEditor(Double.class).stopCellEditing();
	    }
	    for (int i = 0, len = this.data.length; i < len; i++) {
	        this.data[i][this.editableColumn] = this.data[i][this.firstValueColumn];
	    }
	}

    static final class InterestRatesCellRenderer extends DialogTableCellRenderer {
        private InterestRatesTable ratesTable;

        InterestRatesCellRenderer(InterestRatesTable ratesTable) {
            this.ratesTable = ratesTable;
        }

		@Override
		public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int col) {
            super.getTableCellRendererComponent(table, value, selected, focused, row, col);

            LCProperties props   = LCProperties.getInstance();
            boolean      overridden;
        
            // A cell is greyed when the table is disabled; when override is on and the cell is in
            // the first value column; or when override is off and the cell is in the editable
            // column. Example in the full layout with override off: column 2 is grey and columns 0
            // and 1 are normal. The currency column is greyed only when the table is disabled.
            if (!this.ratesTable.enabled || ((overridden = (this.ratesTable.overrideDefaults && col == this.ratesTable.firstValueColumn)) || (!overridden && !this.ratesTable.overrideDefaults && col == this.ratesTable.editableColumn))) {
                setForeground(props.getColor("UI_DIS_FG"));
            } else {
                setForeground(props.getColor("UI_FG"));
            }
            if (focused) {
                // A focused cell's background is a blend of its current background and the
                // selection colour.
                setBackground(GuiUtil.blendColors(getBackground(), props.getColor("UI_SELECT_BG")));
            }
            // Text columns are left-aligned and number columns right-aligned, matching the header
            // aligns.
            setHorizontalAlignment(col < this.ratesTable.firstValueColumn ? JLabel.LEFT : JLabel.RIGHT);
            return this;
        }
    }
}
