/*
 * Shows a research action panel for the model's active record, but only after research is switched
 * on, and sizes itself to fit that panel. Every refresh goes through refreshResearchPanel: it
 * detaches any old action panel, builds and attaches a new one if research is visible, then
 * recomputes the size. getNeededSize derives the size from researchVisible, the active record and
 * the current action panel, and updatePreferredSize applies it and lays out the parent at once.
 * When painting, paintResearchText moves the action panel to its spot and sets its colour and
 * font.
 */
package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionPanel;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionProvider;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSource;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class RatingsResearchSimpleResearchPanel extends RatingsResearchBasePanel implements SymbolActionSourceProvider
{

    /**
     * Handed out through getRelevantFields as this one shared array, so callers must not change
     * its contents.
     */
    private static final ActiveField [] relevantFields = new ActiveField [] {
            BamlStandardActiveFields.ratingResearchFileSize,
            BamlStandardActiveFields.ratingResearchUrl
    };

    /**
     * Starts false, so the refresh in the constructor builds no action panel until
     * setResearchVisible(true) is called.
     */
    private boolean researchVisible = false;

    /**
     * Null until the first visible refresh; detaching does not clear it, so getNeededSize,
     * reapplyLabels and paintResearchText still see the last panel built.
     */
    private SymbolActionPanel symbolActionPanel;


    public RatingsResearchSimpleResearchPanel(RatingsResearchModel model,
                                              RatingsResearchProperties properties)
    {
        super(model, properties);
        refreshResearchPanel();
    }

    /**
     * Builds a new provider and panel on each call rather than reusing the old one, which is why
     * the old panel is detached first.
     */
    private void refreshResearchPanel()
    {
        detachSymbolActionPanel();
        if (researchVisible) {
            final SymbolActionProvider provider = new SymbolActionProvider("custom.bamlresearch", this);
            symbolActionPanel = provider.createPanel(2, 0, false);
            symbolActionPanel.setLabelsFont(properties.font);
            symbolActionPanel.attach(this);
        }
        // Runs after attach so that the new panel's size counts in getNeededSize.
        updatePreferredSize();
        revalidate();
    }

    /**
     * When research is hidden, getNeededSize returns 0x0, so resizing here collapses the panel.
     */
    private void detachSymbolActionPanel()
    {
        if (symbolActionPanel != null) {
            symbolActionPanel.detach(this);
        }
        updatePreferredSize();
        revalidate();
    }

    protected boolean hasSubtitle()
    {
        return false;
    }

    protected Dimension getNeededSize()
    {
        final ActiveRecord rec;

        // With no active record or research hidden, the panel needs no space at all.
        if ((rec = model.getActiveRecord()) == null || !researchVisible) {
            return new Dimension(0, 0);
        } else {
            // Height starts at a 6-pixel top margin, and 6 pixels are added on each side of the
            // width at the end; for example, an action panel of 100x20 with no title gives 112x26.
            int width = 0, height = 6;
            if (hasTitle()) {
                final String text = LocalizedText.getString("comp.ratings.resreport");
                final FontMetrics fm = getFontMetrics(properties.font);

                width = Math.max(width, fm.stringWidth(text));
                height += fm.getHeight() + 2;
            }
            if (hasSubtitle()) {
                final String text;

                text = null;
                if (!CommonUtils.isEmpty((Object) text)) {
                    final FontMetrics fm = getFontMetrics(properties.font);
                    width = Math.max(width, fm.stringWidth(text));
                    height += fm.getHeight() + 2;
                }
            }
            if (symbolActionPanel != null) {
                final Dimension sz;
                sz = symbolActionPanel.getSize();
                width = Math.max(width, sz.width);
                height += sz.height;
            }

            width += 6 * 2;
            return new Dimension(width, height);
        }
    }

    protected boolean hasTitle()
        {return false;}

    /**
     * Compares against the current actual size, not the preferred size, and returns true only when
     * the two differ; on a change it lays out the parent right away instead of waiting for
     * revalidate.
     */
    private boolean updatePreferredSize()
    {
        final Dimension sz = getNeededSize();
        final Dimension oldSz = getSize();
        if (sz.height != oldSz.height || sz.width != oldSz.width) {
            final Dimension newSz = new Dimension(sz.width, sz.height);
            setPreferredSize(newSz);
            setSize(newSz);
            final Container parent = getParent();
            if (parent != null && parent.getLayout() != null) {
                parent.getLayout().layoutContainer(parent);
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the font again and attaches the existing panel again without building a new one,
     * then resizes.
     */
    protected final void reapplyLabels()
    {
        if (symbolActionPanel != null) {
            symbolActionPanel.setLabelsFont(properties.font);
            symbolActionPanel.attach(this);
        }
        updatePreferredSize();
    }

    @Override
    protected final void unregisterFromModel()
    {
        super.unregisterFromModel();
        // Detaching also resizes, so the panel shrinks once it is unregistered.
        detachSymbolActionPanel();
    }

    @Override
    protected ActiveField [] getRelevantFields()
        {return relevantFields;}

    @Override
    protected final void refreshData()
        {refreshResearchPanel();}

    public final void onRecordRefreshed()
        {refreshResearchPanel();}

    /**
     * Does nothing if the value is unchanged; hiding only detaches and does not rebuild.
     */
    public void setResearchVisible(boolean researchVisible)
    {
        if (this.researchVisible != researchVisible) {
            this.researchVisible = researchVisible;
            if (researchVisible) {
                refreshResearchPanel();
            } else {
                detachSymbolActionPanel();
            }
        }
    }

    @Override
    protected final void paintBackground(final Graphics g, final int nWidth, final int nHeight, final boolean printing)
    {

        super.paintBackground(g, nWidth, nHeight, printing);

        final ActiveRecord rec;
        // With no active record, only the base background is painted.
        if ((rec = model.getActiveRecord()) == null) {
            return;
        }

        if (researchVisible) {
            paintResearchText(g, nWidth, nHeight, printing);
        }
    }

    protected void paintResearchText(final Graphics g, final int nWidth, final int nHeight,
                                     boolean printing)
    {
        final Graphics2D g2d = (Graphics2D) g;
        GuiUtil.setActiveTextAntialiasing(g2d);
        // Black is used only when printing and the panel is also printer-friendly.
        printing = printing && isPrinterFriendly();
        int yCoord = 6;
        final String text = LocalizedText.getString("comp.ratings.resreport");

        g2d.setColor(printing ? PrintUtils.black : properties.labelColor);
        g2d.setFont(properties.font);
        final FontMetrics fm = g2d.getFontMetrics();
        // distance from the top of a text line to its baseline
        final int baselineOffset = (fm.getHeight() + fm.getMaxAscent() - fm.getMaxDescent()) / 2;
        // Without a title, drawing starts 2 pixels from the top instead of below a title line.
        if (hasTitle()) {
            g2d.drawString(text, 6, yCoord + baselineOffset);
            yCoord += fm.getHeight();
        } else {
            yCoord = 2;
        }
        if (hasSubtitle()) {
            String text1;
            text1 = null;
            if (!CommonUtils.isEmpty((Object) text1)) {
                g2d.setColor(printing ? PrintUtils.black : properties.foregroundColor);
                g2d.drawString(text1, 6, yCoord + baselineOffset);
                yCoord += fm.getHeight();
            }
        }
        // The action panel is placed at x=6 and the current yCoord, so it sits under any title or
        // subtitle lines drawn above it.
        if (symbolActionPanel != null) {
            final Color color = printing ? PrintUtils.black : properties.symbolColor;
            symbolActionPanel.applyStyle(color, properties.font, 6, yCoord);
            final Dimension sz = symbolActionPanel.getSize();
        }
    }


    public SymbolActionSource getSymbolActionSource()
    {
        LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties()
                .getProperty("baml.research.baseurl", "");
        return null;
    }
}
