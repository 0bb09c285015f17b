/*
 * Supplies Swing with popups that are always separate heavyweight windows. getPopup() picks an
 * owner component, and MyPopup wraps the contents in a MyHeavyWeightWindow owned by that
 * component's window or by a new DefaultFrame. While visible, the window listens to the shared
 * SynchronizedTimer so it can hide itself once its owner window moves. Hiding the popup empties
 * and disposes the window, and disposing the window also disposes a DefaultFrame owner.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * Custom PopupFactory for setting all popups to heavy weight.
 */
public final class LCPopupFactory extends PopupFactory {

	/** Flag indicating if Java version is 1.6 or later. */
	public static boolean java16OrLater;

	/** Custom popup factory. */
	public LCPopupFactory() {
		// The flag is static, so every new factory recomputes it for all popups. The check is a
		// plain string comparison: against "1.8.0_292", '6' sorts before '8', compareTo returns a
		// negative number, and the flag is set.
		final String s = System.getProperty("java.version");
		final String s1 = "1.6";
		final int i = s1.compareTo(s);

		if (i <= 0) {
			java16OrLater = true;
		} else {
			java16OrLater = false;
		}
	}

	/** get a popup window */
	public final Popup getPopup(Component component, final Component content, final int x, final int y) {
		// Only popup menus, and tooltips whose visible ancestor window is a modal dialog, keep the
		// invoker as owner. For everything else, including a tooltip with no invoker, the owner is
		// null and MyPopup falls back to a new DefaultFrame.
		Component component1 = null;
		if (content instanceof JPopupMenu) {
			component1 = component;
		}
		if ((content instanceof JToolTip)) {
			if (component != null) {
				Component window = GuiUtil.getVisibleAncestorWindow(component);
				if (((window instanceof Dialog)) && (((Dialog) window).isModal())) {
					component1 = component;
				}
			}
		}
		return new MyPopup(component1, content, x, y);
	}

	/**
	 * Creates Popup.
	 */
	public final class MyPopup extends Popup {
	    
	    private Component component;
	    
	    /**
	     * Property to remember if popup window should be focusable.
	     */
	    private boolean focusable = false;

		/** custom popup */
		protected MyPopup(final Component component, final Component contents, final int x, final int y) {
		    this();
        	if (contents == null) {
        	    throw new IllegalArgumentException("Contents must be non-null");
        	}
    
        	// Contents that are not an LCPopupMenu always give a non-focusable window.
        	if (contents instanceof LCPopupMenu) {
        	    focusable = ((LCPopupMenu) contents).isFocusableWindowState();
        	}
        	
        	// The component field is still null here, so this branch always runs. In a headless
        	// environment it stays null, and show() and hide() then do nothing.
        	if (getComponent() == null) {
        	    if (GraphicsEnvironment.isHeadless()) {
        		this.component = null;
        	    } else {
        		Window window = null;
        		if (component instanceof Window) {
        		    window = (Window) component;
        		} else if (component != null) {
        		    window = SwingUtilities.getWindowAncestor(component);
        		}
    
        		// With no owning window found, a new DefaultFrame is the owner;
        		// MyHeavyWeightWindow.dispose() later disposes it.
        		if (window == null) {
        		    window = new DefaultFrame();
        		}
    
        		this.component = new MyHeavyWeightWindow(window, focusable);
        	    }
        	}
    
        	// The window is placed at the requested screen position and packed around the
        	// contents, which fill its centre.
        	if (getComponent() instanceof JWindow) {
        	    ((JWindow) getComponent()).setLocation(x, y);
        	    ((JWindow) getComponent()).getContentPane().add(contents, BorderLayout.CENTER);
                contents.invalidate();
        	    if (getComponent() instanceof Window) {
        		((Window)getComponent()).pack();
        	    }
        	}
        }

        protected MyPopup() {
        }
        
		/** show it */
		public final void show() {
			Component comp = getComponent();
			if (comp != null) {
				comp.show();
			}
		}

		/** get rid of it */
		public final void hide() {
			// Hiding the window also removes its timer listener, and its content pane is emptied
			// before dispose().
			Component comp = getComponent();
            if (comp instanceof JWindow) {
                comp.hide();
                ((JWindow) comp).getContentPane().removeAll();
            }
            comp = getComponent();		
			if ((comp instanceof JWindow)) {
				((Window) comp).dispose();
			}
		}

		/**
		 * Returns the component to use as the popup window.
		 */
		protected final Component getComponent() {
		    return component;
		}

        final class DefaultFrame extends Frame {
        }

        /**
         * custom heavy weight component
         */
        public final class MyHeavyWeightWindow extends JWindow implements SynchronizedTimerListener {
            private Window owner = null;

            private Point lastLocation;

            /**
             * Custom heavy weight component
             */
            public MyHeavyWeightWindow(final Window owner, boolean focus) {
        		super(owner);
                this.owner = owner;
                setFocusableWindowState(focus);

                if (java16OrLater) {
                    // setAlwaysOnTop may be disabled by
                    // Java security policy.
                    try {
                        setAlwaysOnTop(true);
                    } catch (SecurityException ex) {
                        // setAlwaysOnTop has been disabled; no action required.
                    }
                }
        	}

            public final void update(final Graphics g) {
                paint(g);
            }
        	
            public final void show() {
                pack();
                super.show();
                // The window stays registered with the shared timer while it is shown; hide() and
                // dispose() both remove it.
                SynchronizedTimer.DEFAULT.addListener(this, 250L);
            }

            public final void hide() {
                SynchronizedTimer.DEFAULT.removeListener(this);
                super.hide();
            }

            /** Hides the popup once its owner window has moved. */
            public final void onTimerTick() {
                // While lastLocation is null, before the first tick or after dispose(), a tick
                // only records the owner's screen position. On a later tick, if the owner moved
                // from (100, 100) to (120, 100), hide() is queued onto the event dispatch thread.
                if (isVisible() && (owner != null) && owner.isVisible()) {
                    final Point p = owner.getLocationOnScreen();

                    if ((lastLocation != null) && !lastLocation.equals(p)) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public final void run() {
                                hide();
                            }
                        });
                    }

                    lastLocation = p;
                }
            }

            /**
             * Clears owner and lastLocation, and disposes the owner only when it is a
             * DefaultFrame, which only MyPopup creates; a real application window passed in as
             * owner is left open.
             */
            public final void dispose() {
                SynchronizedTimer.DEFAULT.removeListener(this);
                super.dispose();
                lastLocation = null;
                final Window w = owner;
                owner = null;
                if (w instanceof DefaultFrame) {
                    w.dispose();
                }
            }
        }
	}
}
