/*
 * Builds a one-row header with an implied-prices checkbox and an account selector, and reports
 * user changes to either as bound property changes on the panel itself. The panel is the action
 * listener of the checkbox and the selection listener of the account widget, so actionPerformed
 * tells the two apart by event source. saveState and loadState persist the checkbox state.
 * loadState also notifies listeners itself, because ticking the box in code raises no action
 * event.
 */
package com.peltalor.generalgui.ui.shared;

import com.peltalor.generalgui.ui.comp.AccountSelectionWidget;
import com.peltalor.generalgui.ui.orders.OrderHandler;
import com.peltalor.util.StateStore;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Header panel with the 'Implied Prices' checkbox and an account chooser.
 */
public class PriceHeaderPanel extends JPanel implements StateStore, ActionListener
{
    /**
     * Property name for checkbox changes. It holds the same string as IMPLIED_PRICES_KEY, so the
     * event fired by loadState reaches listeners of this name.
     */
    public static final String IMPLIED_PRICES = "impliedPrices";
    /**
     * Serves both as the resource key for the account widget's label and as the property name
     * fired when an account is selected.
     */
    public static final String ACCOUNT = "AccountText";

    private static final String IMPLIED_PRICES_KEY = "impliedPrices";

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");

    private JCheckBox impliedPricesBox;

    private AccountSelectionWidget m_pAccountSelector= null;

    /**
     * The checkbox is enabled, so the user can toggle it; `implied` only sets its initial tick.
     */
    public PriceHeaderPanel(boolean implied, final OrderHandler handler)
    {
        setName("PriceHeaderPanel");

        setLayout(new FlowLayout(FlowLayout.LEFT));

		m_pAccountSelector= new AccountSelectionWidget(bundle.getString(ACCOUNT), handler);
		JLabel pAccountLabel= new JLabel(m_pAccountSelector.getLabelText());

		m_pAccountSelector.addSelectionListener(this);

		impliedPricesBox = new JCheckBox(bundle.getString("ImpliedPrices"), implied);

        impliedPricesBox.setHorizontalTextPosition(SwingConstants.LEADING);
        // Copies the label's colour so the checkbox text matches the account label beside it.
        impliedPricesBox.setForeground(pAccountLabel.getForeground());
        impliedPricesBox.setEnabled(true);
        impliedPricesBox.addActionListener(this);

        add(Box.createHorizontalStrut(4));
        add(impliedPricesBox);
        add(Box.createHorizontalGlue());
		add(pAccountLabel);
		add(Box.createHorizontalStrut(4));
		add(m_pAccountSelector);
        add(Box.createHorizontalStrut(4));
    }

    @Override
    public void saveState(Preferences state)
    {
        state.putBoolean(IMPLIED_PRICES_KEY, impliedPricesBox.isSelected());
    }

    @Override
    public void loadState(Preferences state)
    {
        boolean newImplied = state.getBoolean(IMPLIED_PRICES_KEY, false);

        impliedPricesBox.setSelected(newImplied);
        // The old value is the negation of the new one, so the values always differ and the event
        // is delivered even when the loaded value equals the current tick.
        firePropertyChange(IMPLIED_PRICES_KEY, !newImplied, newImplied);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == impliedPricesBox)
        {
            boolean implied = impliedPricesBox.isSelected();

            firePropertyChange(IMPLIED_PRICES, !implied, implied);
        }
		else if ( e.getActionCommand().equals( e.getActionCommand() ) )
		{
				// A null old value makes the event fire on every selection, including reselecting
				// the same account.
				firePropertyChange(ACCOUNT, null, m_pAccountSelector.getSelectedAccount());
		}
    }

}
