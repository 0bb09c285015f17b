/*
 * Wraps a chart applet in a widget and manages its lifecycle. Listener changes and a price
 * provider given before the applet exists are held, then replayed when createApplet builds it;
 * later calls go straight to the applet. Disposal is coordinated on a shared lock because an
 * applet that has not started yet cannot be disposed at once, so a helper thread waits for the
 * appletStarted callback and then retries. disposeSynch also blocks until the application manager
 * reports LOGGEDOUT, NOTLOGGED or an error status. Status changes reach the base widget first and
 * then the registered widget listeners.
 */
package com.lanvofen.livecharts.pats;

import com.lanvofen.imaf.ApplicationManager;
import com.lanvofen.imaf.IApplicationManagerListener;
import com.lanvofen.imaf.IMAFStatus;
import com.lanvofen.imaf.MQWidget;
import com.lanvofen.imaf.widget.extintegration.ExtPriceProvider;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.jmaf.serverstatus.ServerStatusListener;
import com.lanvofen.livecharts.MonsoonAppletListener;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.util.EventPoster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class PatsMQWidget extends MQWidget
    implements MonsoonAppletListener
{
    /**
     * Blocks the thread that runs it until the application manager reaches a terminal status,
     * staying registered as a manager listener only while run is active.
     */
    final class DisposeFollower
        implements IApplicationManagerListener, Runnable
    {

        /**
         * Both the wait loop and the status callback use this same test, so they agree on which
         * statuses end the wait.
         */
        private static boolean isTerminalStatus(IMAFStatus status)
        {
            return status == IMAFStatus.LOGGEDOUT || status == IMAFStatus.NOTLOGGED || status.isErrorStatus();
        }

        public final void run()
        {
            // Registered before the status is first read; because the check and the wait both
            // happen while holding the monitor, a notify from onStatusChanged cannot fall between
            // them.
            ApplicationManager.addListener(this);
            try
            {
                synchronized(monitor)
                {
                    // Status is rechecked under the monitor after each wake-up, so a terminal
                    // status set before the wait is not missed and any other wake-up just loops.
                    while(!isTerminalStatus(ApplicationManager.getStatus()))
                        monitor.wait();
                }
            }
            catch(InterruptedException e) { }
            finally
            {
                // Removed in finally so an interrupt does not leave the follower registered with
                // the manager.
                ApplicationManager.removeListener(this);
            }
        }

        public final void onStatusChanged(IMAFStatus oldStatus, IMAFStatus newStatus, String mode)
        {
            // Changes to non-terminal statuses are ignored and wake nobody.
            if(isTerminalStatus(newStatus))
                synchronized(monitor)
                {
                    monitor.notifyAll();
                }
        }

        /**
         * Each follower has its own monitor, so its notifications reach only that follower's
         * waiting thread.
         */
        private final Object monitor;

        private DisposeFollower()
        {
            super();
            monitor = new Object();
        }

    }


    /**
     * Each constructor sets up the same lock, flag and lists; the no-argument one relies on the
     * base class's default constructor.
     */
    public PatsMQWidget(Properties params, ExtPriceProvider extProvider)
    {
        super(params, extProvider);
        lock = new Object();
        disposed = false;
        widgetStatusListeners = new ArrayList();
        pendingServerStatusAdds = new ArrayList();
        pendingServerStatusRemovals = new ArrayList();
    }

    public PatsMQWidget(Properties params)
    {
        super(params);
        lock = new Object();
        disposed = false;
        widgetStatusListeners = new ArrayList();
        pendingServerStatusAdds = new ArrayList();
        pendingServerStatusRemovals = new ArrayList();
    }

    public PatsMQWidget()
    {
        lock = new Object();
        disposed = false;
        widgetStatusListeners = new ArrayList();
        pendingServerStatusAdds = new ArrayList();
        pendingServerStatusRemovals = new ArrayList();
    }

    @Override
    protected final MonsoonApplet createApplet()
    {
        // After a disposal that found no applet, no new applet is built and null is returned.
        if(disposed)
            return null;
        applet2 = new PatsMonsoonApplet();
        if(extPriceProvider != null)
            applet2.setExtPriceProvider(extPriceProvider);
        ServerStatusListener listener;
        // Queued adds are applied before queued removals, and both queues are cleared afterwards
        // so each request is replayed only once.
        for(Iterator iterator = pendingServerStatusAdds.iterator(); iterator.hasNext(); applet2.addServerStatusListener(listener))
            listener = (ServerStatusListener)iterator.next();

        for(Iterator iterator1 = pendingServerStatusRemovals.iterator(); iterator1.hasNext(); applet2.removeServerStatusListener(listener))
            listener = (ServerStatusListener)iterator1.next();

        pendingServerStatusAdds.clear();
        pendingServerStatusRemovals.clear();
        return applet2;
    }

    @Override
    public final void startApplet(MonsoonApplet applet)
    {
        // Started under the same lock the disposal methods use, so a start and a disposal cannot
        // interleave.
        synchronized(lock)
        {
            super.startApplet(applet);
        }
    }

    @Override
    public void dispose()
    {
        // With a started applet, the base dispose is posted to the event queue rather than run on
        // the caller's thread.
        disposeInternal(false);
    }

    /**
     * With no applet, this only marks the widget disposed and stops it listening. With a started
     * applet, it drops the reference and disposes, inline if alreadySync, otherwise on the event
     * queue. Otherwise it waits for the start and then retries.
     */
    public void disposeInternal(boolean alreadySync)
    {
        synchronized(lock)
        {
            if(applet2 != null)
                if(applet2.isStarted())
                {
                    // Cleared first, so later forwarding calls stop reaching the applet being
                    // disposed and a second disposal takes the no-applet path.
                    applet2 = null;
                    if(alreadySync)
                        super.dispose();
                    else
                        EventPoster.postToEventQueue(new Runnable() {

                            public final void run()
                            {
                                // Runs on the event thread after disposeInternal has already
                                // released the lock.
                                PatsMQWidget.super.dispose();
                            }

                        }
);
                } else
                {
                    final PatsMQWidget self = this;
                    (new Thread(new Runnable() {

                        public final void run()
                        {
                            // Blocks here until the calling disposeInternal returns and releases
                            // the lock, so the listener set at the end of that call is in place
                            // before the first check.
                            synchronized(lock)
                            {
                                try
                                {
                                    // Loops until the applet has started or another disposal
                                    // cleared it; the recursive call then runs the base dispose
                                    // inline, or only marks the widget disposed when applet2 is
                                    // null.
                                    while(applet2 != null && !applet2.isStarted())
                                        lock.wait();
                                    self.disposeInternal(true);
                                }
                                catch(InterruptedException e) { }
                            }
                        }

                    }
)).start();
                    // Makes this widget the applet's listener so that its appletStarted call wakes
                    // the waiting thread.
                    applet2.setAppletListener(self);
                }
            else
            {
                // The flag keeps createApplet from building an applet later.
                disposed = true;
                ApplicationManager.removeListener(this);
            }
        }
    }

    public void disposeSynch()
    {
        // The follower is started before disposal begins; the status recheck in its loop means it
        // still returns even if the terminal status arrives before it starts waiting.
        Thread followerThread = new Thread(new DisposeFollower());
        followerThread.start();
        try
        {
            // Runs inline if the applet has started; otherwise the helper thread finishes later
            // while the join below keeps waiting for a terminal status.
            disposeInternal(true);
            // An interrupt of the caller ends the wait early and is swallowed.
            followerThread.join();
        }
        catch(InterruptedException e) { }
    }

    public void disposeOrIgnore()
    {
        synchronized(lock)
        {
            // Unlike disposeInternal, an absent or not yet started applet is left alone and
            // nothing is scheduled.
            if(applet2 != null && applet2.isStarted())
            {
                applet2 = null;
                super.dispose();
            }
        }
    }

    public void appletStarted()
    {
        synchronized(lock)
        {
            // Detaches first so the applet stops reporting to this widget; notifyAll then wakes
            // the disposal thread waiting on lock.
            applet2.setAppletListener(null);
            lock.notifyAll();
        }
    }

    @Override
    public void setExtPriceProvider(ExtPriceProvider extProvider)
    {
        // Stored even without an applet, so createApplet hands it to the next applet built.
        extPriceProvider = extProvider;
        if(applet2 != null)
            applet2.setExtPriceProvider(extProvider);
    }

    @Override
    public void updatePrice(InstrumentExpiry instrumentexpiry, Map data)
    {
        // Price updates that arrive before an applet exists, or after disposal cleared it, are
        // dropped.
        if(applet2 != null)
            applet2.updatePrice(instrumentexpiry, data);
    }

    public void reconnect()
    {
        if(applet2 != null)
            applet2.reconnect();
    }

    public void addServerStatusListener(ServerStatusListener listener)
    {
        // Without an applet, a queued removal of the same listener is cancelled instead of queuing
        // an add; for example remove(L) then add(L) before creation leaves both queues empty.
        if(applet2 != null)
            applet2.addServerStatusListener(listener);
        else
        if(pendingServerStatusRemovals.contains(listener))
            pendingServerStatusRemovals.remove(listener);
        else
            pendingServerStatusAdds.add(listener);
    }

    public void removeServerStatusListener(ServerStatusListener listener)
    {
        // Mirrors addServerStatusListener: a queued add of the same listener is cancelled instead
        // of queuing a removal.
        if(applet2 != null)
            applet2.removeServerStatusListener(listener);
        else
        if(pendingServerStatusAdds.contains(listener))
            pendingServerStatusAdds.remove(listener);
        else
            pendingServerStatusRemovals.add(listener);
    }

    @Override
    public void onStatusChanged(IMAFStatus oldStatus, IMAFStatus newStatus, String mode)
    {
        // The base widget handles the change before the widget listeners hear of it, in the order
        // they were added.
        super.onStatusChanged(oldStatus, newStatus, mode);
        IApplicationManagerListener listener;
        for(Iterator iterator = widgetStatusListeners.iterator(); iterator.hasNext(); listener.onStatusChanged(oldStatus, newStatus, mode))
            listener = (IApplicationManagerListener)iterator.next();

    }

    public void addWidgetStatusListener(IApplicationManagerListener listener)
    {
        widgetStatusListeners.add(listener);
    }

    public void removeWidgetStatusListener(IApplicationManagerListener listener)
    {
        widgetStatusListeners.remove(listener);
    }

    /**
     * Package-visible guard shared by startApplet, the disposal methods, appletStarted and the
     * disposal helper thread, which also waits on it.
     */
    final Object lock;
    private boolean disposed;
    private ArrayList widgetStatusListeners;
    private ExtPriceProvider extPriceProvider;
    /**
     * Null before createApplet and again once a started applet is being disposed; the forwarding
     * methods check it before calling through.
     */
    private PatsMonsoonApplet applet2;
    /**
     * Requests made before the applet exists; createApplet replays them and then clears both
     * lists.
     */
    private ArrayList pendingServerStatusAdds;
    private ArrayList pendingServerStatusRemovals;
}
