/*
 * Text field with an attached arrow button and a Down-arrow key, both of which open an
 * LCTreePopupMenu for choosing a tree node. The popup's setText and setIcon do nothing here, so a
 * selection changes the field only through the subclass's onValueSelected. init() runs before each
 * opening, and focus returns to the field once the popup closes. Root display and non-leaf
 * selection are on by default.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Text field that opens a popup menu containing JTree.
 */
public abstract class LCTreeTextField extends LCTextField {

    /* statics */
    private static final Logger log = Logger.getLogger(LCTreeTextField.class);

    protected LCTreePopupMenu popupMenu;
    protected LCAppendedButton treeButton;

    public LCTreeTextField() {
        setColumns(20);
        // Text and icon callbacks are ignored, which leaves the field's content to the subclass.
        popupMenu = new LCTreePopupMenu() {
            public final void setIcon(Icon icon) {
                // don't do anything
            }

            public final void setText(String s) {
                // don't do anything
            }

            public final void onValueSelected(Object object) {
                LCTreeTextField.this.onValueSelected(object);
            }

            public final void prepareMenu() {
                LCTreeTextField.this.init();
            }

            public final String getDisplayText() {
                return LCTreeTextField.this.getActiveNodeAsString();
            }

            /**
             * When popup is closed, set focus back to text field.
             */
            protected final void onClosed() {
                // Deferred with invokeLater so the focus request runs after the popup has finished
                // hiding.
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        LCTreeTextField.this.requestFocus();
                    }
                });
            }
        };
        // These defaults differ from the popup's, so any node, including the root and folders, can
        // be chosen.
        setNonLeafSelectionEnabled(true);
        setRootVisible(true);
        treeButton = new LCAppendedButton(ResourceManager.smallDownArrowStateIcon);
        treeButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // Opens below the field (y equal to its height) and at least as wide as the field,
                // not as wide as the button.
                popupMenu.showPopup(LCTreeTextField.this, 0, getHeight(), getWidth());
            }
        });
        addKeyListener(new KeyAdapter() {
            public final void keyPressed(KeyEvent e) {
                if (CommonUtils.isDownArrow(e)) {
                    popupMenu.showPopup(LCTreeTextField.this, 0, getHeight(), getWidth());
                }
            }
        });
    }

    public void setRootVisible(boolean flag) {
        popupMenu.setRootVisible(flag);
    }

    public void setNonLeafSelectionEnabled(boolean flag) {
        popupMenu.setNonLeafSelectionEnabled(flag);
    }

    public abstract void onValueSelected(Object obj);

    public abstract Object getValue();

    /**
     * Empty hook run before each opening of the popup.
     */
    public void init() {
    }

    public final String getActiveNodeAsString() {
        return popupMenu.getActiveNodeAsString();
    }

    public LCAppendedButton getTreeAppendedButton() {
        return treeButton;
    }

    public JPanel getPanelWithFieldAndButton() {
        // Zero gaps place the button flush against the field.
        JPanel bigPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
            /**
             * Override setEnabled method to propagate enabled properties also to field and button.
             */
            public final void setEnabled(boolean flag) {
                // Enabling or disabling the panel also applies to both the field and the button.
                super.setEnabled(flag);
                LCTreeTextField.this.setEnabled(flag);
                treeButton.setEnabled(flag);
            }
        };
        bigPanel.add(LCTreeTextField.this);
        bigPanel.add(treeButton);
        return bigPanel;
    }

    public DefaultMutableTreeNode getActiveTreeNode() {
        return popupMenu.getActiveTreeNode();
    }

    public void setTreeModel(DefaultTreeModel model) {
        popupMenu.setTreeModel(model);
        Object root = model.getRoot();
        // The root must be a DefaultMutableTreeNode; root handles are shown only when it has
        // children.
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) root;
        popupMenu.getTree().setShowsRootHandles(rootNode.getChildCount() > 0);
    }

    public TreeModel getModel() {
        return popupMenu.getModel();
    }

    public void setActiveTreeNode(DefaultMutableTreeNode node) {
        // Passes false, so the node becomes active without a call to onValueSelected.
        popupMenu.selectNode(node, false);
    }
}
