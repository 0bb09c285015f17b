/*
 * Paints the frame of a themed window from LCProperties colours. It picks the focused or unfocused
 * title-bar colours by whether the enclosing Window is active. Three nested rectangles form the
 * edge. For a root pane using LCRootPaneUI, two gradient strips are also painted down the sides of
 * the title area so the frame blends with the title bar. The insets reserve one pixel at the top
 * and three on every other side.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCRootPaneUI;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.border.Border;
import javax.swing.plaf.RootPaneUI;

public final class LCWindowBorder implements Border {

   /**
    * When true, the middle rectangle uses the dialog background colour; otherwise it keeps the
    * title-bar colour of the first rectangle.
    */
   private boolean drawDialogBackground;

   public LCWindowBorder() {
      this(true);
   }

   public LCWindowBorder(boolean drawDialogBackground) {
      this.drawDialogBackground = false;
      this.drawDialogBackground = drawDialogBackground;
   }

   public final void paintBorder(Component con, Graphics g, int x, int y, int w, int h) {
      LCProperties props = LCProperties.getInstance();
      // Stays true when there is no component or its parent is not a Window, so such frames paint
      // in the focused colours.
      boolean active = true;
      if (con != null) {
         Container parent = con.getParent();
         if (parent instanceof Window)
            active = ((Window)parent).isActive();
      }

      g.setColor(props.getColor(active ? "TITLEBAR_FOCUSED_BACKGROUND2" : "TITLEBAR_BACKGROUND2"));
      g.drawRect(1, 0, w - 3, h - 2);
      if (this.drawDialogBackground)
         g.setColor(props.getColor("UI_DIALOG_BG"));
      g.drawRect(2, 0, w - 5, h - 3);
      g.setColor(props.getColor("CONTROLS_BORDER_COLOR"));
      // Drawn last and at full size, so this outline covers the outermost pixels of the two
      // earlier rectangles.
      g.drawRect(0, 0, w - 1, h - 1);
      if (con instanceof JRootPane) {
         RootPaneUI lightProps = ((JRootPane)con).getUI();
         if (lightProps instanceof LCRootPaneUI) {
            int colEnd = 0;
            LCRootPaneUI rootPaneUI = (LCRootPaneUI)lightProps;
            JComponent activeCol = rootPaneUI.getTitlePane();
            // The strip height is the root pane's own title pane height when there is one.
            // Otherwise it comes from the pad's title bar, but only while that bar is visible,
            // plus four pixels: a 24-pixel bar gives strips 28 pixels tall.
            if (activeCol == null) {
               LCPad lcPad = rootPaneUI.getLcPad();
               if (lcPad != null) {
                  TitlebarPanel startCol = lcPad.getTitlebarPanel();
                  if (startCol != null && startCol.isVisible()) {
                     activeCol = startCol;
                     colEnd = startCol.getHeight() + 4;
                  }
               }
            } else {
               colEnd = activeCol.getHeight();
            }

            if (activeCol != null) {
               Color startColor;
               Color endColor;
               if (active) {
                  startColor = props.getColor("TITLEBAR_FOCUSED_BACKGROUND");
                  endColor = props.getColor("TITLEBAR_FOCUSED_BACKGROUND2");
               } else {
                  startColor = props.getColor("TITLEBAR_BACKGROUND");
                  endColor = props.getColor("TITLEBAR_BACKGROUND2");
               }

               // side strips next to the title bar
               GuiUtil.fillGradient((Graphics2D)g, startColor, endColor, 0, 10, 1, 1, 2, colEnd);
               // The second strip sits at w - 3, mirroring the first at x 1 inside the three-pixel
               // side insets.
               GuiUtil.fillGradient((Graphics2D)g, startColor, endColor, 0, 10, w - 3, 1, 2, colEnd);
            }
         }
      }

   }

   public final Insets getBorderInsets(Component c) {
      return new Insets(1, 3, 3, 3);
   }

   public final boolean isBorderOpaque() {
      return false;
   }
}
