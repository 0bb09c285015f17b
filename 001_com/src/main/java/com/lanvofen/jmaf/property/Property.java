/*
 * A named value that notifies registered listeners when it changes.
 */
package com.lanvofen.jmaf.property;

public interface Property
{
  /**
   * Returns the property name.
   */
  public String getName();


  public void addListener(PropertyListener propertyListener);

  public void removeListener(PropertyListener propertyListener);


}
