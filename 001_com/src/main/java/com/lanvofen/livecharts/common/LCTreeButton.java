/*
 * Drop-down button that shows a tree in an LCTreePopupMenu and reflects the chosen node in its own
 * label and icon. The constructor wires an anonymous popup whose text and icon callbacks write
 * back to this button and whose prepareMenu runs initialize() before each opening. The popup's
 * display text comes from getActiveNodeAsString(). Clicking the button opens the popup directly
 * below it, at least as wide as the button. A tree model or root node must be set before any node
 * can be selected, and subclasses receive each chosen value through onValueSelected.
 */
package com.lanvofen.livecharts.common;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Button that opens a popup menu containing JTree.
 */
public abstract class LCTreeButton extends TitlebarButton {

    /**
     * Label held just before the latest setText call; null until the first such call.
     */
    private String lastButtonText = null;

    protected LCTreePopupMenu popupMenu;

    public LCTreeButton() {
        setShowDownArrow(true);
        // Each callback delegates to this button, so selections made inside the popup change the
        // button's text and icon and reach the subclass.
        popupMenu = new LCTreePopupMenu() {
            public final void setIcon(Icon icon) {
                LCTreeButton.this.setIcon(icon);
            }

            public final void setText(String s) {
                LCTreeButton.this.setText(s);
            }

            public final void onValueSelected(Object obj) {
                LCTreeButton.this.onValueSelected(obj);
            }

            public final void prepareMenu() {
                initialize();
            }

            public final String getDisplayText() {
                return LCTreeButton.this.getActiveNodeAsString();
            }
        };
        addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // Anchors the popup at the button's bottom-left corner (x 0, y equal to the button
                // height) and passes the button width as the minimum popup width.
                popupMenu.showPopup(LCTreeButton.this, 0, getHeight(), getWidth());
            }
        });
    }

    /**
     * Sets the given node as root and the other node as "active" node.
     */
    public LCTreeButton(DefaultMutableTreeNode rootNode, DefaultMutableTreeNode activeNode) {
        // Runs setRootTreeNode first because selecting a node needs the tree it builds; since
        // setActiveTreeNode performs the action, onValueSelected can fire during construction.
        this(rootNode);
        popupMenu.setActiveTreeNode(activeNode);
    }

    public LCTreeButton(TreeModel model) {
        this();
        setTreeModel(model);
    }

    public LCTreeButton(DefaultMutableTreeNode treeNode) {
        this();
        setRootTreeNode(treeNode);
    }

    /**
     * Empty hook run each time before the popup opens, through the popup's prepareMenu.
     */
    public void initialize() {
    }

    public void setRootTreeNode(DefaultMutableTreeNode rootNode) {
        popupMenu.setTreeModel(new DefaultTreeModel(rootNode));
    }

    /**
     * Creates JTree for the given model.
     */
    public void setTreeModel(TreeModel model) {
        popupMenu.setTreeModel(model);
    }

    public final void expandAll() {
        popupMenu.expandAll();
    }

    public void selectNode(DefaultMutableTreeNode node, boolean flag) {
        popupMenu.selectNode(node, flag);
    }

    /**
     * Selects the provided node in the tree.
     */
    public void setActiveTreeNode(DefaultMutableTreeNode node) {
        // Passes true, so onValueSelected fires when the node's value differs from the current
        // one.
        selectNode(node, true);
    }

    /**
     * Will call getDisplayText() of popup menu.
     */
    public final void updateText() {
        // The popup's display text is this button's getActiveNodeAsString and its setText writes
        // back here, so this sets the label from the active node.
        popupMenu.setText(popupMenu.getDisplayText());
    }

    /**
     * Brings the label and icon in line with the active node, e.g. after the tree changed.
     */
    public final void refreshState() {
        updateText();
        updateIcon();
    }

    public final void confirmSelection() {
        popupMenu.confirmSelection();
    }

    public final void updateIcon() {
        popupMenu.updateIcon();
    }

    /* RENDERER METHODS */
    /**
     * By setting not null icon,
     * you implicty set root visibity to true.
     */
    public void setTreeRootIcon(Icon icon) {
        popupMenu.setTreeRootIcon(icon);
    }

    public void setText(String s) {
        // Keeps the prior label; popup selections call this too, so getLastButtonText returns the
        // label shown before the latest selection.
        lastButtonText = getText();
        super.setText(s);
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    public String getLastButtonText() {
        return lastButtonText;
    }

    public Object getValue() {
        return popupMenu.getValue();
    }

    public boolean isChangeButtonTextOnValue() {
        return popupMenu.isChangeTextOnValue();
    }

    /**
     * Switch behaviour of button text updates. TRUE (default) will cause that button text
     * will be replaced by node name on node selection.
     */
    public void setChangeButtonTextOnValue(boolean flag) {
        popupMenu.setChangeTextOnValue(flag);
    }

    /**
     * Will set fixed width to button.
     */
    public void setFixedWidth(int width) {
        // Only the width is fixed; the height comes from the current preferred size, and setting
        // preferred, minimum and maximum together stops layouts from stretching or shrinking the
        // button.
        Dimension size = new Dimension(width, getPreferredSize().height);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
    }

    public DefaultMutableTreeNode getActiveTreeNode() {
        return popupMenu.getActiveTreeNode();
    }

    public String getActiveNodeAsString() {
        return popupMenu.getActiveNodeAsString();
    }

    public void setForceActionOnSameValue(boolean flag) {
        popupMenu.setForceActionOnSameValue(flag);
    }

    public boolean isShowIcons() {
        return popupMenu.isShowIcons();
    }

    public void setShowIcons(boolean flag) {
        popupMenu.setShowIcons(flag);
    }

    public abstract void onValueSelected(Object obj);

    public JTree getTree() {
        return popupMenu.getTree();
    }

    public boolean isNonLeafSelectionEnabled() {
        return popupMenu.isNonLeafSelectionEnabled();
    }

    public void setNonLeafSelectionEnabled(boolean flag) {
        popupMenu.setNonLeafSelectionEnabled(flag);
    }

    public void setRootVisible(boolean flag) {
        popupMenu.setRootVisible(flag);
    }

    public boolean isFullPathString() {
        return popupMenu.isFullPathString();
    }

    public void setFullPathString(boolean flag) {
        popupMenu.setFullPathString(flag);
    }
}
