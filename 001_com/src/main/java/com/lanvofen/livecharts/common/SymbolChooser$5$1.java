package com.lanvofen.livecharts.common;

import com.lanvofen.util.Command;

final class SymbolChooser$5$1 implements Command {
   private SymbolChooser$5 outer;

   SymbolChooser$5$1(SymbolChooser$5 outer) {
      this.outer = outer;
   }

   public final void execute() {
      // The target is deactivated first and only then applied.
      SymbolChooser.access$200(this.outer.chooser).setActive(false);
      SymbolChooser.access$200(this.outer.chooser).apply();
   }
}
