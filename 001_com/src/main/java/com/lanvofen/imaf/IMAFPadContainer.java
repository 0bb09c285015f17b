/*
 * Serves as a minimal pad container around a list of widgets, each of which may hold one pad.
 * Widgets are appended through addWidget. The pad queries walk that list and collect the widgets'
 * pads. Pad-type descriptions are loaded from session properties into an insertion-ordered map.
 * That map always starts with a built-in "empty" type and backs getPadInfos, getPadInfo and the
 * two close-permission checks. Many window, layout, focus and script hooks do nothing or return
 * null or false. Browser opening goes to the desktop's default browser, symbol lookups open a new
 * dialog, and session and initial properties come from ApplicationManager.
 */
package com.lanvofen.imaf;

import com.lanvofen.imaf.widget.IMAFWidgetComponent;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.util.BuildInformation;
import com.lanvofen.livecharts.StandAlonePadFrame;
import com.lanvofen.livecharts.applets.IMAFLocalFileInfo;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LCPadLayout;
import com.lanvofen.livecharts.applets.LCPadLayoutAdjuster;
import com.lanvofen.livecharts.applets.LCPadListener;
import com.lanvofen.livecharts.applets.LocalFileInfo;
import com.lanvofen.livecharts.applets.MarketQFactory;
import com.lanvofen.livecharts.applets.MonsoonFactory;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.common.LineToolHolder;
import com.lanvofen.livecharts.common.ToolPanel;
import com.lanvofen.livecharts.dialogs.SymbolLookupDialog;
import com.lanvofen.livecharts.runtime.MonsoonClipboard;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.autocomplete.StandardSymbolAutocompleteManager;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteManager;
import com.lanvofen.livecharts.web.LCPortfolioManager;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;

/**
 * The collections are raw types, so elements are cast on the way out; anything other than an
 * IMAFWidgetComponent in the widget list makes the pad queries throw ClassCastException.
 */
public class IMAFPadContainer implements LCPadContainer {
    private static final Logger log = Logger.getLogger(IMAFPadContainer.class);

    // ImafPadContainer vars
    private List widgets = new ArrayList();

    /* Map (name->LCPadInfo) */
    private Map padInfos = new LinkedHashMap();

    /**
     * Filled and emptied only through addPadListener and removePadListener; getPadListeners
     * returns this same list, so callers see and can change the live contents.
     */
    private List padListeners = new ArrayList();
    /**
     * Created once per container, so every caller of getMonsoonFactory shares this instance; the
     * same holds for the local file info below.
     */
    private MonsoonFactory factory = new MarketQFactory();
    private LocalFileInfo localFileInfo = new IMAFLocalFileInfo();
    /**
     * Null until setBuildInformation is called; getBuildInformation returns whatever was set last.
     */
    private BuildInformation buildInformation;

    /**
     * Rebuilds the pad-type table from scratch, so entries from an earlier load never survive a
     * reload.
     */
    public final void loadPadInfos(LCSessionProperties padProperties) {
        padInfos.clear();

        // The empty-window type is built here rather than read, so it exists even when pads.list
        // names nothing; being inserted first, it also leads the map's iteration order.
        LCSessionProperties ep = new LCSessionProperties();
        ep.setProperty("type", "empty");
        ep.setProperty("label", "Empty window");
        ep.setInt("max", 1000000);
        padInfos.put("empty", new LCPadInfo(ep));

        // For example, pads.list "chart,quote" reads the sub-properties under "pads.chart." and
        // then "pads.quote.", in that order.
        String[] pads = CommonUtils.split(padProperties.getProperty("pads.list"), ",");
        for (String pad : pads) {
            LCSessionProperties props = padProperties.getSubProperties("pads." + pad + ".");
            // Entries are keyed by each sub-property set's type value, not by the list name; two
            // list names with the same type overwrite each other, with the last one winning, and a
            // type of "empty" replaces the built-in entry.
            String padName = props.getProperty("type");
            padInfos.put(padName, new LCPadInfo(props));
        }

        // Runs only after the whole table has been filled.
        PadUtils.refreshPadIcons();
    }

    @Override
    public Component getMainComponent() {
        // The most recently added widget serves as the main component; with no widgets the result
        // is null.
        int index = widgets.size();
        if (index > 0) return (IMAFWidgetComponent) widgets.get(index - 1);
        return null;
    }

    @Override
    public void exitApplication(boolean forceClose, boolean updateCharts, boolean cancelOnDataLoss) {

    }

    @Override
    public void validateLayout() {

    }

    @Override
    public void repaintAll() {

    }

    @Override
    public void addSeparatePadFrame(StandAlonePadFrame padFrame) {

    }

    @Override
    public void removeSeparatePadFrame(StandAlonePadFrame padFrame) {

    }

    @Override
    public void addSeparateWindow(JFrame window) {

    }

    @Override
    public void removeSeparateWindow(JFrame window) {

    }

    @Override
    public void showMessage(String message, int messageType) {

    }

    @Override
    public TradeIndicators getBrowserWindow() {
        return null;
    }

    @Override
    public LCPadLayout getLCPadLayout() {
        return null;
    }

    @Override
    public LCPadLayoutAdjuster getLCPadLayoutAdjuster() {
        return null;
    }

    /**
     * Order matters, because getMainComponent returns whichever widget was added last.
     */
    public final void addWidget(IMAFWidgetComponent widget) {
        widgets.add(widget);
    }


    // LCPadContainer implementation
    //================================================

    public List getAllWidgets() {
        // Returns the live list, not a copy.
        return widgets;
    }

    @Override
    public LCPad[] getAllPads() {
        // Widgets that have no pad yet are skipped, so the array can be shorter than the widget
        // list: three widgets, one without a pad, give two pads.
        List pads = new ArrayList();
        for (Object p : widgets) {
            LCPad pad = ((IMAFWidgetComponent) p).getPad();
            if (pad != null) pads.add(pad);
        }
        return (LCPad[]) pads.toArray(new LCPad[pads.size()]);
    }

    @Override
    public Set getAllActivePads(String padType) {
        // A pad is included only when its type matches padType ignoring case and it is not
        // hibernated; a HashSet gives no particular order.
        Set pads = new HashSet();

        for (Object w : widgets) {
            IMAFWidgetComponent widget = (IMAFWidgetComponent) w;
            LCPad pad = widget.getPad();
            if (pad != null) {
                if (pad.getType().equalsIgnoreCase(padType) && !pad.isHibernated()) pads.add(pad);
            }
        }

        return pads;
    }

    @Override
    public Map getPadInfos() {
        return getPadInfos(false);
    }

    @Override
    public Map getPadInfos(boolean visibleOnly) {
        // With visibleOnly, a new map is built that keeps the load order but drops null and
        // deprecated entries; otherwise the internal map itself is returned, so a caller's changes
        // alter the table.
        if (visibleOnly) {
            Map map = new LinkedHashMap();
            for (Object o : padInfos.entrySet()) {
                Map.Entry me = (Map.Entry) o;
                String name = (String) me.getKey();
                LCPadInfo info = (LCPadInfo) me.getValue();
                if (info != null && !info.isDeprecated()) map.put(name, info);
            }
            return map;
        }
        return padInfos;
    }

    @Override
    public LCPadInfo getPadInfo(String padType) {
        // An unknown pad type yields null.
        if (padInfos != null) return (LCPadInfo) padInfos.get(padType);
        return null;
    }

    @Override
    public boolean canMove(String padName) {
        // The layout permissions are fixed and ignore the pad name: only unlinking is allowed.
        return false;
    }

    @Override
    public boolean canDetach(String padName) {
        return false;
    }

    @Override
    public boolean canCopy(String padName) {
        return false;
    }

    @Override
    public boolean canUnlink(String padName) {
        return true;
    }

    @Override
    public boolean canAddInside(String padName) {
        return false;
    }

    @Override
    public boolean canAddDetached(String padName) {
        return false;
    }

    @Override
    public boolean canAttach(String padName) {
        return false;
    }

    @Override
    public boolean canCloseInner(String padType) {
        boolean canClose = false;
        // True only when the type is known and its canclosein property is true; an unknown type
        // gives false.
        LCPadInfo padInfo = (LCPadInfo) padInfos.get(padType);
        if (padInfo != null && padInfo.getBooleanProperty("canclosein")) {
            canClose = true;
        }
        return canClose;
    }

    @Override
    public boolean canCloseDetached(String padType) {
        boolean canClose = false;
        // Mirrors canCloseInner but reads the cancloseout property.
        LCPadInfo padInfo = (LCPadInfo) padInfos.get(padType);
        if (padInfo != null && padInfo.getBooleanProperty("cancloseout")) {
            canClose = true;
        }
        return canClose;
    }

    @Override
    public boolean isLessThenMax(String padName) {
        // No per-type limit is enforced by this container.
        return true;
    }

    @Override
    public void addPadListener(LCPadListener pad) {
        padListeners.add(pad);
    }

    @Override
    public void removePadListener(LCPadListener pad) {
        padListeners.remove(pad);
    }

    @Override
    public List getPadListeners() {
        return padListeners;
    }

    @Override
    public LCSessionProperties getInitialProperties() {
        // Both this and getDefaultSessionProperties return ApplicationManager's initial
        // properties, so there is no separate default set.
        return ApplicationManager.getInitProperties();
    }

    @Override
    public LCSessionProperties getDefaultSessionProperties() {
        return ApplicationManager.getInitProperties();
    }

    @Override
    public boolean insertPadInLayout(LCPad pad) {
        // Pads are not created or placed by this container; they reach it only through the
        // widgets.
        return false;
    }

    @Override
    public LCPad createPad(String padType, LCSessionProperties props, int movable, Object pos) {
        return null;
    }

    @Override
    public LCPad createPad(String padType, LCSessionProperties props, int movable, Object pos, LCPadLayout layout, boolean assignCode) {
        return null;
    }

    @Override
    public void openBrowserWindow(String url, String windowName, String windowOptions) {

    }

    @Override
    public void openBrowserWindow(String url, String windowName) {
        // hand the URL to the desktop's default browser
        try {
            // windowName is not used. The URL is trimmed first, and every failure is logged
            // instead of thrown: a null URL, bad URI syntax, a platform without Desktop support,
            // or a browse error.
            Desktop.getDesktop().browse(new URI(url.trim()));
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public void openBrowserWindow(String urlToOpen) {
        openBrowserWindow(urlToOpen, null);
    }

    @Override
    public void openIndependentBrowserWindow(String urlToOpen, String sessInfo) {
        // sessInfo becomes the window name, which the two-argument overload does not use, so this
        // behaves like a plain open.
        openBrowserWindow(urlToOpen, sessInfo);
    }

    @Override
    public Object evalJavaScript(String script) {
        return null;
    }

    @Override
    public Object evalJavaScript(Component browserComponent, String script) {
        return null;
    }

    @Override
    public void loadBrowserWindow(Component browserComponent, String url) {

    }

    @Override
    public LCPortfolioManager getPortfolioManager() {
        return null;
    }

    @Override
    public void symbolLookup(Component component, String symbol, int chartType, boolean addToParentSymbol, boolean hideTypeCombo) {
        // A new dialog is created for each lookup.
        new SymbolLookupDialog().showLookup(component, symbol, chartType, addToParentSymbol, hideTypeCombo);
    }

    @Override
    public void symbolLookup(Component component, String symbol, int chartType, String restoreTicker, String restoreExchange, String restoreSectorMarketStruct, boolean disableExchangeFilter, boolean disableSectorAndMarketStructureFields, boolean addToParent) {
        SymbolLookupDialog slDialog = new SymbolLookupDialog();
        // The earlier search criteria are restored before the dialog is shown, so it opens with
        // them; chartType is not passed on in this overload.
        slDialog.restoreSearchCriteria(restoreTicker, restoreExchange, restoreSectorMarketStruct);
        slDialog.showLookupInMode(component, symbol, disableExchangeFilter, disableSectorAndMarketStructureFields, addToParent);

    }

    @Override
    public LCSessionProperties saveSession() {
        // The session snapshot is whatever ApplicationManager collects for the workspace.
        return ApplicationManager.collectWorkspaceProperties();
    }

    @Override
    public MonsoonClipboard getClipboard() {
        return null;
    }

    @Override
    public LCPad getFocusedPad() {
        return null;
    }

    @Override
    public void changeFocusedPad(Component component) {

    }

    @Override
    public void unfocusPad(LCPad pad) {

    }

    @Override
    public Command getCommand(ActionInfo actionInfo) {
        return null;
    }

    @Override
    public boolean allowsAction(ActionInfo actionInfo) {
        return false;
    }

    @Override
    public boolean canBrowserSupportPadFocus() {
        return true;
    }

    @Override
    public boolean allowsPopupPads() {
        return false;
    }

    @Override
    public void setBuildInformation(BuildInformation info) {
        buildInformation = info;
    }

    @Override
    public BuildInformation getBuildInformation() {
        return buildInformation;
    }

    @Override
    public LocalFileInfo getLocalFileInfo() {
        return localFileInfo;
    }

    @Override
    public int getNumOfExternalPads() {
        return 0;
    }

    @Override
    public boolean isAddSymbolsOK() {
        return false;
    }

    @Override
    public String getCurrentThemeId() {
        return null;
    }

    @Override
    public String getApplicationName() {
        return null;
    }

    /**
     * The factory of the pads' title bars and footers: the widgets are Market-Q pads.
     */
    @Override
    public MonsoonFactory getMonsoonFactory() {
        return factory;
    }

    @Override
    public ToolPanel[] getToolPanels() {
        return null;
    }

    @Override
    public LineToolHolder getToolHolder(String padType) {
        return null;
    }

    @Override
    public SymbolAutocompleteManager getSymbolAutocompleteManager() {
        // Returns a shared instance rather than one per container.
        return StandardSymbolAutocompleteManager.getInstance();
    }
}
