/*
 * Builds the toolbar of new-pad buttons and collapses whatever does not fit into a see-more popup.
 * rebuildButtons turns the available toolbar types into pad buttons and group buttons, and records
 * them in both buttonPanel and the buttons list. Each layout of ButtonPanel finds the first button
 * that wrapped to a second row, stores the count of trailing hidden buttons in overflowCount, and
 * toggles seeMoreButton. The see-more popup then rebuilds menu items for those trailing entries of
 * buttons. The visible, compressed and showicons session properties drive the panel, and a change
 * to either of the last two rebuilds the buttons.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.LCPadGroupInfo;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.AnimationUtil;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPanel;

public final class MQToolbarPanel extends MonsoonToolbarPanel {
  MonsoonApplet applet;
  /**
   * When true, pads that share a compressgroup value collapse into one button. It changes only
   * through setProperties, which then rebuilds.
   */
  private boolean compressed = false;
  boolean showIcons = true;

  private JPanel buttonPanel;
  private JPanel moreButtonPanel;
  private JPanel wrapPanel;
  JButton seeMoreButton;
  /**
   * Count of trailing buttons hidden by wrapping. ButtonPanel.doLayout writes it and the see-more
   * popup reads it.
   */
  public int overflowCount = 0;
  /**
   * Pad and group buttons in the order they were added to buttonPanel; the popup finds the hidden
   * ones by their position in this list.
   */
  List buttons = new ArrayList();

  public MQToolbarPanel(MonsoonApplet applet) {
    this.applet = applet;
    setLayout(new BorderLayout(0, 0));
    setOpaque(false);

    buttonPanel = new ButtonPanel(this, new FlowLayout(FlowLayout.LEFT, 3, 2));
    buttonPanel.setOpaque(false);

    seeMoreButton = new JButton("") {
      @Override
      public final void paint(Graphics g) {
        int cWidth = getWidth();
        int cHeight = getHeight();
        // Draws a small downward triangle near the right edge. With width 16 and height 24, the
        // points are (2,10), (9,10) and (5,14).
        int[] x = new int[]{cWidth - 14, cWidth - 7, cWidth - 11};
        int[] y = new int[]{cHeight / 2 - 2, cHeight / 2 - 2, cHeight / 2 + 2};

        final LCProperties lcProperties = LCProperties.getInstance();
        // select colour based on theme
        Color color = GuiUtil.isDarkColor(lcProperties.getColor("APPLET_BACKGROUND")) ? Color.white : Color.black;
        g.setColor(color);
        g.fillPolygon(x, y, 3);
      }
    };

    seeMoreButton.setToolTipText(languageManager.getText("comp.tbar.seemoretooltip"));
    seeMoreButton.setOpaque(false);
    seeMoreButton.setBorder(null);
    seeMoreButton.setCursor(GuiUtil.handCursor);
    seeMoreButton.setFocusable(false);
    seeMoreButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        MQToolbarPanel panel = MQToolbarPanel.this;
        createPopupMenu(seeMoreButton, panel);
      }

      private void createPopupMenu(Component component, MQToolbarPanel panel) {
        LCPopupMenu popup = new LCPopupMenu();

        int buttonsCount = panel.buttons.size();
        int overflowNumber = panel.overflowCount;

        if (overflowNumber > 0)
          for (int i = 0; i < overflowNumber; i++) {
            // Takes the last overflowNumber entries. For example, with 10 buttons and 3 hidden, it
            // uses indices 7, 8 and 9.
            MonsoonToolbarButton button = (MonsoonToolbarButton) panel.buttons.get(buttonsCount - overflowNumber + i);
            if (button instanceof MonsoonNewPadButton) {
              MonsoonNewPadButton newPadButton = (MonsoonNewPadButton) button;
              MonsoonNewPadMenuItem newPadMenuItem = new MonsoonNewPadMenuItem(newPadButton.getPadInfo().getType(), button.getText(), panel.applet);
              if (panel.showIcons)
                newPadMenuItem.setIcon(newPadButton.getIcon());
              popup.add(newPadMenuItem);
              // Pads folded into this button by compression follow the primary pad as separate
              // items, each with its own icon.
              LCPadInfo[] padInfoList = newPadButton.getGroupPadInfos();
              for (int j = 0, padInfoListLength = padInfoList.length; j < padInfoListLength; j++) {
                LCPadInfo padInfo = padInfoList[j];
                String code = padInfo.getType();
                newPadMenuItem = new MonsoonNewPadMenuItem(code, padInfo.getLabel(), panel.applet);
                if (panel.showIcons)
                  newPadMenuItem.setIcon(ResourceManager.getIconByKey(code));
                popup.add(newPadMenuItem);
              }
            } else if (button instanceof MonsoonNewPadGroupButton) {
              MonsoonNewPadGroupButton groupButton = (MonsoonNewPadGroupButton) button;
              JMenu submenu = popup.addSubmenu(groupButton.getGroupId(), button.getText(), button.getIcon());
              String[] pads = groupButton.getPadGroupInfo().getPads();
              for (int j = 0, padsLength = pads.length; j < padsLength; j++) {
                String padType = pads[j];
                // Group members with no pad info are left out of the submenu.
                LCPadInfo padInfo = applet.getPadInfo(padType);
                if (padInfo != null) {
                  MonsoonNewPadMenuItem newPadMenuItem = new MonsoonNewPadMenuItem(padType, padInfo.getLabel(), applet);
                  if (panel.showIcons)
                    newPadMenuItem.setIcon(ResourceManager.getIconByKey(padType));
                  submenu.add(newPadMenuItem);
                }
              }
            }
          }

        // Opens the popup 2 pixels below the see-more button's bottom edge.
        popup.show(component, 0, component.getHeight() + 2);
      }
    });

    moreButtonPanel = new JPanel(new BorderLayout());
    moreButtonPanel.setOpaque(false);
    moreButtonPanel.add(seeMoreButton, BorderLayout.CENTER);
    // Fixes the arrow column at 16 pixels wide; the height of 1 is only a minimum, and the
    // BorderLayout stretches it to the row's height.
    moreButtonPanel.setPreferredSize(new Dimension(16, 1));
    wrapPanel = new JPanel(new BorderLayout());
    wrapPanel.setOpaque(false);

    add(wrapPanel, BorderLayout.CENTER);
    wrapPanel.add(buttonPanel, BorderLayout.CENTER);
    wrapPanel.add(moreButtonPanel, BorderLayout.EAST);
    rebuildButtons();

    // Load logo on the parameter
    LCSessionProperties defaultSessionProperties = applet.getDefaultSessionProperties();
    String logoParam = defaultSessionProperties.getProperty("gui.logo");

    // The logo is optional. Without a gui.logo property no logo is added, and a URL that cannot be
    // parsed is logged and also leaves the logo out.
    if (!CommonUtils.isEmpty((Object) logoParam)) {
      LiveChartState liveChartState = LiveChartState.getInstance();
      String urlStr = liveChartState.resolveUrl(logoParam);

      try {
        ImageIcon imageIcon = new ImageIcon(new URL(urlStr));
        LCLabel logoLabel = new LCLabel(imageIcon);
        // The logo keeps its own width and is given the toolbar's fixed height of 24.
        logoLabel.setPreferredSize(new Dimension(imageIcon.getIconWidth(), 24));
        add(logoLabel, BorderLayout.EAST);
      } catch (MalformedURLException e) {
        Debug.logUnwrapped(e);
      }
    }
  }


  private void rebuildButtons() {
    buttonPanel.removeAll();

    Map compressGroups = new HashMap();

    String[] padTypes = PadUtils.getAvailableToolbarTypes();
    for (int i = 0, padTypesLength = padTypes.length; i < padTypesLength; i++) {
      final String code = padTypes[i];

      // A code in angle brackets names a pad group. For example, "<charts>" gives the group
      // "charts", whose pads are read from the properties under "padgroup.charts.".
      if (code.startsWith("<") && code.endsWith(">")) {
        //group button
        String groupName = code.substring(1, code.length() - 1);

        LCSessionProperties defaultSessionProperties = applet.getDefaultSessionProperties();
        LCPadGroupInfo padGroupInfo = new LCPadGroupInfo(groupName, defaultSessionProperties.getSubProperties("padgroup." + groupName + "."));
        String[] pads = padGroupInfo.getPads();

        // A group with no pads gets no button.
        if (pads.length > 0) {
          MonsoonNewPadGroupButton groupButton = new MonsoonNewPadGroupButton(applet, groupName, padGroupInfo, showIcons);
          buttons.add(groupButton);
          buttonPanel.add(groupButton);
        }
      } else {
        LCPadInfo padInfo = applet.getPadInfo(code);
        // Unknown or deprecated pad types get no button.
        if (padInfo == null || padInfo.isDeprecated())
          continue;

        MonsoonNewPadButton button = new MonsoonNewPadButton(applet, padInfo, showIcons);
        final LCSessionProperties prop = padInfo.getProperties();
        final String primaryButton = prop.getProperty("compressgroup");

        // In compressed mode, the first pad with a given compressgroup value becomes the visible
        // button, and later pads with the same value are attached to it. For example, pads A and B
        // both naming "x" produce one button A that also carries B. When not compressed, the
        // property is ignored.
        if (compressed && primaryButton != null) {
          MonsoonNewPadButton primary = (MonsoonNewPadButton) compressGroups.get(primaryButton);
          if (primary != null) {
            primary.addGroupPad(padInfo);
          } else {
            compressGroups.put(primaryButton, button);
            buttons.add(button);
            buttonPanel.add(button);
          }
        } else {
          buttons.add(button);
          buttonPanel.add(button);
        }
      }
    }
    // Validating triggers a new layout, which reruns ButtonPanel.doLayout and recomputes the
    // overflow.
    validate();
  }

  @Override
  public final void refresh() {
    final int count = buttonPanel.getComponentCount();
    for (int i = 0; i < count; i++) {
      Component comp = buttonPanel.getComponent(i);
      if (comp instanceof MonsoonToolbarButton) {
        MonsoonToolbarButton btn = (MonsoonToolbarButton) comp;
        // Only toolbar buttons are refreshed; other components in the panel are skipped.
        btn.setupComponents();
      }
    }
  }

  @Override
  public final LCSessionProperties getProperties() {
    final LCSessionProperties props = new LCSessionProperties();
    props.setBoolean("visible", isVisible());
    props.setBoolean("compressed", compressed);
    props.setBoolean("showicons", showIcons);
    return props;
  }

  @Override
  public final void setProperties(LCSessionProperties props) {
    if (props.containsKey("visible"))
      setVisible(props.getBoolean("visible", true));

    boolean modified = false;

    if (props.containsKey("compressed")) {
      final boolean newcompressed = props.getBoolean("compressed", compressed);
      if (newcompressed != compressed) {
        compressed = newcompressed;
        modified = true;
      }
    }

    if (props.containsKey("showicons")) {
      final boolean newshowicons = props.getBoolean("showicons", showIcons);
      if (newshowicons != showIcons) {
        showIcons = newshowicons;
        modified = true;
      }
    }

    // Rebuilds only when compressed or showicons actually changed; a visible-only change just
    // shows or hides the panel.
    if (modified)
      rebuildButtons();
  }

  @Override
  public final boolean isShown() {
    return isVisible();
  }

  @Override
  public final void setShown(boolean shown) {
    // Goes through AnimationUtil instead of calling setVisible directly.
    AnimationUtil.animate(this, applet, shown);
  }

  @Override
  protected final void paintComponent(Graphics g) {
    Rectangle clipbounds = g.getClipBounds();

    g.setColor(LCProperties.getInstance().getColor("APPLET_BACKGROUND"));
    // Fills the clipped width over the full height with the theme background before the children
    // paint, because the panel is not opaque.
    g.fillRect(clipbounds.x, 0, clipbounds.width, getHeight());
    super.paintComponent(g);
  }

  public final int getPreferredHeight() {
    return 24;
  }

  public final int getVisibleHeight() {
    return getHeight();
  }

  public final void setHeight(int height) {
    // Pins preferred, minimum and maximum size to the current width and the given height, so the
    // layout cannot override the height.
    Dimension oldSize = new Dimension(getWidth(), height);
    setPreferredSize(oldSize);
    setMinimumSize(oldSize);
    setMaximumSize(oldSize);
    setSize(oldSize);
  }

  @Override
  public final boolean isModified() {
    return true;
  }

  @Override
  public final boolean canClose() {
    return true;
  }

  static final class ButtonPanel extends JPanel {
    private MQToolbarPanel toolbar;

      ButtonPanel(MQToolbarPanel panel, LayoutManager flowlayout) {
          super(flowlayout);
          toolbar = panel;
      }

    @Override
    public final void doLayout() {
      // Lets FlowLayout place the buttons first, then checks where they landed.
      super.doLayout();

      int componentCount = getComponentCount();
      int rightButton = -1;
      for (int i = 0; i < componentCount; i++) {
        Component comp = getComponent(i);
        Rectangle bounds = comp.getBounds();
        // The first row sits at y = 2 (the layout's vertical gap), so a y above 10 means the
        // component wrapped to a hidden second row. For example, with 8 components where index 5
        // is the first wrapped one, overflowCount becomes 3.
        if(bounds.y > 10) {
          rightButton = i;
          break;
        }
      }

      toolbar.seeMoreButton.setVisible(rightButton >= 0);
      toolbar.overflowCount  = componentCount - rightButton;
    }
  }
}
