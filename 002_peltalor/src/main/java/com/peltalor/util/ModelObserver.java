package com.peltalor.util;

/**
 * A model that views observe: they register as property change listeners and redraw when the
 * model fires.
 */
public interface ModelObserver extends PropertyChangeSource {
}
