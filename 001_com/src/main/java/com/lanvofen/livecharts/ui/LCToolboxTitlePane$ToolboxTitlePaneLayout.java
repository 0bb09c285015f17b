package com.lanvofen.livecharts.ui;

final class LCToolboxTitlePane$ToolboxTitlePaneLayout extends LCTitlePane.TitlePaneLayout {

    LCToolboxTitlePane$ToolboxTitlePaneLayout(LCToolboxTitlePane ttp) {
        // The qualified super call binds the inner layout to ttp.
        ttp.super();
    }

    @Override
    protected final int computeTitleHeight() {
        // Fixed 8-pixel title height for the compact pane.
        return 8;
    }
}
