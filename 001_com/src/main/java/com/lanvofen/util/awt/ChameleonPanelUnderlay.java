package com.lanvofen.util.awt;

/**
 * Used together with ChameleonPanel. See there.
 */
public interface ChameleonPanelUnderlay {
	/**
	 * Returns the ChameleonPanel this container backs.
	 */
	public ChameleonPanel getChameleonPanel();	
}
