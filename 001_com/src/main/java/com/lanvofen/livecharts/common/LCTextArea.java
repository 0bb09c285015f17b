/*
 * Word-wrapping text area whose colour getters read LCProperties on each call, so a theme change
 * shows on the next repaint. Mouse listeners toggle a hover flag that selects the hover
 * background, and focus changes repaint the component two levels up.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;

public class LCTextArea extends JTextArea {
    /**
     * Changed only while the area is enabled; read by getBackground.
     */
    boolean hovered = false;
    private boolean hoverColorEnabled = true;
    
    public LCTextArea() {
        init();
    }
    
    public LCTextArea(int rows, int columns) {
        super(rows, columns);
        init();
    }
    
    public LCTextArea(String text) {
        super(text);
        init();
    }
    
    public LCTextArea(String text, int rows, int columns) {
        super(text, rows, columns);
        init();
    }
    
    private void init() {
        setLineWrap(true);
        setWrapStyleWord(true);
        setFont(LCProperties.getInstance().getFont("DEFAULT_FONT"));
        
        addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                if (isEnabled()) {
                    hovered = true;
                    repaint();
                }
            }
            
            public final void mouseExited(MouseEvent e) {
                if (isEnabled()) {
                    hovered = false;
                    repaint();
                }
            }
        });
        
        addFocusListener(new FocusAdapter() {
            // Repaints the parent's parent so the region around the area, not just the area, is
            // redrawn; stops quietly if either level is missing.
            private void repaintAncestors() {
                Container parent = LCTextArea.this.getParent();
                if (parent != null) {
                    parent = parent.getParent();
                    if (parent != null)
                        parent.repaint();
                }
            }
            
            public final void focusGained(FocusEvent e) {
                repaintAncestors();
            }
            
            public final void focusLost(FocusEvent e) {
                repaintAncestors();
            }
        });
        
        GuiUtil.setEditorPopup(this);
    }
    
    /**
     * The hover colour needs both the hover flag and hoverColorEnabled; since the colour is looked
     * up per call, setBackground has no visible effect.
     */
    public Color getBackground() {
        return LCProperties.getInstance().getColor(hovered && hoverColorEnabled ? "UI_EDITOVER_BG" : "UI_EDIT_BG");
    }
    
    /**
     * Foreground, caret, disabled and selection colours are likewise read from the theme on every
     * call.
     */
    public Color getForeground() {
        return LCProperties.getInstance().getColor("UI_FG");
    }
    
    public Color getDisabledTextColor() {
        return LCProperties.getInstance().getColor("UI_DIS_FG");
    }
    
    public Color getCaretColor() {
        return LCProperties.getInstance().getColor("UI_FG");
    }
    
    public Color getSelectionColor() {
        return LCProperties.getInstance().getColor("UI_SELECT_BG");
    }
    
    public Color getSelectedTextColor() {
        return LCProperties.getInstance().getColor("UI_SELECT_FG");
    }
    
    /**
     * Should we enable highlighting when the mouse hovers over us?
     * @return boolean
     */
    public boolean isHoverColorEnabled() {
        return hoverColorEnabled;
    }
    
    /**
     * Set if we highlight on hovers
     * @param hoverColorEnabled boolean
     */
    public void setHoverColorEnabled(boolean hoverColorEnabled) {
        this.hoverColorEnabled = hoverColorEnabled;
    }
    
    
}
