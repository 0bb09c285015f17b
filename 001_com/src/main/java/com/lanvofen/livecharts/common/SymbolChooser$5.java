package com.lanvofen.livecharts.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SymbolChooser$5 implements ActionListener {
   final SymbolChooser chooser;

   SymbolChooser$5(SymbolChooser chooser) {
      this.chooser = chooser;
   }

   public final void actionPerformed(ActionEvent arg0) {
      // The work runs through the chooser's runCommand, not directly in this listener.
      this.chooser.runCommand(new SymbolChooser$5$1(this));
   }
}
