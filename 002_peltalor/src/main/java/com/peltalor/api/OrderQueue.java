/*
 * A price feed: configure it with server addresses, start it, then subscribe OrderRequest entries
 * and add the exchanges, commodities and order points it should serve. setOrderBook,
 * setSliderModel and setLogStream wire in collaborators before or while it runs, and disconnect
 * ends the connection. The default methods are aliases: setAddresses stands for configure,
 * getNames for getDescriptions, and add and remove for subscribe and unsubscribe.
 */
package com.peltalor.api;

import java.io.IOException;
import java.io.OutputStream;

import com.peltalor.util.PropertyChangeSource;
import com.peltalor.util.ServerEnvironment;
import com.peltalor.util.SliderModel;

/**
 * A price feed: it is configured with server addresses, connected, and delivers the prices of the
 * subscribed entries ({@link OrderRequest}) for the exchanges and commodities added to it.
 */
public interface OrderQueue extends PropertyChangeSource {

	void configure(PriceFeedAddress[] addresses) throws IOException;

	void start();

	int getStatus();

	int getId();

	int getPriority();

	String[] getDescriptions();

	void setLogStream(OutputStream log);

	void setOrderBook(OrderBook orderBook);

	void disconnect();

	void subscribe(OrderRequest entry);

	void unsubscribe(OrderRequest entry);

	void addExchange(Exchange exchange);

	void removeExchange(Exchange exchange);

	void addCommodity(Commodity commodity);

	void removeCommodity(Commodity commodity);

	void addOrderPoint(OrderPoint orderPoint);

	void setSliderModel(SliderModel sliderModel);

	void writeTo(OutputStream out);

	/**
	 * Takes the servers to use.
	 */
	default void setAddresses(PriceFeedAddress[] addresses) throws IOException {
		configure(addresses);
	}

	/**
	 * Configures the feed (null keeps its own servers) and starts it.
	 */
	default void subscribe(PriceFeedAddress[] addresses) throws IOException {
		// With a null array, configure is skipped and start runs on whatever servers were set
		// before. A bare null argument is ambiguous between this method and
		// subscribe(OrderRequest), so callers must cast it.
		if (addresses != null) {
			configure(addresses);
		}
		start();
	}

	/**
	 * Starts the feed against the servers of the environment it was configured with.
	 */
	default void connect(ServerEnvironment environment) throws IOException {
		start();
	}

	default String[] getNames() {
		return getDescriptions();
	}

	default void add(OrderRequest entry) {
		subscribe(entry);
	}

	default void remove(OrderRequest entry) {
		unsubscribe(entry);
	}
}
