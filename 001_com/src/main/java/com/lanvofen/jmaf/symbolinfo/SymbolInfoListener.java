package com.lanvofen.jmaf.symbolinfo;

/**
 * Notified when symbol information changes.
 */

public interface SymbolInfoListener {
  /**
   * Takes no arguments, so query the provider for the new values.
   */
  void onSymbolInfoChanged();
}
