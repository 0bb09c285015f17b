/*
 * Lets the user add the current symbol to a portfolio list. execute builds a fully expanded popup
 * tree of portfolios and shows it at the parent component. Picking a portfolio adds a position for
 * the symbol, notifies PortfolioManager and confirms with an info dialog. The symbol is read from
 * the source provider when the pick happens, not when the menu opens.
 */
package com.lanvofen.livecharts.runtime.symbolactions;

import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.livecharts.common.LCTreePopupMenu;
import com.lanvofen.livecharts.newquotes.QuoteUtils;
import com.lanvofen.livecharts.portfolio.PortfolioManager;
import com.lanvofen.livecharts.portfolio.PortfolioPosition;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public final class AddToListSymbolAction extends ActiveFieldResolver
{
    /**
     * -1 means unset. execute then uses x = 0 and the parent's height for y, which places the
     * popup just below the component; setPopupPoint overrides both.
     */
    private int popupX = -1;
    private int popupY = -1;

    public AddToListSymbolAction(SymbolActionSourceProvider provider)
    {
        super(provider);
    }

    public final void execute()
    {
        // setText and setIcon are overridden to do nothing, and the display text comes from the
        // active tree node.
        LCTreePopupMenu menu = new LCTreePopupMenu() {
            @Override
            public final void setText(String text)
            {
            }

            @Override
            public final void setIcon(Icon icon)
            {
            }

            @Override
            public final void onValueSelected(final Object value)
            {
                // add the symbol to the selected list, then notify the user
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run()
                    {
                        if (value != null && value instanceof IPortfolio)
                        {
                            String symbol = AddToListSymbolAction.this.sourceProvider
                                .getSymbolActionSource().getSymbolAttribute();

                            IPortfolio portfolio = (IPortfolio) value;
                            portfolio.addPosition(new PortfolioPosition(symbol));
                            // The manager passes itself as the second argument when it announces
                            // the changed portfolio.
                            PortfolioManager.getInstance().notifyPortfolioChanged(
                                portfolio, PortfolioManager.getInstance());

                            // The message is the common "addedtolist" text, formatted with the
                            // symbol and the portfolio name.
                            GuiUtil.showInfoDialog((Component) null, LanguageManager.getInstance().
                                formatCommon("addedtolist", new Object[]{
                                symbol, portfolio.getName()}));
                        }
                    }
                });
            }

            @Override
            public final String getDisplayText()
            {
                return getActiveNodeAsString();
            }
        };

        // The tree is rebuilt on every execute, so it reflects the portfolios as they are at that
        // moment.
        menu.setRootTreeNode(QuoteUtils.buildPortfolioTreeFull(null, false, true));
        menu.expandAll();

        // show the tree right where the menu item is
        menu.showPopup(parentComponent, popupX >= 0 ? popupX : 0,
            popupY >= 0 ? popupY : parentComponent.getBounds().height, 0);
    }

    @Override
    public final String getLabel()
    {
        return LanguageManager.getInstance().getCommonText("addtolist");
    }

    public final void setPopupPoint(int x, int y)
    {
        popupX = x;
        popupY = y;
    }
}
