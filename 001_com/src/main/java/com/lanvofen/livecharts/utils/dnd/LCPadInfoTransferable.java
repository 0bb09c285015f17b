/*
 * Wraps an LCPadInfo, and optionally LCSessionProperties, as a Transferable that offers only its
 * own FLAVOR. A receiver that asks for that flavor gets this wrapper back and reads the pad info
 * and properties through the getters.
 */
package com.lanvofen.livecharts.utils.dnd;

import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public final class LCPadInfoTransferable implements Transferable {
    public static final DataFlavor FLAVOR = new DataFlavor(LCPadInfoDataFlavor.class, "LCPadInfo");

    private static DataFlavor[] FLAVORS = {FLAVOR};

    private LCPadInfo padInfo;
    private LCSessionProperties properties;

    public LCPadInfoTransferable(LCPadInfo info) {
        padInfo = info;
    }

    public LCPadInfoTransferable(LCPadInfo info, LCSessionProperties props) {
        this(info);
        properties = props;
    }

    public final synchronized DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    /**
     * Matching is by identity, so only this FLAVOR constant itself is accepted, not an equal
     * DataFlavor built elsewhere.
     */
    public final boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        if (dataFlavor == FLAVOR)
            return true;

        return false;
    }

    /**
     * Returns the wrapper itself and does not check the flavor argument.
     */
    public final synchronized Object getTransferData(DataFlavor dataFlavor) {
        return this;
    }

    public final LCPadInfo getLcPadInfo() {
        return padInfo;
    }

    public final LCSessionProperties getProperties() {
        return properties;
    }

    public final String getDescription() {
        if (padInfo != null)
            return padInfo.getLabel();

        return null;
    }

    public class LCPadInfoDataFlavor {
    }
}
