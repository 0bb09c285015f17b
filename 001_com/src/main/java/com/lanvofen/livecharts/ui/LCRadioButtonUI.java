/*
 * Radio button UI that only changes how the label text is painted: antialiased, in the button's
 * foreground when enabled or the application's disabled colour otherwise, with the mnemonic index
 * passed on.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.plaf.basic.BasicRadioButtonUI;

/**
 * UI for radio button.
 */
public class LCRadioButtonUI extends BasicRadioButtonUI {
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
        ButtonModel model = b.getModel();
        FontMetrics fm = g.getFontMetrics(b.getFont());
        int mnemonicIndex = b.getDisplayedMnemonicIndex();
        Graphics2D g2 = (Graphics2D) g;

        Color fgColor = model.isEnabled() ? b.getForeground() : LCProperties.getInstance().getColor("UI_DIS_FG");
        g.setColor(fgColor);

        GuiUtil.setActiveTextAntialiasing(g2);
        // Text is drawn from its baseline, so the font ascent is added to the top of textRect.
        GuiUtil.drawStringWithCaret(b, g, text, mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
    }
}
