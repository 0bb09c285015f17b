/*
 * Lets the user export the chart of a chart pad as a JPEG image or as text or CSV bar data, and
 * reports the outcome in the pad container's message area. exportChart checks the server
 * connection and export type, asks for a target file, then starts either a ChartExporterThread for
 * the image or a TimeSeriesDataExporter with an ASCII or Excel formatter for data. As that
 * exporter's listener, this class turns its progress, done and error callbacks into localized
 * messages, while the image thread posts its own result.
 */
package com.lanvofen.livecharts.applets.export;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.SessionChartDataSource;
import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.chart.LCChartPad;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.common.LCFileChooser;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public final class LCExport implements IExportDataListener {
    private final static LanguageManager messages = LanguageManager.getInstance();
    private LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();
    private Component parentComponent;

    public LCExport(Component parentComponent) {
        // Without a given parent, dialogs are attached to the pad container.
        this.parentComponent = parentComponent == null ? (Component) padContainer : parentComponent;
    }

    /**
     * Progress uses message level 2, completion 0 and errors 1, the same levels used by the image
     * thread and the connection check.
     */
    public final void onExportProgress(File file, int size) {
        String textFormatted = messages.format3("comp.chart.export.data.goingon", file.getName(), Integer.valueOf(size));
        padContainer.showMessage(textFormatted, 2);
    }

    public final void onExportDone(File file, int size) {
        String textFormatted = messages.format3("comp.chart.export.data.done", file.getName(), Integer.valueOf(size));
        padContainer.showMessage(textFormatted, 0);
    }

    public final void onExportError(File file, Exception e) {
        String textFormatted;
        // A null exception gets the message without detail; otherwise the exception's message text
        // is inserted.
        if (e == null) {
            textFormatted = messages.format("comp.chart.export.data.errornodetail", new Object[]{file.getName()});
        } else {
            textFormatted = messages.format("comp.chart.export.error", new Object[]{file.getName(), e.getMessage()});
        }
        padContainer.showMessage(textFormatted, 1);
    }

    public final void exportChart(final LiveChartState state, final LCChartPad chartPad, int type) {
        // No pad means nothing to export, and the method returns without any message.
        if (chartPad == null) {
            return;
        }

        Session session = state.getSession();
        final ServerStatusSession serverSession = session == null ? null : (ServerStatusSession) session.getFacet(ServerStatusSession.class);
        // A missing session, a missing status facet or a lost connection all stop the export with
        // a message before any file dialog opens.
        if (serverSession == null || !serverSession.isConnected()) {
            padContainer.showMessage(messages.getText("comp.chart.export.errorconn"), 1);
            return;
        }

        // 0: image, 1: text data, 2: csv data
        switch (type) {
            // Only types 0, 1 and 2 go on; getExportFile also handles 3, but this method never
            // passes it.
            case 0:
            case 2:
            case 1:
                break;
            default:
                return;
        }

        // A cancelled dialog or a refused overwrite yields null and ends the export silently.
        final File chartFile = getExportFile(parentComponent, type);
        if (chartFile == null) {
            return;
        }

        final ChartPanel chartPanel = chartPad.getChartPanel();
        String chartSym = chartPanel.getMainObject();
        // Checked after the dialog, so a chart without a main symbol ends silently after a file
        // was chosen.
        if (chartSym == null) {
            return;
        }
        boolean eodChart = false;
        Aggregation agg = chartPanel.getChartProperties().getAggregation();

        // Daily, weekly and monthly charts get time zone mode 2, which both formatters leave
        // unshifted; other charts follow the state's time zone setting.
        if (agg == Aggregation.daily || agg == Aggregation.weekly || agg == Aggregation.monthly) {
            eodChart = true;
        }
        final RawSymbolName symbol = new RawSymbolName(chartSym);
        switch (type) {
            case 0:
                padContainer.showMessage(messages.format("comp.chart.export.image", new Object[]{chartFile.getName()}), 2);
                (new ChartExporterThread(chartPad, 1100, 850, chartFile)).start();
                break;
            case 1:
            case 2:
                SessionChartDataSource chartDataSource =
                        new SessionChartDataSource(symbol, session, chartPanel.getChartProperties());
                SymbolPropertiesSession propertiesSession =
                        (SymbolPropertiesSession) session.getFacet(SymbolPropertiesSession.class);
                TimeZoneOffset timeZoneOffset = propertiesSession.getTimeZoneOffsetFor(symbol);
                int timeZoneMode = eodChart
                        ? 2 : state.getTimeZone();

                // Type 1 gets ASCII formatting and type 2 Excel formatting; the exporter disposes
                // the series and the formatter when it finishes.
                TimeSeriesDataExporter exporter = new TimeSeriesDataExporter(
                        chartDataSource.getTimeSeries(),
                        chartFile,
                        type == 1
                        ? (IExportFormatter) new AsciiBarExportFormatter(timeZoneMode, timeZoneOffset) :
                        (IExportFormatter) new ExcelBarExportFormatter(timeZoneMode, timeZoneOffset));
                // add export listener to be able to display some info on finish of export
                exporter.addListener(this);
                // Returns after the first attempt; the export may finish later through series
                // callbacks or the exporter's timer, with results arriving through the listener
                // methods above.
                exporter.start();
                break;
        }
    }

    /**
     * Shows a save dialog filtered to the type's extension and returns the chosen file, or null
     * for an unknown type, a cancelled dialog or a refused overwrite.
     */
    private static File getExportFile(Component component, int type) {
        ExtensionFileFilter fileFilter = null;
        switch (type) {
            case 0:
                fileFilter = new ExtensionFileFilter("jpg");
                break;
            case 1:
                fileFilter = new ExtensionFileFilter("txt");
                break;
            case 2:
                fileFilter = new ExtensionFileFilter("csv");
                break;
            case 3:
                fileFilter = new ExtensionFileFilter("html");
                break;
            default:
                return null;
        }

        File file = null;
        boolean canWriteFile = true;
        component = GuiUtil.getTopLevelAncestor(component);
        LCFileChooser fileChooser = new LCFileChooser();
        fileChooser.setFileFilter(fileFilter);
        fileChooser.setSelectedFile(null);
        switch (fileChooser.showSaveDialog(component)) {
            case JFileChooser.APPROVE_OPTION:
                file = fileChooser.getSelectedFile();

                // When an extension filter is still selected and the name lacks the extension,
                // compared case-insensitively, it is appended: "prices" becomes "prices.csv",
                // while "DATA.CSV" stays. The appended extension always comes from fileFilter, the
                // requested type's filter.
                if (fileChooser.getFileFilter() instanceof ExtensionFileFilter) {
                    String extension = fileFilter.getExtension();
                    String path = file.getName();

                    if (!path.toLowerCase().endsWith("." + extension)) {
                        file = new File(file.getAbsolutePath() + "." + extension);
                    }
                }

                // overwrite question
                if (file != null && file.exists()) {
                    // Any answer but yes to the overwrite question makes the method return null.
                    String message = messages.formatCommon("savefileexistquestion", new Object[]{file.getName()});
                    canWriteFile = GuiUtil.showQuestionDialog(component, message, true, ResourceManager.confirmIcon.getIcon()) == JOptionPane.YES_OPTION;
                }

                if (!canWriteFile) {
                    file = null;
                }
                break;
        }

        return file;
    }

    final class ChartExporterThread extends Thread {
        private int width = 0;
        private int height = 0;
        private File file;
        private LCChartPad pad;

        public ChartExporterThread(LCChartPad chartPad, int width, int height, File file) {
            super();
            this.pad = chartPad;
            this.width = width;
            this.height = height;
            this.file = file;
        }

        /**
         * Saves the JPEG and posts success or failure to the pad container; an empty exception
         * message selects the error text without detail.
         */
        public final synchronized void run() {
            try {
                pad.getChartPanel().saveAsJpeg(file.getAbsolutePath(), width, height);
                LCPadContainer container = LiveChartState.getInstance().getLcPadContainer();
                container.showMessage(messages.format("comp.chart.export.image.done", new Object[]{file.getName()}), 0);
            } catch (Exception e) {
                Debug.logUnwrapped(e);
                String textFormatted;
                if (CommonUtils.isEmpty((Object) e.getMessage())) {
                    textFormatted = messages.format("comp.chart.export.image.errornodetail", new Object[]{file.getName()});
                } else {
                    textFormatted = messages.format("comp.chart.export.image.error", new Object[]{file.getName(), e.getMessage()});
                }
                padContainer.showMessage(textFormatted, 1);
            }
        }
    }

    /**
     * Matches one extension case-insensitively and always accepts directories so the user can move
     * between folders; the description reads like "CSV files (*.csv)".
     */
    static final class ExtensionFileFilter extends FileFilter {
        private String extension;

        ExtensionFileFilter(String extension) {
            this.extension = extension;
        }

        public final String getExtension() {
            return extension;
        }

        public final boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }

            String fileName = f.getName().toLowerCase();
            return fileName.endsWith("." + this.extension.toLowerCase());
        }

        public final String getDescription() {
            return extension.toUpperCase() + " files (*." + extension.toLowerCase() + ")";
        }
    }
}
