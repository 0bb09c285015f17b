/*
 * Adapts an AnnotationFactory for callers that need a no-argument creator; every createObject call
 * passes null to createAnnotation.
 */
package com.lanvofen.util;

import com.lanvofen.jmaf.charts.annotation.AnnotationFactory;

/**
 * Makes the new objects a drawing tool places: each call gives a fresh annotation with default
 * properties from the annotation factory it wraps.
 */
public class ObjectFactory
{
	private final AnnotationFactory factory;

	public ObjectFactory(AnnotationFactory factory)
	{
		this.factory = factory;
	}

	public Object createObject()
	{
		return factory.createAnnotation(null);
	}
}
