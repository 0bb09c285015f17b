/*
 * Specializes the option panel for futures options: the call table's Black-Scholes settings are
 * switched to futures mode, and extra futures quote fields are shown. setSymbol tears down the
 * previous chains and quote record and requests new chains from the factory. onStatusChanged fills
 * in the pairs and filter once the chains report status 0. The underlier shown in the detailed
 * quote panel follows either the first underlier in the chains or the underlier of the first
 * chosen expiration, through setUnderlierSymbol. Every status change is passed to the option
 * listeners as a message.
 */
package com.lanvofen.livecharts.futopt;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.options.OptionPair;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteSimplePanel;
import com.lanvofen.livecharts.newoptions.OptionFactory;
import com.lanvofen.livecharts.newoptions.OptionFilter;
import com.lanvofen.livecharts.newoptions.OptionFilterDialog;
import com.lanvofen.livecharts.newoptions.OptionListener;
import com.lanvofen.livecharts.newoptions.OptionPanel;
import com.lanvofen.livecharts.newquotes.QuoteTable;
import com.lanvofen.util.common.CommonUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class FutureOptionPanel extends OptionPanel
{
    public FutureOptionPanel(OptionFactory optionFactory, DetailedQuoteSimplePanel underlierPanel)
    {
        super(optionFactory, underlierPanel);
        callTable.getBlackScholesSettings().setFutureOptions(true);
    }

    @Override
    public final void setSymbol(String underlierSymbol)
    {
        // A repeated non-null symbol is ignored; null always clears the panel, even when it is
        // already empty.
        if (underlierSymbol == null || !underlierSymbol.equals(symbol))
        {
            callTable.getQuotesModel().clear();
            putTable.getQuotesModel().clear();
            ((StrikeTableModel)strikeTable.getModel()).fireTableDataChanged();

            // The listener is removed before disposal, so the old chains no longer call back into
            // this panel.
            if (optionChains != null)
            {
                optionChains.removeStatusListener(this);
                optionChains.dispose();
                optionChains = null;
            }

            if (symbolRecord != null)
            {
                symbolRecord.stop();
                symbolRecord = null;
            }

            optionPairs = new OptionPair[0];
            clearPairs();

            symbol = underlierSymbol;
            filter.resetFields(false);

            // An empty symbol leaves the panel cleared, with no download and no message.
            if (!CommonUtils.isEmpty((Object)underlierSymbol))
            {
                for (Iterator optionListenerIterator = listeners.iterator(); optionListenerIterator.hasNext();)
                    ((OptionListener)optionListenerIterator.next()).onMessage(1, languageManager.getText("common.downloading").concat("..."));

                optionChains = factory.getOptionChains(underlierSymbol);
                optionChains.addStatusListener(this);

                // A new FutOpt starts at status 3 and changes it only through posted Swing tasks,
                // so its result normally arrives via the listener; this call covers chains that
                // are already complete.
                if (optionChains.getStatus() == 0)
                    onStatusChanged(optionChains, 0, 0);
            }
        }
    }

    @Override
    public final void onStatusChanged(StatusSource source, int oldStatus, int newStatus)
    {
        // Only success from the current chains rebuilds the data; results from other sources are
        // ignored here.
        if (source == optionChains && newStatus == 0)
        {
            String[] underliers = optionChains.getUnderliers();
            String underlierSymbol = "";
            if (underliers != null && underliers.length > 0)
                underlierSymbol = underliers[0];
            setUnderlierSymbol(underlierSymbol);

            optionPairs = optionChains.getAllOptionPairs();
            if (optionPairs == null)
                optionPairs = new OptionPair[0];

            // a pending filter replaces the current one
            if (preferredFilter != null)
            {
                filter = preferredFilter;
                preferredFilter = null;
            }

            // This is recorded before retainExpirations drops expirations missing from the new
            // maturities. With no earlier selection, the filter is set to the maturity of the
            // first underlier; an existing selection is kept as far as it still applies.
            boolean hadExpirations = filter.getExpirations().size() > 0;

            // without previous expirations, preset it to the first underlier's maturity
            filter.retainExpirations(this.getMaturities());
            if (!CommonUtils.isEmpty((Object)underlierSymbol) && !hadExpirations)
            {
                Set expirations = new HashSet(Arrays.asList(new DateTime[] { optionChains.parseMaturity(underlierSymbol)} ));
                filter.setExpirations(expirations);
            }
            applyFilter();
        }

        // A different source entering error for the first time invalidates the panel.
        if (source != optionChains && newStatus == 2 && oldStatus != 2)
            invalidate();

        // Status 3 is shown as the common disconnected text. Otherwise the source's description is
        // used, with "" when it has none, or null when there is no source.
        String description = newStatus == 3 ?
            languageManager.getCommonText("disconnected") :
            (source != null? CommonUtils.stringOrDefault(source.getStatusDescription(), "") : null);

        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            OptionListener optionListener = (OptionListener)it.next();
            optionListener.onMessage(newStatus, description);
        }
    }

    public final void setUnderlierSymbol(String underlierSymbol)
    {
        // The running quote record is kept when the symbol is unchanged; otherwise it is stopped
        // and replaced, and the detailed quote panel follows.
        if (symbolRecord != null && symbolRecord.getSymbol().equals(underlierSymbol))
            return;

        if (symbolRecord != null)
        {
            symbolRecord.stop();
            symbolRecord = null;
        }

        symbolRecord = new OptionSymbolRecord(underlierSymbol);
        symbolRecord.start();

        detailedQuotePanel.setSymbol(underlierSymbol);
    }

    @Override
    public final Collection getAllFields()
    {
        // Swaps the issue description for the futures settlement, delivery and day-count fields,
        // then drops any fields marked as excluded.
        Collection fields = super.getAllFields();

        fields.remove(StandardActiveFields.issueDescription);
        fields.add(StandardActiveFields.newSettlement);
        fields.add(StandardActiveFields.oldSettlement);
        fields.add(StandardActiveFields.delivery);
        fields.add(StandardActiveFields.dte);
        fields.add(StandardActiveFields.tradeDays);

        StandardActiveFields.removeExcludedFields(fields);

        return fields;
    }

    @Override
    protected final String getPadType()
    {
        return "futopt";
    }

    @Override
    protected final int getPadCategory()
    {
        return 3;
    }

    /**
     * Uses the first element the set's iterator yields, so with several expirations the choice
     * depends on the set's order. An empty set selects the underlier "". A non-empty set requires
     * chains to be loaded; an unknown maturity yields a null underlier.
     */
    public final void updateUnderlierFromExpirations(Set expirations)
    {
        String newUnderlierSymbol = "";
        if (expirations.size() > 0)
        {
            DateTime maturity = ((DateTime)expirations.iterator().next());
            newUnderlierSymbol = optionChains.formatMaturity(maturity);
        }
        setUnderlierSymbol(newUnderlierSymbol);
    }

    @Override
    protected final OptionFilterDialog getOptionFilterDialog()
    {
        return new FutureOptionFilterDialog(getFilter(), getMaturities(), getOptionPairs());
    }

    @Override
    public final void setFilter(OptionFilter optionFilter)
    {
        // The underlier is updated before the base class stores and applies the filter.
        updateUnderlierFromExpirations(optionFilter.getExpirations());

        super.setFilter(optionFilter);
    }

    @Override
    protected final OptionTablePropertiesDialog createPropertiesDialog(QuoteTable quoteTable)
    {
        // Keeps the base properties dialog but gives it the futures options title.
        return new OptionTablePropertiesDialog(quoteTable)
        {
            @Override
            protected final String getDefaultTitle()
            {
                return messages.getText("comp.futopt.propdtitle");
            }
        };
    }
}
