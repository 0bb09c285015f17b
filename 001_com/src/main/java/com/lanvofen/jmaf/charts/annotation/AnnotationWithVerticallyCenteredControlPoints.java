package com.lanvofen.jmaf.charts.annotation;

// A marker interface for annotations that can draw themselves with all control points vertically centered.
public interface AnnotationWithVerticallyCenteredControlPoints {
}
