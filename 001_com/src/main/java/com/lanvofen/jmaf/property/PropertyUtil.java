/*
 * Serves two roles. It is a static helper that collects the Property values held in an object's
 * public fields. It is also an abstract column description for an alert table, holding a name,
 * description, help text, visibility, precision, width and comparator. Subclasses format a
 * BaseAlert's value and description for that column.
 */
package com.lanvofen.jmaf.property;

import com.lanvofen.livecharts.newquotes.alerts.BaseAlert;
import com.lanvofen.livecharts.newquotes.alerts.BaseAlertTable;
import com.lanvofen.util.PackagedException;
import com.lanvofen.util.common.CommonUtils;

import java.lang.reflect.Field;

public abstract class PropertyUtil
{
  public String name;
  public String description;
  public boolean visible;
  public boolean sortable;
  public int precision;
  public int width;
  public int alignment;
  public BaseAlertTable.AlertComparator comparator;
  public String helpText;

  public PropertyUtil()
  {
  }

  public static final Property[] getProperties(Object object)
  {
    Property[] result = null;
    try {
      Class cls = object.getClass();
      // getFields returns only public fields, inherited ones included, so Property fields that are
      // not public are not found.
      Field[] classFields = cls.getFields();
      Class propertyClass = Property.class;
      int propertyCount = 0;
      for (int i = 0; i < classFields.length; i++) {
        if (propertyClass.isAssignableFrom(classFields[i].getType())) {
          propertyCount++;
        }
      }

      // Uses two passes: the first counts matching fields to size the array exactly, and the
      // second fills it in the same field order. A field declared with any Property subtype also
      // matches.
      result = new Property[propertyCount];
      int positionInResult = 0;
      for (int i = 0; i < classFields.length; i++) {
        if (propertyClass.isAssignableFrom(classFields[i].getType())) {
          // A null field value stays null in the array. Any reflection failure, or a null object,
          // is rethrown wrapped in PackagedException.
          Property property = (Property)classFields[i].get(object);
          result[positionInResult++] = property;
        }
      }
    } catch (Exception exc) {
      throw new PackagedException(exc);
    }

    return result;
  }

  public PropertyUtil(BaseAlertTable alertTable,
                      String name,
                      String description,
                      String helpText,
                      boolean visible,
                      int precision,
                      int width,
                      BaseAlertTable.AlertComparator comparator)
  {
    // visible and precision get defaults that the lines below overwrite; sortable stays false and
    // alignment stays 0, since no argument sets them.
    this.visible = false;
    this.sortable = false;
    this.precision = 2;
    this.name = name;
    this.description = description;
    this.helpText = helpText;
    this.visible = visible;
    this.precision = precision;
    this.width = width;
    this.comparator = comparator;
  }

  public abstract String formatValue(BaseAlert alert);

  public abstract String formatDescription(BaseAlert alert);

  protected static String escapeQuotes(final String s)
  {
    // Null becomes an empty string, and each double quote becomes a single quote, so say "hi"
    // turns into say 'hi'.
    return CommonUtils.stringOrDefault((Object) s, "").replace('"', '\'');
  }
}
