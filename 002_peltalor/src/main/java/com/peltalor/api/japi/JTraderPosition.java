/*
 * Keeps a trader account's position in one tradable, fed by the session's fill list, and turns
 * price differences into money. register listens under this class's name for fills added to the
 * session. It applies each fill to its account's position in its tradable, creating that position
 * if needed.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Fill;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.AbstractTraderPosition;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The position of a trader account in a tradable; the session's fills are applied to it.
 */
public class JTraderPosition extends AbstractTraderPosition {

	public static final String VALUES_PROPERTY = "values";

	public JTraderPosition(Tradable tradable, TraderAccount account) {
		super(tradable, account);
	}

	/**
	 * Applies each fill of the session to the position of its account in its tradable.
	 */
	public static void register(final JSession session) {
		// Only additions are handled; removals and content changes leave positions as they are.
		final ListModel fills = session.getFills(JTraderPosition.class.getName());
		fills.addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e) {
				for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
					Fill f = (Fill) fills.getElementAt(i);
					// Fills without an account or a tradable are skipped.
					if (f.getTraderAccount() != null && f.getTradable() != null) {
						AbstractTraderPosition p = (AbstractTraderPosition) f.getTraderAccount().getPosition(f.getTradable());
						// A fill already in the position is not applied again, so a repeated fill
						// cannot double the position.
						if (!p.containsFill(f)) {
							p.applyFill(f);
						}
					}
				}
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
			}
		});
	}

	@Override
	public JTradable getTradable() {
		return (JTradable) tradable;
	}

	/**
	 * A price difference times the lots is worth the tick value for each tick.
	 */
	@Override
	protected double adjustValue(double value) {
		double tickSize = tradable.getTickSize();
		// Tick size 0.25 and tick value 12.5 turn a value of 2 into 2 × 12.5 / 0.25 = 100. A tick
		// size of 0 or less leaves the value unchanged.
		return tickSize > 0 ? value * tradable.getTickValue() / tickSize : value;
	}

	@Override
	public void onValuesChanged() {
		// A null old value makes PropertyChangeSupport always fire, even though the new value is
		// the same object each time.
		firePropertyChange(VALUES_PROPERTY, null, this);
	}
}
