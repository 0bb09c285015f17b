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
 * Submenu that resyncs the whole bar's item states whenever its own state changes, for example on
 * selection.
 */
public final class MQMenuBar$MonsoonInnerMenu extends InnerMenu {
    final MQMenuBar bar;

    public MQMenuBar$MonsoonInnerMenu(MQMenuBar bar, String title) {
        super(title);

        this.bar = bar;
        addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent evt) {
                // Reacts only to this menu's own events.
                if (evt.getSource() == MQMenuBar$MonsoonInnerMenu.this) {
                    MQMenuBar menuBar = MQMenuBar$MonsoonInnerMenu.this.bar;
                    LiveChartState state = LiveChartState.getInstance();
                    JMenuItem pasteMenuItem = (JMenuItem) menuBar.menuItems.get(ActionInfo.GENERAL_PASTE);

                    // When the clipboard has content, the paste label names the pad type it holds.
                    // An unknown pad type gives an empty name.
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

                    // Both items exist only when undo is supported. A description is requested
                    // only after canUndo or canRedo has returned true. When an item is disabled,
                    // its plain action name is restored.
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

                    // Page creation items follow canAddWorkspace. Delete needs more than one
                    // workspace, so the last page can never be deleted.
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

                    // Marks the current theme and font size. An empty parameter leaves the
                    // previous selection unchanged.
                    String themeFileName = state.getParameter("themefile");
                    if (!CommonUtils.isEmpty((Object) themeFileName)) {
                        menuBar.setItemChecked(themeFileName, true);
                    }

                    String fontSizeFileName = state.getParameter("fontsizefile");
                    if (!CommonUtils.isEmpty((Object) fontSizeFileName)) {
                        menuBar.setItemChecked(fontSizeFileName, true);
                    }

                    // Also selects the font size through its own map, which reads the same
                    // parameter.
                    String currentFontSizeFileName = LiveChartState.getInstance().getParameter("fontsizefile");
                    if (!CommonUtils.isEmpty((Object) currentFontSizeFileName)) {
                        RadioMenuItem currentFontSizeItem = (RadioMenuItem) menuBar.fontSizeItems.get(currentFontSizeFileName);

                        if (currentFontSizeItem != null) {
                            currentFontSizeItem.setSelected(true);
                        }
                    }

                    // Syncs the check mark only when the component is still available.
                    if ((menuBar.fontSizeComponentItem != null)) {
                        FontSizeComponent fontSizeComponent = menuBar.applet.getFontSizeComponent();

                        if ((fontSizeComponent != null) && fontSizeComponent.isAvailable()) {
                            menuBar.fontSizeComponentItem.setSelected(fontSizeComponent.isVisible());
                        }
                    }

                    boolean autoHideTitlebars = LCProperties.getInstance().getBoolean("AUTO_HIDE_TITLEBARS");

                    menuBar.setCheckedSilently(ActionInfo.GENERAL_AUTO_TITLEBAR, autoHideTitlebars);

                    // With auto-hide on, manual show and hide are both disabled. Otherwise each is
                    // enabled only if some visible pad has a titlebar in the matching state. With
                    // no visible pads, both are disabled.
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

                    // The toolbar and clock checkboxes are synced only when those components
                    // exist.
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
