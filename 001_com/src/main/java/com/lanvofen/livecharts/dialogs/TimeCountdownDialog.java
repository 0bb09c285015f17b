/*
 * Shows a warning with a live countdown and closes itself when the time runs out. The constructor
 * stores the start time, registers with the shared SynchronizedTimer, and runs one tick so the
 * label has text before packing. Each tick fills the message format with the seconds left, or, at
 * zero, sets result to false and hides the dialog. Hiding the dialog by any path unregisters the
 * timer listener. The first button sets result to true and the second sets it to false, and
 * showRelativeTo returns result as it stands when setVisible(true) returns.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public final class TimeCountdownDialog extends CommonDialog implements SynchronizedTimerListener {
    private LCLabel messageLabel;
    private String messageFormat;
    private long durationMillis;
    private long startTime;
    /**
     * Starts as true and is only changed by the buttons, by timeout, and through the inherited
     * cancel path.
     */
    boolean result = true;

    public TimeCountdownDialog(String title, String message, long timeoutMillis, String firstButtonText, String secondButtonText) {
        this.messageFormat = message;
        this.durationMillis = timeoutMillis;
        setTitle(title);
        setAlwaysOnTop();
        // The countdown is measured from construction, not from showing, so any delay before
        // showRelativeTo shortens the visible time.
        startTime = System.currentTimeMillis();
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        messageLabel = new LCLabel(ResourceManager.warningStateIcon);
        messageLabel.setVerticalTextPosition(SwingConstants.TOP);
        messageLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        contentPane.add(messageLabel, "Center");
        // A 200 ms period updates the displayed seconds soon after each whole-second boundary.
        SynchronizedTimer.DEFAULT.addListener(this, 200L);
        // Fills the label before pack so the size covers the text. With a zero or negative
        // timeout, this first tick already sets result to false and hides the dialog.
        onTimerTick();
        JPanel bottomPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        if (!CommonUtils.isEmpty((Object) firstButtonText)) {
            FixedSizeButton clearButton = new FixedSizeButton(" " + firstButtonText + " ", -1, 20, 80, 20);
            clearButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent actionEvent) {
                    // The first button reports true.
                    TimeCountdownDialog.this.result = true;
                    TimeCountdownDialog.this.setVisible(false);
                }
            });
            bottomPanel.add(clearButton);
        }
        if (!CommonUtils.isEmpty((Object) secondButtonText)) {
            FixedSizeButton resubscribeButton = new FixedSizeButton(" " + secondButtonText + " ", -1, 20, 80, 20);
            resubscribeButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent actionEvent) {
                    // The second button reports false, the same result as a timeout.
                    TimeCountdownDialog.this.result = false;
                    TimeCountdownDialog.this.setVisible(false);
                }
            });
            bottomPanel.add(resubscribeButton);
        }
        contentPane.add(bottomPanel, "South");
        pack();
    }
    @Override
    protected final void onConfirm() {
        // Confirm is routed to the inherited cancel handling instead of setting result here.
        onCancel();
    }
    @Override
    public final void setVisible(boolean flag) {
        // Stops the ticks whenever the dialog is hidden. Showing it again does not register the
        // listener a second time.
        if (!flag)
            SynchronizedTimer.DEFAULT.removeListener(this);
        super.setVisible(flag);
    }
    public final boolean showRelativeTo(Component component) {
        GuiUtil.centerComponentOn(this, component);
        setVisible(true);
        return result;
    }
    public final void onTimerTick() {
        // This is the duration minus the elapsed time. For example, with a duration of 10000 and
        // 3400 ms elapsed, 6600 ms remain, and (6600 + 500) / 1000 displays 7.
        long remainingMillis = durationMillis - System.currentTimeMillis() + startTime;
        if (remainingMillis > 0L)
            // remaining time rounded to the nearest second
            messageLabel.setText(DialogMessages.format(messageFormat, Integer.valueOf((int) ((remainingMillis + 500L) / 1000L))));
        else {
            // Running out of time counts as a false result.
            result = false;
            setVisible(false);
        }
    }
}
