/*
 * Small 5 by 16 panel that paints a status icon for an integer status code and shows a matching
 * tooltip. setStatus stores the code and repaints if the panel is visible. The tooltip comes from
 * a given description or, if there is none, from SimpleStatusSource's description for the code.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public class SmallStatusPanel extends JPanel {

    private int status = 0;

    public SmallStatusPanel() {
        setOpaque(false);
    }

    public Dimension getPreferredSize() {
        return new Dimension(5, 16);
    }

    public void setStatus(int status) {
        setStatus(status, null);
    }

    /**
     * The listener's toString becomes the tooltip; a null listener falls back to the status
     * description.
     */
    public void setStatusWithListener(int status, OpinionInfoListener listener) {
        setStatus(status, listener != null ? listener.toString() : null);
    }

    public void setStatus(int status, String opinionDescription) {
        this.status = status;
        if (isVisible()) {
            repaint();
        }
        String tip;
        if (opinionDescription != null) {
            tip = opinionDescription;
        } else {
            tip = SimpleStatusSource.getDescriptionFor(status).toString();
        }
        setToolTipText(tip);
    }

    public void paint(Graphics g) {
        // The icon is drawn after normal painting, at the panel's top-left corner.
        super.paint(g);
        GuiUtil.drawStatusIcon(g, 0, 0, status, this);
    }
}
