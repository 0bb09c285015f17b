/*
 * Extends the simple research panel with title and subtitle switched on, and adds an analysts and
 * category strip after the base research text. getNeededSize stores the width computed by the
 * parent class in neededWidth, and paintResearchText places its two columns to the right of that
 * width. Until getNeededSize has run, neededWidth is 0 and the strip starts at 26px. Painting
 * draws a separator near the top, then each column's label with its value one line below when the
 * value is non-empty.
 */
package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

final public class RatingsResearchFullResearchPanel extends RatingsResearchSimpleResearchPanel
{
    /**
     * Record fields reported to the base class through getRelevantFields.
     */
    private static final ActiveField[] relevantFields = {
        BamlStandardActiveFields.RESEARCH_SUBTITLE,
        BamlStandardActiveFields.RESEARCH_TITLE,
        BamlStandardActiveFields.RESEARCH_ANALYSTS,
        BamlStandardActiveFields.RESEARCH_CATEGORY,
        BamlStandardActiveFields.RESEARCH_TEXT
    };

    /**
     * Width last returned by getNeededSize; written there and read by paintResearchText.
     */
    private int neededWidth = 0;

    public RatingsResearchFullResearchPanel(RatingsResearchModel model, RatingsResearchProperties props)
    {
        super(model, props);
    }

    @Override
    protected final ActiveField[] getRelevantFields()
    {
        return relevantFields;
    }
    
    @Override
    protected final boolean hasTitle()
    {
      return true;
    }

    @Override
    protected final boolean hasSubtitle()
    {
      return true;
    }

    @Override
    protected final Dimension getNeededSize()
    {
        Dimension size = super.getNeededSize();
        neededWidth = size.width;
        return size;
    }
    
    /** Paints the research text for the field */
    @Override
    protected final void paintResearchText(Graphics g, int width, int height, boolean isPrinting)
    {
        // The base research text is painted first, so the separator and columns here are drawn
        // over it.
        super.paintResearchText(g,width,height,isPrinting);
        
        final Graphics2D g2d = (Graphics2D) g;
        GuiUtil.setActiveTextAntialiasing(g2d);
        final boolean forPrint = isPrinting && isPrinterFriendly();
        
        int padding = 6;
        int extPadding = 20;

        Color lineColor;
        // The separator colour is the background shifted by 50 toward contrast, derived from white
        // when printing printer-friendly.
        Color bgColor = forPrint?PrintUtils.white:properties.backgroundColor;
        if(GuiUtil.isDarkColor(bgColor)) {
          lineColor = GuiUtil.brighten(bgColor,50);
        }
        else {
          lineColor = GuiUtil.darken(bgColor,50);
        }
        g2d.setColor(lineColor);

        int lineY = 2;
        g2d.drawLine(padding,lineY,width-padding,lineY);
            
        // Columns begin 20px past the stored width plus the 6px padding.
        int start = padding + neededWidth + extPadding;
        
        g2d.setFont(properties.font);
        FontMetrics fm = g2d.getFontMetrics();
        int baseLineY = (fm.getHeight() + fm.getMaxAscent() - fm.getMaxDescent())/2;
        
        int offset = padding;
        
        int varNextFMX = start;
        int increase;
        int varX2ToUse = extPadding;
        int varNextFMY = baseLineY + offset;
        String label = languageManager.getString("comp.ratings.resanalysts");
        
        g2d.setColor(forPrint?PrintUtils.black:properties.labelColor);        
        g2d.drawString(label, varNextFMX,
                                varNextFMY);
        // Values sit one line plus 6px below their labels.
        increase = padding + fm.getHeight();
        
        int checkAnalystWidth = fm.stringWidth(label);

        // Research values are not read from the record
        String buff = null;
        if (!CommonUtils.isEmpty(buff)) {
            varNextFMY = increase + baseLineY;
            g2d.setColor(forPrint?PrintUtils.black:properties.foregroundColor);                        
            g2d.drawString(buff, varNextFMX,
                                    varNextFMY);
            checkAnalystWidth = Math.max(checkAnalystWidth,fm.stringWidth(buff));
        }

        // The category column starts after the wider of the analysts label and value, with 20px on
        // each side.
        varNextFMX = start + varX2ToUse + checkAnalystWidth + extPadding;
        varNextFMY = baseLineY + offset;
        label = languageManager.getString("comp.ratings.rescategory");

        g2d.setColor(forPrint?PrintUtils.black:properties.labelColor);                        
        g2d.drawString(label, varNextFMX,
                                 varNextFMY);

        buff = null;
        if (!CommonUtils.isEmpty(buff)) {
            varNextFMY = increase + baseLineY;
            g2d.setColor(forPrint?PrintUtils.black:properties.foregroundColor);                                    
            g2d.drawString(buff, varNextFMX,
                                    varNextFMY);
        }
    }

}
