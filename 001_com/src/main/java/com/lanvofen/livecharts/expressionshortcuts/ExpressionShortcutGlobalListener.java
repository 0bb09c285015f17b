/*
 * Callback that receives the names of shortcuts whose definition changed.
 */
package com.lanvofen.livecharts.expressionshortcuts;

import java.util.Set;

public interface ExpressionShortcutGlobalListener
{
  void shortcutsChanged(Set keys);
}
