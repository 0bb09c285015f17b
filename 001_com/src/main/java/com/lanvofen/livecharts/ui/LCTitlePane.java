/*
 * Draws and manages a custom title bar for a JRootPane, building its parts from the root pane's
 * window decoration style: frames get an icon label plus minimize, maximize/restore and close
 * buttons, while the seven dialog styles get only the label and a close button. The window
 * reference is captured in addNotify, where window and property handlers are installed, and it is
 * dropped in removeNotify. Window events, property changes and every paint feed the frame's
 * extended state into setState. setState swaps the toggle button's action, enables the actions,
 * adds or removes buttons and sets the root pane border. TitlePaneLayout pins the buttons to one
 * edge and the label to the other, while paintComponent fills a gradient and draws the window
 * title text itself.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

class LCTitlePane extends JComponent {
   /**
    * Shared by every title pane to look up the localized tooltip and menu texts.
    */
   static final LanguageManager languageManager = LanguageManager.getInstance();
   private Action closeAction;

   /**
    * Hides the window with setVisible(false) rather than disposing it; with no window attached,
    * nothing happens.
    */
   final class CloseAction extends AbstractAction {
      public CloseAction() {
         super(UIManager.getString("MetalTitlePane.closeTitle", getLocale()));
         putValue(SHORT_DESCRIPTION, languageManager.getText("common.close"));
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         Window w = getWindow();
         if (w != null) {
            w.setVisible(false);
         }
      }
   }

   final class IconifyAction extends AbstractAction {
      public IconifyAction() {
         super(UIManager.getString("MetalTitlePane.iconifyTitle", getLocale()));
         putValue(SHORT_DESCRIPTION, languageManager.getText("common.minimize"));
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         Frame frame = getFrame();
         if (frame != null) {
            // ORs the iconified bit into the state last saved by setState, so a maximized frame
            // keeps its maximized bits while minimized; e.g. MAXIMIZED_BOTH (6) | ICONIFIED (1)
            // gives 7.
            frame.setExtendedState(savedExtendedState | Frame.ICONIFIED);
         }
      }
   }

   final class MaximizeAction extends AbstractAction {
      public MaximizeAction() {
         super(UIManager.getString("MetalTitlePane.maximizeTitle", getLocale()));
         putValue(SHORT_DESCRIPTION, languageManager.getText("common.maximize"));
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         Frame frame = getFrame();

         if (frame != null) {
            // Records the pre-maximize state for RestoreAction; setState overwrites this field
            // again once the new state is reported or painted.
            savedExtendedState = frame.getExtendedState();

            // The usable area is the screen's bounds minus its insets, such as a taskbar, so the
            // maximized frame does not cover them; e.g. a 1920x1080 screen with a 40 pixel bottom
            // inset yields bounds (0, 0, 1920, 1040).
            Insets insets = getToolkit().getScreenInsets(getGraphicsConfiguration());
            Rectangle r = getGraphicsConfiguration().getBounds();

            //--- First set a max window size, then maximize
            Rectangle newSize = new Rectangle(insets.left, insets.top,
                  r.width - insets.right - insets.left,
                  r.height - insets.bottom - insets.top);

            frame.setMaximizedBounds(newSize);

            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
         }
      }
   }

   final class RestoreAction extends AbstractAction {
      public RestoreAction() {
         super(UIManager.getString("MetalTitlePane.restoreTitle",
               getLocale()));
         putValue(SHORT_DESCRIPTION, languageManager.getText("common.restore"));
      }

      @Override
      public void actionPerformed(ActionEvent evt) {
         Frame frame = getFrame();
         if (frame != null) {
            // If the saved state includes ICONIFIED, only that bit is cleared; otherwise the
            // maximized bits are cleared, e.g. a saved 6 becomes 0, the normal state.
            if ((savedExtendedState & Frame.ICONIFIED) != 0) {
               frame.setExtendedState(savedExtendedState & ~Frame.ICONIFIED);
            } else {
               frame.setExtendedState(savedExtendedState
                     & ~Frame.MAXIMIZED_BOTH);
            }
         }
      }
   }

   /**
    * The cross glyph is drawn over the base button look; instances come from createCloseButton,
    * which a subclass may override to supply its own.
    */
   public class CloseButton extends BaseTitlebarButton {
      protected CloseButton() {
         super();

         setToolTipText(languageManager.getText("common.close"));
      }

      protected Color getMaskOverColor() {
         LCProperties props = LCProperties.getInstance();

         return props.getColor("TITLEBAR_CLOSE_MASK");
      }

      public void paint(Graphics g) {
         // super.paint fills the background and leaves the glyph color set on g, so the cross is
         // drawn in that color.
         super.paint(g);

         drawCross(g);
      }

      /**
       * Draws a 9 by 7 pixel X centered in the button from short horizontal runs, two per row
       * toward the ends and one where the strokes meet; in a 19 by 13 button the center is (9, 6),
       * so the rows run from y 3 to 9 and x 5 to 13.
       */
      protected void drawCross(Graphics g) {
         int x = getWidth() / 2;
         int y = getHeight() / 2;

         g.drawLine(x - 4, y - 3, x - 2, y - 3);
         g.drawLine(x + 2, y - 3, x + 4, y - 3);

         g.drawLine(x - 3, y - 2, x - 1, y - 2);
         g.drawLine(x + 1, y - 2, x + 3, y - 2);

         g.drawLine(x - 2, y - 1, x + 2, y - 1);

         g.drawLine(x - 1, y, x + 1, y);

         g.drawLine(x - 2, y + 1, x + 2, y + 1);

         g.drawLine(x - 3, y + 2, x - 1, y + 2);
         g.drawLine(x + 1, y + 2, x + 3, y + 2);

         g.drawLine(x - 4, y + 3, x - 2, y + 3);
         g.drawLine(x + 2, y + 3, x + 4, y + 3);
      }
   }

   /**
    * The glyph follows the maximized flag, which setToggleAction sets together with the button's
    * action.
    */
   final class ToggleButton extends BaseTitlebarButton {
      private boolean maximized = false;
      private ToggleButton() {
         super();

         setToolTipText(languageManager.getText("common.maxrestore"));
      }

      public void paint(Graphics g) {
         super.paint(g);

         // When maximized, two offset window outlines form the restore glyph; otherwise one
         // outline with a doubled top edge at y 3 and 4 is drawn.
         if (maximized) {
            g.drawRect(5, 4, 5, 5);
            g.drawLine(7, 2, 12, 2);
            g.drawLine(7, 2, 7, 3);
            g.drawLine(12, 2, 12, 7);
            g.drawLine(11, 7, 12, 7);
         } else {
            g.drawRect(6, 3, 7, 6);
            g.drawLine(6, 4, 12, 4);
         }
      }

      public boolean isMaximized() {
         return maximized;
      }

      public void setMaximized(boolean maximized) {
         this.maximized = maximized;
      }
   }

   final class IconifyButton extends BaseTitlebarButton {
      private IconifyButton() {
         super();

         setToolTipText(languageManager.getText("common.minimize"));
      }

      /**
       * Draws the minimize glyph as a two pixel thick bar across x 5 to 12 in the lower half of
       * the 13 pixel high button.
       */
      public final void paint(Graphics g) {
         super.paint(g);

         g.drawLine(5, 8, 12, 8);
         g.drawLine(5, 9, 12, 9);
      }
   }

   /**
    * Common look for the title bar buttons: a vertical gradient in the theme's title bar colors,
    * shifted on hover, with a thin rounded outline. Subclasses call super.paint and then draw
    * their glyph in the color it leaves on the Graphics.
    */
   abstract class BaseTitlebarButton extends JButton {
      protected boolean hovered = false;
      private Color tint = null;

      private BaseTitlebarButton() {
         this(null);
      }

      private BaseTitlebarButton(Color tint) {
         super();
         this.tint = tint;

         setBorder(null);
         // Not focusable, so clicking a button does not move keyboard focus away from the window's
         // content.
         setFocusable(false);
         setOpaque(false);
         setCursor(GuiUtil.handCursor);

         // Tracks the pointer over the button so paint can switch to the hover colors; each change
         // repaints.
         addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent paramAnonymousMouseEvent) {
               hovered = true;

               repaint();
            }

            public final void mouseExited(MouseEvent paramAnonymousMouseEvent) {
               hovered = false;

               repaint();
            }
         });
      }

      /**
       * Replaces paint without calling the JButton version, so the button's own text, border and
       * UI delegate painting are never drawn; the look comes only from this method.
       */
      public void paint(Graphics g) {
         LCProperties props = LCProperties.getInstance();

         // Before the pane is attached to a window, the button paints as if focused.
         boolean windowFocused = (window == null) ? true : window.isActive();
         Color colorTop, colorBottom, color, baseColor, maskColor2, colorDiff;

         colorTop = props.getColor(windowFocused ? "TITLEBAR_FOCUSED_BACKGROUND" : "TITLEBAR_BACKGROUND");
         colorBottom = props.getColor(windowFocused ? "TITLEBAR_FOCUSED_BACKGROUND2" : "TITLEBAR_BACKGROUND2");
         color = props.getColor("TITLEBAR_COLOR");
         baseColor = colorTop;

         // For a dark top color, the outline is a brightened gradient end and hover brightens both
         // ends by 20; for a light one, the outline is darkened and hover darkens, so both move
         // away from the base tone.
         if (GuiUtil.isDarkColor(colorTop)) {
            // Which gradient end serves as the outline base depends on GuiUtil.isDarkerThan; the
            // dark and light branches pick opposite ends for the same comparison result.
            maskColor2 = GuiUtil.isDarkerThan(colorTop, colorBottom) ? colorBottom : colorTop;
            colorDiff = GuiUtil.brighten(maskColor2, 20);

            if (hovered) {
               colorTop = GuiUtil.brighten(colorTop, 20);
               colorBottom = GuiUtil.brighten(colorBottom, 20);
            }
         } else {
            maskColor2 = GuiUtil.isDarkerThan(colorTop, colorBottom) ? colorTop : colorBottom;
            colorDiff = GuiUtil.darken(maskColor2, 20);

            if (hovered) {
               colorTop = GuiUtil.darken(colorTop, 20);
               colorBottom = GuiUtil.darken(colorBottom, 20);
            }
         }

         if (tint != null && hovered) {
            colorTop = GuiUtil.averageColor(tint, colorTop);
            colorBottom = GuiUtil.averageColor(tint, colorBottom);
         }

         GuiUtil.fillGradient((Graphics2D) g, this, colorTop, colorBottom, 10, 1);

         g.setColor(colorDiff);
         ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 2, 2);
         ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

         // Leaves the glyph color, a blend of the unshifted top color and the title text color, on
         // g for the subclass to draw with.
         g.setColor(GuiUtil.averageColor(baseColor, color));
      }

      /**
       * Fixed 19 by 13 size, the same values getImageWidth and getImageHeight give the layout.
       */
      public Dimension getPreferredSize() {
         return new Dimension(19, 13);
      }

      protected Color getDrawingColor() {
         LCProperties props = LCProperties.getInstance();
         Color color = props.getColor((hovered) ? "UI_TITLEBAR_OVER_BUTTON" : "TITLEBAR_COLOR");

         return color;
      }
   }

   /**
    * Forwards activation changes to setActive so the bar repaints in focused or unfocused colors.
    */
   final class WindowHandler extends WindowAdapter {
      private WindowHandler() {
         super();
      }

      public final void windowActivated(WindowEvent paramWindowEvent) {
         setActive(true);
      }

      public final void windowDeactivated(WindowEvent paramWindowEvent) {
         setActive(false);
      }
   }

   final class PropertyChangeHandler implements PropertyChangeListener {
      private PropertyChangeHandler() {
      }

      public final void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
         String propertyName = paramPropertyChangeEvent.getPropertyName();
         // The true flag makes setState run even when the state value equals the saved one, which
         // matters for a resizability change: it alters which buttons exist without changing the
         // extended state.
         if (("resizable".equals(propertyName)) || ("state".equals(propertyName))) {
            Frame frame = getFrame();
            if (frame != null) {
               setState(frame.getExtendedState(), true);
            }
            if ("resizable".equals(propertyName)) {
               // The whole root pane is repainted after a resizability change, not just the title
               // bar.
               getRootPane().repaint();
            }
         } else if ("title".equals(propertyName)) {
            repaint();
         } else if ("componentOrientation" == propertyName) {
            revalidate();
            repaint();
         } else if ("iconImage" == propertyName) {
            // A new window icon is picked again through updateIcon and the label laid out anew.
            updateIcon();

            revalidate();
            repaint();
         }
      }
   }

   /**
    * The root pane this title bar decorates; getRootPane returns it instead of searching the
    * parent chain, so decoration style and border lookups go to this pane.
    */
   private JRootPane rootPane;

   @Override
   public JRootPane getRootPane() {
      return rootPane;
   }

   private int getWindowDecorationStyle() {
      return getRootPane().getWindowDecorationStyle();
   }

   /**
    * Handlers on any earlier window are removed first so repeated calls don't stack them, then the
    * new window ancestor is captured, its current state and focus applied, and fresh handlers
    * installed. Windows that are not frames report state 0.
    */
   public void addNotify() {
      super.addNotify();

      uninstallListeners();

      window = SwingUtilities.getWindowAncestor(this);

      if (window != null) {
         if ((window instanceof Frame)) {
            setState(((Frame) window).getExtendedState(), false);
         } else {
            setState(0, false);
         }
         setActive(window.isActive());
         installListeners();
      }

      // Runs even without a window, in which case updateIcon returns at once.
      updateIcon();
   }

   /**
    * Removes the handlers and forgets the window, so getFrame and getWindow return null until the
    * next addNotify.
    */
   public void removeNotify() {
      super.removeNotify();

      uninstallListeners();
      window = null;
   }

   /**
    * New handler instances are created per install and kept in fields so uninstallListeners can
    * remove exactly these.
    */
   private void installListeners() {
      if (window != null) {
         windowHandler = new WindowHandler();
         window.addWindowListener(windowHandler);
         windowPropertyListener = new PropertyChangeHandler();
         window.addPropertyChangeListener(windowPropertyListener);
      }
   }

   private void uninstallListeners() {
      if (window != null) {
         window.removeWindowListener(windowHandler);
         window.removePropertyChangeListener(windowPropertyListener);
      }
   }

   private WindowListener windowHandler;
   private PropertyChangeListener windowPropertyListener;
   /**
    * Set only between addNotify and removeNotify and null otherwise, which the actions and paint
    * code treat as no window.
    */
   private Window window;

   /**
    * Styles other than FRAME and the seven dialog styles get no children, actions or label.
    * savedExtendedState starts at -1, a value no real frame state takes, so the first setState
    * call is not skipped by its equality check.
    */
   public LCTitlePane(JRootPane root, LCRootPaneUI ui) {
      rootPane = root;

      rootPaneUI = ui;

      savedExtendedState = -1;

      int style = getWindowDecorationStyle();
      if (style == JRootPane.FRAME) {
         initActions();
         titleLabel = new LCLabel();
         titleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
               // A left double-click on the icon label hides the window like the close button; any
               // other click opens the window menu below the label, including the first click of a
               // double-click, whose count is still 1.
               if ((e.getClickCount() > 1) && (e.getButton() == MouseEvent.BUTTON1)) {
                  Window w = getWindow();

                  if (w != null)
                     w.setVisible(false);
               } else {
                  LCPopupMenu s = new LCPopupMenu();
                  Frame f = getFrame();

                  boolean res = f.isResizable();
                  // True if either maximized bit is set; it stays false for non-resizable frames,
                  // which get no Maximize or Restore entries.
                  boolean maxed = res && ((f.getExtendedState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0);

                  if (res) {
                     // Same steps as MaximizeAction: save the state, bound the frame to the screen
                     // minus its insets, then maximize.
                     JMenuItem item = s.addMenuItem(languageManager.getText("common.maximize"), null, -1, new Command() {
                        @Override
                        public final void execute() {
                           Frame f = getFrame();
                           if (f != null) {
                              savedExtendedState = f.getExtendedState();
                              Insets insets = getToolkit().getScreenInsets(getGraphicsConfiguration());
                              Rectangle r = getGraphicsConfiguration().getBounds();

                              Rectangle newSize = new Rectangle(insets.left, insets.top, r.width - insets.right - insets.left, r.height - insets.bottom - insets.top);
                              f.setMaximizedBounds(newSize);
                              f.setExtendedState(Frame.MAXIMIZED_BOTH);
                           }
                        }
                     });

                     // Maximize is enabled only when the frame is not maximized, and Restore below
                     // only when it is.
                     item.setEnabled(!maxed);

                     item = s.addMenuItem(languageManager.getText("common.restore"), null, -1, new Command() {
                        @Override
                        public final void execute() {
                           Frame f = getFrame();
                           if (f != null) {
                              if ((savedExtendedState & Frame.ICONIFIED) != 0) {
                                 f.setExtendedState(savedExtendedState & ~Frame.ICONIFIED);
                              } else {
                                 f.setExtendedState(savedExtendedState & ~Frame.MAXIMIZED_BOTH);
                              }
                           }
                        }
                     });

                     item.setEnabled(maxed);
                  }

                  s.addMenuItem(languageManager.getText("common.minimize"), null, -1, new Command() {
                     @Override
                     public final void execute() {
                        Frame f = getFrame();
                        if (f != null) {
                           f.setExtendedState(savedExtendedState | Frame.ICONIFIED);
                        }
                     }
                  });

                  s.addMenuItem(languageManager.getText("common.close"), null, -1, new Command() {
                     @Override
                     public final void execute() {
                        Window w = getWindow();
                        if (w != null) {
                           w.setVisible(false);
                        }
                     }
                  });

                  // Opens the menu at the label's bottom-left corner.
                  s.show(titleLabel, 0, titleLabel.getHeight());
               }
            }
         });
         add(titleLabel);
         updateButtons();
         add(iconifyButton);
         add(maximizeButton);
         add(closeButton);
      } else if (style == JRootPane.PLAIN_DIALOG || style == JRootPane.INFORMATION_DIALOG || style == JRootPane.ERROR_DIALOG
            || style == JRootPane.COLOR_CHOOSER_DIALOG || style == JRootPane.FILE_CHOOSER_DIALOG || style == JRootPane.QUESTION_DIALOG
            || style == JRootPane.WARNING_DIALOG) {
         initActions();
         titleLabel = new LCLabel();
         add(titleLabel);
         updateButtons();
         add(closeButton);
      }

      // Font used by computeTitleHeight for the bar's height and by paintComponent for the title
      // text.
      setFont(LCProperties.getInstance().getFont("TITLEBAR_FONT"));

      setLayout(createLayout());
   }

   /**
    * The frame-only actions are created only for FRAME style; setState, setActive and the frame
    * buttons rely on them under that style alone.
    */
   private void initActions() {
      closeAction = new CloseAction();

      if (getWindowDecorationStyle() == JRootPane.FRAME) {
         iconifyAction = new IconifyAction();
         restoreAction = new RestoreAction();
         maximizeAction = new MaximizeAction();
      }
   }

   /**
    * Creates the buttons and binds each to its action; the toggle button starts bound to
    * restoreAction until setState picks the action matching the frame's state.
    */
   private void updateButtons() {
      closeButton = createCloseButton();
      closeButton.setAction(closeAction);
      closeButton.putClientProperty("paintActive", Boolean.TRUE);
      closeButton.putClientProperty("AccessibleName", "Close");

      int style = getWindowDecorationStyle();
      if (style == JRootPane.FRAME) {
         iconifyButton = new IconifyButton();
         iconifyButton.setAction(iconifyAction);
         iconifyButton.putClientProperty("paintActive", Boolean.TRUE);
         iconifyButton.putClientProperty("AccessibleName", "Iconify");

         maximizeButton = new ToggleButton();
         maximizeButton.setAction(restoreAction);
         maximizeButton.putClientProperty("paintActive", Boolean.TRUE);
         maximizeButton.putClientProperty("AccessibleName", "Maximize");
      }
   }

   protected CloseButton createCloseButton() {
      return new CloseButton();
   }

   protected LayoutManager createLayout() {
      return new TitlePaneLayout();
   }

   /**
    * Updates the frame buttons' paintActive property and repaints the whole root pane so the bar
    * switches between focused and unfocused colors.
    */
   private void setActive(boolean isActive) {
      Boolean active = isActive ? Boolean.TRUE : Boolean.FALSE;

      if (getWindowDecorationStyle() == JRootPane.FRAME) {
         iconifyButton.putClientProperty("paintActive", active);
         maximizeButton.putClientProperty("paintActive", active);
      }

      getRootPane().repaint();
   }

   private void setState(int state) {
      setState(state, false);
   }

   /**
    * Acts only for FRAME style with a window attached, and returns early if state equals the saved
    * one unless updateRegardless is set; the state is saved at the end of each run.
    */
   private void setState(int state, boolean updateRegardless) {
      Window w = getWindow();

      if (w != null && getWindowDecorationStyle() == JRootPane.FRAME) {
         if (savedExtendedState == state && !updateRegardless) {
            return;
         }

         Frame frame = getFrame();

         if (frame != null) {
            JRootPane rootPane = getRootPane();

            // The border is dropped only when maximized, the frame is showing and the current
            // border is absent or UI-installed, so an application-set border is left alone; any
            // non-maximized state has LCRootPaneUI restore the border.
            if (((state & Frame.MAXIMIZED_BOTH) != 0)
                  && ((rootPane.getBorder() == null) || ((rootPane.getBorder() instanceof UIResource))) && frame.isShowing()) {
               rootPane.setBorder(null);
            } else if ((state & Frame.MAXIMIZED_BOTH) == 0) {
               LCRootPaneUI.restoreBorder(rootPane);
            }
            if (frame.isResizable()) {
               if ((state & Frame.MAXIMIZED_BOTH) != 0) {
                  setToggleAction(restoreAction, true);
                  maximizeAction.setEnabled(false);
                  restoreAction.setEnabled(true);
               } else {
                  setToggleAction(maximizeAction, false);
                  maximizeAction.setEnabled(true);
                  restoreAction.setEnabled(false);
               }
               // Buttons removed while the frame was non-resizable, or while the window was not a
               // Frame, are added back once a resizable frame is seen.
               if (maximizeButton.getParent() == null || iconifyButton.getParent() == null) {
                  add(maximizeButton);
                  add(iconifyButton);
                  revalidate();
                  repaint();
               }
               maximizeButton.setText(null);
            } else {
               // Non-resizable frames keep minimize and close but lose the maximize button.
               maximizeAction.setEnabled(false);
               restoreAction.setEnabled(false);

               if (maximizeButton.getParent() != null) {
                  remove(maximizeButton);
                  revalidate();
                  repaint();
               }
            }
         } else {
            // Reached when the window is not a Frame: every frame action is disabled and both
            // frame buttons are removed, leaving only close.
            maximizeAction.setEnabled(false);
            restoreAction.setEnabled(false);
            iconifyAction.setEnabled(false);

            remove(maximizeButton);
            remove(iconifyButton);
            revalidate();
            repaint();
         }

         closeAction.setEnabled(true);
         // Saved for the early-return check above and as the base state used by the minimize and
         // restore actions.
         savedExtendedState = state;
      }
   }

   /**
    * Sets the action and the glyph flag together so the button's click and its drawing agree.
    */
   private void setToggleAction(Action a, boolean isMax) {
      maximizeButton.setAction(a);
      maximizeButton.setMaximized(isMax);
      maximizeButton.repaint();
   }

   /**
    * Null when not attached or when attached to a window that is not a Frame, such as a dialog.
    */
   final Frame getFrame() {
      Window window = getWindow();
      if ((window instanceof Frame)) {
         return (Frame) window;
      }
      return null;
   }

   final Window getWindow() {
      return window;
   }

   /**
    * Returns null for other windows, and paintComponent then draws no title text.
    */
   private String getTitle() {
      Window w = getWindow();
      if ((w instanceof Frame)) {
         return ((Frame) w).getTitle();
      }
      if ((w instanceof Dialog)) {
         return ((Dialog) w).getTitle();
      }
      return null;
   }

   /**
    * When false, paintComponent skips the title text; the bar is otherwise drawn unchanged.
    */
   private boolean showTitle = true;

   public boolean isShowTitle() {
      return showTitle;
   }

   public void setShowTitle(boolean showTitle) {
      this.showTitle = showTitle;
   }

   /**
    * Last seen TITLEBAR_BACKGROUND; paintComponent compares it with the current theme value and
    * picks the icon again when it changes, since updateIcon chooses the icon against that color.
    */
   private Color titleBarBackground = LCProperties.getInstance().getColor("TITLEBAR_BACKGROUND");

   public void paintComponent(Graphics g) {
      LCProperties props = LCProperties.getInstance();
      Color titleBarBackground = props.getColor("TITLEBAR_BACKGROUND");

      if (!this.titleBarBackground.equals(titleBarBackground)) {
         updateIcon();
         this.titleBarBackground = titleBarBackground;
      }

      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      GuiUtil.setActiveTextAntialiasing((Graphics2D) g);

      // Applying the state on each paint keeps the buttons and border in step with the frame even
      // without a state event; setState returns at once when nothing changed.
      if (getFrame() != null) {
         setState(getFrame().getExtendedState(), false);
      }

      JRootPane rootPane = getRootPane();
      Window window = getWindow();
      boolean isActive = window == null ? true : window.isActive();
      String windowTitle = getTitle();

      int w = getWidth();
      int h = getHeight();

      Color colorTop, colorBottom, color;

      color = props.getColor("TITLEBAR_COLOR");

      if (isActive) {
         colorTop = props.getColor("TITLEBAR_FOCUSED_BACKGROUND");
         colorBottom = props.getColor("TITLEBAR_FOCUSED_BACKGROUND2");
      } else {
         // The cached background equals the current theme value here, because the check at the top
         // of this method refreshes it.
         colorTop = titleBarBackground;
         colorBottom = props.getColor("TITLEBAR_BACKGROUND2");
      }

      GuiUtil.fillGradient((Graphics2D) g, this, colorTop, colorBottom, 10, 0);

      // Title x starts at 5, plus 24 for frames (19 pixel icon width and a 5 pixel gap) giving 29,
      // or plus 17 for a plain dialog showing an icon, giving 22.
      int x = 5;

      if (getWindowDecorationStyle() == JRootPane.FRAME) {
         x += getImageWidth() + 5;
      } else if (getWindowDecorationStyle() == JRootPane.PLAIN_DIALOG && titleLabel.getIcon() != null) {
         x += 17;
      }

      if (showTitle && windowTitle != null) {
         FontMetrics fontMetrics = g.getFontMetrics();
         g.setColor(color);

         // Centers the text vertically by its baseline: e.g. h 23, font height 16 and ascent 12
         // give (23 - 16) / 2 + 12 = 15.
         int yOffset = ((h - fontMetrics.getHeight()) / 2) + fontMetrics.getAscent();
         Rectangle rect = new Rectangle(0, 0, 0, 0);

         if (this.iconifyButton != null && this.iconifyButton.getParent() != null) {
            rect = this.iconifyButton.getBounds();
         }

         if (rect.x == 0) {
            rect.x = window.getWidth() - window.getInsets().right - 2;
         }

         SwingUtilities.computeStringWidth(fontMetrics, windowTitle);

         g.drawString(windowTitle, x, yOffset);
      }
   }

   /**
    * Places the close button at the trailing edge, then the maximize and iconify buttons inward
    * from it with 2 pixel gaps, and the icon label at the leading edge; left-to-right at width w,
    * close, maximize and iconify start at w - 23, w - 44 and w - 65.
    */
   public class TitlePaneLayout implements LayoutManager {
      protected TitlePaneLayout() {
         super();
      }

      public void addLayoutComponent(String name, Component c) {
      }

      public void removeLayoutComponent(Component c) {
      }

      /**
       * Returns the title height for both dimensions.
       */
      public Dimension preferredLayoutSize(Container c) {
         int height = computeTitleHeight();

         return new Dimension(height, height);
      }

      public Dimension minimumLayoutSize(Container c) {
         return preferredLayoutSize(c);
      }

      /**
       * Height is the font height plus 7, raised to the 13 pixel button height for frames; e.g. a
       * 16 pixel font gives 23.
       */
      protected int computeTitleHeight() {
         FontMetrics fm = rootPane.getFontMetrics(getFont());

         int height = fm.getHeight();
         height += 7;

         int iconHeight = 0;
         if (getWindowDecorationStyle() == JRootPane.FRAME) {
            iconHeight = getImageHeight();
         }
         return Math.max(height, iconHeight);
      }

      public void layoutContainer(Container c) {
         // Orientation comes from the window when attached, otherwise from the root pane.
         boolean leftToRight = window == null ? getRootPane().getComponentOrientation().isLeftToRight() : window.getComponentOrientation().isLeftToRight();

         int w = getWidth();
         int x;

         int y = getButtonYPos();
         int imageHeight = getImageHeight();
         int imageWidth = getImageWidth();
         // closex is the icon label's x: 5 from the left, or w - 24 when right-to-left.
         int closex = leftToRight ? 5 : w - imageWidth - 5;

         x = leftToRight ? w : 0;
         if (titleLabel != null)
            titleLabel.setBounds(closex, y + 2, 12, 12);

         // Right-to-left, x advances past each button after placing it, so close, maximize and
         // iconify land at 4, 25 and 46.
         x += leftToRight ? -4 - imageWidth : 4;
         if (closeButton != null) {
            closeButton.setBounds(x, y, imageWidth, imageHeight);
         }
         if (!leftToRight) {
            x += imageWidth;
         }
         if (getWindowDecorationStyle() == JRootPane.FRAME) {
            // The maximize button is placed only when the toolkit supports maximized frames and
            // the button is attached; otherwise the iconify button takes its slot.
            if ((Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) && maximizeButton.getParent() != null) {
               x += leftToRight ? -2 - imageWidth : 2;
               maximizeButton.setBounds(x, y, imageWidth, imageHeight);

               if (!leftToRight) {
                  x += imageWidth;
               }
            }
            if (iconifyButton != null && iconifyButton.getParent() != null) {
               x += leftToRight ? -2 - imageWidth : 2;
               iconifyButton.setBounds(x, y, imageWidth, imageHeight);
            }
         }
      }
   }

   private Action iconifyAction;
   private Action restoreAction;
   private Action maximizeAction;
   private ToggleButton maximizeButton;
   private IconifyButton iconifyButton;
   private CloseButton closeButton;
   private LCRootPaneUI rootPaneUI;
   @SuppressWarnings("WeakerAccess")
   int savedExtendedState;

   /**
    * Button size and vertical offset read by TitlePaneLayout and paintComponent; subclasses may
    * override them.
    */
   @SuppressWarnings("WeakerAccess")
   protected int getImageHeight() {
      return 13;
   }

   @SuppressWarnings("WeakerAccess")
   protected int getImageWidth() {
      return 19;
   }

   @SuppressWarnings("WeakerAccess")
   protected int getButtonYPos() {
      return 3;
   }

   /**
    * Holds the window icon, while the title text is painted by paintComponent; created only for
    * frame and dialog styles.
    */
   LCLabel titleLabel;

   /**
    * Only CommonFrame and CommonDialog windows supply icon info, and the icon is picked from it
    * against the TITLEBAR_BACKGROUND color; other windows get no icon.
    */
   private void updateIcon() {
      Window w = getWindow();

      if (w == null)
         return;

      ResourceManager.StateIconInfo sinfo = null;

      if (w instanceof CommonFrame) {
         sinfo = ((CommonFrame) w).getStateIconInfo();
      } else if (w instanceof CommonDialog) {
         sinfo = ((CommonDialog) w).getStateIconInfo();
      }

      LCProperties props = LCProperties.getInstance();
      Color bkgrnd = props.getColor("TITLEBAR_BACKGROUND");

      titleLabel.setIcon(sinfo != null ? sinfo.pickIcon(bkgrnd) : null);
   }

   /**
    * Hides the button without removing it, so the layout still gives it bounds and the other
    * buttons keep their positions.
    */
   public void hideCloseButton() {
      if (closeButton != null) {
         closeButton.setVisible(false);
      }
   }
}
