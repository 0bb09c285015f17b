/*
 * Adapter for drop targets that receive SymbolTransferable objects. Every drag callback does
 * nothing, and drop hands the transferred symbol data to the subclass's onSymbolDrop.
 */
package com.lanvofen.livecharts.utils.dnd;

import com.lanvofen.util.Debug;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

public abstract class SymbolDropTargetListener implements DropTargetListener {
    public void dragEnter(DropTargetDragEvent event) {
    }

    public void dragExit(DropTargetEvent event) {
    }

    public void dragOver(DropTargetDragEvent event) {
    }

    public void drop(DropTargetDropEvent event) {
        // Drops that do not offer SymbolTransferable.FLAVOR are ignored here.
        if (!event.isDataFlavorSupported(SymbolTransferable.FLAVOR)) {
            return;
        }

        // Any Throwable is logged and reported as an unsuccessful drop, including a failed cast or
        // an error thrown by onSymbolDrop. dropComplete(true) runs only after onSymbolDrop
        // returns.
        try {
            event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            onSymbolDrop((SymbolTransferable) event.getTransferable()
                    .getTransferData(SymbolTransferable.FLAVOR));
            event.dropComplete(true);
        } catch (Throwable throwable) {
            Debug.logUnwrapped(throwable);
            event.dropComplete(false);
        }
    }

    public void dropActionChanged(DropTargetDragEvent event) {
    }

    public abstract void onSymbolDrop(SymbolTransferable transferable);
}
