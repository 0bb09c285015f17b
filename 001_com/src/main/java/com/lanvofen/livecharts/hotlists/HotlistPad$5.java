package com.lanvofen.livecharts.hotlists;

import com.lanvofen.livecharts.common.LCDropDownButton;

final class HotlistPad$5
        extends LCDropDownButton {
    private HotlistPad hotlistPad;

    HotlistPad$5(HotlistPad pad) {
        this.hotlistPad = pad;
    }


    /**
     * The value is cast to String, so only String view modes may be offered. The flag passed is
     * whether it equals currentMode.
     */
    @Override
    public void onValueSelected(Object value) {
        String viewMode = (String) value;
        this.hotlistPad.applyViewMode(this.hotlistPad.currentMode.equals(viewMode));
    }

}
