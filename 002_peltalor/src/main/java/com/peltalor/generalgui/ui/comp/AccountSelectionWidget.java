/*
 * A combo box filled once, at construction, with the trader accounts of the session's price
 * source. It first syncs with the handler's current account. After that, each choice the user
 * makes is pushed into the handler through an action listener.
 */
package com.peltalor.generalgui.ui.comp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListModel;

import com.peltalor.api.PriceSource;
import com.peltalor.api.TraderAccount;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.orders.OrderHandler;

/**
 * Chooses the trader account of an order handler among the session's accounts. The choice is
 * passed to the handler at once.
 */
public class AccountSelectionWidget extends JComboBox {

	private static final long serialVersionUID = 1L;

	private final String labelText;

	public AccountSelectionWidget(String labelText, final OrderHandler handler) {
		this.labelText = labelText;
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		PriceSource source = SessionContext.getInstance().getSession().getPriceSource();
		// Without a price source or account list, the combo stays empty.
		ListModel accounts = source == null ? null : source.getTraderAccounts();
		if (accounts != null)
			for (int i = 0; i < accounts.getSize(); i++)
				model.addElement(accounts.getElementAt(i));
		setModel(model);
		// The handler's existing account wins. Otherwise the first account is pushed to the
		// handler, and with no accounts nothing is set.
		if (handler.getSelectedAccount() != null)
			setSelectedItem(handler.getSelectedAccount());
		else if (model.getSize() > 0)
			handler.setSelectedAccount((TraderAccount) model.getElementAt(0));
		// Added after the initial selection, so choosing the item in the constructor does not send
		// it back to the handler.
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handler.setSelectedAccount(getSelectedAccount());
			}
		});
	}

	public String getLabelText() {
		return labelText;
	}

	public TraderAccount getSelectedAccount() {
		Object o = getSelectedItem();
		// Returns null when nothing is selected or the item is not a TraderAccount.
		return o instanceof TraderAccount ? (TraderAccount) o : null;
	}

	/**
	 * The listener hears each choice of an account.
	 */
	public void addSelectionListener(ActionListener listener) {
		addActionListener(listener);
	}
}
