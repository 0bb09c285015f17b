package com.lanvofen.jmaf.property;

/**
 * Objects that want to know about a property change must implement this interface.
 */
public interface PropertyListener
{
  /**
   * Takes no arguments, so a listener reads the property itself to see the new value.
   */
  void onChanged();
}
