/*
 * Shows alerts through a Windows system tray icon. initialize builds the single instance, which
 * loads the tray library, registers the "market-q" tray application and creates a hidden yellow
 * icon with a click handler. showAlert makes the icon visible, may show a balloon, sets the
 * tooltip, and starts a 300 ms Swing timer whose actionPerformed switches between red and yellow
 * images. stopFlashing, a left click or shutdown ends the flashing and restores the yellow image
 * and tooltip. Off Windows the instance exists without an icon, so showAlert returns at once.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.newquotes.alerts.BaseAlert;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.logging.Logger;
import com.lanvofen.trayicon.TrayIconLoader;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class TrayIconManager
        implements ActionListener
{
    private static final Logger logger = Logger.getLogger(TrayIconManager.class);

    static
    {
        // Forces LanguageManager's instance to be created when this class loads, before
        // updateTooltip formats text with it.
        LanguageManager.getInstance();
    }

    private static TrayIconManager instance = null;
    private WindowsTrayIcon trayIcon = null;

    private Timer flashTimer;
    private boolean iconAlternate;
    private boolean visible = false;
    /**
     * A value of -1 means no flash period is running or no trigger time was available.
     */
    private long flashStartTime = -1;

    public static void initialize()
    {
        if (instance == null)
        {
            try
            {
                instance = new TrayIconManager();
            }
            catch (Exception ex)
            {
                // When the constructor throws because the tray library failed to load, instance
                // stays null, getInstance returns null, and a later initialize tries again.
                logger.error("", ex);
            }
        }
    }

    public static TrayIconManager getInstance()
    {
        return instance;
    }

    public static void shutdown()
    {
        if (instance != null)
        {
            TrayIconManager tiManager = instance;
            if (CommonUtils.isWindowsOS())
            {
                // Tray cleanup runs only while the "market-q" registration is still active, but
                // the instance is cleared in every case.
                if (WindowsTrayIcon.isRunning("market-q"))
                {
                    tiManager.stopFlashing();
                    tiManager.setVisible(false);
                    WindowsTrayIcon.cleanUp();
                }
            }
            instance = null;
        }
    }

    private TrayIconManager() throws Exception
    {
        if (CommonUtils.isWindowsOS())
        {
            if (TrayIconLoader.loadTrayIconDll())
            {
                // If "market-q" is already registered, no icon is created and trayIcon stays null,
                // which turns showAlert into a no-op.
                if (!WindowsTrayIcon.isRunning("market-q"))
                {
                    WindowsTrayIcon.initTrayIcon("market-q");
                    WindowsTrayIcon.initJAWT();

                    this.trayIcon = new WindowsTrayIcon(ResourceManager.yellowTranImage, 16, 16);
                    WindowsTrayIcon.initJAWT();

                    // The icon starts hidden, because visible is false until the first alert.
                    this.trayIcon.setVisible(this.visible);
                    updateTooltip();

                    this.flashTimer = null;
                    this.trayIcon.addMouseListener(
                        new MouseAdapter()
                        {
                            @Override
                            public final void mousePressed(final MouseEvent event)
                            {
                                // Only left-button presses are handled, and the work is moved to
                                // the Swing event thread, where the timer and the alerts window
                                // are used.
                                if ((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
                                {
                                    SwingUtilities.invokeLater(
                                        new Runnable()
                                        {
                                            public final void run()
                                            {
                                                stopFlashing();

                                                // Any left press stops the flashing, and a double
                                                // click also opens the alerts window.
                                                if (event.getClickCount() == 2)
                                                {
                                                    AlertManager.getInstance().showAlertsWindow((Component) null);
                                                }
                                            }
                                        }
                                    );
                                }
                            }
                        });
                }
            }
            else
            {
                throw new Exception("TrayIcon exception!");
            }
        }
    }

    public final void showAlert(BaseAlert alert)
    {
        if (this.trayIcon == null)
        {
            return;
        }

        if (CommonUtils.isWindowsOS())
        {
            if (!this.visible)
            {
                setVisible(true);
            }
            // The balloon appears only when this property is true. A balloon failure is logged and
            // the tooltip and flashing still go ahead.
            if (LCProperties.getInstance().getBoolean("ALERT_TRAY_BALOON"))
            {
                try
                {
                    this.trayIcon.showBalloon(alert.getMultilineStringDesc(), alert.getAlertMessageTitle(), 5, 16);
                }
                catch (TrayIconException ex)
                {
                    Debug.logUnwrapped(ex);
                }
            }

            this.trayIcon.setToolTipText(alert.getActiveAlertString());

            try
            {
                // Only the first alert of a flash period starts the timer and records the start
                // time. Later alerts only update the balloon and the tooltip.
                if (this.flashTimer == null)
                {
                    this.trayIcon.setImage(ResourceManager.redTranImage, 16, 16);
                    this.iconAlternate = true;

                    Date dt;
                    // If the trigger time is null, flashStartTime stays -1.
                    if (this.flashStartTime < 0 && (dt = alert.getTriggerDateTime()) != null)
                    {
                        this.flashStartTime = dt.getTime();
                    }
                    // The icon is already red and iconAlternate is true, so the first 300 ms tick
                    // switches it to yellow.
                    this.flashTimer = new Timer(300, this);
                    this.flashTimer.start();
                }
            }
            catch (Exception ex)
            {
                logger.error("", ex);
            }
        }
    }

    public final void stopFlashing()
    {
        if (this.flashTimer != null)
        {
            // Reset so that the next showAlert records a new start time.
            this.flashStartTime = -1;
            try
            {
                this.flashTimer.stop();
                this.flashTimer = null;
                this.trayIcon.setImage(ResourceManager.yellowTranImage, 16, 16);
                updateTooltip();
            }
            catch (Exception ex)
            {
                logger.error("", ex);
            }
        }
    }

    private void updateTooltip()
    {
        if (this.trayIcon != null)
        {
            LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();
            this.trayIcon.setToolTipText(LanguageManager.getInstance().format3("comp.alert.manager",
                                                                               new Object[]{CommonUtils.stringOrDefault(
                                                                                   padContainer.getApplicationName(), "")}

            ));
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // Ticks that arrive after stopFlashing has cleared the timer change nothing.
        if (this.flashTimer == null)
        {
            return;
        }

        this.iconAlternate = !this.iconAlternate;
        try
        {
            this.trayIcon.setImage((this.iconAlternate) ? ResourceManager.redTranImage : ResourceManager.yellowTranImage,
                                   16, 16);
        }
        catch (Exception ex)
        {
            logger.error("", ex);
        }
        // restart begins a fresh 300 ms delay before the next switch.
        this.flashTimer.restart();
    }

    public void setVisible(boolean visb)
    {
        // The flag is stored even without an icon, so it is not lost when trayIcon is null.
        this.visible = visb;
        if (this.trayIcon != null)
        {
            this.trayIcon.setVisible(this.visible);
        }
    }

    /**
     * Returns the trigger time of the first alert in the current flash period, in milliseconds
     * since the epoch, or -1.
     */
    public long getStartFlashingTime()
    {
        return this.flashStartTime;
    }
}
