package com.lanvofen.util.awt;

import com.lanvofen.livecharts.chart.morpheus.MyJPanel;

import java.awt.Container;

/**
 * Used together with ChameleonPanel. See there.
 * Creates the real containers that ChameleonPanels wrap.
 */
public class ChameleonPanelUnderlayFactory {
	/**
	 * Returns a Swing panel backing the given ChameleonPanel.
	 */
	public Container createContainer(ChameleonPanel bellpepper) {
		// Each method passes the wrapper to the new panel. ChameleonPanel then casts the result to
		// PanelImpl.
		return new MyJPanel(bellpepper);
	}

	public Container createScaledContainer(final ChameleonPanel bellpepper, float sizeFactor) {
		return new MyJPanel(bellpepper,sizeFactor);
	}

	public Container createOpaqueContainer(final ChameleonPanel bellpepper, boolean isGlassPane) {
		return new MyJPanel(bellpepper,isGlassPane);
	}	
}
