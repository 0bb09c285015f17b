package com.peltalor.api;

/**
 * Makes the price feeds of one kind, and names the settings their login needs.
 * <p>
 * The factory a program uses is the class named by the system property
 * {@value #FACTORY_PROPERTY}; without it there is none.
 */
public abstract class PriceFeedFactory {

	public static final String FACTORY_PROPERTY = "com.peltalor.api.PriceFeedFactory";

	public abstract OrderQueue getPriceFeed();

	public abstract String getServerAddressName();

	public abstract String getUserNameName();

	public abstract String getPasswordName();

	public abstract String getPortNumberName();

	/**
	 * A new instance of the factory class named by {@value #FACTORY_PROPERTY}, or null when the
	 * property is not set.
	 *
	 * @throws IllegalStateException if the named class is no usable factory
	 */
	public static PriceFeedFactory getPriceFeedFactory() {
		String className = System.getProperty(FACTORY_PROPERTY);
		if (className == null || className.trim().isEmpty()) {
			return null;
		}
		try {
			return Class.forName(className.trim()).asSubclass(PriceFeedFactory.class).getDeclaredConstructor()
					.newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException("Cannot create price feed factory " + className, e);
		}
	}
}
