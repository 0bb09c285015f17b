/*
 * Turns an LCLabel into a clickable link: a mouse listener tracks hover and runs the action on a
 * left click while the label is enabled. The hovered and selected flags drive painting, through
 * getForeground and the underline drawn in paintComponent. Each change of either flag repaints and
 * calls the listener's onAction, the same call that follows a run of the command.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.Command;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A label working as a link: hand cursor, underlined while the mouse is over it, and a click runs
 * its action. A selected label is shown in the emphasis colour (UI_EMPH_FG). The listener hears
 * of every change of look and of every action run.
 */
public class LCActionLabel extends LCLabel {

    /**
     * May be null; a click then only notifies the listener.
     */
    private final Command command;

    private LCActionLabelListener listener;

    /**
     * Changed only by the mouse listener; a disabled label still tracks it but draws no underline.
     */
    private boolean hovered = false;

    private boolean selected = false;

    public LCActionLabel(String text, Command command) {
        super(text);
        this.command = command;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                setHovered(true);
            }

            public final void mouseExited(MouseEvent e) {
                setHovered(false);
            }

            public final void mouseClicked(MouseEvent e) {
                // Only left clicks on an enabled label run the action; other buttons are ignored.
                if (isEnabled() && e.getButton() == MouseEvent.BUTTON1)
                    runAction();
            }
        });
    }

    public LCActionLabel(String text, final ActiveFieldResolver resolver) {
        // The resolver is executed anew on every click.
        this(text, new Command() {
            public final void execute() {
                resolver.execute();
            }
        });
    }

    public void setListener(LCActionLabelListener listener) {
        this.listener = listener;
    }

    private void changed() {
        repaint();
        if (listener != null)
            listener.onAction();
    }

    void setHovered(boolean hovered) {
        // Setting the same value again neither repaints nor notifies.
        if (this.hovered != hovered) {
            this.hovered = hovered;
            changed();
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            changed();
        }
    }

    /**
     * Runs the command, then tells the listener.
     */
    public void runAction() {
        if (command != null)
            command.execute();
        if (listener != null)
            listener.onAction();
    }

    public Color getForeground() {
        // Overriding the getter means every use of the foreground, for the text and for the
        // underline, takes the emphasis colour while selected.
        return selected ? LCProperties.getInstance().getColor("UI_EMPH_FG") : super.getForeground();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (hovered && isEnabled() && getText() != null) {
            FontMetrics fm = g.getFontMetrics(getFont());
            int x = getInsets().left;
            // Places the line just under the baseline of vertically centred text. Example: height
            // 20, ascent 12, descent 3 give (20 + 12 - 3) / 2 + 1 = 15.
            int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
            g.setColor(getForeground());
            // Runs from the left inset for the width of the text, so it lines up with text drawn
            // from the left edge.
            g.drawLine(x, y, x + fm.stringWidth(getText()) - 1, y);
        }
    }
}
