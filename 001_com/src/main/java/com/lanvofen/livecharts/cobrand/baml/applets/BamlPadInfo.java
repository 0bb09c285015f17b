/*
 * Maps pad type ids to the entitlement names that unlock them and checks a FunctionalMap of
 * functions against that table. A pad with no entry is always allowed, and a listed pad is allowed
 * only when at least one of its entitlements is present and enabled.
 */
package com.lanvofen.livecharts.cobrand.baml.applets;

import com.lanvofen.jmaf.baml.common.Function;
import com.lanvofen.jmaf.baml.common.FunctionalMap;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class BamlPadInfo extends LCPadInfo {
  /**
   * Filled once in the static block below and never changed by this class.
   */
  private static Map entitlementsByPad;

  static {
    (entitlementsByPad = new HashMap()).put("bamlportfoliosummary", new String[]{"ENT_APP_MYPORTFOLIO", "ENT_APP_SUMMARY", "ENT_APP_AVAILABLE_FUNDS", "ENT_APP_INCOME_GAIN_LOSS"});
    entitlementsByPad.put("bamlportfoliodetail", new String[]{"ENT_APP_MYPORTFOLIO", "ENT_APP_SUMMARY", "ENT_APP_AVAILABLE_FUNDS", "ENT_APP_INCOME_GAIN_LOSS"});
    entitlementsByPad.put("bamlholding", new String[]{"ENT_APP_HOLDINGS"});
    entitlementsByPad.put("bamlactivity", new String[]{"ENT_APP_ACCOUNTACTIVITY"});
    entitlementsByPad.put("bamlorders", new String[]{"ENT_APP_TRADE_STOCKS", "ENT_APP_TRADE_OPTIONS", "ENT_APP_TRADE_MUTUAL_FUNDS"});
    entitlementsByPad.put("bamlratings", new String[]{"ENT_FN_RATINGS_ML", "ENT_FN_RATINGS_LIPPER", "ENT_FN_RATINGS_MOODYS", "ENT_FN_RATINGS_MORNINGSTAR", "ENT_FN_RATINGS_SP"});
    entitlementsByPad.put("bamltrade", new String[]{"ENT_APP_TRADE_STOCKS", "ENT_APP_TRADE_OPTIONS", "ENT_APP_TRADE_MUTUAL_FUNDS"});
  }

  public BamlPadInfo(LCSessionProperties properties) {
    super(properties);
  }

  /**
   * For example, a pad id missing from the table returns true even with a null map. "bamlholding"
   * returns false when ENT_APP_HOLDINGS is absent or disabled, or when the map is null.
   */
  public static boolean isEntitled(FunctionalMap map, String pad) {
    if (!entitlementsByPad.containsKey(pad)) {
      return true;
    } else {
      if (map != null) {
        String[] entitlements;
        int length = (entitlements = (String[])entitlementsByPad.get(pad)).length;

        for(int i = 0; i < length; ++i) {
          String entitlement = entitlements[i];
          if (map.containsKey(entitlement) ? ((Function)map.get(entitlement)).isEnabled() : false) {
            return true;
          }
        }
      }

      return false;
    }
  }

  public static Collection getEntitledBamlPadTypes() {
    // This is the HashMap's key-set view, so iteration order is unspecified and removing from it
    // would change the table.
    return entitlementsByPad.keySet();
  }
}
