/*
 * Table cell editor for a forex cell's symbol: it shows a panel holding a text field seeded with
 * the current symbol and returns the field's text as the edited value. MyPanel paints that panel
 * and handles its keys, reading the dimensions, properties, text field and finish flag kept here.
 */
package com.lanvofen.livecharts.forex;

import com.lanvofen.livecharts.common.UppercaseTextField;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public final class ForexCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = -6926904175659926893L;
	protected static final LanguageManager languageManager = LanguageManager.getInstance();
	
	private JPanel panel;
	JTextField textField;
	private String originalText;
	/**
	 * Set by MyPanel when Enter is pressed and cleared each time editing starts.
	 */
	boolean editFinished;
	ForexProperties properties;
	ForexCellDimensions cellDimensions;
	
	/**
	 * Horizontal inset of the prompt and field within the footer, and the gap from the prompt
	 * baseline to the field, both used by MyPanel.
	 */
	static int paddingX = 15;
	static int offsetY = 6;
	
	public ForexCellEditor(ForexProperties properties) {
		super();
		this.properties = properties;
		this.textField = new UppercaseTextField();
		this.textField.setFocusable(true);
		this.textField.setRequestFocusEnabled(true);
		this.textField.setVisible(true);
		
		this.panel = new MyPanel(this);
		this.panel.setOpaque(false);
		this.panel.setDoubleBuffered(true);
		this.panel.setFocusable(true);
		this.panel.setRequestFocusEnabled(true);
		this.panel.setVisible(true);
		this.panel.add(this.textField);
	}
	
	public final boolean isEditFinish() {
		return this.editFinished;
	}

	public final Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// The table must be a ForexTable and the value a ForexSymbolRecord or null; MyPanel paints
		// from the dimensions stored here, so editing must start through this method before the
		// panel is painted.
		this.cellDimensions = ((ForexTable) table).getCellDimensions();
		this.originalText = value == null ? "" : ((ForexSymbolRecord) 
				value).getSymbol();
		this.editFinished = false;
		this.panel.setBackground(LiveChartState.getInstance().getProperties().getColor("DEFAULT_BGCOLOR"));
		this.textField.setText(this.originalText);
		// Selecting all lets typing replace the old symbol.
		this.textField.selectAll();
		return this.panel;
	}
	
	@Override
	public final void cancelCellEditing() {
		// Restores the original text before listeners are told editing stopped.
		this.textField.setText(this.originalText);
		super.cancelCellEditing();
	}

	public final Object getCellEditorValue() {
		return this.textField.getText();
	}

	@Override
	public final boolean isCellEditable(EventObject object) {
		if (object instanceof MouseEvent) {
			if (((MouseEvent) object).getClickCount() >= 2)
				return true;
			else
				return false;
		} else if (object == null || object instanceof KeyEvent) {
			return true;
		}
		return false;
	}
}
