/*
 * Builds the row of small buttons on a pad's titlebar: minimize, maximize/restore, popout/attach,
 * options and close. Each is an anonymous subclass of BaseTitlebarButton that paints the shared
 * gradient background first and then draws its own glyph with lines and rectangles. Buttons start
 * hidden, and updateButtonVisibility shows each one according to the protected is...Visible
 * checks, which read the pad from the titlebar. Clicks go to the pad (detach, reattach, close), to
 * its stand-alone frame (maximize toggle, iconify) or to the titlebar's popup menu. The printing
 * and printerFriendly flags are read by every button's paint.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.StandAlonePadFrame;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LinkGroup;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PadTitlebarButtonPanel extends JPanel implements PrinterFriendlyComponent{
    protected static LanguageManager languageManager = LanguageManager.getInstance();
    protected TitlebarPanel titlebar;
    /**
     * While true, paint suppresses focus and hover highlighting, and together with printerFriendly
     * it swaps the theme colors for plain white and black.
     */
    protected boolean printing;
    protected boolean printerFriendly;
    private BaseTitlebarButton optionsButton;
    private BaseTitlebarButton popoutButton;
    private BaseTitlebarButton closeButton;
    private BaseTitlebarButton maximizeButton;
    private BaseTitlebarButton minimizeButton;

    public PadTitlebarButtonPanel(TitlebarPanel titlebar) {
        this.titlebar = titlebar;

        setLayout(new FlowLayout(FlowLayout.LEFT, 1, 0));
        setOpaque(false);

        createButtons();
    }

    /**
     * Runs from the constructor. The pad and popoutAction are read once here and captured by the
     * anonymous buttons, so existing buttons keep these values for their whole life.
     */
    protected void createButtons() {
        final LCPad lcPad = titlebar.getLcPad();
        final LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
        final LCSessionProperties sessionProperties = lcPadContainer.getDefaultSessionProperties();
        // Three cases are told apart by case-insensitive comparison: "pop", "copy", and anything
        // else, including the default "popcopy". The value picks both the tooltip and the detach
        // mode.
        final String popoutAction = sessionProperties.getProperty("pads.titlebar.popoutaction",
                "popcopy");

        optionsButton = new BaseTitlebarButton() {
            // Paint a small downward-pointing triangle
            public final void paint(Graphics g) {
                super.paint(g);

                // The triangle is five rows, from y 4 to 8, with widths 9, 7, 5, 3 and 1 pixels
                // centered on cx. At the preferred width of 19, cx is 9, so the top row runs from
                // x 5 to 13.
                int cx = getWidth() / 2;

                g.drawLine(cx - 4, 4, cx + 4, 4);
                g.drawLine(cx - 3, 5, cx + 3, 5);
                g.drawLine(cx - 2, 6, cx + 2, 6);
                g.drawLine(cx - 1, 7, cx + 1, 7);
                g.drawLine(cx, 8, cx, 8);

            }
        };

        optionsButton.setToolTipText(languageManager.getCommonText("options"));
        optionsButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent actionevent) {
                // Opening the menu at (0, height) puts it at the button's bottom-left corner, so
                // it drops down below the button.
                titlebar.showPopupMenu(optionsButton, 0, optionsButton.getHeight());
            }
        });

        popoutButton = new BaseTitlebarButton() {
            // Draw a couple of rectangles to give the appearance of "popping out" or linking
            public final void paint(Graphics g) {
                super.paint(g);

                // The tooltip is set during paint, so it follows the pad's current detached state
                // without a separate listener. A detached pad shows one box with a bar, and an
                // attached pad shows two squares offset by 2 pixels.
                if (lcPad.isDetached()) {
                    popoutButton.setToolTipText(languageManager.getCommonText("attach"));

                    g.drawRect(5, 2, 8, 7);
                    g.drawLine(5, 6, 11, 6);
                }
                else {
                    if (popoutAction.equalsIgnoreCase("pop")) {
                        popoutButton.setToolTipText(languageManager.getText("comp.tbarpan.popout"));
                    }
                    else if (popoutAction.equalsIgnoreCase("copy")) {
                        popoutButton.setToolTipText(languageManager.getText("comp.tbarpan.copyout"));
                    }
                    else {
                        popoutButton.setToolTipText(languageManager.getText("comp.tbarpan.popouth"));
                    }

                    g.drawRect(7, 2, 5, 5);
                    g.drawRect(5, 4, 5, 5);
                }
            }

        };

        popoutButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent actionevent) {
                if (lcPad.isDetached()) {
                    lcPad.reattach();
                }
                else {
                    // A click with Ctrl held selects the alternate detach mode for "popcopy".
                    boolean hiddenSide = (actionevent.getModifiers() & ActionEvent.CTRL_MASK) != 0;
                    // && binds tighter than ||, so the argument is true for "copy" always, and for
                    // "popcopy" only with Ctrl held. For "pop" it is false. A plain click under
                    // the default "popcopy" gives false.
                    lcPad.detach(popoutAction.equalsIgnoreCase("copy") ||
                            popoutAction.equalsIgnoreCase("popcopy") && hiddenSide);
                }
            }
        });

        closeButton = new BaseTitlebarButton() {
            protected final Color getMaskOverColor() {
                // Only the close button supplies a hover mask, so it alone gets its hover color
                // averaged with TITLEBAR_CLOSE_MASK. The other buttons return null and are not
                // blended.
                return LCProperties.getInstance().getColor("TITLEBAR_CLOSE_MASK");
            }

            public final void paint(Graphics g) {
                super.paint(g);

                // The 'x' is seven rows from cy-3 to cy+3. Two 3-pixel strokes step inward by one
                // pixel per row, meet as a single stroke at cy, and then spread out again.
                final int cx = getWidth() / 2;
                final int cy = getHeight() / 2;

                // Draw poor man's x-windows-looking 'x'
                g.drawLine(cx - 4, cy - 3, cx - 2, cy - 3);
                g.drawLine(cx + 2, cy - 3, cx + 4, cy - 3);

                g.drawLine(cx - 3, cy - 2, cx - 1, cy - 2);
                g.drawLine(cx + 1, cy - 2, cx + 3, cy - 2);

                g.drawLine(cx - 2, cy - 1, cx + 2, cy - 1);

                g.drawLine(cx - 1, cy, cx + 1, cy);

                g.drawLine(cx - 2, cy + 1, cx + 2, cy + 1);

                g.drawLine(cx - 3, cy + 2, cx - 1, cy + 2);
                g.drawLine(cx + 1, cy + 2, cx + 3, cy + 2);

                g.drawLine(cx - 4, cy + 3, cx - 2, cy + 3);
                g.drawLine(cx + 2, cy + 3, cx + 4, cy + 3);
            }
        };

        closeButton.setToolTipText(languageManager.getText("common.close"));
        // Close, maximize and minimize act on mouseReleased rather than an ActionEvent. Swing
        // delivers the release to the component that received the press.
        closeButton.addMouseListener(new MouseAdapter() {
            public final void mouseReleased(MouseEvent mouseevent) {
                lcPad.close();
            }
        });

        maximizeButton = new BaseTitlebarButton() {

            public final void paint(Graphics g) {
                super.paint(g);

                // When maximized, the glyph is a small box with a second frame behind it.
                // Otherwise it is one larger box with a titlebar line at y 4.
                if (isMaximized()) {
                    g.drawRect(5, 4, 5, 5);
                    g.drawLine(7, 2, 12, 2);
                    g.drawLine(7, 2, 7, 3);
                    g.drawLine(12, 2, 12, 7);
                    g.drawLine(11, 7, 12, 7);
                }
                else {
                    g.drawRect(6, 3, 7, 6);
                    g.drawLine(6, 4, 12, 4);
                }
            }
        };

        maximizeButton.setToolTipText(languageManager.getText("common.maxrestore"));
        maximizeButton.addMouseListener(new MouseAdapter() {
            public final void mouseReleased(MouseEvent mouseevent) {
                toggleMaximized();
            }
        });

        minimizeButton = new BaseTitlebarButton() {

            public final void paint(Graphics g) {
                super.paint(g);

                StandAlonePadFrame padFrame = null;
                // The bar is drawn only for a detached pad that has a stand-alone frame. Otherwise
                // only the background is painted.
                if (lcPad.isDetached() && (padFrame = lcPad.getStandAlonePadFrame()) != null) {
                    g.drawLine(5, 7, 12, 7);
                    g.drawLine(5, 8, 12, 8);
                }
            }
        };

        minimizeButton.setToolTipText(languageManager.getText("common.minimize"));
        minimizeButton.addMouseListener(new MouseAdapter() {
            public final void mouseReleased(MouseEvent mouseevent) {
                minimizeFrame();
            }
        });

        // With the left-aligned FlowLayout, this add order is the left-to-right order on screen,
        // with 1-pixel gaps.
        add(minimizeButton);
        add(maximizeButton);
        add(popoutButton);
        add(optionsButton);
        add(closeButton);
    }


    public boolean isPrinting() {
        return printing;
    }

    public void setPrinting(boolean printing) {
        this.printing = printing;
    }

    public boolean isPrinterFriendly() {
        return printerFriendly;
    }

    public void setPrinterFriendly(boolean prnFriendly) {
        this.printerFriendly = prnFriendly;
    }

    /**
     * These link-state hooks do nothing in this class.
     */
    public void setLinked(boolean linked) {
    }

    public void setLinkGroup(LinkGroup group) {
    }

    public void setAccountLinked(boolean accountLinked) {
    }

    /**
     * Must be called before any button appears, because every button hides itself in its
     * constructor. Call it again when the pad's state changes.
     */
    public void updateButtonVisibility() {
        optionsButton.setVisible(isOptionsButtonVisible());
        closeButton.setVisible(isCloseButtonVisible());
        popoutButton.setVisible(isPopoutButtonVisible());
        minimizeButton.setVisible(isMinimizeButtonVisible());
        maximizeButton.setVisible(isToggleButtonVisible());
    }

    protected boolean isOptionsButtonVisible() {
        return true;
    }

    protected boolean isCloseButtonVisible() {
        LCPad pad = titlebar.getLcPad();
        if (pad == null) {
            return false;
        }

        return pad.canClose();
    }

    protected boolean isPopoutButtonVisible() {
        LCPad pad = titlebar.getLcPad();
        if (pad == null) {
            return false;
        }

        // A detached pad shows the button only if "pads.titlebar.showattach" (default true) allows
        // it and the container can attach its type. An attached pad shows it if the container can
        // copy or detach its type. With showattach false, a detached pad hides the button without
        // asking the container.
        LCPadContainer container = LiveChartState.getInstance().getLcPadContainer();
        LCSessionProperties props = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties();
        boolean attachingAllowed = props.getBoolean("pads.titlebar.showattach", true);

        boolean visible = pad.isDetached() ? attachingAllowed : true;
        String padType = pad.getType();

        if (visible) {
            if (pad.isDetached()) {
                visible = container.canAttach(padType);
            }
            else {
                visible = container.canCopy(padType) || container.canDetach(padType);
            }
        }

        return visible;
    }

    protected boolean isMinimizeButtonVisible() {
        final LCPad pad = titlebar.getLcPad();
        if (pad == null) {
            return false;
        }
        return pad.isDetached();
    }

    /**
     * Maximize/restore, like minimize, is offered only for detached pads, since both act on the
     * stand-alone frame.
     */
    protected boolean isToggleButtonVisible() {
        final LCPad pad = titlebar.getLcPad();
        if (pad == null) {
            return false;
        }
        return pad.isDetached();
    }

    /**
     * Returns false when the pad has no stand-alone frame. The maximize glyph then draws the
     * non-maximized box.
     */
    protected boolean isMaximized() {
        StandAlonePadFrame f;
        return (f = titlebar.getLcPad().getStandAlonePadFrame()) != null && f.isMaximized();

    }

    protected final void toggleMaximized() {
        StandAlonePadFrame f;
        if ((f = titlebar.getLcPad().getStandAlonePadFrame()) != null) {
            f.toggleMaximized();
        }
    }

    protected final void minimizeFrame() {
        StandAlonePadFrame padFrame;
        if ((padFrame = titlebar.getLcPad().getStandAlonePadFrame()) != null) {
            // Iconifies the frame through its extended state. If there is no frame, nothing
            // happens.
            padFrame.setExtendedState(JFrame.ICONIFIED);
        }
    }

    /**
     * This is an inner, non-static class, so its paint reads the enclosing panel's titlebar,
     * printing and printerFriendly fields.
     */
    public abstract class BaseTitlebarButton extends JButton {

        protected boolean hovered = false;
        /**
         * Hover mask passed to the private constructor. The public constructor passes null, so
         * only subclasses that override getMaskOverColor get a tinted hover.
         */
        private Color color = null;

        public BaseTitlebarButton() {
            this(null);
        }

        private BaseTitlebarButton(Color maskColor) {
            super();

            this.color = maskColor;

            // The button has no border and is transparent, so only the custom paint shows. It is
            // not focusable, so clicking it does not take keyboard focus.
            setBorder(null);
            setFocusable(false);
            setOpaque(false);
            setCursor(GuiUtil.handCursor);

            addMouseListener(new MouseAdapter() {
                public final void mouseEntered(MouseEvent mouseevent) {
                    hovered = true;
                    repaint();
                }

                public final void mouseExited(MouseEvent mouseevent) {
                    clearHover();
                }
            });

            // The button stays hidden until updateButtonVisibility decides otherwise.
            setVisible(false);
        }

        public final void clearHover() {
            hovered = false;
            repaint();
        }

        protected Color getMaskOverColor() {
            return color;
        }

        /**
         * Does not call super.paint, so this replaces the standard JButton rendering. Subclasses
         * call it first and then draw their glyph in the color it leaves set.
         */
        public void paint(Graphics g) {
            final LCProperties props = LCProperties.getInstance();
            final LCPad focusedPad = LiveChartState.getInstance().getLcPadContainer().getFocusedPad();

            // The focused colors apply when this titlebar's pad is the container's focused pad,
            // except while printing.
            boolean isFocused = titlebar.getLcPad() == focusedPad && !printing;
            boolean isHovered = hovered && !printing;

            boolean noColor = printing && printerFriendly;

            Color tcolor = noColor ? PrintUtils.white :
                    props.getColor(isFocused ? "TITLEBAR_FOCUSED_BACKGROUND" : "TITLEBAR_BACKGROUND");

            Color tcolor2 = noColor ? PrintUtils.white :
                    props.getColor(isFocused ? "TITLEBAR_FOCUSED_BACKGROUND2" : "TITLEBAR_BACKGROUND2");

            Color outlineColor = noColor ? PrintUtils.black :
                    props.getColor("TITLEBAR_COLOR");

            Color borderColor;

            Color cc = tcolor;
            Color cc2 = tcolor2;

            // On a dark background, the border is the lighter of the two gradient colors
            // brightened by 20, and hover brightens both fill colors by 20.
            if (GuiUtil.isDarkColor(tcolor)) {
                borderColor = GuiUtil.brighten(GuiUtil.isDarkerThan(tcolor, tcolor2) ?
                        tcolor2 : tcolor, 20);

                if (isHovered) {
                    cc = GuiUtil.brighten(cc, 20);
                    cc2 = GuiUtil.brighten(cc2, 20);
                }
            }
            else {
                // On a light background, the border is the darker gradient color darkened by 20,
                // and hover darkens both fill colors by 20.
                borderColor = GuiUtil.darken(GuiUtil.isDarkerThan(tcolor, tcolor2) ?
                        tcolor : tcolor2, 20);

                if (isHovered) {
                    cc = GuiUtil.darken(cc, 20);
                    cc2 = GuiUtil.darken(cc2, 20);
                }

            }

            final Color maskOverColor = getMaskOverColor();
            if (maskOverColor != null && isHovered) {
                // average with the mask color
                cc = GuiUtil.averageColor(maskOverColor, cc);
                cc2 = GuiUtil.averageColor(maskOverColor, cc2);
            }

            GuiUtil.fillGradient((Graphics2D) g, this, cc, cc2, 10, SwingConstants.VERTICAL);
            g.setColor(borderColor);

            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The outline uses width-1 and height-1 because drawRoundRect covers x through
            // x+width, so this keeps the right and bottom edges inside the button.
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 2, 2);
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            // Leaves the graphics color as a blend of the background and TITLEBAR_COLOR (black
            // when printer-friendly). The subclasses' glyph lines are drawn in this color.
            g.setColor(GuiUtil.averageColor(tcolor, outlineColor));
        }

        public Dimension getPreferredSize() {
            // The fixed 19x13 size matches the hard-coded glyph coordinates, for example the
            // popout boxes spanning x 5 to 13 and y 2 to 9.
            return new Dimension(19, 13);
        }
    }

}
