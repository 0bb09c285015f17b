/*
 * Sees every AWT event the applet receives and turns some of them into application actions. Ctrl
 * plus the wheel steps the font size. A right-button drag collects points and draws them on the
 * window's highlight glass pane, and the next press or release ends the gesture, hides the pane
 * and queues a GestureAction. Key presses can open quick-symbol entry in the focused pad, while
 * presses, releases and focus gains update which pad the applet treats as focused. The two gesture
 * fields carry state from drag events to the press or release, so a gesture spans many calls.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.MonsoonFontSize;
import com.lanvofen.livecharts.html.HtmlViewerPane;
import com.lanvofen.livecharts.reporting.ErrorReportDialog;
import com.lanvofen.livecharts.runtime.actions.MouseGesture;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Global AWT listener. It handles Ctrl+wheel font sizing, right-drag gestures drawn on the
 * window's glass pane, quick-symbol typing into the focused pad, and focused-pad tracking.
 */
final class GlobalAWTEventListener implements AWTEventListener {
    /**
     * Points of the gesture in progress, in the window's coordinates; null means no drag has
     * started since the last press or release.
     */
    private List gesturePoints = null;
    /**
     * Source of the latest drag point that reached a glass pane; it stays null when the drag found
     * no pane, and then no action runs.
     */
    private Component gestureComponent = null;
    final MonsoonApplet applet;

    /**
     * The applet supplies font changes, pad focus, gesture handling and the dialog factory used
     * below.
     */
    GlobalAWTEventListener(MonsoonApplet applet) {
        this.applet = applet;
    }

    public final void eventDispatched(AWTEvent maeEvent) {
        int aeID = maeEvent.getID();
        // MouseWheelEvent is a subclass of MouseEvent, so it must be tested first, or wheel events
        // would fall into the drag branch.
        if (maeEvent instanceof MouseWheelEvent) {
            MouseWheelEvent ev = (MouseWheelEvent) maeEvent;
            // The wheel event is consumed even when there is no previous or next font file.
            if ((ev.getModifiers() & InputEvent.CTRL_MASK) != 0) {
                MonsoonFontSize fontFile;
                if (ev.getWheelRotation() < 0) {
                    // Negative rotation (wheel up) steps to the previous font file, and positive
                    // rotation to the next.
                    fontFile = MonsoonFontSize.getPrevFontFile();
                } else {
                    fontFile = MonsoonFontSize.getNextFontFile();
                }
                if (fontFile != null) {
                    // Applying the font is left to the applet; a null result from the step leaves
                    // the size unchanged.
                    this.applet.applyFontSizeFromFile(fontFile);
                }
                ev.consume();
            }
        } else if (maeEvent instanceof MouseEvent) {
            MouseEvent mEv = (MouseEvent) maeEvent;
            // Only right-button drags build a gesture.
            if (aeID == MouseEvent.MOUSE_DRAGGED) {
                // Both tests run on every drag event, so turning gestures off mid-drag stops new
                // points, and the next press or release still ends the gesture.
                if ((mEv.getModifiers() & InputEvent.BUTTON3_MASK) != 0 && MonsoonApplet.isGesturesEnabled(this.applet)) {
                    if (this.gesturePoints == null) {
                        // The list is created by the first qualifying drag event, and a press or
                        // release clears it.
                        this.gesturePoints = new LinkedList();
                    }
                    Point point = mEv.getPoint();
                    Object source = mEv.getSource();
                    if (source instanceof Component) {
                        HighlightableWindow window;
                        Component executorComponent = (Component) source;
                        if (executorComponent instanceof HighlightableWindow) {
                            window = (HighlightableWindow) executorComponent;
                        } else {
                            window = (HighlightableWindow) GuiUtil.findAncestorOfClassOrSubclass(executorComponent, HighlightableWindow.class, true);
                        }
                        // Points are collected only when the window shares the source's top-level
                        // ancestor, so a drag in another window is not drawn on this glass pane.
                        if ((window instanceof Component) && GuiUtil.getTopLevelAncestor((Component) window) == GuiUtil.getTopLevelAncestor(executorComponent)) {
                            // window is non-null here because null fails the instanceof test
                            // above, so drags outside any HighlightableWindow collect nothing.
                            HighlightGlassPane glass = window.getHighlightGlassPane();
                            if (glass != null) {
                                // Points are kept in the window's coordinates so the polyline
                                // lines up with its glass pane.
                                Point localPt = GuiUtil.translatePoint(executorComponent, point, (Component) window);
                                this.gestureComponent = executorComponent;
                                this.gesturePoints.add(localPt);
                                // The pane gets the whole list after every point, so it always has
                                // the full path to draw.
                                glass.setGesturePolyLine(this.gesturePoints);
                                // The first point shows the pane. Later points repaint only the
                                // box around the newest segment, padded by 3 pixels. Example:
                                // (10,20) to (14,12) repaints x 10, y 12, size 7 by 11.
                                if (!glass.isVisible()) {
                                    glass.setVisible(true);
                                } else if (this.gesturePoints.size() > 1) {
                                    Point p0 = (Point) this.gesturePoints.get(this.gesturePoints.size() - 2);
                                    Point p1 = (Point) this.gesturePoints.get(this.gesturePoints.size() - 1);
                                    glass.paintImmediately(Math.min(p0.x, p1.x), Math.min(p0.y, p1.y), Math.abs(p1.x - p0.x) + 3, Math.abs(p1.y - p0.y) + 3);
                                }
                            }
                        }
                    }
                }
            } else if (aeID == MouseEvent.MOUSE_PRESSED || aeID == MouseEvent.MOUSE_RELEASED) {
                if (this.gesturePoints != null) {
                    List gestureLines;
                    // Points without a component belong to no window, so they are dropped and no
                    // gesture is built.
                    if (this.gestureComponent != null) {
                        gestureLines = this.gesturePoints;
                    } else {
                        gestureLines = null;
                    }
                    // The component is kept in a local before the fields are cleared below.
                    Component component = this.gestureComponent;
                    // The state is reset before acting, so the next drag starts a fresh point
                    // list.
                    this.gesturePoints = null;
                    this.gestureComponent = null;
                    HighlightableWindow window2;
                    // The window is found from the gesture's component in the same way as during
                    // the drag, so the pane that was drawn on is the one hidden.
                    if (component instanceof HighlightableWindow) {
                        window2 = (HighlightableWindow) component;
                    } else {
                        window2 = (HighlightableWindow) GuiUtil.findAncestorOfClassOrSubclass(component, HighlightableWindow.class, true);
                    }
                    if (window2 != null) {
                        HighlightGlassPane glass2 = window2.getHighlightGlassPane();
                        if (glass2 != null) {
                            // The polyline is cleared and the pane hidden even when no gesture is
                            // built.
                            glass2.setGesturePolyLine(null);
                            glass2.setVisible(false);
                            if (gestureLines != null && component != null) {
                                MouseGesture gesture = new MouseGesture(gestureLines);
                                // Only a valid gesture consumes the event. The action still runs
                                // later, after this event has been dispatched.
                                if (gesture.isValid()) {
                                    mEv.consume();
                                }
                                SwingUtilities.invokeLater(new GestureAction(this, window2, component, gesture));
                            }
                        }
                    }
                }
                // Every press and release moves focus to its source and updates the focused pad,
                // whether or not a gesture happened.
                Object source2 = mEv.getSource();
                if (source2 instanceof Component) {
                    ((Component) source2).requestFocus();
                    this.applet.changeFocusedPad((Component) source2);
                }
                // Marks user activity for every press and release, whether or not a gesture
                // happened.
                this.applet.chartState.setNeedsPageHeartbeat(true);
            }
        } else if (maeEvent instanceof KeyEvent) {
            KeyEvent kEvent = (KeyEvent) maeEvent;
            // Quick-symbol entry requires a focused pad that allows it, no
            // open popup, and a pad that is not blocked. Focus must also not be in a text
            // component (the HTML viewer excepted) or a combo box.
            if (aeID == KeyEvent.KEY_PRESSED) {
                if (this.applet.focusedPad != null && LCPopupMenu.getOpenPopup() == null && !GuiUtil.isBlocked(this.applet.focusedPad) && this.applet.focusedPad.isQuickSymbolAllowed()) {
                    // The focus owner is read at key-press time and may lie outside the focused
                    // pad.
                    Component focusOwner = FocusManager.getCurrentManager().getFocusOwner();
                    // The HTML viewer is a text component but still lets typed symbols through,
                    // unlike other text components.
                    if (!(focusOwner instanceof JTextComponent) || (focusOwner instanceof HtmlViewerPane)) {
                        if (!(focusOwner instanceof JComboBox)) {
                            boolean isPadFocusOwner = false;
                            // No focus owner at all counts as the pad having focus, so typing
                            // still reaches it.
                            if (focusOwner == null || GuiUtil.isAncestorOf(this.applet.focusedPad, focusOwner)) {
                                isPadFocusOwner = true;
                            }
                            // Plain panels, root panes, labels and tables in the pad's top-level
                            // window also count as the pad having focus.
                            if (!isPadFocusOwner && GuiUtil.getTopLevelAncestor(focusOwner) == GuiUtil.getTopLevelAncestor(this.applet.focusedPad) && ((focusOwner instanceof JPanel) || (focusOwner instanceof JRootPane) || (focusOwner instanceof JLabel) || (focusOwner instanceof JTable))) {
                                isPadFocusOwner = true;
                            }
                            // Alt and Ctrl combinations never open quick-symbol entry.
                            if (isPadFocusOwner && !kEvent.isAltDown() && !kEvent.isControlDown()) {
                                char keyChar = kEvent.getKeyChar();
                                // The pad decides which characters start a symbol; other keys are
                                // ignored here.
                                if (this.applet.focusedPad.isSymbolKey(keyChar)) {
                                    this.applet.focusedPad.openQuickSymbol(keyChar);
                                }
                            }
                        }
                    }
                }
                // Ctrl+Shift+E opens the error report dialog from anywhere.
                if (kEvent.isControlDown() && kEvent.isShiftDown() && kEvent.getKeyCode() == KeyEvent.VK_E) {
                    ErrorReportDialog.showDialog();
                }
                // Like mouse presses, any key press marks activity, whether or not quick-symbol
                // entry opened.
                this.applet.chartState.setNeedsPageHeartbeat(true);
            }
        } else if ((maeEvent instanceof FocusEvent) && aeID == FocusEvent.FOCUS_GAINED) {
            Object source3 = maeEvent.getSource();
            if (source3 instanceof Component) {
                // Gaining focus, for example by keyboard traversal, updates the focused pad the
                // same way a click does.
                this.applet.changeFocusedPad((Component) source3);
            }
        }
        // Assigned inside the condition below, so the base handler is fetched once for both the
        // null test and the call.
        MonsoonEventHandler baseEventHandler;
        // Runs for every event type. It is skipped while factory or its base handler is null.
        if (!(this.applet.factory == null || (baseEventHandler = this.applet.factory.getBaseEventHandler()) == null)) {
            baseEventHandler.hideDialogOnOutsideClick(maeEvent, this.applet);
        }
    }

    /**
     * Carries the window, component and gesture captured at release time into the deferred call,
     * plus the listener so it can reach its applet.
     */
    static final class GestureAction implements Runnable {
        private HighlightableWindow window;
        private Component component;
        private MouseGesture gesture;
        private GlobalAWTEventListener outer;

        GestureAction(GlobalAWTEventListener outer, HighlightableWindow window, Component component, MouseGesture gesture) {
            this.outer = outer;
            this.window = window;
            this.component = component;
            this.gesture = gesture;
        }

        /**
         * Deferred gesture action. A window implementing MouseGestureExecutorWindow handles its own
         * gestures, and otherwise the applet does. It is queued even when the gesture is not valid.
         */
        public final void run() {
            // window is never null here, since window2 was checked before this action was queued.
            if (this.window instanceof MouseGestureExecutorWindow) {
                ((MouseGestureExecutorWindow) this.window).doActionForMouseGesture(this.component, this.gesture);
            } else {
                this.outer.applet.doActionForMouseGesture(this.component, this.gesture);
            }
        }
    }
}
