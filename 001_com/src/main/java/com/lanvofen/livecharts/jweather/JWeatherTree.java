/*
 * Side tree of map categories (inner nodes) and maps (leaves) with a hidden root, used by
 * JWeatherPad as the alternative to its title-bar tree button. Selecting a node passes its user
 * object to pad.showMap, which shows only WeatherMap objects. Fonts and colours come from the
 * pad's shared JWeatherProperties. The nested renderer reapplies them before drawing each cell, so
 * style changes and printing mode take effect without rebuilding the tree.
 */
package com.lanvofen.livecharts.jweather;

import com.lanvofen.livecharts.common.LCTree;
import com.lanvofen.livecharts.jweather.pojo.WeatherMap;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class JWeatherTree extends LCTree implements TreeSelectionListener {

	static final LanguageManager strings = LanguageManager.getInstance();
	
	private JWeatherPad pad;

	/**
	 * Single selection only, so one map is chosen at a time. The pad's mouse listener gives the
	 * tree the same context menu as the map area.
	 */
	public JWeatherTree(JWeatherPad pad, DefaultTreeModel weatherTreeModel) {
		super(weatherTreeModel, 2);
		this.pad = pad;
		addTreeSelectionListener(this);
		addMouseListener(pad.createMouseListener());
		setCellRenderer(new JWeatherTreeCellRenderer(this));
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		setRootVisible(false);
		setShowsRootHandles(true);
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		applyStyle();
	}

	/**
	 * Any selected node is forwarded; showMap filters out folders.
	 */
	public final void valueChanged(TreeSelectionEvent tse) {
		TreePath path = tse.getPath();
        DefaultMutableTreeNode newleaf = (DefaultMutableTreeNode) path.getLastPathComponent();
        pad.showMap(newleaf.getUserObject());
	}
	
	@Override
	public final Object getValue() {
		TreeNode currentNode = getActiveTreeNode();
		Object object = currentNode != null ? ((DefaultMutableTreeNode)currentNode).getUserObject() : null;
		if (object == null)
			return null;
		if (object instanceof WeatherMap)
			return object;
		return null;
	}
	
	/**
	 * Row height is recomputed from the font so larger fonts are not clipped.
	 */
	public final void applyStyle() {
		JWeatherProperties properties = pad.getjWeatherProperties();
		setBackground(properties.background);
		setForeground(properties.foreground);
		setFont(properties.font);
		applyRendererStyle((DefaultTreeCellRenderer)getCellRenderer());
		setRowHeight(GuiUtil.getRowHeight(properties.font));
	}
	
	/**
	 * While printing in printer-friendly mode, the print colours replace the configured ones.
	 * While printing at all, selection colours copy the non-selection ones, so the selected row is
	 * not highlighted on paper.
	 */
	private void applyRendererStyle(DefaultTreeCellRenderer renderer) {
		JWeatherProperties properties = pad.getjWeatherProperties();
		renderer.setBackgroundNonSelectionColor((isPrinting() && isPrinterFriendly()) ? PrintUtils.printerFriendlyBackground : properties.background);
		renderer.setTextNonSelectionColor((isPrinting() && isPrinterFriendly()) ? PrintUtils.printerFriendlyForeground : properties.foreground);
		renderer.setBackgroundSelectionColor(isPrinting() ? renderer.getBackgroundNonSelectionColor() : properties.selectionBackground);
		renderer.setTextSelectionColor(isPrinting() ? renderer.getTextNonSelectionColor() : properties.selectionForeground);
		renderer.setFont(properties.font);
	}
	
	static final class JWeatherTreeCellRenderer extends DefaultTreeCellRenderer {
		private JWeatherTree tree;
		
		JWeatherTreeCellRenderer(JWeatherTree jWeatherTree) {
			super();
			this.tree = jWeatherTree;
		}
		
		@Override
		public final Component getTreeCellRendererComponent(JTree tree, Object value, 
				boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			this.tree.applyRendererStyle(this);
	        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, false);
	        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
	        if (node.isRoot()) {
	        	setIcon(null);
	        	setText(strings.getText("comp.jweather.allmaps"));
	        } else if (node.isLeaf())
	        	setIcon(ResourceManager.weatherStateIcon.getIcon());
	        else
	        	setIcon(ResourceManager.folderStateIcon.getIcon());
	        return this;
		}
		
	}
	
}
