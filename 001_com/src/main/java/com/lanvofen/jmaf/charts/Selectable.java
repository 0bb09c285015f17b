/*
 * Marker interface with no methods; a type takes part only by implementing it.
 */
package com.lanvofen.jmaf.charts;

public interface Selectable {
}
