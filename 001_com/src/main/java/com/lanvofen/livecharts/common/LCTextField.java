/*
 * Single-line themed field whose colour getters depend on hover, error and print state. Mouse
 * listeners set a hover flag, focus changes repaint, and Enter calls the overridable
 * onEnterPressed. setError and clearError swap the tooltip for an error message and back, while
 * the background shifts for contrast if this field or an ErrorHighlightable parent has an error.
 * print raises a flag so the getters return print colours, white and black in printer-friendly
 * mode.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class LCTextField extends JTextField implements ErrorHighlightable, PrinterFriendlyComponent {
    boolean hovered = false;
    
    private boolean printing = false;
    private boolean printerFriendly = false;
    
    private String errorMessage = null;
    private String savedToolTipText = null;
    
    /**
     * When true, getPreferredSize takes its width from the current text instead of the column
     * count.
     */
    private boolean fitText = false;
    
    public LCTextField() {
        init();
    }
    
    public LCTextField(int controlWidth) {
        this(controlWidth, 0);
    }
    
    public LCTextField(int controlWidth, int maxChars) {
        super(controlWidth);
        init();
        
        // A positive limit installs a document that trims each insertion to the room left: limit 5
        // with 3 characters present keeps "ab" of "abcd". Zero or negative keeps the default
        // document.
        if (maxChars > 0) {
            PlainDocument doc = new PlainDocument() {
                public final void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                    if (getLength() + str.length() > maxChars)
                        str = str.substring(0, maxChars - getLength());
                    
                    super.insertString(offs, str, a);
                }
            };
            
            setDocument(doc);
        }
    }
    
    public LCTextField(String text) {
        super(text);
        init();
    }
    
    public LCTextField(String text, int controlWidth) {
        super(text, controlWidth);
        init();
    }
    
    public void setFitText(boolean fitText) {
        this.fitText = fitText;
    }
    
    private void init() {
        setBorder(new LCControlsBorder());
        
        addKeyListener(new KeyAdapter() {
            public final void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    onEnterPressed();
            }
        });
        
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
            public final void focusGained(FocusEvent e) {
                repaint();
            }
            
            public final void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }
    
    /**
     * Override me
     */
    public void onEnterPressed() {
    }
    
    /**
     * Height is always 16 whatever the font; with fitText the width is the text's pixel width plus
     * getInsets and the border's insets, otherwise the superclass width.
     */
    public Dimension getPreferredSize() {
        int prefWidth;
        if (fitText) {
            prefWidth = GuiUtil.getStringWidth(getFont(), getText());
            
            Insets insets = getInsets();
            if (insets != null)
                prefWidth += insets.left + insets.right;
            
            Border border = getBorder();
            if (border != null) {
                insets = border.getBorderInsets(this);
                if (insets != null)
                    prefWidth += insets.left + insets.right;
            }
        } else
            prefWidth = super.getPreferredSize().width;
        
        return new Dimension(prefWidth, 16);
    }
    
    /**
     * While printing, hover and error are ignored; otherwise an error here or on an
     * ErrorHighlightable parent passes the colour through adjustForContrast.
     */
    public Color getBackground() {
        if (printing) {
            if (printerFriendly)
                return PrintUtils.white;
            else
                return LCProperties.getInstance().getColor("UI_EDIT_BG");
        }
        
        Color colBack = LCProperties.getInstance().getColor(hovered ? "UI_EDITOVER_BG" : "UI_EDIT_BG");
        
        if (hasError() || (getParent() instanceof ErrorHighlightable && ((ErrorHighlightable) getParent()).hasError()))
            colBack = GuiUtil.adjustForContrast(colBack);
        
        return colBack;
    }
    
    public Color getForeground() {
        if (printing && printerFriendly)
            return PrintUtils.black;
        else
            return LCProperties.getInstance().getColor("UI_FG");
    }
    
    public Color getDisabledTextColor() {
        if (printing && printerFriendly)
            return PrintUtils.lightGray235;
        else
            return LCProperties.getInstance().getColor("UI_DIS_FG");
    }
    
    public Color getCaretColor() {
        return LCProperties.getInstance().getColor("UI_FG");
    }
    
    public Color getSelectionColor() {
        if (printing) {
            if (printerFriendly)
                return PrintUtils.black;
            else
                return LCProperties.getInstance().getColor("UI_EDIT_BG");
        } else
            return LCProperties.getInstance().getColor("UI_SELECT_BG");
    }
    
    public Color getSelectedTextColor() {
        if (printing) {
            if (printerFriendly)
                return PrintUtils.black;
            else
                return LCProperties.getInstance().getColor("UI_FG");
        } else
            return LCProperties.getInstance().getColor("UI_SELECT_FG");
    }
    
    public void setPrinterFriendly(boolean printerFriendly) {
        this.printerFriendly = printerFriendly;
    }
    
    public boolean isPrinterFriendly() {
        return printerFriendly;
    }
    
    /**
     * Cleared in finally so a failed print leaves no print colours on screen.
     */
    public void print(Graphics g) {
        printing = true;
        try {
            super.print(g);
        } finally {
            printing = false;
        }
    }
    
    /* ERROR HIGHLIGHTING */
    
    /**
     * Highlight this field as containing an error.
     *
     * @param message String
     */
    public void setError(String message) {
        // Keep the original tooltip when an error is already shown
        if (errorMessage == null)
            savedToolTipText = getToolTipText();
        errorMessage = message;
        
        // Calls super so the override does not divert the message into savedToolTipText. Tooltip
        // "Name" then setError("Required") shows "Required" and keeps "Name"; a second setError
        // still keeps "Name".
        super.setToolTipText(message);
        
        repaint();
    }
    
    /**
     * Does the field have an error?
     * @return boolean
     */
    final public boolean hasError() {
        return (errorMessage != null);
    }
    
    /**
     * Clear the error
     */
    final public void clearError() {
        errorMessage = null;
        // Restores the pre-error tooltip, or any text set through setToolTipText while the error
        // showed.
        super.setToolTipText(savedToolTipText);
        
        repaint();
    }
    
    /**
     * During an error, new text is only remembered and appears after clearError.
     */
    public void setToolTipText(String text) {
        if (errorMessage == null)
            super.setToolTipText(text);
        else
            savedToolTipText = text;
    }
    
    /**
     * Possibly override editor popup
     */
    public void setDocument(Document doc) {
        // Runs for every document change, including the length-limited document from the
        // constructor.
        super.setDocument(doc);
        
        GuiUtil.setEditorPopup(this);
    }
}
