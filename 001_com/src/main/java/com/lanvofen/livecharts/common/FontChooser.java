/*
 * Panel with a font family combo box, a size combo box and optional bold and italic check boxes
 * laid out left to right, converting between these controls and a Font. setFontValue pushes a font
 * into the controls, and getFontValue builds a new Font from their current state. The constructors
 * chain down to the one that builds the controls, then optionally apply an initial font.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

//
// Font chooser with family, size, bold and italic controls.
//
public final class FontChooser
    extends LCPanel
{
    /**
     * Sizes used when no list is passed to a constructor.
     */
    private static Integer defaultFontSizes[] = // Default font size
        {
            8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36
        };

    /**
     * Shorter public size list, up to 16 points; no constructor here uses it as a default.
     */
    public static final Integer fontSizes[] =
        {
            8, 9, 10, 11, 12, 14, 16
        };

    private LCComboBox fontFamilyBox;
    private LCComboBox sizeBox;
    private LCCheckBox boldBox;
    private LCCheckBox italicBox;

    public FontChooser(Font font)
    {
        this(font, true, true);
    }

    public FontChooser()
    {
        this(true, true);
    }

    public FontChooser(Font font, boolean showBold, boolean showItalic, Integer[] fontSizes)
    {
        this(showBold, showItalic, fontSizes);

        setFontValue(font);
    }

    public FontChooser(Font font, boolean showBold, boolean showItalic)
    {
        this(showBold, showItalic);

        setFontValue(font);
    }

    public FontChooser(boolean showBold, boolean showItalic)
    {
        this(showBold, showItalic, defaultFontSizes);
    }

    public FontChooser(boolean showBold, boolean showItalic, Integer[] fontSizes)
    {
        super();

        setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));

        // Setup font family combobox.
        fontFamilyBox = new LCComboBox(GuiUtil.fontFamilyNames);
        fontFamilyBox.setSetCellFontBasedOnName(true);
        fontFamilyBox.setMaximumRowCount(12);

        // Setup font sizes combobox.
        sizeBox = new LCComboBox(fontSizes);

        // Get request text from LanguageManager.
        LanguageManager languageManager = LanguageManager.getInstance();

        // Bold checkbox.
        boldBox = new LCCheckBox(languageManager.getText("common.bold"));
        boldBox.setFont(boldBox.getFont().deriveFont(Font.BOLD));

        // Italic checkbox.
        italicBox = new LCCheckBox(languageManager.getText("common.italic"));
        italicBox.setFont(italicBox.getFont().deriveFont(Font.ITALIC));

        // Add controls in the order they appear in the font chooser.
        add(fontFamilyBox);
        add(sizeBox);

        // The bold and italic boxes are always created even when not added, so getFontValue and
        // setFontValue still read and write them while hidden.
        if (showBold) {
            add(boldBox);
        }

        if (showItalic) {
            add(italicBox);
        }

        // Resize font family combobox.
        fontFamilyBox.setPreferredSize(new Dimension(120, fontFamilyBox.getPreferredSize().height));
    }

    public Font getFontValue()
    {
        // The size combo holds Integer items, so its selection is unboxed straight to the point
        // size.
        String f = fontFamilyBox.getSelectedItem().toString();
        int size = (Integer) sizeBox.getSelectedItem();
        int style = Font.PLAIN;

        // Style flags are OR-ed onto PLAIN, so ticking both boxes gives BOLD | ITALIC.
        if (boldBox.isSelected()) {
            style |= Font.BOLD;
        }

        if (italicBox.isSelected()) {
            style |= Font.ITALIC;
        }

        return new Font(f, style, size);
    }

    public void setFontValue(Font font)
    {
        // A null font leaves every control unchanged.
        if (font != null) {
            fontFamilyBox.setSelectedItem(font.getName());
            // The int size is autoboxed to Integer so it can match the Integer items by equals.
            sizeBox.setSelectedItem(font.getSize());
            boldBox.setSelected(font.isBold());
            italicBox.setSelected(font.isItalic());
        }
    }

    public void setWidth(int w)
    {
        // Reaches a target panel width by resizing only the family combo: the gap between the
        // current preferred width and w is taken off the combo, with a floor of 80. Example:
        // preferred 300, w 250 and combo 120 give 120 - 50 = 70, which is raised to 80.
        Dimension current = getPreferredSize();
        int delta = current.width - w;
        int combo = fontFamilyBox.getPreferredSize().width;

        int newWidth = combo - delta;
        if (newWidth < 80) {
            newWidth = 80;
        }

        fontFamilyBox.setPreferredSize(new Dimension(newWidth, fontFamilyBox.getHeight()));
    }

    @Override
    public void setEnabled(boolean b)
    {
        // Passes the state to each control, since disabling a Swing container does not disable its
        // children.
        super.setEnabled(b);
        fontFamilyBox.setEnabled(b);
        sizeBox.setEnabled(b);
        boldBox.setEnabled(b);
        italicBox.setEnabled(b);
    }
}
