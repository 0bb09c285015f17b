package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.annotation.Text;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;

import java.awt.Graphics;

/**
 * This class represents tool related to one layer group.
 */
final class TextTool$MyLayerGroupSubtool extends ArrayUtil
{
    Text text;
    LayerGroup layerGroup;
    Layer layer;
    private TextTool$MyLayerGroupSubtool$MyInputListener inputListener =
        new TextTool$MyLayerGroupSubtool$MyInputListener(this);

    TextTool$MyLayerGroupSubtool$MyTimerListener timerListener =
        new TextTool$MyLayerGroupSubtool$MyTimerListener(this);

    /**
     * Index into text.getText(), from 0 to length. The caret sits before the character at this
     * index.
     */
    int caretPosition = 0;
    boolean cursorVisible = false;

    /**
     * Text at the start of editing a preset annotation. A cancel restores it.
     */
    private String originalText;
    final TextTool owner;

    //
    // === Constructors etc. ===
    //
    public TextTool$MyLayerGroupSubtool(final TextTool _dt, final LayerGroup layerGroup)
    {
        super(layerGroup);
        owner = _dt;

        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(layerGroup != null);
        }

        this.layerGroup = layerGroup;
        this.layerGroup.addMouseListener(inputListener);
        this.layerGroup.addMouseMotionListener(inputListener);
        this.layerGroup.addKeyListener(inputListener);

        final TextTool dt;
        // The owner's preset text is edited only by the subtool of its own layer group.
        if ((dt = _dt).text != null)
        {
            final Annotation selANnotation;
            if ((selANnotation = dt.text).getLayer() != null
                && selANnotation.getLayer().getLayerGroup() == layerGroup)
            {
                text = (Text) selANnotation;
            }
            else
            {
                text = null;
            }
        }

        if (text != null)
        {
            layer = text.getLayer();
            this.layerGroup.refresh();
            // The text is off its layer while being edited. finishEdit always adds it back or
            // disposes it.
            layer.removeLayerObject(text, true);
            cursorVisible = true;
            eraseText();
            originalText = text.getText();
            // The caret starts after the last character.
            caretPosition = originalText.length();
            TextTool.blinkTimer.addListener(timerListener, 500L);
        }
    }

    //
    // === Cleanup and refreshing ===
    //
    @Override
    public void refresh()
    {
        // An unfinished edit is cancelled, not committed, when the subtool is refreshed.
        layerGroup.removeMouseListener(inputListener);
        layerGroup.removeMouseMotionListener(inputListener);
        layerGroup.removeKeyListener(inputListener);

        if (text != null)
        {
            finishEdit(false);
        }
    }

    //
    // === Miscellaneous ===
    //
    void finishEdit(boolean outcome)
    {
        // eraseText needs layer and text, so it runs before they are cleared below.
        eraseText();  // clear annotation

        boolean post = outcome;

        // Empty text is never posted. A preset text gets its original back, and a new one is
        // disposed.
        if (text.getText().length() == 0)
        {
            post = false;
        }

        if (post)
        {
            layer.addLayerObject(text);
            owner.getChartSpace().selectObject(text);
        }
        else
        {
            final TextTool dt;
            // The owner's own preset text means an existing annotation was being edited.
            if ((dt = owner).text != null && dt.text == text)
            {
                // revert changes
                text.setText(originalText);
                layer.addLayerObject(text);
            }
            else
            {
                // cancel creating this text
                text.dispose();
            }
        }

        // The listener is removed before text is nulled, because its tick expects a text.
        TextTool.blinkTimer.removeListener(timerListener);
        text = null;
        layer = null;
        caretPosition = 0;
    }

    void eraseText()
    {
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(layer != null);
            Debug.assertTrue(text != null);
        }
        layer.paintAnnotation(text);
        redraw();
    }

    void redraw()
    {
        if (cursorVisible)
        {
            // Each redraw takes its own Graphics from the layer and disposes it.
            final Graphics g = layer.getGraphics();
            drawText(g);
            g.dispose();
        }
    }

    void drawText(final Graphics g)
    {
        if (cursorVisible)
        {
            text.drawCursor(caretPosition, g, layer, layer, layer, layer.getBackground());
        }
    }
}
