/*
 * Builds a multi-page preferences dialog. The constructor creates every page, registers each input
 * control under a string key with addComponent, and adds the pages to a card list; later methods
 * find controls through those keys. Showing the dialog copies current values from LCProperties,
 * LiveChartState and the applet into the controls. onConfirm writes them back, and onCancel
 * restores the hotkey and symbol-extension backups taken at construction. updateControlStates
 * recomputes which controls are enabled after nearly every edit. The selected page and the open
 * instance live in static fields shared by all instances.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.jmaf.blackscholes.BlackScholesModel;
import com.lanvofen.jmaf.blackscholes.InterestRates;
import com.lanvofen.jmaf.blackscholes.InterestRatesTable;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.LCWorkspaceManager;
import com.lanvofen.livecharts.applets.FontSizeComponent;
import com.lanvofen.livecharts.applets.HighlightGlassPane;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.applets.MouseGestureExecutorWindow;
import com.lanvofen.livecharts.audit.Auditable;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCAppendedButton;
import com.lanvofen.livecharts.common.LCCardList;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCList;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.LCUppercaseTextField;
import com.lanvofen.livecharts.common.MonsoonFontSize;
import com.lanvofen.livecharts.common.MonsoonThemes;
import com.lanvofen.livecharts.common.MonsoonToolbarPanel;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.UppercaseTextField;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsPanel;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.newquotes.alerts.OrganizeAlertsFrame;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.TrayIconManager;
import com.lanvofen.livecharts.runtime.actions.ActionCategoryInfo;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.actions.ActionManager;
import com.lanvofen.livecharts.runtime.actions.HotkeyInfo;
import com.lanvofen.livecharts.runtime.actions.HotkeyManager;
import com.lanvofen.livecharts.runtime.actions.HotkeyTemplate;
import com.lanvofen.livecharts.runtime.actions.MouseGesture;
import com.lanvofen.livecharts.runtime.symext.SymbolExtension;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionGroup;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Pair;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Monsoon preferences dialog.
 */

final public class MonsoonSettingsDialog extends CommonDialog implements MouseGestureExecutorWindow, Auditable {
    /**
     * One shared LanguageManager supplies every label and message text in the dialog, through
     * getText, getString and format3.
     */
    static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Card id of the page to show when the dialog opens. It is static, so it outlives each dialog.
     * The constructor sets it from a non-null initial page, and hiding the dialog stores the page
     * that was selected, so a new dialog reopens on the last page viewed.
     */
    private static Object savedPage = null;

    /**
     * Set to this dialog when it is shown and back to null when it is hidden, so getOpenInstance
     * returns null while no settings dialog is visible. isGestureTabActive reaches the page cards
     * through this field rather than through this.
     */
    private static MonsoonSettingsDialog openInstance = null;

    /**
     * Card list holding the settings pages. Pages are added at the end of the constructor in
     * display order, and selectPage and getSelectedPageId use SettingPage values as their ids.
     */
    private LCCardList pageCards = new LCCardList(300);

    /**
     * Key combination last captured in the hotkey field, or null when none is pending. keyPressed
     * creates it, keyReleased drops it if it is not a valid hotkey, and a successful assignment
     * clears it. The assign-key button is enabled only while it is non-null and valid.
     */
    private HotkeyInfo pendingHotkey = null;
    /**
     * Singleton whose active template holds the hotkey and gesture assignments edited on the
     * hotkeys page. Edits change its templates directly; cancelling undoes them through its backup
     * and restore.
     */
    HotkeyManager hotkeyManager = HotkeyManager.getInstance();
    /**
     * Becomes false on any template, hotkey or gesture change and true again when Apply takes a
     * new backup. updateControlStates enables Apply only while it is false.
     */
    private boolean hotkeysApplied = true;

    /**
     * Singletons and the pad container are read once at construction and reused by onConfirm and
     * setVisible.
     */
    private LiveChartState liveChartState;
    private LCProperties properties;
    /**
     * Non-null only when the pad container is a MonsoonApplet. Every toolbar, theme, font-size
     * component, workspace and session step is skipped while it is null.
     */
    private MonsoonApplet applet;
    private LCPadContainer padContainer;

    /**
     * Returns the dialog currently shown, or null when none is; setVisible sets and clears it.
     */
    public static MonsoonSettingsDialog getOpenInstance() {
        return openInstance;
    }

    /**
     * With a null initial page, savedPage keeps whatever page the previous dialog last showed.
     */
    public MonsoonSettingsDialog() {
        this(null);
    }

    /**
     * Builds all pages in one pass. The workspace page, the tab-location row and the tab preview
     * box appear only when the applet's workspace manager is multi-page, so a missing applet or
     * manager hides them. Controls start with placeholder selections. setVisible overwrites the
     * start/exit, connection, time zone, workspace and appearance controls each time the dialog is
     * shown, while the alert, print and Black-Scholes controls take their values here.
     */
    public MonsoonSettingsDialog(SettingPage initialPage) {
        super(languageManager.getText("comp.prefs.title"));
        // getHighlightGlassPane returns the glass pane installed here, which serves the mouse
        // gesture window interface.
        setGlassPane(new HighlightGlassPane());
        // A null page keeps the static savedPage unchanged.
        if (initialPage != null) {
            savedPage = initialPage;
        }

        liveChartState = LiveChartState.getInstance();

        properties = LCProperties.getInstance();
        LCWorkspaceManager workspaceMgr = null;
        applet = null;
        padContainer = liveChartState.getLcPadContainer();
        // Only a MonsoonApplet container offers workspace, toolbar, theme and font-size features;
        // any other container leaves applet null and both workspace flags below false.
        if (padContainer instanceof MonsoonApplet) {
            applet = (MonsoonApplet)padContainer;
        }
        boolean multipageWorkspace = false;
        boolean allowTabOrientation = false;
        if (applet != null) {
            workspaceMgr = applet.getWorkspaceManager();
            if (workspaceMgr != null) {
                multipageWorkspace = workspaceMgr.isMultiPage();
                allowTabOrientation = workspaceMgr.isTabOrientationEnabled();
            }
        }

        // Each page gets its own grid panel; the expression shortcuts page is a self-contained
        // panel given a fixed preferred size.
        GridPanel genPanel = new GridPanel();
        GridPanel conPanel = new GridPanel();
        GridPanel tmzPanel = new GridPanel();
        GridPanel wksPanel = new GridPanel();
        GridPanel altPanel = new GridPanel();
        GridPanel hotKeysPanel = new GridPanel();
        GridPanel viewsPanel = new GridPanel();
        GridPanel symbolExtPanel = new GridPanel();
        GridPanel printSettingsPanel = new GridPanel();
        GridPanel blackScholesPanel = new GridPanel();
        ExpressionShortcutsPanel expressionShortcutsPanel = new ExpressionShortcutsPanel();
        expressionShortcutsPanel.setPreferredSize(new Dimension(300, 300));

        // Exit prompt choice. onConfirm stores always as 0, never as 1 and save as 2 in
        // APP_EXIT_PROMPT, and setVisible maps those codes back. The true defaults given here and
        // on the radios below only matter until setVisible replaces them.
        final ButtonGroup aepGroup = new ButtonGroup();
        final LCRadioButton apeRadioMigrated = new LCRadioButton(languageManager.getText("comp.prefs.always"), true);
        aepGroup.add(apeRadioMigrated);
        final LCRadioButton neRadioMigrated = new LCRadioButton(languageManager.getText("comp.prefs.never"), false);
        aepGroup.add(neRadioMigrated);
        final LCRadioButton saveAsRadioMigrated = new LCRadioButton(languageManager.getText("comp.prefs.save"), false);
        aepGroup.add(saveAsRadioMigrated);

        final ButtonGroup acaGroup = new ButtonGroup();
        acaGroup.add(new LCRadioButton(languageManager.getText("comp.prefs.aca"), true));
        acaGroup.add(new LCRadioButton(languageManager.getText("comp.prefs.nca"), false));

        // Connection radios map to type codes in onConfirm and setVisible: 2812 is 0, 80 is 1,
        // tunnel is 2, 443 is 3 and broadcast is 4. The auto radio shows any other code.
        final ButtonGroup conGroup = new ButtonGroup();
        final LCRadioButton conAutoRadio = new LCRadioButton(languageManager.getText("comp.prefs.autocon"), true);
        conGroup.add(conAutoRadio);
        final LCRadioButton con2812Radio = new LCRadioButton(languageManager.getText("comp.prefs.2812"), false);
        conGroup.add(con2812Radio);
        final LCRadioButton con80Radio = new LCRadioButton(languageManager.getText("comp.prefs.80"), false);
        conGroup.add(con80Radio);
        final LCRadioButton con443Radio = new LCRadioButton(languageManager.getText("comp.prefs.443"), false);
        conGroup.add(con443Radio);
        final LCRadioButton conHttpTunnelRadio = new LCRadioButton(languageManager.getText("comp.prefs.tun"), false);
        conGroup.add(conHttpTunnelRadio);
        final LCRadioButton conBroadcastRadio = new LCRadioButton(languageManager.getText("comp.prefs.bcast"), false);
        conGroup.add(conBroadcastRadio);

        // Time zone codes are local 0, exchange 1 and GMT 2; setVisible treats any code other than
        // 0 or 1 as GMT.
        final ButtonGroup tmzGroup = new ButtonGroup();
        final LCRadioButton tzLocalRadio = new LCRadioButton(languageManager.getString("displocal"), true);
        tmzGroup.add(tzLocalRadio);
        final LCRadioButton tzExchangeRadio = new LCRadioButton(languageManager.getString("dispexchange"), false);
        tmzGroup.add(tzExchangeRadio);
        final LCRadioButton tzGmtRadio = new LCRadioButton(languageManager.getString("dispgmt"), false);
        tmzGroup.add(tzGmtRadio);

        // Where new windows open: inside is 0, empty-then-outside is 1 and separate is 2, stored
        // in WINDOW_OPEN_PLACE.
        final ButtonGroup iwpGroup = new ButtonGroup();
        final LCRadioButton insideWindowRadio = new LCRadioButton(languageManager.getText("comp.prefs.inside"), true);
        iwpGroup.add(insideWindowRadio);
        final LCRadioButton emptyThenOutsideWindowRadio = new LCRadioButton(languageManager.getText("comp.prefs.first"), false);
        iwpGroup.add(emptyThenOutsideWindowRadio);
        final LCRadioButton outsideWindowRadio = new LCRadioButton(languageManager.getText("comp.prefs.separate"), false);
        iwpGroup.add(outsideWindowRadio);

        // Reusing an external window matters only when windows may open outside, so the reuse
        // checkbox is disabled while inside is chosen. updateControlStates applies the same rule
        // when the dialog is shown. The listener looks both controls up by key, so it works only
        // once the constructor has registered them.
        ActionListener windowPlaceListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getCheckBox("reuse_external_window").setEnabled(!getRadioButton("inside_window").isSelected());
            }
        };
        insideWindowRadio.addActionListener(windowPlaceListener);
        emptyThenOutsideWindowRadio.addActionListener(windowPlaceListener);
        outsideWindowRadio.addActionListener(windowPlaceListener);

        // Page Open Location
        final ButtonGroup poGroup = new ButtonGroup();
        // Start page choice: first page stores STARTUP_ON_FIRST_PAGE as true and last used page as
        // false.
        final LCRadioButton firstPageRadio = new LCRadioButton(languageManager.getText("comp.prefs.openfirstpage"), true);
        poGroup.add(firstPageRadio);
        final LCRadioButton lastUsedPageRadio = new LCRadioButton(languageManager.getText("comp.prefs.openlastpage"), false);
        poGroup.add(lastUsedPageRadio);

        //Save Shared Symlist With Workspace
        final LCCheckBox sharedSaveWithWsBox = new LCCheckBox(languageManager.getText("comp.prefs.saveshrsymlistwithws"));

        // These radios are laid out only when the backend has a session timeout. Save is stored as
        // 0 and discard as 1 in APP_INACTVE_EXIT_SAVE.
        final ButtonGroup exitGroup = new ButtonGroup();
        final LCRadioButton saveChangesRadioMigrated = new LCRadioButton(languageManager.getText("comp.prefs.savechanges"), true);
        exitGroup.add(saveChangesRadioMigrated);
        final LCRadioButton discardChangesRadioMigrated = new LCRadioButton(languageManager.getText("comp.prefs.discardchanges"), false);
        exitGroup.add(discardChangesRadioMigrated);

        // Page linking on or off; onConfirm passes only the on radio's state to setPageLinking.
        final ButtonGroup plGroup = new ButtonGroup();
        final LCRadioButton pageLinkingOnRadio = new LCRadioButton(languageManager.getText("comp.prefs.symlinkws"), false);
        plGroup.add(pageLinkingOnRadio);
        final LCRadioButton pageLinkingOffRadio = new LCRadioButton(languageManager.getText("comp.prefs.symlinkpg"), true);
        plGroup.add(pageLinkingOffRadio);

        final LCCheckBox reuseExternalWindowBox = new LCCheckBox(languageManager.getText("comp.prefs.reuseextwin"), false);

        final LCCheckBox saveSymbolAsDefaultBox = new LCCheckBox(languageManager.getText("comp.prefs.symasdefault"), false);

        // Symbol autocomplete on or off. setVisible sets both radios from one stored flag, and
        // onConfirm stores only the on radio's state.
        final ButtonGroup symAutoCompleteGroup = new ButtonGroup();
        final LCRadioButton autoCompleteOnRadio = new LCRadioButton(languageManager.getText("common.on"), true);
        symAutoCompleteGroup.add(autoCompleteOnRadio);
        final LCRadioButton autoCompleteOffRadio = new LCRadioButton(languageManager.getText("common.off"), false);
        symAutoCompleteGroup.add(autoCompleteOffRadio);

        {
            // Header goes on row 0. The y counter below starts at 1 and each further row takes the
            // next index, so optional sections leave no empty grid rows.
            genPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.aep"))
            }, 0, 0, 1, 1, 0);

            int y = 1;
            genPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("      "), apeRadioMigrated
            }, 0, y, 1, 1, 0);
            genPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("      "), neRadioMigrated
            }, 0, ++y, 1, 1, 0);
            genPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("      "), saveAsRadioMigrated
            }, 0, ++y, 1, 1, 0);

            // Example: without a session timeout the multi-page heading lands on row 4; with one
            // it lands on row 7, after the three inactivity rows.
            if (liveChartState.hasBackendSessionTimeout()) {
                genPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel(languageManager.getText("comp.prefs.exitforinactivity"))
                }, 0, ++y, 1, 1, 0);
                genPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "), saveChangesRadioMigrated
                }, 0, ++y, 1, 1, 0);
                genPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "), discardChangesRadioMigrated
                }, 0, ++y, 1, 1, 0);
            }

            if (multipageWorkspace) {
                genPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel(languageManager.getText("comp.prefs.stpg"))
                }, 0, ++y, 1, 1, 0);

                genPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "),
                        firstPageRadio
                }, 0, ++y, 1, 1, 0);
                genPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "),
                        lastUsedPageRadio
                }, 0, ++y, 1, 1, 0);
            } // if multipageWorkspace

            // The row appears only with the shared-symlist permission. The checkbox is registered
            // anyway, and both onConfirm and setVisible use it either way.
            if (liveChartState.getBooleanParameter("PERMISSION_SHARED_SYMLIST")) {
                genPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel(languageManager.getText("comp.newquotes.sharedsymlists").concat(":"))
                }, 0, ++y, 1, 1, 0);

                genPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "),
                        sharedSaveWithWsBox
                }, 0, ++y, 1, 1, 0);
            }
        }
        {
            // Row numbers on this page are fixed rather than counted: heading on 0, auto on 1,
            // second heading on 2, and the five types on rows 3 to 7.
            conPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.primary"))
            }, 0, 0, 1, 1, 0);

            conPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("      "),
                    conAutoRadio
            }, 0, 1, 1, 1, 0);

            // A null or empty set of allowed types means no restriction, so every alternative
            // radio is shown.
            Set allowedConTypes = liveChartState.getAvailableConnectionTypes();
            boolean noConTypes = allowedConTypes == null || allowedConTypes.isEmpty();

            conPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.altcon"))
            }, 0, 2, 1, 1, 0);

            // each connection type keeps its own row, even when others are hidden
            if (noConTypes || allowedConTypes.contains(0)) {
                conPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "),
                        con2812Radio
                }, 0, 3, 1, 1, 0);
            }

            if (noConTypes || allowedConTypes.contains(1)) {
                conPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "),
                        con80Radio
                }, 0, 4, 1, 1, 0);
            }

            // Type 3 is the 443 radio and type 2 the tunnel radio, matching the codes onConfirm
            // writes, even though the 443 row comes before the tunnel row.
            if (noConTypes || allowedConTypes.contains(3)) {
                conPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "),
                        con443Radio
                }, 0, 5, 1, 1, 0);
            }

            if (noConTypes || allowedConTypes.contains(2)) {
                conPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "),
                        conHttpTunnelRadio
                }, 0, 6, 1, 1, 0);
            }

            if (noConTypes || allowedConTypes.contains(4)) {

                conPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "),
                        conBroadcastRadio
                }, 0, 7, 1, 1, 0);
            }
        }
        {
            tmzPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.tz").concat(":"))
            }, 0, 0, 1, 1, 0);

            int y = 1;
            tmzPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("      "),
                    tzLocalRadio
            }, 0, y, 1, 1, 0);
            tmzPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("      "),
                    tzExchangeRadio
            }, 0, ++y, 1, 1, 0);
            tmzPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("      "),
                    tzGmtRadio
            }, 0, ++y, 1, 1, 0);
        }
        {
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.newin"))
            }, 0, 0, 1, 1, 0);

            // Indent label placed before each option, the same six spaces written out literally on
            // the other pages.
            final String space = "      ";
            int y = 1;
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(space),
                    insideWindowRadio
            }, 0, y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(space),
                    emptyThenOutsideWindowRadio
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(space),
                    outsideWindowRadio
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.symlin").concat(":"))
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(space),
                    pageLinkingOnRadio
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(space),
                    pageLinkingOffRadio
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.linktoextwin").concat(":"))
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(space),
                    reuseExternalWindowBox
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("common.defaults").concat(":"))
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(space),
                    saveSymbolAsDefaultBox
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.symbolautocomplete").concat(":"))
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(space),
                    autoCompleteOnRadio
            }, 0, ++y, 1, 1, 0);
            wksPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(space),
                    autoCompleteOffRadio
            }, 0, ++y, 1, 1, 0);
        }
        {
            // Alert controls take their initial values from LCProperties here and are not
            // refreshed by setVisible. onConfirm writes each one back under the same property
            // name.
            LCCheckBox alertMesgBox = new LCCheckBox(languageManager.getText("comp.alert.winnotif"), properties.getBoolean("ALERT_MESSAGE_BOX"));
            final LCCheckBox alertSoundBox = new LCCheckBox(languageManager.getText("comp.alert.soundnotif").concat(":"), properties.getBoolean("ALERT_SOUND"));
            final LCCheckBox alertTrayBox;
            final LCCheckBox alertTrayBaloonBox;
            // Tray options exist only on Windows. Elsewhere both boxes stay null, their row is
            // skipped and their keys are never registered, and onConfirm and updateControlStates
            // check for that absence.
            if (CommonUtils.isWindowsOS()) {
                alertTrayBox = new LCCheckBox(languageManager.getText("comp.alert.traynotif"), properties.getBoolean("ALERT_TRAY_ICON"));
                alertTrayBaloonBox = new LCCheckBox(languageManager.getText("comp.alert.traybaloonnotif"), properties.getBoolean("ALERT_TRAY_BALOON"));
            }
            else {
                alertTrayBox = null;
                alertTrayBaloonBox = null;
            }
            // Offers the sounds ResourceManager lists. The stored name becomes the selection only
            // if it is one of them, since a non-editable combo ignores other values.
            final LCComboBox alertSounds = new LCComboBox(ResourceManager.getAvailableSounds().toArray());
            alertSounds.setSelectedItem(properties.getString("ALERT_SOUND_NAME"));
            final SmallButton alertSoundTest = new SmallButton(languageManager.getText("common.test"));
            // Plays the chosen sound immediately. Calling stop before play restarts a clip that is
            // still sounding. The name is read back through the registered key rather than the
            // local combo.
            alertSoundTest.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String soundName = (String)getComboBox("alertsoundname").getSelectedItem();
                    AudioClip sound = ResourceManager.getAudioClip(soundName);
                    if (sound != null) {
                        sound.stop();
                        sound.play();
                    }
                }
            });

            // The colour pickers start from the stored alert colours, and onConfirm reads them
            // back with getColor.
            ColorPicker cpAlertAbove = new ColorPicker(properties.getColor("ALERT_COLOR_ABOVE"));
            ColorPicker cpAlertBelow = new ColorPicker(properties.getColor("ALERT_COLOR_BELOW"));
            ColorPicker cpAlertNews = new ColorPicker(properties.getColor("ALERT_COLOR_NEWS"));
            LCCheckBox alertLogBox = new LCCheckBox(languageManager.getText("comp.alert.storelogslocally"), properties.getBoolean("ALERT_SAVE_LOGS_LOCALLY"));
            LCCheckBox alertNoNewsAutoReactivateBox = new LCCheckBox(languageManager.getText("comp.alert.autoreactivate"), properties.getBoolean("ALERT_AUTOREACTIVATE_NEWS"));
            LCLabel labelAlertAbove = new LCLabel(languageManager.getText("comp.alert.trigabove"));
            LCLabel labelAlertBelow = new LCLabel(languageManager.getText("comp.alert.trigbelow"));
            LCLabel labelAlertNews = new LCLabel(languageManager.getText("comp.alert.trignews"));

            alignLabels(new LCLabel[]{labelAlertAbove, labelAlertBelow, labelAlertNews});

            // add components
            int y = 0;
            altPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("common.notification").concat(":"))
            }, 0, y, 1, 1, 0);

            altPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("      "),
                    alertMesgBox
            }, 0, ++y, 1, 1, 0);

            altPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("      "),
                    alertSoundBox, alertSounds, alertSoundTest
            }, 0, ++y, 1, 1, 0);

            if (alertTrayBox != null) {
                altPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "),
                        alertTrayBox, alertTrayBaloonBox
                }, 0, ++y, 1, 1, 0);
            }

            // Rigid areas leave a 5 pixel vertical gap between sections.
            altPanel.addComponentRowAligned(null, new Component[] {
                    Box.createRigidArea(new Dimension(1, 5))
            }, 0, ++y, 1, 1, 0);

            altPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("common.colors").concat(":"))
            }, 0, ++y, 1, 1, 0);
            altPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("       "), labelAlertAbove, cpAlertAbove
            }, 0, ++y, 1, 1, 0);
            altPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("       "), labelAlertBelow, cpAlertBelow
            }, 0, ++y, 1, 1, 0);
            altPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("       "), labelAlertNews, cpAlertNews
            }, 0, ++y, 1, 1, 0);

            altPanel.addComponentRowAligned(null, new Component[] {
                    Box.createRigidArea(new Dimension(1, 5))
            }, 0, ++y, 1, 1, 0);
            altPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.alert.locallogs").concat(":"))
            }, 0, ++y, 1, 1, 0);
            altPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel("      "),
                    alertLogBox
            }, 0, ++y, 1, 1, 0);

            // The news auto-reactivate row is shown only when news alerts are enabled. Its
            // checkbox is still registered and saved regardless.
            if (AlertManager.getInstance().isNewsAlertEnabled()) {
                altPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel(languageManager.getText("comp.alert.newsalerts").concat(":"))
                }, 0, ++y, 1, 1, 0);
                altPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel("      "),
                        alertNoNewsAutoReactivateBox
                }, 0, ++y, 1, 1, 0);
            }

            // add components for listener
            addComponent("alertwindow", alertMesgBox);
            addComponent("alertsound", alertSoundBox);
            addComponent("alertsoundname", alertSounds);
            addComponent("alertsoundtest", alertSoundTest);
            addComponent("alertabovecolor", cpAlertAbove);
            addComponent("alertbelowcolor", cpAlertBelow);
            addComponent("alertnewscolor", cpAlertNews);
            addComponent("alertlog", alertLogBox);
            addComponent("alertnewsautoreactivate", alertNoNewsAutoReactivateBox);

            // The tray toggle decides whether the balloon box is enabled, so its listener
            // recomputes control states.
            if (alertTrayBox != null) {
                addComponent("alerttray", alertTrayBox);
                addComponent("alerttraybaloon", alertTrayBaloonBox);

                alertTrayBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        updateControlStates();
                    }
                });
            }

            // add listener
            alertSoundBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateControlStates();
                }
            });
        }
        // Declared outside the hotkeys block because the last step of the constructor selects its
        // first command once every control is registered.
        final LCList commandList = new LCList();
        {
            // Snapshot of all templates taken before any edit. onCancel restores it, and the Apply
            // button replaces it.
            hotkeyManager.backup();

            // The prototype value sets the combo's width to ten wide characters, whatever the
            // template names are.
            final LCComboBox templateCombo = new LCComboBox(hotkeyManager.getTemplates());
            templateCombo.setPrototypeDisplayValue("WWWWWWWWWW");
            templateCombo.setSelectedItem(hotkeyManager.getActiveTemplate());
            // Switching template makes it active at once and reloads the key and gesture lists for
            // the selected command. JComboBox reports a deselect and a select for each change, so
            // this runs twice per change with the same selected item.
            templateCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    hotkeyManager.setActiveTemplate((HotkeyTemplate)templateCombo.getSelectedItem());
                    hotkeysApplied = false;
                    updateHotkeyList();
                    updateGestureList();
                }
            });

            SmallButton copyButton = new SmallButton(languageManager.getText("common.copy"));
            // Copies the selected template under a new name, and cancelling the input leaves
            // everything unchanged. validateTemplateName returns null for an acceptable name and
            // otherwise a message, which is shown before the copy is aborted. Adding and selecting
            // the new template fires the combo listener, which marks hotkeys unapplied and
            // refreshes the lists.
            copyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    InputDialog dialog = GuiUtil.getInputDialog(MonsoonSettingsDialog.this, languageManager.getText("comp.prefs.copytpltitle"));

                    int answer = dialog.showIt();
                    if (answer == InputDialog.CANCEL_OPTION) return;

                    String name = dialog.getInput();
                    String nameOk = HotkeyManager.validateTemplateName(name, languageManager);
                    if (nameOk != null) {
                        GuiUtil.showErrorDialog(MonsoonSettingsDialog.this, languageManager.getText("comp.prefs.copytpl") + ": " + nameOk);
                        return;
                    }

                    HotkeyTemplate currentTemplate = (HotkeyTemplate)templateCombo.getSelectedItem();
                    HotkeyTemplate newTemplate = hotkeyManager.createTemplate(currentTemplate, name);

                    hotkeyManager.setActiveTemplate(newTemplate);
                    templateCombo.addItem(newTemplate);
                    templateCombo.setSelectedItem(newTemplate);
                }
            });

            SmallButton resetButton = new SmallButton(languageManager.getText("common.reset"));
            // Reloads the selected template's assignments from its initial properties and reports
            // this, then refreshes both lists and marks hotkeys unapplied.
            resetButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    HotkeyTemplate currentTemplate = (HotkeyTemplate)templateCombo.getSelectedItem();
                    currentTemplate.loadFromInitialProperties();
                    GuiUtil.showInfoDialog(MonsoonSettingsDialog.this, languageManager.format3("comp.prefs.tplreset", new Object[] {currentTemplate.getName()}));
                    updateHotkeyList();
                    updateGestureList();
                    hotkeysApplied = false;
                }
            });

            final SmallButton deleteTemplateButton = new SmallButton(languageManager.getText("common.delete"));
            // The default template can never be deleted here; updateControlStates also disables
            // this button while the default template is selected.
            deleteTemplateButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    HotkeyTemplate currentTemplate = (HotkeyTemplate)templateCombo.getSelectedItem();
                    if (currentTemplate != hotkeyManager.getDefaultTemplate()) {
                        int answer = GuiUtil.showQuestionDialog(MonsoonSettingsDialog.this, languageManager.format3("comp.prefs.deltpl", new Object[] {currentTemplate.getName()}), false);
                        // Only Yes from the question dialog proceeds, here as in every
                        // confirmation in this dialog.
                        if (answer == JOptionPane.YES_OPTION) {
                            // After removal the combo is refilled and the same position is
                            // selected again, clamped to the last entry. Example: deleting the
                            // third of three templates leaves two, so index min(2, 1) = 1 is
                            // chosen; deleting the first picks the template that moved into
                            // position 0.
                            int idx = templateCombo.getSelectedIndex();
                            hotkeyManager.removeTemplate(currentTemplate);
                            templateCombo.removeAllItems();
                            HotkeyTemplate[] templates = hotkeyManager.getTemplates();
                            templateCombo.addItems(templates);
                            templateCombo.setSelectedIndex(Math.min(idx, templates.length - 1));
                        }
                    }
                }
            });

            // The initial state comes from the manager and onConfirm writes it back.
            // updateControlStates enables or disables every gesture control from it.
            LCCheckBox enableGestures = new LCCheckBox(languageManager.getText("comp.prefs.enablegestures"), hotkeyManager.isEnableGestures());
            enableGestures.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateControlStates();
                }
            });

            // Choosing a category replaces the command list with that category's actions and
            // selects the first one, if there is any.
            final LCComboBox commandCategoryCombo = new LCComboBox();
            commandList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            commandCategoryCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    Object val = commandCategoryCombo.getSelectedItem();
                    if (val instanceof ActionCategoryInfo) {
                        ActionCategoryInfo aci = (ActionCategoryInfo)val;

                        // update command list
                        commandList.clearItems();
                        commandList.addItems(ActionManager.getInstance().getActionsForCategory(aci.getId()));
                        if (commandList.getModelSize() > 0) {
                            commandList.setSelectedIndex(0);
                        }
                    }
                }
            });

            // The command list's own selection listener is attached further down. A command
            // selected while categories load here therefore updates nothing until the last step of
            // the constructor selects it again.
            commandCategoryCombo.addItems(ActionManager.getInstance().getActionCategoryInfos());

            LCScrollPane commandListPane = new LCScrollPane(commandList);
            // Height of eleven text lines in the pane's font.
            commandListPane.setPreferredSize(new Dimension(200, 11 * GuiUtil.getFontHeight(commandListPane.getFont())));

            final LCList hotkeyList = new LCList();
            LCScrollPane hotkeyScrollPane = new LCScrollPane(hotkeyList);
            hotkeyScrollPane.setPreferredSize(new Dimension(120, 80));

            LCLabel typeNewKeyLabel = new LCLabel(languageManager.getText("comp.prefs.typenewkey").concat(":"));
            final LCTextField hotkeyField = new LCTextField();
            // setText replaces the whole text through a remove and an insert at offset 0, so
            // keyPressed can always write the key description. A character typed after the
            // existing text is dropped and never changes it.
            hotkeyField.setDocument(new PlainDocument() {
                @Override
                public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                    if (offs == 0) { // edits are accepted only at the start of the field
                        super.insertString(offs, str, a);
                    }
                }

                @Override
                public void remove(int offset, int length) throws BadLocationException {
                    if (offset == 0) {
                        super.remove(offset, length);
                    }
                }
            });
            hotkeyField.setPreferredSize(new Dimension(120, 18));

            LCLabel assignedToLabel = new LCLabel(languageManager.getText("comp.prefs.assignedto").concat(":"));
            final LCTextField assignedToField = new LCTextField();
            assignedToField.setEnabled(false);
            assignedToField.setPreferredSize(new Dimension(120, 18));

            // Each key press becomes the pending hotkey and its description replaces the field's
            // text, so the field records key combinations instead of taking typed text.
            hotkeyField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    pendingHotkey = new HotkeyInfo(e);
                    hotkeyField.setText(pendingHotkey.getDescription());

                    // display action that is already assigned to this key
                    if (pendingHotkey.isHotkeyValid()) {
                        // For a valid key, the assigned-to field shows the action the active
                        // template already binds to it, with its category in the tooltip, or a
                        // bracketed not-assigned marker.
                        HotkeyTemplate template = hotkeyManager.getActiveTemplate();
                        ActionInfo ai = template.getActionForHotkey(pendingHotkey);
                        if (ai != null) {
                            String actionName = ai.getDisplayedName();
                            assignedToField.setText(actionName);
                            String category = ActionManager.getInstance().getCategoryLabel(ai.getCategoryId());
                            String toolTip = category + ": " + actionName;
                            assignedToField.setToolTipText(toolTip);
                        }
                        else {
                            String msg = "[" + languageManager.getText("common.notassigned") + "]";
                            assignedToField.setText(msg);
                            assignedToField.setToolTipText(msg);
                        }
                    }

                    updateControlStates();
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    // A press that does not form a valid hotkey is shown only while the key is
                    // held. On release the field, the pending hotkey and the assigned-to field are
                    // all cleared, while a valid combination stays pending for the assign button.
                    if (pendingHotkey == null || !pendingHotkey.isHotkeyValid()) {
                        hotkeyField.setText("");
                        pendingHotkey = null;
                        assignedToField.setText("");
                        assignedToField.setToolTipText(null);
                    }
                    updateControlStates();
                }
            });

            // Read-only description of the selected command, filled by the command list's
            // selection listener.
            final LCTextArea descriptionTextArea = new LCTextArea();
            descriptionTextArea.setEnabled(false);
            descriptionTextArea.setBackground(GuiUtil.buttonFaceColor);
            descriptionTextArea.setFont(GuiUtil.getControlFont());
            final LCScrollPane descriptionScrollPane = new LCScrollPane(descriptionTextArea);
            descriptionScrollPane.setPreferredSize(new Dimension(200, 40));

            // Binds the pending hotkey to the selected command. If the key already belongs to an
            // action the user must confirm, and the old binding is removed before the new one is
            // added.
            final FixedSizeButton assignKeyButton = new FixedSizeButton(languageManager.getText("common.assign"), 0, 20, 52, 20);
            assignKeyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object val = commandList.getSelectedValue();
                    // Does nothing unless a valid key is pending and the selected list value is an
                    // action.
                    if (pendingHotkey != null && pendingHotkey.isHotkeyValid() && val instanceof ActionInfo) {
                        HotkeyTemplate template = hotkeyManager.getActiveTemplate();
                        ActionInfo existingAction = template.getActionForHotkey(pendingHotkey);
                        boolean makeAssignment = true;
                        if (existingAction != null) {
                            String actionName = existingAction.getDisplayedName();
                            int answer = GuiUtil.showQuestionDialog(MonsoonSettingsDialog.this, languageManager.format3("comp.prefs.ovrwrthotkeymsg", new Object[] {actionName}), false);
                            makeAssignment = answer == JOptionPane.YES_OPTION;
                        }

                        if (makeAssignment) {
                            if (existingAction != null) {
                                template.removeHotkey(pendingHotkey);
                            }

                            // update template
                            ActionInfo ai = (ActionInfo)val;
                            template.addHotkey(ai, pendingHotkey);

                            // update displayed list of hotkeys
                            hotkeyList.clearItems();
                            // The list is rebuilt from the template with the new key selected. The
                            // capture state is then cleared and focus returns to the field for the
                            // next key.
                            hotkeyList.addItems(template.getHotkeys(ai));
                            hotkeyList.setSelectedValue(pendingHotkey, true);

                            hotkeyField.setText("");
                            pendingHotkey = null;
                            assignedToField.setText("");
                            assignedToField.setToolTipText(null);

                            hotkeysApplied = false;
                            updateControlStates();
                            hotkeyField.requestFocus();
                        }
                    }
                }
            });

            final FixedSizeButton removeKeyButton = new FixedSizeButton(languageManager.getText("common.remove"), 0, 20, 52, 20);
            // Removes every selected key from the active template, not only the first, then
            // rebuilds the list from the template.
            removeKeyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object[] hotkeyInfos = hotkeyList.getSelectedValues();
                    for (Object hotkeyInfo : hotkeyInfos) {
                        HotkeyInfo hi = (HotkeyInfo)hotkeyInfo;
                        HotkeyTemplate template = hotkeyManager.getActiveTemplate();
                        template.removeHotkey(hi);

                    }
                    hotkeysApplied = false;
                    updateHotkeyList();
                }
            });

            final FixedSizeButton applyButton = new FixedSizeButton(languageManager.getText("common.apply"), 0, 20, 52, 20);
            // Takes a new backup of the current templates, so a later cancel goes back to this
            // point rather than to the state at opening. It also disables Apply until the next
            // change.
            applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    hotkeyManager.backup();
                    hotkeysApplied = true;
                    updateControlStates();
                }
            });

            // Central refresh when the command changes: the description, the key list and the
            // gesture list all follow the selected command, and button states are recomputed.
            commandList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    final Object val = commandList.getSelectedValue();
                    if (val instanceof ActionInfo) {
                        ActionInfo ai = (ActionInfo)val;
                        descriptionTextArea.setText(ai.getDescription());
                    }
                    else {
                        descriptionTextArea.setText("");
                    }
                    updateHotkeyList();
                    updateGestureList();
                    updateControlStates();
                }
            });

            hotkeyList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateControlStates();
                }
            });

            // gestures

            final LCList gestureList = new LCList();
            LCScrollPane gestureScrollPane = new LCScrollPane(gestureList);
            gestureScrollPane.setPreferredSize(new Dimension(120, 80));

            // Gestures are typed as text. MouseGesture parses the text, and its isValid decides
            // whether assigning is allowed.
            final LCTextField gestureField = new UppercaseTextField();
            gestureField.setPreferredSize(new Dimension(120, 18));
            gestureField.setToolTipText(languageManager.getText("comp.prefs.gesturedesc"));

            final LCTextField assignedGestureField = new LCTextField();
            assignedGestureField.setEnabled(false);
            assignedGestureField.setPreferredSize(new Dimension(120, 18));

            // Looks up the gesture's current assignment after every key release, the same lookup a
            // drawn gesture gets through doActionForMouseGesture.
            gestureField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    updateGestureAssignField();
                }
            });

            FixedSizeButton assignGestureButton = new FixedSizeButton(languageManager.getText("common.assign"), 0, 20, 52, 20);
            // Follows the hotkey assign steps for gestures. A gesture already bound elsewhere
            // needs confirmation and its old binding is removed; the new one is then added and the
            // list rebuilt with it selected.
            assignGestureButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object val = commandList.getSelectedValue();
                    MouseGesture gesture = new MouseGesture(gestureField.getText());
                    if (gesture.isValid() && val instanceof ActionInfo) {
                        HotkeyTemplate template = hotkeyManager.getActiveTemplate();
                        ActionInfo existingAction = template.getActionForGesture(gesture);
                        boolean makeAssignment = true;
                        if (existingAction != null) {
                            String actionName = existingAction.getDisplayedName();
                            int answer = GuiUtil.showQuestionDialog(MonsoonSettingsDialog.this, languageManager.format3("comp.prefs.ovrwrtgesturemsg", new Object[] {actionName}), false);
                            makeAssignment = answer == JOptionPane.YES_OPTION;
                        }

                        if (makeAssignment) {
                            if (existingAction != null) {
                                template.removeGesture(gesture);
                            }

                            // update template
                            final ActionInfo ai = (ActionInfo)val;
                            template.addGesture(ai, gesture);

                            // update displayed list of gestures
                            gestureList.clearItems();
                            gestureList.addItems(template.getGestures(ai));
                            gestureList.setSelectedValue(gesture, true);

                            gestureField.setText("");
                            assignedGestureField.setText("");
                            assignedGestureField.setToolTipText(null);

                            hotkeysApplied = false;
                            updateControlStates();
                            gestureField.requestFocus();
                        }
                    }
                }
            });

            FixedSizeButton removeGestureButton = new FixedSizeButton(languageManager.getText("common.remove"), 0, 20, 52, 20);
            // Removes all selected gestures from the active template and refreshes the list.
            removeGestureButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object[] mouseGestures = gestureList.getSelectedValues();
                    for (Object mouseGesture : mouseGestures) {
                        MouseGesture gesture = (MouseGesture)mouseGesture;
                        HotkeyTemplate template = hotkeyManager.getActiveTemplate();
                        template.removeGesture(gesture);

                    }
                    hotkeysApplied = false;
                    updateGestureList();
                }
            });

            gestureList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateControlStates();
                }
            });

            LCLabel assignedGesturesLabel = new LCLabel(languageManager.getText("comp.prefs.assignedgestures").concat(":"));
            LCLabel typeNewGestureLabel = new LCLabel(languageManager.getText("comp.prefs.typenewgesture").concat(":"));
            LCLabel gestureAssignedToLabel = new LCLabel(languageManager.getText("comp.prefs.assignedto").concat(":"));

            // updateControlStates, updateHotkeyList, updateGestureList and the interception checks
            // find the hotkey controls only through these keys, so renaming a key means renaming
            // every lookup.
            addComponent("hotlisttplcombo", templateCombo);
            addComponent("hotkeydelbutt", deleteTemplateButton);
            addComponent("hotkeycat", commandCategoryCombo);
            addComponent("hotkeycommlist", commandList);
            addComponent("hotkeylist", hotkeyList);
            addComponent("hotkey", hotkeyField);
            addComponent("hotkeyassignbutt", assignKeyButton);
            addComponent("hotkeyremovebutt", removeKeyButton);
            addComponent("hotkeyapplybutt", applyButton);
            addComponent("gesturelist", gestureList);
            addComponent("gesture", gestureField);
            addComponent("gestureassigfield", assignedGestureField);
            addComponent("gestureassignbutt", assignGestureButton);
            addComponent("gestureremovebutt", removeGestureButton);
            addComponent("enablegestures", enableGestures);
            addComponent("assgestlabel", assignedGesturesLabel);
            addComponent("newgestlabel", typeNewGestureLabel);
            addComponent("gestasslabel", gestureAssignedToLabel);

            // Grid rows: 0 template, 1 category, 2 spacer, 3 column headings, 4 the three lists
            // with the command list spanning rows 4 to 8, 5 and 6 the new-key and new-gesture
            // labels and fields, 7 and 8 the assigned-to labels and fields, 9 the description
            // beside the gesture buttons, and 10 the enable-gestures box.
            int y = 0;
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    new LCLabel(languageManager.getText("common.template").concat(":")),
                    templateCombo,
                    copyButton,
                    resetButton,
                    deleteTemplateButton
            }, 0, y, 3, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    new LCLabel(languageManager.getText("common.category").concat(":")),
                    commandCategoryCombo
            }, 0, ++y, 3, 1, 0);
            // From here on, rows added to this panel stretch horizontally, because the setting
            // stays in the panel's inner constraints for every later add.
            hotKeysPanel.getInnerConstants().fill = GridBagConstraints.HORIZONTAL;
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    Box.createRigidArea(new Dimension(1, 5))
            }, 0, ++y, 3, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    new LCLabel(languageManager.getText("common.commands").concat(":"))
            }, 0, ++y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    new LCLabel(languageManager.getText("comp.prefs.assignedkeys").concat(":"))
            }, 1, y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    assignedGesturesLabel
            }, 2, y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    commandListPane
            }, 0, ++y, 1, 5, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    hotkeyScrollPane
            }, 1, y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    gestureScrollPane
            }, 2, y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    typeNewKeyLabel
            }, 1, ++y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    typeNewGestureLabel
            }, 2, y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    hotkeyField
            }, 1, ++y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    gestureField
            }, 2, y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    assignedToLabel
            }, 1, ++y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    gestureAssignedToLabel
            }, 2, y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    assignedToField
            }, 1, ++y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    assignedGestureField
            }, 2, y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    descriptionScrollPane
            }, 0, ++y, 1, 2, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    assignGestureButton,
                    removeGestureButton
            }, 2, y, 1, 1, 0);
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    enableGestures
            }, 2, ++y, 1, 1, 0);
            // Anchored to the top and placed with --y back on row 9, column 1, spanning rows 9 and
            // 10 next to the description, after the gesture rows have used those rows in column 2.
            hotKeysPanel.getInnerConstants().anchor = GridBagConstraints.PAGE_START;
            hotKeysPanel.addComponentRowAligned(null, new Component[]{
                    assignKeyButton,
                    removeKeyButton
            }, 1, --y, 1, 2, 0);
        }
        {
            int y = 0;
            // The theme list is fixed. The current theme is found from the themefile parameter,
            // and onConfirm applies a different selection only when its file name differs.
            final LCComboBox themeSelectionCombo = new LCComboBox(MonsoonThemes.themes);
            themeSelectionCombo.setSelectedItem(MonsoonThemes.getThemeByFileName(liveChartState.getParameter("themefile")));
            addComponent("themes", themeSelectionCombo);
            viewsPanel.addFlowRow(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.mmbar.theme").concat(":")),
                    themeSelectionCombo
            }, 0, y, 1, 1, 0, true);

            viewsPanel.addFlowRow(null, new Component[] {
                    Box.createRigidArea(new Dimension(5, 5))
            }, 0, ++y, 1, 1, 0, true);

            final LCComboBox fontSizeSelectionCombo = new LCComboBox(MonsoonFontSize.values());
            String currentFontSize = liveChartState.getParameter("fontsizefile");
            // Selects the size whose file name matches the fontsizefile parameter; with no match
            // the combo keeps its first entry.
            for (MonsoonFontSize fSize : MonsoonFontSize.values()) {
                if (fSize.getFileName().equals(currentFontSize)) {
                    fontSizeSelectionCombo.setSelectedItem(fSize);
                }
            }
            addComponent("fontsizes", fontSizeSelectionCombo);
            viewsPanel.addFlowRow(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.mmbar.fontsize").concat(":")),
                    fontSizeSelectionCombo
            }, 0, ++y, 1, 1, 0, true);

            if (applet != null) {
                final FontSizeComponent fontSizeComponent = applet.getFontSizeComponent();

                // The font size component checkbox exists only when the applet has an available
                // component; onConfirm and setVisible repeat this test before using its key.
                if (fontSizeComponent != null && fontSizeComponent.isAvailable()) {
                    final LCCheckBox fontSizeCompCheckBox = new LCCheckBox(languageManager.getText("comp.mmbar.fontsize.component"));
                    addComponent("fontsizescomponent", fontSizeCompCheckBox);
                    viewsPanel.addComponentRowAligned(null, new Component[] {
                            fontSizeCompCheckBox
                    }, 0, ++y, 1, 1, 0);
                }
            }
            viewsPanel.addFlowRow(null, new Component[] {
                    Box.createRigidArea(new Dimension(5, 5))
            }, 0, ++y, 1, 1, 0, true);

            if (applet != null) {

                final MonsoonToolbarPanel toolbarPanel = applet.getToolbarPanel();

                if (toolbarPanel != null) {

                    int compCount = 0;
                    final LCCheckBox toolbarCheckBox = new LCCheckBox(languageManager.getText("comp.mmbar.showtoolbar"));
                    // Toggling visibility enables or disables the toolbar style combo and the
                    // icons box through updateControlStates.
                    toolbarCheckBox.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            updateControlStates();
                        }
                    });
                    addComponent("toolbarvisible", toolbarCheckBox);
                    viewsPanel.addComponentRowAligned(null, new Component[] {
                            toolbarCheckBox
                    }, 0, ++y, 1, 1, 0);
                    ++compCount;

                    // The icons option is offered only if the toolbar's properties already contain
                    // a showicons entry.
                    if (toolbarPanel.getProperties().containsKey("showicons")) {
                        final LCCheckBox toolbarIconsCheckBox = new LCCheckBox(languageManager.getText("comp.prefs.showtoolbaricons"));
                        addComponent("toolbaricons", toolbarIconsCheckBox);
                        viewsPanel.addFlowRow(null, new Component[] {
                                toolbarIconsCheckBox
                        }, 0, ++y, 1, 1, 0, true);
                        ++compCount;
                    }

                    // Only a closable toolbar offers the expanded or compact choice. Index 1 means
                    // compact and is stored as the compressed property.
                    if (toolbarPanel.canClose()) {
                        final LCComboBox toolbarSelectionCombo = new LCComboBox(new String[] {
                                languageManager.getText("comp.prefs.exptoolbar"),
                                languageManager.getText("comp.prefs.comtoolbar")
                        });
                        addComponent("toolbar", toolbarSelectionCombo);
                        viewsPanel.addFlowRow(null, new Component[] {
                                new LCLabel(languageManager.getText("comp.prefs.toolbar").concat(":")),
                                toolbarSelectionCombo
                        }, 0, ++y, 1, 1, 0, true);
                        ++compCount;
                    }

                    if (compCount > 0) {
                        viewsPanel.addComponentRowAligned(null, new Component[] {
                                Box.createRigidArea(new Dimension(5, 5))
                        }, 0, ++y, 1, 1, 0);
                    }
                }
            }

            final LCCheckBox scrollBarAutoHideCheckBox = new LCCheckBox(languageManager.getText("comp.prefs.scrollbarautohide"));
            addComponent("scrollbarautohide", scrollBarAutoHideCheckBox);
            viewsPanel.addFlowRow(null, new Component[] {
                    scrollBarAutoHideCheckBox
            }, 0, ++y, 1, 1, 0, true);

            // The tab preview and tab location controls are registered in every case, because
            // setVisible sets them unconditionally, but they are laid out only on a multi-page
            // workspace, and the location only when tab orientation is enabled.
            final LCCheckBox tabPreview = new LCCheckBox(languageManager.getText("comp.prefs.wrspacetabpreview"));
            addComponent("wtabprev", tabPreview);

            final LCComboBox tabLocation = new LCComboBox(new String[] {languageManager.getString("top"), languageManager.getString("bottom")});
            addComponent("wtablocation", tabLocation);

            if (multipageWorkspace) {
                viewsPanel.addComponentRowAligned(null, new Component[] {
                        Box.createRigidArea(new Dimension(5, 5))
                }, 0, ++y, 1, 1, 0);
                if (allowTabOrientation) {
                    viewsPanel.addComponentRowAligned(null, new Component[] {
                            new LCLabel(languageManager.getText("comp.prefs.wrspacetablocation").concat(":")),
                            tabLocation
                    }, 0, ++y, 1, 1, 0);
                }
                viewsPanel.addComponentRowAligned(null, new Component[] {
                        tabPreview
                }, 0, ++y, 1, 1, 0);
            }

            // The language chooser is built only when more than one locale is available; onConfirm
            // repeats the same test before it reads the lang key.
            Locale[] allLocales = liveChartState.getAvailableLocales();
            if (allLocales.length > 1) {
                final LCComboBox languageCombo = new LCComboBox();
                Locale activeLocale = liveChartState.getActiveLocale();
                for (Locale locale : allLocales) {
                    // Each entry pairs the locale with its own display name, capitalized. toString
                    // shows that name, while onConfirm reads the Locale back through getA.
                    Pair mt = new Pair(locale, CommonUtils.capitalize(locale.getDisplayName(locale))) {
                        @Override
                        public String toString() {
                            return (String)getB();
                        }
                    };
                    languageCombo.addItem(mt);
                    if (locale.equals(activeLocale)) {
                        languageCombo.setSelectedItem(mt);
                    }
                }
                languageCombo.setFont(properties.getFont("LANGUAGE_COMBO_FONT"));
                viewsPanel.addComponentRowAligned(null, new Component[] {
                        Box.createRigidArea(new Dimension(5, 5))
                }, 0, ++y, 1, 1, 0);
                viewsPanel.addComponentRowAligned(null, new Component[] {
                        new LCLabel(languageManager.getText("common.lang").concat(":")),
                        languageCombo
                }, 0, ++y, 1, 1, 0);
                addComponent("lang", languageCombo);
            }

            // The menu grouping checkbox is always shown; setVisible loads it from
            // MENU_GROUP_PADS.
            final LCCheckBox menuGroupPads = new LCCheckBox(languageManager.getText("comp.prefs.menugrouppads"));
            addComponent("menugrouppads", menuGroupPads);
            viewsPanel.addComponentRowAligned(null, new Component[] {
                    Box.createRigidArea(new Dimension(5, 5))
            }, 0, ++y, 1, 1, 0);
            viewsPanel.addFlowRow(null, new Component[] {
                    menuGroupPads
            }, 0, ++y, 1, 1, 0, true);

        }
        {
            // Registers the start/exit, connection, time zone and workspace controls under the
            // keys onConfirm and setVisible use. The workspace ones are registered even when their
            // page is not added.
            addComponent("prompt_always", apeRadioMigrated);
            addComponent("prompt_never", neRadioMigrated);
            addComponent("prompt_auto", saveAsRadioMigrated);
            addComponent("inactive_save", saveChangesRadioMigrated);
            addComponent("inactive_discard", discardChangesRadioMigrated);

            addComponent("conn_auto", conAutoRadio);
            addComponent("conn_2812", con2812Radio);
            addComponent("conn_80", con80Radio);
            addComponent("conn_443", con443Radio);
            addComponent("conn_http_tunnel", conHttpTunnelRadio);
            addComponent("conn_bcast", conBroadcastRadio);

            addComponent("timezone_local", tzLocalRadio);
            addComponent("timezone_exch", tzExchangeRadio);
            addComponent("timezone_gmt", tzGmtRadio);

            addComponent("inside_window", insideWindowRadio);
            addComponent("empty_then_outside_window", emptyThenOutsideWindowRadio);
            addComponent("outside_window", outsideWindowRadio);

            addComponent("first_page", firstPageRadio);
            addComponent("last_used_page", lastUsedPageRadio);

            addComponent("shared_save_with_ws", sharedSaveWithWsBox);

            addComponent("page_linking_on", pageLinkingOnRadio);
            addComponent("page_linking_off", pageLinkingOffRadio);

            addComponent("symautoon", autoCompleteOnRadio);
            addComponent("symautooff", autoCompleteOffRadio);

            addComponent("reuse_external_window", reuseExternalWindowBox);
            addComponent("save_sym_as_default", saveSymbolAsDefaultBox);
        }

        // Pages go in the centre, with OK and Cancel below them.
        final Container cp = getContentPane();
        cp.setLayout(new BorderLayout());

        {
            // Groups are backed up before editing. Edits change the manager's groups and
            // extensions directly, and onCancel restores this backup.
            final SymbolExtensionManager symbolExtensionManager = SymbolExtensionManager.getInstance();
            symbolExtensionManager.backupGroups();

            final String noneLabel = languageManager.getText("common.none");

            // Shows the extensions of the active group. It is also registered as extlist, the key
            // most handlers below use to reach it.
            final LCList extensionList = new LCList();
            extensionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Group picker. Choosing a group makes it active and lists its extensions; choosing
            // anything else, such as the none label or the null entry, clears the active group and
            // the list.
            final LCDropDownButton extGroupsButton = new LCDropDownButton() {
                @Override
                public final void onValueSelected(Object value) {
                    if (value instanceof SymbolExtensionGroup) {
                        SymbolExtensionGroup symbolExtensionGroup = (SymbolExtensionGroup)value;
                        symbolExtensionManager.setActiveExtensionGroup(symbolExtensionGroup);
                        extensionList.clearItems();
                        extensionList.addItems(symbolExtensionGroup.getExtensions());
                    }
                    else {
                        symbolExtensionManager.setActiveExtensionGroup(null);
                        extensionList.clearItems();
                    }

                    updateControlStates();

                }

                @Override
                public final Collection getAvailableValues() {
                    // Values offered are the none label, then a null entry, then every group.
                    // deleteExtensionGroup relies on the none label coming first.
                    Collection bl = new ArrayList();
                    bl.add(noneLabel);
                    bl.add(null);
                    bl.addAll(Arrays.asList(symbolExtensionManager.getSymbolExtensionGroups()));
                    return bl;
                }
            };
            // Set so that choosing the value already shown still runs onValueSelected;
            // renameExtensionGroup passes the same group object back in.
            extGroupsButton.setForceActionOnSameValue(true);
            extGroupsButton.setFixedWidth(70);

            // Opens a menu of new, delete and rename, each acting on the manager's active group.
            final LCAppendedButton extGroupMoreButton = new LCAppendedButton(ResourceManager.moreOptionsStateIcon);
            extGroupMoreButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    final JPopupMenu popupMenu = new JPopupMenu();

                    // new group
                    JMenuItem mi = new JMenuItem(languageManager.getText("common.new") + "...");
                    popupMenu.add(mi);
                    mi.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            newExtensionGroup();
                        }
                    });

                    // delete group
                    mi = new JMenuItem(languageManager.getText("common.delete") + "...");
                    popupMenu.add(mi);
                    mi.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            deleteExtensionGroup();
                        }
                    });

                    // rename group
                    mi = new JMenuItem(languageManager.getText("common.rename") + "...");
                    popupMenu.add(mi);
                    mi.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            renameExtensionGroup();
                        }
                    });

                    popupMenu.show(extGroupMoreButton, 0, 16);
                }
            });

            final LCUppercaseTextField extField = new LCUppercaseTextField(4);
            final LCTextField extDescField = new LCTextField(12);

            //key listener
            KeyAdapter listener = new KeyAdapter() {
                // Enter in either field, without Ctrl or Alt, adds the typed extension exactly as
                // the Add button does. interceptEnter returns false while either field has focus,
                // leaving Enter to this handler.
                @Override
                public void keyPressed(KeyEvent e) {
                    // add item
                    if (e.getKeyCode() == KeyEvent.VK_ENTER && !(e.isControlDown() || e.isAltDown())) {

                        // Fields are found by key rather than through the local variables; both
                        // refer to the same components.
                        final JTextField exField = getTextField("extfield");
                        final JTextField extDesField = getTextField("extdescfield");
                        String extension = exField.getText();
                        String description = extDesField.getText().trim();

                        // An empty extension is ignored, and nothing is added while no group is
                        // active.
                        if (!CommonUtils.isEmpty(extension)) {
                            SymbolExtensionManager symbolExtensionManager2 = SymbolExtensionManager.getInstance();
                            SymbolExtensionGroup activeExtensionGroup = symbolExtensionManager2.getActiveExtensionGroup();

                            if (activeExtensionGroup != null) {
                                // The duplicate check ignores case: with AB in the group, entering
                                // ab shows an error and adds nothing. Only the description is
                                // trimmed, not the extension.
                                boolean found = false;
                                for (Iterator iterator = activeExtensionGroup.extensions.iterator(); iterator.hasNext(); ) {
                                    SymbolExtension symbolExtension = (SymbolExtension)iterator.next();
                                    if (symbolExtension.getExt().equalsIgnoreCase(extension)) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    SymbolExtension symbolExtension = new SymbolExtension(extension, description);
                                    // The new extension is appended to the group's list directly.
                                    // The shown list is then rebuilt from the group and both
                                    // fields cleared for the next entry.
                                    activeExtensionGroup.extensions.add(symbolExtension);

                                    LCList extensionList2 = (LCList)getList("extlist");

                                    extensionList2.clearItems();
                                    extensionList2.addItems(activeExtensionGroup.getExtensions());

                                    exField.setText("");
                                    extDesField.setText("");
                                    exField.requestFocus();
                                }
                                else {
                                    GuiUtil.showErrorDialog(MonsoonSettingsDialog.this, languageManager.format3("comp.prefs.symextexistsmsg", new Object[] {extension}));
                                }
                            }
                        }
                    }

                }
            };

            //duplicate document listener
            DocumentListener docListener = new DocumentListener() {
                // Any text change in the two fields recomputes the add and change button states.
                public void insertUpdate(DocumentEvent e) {
                    updateControlStates();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateControlStates();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateControlStates();
                }
            };

            extField.addKeyListener(listener);
            extDescField.addKeyListener(listener);
            extField.getDocument().addDocumentListener(docListener);
            extDescField.getDocument().addDocumentListener(docListener);

            // Initial value comes from the manager; onConfirm writes it back.
            final LCCheckBox applyOnInsertCheckBox = new LCCheckBox(languageManager.getText("comp.prefs.symextapply"), symbolExtensionManager.isApplyOnInsertAndPaste());

            FixedSizeButton addButton = new FixedSizeButton(languageManager.getText("common.add"), 80, 20, 80, 20);
            // Same steps as the Enter key handler: ignore empty input or no active group, reject a
            // case-insensitive duplicate, otherwise append, rebuild the list and clear the fields.
            addButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    final JTextField exField = getTextField("extfield");
                    final JTextField extDesField = getTextField("extdescfield");
                    String extension = exField.getText();
                    String description = extDesField.getText().trim();

                    if (!CommonUtils.isEmpty(extension)) {
                        SymbolExtensionManager symbolExtensionManager2 = SymbolExtensionManager.getInstance();
                        SymbolExtensionGroup activeExtensionGroup = symbolExtensionManager2.getActiveExtensionGroup();

                        if (activeExtensionGroup != null) {
                            boolean found = false;
                            for (Iterator iterator = activeExtensionGroup.extensions.iterator(); iterator.hasNext(); ) {
                                SymbolExtension symbolExtension = (SymbolExtension)iterator.next();
                                if (symbolExtension.getExt().equalsIgnoreCase(extension)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                SymbolExtension symbolExtension = new SymbolExtension(extension, description);
                                activeExtensionGroup.extensions.add(symbolExtension);

                                LCList extensionList2 = (LCList)getList("extlist");

                                extensionList2.clearItems();
                                extensionList2.addItems(activeExtensionGroup.getExtensions());

                                exField.setText("");
                                extDesField.setText("");
                                exField.requestFocus();
                            }
                            else {
                                GuiUtil.showErrorDialog(MonsoonSettingsDialog.this, languageManager.format3("comp.prefs.symextexistsmsg", new Object[] {extension}));
                            }
                        }

                    }

                }
            });

            FixedSizeButton changeButton = new FixedSizeButton(languageManager.getText("common.change"), 80, 20, 80, 20);
            // Edits the selected extension in place. The new name may match only the selected
            // extension itself, which allows changing just the description or the letter case; a
            // match on any other extension is reported and nothing changes.
            changeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    // A missing list, no selection or an empty new name does nothing.
                    final LCList extensionList2 = (LCList)getList("extlist");
                    if (extensionList2 != null) {
                        SymbolExtension selectedSymbolExtension = (SymbolExtension)extensionList2.getSelectedValue();
                        if (selectedSymbolExtension != null) {

                            final JTextField exField = getTextField("extfield");
                            String newName = exField.getText();
                            final JTextField extDesField = getTextField("extdescfield");
                            String description = extDesField.getText().trim();

                            if (!CommonUtils.isEmpty(newName)) {
                                SymbolExtensionManager symbolExtensionManager2 = SymbolExtensionManager.getInstance();
                                SymbolExtensionGroup activeExtensionGroup = symbolExtensionManager2.getActiveExtensionGroup();

                                if (activeExtensionGroup != null) {
                                    SymbolExtension existsMatch = null;
                                    for (Iterator iterator = activeExtensionGroup.extensions.iterator(); iterator.hasNext(); ) {
                                        SymbolExtension symbolExtension = (SymbolExtension)iterator.next();
                                        if (symbolExtension.getExt().equalsIgnoreCase(newName)) {
                                            existsMatch = symbolExtension;
                                            break;
                                        }
                                    }

                                    if (existsMatch == null || existsMatch == selectedSymbolExtension) {
                                        // Fields are written on the same object the group holds,
                                        // so the list only needs a repaint, not a rebuild.
                                        selectedSymbolExtension.extension = newName;
                                        selectedSymbolExtension.description = description;
                                        extensionList2.invalidate();
                                        extensionList2.repaint();
                                        updateControlStates();
                                    }
                                    else {
                                        GuiUtil.showErrorDialog(MonsoonSettingsDialog.this, languageManager.format3("comp.prefs.symextexistsmsg", new Object[] {newName}));
                                    }
                                }
                            }
                        }
                    }
                }
            });

            final LCScrollPane extensionListScrollPane = new LCScrollPane(extensionList);
            extensionListScrollPane.setPreferredSize(new Dimension(250, 160));

            FixedSizeButton upButton = new FixedSizeButton(languageManager.getText("common.moveup"), 80, 20, 80, 20);
            // Moves the selected extension one place up and keeps the selection on it; index 0 or
            // no selection does nothing.
            upButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SymbolExtensionManager symbolExtensionManager2 = SymbolExtensionManager.getInstance();
                    SymbolExtensionGroup activeExtensionGroup = symbolExtensionManager2.getActiveExtensionGroup();
                    if (activeExtensionGroup != null) {
                        int index = extensionList.getSelectedIndex();
                        if (index > 0) {
                            activeExtensionGroup.moveExtension(index, index - 1);
                            extensionList.clearItems();
                            extensionList.addItems(activeExtensionGroup.getExtensions());
                            extensionList.setSelectedIndex(index - 1);
                        }
                    }
                }
            });

            FixedSizeButton downButton = new FixedSizeButton(languageManager.getText("common.movedown"), 80, 20, 80, 20);
            // Moves the selected extension one place down and keeps it selected.
            // updateControlStates disables this button when nothing or the last item is selected.
            downButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SymbolExtensionManager symbolExtensionManager2 = SymbolExtensionManager.getInstance();
                    SymbolExtensionGroup activeExtensionGroup = symbolExtensionManager2.getActiveExtensionGroup();
                    if (activeExtensionGroup != null) {
                        int index = extensionList.getSelectedIndex();
                        if (index < extensionList.getModelSize() - 1) {
                            activeExtensionGroup.moveExtension(index, index + 1);
                            extensionList.clearItems();
                            extensionList.addItems(activeExtensionGroup.getExtensions());
                            extensionList.setSelectedIndex(index + 1);
                        }
                    }
                }
            });

            final FixedSizeButton delButton = new FixedSizeButton(languageManager.getText("common.delete"), 80, 20, 80, 20);
            // After confirmation, removes the selected extension and keeps a selection nearby.
            // Example: deleting index 2 of 3 leaves 2 items, so index 1 is selected; deleting the
            // only item leaves nothing selected.
            delButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SymbolExtensionManager symbolExtensionManager2 = SymbolExtensionManager.getInstance();
                    SymbolExtensionGroup activeExtensionGroup = symbolExtensionManager2.getActiveExtensionGroup();
                    if (activeExtensionGroup != null) {
                        LCList extensionList2 = (LCList)getList("extlist");
                        int index = extensionList2.getSelectedIndex();
                        if (index >= 0) {
                            int answer = GuiUtil.showQuestionDialog(MonsoonSettingsDialog.this, languageManager.format3("comp.prefs.delsymextquest", new Object[] {extensionList2.getSelectedValue()}), false);
                            if (answer == JOptionPane.YES_OPTION) {
                                // remove selected extensions
                                activeExtensionGroup.extensions.remove(index);
                                extensionList2.clearItems();
                                extensionList2.addItems(activeExtensionGroup.getExtensions());
                                // update selection
                                int newSize = extensionList2.getModelSize();
                                if (index < newSize) {
                                    extensionList2.setSelectedIndex(index);
                                }
                                else if (newSize > 0) {
                                    extensionList2.setSelectedIndex(newSize - 1);
                                }
                            }
                        }
                    }
                    // Runs even when nothing was removed, and focus returns to the delete button.
                    updateControlStates();
                    delButton.requestFocus();
                }
            });

            // Add, change and delete stack at the top of the button column, and up and down at its
            // bottom.
            Box changesBox = Box.createVerticalBox();
            changesBox.add(addButton);
            changesBox.add(Box.createRigidArea(new Dimension(1, 5)));
            changesBox.add(changeButton);
            changesBox.add(Box.createRigidArea(new Dimension(1, 5)));
            changesBox.add(delButton);

            Box moveBox = Box.createVerticalBox();
            moveBox.add(upButton);
            moveBox.add(Box.createRigidArea(new Dimension(1, 5)));
            moveBox.add(downButton);

            JPanel buttonsPanel = new LCPanel(new BorderLayout(0, 0));
            buttonsPanel.add(changesBox, BorderLayout.NORTH);
            buttonsPanel.add(moveBox, BorderLayout.SOUTH);

            JPanel listPanel = new LCPanel(new BorderLayout(5, 0));
            listPanel.add(extensionListScrollPane, BorderLayout.WEST);
            listPanel.add(buttonsPanel, BorderLayout.CENTER);

            // Copies the selected extension into the edit fields, or clears them when nothing is
            // selected, so the change button compares the fields against it.
            extensionList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    Object value = extensionList.getSelectedValue();
                    if (value == null) {
                        extField.setText("");
                        extDescField.setText("");
                    }
                    else {
                        SymbolExtension symbolExtension = (SymbolExtension)value;
                        extField.setText(symbolExtension.getExt());
                        extDescField.setText(symbolExtension.getDesc());
                    }

                    updateControlStates();
                }
            });

            // The Delete key in the list follows the same confirm, remove and reselect steps as
            // the delete button.
            extensionList.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // delete extension
                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        SymbolExtensionManager symbolExtensionManager2 = SymbolExtensionManager.getInstance();
                        SymbolExtensionGroup activeExtensionGroup = symbolExtensionManager2.getActiveExtensionGroup();
                        if (activeExtensionGroup != null) {
                            LCList extensionList2 = (LCList)getList("extlist");
                            int index = extensionList2.getSelectedIndex();
                            if (index >= 0) {
                                int answer = GuiUtil.showQuestionDialog(MonsoonSettingsDialog.this, languageManager.format3("comp.prefs.delsymextquest", new Object[] {extensionList2.getSelectedValue()}), false);
                                if (answer == JOptionPane.YES_OPTION) {
                                    // remove selected extensions
                                    activeExtensionGroup.extensions.remove(index);
                                    extensionList2.clearItems();
                                    extensionList2.addItems(activeExtensionGroup.getExtensions());
                                    // update selection
                                    int newSize = extensionList2.getModelSize();
                                    if (index < newSize) {
                                        extensionList2.setSelectedIndex(index);
                                    }
                                    else if (newSize > 0) {
                                        extensionList2.setSelectedIndex(newSize - 1);
                                    }
                                }
                            }
                        }
                        updateControlStates();
                    }
                }
            });

            {
                // Shows the group active before the dialog opened, or the none label when there is
                // none.
                SymbolExtensionGroup activeExtensionGroup = symbolExtensionManager.getActiveExtensionGroup();
                extGroupsButton.setValue(activeExtensionGroup == null ? noneLabel : activeExtensionGroup, true);
            }

            JPanel extNotePanel = new LCPanel(new BorderLayout(0, 0));
            extNotePanel.add(new LCLabel(languageManager.getText("comp.prefs.symextnote1")), BorderLayout.NORTH);
            extNotePanel.add(new LCLabel(languageManager.getText("comp.prefs.symextnote2")), BorderLayout.SOUTH);

            FlowLayout extgGroupsFL = new FlowLayout(FlowLayout.LEFT, 0, 0); // no gaps for group & more buttons
            JPanel groupsAndMorePanel = new JPanel(extgGroupsFL);
            groupsAndMorePanel.add(extGroupsButton);
            groupsAndMorePanel.add(extGroupMoreButton);

            // Rows 0 to 6: group picker, spacer, extension and description fields, list with
            // buttons, apply checkbox, spacer, two note lines.
            symbolExtPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.symextgroups").concat(":")),
                    groupsAndMorePanel
            }, 0, 0, 1, 1, 0);
            symbolExtPanel.getInnerConstants().fill = GridBagConstraints.HORIZONTAL;
            symbolExtPanel.addComponentRowAligned(null, new Component[] {
                    Box.createRigidArea(new Dimension(1, 5))
            }, 0, 1, 1, 1, 0);
            symbolExtPanel.addComponentRowAligned(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.symextext").concat(":")),
                    extField,
                    new LCLabel("  " + languageManager.getText("common.desc") + ":"),
                    extDescField
            }, 0, 2, 1, 1, 0);
            symbolExtPanel.addComponentRowAligned(null, new Component[] {
                    listPanel
            }, 0, 3, 1, 1, 0);
            symbolExtPanel.addComponentRowAligned(null, new Component[] {
                    applyOnInsertCheckBox
            }, 0, 4, 1, 1, 0);
            symbolExtPanel.addComponentRowAligned(null, new Component[] {
                    Box.createRigidArea(new Dimension(1, 2))
            }, 0, 5, 1, 1, 0);
            symbolExtPanel.addComponentRowAligned(null, new Component[] {
                    extNotePanel
            }, 0, 6, 1, 1, 0);

            // add components for listener & resetting items
            addComponent("extlist", extensionList);
            addComponent("extgroups", extGroupsButton);
            addComponent("extfield", extField);
            addComponent("extaddbutt", addButton);
            addComponent("extdescfield", extDescField);
            addComponent("extupbutt", upButton);
            addComponent("extdownbutt", downButton);
            addComponent("extdelbutt", delButton);
            addComponent("extchangebutt", changeButton);
            addComponent("extapplycbox", applyOnInsertCheckBox);
        }
        {
            // Print options load from LCProperties here and are written back in onConfirm; the two
            // colour radios start as opposites.
            final LCCheckBox showDialogBox = new LCCheckBox(languageManager.getText("comp.prefs.showalwaysprintdialog"), properties.getBoolean("PRINT_SHOW_BEFORE_PRINT"));
            final LCCheckBox shrinkToFitBox = new LCCheckBox(languageManager.getText("print.shrinkfit"), properties.getBoolean("PRINT_SHRINK_TO_FIT_PAGE"));

            final boolean printerFriendly = properties.getBoolean("PRINT_FRIENDLY_COLORS");
            ButtonGroup generalGroup = new ButtonGroup();
            final LCRadioButton printerColors = new LCRadioButton(languageManager.getText("print.printercolors"), printerFriendly);
            final LCRadioButton screenColors = new LCRadioButton(languageManager.getText("print.screencolors"), !printerFriendly);
            generalGroup.add(printerColors);
            generalGroup.add(screenColors);

            int y = 0;
            printSettingsPanel.addComponentRowAligned(null, new Component[] {
                    showDialogBox
            }, 0, y, 1, 1, 0);

            printSettingsPanel.addComponentRowAligned(null, new Component[] {
                    Box.createRigidArea(new Dimension(1, 5))
            }, 0, ++y, 1, 1, 0);

            printSettingsPanel.addComponentRowAligned(null, new Component[] {
                    shrinkToFitBox
            }, 0, ++y, 1, 1, 0);

            printSettingsPanel.addComponentRowAligned(null, new Component[] {
                    Box.createRigidArea(new Dimension(1, 5))
            }, 0, ++y, 1, 1, 0);

            printSettingsPanel.addComponentRowAligned(null, new Component[] {
                    printerColors
            }, 0, ++y, 1, 1, 0);

            printSettingsPanel.addComponentRowAligned(null, new Component[] {
                    screenColors
            }, 0, ++y, 1, 1, 0);

            addComponent("printshowdialog", showDialogBox);
            addComponent("printshrink", shrinkToFitBox);
            addComponent("printfriendly", printerColors);
            addComponent("printscreen", screenColors);
        }
        // The Black-Scholes page is built, registered, added and saved only with this permission;
        // onConfirm checks the same parameter.
        if (liveChartState.getBooleanParameter("PERMISSION_ALLOW_BLACK_SCHOLES")) {
            int y = 0;

            LCTextField yieldField = new LCTextField(10);
            yieldField.setHorizontalAlignment(JTextField.RIGHT);
            final BlackScholesModel defaultModel = BlackScholesModel.getDefaultModel();
            // Yield is shown as the default model's number converted to text.
            yieldField.setText(defaultModel.getYield() + "");

            // Both combos offer the model's allowed price fields; onConfirm casts the selections
            // back to ActiveField.
            LCComboBox optionFieldsCombo = new LCComboBox(BlackScholesModel.getAllowedPriceFields());
            optionFieldsCombo.setSelectedItem(defaultModel.getOptionImpVolPriceField());

            LCComboBox underlyingFieldsCombo = new LCComboBox(BlackScholesModel.getAllowedPriceFields());
            underlyingFieldsCombo.setSelectedItem(defaultModel.getUnderlyingImpVolPriceField());

            InterestRates defaultInterestRates = InterestRates.getDefaultInterestRates();
            InterestRates optionInterestRates = defaultModel.getOptionInterestRates();

            // Table showing the server default rates beside the user's option rates; onConfirm
            // reads back only getUserRates.
            final InterestRatesTable interestRatesTable = new InterestRatesTable(defaultInterestRates, optionInterestRates, languageManager.getText("comp.prefs.bsch.serverrate"), languageManager.getText("comp.prefs.bsch.userrate"));
            JScrollPane ratesScrollPane = new LCScrollPane(interestRatesTable);
            Color seriesListBackgroundColor = properties.getColorOrDefault("UI_DIALOG_BG");
            ratesScrollPane.setBackground(seriesListBackgroundColor);
            ratesScrollPane.getViewport().setBackground(seriesListBackgroundColor);
            ratesScrollPane.setPreferredSize(new Dimension(300, 100));

            // Starts from whether the option rates already override the defaults.
            final LCCheckBox overrideRatesCheckBox = new LCCheckBox(languageManager.getText("comp.prefs.bsch.osv"), optionInterestRates.getOverrideRates());
            // Passes the current selection to the table on each change event of the checkbox,
            // including events that leave the selection as it was.
            overrideRatesCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    interestRatesTable.setOverrideDefaultRates(overrideRatesCheckBox.isSelected());
                }
            });

            final LCCheckBox cbVolPercent = new LCCheckBox(languageManager.getText("comp.prefs.bsch.volpercent"), defaultModel.isVolatilityInPercent());
            final LCCheckBox cbGreeksInTics = new LCCheckBox(languageManager.getText("comp.prefs.bsch.greeksintics"), defaultModel.isGreeksDisplayedInTics());

            blackScholesPanel.addComponentRow(null, new Component[] {
                    new LCLabel(languageManager.getText("comp.prefs.bsch") + ":")
            }, 0, y, 1, 1);

            blackScholesPanel.addLabelRow(null, new Component[] {
                    new LCLabel("      " + languageManager.getText("comp.prefs.bsch.opr") + ":"),
                    optionFieldsCombo
            }, 0, ++y, 1, 1, true);

            blackScholesPanel.addLabelRow(null, new Component[] {
                    new LCLabel("      " + languageManager.getText("comp.prefs.bsch.upr") + ":"),
                    underlyingFieldsCombo
            }, 0, ++y, 1, 1, true);

            blackScholesPanel.addLabelRow(null, new Component[] {
                    new LCLabel("      " + languageManager.getText("comp.prefs.bsch.yield") + ":"),
                    yieldField
            }, 0, ++y, 1, 1, true);

            blackScholesPanel.addComponentRow(null, new Component[] {
                    Box.createRigidArea(new Dimension(1, 5))
            }, 0, ++y, 1, 1);

            blackScholesPanel.addLabelRow(null, new Component[] {
                    new LCLabel("      " + languageManager.getText("comp.prefs.bsch.intrates") + ":")
            }, 0, ++y, 1, 1, true);

            blackScholesPanel.addComponentRow(null, new Component[] {
                    new LCLabel("      "),
                    ratesScrollPane
            }, 0, ++y, 1, 1);

            blackScholesPanel.addComponentRow(null, new Component[] {
                    new LCLabel("      "),
                    overrideRatesCheckBox
            }, 0, ++y, 1, 1);

            blackScholesPanel.addComponentRow(null, new Component[] {
                    Box.createRigidArea(new Dimension(1, 5))
            }, 0, ++y, 1, 1);

            blackScholesPanel.addComponentRow(null, new Component[] {
                    new LCLabel("      "),
                    cbVolPercent
            }, 0, ++y, 1, 1);

            blackScholesPanel.addComponentRow(null, new Component[] {
                    new LCLabel("      "),
                    cbGreeksInTics
            }, 0, ++y, 1, 1);

            addComponent("yield", yieldField);
            addComponent("optionfields", optionFieldsCombo);
            addComponent("underfields", underlyingFieldsCombo);
            addComponent("interestrates", interestRatesTable);
            addComponent("volpercent", cbVolPercent);
            addComponent("greeksintics", cbGreeksInTics);
        }

        {
            // The panel receives the current shortcuts, and onConfirm hands its list back to the
            // manager.
            expressionShortcutsPanel.setExpressionShortcuts(ExpressionShortcutsManager.getInstance().getExpressionShortcuts());
            addComponent("expressionShortcutsPanel", expressionShortcutsPanel);
        }

        // Pages are added in display order. Workspace and Black-Scholes are conditional, matching
        // the conditions under which their controls were laid out.
        pageCards.addPage(SettingPage.APP_STARTEXIT, languageManager.getText("comp.prefs.page.appstartexit"), genPanel, false);
        pageCards.addPage(SettingPage.CONNECTION, languageManager.getText("comp.prefs.page.connection"), conPanel, false);
        pageCards.addPage(SettingPage.TIMEZONE, languageManager.getText("comp.prefs.page.timezone"), tmzPanel, false);
        if (multipageWorkspace) {
            pageCards.addPage(SettingPage.WORKSPACE, languageManager.getText("comp.prefs.page.workspace"), wksPanel, false);
        }
        pageCards.addPage(SettingPage.ALERT, languageManager.getText("comp.alert.alertprops"), altPanel, false);
        pageCards.addPage(SettingPage.HOTKEYS, languageManager.getText("comp.prefs.page.hotkeys"), hotKeysPanel, false);
        pageCards.addPage(SettingPage.APPEARANCE, languageManager.getString("appearance"), viewsPanel, false);
        pageCards.addPage(SettingPage.SYMBOLEXT, languageManager.getText("comp.prefs.page.symext"), symbolExtPanel, false);
        pageCards.addPage(SettingPage.PRINTING, languageManager.getText("comp.prefs.page.printing"), printSettingsPanel, false);
        if (liveChartState.getBooleanParameter("PERMISSION_ALLOW_BLACK_SCHOLES")) {
            pageCards.addPage(SettingPage.BLACKSCHOLES, languageManager.getText("comp.prefs.bsch"), blackScholesPanel, false);
        }

        pageCards.addPage(SettingPage.EXPRESSIONSHORTCUTS, languageManager.getText("comp.exprshortcuts.title"), expressionShortcutsPanel, false);

        cp.add(pageCards, BorderLayout.CENTER);

        // OK and Cancel buttons come from the base dialog.
        JPanel buttonsPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttonsPanel.add(createOkButton());
        buttonsPanel.add(createCancelButton());
        cp.add(buttonsPanel, BorderLayout.SOUTH);

        // Clearing first makes sure that selecting index 0 fires a selection event even if it was
        // already selected. That event fills the description, key and gesture lists and calls
        // updateControlStates, which needs every key registered above.
        commandList.clearSelection();
        if (commandList.getModelSize() > 0) {
            commandList.setSelectedIndex(0);
        }

        pack();
    }

    //-----------------------------------------------------------------------------
    // Events

    @Override
    protected final void onConfirm() {
        // Writes every page back. Settings go to LCProperties as strings or colours, or to
        // LiveChartState, the applet, HotkeyManager, SymbolExtensionManager, the Black-Scholes
        // default model and the expression shortcuts manager. Hotkey and gesture edits are not
        // copied here, since they are already in the templates.
        LiveChartState state = liveChartState;
        LCProperties prop = state.getProperties();
        // Always is the default 0; never gives 1 and save gives 2, the codes setVisible maps back.
        int appExitPrompt = 0;
        if (getBooleanValue("prompt_never")) {
            appExitPrompt = 1;
        }
        else if (getBooleanValue("prompt_auto")) {
            appExitPrompt = 2;
        }
        prop.setString("APP_EXIT_PROMPT", String.valueOf(appExitPrompt));

        if (state.hasBackendSessionTimeout()) {
            // Starts at 0, so save is also the result when neither radio is selected.
            int inactiveExitSave = 0;
            if (getBooleanValue("inactive_save")) {
                inactiveExitSave = 0;
            }
            else if (getBooleanValue("inactive_discard")) {
                inactiveExitSave = 1;
            }
            prop.setString("APP_INACTVE_EXIT_SAVE", String.valueOf(inactiveExitSave));
        }

        // Inside is 0 unless separate (2) or empty-then-outside (1) is selected.
        int windowPlace = 0;
        if (getBooleanValue("outside_window")) {
            windowPlace = 2;
        }
        else if (getBooleanValue("empty_then_outside_window")) {
            windowPlace = 1;
        }
        prop.setString("WINDOW_OPEN_PLACE", String.valueOf(windowPlace));
        // Boolean choices are stored as true or false strings.
        prop.setString("STARTUP_ON_FIRST_PAGE", String.valueOf(getBooleanValue("first_page")));
        prop.setString("SAVE_SHARED_SYM_LIST_WITH_WS", String.valueOf(getBooleanValue("shared_save_with_ws")));
        prop.setString("REUSE_EXTERNAL_WINDOW", String.valueOf(getBooleanValue("reuse_external_window")));
        prop.setString("SAVE_SYMBOL_AS_DEFAULT", String.valueOf(getBooleanValue("save_sym_as_default")));
        prop.setString("USE_SYMBOL_AUTOCOMPLETE", String.valueOf(getBooleanValue("symautoon")));
        prop.setString("HIDE_INACTIVE_SCROLL_BARS", String.valueOf(getBooleanValue("scrollbarautohide")));

        state.setPageLinking(getBooleanValue("page_linking_on"));

        // Hiding here runs the setVisible(false) path. The current page is saved, openInstance is
        // cleared, and the hotkey manager is enabled and its backup cleared, so the remaining
        // steps run with the dialog closed.
        setVisible(false);

        int ti;
        if (getBooleanValue("timezone_local")) {
            ti = 0;
        }
        else if (getBooleanValue("timezone_exch")) {
            ti = 1;
        }
        else {
            ti = 2;
        }
        state.setTimeZone(ti);

        // The selected radio gives its connection code; auto falls back to the
        // DEFAULT_AUTO_CONNECT parameter.
        int connectionType;
        if (getBooleanValue("conn_2812")) {
            connectionType = 0;
        }
        else if (getBooleanValue("conn_80")) {
            connectionType = 1;
        }
        else if (getBooleanValue("conn_443")) {
            connectionType = 3;
        }
        else if (getBooleanValue("conn_http_tunnel")) {
            connectionType = 2;
        }
        else if (getBooleanValue("conn_bcast")) {
            connectionType = 4;
        }
        else {
            String defaultAutoCon = state.getParameter("DEFAULT_AUTO_CONNECT");
            // A missing or non-numeric parameter leaves -1: abc gives -1 while 3 gives 3. A code
            // of -1 shows the auto radio the next time the dialog opens, through setVisible's
            // default case.
            int defaultAutoConInt = -1;
            try {
                defaultAutoConInt = Integer.parseInt(defaultAutoCon);
            }
            catch (Exception e) { /**/
            }

            connectionType = defaultAutoConInt;
        }
        state.setConnectionType(connectionType);

        // alerts
        prop.setString("ALERT_MESSAGE_BOX", String.valueOf(getBooleanValue("alertwindow")));
        prop.setString("ALERT_SOUND", String.valueOf(getBooleanValue("alertsound")));
        prop.setString("ALERT_SOUND_NAME", (String)getComboBox("alertsoundname").getSelectedItem());

        // The tray keys exist only on Windows. The tray icon is shown or hidden at once when a
        // tray manager exists.
        if (getCheckBox("alerttray") != null) {
            boolean alertTrayIcon = getBooleanValue("alerttray");
            prop.setString("ALERT_TRAY_ICON", String.valueOf(alertTrayIcon));
            prop.setString("ALERT_TRAY_BALOON", String.valueOf(getBooleanValue("alerttraybaloon")));

            if (TrayIconManager.getInstance() != null) {
                TrayIconManager.getInstance().setVisible(alertTrayIcon);
            }
        }

        ColorPicker cp = getColorPicker("alertabovecolor");
        prop.setColor("ALERT_COLOR_ABOVE", cp.getColor());
        cp = getColorPicker("alertbelowcolor");
        prop.setColor("ALERT_COLOR_BELOW", cp.getColor());
        cp = getColorPicker("alertnewscolor");
        prop.setColor("ALERT_COLOR_NEWS", cp.getColor());
        prop.setString("ALERT_SAVE_LOGS_LOCALLY", String.valueOf(getBooleanValue("alertlog")));
        prop.setString("ALERT_AUTOREACTIVATE_NEWS", String.valueOf(getBooleanValue("alertnewsautoreactivate")));

        // Repaints all pads and any open alerts organizer so the new alert colours take effect.
        padContainer.repaintAll();
        OrganizeAlertsFrame usual = OrganizeAlertsFrame.getOpenInstance();
        if (usual != null) {
            usual.repaint();
        }

        // lcApplet is simply applet; every applet-only step below sits under its null test.
        MonsoonApplet lcApplet;
        if (applet != null) {
            lcApplet = applet;
        }
        else {
            lcApplet = null;
        }
        if (lcApplet != null) {
            // apply selected theme/font
            final MonsoonThemes.MonsoonTheme themeSelected = (MonsoonThemes.MonsoonTheme)getComboBox("themes").getSelectedItem();
            final String themeInEffect = state.getParameter("themefile");
            // The theme is applied again only when the chosen file differs from the themefile
            // parameter; font size follows the same rule with fontsizefile.
            if (themeSelected != null && !themeSelected.getFileName().equals(themeInEffect)) {
                lcApplet.applyThemeFromFile(themeSelected);
            }
            final String fontSizeInEffect = state.getParameter("fontsizefile");
            final MonsoonFontSize fontSizeSelected = (MonsoonFontSize)getComboBox("fontsizes").getSelectedItem();
            if (fontSizeSelected != null && !fontSizeSelected.getFileName().equals(fontSizeInEffect)) {
                lcApplet.applyFontSizeFromFile(fontSizeSelected);
            }

            // toolbars
            final MonsoonToolbarPanel toolbarPanel = lcApplet.getToolbarPanel();

            if (toolbarPanel != null) {

                // A new property set gets visible, plus compressed and showicons where those
                // options exist, and is then passed to the toolbar through setProperties.
                LCSessionProperties toolbarProps = new LCSessionProperties();

                if (toolbarPanel.canClose()) {
                    toolbarProps.setBoolean("compressed", getComboBox("toolbar").getSelectedIndex() == 1);
                }

                // Visibility is applied directly through showToolbar as well as stored as the
                // visible property.
                final boolean toolbarVisible = getCheckBox("toolbarvisible").isSelected();

                toolbarProps.setBoolean("visible", toolbarVisible);
                lcApplet.showToolbar(toolbarVisible);

                if (toolbarPanel.isModified()) {
                    // Icons are read only when the toolbar reports itself modified, the same
                    // condition setVisible uses.
                    boolean showIcons = getCheckBox("toolbaricons").isSelected();
                    toolbarProps.setBoolean("showicons", showIcons);
                }

                toolbarPanel.setProperties(toolbarProps);
            }

            LCWorkspaceManager wm = lcApplet.getWorkspaceManager();
            // Tab preview and tab location apply only on a multi-page workspace. The location
            // index is 0 for top and 1 for bottom, and is both stored and applied.
            if (wm != null && wm.isMultiPage()) {
                boolean showTabPreview = getBooleanValue("wtabprev");
                wm.getTabbedPane().setPageTooltipsVisible(showTabPreview);
                prop.setString("WRKSPC_TAB_PREV", String.valueOf(showTabPreview));

                if (wm.isTabOrientationEnabled()) {
                    int tabPlacement = getComboBox("wtablocation").getSelectedIndex();
                    prop.setString("WRKSPC_TAB_LOCATION", String.valueOf(tabPlacement));

                    wm.setTabbedPaneOrientation(tabPlacement);
                }
            }

            // font size component
            final FontSizeComponent fontSizeComponent = lcApplet.getFontSizeComponent();
            // The shown state follows the checkbox whenever the component is available, the same
            // test that created the checkbox.
            if (fontSizeComponent != null && fontSizeComponent.isAvailable()) {
                fontSizeComponent.setShown(getCheckBox("fontsizescomponent").isSelected());
            }

        }

        // Written whether or not an applet exists.
        prop.setString("MENU_GROUP_PADS", String.valueOf(getBooleanValue("menugrouppads")));

        // refresh menu bar hotkeys
        if (lcApplet != null) {
            // The menu bar's hotkey labels are refreshed from the current templates.
            lcApplet.updateMenuBarHotkeys();
        }

        // apply gestures settings
        hotkeyManager.setEnableGestures(getBooleanValue("enablegestures"));

        // apply symbol extensions settings
        SymbolExtensionManager.getInstance().setApplyOnInsertAndPaste(getCheckBox("extapplycbox").isSelected());

        // apply printing settings
        prop.setString("PRINT_SHOW_BEFORE_PRINT", String.valueOf(getBooleanValue("printshowdialog")));
        prop.setString("PRINT_SHRINK_TO_FIT_PAGE", String.valueOf(getBooleanValue("printshrink")));
        prop.setString("PRINT_FRIENDLY_COLORS", String.valueOf(getBooleanValue("printfriendly")));

        // The edited values go into a new model, which copyFrom writes into the shared default
        // model. The percent and tics flags are set on the default model afterwards, so copyFrom
        // cannot replace them.
        if (liveChartState.getBooleanParameter("PERMISSION_ALLOW_BLACK_SCHOLES")) {
            // apply black scholes settings
            BlackScholesModel changedModel = new BlackScholesModel();
            JTextField yieldField = getTextField("yield");
            // Unparseable text falls back to a new model's own yield: abc yields that default, not
            // the value shown when the dialog opened.
            changedModel.setYield(CommonUtils.toDouble(yieldField.getText(), changedModel.getYield()));
            changedModel.setOptionImpVolPriceField((ActiveField)getComboBox("optionfields").getSelectedItem());
            changedModel.setUnderlyingImpVolPriceField((ActiveField)getComboBox("underfields").getSelectedItem());
            InterestRatesTable interestRatesTable = (InterestRatesTable)getComponent("interestrates");
            changedModel.setOptionInterestRates(interestRatesTable.getUserRates());

            BlackScholesModel defaultBlackScholesModel = BlackScholesModel.getDefaultModel();
            defaultBlackScholesModel.copyFrom(changedModel);
            defaultBlackScholesModel.setVolatilityInPercent(getCheckBox("volpercent").isSelected());
            defaultBlackScholesModel.setGreeksDisplayedInTics(getCheckBox("greeksintics").isSelected());
        }

        // The panel's current list replaces the manager's shortcuts.
        ExpressionShortcutsPanel expressionShortcutsPanel = (ExpressionShortcutsPanel)getComponent("expressionShortcutsPanel");
        List expressionShortcutsList = expressionShortcutsPanel.getExpressionShortcuts();
        ExpressionShortcutsManager expressionShortcutsManager = ExpressionShortcutsManager.getInstance();
        expressionShortcutsManager.setExpressionShortcuts(expressionShortcutsList);

        // The lang combo exists only with several locales. The active locale changes only when a
        // different one is chosen, and showWithLocaleCheck then reloads the session.
        Locale[] allLocales = liveChartState.getAvailableLocales();
        if (allLocales.length > 1) {
            // Apply selected language
            Pair languageSelected = (Pair)getComboBox("lang").getSelectedItem();
            if (languageSelected != null && !((Locale)languageSelected.getA()).equals(liveChartState.getActiveLocale())) {
                liveChartState.setActiveLocale(((Locale)languageSelected.getA()).toString());
            }
        }
    }

    @Override
    protected final void onCancel() {
        // Both backups are restored before the dialog closes, undoing template edits since the
        // last backup and extension group edits since construction.
        hotkeyManager.restore();
        SymbolExtensionManager.getInstance().restoreGroups();

        super.onCancel();
    }

    //-----------------------------------------------------------------------------
    // Show / hide

    @Override
    public final void setVisible(boolean visible) {
        // Showing loads current values into the start/exit, connection, time zone, workspace,
        // appearance and toolbar controls. Alert, print, Black-Scholes and hotkey controls keep
        // what the constructor set or what was last edited in this dialog.
        if (visible) {
            pageCards.selectPage(savedPage);

            MonsoonSettingsDialog prefs = this;

            // 1 selects never, 2 selects save, and any other value, including 0, selects always.
            int appExitPrompt = prefs.properties.getInt("APP_EXIT_PROMPT");
            if (appExitPrompt == 1) {
                prefs.getRadioButton("prompt_never").setSelected(true);
            }
            else if (appExitPrompt == 2) {
                prefs.getRadioButton("prompt_auto").setSelected(true);
            }
            else {
                prefs.getRadioButton("prompt_always").setSelected(true);
            }

            if (LiveChartState.getInstance().hasBackendSessionTimeout()) {
                int inactiveExitSave = prefs.properties.getInt("APP_INACTVE_EXIT_SAVE");
                // 0 selects save and 1 selects discard.
                prefs.getRadioButton("inactive_save").setSelected(inactiveExitSave == 0);
                prefs.getRadioButton("inactive_discard").setSelected(inactiveExitSave == 1);
            }

            // Time zone and connection come from LiveChartState rather than from properties.
            switch (prefs.liveChartState.getTimeZone()) {
                case 0:
                    prefs.getRadioButton("timezone_local").setSelected(true);
                    break;
                case 1:
                    prefs.getRadioButton("timezone_exch").setSelected(true);
                    break;
                default:
                    prefs.getRadioButton("timezone_gmt").setSelected(true);
                    break;
            }

            // Codes 0 to 4 select their radio. Any other value, such as the -1 written when
            // DEFAULT_AUTO_CONNECT is unusable, selects auto.
            switch (prefs.liveChartState.getConnectionType()) {
                case 0:
                    prefs.getRadioButton("conn_2812").setSelected(true);
                    break;
                case 1:
                    prefs.getRadioButton("conn_80").setSelected(true);
                    break;
                case 2:
                    prefs.getRadioButton("conn_http_tunnel").setSelected(true);
                    break;
                case 3:
                    prefs.getRadioButton("conn_443").setSelected(true);
                    break;
                case 4:
                    prefs.getRadioButton("conn_bcast").setSelected(true);
                    break;
                default:
                    prefs.getRadioButton("conn_auto").setSelected(true);
            }

            // 0 is inside, 1 is empty-then-outside, and any other value is separate.
            int windowPlace = prefs.liveChartState.getProperties().getInt("WINDOW_OPEN_PLACE");
            if (windowPlace == 0) {
                prefs.getRadioButton("inside_window").setSelected(true);
            }
            else if (windowPlace == 1) {
                prefs.getRadioButton("empty_then_outside_window").setSelected(true);
            }
            else {
                prefs.getRadioButton("outside_window").setSelected(true);
            }

            boolean firstPage = prefs.liveChartState.getProperties().getBoolean("STARTUP_ON_FIRST_PAGE");
            if (firstPage)
                prefs.getRadioButton("first_page").setSelected(true);
            else
                prefs.getRadioButton("last_used_page").setSelected(true);

            // Loaded even when the shared-symlist row is hidden, since its checkbox is always
            // registered.
            JCheckBox sharedSym;
            sharedSym = prefs.getCheckBox("shared_save_with_ws");
            sharedSym.setSelected(prefs.liveChartState.getProperties().getBoolean("SAVE_SHARED_SYM_LIST_WITH_WS"));

            boolean pageLinking = prefs.liveChartState.isPageLinking();
            if (pageLinking)
                prefs.getRadioButton("page_linking_on").setSelected(true);
            else
                prefs.getRadioButton("page_linking_off").setSelected(true);

            prefs.liveChartState.getLcPadContainer();
            // Toolbar and font-size component controls exist only with an applet, and each lookup
            // repeats the condition under which the constructor registered it.
            if (prefs.applet != null) {

                // toolbar
                final MonsoonToolbarPanel toolbarPanel = prefs.applet.getToolbarPanel();
                // The compact choice shows index 1 when the compressed property is true. An absent
                // compressed key counts as expanded, and an absent showicons key counts as shown.
                if (toolbarPanel != null) {
                    final LCSessionProperties sessionProperties = toolbarPanel.getProperties();
                    if (toolbarPanel.canClose()) {
                        boolean isCompact = sessionProperties.getBoolean("compressed", false);
                        prefs.getComboBox("toolbar").setSelectedIndex(isCompact ? 1 : 0);
                    }

                    JCheckBox toolbarCheckBox = prefs.getCheckBox("toolbarvisible");
                    toolbarCheckBox.setSelected(toolbarPanel.isVisible());

                    if (toolbarPanel.isModified()) {
                        boolean isToolbarIcons = sessionProperties.getBoolean("showicons", true);
                        JCheckBox toolbarIconsCheckBox = prefs.getCheckBox("toolbaricons");
                        toolbarIconsCheckBox.setSelected(isToolbarIcons);
                    }
                }

                final FontSizeComponent fontSizeComponent = prefs.applet.getFontSizeComponent();

                if (fontSizeComponent != null && fontSizeComponent.isAvailable()) {
                    JCheckBox fontSizeComp = prefs.getCheckBox("fontsizescomponent");
                    fontSizeComp.setSelected(fontSizeComponent.isVisible());
                }
            }

            // Workspace tab page properties
            boolean wtp = prefs.properties.getBoolean("WRKSPC_TAB_PREV");
            // These keys are registered unconditionally in the constructor, so they are set even
            // when their rows are hidden.
            JCheckBox tabPreviewCheckBox = prefs.getCheckBox("wtabprev");
            tabPreviewCheckBox.setSelected(wtp);

            int wrspaceTabLoc = prefs.properties.getInt("WRKSPC_TAB_LOCATION");
            // The stored index selects top for 0 and bottom for 1.
            prefs.getComboBox("wtablocation").setSelectedIndex(wrspaceTabLoc);

            // group pads
            boolean padGroup = prefs.properties.getBoolean("MENU_GROUP_PADS");
            JCheckBox padGroupCheckBox = prefs.getCheckBox("menugrouppads");
            padGroupCheckBox.setSelected(padGroup);

            // hide inactive scrollbars
            boolean hisb = prefs.properties.getBoolean("HIDE_INACTIVE_SCROLL_BARS");
            JCheckBox hisbCheckBox = prefs.getCheckBox("scrollbarautohide");
            hisbCheckBox.setSelected(hisb);

            // auto completion
            boolean sa = prefs.properties.getBoolean("USE_SYMBOL_AUTOCOMPLETE");
            // Both radios are set explicitly from the single stored flag.
            prefs.getRadioButton("symautoon").setSelected(sa);
            prefs.getRadioButton("symautooff").setSelected(!sa);

            JCheckBox reuseExternalCheckBox = prefs.getCheckBox("reuse_external_window");
            reuseExternalCheckBox.setSelected(prefs.liveChartState.getProperties().getBoolean("REUSE_EXTERNAL_WINDOW"));

            JCheckBox lsaddCheckBox = prefs.getCheckBox("save_sym_as_default");
            lsaddCheckBox.setSelected(prefs.liveChartState.getProperties().getBoolean("SAVE_SYMBOL_AS_DEFAULT"));

            // adjust the state of controls
            prefs.updateControlStates();

            // Centred on the main component and recorded as the open instance.
            GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
            MonsoonSettingsDialog.openInstance = this;
        }
        else {
            // Re-enables the hotkey manager, which showWithLocaleCheck disables before showing,
            // and remembers the current page for the next opening.
            hotkeyManager.setEnabled(true);

            savedPage = pageCards.getSelectedPageId();
            MonsoonSettingsDialog.openInstance = null;
        }

        // clearBackup runs after the base call returns, whether the dialog is being shown or
        // hidden.
        super.setVisible(visible);

        hotkeyManager.clearBackup();
    }

    //-----------------------------------------------------------------------------
    // Methods

    /**
     * The "enable gestures" choice shown in the dialog, applied or not yet.
     */
    public final boolean isGesturesEnabled() {
        return getBooleanValue("enablegestures");
    }

    /**
     * Shows the dialog with the hotkey manager disabled. After setVisible(true) returns, it
     * compares the active locale with the LanguageManager's locale string. When they differ and an
     * applet exists, the workspace session is saved and loaded back with a flag that forces the
     * workspace language.
     */
    public final void showWithLocaleCheck() {
        hotkeyManager.setEnabled(false);
        setVisible(true);
        if (!liveChartState.getActiveLocale().toString().equals(LanguageManager.getInstance().getLocaleString()) && applet != null) {
            // language was changed: reload the workspace session so it takes effect
            LCSessionProperties workspaceSession = applet.saveSession();
            if (workspaceSession != null) {
                workspaceSession.setBoolean("_internal.forceworkspacelang", true);
                applet.loadSession(workspaceSession);
            }
        }
    }

    /**
     * Shows which action the typed gesture is bound to in the active template, with its category
     * in the tooltip, or a bracketed not-assigned marker. An invalid gesture leaves the assigned
     * field as it was. Control states are recomputed either way.
     */
    private void updateGestureAssignField() {
        final JTextField gestureField = (JTextField)getComponent("gesture");
        final JTextField assignedGestureField = (JTextField)getComponent("gestureassigfield");
        MouseGesture gesture = new MouseGesture(gestureField.getText());
        if (gesture.isValid()) {
            HotkeyTemplate template = hotkeyManager.getActiveTemplate();
            ActionInfo ai = template.getActionForGesture(gesture);
            if (ai != null) {
                String actionName = ai.getDisplayedName();
                assignedGestureField.setText(actionName);
                String category = ActionManager.getInstance().getCategoryLabel(ai.getCategoryId());
                String toolTip = category + ": " + actionName;
                assignedGestureField.setToolTipText(toolTip);
            }
            else {
                String msg = "[" + languageManager.getText("common.notassigned") + "]";
                assignedGestureField.setText(msg);
                assignedGestureField.setToolTipText(msg);
            }
        }
        updateControlStates();
    }

    /**
     * Recomputes enabled flags from current control values. The reuse-window box, the sound combo
     * and test button, and the gesture list, field and labels are looked up without null checks,
     * so this must run only after the constructor has registered them. Toolbar, tray, hotkey and
     * extension controls are optional and checked first.
     */
    private void updateControlStates() {
        if (getCheckBox("toolbarvisible") != null) {
            boolean toolbarVisible = getBooleanValue("toolbarvisible");

            Component toolbarCombo = getComboBox("toolbar");
            if (toolbarCombo != null) {
                toolbarCombo.setEnabled(toolbarVisible);
            }

            final Component toolbarIcons = getCheckBox("toolbaricons");
            if (toolbarIcons != null) {
                toolbarIcons.setEnabled(toolbarVisible);
            }
        }

        // Reuse of an external window is enabled unless new windows open inside.
        getCheckBox("reuse_external_window").setEnabled(!getRadioButton("inside_window").isSelected());

        Component trayIconBox = getComponent("alerttray");
        JCheckBox trayBaloonCheckBox;
        if (trayIconBox != null && (trayBaloonCheckBox = getCheckBox("alerttraybaloon")) != null) {
            boolean trayEnabled = getBooleanValue("alerttray");
            trayBaloonCheckBox.setEnabled(trayEnabled);
        }

        // The sound combo and the test button follow the sound checkbox.
        final boolean soundEnabled = getBooleanValue("alertsound");
        Component soundName = getComponent("alertsoundname");
        soundName.setEnabled(soundEnabled);

        Component soundTest = getComponent("alertsoundtest");
        soundTest.setEnabled(soundEnabled);

        // Selected command, or null; both assign buttons need one.
        final JList list = getList("hotkeycommlist");
        ActionInfo ai = null;
        if (list != null) {
            ai = (ActionInfo)list.getSelectedValue();
        }

        Component comp = getComponent("hotkeydelbutt");
        if (comp != null) {
            JComboBox cmb;
            // Delete is disabled while the default template is selected.
            if ((cmb = getComboBox("hotlisttplcombo")) != null) {
                comp.setEnabled(cmb.getSelectedItem() != hotkeyManager.getDefaultTemplate());
            }
            else {
                comp.setEnabled(false);
            }
        }

        comp = getComponent("hotkeyassignbutt");
        if (comp != null) {
            // Assigning a key needs a valid pending key and a selected command.
            comp.setEnabled(pendingHotkey != null && pendingHotkey.isHotkeyValid() && ai != null);
        }

        comp = getComponent("hotkeyremovebutt");
        if (comp != null) {
            // Removing a key needs a selected hotkey.
            LCList hotkeyList = (LCList)getList("hotkeylist");
            if (hotkeyList != null) {
                int hotkeyIdx = hotkeyList.getSelectedIndex();
                comp.setEnabled(hotkeyIdx >= 0);
            }
            else {
                comp.setEnabled(false);
            }
        }

        // With gestures disabled, the gesture list, field, labels and both gesture buttons are
        // disabled, but existing assignments stay in the template.
        boolean gesturesActive = getBooleanValue("enablegestures");
        getComponent("gesturelist").setEnabled(gesturesActive);
        getComponent("gesture").setEnabled(gesturesActive);
        getComponent("assgestlabel").setEnabled(gesturesActive);
        getComponent("newgestlabel").setEnabled(gesturesActive);
        getComponent("gestasslabel").setEnabled(gesturesActive);

        comp = getComponent("gestureassignbutt");
        if (comp != null) {
            // The gesture text is read through getComponentValue and parsed again on every call.
            String gestureString = (String)getComponentValue("gesture");
            MouseGesture gesture = new MouseGesture(gestureString);
            comp.setEnabled(gesturesActive && gesture.isValid() && ai != null);
        }

        comp = getComponent("gestureremovebutt");
        if (comp != null) {
            LCList gestureList = (LCList)getList("gesturelist");
            if (gestureList != null) {
                int gestureIdx = gestureList.getSelectedIndex();
                comp.setEnabled(gesturesActive && gestureIdx >= 0);
            }
            else {
                comp.setEnabled(gesturesActive);
            }
        }

        comp = getComponent("hotkeyapplybutt");
        if (comp != null) {
            // Apply is enabled only while template edits made since the last backup are pending.
            comp.setEnabled(!hotkeysApplied);
        }

        final SymbolExtensionManager symbolExtensionManager = SymbolExtensionManager.getInstance();

        final SymbolExtensionGroup activeExtensionGroup = symbolExtensionManager.getActiveExtensionGroup();

        final LCList extensionList1 = (LCList)getList("extlist");
        final JTextField extField1 = getTextField("extfield");
        final JTextField extDescField1 = getTextField("extdescfield");
        final Component addButton1 = getComponent("extaddbutt");

        // Example: with three extensions and index 2 selected, up and delete are enabled and down
        // is not; with no selection all three are disabled.
        if (extensionList1 != null) {
            int extensionIndex = extensionList1.getSelectedIndex();
            boolean extensionSelected = extensionIndex >= 0;

            final Component upButton = getComponent("extupbutt");
            final Component downButton = getComponent("extdownbutt");
            final Component delButton = getComponent("extdelbutt");
            final Component changeButton1 = getComponent("extchangebutt");

            if (upButton != null) {
                upButton.setEnabled(extensionSelected && extensionIndex > 0);
            }
            if (downButton != null) {
                downButton.setEnabled(extensionSelected && extensionIndex < extensionList1.getModelSize() - 1);
            }
            if (delButton != null) {
                delButton.setEnabled(extensionSelected);
            }
            if (changeButton1 != null && extField1 != null && extDescField1 != null) {
                SymbolExtension symbolExtension = (SymbolExtension)extensionList1.getSelectedValue();
                // Change is enabled only when either field differs from the selected extension.
                // The comparison is exact, so changing only the letter case counts as a
                // difference.
                changeButton1.setEnabled(symbolExtension != null && (!extField1.getText().equals(symbolExtension.getExt()) || !extDescField1.getText().equals(symbolExtension.getDesc())));
            }
        }

        // With no active group the edit fields and the add button are disabled; add also needs a
        // non-empty extension.
        if (extField1 != null) {
            extField1.setEnabled(activeExtensionGroup != null);
        }
        if (extDescField1 != null) {
            extDescField1.setEnabled(activeExtensionGroup != null);
        }
        if (addButton1 != null) {
            addButton1.setEnabled(activeExtensionGroup != null && extField1 != null && !CommonUtils.isEmpty(extField1.getText()));
        }
    }

    /**
     * Shows the hotkeys of the command selected in the command list.
     */
    private void updateHotkeyList() {
        LCList commandList = (LCList)getList("hotkeycommlist");
        LCList hotkeyList = (LCList)getList("hotkeylist");
        HotkeyTemplate template = hotkeyManager.getActiveTemplate();
        if (commandList != null && hotkeyList != null) {
            Object val = commandList.getSelectedValue();
            // The list is cleared even when no command or template is available, so keys from a
            // previous command never stay visible.
            hotkeyList.clearItems();
            if (template != null && val instanceof ActionInfo) {
                hotkeyList.addItems(template.getHotkeys((ActionInfo)val));
            }
        }
        updateControlStates();
    }

    /**
     * Shows the mouse gestures of the command selected in the command list.
     */
    private void updateGestureList() {
        LCList commandList = (LCList)getList("hotkeycommlist");
        LCList gestureList = (LCList)getList("gesturelist");
        HotkeyTemplate template = hotkeyManager.getActiveTemplate();
        if (commandList != null && gestureList != null) {
            Object val = commandList.getSelectedValue();
            gestureList.clearItems();
            if (template != null && val instanceof ActionInfo) {
                gestureList.addItems(template.getGestures((ActionInfo)val));
            }
        }
        updateControlStates();
    }

    /**
     * Asks for a name in an input dialog, adds a new group with that name to the manager, and sets
     * it as the group picker's value.
     */
    void newExtensionGroup() {
        final LCDropDownButton extGroupsButton = (LCDropDownButton)getComponent("extgroups");
        new InputDialog(languageManager.getText("comp.prefs.newextgroup"), languageManager.getText("comp.prefs.newextgroup"), "", 15) {
            @Override
            protected void onTextEntered(String groupName) {
                SymbolExtensionGroup extensionGroup = new SymbolExtensionGroup(groupName);
                SymbolExtensionManager.getInstance().addGroup(extensionGroup);
                extGroupsButton.setValue(extensionGroup, true);
            }
        }.openDialog(this);
    }

    /**
     * Renames the active group in place and sets the same group again as the picker's value; does
     * nothing while no group is active.
     */
    void renameExtensionGroup() {
        final SymbolExtensionManager symbolExtensionManager = SymbolExtensionManager.getInstance();
        final SymbolExtensionGroup activeGroup = symbolExtensionManager.getActiveExtensionGroup();
        if (activeGroup != null) {
            String name = activeGroup.getName();
            final LCDropDownButton extGroupsButton = (LCDropDownButton)getComponent("extgroups");
            new InputDialog(languageManager.getText("comp.prefs.renameextgroup"), languageManager.getText("comp.prefs.renameextgroup"), name, 15) {
                @Override
                protected void onTextEntered(String groupName) {
                    activeGroup.setName(groupName);
                    extGroupsButton.setValue(activeGroup, true);
                }
            }.openDialog(this);
        }
    }

    /**
     * After confirmation, removes the active group and sets the picker to its first value, the
     * none label that getAvailableValues always puts first, which clears the active group.
     */
    void deleteExtensionGroup() {
        SymbolExtensionManager symbolExtensionManager = SymbolExtensionManager.getInstance();
        SymbolExtensionGroup activeGroup = symbolExtensionManager.getActiveExtensionGroup();
        if (activeGroup != null
                && GuiUtil.showQuestionDialog(this, languageManager.format3("comp.prefs.delextgroupquest", new Object[] {activeGroup.getName()}), false) == JOptionPane.YES_OPTION) {
            symbolExtensionManager.removeGroup(activeGroup);
            LCDropDownButton extGroupsButton = (LCDropDownButton)getComponent("extgroups");
            extGroupsButton.setValue(extGroupsButton.getAvailableValues().toArray()[0], true);
        }
    }

    /**
     * Returns false only while the hotkey capture field has focus, the field whose key listener
     * turns each press, Escape included, into a pending hotkey.
     */
    @Override
    public final boolean interceptEscape() {
        Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return comp != getComponent("hotkey");
    }

    /**
     * Returns false while the hotkey field or either extension field has focus; the extension
     * fields use Enter to add an entry.
     */
    @Override
    public final boolean interceptEnter() {
        Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return !(comp == getComponent("hotkey") || comp == getComponent("extfield") || comp == getComponent("extdescfield"));
    }

    //-----------------------------------------------------------------------------
    // Auditable implementation

    public final String getAuditableName() {
        // Fixed name identifying this dialog for auditing.
        return "prefs";
    }

    //-----------------------------------------------------------------------------
    // MouseGestureExecutorWindow implementation

    public final HighlightGlassPane getHighlightGlassPane() {
        // The constructor installs a HighlightGlassPane, so this returns it unless the glass pane
        // has since been replaced.
        Component comp = getGlassPane();
        if (comp instanceof HighlightGlassPane) {
            return (HighlightGlassPane)comp;
        }
        return null;
    }

    /**
     * Writes the given gesture into the gesture field as text and shows its current assignment, so
     * a gesture can be drawn instead of typed.
     */
    public final void doActionForMouseGesture(Component comp, MouseGesture gesture) {
        JTextField gestureField;
        Component gestureComponent = getComponent("gesture");
        if (gestureComponent instanceof JTextField) {
            gestureField = (JTextField)gestureComponent;
            gestureField.setText(gesture.toString());
            updateGestureAssignField();
        }
    }

    public final boolean isGestureTabActive() {
        // Reads the page through the static openInstance, so it needs the dialog to be showing.
        // Returns true only on the hotkeys page with gestures enabled in the dialog.
        Object selectedPageId = openInstance.pageCards.getSelectedPageId();
        return selectedPageId == SettingPage.HOTKEYS && getBooleanValue("enablegestures");
    }

    //-----------------------------------------------------------------------------
    // Inner classes

    public enum SettingPage {
        /**
         * Page ids for the card list and savedPage; a constructor argument opens the dialog on
         * that page.
         */
        APP_STARTEXIT,
        CONNECTION,
        TIMEZONE,
        WORKSPACE,
        ALERT,
        HOTKEYS,
        APPEARANCE,
        SYMBOLEXT,
        PRINTING,
        BLACKSCHOLES,
        EXPRESSIONSHORTCUTS
    }

}
