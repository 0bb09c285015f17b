/*
 * Replaces the spinner's arrow buttons with two hand-painted, unfocusable buttons, each wired to a
 * listener that moves the spinner to its next or previous value. Both draw a small triangle in the
 * foreground color from LCProperties, or the disabled color when disabled. Each also draws two
 * edges in the border color, which switches to the highlight color while the spinner's text field
 * has highlighted focus. LCSpinner repaints on field focus changes so that switch shows.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSpinnerUI;

/**
 * Painting details for the spinner button pairs.
 *
 *
 */
class LCSpinnerUI extends BasicSpinnerUI {
   final LCProperties properties;
   /**
    * The spinner whose text field sets the edge color and whose value the listeners change.
    */
   final LCSpinner spinner;

   LCSpinnerUI(final LCSpinner spinner, final LCProperties props) {
      this.spinner = spinner;
      properties = props;
   }

   /**
    * The down button steps back through PreviousValueListener.
    */
   protected Component createPreviousButton() {
      SpinnerDownButton button = new SpinnerDownButton();
      button.addActionListener(new PreviousValueListener(this));
      return button;
   }

   /**
    * The up button steps forward through NextValueListener.
    */
   protected Component createNextButton() {
      SpinnerUpButton button = new SpinnerUpButton();
      button.addActionListener(new NextValueListener(this));
      return button;
   }

   /**
    * Paint the Down button.
    *
    */
   final class SpinnerDownButton extends JButton {
      private LCSpinnerUI owner;

      SpinnerDownButton() {
         super();
         owner = LCSpinnerUI.this;
         setOpaque(true);
         setBorder(new EmptyBorder(0, 0, 0, 0));
         // Not focusable, so clicking keeps keyboard focus in the text field.
         setFocusable(false);
      }

      public final Dimension getPreferredSize() {
         return new Dimension(12, 8);
      }

      /**
       * Paints directly, bypassing the JButton UI: background, then a downward triangle with rows
       * 5, 3 and 1 pixels wide at y 2, 3 and 4 around x 6, then the bottom and right edges.
       */
      public final void paint(Graphics grphcs) {
         int width = getWidth();
         int height = getHeight();

         // fill the button background
         grphcs.setColor(owner.properties.getColor("UI_EDIT_BG"));
         grphcs.fillRect(0, 0, getWidth(), getHeight());

         Color hilight;
         if (isEnabled()) {
            hilight = owner.properties.getColor("UI_FG");
         } else {
            hilight = owner.properties.getColor("UI_DIS_FG");
         }
         grphcs.setColor(hilight);
         grphcs.drawLine(6, 4, 6, 4);
         grphcs.drawLine(5, 3, 7, 3);
         grphcs.drawLine(4, 2, 8, 2);

         Color rectColor;
         if (GuiUtil.hasHighlightedFocus(owner.spinner.getTextField())) {
            rectColor = GuiUtil.getHighlightBorderColor();
         } else {
            rectColor = owner.properties.getColor("UI_EDITBORDER");
         }

         grphcs.setColor(rectColor);
         grphcs.drawLine(0, height - 1, width - 1, height - 1);
         grphcs.drawLine(width - 1, 0, width - 1, height - 1);
      }
   }

   /**
    * Paint the Up button.
    *
    */
   final class SpinnerUpButton extends JButton {
      private LCSpinnerUI owner;

      SpinnerUpButton() {
         super();
         owner = LCSpinnerUI.this;
         setOpaque(true);
         setBorder(new EmptyBorder(0, 0, 0, 0));
         setFocusable(false);
      }

      public final Dimension getPreferredSize() {
         return new Dimension(12, 8);
      }

      /**
       * Mirrors the down button: the triangle points up, 1 pixel at y 3 widening to 5 pixels at y
       * 5, and the edges drawn are the top and right.
       */
      public final void paint(Graphics grphcs) {
         int width = getWidth();
         int height = getHeight();

         // fill the button background
         grphcs.setColor(owner.properties.getColor("UI_EDIT_BG"));
         grphcs.fillRect(0, 0, getWidth(), getHeight());

         Color hilight;
         if (isEnabled()) {
            hilight = owner.properties.getColor("UI_FG");
         } else {
            hilight = owner.properties.getColor("UI_DIS_FG");
         }
         grphcs.setColor(hilight);
         grphcs.drawLine(6, 3, 6, 3);
         grphcs.drawLine(5, 4, 7, 4);
         grphcs.drawLine(4, 5, 8, 5);

         Color rectColor;
         if (GuiUtil.hasHighlightedFocus(owner.spinner.getTextField())) {
            rectColor = GuiUtil.getHighlightBorderColor();
         } else {
            rectColor = owner.properties.getColor("UI_EDITBORDER");
         }

         grphcs.setColor(rectColor);
         grphcs.drawLine(0, 0, width - 1, 0);
         grphcs.drawLine(width - 1, 0, width - 1, height - 1);
      }
   }
}
