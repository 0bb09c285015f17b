/*
 * Tree node whose user object sets its role: a ResearchItem makes it a leaf, a ResearchCategory a
 * branch, and a plain String gives a name but no id. The id helpers build id-to-child maps and
 * pick fresh "cat_N" ids, which ResearchTreeModel uses to resolve id paths and to fill in ids
 * missing from loaded categories.
 */
package com.lanvofen.livecharts.research;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public final class ResearchTreeNode extends DefaultMutableTreeNode {
	public ResearchTreeNode(String userObject) {
		super(userObject);
	}

	public ResearchTreeNode(Object userObject) {
		super(userObject);
	}

	// research items are leaves, categories are not
	@Override
	public final boolean isLeaf() {
		// Leaf status depends only on the type, so an empty category is still a branch.
		return getUserObject() instanceof ResearchItem;
	}

	public final String getName() {
		// The String case is checked first because such a node is neither an item nor a category.
		if(getUserObject() instanceof String)
			return (String)getUserObject();
		if(isLeaf())
			return ((ResearchItem)getUserObject()).getName();
		else
			return ((ResearchCategory)getUserObject()).getName();
	}

	public final String getId() {
		if(getUserObject() instanceof String)
			return null;
		if(isLeaf())
			return ((ResearchItem)getUserObject()).getId();
		else
			return ((ResearchCategory)getUserObject()).getId();
	}

	public final void setName(String name) {
		// A leaf's name comes from its ResearchItem and is left unchanged here.
		if(!isLeaf())
			((ResearchCategory)getUserObject()).setName(name);
	}

	@Override
	public final String toString() {
		return getName();
	}

	public final Map getChildNodesMap() {
		// Children without an id are left out; if two children share an id, the later one replaces
		// the earlier.
		Map result = new HashMap();
		if(!isLeaf()) {
			ResearchTreeNode node;
			for(Enumeration childrenEnum = children(); childrenEnum.hasMoreElements();) {
				node = (ResearchTreeNode)childrenEnum.nextElement();
				if(node.getId() != null)
					result.put(node.getId(), node);
			}
		}
		return result;
	}

	public final boolean hasLeafId(String id) {
		if(!isLeaf()) {
			ResearchTreeNode node;
			for(Enumeration childrenEnum = children(); childrenEnum.hasMoreElements();) {
				node = (ResearchTreeNode)childrenEnum.nextElement();
				if(node.isLeaf() && node.getId().equals(id))
					return true;
			}
		}
		return false;
	}

	/**
	 * Counts up from 0, so the lowest free number is returned: {cat_0, cat_1} gives cat_2, and
	 * {cat_1} gives cat_0. Only the map's keys are checked.
	 */
	public static String findFreeId(Map existingIds) {
		String baseId = "cat_";
		int i = 0;

		while(existingIds.containsKey(baseId + i))
			i++;

		return baseId + i;
	}

	public final String getFirstAvaliableId() {
		Map children = getChildNodesMap();
		return findFreeId(children);
	}

	public final boolean hasLeaf() {
		// Searches depth-first and stops at the first leaf found; an empty category, or one
		// holding only empty categories, returns false.
		ResearchTreeNode node;
		for(Enumeration childEnum = children(); childEnum.hasMoreElements();) {
			node = (ResearchTreeNode)childEnum.nextElement();
			if(node.isLeaf() || node.hasLeaf()) return true;
		}

		return false;
	}
}
