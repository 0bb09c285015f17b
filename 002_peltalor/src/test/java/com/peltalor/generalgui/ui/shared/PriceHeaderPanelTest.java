/*
 * Installs a Session proxy in the shared SessionContext before the panel is built. The proxy
 * answers false for boolean methods, 0 for int methods and null for everything else. The test then
 * clicks each check box among the panel's direct children and expects exactly one IMPLIED_PRICES
 * change, with the new value true.
 */
package com.peltalor.generalgui.ui.shared;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.Test;

import com.peltalor.api.Session;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.orders.DefaultOrderHandler;

/**
 * Ticking the implied prices box tells the panel's listeners.
 */
public class PriceHeaderPanelTest {

	@Test
	public void tickingImpliedPricesIsReported() {
		SessionContext.getInstance().setSession((Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
				new Class<?>[] { Session.class }, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE
						: m.getReturnType() == int.class ? Integer.valueOf(0) : null));
		PriceHeaderPanel panel = new PriceHeaderPanel(false, new DefaultOrderHandler());
		List<Object> heard = new ArrayList<Object>();
		// Only IMPLIED_PRICES changes are recorded, so other property changes do not show up in
		// heard.
		panel.addPropertyChangeListener(PriceHeaderPanel.IMPLIED_PRICES, e -> heard.add(e.getNewValue()));

		// Only direct children are searched, not nested containers.
		for (Component c : panel.getComponents())
			if (c instanceof JCheckBox)
				((JCheckBox) c).doClick();
		assertEquals("[true]", heard.toString());
	}
}
