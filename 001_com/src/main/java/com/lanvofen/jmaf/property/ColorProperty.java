/*
 * Color property that can also be changed through set, on top of its read-only view.
 */
package com.lanvofen.jmaf.property;

import java.awt.Color;

public interface ColorProperty extends ReadOnlyColorProperty
{
  public void set(Color color);
}
