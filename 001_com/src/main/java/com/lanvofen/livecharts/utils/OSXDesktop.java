/*
 * Opens a file on macOS by passing it to the open command.
 */
package com.lanvofen.livecharts.utils;

import java.io.File;

final class OSXDesktop extends Desktop {
   @Override
   public final void open(File file) {
      runCommand("open", file);
   }
}
