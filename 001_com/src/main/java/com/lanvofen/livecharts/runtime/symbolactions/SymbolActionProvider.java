/*
 * Turns a comma-separated list of action ids into action resolvers that share one symbol source,
 * then builds a SymbolActionPanel from them. The list comes from the "symbolactions" session
 * property or is passed in directly. Ids are matched without regard to case and keep their list
 * order. Trade ids count only while trading is enabled, custom ids are resolved by the pad
 * container's factory and dropped when it returns null, and unrecognised ids are skipped.
 */
package com.lanvofen.livecharts.runtime.symbolactions;

import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

public final class SymbolActionProvider
{
    private List actions;

    private SymbolActionSourceProvider sourceProvider;

    public SymbolActionProvider(LCSessionProperties props, SymbolActionSourceProvider sourceProvider)
    {
        // A missing property becomes an empty list string.
        this(props.getProperty("symbolactions", ""), sourceProvider);
    }

    public SymbolActionProvider(String actionsList, SymbolActionSourceProvider sourceProvider)
    {
        this.sourceProvider = sourceProvider;

        parseActions(actionsList);
    }

    private void parseActions(String actionList)
    {
        actions = new ArrayList();

        String[] actionSources = CommonUtils.splitByComma(actionList);
        for (String src : actionSources) {
            // For example, "addtolist,pad.quote" yields an add-to-list action followed by a pad
            // action with id "quote".
            if ("addtolist".equalsIgnoreCase(src))
                actions.add(new AddToListSymbolAction(sourceProvider));
            else if ("addalert".equalsIgnoreCase(src))
                actions.add(new AlertSymbolAction(sourceProvider));
            else if ("trade.buy".equalsIgnoreCase(src) && BamlPadUtils.isTradingEnabled())
                actions.add(new TradeSymbolAction(sourceProvider, 1));
            else if ("trade.sell".equalsIgnoreCase(src) && BamlPadUtils.isTradingEnabled())
                actions.add(new TradeSymbolAction(sourceProvider, 2));
            else if (src.toLowerCase().startsWith("pad.")) {
                // Keeps everything after the first dot, with its case: "Pad.news.x" gives the id
                // "news.x".
                String padId = src.substring(src.indexOf(".") + 1);
                actions.add(new PadSymbolAction(sourceProvider, padId));
            }
            else if (src.toLowerCase().startsWith("custom."))
            {
                String actionId = src.substring(src.indexOf(".") + 1);
                ActiveFieldResolver action = LiveChartState.getInstance().getLcPadContainer().
                    getMonsoonFactory().createCustomSymbolAction(sourceProvider, actionId);

                if (action != null)
                    actions.add(action);
            }
        }
    }

    public final SymbolActionPanel getSymbolActionPanel()
    {
        // Left-aligned, with horizontal gap 5, vertical gap 3 and layout-spaced separators.
        return buildPanel(FlowLayout.LEFT, 5, 3, true);
    }

    public final SymbolActionPanel createPanel(int spacing, int vgap, boolean includeSeparators)
    {
        return buildPanel(FlowLayout.LEFT, spacing, vgap, includeSeparators);
    }

    private SymbolActionPanel buildPanel(int alignment, int spacing, int vgap,
        boolean includeSeparators)
    {
        // Returns null when no action was parsed, so callers must check the result before
        // attaching it.
        if (actions.size() == 0)
            return null;

        return new SymbolActionPanel(alignment, spacing, vgap, includeSeparators, actions);
    }
}
