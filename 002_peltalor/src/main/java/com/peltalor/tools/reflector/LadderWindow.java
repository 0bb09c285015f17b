/*
 * Builds a one-contract ladder panel: a top bar whose contract field, account list and lot spinner
 * feed a shared order handler, two tables over the table models of one RflrModel, and a message
 * line. The model is initialised before its table models are fetched. Each cell click goes to that
 * table's model with the button and shift state. A 250 ms timer refreshes both models until
 * dispose, which open ties to the frame closing.
 */
package com.peltalor.tools.reflector;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.orders.DefaultOrderHandler;
import com.peltalor.tools.TradingTools;
import com.peltalor.tools.reflector.model.AbstractOrderLadderModel;
import com.peltalor.tools.reflector.model.DomeTableModel;
import com.peltalor.tools.reflector.model.PriceLadderModel;
import com.peltalor.tools.reflector.model.RflrModel;

/**
 * The ladder (depth of market) of one contract: the offers' rows above the bids' rows, each with
 * own working lots, bid volume, price, offer volume and own working lots. A left click in a volume column places a limit order at the
 * row's price (shift-click twice: a bracket from the first price; with "Protect" ticked an order
 * protected by a stop), a right click a stop order; a right click on own lots cancels them. The timer hands the model's gathered changes to the view.
 */
public class LadderWindow extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final int REFRESH_MS = 250;

	/**
	 * This handler is shared with the model, and the contract, account and lot choices made in the
	 * top bar reach it through this object.
	 */
	private final DefaultOrderHandler orderHandler = new DefaultOrderHandler();
	private final RflrModel model = new RflrModel(orderHandler, new RflrTool(InsideMarketStyle.IN_POPUPS, RflrTool.AMEND_LIFO, 20));
	private final PriceLadderModel offers;
	private final DomeTableModel ladder;
	private final JLabel message = new JLabel(" ");
	private final Timer timer;

	public LadderWindow() {
		super(new BorderLayout(3, 3));
		JTextField contract = new JTextField(14);
		contract.addActionListener(e -> {
			// An unknown contract leaves the selected tradable as it was.
			Tradable t = TradingTools.findTradable(this, contract.getText());
			if (t != null)
				orderHandler.setSelectedTradable(t);
		});
		JComboBox<TraderAccount> accounts = new JComboBox<TraderAccount>();
		ListModel<?> list = SessionContext.getInstance().getSession().getPriceSource().getTraderAccounts();
		for (int i = 0; i < list.getSize(); i++)
			accounts.addItem((TraderAccount) list.getElementAt(i));
		accounts.addActionListener(e -> orderHandler.setSelectedAccount((TraderAccount) accounts.getSelectedItem()));
		// The first listed account is set at once because the combo's listener was added after the
		// items. With no accounts this passes null.
		orderHandler.setSelectedAccount((TraderAccount) accounts.getSelectedItem());
		// Lots run from 1 to 9999 and start at 1. The handler is told only of changes, not of this
		// starting value.
		SpinnerNumberModel lots = new SpinnerNumberModel(1, 1, 9999, 1);
		lots.addChangeListener(e -> orderHandler.setLots(lots.getNumber().intValue()));
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("Contract"));
		top.add(contract);
		top.add(accounts);
		top.add(new JLabel("Lots"));
		top.add(new JSpinner(lots));
		// A protected order: its stop follows the fills (both flags, as the model reads them).
		JCheckBox protect = new JCheckBox("Protect");
		protect.addActionListener(e -> {
			model.setSecondaryFlag(protect.isSelected());
			model.setAlternateFlag(protect.isSelected());
		});
		top.add(protect);

		model.init();
		offers = model.getSideTableModel();
		ladder = model.getLadderTableModel();
		JPanel tables = new JPanel(new GridLayout(2, 1));
		tables.add(table(offers));
		tables.add(table(ladder));
		// The label is always set through invokeLater, so the model may fire this from any thread.
		// String.valueOf shows a null value as "null".
		model.addPropertyChangeListener(RflrModel.NEW_MESSAGE, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				SwingUtilities.invokeLater(() -> message.setText(String.valueOf(evt.getNewValue())));
			}
		});
		add(top, BorderLayout.NORTH);
		add(tables, BorderLayout.CENTER);
		add(message, BorderLayout.SOUTH);
		// The Swing timer runs this on the event thread every 250 ms.
		timer = new Timer(REFRESH_MS, e -> {
			offers.refresh();
			ladder.refresh();
		});
		timer.start();
	}

	/** A table of one side's rows; a click on a cell goes to that side's model. */
	private JTable table(AbstractOrderLadderModel side) {
		JTable table = new JTable(side);
		LadderCellRenderer renderer = new LadderCellRenderer();
		// The renderer is set for Object and for each column's reported class, so every column
		// uses it.
		table.setDefaultRenderer(Object.class, renderer);
		for (int i = 0; i < side.getColumnCount(); i++)
			table.setDefaultRenderer(side.getColumnClass(i), renderer);
		table.setTableHeader(null);
		table.setRowSelectionAllowed(false);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint()), col = table.columnAtPoint(e.getPoint());
				// A click outside any cell gives -1 and is ignored. Any button but the right one
				// counts as a limit click, and shift marks a bracket.
				if (row >= 0 && col >= 0)
					click(side, row, col, !SwingUtilities.isRightMouseButton(e), e.isShiftDown());
			}
		});
		return table;
	}

	/** A click on a cell, as the ladder model takes it. */
	void click(AbstractOrderLadderModel side, int row, int column, boolean limit, boolean bracket) {
		// The previous message is cleared first, so a message shown afterwards belongs to this
		// click.
		message.setText(" ");
		side.handleClick(row, column, limit, bracket, this);
	}

	void dispose() {
		// The timer is stopped before the model is disposed, so no refresh runs against a disposed
		// model.
		timer.stop();
		model.dispose();
	}

	public static LadderWindow open() {
		LadderWindow ladder = new LadderWindow();
		JFrame frame = TradingTools.show("Ladder", ladder);
		frame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				ladder.dispose();
			}
		});
		return ladder;
	}
}
