/*
 * Moves an LCSpinner one step back when the down button is pressed.
 */
package com.lanvofen.livecharts.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PreviousValueListener implements ActionListener {
   private LCSpinnerUI owner;


   PreviousValueListener(final LCSpinnerUI spinner) {
      super();
      owner = spinner;
   }

   public final void actionPerformed(ActionEvent event) {
      // A null result, which a number model gives when the step would pass the minimum, leaves the
      // value unchanged.
      Object val = owner.spinner.getPreviousValue();
      if (val != null) {
         owner.spinner.setValue(val);
      }
   }
}
