/*
 * Workspace that listens to the account manager. While its layout is not yet initiated, it writes
 * the newly active account id into the saved properties of pads that accept an account. Both
 * constructors register it as a listener, and dispose removes it.
 */
package com.lanvofen.livecharts.cobrand.baml;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.livecharts.LCWorkspace;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LCPadLayout;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManagerListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.Collection;
import java.util.Iterator;

public final class BamlWorkspace extends LCWorkspace implements BamlAccountManagerListener
{
  private BamlAccountManager accountManager;

  public BamlWorkspace(String label, LCPadLayout layout)
  {
    super(label, layout);
    accountManager = BamlAccountManager.getInstance();
    accountManager.addListener(this);
  }

  public BamlWorkspace(String label, LCSessionProperties properties)
  {
    super(label, properties);
    accountManager = BamlAccountManager.getInstance();
    accountManager.addListener(this);
  }

  public void onActiveAccountChanged(BamlAccountBaseItem baseItem)
  {
    // Once the layout is initiated, or when the account is null, the change is ignored.
    if (!getLayout().isInitiated())
    {
      if (baseItem == null) return;

      LiveChartState state = LiveChartState.getInstance();

      String accountId = baseItem.getId();
      // The values returned for the .id suffix are used as pad ids. For a pad id p1 the code reads
      // p1.type, and if that pad type has canacceptaccount set, it writes the account id to
      // p1.account.
      Collection ids = sessionProperties.getValuesWithSuffix(".id");
      String padId;
      for (Iterator itr = ids.iterator(); itr.hasNext();)
      {
        padId = (String) itr.next();
        String type = sessionProperties.getProperty(padId + ".type");
        LCPadInfo info = state.getLcPadContainer().getPadInfo(type);
        if (!CommonUtils.isEmpty((Object) type) && (info != null) && info.getBooleanProperty("canacceptaccount"))
        {
          sessionProperties.put(padId + ".account", accountId);
        }
      }
    }
  }

  @Override
  public void dispose()
  {
    super.dispose();
    accountManager.removeListener(this);
  }
}
