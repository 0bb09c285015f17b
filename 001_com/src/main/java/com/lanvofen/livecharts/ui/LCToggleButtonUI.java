/*
 * Paints a toggle button flat and unbordered, filling and outlining it while it is pressed,
 * selected or hovered. Otherwise it restores an LCToggleButton's original foreground. Each
 * instance listens to its own button for enter and exit. A static field records the instance
 * entered most recently, and paint drops a stale hover flag on any other instance.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.common.LCToggleButton;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.plaf.basic.BasicButtonUI;

public class LCToggleButtonUI extends BasicButtonUI implements MouseListener {

    /**
     * Saved in installUI for the mouse handlers. Each instance therefore serves one button.
     */
    private JComponent component;
    private boolean pressed;
    private boolean selected;
    private boolean hovered;

    /**
     * Shared by all instances. It is set by mouseEntered and setMouseEntered(true), but
     * mouseExited leaves it unchanged.
     */
    private static LCToggleButtonUI hoveredButton = null;

    @Override
    public void installUI(final JComponent component) {
        this.component = component;
        super.installUI(component);
        component.addMouseListener(this);
        component.setBorder(null);
        component.setOpaque(false);
    }

    @Override
    public void uninstallUI(final JComponent component) {
        super.uninstallUI(component);
        component.removeMouseListener(this);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // Another button was entered later, so this one stops drawing as hovered.
        if (hovered && (hoveredButton != null) && (this != hoveredButton)) {
            hovered = false;
        }
        boolean mouseOver = hovered;
        final int width = c.getWidth();
        final int height = c.getHeight();
        final Graphics2D g2 = (Graphics2D) g;
        JToggleButton button = (JToggleButton) c;
        JToggleButton.ToggleButtonModel model = ((JToggleButton.ToggleButtonModel) button.getModel());
        // Cached from the model at paint time. The mouse handlers read these cached values, so
        // they reflect the last paint.
        pressed = model.isPressed();
        selected = model.isSelected();
        final LCProperties properties = LCProperties.getInstance();
        Color originalForeground;
        Color fg = button.getForeground();
        // The foreground is set only when it differs, because JComponent.setForeground repaints on
        // a change, and doing that on every paint would keep scheduling repaints.
        if (isPressedOrSelected() || mouseOver) {
            Color enabledForegroundColor = properties.getColor("UI_FG");
            if (!enabledForegroundColor.equals(fg)) {
                button.setForeground(enabledForegroundColor);
            }
            // Hover uses its own background. Pressed or selected without hover uses the edit
            // background, and both get the same border.
            g2.setColor(mouseOver ? properties.getColor("UI_EDITOVER_BG") : properties.getColor("UI_EDIT_BG"));
            g2.fillRect(0, 0, width, height);
            g2.setColor(properties.getColor("UI_EDITBORDER"));
            g2.drawRect(0, 0, width - 1, height - 1);
        } else {
            // A plain JToggleButton keeps whatever foreground it last had.
            if (button instanceof LCToggleButton) {
                originalForeground = ((LCToggleButton) button).getOriginalForeground();
                if (!originalForeground.equals(fg)) {
                    button.setForeground(originalForeground);
                }
            }
        }
        // The superclass draws the text and icon over the fill.
        super.paint(g, c);
    }

    private boolean isPressedOrSelected() {
        if (pressed || selected) {
            return true;
        }
        return false;
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mousePressed(MouseEvent e) {

    }

    public void mouseReleased(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {
        // Hover is ignored while the button is disabled or shows pressed or selected.
        if (component.isEnabled() && !isPressedOrSelected()) {
            hovered = true;
            hoveredButton = this;
            component.repaint();
        }
    }

    public void mouseExited(MouseEvent e) {
        if (component.isEnabled() && !isPressedOrSelected()) {
            hovered = false;
            component.repaint();
        }
    }

    /**
     * Sets hover without repainting. Passing false clears the shared field even when another
     * instance held it.
     */
    public void setMouseEntered(boolean over) {
        hovered = over;
        hoveredButton = over ? this : null;
    }
}
