/*
 * Lays out and paints a ratings panel: a bold header label, optional rating-name text, opinion and
 * previous-opinion lines, and a three-row key of volatility, investment and income symbols in
 * rounded boxes. getNeededSize measures the same pieces that fillBackground draws.
 * resizeToNeededSize applies that size and then re-lays out the parent, or validates the repaint
 * target when there is no parent. refreshData resizes before repainting, so painting runs at the
 * measured size. A nonzero ratingLayout stacks the header, key and opinion text vertically; zero
 * puts the header and opinions in a left column with the key to their right.
 */
package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;

final public class RatingsResearchFlagsPanel extends RatingsResearchBasePanel
{
    /**
     * Left inset for all text; getNeededSize also adds it again as right padding after the key.
     */
    private final static int _borderLeft = 6;
    /**
     * Gap in pixels between the top of the painted area and the header row when painting.
     */
    private final static int _heightMargin = 3;
    /**
     * Record fields this panel reports to the base class through getRelevantFields.
     */
    private static final ActiveField[] relevantFields = {
        BamlStandardActiveFields.INCOME_RATING,
        BamlStandardActiveFields.INVESTMENT_RATING,
        BamlStandardActiveFields.VOLATILITY_RATING,
        BamlStandardActiveFields.OPINION_DATE,
        BamlStandardActiveFields.PREV_INCOME_RATING,
        BamlStandardActiveFields.PREV_INVESTMENT_RATING,
        BamlStandardActiveFields.PREV_VOLATILITY_RATING
    };
    /**
     * Optional component that stands in for the parent during resizing and is repainted along with
     * this panel; null when none is set.
     */
    private JComponent repaintTarget = null;
    /**
     * The base panel's model, properties and language manager under the names the drawing code
     * below uses; the base constructor has set them before these initializers run.
     */
    private final RatingsResearchModel _model = model;
    private final RatingsResearchProperties _properties = properties;
    private final LanguageManager _languageManager = languageManager;

    public RatingsResearchFlagsPanel(RatingsResearchModel model,
                                     RatingsResearchProperties props)
    {
        super(model, props);
    }

    /**
     * Computes the width and height that fillBackground needs, using the same fonts: the base font
     * for labels, a 1.3x bold font for the header and a 0.8x font (at least 7pt) for opinion text.
     * Returns 0x0 while the model has no active record, which resizeToNeededSize then applies as
     * the panel size.
     */
    protected final Dimension getNeededSize()
    {
        ActiveRecord ar = _model.getActiveRecord();

        if (ar == null) {
            return (new Dimension(0, 0));
        }

        // Init
        boolean isVertical = _properties.ratingLayout != 0;
        int neededWidth = _borderLeft;
        // Rating values are not read from the record
        String income = null;
        String inv = null;
        String vol = null;
        
        // FontMetrics for labels
        FontMetrics labelFM  = getFontMetrics(_properties.font);

        String ratingLabel;
        // With the rating name shown, the header text measured is the investment lookup (falling
        // back to the comp.ratings.inv.nabig string) plus the concatenated codes; with null codes
        // the lookup key is just comp.ratings.inv. and the codes add nothing. Otherwise only the
        // generic rating string is measured.
        if (_properties.showRatingName) {
            neededWidth += labelFM.stringWidth(_languageManager.getString(
                "comp.ratings.ratingname") + " ");
            ratingLabel = _languageManager.getStringOrDefault(
                "comp.ratings.inv." + CommonUtils.toStringOrDefault(inv, ""),
                _languageManager.getString("comp.ratings.inv.nabig")) + " "
                + (vol != null ? vol : "") +
                (inv != null ? inv : "") + (income != null ? income : "");
        }
        else
            ratingLabel = _languageManager.getString("comp.ratings.rating");

        // Math.round gives whole-point sizes: a 12pt base font gives a 16pt header (15.6 rounded).
        Font boldFont = _properties.font.deriveFont(Font.BOLD, Math.round(_properties.
            font.getSize()*1.3));
        FontMetrics fmBold = getFontMetrics(boldFont);
        // Vertically the rating name and header sit side by side, so their widths add;
        // horizontally they share one column, so the wider one counts.
        if (isVertical)
            neededWidth += fmBold.stringWidth(ratingLabel);
        else
            neededWidth = Math.max(neededWidth, fmBold.stringWidth(ratingLabel));

        // FontMetrics for the opinion text
        Font smallFont = _properties.font.deriveFont(Math.max(7.0F, Math.round(_properties.
            font.getSize()*.8)));
        // smallFont is 0.8x rounded and floored at 7: a 12pt base gives 10pt, while an 8pt base
        // gives 7pt rather than 6.
        FontMetrics fmSmall = getFontMetrics(smallFont);
        // Find the width for the opinion date/previous opinion text if
        // opinion date != null
        String labelStr ;
        DateTime opinionDate = null;
        if (opinionDate != null) {
            DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
            // Shift from the DateTime epoch to the Java epoch
            Date date = new Date(opinionDate.getTotalMilliseconds() - 62135596800000L);
            labelStr = _languageManager.getFormattedString(
                "comp.ratings.opinion", new Object [] { dateFormat.format(
                date) });
            neededWidth = Math.max(neededWidth, fmSmall.stringWidth(labelStr));
            // The previous-opinion width is measured with a fixed argument rather than values from
            // the record.
            labelStr = _languageManager.getFormattedString("comp.ratings.prevopinion",
                                          new Object [] { "B38" });
            neededWidth = Math.max(neededWidth, fmSmall.stringWidth(labelStr));
        }

        // Set vertical size
        int neededHeight = 2;

        // Horizontal height is a fixed five label lines, e.g. 2 + 5*15 = 77 for 15px lines. The
        // vertical height stacks the header, the 4.5-line key, one centred text offset, a
        // small-font line and 5px, which matches where fillBackground puts the opinion text below
        // the key.
        if (!isVertical) {
            neededHeight += 5 * labelFM.getHeight();
        }
        else {
            // Calculate height
            int height = fmBold.getHeight() + Math.round(4.5F * labelFM.getHeight()) +
                               (labelFM.getHeight() + labelFM.getMaxAscent() - labelFM.getMaxDescent())/2 +
                               fmSmall.getHeight() + 5;
            neededHeight += height;
        }

        int valueWidth = 0;
        String labels[] = {_languageManager.getString("comp.ratings.volatility"),
            _languageManager.getString("comp.ratings.investment"),
            _languageManager.getString("comp.ratings.income")};
        // Missing codes become "na", so the description lookups below use keys such as
        // comp.ratings.vol.na and fall back to an empty string.
        String vals[] = {CommonUtils.toStringOrDefault(vol, "na"),
            CommonUtils.toStringOrDefault(inv, "na"),
            CommonUtils.toStringOrDefault(income, "na")};
        
        String pals[] = {_languageManager.getStringOrDefault("comp.ratings.vol."+vals[0],""),
            _languageManager.getStringOrDefault("comp.ratings.inv."+vals[1],""),
            _languageManager.getStringOrDefault("comp.ratings.inc."+vals[2],"")};
        
        int vsymw = 0;
        // vsymw is the widest row label and valueWidth the widest description; fillBackground
        // measures both the same way, so the sizes agree.
        for(int i=0;i<3;i++) {
            vsymw = Math.max(vsymw,labelFM.stringWidth(labels[i]));
            valueWidth = Math.max(valueWidth,labelFM.stringWidth(pals[i]));
        }
        Font keyFont = _properties.font.deriveFont(Font.BOLD);
        FontMetrics secFM = getFontMetrics(keyFont);
        int boxRadius = 3;
        // A column is the width of "B" plus the 3px radius on each side plus 3px, which equals the
        // per-column step fillBackground uses (6px gap + "B" + 3px).
        int colWidth = secFM.stringWidth("B") + boxRadius*2 + 3;
                
        // Vertically the key has its own rows and only matters if it is wider than the header.
        // Horizontally it is placed right of the header column with 16px between, and the left
        // inset is added as right padding.
        if (isVertical) {
            neededWidth = Math.max(neededWidth,vsymw + _borderLeft + 3*colWidth + valueWidth + 5 + _borderLeft);
        }
        else {
            neededWidth += vsymw + 16 + 3*colWidth + valueWidth + 5 + _borderLeft;
        }
        return (new Dimension(neededWidth, neededHeight));
    }

    /**
     * Applies getNeededSize when it differs from the current size, setting both the preferred and
     * actual size. The parent is re-laid out at once through its layout manager, or validated when
     * it has none; without a parent the repaint target is validated instead. Returns whether the
     * size changed.
     */
    private boolean resizeToNeededSize()
    {
        final Dimension newSize = getNeededSize();
        final Dimension currSize = getSize();
        
        if(newSize.height != currSize.height || newSize.width != currSize.width) {
            final Dimension dim = new Dimension(newSize.width,
                                          newSize.height);
            setPreferredSize(dim);
            setSize(dim);

            Container parent = getParent();
            if(parent != null) {
                if(parent.getLayout() != null) {
                    parent.getLayout().layoutContainer(parent);
                }
                else {
                    parent.validate();
                }
            }
            else if(repaintTarget != null) {
                repaintTarget.validate();
            }
            return true;
        }
        return false;
    }

    /**
     * Resizes without repainting; the changed/unchanged result is discarded.
     */
    public final void refreshSize()
    {
        resizeToNeededSize();
    }
    
    @Override
    protected final ActiveField[] getRelevantFields()
    {
        return (relevantFields);
    }

    @Override
    public final void refreshData()
    {
        // Resizing comes first so the repaint draws at the new size; the repaint target, when set,
        // is redrawn in the same refresh.
        resizeToNeededSize();
        repaint();
        if(repaintTarget != null) {
          repaintTarget.repaint();
        }
    }

    /**
     * A record refresh is handled as a full data refresh: resize, then repaint.
     */
    public final void onRecordRefreshed()
    {
        refreshData();
    }
    
    @Override
    protected final void paintBackground(Graphics g, int width, int height, boolean isPrinting)
    {
        // All painting happens in fillBackground over the whole component area.
        this.fillBackground(g, 0, 0, width, height, isPrinting);
    }
    
    @Override
    public final void fillBackground(Graphics g, int x, int y,
                               int width, int height, boolean isPrinting)
    {
        // The base background is filled first so the ratings text lands on top of it; with no
        // active record only that background remains.
        super.fillBackground(g, x, y, width, height, isPrinting);
        ActiveRecord ar = _model.getActiveRecord();

        if (ar == null) {
            return;
        }

        final Graphics2D g2d = (Graphics2D) g;
        GuiUtil.setActiveTextAntialiasing(g2d);
        // Printer-friendly printing swaps the configured colours for black, white and gray.
        final boolean forPrint = isPrinting && isPrinterFriendly();

        // Init
        int borderWidth = _borderLeft;
        boolean isVertical = _properties.ratingLayout != 0;

        // Rating values are not read from the record
        String income = null;
        String inv = null;
        String vol = null;

        // Font Variables
        g2d.setFont(_properties.font);
        
        g2d.setColor(forPrint?PrintUtils.black:_properties.foregroundColor);
        FontMetrics labelFM = g2d.getFontMetrics();

        // Start painting
        String ratingNameLabel = "";
        int ratingNameWidth = 0;
        int heightIncrease1 = 0;

        // Paint the rating name
        if (_properties.showRatingName) {
            // Horizontally the rating name gets its own line above the header, and heightIncrease1
            // (line height minus 3) pushes the header down. Vertically it is drawn later on the
            // header's baseline, and ratingNameWidth (text width plus 5px) shifts the header
            // right.
            ratingNameLabel = _languageManager.getString("comp.ratings.ratingname") +
                " ";
            ratingNameWidth = labelFM.stringWidth(ratingNameLabel) + 5;
            if(!isVertical) {
              g2d.drawString(ratingNameLabel, x + borderWidth,
                             y + _heightMargin + (labelFM.getHeight() + labelFM.getMaxAscent() -
                                       labelFM.getMaxDescent()) / 2);
              heightIncrease1 = labelFM.getHeight() - 3;
            }
        }

        // Paint rating text
        String ratingLabel = _languageManager.getStringOrDefault("comp.ratings.inv."+CommonUtils.toStringOrDefault(inv, ""),
                                         _languageManager.getString("comp.ratings.inv.nabig"));
        Font boldFont = _properties.font.deriveFont(Font.BOLD, Math.round(_properties.font.
            getSize()*1.3));
        g2d.setFont(boldFont);

        FontMetrics fmBold = g2d.getFontMetrics();
        int rightLabelWidth = fmBold.stringWidth(ratingLabel);
        // (h + ascent - descent)/2 centres text in a line of height h: for h=20, ascent 16 and
        // descent 4, the baseline sits 16px below the top.
        int baseLineY = y + _heightMargin+heightIncrease1+(fmBold.getHeight() + fmBold.getMaxAscent() - fmBold.getMaxDescent()) / 2;

        int varNextFMX2 = x + borderWidth + (isVertical ? ratingNameWidth : 0);
        g2d.drawString(ratingLabel, varNextFMX2, baseLineY);

        // varNextFMY marks the first y below the header row, the reference for the opinion text
        // and the key grid.
        int varNextFMY = y + _heightMargin + fmBold.getHeight();
        g2d.setFont(_properties.font);

        int textOffset = (labelFM.getHeight()+labelFM.getMaxAscent()-labelFM.getMaxDescent())/2;
        String buffer = "" + (vol != null ? vol : "") + (inv != null ? inv : "")
            + (income != null ? income : "");
        // Horizontally the code string goes on the next line, the opinion block starts 1.8 lines
        // lower, and rightLabelWidth becomes the width of the left column that the key follows.
        // Vertically the code string follows the header on the same baseline, 10px later.
        if (!isVertical) {
            baseLineY = varNextFMY + textOffset + heightIncrease1;
            varNextFMY = (int) (varNextFMY + 1.8 * labelFM.getHeight());
            if (_properties.showRatingName) {
                rightLabelWidth = Math.max(rightLabelWidth, ratingNameWidth);
            }
        }
        else {
            varNextFMX2 += rightLabelWidth + 10;
            rightLabelWidth += labelFM.stringWidth(buffer) + 10;
        }

        if (_properties.showRatingName && isVertical) {
            g2d.drawString(ratingNameLabel, x + borderWidth, baseLineY);
        }
        // With all three codes null the buffer is empty, so nothing is drawn here.
        if (!CommonUtils.isEmpty(buffer)) {
            g2d.drawString(buffer, varNextFMX2, baseLineY);
        }

        // Analyst Opinion Text
        int varNextFMX = x + borderWidth;
        int gridTop = varNextFMY - 1;
        // The key has three rows 1.5 lines apart, so 4.5 lines below gridTop puts the
        // vertical-layout opinion just under the key: gridTop 30, 16px lines and a 12px text
        // offset give 30 + 72 + 12 = 114.
        int opinionY = gridTop + Math.round(4.5F*labelFM.getHeight()) + textOffset; // drop it down
        g2d.setFont(_properties.font.deriveFont(Math.max(7.0F,
            Math.round(_properties.font.getSize()*.8))));
        FontMetrics fmItalic = g2d.getFontMetrics();
        DateTime opinionDate = null;
        if (opinionDate != null) {
            DateFormat df2 = new SimpleDateFormat("MMM dd, yyyy");
            // Shift from the DateTime epoch to the Java epoch
            Date date = new Date(opinionDate.getTotalMilliseconds() - 62135596800000L);
            String opinionLabel = _languageManager.getFormattedString("comp.ratings.opinion",
                                            new Object[]{df2.format(date)});
            rightLabelWidth = Math.max(rightLabelWidth,
                                  fmItalic.stringWidth(opinionLabel));
            g2d.setColor(forPrint?PrintUtils.black:_properties.foregroundColor);

            int opinionBaseLineY;
            // Horizontally the opinion goes under the header in the left column; vertically it
            // goes at opinionY, below the key.
            if(!isVertical)
              opinionBaseLineY = varNextFMY + (fmItalic.getHeight() + fmItalic.getMaxAscent() -
                                     fmItalic.getMaxDescent()) / 2;
            else
              opinionBaseLineY = opinionY;

            g2d.drawString(opinionLabel, varNextFMX,
                           opinionBaseLineY);
        }

        // The previous opinion goes one small-font line below the opinion in either layout.
        int prevOpinionTop = varNextFMY + fmItalic.getHeight();
        int prevOpinionY = opinionY + fmItalic.getHeight();

        // Previous opinion values are not read from the record
        String prevVol = null;
        String prevInv = null;
        String prevIncome = null;
        buffer = "" + (prevVol != null ? prevVol : "") + (prevInv != null ? prevInv : "")
            + (prevIncome != null ? prevIncome : "");
        // The previous-opinion line is drawn, and widens the left column, only when at least one
        // previous code is present.
        if (!CommonUtils.isEmpty(buffer)) {
            String prevLabel = _languageManager.getFormattedString(
                "comp.ratings.prevopinion", new Object[] {buffer});
            rightLabelWidth = Math.max(rightLabelWidth,
                                  fmItalic.stringWidth(prevLabel));
            int prevBaseLineY;
            if(!isVertical)
              prevBaseLineY = prevOpinionTop + (fmItalic.getHeight() +
                  fmItalic.getMaxAscent() -
                  fmItalic.getMaxDescent()) / 2;
            else
              prevBaseLineY = prevOpinionY;
            g2d.drawString(prevLabel, varNextFMX,
                           prevBaseLineY);
        }

        // Rating Key
        Font keyFont = _properties.font.deriveFont(Font.BOLD);
        int stringWidth = g2d.getFontMetrics(keyFont).stringWidth("B");
        int boxRadius = 3;
        // Box width is the width of "B" plus the radius on each side; each box starts 4px (radius
        // + 1) left of its symbol.
        int colWidth = stringWidth + boxRadius*2;

        int colGap = 6;
        int boxOffset = 3;
        
        String labels[] = {_languageManager.getString("comp.ratings.volatility"),
            _languageManager.getString("comp.ratings.investment"),
            _languageManager.getString("comp.ratings.income")};
        // One row per rating, in the order of labels: volatility A-C, investment 1-3, income 7-9.
        // A box is highlighted when its row's value matches the symbol ignoring case, so "na"
        // highlights none.
        String syms[][] = {{"A","B","C"},
                           {"1","2","3"},
                           {"7","8","9"}};
        String vals[] = {CommonUtils.toStringOrDefault(vol, "na"),
            CommonUtils.toStringOrDefault(inv, "na"),
            CommonUtils.toStringOrDefault(income, "na")};
        
        String pals[] = {_languageManager.getStringOrDefault("comp.ratings.vol."+vals[0], ""),
            _languageManager.getStringOrDefault("comp.ratings.inv."+vals[1], ""),
            _languageManager.getStringOrDefault("comp.ratings.inc."+vals[2], "")};
        
        int vsymw = 0;
        int valueWidth = 0;
        for (int i = 0; i < 3; i++) {
          vsymw = Math.max(vsymw, labelFM.stringWidth(labels[i]));
          valueWidth = Math.max(valueWidth, labelFM.stringWidth(pals[i]));
        }
        // Width of one full key row, used for the separator lines: labels, 5px, three boxes each
        // with a 3px gap, descriptions, then 5px.
        int linemaxw = vsymw + 5 + 3*(colWidth+boxOffset) + valueWidth + 5;

        Color lineColor;
        Color bgColor = forPrint?PrintUtils.white:_properties.backgroundColor;
        // The separator colour is the background shifted by 30 toward contrast: brighter on dark
        // backgrounds, darker on light ones.
        if(GuiUtil.isDarkColor(bgColor)) {
          lineColor = GuiUtil.brighten(bgColor,30);
        }
        else {
          lineColor = GuiUtil.darken(bgColor,30);
        }
        // Horizontally the key starts near the top, beside the header column; vertically it starts
        // at gridTop, below the header.
        int startY = !isVertical ? y + 6 : gridTop;
        
        int boxTop = (int)(startY + labelFM.getHeight()*.3);
        
        for(int i=0;i<3;i++) {
          g2d.setFont(_properties.font);
          g2d.setColor(forPrint?PrintUtils.black:_properties.foregroundColor);
          // Row labels are right-aligned on the widest label, so each ends at the same x just
          // before the symbol boxes.
          int lx = x + borderWidth + (!isVertical? rightLabelWidth+10:0)+vsymw - labelFM.stringWidth(labels[i]);
          int ypos = boxTop+textOffset;
          g2d.drawString(labels[i],lx,ypos);
          
          int rowTop = boxTop;
          g2d.setFont(keyFont);
          for(int k=0;k<3;k++) {
            // Column k starts 6*(k+1) + k*("B" width + 3) past the labels: with an 8px "B" the
            // symbols sit 6, 23 and 40px in.
            int startX = x + borderWidth + (!isVertical? rightLabelWidth+10:0)+vsymw+colGap*(k+1) + k*(stringWidth + boxOffset);
            if(vals[i].equalsIgnoreCase(syms[i][k])) {
              g2d.setColor(forPrint?PrintUtils.black:_properties.ratingSelBackColor);
            }
            else
              g2d.setColor(forPrint?PrintUtils.white:_properties.ratingBackColor);
            
              // When printing, the boxes are outlined instead of filled, so a selected box shows
              // only as a black border with black text.
              if(forPrint) {
                g2d.drawRoundRect(startX-(boxRadius+1),
                           rowTop,colWidth, labelFM.getHeight(), boxRadius+1, boxRadius+1);
              }
              else {
                g2d.fillRoundRect(startX-(boxRadius+1),
                           rowTop,colWidth, labelFM.getHeight(), boxRadius+1, boxRadius+1);
              }
            
            if(vals[i].equalsIgnoreCase(syms[i][k])) {
              g2d.setColor(forPrint?PrintUtils.black:_properties.ratingSelForeColor);
            }
            else 
              g2d.setColor(forPrint?PrintUtils.gray:_properties.ratingForeColor);
            g2d.drawString(syms[i][k],startX, ypos);  
          }
          
          if(!CommonUtils.isEmpty(vals[i])) {
            g2d.setFont(_properties.font);
            g2d.setColor(forPrint?PrintUtils.black:_properties.foregroundColor);
            // The description starts after the third column plus one more 6px gap and 3px.
            g2d.drawString(pals[i], x + borderWidth + vsymw + 4*colGap + 3*(stringWidth + boxOffset)+boxOffset+ (!isVertical? rightLabelWidth+5:0),ypos);
          }

          // Rows are 1.5 line heights apart, leaving half a line between boxes.
          boxTop = (int)(boxTop+labelFM.getHeight()*1.5);

          if(linemaxw > 0 && i < 2) {
            // Draw the line between rows, but not after the last one,
            // in the middle of the gap below this row.
            g2d.setColor(lineColor);
            int rowBottom = rowTop + labelFM.getHeight();
            // The line sits halfway into that half-line gap: rowTop 20 with 16px lines gives
            // rowBottom 36 and lineY 36 + (44 - 36)/2 = 40.
            int lineY = (int)(rowBottom + (rowTop + labelFM.getHeight()*1.5 - rowBottom)/2.);
            if(!isVertical) {
              g2d.drawLine(x + borderWidth + rightLabelWidth + 5, lineY,
                     x + borderWidth + rightLabelWidth + 5 + linemaxw, lineY);
            }
            else {
              g2d.drawLine(x + borderWidth,lineY, x + borderWidth + linemaxw, lineY);
            }
          }
        }
    }

    /**
     * Sets the component that is validated when this panel has no parent
     * and that is repainted when the data is refreshed.
     */
    public final void setRepaintTarget(JComponent repaintTarget)
    {
        this.repaintTarget = repaintTarget;
    }

    /**
     * Clears the target only when given the registered component or null; a different component
     * leaves the current target in place.
     */
    public final void clearRepaintTarget(JComponent repaintTarget)
    {
        if(this.repaintTarget == repaintTarget || repaintTarget == null) {
            this.repaintTarget = null;
        }
    }

}
