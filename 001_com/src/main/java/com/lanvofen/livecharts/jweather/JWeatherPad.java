/*
 * Shows one weather map at a time in a MapPanel and offers two ways to pick it: a drop-down tree
 * button in the title bar, or a side tree in a split pane. The pad registers with the shared
 * weatherManager through loadTree and builds its JWeatherTree only when onTreeReady delivers the
 * root node. Until then, tree is null, so requested tree visibility and saved tree state are
 * parked in fields and applied in onTreeReady. Display settings live in one JWeatherProperties
 * object, read by the tree, dialog and context menu. setProperties and getProperties round-trip
 * that object, the selected map and the layout through session keys.
 */
package com.lanvofen.livecharts.jweather;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.common.ProportionalSplitPane;
import com.lanvofen.livecharts.jweather.pojo.LayeredImage;
import com.lanvofen.livecharts.jweather.pojo.WeatherMap;
import com.lanvofen.livecharts.jweather.provider.MapProviderListener;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class JWeatherPad extends LCPad implements MapProviderListener, TreeSelectionListener {

	/**
	 * Static, so every pad shares one manager and its loaded map tree.
	 */
	private static JWeatherManager weatherManager = JWeatherManager.getInstance();
	
	private MapPanel mapPanel;
	private JWeatherProperties properties = new JWeatherProperties();
	private JWeatherTree tree;
	private LCScrollPane treeScrollPane;
	private LCTreeButton treeButton;
	private ProportionalSplitPane splitPane;
	private String categoryName;
	private String mapName;
	/**
	 * Requested visibility, kept even before the tree exists; the actual state is whether
	 * splitPane is non-null, see isTreeVisible.
	 */
	private boolean treeVisible;
	/**
	 * Tree state from setProperties that arrived before the tree was built; onTreeReady applies it
	 * and clears it.
	 */
	private LCSessionProperties pendingTreeProperties;
	/**
	 * Remembered across hide and show, so reopening the tree restores the last divider position.
	 */
	private int dividerLocation;
	
	/**
	 * The order matters: mapPanel must exist before setProperties, which calls
	 * mapPanel.setProperties and refreshView. setProperties runs before treeButton is created and
	 * does not touch it, because isTreeCreated() is still false. The button stays disabled until
	 * onTreeReady supplies the tree.
	 */
	public JWeatherPad(LiveChartState state, LCSessionProperties config) {
		super(state, Messages2.getText("comp.jweather.title"), config);
		mapPanel = new MapPanel(this);
		add(mapPanel, BorderLayout.CENTER);
		setProperties(config);
		treeButton = new LCTreeButton() {
			@Override
			public final void onValueSelected(Object node) {
				showMap(node);
			}
		};
		treeButton.setEnabled(false);
		treeButton.setText(Messages2.getText("comp.jweather.dl"));
		titlebarPanel.add(treeButton);
		weatherManager.loadTree(this);
	}
	
	/**
	 * Only WeatherMap values are shown; folder nodes and null return silently. The panel is
	 * updated later on the Swing event thread through invokeLater.
	 */
	public final void showMap(Object value) {
		if (!(value instanceof WeatherMap))
			return;
		final WeatherMap map = (WeatherMap)value;
		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				mapPanel.setWeatherMap(map);
			}
		});
	}
	
	@Override
	public void setProperties(LCSessionProperties config) {
		super.setProperties(config);
		if (config.containsKey("font"))
			properties.font = config.getFont("font", properties.font);
		if (config.containsKey("bg"))
			properties.background = config.getColor("bg", properties.background);
		if (config.containsKey("fg"))
			properties.foreground = config.getColor("fg", properties.foreground);
		if (config.containsKey("selbg"))
			properties.selectionBackground = config.getColor("selbg", properties.selectionBackground);
		if (config.containsKey("selfg"))
			properties.selectionForeground = config.getColor("selfg", properties.selectionForeground);
		if (config.containsKey("showkey"))
			properties.showKey = config.getBoolean("showkey", properties.showKey);
		if (config.containsKey("keepaspectratio"))
			properties.keepAspectRatio = config.getBoolean("keepaspectratio", properties.keepAspectRatio);
		if (config.containsKey("category-map")) {
			String values = config.getProperty("category-map");
			String parts[] = values.split("###");
			categoryName = parts[0];
			mapName = parts[1];
		}
		dividerLocation = config.getInt("divider", 200);
		// With a tree, visibility is switched at once; otherwise only treeVisible is stored and
		// onTreeReady applies it.
		if (config.containsKey("isTreeVisible")) {
			treeVisible = config.getBoolean("isTreeVisible");
			if (isTreeCreated())
				setTreeVisible(treeVisible);
		}
		// Keys saved by getCopyOutProperties under the "treestate." prefix come back here with the
		// prefix removed.
		LCSessionProperties treeState = config.getSubProperties("treestate.");
		if (treeState != null && !treeState.isEmpty()) {
			if (isTreeCreated()) {
				tree.setPersistStateProperties(treeState);
				tree.restorePersistState();
				pendingTreeProperties = null;
			} else
				pendingTreeProperties = treeState;
		}
		mapPanel.setProperties(config);
		refreshView();
	}
	
	@Override
	public LCSessionProperties getProperties() {
		LCSessionProperties props = super.getProperties();
		props.setFont("font", properties.font);
		props.setColor("bg", properties.background);
		props.setColor("fg", properties.foreground);
		props.setColor("selbg", properties.selectionBackground);
		props.setColor("selfg", properties.selectionForeground);
		props.setBoolean("showkey", properties.showKey);
		props.setBoolean("keepaspectratio", properties.keepAspectRatio);
		props.setBoolean("isTreeVisible", isTreeVisible());
		if (isTreeVisible()) {
			props.setInt("divider", splitPane.getDividerLocation());
			treeButton.confirmSelection();
		}
		WeatherMap map = mapPanel != null ? mapPanel.getCurrentWeatherMap() : null;
		if (map != null) {
			String categoryName = map.getWeatherCategory().getName();
			String mapName = map.getName();
			props.setProperty("category-map", categoryName + "###" + mapName);
		}
		if (mapPanel != null)
			mapPanel.saveOffLayers(props);
		return props;
	}
	
	@Override
	public LCSessionProperties getCopyOutProperties() {
		LCSessionProperties props = super.getCopyOutProperties();
		if (isTreeCreated() && isTreeVisible())
			props.addAllWithPrefix(tree.getPersistStateProperties(), "treestate.");
		return props;
	}

	/**
	 * The parameter is the root node and shadows the tree field, hence this.tree below. If the
	 * saved category and map are found, the button shows that node; otherwise it shows a generic
	 * title. setTreeVisible runs only after this.tree is assigned, because it wraps the tree in a
	 * scroll pane. Pending state may be null here.
	 */
	public final void onTreeReady(DefaultMutableTreeNode tree) {
		treeButton.setRootTreeNode(tree);
		DefaultMutableTreeNode mapNode = null;
		if (!CommonUtils.isEmpty((Object) categoryName) && !CommonUtils.isEmpty((Object) mapName))
			mapNode = weatherManager.findMapNode(categoryName, mapName);
		if (mapNode != null)
			treeButton.setActiveTreeNode(mapNode);
		else 
			treeButton.setText(Messages2.getText("comp.jweather.treetitle"));
		treeButton.setEnabled(true);
		this.tree = new JWeatherTree(this, new DefaultTreeModel(tree));
		this.tree.addTreeSelectionListener(this);
		setTreeVisible(treeVisible);
		this.tree.setPersistStateProperties(pendingTreeProperties);
		pendingTreeProperties = null;
		this.tree.restorePersistState();
	}
	
	private boolean isTreeCreated() {
		if (tree != null)
			return true;
		return false;
	}

	public final void onKeysReady(Map map) {
	}
	
	/**
	 * Visibility is judged only by whether the split pane exists, which setTreeVisible creates and
	 * clears.
	 */
	public boolean isTreeVisible() {
		if (splitPane != null)
			return true;
		return false;
	}
	
	/**
	 * Reads the selection from whichever selector is on screen; a map is a leaf node, so category
	 * folders and no selection give false.
	 */
	public boolean isMapSelected() {
		DefaultMutableTreeNode node = null;
		if (isTreeVisible())
			node = tree.getActiveTreeNode();
		else 
			node = treeButton.getActiveTreeNode();
		if (node != null) {
			if (node.isLeaf())
				return true;
		}
		return false;
	}
	
	/**
	 * Showing moves mapPanel out of the centre and into a new split pane; the scroll pane is built
	 * once and reused. splitPane is assigned before refreshView, so refreshView sees the tree as
	 * visible and styles it. The selection is then copied from button to tree. Hiding saves the
	 * divider and copies the tree's selection back to the button.
	 */
	public void setTreeVisible(boolean flag) {
		if (flag == isTreeVisible())
			return;
		if (flag) {
			remove(mapPanel);
			if (treeScrollPane == null) {
				treeScrollPane = new LCScrollPane(tree);
				treeScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			}
			splitPane = new ProportionalSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, mapPanel);
			splitPane.setDividerLocation(dividerLocation);
			splitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			refreshView();
			add(splitPane, BorderLayout.CENTER);
			tree.selectNode(treeButton.getActiveTreeNode());
		} else {
			dividerLocation = splitPane.getDividerLocation();
			remove(splitPane);
			splitPane = null;
			add(mapPanel, BorderLayout.CENTER);
			DefaultMutableTreeNode node = tree.getActiveTreeNode();
			if (node != null)
				treeButton.selectNode(node, false);
		}
		treeButton.setVisible(!flag);
	}

	/**
	 * Both click and release are checked, and the menu is rebuilt on each trigger, so its items
	 * reflect the current tree, map and settings.
	 */
	final MouseListener createMouseListener() {
		return new MouseAdapter() {
			private void maybeShowPopup(MouseEvent me) {
				if (GuiUtil.isPopupTrigger(me)) {
					JPopupMenu menu = createContextMenu(JWeatherPad.this);
					menu.show(me.getComponent(), me.getX(), me.getY());
				}
			}
			
			@Override
			public final void mouseClicked(MouseEvent me) { 
				maybeShowPopup(me);
			}
			
			@Override
			public final void mouseReleased(MouseEvent me) { 
				maybeShowPopup(me);
			}
		};
	}
	
	@Override
	public Image getImage() {
		return ResourceManager.weatherPadImage;
	}

	@Override
	public boolean isLinkable() {
		return false;
	}

	@Override
	public final void showProperties() {
		JWeatherPropertiesDialog pd = new JWeatherPropertiesDialog(this);
		GuiUtil.centerComponentOn(pd, GuiUtil.getVisibleAncestorWindow(pd.pad));
		pd.setVisible(true);
	}
	
	/**
	 * The tree and its viewport are restyled only while visible; a hidden tree picks up styles
	 * when setTreeVisible calls this again.
	 */
	public final void refreshView() {
		setFont(properties.font);
		if (isTreeVisible()) {
			treeScrollPane.getViewport().setBackground(properties.background);
			tree.applyStyle();
		}
		mapPanel.refreshFont();
		validate();
	}
	
	public JWeatherProperties getjWeatherProperties() {
		return properties;
	}

	/**
	 * The same node path also reaches showMap through JWeatherTree's own listener; showMap ignores
	 * non-map nodes.
	 */
	public void valueChanged(TreeSelectionEvent tse) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tse.getPath().getLastPathComponent();
		showMap(node.getUserObject());
	}

	@Override
	public final void printPad() {
		BorderPrintInfo info = new BorderPrintInfo();
		info.setHeaderTitle(getPadInfo().getLabel());
		WeatherMap map = mapPanel.getCurrentWeatherMap();
		if (map != null) {
			info.addKeyValues(
				new String[] {
					Messages2.getText("comp.jweather.map")
				}, 
				new String[] { 
					map.getWeatherCategory() + " " + map.getName()
				}
			);
		}
		printWithInfo(mapPanel, info);
    }
	
	@Override
	public final Command createCommand(ActionInfo actionInfo) {
		switch (actionInfo) {
			case JWEATHER_SHOW_KEY:
				return new Command() {
					public final void execute() {
						properties.showKey = !properties.showKey;
						refreshView();
					}
				};
			case JWEATHER_ASPECT_RATIO:
				return new Command() {
					public final void execute() {
						properties.keepAspectRatio = !properties.keepAspectRatio;
						refreshView();
					}
				};
		}
		return super.createCommand(actionInfo);
	}
	
	/**
	 * The tree toggle appears only once the manager reports it is loaded. The show-key item
	 * appears only when the current map has a key. Print is enabled only with a map.
	 */
	static JPopupMenu createContextMenu(final JWeatherPad pad) {
		LCPopupMenu menu = new LCPopupMenu();
		if (weatherManager.isLoaded()) {
			menu.addMenuItem(
				(pad.isTreeVisible() ? Messages2.getText("comp.jweather.hidetree") : Messages2.getText("comp.jweather.showtree")), 
				null, -1, new Command() {
					public final void execute() {
						pad.setTreeVisible(!pad.isTreeVisible());
					}
				}
			);
			menu.addSeparator();
		}
		WeatherMap map = pad.mapPanel.getCurrentWeatherMap();
		if (map != null && map.getKey() != null)
			menu.addActionCheckboxMenuItem(ActionInfo.JWEATHER_SHOW_KEY, 
					pad.properties.showKey, 
					pad.createCommand(ActionInfo.JWEATHER_SHOW_KEY));
		menu.addActionCheckboxMenuItem(ActionInfo.JWEATHER_ASPECT_RATIO, 
				pad.properties.keepAspectRatio, 
				pad.createCommand(ActionInfo.JWEATHER_ASPECT_RATIO));
		if (map != null) {
			List<LayeredImage> layeredImages = map.getLayeredImages();
			// layer toggles only make sense when more than the base image (and key) exist
			if (!layeredImages.isEmpty() && layeredImages.size() > (pad.properties.showKey ? 2 : 1)) {
				for (LayeredImage img : layeredImages) {
					final LayeredImage layer = img;
					if (layer.isTurnable())
						menu.addCheckboxMenuItem(layer.getId(), null, -1, layer.isEnabledFor(pad.mapPanel), new Command() {
							public final void execute() {
								layer.setEnabledFor(pad.mapPanel, !layer.isEnabledFor(pad.mapPanel));
								pad.mapPanel.onAction();
							}
						});
				}
				menu.addSeparator();
			}
		}
		menu.addPrintMenuItem(pad, map != null);
		menu.addDefaultsMenu(pad);
		menu.addSeparator();
		menu.addDisplayPropsMenu(pad);
		return menu;
	}
	
}
