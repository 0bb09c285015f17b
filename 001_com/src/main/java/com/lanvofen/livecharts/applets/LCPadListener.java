/*
 * Callbacks for pad focus changes, added pads and closed pads.
 */
package com.lanvofen.livecharts.applets;

public interface LCPadListener {
    void onPadFocusLost(LCPad pad);

    void onNewPadAdded(LCPad pad);

    void onPadFocusGained(LCPad pad);

    void onPadClose(LCPad pad, boolean flag);
}
