/*
 * Shows a line stroke definition as a width combo box and a dash-style combo box, and converts
 * between the two. setLineStrokeDef pushes a definition's width and dash values into the boxes,
 * and getStrokeDef reads the current selections back into a new LineStrokeDef.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.ui.LCLineStroke;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;

/**
 * LineStrokeDefPanel displays a line stroke defn as a line thickness / style
 * combo box.
 */
public final class LineStrokeDefPanel extends LCPanel
{
    private LineWidthComboBox widthComboBox = new LineWidthComboBox();
    private LineStyleComboBox styleComboBox = new LineStyleComboBox();

    /**
     * Ctors
     * @param def LineStrokeDef
     */
    public LineStrokeDefPanel(LineStrokeDef def)
    {
        // Zero gaps keep the two boxes flush, with only the rigid area below between them.
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if (def != null)
        {
            // With a null definition, both boxes keep their default selections.
            setLineStrokeDef(def);
        }
        add(widthComboBox);
        // Adds a 2-pixel horizontal spacer between the width and style boxes.
        add(Box.createRigidArea(new Dimension(2, 1)));
        add(styleComboBox);
    }

    /**
     * Sets the line stroke def
     * @param def LineStrokeDef
     */
    public void setLineStrokeDef(LineStrokeDef def)
    {
        widthComboBox.setSelectedItem(def.getWidth());

        int count = styleComboBox.getItemCount();
        for (int i = 0; i < count; ++i)
        {
            LCLineStroke lineStroke = (LCLineStroke) styleComboBox.getItemAt(i);
            float[] dashpattern = lineStroke.getDashArray();
            // Only two-entry dash arrays can match; for example, dashes 4 and 2 select the item
            // whose array is {4, 2}. With no match, the style selection is left unchanged.
            if (dashpattern.length == 2 && dashpattern[0] == def.getDash1() && 
                dashpattern[1] == def.getDash2())
            {
                styleComboBox.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Gets the line stroke def
     * @return LineStrokeDef
     */
    public LineStrokeDef getStrokeDef()
    {
        int lineWidth = ((Integer) widthComboBox.getSelectedItem()).intValue();

        LCLineStroke lineStroke = (LCLineStroke) styleComboBox.getSelectedItem();
        float[] dashPattern = lineStroke.getDashArray();
        // Missing entries fall back to 1 and 0, and the int casts drop fractions, so 2.5 becomes
        // 2.
        int dash1 = dashPattern.length > 0 ? (int) dashPattern[0] : 1;
        int dash2 = dashPattern.length > 1 ? (int) dashPattern[1] : 0;

        return new LineStrokeDef(lineWidth, dash1, dash2);
    }
}
