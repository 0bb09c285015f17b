/*
 * Base menu bar that creates menu items bound to ActionInfo keys and keeps them in menuItems.
 * Their listeners look up the command in the pad container at click time, so an item runs whatever
 * command the container holds for its action right then. updateMenuHotkeys sets the accelerators
 * from the active hotkey template, and setCheckedSilently changes a checkbox without its action
 * listeners being called. Named checkbox items run a fixed command and are never put in the map.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.actions.HotkeyInfo;
import com.lanvofen.livecharts.runtime.actions.HotkeyManager;
import com.lanvofen.livecharts.runtime.actions.HotkeyTemplate;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public abstract class MonsoonMenuBar extends JMenuBar {
  protected static final LanguageManager languageManager = LanguageManager.getInstance();

  /**
   * Maps ActionInfo to its menu item; only items in this map get hotkey updates or silent check
   * changes. An equal ActionInfo added again replaces the earlier entry.
   */
  protected Map menuItems = new HashMap();

  protected final MenuItem createMenuItem(ActionInfo info, final boolean enabled) {
    MenuItem menuItem = new MenuItem(info.getName());
    menuItem.addActionListener(new MenuItemActionListener(this, info));
    menuItem.setEnabled(enabled);
    menuItems.put(info, menuItem);
    return menuItem;
  }

  protected final MenuItem createMenuItem(ActionInfo info) {
    return createMenuItem(info, true);
  }

  protected final CheckboxMenuItem createCheckboxMenuItem(ActionInfo info, boolean checked) {
    CheckboxMenuItem menuItem = new CheckboxMenuItem(info.getName(), checked);
    menuItem.addActionListener(new CheckboxMenuItemActionListener(this, info));
    menuItems.put(info, menuItem);
    return menuItem;
  }

  /**
   * Not stored in menuItems, so this item is skipped by updateMenuHotkeys and setCheckedSilently.
   * A null command leaves the item with no listener.
   */
  protected final CheckboxMenuItem createNamedCheckboxMenuItem(String text, boolean checked, Command command) {
    CheckboxMenuItem menuItem = new CheckboxMenuItem(text, checked);

    if (command != null)
      menuItem.addActionListener(new NamedCheckboxMenuItemActionListener(this, command));

    return menuItem;
  }

  /**
   * Does nothing unless the item mapped to info is a checkbox item. The listeners are detached
   * while the state changes and then re-attached in their original order, so none of them is
   * invoked by this update.
   */
  protected final void setCheckedSilently(ActionInfo info, boolean checked) {
    JMenuItem menuItem = (JMenuItem) menuItems.get(info);
    if (menuItem instanceof CheckboxMenuItem) {
      CheckboxMenuItem chb = (CheckboxMenuItem) menuItem;
      ActionListener[] actionListeners = chb.getActionListeners();
      for (int i = 0, actionListenersLength = actionListeners.length; i < actionListenersLength; i++) {
        ActionListener listener = actionListeners[i];
        chb.removeActionListener(listener);
      }

      chb.setSelected(checked);

      for (int i = 0, actionListenersLength = actionListeners.length; i < actionListenersLength; i++) {
        ActionListener listener = actionListeners[i];
        chb.addActionListener(listener);
      }
    }
  }

  public abstract void applyNewTheme();

  /**
   * Nothing changes if there is no hotkey manager or no active template.
   */
  public void updateMenuHotkeys() {
    HotkeyManager manager = HotkeyManager.getInstance();
    if (manager != null) {
      HotkeyTemplate template = manager.getActiveTemplate();
      if (template != null) {
        for (Iterator i = menuItems.entrySet().iterator(); i.hasNext();) {
          Map.Entry entry = (Map.Entry) i.next();
          ActionInfo actionInfo = (ActionInfo) entry.getKey();
          HotkeyInfo[] hotkeyInfos = template.getHotkeys(actionInfo);
          // Items whose action has no hotkey in the template get their accelerator cleared, so
          // bindings removed from the template disappear from the menu.
          if ((hotkeyInfos != null) && (hotkeyInfos.length > 0)) {
            ((JMenuItem) entry.getValue()).setAccelerator(manager.getKeyStroke(actionInfo));
          } else {
            ((JMenuItem) entry.getValue()).setAccelerator(null);
          }
        }
      }
    }
  }

  static final class MenuItemActionListener implements ActionListener {
      private ActionInfo info;

      MenuItemActionListener(MonsoonMenuBar menuBar, ActionInfo actionInfo) {
          info = actionInfo;
      }

    public final void actionPerformed(ActionEvent e) {
      // The command is looked up on each click; if the container has none for this action, the
      // click does nothing.
      Command command = LiveChartState.getInstance().getLcPadContainer().getCommand(info);
      if (command != null)
        command.execute();
    }
  }

  static final class CheckboxMenuItemActionListener implements ActionListener {
      private ActionInfo info;

      CheckboxMenuItemActionListener(MonsoonMenuBar menuBar, ActionInfo actionInfo) {
          info = actionInfo;
      }

    public final void actionPerformed(ActionEvent e) {
      Command command = LiveChartState.getInstance().getLcPadContainer().getCommand(info);
      if (command != null)
        command.execute();
    }
  }

  static final class NamedCheckboxMenuItemActionListener implements ActionListener {
      private Command command;

      NamedCheckboxMenuItemActionListener(MonsoonMenuBar menuBar, Command command) {
          this.command = command;
      }

    public final void actionPerformed(ActionEvent e) {
      // The command is never null here, because this listener is only added when a command was
      // given.
      command.execute();
    }
  }
}
