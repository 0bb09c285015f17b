/*
 * Shows a borderless, always-on-top, non-modal popup that previews every workspace tab as a stack
 * of thumbnails and lets the caller step through them. The caller moves the highlight with
 * moveSelection, which updates the caption label and repaints the stack, and reads the result with
 * getCurrentTab. The thumbnail panel reads the tab count, titles and screenshots from the applet's
 * workspace manager on every paint, so no tab data is kept here. The popup hides itself after a
 * mouse click, or when the caption label loses the focus that setVisible gives it on show.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.LCWorkspace;
import com.lanvofen.livecharts.LCWorkspaceManager;
import com.lanvofen.livecharts.common.AdvancedTabbedPane;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.PanelUI;

public final class TabSwitcherWindow extends JDialog {
    MonsoonApplet applet;
    private JPanel thumbnailPanel;
    private LCLabel infoLabel = new LCLabel();
    /**
     * Zero-based index of the highlighted tab; only moveSelection changes it, and it starts at the
     * first tab.
     */
    int selectedIndex = 0;

    public TabSwitcherWindow(MonsoonApplet par) {
        applet = par;
        setUndecorated(true);
        setModal(false);
        setAlwaysOnTop(true);

        final LCProperties properties = LCProperties.getInstance();

        // create contents panel
        JPanel contentsPanel = new JPanel(new BorderLayout());
        contentsPanel.setOpaque(false);
        // Fills the whole panel with a vertical gradient between the two configured background
        // colours before normal panel painting, so the children draw on top of it.
        contentsPanel.setUI(new PanelUI() {
            public void paint(Graphics g, JComponent c) {
                Graphics2D g2d = (Graphics2D) g;
                int h = c.getHeight();
                int w = c.getWidth();
                GradientPaint gp = new GradientPaint(0, 0, properties.getColor("INFO_WINDOW_BACKGROUND"), 0,
                             h - 1, properties.getColor("INFO_WINDOW_BACKGROUND2"), false);
                g2d.setPaint(gp);
                g2d.fillRect(0, 0, w, h);
                super.paint(g2d, c);
            }
        });
        contentsPanel.setOpaque(true);
        contentsPanel.setBorder(new LineBorder(properties.getColor("INFO_WINDOW_BORER_COLOR"),
                                               properties.getInt("INFO_WINDOW_BORER_WIDTH")));
        setContentPane(contentsPanel);

        // One shared listener closes the popup on a click in either the contents panel or the
        // thumbnail panel.
        final MouseAdapter listener = new MouseAdapter() {
            public final void mouseClicked(MouseEvent e) {
                TabSwitcherWindow.this.setVisible(false);
            }
        };
        contentsPanel.addMouseListener(listener);


        // create thumbnails panel
        thumbnailPanel = new JPanel() {
            public final void paint(Graphics g) {
                AdvancedTabbedPane tabbedPane;
                LCWorkspaceManager workspaceManager = applet.getWorkspaceManager();
                tabbedPane = workspaceManager.getTabbedPane();
                int tabCount = tabbedPane.getTabCount();

                int defaultImageHeight;
                // The placeholder height keeps the chart area's aspect ratio at a fixed width of
                // 250: a 1000x600 panel gives 250*600/1000 = 150, and a zero width falls back to
                // 200.
                Dimension panelDimension = LiveChartState.getInstance().getLcPadContainer().getLCPadLayout().getPanel().getSize();
                if (panelDimension.width > 0) {
                    defaultImageHeight = 250 * panelDimension.height / panelDimension.width;
                } else {
                    defaultImageHeight = 200;
                }

                // Thumbnails are drawn from the last tab to the first, each 8 left and 5 below the
                // previous one, so tab 0 is painted last and lies on top. With 3 tabs and
                // selectedIndex 1, tab 2 lands at (34,40), tab 1 at (226,15) and tab 0 at (18,50).
                int x = 10 + tabCount * 8;
                int y = 40;

                for (int i = tabCount - 1; i >= 0; i--) {
                    // The selected thumbnail is moved 200 right and 30 up to stand clear of the
                    // stack; the shift is undone after drawing so the following tabs keep their
                    // stacked places.
                    if (i == selectedIndex) {
                        x += 200;
                        y -= 30;
                    }
                    LCWorkspace workspace = workspaceManager.getWorkspace(i);
                    Image image = workspace.getScreenShotImage();
                    if (image != null) {
                        // Screenshots are drawn unscaled at their own size, while the frame below
                        // always uses the 250 by defaultImageHeight box.
                        g.drawImage(image, x, y, null);
                    } else {
                        g.setColor(new Color(230, 230, 230));
                        g.fillRect(x, y, 250, defaultImageHeight);
                        g.setColor(Color.gray);
                        g.setFont(g.getFont().deriveFont(Font.ITALIC));
                        String text = "Not yet opened";
                        FontMetrics fontMetrics = g.getFontMetrics();
                        int stringWidth = SwingUtilities.computeStringWidth(fontMetrics, text);
                        g.drawString(text, x + (250 - stringWidth) / 2, y + defaultImageHeight / 2 + 12);
                    }

                    g.setColor(i == selectedIndex ? Color.red : new Color(180, 180, 180));
                    g.drawRect(x, y, 250, defaultImageHeight);

                    if (i == selectedIndex) {
                        x -= 200;
                        y += 30;
                    }

                    x -= 8;
                    y += 5;
                }
            }
        };

        thumbnailPanel.setOpaque(false);
        thumbnailPanel.addMouseListener(listener);

        // create bottom panel
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        infoLabel.setBorder(new EmptyBorder(5,5,10,5));
        infoLabel.addFocusListener(new FocusAdapter() {
            public final void focusLost(FocusEvent e) {
                TabSwitcherWindow.this.setVisible(false);
            }
        });

        contentsPanel.add(thumbnailPanel, BorderLayout.CENTER);
        contentsPanel.add(infoLabel, BorderLayout.SOUTH);
        pack();
    }
    /**
     * On show, centres the popup over the applet and asks focus for the caption label, so that a
     * later focus loss closes it; hiding skips both steps.
     */
    public final void setVisible(boolean b) {
        if (b) {
            GuiUtil.centerComponentOn(this, applet);
            infoLabel.requestFocus();
        }
        super.setVisible(b);
    }
    /**
     * Moves the highlight by d tabs with wrap-around: from the last of 4 tabs, d = 1 gives 4 % 4 =
     * 0, and any negative result goes to the last tab. At least one tab must exist, since the
     * index is taken modulo the tab count. The caption then reads like "(1/4) " plus the tab
     * title.
     */
    public final void moveSelection(int d) {
        LCWorkspaceManager workspaceManager = applet.getWorkspaceManager();
        AdvancedTabbedPane tabbedPane = workspaceManager.getTabbedPane();
        int tabCount = tabbedPane.getTabCount();
        int newIndex = selectedIndex + d;
        selectedIndex = newIndex < 0 ? tabCount - 1 : newIndex % tabCount;
        String text = "(" + (selectedIndex + 1) + "/" + tabCount + ") " + tabbedPane.getTitleAt(selectedIndex);
        infoLabel.setText(text);
        thumbnailPanel.repaint();
    }

    /**
     * Not rechecked against the current tab count, which may have changed since the last
     * moveSelection.
     */
    public final int getCurrentTab() {
        return selectedIndex;
    }
}
