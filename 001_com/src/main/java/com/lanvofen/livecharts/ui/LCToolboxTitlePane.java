/*
 * Sizes a title pane for toolbox windows more compactly than its parent. It uses 10x6 button
 * images placed at y=1, a fixed title height of 8 and a close button that draws a small cross.
 */
package com.lanvofen.livecharts.ui;

import java.awt.LayoutManager;

import javax.swing.JRootPane;
import java.awt.Graphics;

public final class LCToolboxTitlePane extends LCTitlePane {

    public LCToolboxTitlePane(JRootPane root, LCRootPaneUI ui) {
        super(root, ui);        
    }

    @Override
    protected final LayoutManager createLayout() {
        return new ToolboxTitlePaneLayout(this);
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
        return new ToolboxCloseButton(this);
    }

    /**
     * The parent layout is an inner class, so ttp.super() binds it to the given pane as its
     * enclosing instance.
     */
    static final class ToolboxTitlePaneLayout extends LCTitlePane.TitlePaneLayout {

        ToolboxTitlePaneLayout(LCToolboxTitlePane ttp) {
            ttp.super();
        }

        @Override
        protected final int computeTitleHeight() {
            return 8;
        }
    }

    static final class ToolboxCloseButton extends LCTitlePane.CloseButton {

        /**
         * Uses the same ttp.super() binding as the layout above.
         */
        ToolboxCloseButton(LCToolboxTitlePane ttp) {
            ttp.super();
        }

        @Override
        protected final void drawCross(Graphics g) {
            // Two crossing diagonals spanning x 3..6 and y 1..4 fit inside the 10x6 image size.
            g.drawLine(3, 1, 6, 4);
            g.drawLine(3, 4, 6, 1);
        }
    }
}
