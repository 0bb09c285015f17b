/*
 * Loads a symbol list in two stages. requestSymbolList fetches the reply on a new background
 * thread and hands it to answer on the event thread. answer turns the reply into a list of symbols
 * or an error message for the listener. Each request ends in one listener call. The provider keeps
 * no state between requests, so the one shared instance serves every caller.
 */
package com.lanvofen.livecharts.customsymbollist;

import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Fetches symbol lists from the web server: the URL's placeholders are filled from the session
 * and the given properties, the reply is the list's symbols joined by a separator, or an error
 * reply &lt;errors&gt;&lt;error&gt;code&lt;/error&gt;&lt;/errors&gt;.
 */
public final class ExtendedSymbolListProvider {
    private static final Logger logger = Logger.getLogger(ExtendedSymbolListProvider.class);
    /**
     * DOTALL and the lazy group take the first error element even if it spans lines, with
     * surrounding whitespace trimmed.
     */
    private static final Pattern errorPattern = Pattern.compile("<error>\\s*(.*?)\\s*</error>", Pattern.DOTALL);
    private static final ExtendedSymbolListProvider instance = new ExtendedSymbolListProvider();

    private ExtendedSymbolListProvider() {
    }

    public static ExtendedSymbolListProvider getInstance() {
        return instance;
    }

    /**
     * Requests the list on its own thread and answers the listener on the event thread.
     */
    public void requestSymbolList(final ExtendedSymbolListListener listener, final String url, final String separator,
            final LCSessionProperties props) {
        // A fresh thread per request, so requests made at the same time run independently and may
        // answer in any order.
        Thread loader = new Thread("ExtendedSymbolListProvider") {
            public void run() {
                final String reply;
                try {
                    // A failure while building the URL or fetching ends in onUnderliersFailed,
                    // which is also passed to the event thread.
                    reply = CommonUtils.fetchUrlContent(LCUtil.buildStateUrl(url, props)).toString();
                } catch (Exception e) {
                    logger.warn("Cannot load symbol list " + url, e);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            listener.onUnderliersFailed();
                        }
                    });
                    return;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        answer(listener, reply, separator);
                    }
                });
            }
        };
        // A daemon thread, so a pending request does not keep the application from exiting.
        loader.setDaemon(true);
        loader.start();
    }

    static void answer(ExtendedSymbolListListener listener, String reply, String separator) {
        String text = reply.trim();
        // Any reply starting with < counts as an error reply; if it has no error element, the
        // message is null.
        if (text.startsWith("<")) {
            Matcher m = errorPattern.matcher(text);
            listener.onUnderliersError(m.find() ? m.group(1) : null);
            return;
        }
        List symbols = new ArrayList();
        // The separator is matched literally, so characters such as | or . need no escaping. Blank
        // pieces are dropped: with separator ;, the reply "AAA;;BBB; " gives [AAA, BBB], and an
        // empty reply gives an empty list.
        String[] parts = text.split(Pattern.quote(separator));
        for (int i = 0; i < parts.length; i++) {
            String symbol = parts[i].trim();
            if (symbol.length() > 0) {
                symbols.add(symbol);
            }
        }
        listener.onUnderliersLoaded(symbols);
    }
}
