/*
 * Shows web feeds and their categories as a single-selection Swing tree and lets the user change
 * it with a right-click menu, the Delete and Enter keys and drag and drop. Menu entries and keys
 * build Command objects or dialogs that pass changes to the shared WebFeedManager, or rename
 * category nodes in place through the model. A drag within the tree moves a node in two halves:
 * the drop handler inserts a copy that takes over the source's children, and the drag-source
 * handler then removes the emptied original. Around each structural insert, expansion state is
 * saved into node flags and replayed afterwards. Rows counted over the whole model let the
 * selection be saved and restored.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCTree;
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
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FeedTree
	extends LCTree
	implements DndComponent
{
	/**
	 * Receives errors from reading drag transfer data; they are logged and not rethrown.
	 */
	private static final Logger log = Logger.getLogger(FeedTree.class);
	
	//--------------------------------------------------------------------------
	
	static final LanguageManager languageManager = LanguageManager.getInstance();
	/**
	 * Shared manager that removes, refreshes and marks nodes read and recomputes unread counts for
	 * this tree.
	 */
	static final WebFeedManager webFeedManager = WebFeedManager.getInstance();
	
	//--------------------------------------------------------------------------
	
	WebFeedPad pad;
	
	/**
	 * Colors and fonts that the cell renderer reads on every paint.
	 */
	private WebFeedProperties properties;
	
	/**
	 * The same model handed to the superclass; getSelectedNode falls back to its root, and
	 * category renames report their changes through it.
	 */
	DefaultTreeModel model;
	
	
	/**
	 * Wires the renderer, the right-click menu, the Delete and Enter keys and move-only drag and
	 * drop inside this tree; every listener refers back to this tree.
	 */
	public FeedTree(WebFeedPad pad, DefaultTreeModel model, WebFeedProperties properties)
	{
		super(model, 2);
		this.pad = pad;
		this.properties = properties;
		
		this.model = model;
		
		FeedTree tree = this;
		tree.setCellRenderer(tree.new FeedTreeCellRenderer());
		tree.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		// Single selection lets each action work on one node taken from getSelectionPath.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addMouseListener(new MouseAdapter()
		{
			public final void mouseClicked(MouseEvent event)
			{
				int button = event.getButton();
				TreePath path = tree.getPathForLocation(event.getX(), event.getY());
				// Both the platform popup trigger and the third mouse button open the menu.
				if (event.isPopupTrigger() || button == MouseEvent.BUTTON3)
				{
					// Right-clicking a row selects it first so the menu acts on that node;
					// clicking empty space keeps the current selection, and with no selection
					// getSelectedNode gives the root.
					if (path != null)
						tree.setSelectionPath(path);
					
					LCPopupMenu popup = new LCPopupMenu();
					
					FeedTree feedTree = tree;
					FeedTreeNode node = feedTree.getSelectedNode();
					boolean root = node.isRoot();
					
					feedTree.pad.addTreeToggleItem(popup);
					
					// New >
					popup.addSubmenu("new", languageManager.getCommonText("new"), (Icon) null);
					// New : Feed
					Command newCommand = new Command()
					{
						public final void execute()
						{
							new FeedDialog(feedTree).showCentered(feedTree.getCaller());
						}
					};
					popup.addSubmenuItem("new", languageManager.getText("comp.webfeed.feed").concat("..."), null, -1, newCommand);
					// New : Category
					newCommand = new Command()
					{
						public final void execute()
						{
							new NewCategoryDialog(feedTree).showCentered(feedTree.getCaller());
						}
					};
					popup.addSubmenuItem("new", languageManager.getCommonText("category").concat("..."), null, -1, newCommand);
					
					popup.addSeparator();
					
					// Refresh
					Command command = feedTree.refreshCommand(node);
					popup.addMenuItem(languageManager.getCommonText("refresh"), null, -1, command);
					
					// Mark All as Read
					command = feedTree.markReadCommand(node);
					popup.addMenuItem(languageManager.getText("comp.webfeed.mar"), null, -1, command);
					
					popup.addSeparator();
					
					// The root can be refreshed and marked read from this menu, but it gets no
					// Edit or Delete entries.
					if (!root)
					{
						// Edit ...
						command = feedTree.editCommand(node);
						popup.addMenuItem(languageManager.getCommonText("edit"), null, -1, command);
						// Delete
						command = feedTree.deleteCommand(node);
						popup.addMenuItem(languageManager.getCommonText("delete"), null, -1, command);
					}
					
					popup.addSeparator();
					
					// Finds the enclosing pad by walking up the component hierarchy, for the
					// defaults and display menus.
					WebFeedPad pad = (WebFeedPad) GuiUtil.findAncestorOfClass(feedTree, WebFeedPad.class);
					popup.addDefaultsMenu(pad);
					
					popup.addSeparator();
					
					popup.addDisplayPropsMenu(pad);
					
					popup.show(event.getComponent(), event.getX(), event.getY());
					// Returning here keeps a right-click from also running the left-click
					// selection below.
					return;
				}
				
				// Select the left-clicked path.
				if (button == MouseEvent.BUTTON1 && path != null)
					tree.setSelectionPath(path);
			}
		});
		
		// Add the keyboard listener (Delete removes, Enter edits the selected node).
		tree.addKeyListener(new KeyAdapter()
		{
			public final void keyPressed(KeyEvent event)
			{
				// Keys act only on a selected non-root node; with no selection or with the root
				// selected nothing happens.
				TreePath selectionPath = tree.getSelectionPath();
				if (selectionPath == null)
					return;
				
				FeedTreeNode node = (FeedTreeNode) selectionPath.getLastPathComponent();
				if (node == null || node.isRoot()) return;
				
				if (event.getKeyCode() == KeyEvent.VK_DELETE)
				{
					// Asks before deleting; only a Yes answer removes the node through the
					// manager.
					int option = GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(tree.getCaller()), languageManager.getText("comp.webfeed.delq"), false);
					
					if (option == JOptionPane.YES_OPTION) webFeedManager.removeNode(node);
				}
				else
				if (event.getKeyCode() == KeyEvent.VK_ENTER && !event.isAltDown())
				{
					// Enter edits the node (Alt+Enter is left alone): a feed opens the feed dialog
					// on the selected path, and a category opens a rename box prefilled with its
					// current name.
					if (node.isLeaf())
					{
						FeedDialog dialog = new FeedDialog(tree);
						dialog.setEditedNodePath(selectionPath);
						dialog.showCentered(tree.getCaller());
					}
					else
					{
						InputDialog dialog = new InputDialog(
							languageManager.getText("comp.webfeed.rnmc"),
							languageManager.getText("comp.webfeed.cname").concat(":"), node.getName(), 30)
						{
							// Rejects an empty name with an error and keeps the box open;
							// otherwise it renames the node at once and tells the model, so the
							// row repaints.
							protected final boolean validate(String text)
							{
								if (CommonUtils.isEmpty((Object) text))
								{
									showError(languageManager.getText("comp.webfeed.invname"));
									return false;
								}
								node.setName(text);
								tree.model.nodeChanged(node);
								return true;
							}
						};
						
						dialog.openDialog(GuiUtil.getVisibleAncestorWindow(tree.getCaller()));
					}
				}
			}
		});
		
		
		//*********************************************
		// Initialize the drag and drop functionality.
		//*********************************************
		FeedTree self = this;
		// Lets the tree scroll when the pointer is dragged past its visible edge.
		self.setAutoscrolls(true);
		DragSource defaultDragSource = DragSource.getDefaultDragSource();
		
		// Initialize the drop target; it is attached to the tree when a drag starts.
		DropTargetAdapter dropListener = new DropTargetAdapter()
		{
			public final void drop(DropTargetDropEvent event)
			{
				// Drops of other data or with other actions are ignored here without being
				// rejected.
				if (!event.isDataFlavorSupported(TransferableTreePath.FLAVOR) || event.getDropAction() != DnDConstants.ACTION_MOVE)
					return;
				
				Point location = event.getLocation();
				TreePath dropPath = self.getPathForLocation(location.x, location.y);
				if (dropPath != null)
				{
					FeedTreeNode node = (FeedTreeNode) dropPath.getLastPathComponent();
					// Dropping onto a feed counts as dropping into the category that holds it, and
					// that target is selected as feedback.
					if (node.isLeaf()) dropPath = dropPath.getParentPath();
					self.setSelectionPath(dropPath);
				}
				
				TreePath sourcePath = null;
				TransferableTreePath transferObject = null;
				try
				{
					transferObject = (TransferableTreePath) event.getTransferable().getTransferData(TransferableTreePath.FLAVOR); 
					sourcePath = transferObject.getPath();
				}
				catch(Exception e)
				{
					log.error("", e);
				}
				
				// The move is refused when there is no target, when the path comes from another
				// tree, when the target cannot hold children, when the target is the dragged node
				// itself, when it lies inside the dragged subtree, or when it is already the
				// dragged node's parent, which would change nothing.
				if (dropPath == null ||
					transferObject.getSourceTree() != self ||
					!((FeedTreeNode) dropPath.getLastPathComponent()).getAllowsChildren() ||
					dropPath.equals(sourcePath) ||
					sourcePath.isDescendant(dropPath) ||
					sourcePath.getParentPath().equals(dropPath))
				{
					event.rejectDrop();
					return;
				}
				
				event.acceptDrop(DnDConstants.ACTION_MOVE);
				
				FeedTreeNode destinationNode = (FeedTreeNode) dropPath.getLastPathComponent();
				if (destinationNode.isLeaf())
					destinationNode = (FeedTreeNode) destinationNode.getParent();
				
				FeedTreeNode sourceNode = (FeedTreeNode) sourcePath.getLastPathComponent();
				
				// Marks every currently expanded branch so restoreExpansion can reopen it after
				// nodeStructureChanged below resets the destination's subtree.
				TreePath[] expandedBranches = self.getExpandedPaths();
				for (TreePath branch : expandedBranches)
				{
					FeedTreeNode node = (FeedTreeNode) branch.getLastPathComponent();
					node.setWasExpanded(true);
				}
				
				// The dragged category is marked too; its copy takes the flag over below.
				if (!sourceNode.isLeaf() && self.isExpanded(sourcePath))
					sourceNode.setWasExpanded(true);
				
				// The copy is always appended as the last child of the destination.
				int pos = self.getModel().getChildCount(destinationNode);
				FeedTreeNode newNode = new FeedTreeNode(sourceNode.getUserObject());
				
				newNode.setWasExpanded(sourceNode.wasExpanded);
				// Children are copied into an array first because add detaches each one from
				// sourceNode and shifts the rest down: with children X, Y and Z, moving X makes Y
				// index 0, so adding while looping over getChildAt would skip every other child.
				int c = sourceNode.getChildCount();
				FeedTreeNode[] children = new FeedTreeNode[c];
				for (int i = 0; i < c; ++i)
				{
					children[i] = (FeedTreeNode) sourceNode.getChildAt(i);
				}
				for (FeedTreeNode child : children)
				{
					newNode.add(child);
				}
				
				DefaultTreeModel treeModel = (DefaultTreeModel) self.getModel();
				// Inserting and then announcing the structure change redraws the destination;
				// restoreExpansion then reopens the marked branches and clears their flags.
				treeModel.insertNodeInto(newNode, destinationNode, pos);
				treeModel.nodeStructureChanged(destinationNode);
				self.restoreExpansion();
				
				TreePath newPath = dropPath.pathByAddingChild(newNode);
				self.revealPath(newPath);
				
				// Unread totals are recomputed from the new node upwards through its new
				// ancestors.
				webFeedManager.updateUnreadUpwards(newNode);
			}
			
			// Runs the same checks as drop while the pointer moves, so the drag is accepted or
			// rejected over each row and the target category stays selected.
			public final void dragOver(DropTargetDragEvent event)
			{
				if (!event.isDataFlavorSupported(TransferableTreePath.FLAVOR) || event.getDropAction() != DnDConstants.ACTION_MOVE)
				{
					return;
				}

				Point location = event.getLocation();
				TreePath dropPath = self.getPathForLocation(location.x, location.y);
				if (dropPath != null)
				{
					FeedTreeNode node = (FeedTreeNode) dropPath.getLastPathComponent();
					if (node.isLeaf()) dropPath = dropPath.getParentPath();
					self.setSelectionPath(dropPath);
				}
				
				TreePath sourcePath = null;
				TransferableTreePath transferObject = null;
				try
				{
					transferObject = (TransferableTreePath) event.getTransferable().getTransferData(TransferableTreePath.FLAVOR); 
					sourcePath = transferObject.getPath();
				}
				catch (Exception e)
				{
					log.error("", e);
				}
				if (dropPath == null ||
					transferObject.getSourceTree() != self ||
					!((FeedTreeNode) dropPath.getLastPathComponent()).getAllowsChildren() ||
					dropPath.equals(sourcePath) ||
					sourcePath.isDescendant(dropPath) ||
					sourcePath.getParentPath().equals(dropPath))
				{
					event.rejectDrag();
					return;
				}
				
				event.acceptDrag(DnDConstants.ACTION_MOVE);
			}
		};
		// Created without a component, so it receives drops only once the gesture listener
		// attaches it to this tree at drag start; dragDropEnd clears it again after a move.
		DropTarget dropTarget = new DropTarget(null, DnDConstants.ACTION_MOVE, dropListener, true);
		
		// Drag source code...
		DragSourceAdapter dragListener = new DragSourceAdapter()
		{
			// The drag-source half of a move: once the drop has moved the children to the copy,
			// the original node is removed and unread totals are updated from its old parent
			// upwards.
			public final void dragDropEnd(DragSourceDropEvent event)
			{
				if (event.getDropAction() != DnDConstants.ACTION_MOVE)
					return;
				
				try 
				{
					TransferableTreePath transferObject = (TransferableTreePath) event.getDragSourceContext().getTransferable().getTransferData(TransferableTreePath.FLAVOR); 
					
					TreePath sourcePath = transferObject.getPath();
					// The parent is read before removal, because removing the node from the model
					// detaches it from its parent.
					FeedTreeNode node = (FeedTreeNode) sourcePath.getLastPathComponent(); 
					FeedTreeNode parent = (FeedTreeNode) node.getParent();
					
					((DefaultTreeModel) self.getModel()).removeNodeFromParent(node);
					
					webFeedManager.updateUnreadUpwards(parent);
				}
				catch (Exception e)
				{
					log.error("", e);
				}
				dropTarget.setComponent(null);
			}
		};
		
		DragGestureListener gestureListener = new DragGestureListener()
		{
			public final void dragGestureRecognized(DragGestureEvent event)
			{
				// A drag starts only when the shared GUI check allows it, the trigger is a
				// left-button mouse event and the source supplies a tree path at the pointer.
				if (!GuiUtil.isDragEventAllowed(event)) return;
				
				InputEvent inputEvent = event.getTriggerEvent();
				Component eventSource = event.getComponent();
				if (inputEvent instanceof MouseEvent && eventSource instanceof DndComponent)
				{
					MouseEvent mouseEvent = (MouseEvent) inputEvent;
					if (mouseEvent.getButton() != MouseEvent.BUTTON1)
						return;
					
					// Get the transferable object.
					Object transferObject = ((DndComponent) eventSource).getTransferableAt(mouseEvent.getPoint());
					// Start the drag only for a tree path transferable.
					if (transferObject instanceof TransferableTreePath)
					{
						// The drop target is attached only for this drag.
						dropTarget.setComponent(self);
						event.startDrag(DragSource.DefaultMoveDrop, (Transferable) transferObject, dragListener);
					}
				}
			}
		};
		
		// Move is the only action offered, which matches the move checks in drop and dragOver.
		defaultDragSource.createDefaultDragGestureRecognizer(self, DnDConstants.ACTION_MOVE, gestureListener);
	}
	/**
	 * Returns the selected node, or the root when nothing is selected, so the menu commands always
	 * get a node.
	 */
	public FeedTreeNode getSelectedNode()
	{
		TreePath selectionPath = getSelectionPath();
		if (selectionPath != null) return (FeedTreeNode) selectionPath.getLastPathComponent();
		return (FeedTreeNode) model.getRoot();
	}
	/**
	 * The node is fixed when the command is built, not looked up again when it runs.
	 */
	public final Command refreshCommand(FeedTreeNode node)
	{
		Command command = new Command()
		{
			public final void execute()
			{
				WebFeedManager.refreshNode(node);
			}
		};
		return command;
	}
	public final Command markReadCommand(FeedTreeNode node)
	{
		Command command = new Command()
		{
			public final void execute()
			{
				webFeedManager.markNodeRead(node);
			}
		};
		return command;
	}
	/**
	 * Edits the given non-root node: a feed opens the feed dialog on the current selection path,
	 * and a category opens the same rename box as Enter. When the tree itself is hidden, the
	 * panel's tree button is then synced and refreshed.
	 */
	public final Command editCommand(FeedTreeNode node)
	{
		Command command = new Command()
		{
			public final void execute()
			{
				if (!node.isRoot())
				{
					if (node.isLeaf())
					{
						FeedDialog dialog = new FeedDialog(FeedTree.this);
						// The popup selected the clicked row before building this command, so the
						// selection path ends at the same node.
						dialog.setEditedNodePath(getSelectionPath());
						dialog.showCentered(getCaller());
					}
					else
					{
						InputDialog dialog = new InputDialog(
							languageManager.getText("comp.webfeed.rnmc"),
							languageManager.getText("comp.webfeed.cname").concat(":"), node.getName(), 30)
						{
							protected final boolean validate(String text)
							{
								if (CommonUtils.isEmpty((Object) text))
								{
									showError(languageManager.getText("comp.webfeed.invname"));
									return false;
								}
								node.setName(text);
								FeedTree.this.model.nodeChanged(node);
								return true;
							}
						};
						
						dialog.openDialog(GuiUtil.getVisibleAncestorWindow(getCaller()));
					}
					
					WebFeedPanel panel = pad.getWebFeedPanel();
					if (!panel.isTreeVisible())
					{
						panel.syncTreeButton();
						pad.getTreeButton().refreshState();
					}
				}
			}
		};
		return command;
	}
	/**
	 * Asks for confirmation, removes the given non-root node through the manager, and then resyncs
	 * the tree button when the tree is hidden, as editCommand does.
	 */
	public final Command deleteCommand(FeedTreeNode node)
	{
		Command command = new Command()
		{
			public final void execute()
			{
				if (!node.isRoot())
				{
					int option = GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(getCaller()), languageManager.getText("comp.webfeed.delq"), false);
					
					if (option == JOptionPane.YES_OPTION)
					{
						webFeedManager.removeNode(node);
						
						WebFeedPanel panel = pad.getWebFeedPanel();
						if (!panel.isTreeVisible())
						{
							panel.syncTreeButton();
							pad.getTreeButton().refreshState();
						}
					}
				}
			}
		};
		return command;
	}
	/**
	 * Dialogs are centered on, and take their window from, the tree while it is shown, and
	 * otherwise the tree button that stands in for it.
	 */
	public Component getCaller()
	{
		if (pad.getWebFeedPanel().isTreeVisible())
			return this;
		else
			return pad.getTreeButton();
	}
	/**
	 * Wraps the path under the point together with this tree as source, which drop checks to
	 * refuse paths from other trees; empty space gives null, so no drag starts.
	 */
	public final Object getTransferableAt(Point location)
	{
		TreePath path = getPathForLocation(location.x, location.y);
		if (path == null) return null;
		TransferableTreePath tp = new TransferableTreePath(path, this);
		return tp;
	}
	/**
	 * Replays the wasExpanded flags set before a structural change, starting at the root.
	 */
	public final void restoreExpansion()
	{
		TreeNode root = (TreeNode) getModel().getRoot();
		TreePath path = new TreePath(root);
		restoreExpansionAt(path);
	}
	/**
	 * Visits children before the node itself, expands each flagged path and then clears its flag,
	 * so each flag is used once.
	 */
	private void restoreExpansionAt(final TreePath parent)
	{
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0)
		{
			Enumeration children = node.children();
			while (children.hasMoreElements())
			{
				TreeNode child = (TreeNode) children.nextElement();
				
				TreePath path = parent.pathByAddingChild(child);
				restoreExpansionAt(path);
			}
		}
		
		FeedTreeNode feedNode = (FeedTreeNode) parent.getLastPathComponent();
		if (feedNode.wasExpanded)
		{
			expandPath(parent);
			feedNode.setWasExpanded(false);
		}
	}
	/**
	 * Collects expanded paths top-down from the root; a collapsed node ends the walk through its
	 * branch, and a collapsed root gives an empty array.
	 */
	public TreePath[] getExpandedPaths()
	{
		TreeNode root = (TreeNode) getModel().getRoot();
		List<TreePath> list = new ArrayList<TreePath>();
		TreePath path = new TreePath(root);
		collectExpandedPaths(path, list);
		return list.toArray(new TreePath[list.size()]);
	}
	
	private void collectExpandedPaths(final TreePath parent, final List<TreePath> list)
	{
		if (!isExpanded(parent))
			return;
		
		list.add(parent);
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0)
		{
			for (Enumeration children = node.children(); children.hasMoreElements();)
			{
				TreeNode child = (TreeNode) children.nextElement();
				TreePath path = parent.pathByAddingChild(child);
				collectExpandedPaths(path, list);
			}
		}
	}
	/**
	 * Adds the value as a new node that is not flagged for expansion.
	 */
	public final synchronized void addNode(Object nodeValue, TreePath path)
	{
		addNodeExpanded(nodeValue, false, path);
	}
	/**
	 * Appends a new node for the value under the node at path, or under its parent when that node
	 * is a leaf, keeps the existing expansion, and reveals and selects the new node. With expand
	 * set, the new node is flagged so restoreExpansion opens it.
	 */
	public final synchronized void addNodeExpanded(Object nodeValue, boolean expand, TreePath path)
	{
		FeedTreeNode newNode = new FeedTreeNode(nodeValue);
		if (expand) newNode.setWasExpanded(true);
		FeedTreeNode node = (FeedTreeNode) path.getLastPathComponent();
		FeedTreeNode destinationNode = node;
		if (node.isLeaf())
		{
			destinationNode = (FeedTreeNode) node.getParent();
			// The path moves up as well, so the revealed path below is the parent plus the new
			// node.
			path = path.getParentPath();
		}
		
		FeedTree tree = this;
		
		TreePath[] expandedBranches = tree.getExpandedPaths();
		for (TreePath branch : expandedBranches)
		{
			FeedTreeNode eNode = (FeedTreeNode) branch.getLastPathComponent();
			eNode.setWasExpanded(true);
		}
		
		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		// An insertion index equal to the child count appends the node at the end.
		treeModel.insertNodeInto(newNode, destinationNode, tree.getModel().getChildCount(destinationNode));
		treeModel.nodeStructureChanged(destinationNode);
		tree.restoreExpansion();
		revealPath(path.pathByAddingChild(newNode));
	}
	/**
	 * Expands the ancestors, scrolls the row into view and selects it; makeVisible comes first
	 * because a path inside a collapsed branch has no bounds to scroll to.
	 */
	public final void revealPath(TreePath path)
	{
		makeVisible(path);
		scrollRectToVisible(getPathBounds(path));
		setSelectionPath(path);
	}
	/**
	 * Selects the node at a row counted over the whole model, as saved by saveSelectionState; row
	 * 0, or a row past the model's end, selects display row 0 instead.
	 */
	public final void selectRow(int row)
	{
		if (row == 0)
		{
			setSelectionRow(0);
			return;
		}
		
		TreePath path = getPathForSelectedRow(row);
		if (path == null)
		{
			setSelectionRow(0);
			return;
		}
		setSelectionPath(path);
	}
	/**
	 * Stores the selection's model row under treeselrow, counted the same way
	 * getPathForSelectedRow reads it, so selectRow can restore it; a result of -1 stores nothing.
	 */
	public final void saveSelectionState(LCSessionProperties props)
	{
		FeedTree tree = this;
		int row = tree.findRow(0, new TreePath(tree.getModel().getRoot()), tree.getSelectionPath());
		if (row != -1) props.setInt("treeselrow", row);
	}
	public TreePath getPathForSelectedRow(int row)
	{
		return findPathByRow(0, new TreePath(getModel().getRoot()), row);
	}
	// Rows are counted over the whole model, collapsed branches included.
	private TreePath findPathByRow(int searchRow, TreePath parent, int requestedRow)
	{
		// searchRow is always the row of parent. A child whose subtree ends before requestedRow is
		// skipped by adding its descendant count plus one, and the child whose subtree holds the
		// row becomes the new parent. Example: root, then A with A1 and A2, then B gives rows 0 to
		// 4; for row 3, A covers rows 1 to 3, so the walk descends into A, skips A1 to reach row 3
		// and returns A2.
		while (true)
		{
			if (searchRow == requestedRow) return parent;
			
			++searchRow;
			TreeNode pathNode = (TreeNode) parent.getLastPathComponent();
			
			// A leaf reached without a match means the row lies past the model's end.
			if (pathNode.getChildCount() <= 0) return null;
			
			Enumeration children = pathNode.children(); 
			while (children.hasMoreElements())
			{
				TreeNode child = (TreeNode) children.nextElement();
				
				if (searchRow == requestedRow) return parent.pathByAddingChild(child);
				
				int shift = getTreePath(child);
				if (searchRow + shift + 1 > requestedRow)
				{
					parent = parent.pathByAddingChild(child);
					break;
				}
				else
					searchRow += (shift + 1);
				
				if (!children.hasMoreElements()) return null;
			}
		}
	}
	/**
	 * Counts every descendant of the node, not the node itself: A with leaf children A1 and A2
	 * gives (0+1)+(0+1)=2.
	 */
	private int getTreePath(TreeNode node)
	{
		if (node.getChildCount() == 0) return 0;
		int shift = 0;
		Enumeration nodes = node.children();
		while (nodes.hasMoreElements())
			shift += getTreePath((TreeNode) nodes.nextElement()) + 1;
		return shift;
	}
	// Returns the row of requestedPath, or the negated next row when it is not found below parent.
	private int findRow(int row, TreePath parent, TreePath requestedPath)
	{
		// Pre-order walk in which row is the row of parent. Example with root, A (A1, A2) and B,
		// searching for A2: A1 returns -3, the loop carries row 3 on, and A2 matches at 3. The
		// root can only match directly, as 0, so the check for a positive result below is enough
		// for children.
		if (parent.equals(requestedPath)) return row;
		
		++row;
		TreeNode pathNode = (TreeNode) parent.getLastPathComponent();
		if (pathNode.getChildCount() > 0)
		{
			Enumeration children = pathNode.children(); 
			while (children.hasMoreElements())
			{
				TreeNode child = (TreeNode) children.nextElement();
				int r = findRow(row, parent.pathByAddingChild(child), requestedPath);
				if (r > 0) return r;
				row = -r;
			}
		}
		return -row;
	}
	public WebFeedPad getWebFeedPad()
	{
		return pad;
	}
	
	/**
	 * Paints nodes in the colors and fonts from properties, bold where the node has unread items,
	 * and chooses an icon by node kind.
	 */
	final class FeedTreeCellRenderer
		extends DefaultTreeCellRenderer
	{
		FeedTreeCellRenderer()
		{
			super();
		}
		
		@Override
		public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			FeedTreeNode node = (FeedTreeNode) value;
			FeedTree feedTree = (FeedTree) tree;
			boolean printing = feedTree.isPrinting();
			// Printer-friendly colors apply only while printing; during any print the selection
			// colors equal the normal ones, so selected rows print without a highlight.
			boolean printerFriendly = printing && FeedTree.this.isPrinterFriendly();
			
			setBackgroundNonSelectionColor(printerFriendly ? PrintUtils.BACKGROUND_COLOR : FeedTree.this.properties.background);
			setTextNonSelectionColor(printerFriendly ? PrintUtils.FOREGROUND_COLOR : FeedTree.this.properties.foreground);
			setBackgroundSelectionColor(printing ? getBackgroundNonSelectionColor() : FeedTree.this.properties.selectionBackground);
			setTextSelectionColor(printing ? getTextNonSelectionColor() : FeedTree.this.properties.selectionForeground);
			setFont(node.getNumUnread() > 0 ? FeedTree.this.properties.bodyFontBold : FeedTree.this.properties.bodyFontPlain);
			
			// The focus border is never painted.
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, false);
			
			// The root shows an animated refresh icon while the manager refreshes and the pad icon
			// scaled to 16 otherwise. Feeds get no icon, and categories use the category icon for
			// both open and closed states, in its bright version for printer-friendly output.
			if (node.isRoot())
			{
				if (webFeedManager.isRefreshInProgress())
				{
					// Animated icon; the observer repaints the node on each frame.
					ImageIcon icon = (ImageIcon) new ResourceManager.StateIconInfo(ResourceManager.REFRESH_ANIMATION_ICON.getBaseName()).getIcon();
					icon.setImageObserver(FeedTree.this.new LCTreeNodeImageObserver(tree, node));
					setIcon(icon);
				}
				else
				{
					setIcon(GuiUtil.resizeIcon(ResourceManager.getIconByKey(LCPadType.webfeed.getType()), 16));
				}
			}
			else if (leaf)
			{
				setIcon(null);
			}
			else
			{
				Icon icon = printerFriendly ? ResourceManager.CATEGORY_ICON.getBrightIcon() : ResourceManager.CATEGORY_ICON.getIcon();
				setOpenIcon(icon);
				setClosedIcon(icon);
			}
			return this;
		}
		
		/**
		 * Installs the tree's labelUI in place of the look-and-feel default whenever the UI is
		 * updated.
		 */
		@Override
		public final void updateUI()
		{
			setUI(FeedTree.this.labelUI);
		}
	}
}
