/*
 * Paints a text field background with a gray hint string while the field is empty and unfocused,
 * and with a status icon near its right edge.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

public class LCTextFieldUI extends BasicTextFieldUI {

    /**
     * Passed to GuiUtil.drawStatusIcon on every background paint. It starts at 0.
     */
    private int status = 0;

    /**
     * Returns null, so no hint is drawn unless an override supplies text.
     */
    protected String getEmptyBgText() {
        return null;
    }

    public LCTextFieldUI() {
    }

    @Override
    protected void paintBackground(Graphics g) {
        super.paintBackground(g);
        JTextComponent theComponent = getComponent();
        String emptyBgText = getEmptyBgText();
        if (!CommonUtils.isEmpty((Object) emptyBgText) && !theComponent.hasFocus() && CommonUtils.isEmpty((Object) theComponent.getText())) {
            g.setColor(LCProperties.getInstance().getColor("UI_DIS_FG"));
            // Draws the hint 2 pixels from the left, with its baseline 2 pixels above the bottom.
            g.drawString(emptyBgText, 2, theComponent.getHeight() - 2);
        }
        // The icon is drawn after the hint, 7 pixels from the right edge, whatever the status
        // value.
        GuiUtil.drawStatusIcon(g, theComponent.getWidth() - 7, 2, status);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // Repaints so the new status shows at once. Before the UI is installed there is no
        // component, so the repaint is skipped.
        this.status = status;
        JTextComponent theComponent = getComponent();
        if (theComponent != null) {
            theComponent.repaint();
        }
    }
}
