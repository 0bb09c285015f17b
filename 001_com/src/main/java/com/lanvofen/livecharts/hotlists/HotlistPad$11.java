package com.lanvofen.livecharts.hotlists;

import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;

/**
 * Opens the header context menu for mouse events that pass GuiUtil.b.
 */
final class HotlistPad$11
        extends MouseAdapter {
    private JViewport viewport;
    private JPanel panel;
    private HotlistPad hotlistPad;

    HotlistPad$11(HotlistPad pad,
                  JViewport viewport,
                  JPanel panel) {
        this.hotlistPad = pad;
        this.viewport = viewport;
        this.panel = panel;
    }


    /**
     * Both click and release are checked, so the menu can open on either event.
     */
    @Override
    public final void mouseClicked(MouseEvent evt) {
        if (GuiUtil.isPopupGesture(evt)) {
            this.showPopupMenu(evt);
        }
    }


    @Override
    public final void mouseReleased(MouseEvent evt) {
        if (GuiUtil.isPopupGesture(evt)) {
            this.showPopupMenu(evt);
        }
    }


    /**
     * The menu is requested with column -1 and no field. A null menu shows nothing. It is anchored
     * to the viewport while the detail panel is visible, otherwise to the panel.
     */
    private void showPopupMenu(MouseEvent evt) {
        JPopupMenu popupMenu;
        Point location = evt.getPoint();
        if ((popupMenu = this.hotlistPad.quoteTable.getQuoteFactory().getHeaderContextMenu(this.hotlistPad.quoteTable, -1, null)) != null) {
            popupMenu.show(this.hotlistPad.detailPanel.isVisible() ? this.viewport : this.panel, location.x, location.y);
        }
    }

}
