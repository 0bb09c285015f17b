package com.lanvofen.livecharts.ui;

import java.awt.LayoutManager;

import javax.swing.JRootPane;

/**
 * Compact title pane: 10 by 6 images, buttons at y 1 and an 8-pixel title row.
 */
public final class LCToolboxTitlePane extends LCTitlePane {

    public LCToolboxTitlePane(JRootPane root, LCRootPaneUI ui) {
        super(root, ui);        
    }

    @Override
    protected final LayoutManager createLayout() {
        return new LCToolboxTitlePane$ToolboxTitlePaneLayout(this);
    }

    @Override
    protected final int getImageHeight() {
        return 6;
    }

    @Override
    protected final int getImageWidth() {
        return 10;
    }

    @Override
    protected final int getButtonYPos() {
        return 1;
    }

    @Override
    protected final LCTitlePane.CloseButton createCloseButton() {
        return new LCToolboxTitlePane$ToolboxCloseButton(this);
    }
}
