package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;

import java.awt.Dimension;
import java.awt.FontMetrics;

/**
 * Provides supporting rendering information
 * to a TimeScale ScalePaneControl.
 *
 */
final class TimeScaleRenderingContext implements BarWidthSupplier2 {
    /**
     * A TimeScaleRenderingContext is used
     * for communicating various bits
     * of information between
     * a LayerStack/Layer and
     * its component TimeScale's
     * visible components (gridlines, ticks, labels, ...)
     * and drawable/interactive components (cursors, orbits,
     * others).
     */
    private RenderingContext renderContext;

    private TimeScaleControl control;
    ////////////////////////////////////////////////////////////////////////
    //-------[ Fields used for communicating active global state ]--------//
    ////////////////////////////////////////////////////////////////////////

    private DateTime firstVisibleTime;

    /**
     * The x positions of all our important time positions.
     */
    private int[] textPositions;
    /**
     * The number of important time positions in the buffer.
     */
    int numTextPositions;
    /**
     * The actual time strings to be displayed as text
     * labels.
     */
    private String[] textStrings;

    public TimeScaleRenderingContext(TimeScaleControl control, RenderingContext rc) {
        super();
        // Fixed capacity of 1000 labels; addText beyond that throws
        // ArrayIndexOutOfBoundsException. A count of -1 marks the buffers as needing a refresh.
        this.textPositions = new int[1000];
        this.numTextPositions = -1;
        this.textStrings = new String[1000];
        this.firstVisibleTime = new DateTime();
        if (Debug.assertsEnabled) {
            Debug.requireTrue(control != null);
            Debug.requireTrue(rc != null);
        }
        this.control = control;
        this.renderContext = rc;
    }
    ////////////////////////////////////////////////////////////
    /////////-------[ Supporting Getters/Setter ]----//////////
    ////////////////////////////////////////////////////////////

    /**
     * Returns -1 if no ImportantTime values have been set.
     *
     * @return int
     */
    public final int getNumTextPositions() {
        return numTextPositions;
    }

    /**
     * Sets the number of positions used for ImportantTime displays.
     */
    public final void setNumTextPositions(int pos) {
        if (Debug.assertsEnabled) {
            // The check rejects -1, so this setter cannot put the context back into the dirty
            // state.
            Debug.assertTrue(pos >= 0 && pos < textPositions.length);
        }
        numTextPositions = pos;
    }

    /**
     * Return true if textStringsof this rendering context need
     * to be refreshed in order to be used correctly.
     * Currently this method assumes that a value of -1
     * for numTextPositions means that
     * the textStrings needs to be refreshed.
     *
     * @return boolean
     */
    public final boolean isDirty() {
        if (numTextPositions == -1) {
            return true;
        }
        return false;
    }

    public final String getTextString(int index) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(index >= 0 && index < textStrings.length);
        }
        return textStrings[index];
    }

    /**
     * Returns the live buffer. Entries at or beyond numTextPositions keep strings from earlier
     * fills, because nothing clears them.
     */
    public final String[] getTextStrings() {
        return textStrings;
    }

    /**
     * Gets the positions of
     * important time displays.
     *
     * @param index Index.
     * @return int
     */
    public final int getTextPosition(int index) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(index >= 0 && index < textPositions.length);
        }
        return textPositions[index];
    }

    public final int[] getTextPositions() {
        return textPositions;
    }

    /**
     * Adds an entry to the textPositions and textStrings buffers, incrementing
     * the value of numTextPositions by one.
     *
     * @param text The text to add.
     * @param x    The x coordinate of the text.
     */
    public final void addText(String text, int x) {
        // numTextPositions must be set to 0 first; adding while it is -1 writes index -1 and
        // throws. This check runs only under Debug.parametersChecked.
        if (Debug.parametersChecked) {
            Debug.requireTrue(numTextPositions >= 0 && numTextPositions < textPositions.length);
        }
        textStrings[numTextPositions] = text;
        textPositions[numTextPositions++] = x;
    }

    public final RenderingContext getRenderingContext() {
        return renderContext;
    }

    public final Dimension getSize() {
        return renderContext.getSize();
    }

    public final FontMetrics getFontMetrics() {
        return renderContext.getFontMetrics2(control.getFont());
    }

    public final boolean isPrinting() {
        return renderContext.isPrinting();
    }

    public final boolean isPrinterFriendly() {
        return renderContext.isPrinterFriendly();
    }

    public final boolean isPrinterFriendlyPrinting() {
        return renderContext.isPrinting() && renderContext.isPrinterFriendly();
    }

    public final DateTime getFirstVisibleTime() {
        return firstVisibleTime;
    }

    public final void setFirstVisibleTime(DateTime time) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(time != null);
        }
        // The held DateTime instance is kept and updated with setTo, so references obtained from
        // getFirstVisibleTime see the new value.
        this.firstVisibleTime.setTo(time);
    }
    ////////////////////////////////////////////////////////////
    //////////-------[ Interface Implementations ]----//////////
    ////////////////////////////////////////////////////////////

    public final int barWidthFor(ConstDateTime time) {
        int normalBarWidth = control.barWidthFor(time);
        int barWidth = renderContext.getSize().width;
        int controlWidth = control.getSize().width;
        // Scales the control's bar width to the render width. For example, bar width 6, render
        // width 1600 and control width 800 give 12, and the result is never below 1. Multiplying
        // before dividing keeps the fraction.
        return (barWidth != controlWidth) ? Math.max(1, normalBarWidth * barWidth / controlWidth) : normalBarWidth;
    }
}
