/*
 * Opens AlertManager's quote-alert prompt for the provider's current symbol, passing null as the
 * second argument; the label is the "comp.alert.setalert" text.
 */
package com.lanvofen.livecharts.runtime.symbolactions;

import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.util.i18n.LanguageManager;

public final class AlertSymbolAction extends ActiveFieldResolver
{
    public AlertSymbolAction(SymbolActionSourceProvider symbolSource)
    {
        super(symbolSource);
    }

    public final void execute()
    {
        AlertManager.getInstance().promptQuoteAlert(sourceProvider.getSymbolActionSource().getSymbolAttribute(), null);
    }

    @Override
    public final String getLabel()
    {
        return LanguageManager.getInstance().getText("comp.alert.setalert");
    }
}
