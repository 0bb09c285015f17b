/*
 * Groups the pads held by one pad layout and registers with the shared LiveChartState as a
 * state-change listener, unregistering in dispose. Pad settings are read from and pushed to the
 * live pads once the layout is initiated. Before that, they live as "<pad id>.<key>" entries in
 * the stored session properties, which getProperties returns as they are and which applyProperties
 * and onSymbolChange edit in place. hibernate records the current symbol and portfolio, takes a
 * thumbnail and hibernates the pads; resume initializes the layout if needed and reactivates them.
 * While detached into an external window, the name, the saved bounds and closing follow that
 * window.
 */
package com.lanvofen.livecharts;

import com.lanvofen.livecharts.applets.BrowserPad;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadBorder;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LCPadLayout;
import com.lanvofen.livecharts.dialogs.BasePrintSettingsDialog;
import com.lanvofen.livecharts.print.border.BorderAroundPrintable;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.startegy.ScaleComponentToPagePrintStrategy;
import com.lanvofen.livecharts.runtime.LCStateChangeListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class LCWorkspace implements LCStateChangeListener {
        private static final Logger logger = Logger.getLogger(LCWorkspace.class);
        private static final LanguageManager languageManager = LanguageManager.getInstance();
        private String name;
        private LCPadLayout layout;
        private String symbol;
        private String portfolio;
        /**
         * Set by the first hibernate call and cleared by resume; detach reads it to decide whether
         * a resume must be scheduled.
         */
        private boolean hibernated = false;
        private LCPad prevFocusedPad = null;
        /**
         * Starts empty in the first constructor and holds the passed object in the second; while
         * the layout is not initiated it is the only place pad settings are kept.
         */
        protected LCSessionProperties sessionProperties = null;
        /**
         * Non-null exactly while the workspace is detached; isDetached only tests this field.
         */
        private ExternalWorkspaceWindow externalWindow = null;
        private String tabId = null;
        private Image screenShotImage = null;

        /**
         * Symbol and portfolio stay null here until hibernate records them from the shared state.
         */
        public LCWorkspace(String name_, LCPadLayout layout_) {
            name = name_;
            layout = layout_;
            sessionProperties = new LCSessionProperties();
            LiveChartState.getInstance().addListener(this);
        }

        /**
         * Restores a saved workspace: the "layout" string is parsed by a new layout over the
         * shared pad container, which also receives props, and props itself becomes the session
         * properties.
         */
        public LCWorkspace(String name, LCSessionProperties props) {
            this.name = name;
            symbol = props.getProperty("symbol");
            portfolio = props.getProperty("portfolio");
            sessionProperties = props;
            LiveChartState.getInstance().addListener(this);

            String inistr = props.getProperty("layout");
            layout = new LCPadLayout(LiveChartState.getInstance().getLcPadContainer(), inistr, props);
        }

        /**
         * Collects all the pads that exist in this particular workspace.
         */
        public final Set collectPads() {
            // A LinkedHashSet keeps the order in which the layout adds pads and drops duplicates,
            // so callers see each pad once in layout order; with no layout the set is empty.
            Set pads = new LinkedHashSet();
            if (layout != null) {
                layout.collectPads(pads);
            }
            return pads;
        }

        public final boolean containsPad(LCPad pad) {
            // A fresh set is collected on every call, so the answer reflects the layout's current
            // pads.
            Set pads = collectPads();
            return pads.contains(pad);
        }

        public LCPad getPrevFocusedPad() {
            return prevFocusedPad;
        }

        public void setPrevFocusedPad(LCPad pad) {
            prevFocusedPad = pad;
        }

        public LCPad[] getAllPads() {
            Set pads = collectPads();
            // The array is sized from the set and filled in iteration order; the cast expects
            // every collected element to be an LCPad.
            LCPad[] ret = new LCPad[pads.size()];
            int idx = 0;
            for (Iterator iterator = pads.iterator(); iterator.hasNext();) {
                ret[idx] = (LCPad)iterator.next();
                idx++;
            }
            return ret;
        }

        public LCPadLayout getLayout() {
            return layout;
        }

        public String getName() {
            return name;
        }

        public void setName(String value) {
            name = value;
            // When detached, the external window's title and workspace selector are updated so
            // they show the new name.
            if (isDetached()) {
                externalWindow.setTitle(value);
                externalWindow.workspaceSelector.setText(value);
                externalWindow.workspaceSelector.setValue(externalWindow.hostedWorkspace, false);
                externalWindow.refreshSelectorText();
            }
        }

        public void dispose() {
            // The listener is removed first so no state events reach pads while they are being
            // disposed; pads are gathered before layout.clear, which would otherwise leave nothing
            // to dispose.
            LiveChartState.getInstance().removeListener(this);
            LCPad allPads[] = getAllPads();
            for (int i = 0; i < allPads.length; i++) {
                allPads[i].dispose();
            }
            if (layout != null) {
                layout.clear();
            }
            if (isDetached()) {
                externalWindow.closeWindow();
            }
        }

        public Image getScreenShotImage() {
            return screenShotImage;
        }

        /**
         * Creates (or regenerates) the screenshot image out of the current layout component,
         * scaled down to at most 250 px wide.
         */
        public final void updateScreenShot() {
            // The old image is flushed and dropped first, so any early return or failure below
            // leaves no screenshot rather than a stale one.
            if (screenShotImage != null) {
                screenShotImage.flush();
            }
            screenShotImage = null;

            Component comp;
            if (layout != null && (comp = layout.getPanel()) != null) {
                try {
                    int w = comp.getWidth();
                    int h = comp.getHeight();
                    // A component that has no size yet, for example one not laid out, produces no
                    // screenshot.
                    if (w <= 0 || h <= 0) {
                        return;
                    }
                    BufferedImage pic = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
                    Graphics g = pic.getGraphics();
                    comp.paint(g);
                    // Wider components are scaled to 250 px keeping the aspect ratio: 1000x600
                    // gives ratio 4.0 and newH 150, so a 250x150 thumbnail; components 250 px wide
                    // or narrower are kept at full size.
                    if (w > 250) {
                        double ratio = w / 250.0;
                        int newH = (int) (h / ratio);
                        Image imageNew = pic.getScaledInstance(250, newH, Image.SCALE_SMOOTH);
                        pic.flush();
                        g.dispose();

                        // The smoothly scaled image is drawn into a new indexed BufferedImage so
                        // the stored screenshot is a buffered image like in the unscaled case.
                        screenShotImage = new BufferedImage(250, newH, BufferedImage.TYPE_BYTE_INDEXED);
                        screenShotImage.getGraphics().drawImage(imageNew, 0, 0, null);
                    } else {
                        screenShotImage = pic;
                    }
                } catch (Exception e) {
                    // Any failure while painting or scaling is logged and leaves the screenshot
                    // null.
                    Debug.logUnwrapped(e);
                    screenShotImage = null;
                }
            }
        }

        public final void hibernate() {
            synchronized (this) {
                LiveChartState state = LiveChartState.getInstance();
                // Symbol, portfolio and screenshot are refreshed on every call, even when already
                // hibernated; only the first call after a resume hibernates the pads.
                symbol = state.getSymbol();
                portfolio = state.getPortfolio();
                updateScreenShot();
                if (!hibernated) {
                    synchronized (this) {
                        hibernated = true;
                        LCPad pads[] = getAllPads();
                        for (int i = 0; i < pads.length; i++) {
                            pads[i].hibernate();
                        }
                    }
                }
            }
        }

        public final void resume() {
            // The layout is initialized lazily here so the pads exist before they are collected
            // and activated; this needs a non-null layout.
            if (!layout.isInitiated()) {
                layout.initialize();
            }
            synchronized (this) {
                LCPad pads[] = getAllPads();
                for (int i = 0; i < pads.length; i++) {
                    pads[i].activate();
                    pads[i].updateScrollBars();
                }

                // The flag is cleared only after every pad has been activated and its scroll bars
                // updated.
                hibernated = false;
            }
        }

        public LCSessionProperties getProperties() {
            // Before initiation the stored object itself is returned, so changes made by the
            // caller affect this workspace.
            if (!layout.isInitiated()) {
                return sessionProperties;
            }
            LCSessionProperties props = new LCSessionProperties();
            props.setProperty("layout", layout.describeLayout());
            props.setProperty("name", name);
            props.setProperty("symbol", symbol);
            props.setProperty("portfolio", portfolio);

            // some things are saved on workspace level - detachment when applicable
            boolean detached = isDetached();
            props.setBoolean("detached", detached);
            // Window bounds are saved only for a detached workspace, next to the "detached" flag.
            if (detached) {
                props.setInt("detached.x", externalWindow.getX());
                props.setInt("detached.y", externalWindow.getY());
                props.setInt("detached.w", externalWindow.getWidth());
                props.setInt("detached.h", externalWindow.getHeight());
            }


            LCPad pads[] = getAllPads();
            for (int i = 0; i < pads.length; i++) {
                String id = pads[i].getId();
                LCSessionProperties padprops;
                // Each pad key is prefixed with the pad id and a dot: pad "p1" with key "type"
                // becomes "p1.type", the "<id>.type" form read back by applyProperties and
                // onSymbolChange before initiation. Pads returning null add nothing.
                if ((padprops = pads[i].getProperties()) != null) {
                    for (Iterator it = padprops.entrySet().iterator(); it.hasNext();) {
                        Map.Entry prop = (Map.Entry) it.next();
                        String key = (String) prop.getKey();
                        String value = (String) prop.getValue();
                        props.setProperty(id + "." + key, value);
                    }
                }
            }
            return props;
        }

        /**
         * The incoming props are keyed by pad type, not by pad id, and are spread over every pad
         * of a matching type.
         */
        public final void applyProperties(LCSessionProperties props) {
            if (layout.isInitiated()) {
                LCPad pads[] = getAllPads();
                for (int i = 0, l = pads.length; i < l; i++) {
                    LCPad pad = pads[i];
                    LCSessionProperties padProps = new LCSessionProperties();
                    String padType;

                    // if type contains '.' and the pad info has inheritprops - take all prop. that start
                    // with the type up to _and including_ the first '.' and add them to the props to be applied.
                    // Example: type=charts.red.stocks -> inherit all the props. that start with 'charts.'
                    if ((padType = pad.getType()).indexOf('.') != -1) {
                        LCPadInfo pi = LiveChartState.getInstance().getLcPadContainer().getPadInfo(padType);
                        if (pi.getBooleanProperty("inheritprops")) {
                            padProps.putAll(props.getSubProperties(padType.substring(0, padType.indexOf('.') + 1)));
                        }
                    }
                    // Settings specific to the full pad type are gathered under the type followed
                    // by a dot.
                    padProps.addAll(props.getSubProperties(padType + "."));
                    // A forceapply flag in the input is passed on to each pad as a boolean.
                    if (props.containsKey("forceapply")) {
                        padProps.setBoolean("forceapply", props.getBoolean("forceapply", false));
                    }

                    pad.setProperties(padProps);
                    // Chrome is refreshed after every setProperties so each pad shows its new
                    // settings.
                    pad.refreshChrome();
                }
            } else {
                // Each value of a key ending in ".id" is taken as a pad id; its type comes from
                // "<id>.type" and pads without a type are skipped.
                for (Iterator<String> it = sessionProperties.getValuesWithSuffix(".id").iterator(); it.hasNext();) {
                    String padIds = it.next();
                    String padtype = sessionProperties.getProperty(padIds + ".type");
                    if (CommonUtils.isEmpty(padtype)) {
                        continue;
                    }
                    int idx;
                    // Only the part before the first dot is used, so "charts.red.stocks" looks up
                    // "charts." props, unlike the initiated branch, which uses the full type; a
                    // type starting with a dot is kept whole.
                    if ((idx = padtype.indexOf('.')) > 0) {
                        padtype = padtype.substring(0, idx);
                    }
                    LCSessionProperties padProps = props.getSubProperties(padtype + ".");
                    if (props.containsKey("forceapply")) {
                        padProps.setBoolean("forceapply", props.getBoolean("forceapply", false));
                    }
                    // The matching settings are stored under the "<id>." prefix so the pad picks
                    // them up when it is created.
                    sessionProperties.addAllWithPrefix(padProps, padIds + ".");
                }
            }
        }

        /**
         * If the state is not in page-linking then this is ignored.
         */
        public void onSymbolChange(LiveChartState state) {
            if (!state.isPageLinking() || layout == null) {
                return;
            }
            if (layout.isInitiated()) { // then pads are present
                LCPad pads[] = getAllPads();
                for (int i = 0, l = pads.length; i < l; i++) {
                    LCPad pad = pads[i];
                    pad.onSymbolChange(state);
                }
            } else { // pads not created yet - store the new symbol in the session properties
                // With no layout yet, an empty symbol changes nothing in the stored settings.
                if (CommonUtils.isEmpty(state.getSymbol())) {
                    return;
                }
                for (Iterator<String> it = sessionProperties.getValuesWithSuffix(".id").iterator(); it.hasNext();) {
                    String padIds = it.next();
                    String padtype;
                    // Pads whose type is empty, unknown to the container, or not marked
                    // "canacceptsymbol" keep their stored symbol.
                    LCPadInfo pi = state.getLcPadContainer().getPadInfo(padtype = sessionProperties.getProperty(padIds + ".type"));
                    // skip pads that can't accept a symbol
                    if (CommonUtils.isEmpty(padtype) || pi == null || !(pi.getBooleanProperty("canacceptsymbol"))) {
                        continue;
                    }

                    // a pad in a linkgroup is updated only if its linkgroup is active; otherwise only if it is linked
                    String linkgroup = null;
                    if ((linkgroup = sessionProperties.getProperty(padIds + ".linkgroup")) != null) {
                        if (!LiveChartState.getInstance().getLinkGroup().isActive(linkgroup)) {
                            continue;
                        }
                    } else if (sessionProperties.getBoolean(padIds + ".unlinked", true)) {
                        continue;
                    }

                    // if the new symbol is accepted by the pad - so be it
                    if (state.acceptsSymbolForPad(state.getSymbol(), padtype)) {
                        if ("news".equals(padtype)) {
                            // filtered by symbol - always take it, otherwise only if a symbol was already set
                            if ("symbol".equalsIgnoreCase(sessionProperties.getProperty(padIds + ".filter"))) {
                                sessionProperties.put(padIds + ".symbol", state.getSymbol());
                            } else if (!CommonUtils.isEmpty(sessionProperties.getProperty(padIds + ".symbol", null))) {
                                sessionProperties.put(padIds + ".symbol", state.getSymbol());
                            }
                            continue;
                        } else if ("options".equals(padtype)) {
                            // For options pads the filter expression is always dropped, the filter
                            // type is kept only when it is 1 or 3, and then the new symbol is
                            // stored.
                            String filterexpr = padIds + ".filter.exp";
                            String filtertype = padIds + ".filter.type";
                            if (sessionProperties.containsKey(filterexpr)) {
                                sessionProperties.remove(filterexpr);
                            }
                            if (sessionProperties.containsKey(filtertype)) {
                                int filterval = sessionProperties.getInt(filtertype, 0);
                                if (filterval != 1 && filterval != 3) {
                                    sessionProperties.remove(filtertype);
                                }
                            }
                            sessionProperties.put(padIds + ".symbol", state.getSymbol());
                            continue;
                        }
                        // Any other accepting pad type simply takes the new symbol.
                        sessionProperties.put(padIds + ".symbol", state.getSymbol());
                    }
                }
            }
        }

        /**
         * Portfolio changes are ignored here; the portfolio is only captured in hibernate.
         */
        public void onPortfolioChange(LiveChartState state) {
        }

        public void onTimeZoneChange(LiveChartState state) {
        }

        public void onParameterChanged(LiveChartState state, String name, String prevValue, String value) {
        }

        /**
         * Storing the window makes isDetached true. If the pads are not ready (layout not
         * initiated) or are hibernated, resume is queued on the event dispatch thread instead of
         * running inside this call.
         */
        public final void detach(final ExternalWorkspaceWindow externalWindow, String tabId) {
            this.externalWindow = externalWindow;
            this.tabId = tabId;

            // resume later on the EDT if not yet initiated or hibernated
            if (!layout.isInitiated() || hibernated) {
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        resume();
                    }
                });
            }
        }

        /**
         * With true the external window is hidden and disposed; with false only the reference is
         * dropped. In both cases the workspace counts as attached and the tab id is cleared.
         */
        public void setAttached(boolean state) {
            if (externalWindow != null) {
                if (state) {
                    externalWindow.setVisible(false);
                    externalWindow.dispose();
                }
                externalWindow = null;
            }
            tabId = null;
        }

        public boolean isDetached() {
            if (externalWindow != null) {
                return true;
            }
            return false;
        }

        public ExternalWorkspaceWindow getExternalWorkspaceWindow() {
            return externalWindow;
        }

        public String getTabId() {
            return tabId;
        }

        @Override
        public String toString() {
            return getName();
        }

        /**
         * Repaints the borders of all browser pads.
         */
        public final void refreshBrowserPads() {
            // Each browser pad's border is reset to highlightSide -1 and painted straight away
            // with the pad's current Graphics over its full size; the border is expected to be an
            // LCPadBorder.
            Set pads = collectPads();
            for (Iterator it = pads.iterator(); it.hasNext();) {
                LCPad pad;
                if ((pad = (LCPad) it.next()) instanceof BrowserPad) {
                    LCPadBorder border = (LCPadBorder) pad.getBorder();
                    border.highlightSide = -1;
                    border.paintBorder(pad, pad.getGraphics(), 0, 0, pad.getWidth(), pad.getHeight());
                }
            }
        }

        /**
         * Printing runs in order through the settings dialog, then the system print dialog, then
         * prints the layout scaled to the page inside a border titled with the workspace name.
         */
        public final void print() {
            if (layout == null) {
                return;
            }
            String pageName = languageManager.getCommonText("page");
            BasePrintSettingsDialog printSettings =
                    new BasePrintSettingsDialog(
                            languageManager.format3("print.printwhat", new Object[]{pageName}));
            int printSettingsResult = printSettings.showAndGetResult(layout.getPanel());
            // Any dialog result but OK_OPTION ends printing without opening the printer dialog.
            if (printSettingsResult != JOptionPane.OK_OPTION) return;

            PrinterJob printerJob = PrinterJob.getPrinterJob();
            PrintRequestAttributeSet attributeSet = PrintUtils.createPrintAttributes("page", pageName);

            // Cancelling the system print dialog ends printing with nothing sent.
            if (!printerJob.printDialog(attributeSet)) return;

            try {
                // Printer-friendly colors are switched on only for this job; the finally block
                // switches them off whether printing succeeds or fails.
                layout.setPrinterFriendly(printSettings.isPrinterFriendlyColors());
                ScaleComponentToPagePrintStrategy printStrategy = new ScaleComponentToPagePrintStrategy(layout);
                BorderPrintInfo borderPrintInfo = new BorderPrintInfo().setHeaderTitle(getName());
                printerJob.setPrintable(new BorderAroundPrintable(printStrategy, borderPrintInfo));
                printerJob.print(attributeSet);
            } catch (PrinterException e) {
                // Printer errors are logged with the workspace name and not rethrown; other
                // exceptions propagate after the finally block runs.
                logger.error("Error while printing current workspace [" + getName() + "]: " + e.getMessage());
            } finally {
                layout.setPrinterFriendly(false);
            }
        }

        public boolean isHibernated() {
            return hibernated;
        }
    }
