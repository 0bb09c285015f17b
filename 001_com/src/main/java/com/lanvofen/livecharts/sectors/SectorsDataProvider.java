/*
 * Loads the sector and industry catalogue and per-industry symbol lists from a web server as XML
 * on background threads, and passes results to listeners through EventPoster. A single shared
 * instance is created by initialise, which starts the first sectors fetch, and is then reached
 * through getInstance. Each fetch thread parses the response, stores its results under the
 * instance lock, and posts a notify or deliver task that calls the listeners while holding the
 * same lock. A sectors request made while one is in flight joins it instead of starting another,
 * and symbol requests are grouped by industry id in the same way. Loaded sectors can be turned
 * into a Swing tree of sector and industry nodes.
 */
package com.lanvofen.livecharts.sectors;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.sectors.model.Industry;
import com.lanvofen.livecharts.sectors.model.Sector;
import com.lanvofen.livecharts.sectors.model.Symbol;
import com.lanvofen.util.Debug;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.web.XmlNode;
import com.lanvofen.util.web.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class SectorsDataProvider
{
  /**
   * Stays null until initialise runs, and getInstance throws until then.
   */
  private static SectorsDataProvider instance;

  /**
   * Runs under initialise's class lock. The collections must exist before loadSectors, because it
   * adds to listeners and starts the first fetch at once.
   */
  private SectorsDataProvider()
  {
    sectors = new ArrayList();
    pendingListeners = new ArrayList();
    listeners = new ArrayList();
    listenersBySector = new HashMap();
    industryIdByListener = new HashMap();
    loadSectors();
  }

  /**
   * Builds the shared query prefix from the LiveChartState server, username, password and cobrand
   * id parameters, URL-encoding each value. A trailing slash is added to the server when it is
   * missing, so "host/app" and "host/app/" both give "host/app/sectors?username=...". Callers
   * append an action and any further parameters.
   */
  String getBaseUrl()
  {
    StringBuilder url = new StringBuilder();
    LiveChartState state = LiveChartState.getInstance();
    String webServer = state.getParameter("PARAM_WEB_SERVER");
    if ((webServer != null) && (!webServer.endsWith("/"))) {
      webServer = webServer + "/";
    }
    String username = state.getParameter("PARAM_USERNAME");
    String password = state.getParameter("PARAM_PASSWORD");
    String cobrandId = LiveChartState.getInstance().getParameter("PARAM_COBRAND_ID");

    url.append(webServer).append("sectors?").append("username=").
      append(encode(username)).append("&password=").append(encode(password)).
      append("&cbid=").append(encode(cobrandId));

    return url.toString();
  }

  /**
   * A null value is returned unchanged. The platform always supports UTF-8, so the checked
   * exception is rethrown unchecked rather than declared.
   */
  private static String encode(String value)
  {
    if (value == null)
      return null;
    try {
      return URLEncoder.encode(value, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  String getSectorsUrl()
  {
    return getBaseUrl() + "&action=" + "getsectors";
  }

  /**
   * Holds Sector objects. Each successful fetch replaces the whole list; it is never changed in
   * place.
   */
  List sectors;
  // listeners notified on every sectors load
  private List pendingListeners;
  // one-shot listeners, cleared after each sectors load
  private List listeners;
  /**
   * Maps an industry id to the listeners waiting on that industry's symbols request. An entry
   * exists only while a request for that industry is outstanding.
   */
  private Map listenersBySector;
  /**
   * Maps each listener to the industry id it asked for most recently, so listeners that have since
   * switched to another industry can be skipped.
   */
  private final Map industryIdByListener;
  /**
   * A later failure leaves loaded true, and the next success clears failed and exception.
   */
  boolean loaded;
  boolean failed;
  SectorsException exception;

  /**
   * Repeated calls do nothing; only the first one constructs the instance, which also starts the
   * initial sectors fetch.
   */
  public static synchronized void initialise()
  {
    if (instance == null)
      instance = new SectorsDataProvider();
  }

  public static synchronized SectorsDataProvider getInstance()
  {
    if (instance == null)
      throw new IllegalStateException("Sectors Data Provider not initialized!");
    return instance;
  }

  /**
   * Not synchronized, so the field is read without the class lock.
   */
  public static boolean isInitialised()
  {
    return instance != null;
  }

  /**
   * Starts a fetch with no listener. The null entry this adds makes later requests wait on this
   * fetch, and it is skipped when listeners are notified.
   */
  public final synchronized void loadSectors()
  {
    requestSectors(null);
  }

  /**
   * Coalesces requests, because only the call that makes listeners non-empty starts a fetch.
   * Example: with no fetch running, the first call brings the size to 1 and starts a thread. A
   * second call before that thread finishes brings the size to 2 and returns, and when the one
   * fetch ends both listeners are notified and the list is cleared.
   */
  public final synchronized void requestSectors(SectorsListener listener)
  {
    listeners.add(listener);
    if (listeners.size() > 1) {
      return;
    }
    Runnable fetcher = new Runnable()
    {
      public final void run()
      {
        try {
          final List newSectors = new ArrayList();
          String url = getSectorsUrl();
          XmlNode root = fetchXml(url);
          // Expects repeated s elements, each with id and desc attributes and repeated i children
          // for its industries. Anything other than a list, or an entry that is not a node, is
          // ignored, so the result is a shorter or empty sector list rather than an error.
          Object sectorNodes = root.get("s");
          if ((sectorNodes instanceof List)) {
            List sectorNodes2 = (List)sectorNodes;
            for (Object object : sectorNodes2) {
              if ((object instanceof XmlNode)) {
                XmlNode sectorNode = (XmlNode)object;
                String id = sectorNode.getString("id");
                String description = sectorNode.getString("desc");
                Sector sector = new Sector(id, description);
                newSectors.add(sector);

                Object industryNodes = sectorNode.get("i");
                if ((industryNodes instanceof List)) {
                  List industryNodes2 = (List)industryNodes;
                  for (Object object2 : industryNodes2) {
                    if ((object2 instanceof XmlNode)) {
                      XmlNode industryNode = (XmlNode)object2;
                      String industryId = industryNode.getString("id");
                      String industryDescription = industryNode.getString("desc");
                      Industry industry = new Industry(industryId, industryDescription);
                      sector.industries.add(industry);
                    }
                  }
                }
              }
            }
          }
          // Publishing under the instance lock lets the synchronized getters see the new list and
          // the flags together.
          synchronized (SectorsDataProvider.this) {
            sectors = newSectors;
            loaded = true;
            failed = false;
            exception = null;
          }
          // Listeners are called from the posted task, never from this worker thread.
          EventPoster.postToEventQueue(new Runnable()
          {
            public final void run()
            {
              notifySectorsLoaded();
            }
          });
        }
        catch (SectorsException ex)
        {
          // On failure the previous sectors are kept and only the error state changes.
          final SectorsException sectorsException = ex;

          Debug.logUnwrapped(ex);

          synchronized (SectorsDataProvider.this) {
            failed = true;
            exception = sectorsException;
          }

          EventPoster.postToEventQueue(new Runnable()
          {
            public final void run()
            {
              notifySectorsError();
            }
          });
        }
      }
    };
    Thread thread = new Thread(fetcher);
    thread.start();
  }

  /**
   * Groups requests by industry: if a fetch for industryId is already outstanding, the listener
   * joins its list; otherwise a new list is created and a fetch is started. The industry is
   * recorded for the listener first, so a listener that asks for industry A and then B is answered
   * only for B.
   */
  public final synchronized void requestSymbols(SectorsListener listener, String industryId)
  {
    industryIdByListener.put(listener, industryId);
    List symbolListeners = (List)listenersBySector.get(industryId);
    if (symbolListeners != null) {
      symbolListeners.add(listener);
      return;
    }
    symbolListeners = new ArrayList();
    symbolListeners.add(listener);
    listenersBySector.put(industryId, symbolListeners);
    // Only the worker thread fills this list, and it is handed to the listeners after the thread
    // finishes.
    final List symbols = new ArrayList();
    Runnable fetcher = new Runnable()
    {
      public final void run()
      {
        try {
          String url = getBaseUrl() + "&action=" + "getsymbols" +
            "&ind=" + industryId;
          XmlNode root = fetchXml(url);
          Object symbolNodes = root.get("s");
          if ((symbolNodes instanceof List)) {
            List symbolNodes2 = (List)symbolNodes;
            for (Object object : symbolNodes2) {
              if ((object instanceof XmlNode)) {
                XmlNode symbolNode = (XmlNode)object;
                // Each s element supplies the sym, exch and cn attributes used to build one
                // Symbol.
                String symbolName = symbolNode.getString("sym");
                String symbolExchange = symbolNode.getString("exch");
                String countryName = symbolNode.getString("cn");
                Symbol symbol = new Symbol(symbolName, symbolExchange, countryName);
                symbols.add(symbol);
              }
            }
          }
          EventPoster.postToEventQueue(new Runnable()
          {
            public final void run()
            {
              deliverSymbols(industryId, symbols);
            }
          });
        }
        catch (SectorsException ex) {
          Debug.logUnwrapped(ex);
          EventPoster.postToEventQueue(new Runnable()
          {
            public final void run()
            {
              deliverSymbolsError(industryId);
            }
          });
        }
      }
    };
    Thread thread = new Thread(fetcher);
    thread.start();
  }

  /**
   * Persistent listeners are notified first, then one-shot listeners. Clearing the one-shot list
   * lets the next requestSectors call start a new fetch.
   */
  synchronized void notifySectorsLoaded() {
    for (SectorsListener listener : (List<SectorsListener>)pendingListeners) {
      listener.onSectorsLoaded();
    }
    for (SectorsListener listener : (List<SectorsListener>)listeners) {
      if (listener != null)
        listener.onSectorsLoaded();
    }
    listeners.clear();
  }

  /**
   * Uses the same order and clearing as notifySectorsLoaded, so the next request after a failed
   * fetch can retry.
   */
  synchronized void notifySectorsError() {
    for (SectorsListener listener : (List<SectorsListener>)pendingListeners) {
      listener.onSectorsError();
    }
    for (SectorsListener listener : (List<SectorsListener>)listeners) {
      if (listener != null)
        listener.onSectorsError();
    }
    listeners.clear();
  }

  /**
   * Notifies each listener whose latest request is still this industry and drops its record.
   * Removing the map entry lets a later request for the same industry start a fresh fetch.
   * Example: a listener that asked for industry 7 and then 9 before 7 returned is skipped here for
   * 7 and keeps its record for 9.
   */
  synchronized void deliverSymbols(String industryId, List symbols) {
    List listeners = (List)listenersBySector.get(industryId);
    for (SectorsListener listener : (List<SectorsListener>)listeners) {
      if (industryId.equals(industryIdByListener.get(listener))) {
        listener.onSymbolsLoaded(symbols);
        industryIdByListener.remove(listener);
      }

    }

    listenersBySector.remove(industryId);
  }

  /**
   * Does the same as deliverSymbols for a failed fetch, calling onSymbolsError instead.
   */
  synchronized void deliverSymbolsError(String industryId) {
    List listeners = (List)listenersBySector.get(industryId);
    for (SectorsListener listener : (List<SectorsListener>)listeners) {
      if (industryId.equals(industryIdByListener.get(listener))) {
        listener.onSymbolsError();
        industryIdByListener.remove(listener);
      }
    }
    listenersBySector.remove(industryId);
  }

  /**
   * A listener added twice is stored once, so it is notified once per load.
   */
  public final synchronized void addSectorsListener(SectorsListener listener) {
    if (pendingListeners.contains(listener))
      return;
    pendingListeners.add(listener);
  }

  public final synchronized void removeSectorsListener(SectorsListener listener) {
    pendingListeners.remove(listener);
  }

  /**
   * Opens the URL, parses the stream into an XmlNode tree and closes the stream. A root named
   * errors that has an error[0] value becomes a SectorsException carrying that text, and parser
   * setup, parse and I/O failures are wrapped with their own messages. Returns null when the
   * connection's content is not an InputStream.
   */
  XmlNode fetchXml(String url)
    throws SectorsException
  {
    try
    {
      URL source = new URL(url);
      Object o = source.getContent();
      if ((o instanceof InputStream)) {
        InputStream is = (InputStream)o;
        XmlNode root = XmlParser.parse(new InputSource(is));
        is.close();
        if (((root != null) && ("errors".equalsIgnoreCase(root.getName()))) && 
          ((o = root.get("error[0]._value")) != null)) {
          String errorString = (String)o;
          throw new SectorsException(errorString);
        }

        return root;
      }
    }
    catch (ParserConfigurationException ex) {
      throw new SectorsException("Cannot configure XML parser!", ex);
    }
    catch (SAXException ex) {
      throw new SectorsException("Error in parsing sector server's response!", ex);
    }
    catch (IOException ex) {
      throw new SectorsException("Error occured in communication with sectors server!", ex);
    }

    return null;
  }

  public final synchronized boolean isLoaded() {
    return loaded;
  }

  public final synchronized boolean isRequestSectorsError() {
    return failed;
  }

  public final synchronized SectorsException getRequestSectorsException() {
    return exception;
  }

  /**
   * Returns the stored list itself, not a copy.
   */
  public final synchronized List getSectors() {
    return sectors;
  }

  /**
   * Builds a two-level tree under a root whose user object is an empty string, with one node per
   * Sector and one child per Industry. initialise must have run first, and the tree has no sector
   * nodes until the first successful load.
   */
  public static DefaultMutableTreeNode buildTree() {
    SectorsDataProvider instance = getInstance();
    List sectors = instance.getSectors();
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
    for (Object object : sectors) {
      Sector sector = (Sector)object;
      DefaultMutableTreeNode sectorNode = new DefaultMutableTreeNode(sector);
      root.add(sectorNode);
      for (Object object2 : sector.getIndustries()) {
        Industry industry = (Industry)object2;
        sectorNode.add(new DefaultMutableTreeNode(industry));
      }
    }

    return root;
  }

  /**
   * Searches the two-level shape that buildTree makes, so every second-level user object must be
   * an Industry. Returns null for a null id or when nothing matches; otherwise the first match in
   * sector order wins.
   */
  public static DefaultMutableTreeNode findIndustryNode(DefaultMutableTreeNode root, String industryId)
  {
    if (industryId == null)
      return null;
    int sectorCount = root.getChildCount();
    for (int i = 0; i < sectorCount; i++) {
      DefaultMutableTreeNode sectorNode = (DefaultMutableTreeNode)root.getChildAt(i);
      int industryCount = sectorNode.getChildCount();
      for (int j = 0; j < industryCount; j++) {
        DefaultMutableTreeNode industryNode = (DefaultMutableTreeNode)sectorNode.getChildAt(j);
        Industry industry = (Industry)industryNode.getUserObject();
        if (industryId.equals(industry.getId())) {
          return industryNode;
        }
      }
    }

    return null;
  }
}
