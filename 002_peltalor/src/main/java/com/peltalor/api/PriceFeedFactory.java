/*
 * Abstract maker of price feeds that also names the login settings a feed needs. The static lookup
 * returns null outside the demo edition and otherwise loads the demo factory by reflection on
 * every call, so each caller gets a new instance.
 */
package com.peltalor.api;

import com.peltalor.util.config.Config;

/**
 * Makes the price feeds of one kind, and names the settings their login needs.
 * <p>
 * The factory a program uses: in the demo edition ({@link Config#isDemo()}) the demo feed's
 * {@value #DEMO_FACTORY_CLASS}; otherwise there is none.
 */
public abstract class PriceFeedFactory {

	public static final String DEMO_FACTORY_CLASS = "com.peltalor.api.demo.DemoPriceFeedFactory";

	public abstract OrderQueue getPriceFeed();

	public abstract String getServerAddressName();

	public abstract String getUserNameName();

	public abstract String getPasswordName();

	public abstract String getPortNumberName();

	/**
	 * A new demo feed factory in the demo edition, else null.
	 *
	 * @throws IllegalStateException if the demo factory cannot be made
	 */
	public static PriceFeedFactory getPriceFeedFactory() {
		if (!Config.isDemo()) {
			return null;
		}
		try {
			// asSubclass throws ClassCastException when the loaded class is no PriceFeedFactory,
			// and the class needs an accessible no-argument constructor.
			return Class.forName(DEMO_FACTORY_CLASS).asSubclass(PriceFeedFactory.class).getDeclaredConstructor()
					.newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException("Cannot create price feed factory " + DEMO_FACTORY_CLASS, e);
		}
	}
}
