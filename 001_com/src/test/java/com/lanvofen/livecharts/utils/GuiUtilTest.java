/*
 * Tests two GuiUtil helpers against real Swing windows. The first checks whether a panel inside an
 * ownerless dialog counts as hidden, and the second checks the screen point of a mouse event
 * raised on a nested label. Each test builds and shows its dialog on the event thread with
 * invokeAndWait, asserts from the test thread, and disposes the dialog in finally. A display is
 * needed, because Swing cannot create a JDialog when headless.
 */
package com.lanvofen.livecharts.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GuiUtilTest {

    @Test
    public void panelShownInAnOwnerlessDialogIsNotHidden() throws Exception {
        // An ownerless dialog's parent is Swing's shared owner frame, which is never shown.
        final JDialog dialog = new JDialog();
        final JPanel panel = new JPanel();
        try {
            // invokeAndWait returns only after the dialog is shown, so the assertions below see it
            // realised.
            SwingUtilities.invokeAndWait(() -> {
                dialog.getContentPane().add(panel);
                dialog.setSize(200, 100);
                dialog.setVisible(true);
            });
            assertFalse(GuiUtil.isEffectivelyHidden(panel));
            // The dialog stays shown, so hiding the panel alone must be enough for it to count as
            // hidden.
            panel.setVisible(false);
            assertTrue(GuiUtil.isEffectivelyHidden(panel));
        } finally {
            // Disposing in finally closes the window even when an assertion fails.
            SwingUtilities.invokeAndWait(dialog::dispose);
        }
    }

    @Test
    public void mouseEventInANestedComponentGivesItsScreenPoint() throws Exception {
        final JDialog dialog = new JDialog();
        // A null layout keeps the setBounds positions: the panel sits at (10, 20) in the content
        // pane and the label at (5, 5) inside the panel.
        final JPanel panel = new JPanel(null);
        final JLabel label = new JLabel("x");
        try {
            SwingUtilities.invokeAndWait(() -> {
                panel.setBounds(10, 20, 100, 50);
                label.setBounds(5, 5, 20, 20);
                panel.add(label);
                dialog.getContentPane().setLayout(null);
                dialog.getContentPane().add(panel);
                dialog.setSize(200, 100);
                dialog.setVisible(true);
            });
            // The real screen origin already includes the dialog's position and frame, so the test
            // does not hard-code them.
            final Point onScreen = label.getLocationOnScreen();
            // The event's point (3, 4) is relative to the label, with one click and no modifiers.
            final MouseEvent click = new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0L, 0, 3, 4, 1, false);
            // If the label's origin is at (400, 300) on screen, the expected point is (403, 304).
            assertEquals(new Point(onScreen.x + 3, onScreen.y + 4), GuiUtil.getScreenLocation(click));
        } finally {
            SwingUtilities.invokeAndWait(dialog::dispose);
        }
    }
}
