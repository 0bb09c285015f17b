/*
 * A Swing combo box that paints its arrow button, cells and popup in colours from LCProperties,
 * driven by hover, error and print state. initComponents installs a text editor whose cut, paste
 * and Enter hooks forward to this class, then LCComboBoxUI, which builds the popup, the arrow
 * button and a two-layer cell renderer. The fields hovered, printing, printerFriendly and error
 * are shared state that the painters read on every paint. The inner renderer records the
 * highlighted row, and the popup listener clears it on close. syncSelection makes popup list
 * selections set the combo at once, and makes the popup call onSelectionChanged when it closes
 * with an item selected.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.plaf.basic.ComboPopup;

/**
Combo box painted with the livecharts skin colours.
*/
public class LCComboBox
  extends JComboBox
  implements ErrorHighlightable, PrinterFriendlyComponent
{

  /**
   * When true, each popup cell takes the font that GuiUtil.fontsByFamily maps to the value's
   * string, if there is one.
   */
  boolean cellFontByName = false;
  /**
   * When true, Iconifiable items show their icon both in popup rows and on the closed combo's
   * renderer.
   */
  boolean expectIcons = false;

  /**
   * Set on mouse enter and cleared on exit of the combo or its arrow button, only while enabled;
   * painters then pick UI_EDITOVER_BG instead of UI_EDIT_BG.
   */
  protected boolean hovered = false;

  /**
   * Assigned inside LCComboBoxUI.createPopup, so it is null until that UI is installed.
   */
  protected BasicComboPopup popup;

  /**
   * Created the first time the popup opens with a non-empty bottom label, then reused and shown or
   * hidden on later openings.
   */
  protected JPanel bottomLabelPanel;

  /**
   * Index and value of the row the inner renderer last drew as selected; reset to -1 and null
   * whenever the popup hides.
   */
  int highlightedIndex = -1;
  Object highlightedValue = null;

  /**
   * Non-null while an error is shown; savedToolTip holds the tooltip to restore when the error
   * clears.
   */
  private String error = null;
  private String savedToolTip = null;

  /**
  When set, closing the popup on a selection fires onSelectionChanged and list selections update the combo directly.
  */
  boolean syncSelection = false;

  /**
   * True only while print() runs; painters then use print colours, plain white and black when
   * printerFriendly is also set.
   */
  boolean printing = false;
  boolean printerFriendly = false;

  public LCComboBox()
  {
    this(false);
  }

  public LCComboBox(ComboBoxModel aModel)
  {
    this(aModel, false);
  }

  public LCComboBox(Object[] items)
  {
    this(items, false);
  }

  public LCComboBox(Vector items)
  {
    this(items, false);
  }

  /**
   * All constructors reach initComponents once, after the superclass constructor has set the
   * model.
   */
  public LCComboBox(boolean syncSelections)
  {
    syncSelection = syncSelections;
    initComponents();
  }

  public LCComboBox(ComboBoxModel aModel, boolean syncSelections)
  {
    super(aModel);
    syncSelection = syncSelections;
    initComponents();
  }

  public LCComboBox(Object[] items, boolean syncSelections)
  {
    super(items);
    syncSelection = syncSelections;
    initComponents();
  }

  public LCComboBox(Vector items, boolean syncSelections)
  {
    super(items);
    syncSelection = syncSelections;
    initComponents();
  }

  /**
   * Order matters: the editor is set before its component is fetched for the focus listener, and
   * setUI must run before the popup listener can use popup.
   */
  private void initComponents()
  {
    setFont(GuiUtil.getControlFont());
    // The anonymous editor sends cut, paste and Enter to this combo's overridable hooks, so
    // subclasses override them here and not in the editor.
    setEditor(new LCComboTextEditor()
    {
      protected final void onCut(JTextField f)
      {
        onEditorCut();
      }

      protected final void onPaste(JTextField f)
      {
        onEditorPaste();
      }

      protected final void onEnterKey(KeyEvent evt)
      {
        LCComboBox.this.onEnterKey(evt);
      }
    });

    // Installing this UI runs createPopup, which fills the popup field that the bottom-label code
    // adds to.
    setUI(new LCComboBoxUI());
    setBorder(new LCControlsBorder());

    // After each action the selected Iconifiable's icon is copied onto the renderer label, so the
    // closed combo shows the same icon as its popup row.
    addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent evt)
      {
        if (expectIcons) {
          Object selection = getSelectedItem();
          if ((selection instanceof Iconifiable)) {
            ListCellRenderer r = getRenderer();
            if ((r instanceof JLabel)) {
              JLabel l = (JLabel)r;

              l.setIcon(((Iconifiable)selection).getIcon());
            }
          }

        }

      }

    });
    addMouseListener(new MouseAdapter()
    {
      public final void mouseEntered(MouseEvent e)
      {
        if (!isEnabled()) return;

        hovered = true;
        repaint();
      }

      public final void mouseExited(MouseEvent e)
      {
        if (!isEnabled()) return;

        hovered = false;
        repaint();
      }
    });
    // The same listener is added to the editor component, so focus changes in an editable combo
    // also repaint the combo.
    FocusAdapter l = new FocusAdapter()
    {
      public final void focusGained(FocusEvent e)
      {
        LCComboBox.this.repaint();
      }

      public final void focusLost(FocusEvent e)
      {
        LCComboBox.this.repaint();
      }
    };
    addFocusListener(l);
    ComboBoxEditor e = getEditor();
    if (e != null) {
      Component c = e.getEditorComponent();
      if (c != null) c.addFocusListener(l);
    }

    addPopupMenuListener(new PopupMenuListener()
    {
      // The bottom label is fetched again before each opening; a non-empty text gets a fresh
      // italic label in the panel, while null or empty hides an existing panel.
      public final void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
        LCProperties properties = LCProperties.getInstance();

        String label = getBottomLabel();
        if (!CommonUtils.isEmpty((Object)label))
        {
          if (bottomLabelPanel == null)
          {
            bottomLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2))
            {
              protected final void paintComponent(Graphics g)
              {
                g.setColor(properties.getColor("UI_EDIT_BG"));
                // The panel fills its own background and draws a one-pixel line along its top edge
                // to separate it from the list.
                g.fillRect(0, 0, bottomLabelPanel.getWidth(), bottomLabelPanel.getHeight());

                g.setColor(properties.getColor("UI_EDITBORDER"));
                g.drawRect(0, 0, bottomLabelPanel.getWidth(), 0);

                super.paintComponent(g);
              }

            };
            bottomLabelPanel.setOpaque(false);
            popup.add(bottomLabelPanel);
          }

          bottomLabelPanel.setVisible(true);
          // Old labels are removed first so repeated openings do not stack them.
          bottomLabelPanel.removeAll();

          LCLabel lbl = new LCLabel(label, properties.getColor("UI_DIS_FG"));
          Font f = lbl.getFont().deriveFont(Font.ITALIC);
          lbl.setFont(f);
          bottomLabelPanel.add(lbl);
        }
        else if (bottomLabelPanel != null) {
          bottomLabelPanel.setVisible(false);
        }
      }

      public final void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
        // Clearing here keeps getHighlightedIndex at -1 whenever the popup is closed.
        highlightedIndex = (LCComboBox.this.highlightedIndex = -1);
        highlightedValue = (LCComboBox.this.highlightedValue = null);
      }

      public final void popupMenuCanceled(PopupMenuEvent e)
      {
      }
    });
  }

  /**
   * Overrideable and for use in creating custom editor.
   */
  protected void onEnterKey(KeyEvent evt) {
  }
  public Dimension getPreferredSize() {
    // Height is fixed at 16 pixels whatever the font; only the width comes from the superclass.
    Dimension d = super.getPreferredSize();
    return new Dimension(d.width, 16);
  }

  /**
   * Service method, to add a group of items to the combo.
   */
  public final void addItems(Object[] items) {
    // Null arrays and models other than DefaultComboBoxModel are ignored; duplicate items are
    // added as given.
    if (items == null) return;
    ComboBoxModel m = getModel();
    if (!(m instanceof DefaultComboBoxModel)) return;
    DefaultComboBoxModel dm = (DefaultComboBoxModel)m;
    for (Object o: items)
      dm.addElement(o);
  }

  /**
   * Replaces the items with the given ones.
   */
  public final void setItems(Object[] items) {
    // With a mutable model that is not a DefaultComboBoxModel, the items are cleared and addItems
    // then adds nothing.
    removeAllItems();
    addItems(items);
  }

  public final void addItems(Iterable items) {
    if (items == null) return;
    ComboBoxModel m = getModel();
    if (!(m instanceof DefaultComboBoxModel)) return;
    DefaultComboBoxModel dm = (DefaultComboBoxModel)m;
    for (Object o: items)
      dm.addElement(o);
  }

  public boolean isSetCellFontBasedOnName() {
    return cellFontByName;
  }

  public void setSetCellFontBasedOnName(boolean setCellFontBasedOnName) {
    this.cellFontByName = setCellFontBasedOnName;
  }

  public boolean isExpectIcons()
  {
    return expectIcons;
  }

  public void setExpectIcons(boolean expectIcons)
  {
    this.expectIcons = expectIcons;
  }

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    // The renderer is enabled or disabled with the combo so its label UI paints enabled or
    // disabled text colours.
    ListCellRenderer r = getRenderer();
    if ((r instanceof Component))
      ((Component)r).setEnabled(b);
  }

  protected int getCustomPopupWidth()
  {
    // -1 means no custom width; computePopupBounds then keeps the combo's width.
    return -1;
  }

  protected void onPopupVisibilityChanged(boolean shown)
  {
  }

  protected void onEditorCut()
  {
  }

  protected void onEditorPaste()
  {
  }

  /**
   * Called when the popup closes with a selection; does nothing unless syncSelection is set.
   */
  protected void fireSelection() {
    if (syncSelection)
      onSelectionChanged();
  }

  public void onSelectionChanged() {
  }

  public final void selectItem(Object item) {
    // Does nothing when syncSelection is false; otherwise sets the item and calls
    // onSelectionChanged directly.
    if (syncSelection) {
      super.setSelectedItem(item);
      onSelectionChanged();
    }
  }

  public void setPrinterFriendly(boolean printerFriendly)
  {
    this.printerFriendly = printerFriendly;
  }

  public boolean isPrinterFriendly()
  {
    return printerFriendly;
  }

  public void print(Graphics g)
  {
    printing = true;
    // The finally block resets the flag even if painting throws, so screen painting never keeps
    // print colours.
    try {
      super.print(g);
    } finally {
      printing = false;
    }
  }

  public BasicComboPopup getPopup()
  {
    return popup;
  }

  /**
   * Text shown in italics below the popup list, or null for none.
   */
  protected String getBottomLabel()
  {
    return null;
  }

  protected void onArrowClicked()
  {
  }

  public int getHighlightedIndex()
  {
    return highlightedIndex;
  }

  public Object getHighlightedValue()
  {
    return highlightedValue;
  }

  public void setError(String message) {
    // Only the first error saves the tooltip: setError("A") then setError("B") keeps the original
    // tooltip, and clearError restores that and not "A".
    if (error == null)
      savedToolTip = getToolTipText();
    error = message;
    super.setToolTipText(message);
    repaint();
  }

  public final boolean hasError() {
    return error != null;
  }

  public final void clearError() {
    error = null;
    // Restores the tooltip saved by the first setError, or the one later passed to setToolTipText
    // while the error was shown.
    super.setToolTipText(savedToolTip);
    repaint();
  }

  /**
   * While an error is shown, the new text is kept and restored by clearError.
   */
  public void setToolTipText(String text) {
    if (error == null)
      super.setToolTipText(text);
    else
      savedToolTip = text;
  }

  /**
   * On macOS, key handling bypasses the superclass. Enter (10) maps to "enterPressed" on press only. Up
   * (38) and Down (40) act only on key release, since a press maps to an empty binding key. Other
   * keys use the input map. While disabled, nothing is handled.
   */
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    if (CommonUtils.isMacOS()) {
      InputMap map = getInputMap(condition);
      ActionMap am = getActionMap();

      if ((map != null) && (am != null) && (isEnabled())) {
        Object binding = map.get(ks);

        // Only unmodified keys are remapped; for example Shift+Enter keeps the binding found in
        // the input map.
        if ((ks.getKeyCode() == KeyEvent.VK_ENTER) && (ks.getModifiers() == 0)) {
          binding = pressed ? "enterPressed" : "";
        } else if ((ks.getKeyCode() == KeyEvent.VK_UP) && (ks.getModifiers() == 0)) {
          binding = pressed ? "" : "selectPrevious";
        }
        else if ((ks.getKeyCode() == KeyEvent.VK_DOWN) && (ks.getModifiers() == 0)) {
          binding = pressed ? "" : "selectNext";
        }

        // An empty binding finds an action only if the action map holds one under "", so press
        // events for Up and Down normally go unhandled.
        Action a = binding == null ? null : am.get(binding);
        return (a != null) && (SwingUtilities.notifyAction(a, ks, e, this, e.getModifiers()));
      }

      // On macOS, when disabled or when either map is null, the key is reported unhandled without
      // asking the superclass.
      return false;
    }
    return super.processKeyBinding(ks, e, condition, pressed);
  }

  /**
   * Outer renderer: it draws the closed combo's value itself and passes popup rows to the wrapped
   * renderer, then recolours what that returns.
   */
  public final class ComboCellRenderer extends DefaultListCellRenderer {

    private boolean selected = false;
    private Object value = null;
    private ListCellRenderer delegate;

    protected ComboCellRenderer(ListCellRenderer delegate) {
      this.delegate = delegate;

      setOpaque(true);
      // The label UI fills the background from print, hover and error state before the text is
      // painted over it.
      setUI(new BasicLabelUI()
      {
        public void paint(Graphics g, JComponent c)
        {
          int width = ComboCellRenderer.this.getWidth();
          int height = ComboCellRenderer.this.getHeight();

          LCProperties properties = LCProperties.getInstance();
          if (printing) {
            g.setColor(printerFriendly ? PrintUtils.white : properties.getColor("UI_EDIT_BG"));
          } else {
            Color bg = properties.getColor(hovered ? "UI_EDITOVER_BG" : "UI_EDIT_BG");
            if (hasError()) {
              // An error tints the background through adjustForContrast, both here and on the
              // arrow button.
              bg = GuiUtil.adjustForContrast(bg);
            }
            g.setColor(bg);
          }
          g.fillRect(0, 0, width, height);

          super.paint(g, c);
        }

        protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY)
        {
          g.setColor((printing) && (printerFriendly) ? PrintUtils.black : LCProperties.getInstance().getColor("UI_FG"));

          GuiUtil.setActiveTextAntialiasing((Graphics2D)g);
          g.drawString(s, textX, textY);
        }

        protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY)
        {
          g.setColor((printing) && (printerFriendly) ? PrintUtils.lightGray235 : LCProperties.getInstance().getColor("UI_DIS_FG"));

          GuiUtil.setActiveTextAntialiasing((Graphics2D)g);
          g.drawString(s, textX, textY);
        }
      });
    }

    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      this.value = value;
      this.selected = isSelected;

      setText(CommonUtils.stringOrDefault(value, ""));
      // Index -1 is the closed combo's display area: only the text is set and this label paints
      // itself; popup rows go on to the delegate.
      if (index < 0) return this;

      LCProperties properties = LCProperties.getInstance();

      Component c = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      // Colours are set after the delegate returns, so they override whatever colours it chose.
      if (isSelected) {
        c.setBackground(properties.getColor("UI_SELECT_BG"));
        c.setForeground(properties.getColor("UI_SELECT_FG"));
      } else {
        c.setBackground(properties.getColor("UI_EDIT_BG"));
        c.setForeground(properties.getColor("UI_FG"));
      }
      if (cellFontByName)
        if (!CommonUtils.isEmpty(value)) {
          // Names with no entry in fontsByFamily keep the delegate's font.
          Font f = (Font)GuiUtil.fontsByFamily.get(value.toString());
          if (f != null)
            c.setFont(f);
        }
      if ((c instanceof JLabel)) {
        if (expectIcons) {
          JLabel l = (JLabel)c;
          if ((value instanceof Iconifiable)) {
            Icon ic = ((Iconifiable)value).getIcon();
            l.setIcon(ic);
            // The gap lines text up: a 16-pixel icon gets gap 4 (20-16), a 10-pixel icon gets 10,
            // and a 24-pixel icon is clamped to 4.
            if (ic != null)
              l.setIconTextGap(Math.max(4, 20 - ic.getIconWidth()));
          } else {
            // Non-Iconifiable values clear any icon left from an earlier row, since one label is
            // reused for all rows.
            l.setIcon(null);
            l.setIconTextGap(4);
          }
        }
      }
      return c;
    }

    protected final void paintComponent(Graphics g) {
      super.paintComponent(g);

      // The subclass hook runs after the label paints, so its drawing lies on top.
      LCComboBox.this.paintCellExtras(g, this, value, selected);
    }
  }

  /**
   * An inner class, so the popup, arrow button and renderer it builds can read the combo's hover,
   * print and error state.
   */
  public class LCComboBoxUI extends BasicComboBoxUI
  {

    protected LCComboBoxUI()
    {
    }

    public void configureArrowButton()
    {
      super.configureArrowButton();
      // A non-focusable arrow keeps focus on the combo or its editor when clicked.
      arrowButton.setFocusable(false);
    }

    protected ComboPopup createPopup() {
      // The popup is stored in the combo's field before being returned, so getPopup and the
      // bottom-label code can reach it.
      LCComboBox.this.popup = new BasicComboPopup(comboBox)
      {
        protected final JScrollPane createScroller()
        {
          LCScrollPane p = new LCScrollPane(list);
          p.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
          p.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
          // The horizontal bar is never shown and is also removed, so long items are cut off at
          // the popup's width.
          p.setHorizontalScrollBar(null);
          return p;
        }

        public final void show()
        {
          // The list background is read again on each show, so colour changes in LCProperties take
          // effect.
          list.setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
          super.show();
          // Packing after showing resizes the popup to fit the bottom label panel added below the
          // list.
          pack();
        }

        public final void show(Component p_comp, int p_x, int p_y)
        {
          // A negative y means the popup opens above the combo; moving it up by the panel height
          // keeps it from covering the combo, e.g. -100 with a 20-pixel panel becomes -120.
          if ((p_y < 0) && (bottomLabelPanel != null) && (bottomLabelPanel.isVisible())) {
            p_y -= bottomLabelPanel.getHeight();
          }
          super.show(p_comp, p_x, p_y);
          pack();
        }

        public final void menuSelectionChanged(boolean isIncluded)
        {
          super.menuSelectionChanged(isIncluded);

          // Leaving the menu selection means the popup closed; if an item is selected,
          // fireSelection gives subclasses one notice.
          if ((LCComboBox.this.getSelectedIndex() >= 0) && (!isIncluded)) {
            fireSelection();
          }
        }

        protected final ListSelectionListener createListSelectionListener() {
          // With sync on, each list selection change sets the combo's index at once, so moving
          // through the list changes the selection as it goes.
          if (syncSelection) {
            return new ListSelectionListener()
            {
              public final void valueChanged(ListSelectionEvent e)
              {
                comboBox.setSelectedIndex(list.getSelectedIndex());
              }
            };
          }
          return super.createListSelectionListener();
        }

        protected final Rectangle computePopupBounds(int px, int py, int pw, int ph)
        {
          // The popup is never narrower than the combo: custom -1, label width 150 and combo 100
          // give max(-1, 154) = 154, then max(154, 100) = 154.
          int ppw = LCComboBox.this.getCustomPopupWidth();

          String label = LCComboBox.this.getBottomLabel();
          if (!CommonUtils.isEmpty((Object)label)) {
            Graphics g = LCComboBox.this.getGraphics();
            // getGraphics is null while the combo is not displayable, so the label's width is then
            // left out.
            if (g != null) {
              LCProperties properties = LCProperties.getInstance();

              Font f = properties.getFont("CONTROL_FONT").deriveFont(Font.ITALIC);
              FontMetrics fm = g.getFontMetrics(f);
              int sw = SwingUtilities.computeStringWidth(fm, label);
              ppw = Math.max(ppw, sw + 4);
            }
          }

          return super.computePopupBounds(px, py, Math.max(ppw < 0 ? pw : ppw, pw), ph);
        }

        public final void setVisible(boolean b)
        {
          boolean wasVisible = isVisible();
          super.setVisible(b);

          // The hook fires only on a real change, not on repeated calls with the same value.
          if (b != wasVisible)
            LCComboBox.this.onPopupVisibilityChanged(b);
        }

        public final void setLocation(int x, int y)
        {
          super.setLocation(x, y);
        }
      };
      LCComboBox.this.popup.setBorder(
        new LineBorder(LCProperties.getInstance().
        getColor("CONTROLS_BORDER_COLOR")));
      return LCComboBox.this.popup;
    }

    protected JButton createArrowButton() {
      JButton b = new JButton("")
      {

        public final void paint(Graphics g)
        {
          int width = getWidth();
          int height = getHeight();

          LCProperties properties = LCProperties.getInstance();

          Color bg;
          Color c;
          if (printing) {
            bg = printerFriendly ? PrintUtils.white : properties.getColor("UI_EDIT_BG");
            // When printing, the arrow is black or light grey if printer friendly, else the usual
            // skin foreground for enabled or disabled.
            c = printerFriendly ? LCComboBox.this.isEnabled() ? PrintUtils.black : PrintUtils.lightGray235 : properties.getColor(LCComboBox.this.isEnabled() ? "UI_FG" : "UI_DIS_FG");
          }
          else
          {
            bg = properties.getColor(hovered ? "UI_EDITOVER_BG" : "UI_EDIT_BG");
            if (hasError()) {
              bg = GuiUtil.adjustForContrast(bg);
            }
            c = LCComboBox.this.isEnabled() ? getButtonColor() : properties.getColor("UI_DIS_FG");
          }

          g.setColor(bg);
          g.fillRect(0, 0, width, height);

          g.setColor(c);
          int xMid = width / 2;
          int yMid = height / 2;

          // Three rows 5, 3 and 1 pixel wide form a down arrow; a 16x16 button draws x 6 to 10 at
          // y 7, x 7 to 9 at y 8 and x 8 at y 9.
          g.drawLine(xMid - 2, yMid - 1, xMid + 2, yMid - 1);
          g.drawLine(xMid - 1, yMid, xMid + 1, yMid);
          g.drawLine(xMid, yMid + 1, xMid, yMid + 1);

          // Called last, so subclass drawing lies on top of the arrow.
          paintArrowExtras(width, height, g);
        }
      };
      b.setBorder(new EmptyBorder(0, 0, 0, 0));
      b.addMouseListener(new MouseAdapter()
      {
        public final void mouseEntered(MouseEvent e)
        {
          if (!isEnabled()) return;

          hovered = true;
          repaint();
        }

        public final void mouseExited(MouseEvent e)
        {
          if (!isEnabled()) return;

          hovered = false;
          repaint();
        }

        public final void mouseClicked(MouseEvent e)
        {
          // Only left-button clicks, as GuiUtil.isLeftButtonClick decides, reach onArrowClicked.
          if (!GuiUtil.isLeftButtonClick(e)) return;

          onArrowClicked();
        }
      });
      return b;
    }

    private void setArrowButtonTooltipText(String text)
    {
      arrowButton.setToolTipText(text);
    }

    /**
     * The anonymous renderer records the highlighted row and paints extras for popup rows, and
     * ComboCellRenderer wraps it to set colours, fonts and icons.
     */
    protected ListCellRenderer createRenderer() {
      return new ComboCellRenderer(new BasicComboBoxRenderer.UIResource()
      {
        private boolean selected = false;
        private Object value = null;
        private Component component = null;

        public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
          this.value = value;
          this.selected = isSelected;
          if (isSelected) {
            // The highlight is recorded during rendering, so it follows the last selected row
            // painted.
            highlightedIndex = (LCComboBox.this.highlightedIndex = index);
            highlightedValue = (LCComboBox.this.highlightedValue = value);
          }
          component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          return component;
        }
        protected final void paintComponent(Graphics g) {
          super.paintComponent(g);

          paintCellExtras(g, component, value, selected);
        }
      });
    }

  }

  /**
   * Hook for subclasses, called after a cell paints, both for the closed combo's value and for
   * popup rows.
   */
  protected void paintCellExtras(Graphics g, Component cellRenderer, Object value, boolean selected)
  {
  }

  protected void paintArrowExtras(int width, int height, Graphics g)
  {
  }

  protected Color getButtonColor()
  {
    // Used for the arrow only while enabled and not printing.
    return LCProperties.getInstance().getColor("UI_FG");
  }

  /**
   * Requires the installed UI to be LCComboBoxUI, as initComponents sets it; the cast fails under
   * any other UI.
   */
  protected void setButtonTooltip(String tooltip) {
    ((LCComboBoxUI)LCComboBox.this.getUI()).setArrowButtonTooltipText(tooltip);
  }
}
