/*
 * A toolbar button that always paints a drop-down arrow and, on each action, builds a popup of the
 * pads listed in its group info. Choosing an item opens that pad and then calls onPadOpened
 * through the item's setupLook. Pad types the applet has no info for are left out of the menu. The
 * button's icon is looked up by group id rather than by pad type.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.LCPadGroupInfo;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class MonsoonNewPadGroupButton extends MonsoonToolbarButton {
    private LCPadGroupInfo padGroupInfo;
    private String groupId;
    boolean showIcons = true;

    public MonsoonNewPadGroupButton(final MonsoonApplet applet, final String groupId, final LCPadGroupInfo padGroupInfo) {
       this(applet, groupId, padGroupInfo, applet.getDefaultSessionProperties().getBoolean("showpadicons", true));
    }

    public MonsoonNewPadGroupButton(final MonsoonApplet applet, final String groupId, final LCPadGroupInfo padGroupInfo, boolean showIcons) {
        // Two spaces are added to the label; the class does not override the preferred size, and
        // the arrow is painted inside the button's normal bounds.
        super(applet, padGroupInfo.getLabel() + "  ");
        this.showIcons = showIcons;
        this.groupId = groupId;

        this.padGroupInfo = padGroupInfo;

        this.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent actionEvent) {
                // Rebuilt on each action from the applet's current pad infos.
                LCPopupMenu popupMenu = new LCPopupMenu();
                String[] groups = padGroupInfo.getPads();
                LCPadInfo padInfo = null;
                JMenuItem item = null;
                for (int counter = 0, size = groups.length; counter < size; counter++) {
                    String padType = groups[counter];
                    // Types without pad info are skipped silently, so the menu may end up with
                    // fewer entries than the group lists.
                    if ((padInfo = applet.getPadInfo(padType)) != null) {
                        item = new MonsoonNewPadMenuItem (padType, padInfo.getLabel(), applet) {
                                @Override
                                public final void setupLook() { onPadOpened(); }
                            };
                        if (MonsoonNewPadGroupButton.this.showIcons) {
                            item.setIcon(ResourceManager.getIconByKey(padType));
                        }
                        popupMenu.add(item);
                    }
                }
                // Shown even when no item was added.
                popupMenu.show (MonsoonNewPadGroupButton.this, 0, getHeight() + 1);
            }
        });
    }

    public String getGroupId() { return groupId; }

    public LCPadGroupInfo getPadGroupInfo() { return padGroupInfo; }

    @Override
    protected final void paintButtonBackground(Graphics g, JComponent comp) {
        super.paintButtonBackground(g, comp);
        LCProperties lcProps = LCProperties.getInstance();
        g.setColor(lcProps.getColor("BUTTON_FG"));

        //
        // Draw the pull-down down arrow
        int width = comp.getWidth();
        int height = comp.getHeight();
        // Same arrow as MonsoonNewPadButton, rows of 5, 3 and 1 pixels at x = width - 6, but with
        // no separator line.
        g.drawLine(width - 8, height / 2 - 1, width - 4, height / 2 - 1);
        g.drawLine(width - 7, height / 2, width - 5, height / 2);
        g.drawLine(width - 6, height / 2 + 1, width - 6, height / 2 + 1);
    }

    @Override
    public Icon getIcon() {
        // The group id doubles as the icon key.
        if (showIcons) return ResourceManager.getIconByKey(groupId);
        return null;
    }

    /**
     * Does nothing here; subclasses override it.
     */
    public void onPadOpened() {
    }
}
