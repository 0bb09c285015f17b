/*
 * Singleton that downloads the hot list catalog and list contents as XML and reports results to
 * listeners. startDownload reads the dataset list and then each dataset's hot lists into dataSets,
 * moving downloadStatus from 0 to 1 to 2, or back to 0 on failure. buildTree turns the catalog
 * into a tree model. refreshHotList and the timer fetch individual lists' items through fetchData.
 * On each timer tick, if any listener is active, it either starts the catalog download or
 * refetches the lists the active listeners show and drops lists nobody shows. Listener changes and
 * all notifications are posted with SwingUtilities.invokeLater, and downloads run on new threads.
 */
package com.lanvofen.livecharts.hotlists.data;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.web.XmlNode;
import com.lanvofen.util.web.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class HotListData
        implements SynchronizedTimerListener
{
    private static final Logger LOG = Logger.getLogger(com.lanvofen.trayicon.TrayIconLoader.class);

    /**
     * Private; instances come only from getInstance. The constructor registers the instance with
     * the timer so onTimerTick is called.
     */
    private HotListData()
    {
        timer.addListener(this, 30000L);
    }

    /**
     * Creates the instance lazily; synchronized so concurrent first callers share one.
     */
    public static synchronized HotListData getInstance()
    {
        if (instance == null) instance = new HotListData();
        return instance;
    }

    /**
     * Sets shuttingDown so a running tick fetch thread stops before its next list. It unregisters
     * from the timer and forgets the instance, so a later getInstance builds a new one.
     */
    public static synchronized void shutdown()
    {
        if (instance != null)
        {
            instance.shuttingDown = true;
            instance.timer.removeListener(instance);
            instance = null;
        }
    }

    /**
     * Returns null when the URL content is not an InputStream. A root named "errors" whose first
     * error has text becomes a HotlistException with that text; an "errors" root without text is
     * returned as is. Parser, SAX and IO failures are wrapped in HotlistException with a fixed
     * message.
     */
    private XmlNode fetchXml(String url)
            throws HotlistException
    {
        try
        {
            URL theUrl = new URL(url);
            Object content = theUrl.getContent();
            if (!(content instanceof InputStream)) return null;
            InputStream is = (InputStream)content;
            XmlNode response = XmlParser.parse(new InputSource(is));
            is.close();
            XmlNode root = response;
            if ((root != null) && ("errors".equalsIgnoreCase(root.getName())))
            {
                String errorMessage = (String)root.get("error[0]._value");
                if (errorMessage != null) throw new HotlistException(errorMessage);
            }
            return response;
        }
        catch (ParserConfigurationException e)
        {
            throw new HotlistException("Cannot configure XML parser!", e);
        }
        catch (SAXException e)
        {
            throw new HotlistException("Error in parsing hotlist server's response!", e);
        }
        catch (IOException e)
        {
            throw new HotlistException("Error occured in communication with hotlist server!", e);
        }
    }

    public final int getDownloadStatus()
    {
        return downloadStatus;
    }

    public static void refresh()
    {
        getInstance().startDownload();
    }

    /**
     * Only status 0 starts a download thread. The result is true while loading, including a call
     * made during an earlier load, and false once loaded. For example, status 2 returns false
     * without downloading, which onTimerTick relies on to switch to per-list refreshes.
     */
    public final boolean startDownload()
    {
        if (downloadStatus == 0)
        {
            downloadStatus = 1;
            new Thread(new Runnable()
            {
                public final void run()
                {
                    try
                    {
                        LOG.info("Downloading hot lists");
                        // The catalog is rebuilt from scratch each run, and datasets reappear one
                        // by one as each finishes.
                        dataSets.clear();
                        XmlNode response = fetchXml(urlProvider.getDatasetsUrl());
                        // Non-list results and non-XmlNode entries are skipped.
                        Object dsObject = response.get("dataset");
                        if ((dsObject instanceof List))
                        {
                            List datasets = (List)dsObject;
                            for (Iterator iterator = datasets.iterator(); iterator.hasNext(); )
                            {
                                Object dataset = iterator.next();
                                if (!(dataset instanceof XmlNode)) continue;
                                XmlNode ds = (XmlNode)dataset;
                                // A dataset needs both an id and a name; otherwise it is skipped
                                // along with its hot lists.
                                String datasetId = (String)ds.get("id");
                                String datasetName = (String)ds.get("name[0]._value");
                                if ((datasetId != null) && (datasetName != null))
                                {
                                    HotListData.DataSet currentSet = new HotListData.DataSet(datasetId, datasetName);

                                    String aDatasetId = datasetId;

                                    String hotlistsUrl = urlProvider.getHotlistsUrl(aDatasetId);
                                    // A failure for one dataset is only logged, and that dataset
                                    // is still stored with whatever hot lists were read. Only a
                                    // failure fetching the dataset list fails the whole download.
                                    try
                                    {
                                        XmlNode hotlistsResponse = fetchXml(hotlistsUrl);
                                        Object hlsObject = hotlistsResponse.get("hotlist");
                                        if ((hlsObject instanceof List))
                                        {
                                            List hotlists = (List)hlsObject;
                                            for (Iterator iterator2 = hotlists.iterator(); iterator2.hasNext(); )
                                            {
                                                Object hotlist = iterator2.next();
                                                if (!(hotlist instanceof XmlNode)) continue;
                                                XmlNode hl = (XmlNode)hotlist;
                                                String hotListId = (String)hl.get("id");
                                                String hotListName = (String)hl.get("name[0]._value");
                                                String column1 = (String)hl.get("column1[0]._value");
                                                String column2 = (String)hl.get("column2[0]._value");
                                                // Id and name are required; column headings may be
                                                // null.
                                                if ((hotListId != null) && (hotListName != null))
                                                {
                                                    HotList newHotList = new HotList(hotListId, aDatasetId, hotListName, column1, column2);

                                                    HotList newHotList2 = newHotList;
                                                    HotListData.DataSet aDataSet = currentSet;
                                                    // Keyed by hot list id, so a repeated id replaces
                                                    // the earlier entry but keeps the first entry's
                                                    // position in the LinkedHashMap.
                                                    if (newHotList2 != null) aDataSet.hotlists.put(newHotList2.getId(), newHotList2);
                                                }
                                            }
                                        }
                                    }
                                    catch (HotlistException e)
                                    {
                                        LOG.error("", e);
                                    }
                                    // Repeated dataset ids replace the earlier entry.
                                    dataSets.put(currentSet.id, currentSet);
                                }
                            }
                        }
                        // Status becomes 2 before notifyLoaded, so listeners that query
                        // getDownloadStatus see the loaded state.
                        downloadStatus = 2;
                        notifyLoaded();
                    }
                    catch (HotlistException e)
                    {
                        LOG.error("", e);
                        notifyError(e.getMessage());
                        // Back to 0, so the next tick or refresh call tries again.
                        downloadStatus = 0;
                    }
                }
            }).start();
        }
        if (downloadStatus == 1) return true;
        return false;
    }

    /**
     * Starts a fetch thread only when forced or stale and not already downloading. The result is
     * the list's downloading flag, which is set just above before the thread starts. Success
     * notifications come from fetchData; failures notify here.
     */
    public final boolean refreshHotList(final HotList hotList, boolean forceDownload)
    {
        if (((forceDownload) || (hotList.isRefreshNeeded())) && (!hotList.isDownloading()))
        {
            hotList.setDownloading(true);
            new Thread()
            {
                public final void run()
                {
                    try
                    {
                        fetchData(hotList);
                    }
                    catch (HotlistException e)
                    {
                        LOG.error("", e);
                        notifyHotListFailed(hotList);
                    }
                }
            }.start();
        }
        return hotList.isDownloading();
    }

    public final Collection getDataSets()
    {
        return dataSets.values();
    }

    /**
     * Builds a fresh tree on each call: an unlabelled root, one child per dataset in catalog
     * order, and one leaf per hot list. The nodes display the DataSet and HotList names through
     * toString.
     */
    public final DefaultMutableTreeNode buildTree()
    {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
        for (Iterator iterator = dataSets.values().iterator(); iterator.hasNext(); )
        {
            DataSet dataSet = (DataSet)iterator.next();

            DefaultMutableTreeNode node = new DefaultMutableTreeNode(dataSet);
            root.add(node);
            DataSet ds = dataSet;
            for (Iterator iterator2 = dataSet.hotlists.values().iterator(); iterator2.hasNext(); )
            {
                HotList hl = (HotList)iterator2.next();
                node.add(new DefaultMutableTreeNode(hl));
            }
        }
        return root;
    }

    /**
     * Depth-first search for a node whose HotList matches both ids. It returns the first match, or
     * null, including when treeNode is null.
     */
    public final DefaultMutableTreeNode findNode(DefaultMutableTreeNode treeNode, String datasetId, String hotListId)
    {
        if (treeNode != null)
        {
            Object userObject = treeNode.getUserObject();
            if ((userObject instanceof HotList) && (((HotList)userObject).getId().equals(hotListId)) && (((HotList)userObject).getDatasetId().equals(datasetId))) return treeNode;
            if ((!treeNode.isLeaf()) && (treeNode.getAllowsChildren()))
            {
                int count = treeNode.getChildCount();
                for (int c = 0; c < count; c++)
                {
                    DefaultMutableTreeNode node = findNode((DefaultMutableTreeNode)treeNode.getChildAt(c), datasetId, hotListId);

                    if (node != null) return node;
                }
            }
        }
        return null;
    }

    /**
     * Changes are queued on the Swing event thread, the same thread the notify methods iterate the
     * set on, and take effect only when the queued task runs.
     */
    public final void addListener(final HotListDataListener listener)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
                listeners.add(listener);
            }
        });
    }

    public final void removeListener(final HotListDataListener listener)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
                listeners.remove(listener);
            }
        });
    }

    /**
     * Each notify method posts one task that calls every listener registered at the time it runs.
     */
    public final void notifyLoaded()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
                {
                    HotListDataListener listener = (HotListDataListener)iterator.next();

                    listener.notifyLoaded();
                }
            }
        });
    }

    public final void notifyError(final String message)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
                {
                    HotListDataListener listener = (HotListDataListener)iterator.next();

                    listener.notifyError(message);
                }
            }
        });
    }

    public final void notifyHotListLoaded(final HotList hotList)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
                {
                    HotListDataListener listener = (HotListDataListener)iterator.next();

                    listener.notifyHotListLoaded(hotList);
                }
            }
        });
    }

    public final void notifyHotListFailed(final HotList hotList)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
                {
                    HotListDataListener listener = (HotListDataListener)iterator.next();

                    listener.notifyHotListFailed(hotList);
                }
            }
        });
    }

    /**
     * Tracked lists that are not in needed, or all of them when needed is null, have their items
     * cleared and are forgotten. Removals are collected first so the set is not modified while it
     * is being iterated. Clearing resets lastUpdated, so the next refresh reloads.
     */
    private void removeStaleHotLists(Set needed)
    {
        List toRemove = new ArrayList();
        for (Iterator iterator = downloadingLists.iterator(); iterator.hasNext(); )
        {
            HotList hotList = (HotList)iterator.next();

            if ((needed == null) || (!needed.contains(hotList)))
            {
                hotList.clearItems();
                toRemove.add(hotList);
            }
        }
        for (Iterator iterator = toRemove.iterator(); iterator.hasNext(); )
        {
            HotList hotList = (HotList)iterator.next();

            LOG.info("Removing Hot List - " + hotList);
            downloadingLists.remove(hotList);
        }
    }

    /**
     * Does nothing unless some listener is active. With status 0, startDownload starts the catalog
     * and returns true; with status 1 it returns true; in both cases this tick ends. With status 2
     * it returns false, and each active listener's shown list that is not downloading is
     * refetched. With no active listener and status 2, every tracked list is dropped.
     */
    public final void onTimerTick()
    {
        boolean doDownload = false;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
        {
            HotListDataListener listener = (HotListDataListener)iterator.next();

            if (listener.isActive())
            {
                doDownload = true;
                break;
            }
        }
        if ((doDownload) && (!startDownload()))
        {
            final HotListData self = this;

            final Set hotLists = new HashSet();
            for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
            {
                HotListDataListener listener = (HotListDataListener)iterator.next();

                if ((listener.isActive()) && (listener.getActiveHotList() != null) && (!listener.getActiveHotList().isDownloading()))
                {
                    hotLists.add(listener.getActiveHotList());
                }
            }
            // Lists that no active listener shows are cleared and forgotten before the new fetches
            // start.
            self.removeStaleHotLists(hotLists);
            if (!hotLists.isEmpty()) new Thread()
            {
                public final void run()
                {
                    for (Iterator iterator = hotLists.iterator(); iterator.hasNext(); )
                    {
                        HotList hl = (HotList)iterator.next();
                        // Checked before each list, so shutdown stops the loop between lists but
                        // not during a fetch.
                        if (shuttingDown) return;
                        try
                        {
                            // The flag is checked again because another fetch may have started
                            // since the set was built; notifyHotListLoaded is posted here whether
                            // or not the fetch ran.
                            if (!hl.isDownloading()) self.fetchData(hl);
                            self.notifyHotListLoaded(hl);
                        }
                        catch (HotlistException e)
                        {
                            LOG.error("", e);
                            self.notifyHotListFailed(hl);
                        }
                    }
                }
            }.start();
        }
        else if (downloadStatus == 2) removeStaleHotLists((Set)null);
    }

    /**
     * Holds the list's lock for the whole fetch, so getTopValues waits instead of reading partial
     * items. The list is added to downloadingLists so later ticks can drop it. The finally block
     * clears the downloading flag even when fetchXml throws, and the exception reaches the caller,
     * which reports the failure.
     */
    private void fetchData(HotList hotList)
            throws HotlistException
    {
        synchronized (hotList)
        {
            try
            {
                hotList.setDownloading(true);
                downloadingLists.add(hotList);

                LOG.info("Loading HotList - " + hotList.getName());
                XmlNode response = fetchXml(urlProvider.getHotlistUrl(hotList.getDatasetId(), hotList.getId()));

                Object itemsObject = response.get("item");
                // Items are replaced only when the response has an item list; otherwise the old
                // items stay.
                if ((itemsObject instanceof List))
                {
                    hotList.clearItems();
                    List items = (List)itemsObject;

                    int c = 0;
                    // Only items with both symbol and value count toward the cap of 100. For
                    // example, 150 valid items keep the first 100.
                    for (Iterator iterator = items.iterator(); (iterator.hasNext()) && (c < 100); )
                    {
                        Object item = iterator.next();

                        if (!(item instanceof XmlNode)) continue;

                        XmlNode itm = (XmlNode)item;
                        String symbol = (String)itm.get("symbol[0]._value");
                        String value = (String)itm.get("value[0]._value");
                        if ((symbol != null) && (value != null))
                        {
                            hotList.items.add(hotList.new Item(symbol, value));
                            c++;
                        }
                    }
                }
                // Stamped even when the response had no items, so isRefreshNeeded stays false for
                // the next 30000 ms.
                hotList.lastUpdated = System.currentTimeMillis();
                notifyHotListLoaded(hotList);
            }
            finally
            {
                hotList.setDownloading(false);
            }
        }
    }

    private static HotListData instance;
    private SynchronizedTimer timer = new SynchronizedTimer(1000L, 1);

    // 0 = not loaded, 1 = loading, 2 = loaded
    private int downloadStatus = 0;

    /**
     * Written only by shutdown and read by the tick fetch thread.
     */
    private boolean shuttingDown = false;

    private HotlistUrlProvider urlProvider = new HotlistUrlProvider();

    /**
     * Insertion order keeps the catalog order for buildTree and getDataSets.
     */
    private Map dataSets = new LinkedHashMap();
    /**
     * Every list passed to fetchData is added here and stays until removeStaleHotLists drops it.
     */
    private Set downloadingLists = new HashSet();

    private Set listeners = new HashSet();

    /**
     * True between the first getInstance and shutdown.
     */
    public static boolean isInitialized()
    {
        if (instance != null) return true;
        return false;
    }

    /**
     * One dataset with its hot lists keyed by id in catalog order. id and hotlists are
     * package-private so startDownload fills them directly.
     */
    public final class DataSet
    {
        String id;
        private String name;
        Map hotlists = new LinkedHashMap();

        public DataSet(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public final String toString()
        {
            return name;
        }

        public final String getId()
        {
            return id;
        }

        public final String getName()
        {
            return name;
        }

        public final Collection getHotlists()
        {
            return hotlists.values();
        }
    }
}
