/*
 * Read access to an option chain: its maturities, all option pairs, the underlier names, and
 * turning maturity dates into text and back; it also reports status and can be disposed.
 */
package com.lanvofen.jmaf.options;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Disposable;

public interface OptionChains extends StatusSource, Disposable
{
  public DateTime[] getMaturities();

  public OptionPair[] getAllOptionPairs();

  public String[] getUnderliers();

  public String formatMaturity(DateTime date);

  public DateTime parseMaturity(String strDate) ;
}
