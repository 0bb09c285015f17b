/*
 * Builds and holds the research tree: a root node with fixed favorites and printfolios categories,
 * followed by the categories and research items read from session properties. The constructor
 * loads the full catalogue with newResearch set to true, which creates a ResearchItem for each
 * entry and registers it by id in nodeInfoMap. reloadFromProperties rebuilds only favorites and
 * printfolios with newResearch set to false, which reuses items from that map, so the catalogue
 * has to be loaded first. getProperties writes those two branches back in the same cat/research
 * key layout that loadNodes reads. Id paths such as "root/favorites/x" link nodes and strings
 * through getIdPath, pathToIds and getNodeByPath.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.research.template.TemplateManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public final class ResearchTreeModel extends DefaultTreeModel {
	// Singletons
	private final static LanguageManager languageManager = LanguageManager.getInstance();
	private final static TemplateManager templateManager = TemplateManager.getInstance();

	private ResearchTreeNode rootNode;
	private ResearchTreeNode favoritesNode;
	private TreePath favoritesPath;
	private ResearchTreeNode printfoliosNode;
	private TreePath printfoliosPath;
	private ResearchTreeNode defaultNode = null;
	/**
	 * Maps an item id to its path and node. Insertion order fixes the search order of
	 * findSymbolableNode, and a repeated id replaces the earlier entry.
	 */
	private Map nodeInfoMap = new LinkedHashMap();

	public ResearchTreeModel(LCSessionProperties properties) {
		super(new ResearchTreeNode(new ResearchCategory("root", languageManager.getText("comp.research.root"))));
		rootNode = (ResearchTreeNode)getRoot();
		favoritesNode = new ResearchTreeNode(new ResearchCategory("favorites", languageManager.getText("comp.research.favorites")));
		rootNode.add(favoritesNode);
		// Built once here; the favorites and printfolios nodes are never replaced afterwards, only
		// emptied and refilled.
		favoritesPath = new TreePath(rootNode).pathByAddingChild(favoritesNode);
		printfoliosNode = new ResearchTreeNode(new ResearchCategory("printfolios", languageManager.getText("comp.research.printfolios")));
		rootNode.add(printfoliosNode);
		printfoliosPath = new TreePath(rootNode).pathByAddingChild(printfoliosNode);

		// Loaded categories are added after favorites and printfolios, so those two stay the
		// root's first children. The "root/" prefix makes every stored path begin with the root's
		// id.
		loadNodes(rootNode, properties, "root/", true);

		// Templates are read from the "template." sub-properties only after the tree is built.
		templateManager.loadTemplates(properties.getSubProperties("template."));
		templateManager.loadModelInfos(properties);
	}

	public final void reloadFromProperties(LCSessionProperties properties) {
		// Each branch is emptied before reloading so entries are not duplicated; names are
		// refreshed afterwards to reapply the current language text.
		favoritesNode.removeAllChildren();
		loadNodes(favoritesNode, properties.getSubProperties("fav."), "root/favorites/", false);
		printfoliosNode.removeAllChildren();
		loadNodes(printfoliosNode, properties.getSubProperties("prfol."), "root/printfolios/", false);
		refreshNodeNames();
	}

	public final void refreshNodeNames() {
		rootNode.setName(languageManager.getText("comp.research.root"));
		favoritesNode.setName(languageManager.getText("comp.research.favorites"));
		printfoliosNode.setName(languageManager.getText("comp.research.printfolios"));
	}

	private void loadNodes(ResearchTreeNode parentNode, LCSessionProperties properties, String path, boolean newResearch) {
		// Missing counts default to 0, so a branch with no keys loads nothing.
		int catCount = properties.getInt("catcount", 0);
		int resCount = properties.getInt("researchcount", 0);
		boolean loadFailed = false;

		// Keys are "catN.id", "catN.name" and so on. The recursion passes the "catN."
		// sub-properties, so nested entries read like "cat0.research1.id" at this level.
		for(int i = 0; i < catCount; i++) {
			String category = "cat" + i + ".";
			String id = properties.getProperty(category + "id");
			String name = properties.getProperty(category + "name");
			String symbolFilter = properties.getProperty(category + "symbolfilter");
			String exchangeFilter = properties.getProperty(category + "exchfilter");
			ResearchCategory rc = new ResearchCategory(id, name, symbolFilter, exchangeFilter);
			ResearchTreeNode rtn = new ResearchTreeNode(rc);
			parentNode.add(rtn);
			loadNodes(rtn, properties.getSubProperties(category), path + id + "/", newResearch);
			// Missing category ids are only repaired for favorites and printfolios loads
			// (newResearch false).
			if (!newResearch && id == null) loadFailed = true;
		}

		// Gives each id-less child category a fresh id. Example: children with ids cat_0 and null
		// give a map {cat_0}, so the null one becomes cat_1. The new id is added to the map so
		// that a second id-less child gets cat_2 instead of a duplicate.
		if (loadFailed) {
			Map nodesMap = parentNode.getChildNodesMap();
			Enumeration childrenEnum = parentNode.children();
			ResearchTreeNode node;
			while (childrenEnum.hasMoreElements()) {
				node = (ResearchTreeNode) childrenEnum.nextElement();
				if (node.getId() == null) {
					String newId = ResearchTreeNode.findFreeId(nodesMap);
					((ResearchCategory) node.getUserObject()).setId(newId);
					nodesMap.put(newId, node);
				}
			}
		}

		ResearchTreeNodeInfo researchNodeInfo;
		for(int i = 0; i < resCount; i++) {
			String researchItemPrefix = "research" + i + ".";
			String researchItemId = properties.getProperty(researchItemPrefix + "id");
			// In a reload, ids not already in nodeInfoMap are skipped without notice. The new node
			// shares the ResearchItem object with the catalogue node.
			if(!newResearch) {
				// reuse the already loaded item for this id
				if(nodeInfoMap.containsKey(researchItemId)) {
					researchNodeInfo = (ResearchTreeNodeInfo)nodeInfoMap.get(researchItemId);
					ResearchItem originalItem = (ResearchItem)researchNodeInfo.node.getUserObject();
					parentNode.add(new ResearchTreeNode(originalItem));
				}
			} else {
				String templateId = properties.getProperty(researchItemPrefix + "template");

				// With no template given, the item id is used as the template id.
				if(CommonUtils.isEmpty(templateId))
					templateId = researchItemId;
				String name = properties.getProperty(researchItemPrefix + "name");
				String params = properties.getProperty(researchItemPrefix + "params");
				boolean symbolable = properties.getBoolean(researchItemPrefix + "symbolable", false);
				// Filters not given on the item are inherited from the parent category, so the
				// parent's user object must be a ResearchCategory.
				String symbolFilter = properties.getProperty(researchItemPrefix + "symbolfilter", ((ResearchCategory)(parentNode.getUserObject())).getSymbolFilter());
				String exchangeFilter = properties.getProperty(researchItemPrefix + "exchfilter", ((ResearchCategory)(parentNode.getUserObject())).getExchangeFilter());

				ResearchItem researchItem = new ResearchItem(researchItemId, templateId, name, params, symbolable, symbolFilter, exchangeFilter);
				ResearchTreeNode node = new ResearchTreeNode(researchItem);
				parentNode.add(node);

				// The path is the id path of the item, e.g. "root/" + category ids + "/" + item
				// id.
				nodeInfoMap.put(researchItemId, new ResearchTreeNodeInfo(this, path + researchItemId, node));

				// If several items use this template, the last one loaded becomes the default.
				if(templateId.equals("company_profile")) { // remember company profile is the default
					defaultNode = node;
				}
			}
		}
	}

	/**
	 * The inverse of loadNodes for saved branches. A leaf writes only its id, which is enough
	 * because reloading looks the item up in nodeInfoMap. A category writes its id, name and
	 * counts, with leaves and categories numbered separately in child order; filters are not
	 * written.
	 */
	private LCSessionProperties toProperties(ResearchTreeNode node) {
		LCSessionProperties properties = new LCSessionProperties();
		properties.setProperty("id", node.getId());

		if(!node.isLeaf()) {
			properties.setProperty("name", ((ResearchCategory)node.getUserObject()).getName());
			int catCount = 0;
			int researchCount = 0;
			Enumeration childrenEnum = node.children();
			while(childrenEnum.hasMoreElements()) {
				ResearchTreeNode node2 = (ResearchTreeNode)childrenEnum.nextElement();
				if(node2.isLeaf()) {
					properties.addAllWithPrefix(toProperties(node2), "research" + researchCount + ".");
					researchCount++;
				} else {
					properties.addAllWithPrefix(toProperties(node2), "cat" + catCount + ".");
					catCount++;
				}
			}
			properties.setInt("catcount", catCount);
			properties.setInt("researchcount", researchCount);
		}
		return properties;
	}

	public final LCSessionProperties getProperties() {
		LCSessionProperties properties = new LCSessionProperties();
		// Only the two editable branches are saved; the catalogue is read from the properties
		// passed to the constructor.
		properties.addAllWithPrefix(toProperties(favoritesNode), "fav.");
        properties.addAllWithPrefix(toProperties(printfoliosNode), "prfol.");
        return properties;
	}

	public final ResearchTreeNode getRootNode() {
		return rootNode;
	}

	public final ResearchTreeNode getFavoritesNode() {
		return favoritesNode;
	}

	public final String getPathById(String id) {
		// Only items loaded with newResearch set to true are in the map, so these id lookups
		// return null for anything else.
		ResearchTreeNodeInfo tmni = (ResearchTreeNodeInfo)nodeInfoMap.get(id);
		if(tmni == null) return null;
		return tmni.path;
	}

	public final ResearchTreeNode getNodeById(String id) {
		ResearchTreeNodeInfo tmni = (ResearchTreeNodeInfo)nodeInfoMap.get(id);
		if(tmni == null) return null;
		return tmni.node;
	}

	public final ResearchItem getItemById(String id) {
		ResearchTreeNodeInfo tmni = (ResearchTreeNodeInfo)nodeInfoMap.get(id);
		if(tmni == null) return null;
		return (ResearchItem)tmni.node.getUserObject();
	}

	public final String getIdPath(ResearchTreeNode node) {
		return pathToIds(new TreePath(node.getPath()));
	}

	public static String pathToIds(TreePath path) {
		// A null path gives an empty string. Otherwise the ids are joined by "/", starting with
		// the root's "root".
		if(path == null) return "";

		StringBuilder idPath = new StringBuilder();
		int sz = path.getPathCount();
		for(int i = 0; i < sz; i++) {
			if(idPath.length() > 0)
				idPath.append("/");
			idPath.append(((ResearchTreeNode)path.getPathComponent(i)).getId());
		}
		return idPath.toString();
	}

	public final ResearchTreeNode getNodeByPath(String idPath) {
		if(idPath == null) return null;
		// Inverse of pathToIds: "root" alone returns the root, and any missing id along the way
		// returns null. Children without an id are left out of getChildNodesMap, so they cannot be
		// reached by path.
		String[] ids = idPath.split("/");
		if(ids.length == 0 || !ids[0].equals("root")) return null;
		ResearchTreeNode node = rootNode;
		for(int i = 1; i < ids.length; i++) {
			Map childMap = node.getChildNodesMap();
			node = (ResearchTreeNode)childMap.get(ids[i]);
			if(node == null) return null;
		}

		return node;
	}

	public final TreePath getFavoritesPath() {
		return favoritesPath;
	}

	public final ResearchTreeNode getPrintfoliosNode() {
		return printfoliosNode;
	}

	public final TreePath getPrintfoliosPath() {
		return printfoliosPath;
	}

	public final boolean isInPrintfolios(ResearchTreeNode node) {
		// True only for direct children of printfolios, i.e. printfolio groups; deeper nodes are
		// not counted.
		if(node != null && node.getParent() == printfoliosNode)
			return true;
		else
			return false;
	}

	/**
	 * Same rule as ResearchTreeButton uses to accept a node: any research item or a printfolio
	 * group.
	 */
	public final boolean canSelect(ResearchTreeNode node) {
		if(node != null && (node.isLeaf() || (node.getParent() == printfoliosNode)))
			return true;
		else
			return false;
	}

	/**
	 * Returns the first symbolable item in load order whose symbol and exchange filters accept the
	 * symbol, or null.
	 */
	public final ResearchTreeNode findSymbolableNode(String symbol) {
		LiveChartState lcs = LiveChartState.getInstance();
		Iterator it = nodeInfoMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next();
			ResearchTreeNodeInfo ni = (ResearchTreeNodeInfo)e.getValue();
			ResearchTreeNode node = ni.node;
			ResearchItem item = (ResearchItem)node.getUserObject();
			if(item.isSymbolable() && lcs.isSymbolAccepted(symbol, item.getSymbolFilter(), true, item.getExchangeFilter(), true, false))
				return node;
		}
		return null;
	}

	public final ResearchTreeNode getDefaultNode() {
		return defaultNode;
	}

	public final boolean containsSymbol(ResearchTreeNode researchTreeNode, String symbolName) {
		int i;
		// For a printfolio group, each child is tested on its own; the group's children are not
		// direct children of printfolios, so each one is judged by the leaf check below. If none
		// match, the group falls through and returns false as a non-leaf.
		if(isInPrintfolios(researchTreeNode)) {
			for(i = 0; i < researchTreeNode.getChildCount(); i++) {
				if(containsSymbol((ResearchTreeNode)researchTreeNode.getChildAt(i), symbolName))
					return true;
			}
		}

		// Ordinary categories return false even when their items would match.
		if(!researchTreeNode.isLeaf()) return false;


		ResearchItem researchItem = (ResearchItem)researchTreeNode.getUserObject();
		if(researchItem.isSymbolable() && LiveChartState.getInstance().isSymbolAccepted(symbolName, researchItem.getSymbolFilter(), true, researchItem.getExchangeFilter(), true, false))
			return true;
		return false;
	}

	/**
	 * Entry of nodeInfoMap, holding an item's id path and its catalogue node.
	 */
	static final class ResearchTreeNodeInfo {
		String path;
		ResearchTreeNode node;

		ResearchTreeNodeInfo(ResearchTreeModel model, String path, ResearchTreeNode node) {
			this.path = path;
			this.node = node;
		}
	}
}
