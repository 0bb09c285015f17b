/*
 * Lifecycle of an object placed on a chart layer: attaching and detaching, activation, visibility,
 * disposal and the visual objects it contributes.
 */
package com.lanvofen.jmaf.charts;

public interface LayerObject {
	public abstract void attachToLayer(Layer layer);
	public abstract void detachFromLayer();
	
	public abstract Layer getLayer();
	
	public abstract void activate();
	public abstract void deactivate();
	
	public abstract void dispose();
	
	public abstract void setVisible(boolean flag);
	public abstract boolean isVisible();
	
	public abstract VisualObject[] getVisualObjects();
}
