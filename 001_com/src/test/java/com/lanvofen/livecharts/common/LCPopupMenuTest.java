/*
 * Exercises LCPopupMenu's static symbol and trade menus, its id-addressed submenus and its
 * scrolling of long menus. The symbol and trade menus are loaded once from session properties and
 * are shared by every menu built afterwards. Because that state is static, clear() reloads both
 * from empty properties after each test, so no entries carry over to the next test. labels and
 * shownLabels read item texts from the menu's components, the second keeping only visible ones.
 * open calls the menu's own PopupMenuListeners by hand, so scrolling can be tested without showing
 * a window.
 */
package com.lanvofen.livecharts.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanvofen.util.Command;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.junit.After;
import org.junit.Test;

/**
 * The popup menus built from the server's "symbolmenu." and "trademenu." properties, and the
 * submenus addressed by id.
 */
public class LCPopupMenuTest {

    @After
    public void clear() {
        LCPopupMenu.loadSymbolMenuItems(new LCSessionProperties());
        LCPopupMenu.loadTradeMenu(new LCSessionProperties());
    }

    /**
     * Only JMenuItem components count, so separators are skipped; submenus are JMenuItems in Swing
     * and would be listed.
     */
    private static List labels(LCPopupMenu menu) {
        List result = new ArrayList();
        Component[] items = menu.getComponents();
        for (int i = 0; i < items.length; i++)
            if (items[i] instanceof JMenuItem)
                result.add(((JMenuItem) items[i]).getText());
        return result;
    }

    private static LCSessionProperties symbolMenu() {
        LCSessionProperties props = new LCSessionProperties();
        // The list entry " research" with a leading space still matches, so names are trimmed. The
        // "empty" entry has a label but neither pad nor url, and the assertions show it never
        // becomes an item.
        props.setProperty("symbolmenu.list", "news, research,empty");
        props.setProperty("symbolmenu.news.pad", "news");
        props.setProperty("symbolmenu.news.label", "News");
        props.setProperty("symbolmenu.research.url", "http://127.0.0.1/research?s={symbol}");
        props.setProperty("symbolmenu.research.label", "Research");
        props.setProperty("symbolmenu.empty.label", "Nothing");
        // loadSymbolMenuItems is handed only the keys under "symbolmenu.", the same shape the
        // trade test builds by hand with bare "list" and "buy." keys.
        return props.getSubProperties("symbolmenu.");
    }

    @Test
    public void symbolMenuFollowsTheProperties() {
        LCPopupMenu.loadSymbolMenuItems(symbolMenu());

        LCPopupMenu menu = new LCPopupMenu();
        // With a null set of allowed pads every usable entry is kept, and each label gets the
        // symbol appended after a space.
        menu.populateSymbolMenu(null, "IBM", null);
        assertEquals(java.util.Arrays.asList("News IBM", "Research IBM"), labels(menu));

        // pad entries not allowed here are left out; page entries stay
        LCPopupMenu chartOnly = new LCPopupMenu();
        // The news entry names pad "news", which is not in the set {"chart"}, so only Research IBM
        // remains.
        chartOnly.populateSymbolMenu(Collections.singleton("chart"), "IBM", null);
        assertEquals(Collections.singletonList("Research IBM"), labels(chartOnly));

        LCPopupMenu plain = new LCPopupMenu();
        // The NoSymbols variant keeps the bare labels even though a symbol is passed.
        plain.populateSymbolMenuNoSymbols(null, "IBM", null, false);
        assertEquals(java.util.Arrays.asList("News", "Research"), labels(plain));
    }

    @Test
    public void tradeCommandsComeFromTheTradeMenu() {
        // Before any trade menu is loaded, which includes the state right after clear(), no
        // command exists for any name.
        assertNull(LCPopupMenu.getTradeCommand("buy", "IBM", null));
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("list", "buy");
        props.setProperty("buy.label", "Buy");
        props.setProperty("buy.url", "http://127.0.0.1/trade?s={symbol}");
        LCPopupMenu.loadTradeMenu(props);
        assertNotNull(LCPopupMenu.getTradeCommand("buy", "IBM", null));
        // Only names in the list produce commands, and "sell" has no entry.
        assertNull(LCPopupMenu.getTradeCommand("sell", "IBM", null));

        LCPopupMenu menu = new LCPopupMenu();
        // addTradeMenu builds a "trade" submenu with one item per listed trade entry, taking the
        // symbol from the properties it is given.
        menu.addTradeMenu(new LCSessionProperties("symbol", "IBM"));
        assertEquals(1, menu.getSubmenu("trade").getItemCount());
        assertEquals("Buy", menu.getSubmenu("trade").getItem(0).getText());
    }

    @Test
    public void itemsRunTheirCommandsAndSubmenusAreFoundById() {
        // A one-element array lets the anonymous Command increment the count. Each doClick must
        // run the command exactly once, giving two runs in total.
        final int[] runs = {0};
        Command count = new Command() {
            public void execute() {
                runs[0]++;
            }
        };
        LCPopupMenu menu = new LCPopupMenu();
        menu.addMenuItem("One", null, -1, count).doClick();
        menu.addSubmenu("more", "More", null);
        menu.addSubmenuItem("more", "Two", null, -1, count).doClick();
        menu.addSubmenuSeparator("more");
        assertEquals(2, runs[0]);
        // The submenu holds its item and the separator, so the count is two.
        assertEquals(2, menu.getSubmenu("more").getMenuComponentCount());
        assertNull(menu.getSubmenu("none"));

        MenuItem filter = new MenuItem("Filter");
        filter.setId("filter");
        menu.add(filter);
        // The first item and the "more" submenu sit at indexes 0 and 1, so the MenuItem with id
        // "filter" lands at 2; an unknown id gives -1.
        assertEquals(2, menu.indexOfMenuItem("filter"));
        assertEquals(-1, menu.indexOfMenuItem("none"));
    }

    private static List shownLabels(LCPopupMenu menu) {
        List result = new ArrayList();
        Component[] items = menu.getComponents();
        for (int i = 0; i < items.length; i++)
            if (items[i] instanceof JMenuItem && items[i].isVisible())
                result.add(((JMenuItem) items[i]).getText());
        return result;
    }

    private static LCPopupMenu menuOfFive() {
        LCPopupMenu menu = new LCPopupMenu();
        for (int i = 0; i < 5; i++)
            menu.addMenuItem("Item " + i, null, -1, null);
        return menu;
    }

    /**
     * Calls each listener directly with a fresh event, as Swing would when the menu is shown or
     * hidden.
     */
    private static void open(LCPopupMenu menu, boolean open) {
        PopupMenuListener[] listeners = menu.getPopupMenuListeners();
        for (int i = 0; i < listeners.length; i++)
            if (open)
                listeners[i].popupMenuWillBecomeVisible(new PopupMenuEvent(menu));
            else
                listeners[i].popupMenuWillBecomeInvisible(new PopupMenuEvent(menu));
    }

    @Test
    public void theWheelStopsAtTheLastItemOfAScrollingMenu() {
        LCPopupMenu menu = menuOfFive();
        menu.setVisibleItemsAtTime(3);
        open(menu, true);
        try {
            // Five items with three shown at a time. The window starts at items 0 to 2, and three
            // one-unit wheel steps must stop at 2 to 4, the last full window, rather than
            // scrolling past the end.
            for (int i = 0; i < 3; i++)
                menu.dispatchEvent(new MouseWheelEvent(menu, MouseEvent.MOUSE_WHEEL, 0, 0, 1, 1, 0, false,
                        MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
            assertEquals(Arrays.asList("Item 2", "Item 3", "Item 4"), shownLabels(menu));
        } finally {
            // The menu is closed in finally so its listeners see the close even when the assertion
            // fails.
            open(menu, false);
        }
    }

    @Test
    public void turningScrollingOffShowsEveryItemAgain() {
        LCPopupMenu menu = menuOfFive();
        menu.setVisibleItemsAtTime(3);
        open(menu, true);
        open(menu, false);
        // After opening and closing once, three items are still visible, so the window of three
        // remains in effect.
        assertEquals(3, shownLabels(menu).size());

        // A count of 0 turns scrolling off. The next open and close make all five items visible
        // again, and the component count shows that none were added or removed along the way.
        menu.setVisibleItemsAtTime(0);
        open(menu, true);
        open(menu, false);
        assertEquals(labels(menu), shownLabels(menu));
        assertEquals(5, menu.getComponentCount());
    }
}
