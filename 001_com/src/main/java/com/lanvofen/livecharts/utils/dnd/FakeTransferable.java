/*
 * A shared Transferable that offers no data: it lists no flavors, reports every flavor as
 * unsupported and returns null from getTransferData for any request.
 */
package com.lanvofen.livecharts.utils.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public final class FakeTransferable implements Transferable {
    private static final Transferable EMPTY_INSTANCE = new FakeTransferable();

    /**
     * Every call returns the same instance, built once when the class loads.
     */
    public static Transferable getInstance() {
        return EMPTY_INSTANCE;
    }

    public final DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[0];
    }

    public final boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        return false;
    }

    public final Object getTransferData(DataFlavor dataFlavor) {
        return null;
    }
}
