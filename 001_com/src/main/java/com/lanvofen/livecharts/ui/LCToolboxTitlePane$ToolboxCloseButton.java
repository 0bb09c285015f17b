package com.lanvofen.livecharts.ui;

import java.awt.Graphics;

final class LCToolboxTitlePane$ToolboxCloseButton extends LCTitlePane.CloseButton {

    LCToolboxTitlePane$ToolboxCloseButton(LCToolboxTitlePane ttp) {
        // The qualified super call binds the inner CloseButton to ttp.
        ttp.super();
    }

    @Override
    protected final void drawCross(Graphics g) {
        // Two diagonals form a 4 by 4 cross.
        g.drawLine(3, 1, 6, 4);
        g.drawLine(3, 4, 6, 1);
    }
}
