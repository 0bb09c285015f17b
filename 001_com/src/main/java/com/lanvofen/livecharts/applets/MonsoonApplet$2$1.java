package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.actions.MouseGesture;

import java.awt.Component;

final class MonsoonApplet$2$1 implements Runnable {
    private HighlightableWindow window;
    private Component component;
    private MouseGesture gesture;
    private MonsoonApplet$2 outer;

    MonsoonApplet$2$1(MonsoonApplet$2 outer, HighlightableWindow window, Component component, MouseGesture gesture) {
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
        if (this.window instanceof MouseGestureExecutorWindow) {
            ((MouseGestureExecutorWindow) this.window).doActionForMouseGesture(this.component, this.gesture);
        } else {
            this.outer.applet.doActionForMouseGesture(this.component, this.gesture);
        }
    }
}
