/*
 * Lets the user pick the font size with a snapping slider whose positions are indexes into
 * MonsoonFontSize.values(). Moving the slider tells the applet to apply the chosen size, and a
 * listener on the shared LiveChartState moves it back in line when the fontsizefile parameter
 * changes elsewhere. Visibility is its only stored property.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.LCSlider;
import com.lanvofen.livecharts.common.MonsoonFontSize;
import com.lanvofen.livecharts.runtime.LCStateChangeAdapter;
import com.lanvofen.livecharts.runtime.LCStateChangeListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Dimension;

import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FontSizeSlider extends LCSlider implements FontSizeComponent {

    private LCStateChangeListener stateListener;

    public FontSizeSlider(final MonsoonApplet parent) {
        // The range is 0 to values-1 with one tick per size, so five sizes give positions 0
        // through 4, starting at the active size.
        super(SwingConstants.HORIZONTAL, 0, MonsoonFontSize.values().length - 1, MonsoonFontSize.getActiveFontSizeIndex());
        setPreferredSize(new Dimension(70, 17));
        final JSlider sb = getSliderBar();
        sb.setMajorTickSpacing(1);
        sb.setMinorTickSpacing(1);
        sb.setSnapToTicks(true);
        sb.setPaintTicks(true);
        sb.setPaintLabels(false);
        sb.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The slider value indexes values() directly, which holds because the range was
                // built from the same array.
                MonsoonFontSize newFontSize = MonsoonFontSize.values()[sb.getValue()];
                parent.applyFontSizeFromFile(newFontSize);
            }
        });
        stateListener = new LCStateChangeAdapter() {
            @Override
            public void onParameterChanged(LiveChartState state, String name, String oldValue, String newValue) {
                if ("fontsizefile".equalsIgnoreCase(name)) {
                    // JSlider's default model fires change events only on a real change, so
                    // syncing to the index already shown does not apply the font size again.
                    sb.setValue(MonsoonFontSize.getActiveFontSizeIndex());
                }
            }
        };
        LiveChartState.getInstance().addListener(stateListener);
    }

    /**
     * The singleton keeps the listener until this is called, so it must be called when the slider
     * is discarded.
     */
    public final void removeListener() {
        LiveChartState.getInstance().removeListener(stateListener);
    }

    /**
     * The compact slider is narrower and has no tick marks.
     */
    public final void setCompact(boolean compact) {
        setPreferredSize(new Dimension(compact ? 50 : 70, 17));
        getSliderBar().setPaintTicks(!compact);
        revalidate();
    }

    public final void setShown(boolean b) {
        setVisible(b);
    }

    public boolean isAvailable() {
        return true;
    }

    public LCSessionProperties getProperties() {
        LCSessionProperties props = new LCSessionProperties();
        if (isAvailable()) {
            // Written only when available, which is always the case for this slider.
            props.setBoolean(VISIBLE, isVisible());
        }
        return props;
    }

    private static final String VISIBLE = "visible";

    public void setProperties(LCSessionProperties props) {
        // A set without the visible key leaves visibility untouched, as the interface requires.
        if (props.containsKey(VISIBLE) && isAvailable()) {
            boolean visible = isVisible();
            boolean newVisible = props.getBoolean(VISIBLE, visible);
            if (newVisible != visible) {
                setVisible(newVisible);
            }
        }
    }

}
