/*
 * Opens a Swing window with a quote widget above a chart widget for one symbol, then logs in
 * through ApplicationManager on its own thread, so the window is shown before the login returns.
 * Both widgets are built on the event thread from Properties that name the symbol and set unlinked
 * to false. The quote widget's copy also lists the symbol under symbols. User, password, symbol
 * and back-end URL fall back to demo values when not given.
 */
package com.lanvofen.examples;

import com.lanvofen.imaf.ApplicationManager;
import com.lanvofen.imaf.widget.IMAFChart;
import com.lanvofen.imaf.widget.IMAFQuote;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * An embedding program's part for the IMAF widgets: a frame holding a quote widget and a chart
 * widget, linked to the symbol, and the full login of ApplicationManager that builds their pads.
 * Arguments: [user [password [symbol]]]; the web back end from -Dimaf.home.url.
 */
public class IMAFWidgetsExample {

    public static void main(String[] args) {
        final String home = System.getProperty("imaf.home.url", "http://127.0.0.1:18080/work/");
        final String user = args.length > 0 ? args[0] : "demo";
        final String password = args.length > 1 ? args[1] : "demo123";
        final String symbol = args.length > 2 ? args[2] : "IBM";

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Properties linked = new Properties();
                linked.setProperty("symbol", symbol);
                linked.setProperty("unlinked", "false");
                Properties quoteRows = new Properties();
                // putAll copies the shared settings, so the symbols entry added next reaches the
                // quote widget only. The chart keeps the plain set.
                quoteRows.putAll(linked);
                quoteRows.setProperty("symbols", symbol);
                IMAFQuote quote = new IMAFQuote("quote1", quoteRows);
                IMAFChart chart = new IMAFChart("chart1", linked);

                JFrame frame = new JFrame("IMAF widgets: " + symbol);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, quote, chart);
                // A weight of 0.3 gives the quote widget 30% of any extra height when the frame
                // grows, and the chart the other 70%.
                split.setResizeWeight(0.3);
                frame.getContentPane().add(split);
                frame.setSize(new Dimension(1000, 700));
                frame.setVisible(true);

                // doLogin runs off the event thread, so however long it takes to answer, the frame
                // keeps painting and handling input.
                new Thread(new Runnable() {
                    public void run() {
                        ApplicationManager.doLogin(home, user, password, true, "IMAFWidgetsExample", "1.0");
                    }
                }).start();
            }
        });
    }
}
