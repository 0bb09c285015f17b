/*
 * Interface for desktop windows, which only have to report their screen location.
 */
package com.peltalor.swingext.desktop;

import java.awt.Point;

/**
 * A window of the desktop that the desktop keeps track of (placement, activation).
 */
public interface ManagedWindow {

	Point getLocation();
}
