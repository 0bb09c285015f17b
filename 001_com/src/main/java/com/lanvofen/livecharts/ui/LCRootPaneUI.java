/*
 * Decorates the JRootPane of an undecorated window. When the decoration style is not NONE,
 * installClientDecorations puts a title pane into the layered pane's FRAME_CONTENT_LAYER and sets
 * a border if none is set. It also swaps the root's layout for DecoratedLayout and keeps the old
 * layout so uninstall can put it back. One WindowMouseHandler listens on both the title pane and
 * the window: a press on the title pane starts a move, a press on the window within RESIZE_MARGIN
 * of an edge starts a resize, and each drag adds the offset from the press to the bounds saved at
 * the press. propertyChange redoes the decorations when the style changes and finds the window
 * again when the root pane gets a new ancestor, while most methods read the root field that
 * installUI sets and uninstallUI clears.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.dialogs.LCWindowBorder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicRootPaneUI;

/**
 * Root pane UI of the application's undecorated windows: while the root pane has a window
 * decoration style it shows an LCTitlePane above the content (none for a pad's own frame, whose
 * pad title bar stands in for it), keeps the LCWindowBorder, and lets the user move the window by
 * its title pane and resize it by its border.
 */
public class LCRootPaneUI extends BasicRootPaneUI {

    /**
     * Width of the border strip that resizes the window.
     */
    private static final int RESIZE_MARGIN = 5;

    /**
     * Non-null only for a pad's stand-alone frame; then createTitlePane returns null, so this UI
     * adds no drag-to-move source and only the border resize on the window remains.
     */
    private final LCPad lcPad;

    /**
     * The root pane this UI is installed on; null after uninstallUI, which propertyChange and
     * uninstallClientDecorations check before doing anything.
     */
    private JRootPane root;

    /**
     * setTitlePane gives it mouseHandler as mouse and motion listener, which is what makes
     * dragging it move the window.
     */
    private JComponent titlePane;

    /**
     * The root pane's own layout while DecoratedLayout replaces it; being non-null keeps a
     * repeated installClientDecorations from saving DecoratedLayout itself as the layout to
     * restore.
     */
    private LayoutManager2 savedLayout;

    /**
     * Window holding the root pane, found at install or on an ancestor change; the mouse handler
     * compares event sources with it to tell border presses from title pane presses.
     */
    private Window window;

    /**
     * One handler serves the title pane and the window, so the drag state a press sets on either
     * is the state the following drags use.
     */
    private final WindowMouseHandler mouseHandler = new WindowMouseHandler();

    public LCRootPaneUI() {
        this(null);
    }

    /**
     * UI of a pad's stand-alone frame; the pad's title bar serves as title pane.
     */
    public LCRootPaneUI(LCPad lcPad) {
        this.lcPad = lcPad;
    }

    public LCPad getLcPad() {
        return lcPad;
    }

    /**
     * The title pane shown, or null (no decoration, or a pad frame).
     */
    public JComponent getTitlePane() {
        return titlePane;
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        root = (JRootPane) c;
        // Window listeners are added even for style NONE, so the border resize works without
        // decorations too.
        if (root.getWindowDecorationStyle() != JRootPane.NONE)
            installClientDecorations();
        installWindowListeners();
    }

    public void uninstallUI(JComponent c) {
        // Listeners go first, while window is still known; root is cleared only after the
        // superclass has uninstalled.
        uninstallWindowListeners();
        uninstallClientDecorations();
        super.uninstallUI(c);
        root = null;
    }

    /**
     * The title pane for the root pane: an LCTitlePane, none for a pad frame.
     */
    protected JComponent createTitlePane(JRootPane rootPane) {
        return lcPad != null ? null : new LCTitlePane(rootPane, this);
    }

    private void installClientDecorations() {
        // An existing border is kept; only a missing one gets the LCWindowBorder for the style.
        if (root.getBorder() == null)
            restoreBorder(root);
        // setTitlePane first removes any pane installed before, so a second call still leaves one
        // title pane.
        setTitlePane(createTitlePane(root));
        if (savedLayout == null) {
            // Precondition: the root's current layout implements LayoutManager2, else this cast
            // throws ClassCastException.
            LayoutManager2 current = (LayoutManager2) root.getLayout();
            savedLayout = current;
            root.setLayout(new DecoratedLayout());
        }
    }

    private void uninstallClientDecorations() {
        if (root == null)
            return;
        setTitlePane(null);
        if (savedLayout != null) {
            root.setLayout(savedLayout);
            savedLayout = null;
        }
        // Revalidate and repaint because the content moves up into the space the title pane held.
        root.revalidate();
        root.repaint();
    }

    private void setTitlePane(JComponent pane) {
        JLayeredPane layeredPane = root.getLayeredPane();
        if (titlePane != null) {
            titlePane.setVisible(false);
            layeredPane.remove(titlePane);
        }
        if (pane != null) {
            // FRAME_CONTENT_LAYER is the layer JRootPane uses for the menu bar and content pane,
            // so the title pane lies beside them and below popup and drag layers.
            layeredPane.add(pane, JLayeredPane.FRAME_CONTENT_LAYER);
            pane.setVisible(true);
            pane.addMouseListener(mouseHandler);
            pane.addMouseMotionListener(mouseHandler);
        }
        titlePane = pane;
    }

    private void installWindowListeners() {
        Component parent = root.getParent();
        // The root's parent is normally the window itself; otherwise the nearest Window ancestor
        // is taken, and with no parent there is none until an ancestor change runs this again.
        window = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        if (window != null) {
            window.addMouseListener(mouseHandler);
            window.addMouseMotionListener(mouseHandler);
        }
    }

    private void uninstallWindowListeners() {
        if (window != null) {
            window.removeMouseListener(mouseHandler);
            window.removeMouseMotionListener(mouseHandler);
            window = null;
        }
    }

    /**
     * Follows changes of the decoration style and of the window holding the root pane.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // The superclass handles its own properties first; once uninstalled (root null) nothing
        // more is done.
        super.propertyChange(e);
        if (root == null)
            return;
        String name = e.getPropertyName();
        if ("windowDecorationStyle".equals(name)) {
            // Everything is removed first so setTitlePane and savedLayout start clean; the current
            // border stays, since install only replaces a missing one.
            uninstallClientDecorations();
            if (root.getWindowDecorationStyle() != JRootPane.NONE)
                installClientDecorations();
        } else if ("ancestor".equals(name)) {
            // The root pane may now sit in another window: detach from the old one and attach to
            // the new one.
            uninstallWindowListeners();
            installWindowListeners();
        }
    }

    /**
     * Shows or hides the title text of the title pane.
     */
    public void setShowTitle(boolean showTitle) {
        // Only LCTitlePane has a title text; for a pad frame, which has no title pane, this does
        // nothing.
        if (titlePane instanceof LCTitlePane) {
            ((LCTitlePane) titlePane).setShowTitle(showTitle);
            titlePane.repaint();
        }
    }

    /**
     * Lays out and repaints the decorations again, e.g. after the window's title or content
     * changed.
     */
    public void refresh() {
        if (titlePane != null) {
            titlePane.revalidate();
            titlePane.repaint();
        }
        if (root != null) {
            root.revalidate();
            root.repaint();
        }
    }

    /**
     * Puts back the window border for the root pane's decoration style: frames without, dialogs
     * with the dialog background line.
     */
    public static void restoreBorder(JRootPane rootPane) {
        // The flag passed is true for every decoration style other than FRAME, NONE included.
        rootPane.setBorder(new LCWindowBorder(rootPane.getWindowDecorationStyle() != JRootPane.FRAME));
    }

    /**
     * A maximized frame counts as not resizable, so its edges show no resize cursor; windows that
     * are neither Frame nor Dialog never resize.
     */
    private static boolean isResizable(Window w) {
        if (w instanceof Frame)
            return ((Frame) w).isResizable() && (((Frame) w).getExtendedState() & Frame.MAXIMIZED_BOTH) == 0;
        if (w instanceof Dialog)
            return ((Dialog) w).isResizable();
        return false;
    }

    /**
     * Moves the window when the title pane is dragged and resizes it when its border is dragged.
     */
    private final class WindowMouseHandler extends MouseInputAdapter {
        /**
         * Resize cursor type chosen at the press; DEFAULT_CURSOR means the current drag is no
         * resize.
         */
        private int dragCursor = Cursor.DEFAULT_CURSOR;
        /**
         * True while a press on the title pane is dragging the window.
         */
        private boolean moving = false;
        /**
         * Screen point of the press; every drag measures from it, not from the previous event, so
         * the window follows the pointer without drift.
         */
        private Point pressScreen;
        /**
         * Window bounds at the press, the base that the move and resize offsets are applied to.
         */
        private Rectangle pressBounds;

        /**
         * The resize cursor for a point of the window, DEFAULT_CURSOR when not on the border.
         */
        private int cursorAt(Window w, Point p) {
            if (!isResizable(w))
                return Cursor.DEFAULT_CURSOR;
            // Tested in window coordinates: for a window 400 wide and a margin of 5, x 0 to 4 is
            // west and x 395 to 399 is east.
            boolean west = p.x < RESIZE_MARGIN, east = p.x >= w.getWidth() - RESIZE_MARGIN;
            boolean north = p.y < RESIZE_MARGIN, south = p.y >= w.getHeight() - RESIZE_MARGIN;
            // Corners are checked before edges, so a point within the margin of two edges gets a
            // diagonal cursor.
            if (north && west) return Cursor.NW_RESIZE_CURSOR;
            if (north && east) return Cursor.NE_RESIZE_CURSOR;
            if (south && west) return Cursor.SW_RESIZE_CURSOR;
            if (south && east) return Cursor.SE_RESIZE_CURSOR;
            if (north) return Cursor.N_RESIZE_CURSOR;
            if (south) return Cursor.S_RESIZE_CURSOR;
            if (west) return Cursor.W_RESIZE_CURSOR;
            if (east) return Cursor.E_RESIZE_CURSOR;
            return Cursor.DEFAULT_CURSOR;
        }

        public void mouseMoved(MouseEvent e) {
            // Only events whose source is the window change the cursor; title pane events leave it
            // alone.
            if (e.getSource() == window)
                window.setCursor(Cursor.getPredefinedCursor(cursorAt(window, e.getPoint())));
        }

        public void mouseExited(MouseEvent e) {
            // The cursor stays while a move or resize is under way, so it does not snap back when
            // the pointer leaves the window mid-drag.
            if (e.getSource() == window && !moving && dragCursor == Cursor.DEFAULT_CURSOR)
                window.setCursor(Cursor.getDefaultCursor());
        }

        public void mousePressed(MouseEvent e) {
            if (window == null)
                return;
            // Recorded for either source, so any following drag starts from this press.
            pressScreen = e.getLocationOnScreen();
            pressBounds = window.getBounds();
            // A press on the window picks a resize from its position; a press on the title pane
            // starts a move instead.
            if (e.getSource() == window) {
                dragCursor = cursorAt(window, e.getPoint());
                moving = false;
            } else {
                dragCursor = Cursor.DEFAULT_CURSOR;
                // Any non-Frame window moves; a Frame moves only when it is not maximized.
                moving = !(window instanceof Frame) || (((Frame) window).getExtendedState() & Frame.MAXIMIZED_BOTH) == 0;
            }
        }

        public void mouseReleased(MouseEvent e) {
            // pressScreen is kept, but with both flags cleared a later drag does nothing until the
            // next press.
            moving = false;
            dragCursor = Cursor.DEFAULT_CURSOR;
        }

        public void mouseDragged(MouseEvent e) {
            if (window == null || pressScreen == null)
                return;
            Point now = e.getLocationOnScreen();
            // Offsets from the press: dragging from screen (100,100) to (130,90) gives dx 30 and
            // dy -10.
            int dx = now.x - pressScreen.x, dy = now.y - pressScreen.y;
            if (moving) {
                // With those offsets, bounds at (200,50) at the press move the window to (230,40).
                window.setLocation(pressBounds.x + dx, pressBounds.y + dy);
                return;
            }
            if (dragCursor == Cursor.DEFAULT_CURSOR)
                return;
            Rectangle r = new Rectangle(pressBounds);
            Dimension min = window.getMinimumSize();
            // Edges decoded from the cursor type; a corner cursor sets two of them.
            boolean west = dragCursor == Cursor.W_RESIZE_CURSOR || dragCursor == Cursor.NW_RESIZE_CURSOR || dragCursor == Cursor.SW_RESIZE_CURSOR;
            boolean east = dragCursor == Cursor.E_RESIZE_CURSOR || dragCursor == Cursor.NE_RESIZE_CURSOR || dragCursor == Cursor.SE_RESIZE_CURSOR;
            boolean north = dragCursor == Cursor.N_RESIZE_CURSOR || dragCursor == Cursor.NW_RESIZE_CURSOR || dragCursor == Cursor.NE_RESIZE_CURSOR;
            boolean south = dragCursor == Cursor.S_RESIZE_CURSOR || dragCursor == Cursor.SW_RESIZE_CURSOR || dragCursor == Cursor.SE_RESIZE_CURSOR;
            // East and south change only the size, clamped to the window's minimum size.
            if (east) r.width = Math.max(min.width, pressBounds.width + dx);
            if (south) r.height = Math.max(min.height, pressBounds.height + dy);
            if (west) {
                // The right edge stays fixed: press bounds x 100, width 300 and dx 50 give width
                // 250 at x 150; with a minimum width of 280 it stays 280 at x 120 and stops
                // shrinking.
                r.width = Math.max(min.width, pressBounds.width - dx);
                r.x = pressBounds.x + pressBounds.width - r.width;
            }
            if (north) {
                // Same as west on the vertical axis: the bottom edge stays where it was at the
                // press.
                r.height = Math.max(min.height, pressBounds.height - dy);
                r.y = pressBounds.y + pressBounds.height - r.height;
            }
            window.setBounds(r);
            // Lays out the resized window's contents at once, during the drag.
            window.validate();
        }
    }

    /**
     * Title pane on top, menu bar and content below it, inside the border; the layered and glass
     * panes fill the root pane.
     */
    private final class DecoratedLayout implements LayoutManager2 {

        /**
         * which picks the size kind: 0 preferred, 1 minimum, anything else maximum. Widths take
         * the widest part and heights add up, so a title 24, menu bar 20 and content 300 high give
         * 344 plus the insets; null or hidden parts add nothing.
         */
        private Dimension size(Container parent, int which) {
            Insets in = parent.getInsets();
            JRootPane rp = (JRootPane) parent;
            int w = 0, h = 0;
            Component[] parts = {titlePane, rp.getJMenuBar(), rp.getContentPane()};
            for (int i = 0; i < parts.length; i++) {
                Component c = parts[i];
                if (c == null || !c.isVisible())
                    continue;
                Dimension d = which == 0 ? c.getPreferredSize() : which == 1 ? c.getMinimumSize() : c.getMaximumSize();
                w = Math.max(w, d.width);
                h = h + d.height;
            }
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }

        public Dimension preferredLayoutSize(Container parent) {
            return size(parent, 0);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return size(parent, 1);
        }

        public Dimension maximumLayoutSize(Container target) {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public void layoutContainer(Container parent) {
            JRootPane rp = (JRootPane) parent;
            // Layered and glass panes fill the area inside the insets, while title pane, menu bar
            // and content are placed inside the layered pane, so their y starts at 0 and not at
            // in.top.
            Rectangle b = rp.getBounds();
            Insets in = rp.getInsets();
            int w = b.width - in.left - in.right;
            int h = b.height - in.top - in.bottom;
            if (rp.getLayeredPane() != null)
                rp.getLayeredPane().setBounds(in.left, in.top, w, h);
            if (rp.getGlassPane() != null)
                rp.getGlassPane().setBounds(in.left, in.top, w, h);
            int y = 0;
            if (titlePane != null && titlePane.isVisible()) {
                // Title pane and menu bar take their preferred heights; the content gets the
                // height left, never below zero.
                int th = titlePane.getPreferredSize().height;
                titlePane.setBounds(0, 0, w, th);
                y += th;
            }
            if (rp.getJMenuBar() != null && rp.getJMenuBar().isVisible()) {
                int mh = rp.getJMenuBar().getPreferredSize().height;
                rp.getJMenuBar().setBounds(0, y, w, mh);
                y += mh;
            }
            if (rp.getContentPane() != null)
                rp.getContentPane().setBounds(0, y, w, Math.max(0, h - y));
        }

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        public void addLayoutComponent(Component comp, Object constraints) {
        }

        public float getLayoutAlignmentX(Container target) {
            return 0.0f;
        }

        public float getLayoutAlignmentY(Container target) {
            return 0.0f;
        }

        public void invalidateLayout(Container target) {
        }
    }
}
