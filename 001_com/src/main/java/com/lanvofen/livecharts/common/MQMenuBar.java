/*
 * Builds the application's menu bar from the applet's pad catalogue, session properties,
 * permission parameters and theme and font-size lists, then keeps it current. The constructor adds
 * the top-level menus from left to right and registers items in several maps: pad items for icons,
 * tool, theme and font-size items for check state, and radio groups by name. Each menu and inner
 * menu gets a change listener that re-reads the applet, clipboard, undo manager, workspaces and
 * stored properties. It then sets the enabled state, labels and checks just before the items are
 * seen. applyNewTheme recolours the bar later and reloads the pad icons.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.FontSizeComponent;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadGroupInfo;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.dialogs.PrintableHtmlViewerDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.MonsoonClipboard;
import com.lanvofen.livecharts.runtime.RTDManager;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.undo.UndoManager;
import com.lanvofen.livecharts.runtime.undo.UndoableContext;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.JavaScriptTester;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.utils.PropertiesMonitor;
import com.lanvofen.livecharts.utils.ThemeGenerator;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MQMenuBar extends MonsoonMenuBar {
    /**
     * Applet the bar serves; the menu listeners read the clipboard, focused pad, workspaces,
     * toolbar and clock from it each time they run.
     */
    MonsoonApplet applet;
    /**
     * Font-size radio items keyed by font-size file name, so the current "fontsizefile" parameter
     * can select its item directly.
     */
    Map fontSizeItems = new HashMap();
    /**
     * Checkbox that toggles the font-size component; it stays null when the applet has no
     * available component, and the refresh code skips it then.
     */
    CheckboxMenuItem fontSizeComponentItem = null;
    /**
     * Pad items keyed by pad type and pad-group menus keyed by group id, kept only when pad icons
     * are enabled; applyNewTheme sets an icon on each entry.
     */
    private Map padMenuItems;
    /**
     * Check-state targets for setItemChecked: tool-holder items keyed by tool id, plus theme and
     * font-size radio items keyed by file name, all in one map, so an equal key replaces the
     * earlier item.
     */
    private Map toolItems = new HashMap();
    /**
     * One ButtonGroup per group name, created on first use by createRadioMenuItem, so items that
     * share a name are mutually exclusive.
     */
    private Map buttonGroups = new HashMap();

    /**
     * Menus are added to the bar in the order createMenu is called, so the order of the blocks
     * below is the left-to-right order on screen. The filler panel is added last.
     */
    public MQMenuBar(MonsoonApplet app) {
        setOpaque(false);
        applet = app;
        MonsoonToolbarPanel toolbar = app.getToolbarPanel();

        LiveChartState state = LiveChartState.getInstance();
        LCProperties props = state.getProperties();
        LCSessionProperties sessionProps = app.getDefaultSessionProperties();
        final MonsoonApplet theApplet = app;

        // Save permission defaults to allowed when the parameter is absent; it is handed to each
        // save or export item below.
        boolean permissionAllowSave = state.getBooleanParameterOrDefault("PERMISSION_ALLOW_SAVE", true);

        setBorder(new EmptyBorder(0, 0, 0, 0));

        MonsoonMenu fileMenu = createMenu(languageManager.getString("common.file"));
        // Must exist before the pad loop, which fills it.
        padMenuItems = new HashMap();

        MonsoonInnerMenu windowMenu = new MonsoonInnerMenu(this, languageManager.getString("comp.mmbar.newwindow"));
        Map padGroupsCache = new HashMap();
        // Icons are tracked only when "showpadicons" is true (the default); when it is false,
        // padMenuItems stays empty and applyNewTheme sets no pad icons.
        boolean padIconsEnabled = sessionProps.getBoolean("showpadicons", true);
        // Grouped pads go into a sub-menu per group id, created when the first pad of that group
        // is seen. Ungrouped pads go straight into the window menu, in the order the pad infos are
        // returned.
        for (Iterator iterator = app.getPadInfos(true).values().iterator(); iterator.hasNext();) {
            LCPadInfo padInfo = (LCPadInfo) iterator.next();
            String padType = padInfo.getType();
            boolean padSupportsInside = app.canAddInside(padType);
            boolean padSupportsDetached = app.canAddDetached(padType);
            String groupId = padInfo.getGroup();

            // A pad type that can be added neither inside nor detached gets no menu item at all.
            if (!padSupportsInside && !padSupportsDetached) {
                continue;
            }

            MonsoonNewPadMenuItem menuItem = new MonsoonNewPadMenuItem(padType, padInfo.getLabel(), app);

            if (padIconsEnabled) {
                padMenuItems.put(padType, menuItem);
            }

            if (!CommonUtils.isEmpty((Object) groupId)) {
                JMenu menuGroup = (JMenu) padGroupsCache.get(groupId);

                // The group label comes from the session sub-properties under "padgroup.<id>.", so
                // a group "x" reads keys starting with "padgroup.x.".
                if (menuGroup == null) {
                    LCPadGroupInfo groupInfo = new LCPadGroupInfo(groupId, sessionProps.getSubProperties("padgroup." + groupId + "."));
                    menuGroup = new MonsoonInnerMenu(this, groupInfo.getLabel());

                    if (padIconsEnabled) {
                        padMenuItems.put(groupId, menuGroup);
                    }

                    // The group menu takes the position of its first pad; later pads of the same
                    // group are only appended to it through the cache.
                    windowMenu.add(menuGroup);
                    padGroupsCache.put(groupId, menuGroup);
                }

                menuGroup.add(menuItem);
            } else {
                windowMenu.add(menuItem);
            }
        }

        // The window menu, with all its pads and groups, becomes the first entry of the first
        // menu.
        fileMenu.add(windowMenu);
        fileMenu.addSeparator();
        fileMenu.add(createMenuItem(ActionInfo.GENERAL_NEWPAGETMPL));
        fileMenu.add(createMenuItem(ActionInfo.GENERAL_NEWPAGE));
        fileMenu.add(createMenuItem(ActionInfo.GENERAL_SAVEWRKSPC, permissionAllowSave));
        fileMenu.add(createMenuItem(ActionInfo.GENERAL_LOADWRKSPC));
        fileMenu.addSeparator();
        fileMenu.add(createMenuItem(ActionInfo.GENERAL_EXPORTWRKSPC, permissionAllowSave));
        fileMenu.add(createMenuItem(ActionInfo.GENERAL_IMPORTWRKSPC));
        fileMenu.addSeparator();
        fileMenu.add(createMenuItem(ActionInfo.GENERAL_EXPORTPAGE, permissionAllowSave));
        fileMenu.add(createMenuItem(ActionInfo.GENERAL_IMPORTPAGE));
        fileMenu.add(createMenuItem(ActionInfo.GENERAL_PRINTPAGE));
        fileMenu.addSeparator();
        fileMenu.add(createMenuItem(ActionInfo.GENERAL_WRKSPCHISTORY));

        // The exit item and its separator appear only when closing is permitted; it defaults to
        // allowed and subclasses can override the check.
        if (getPermissionAllowClose()) {
            fileMenu.addSeparator();
            fileMenu.add(createMenuItem(ActionInfo.GENERAL_APPEXIT));
        }

        MonsoonMenu editMenu = createMenu(languageManager.getString("common.edit"));
        // Undo and redo items exist only when undo is supported. The menu listeners test both
        // items for null before updating them.
        if (UndoManager.isUndoSupported()) {
            editMenu.add(createMenuItem(ActionInfo.GENERAL_UNDO));
            editMenu.add(createMenuItem(ActionInfo.GENERAL_REDO));
            editMenu.addSeparator();
        }

        editMenu.add(createMenuItem(ActionInfo.GENERAL_PASTE));
        editMenu.addSeparator();
        editMenu.add(createMenuItem(ActionInfo.GENERAL_COPYPAGE));
        editMenu.add(createMenuItem(ActionInfo.GENERAL_DELETEPAGE));
        editMenu.add(createMenuItem(ActionInfo.GENERAL_RENAMEPAGE));

        MonsoonMenu viewMenu = createMenu(languageManager.getString("common.view"));
        JMenu themeSubmenu = new MonsoonInnerMenu(this, languageManager.getString("comp.mmbar.theme"));
        // Each theme becomes a radio item in "themeGroup", keyed by its file name in toolItems.
        // Choosing one asks the applet to apply that theme.
        for (int i = 0; i < MonsoonThemes.themes.length; i++) {
            final MonsoonThemes.MonsoonTheme theme = MonsoonThemes.themes[i];
            themeSubmenu.add(createRadioMenuItem("themeGroup", theme.getName(), theme.getFileName(), false, new Command() {
                public final void execute() {
                    applet.applyThemeFromFile(theme);
                }
            }));
        }

        viewMenu.add(themeSubmenu);

        JMenu fontSizeSubmenu = new MonsoonInnerMenu(this, languageManager.getString("comp.mmbar.fontsize"));
        // One radio item per MonsoonFontSize value, in declaration order; each is stored both in
        // toolItems (through createRadioMenuItem) and in fontSizeItems.
        MonsoonFontSize[] fontSizeArray = MonsoonFontSize.values();
        for (int i = 0; i < fontSizeArray.length; i++) {
            final MonsoonFontSize fontSize = fontSizeArray[i];
            RadioMenuItem item = createRadioMenuItem("fontSizeGroup", fontSize.getName(), fontSize.getFileName(), false, new Command() {
                public final void execute() {
                    applet.applyFontSizeFromFile(fontSize);
                }
            });

            fontSizeSubmenu.add(item);
            fontSizeItems.put(fontSize.getFileName(), item);
        }

        final FontSizeComponent fontSizeComponent = app.getFontSizeComponent();

        // The toggle item appears only for an existing, available font-size component. Each click
        // flips it from its current visibility instead of using the checkbox state.
        if (fontSizeComponent != null && fontSizeComponent.isAvailable()) {
            fontSizeComponentItem = createNamedCheckboxMenuItem(languageManager.getString("comp.mmbar.fontsize.component"), false, new Command() {
                public final void execute() {
                    fontSizeComponent.setShown(!fontSizeComponent.isVisible());
                }
            });

            fontSizeSubmenu.addSeparator();
            fontSizeSubmenu.add(fontSizeComponentItem);
        } else {
            fontSizeComponentItem = null;
        }

        viewMenu.add(fontSizeSubmenu);
        viewMenu.addSeparator();
        viewMenu.add(createMenuItem(ActionInfo.GENERAL_SHOW_TITLEBAR));
        viewMenu.add(createMenuItem(ActionInfo.GENERAL_HIDE_TITLEBAR));
        // The auto-hide checkbox starts from the stored AUTO_HIDE_TITLEBARS property; the
        // listeners re-sync it each time a menu changes.
        viewMenu.add(createCheckboxMenuItem(ActionInfo.GENERAL_AUTO_TITLEBAR, props.getBoolean("AUTO_HIDE_TITLEBARS")));
        viewMenu.addSeparator();
        // The show-toolbar checkbox, and its separator, exist only when the applet has a toolbar
        // panel.
        if (toolbar != null) {
            viewMenu.add(createCheckboxMenuItem(ActionInfo.GENERAL_SHOW_TOOLBAR, true));
            viewMenu.addSeparator();
        }
        viewMenu.add(createCheckboxMenuItem(ActionInfo.GENERAL_SNAPTOGRID, props.getBoolean("SNAP_TO_GRID")));
        viewMenu.addSeparator();
        // One checkbox per tool holder, initially checked from the holder's visibility and keyed
        // by tool id. A click inverts the holder's current visibility.
        for (Iterator toolHdrIterator = app.getToolHolders().iterator(); toolHdrIterator.hasNext();) {
            final LineToolHolder holder = (LineToolHolder) toolHdrIterator.next();
            CheckboxMenuItem menuItem = createNamedCheckboxMenuItem(holder.getToolLabel(), holder.isVisible(), new Command() {
                public final void execute() {
                    holder.setVisible(!holder.isVisible());
                }
            });

            viewMenu.add(menuItem);
            toolItems.put(holder.getToolId(), menuItem);
        }

        viewMenu.addSeparator();
        viewMenu.add(createCheckboxMenuItem(ActionInfo.GENERAL_SHOW_CLOCK, true));
        MonsoonMenu toolsMenu = createMenu(languageManager.getString("comp.mmbar.util"));
        // Tools menu contents come from an overridable hook, so subclasses can supply a different
        // item set.
        addToolsMenuItems(toolsMenu);

        MonsoonMenu helpMenu = createMenu(languageManager.getString("common.help"));
        LCSessionProperties helpSessionProps = sessionProps.getSubProperties("help.");

        // The RTD item is offered only on Windows and only when the PERMISSION_RTD parameter is
        // true; it defaults to false.
        if (CommonUtils.isWindowsOS()) {
            String rtdMenuName = sessionProps.getProperty("rtd.name", languageManager.getString("comp.mmbar.crtd"));
            boolean doWeHaveRTD = state.getBooleanParameterOrDefault("PERMISSION_RTD", false);

            if (doWeHaveRTD) {
                try {
                    RTDManager rmg = RTDManager.getInstance();
                    // A missing "rtd.availableversion" gives 0.
                    int retdVersion = sessionProps.getInt("rtd.availableversion", 0);

                    // The label switches to the upgrade name only when the RTD server is running
                    // and is older than the advertised version. Any exception during this check
                    // leaves the name chosen above.
                    if (rmg.isRTDServerStarted() && rmg.isOlderThan(retdVersion)) {
                        rtdMenuName = sessionProps.getProperty("rtd.upgradename", "RTD Upgrade Available");
                    }
                } catch (Exception e) {
                    // keep the default menu name
                }

                // This URL is read from the "help." sub-properties, so its key is "help.rtd.url".
                // The name above came from the top-level "rtd.name".
                final String remoteAccess = helpSessionProps.getProperty("rtd.url", "http://kb.vendor.example/article.asp?article=4259&p=67");
                MenuItem menuItem = new MenuItem(rtdMenuName);
                menuItem.addActionListener(new ActionListener() {
                    public final void actionPerformed(ActionEvent evt) {
                        // Unlike the other help links, this one uses openIndependentBrowserWindow;
                        // all of them pass the same 850 by 600 window feature string.
                        theApplet.openIndependentBrowserWindow(LCUtil.buildUrl(remoteAccess, null), "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
                    }
                });

                helpMenu.add(menuItem);
                helpMenu.addSeparator();
            }
        }

        // The general help item is shown unless "help.general.visible" is false. Its text is
        // replaced by "help.general.name" when that is set.
        if (helpSessionProps.getBoolean("general.visible", true)) {
            String helpItemText = helpSessionProps.getProperty("general.name", languageManager.getString("comp.mmbar.mqhelp"));
            MenuItem helpItem = createMenuItem(ActionInfo.GENERAL_HELP);
            helpItem.setText(helpItemText);
            helpMenu.add(helpItem);
            helpMenu.addSeparator();
        }

        // Quick-start guide and knowledge-base entries are always added. Only their URL and label
        // can be overridden through the "guide." and "kb." help sub-properties.
        final String quickStartUrl = helpSessionProps.getProperty("guide.url", "http://www.vendor.example/nabroker/MarketQ_Quick_Reference_Guide.pdf");
        String quickStartMenuName = helpSessionProps.getProperty("guide.name", languageManager.getString("comp.mmbar.qstartguide"));
        MenuItem quickStartHelpItem = new MenuItem(quickStartMenuName);
        quickStartHelpItem.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                theApplet.openBrowserWindow(LCUtil.buildUrl(quickStartUrl, null), "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
            }
        });
        helpMenu.add(quickStartHelpItem);

        final String knowledgeBaseUrl = helpSessionProps.getProperty("kb.url", "http://kb.vendor.example/?cid=67&c=12&cpc=YOUR_PARTNER_CODE");
        String knowledgeBaseMenuName = helpSessionProps.getProperty("kb.name", languageManager.getString("comp.mmbar.kbase"));
        MenuItem kbHelpMenuItem = new MenuItem(knowledgeBaseMenuName);
        kbHelpMenuItem.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                theApplet.openBrowserWindow(LCUtil.buildUrl(knowledgeBaseUrl, null), "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
            }
        });
        helpMenu.add(kbHelpMenuItem);

        // The "dj" guide entry can be hidden by setting "help.dj.visible" to false.
        if (helpSessionProps.getBoolean("dj.visible", true)) {
            final String djNewsServiceGuideUrl = helpSessionProps.getProperty("dj.url", "http://download.vendor.example/products/marketq/docs/DJ_News_Service_Guide.pdf");
            String djNewsServiceGuideMenuName = helpSessionProps.getProperty("dj.name", languageManager.getString("comp.mmbar.djguide"));
            MenuItem djNewsHelpItem = new MenuItem(djNewsServiceGuideMenuName);
            djNewsHelpItem.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent evt) {
                    theApplet.openBrowserWindow(LCUtil.buildUrl(djNewsServiceGuideUrl, null), "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
                }
            });
            helpMenu.add(djNewsHelpItem);
        }

        String cobrandMenuName = helpSessionProps.getProperty("cobrand.name", "");
        final String cobrandUrl = helpSessionProps.getProperty("cobrand.url", "");

        // The partner entry appears only when both "help.cobrand.name" and "help.cobrand.url" are
        // non-empty.
        if (!CommonUtils.isEmpty((Object) cobrandMenuName) && !CommonUtils.isEmpty((Object) cobrandUrl)) {
            MenuItem cobrandHelpItem = new MenuItem("Partner Resources");
            cobrandHelpItem.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent evt) {
                    theApplet.openBrowserWindow(LCUtil.buildUrl(cobrandUrl, null), "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
                }
            });
            helpMenu.add(cobrandHelpItem);
        }

        // The remote-access entry is always present, followed by a separator that sets it apart
        // from About.
        final String remoteAccessUrl = helpSessionProps.getProperty("remote.access.url", "https://remote.vendor.example/sc30/customer.php");
        String remoteAccessMenuName = helpSessionProps.getProperty("remote.access", languageManager.getString("comp.mmbar.remoteaccess"));
        MenuItem remoteAccess = new MenuItem(remoteAccessMenuName);
        remoteAccess.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                theApplet.openBrowserWindow(LCUtil.buildUrl(remoteAccessUrl, null), "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
            }
        });
        helpMenu.add(remoteAccess);
        helpMenu.addSeparator();

        MenuItem aboutHelpItem = new MenuItem(languageManager.getString("common.about"));
        aboutHelpItem.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                theApplet.about();
            }
        });
        helpMenu.add(aboutHelpItem);

        // Debug-only diagnostic tools; each click builds a new dialog instance instead of reusing
        // one.
        if (LCUtil.isDebugMode()) {
            helpMenu.addSeparator();
            JMenuItem propertiesMonitorItem = new MenuItem("Properties Monitor");
            propertiesMonitorItem.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent evt) {
                    PropertiesMonitor pmDialog = new PropertiesMonitor(theApplet);
                    pmDialog.setVisible(true);
                }
            });
            // Ctrl+Shift+P opens the properties monitor.
            propertiesMonitorItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
            helpMenu.add(propertiesMonitorItem);

            JMenuItem themeGenItem = new MenuItem("Theme Generator");
            themeGenItem.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent evt) {
                    ThemeGenerator themeGen = new ThemeGenerator(theApplet);
                    themeGen.setVisible(true);
                }
            });
            helpMenu.add(themeGenItem);

            JMenuItem jsTesterItem = new MenuItem("Java Script Tester");
            jsTesterItem.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent evt) {
                    JavaScriptTester jsTester = new JavaScriptTester(theApplet);
                    jsTester.setVisible(true);
                }
            });
            helpMenu.add(jsTesterItem);
        }

        // The legal menu is created only when "menu.legalinformation" is true. It has no items and
        // reacts to a mouse click on the menu title itself.
        if (sessionProps.getBoolean("menu.legalinformation", false)) {
            MonsoonMenu legalMenu = createMenu(languageManager.getString("common.legal"));
            legalMenu.addMouseListener(new MouseAdapter() {
                public final void mouseClicked(MouseEvent evt) {
                    PrintableHtmlViewerDialog legalInfoDialog;
                    // Session properties are fetched at click time from the pad container, not
                    // from the constructor's copy, so later changes to them are seen.
                    LCSessionProperties sessionProperties = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties();
                    String legalInfoOverallContentsId = sessionProperties.getProperty("legalinfo.overallcontentid", "");

                    // A non-empty "legalinfo.overallcontentid" makes the dialog load content keyed
                    // "disclaimer.<id>". Otherwise it shows the localized "app.legalinfo" text.
                    // Both use a 650 by 450 size.
                    if (!CommonUtils.isEmpty((Object) legalInfoOverallContentsId)) {
                        legalInfoDialog = new PrintableHtmlViewerDialog(languageManager.getString("common.legal"), null, "disclaimer." + legalInfoOverallContentsId, new Dimension(650, 450));
                    } else {
                        legalInfoDialog = new PrintableHtmlViewerDialog(languageManager.getString("common.legal"), languageManager.getString("app.legalinfo"), new Dimension(650, 450));
                    }

                    legalInfoDialog.setVisible(true);
                    // The dialog is made visible first and then centred on the applet.
                    GuiUtil.centerComponentOn(legalInfoDialog, theApplet);
                }
            });
        }

        // A 20-pixel filler at the end of the bar, as tall as its normal preferred height.
        add(new JPanel() {
            public final Dimension getPreferredSize() {
                return new Dimension(20, super.getPreferredSize().height);
            }

            protected final void paintComponent(Graphics g) {
                // The colour is read on each paint, so a theme change repaints the filler without
                // rebuilding it.
                g.setColor(LCProperties.getInstance().getColor("MENUBAR_BACKGROUND"));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        });
    }

    /**
     * Adds the default utility items, with the log viewer only in debug mode, and preferences last
     * after a separator. Subclasses can override this to change the set.
     */
    protected void addToolsMenuItems(MonsoonMenu toolsMenu) {
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_SYMSEARCH));
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_INDEXCON));
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_SECTOR));
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_VWAP_CALCULATOR));
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_MESSAGES));
        toolsMenu.addSeparator();
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_VIEWALERTS));
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_VIEWALERTLOGS));

        if (LCUtil.isDebugMode()) {
            toolsMenu.addSeparator();
            toolsMenu.add(createMenuItem(ActionInfo.GENERAL_LOG));
        }

        toolsMenu.addSeparator();
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_PREF));
    }

    /**
     * Reads PERMISSION_ALLOW_CLOSE, defaulting to true. The constructor uses the result to decide
     * whether the exit item is added.
     */
    protected boolean getPermissionAllowClose() {
        return LiveChartState.getInstance().getBooleanParameterOrDefault("PERMISSION_ALLOW_CLOSE", true);
    }

    /**
     * Re-reads the menu-bar colours and font from the current properties and pushes them onto the
     * bar, each top-level menu and each tracked pad item.
     */
    public void applyNewTheme() {
        LCProperties props = LCProperties.getInstance();
        Color bgColor = props.getColor("MENUBAR_BACKGROUND");
        Color fgColor = props.getColor("MENUBAR_FOREGROUND");
        Font menuFont = props.getFont("MENUBAR_FONT");

        setBackground(bgColor);

        int menuCount = getMenuCount();
        for (int i = 0; i < menuCount; i++) {
            JMenu menu = getMenu(i);

            // getMenu returns null for a bar component that is not a JMenu, such as the trailing
            // filler panel, so those entries are skipped.
            if (menu != null) {
                menu.setBackground(bgColor);
                menu.setForeground(fgColor);
                menu.setFont(menuFont);
            }
        }

        // Keys are pad types or group ids, and each is used as the icon key. A group menu is a
        // JMenuItem too, so the cast holds for both.
        if (padMenuItems != null) {
            for (Iterator iterator = padMenuItems.keySet().iterator(); iterator.hasNext();) {
                String padType = (String) iterator.next();
                JMenuItem menuItem = (JMenuItem) padMenuItems.get(padType);
                menuItem.setIcon(ResourceManager.getIconByKey(padType));
            }
        }
    }

    /**
     * Creates a radio item whose click runs the given command. It joins the ButtonGroup named
     * groupId, creating the group on first use, and is registered under idName when one is given.
     */
    private RadioMenuItem createRadioMenuItem(String groupId, String menuText, String idName, boolean selected, Command command) {
        RadioMenuItem menuItem = new RadioMenuItem(menuText);

        menuItem.setSelected(false);
        menuItem.addActionListener(new RadioMenuItemActionListener(this, command));

        ButtonGroup group = (ButtonGroup) buttonGroups.get(groupId);

        if (group == null) {
            group = new ButtonGroup();
            buttonGroups.put(groupId, group);
        }

        group.add(menuItem);

        if (idName != null) {
            toolItems.put(idName, menuItem);
        }

        return menuItem;
    }

    /**
     * Selects or clears the radio or checkbox item stored under id in toolItems. A null id, an
     * unknown id or an item of another type changes nothing.
     */
    void setItemChecked(String id, boolean checked) {
        if (id != null) {
            Object menuItem = toolItems.get(id);

            if (menuItem instanceof JRadioButtonMenuItem) {
                ((JRadioButtonMenuItem) menuItem).setSelected(checked);
            } else if (menuItem instanceof JCheckBoxMenuItem) {
                ((JCheckBoxMenuItem) menuItem).setSelected(checked);
            }
        }
    }

    /**
     * Enables or disables the item registered for an action in the inherited menuItems map.
     * Actions with no item, such as exit when closing is not permitted, are ignored.
     */
    final void setMenuItemEnabled(ActionInfo action, boolean enabled) {
        JMenuItem menuItem = (JMenuItem) menuItems.get(action);

        if (menuItem != null) {
            menuItem.setEnabled(enabled);
        }
    }

    /**
     * Creates a top-level menu with the refresh listener, fixes its minimum size to its current
     * preferred size and adds it to the bar at once. The mnemonic is the title's first character,
     * so a title "Edit" gives E, and an empty title would throw.
     */
    private MonsoonMenu createMenu(String menuTitle) {
        MonsoonMenu menu = new MonsoonMenu(this, menuTitle);
        menu.setMinimumSize(menu.getPreferredSize());
        menu.setMnemonic(menuTitle.charAt(0));
        add(menu);

        return menu;
    }

    /**
     * Sub-menu type used for the window, pad-group, theme and font-size menus. Its listener
     * refreshes the whole bar's state the same way the top-level menus do.
     */
    public static final class MonsoonInnerMenu extends InnerMenu {
        final MQMenuBar bar;

        public MonsoonInnerMenu(MQMenuBar bar, String title) {
            super(title);

            this.bar = bar;
            // The listener runs on state changes of this menu, such as when it is selected. Every
            // refresh step below reads live state, so items are current when the menu opens.
            addChangeListener(new ChangeListener() {
                public final void stateChanged(ChangeEvent evt) {
                    if (evt.getSource() == MonsoonInnerMenu.this) {
                        MQMenuBar menuBar = MonsoonInnerMenu.this.bar;
                        LiveChartState state = LiveChartState.getInstance();
                        // The paste item is enabled only when the clipboard has content. Its label
                        // then names the copied pad's type through the "comp.mmbar.pastetmpl"
                        // template. The label is empty when that pad type is unknown.
                        JMenuItem pasteMenuItem = (JMenuItem) menuBar.menuItems.get(ActionInfo.GENERAL_PASTE);

                        if (pasteMenuItem != null) {
                            final MonsoonClipboard clipboard = menuBar.applet.getClipboard();
                            boolean hasContent = clipboard.hasContent();

                            pasteMenuItem.setEnabled(hasContent);

                            if (hasContent) {
                                String contentPadType = clipboard.getPadType();
                                LCPadInfo contentPadInfo = menuBar.applet.getPadInfo(contentPadType);
                                String padName = (contentPadInfo != null) ? contentPadInfo.getLabel() : "";
                                pasteMenuItem.setText(MQMenuBar.languageManager.getFormattedString("comp.mmbar.pastetmpl", new Object[]{padName}));
                            } else {
                                pasteMenuItem.setText(MQMenuBar.languageManager.getString("common.paste"));
                            }
                        }

                        boolean enabled = false;
                        JMenuItem undoMenuItem = (JMenuItem) menuBar.menuItems.get(ActionInfo.GENERAL_UNDO);
                        JMenuItem redoMenuItem = (JMenuItem) menuBar.menuItems.get(ActionInfo.GENERAL_REDO);

                        // Both items exist only when undo is supported. Each one is enabled when a
                        // pad has focus and the undo manager has a step for it. When enabled, its
                        // label carries that step's description; otherwise it reverts to the
                        // action's displayed name.
                        if ((undoMenuItem != null) && (redoMenuItem != null)) {
                            LCPad pad = menuBar.applet.getFocusedPad();
                            UndoManager undoManager = UndoManager.getInstance();

                            enabled = (pad != null) && undoManager.canUndo((UndoableContext) pad);

                            undoMenuItem.setEnabled(enabled);
                            undoMenuItem.setText(enabled ? MQMenuBar.languageManager.getFormattedString("common.undox", new Object[]{undoManager.getUndoState(pad).getDescription()}) : ActionInfo.GENERAL_UNDO.getDisplayedName());

                            enabled = (pad != null) && undoManager.canRedo(pad);

                            redoMenuItem.setEnabled(enabled);
                            redoMenuItem.setText(enabled ? MQMenuBar.languageManager.getFormattedString("common.redox", new Object[]{undoManager.getRedoState(pad).getDescription()}) : ActionInfo.GENERAL_REDO.getDisplayedName());
                        }

                        // New, template, import and copy page items need room for another
                        // workspace. Delete needs more than one workspace, so with exactly 1 it is
                        // disabled.
                        enabled = menuBar.applet.getWorkspaceManager().canAddWorkspace();

                        menuBar.setMenuItemEnabled(ActionInfo.GENERAL_NEWPAGETMPL, enabled);
                        menuBar.setMenuItemEnabled(ActionInfo.GENERAL_NEWPAGE, enabled);
                        menuBar.setMenuItemEnabled(ActionInfo.GENERAL_IMPORTPAGE, enabled);
                        menuBar.setMenuItemEnabled(ActionInfo.GENERAL_COPYPAGE, enabled);
                        menuBar.setMenuItemEnabled(ActionInfo.GENERAL_DELETEPAGE, menuBar.applet.getWorkspaceManager().getWorkspaces().size() > 1);

                        // Each tool holder's checkbox is re-synced with its visibility, which may
                        // have changed outside the menu.
                        for (Iterator toolHdrIterator = menuBar.applet.getToolHolders().iterator(); toolHdrIterator.hasNext();) {
                            final LineToolHolder holder = (LineToolHolder) toolHdrIterator.next();
                            menuBar.setItemChecked(holder.getToolId(), holder.isVisible());
                        }

                        // Selecting the current theme file's item lets its ButtonGroup clear the
                        // previous choice. When the parameter is empty, the selection is left
                        // alone.
                        String themeFileName = state.getParameter("themefile");
                        if (!CommonUtils.isEmpty((Object) themeFileName)) {
                            menuBar.setItemChecked(themeFileName, true);
                        }

                        String fontSizeFileName = state.getParameter("fontsizefile");
                        if (!CommonUtils.isEmpty((Object) fontSizeFileName)) {
                            menuBar.setItemChecked(fontSizeFileName, true);
                        }

                        // fontSizeItems holds only font-size items, so this lookup cannot pick a
                        // tool or theme item that shares the file name in toolItems.
                        String currentFontSizeFileName = LiveChartState.getInstance().getParameter("fontsizefile");
                        if (!CommonUtils.isEmpty((Object) currentFontSizeFileName)) {
                            RadioMenuItem currentFontSizeItem = (RadioMenuItem) menuBar.fontSizeItems.get(currentFontSizeFileName);

                            if (currentFontSizeItem != null) {
                                currentFontSizeItem.setSelected(true);
                            }
                        }

                        // The toggle is synced only when it was created and the component is still
                        // available.
                        if ((menuBar.fontSizeComponentItem != null)) {
                            FontSizeComponent fontSizeComponent = menuBar.applet.getFontSizeComponent();

                            if ((fontSizeComponent != null) && fontSizeComponent.isAvailable()) {
                                menuBar.fontSizeComponentItem.setSelected(fontSizeComponent.isVisible());
                            }
                        }

                        boolean autoHideTitlebars = LCProperties.getInstance().getBoolean("AUTO_HIDE_TITLEBARS");

                        menuBar.setCheckedSilently(ActionInfo.GENERAL_AUTO_TITLEBAR, autoHideTitlebars);

                        // With auto-hide on, both manual title-bar items are disabled. Otherwise,
                        // show is enabled when a visible pad hides its title bar, and hide when
                        // one shows it. For example, one pad with a title bar and one without
                        // enables both, and no pads disables both.
                        if (autoHideTitlebars) {
                            menuBar.setMenuItemEnabled(ActionInfo.GENERAL_SHOW_TITLEBAR, false);
                            menuBar.setMenuItemEnabled(ActionInfo.GENERAL_HIDE_TITLEBAR, false);
                        } else {
                            boolean hasHiddenTitlebars = false;
                            boolean hasVisibleTitlebars = false;
                            Set padsOnDesktop = menuBar.applet.getCurrentlyVisiblePads();

                            for (Iterator padsIterator = padsOnDesktop.iterator(); padsIterator.hasNext();) {
                                LCPad currentPad = (LCPad) padsIterator.next();

                                if (currentPad.isTitlebarVisible()) {
                                    hasVisibleTitlebars = true;
                                } else {
                                    hasHiddenTitlebars = true;
                                }
                            }

                            menuBar.setMenuItemEnabled(ActionInfo.GENERAL_SHOW_TITLEBAR, hasHiddenTitlebars);
                            menuBar.setMenuItemEnabled(ActionInfo.GENERAL_HIDE_TITLEBAR, hasVisibleTitlebars);
                        }

                        // The toolbar and clock checkboxes are synced only when the applet has
                        // those parts.
                        MonsoonToolbarPanel toolbarPanel = menuBar.applet.getToolbarPanel();

                        if (toolbarPanel != null) {
                            menuBar.setCheckedSilently(ActionInfo.GENERAL_SHOW_TOOLBAR, toolbarPanel.isVisible());
                        }

                        menuBar.setCheckedSilently(ActionInfo.GENERAL_SNAPTOGRID, LCProperties.getInstance().getBoolean("SNAP_TO_GRID"));

                        MarketClock marketClock = menuBar.applet.getMarketClock();

                        if (marketClock != null) {
                            menuBar.setCheckedSilently(ActionInfo.GENERAL_SHOW_CLOCK, marketClock.isVisible());
                        }
                    }
                }
            });
        }
    }

    /**
     * Top-level menu type created by createMenu. Its change listener runs the same full refresh as
     * MonsoonInnerMenu, so opening any menu updates every item on the bar.
     */
    public static final class MonsoonMenu extends Menu {
        final MQMenuBar bar;

        MonsoonMenu(MQMenuBar bar, String title) {
            super(title);

            this.bar = bar;
            // Fires on this menu's own state changes; the steps mirror MonsoonInnerMenu's listener
            // one for one.
            addChangeListener(new ChangeListener() {
                public final void stateChanged(ChangeEvent evt) {
                    if (evt.getSource() == MonsoonMenu.this) {
                        MQMenuBar menuBar = MonsoonMenu.this.bar;
                        LiveChartState state = LiveChartState.getInstance();
                        JMenuItem pasteMenuItem = (JMenuItem) menuBar.menuItems.get(ActionInfo.GENERAL_PASTE);

                        if (pasteMenuItem != null) {
                            final MonsoonClipboard clipboard = menuBar.applet.getClipboard();
                            boolean hasContent = clipboard.hasContent();

                            pasteMenuItem.setEnabled(hasContent);

                            if (hasContent) {
                                String contentPadType = clipboard.getPadType();
                                LCPadInfo contentPadInfo = menuBar.applet.getPadInfo(contentPadType);
                                String padName = (contentPadInfo != null) ? contentPadInfo.getLabel() : "";
                                pasteMenuItem.setText(MQMenuBar.languageManager.getFormattedString("comp.mmbar.pastetmpl", new Object[]{padName}));
                            } else {
                                pasteMenuItem.setText(MQMenuBar.languageManager.getString("common.paste"));
                            }
                        }

                        // Undo and redo are updated only when both items were created, and are
                        // enabled only for a focused pad with a step available.
                        boolean enabled = false;
                        JMenuItem undoMenuItem = (JMenuItem) menuBar.menuItems.get(ActionInfo.GENERAL_UNDO);
                        JMenuItem redoMenuItem = (JMenuItem) menuBar.menuItems.get(ActionInfo.GENERAL_REDO);

                        if ((undoMenuItem != null) && (redoMenuItem != null)) {
                            LCPad pad = menuBar.applet.getFocusedPad();
                            UndoManager undoManager = UndoManager.getInstance();

                            enabled = (pad != null) && undoManager.canUndo((UndoableContext) pad);

                            undoMenuItem.setEnabled(enabled);
                            undoMenuItem.setText(enabled ? MQMenuBar.languageManager.getFormattedString("common.undox", new Object[]{undoManager.getUndoState(pad).getDescription()}) : ActionInfo.GENERAL_UNDO.getDisplayedName());

                            enabled = (pad != null) && undoManager.canRedo(pad);

                            redoMenuItem.setEnabled(enabled);
                            redoMenuItem.setText(enabled ? MQMenuBar.languageManager.getFormattedString("common.redox", new Object[]{undoManager.getRedoState(pad).getDescription()}) : ActionInfo.GENERAL_REDO.getDisplayedName());
                        }

                        // Page creation items follow the workspace manager's capacity, and
                        // deletion needs at least 2 workspaces.
                        enabled = menuBar.applet.getWorkspaceManager().canAddWorkspace();

                        menuBar.setMenuItemEnabled(ActionInfo.GENERAL_NEWPAGETMPL, enabled);
                        menuBar.setMenuItemEnabled(ActionInfo.GENERAL_NEWPAGE, enabled);
                        menuBar.setMenuItemEnabled(ActionInfo.GENERAL_IMPORTPAGE, enabled);
                        menuBar.setMenuItemEnabled(ActionInfo.GENERAL_COPYPAGE, enabled);
                        menuBar.setMenuItemEnabled(ActionInfo.GENERAL_DELETEPAGE, menuBar.applet.getWorkspaceManager().getWorkspaces().size() > 1);

                        for (Iterator toolHdrIterator = menuBar.applet.getToolHolders().iterator(); toolHdrIterator.hasNext();) {
                            final LineToolHolder holder = (LineToolHolder) toolHdrIterator.next();
                            menuBar.setItemChecked(holder.getToolId(), holder.isVisible());
                        }

                        // The current theme and font-size file parameters pick their radio items
                        // through toolItems when the parameters are non-empty.
                        String themeFileName = state.getParameter("themefile");
                        if (!CommonUtils.isEmpty((Object) themeFileName)) {
                            menuBar.setItemChecked(themeFileName, true);
                        }

                        String fontSizeFileName = state.getParameter("fontsizefile");
                        if (!CommonUtils.isEmpty((Object) fontSizeFileName)) {
                            menuBar.setItemChecked(fontSizeFileName, true);
                        }

                        String currentFontSizeFileName = LiveChartState.getInstance().getParameter("fontsizefile");
                        if (!CommonUtils.isEmpty((Object) currentFontSizeFileName)) {
                            RadioMenuItem currentFontSizeItem = (RadioMenuItem) menuBar.fontSizeItems.get(currentFontSizeFileName);

                            if (currentFontSizeItem != null) {
                                currentFontSizeItem.setSelected(true);
                            }
                        }

                        if ((menuBar.fontSizeComponentItem != null)) {
                            FontSizeComponent fontSizeComponent = menuBar.applet.getFontSizeComponent();

                            if ((fontSizeComponent != null) && fontSizeComponent.isAvailable()) {
                                menuBar.fontSizeComponentItem.setSelected(fontSizeComponent.isVisible());
                            }
                        }

                        // Title-bar items are disabled under auto-hide, and otherwise follow the
                        // title-bar visibility of the pads currently shown.
                        boolean autoHideTitlebars = LCProperties.getInstance().getBoolean("AUTO_HIDE_TITLEBARS");

                        menuBar.setCheckedSilently(ActionInfo.GENERAL_AUTO_TITLEBAR, autoHideTitlebars);

                        if (autoHideTitlebars) {
                            menuBar.setMenuItemEnabled(ActionInfo.GENERAL_SHOW_TITLEBAR, false);
                            menuBar.setMenuItemEnabled(ActionInfo.GENERAL_HIDE_TITLEBAR, false);
                        } else {
                            boolean hasHiddenTitlebars = false;
                            boolean hasVisibleTitlebars = false;
                            Set padsOnDesktop = menuBar.applet.getCurrentlyVisiblePads();

                            for (Iterator padsIterator = padsOnDesktop.iterator(); padsIterator.hasNext();) {
                                LCPad currentPad = (LCPad) padsIterator.next();

                                if (currentPad.isTitlebarVisible()) {
                                    hasVisibleTitlebars = true;
                                } else {
                                    hasHiddenTitlebars = true;
                                }
                            }

                            menuBar.setMenuItemEnabled(ActionInfo.GENERAL_SHOW_TITLEBAR, hasHiddenTitlebars);
                            menuBar.setMenuItemEnabled(ActionInfo.GENERAL_HIDE_TITLEBAR, hasVisibleTitlebars);
                        }

                        MonsoonToolbarPanel toolbarPanel = menuBar.applet.getToolbarPanel();

                        if (toolbarPanel != null) {
                            menuBar.setCheckedSilently(ActionInfo.GENERAL_SHOW_TOOLBAR, toolbarPanel.isVisible());
                        }

                        menuBar.setCheckedSilently(ActionInfo.GENERAL_SNAPTOGRID, LCProperties.getInstance().getBoolean("SNAP_TO_GRID"));

                        MarketClock marketClock = menuBar.applet.getMarketClock();

                        if (marketClock != null) {
                            menuBar.setCheckedSilently(ActionInfo.GENERAL_SHOW_CLOCK, marketClock.isVisible());
                        }
                    }
                }
            });
        }
    }

    /**
     * Action listener for radio items that runs the stored command on each click. The bar argument
     * is accepted but not kept.
     */
    static final class RadioMenuItemActionListener implements ActionListener {
        private Command command;

        RadioMenuItemActionListener(MQMenuBar bar, Command command) {
            this.command = command;
        }

        /**
         * Runs on every click, including a click on the item that is already selected.
         */
        public final void actionPerformed(ActionEvent evt) {
            this.command.execute();
        }
    }
}
