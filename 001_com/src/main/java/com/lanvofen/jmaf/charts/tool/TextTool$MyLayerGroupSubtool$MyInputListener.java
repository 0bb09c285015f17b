package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.annotation.Text;
import com.lanvofen.jmaf.util.DateTime;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Handles keyboard and mouse input for one layer group subtool.
 */
final class TextTool$MyLayerGroupSubtool$MyInputListener implements KeyListener, MouseListener, MouseMotionListener
{
    private TextTool$MyLayerGroupSubtool subtool;

    TextTool$MyLayerGroupSubtool$MyInputListener(final TextTool$MyLayerGroupSubtool subtool)
    {
        this.subtool = subtool;
    }

    /**
     * Enter commits, Escape cancels and backspace deletes before the caret. Other control
     * characters are ignored, and everything else is inserted at the caret.
     */
    public void keyTyped(final KeyEvent evt)
    {
        final TextTool$MyLayerGroupSubtool self = subtool;
        if (self.text == null)
        {
            return;  // this tool has no working text at the moment
        }
        final char keyChar;

        if ((keyChar = evt.getKeyChar()) == '\n')
        {
            // finish editing
            self.finishEdit(true);
            final TextTool dt;
            if ((dt = self.owner).nextTool != null)
            {
                dt.getChartSpace().setChartTool(dt.nextTool);
            }
            return;
        }
        if (Character.isIdentifierIgnorable(keyChar) || Character.isISOControl(keyChar))
        {
            if (keyChar == '\b')
            {
                // backspace pressed
                if (self.caretPosition != 0)
                {
                    // eraseText runs before and after the change so both the old and the new state
                    // are repainted. cursorVisible is forced on so the caret shows right after the
                    // edit, whatever the blink phase.
                    self.eraseText();
                    final String text = self.text.getText();
                    // For example, "abc" with caret 2 becomes "ac" with caret 1. Caret 0 is
                    // skipped above, so substring never gets -1.
                    final String newText =
                        text.substring(0, self.caretPosition - 1) +
                        text.substring(self.caretPosition);
                    self.text.setText(newText);
                    self.caretPosition--;
                    self.cursorVisible = true;
                    self.eraseText();
                }
            }
            else if (keyChar == (char) 27)
            {
                // escape pressed
                self.finishEdit(false);
                final TextTool dt;
                if ((dt = self.owner).nextTool != null)
                {
                    dt.getChartSpace().setChartTool(dt.nextTool);
                }
            }
        }
        else
        {
            self.eraseText();
            final String text = self.text.getText();
            // For example, "ac" with caret 1 and key 'b' becomes "abc" with caret 2.
            final String newText =
                text.substring(0, self.caretPosition) + keyChar +
                text.substring(self.caretPosition);
            self.text.setText(newText);
            self.caretPosition++;
            self.cursorVisible = true;
            self.eraseText();
        }
    }

    /**
     * Arrow keys keep the caret within 0..text length. A move past either end is ignored.
     */
    public void keyPressed(final KeyEvent evt)
    {
        final TextTool$MyLayerGroupSubtool self = subtool;
        if (self.text == null)
        {
            return;  // this tool has no working annotation at the moment
        }
        final int keyCode;

        if ((keyCode = evt.getKeyCode()) == KeyEvent.VK_LEFT)
        {
            if (self.caretPosition != 0)
            {
                self.eraseText();
                self.caretPosition--;
                self.cursorVisible = true;
                self.eraseText();
            }
        }
        else if (keyCode == KeyEvent.VK_RIGHT)
        {
            if (self.caretPosition != self.text.getText().length())
            {
                self.eraseText();
                self.caretPosition++;
                self.cursorVisible = true;
                self.eraseText();
            }
        }
    }

    public void keyReleased(final KeyEvent evt)
    {
    }

    public void mouseClicked(final MouseEvent evt)
    {
        // Only a left click with no modifier keys passes, because the modifiers must equal
        // BUTTON1_MASK exactly.
        if (evt.getModifiers() != InputEvent.BUTTON1_MASK)
        {
            return;
        }

        final TextTool$MyLayerGroupSubtool self;
        // A click while editing commits the current text rather than starting another one.
        if ((self = subtool).text != null)
        {
            self.finishEdit(true);
            final TextTool dt;
            if ((dt = self.owner).nextTool != null)
            {
                dt.getChartSpace().setChartTool(dt.nextTool);
            }
            return;
        }
        self.text = new Text();
        self.text.setTool(subtool.owner);
        self.layer = self.layerGroup.getTopLayer();

        if (self.layer == null)
        {
            return;
        }

        final DateTime time = new DateTime();
        // The click x is turned into a time, which becomes the anchor time of the new text.
        self.layer.stepToX(evt.getX(), time);

        // The anchor is placed half a line height above the click.
        final double val = self.layer.getYCoordinate(
                            evt.getY() - self.text.getHalfLineHeight(self.layer.getLayerGroup().getRealPanel()));
        self.text.getControlPoints()[0].setDateTimeAndValue(time, val);
        self.layerGroup.refresh();
        self.cursorVisible = true;
        self.eraseText();
        // The caret blinks every 500 ms until finishEdit removes this listener.
        TextTool.blinkTimer.addListener(self.timerListener, 500L);
    }

    public void mousePressed(final MouseEvent evt)
    {
    }

    public void mouseDragged(final MouseEvent evt)
    {
    }

    public void mouseReleased(final MouseEvent evt)
    {
    }

    public void mouseEntered(final MouseEvent evt)
    {
    }

    public void mouseExited(final MouseEvent evt)
    {
    }

    public void mouseMoved(final MouseEvent evt)
    {
    }
}
