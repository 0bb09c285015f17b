/*
 * Keeps the most-recent-first list of up to 15 research URLs in one static list. It stores the
 * list in session properties as rsrchhist.count plus entries rsrchhist0, rsrchhist1 and so on, and
 * reads it back from them.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BrowserUtil {
    private static List history = new ArrayList();

    public static void addResearchHistory(String url) {
        // Removing the URL first means a repeated URL moves to the front instead of appearing
        // twice. The loop then drops the oldest entries beyond 15.
        history.remove(url);
        history.add(0, url);
        while (history.size() > 15) {
            history.remove(history.size() - 1);
        }
    }

    public static String[] getResearchHistory() {
        return (String[]) history.toArray(new String[history.size()]);
    }

    public static LCSessionProperties getProperties() {
        LCSessionProperties properties = new LCSessionProperties();
        properties.setInt("rsrchhist.count", history.size());
        int i = 0;
        for (Iterator iterator = history.iterator(); iterator.hasNext(); i++) {
            properties.setProperty("rsrchhist" + i, (String) iterator.next());
        }
        return properties;
    }

    /**
     * Clears the list before reading, skips empty entries and treats a missing count as zero.
     */
    public static void setProperties(LCSessionProperties properties) {
        history.clear();
        int count = properties.getInt("rsrchhist.count", 0);
        for (int i = 0; i < count; i++) {
            String rsrchhist = properties.getProperty("rsrchhist" + i);
            if (!CommonUtils.isEmpty((Object) rsrchhist)) {
                history.add(rsrchhist);
            }
        }
    }
}
