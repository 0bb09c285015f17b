/*
 * Shows a value only if it belongs to a fixed set taken at construction, from a ListModel or a
 * string array. Anything else shows INVALID_TOKEN. The set is a snapshot, so later changes to the
 * ListModel are not seen.
 */
package org.raltatix.renderers;

import java.awt.Color;
import java.util.HashSet;

import javax.swing.JLabel;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import org.raltatix.core.ColumnRenderer;

public class EnumerationCellRenderer implements ColumnRenderer {
    private final HashSet set_;
    private final JLabel renderer_;

    public EnumerationCellRenderer(ListModel model) {
        set_ = new HashSet();
        for (int i = 0; i < model.getSize(); i++)
            set_.add(model.getElementAt(i));
        renderer_ = new JLabel();
        renderer_.setOpaque(true);
        // The ListModel constructor aligns left, while the array constructor aligns right.
        renderer_.setHorizontalAlignment(SwingConstants.LEFT);
    }

    public EnumerationCellRenderer(String[] array) {
        set_ = new HashSet();
        for (int i = 0; i < array.length; i++)
            set_.add(array[i]);
        renderer_ = new JLabel();
        renderer_.setOpaque(true);
        renderer_.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public JLabel render(String value) {
        renderer_.setBackground(Color.WHITE);
        // Lookup uses equals, so ListModel elements that are not Strings never match the String
        // value.
        renderer_.setText(set_.contains(value) ? value : INVALID_TOKEN);
        return renderer_;
    }
}
