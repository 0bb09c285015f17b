/*
 * Holds the link indicator label on the left of a pad's titlebar. The label starts hidden with the
 * link menu installed. setLinked and setLinkGroup later show it with a link/unlink icon or the
 * group's icon, depending on what the pad supports. updateIcon refreshes the icon but does not
 * change whether the label is visible.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LinkGroup;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PadTitlebarLeftPanel extends JPanel {
    private static LanguageManager languageManager = LanguageManager.getInstance();
    private TitlebarPanel titlebar;
    private JLabel linkLabel;

    public PadTitlebarLeftPanel(TitlebarPanel titlebar) {
        this.titlebar = titlebar;

        setLayout(new FlowLayout(FlowLayout.LEFT, 1, 0));
        setOpaque(false);

        createLabel();
    }

    protected void createLabel() {
        linkLabel = new JLabel();

        linkLabel.setToolTipText(languageManager.getText("common.chlinktype"));
        linkLabel.setVisible(false);
        linkLabel.setCursor(GuiUtil.handCursor);

        LCPad pad = titlebar.getLcPad();
        if (pad != null) {
            // Installs the link menu only when the titlebar already has a pad, passing whether
            // that pad is linkable.
            LinkGroup.installLinkMenu(pad, linkLabel, pad.isLinkable());
        }

        // Index 0 puts the label first in the row.
        add(linkLabel, 0);
    }

    public void updateIcon() {
        LCPad pad = titlebar.getLcPad();

        if (pad != null && linkLabel != null) {
            linkLabel.setIcon(pad.getLinkGroup().getIcon());
        }
    }

    public void setLinked(boolean linked) {
        LCPad pad = titlebar.getLcPad();
        if (pad != null && linkLabel != null) {
            boolean visible = false;
            // The assignment inside the condition makes visibility equal to isLinkable, so the
            // label is hidden for pads that cannot link.
            if (visible = pad.isLinkable()) {
                linkLabel.setIcon(linked ? ResourceManager.linkIcon : ResourceManager.unlinkIcon);
                linkLabel.setToolTipText(linked ? languageManager.getText("comp.tbarpan.ctu") :
                        languageManager.getText("comp.tbarpan.ctl"));
            }

            linkLabel.setVisible(visible);
        }
    }

    public void setLinkGroup(LinkGroup group) {
        LCPad pad = titlebar.getLcPad();
        if (pad != null && linkLabel != null) {
            boolean visible = false;
            // Besides linkable pads, the label is also shown for link sources when grouping is
            // supported. Its icon comes from the group argument.
            if ((visible = pad.isLinkable() || (pad.isLinkSource() && LinkGroup.isGroupingSupported()))) {
                linkLabel.setIcon(group.getIcon());
            }

            linkLabel.setVisible(visible);
        }
    }

    public void setAccountLinked(boolean accountLinked) {
    }

}
