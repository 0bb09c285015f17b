/*
 * Hides the shared tool dialog belonging to a Monsoon applet when a mouse press lands outside it.
 * Each event handed in is checked, and the hide is queued rather than done inline.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.MonsoonToolDialog;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MonsoonEventHandler {

    /**
     * Hides Monsoon main menu dialog if user clicks outside the dialog.
     *
     * @param event     event
     * @param container monsoon applet
     */
    public void hideDialogOnOutsideClick(AWTEvent event, final MonsoonApplet container) {
        // Only presses count, not releases or clicks, so the dialog closes as soon as an outside
        // click starts.
        if (event.getID() == MouseEvent.MOUSE_PRESSED && event instanceof MouseEvent) {
            final Object source = event.getSource();
            if (source instanceof Component) {
                final MonsoonToolDialog dialog = MonsoonToolDialog.getInstance(container);
                // A press whose ancestor window, as GuiUtil reports it, is the dialog itself
                // leaves the dialog open.
                if (dialog.isVisible() && GuiUtil.getVisibleAncestorWindow((Component) source) != dialog) {
                    // The hide is queued on the Swing event thread so it runs after the current
                    // event has been dispatched.
                    SwingUtilities.invokeLater(new Runnable() {
                        private MonsoonToolDialog toolDialog = dialog;

                        public final void run() {
                            toolDialog.setVisible(false);
                        }
                    });

                }
            }
        }
    }

}
