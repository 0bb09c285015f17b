/*
 * Read-only two-column table over a ListModel of fills. The first column shows lots prefixed with
 * a short buy or sell label from the API resources. The second column shows the fill price. A null
 * fill or an unknown column gives a null cell.
 */
package com.peltalor.generalgui.ui.orders;

import com.peltalor.api.Fill;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.util.BaseTradableTableModel;

import java.util.ResourceBundle;

import javax.swing.ListModel;

public class FillsMiniTableModel extends BaseTradableTableModel {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.api.model.model_resources");
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");
    
	/** Columns. */
	public static final int
			LOTS = 0,
			PRICE = 1;

	/** Column names. */
	public static final String[] COL_NAMES = { "Lots", "Price" };

	/** Column classes. */
	public static final Class[] COL_CLASSES =
	{
			String.class,
			Price.class
	};

	/** Creates a new instance of FillsMiniTableModel */
	public FillsMiniTableModel(final ListModel model) {
		super(model);
	}

	public Fill getFill(int row) {
		// The list element is cast to Fill, so the ListModel must hold only Fill objects.
		return (Fill) getModel().getElementAt(row);
	}

	public int getColumnCount() {
		return COL_NAMES.length;
	}

	public String getColumnName(int columnIndex) {
		return COL_NAMES[columnIndex];
	}

	public Class getColumnClass(int columnIndex) {
		return COL_CLASSES[columnIndex];
	}

	public Object getValueAt(int rowIndex, int columnIndex) {

		final Fill f = getFill(rowIndex);

		if(f == null) {
			return null;
		}

		switch(columnIndex) {

		case LOTS:
			final Side buySell = f.getBuySell();

			String buyOrSell = "";

			// A null side gives no prefix. Otherwise a buy fill of 5 lots shows the "buyShort"
			// text followed by 5, and any other side uses "sellShort".
			if(buySell != null) {
				buyOrSell = f.getBuySell().equals(Side.BUY) ? resourceBundle.getString("buyShort") : resourceBundle.getString("sellShort");
			}

			return buyOrSell + new Integer(f.getLots());

		case PRICE:
			return f.getPrice();
		}
		// Columns other than LOTS and PRICE have no value.
		return null;
	}

	/**
	 * Read only
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

}
