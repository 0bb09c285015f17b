/*
 * Looks up a symbol through a web server search and delivers the answer to a callback on the Swing
 * event thread. ExpIdLookupTask runs off that thread: it builds a query URL from LiveChartState
 * parameters, posts it, and splits the reply into rows of tab-separated tokens. It then queues a
 * ResultsNotifier, or a NoResultsNotifier on any IOException, and either one calls onResults.
 */
package com.lanvofen.livecharts.runtime.symext;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import java.io.IOException;
import javax.swing.SwingUtilities;

public abstract class SymbolExpIdConverter {
    /**
     * Empty by default; nothing in this file calls it.
     */
    public void onStart() {
    }

    /**
     * Runs on the Swing event thread. info is null when the lookup failed; otherwise it holds one
     * token array per reply line.
     */
    public abstract void onResults(String symbol, String[][] info);

    static final class ResultsNotifier implements Runnable {
        private String symbol;
        private String[][] results;
        private SymbolExpIdConverter converter;

        ResultsNotifier(SymbolExpIdConverter converter, String symbol, String[][] results) {
            this.converter = converter;
            this.symbol = symbol;
            this.results = results;
        }

        public final void run() {
            this.converter.onResults(this.symbol, this.results);
        }
    }

    static final class NoResultsNotifier implements Runnable {
        private String symbol;
        private SymbolExpIdConverter converter;

        NoResultsNotifier(SymbolExpIdConverter converter, String symbol) {
            this.converter = converter;
            this.symbol = symbol;
        }

        public final void run() {
            // A null result array is how failure reaches onResults.
            this.converter.onResults(this.symbol, null);
        }
    }

    public static final class ExpIdLookupTask implements Runnable {
        private String symbol;
        private SymbolExpIdConverter converter;
        public ExpIdLookupTask(SymbolExpIdConverter converter, String symbol)
        {
            this.converter = converter;
            this.symbol = symbol;
        }

        public final void run() {
            // This normalized form is both sent in the query and reported back, so callers receive
            // the upper-cased symbol.
            String upperSymbol = this.symbol.trim().toUpperCase();
            LiveChartState liveChartState;
            String searchEngineUrl;
            if (!(searchEngineUrl = (liveChartState = LiveChartState.getInstance()).getParameter("PARAM_WEB_SERVER").trim()).endsWith("/"))
            {
                searchEngineUrl = searchEngineUrl + "/";
            }

            // 9-character symbols use search id 5, all others 4
            int searchId = upperSymbol.length() == 9 ? 5 : 4;
            searchEngineUrl = searchEngineUrl + "search?expid=true&id=" + searchId + "&search=" + CommonUtils.urlEncode(upperSymbol);
            // When no cobrand id is set, cbid is sent empty.
            searchEngineUrl = searchEngineUrl + "&u=" + CommonUtils.urlEncode(liveChartState.getParameter("PARAM_USERNAME")) + "&p=" + CommonUtils.urlEncode(liveChartState.getParameter("PARAM_PASSWORD")) + "&username=" + CommonUtils.urlEncode(liveChartState.getParameter("PARAM_USERNAME")) + "&key=" + CommonUtils.urlEncode(liveChartState.getParameter("PARAM_PASSWORD")) + "&cbid=" + CommonUtils.stringOrDefault(liveChartState.getParameter("PARAM_COBRAND_ID"), "");

            try
            {
                String response;
                // A reply starting with "#ERROR:" is turned into an IOException, so server errors
                // and transport errors share the same catch path.
                if ((response = String.join("\n", CommonUtils.postForLines(searchEngineUrl))).startsWith("#ERROR:"))
                {
                    // substring(7) removes the seven-character marker and keeps only the message.
                    throw new IOException(response.substring(7));
                }
                else
                {
                    String[] resultLines;
                    // Allocates one row per reply line; the rows are filled by the loop below.
                    String[][] results = new String[(resultLines = CommonUtils.split(response, "\n")).length][];

                    for (int i = 0; i < resultLines.length; ++i) {
                        String trimmedLine = resultLines[i].trim();
                        String[] tokens = CommonUtils.splitWithDelimiters(trimmedLine,"\t",true,true);
                        results[i] = tokens;
                    }

                    // Posted with invokeLater so onResults can safely update Swing components.
                    SwingUtilities.invokeLater(new ResultsNotifier(converter,upperSymbol,results));
                }
            }  catch (IOException e) {
                e.printStackTrace();
                SwingUtilities.invokeLater(new NoResultsNotifier(converter, upperSymbol));
            }

        }
    }
}
