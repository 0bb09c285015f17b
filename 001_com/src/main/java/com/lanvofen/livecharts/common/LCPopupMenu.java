/*
 * Builds the application's context menus from Commands: every item added here runs its Command
 * when clicked, and configured entries become Commands that either open a pad for a symbol or open
 * a browser window on a URL built from a template. The static lists of symbol and trade entries
 * are filled by loadSymbolMenuItems and loadTradeMenu and then shared by every popup; each
 * instance keeps only its own submenus by id, an optional pad and a scroll controller made on
 * demand. The popup listener records which instance is showing and when it was shown, which
 * hideOpenPopup and isShownTooRecently read.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.MenuLook;
import com.lanvofen.livecharts.applets.SymbolPadOpener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.actions.HotkeyManager;
import com.lanvofen.livecharts.runtime.symbolactions.AddToListSymbolAction;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSource;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The application's popup menu: items run Commands, submenus are addressed by an id, and the pad
 * menus (print, defaults, display properties, help), the symbol menu (server "symbolmenu.*"
 * properties) and the trade menu ("trademenu.*") are built here. At most one is open at a time.
 */
public class LCPopupMenu extends JPopupMenu {

    /**
     * One shared LanguageManager looks up the texts of the fixed items: defaults, help, attach,
     * pop out, add to list and the trade submenu title.
     */
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Window options of the browser windows opened from symbol, trade and context menu items.
     */
    private static final String BROWSER_OPTIONS = "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes";

    /**
     * A second popup gesture this soon after a popup was shown is taken as the same click.
     */
    private static final long SHOW_GUARD_MILLIS = 300;

    /**
     * Set by each popup as it becomes visible and cleared only by that same popup, so hiding an
     * older popup never clears the record of one that opened after it.
     */
    private static LCPopupMenu openPopup = null;

    /**
     * Time in milliseconds of the most recent show of any popup, read by isShownTooRecently.
     */
    private static long lastShownTime = 0;

    /**
     * Symbol menu entries, in "symbolmenu.list" order.
     */
    private static List symbolMenuItems = new ArrayList();

    /**
     * Trade menu entries, in "trademenu.list" order.
     */
    private static List tradeMenuItems = new ArrayList();

    /**
     * Submenus by id, as given to addSubmenu.
     */
    private final Map submenus = new HashMap();

    /**
     * Made on first use by scrollControler(), so a popup whose scrolling is never configured has
     * no controller.
     */
    private PopupMenuScrollControler scrollControler;

    /**
     * Whether the popup's window takes the keyboard focus (menus holding a tree, text fields or
     * other components that are typed into).
     */
    private final boolean focusableWindowState;

    /**
     * One configured entry of the symbol, trade or context menu.
     * pad: pad type opened with the symbol; url: browser page template with {symbol}-style
     * placeholders. An entry has one of the two.
     */
    static final class ConfiguredItem {
        /**
         * Key of the entry in the properties, and the id that getTradeCommand matches.
         */
        final String id;
        /**
         * May be null or empty; labelOf falls back to the pad label or the id then.
         */
        final String label;
        final String pad;
        final String url;

        ConfiguredItem(String id, String label, String pad, String url) {
            this.id = id;
            this.label = label;
            this.pad = pad;
            this.url = url;
        }
    }

    /**
     * The pad the menu was opened on, or null; the trade menu passes its type as "padtype".
     */
    private LCPad pad;

    public LCPopupMenu() {
        this(false);
    }

    /**
     * The pad is read only later, by addTradeMenu, so setting it after the chained constructor is
     * enough.
     */
    public LCPopupMenu(LCPad pad) {
        this(false);
        this.pad = pad;
    }

    public LCPopupMenu(boolean focusableWindowState) {
        this.focusableWindowState = focusableWindowState;
        MenuLook.setPopupMenuLook(this);
        // This listener is what keeps openPopup and lastShownTime current; without it
        // getOpenPopup, hideOpenPopup and isShownTooRecently would never see this popup.
        addPopupMenuListener(new PopupMenuListener() {
            public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                openPopup = LCPopupMenu.this;
                lastShownTime = System.currentTimeMillis();
            }

            public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                if (openPopup == LCPopupMenu.this)
                    openPopup = null;
            }

            public final void popupMenuCanceled(PopupMenuEvent e) {
                if (openPopup == LCPopupMenu.this)
                    openPopup = null;
            }
        });
    }

    // ------------------------------------------------------------------ statics

    /**
     * The popup now on screen, or null.
     */
    public static LCPopupMenu getOpenPopup() {
        return openPopup;
    }

    public static void hideOpenPopup() {
        // The field is cleared after hiding whether or not the popup listener has already cleared
        // it.
        LCPopupMenu popup = openPopup;
        if (popup != null)
            popup.setVisible(false);
        openPopup = null;
    }

    public static boolean isShownTooRecently() {
        // Example: a popup shown at 1000 ms and a check at 1250 ms gives 250, under 300, so true;
        // at 1300 ms the difference is 300 and the result is false.
        return System.currentTimeMillis() - lastShownTime < SHOW_GUARD_MILLIS;
    }

    public static InnerMenu createInnerMenu(String title, Icon icon) {
        InnerMenu menu = new InnerMenu(title);
        // The submenu gets an icon only when one is given.
        if (icon != null)
            menu.setIcon(icon);
        return menu;
    }

    /**
     * Reads the symbol menu from the "symbolmenu." sub-properties: "list" names the entries in
     * order; each entry has "ID.pad" (a pad type opened with the symbol) or "ID.url" (a page
     * template), and an optional "ID.label" (else the pad's label, else the id).
     */
    public static void loadSymbolMenuItems(LCSessionProperties props) {
        // Replaces the shared list with a new one; popups built afterwards use it, while menus
        // already built keep the items they made.
        symbolMenuItems = readItems(props);
    }

    /**
     * Reads the trade menu from the "trademenu." sub-properties: "list" names the entries; each has
     * "ID.label" and "ID.url", a template that may use {symbol}, {account} and the other
     * placeholders of LCUtil.buildUrl.
     */
    public static void loadTradeMenu(LCSessionProperties props) {
        // Read by getTradeCommand and addTradeMenu; an empty list makes addTradeMenu add nothing.
        tradeMenuItems = readItems(props);
    }

    /**
     * Example: list "a, ,b" with a.pad and b.url set gives two entries, a then b; the blank id is
     * skipped, and an id listed twice gives two entries.
     */
    private static List readItems(LCSessionProperties props) {
        List items = new ArrayList();
        // A missing property set gives an empty menu rather than an error.
        if (props == null)
            return items;
        String[] ids = CommonUtils.splitByComma(props.getProperty("list", ""));
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            if (id.length() == 0)
                continue;
            String pad = props.getProperty(id + ".pad");
            String url = props.getProperty(id + ".url");
            // An entry with nothing to do is left out.
            if (CommonUtils.isEmpty(pad) && CommonUtils.isEmpty(url))
                continue;
            // The label is stored as read, possibly null; labelOf resolves it each time a menu is
            // built.
            items.add(new ConfiguredItem(id, props.getProperty(id + ".label"), pad, url));
        }
        return items;
    }

    /**
     * The command of the trade menu entry with this id for the symbol, or null when no such entry
     * is configured.
     */
    public static Command getTradeCommand(String id, String symbol, LCPad pad) {
        // The first entry with the id wins, so a repeated id never reaches its later entries.
        for (Iterator i = tradeMenuItems.iterator(); i.hasNext();) {
            ConfiguredItem item = (ConfiguredItem) i.next();
            if (item.id.equals(id)) {
                // A fresh property set on every call, holding the symbol and, with a pad, its type
                // as padtype, for the template's placeholders.
                LCSessionProperties props = new LCSessionProperties("symbol", symbol);
                if (pad != null)
                    props.setProperty("padtype", pad.getType());
                return createUrlCommand(item.url, props);
            }
        }
        return null;
    }

    private static Command createUrlCommand(final String urlTemplate, final LCSessionProperties props) {
        // The URL is built only when the item is clicked, so it reflects props as they are at that
        // moment; the container is also fetched then, not when the menu is built.
        return new Command() {
            public final void execute() {
                LCPadContainer container = LiveChartState.getInstance().getLcPadContainer();
                container.openBrowserWindow(LCUtil.buildUrl(urlTemplate, props), BROWSER_OPTIONS);
            }
        };
    }

    /**
     * Label of a configured entry: its own label, else the label of its pad, else its id.
     */
    private static String labelOf(ConfiguredItem item) {
        if (!CommonUtils.isEmpty(item.label))
            return item.label;
        // Only pad entries can fall back to a pad label; the state and the container are each
        // checked for null, so a missing one falls through to the id.
        if (item.pad != null) {
            LiveChartState state = LiveChartState.getInstance();
            LCPadContainer container = state != null ? state.getLcPadContainer() : null;
            LCPadInfo info = container != null ? container.getPadInfo(item.pad) : null;
            if (info != null)
                return info.getLabel();
        }
        return item.id;
    }

    // ------------------------------------------------------------------ items

    /**
     * Sets the mnemonic when one is given (above 0); else the item keeps the one its text marks.
     */
    private static void applyMnemonic(AbstractButton item, int mnemonic) {
        if (mnemonic > 0)
            item.setMnemonic(mnemonic);
    }

    private static void attach(AbstractButton item, final Command command) {
        // A null command leaves the item without a listener, so clicking it runs nothing.
        if (command != null) {
            item.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    command.execute();
                }
            });
        }
    }

    public JMenuItem createMenuItem(String text, Icon icon, int mnemonic, Command command) {
        // Plain items are MenuItem instances, the type indexOfMenuItem searches by id.
        MenuItem item = new MenuItem(text);
        if (icon != null)
            item.setIcon(icon);
        applyMnemonic(item, mnemonic);
        attach(item, command);
        return item;
    }

    public JCheckBoxMenuItem createCheckboxMenuItem(String text, Icon icon, int mnemonic, boolean checked, Command command) {
        CheckboxMenuItem item = new CheckboxMenuItem(text, checked);
        if (icon != null)
            item.setIcon(icon);
        applyMnemonic(item, mnemonic);
        attach(item, command);
        return item;
    }

    public JRadioButtonMenuItem createRadioMenuItem(String text, Icon icon, int mnemonic, boolean selected, Command command) {
        RadioMenuItem item = new RadioMenuItem(text);
        // The selection is set after construction because the RadioMenuItem constructor takes only
        // the text.
        item.setSelected(selected);
        if (icon != null)
            item.setIcon(icon);
        applyMnemonic(item, mnemonic);
        attach(item, command);
        return item;
    }

    public JMenuItem addMenuItem(String text, Icon icon, int mnemonic, Command command) {
        // add returns the item it was given, so the caller gets the live item to enable or rename.
        return add(createMenuItem(text, icon, mnemonic, command));
    }

    public JMenuItem addCommandItem(String text, Icon icon, int mnemonic, Command command) {
        return addMenuItem(text, icon, mnemonic, command);
    }

    public JCheckBoxMenuItem addCheckboxMenuItem(String text, Icon icon, int mnemonic, boolean checked, Command command) {
        // The cast holds because add returns the same item that was passed in.
        return (JCheckBoxMenuItem) add(createCheckboxMenuItem(text, icon, mnemonic, checked, command));
    }

    public JCheckBoxMenuItem addCheckItem(String text, Icon icon, int mnemonic, boolean checked, Command command) {
        return addCheckboxMenuItem(text, icon, mnemonic, checked, command);
    }

    public JRadioButtonMenuItem addRadioMenuItem(String text, Icon icon, int mnemonic, boolean selected, Command command) {
        return (JRadioButtonMenuItem) add(createRadioMenuItem(text, icon, mnemonic, selected, command));
    }

    /**
     * An item named and described by the action, with the action's hotkey as accelerator.
     */
    private JMenuItem createActionItem(ActionInfo info, Icon icon, Command command) {
        // Mnemonic -1 leaves the item with only what its text marks; the name and the tooltip come
        // from the action.
        JMenuItem item = createMenuItem(info.getName(), icon, -1, command);
        item.setToolTipText(info.getDescription());
        applyAccelerator(item, info);
        return item;
    }

    private static void applyAccelerator(JMenuItem item, ActionInfo info) {
        HotkeyManager manager = HotkeyManager.getInstance();
        // Without a HotkeyManager or an active hotkey template the item gets no accelerator, and
        // neither does an action with no keystroke there.
        if (manager != null && manager.getActiveTemplate() != null) {
            KeyStroke keyStroke = manager.getKeyStroke(info);
            if (keyStroke != null)
                item.setAccelerator(keyStroke);
        }
    }

    public JMenuItem addActionMenuItem(ActionInfo info, Command command) {
        return add(createActionItem(info, null, command));
    }

    public JMenuItem addActionItem(ActionInfo info, Command command) {
        return addActionMenuItem(info, command);
    }

    public JMenuItem addActionMenuItemWithIcon(ActionInfo info, Icon icon, Command command) {
        return add(createActionItem(info, icon, command));
    }

    public JMenuItem addActionCheckboxMenuItem(ActionInfo info, boolean checked, Command command) {
        // Check and radio action items take the accelerator but, unlike createActionItem, no
        // tooltip.
        JMenuItem item = createCheckboxMenuItem(info.getName(), null, -1, checked, command);
        applyAccelerator(item, info);
        return add(item);
    }

    public JMenuItem addActionRadioMenuItem(ActionInfo info, boolean selected, Command command) {
        JMenuItem item = createRadioMenuItem(info.getName(), null, -1, selected, command);
        applyAccelerator(item, info);
        return add(item);
    }

    /**
     * Index of the item whose id (MenuItem.setId) is the given one, or -1.
     */
    public int indexOfMenuItem(String id) {
        // Counts every child, separators and submenus included, so the index matches positions in
        // the popup's own component list. The id must not be null, since equals is called on it.
        Component[] components = getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof MenuItem
                && id.equals(((MenuItem) components[i]).getId()))
                return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ submenus

    public InnerMenu addSubmenu(String id, String title, Icon icon) {
        // A second call with the same id makes later lookups return the new submenu, while the
        // earlier one stays in the popup.
        InnerMenu menu = createInnerMenu(title, icon);
        submenus.put(id, menu);
        add(menu);
        return menu;
    }

    /**
     * The submenu added under this id, or null.
     */
    public InnerMenu getSubmenu(String id) {
        return (InnerMenu) submenus.get(id);
    }

    private InnerMenu submenu(String id) {
        InnerMenu menu = getSubmenu(id);
        // Fails at once, so an item meant for a missing submenu is never silently dropped.
        if (menu == null)
            throw new IllegalArgumentException("No submenu " + id);
        return menu;
    }

    public JMenuItem addSubmenuItem(String id, String text, Icon icon, int mnemonic, Command command) {
        // JMenu.add puts the item into the submenu's own popup, the one the InnerMenu's scroll
        // controller works on.
        return submenu(id).add(createMenuItem(text, icon, mnemonic, command));
    }

    public JCheckBoxMenuItem addSubmenuCheckboxItem(String id, String text, Icon icon, int mnemonic, boolean checked, Command command) {
        return (JCheckBoxMenuItem) submenu(id).add(createCheckboxMenuItem(text, icon, mnemonic, checked, command));
    }

    public JMenuItem addSubmenuRadioItem(String id, String text, Icon icon, int mnemonic, boolean selected, Command command) {
        return submenu(id).add(createRadioMenuItem(text, icon, mnemonic, selected, command));
    }

    public JMenuItem addSubmenuActionItem(String id, ActionInfo info, Icon icon, Command command) {
        return submenu(id).add(createActionItem(info, icon, command));
    }

    public JMenuItem addSubmenuActionItemNoIcon(String id, ActionInfo info, Command command) {
        return addSubmenuActionItem(id, info, null, command);
    }

    public void addSubmenuSeparator(String id) {
        submenu(id).addSeparator();
    }

    public void addSeparator() {
        // Uses MenuSeparator instead of JPopupMenu's own separator, the same one
        // InnerMenu.addSeparator adds.
        add(new MenuSeparator());
    }

    // ------------------------------------------------------------------ scrolling

    private PopupMenuScrollControler scrollControler() {
        // Created on the first scroll setting; every later setting goes to the same controller.
        if (scrollControler == null)
            scrollControler = new PopupMenuScrollControler(this);
        return scrollControler;
    }

    public void setVisibleItemsAtTime(int count) {
        scrollControler().setVisibleItemsCount(count);
    }

    public void setFixItemsAtTime(int count) {
        scrollControler().setFixItemsCount(count);
    }

    public void setScrollButtonsSeparate(boolean separate) {
        scrollControler().setButtonsSeparate(separate);
    }

    // ------------------------------------------------------------------ state

    /**
     * The Escape key closes only an enabled popup.
     */
    public boolean isPopupEnabled() {
        return isEnabled();
    }

    public boolean isFocusableWindowState() {
        return focusableWindowState;
    }

    // ------------------------------------------------------------------ pad menus

    public JMenuItem addNamedPrintItem(String text, Command command) {
        // The item carries the print hotkey even when given its own text.
        JMenuItem item = addMenuItem(text, null, -1, command);
        applyAccelerator(item, ActionInfo.PAD_PRINT);
        return item;
    }

    public JMenuItem addPrintItem(Command command) {
        return addNamedPrintItem(ActionInfo.PAD_PRINT.getName(), command);
    }

    /**
     * Print item of the pad, enabled as given, followed by a separator.
     */
    public JMenuItem addPrintMenuItem(final LCPad pad, boolean enabled) {
        // The command calls printPad on the pad passed here, captured when the item is made.
        JMenuItem item = addPrintItem(new Command() {
            public final void execute() {
                pad.printPad();
            }
        });
        // Callers can show a disabled print item; the separator is added either way.
        item.setEnabled(enabled);
        addSeparator();
        return item;
    }

    /**
     * Print item and a separator, for printable pads only.
     */
    public void addPrintMenu(LCPad pad) {
        // A null or non-printable pad adds nothing, not even the separator.
        if (pad != null && pad.isPrintable())
            addPrintMenuItem(pad, true);
    }

    /**
     * "Save as default" and "apply default" items of the pad.
     */
    public void addDefaultsMenu(final LCPad pad) {
        // A null pad adds neither item.
        if (pad == null)
            return;
        addMenuItem(languageManager.getText("comp.lcpopmen.savedefaults"), null, -1, new Command() {
            public final void execute() {
                pad.saveDefaultProperties();
            }
        });
        addMenuItem(languageManager.getText("comp.lcpopmen.applydefaults"), null, -1, new Command() {
            public final void execute() {
                pad.applyDefaultProperties();
            }
        });
    }

    public JMenuItem addDisplayPropsCommandItem(Command command) {
        return addActionMenuItem(ActionInfo.PAD_DISPLAY_PROPS, command);
    }

    public JMenuItem addDisplayPropsItem(LCPad pad, Command command) {
        JMenuItem item = addDisplayPropsCommandItem(command);
        // With no pad the item stays enabled; a pad enables it only when it supports display
        // properties.
        item.setEnabled(pad == null || pad.supportsDisplayProps());
        return item;
    }

    /**
     * Display properties item of the pad, when it has display properties.
     */
    public void addDisplayPropsMenu(final LCPad pad) {
        if (pad != null && pad.supportsDisplayProps()) {
            addDisplayPropsCommandItem(new Command() {
                public final void execute() {
                    pad.showProperties();
                }
            });
        }
    }

    /**
     * Help item opening the given help page; nothing when there is no page.
     */
    public JMenuItem addHelpItem(final String url) {
        // A null or empty URL adds no item and returns null, so callers must check the result.
        if (CommonUtils.isEmpty(url))
            return null;
        return addMenuItem(languageManager.getText("common.help"), null, -1, new Command() {
            public final void execute() {
                LCUtil.openInBrowserWindow(url);
            }
        });
    }

    /**
     * Help item for the pad's context help page ("ctxhlp" of its pad info).
     */
    public JMenuItem addHelpMenu(LCPad pad) {
        LCPadInfo info = pad != null ? pad.getPadInfo() : null;
        // Null when there is no pad, no pad info, or no ctxhlp page.
        return info == null ? null : addHelpItem(info.getProperties().getProperty("ctxhlp"));
    }

    /**
     * Window items of the pad: maximize/restore and pop out or attach back.
     */
    public void addPadItems(final LCPad pad) {
        // The pad must not be null. Maximize/restore is disabled while the pad is detached.
        addActionMenuItem(ActionInfo.PAD_MAXRESTORE, pad.createCommand(ActionInfo.PAD_MAXRESTORE))
            .setEnabled(!pad.isDetached());
        Command pop = pad.createCommand(ActionInfo.PAD_POP);
        // A pad that gives no pop command gets no pop item.
        if (pop != null) {
            JMenuItem item = addActionMenuItem(ActionInfo.PAD_POP, pop);
            // The action's name is replaced: a detached pad shows attach, an attached one pop out.
            item.setText(languageManager.getText(pad.isDetached() ? "common.attach" : "comp.tbarpan.popout"));
        }
    }

    /**
     * Defaults and display properties items of the pad.
     */
    public void addPadSettingsItems(LCPad pad) {
        // The separator is added even when the pad is null and no items follow it.
        addSeparator();
        addDefaultsMenu(pad);
        addDisplayPropsMenu(pad);
    }

    /**
     * Print and help items; without a pad only the general help.
     */
    public void addCommonItems(LCPad pad) {
        if (pad != null) {
            addPrintMenu(pad);
            addHelpMenu(pad);
        } else {
            // Needs a LiveChartState with a container; without help.general.url the default ""
            // makes addHelpItem add nothing.
            LCPadContainer container = LiveChartState.getInstance().getLcPadContainer();
            addHelpItem(container.getDefaultSessionProperties().getProperty("help.general.url", ""));
        }
    }

    // ------------------------------------------------------------------ symbol menus

    /**
     * Symbol menu items for the symbol; labels followed by the symbol.
     */
    public void populateSymbolMenu(Set allowedPads, String symbol, ActiveField field) {
        // Items are added even for an empty symbol; their labels then carry no symbol.
        addSymbolItems(allowedPads, symbol, true);
    }

    /**
     * Symbol menu for a list of symbols: pad items open the clicked symbol, or the whole list when
     * none was clicked.
     */
    public void populateSymbolMenuWithSymbols(Set allowedPads, String symbols, String clickedSymbol, ActiveField field) {
        // Example: symbols "A,B" with no clicked symbol gives the target "A,B"; with clicked "B"
        // only B is used, in labels and commands alike.
        String target = CommonUtils.isEmpty(clickedSymbol) ? symbols : clickedSymbol;
        addSymbolItems(allowedPads, target, true);
    }

    /**
     * Symbol menu with plain labels; the trade menu follows when asked for.
     */
    public void populateSymbolMenuNoSymbols(Set allowedPads, String symbol, ActiveField field, boolean withTrade) {
        // The trade submenu gets a fresh property set holding only the symbol; addTradeMenu adds
        // the pad type.
        addSymbolItems(allowedPads, symbol, false);
        if (withTrade)
            addTradeMenu(new LCSessionProperties("symbol", symbol));
    }

    /**
     * Symbol menu items for the chart's symbol.
     */
    public void addSymbolContextItems(LCPad pad, String symbol, Set allowedPads) {
        // An empty or null symbol adds nothing.
        if (!CommonUtils.isEmpty(symbol))
            addSymbolItems(allowedPads, symbol, true);
    }

    /**
     * One item per configured symbol menu entry whose pad is allowed (all are when allowedPads is
     * null).
     */
    private void addSymbolItems(Set allowedPads, final String symbol, boolean withSymbol) {
        // Walks the shared list as last loaded; an empty list adds nothing.
        for (Iterator i = symbolMenuItems.iterator(); i.hasNext();) {
            final ConfiguredItem item = (ConfiguredItem) i.next();
            // URL entries are never filtered; a pad entry is dropped when a set is given that
            // lacks its pad type.
            if (item.pad != null && allowedPads != null && !allowedPads.contains(item.pad))
                continue;
            String label = labelOf(item);
            // Example: label "Chart" and symbol "XYZ" give "Chart XYZ"; an empty symbol leaves the
            // label bare.
            if (withSymbol && !CommonUtils.isEmpty(symbol))
                label = label + " " + symbol;
            Command command;
            // An entry with both a pad and a url opens the pad.
            if (item.pad != null) {
                // item and symbol are captured as finals, so each item opens its own pad type for
                // the symbol of this call.
                command = new Command() {
                    public final void execute() {
                        SymbolPadOpener.openPadForSymbols(LiveChartState.getInstance().getLcPadContainer(), item.pad, symbol, -1);
                    }
                };
            } else {
                command = createUrlCommand(item.url, new LCSessionProperties("symbol", symbol));
            }
            addMenuItem(label, null, -1, command);
        }
    }

    /**
     * Trade submenu for the "symbol" (and "account") in props, plus the menu's pad type; nothing
     * when no trade menu is configured.
     */
    public void addTradeMenu(LCSessionProperties props) {
        // Returns before touching props, so the caller's properties change only when a menu is
        // actually built.
        if (tradeMenuItems.isEmpty())
            return;
        // Writes padtype into the caller's props, which every trade item then shares.
        if (pad != null)
            props.setProperty("padtype", pad.getType());
        // Goes under the fixed submenu id "trade", titled with a common text.
        addSubmenu("trade", languageManager.getCommonText("trade"), null);
        for (Iterator i = tradeMenuItems.iterator(); i.hasNext();) {
            ConfiguredItem item = (ConfiguredItem) i.next();
            addSubmenuItem("trade", labelOf(item), null, -1, createUrlCommand(item.url, props));
        }
    }

    /**
     * Context menu configured for the pad ("contextmenu." properties of its pad info, the same
     * form as the symbol menu); url entries get the bindings (symbol, price ...) as placeholders.
     */
    public void addContextMenu(LCPad pad, Map bindings) {
        // The pad and the bindings must not be null; a pad without pad info adds nothing.
        LCPadInfo info = pad.getPadInfo();
        if (info == null)
            return;
        // The contextmenu. sub-properties are read by the same rules as the symbol and trade
        // menus, anew on every call and not kept.
        List items = readItems(info.getProperties().getSubProperties("contextmenu."));
        LCSessionProperties props = new LCSessionProperties();
        // Keys and values go through String.valueOf, so a null binding value becomes the text
        // "null".
        for (Iterator i = bindings.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            props.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        // Pad entries open this symbol, or "" when the bindings hold none.
        final String symbol = props.getProperty("symbol", "");
        for (Iterator i = items.iterator(); i.hasNext();) {
            final ConfiguredItem item = (ConfiguredItem) i.next();
            // Unlike the symbol menu, these entries are not filtered by allowed pads and their
            // labels never get the symbol.
            Command command = item.pad == null ? createUrlCommand(item.url, props) : new Command() {
                public final void execute() {
                    SymbolPadOpener.openPadForSymbols(LiveChartState.getInstance().getLcPadContainer(), item.pad, symbol, -1);
                }
            };
            addMenuItem(labelOf(item), null, -1, command);
        }
    }

    /**
     * "Add to list" item: picks a portfolio from the list tree and adds the symbol to it.
     */
    public JMenuItem addToPortfolioMenu(final String symbol) {
        // The symbol is captured; the list action gets it through a provider made when the item is
        // clicked.
        return addMenuItem(languageManager.getText("comp.lcpopmen.addtolist"), null, -1, new Command() {
            public final void execute() {
                new AddToListSymbolAction(new SymbolActionSourceProvider() {
                    public final SymbolActionSource getSymbolActionSource() {
                        return new SymbolActionSource(symbol);
                    }
                }).execute();
            }
        });
    }
}
