package com.lanvofen.livecharts.webfeed;

import com.lanvofen.livecharts.runtime.LocalFileManager;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The one store of web feeds: the category and feed tree shared by all web feed pads, the read and
 * unread counts, the fetching state and the open pads. The tree is kept in the session
 * properties under "global.webfeed."; the items of each feed are kept in local files keyed by the
 * md5 of the feed's URL (the item list) and of the item's id (the item's content).
 */
public final class WebFeedManager {
    private static final Logger logger = Logger.getLogger(WebFeedManager.class);
    private static final LanguageManager languageManager = LanguageManager.getInstance();
    private static final String PREFIX = "global.webfeed.";
    /** Feeds that are due are looked for once a minute while a pad is open. */
    private static final int CHECK_INTERVAL = 60 * 1000;

    private static WebFeedManager instance;

    private final FeedTreeNode root = new FeedTreeNode(new WebFeedCategory(rootName()));
    private final DefaultTreeModel model = new DefaultTreeModel(root);
    private final List pads = new ArrayList();
    private int fetchCount = 0;
    private boolean loaded = false;
    private Timer refreshTimer;

    private WebFeedManager() {
    }

    public static synchronized WebFeedManager getInstance() {
        if (instance == null) {
            instance = new WebFeedManager();
        }
        return instance;
    }

    private static String rootName() {
        return languageManager.getText("comp.webfeed.allfeeds");
    }

    public DefaultTreeModel getModel() {
        return model;
    }

    // ---- tree

    /**
     * The category a new node goes into: the selected category, the parent of a selected feed, or
     * the root when nothing is selected.
     */
    private static FeedTreeNode targetCategory(TreePath path) {
        FeedTreeNode node = (path == null) ? getInstance().root : (FeedTreeNode) path.getLastPathComponent();
        return node.isLeaf() ? (FeedTreeNode) node.getParent() : node;
    }

    /**
     * A category name is free when it is not empty and no category in the target category has it
     * (ignoring case).
     */
    public static boolean isNameAvailable(String name, TreePath path) {
        if (CommonUtils.isEmpty(name)) {
            return false;
        }
        FeedTreeNode parent = targetCategory(path);
        for (Enumeration en = parent.children(); en.hasMoreElements();) {
            FeedTreeNode child = (FeedTreeNode) en.nextElement();
            if (!child.isLeaf() && child.getName().equalsIgnoreCase(name)) {
                return false;
            }
        }
        return true;
    }

    public static void addCategory(WebFeedCategory category, FeedTree feedTree, TreePath path) {
        WebFeedManager manager = getInstance();
        FeedTreeNode parent = targetCategory(path);
        FeedTreeNode node = new FeedTreeNode(category);
        manager.model.insertNodeInto(node, parent, parent.getChildCount());
        manager.model.nodeStructureChanged(parent);
        feedTree.restoreExpansion();
        feedTree.revealPath(new TreePath(node.getPath()));
    }

    /**
     * Adds the feed to the target category, shows it and fetches its items.
     */
    public void addFeed(WebFeed feed, FeedTree feedTree, TreePath path) {
        FeedTreeNode parent = targetCategory(path);
        FeedTreeNode node = new FeedTreeNode(feed);
        model.insertNodeInto(node, parent, parent.getChildCount());
        model.nodeStructureChanged(parent);
        feedTree.restoreExpansion();
        feedTree.revealPath(new TreePath(node.getPath()));
        new FeedThread(feed).start();
    }

    /**
     * Removes the node with its feeds and their stored items.
     */
    public void removeNode(FeedTreeNode node) {
        FeedTreeNode parent = (FeedTreeNode) node.getParent();
        if (parent == null) {
            return;
        }
        for (Iterator it = getFeeds(node).iterator(); it.hasNext();) {
            deleteStore((WebFeed) it.next());
        }
        model.removeNodeFromParent(node);
        updateUnreadUpwards(parent);
        refreshPads();
    }

    public boolean hasFeed(String url) {
        WebFeed probe = new WebFeed();
        probe.setUrl(url);
        return findFeedByUrl(probe.getUrl()) != null;
    }

    private WebFeed findFeedByUrl(String url) {
        for (Iterator it = getFeeds(root).iterator(); it.hasNext();) {
            WebFeed feed = (WebFeed) it.next();
            if (feed.getUrl().equals(url)) {
                return feed;
            }
        }
        return null;
    }

    /**
     * The feeds of every leaf under the node, the node included, in depth-first order.
     */
    private static List getFeeds(FeedTreeNode node) {
        List feeds = new ArrayList();
        for (Enumeration en = node.depthFirstEnumeration(); en.hasMoreElements();) {
            FeedTreeNode n = (FeedTreeNode) en.nextElement();
            if (n.isLeaf()) {
                feeds.add(n.getUserObject());
            }
        }
        return feeds;
    }

    private FeedTreeNode findNode(WebFeed feed) {
        for (Enumeration en = root.depthFirstEnumeration(); en.hasMoreElements();) {
            FeedTreeNode n = (FeedTreeNode) en.nextElement();
            if (n.isLeaf() && n.getUserObject() == feed) {
                return n;
            }
        }
        return null;
    }

    /**
     * The items of all feeds under the node.
     */
    public List getAllItems(FeedTreeNode node) {
        List items = new ArrayList();
        for (Iterator it = getFeeds(node).iterator(); it.hasNext();) {
            WebFeed feed = (WebFeed) it.next();
            synchronized (feed) {
                items.addAll(feed.getItems());
            }
        }
        return items;
    }

    public WebFeed getFeedOf(WebFeedItem item) {
        for (Iterator it = getFeeds(root).iterator(); it.hasNext();) {
            WebFeed feed = (WebFeed) it.next();
            if (feed.getMd5() != null && feed.getMd5().equals(item.getWebFeedMd5())) {
                return feed;
            }
        }
        return null;
    }

    // ---- read and unread

    public void markItemRead(WebFeedItem item) {
        item.setRead(true);
    }

    /**
     * Marks every item of the feeds under the node read and recounts.
     */
    public void markNodeRead(FeedTreeNode node) {
        for (Iterator it = getFeeds(node).iterator(); it.hasNext();) {
            WebFeed feed = (WebFeed) it.next();
            synchronized (feed) {
                for (Iterator items = feed.getItems().iterator(); items.hasNext();) {
                    ((WebFeedItem) items.next()).setRead(true);
                }
            }
        }
        recount(node);
        updateUnreadUpwards(node);
        refreshPads();
    }

    /** Sets the unread counts of the node and everything below it; returns the node's count. */
    private int recount(FeedTreeNode node) {
        int count = 0;
        if (node.isLeaf()) {
            count = ((WebFeed) node.getUserObject()).countUnread();
        } else {
            for (Enumeration en = node.children(); en.hasMoreElements();) {
                count += recount((FeedTreeNode) en.nextElement());
            }
        }
        node.setNumUnread(count);
        return count;
    }

    /**
     * Recounts the node from its feed or children, then each of its ancestors up to the root.
     */
    public void updateUnreadUpwards(FeedTreeNode node) {
        for (FeedTreeNode n = node; n != null; n = (FeedTreeNode) n.getParent()) {
            if (n.isLeaf()) {
                n.setNumUnread(((WebFeed) n.getUserObject()).countUnread());
            } else {
                int count = 0;
                for (Enumeration en = n.children(); en.hasMoreElements();) {
                    count += ((FeedTreeNode) en.nextElement()).getNumUnread();
                }
                n.setNumUnread(count);
            }
            model.nodeChanged(n);
        }
    }

    public void updateUnreadCount(WebFeed feed) {
        FeedTreeNode node = (feed == null) ? null : findNode(feed);
        if (node != null) {
            updateUnreadUpwards(node);
        }
    }

    /**
     * Repaints the row in the item table of every open pad.
     */
    public void updateRow(int row) {
        for (Iterator it = new ArrayList(pads).iterator(); it.hasNext();) {
            WebFeedTable table = ((WebFeedPad) it.next()).getWebFeedPanel().getWebFeedTable();
            if (row >= 0 && row < table.getModel().getRowCount()) {
                ((WebFeedTableModel) table.getModel()).fireTableRowsUpdated(row, row);
            }
        }
    }

    // ---- fetching

    public static void refreshNode(FeedTreeNode node) {
        new FeedThread(node).start();
    }

    public synchronized boolean isRefreshInProgress() {
        return fetchCount > 0;
    }

    public void beginFetch() {
        synchronized (this) {
            fetchCount++;
        }
        setPadsLoading();
    }

    public void endFetch() {
        synchronized (this) {
            fetchCount--;
        }
        setPadsLoading();
    }

    private void setPadsLoading() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                boolean loading = isRefreshInProgress();
                for (Iterator it = new ArrayList(pads).iterator(); it.hasNext();) {
                    ((WebFeedPad) it.next()).setLoading(loading);
                }
            }
        });
    }

    /**
     * Stores a newly fetched item with its feed; its content goes to the item store.
     */
    public void saveItem(WebFeed feed, WebFeedItem item) {
        item.setWebFeedMd5(feed.getMd5());
        File dir = storeFolder(feed);
        if (dir != null && item.getContent() != null) {
            try {
                OutputStream out = new FileOutputStream(new File(dir, item.getMd5()));
                try {
                    out.write(item.getContent().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                logger.warn("Cannot store item " + item.getId(), e);
            }
        }
        feed.addItem(item);
    }

    /**
     * The item's content from the item store, or the content it was fetched with when the store
     * has none. Reading the store may be refused with an AccessControlException.
     */
    public String readItemContent(WebFeedItem item) {
        WebFeed feed = getFeedOf(item);
        File dir = (feed == null) ? null : storeFolder(feed);
        File file = (dir == null) ? null : new File(dir, item.getMd5());
        if (file != null && file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                logger.warn("Cannot read item " + item.getId(), e);
            }
        }
        return item.getContent();
    }

    /**
     * Called from a fetch thread when a feed got new items: recounts it and refreshes the pads.
     */
    public void refreshFeedAsync(final WebFeed feed) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateUnreadCount(feed);
                refreshPads();
            }
        });
    }

    private void refreshPads() {
        for (Iterator it = new ArrayList(pads).iterator(); it.hasNext();) {
            WebFeedPad pad = (WebFeedPad) it.next();
            pad.getWebFeedPanel().updateItemsFromSelection(false);
            pad.refreshTreeButton();
        }
    }

    // ---- pads

    /**
     * The first open pad starts the refresh of due feeds, at once and then every minute.
     */
    public void addPad(WebFeedPad pad) {
        if (!pads.contains(pad)) {
            pads.add(pad);
        }
        if (refreshTimer == null) {
            refreshTimer = new Timer(CHECK_INTERVAL, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new FeedThread().start();
                }
            });
            refreshTimer.setInitialDelay(0);
            refreshTimer.start();
        }
    }

    public void removePad(WebFeedPad pad) {
        pads.remove(pad);
    }

    /**
     * When the last pad is gone, feeds are no longer refreshed.
     */
    public void releasePad(WebFeedPad pad) {
        pads.remove(pad);
        if (pads.isEmpty() && refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
    }

    // ---- persistence

    /**
     * Builds the tree from the session properties, once; later calls keep the live tree.
     */
    public void load(LCSessionProperties props) {
        if (!loaded) {
            reload(props);
        }
    }

    /**
     * Rebuilds the tree from the session properties (for example after a change of language,
     * which renames the root). Each node i has global.webfeed.i.parent (the index of its
     * category, -1 for the root), .name, and for a feed .url, .refresh (minutes) and .history
     * (days).
     */
    public void reload(LCSessionProperties props) {
        LCSessionProperties sub = props.getSubProperties(PREFIX);
        root.removeAllChildren();
        root.setUserObject(new WebFeedCategory(rootName()));
        int count = sub.getInt("count", 0);
        FeedTreeNode[] nodes = new FeedTreeNode[count];
        for (int i = 0; i < count; i++) {
            String base = i + ".";
            int parentIndex = sub.getInt(base + "parent", -1);
            FeedTreeNode parent = (parentIndex >= 0 && parentIndex < i && nodes[parentIndex] != null) ? nodes[parentIndex] : root;
            String name = sub.getProperty(base + "name", "");
            String url = sub.getProperty(base + "url");
            if (url == null) {
                nodes[i] = new FeedTreeNode(new WebFeedCategory(name));
            } else {
                WebFeed feed = new WebFeed();
                feed.setName(name);
                feed.setUrl(url);
                feed.setRefreshRate(sub.getInt(base + "refresh", 15));
                feed.setHistory(sub.getInt(base + "history", 7));
                feed.setItems(loadItems(feed));
                nodes[i] = new FeedTreeNode(feed);
            }
            // add goes through FeedTreeNode.insert, which keeps the children sorted
            parent.add(nodes[i]);
        }
        recount(root);
        model.nodeStructureChanged(root);
        loaded = true;
    }

    /**
     * Writes the tree into the properties and the item lists into the item store.
     */
    public void save(LCSessionProperties result) {
        Properties props = new Properties();
        List order = new ArrayList();
        for (Enumeration en = root.preorderEnumeration(); en.hasMoreElements();) {
            order.add(en.nextElement());
        }
        order.remove(root);
        props.setProperty("count", String.valueOf(order.size()));
        for (int i = 0; i < order.size(); i++) {
            FeedTreeNode node = (FeedTreeNode) order.get(i);
            String base = i + ".";
            props.setProperty(base + "parent", String.valueOf(order.indexOf(node.getParent())));
            props.setProperty(base + "name", node.getName());
            if (node.isLeaf()) {
                WebFeed feed = (WebFeed) node.getUserObject();
                // the text as set keeps the hash, and with it the item store, of the feed
                props.setProperty(base + "url", feed.getStoredUrl());
                props.setProperty(base + "refresh", String.valueOf(feed.getRefreshRate()));
                props.setProperty(base + "history", String.valueOf(feed.getHistory()));
                saveItems(feed);
            }
        }
        result.addAllWithPrefix(props, PREFIX);
    }

    // ---- item store

    private static File storeFolder(WebFeed feed) {
        try {
            File dir = new File(new File(LocalFileManager.getWorkspacesFolder().getParentFile(), "webfeeds"), feed.getMd5());
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            return dir;
        } catch (SecurityException e) {
            logger.warn("No access to the web feed store", e);
            return null;
        }
    }

    private static void saveItems(WebFeed feed) {
        File dir = storeFolder(feed);
        if (dir != null) {
            synchronized (feed) {
                LocalFileManager.saveObject(new File(dir, "items"), new ArrayList(feed.getItems()));
            }
        }
    }

    private static List loadItems(WebFeed feed) {
        File dir = storeFolder(feed);
        File file = (dir == null) ? null : new File(dir, "items");
        if (file != null && file.isFile()) {
            try {
                return (List) LocalFileManager.loadObject(file);
            } catch (IOException e) {
                logger.warn("Cannot read the items of " + feed.getUrl(), e);
            }
        }
        return new ArrayList();
    }

    private static void deleteStore(WebFeed feed) {
        File dir = storeFolder(feed);
        File[] files = (dir == null) ? null : dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
            dir.delete();
        }
    }
}
