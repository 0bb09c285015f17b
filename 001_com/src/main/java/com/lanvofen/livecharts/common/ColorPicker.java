/*
 * Colour field that shows the current colour as a swatch and opens a popup for choosing a new one.
 * The popup offers 64 colour cells, 16 grey shades, the 16 most recently chosen colours, and a
 * button that replaces these with a detailed chooser. Picks made from the popup go through
 * setColorInternally, which records the colour in a history shared by every ColorPicker and then
 * calls setColor. setColor only changes the swatch. Each showPopup call rebuilds the popup, so the
 * recent colours shown are those current when it opens.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.common.colorchooser.DetailedColorChooser;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A color swatch that opens a popup with color palettes, recent colors and a detailed chooser.
 */
@SuppressWarnings("serial")
public class ColorPicker extends LCPanel implements ChangeListener {
  /**
   * Shared source of the translated popup labels.
   */
  private static LanguageManager LOG_MANAGER = LanguageManager.getInstance();

  /**
   * Static, so all pickers share one history, with the newest entry at index 0. Its 16 slots fill
   * the 2 x 8 RecentsGrid, and every slot starts white.
   */
  private static Color[] recentColors = new Color[16];

  static {
    for (int i = 0; i < recentColors.length; i++) {
      recentColors[i] = Color.white;
    }
  }

  /**
   * Grey used for the popup border, the separator lines and every cell border.
   */
  private static final Color borderColor = new Color(128, 128, 128);

  /**
   * Assigned each time a ColorChooserPanel is built, then read by that panel's OK handler.
   */
  private DetailedColorChooser colorChooser;
  private JPanel swatchPanel;
  /**
   * Created on the first showPopup call and reused after that; it stays null until then.
   */
  private LCPopupMenu popupMenu;
  /**
   * Preferred width in pixels, with a fixed preferred height of 16.
   */
  private int width = 70;
  /**
   * Time in milliseconds when the popup last began to hide, compared against by isShowPopupOk.
   */
  private long popupHiddenTime;

  public ColorPicker() {
    setLayout(new BorderLayout(1, 0));

    swatchPanel = new JPanel() {
      public final void paint(Graphics g) {
        super.paint(g);

        // Draws a downward arrow at the right edge, with its tip 7 pixels in from xc. Light grey
        // rows 9, 7, 5, 3 and 1 pixels wide run from yc - 2 to yc + 2, then a dark core 5, 3 and 1
        // pixels wide is drawn over them. The core is grey when the picker is disabled.
        int xc = getWidth() - 2;
        int yc = getHeight() / 2;

        g.setColor(Color.lightGray);
        g.drawLine(xc - 11, yc - 2, xc - 3, yc - 2);
        g.drawLine(xc - 10, yc - 1, xc - 4, yc - 1);
        g.drawLine(xc - 9, yc, xc - 5, yc);
        g.drawLine(xc - 8, yc + 1, xc - 6, yc + 1);
        g.drawLine(xc - 7, yc + 2, xc - 7, yc + 2);

        g.setColor(ColorPicker.this.isEnabled() ? Color.black : Color.gray);
        g.drawLine(xc - 9, yc - 1, xc - 5, yc - 1);
        g.drawLine(xc - 8, yc, xc - 6, yc);
        g.drawLine(xc - 7, yc + 1, xc - 7, yc + 1);
      }
    };

    // The swatch must be focusable for the key listener below to receive Space and Down.
    swatchPanel.setFocusable(true);
    swatchPanel.setBorder(new LCControlsBorder(1));
    swatchPanel.addFocusListener(new FocusAdapter() {
      public final void focusGained(FocusEvent e) {
        // Repaint on every focus change so the swatch redraws when focus arrives or leaves.
        swatchPanel.repaint();
      }

      public final void focusLost(FocusEvent e) {
        swatchPanel.repaint();
      }
    });
    swatchPanel.addMouseListener(new MouseAdapter() {
      public final void mousePressed(MouseEvent e) {
        // Opens only while the picker is enabled and the popup did not close within the last few
        // milliseconds.
        if (isEnabled() && isShowPopupOk()) {
          showPopup(swatchPanel);
        }
      }
    });
    swatchPanel.addKeyListener(new KeyAdapter() {
      public final void keyPressed(KeyEvent e) {
        final int keyCode = e.getKeyCode();
        if (isEnabled() && isShowPopupOk() && (keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_DOWN)) {
          showPopup(swatchPanel);
        }
      }
    });

    add(swatchPanel, BorderLayout.CENTER);

    SmallButton button = new SmallButton("...");
    button.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        if (isEnabled()) {
          showPopup(swatchPanel);
        }
      }
    });
  }

  public ColorPicker(Color color) {
    this();
    setColor(color);
  }

  /**
   * Returns true when no popup exists yet or more than 10 ms have passed since it began hiding.
   * For example, if it hid at 1000 ms, a press handled at 1005 ms is ignored, but one at 1011 ms
   * opens the popup again. This stops the press that dismissed the popup from reopening it at
   * once.
   */
  private boolean isShowPopupOk() {
    if (popupMenu == null || (System.currentTimeMillis() - popupHiddenTime) > 10) {
      return true;
    }

    return false;
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    swatchPanel.setEnabled(enabled);
    // A disabled swatch is made non-opaque, so its background, which holds the colour, is not
    // filled. Its tooltip is cleared and comes back only on the next setColor call.
    swatchPanel.setOpaque(enabled);
    if (!enabled) {
      swatchPanel.setToolTipText(null);
    }
  }

  public final void showPopup(final Component parent) {
    // The popup and its hide listener are set up once. The listener records popupHiddenTime each
    // time the popup starts to hide.
    if (popupMenu == null) {
      popupMenu = new LCPopupMenu(true);
      popupMenu.setBorder(new LineBorder(borderColor));

      popupMenu.addPopupMenuListener(new PopupMenuListener() {
        public final void popupMenuCanceled(PopupMenuEvent e) {
        }

        public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
          popupHiddenTime = System.currentTimeMillis();
        }

        public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        }
      });
    }

    // Contents are rebuilt on every call, so the recents grid reflects colours picked since the
    // last opening.
    popupMenu.removeAll();
    popupMenu.add(new ColorGrid());
    popupMenu.add(new SeparatorPanel());
    popupMenu.add(new GrayscaleGrid());
    popupMenu.add(new SeparatorPanel());
    popupMenu.add(new RecentsGrid());
    popupMenu.add(new SeparatorPanel());

    SmallButton button = new SmallButton(LOG_MANAGER.getText("comp.colpick.morecols"));
    button.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        // Hides the palette view, swaps its contents for the detailed chooser, then shows it again
        // at the same place under the same parent.
        popupMenu.setVisible(false);
        popupMenu.removeAll();
        popupMenu.add(new ColorChooserPanel());
        popupMenu.pack();
        popupMenu.show(parent, 0, parent.getHeight());
      }
    });


    SmallButton button2 = new SmallButton(LOG_MANAGER.getText("common.close"));
    button2.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        popupMenu.setVisible(false);
      }
    });

    JPanel panel = new LCPanel(new BorderLayout(2, 0));
    panel.setBorder(new EmptyBorder(3, 3, 3, 3));
    panel.setOpaque(true);
    panel.setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
    panel.add(button, BorderLayout.WEST);
    panel.add(button2, BorderLayout.EAST);
    popupMenu.add(panel);

    popupMenu.pack();
    // The popup's top-left corner is placed at the parent's bottom-left corner, so it opens just
    // below the swatch.
    popupMenu.show(parent, 0, parent.getHeight());
  }

  /**
   * {@inheritDoc}
   */
  public Dimension getPreferredSize() {
    return new Dimension(width, 16);
  }

  public void setWidth(int w) {
    width = w;
  }

  private void setColorInternally(Color color) {
    // Compares object identity, so the history shifts only when the new Color object is not the
    // one already at index 0. Each shift moves every entry down one slot and drops the oldest. For
    // example, picking red when the history is [blue, green, ...] gives [red, blue, green, ...].
    if (recentColors[0] != color) {
      for (int i = recentColors.length - 1; i > 0; i--) {
        recentColors[i] = recentColors[i - 1];
      }

      recentColors[0] = color;
    }

    setColor(color);
  }

  public void setColor(Color color) {
    // The colour must be non-null because its components are read for the tooltip. The swatch
    // background is the only place the colour is stored.
    swatchPanel.setBackground(color);
    swatchPanel.setToolTipText(color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
    swatchPanel.repaint();
  }

  public Color getColor() {
    // Returns the swatch background, which setColor sets.
    return swatchPanel.getBackground();
  }

  /**
   * Hides the popup and returns the focus to the swatch.
   */
  public void stateChanged(ChangeEvent e) {
    // Assumes showPopup has already created popupMenu.
    popupMenu.setVisible(false);
    swatchPanel.requestFocus();
  }

  /**
   * Detailed chooser view, preset to the picker's current colour. OK applies the chosen colour and
   * records it in the history; Close hides the popup and changes nothing.
   */
  final class ColorChooserPanel extends LCPanel {
    private ColorChooserPanel() {
      setLayout(new BorderLayout(0, 0));
      setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      // Replaces the outer colorChooser field, so the OK handler reads the chooser built here.
      colorChooser = new DetailedColorChooser(true, false);
      colorChooser.setRGBControlsVisible(true);
      colorChooser.setHexControlsVisible(true);
      colorChooser.setPreviewSwatchVisible(true);
      colorChooser.setHSBControlsVisible(true);

      colorChooser.setModeControlsVisible(true);
      colorChooser.setExpertControlsVisible(true);
      colorChooser.setPreviewSwatchVisible(true);

      colorChooser.setColor(getColor());

      add(colorChooser, BorderLayout.CENTER);

      JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));

      FixedSizeButton button = new FixedSizeButton(LOG_MANAGER.getText("common.ok"), 60, 20);
      button.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          setColorInternally(colorChooser.getColor());
          popupMenu.setVisible(false);
        }
      });

      buttonPanel.add(button);

      FixedSizeButton button2 = new FixedSizeButton(LOG_MANAGER.getText("common.close"), 60, 20);
      button2.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          popupMenu.setVisible(false);
        }
      });

      buttonPanel.add(button2);

      add(buttonPanel, BorderLayout.SOUTH);

    }
  }

  /**
   * A 3-pixel-high strip that draws a one-pixel grey line at y = 1 across its full width,
   * separating the popup sections.
   */
  final class SeparatorPanel extends LCPanel {
    private SeparatorPanel() {
      setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
    }

    public final void paint(Graphics g) {
      super.paint(g);

      int xc = 0;
      int yc = 1;

      g.setColor(borderColor);
      g.drawLine(xc, yc, xc + getWidth() - 1, yc);
    }

    public final Dimension getPreferredSize() {
      return new Dimension(139, 3);
    }
  }

  /**
   * Shows a snapshot of recentColors taken when the grid is built, laid out as 2 rows of 8 cells.
   */
  final class RecentsGrid extends LCPanel {
    public RecentsGrid() {
      setOpaque(true);
      setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
      setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

      setLayout(new GridLayout(2, 8, 3, 3));

      for (int i = 0; i < recentColors.length; i++) {
        final JButton button = new JButton();

        final Color color = recentColors[i];
        button.setUI(new BasicButtonUI() {
          public void paint(Graphics g, JComponent c) {
            g.setColor(color);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
          }
        });

        button.setBackground(color);
        button.setBorder(BorderFactory.createLineBorder(borderColor));
        button.setCursor(GuiUtil.handCursor);
        button.setToolTipText(color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());

        button.addMouseListener(new MouseAdapter() {
          public final void mousePressed(MouseEvent e) {
            // Each cell's background holds its colour, so pressing a cell picks that colour, moves
            // it into the history and closes the popup.
            setColorInternally(button.getBackground());
            popupMenu.setVisible(false);
          }
        });

        add(button);
      }
    }

    public final Dimension getPreferredSize() {
      return new Dimension(139, 37);
    }
  }

  /**
   * Sixteen grey shades laid out as 2 rows of 8 cells.
   */
  final class GrayscaleGrid extends LCPanel {
    public GrayscaleGrid() {
      setOpaque(true);
      setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
      setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

      setLayout(new GridLayout(2, 8, 3, 3));

      for (int i = 0; i < 16; i++) {
        // Steps of 17 cover the full range: i = 0 gives 0 (black) and i = 15 gives 255 (white).
        final int cv = i * 17;

        final JButton button = new JButton();

        final Color color = new Color(cv, cv, cv);
        button.setUI(new BasicButtonUI() {
          public void paint(Graphics g, JComponent c) {
            g.setColor(color);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
          }
        });

        button.setBackground(color);

        button.setBorder(BorderFactory.createLineBorder(borderColor));
        button.setCursor(GuiUtil.handCursor);
        button.setToolTipText(cv + ", " + cv + ", " + cv);

        button.addMouseListener(new MouseAdapter() {
          public final void mousePressed(MouseEvent e) {
            setColorInternally(button.getBackground());
            popupMenu.setVisible(false);
          }
        });

        add(button);
      }
    }

    public final Dimension getPreferredSize() {
      return new Dimension(139, 37);
    }
  }

  /**
   * An 8 x 8 grid of the 64 colours whose red, green and blue are each 0, 85, 170 or 255. Blue
   * changes fastest, so the first cell is black and the last is white.
   */
  final class ColorGrid extends LCPanel {
    public ColorGrid() {
      setOpaque(true);
      setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
      setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

      setLayout(new GridLayout(8, 8, 3, 3));

      for (int r = 0; r < 4; r++) {
        for (int g = 0; g < 4; g++) {
          for (int b = 0; b < 4; b++) {
            final JButton button = new JButton();

            final Color color = new Color(r * 85, g * 85, b * 85);
            button.setUI(new BasicButtonUI() {
              public void paint(Graphics g, JComponent c) {
                g.setColor(color);
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
              }
            });

            button.setBackground(color);

            button.setBorder(BorderFactory.createLineBorder(borderColor));
            // Unlike the grey and recent cells, these cells cannot take focus.
            button.setFocusable(false);
            button.setCursor(GuiUtil.handCursor);
            button.setToolTipText((r * 85) + ", " + (g * 85) + ", " + (b * 85));

            button.addMouseListener(new MouseAdapter() {
              public final void mousePressed(MouseEvent e) {
                setColorInternally(button.getBackground());
                popupMenu.setVisible(false);
              }
            });

            add(button);
          }
        }
      }
    }

    public final Dimension getPreferredSize() {
      return new Dimension(139, 139);
    }
  }
}
