/*
 * Builds the top toolbar: a logo on the left, a right-aligned row of icon buttons followed by the
 * market clock, and a thin handle strip above them that collapses and expands both rows. The
 * constructor decides which buttons exist from the applet's default session properties, its
 * initial properties and its allowed actions. Each button runs a Command, either one the applet
 * supplies for an ActionInfo or one built here for links and new pads. The collapsed state is read
 * from leftPanel alone, which hideToolbar and showToolbar toggle together with centerPanel.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.ui.GradientPanelUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

public final class LCToolbarPanel extends MonsoonToolbarPanel
{
    /**
     * The session-panel methods carry no state: refresh does nothing, getProperties returns a
     * fresh empty set, setProperties ignores its input, and the panel reports itself never
     * modified and not closable.
     */
    @Override
    public final void refresh()
    {
    }

    @Override
    public final LCSessionProperties getProperties()
    {
        return new LCSessionProperties();
    }

    @Override
    public final void setProperties(LCSessionProperties lcsessionproperties)
    {
    }

    @Override
    public final boolean isModified()
    {
        return false;
    }

    @Override
    public final boolean canClose()
    {
        return false;
    }

    @Override
    public final boolean isShown()
    {
        // Shown means not shrunken, which is read from leftPanel's visibility.
        return !isShrunken();
    }

    @Override
    public final void setShown(boolean shown)
    {
        if(shown)
            showToolbar();
        else
            hideToolbar();
    }

    /**
     * The height accessors are fixed: both getters return 0 and setHeight ignores its argument.
     */
    public final int getPreferredHeight()
    {
        return 0;
    }

    public final int getVisibleHeight()
    {
        return 0;
    }

    public final void setHeight(int i)
    {
    }

    public LCToolbarPanel(final MonsoonApplet applet)
    {
        buttons = new ArrayList();
        this.applet = applet;
        final LCSessionProperties props = applet.getDefaultSessionProperties();
        // Read once here; it decides whether the links button is added, and the links command
        // captures it to choose between a menu and a direct link.
        final int linkCount = props.getInt("global.links.count", 0);
        linksButton = new LCToolbarButton(ResourceManager.loadIcon("icons/lc/links.png"), ResourceManager.loadIcon("icons/lc/links_on.png"), languageManager.getString("common.links"), new Command()
        {
            public final void execute()
            {
                LCSessionProperties props = applet.getDefaultSessionProperties();
                // Two or more links give a popup menu, otherwise link0 opens directly. Inside the
                // menu branch the count is read again at click time, so the menu lists the links
                // present then.
                if(linkCount > 1)
                {
                    LCPopupMenu popupMenu = null;
                    int linksCount = props.getInt("global.links.count", 0);
                    if(linksCount > 0)
                    {
                        popupMenu = new LCPopupMenu();
                        for(int i = 0; i < linksCount; i++)
                        {
                            String action = props.getProperty((new StringBuilder()).append("global.links.link").append(i).append(".action").toString());
                            String text = props.getProperty((new StringBuilder()).append("global.links.link").append(i).append(".name").toString());
                            String target = props.getProperty((new StringBuilder()).append("global.links.link").append(i).append(".options").toString());
                            // An entry missing its action or its name becomes a separator; for
                            // example, with three links where link1 has no name, the menu shows
                            // link0, a separator, then link2.
                            if(CommonUtils.isEmpty(action) || CommonUtils.isEmpty(text))
                            {
                                popupMenu.addSeparator();
                                continue;
                            }
                            Command cmd = createLinkCommand(action, target);
                            popupMenu.addMenuItem(text, null, -1, cmd);
                        }

                    }
                    // The menu opens just below the button; popupMenu stays null, and nothing is
                    // shown, if the count read at click time is zero.
                    if(popupMenu != null)
                        popupMenu.show(linksButton, 0, linksButton.getHeight());
                } else
                {
                    String action = props.getProperty("global.links.link0.action");
                    String target = props.getProperty("global.links.link0.options");
                    Command cmd = createLinkCommand(action, target);
                    // createLinkCommand returns null when link0 has no action, so the click then
                    // does nothing.
                    if(cmd != null)
                        cmd.execute();
                }
            }

        });
        // With no links configured the button is built but never added. A single link uses its own
        // name as the tooltip and falls back to the generic label.
        if(linkCount > 0)
        {
            buttons.add(linksButton);
            if(linkCount == 1)
                linksButton.setToolTipText(applet.getDefaultSessionProperties().getProperty("global.links.link0.name", languageManager.getString("common.links")));
        }
        buttons.add(new LCToolbarButton(ResourceManager.loadIcon("icons/lc/save.png"), ResourceManager.loadIcon("icons/lc/save_on.png"), ActionInfo.GENERAL_SAVEWRKSPC));
        buttons.add(new LCToolbarButton(ResourceManager.loadIcon("icons/lc/load.png"), ResourceManager.loadIcon("icons/lc/load_on.png"), ActionInfo.GENERAL_LOADWRKSPC));
        buttons.add(new LCToolbarButton(ResourceManager.loadIcon("icons/lc/history.png"), ResourceManager.loadIcon("icons/lc/history_on.png"), ActionInfo.GENERAL_WRKSPCHISTORY));
        // Export and import appear only when the applet allows those actions; the other action
        // buttons are always added.
        if(applet.allowsAction(ActionInfo.GENERAL_EXPORTWRKSPC))
            buttons.add(new LCToolbarButton(ResourceManager.loadIcon("icons/lc/exportws.png"), ResourceManager.loadIcon("icons/lc/exportws_on.png"), ActionInfo.GENERAL_EXPORTWRKSPC));
        if(applet.allowsAction(ActionInfo.GENERAL_IMPORTWRKSPC))
            buttons.add(new LCToolbarButton(ResourceManager.loadIcon("icons/lc/importws.png"), ResourceManager.loadIcon("icons/lc/importws_on.png"), ActionInfo.GENERAL_IMPORTWRKSPC));
        buttons.add(new LCToolbarButton(ResourceManager.loadIcon("icons/lc/tools.png"), ResourceManager.loadIcon("icons/lc/tools_on.png"), ActionInfo.GENERAL_PREF));
        final ArrayList padsList = new ArrayList();
        // The comma-separated pads.toolbar list is resolved through the applet, and any id it does
        // not know is dropped.
        String temp[] = CommonUtils.split(applet.getInitialProperties().getProperty("pads.toolbar"), ",");
        String padIds[] = temp;
        int length = padIds.length;
        for(int i = 0; i < length; i++)
        {
            String padId = padIds[i];
            LCPadInfo padInfo = applet.getPadInfo(padId);
            if(padInfo != null)
                padsList.add(padInfo);
        }

        if(padsList.size() > 0)
        {
            // Created with no command because that command needs the button itself to place its
            // popup, so setCommand is applied once the final local exists. The tooltip names the
            // pad when there is exactly one.
            final LCToolbarButton button = new LCToolbarButton(ResourceManager.loadIcon("icons/lc/newpad.png"), ResourceManager.loadIcon("icons/lc/newpad_on.png"), padsList.size() > 1 ? languageManager.getString("common.opennew") : languageManager.getFormattedString("common.opennewx", new Object[] {
                ((LCPadInfo)padsList.get(0)).getLabel()
            }), null);
            final ArrayList arrayList = padsList;
            button.setCommand(new Command()
            {
                public final void execute()
                {
                    // A single pad type opens straight away with empty properties; several give a
                    // menu with one item per pad, each using the icon looked up by its type.
                    if(arrayList.size() == 1)
                    {
                        applet.createPad(((LCPadInfo)arrayList.get(0)).getType(), new LCSessionProperties(), -1, null, null, true);
                        return;
                    }
                    LCPopupMenu popupMenu = new LCPopupMenu();
                    for(Iterator iterator = arrayList.iterator(); iterator.hasNext();)
                    {
                        LCPadInfo padInfo = (LCPadInfo)iterator.next();
                        final String type = padInfo.getType();
                        popupMenu.addMenuItem(padInfo.getLabel(), ResourceManager.getIconByKey(type), -1, new Command()
                        {
                            public final void execute()
                            {
                                applet.createPad(type, new LCSessionProperties(), -1, null, null, true);
                            }

                        });
                    }

                    LCToolbarButton button1 = button;
                    popupMenu.show(button1, 0, button1.getHeight());
                }

            });
            buttons.add(button);
        }
        buttons.add(new LCToolbarButton(ResourceManager.loadIcon("icons/lc/search.png"), ResourceManager.loadIcon("icons/lc/search_on.png"), ActionInfo.GENERAL_SYMSEARCH));
        buttons.add(new LCToolbarButton(ResourceManager.loadIcon("icons/lc/help.png"), ResourceManager.loadIcon("icons/lc/help_on.png"), ActionInfo.GENERAL_HELP));
        // BorderLayout puts the handle strip on top, the logo on the left and the button row in
        // the remaining width, right-aligned by its FlowLayout.
        setLayout(new BorderLayout(0, 0));
        toolbarTop = new ToolbarTop();
        add(toolbarTop, "North");
        leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        leftPanel.setOpaque(false);
        centerPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        centerPanel.setOpaque(false);
        add(leftPanel, "West");
        add(centerPanel, "Center");
        try
        {
            String logoUrl = applet.getDefaultSessionProperties().getProperty("logoUrl", null);
            // An empty logoUrl uses the bundled logo; otherwise the URL is resolved through
            // LiveChartState, and a malformed result is logged and also falls back to the bundled
            // logo.
            if(CommonUtils.isEmpty(logoUrl))
            {
                logoIcon = ResourceManager.loadIcon("icons/lc/lc_logo.png");
            } else
            {
                URL url = new URL(LiveChartState.getInstance().resolveUrl(logoUrl));
                logoIcon = new ImageIcon(url);
            }
        }
        catch(MalformedURLException ex)
        {
            Debug.logUnwrapped(ex);
            logoIcon = ResourceManager.loadIcon("icons/lc/lc_logo.png");
        }
        logoLabel = new LCLabel(logoIcon);
        logoLabel.setCursor(GuiUtil.handCursor);
        logoLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public final void mouseClicked(MouseEvent me)
            {
                applet.about();
            }

        });
        leftPanel.add(logoLabel);
        // buttons is an ArrayList, so the left-to-right order of the buttons follows the order in
        // which the constructor added them.
        Iterator iterator = buttons.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            LCToolbarButton button = (LCToolbarButton)iterator.next();
            centerPanel.add(button);
        } while(true);
        // A 3-pixel gap separates the last button from the market clock.
        centerPanel.add(Box.createRigidArea(new Dimension(3, 1)));
        centerPanel.add(applet.getMarketClock());
        setOpaque(false);
        setUI(new GradientPanelUI(new Color(255, 255, 255), new Color(210, 210, 210), 0, 0));
        setBorder(new EmptyBorder(0, 5, 1, 5));
    }

    private void hideToolbar()
    {
        leftPanel.setVisible(false);
        centerPanel.setVisible(false);
        // invalidate marks the layout stale so the toolbar shrinks to the handle strip at the next
        // validation, and the handle's tooltip now offers the opposite action.
        invalidate();
        toolbarTop.setToolTipText(languageManager.getString("lc.toolbar.show"));
    }

    private void showToolbar()
    {
        leftPanel.setVisible(true);
        centerPanel.setVisible(true);
        invalidate();
        toolbarTop.setToolTipText(languageManager.getString("lc.toolbar.hide"));
    }

    final boolean isShrunken()
    {
        // hideToolbar and showToolbar toggle both rows together, so leftPanel alone stands for the
        // collapsed state.
        return !leftPanel.isVisible();
    }

    final Command createLinkCommand(final String linkUrl, final String target)
    {
        // Returns null for an empty URL so callers can skip the link.
        if(CommonUtils.isEmpty(linkUrl))
            return null;
        return new Command()
        {

            public final void execute()
            {
                // The symbol is read at click time, not when the command is built, and a missing
                // symbol becomes an empty string before LCUtil.buildUrl fills the URL; the result
                // is then resolved by LiveChartState and opened with the configured target
                // options.
                LCSessionProperties properties = new LCSessionProperties();
                LiveChartState state = LiveChartState.getInstance();
                properties.setProperty("symbol", CommonUtils.stringOrDefault(state.getSymbol(), ""));
                String url = LCUtil.buildUrl(linkUrl, properties);
                url = state.resolveUrl(url);
                applet.openBrowserWindow(url, target);
            }

        };
    }

    MonsoonApplet applet;
    private LCLabel logoLabel;
    private Icon logoIcon;
    private JComponent toolbarTop;
    private JPanel leftPanel;
    private JPanel centerPanel;
    LCToolbarButton linksButton;
    private Collection buttons;

    /**
     * Six-pixel handle strip above the rows; pressing it toggles the toolbar, and hovering shows a
     * grab handle with an arrow.
     */
    final class ToolbarTop extends JComponent
    {

        // draws the grab handle with an arrow while hovered
        @Override
        protected final void paintComponent(Graphics g)
        {
            if(hovered)
            {
                int w = getWidth();
                int zx = 200;
                // The handle is 200 pixels wide and centred, or starts at 0 when the strip is
                // narrower; for a width of 600, sx is 200 and the top line runs from 200 to 400.
                int sx = w < zx ? 0 : (w - zx) / 2;
                // Six rows, each one pixel shorter at both ends and a little darker than the row
                // above, form a trapezoid; in that example the last row, at y 5, runs from 205 to
                // 395.
                g.setColor(new Color(193, 193, 193));
                g.drawLine(sx, 0, sx + zx, 0);
                g.setColor(new Color(188, 188, 188));
                g.drawLine(sx + 1, 1, sx + zx - 1, 1);
                g.setColor(new Color(183, 183, 183));
                g.drawLine(sx + 2, 2, sx + zx - 2, 2);
                g.setColor(new Color(178, 178, 178));
                g.drawLine(sx + 3, 3, sx + zx - 3, 3);
                g.setColor(new Color(173, 173, 173));
                g.drawLine(sx + 4, 4, sx + zx - 4, 4);
                g.setColor(new Color(168, 168, 168));
                g.drawLine(sx + 5, 5, sx + zx - 5, 5);
                g.setColor(Color.white);
                int l = w / 2;
                // The white arrow at the centre points down while the toolbar is collapsed and up
                // while it is expanded.
                if(isShrunken())
                {
                    g.drawLine(l - 3, 1, l + 3, 1);
                    g.drawLine(l - 2, 2, l + 2, 2);
                    g.drawLine(l - 1, 3, l + 1, 3);
                    g.drawLine(l, 4, l, 4);
                } else
                {
                    g.drawLine(l, 1, l, 1);
                    g.drawLine(l - 1, 2, l + 1, 2);
                    g.drawLine(l - 2, 3, l + 2, 3);
                    g.drawLine(l - 3, 4, l + 3, 4);
                }
            }
        }

        @Override
        public final Dimension getPreferredSize()
        {
            // Keeps the strip exactly 6 pixels high, matching rows 0 to 5 drawn above, whatever
            // width the layout gives it.
            return new Dimension(super.getPreferredSize().width, 6);
        }

        boolean hovered;

        private ToolbarTop()
        {
            hovered = false;
            setCursor(GuiUtil.handCursor);
            addMouseListener(new MouseAdapter()
            {
                @Override
                public final void mouseEntered(MouseEvent me)
                {
                    hovered = true;
                    // The whole toolbar is repainted, which also repaints this strip.
                    LCToolbarPanel.this.repaint();
                }

                @Override
                public final void mouseExited(MouseEvent me)
                {
                    hovered = false;
                    LCToolbarPanel.this.repaint();
                }

                @Override
                public final void mousePressed(MouseEvent me)
                {
                    // Toggling happens on mouse press rather than on click, so the strip reacts as
                    // soon as the button goes down.
                    if(isShrunken())
                        showToolbar();
                    else
                        hideToolbar();
                }

            });
        }
    }

    /**
     * Flat icon button with a rollover icon and a hand cursor that runs a Command when pressed.
     */
    final class LCToolbarButton extends JButton
    {

        void setCommand(final Command command)
        {
            // A null command leaves the button inert; each call adds another listener instead of
            // replacing an earlier one.
            if(command != null)
                addActionListener(new ActionListener()
                {
                    public final void actionPerformed(ActionEvent e)
                    {
                        command.execute();
                    }

                });
        }

        private LCToolbarButton(Icon icon, Icon onIcon, ActionInfo actionInfo)
        {
            // Buttons built from an ActionInfo take the action's name as tooltip and the command
            // the applet supplies for that action.
            this(icon, onIcon, actionInfo.getName(), applet.getCommand(actionInfo));
        }

        private LCToolbarButton(Icon icon, Icon onIcon, String toolTipText, Command command)
        {
            setCursor(GuiUtil.handCursor);
            setOpaque(false);
            // The button cannot take keyboard focus, so clicking it leaves focus where it was.
            setFocusable(false);
            setIcon(icon);
            setRolloverEnabled(true);
            setRolloverIcon(onIcon);
            setToolTipText(toolTipText);
            // A text shift offset of zero keeps the icon from moving while the button is held
            // down.
            setUI(new BasicButtonUI() {

                @Override
                protected final int getTextShiftOffset()
                {
                    return 0;
                }

            });
            setCommand(command);
            setBorder(new EmptyBorder(0, 2, 0, 2));
        }

    }

}
