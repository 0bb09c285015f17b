/*
 * Callback through which BamlAccountManager announces the newly active account item, which may be
 * null.
 */
package com.lanvofen.livecharts.cobrand.baml.accounts;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;

public interface BamlAccountManagerListener {
    
      void onActiveAccountChanged(BamlAccountBaseItem accountItem);
    
}
