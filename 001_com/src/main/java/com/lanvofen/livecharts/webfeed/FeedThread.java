/*
 * Fetches web feeds on its own thread and stores newly seen items through the shared
 * WebFeedManager. The constructor picks the scope. With no argument it covers every feed under the
 * model's root that reports it is due. A category node covers every feed beneath it regardless of
 * timing, and a leaf node or a WebFeed covers just that feed. run brackets the work with
 * beginFetch and endFetch, the latter in a finally block so it runs even if a refresh throws. Each
 * feed is parsed with SAX and its items are keyed and filtered by age. The feed is then refreshed
 * asynchronously when unseen items appeared.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.livecharts.webfeed.parser.FeedData;
import com.lanvofen.livecharts.webfeed.parser.FeedItem;
import com.lanvofen.livecharts.webfeed.parser.FeedSaxHandler;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class FeedThread extends Thread {
    private static final Logger logger = Logger.getLogger(FeedThread.class);
    private static final WebFeedManager feedManager = WebFeedManager.getInstance();

    /**
     * Either feed is set for a single refresh or treeNode is set for a subtree; refreshAll is true
     * only for a subtree chosen through a category node.
     */
    private FeedTreeNode treeNode;
    private WebFeed feed;
    private boolean refreshAll;

    public FeedThread() {
        treeNode = (FeedTreeNode) feedManager.getModel().getRoot();
    }

    public FeedThread(FeedTreeNode node) {
        if (node.isLeaf()) {
            WebFeed newFeed = (WebFeed) node.getUserObject();
            feed = newFeed;
        } else {
            treeNode = node;
            refreshAll = true;
        }
    }

    public FeedThread(WebFeed feed) {
        this.feed = feed;
    }

    @Override
    public void run() {
        feedManager.beginFetch();
        try {
        // feed is null only when a subtree was chosen; the loop variable below shadows this field.
        if (feed == null) {
            TreeModel treeModel = feedManager.getModel();
            if (treeModel != null) {
                List<WebFeed> feedList = getFeeds(treeNode, treeModel);
                for (WebFeed feed : feedList) {
                    if (refreshAll || feed.isRefreshTime()) {
                        refreshFeed(feed);
                    }
                }
            }
        } else {
            refreshFeed(feed);
        }
        } finally {
            feedManager.endFetch();
        }
    }

    /**
     * Any failure, whether in the URL, the connection or the parse, is logged and turned into
     * null, which refreshFeed treats as nothing fetched.
     */
    private static FeedData fetchData(String urlStr) {
        try {
            SAXParserFactory saxf = SAXParserFactory.newInstance();
            saxf.setNamespaceAware(true);
            // feeds come from arbitrary servers, so external entities are not resolved
            saxf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = saxf.newSAXParser();

            FeedSaxHandler feedHandler = new FeedSaxHandler();

            // Characters above 127 are percent-encoded one at a time as UTF-8, so é becomes
            // %C3%A9, while ASCII characters, including the URL's own punctuation, are copied
            // unchanged.
            final StringBuilder url = new StringBuilder();
            for (char ch : urlStr.toCharArray()) {
                if (ch <= 127) {
                    url.append(ch);
                } else {
                    url.append(URLEncoder.encode("" + ch, "utf-8"));
                }
            }

            URL feedUrl = new URL(url.toString());
            URLConnection con = feedUrl.openConnection();
            // Caching is turned off so each refresh reads the server's current document.
            con.setUseCaches(false);
            sp.parse(new InputSource(con.getInputStream()), feedHandler);

            return feedHandler.getFeedData();
        } catch (Exception e) {
            logger.warn("Error while fetching data from " + urlStr, e);
            return null;
        }
    }

    private void refreshFeed(WebFeed feed) {
        // A feed already marked in progress is skipped. The flag is cleared at the end whether or
        // not the fetch worked, but lastUpdateTime moves only when data came back.
        if (!feed.isRefreshInProgress()) {
            feed.setRefreshInProgress(true);
            String url = feed.getUrl();
            FeedData fd = fetchData(url);
            if (fd != null) {
                boolean newItems = false;
                List<FeedItem> items = fd.getFeedItems();
                for (FeedItem item : items) {
                    // The item's key is its link. If the link is empty, the guid is used instead,
                    // and it also becomes the link when it starts with http. Items left with no
                    // key are skipped, as are keys the feed already has.
                    String link = item.getLink();
                    String guid = link;
                    if (CommonUtils.isEmpty(link)) {
                        guid = item.getGuid();
                        if (guid != null && guid.startsWith("http")) {
                            link = guid;
                        }
                    }
                    if (guid != null && !feed.hasItem(guid)) {
                        newItems = true;
                        String title = item.getTitle();
                        // Untitled items are shown as ~ followed by their key.
                        String title2 = CommonUtils.isEmpty(title) ? ("~ " + guid) : title;
                        String description = item.getDescription();
                        if (description == null) {
                            description = "";
                        }
                        Date date = item.getPubDate();
                        if (date == null) {
                            // An item without a date is stamped with the current time, so its age
                            // is about zero.
                            date = new Date();
                        }
                        // With history 10, addDiff is 10 × 86,400,000 = 864,000,000 ms, and only
                        // items at most that old are saved.
                        long diff = System.currentTimeMillis() - date.getTime();
                        long addDiff = feed.getHistory() * 24 * 60 * 60 * 1000L;
                        if (diff <= addDiff) {
                            String author = item.getAuthor();
                            if (author == null) {
                                author = "";
                            }
                            // Categories are copied into a new list before sorting, then joined
                            // alphabetically with commas.
                            List<String> catList = new ArrayList<>(item.getCategories());
                            Collections.sort(catList);
                            String categories = CommonUtils.join(catList, ", ");
                            WebFeedItem newFeedItem = new WebFeedItem(guid, link, title2, description, date, author, categories);
                            feedManager.saveItem(feed, newFeedItem);
                        }
                    }
                }
                feed.setLastUpdateTime(System.currentTimeMillis());
                // newItems was set for every unseen key, including keys the age check did not
                // save.
                if (newItems) {
                    feedManager.refreshFeedAsync(feed);
                }
            }
            feed.setRefreshInProgress(false);
        }
    }

    /**
     * Walks the subtree depth-first, the starting node included, and keeps the WebFeed of each
     * node the model reports as a leaf, so categories are left out.
     */
    private static List<WebFeed> getFeeds(FeedTreeNode node, final TreeModel model) {
        @SuppressWarnings("unchecked")
        Enumeration<FeedTreeNode> en = (Enumeration) node.depthFirstEnumeration();
        List<WebFeed> result = new ArrayList<>();
        while (en.hasMoreElements()) {
            FeedTreeNode currentNode = en.nextElement();
            if (model.isLeaf(currentNode)) {
                WebFeed feed = (WebFeed) currentNode.getUserObject();
                result.add(feed);
            }
        }

        return result;
    }
}
