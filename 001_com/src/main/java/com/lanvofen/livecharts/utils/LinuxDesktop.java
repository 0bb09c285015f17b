/*
 * Opens a file on Linux by passing it to xdg-open.
 */
package com.lanvofen.livecharts.utils;

import java.io.File;

final class LinuxDesktop extends Desktop {
   @Override
   public final void open(File file) {
      runCommand("xdg-open", file);
   }
}
