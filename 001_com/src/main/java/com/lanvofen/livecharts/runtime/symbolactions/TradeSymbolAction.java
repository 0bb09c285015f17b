/*
 * Turns a symbol action into a buy or sell request on the trade ticket pad. The constructor stores
 * an action type, execute sends the current source's symbol attribute to a pad that already
 * exists, and getLabel gives the matching localized text.
 */
package com.lanvofen.livecharts.runtime.symbolactions;

import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeActionType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeTicketPad;
import com.lanvofen.util.i18n.LanguageManager;

public final class TradeSymbolAction extends ActiveFieldResolver {
    private final int actionType;

    public TradeSymbolAction(SymbolActionSourceProvider symbolActionSourceProvider, int actionType) {
        super(symbolActionSourceProvider);
        this.actionType = actionType;
    }

    public final void execute() {
        BamlTradeTicketPad bamlTradeTicketPad;
        // When getExistingInstance returns null, the action does nothing.
        if ((bamlTradeTicketPad = BamlTradeTicketPad.getExistingInstance()) != null) {
            // Any actionType other than 1 is sent as sell, while getLabel gives an empty label for
            // values other than 1 and 2.
            bamlTradeTicketPad.prepareTrade(null, sourceProvider.getSymbolActionSource().getSymbolAttribute(),
                    actionType == 1 ? BamlTradeActionType.buy : BamlTradeActionType.sell);
        }
    }

    @Override
    public final String getLabel() {
        return actionType == 1 ? LanguageManager.getInstance().getCommonText("buy")
                : actionType == 2 ? LanguageManager.getInstance()
                .getCommonText("sell") : "";
    }
}
