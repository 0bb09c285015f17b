/*
 * Each test deletes a preferences node under the user root and points GUISettings at a fresh node
 * of the same path, so no limits from an earlier run are read back. Each test then builds a
 * Tradable as a proxy that answers getId, hashCode and equals; the second test's proxy also
 * answers getPrice. The alarm is fetched through getOrCreateAlarm. Each test uses its own id and
 * hash code.
 */
package com.peltalor.generalgui.ui.settings;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.junit.Test;

import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.prices.BasicPrice;
import com.peltalor.api.common.prices.DecimalPriceFormat;

/**
 * Observers of a price alarm hear each change of its limits; a volume alarm that is switched off
 * is no longer active.
 */
public class PriceAlarmTest {

	@Test
	public void observersHearANewHighLimit() throws Exception {
		Preferences node = Preferences.userRoot().node("com/peltalor/test/alarm");
		// Once a node is removed it can no longer be used, so the path is asked for again on the
		// next line to get a new, empty node.
		node.removeNode();
		GUISettings.setNode(Preferences.userRoot().node("com/peltalor/test/alarm"), null);
		Tradable tradable = (Tradable) Proxy.newProxyInstance(Tradable.class.getClassLoader(), new Class<?>[] { Tradable.class },
				(p, m, a) -> m.getName().equals("getId") ? "FUT-1" : m.getName().equals("hashCode") ? Integer.valueOf(1)
						: m.getName().equals("equals") ? Boolean.valueOf(p == a[0]) : null);
		PriceAlarm alarm = PriceAlarm.getOrCreateAlarm(tradable);
		AtomicInteger heard = new AtomicInteger();
		// Counts every notification. After the single high-limit change, exactly one is expected.
		alarm.addObserver((o, arg) -> heard.incrementAndGet());

		alarm.setHighLimit(new BasicPrice(DecimalPriceFormat.create(2, 0.25), 100.0, 2, -1));
		assertEquals(1, heard.get());
	}

	@Test
	public void clearingTheVolumeLimitEndsAnActiveVolumeAlarm() throws Exception {
		Preferences node = Preferences.userRoot().node("com/peltalor/test/alarm");
		node.removeNode();
		GUISettings.setNode(Preferences.userRoot().node("com/peltalor/test/alarm"), null);
		// The proxy hands out this price from getPrice and the two events below carry it as well.
		Price traded = new BasicPrice(DecimalPriceFormat.create(2, 0.25), 100.0, 2, -1).step(0, 600);
		Tradable tradable = (Tradable) Proxy.newProxyInstance(Tradable.class.getClassLoader(), new Class<?>[] { Tradable.class },
				(p, m, a) -> m.getName().equals("getId") ? "FUT-2" : m.getName().equals("hashCode") ? Integer.valueOf(2)
						: m.getName().equals("equals") ? Boolean.valueOf(p == a[0]) : m.getName().equals("getPrice") ? traded : null);
		PriceAlarm alarm = PriceAlarm.getOrCreateAlarm(tradable);
		// The volume limit of 500 is set before any price event arrives.
		alarm.setVolumeLimit(500, true);
		// The first event carries 100 in its fourth argument. The second carries 600, which takes
		// the state to VOLUME_ALARM against the limit of 500.
		alarm.priceChange(new PriceChangeEvent(tradable, traded, 1, 100, 0));
		alarm.priceChange(new PriceChangeEvent(tradable, traded, 1, 600, 0));
		assertEquals(PriceAlarm.VOLUME_ALARM, alarm.getVolumeState());

		// A limit of 0 takes the state from VOLUME_ALARM back to NO_ALARM.
		alarm.setVolumeLimit(0, true);
		assertEquals(PriceAlarm.NO_ALARM, alarm.getVolumeState());
	}
}
