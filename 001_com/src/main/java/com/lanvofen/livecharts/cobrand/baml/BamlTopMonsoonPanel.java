/*
 * Top bar of the applet for this cobrand: an account selector strip across the top, the menu bar
 * on the left, the workspace tab scrolling line in the middle and a right-aligned group of
 * controls on the right. initLayout builds this layout and creates the account and tabs panels
 * that updateControls and applyNewTheme then use, so it must run first. The active account and the
 * selector's linked state are saved to and restored from session properties through the account
 * manager singleton.
 */
package com.lanvofen.livecharts.cobrand.baml;

import com.lanvofen.livecharts.applets.GCPanel;
import com.lanvofen.livecharts.applets.MQTopMonsoonPanel;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountSelectorPanel;
import com.lanvofen.livecharts.common.ScrollingLine;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.adminmsg.AdminMsgManager;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class BamlTopMonsoonPanel extends MQTopMonsoonPanel
{

  private BamlAccountSelectorPanel accountPanel;
  private JPanel tabsPanel;

  public BamlTopMonsoonPanel(MonsoonApplet monsoonApplet)
  {
    super(monsoonApplet);
  }

  @Override
  protected JPanel buildPanel()
  {
    // Controls are right-aligned with 5-pixel gaps; the GC panel is added only in debug mode,
    // ahead of the admin message label, customize button, font size control and market clock.
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 2));
    panel.setOpaque(false);
    panel.add(Box.createRigidArea(new Dimension(5, 1)));

    if (LCUtil.isDebugMode())
    {
      panel.add(new GCPanel());
    }

    panel.add(AdminMsgManager.getInstance().getMsgLabel());

    customizeButton = createCustomizeButton();
    panel.add(customizeButton);
    fontSizeComponent = applet.getFontSizeComponent();
    // The font size control is added only when it is also an AWT Component; otherwise the field is
    // set to null and nothing is added.
    if (fontSizeComponent != null && fontSizeComponent instanceof Component)
    {
      fontSizeComponent.setCompact(true);
      panel.add((Component) fontSizeComponent);
    }
    else
    {
      fontSizeComponent = null;
    }

    // MARKET CLOCK
    panel.add(applet.getMarketClock());

    return panel;
  }

  @Override
  protected void initLayout()
  {

    accountPanel = new BamlAccountSelectorPanel();

    menuBar = createMenuBar();

    tabsPanel = new JPanel(new BorderLayout(0, 1));
    tabsPanel.setBorder(new EmptyBorder(0, 4, 0, 4));
    tabsPanel.setOpaque(true);
    // The tabs panel holds the scrolling line taken from the workspace tabbed pane, so the
    // workspace manager must exist before this runs.
    ScrollingLine scrollingLine = applet.getWorkspaceManager().getTabbedPane().getTabsPanelScrollingLine();
    tabsPanel.add(scrollingLine, BorderLayout.SOUTH);

    add(accountPanel, BorderLayout.NORTH);
    add(menuBar, BorderLayout.WEST);
    add(tabsPanel, BorderLayout.CENTER);
    add(buildPanel(), BorderLayout.EAST);

  }


  @Override
  public LCSessionProperties getProperties()
  {
    LCSessionProperties properties = super.getProperties();

    // The account id is stored only when it is non-empty, and the linked flag only when the
    // account panel exists.
    String accountId = BamlAccountManager.getInstance().getActiveAccountItemId();
    if (!CommonUtils.isEmpty((Object) accountId))
    {
      properties.put("accountid", accountId);
    }

    if (accountPanel != null)
    {
      properties.setBoolean("linked", accountPanel.isLinked());
    }
    return properties;
  }

  @Override
  public void setProperties(LCSessionProperties lcProperties)
  {
    String account = lcProperties.getProperty("accountid");

    BamlAccountManager accountManager = BamlAccountManager.getInstance();
    // The changed flag is cleared before the account is set from the saved id, and the selector is
    // then given the resulting base item. Linked is restored only when the key was saved,
    // defaulting to the current state.
    accountManager.setActiveAccountChanged(false);
    accountManager.setActiveAccountItemFromId(account);
    if (accountPanel != null)
    {
      accountPanel.onActiveAccountChanged(accountManager.getActiveAccountBaseItem());
      if (lcProperties.containsKey("linked"))
      {
        accountPanel.setLinked(lcProperties.getBoolean("linked", accountPanel.isLinked()));
      }

    }
  }

  @Override
  public void updateControls()
  {
    super.updateControls();
    LCProperties properties = LCProperties.getInstance();
    accountPanel.setBackground(properties.getColor("APPLET_BACKGROUND"));
  }

  @Override
  public void applyNewTheme()
  {
    super.applyNewTheme();
    accountPanel.refreshLookAndFeel();
    Color tabBackground = LCProperties.getInstance().getColor("TAB_BACKGROUND");
    // The tabs panel is painted with TAB_BACKGROUND when the theme defines it and is left
    // transparent when that color is null.
    tabsPanel.setOpaque(tabBackground != null);
    if (tabBackground != null)
    {
      tabsPanel.setBackground(tabBackground);
    }
  }

  @Override
  public void dispose()
  {
    super.dispose();
    if (accountPanel != null)
    {
      accountPanel.dispose();
    }
  }

  public BamlAccountSelectorPanel getAccountPanel()
  {
    return accountPanel;
  }
}
