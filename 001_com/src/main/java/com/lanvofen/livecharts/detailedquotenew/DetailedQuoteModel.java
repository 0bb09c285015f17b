/*
 * Holds the quote state for one symbol and relays its updates to the views. setSymbol expands
 * shortcuts and resolves the symbol to a record, format definition, time-zone offset and ergonomic
 * name, either through an expression data source or through session facets, in live or snapshot
 * variants. It then subscribes to each object and feeds each object's status into one
 * CompositeStatus. Updates reach two listener lists: DetailedQuoteModelListener gets symbol, data
 * and instrument-id notices, and ActiveRecordListener gets field changes. The model also derives a
 * direction color from the change field. release must be called when done to drop the shortcut and
 * symbol subscriptions.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSource;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.livecharts.stripcalculator.ExpressionRecordFactory;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class DetailedQuoteModel implements ErgonomicNameListener, FormatDefinitionUpdateListener, StatusListener,
  StatusSource, TimeZoneOffsetListener, ActiveRecordListener, ExpressionShortcutGlobalListener,
  SymbolActionSourceProvider
{

  public Session session;

  public String symbol;

  public RecordDataSource dataSource;

  public ActiveRecord activeRecord;

  private TimeZoneOffset timeZoneOffset;

  private LiveFormatDef formatDef;

  private ErgonomicName ergonomicName;

  /**
   * Combines the status of every attached object. The model listens to it while a symbol is set,
   * so any status transition becomes onDataChanged.
   */
  public CompositeStatus status = new CompositeStatus(this);

  private DetailedQuoteProperties properties;

  /**
   * Recomputed on each setSymbol call and each field update from the record.
   */
  private Color directionColor = Color.black;

  /**
   * Raw list of DetailedQuoteModelListener; addDetailedQuoteModelListener refuses duplicates.
   */
  List listeners = new ArrayList();

  private List recordListeners = new ArrayList();

  /**
   * Chooses the snapshot variant of every record, data source and property lookup in setSymbol.
   */
  public boolean snapshot = false;

  public boolean shortcutsEnabled;

  public DetailedQuoteModel(boolean shortcutsEnabled, Session session, DetailedQuoteProperties properties)
  {
    this(shortcutsEnabled, session, properties, false);
  }

  public DetailedQuoteModel(boolean shortcutsEnabled, Session session, DetailedQuoteProperties properties,
    boolean snapshot)
  {
    this.session = session;
    this.properties = properties;
    this.snapshot = snapshot;
    this.shortcutsEnabled = shortcutsEnabled;
    if (shortcutsEnabled)
    {
      // The registration lasts until release removes it.
      ExpressionShortcutsManager.getInstance().addListener(this);
    }
  }

  public final void shortcutsChanged(Set changedShortcuts)
  {
    // Clearing and then restoring the symbol forces a full detach and reattach, so the symbol is
    // expanded again with the changed shortcut definitions. If no symbol was set, both calls leave
    // the state alone.
    String old = getSymbol();
    setSymbol("");
    setSymbol(old);
  }

  public final String getSymbol()
  {
    return symbol;
  }

  public final void setSymbol(String newSymbol)
  {
    String resolved;
    // Three outcomes: an empty expansion with a symbol attached clears everything; an expansion
    // that differs, ignoring case, replaces the subscriptions; anything else, such as the same
    // symbol in another case, keeps the current objects.
    if (CommonUtils.isEmpty(resolved = ExpressionShortcutsManager.expandShortcut(newSymbol))
        && !CommonUtils.isEmpty(symbol))
    {
      detachSymbol();
      symbol = null;
      fireSymbolChanged();
      // Null record and null fields tell record listeners that the data is gone.
      fireFieldsChanged(null, null);
    }
    else if (resolved != null && !resolved.equalsIgnoreCase(symbol))
    {
      if (symbol != null)
      {
        detachSymbol();
        fireFieldsChanged(null, null);
      }
      symbol = resolved;
      // A symbol that starts with "=" or matches a shortcut name in upper case is evaluated
      // through an expression data source. Any other symbol is looked up as a raw name through the
      // session facets.
      if (shortcutsEnabled && (symbol.startsWith("=") || ExpressionShortcutsManager.getInstance().isShortcutName(symbol.toUpperCase())))
      {
        if (!snapshot)
        {
          dataSource = ExpressionRecordFactory.createDataSource(session, symbol.toUpperCase().trim(), true);
        }
        else
        {
          dataSource = ExpressionRecordFactory.createSnapshotDataSource(session, symbol.toUpperCase().trim(), true);
        }
        if (dataSource != null)
        {
          activeRecord = dataSource.getRecord();
          formatDef = dataSource.getFormatDef();
          timeZoneOffset = dataSource.getTimeZoneOffset();
          ergonomicName = dataSource.getErgonomicName();
        }
      }
      else
      {
        RawSymbolName rsn = new RawSymbolName(symbol);
        ActiveRecordSession ars = (ActiveRecordSession) session.getFacet(ActiveRecordSession.class);
        if (!snapshot)
        {
          activeRecord = ars.getActiveRecordFor(rsn);
        }
        else
        {
          activeRecord = ars.getCountableSnapshotRecordFor(rsn);
        }
        SymbolPropertiesSession pjas = (SymbolPropertiesSession) session.getFacet(SymbolPropertiesSession.class);
        formatDef = pjas.getFormatDefinitionFor(rsn, snapshot);
        timeZoneOffset = pjas.getTimeZoneOffsetFor(rsn, snapshot);
        ergonomicName = pjas.getErgonomicNameFor(rsn, snapshot);
      }
      // Each attached object notifies the model of its own updates and also feeds its status into
      // the composite.
      if (formatDef != null)
      {
        formatDef.addFormatDefinitionUpdateListener(this);
        formatDef.addStatusListener(status);
      }
      if (timeZoneOffset != null)
      {
        timeZoneOffset.addTimeZoneOffsetListener(this);
        timeZoneOffset.addStatusListener(status);
      }
      if (ergonomicName != null)
      {
        ergonomicName.addErgonomicNameListener(this);
        ergonomicName.addStatusListener(status);
      }
      if (activeRecord != null)
      {
        activeRecord.addActiveRecordListener(this);
        activeRecord.addStatusListener(status);

        int category;
        // Integer.MIN_VALUE means the record has no category yet. Otherwise the instrument id and
        // a category change are pushed now instead of waiting for a field update.
        if ((category = activeRecord.readIntField(StandardActiveFields.category)) != Integer.MIN_VALUE)
        {
          onInstrumentCategoryChanged(category);
          fireFieldsChanged(activeRecord, new ActiveField[] { StandardActiveFields.category });
        }
      }
      // The model listens to the composite only while a symbol is attached; detachSymbol removes
      // this listener.
      status.addStatusListener(this);
      fireSymbolChanged();
    }
    // Runs on every call, including ones that leave the symbol unchanged.
    updateDirectionColor();
  }

  public final void release()
  {
    if (shortcutsEnabled)
    {
      ExpressionShortcutsManager.getInstance().removeListener(this);
    }
    if (symbol != null)
    {
      detachSymbol();
    }
  }

  public final ActiveRecord getActiveRecord()
  {
    return activeRecord;
  }

  public final TimeZoneOffset getTimeZoneOffset()
  {
    return timeZoneOffset;
  }

  public final LiveFormatDef getLiveFormatDef()
  {
    return formatDef;
  }

  public final ErgonomicName getErgonomicName()
  {
    return ergonomicName;
  }

  public final Color getDirectionColor()
  {
    return directionColor;
  }

  /**
   * Must run while symbol still holds the old value, because the composite listener is removed
   * only when symbol is non-null. Each object is unsubscribed, disposed and nulled.
   */
  private void detachSymbol()
  {
    if (formatDef != null)
    {
      formatDef.removeFormatDefinitionUpdateListener(this);
      formatDef.removeStatusListener(status);
      formatDef.dispose();
      formatDef = null;
    }
    if (timeZoneOffset != null)
    {
      timeZoneOffset.removeTimeZoneOffsetListener(this);
      timeZoneOffset.removeStatusListener(status);
      timeZoneOffset.dispose();
      timeZoneOffset = null;
    }
    if (ergonomicName != null)
    {
      ergonomicName.removeErgonomicNameListener(this);
      ergonomicName.removeStatusListener(status);
      ergonomicName.dispose();
      ergonomicName = null;
    }
    disposeRecord();
    if (symbol != null)
    {
      status.removeStatusListener(this);
    }
  }

  /**
   * Drops only the record and the data source, each unsubscribed and disposed. The format
   * definition, offset and name stay attached.
   */
  public void disposeRecord()
  {
    if (activeRecord != null)
    {
      activeRecord.removeActiveRecordListener(this);
      activeRecord.removeStatusListener(status);
      activeRecord.dispose();
      activeRecord = null;
    }

    if (dataSource != null)
    {
      dataSource.dispose();
      dataSource = null;
    }
  }

  private void fireDataChanged()
  {
    DetailedQuoteModelListener l;
    // The update clause calls onDataChanged on the listener cast in the body, so listeners are
    // notified in list order.
    for (Iterator it = listeners.iterator(); it.hasNext(); l.onDataChanged())
    {
      l = (DetailedQuoteModelListener) it.next();
    }
  }

  void updateDirectionColor()
  {
    if (activeRecord == null)
    {
      directionColor = properties.foreground;
    }
    else
    {
      double change = activeRecord.readDoubleField(StandardActiveFields.change);
      // NaN or infinite change falls back to foreground. Otherwise the sign picks the color: -0.5
      // gives negChangeColor, 0 gives zeroChangeColor and 1.2 gives posChangeColor.
      if (!Double.isNaN(change) && !Double.isNaN(change) && !Double.isInfinite(change))
      {
        if (change < 0)
        {
          directionColor = properties.negChangeColor;
        }
        else if (change > 0)
        {
          directionColor = properties.posChangeColor;
        }
        else if (change == 0)
        {
          directionColor = properties.zeroChangeColor;
        }
        else
        {
          directionColor = properties.foreground;
        }
      }
      else
      {
        directionColor = properties.foreground;
      }
    }
  }

  private void fireSymbolChanged()
  {
    DetailedQuoteModelListener l;
    for (Iterator it = listeners.iterator(); it.hasNext(); l.onSymbolChanged())
    {
      l = (DetailedQuoteModelListener) it.next();
    }
  }

  public void onInstrumentCategoryChanged(int value)
  {
    // Maps the category to an instrument id once and passes the same id to every listener.
    int instrId = InstrumentFields.getInstrumentIdForCategory(value);
    DetailedQuoteModelListener l;
    for (Iterator it = listeners.iterator(); it.hasNext(); l.setInstrumentId(instrId))
    {
      l = (DetailedQuoteModelListener) it.next();
    }
  }

  public void fireFieldsChanged(ActiveRecord record, ActiveField[] changedFields)
  {
    ActiveRecordListener l;
    for (Iterator it = recordListeners.iterator(); it.hasNext(); l.onFieldsChanged(record, changedFields))
    {
      l = (ActiveRecordListener) it.next();
    }
  }

  public final void onFieldsChanged(ActiveRecord record, ActiveField[] changedFields)
  {
    // The color is updated before forwarding, so record listeners that read getDirectionColor
    // during the callback see the new value.
    updateDirectionColor();
    // Matches by identity against the standard category field. A match also sends the new
    // instrument id to model listeners.
    if (ArrayUtil.indexOfIdentical(changedFields, StandardActiveFields.category) != -1)
    {
      onInstrumentCategoryChanged(record.readIntField(StandardActiveFields.category));
    }
    fireFieldsChanged(record, changedFields);
  }

  public final void onErgonomicNameChanged(ErgonomicName source)
  {
    fireDataChanged();
  }

  public final void onFormatDefinitionUpdated(LiveFormatDef source)
  {
    fireDataChanged();
  }

  public final void onTimeZoneOffsetChanged(TimeZoneOffset source)
  {
    fireDataChanged();
  }

  /**
   * Set, cleared and changed status callbacks all reduce to one data-changed notice; the flags are
   * not passed on.
   */
  public final void onStatusSet(StatusSource source, int statusFlags)
  {
    fireDataChanged();
  }

  public final void onStatusCleared(StatusSource source, int statusFlags)
  {
    fireDataChanged();
  }

  public final void onStatusChanged(StatusSource source, int oldStatus, int currentStatus)
  {
    fireDataChanged();
  }

  public final int getStatus()
  {
    return status.getStatus();
  }

  public final OpinionInfoListener getStatusDescription()
  {
    return status.getStatusDescription();
  }

  public final void addStatusListener(StatusListener listener)
  {
    status.addStatusListener(listener);
  }

  public final void removeStatusListener(StatusListener listener)
  {
    status.removeStatusListener(listener);
  }

  public final SymbolActionSource getSymbolActionSource()
  {
    // Wraps whatever symbol is current, null included.
    return new SymbolActionSource(getSymbol());
  }

  public final void addRecordListener(ActiveRecordListener listener)
  {
    // Null listeners are ignored, and one listener is added at most once.
    if (listener != null)
    {
      if (!recordListeners.contains(listener))
      {
        recordListeners.add(listener);
      }
    }
  }

  public final void removeRecordListener(ActiveRecordListener listener)
  {
    if (listener != null)
    {
      if (recordListeners.contains(listener))
      {
        recordListeners.remove(listener);
      }
    }
  }

  public final void addDetailedQuoteModelListener(DetailedQuoteModelListener listener)
  {
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  public final void removeDetailedQuoteModelListener(DetailedQuoteModelListener listener)
  {
    listeners.remove(listener);
  }

  /** Asks the data source for a fresh quote of the current record (snapshot mode). */
  public final void refreshQuote()
  {
    if (activeRecord != null)
      activeRecord.refresh();
  }

  public interface DetailedQuoteModelListener
  {
    void onSymbolChanged();

    void onDataChanged();

    void setInstrumentId(int instrId);
  }
}
