/*
 * Handles keys and the mouse on a vertical price scale. Dragging an empty spot widens or narrows
 * the price range around its midpoint unless auto-scale is on, and dragging a price level moves
 * it. Double clicks rescale to visible data, add a level or open a level's dialog, and a right
 * click or Delete removes a level. The cursor also serves as state: mouseMoved shows a hand over a
 * level, and mouseDragged moves the current level while that hand is showing. refresh undoes the
 * registrations of the constructor.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.PriceLevel;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleObserver;
import com.lanvofen.util.ArrayUtil;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class VerticalScaleTool extends ArrayUtil implements VerticalScaleObserver,
                                                                  KeyListener, MouseListener,
                                                                  MouseMotionListener
{
    private VerticalScaleControl scale;
    private boolean              dragging = false;
    private int                  dragStartY;

    public VerticalScaleTool(VerticalScaleControl scale)
    {
        super(scale.getRealPanel());

        this.scale = scale;
        this.scale.addKeyListener(this);
        this.scale.addMouseListener(this);
        this.scale.addMouseMotionListener(this);
        this.scale.addObserver(this);

        // Auto-scale shows the default cursor, since manual stretching is then ignored; otherwise
        // a vertical resize cursor.
        if (this.scale.getAutoScale())
        {
            this.scale.setCursor(Cursor.getDefaultCursor());
        }
        else
        {
            this.scale.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        }
    }

    @Override
    public void refresh()
    {
        scale.removeKeyListener(this);
        scale.removeMouseListener(this);
        scale.removeMouseMotionListener(this);
        scale.removeObserver(this);
    }

    public VerticalScaleControl getVerticalScale()
    {
        return scale;
    }

    public void mousePressed(MouseEvent evt)
    {
        if (evt.getModifiers() != InputEvent.BUTTON1_MASK)
        {
            return;
        }
        final PriceLevel node;

        // A press on a level selects its line and makes it current; a press elsewhere starts a
        // drag only when auto-scale is off.
        if ((node = scale.getPriceLevelAt(evt.getY())) != null)
        {
            scale.getChartSpace().selectObject(node.getLine());
            scale.setCurrentPriceLevel(node);
        }
        else if (scale.getAutoScale())
        {
            return;
        }
        dragging = true;
        dragStartY = evt.getY();
    }

    public void mouseDragged(MouseEvent evt)
    {
        if (!dragging)
        {
            return;
        }

        // The hand cursor, set by mouseMoved or when a level is added, marks a level drag; the
        // current level follows the pointer's y.
        if (scale.getCursor() == Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
        {
            scale.movePriceLevel(scale.getCurrentPriceLevel(), evt.getY());
            return;
        }

        if (scale.getAutoScale())
        {
            return;
        }

        final int delta;

        // Zero movement changes nothing, and dragStartY stays as it is.
        if ((delta = evt.getY() - dragStartY) == 0)
        {
            return;
        }

        final double startMaxVal = scale.getMaxPrice();
        final double startMinVal = scale.getMinPrice();
        // The factor grows with drag length against scale height; dragging down divides the
        // half-range by it and dragging up multiplies it. For height 200, range 90 to 110 and a 50
        // px drag down: factor 1.5, midpoint 100, half-range 10/1.5, new range about 93.33 to
        // 106.67.
        final double deltaTimes = 1 + 2 * (double) Math.abs(delta) / scale.getSize().height;
        final double valAt0pt = (startMaxVal + startMinVal) / 2;
        final double dif = (startMaxVal - startMinVal) / 2;

        if (delta > 0)
        {
            scale.setScale(valAt0pt - dif / deltaTimes, valAt0pt + dif / deltaTimes);
        }
        else
        {
            scale.setScale(valAt0pt - dif * deltaTimes, valAt0pt + dif * deltaTimes);
        }
        // Each event then scales from the previous one, so the effect compounds over one drag.
        dragStartY = evt.getY();
    }

    public void mouseReleased(MouseEvent evt)
    {
        dragging = false;
    }

    public void mouseClicked(MouseEvent evt)
    {
        // A left double click first rescales to visible data when auto-scale is off and
        // isLastScaledToVisibleData is false; only otherwise does it add or open a level.
        if (!scale.isLastScaledToVisibleData() && !scale.getAutoScale()
            && evt.getClickCount() == 2
            && ((evt.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK))
        {
            scale.scaleToVisibleData();
            return;
        }

        final PriceLevel node = scale.getPriceLevelAt(evt.getY());

        if (evt.getClickCount() == 2 && ((evt.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK))
        {
            if (node == null)
            {
                // The current level is read right after adding, and its line becomes the
                // selection.
                scale.addPriceLevelAt(evt.getY());
                scale.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                scale.getChartSpace().selectObject(scale.getCurrentPriceLevel().getLine());
            }
            else
            {
                node.showPropertiesDialog();
            }
            return;
        }

        // A right click removes the level under the pointer, if there is one.
        if ((evt.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK
            && node != null)
        {
            scale.removePriceLevel(node);
            scale.setCursor(Cursor.getDefaultCursor());
        }
    }

    public void mouseMoved(MouseEvent evt)
    {
        if (scale.getPriceLevelAt(evt.getY()) != null)
        {
            scale.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else
        {
            if (scale.getAutoScale())
            {
                scale.setCursor(Cursor.getDefaultCursor());
            }
            else
            {
                scale.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
            }
        }
    }

    public void mouseEntered(MouseEvent evt)
    {
    }

    public void mouseExited(MouseEvent evt)
    {
    }

    public void keyTyped(KeyEvent evt)
    {
    }

    public void keyPressed(KeyEvent evt)
    {
        // Shift must be the only modifier held for the scale to shift.
        if ((evt.getModifiers() == KeyEvent.SHIFT_MASK)
            && (evt.getKeyCode() == KeyEvent.VK_UP))
        {
            scale.shiftUp();
        }
        else if ((evt.getModifiers() == KeyEvent.SHIFT_MASK)
            && (evt.getKeyCode() == KeyEvent.VK_DOWN))
        {
            scale.shiftDown();
        }

        final PriceLevel currentLevel;

        if ((currentLevel = scale.getCurrentPriceLevel()) == null)
        {
            return;
        }

        // Delete removes the current level wherever the pointer is.
        if (evt.getKeyCode() == KeyEvent.VK_DELETE)
        {
            scale.removePriceLevel(currentLevel);
            scale.setCursor(Cursor.getDefaultCursor());
        }
    }

    public void keyReleased(KeyEvent evt)
    {
    }

    public void onScaleChanged()
    {
    }

    public void onScaleReset()
    {
        // Applies the constructor's cursor rule again so the cursor matches the auto-scale setting
        // after a reset.
        if (scale.getAutoScale())
        {
            scale.setCursor(Cursor.getDefaultCursor());
        }
        else
        {
            scale.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        }
    }
}
