/*
 * Listens only for the lead order's filled-lots changes, registering in the constructor and
 * removing itself in cancel. Each change recomputes every shadow leg's target from the lead's
 * total filled lots and triggers that leg.
 */
package com.peltalor.api.prism;

import com.peltalor.api.LegOrder;
import com.peltalor.api.Order;
import com.peltalor.api.OrderException;
import com.peltalor.api.PrismStrategyLeg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Works a virtual order by its fills only: each time the lead order fills, every shadow leg is
 * triggered up to the lead's filled lots times the leg's volume ratio over the lead's ratio,
 * rounded as the leg prefers.
 */
class PassiveStateHandler implements StateHandler, PropertyChangeListener {

	protected final PrismVirtualOrder view;

	PassiveStateHandler(PrismVirtualOrder view, PrismAlgorithm pricer) {
		this.view = view;
		view.getLeadOrder().addPropertyChangeListener(Order.FILLED_LOTS_PROPERTY, this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		int leadFilled = view.getLeadOrder().getLeadFilledLots();
		int leadRatio = view.getLeadLeg().getVolumeRatio();
		for (LegOrder legOrder : view.getLegOrders()) {
			ShadowLeg leg = (ShadowLeg) legOrder;
			PrismStrategyLeg strategyLeg = leg.getStrategyLeg();
			try {
				// Example: lead filled 3, leg ratio 2 and lead ratio 4 give 1.5, which Math.round
				// makes 2 when the leg has no rounding preference. The target is cumulative
				// because it comes from the lead's total fills.
				leg.triggerVolume(round(strategyLeg, (double) leadFilled * strategyLeg.getVolumeRatio() / leadRatio), null);
			} catch (OrderException e) {
				// An error on one leg is logged and the loop goes on to the remaining legs.
				leg.logEvent("Error     ", e.getLocalizedMessage());
			}
		}
	}

	private static int round(PrismStrategyLeg leg, double lots) {
		return leg.getRoundingPreference() == null ? (int) Math.round(lots) : leg.getRoundingPreference().round(lots);
	}

	@Override
	public void cancel() {
		view.getLeadOrder().removePropertyChangeListener(Order.FILLED_LOTS_PROPERTY, this);
	}
}
