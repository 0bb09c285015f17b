/*
 * Label UI that draws text antialiased in the label's font. Enabled text uses the label's own
 * foreground; disabled text uses the application's disabled colour. Both paths pass the displayed
 * mnemonic index to GuiUtil.drawStringWithCaret.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;
import javax.swing.plaf.metal.MetalLabelUI;

/**
 * UI for label
 */
public class LCLabelUI extends MetalLabelUI {
    protected void paintEnabledText(JLabel label, Graphics g, String s, int textX, int textY) {
        int accChar = label.getDisplayedMnemonicIndex();
        g.setColor(label.getForeground());
        g.setFont(label.getFont());
        GuiUtil.setActiveTextAntialiasing((Graphics2D) g);
        GuiUtil.drawStringWithCaret(label, g, s, accChar, textX, textY);
    }

    protected void paintDisabledText(JLabel label, Graphics g, String s, int textX, int textY) {
        int accChar = label.getDisplayedMnemonicIndex();
        g.setFont(label.getFont());
        GuiUtil.setActiveTextAntialiasing((Graphics2D) g);
        // The application's disabled colour replaces the Metal disabled look, and the label's
        // foreground is ignored here.
        g.setColor(LCProperties.getInstance().getColor("UI_DIS_FG"));
        GuiUtil.drawStringWithCaret(label, g, s, accChar, textX, textY);
    }
}
