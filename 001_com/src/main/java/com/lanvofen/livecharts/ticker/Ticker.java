/*
 * Wraps a TickerPanel in a BorderLayout component and forwards the lifecycle calls reset, commit
 * and refresh, along with property access and colors, to that panel. Subclasses supply the panel
 * through createPanel, which runs during construction, so it must not depend on subclass fields
 * still being unset.
 */
package com.lanvofen.livecharts.ticker;

import com.lanvofen.livecharts.common.LineTool;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;

/**
 * The base class for all LC Ticker-based components. Acts as a TickerPanel
 * decorator.
 * 
 */
public abstract class Ticker extends LineTool {

	protected TickerPanel panel;

	protected Ticker() {
		initLayout();
	}

	public Ticker(LCSessionProperties props) {
		initLayout();
		// Properties can only be applied after initLayout, because they are passed on to the panel
		// created there.
		setProperties(props);
	}

	private void initLayout() {
		setLayout(new BorderLayout());

		// This runs from the constructor, before any subclass field initializers have run.
		panel = createPanel();

		add(panel, BorderLayout.CENTER);
	}

	protected abstract TickerPanel createPanel();

	@Override
	public final void reset() {
		panel.reset();
	}

	@Override
	public final void commit() {
		panel.commit();
	}

	public boolean isHibernated() {
		return panel.isHibernated();
	}

	@Override
	public final void refresh() {
		panel.refresh();
	}

	public LCSessionProperties getProperties() {
		LCSessionProperties props = panel.getProperties();
		return props;
	}

	public void setProperties(LCSessionProperties props) {
		panel.setProperties(props);
	}

	public final void updateAll() {
		panel.update();
		// Listeners are notified only after the panel has finished its update.
		notifyListeners();
	}

	public Color getForeground() {
		// The panel is null until initLayout assigns it, so before that point the inherited color
		// is returned.
		if (panel != null)
			return panel.getForeground();
		else
			return super.getForeground();
	}

	public Color getBackground() {
		if (panel != null)
			return panel.getBackground();
		else
			return super.getBackground();
	}

	public Color getBackground2() {
		return panel.getBackground2();
	}

	public boolean isGradient() {
		return panel.isGradientPaint();
	}

}
