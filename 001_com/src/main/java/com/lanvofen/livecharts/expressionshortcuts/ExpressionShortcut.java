/*
 * Holds one expression shortcut as four public string fields with plain accessors, and parse
 * builds one from a single comma-separated stored line.
 */
package com.lanvofen.livecharts.expressionshortcuts;

import com.lanvofen.util.common.CommonUtils;

public final class ExpressionShortcut
{
  public String name;
  public String expression;
  public String category;
  public String description;

  public final String getName()
  {
    return name;
  }

  public final void setName(String name)
  {
    this.name = name;
  }

  public final String getExpression()
  {
    return expression;
  }

  public final void setExpression(String expression)
  {
    this.expression = expression;
  }

  public final String getCategory()
  {
    return category;
  }

  public final void setCategory(String category)
  {
    this.category = category;
  }

  public final String getDescription()
  {
    return description;
  }

  public final void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * Splits the line on commas with CommonUtils and accepts it only when exactly four parts come
   * out, in the order name, expression, category, description; any other count yields null.
   */
  public static ExpressionShortcut parse(String shortcutLine)
  {
    String[] parms = CommonUtils.splitWithDelimiters(shortcutLine, ",", true, true);
    if (parms.length == 4)
    {
      // Commas and semicolons inside a value are stored as the tokens @__COMMA__@ and @__SCOLON__@
      // so they cannot break the field and entry separators; each field turns them back into real
      // characters.
      String name = parms[0].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
      String expression = parms[1].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
      String category = parms[2].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
      String description = parms[3].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
      ExpressionShortcut es = new ExpressionShortcut();
      es.setName(name);
      es.setExpression(expression);
      es.setCategory(category);
      es.setDescription(description);
      return es;
    }
    else
    {
      return null;
    }
  }

}
