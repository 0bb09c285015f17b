/*
 * Locks the application behind a modal dialog after enough inactivity, and unlocks it by
 * re-authenticating the session user on a background thread. The constructor subscribes to the
 * session timer, the session and the fade-away action manager. From then on, propertyChange
 * compares the time since the last recorded activity with the timer's warning time, then either
 * shows a countdown or calls lock. lock builds the dialog through createButtonPanel and
 * buildContentPanel, which create the UnlockPanel whose edits call back into refreshUnlockState
 * and updateMessage. performUnlock starts run on a new thread, failures come back through
 * showLoginError on the event queue, and the Exit button fires LOGOFF_EVENT.
 */
package com.peltalor.generalgui.ui.lockscreen;

import com.peltalor.api.Session;
import com.peltalor.api.LoginStateEvent;
import com.peltalor.api.SessionListener;
import com.peltalor.api.AuthRequest;
import com.peltalor.generalgui.branding.Branding;
import com.peltalor.generalgui.ui.comp.JTabbedIconPane;
import com.peltalor.generalgui.ui.comp.LinkButton;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.swingext.BasicAction;
import com.peltalor.swingext.DialogPane;
import com.peltalor.swingext.desktop.DialogPlacement;
import com.peltalor.swingext.ButtonIcons;
import com.peltalor.swingext.MessageLabel;
import com.peltalor.util.ObservableModel;
import com.peltalor.util.config.Config;
import com.peltalor.util.SessionTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The LockScreenManager component of the application locks on user inactivity and will require the user to authenticate
 * themselves with the correct username and password in order to continue using the application.
 *
 */
public class LockScreenManager extends ObservableModel implements SessionListener, PropertyChangeListener, Runnable {
    private static final Logger logger = Logger.getLogger(LockScreenManager.class);
    /**
     * Starts at construction time; propertyChange subtracts it from now to get the idle span, and
     * recordActivity moves it forward.
     */
    private Date lastActivityTime = Calendar.getInstance().getTime();
    private final Object timeLock = new Object();// used to synchronize access to lastActivity
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
    private final SessionTimer sessionTimer;
    private final JFrame parentFrame;
    /**
     * Set by lock and cleared by closeLockDialog; showFailedAttempts does nothing unless it is
     * true.
     */
    private boolean locked = false;
    private List<LockButton> lockButtons = new ArrayList<LockButton>();

    /**
     * Property name fired by logoff to this model's listeners, with null old and new values.
     */
    public static final String LOGOFF_EVENT="LockScreenLogoffEvent";

    private Session session;

    private JDialog lockDialog;
    /**
     * True from performUnlock until closeLockDialog or a shown login error; while true the Unlock
     * action stays disabled and the message shows the in-progress text.
     */
    protected boolean unlockInProgress;
    protected UnlockPanel unlockPanel = null;
    private BasicAction unlockAction;
    protected JButton unlockButton;
    protected LogoffAction logoffAction;

    /**
     * Set when the lock dialog closes or the user logs off, cleared by lock; showLoginError drops
     * its message while this is true, so a late result from the unlock thread shows nothing once
     * the lock has ended.
     */
    private boolean dismissed;
    private JDialog failureDialog;
    private JDialog countdownWindow;
    protected JTabbedPane tabbedPane;
    /**
     * Countdown length, fixed at construction: timeout minus warning time, or 0 when the timeout
     * is not larger or there is no timer.
     */
    private final long remainingTime;
    private CountdownDialog countdownDialog;
    private MessageLabel messageLabel;

    /*
     * creates a LockScreen to manage the locking and unlocking of the application.
     *
     * param parentFrame - the parent JFrame which is used to associate and anchor dialog locations in the application.
     *
     */
    public LockScreenManager(JFrame parentFrame) {
        // The timer may be null, in which case no timer listener is registered and the remaining
        // time is 0.
        sessionTimer = SessionContext.getInstance().getSession().getSessionTimer();

        if (sessionTimer != null) {
            sessionTimer.addPropertyChangeListener(this);
            sessionTimer.reset();

            // For example, a timeout of 900000 ms and a warning time of 600000 ms give a 300000 ms
            // countdown; equal values give 0.
            if (sessionTimer.getTimeout() > sessionTimer.getWarningTime())
                remainingTime = sessionTimer.getTimeout() - sessionTimer.getWarningTime();
            else
                remainingTime = 0;
        } else
            remainingTime = 0;

        this.parentFrame = parentFrame;

        session = SessionContext.getInstance().getSession();

        // This registration routes session state events into stateChanged.
        session.addSessionListener(this);

        // Fade-away window actions reach propertyChange and count as user activity.
        FadeAwayActionManager.getInstance().addPropertyChangeListener(this);
    }

    /**
     * changes the LockState of the application to the state current to the state
     * of the Session Timers.
     * 
     */
    public void propertyChange(PropertyChangeEvent e) {
        String pName = e.getPropertyName();
        long ttl = 0;
        synchronized (timeLock) {
            // ttl is the number of milliseconds since the last activity, read under the same lock
            // that recordActivity writes it with.
            ttl = (Calendar.getInstance().getTime().getTime()) - lastActivityTime.getTime();
        }
        if ("waitTimeOutEvent".endsWith(pName)) {
            // A wait timeout acts only once the idle span has reached the warning time; below
            // that, the timer's elapsed value is overwritten with the measured idle span.
            if (ttl >= sessionTimer.getWarningTime()) {
                // If a countdown period exists, the timer is expired and the countdown is shown;
                // otherwise the application locks at once.
                if (sessionTimer.getTimeout() > sessionTimer.getWarningTime()) {
                    sessionTimer.expire();
                    showCountdown();
                } else
                    lock();
            } else
                sessionTimer.setElapsed(ttl);
        } else if ("idleTimeOutEvent".endsWith(pName)) {
            // idle timeouts need no action here
        } else if (FadeAwayActionManager.PTA_WINDOW_ACTION.endsWith(pName)) {
            recordActivity();
        }

    }

    /**
     * closes the lock dialog and restarts the SessionTimer
     * of the current session, if there is one.
     * 
     */
    public void resetLockState() {
        closeLockDialog();

        if (sessionTimer != null)
            sessionTimer.reset();
    }
   
    /**
     * locks STAS and forces the user to re-authenticate themselves to continue
     * use of STAS.
     */
    public void lock() {
        // The timer is stopped while locked; resetLockState restarts it.
        if (sessionTimer != null)
            sessionTimer.stop();

        // Any earlier dialog is disposed first; closeLockDialog clears locked and sets dismissed,
        // so both flags are set again after it.
        closeLockDialog();

        locked = true;
        dismissed = false;

        // setVisible(true) on this modal dialog blocks until the dialog is hidden, so lock returns
        // only after the lock ends.
        showLockDialog();
    }

    private void showLockDialog() {
        String title = Branding.getTitle();
        lockDialog = new JDialog(parentFrame, title, true);
        lockDialog.setIconImage(Branding.getLogo().getImage());
        // The window is undecorated, but the FRAME decoration style lets the look and feel paint
        // its own title bar.
        lockDialog.setUndecorated(true);
        lockDialog.getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
        // Close requests are ignored, and windowClosing below is empty, so only the Unlock and
        // Exit buttons end the lock.
        lockDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Strips any AbstractButton from the fresh dialog's component tree before the content is
        // added.
        removeButtons(lockDialog);

        JPanel contentPanel = createButtonPanel();

        lockDialog.getContentPane().add(contentPanel);

        WindowListener wl = new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // unlockPanel was created by createButtonPanel before the dialog was shown, so it
                // is set when the window opens.
                Component passwordField = unlockPanel.getPasswordField();
                if (passwordField != null)
                    passwordField.requestFocus();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // The lock dialog stays open until the user unlocks or exits through its buttons.
            }
        };
        lockDialog.addWindowListener(wl);
        
        packDialog();
        lockDialog.setResizable(false);
        lockDialog.setAlwaysOnTop(true);
        DialogPlacement.center(lockDialog);
        lockDialog.setVisible(true);
        
        // Because the modal setVisible call above blocks, this runs only after the dialog has been
        // hidden.
        installDefaultButton();
    }

    /**
     * Resets the three lock flags even when no dialog exists, so it also serves as a plain state
     * reset.
     */
    private void closeLockDialog() {
        if (lockDialog != null) {
            lockDialog.setVisible(false);
            lockDialog.dispose();
            lockDialog = null;
        }

        unlockInProgress = false;
        locked = false;
        dismissed = true;
    }

    /**
     * Walks the tree depth first and removes each AbstractButton from its parent; a button is
     * itself a Container, so its children are still visited after it is removed. Each button found
     * must have a parent.
     */
    public void removeButtons(Component c) {
        if (c instanceof AbstractButton) {
            c.getParent().remove(c);
        }
        if (c instanceof Container) {
            for (Component component : ((Container) c).getComponents()) {
                removeButtons((component));
            }
        }
    }

    private void installDefaultButton() {
        // When the button is not yet in a window there is no root pane and no default button is
        // set.
        JRootPane root = SwingUtilities.getRootPane(unlockButton);
        if (root != null)
            root.setDefaultButton(unlockButton);
    }

    protected void packDialog() {
        if (lockDialog != null)
            lockDialog.pack();
    }

    /**
     * Each call creates new actions and buttons and rebinds unlockAction, unlockButton and
     * logoffAction; unlockAction must exist before buildContentPanel runs, because
     * refreshUnlockState and updateMessage read it.
     */
    public JPanel createButtonPanel() {
        unlockAction = new UnlockAction();

        JPanel mainPanel = buildContentPanel();

        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 0));
        unlockButton = new JButton(unlockAction);
        // Uses the first character of the bundle string, so that value must not be empty.
        unlockButton.setMnemonic(resourceBundle.getString("UnlockMnemonic").charAt(0));
        unlockButton.addKeyListener(getEnterKeyListener());
        buttonPanel.add(unlockButton);

        logoffAction = new LogoffAction();
        JButton cancelButton = new JButton(logoffAction);
        Icon logoutIcon = ButtonIcons.getCancelIcon();
        // The Exit icon is shown in gray and switches to full colour on rollover.
        cancelButton.setIcon(ButtonIcons.toGrayscale(logoutIcon));
        cancelButton.setRolloverIcon(logoutIcon);
        cancelButton.setMnemonic(resourceBundle.getString("LoginCancelMnemonic").charAt(0));
        buttonPanel.add(cancelButton);

        JPanel resultPanel = new JPanel(new BorderLayout());
        resultPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        resultPanel.add(mainPanel);

        JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pnl.add(buttonPanel);
        resultPanel.add(pnl, BorderLayout.SOUTH);

        return resultPanel;
    }

    /**
     * Also recreates messageLabel and, through addUnlockTab, unlockPanel, then syncs the Unlock
     * action and message to the still-empty password field.
     */
    protected JPanel buildContentPanel() {
        JPanel contentPanel = new JPanel(new BorderLayout());
        tabbedPane = new JTabbedIconPane();
        contentPanel.add(tabbedPane, BorderLayout.CENTER);
        addUnlockTab();

        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
        p2.add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.CENTER);

        JPanel p1 = new JPanel(new BorderLayout());
        messageLabel = new MessageLabel();
        messageLabel.setBorder(BorderFactory.createEmptyBorder(5, 3, 4, 3));
        p1.add(messageLabel, BorderLayout.CENTER);
        // The link is added at the line end of the message row only when LinkButton reports that
        // it is available.
        if (LinkButton.isAvailable()) {
            LinkButton link = new LinkButton();
            link.setForeground(Color.black);
            link.setFont(link.getFont().deriveFont(12f));
            p1.add(link, BorderLayout.LINE_END);
        }

        p2.add(p1, BorderLayout.SOUTH);
        contentPanel.add(p2, BorderLayout.SOUTH);

        refreshUnlockState();
        updateMessage();

        return contentPanel;
    }

    /**
     * adds the unlock tab to the Locscreen display.
     * 
     */
    protected void addUnlockTab() {
        // Replaces unlockPanel, which isPasswordEntered, setInputEditable and buildAuthRequest all
        // read.
        unlockPanel = new UnlockPanel(this);
        tabbedPane.addTab(resourceBundle.getString("Unlock"), unlockPanel);
    }

  
    private void showCountdown() {
        // Each call builds a new countdown sized by remainingTime, with this manager passed in.
        countdownDialog = new CountdownDialog(remainingTime, this);
        countdownWindow = countdownDialog.getDialog();
        countdownWindow.setVisible(true);
    }

    /**
     * clears the current count down being displayed
     * 
     */
    private void clearCountdown() {
        countdownDialog = null;
    }

    /**
     * records the current time as a user acitivity event
     * 
     */
    public void recordActivity() {
        synchronized (timeLock) {
            lastActivityTime = Calendar.getInstance().getTime();
        }
        // Activity also drops the reference to the current countdown dialog.
        clearCountdown();
    }

    /**
     * if locked display dialog to alter user of failed attempts and allow
     * retrying of unlocking.
     * 
     */
    protected void showFailedAttempts(String numberOfAttempts) {
        // Does nothing unless locked; otherwise it closes the lock dialog and restarts the timer
        // before it reports the count.
        if (!locked)
            return;

        resetLockState();
        closeFailureDialog();

        // The message must be a decimal integer string, or parseInt throws NumberFormatException.
        // For example, "3" shows the formatted count in a fade-away dialog, while "0" shows
        // nothing.
        int i = Integer.parseInt(numberOfAttempts);

        if (i > 0) {
            String message = MessageFormat.format(resourceBundle.getString("unSuccessfulLoginCountMessage"),numberOfAttempts);
            failureDialog = FadeAwayActionManager.getInstance().createDialog(parentFrame,resourceBundle.getString("UnlockSucessTitle"), message);
            failureDialog.setVisible(true);
        }
    }

    private void closeFailureDialog() {
        if (failureDialog != null) {
            failureDialog.setVisible(false);
            failureDialog.dispose();
            failureDialog = null;
        }
    }

    /**
     * Dismisses the unlock process and shows an error message.
     * If the message is null, reverts to the generic error message.
     * 
     * @param message
     *            alternative message
     * @param status
     *            status of the failed attempt
     */
    protected void showLoginError(final String message, final int status) {
        // Called from the unlock thread, so the dialog work is posted to the event thread;
        // dismissed is checked there, at run time.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (!dismissed) {
                    String msg = message;
                    // A null message, such as an exception without one, falls back to the generic
                    // failure text.
                    if (msg == null)
                        msg = resourceBundle.getString("UnlockScreenAttemptFailMessage");
                    DialogPane.showMessageDialog(lockDialog, msg, resourceBundle.getString("UnlockFailedTitle"),JOptionPane.ERROR_MESSAGE);
                    unlockInProgress = false;

                    restoreInput(msg);
                }
            }
        });
    }

    /**
     * sets the password inout fields to editable or not
     * 
     */
    protected void setInputEditable(boolean editable) {
        // Also re-evaluates whether Unlock may be enabled, since that depends on the field state.
        unlockPanel.setPasswordEditable(editable);
        refreshUnlockState();
    }

    /**
     * Updates (or resets) the info message according to state
     */
    protected void updateMessage() {
    	// messageLabel is null until buildContentPanel has created it. The in-progress text
    	// overrides both of the other texts.
    	if ( messageLabel != null ) {
	        messageLabel.setForeground(Color.black);
	        if (unlockAction.isEnabled())
	            messageLabel.setText(resourceBundle.getString("LockScreenMessage"));
	        else
	            messageLabel.setText(resourceBundle.getString("NoPasswordMessage"));
	
	        if (unlockInProgress)
	            messageLabel.setText(resourceBundle.getString("unlockInProgress"));
    	}
    }

    /**
     * creates a LockButton to the Locksereen display
     * 
     * @return the new LockButton
     */
    public LockButton createLockButton() {
        LockButton button = new LockButton(this);
        lockButtons.add(button);
        return button;
    }

    /**
     * Checks that the Fields are correctly filled in and Status of Unlocking.
     * 
     */
    protected void refreshUnlockState() {
        // updateUnlockEnabled always runs and sets the action. The left operand is evaluated
        // first, so the old state is compared with the new one, and the message is refreshed only
        // when the state flips.
        if (unlockAction.isEnabled() != updateUnlockEnabled())
            updateMessage();
    }

    private boolean updateUnlockEnabled() {
        // Enabled only when no unlock is running and the password field is not empty.
        boolean enabled = !unlockInProgress && isPasswordEntered();
        unlockAction.setEnabled(enabled);
        return enabled;
    }

    /**
     * Checks if the unlock Password entered.
     * 
     * @return true if a password has been entered
     */
    protected boolean isPasswordEntered() {
        // False before the unlock tab exists.
        return unlockPanel != null && unlockPanel.hasPassword();
    }

    /**
     * Disables the input and starts the unlocking on a separate thread
     * 
     */
    protected boolean performUnlock() {
        // The flag is set first so that the refresh inside setInputEditable disables the action,
        // then the field is locked, and then focus moves to the dialog. Always returns true.
        unlockInProgress = true;
        updateMessage();
        setInputEditable(false);
        lockDialog.requestFocus();

        // run executes on this new thread, leaving the event thread free while authenticate is in
        // progress.
        new Thread(this, "performUnlockThread").start();
        return true;
    }

    // Called in a separate thread to avoid blocking the UI
    public void run() {
        try {
            AuthRequest req = buildAuthRequest();

            // A false result shows a fixed message, and any throwable is logged and shown with its
            // own message.
            if (!session.authenticate(req))
                showLoginError("User unable to communicate to STAS.", -1);
        } catch (Throwable e) {
            logger.error("exception when user trying to unlock:", e);
            showLoginError(e.getMessage(), -1);
        }
    }

    /**
     * when there is a problem with unlocking the input fields are made editable again.
     * 
     */
    private void restoreInput(String msg) {
        // Reopens the password field and re-evaluates the Unlock action.
        setInputEditable(true);
    }

    /**
     * The user name comes from the read-only field prefilled with the session's last user;
     * UnlockPanel trims both values.
     */
    private AuthRequest buildAuthRequest() {
        AuthRequest req = new AuthRequest();
        req.applicationName = Config.getApplication().getName();
        req.userName = unlockPanel.getUserName();
        req.password = unlockPanel.getPassword();
        return req;
    }

    protected class UnlockAction extends BasicAction {
        protected UnlockAction() {
            super(resourceBundle.getString("Unlock"), null);
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("UnlockBottonTooltip"));
        }

        public void actionPerformed(ActionEvent evt) {
            performUnlock();
        }
    }

    protected class LogoffAction extends BasicAction {
        public LogoffAction() {
            super(resourceBundle.getString("Exit"), null);
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("UnlockBottonTooltip"));
        }

        public void actionPerformed(ActionEvent e) {
            // Exit asks for confirmation; only OK logs off, and any other answer leaves the lock
            // in place.
            int i = DialogPane.showConfirmDialog(lockDialog,
                    resourceBundle.getString("UnlockConfirmExit"),
                    resourceBundle.getString("CloseTitle"),
                    JOptionPane.OK_CANCEL_OPTION);
            if (i == JOptionPane.OK_OPTION)
                logoff();
        }
    }

    /**
     * Unlike closeLockDialog, this leaves locked and unlockInProgress unchanged and does not
     * restart the timer; the LOGOFF_EVENT listeners act next.
     */
    private void logoff() {
        dismissed = true;
        if (lockDialog != null) {
            lockDialog.dispose();
            lockDialog = null;
        }
        firePropertyChange(new PropertyChangeEvent(this, LOGOFF_EVENT, null, null));
    }

    /**
     * listens to the @see {@link SessionListener} for State changes to further
     * perform actions based off of the new {@link LoginStateEvent}'s type.
     */
    public void stateChanged(LoginStateEvent evt) {
        // Type 6 shows the event message as an unlock error and type 5 passes it to
        // showFailedAttempts as an attempt count; other types are ignored.
        if (evt.getType() == 6)
            showLoginError(evt.getMessage(), -1);
        else if (evt.getType() == 5)
            showFailedAttempts(evt.getMessage());
    }

    public void forcedLogout(String reason) {
    }

    /** key listener used for the unlock panel fields */
    public KeyListener enterKeyListener = new KeyListener() {

        public void keyTyped(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
            // Releasing Enter on the Unlock button or the password field calls performUnlock
            // directly rather than going through unlockAction.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                performUnlock();
            }
        }

        public void keyPressed(KeyEvent e) {
        }
    };

    public KeyListener getEnterKeyListener() {
        return enterKeyListener;
    }

    public SessionTimer getSessionTimer() {
        return sessionTimer;
    }

    public JFrame getParentFrame() {
        return parentFrame;
    }

    
}
