/*
 * Draws a header cell made of one line of text, which may be split into colored runs parsed from
 * inline color tags, next to an optional icon slot whose image may be an animated strip of frames.
 * Widths and heights come from font metrics plus the icon size, and getCompactWidth keeps the
 * widest width seen until refresh2 clears it. setText parses the tags, stores the tag-free text
 * and asks the parent to lay out again when the width changes enough. setAnimation and the
 * show/hide callbacks add or remove the cell as a 50 ms SynchronizedTimer listener whenever
 * frameEnd is not frameStart + 1, and each tick moves to the next frame and repaints. paintCell
 * and render both go through paintContent; the context decides size, print mode and
 * printer-friendly colors.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

public class SimpleHeaderCell extends HeaderCell
    implements RenderingContext, SynchronizedTimerListener, ComponentListener {
  /**
   * Display pieces in order, either plain Strings or ColoredTextInfo entries. It is null before
   * the first setText and after a malformed tag, and then the text is painted in one color.
   */
  private Collection coloredSegments = null;
  private String text = "";
  /**
   * Icon slot size in pixels. A width of 0 reserves no icon space, and a height of 0 leaves the
   * cell height to the font alone.
   */
  private int iconWidth = 0;
  private int iconHeight = 0;
  /**
   * image and stateImageInfo are exclusive: each setter clears the other one.
   */
  private Image image = null;
  private ResourceManager.StateImageInfo stateImageInfo = null;
  /**
   * Frames are slots iconWidth pixels wide in a horizontal image strip. The shown frames run from
   * frameStart up to frameEnd - 1, so the default range 0..1 is a still image.
   */
  private int frameStart = 0;
  private int frameEnd = 1;
  private int frameIndex = 0;
  LayerObject layerObject = null;
  /**
   * Widest full width seen since the last refresh2; it lets the cell grow but not shrink on each
   * text change.
   */
  private int maxWidth = 0;

  public SimpleHeaderCell(Color color) {
    setForeground(color);
    addCellMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public final void mouseMoved(MouseEvent e) {
        LayerGroup layerGroup;
        // The cursor is updated only when a layer object is attached and its layer belongs to a
        // group.
        if (layerObject != null &&
            ((layerGroup = layerObject.getLayer().getLayerGroup()) != null)) {
          Rectangle bounds = getBounds();
          // Cell-local mouse coordinates are shifted by the cell's origin into the coordinate
          // space of the cell's parent.
          layerGroup.updateCursor((bounds.x + e.getX()), (bounds.y + e.getY()));
        }
      }
    });
  }

  public SimpleHeaderCell(Color color, int iconWidth, int iconHeight) {
    this(color);
    this.iconWidth = iconWidth;
    this.iconHeight = iconHeight;
  }

  @Override
  public int getActualWidth() {
    return getFullWidth(getFontMetrics2(getFont()));
  }

  @Override
  public final int getFullWidth(FontMetrics fontMetrics) {
    int width = 0;
    // An icon reserves its width plus a 2 px gap.
    int iconSpace = (iconWidth == 0) ? 0 : (iconWidth + 2);

    if (text == null || text.length() == 0) {
      width = 0;
    }
    else {
      // The two trailing spaces add padding. Empty or null text gives 0, so an icon-only cell with
      // iconWidth 16 is 18 wide.
      width = fontMetrics.stringWidth(text + "  ");
    }

    return width + iconSpace;
  }

  @Override
  public int getNeededWidth() {
    return getCompactWidth(getFontMetrics2(getFont()));
  }

  @Override
  public final int getCompactWidth(FontMetrics fontMetrics) {
    int temp = getFullWidth(fontMetrics);

    // Example: full widths of 80 and then 60 both return 80 until refresh2 resets the high-water
    // mark.
    if (maxWidth < temp) {
      maxWidth = temp;
    }

    return maxWidth;
  }

  @Override
  public int getNeededHeight() {
    return getHeight(getFontMetrics2(getFont()));
  }

  @Override
  public final int getHeight(FontMetrics fontMetrics) {
    int temp = fontMetrics.getHeight();
    // The cell takes the larger of the font height and the icon height plus 2. With font height 15
    // and icon height 16 it is 18.
    if (temp > (iconHeight + 2))
      return temp;

    return (iconHeight + 2);
  }

  @Override
  public final void refresh2() {
    maxWidth = 0;
  }

  @Override
  public final void paintCell(Graphics g) {
    paintContent(g, this);
  }

  @Override
  public final void render(RenderingContext rc) {
    paintContent(rc.getGraphics(), rc);
  }

  /**
   * The markup is "<color:N>text</color>", where N is an integer passed to new Color(int) as RGB.
   * For example, "A<color:255>B</color>C" gives the pieces "A", a blue "B" and "C", and the stored
   * text becomes "ABC".
   */
  public void setText(String text) {
    if (text != null) {
      coloredSegments = new LinkedList();
      final StringBuffer sb = new StringBuffer(text);

      int start = sb.indexOf("<color:");
      int index = Integer.MAX_VALUE;
      String s = null;
      Color color = null;
      String prefix = "<color:";

      // Each pass keeps the plain text before the tag, reads one tagged run, and then deletes
      // everything through "</color>", so the search starts again at index 0.
      while (start >= 0) {
        if (start > 0) {
          coloredSegments.add(sb.substring(0, start));
        }

        // parse color value
        index = sb.indexOf(">", start + prefix.length());
        // Any malformed tag drops all pieces. text then keeps its raw markup, because the rebuild
        // below is skipped.
        if (index <= 0) {
          coloredSegments = null;
          break;
        }

        s = sb.substring(start + prefix.length(), index);
        if (!CommonUtils.isInteger(s)) {
          coloredSegments = null;
          break;
        }
        color = new Color(CommonUtils.toInt(s, -1));

        // parse text
        start = index;
        index = sb.indexOf("</color>", start);
        if (index <= 0) {
          coloredSegments = null;
          break;
        }

        // The + 1 skips the '>' that closes the opening tag.
        s = sb.substring(start + 1, index);
        coloredSegments.add(new ColoredTextInfo(s, color));

        sb.delete(0, index + "</color>".length());
        start = sb.indexOf("<color:");
      }

      // The rest after the last tag becomes a plain piece. The joined text has no markup, and it
      // is used both to measure and to compare with the old value.
      if (coloredSegments != null) {
        if (sb.length() > 0) {
          coloredSegments.add(sb.toString());
        }

        // rebuild normalized text
        text = "";
        for (Iterator it = coloredSegments.iterator(); it.hasNext();) {
          Object value = it.next();
          text += value.toString();
        }
      }
    }

    if (this.text == null || !this.text.equals(text)) {
      if(isShowing()) {
        // The old width is read before the new text is stored. refresh2 then clears the high-water
        // mark, so tempWidth is the new text's own width.
        int origWidth = getNeededWidth();

        // Set text
        this.text = text;

        final HeaderCell headerCell = this;
        headerCell.refresh2();
        int tempWidth = headerCell.getNeededWidth();
        int difference = getFontMetrics2(getFont()).stringWidth("   ");

        // Layout runs again only when the text grows, or when it shrinks by more than three
        // spaces. If the old width is 100 and "   " is 12, it runs when the new width is above 100
        // or below 88.
        if(tempWidth > origWidth || tempWidth < (origWidth - difference)) {
          Container col = getParent();

          if(col != null && isShowing()) {
            col.doLayout();
          }
        }

        repaint2();
      }
      else {
        // While the cell is not showing, the text is only stored: no layout, no repaint and no
        // maxWidth reset.
        this.text = text;
      }
    }
  }

  public String getText() {
    return text;
  }

  public void setImage(Image img) {
    // A running animation is stopped, and the cell drops back to a still frame 0.
    if (frameStart + 1 != frameEnd && isVisible()) {
      SynchronizedTimer.DEFAULT.removeListener(this);
    }
    frameStart = 0;
    frameEnd = 1;
    frameIndex = 0;

    image = img;
    stateImageInfo = null;
    repaint2();
  }

  public Image getImage() {
    return image;
  }

  public void setStateImageInfo(ResourceManager.StateImageInfo stateImageInfo) {
    if (frameStart + 1 != frameEnd && isVisible()) {
      SynchronizedTimer.DEFAULT.removeListener(this);
    }
    frameStart = 0;
    frameEnd = 1;
    frameIndex = 0;

    image = null;
    this.stateImageInfo = stateImageInfo;
    repaint2();
  }

  public final void setAnimation(ResourceManager.StateImageInfo stateImageInfo, int start, int end) {
    if (frameStart + 1 != frameEnd) {
      // already have an animation running
      if (isVisible()) {
        SynchronizedTimer.DEFAULT.removeListener(this);
      }
    }

    // start <= end is required; the range covers frames start to end - 1.
    Debug.assertTrue(start <= end);
    frameStart = start;
    frameEnd = end;
    frameIndex = frameStart;

    image = null;
    this.stateImageInfo = stateImageInfo;

    repaint2();

    // The timer starts only for a multi-frame range and only while the cell is visible. Otherwise
    // componentShown starts it later.
    if (frameStart + 1 != frameEnd) {
      if (isVisible()) {
        SynchronizedTimer.DEFAULT.addListener(this, 50L);
      }
    }
  }

  public ResourceManager.StateImageInfo getStateImageInfo() {
    return stateImageInfo;
  }

  public void setLayerObject(LayerObject object) {
    this.layerObject = object;
  }

  @Override
  public LayerObject getLayerObject() {
    return layerObject;
  }

  public void onTimerTick() {
    frameIndex++;
    // The index wraps at frameEnd. With start 2 and end 5 the frames go 2, 3, 4, 2, and so on.
    if (frameIndex == frameEnd)
      frameIndex = frameStart;
    repaint2();
  }

  public void componentResized(ComponentEvent e) {}

  public void componentMoved(ComponentEvent e) {}

  /**
   * The show/hide pair adds and removes the 50 ms timer listener under the same range test that
   * setAnimation uses.
   */
  public void componentShown(ComponentEvent e) {
    if (frameStart + 1 != frameEnd)
      SynchronizedTimer.DEFAULT.addListener(this, 50L);
  }

  public void componentHidden(ComponentEvent e) {
    if (frameStart + 1 != frameEnd)
      SynchronizedTimer.DEFAULT.removeListener(this);
  }

  /**
   * When the cell acts as its own context for screen painting, it is never printing. This keeps
   * the selection highlight and the normal colors.
   */
  public boolean isPrinting() {
    return false;
  }

  public boolean isPrinterFriendly() {
    return false;
  }

  private void paintContent(Graphics g, RenderingContext rc) {
    super.paintCell(g);

    FontMetrics fontMetrics = g.getFontMetrics();
    int height = rc.getSize().height;
    int width = rc.getSize().width;
    boolean isPrinterFriendly = rc.isPrinting() && rc.isPrinterFriendly();
    // In printer-friendly output the background is white and the text is black. On screen, a
    // selected cell uses the layer's highlight color.
    Color background = isPrinterFriendly ? PrintUtils.white : getBackground();

    if (rc.isPrinting()) {
      g.setColor(background);
    }
    else {
      g.setColor(isSelected() ? getLayer().getHighlightColor() : background);
    }

    g.fillRect(0, 0, width, height);

    // Text starts half a '0' width in from the left, plus iconWidth + 1 when there is an icon. y
    // centers the line: with height 20, font height 14 and ascent 11, y = 11 + 3 = 14.
    int x = fontMetrics.charWidth('0') / 2;
    int y = fontMetrics.getAscent() + (height - fontMetrics.getHeight()) / 2;

    if (iconWidth != 0) {
      x += (iconWidth + 1);
    }


    final Graphics2D g2d = (Graphics2D) g;
    // The text anti-aliasing hint is saved here and restored after the text is drawn, so later
    // painting on the same Graphics is not affected.
    final Object hint = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
    GuiUtil.setActiveTextAntialiasing(g2d);

    final Color color = isPrinterFriendly ? PrintUtils.black : getForeground();
    g2d.setColor(color);

    // Colored runs are not used in printer-friendly mode. Each piece is drawn at the running x and
    // then moves it on by its own width; plain pieces use the base color.
    if (!isPrinterFriendly && coloredSegments != null && coloredSegments.size() > 0) {
      int xx = x;
      Color areaColor = null;
      for (Iterator it = coloredSegments.iterator(); it.hasNext();) {
        Object o = it.next();
        areaColor = (o instanceof ColoredTextInfo ? ((ColoredTextInfo) o).color : color);
        g2d.setColor(areaColor);
        String s = o.toString();
        g2d.drawString(s, xx, y);
        xx += SwingUtilities.computeStringWidth(fontMetrics, s);
      }

      g2d.setColor(color);
    }
    else {
      g2d.drawString(text, x, y);
    }

    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, hint);

    // Draw the image if possible
    y = (height - iconHeight) / 2;

    Image img = null;

    if (image != null) {
      img = image;
    }
    else if (stateImageInfo != null) {
      // The dark or bright variant is chosen by testing whether the background, darkened by 40,
      // counts as dark.
      img = GuiUtil.isDarkColor(GuiUtil.darken(background, 40)) ?
          stateImageInfo.darkImage : stateImageInfo.brightImage;
    }

    if (img == null) {
      // With no image, an empty sunken frame marks the icon slot, but only if the slot has both a
      // width and a height.
      if ((iconHeight == 0) || (iconWidth == 0))
        return;

      g.draw3DRect(1, y, iconWidth - 1, iconHeight - 1, false);
    }
    else {
      // The source x picks the frame from the strip. With iconWidth 16 and frameIndex 3 it copies
      // strip columns 48 to 64. Printing always uses frameStart.
      x = iconWidth * (!rc.isPrinting() ? frameIndex : frameStart);

      g.drawImage(img, 1, y, iconWidth + 1, y + iconHeight,
                  x, 0, x + iconWidth, iconHeight,
                  background, this);
    }
  }

  /**
   * toString returns the run's text, so the mixed piece list can be joined and drawn the same way
   * as plain Strings.
   */
  final class ColoredTextInfo {
    private String text;
    Color color;

    private ColoredTextInfo(String text, Color color) {
      this.text = text;
      this.color = color;
    }

    @Override
    public final String toString() {
      return text;
    }
  }
}
