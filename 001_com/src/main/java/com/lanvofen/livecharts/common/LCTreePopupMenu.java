/*
 * Holds a JTree of choices and shows it in a popup, tracking one active node whose value is
 * reported to the owning component. setTreeModel builds the tree with its key and mouse listeners,
 * and showPopup wraps that same tree in a fresh popup menu each time it opens. Enter or a left
 * click calls confirmSelection, which passes eligible nodes to setActiveNode. setActiveNode
 * updates text and icon through the abstract setText and setIcon and fires onValueSelected. The
 * nested renderer reads the active node to highlight it. A model must be set before nodes are
 * selected or the popup is opened.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.Disabable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Popup that displays a JTree. Used by tree buttons and tree text fields.
 */
public abstract class LCTreePopupMenu {

    /**
     * When false, confirmSelection ignores clicks or Enter on nodes that have children.
     */
    private boolean nonLeafSelectionEnabled;
    /**
     * Remembered so setTreeModel can reapply it to each newly built tree; it can be set before any
     * tree exists.
     */
    private boolean rootVisible;
    /**
     * If this flag is set, the active node string will be formatted to whole path and not just last selected node.
     */
    private boolean fullPathString = true;
    /**
     * Replaced on every setTreeModel call; package access lets the renderer and the popup
     * listeners read it.
     */
    LCTree tree;
    /**
     * The node whose user object is the current value; null when nothing is chosen.
     */
    DefaultMutableTreeNode activeNode;
    private boolean showIcons;
    /**
     * Time in milliseconds when the popup last started hiding, read by showPopup to ignore reopen
     * requests that follow at once.
     */
    long lastCloseTime;
    private boolean changeTextOnValue;
    /**
     * When true, setActiveNode treats a node as new even if its user object equals the current
     * one.
     */
    private boolean forceActionOnSameValue;
    private TreeModel model;

    public LCTreePopupMenu() {
        showIcons = false;
        lastCloseTime = 0;
        changeTextOnValue = true;
        forceActionOnSameValue = false;
    }

    public void prepareMenu() {
    }

    public final void showPopup(Component component, int x, int y, final int minWidth) {
        // Within 200 ms of the popup closing the request is dropped, so a click that dismissed the
        // popup does not also reopen it.
        if (System.currentTimeMillis() - lastCloseTime < 200) {
            return;
        }
        // Runs the owner's hook before anything is displayed.
        prepareMenu();
        LCProperties lcprops = LCProperties.getInstance();

        Color bg = lcprops.getColor("UI_EDIT_BG");
        tree.setBackground(bg);
        final LCTreePopupMenu owner = this;
        // Shared by the popup's size calculations so the popup never shrinks while it is open.
        final Dimension size = new Dimension(0, 0);
        // create popup menu
        final LCPopupMenu menu = new LCPopupMenu(true) {
            public final Dimension getPreferredSize() {
                // Shows at most 20 rows at once; longer trees scroll inside the scroll pane.
                owner.tree.setVisibleRowCount(Math.min(owner.tree.getRowCount(), 20));
                Dimension dim = super.getPreferredSize();
                // On the first call the width is capped at 600, so 700x300 becomes 600x300 and is
                // remembered. Later calls only grow: a remembered 600x300 and a new 400x500 give
                // 600x500.
                if (size.width == 0 || size.height == 0) {
                    if (dim.width > 600) {
                        dim = new Dimension(600, dim.height);
                    }
                    size.width = dim.width;
                    size.height = dim.height;
                } else {
                    size.width = Math.min(Math.max(size.width, dim.width), 600);
                    size.height = Math.max(size.height, dim.height);
                    dim = new Dimension(size.width, size.height);
                }
                // The opener's width wins even over the 600 cap, so a minWidth of 650 yields 650.
                if (minWidth > dim.width) {
                    dim.width = minWidth;
                }
                return dim;
            }
            /**
             * Popup is enabled only while the tree search is not active.
             */
            public final boolean isPopupEnabled() {
                return !owner.tree.isSearchActive();
            }
        };
        LCScrollPane pane = new LCScrollPane(tree);
        pane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        pane.getViewport().setBackground(bg);
        // Expanding a node adds rows, so the window holding the popup is resized to the new
        // preferred size; events from other trees or without a tree-node path are ignored.
        final TreeExpansionListener expansionListener = new TreeExpansionListener() {
            public final void treeExpanded(TreeExpansionEvent event) {
                if (event != null && event.getSource() == owner.tree) {
                    if (event.getPath() != null && event.getPath().getLastPathComponent() instanceof TreeNode) {
                        Window window = (Window) GuiUtil.findAncestorOfClassOrSubclass(menu, Window.class, true);
                        if (window != null) {
                            window.setSize(menu.getPreferredSize());
                            window.invalidate();
                            window.validate();
                        }
                    }
                }
            }

            public final void treeCollapsed(TreeExpansionEvent event) {
            }

        };
        // The tree outlives each popup, so this listener is added on every opening and removed
        // when that popup hides, leaving only one attached while a popup is open.
        tree.addTreeExpansionListener(expansionListener);
        menu.add(pane);
        menu.addPopupMenuListener(new PopupMenuListener() {
            public final void popupMenuWillBecomeVisible(PopupMenuEvent event) {
            }

            public final void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                // Records the close time for the 200 ms guard, detaches the expansion listener and
                // clears any active search so the next opening starts fresh, then runs the
                // onClosed hook.
                lastCloseTime = System.currentTimeMillis();
                tree.removeTreeExpansionListener(expansionListener);
                if (tree.isSearchActive()) {
                    tree.clearSearch();
                }
                onClosed();
            }

            public final void popupMenuCanceled(PopupMenuEvent event) {
            }
        });
        menu.show(component, x, y);
        // Focus goes to the tree so arrow keys, Enter and search typing act on it.
        tree.grabFocus();
        // Reselects and scrolls to the active node so the current value is visible when the popup
        // opens.
        if (activeNode != null) {
            selectAndScroll(activeNode);
        }
    }

    /**
     * Empty hook run as the popup starts hiding.
     */
    protected void onClosed() {
    }

    public void setRootTreeNode(DefaultMutableTreeNode rootNode) {
        setTreeModel(new DefaultTreeModel(rootNode));
    }

    /**
     * Creates the JTree for the given model.
     */
    public void setTreeModel(TreeModel model) {
        this.model = model;
        // A new tree replaces the old one, so the renderer and listeners below are attached again.
        tree = new LCTree(model, 2);
        LCProperties lcprops = LCProperties.getInstance();
        tree.setBackground(lcprops.getColor("UI_EDIT_BG"));
        // Single selection keeps exactly one hovered or chosen path at a time.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new TreePopupCellRenderer());
        // Search stays active when focus leaves the tree; it is cleared only when the popup hides.
        tree.setCancelSearchOnFocusLost(false);
        // Carries the active value over to the new tree by making the node that findNode returns
        // for the same user object active. Force is switched on because that object equals the
        // current value, which setActiveNode would otherwise skip; performAction false means no
        // onValueSelected callback.
        if (activeNode != null) {
            TreeNode foundNode = tree.findNode(activeNode.getUserObject());
            if (foundNode instanceof DefaultMutableTreeNode) {
                // if node was found, make it active
                setForceActionOnSameValue(true);
                setActiveNode((DefaultMutableTreeNode) foundNode, false);
                setForceActionOnSameValue(false);
            }
        }
        tree.addKeyListener(new KeyAdapter() {
            public final void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    confirmSelection();
                }
            }
        });
        // Selection follows the mouse, so Enter or a click confirms the row under the pointer.
        tree.addMouseMotionListener(new MouseMotionAdapter() {
            public final void mouseMoved(MouseEvent e) {
                TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
                if (tp != null) {
                    tree.setSelectionPath(tp);
                }
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                // Only left clicks confirm, and clicks outside any row leave the popup open.
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    confirmSelection();
                    e.consume();
                }
            }
        });
        // Applies a root visibility that may have been chosen before this tree existed.
        setRootVisible(rootVisible);
        tree.setShowsRootHandles(true);
    }

    public final void expandAll() {
        if (tree != null) {
            // getRowCount grows as rows expand, so children of newly expanded rows are visited as
            // well and the whole tree ends up expanded.
            for (int j = 0; j < tree.getRowCount(); j++) {
                tree.expandRow(j);
            }
        }
    }

    /**
     * Selects the provided node in the tree.
     */
    public final void selectNode(DefaultMutableTreeNode node, boolean performAction) {
        // Needs a tree built by setTreeModel or setRootTreeNode first.
        if (tree == null) {
            throw new IllegalStateException("You first have to set root tree node!");
        }
        setActiveNode(node, performAction);
        selectAndScroll(node);
    }

    /**
     * Selects the provided node in the tree.
     */
    public void setActiveTreeNode(DefaultMutableTreeNode node) {
        selectNode(node, true);
    }

    /**
     * Sets root as active node.
     */
    public void setRootNodeAsActive(boolean doAction) {
        // Assumes the model's root is a DefaultMutableTreeNode and that the tree already exists.
        selectNode((DefaultMutableTreeNode) tree.getModel().getRoot(), doAction);
    }

    /**
     * Text displayed for the active node.
     */
    public abstract String getDisplayText();

    /**
     * A null node clears the selection; for any other node the path selected and scrolled to is
     * that of the current activeNode.
     */
    private void selectAndScroll(DefaultMutableTreeNode node) {
        TreePath tp = null;
        if (node != null) {
            if (activeNode != null) {
                tp = new TreePath(activeNode.getPath());
            } else {
                tp = null;
            }
        }
        tree.setSelectionPath(tp);
        tree.scrollPathToVisible(tp);
    }

    public void confirmSelection() {
        // Because selection follows the mouse, this is usually the row under the pointer or the
        // one reached with the keys.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if (treeNode == null) {
            return;
        }
        // Values whose Disabable flag reports disabled cannot be chosen, and the popup stays open.
        boolean disabled = false;
        Object value = treeNode.getUserObject();
        if (value instanceof Disabable) {
            disabled = ((Disabable) value).isDisabled();
        }
        if (disabled) {
            return;
        }
        // Nodes with children are chosen only when non-leaf selection is enabled; otherwise
        // nothing happens.
        if (treeNode.isLeaf() || nonLeafSelectionEnabled) {
            // confirmation is in fact node selection so perform selection and
            // hide the popup, if node is leaf (or non leaf selection is enabled) and is not disabled.
            setActiveNode(treeNode, true);
            // Hiding comes after the callback, so onValueSelected runs while the popup is still
            // shown.
            hidePopup();
            activeNode = treeNode;
        }
    }

    public final void hidePopup() {
        // The popup is found as an ancestor of the tree; when the tree is not inside a popup
        // nothing happens.
        JPopupMenu popup = (JPopupMenu) GuiUtil.findAncestorOfClassOrSubclass(tree, JPopupMenu.class, true);
        if (popup != null) {
            popup.setVisible(false);
        }
    }

    /**
     * A null node clears the value and sets empty text. A node with a null user object is ignored.
     * A node whose user object equals the current one is ignored unless forceActionOnSameValue is
     * set.
     */
    private void setActiveNode(DefaultMutableTreeNode treeNode, boolean performAction) {
        if (treeNode != null) {
            Object value = treeNode.getUserObject();
            if (value != null) {
                if (forceActionOnSameValue || (activeNode == null || !value.equals(activeNode.getUserObject()))) {
                    // Assigned before getDisplayText, which reads the active node.
                    activeNode = treeNode;
                    if (changeTextOnValue) {
                        setText(getDisplayText());
                    }
                    // The icon is updated even when text updates are switched off.
                    updateIcon();
                    if (performAction) {
                        onValueSelected(value);
                    }
                }
            }
        } else {
            activeNode = null;
            setText("");
        }
    }

    /**
     * Updates icon if icons are shown and the active value is "iconifiable".
     */
    public final void updateIcon() {
        // If icons are off or the value is not Iconifiable, the current icon is left as it was.
        if (showIcons && activeNode != null) {
            Object value = activeNode.getUserObject();
            if (value instanceof Iconifiable) {
                setIcon(((Iconifiable) value).getIcon());
            }
        }
    }

    public abstract void setIcon(Icon icon);

    /* RENDERER METHODS */
    /**
     * By setting not null icon,
     * you implicty set root visibity to true.
     */
    public void setTreeRootIcon(Icon icon) {
        // A null icon is ignored; a non-null one needs an existing tree, since the renderer is
        // replaced on it directly.
        if (icon != null) {
            setRootVisible(true);
            tree.setCellRenderer(new TreePopupCellRenderer(icon));
        }
    }

    public void setRootVisible(boolean flag) {
        rootVisible = flag;
        if (tree != null) {
            tree.setRootVisible(flag);
        }
    }

    /**
     * Returns the whole path of the active node or just the active node's text.
     */
    public String getActiveNodeAsString() {
        // Joins each node's toString from the root down with spaces, e.g. root "Assets", child
        // "Bonds" and leaf "Short" give "Assets Bonds Short"; trim drops the trailing space.
        if (fullPathString && activeNode != null) {
            TreeNode[] treeNodes = activeNode.getPath();
            StringBuilder sb = new StringBuilder();
            for (TreeNode node : treeNodes) {
                sb.append(node).append(' ');
            }
            return sb.toString().trim();
        } else {
            if (activeNode != null) {
                return activeNode.toString();
            } else {
                return "";
            }
        }
    }

    public abstract void setText(String s);

    public Object getValue() {
        if (activeNode != null) {
            return activeNode.getUserObject();
        }
        return null;
    }

    public boolean isChangeTextOnValue() {
        return changeTextOnValue;
    }

    /**
     * Switch behaviour of text updates. TRUE (default) will cause that text
     * will be replaced by node name on node selection.
     */
    public void setChangeTextOnValue(boolean flag) {
        changeTextOnValue = flag;
    }

    public boolean isForceActionOnSameValue() {
        return forceActionOnSameValue;
    }

    public DefaultMutableTreeNode getActiveTreeNode() {
        return activeNode;
    }

    public void setForceActionOnSameValue(boolean flag) {
        forceActionOnSameValue = flag;
    }

    public boolean isShowIcons() {
        return showIcons;
    }

    public void setShowIcons(boolean flag) {
        showIcons = flag;
    }

    public abstract void onValueSelected(Object obj);

    public JTree getTree() {
        return tree;
    }

    public boolean isNonLeafSelectionEnabled() {
        return nonLeafSelectionEnabled;
    }

    /**
     * If flag is disabled, selection of non leaf node will not happen.
     */
    public void setNonLeafSelectionEnabled(boolean flag) {
        nonLeafSelectionEnabled = flag;
    }

    public TreeModel getModel() {
        return model;
    }

    public boolean isFullPathString() {
        return fullPathString;
    }

    public void setFullPathString(boolean flag) {
        fullPathString = flag;
    }

    /**
     * Renderer for the popup tree that greys out disabled values, emphasizes the active value and
     * picks icons by node kind.
     */
    public final class TreePopupCellRenderer extends DefaultTreeCellRenderer {

        private Icon rootIcon;
        private LCTreePopupMenu owner;

        public TreePopupCellRenderer() {
            super();
            owner = LCTreePopupMenu.this;
        }

        public TreePopupCellRenderer(Icon rootIcon) {
            super();
            owner = LCTreePopupMenu.this;
            this.rootIcon = rootIcon;
        }

        public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                            boolean leaf, int row, boolean hasFocus) {
            LCProperties lcprops = LCProperties.getInstance();
            // Assumes every node in the model is a DefaultMutableTreeNode.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object userObj = node.getUserObject();
            boolean disabled = false;
            if (userObj instanceof Disabable) {
                disabled = ((Disabable) userObj).isDisabled();
            }
            setBackgroundNonSelectionColor(lcprops.getColor("UI_EDIT_BG"));
            if (!disabled) {
                setBackgroundSelectionColor(lcprops.getColor("UI_SELECT_BG"));
                setTextSelectionColor(lcprops.getColor("UI_SELECT_FG"));
                // Matches the active node by identity or by the identical user object, so after a
                // model swap the node carrying the same object is still emphasized.
                if (owner.activeNode == value ||
                    (owner.activeNode != null && owner.activeNode.getUserObject() == userObj)) {
                    setTextNonSelectionColor(lcprops.getColor("UI_EMPH_FG"));
                } else {
                    setTextNonSelectionColor(lcprops.getColor("UI_FG"));
                }
            } else {
                // Disabled rows look the same whether selected or not: edit background and
                // disabled text color.
                setBackgroundSelectionColor(lcprops.getColor("UI_EDIT_BG"));
                setTextSelectionColor(lcprops.getColor("UI_DIS_FG"));
                setTextNonSelectionColor(lcprops.getColor("UI_DIS_FG"));
            }
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Selected enabled rows get the selection background, and all other rows get the edit
            // background.
            setBackground(lcprops.getColor(sel && !disabled ? "UI_SELECT_BG" : "UI_EDIT_BG"));
            // The root uses the renderer's root icon, which is null unless it was given through
            // setTreeRootIcon; leaves use their value's icon or none; other nodes use the folder
            // icon.
            if (node.isRoot()) {
                setIcon(rootIcon);
            } else if (leaf) {
                if (userObj instanceof Iconifiable) {
                    setIcon(((Iconifiable) userObj).getIcon());
                } else {
                    setIcon(null);
                }
            } else {
                setIcon(ResourceManager.folderStateIcon.getIcon());
            }
            return this;
        }
    }

}
