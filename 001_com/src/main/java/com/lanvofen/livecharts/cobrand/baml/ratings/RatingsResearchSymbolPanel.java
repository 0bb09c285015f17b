/*
 * Shows the active record's symbol, followed by its description in parentheses, as one line of
 * text. The panel sizes itself to that text and offers the symbol for drag and drop. Record
 * refreshes and data refreshes both call updateText. updateText stores the result in displayText
 * and resizes or repaints only when it has changed, and paintBackground draws displayText in a
 * colour that depends on printing and the colour policy.
 */
package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

public final class RatingsResearchSymbolPanel extends RatingsResearchBasePanel
{
    /**
     * Handed out through getRelevantFields as this one shared array.
     */
    private static final ActiveField relevantFields [] = new ActiveField [] {
            StandardActiveFields.symbol,
            StandardActiveFields.delay,
            StandardActiveFields.description
    };

    /**
     * Null means there is nothing to show; updateSize then gives zero width and paintBackground
     * draws nothing.
     */
    private String displayText;


    protected RatingsResearchSymbolPanel(RatingsResearchModel model,
                                         RatingsResearchProperties properties)
    {
        super(model, properties);
    }

    /**
     * Formats the symbol together with the model's ergonomic name and trims it, then appends the
     * trimmed description; for example, "IBM " and "Intl Business" become "IBM (Intl Business)".
     * An empty symbol text turns into null.
     */
    private void updateText()
    {
        final RatingsResearchModel lcModel = model;
        final RatingsResearchProperties lcProps = properties;
        String text = "";
        final ActiveRecord rec;
        if (lcModel != null && (rec = lcModel.getActiveRecord()) != null) {
            final boolean useMonthPrefixes = lcProps.showMonthName;
            text = ActiveFieldFormatter.formatFieldWithName(rec, StandardActiveFields.symbol, lcModel.getErgonomicName(), useMonthPrefixes, false, true);
        }
        if (!CommonUtils.isEmpty((Object) text)) {
            text = text.trim();
            final ActiveRecord desc;
            if ((desc = model.getActiveRecord()) != null) {
                final String description = ActiveFieldFormatter.formatField(desc, StandardActiveFields.description, null, false);
                if (!CommonUtils.isEmpty((Object) description)) {
                    text += (" (" + description.trim() + ")");
                }
            }
        } else {
            text = null;
        }
    
        // When the text only appears or disappears, the panel is just resized; when it changes
        // from one text to another, it is resized and repainted; an equal text leaves everything
        // as it is.
        if ((displayText == null && text != null) ||
            (displayText != null && text == null))
        {
            // visibility changed
            displayText = text;
            updateSize();
        } else if (displayText != null && text != null && !displayText.equals(text))
        {
            displayText = text;
            updateSize();
            repaint();
        }
    }

    /**
     * Height is the font height plus 2 whenever there is an active record; width is 6 + text width
     * + 6, or 0 with no text; with no record both are 0.
     */
    private void updateSize()
    {
        int w = 0, h = 0;
        final ActiveRecord rec;
        if ((rec = model.getActiveRecord()) != null) {

            final FontMetrics fm;
            h = (fm = getFontMetrics(properties.font)).getHeight() + 2;
            w = (displayText == null) ? 0 :
                    6 + fm.stringWidth(displayText) + 6;

        }
        final Dimension sz = new Dimension(w, h);
        setPreferredSize(sz);
        setSize(sz);
    }


    protected final void resizeToText()
    {
        updateSize();
    }


    @Override
    protected final void paintBackground(final Graphics g,
                                         final int nWidth, final int nHeight,
                                         boolean printing)
    {
        super.paintBackground(g, nWidth, nHeight, printing);
        final FontMetrics fm = g.getFontMetrics(properties.font);
        // Baseline sits 2 pixels down plus the offset that centres the text in a line, so text
        // with ascent 12, descent 3 and height 15 gets a baseline at 2 + (15+12-3)/2 = 14.
        int yCoord = 2 + (fm.getHeight() + fm.getMaxAscent() - fm.getMaxDescent()) / 2;

        final String displayed;
        if ((displayed = displayText) != null) {
            printing = printing && isPrinterFriendly();
            final Graphics2D g2d = (Graphics2D) g;
            GuiUtil.setActiveTextAntialiasing(g2d);

            // Clears the whole panel first, to white when printing and to the background colour
            // otherwise.
            g2d.setColor(printing ? PrintUtils.white : properties.backgroundColor);
            g2d.fillRect(0, 0, getWidth(), getHeight());

            // When printing, the colour is black; otherwise a colour policy aimed at the symbol
            // field switches to the model's direction colour, and any other case keeps
            // symbolColor.
            Color clr = properties.symbolColor;
            if (printing) {
                clr = PrintUtils.black;
            } else if (properties.colorPolicy != null) {
                final String fldName;
                ActiveField field = null;

                if (!CommonUtils.isEmpty((Object) (fldName = properties.colorPolicy.getAffectedFieldName()))) {
                    field = StandardActiveFields.findField(fldName);
                }
                if (field == StandardActiveFields.symbol) {
                    clr = model.getDirectionColor();
                }
            }

            g2d.setFont(properties.font);
            g2d.setColor(clr);
            g2d.drawString(displayed, 6, yCoord);
            final int width = fm.stringWidth(displayed);
        }
    }

    public final void onRecordRefreshed()
        {updateText();}

    @Override
    protected final ActiveField [] getRelevantFields()
        {return relevantFields;}

    @Override
    protected final void refreshData()
        {updateText();}

    /**
     * A non-empty symbol is offered as a SymbolTransferable built with -1; an empty one falls back
     * to the base panel's behaviour.
     */
    @Override
    public final Object getTransferableAt(Point loc)
    {
        final String symbol = model.getSymbol();
        if (!CommonUtils.isEmpty((Object) symbol)) {
            return new SymbolTransferable(CommonUtils.stringOrDefault((Object) symbol, ""),
                    -1, this);
        } else {
            return super.getTransferableAt(loc);
        }
    }
}
