/*
 * Watches one field of one symbol through a SymbolRecord and turns each live value into either a
 * fired alert or no change. startMonitoring subscribes and pushes the current record at once. Each
 * update from the data thread stores the newest record and queues at most one PendingUpdateRunner,
 * whose processPendingUpdate compares the value with the thresholds, records the trigger, calls
 * fire and then notifies every registered table. The record and the pending flag are shared
 * between the two threads under the alert's own lock. toPropertyString writes the saved
 * comma-separated form, and restoreTrigger puts a saved trigger back.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.util.common.CommonUtils;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * An alert on one field of one symbol: it fires when the live value reaches the "above" threshold
 * (at or above, condition 1) or the "below" threshold (at or below, condition 2). A threshold that
 * is NaN is not set. Record updates arrive on the data thread and are checked on the event thread
 * (PendingUpdateRunner runs processPendingUpdate).
 */
public class PriceAlert extends BaseAlert implements ActiveRecordListener
{
  public static final int CONDITION_NONE = 0;
  public static final int CONDITION_ABOVE = 1;
  public static final int CONDITION_BELOW = 2;

  /**
   * Seeded from the clock when the class loads and handed out one at a time by newId, so ids made
   * in one run are distinct and ascending.
   */
  private static long nextId = System.currentTimeMillis();

  /** Tables showing this alert's current value; each is told on every record update. */
  final List tables = new Vector();

  private long id;
  private String symbol;
  private ActiveField field;
  private double comparationValueAbove;
  private double comparationValueBelow;
  /**
   * NaN and null mean there is no trigger; clearTrigger and activate reset these three fields
   * together with triggerTime.
   */
  private int triggerCondition = CONDITION_NONE;
  private double triggerValue = Double.NaN;
  private String triggerValueStr = null;

  /**
   * Null while not monitoring; a non-null value is what stops startMonitoring from subscribing
   * twice.
   */
  private SymbolRecord symbolRecord = null;
  /**
   * Latest record from the data thread, written under the lock in onFieldsChanged; getCurrentValue
   * copies it to a local before reading.
   */
  private ActiveRecord record = null;
  /**
   * True from the moment a runner is queued until processPendingUpdate starts, so a burst of
   * updates queues a single runner.
   */
  private boolean updatePending = false;

  public PriceAlert(String symbol, ActiveField field, double above, double below, String comment)
  {
    this(-1L, symbol, field, above, below, comment, 0);
  }

  /**
   * The saved form: a negative id takes a new one, and the last argument is the saved state
   * (0 new, 1 active, 2 fired, 3 dismissed).
   */
  public PriceAlert(long id, String symbol, ActiveField field, double above, double below, String comment, int state)
  {
    // A negative id, as passed by the short constructor, draws a fresh one; a saved id of 0 or
    // more is kept.
    this.id = id >= 0 ? id : newId();
    // Symbols are stored trimmed and upper-cased, so " abc " becomes "ABC".
    this.symbol = symbol != null ? symbol.trim().toUpperCase() : null;
    this.field = field;
    this.comparationValueAbove = above;
    this.comparationValueBelow = below;
    this.comment = comment;
    this.state = state;
    // Any saved state other than new stamps setTime with the present time, not with the time the
    // alert was first created.
    if (state != 0)
      this.setTime = new Date();
  }

  /**
   * Synchronized on the class so two callers never receive the same id; the post-increment returns
   * the current value and then advances it.
   */
  private static synchronized long newId()
  {
    return nextId++;
  }

  public long getId()
  {
    return id;
  }

  public String getSymbol()
  {
    return symbol;
  }

  public ActiveField getField()
  {
    return field;
  }

  /** A new field needs a new subscription only when monitoring; the record stays per symbol. */
  public void setField(ActiveField field)
  {
    this.field = field;
    clearTrigger();
  }

  public double getComparationValueAbove()
  {
    return comparationValueAbove;
  }

  public void setComparationValueAbove(double value)
  {
    comparationValueAbove = value;
    clearTrigger();
  }

  public double getComparationValueBelow()
  {
    return comparationValueBelow;
  }

  public void setComparationValueBelow(double value)
  {
    comparationValueBelow = value;
    clearTrigger();
  }

  public boolean hasHighPrice()
  {
    return !Double.isNaN(comparationValueAbove);
  }

  public boolean hasLowPrice()
  {
    return !Double.isNaN(comparationValueBelow);
  }

  /** True while this alert is live (not dismissed) and watches the "above" side. */
  public boolean isHighAlert()
  {
    return !isDismissed() && hasHighPrice();
  }

  public boolean isLowAlert()
  {
    return !isDismissed() && hasLowPrice();
  }

  /** 1 when it fired above, 2 when it fired below, 0 when it has not fired. */
  public int getTriggerCondition()
  {
    return triggerCondition;
  }

  public double getTriggerValue()
  {
    return triggerValue;
  }

  public String getTriggerValueStr()
  {
    return triggerValueStr;
  }

  /** Restores a trigger read from the saved alerts. */
  public void restoreTrigger(int condition, double value, String valueText, Date time)
  {
    triggerCondition = condition;
    triggerValue = value;
    triggerValueStr = valueText;
    triggerTime = time;
  }

  /**
   * Resets the trigger only while the alert has not fired, so editing the field or a threshold of
   * a fired alert keeps the record of when and at what value it fired.
   */
  private void clearTrigger()
  {
    if (!isFired())
    {
      triggerCondition = CONDITION_NONE;
      triggerValue = Double.NaN;
      triggerValueStr = null;
      triggerTime = null;
    }
  }

  /** The live value of the field, or null before the first record arrives. */
  public Double getCurrentValue()
  {
    ActiveRecord r = record;
    // Null for no record, no field, or a record that has no value for this field yet.
    if (r == null || field == null || !r.hasValue(field))
      return null;
    return r.readDoubleField(field);
  }

  public String getFormattedCurrentValue()
  {
    Double value = getCurrentValue();
    // Empty text both when there is no value and when the value is NaN.
    return value == null || Double.isNaN(value) ? "" : groupedPriceFormat.format(value);
  }

  /** An alert made active again (after firing) waits for a new trigger. */
  public void activate()
  {
    // Unlike clearTrigger, this resets the trigger even on a fired alert, so a reactivated alert
    // can fire again with fresh values.
    triggerCondition = CONDITION_NONE;
    triggerValue = Double.NaN;
    triggerValueStr = null;
    triggerTime = null;
    super.activate();
  }

  /** Subscribes to the symbol's record; a new alert becomes active first. */
  public void startMonitoring()
  {
    // State 0 is a new alert, and activating it first makes isActive true for the checks that
    // follow.
    if (state == 0)
      activate();
    // A non-null symbolRecord means the alert is already subscribed, so repeated calls don't open
    // a second subscription; dismissed alerts and empty symbols are never subscribed.
    if (symbolRecord == null && !isDismissed() && !CommonUtils.isEmpty(symbol))
    {
      symbolRecord = new SymbolRecord(symbol)
      {
        public void onFieldsChanged(ActiveRecord data, ActiveField[] fields)
        {
          PriceAlert.this.onFieldsChanged(data, fields);
        }
      };
      symbolRecord.start();
      // Feeds the record held right after start through the normal update path, so a value that is
      // already present is checked without waiting for the next change.
      onFieldsChanged(symbolRecord.getActiveRecord(), null);
    }
  }

  public void stopMonitoring()
  {
    if (symbolRecord != null)
      symbolRecord.stop();
    symbolRecord = null;
    // Dropping the record makes getCurrentValue return null, so a later check neither fires nor
    // reports a stale value.
    record = null;
  }

  /** The manager calls this when the alert leaves its list: the alert stops listening. */
  public void update()
  {
    stopMonitoring();
  }

  public void onFieldsChanged(ActiveRecord ar, ActiveField[] fields)
  {
    // Each call replaces the record under the lock, and a runner that is already queued will read
    // this newer record; three quick updates therefore lead to one check of the third.
    synchronized (this)
    {
      record = ar;
      if (updatePending)
        return;
      updatePending = true;
    }
    SwingUtilities.invokeLater(new PendingUpdateRunner(this));
  }

  /** Checks the latest value against the thresholds and tells the tables about it. */
  void processPendingUpdate()
  {
    synchronized (this)
    {
      // Cleared before the value is read, so an update that arrives during this check queues a new
      // run instead of being lost.
      updatePending = false;
    }
    Double current = getCurrentValue();
    // Only an active alert with a value can fire; the tables below are notified either way.
    if (current != null && isActive())
    {
      double value = current.doubleValue();
      int condition = CONDITION_NONE;
      if (Price.isValid(value))
      {
        // The above side is tested first, so it wins when both conditions hold. With above 10 and
        // below 5, a value of 10 gives condition 1, 4 gives condition 2 and 7 gives none.
        if (hasHighPrice() && value >= comparationValueAbove)
          condition = CONDITION_ABOVE;
        else if (hasLowPrice() && value <= comparationValueBelow)
          condition = CONDITION_BELOW;
      }
      if (condition != CONDITION_NONE)
      {
        triggerCondition = condition;
        triggerValue = value;
        triggerValueStr = groupedPriceFormat.format(value);
        triggerTime = new Date();
        fire();
      }
    }
    // A snapshot of the Vector, so a table that registers or unregisters during onRecord doesn't
    // disturb the loop; each entry must be a PriceAlertRecordListener.
    Object[] listeners = tables.toArray();
    for (int i = 0; i < listeners.length; i++)
      ((PriceAlertRecordListener) listeners[i]).onRecord(this);
  }

  /**
   * The saved form read back by AlertManager.loadAlerts (version 2, 11 fields): state, id, symbol,
   * field, above, below, trigger condition, trigger value, trigger text, trigger time, comment.
   */
  public String toPropertyString()
  {
    StringBuffer sb = new StringBuffer();
    // Unset thresholds and a missing trigger value are written as empty fields and a missing
    // trigger time as -1, for example "1,42,ABC,FIELD,10,,0,,,-1,note" for an active alert on ABC
    // above 10. Commas in the two free texts become a placeholder token because the comma
    // separates fields, and the comment also has its semicolons replaced. The field is saved by
    // getName, while displayed text uses getDisplayName.
    sb.append(state).append(',').append(id).append(',').append(symbol).append(',')
      .append(field != null ? field.getName() : "").append(',')
      .append(hasHighPrice() ? decimalFormat.format(comparationValueAbove) : "").append(',')
      .append(hasLowPrice() ? decimalFormat.format(comparationValueBelow) : "").append(',')
      .append(triggerCondition).append(',')
      .append(Double.isNaN(triggerValue) ? "" : decimalFormat.format(triggerValue)).append(',')
      .append(CommonUtils.stringOrDefault(triggerValueStr, "").replaceAll(",", "@__COMMA__@")).append(',')
      .append(triggerTime != null ? triggerTime.getTime() : -1L).append(',')
      .append(CommonUtils.stringOrDefault(comment, "").replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@"));
    return sb.toString();
  }

  private String getFieldName()
  {
    return field != null ? field.getDisplayName() : "";
  }

  public String getAlertMessageTitle()
  {
    return languageManager.getText("comp.alert.alertmsgquote");
  }

  public String getFiredAlertDesc()
  {
    // "-" takes the place of the trigger text while the alert has not fired.
    return languageManager.format3("comp.alert.firedvalueat",
      new Object[] { symbol, getFieldName(), CommonUtils.stringOrDefault(triggerValueStr, "-"), getTriggerTimestamp() });
  }

  public String getLogMessage()
  {
    // A missing trigger time is passed as -1.
    return AlertLogEntry.formatQuoteLine(symbol, field, comparationValueAbove, comparationValueBelow, triggerValue,
      triggerTime == null ? -1L : triggerTime.getTime());
  }

  /** One condition per line: "SYM FIELD >= 10" and/or "SYM FIELD <= 5". */
  public String getActiveAlertString()
  {
    // Empty when neither threshold is set; the newline is added only when both are.
    StringBuffer sb = new StringBuffer();
    if (hasHighPrice())
      sb.append(symbol).append(' ').append(getFieldName()).append(" >= ").append(groupedPriceFormat.format(comparationValueAbove));
    if (hasLowPrice())
    {
      if (sb.length() > 0)
        sb.append("\n");
      sb.append(symbol).append(' ').append(getFieldName()).append(" <= ").append(groupedPriceFormat.format(comparationValueBelow));
    }
    return sb.toString();
  }

  public String getMultilineStringDesc()
  {
    return getActiveAlertString() + "\n\n"
      + languageManager.getText("comp.alert.col.trig") + ": " + CommonUtils.stringOrDefault(triggerValueStr, "-") + "\n"
      + languageManager.getText("common.time") + ": " + (triggerTime != null ? getTriggerTime() : "-");
  }

  public String getHtml()
  {
    StringBuffer html = new StringBuffer("<div style=\"padding:1px;background:#FFFFFF;\">");
    URL icon;
    String title;
    // A fired alert, which is neither active nor dismissed, reuses the active icon with the fired
    // title.
    if (isActive())
    {
      icon = ResourceManager.getResourceUrl("icons/alertactive.gif");
      title = languageManager.getText("comp.alert.activequotealert");
    }
    else if (isDismissed())
    {
      icon = ResourceManager.getResourceUrl("icons/alertdismissed.gif");
      title = languageManager.getText("comp.alert.dismissedquotealert");
    }
    else
    {
      icon = ResourceManager.getResourceUrl("icons/alertactive.gif");
      title = languageManager.getText("comp.alert.firedquotealert");
    }
    html.append("<div style=\"padding:1px;background:#CCCCCC;\"><img src=\"").append(icon);
    html.append("\"><b>&nbsp;").append(title).append("</b></div>");
    html.append("<div><b>").append(symbol).append("</b> ").append(getFieldName()).append("</div>");
    if (hasHighPrice())
      html.append("<div>&gt;= ").append(groupedPriceFormat.format(comparationValueAbove)).append("</div>");
    if (hasLowPrice())
      html.append("<div>&lt;= ").append(groupedPriceFormat.format(comparationValueBelow)).append("</div>");
    if (setTime != null)
      html.append("<div><b>").append(languageManager.getText("comp.alert.createdat")).append(" </b>").append(getSetTimestamp()).append("</div>");
    // The fired line needs both a time and a trigger text, which processPendingUpdate and
    // restoreTrigger set together.
    if (triggerTime != null && triggerValueStr != null)
      html.append("<div><b>").append(languageManager.getText("comp.alert.firedat")).append(" </b> ").append(getTriggerTimestamp())
        .append(" (").append(triggerValueStr).append(")</div>");
    if (!CommonUtils.isEmpty(comment))
    {
      html.append("<div><i>");
      // The comment is wrapped at 100 and each piece ends with a line break.
      String[] lines = CommonUtils.wrapText(comment, 100);
      for (int i = 0; i < lines.length; i++)
        html.append(lines[i]).append("<br>");
      html.append("</i></div>");
    }
    return html.append("</div>").toString();
  }

  public String toString()
  {
    return symbol + " " + getFieldName();
  }

  /**
   * Runnable that calls processPendingUpdate on the alert it was built with.
   */
  static final class PendingUpdateRunner implements Runnable {
      private PriceAlert alert;

      PendingUpdateRunner(PriceAlert alert) {
          this.alert = alert;
      }


      public final void run() {
          alert.processPendingUpdate();
      }
  }
}
