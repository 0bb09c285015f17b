/*
 * Checks that a price delivered through StasMessageHandler is written to the demo price feed's log
 * stream only while the priceFeed message log is switched on.
 */
package com.peltalor.stas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltalor.stas.sessionServer.StasDemoPriceFeed;
import com.peltalor.util.dingo.LogConfig;
import com.peltalor.util.dingo.MessageLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class PriceLogTest {

	/**
	 * The prices received by the price feed go to its log stream as the "priceFeed" message log:
	 * nothing while that log is off, records once it is on.
	 */
	@Test
	public void priceLogFollowsThePriceFeedSetting() throws Exception {
		// A connection proxy whose every method returns null is enough for delivery here.
		StasConnection connection = (StasConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { StasConnection.class }, (proxy, method, args) -> null);
		StasDemoPriceFeed feed = new StasDemoPriceFeed();
		feed.setConnection(connection);
		File file = File.createTempFile("prices", ".log");
		feed.setLogStream(new FileOutputStream(file));
		StasPrice price = new StasPrice();
		price.setExchangeName("XDEM");
		price.setCommodityName("IDX");
		price.setContractDate("MAR27");

		// With level 0 the delivery leaves the file empty.
		MessageLogger.getLogs().put(MessageLogger.LOGTAG_PRICEFEED, new LogConfig(MessageLogger.LOGTAG_PRICEFEED, 0));
		StasMessageHandler.deliver(price, connection);
		assertEquals(0, file.length());

		// With level 1 the same price is written as a record marked :recd:, with its fields as
		// name=value.
		MessageLogger.getLogs().put(MessageLogger.LOGTAG_PRICEFEED, new LogConfig(MessageLogger.LOGTAG_PRICEFEED, 1));
		StasMessageHandler.deliver(price, connection);
		String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The log text is the assertion message, so a failure shows what was written.
		assertTrue(log, log.contains(":recd:") && log.contains("commodityName=IDX"));
	}
}
