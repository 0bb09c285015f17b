/*
 * execute only asks the applet to load a page from a file. The static openPadForSymbols is
 * separate and opens pads for a comma-separated symbol list. It reads the pad type's info from the
 * LiveChartState pad container, but creates the pads in the container passed to it.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

public class SymbolPadOpener implements Command {
    private MonsoonApplet applet;

    SymbolPadOpener(MonsoonApplet applet) {
        this.applet = applet;
    }

    public final void execute() {
        this.applet.loadPageFromFile();
    }

    public SymbolPadOpener() {
    }

    /**
     * The pad info is looked up by the normalized type name, and an unknown type does nothing. A
     * multi-symbol pad gets one pad with the whole comma list under both symbols and
     * table.symbols. Otherwise one pad is created per symbol, and only the last one created is
     * focused.
     */
    public static void openPadForSymbols(LCPadContainer padContainer, String padTypeName, String sList, int windowPos) {
        LCPad pad = null;
        // The type name is normalized by toPadId only for this lookup; createPad still receives
        // padTypeName as given, and windowPos is not passed on.
        LCPadInfo info = LiveChartState.getInstance().getLcPadContainer().getPadInfo(CommonUtils.toPadId(padTypeName));
        if (info != null) {
            if (info.getBooleanProperty("canacceptmultisymbol")) {
                LCSessionProperties inSession = new LCSessionProperties();
                inSession.setProperty("symbols", sList);
                inSession.setProperty("table.symbols", sList);
                pad = padContainer.createPad(padTypeName, inSession, -1, null);
            } else {
                LCSessionProperties inSession2;
                for (String key : CommonUtils.split(sList, ",")) {
                    inSession2 = new LCSessionProperties();
                    inSession2.setProperty("symbol", key);
                    // Each symbol gets a fresh properties object, and pad is overwritten on every
                    // pass. If createPad returns null for the last symbol, nothing is focused even
                    // when earlier pads were created.
                    pad = padContainer.createPad(padTypeName, inSession2, -1, null, null, true);
                }
            }
            if (pad != null) {
                pad.requestFocus();
            }
        }
    }
}
