/*
 * Market-Q factory variant that adds a trade button to pad title bars and answers two extra
 * context lookups for quote tables. When pressed, the trade button asks the pad for its trade
 * symbol and runs the trade command built by LCPopupMenu. The button shows only when the pad's
 * info supports the "trade" action. For quote tables, findValueInContext always reports that a
 * trade account is required and, for nfs portfolios, supplies the account value; every other query
 * goes to the superclass.
 */
package com.lanvofen.livecharts.cobrand.nfs;

import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.MarketQFactory;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.PadTitlebarButtonPanel;
import com.lanvofen.livecharts.newquotes.QuoteTable;
import com.lanvofen.livecharts.portfolio.PortfolioTypes;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionType;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class NfsFactory extends MarketQFactory {

  // Makes sure the language manager is initialized when this factory is loaded.
  static {
    LanguageManager.getInstance();
  }

  /**
   * Returns an anonymous panel that keeps the standard title bar buttons and adds the trade button
   * in front of them.
   */
  public final PadTitlebarButtonPanel createPadTitlebarButtonPanel(final TitlebarPanel titlebarPanel) {
    return new PadTitlebarButtonPanel(titlebarPanel) {
      private BaseTitlebarButton tradeButton;

      protected final void createButtons() {
        // The standard buttons are created first, so inserting at index 0 afterwards places the
        // trade button ahead of them.
        super.createButtons();

        tradeButton = new BaseTitlebarButton() {
          public final void paint(Graphics g) {
            super.paint(g);

            // The glyph is drawn around the button's centre and spans 9 pixels vertically, from yc
            // - 4 to yc + 4.
            int xc = getWidth() / 2;
            int yc = getHeight() / 2;

            g.drawLine(xc, yc - 4, xc, yc + 4);
            g.drawLine(xc - 2, yc - 3, xc + 2, yc - 3);
            g.drawLine(xc - 3, yc - 2, xc - 2, yc - 2);
            g.drawLine(xc + 2, yc - 2, xc + 3, yc - 2);
            g.drawLine(xc - 3, yc - 1, xc - 2, yc - 1);
            g.drawLine(xc - 2, yc, xc + 2, yc);
            g.drawLine(xc + 2, yc + 1, xc + 3, yc + 1);
            g.drawLine(xc - 3, yc + 2, xc - 2, yc + 2);
            g.drawLine(xc + 2, yc + 2, xc + 3, yc + 2);
            g.drawLine(xc - 2, yc + 3, xc + 2, yc + 3);
          }
        };

        tradeButton.addActionListener(new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            final LCPad pad = titlebar.getLcPad();

            // A null or empty symbol means there is nothing to trade, so the press does nothing; a
            // null command is skipped in the same way.
            final String symbol = pad.getSymbolForAction(SymbolActionType.TRADE);
            if (!CommonUtils.isEmpty(symbol)) {
              Command cmd = LCPopupMenu.getTradeCommand("trade", symbol, pad);
              if (cmd != null) {
                cmd.execute();
              }
            }
          }
        });

        tradeButton.setToolTipText(languageManager.getText("common.trade"));

        add(tradeButton, 0);
      }

      public final void updateButtonVisibility() {
        super.updateButtonVisibility();
        // tradeButton stays null until createButtons assigns it, so an earlier call only updates
        // the standard buttons.
        if (tradeButton != null) {
          final LCPadInfo padInfo = titlebar.getLcPad().getPadInfo();
          // Hidden when the pad has no info, so a pad without info never shows the button.
          tradeButton.setVisible(padInfo != null && padInfo.isActionSupported("trade"));
        }
      }
    };
  }

  public final String findValueInContext(Object context, String name) {
    // The name must match exactly and the context must be a QuoteTable, so "true" is returned for
    // no other context.
    if ("tradeaccountrequired".equals(name) && (context instanceof QuoteTable)) {
      return "true";
    }

    if ("account".equals(name) && (context instanceof QuoteTable)) {
      final QuoteTable quoteTable = (QuoteTable)context;
      final IPortfolio portfolio = quoteTable.getQuotesModel().getPortfolio();
      // Applies only when the table has a portfolio and its type equals
      // PortfolioTypes.nfsPortfolioType; a null portfolio or another type falls through to the
      // superclass.
      if (portfolio != null && PortfolioTypes.nfsPortfolioType == portfolio.getPortfolioType()) {
        // Returns the result of CommonUtils.stringOrDefault applied to the portfolio's server id
        // and its name.
        return CommonUtils.stringOrDefault(portfolio.getServerId(), portfolio.getName());
      }
    }

    return super.findValueInContext(context, name);
  }
}
