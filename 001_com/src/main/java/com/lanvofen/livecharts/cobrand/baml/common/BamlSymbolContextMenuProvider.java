/*
 * Adds a buy item and a sell item to a symbol's popup menu, each built from a
 * BamlPadUtils.ActionInfo that supplies its label, optional icon and a command bound to the
 * symbol. Each item is enabled only when BamlPadUtils reports that action as allowed for the
 * symbol, and populateMenu always returns true.
 */
package com.lanvofen.livecharts.cobrand.baml.common;

import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.SymbolContextMenuProvider;
import com.lanvofen.util.i18n.LanguageManager;

import javax.swing.JMenuItem;

/**
 * Common context menu provider which adds buy and sell items, optionally with icons.
 * Items are enabled or disabled based on the symbol.
 */
public final class BamlSymbolContextMenuProvider implements SymbolContextMenuProvider {

    private static BamlPadUtils.ActionInfo[] actions;

    static {
        // Gets the LanguageManager singleton before the action array is built.
        LanguageManager.getInstance();
        actions = new BamlPadUtils.ActionInfo[]{
                BamlPadUtils.ActionInfo.buy,
                BamlPadUtils.ActionInfo.sell
        };
    }

    public final int getItemsPosition() {
        return 10;
    }

    public final boolean populateMenu(LCPopupMenu menu, String symbol, boolean wantIcon) {
        for (BamlPadUtils.ActionInfo info : actions) {
            // The icon is attached only when wantIcon is true; the command carries just the
            // symbol, with its other arguments null.
            JMenuItem item = menu.addMenuItem(info.toString(),
                    wantIcon ? info.getIcon() : null,
                    -1,
                    info.createSymbolCommand(symbol, null, null, null)
            );
            item.setEnabled(BamlPadUtils.isSymbolActionEnabled(info,
                    symbol, null));
        }
        return true;
    }
}
