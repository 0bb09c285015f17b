/*
 * Builds a composite slider: a minus button, a JSlider with a custom painted UI, and a plus
 * button, laid out West, Center and East in one non-opaque panel. Each button click moves the
 * bar's value by the bar's minor tick spacing. LCSliderUI takes its colors from the shared
 * LCProperties instance. It sizes the horizontal thumb from the enclosing panel's height, so the
 * bar draws as one strip running between the buttons. LCSliderButtonBorder paints each button's
 * edge that faces the bar, using the same colors.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Define what a slider is.
 *
 */
public class LCSlider extends JPanel {
   /**
    * the button to the left of the slider bar that decreases the value.
    */
   private CommonButton decreaseButton;

   /**
    * the button to the right of the slider bar that increases the value.
    */
   private CommonButton increaseButton;

   /**
    * the slider bar to drag.
    */
   LCSliderBar sliderBar;

   /**
    * The buttons' listeners read the sliderBar field only when clicked, so the bar can be created
    * after them.
    */
   public LCSlider(int orientation, int min, int max, int value) {
      setLayout(new BorderLayout(0, 0));
      setOpaque(false);

      decreaseButton = new CommonButton(ResourceManager.minusStateIcon);
      decreaseButton.addActionListener(new ActionListener() {
         public final void actionPerformed(ActionEvent actionevent) {
            // Steps down by the minor tick spacing. With JSlider's default spacing of 0 the click
            // leaves the value unchanged. The model clamps a result below the minimum: value 2,
            // spacing 5, minimum 0 gives 0.
            sliderBar.setValue(sliderBar.getValue() - sliderBar.getMinorTickSpacing());
         }
      });
      // Initial size only; calling setPreferredSize on the panel replaces it with a size derived
      // from the panel height.
      decreaseButton.setPreferredSize(new Dimension(30, 20));
      // true selects the left-hand variant, whose outline stays open on its right side toward the
      // bar.
      decreaseButton.setBorder(new LCSliderButtonBorder(true));

      increaseButton = new CommonButton(ResourceManager.plusStateIcon);
      increaseButton.addActionListener(new ActionListener() {
         public final void actionPerformed(ActionEvent actionevent) {
            // Mirrors the minus button by stepping up by the minor tick spacing; the model clamps
            // a result above the maximum to the maximum.
            sliderBar.setValue(sliderBar.getValue() + sliderBar.getMinorTickSpacing());
         }
      });
      increaseButton.setPreferredSize(new Dimension(30, 20));
      // false selects the right-hand variant, open on its left side toward the bar.
      increaseButton.setBorder(new LCSliderButtonBorder(false));

      sliderBar = new LCSliderBar(orientation, min, max, value);
      // BorderLayout gives the bar all the width left between the two buttons' preferred widths.
      add(decreaseButton, "West");
      add(sliderBar, "Center");
      add(increaseButton, "East");
   }

   /**
    * Keeps the buttons 3 pixels shorter than the panel and as wide as they are tall, with a
    * 10-pixel floor on width only. Height 20 gives 17x17 buttons; height 8 gives 10x5. prefSize
    * must be non-null.
    */
   public void setPreferredSize(Dimension prefSize) {
      super.setPreferredSize(prefSize);
      decreaseButton.setPreferredSize(new Dimension(Math.max(10, prefSize.height - 3), prefSize.height - 3));
      increaseButton.setPreferredSize(new Dimension(Math.max(10, prefSize.height - 3), prefSize.height - 3));
   }

   /**
    * Get the slider bar that is draggable.
    *
    * @return the slider bar.
    */
   public JSlider getSliderBar() {
      // Returned as a plain JSlider so callers can set ticks, listeners and values on it directly.
      return sliderBar;
   }

   /**
    * Every constructor records the enclosing panel, builds an LCSliderUI bound to it and runs
    * configure, because the UI reads the panel's size for thumb and track geometry.
    */
   final class LCSliderBar extends JSlider {
      private LCSliderUI ui;
      private LCSlider owner;

      public LCSliderBar() {
         super();
         owner = LCSlider.this;
         ui = owner.new LCSliderUI(this);
         configure();
      }

      public LCSliderBar(int orientation) {
         super(orientation);
         owner = LCSlider.this;
         this.ui = owner.new LCSliderUI(this);
         configure();
      }

      public LCSliderBar(int min, int max) {
         super(min, max);
         owner = LCSlider.this;
         ui = owner.new LCSliderUI(this);
         configure();
      }

      public LCSliderBar(int min, int max, int value) {
         super(min, max, value);
         owner = LCSlider.this;
         ui = owner.new LCSliderUI(this);
         configure();
      }

      public LCSliderBar(int orientation, int min, int max, int value) {
         super(orientation, min, max, value);
         owner = LCSlider.this;
         ui = owner.new LCSliderUI(this);
         configure();
      }

      public LCSliderBar(BoundedRangeModel brm) {
         super(brm);
         owner = LCSlider.this;
         ui = owner.new LCSliderUI(this);
         configure();
      }

      /**
       * Replaces the UI that the JSlider constructor installed. The empty border removes insets so
       * thumb and track reach the bar's edges. Non-opacity lets whatever lies behind the bar show
       * through.
       */
      private void configure() {
         setUI(ui);
         setBorder(new EmptyBorder(0, 0, 0, 0));
         setOpaque(false);
      }
   }

   /**
    * Painting details for the slider bar.
    */
   class LCSliderUI extends BasicSliderUI {
      /**
       * Color source for every paint method of this UI, fetched once per instance.
       */
      private LCProperties properties;
      private LCSlider owner;

      private LCSliderUI(JSlider slider) {
         super(slider);
         properties = LCProperties.getInstance();
         owner = LCSlider.this;
      }

      /**
       * A horizontal thumb gets two vertical gradients. The top half fades from the base color
       * brightened by 150 down to the base brightened by 50. The bottom half runs from the base
       * color at mid-height to the base brightened by 50 at the bottom, and an outline is drawn
       * last. The halves start at rows 0 and height/2, which match the rectangle because
       * calculateThumbLocation pins thumbRect.y to 0: height 20 fills rows 0-9 and 10-19.
       */
      public void paintThumb(Graphics gr) {
         Graphics2D g = (Graphics2D) gr;
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_ON);
         g.setColor(properties.getColor("UI_SPLITTER_BG"));
         if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
            final GradientPaint gPaint = new GradientPaint(0, (thumbRect.height / 2),
                  properties.getColor("UI_SPLITTER_BG"),
                  0, thumbRect.height,
                  GuiUtil.brighten(properties.getColor("UI_SPLITTER_BG"), 50), false);
            // Saved and restored after the fills so the gradient does not carry over into the
            // outline or later painting.
            Paint currentPaint = g.getPaint();
            g.setPaint(gPaint);

            // paint the bottom half of the thumb
            g.fillRect(thumbRect.x + 1, (thumbRect.height / 2), thumbRect.width - 2, (thumbRect.height / 2));
            g.setPaint(new GradientPaint(0, thumbRect.y,
                  GuiUtil.brighten(properties.getColor("UI_SPLITTER_BG"), 150),
                  0, (thumbRect.height / 2),
                  GuiUtil.brighten(properties.getColor("UI_SPLITTER_BG"), 50), false));
            // paint the top half of the thumb
            g.fillRect(thumbRect.x + 1, thumbRect.y, thumbRect.width - 2, (thumbRect.height / 2));
            g.setPaint(currentPaint);
            gr.setColor(properties.getColor("UI_EDITBORDER"));
            g.drawRect(thumbRect.x + 1, thumbRect.y, thumbRect.width - 2, thumbRect.height - 2);
         } else {
            // A vertical thumb uses a flat fill in the base color set before the branch, with no
            // gradient.
            g.fillRect(thumbRect.x, thumbRect.y, thumbRect.width - 1, thumbRect.height);
            gr.setColor(properties.getColor("UI_EDITBORDER"));
            g.drawRect(thumbRect.x, thumbRect.y, thumbRect.width - 1, thumbRect.height);
         }
      }

      /**
       * Makes the thumb span the slider's cross size and 9 pixels long along the track.
       */
      protected void calculateThumbSize() {
         super.calculateThumbSize();
         // Both sizes overwrite the superclass result; for a horizontal bar the height comes from
         // the enclosing panel, not from the bar.
         if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
            thumbRect.height = owner.getHeight();
            thumbRect.width = 9;
         } else {
            thumbRect.width = slider.getWidth();
            thumbRect.height = 9;
         }
      }

      /**
       * Fills and outlines the full width of the enclosing panel rather than trackRect's width, so
       * the strip runs under the whole bar. The outline starts at x -1 and ends past the bar's
       * right side, so only its top and bottom lines are visible.
       */
      public void paintTrack(Graphics gr) {
         Rectangle trackbounds = trackRect;
         gr.setColor(properties.getColor("UI_SPLITTER_BG"));
         gr.fillRect(0, trackbounds.y, owner.getWidth(), trackbounds.height - 1);
         gr.setColor(properties.getColor("UI_EDITBORDER"));
         gr.drawRect(-1, trackbounds.y, owner.getWidth() + 2, trackbounds.height - 1);
      }

      /**
       * The cross size comes from the thumb, so this relies on BasicSliderUI sizing the thumb
       * first. A thumb 20 high gives a horizontal track at content y + 1, 17 high. Along the
       * track, trackBuffer is removed at both ends; the shift doubles it.
       */
      protected void calculateTrackRect() {
         if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
            trackRect.x = contentRect.x + trackBuffer;
            trackRect.y = contentRect.y + 1;
            trackRect.width = contentRect.width - (trackBuffer << 1);
            trackRect.height = thumbRect.height - 3;
         } else {
            trackRect.x = contentRect.x + 1;
            trackRect.y = contentRect.y + trackBuffer;
            trackRect.width = thumbRect.width - 3;
            trackRect.height = contentRect.height - (trackBuffer << 1);
         }
      }

      /**
       * Draws minor ticks, then major ticks, stepping from the minimum while the value stays at or
       * below the maximum, so an overshooting last step is dropped. For example, min 0, max 10 and
       * spacing 3 draw at 0, 3, 6 and 9. A spacing of 0 or less skips that pass. The translate to
       * tickRect's cross offset is undone at the end so later painting keeps its coordinates.
       */
      public void paintTicks(Graphics gr) {
         Rectangle tickbounds = tickRect;
         gr.setColor(properties.getColor("UI_FG"));
         if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
            gr.translate(0, tickbounds.y);
            int value;
            if (slider.getMinorTickSpacing() > 0) {
               for (value = slider.getMinimum(); value <= slider.getMaximum(); value += slider.getMinorTickSpacing()) {
                  paintMinorTickForHorizSlider(gr, tickbounds, xPositionForValue(value));
               }
            }
            if (slider.getMajorTickSpacing() > 0) {
               for (value = slider.getMinimum(); value <= slider.getMaximum(); value += slider.getMajorTickSpacing()) {
                  paintMajorTickForHorizSlider(gr, tickbounds, xPositionForValue(value));
               }
            }
            gr.translate(0, -tickbounds.y);
         } else {
            gr.translate(tickbounds.x, 0);
            int value;
            if (slider.getMinorTickSpacing() > 0) {
               for (value = slider.getMinimum(); value <= slider.getMaximum(); value += slider.getMinorTickSpacing()) {
                  paintMinorTickForVertSlider(gr, tickbounds, yPositionForValue(value));
               }
            }
            if (slider.getMajorTickSpacing() > 0) {
               for (value = slider.getMinimum(); value <= slider.getMaximum(); value += slider.getMajorTickSpacing()) {
                  paintMajorTickForVertSlider(gr, tickbounds, yPositionForValue(value));
               }
            }
            gr.translate(-tickbounds.x, 0);
         }
      }

      /**
       * Left empty so no focus rectangle is drawn around the bar.
       */
      public void paintFocus(Graphics grphcs) {
         // do nothing
      }

      /**
       * Coordinates are relative to tickRect after the translate in paintTicks; the line leaves 3
       * pixels free at each end.
       */
      protected void paintMinorTickForHorizSlider(Graphics g, Rectangle tickBounds, int x) {
         g.drawLine(x, 3, x, tickBounds.height - 3);
      }

      /**
       * Major ticks are drawn exactly like minor ones.
       */
      protected void paintMajorTickForHorizSlider(Graphics g, Rectangle tickBounds, int x) {
         paintMinorTickForHorizSlider(g, tickBounds, x);
      }

      /**
       * Horizontal ticks sit 2 pixels below the track top, inside the track: track y 1 and height
       * 17 give tick y 3 and length 13. With ticks turned off, the tick area collapses to height
       * 0, one pixel higher. Vertical ticks sit 2 pixels to the right or left of the track's x,
       * depending on component orientation.
       */
      protected void calculateTickRect() {
         super.calculateTickRect();
         if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
            tickRect.y = trackRect.y + 2;
            tickRect.height = getTickLength();
            if (!slider.getPaintTicks()) {
               tickRect.y--;
               tickRect.height = 0;
            }
         } else if (slider.getComponentOrientation().isLeftToRight()) {
            tickRect.x = trackRect.x + 2;
            tickRect.width = getTickLength();
         } else { // right to left
            tickRect.width = getTickLength();
            tickRect.x = trackRect.x - 2;
         }

      }

      /**
       * Tick length follows the track's height, 4 pixels shorter.
       */
      protected int getTickLength() {
         return trackRect.height - 4;
      }

      /**
       * The superclass places the thumb along the track. The cross coordinate is then pinned to 0
       * so the thumb starts at the bar's top or left edge, which the row offsets in paintThumb
       * rely on.
       */
      protected void calculateThumbLocation() {
         super.calculateThumbLocation();
         if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
            thumbRect.y = 0;
         } else {
            thumbRect.x = 0;
         }
      }
   }

   /**
    * Define the specific slider border behavior for the +/- buttons.
    */
   final class LCSliderButtonBorder implements Border {
      private boolean left;
      private LCProperties properties;

      public LCSliderButtonBorder(boolean left) {
         super();
         properties = LCProperties.getInstance();
         this.left = left;
      }

      /**
       * Draws from the button's own origin. A base-color strip and a darker line mark the inner
       * side, then an outline whose inner side falls outside the button leaves that side open. The
       * left button gets its line at x width-2 and an outline from 0 to width+1; the right button
       * gets its line at x 1 and an outline from -1.
       */
      public final void paintBorder(Component comp, Graphics grphcs, int x, int y, int width, int height) {
         Graphics2D g = (Graphics2D) grphcs;
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_ON);
         if (left) {
            g.setColor(properties.getColor("UI_SPLITTER_BG"));
            g.fillRect(width - 2, 1, width, height - 4);
            g.setColor(GuiUtil.darken(properties.getColor("UI_EDITBORDER"), 50));
            g.drawLine(width - 2, 1, width - 2, height - 4);
            g.setColor(properties.getColor("UI_EDITBORDER"));
            g.drawRect(0, 1, width + 1, height - 4);
         } else {
            g.setColor(properties.getColor("UI_SPLITTER_BG"));
            g.fillRect(-1, 1, 2, height - 4);
            g.setColor(GuiUtil.darken(properties.getColor("UI_EDITBORDER"), 50));
            g.drawLine(1, 1, 1, height - 4);
            g.setColor(properties.getColor("UI_EDITBORDER"));
            g.drawRect(-1, 1, width, height - 4);
         }
      }

      /**
       * Leaves 1 pixel at top, 2 at bottom and 1 on the side facing the bar, with none on the
       * outer side.
       */
      public final Insets getBorderInsets(Component comp) {
         if (left) {
            return new Insets(1, 0, 2, 1);
         } else {
            return new Insets(1, 1, 2, 0);
         }
      }

      /**
       * The border does not paint every pixel, so Swing must paint what lies beneath it.
       */
      public final boolean isBorderOpaque() {
         return false;
      }
   }
}
