/*
 * Pairs an integer id with an optional language key and resolves the display text through the
 * shared LanguageManager on each call; toString returns that text so the view can be shown
 * directly.
 */
package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.util.i18n.LanguageManager;

public final class MarketDepthView 
{
  private static final LanguageManager languageManager = LanguageManager.getInstance();
  
  private int    type;
  private String displayKey;
  
  
  public MarketDepthView( int type, String displayKey )
  {
    this.type = type;
    this.displayKey = displayKey;
  }


  public final int getType()
  {
    return this.type;
  }
  
  
  public final String getDisplayValue()
  {
    if( this.displayKey != null )
    {
      return languageManager.getText( this.displayKey );
    }
    else
    {
      // A null key, as allViews uses, yields a run of spaces rather than null.
      return "          "; 
    }
  }
  
  
  @Override
  public final String toString()
  {
    return getDisplayValue();
  }

  
}
