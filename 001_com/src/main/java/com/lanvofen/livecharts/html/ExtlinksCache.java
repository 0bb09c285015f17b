package com.lanvofen.livecharts.html;

import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.LRUCache;

import java.util.HashSet;
import java.util.Set;

/**
 * Caches on demand all extlinks links. Once we get an http address for an extended url,
 * this simply will keep it in a cache.
 */
public class ExtlinksCache {

    private static final Logger logger = Logger.getLogger(ExtlinksCache.class);

    /**
     * Maps a template address to its resolved target and keeps at most 32 entries.
     */
    private static final LRUCache cache = new LRUCache(32);
    /**
     * Holds the keys that are being fetched now. It is also the monitor for wait and notify.
     */
    private static final Set pendingUrls = new HashSet();

    /**
     * Gets the http address of the target of an extended link. Uses caching
     *
     * @param templateUrl template that points to extended link
     * @return target url the link points to, or null on error
     */
    public static String getTargetUrl(String templateUrl) {
        String targetUrl = null;
        try {
            String key = templateUrl;
            targetUrl = (String) cache.get(key);
            if (targetUrl == null) {
                // another thread may already be fetching this url; wait for it to finish
                synchronized (pendingUrls) {
                    if (pendingUrls.contains(key)) {
                        while (pendingUrls.contains(key)) {
                            pendingUrls.wait();
                        }
                        targetUrl = (String) cache.get(key);
                    } else {
                        pendingUrls.add(key);
                    }
                }
                if (targetUrl == null) {
                    logger.trace("templateUrl = " + templateUrl);
                    String fullUrl = LCUtil.buildStateUrl(templateUrl, null);
                    logger.trace("fullUrl = " + fullUrl);
                    StringBuffer buffer = CommonUtils.fetchUrlContent(fullUrl);
                    // The target is the text between the first '>' and the first "</". For
                    // example, "<u>a?x=1&amp;y=2</u>" gives "a?x=1&y=2". A response without these
                    // markers makes substring throw.
                    int indexOf = buffer.indexOf(">");
                    int lastIndexOf = buffer.indexOf("</");
                    targetUrl = buffer.substring(indexOf + 1, lastIndexOf).replaceAll("&amp;", "&").trim();
                    targetUrl = targetUrl.replaceAll(" ", "%20");
                    logger.trace("targetUrl = " + targetUrl);
                    cache.put(key, targetUrl);
                    synchronized (pendingUrls) {
                        pendingUrls.remove(key);
                        pendingUrls.notifyAll();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error while getting link from ExtlinksCache: " + templateUrl);
            synchronized (pendingUrls) {
                String key = templateUrl;
                if (pendingUrls.contains(key)) {
                    pendingUrls.remove(key);
                    pendingUrls.notifyAll();
                }
            }
            targetUrl = null;
        }
        return targetUrl;
    }

}
