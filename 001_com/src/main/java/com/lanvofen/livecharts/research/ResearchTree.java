/*
 * Shows research items in a tree whose two top-level branches, favorites and printfolios, the user
 * can reorganize with drag and drop, a context menu and the Delete key. During a drag inside this
 * tree, dragOver works out the target and stores it in the shared fields dropParent, dropBefore
 * and dropAfter. The cell renderer paints a marker from those fields, and drop reads them to
 * insert a copy of the dragged node and sometimes remove the source. drop relies on the state left
 * by the last dragOver and always clears it afterwards. Helpers also save and restore which
 * top-level categories are expanded, as comma-separated ids.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCTree;
import com.lanvofen.livecharts.common.InnerMenu;
import com.lanvofen.livecharts.dialogs.InputDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.TransferableTreePath;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree component for the research pad. It is also its own drag source: getTransferableAt decides
 * which rows may be dragged.
 */
@SuppressWarnings("serial")
public class ResearchTree extends LCTree implements DndComponent {

	static final Logger log = Logger.getLogger(ResearchTree.class);
	static final LanguageManager languageManager = LanguageManager.getInstance();

	/**
	 * Owning pad; it supplies the display properties, the print, defaults and display menus, and
	 * the action that hides the tree.
	 */
	private ResearchPad pad;

	ResearchTreeModel model;
	
	/**
	 * Cached from the model; these two nodes are compared by identity with path component 1 to
	 * tell which branch a path lies in.
	 */
	ResearchTreeNode favoritesNode;
	ResearchTreeNode printfoliosNode;

	//Variables to hold node data to be dropped
	ResearchTreeNode dropParent;
	/**
	 * At most one of dropBefore and dropAfter is set. If both are null, drop appends a leaf to
	 * dropParent, or places a category after dropParent's leading categories. The renderer reads
	 * all three fields to paint the drop marker.
	 */
	ResearchTreeNode dropBefore;
	ResearchTreeNode dropAfter;

	private ResearchProperties properties;

	public ResearchTree(ResearchPad pad, ResearchTreeModel model) {
		super(model, 0);
		this.pad = pad;
		properties = pad.getResearchProperties();

		this.model = model;
		this.favoritesNode = model.getFavoritesNode();
		this.printfoliosNode = model.getPrintfoliosNode();
		
		// Alias for this tree inside the anonymous listeners, where this would mean the listener
		// object.
		final ResearchTree tree = this;
		
		setCellRenderer(new ResearchTreeCellRenderer());
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		// Single selection lets deleteSelected and the popup actions work on exactly one path.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// deleteSelected ignores nodes outside the favorites and printfolios branches, so
				// Delete does nothing elsewhere.
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					tree.deleteSelected();
				}
			}
		});
		
		setAutoscrolls(true);
		DragSource dragSource = DragSource.getDefaultDragSource();
		// Created with no component; it is attached to this tree in the drag gesture listener just
		// before a drag starts.
		final DropTarget target = new DropTarget(null, 
				DnDConstants.ACTION_MOVE, new DropTargetListener() {
			
			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				GuiUtil.forwardDragEnter(tree, dtde);
			}
			@Override
			public void dragOver(DropTargetDragEvent event) {
				// Drag-over is handled here only for a tree-path move whose source tree is this
				// tree; every other drag goes to GuiUtil.
				boolean acceptDraggedItem = event.isDataFlavorSupported(TransferableTreePath.FLAVOR) 
				&& event.getDropAction() == DnDConstants.ACTION_MOVE
				&& getTransferSourceTree(event.getTransferable()) == tree;
				if (acceptDraggedItem) {
					Point screenPoint = event.getLocation();
					TreePath dropPath = tree.getPathForLocation(screenPoint.x, screenPoint.y);
					// Reset on every pointer move so that no target from an earlier position
					// remains. If no branch below sets dropParent, drop does nothing and no marker
					// is painted.
					tree.dropParent = null;
					tree.dropBefore = null;
					tree.dropAfter = null;
					// dropPath is null over empty space, and the check returns false for null, so
					// nothing is accepted there.
					if (tree.isUnderFavoritesOrPrintfolios(dropPath)) {
						ResearchTreeNode targetNode = (ResearchTreeNode)dropPath.getLastPathComponent();
						TreePath sourcePath = getTransferPath(event.getTransferable());
						if (!sourcePath.isDescendant(dropPath)) { //reject dropping a node onto itself or its descendants
							boolean dropUnderFavorites = tree.isUnderFavorites(dropPath);
							boolean dragUnderFavorites = tree.isUnderFavorites(sourcePath);

							ResearchTreeNode sourceNode = (ResearchTreeNode)sourcePath.getLastPathComponent();
							// Leaf or category, for both the dragged node and the target, chooses
							// which of the placement rules below applies.
							boolean dragLeaf = sourceNode.isLeaf();
							boolean dropLeaf = targetNode.isLeaf();
							
							if (!dropLeaf) {
								if (dragLeaf) {
									// A dragged leaf becomes a child of the target category. The
									// printfolios root itself never takes leaves.
									if (targetNode != tree.printfoliosNode) {
										tree.dropParent = targetNode;
									}
								} else {
									// A category moved within favorites can go before, after or
									// into another favorites category.
									if (dragUnderFavorites && dropUnderFavorites) {
										if (targetNode == tree.favoritesNode) {
											tree.dropParent = tree.favoritesNode;
										} else { //drop_before / drop_after / make_child logic
											// Rows have 3-pixel edge zones. Example: bounds y=40
											// and height=18 give H=58. Pointer y=41 gives offset
											// 1, so drop before. Pointer y=56 is 2 from the
											// bottom, so drop after. Pointer y=48 makes the target
											// the new parent.
											Rectangle dropPathBounds = tree.getPathBounds(dropPath);
											int y = screenPoint.y - dropPathBounds.y;
											int H = dropPathBounds.y + dropPathBounds.height;
											if (y < 3) {
												tree.dropBefore = targetNode;
												tree.dropParent = (ResearchTreeNode) targetNode.getParent();
											} else if (H - screenPoint.y < 3) {
												tree.dropAfter = targetNode;
												tree.dropParent = (ResearchTreeNode) targetNode.getParent();
											} else {
												tree.dropParent = targetNode;
											}
										}
									} else if (!dropUnderFavorites) {
										if (targetNode == tree.printfoliosNode) {
											tree.dropParent = tree.printfoliosNode;
										} else {
											Rectangle dropPathBounds = tree.getPathBounds(dropPath);
											int y = screenPoint.y - dropPathBounds.y;
											int h = dropPathBounds.height;
											// Half-row split. With height 18, an offset of 8 is
											// below 9 and means before, while an offset of 9 means
											// after.
											if (y < h/2) {
												tree.dropBefore = targetNode;
											} else {
												tree.dropAfter = targetNode;
											}
											tree.dropParent = (ResearchTreeNode) targetNode.getParent();
										}
									}
								}
							} else { // dropping onto a leaf
								// A dragged leaf goes before or after the target leaf, split at
								// half the row height.
								if (dragLeaf) {
									Rectangle dropPathBounds = tree.getPathBounds(dropPath);
									int y = screenPoint.y - dropPathBounds.y;
									int h = dropPathBounds.height;
									if (y < h/2) {
										tree.dropBefore = targetNode;
									} else {
										tree.dropAfter = targetNode;
									}
								}
								// Without the parentheses this reads dragLeaf ||
								// (dragUnderFavorites && dropUnderFavorites). A favorites category
								// dropped on a leaf gets no before/after node, so drop places it
								// after the leading categories of the leaf's parent. A category
								// dropped on a leaf under printfolios is ignored.
								if (dragLeaf || dragUnderFavorites && dropUnderFavorites) {
									tree.dropParent = (ResearchTreeNode) targetNode.getParent();
								}
							}
							//when dropping before a node whose previous sibling is collapsed,
							//mark the drop as AFTER that sibling instead
							if (tree.dropBefore != null) {
								// dropParent is never null here, because every path that sets
								// dropBefore also sets dropParent.
								int index = tree.dropParent.getIndex(tree.dropBefore);
								if (index > 0) {
									ResearchTreeNode prevNode = 
										(ResearchTreeNode)tree.dropParent.getChildAt(index - 1);
									// The insert index stays the same, since the previous index
									// plus one equals the target's index. Only the row that draws
									// the line changes, to the bottom edge of the collapsed
									// sibling.
									TreePath prevPath = dropPath.getParentPath().pathByAddingChild(prevNode);
									if (!tree.isExpanded(prevPath)) {
										tree.dropBefore = null;
										tree.dropAfter = prevNode;
									}
								}
							}
						}
					}
					// Repaint so the renderer shows the marker for the new drop fields.
					tree.repaint();
				} else {
					GuiUtil.forwardDragOver(tree, event);
				}
			}
			
			@Override
			public void dragExit(DropTargetEvent dte) {
				GuiUtil.forwardDragExit(tree, dte);
			}
			
			@Override
			public void dropActionChanged(DropTargetDragEvent dtde) {
				GuiUtil.forwardDropActionChanged(tree, dtde);
			}
			
			@Override
			public void drop(DropTargetDropEvent event) {
				boolean acceptDraggedItem = event.isDataFlavorSupported(TransferableTreePath.FLAVOR) 
				&& event.getDropAction() == DnDConstants.ACTION_MOVE;
				if (acceptDraggedItem) {
					try {
						TreePath sourcePath = getTransferPath(event.getTransferable());
						ResearchTreeNode sourceNode = (ResearchTreeNode)sourcePath.getLastPathComponent();
						// A null dropParent means the last dragOver found no valid target, so the
						// drop only clears the state.
						if (tree.dropParent != null) {
							// dropAfter means the index after that node. If neither neighbour is
							// set, -1 stays, which copyNode treats as append.
							int dropIndex = -1;
							if (tree.dropBefore != null) {
								dropIndex = tree.dropParent.getIndex(tree.dropBefore);
							} else if (tree.dropAfter != null){
								dropIndex = tree.dropParent.getIndex(tree.dropAfter);
								if (dropIndex != -1) {
									dropIndex ++;
								}
							}
							// Categories are kept ahead of leaves. Example: children [CatA, CatB,
							// Leaf1] give index 2, so the category lands before Leaf1.
							if (dropIndex == -1 && !sourceNode.isLeaf()) {
								dropIndex = countLeadingCategories(tree.dropParent);
							}
							// A leaf moved to a different parent that already holds its id is
							// refused with a message, and the tree is left unchanged.
							if (sourceNode.isLeaf() && sourceNode.getParent() != tree.dropParent
									&& tree.dropParent.hasLeafId(sourceNode.getId())) {
								GuiUtil.showInfoDialog(
										GuiUtil.getVisibleAncestorWindow(ResearchTree.this), 
										languageManager.getText("comp.research.resexists")); //$NON-NLS-1$
							} else {
								String name = sourceNode.getName();
								// A duplicate name under the new parent gets a numeric suffix.
								// Example: if "News" exists, "News (1)" is tried, then "News (2)",
								// until hasCategoryNamed finds no case-insensitive match.
								if (!sourceNode.isLeaf() && sourceNode.getParent() != tree.dropParent 
										&& hasCategoryNamed(tree.dropParent, name)) {
									String baseName = name;
									int number = 1;
									do {
										name = baseName + " (" + (number++) + ")"; 
									} while (hasCategoryNamed(tree.dropParent, name));
								}
								// The copy is a new node with no expansion state, so whether the
								// source was expanded is recorded before copying.
								boolean reexpand = !sourceNode.isLeaf() 
										&& tree.isExpanded(new TreePath(sourceNode.getPath()));
								// The structure-change event below makes JTree drop the expansion
								// state of dropParent's descendants, so the expanded child
								// categories are saved first and restored afterwards.
								List expandedChildPaths = getExpandedChildPaths(tree.dropParent);
								ResearchTreeNode node = copyNode(tree.dropParent, sourceNode, dropIndex, false);
								node.setName(name);
								tree.model.nodeStructureChanged(tree.dropParent);
								TreeNode[] parentPathToRoot = tree.dropParent.getPath();
								// The source is removed only when reordering within the same
								// parent, or when both the source and the destination are in
								// favorites. parentPathToRoot[1] is the destination's top-level
								// branch. In every other case the drag copies, for example a leaf
								// dragged from one printfolio into another stays in both.
								if (sourceNode.getParent() == tree.dropParent || 
										tree.isUnderFavorites(sourcePath) && parentPathToRoot[1] == tree.favoritesNode) {
									tree.model.removeNodeFromParent(sourceNode);
								}

								reexpandPaths(expandedChildPaths);

								TreePath path = new TreePath(node.getPath());
								if (reexpand) {
									GuiUtil.setExpandedRecursively(tree, path, true);
								}
								// Select the inserted node so the moved item stays highlighted.
								tree.getSelectionModel().setSelectionPath(path);
							}
						}
					} catch (Exception e) {
						// Failures are only logged; the drop fields below are still cleared.
						log.error("", e);
					}
					tree.dropParent = null;
					tree.dropBefore = null;
					tree.dropAfter = null;
					tree.repaint();
				} else {
					GuiUtil.forwardDrop(tree, event);
				}
			}
			
		}, true);

		dragSource.createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_MOVE,
				new DragGestureListener() {

			@Override
			public void dragGestureRecognized(DragGestureEvent event) {
				if (!GuiUtil.isDragEventAllowed(event)) {
					return;
				}
			    InputEvent trigger = event.getTriggerEvent();
			    Component component = event.getComponent();
			    if (trigger instanceof MouseEvent && 
			    		component instanceof DndComponent) {
			    	MouseEvent me = (MouseEvent)trigger;
			    	// Only the left mouse button starts a drag.
			    	if (me.getButton() != MouseEvent.BUTTON1) {
			    		return;
			    	}
			    	DndComponent src = (DndComponent)component;
			        // getTransferableAt returns null for rows that may not be dragged, so the
			        // instanceof check also filters those out.
			        Object transferable = src.getTransferableAt(me.getPoint());
			        if (transferable instanceof TransferableTreePath) {
			        	target.setComponent(tree);
			        	//Start dragging
			        	event.startDrag(DragSource.DefaultMoveDrop, (Transferable)transferable, null);
			        }
			    }
			}
		});
		
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e){ 
				if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3){  
					showPopupMenu(e);
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3){  
					showPopupMenu(e);
				}
			}
			
			// Selects the row under the pointer, then builds the menu by branch: category actions
			// under favorites, printfolio actions under printfolios, copy actions for leaves, and
			// the pad's common items. Over empty space, selected is null and only the common items
			// appear.
			private void showPopupMenu(final MouseEvent event) {
				TreePath path = tree.getPathForLocation(event.getX(), event.getY());
				if (path != null) {
					tree.setSelectionPath(path);
				}
				LCPopupMenu popup = new LCPopupMenu();
				
				final ResearchTreeNode selected;
				selected = path == null ? null : (ResearchTreeNode)path.getLastPathComponent();
				final boolean selectedIsLeaf = selected != null && selected.isLeaf();

				if (tree.isUnderFavorites(path)) {
					popup.addMenuItem(
							languageManager.getText("comp.research.newcat"), //$NON-NLS-1$
							null,
							-1,
							new Command() {
								@Override
								public void execute() {
									InputDialog dialog = new InputDialog(
											languageManager.getText("comp.research.newcat"), //$NON-NLS-1$
											languageManager.getText("comp.research.catname"), null, 20) { //$NON-NLS-1$
										@Override
										protected boolean validate(String value) {
											if (CommonUtils.isEmpty((Object) value)) {
												showError(languageManager.getText("comp.research.emptycat")); //$NON-NLS-1$
												return false;
											} else {
												// With a leaf selected, the new category becomes its
												// sibling; otherwise it becomes a child of the
												// selected category, which may be the favorites
												// root.
												ResearchTreeNode parent = selectedIsLeaf ? (ResearchTreeNode)selected.getParent() : selected;
												if (hasCategoryNamed(parent, value)) {
													showError(languageManager.getText("comp.research.catexists")); //$NON-NLS-1$
													return false;
												}
											} 
											// The category is created inside validate, so it is
											// added only once the name passes both checks.
											addCategory(selectedIsLeaf ? 
													(ResearchTreeNode)selected.getParent() 
													: selected, value);
											return true;
										}
									};
									dialog.openDialog(
											GuiUtil.getVisibleAncestorWindow(tree));
								}
							});
					// Rename is offered for favorites categories but not for the favorites root.
					if (!selected.isLeaf() && selected != tree.favoritesNode) {
						popup.addMenuItem(languageManager.getText("common.rename"),  //$NON-NLS-1$
								null,
								-1, 
								new Command() {
									@Override
									public void execute() {
										final boolean isPrintfolio = tree.model.isInPrintfolios(selected); 
										InputDialog dialog = new InputDialog(
												languageManager.getText(
														isPrintfolio ? "comp.research.renprfol" : "comp.research.rencat"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
												languageManager.getText(
														isPrintfolio ? "comp.research.prfolname" : "comp.research.catname"),  //$NON-NLS-1$ //$NON-NLS-2$
												selected.getName(), 20) {
											@Override
											protected boolean validate(String value) {
												if (CommonUtils.isEmpty((Object) value)) {
													showError(languageManager.getText(
															isPrintfolio ? "comp.research.emptyprfol" : "comp.research.emptycat")); //$NON-NLS-1$ //$NON-NLS-2$
													return false;
												} else if (!value.equalsIgnoreCase(selected.getName())) {
													if (hasCategoryNamed((ResearchTreeNode)selected.getParent(), value)) {
														showError(languageManager.getText(
																isPrintfolio ? "comp.research.prfolexists" : "comp.research.catexists"));  //$NON-NLS-1$ //$NON-NLS-2$
														return false;
													}
												}
												selected.setName(value);
												tree.model.nodeChanged(selected);
												return true;
											}
										};
										dialog.openDialog(
												GuiUtil.getVisibleAncestorWindow(tree));
									}
							});
					}
					if (selected != tree.favoritesNode) {
						popup.addMenuItem(languageManager.getText("common.delete"),  //$NON-NLS-1$
								null,
								-1, 
								new Command() {
									@Override
									public void execute() {
										tree.deleteSelected();
									}
							});
					}
				} else if (tree.isUnderPrintfolios(path)) {
					// New printfolios are always added directly under the printfolios root,
					// whatever is selected.
					popup.addMenuItem(languageManager.getText("comp.research.newprfol"), //$NON-NLS-1$
							null,
							-1,
							new Command() {
								@Override
								public void execute() {
									InputDialog dialog = new InputDialog(
											languageManager.getText("comp.research.newprfol"), //$NON-NLS-1$
											languageManager.getText("comp.research.prfolname"), null, 20) { //$NON-NLS-1$
										@Override
										protected boolean validate(String value) {
											if (CommonUtils.isEmpty((Object) value)) {
												showError(languageManager.getText("comp.research.emptyprfol")); //$NON-NLS-1$
												return false;
											} else {
												if (hasCategoryNamed(tree.printfoliosNode, value)) {
													showError(languageManager.getText("comp.research.prfolexists")); //$NON-NLS-1$
													return false;
												}
											} 
											addCategory(tree.printfoliosNode, value);
											return true;
										}
									};
									dialog.openDialog(
											GuiUtil.getVisibleAncestorWindow(tree));
								}
							});
					// Rename is offered only when the model reports the selection as being in
					// printfolios.
					if (tree.model.isInPrintfolios(selected)) {
						popup.addMenuItem(languageManager.getText("common.rename"),  //$NON-NLS-1$
								null,
								-1, 
								new Command() {
									@Override
									public void execute() {
										final boolean isPrintfolio = tree.model.isInPrintfolios(selected); 
										InputDialog dialog = new InputDialog(
												languageManager.getText(
														isPrintfolio ? "comp.research.renprfol" : "comp.research.rencat"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
												languageManager.getText(
														isPrintfolio ? "comp.research.prfolname" : "comp.research.catname"),  //$NON-NLS-1$ //$NON-NLS-2$
												selected.getName(), 20) {
											@Override
											protected boolean validate(String value) {
												if (CommonUtils.isEmpty((Object) value)) {
													showError(languageManager.getText(
															isPrintfolio ? "comp.research.emptyprfol" : "comp.research.emptycat")); //$NON-NLS-1$ //$NON-NLS-2$
													return false;
												} else if (!value.equalsIgnoreCase(selected.getName())) {
													if (hasCategoryNamed((ResearchTreeNode)selected.getParent(), value)) {
														showError(languageManager.getText(
																isPrintfolio ? "comp.research.prfolexists" : "comp.research.catexists"));  //$NON-NLS-1$ //$NON-NLS-2$
														return false;
													}
												}
												selected.setName(value);
												tree.model.nodeChanged(selected);
												return true;
											}
										};
										dialog.openDialog(
												GuiUtil.getVisibleAncestorWindow(tree));
									}
							});
					}
					if (selected != tree.printfoliosNode) {
						popup.addMenuItem(languageManager.getText("common.delete"),  //$NON-NLS-1$
								null,
								-1, 
								new Command() {
									@Override
									public void execute() {
										tree.deleteSelected();
									}
							});
					}
				}
				if (selectedIsLeaf) {
					final String leafId = selected.getId();
					if (!tree.isUnderFavorites(path)) {
						JMenuItem itemAddToFavorites = popup.addMenuItem(
								languageManager.getText("comp.research.addtofav"), //$NON-NLS-1$
								null,
								-1,
								new Command() {
									@Override
									public void execute() {
										tree.copyToFavorites(selected);
									}
								});
						// Disabled when favorites already holds this leaf's id, so the same item
						// is not added twice.
						itemAddToFavorites.setEnabled(!tree.favoritesNode.hasLeafId(leafId));
					}
					if (!tree.isUnderPrintfolios(path)) {
						InnerMenu prfolsMenu = popup.addSubmenu("addtoprfol", //$NON-NLS-1$
								languageManager.getText("comp.research.addtoprfol"), //$NON-NLS-1$
								(Icon)null);
						// One submenu item per child of the printfolios root. Each is disabled if
						// that printfolio already holds the leaf, and the whole submenu is
						// disabled when there are no printfolios.
						Enumeration children = tree.printfoliosNode.children();
						while (children.hasMoreElements()) {
							final ResearchTreeNode node = (ResearchTreeNode) children.nextElement();
							JMenuItem itemAddToPrintfolio = popup.addSubmenuItem("addtoprfol", //$NON-NLS-1$
									node.getName(),
									null,
									-1,
									new Command() {
										@Override
										public void execute() {
											tree.copyToPrintfolio(selected, node);
										}
									});
							itemAddToPrintfolio.setEnabled(!node.hasLeafId(leafId));
						}
						prfolsMenu.setEnabled(
								tree.printfoliosNode.getChildCount() > 0);
					}
				}
				// These common items are added whatever the selection.
				popup.addSeparator();
				popup.addMenuItem(languageManager.getText("comp.research.hidetree"), //$NON-NLS-1$
						null,
						-1,
						new Command() {
							@Override
							public void execute() {
								tree.pad.setTreeVisible(false);
							}
						});
				popup.addPrintMenu(tree.pad);
				popup.addDefaultsMenu(tree.pad);
				popup.addSeparator();
				popup.addDisplayPropsMenu(tree.pad);
				popup.show(event.getComponent(), event.getX(), event.getY());
			}
		});
		ResearchTreeNode rootNode = model.getRootNode();
		// Top-level children that have no children of their own are passed to expandPath;
		// favorites is then expanded fully.
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			ResearchTreeNode child = (ResearchTreeNode)rootNode.getChildAt(i);
			if (child != null && child.getChildCount() == 0) {
				TreePath pathToRoot = new TreePath(child.getPath());
				expandPath(pathToRoot);
			}
		}
		GuiUtil.setExpandedRecursively(this, model.getFavoritesPath(), true);
	}
	
	/**
	 * Deletes selected node if it is allowed.
	 */
	public final void deleteSelected() {
		// A null path, a path outside both branches, and either branch root are all ignored. The
		// question text depends on the branch and on whether the node is a leaf. The node is
		// removed only on OK, through the model so that views are notified.
		TreePath path = getSelectionPath();
		if (!isUnderFavoritesOrPrintfolios(path)) {
			return;
		}
		ResearchTreeNode node = (ResearchTreeNode)path.getLastPathComponent();
		if (node == favoritesNode || node == printfoliosNode) {
			return;
		}
		String question;
		if (isUnderFavorites(path)) {
			question = languageManager.getText(node.isLeaf() ? 
					"comp.research.delres" : "comp.research.delcat"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			question = languageManager.getText(node.isLeaf() ? 
				"comp.research.delprfolres" : "comp.research.delprfol"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (GuiUtil.showQuestionDialog(
				GuiUtil.getVisibleAncestorWindow(this), 
				question,
				false) == JOptionPane.OK_OPTION) {
			model.removeNodeFromParent(node);
		}
	}

	/**
	 * Component 1 is the root's child on the path. Example: [root, favorites, CatA] is under
	 * favorites, while [root] alone has one component and is not.
	 */
	protected final boolean isUnderFavorites(TreePath path) {
		if (path != null && path.getPathCount() >= 2) {
			if (path.getPathComponent(1) == favoritesNode) {
				return true;
			}
		}
		return false;
	}
	
	protected final boolean isUnderPrintfolios(TreePath path) {
		if (path != null && path.getPathCount() >= 2) {
			if (path.getPathComponent(1) == printfoliosNode) {
				return true;
			}
		}
		return false;
	}

	private boolean isUnderFavoritesOrPrintfolios(TreePath path) {
		if (path != null && path.getPathCount() >= 2) {
			return path.getPathComponent(1) == favoritesNode
			|| path.getPathComponent(1) == printfoliosNode;
		}
		return false;
	}
	
	/**
	 * Copies a node and its children into the given parent.
	 * @param parent node to insert the copy into
	 * @param node node to copy
	 * @param index insert index, -1 if insert at end
	 * @param forceNewIds if true, copied categories keep the ids of the source nodes
	 * @return new node
	 */
	final ResearchTreeNode copyNode(ResearchTreeNode parent, ResearchTreeNode node, 
			int index, boolean forceNewIds) {
		// A leaf copy wraps the same ResearchItem object in a new node. A category copy gets a new
		// ResearchCategory built from the old one with the chosen id, then its children are copied
		// recursively and appended in order. The flag passed down becomes true once the node moves
		// to a different parent, so descendants keep their ids in the fresh copy.
		if (node.isLeaf()) {
			ResearchItem item = (ResearchItem)node.getUserObject();
			ResearchTreeNode copy = new ResearchTreeNode(item);
			if (index < 0) {
				parent.add(copy);
			} else {
				parent.insert(copy, index);
			}
			return copy;
		} else {
			//a copy within the node's own parent, or whose id is taken in the new parent, gets a free id,
			//otherwise the original id is kept
			String id = forceNewIds || node.getParent() != parent && !hasChildId(parent, node.getId())
					? node.getId() : parent.getFirstAvaliableId();
			ResearchCategory category = (ResearchCategory)node.getUserObject();
			category = new ResearchCategory(id, category);
			ResearchTreeNode copy = new ResearchTreeNode(category);
			if (index < 0) {
				parent.add(copy);
			} else {
				parent.insert(copy, index);
			}
			Enumeration enumeration = node.children();
			while (enumeration.hasMoreElements()) {
				copyNode(copy, (ResearchTreeNode)enumeration.nextElement(), -1, forceNewIds ||
												node.getParent() != parent);
			}
			return copy;
		}
	}
	
	/**
	 * Checks direct children only; a null id never matches.
	 */
	private static boolean hasChildId(ResearchTreeNode parent, String id) {
		Enumeration children = parent.children();
		while (children.hasMoreElements()) {
			ResearchTreeNode child = (ResearchTreeNode) children.nextElement();
			if (id != null && id.equals(child.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null if the transfer data cannot be read; the error is logged.
	 */
	private static TreePath getTransferPath(Transferable transferable) {
		try {
			TransferableTreePath transferPath = (TransferableTreePath)transferable.getTransferData(TransferableTreePath.FLAVOR); 
			return transferPath.getPath();
		} catch (Exception e) {
			log.error("Error getting transferable path: " + e);
			return null;
		}
	}
	
	/**
	 * Returns the tree the drag came from, or null if the transfer data cannot be read.
	 */
	private static LCTree getTransferSourceTree(Transferable transferable) {
		try {
			TransferableTreePath transferPath = (TransferableTreePath)transferable.getTransferData(TransferableTreePath.FLAVOR); 
			return transferPath.getSourceTree();
		} catch (Exception e) {
			log.error("Error getting transferable path: " + e);
			return null;
		}
	}
	
	/**
	 * Counts the categories before the first leaf, which is the insert index that keeps categories
	 * first. Example: [C1, C2, L1, C3] gives 2, and an empty node gives 0.
	 */
	private static int countLeadingCategories(ResearchTreeNode node) {
		Enumeration children = node.children();
		int count = 0;
		while (children.hasMoreElements()) {
			ResearchTreeNode child = (ResearchTreeNode) children.nextElement();
			if (child.isLeaf()) {
				break;
			}
			count++;
		}
		return count;
	}

	/**
	 * Collects only the direct child categories that are expanded now; leaves and deeper levels
	 * are skipped.
	 */
	private List getExpandedChildPaths(ResearchTreeNode node) {
		List expandedPaths = new ArrayList();
		TreePath parentPath = new TreePath(node.getPath());
		Enumeration children = node.children();
		while (children.hasMoreElements()) {
			ResearchTreeNode child = (ResearchTreeNode) children.nextElement();
			if (!child.isLeaf()) {
				TreePath childPath = parentPath.pathByAddingChild(child);
				if (isExpanded(childPath)) {
					expandedPaths.add(childPath);
				}
			}
		}
		return expandedPaths;
	}
	
	private void reexpandPaths(List paths) {
		for (Iterator i = paths.iterator(); i.hasNext();) {
			TreePath path = (TreePath) i.next();
			GuiUtil.setExpandedRecursively(this, path, true);
		}
	}
	
	@Override
	public final Object getTransferableAt(Point screenPoint) {
		TreePath path = this.getPathForLocation(screenPoint.x, screenPoint.y);
		if (path == null) {
			return null;
		}
		ResearchTreeNode node = (ResearchTreeNode)path.getLastPathComponent();
		if (node.isLeaf() || (node != favoritesNode && isUnderFavorites(path)) 
				|| (node != printfoliosNode && isUnderPrintfolios(path))) {
			return new TransferableTreePath(path, this);
		}
		return null;
	}
	
	public final void updateAppearance() {
		setBackground(properties.background);
		setForeground(properties.foreground);
		setFont(properties.font2);
		// Row height follows the configured font so that rows fit the text.
		setRowHeight(GuiUtil.getRowHeight(properties.font2));
	}

	public String getSelectedPath() {
		// Turns the selection into the model's id-path string; selectById does the reverse, and
		// does nothing if no node matches.
		return ResearchTreeModel.pathToIds(getSelectionPath());
	}
	
	public final void selectById(String id) {
		ResearchTreeNode node = model.getNodeByPath(id);
		if (node != null) {
			getSelectionModel().setSelectionPath(new TreePath((node.getPath())));
		}
	}
	
	/**
	 * The new category gets the parent's first free id and is inserted after the parent's existing
	 * categories, before its leaves. It is then selected and expanded.
	 */
	protected final void addCategory(ResearchTreeNode parent, String name) {
		String newId = parent.getFirstAvaliableId();
		ResearchCategory category = new ResearchCategory(newId, name);
		ResearchTreeNode node = new ResearchTreeNode(category);
		model.insertNodeInto(node, parent, countLeadingCategories(parent));
		TreePath path = new TreePath(model.getPathToRoot(node));
		setSelectionPath(path);
		expandPath(path);
	}

	/**
	 * Records only the root's direct child categories that are expanded, excluding favorites, as
	 * comma-joined ids such as "a,b". expandCategories reads this format back.
	 */
	public String getExpandedCategories() {
		StringBuilder expanded = new StringBuilder();
		ResearchTreeNode rootNode = model.getRootNode();
		Enumeration children = rootNode.children();
		TreePath rootPath = new TreePath(rootNode);
		while (children.hasMoreElements()) {
			ResearchTreeNode child = (ResearchTreeNode)children.nextElement();
			if (child != favoritesNode && !child.isLeaf() 
					&& isExpanded(rootPath.pathByAddingChild(child))) {
				if (expanded.length() > 0) {
					expanded.append(",");
				}
				expanded.append(child.getId());
			}
		}
		return expanded.toString();
	}

	public final void expandCategories(String categories) {
		// A null or empty string leaves the expansion unchanged. Only the root's direct children
		// whose ids are in the list are expanded.
		if (CommonUtils.isEmpty((Object) categories)) {
			return;
		}
		String[] ids = categories.split(",");
		Set set = new HashSet();
		for (String id : ids) {
			set.add(id);
		}
		ResearchTreeNode rootNode = model.getRootNode();
		Enumeration children = rootNode.children();
		TreePath rootPath = new TreePath(rootNode);
		while (children.hasMoreElements()) {
			ResearchTreeNode child = (ResearchTreeNode)children.nextElement();
			if (!child.isLeaf() && set.contains(child.getId())) {
				expandPath(rootPath.pathByAddingChild(child));
			}
		}
	}
	
	/**
	 * Checks the names of direct child categories, ignoring case. A leaf with the same name does
	 * not count.
	 */
	public static boolean hasCategoryNamed(ResearchTreeNode parent, String name) {
		Enumeration children = parent.children();
		while (children.hasMoreElements()) {
			ResearchTreeNode child = (ResearchTreeNode)children.nextElement();
			if (!child.isLeaf() && child.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	protected final void copyToFavorites(ResearchTreeNode source) {
		// Expanded favorites categories are saved before the structure change and restored after
		// it. The leaf is appended at the end of favorites.
		List expandedChildPaths = getExpandedChildPaths(favoritesNode);
		copyNode(favoritesNode, source, -1, false);
		model.nodeStructureChanged(favoritesNode);
		expandPath(model.getFavoritesPath());
		reexpandPaths(expandedChildPaths);
	}
	
	protected final void copyToPrintfolio(ResearchTreeNode source,
			ResearchTreeNode prfol) {
		// Appends a copy of the item to the printfolio and expands it so the new entry is visible.
		copyNode(prfol, source, -1, false);
		model.nodeStructureChanged(prfol);
		TreePath printfolioPath = new TreePath(model.getPathToRoot(prfol));
		expandPath(printfolioPath);
	}

	/**
	 * A single renderer is reused for every row. getTreeCellRendererComponent stores the row's
	 * node, and the paintComponent call that follows uses it to decide which drop marker to draw.
	 */
	final class ResearchTreeCellRenderer extends DefaultTreeCellRenderer {

		//node being rendered, used to paint the drop markers
		private ResearchTreeNode node;
		
		private ResearchTreeCellRenderer() {
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			// Print colours are used only when printing in printer-friendly mode. While printing,
			// selection colours equal the normal ones, so the selection does not show on paper.
			Color background = ResearchTree.this.isPrinting() && ResearchTree.this.isPrinterFriendly()
					? PrintUtils.PRINT_BACKGROUND : properties.background;
			setBackgroundNonSelectionColor(background);
			setTextNonSelectionColor(ResearchTree.this.isPrinting() && ResearchTree.this.isPrinterFriendly()
					? PrintUtils.PRINT_FOREGROUND : properties.foreground);
			setBackgroundSelectionColor(ResearchTree.this.isPrinting() ? background : properties.selectionBackground);
			setTextSelectionColor(ResearchTree.this.isPrinting() ? getTextNonSelectionColor() : properties.selectionForeground);
			setFont(properties.font2);
			// hasFocus is passed as false so no focus border is drawn.
			super.getTreeCellRendererComponent(
                    tree, value, sel,
                    expanded, leaf, row,
                    false);
			node = (ResearchTreeNode)value;
			// Icons are chosen in this order: root, leaf, favorites root, printfolios root, a
			// printfolio, then any other category.
			if (node.isRoot()) {
				setIcon(null);
			} else if (node.isLeaf()) {
				setIcon(ResourceManager.RESEARCH_ITEM_ICON.pickIcon(background));
			} else if (node == favoritesNode) {
				setIcon(GuiUtil.resizeIcon(ResourceManager.FAVORITES_ICON, 16));
			} else if (node == printfoliosNode) {
				setIcon(GuiUtil.resizeIcon(ResourceManager.PRINTFOLIOS_ICON.pickIcon(background), 16));
			} else if (node.getParent() == printfoliosNode) {
				setIcon(ResourceManager.PRINTFOLIO_ICON.pickIcon(background));
			} else {
				setIcon(ResourceManager.CATEGORY_ICON.pickIcon(background));
			}
			return this;
		}

		@Override
		public void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			graphics.setColor(ResearchTree.this.isPrinting() && ResearchTree.this.isPrinterFriendly()
					? PrintUtils.PRINT_FOREGROUND : properties.foreground);
			// The parent target is outlined with a rectangle, dropBefore draws a line on the top
			// edge and dropAfter one on the bottom edge. Each row draws at most one marker,
			// because of the early returns.
			if (node == dropParent) {
				graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				return;
			}
			if (node == dropBefore) {
				graphics.drawLine(0, 0, getWidth() - 1, 0);
				return;
			}
			if (node == dropAfter) {
				graphics.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
			}
		}

		@Override
		public void updateUI() {
			//use the UI supplied by the tree instead of the look and feel default
			setUI(ResearchTree.this.labelUI);
		}
	}

}
