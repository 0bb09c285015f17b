/*
 * Moves an LCSpinner one step forward when the up button is pressed.
 */
package com.lanvofen.livecharts.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NextValueListener implements ActionListener {
   private LCSpinnerUI owner;


   NextValueListener(final LCSpinnerUI spinner) {
      super();
      owner = spinner;
   }

   public final void actionPerformed(final ActionEvent event) {
      // A null result, which a number model gives when the step would pass the maximum, leaves the
      // value unchanged.
      Object val = owner.spinner.getNextValue();
      if (val != null) {
         owner.spinner.setValue(val);
      }
   }
}
