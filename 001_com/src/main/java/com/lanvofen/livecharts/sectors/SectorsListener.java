/*
 * Callbacks that SectorsDataProvider calls when sectors or an industry's symbols finish loading or
 * fail.
 */
package com.lanvofen.livecharts.sectors;

import java.util.List;

public interface SectorsListener
{
  void onSectorsLoaded();

  void onSymbolsLoaded(List symbols);

  void onSectorsError();

  void onSymbolsError();
}
