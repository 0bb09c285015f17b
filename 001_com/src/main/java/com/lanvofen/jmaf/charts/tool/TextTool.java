/*
 * Lets the user create or edit a text annotation on a chart by clicking in a layer group and
 * typing. The tool keeps one subtool per layer group. Each subtool registers as mouse, motion and
 * key listener on its group, and holds the text being edited, its layer and a caret position.
 * While editing, a subtool also subscribes to a blink timer shared by all subtools. A click on an
 * empty spot makes a new text at the clicked time and value, and a preset text is lifted off its
 * layer by the subtool of the group that holds it. Enter or a click posts the text and Escape
 * cancels; any of these can hand control to a configured next tool.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.annotation.Text;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

public final class TextTool extends StandardToolBase {

    /**
     * Cursor given to each layer group when its subtool is created; setCusorToUse also pushes a
     * new one to every current layer group.
     */
    private Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

    /**
     * Tool the chart space switches to after an edit ends by Enter, Escape or a click; null keeps
     * this tool in place.
     */
    ChartTool nextTool = null;
    // drives the caret blinking of the text being edited
    static final SynchronizedTimer blinkTimer = new SynchronizedTimer(500L, 1);
    /**
     * Preset annotation to edit instead of creating a new one; subtools read it when built, and
     * finishEdit compares against it to choose between reverting and disposing.
     */
    Text text;

    public TextTool(String toolName) {
        super();
        setName(toolName);
        setIcon(ResourceManager.textStateIcon);
        setSelectedIcon(ResourceManager.textDarkIcon);
    }


    /**
     * Starts the tool on an existing text, which a subtool created later picks up if the text lies
     * in that subtool's layer group.
     */
    public TextTool(String toolName, Text text) {
        this(toolName);
        this.text = text;
    }


    /**
     * Returns false unconditionally, whether or not a text is being edited.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    // ==========================
    // === Graphics related ===
    // ==========================

    @Override
    protected ArrayUtil createLayerGroupTool(LayerGroup layerGroup) {
        // The cursor is set before the subtool is built, so the group shows it as soon as the tool
        // takes the group over.
        layerGroup.setCursor(cursor);
        return new MyLayerGroupSubtool(this, layerGroup);
    }


    @Override
    public void paintLayerGroup(LayerGroup layerGroup, Graphics g) {
        // The cast relies on every subtool of this tool coming from createLayerGroupTool above.
        MyLayerGroupSubtool subtool = (MyLayerGroupSubtool) findLayerGroupTool(layerGroup);

        // Only a group with a text under edit gets extra painting: the annotation itself, then the
        // caret over it.
        if (subtool.text != null) {
            if (Debug.assertsEnabled) {
                Debug.assertTrue(subtool.layer != null);
                Debug.assertTrue(subtool.text != null);
            }

            subtool.layer.drawAnnotation(subtool.text, g);
            subtool.drawText(g);
        }
    }

    @Override
    public void detach(ChartSpace cs) {
        super.detach(cs);
        // Clears the preset text, so subtools built after this no longer treat that annotation as
        // the one to edit.
        text = null;
    }

    // =====================
    // === Configuration ===
    // =====================

    public void setCusorToUse(Cursor cursor) {
        // Stores the cursor for groups whose subtools are created later, then applies it to every
        // layer group already in the chart space, so a chart space must be attached when this is
        // called.
        this.cursor = cursor;

        ChartSpace cs = getChartSpace();
        Enumeration en = cs.getLayerGroups();

        while (en.hasMoreElements()) {
            LayerGroup lg = (LayerGroup) en.nextElement();
            lg.setCursor(cursor);
        }
    }

    public void setNextTool(ChartTool tool) {
        nextTool = tool;
    }

    public void setText(Text text) {
        if (Debug.parametersChecked) {
            // The null check runs only when parameter checking is enabled.
            Debug.requireTrue(text != null);
        }

        // Affects subtools built from now on, and the revert-or-dispose choice in finishEdit of
        // existing ones.
        this.text = text;
    }

    /**
     * This class represents tool related to one layer group.
     */
    static final class MyLayerGroupSubtool extends ArrayUtil
    {
        /**
         * Text under edit in this group, or null when idle; each key handler and the click handler
         * test it first.
         */
        Text text;
        LayerGroup layerGroup;
        /**
         * Layer that holds the text or will receive it; set together with text and cleared in
         * finishEdit.
         */
        Layer layer;
        private MyInputListener inputListener =
            new MyInputListener(this);

        MyTimerListener timerListener =
            new MyTimerListener(this);

        /**
         * Index in the text string where the next typed character goes; the key handlers keep it
         * between 0 and the text length.
         */
        int caretPosition = 0;
        /**
         * Whether the caret is drawn now; the timer flips it, and each edit forces it on so the
         * caret shows right after a keystroke.
         */
        boolean cursorVisible = false;

        /**
         * String of an existing annotation when editing began, put back if the edit is cancelled.
         */
        private String originalText;
        final TextTool owner;

        //
        // === Constructors etc. ===
        //
        public MyLayerGroupSubtool(final TextTool _dt, final LayerGroup layerGroup)
        {
            super(layerGroup);
            owner = _dt;

            if (Debug.assertsEnabled)
            {
                Debug.assertTrue(layerGroup != null);
            }

            this.layerGroup = layerGroup;
            // Listens for the group's mouse, motion and key events; refresh removes the same three
            // listeners.
            this.layerGroup.addMouseListener(inputListener);
            this.layerGroup.addMouseMotionListener(inputListener);
            this.layerGroup.addKeyListener(inputListener);

            final TextTool dt;
            // A preset text is taken only if it already lies on a layer of this very group;
            // subtools of other groups stay idle until clicked.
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

            // Editing an existing text: it is taken off its layer while it changes, and the caret
            // starts at the end, e.g. position 5 for "Hello".
            if (text != null)
            {
                layer = text.getLayer();
                this.layerGroup.refresh();
                layer.removeLayerObject(text, true);
                cursorVisible = true;
                eraseText();
                originalText = text.getText();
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
            // Unhooks from the group and, if an edit is still open, ends it with outcome false,
            // which reverts a preset text or disposes a new one.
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
            // Runs while layer and text are still set, since eraseText draws through both.
            eraseText();  // clear annotation

            boolean post = outcome;

            // An empty string is never posted; for example, Enter on a new text with nothing typed
            // disposes it.
            if (text.getText().length() == 0)
            {
                post = false;
            }

            if (post)
            {
                // Posting puts the text back on its layer and makes it the chart's selection.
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

            // Returns the subtool to idle so input handlers ignore keys until the next click;
            // cursorVisible keeps its last value.
            TextTool.blinkTimer.removeListener(timerListener);
            text = null;
            layer = null;
            caretPosition = 0;
        }

        void eraseText()
        {
            // Has layer.paintAnnotation paint the text, then adds the caret; key handlers call
            // this once before and once after each change.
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
            // Draws on a Graphics taken from the layer only while the caret is visible, and
            // disposes that Graphics since it was obtained here.
            if (cursorVisible)
            {
                final Graphics g = layer.getGraphics();
                drawText(g);
                g.dispose();
            }
        }

        void drawText(final Graphics g)
        {
            if (cursorVisible)
            {
                // The Text draws its own caret from the index and the layer's background colour.
                text.drawCursor(caretPosition, g, layer, layer, layer, layer.getBackground());
            }
        }

        /**
         * Handles keyboard and mouse input for one layer group subtool.
         */
        static final class MyInputListener implements KeyListener, MouseListener, MouseMotionListener
        {
            private MyLayerGroupSubtool subtool;

            MyInputListener(final MyLayerGroupSubtool subtool)
            {
                this.subtool = subtool;
            }

            public void keyTyped(final KeyEvent evt)
            {
                final MyLayerGroupSubtool self = subtool;
                if (self.text == null)
                {
                    return;  // this tool has no working text at the moment
                }
                final char keyChar;

                // Enter commits the current text, which is then posted unless empty.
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
                // Control and ignorable characters are never inserted; of these, only backspace
                // and Escape have an effect.
                if (Character.isIdentifierIgnorable(keyChar) || Character.isISOControl(keyChar))
                {
                    if (keyChar == '\b')
                    {
                        // backspace pressed
                        if (self.caretPosition != 0)
                        {
                            // Deletes the character left of the caret: "abc" with caret 2 becomes
                            // "ac" with caret 1.
                            self.eraseText();
                            final String text = self.text.getText();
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
                    // Inserts at the caret: "ac" with caret 1 and key 'b' becomes "abc" with caret
                    // 2.
                    self.eraseText();
                    final String text = self.text.getText();
                    final String newText =
                        text.substring(0, self.caretPosition) + keyChar +
                        text.substring(self.caretPosition);
                    self.text.setText(newText);
                    self.caretPosition++;
                    self.cursorVisible = true;
                    self.eraseText();
                }
            }

            public void keyPressed(final KeyEvent evt)
            {
                final MyLayerGroupSubtool self = subtool;
                if (self.text == null)
                {
                    return;  // this tool has no working annotation at the moment
                }
                final int keyCode;

                // Arrow keys come through keyPressed because they type no character; each moves
                // the caret one step within 0 to the text length.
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
                // The modifiers must equal BUTTON1_MASK exactly, so a left click with Shift or
                // Ctrl held is ignored.
                if (evt.getModifiers() != InputEvent.BUTTON1_MASK)
                {
                    return;
                }

                final MyLayerGroupSubtool self;
                // A click while editing commits the current text instead of starting a new one,
                // and its position is not used.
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
                // New texts go on the group's top layer; a group without one ignores the click.
                self.layer = self.layerGroup.getTopLayer();

                if (self.layer == null)
                {
                    return;
                }
                self.text = new Text();
                self.text.setTool(subtool.owner);

                final DateTime time = new DateTime();
                // stepToX writes the time for the clicked x into the DateTime, which then becomes
                // the control point's time.
                self.layer.stepToX(evt.getX(), time);

                // The value is read half a line height above the click, so the control point is
                // offset from the pointer by that much.
                final double val = self.layer.getValueAtY(
                                    evt.getY() - self.text.getHalfLineHeight(self.layer.getLayerGroup().getRealPanel()));
                self.text.getControlPoints()[0].setDateTimeAndValue(time, val);
                self.layerGroup.refresh();
                self.cursorVisible = true;
                self.eraseText();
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

        static final class MyTimerListener implements SynchronizedTimerListener
        {
            private MyLayerGroupSubtool subtool;

            MyTimerListener(final MyLayerGroupSubtool _subtool)
            {
                subtool = _subtool;
            }

            public void onTimerTick()
            {
                if (Debug.assertsEnabled)
                {
                    Debug.assertTrue(subtool.text != null);
                }

                // redraw does nothing while cursorVisible is false, so exactly one of these two
                // calls draws, once before the flip and once after.
                subtool.redraw();
                subtool.cursorVisible = !subtool.cursorVisible;
                subtool.redraw();
            }
        }
    }
}
