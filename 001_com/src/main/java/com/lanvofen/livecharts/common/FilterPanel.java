/*
 * Abstract toolbar-style panel that lays out filter controls in rows of a grid panel on its west
 * side. It can add Apply and Reset buttons, which call the subclass's onAction or resetFilter and
 * then refresh the tooltip. A toggle button from getToggleButton shows and hides the panel through
 * toggleVisible and setFilterVisible. Those two keep the button's selection, its tooltip and the
 * panelVisible flag in step with the panel. Subclasses supply the field to focus when the panel is
 * shown, and a summary of the current filter values for the tooltip shown while the panel is
 * hidden.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.AnimatedComponent;
import com.lanvofen.livecharts.utils.AnimationUtil;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

//
// Panel that contains components for filtering data in the application.
//
public abstract class FilterPanel
    extends LCPanel
    implements AnimatedComponent
{
    private static final LanguageManager languageManager = LanguageManager.getInstance(); // Language services.
    private GridPanel gridPanel; // GridPanel is used to display controls next to each other.
    private LCToggleButton toggleButton; // Allows the panel to be shown/hidden.
    /**
     * Last visibility requested through setFilterVisible, or the visibility at construction; it is
     * updated even when the change is animated rather than applied directly.
     */
    private boolean panelVisible; // True if the panel is visible, false otherwise.

    /**
     * Cached panel height; -1 means no height has been set or captured yet (see getVisibleHeight).
     */
    private int height; // specifies the size of the panel after it has been visible.

    /**
     * Creates a new toggle button on each call and stores it as the one this panel updates, so
     * only the most recently created button follows later visibility changes; any selection change
     * on it toggles the panel.
     */
    public LCToggleButton getToggleButton()
    {
        toggleButton = new LCToggleButton(ResourceManager.FILTER_ICON)
        {
            @Override
            public final void onSelectionChanged(boolean b)
            {
                FilterPanel.this.toggleVisible();
            }
        };

        toggleButton.setSelected(true);
        return toggleButton;
    }

    public FilterPanel()
    {
        this(false, false);
    }

    public FilterPanel(boolean showApply, boolean showReset)
    {
        setMinimumSize(new Dimension(0,0));
        setLayout(new BorderLayout(2,2));
        setPrinterFriendlyBackground(PrintUtils.borderGray4);

        gridPanel = new GridPanel();
        gridPanel.setOpaque(false);
        add(gridPanel, BorderLayout.WEST);

        // No height yet; getVisibleHeight captures the real one on first use.
        height = -1;

        if (showApply || showReset) {
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
            panel.setOpaque(false);

            add(panel, BorderLayout.CENTER);

            if (showApply) {
                SmallButton button =
                    new SmallButton(" " + languageManager.getCommonText("apply")  + " ");

                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // The filter is applied first, then the tooltip is rebuilt so the tooltip
                        // of a hidden panel shows the new values.
                        onAction();
                        refreshToolTip();
                    }
                });

                panel.add(button);
            }

            if (showReset) {
                SmallButton button =
                    new SmallButton(" " + languageManager.getCommonText("rst") + " ");

                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        resetFilter();
                        refreshToolTip();
                    }
                });

                panel.add(button);
            }

        }

        // Seeds the flag from the component state so isPanelVisible has a value before any toggle.
        panelVisible = isVisible();
    }

    // \\// MUST BEACCESIBLE PUBLICALLY ///////////////////////////////////////

    // Called to apply the filter settings.
    public abstract void onAction();

    // Called to reset the panel state to defaults.
    public abstract void resetFilter();

    // \\// PUBLIC INTERFACE /////////////////////////////////////////////////

    public final void setChildrenEnabled(boolean b) {
        // Gathers every Component below this panel and switches each one except LCLabel instances,
        // so labels keep their look while inputs are enabled or disabled.
        java.util.Collection components = new java.util.LinkedList();
        GuiUtil.collectDescendantsOfClass(this, Component.class, components);
        for (Iterator i = components.iterator(); i.hasNext();) {
            Component comp = (Component) i.next();
            if (comp instanceof LCLabel) {
                continue;
            }
            comp.setEnabled(b);
        }
    }

    public final void toggleVisible()
    {
        // Flips the current visibility, animated when the panel has a parent.
        setFilterVisible(!isVisible(), true);
    }

    public final void refreshToolTip()
    {
        updateToolTip(isVisible());
    }

    private void updateToolTip(boolean b)
    {
        // Without a toggle button (getToggleButton never called) there is nothing to update.
        if (toggleButton != null) {
            if (b) {
                String t = languageManager.getText("common.hidefilter");
                toggleButton.setToolTipText(t);
            } else {
                StringBuilder sb = new StringBuilder();
                String t = getFilterFieldsTooltipValue();

                // An empty summary leaves the previous tooltip in place; otherwise the tooltip
                // becomes an HTML block with a bold heading followed by the summary, inserted
                // as-is so it may carry its own markup.
                if (!CommonUtils.isEmpty((Object) t)) {
                    sb.append("<html><body>");
                    sb.append("<div><b>").append(languageManager.getText("common.filter")).append("</b></div>")
                            .append(t)
                            .append("</body></html>");

                    toggleButton.setToolTipText(sb.toString());
                }
            }
        }
    }

    public abstract String getFilterFieldsTooltipValue();

    public abstract Component getFilterFieldToFocus();

    /**
     * Acts only when the requested state differs from isVisible: it animates against the parent
     * when there is one and animate is true, and otherwise sets visibility directly. On showing,
     * the subclass's focus field gets focus, and if it is a text field all its text is selected so
     * typing replaces it. The toggle button is resynced even when nothing changed.
     */
    private void setFilterVisible(boolean b, boolean animate)
    {
        if (b != isVisible()) {
            if (getParent() != null && animate) {
                AnimationUtil.animate(this, getParent(), b);
            } else {
                super.setVisible(b);
            }

            panelVisible = b;

            if (b) {
                Component comp = getFilterFieldToFocus();
                if (comp != null) {
                    comp.requestFocus();
                    if (comp instanceof JTextField) {
                        ((JTextField) comp).selectAll();
                    }
                }
            }
        }

        if (toggleButton != null) {
            toggleButton.setSelected(b);
            updateToolTip(b);
        }
    }

    public final void setVisibleImmediately(boolean b)
    {
        // Same path as toggling but without animation, so the state changes at once.
        setFilterVisible(b, false);
    }

    public boolean isPanelVisible()
    {
        return panelVisible;
    }

    /**
     * Recolours every JLabel inside the panel with the TOOLBAR_COLOR property.
     */
    public final void applyLabelColor() {
        java.util.Collection comps = new java.util.LinkedList();
        GuiUtil.collectDescendantsOfClass(this, JLabel.class, comps);

        Color c = LCProperties.getInstance().getColor("TOOLBAR_COLOR");

        for (Iterator iter = comps.iterator(); iter.hasNext();) {
            JLabel lbl = (JLabel) iter.next();
            lbl.setForeground(c);
        }
    }

    /**
     * Appends the components as a new unlabeled flow row of the grid panel and returns that row's
     * panel; the three add methods differ only in the fill and autogrow values they pass.
     */
    public final JPanel addComponentsPanel(Component components[], int anchor, int fill, int topInset, int leftInset)
    {
        JPanel panel = createPanel(null, components, anchor, fill, 1, 1, 0, false);
        return panel;
    }

    public final JPanel addComponentsPanelWithFill(Component components[], int anchor, int fill,
                                             int topInset, int leftInset, boolean autogrow)
    {
        JPanel panel = createPanel(null, components, anchor, 0, 1, 1, 0, true);
        return panel;
    }

    public final JPanel addLabeledPanel(String label, Component components[], int anchor, int fill,
                                    int topInset, int leftInset)
    {
        JPanel panel = createPanel(null, components, anchor, fill, 1, 1, 0, false);
        return panel;
    }

    private JPanel createPanel(
        String label, Component components[], int anchor, int fill,
        int topInset, int leftInset, int bottomInset, boolean autogrow)
    {
        JPanel panel = gridPanel.addFlowRow(label, components, anchor,
            fill, topInset, leftInset, 0, autogrow);

        return panel;
    }

    @Override
    protected Color getBackgroundColor()
    {
        return LCProperties.getInstance().getColor("TOOLBAR_BACKGROUND");
    }

    public void setHeight(int height)
    {
        // Pins the panel to the given height at its current width: preferred, maximum and current
        // size all use it, while the minimum keeps width 0 so layouts can still shrink it
        // horizontally.
        this.height = height;

        // Also set the preferred size of the panel.
        Dimension d = new Dimension(getWidth(), height);
        setPreferredSize(d);
        setMinimumSize(new Dimension(0, height));
        setMaximumSize(d);
        setSize(d);
    }

    public int getVisibleHeight()
    {
        // The first call without a set height caches the current height; for example, a panel laid
        // out at 40 px returns 40 from then on, even after resizes, until setHeight changes it.
        if (height < 0) {
            this.height = getHeight();
        }

        return height;
    }

    public int getPreferredHeight()
    {
        // Uses the actual height and falls back to the preferred height only when the panel has
        // not been laid out (height 0) and no height was cached or set.
        int h = getHeight();
        if (h == 0 && height < 0) {
            h = getPreferredSize().height;
        }

        return h;
    }
}
