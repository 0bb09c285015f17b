/*
 * Offers one string to the clipboard or to a drag in two text flavors: as the String itself, or as
 * a byte stream of its text. It registers as a ClipboardOwner but does nothing when it loses
 * ownership.
 */
package com.lanvofen.livecharts.utils.dnd;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public final class StringTransferable implements ClipboardOwner, Transferable {
    private static DataFlavor plainTextFlavor = DataFlavor.plainTextFlavor;
    private static DataFlavor stringFlavor = DataFlavor.stringFlavor;
    private static DataFlavor[] flavors = {plainTextFlavor, stringFlavor};
    /**
     * Backs isDataFlavorSupported, which uses List.contains and therefore DataFlavor.equals rather
     * than identity.
     */
    private static final List flavorList = Arrays.asList(flavors);

    private String _data;

    public StringTransferable(String txt) {
        _data = txt;
    }

    public final synchronized DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavorList.contains(flavor);
    }

    public final synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedEncodingException {
        if (flavor.equals(plainTextFlavor)) {
            // Encodes with Java's "Unicode" charset, which is UTF-16 with a byte-order mark. A new
            // stream is built on each call.
            return new ByteArrayInputStream(_data.getBytes("Unicode"));
        }

        if (stringFlavor.equals(flavor))
            return _data;

        return null;
    }

    public final void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
