/*
 * Shows the positions of one trader account in a table whose columns are a fixed subset of the
 * model's. The account list is filled once from the price source, and picking another account
 * points the same model at it. open shows the panel in a frame and disposes the model when that
 * frame is closed.
 */
package com.peltalor.tools.position;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.table.TableColumn;

import com.peltalor.api.PriceSource;
import com.peltalor.api.TraderAccount;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.tools.TradingTools;
import com.peltalor.tools.position.model.AccountPositionTableModel;
import com.peltalor.tools.position.model.TraderPositionTableModel;

/**
 * The position table of the account chosen: net position, trades, averages, last price and P/L
 * per contract, following the fills.
 */
public class PositionWindow extends JPanel {

    private static final long serialVersionUID = 1L;
    /** The model's columns the table shows. */
    private static final int[] SHOWN = { TraderPositionTableModel.POSITION_TRADABLE_COLUMN, TraderPositionTableModel.POSITION_NET_COLUMN,
            TraderPositionTableModel.POSITION_BUYS_COLUMN, TraderPositionTableModel.POSITION_SELLS_COLUMN,
            TraderPositionTableModel.POSITION_AVERAGE_PRICE_COLUMN, TraderPositionTableModel.POSITION_LAST_PRICE_COLUMN,
            TraderPositionTableModel.POSITION_OPEN_PL_COLUMN, TraderPositionTableModel.POSITION_CUML_PL_COLUMN,
            TraderPositionTableModel.POSITION_TOTAL_PL_COLUMN, TraderPositionTableModel.POSITION_CURRENCY_COLUMN };

    private final AccountPositionTableModel model;

    public PositionWindow() {
        super(new BorderLayout(3, 3));
        PriceSource priceSource = SessionContext.getInstance().getSession().getPriceSource();
        JComboBox<TraderAccount> accounts = new JComboBox<TraderAccount>();
        ListModel<?> list = priceSource.getTraderAccounts();
        for (int i = 0; i < list.getSize(); i++)
            accounts.addItem((TraderAccount) list.getElementAt(i));
        // Starts with the combo's first account, or with null when the price source has none.
        model = new AccountPositionTableModel(priceSource, (TraderAccount) accounts.getSelectedItem());
        accounts.addActionListener(e -> model.setTraderAccount((TraderAccount) accounts.getSelectedItem()));
        JTable table = new JTable(model);
        // Stops the table from rebuilding a column for every model column when the model's
        // structure changes, which would undo the chosen subset below.
        table.setAutoCreateColumnsFromModel(false);
        // The JTable constructor already created one column per model column; these are removed
        // before the chosen ones are added.
        while (table.getColumnModel().getColumnCount() > 0)
            table.removeColumn(table.getColumnModel().getColumn(0));
        for (int c : SHOWN) {
            // Each column keeps its model index and the model's header text, so only the view's
            // subset and order change.
            TableColumn column = new TableColumn(c);
            column.setHeaderValue(model.getColumnName(c));
            table.addColumn(column);
        }
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(760, 160));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(accounts);
        add(top, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
    }

    public static PositionWindow open() {
        PositionWindow positions = new PositionWindow();
        JFrame frame = TradingTools.show("Positions", positions);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                positions.model.dispose();
            }
        });
        return positions;
    }
}
