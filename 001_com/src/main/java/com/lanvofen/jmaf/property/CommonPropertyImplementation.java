/*
 * Keeps the listener list for a property and lets subclasses tell every registered listener that
 * the value changed.
 */
package com.lanvofen.jmaf.property;

import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

/**
 * This base class provides addListener/removeListener functionality for the Property.
 */
public abstract class CommonPropertyImplementation implements Property
{
  private FastVector listeners = new FastVector();

  public final void addListener(final PropertyListener listener)
  {
    // This check runs only when Debug.parametersChecked is on; otherwise the listener is stored
    // without any test.
    if (Debug.parametersChecked) {Debug.requireTrue(listener != null);}
    listeners.addElement(listener);
  }

  public final void removeListener(final PropertyListener listener)
  {
    if (Debug.parametersChecked) {
      Debug.requireTrue(listener != null);
      // Removing a listener that was never added is flagged only in checked mode.
      Debug.requireTrue(listeners.contains(listener));
    }
    listeners.removeElement(listener);
  }

  protected final void notifyListeners()
  {
    int count = listeners.size();
    // Listeners are copied first, so a listener that adds or removes listeners inside onChanged
    // does not disturb this loop; such changes take effect from the next notification.
    PropertyListener[] snapshot = new PropertyListener[count];
    for (int i = 0; i < count; i++) {
      snapshot[i] = (PropertyListener)listeners.get(i);
    }
    for (int i = 0; i < count; i++) {
      PropertyListener listener = snapshot[i];
      listener.onChanged();
    }
  }
}
