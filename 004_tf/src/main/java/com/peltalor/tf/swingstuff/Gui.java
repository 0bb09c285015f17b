/*
 * Wraps a JPanel with no layout manager: set places each component at absolute bounds. Any
 * negative x, y, width or height is recorded as a client property on the component. A resize
 * listener on the panel uses those values to recompute bounds from the panel's current size,
 * anchoring the component to the right or bottom edge. set also applies uniform borders to text
 * fields, combo boxes, buttons and scroll panes before adding them. head and description build
 * read-only styled text components for callers to place with set, and error/info forward to
 * MessageBox with the panel as dialog parent.
 */
package com.peltalor.tf.swingstuff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * Absolute-positioning helper: components are placed at fixed coordinates, and negative
 * coordinates or sizes are measured from the right/bottom side of the panel.
 *
 */
public final class Gui{
    /**
     * Client-property keys. Each one holds the original negative value passed to set, so every
     * resize recomputes from that value rather than from the previous result.
     */
    private static final Object NEGATIVE_WIDTH = "negative::width";
    private static final Object NEGATIVE_HEIGHT = "negative::height";
    private static final Object NEGATIVE_X = "negative::X";
    private static final Object NEGATIVE_Y = "negative::Y";

    private static final Color HEAD_BACK = new Color(0.7f, 0.8f, 0.8f);
    private static final Color HEAD_FORE = Color.white;

    private static final Color DESCRIPTION_BACK = new Color(1f, 1f, 0.9f);
    private static final Color DESCRIPTION_FORE = Color.black;
    private static final Border DESCRIPTION_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray), BorderFactory.createEmptyBorder(2,2,2,2));

    /**
     * With a null layout the panel never moves its children itself; only set and the resize
     * listener change their bounds.
     */
    public final JPanel panel = new JPanel(null);
    public static final Color NON_EDIT_BKG = new Color(1,1,0.85f);

    /** Initializes the component. */
    public Gui(){
        // make the panel resizable
        this.panel.setMinimumSize(new Dimension(0,0));
        
        // manual positions are NEGATIVE if the component must be aligned to the bottom/right side.
        //
        // This listener is responsible for re-calculating the position of any 'negative' component, when this panel gets resized.
        this.panel.addComponentListener(new ComponentListener(){
            public void componentHidden(ComponentEvent e){}
            public void componentShown(ComponentEvent e){}
            public void componentMoved(ComponentEvent e){}
            // Only children carrying at least one negative marker are touched; children placed
            // with non-negative values keep their bounds.
            public void componentResized(ComponentEvent e){
                boolean hasAnyChildResized = false;
                // Only the panel's width and height are used, because child coordinates are
                // relative to the panel.
                Rectangle rp = Gui.this.panel.getBounds();
                int count = Gui.this.panel.getComponentCount();
                for (int i=0;i<count;i++){
                    // Every child must be a JComponent; set only accepts JComponent, so children
                    // added through it meet this.
                    JComponent child = (JComponent) Gui.this.panel.getComponent(i);
                    Integer negWidth = (Integer)child.getClientProperty(NEGATIVE_WIDTH);
                    Integer negHeight = (Integer)child.getClientProperty(NEGATIVE_HEIGHT);
                    Integer negX = (Integer)child.getClientProperty(NEGATIVE_X);
                    Integer negY = (Integer)child.getClientProperty(NEGATIVE_Y);
                    if (negWidth != null  || negHeight != null || negX != null || negY != null){
                        Rectangle r = new Rectangle(child.getBounds());
                        // Width and height are computed from r.x and r.y before the lines below
                        // move them. Example: panel width 500, x 100, stored width -10 gives 500 -
                        // 10 - 100 = 390, so the right edge sits at 490.
                        if (negWidth != null)
                            r.width = rp.width+negWidth.intValue()-r.x;

                        if (negHeight != null)
                            r.height = rp.height+negHeight.intValue()-r.y;

                        // A negative x is an offset from the right edge; with -140 on a 500-wide
                        // panel the child moves to x = 360.
                        if (negX != null)
                            r.x = rp.width+negX.intValue();

                        if (negY != null)
                            r.y = rp.height+negY.intValue();

                        child.setBounds(r);
                        hasAnyChildResized = true;
                    }
                }
                // Revalidate and repaint run only when something moved, which avoids extra layout
                // passes for panels with only fixed-position children.
                if (hasAnyChildResized){
                    Gui.this.panel.revalidate();
                    Gui.this.panel.repaint();
                }

            }
        });
    }

    /** Create a simple label, and attaches it on this panel, using the specified attributes.
     * But first it also customizes it. */
    public JComponent set(String labelTxt,int x, int y, int width, int height){
        // The label goes through the same path as any component, so negative values anchor it too.
        return this.set(new JLabel(labelTxt), x,y,width,height);
    }

    /** Attaches the specified component on this panel, using the specified attributes.
     * But first it also customizes it. */
    public JComponent set(JComponent comp,int x, int y, int width, int height){
        // Borders are applied before the component is added and positioned.
        customizing(comp);
        this.panel.add(comp);
        // The raw values, negatives included, are applied as given; the anchored bounds are set by
        // the panel's next resize event.
        comp.setBounds(x,y,width,height);
        // Only values below zero are anchored; zero stays a fixed position or size of 0.
        if (width < 0){
            comp.putClientProperty(NEGATIVE_WIDTH, new Integer(width));
        }
        if (height < 0){
            comp.putClientProperty(NEGATIVE_HEIGHT, new Integer(height));
        }
        if (x < 0){
            comp.putClientProperty(NEGATIVE_X, new Integer(x));
        }
        if (y < 0){
            comp.putClientProperty(NEGATIVE_Y, new Integer(y));
        }
        return comp;
    }

    /**
     * Calculates the 'Header' components with the specified settings.
     *
     */
    public JTextField head (String text) {
        // The returned field is not added to the panel; the caller places it with set.
        JTextField txtHeader = new JTextField(text);
        txtHeader.setFont(new Font("Times",Font.BOLD,11));
        txtHeader.setForeground(HEAD_FORE);
        txtHeader.setBackground(HEAD_BACK);
        txtHeader.setBorder(BorderFactory.createLineBorder(Color.black));
        txtHeader.setEditable(false);
        return txtHeader;
    }
    
    /**
     * Calculates the 'Description' components with the specified settings.
     *
     */
    public JTextArea description (String multitext) {
        JTextArea ta = new JTextArea(multitext);
        // Uses a fresh label's font so the description text matches labels rather than the text
        // area's default font.
        ta.setFont(new JLabel().getFont());
        ta.setBackground(DESCRIPTION_BACK);
        ta.setForeground(DESCRIPTION_FORE);
        ta.setBorder(DESCRIPTION_BORDER);
        ta.setEditable(false);
        return ta;
    }

    /** Set additional customizations. */
    private static void customizing(JComponent component){
        if (component instanceof JTextField){
            // Dark gray line with 1 px of left padding so text does not touch the border.
            component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray), BorderFactory.createEmptyBorder(0,1,0,0)));
        }

        if (component instanceof JComboBox){
            component.setBorder(BorderFactory.createLineBorder(Color.darkGray));
            ((JComponent)component.getComponent(0)).setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        }

        if (component instanceof JButton){
            JButton btn = (JButton)component;
            btn.setFocusPainted(false);
        }
        
        if (component instanceof JScrollPane){
            component.setBorder(BorderFactory.createLineBorder(Color.darkGray));
        }
    }

    /** Convenience method: Shows an error message dialog. */
    public void error(String message) {
        // With null details, MessageBox shows a plain error dialog without the double-click label.
        this.error(message, null);
    }

    /** Show an error message dialog.
     * If the argument 'hiddenDetails' exists then the dialog is decorated with a clickable label. */
    public void error (String message, Object hiddenDetails) {
        // The panel is the dialog parent, so the dialog is placed relative to this panel's window.
        MessageBox.error(this.panel, message, hiddenDetails);
    }

    /** Show an info message dialog. */
    public void info (String message) {
        MessageBox.info(this.panel, message);
    }

    /** Test */
    public static void main(String[] args) throws Exception{
        // Demo: a label column on the left and text fields stretching to 10 px from the right
        // edge.
        final Gui GUI = new Gui();
        GUI.set("name",10,10,200,18);
        GUI.set(new JTextField(),100,10,-10,18);
        GUI.set(new JTextField(),100,30,-10,18);
        GUI.set(new JTextField(),100,50,-10,18);
        GUI.set(new JTextField(),100,70,-10,18);
        // Width -150 ends this field 150 px from the right, leaving room for the label anchored at
        // x -140 on the same row.
        GUI.set(new JTextField(),100,90,-150,18);
        GUI.set("right Label",-140,90,-10,18);
        GUI.set("surname",10,120,200,18);
        // The scroll pane stretches to 10 px from the right and 50 px from the bottom.
        GUI.set(new JScrollPane(new JTextArea()),120,120,-10,-50);
        // y -20 keeps this 18 px high label 20 px above the bottom edge at any panel height.
        GUI.set("bottom label",10,-20,200,18);

        final JInternalFrame jif = new JInternalFrame("xxxx",true,true,true,true);
        jif.setSize(500,500);
        // The panel is the right side of a split pane, so dragging the divider or resizing the
        // internal frame triggers the resize listener.
        jif.getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JPanel(), GUI.panel));
        jif.setVisible(true);

        JDesktopPane dp = new JDesktopPane();
        dp.add(jif);
        // setSelected can throw PropertyVetoException, which main passes on through its throws
        // clause.
        jif.setSelected(true);

        JFrame fm = new JFrame();
        fm.getContentPane().setLayout(new BorderLayout());
        fm.getContentPane().add(dp);
        fm.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        fm.setSize(500,500);
        fm.setVisible(true);
    }
    
}
