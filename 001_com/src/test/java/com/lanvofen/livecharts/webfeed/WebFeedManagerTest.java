/*
 * Drives the WebFeedManager from getInstance through the feed tree it builds from global.webfeed.N
 * session properties. It also covers the items stored per feed under the local files folder and
 * the unread counts that add up from feeds to categories and the root. LocalFileManager is pointed
 * at a new temp folder before items are saved or a feed is fetched. The fetch test runs a
 * FeedThread on the test thread against a local file. The dialog test drives a FeedDialog on the
 * event thread and checks that a URL already used by another feed is refused.
 */
package com.lanvofen.livecharts.webfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvofen.livecharts.runtime.LocalFileManager;
import com.lanvofen.util.struct.LCSessionProperties;

import com.lanvofen.livecharts.dialogs.AlertDialog;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The feed store: the tree kept in the session properties, items kept per feed, unread counts, and
 * a refresh of a feed by the feed thread.
 */
public class WebFeedManagerTest {

    @Test
    public void savesAndReloadsTreeItemsAndUnreadCounts() throws Exception {
        LCSessionProperties local = new LCSessionProperties();
        local.setProperty("localfiles.folder", Files.createTempDirectory("webfeeds").toString());
        // Saved items go under localfiles.folder, so each run writes into its own empty temp
        // folder.
        LocalFileManager.initialize(local);

        LCSessionProperties props = new LCSessionProperties();
        // Entries 0 to 2 are read. A parent of -1 puts a node under the root, while parent 0 nests
        // Wire under Markets.
        props.setProperty("global.webfeed.count", "3");
        props.setProperty("global.webfeed.0.parent", "-1");
        props.setProperty("global.webfeed.0.name", "Markets");
        props.setProperty("global.webfeed.1.parent", "0");
        props.setProperty("global.webfeed.1.name", "Wire");
        props.setProperty("global.webfeed.1.url", "127.0.0.1/wire.xml");
        props.setProperty("global.webfeed.1.refresh", "5");
        props.setProperty("global.webfeed.1.history", "3");
        props.setProperty("global.webfeed.2.parent", "-1");
        props.setProperty("global.webfeed.2.name", "Blog");
        props.setProperty("global.webfeed.2.url", "http://127.0.0.1/blog.xml");

        WebFeedManager manager = WebFeedManager.getInstance();
        manager.reload(props);
        FeedTreeNode root = (FeedTreeNode) manager.getModel().getRoot();
        // categories sort before feeds
        FeedTreeNode markets = (FeedTreeNode) root.getChildAt(0);
        // Markets comes first although Blog sorts before it by name, because categories sort
        // before feeds.
        FeedTreeNode wireNode = (FeedTreeNode) markets.getChildAt(0);
        WebFeed wire = (WebFeed) wireNode.getUserObject();
        assertEquals("Markets", markets.getName());
        assertEquals("http://127.0.0.1/wire.xml", wire.getUrl());
        assertEquals(5, wire.getRefreshRate());
        assertTrue(manager.hasFeed("http://127.0.0.1/blog.xml"));

        WebFeedItem item = new WebFeedItem("id-1", "http://127.0.0.1/wire/1", "Merger", "<p>Agreed</p>", new Date(), "wire", "");
        manager.saveItem(wire, item);
        manager.saveItem(wire, new WebFeedItem("id-2", "http://127.0.0.1/wire/2", "Split", "", new Date(), "", ""));
        // Counts are recomputed only on request: two unread items give 2 on the feed, on Markets
        // and on the root.
        manager.updateUnreadCount(wire);
        assertSame(wire, manager.getFeedOf(item));
        assertEquals(2, root.getNumUnread());
        assertEquals("<p>Agreed</p>", manager.readItemContent(item));

        // One of the two items is read, so recounting leaves 1 on Markets.
        manager.markItemRead(item);
        manager.updateUnreadCount(wire);
        assertEquals(1, markets.getNumUnread());

        LCSessionProperties saved = new LCSessionProperties();
        // Saving into a fresh property set and reloading from it checks the round trip. The items
        // and their read flags come back as well.
        manager.save(saved);
        manager.reload(saved);
        root = (FeedTreeNode) manager.getModel().getRoot();
        // The root holds Markets and Blog.
        assertEquals(2, root.getChildCount());
        wire = (WebFeed) ((FeedTreeNode) ((FeedTreeNode) root.getChildAt(0)).getChildAt(0)).getUserObject();
        assertEquals(2, wire.getItems().size());
        assertEquals(1, root.getNumUnread());

        // Marking the root read clears the count with no separate updateUnreadCount call.
        manager.markNodeRead(root);
        assertEquals(0, root.getNumUnread());
    }

    @Test
    public void refreshSkipsAnItemWithoutLinkOrGuidAndEndsTheFetch() throws Exception {
        LCSessionProperties local = new LCSessionProperties();
        local.setProperty("localfiles.folder", Files.createTempDirectory("webfeeds").toString());
        LocalFileManager.initialize(local);
        File xml = Files.createTempFile("feed", ".xml").toFile();
        // The first item has neither link nor guid; the second has a link.
        Files.write(xml.toPath(), ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Wire</title>"
                + "<item><title>Notice</title><description>No link</description></item>"
                + "<item><title>Rates</title><link>http://127.0.0.1/wire/1</link></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        WebFeed feed = new WebFeed();
        // A file URI lets the fetch read the temp file without a network.
        feed.setUrl(xml.toPath().toUri().toString());
        feed.setHistory(3);

        // Calling run directly does the whole fetch on the test thread before the assertions.
        new FeedThread(feed).run();

        // The skipped item must not leave the feed's or the manager's refresh flag set.
        assertFalse(feed.isRefreshInProgress());
        assertFalse(WebFeedManager.getInstance().isRefreshInProgress());
        assertEquals(1, feed.getItems().size());
    }

    @Test
    public void editRefusesTheUrlOfAnotherFeed() throws Exception {
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("global.webfeed.count", "2");
        props.setProperty("global.webfeed.0.parent", "-1");
        props.setProperty("global.webfeed.0.name", "Wire");
        props.setProperty("global.webfeed.0.url", "http://127.0.0.1/wire.xml");
        props.setProperty("global.webfeed.1.parent", "-1");
        props.setProperty("global.webfeed.1.name", "Blog");
        props.setProperty("global.webfeed.1.url", "http://127.0.0.1/blog.xml");
        WebFeedManager manager = WebFeedManager.getInstance();
        manager.reload(props);
        FeedTreeNode root = (FeedTreeNode) manager.getModel().getRoot();
        // feeds sort by name
        FeedTreeNode blog = (FeedTreeNode) root.getChildAt(0);
        // A one-element array lets the event-thread lambda hand the dialog back to the test
        // thread.
        FeedDialog[] dialog = new FeedDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new FeedDialog(new FeedTree(null, manager.getModel(), new WebFeedProperties()));
            dialog[0].setEditedNodePath(new TreePath(blog.getPath()));
        });
        // urlField is private, so reflection sets Wire's URL into Blog's edit form.
        java.lang.reflect.Field urlField = FeedDialog.class.getDeclaredField("urlField");
        urlField.setAccessible(true);
        ((JTextField) urlField.get(dialog[0])).setText("http://127.0.0.1/wire.xml");

        // OK shows the error dialog; it is closed once it appears
        SwingUtilities.invokeLater(() -> dialog[0].onConfirm());
        boolean errorShown = false;
        // The loop polls every 100 ms, at most 50 times (about 5 seconds), and stops once an alert
        // is showing.
        for (int i = 0; i < 50 && !errorShown; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof AlertDialog && w.isShowing()) {
                    errorShown = true;
                    SwingUtilities.invokeLater(() -> w.setVisible(false));
                }
        }
        // An empty invokeAndWait waits until the hide queued above has run.
        SwingUtilities.invokeAndWait(() -> {});

        assertTrue(errorShown);
        // The tree is unchanged: two feeds, with Blog keeping its own URL.
        assertEquals(2, root.getChildCount());
        assertEquals("http://127.0.0.1/blog.xml", ((WebFeed) ((FeedTreeNode) root.getChildAt(0)).getUserObject()).getUrl());
    }
}
