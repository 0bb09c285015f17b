/*
 * Serves DDE links on the Quote topic from live market records, one shared record per symbol with
 * a reference count. Item text is parsed into a link: "sen:<symbol>" returns the symbol name and
 * "fld:<symbol>.<field>" returns that field formatted from the record. initItem and deinitItem
 * acquire and release a symbol's record, and getValue reads through it. When a record reports
 * changed fields, the links registered for those fields are queued and posted to the event queue,
 * where the DDE server is told to advise clients. A change to expression shortcuts rebuilds every
 * record, keeping its count and links.
 */
package com.lanvofen.dde;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardPortfolioActiveField;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.stripcalculator.ExpressionRecordFactory;
import com.lanvofen.util.Debug;
import com.lanvofen.util.Disposable;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.FastVector;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public final class JmafDDEDataSource
        implements IJmafDDEDataSource, ExpressionShortcutGlobalListener
{
  /**
   * Session whose facets supply records and format definitions for plain symbols.
   */
  private Session session;

  /**
   * Symbol name to its ActiveDDERecord; an entry is removed by the record itself when its count
   * drops to zero.
   */
  private Hashtable records = new Hashtable();

  /**
   * Cache of parsed links keyed "topic|item"; only valid links are stored, so invalid items are
   * parsed again on every call.
   */
  private Hashtable linkInfos = new Hashtable();

  /**
   * Field name to ActiveField, used to resolve "fld" links. It is static, so every instance shares
   * it and refills it on construction, later puts overwriting same-named fields.
   */
  private static Hashtable fieldsByName = new Hashtable();

  /**
   * Registers as a shortcut listener, so shortcutsChanged can run from then until dispose removes
   * it.
   */
  public JmafDDEDataSource(Session session)
  {
    this.session = session;
    ActiveField[] availableFields = StandardActiveFields.getAvailableNoRTDFields();
    // every available field except the last one
    for (int i = 0; i < availableFields.length - 1; i++)
    {
      ActiveField field = availableFields[i];
      if (!(field instanceof StandardPortfolioActiveField))
      {
        fieldsByName.put(field.getName(), field); //add field only if it isn't portfolio
      }
    }

    ExpressionShortcutsManager.getInstance().addListener(this);
  }

  /**
   * Rebuilds each record because shortcut definitions decide what an expression symbol resolves
   * to. For a record with refCount 2, the old one is disposed twice, so it reaches zero, releases
   * its live record and removes its map entry. The new one is then stored and cloned twice, ending
   * at refCount 2.
   */
  public final void shortcutsChanged(Set set)
  {
    Enumeration keys = records.keys();
    while (keys.hasMoreElements())
    {
      String symbol = (String) keys.nextElement();
      ActiveDDERecord record = (ActiveDDERecord) records.get(symbol);
      // recreate records
      int refCount = record.getRefCount();
      ActiveDDERecord newRecord = new ActiveDDERecord(session, symbol, record.getDdeServer());
      // Copying the links means field changes on the new record still notify the same client
      // items.
      newRecord.fieldLinks = new Hashtable(record.fieldLinks);
      // the old record is released and the new one acquired as many times as the stored refCount
      for (int i = 0; i < refCount; i++)
      {
        record.dispose();
      }
      records.put(symbol, newRecord);
      for (int i = 0; i < refCount; i++)
      {
        newRecord.clone();
      }
      // Passing every available field queues a notification for each linked field, so clients
      // re-request values from the rebuilt record.
      newRecord.onFieldsChanged(StandardActiveFields.getAvailableFields());
    }
  }

  /**
   * One parsed link; when it is invalid, the item or field name holds an error text instead of a
   * value.
   */
  final class JmafDDELinkInfo
  {
    private boolean valid;
    private String topic;
    private String originalItem;
    private String item;
    private String symbolName;
    private String fieldName;

    {
      valid = false;
    }

    public JmafDDELinkInfo(String topic, String originalItem)
    {
      parseLinkItem(topic, originalItem);
    }

    /**
     * Example: topic Quote with "fld:\"IBM.Last\"" gives item "fld", and the text after the colon
     * goes to handleQuoteTopic, yielding symbol "IBM" and field "Last".
     */
    private void parseLinkItem(String topic, String originalItem)
    {
      this.topic = topic;
      this.originalItem = originalItem;
      item = "";
      symbolName = "";
      fieldName = "";

      String[] topicItems;
      // An unknown topic is replaced by marker text and the link stays invalid.
      if ((topicItems = (String[]) topicLinkKinds.get(topic)) == null)
      {
        this.topic = "Unknown topic name";
        return;
      }

      String value = "";
      for (int i = 0; i < topicItems.length; i++)
      {
        // Only the first matching prefix is used, and the colon is required.
        if (originalItem.startsWith(topicItems[i] + ":"))
        {
          item = topicItems[i];
          try
          {
            value = originalItem.substring(item.length() + 1, originalItem.length());
          }
          catch (IndexOutOfBoundsException ex)
          {
            item = "Error parsing link " + topicItems[i];
            return;
          }
          break; // link already identified
        }
      }
      //check if item was parsed
      if ("".equals(value))
      {
        item = "Error parsing item " + originalItem;
        return;
      }
      if ("Quote".equals(topic))
      {
        handleQuoteTopic(value);
      }
    }

    /**
     * Double quotes are stripped first, so quoted and unquoted forms parse alike.
     */
    private void handleQuoteTopic(String value)
    {
      value = value.replaceAll("\"", "");
      int index;
      if ("sen".equals(item))
      {
        symbolName = value;
        valid = true;
      }
      else if ("fld".equals(item))
      {

        // lastIndexOf lets the symbol keep its dots: "BRK.B.Last" gives symbol "BRK.B" and field
        // "Last". No dot, or a dot at the start, is rejected.
        if ((index = value.lastIndexOf(".")) <= 0)
        {
          fieldName = "Error parsing field link";
          return;
        }

        symbolName = value.substring(0, index);
        fieldName = value.substring(index + 1, value.length());
        valid = true;
      }
    }

    public final boolean isLinkValid()
    {
      return valid;
    }

    public final String getTopic()
    {
      return topic;
    }

    public final String getOriginalItem()
    {
      return originalItem;
    }

    public final String getItem()
    {
      return item;
    }

    public final String getSymbolName()
    {
      return symbolName;
    }

    public final String getFieldName()
    {
      return fieldName;
    }
  }

  /**
   * Wraps one symbol's live record and format, shared by all links on that symbol, and turns its
   * field changes into DDE advise posts.
   */
  final class ActiveDDERecord
          implements ActiveRecordListener, Disposable
  {
    private ActiveRecord activeRecord;
    private LiveFormatDef formatDef;
    private String symbolName;
    /**
     * Number of acquisitions through clone; dispose releases resources only when it falls back to
     * zero.
     */
    private int refCount = 0;
    JavaDDEServer ddeServer;
    /**
     * Field name to the link that reads it, filled by getValue and consulted on field changes.
     */
    Hashtable fieldLinks = new Hashtable();
    /**
     * Links waiting for the posted runnable to notify the server; that runnable drains and clears
     * it.
     */
    FastVector pendingLinks = new FastVector();
    private Session session;

    final int getRefCount()
    {
       return refCount;
    }

    public ActiveDDERecord(Session session, String symbolName, JavaDDEServer ddeServer)
    {
      this.symbolName = symbolName;
      this.ddeServer = ddeServer;
      this.session = session;

      // Symbols starting with "=" or naming a shortcut become expression records. The name is
      // upper-cased, trimmed and has backticks turned into single quotes; the factory's source is
      // disposed once its record and format are taken.
      if (this.symbolName.startsWith("=") ||
          ExpressionShortcutsManager.getInstance().isShortcutName(this.symbolName.toUpperCase()))    // supported expression?
      {
        RecordDataSource dataSource;
        if ((dataSource = ExpressionRecordFactory.createRecordDataSource(session, this.symbolName.toUpperCase().trim().replace('`', '\''), true)) != null)
        {
          activeRecord = dataSource.getRecord();
          formatDef = dataSource.getFormatDef();
          dataSource.dispose();
        }
      } else {
        RawSymbolName name = new RawSymbolName(this.symbolName);
        activeRecord = ((ActiveRecordSession) (session.getFacet(ActiveRecordSession.class))).getActiveRecordFor(name);
        formatDef = ((SymbolPropertiesSession) session.getFacet(SymbolPropertiesSession.class)).getFormatDefinitionFor(name);
      }

      activeRecord.addActiveRecordListener(this);
    }

    public final JavaDDEServer getDdeServer()
    {
      return ddeServer;
    }

    /**
     * Acts as an acquire, not a copy: it raises refCount and returns this same object.
     */
    public final Object clone()
    {
      refCount++;
      return this;
    }

    /**
     * "sen" links return the parsed symbol name, "fld" links the formatted field value, and any
     * other item an empty string.
     */
    public final String getValue(JmafDDELinkInfo linkInfo)
    {
      if ("sen".equals(linkInfo.getItem()))
      {
        return linkInfo.getSymbolName();
      }
      else if ("fld".equals(linkInfo.getItem()))
      {
        ActiveField field;
        if ((field = (ActiveField) fieldsByName.get(linkInfo.getFieldName())) == null)
        {
          return "Unknown field '" + linkInfo.getFieldName() + "'";
        }

        // Only one link per field name is kept; later links for the same field don't replace it.
        if (!fieldLinks.containsKey(linkInfo.getFieldName()))
        {
          fieldLinks.put(linkInfo.getFieldName(), linkInfo);
        }

        return ActiveFieldFormatter.formatField(activeRecord, field, formatDef.getFormatDefinition(), true);
      }
      return "";
    }

    /**
     * At zero, releases the live record and format and removes this record from the shared map.
     */
    public final void dispose()
    {
      if (--refCount == 0)
      {
        activeRecord.dispose();
        records.remove(symbolName);
        if (formatDef != null)
        {
          formatDef.dispose();
        }
      }
    }

    public final void onFieldsChanged(ActiveField[] af)
    {
      onFieldsChanged(activeRecord, af);
    }

    /**
     * Only fields with a registered link are queued, and notification runs later on the event
     * queue rather than in this callback.
     */
    public final void onFieldsChanged(ActiveRecord ar, ActiveField[] af)
    {
      for (int i = 0; i < af.length; i++)
      {
        JmafDDELinkInfo linkInfo;
        if ((linkInfo = (JmafDDELinkInfo) fieldLinks.get(af[i].getName())) != null)
        {
          pendingLinks.addElement(linkInfo);
        }
      }

      if (pendingLinks.size() > 0)
      {
        EventPoster.postToEventQueue(new Runnable()
        {
          public final void run()
          {
            for (int i = 0; i < pendingLinks.size(); i++)
            {
              JmafDDELinkInfo linkInfo = (JmafDDELinkInfo) pendingLinks.elementAt(i);
              ddeServer.notifyDDEServer(linkInfo.getTopic(), linkInfo.getOriginalItem());
            }
            pendingLinks.removeAllElements();
          }
        });
      }
    }
  }

  /**
   * Topic to the item prefixes it accepts; isTopicRelevant and link parsing both read it.
   */
  private static final Hashtable topicLinkKinds = new Hashtable();

  static
  {
    topicLinkKinds.put("Quote", new String[]{"sen", "fld"});
  }

  public final boolean isTopicRelevant(String topic)
  {
    return topicLinkKinds.containsKey(topic);
  }

  /**
   * Parses a link only on a cache miss; an invalid link is returned but not cached.
   */
  private JmafDDELinkInfo getLinkInfo(String topic, String item)
  {
    JmafDDELinkInfo linkInfo;
    if ((linkInfo = (JmafDDELinkInfo) linkInfos.get(topic + "|" + item)) == null)
    {
      linkInfo = new JmafDDELinkInfo(topic, item);
      if (linkInfo.isLinkValid())
      {
        linkInfos.put(topic + "|" + item, linkInfo);
      }
    }

    return linkInfo;
  }

  /**
   * Creates the symbol's record on first use, then takes one reference; false means the link did
   * not parse.
   */
  public final boolean initItem(String topic, String item, JavaDDEServer ddeServer)
  {
    JmafDDELinkInfo linkInfo;
    if ((linkInfo = getLinkInfo(topic, item)).isLinkValid())
    {
      ActiveDDERecord record;
      if ((record = (ActiveDDERecord) records.get(linkInfo.getSymbolName())) == null)
      {
        record = new ActiveDDERecord(session, linkInfo.getSymbolName(), ddeServer);
        records.put(linkInfo.getSymbolName(), record);
      }
      record.clone();
      return true;
    }

    return false;
  }

  /**
   * Releases one reference. True is returned for any valid link, even when no record exists for
   * its symbol.
   */
  public final boolean deinitItem(String topic, String item)
  {
    JmafDDELinkInfo linkInfo;
    if ((linkInfo = getLinkInfo(topic, item)).isLinkValid())
    {
      ActiveDDERecord record;
      if ((record = (ActiveDDERecord) records.get(linkInfo.getSymbolName())) != null)
        record.dispose();
      return true;
    }
    return false;
  }

  /**
   * Requires an earlier initItem for the same symbol, since the record must already exist;
   * onRequest in the server does this before reading.
   */
  public final String getValue(String topic, String item)
  {
    JmafDDELinkInfo linkInfo = getLinkInfo(topic, item);
    if (linkInfo.isLinkValid())
    {
      ActiveDDERecord record;
      Debug.requireTrue((record = (ActiveDDERecord) records.get(linkInfo.getSymbolName())) != null);
      return record.getValue(linkInfo);
    }
    return "";
  }

  /**
   * Unregisters from shortcut changes, disposes each record once and clears the map.
   */
  public final void dispose()
  {
    ExpressionShortcutsManager.getInstance().removeListener(this);
    
    Enumeration elements = records.elements();
    while (elements.hasMoreElements())
    {
      ActiveDDERecord record = (ActiveDDERecord) elements.nextElement();
      record.dispose();
    }
    records.clear();
  }
}
