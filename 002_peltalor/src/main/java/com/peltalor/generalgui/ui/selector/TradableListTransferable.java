/*
 * Wraps a list of dragged tradables for Swing data transfer, handing the list itself to receivers
 * that know the custom flavour and a text list to all others.
 */
package com.peltalor.generalgui.ui.selector;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;

import com.peltalor.api.Tradable;

/**
 * Tradables dragged from a selector: an ArrayList of Tradable under PATS_TRADABLE_FLAVOUR, and
 * their names as text.
 */
public class TradableListTransferable implements Transferable {

	/**
	 * The representation class is ArrayList, so a receiver asking for this flavour gets the list
	 * object back.
	 */
	public static final DataFlavor PATS_TRADABLE_FLAVOUR = new DataFlavor(ArrayList.class, "Tradables");

	private final ArrayList<Tradable> tradables;

	public TradableListTransferable(ArrayList<Tradable> tradables) {
		this.tradables = tradables;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { PATS_TRADABLE_FLAVOUR, DataFlavor.stringFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return PATS_TRADABLE_FLAVOUR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (PATS_TRADABLE_FLAVOUR.equals(flavor))
			return tradables;
		if (DataFlavor.stringFlavor.equals(flavor)) {
			StringBuilder sb = new StringBuilder();
			for (Tradable t : tradables) {
				// Names are joined by newlines with none at the end, e.g. "A\nB"; an empty list
				// gives empty text.
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(t.getName());
			}
			return sb.toString();
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
