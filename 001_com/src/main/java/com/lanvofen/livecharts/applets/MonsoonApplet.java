/*
 * Runs the main window of a market-data client that is launched as an applet. On the first start
 * it reads launch parameters and fetches initial settings from the server, retrying when a fetch
 * fails. It then picks a factory that builds the UI panels, opens the data session, registers
 * extra field providers, builds the layout and restores a saved workspace, with a fallback through
 * recovery files. Workspaces, detached pad frames and line-tool holders live in shared lists:
 * saveSession collects all of their state into one property set, and loadSession and
 * applyProperties push such a set back out. A global key dispatcher and the mouse-gesture handler
 * turn hotkeys into commands taken from getCommand, from pads or from standalone executors. Exit
 * goes through onApplicationExit, which may prompt, persist and log out before onDestroy tears
 * down dialogs, pads and services.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.blackscholes.BlackScholesAnalyticsValueProvider;
import com.lanvofen.jmaf.blackscholes.BlackScholesModel;
import com.lanvofen.jmaf.blackscholes.InterestRates;
import com.lanvofen.jmaf.charts.ChartObjectDefaultProperties;
import com.lanvofen.jmaf.charts.ChartViews;
import com.lanvofen.jmaf.marketdepth.MarketDepthMapper;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.session.ConnectionManagerSession;
import com.lanvofen.jmaf.session.ConnectionWatcher;
import com.lanvofen.jmaf.session.ConnectionWatcherListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.SessionInfoBean;
import com.lanvofen.jmaf.session.manager.JmafSessionManager;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAdditionalyProvidedActiveField;
import com.lanvofen.jmaf.tuple.StatusFlagFactory;
import com.lanvofen.jmaf.tuple.WithAdditionalRecordFieldValuesProviderSupport;
import com.lanvofen.jmaf.util.BuildInformation;
import com.lanvofen.jmaf.util.CEFMapper;
import com.lanvofen.jmaf.util.ConvenientAppletBase;
import com.lanvofen.jmaf.util.ETFMapper;
import com.lanvofen.jmaf.util.SearchRelatedSymbolsMapper;
import com.lanvofen.jmafkit.marketcenter.TimeSalesDataCache;
import com.lanvofen.livecharts.CCSField;
import com.lanvofen.livecharts.CCSProvider;
import com.lanvofen.livecharts.LCFilePersistenceManager;
import com.lanvofen.livecharts.LCPersistenceManager;
import com.lanvofen.livecharts.LCPersistenceManagerException;
import com.lanvofen.livecharts.LCServerPresistenceManager;
import com.lanvofen.livecharts.LCWorkspace;
import com.lanvofen.livecharts.LCWorkspaceManager;
import com.lanvofen.livecharts.NewsDrivenFieldValueProvider;
import com.lanvofen.livecharts.StandAlonePadFrame;
import com.lanvofen.livecharts.apptools.logging.LoggingFrame;
import com.lanvofen.livecharts.apptools.logging.LoggingManager;
import com.lanvofen.livecharts.audit.AuditManager;
import com.lanvofen.livecharts.chart.AddStudyDialog;
import com.lanvofen.livecharts.cobrand.baml.BamlFactory;
import com.lanvofen.livecharts.cobrand.bamldummy.BamlDummyFactory;
import com.lanvofen.livecharts.cobrand.nfs.NfsFactory;
import com.lanvofen.livecharts.common.AdvancedTabbedPane;
import com.lanvofen.livecharts.common.ConnectionStatusInfo;
import com.lanvofen.livecharts.common.LCFileChooser;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LineToolHolder;
import com.lanvofen.livecharts.common.MarketClock;
import com.lanvofen.livecharts.common.MonsoonFontSize;
import com.lanvofen.livecharts.common.MonsoonPanel;
import com.lanvofen.livecharts.common.MonsoonStatusInfoPanel;
import com.lanvofen.livecharts.common.MonsoonThemes;
import com.lanvofen.livecharts.common.MonsoonToolbarPanel;
import com.lanvofen.livecharts.common.ToolPanel;
import com.lanvofen.livecharts.detailedquotenew.InstrumentFields;
import com.lanvofen.livecharts.dialogs.AboutWindow;
import com.lanvofen.livecharts.dialogs.CantConnectDialog;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.IndexConstituentsDialog;
import com.lanvofen.livecharts.dialogs.LocalHistoryDialog;
import com.lanvofen.livecharts.dialogs.MonsoonSettingsDialog;
import com.lanvofen.livecharts.dialogs.SectorDialog;
import com.lanvofen.livecharts.dialogs.SymbolLookupDialog;
import com.lanvofen.livecharts.dialogs.VWAPCalculatorDialog;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcut;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.hotlists.data.HotListData;
import com.lanvofen.livecharts.newnews.NewsUtils;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.newquotes.alerts.AlertsLogFrame;
import com.lanvofen.livecharts.newquotes.alerts.OrganizeAlertsFrame;
import com.lanvofen.livecharts.portfolio.PortfolioManager;
import com.lanvofen.livecharts.portfolio.PortfolioTypes;
import com.lanvofen.livecharts.quotes.SnapQuote;
import com.lanvofen.livecharts.reporting.ReportManager;
import com.lanvofen.livecharts.research.ResearchManager;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.ClientIp;
import com.lanvofen.livecharts.runtime.DDEManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.LocalFileManager;
import com.lanvofen.livecharts.runtime.MonsoonClipboard;
import com.lanvofen.livecharts.runtime.MonsoonServerStatusListener;
import com.lanvofen.livecharts.runtime.NativeWindowsUtility;
import com.lanvofen.livecharts.runtime.RTDManager;
import com.lanvofen.livecharts.runtime.TrayIconManager;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.actions.HotkeyInfo;
import com.lanvofen.livecharts.runtime.actions.HotkeyManager;
import com.lanvofen.livecharts.runtime.actions.MouseGesture;
import com.lanvofen.livecharts.runtime.actions.StandaloneActionExecutor;
import com.lanvofen.livecharts.runtime.adminmsg.AdminMsgManager;
import com.lanvofen.livecharts.runtime.adminmsg.NonblockingAdminMsgFrame;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionManager;
import com.lanvofen.livecharts.runtime.undo.UndoManager;
import com.lanvofen.livecharts.sectors.SectorsDataProvider;
import com.lanvofen.livecharts.ticker.news.NewsTicker;
import com.lanvofen.livecharts.ticker.quote.QuoteTicker;
import com.lanvofen.livecharts.ui.SplitterBar;
import com.lanvofen.livecharts.utils.BrowserUtil;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.livecharts.utils.mqtest.MQTestServer;
import com.lanvofen.livecharts.web.LCPortfolioManager;
import com.lanvofen.livecharts.webfeed.WebFeedManager;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Base64;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FontManager;
import com.lanvofen.util.PastedSymbolTransformer;
import com.lanvofen.util.TempFolderUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.RequestPoolExecutor;
import com.lanvofen.util.common.StringInputStream;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.PanelUI;

public class MonsoonApplet extends ConvenientAppletBase
        implements ConnectionWatcherListener, LCPadContainer,
        LCPadListener, MouseGestureExecutorWindow, DropTargetListener {

    static final Logger logger = Logger.getLogger(MonsoonApplet.class);
    /**
     * Set in the constructor and used for every user-visible text and formatted message in this
     * class.
     */
    LanguageManager languageManager;
    /**
     * Assigned only near the end of onStart. Page import and export and loading the default
     * workspace count their actions through it, so they expect start to have completed.
     */
    AuditManager auditManager;
    /**
     * JVM temp directory with a trailing separator. It is the prefix of the recovery-file and
     * session-file paths built in onStart.
     */
    private final static String tempDirPrefix = System.getProperty("java.io.tmpdir") + File.separator;

    //factory
    protected MonsoonFactory factory = null;
    //state
    protected LiveChartState chartState;
    //  for the creation of new pads
    private Map padInfoMap = new LinkedHashMap();
    //  listeners
    private List padListeners = new ArrayList();
    /**
     * At most one undecorated info window exists at a time. showMessage hides and disposes the
     * current one before it shows anything new.
     */
    private JDialog messageDialog = null;
    //////////////////////////////////////////////////////////////////////////////
    //  GUI components
    //////////////////////////////////////////////////////////////////////////////
    //main container
    private JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
    /**
     * Holds the status panel in its north slot and the bottom tool panel in its south slot. It is
     * attached to the applet's south side in buildLayout.
     */
    private JPanel southPanel = new JPanel(new BorderLayout(0, 0));
    // top panels
    private MonsoonPanel monsoonTopPanel;
    /**
     * Created by the factory on the first loadSession and created again when a load changes the
     * locale. It stays null if the factory supplies none.
     */
    MonsoonToolbarPanel toolbarPanel;
    /**
     * Exists only while snap quotes are allowed. It is replaced when the locale changes so its
     * texts are rebuilt.
     */
    private SnapQuote snapQuote;
    /**
     * Line-tool holders for the snap quote and the two tickers. Each holder's state is saved and
     * restored under its own property prefix, and onDestroy disposes every holder.
     */
    private List toolHolders = new ArrayList();
    /**
     * Created by the factory in buildLayout. saveSession, loadSession and applyProperties call it
     * without a null check.
     */
    MarketClock marketClock;
    //  status bar
    private MonsoonStatusInfoPanel statusInfoPanel;
    /**
     * Recreated by loadSession when it is missing or the locale changes. Its properties are saved
     * under the "statuspanel." prefix.
     */
    private MonsoonPanel statusPanel;
    private int counter = 0;
    /**
     * Becomes true only after the initial settings are fetched from the server. saveWorkspace and
     * persistSession return without doing anything while it is false.
     */
    private boolean propertiesLoaded = false;
    /**
     * Working defaults, merged in onStart from the font defaults, the server settings, decrypted
     * custom attributes and the default theme. applyProperties later writes every applied key into
     * it as well.
     */
    protected LCSessionProperties defaultSessionProperties = new LCSessionProperties();
    /**
     * Snapshot of defaultSessionProperties taken in onStart after the theme merge.
     * restoreDefaultSessionProperties copies it back.
     */
    private LCSessionProperties initialProperties = new LCSessionProperties();
    /**
     * Calculated-field provider, created only when the settings list at least one usable field.
     * onDestroy stops it.
     */
    private CCSProvider ccsProvider;
    /**
     * News-driven field provider, created only when "newssf.activity-period" is configured.
     * onDestroy stops it.
     */
    private NewsDrivenFieldValueProvider newsProvider;
    /**
     * Option analytics provider, registered whenever the session supports additional field
     * providers. onDestroy detaches it.
     */
    private BlackScholesAnalyticsValueProvider blackScholesProvider;
    /**
     * Either the server-backed or the file-backed store, chosen by the "persistencemanager"
     * property in onStart.
     */
    private LCPersistenceManager persistenceManager;
    /**
     * Built in onStart once the factory is known. It owns the pages and their layouts, and most
     * pad queries here go through it.
     */
    protected LCWorkspaceManager workspaceManager;
    //windows
    private List separatePadFrames = new ArrayList();
    /**
     * Plain frames registered from outside through addSeparateWindow. disposePadFrames hides and
     * disposes them on destroy and before each session load.
     */
    private List separateWindows = new ArrayList();
    //session
    private ServerStatusSession serverStatusSession;
    /**
     * Session facet that calculated, news and analytics providers are registered with. It stays
     * null when the session did not open.
     */
    private WithAdditionalRecordFieldValuesProviderSupport additionalFieldsProvider;
    /**
     * Registered with the server-status facet in onStart and removed again in onDestroy.
     */
    private MonsoonServerStatusListener serverStatusListener = new MonsoonServerStatusListener(this);
    private BigInteger modulus = new BigInteger(
            "7334179008063107623588727223180293730043800760227905854964953919701874600327732769483334426248480450951906607656623435628474373458545268087350512084954067");
    /**
     * The top tool panel.
     */
    ToolPanel topToolPanel;
    /**
     * The bottom tool panel.
     */
    ToolPanel bottomToolPanel;
    /**
     * Holds the top panel then the bottom panel. Either entry may be null when the factory
     * supplies no panel.
     */
    private ToolPanel[] toolPanels;
    private ConnectionStatusInfo connectionStatusInfo;
    private MonsoonClipboard clipboard;
    /**
     * Pad that currently receives pad-level hotkeys and commands. changeFocusedPad and unfocusPad
     * change it.
     */
    LCPad focusedPad = null;
    /**
     * Copy of the last successfully collected session. persistSession writes it before every save
     * attempt.
     */
    private String successRecoveryPath;
    /**
     * Exists only after a save failed, because the success copy is renamed to this path.
     * buildLayout offers it to the user on the next start and then deletes it.
     */
    private String failRecoveryPath;
    /**
     * Prevents start from running onStart a second time.
     */
    private boolean started = false;
    /**
     * When false, the exit save and logout are skipped entirely. exitApplication clears it so a
     * second exit path does not prompt again.
     */
    private boolean askOnClose = true;
    /**
     * Monitor that each event-thread exit task notifies when it finishes, whether it succeeded or
     * failed.
     */
    private final Object lock = new Object();
    /**
     * Set from outside when the server ended the session. It suppresses the logout request and
     * changes the not-connected status text.
     */
    private boolean serverKickedOff = false;
    /**
     * Ctrl+Tab page switcher, created on first use by getTabSwitcherWindow.
     */
    private TabSwitcherWindow tabSwitcherWindow = null;
    private Boolean browserFocusSupport = null;
    /**
     * Properties under "widget." from the last loaded session. saveSession writes them back
     * unchanged.
     */
    private LCSessionProperties widgetProperties = null;
    /**
     * Computed once in onStart by isBrowserPadFixNeeded. When true, changeFocusedPad repaints
     * browser pads after focus leaves one of them.
     */
    private boolean browserPadFixNeeded = false;
    private boolean workspaceLanguageApplied = false;

    /**
     * Sets up only what must exist before start: build info, UI defaults, a chart state bound to
     * this applet, the applet as its own first pad listener, the language manager, and a drop
     * target that routes dropped files to drop. All session work waits until start.
     */
    public MonsoonApplet() {
        setBuildInformation(new BuildInformation("data/buildinfo.properties"));
        GuiUtil.applyUiDefaults();

        //state
        chartState = LiveChartState.create(this);
        // listeners
        addPadListener(this);
        // The default language must be initialized before getInstance is called.
        LanguageManager.initDefault();
        languageManager = LanguageManager.getInstance();

        // GUI
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
    }


    /**
     * Does nothing. Teardown happens in destroy, which exitApplication calls right after stop.
     */
    @Override
    public void stop() {
    }

    @Override
    public void start() {
        // Repeated start calls from the host are ignored.
        if (started)
            return;
        onStart();
        // Set only after onStart returns normally. If onStart throws, a later start runs it again.
        started = true;
    }

    /**
     * Always null here.
     */
    public TradeIndicators getBrowserWindow() {
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////
    //  BUILDLAYOUT()
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Builds the main layout, loads the session and installs the global key and event handlers.
     */
    private void buildLayout() {

        // Tool panels, the market clock and the status info panel come from the factory before any
        // session is loaded, because loadSession adds holders to topToolPanel and configures
        // marketClock.
        setLayout(new BorderLayout());
        LCProperties chartProperties = chartState.getProperties();

        setBackground(chartProperties.getColor("APPLET_BACKGROUND"));
        chartState.setDocumentBase(getDocumentBase());

        mainPanel.setOpaque(true);
        Color color = chartProperties.getColor("APPLET_BACKGROUND");
        mainPanel.setBackground(color);

        //  create tool panels
        topToolPanel = factory.createTopToolPanel();

        bottomToolPanel = factory.createBottomToolPanel();

        // Either entry may be null. Code that reads the array has to allow for that.
        toolPanels = new ToolPanel[]{topToolPanel, bottomToolPanel};
        add(southPanel, BorderLayout.SOUTH);

        // The bottom tool panel sits below the status panel, which loadSession puts in the north
        // slot of southPanel.
        if (bottomToolPanel != null) {
            southPanel.add(bottomToolPanel, BorderLayout.SOUTH);
        }

        if (topToolPanel != null) {
            mainPanel.add(topToolPanel, BorderLayout.SOUTH);
        }

        //  create the market clock
        marketClock = factory.createMarketClock();
        //  status info
        statusInfoPanel = factory.createMonsoonStatusInfoPanel();

        // The stored workspace is loaded into a copy of the defaults rather than into an empty
        // set, so the defaults themselves are not modified.
        LCSessionProperties savedProps = defaultSessionProperties.copy();

        boolean loadSavedWrkspc = true;

        // This file exists only when a previous persistSession failed and renamed the success copy
        // to this path.
        File recoverFile = new File(failRecoveryPath);
        LCSessionProperties recoveredProps;

        //  1.  load the fail-recovery file if exists
        if ((recoveredProps = LCFilePersistenceManager.loadFromFile(recoverFile)) != null) {
            // Closes any open info window before the recovery question appears.
            showMessage(null, 0);
            int result = GuiUtil.showQuestionDialog(this, languageManager.getText("common.loadfromrecovquestion"), false);
            // Yes loads the recovered session and stores it as the new success-recovery copy.
            // Any other answer falls through to the normal saved workspace.
            if (result == JOptionPane.YES_OPTION) {
                loadSavedWrkspc = false;
                loadSession(recoveredProps);
                new LCFilePersistenceManager(new File(successRecoveryPath), true).save(recoveredProps);
            }
            // Deleted after either answer, so the recovery question is asked only once per
            // failure.
            LCFilePersistenceManager.deleteFile(recoverFile);
        }
        if (loadSavedWrkspc) {
            try {
                // Mode 2 shows a non-modal window that stays until the next showMessage call.
                showMessage(languageManager.getText("common.loadingmsg"), 2);
                loadPersistedSession(savedProps);
                loadSession(savedProps);
            } catch (LCPersistenceManagerException plme) {
                String msg = languageManager.format3("common.loaderrmsg", new Object[]{plme.getMessage()});

                //  try to load the last saved session
                recoverFile = new File(successRecoveryPath);

                if ((savedProps = LCFilePersistenceManager.loadFromFile(recoverFile)) != null) {
                    showMessage(msg + " " + languageManager.getText("common.wrkspcrecovwillbeloadedmsg"), 1);
                    loadSession(savedProps);
                } else {//load default
                    showMessage(msg + " " + languageManager.getText("common.dfltwrkspcwillbeloadedmsg"), 1);
                    // The defaults object itself is passed here, not a copy.
                    loadSession(defaultSessionProperties);
                }
            }
        }

        //
        // Initialize top panel
        if (monsoonTopPanel == null) {
            // loadSession already creates the top panel when it is missing, so this only retries
            // when the factory returned null there.
            monsoonTopPanel = factory.createMonsoonTopPanel(this);
            if (monsoonTopPanel != null) {
                mainPanel.add(monsoonTopPanel, BorderLayout.NORTH);
            }
        }

        // The workspace container goes into the center slot, which loadSession fills.
        add(mainPanel, BorderLayout.NORTH);

        KeyboardFocusManager keyboardFocusManager =
                KeyboardFocusManager.getCurrentKeyboardFocusManager();

        // Installed on the global focus manager, so it sees every key event of the application
        // before the focused component does.
        keyboardFocusManager.addKeyEventDispatcher(new KeyEventDispatcher() {
            // Set when a hotkey action runs and cleared on any key release. While it is set,
            // further presses are consumed, so holding a hotkey runs its action once and key
            // repeat does nothing.
            private ActionInfo lastActionInfo = null;
            // Time of the last action run, used to expire lastActionInfo when a release was never
            // seen.
            private long lastActionTime = -1;

            public final boolean dispatchKeyEvent(KeyEvent e) {
                int keyCode = e.getKeyCode();

                int id = e.getID();
                boolean specialCode = false;

                // The focus owner is null while another application has the focus; the pad-action
                // branch treats that case separately.
                Component ownerComp =
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

                long referenceTime;

                if (id == KeyEvent.KEY_PRESSED) {
                    // Escape closes the open popup menu and is consumed, but only when that popup
                    // is enabled.
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        LCPopupMenu popupMenu = LCPopupMenu.getOpenPopup();

                        if (popupMenu != null && popupMenu.isPopupEnabled()) {
                            popupMenu.setVisible(false);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.VK_TAB && e.isControlDown() && workspaceManager.isMultiPage()) {
                        // While the switcher is visible, each Ctrl+Tab moves its selection,
                        // backwards with Shift. There is no return here, so the press still goes
                        // on to the hotkey lookup below.
                        if (getTabSwitcherWindow().isVisible()) {
                            getTabSwitcherWindow().moveSelection(e.isShiftDown() ? -1 : 1);
                        } else {
                            // The switcher opens only when the focus is inside this applet.
                            if (ownerComp != null && GuiUtil.findAncestorOfClass(ownerComp, MonsoonApplet.class) != null) {
                                LCWorkspace activeWorkspace = workspaceManager.getActiveWorkspace();
                                // Gives the active page a screenshot before the switcher opens, if
                                // it has none yet.
                                if (activeWorkspace.getScreenShotImage() == null) {
                                    activeWorkspace.updateScreenShot();
                                }
                                TabSwitcherWindow tsw = getTabSwitcherWindow();
                                boolean forward = !e.isShiftDown();
                                // The selection starts at the current tab and moveSelection then
                                // steps once, so the first Ctrl+Tab already points at the next
                                // page, or the previous one with Shift.
                                tsw.selectedIndex = tsw.applet.getWorkspaceManager().getTabbedPane().getSelectedIndex();
                                int tabCount = tsw.applet.getWorkspaceManager().getTabbedPane().getTabCount();
                                // the switcher grows with the number of pages
                                tsw.setPreferredSize(new Dimension(480 + (tabCount << 3), 240 + (tabCount << 2)));
                                // For 5 pages the size set above is 520 by 260: the shift by 3
                                // adds 8 pixels of width per page and the shift by 2 adds 4 of
                                // height.
                                tsw.pack();
                                tsw.setVisible(true);
                                tsw.moveSelection(forward ? 1 : -1);
                                return true;
                            }
                        }
                    }

                    // Example: after an action at time T, presses before the release are consumed,
                    // but at T+10001 ms lastActionInfo is dropped, so a lost release cannot block
                    // hotkeys for good.
                    referenceTime = System.currentTimeMillis();
                    if (referenceTime - lastActionTime > 10000) {
                        lastActionInfo = null;
                    }

                    // An action already ran for this key and no release has come yet, so the
                    // repeat is swallowed.
                    if (lastActionInfo != null) {
                        return true;
                    }

                    HotkeyManager hotkeyManager = HotkeyManager.getInstance();
                    // The nearest ancestor of the focus owner that can run actions itself gets the
                    // first chance at the hotkey.
                    StandaloneActionExecutor standaloneActionExecutor = (StandaloneActionExecutor) GuiUtil
                            .findAncestorOfClassOrSubclass(ownerComp, StandaloneActionExecutor.class, true);
                    // The lookup runs when the hotkey manager claims the key or when a standalone
                    // executor is in the focus path.
                    if (hotkeyManager.shouldHandleKey(e) || standaloneActionExecutor != null) {
                        HotkeyInfo hotkeyInfo = new HotkeyInfo(e);

                        // Finds the action for this key combination in the active hotkey template.
                        ActionInfo actionInfo = hotkeyManager.getActiveTemplate().getActionForHotkey(hotkeyInfo);

                        // The factory can veto any action. A vetoed or unmapped key falls through
                        // and is not consumed.
                        if (actionInfo != null && allowsAction(actionInfo)) {
                            lastActionInfo = actionInfo;
                            lastActionTime = referenceTime;

                            Command command;
                            // When the executor produces a command, open popups are closed first
                            // and the command replaces all further handling.
                            if (standaloneActionExecutor != null && (command = standaloneActionExecutor.createCommand(actionInfo)) != null) {
                                LCPopupMenu.hideOpenPopup();
                                command.execute();
                                return true;
                            }

                            // Pad actions either create a new pad or are sent to the focused pad;
                            // all other actions go to getCommand.
                            if (actionInfo.isGeneralPadAction() || actionInfo.isPadSpecific()) {
                                if (actionInfo.isNewPadAction()) {//  create an empty pad
                                    // Mode -1 with no target lets createPad place the new pad
                                    // according to the WINDOW_OPEN_PLACE rule.
                                    createPad(actionInfo.getPadType(), null, -1, null);
                                } else {
                                    LCPad focusedPad = getFocusedPad();

                                    // A pad-specific action is delivered only when its category id
                                    // equals the focused pad's type.
                                    if (focusedPad != null && (actionInfo.isGeneralPadAction() || actionInfo.getCategoryId().equals(focusedPad.getType()))) {
                                        boolean takeIt = false;

                                        if (ownerComp == null) {//another application is focused
                                            takeIt = true;
                                        } else {
                                            LCPopupMenu openPopup = LCPopupMenu.getOpenPopup();

                                            // When the focus sits inside an open popup, the
                                            // component that opened the popup stands in for the
                                            // focus owner.
                                            if (openPopup != null) {
                                                if (GuiUtil.isAncestorOf(openPopup, ownerComp)) {
                                                    ownerComp = openPopup.getInvoker();
                                                }
                                            }

                                            if (ownerComp != null) {
                                                Component focusWindow = GuiUtil.getVisibleAncestorWindow(ownerComp);

                                                takeIt = focusWindow == GuiUtil.getVisibleAncestorWindow(ownerComp);
                                            }
                                        }
                                        if (takeIt) {
                                            Command padCommand;
                                            // The pad may return no command for the action, and
                                            // then nothing runs.
                                            if ((padCommand = focusedPad.createCommand(actionInfo)) != null) {
                                                LCPopupMenu.hideOpenPopup();
                                                padCommand.execute();
                                            }
                                        }
                                    }
                                }
                            } else {
                                Command command2;
                                // Application-wide actions are built by getCommand; a null result
                                // means the action has no command here.
                                if ((command2 = getCommand(actionInfo)) != null) {
                                    LCPopupMenu.hideOpenPopup();
                                    command2.execute();
                                }
                            }
                            // The key is consumed whenever an allowed action was found, even if no
                            // command resulted.
                            return true;
                        }
                    }
                }
                // Any key release ends the repeat guard.
                if (id == KeyEvent.KEY_RELEASED) {
                    if (lastActionInfo != null) {
                        lastActionInfo = null;
                    }
                    // Releasing Ctrl hides the switcher and activates the tab chosen in it.
                    if (keyCode == KeyEvent.VK_CONTROL && getTabSwitcherWindow().isVisible()) {
                        TabSwitcherWindow tabSwitcherWindow = getTabSwitcherWindow();
                        tabSwitcherWindow.setVisible(false);
                        workspaceManager.getTabbedPane().setSelectedIndex(tabSwitcherWindow.getCurrentTab());
                    }
                }
                // Always false here, so every event not handled above continues to its normal
                // target.
                return specialCode;
            }
        });

        // The highlight glass pane is installed once; getHighlightGlassPane returns null if
        // another pane replaces it.
        HighlightGlassPane glassPane = new HighlightGlassPane();
        setGlassPane(glassPane);

        //  report status
        reportStatus();

        //  AWT event handler
        Toolkit.getDefaultToolkit().addAWTEventListener(new GlobalAWTEventListener(this),
                AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
                        | AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);

        // Checks for administrator messages once the layout is built.
        AdminMsgManager.getInstance().checkMessages(true);
    }

    /**
     * Follows the same routing as the hotkey dispatcher, but the pad is taken from the component
     * under the gesture rather than from the focused pad, and open popups are not closed.
     */
    public void doActionForMouseGesture(Component component, MouseGesture mouseGesture) {
        // A null or invalid gesture does nothing.
        if (mouseGesture == null || !mouseGesture.isValid())
            return;

        logger.info("Mouse gesture: " + mouseGesture);

        HotkeyManager hotkeyManager = HotkeyManager.getInstance();
        ActionInfo actionInfo;

        // The gesture is looked up in the active template and then passed through the same factory
        // veto as a hotkey.
        if ((actionInfo = hotkeyManager.getActiveTemplate().getActionForGesture(mouseGesture)) != null
                && allowsAction(actionInfo)) {
            StandaloneActionExecutor standaloneActionExecutor = (StandaloneActionExecutor) GuiUtil
                    .findAncestorOfClassOrSubclass(component, StandaloneActionExecutor.class, true);
            Command command;
            if (standaloneActionExecutor != null && (command = standaloneActionExecutor.createCommand(actionInfo)) != null) {
                command.execute();
                return;
            }
            if (actionInfo.isGeneralPadAction() || actionInfo.isPadSpecific()) {
                if (actionInfo.isNewPadAction()) {//  create an empty pad
                    createPad(actionInfo.getPadType(), null, -1, null);
                } else {
                    LCPad focusedPad;
                    // The target pad is the gesture component itself or its nearest pad ancestor.
                    // Without either, pad actions are ignored.
                    if (component instanceof LCPad) {
                        focusedPad = (LCPad) component;
                    } else {
                        focusedPad = (LCPad) GuiUtil.findAncestorOfClassOrSubclass(component, LCPad.class, true);
                    }
                    if (focusedPad != null && (actionInfo.isGeneralPadAction() || actionInfo.getCategoryId().equals(focusedPad.getType()))) {
                        Command command2;
                        if ((command2 = focusedPad.createCommand(actionInfo)) != null) {
                            command2.execute();
                        }
                    }
                }
            } else {
                Command command3;
                // Application-wide gesture actions come from getCommand, exactly like hotkeys.
                if ((command3 = getCommand(actionInfo)) != null) {
                    command3.execute();
                }
            }
        }
    }

    /**
     * Searches every pad, on pages and in detached frames, for the first one with this id. An
     * unknown id leaves the focus unchanged.
     */
    public void changeFocusedPad(String padId) {
        LCPad[] allPads = getAllPads();
        LCPad padWithSuchId = null;

        LCPad[] pads = allPads;
        int length = allPads.length;

        for (int i = 0; i < length; ++i) {
            LCPad pad = pads[i];
            if (pad.getId().equals(padId)) {
                padWithSuchId = pad;
                break;
            }
        }

        if (padWithSuchId != null) {
            changeFocusedPad(padWithSuchId);
        }

    }

    /**
     * Decides whether browser pads need the repaint workaround on this JVM. Only Java 1.6 and 1.7
     * are checked, each against its own comma-separated list of build numbers in the defaults; any
     * other version returns false.
     */
    private boolean isBrowserPadFixNeeded() {
        String javaSpecVersion = System.getProperty("java.specification.version");

        String fixBuilds = null;

        if (javaSpecVersion.equals("1.6")) {
            fixBuilds = defaultSessionProperties.getProperty("browserPadJava6FixBuilds");
        } else if (javaSpecVersion.equals("1.7")) {
            fixBuilds = defaultSessionProperties.getProperty("browserPadJava7FixBuilds");
        }

        if (!CommonUtils.isEmpty(fixBuilds)) {
            String javaVersion = System.getProperty("java.version");

            // The build number is whatever follows the underscore in java.version.
            int pos = javaVersion.indexOf('_');

            // Example: "1.7.0_45" gives "45", which matches a list such as "40,45". Without an
            // underscore the build counts as "0".
            String build = pos == -1 ? "0" : javaVersion.substring(pos + 1);

            // Entries are compared exactly, without trimming, so a list such as "40, 45" matches
            // only "40".
            String[] builds = fixBuilds.split(",");
            int buildCount = builds.length;

            for (int i = 0; i < buildCount; ++i) {
                String fixBuild = builds[i];
                if (fixBuild.equals(build)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method changes the focus on the pad of the given {@code component}.
     */
    public void changeFocusedPad(Component component) {
        // keep track on previously active browserpad
        boolean previousWasBrowserPad = focusedPad instanceof BrowserPad;

        LCPad pad = null;

        // A component that is not a pad is mapped to its nearest pad ancestor. If there is none,
        // only the browser-pad repaint below can run.
        if (component instanceof LCPad) {
            pad = (LCPad) component;
        } else {
            pad = (LCPad) GuiUtil.findAncestorOfClassOrSubclass(component, LCPad.class, true);
        }

        // When the same pad is focused again, there is no refresh and no listener call.
        if (pad != null && pad != focusedPad) {
            LCPad oldFocused = focusedPad;
            focusedPad = pad;

            // The old pad is refreshed first, so it can redraw as unfocused before the new one
            // redraws as focused.
            if (oldFocused != null) {
                oldFocused.refreshPad();
            }

            focusedPad.refreshPad();

            // Listeners run in registration order, and the applet itself comes first (added in the
            // constructor). Each listener gets focus-lost for the old pad, when there was one,
            // before focus-gained for the new pad.
            Iterator it = padListeners.iterator();

            // The outer loop runs exactly once.
            while (true) {
                while (it.hasNext()) {
                    LCPadListener listener = (LCPadListener) it.next();
                    if (oldFocused != null) {
                        listener.onPadFocusLost(oldFocused);
                    }

                    listener.onPadFocusGained(focusedPad);
                }

                break;
            }
        }

        // on affected Java builds the browser pads of the active page are repainted when focus leaves a browser pad
        if (previousWasBrowserPad && browserPadFixNeeded) {
            // Runs whenever the previous focus was a browser pad, even if the focus did not move
            // to another pad.
            MonsoonApplet applet = this;
            if (workspaceManager.getActiveWorkspace() != null) {
                Iterator padIterator = applet.workspaceManager.getActiveWorkspace().collectPads().iterator();

                while (true) {
                    while (padIterator.hasNext()) {
                        LCPad candidate = (LCPad) padIterator.next();
                        final LCPad browserCandidate;
                        if ((browserCandidate = candidate) instanceof BrowserPad) {
                            // Each repaint is queued on the Swing event thread, one task per
                            // browser pad on the active page.
                            SwingUtilities.invokeLater(new Runnable() {
                                public final void run() {
                                    BrowserPad browserPad = (BrowserPad) browserCandidate;
                                    BrowserPad.BrowserPanel panel = browserPad.browserPanel;
                                    panel.forceRepaint();
                                }
                            });
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Does nothing unless the given pad holds the focus. The focus is cleared before the refresh,
     * so the pad redraws as unfocused.
     */
    public void unfocusPad(LCPad pad) {
        if (pad != getFocusedPad()) {
            return;
        }
        this.focusedPad = null;

        if (pad != null) {
            pad.refreshPad();
            for (LCPadListener listener : (List<LCPadListener>) padListeners) {
                listener.onPadFocusLost(focusedPad);
            }
        }
    }

    /**
     * Reloads the stored workspace on a background thread through loadWorkspace.
     */
    public void reloadWorkspace() {
        loadWorkspace();
    }

    /**
     * Initializes the session, loads the initial properties and builds the layout.
     */
    @Override
    protected final void onStart() {
        // This window stays up through initialization and is cleared in the finally block.
        showMessage(languageManager.getText("common.initappmsg"), 2);
        try {
            // When the base class reports init stage 2, startup is skipped; the finally block
            // still clears the message.
            if (getInitStage() == 2) {
                return;
            }

            //////////////////////////////////////////////////////////////////////////////
            // getting basic parameters
            //////////////////////////////////////////////////////////////////////////////

            String errorMessage = "deprecated";
            // Name of the session class from the SessionClass parameter, or the default class.
            // Every reflective call below uses it.
            String sessionClassName = getSessionClassName();

            if (errorMessage.length() == 0) {
                throw new InvalidInputParameterException("Session parameter was not found.");
            }

            //////////////////////////////////////////////////////////////////////////
            // login (if have session info its ok)
            //////////////////////////////////////////////////////////////////////////

            SessionInfoBean sessionInfoBean = null;
            // When the "sess" parameter is present, the session class's static
            // createSessionInfoBean(String) builds the login info from it. Any failure is logged
            // and the session is opened from the parameter array instead.
            String encr = getParameter("sess");
            if (!CommonUtils.isEmpty(encr)) {
                try {
                    Class sessionClass = Class.forName(sessionClassName);
                    Method method = sessionClass.getMethod("createSessionInfoBean", String.class);
                    sessionInfoBean = (SessionInfoBean) method.invoke(null, encr);
                    sessionInfoBean.setKeyPassword(false);
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }

            try {
                Class sessionClass = Class.forName(sessionClassName);
                sessionClass.getMethod("getSessionParameters", String.class);
            } catch (Exception ex) {
                logger.error("", ex);
            }

            // The array is passed to the session class when no login info was built, and to
            // logSession.
            Object[] sessionParams = new Object[]{errorMessage, errorMessage, errorMessage, errorMessage};

            String temp[] = new String[]{"", "", ""};
            // Arrays of nine or more entries hold user and password at indexes 7 and 8, shorter
            // ones at 2 and 3. This array has four entries.
            temp[0] = sessionParams.length >= 9 ? (String) sessionParams[7] : (String) sessionParams[2];
            temp[1] = sessionParams.length >= 9 ? (String) sessionParams[8] : (String) sessionParams[3];

            try {
                // WebServerSession must be "user,password" or "user,password,control", and each
                // token is trimmed; for example "u1 , pw" gives ("u1", "pw", ""). A missing
                // parameter or a wrong token count leaves the values taken above.
                String webServerSession = getParameter("WebServerSession");
                StringTokenizer stk = new StringTokenizer(webServerSession, ",");
                int count = stk.countTokens();
                if (count != 2 && count != 3) {
                    throw new RuntimeException("Wrong webSession parameter: " + webServerSession);
                }

                String user = stk.nextToken().trim();
                String pass = stk.nextToken().trim();
                String control = count == 3 ? stk.nextToken().trim() : "";

                temp = new String[]{user, pass, control};
            } catch (Exception ex) {
            }

            // Credentials and server addresses are stored as chart-state parameters, which later
            // URL building and the recovery paths read.
            chartState.setParameter("PARAM_USERNAME", temp[0]);
            chartState.setParameter("PARAM_PASSWORD", temp[1]);
            chartState.setParameter("PARAM_CONTROL", temp[2]);
            chartState.setParameter("PARAM_WEB_SERVER", getParameter("WebServer"));
            chartState.setParameter("PARAM_BACKUP_WEB_SERVER", getParameterOrDefault("BackupWebServer", getParameter("WebServer"))); // initially this is the same as web server
            chartState.setParameter("PARAM_COBRAND_ID", getParameter("cbid"));

            //////////////////////////////////////////////////////////////////////////////
            //load initial properties and retrieve other parameters from them
            //////////////////////////////////////////////////////////////////////////////

            LCSessionProperties fontProperties = new LCSessionProperties
                    (ResourceManager.getResourceStream("data/font_default.properties"));
            // Font defaults are merged before the server settings, the custom attributes and the
            // theme.
            defaultSessionProperties.addAll(fontProperties);

            // Counts fetch attempts for the loop below, which stops after three.
            int attemptCount = 0;

            do {
                ++attemptCount;
                try {
                    logger.info("Loading initial properties (" + attemptCount + ". attempt)...");
                    // Requests the initial settings and announces that the compressed VERSION2
                    // format is accepted.
                    StringBuffer sb = CommonUtils.fetchUrlContent(chartState.buildUrl("/initparams?version=" + CommonUtils.urlEncode("#VERSION2;"),
                            null, true, false));
                    String ret = sb.toString();
                    // A VERSION2 reply is the marker followed by Base64 text. That text decodes to
                    // deflate-compressed bytes, which inflate to ASCII properties text.
                    if (ret != null && ret.startsWith("#VERSION2;")) {
                        logger.info("Incoming inital settings are in VERSION2.");
                        long time = System.currentTimeMillis();
                        byte[] bytes = Base64.decode(ret.substring("#VERSION2;".length()));
                        String props = new String(CompressionUtil.inflate(bytes), "ASCII");

                        long decompressTime = System.currentTimeMillis() - time;

                        time = System.currentTimeMillis();

                        logger.info("Decoding and decompressing " + ret.length() + " characters in " + decompressTime + " millis.");

                        LCSessionProperties prop = new LCSessionProperties(new StringInputStream(props), true);
                        // EKNECY is copied into the chart state, empty when the reply lacks it.
                        chartState.setParameter("EKNECY", prop.getProperty("EKNECY", ""));
                        defaultSessionProperties.addAll(prop);

                        long creationTime = System.currentTimeMillis() - time;

                        logger.info("Creating initial properties in " + creationTime + " millis.");
                    } else {
                        // Any reply without the marker is parsed directly as plain properties
                        // text.
                        defaultSessionProperties.load(new StringInputStream(ret));
                    }
                    //  initial properties have been loaded
                    propertiesLoaded = true;
                    break;
                } catch (IOException e) {
                    // I/O and decompression errors are logged and the fetch is retried at once,
                    // without a delay. Other exceptions leave onStart.
                    logger.error("Error reading initial properties: " + e.getMessage(), e);
                } catch (DataFormatException e) {
                    logger.error("Error decompressing initial properties: " + e.getMessage());
                }
            } while (!propertiesLoaded && attemptCount < 3);

            // After three failures an error dialog is shown, but startup goes on with the local
            // defaults only. Saving stays disabled because propertiesLoaded is false.
            if (!propertiesLoaded) {
                showMessage(languageManager.getText("common.initparamloaderr"), 1);
            }

            // CustomAttributes is decrypted into properties and merged. A null decryption result
            // is ignored.
            String customAttrs = getParameterOrDefault("CustomAttributes", null);
            if (!CommonUtils.isEmpty(customAttrs)) {
                String customAttrPropsString = LCUtil.decryptString(customAttrs);
                if (customAttrPropsString != null) {
                    LCSessionProperties customAttrProps = new LCSessionProperties(customAttrPropsString);
                    defaultSessionProperties.addAll(customAttrProps);
                }
            }

            // Debug switches, logging, fonts and the factory are all configured from the merged
            // defaults, so they must come after the merges above.
            Debug.configure(defaultSessionProperties);

            //logging configuration
            LCSessionProperties loggingProps = defaultSessionProperties.getSubProperties("logging.");
            LoggingManager loggingManager = LoggingManager.getInstance();

            loggingManager.reconfigure(loggingProps);

            // Log files left by the previous session are reported when
            // "errorreport.send.illegalshutdown" is true, and deleted otherwise.
            if (loggingManager.hasLogFiles() && loggingManager.isDeleteLogs()) {
                if (defaultSessionProperties.getBoolean("errorreport.send.illegalshutdown", false)) {
                    ReportManager.getInstance().reportLogs();
                } else {
                    logger.info("Deleting log files from previous session.");
                    loggingManager.deleteOldLogs();
                }
            }

            FontManager.getInstance().configure(defaultSessionProperties);

            //factory name awareness
            selectFactory(defaultSessionProperties.getProperty("application"));

            // The locales users may pick come from "lang.available".
            chartState.setAvailableLocales(defaultSessionProperties.getProperty("lang.available"));

            //
            // Connection types
            //
            String connectionType;
            String autoConnectionType;

            // Intranet mode reads the "...intranet" keys; otherwise the plain keys are read, with
            // "internet" as the default location.
            if ("intranet".equals(defaultSessionProperties.getProperty("connectionlocation", "internet"))) {
                connectionType = defaultSessionProperties.getProperty("connectiontypeintranet");
                autoConnectionType = defaultSessionProperties.getProperty("defaultautoconnectiontypeintranet", connectionType);
            } else {
                connectionType = defaultSessionProperties.getProperty("connectiontype");
                autoConnectionType = defaultSessionProperties.getProperty("defaultautoconnectiontype", connectionType);
            }

            // The auto type replaces the configured type only when that type is missing or
            // negative and the two differ. Example: "-2" with auto "-3" becomes "-3"; "4" stays
            // "4".
            if (autoConnectionType != null && !autoConnectionType.equals(connectionType)
                    && (connectionType == null || connectionType.startsWith("-"))) {
                connectionType = autoConnectionType;
            }

            // Only a negative type is passed on as the auto-connect default, so "-3" stays "-3"
            // and "4" becomes "-1".
            chartState.setParameter("DEFAULT_AUTO_CONNECT", connectionType != null && connectionType.startsWith("-")
                    ? connectionType : String.valueOf(-1));
            // These flags are stored as the strings "true" and "false" because chart-state
            // parameters are strings.
            chartState.setParameter("PERMISSION_SAVE_AUTO_CONNECT_HTTP",
                    defaultSessionProperties.getBoolean("saveautohttp", false) ? "true" : "false");

            //
            //  grant permission
            chartState.setParameter("PERMISSION_TICK_DISPLAY", defaultSessionProperties.getBoolean("tickdisplay", true) ? "true" : "false");

            //
            //  domain server
            //
            chartState.setParameter("PARAM_BASIC_DOMAIN", getParameterOrDefault("Domain", ""));

            //
            //cobrand model
            chartState.setParameter("PARAM_COBRAND_DOMAIN", getParameterOrDefault("CoBrandDomain",
                    defaultSessionProperties.getProperty("cobranddomain", "")));
            chartState.setParameter("PARAM_COBRAND_PROTOCOL", getParameterOrDefault("CoBrandProtocol",
                    defaultSessionProperties.getProperty("cobrandprotocol", "http")));
            // The Language parameter later takes priority over the workspace language in
            // loadSession.
            chartState.setParameter("PARAM_COBRAND_LANGUAGE", getParameter("Language"));


            // Configure status flags
            StatusFlagFactory.configure(defaultSessionProperties);
            // Set news count
            if (defaultSessionProperties.containsKey("newscount")) {
                // The news count changes only when "newscount" is present; 300 is the fallback if
                // the value cannot be read.
                NewsUtils.setDefaultNewsCount(defaultSessionProperties.getInt("newscount", 300));
            }
            //  permissions
            chartState.setPermissions(defaultSessionProperties.getProperty("permissions", ""));
            //additional parameters
            chartState.setAdditionalParameters(getParameterOrDefault("Params", ""));
            //page linking
            chartState.setPageLinking(defaultSessionProperties.getBoolean("pagelinking", true));
            //keep alive
            chartState.setExternalKeepAlive(defaultSessionProperties.getSubProperties("keepalive."));

            // The username display rule is applied only when "userdisplayrules.visible" is
            // present.
            if (defaultSessionProperties.containsKey("userdisplayrules.visible")) {
                chartState.setParameterIfPresent("PERMISSION_SHOW_USERNAME",
                        defaultSessionProperties.getProperty("userdisplayrules.visible", "true"));
            }
            //
            //  LoadThemeNames
            //
            MonsoonThemes.loadThemes(defaultSessionProperties.getProperty("theme"),
                    defaultSessionProperties.getProperty("theme.available"));

            //////////////////////////////////////////////////////////////////////////////
            //load the rest of the settings
            //////////////////////////////////////////////////////////////////////////////

            showMessage(languageManager.getText("common.loadinitsettmsg"), 2);

            // The default theme as set by loadThemes; its file is merged into the defaults right
            // here.
            String themeFile = MonsoonThemes.defaultTheme.getFileName();

            // load defaults from properties
            LCSessionProperties themeProps = new LCSessionProperties(ResourceManager.getResourceStream(themeFile));

            chartState.setParameter("themefile", themeFile);
            // The initial snapshot below therefore includes the default theme, and loadSession
            // applies only non-default themes again.
            defaultSessionProperties.addAll(themeProps);

            //  save initial properties
            initialProperties = defaultSessionProperties.copy();

            // Keys starting with "." are the global display properties pushed into the chart
            // state's property store.
            LCSessionProperties globalProps = defaultSessionProperties.getSubProperties(".");

            LCProperties lcProperties = chartState.getProperties();
            lcProperties.setProperties(globalProps);

            // Multiple pages are on by default; "pagelimit" defaults to 0 and is passed as the
            // page maximum.
            boolean multiworkspace = defaultSessionProperties.getBoolean("multiworkspace", true);
            int maxWorkspaceCount = defaultSessionProperties.getInt("pagelimit", 0);
            // The factory must already be selected, because it decides whether the tab orientation
            // can be changed.
            boolean hasModifiebleTabOrientation = multiworkspace ? factory.canChangeTabOrientation(this) : false;
            // The subclass reacts to page switches by waking banned detached pads and focusing the
            // snap quote.
            workspaceManager = new LCWorkspaceManager(multiworkspace, maxWorkspaceCount, hasModifiebleTabOrientation) {
                @Override
                protected final void onWorkspaceSelected(LCWorkspace ws) {
                    // Walks every detached pad frame each time a page is selected.
                    Iterator iterator = separatePadFrames.iterator();

                    while (true) {
                        StandAlonePadFrame frame;
                        LCPad pad;
                        while (true) {
                            // After the frames, the snap-quote symbol field gets the focus, unless
                            // the selected page is detached or the snap quote is hibernated.
                            if (!iterator.hasNext()) {
                                if (!ws.isDetached()) {
                                    if (snapQuote != null && !snapQuote.isHibernated()) {
                                        snapQuote.focusSymbolInput();
                                    }
                                }
                                return;
                            }

                            frame = (StandAlonePadFrame) iterator.next();
                            pad = frame.getPad();
                            if (pad.isBanned()) {
                                // A banned pad whose remaining count is zero or less stays banned,
                                // and the loop moves on to the next frame.
                                if (pad.getRemainingCount() <= 0) {
                                    break;
                                }
                                // Any other banned pad is unbanned and activated.
                                pad.setBanned(false, "");
                                pad.activate();
                            }
                        }
                    }
                }
            };

            // Zero is passed when "portfoliolimit" is absent.
            int portfolioLimit = defaultSessionProperties.getInt("portfoliolimit", 0);
            PortfolioManager.setPortfolioLimit(portfolioLimit);
            String cbid = CommonUtils.stringOrDefault(getParameter("cbid"), "");
            String userName = chartState.getParameter("PARAM_USERNAME");
            // Example: cbid "7", user "u1" and temp dir "/tmp/" give "/tmp/success7_u1.recovery"
            // here and "/tmp/fail7_u1.recovery" below.
            successRecoveryPath = tempDirPrefix + "success" + cbid + "_" + CommonUtils.stringOrDefault(userName, "") + ".recovery";
            failRecoveryPath = tempDirPrefix + "fail" + cbid + "_" + CommonUtils.stringOrDefault(userName, "") + ".recovery";

            // "server", in any case, stores the workspace through the server; any other value uses
            // a local session file named after cbid and user.
            String pmanager = defaultSessionProperties.getProperty("persistencemanager", "file");
            if ("server".equalsIgnoreCase(pmanager)) {
                persistenceManager = new LCServerPresistenceManager(chartState);
            } else {
                String fname = tempDirPrefix + "livecharts" + cbid + "_" + CommonUtils.stringOrDefault(userName, "") + ".session";
                persistenceManager = new LCFilePersistenceManager(new File(fname));
            }

            // Symbol and trade popup menus are configured from their property groups before any
            // pad exists.
            LCPopupMenu.loadSymbolMenuItems(defaultSessionProperties.getSubProperties("symbolmenu."));
            LCPopupMenu.loadTradeMenu(defaultSessionProperties.getSubProperties("trademenu."));

            //News settings
            NewsUtils.loadCategories(defaultSessionProperties.getSubProperties("newscat."));

            Session session = null;

            // A ClassNotFoundException is only logged, so the session stays null and the later
            // session-dependent services check chartState.getSession() before they start.
            try {
                if (sessionInfoBean != null) {
                    session = JmafSessionManager.openSession(Class.forName(sessionClassName), new Object[]{sessionInfoBean});
                } else {
                    session = JmafSessionManager.openSession(Class.forName(sessionClassName), sessionParams);
                }

                // The session is stored on the chart state before the onSessionCreated hook runs,
                // so subclasses can reach it through the state.
                chartState.setSession(session);
                onSessionCreated(session);

                // The server-status facet is used without a null check here and in reportStatus.
                serverStatusSession = (ServerStatusSession) session.getFacet(ServerStatusSession.class);
                serverStatusSession.addServerStatusListener(serverStatusListener);
                serverStatusSession.setAdditionalParameters(defaultSessionProperties);
                additionalFieldsProvider = (WithAdditionalRecordFieldValuesProviderSupport) session.getFacet
                        (WithAdditionalRecordFieldValuesProviderSupport.class);
            } catch (ClassNotFoundException e) {
                logger.error("", e);
            }

            // The factory receives the session even when it is null.
            factory.sessionCreated(defaultSessionProperties, session);
            // Pad infos must be loaded before padsDefined, and before createPad, isHotlistEnabled
            // and the can... checks, which all read padInfoMap.
            loadPadInfos(defaultSessionProperties);
            factory.padsDefined();

            //set expiration mappings for etf and cef
            ETFMapper.load(defaultSessionProperties);
            // The symbol mappers, the paste rules and the market-depth map are all read from the
            // merged defaults.
            CEFMapper.load(defaultSessionProperties);
            SearchRelatedSymbolsMapper.loadRules(defaultSessionProperties);
            PastedSymbolTransformer.loadRules(defaultSessionProperties);
            MarketDepthMapper.load(chartState, defaultSessionProperties.getSubProperties("mdmap."));

            // Request pool defaults: core size 2, maximum size 2, timeout 30.
            RequestPoolExecutor.initialize(
                    defaultSessionProperties.getInt("requestexecutor.corepoolsize", 2),
                    defaultSessionProperties.getInt("requestexecutor.maxpoolsize", 2),
                    defaultSessionProperties.getLong("requestexecutor.timeout", 30L)
            );

            // CCS fields and period type
            if (additionalFieldsProvider != null) {
                // Calculated fields are parsed only when the session supports extra field
                // providers.
                List ccsFields = new ArrayList();
                // The presence of "ccs.fields.v2" switches to the format with a second expression
                // per field, and that key is then preferred over "ccs.fields".
                boolean isCCS2EnabledForCurrentBuild = defaultSessionProperties.containsKey("ccs.fields.v2");
                String fieldnames = defaultSessionProperties.getProperty("ccs.fields.v2", defaultSessionProperties.getProperty("ccs.fields", ""));

                // Defaults: a 5000 ms timeout, a time to live of 1,200,000 ms (20 minutes), and 20
                // cycles skipped between symbol deletions.
                long ccsTimeout = defaultSessionProperties.getLong("ccs.timeout", 5000L);
                long ccsTimeToLive = defaultSessionProperties.getLong("ccs.timetolive", 1000L * 60 * 20);
                int ccsCyclesToSkipBetweenSymbolDeletions = defaultSessionProperties.getInt("ccs.cyclestoskipbetweensymboldeletions", 20);

                // Fields are separated by ";" and tokens by ",". An old-format example is
                // "f1,Name,a*b,3,java.lang.Double,2": id, label, expression, period, class,
                // inactive periods, plus an optional module name.
                StringTokenizer tokens = new StringTokenizer(fieldnames, ";");
                while (tokens.hasMoreTokens()) {
                    String field = tokens.nextToken();
                    field = field.trim();
                    if (!"".equals(field)) {
                        StringTokenizer fieldTokens = new StringTokenizer(field, ",");
                        String fieldId = fieldTokens.nextToken();
                        String prettyName = fieldTokens.nextToken();
                        String eqnValue = CommonUtils.stringOrDefault(fieldTokens.nextToken(), "");
                        // "*" stands for "," inside expressions, because "," already separates
                        // tokens. In the example "a*b" becomes "a,b".
                        eqnValue = CommonUtils.replaceAll(eqnValue, "*", ",");
                        String mthValue = eqnValue;
                        // In the v2 format the second expression follows the first; in the old
                        // format both values are equal.
                        if (isCCS2EnabledForCurrentBuild) {
                            mthValue = CommonUtils.stringOrDefault(fieldTokens.nextToken(), "");
                            mthValue = CommonUtils.replaceAll(mthValue, "*", ",");
                        }
                        // An empty second expression falls back to the first.
                        if (CommonUtils.isEmpty(mthValue)) {
                            mthValue = eqnValue;
                        }

                        // Each entry needs all its numeric and class tokens. A missing or
                        // non-numeric token throws out of onStart.
                        int periodId = Integer.parseInt(fieldTokens.nextToken());
                        String fieldClassName = fieldTokens.nextToken();
                        int inactivePeriodsToWaitBeforeDeletion = Integer.parseInt(fieldTokens.nextToken());
                        String modName = fieldTokens.hasMoreTokens() ? fieldTokens.nextToken() : "";

                        // A field whose class cannot be loaded is dropped silently.
                        try {
                            ccsFields.add(new CCSField(periodId,
                                    fieldId, prettyName, eqnValue, mthValue, Class.forName(fieldClassName), inactivePeriodsToWaitBeforeDeletion, modName));
                        } catch (ClassNotFoundException ex) {
                        }
                    }
                }

                // Fields are published and the provider registered only when at least one entry
                // survived parsing.
                if (ccsFields.size() > 0) {
                    StandardActiveFields.setCCSFields((ActiveField[]) ccsFields.toArray(new StandardActiveField[0]));
                    ccsProvider = new CCSProvider(chartState, (ActiveField[]) ccsFields.toArray(new ActiveField[0]), ccsTimeout, ccsTimeToLive, ccsCyclesToSkipBetweenSymbolDeletions);
                    additionalFieldsProvider.registerProvider(ccsProvider);
                }

                // News story fields + timeout
                int newsActivityPeriod = defaultSessionProperties.getInt("newssf.activity-period", -1);
                // Defaults: a 5000 ms timeout, a refresh of 360, a clearing refresh of 60 and 60
                // cycles before collection cleanup.
                LCSessionProperties newsProps = defaultSessionProperties.getSubProperties("newssf.groups.");
                long newsTimeout = defaultSessionProperties.getLong("newssf.timeout", 5000L);
                int newsTelTheirFieldRefresh = defaultSessionProperties.getInt("newssf.refresh", 6 * 60);
                int newsClearingRefresh = defaultSessionProperties.getInt("newssf.clearing-refresh", 60);
                int newsCyclesToWait = defaultSessionProperties.getInt("newssf.cycles-to-wait-for-collection-cleanup", 60);
                // The news provider exists only when an activity period is configured.
                if (newsActivityPeriod != -1) {
                    newsProvider = new NewsDrivenFieldValueProvider(
                            new StandardAdditionalyProvidedActiveField[]
                                    {
                                            StandardActiveFields.newsStoryFlag,
                                            StandardActiveFields.newsStoryTime,
                                            StandardActiveFields.newsStoryService,
                                            StandardActiveFields.newsStoryIndicator
                                    }
                            ,
                            newsProps,
                            (NewsSession) session.getFacet(NewsSession.class),
                            newsActivityPeriod,
                            newsTimeout,
                            newsTelTheirFieldRefresh,
                            newsClearingRefresh,
                            newsCyclesToWait
                    );
                    additionalFieldsProvider.registerProvider(newsProvider);
                }

                // Interest Rates
                InterestRates.load(defaultSessionProperties);

                // Analytics fields
                blackScholesProvider = new BlackScholesAnalyticsValueProvider(BlackScholesModel.getAllOutputFields(),
                        (ActiveRecordSession) session.getFacet(ActiveRecordSession.class));
                // The analytics provider is registered whenever the session supports extra field
                // providers.
                additionalFieldsProvider.registerProvider(blackScholesProvider);
            }

            // fields to remove
            ArrayList fieleds2remove = loadFieldList("fieldstoremove");
            // Each list is applied only when loadFieldList found at least one known field id.
            if (fieleds2remove != null && fieleds2remove.size() > 0)
                StandardActiveFields.setExcludedFields((ActiveField[]) fieleds2remove.toArray(new ActiveField[fieleds2remove.size()]));

            // fields to remove from RTD
            fieleds2remove = loadFieldList("fieldstoremovefromrtd");
            if (fieleds2remove != null && fieleds2remove.size() > 0)
                StandardActiveFields.setExcludedRTDFields((ActiveField[]) fieleds2remove.toArray(new ActiveField[fieleds2remove.size()]));

            // default instrument fields
            InstrumentFields.setDefaultFields(defaultSessionProperties);

            // variable precision fields
            ArrayList varPrecFields = loadFieldList("varprecisionfields");
            // Variable-precision fields are applied the same way.
            if (varPrecFields != null && varPrecFields.size() > 0)
                StandardActiveFields.setVariablePrecisionFields(
                        (ActiveField[]) varPrecFields.toArray(new ActiveField[varPrecFields.size()]));

            // windows icon and maximize settings
            final boolean winIconEnabled = defaultSessionProperties.getBoolean("winicon.enabled", false);
            // Both native window features run only on Windows and only when enabled, on a
            // background thread.
            final boolean winMaximizeEnabled = defaultSessionProperties.getBoolean("winmaximize.enabled", false);
            if (CommonUtils.isWindowsOS() && (winIconEnabled || winMaximizeEnabled)) {
                new Thread(new Runnable() {
                    public final void run() {
                        // icon
                        String serverLargeIconPath = defaultSessionProperties.getProperty("winicon.large", "");
                        // An empty server path skips the download. The small icon defaults to the
                        // large icon's server path.
                        String localLargeIconPath = CommonUtils.isEmpty(serverLargeIconPath) ? "" : TempFolderUtil.downloadToTemp(chartState.resolveUrl(serverLargeIconPath), "mqiconl.ico");

                        String serverSmallIconPath = defaultSessionProperties.getProperty("winicon.small", serverLargeIconPath);
                        String localSmallIconPath = CommonUtils.isEmpty(serverSmallIconPath) ? "" : TempFolderUtil.downloadToTemp(chartState.resolveUrl(serverSmallIconPath), "mqicons.ico");
                        //
                        NativeWindowsUtility.initialize();

                        String title = defaultSessionProperties.getProperty("winicon.title", "");
                        if (!CommonUtils.isEmpty(title))
                            title += '\u00A0'; //non breaking space

                        if (winIconEnabled) {
                            NativeWindowsUtility.getInstance()
                                    .setIcon(title, CommonUtils.stringOrDefault(localLargeIconPath, ""), CommonUtils.stringOrDefault(localSmallIconPath, ""));
                        }
                        //maximize
                        if (winMaximizeEnabled)
                            NativeWindowsUtility.getInstance().maximizeWindow(title);
                    }
                }).start();
            }


            // Client IP
            if (CommonUtils.isWindowsOS() && (!defaultSessionProperties.getBoolean("clientip.disabled", false))) {
                // Client IP detection runs on its own thread on Windows unless "clientip.disabled"
                // is set.
                new Thread(new Runnable() {

                    public final void run() {
                        ClientIp.createInstance();
                    }

                }).start();
            }

            // DDE starts only with an open session and the PERMISSION_DDE flag.
            if (chartState.getSession() != null && chartState.getBooleanParameterOrDefault("PERMISSION_DDE", false)) {
                // Allow other applications to access quote data using DDE
                new Thread(new Runnable() {

                    public final void run() {
                        DDEManager.initialize(chartState.getSession());
                    }

                }).start();
            }

            // RTD starts only with an open session and the PERMISSION_RTD flag. Every limit
            // defaults to 0.
            if (chartState.getSession() != null && chartState.getBooleanParameterOrDefault("PERMISSION_RTD", false)) {
                // Allow other applications to access quote data using RTD
                new Thread(new Runnable() {

                    public final void run() {
                        RTDManager.start(chartState.getSession(),
                                defaultSessionProperties.getInt("rtd.refresh_count_limit", 0),
                                defaultSessionProperties.getInt("rtd.refresh_time_limit", 0),
                                defaultSessionProperties.getInt("rtd.max_total_links", 0),
                                defaultSessionProperties.getInt("rtd.max_num_timeseries", 0),
                                defaultSessionProperties.getInt("rtd.max_historic_index", 0),
                                defaultSessionProperties.getInt("rtd.max_active_records", 0));
                    }

                }).start();
            }
            // Tray Icon
            if (chartState.getSession() != null) {
                // The tray icon manager is initialized on a background thread whenever a session
                // exists.
                new Thread(new Runnable() {

                    public final void run() {
                        TrayIconManager.initialize();
                    }

                }).start();
            }

            // Logs the session parameters after all services are started.
            logSession(sessionParams);
            try {
                // A failure here is logged, and startup goes on.
                ResourceManager.getPageJS();
            } catch (Exception ex) {
                logger.error("Cannot define JavaScript functions in html window object: " + ex.getMessage() + "!");
            }

            // This applet registers as connection watcher listener, so onConnectionProblem runs on
            // connection failures.
            if (session != null) {
                ConnectionManagerSession connectionManagerSession =
                        (ConnectionManagerSession) session.getFacet(ConnectionManagerSession.class);
                if (connectionManagerSession != null) {
                    ConnectionWatcher connectionWatcher = connectionManagerSession.getConnectionWatcher();
                    connectionWatcher.addListener(this);
                }
            }

            LCUtil.dumpDebugInfo();
            LocalFileManager.initialize(defaultSessionProperties);
            // Computed before buildLayout, because focus changes start right after the layout
            // exists.
            browserPadFixNeeded = isBrowserPadFixNeeded();

            // Builds the UI and loads the workspace. It relies on the factory, the workspace
            // manager, the persistence manager and the recovery paths set above.
            buildLayout();

            // The tray thread may not have created the manager yet, hence the null check.
            if (TrayIconManager.getInstance() != null)
                TrayIconManager.getInstance().setVisible(chartState.getProperties().getBoolean("ALERT_TRAY_ICON"));

            IndexConstituentsDialog.initSession();
            SectorsDataProvider.initialise();
            // Hot lists refresh only when a hot-list pad type is defined.
            if (isHotlistEnabled())
                HotListData.refresh();
            // Start the test MQ server:
            MQTestServer.start2();

            // The audit manager is started last; the workspace actions use it afterwards.
            auditManager = AuditManager.getInstance();
            auditManager.start();

        } finally {
            // Always clears the startup info window, even after an exception.
            showMessage(null, 2);
        }
    }

    /**
     * An empty or missing SessionClass parameter, as judged by stringOrDefault, falls back to the
     * default session class.
     */
    protected String getSessionClassName() {
        return CommonUtils.stringOrDefault(getParameter("SessionClass"), "com.lanvofen.jmafkit.marketcenter.McSession");
    }

    /*
     * Called after the session has been set on the chart state.
     */
    protected void onSessionCreated(Session session) {
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * An "application" value equal to the first name, in any case, chooses its own factory.
     * Otherwise "monsoonfactory" chooses one of three named factories, and anything else gets the
     * default factory.
     */
    protected void selectFactory(String application) {
        if ("LiveCharts".equalsIgnoreCase(application)) {
            this.factory = new LiveChartsFactory();
        } else {
            String monsoonFactory = defaultSessionProperties.getProperty("monsoonfactory");
            if ("baml".equalsIgnoreCase(monsoonFactory)) {
                this.factory = new BamlFactory();
            } else if ("bamldummy".equalsIgnoreCase(monsoonFactory)) {
                this.factory = new BamlDummyFactory();
            } else if ("nfs".equalsIgnoreCase(monsoonFactory)) {
                this.factory = new NfsFactory();
            } else {
                this.factory = new MarketQFactory();
            }
        }
    }

    /**
     * Keys in padInfoMap are pad types, so this is true when either hot-list type is configured.
     */
    public boolean isHotlistEnabled() {
        return padInfoMap.containsKey("hotlist") || padInfoMap.containsKey("quotehotl");
    }

    /**
     * Turns a comma-separated list of field ids into known active fields, trimming each id and
     * dropping unknown ones. Returns null when the key is empty or no id is known, so callers
     * check for null.
     */
    private ArrayList loadFieldList(String key) {
        String fieldidlist = defaultSessionProperties.getProperty(key, "");
        if (!CommonUtils.isEmpty(fieldidlist)) {
            ArrayList fields2remove = new ArrayList();
            String[] fieldids = CommonUtils.splitByComma(fieldidlist);
            for (String fid : fieldids) {
                ActiveField activeField = StandardActiveFields.findField(fid.trim());
                if (activeField != null)
                    fields2remove.add(activeField);
            }
            if (fields2remove.size() > 0)
                return fields2remove;
        }
        return null;
    }

    public void setAskOnClose(boolean askOnClose) {
        this.askOnClose = askOnClose;
    }

    /**
     * Returns the bounds of the first screen that contains the point (mleft, mtop) as a
     * comma-separated string, or "" when no screen contains it.
     */
    public String getIEWindowPosition(int left, int top, int width, int height, int mleft, int mtop) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gds = ge.getScreenDevices();

        for (GraphicsDevice gd : gds) {
            // Negative coordinates are clamped to 0 before each screen is tested.
            mleft = Math.max(0, mleft);
            mtop = Math.max(0, mtop);

            GraphicsConfiguration gc = gd.getDefaultConfiguration();

            Rectangle rect = gc.getBounds();
            if (rect.contains(mleft, mtop)) {
                // Full-width case. Example: for a screen at 1920,0 sized 1920x1080, width 1920 and
                // height 800 give "1920,0,1920,1080,1920,800".
                if (width == rect.width) {
                    return rect.x + "," + rect.y + "," + rect.width + "," + rect.height + "," + width + "," + height;
                } else {
                    // Otherwise the point's offset within the screen shifts the left and top
                    // values that are returned.
                    int deltaX = mleft - rect.x;
                    int deltaY = mtop - rect.y;

                    int x1 = left - deltaX;
                    int y1 = top - deltaY;
                    int w1 = width + deltaX * 2;
                    int h1 = height + deltaY + deltaX;
                    return x1 + "," + y1 + "," + w1 + "," + h1 + "," + width + "," + height;
                }
            }
        }
        return "";
    }

    /**
     * Called on exit. It decides whether the session changed, may ask the user, saves or keeps a
     * history copy, and then logs out. Returns false only when the user cancels.
     */
    private boolean saveAndLogoutOnExit(final boolean byUser, final boolean justSave, final boolean inactive) {
        // Exit work is skipped entirely once askOnClose is cleared.
        if (!askOnClose) {
            return true;
        }
        LCSessionProperties lastPersistedProps = persistenceManager.getLastPersistedProperties();
        boolean canSave = LiveChartState.getInstance().getBooleanParameterOrDefault("PERMISSION_ALLOW_SAVE", true);
        LCSessionProperties actProps = saveSession();
        final boolean changed;
        // The stored format marker is removed during the comparison and put back afterwards, so a
        // freshly collected session can compare equal to the stored one.
        boolean hasFileFormatCheckProperty = lastPersistedProps != null && lastPersistedProps.containsKey("file.formatcheck");
        if (hasFileFormatCheckProperty)
            lastPersistedProps.remove("file.formatcheck");
        // A session counts as changed when nothing was stored yet or the stored and current sets
        // differ.
        changed = lastPersistedProps == null || !lastPersistedProps.equals(actProps);
        if (hasFileFormatCheckProperty)
            lastPersistedProps.setProperty("file.formatcheck", "JOWEIF843H34HGPQ939F99S9FH5487F97DFH4D63HD6");
        if (lastPersistedProps == null || changed) {
            // 0: ask the user, 2: save without asking
            int prompt = canSave ? chartState.getProperties().getInt("APP_EXIT_PROMPT") : 1;
            boolean save;
            if (inactive) {
                // After inactivity, the session is saved when APP_INACTVE_EXIT_SAVE is 0.
                save = LCProperties.getInstance().getInt("APP_INACTVE_EXIT_SAVE") == 0;
            } else {
                save = prompt == 2;
            }
            // Yes saves, Cancel stops the whole exit, and any other answer exits
            // without saving.
            if (!save && !inactive && prompt == 0) {
                // prompt the user
                int result = GuiUtil.showQuestionDialog(this, languageManager.getText("comp.mmbar.savechangesquestion"), byUser, ResourceManager.questionStateIcon, false);
                if (result == JOptionPane.YES_OPTION) {
                    save = true;
                } else if (result == JOptionPane.CANCEL_OPTION) {
                    // Cancel aborts the exit; exitApplication then does not close the application.
                    return false;
                }
            }
            // A user-started full exit runs the save on the calling thread. Every other case runs
            // the work on the Swing event thread and waits here until it has finished, even when
            // the work throws.
            if (byUser && !justSave) {
                // A user-started full exit saves directly on the calling thread.
                if (save) {
                    showMessage(languageManager.getText("common.sesssavingmsg"), 2);
                    try {
                        persistSession();
                        PortfolioManager.getInstance().saveType(PortfolioTypes.sharedPortfolioType, false);
                    } catch (LCPersistenceManagerException plme) {
                        showMessage(languageManager.format3("common.sessnosavedmsg", new Object[]{plme.getMessage()}), 1);
                    }
                } else {
                    // When the session is not saved, a close history copy of the current state is
                    // kept instead.
                    actProps = saveSession();
                    if (actProps != null) {
                        saveHistoryCopy(actProps, "c");
                    }
                }
            } else {
                if (save) {
                    showMessage(languageManager.getText("common.sesssavingmsg"), 2);
                    // Runs the save on the event thread, and the caller waits until it finishes.
                    runOnEventThreadAndWait(new Runnable() {
                        public void run() {
                            try {
                                persistSession();
                                PortfolioManager.getInstance().saveType(PortfolioTypes.sharedPortfolioType, false);
                            } catch (Exception plme) {
                                showMessage(languageManager.format3("common.sessnosavedmsg", new Object[]{plme.getMessage()}), 1);
                            } finally {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        }
                    });

                } else {
                    runOnEventThreadAndWait(new Runnable() {
                        public void run() {
                            try {
                                LCSessionProperties props = saveSession();
                                if (props != null) {
                                    saveHistoryCopy(props, "c");
                                }
                            } catch (Exception ex) {
                                logger.error("", ex);
                            } finally {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        }
                    });
                }
            }
        }
        // Logout follows the same split as saving: direct for a user exit, otherwise on the event
        // thread with the caller waiting for it to finish.
        boolean doLogoutOnExit = defaultSessionProperties.getBoolean("logoutonexit", true);
        // Logout is on by default ("logoutonexit").
        if (doLogoutOnExit) {
            if (byUser && !justSave) {
                logout();
            } else {
                runOnEventThreadAndWait(new Runnable() {
                    public void run() {
                        try {
                            logout();
                        } catch (Exception ex) {
                            logger.error("", ex);
                        } finally {
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }
                });
            }
        }
        // Clears the saving message before the exit continues.
        showMessage(null, 2);
        return true;
    }

    /**
     * Runs the task directly when the caller is already on the event thread, because invokeAndWait
     * cannot be called from there. Exceptions thrown by the task arrive as
     * InvocationTargetException and are only logged.
     */
    private void runOnEventThreadAndWait(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
            logger.error("", e);
        } catch (InvocationTargetException e) {
            logger.error("", e);
        }
    }

    /**
     * Closes the application only after onApplicationExit returns true.
     */
    public void exitApplication(boolean byUser, boolean justSave, boolean inactive) {
        boolean toExit = onApplicationExit(byUser, justSave, inactive);
        if (toExit) {
            // Cleared first, so any later exit hook returns at once without prompting again.
            setAskOnClose(false);
            stop();
            destroy();
            System.exit(0);
        }
    }

    /**
     * Runs the exit save inside a privileged block. Any exception is printed and treated as
     * permission to exit.
     */
    public boolean onApplicationExit(final boolean byUser, final boolean justSave, final boolean inactive) {
        return ((Boolean) AccessController.doPrivileged(
                new PrivilegedAction() {
                    private Boolean exitAndReport() {
                        try {
                            return saveAndLogoutOnExit(byUser, justSave, inactive);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return Boolean.TRUE;
                        }
                    }

                    public final Object run() {
                        return exitAndReport();
                    }
                })).booleanValue();
    }

    /**
     * Same as the three-argument form, with inactive set to false.
     */
    public boolean onApplicationExit(boolean byUser, boolean justSave) {
        return onApplicationExit(byUser, justSave, false);
    }

    /**
     * Loads the pad infos from the initial properties: an empty pad info plus one
     * {@link LCPadInfo} for every pad id listed in "pads.list".
     */
    private void loadPadInfos(LCSessionProperties initialProperties) {
        padInfoMap.clear();

        // The empty pad type is always defined, with a maximum of 1000000 instances.
        LCSessionProperties emptyPadProperties = new LCSessionProperties();
        emptyPadProperties.setProperty("type", "empty");
        emptyPadProperties.setProperty("label", "Empty window");
        emptyPadProperties.setInt("max", 1000000);
        padInfoMap.put("empty", new LCPadInfo(emptyPadProperties));

        String padslist = initialProperties.getProperty("pads.list");

        // Example: "a,b" with "pads.a.type=chart" and "pads.b.type=news" defines the types "chart"
        // and "news".
        String[] padIds = CommonUtils.split(padslist, ",");
        for (String padId : padIds) {
            LCSessionProperties set = initialProperties.getSubProperties("pads." + padId + ".");
            String padType = set.getProperty("type");
            // Entries are keyed by type, not by id, so a later id with the same type replaces the
            // earlier one.
            padInfoMap.put(padType, new LCPadInfo(set));
        }

        // Pad icons are refreshed after the pad types change.
        PadUtils.refreshPadIcons();
    }

    //////////////////////////////////////////////////////////////////////////////
    //  ONDESTROY()
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Disposes the dialogs, pads, line tools and background services.
     */
    @Override
    protected final void onDestroy() {
        // Logs the total time and the time of each stage.
        long time = System.currentTimeMillis();
        logger.info("destroyImplementation start");
        long time2 = System.currentTimeMillis();
        logger.info("disposing dialogs...");
        SymbolLookupDialog.closeExisting();
        IndexConstituentsDialog.close();
        SectorDialog.hideDialog();
        VWAPCalculatorDialog.close();
        NonblockingAdminMsgFrame.destroy();
        AddStudyDialog.toggleVisibility();
        logger.info("disposing dialogs: " + (System.currentTimeMillis() - time2) + "ms");

        // Time & sales cache instances are then removed without waiting.
        TimeSalesDataCache.setWaitBeforeRemovingInstance(false);

        // dispose all the pads
        long time3 = System.currentTimeMillis();
        logger.info("disposing outer pads...");
        // Detached frames close before the pages, and line tools close after them.
        disposePadFrames();
        logger.info("disposing outer pads: " + (System.currentTimeMillis() - time3) + "ms");

        long time4 = System.currentTimeMillis();
        logger.info("disposing inner pads...");
        workspaceManager.closeAllWorkspaces();
        logger.info("disposing inner pads: " + (System.currentTimeMillis() - time4) + "ms");

        time4 = System.currentTimeMillis();
        logger.info("disposing lineTools...");
        // Disposes every line-tool holder.
        Iterator it = toolHolders.iterator();

        LineToolHolder toolHolder;
        while (it.hasNext()) {
            toolHolder = (LineToolHolder) it.next();
            toolHolder.dispose();
        }

        logger.info("disposing lineTools pads: " + (System.currentTimeMillis() - time4) + "ms");

        logger.info("disposing ...");

        // Alerts are reset and the expression-shortcut singleton reference is cleared.
        AlertManager.reset();
        ExpressionShortcutsManager.instance = null;

        if (statusPanel != null) {
            statusPanel.dispose();
        }

        if (marketClock != null) {
            marketClock.dispose();
        }

        if (statusInfoPanel != null) {
            statusInfoPanel.refresh();
        }

        // Listeners and providers are detached before the chart state and the shared services are
        // disposed.
        if (serverStatusSession != null) {
            serverStatusSession.removeServerStatusListener(serverStatusListener);
        }

        if (ccsProvider != null)
            ccsProvider.stop();

        if (newsProvider != null)
            newsProvider.stop();

        if (blackScholesProvider != null)
            blackScholesProvider.detachFromModels();

        if (monsoonTopPanel != null)
            monsoonTopPanel.dispose();

        ClientIp.destroyInstance();

        DDEManager.shutdown();

        RTDManager.stop();

        TimeSalesDataCache.cleanUpFiles();

        if (chartState != null) {
            chartState.dispose();
        }

        RequestPoolExecutor.disposeInstance();
        TrayIconManager.shutdown();
        HotListData.shutdown();
        // Stop the test MQ server:
        MQTestServer.stopServer();
        AdminMsgManager.shutdown();
        // Assumes onStart reached the point where the audit manager was set.
        auditManager.stop();
        LanguageManager.getInstance().invalidate();
        LocalFileManager.dispose();
        logger.info("destroyImplementation finished. It took: " + (System.currentTimeMillis() - time) + "ms");
    }

    /**
     * Closes every detached pad frame, then hides and disposes the plain separate windows.
     */
    private void disposePadFrames() {
        StandAlonePadFrame[] padFrames = getAllPadFrames();
        int frameCount = padFrames.length;

        int i;
        for (i = 0; i < frameCount; ++i) {
            StandAlonePadFrame padFrame = padFrames[i];
            // Iterates over a snapshot array, so the loop is unaffected if closing a frame changes
            // the list.
            padFrame.close(false);
        }

        // Going backwards keeps the remaining indexes valid if disposing a window removes its
        // entry from the list.
        for (i = separateWindows.size() - 1; i >= 0; --i) {
            JFrame jFrame = (JFrame) separateWindows.get(i);
            jFrame.setVisible(false);
            jFrame.dispose();
        }
    }

    public ServerStatusSession getServerStatusSession() {
        return serverStatusSession;
    }

    public MonsoonServerStatusListener getServerStatusListener() {
        return serverStatusListener;
    }

    /**
     * reportStatus(text, icon) writes to this target; until it is set, status reports are dropped.
     */
    public void setConnectionStatusInfoListener(ConnectionStatusInfo csi) {
        connectionStatusInfo = csi;
    }

    /**
     * Saves the session and returns the saved props
     */
    public LCSessionProperties saveSession() {
        // Collects the whole application state into a new property set. Returns null when
        // "erroronemptyws" is on and the set holds no pages.
        LCSessionProperties result = new LCSessionProperties();

        //Save main properties
        result.addAllWithPrefix(chartState.getProperties().getProperties(), ".");

        //
        //  general settings
        result.setProperty("layout", workspaceManager.getDefaultLayout());

        //theme file
        String themeFile = chartState.getParameter("themefile");

        // An unset theme or font-size parameter is saved as the default file, so a loaded session
        // always names both.
        if (CommonUtils.isEmpty(themeFile)) {
            themeFile = MonsoonThemes.defaultTheme.getFileName();
        }
        result.setProperty("themefile", themeFile);

        //font size file
        String fontSizeFile = chartState.getParameter("fontsizefile");

        if (CommonUtils.isEmpty(fontSizeFile)) {
            fontSizeFile = MonsoonFontSize.defaultSize.getFileName();
        }
        result.setProperty("fontsizefile", fontSizeFile);

        //
        //  symbol & timezone
        //
        result.setProperty("linksymbol", CommonUtils.stringOrDefault(chartState.getSymbol(), ""));
        result.setInt("timezone", chartState.getTimeZone());

        //
        //  connection settings
        if ("intranet".equals(defaultSessionProperties.getProperty("connectionlocation", "internet"))) {
            // In intranet mode the active type is stored as the intranet type, and the internet
            // type comes from the parameter loadSession set. In internet mode it is the other way
            // round.
            result.setInt("connectiontype", chartState.getIntParameter
                    ("DEFAULT_INTERNET_CONNECTION", -1));
            result.setInt("connectiontypeintranet", chartState.getConnectionType());
        } else {
            result.setInt("connectiontype", chartState.getConnectionType());
            result.setInt("connectiontypeintranet", chartState.getIntParameter
                    ("DEFAULT_INTRANET_CONNECTION", -1));
        }

        //
        //  language
        result.setProperty("lang.active", chartState.getActiveLocale().toString());

        //  page linking
        result.setBoolean("pagelinking", chartState.isPageLinking());

        //alerts
        AlertManager.getInstance().saveAlerts(result);

        //expression shortcuts: fields separated by ',' and shortcuts by ';'
        ExpressionShortcutsManager shortcutsManager = ExpressionShortcutsManager.getInstance();
        // Example: name "a,b", expression "x;y", category "c" and description "d" give
        // "a@__COMMA__@b,x@__SCOLON__@y,c,d;".
        StringBuffer shortcutsBuffer = new StringBuffer();
        for (ExpressionShortcut shortcut : (List<ExpressionShortcut>) shortcutsManager.shortcuts) {
            StringBuffer entry = new StringBuffer();
            entry.append(shortcut.name.replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@")).append(",");
            entry.append(shortcut.expression.replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@")).append(",");
            entry.append(shortcut.category.replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@")).append(",");
            entry.append(shortcut.description.replaceAll(",", "@__COMMA__@").replaceAll(";", "@__SCOLON__@"));
            shortcutsBuffer.append(entry.toString()).append(";");
        }
        result.setProperty("exprshortcuts", shortcutsBuffer.toString());

        // Pages and their pads are written by the workspace manager.
        workspaceManager.saveWorkspaces(result);

        //toolbar
        if (toolbarPanel != null) {
            // Each panel writes its properties under its own prefix.
            result.addAllWithPrefix(toolbarPanel.getProperties(), "toolbar.");
        }

        //top panel
        if (monsoonTopPanel != null) {
            result.addAllWithPrefix(monsoonTopPanel.getProperties(), "toppanel.");
        }

        //  status panel
        if (statusPanel != null) {
            result.addAllWithPrefix(statusPanel.getProperties(), "statuspanel.");
        }

        // The factory may supply no font-size component.
        FontSizeComponent fontSizeComponent = getFontSizeComponent();
        if (fontSizeComponent != null) {
            result.addAllWithPrefix(fontSizeComponent.getProperties(), "fscomponent.");
        }

        //tool holders
        for (Object aToolHolders : toolHolders) {
            // Each holder writes under its own prefix.
            LineToolHolder holder = (LineToolHolder) aToolHolders;
            result.addAllWithPrefix(holder.getProperties(), holder.getPropertiesPrefix());
        }
        // Records which line tools sit in each panel; an absent panel is saved as "".
        result.setProperty("toptoolspanel.content", topToolPanel != null ? topToolPanel.getContent() : "");
        result.setProperty("bottomtoolspanel.content", bottomToolPanel != null ? bottomToolPanel.getContent() : "");
        //
        //  market clock
        result.addAllWithPrefix(marketClock.getProperties(), "mclock.");

        //alerts view
        if (!AlertManager.getInstance().isAlertsDisabled()) {
            // The alerts view is saved only while alerts are enabled.
            result.addAllWithPrefix(OrganizeAlertsFrame.getProperties(), "viewalerts.");
        }
        result.addAllWithPrefix(AlertsLogFrame.getProperties(), "alertlog.");
        result.addAllWithPrefix(LoggingFrame.getProperties(), "loggingfrm.");
        //
        //  News settings
        NewsUtils.saveSettings(result);

        // Save user-defined field sets
        FieldSetManager.getManager().saveProperties(result);

        //  save global browser properties
        result.addAllWithPrefix(BrowserUtil.getProperties(), "global.browser.");

        //portfolios
        PortfolioManager.getInstance().saveProperties(result);

        //hotkeys
        result.addAllWithPrefix(HotkeyManager.getInstance().getProperties(), "hotkey.");

        // Symbol extensions
        result.addAllWithPrefix(SymbolExtensionManager.getInstance().getProperties(), "symext.");

        // blackscholes
        result.addAllWithPrefix(BlackScholesModel.getDefaultModel().getProperties(), "blackscholes.");

        // Web feeds are saved only when the "webfeed" pad type is defined.
        if (getPadInfo("webfeed") != null) {
            WebFeedManager.getInstance().save(result);
        }

        result.addAllWithPrefix(ChartObjectDefaultProperties.getInstance().toProperties(), "global.chart.defaults.");
        result.addAllWithPrefix(ChartViews.getInstance().toProperties(), "global.cviews.");
        result.addAllWithPrefix(ResearchManager.getInstance().getProperties(), "global.research.");
        // Clears any keys under "global.dflt." before the current user defaults are written.
        result.removeKeysWithPrefix("global.dflt.");
        result.addAllWithPrefix(PadUtils.getUserDefinedDefaultProperties(), "global.dflt.");

        // detached pads
        StandAlonePadFrame padFrame;
        // Ids are joined with trailing commas, such as "p1,p3,".
        String frames = "";
        for (Object separatePadFrame : separatePadFrames) {
            padFrame = (StandAlonePadFrame) separatePadFrame;
            LCPad pad = padFrame.getPad();
            String padId = pad.getId();
            frames += padId + ",";

            //pad properties
            LCSessionProperties set = pad.getProperties();
            // A pad without properties is still listed in "frames" but gets no keys.
            if (set != null) {
                // Frame geometry is stored in the pad's own set so it can be restored when the
                // frame is reopened.
                set.setInt("frame.x", padFrame.getX());
                set.setInt("frame.y", padFrame.getY());
                set.setInt("frame.width", padFrame.getSize().width);
                set.setInt("frame.height", padFrame.getSize().height);
                set.setBoolean("frame.undecorated", padFrame.isUndecorated());

                Iterator it = set.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = (String) entry.getKey();
                    String val = (String) entry.getValue();

                    // Example: pad "p3" at x=100 gives "p3.frame.x" = "100".
                    result.setProperty(padId + "." + key, val);
                }
            }
        }
        result.setProperty("frames", frames);

        // Save properties of dynamic widgets
        if (widgetProperties != null) {
            result.addAllWithPrefix(widgetProperties, "widget.");
        }

        // A null return tells persistSession that nothing may be saved.
        if (defaultSessionProperties.getBoolean("erroronemptyws", false) && result.getInt("wrkspc.count", 0) == 0) {
            return null;
        }

        return result;
    }

    /**
     * Returns silently before the initial settings are loaded or without save permission.
     * Otherwise it shows a message and saves on a background thread.
     */
    public synchronized void saveWorkspace() {
        if (!propertiesLoaded) {
            return;
        }

        LiveChartState state = LiveChartState.getInstance();
        boolean canSave = state.getBooleanParameterOrDefault("PERMISSION_ALLOW_SAVE", true);
        if (!canSave) {
            return;
        }

        showMessage(languageManager.getText("common.savingmsg"), 2);
        new SaveWorkspaceThread(this).start();
    }

    /**
     * Persists the current session, retrying for a limited number of attempts and time.
     *
     * @throws LCPersistenceManagerException
     */
    public synchronized void persistSession() {
        // Nothing is saved until the initial settings were fetched.
        if (!propertiesLoaded) {
            return;
        }

        boolean done = false;
        long time = System.currentTimeMillis();
        long elapsed;
        int numberOfTries = 0;
        Throwable exThrownByFirstAttempt = null;//initialize
        LCSessionProperties props = saveSession();
        // An empty workspace under "erroronemptyws" is reported as a persistence error.
        if (props == null) {//something is wrong
            logger.error("Saving session failed because of empty workspace!");
            throw new LCPersistenceManagerException("Error collecting workspace data.");
        }
        //  save an additional copy to success recovery and delete fail recovery
        {
            // Before the real save, the fail file is deleted and a history copy and the success
            // copy are written, so recovery always has the latest collected state.
            File file = new File(failRecoveryPath);
            LCFilePersistenceManager.deleteFile(file);

            saveHistoryCopy(props, "s");
            LCFilePersistenceManager pm = new LCFilePersistenceManager(new File(successRecoveryPath), true);
            pm.save(props);
        }

        // Up to five attempts, stopping once 20 seconds have passed. Example: attempts that each
        // fail after 6 s end after the fourth, at 24 s.
        do {
            try {
                numberOfTries++;

                persistenceManager.save(props);

                done = true;
            } catch (Throwable ex) {
                // The variable holds the most recent failure.
                exThrownByFirstAttempt = ex;
                logger.error("Saving session failed in " + numberOfTries + ". attempt!", ex);
            }

            elapsed = System.currentTimeMillis() - time;
        } while (done == false && numberOfTries < 5 && elapsed < 20000);

        if (done == true) {
            logger.info("Session saved in " + numberOfTries + ". attempt (" + elapsed + "ms).");
        } else {//  unsuccess, mark it
            // The success copy is renamed to the fail path, so buildLayout offers it for recovery
            // on the next start.
            File successFile = new File(successRecoveryPath);
            File failFile = new File(failRecoveryPath);
            {
                try {
                    File file = successFile;
                    if (file != null) {

                        file.renameTo(failFile);
                    }
                } catch (Exception ex) {
                    //ignore any problems
                }
            }
            logger.warn("Session saving failed (attempts: " + numberOfTries + ", time: " + elapsed + "ms).");

            // Persistence exceptions are rethrown as they are; any other failure is wrapped.
            if (exThrownByFirstAttempt != null) {
                if (exThrownByFirstAttempt instanceof LCPersistenceManagerException) {
                    throw (LCPersistenceManagerException) exThrownByFirstAttempt;
                } else {
                    throw new LCPersistenceManagerException(exThrownByFirstAttempt);
                }
            }
        }
    }

    /**
     * Writes a history copy when the matching flag is set: HISTORY_SAVE_ON_SAVE for "s",
     * HISTORY_SAVE_ON_CLOSE for "c". Other save types never write.
     */
    private void saveHistoryCopy(LCSessionProperties props, String saveType) {
        boolean doSaveSessionHistory = false;

        if ("s".equals(saveType)) {
            doSaveSessionHistory = chartState.getProperties().getBoolean("HISTORY_SAVE_ON_SAVE");
        } else if ("c".equals(saveType)) {
            doSaveSessionHistory = chartState.getProperties().getBoolean("HISTORY_SAVE_ON_CLOSE");
        }
        if (doSaveSessionHistory) {
            try {
                // Prunes to one below HISTORY_LIMIT before writing, so with a limit of 10 nine
                // stay and the new file makes ten.
                WorkspaceHistoryFiles.pruneHistory(chartState.getProperties().getInt("HISTORY_LIMIT") - 1);

                // The new copy takes index 0.
                File hFile = WorkspaceHistoryFiles.historyFileFor(null, saveType, 0);
                LCFilePersistenceManager hPm = new LCFilePersistenceManager(hFile, true);
                hPm.save(props);
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
    }

    /**
     * Both getters return ImmutableLCSessionProperties wrappers rather than the fields themselves.
     */
    public LCSessionProperties getInitialProperties() {
        return new ImmutableLCSessionProperties(initialProperties);
    }

    public LCSessionProperties getDefaultSessionProperties() {
        return new ImmutableLCSessionProperties(defaultSessionProperties);
    }

    /**
     * Replaces the working defaults with a copy of the startup snapshot, so later changes do not
     * touch the snapshot.
     */
    public void restoreDefaultSessionProperties() {
        defaultSessionProperties = initialProperties.copy();
    }

    /**
     * Replaces the whole running state with sessionProps. It closes pages and detached frames,
     * settles the language, rebuilds locale-dependent UI, applies all properties, loads the pages
     * and reopens detached pads later.
     */
    public void loadSession(LCSessionProperties sessionProps) {
        AddStudyDialog.toggleVisibility();
        workspaceManager.closeAllWorkspaces();
        disposePadFrames();

        //layout
        String layoutClass = sessionProps.getProperty("layout");
        // An empty layout value keeps the current default layout.
        if (!CommonUtils.isEmpty(layoutClass)) {
            workspaceManager.setDefaultLayout(layoutClass);
        }

        //
        //LANGUAGE MANAGER SUPPORT
        //
        boolean isLocaleChanged = false;
        // The cobrand language comes from the Language launch parameter.
        String cobrandLang = LiveChartState.getInstance().getParameter("PARAM_COBRAND_LANGUAGE");
        String lang = null;
        boolean forceWorkspaceLang = sessionProps.getBoolean("_internal.forceworkspacelang", false);
        // The language is resolved only when a cobrand language or "lang.active" exists.
        if (!CommonUtils.isEmpty(cobrandLang) || sessionProps.containsKey("lang.active") || !CommonUtils.isEmpty(lang)) {
            String newLang;
            // A supported cobrand language wins unless "_internal.forceworkspacelang" is set;
            // otherwise "lang.active" is used, then the current locale.
            if (chartState.supportsLocale(cobrandLang) && !forceWorkspaceLang) {
                newLang = cobrandLang;
            } else if (!CommonUtils.isEmpty(lang)) {
                newLang = lang;
            } else {
                newLang = sessionProps.getProperty("lang.active", chartState.getActiveLocale().toString());
            }
            // The locale counts as changed when it differs from the language manager's current
            // locale string. The new locale is applied only if it is supported.
            isLocaleChanged = !languageManager.getLocaleString().equals(newLang);
            workspaceLanguageApplied = false;

            if (isLocaleChanged && chartState.supportsLocale(newLang)) {
                chartState.setActiveLocale(newLang);
            }
        }

        // Texts are reinitialized on every load from the "lang.<locale>." defaults.
        LanguageManager.initialize(chartState.getActiveLocale().toString(), defaultSessionProperties.getSubProperties
                ("lang." + chartState.getActiveLocale().toString() + "."));
        if (isLocaleChanged) {
            // The properties are marked with "_internal.preservepage" before the pages are loaded
            // from them.
            sessionProps.setBoolean("_internal.preservepage", true);

            SymbolLookupDialog.closeExisting();
            IndexConstituentsDialog.close();
            SectorDialog.hideDialog();
            VWAPCalculatorDialog.close();

            // Open dialogs are closed and the tabs, status, properties and fonts are refreshed in
            // the new language.
            workspaceManager.refreshTabbedPane();

            reportStatus();
            LCProperties.getInstance().refresh();
            FontManager.getInstance().reload();
        }

        // create monsoon toolbar
        if (toolbarPanel == null) {
            // The toolbar is created on the first load and rebuilt after a locale change.
            toolbarPanel = factory.createMonsoonToolbarPanel(this);
            if (toolbarPanel != null) {
                mainPanel.add(toolbarPanel, BorderLayout.CENTER);
            }
        } else if (isLocaleChanged) {
            if (toolbarPanel != null) {
                mainPanel.remove(toolbarPanel);
            }

            if ((toolbarPanel = factory.createMonsoonToolbarPanel(this)) != null) {
                mainPanel.add(toolbarPanel, BorderLayout.CENTER);
            }
        }

        //snapquote
        if (isSnapQuoteAllowed()) {
            // The holder is created once and added to the top panel. After a locale change only
            // its tool is replaced.
            LineToolHolder holder = getToolHolder("snapquote");

            if (holder == null) {
                snapQuote = new SnapQuote();

                holder = new LineToolHolder("snapquote", snapQuote, "common.snapquote");
                toolHolders.add(holder);

                topToolPanel.add(holder);
            } else if (isLocaleChanged) {
                snapQuote = new SnapQuote();
                holder.setLineTool(snapQuote);
            }
        }

        if (isQuoteTickerAllowed()) {
            LineToolHolder holder = getToolHolder("quoteticker");

            if (holder == null) {
                // Tickers start hidden and go into the bottom panel, or the top panel when there
                // is no bottom panel.
                LCSessionProperties map = defaultSessionProperties.getSubProperties("quoteticker.");

                QuoteTicker ticker = new QuoteTicker(map);

                holder = new LineToolHolder("quoteticker", ticker, "comp.quoteticker.title");
                holder.setVisible(false);
                toolHolders.add(holder);

                if (bottomToolPanel != null) {
                    bottomToolPanel.add(holder);
                } else if (topToolPanel != null) {
                    topToolPanel.add(holder);
                }
            } else if (isLocaleChanged) {
                holder.setLineTool(new QuoteTicker(defaultSessionProperties.getSubProperties("quoteticker.")));
            }
        }

        // News settings are loaded before the news ticker is built.
        NewsUtils.loadSettings(sessionProps);

        if (isNewsTickerAllowed()) {
            LineToolHolder holder = getToolHolder("newsticker");

            if (holder == null) {
                LCSessionProperties map = defaultSessionProperties.getSubProperties("newsticker.");

                NewsTicker ticker = new NewsTicker(map);

                holder = new LineToolHolder("newsticker", ticker, "comp.newsticker.title");
                holder.setVisible(false);

                toolHolders.add(holder);

                if (bottomToolPanel != null) {
                    bottomToolPanel.add(holder);
                } else if (topToolPanel != null) {
                    topToolPanel.add(holder);
                }
            } else if (isLocaleChanged) {
                LCSessionProperties map = defaultSessionProperties.getSubProperties("newsticker.");

                NewsTicker ticker = new NewsTicker(map);

                holder.setLineTool(ticker);
            }
        }

        //market clock
        marketClock.setProperties(sessionProps.getSubProperties("mclock."));

        // An open alerts window is closed instead of receiving new properties; the properties are
        // applied only when it is closed and alerts are enabled.
        OrganizeAlertsFrame alertsFrame = OrganizeAlertsFrame.getOpenInstance();

        if (alertsFrame != null) {
            OrganizeAlertsFrame.closeFrame();
        } else if (!AlertManager.getInstance().isAlertsDisabled()) {
            OrganizeAlertsFrame.setProperties(sessionProps.getSubProperties("viewalerts."));
        }

        AlertsLogFrame logFrame = AlertsLogFrame.getOpenInstance();

        // The alert log window and the logging window follow the same open-or-configure rule.
        if (logFrame != null) {
            AlertsLogFrame.closeOpenInstance();
        } else {
            AlertsLogFrame.setProperties(sessionProps.getSubProperties("alertlog."));
        }

        if (LoggingFrame.getOpenInstance() != null)
            LoggingFrame.closeIfOpen();
        else
            LoggingFrame.setProperties(sessionProps.getSubProperties("loggingfrm."));
        //  top panel
        if (monsoonTopPanel == null || isLocaleChanged) {
            // After a locale change the old top panel is disposed and a new one is created.
            if (monsoonTopPanel != null)
                monsoonTopPanel.dispose();
            monsoonTopPanel = factory.createMonsoonTopPanel(this);
            if (monsoonTopPanel != null) {
                mainPanel.add(monsoonTopPanel, BorderLayout.NORTH);
            }
        }
        if (monsoonTopPanel != null)
            monsoonTopPanel.setProperties(sessionProps.getSubProperties("toppanel."));

        //  status panel
        if (statusPanel == null || isLocaleChanged) {
            // The old status panel is removed from its parent before it is disposed.
            if (statusPanel != null) {
                Container parent = statusPanel.getParent();
                if (parent != null) {
                    parent.remove(statusPanel);
                }
                statusPanel.dispose();
            }

            statusPanel = factory.createMonsoonStatusPanel(this);

            if (statusPanel != null) {
                southPanel.add(statusPanel, BorderLayout.NORTH);
            }
        }

        // The font-size component, if the factory supplies one, gets the "fscomponent." settings.
        FontSizeComponent fontSizeComponent = getFontSizeComponent();
        if (fontSizeComponent != null) {
            fontSizeComponent.setProperties(sessionProps.getSubProperties("fscomponent."));
        }

        NonblockingAdminMsgFrame.destroy();
        ExpressionShortcutsManager.getInstance().loadFrom(sessionProps);
        // Applies the whole set: global properties, pages, detached pads, toolbar, line tools and
        // theme colours.
        applyProperties(sessionProps);
        String themeFile = sessionProps.getProperty("themefile");
        MonsoonThemes.MonsoonTheme theme = MonsoonThemes.getThemeByFileName(themeFile);
        chartState.setParameter("themefile", theme.getFileName());

        // The default theme is already part of the defaults, so only other themes are applied
        // again on top.
        if (theme != MonsoonThemes.defaultTheme) {
            applyPropertiesFile(theme.getFileName());
        }

        // A missing font-size file records the default file without applying anything.
        String fontSizeFile = sessionProps.getProperty("fontsizefile");
        if (!CommonUtils.isEmpty(fontSizeFile)) {
            chartState.setParameter("fontsizefile", fontSizeFile);
            applyPropertiesFile(fontSizeFile);
        } else {
            chartState.setParameter("fontsizefile", MonsoonFontSize.defaultSize.getFileName());
        }
        // The toolbar is shown unless "toolbar.visible" is false.
        showToolbar(sessionProps.getBoolean("toolbar.visible", true));

        //  set
        if (statusPanel != null) {
            statusPanel.setProperties(sessionProps.getSubProperties("statuspanel."));
        }

        //tool holders
        for (Object aToolHolders : toolHolders) {
            // Each holder receives the settings under its own prefix.
            LineToolHolder holder = (LineToolHolder) aToolHolders;
            holder.setProperties(sessionProps.getSubProperties(holder.getPropertiesPrefix()));
        }

        //  page linking
        if (sessionProps.containsKey("pagelinking")) {
            // Page linking, symbol and time zone change only when their keys are present.
            boolean pageLinking = sessionProps.getBoolean("pagelinking", true);
            chartState.setPageLinking(pageLinking);
        }

        //  symbol and timezone
        if (sessionProps.containsKey("linksymbol")) {
            chartState.setSymbolInternal(sessionProps.getProperty("linksymbol", ""));
        }
        if (sessionProps.containsKey("timezone")) {
            chartState.setTimeZone(sessionProps.getInt("timezone", chartState.getTimeZone()));
        }

        //  connection
        int intranetConnectionInFile;
        int connectionInFile;
        // A present key whose value cannot be read falls back to the current type; a missing key
        // gives -1.
        if (sessionProps.containsKey("connectiontype")) {
            connectionInFile = sessionProps.getInt("connectiontype", chartState.getConnectionType());
        } else {
            connectionInFile = sessionProps.getInt("connectiontype", -1);
        }

        if (sessionProps.containsKey("connectiontypeintranet")) {
            intranetConnectionInFile = sessionProps.getInt("connectiontypeintranet", chartState.getConnectionType());
        } else {
            intranetConnectionInFile = sessionProps.getInt("connectiontypeintranet", -1);
        }

        // Both values are kept so saveSession can write back the type that is not active.
        chartState.setParameter("DEFAULT_INTERNET_CONNECTION", "" + connectionInFile);
        chartState.setParameter("DEFAULT_INTRANET_CONNECTION", "" + intranetConnectionInFile);

        // The connection location is read from the loaded session, not from the defaults.
        connectionInFile = "intranet".equals(sessionProps.getProperty("connectionlocation", "internet"))
                ? intranetConnectionInFile : connectionInFile;

        int autoConnectionInFile;

        if ("intranet".equals(sessionProps.getProperty("connectionlocation", "internet"))) {
            autoConnectionInFile = sessionProps.getInt("defaultautoconnectiontypeintranet", connectionInFile);
        } else {
            autoConnectionInFile = sessionProps.getInt("defaultautoconnectiontype", connectionInFile);
        }

        // Example: "connectiontype" -1 with "defaultautoconnectiontype" 2 connects with 2; a
        // non-negative type is kept.
        if (autoConnectionInFile != connectionInFile && connectionInFile < 0) {
            connectionInFile = autoConnectionInFile;
        }

        chartState.setConnectionType(connectionInFile);

        AlertManager.getInstance().loadAlerts(sessionProps);
        FieldSetManager.getManager().loadProperties(sessionProps);
        BrowserUtil.setProperties(sessionProps.getSubProperties("global.browser."));
        PortfolioManager.getInstance().loadPortfolios(sessionProps);
        HotkeyManager.getInstance().setProperties(sessionProps.getSubProperties("hotkey."));
        // Menu hotkey labels are refreshed after the hotkeys are loaded.
        updateMenuBarHotkeys();
        SymbolExtensionManager.getInstance().setProperties(sessionProps.getSubProperties("symext."));
        if (monsoonTopPanel != null) {
            monsoonTopPanel.repaint();
        }
        BlackScholesModel.getDefaultModel().setProperties(sessionProps.getSubProperties("blackscholes."));

        // After a locale change web feeds are reloaded rather than loaded.
        if (getPadInfo("webfeed") != null) {
            if (isLocaleChanged) {
                WebFeedManager.getInstance().reload(sessionProps);
            } else {
                WebFeedManager.getInstance().load(sessionProps);
            }
        }

        if (isLocaleChanged) {
            ResearchManager.getInstance().reload();
        } else {
            ResearchManager.getInstance().applyProperties(sessionProps.getSubProperties("global.research."));
        }

        ChartObjectDefaultProperties.getInstance().setDefaults(sessionProps.getSubProperties("global.chart.defaults."));
        ChartViews.getInstance().loadProperties(sessionProps.getSubProperties("global.cviews."));
        PadUtils.setUserDefinedDefaultProperties(sessionProps.getSubProperties("global.dflt."));

        Container oldWorkspaceContainer;
        // The previous workspace container is removed before the new one is added to the center
        // and laid out.
        if ((oldWorkspaceContainer = workspaceManager.getContainer()) != null) {
            remove(oldWorkspaceContainer);
        }
        //  load workspaces
        workspaceManager.loadWorkspaces(sessionProps);
        add(workspaceManager.getContainer(), BorderLayout.CENTER);
        validate();

        //  load detached pads
        String frames = sessionProps.getProperty("frames");
        // Splits the saved "frames" list into detached pad ids.
        String[] detachedIds = CommonUtils.splitByComma(frames);

        {
            LCSessionProperties propertiesRef = sessionProps;

            // Each detached pad opens in a later event-thread task, after the pages are laid out.
            for (int i = 0; i < detachedIds.length; ++i) {
                final int frameIndex = i;

                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        String detachedId = detachedIds[frameIndex];
                        String padType;

                        // Ids whose type is missing or not registered are skipped.
                        if ((padType = propertiesRef.getProperty(detachedId + ".type")) != null
                                && LCPadRepository.isRegistered(padType)) {
                            // load properties
                            LCSessionProperties padProperties = propertiesRef.getSubProperties(padType + ".");
                            // Example: type "chart" and id "p3" start from the "chart." settings,
                            // and the "p3." values override them.
                            padProperties.putAll(propertiesRef.getSubProperties(detachedId + "."));

                            //open
                            MonsoonApplet.this.createPad(padType, padProperties, 5, null);
                        }
                    }
                });
            }
        }

        // Detached pages are restored after the pads.
        workspaceManager.restoreDetachedWorkspaces();

        // Load properties for dynamic widgets
        widgetProperties = sessionProps.getSubProperties("widget.");

        // The factory is notified last, after everything is loaded.
        factory.workspaceLoaded(sessionProps);
    }

    /**
     * Loads the stored workspace into props. Persistence exceptions propagate to the caller.
     */
    public void loadPersistedSession(LCSessionProperties props) {
        persistenceManager.load(props);
    }

    /**
     * Shows a loading message and loads the stored workspace on a background thread.
     */
    public synchronized void loadWorkspace() {
        showMessage(languageManager.getText("common.loadingmsg"), 2);
        new LoadWorkspaceThread(this).start();
    }

    /**
     * Counts the action, shows a message and loads the default workspace on a background thread.
     */
    public synchronized void loadDfltWorkspace() {
        auditManager.incrementCounter("action.workspace.load");

        showMessage(languageManager.getText("common.loadingdfltmsg"), 2);
        new LoadDefaultWorkspaceThread(this).start();
    }

    /**
     * Does nothing until a status target is registered.
     */
    public void reportStatus(String text, Icon icon) {
        if (connectionStatusInfo != null) {
            connectionStatusInfo.setStatus(text, icon);
        }
    }

    /**
     * Builds the connection status text from the session state and the server port description.
     */
    public void reportStatus() {
        if (chartState.isConnected()) {
            String serverPortDescription = serverStatusSession.getServerPortDescription();

            if (factory.showUsername()) {
                String userName = factory.getDisplayedUsername();
                // Example: user "u1" with description "srv:443" formats as "u1 (srv:443)"; an
                // empty description adds nothing.
                String portDescription = serverPortDescription != null && !"".equals(serverPortDescription) ? (" (" + serverPortDescription + ")") : "";
                String message = languageManager.format3("mapplet.repstat.conas", new Object[]{userName + portDescription});

                reportStatus(message, ResourceManager.statusOkIcon);
            } else {
                String message;
                message = languageManager.format3("mapplet.repstat.con", new Object[]{
                        serverPortDescription != null && !"".equals(serverPortDescription) ? (" (" + serverPortDescription + ")") : ""
                });
                reportStatus(message, ResourceManager.statusOkIcon);
            }
        } else {
            // After the server ended the session, the status shows not connected instead of
            // connecting.
            if (serverKickedOff) { // reconnection suppressed
                reportStatus(languageManager.getText("mapplet.repstat.notcon"), ResourceManager.statusErrorIcon);
            } else {
                // While disconnected for any other reason, the status says it is connecting to the
                // described server.
                reportStatus(languageManager.format3("mapplet.repstat.conto", new Object[]{serverStatusSession.getServerPortDescription()}),
                        ResourceManager.statusConnectingIcon);
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    //  gui tools createPad,getHighlightGlassPane ...
    //////////////////////////////////////////////////////////////////////////////

    /**
     * This method displays the given message
     *
     * @param mode specifies how the message is shown, where:
     *             <ul>
     *             <li>0 for an information dialog
     *             <li>1 for an error dialog
     *             <li>2 for a non-modal message window without decoration
     *             </ul>
     */
    public void showMessage(String message, int mode) {
        // Any previous info window is removed first, so a null or empty message just hides it.
        if (messageDialog != null) {
            messageDialog.setVisible(false);
            messageDialog.dispose();
            messageDialog = null;
        }
        if (CommonUtils.isEmpty(message)) {
            return;
        }

        // Mode 1 is a modal error dialog; mode 0 is an information dialog.
        if (mode == 1) {
            GuiUtil.showErrorDialog(this, message);
        } else if (mode == 2) {//info message
            final LCProperties properties = chartState.getProperties();
            //  create the message window
            messageDialog = new JDialog() {
                // Centers the window on the applet each time it is shown, but only while the
                // applet is visible.
                @Override
                public final void setVisible(boolean b) {
                    if (b && MonsoonApplet.this.isVisible()) {
                        GuiUtil.centerComponentOn(MonsoonApplet.this.messageDialog, MonsoonApplet.this);
                    }

                    super.setVisible(b);
                }
            };

            messageDialog.setUndecorated(true);
            messageDialog.setModal(false);
            messageDialog.setAlwaysOnTop(true);

            JPanel content = new JPanel(new BorderLayout());

            content.setUI(new PanelUI() {
                @Override
                public void paint(Graphics g, JComponent c) {
                    // Paints a vertical gradient between the two info-window background colours
                    // before the label.
                    Graphics2D g2 = (Graphics2D) g;
                    int h = c.getHeight();
                    int w = c.getWidth();

                    g2.setPaint(new GradientPaint(0, 0, properties.getColor("INFO_WINDOW_BACKGROUND"), 0, h - 1,
                            properties.getColor("INFO_WINDOW_BACKGROUND2"), false));

                    g2.fillRect(0, 0, w, h);

                    super.paint(g2, c);
                }
            });

            content.setOpaque(true);
            content.setBorder(new LineBorder(properties.getColor("INFO_WINDOW_BORER_COLOR"),
                    properties.getInt("INFO_WINDOW_BORER_WIDTH")));
            messageDialog.setContentPane(content);

            JLabel label = new JLabel(message, JLabel.CENTER);
            label.setFont(properties.getFont("INFO_WINDOW_FONT"));
            label.setForeground(properties.getColor("INFO_WINDOW_FOREGROUND"));
            label.setOpaque(false);
            // The label gets 30 pixels of padding at top and bottom and 40 at the sides.
            label.setBorder(new EmptyBorder(30, 40, 30, 40));
            Dimension size = label.getPreferredSize();
            // Example: a label preferring 180 pixels is widened to 250; wider labels keep their
            // size.
            if (size.width < 250) {
                size.width = 250;
                label.setPreferredSize(size);
            }
            content.add(label, BorderLayout.CENTER);

            messageDialog.pack();
            messageDialog.setVisible(true);

        } else if (mode == 0) {
            if (message != null) {
                GuiUtil.showInfoDialog(this, message);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //  LCPads,StandAlonePadFrames,LCLayouts,LCFactory,InstrumentSelection,...
    //////////////////////////////////////////////////////////////////////////////

    public Component getMainComponent() {
        return this;
    }

    /**
     * Synchronized, so it cannot run together with the other synchronized save and load methods of
     * this applet.
     */
    public synchronized void validateLayout() {
        validate();
    }

    //  repaint all pads
    public void repaintAll() {
        // Updates the scroll bars of the pads on the active page and in every detached frame, and
        // repaints both.
        LCWorkspace wrkspc = workspaceManager.getActiveWorkspace();
        if (wrkspc != null) {
            LCPad pads[] = wrkspc.getAllPads();
            for (LCPad pad : pads) {
                pad.updateScrollBars();
            }
        }
        repaint();

        for (Object separatePadFrame : separatePadFrames) {
            StandAlonePadFrame frame = (StandAlonePadFrame) separatePadFrame;
            frame.getPad().updateScrollBars();
            frame.repaint();
        }
    }

    /**
     * The frame list is read by saving, focus handling, theming and disposal, so frames must be
     * registered here to take part in them.
     */
    public void addSeparatePadFrame(StandAlonePadFrame f) {
        separatePadFrames.add(f);
    }

    public void removeSeparatePadFrame(StandAlonePadFrame f) {
        separatePadFrames.remove(f);
    }

    public void addSeparateWindow(JFrame frame) {
        separateWindows.add(frame);
    }

    public void removeSeparateWindow(JFrame frame) {
        separateWindows.remove(frame);
    }

    public LCPadLayout getLCPadLayout() {
        return workspaceManager.getActiveLayout();
    }

    public LCPadLayoutAdjuster getLCPadLayoutAdjuster() {
        return factory.getLCPadLayoutAdjuster();
    }

    public String getApplicationName() {
        return factory.getApplicationName();
    }

    public MonsoonFactory getMonsoonFactory() {
        return factory;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    //  Pad related functions: padInfos, pad focus, creating, ...
    //
    //////////////////////////////////////////////////////////////////////////////

    public Map getPadInfos() {
        return getPadInfos(false);
    }

    /**
     * With active set, returns a new ordered map without null or deprecated infos; otherwise
     * returns the live map itself.
     */
    public Map getPadInfos(boolean active) {
        if (active) {
            Map activeMap = new LinkedHashMap();
            Iterator iterator = padInfoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                LCPadInfo info = (LCPadInfo) entry.getValue();
                if (info == null || info.isDeprecated()) {
                    continue;
                }
                activeMap.put(key, info);
            }
            return activeMap;
        } else {
            return padInfoMap;
        }
    }

    /**
     * Looks up the pad info by type; unknown types give null.
     */
    public LCPadInfo getPadInfo(String type) {
        return padInfoMap != null ? (LCPadInfo) padInfoMap.get(type) : null;
    }

    /**
     * Copies the frame list into an array, so callers may close frames while they iterate.
     */
    public StandAlonePadFrame[] getAllPadFrames() {
        StandAlonePadFrame[] allPadFrames = new StandAlonePadFrame[separatePadFrames.size()];

        for (int i = 0; i < separatePadFrames.size(); ++i) {
            allPadFrames[i] = (StandAlonePadFrame) separatePadFrames.get(i);
        }

        return allPadFrames;
    }

    public int getNumOfExternalPads() {
        int extPadCount = getAllPadFrames().length;
        return extPadCount;
    }

    /**
     * Pads on pages plus pads in detached frames; the set collapses duplicates.
     */
    public LCPad[] getAllPads() {
        Set set = workspaceManager.collectPads();

        for (Object separatePadFrame : separatePadFrames) {
            StandAlonePadFrame frame = (StandAlonePadFrame) separatePadFrame;
            set.add(frame.getPad());
        }

        return (LCPad[]) set.toArray(new LCPad[0]);
    }

    /**
     * Returns non-hibernated pads of the type, compared without case, from non-hibernated pages
     * and detached frames. An empty type or no active page gives an empty set.
     */
    public Set getAllActivePads(String type) {
        Set result = new HashSet();
        if (!CommonUtils.isEmpty(type) && workspaceManager.getActiveWorkspace() != null) {
            Iterator workspaceIter = workspaceManager.getWorkspaces().iterator();

            // Hibernated pages are skipped; the detached frames are added once all pages are done.
            while (true) {
                LCWorkspace workspace;
                while (true) {
                    if (!workspaceIter.hasNext()) {
                        for (Object separatePadFrame : separatePadFrames) {
                            StandAlonePadFrame frame = (StandAlonePadFrame) separatePadFrame;
                            LCPad pad = frame.getPad();
                            if (type.equalsIgnoreCase(pad.getType()) && !pad.isHibernated()) {
                                result.add(pad);
                            }
                        }

                        return result;
                    }

                    workspace = (LCWorkspace) workspaceIter.next();
                    if (!workspace.isHibernated()) {
                        break;
                    }
                }

                Iterator padIter = workspace.collectPads().iterator();

                while (padIter.hasNext()) {
                    LCPad pad = (LCPad) padIter.next();
                    if (type.equalsIgnoreCase(pad.getType()) && !pad.isHibernated()) {
                        result.add(pad);
                    }
                }
            }
        } else {
            return result;
        }
    }

    /**
     * Collects visible pads with a positive size from the active page, unless it is hibernated,
     * and from every detached frame.
     */
    public Set getCurrentlyVisiblePads() {
        Set result = new HashSet();
        Dimension dim = new Dimension();
        LCWorkspace ws = workspaceManager.getActiveWorkspace();
        if (ws != null) {
            if (!ws.isHibernated()) {
                Set allPads = ws.collectPads();
                Iterator iter = allPads.iterator();
                while (iter.hasNext()) {
                    LCPad pad = (LCPad) iter.next();
                    if (pad.isVisible()) {
                        pad.getSize(dim);
                        if (dim.width > 0 && dim.height > 0) {
                            result.add(pad);
                        }
                    }
                }
            }
        }

        Iterator framesIter = separatePadFrames.iterator();
        while (framesIter.hasNext()) {
            StandAlonePadFrame frame = (StandAlonePadFrame) framesIter.next();
            LCPad pad = frame.getPad();
            if (pad.isVisible()) {
                pad.getSize(dim);
                if (dim.width > 0 && dim.height > 0) {
                    result.add(pad);
                }
            }
        }
        return result;
    }

    /**
     * Counts pads of the type, compared with case, in the active layout and the detached frames.
     * Without an active layout it returns 0.
     */
    public int countPadsOfType(String type) {
        int count = 0;
        LCPadLayout layout = getLCPadLayout();
        if (layout != null) {
            List list = new ArrayList();
            layout.collectPads(list);

            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                LCPad pad = (LCPad) iterator.next();
                if (type.equals(pad.getType())) {
                    ++count;
                }
            }

            for (Object separatePadFrame : separatePadFrames) {
                StandAlonePadFrame frame = (StandAlonePadFrame) separatePadFrame;
                if (type.equals(frame.getPad().getType())) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Types without a pad info may have only one pad. Example: a maximum of 3 with 3 open pads
     * gives false.
     */
    public boolean isLessThenMax(String type) {
        LCPadLayout layout = getLCPadLayout();
        if (layout != null) {
            int max = 1;
            LCPadInfo info = (LCPadInfo) getPadInfos().get(type);
            if (info != null) {
                max = info.getMax();
            }

            int count = countPadsOfType(type);

            if (max > count) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Each can... check reads one boolean flag from the type's pad info; an unknown type is always
     * refused.
     */
    public boolean canAddDetached(String type) {
        LCPadInfo info = (LCPadInfo) padInfoMap.get(type);

        if (info != null && info.getBooleanProperty("canaddout")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canAddInside(String type) {
        LCPadInfo info = (LCPadInfo) padInfoMap.get(type);

        if (info != null && info.getBooleanProperty("canaddin")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canMove(String type) {
        LCPadInfo info = (LCPadInfo) padInfoMap.get(type);

        if (info != null && info.getBooleanProperty("canmove")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canAttach(String type) {
        LCPadInfo info = (LCPadInfo) padInfoMap.get(type);

        if (info != null && info.getBooleanProperty("canattach")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canCloseInner(String type) {
        LCPadInfo info = (LCPadInfo) padInfoMap.get(type);

        if (info != null && info.getBooleanProperty("canclosein")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canCloseDetached(String type) {
        LCPadInfo info = (LCPadInfo) padInfoMap.get(type);
        if (info != null && info.getBooleanProperty("cancloseout")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canCopy(String type) {
        LCPadInfo info = (LCPadInfo) padInfoMap.get(type);
        if (info != null && info.getBooleanProperty("cancopy")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canDetach(String type) {
        LCPadInfo info = (LCPadInfo) padInfoMap.get(type);
        if (info != null && info.getBooleanProperty("candetach")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every type may be unlinked.
     */
    public boolean canUnlink(String type) {
        return true;
    }

    /**
     * Listeners are stored in order and called in that order.
     */
    public void addPadListener(LCPadListener listener) {
        padListeners.add(listener);
    }

    public void removePadListener(LCPadListener listener) {
        padListeners.remove(listener);
    }

    /**
     * Returns the live list.
     */
    public List getPadListeners() {
        return padListeners;
    }

    //////////////////////////////////////////////////////////////////////////////
    //  insertPadInLayout()
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Restores the given pad into the current layout.
     *
     * <ul>
     * <li>if the pad was attached, it will try to add it next to the neighbour component
     * <li>otherwise it will try to add it to an empty panel
     * <li>if none of the above works, it will split the biggest one
     * </ul>
     *
     * @return true if the pad can be inserted inside
     */
    public boolean insertPadInLayout(LCPad pad) {
        // Types that may not go inside the layout are refused before any change.
        LCPadLayout layout = workspaceManager.getActiveLayout();

        if (!canAddInside(pad.getType())) {
            return false;
        }

        int sideBeforeDetach = pad.getSideBeforeDetach();
        Component component = pad.getNeighbourComponentBeforeDetach();
        LCPadLayout lcPadLayout;

        // A pad detached from a neighbour pad on side 0 to 3 goes back next to that neighbour.
        if (component instanceof LCPad &&
                (sideBeforeDetach == 0 || sideBeforeDetach == 1 ||
                        sideBeforeDetach == 2 || sideBeforeDetach == 3)) {
            lcPadLayout = layout;
            layout.insertPad(pad, (LCPad) component, sideBeforeDetach);
        } else {
            // Otherwise the first empty panel receives the pad.
            EmptyPanel emptyPanel = layout.findEmptyPanel();

            if (emptyPanel != null) {
                layout.replacePad(pad, emptyPanel);
            } else {
                LCPad biggest = layout.getBiggestPad();

                if (biggest != null) {
                    lcPadLayout = layout;
                    // Otherwise the biggest pad is split: side 1 when it is at least as wide as
                    // tall, else side 2, so an 800x400 pad gets side 1.
                    int side = biggest.getWidth() >= biggest.getHeight() ? 1 : 2;

                    lcPadLayout.insertPad(pad, biggest, side);
                }
            }
        }

        validate();
        return true;
    }

    /**
     * Uses the full form with no layout and no reuse.
     */
    public LCPad createPad(String type, LCSessionProperties propBundle, int mode, Object where) {
        return createPad(type, propBundle, mode, where, null, false);
    }

    /**
     * Creates a pad according to the given params.
     *
     * @param type         the pad type, optionally followed by a query string with extra properties
     * @param propBundle   the optional properties bundle for the pad
     * @param mode         5 opens the pad in a separate window; otherwise the pad is put into the
     *                     layout when possible
     * @param where        the panel into which the pad is inserted, or {@code null}
     * @param layout       the workspace layout, or {@code null} for the active one
     * @param reuseMainApp if {@code true}, then will try to find a detached pad of the same type
     *                     and if one is found will reuse it i.e. will just setSymbol and setProperties.
     */
    public LCPad createPad(String type, LCSessionProperties propBundle, int mode, Object where,
                           LCPadLayout layout, boolean reuseMainApp) {
        LCPad pad;
        // The factory gets the first chance and may create the pad itself.
        if ((pad = factory.createPadCustomAction(type, propBundle, mode, where, layout, reuseMainApp)) != null) {
            return pad;
        }

        pad = null;
        LCProperties chartProperties = chartState.getProperties();
        LCSessionProperties bundle = new LCSessionProperties();

        int idx;
        // Example: "chart?symbol=X" sets the type to "chart", and symbol=X overrides both the pad
        // defaults and propBundle.
        if ((idx = type.indexOf('?')) > 0) {
            bundle.putAll(CommonUtils.parseQueryString(type));
            type = type.substring(0, idx);
        }

        //  find the pad info
        LCPadInfo info = (LCPadInfo) padInfoMap.get(type);

        // Unknown types create nothing.
        if (info == null) {
            return null;
        }

        //  create the complete property bundle by combining the pad's defaults
        //  and the one specified in the method call
        LCSessionProperties props = info.getProperties().copy();

        // The pad info's defaults come first, then propBundle, then the query values.
        if (propBundle != null) {
            props.addAllWithPrefix(propBundle, "");
        }
        props.addAll(bundle);

        boolean inserted = false;
        // Mode 5 always opens a separate window.
        if (mode != 5) {
            // get the active layout if it was not provided
            if (layout == null) {
                // The layout that contains the target is used first, then the active layout.
                if (where instanceof Component) {
                    layout = LCPadLayout.findLayout((Component) where);
                }
                if (layout == null) {
                    layout = workspaceManager.getActiveLayout();
                }
            }

            if (where != null) {
                // Only a panel target inserts the pad there, with mode as the side; other targets
                // fall through to the separate-window path.
                if (where instanceof JPanel) {
                    pad = LCPadRepository.createPad(type, props);
                    pad.activate();
                    layout.insertPad(pad, (JPanel) where, mode);
                    inserted = true;

                    // The window containing the pad is revalidated, or the applet when there is
                    // none yet.
                    Component cmp = GuiUtil.getVisibleAncestorWindow(pad);

                    if (cmp == null) {
                        cmp = this;
                    }

                    cmp.validate();
                }
            } else {
                int mode2;

                // WINDOW_OPEN_PLACE 0 always inserts, 1 inserts only into an empty panel, and any
                // other value opens a separate window.
                if ((mode2 = chartProperties.getInt("WINDOW_OPEN_PLACE")) == 0
                        || mode2 == 1) {

                    EmptyPanel emptyPanel = layout.findEmptyPanel();

                    if (mode2 == 0 || emptyPanel != null) {
                        pad = LCPadRepository.createPad(type, props);
                        pad.activate();

                        // The result of insertPadInLayout decides whether the pad still needs a
                        // window.
                        inserted = insertPadInLayout(pad);
                    }
                }
            }
        }

        if (!inserted) {
            // Browser types that were not inserted open in the system browser and produce no pad.
            if ("browser".equalsIgnoreCase(LCPadRepository.getRootType(type))) {
                String url = defaultSessionProperties.getProperty(type + ".url");

                String tmpUrl;
                // A URL in propBundle beats the "<type>.url" default, and the pad property is used
                // only when both are empty.
                if (propBundle != null && !CommonUtils.isEmpty(tmpUrl = propBundle.getProperty("url"))) {
                    url = tmpUrl;
                }

                if (CommonUtils.isEmpty(url)) {
                    url = CommonUtils.stringOrDefault(props.getProperty("url"), "");
                }

                String url2 = chartState.resolveUrl(url);

                String finalUrl = LCUtil.buildUrl(url2, propBundle);
                // The address bar is shown only when the pad info sets "urlfield".
                String bart = info.getBooleanProperty("urlfield") ? "yes" : "no";
                String width = props.getProperty("width", "900");
                String height = props.getProperty("height", "600");

                // With no size given, the window options start "width=900,height=600".
                String browserConfig = "width=" + width +
                        ",height=" + height +
                        ",menubar=no" +
                        ",toolbar=no" +
                        ",status=yes" +
                        ",location=" + bart +
                        ",resizable=yes" +
                        ",scrollbars=yes";

                openBrowserWindow(finalUrl, browserConfig, type);
            } else {
                //  check whether we should open it in the existing external window
                if (reuseMainApp && chartProperties.getBoolean("REUSE_EXTERNAL_WINDOW")) {
                    // Reuses the first detached frame of the same type, compared without case, by
                    // setting its symbol and the query properties.
                    for (Object separatePadFrame : separatePadFrames) {
                        StandAlonePadFrame padFrame = (StandAlonePadFrame) separatePadFrame;
                        pad = padFrame.getPad();
                        if (pad.getType().equalsIgnoreCase(type)) {
                            pad.setSymbol(props.getProperty("symbol", ""));
                            pad.setProperties(bundle);

                            if (!padFrame.isMaximized()) {
                                // A frame that is not maximized is returned to its restored state.
                                padFrame.setExtendedState(padFrame.restoredState);
                            }

                            padFrame.requestFocus();
                            return pad;
                        }
                    }
                }

                // Defaults are 900 by 600; a coordinate of -10000 means no position was saved.
                int width = props.getInt("frame.width", 900);
                int height = props.getInt("frame.height", 600);
                int x = props.getInt("frame.x", -10000);
                int y = props.getInt("frame.y", -10000);
                boolean undecorated = props.getBoolean("frame.undecorated", false);

                pad = LCPadRepository.createPad(type, props);

                pad.activate();

                StandAlonePadFrame padFrame = new StandAlonePadFrame(pad, width, height, undecorated);

                // A saved position is clamped to the screen; without one the frame is centered on
                // the applet.
                if (x > -10000 && y > -10000) {
                    Point point = GuiUtil.clampToScreen(x, y, width, height);
                    padFrame.setLocation(point.x, point.y);
                } else {
                    GuiUtil.centerComponentOn(padFrame, this);
                }

                padFrame.setVisible(true);
            }
        }

        if (pad != null) {
            // Listeners are read through the chart state's pad container.
            List listeners = chartState.getLcPadContainer().getPadListeners();
            Iterator iter = listeners.iterator();

            while (iter.hasNext()) {
                LCPadListener listener = (LCPadListener) iter.next();
                listener.onNewPadAdded(pad);
            }

            String symbol;

            // The linked symbol is applied when no bundle was given, when "forceset" is present,
            // or when the bundle names no symbol or main object, and only for linked pads.
            if ((propBundle == null
                    || propBundle.containsKey("forceset")
                    || (!propBundle.containsKey("symbol")
                    && !propBundle.containsKey("mainobj-0.name")))
                    && pad.isLinkable() && pad.isLinked()
                    && !CommonUtils.isEmpty(symbol = chartState.getSymbol())) {
                pad.setSymbol(symbol);
            }

            pad.focusPad();
        }


        return pad;
    }

    /**
     * Tries to reconnect after a connection problem, failing over or asking the user when configured.
     */
    public void onConnectionProblem(ConnectionWatcher conWatcher, String message) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Waiting on the task's own monitor gives a one-second pause before the reconnect
                // logic.
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch (InterruptedException ex) {
                        logger.error("", ex);
                    }
                }

                Session session = chartState.getSession();
                if (session == null) {
                    return;
                }

                ConnectionManagerSession connectionManagerSession =
                        (ConnectionManagerSession) session.getFacet(ConnectionManagerSession.class);

                // If the session can switch to another connection type, it reconnects with that
                // and stops.
                boolean changed = connectionManagerSession != null
                        && connectionManagerSession.changeConnectionType();

                if (changed) {
                    connectionManagerSession.forceReconnect();
                    return;
                }

                reportStatus();

                // Site failover is on by default; when it cannot start, a plain reconnect follows.
                if (defaultSessionProperties.getBoolean("sitefailover", true)) {
                    if (!chartState.startFailover()) {
                        if (connectionManagerSession != null) {
                            connectionManagerSession.forceReconnect();
                        }
                    }
                } else {
                    logger.info("Show connection wizard dialog...");

                    // Dialog answers: 0 reconnects, 1 opens settings, 2 opens a support page and
                    // reconnects, and any other answer reconnects.
                    int result = new CantConnectDialog(chartState).showAndGetOption();

                    if (result == 0 && connectionManagerSession != null) {
                        connectionManagerSession.forceReconnect();
                    } else if (result == 1) {
                        int origType = chartState.getConnectionType();

                        MonsoonSettingsDialog settDialog = getSettingsDialog();
                        settDialog.showWithLocaleCheck();

                        // After the settings dialog, a reconnect is forced only when the
                        // connection type was left unchanged.
                        if (origType == chartState.getConnectionType()) {
                            if (connectionManagerSession != null) {
                                connectionManagerSession.forceReconnect();
                            }
                        }
                    } else if (result == 2) {
                        String url = "http://www.helpcentral.example/support/market-q/default.asp";
                        String options = "width=640,height=480,location=no,menubar=no,resizable=yes," +
                                "scrollbars=yes,status=no,titlebar=yes,toolbar=no";

                        openBrowserWindow(url, options);

                        if (connectionManagerSession != null) {
                            connectionManagerSession.forceReconnect();
                        }
                    } else {
                        if (connectionManagerSession != null) {
                            connectionManagerSession.forceReconnect();
                        }
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Without a session or connection manager this does nothing.
     */
    public void forceReconnect() {
        Session session = chartState.getSession();
        if (session == null) {
            return;
        }

        ConnectionManagerSession connectionManagerSession =
                (ConnectionManagerSession) session.getFacet(ConnectionManagerSession.class);
        if (connectionManagerSession != null) {
            connectionManagerSession.forceReconnect();
        }
    }

    /**
     * Uses the DEFAULT_POPUP_BROWSER_OPTIONS window options, or "" when they are unset.
     */
    public void openBrowserWindow(String url) {
        String browserProps = chartState.getProperties().getString("DEFAULT_POPUP_BROWSER_OPTIONS");
        openBrowserWindow(LCUtil.buildUrl(url, null), CommonUtils.stringOrDefault(browserProps, ""));
    }

    public void openIndependentBrowserWindow(String fullUrl, String windowOptions) {
        launchBrowser(fullUrl, windowOptions, true, null);
    }

    /**
     * Always null here.
     */
    public Object evalJavaScript(String statement) {
        return null;
    }

    public Object evalJavaScript(Component component, String statement) {
        return evalJavaScript(statement);
    }

    public void openBrowserWindow(String fullUrl, String windowOptions) {
        launchBrowser(fullUrl, windowOptions, false, null);
    }

    public void openBrowserWindow(String fullUrl, String windowOptions, String padType) {
        launchBrowser(fullUrl, windowOptions, false, padType);
    }

    /**
     * Hands the URL to the desktop's default browser. A malformed URI or an unsupported desktop is
     * logged and ignored.
     */
    private void launchBrowser(String fullUrl, String windowOptions, boolean independent, String padType) {
        if (CommonUtils.isEmpty(windowOptions)) {
            LCProperties properties = chartState.getProperties();
            windowOptions = properties.getString("DEFAULT_POPUP_BROWSER_OPTIONS");
        }
        // hand the URL to the system's default browser
        try {
            Desktop.getDesktop().browse(new URI(fullUrl));
        } catch (Exception exc) {
            logger.error("", exc);
        }
    }

    public void navigateAway() {

    }

    public void loadBrowserWindow(String url) {

    }

    public void loadBrowserWindow(Component parentComponent, String title) {
        loadBrowserWindow(title);
    }

    public LCPortfolioManager getPortfolioManager() {
        return null;
    }

    public LCWorkspaceManager getWorkspaceManager() {
        return workspaceManager;
    }

    /**
     * Each lookup uses a new dialog.
     */
    public void symbolLookup(Component owner, String symbol,
                             int mode, boolean ensureSwingThreadExecution,
                             boolean async) {
        SymbolLookupDialog lcSymbolLookup = new SymbolLookupDialog();

        lcSymbolLookup.showLookup(owner, symbol, mode, ensureSwingThreadExecution, async);
    }

    /**
     * The dialog is first given the saved search criteria, then opened in filter mode.
     */
    public void symbolLookup(Component owner, String ticker, int lookupMode,
                             String stabType, String market, String sector,
                             boolean filtersOnlyDisplayed, boolean hideSuggestInput, boolean async) {
        SymbolLookupDialog dialog = new SymbolLookupDialog();
        dialog.restoreSearchCriteria(stabType, market, sector);
        dialog.showLookupInMode(owner, ticker, filtersOnlyDisplayed, hideSuggestInput, async);
    }

    /**
     * Each call returns a new settings dialog.
     */
    public MonsoonSettingsDialog getSettingsDialog() {
        return new MonsoonSettingsDialog();
    }

    //////////////////////////////////////////////////////////////////////////////
    //  applyProperties()
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Applies the given properties to the global settings, the workspaces, the detached pads and the GUI components.
     */
    public void applyProperties(LCSessionProperties tmpPropsRef) {
        // Keys starting with "." are the global display properties.
        LCSessionProperties sessionProps = tmpPropsRef.getSubProperties(".");

        //  global properties
        LCProperties properties = chartState.getProperties();

        // They update both the chart-state store and the working defaults.
        properties.setProperties(sessionProps);
        defaultSessionProperties.addAllWithPrefix(sessionProps, "");

        //inside pads
        for (LCWorkspace workspace : (List<LCWorkspace>) workspaceManager.getWorkspaces()) {
            // Every page receives the full set.
            workspace.applyProperties(tmpPropsRef);
        }

        for (Object separatePadFrame : separatePadFrames) {
            StandAlonePadFrame padFrame = (StandAlonePadFrame) separatePadFrame;
            LCSessionProperties padProps = new LCSessionProperties();
            String padKey = padFrame.getPad().getType();

            // A type containing a dot, such as "browser.news", with "inheritprops" first takes the
            // "browser." settings.
            if (padKey.indexOf('.') != -1) {
                LCPadInfo padInfo = LiveChartState.getInstance().getLcPadContainer().getPadInfo(padKey);

                if (padInfo.getBooleanProperty("inheritprops")) {
                    padProps.putAll(tmpPropsRef.getSubProperties(padKey.substring(0, padKey.indexOf('.') + 1)));
                }
            }
            // The pad's own type settings are added after any inherited ones.
            padProps.addAll(tmpPropsRef.getSubProperties(padKey + "."));
            // "forceapply" is passed on to each detached pad when present.
            if (tmpPropsRef.containsKey("forceapply")) {
                padProps.setBoolean("forceapply", tmpPropsRef.getBoolean("forceapply", false));
            }
            padFrame.getPad().setProperties(padProps);
            padFrame.getPad().refreshChrome();
            padFrame.repaint();
        }
        //toolbar
        if (toolbarPanel != null) {
            toolbarPanel.setProperties(tmpPropsRef.getSubProperties("toolbar."));
        }

        //tool holders
        for (Object aToolHolders : toolHolders) {
            LineToolHolder holder = (LineToolHolder) aToolHolders;
            holder.setProperties(tmpPropsRef.getSubProperties(holder.getPropertiesPrefix()));

            // Example: "quoteticker.position" -1 hides the holder, 0 moves it to the top panel,
            // and other values move it to the front of the bottom panel.
            String visProp = holder.getPropertiesPrefix() + "position";
            if (tmpPropsRef.containsKey(visProp)) {
                int toolPosition = tmpPropsRef.getInt(visProp, -1);

                if (toolPosition != -1) {
                    if (holder.getParent() != null) {
                        holder.getParent().remove(holder);
                    }

                    // Without a bottom panel every visible position goes to the top panel.
                    if (topToolPanel != null && (toolPosition == 0 || bottomToolPanel == null)) {
                        topToolPanel.add(holder);
                    } else if (bottomToolPanel != null) {
                        bottomToolPanel.add(holder, 0);
                    }

                    holder.setVisible(true);
                } else {
                    holder.setVisible(false);
                }
            }
        }

        //  position of the line tools
        if (tmpPropsRef.containsKey("toptoolspanel.content") && tmpPropsRef.containsKey("bottomtoolspanel.content")) {
            // When one panel is missing, its content is joined to the other's; top "a" and bottom
            // "b" give "a,b".
            String topContent = tmpPropsRef.getProperty("toptoolspanel.content");
            String bottomContent = tmpPropsRef.getProperty("bottomtoolspanel.content");

            if (topToolPanel != null) {
                if (bottomToolPanel == null && !CommonUtils.isEmpty(bottomContent)) {
                    topContent = topContent + (CommonUtils.isEmpty(topContent) ? "" : ",") + bottomContent;
                }
                topToolPanel.setContent(topContent);
            }

            if (bottomToolPanel != null) {
                if (topToolPanel == null && !CommonUtils.isEmpty(topContent)) {
                    bottomContent = bottomContent + (CommonUtils.isEmpty(bottomContent) ? "" : ",") + topContent;
                }
                bottomToolPanel.setContent(bottomContent);
            }

            // Holders left without a parent are added back hidden.
            for (Object aToolHolders : toolHolders) {
                LineToolHolder holder = (LineToolHolder) aToolHolders;
                if (holder.getParent() == null) {
                    holder.setVisible(false);

                    if (topToolPanel != null) {
                        topToolPanel.add(holder);
                    } else if (bottomToolPanel != null) {
                        bottomToolPanel.add(holder);
                    }
                }
            }
        }

        //  market clock
        marketClock.setProperties(tmpPropsRef.getSubProperties("mclock."));

        //  set the global properties
        Iterator iterator = tmpPropsRef.entrySet().iterator();
        // Every key is also copied into the working defaults under its full name.
        while (iterator.hasNext()) {
            Map.Entry en = (Map.Entry) iterator.next();
            String key = (String) en.getKey();
            String val = (String) en.getValue();

            defaultSessionProperties.setProperty(key, val);
        }

        //  adjust the background color
        Color bg = properties.getColor("APPLET_BACKGROUND");

        //
        //  adjust the slider colors of the splitter bars
        //
        List workspaces = workspaceManager.getWorkspaces();

        // Splitter colours change on every page, but only the active layout repaints at once.
        for (Object workspace1 : workspaces) {
            LCWorkspace workspace = (LCWorkspace) workspace1;
            List list = new ArrayList();
            LCPadLayout layout = workspace.getLayout();

            layout.collectSplitters(list);

            for (Object aList : list) {
                SplitterBar bar = (SplitterBar) aList;
                bar.setSplitterBackgroundColor(bg);
                bar.setSliderColor(properties.getColor("SPLITTER_ENABLED_SLIDER_COLOR"));
                bar.setDisabledSliderColor(properties.getColor("SPLITTER_DISABLED_SLIDER_COLOR"));

                if (layout == workspaceManager.getActiveLayout()) {
                    bar.repaint();
                }
            }
        }

        //menu
        if (monsoonTopPanel != null) {
            monsoonTopPanel.applyNewTheme();
        }

        //toolbar panels
        if (toolbarPanel != null) {
            toolbarPanel.refresh();
        }

        //  status panel
        if (statusPanel != null) {
            statusPanel.setProperties(tmpPropsRef.getSubProperties("statuspanel."));

            statusPanel.applyNewTheme();
        }

        //  south panel
        if (southPanel != null) {
            southPanel.setBackground(properties.getColor("APPLET_BACKGROUND"));
        }

        //  tab pane
        if (workspaceManager != null) {
            AdvancedTabbedPane tabbedPane;

            // The tab pane gets the theme, tooltip visibility and tab location.
            if ((tabbedPane = workspaceManager.getTabbedPane()) != null) {
                tabbedPane.updateTheme();
                tabbedPane.setPageTooltipsVisible(properties.getBoolean("WRKSPC_TAB_PREV"));
            }

            workspaceManager.setTabbedPaneOrientation(properties.getInt("WRKSPC_TAB_LOCATION"));
        }

        //  main panel
        mainPanel.setBackground(properties.getColor("APPLET_BACKGROUND"));
        setBackground(bg);

        //  update the dropdown menus
        if (monsoonTopPanel != null) {
            monsoonTopPanel.updateControls();
        }

        //  update the dropdown menus
        if (monsoonTopPanel != null) {
            monsoonTopPanel.updateControls();
        }

        // The alert news properties are refreshed, then the whole applet is revalidated.
        AlertManager.getInstance().updateNewsProperties();
        //  validate the UI layout
        validate();
    }

    /**
     * Loads a properties resource, marks it with "forceapply" and applies it. Errors are only
     * logged.
     */
    private void applyPropertiesFile(String file) {
        try {
            LCSessionProperties themeProps = new LCSessionProperties();
            InputStream in = ResourceManager.getResourceStream(file);

            themeProps.load(in);
            in.close();
            themeProps.setBoolean("forceapply", true);
            applyProperties(themeProps);
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    //  applies a theme from a properties file
    public void applyThemeFromFile(MonsoonThemes.MonsoonTheme theme) {
        // Applies the theme file, re-themes every open dialog and frame once each, then updates
        // browser pads.
        String themeFile = theme.getFileName();
        chartState.setParameter("themefile", themeFile);
        applyPropertiesFile(themeFile);

        Set windows = new HashSet(CommonDialog.getAllOpenDialogs());
        Frame[] frames = Frame.getFrames();

        if (frames != null) {
            windows.addAll(Arrays.asList(frames));
        }

        Iterator iterator = windows.iterator();

        while (iterator.hasNext()) {
            Window window = (Window) iterator.next();
            if (window != null) {
                GuiUtil.applyThemeRecursively(window);
            }
        }

        changeBrowserPadsTheme(theme.getId());
    }

    /**
     * Maps the stored theme file back to its theme id.
     */
    public String getCurrentThemeId() {
        String currentThemeFile = chartState.getParameter("themefile");
        return MonsoonThemes.getThemeByFileName(currentThemeFile).getId();
    }

    public void applyFontSizeFromFile(MonsoonFontSize fontSize) {
        String font = fontSize.getFileName();
        chartState.setParameter("fontsizefile", font);
        applyPropertiesFile(font);

        changeBrowserPadsFontSize(fontSize.getId());
    }

    /**
     * Returns the id of the font size whose file matches the stored one, or the default id when
     * none matches.
     */
    public String getCurrentFontId() {
        String fontSizeFile = chartState.getParameter("fontsizefile");

        MonsoonFontSize[] fontSizeArr;
        int length = (fontSizeArr = MonsoonFontSize.values()).length;

        for (int i = 0; i < length; ++i) {
            MonsoonFontSize fontSize = fontSizeArr[i];
            if (fontSizeFile.equals(fontSize.getFileName())) {
                return fontSize.getId();
            }
        }

        return MonsoonFontSize.defaultSize.getId();
    }

    @Override
    public void validate() {
        super.validate();
    }

    /**
     * Created on first use.
     */
    public MonsoonClipboard getClipboard() {
        if (clipboard == null) {
            clipboard = new MonsoonClipboard();
        }

        return clipboard;
    }

    public LCPad getFocusedPad() {
        return focusedPad;
    }

    /**
     * Quote ticker, news ticker and snap quote are all allowed unless their "allowed" flag is
     * false.
     */
    public boolean isQuoteTickerAllowed() {
        return defaultSessionProperties.getBoolean("quoteticker.allowed", true);
    }

    public boolean isNewsTickerAllowed() {
        return defaultSessionProperties.getBoolean("newsticker.allowed", true);
    }

    public boolean isSnapQuoteAllowed() {
        return defaultSessionProperties.getBoolean("snapquote.allowed", true);
    }

    public SnapQuote getSnapQuote() {
        return snapQuote;
    }

    public MarketClock getMarketClock() {
        return marketClock;
    }

    public MonsoonStatusInfoPanel getMonsoonStatusInfoPanel() {
        return statusInfoPanel;
    }

    public MonsoonToolbarPanel getToolbarPanel() {
        return toolbarPanel;
    }

    public MonsoonPanel getMonsoonTopPanel() {
        return monsoonTopPanel;
    }

    /**
     * The default is used only when the parameter is missing; an empty value is returned as it is.
     */
    private String getParameterOrDefault(String key, String dflt) {
        if (getParameter(key) != null)
            return getParameter(key);
        else
            return dflt;
    }

    public boolean didServerKickedMeOff() {
        return serverKickedOff;
    }

    public void setServerKickedMeOff(boolean didKickMeOff) {
        this.serverKickedOff = didKickMeOff;
    }

    /**
     * Sends the logout request unless the server already ended the session. I/O errors are only
     * logged.
     */
    public void logout() {
        if (!serverKickedOff) {
            logger.info("Sending logout request...");
            try {
                CommonUtils.fetchUrlContent(
                        chartState.buildUrl("/logout", null, true, false));
            } catch (IOException ex) {
                logger.error("", ex);
            }
        }
    }

    private TabSwitcherWindow getTabSwitcherWindow() {
        if (tabSwitcherWindow == null)
            tabSwitcherWindow = new TabSwitcherWindow(this);
        return tabSwitcherWindow;
    }

    public void onNewPadAdded(LCPad pad) {
    }

    /**
     * When a pad that is not banned closes, the first banned pad of the same type is unbanned and
     * activated. The search covers the active page, then the detached frames, then detached pages
     * other than the active one.
     */
    public void onPadClose(LCPad pad, boolean layoutClosing) {
        // A banned pad closing changes nothing.
        if (pad.isBanned())
            return;

        String type;
        LCPad candidate = null;
        LCWorkspace activeWorkspace;
        Iterator iterator;

        type = pad.getType();

        if ((activeWorkspace = workspaceManager.getActiveWorkspace()) != null) {
            iterator = activeWorkspace.collectPads().iterator();

            while (iterator.hasNext()) {
                LCPad tempPad = (LCPad) iterator.next();
                if (type.equalsIgnoreCase(tempPad.getType()) && tempPad.isBanned()) {
                    candidate = tempPad;
                    break;
                }
            }
        }

        if (candidate == null) {
            iterator = separatePadFrames.iterator();
            while (iterator.hasNext()) {
                StandAlonePadFrame padFrame = (StandAlonePadFrame) iterator.next();
                LCPad tempPad = padFrame.getPad();
                if (type.equalsIgnoreCase(tempPad.getType()) && tempPad.isBanned()) {
                    candidate = tempPad;
                    break;
                }
            }
        }

        if (candidate == null) {
            iterator = workspaceManager.getWorkspaces().iterator();

            while (iterator.hasNext()) {
                LCWorkspace workspace = (LCWorkspace) iterator.next();
                if (workspace.isDetached() && workspace != activeWorkspace) {
                    Iterator iter2 = workspace.collectPads().iterator();

                    while (iter2.hasNext()) {
                        LCPad tempPad = (LCPad) iter2.next();
                        if (type.equalsIgnoreCase(tempPad.getType()) && tempPad.isBanned()) {
                            candidate = tempPad;
                            break;
                        }
                    }

                    if (candidate != null) {
                        break;
                    }
                }
            }
        }

        if (candidate != null) {
            candidate.setBanned(false, "");
            candidate.activate();
        }

    }

    public void onPadFocusGained(LCPad pad) {
    }

    public void onPadFocusLost(LCPad pad) {
    }

    /**
     * Counts the import and loads the page file chosen by the user.
     */
    public void loadPageFromFile() {
        auditManager.incrementCounter("action.page.import");

        LCFileChooser chooser = GuiUtil.getLoadPageFileChooser();
        int result = chooser.showOpenDialog(this);
        if (result == LCFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            loadPageFromFile(file);
        }
    }

    /**
     * Opens the file and adds the page to the workspace manager after the current one.
     */
    public void loadPageFromFile(File file) {
        LCFilePersistenceManager manager = new LCFilePersistenceManager(file, true);
        LCSessionProperties props = new LCSessionProperties();

        try {
            manager.load(props);

            // The marker checked here is the same one savePageToFile writes.
            if (LCFilePersistenceManager.isFormatValid(props, "OIH43UCF53RYD4T6336OIGHO3525G6OP3H3J5H6O4H8")) {
                // The page is inserted after the current page.
                LCWorkspace workspace = workspaceManager.loadWorkspace(props);
                workspaceManager.insertWorkspaceAfterCurrent(workspace);
            } else {
                GuiUtil.showErrorDialog(null, languageManager.getText("common.loadpagefileerrinvformatmsg"));
            }
        } catch (Exception ex) {
            GuiUtil.showErrorDialog(null, languageManager.format3("common.loadpagefileerrmsg", new Object[]{ex.getMessage()}));
        }
    }

    /**
     * Exports the active page to a chosen file, adding the page extension when it is missing and
     * asking before overwriting.
     */
    public void savePageToFile() {
        LCWorkspace wrkspc = getWorkspaceManager().getActiveWorkspace();

        if (wrkspc != null) {
            auditManager.incrementCounter("action.page.export");

            LCFileChooser filechooser = GuiUtil.createSavePageFileChooser(wrkspc.getName());
            int res = filechooser.showSaveDialog(this);
            File file = null;

            if (res == LCFileChooser.APPROVE_OPTION) {
                file = filechooser.getSelectedFile();
                String ext = getLocalFileInfo().getSavePageExtension();
                // The check ignores case, so "P.EXT" keeps its name, while "p" becomes "p.<ext>".
                if (!file.getName().toLowerCase().endsWith("." + ext)) {
                    file = new File(file.getAbsolutePath() + "." + ext);
                }

                if (file != null && file.exists()) {
                    res = GuiUtil.showQuestionDialog(null, languageManager.format3("common.savefileexistquestion", new Object[]{file.getAbsolutePath()}), false);

                    if (res != JOptionPane.YES_OPTION) {
                        file = null;
                    }
                }
            }

            if (file != null) {
                LCFilePersistenceManager manager = new LCFilePersistenceManager(file, true);

                try {
                    // Writes the page with the marker that loadPageFromFile checks.
                    manager.saveWithMarker(getWorkspaceManager().getActiveWorkspace().getProperties(),
                            "OIH43UCF53RYD4T6336OIGHO3525G6OP3H3J5H6O4H8");
                    GuiUtil.showInfoDialog((Component) null, languageManager.format3("common.pagesavesucctofilemsg", new Object[]{file.getName()}));
                } catch (Exception ex) {
                    GuiUtil.showErrorDialog(null, languageManager.format3("common.errorsavingtofilemsg", new Object[]{ex.getMessage()}));
                }
            }
        }
    }

    public void loadFromFile() {
        LCFileChooser chooser = GuiUtil.getLoadFileChooser();
        int result = chooser.showOpenDialog(this);
        if (result == LCFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            loadFromFile(file);
        }
    }

    /**
     * Loads a whole workspace file after checking its format marker, which is the value
     * saveAndLogoutOnExit writes back into "file.formatcheck".
     */
    public void loadFromFile(File file) {
        LCFilePersistenceManager manager = new LCFilePersistenceManager(file, true);
        LCSessionProperties props = new LCSessionProperties();

        try {
            manager.load(props);

            if (LCFilePersistenceManager.isFormatValid(props, "JOWEIF843H34HGPQ939F99S9FH5487F97DFH4D63HD6")) {
                // Defaults are reset before the import, so keys from the current session do not
                // leak into it.
                restoreDefaultSessionProperties();
                props.setBoolean("_internal.importwsfromfile", true);
                loadSession(props);
            } else {
                GuiUtil.showErrorDialog(this, languageManager.getText("common.loadfileerrinvformatmsg"));
            }
        } catch (Exception ex) {
            GuiUtil.showErrorDialog(this, languageManager.format3("common.loadfileerrmsg", new Object[]{ex.getMessage()}));
        }
    }

    public void showWorkspaceHistory() {
        LocalHistoryDialog dialog = new LocalHistoryDialog();
        boolean ok = dialog.showDialog();

        if (ok) {
            File file = dialog.getFileToLoad();
            // A null file means the default workspace was chosen.
            if (file == null) {
                loadDfltWorkspace();
            } else {
                loadFromFile(file);
            }
        }
    }

    /**
     * Saves the whole session to a chosen file, adding the extension and asking before
     * overwriting.
     */
    public void exportToFile() {
        LCFileChooser filechooser = GuiUtil.getSaveFileChooser();
        int res = filechooser.showSaveDialog(this);
        File file = null;

        if (res == LCFileChooser.APPROVE_OPTION) {
            file = filechooser.getSelectedFile();
            String ext = getLocalFileInfo().getSaveExtension();
            if (!file.getName().toLowerCase().endsWith("." + ext)) {
                file = new File(file.getAbsolutePath() + "." + ext);
            }

            if (file != null && file.exists()) {
                res = GuiUtil.showQuestionDialog(this, languageManager.format3("common.savefileexistquestion", new Object[]{file.getAbsolutePath()}), false);

                if (res != JOptionPane.YES_OPTION) {
                    file = null;
                }
            }
        }

        if (file != null) {
            LCFilePersistenceManager manager = new LCFilePersistenceManager(file, true);

            try {
                manager.save(saveSession());
                GuiUtil.showInfoDialog(this, languageManager.format3("common.savesucctofilemsg", new Object[]{file.getName()}));
            } catch (Exception ex) {
                GuiUtil.showErrorDialog(this, languageManager.format3("common.errorsavingtofilemsg", new Object[]{ex.getMessage()}));
            }
        }
    }

    public void updateMenuBarHotkeys() {
        if (monsoonTopPanel != null) {
            monsoonTopPanel.updateControls();
        }
    }

    /**
     * Maps an application-wide action to a command bound to this applet; unknown actions give
     * null.
     */
    public Command getCommand(ActionInfo actionInfo) {
        switch (actionInfo) {
            case GENERAL_NEWPAGE:
                return new Command() {
                    public final void execute() {
                        if (workspaceManager.canAddWorkspace()) {
                            auditManager.incrementCounter("action.page.add");

                            // A new page is inserted after the current one, and only when another
                            // page is allowed.
                            workspaceManager.insertWorkspaceAfterCurrent(workspaceManager.createNewWorkspace());
                        }
                    }
                };
            case GENERAL_NEWPAGETMPL:
                return new AverageTrueRangeMath(this);
            case GENERAL_SAVEWRKSPC:
                return new SaveWorkspaceCommand(this);
            case GENERAL_LOADWRKSPC:
                return new LoadWorkspaceCommand(this);
            case GENERAL_EXPORTWRKSPC:
                return new GenericFieldFormatter(this);
            case GENERAL_IMPORTWRKSPC:
                return new WorkspaceHistoryFiles(this);
            case GENERAL_EXPORTPAGE:
                return new IntegerFieldFormatter(this);
            case GENERAL_IMPORTPAGE:
                return new SymbolPadOpener(this);
            case GENERAL_PRINTPAGE:
                return new VerticalScaleMath(this);
            case GENERAL_WRKSPCHISTORY:
                return new ShowWorkspaceHistoryCommand(this);
            case GENERAL_APPEXIT:
                return new Command() {
                    public final void execute() {
                        exitApplication(true, false, false);
                    }
                };
            case GENERAL_UNDO:
                return new Command() {
                    public final void execute() {
                        LCPad focused = getFocusedPad();
                        UndoManager undoManager = UndoManager.getInstance();

                        if (focused != null) {
                            undoManager.undo(focused);
                        }
                    }
                };
            case GENERAL_REDO:
                return new Command() {
                    public final void execute() {
                        LCPad focused = getFocusedPad();
                        UndoManager undoManager = UndoManager.getInstance();

                        if (focused != null) {
                            undoManager.redo(focused);
                        }
                    }
                };
            // Pastes by creating a pad from the clipboard's type and properties.
            case GENERAL_PASTE:
                return new Command() {
                    public final void execute() {
                        MonsoonClipboard clipboard = getClipboard();
                        createPad(clipboard.getPadType(), clipboard.getPadProperties(), -1, null);
                    }
                };
            // A page is copied only when another page is allowed.
            case GENERAL_COPYPAGE:
                return new Command() {
                    public final void execute() {
                        if (workspaceManager.canAddWorkspace()) {
                            workspaceManager.copyActivePage();
                        }
                    }
                };
            case GENERAL_DELETEPAGE:
                return new Command() {
                    public final void execute() {
                        workspaceManager.deleteActivePage();
                    }
                };
            case GENERAL_RENAMEPAGE:
                return new Command() {
                    public final void execute() {
                        workspaceManager.renameActivePage();
                    }
                };
            case GENERAL_SHOW_TITLEBAR:
                return new Command() {
                    public final void execute() {
                        LCPad[] allPads = getAllPads();

                        int length = allPads.length;

                        for (int i = 0; i < length; ++i) {
                            LCPad pad = allPads[i];
                            pad.setTitlebarVisible(true);
                        }

                    }
                };
            case GENERAL_HIDE_TITLEBAR:
                return new Command() {
                    public final void execute() {
                        LCPad[] allPads = getAllPads();

                        int length = allPads.length;

                        for (int i = 0; i < length; ++i) {
                            LCPad pad = allPads[i];
                            pad.setTitlebarVisible(false);
                        }

                    }
                };
            // Flips AUTO_HIDE_TITLEBARS. Leaving auto-hide shows every title bar; entering it lets
            // each pad hide its own.
            case GENERAL_AUTO_TITLEBAR:
                return new Command() {
                    public final void execute() {
                        LCProperties properties = LCProperties.getInstance();
                        boolean hidden = properties.getBoolean("AUTO_HIDE_TITLEBARS");
                        properties.setString("AUTO_HIDE_TITLEBARS", String.valueOf(!hidden));

                        LCPad[] allPads = getAllPads();
                        int length;
                        int i;

                        if (hidden) {
                            length = allPads.length;

                            for (i = 0; i < length; ++i) {
                                LCPad pad = allPads[i];
                                pad.setTitlebarVisible(true);
                            }

                        } else {
                            length = allPads.length;

                            for (i = 0; i < length; ++i) {
                                LCPad pad = allPads[i];
                                pad.autoHideTitlebars();
                            }

                        }
                    }
                };
            case GENERAL_SHOW_TOOLBAR:
                return new ClientIpLibraryLoader(this);
            case GENERAL_SNAPTOGRID:
                return new ToggleSnapToGridCommand(this);
            case GENERAL_SHOW_CLOCK:
                return new ToggleMarketClockCommand(this);
            case GENERAL_SYMSEARCH:
                return new DayRangeMask(this);
            case GENERAL_INDEXCON:
                return new CompressionUtil(this);
            case GENERAL_SECTOR:
                return new ShowSectorDialogCommand(this);
            case GENERAL_VWAP_CALCULATOR:
                return new MenuLook(this);
            case GENERAL_MESSAGES:
                return new MinMaxHelper(this);
            case GENERAL_VIEWALERTS:
                return new SignedValueFormatter(this);
            case GENERAL_VIEWALERTLOGS:
                return new ActiveFieldFormatter(this);
            case GENERAL_LOG:
                return new DisplayNameFormatter(this);
            case GENERAL_PREF:
                return new ShowSettingsCommand(this);
            case GENERAL_HELP:
                return new StockCategoryMapper(this);
            default:
                return null;
        }
    }

    /**
     * Actions are allowed or refused by the factory.
     */
    public boolean allowsAction(ActionInfo actionInfo) {
        return factory.allowsAction(actionInfo);
    }

    public boolean isAddSymbolsOK() {
        return factory.isAddSymbolsOK();
    }

    /**
     * Returns the "propjs" value of the type's pad info, or "" when it is unset.
     */
    public String getPropJS(String padType) {
        LCSessionProperties props;
        LCPadInfo padInfo =
                (LCPadInfo) LiveChartState.getInstance().getLcPadContainer().getPadInfos().get(padType);
        if ((props = padInfo.getProperties()) != null && props.containsKey("propjs")) {
            return props.getProperty("propjs");
        }

        return "";
    }

    /**
     * Builds the browser-pad URL with "props" set to pId. Errors are logged and give "".
     */
    public String getUrlForPadType(String padType, String pId) {
        try {
            LCSessionProperties properties;
            (properties = new LCSessionProperties())
                    .setProperty("props", pId);

            String url = BrowserPad.getUrl(padType, properties, false);
            String resolvedUrl = LCUtil.buildUrl(url, properties);
            return resolvedUrl;
        } catch (Exception exc) {
            logger.error("ERROR: Cannot get url for pad type: '" + padType
                    + "', props:'" + pId + "' - " + exc.getMessage());
        }

        return "";
    }

    public void addResearchToHistory(String urlString) {
        BrowserUtil.addResearchHistory(urlString);
    }

    public boolean canBrowserSupportPadFocus() {
        if (browserFocusSupport == null) {
            browserFocusSupport = null;
        }

        if (browserFocusSupport == null) {
            return false;
        } else {
            return browserFocusSupport.booleanValue();
        }

    }

    public boolean allowsPopupPads() {
        return true;
    }

    /**
     * The about window shows the factory's logo and a disclaimer naming the application.
     */
    public void about() {
        String disclaimer = languageManager.format3("app.disclaimer", new Object[]{factory.getApplicationName()});
        String blogoURL = factory.getAboutLogoURL();

        AboutWindow aboutWindow = new AboutWindow(blogoURL, disclaimer);

        aboutWindow.setVisible(true);
        aboutWindow.repaint();
    }

    /**
     * Queues one repaint task per browser pad on the event thread.
     */
    public void repaintAllBrowserPads(Number number) {
        LCPad[] allPads = getAllPads();

        int length = allPads.length;

        for (int i = 0; i < length; ++i) {
            LCPad pad = allPads[i];
            if (pad instanceof BrowserPad) {
                SwingUtilities.invokeLater(new RepaintBrowserPadTask(this, pad));
            }
        }

    }

    /**
     * The theme change is queued on the event thread for each browser pad; font-size changes below
     * work the same way.
     */
    public void changeBrowserPadsTheme(final String themeId) {
        LCPad[] allPads = getAllPads();

        int length = allPads.length;

        for (int i = 0; i < length; ++i) {
            LCPad pad = allPads[i];

            final LCPad candidate;
            if ((candidate = pad) instanceof BrowserPad) {
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        ((BrowserPad) candidate).changeTheme(themeId);
                    }
                });
            }
        }

    }

    public void changeBrowserPadsFontSize(final String newFontId) {
        LCPad[] allPads = getAllPads();

        int length = allPads.length;

        for (int i = 0; i < length; ++i) {
            LCPad pad = allPads[i];

            final LCPad candidate;
            if ((candidate = pad) instanceof BrowserPad) {
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        ((BrowserPad) candidate).changeFontSize(newFontId);
                    }
                });
            }
        }

    }

    public LocalFileInfo getLocalFileInfo() {
        return factory.getLocalFileInfo();
    }

    public void dragEnter(DropTargetDragEvent dtde) {
    }

    public void dragOver(DropTargetDragEvent dtde) {
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void drop(DropTargetDropEvent dtde) {
        tryDropFileHere(dtde);
    }

    /**
     * Accepts a drop only if it offers a file list. Exactly one existing regular file is loaded,
     * as a page or as a workspace depending on its extension.
     */
    public void tryDropFileHere(DropTargetDropEvent event) {
        DataFlavor fileListFlavor = null;

        DataFlavor[] arr = event.getCurrentDataFlavors();
        int arrLength = arr.length;

        for (int i = 0; i < arrLength; ++i) {
            DataFlavor flvr = arr[i];
            if (DataFlavor.javaFileListFlavor.equals(flvr)) {
                fileListFlavor = flvr;
                break;
            }
        }

        if (fileListFlavor != null) {
            // The drop is accepted before the data is read; read failures are logged.
            event.acceptDrop(event.getDropAction());

            try {
                List droppedFiles = (List) event.getTransferable().getTransferData(fileListFlavor);
                // Several files, directories and missing files are ignored.
                if (droppedFiles != null && droppedFiles.size() == 1) {
                    Object obj = droppedFiles.get(0);
                    if (obj instanceof File) {
                        File file = (File) obj;
                        if (file.exists() && !file.isDirectory()) {
                            String n = file.getName();
                            // 46 is the character code of '.'.
                            int ei = n.lastIndexOf(46);
                            boolean isPage = false;
                            // A name starting with its only dot, such as ".x", has no extension
                            // and loads as a workspace.
                            if (ei > 0) {
                                isPage = GuiUtil.isLoadPageExtension(n.substring(ei + 1));
                            }

                            if (isPage) {
                                loadPageFromFile(file);
                            } else {
                                loadFromFile(file);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }

        }
    }

    //  method to return the glasspane
    public HighlightGlassPane getHighlightGlassPane() {
        // Returns null if another glass pane replaced the highlight pane.
        Component glassPane = getGlassPane();

        return glassPane instanceof HighlightGlassPane ? (HighlightGlassPane) glassPane : null;
    }

    //  method to return the array of tool panels
    public ToolPanel[] getToolPanels() {
        return toolPanels;
    }

    //  method to return the list of line tool holders
    public List getToolHolders() {
        return toolHolders;
    }

    //  method to return the lineToolHolder
    public LineToolHolder getToolHolder(String id) {
        // Linear search by tool id; null when no holder matches.
        for (Object aToolHolders : toolHolders) {
            LineToolHolder holder = (LineToolHolder) aToolHolders;
            if (holder.getToolId().equals(id)) {
                return holder;
            }
        }

        return null;
    }

    //  set the visiblity of a given line tool
    public void setLineToolVisible(String id, boolean b) {
        LineToolHolder holder;

        // Unknown ids are ignored.
        if ((holder = getToolHolder(id)) != null) {
            holder.setVisible(b);
        }

    }

    //  returns the visibility of a given line tool
    public boolean isLineToolVisible(String id) {
        LineToolHolder holder;
        if ((holder = getToolHolder(id)) != null) {
            return holder.isVisible();
        } else {
            return false;
        }
    }

    //  adds common menu items to line tool menus
    public void addLineToolMenuItems(LCPopupMenu menu, String id) {
        // Adds move up, move down and hide items for the holder, followed by a separator.
        LineToolHolder holder;
        if ((holder = getToolHolder(id)) != null) {
            ToolPanel toolPanel = (ToolPanel) holder.getParent();

            JMenuItem moveUpItem = menu.addMenuItem(languageManager.getText("common.moveup"), null, -1,
                    new MoveToolUpCommand(this, toolPanel, holder));
            // Moving up is possible within the panel, or from the bottom panel into an existing
            // top panel.
            moveUpItem.setEnabled(!toolPanel.isFirstVisible(holder) || (toolPanel == bottomToolPanel && topToolPanel != null));

            JMenuItem moveDownItem = menu.addMenuItem(languageManager.getText("common.movedown"), null, -1,
                    new BarWidthCalculator(this, toolPanel, holder));
            // Moving down is possible within the panel, or from the top panel into an existing
            // bottom panel.
            moveDownItem.setEnabled(!toolPanel.isLastVisible(holder) || (toolPanel == topToolPanel && bottomToolPanel != null));

            menu.addMenuItem(languageManager.format3("comp.ticker.hide", new Object[]{holder.getToolLabel()}), null, -1,
                    new DbcApiLibraryLoader(this, holder));

            menu.addSeparator();
        }
    }


    public SymbolAutocompleteManager getSymbolAutocompleteManager() {
        return factory.getSymbolAutocompleteManager();
    }

    public FontSizeComponent getFontSizeComponent() {
        return factory.getFontSizeComponent(this);
    }

    /**
     * Does nothing until the toolbar exists; the factory decides how it is shown.
     */
    public void showToolbar(boolean show) {
        if (toolbarPanel == null)
            return;
        factory.showToolbar(this, show);
    }

    static boolean isGesturesEnabled(MonsoonApplet applet) {
        // an open settings dialog holds the not yet applied value
        MonsoonSettingsDialog openInstance;
        if ((openInstance = MonsoonSettingsDialog.getOpenInstance()) != null) {
            return openInstance.isGesturesEnabled();
        }
        // Without an open settings dialog, the saved hotkey setting decides.
        return HotkeyManager.getInstance().isEnableGestures();
    }

    /**
     * Thrown by onStart when a required launch parameter is missing.
     */
    final class InvalidInputParameterException extends RuntimeException {
        public InvalidInputParameterException(String message) {
            super(message);
        }
    }
}
