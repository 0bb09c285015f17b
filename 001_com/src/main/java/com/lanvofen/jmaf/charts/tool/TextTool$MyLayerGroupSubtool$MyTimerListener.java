package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.util.Debug;
import com.lanvofen.util.SynchronizedTimerListener;

/**
 * Toggles the caret visibility on every blink tick.
 */
final class TextTool$MyLayerGroupSubtool$MyTimerListener implements SynchronizedTimerListener
{
    private TextTool$MyLayerGroupSubtool subtool;

    TextTool$MyLayerGroupSubtool$MyTimerListener(final TextTool$MyLayerGroupSubtool _subtool)
    {
        subtool = _subtool;
    }

    public void onTimerTick()
    {
        if (Debug.assertsEnabled)
        {
            // This only holds while editing. finishEdit removes the listener before it clears
            // text.
            Debug.assertTrue(subtool.text != null);
        }

        // redraw paints only while cursorVisible is true, so exactly one of these two calls
        // paints. It is the first when hiding the caret and the second when showing it.
        subtool.redraw();
        subtool.cursorVisible = !subtool.cursorVisible;
        subtool.redraw();
    }
}
