/*
 * Builds the account header strip: an account chooser with a link toggle on the left, the balance
 * of the shown account in the middle, and logout plus an optional status panel on the right. The
 * panel listens to the shared BamlAccountManager. While linked, choosing an account makes it
 * active for every listener, and incoming changes update both the chooser and the balance. While
 * unlinked, only the local balance panel follows the chooser. A right-click popup menu offers
 * account actions for the chosen item, and dispose detaches from and releases the manager.
 */
package com.lanvofen.livecharts.cobrand.baml.accounts;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.cobrand.baml.common.BamlAccountChooser;
import com.lanvofen.livecharts.common.LCActionLabel;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.ui.GradientPanelUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public final class BamlAccountSelectorPanel
        extends JPanel
        implements BamlAccountManagerListener {
    
    private static LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Account actions for the popup, computed once per class from the fixed list and filtered
     * through BamlPadUtils.filterSupported.
     */
    private static Collection menuActions = BamlPadUtils.filterSupported(Arrays.asList(BamlPadUtils.ActionInfo.accountLink, BamlPadUtils.ActionInfo.trade, BamlPadUtils.ActionInfo.bamlHolding, BamlPadUtils.ActionInfo.bamlActivity, BamlPadUtils.ActionInfo.bamlOrders, BamlPadUtils.ActionInfo.bamlPortfolioDetail));
    /**
     * Shared singleton; the constructor's registration with it is what delivers
     * onActiveAccountChanged.
     */
    protected BamlAccountManager accountManager = BamlAccountManager.getInstance();
    private LCLabel iconLabel;
    private BamlAccountChooser accountChooser;
    private BamlAccountBalancePanel balancePanel;
    /**
     * When true the chooser drives the manager's active account; when false selections only change
     * this panel's balance display.
     */
    private boolean linked = true;
    private LCLabel linkLabel;
    private LCActionLabel logoutLabel;
    
    public BamlAccountSelectorPanel() {
        accountManager.addListener(this);
        
        linkLabel = new LCLabel(ResourceManager.linkIcon);
        linkLabel.setCursor(GuiUtil.handCursor);
        linkLabel.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent event) {
                // Each click flips between linked and unlinked and updates the icon and tooltip.
                setLinked(!linked);
            }
        });
        
        // Must follow creation of linkLabel, since setLinked sets its icon and tooltip.
        setLinked(true);
        
        LCProperties properties = LCProperties.getInstance();
        // Width 0 leaves the width to the parent layout; the height of 42 matches the separators'
        // height.
        setPreferredSize(new Dimension(0, 42));
        
        Color color1 = properties.getColor("ACCSELECT_BG1");
        Color color2 = properties.getColor("ACCSELECT_BG2");
        
        if ((color1 != null) && (color2 != null)) {
            // Gradient background only when both colours are configured; otherwise the default UI
            // stays.
            setUI(new GradientPanelUI(color1, color2, 0, 0));
        }
        setLayout(new BorderLayout(0, 0));
        
        // A 10 px horizontal gap and no vertical gap.
        JPanel accountChooserPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        accountChooserPanel.setOpaque(false);
        iconLabel = new LCLabel(ResourceManager.accountSelectorIcon);
        accountChooserPanel.add(iconLabel);
        accountChooser = new BamlAccountChooser() {
            @Override
            public final void onAccountSelected(BamlAccountBaseItem accountItem) {
                // Linked: every manager listener, this panel included, hears the change. Unlinked:
                // only the balance panel here switches.
                if (isLinked()) {
                    accountManager.setActiveAccount(accountItem, true);
                } else {
                    balancePanel.setAccount(accountItem);
                }
                
            }
        };
        // Groups as well as single accounts can be chosen, matching the manager's default of the
        // first group.
        accountChooser.setCanSelectGroups(true);
        
        accountChooserPanel.add(linkLabel);
        accountChooserPanel.add(accountChooser.getTreeButton());
        add(accountChooserPanel, "West");
        
        AccountHeaderSeparator separator = new AccountHeaderSeparator();
        separator.setPreferredSize(new Dimension(1, 42));
        // Added after the chooser button, so with a left FlowLayout the separator sits to its
        // right.
        accountChooserPanel.add(separator);
        
        JPanel accountBalancePanel = new JPanel();
        // Stacks the spacers and the balance panel vertically.
        accountBalancePanel.setLayout(new BoxLayout(accountBalancePanel, BoxLayout.PAGE_AXIS));
        accountBalancePanel.setOpaque(false);
        // 4 px spacers above and below keep the balance panel off the strip's top and bottom
        // edges.
        accountBalancePanel.add(Box.createRigidArea(new Dimension(0, 4)));
        balancePanel = new BamlAccountBalancePanel();
        balancePanel.setMinimumSize(accountBalancePanel.getSize());
        // Left alignment keeps the BoxLayout from centring it horizontally.
        balancePanel.setAlignmentX(0.0F);
        accountBalancePanel.add(balancePanel);
        accountBalancePanel.add(Box.createRigidArea(new Dimension(0, 4)));
        add(accountBalancePanel, "Center");
        
        LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
        
        JPanel logoutPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        logoutPanel.setOpaque(false);
        // The label runs the container's exit command.
        logoutLabel = new LCActionLabel(languageManager.getCommonText("logout"), lcPadContainer.getCommand(ActionInfo.GENERAL_APPEXIT));
        
        AccountHeaderSeparator separator2 = new AccountHeaderSeparator();
        separator2.setPreferredSize(new Dimension(1, 42));
        
        logoutPanel.add(separator2);
        logoutPanel.add(logoutLabel);
        
        JPanel totalPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        totalPanel.setOpaque(false);
        totalPanel.add(logoutPanel);
        
        // The status info panel is added only when the container is a MonsoonApplet offering one,
        // framed by a separator and 4 px spacers.
        if (((lcPadContainer instanceof MonsoonApplet)) && (((MonsoonApplet) lcPadContainer).getMonsoonStatusInfoPanel() != null)) {
            AccountHeaderSeparator separator3 = new AccountHeaderSeparator();
            separator3.setPreferredSize(new Dimension(1, 42));
            totalPanel.add(separator3);
            totalPanel.add(Box.createRigidArea(new Dimension(4, 42)));
            totalPanel.add(((MonsoonApplet) lcPadContainer).getMonsoonStatusInfoPanel());
            totalPanel.add(Box.createRigidArea(new Dimension(4, 42)));
        }
        add(totalPanel, "East");
        
        // One listener serves both the strip and the balance panel, so a popup trigger on either
        // opens the menu.
        BamlAccountSelectorMouseListener mouseListener = new BamlAccountSelectorMouseListener();
        addMouseListener(mouseListener);
        balancePanel.addMouseListener(mouseListener);
        
        updateLogoutColor();
    }
    
    private void updateLogoutColor() {
        Color accountChooserLogoutCol = LCProperties.getInstance().getColor("BAML_SPEC_LOGOUT_COL");
        if (accountChooserLogoutCol != null) {
            logoutLabel.setForeground(accountChooserLogoutCol);
        }
    }
    
    @Override
    protected final void paintComponent(Graphics graphics) {
        LCProperties instance = LCProperties.getInstance();
        // super paints the background first; the 1 px line at y = height - 1 is then drawn along
        // the bottom edge from x 0 to width - 1.
        super.paintComponent(graphics);
        Graphics2D graphics2d = (Graphics2D) graphics;
        graphics2d.setColor(instance.getColor("UI_EDITBORDER"));
        graphics2d.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
    }
    
    /**
     * Re-reads the theme colours; if either gradient colour is missing the current UI is kept,
     * then the balance panel, logout colour and repaint follow.
     */
    public final void refreshLookAndFeel() {
        LCProperties instance = LCProperties.getInstance();
        Color col1 = instance.getColor("ACCSELECT_BG1");
        Color col2 = instance.getColor("ACCSELECT_BG2");
        
        if ((col1 != null) && (col2 != null)) {
            setUI(new GradientPanelUI(col1, col2, 0, 0));
        }
        
        balancePanel.applyTheme();
        
        updateLogoutColor();
        
        repaint();
    }
    
    /**
     * release clears every manager listener and drops the singleton, so other panels on the same
     * manager stop hearing changes and the next getInstance creates a fresh manager.
     */
    public final void dispose() {
        if (balancePanel != null) {
            balancePanel.releaseRecord();
        }
        accountManager.removeListener(this);
        accountManager.release();
    }
    
    public final void onActiveAccountChanged(BamlAccountBaseItem accountItem) {
        // Changes arriving while unlinked, or with a null item, are ignored, so the local
        // selection stays.
        if ((accountItem != null) && isLinked()) {
            // The first change comes with the account data; a chooser built before it lists it now.
            if (!accountChooser.getTreeButton().isEnabled()) {
                accountChooser.loadAccounts(null, true);
            }
            // The identity check skips selectAccount when the chooser already shows this item.
            if (accountChooser.getAccountItem() != accountItem) {
                accountChooser.selectAccount(accountItem);
            }
            
            balancePanel.setAccount(accountItem);
        }
    }
    public final boolean isLinked() {
        return linked;
    }
    
    /**
     * Only changes the flag and the label; the current selection is not pushed to the manager when
     * relinking.
     */
    public final void setLinked(boolean linked) {
        this.linked = linked;
        linkLabel.setIcon(linked ? ResourceManager.linkIcon : ResourceManager.unlinkIcon);
        linkLabel.setToolTipText(languageManager.getText(this.linked ? "common.ctounlnk" : "common.ctolnk"));
    }
    public final void setIconVisible(boolean visible) {
        iconLabel.setVisible(visible);
    }
    public final boolean isIconVisible() {
        return iconLabel.isVisible();
    }
    
    final class BamlAccountSelectorMouseListener
            extends MouseAdapter {
        private BamlAccountSelectorPanel panel;
        
        private BamlAccountSelectorMouseListener() {
            panel = BamlAccountSelectorPanel.this;
        }
        
        @Override
        public final void mouseClicked(MouseEvent event) {
            // The popup trigger is checked on both click and release so either event can open the
            // menu.
            if (GuiUtil.isPopupTrigger(event)) {
                showPopupMenu(event);
            }
        }
        
        @Override
        public final void mouseReleased(MouseEvent event) {
            if (GuiUtil.isPopupTrigger(event)) {
                showPopupMenu(event);
            }
        }
        
        /**
         * Builds a new menu each time; without a selected item or with no actions it has no
         * entries. It is shown at the event position relative to the source component, falling
         * back to this panel.
         */
        private void showPopupMenu(MouseEvent event) {
            Object cmp = event.getSource();
            LCPopupMenu popupMenu = new LCPopupMenu();
            BamlAccountBaseItem accountBaseItem = panel.accountChooser.getAccountItem();
            if ((accountBaseItem != null) && (BamlAccountSelectorPanel.menuActions != null)) {
                BamlPadUtils.addAccountMenuItems(popupMenu, accountBaseItem, BamlAccountSelectorPanel.menuActions);
                // The help item reads the help.bamlaccountselector property, empty when unset.
                popupMenu.addHelpItem(LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties().getProperty("help.bamlaccountselector", ""));
            }
            
            if (popupMenu != null) {
                popupMenu.show(cmp instanceof Component ? (Component) cmp : panel, event.getX(), event.getY());
            }
        }
    }
    
    /**
     * Draws a 1 px vertical divider in title bar colours.
     */
    final class AccountHeaderSeparator
            extends JPanel {
        private LCProperties properties = LCProperties.getInstance();
        
        private AccountHeaderSeparator() {}
        
        @Override
        public final void paintComponent(Graphics graphics) {
            Graphics2D g2d = (Graphics2D) graphics;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color titlebarColor1 = properties.getColor("TITLEBAR_BACKGROUND");
            Color titlebarColor2 = properties.getColor("TITLEBAR_BACKGROUND2");
            // The midpoint colour contrasts with the first title bar colour: brightened by 50 when
            // it is dark, darkened by 50 otherwise.
            Color titlebarMidColor = GuiUtil.isDarkColor(titlebarColor1) ? GuiUtil.brighten(titlebarColor1, 50) : GuiUtil.darken(titlebarColor1, 50);
            Paint topPaint = new GradientPaint(0.0F, 0.0F, titlebarColor1, 0.0F, getHeight() / 2, titlebarMidColor, false);
            Paint savePaint = g2d.getPaint();
            g2d.setPaint(topPaint);
            // For height 42 the top half fills rows 0 to 20 (21 rows), shading toward the mid
            // colour. The bottom part starts at row 21 and is 42 / 2 - 2 = 19 rows tall, so the
            // last 2 rows stay unfilled.
            g2d.fillRect(0, 0, 1, getHeight() / 2);
            Paint bottomPaint = new GradientPaint(0.0F, getHeight() / 2, titlebarMidColor, 0.0F, getHeight() - 2, titlebarColor2, false);
            g2d.setPaint(bottomPaint);
            g2d.fillRect(0, getHeight() / 2, 1, getHeight() / 2 - 2);
                 
            // Restores the previous paint so later painting with this Graphics is unaffected.
            g2d.setPaint(savePaint);
        }
    }
}
