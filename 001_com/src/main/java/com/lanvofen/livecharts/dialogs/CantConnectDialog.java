/*
 * After a failed sign-in, offers three ways forward: try again, set up a proxy or firewall, or
 * open help. Each button stores its fixed index (0, 1 or 2) in selectedOption and hides the
 * dialog. showAndGetOption shows the dialog and returns that index, or -1 if the dialog was hidden
 * without a button press. There is no OK button, and onConfirm does nothing.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 *  This dialog is shown when the user could not be signed in to the Market-Q
 * server
 */
public final class CantConnectDialog extends CommonDialog {

    /**
     * Never reset after construction, so showing the same instance again returns the earlier
     * choice unless another button is pressed.
     */
    private int selectedOption;

    public CantConnectDialog(LiveChartState state) {
        super("Market-Q can't connect!");
        selectedOption = -1;
        // All three buttons share a fixed size of 120x20, so they line up as one column.
        FixedSizeButton tryAgainButton = new FixedSizeButton("Try again", 120, 20);
        tryAgainButton.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent evt) {
                selectedOption = 0;
                CantConnectDialog.this.setVisible(false);
            }
        });
        FixedSizeButton firewallButton = new FixedSizeButton("Set up Proxy/Firewall",
                120, 20);
        firewallButton.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent evt) {
                selectedOption = 1;
                CantConnectDialog.this.setVisible(false);
            }
        });
        FixedSizeButton helpButton = new FixedSizeButton("Access Help Files", 120,
                20);
        helpButton.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent evt) {
                selectedOption = 2;
                CantConnectDialog.this.setVisible(false);
            }
        });
        GridPanel dialogPanel = new GridPanel();
        // The 4-pixel top and bottom insets space the four rows apart vertically.
        dialogPanel.getInnerConstants().insets = new Insets(4, 0, 4, 0);
        dialogPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        dialogPanel.addComponents(null, new Component[]{new JLabel(
                "We were not able to sign you in to Market-Q.")}, 0, 0, 1, 1, 0);
        // Each row passes the button and its explanatory label together, so they sit side by side
        // in the same grid row, at rows 1 to 3.
        dialogPanel.addComponents(null, new Component[]{tryAgainButton, new JLabel(
                "  Please make sure you are online and then try again.")}, 0, 1,
                1, 1, 0);
        dialogPanel.addComponents(null, new Component[]{firewallButton, new JLabel(
                "  Change your Proxy and Firewall settings.")}, 0, 2, 1, 1, 0);
        dialogPanel.addComponents(null, new Component[]{helpButton, new JLabel(
                "  Need more help. Get it here.")}, 0, 3, 1, 1, 0);
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        container.add(dialogPanel, BorderLayout.CENTER);
        pack();
    }

    @Override
    protected final void onConfirm() {
    }

    @Override
    public final void setVisible(boolean show) {
        // Centering happens only when showing, and before super.setVisible, so the dialog appears
        // already in place. Hiding skips it.
        if (show) {
            GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
        }
        super.setVisible(show);
    }

    public final int showAndGetOption() {
        setVisible(true);
        // Holds 0, 1 or 2 from the pressed button, or -1 if none was pressed.
        return selectedOption;
    }

}
