/*
 * Animates showing or hiding a component by changing its height step by step over about half a
 * second. A single shared instance maps each target to its running timer listener, so each target
 * has at most one animation. SynchronizedTimer.DEFAULT drives onTimerTick at the STEP interval.
 * Each tick works out the next height and posts the change to the Swing event thread with
 * invokeLater. When the animation ends, the listener removes itself from both the timer and the
 * map.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class AnimationUtil {

    private static final int STEP = 50;                         // msecs
    private static final float DURATION = 500;

    private static final Logger log = Logger.getLogger(AnimationUtil.class);

    /**
     * Keyed by target. Access is guarded by synchronizing on the map, because timer ticks remove
     * entries while animate reads and adds them.
     */
    private Map listeners = new HashMap();

    private static AnimationUtil instance = new AnimationUtil();

    public static void animate(AnimatedComponent ac, Component parentComponent, boolean visible) {
        // +1 means grow into view and -1 means shrink out of view. The same sign becomes the
        // listener's direction.
        int w = visible ? 1 : -1;
        if (ac != null) {
            AnimationTimerListener listener;
            synchronized (instance.listeners) {
                listener = (AnimationTimerListener) instance.listeners.get(ac);
            }
            // A running animation is turned around instead of a second one being started.
            if (listener != null) {
                listener.reverse(w);
            } else if ((w == -1 && ac.isVisible()) || (w == 1 && !ac.isVisible())) {
                listener = instance.new AnimationTimerListener(ac, w, parentComponent);
                listener.startTime = System.currentTimeMillis();
                SynchronizedTimer.DEFAULT.addListener(listener, STEP);
                synchronized (instance.listeners) {
                    instance.listeners.put(listener.target, listener);
                }
                if (log.isTraceEnabled()) {
                    log.trace("AnimationUtil: " + listener.target + " - START");
                }
            }
        }
    }

    final class AnimationTimerListener implements SynchronizedTimerListener {
        AnimatedComponent target;
        Component parentComponent;
        private int direction;
        long startTime;
        int preferredHeight;
        private int targetHeight;
        private int tickCount;

        AnimationTimerListener(AnimatedComponent ac, int direction, Component parentComponent) {
            this.target = ac;
            this.direction = direction;
            this.parentComponent = parentComponent;

            preferredHeight = target.getPreferredHeight();
            // When showing, the goal is the current visible height, or the preferred height if
            // that is zero. A hidden target is first set to height 0 and made visible, so it grows
            // from nothing.
            if (direction == 1) {
                targetHeight = target.getVisibleHeight();
                if (targetHeight == 0) {
                    targetHeight = preferredHeight;
                }
                if (!target.isVisible()) {
                    target.setHeight(0);
                    target.setVisible(true);
                    return;
                }
            } else {
                targetHeight = 0;
            }
        }

        /**
         * Only retargets. startTime is kept, so the reversed run still ends within the original
         * 500 ms window.
         */
        public final synchronized void reverse(int direction) {
            if (this.direction != direction) {
                this.direction = direction;
                if (direction == 1) {
                    targetHeight = preferredHeight;
                } else {
                    targetHeight = 0;
                }
                if (log.isTraceEnabled()) {
                    log.trace("AnimationUtil: " + target + " - REVERSE");
                }
            }
        }

        public final synchronized void onTimerTick() {
            long duration = System.currentTimeMillis() - startTime;
            tickCount++;
            int height = target.getVisibleHeight();
            int rest = Math.abs(targetHeight - height);
            // ratio is the number of ticks left. With 100 ms elapsed, 40 px shown and a 200 px
            // goal: rest is 160 and ratio is 8, so d is 20 and the new height is 60. d is at least
            // 1.
            float ratio = ( DURATION - duration) / STEP;
            int d = (int) (rest / ratio);
            if (d == 0) {
                d = 1;
            }
            boolean trace = log.isTraceEnabled();
            Runnable runnable;
            if (trace) {
                log.trace("AnimationUtil:  step " + tickCount + ". direction: " + direction
                          + " - duration: " + duration + " - ratio: " + ratio + " - d: " + d
                          + " - height: " + height);
            }
            // Stops when less than one step of time remains or when one step would reach the goal.
            // The final runnable sets the preferred height rather than the last computed one.
            if ((DURATION - duration < STEP) || (d >= rest)) {
                if (trace) {
                    log.trace(((d >= rest) ? ("d[" + d + "] >= rest[" + rest + "]")
                             : ("AnimationUtil: duration " + duration + " > " + DURATION + " + " + STEP))
                            + " STOPING");
                }
                SynchronizedTimer.DEFAULT.removeListener(this);
                synchronized (listeners) {
                    listeners.remove(target);
                }
                if (log.isTraceEnabled()) {
                    log.trace("AnimationUtil: " + target + " - STOP");
                }
                if (direction == -1) {
                    // Hides the target before restoring its preferred height, so it is full size
                    // when it is next shown.
                    runnable = new Runnable() {
                        public final void run() {
                            target.setVisible(false);
                            target.setHeight(preferredHeight);
                            if (parentComponent != null) {
                                parentComponent.validate();
                            }
                        }
                    };
                } else {
                    runnable = new Runnable() {
                        public final void run() {
                            target.setHeight(preferredHeight);
                            target.setVisible(true);
                            if (parentComponent != null) {
                                parentComponent.validate();
                            }
                        }
                    };
                }
            } else {
                // final so the anonymous Runnable can capture it.
                final int newHeight = height + (direction * d);
                runnable = new Runnable() {
                    public final void run() {
                        target.setHeight(newHeight);
                        if (parentComponent != null) {
                            parentComponent.validate();
                        }
                    }
                };
            }
            SwingUtilities.invokeLater(runnable);
        }
    }
}
