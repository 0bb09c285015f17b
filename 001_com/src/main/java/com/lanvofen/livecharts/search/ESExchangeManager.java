package com.lanvofen.livecharts.search;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The Exchange Manager supports the Symbol Search engine by providing
 * lists of exchanges that are organised into a list of exchange groups.
 * All the lists are read from the default session properties.
 *
 */
public class ESExchangeManager {
	
	/** Logging. */	
    private static final Logger logger = Logger.getLogger(ESExchangeManager.class);
    
	/** Instance of the class, as the design class is a Singleton. */
	private static final ESExchangeManager instance = new ESExchangeManager();
	
	/**
	 * Returns an instance of the class, as required by a Singleton.
	 */
	public static ESExchangeManager getInstance() {
		
		// Lazily load the list of exchanges.
		if (instance.exchangeGroups == null) {
        	// This runs on every call while exchangeGroups is null, so missing properties or a
        	// missing count key are retried later. An exception after the Vector is assigned keeps
        	// the partial list, and it is not reloaded.
        	try {
                LCSessionProperties props = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties();
                if (props != null && props.containsKey("symsrch.exchgrp.count")) {
                	instance.exchangeGroups = new Vector();
                	int cnt = props.getInt("symsrch.exchgrp.count", 0);
                	for (int i = 0; i < cnt; i++) {
                		// The group reads "name", "count", and "exchN.name" and "exchN.code" (N
                		// from 0) from this subset.
                		LCSessionProperties subprops = props.getSubProperties("symsrch.exchgrp" + i + ".");
                		if (subprops != null) {
                			// The group constructor requires a non-empty name and at least one
                			// exchange.
                			instance.exchangeGroups.addElement(new ESExchangeGroup(instance, subprops));
                		}
                	}
                }
        	} catch (Exception ue) {
        		logger.error("Error in init!", ue);
        	}
		}
		return instance;
	}
	
	/**
	 * Vector of ESExchangeGroup objects, lazily loaded from the
	 * default session properties.
	 */
	private Vector exchangeGroups;
	
	/**
	 * Private constructor as required by a Singleton.
	 */
	private  ESExchangeManager() {
	}
	
	/**
	 * Build a tree object consisting of the Exchange Groups as folder nodes
	 * and the Exchanges themselves as terminal nodes.
	 * @return DefaultMutableTreeNode The tree object that may be used by the Symbol Search engine
	 *                                to show exchanges that will be processed for the given symbol.
	 */
	public final DefaultMutableTreeNode buildTree() {
		// The root holds an empty string, so only group and exchange nodes carry ESExchange
		// objects.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
		if (this.exchangeGroups != null) {
			for (Iterator i = this.exchangeGroups.iterator(); i.hasNext(); ) {
				ESExchangeGroup group = (ESExchangeGroup)i.next();
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(group);
				root.add(node);
				// Only repeats of the previous name are skipped. The start value never matches,
				// because names are required to be non-empty.
				String name = "";
				for (Iterator i2 = group.getExchanges().iterator(); i2.hasNext(); ) {
					ESExchange exchg = (ESExchange)i2.next();					
					if (!name.equals(exchg.getName())) {
						name = exchg.getName();
						node.add(new DefaultMutableTreeNode(exchg));
					}
				}
			}
		}
		return root;
	}
	
	/**
	 * Search the given tree (node) for the named exchange.
	 * @param tree    Tree to search.
	 * @param name    Name to search for. This name is unique within the tree.
	 * @return DefaultMutableTreeNode Node containing the named exchange, or null if not found.
	 */
	public final DefaultMutableTreeNode findExchangeNode(DefaultMutableTreeNode tree, String name) {
		DefaultMutableTreeNode result = null;
		if (tree != null) {
			Object obj = tree.getUserObject();
			// Groups extend ESExchange too, so a group with this name also matches. The search is
			// depth-first and returns the first hit.
			if (obj instanceof ESExchangeManager.ESExchange &&
				((ESExchangeManager.ESExchange)obj).getName().equals(name)) {
				return tree;
			}
			// A node with no children is a leaf, so recursion stops there.
			if (!tree.isLeaf() && tree.getAllowsChildren()) {
				int cnt = tree.getChildCount();
				for (int i = 0; i < cnt; i++) {
					DefaultMutableTreeNode node =  findExchangeNode((DefaultMutableTreeNode)tree.getChildAt(i), name);
					if (node != null) {
						return node;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Search the given tree (node) for the named exchange nested within the named group.
	 * @param tree        Tree to search.
	 * @param groupname   Name of group to search for. This name is unique within the tree.
	 * @param exchgname   Name of exchange to search for. This name is unique within the group.
	 * @return DefaultMutableTreeNode Node containing the named exchange, or null if not found.
	 */
	public static DefaultMutableTreeNode findExchangeNodeInGroup(DefaultMutableTreeNode tree, 
			                                                     String groupname, 
			                                                     String exchgname) {
		DefaultMutableTreeNode grpresult = null;
		DefaultMutableTreeNode exchresult = null;
		// This looks only at direct children (groups) and their direct children (exchanges), with
		// no deeper recursion.
		if (tree != null && !tree.isLeaf() && tree.getAllowsChildren()) {
			for (int i = 0; i < tree.getChildCount(); i++) {
				grpresult = (DefaultMutableTreeNode)tree.getChildAt(i);
				Object obj = grpresult.getUserObject();
				if (obj instanceof ESExchangeManager.ESExchangeGroup &&
					((ESExchangeManager.ESExchangeGroup)obj).getName().equals(groupname)) {
					/*
					 * We have found the correct group, so search for the exchange.
					 */
					for (int i2 = 0; i2 < grpresult.getChildCount(); i2++) {
						exchresult = (DefaultMutableTreeNode)grpresult.getChildAt(i2);
						obj = exchresult.getUserObject();
						if (obj instanceof ESExchangeManager.ESExchange &&
							((ESExchangeManager.ESExchange)obj).getName().equals(exchgname)) {
							return exchresult;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Base class used to hold details of an exchange or a group of exchanges.
	 *
	 */
	public static abstract class ESExchange {
		
		/** Name used to identify an exchange or exchange group name. */
		private String name;
		
		/**
		 * Constructor.
		 * @param pSourceMgr   Source manager that must be used to construct this object.
		 * @param pName        Name of the Exchange or Exchange Group.
		 */
		ESExchange(ESExchangeManager pSourceMgr, String pName) {
			/*
			 * Since this constructure is local, we know pSourceMgr is already constructed.
			 * so the parameter is really unnecessary.
			 */
			Debug.requireTrueWithMessage(!CommonUtils.isEmpty((Object) pName), "Name can not be empty");
			// pSourceMgr is not used. The name must be non-empty.
			this.name = pName;
		}
		
		/**
		 * Get the name of the exchange or exchange group.
		 * @return String
		 */
		public String getName() {
			return this.name;
		}
		
		/**
		 * Get the name of this exchange or group as shown in the list.
		 * @return String
		 */
		public abstract String getNameValue();
		
		/**
		 * Get the comma separated code list of this exchange or group.
		 * @return String
		 */
		public abstract String getCodeList();
		
		@Override
		public final String toString() {
			return this.getName();
		}
	}
	
	/**
	 * Details of a group of exchanges.
	 *
	 */
	static final class ESExchangeGroup extends ESExchange {
		
		/** List of exchanges in this group. */
		private Vector exchanges;
		
		/**
		 * Constructor.
		 * @param pSourceMgr   Source manager that must be used to construct this object.
		 * @param pProps       Session properties that describe the exchange group and its preferred name.
		 */
		ESExchangeGroup(ESExchangeManager pSourceMgr, LCSessionProperties pProps) {
			super(pSourceMgr, pProps.getProperty("name", null));
			this.exchanges = new Vector();
			// A missing count gives 0, an empty list, and a failed requirement at the end of this
			// constructor.
			int cnt = pProps.getInt("count", 0);
			List names = new ArrayList();
			Map codelists = new HashMap();
			for (int i = 0; i < cnt; i++) {
				String name = pProps.getProperty("exch" + i + ".name", "");
				String code = pProps.getProperty("exch" + i + ".code", "");
				// Entries with an empty name or code are skipped, but they still use up an index
				// below count.
				if (!CommonUtils.isEmpty((Object) name) && !CommonUtils.isEmpty((Object) code)) {
					name = name.trim();
					code = code.trim();
					if (names.contains(name)) {
						/*
						 * The name already exists in the group, so just 
						 * append this code to the existing codelist.
						 */
						code = ((String)codelists.get(name)) + "," + code;
					} else {
						/*
						 * This name is unique, so record it for iterating
						 * over the names after the property read is complete.
						 */
						names.add(name);
					}
					// Example: (Alpha, A1), (Beta, B1), (Alpha, A2) give names [Alpha, Beta] and
					// codelists {Alpha: "A1,A2", Beta: "B1"}.
					codelists.put(name, code);
				}
			}
			// The names list keeps first-seen order, which the HashMap would not.
			for (Iterator i = names.iterator(); i.hasNext(); ) {
				String name = (String)i.next();
				ESExchangeItem exchange = new ESExchangeItem(pSourceMgr, name, (String)codelists.get(name));
				this.exchanges.add(exchange);
			}
			Debug.requireTrueWithMessage(this.exchanges.size() > 0, "List of Exchanges can not be empty");
		}

		@Override
		public final String getNameValue() {
			return super.getName();
		}

		@Override
		public final String getCodeList() {
			// Example: items "A1,A2" and "B1" build ",A1,A2,B1", and substring(1) gives
			// "A1,A2,B1". This needs at least one item.
			StringBuffer codelist = new StringBuffer();
			for (Iterator i = this.exchanges.iterator(); i.hasNext(); ) {
				ESExchange exchange = (ESExchange)i.next();
				codelist.append(",").append(exchange.getCodeList());
			}
			return codelist.substring(1);
		}
		
		/**
		 * Get the list of exchanges within this group.
		 * @return Vector 
		 */
		Vector getExchanges() {
			return this.exchanges;
		}
	}
	
	/**
	 * Details of an exchanges.
	 *
	 */
	public static final class ESExchangeItem extends ESExchange {
		
		/** Comma separated code list of this exchange. */
		private String codeList;
		
		/**
		 * Constructor.
		 * @param pSourceMgr   Source manager that must be used to construct this object.
		 * @param pName        Name of the exchange.
		 * @param pCodeList    CodeList of the exchange.
		 */
		ESExchangeItem(ESExchangeManager pSourceMgr, String pName, String pCodeList) {
			super(pSourceMgr, pName);
			Debug.requireTrueWithMessage(!CommonUtils.isEmpty((Object) pCodeList), "Code List can not be empty");
			// Empty pieces are dropped and the rest are trimmed. If the split yields " A1", "",
			// "A2 ", the result is "A1,A2".
			String[] code = CommonUtils.splitByComma(pCodeList);
			StringBuffer list = new StringBuffer();
			for (int i = 0; i < code.length; i++) {
				if (CommonUtils.isEmpty((Object) code[i])) {
					continue;
				}
				list.append(",").append(code[i].trim());
			}
			if (list.length() > 0) {
				// Strip the leading comma.
				this.codeList = list.substring(1);
			} else {
				// This is null when no piece remains, which fails the requirement below.
				this.codeList = null;
			}
			Debug.requireTrueWithMessage(!CommonUtils.isEmpty((Object) this.codeList), "Code List can not be empty");
		}
		
		@Override
		public final String getNameValue() {
			// Items get one leading space and groups none, which sets items apart from group names
			// in the list.
			return " " + super.getName();
		}

		@Override
		public final String getCodeList() {
			return this.codeList;
		}
	}
}
