/*
 * Offers a single alert log, under a localized name, backed by the session's BamlAlertSession
 * facet, for which this object registers as a BamlAlertData listener on construction. Selecting
 * that log clears the kept entries, marks the status busy and asks the alert session to count
 * alerts from the start of the current day. Status queries and status listeners are delegated to a
 * SimpleStatusSource that starts at 0, and selectLog acts only after addOpinionInfoListener has
 * supplied a listener.
 */
package com.lanvofen.livecharts.cobrand.baml.alerts;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.baml.alert.BamlAlertData;
import com.lanvofen.jmaf.baml.alert.BamlAlertSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.jmafkit.baml.util.BamlUtils;
import com.lanvofen.livecharts.newquotes.alerts.AlertLogSource;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides alerts for log display.
 */
public final class BamlAlertLogSource implements OpinionInfoListener, AlertLogSource {
  private static final LanguageManager languageManager = LanguageManager.getInstance();

  /**
   * This is the only name getAvailableLogs returns and the only name selectLog responds to.
   */
  private String logName = languageManager.getText("comp.alert.workspacelog");
  private final BamlAlertSession alertSession;
  private OpinionInfoListener infoListener;
  private List entries;
  private SimpleStatusSource status;
  private DateTime lastTime;

  public BamlAlertLogSource(Session session) {
    languageManager.getText("comp.alert.workspacelog");

    entries = new ArrayList();
    status = new SimpleStatusSource(0);

    // The session must provide a BamlAlertSession facet, since it is cast and used straight away.
    alertSession = (BamlAlertSession)session.getFacet(BamlAlertSession.class);
    alertSession.addListener(this, BamlAlertData.class);
  }

  public final void addOpinionInfoListener(OpinionInfoListener listener) {
    // Only one listener is held, so a later call replaces the earlier one.
    infoListener = listener;
  }

  public final Collection getAvailableLogs() {
    ArrayList list;

    (list = new ArrayList()).add(logName);
    return list;
  }

  public final void selectLog(String log) {
    // Other log names are ignored, and a null name throws from equals.
    if (log.equals(logName) && infoListener != null) {
      entries.clear();

      DateTime currentTime;
      (currentTime = BamlUtils.getCurrentTime()).truncateToDay();

      // Status 1 is the code BamlPad labels as downloading.
      status.setStatus(1);
      lastTime = null;
      alertSession.countAlerts(currentTime, null, 0, "IDC", true);
    }
  }

  public final int getStatus() {
    return status.getStatus();
  }

  public final OpinionInfoListener getStatusDescription() {
    return status.getStatusDescription();
  }

  public final void addStatusListener(StatusListener listener) {
    status.addStatusListener(listener);
  }

  public final void removeStatusListener(StatusListener listener) {
    status.removeStatusListener(listener);
  }

  public final DateTime getAsOfDate() {
    return null;
  }
}
