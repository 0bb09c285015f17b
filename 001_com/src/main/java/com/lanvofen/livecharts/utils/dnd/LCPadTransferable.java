/*
 * Carries an LCPad through drag and drop under a single FLAVOR. getTransferData hands back this
 * wrapper, and the receiver calls getLcPad to get the pad.
 */
package com.lanvofen.livecharts.utils.dnd;

import com.lanvofen.livecharts.applets.LCPad;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public final class LCPadTransferable implements Transferable {
    public static final DataFlavor FLAVOR = new DataFlavor(LCPadDataFlavor.class, "LCPad");


    private static DataFlavor[] FLAVORS = {FLAVOR};

    private LCPad pad;

    public LCPadTransferable(LCPad pad) {
        this.pad = pad;
    }

    public final synchronized DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    /**
     * This is an identity check: only the FLAVOR constant itself is accepted.
     */
    public final boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        if (dataFlavor == FLAVOR) {
            return true;
        }

        return false;
    }

    public final synchronized Object getTransferData(DataFlavor dataFlavor) {

        return this;
    }

    public final LCPad getLcPad() {
        return pad;
    }

    /**
     * Uses the label of the pad's LCPadInfo, and returns null only when no pad was given.
     */
    public final String getDescription() {
        if (pad != null)
            return pad.getPadInfo().getLabel();

        return null;
    }

    public class LCPadDataFlavor {
    }
}
