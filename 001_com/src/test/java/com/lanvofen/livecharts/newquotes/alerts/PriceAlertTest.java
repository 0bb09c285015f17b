/*
 * Tests price alerts by feeding them proxy records that hold one value of the last field. Each
 * update passes a record through onFieldsChanged and then processPendingUpdate before the alert's
 * state is read. Also covers the comma-separated saved form of a price alert, a news alert's round
 * trip through its storage string once categories are loaded, and CSV quoting in the alert table.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.newnews.NewsCategoryInfo;
import com.lanvofen.livecharts.newnews.NewsUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A price alert fires when a record update brings its field to or above the "above" value
 * (condition 1) or to or below the "below" value (condition 2), and only while it is active.
 */
public class PriceAlertTest
{
  /** A record of the market data session holding one value of the field. */
  private static ActiveRecord record(final ActiveField field, final double value)
  {
    // hasValue and readDoubleField answer only for the given field, and give NaN otherwise.
    // hashCode and equals are answered because returning null for an int or boolean result would
    // throw.
    return (ActiveRecord) Proxy.newProxyInstance(ActiveRecord.class.getClassLoader(), new Class[] { ActiveRecord.class },
      (proxy, method, args) -> {
        switch (method.getName())
        {
          case "hasValue": return Boolean.valueOf(args[0] == field);
          case "readDoubleField": return Double.valueOf(args[0] == field ? value : Double.NaN);
          case "hashCode": return Integer.valueOf(System.identityHashCode(proxy));
          case "equals": return Boolean.valueOf(proxy == args[0]);
          default: return null;
        }
      });
  }

  private static void update(PriceAlert alert, double value)
  {
    // The alert's state is checked only after processPendingUpdate has run on the change.
    alert.onFieldsChanged(record(StandardActiveFields.last, value), new ActiveField[] { StandardActiveFields.last });
    alert.processPendingUpdate();
  }

  @Test
  public void firesAboveAndBelowOnRecordUpdates()
  {
    PriceAlert above = new PriceAlert("ibm", StandardActiveFields.last, 110, 90, "watch");
    above.activate();
    // 100 lies between 90 and 110, so the alert stays active and records the current value.
    update(above, 100);
    assertTrue(above.isActive());
    assertEquals(Double.valueOf(100), above.getCurrentValue());
    // A value equal to the above threshold fires with condition 1.
    update(above, 110);
    assertTrue(above.isFired());
    assertEquals(1, above.getTriggerCondition());
    assertEquals(110, above.getTriggerValue(), 0);

    PriceAlert below = new PriceAlert("IBM", StandardActiveFields.last, 110, 90, null);
    below.activate();
    // 89.5 ≤ 90 fires with condition 2, and the trigger value is shown as "89.5".
    update(below, 89.5);
    assertTrue(below.isFired());
    assertEquals(2, below.getTriggerCondition());
    assertEquals("89.5", below.getTriggerValueStr());
    assertEquals("IBM", below.getSymbol());
  }

  @Test
  public void onlyAnActiveAlertWithAThresholdFires()
  {
    // A NaN above threshold means there is no high price, so 1000 leaves the alert active.
    PriceAlert onlyBelow = new PriceAlert("IBM", StandardActiveFields.last, Double.NaN, 90, null);
    onlyBelow.activate();
    update(onlyBelow, 1000);
    assertTrue(onlyBelow.isActive());
    assertFalse(onlyBelow.hasHighPrice());

    PriceAlert dismissed = new PriceAlert("IBM", StandardActiveFields.last, 110, Double.NaN, null);
    dismissed.activate();
    // After dismiss, 120 is above 110 but nothing fires and the condition stays 0.
    dismissed.dismiss();
    update(dismissed, 120);
    assertFalse(dismissed.isFired());
    assertEquals(0, dismissed.getTriggerCondition());
  }

  @Test
  public void savedFormKeepsTheTrigger()
  {
    PriceAlert alert = new PriceAlert(7L, "IBM", StandardActiveFields.last, 110, Double.NaN, "a, b; c", 1);
    update(alert, 111);
    // The -1 limit keeps trailing empty fields, so the count is always 11. Field 1 is the id, 4
    // the above value, 5 empty for the NaN below value, 6 the trigger condition and 10 the text.
    String[] parts = alert.toPropertyString().split(",", -1);
    assertEquals(11, parts.length);
    assertEquals("2", parts[0]);
    assertEquals("7", parts[1]);
    assertEquals("110", parts[4]);
    assertEquals("", parts[5]);
    assertEquals("1", parts[6]);
    // Commas and semicolons in the text are replaced by markers, so splitting on commas still
    // gives 11 fields.
    assertEquals("a@__COMMA__@ b@__SCOLON__@ c", parts[10]);
  }

  @Test
  public void newsAlertWithTwoCategoriesSurvivesItsSavedForm()
  {
    LCSessionProperties categories = new LCSessionProperties();
    // One group with three categories, loaded into NewsUtils before the alert names two of them.
    categories.setInt("grpcnt", 1);
    categories.setProperty("grp0.id", "corp");
    categories.setInt("grp0.catcnt", 3);
    categories.setProperty("grp0.cat0.id", "acq");
    categories.setProperty("grp0.cat1.id", "earn");
    categories.setProperty("grp0.cat2.id", "div");
    NewsUtils.loadCategories(categories);

    NewsAlert alert = new NewsAlert(null, new NewsCategoryInfo("acq,earn"), "merger", "IBM", "");
    // toStorageString followed by fromString; the two-category list and the keyword come back
    // intact.
    NewsAlert loaded = NewsAlert.fromString(alert.toStorageString());
    assertNotNull(loaded);
    assertEquals("acq,earn", loaded.getCategoryInfo().getNewsCategoriesAsCsv());
    assertEquals("merger", loaded.getKeyword());
  }

  @Test
  public void csvExportQuotesAValueOnce()
  {
    // A value containing a comma is wrapped in quotes, and an already quoted value is not quoted
    // again.
    assertEquals("\"1,234.50\"", BaseAlertTable.quoteCsv("1,234.50"));
    assertEquals("\"IBM, Inc.\"", BaseAlertTable.quoteCsv("\"IBM, Inc.\""));
  }
}
