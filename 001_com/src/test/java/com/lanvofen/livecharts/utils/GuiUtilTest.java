package com.lanvofen.livecharts.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;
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
            SwingUtilities.invokeAndWait(() -> {
                dialog.getContentPane().add(panel);
                dialog.setSize(200, 100);
                dialog.setVisible(true);
            });
            assertFalse(GuiUtil.isEffectivelyHidden(panel));
            panel.setVisible(false);
            assertTrue(GuiUtil.isEffectivelyHidden(panel));
        } finally {
            SwingUtilities.invokeAndWait(dialog::dispose);
        }
    }
}
