package com.lanvofen.util.awt;

/**
 * An object that is drawn with a Painter and tracks whether its drawing is dirty.
 */

public interface Offscreenable {
	/**
	 * Makes the object redraw itself.
	 */
	public void redraw();
	
	/**
	 * Sets the Painter this object draws with.
	 */
	public void setPainter(Painter painter);
	
	public void setDirty(boolean dirty);
	
	public boolean isDirty();
	
	/** Has the object been drawn at least once */
	public boolean isRendered();
}
