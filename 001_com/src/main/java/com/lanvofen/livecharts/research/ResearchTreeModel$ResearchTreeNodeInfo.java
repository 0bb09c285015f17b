package com.lanvofen.livecharts.research;

/**
 * Pairs an item's id path from the root with its node. The model argument is not stored.
 */
final class ResearchTreeModel$ResearchTreeNodeInfo {
	String path;
	ResearchTreeNode node;

	ResearchTreeModel$ResearchTreeNodeInfo(ResearchTreeModel model, String path, ResearchTreeNode node) {
		this.path = path;
		this.node = node;
	}
}
