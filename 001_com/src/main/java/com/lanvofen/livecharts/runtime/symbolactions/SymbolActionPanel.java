/*
 * Builds a row of clickable labels, one per action resolver, with "|" separator labels between
 * them, which a host component can attach and detach. attach adds the panel to the host, makes the
 * panel every label's listener and remembers the host if it implements SymbolActionPanelListener;
 * reset undoes all three. Color and font changes reach the panel, the labels and the separators
 * together, and a color change notifies the host through onAction. Each label also becomes its
 * resolver's parent component, which AddToListSymbolAction uses to place its popup.
 */
package com.lanvofen.livecharts.runtime.symbolactions;

import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.livecharts.common.LCActionLabel;
import com.lanvofen.livecharts.common.LCActionLabelListener;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public final class SymbolActionPanel extends LCPanel implements LCActionLabelListener
{
    /**
     * Labels and separators are kept in separate lists so styling can reach every child without
     * touching other components.
     */
    private List labels;
    private List separators;

    private SymbolActionPanelListener listener;

    public SymbolActionPanel(int alignment, int hgap, int vgap, boolean includeSeparators,
        List actionSources)
    {
        FlowLayout layout = new FlowLayout(alignment);
        // With includeSeparators the gaps go to the layout. Without it the layout gaps are 0 and
        // the spacing becomes an empty border around each separator: hgap 5 and vgap 3 give a
        // 3,5,3,5 border. Separators are added in both cases.
        layout.setHgap(includeSeparators ? hgap : 0);
        layout.setVgap(includeSeparators ? vgap : 0);

        setLayout(layout);
        setOpaque(false);

        labels = new ArrayList();
        separators = new ArrayList();

        Color labelColor = LCProperties.getInstance().getColor("UI_FG");
        Font baseFont = GuiUtil.getControlFont();

        for (Iterator iterator = actionSources.iterator(); iterator.hasNext();)
        {
            ActiveFieldResolver resolver = (ActiveFieldResolver) iterator.next();

            SymbolActionLabel label = new SymbolActionLabel(resolver);
            label.setForeground(labelColor);
            label.setFont(baseFont);
            add(label);

            labels.add(label);

            // Compared by identity with the last list element, so no separator follows the final
            // label; with an empty list the loop body never runs.
            if (resolver != actionSources.get(actionSources.size() - 1))
            {
                LCLabel separator = new LCLabel("|", labelColor, baseFont);

                if (!includeSeparators)
                    separator.setBorder(BorderFactory.createEmptyBorder(vgap, hgap, vgap, hgap));

                add(separator);
                separators.add(separator);
            }
        }
    }

    /**
     * Labels forward clicks to this panel only after attach. The size is set here because placeAt
     * only sets the location.
     */
    public final void attach(JComponent panel)
    {
        panel.add(this);

        for (Iterator iterator = labels.iterator(); iterator.hasNext();)
        {
            SymbolActionLabel label = (SymbolActionLabel) iterator.next();
            label.setListener(this);
        }

        setSize(getPreferredSize());

        if (panel instanceof SymbolActionPanelListener)
            listener = (SymbolActionPanelListener) panel;
    }

    /**
     * Resets only when this panel currently sits in the given host, so detaching from another
     * component leaves it in place.
     */
    public final void detach(JComponent panel)
    {
        if (getParent() == panel)
            reset();
    }

    /**
     * The listener is cleared first, so nothing is notified while the panel shrinks to 0 by 0 and
     * leaves its parent.
     */
    public final void reset()
    {
        listener = null;
        setSize(new Dimension(0, 0));

        for (Iterator iterator = labels.iterator(); iterator.hasNext();)
        {
            SymbolActionLabel label = (SymbolActionLabel) iterator.next();
            label.setListener(null);
        }

        Container parent = getParent();

        if (getParent() != null)
            parent.remove(this);
    }

    /**
     * Returns early on null or on a color equal to the panel's current foreground, so repeated
     * calls neither repaint nor notify the host.
     */
    public final void setLabelsColor(Color color)
    {
        if (color == null)
            return;

        if (!color.equals(getForeground()))
        {
            setForeground(color);

            for (Iterator iterator = labels.iterator(); iterator.hasNext();)
            {
                SymbolActionLabel label = (SymbolActionLabel) iterator.next();
                label.setForeground(color);
            }

            for (Iterator iterator = separators.iterator(); iterator.hasNext();)
            {
                LCLabel label = (LCLabel) iterator.next();
                label.setForeground(color);
            }

            onAction();
        }
    }

    public final void setLabelsFont(Font font)
    {
        if (font == null)
            return;

        // Plain style at 85% of the size, never below 8.5 points: 12 pt gives 10.2, while 9 pt
        // gives 7.65, which is raised to 8.5.
        font = font == null ? null : font.deriveFont(Font.PLAIN, (float)
            Math.max(8.5, font.getSize() * 0.85));

        if (!font.equals(getFont()))
        {
            setFont(font);

            for (Iterator iterator = labels.iterator(); iterator.hasNext();)
            {
                SymbolActionLabel label = (SymbolActionLabel) iterator.next();
                label.setFont(font);
            }

            for (Iterator iterator = separators.iterator(); iterator.hasNext();)
            {
                LCLabel label = (LCLabel) iterator.next();
                label.setFont(font);
            }

            // Resizes and lays out immediately because the label widths change with the font.
            setSize(getPreferredSize());
            getLayout().layoutContainer(this);
        }
    }

    public final void applyStyle(Color textColor, Font font, int align, int preferredHeight)
    {
        applyStyleAt(textColor, font, align, preferredHeight, null);
    }

    /**
     * Color, then font, then location. The align and preferredHeight values become the x and y
     * passed to placeAt.
     */
    public final void applyStyleAt(Color textColor, Font font, int align,
        int preferredHeight, Rectangle point)
    {
        setLabelsColor(textColor);
        setLabelsFont(font);
        placeAt(align, preferredHeight, point);
    }

    /**
     * The location is the offset plus the rectangle's origin when one is given: (5, 3) with a
     * rectangle at (100, 40) gives (105, 43).
     */
    public final void placeAt(int xLoc, int yLoc, Rectangle point)
    {
        int x = xLoc;
        int y = yLoc;

        if (point != null)
        {
            x += point.x;
            y += point.y;
        }

        setLocation(x, y);
    }

    /**
     * Forwards to the host recorded by attach; it does nothing after reset or when the host is not
     * a SymbolActionPanelListener.
     */
    public final void onAction()
    {
        if (listener != null)
            listener.onPanelChanged();
    }

    /**
     * Takes its text from the resolver's label and registers itself as the resolver's parent
     * component.
     */
    final class SymbolActionLabel extends LCActionLabel
    {
        public SymbolActionLabel(ActiveFieldResolver resolver)
        {
            super(resolver.getLabel(), resolver);

            resolver.setParentComponent(this);
        }
    }
}
