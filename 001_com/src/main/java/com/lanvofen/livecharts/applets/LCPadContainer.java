/*
 * Declares the services a pad host provides. These cover application exit and layout refresh,
 * tracking of detached pad frames and windows, pad lookup and per-name permission checks, and pad
 * creation and listeners. They also cover session saving, focus, browser windows and JavaScript,
 * symbol lookup, actions, and shared helpers such as the clipboard, local file settings and tool
 * panels. Only signatures are given, so each implementation defines the behaviour.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.util.BuildInformation;
import com.lanvofen.livecharts.StandAlonePadFrame;
import com.lanvofen.livecharts.common.LineToolHolder;
import com.lanvofen.livecharts.common.ToolPanel;
import com.lanvofen.livecharts.runtime.MonsoonClipboard;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteManager;
import com.lanvofen.livecharts.web.LCPortfolioManager;
import com.lanvofen.util.Command;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LCPadContainer {
    public Component getMainComponent();

    public void exitApplication(boolean force, boolean alt1, boolean alt2);

    public void validateLayout();

    public void repaintAll();

    public void addSeparatePadFrame(StandAlonePadFrame frame);

    public void removeSeparatePadFrame(StandAlonePadFrame frame);

    public void addSeparateWindow(javax.swing.JFrame frame);

    public void removeSeparateWindow(javax.swing.JFrame frame);

    public void showMessage(String s, int type);

    public TradeIndicators getBrowserWindow();

    public LCPadLayout getLCPadLayout();

    public LCPadLayoutAdjuster getLCPadLayoutAdjuster();

    public LCPad[] getAllPads();

    /**
     * Returns a raw Set, so the element type and how excludePad is matched are left to the
     * implementation.
     */
    public Set getAllActivePads(String excludePad);

    /**
     * Returns a raw Map with undeclared key and value types. The one-argument overload can also
     * leave out hidden pads.
     */
    public Map getPadInfos();

    public Map getPadInfos(boolean excludeHidden);

    public LCPadInfo getPadInfo(String name);

    public boolean canMove(String name);

    public boolean canDetach(String name);

    public boolean canCopy(String name);

    public boolean canUnlink(String name);

    public boolean canAddInside(String name);

    public boolean canAddDetached(String name);

    public boolean canAttach(String name);

    public boolean canCloseInner(String name);

    public boolean canCloseDetached(String name);

    public boolean isLessThenMax(String name);

    public void addPadListener(LCPadListener l);

    public void removePadListener(LCPadListener l);

    public List getPadListeners();

    public LCSessionProperties getInitialProperties();

    public LCSessionProperties getDefaultSessionProperties();

    public boolean insertPadInLayout(LCPad newPad);

    /**
     * Both overloads take a class name, initial properties, a position and an opaque data object.
     * The longer one adds a target layout and whether the new pad takes focus.
     */
    public LCPad createPad(String className, LCSessionProperties properties, int pos, Object data);

    public LCPad createPad(String className, LCSessionProperties properties, int pos, Object data, LCPadLayout layout,
            boolean focus);

    /**
     * The three overloads narrow from a named window with a target id down to a bare URL.
     */
    public void openBrowserWindow(String windowName, String url, String targetId);

    public void openBrowserWindow(String windowName, String url);

    public void openBrowserWindow(String url);

    public void openIndependentBrowserWindow(String url, String fileName);

    public Object evalJavaScript(String script);

    /**
     * Like the one-argument form, but also takes the browser component to run the script in.
     */
    public Object evalJavaScript(Component browser, String script);

    public void loadBrowserWindow(Component browseWindow, String url);

    public LCPortfolioManager getPortfolioManager();

    public void symbolLookup(Component padComp, String name, int instrumentType, boolean addMode, boolean closeMode);

    public void symbolLookup(Component padComp, String actionType, int instrumentType, String prompt, String controlId, String additionalData, boolean modal, boolean executeAction,
            boolean focus);

    public LCSessionProperties saveSession();

    public MonsoonClipboard getClipboard();

    /**
     * LCPadBorder compares pads with this result by identity to choose focused colours.
     */
    public LCPad getFocusedPad();

    public void changeFocusedPad(Component pad);

    public void unfocusPad(LCPad pad);

    public Command getCommand(ActionInfo actionInfo);

    public boolean allowsAction(ActionInfo actionInfo);

    public boolean canBrowserSupportPadFocus();

    public boolean allowsPopupPads();

    public void setBuildInformation(BuildInformation buildInformation);

    public BuildInformation getBuildInformation();

    /**
     * IMAFLocalFileInfo is one implementation of the returned type.
     */
    public LocalFileInfo getLocalFileInfo();

    public int getNumOfExternalPads();

    public boolean isAddSymbolsOK();

    public String getCurrentThemeId();

    public String getApplicationName();

    public MonsoonFactory getMonsoonFactory();

    public ToolPanel[] getToolPanels();

    public LineToolHolder getToolHolder(String type);

    public SymbolAutocompleteManager getSymbolAutocompleteManager();
}
