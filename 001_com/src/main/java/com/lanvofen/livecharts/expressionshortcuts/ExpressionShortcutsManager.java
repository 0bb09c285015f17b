/*
 * Keeps the application-wide list of expression shortcuts in one lazily created instance. loadFrom
 * fills it from the exprshortcuts session property, containsName and lookupExpression resolve
 * names against it, and the static expandShortcut turns a typed shortcut name into its expression.
 * setExpressionShortcuts swaps in a new list and tells each registered listener which names were
 * added, removed or given a different expression.
 */
package com.lanvofen.livecharts.expressionshortcuts;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExpressionShortcutsManager
{
  /**
   * Created on the first getInstance call and reused afterwards.
   */
  public static ExpressionShortcutsManager instance;

  /**
   * Holds ExpressionShortcut objects; setExpressionShortcuts replaces this reference itself, and
   * getExpressionShortcuts hands out this same list, not a copy.
   */
  public List shortcuts = new ArrayList();

  public static ExpressionShortcutsManager getInstance()
  {
    if (instance == null)
    {
      instance = new ExpressionShortcutsManager();
    }
    return instance;
  }

  private ExpressionShortcutsManager()
  {
  }

  private List listeners = new ArrayList();

  /**
   * Trims the text and, after a leading '=', trims again, so '  =  A+B ' becomes '=A+B'; null and
   * empty strings come back unchanged, and a lone '=' stays '='.
   */
  public static String normalize(String originalExpression)
  {
    if (originalExpression == null || "".equals(originalExpression))
    {
      return originalExpression;
    }

    String expr = originalExpression.trim();

    //trim whitespace after the '=' sign also
    if (expr.startsWith("=") && expr.length() > 1)
    {
      expr = "=" + expr.substring(1).trim();
    }

    return expr;
  }

  /**
   * Strips one pair of surrounding single quotes before the lookup, so 'X' and X both test the
   * name X; a lone quote is too short to strip and is looked up as is.
   */
  public final boolean isShortcutName(String name)
  {
    if (name.startsWith("'") && name.endsWith("'") && name.length() > 1)
    {
      return isDefined(name.substring(1, name.length() - 1));
    }
    else
    {
      return isDefined(name);
    }
  }

  private boolean isDefined(String name)
  {
    return containsName(name, new HashSet());
  }

  /**
   * A name in ignoredShortcuts counts as undefined; otherwise the first exact, case-sensitive name
   * match in the list returns true.
   */
  public final boolean containsName(String name, Set ignoredShortcuts)
  {
    List s = shortcuts;
    Set ignoredShortcuts2 = ignoredShortcuts;
    List shortcutsCopy = s;
    String n = name;

    if (ignoredShortcuts2.contains(n))
    {
      return false;
    }

    for (Iterator it = shortcutsCopy.iterator(); it.hasNext();)
    {
      ExpressionShortcut exprShortcut = (ExpressionShortcut) it.next();

      if (exprShortcut.getName().equals(n))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the expression of the first shortcut with exactly this name, or an empty string when
   * the name is ignored or not found.
   */
  public final String lookupExpression(String name, Set ignoredShortcuts)
  {
    List s = shortcuts;
    Set ignoredShortcutList = ignoredShortcuts;
    List shortcutsCopy = s;
    String n = name;

    if (ignoredShortcutList.contains(n))
    {
      return "";
    }

    for (Iterator it = shortcutsCopy.iterator(); it.hasNext();)
    {
      ExpressionShortcut exprShortcut = (ExpressionShortcut) it.next();

      if (exprShortcut.getName().equals(n))
      {
        return exprShortcut.getExpression();
      }
    }

    return "";
  }

  public final void loadFrom(LCSessionProperties properties)
  {
    // Clears first, so the stored list replaces the current one rather than adding to it.
    shortcuts.clear();

    String exprShortcutList = properties.getProperty("exprshortcuts", "");
    // Entries are separated by semicolons, and ExpressionShortcut.parse then splits each entry
    // into fields.
    String[] scl = CommonUtils.split(exprShortcutList, ";");
    for (int i = 0, length = scl.length; i < length; i++)
    {
      String shortcutLine = scl[i];

      ExpressionShortcut es = ExpressionShortcut.parse(shortcutLine);

      shortcuts.add(es);
    }

  }

  /**
   * Returns the live list; changes made through it bypass listener notification.
   */
  public final List getExpressionShortcuts()
  {
    return shortcuts;
  }

  /**
   * Set a list of shortcuts.
   * Notify all listeners with the affected shortcut names.
   *
   * @param shortcuts a List of ExpressionShortcut objects
   */
  public final void setExpressionShortcuts(List shortcuts)
  {
    // Builds name-to-expression maps of the old and new lists; if a list repeats a name, its later
    // entry wins.
    Map oldShortcuts = new HashMap();
    Map newShortcuts = new HashMap();
    Set affectedKeys = new HashSet();

    //fill oldShortcuts
    for (Iterator it = this.shortcuts.iterator(); it.hasNext();)
    {
      ExpressionShortcut es = (ExpressionShortcut) it.next();
      oldShortcuts.put(es.getName(), es.getExpression());
    }

    //fill newShortcuts
    for (Iterator it = shortcuts.iterator(); it.hasNext();)
    {
      ExpressionShortcut es = (ExpressionShortcut) it.next();
      newShortcuts.put(es.getName(), es.getExpression());
    }

    // A name is affected when it was removed, added or its expression changed; with old A=1, B=2
    // and new B=3, C=4 the set is A, B and C, while an unchanged name is skipped.
    for (Iterator it = oldShortcuts.keySet().iterator(); it.hasNext();)
    {
      String old = (String) it.next();
      if (newShortcuts.containsKey(old) && ((String) newShortcuts.get(old)).equals(oldShortcuts.get(old)))
      {
        continue;
      }
      affectedKeys.add(old);
    }

    for (Iterator it = newShortcuts.keySet().iterator(); it.hasNext();)
    {
      String nu = (String) it.next();
      if (oldShortcuts.containsKey(nu) && ((String) oldShortcuts.get(nu)).equals(newShortcuts.get(nu)))
      {
        continue;
      }
      affectedKeys.add(nu);
    }

    // Stored before notification so listeners that read the manager see the new list; the list is
    // kept by reference.
    this.shortcuts = shortcuts;

    // Listeners are called only when at least one name changed, and each receives the same set.
    if (affectedKeys.size() > 0)
    {
      for (Iterator it = listeners.iterator(); it.hasNext();)
      {
        ExpressionShortcutGlobalListener listener =
            (ExpressionShortcutGlobalListener) it.next();

        listener.shortcutsChanged(affectedKeys);
      }
    }

    for (Iterator keyIt = affectedKeys.iterator(); keyIt.hasNext();)
    {
      String key = (String) keyIt.next();
      List reclisteners;
      if (listenersByKey.containsKey(key))
      {
        reclisteners = (List) listenersByKey.get(key);
      }
      else
      {
        reclisteners = new ArrayList();
        listenersByKey.put(key, reclisteners);
      }
      for (Iterator listerIt = reclisteners.iterator(); listerIt.hasNext();)
      {
      }
    }
  }

  public final void addListener(
      ExpressionShortcutGlobalListener listener)
  {
    listeners.add(listener);
  }

  public final void removeListener(
      ExpressionShortcutGlobalListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * A shortcut name (upper-cased, optionally in single quotes) becomes its expression with a
   * leading '='. Anything else is returned normalized.
   */
  public static String expandShortcut(String symbol)
  {
    String expr = normalize(symbol);
    // Input that is empty, already starts with '=', or whose upper-cased form is not a shortcut
    // name is returned normalized but otherwise untouched, so the input's case does not matter for
    // the match.
    if (CommonUtils.isEmpty(expr) || expr.startsWith("=") || !getInstance().isShortcutName(expr.toUpperCase()))
      return expr;
    String name = expr.toUpperCase();
    // isShortcutName strips the quotes only for its own check, so they are removed again here
    // before the lookup.
    if (name.startsWith("'") && name.endsWith("'") && name.length() > 1)
      name = name.substring(1, name.length() - 1);
    // Example: with shortcut AVG defined as A+B, the input " 'avg' " normalizes to 'avg',
    // upper-cases to 'AVG', unwraps to AVG and yields =A+B; an empty stored expression falls back
    // to the input.
    String found = normalize(getInstance().lookupExpression(name, new HashSet()));
    if (CommonUtils.isEmpty(found))
      return expr;
    return found.startsWith("=") ? found : "=" + found;
  }

  private Map listenersByKey = new HashMap();
}
