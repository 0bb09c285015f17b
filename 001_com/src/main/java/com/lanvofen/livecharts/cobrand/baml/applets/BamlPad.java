/*
 * Abstract base for panels whose content follows one portfolio account or account group held by
 * the shared BamlAccountManager. An item can arrive from the optional account chooser, from the
 * manager's active-account notifications, or from an "A"/"G" id in the "account" property, and
 * each of these ends in setAccountItem, which swaps the message label for the content and calls
 * the subclass refresh through refreshPad2. Ids that arrive before the portfolio data exists are
 * kept in pendingAccountId, and items that arrive while the pad is hibernated wait in
 * pendingAccountItem until activate. setContentComponent must run before showMessage, showContent,
 * setLabelStyle or setAccountItem, because they use the label and content it creates.
 */
package com.lanvofen.livecharts.cobrand.baml.applets;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAccountData;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManagerListener;
import com.lanvofen.livecharts.cobrand.baml.common.BamlAccountChooser;
import com.lanvofen.livecharts.cobrand.baml.common.BamlPadFooter;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.livecharts.common.PadFooter;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public abstract class BamlPad extends LCPad implements BamlAccountManagerListener {
  protected static final LanguageManager messages = LanguageManager.getInstance();
  protected BamlAccountManager accountManager;
  /**
   * Whether the pad follows the manager's active account; it starts true and changes only for pads
   * that are account-linkable.
   */
  private boolean accountLinked;
  protected BamlAccountChooser accountChooser;
  private SmallStatusPanel statusPanel;
  private BamlAccountBaseItem accountItem;
  /**
   * An active-account change received while hibernated, applied and cleared by activate.
   */
  private BamlAccountBaseItem pendingAccountItem;
  /**
   * An id that could not be resolved because portfolio data was not loaded yet; getProperties
   * reports it while no item is set.
   */
  private String pendingAccountId;
  /**
   * When true, the next refreshPad2 passes false to refresh and then clears this flag, so it
   * affects one refresh only.
   */
  private boolean skipRefresh;
  protected JPanel panel;
  private JLabel label;
  private Component content;

  public BamlPad(LiveChartState state, String padId, LCSessionProperties properties) {
    super(state, padId, properties);
    this.accountManager = BamlAccountManager.getInstance();
    this.accountLinked = true;
    this.accountChooser = null;
    this.pendingAccountItem = null;
    this.pendingAccountId = null;
    this.skipRefresh = false;
    boolean linked;
    // When linked and no account is saved, the "account" property is seeded with the manager's
    // active id, unless that id is empty.
    if ((linked = properties.getBoolean("acclinked", this.accountLinked))
        && properties.getProperty("account") == null) {
      String activeAccountItemId;
      if (!CommonUtils.isEmpty((Object)(activeAccountItemId = this.accountManager.getActiveAccountItemId()))) {
        properties.setProperty("account", activeAccountItemId);
      }
    }
    this.skipRefresh = properties.getBoolean("skiprefresh", this.skipRefresh);
    // Registration is undone in dispose.
    this.accountManager.addListener(this);
    // This runs inside the constructor, so a subclass override of usesAccountChooser or
    // allowsGroupSelection sees the subclass's fields not yet initialized.
    this.initAccountChooser();
    if (this.hasStatusPanel()) {
      this.statusPanel = new SmallStatusPanel() {
        @Override
        public final JToolTip createToolTip() {
          return new LCToolTip();
        }
      };
      // The initial status is 1 when the manager reports its required data collected, and 0
      // otherwise.
      if (this.accountManager.isRequiredDataCollected()) {
        int statusCode = 1;
        BamlPad pad = this;
        this.showStatusMessage(statusCode, null);
      } else {
        int statusCode = 0;
        BamlPad pad = this;
        this.showStatusMessage(statusCode, null);
      }

      this.titlebarPanel.add(this.statusPanel);
    }
  }

  @Override
  public boolean isLinkable() {
    return false;
  }

  public boolean usesAccountChooser() {
    return false;
  }

  public void initAccountChooser() {
    if (this.usesAccountChooser()) {
      this.accountChooser = new BamlAccountChooser() {
        @Override
        public final void onAccountSelected(BamlAccountBaseItem item) {
          BamlPad.this.setAccountItem(item);
        }
      };
      this.accountChooser.setCanSelectGroups(this.allowsGroupSelection());
      this.titlebarPanel.add(this.accountChooser.getTreeButton());
    }
  }

  protected boolean hasStatusPanel() {
    return true;
  }

  protected final void showStatus(int statusCode) {
    this.showStatusMessage(statusCode, null);
  }

  /**
   * With a null message, codes 1, 2 and 3 get the common downloading, error and disconnected
   * texts, and any other code keeps a null message. Callers need hasStatusPanel to be true,
   * because statusPanel is created only in that case.
   */
  public void showStatusMessage(int statusCode, String message) {
    if (message == null) {
      if (statusCode == 1) {
        message = languageManager.getCommonText("downloading");
      } else if (statusCode == 2) {
        message = languageManager.getCommonText("errdling");
      } else if (statusCode == 3) {
        message = languageManager.getCommonText("disconnected");
      }
    }

    this.statusPanel.setStatus(statusCode, message);
  }

  public boolean allowsGroupSelection() {
    return true;
  }

  public abstract boolean isAccountLinkable();

  public abstract void refresh(boolean flag);

  /**
   * For example, with "skiprefresh" set to true the first call runs refresh(false) and every later
   * call runs refresh(true).
   */
  public final void refreshPad2() {
    this.refresh(!this.skipRefresh);
    this.skipRefresh = false;
  }

  public boolean isAccountLinked() {
    return this.accountLinked;
  }

  /**
   * Requests are ignored for pads that are not account-linkable, and the title bar mirrors the
   * flag.
   */
  public void setAccountLinked(boolean linked) {
    if (this.isAccountLinkable()) {
      this.accountLinked = linked;
      this.titlebarPanel.setAccountLinked(linked);
    }
  }

  public void setAccountItem(BamlAccountBaseItem item) {
    // A null item shows the select-account prompt but keeps the previous accountItem.
    if (item == null) {
      this.showSelectAccount();
    } else {
      // The comparison is by identity, so a repeated notification for the current item causes no
      // second refresh.
      if (item != this.accountItem) {
        this.showContent();
        this.accountItem = item;
        if (this.usesAccountChooser()) {
          this.accountChooser.selectAccount(item);
        }

        this.refreshPad2();
      }
    }
  }

  public BamlAccountBaseItem getAccountItem() {
    return this.accountItem;
  }

  /**
   * Null or empty ids do nothing. When portfolio data is not loaded yet, the id is stored as
   * pending rather than resolved.
   */
  protected void setAccountFromId(String accountId) {
    if (!CommonUtils.isEmpty((Object)accountId)) {
      BamlPortfolioAccountData bamlPortfolioAccountData;
      if ((bamlPortfolioAccountData = this.accountManager.getBamlPortfolioAccountData()) != null) {
        String key = accountId;
        BamlPortfolioAccountData data = bamlPortfolioAccountData;
        BamlAccountBaseItem account;
        // The id is a kind letter followed by a non-negative index: "A3" gives getAccount(3) and
        // "G0" gives getAccountGroup(0). "A", "X1", "A-1" or "Abc" give null, which leads to the
        // select-account prompt.
        if (key != null && key.length() > 1) {
          String kind = key.substring(0, 1);
          int index;
          if ((index = CommonUtils.toInt((Object)key.substring(1), -1)) >= 0) {
            if ("A".equals(kind)) {
              account = data.getAccount(index);
            } else if ("G".equals(kind)) {
              account = data.getAccountGroup(index);
            } else {
              account = null;
            }
          } else {
            account = null;
          }
        } else {
          account = null;
        }

        this.setAccountItem(account);
      } else {
        this.pendingAccountId = accountId;
      }
    }
  }

  @Override
  public LCSessionProperties getProperties() {
    // Linkable pads add the linked flag and an account id, taken from the current item or else
    // from the pending id.
    LCSessionProperties properties = super.getProperties();
    if (this.isAccountLinkable()) {
      properties.setBoolean("acclinked", this.isAccountLinked());
      String accountId;
      if (!CommonUtils.isEmpty((Object)(accountId = this.accountItem != null?this.accountItem.getId():this.pendingAccountId))) {
        properties.put("account", accountId);
      }
    }

    return properties;
  }

  @Override
  public LCSessionProperties getSavableProperties() {
    LCSessionProperties properties;
    (properties = super.getSavableProperties()).remove("account");
    return properties;
  }

  @Override
  public void setProperties(LCSessionProperties properties) {
    super.setProperties(properties);
    // The linked flag is applied before the account. An explicit account id wins; otherwise the
    // active id is used, but only when no item is set and none is pending.
    if (this.isAccountLinkable()) {
      if (properties.containsKey("acclinked")) {
        this.setAccountLinked(properties.getBoolean("acclinked", this.accountLinked));
      }

      String property;
      if (!CommonUtils.isEmpty((Object)(property = properties.getProperty("account")))) {
        this.setAccountFromId(property);
      } else {
        if (this.accountItem == null && this.pendingAccountId == null) {
          this.setAccountFromId(this.accountManager.getActiveAccountItemId());
        }
      }
    }
  }

  public void showSelectAccount() {
    int statusCode = 0;
    BamlPad pad = this;
    this.showStatusMessage(statusCode, null);
    this.showMessage(languageManager.getText("common.selectaccount"), false, false);
  }

  /**
   * The item is taken only by a linkable, linked pad, and only if it is not a group unless groups
   * are allowed, and only if it differs from the current item. A hibernated pad defers it to
   * activate instead of refreshing now.
   */
  public void onActiveAccountChanged(BamlAccountBaseItem item) {
    if (this.isAccountLinkable()) {
      if (this.isAccountLinked()) {
        if (this.allowsGroupSelection() || !(item instanceof BamlAccountGroup)) {
          if (item != this.accountItem) {
            if (this.isHibernated()) {
              this.pendingAccountItem = item;
            } else {
              this.setAccountItem(item);
            }
          }
        }
      }
    }
  }

  @Override
  public boolean activate() {
    boolean active = super.activate();
    // The deferred item is applied only after super.activate has run.
    if (this.pendingAccountItem != null) {
      this.setAccountItem(this.pendingAccountItem);
      this.pendingAccountItem = null;
    }

    return active;
  }

  @Override
  public void dispose() {
    super.dispose();
    this.accountManager.removeListener(this);
  }

  /**
   * The result is null when the footer is not a BamlPadFooter, so the footer helpers below then do
   * nothing.
   */
  private BamlPadFooter getBamlPadFooter() {
    PadFooter footer;
    return (footer = this.getFooter()) instanceof BamlPadFooter ? (BamlPadFooter)this.getFooter() : null;
  }

  protected final void hideUpdatePanel() {
    BamlPadFooter bamlPadFooter;
    if ((bamlPadFooter = this.getBamlPadFooter()) != null) {
      bamlPadFooter.setUpdatePanelVisible(false);
    }

  }

  protected void setFooterUpdateDateTime(DateTime time) {
    BamlPadFooter bamlPadFooter;
    if ((bamlPadFooter = this.getBamlPadFooter()) != null) {
      bamlPadFooter.setUpdateTime(time);
    }

  }

  /**
   * The label sits North and the content Center in a borderless panel, both hidden until
   * showMessage or showContent chooses which one is shown.
   */
  protected final void setContentComponent(Component content) {
    this.content = content;
    this.content.setVisible(false);
    this.label = new LCLabel();
    this.label.setOpaque(false);
    this.label.setVisible(false);
    // The text goes left of any icon.
    this.label.setHorizontalTextPosition(SwingConstants.LEFT);
    this.label.setBorder(new EmptyBorder(5, 5, 0, 0));
    this.label.setMinimumSize(new Dimension(0, 0));
    this.panel = new JPanel(new BorderLayout(0, 0));
    this.panel.setOpaque(false);
    this.panel.add(content, "Center");
    this.panel.add(this.label, "North");
    this.add((Component)this.panel, "Center");
  }

  /**
   * withIcon places the loading icon to the right of the text; otherwise any icon is cleared. The
   * content is hidden while the message shows.
   */
  protected final void showMessage(String message, boolean flag, boolean withIcon) {
    if (withIcon) {
      this.label.setHorizontalTextPosition(SwingConstants.LEFT);
      this.label.setIcon(ResourceManager.loadingIcon);
    } else {
      this.label.setHorizontalTextPosition(SwingConstants.LEFT);
      this.label.setIcon(null);
    }

    this.label.setText(message);
    this.content.setVisible(false);
    this.label.setVisible(true);
  }

  protected final void showContent() {
    this.label.setVisible(false);
    this.label.setIcon(null);
    this.content.setVisible(true);
  }

  protected final void setLabelStyle(Color color, Font font) {
    this.label.setForeground(color);
    this.label.setFont(font);
  }

  @Override
  public Image getImage() {
    return ResourceManager.bamlSmallPadImage;
  }

  @Override
  public Image getLargeImage() {
    return ResourceManager.bamlLargePadImage;
  }
}
