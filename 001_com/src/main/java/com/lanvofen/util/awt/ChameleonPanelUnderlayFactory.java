package com.lanvofen.util.awt;

import com.lanvofen.livecharts.chart.morpheus.SwingUnderlayFactory$MyJPanel;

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
		return new SwingUnderlayFactory$MyJPanel(bellpepper);
	}

	public Container createScaledContainer(final ChameleonPanel bellpepper, float sizeFactor) {
		return new SwingUnderlayFactory$MyJPanel(bellpepper,sizeFactor);
	}

	public Container createOpaqueContainer(final ChameleonPanel bellpepper, boolean isGlassPane) {
		return new SwingUnderlayFactory$MyJPanel(bellpepper,isGlassPane);
	}	
}
