/*
 * Custom painting and sizing for menus, plus a command whose execute opens the VWAP calculator
 * dialog. paintMenuItem draws a whole item from colours in LCProperties: highlight, check mark,
 * icon, text with mnemonic underline, submenu arrow and accelerator. getMenuItemPreferredSize uses
 * the same control font and the same 20-pixel offsets, so the painted parts fit. setPopupMenuLook
 * gives pop-ups a one-pixel border and a gradient UI, and initMnemonic takes the mnemonic from an
 * underscore in the item text.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.GradientPopupMenuUI;
import com.lanvofen.livecharts.common.CheckboxMenuItem;
import com.lanvofen.livecharts.common.RadioMenuItem;
import com.lanvofen.livecharts.dialogs.VWAPCalculatorDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Opens the VWAP calculator dialog; also holds menu painting helpers.
 */
public class MenuLook implements Command
{
    /**
     * The applet argument is not kept, since execute needs no state.
     */
    MenuLook(MonsoonApplet applet)
    {
    }

    public final void execute()
    {
        VWAPCalculatorDialog.showDialog();
    }

    public MenuLook()
    {
    }

    /**
     * Paints a menu item.
     *
     * @param g graphics
     * @param item menu item
     * @param addSubmenuArrow TRUE if to add a submenu arrow
     */
    public static void paintMenuItem(Graphics g, JMenuItem item, boolean addSubmenuArrow)
    {
        // The cast assumes a Graphics2D, which the gradient fill and text antialiasing below need.
        Graphics2D g2 = (Graphics2D) g;
        GuiUtil.setActiveTextAntialiasing(g2);
        LCProperties lcProperties = LCProperties.getInstance();

        // fill background
        int itemWidth = item.getWidth();
        int itemHeight = item.getHeight();
        // Integer half of the item height, shared by the text baseline and the submenu arrow; a
        // 20-pixel item gives 10.
        int centerY = itemHeight / 2;
        ButtonModel bm = item.getModel();
        // A JMenu is highlighted while it is selected, and other items while they are armed.
        boolean selected = bm.isArmed() || (item instanceof JMenu && bm.isSelected());
        boolean enabled = item.isEnabled();
        // The plain background colour is never painted here. It only feeds the dark-background
        // test below.
        Color bgColor = lcProperties.getColor("MENU_BG_1");
        if (selected && enabled)
        {
            bgColor = lcProperties.getColor("MENU_SEL_ITEM_BG_1");
            Color bgColor2 = lcProperties.getColor("MENU_SEL_ITEM_BG_2");
            // Only selected enabled items are filled, inside a one-pixel edge; other items keep
            // the background already there.
            GradientPaint gradientPainter = new GradientPaint(0, 1, bgColor, 0, itemHeight - 3, bgColor2, false);
            g2.setPaint(gradientPainter);
            g2.fillRect(1, 1, itemWidth - 2, itemHeight - 2);
        }
        // For a highlighted item this tests the highlight colour, so icon choices follow what is
        // actually painted.
        boolean isMenuBgDark = GuiUtil.isDarkColor(bgColor);

        // draw icon
        Icon icon = null;
        Icon checkBoxIcon = null;
        // True for checkbox and radio items, whether or not they have an icon.
        boolean hasIcon = (item instanceof CheckboxMenuItem || item instanceof RadioMenuItem);
        // On a dark background the dark variant of the check mark is used.
        if (hasIcon && item.isSelected())
            checkBoxIcon = isMenuBgDark ? ResourceManager.menuCheckboxDarkIcon : ResourceManager.menuCheckboxIcon;
        Icon menuIcon = item.getIcon();
        if (menuIcon != null)
        {
            icon = menuIcon;
            // The selected icon serves as the variant for a dark background; without one, the
            // normal icon stays.
            if (isMenuBgDark)
            {
                Icon selectedIcon = item.getSelectedIcon();
                if (selectedIcon != null)
                    icon = selectedIcon;
            }
        }
        // Only a checkbox or radio item with its own icon needs both columns. Its icon moves to x
        // 25, and its text and accelerator shift right by 20.
        int itemIconOfs = hasIcon && icon != null ? 5 + 15 : 0;
        if (checkBoxIcon != null)
            checkBoxIcon.paintIcon(item, g, 5, (itemHeight - checkBoxIcon.getIconHeight()) / 2);
        if (icon != null)
            icon.paintIcon(item, g, itemIconOfs + 5, (itemHeight - icon.getIconHeight()) / 2);

        // draw text
        Color fgColor;
        // Disabled takes precedence over selected, so a disabled armed item still uses the
        // disabled colour.
        if (!enabled)
            fgColor = lcProperties.getColor("MENU_DIS_ITEM_FG");
        else if (selected)
            fgColor = lcProperties.getColor("MENU_SEL_ITEM_FG");
        else
            fgColor = lcProperties.getColor("MENU_ITEM_FG");
        g2.setColor(fgColor);

        String text = item.getText();
        // The first underscore marks the mnemonic and is removed before drawing. "_File" is drawn
        // as "File" with index 0 underlined.
        int mnemIdx = text.indexOf('_');
        if (mnemIdx != -1)
            text = text.substring(0, mnemIdx) + text.substring(mnemIdx + 1);

        // The metrics come from the control font, the same one getMenuItemPreferredSize measures
        // with, so the painted text positions match the computed size.
        FontMetrics fm = item.getFontMetrics(GuiUtil.getControlFont());
        int charHeight = fm.getHeight();
        // Places the baseline so the text is vertically centred.
        int textY = centerY + charHeight / 2 - fm.getDescent();

        // The text starts 24 pixels in, past the check-mark or icon column.
        g2.drawString(text, itemIconOfs + 24, textY);

        // without an underscore in the text use the item's mnemonic index
        if(mnemIdx == -1)
            mnemIdx = item.getDisplayedMnemonicIndex();

        // draw mnemonic char
        if(mnemIdx >=0 && mnemIdx < text.length())
        {
            // The underline starts after the width of the text before the mnemonic, one pixel
            // below the baseline. For "File" with index 0 it starts at the text's x and spans the
            // width of "F". When the text has no underscore, the item's own displayed mnemonic
            // index is used against the unmodified text.
            int toUnderlineX = itemIconOfs + 24 + fm.stringWidth(text.substring(0, mnemIdx));
            g.drawLine(toUnderlineX, textY + 1, toUnderlineX + fm.charWidth(
                    text.charAt(mnemIdx)) - 1, textY + 1);
        }

        // draw submenu arrow
        if(addSubmenuArrow)
        {
            // Columns of heights 7, 5, 3 and 1 form a right-pointing arrow 9 to 12 pixels from the
            // right edge.
            g2.drawLine(itemWidth - 12, centerY - 3, itemWidth - 12, centerY + 3);
            g2.drawLine(itemWidth - 11, centerY - 2, itemWidth - 11, centerY + 2);
            g2.drawLine(itemWidth - 10, centerY - 1, itemWidth - 10, centerY + 1);
            g2.drawLine(itemWidth - 9, centerY, itemWidth - 9, centerY);
        }

        // draw accelerator
        if (!selected)
            g2.setColor(lcProperties.getColor("MENU_DIS_ITEM_FG"));
        // The colour set just above dims the accelerator of unselected items. Selected items keep
        // the selected foreground.
        String accel = CommonUtils.keyStrokeText(item.getAccelerator());
        int accelWidth = SwingUtilities.computeStringWidth(fm, accel);
        // Right-aligned 20 pixels from the edge, then shifted right by itemIconOfs.
        g2.drawString(accel, item.getWidth() - 20 - accelWidth + itemIconOfs, textY);
    }

    /**
     * Returns the preferred size of a menu item.
     *
     * @param item menu item
     * @return the preferred size
     */
    public static Dimension getMenuItemPreferredSize(JMenuItem item)
    {
        // The same control font as paintMenuItem, so the measured widths match what is drawn.
        FontMetrics fm = item.getFontMetrics(GuiUtil.getControlFont());
        // Padding of 20 before the text, between text and accelerator, and after. Text 60 and
        // accelerator 40 give 160.
        int width = 20;
        width += SwingUtilities.computeStringWidth(fm, item.getText()); // text width
        width += 20;
        width += SwingUtilities.computeStringWidth(fm, CommonUtils.keyStrokeText(
                item.getAccelerator())); // accelerator
        width += 20;

        Container parent = item.getParent();
        boolean hasIcon = (item instanceof CheckboxMenuItem || item instanceof RadioMenuItem);
        if (hasIcon && item.getIcon() != null)
            width += 20; // room for both check mark and icon
        // Widens to fill the parent minus 2, matching the one-pixel insets of the border set in
        // setPopupMenuLook. The height is always 20.
        if (parent != null && parent.getWidth() - 2 > width)
            width = parent.getWidth() - 2;
        return new Dimension(width, 20);
    }

    /**
     * Sets mnemonic for a menu item from its title.
     *
     * @param item menu item
     */
    public static void setMnemonicFromText(JMenuItem item)
    {
        String menuTitle = item.getText();
        int idx = menuTitle.indexOf('_');
        // Uses the character right after the first underscore.
        if (idx != -1)
            item.setMnemonic(menuTitle.charAt(idx + 1));
    }

    /**
     * Sets the look for the pop-up menu.
     *
     * @param menu pop up menu
     */
    public static void setPopupMenuLook(JPopupMenu menu)
    {
        // Heavyweight popups are not hidden behind heavyweight AWT components.
        menu.setLightWeightPopupEnabled(false);
        // One properties instance is captured for both the border and the popup UI.
        final LCProperties lookAndFeelApplet = LCProperties.getInstance();
        menu.setBorder(new Border() {
            public final void paintBorder(Component comp, Graphics g, int x, int y, int width, int height) {
                // The colour is looked up on each paint, so a changed property shows on the next
                // repaint.
                g.setColor(lookAndFeelApplet.getColor("MENU_BORDER_COLOR"));
                g.drawRect(0, 0, width - 1, height - 1);
            }

            public final Insets getBorderInsets(Component c) {
                // Insets of 1 on each side leave room for the rectangle that paintBorder draws.
                return new Insets(1, 1, 1, 1);
            }

            public final boolean isBorderOpaque() {
                // The border is not opaque, so Swing paints what lies beneath the parts it leaves
                // unpainted.
                return false;
            }
        });
        menu.setUI(new GradientPopupMenuUI(lookAndFeelApplet));
    }

    /**
     * Initializes mnemonic of a menu item.
     *
     * @param item menu item
     */
    public static void initMnemonic(JMenuItem item)
    {
        // Does exactly what setMnemonicFromText does.
        setMnemonicFromText(item);
    }
}
