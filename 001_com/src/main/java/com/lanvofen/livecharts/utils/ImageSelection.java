/*
 * Wraps one AWT Image so it can be placed on a clipboard as image data: it offers only
 * DataFlavor.imageFlavor, getTransferData hands back the held image for whatever flavor is
 * requested, and losing clipboard ownership does nothing.
 */
package com.lanvofen.livecharts.utils;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public final class ImageSelection implements ClipboardOwner, Transferable {
   private Image image;

   public ImageSelection(Image image) {
      this.image = image;
   }

   public final void lostOwnership(Clipboard clipboard, Transferable transferable) {
   }

   public final DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{DataFlavor.imageFlavor};
   }

   public final boolean isDataFlavorSupported(DataFlavor flavor) {
      return DataFlavor.imageFlavor.equals(flavor);
   }

   public final Object getTransferData(DataFlavor flavor) {
      return this.image;
   }
}
