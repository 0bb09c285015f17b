/*
 * Pairs a control point with a layer object so both travel together; both are fixed at
 * construction, since no setters exist.
 */
package com.lanvofen.jmaf.charts;

public final class ControlPointAndLayerObject {
  private ConstControlPoint controlPoint;
  private LayerObject layerObject;
  public ControlPointAndLayerObject(ConstControlPoint controlPoint, LayerObject layerObject) {
    this.controlPoint = controlPoint;
    this.layerObject = layerObject;
  }
  
  public final ConstControlPoint getControlPoint() { return controlPoint; }
  public final LayerObject getLayerObject() { return layerObject; }
}
