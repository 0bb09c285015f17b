/*
 * Styles and fills one footer cell of the quote table for a given column field, using the pad's
 * footer font, colours and border together with totals from the table's quotes model. The symbol
 * column shows a "total" label. The gain column shows its raw total, and the money columns show a
 * dollar amount with negatives in parentheses. The two percentage columns are derived from ratios
 * of totals, and any other column is left empty. Positive results switch to the gain colour and
 * negative results to the loss colour, while zero keeps the footer colour.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JLabel;

public class FooterController
{
    /**
     * Built in the constructor; priceFormat gives up to four decimals without grouping, so 12.5
     * prints as "12.5".
     */
    final DecimalFormat priceFormat;
    final DecimalFormat volumeFormat;
    final DecimalFormat percentFormat;
    final QuotePad pad;

    public void updateFooter(Component component, ActiveField activeField)
    {
        // Font and colours apply to any component, but text, border and alignment are set only on
        // a JLabel.
        component.setFont(pad.footerFont);
        component.setBackground(pad.footerBackground);
        component.setForeground(pad.footerForeground);
        if (component instanceof JLabel)
        {
            JLabel label = (JLabel)component;
            // The label is made opaque so that the footer background actually paints.
            label.setOpaque(true);
            label.setBorder(pad.footerBorder);
            label.setHorizontalAlignment(QuoteUtils.getFieldAlignment(activeField));

            if (activeField == StandardActiveFields.symbol)
            {
                label.setText(QuotePad.resources.getString("total"));
            }
            else if (activeField == StandardActiveFields.gain)
            {
                double value;
                value = pad.quoteTable.getQuotesModel().getTotal(activeField);
                label.setText(priceFormat.format(value));
                // A zero total keeps the footer foreground set above.
                if (value > 0)
                {
                    label.setForeground(pad.gainColor);
                }
                else if (value < 0)
                {
                    label.setForeground(pad.lossColor);
                }
            }
            else if (activeField == StandardActiveFields.profitLoss || activeField == StandardActiveFields.marketValue || activeField == StandardActiveFields.cost || activeField == StandardActiveFields.todaysChange)
            {
                double value;
                value = pad.quoteTable.getQuotesModel().getTotal(activeField);
                // The absolute value is grouped by thousands, so -1234.5 becomes "$1,234.5" and
                // then "($1,234.5)" in the loss colour.
                label.setText("$" + volumeFormat.format(Math.abs(value)));
                if (value > 0)
                {
                    label.setForeground(pad.gainColor);
                }
                else if (value < 0)
                {
                    label.setText("(" + label.getText() + ")");
                    label.setForeground(pad.lossColor);
                }
            }
            else if (activeField == StandardActiveFields.returnPercent)
            {
                QuoteTableModel model = pad.quoteTable.getQuotesModel();
                // Return percent is total profit/loss over the summed product of shares and entry
                // price; for example 50 over 1000 gives "5.00%", and a zero denominator gives
                // "0.00%".
                double postional_entry = model.getProductTotal(StandardActiveFields.portfolioShares, StandardActiveFields.entryPrice, true);
                double profit_loss = model.getTotal(StandardActiveFields.profitLoss);
                double value = (postional_entry == 0) ? 0 : 100 * profit_loss / postional_entry;
                label.setText(percentFormat.format(value) + "%");
                if (value > 0)
                {
                    label.setForeground(pad.gainColor);
                }
                else if (value < 0)
                {
                    label.setForeground(pad.lossColor);
                }
            }
            else if (activeField == StandardActiveFields.percentTodaysChange)
            {
                QuoteTableModel model = pad.quoteTable.getQuotesModel();
                double todays_chage = model.getTotal(StandardActiveFields.todaysChange);
                // Today's change is divided by shares times previous price; for example -20 over
                // 400 gives "-5.00%".
                double postional_entry = model.getProductTotal(StandardActiveFields.portfolioShares, StandardActiveFields.prevPrice, true);
                double value = (postional_entry == 0) ? 0 : 100 * todays_chage / postional_entry;
                label.setText(percentFormat.format(value) + "%");
                if (value > 0)
                {
                    label.setForeground(pad.gainColor);
                }
                else if (value < 0)
                {
                    label.setForeground(pad.lossColor);
                }
            }
            else
            {
                label.setText("");
            }
        }
    }

    FooterController(QuotePad quotepad)
    {
        pad = quotepad;
        priceFormat = new DecimalFormat("0.####");
        volumeFormat = new DecimalFormat(",##0.####");
        percentFormat = new DecimalFormat("0.00");
    }
}
