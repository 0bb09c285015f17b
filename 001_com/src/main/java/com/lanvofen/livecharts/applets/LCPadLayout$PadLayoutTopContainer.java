package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Root panel of a layout; its single child in the center is the layout's top component.
 */
class LCPadLayout$PadLayoutTopContainer extends JPanel {
    LCPadLayout layout;
    private LCPadLayout owner;

    LCPadLayout$PadLayoutTopContainer(LCPadLayout owner, LCPadLayout layout) {
        super();
        this.owner = owner;
        this.layout = layout;
        // No gaps, so the child fills the panel; non-opaque so the background behind it shows.
        this.setLayout(new BorderLayout(0, 0));
        this.setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Content is null before initialize and after clear, so a loading message stands in for
        // the pads.
        if (owner.content == null) {
            GuiUtil.drawEmptyWorkspace(g, this.getWidth(), this.getHeight(), LCPadLayout.languageManager.getText("common.loading").concat("..."));
        }
    }

    @Override
    protected void printComponent(Graphics g) {
        super.printComponent(g);
        int width = this.getWidth();
        int height = this.getHeight();
        // Printing shows the same message, using the printer-friendly variant when the layout is
        // in that mode.
        if (owner.content == null) {
            String msg = LCPadLayout.languageManager.getText("common.loading").concat("...");
            if (owner.printerFriendly) {
                GuiUtil.drawPrintEmptyWorkspace(g, width, height, msg);
            } else {
                GuiUtil.drawEmptyWorkspace(g, width, height, msg);
            }
        }

    }
}
