package com.lanvofen.livecharts.common;

import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.MonsoonClipboard;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.undo.UndoManager;
import com.lanvofen.livecharts.runtime.undo.UndoableContext;
import com.lanvofen.livecharts.applets.FontSizeComponent;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.util.common.CommonUtils;

import java.util.Iterator;
import java.util.Set;

/**
 * Top-level menu that refreshes the state of every tracked item in the bar whenever its own state
 * changes, such as when it is opened.
 */
public final class MQMenuBar$MonsoonMenu extends Menu {
    final MQMenuBar bar;

    MQMenuBar$MonsoonMenu(MQMenuBar bar, String title) {
        super(title);

        this.bar = bar;
        addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent evt) {
                // Ignores events from any source other than this menu.
                if (evt.getSource() == MQMenuBar$MonsoonMenu.this) {
                    MQMenuBar menuBar = MQMenuBar$MonsoonMenu.this.bar;
                    LiveChartState state = LiveChartState.getInstance();
                    JMenuItem pasteMenuItem = (JMenuItem) menuBar.menuItems.get(ActionInfo.GENERAL_PASTE);

                    // Paste is enabled only with clipboard content, and its label then names the
                    // pad type held. A pad type with no info gives an empty name.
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

                    // Refreshed only when both undo and redo exist, that is, when undo is
                    // supported. Descriptions are read only when the matching canUndo or canRedo
                    // is true. A disabled item gets back the action's plain name.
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

                    // New, template, import and copy page require canAddWorkspace. Delete requires
                    // at least two workspaces, so the last page cannot be removed.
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

                    // Reselects the theme and font-size radios from the current parameters. An
                    // empty parameter keeps whatever was selected before.
                    String themeFileName = state.getParameter("themefile");
                    if (!CommonUtils.isEmpty((Object) themeFileName)) {
                        menuBar.setItemChecked(themeFileName, true);
                    }

                    String fontSizeFileName = state.getParameter("fontsizefile");
                    if (!CommonUtils.isEmpty((Object) fontSizeFileName)) {
                        menuBar.setItemChecked(fontSizeFileName, true);
                    }

                    // Selects the font size a second time through fontSizeItems, reading the same
                    // parameter.
                    String currentFontSizeFileName = LiveChartState.getInstance().getParameter("fontsizefile");
                    if (!CommonUtils.isEmpty((Object) currentFontSizeFileName)) {
                        RadioMenuItem currentFontSizeItem = (RadioMenuItem) menuBar.fontSizeItems.get(currentFontSizeFileName);

                        if (currentFontSizeItem != null) {
                            currentFontSizeItem.setSelected(true);
                        }
                    }

                    // The check mark follows the component's visibility only while the component
                    // is available.
                    if ((menuBar.fontSizeComponentItem != null)) {
                        FontSizeComponent fontSizeComponent = menuBar.applet.getFontSizeComponent();

                        if ((fontSizeComponent != null) && fontSizeComponent.isAvailable()) {
                            menuBar.fontSizeComponentItem.setSelected(fontSizeComponent.isVisible());
                        }
                    }

                    boolean autoHideTitlebars = LCProperties.getInstance().getBoolean("AUTO_HIDE_TITLEBARS");

                    menuBar.setCheckedSilently(ActionInfo.GENERAL_AUTO_TITLEBAR, autoHideTitlebars);

                    // Auto-hide disables both manual titlebar actions. Otherwise Show needs a
                    // visible pad with a hidden titlebar, and Hide needs one with a shown
                    // titlebar. With no visible pads, both stay disabled.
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

                    // The toolbar and clock checks are skipped when the applet has no toolbar
                    // panel or no market clock.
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
