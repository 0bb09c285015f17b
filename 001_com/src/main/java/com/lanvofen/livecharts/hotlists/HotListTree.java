/*
 * A single-selection Swing tree for the hotlist pad that passes each selection change to the pad's
 * tree button and shows the pad's menu on right-click. Colours and font come from session
 * properties through setProperties. updateAppearance then pushes them onto the tree, its parent,
 * the row height and the cell renderer. The renderer reapplies the colours on every cell, so
 * printing state is honoured per paint. setDownloading swaps in a one-node placeholder model while
 * data loads and clears the model afterwards.
 */
package com.lanvofen.livecharts.hotlists;

import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCTree;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class HotListTree
        extends LCTree
        implements TreeSelectionListener
{
    private static final com.lanvofen.util.i18n.LanguageManager languageManager = com.lanvofen.util.i18n.LanguageManager.getInstance();

    public HotListTree(final HotlistPad hotlistPad, LCSessionProperties sessionProperties)
    {
        super(2);
        this.hotlistPad = hotlistPad;
        // Runs before the custom renderer is installed below, so its updateAppearance styles
        // whatever renderer is current then; the call at the end repeats the styling once
        // HotlistTreeCellRenderer is in place. Either way the current renderer must be a
        // DefaultTreeCellRenderer because of the cast.
        setProperties(sessionProperties);
        setRootVisible(false);
        setShowsRootHandles(true);
        addTreeSelectionListener(this);
        addMouseListener(new MouseAdapter()
        {
            public final void mouseClicked(MouseEvent e)
            {
                int buttonClicked = e.getButton();
                TreePath path = getPathForLocation(e.getX(), e.getY());
                // isPopupTrigger is not true in a click event on every platform, so button 3 is
                // checked as well.
                if ((e.isPopupTrigger()) || (buttonClicked == MouseEvent.BUTTON3))
                {
                    // The row under the pointer is selected before populateMenu runs, so the pad
                    // sees it as the current selection; clicking empty space keeps the previous
                    // selection.
                    if (path != null) setSelectionPath(path);
                    LCPopupMenu popup = new LCPopupMenu();
                    hotlistPad.populateMenu(popup);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
                else if ((buttonClicked == MouseEvent.BUTTON1) && (path != null)) setSelectionPath(path);
            }
        });
        setCellRenderer(new HotlistTreeCellRenderer());
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

        // With single selection, the event path handed to valueChanged is the only changed path.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        updateAppearance();
    }

    /**
     * getPath returns the first path whose selection changed, which can also be a path that was
     * just deselected, for example when the model is replaced.
     */
    public final void valueChanged(TreeSelectionEvent event)
    {
        hotlistPad.getHotlistTreeButton().setActiveTreeNode((DefaultMutableTreeNode)event.getPath().getLastPathComponent());
    }

    public final void setProperties(LCSessionProperties properties)
    {
        // Background falls back to the runtime default when absent. fg and selbg keep their
        // previous value when absent, which is null on the first call. Font falls back to the
        // current font.
        if (properties.containsKey("bg")) backgroundColor = properties.getColor("bg", (java.awt.Color)null);
        else backgroundColor = com.lanvofen.livecharts.runtime.LCProperties.getInstance().getColor("DEFAULT_BGCOLOR");
        if (properties.containsKey("fg")) foregroundColor = properties.getColor("fg", (java.awt.Color)null);
        if (properties.containsKey("selbg")) selectionBackgroundColor = properties.getColor("selbg", (java.awt.Color)null);
        if (properties.containsKey("font")) font = properties.getFont("font", font);
        updateAppearance();
    }

    private void updateAppearance()
    {
        Container parent;
        // The parent is coloured too, so the area around the rows matches. It is null until the
        // tree is added to a container, so early calls colour only the tree.
        if ((parent = getParent()) != null) parent.setBackground(backgroundColor);
        setBackground(backgroundColor);
        setForeground(foregroundColor);
        setFont(font);
        applyRendererColors((DefaultTreeCellRenderer)getCellRenderer());
        // Row height follows the font, so a larger font is not clipped.
        setRowHeight(com.lanvofen.livecharts.utils.GuiUtil.getRowHeight(font));
    }

    private void applyRendererColors(DefaultTreeCellRenderer cellRenderer)
    {
        // Printer-friendly printing forces white background and black text. While printing,
        // selection colours equal the non-selection ones, so selected rows print like the others.
        // Otherwise the selection background blends the background with selbg.
        cellRenderer.setBackgroundNonSelectionColor((isPrinting()) && (isPrinterFriendly()) ? com.lanvofen.livecharts.utils.PrintUtils.white : backgroundColor);
        cellRenderer.setTextNonSelectionColor((isPrinting()) && (isPrinterFriendly()) ? com.lanvofen.livecharts.utils.PrintUtils.black : foregroundColor);
        cellRenderer.setBackgroundSelectionColor(isPrinting() ? cellRenderer.getBackgroundNonSelectionColor() : com.lanvofen.livecharts.utils.GuiUtil.blendColors(cellRenderer.getBackgroundNonSelectionColor(), selectionBackgroundColor));
        cellRenderer.setTextSelectionColor(isPrinting() ? cellRenderer.getTextNonSelectionColor() : foregroundColor);
        cellRenderer.setFont(font);
    }

    /**
     * true replaces the model with a single visible root labelled with the localized downloading
     * text plus "...", drawn with the refreshing icon. false sets a null model, leaving the tree
     * empty until a caller sets a new one.
     */
    public final void setDownloading(boolean downloading)
    {
        if (downloading)
        {
            DefaultMutableTreeNode root = new DefaultMutableTreeNode(languageManager.getCommonText("downloading").concat("..."));
            setModel(new DefaultTreeModel(root));
            setRootVisible(true);
            setShowsRootHandles(false);
        }
        else
        {
            setModel(null);
            setRootVisible(false);
            setShowsRootHandles(true);
        }
    }

    /**
     * These stay null until setProperties; only the background is always assigned there.
     */
    private Color backgroundColor;
    private Color foregroundColor;
    private Color selectionBackgroundColor;
    /**
     * Default font, used until a "font" session property overrides it.
     */
    private Font font = new Font("Tahoma", Font.PLAIN, 11);
    private HotlistPad hotlistPad;

    /**
     * Restyles itself on each call and chooses an icon by node position.
     */
    final class HotlistTreeCellRenderer
            extends DefaultTreeCellRenderer
    {
        private HotlistTreeCellRenderer() {}

        public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // Colours are reapplied per cell so a change in printing state shows without
            // reinstalling the renderer.
            applyRendererColors(this);
            // hasFocus is passed as false, so no focus border is drawn around a cell.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, false);
            // Assumes every node in the model is a DefaultMutableTreeNode.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            if (node.isRoot())
            {
                // The root is only visible in the downloading placeholder. The image observer tied
                // to this tree and node receives the icon's image updates, which is how an
                // animated image keeps repainting that cell.
                ResourceManager.StateIconInfo iconInfo = new ResourceManager.StateIconInfo(ResourceManager.refreshingStateIcon.getBaseName());
                ImageIcon icon = (ImageIcon)iconInfo.getIcon();
                icon.setImageObserver(new LCTreeNodeImageObserver(tree, node));
                setIcon(icon);
            }
            else if (node.isLeaf())
            {
                // Leaves have no icon; inner nodes get the folder icon.
                setIcon(null);
            }
            else
            {
                setIcon(ResourceManager.folderStateIcon.getIcon());
            }
            return this;
        }
    }
}
