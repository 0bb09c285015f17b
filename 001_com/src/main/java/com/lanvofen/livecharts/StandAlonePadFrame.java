/*
 * Hosts an LCPad in its own undecorated top-level window whose title bar and border are drawn by
 * LCRootPaneUI and LCWindowBorder. The constructor registers the frame with the pad container,
 * stops rounding the pad border and tells pad listeners a pad was added; close reverses this by
 * saving the geometry, releasing the frame, notifying listeners and disposing the pad. Maximizing
 * records the prior state in restoredState and limits the maximized size to the screen minus its
 * insets. Mouse listeners added to the frame are mirrored onto the pad's title bar.
 */
package com.lanvofen.livecharts;

import com.lanvofen.livecharts.applets.HighlightGlassPane;
import com.lanvofen.livecharts.applets.HighlightableWindow;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadBorder;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadListener;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.LCWindowBorder;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.LCRootPaneUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JRootPane;

/**
 * Pad frame is extension of standard JFrame.
 */
public final class StandAlonePadFrame extends JFrame implements HighlightableWindow {
    private LCRootPaneUI rootPaneUI;

    public LCPad pad;
    /**
     * Set by every resize; close saves geometry only while it is true, and it starts true, so the
     * first close always saves.
     */
    public boolean sizeChanged;
    public int restoredState; //Used during toggleMaximized

    public StandAlonePadFrame(final LCPad pad, int width, int height, boolean grow) {
        this.sizeChanged = true;
        this.restoredState = 0;
        this.pad = pad;
        setGlassPane (new HighlightGlassPane ());

        // Native decorations are dropped; the FRAME decoration style below lets the custom root
        // pane UI draw the title bar and border.
        setUndecorated(true);
        JRootPane rootPane = getRootPane();
        this.rootPaneUI = new LCRootPaneUI(pad);
        rootPane.setUI(this.rootPaneUI);
        rootPane.setWindowDecorationStyle(JRootPane.FRAME);
        rootPane.setBorder(new LCWindowBorder(false));
        try {
        	// setIconImages is looked up and called by reflection with the small image and, if
        	// present, the large one; any failure in lookup or invoke drops to the single-icon
        	// call.
        	Method mm = getClass().getMethod ("setIconImages", new Class[]{List.class});
        	ArrayList images = new ArrayList ();
        	images.add (pad.getImage());
        	if(pad.getLargeImage() != null) {
        		images.add (pad.getLargeImage());
        	}
        	mm.invoke (this, new Object[]{images});
        }
        catch(Exception e) {
        	// Fall back to a single icon.
        	setIconImage (pad.getImage());
        }
        setTitle (pad.getPadInfo().getLabel());
        setContentPane (new LCPanel (new BorderLayout (0, 0)));

        // Tickers have no pad border.
        if (pad.getBorder() instanceof LCPadBorder) ((LCPadBorder)pad.getBorder()).setRounded(false);
        LCPadContainer container = pad.getLCPadContainer();
        if(container != null) {
            // releaseFrame removes this registration again.
            container.addSeparatePadFrame (this);
        }
        TitlebarPanel titlebarPanel = pad.getTitlebarPanel();

        setSize (width, height);
        setLayout (new BorderLayout (0, 0));
        add (pad, BorderLayout.CENTER);

        WindowAdapter windowAdapter = new WindowAdapter() {
            private boolean wasMaximized = false;
            public void windowClosing(WindowEvent e) {
                if (pad.canClose ()) {
                    close (true);
                }
            }
            // Restores the maximized state after de-iconifying when the window was iconified
            // straight from maximized.
            public void windowDeiconified(WindowEvent e) {
                if (wasMaximized && !isMaximized()) {
                    toggleMaximized();
                }
            }

            public void windowStateChanged(WindowEvent e) {
                // Going from iconified directly to maximized without the tracked flag still goes
                // through maximize, so restoredState and the maximized bounds are recorded.
                if (!wasMaximized && e.getOldState() == Frame.ICONIFIED &&
                    e.getNewState() == (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) {
                    maximize ();
                }

                // True only when the window moved from maximized to maximized plus iconified; any
                // other change clears it.
                wasMaximized = (e.getOldState() == (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT) &&
                                e.getNewState() == (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT | Frame.ICONIFIED));
            }
        };
        addWindowListener(windowAdapter);
        addWindowStateListener(windowAdapter);

        addComponentListener (new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                sizeChanged = true;
            }
        });

        addWindowFocusListener (new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                repaint();
            }

            public void windowLostFocus (WindowEvent e) {
                // The pad loses focus in the container when its window loses focus.
                LiveChartState.getInstance().getLcPadContainer().unfocusPad (pad);
                repaint();
            }
        });

        for(Iterator i = container.getPadListeners().iterator(); i.hasNext(); ) {
            LCPadListener next = (LCPadListener)i.next();
            next.onNewPadAdded (pad);
        }

        titlebarPanel.refreshButtonPanel ();

        // Maximized bounds are set up front so a maximize from the system already respects the
        // screen insets.
        updateMaximizedBounds();
    }

    public final LCPad getPad() {
        return this.pad;
    }

    /**
     * calledByTheFrame is true from windowClosing. Position and size are saved per pad type only
     * when something changed and the window is larger than 10 by 10 pixels. Listeners hear
     * onPadClose after the frame is released and before the pad is disposed.
     */
    public final void close(boolean calledByTheFrame) {
        if(calledByTheFrame && sizeChanged) {
            int padW = getWidth ();
            int padH = getHeight ();
            int padX = getX ();
            int padY = getY ();

            if(padW > 10 && padH > 10) {
                if(pad != null) {
                    String padType = this.pad.getType();
                    PadUtils.setDefaultProperty (padType, "frame.x", String.valueOf (padX));
                    PadUtils.setDefaultProperty (padType, "frame.y", String.valueOf (padY));
                    PadUtils.setDefaultProperty (padType, "frame.width", String.valueOf (padW));
                    PadUtils.setDefaultProperty (padType, "frame.height", String.valueOf (padH));
                }
            }
        }
        releaseFrame();

        LCPadContainer container = pad.getState().getLcPadContainer();
        for(Iterator i = container.getPadListeners().iterator(); i.hasNext(); ) {
            LCPadListener next = (LCPadListener)i.next();
            next.onPadClose (pad, true);
        }

        pad.dispose ();
    }

    /**
     * Hides and disposes the frame, restores the pad border rounding from the pad's properties,
     * and unregisters the frame from the container, without disposing the pad.
     */
    public final void releaseFrame() {
        setVisible (false);
        boolean padRounded = pad.getState().getProperties().isRounded();
        if (pad.getBorder() instanceof LCPadBorder) ((LCPadBorder)pad.getBorder()).setRounded(padRounded);
        LCPadContainer container = pad.getLCPadContainer();
        if(container != null) {
            container.removeSeparatePadFrame (this);
        }
        dispose ();
    }

    @Override
    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        // Showing the frame wakes a hibernated pad unless it is banned, then refreshes its scroll
        // bars.
        if(visible) {
            if(this.pad.isHibernated() && !this.pad.isBanned()) {
                this.pad.activate();
            }
            this.pad.updateScrollBars();
        }
    }

    public final boolean isMaximized() {
        // True when either the horizontal or the vertical maximized bit is set.
        return (getExtendedState () & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0;
    }

    public final void toggleMaximized() {
        if(isMaximized ()) {
            // Returns to the state saved by maximize; a window that was in the normal state 0 goes
            // back to 0.
            setExtendedState (this.restoredState);
        }
        else {
            maximize ();
        }
    }

    void maximize () {
        this.restoredState = getExtendedState ();
        updateMaximizedBounds ();
        setExtendedState (Frame.MAXIMIZED_BOTH);
    }

    /**
     * The maximized area is the screen size minus its insets, placed at the left and top insets: a
     * 1920 by 1080 screen with a 40-pixel bottom inset gives (0, 0, 1920, 1040).
     */
    private void updateMaximizedBounds () {
        GraphicsConfiguration graphicsConfiguration = getGraphicsConfiguration();
        Insets screenInsets = getToolkit().getScreenInsets(graphicsConfiguration);
        Rectangle usableBounds = graphicsConfiguration.getBounds();
        setMaximizedBounds(new Rectangle(screenInsets.left,
                                         screenInsets.top,
                                         usableBounds.width - screenInsets.right - screenInsets.left,
                                         usableBounds.height - screenInsets.bottom - screenInsets.top));
    }

    @Override
    public final synchronized void addMouseListener(MouseListener l) {
        super.addMouseListener (l);
        this.pad.getTitlebarPanel().addMouseListenerToAll (l);
    }

    @Override
    public final synchronized void addMouseMotionListener(MouseMotionListener l) {
        super.addMouseMotionListener (l);
        this.pad.getTitlebarPanel().addMouseMotionListenerToAll (l);
    }

    @Override
    public final synchronized void removeMouseListener (MouseListener l) {
        super.removeMouseListener (l);
        this.pad.getTitlebarPanel().removeMouseListenerFromAll (l);
    }

    @Override
    public final synchronized void removeMouseMotionListener(MouseMotionListener l) {
        super.removeMouseMotionListener (l);
        this.pad.getTitlebarPanel().removeMouseMotionListenerFromAll (l);
    }

    @Override
    public final void dispose() {
        // The root pane UI is uninstalled only once; the null check lets later dispose calls skip
        // it.
        super.dispose();
        if(this.rootPaneUI != null) {
            this.rootPaneUI.uninstallUI(getRootPane());
            this.rootPaneUI = null;
        }
    }

    public final HighlightGlassPane getHighlightGlassPane() {
        // Gives null when the glass pane is not a HighlightGlassPane.
        Component glassPane = getGlassPane();
        return (glassPane instanceof HighlightGlassPane) ? (HighlightGlassPane) glassPane : null;
    }

}
