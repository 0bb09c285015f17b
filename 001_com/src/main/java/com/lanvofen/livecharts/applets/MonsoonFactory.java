package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.LCWorkspace;
import com.lanvofen.livecharts.LCWorkspaceManager;
import com.lanvofen.livecharts.common.AdvancedTabbedPane;
import com.lanvofen.livecharts.common.MarketClock;
import com.lanvofen.livecharts.common.MonsoonPanel;
import com.lanvofen.livecharts.common.MonsoonStatusInfoPanel;
import com.lanvofen.livecharts.common.MonsoonToolbarPanel;
import com.lanvofen.livecharts.common.PadFooter;
import com.lanvofen.livecharts.common.PadTitlebarButtonPanel;
import com.lanvofen.livecharts.common.PadTitlebarLeftPanel;
import com.lanvofen.livecharts.common.SymbolContextMenuProvider;
import com.lanvofen.livecharts.common.ToolPanel;
import com.lanvofen.livecharts.research.template.DefaultTemplateManager;
import com.lanvofen.livecharts.research.template.TemplateManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.livecharts.runtime.undo.UndoManager;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.utils.autocomplete.StandardSymbolAutocompleteManager;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtilManager;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

/**
 * Hooks that tailor the Monsoon applet to an application type. Subclasses must supply the abstract
 * methods. The other methods have defaults, and many of those return null to mean the feature is
 * absent.
 */
public abstract class MonsoonFactory {
        
    /**
     * This method provides application name.
     */
    public abstract String getApplicationName();

    /**
     * This method returns URL of the image that is displayed in the empty space in the About dialog.
     *
     * @return url of the image that is displayed in the empty space in the About dialog.
     */
    public abstract String getAboutLogoURL();

    public abstract MonsoonPanel createMonsoonTopPanel(MonsoonApplet monsoonApplet);

    public abstract MonsoonToolbarPanel createMonsoonToolbarPanel(MonsoonApplet applet);

    public abstract AdvancedTabbedPane createWorkspaceTabbedPanel(LCWorkspaceManager workspaceManager);

    /**
     * Creates MarketClock instance.
     *
     * @return null if not used.
     */
    public abstract MarketClock createMarketClock();

    /**
     * Creates status info panel in the Monsoon top toolbar.
     *
     * @return new instance of MonsoonStatusInfoPanel - by default.
     */
    public MonsoonStatusInfoPanel createMonsoonStatusInfoPanel() {
        return new MonsoonStatusInfoPanel();
    }

    /**
     * This returns a {@link PadTitlebarButtonPanel} or a derivation thereof
     * used to display the button needed to service pads drawn on the desktop
     *          
     * @param parent provided to the pad button
     */    
    public PadTitlebarButtonPanel createPadTitlebarButtonPanel(TitlebarPanel parent) {
        return new PadTitlebarButtonPanel(parent);
    }

    /**
     * This returns a {@link PadTitlebarLeftPanel} or a derivation thereof
     * used to display the lock and title held by pad in the desktop
     *
     * @param parent provided to the pad button
     */
    public PadTitlebarLeftPanel createPadTitlebarLeftPanel(TitlebarPanel parent) {
        return new PadTitlebarLeftPanel(parent);
    }

    /**
     * Simply construct an appropriate pad footer implementation here
     * or even a null if you don't want to show the footer
      
     * @return either a new decorated pad footer or null (as stated by default implementation)
     */
    public PadFooter createPadFooter(LCPad pad) {
        return null;
    }

    public abstract LCPadLayoutAdjuster getLCPadLayoutAdjuster();

    /**
     * Is action allowed at all?
     *
     * @param actionInfo action info
     * @return boolean
     */
    public boolean allowsAction(ActionInfo actionInfo) {
        // The log action is offered only in debug mode, and undo or redo only while the undo
        // manager supports it. Every other action is allowed.
        if (actionInfo == ActionInfo.GENERAL_LOG && !LCUtil.isDebugMode()) {
            return false;
        }
        if ((actionInfo == ActionInfo.GENERAL_UNDO || actionInfo == ActionInfo.GENERAL_REDO) && !UndoManager.isUndoSupported()) {
            return false;
        }
        return true;
    }

    // /////////////////////////////////////
    //
    // app type-dependent stuff
    //
    // ////////////////////////////////////
    public abstract LocalFileInfo getLocalFileInfo();

    public abstract boolean isAddSymbolsOK();

    /**
     * Return panel displayed on MonsoonStatusBar.
     * Default implementation returns null.
     *
     * @param monsoonApplet container
     * @return MonsoonPanel or null
     */
    public MonsoonPanel createMonsoonStatusPanel(MonsoonApplet monsoonApplet) {
        return null;
    }

    // /////////////////////////////////////
    //
    // dashboard stuff
    //
    // ////////////////////////////////////

    /**
     * Create custom symbol action for constructed action source provider (list, table, graph, symbol pad)
     *
     * @param actionSourceProvider provider
     * @param actionName           action name
     * @return symbol action created by factory or null
     */
    public ActiveFieldResolver createCustomSymbolAction(SymbolActionSourceProvider actionSourceProvider, String actionName) {
        return null;
    }

    /**
     * Return field set util manager, creating and registering it on first use.
     *
     * @return FieldSetUtilManager
     */
    public FieldSetUtilManager getFieldSetUtilManager() {
        // The manager is created and its utils registered on the first call only. Later calls
        // return the same instance.
        if (fieldSetUtilManager == null) {
            fieldSetUtilManager = new FieldSetUtilManager();
            fieldSetUtilManager.registerUtils();
        }
        return fieldSetUtilManager;
    }

    /**
     * Returns a template manager initialized to specific factory
     *
     * @return template manager
     */
    public TemplateManager getTemplateManager() {
        // The template manager is created on first use and reused after that.
        if (templateManager == null) {
            templateManager = new DefaultTemplateManager();
        }
        return templateManager;
    }

    public ToolPanel createTopToolPanel() {
        // The two bars differ only in the flag passed to ToolPanel: false for the top bar, true
        // for the bottom bar.
        return new ToolPanel(false);
    }

    public ToolPanel createBottomToolPanel() {
        return new ToolPanel(true);
    }

    public void sessionCreated(LCSessionProperties props, Session session) {
        // default nothing to do
    }

    /**
     * Creates ExternalDataPanelFactory or reference existing.
     * <p>
     * If you want to implement a new factory just override this method:
     * <pre>
     * public ExternalDataPanelFactory getExternalDataPanelFactory() {
     *    if (externalDataPanelFactory == null) {
     *        externalDataPanelFactory = new MyExternalDataPanelFactory(props);
     *    }
     *    return externalDataPanelFactory;
     * }
     * </pre>
     */
    public ExternalDataPanelFactory getExternalDataPanelFactory() {
        // The default factory is created on first use and reused after that. A subclass can
        // override this method as shown above.
        if (externalDataPanelFactory == null) {
            externalDataPanelFactory = new ExternalDataPanelFactory();
        }
        return externalDataPanelFactory;
    }

    public LCWorkspace createWorkspace(final String name, final LCPadLayout padLayout) {
        return new LCWorkspace(name, padLayout);
    }

    public LCWorkspace createWorkspace(final String name, final LCSessionProperties props) {
        return new LCWorkspace(name, props);
    }

    public void workspaceLoaded(LCSessionProperties workspace) {
    }

    public SymbolContextMenuProvider getSymbolContextMenuProvider() {
        return null;
    }

    /**
     * Allows base applets to create its own event handler
     * for responding to event dispatcher events pre-empting
     * AWT events.
     *
     * @return custom event handler for base applet
     */
    public MonsoonEventHandler getBaseEventHandler() {
        return null;
    }

    public boolean showUsername() {
        // The username is shown when the permission parameter is absent.
        return LiveChartState.getInstance().getBooleanParameterOrDefault("PERMISSION_SHOW_USERNAME", true);
    }

    public String getDisplayedUsername() {
        LiveChartState state = LiveChartState.getInstance();
        // Display rules are numbered from 0 to userdisplayrules.count - 1. With no count set, the
        // username is returned as is.
        String username = state.getParameter("PARAM_USERNAME");

        LCSessionProperties padContainerProps = state.getLcPadContainer().getDefaultSessionProperties();
        int count = padContainerProps.getInt("userdisplayrules.count", 0);
        for (int i = 0; i < count; i++) {
            String search = padContainerProps.getProperty("userdisplayrules.from" + i);
            String replace = padContainerProps.getProperty("userdisplayrules.to" + i);
            // Rules with an empty pattern or replacement are skipped. The pattern must match the
            // whole username, and only the first matching rule is applied. For example, from0
            // "(\w+)\..*" with to0 "$1" turns "trader01.desk" into "trader01".
            if (!CommonUtils.isEmpty(search) && !CommonUtils.isEmpty(replace) && username.matches(search)) {
                username = username.replaceAll(search, replace);
                // break after first match.
                break;
            }
        }

        return username;
    }

    /**
     * Shows or hides the toolbar.
     *
     * @param container   monsoon applet
     * @param showToolbar true if toolbar should be visible
     */
    public abstract void showToolbar(MonsoonApplet container, boolean showToolbar);

    public void onSessionExpired() {
    }

    public SymbolAutocompleteManager getSymbolAutocompleteManager() {
        return StandardSymbolAutocompleteManager.getInstance();
    }

    /**
     * Called when pads are defined. Allows to filter pads or setup custom stuff.
     */
    public void padsDefined() {
    }

    /**
     * Return custom font component for specific client.
     *
     * @param container monsoon applet
     * @return font component
     */
    public abstract FontSizeComponent getFontSizeComponent(MonsoonApplet container);

    /**
     * Create custom pad type.
     *
     * @param type         pad type created
     * @param sessionProps pad session props
     * @param padNumber    pad number
     * @param source       source if available - can be null
     * @param padLayout    pad layout used
     * @param isPopup      whether the pad is a popup
     * @return custom pad instance or null
     */
    public LCPad createPadCustomAction(String type, LCSessionProperties sessionProps, int padNumber, Object source, LCPadLayout padLayout, boolean isPopup) {
        return null;
    }

    public boolean canChangeTabOrientation(MonsoonApplet container) {
        // Changing the orientation is allowed unless the session properties set
        // changetabbedpaneorientation to false.
        return container.getDefaultSessionProperties().getBoolean("changetabbedpaneorientation", true);
    }

    public int getDefaultTabOrientation(MonsoonApplet container) {
        return LCProperties.getInstance().getInt("WRKSPC_TAB_LOCATION");
    }

    /**
     * The factory may use this method to retrieve
     * a value stored in the given context.
     */
    public String findValueInContext(Object context, String name) {
        return null;
    }

    // /////////////////////////////////////
    // 
    // fields
    //
    // ////////////////////////////////////
    protected FieldSetUtilManager fieldSetUtilManager;
    /**
     * These fields are protected so a subclass can set its own instance before the lazy getters
     * would create the default one.
     */
    protected TemplateManager templateManager;
    protected ExternalDataPanelFactory externalDataPanelFactory;

}
