/*
 * Builds the lines of an alert mail body; only price alerts fill them.
 */
package com.lanvofen.livecharts.newquotes.alerts;

public final class AlertMailSender 
{
  String[] bodyLines = null;

  public AlertMailSender(BaseAlert alert) {
    this(alert, null);
  }

  public AlertMailSender (BaseAlert alert, String attachmentPath)
  {
    String timeOfTrigger = alert.getTriggerTime();
    if (alert instanceof PriceAlert) {
      PriceAlert priceAlert = (PriceAlert)alert;

      // The first line stays empty; the third is set only when both the trigger value and the
      // trigger time exist.
      bodyLines = new String[] { "", "", "", "" };
      String triggerValue = priceAlert.getTriggerValueStr();
      bodyLines[1] = alert.getActiveAlertString();

      if (triggerValue != null && timeOfTrigger != null) {
        bodyLines[2] = ("Current value: " + triggerValue + " at " + timeOfTrigger + ".");
      }
      bodyLines[3] = alert.getComment();
    }
  }

}
