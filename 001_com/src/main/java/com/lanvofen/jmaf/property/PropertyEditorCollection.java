/*
 * Gives access to a property editor for its contents.
 */
package com.lanvofen.jmaf.property;

public interface PropertyEditorCollection
{
  public PropertyEditor getPropertyEditor();
}
