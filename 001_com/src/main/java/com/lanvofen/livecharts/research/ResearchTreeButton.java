/*
 * A drop-down button that shows the shared research tree in a popup and sends the research pad to
 * a chosen node. The tree model is static and taken from the ResearchManager singleton, so every
 * button displays the same tree. An anonymous LCTreePopupMenu forwards its icon, text,
 * display-text and value callbacks to the button. Its confirmSelection accepts only leaves or
 * direct children of printfolios, closes the popup and makes that node active; onValueSelected
 * applies the same rule before turning the active node into an id path for navigateTo. A nested
 * renderer colors rows from LCProperties and picks an icon by the node's role.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.common.LCTreePopupMenu;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public final class ResearchTreeButton extends LCTreeButton {
	/**
	 * Resolved once when the class loads, so the ResearchManager singleton must already have built
	 * its tree model by then.
	 */
	private final static ResearchTreeModel treeModel = ResearchManager.getInstance().getResearchTreeModel();
	private ResearchPad pad;
	private ResearchTreeNode favoritesNode;
	private ResearchTreeNode printfoliosNode;

	public ResearchTreeButton(ResearchPad pad) {
		super(treeModel);
		this.pad = pad;
		// Cached so the renderer can recognise the special branches by identity (==) rather than
		// by name.
		favoritesNode = treeModel.getFavoritesNode();
		printfoliosNode = treeModel.getPrintfoliosNode();

		LCProperties props = LCProperties.getInstance();
		setBackground(props.getColor("UI_EDIT_BG"));
		// Fixes the width at 120 and keeps the height the look and feel computes.
		setPreferredSize(new Dimension(120, getPreferredSize().height));
		setHorizontalAlignment(LEFT);

		popupMenu = new LCTreePopupMenu() {
            @Override
            public final void setIcon(Icon icon) {
            	ResearchTreeButton.this.setIcon(icon);
            }

            @Override
            public final void setText(String text) {
            	ResearchTreeButton.this.setText(text);
            }

            @Override
            public final void onValueSelected(Object object) {
            	ResearchTreeButton.this.onValueSelected(object);
            }

			@Override
			public final void prepareMenu() {
				ResearchTreeButton.this.initialize(); 
			}

			@Override
			public final String getDisplayText() {
				return ResearchTreeButton.this.getActiveNodeAsString();
			}

			@Override
			public final void confirmSelection() {
				// Plain categories keep the popup open so they can be expanded; only items and
				// printfolio groups are committed. With nothing selected, nothing happens.
				ResearchTreeNode n = (ResearchTreeNode) getTree().getLastSelectedPathComponent();
				if(n == null) return;
				if(n.isLeaf() || treeModel.isInPrintfolios(n)) {
					hidePopup();
					setActiveTreeNode(n);
				}
			}
		};
		popupMenu.setTreeModel(treeModel);

		getTree().setCellRenderer(new ResearchTreeCellRenderer());
	}

	@Override
	public final void onValueSelected(Object object) {
		ResearchTreeNode n = (ResearchTreeNode)getActiveTreeNode();
		// Same acceptance rule as confirmSelection and ResearchTreeModel.canSelect. The id path
		// looks like "root/favorites/x", which getNodeByPath can turn back into the node.
		if(n == null || !(n.isLeaf() || treeModel.isInPrintfolios(n))) return;
		pad.navigateTo(null, treeModel.getIdPath(n));
	}

	@Override
	public final String getActiveNodeAsString() {
		ResearchTreeNode n = (ResearchTreeNode)getActiveTreeNode();
		// With no active node the root's name is shown; the leading space pads the text inside the
		// button.
		if(n == null)
			n = treeModel.getRootNode();
		return " " + n.getName();
	}

	final class ResearchTreeCellRenderer extends DefaultTreeCellRenderer {
		private ResearchTreeNode node;
		private ResearchTreeButton button;

		private ResearchTreeCellRenderer() {
			super();
			button = ResearchTreeButton.this;
		}

		@Override
		public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			LCProperties props = LCProperties.getInstance();

			setBackgroundNonSelectionColor(props.getColor("UI_EDIT_BG"));
			setBackgroundSelectionColor(props.getColor("UI_SELECT_BG"));
			setTextSelectionColor(props.getColor("UI_SELECT_FG"));
			setTextNonSelectionColor(props.getColor("UI_FG"));
			// hasFocus is passed as false, so DefaultTreeCellRenderer draws no focus border on any
			// row.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, false);
			setBackground(props.getColor(sel ? "UI_SELECT_BG" : "UI_EDIT_BG"));

			// Runs on every row render, so the button's flag is set again each time the tree
			// paints.
			button.setForceActionOnSameValue(true);

			node = (ResearchTreeNode)value;
			// The order of the checks matters: root first, then any leaf, so a leaf under
			// printfolios still gets the fundamentals icon. Only branches reach the favorites,
			// printfolios and printfolio-group tests; any other category falls through to the
			// folder icon.
			if(node.isRoot())
				setIcon(null);
			else if(node.isLeaf()) 
				setIcon(ResourceManager.fundamentalsStateIcon.getIcon());
			else if(node == favoritesNode)
				setIcon(GuiUtil.resizeIcon(ResourceManager.starIcon, 16));
			else if(node == printfoliosNode)
				setIcon(GuiUtil.resizeIcon(ResourceManager.printFoliosStateIcon.getIcon(), 16));
			else if(node.getParent() == printfoliosNode) 
				setIcon(ResourceManager.printFoliosGroupStateIcon.getIcon());
			else
				setIcon(ResourceManager.folderStateIcon.getIcon());

			return this;
		}
	}
}
