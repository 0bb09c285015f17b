/*
 * Base of the login tabs that edit lists of addresses. + adds a copy of a template row and -
 * removes the selected row. Each environment change on the Bus makes the subclass refill the table
 * through applyEnvironment, and then editability is re-evaluated. A subclass that registers this
 * panel as its model's listener makes every table change re-evaluate the Login action.
 */
package com.peltalor.login;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import com.peltalor.swingext.BasicAction;
import com.peltalor.util.help.HelpIdProvider;
import com.peltalor.util.interconnect.Bus;

/**
 * A login tab holding a table of addresses (rows added and removed with + and -), which a chosen
 * environment fills read-only. Each change re-evaluates whether Login may be pressed.
 */
abstract class AddressTablePanel extends JPanel implements HelpIdProvider, TableModelListener {

	private static final long serialVersionUID = 1L;

	protected final LoginHandler loginHandler;
	protected final DefaultTableModel model;
	protected final JTable table;
	private final BasicAction addAction;
	private final BasicAction removeAction;
	/**
	 * Whether the caller allows edits; the rows are editable only when this holds and no
	 * environment is chosen.
	 */
	private boolean editable = true;

	AddressTablePanel(LoginHandler loginHandler, Object[] columns, final Object[] newRow) {
		super(new BorderLayout(3, 3));
		this.loginHandler = loginHandler;
		model = new DefaultTableModel(columns, 0);
		table = new JTable(model);
		setBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4));
		add(new JScrollPane(table), BorderLayout.CENTER);
		addAction = new BasicAction("+") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Each new row starts from a copy of the template row.
				model.addRow(newRow.clone());
			}
		};
		removeAction = new BasicAction("-") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Commits the cell being typed first, so the editor is not left open on a row that
				// is removed.
				stopEditing();
				int row = table.getSelectedRow();
				// With no row selected, getSelectedRow is -1 and nothing is removed.
				if (row >= 0)
					model.removeRow(row);
			}
		};
		Bus.getInstance().addListener(LoginHandler.ENVIRONMENT_PROPERTY, new Bus.Listener() {
			public void grab(Object inIdentifier, Object inValue) {
				// A pending edit is committed before the refill, so an open editor does not write
				// its value into the new rows.
				stopEditing();
				applyEnvironment(AddressTablePanel.this.loginHandler.getEnvironment());
				updateEditable();
			}
		});
	}

	/**
	 * Shows the addresses of the environment, or the user's own ones for none (user defined).
	 */
	abstract void applyEnvironment(LoginHandler.StartupParamsContainer environment);

	/**
	 * A row of the + and - buttons, to which subclasses add their own controls.
	 */
	protected JPanel createButtonPanel() {
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		buttons.add(new JButton(addAction));
		buttons.add(new JButton(removeAction));
		return buttons;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		updateEditable();
	}

	protected boolean isEditable() {
		return editable;
	}

	/**
	 * The rows can be edited only while the tab is editable and no environment is chosen.
	 */
	protected void updateEditable() {
		// For example, editable true with an environment chosen gives false, which locks the table
		// and both buttons.
		boolean rows = editable && loginHandler.getEnvironment() == null;
		table.setEnabled(rows);
		addAction.setEnabled(rows);
		removeAction.setEnabled(rows);
	}

	/**
	 * Commits a row still being typed.
	 */
	public void stopEditing() {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
	}

	public void tableChanged(TableModelEvent e) {
		loginHandler.updateLoginActionState();
	}
}
