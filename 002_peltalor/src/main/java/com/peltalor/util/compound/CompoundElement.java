package com.peltalor.util.compound;

/**
 * An element that can stand alone or be part of a compound of elements of the same kind (for
 * example an order inside an order group). The element type gives the kind.
 */
public interface CompoundElement<T> {
}
