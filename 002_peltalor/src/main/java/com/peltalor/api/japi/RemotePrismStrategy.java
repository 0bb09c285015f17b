/*
 * Turns prism templates sent by the host into tradables of the session. register adds a listener
 * to the template message handler. For each template on the session's own connection, the listener
 * resolves every leg's tradable code through the reference data manager and splits the legs into
 * principal and shadow lists. It then adds a new strategy to the session's tradables, or reports a
 * discarded tradable when the template cannot be used.
 */
package com.peltalor.api.japi;

import com.peltalor.api.PrismSpecification;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.prism.ClientPrismStrategy;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasPrismLeg;
import com.peltalor.stas.StasPrismTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * A prism strategy whose template the host keeps (and sends at login), as opposed to one the
 * user builds on the client. It is added to the session's tradables like the host's other
 * tradables; a template with a leg on an unknown tradable is discarded.
 */
public class RemotePrismStrategy extends ClientPrismStrategy {

	public RemotePrismStrategy(PrismSpecification spec, JSession session) {
		super(spec, session);
	}

	/**
	 * Each call adds one more listener to the shared static handler; the connection check keeps a
	 * listener to its own session.
	 */
	public static void register(final JSession session) {
		StasPrismTemplate.MESSAGE_HANDLER.addListener(new StasMessageListener<StasPrismTemplate>() {
			@Override
			public void newObject(StasPrismTemplate template, StasConnection connection) {
				if (connection != session.getStasConnection() || template.getLegs() == null) {
					return;
				}
				List<PrismStrategyLeg> principal = new ArrayList<PrismStrategyLeg>();
				List<PrismStrategyLeg> shadow = new ArrayList<PrismStrategyLeg>();
				for (StasPrismLeg leg : template.getLegs()) {
					// The resolved tradable is stored on the leg itself, and the test on the next
					// line reads it back from there.
					leg.setTradable(session.getRefDataManager().getTradable(leg.getTradableCode()));
					if (leg.getTradable() == null) {
						// One unresolved leg discards the whole template, including the legs
						// already sorted.
						session.onTradableDiscarded();
						return;
					}
					(leg.isPrincipal() ? principal : shadow).add(leg);
				}
				// A template with only shadow legs is discarded as well; at least one principal
				// leg is required.
				if (principal.isEmpty()) {
					session.onTradableDiscarded();
					return;
				}
				session.getRefDataManager().addTradable(new RemotePrismStrategy(
						new PrismSpecification(template.getName(), template.getGroup(), principal, shadow), session));
			}
		});
	}
}
