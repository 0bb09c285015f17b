/*
 * Holds a chart layer and an optional annotation. It paints the annotation's visual objects on
 * that layer using the layer's vertical and time scale controls, highlight color and background.
 */
package com.lanvofen.util.awt;

import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.annotation.Annotation;

import java.awt.Graphics;

public class Painter {
	
  public Annotation annotation;
	
  /**
   * The layer that we're painting at.
   */
  public final Layer layer;
  
  /**
   * Draws the visual objects of the current annotation onto the layer.
   */
  public void
    paint(Graphics g)
  {
  	if (annotation != null) {
  		// Objects are fetched before prepareForPainting runs, and the scale controls are read
  		// again for each object.
  		VisualObject objects[] = annotation.getVisualObjects();
  		annotation.prepareForPainting();
  		for (int consumerI = 0; consumerI < objects.length; consumerI++) {
  			objects[consumerI].draw(g, this.layer, Layer.getVerticalScaleControl(this.layer), 
  					Layer.getTimeScaleControl(this.layer).getFirstVisibleTime(), 
  					Layer.getTimeScaleControl(this.layer).getReferenceTime(),
  					Layer.getTimeScaleControl(this.layer), 
  					Layer.getVerticalScaleControl(this.layer).getFormatDefinition().getFormatDefinition(),
  					1, 
  					Layer.getLayerHighlightColor(layer), 
  					layer.getBackground()
  			);
  		}
  	}
  }
  
  public
    Painter(Layer layer)
  {
  	this.layer = layer;
  }

  public void setAnnotation(Annotation annotation) {
  	this.annotation = annotation;
  }

  /**
   * The second argument is not used, so this behaves like Painter(layer).
   */
  public Painter(Layer layer, Object ignored) {
  	this(layer);
  }
}
