/*
 * Shows a message with an icon above a row of buttons, each tied to an int value; pressing a
 * button stores its value in result and hides the dialog. showModal and showWithTimeout show the
 * dialog and then return result, which stays CANCEL_OPTION if nothing set it. showWithTimeout can
 * also hide the dialog after a delay with its own result code.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.SynchronizedTimer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class AlertDialog extends CommonDialog
{
    /**
     * Value returned to the caller; CANCEL_OPTION remains when the dialog is closed without a
     * button press or timeout.
     */
    int result = JOptionPane.CANCEL_OPTION;
    private Component owner;

    /**
     * Convenience form: no owner, one OK button, always on top.
     */
    public AlertDialog(
        String title,
        String message,
        Icon icon)
    {
        this(null, title, message, icon, new int[]{JOptionPane.OK_OPTION},
            new String[]{"OK"}, true);
    }

    public AlertDialog(
        Component owner,
        String title,
        String message,
        ResourceManager.StateIconInfo iconInfo,
        int[] buttonValues,
        String[] buttonTitles,
        boolean alwaysOnTop)
    {
        this(owner, title, message, iconInfo != null ? iconInfo.getIcon() : null, buttonValues,
            buttonTitles, alwaysOnTop);
    }

    public AlertDialog(
        Component owner,
        String title,
        String message,
        Icon icon,
        int[] buttonValues,
        String[] buttonTitles,
        boolean alwaysOnTop)
    {
        super(title);
        if (alwaysOnTop)
        {
            setAlwaysOnTop();
        }
        this.owner = owner;
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        LCLabel lblMessage = new LCLabel(message);
        lblMessage.setBorder(new EmptyBorder(10, 20, 10, 20));
        lblMessage.setIcon(icon);
        cp.add(lblMessage, BorderLayout.CENTER);
        JPanel buttonsPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        // Missing or mismatched button arrays fall back to a single OK button; for example, two
        // values with one title give just OK.
        if (buttonValues == null || buttonValues.length == 0 ||
            buttonTitles == null || buttonTitles.length != buttonValues.length)
        {
            buttonValues = new int[]{JOptionPane.OK_OPTION};
            buttonTitles = new String[]{"OK"};
        }
        for (int i = 0; i < buttonValues.length; i++)
        {
            // Copied into a final local so each listener keeps its own button's value.
            final int buttonValue = buttonValues[i];
            FixedSizeButton button = new FixedSizeButton(buttonTitles[i], 60, 20);
            button.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent event)
                {
                    result = buttonValue;
                    setVisible(false);
                }
            });
            buttonsPanel.add(button);
        }
        cp.add(buttonsPanel, BorderLayout.SOUTH);
        pack();
    }

    @Override
    protected final void onConfirm()
    {
        // Confirming clicks the focused button, if any, so its value becomes the result; otherwise
        // result is unchanged and the dialog just hides.
        Object eventSource = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (eventSource instanceof JButton)
        {
            ((JButton)eventSource).doClick();
        }
        setVisible(false);
    }

    @Override
    public final void setVisible(boolean visible)
    {
        if (visible)
        {
            // Each showing centers the dialog on the owner, or on the main component when no owner
            // was given.
            Component parent = owner;
            if (parent == null)
            {
                parent = GuiUtil.getMainComponent();
            }
            GuiUtil.centerComponentOn(this, parent);
        }
        super.setVisible(visible);
    }

    public final int showModal()
    {
        setVisible(true);
        return result;
    }

    public final int showWithTimeout(long timeout)
    {
        // A timeout of zero or less schedules nothing and behaves like showModal; otherwise a
        // timer task hides the dialog later.
        if (timeout > 0)
        {
            SynchronizedTimer.DEFAULT.invokeAfter(timeout, new Runnable()
            {
                @Override
                public final void run()
                {
                    // The visibility check leaves a button's result intact if the dialog has
                    // already closed.
                    if (AlertDialog.this.isVisible())
                    {
                        // result reported when the dialog is closed by the timeout
                        result = 100;
                        setVisible(false);
                    }
                }
            });
        }
        setVisible(true);
        return result;
    }
}
