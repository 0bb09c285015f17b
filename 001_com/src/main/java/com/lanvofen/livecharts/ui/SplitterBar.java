/*
 * Turns a Swing panel into a draggable divider between two sibling components, and relies on the
 * parent holding exactly left, bar and right at child indices 0, 1 and 2. While the user drags, a
 * dark JWindow follows the mouse. On release the bar moves by the drag offset, hides a side pushed
 * against the edge, and re-shows sides of other splitters under the same parent that are no longer
 * at an edge. The static SplitterLayout.activeSplitter is shared by all bars so that only one bar
 * handles a drag at a time. collapseSide and restoreRatio place the bar from a left-to-right ratio
 * and keep the earlier ratio in prevRatio, and painting switches to print colors while print runs.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * Use this to divide the parent components of the current component. Splitter bars divide components horizontally or vertically
 */
public class SplitterBar extends JPanel implements PrinterFriendlyComponent {
  // cursors
  private static Cursor verticalCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
  /**
   * Cursors are static and shared by every bar; horizontal bars get the east-resize cursor and
   * vertical bars the north-resize cursor.
   */
  private static Cursor horizontalCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
  private static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

  /**
   * Thickness of the bar in pixels; it drives the preferred size, the position math in
   * moveSplitTo, the edge tests on release and where the dots are placed.
   */
  protected int splitterWidth = 10;

  /** Horizontal or Vertical orientation **/
  private int orientation = SplitterLayout.VERTICAL;

  /**
   * The panel background is set from this at construction, but paint fills with the current value,
   * so a later setter call takes effect on the next repaint.
   */
  private Color backgroundColor = Color.WHITE;
  private Color sliderColor = Color.BLACK;
  private Color disabledSliderColor = Color.GRAY;

  /** only enabled splitters can be moved **/
  private boolean enabled = true;
  /** indicates this splitter bar is movable. if movable = false, the splitter is static **/
  private boolean movable = true;
  /** indicates this splitter bar should draw drag dots on itself **/
  private boolean drawDragDots = false;

  /**
   * True from the first drag event, when the drag window is created, until the release disposes
   * it.
   */
  private boolean dragWindowVisible = false;
  /**
   * Set by collapseSide and restoreRatio so that drags and the release are ignored until the next
   * mouse press clears it.
   */
  private boolean locked = false;

  // used during restoreRatio or collapseSide
  private double prevRatio = -3.0;

  /**
   * Bounds at the start of a drag; applyDragOffset compares the new position with it to tell which
   * way the bar moved.
   */
  private Rectangle originalBounds = null;
  private JWindow dragWindow;

  private int leftWeight = 1;
  private int rightWeight = 1;
  /**
   * 0 means the left side is collapsed, -1 means the right side is collapsed, and any positive
   * value is left size divided by right size.
   */
  private double sizeRatio = 1.0;
  /**
   * True only while print is running, so paint and drawDot pick the print colors when
   * printerFriendly is also set.
   */
  private boolean printing = false;
  private boolean printerFriendly = false;

  public SplitterBar() {
    setBackground(backgroundColor);
    addMouseMotionListener(new MouseMotionAdapter() {
      public final void mouseMoved(MouseEvent e) {
        handleMouseMoved(e);
      }

      public final void mouseDragged(MouseEvent e) {
        // Drags with the right mouse button held are ignored.
        if ( (e.getModifiers() & InputEvent.BUTTON3_MASK) == 0) {
          SplitterBar.this.handleMouseDragged(e);
        }
      }
    });

    MouseAdapter adapter = new MouseAdapter() {
      public final void mouseEntered(MouseEvent e) {
        handleMouseEntered(e);
      }

      public final void mouseExited(MouseEvent e) {
        handleMouseExited();
      }

      public final void mouseReleased(MouseEvent e) {
        handleMouseReleased(e);
      }

      public final void mousePressed(MouseEvent e) {
        handleMousePressed();
      }
    };

    addMouseListener(adapter);
    GuiUtil.initComponent(this);
  }

  /**
   * Constructs a new splitter bar with the given relative weights of its two sides.
   *
   * @param leftWeight
   *        determines the leftmost components percentage of the total width
   * @param rightWeight
   *        determines the rightmost components percentage of the total width
   */
  public SplitterBar(int leftWeight, int rightWeight) {
    this();
    // The fields are clamped to at least 1, but the ratio tests below use the arguments as given:
    // (1, 20000) gives sizeRatio 0 because 10000 <= 20000, (20000, 1) gives -1, and (3, 2) gives
    // 1.5.
    this.leftWeight = (leftWeight > 0) ? leftWeight : 1;
    this.rightWeight = (rightWeight > 0) ? rightWeight : 1;
    if (leftWeight * 10000 <= rightWeight) {
      sizeRatio = 0;
    } else if (leftWeight >= rightWeight * 10000) {
      sizeRatio = -1; // only one expanded
    } else {
      sizeRatio = ( (double) leftWeight) / rightWeight;
    }

  }

  public final void layoutComponents(Container parent, Component left,
      Component right) {
    if (parent == null) {
      return;
    }
    // Adding in this order puts left, bar and right at indices 0, 1 and 2, which moveSplitTo,
    // getSizeRatio and applyDragOffset rely on; each weight is passed as the string constraint of
    // its side. With only one side, that side is added alone and no bar is added.
    if (left != null && right != null) {
      final int l = leftWeight;
      final int r = rightWeight;
      parent.add(String.valueOf(l), left);
      parent.add(this);
      parent.add(String.valueOf(r), right);
    } else if (left != null) {
      parent.add(left);
    } else if (right != null) {
      parent.add(right);
    }
  }

  /**
   * Sets the cursor to match the splitter direction, or the default cursor
   * if the bar cannot be moved.
   */
  private void setAppropriateCursor(MouseEvent e) {
    setCursor( (enabled && movable)
              ? (isHorizontal()
                 ? horizontalCursor : verticalCursor)
              : defaultCursor);
  }

  /**
   * Handle the mouse hovering over us.
   */
  public final void handleMouseMoved(MouseEvent e) {
    setAppropriateCursor(e);
  }

  public final void handleMousePressed() {
    locked = false;
  }

  /**
   * Collapses one side completely. The argument determines which side is
   * collapsed, left or right.
   * @param sideToCollapse if true, collapse left side, if false collapse right side.
   */
  public final void collapseSide(boolean sideToCollapse) {
    // Both branches save the current ratio so restoreRatio can bring it back, lock the bar against
    // drags, and put the bar at the far edge: weights (0, 1) put it at 0 and hide the left side,
    // while (1, 0) put it at the far end and hide the right side.
    if (sideToCollapse) {
      locked = true;
      setCursor(defaultCursor);
      prevRatio = getSizeRatio();
      moveSplitTo(0, 1);
    } else {
      locked = true;
      setCursor(defaultCursor);
      prevRatio = getSizeRatio();
      moveSplitTo(1, 0);
    }
  }

  /**
   * Restore components to proportions before collapse or movement by mouse.
   */
  public final void restoreRatio() {
    // A prevRatio above 0 is used once and then reset to the -3.0 sentinel. A saved 0 or -1 (a
    // side that was already collapsed) falls through to sizeRatio, and a sizeRatio of 0 or below
    // becomes 1.0, an even split.
    if (prevRatio > 0) {
      applyRatio(prevRatio);
      prevRatio = -3.0;
    } else {
      if (sizeRatio <= 0) {
        sizeRatio = 1.0;
      }
      applyRatio(sizeRatio);
    }
    locked = true;
    setCursor(defaultCursor);
    invalidate();
    // Needs a parent; clearing activeSplitter releases any drag this bar had claimed.
    getParent().validate();
    SplitterLayout.activeSplitter = null;
  }

  /**
   * Set the components relative weight in relation to it's neighbors
   */
  private void applyRatio(double ratio) {
    // A ratio is scaled to a weight pair out of 1000, so 1.5 becomes moveSplitTo(1500, 1000).
    // Negative values other than -1, such as the -3.0 sentinel, leave the bar where it is.
    if (ratio == 0) {
      moveSplitTo(0, 1);
    } else if (ratio == -1) {
      moveSplitTo(1, 0);
    } else if (ratio > 0) {
      moveSplitTo( (int) (ratio * 1000), 1000);
    }
  }

  /**
   * This method is responsible for moving the location of a split bar.
   */
  private void moveSplitTo(int leftWt, int rightWt) {

    final Container parent;
    if ( (parent = getParent()) == null) { // panel not laid out yet.
      return;
    }

    // The bar is placed at leftWt / (leftWt + rightWt) of the free length, which is the parent
    // extent minus the bar thickness. Example: a width of 510, a thickness of 10 and weights
    // 1500:1000 give 1500 * 500 / 2500 = 300.
    if (isHorizontal()) {
      final int xPos = (int) ( (leftWt * 1.0 * (parent.getWidth() - splitterWidth)) /
          (rightWt + leftWt));
      setLocation(xPos, 0);
    } else {
      final int yPos = (int) ( (leftWt * 1.0 * (parent.getHeight() - splitterWidth)) /
          (rightWt + leftWt));
      setLocation(0, yPos);
    }
    // Take into account invisible panels
    final int componentCount = parent.getComponentCount();
    // With the usual three children, a side whose weight is 0 is hidden and the other side is
    // shown again.
    if (componentCount == 3) {
      parent.getComponent(0).setVisible(leftWt != 0);
      parent.getComponent(1).setVisible(true);
      parent.getComponent(2).setVisible(rightWt != 0);
    }
    parent.validate();
    parent.invalidate();
  }

  /**
   * Move this splitter bar to a new location relative to the split panel
   */
  public void setLocation(final int x, final int y) {
    super.setLocation(x, y);
  }

  /**
   * @return the current ratio between left and right. returns 0 if left
   * completely collapsed. returns -1 if right completely collapsed. return
   * a ratio of left to right.
   */
  public double getSizeRatio() {

    final Container parent;
    // -3.0 is returned as a sentinel when there is no parent or when the parent has fewer than
    // three children.
    if ( (parent = getParent()) == null) { // panel not laid out yet.
      return -3.0;
    }

    final int componentCount = parent.getComponentCount();
    if (componentCount < 3) {
      return -3.0;
    }

    final Component leftside = parent.getComponent(0);
    final Component rightside = parent.getComponent(2);

    if (leftside == null || rightside == null) {
      return -3.0;
    }
    // Width is measured when the bar is horizontal and height in every other case. A side counts
    // as absent when it is hidden or has zero size.
    final double leftSize = isHorizontal() ? leftside.getWidth() : leftside.getHeight();
    final double rightSize = isHorizontal() ? rightside.getWidth() : rightside.getHeight();
    // If both sides are absent, the stored sizeRatio is returned. Left present and right absent
    // gives -1, left absent gives 0, and otherwise the result is left over right, for example 300
    // / 200 = 1.5.
    if ( (!leftside.isVisible() || leftSize == 0) &&
        (!rightside.isVisible() || rightSize == 0)) {
      return sizeRatio;
    } else if (leftside.isVisible() && leftSize != 0) {
      if (!rightside.isVisible() || rightSize == 0) {
        return -1;
      }
      return leftSize / rightSize;
    } else {
      return 0;
    }
  }

  public int getOrientation() {
    return orientation;
  }

  /**
   * Handle mouse dragging on the splitter bar.
   */
  public void handleMouseDragged(MouseEvent e) {
    // The first enabled, movable, unlocked bar to be dragged claims activeSplitter, and any other
    // bar's drags are ignored until it is cleared on release or restore.
    if (!enabled || !movable || locked) {
      return;
    } else if (SplitterLayout.activeSplitter == null) {
      SplitterLayout.activeSplitter = this;
    } else if (SplitterLayout.activeSplitter != this) {
      return;
    }

    Component parent = getParent();
    final Point parentLocation = parent.getLocationOnScreen();
    Component window = parent;
    // The drag window is owned by the topmost ancestor, which must be a Frame or the cast below
    // throws a ClassCastException.
    while (window.getParent() != null) {
      window = window.getParent();
    }
    // Only the first drag event of a gesture records originalBounds and creates the window; later
    // events only move it.
    if (!dragWindowVisible) {
      originalBounds = getBounds();
      dragWindow = new JWindow( (Frame) window);
      dragWindow.getContentPane().setBackground(getBackground().darker());
    }

    parent = getParent();
    final Dimension parentSize = parent.getSize();
    final Point splitBarLocation = getLocationOnScreen();
    final Insets insets = ((Container) parent).getInsets();
    // For a vertical bar the parent width loses the left and right insets; otherwise the parent
    // height loses the top and bottom insets.
    if (isVertical()) {
      parentSize.width -= (insets.right + insets.left);
    } else {
      parentSize.height -= (insets.top + insets.bottom);
    }
    final Rectangle bounds = getBounds();

    // Mouse coordinates are relative to the bar, so the ghost sits at the bar's screen position
    // plus the pointer offset along the split axis. Example: a bar at screen x 400 with the
    // pointer at x = -50 puts the ghost at 350.
    int xpos = splitBarLocation.x + (isHorizontal() ? getXOffset(e.getX()) : 0);
    int ypos = splitBarLocation.y + (isVertical() ? getYOffset(e.getY()) : 0);

    // Ensure that the drag window stays within the parent's bounds
    if (xpos < parentLocation.x + insets.left) {
      xpos = parentLocation.x + insets.left;
    } else if (isHorizontal() &&
               (xpos > parentLocation.x + parentSize.width -
                bounds.width)) {
      xpos = parentLocation.x + parentSize.width - bounds.width;
    }
    if (ypos < parentLocation.y + insets.top) {
      ypos = parentLocation.y + insets.top;
    } else if (isVertical() &&
               (ypos > (parentLocation.y + parentSize.height - bounds.height))) {
      ypos = parentLocation.y + parentSize.height - bounds.height;
    }

    // The ghost keeps the bar's thickness along the split axis and spans the parent's reduced size
    // across it.
    dragWindow.setBounds(xpos, ypos,
                         isHorizontal() ? bounds.width : parentSize.width,
                         isVertical() ? bounds.height : parentSize.height);

    if (!dragWindowVisible) {
      dragWindow.setVisible(true);
      dragWindowVisible = true;
    }
  }

  final void handleMouseEntered(MouseEvent e) {
    if (SplitterLayout.activeSplitter != null) { // Don't change anything during slider move.
      return;
    }
    setAppropriateCursor(e);
    invalidate();
    validate();
    repaint();
  }

  final void handleMouseExited() {
    if (SplitterLayout.activeSplitter != null) { // Don't change anything during slider move.
      return;
    }
    setCursor(defaultCursor);
    invalidate();
    validate();
    repaint();
  }

  protected final void handleMouseReleased(MouseEvent e) {
    if (locked) {
      return;
    }
    if (dragWindowVisible) {
      // Only the bar that owns the drag finishes it. The release point, relative to the bar, is
      // applied as the move offset.
      if (SplitterLayout.activeSplitter != this) {
        return;
      }
      SplitterLayout.activeSplitter = null;
      dragWindow.setVisible(false);
      dragWindow.dispose();
      dragWindow = null;
      dragWindowVisible = false;
      applyDragOffset(e.getX(), e.getY());
      setCursor(defaultCursor);
      invalidate();
      getParent().validate();

      // Every SplitterBar found under this bar's parent by GuiUtil.collectDescendantsOfClass is
      // checked, except this one. If another bar with a three-child parent is no longer flush with
      // an edge, one hidden side next to it is shown again; the else-if shows at most one side per
      // bar.
      final Collection<SplitterBar> splitters = new ArrayList<SplitterBar>();
      GuiUtil.collectDescendantsOfClass(getParent(), SplitterBar.class, splitters);
      Iterator iter = splitters.iterator();
      while (iter.hasNext()) {
        final SplitterBar sb = (SplitterBar) iter.next();
        if (sb != this) {
          final Container splitterBarParent = sb.getParent();
          if (splitterBarParent.getComponentCount() == 3) {
            final Dimension s = splitterBarParent.getSize();
            final Rectangle b = sb.getBounds();
            final Component left = splitterBarParent.getComponent(0);
            final Component right = splitterBarParent.getComponent(2);
            // A bar that is not vertical, or whose parent is no taller than its thickness, is
            // tested on x, and only when the parent is wider than the thickness; otherwise it is
            // tested on y.
            if (!sb.isVertical() || s.height <= sb.splitterWidth) {
              if (s.width > sb.splitterWidth) {
                if (b.x > 0 && !left.isVisible()) {
                  left.setVisible(true);
                } else if (b.x < s.width - sb.splitterWidth &&
                           !right.isVisible()) {
                  right.setVisible(true);
                }
              }
            } else {
              if (b.y > 0 && left.isVisible() == false) {
                left.setVisible(true);
              } else if (b.y < s.height - sb.splitterWidth &&
                         right.isVisible() == false) {
                right.setVisible(true);
              }
            }
          }
        }
      }
      SplitterLayout.activeSplitter = null;
    }
  }

  /**
   * Moves the bar by the given drag offset and hides a side when the bar is
   * pushed to the edge of its parent.
   */
  public void applyDragOffset(int xOffset, int yOffset) {
    final SplitterBar splitBar = this;

    final Rectangle bounds = splitBar.getBounds();
    // The offsets go through getXOffset and getYOffset so subclasses can adjust them; only the
    // axis that matches the orientation moves.
    bounds.x += (isHorizontal()) ? splitBar.getXOffset(xOffset) : 0;
    bounds.y += splitBar.isVertical() ? splitBar.getYOffset(yOffset) : 0;

    final Rectangle b = new Rectangle(bounds);
    splitBar.setLocation(b.x, b.y);

    final boolean moved = !(b.x == bounds.x && b.y == bounds.y);
    final SplitterBar sb = splitBar;
    final Rectangle r = sb.getBounds();
    final Container parent = sb.getParent();
    final Insets insets = parent.getInsets();
    final Rectangle parentBounds = parent.getBounds();

    final int componentCount = parent.getComponentCount();
    if (componentCount == 3) {
      final Component leftside = parent.getComponent(0);
      final Component rightside = parent.getComponent(2);
      final Point loc = sb.getLocation();
      // The new position is compared with originalBounds, so this needs a drag to have started.
      // Any orientation other than vertical uses the x branch.
      if (sb.isVertical()) {
        if (r.y < sb.originalBounds.y) {
          // A bar moved up to or past the top inset hides the left side and is pulled back onto
          // the inset: r.y = -20 with a top inset of 0 gives shift -20 and a new y of 0. The
          // opposite side is always re-shown.
          if (r.y <= insets.top) {
            leftside.setVisible(false);
            final int shift = r.y - insets.top;
            sb.setLocation(new Point(loc.x, loc.y - shift));
          }
          rightside.setVisible(true);
        } else if (r.y > sb.originalBounds.y) {
          // A bar moved down until its bottom edge reaches the parent height minus the bottom
          // inset hides the right side and is pulled back flush: a height of 300, a bar of 10 and
          // r.y = 295 give shift 5 and a new y of 290.
          if (r.y + r.height >=
              parentBounds.height - insets.bottom) {
            rightside.setVisible(false);
            final int shift = r.y + r.height -
                (parentBounds.height - insets.bottom);
            sb.setLocation(loc.x, loc.y - shift);
          }
          leftside.setVisible(true);
        }
      } else if (r.x < sb.originalBounds.x) {
        if (r.x <= insets.left) {
          leftside.setVisible(false);
          final int shift = r.x - insets.left;
          sb.setLocation(new Point(loc.x - shift, loc.y));
        }
        rightside.setVisible(true);
      } else if (r.x > sb.originalBounds.x) {
        if (r.x + r.width >=
            parentBounds.width - insets.right) {
          rightside.setVisible(false);
          final int shift = r.x + r.width -
              (parentBounds.width - insets.right);
          sb.setLocation(new Point(loc.x - shift, loc.y));
        }
        leftside.setVisible(true);
      }
    }
  }

  /**
   * The identity hook is overridable; the drag ghost and applyDragOffset both pass the raw mouse
   * offset through it.
   */
  protected int getXOffset(int xOffset) {
    return xOffset;
  }

  protected int getYOffset(int yOffset) {
    return yOffset;
  }

  private void drawDot(Graphics g, int x, int y) {
    // Colors come from PrintUtils only when printing a printer-friendly bar; otherwise the slider
    // and disabled colors are used.
    Color highColor = (printing && printerFriendly) ? PrintUtils.PRINT_DOT_COLOR : sliderColor;
    Color lowColor =   (printing && printerFriendly) ? PrintUtils.PRINT_DOT_SHADOW_COLOR : disabledSliderColor;
    // Each dot is a 2x2 highlight, a 2x2 shadow one pixel down and right, and a one-pixel blend
    // where they overlap, so it covers 3x3 pixels.
    g.setColor(highColor);
    g.fillRect(x, y, 2, 2);
    g.setColor(lowColor);
    g.fillRect(x+1, y+1, 2, 2);
    g.setColor(GuiUtil.blendColors(highColor, lowColor));
    g.fillRect(x+1, y+1, 1, 1);
  }

  /**
   * Paint the drag dots - they stay the same size with varying orientation
   */
  public void paint(Graphics g) {
    // The whole bar is filled here and nothing is passed to the superclass paint.
    g.setColor((printing && printerFriendly) ? PrintUtils.PRINT_BACKGROUND_COLOR : backgroundColor);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (drawDragDots) {
      if (isHorizontal()) {
        // Five dots 4 pixels apart start 9 pixels before the middle so the row sits about
        // centered. Example: a thickness of 10 gives x = 4 across the bar.
        int y = ((getHeight() / 2) - 9);
        int x = (splitterWidth / 2) - 1;
        for (int i = 0; i < 5; i ++) {
          drawDot(g, x, y);
          y += 4;
        }
      } else {
        int x = ((getWidth() / 2) - 9);
        int y = (splitterWidth / 2) - 1;
        for (int i = 0; i < 5; i ++) {
          drawDot(g, x, y);
          x += 4;
        }
      }
    }
  }

  @Override
  public void print(Graphics g) {
    // The flag is reset in finally so that a failing print does not leave paint stuck on print
    // colors.
    printing = true;
    try {
      super.print(g);
    } finally {
      printing = false;
    }
  }

  public void setDrawDragDots(boolean drawDragDots) {
    this.drawDragDots = drawDragDots;
  }

  /**
   * Nothing is revalidated here, so the new thickness shows up only at the next layout or move.
   */
  public void setSplitterWidth(int size) {
    splitterWidth = size;
  }

  /**
   * The bar asks for its thickness along the split axis and 0 across it.
   */
  public Dimension getPreferredSize() {
    return isHorizontal() ? new Dimension(splitterWidth, 0) :
        new Dimension(0, splitterWidth);
  }

  /**
   * Only code in this package can change the orientation.
   */
  void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  /**
   * Any orientation other than SplitterLayout.HORIZONTAL and VERTICAL is neither.
   */
  public boolean isHorizontal() {
    return orientation == SplitterLayout.HORIZONTAL;
  }

  public boolean isVertical() {
    return orientation == SplitterLayout.VERTICAL;
  }

  public void setSplitterBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setDisabledSliderColor(Color disabledSliderColor) {
    this.disabledSliderColor = disabledSliderColor;
  }

  public void setSliderColor(Color sliderColor) {
    this.sliderColor = sliderColor;
  }

  /**
   * restoreRatio only uses values above 0; anything else makes it fall back to sizeRatio.
   */
  public void setPrevRatio(double prevRatio) {
    this.prevRatio = prevRatio;
  }

  public double getPrevRatio() {
    return prevRatio;
  }

  public void setPrinterFriendly(boolean printerFriendly) {
    this.printerFriendly = printerFriendly;
  }

  public boolean isPrinterFriendly() {
    return printerFriendly;
  }
}
