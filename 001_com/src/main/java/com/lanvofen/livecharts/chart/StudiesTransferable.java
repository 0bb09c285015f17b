/*
 * Wraps a list of study items for drag-and-drop or clipboard transfer inside the same JVM, under a
 * single local object reference flavor. Requests for any other flavor fail with
 * UnsupportedFlavorException.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.util.Debug;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;

public final class StudiesTransferable implements Transferable {
    /**
     * Created once in the static block; the local-objectref MIME type passes the ArrayList by
     * reference instead of serializing it.
     */
    public static DataFlavor localObjectFlavor;

    static {
        try {
            localObjectFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=java.util.ArrayList");
        } catch (ClassNotFoundException cfe) {
            Debug.logUnwrapped(cfe);
        }
    }

    private ArrayList items;

    public StudiesTransferable(ArrayList items) {
        this.items = items;
    }

    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }

        // Returns the very list given to the constructor, so receivers see the same instance.
        return items;
    }

    public final DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {localObjectFlavor};
    }

    public final boolean isDataFlavorSupported(DataFlavor f) {
        return localObjectFlavor.equals(f);
    }
}
