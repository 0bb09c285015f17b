/*
 * Static helpers for a Swing user interface: installing look-and-feel defaults and text
 * antialiasing, walking and searching component trees, color arithmetic, screen placement, small
 * drawn icons and glyphs, gradient fills, standard alert and question dialogs, file choosers, text
 * measuring and truncation, a context menu for text fields, and a timed balloon tip. Settings come
 * in from LCProperties and from the LiveChartState pad container. applyUiDefaults reloads the
 * antialias setting and the control font from LCProperties. The pad container is read lazily for
 * file extensions and for the focus-highlight flag, and both results are cached in static fields.
 * Text measuring helpers borrow the Graphics of the component returned by getMainComponent and
 * fall back to fixed values when none is available. State such as the current balloon tip lives in
 * static fields, so every caller shares it.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.imaf.widget.IMAFWidgetComponent;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LocalFileInfo;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.DialogTable;
import com.lanvofen.livecharts.common.LCFileChooser;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupFactory;
import com.lanvofen.livecharts.common.LCPopupMenu;
import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.RoundedBalloonStyle;
import net.java.balloontip.utils.FadingUtils;
import com.lanvofen.livecharts.dialogs.AlertDialog;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.dialogs.InputDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.Command;
import com.lanvofen.util.JVMProperties;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;

/**
 * Every member is static and the class is final; the static fields below hold settings and caches
 * shared by all callers, so a change made through one window is seen by every other.
 */
public final class GuiUtil
{
  /**
   * Source of the localized titles and button labels used by the dialogs and by the edit popup
   * menu.
   */
  private static final LanguageManager languageManager = LanguageManager.getInstance();

  /**
   * One shared instance of each predefined cursor type, created when the class loads.
   */
  public static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
  public static final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
  public static final Cursor eResizeCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
  public static final Cursor sResizeCursor = new Cursor(Cursor.S_RESIZE_CURSOR);
  public static final Cursor seResizeCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
  public static final Cursor swResizeCursor = new Cursor(Cursor.SW_RESIZE_CURSOR);
  public static final Cursor moveCursor = new Cursor(Cursor.MOVE_CURSOR);

  /**
   * Fixed light gray (212, 208, 200) for button faces; it does not follow the theme colors in
   * LCProperties.
   */
  public static final Color buttonFaceColor = new Color(212, 208, 200);

  /**
   * Filled by applyUiDefaults with the font families the local graphics environment reports; null
   * until that method has run.
   */
  public static String[] fontFamilyNames;
  /**
   * Maps each family name to a plain 11-point font of that family, filled by applyUiDefaults; the
   * TreeMap keeps the names sorted, and repeated calls overwrite the same keys.
   */
  public static Map fontsByFamily = new TreeMap();

  /**
   * When true, applyUiDefaults installs the custom popup factory, tooltip settings and control
   * fonts; setMquiEnabled changes it and reapplies the defaults.
   */
  private static boolean mquiEnabled = true;
  /**
   * Tri-state: null means the session setting has not been read yet; hasHighlightedFocus fills it
   * on first use and getHighlightBorderColor reads it.
   */
  private static Boolean highlightFocusedControls = null;

  /**
   * Lazily cached by getLocalFileInfo and kept from then on.
   */
  private static LocalFileInfo localFileInfo = null;

  /**
   * Text antialiasing switch, reloaded from the TEXT_ANTIALIASING property by applyUiDefaults.
   */
  private static boolean textAntialiasing = true;
  /**
   * Rendering hint derived from textAntialiasing; this initializer runs after the line above, so
   * at class load it reflects the default of true.
   */
  private static Object textAntialiasHint = getTextAntialiasValue();

  /**
   * Default control font until applyUiDefaults replaces it with the CONTROL_FONT property.
   */
  private static Font controlFont = new Font("Tahoma", Font.PLAIN, 11);

  /**
   * The balloon most recently shown by showBalloonTip; showing a new one closes a previous one
   * that is still showing, so one reference is tracked at a time.
   */
  private static BalloonTip balloonTip = null;

  /**
   * Reads the LocalFileInfo from the LiveChartState pad container on first use and reuses it
   * afterwards; the first caller needs the state and its pad container to exist, or the chained
   * calls throw a NullPointerException.
   */
  private static LocalFileInfo getLocalFileInfo()
  {
    if (localFileInfo == null)
      localFileInfo = LiveChartState.getInstance().getLcPadContainer().getLocalFileInfo();
    return localFileInfo;
  }

  /**
   * Changing the flag reapplies the defaults at once; switching it off does not remove entries
   * already written into the look-and-feel defaults, it only stops them being written again.
   */
  public static void setMquiEnabled(boolean enabled)
  {
    mquiEnabled = enabled;
    applyUiDefaults();
  }

  /**
   * Writes the application's UI settings into the current look-and-feel defaults, then rescans the
   * font families and reloads the antialiasing switch and the control font from LCProperties.
   */
  public static void applyUiDefaults()
  {
    UIDefaults defaults = UIManager.getLookAndFeelDefaults();
    // Set in both modes, before the MQUI check.
    defaults.put("ToolTipManager.enableToolTipMode", "activeApplication");
    if (mquiEnabled)
    {
      // The rest of this block applies only in MQUI mode: a custom popup factory, heavyweight
      // tooltips that stay up for ten seconds, and one control font for the common widget types.
      PopupFactory.setSharedInstance(new LCPopupFactory());
      ToolTipManager ttmgr = ToolTipManager.sharedInstance();
      ttmgr.setLightWeightPopupEnabled(false);
      ttmgr.setDismissDelay(10000);
      // Uses controlFont as it stands before this call; CONTROL_FONT is loaded into controlFont
      // only at the end of the method, so on the first call these entries get the built-in Tahoma
      // font and a later call picks up the property value.
      Font font = getControlFont();
      defaults.put("List.font", font);
      defaults.put("ComboBox.font", font);
      defaults.put("Button.font", font);
      defaults.put("CheckBox.font", font);
      defaults.put("ColorChooser.font", font);
      defaults.put("FormattedTextField.font", font);
      defaults.put("TextField.font", font);
      defaults.put("PasswordField.font", font);
      defaults.put("TextArea.font", font);
      defaults.put("TextPane.font", font);
      defaults.put("Label.font", font);
      defaults.put("OptionPane.font", font);
      defaults.put("EditorPane.font", font);
      defaults.put("RadioButton.font", font);
      defaults.put("Spinner.font", font);
      defaults.put("TabbedPane.font", font);
      defaults.put("Tree.font", font);
      defaults.put("Table.font", font);
      defaults.put("TableHeader.font", font);
      defaults.put("ProgressBar.font", font);
      defaults.put("Slider.font", font);

      // Tooltips get a white background, black text, gray text when inactive, and a one-pixel gray
      // border.
      defaults.put("ToolTip.background", Color.white);
      defaults.put("ToolTip.foreground", Color.black);
      defaults.put("ToolTip.backgroundInactive", Color.white);
      defaults.put("ToolTip.foregroundInactive", Color.gray);
      defaults.put("ToolTip.border", new LineBorder(Color.gray, 1));
      defaults.put("ToolTip.font", GuiUtil.getControlFont());

      // Lets the default button move to whichever button has focus.
      defaults.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
    }

    // Runs in both modes: one plain 11-point Font per installed family is cached for later lookup.
    fontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    for (String fontFamily : fontFamilyNames)
      fontsByFamily.put(fontFamily, new Font(fontFamily, Font.PLAIN, 11));
    // The hint is recomputed right after the flag changes, because getTextAntialiasValue reads the
    // field.
    textAntialiasing = LCProperties.getInstance().getBoolean("TEXT_ANTIALIASING");
    textAntialiasHint = getTextAntialiasValue();
    controlFont = LCProperties.getInstance().getFont("CONTROL_FONT");
    // Mirrors the antialias choice into the awt.useSystemAAFontSettings system property as on or
    // off.
    System.setProperty("awt.useSystemAAFontSettings", textAntialiasing ? "on" : "off");
  }

  public static boolean isMQUI()
  {
    return mquiEnabled;
  }

  public static Font getControlFont()
  {
    return controlFont;
  }

  /**
   * When the stored hint is neither plain on nor plain off, which is the case for the LCD value,
   * general shape antialiasing is switched off on this Graphics; the text hint is then applied
   * whatever its value.
   */
  public static void setActiveTextAntialiasing(Graphics2D graphics)
  {
    if ((textAntialiasHint != RenderingHints.VALUE_TEXT_ANTIALIAS_ON) &&
        (textAntialiasHint != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF))
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasHint);
  }

  /**
   * Picks the text hint: LCD subpixel when antialiasing is on and JVMProperties reports LCD
   * support, plain on when LCD is unsupported or its constant cannot be read, and off when
   * antialiasing is disabled.
   */
  private static Object getTextAntialiasValue()
  {
    Object textAntialiasHint = null;
    if (textAntialiasing)
    {
      if (JVMProperties.lcdTextAntialiasingSupported)
      {
        try
        {
          // the LCD hint is looked up reflectively
          Field field = RenderingHints.class.getDeclaredField("VALUE_TEXT_ANTIALIAS_LCD_HRGB");
          // The constant is a static field, so get takes null as the instance; any lookup or
          // access failure lands in the catch and falls back to plain antialiasing.
          textAntialiasHint = field.get(null);
        }
        catch (Exception e)
        {
          textAntialiasHint = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
        }
      }
      else
        textAntialiasHint = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
    }
    else
      textAntialiasHint = RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
    return textAntialiasHint;
  }

  /**
   * Adds the x and y of the component and of each ancestor whose parent is not an Applet, so the
   * location of the applet's direct child is left out. A button at (5,5) in panel A at (10,20),
   * inside panel B at (3,4) that sits in the applet, gives (15,25). With no Applet ancestor the
   * walk stops at the top container, and its location is not added.
   */
  public static Point getOffsetToApplet(Component component)
  {
    Point point = new Point(0, 0);
    Container parent = component.getParent();

    while (parent != null && !(parent instanceof Applet))
    {
      point.x += component.getX();
      point.y += component.getY();
      component = parent;
      parent = component.getParent();
    }

    return point;
  }

  /**
   * Climbs towards a Window, stopping at the first component whose parent is missing or not
   * visible; returns the Window when every parent on the way is visible, otherwise that last
   * component reached. The component's own visibility is not checked, and null gives null.
   */
  public static Component getVisibleAncestorWindow(Component component)
  {
    Component topWindow = component;
    Container parent = null;

    while (topWindow != null && !(topWindow instanceof Window))
    {
      parent = topWindow.getParent();
      if (parent == null || !parent.isVisible())
        break;

      topWindow = parent;
    }

    return topWindow;
  }

  /**
   * Searches ancestors only, starting from the parent, so the component itself never matches. With
   * confirmSubclass false the class must equal targetClass exactly; with true any subclass or
   * implementing class also matches, which is what lets interface types work. Null is returned
   * when nothing matches or the component is null.
   */
  public static Component findAncestorOfClassOrSubclass(Component component, Class targetClass, boolean confirmSubclass)
  {
    Component parent = null;

    if (component != null)
    {
      parent = component.getParent();

      while (parent != null)
      {
        Class parentClass = parent.getClass();

        if (parentClass == targetClass || (confirmSubclass && targetClass.isAssignableFrom(parentClass)))
          break;

        parent = parent.getParent();
      }
    }

    return parent;
  }

  /**
   * Exact-class variant: a subclass of theClass is passed over.
   */
  public static Component findAncestorOfClass(Component component, Class theClass)
  {
    return findAncestorOfClassOrSubclass(component, theClass, false);
  }

  /**
   * True when comp1 is comp2 itself or one of its ancestors, found by walking up from comp2; false
   * if either argument is null.
   */
  public static boolean isAncestorOf(Component comp1, Component comp2)
  {
    if (comp1 != null && comp2 != null)
    {
      Component current = comp2;
      while (current != null && current != comp1)
        current = current.getParent();

      if (current == comp1)
        return true;
    }

    return false;
  }

  /**
   * A type test only; enabled, editable and visible state are not looked at.
   */
  public static boolean isInputComponent(Component comp)
  {
    return (comp instanceof JTextComponent) || (comp instanceof JComboBox) ||
        (comp instanceof JList) || (comp instanceof JButton) || (comp instanceof JSpinner) ||
        (comp instanceof JSlider) || (comp instanceof JToggleButton) || (comp instanceof ColorPicker);
  }

  /**
   * Starts from UI_EDITBORDER; when focus highlighting is on, the result is that color brightened
   * by 60 for a dark theme, or black otherwise. highlightFocusedControls is loaded only by
   * hasHighlightedFocus, so before that first call this returns the plain edit border color.
   */
  public static Color getHighlightBorderColor()
  {
    Color color = null;
    LCProperties properties = LCProperties.getInstance();
    color = properties.getColor("UI_EDITBORDER");

    if (highlightFocusedControls != null && highlightFocusedControls.booleanValue())
    {
      boolean isDark = properties.isDark();
      color = isDark ? brighten(color, 60) : Color.black;
    }

    return color;
  }

  /**
   * True only for a non-null component that has focus and is enabled while the session flag is on.
   */
  public static boolean hasHighlightedFocus(Component component)
  {
    // The flag comes from the pad container's initial session properties and defaults to true; if
    // the state, container or properties are not available yet it stays null and the read is tried
    // again on the next call.
    if (highlightFocusedControls == null)
    {
      // take a read and store for performance
      LiveChartState state = LiveChartState.getInstance();
      if (state != null)
      {
        LCPadContainer container = state.getLcPadContainer();
        if (container != null)
        {
          LCSessionProperties sessionProperties = container.getInitialProperties();
          if (sessionProperties != null)
            highlightFocusedControls = sessionProperties.getBoolean("gui.highlightfocusedcontrols", true);
        }
      }
    }

    return (highlightFocusedControls != null && highlightFocusedControls.booleanValue() &&
        (component != null) && component.hasFocus() && component.isEnabled());
  }

  /**
   * Adds amount to each channel and caps at 255; the result is opaque whatever the input alpha.
   * (200,100,50) brightened by 60 gives (255,160,110). amount is expected to be non-negative,
   * since only the upper bound is clamped and Color throws for a channel below 0.
   */
  public static Color brighten(Color color, int amount)
  {
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();

    return new Color(Math.min(r + amount, 255),
        Math.min(g + amount, 255),
        Math.min(b + amount, 255));
  }

  /**
   * Mirror of brighten: subtracts and floors at 0, also opaque; (200,100,50) darkened by 60 gives
   * (140,40,0).
   */
  public static Color darken(Color color, int amount)
  {
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();

    return new Color(Math.max(r - amount, 0),
        Math.max(g - amount, 0),
        Math.max(b - amount, 0));
  }


  /**
   * A color that isDarkColor calls dark gets 40 more red, capped at 255; a light color loses 20
   * from green and blue, floored at 0. So (30,30,30) becomes (70,30,30) and (200,200,200) becomes
   * (200,180,180).
   */
  public static Color adjustForContrast(Color color)
  {
    if (isDarkColor(color))
    {
      // lighten color with red accent
      return new Color(Math.min(255, color.getRed() + 40), color.getGreen(), color.getBlue());
    }
    else
    {
      // darken the green and blue components
      return new Color(color.getRed(), Math.max(0, color.getGreen() - 20), Math.max(0, color.getBlue() - 20));
    }
  }

  /** <p>Shifts color in color space.  Good for subtle contrast gradient backgrounds.</p>
   *
   * @param color the color to shift
   * @param amount the amount to shift (positive values shift toward white, negative values shift toward black)
   *
   * @return Color in the new shifted color space.
   */
  public static Color shiftColor(Color color, int amount)
  {
    // The amount is clamped to -255..255. For a negative shift, 256 is added before the modulo so
    // the sum stays non-negative: a red of 100 shifted by -20 gives (256 + 100 - 20) % 256 = 80.
    // Alpha is dropped.
    int shift = Math.min(255, Math.max(-255, amount));
    int array = shift < 0 ? 256 : 0;

    int r = (array + color.getRed() + shift) % 256;
    int g = (array + color.getGreen() + shift) % 256;
    int b = (array + color.getBlue() + shift) % 256;

    return new Color(r, g, b);
  }

  /**
   * Equal-weight blend; black and white round to 128 per channel.
   */
  public static Color blendColors(Color color1, Color color2)
  {
    float weight = 0.5f;
    return blendColors(color1, color2, weight);
  }

  /** <p>Blends two colors.  Provide the relative weight of each color with the weight parameter.
   *  1f returns color1, 0f returns color2, .5f returns a blend average of color1 and color2.</p>
   *
   * @param color1 the first color to blend
   * @param color2 the second color to blend
   * @param weight the difference weight of the two colors
   *
   * @return Color the blended color
   */
  public static Color blendColors(Color color1, Color color2, float weight)
  {
    // weight is clamped to 0..1, and each channel moves from color1 toward color2 by 1 - weight,
    // rounded. Blending black with white at weight 0.75 gives 0 + 255 * 0.25 = 63.75, rounded to
    // 64 per channel. Alpha is not kept.
    Color color = null;

    if (weight < 0)
      weight = 0;
    else if (weight > 1)
      weight = 1;

    float oppositeWeight = 1 - weight;

    int r1 = color1.getRed();
    int g1 = color1.getGreen();
    int b1 = color1.getBlue();

    int r2 = color2.getRed();
    int g2 = color2.getGreen();
    int b2 = color2.getBlue();

    int red = Math.round(r1 + (r2 - r1) * oppositeWeight);
    int green = Math.round(g1 + (g2 - g1) * oppositeWeight);
    int blue = Math.round(b1 + (b2 - b1) * oppositeWeight);

    color = new Color(red, green, blue);

    return color;
  }

  /**
   * True when every channel differs by at most difference, inclusive; alpha is ignored. With a
   * difference of 10, (100,100,100) and (110,95,100) count as close.
   */
  public static boolean isCloseTo(Color color1, Color color2, int difference)
  {
    int diffRed = Math.abs(color1.getRed() - color2.getRed());
    int diffGreen = Math.abs(color1.getGreen() - color2.getGreen());
    int diffBlue = Math.abs(color1.getBlue() - color2.getBlue());

    return (diffRed <= difference && diffGreen <= difference && diffBlue <= difference);
  }

  /**
   * Dark means the channel sum is below 384, an average under 128; (127,128,128) sums to 383 and
   * counts as dark.
   */
  public static boolean isDarkColor(Color color)
  {
    return ((color.getRed() + color.getGreen() + color.getBlue()) < 384);
  }

  /**
   * Returns true if color1 is darker than color2.
   *
   * @param color1 the color to compare
   * @param color2 the second color to compare
   * @return boolean true if color1 is darker than color2.
   */
  public static boolean isDarkerThan(Color color1, Color color2)
  {
    // Compares plain channel sums, not weighted brightness; equal sums give false.
    return ((color1.getRed() + color1.getGreen() + color1.getBlue()) <
        (color2.getRed() + color2.getGreen() + color2.getBlue()));
  }

  /**
   * Truncating channel mean: black and white average to (127,127,127), where blendColors rounds to
   * 128.
   */
  public static Color averageColor(Color color1, Color color2)
  {
    int r = (color1.getRed() + color2.getRed()) / 2;
    int g = (color1.getGreen() + color2.getGreen()) / 2;
    int b = (color1.getBlue() + color2.getBlue()) / 2;
    return new Color(r, g, b);
  }

  /**
   * Plain channel mean, truncated: (10,20,40) becomes (23,23,23).
   */
  public static Color toGrayscale(Color color)
  {
    int c = (color.getRed() + color.getBlue() + color.getGreen()) / 3;
    return new Color(c, c, c);
  }

  /**
   * Walks up through JComponent ancestors and returns the background of the first opaque one. At
   * the first ancestor that is not a JComponent, such as a window, its background is returned
   * whatever its opacity; running out of parents gives null.
   */
  public static Color getInheritedBackground(Component component)
  {
    Container parent = component.getParent();
    while (parent instanceof JComponent)
    {
      if (parent.isOpaque())
        return parent.getBackground();

      parent = parent.getParent();
    }

    if (parent != null)
      return parent.getBackground();

    return null;
  }

  /**
   * Screen point that centers sourceComponent over targetComponent: a target at (100,100) sized
   * 400x300 and a source of 200x100 give (200,200). Null when either is null or the target is not
   * visible; the target must also be showing for getLocationOnScreen to work.
   */
  public static Point getCenteredLocation(Component sourceComponent, Component targetComponent)
  {
    if (sourceComponent != null && targetComponent != null && targetComponent.isVisible())
    {
      Point location = targetComponent.getLocationOnScreen();
      Dimension size1 = targetComponent.getSize();
      Dimension size2 = sourceComponent.getSize();
      int x = location.x + (size1.width - size2.width) / 2;
      int y = location.y + (size1.height - size2.height) / 2;
      return new Point(x, y);
    }
    return null;
  }

  /**
   * The event's point on the screen: the source's screen location, which already includes the
   * offsets of its parents, plus the event's x/y. A source that is not a Component yields (0,0).
   */
  public static Point getScreenLocation(MouseEvent e)
  {
    Object src = e.getSource();
    if (src instanceof Component)
    {
      Component source = (Component) src;
      Point compLoc = source.getLocationOnScreen();
      Point mouseLoc = new Point(compLoc.x + e.getX(), compLoc.y + e.getY());
      return mouseLoc;
    }
    return new Point(0, 0);
  }

  /**
   * Centers the component over the container when the container is visible and the resulting
   * top-left point lies on some screen; otherwise, or when the container's screen location cannot
   * be read, it centers on the screen size. If that top-left point is also off the screens, the
   * location is left unchanged. The component's current size is used, so it should be sized before
   * the call.
   */
  public static void centerComponentOn(Component component, Component container)
  {
    if (component != null)
    {
      // center on parent component
      boolean success = false;
      Dimension size1 = component.getSize();
      if (container != null && container.isVisible())
      {
        try
        {
          // getLocationOnScreen throws IllegalComponentStateException when the container is not
          // showing; the catch turns that into the screen fallback.
          Point location = container.getLocationOnScreen();
          Dimension size2 = container.getSize();
          int x = location.x + (size2.width - size1.width) / 2;
          int y = location.y + (size2.height - size1.height) / 2;
          if (isOnScreen(x, y))
          {
            component.setLocation(x, y);
            success = true;
          }
        }
        catch (IllegalComponentStateException ignore)
        {
          success = false;
        }
      }

      // center on screen if the above fails
      if (!success)
      {
        // The fallback uses the size from Toolkit.getScreenSize, not the union of screens from
        // getTotalScreenBounds.
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (size.width - size1.width) / 2;
        int y = (size.height - size1.height) / 2;
        if (isOnScreen(x, y))
          component.setLocation(x, y);
      }
    }
  }

  /**
   * Tests the point alone, with the far edges included, against the bounding rectangle of all
   * screens; the size of whatever is placed there plays no part.
   */
  private static boolean isOnScreen(int x, int y)
  {
    Rectangle screenSize = getTotalScreenBounds();
    int w = screenSize.x + screenSize.width;
    int h = screenSize.y + screenSize.height;
    return !(x < screenSize.x || x > w || y < screenSize.y || y > h);
  }

  /**
   * Returns a top-left point that keeps a w x h area inside the bounding rectangle of all screens.
   * A coordinate outside the bounds is first reset to the left or top edge, then pulled back so
   * the far edge fits, but not past the left or top edge. On one 1920x1080 screen, (1800,100) with
   * a 300x200 area becomes (1620,100).
   */
  public static Point clampToScreen(int x, int y, int w, int h)
  {
    Rectangle screenSize = getTotalScreenBounds();
    int dw = screenSize.x + screenSize.width;
    int dh = screenSize.y + screenSize.height;

    int cx = x;
    int cy = y;

    if (x < screenSize.x || x > dw)
      cx = screenSize.x;

    if (y < screenSize.y || y > dh)
      cy = screenSize.y;

    if (cx + w > dw)
      cx = Math.max(screenSize.x, dw - w);
    if (cy + h > dh)
      cy = Math.max(screenSize.y, dh - h);

    Point p = new Point(cx, cy);
    return p;
  }

  /**
   * Depth-first search that returns the first JTextComponent in child order, the component itself
   * included; null when there is none.
   */
  public static JTextComponent findTextComponent(Component component)
  {
    if (component instanceof JTextComponent)
      return (JTextComponent)component;
    else if (component instanceof Container)
    {
      Container container = (Container)component;
      int count = container.getComponentCount();
      for (int i = 0; i < count; i++)
      {
        Component child = container.getComponent(i);
        if (child instanceof JTextComponent)
          return (JTextComponent)child;
        else if (child instanceof Container)
        {
          JTextComponent textComponent = findTextComponent(child);
          if (textComponent != null)
            return textComponent;
        }
      }
    }
    return null;
  }

  /**
   * Adds the component and every descendant that is an instance of theClass to buf, a parent
   * before its children; buf is not cleared first.
   */
  public static void collectDescendantsOfClass(Component parentComponent, Class theClass, Collection buf)
  {
    if (theClass.isInstance(parentComponent))
      buf.add(theClass.cast(parentComponent));
    if (parentComponent instanceof Container)
    {
      Component[] children = ((Container)parentComponent).getComponents();
      for (Component child : children)
        collectDescendantsOfClass(child, theClass, buf);
    }
  }

  /**
   * Sums x and y from sourceComp up to, but not including, targetComp, skipping any component
   * whose parent is a JViewport, so a scrolled view's position inside its viewport is left out.
   * When targetComp is not an ancestor the walk runs off the top and the result is reset to (0,0);
   * null or identical components also give (0,0).
   */
  public static Point getOffsetBetween(Component sourceComp, Component targetComp)
  {
    Point offset = new Point(0, 0);

    if (sourceComp != null && targetComp != null && sourceComp != targetComp)
    {
      Component current = sourceComp;

      do
      {
        Component parent = current.getParent();
        if (!(parent instanceof JViewport))
        {
          offset.x += current.getX();
          offset.y += current.getY();
        }
        current = parent;
      }
      while (current != null && current != targetComp);

      if (current == null)
        offset = new Point(0, 0);
    }

    return offset;
  }

  /**
   * Converts point from component's coordinates into targetComponent's by adding each location on
   * the way up; unlike getOffsetBetween, viewport views are not skipped. A point (3,4) in a label
   * at (10,20) inside the target becomes (13,24). A target that is not an ancestor gives (0,0);
   * null or identical components give a copy of point.
   */
  public static Point translatePoint(Component component, Point point, Component targetComponent)
  {
    Point translatedPoint = new Point(point);

    if (component != null && targetComponent != null && component != targetComponent)
    {
      Component current = component;

      do
      {
        Component parent = current.getParent();
        translatedPoint.x += current.getX();
        translatedPoint.y += current.getY();
        current = parent;
      }
      while (current != null && current != targetComponent);

      if (current == null)
        translatedPoint = new Point(0, 0);
    }

    return translatedPoint;
  }

  /**
   * Information alert with a single localized OK button, built with modal set to true and shown
   * through showModal.
   */
  public static void showInfoDialog(Component component, String message)
  {
    AlertDialog alert = new AlertDialog(component, languageManager.getText("common.information"), message, ResourceManager.informationStateIcon, new int[]{JOptionPane.OK_OPTION}, new String[]{languageManager.getText("common.ok")}, true);
    alert.showModal();
  }

  /**
   * Same as showInfoDialog with the error title and icon.
   */
  public static void showErrorDialog(Component component, String message)
  {
    AlertDialog alert = new AlertDialog(component, languageManager.getText("common.error"), message, ResourceManager.errorStateIcon, new int[]{JOptionPane.OK_OPTION}, new String[]{languageManager.getText("common.ok")}, true);
    alert.showModal();
  }

  /**
   * Same as showInfoDialog with the warning title and icon.
   */
  public static void showWarningDialog(Component component, String message)
  {
    AlertDialog alert = new AlertDialog(component, languageManager.getText("common.warning"), message, ResourceManager.warningStateIcon, new int[] {JOptionPane.OK_OPTION}, new String[] {languageManager.getText("common.ok")}, true);
    alert.showModal();
  }

  /**
   * Takes the icon from the StateIconInfo, so sii must not be null.
   */
  public static int showQuestionDialog(Component component, String questionText, boolean includeCancel, ResourceManager.StateIconInfo sii, boolean modal)
  {
    return showQuestionDialog(component, questionText, includeCancel, sii.getIcon(), modal);
  }

  /**
   * Shared body of the question dialogs: values and localized titles are paired by position, and
   * whatever showWithTimeout returns for the chosen button is handed back to the caller.
   */
  private static int showQuestionDialog(Component component, String questionText, boolean includeCancel, Icon icon, boolean modal)
  {
    // Button values are in the order of the titles below.
    int[] buttonValues = includeCancel ? new int[] {JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, JOptionPane.CANCEL_OPTION} : new int[] {JOptionPane.YES_OPTION, JOptionPane.NO_OPTION};
    String[] buttonTitles = new String[0];
    if (includeCancel)
      buttonTitles = new String[] {languageManager.getText("common.yes"), languageManager.getText("common.no"), languageManager.getText("common.cancel")};
    else
      buttonTitles = new String[] {languageManager.getText("common.yes"), languageManager.getText("common.no")};

    long timeout = -1;
    AlertDialog alert = new AlertDialog(component, languageManager.getText("common.question"), questionText, icon, buttonValues, buttonTitles, modal);
    return alert.showWithTimeout(timeout);
  }

  /**
   * Modal overload with a caller-supplied icon.
   */
  public static int showQuestionDialog(Component component, String questionText, boolean includeCancel, Icon icon)
  {
    return showQuestionDialog(component, questionText, includeCancel, icon, true);
  }

  /**
   * Modal overload with the standard question icon.
   */
  public static int showQuestionDialog(Component component, String questionText, boolean includeCancel)
  {
    return showQuestionDialog(component, questionText, includeCancel, ResourceManager.questionStateIcon, true);
  }

  /**
   * Starts at source itself and hands the event to the nearest component in the parent chain that
   * implements DropTargetListener, one at most; if there is none, nothing happens. The four
   * methods below walk the same way for the other DropTargetListener callbacks.
   */
  public static void forwardDragOver(Component source, DropTargetDragEvent e)
  {
    // forward to ancestor that has a listener
    Component current = source;
    while (true)
    {
      if (current instanceof DropTargetListener)
      {
        ((DropTargetListener)current).dragOver(e);
        break;
      }
      else
      {
        current = current.getParent();
        if (current == null)
          break;
      }
    }
  }

  /**
   * Same walk as forwardDragOver, delivering drop; with no listener found, the drop is neither
   * accepted nor rejected here.
   */
  public static void forwardDrop(Component source, DropTargetDropEvent e)
  {
    // forward to ancestor that has a listener
    Component current = source;
    while (true)
    {
      if (current instanceof DropTargetListener)
      {
        ((DropTargetListener)current).drop(e);
        break;
      }
      else
      {
        current = current.getParent();
        if (current == null)
          break;
      }
    }
  }

  /**
   * Same walk, delivering dragEnter.
   */
  public static void forwardDragEnter(Component source, DropTargetDragEvent e)
  {
    // forward to ancestor that has a listener
    Component current = source;
    while (true)
    {
      if (current instanceof DropTargetListener)
      {
        ((DropTargetListener)current).dragEnter(e);
        break;
      }
      else
      {
        current = current.getParent();
        if (current == null)
          break;
      }
    }
  }

  /**
   * Same walk, delivering dragExit.
   */
  public static void forwardDragExit(Component source, DropTargetEvent e)
  {
    // forward to ancestor that has a listener
    Component current = source;
    while (true)
    {
      if (current instanceof DropTargetListener)
      {
        ((DropTargetListener)current).dragExit(e);
        break;
      }
      else
      {
        current = current.getParent();
        if (current == null)
          break;
      }
    }
  }

  /**
   * Same walk, delivering dropActionChanged.
   */
  public static void forwardDropActionChanged(Component source, DropTargetDragEvent e)
  {
    // forward to ancestor that has a listener
    Component current = source;
    while (true)
    {
      if (current instanceof DropTargetListener)
      {
        ((DropTargetListener)current).dropActionChanged(e);
        break;
      }
      else
      {
        current = current.getParent();
        if (current == null)
          break;
      }
    }
  }

  /**
   * Re-sends a mouse event to the nearest ancestor that has any MouseListener, and to no one
   * further up. The point is converted while climbing: a click at (4,6) in a source at (10,20) is
   * (14,26) for the parent, and if that parent at (5,5) has no listeners it becomes (19,31) for
   * the grandparent. Moved and dragged events match no case, so none is delivered, though the
   * first listening ancestor still ends the search.
   */
  public static void dispatchMouseToAncestors(Component source, MouseEvent e)
  {
    // forward to ancestor that has a listener
    Component current = source;
    int x = e.getX() + source.getX();
    int y = e.getY() + source.getY();
    boolean forwarded = false;
    Container parent = current.getParent();

    while (parent != null && !forwarded)
    {
      MouseListener[] parentListeners = parent.getListeners(MouseListener.class);
      if (parentListeners.length > 0)
      {
        // A new event with the ancestor as its source and the converted point, copying the time,
        // modifiers, click count, popup flag and button.
        MouseEvent ev = new MouseEvent(parent, e.getID(), e.getWhen(),
            e.getModifiers(), x, y, e.getClickCount(),
            e.isPopupTrigger(), e.getButton());
        forwarded = true;
        for (MouseListener listener : parentListeners)
        {
          switch (e.getID())
          {
            case MouseEvent.MOUSE_CLICKED:
              listener.mouseClicked(ev);
              break;

            case MouseEvent.MOUSE_PRESSED:
              listener.mousePressed(ev);
              break;

            case MouseEvent.MOUSE_RELEASED:
              listener.mouseReleased(ev);
              break;
            case MouseEvent.MOUSE_ENTERED:
              listener.mouseEntered(ev);
              break;

            case MouseEvent.MOUSE_EXITED:
              listener.mouseExited(ev);
              break;
          }
        }
      }
      else
      {
        x += parent.getX();
        y += parent.getY();
        parent = parent.getParent();
      }
    }
  }

  /**
   * Rejects drag gestures whose trigger event had the third mouse button down; a gesture without a
   * trigger event is allowed.
   */
  public static boolean isDragEventAllowed(DragGestureEvent dge)
  {
    InputEvent ev = dge.getTriggerEvent();
    if (ev != null && (ev.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
      return false;
    return true;
  }

  /**
   * Overload without an ImageObserver.
   */
  public static void drawStatusIcon(Graphics g, int x, int y, int state)
  {
    drawStatusIcon(g, x, y, state, null);
  }

  /**
   * Draws one small status image for state 1, the shared error image for states 2 and 3, and
   * another image for state 4; any other state, or a null Graphics, draws nothing.
   */
  public static void drawStatusIcon(Graphics g, int x, int y, int state, ImageObserver observer)
  {
    if (g != null)
    {
      if (state == 1)
      {
        g.drawImage(ResourceManager.statusDownloadSmallImage, x, y, observer);
      }
      else if (state == 2 || state == 3)
      {
        Image statusImage = ResourceManager.statusErrorSmallImage;
        g.drawImage(statusImage, x, y, observer);
      }
      else if (state == 4)
      {
        g.drawImage(ResourceManager.statusHibernatedSmallImage, x, y, observer);
      }

    }
  }

  /**
   * Returns a new list holding the component and every descendant in pre-order.
   */
  public static Collection getAllDescendants(Component parentComponent)
  {
    ArrayList buf = new ArrayList();
    collectDescendants(parentComponent, buf);
    return buf;
  }

  /**
   * Recursive step of getAllDescendants: a node is added before its children.
   */
  private static void collectDescendants(Component parentComponent, Collection buf)
  {
    buf.add(parentComponent);

    if (parentComponent instanceof Container)
    {
      Container container = (Container) parentComponent;
      int count = container.getComponentCount();
      for (int i = 0; i < count; i++)
      {
        Component child = container.getComponent(i);
        collectDescendants(child, buf);
      }
    }
  }

  /**
   * A component is hidden if it or any ancestor up to its window is invisible or has zero width or
   * height; a window's owner is not looked at. A null component counts as not hidden, so a
   * detached, visible, sized component returns false.
   */
  public static boolean isEffectivelyHidden(Component component)
  {
    boolean hidden = false;
    if (component != null)
    {
      if (!component.isVisible() || component.getWidth() <= 0 || component.getHeight() <= 0)
        hidden = true;
      else if (!(component instanceof Window))
        hidden = isEffectivelyHidden(component.getParent());
    }
    return hidden;
  }

  /**
   * Uses an ARGB image so the pixels around the arrow stay transparent.
   */
  public static Icon createDownArrowIcon(Color color)
  {
    return createDownArrowIcon(color, BufferedImage.TYPE_INT_ARGB);
  }

  /**
   * Draws a 9x5 downward triangle: row i runs from x = i to 8 - i, so the rows are 9, 7, 5, 3 and
   * 1 pixels wide. Pixels not drawn keep the new image's zero value, which is transparent for ARGB
   * types.
   */
  public static Icon createDownArrowIcon(Color color, int imageType)
  {
    int width = 9;
    int height = 5;
    BufferedImage image = new BufferedImage(width, height, imageType);
    Graphics2D g = image.createGraphics();

    g.setColor(color);
    int lineWidth = width - 1;
    for (int i = 0; i < height; i++)
    {
      g.drawLine(i, i, lineWidth - i, i);
    }
    g.dispose();

    return new ImageIcon(image);
  }

  /**
   * Upward counterpart: row i runs from x = 4 - i to 4 + i, giving widths 1, 3, 5, 7 and 9 from
   * top to bottom.
   */
  public static Icon createUpArrowIcon(Color color, int imageType)
  {
    int width = 9;
    int height = 5;
    BufferedImage image = new BufferedImage(width, height, imageType);
    Graphics2D g = image.createGraphics();

    g.setColor(color);
    int lineWidth = width - 1;
    int dest = height - 1;
    for (int i = 0; i < height; i++)
      g.drawLine(dest - i, i, lineWidth - dest + i, i);

    g.dispose();

    return new ImageIcon(image);
  }


  /**
   * Creates a square icon and fills it with a color.
   *
   * @param color the color to use for the fill.
   * @param w     the width of the icon.
   * @param h     the height of the icon.
   * @return Icon the created icon.
   */
  public static Icon createSquareIcon(Color color, int w, int h)
  {
    // The square is placed at offset (w - 10) / 2 on both axes, which is 0 for the default 10x10
    // size. fillRect covers 9x9 pixels while drawRect with size 9 outlines 10x10, so the UI_FG
    // border frames the fill; a null color gives the outline alone.
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    LCProperties props = LCProperties.getInstance();
    Color foreground = props.getColor("UI_FG");

    if (color != null)
    {
      g.setColor(color);
      g.fillRect((w - 10) / 2, (h - 10) / 2, 9, 9);
    }

    g.setColor(foreground);
    g.drawRect((w - 10) / 2, (h - 10) / 2, 9, 9);
    g.dispose();

    return new ImageIcon(image);
  }

  /**
   * Default 10x10 size, where the outlined square fills the whole image.
   */
  public static Icon createSquareIcon(Color color)
  {
    return createSquareIcon(color, 10, 10);
  }

  /**
   * Pads the specified icon to make it 16x16 if the source is smaller.
   *
   * @param icon the source icon to pad.
   * @return Icon the padded icon.
   */
  public static Icon padIcon(Icon icon, int padWidth)
  {
    // A non-ImageIcon comes back unchanged. An ImageIcon is drawn into a new transparent 16x16
    // image, offset by half the width shortfall on both axes, so a 12-pixel-wide icon lands at
    // (2,2).
    ImageIcon image = null;

    if (icon instanceof ImageIcon)
    {
      image = (ImageIcon)icon;
      int w2 = 16;
      int pad = (w2 - image.getIconWidth()) / 2;
      BufferedImage backed = new BufferedImage(w2, w2, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = backed.createGraphics();
      g.drawImage(image.getImage(), pad, pad, null);
      g.dispose();
      image = new ImageIcon(backed);
    }
    else
    {
      return icon;
    }

    return image;
  }


  /**
   * @param icon the original source icon.
   * @return Icon a grayscale copy of the original icon drawn over a white background,
   *         or null if the icon is not an ImageIcon.
   */
  public static Icon whiteBackedIcon(Icon icon)
  {
    // Drawing into a TYPE_BYTE_GRAY image flattens transparency onto the white fill and turns the
    // colors into gray levels in one step; a non-ImageIcon gives null.
    ImageIcon backedIcon = null;

    if (icon instanceof ImageIcon)
    {
      // flatten the icon with a white background
      BufferedImage bufImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_BYTE_GRAY);

      Graphics2D g = bufImage.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, icon.getIconWidth() - 1, icon.getIconHeight() - 1);
      g.drawImage(((ImageIcon)icon).getImage(), 0, 0, null);
      g.dispose();

      backedIcon = new ImageIcon(bufImage);
    }

    return backedIcon;
  }


  /**
   * Same as getLoadFileChooser.
   */
  public static LCFileChooser getFileChooser()
  {
    return getLoadFileChooser();
  }

  /**
   * Builds a fresh single-selection chooser filtered to the load extensions and file description
   * from LocalFileInfo on every call.
   */
  public static LCFileChooser getLoadFileChooser()
  {
    LCFileChooser chooser = new LCFileChooser();

    String[] loadStrings = getLocalFileInfo().getLoadExtensions();
    ExtensionFileFilter filter = new ExtensionFileFilter(loadStrings, getLocalFileInfo().getFileDescription());
    chooser.setFileFilter(filter);
    chooser.setMultiSelectionEnabled(false);
    return chooser;
  }

  /**
   * Same as getLoadFileChooser but with the page-file extensions and description.
   */
  public static LCFileChooser getLoadPageFileChooser()
  {
    LCFileChooser chooser = new LCFileChooser();
    String[] loadStrings = getLocalFileInfo().getLoadPageExtensions();
    ExtensionFileFilter filter = new ExtensionFileFilter(loadStrings, getLocalFileInfo().getPageFileDescription());
    chooser.setFileFilter(filter);
    chooser.setMultiSelectionEnabled(false);
    return chooser;
  }

  /**
   * Single-selection chooser filtered to the one save extension and the file description.
   */
  public static LCFileChooser getSaveFileChooser()
  {
    String saveName = null;
    String saveExt = getLocalFileInfo().getSaveExtension();
    LCFileChooser chooser = new LCFileChooser();
    chooser.setFileFilter(new ExtensionFileFilter(saveExt, getLocalFileInfo().getFileDescription()));
    chooser.setMultiSelectionEnabled(false);

    if (!CommonUtils.isEmpty(saveName))
    {
      chooser.setSelectedFile(new File(saveName + "." + saveExt));
    }

    return chooser;
  }

  /**
   * No file is preselected.
   */
  public static LCFileChooser getSavePageFileChooser()
  {
    return createSavePageFileChooser(null);
  }

  /**
   * A non-empty filename is preselected with a dot and the save-page extension appended; a null or
   * empty one leaves the selection empty.
   */
  public static LCFileChooser createSavePageFileChooser(String filename)
  {
    LCFileChooser chooser = new LCFileChooser();

    String saveExt = getLocalFileInfo().getSavePageExtension();
    chooser.setFileFilter(new ExtensionFileFilter(saveExt, getLocalFileInfo().getPageFileDescription()));
    chooser.setMultiSelectionEnabled(false);

    if (!CommonUtils.isEmpty(filename))
    {
      chooser.setSelectedFile(new File(filename + "." + saveExt));
    }
    return chooser;
  }

  /**
   * Case-insensitive match against the load-page extensions; a null list gives false.
   */
  public static boolean isLoadPageExtension(String ext)
  {
    String[] loadPageExtensions = getLocalFileInfo().getLoadPageExtensions();

    if (loadPageExtensions != null)
    {
      for (String ex : loadPageExtensions)
      {
        if (ex.equalsIgnoreCase(ext))
          return true;
      }
    }

    return false;
  }


  /**
   * The active window when it is a Frame; null when no window is active or the active one is a
   * dialog or another kind of window.
   */
  public static Frame getActiveFrame()
  {
    Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    if (window instanceof Frame)
      return (Frame)window;
    else
      return null;
  }

  /**
   * Union of the default configuration bounds of every screen device, skipping null devices or
   * configurations; two 1920x1080 screens side by side at x = 0 and x = 1920 give (0,0,3840,1080).
   */
  public static Rectangle getTotalScreenBounds()
  {
    Rectangle bounds = new Rectangle();
    GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] devices = gEnv.getScreenDevices();

    for (GraphicsDevice device : devices)
    {
      if (device != null)
      {
        GraphicsConfiguration gConfig = device.getDefaultConfiguration();
        if (gConfig != null)
        {
          bounds = bounds.union(gConfig.getBounds());
        }
      }
    }
    return bounds;
  }

  /**
   * Nearest Frame ancestor of the main component, subclasses included; the component itself is not
   * tested. Null when there is no main component or no Frame above it.
   */
  public static Frame getMainFrame()
  {
    Component component = getMainComponent();

    if (component != null)
    {
      return (Frame)GuiUtil.findAncestorOfClassOrSubclass(component, Frame.class, true);
    }
    return null;
  }

  /**
   * Requires LiveChartState to hold a pad container; callers below treat a null result as having
   * nothing to measure with.
   */
  public static Component getMainComponent()
  {
    LiveChartState state = LiveChartState.getInstance();
    LCPadContainer container = state.getLcPadContainer();
    return container.getMainComponent();
  }

  /**
   * Line height of the font from the given Graphics, or 14 pixels when g is null.
   */
  public static int getFontHeight(Graphics g, Font font)
  {
    int fontHeight = 14;
    if (g != null)
    {
      fontHeight = g.getFontMetrics(font).getHeight();
    }
    return fontHeight;
  }

  /**
   * Measures with the main component's Graphics; falls back to 14 pixels when there is no main
   * component or it gives no Graphics, as happens before it is displayable.
   */
  public static int getFontHeight(Font font)
  {
    int fontHeight = 14;
    Component mainComponent = getMainComponent();

    if (mainComponent != null)
    {
      Graphics g = mainComponent.getGraphics();
      if (g != null)
      {
        fontHeight = g.getFontMetrics(font).getHeight();
      }
    }

    return fontHeight;
  }

  /**
   * Pixel width of text in the font; 0 for null text or a null Graphics.
   */
  public static int getStringWidth(Graphics g, Font font, String text)
  {
    int stringWidth = 0;

    if (text != null && g != null)
    {
      stringWidth = g.getFontMetrics(font).stringWidth(text);
    }

    return stringWidth;
  }

  /**
   * Uses the main component's Graphics, which is null before it is displayable; then, and for null
   * text or no main component, the width is 0.
   */
  public static int getStringWidth(Font font, String text)
  {
    int stringWidth = 0;
    if (text != null)
    {
      Component mainComponent = getMainComponent();

      if (mainComponent != null)
      {
        Graphics g = mainComponent.getGraphics();
        stringWidth = getStringWidth(g, font, text);
      }
    }
    return stringWidth;
  }

  /**
   * One shared listener that ignores wheel events, used for every component passed to
   * disableMouseWheel.
   */
  private static final MouseWheelListener noopMouseWheelListener =
      new MouseWheelListener()
      {
        public final void mouseWheelMoved(MouseWheelEvent mouseEvent)
        {
        }
      };

  /**
   * AWT delivers wheel events to the deepest component that has a wheel listener, so this empty
   * listener keeps the wheel from reaching an enclosing scroll pane. Adding it twice to the same
   * component registers it twice.
   */
  public static void disableMouseWheel(Component component)
  {
    component.addMouseWheelListener(noopMouseWheelListener);
  }


  /**
   * One shared listener that ignores every mouse event.
   */
  private static final MouseListener noopMouseListener =
      new MouseAdapter()
      {
      };

  /**
   * Registering a mouse listener makes the component the target of mouse events, so clicks no
   * longer pass through to an enclosing component.
   */
  public static void addNoopMouseListener(Component component)
  {
    component.addMouseListener(noopMouseListener);
  }

  /**
   * A popup gesture is the platform popup trigger or a button 3 event that is not yet consumed,
   * and counts only while LCPopupMenu.isShownTooRecently reports false.
   */
  public static boolean isPopupGesture(MouseEvent mouseEvent)
  {
    return((mouseEvent.isPopupTrigger() || mouseEvent.getButton() == MouseEvent.BUTTON3) &&
           !mouseEvent.isConsumed() && !LCPopupMenu.isShownTooRecently());
  }

  /**
   * Visits children before the node itself, so every path below treePath is expanded or collapsed
   * before treePath; the nodes must implement TreeNode. The whole subtree is walked, one JTree
   * call per node.
   */
  public static void setExpandedRecursively(JTree tree, TreePath treePath, boolean expanded)
  {
    TreeNode node = (TreeNode)treePath.getLastPathComponent();

    if (node.getChildCount() >= 0)
    {
      for (Enumeration children = node.children(); children.hasMoreElements();)
      {
        TreeNode nextNode = (TreeNode)children.nextElement();
        TreePath nextPath = treePath.pathByAddingChild(nextNode);
        setExpandedRecursively(tree, nextPath, expanded);
      }
    }

    if (expanded)
    {
      tree.expandPath(treePath);
    }
    else
    {
      tree.collapsePath(treePath);
    }
  }

  /**
   * Gives every label the same fixed size: the widest text width, measured with the main
   * component's Graphics, and each label's own font height. Icons, gaps and insets are not
   * counted. If that Graphics is null the widths come out 0 and the heights 14; a null or empty
   * array, or no main component, changes nothing.
   */
  public static void alignLabels(JLabel[] labels)
  {
    int maxStringWidth = 0;

    Component component = getMainComponent();
    if (component != null)
    {
      if (labels != null)
      {
        if (labels.length > 0)
        {
          Graphics g = component.getGraphics();

          for (JLabel label : labels)
          {
            int length = getStringWidth(g, label.getFont(), label.getText());
            if (maxStringWidth < length)
              maxStringWidth = length;
          }

          for (JLabel label : labels)
          {
            Dimension prefDim = new Dimension(maxStringWidth, getFontHeight(g, label.getFont()));
            label.setMaximumSize(prefDim);
            label.setMinimumSize(prefDim);
            label.setPreferredSize(prefDim);
          }
        }
      }
    }
  }

  /**
   * Collection form of alignLabels; every element must be a JLabel or the cast throws.
   */
  public static void alignLabels(Collection labels)
  {
    int maxStringWidth = 0;

    Component component = getMainComponent();
    if (component != null)
    {
      if (labels != null)
      {
        if (labels.size() > 0)
        {
          Graphics g = component.getGraphics();

          for (Iterator it = labels.iterator(); it.hasNext();)
          {
            JLabel label = (JLabel)it.next();
            int length = getStringWidth(g, label.getFont(), label.getText());
            if (maxStringWidth < length)
              maxStringWidth = length;
          }

          for (Iterator it = labels.iterator(); it.hasNext();)
          {
            JLabel label = (JLabel)it.next();
            Dimension prefDim = new Dimension(maxStringWidth, getFontHeight(g, label.getFont()));
            label.setMaximumSize(prefDim);
            label.setMinimumSize(prefDim);
            label.setPreferredSize(prefDim);
          }
        }
      }
    }
  }

  /**
   * Sets every component's preferred width to the largest preferred width among them, keeping each
   * height; with fewer than two components nothing changes.
   */
  public static void matchPreferredWidths(Component[] components)
  {
    if (null != components && components.length > 1)
    {
      // find maximum width
      Dimension preferredSize;
      int maxWidth = 0;
      for (Component component : components)
      {
        int w = component.getPreferredSize().width;
        if (maxWidth < w)
          maxWidth = w;
      }

      // apply max width to all components
      for (Component component : components)
      {
        // Once setPreferredSize is called the preferred size stays fixed, so later content changes
        // no longer alter it.
        preferredSize = component.getPreferredSize();
        preferredSize.width = maxWidth;
        component.setPreferredSize(preferredSize);
      }
    }
  }

  /**
   * One band for fillMultiGradient: a vertical gradient from startColor to endColor covering
   * position times the total height.
   */
  public static final class MultiGradientInfo
  {
    Color startColor;
    Color endColor;
    /**
     * Fraction of the full height; a band is painted only when this is above 0 and at most 1.
     */
    float position;

    public MultiGradientInfo(Color startColor, Color endColor, float position)
    {
      this.startColor = startColor;
      this.endColor = endColor;
      this.position = position;
    }
  }

  /**
   * Paints the bands top to bottom, each starting one row below the previous band's end and cut
   * off at the bottom edge; once the area is full the remaining bands are ignored. With y = 0, h =
   * 100 and positions 0.3 and 0.7, the first band fills rows 0 to 30 and the second rows 31 to 99.
   * The original paint is restored.
   */
  public static void fillMultiGradient(Graphics2D graphics, int x, int y, int w, int h, MultiGradientInfo... info)
  {
    if (info != null && graphics != null)
    {
      Paint restorePaint = graphics.getPaint();
      int fillY = y;
      int endY;

      for (MultiGradientInfo grad : info)
      {
        if (grad.position > 0f && grad.position <= 1f)
        {
          endY = (int)Math.min(fillY + grad.position * h, y + h - 1);
          graphics.setPaint(new GradientPaint(x, fillY, grad.startColor, x, endY, grad.endColor, false));
          graphics.fillRect(x, fillY, w, endY - fillY + 1);

          fillY = endY + 1;

          if (fillY >= (y + h))
            break;
        }
      }
      graphics.setPaint(restorePaint);
    }
  }

  /**
   * Fills the component's whole area from (0,0) using fillGradient.
   */
  public static void fillGradient(Graphics2D graphics, Component component, Color fromColor, Color toColor, int steps, int margin)
  {
    fillGradient(graphics, fromColor, toColor, steps, margin, 0, 0, component.getWidth(), component.getHeight());
  }

  /**
   * Fills in two halves whose inner ends step away from the average of the two colors, leaving a
   * visible step in the middle; margin moves the split down. The top half ends at the average
   * moved steps/2 toward fromColor, and the bottom starts at the average moved the other way. From
   * (200,200,200) to (100,100,100) with steps 20, the middle colors are (160,160,160) and
   * (140,140,140). With steps 0 or equal colors one plain gradient is drawn.
   */
  public static void fillGradient(Graphics2D graphics, Color fromColor, Color toColor, int steps, int margin, int x, int y, int w, int h)
  {
    Object oldAntialiasValue = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Paint oldPaint = graphics.getPaint();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    if (steps != 0f && !fromColor.equals(toColor))
    {
      int halfY = h / 2;
      int colorStep;
      Color blendColor = GuiUtil.averageColor(fromColor, toColor);
      boolean fromDark = (fromColor.getRed() + fromColor.getGreen() + fromColor.getBlue())
          >= (toColor.getRed() + toColor.getGreen() + toColor.getBlue());
      colorStep = steps / 2;

      graphics.setPaint(new GradientPaint(x, y, fromColor, x, y + halfY - 1 + margin, fromDark ? GuiUtil.brighten(blendColor, colorStep) : GuiUtil.darken(blendColor, colorStep), false));
      graphics.fillRect(x, y, w, halfY + margin);
      graphics.setPaint(new GradientPaint(x, y + halfY + margin, fromDark ? GuiUtil.darken(blendColor, colorStep) : GuiUtil.brighten(blendColor, colorStep), x, y + h - 1, toColor, false));
      graphics.fillRect(x, y + halfY + margin, w, h - halfY - margin);
    }
    else
    {
      graphics.setPaint(new GradientPaint(x, y, fromColor, x, y + h - 1, toColor, false));
      graphics.fillRect(x, y, w, h);
    }

    // The antialias hint and paint are put back; nothing else on the Graphics is changed.
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasValue);
    graphics.setPaint(oldPaint);
  }

  /**
   * Draws an ImageIcon into a new transparent 16x16 image, offset by half of 16 minus its width on
   * both axes, so a 10-pixel icon lands at (3,3). Any other Icon gives a blank 16x16 icon.
   */
  public static Icon centeredIcon(Icon icon, int availSize)
  {
    BufferedImage backedImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    ImageIcon icon2;

    if (icon instanceof ImageIcon)
    {
      Graphics2D g = backedImage.createGraphics();
      icon2 = (ImageIcon)icon;
      Image image = icon2.getImage();
      int w = image.getWidth(null);
      // the same offset is used horizontally and vertically
      int offs = Math.max(0, 16 - w) / 2;
      g.drawImage(image, offs, offs, null);
      g.dispose();
    }

    Icon backedIcon = new ImageIcon(backedImage);
    return backedIcon;
  }

  /**
   * Gives viewports that hold a DialogTable the UI_EDIT_BG background, lets a CommonDialog or
   * CommonFrame apply its own theme, and repaints the window if it is visible.
   */
  public static void applyThemeRecursively(Window component)
  {
    Collection allDescendants = getAllDescendants(component);
    LCProperties properties = LCProperties.getInstance();
    for (Iterator it = allDescendants.iterator(); it.hasNext();)
    {
      Component child = (Component)it.next();
      if (child instanceof DialogTable)
      {
        Container parent = child.getParent();
        if (parent instanceof JViewport)
        {
          Color backgroundColor = properties.getColor("UI_EDIT_BG");
          parent.setBackground(backgroundColor);
        }
      }
    }

    if (component instanceof CommonDialog)
    {
      ((CommonDialog)component).applyTheme();
    }
    else if (component instanceof CommonFrame)
    {
      ((CommonFrame)component).applyTheme();
    }

    if (component.isVisible())
    {
      component.repaint();
    }
  }

  /**
   * ORing in 0x1000000 forces a seventh hex digit so substring(1) keeps leading zeros: (0,15,255)
   * is 0x000fff, becomes 1000fff and yields 000fff. Alpha is dropped.
   */
  public static String toHexString(Color color)
  {
    return Integer.toHexString((0x1000000 | (color.getRGB() & 0x00ffffff))).substring(1);
  }

  /**
   * Text up to width pixels wide is returned as one line. Longer text is broken by character at
   * width pixels, not at word boundaries. Empty or null text gives an empty array.
   */
  public static String[] wrapText(String text, int width, Font font, Graphics graphics)
  {
    if(CommonUtils.isEmpty(text))
    {
      return new String[0];
    }

    // From here on graphics must be non-null, as the text is measured with it.
    FontMetrics fontmetrics = graphics.getFontMetrics(font);

    int textWidth = fontmetrics.stringWidth(text);

    if(textWidth <= width)
    {
      return new String[]
          {
               text
          };
    }

    List list = new ArrayList();

    String line = "";

    // Greedy split: characters are appended while the line fits, and the first one that overflows
    // closes the line and starts the next. For width 20 and characters 8 pixels wide, ABCDE
    // becomes AB, CD and E.
    for(int index = 0; index < text.length(); index++)
    {
      String candidate = line + text.charAt(index);

      if(fontmetrics.stringWidth(candidate) > width)
      {
        list.add(line);

        line = "" + text.charAt(index);
      }
      else
      {
        line = candidate;
      }
    }

    if(!CommonUtils.isEmpty(line))
    {
      list.add(line);
    }

    return (String[])list.toArray(new String[list.size()]);
  }

  /**
   * Truncates using the main component's Graphics; with no component or no Graphics the text comes
   * back unchanged.
   */
  public static String getTruncatedText(String text, Font font, int width, int padding)
  {
    Component component = GuiUtil.getMainComponent();
    String truncText = text;
    if (component != null)
    {
      Graphics g = component.getGraphics();
      if (g != null)
        truncText = truncateTextWithEllipsis(g, text, font, width, 4);
    }
    return truncText;
  }

  /**
   * Text fits when it is no wider than width minus padding on both sides. Otherwise characters are
   * removed from the end until the rest fits next to the ellipsis, which is then appended; if that
   * result is still wider than width minus one padding, an empty string is returned. Null or empty
   * text comes back as is.
   */
  public static String truncateTextWithEllipsis(Graphics g, String text, Font font, int width, int padding)
  {
    String truncText = null;

    if (CommonUtils.isEmpty(text))
      truncText = text;
    else
    {
      truncText = text;
      FontMetrics fontMetrics = g.getFontMetrics(font);
      int strWidth = fontMetrics.stringWidth(truncText);
      if (strWidth > (width - (padding * 2)))
      {
        String ellipsis = "...";
        int ellipsisWidth = fontMetrics.stringWidth(ellipsis);

        // With width 100, padding 4 and a 9-pixel ellipsis, the kept text must fit in 100 - 8 - 9
        // = 83 pixels.
        while ((fontMetrics.stringWidth(truncText) > (width - (padding * 2) - ellipsisWidth)) &&
            truncText.length() > 0)
        {
          int length = truncText.length() - 1;
          truncText = truncText.substring(0, length);
        }
        truncText += ellipsis;
        if (fontMetrics.stringWidth(truncText) > (width - padding))
        {
          truncText = "";
        }
      }
    }

    return truncText;
  }

  /**
   * A popup listener installed by an earlier call is removed first, so repeated calls leave one on
   * the field. Each call creates a new UndoManager and registers it with the field's current
   * document; a document set on the field later is not tracked by it.
   */
  public static void setEditorPopup(final JTextComponent editField)
  {
    MouseListener[] listeners = editField.getMouseListeners();
    if (listeners != null)
    {
      for (MouseListener listener : listeners)
      {
        if (listener instanceof EditFieldPopupMouseListener)
          editField.removeMouseListener(listener);
      }
    }

    Document document = editField.getDocument();
    final UndoManager undoManager = new UndoManager();
    document.addUndoableEditListener(undoManager);

    editField.addMouseListener(new EditFieldPopupMouseListener(editField, undoManager));
  }

  /**
   * Opens the edit context menu at the mouse point when a popup gesture arrives and the field is
   * enabled. The menu is built anew for each gesture, so its enabled items match the selection,
   * undo history and clipboard at that moment.
   */
  static final class EditFieldPopupMouseListener extends MouseAdapter
  {
    private JTextComponent editField = null;
    private UndoManager undoManager = null;

    private EditFieldPopupMouseListener(JTextComponent editField, UndoManager undoManager)
    {
      this.editField = editField;
      this.undoManager = undoManager;
    }

    private void showPopup(MouseEvent mouseEvent)
    {
      if (editField.isEnabled())
      {
        LCPopupMenu popupMenu = createEditPopupMenu(editField, undoManager);
        popupMenu.show(editField, mouseEvent.getX(), mouseEvent.getY());
      }
    }

    /**
     * Both click and release are checked because the platform popup trigger flag is set on
     * different mouse events depending on the platform.
     */
    public final void mouseClicked(MouseEvent mouseEvent)
    {
      if (isPopupGesture(mouseEvent))
        showPopup(mouseEvent);
    }

    public final void mouseReleased(MouseEvent mouseEvent)
    {
      if (isPopupGesture(mouseEvent))
        showPopup(mouseEvent);
    }
  }


  /**
   * Builds Undo, Redo, Cut, Copy, Paste and Select All items bound to the given field and undo
   * manager. Enabled states are fixed when the menu is built: Cut and Paste need an enabled,
   * editable field, Cut and Copy need a selection, and Select All needs some text.
   */
  private static LCPopupMenu createEditPopupMenu(final JTextComponent component, final UndoManager undoManager)
  {
    LCPopupMenu popupMenu = new LCPopupMenu();
    String selectedText = component.getSelectedText();

    boolean hasSelectedText = !CommonUtils.isEmpty(selectedText);
    boolean isInputField = component.isEnabled() && component.isEditable();

    JMenuItem undoMenuItem = popupMenu.addMenuItem(languageManager.getText("common.undo"), null, -1, new Command()
    {
      public final void execute()
      {
        undoManager.undo();
      }
    });
    undoMenuItem.setEnabled(undoManager.canUndo());

    JMenuItem redoMenuItem = popupMenu.addMenuItem(languageManager.getText("common.redo"), null, -1, new Command()
    {
      public final void execute()
      {
        undoManager.redo();
      }
    });
    redoMenuItem.setEnabled(undoManager.canRedo());

    popupMenu.addSeparator();

    JMenuItem cutMenuItem = popupMenu.addMenuItem(languageManager.getText("common.cut"), null, -1, new Command()
    {
      public final void execute()
      {
        component.cut();
      }
    });
    cutMenuItem.setEnabled(hasSelectedText && isInputField);

    JMenuItem copyMenuItem = popupMenu.addMenuItem(languageManager.getText("common.copy"), null, -1, new Command()
    {
      public final void execute()
      {
        component.copy();
      }
    });
    copyMenuItem.setEnabled(hasSelectedText);

    JMenuItem pasteMenuItem = popupMenu.addMenuItem(languageManager.getText("common.paste"), null, -1, new Command()
    {
      public final void execute()
      {
        component.paste();
      }
    });

    // Paste also needs non-empty text on the system clipboard; a clipboard that cannot be read, or
    // contents without a string flavor, throws and disables the item.
    Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();

    try
    {
      String text = (String)clipBoard.getContents(component).getTransferData(DataFlavor.stringFlavor);
      pasteMenuItem.setEnabled(isInputField && !CommonUtils.isEmpty(text));
    }
    catch (Exception ignore)
    {
      pasteMenuItem.setEnabled(false);
    }

    popupMenu.addSeparator();

    JMenuItem selectAllMenuItem = popupMenu.addMenuItem(languageManager.getText("common.selectall"), null, -1, new Command()
    {
      public final void execute()
      {
        component.selectAll();
      }
    });
    selectAllMenuItem.setEnabled(!CommonUtils.isEmpty(component.getText()));

    return popupMenu;
  }

  /**
   * @param tagId the tag index.
   * @param backgroundColor the background color against which to distinguish the tag.
   *
   * NOTE:  In light mode with white background, the tag color should be darker.
   *        In dark mode with black background, the tag color should be brighter.
   */
  public static Color getTagColor(int tagId, Color backgroundColor)
  {
    // Colors for tag ids 0 to 4, picked per background: lighter variants against a dark
    // background, deeper ones against a light one. Id 0 is red either way, and any other id gives
    // null.
    Color tagColor = null;
    switch (tagId)
    {
      case 0:
        tagColor = Color.red;
        break;
      case 1:
        tagColor = isDarkColor(backgroundColor) ? Color.yellow : new Color(255, 170, 0);
        break;
      case 2:
        tagColor = isDarkColor(backgroundColor) ? Color.green : new Color(0, 156, 0);
        break;
      case 3:
        tagColor = isDarkColor(backgroundColor) ? new Color(120, 120, 255) : Color.blue;
        break;
      case 4:
        tagColor = isDarkColor(backgroundColor) ? Color.pink : new Color(128, 0, 128);
        break;
    }
    return tagColor;
  }

  /**
   * Matches the five cases in getTagColor.
   */
  public static int getTagCount()
  {
    return 5;
  }

  /**
   * Id of the nearest IMAFWidgetComponent ancestor, the component itself not checked, or an empty
   * string when there is none.
   */
  public static String getWidgetId(Component component)
  {
    IMAFWidgetComponent imafWidgetComponent = (IMAFWidgetComponent)GuiUtil.findAncestorOfClassOrSubclass(component, IMAFWidgetComponent.class, true);
    if (imafWidgetComponent != null)
    {
      String widgetId = imafWidgetComponent.getId();
      return widgetId;
    }
    else
    {
      return "";
    }
  }

  /**
   * Draws the background without a caption.
   */
  public static void drawEmptyWorkspace(Graphics g, int width, int height)
  {
    drawEmptyWorkspace(g, width, height, null);
  }


  /**
   * @param g              the Graphics object to use for drawing.
   * @param width          the width of the workspace.
   * @param height         the height of the workspace.
   */
  @SuppressWarnings("ConstantConditions")
  public static void drawEmptyWorkspace(Graphics g, int width, int height, String text)
  {
    // Fills the area with the vertical gradient from WRKSPC_EMPTY_GRAD_1 to WRKSPC_EMPTY_GRAD_2
    // and, for non-empty text, draws it in 11-point italic sans serif. Color, font, paint and both
    // antialias hints are saved first and restored at the end. A zero or negative width or height
    // draws nothing; g must be a Graphics2D.
    if (width > 0 && height > 0)
    {
      Graphics2D graphics2D = (Graphics2D)g;
      LCProperties lcProperties = LCProperties.getInstance();
      Color origColor = graphics2D.getColor();
      Font origFont = graphics2D.getFont();
      Paint origPaint = graphics2D.getPaint();
      Object antialiasHint = graphics2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      Object antialiasTextHint = graphics2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);


      Color startColor = lcProperties.getColor("WRKSPC_EMPTY_GRAD_1");
      Color endColor = lcProperties.getColor("WRKSPC_EMPTY_GRAD_2");
      graphics2D.setPaint(new GradientPaint(0, 0, startColor, 0, height - 1, endColor, false));
      graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      graphics2D.fillRect(0, 0, width, height);

      if (!CommonUtils.isEmpty(text))
      {
        graphics2D.setFont(new Font("SansSerif", Font.ITALIC, 11));

        FontMetrics fontMetrics = graphics2D.getFontMetrics();
        graphics2D.setColor(lcProperties.getColor("WRKSPC_EMPTY_FGCOLOR"));
        Rectangle2D bounds = fontMetrics.getStringBounds(text, graphics2D);
        setActiveTextAntialiasing(graphics2D);
        // The point is half the leftover width and height, with the y used as the baseline; a
        // 100-pixel-wide string in a 500x300 area starts at x = 200.
        graphics2D.drawString(text, (int)(width - bounds.getWidth()) / 2, (int)(height - bounds.getHeight()) / 2);
      }

      graphics2D.setColor(origColor);
      graphics2D.setFont(origFont);
      graphics2D.setPaint(origPaint);
      graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);
      graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasTextHint);
    }
  }

  /**
   * Print version: white background and black Arial italic caption instead of theme colors. Color,
   * font, paint and the text antialias hint are saved and restored.
   */
  @SuppressWarnings("ConstantConditions")
  public static void drawPrintEmptyWorkspace(Graphics g, int width, int height, String text)
  {
    if (width > 0 && height > 0)
    {
      Graphics2D graphics2D = (Graphics2D)g;
      Color origColor = graphics2D.getColor();
      Font origFont = graphics2D.getFont();
      Paint origPaint = graphics2D.getPaint();
      Object antialiasTextHint = graphics2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);

      graphics2D.setColor(PrintUtils.white);
      graphics2D.fillRect(0, 0, width, height);

      if (!CommonUtils.isEmpty(text))
      {
        graphics2D.setFont(new Font("Arial", Font.ITALIC, 11));

        FontMetrics fontMetrics = graphics2D.getFontMetrics();
        graphics2D.setColor(PrintUtils.black);
        Rectangle2D bounds = fontMetrics.getStringBounds(text, graphics2D);
        setActiveTextAntialiasing(graphics2D);
        graphics2D.drawString(text, (int)(width - bounds.getWidth()) / 2, (int)(height - bounds.getHeight()) / 2);
      }

      graphics2D.setColor(origColor);
      graphics2D.setFont(origFont);
      graphics2D.setPaint(origPaint);
      graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasTextHint);
    }
  }

  /**
   * Draws a small round glyph within x + 2 to x + 9 and y + 1 to y + 9: an outline in darkColor,
   * four corner pixels in lightColor and a filled middle in checkColor. A drawLine whose end
   * points match sets a single pixel.
   */
  public static void drawTriStateGlyph(Graphics g, int xOffs, int yOffs, Color checkColor,
      Color darkColor, Color lightColor)
  {
    int _x = xOffs;
    int _y = yOffs;

    g.setColor(darkColor);

    g.drawLine(_x + 5, _y + 1, _x + 6, _y + 1);
    g.drawLine(_x + 4, _y + 2, _x + 7, _y + 2);
    g.drawLine(_x + 4, _y + 3, _x + 4, _y + 3);
    g.drawLine(_x + 7, _y + 3, _x + 7, _y + 3);
    g.drawLine(_x + 3, _y + 4, _x + 3, _y + 6);
    g.drawLine(_x + 8, _y + 4, _x + 8, _y + 6);
    g.drawLine(_x + 2, _y + 7, _x + 3, _y + 7);
    g.drawLine(_x + 8, _y + 7, _x + 9, _y + 7);
    g.drawLine(_x + 3, _y + 8, _x + 8, _y + 8);
    g.drawLine(_x + 5, _y + 9, _x + 6, _y + 9);
    g.setColor(lightColor);
    g.drawLine(_x + 3, _y + 3, _x + 3, _y + 3);  // corner drop shadow
    g.drawLine(_x + 8, _y + 3, _x + 8, _y + 3);  // corner drop shadow
    g.drawLine(_x + 2, _y + 8, _x + 2, _y + 8);  // corner drop shadow
    g.drawLine(_x + 9, _y + 8, _x + 9, _y + 8);  // corner drop shadow

    // center
    g.setColor(checkColor);
    g.drawLine(_x + 5, _y + 3, _x + 6, _y + 3);
    g.drawLine(_x + 4, _y + 4, _x + 7, _y + 4);
    g.drawLine(_x + 4, _y + 5, _x + 7, _y + 5);
    g.drawLine(_x + 4, _y + 6, _x + 7, _y + 6);
    g.drawLine(_x + 4, _y + 7, _x + 7, _y + 7);
  }

  /**
   * Draws value at baseline yOffs and, when caretPosition falls inside the string, underlines the
   * character there one pixel below the baseline. Widths come from the component's font, not the
   * Graphics font, so the two should match. For caret 2 in abc with 7-pixel characters, the line
   * runs from xOffs + 14 to xOffs + 20; a caret at the end draws no line.
   */
  public static void drawStringWithCaret(JComponent component, Graphics graphics, String value, int caretPosition, int xOffs, int yOffs)
  {
    graphics.drawString(value, xOffs, yOffs);
    if (caretPosition >= 0 && (caretPosition < value.length()))
    {
      // underline the character at the caret position
      FontMetrics fontMetrics = component.getFontMetrics(component.getFont());
      int stringStart = xOffs;
      int fontHeight = yOffs + 1;
      String precaret = value.substring(0, caretPosition);
      int caretStart = stringStart + fontMetrics.stringWidth(precaret);
      char caretCharacter = value.charAt(caretPosition);
      int caretWidth = fontMetrics.charWidth(caretCharacter);
      graphics.drawLine(caretStart, fontHeight, caretStart + (caretWidth - 1), fontHeight);
    }
  }

  /**
   * Adds the same listener to the component and every descendant present now; children added later
   * do not get it, and a second call adds it again.
   */
  public static void addKeyListenerRecursively(KeyListener listener, Component component)
  {
    component.addKeyListener(listener);
    if (component instanceof Container)
    {
      for (Component child : ((Container)component).getComponents())
      {
        addKeyListenerRecursively(listener, child);
      }
    }
  }

  /**
   * Creating a DropTarget for a component installs it as that component's drop target, replacing
   * any earlier one; this is repeated down the current tree with the same listener, accepting copy
   * or move.
   */
  public static void addDropTargetRecursively(DropTargetListener listener, Component component)
  {
    DropTarget dropTarget = new DropTarget(component, DnDConstants.ACTION_COPY_OR_MOVE, listener, true);
    if (component instanceof Container)
    {
      for (Component child : ((Container)component).getComponents())
      {
        addDropTargetRecursively(listener, child);
      }
    }
  }

  /**
   * <p>Returns the inverse of the supplied color
   * (e.g., black --> white).</p>
   */
  public static Color invertColor(Color color)
  {
    // Each channel becomes 255 minus itself, so (10,200,255) becomes (245,55,0); alpha is dropped.
    Color invertedColor = new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue());
    return invertedColor;
  }

  /**
   * Places a focus request for the given component on the event queue.
   * @param component the component to be brought into focus
   */
  public static void requestFocusLater(final Component component)
  {
    // The request runs on the event dispatch thread after the events already queued.
    SwingUtilities.invokeLater(new Runnable()
    {
      public final void run()
      {
        component.requestFocus();
      }
    });
  }

  /**
   * Shows a pink balloon with the red icon and the text attached to component, closing a previous
   * balloon still showing. A click closes it; otherwise a one-shot timer fades it out after five
   * seconds.
   */
  public static void showBalloonTip(JComponent component, String text)
  {
    Icon icon = ResourceManager.redTranIcon;
    Color backgroundColor = new Color(255, 180, 180);
    Color foregroundColor = Color.black;

    if (balloonTip != null && balloonTip.isShowing())
    {
      balloonTip.closeBalloon();
    }

    // text is placed between html and body tags, so any markup in it is rendered rather than shown
    // literally.
    LCLabel balloonLabel = new LCLabel("<html><body>" + text + "</body></html>");
    balloonLabel.setIcon(icon);
    balloonLabel.setForeground(foregroundColor);

    Color borderColor = LCProperties.getInstance().getColor("BORDER_COLOR");
    RoundedBalloonStyle style = new RoundedBalloonStyle(4, 4, backgroundColor, borderColor);
    final BalloonTip balloon = new BalloonTip(component, balloonLabel, style,
        BalloonTip.Orientation.LEFT_ABOVE, BalloonTip.AttachLocation.ALIGNED,
        30, 10, false)
    {
      @Override
      public final void closeBalloon()
      {
        super.closeBalloon();
      }
    };
    balloon.setOpacity(0.8f);
    balloon.addMouseListener(new MouseAdapter()
    {
      public final void mouseClicked(MouseEvent e)
      {
        balloon.closeBalloon();
      }
    });
    balloonTip = balloon;

    ActionListener hideAction = new ActionListener()
    {
      // Captures the balloon when the timer is created, so an older timer fades only its own
      // balloon even after balloonTip points to a newer one.
      BalloonTip balloon = balloonTip;

      public final void actionPerformed(ActionEvent e)
      {
        if (balloon.isVisible())
        {
          final BalloonTip hideTip = balloon;
          // fade out over 300 ms at 24 frames per second, then close
          FadingUtils.fadeOutBalloon(hideTip, new ActionListener()
          {
            public final void actionPerformed(ActionEvent e)
            {
              // Closes the balloon once the fade has run over 300 ms at 24 frames per second.
              hideTip.closeBalloon();
            }
          }, 300, 24);
        }
      }
    };
    // The balloon is made visible before the timer starts; setRepeats(false) makes the timer fire
    // once.
    balloon.setVisible(true);
    Timer timer = new Timer(5000, hideAction);
    timer.setRepeats(false);
    timer.start();
  }

  /**
   * Closes the tracked balloon only when it is attached to exactly this component; the field keeps
   * its reference either way.
   */
  public static void hideBalloonTipFor(JComponent component)
  {
    if (balloonTip != null && (balloonTip.getAttachedComponent() == component))
      balloonTip.closeBalloon();
  }

  /**
   * Closes the visible tracked balloon when its attached component is component itself or lies
   * inside it; a null argument leaves it open.
   */
  public static void hideBalloonTipIfNotIn(Component component)
  {
    if (balloonTip != null && balloonTip.isVisible())
    {
      JComponent attachedComponent = balloonTip.getAttachedComponent();
      if (component != null && attachedComponent != null && isAncestorOf(component, attachedComponent))
        balloonTip.closeBalloon();
    }
  }

  /**
   * Fonts above 16 points are derived down to 16; smaller fonts and null pass through unchanged.
   */
  public static Font limitFontSize(Font font, float maxSize)
  {
    if (font != null && font.getSize() > 16f)
      font = font.deriveFont(16f);
    return font;
  }

    /**
   * <p>Draws a filled arrow that points up.  Specify the upper left corner of the arrow.</p>
   */
  public static void drawUpTriangle(Graphics g, Color color, int x, int y)
  {
    // Fills 7x8 pixels from (x,y): a single point on top widening to five pixels, a seven-pixel
    // base on row 6 and a one-pixel stem below it at x + 3.
    g.setColor(color);
    g.drawLine(x + 3, y, x + 3, y);
    g.drawLine(x + 2, y + 1, x + 4, y + 1);
    g.drawLine(x + 1, y + 2, x + 5, y + 2);
    g.drawLine(x + 1, y + 3, x + 5, y + 3);
    g.drawLine(x + 1, y + 4, x + 5, y + 4);
    g.drawLine(x + 1, y + 5, x + 5, y + 5);
    g.drawLine(x, y + 6, x + 6, y + 6);
    g.drawLine(x + 3, y + 7, x + 3, y + 7);
  }

  /**
   * Draws three nested strokes of the look-and-feel focusRing color, or (64,113,167) when none is
   * set: width at alpha 110, width - 1 at alpha 170 and width - 2 opaque, so the ring is solid in
   * the middle and soft at the edges. The stroke is left at 1 and the color at the opaque ring
   * color. A width below 2 makes the last stroke negative, which BasicStroke rejects.
   */
  public static void drawFocusRing(Graphics2D g2, Shape shape, int width)
  {
    Object ringColor = UIManager.getColor("focusRing");
    if (!(ringColor instanceof Color))
    {
      ringColor = new Color(64, 113, 167);
    }
    Color origColor = (Color)ringColor;
    Color[] colors = {new Color(origColor.getRed(), origColor.getGreen(), origColor.getBlue(), 255),
        new Color(origColor.getRed(), origColor.getGreen(), origColor.getBlue(), 170),
        new Color(origColor.getRed(), origColor.getGreen(), origColor.getBlue(), 110)};

    // focus ring with a sharp line in the middle and fuzzier lines around it
    g2.setStroke(new BasicStroke(width));
    g2.setColor(colors[2]);
    g2.draw(shape);

    g2.setStroke(new BasicStroke(width - 1));
    g2.setColor(colors[1]);
    g2.draw(shape);

    g2.setStroke(new BasicStroke(width - 2));
    g2.setColor(colors[0]);
    g2.draw(shape);

    g2.setStroke(new BasicStroke(1f));
  }

  // ------------------------------------------------------------------------------------------
  // Names the callers use for the helpers above.

  /**
   * Gives a component the application's control font.
   */
  public static void initComponent(Component component)
  {
    // Uses the current controlFont, so components set up before applyUiDefaults get the Tahoma
    // default.
    component.setFont(getControlFont());
  }

  /**
   * Height of a table or list row in the font: the font height and one pixel above and below.
   */
  public static int getRowHeight(Font font)
  {
    // Measured with the main component's Graphics; when none is available the 14-pixel fallback
    // gives 16.
    return getFontHeight(font) + 2;
  }

  /**
   * Left-button events that are not the platform popup trigger.
   */
  public static boolean isLeftButtonClick(MouseEvent e)
  {
    return SwingUtilities.isLeftMouseButton(e) && !e.isPopupTrigger();
  }

  public static boolean isRightClick(MouseEvent e)
  {
    // A button check only; unlike isPopupTrigger, consumed events and the recent-popup check are
    // not considered.
    return SwingUtilities.isRightMouseButton(e);
  }

  public static boolean isPopupTrigger(MouseEvent e)
  {
    // Delegates to isPopupGesture, so consumed events and popups shown too recently are excluded.
    return isPopupGesture(e);
  }

  public static void alignComponents(Component[] components)
  {
    // Equalizes preferred widths through matchPreferredWidths.
    matchPreferredWidths(components);
  }

  public static void equalizeWidths(Component[] components)
  {
    matchPreferredWidths(components);
  }

  public static void equalizeWidths(Collection components)
  {
    // Every element must be a Component, since the collection is copied into a Component array
    // first.
    matchPreferredWidths((Component[]) components.toArray(new Component[components.size()]));
  }

  /**
   * The window holding the component (the component itself when it is one), or null.
   */
  public static Window getParentWindow(Component component)
  {
    if (component == null)
      return null;
    // SwingUtilities.getWindowAncestor gives null for a component that is not inside a window.
    return component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
  }

  /**
   * The outermost ancestor of the component (the component itself when it has no parent).
   */
  public static Component getTopLevelAncestor(Component component)
  {
    Component top = component;
    // A component with no parent is its own top-level ancestor; null gives null.
    while (top != null && top.getParent() != null)
      top = top.getParent();
    return top;
  }

  public static Container getTopLevelContainer(Component component)
  {
    Component top = getTopLevelAncestor(component);
    // Null when the top ancestor is not a Container, and for a null component.
    return top instanceof Container ? (Container) top : null;
  }

  public static Rectangle getScreenBounds(Component component)
  {
    // The component must be showing, as getLocationOnScreen requires.
    return new Rectangle(component.getLocationOnScreen(), component.getSize());
  }

  /**
   * Lays out and repaints the window holding the component.
   */
  public static void refreshFrame(Component component)
  {
    Window window = getParentWindow(component);
    // Without a window, the component itself is invalidated, validated and repainted.
    Component target = window != null ? window : component;
    target.invalidate();
    target.validate();
    target.repaint();
  }

  /**
   * The icon drawn into a size x size square, scaled smoothly; null stays null.
   */
  public static Icon resizeIcon(Icon icon, int size)
  {
    if (icon == null)
      return null;
    // An icon already size x size is returned as is.
    if (icon.getIconWidth() == size && icon.getIconHeight() == size)
      return icon;
    // The icon is painted at its own size into an ARGB image of at least 1x1 and then scaled to a
    // square, so a non-square icon is stretched: a 32x16 icon resized to 16 is squeezed to half
    // its width while its height stays.
    BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    icon.paintIcon(null, g, 0, 0);
    g.dispose();
    return new ImageIcon(image.getScaledInstance(size, size, Image.SCALE_SMOOTH));
  }

  /**
   * Whether a modal dialog other than the component's own window is showing, so the component
   * cannot take input.
   */
  public static boolean isBlocked(Component component)
  {
    Window own = getParentWindow(component);
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++)
    {
      // Any showing modal Dialog other than the component's own window counts, whoever owns it;
      // when the component has no window, every showing modal dialog counts.
      if (windows[i] != own && windows[i] instanceof java.awt.Dialog && windows[i].isShowing()
          && ((java.awt.Dialog) windows[i]).isModal())
        return true;
    }
    return false;
  }

  /**
   * Puts the component just below the given screen area, kept on the screens.
   */
  public static void positionNear(Component component, Rectangle area)
  {
    // The area's bottom-left corner is the wanted top-left point, and clampToScreen then keeps the
    // component's current size within the screens.
    component.setLocation(clampToScreen(area.x, area.y + area.height, component.getWidth(), component.getHeight()));
  }

  /**
   * A dialog asking for a name, centered on the given component; any non-blank name is accepted
   * (the caller checks it further).
   */
  public static InputDialog getInputDialog(Component component, String title)
  {
    InputDialog dialog = new InputDialog(title, "", "", 30)
    {
      protected boolean validate(String value)
      {
        // Blank or whitespace-only input fails validation; any other text is accepted.
        return value != null && value.trim().length() > 0;
      }
    };
    // Centered using the dialog's size at this point.
    centerComponentOn(dialog, component);
    return dialog;
  }

  /**
   * The component's top-left corner in screen coordinates.
   */
  public static Point getScreenLocation(Component component)
  {
    Point p = new Point(0, 0);
    // convertPointToScreen adds each ancestor's offset and the window's screen position to the
    // origin.
    SwingUtilities.convertPointToScreen(p, component);
    return p;
  }
}
