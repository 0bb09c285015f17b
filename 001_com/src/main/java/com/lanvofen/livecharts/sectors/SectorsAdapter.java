/*
 * No-op SectorsListener for subclassing; only the two symbol callbacks can be overridden, because
 * the sectors ones are final.
 */
package com.lanvofen.livecharts.sectors;

import java.util.List;

public class SectorsAdapter
    implements SectorsListener
{
  public final void onSectorsLoaded() {}
  public void onSymbolsLoaded(List symbols) {}
  public final void onSectorsError() {}
  public void onSymbolsError() {}
}
