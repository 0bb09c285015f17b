/*
 * Footer strip below a pad whose colours follow whether that pad has focus. updateColors picks a
 * flat or gradient background from LCProperties, installs it as a GradientPanelUI and sets the
 * text colour on every child. paintComponent adds a separator line along the top. Printing
 * replaces the gradient with a flat fill, which is light gray in printer-friendly mode.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.GradientPanelUI;
import com.lanvofen.livecharts.utils.AnimatedComponent;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.PanelUI;

public class PadFooter extends JPanel implements PrinterFriendlyComponent, AnimatedComponent {
    protected static LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Height reported by getPreferredSize; changed only through setHeight.
     */
    private int height = 14;
    private LCPad pad;
    private boolean printerFriendly = false;

    public PadFooter(LCPad pad) {
        this.pad = pad;
        setLayout(new BorderLayout(0, 0));
        setBorder(new EmptyBorder(2, 4, 0, 4));
        // No children exist yet at this point, so children added later get the text colour only
        // when updateColors runs again. A change of focus also needs another call.
        updateColors();
    }

    public final void updateColors() {
        LCProperties settings = LCProperties.getInstance();
        boolean gradient = settings.getBoolean("FILL_BORDER_BOTTOM");
        LCPad focusedPad = LiveChartState.getInstance().getLcPadContainer().getFocusedPad();

        Color textColor = settings.getColor("TITLEBAR_COLOR");
        Color background;

        // With FILL_BORDER_BOTTOM off, the default background is used. With it on, the background
        // is the average of the focused or unfocused title bar colour pair.
        if (!gradient) {
            background = settings.getColor("DEFAULT_BGCOLOR");
        } else if ((pad == focusedPad)) {
            background = GuiUtil.averageColor(settings.getColor("TITLEBAR_FOCUSED_BACKGROUND"), settings.getColor("TITLEBAR_FOCUSED_BACKGROUND2"));
        } else {
            background = GuiUtil.averageColor(settings.getColor("TITLEBAR_BACKGROUND"), settings.getColor("TITLEBAR_BACKGROUND2"));
        }

        Color bgGrad = settings.getColor(focusedPad == pad ? "TITLEBAR_FOCUSED_BACKGROUND" : "TITLEBAR_BACKGROUND");

        setBackground(background);
        // Without the gradient setting both ends are the same colour, so the UI paints a flat
        // fill.
        setUI(new GradientPanelUI(background, gradient ? bgGrad : background, 0, 0));

        int cnt = getComponentCount();
        for (int i = 0; i < cnt; i++) {
            Component c = getComponent(i);
            // Toggle buttons take the colour through setOriginalForeground instead of
            // setForeground.
            if (c instanceof LCToggleButton) {
                ((LCToggleButton) c).setOriginalForeground(textColor);
            } else {
                c.setForeground(textColor);
            }
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        LiveChartState state = LiveChartState.getInstance();
        LCProperties settings = LCProperties.getInstance();
        g.setColor(settings.getColor(state.getLcPadContainer().getFocusedPad() == pad ? "BORDER_FOCUSED_COLOR" : "BORDER_COLOR"));
        g.drawLine(0, 0, this.getWidth(), 0);
    }

    public void setPrinterFriendly(boolean printerFriendly) {
        this.printerFriendly = printerFriendly;
    }

    public boolean isPrinterFriendly() {
        return printerFriendly;
    }

    protected void printComponent(Graphics g) {
        if (printerFriendly) {
            g.setColor(PrintUtils.lightGray220);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            PanelUI gui = getUI();
            if (gui instanceof GradientPanelUI) {
                GradientPanelUI cgui = (GradientPanelUI) gui;
                // Prints the midpoint of the gradient's two colours as a flat fill.
                g.setColor(GuiUtil.averageColor(cgui.getFromColor(), cgui.getToColor()));
                g.fillRect(0, 0, getWidth(), getHeight());
            } else {
                super.printComponent(g);
            }
        }
    }


    public void setHeight(int height) {
        this.height = height;
        // Minimum, maximum and preferred sizes all match, so layouts that respect them keep the
        // height fixed.
        Dimension size = new Dimension(0, height);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setSize(size);
    }


    public int getPreferredHeight() {
        return 14;
    }

    public int getVisibleHeight() {
        return getHeight();
    }

    public Dimension getPreferredSize() {
        // Keeps the superclass width, which is 0 once setHeight has set the preferred size, and
        // uses the stored height.
        return new Dimension(super.getPreferredSize().width, height);
    }
}
