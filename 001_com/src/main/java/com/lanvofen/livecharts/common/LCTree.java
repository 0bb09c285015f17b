package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.component.PrinterFriendlyActiveComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCLabelUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A JTree with custom expand/collapse icons, printer-friendly painting and an optional incremental text search
 * of the node contents.  Three search modes are supported: 0 (no search), 1 (the standard JTree key handling,
 * the default) and 2 (incremental search).  In incremental mode the typed keys are captured by a key event
 * dispatcher while the tree (or its scroll pane) has focus; the typed text is shown in a small box in the upper
 * corner of the tree and the first node whose text matches it is selected.  The search is cancelled with ESC,
 * the left/right keys, by deleting the whole search text or, optionally, when the tree loses focus.
 */
public class LCTree extends JTree implements PrinterFriendlyActiveComponent
{
    private static final Color hashColorLight = new Color(164, 164, 164);
    private static final Color hashColorDark = new Color(72, 72, 72);
    private static LCProperties properties = LCProperties.getInstance();
    private static LanguageManager languageManager = LanguageManager.getInstance();

    private Icon expandedIcon = null;
    private Icon collapsedIcon = null;
    private Color expandedIconColor = null;
    private Color collapsedIconColor = null;
    private int searchMode = 1;
    private boolean cancelSearchOnFocusLost = false;
    private String searchText = null;
    private java.util.List searchNodes = null;
    private TreeNode searchMatchNode = null;
    private boolean searchActive = false;
    private LCTreeKeyEventDispatcher keyEventDispatcher;
    private Rectangle searchBounds = null;
    private int savedSelectionMode;
    private boolean savedExpandsSelectedPaths;
    private boolean printing = false;
    private boolean printerFriendly = false;
    private boolean tooltipRegistered = false;
    protected LCLabelUI labelUI = new LCLabelUI();

    /*****************************************************************************************************************/
    /********************************************** Constructor Methods **********************************************/
    /*****************************************************************************************************************/

	/**
     * Creates a LCTree without a model, using the standard search mode, and with the tooltip
     * manager registered.
	 */
	public LCTree()
	{
		this(1);
	}

    /**
     * Creates a LCTree for a given TreeModel, using the standard search mode, and with the tooltip
     * manager registered.
     *
     * @param newModel The model the LCTree should use.
     */
    public LCTree(TreeModel newModel)
    {
        this(newModel, 1);
    }

    /**
     * Creates a LCTree without a model and with the given search mode.
     *
     * @param newSearchMode The mode to use for searching the tree: 0 (none), 1 (standard) or 2 (incremental).
     */
    public LCTree(int newSearchMode)
    {
        this(null, newSearchMode);
    }

    /**
     * Creates a LCTree with the given model and search mode.
     *
     * @param newModel The model the LCTree should use.
     * @param newSearchMode The mode to use for searching the tree: 0 (none), 1 (standard) or 2 (incremental).
     */
	public LCTree(TreeModel newModel, int newSearchMode)
    {
        super(newModel);
        searchMode = newSearchMode;
        setCellRenderer(new LCTreeCellRenderer());
        setUI(new LCTreeUI());
        if (!tooltipRegistered)
        {
            // JTree shows per-row tooltips only while registered with the ToolTipManager. The
            // registration is undone in finalize().
            ToolTipManager.sharedInstance().registerComponent(this);
            tooltipRegistered = true;
        }

        // Register key listener for dispatching and set a focus listener to cancel the search if listener does not
        // allow for text searching and the tree focus is cancelled.
        if (searchMode == 2)
        {
            cancelSearchOnFocusLost = true; // Tells focus listener it can cancel search when focus is lost
            keyEventDispatcher = new LCTreeKeyEventDispatcher();
            // The dispatcher is registered with the application-wide focus manager in addNotify(),
            // so it sees every key event, not just this tree's. It is removed again in removeNotify().
            addFocusListener(new FocusListener()
            {
                public final void focusGained(FocusEvent e)
                {
                }

                public final void focusLost(FocusEvent e)
                {
                    if (!cancelSearchOnFocusLost)
                        return;

                    // If focus was lost by a component inside of this components scrollpane container, then do not cancel search
                    Component scrollPane;
                    // Focus moving to another component in the same LCScrollPane, such as a scroll
                    // bar, keeps the search. This matches the dispatcher, which also accepts keys
                    // from such components.
                    if ((scrollPane = GuiUtil.findAncestorOfClass(LCTree.this, LCScrollPane.class)) != null)
                    {
                        if (GuiUtil.isAncestorOf(scrollPane, e.getOppositeComponent()))
                            return;
                    }
                    clearSearch();
                }
            });
        }
        else
        {
            cancelSearchOnFocusLost = false;
        }
    }

    /*****************************************************************************************************************/
    /************************************************ Public Methods *************************************************/
    /*****************************************************************************************************************/
    
    /**
     * This routine returns whether an interactive search operation is currently active for this tree instance.
     *
     * @return true if the incremental search mode is used and a search is active.
     */
    public boolean isSearchActive()
    {
        // The search flag counts only in incremental mode.
        if ((searchMode == 2) && (searchActive))
            return true;
        return false;
    }

    /**
     * This routine returns the current value of the search mode that this tree is using: 0 (none),
     * 1 (standard) or 2 (incremental).
     *
     * @return The value of the search mode option being used by this tree instance.
     */
    public int getSearchMode()
    {
        return searchMode;
    }

    /**
     * This method returns whether the tree should cancel searching when the tree focus is lost.  It is initially
     * true when the incremental search mode is used.
     *
     * @return true if the search is cancelled when the tree focus is lost.
     */
    public boolean isCancelSearchOnFocusLost()
    {
        return cancelSearchOnFocusLost;
    }

    /**
     * This method sets whether the tree should cancel searching when the tree focus is lost.
     *
     * @param set true to cancel the search when the tree focus is lost.
     */
    public void setCancelSearchOnFocusLost(boolean set)
    {
        cancelSearchOnFocusLost = set;
    }

    /**
     * Returns the background color inherited from the tree's ancestors.
     *
     * @return the inherited background color.
     */
    protected Color getParentBackground()
    {
        return GuiUtil.getInheritedBackground(this);
    }

    protected void paintComponent(Graphics graphics)
    {
        super.paintComponent(graphics);

        if ((searchMode == 2) && (searchActive))
        {
            Color bgColor = new Color(255, 255, 200);
            Color fgColor = Color.black;
            Color borderColor = LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR");
            TreeCellRenderer cellRend;
            Font font;
            if (((cellRend = getCellRenderer()) instanceof DefaultTreeCellRenderer))
                font = ((DefaultTreeCellRenderer)cellRend).getFont();
            else
                font = getFont();

            Rectangle boundsRect = getVisibleRect();
            Graphics2D g2 = (Graphics2D)graphics;
            Composite prevComposite = g2.getComposite();
            Font prevFont = g2.getFont();
            // The fill is 80% opaque so the rows beneath stay faintly visible. The border and text
            // below are drawn fully opaque.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
            font = font.deriveFont(Font.PLAIN);
            FontMetrics fm = graphics.getFontMetrics(font);
            int textWidth = 0;
            if (!CommonUtils.isEmpty(searchText))
                textWidth = fm.stringWidth(searchText);
            // The "WW" minimum keeps a short search text from producing a sliver of a box.
            int width = Math.max(textWidth, fm.stringWidth("WW"));
            int height = fm.getHeight();
            // The box is right-aligned with a 1-pixel margin when it fits, otherwise it spans the
            // visible width. With a visible x of 0, a width of 200 and a text width of 50, the box
            // is at x 143 with width 56, ending at 199.
            if ((boundsRect.width - 8) > width)
                searchBounds = new Rectangle((boundsRect.x + boundsRect.width) - width - 7, boundsRect.y + 1, width + 6, height + 4);
            else
            {
                searchBounds = new Rectangle(boundsRect.x + 1, boundsRect.y + 1, boundsRect.width - 2, height + 4);
                // Text in a full-width box is truncated to fit 4 pixels inside each side.
                width = boundsRect.width - 8;
            }
            g2.setColor(bgColor);
            g2.fillRect(searchBounds.x, searchBounds.y, searchBounds.width, searchBounds.height);

            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
            g2.setColor(borderColor);
            g2.drawRect(searchBounds.x, searchBounds.y, searchBounds.width - 1, searchBounds.height - 1);
            if (!CommonUtils.isEmpty(searchText))
            {
                String showText = searchText;
                showText = GuiUtil.truncateTextWithEllipsis(g2, showText, font, width, 0);
                if (searchMatchNode == null)
                {
                    // Red marks "no match", unless the background is too close to red to read it.
                    if (!GuiUtil.isCloseTo(bgColor, Color.red, 20))
                        g2.setColor(Color.red);
                    else
                        g2.setColor(GuiUtil.isDarkColor(bgColor) ? Color.white : Color.black);
                }
                else
                    g2.setColor(fgColor);
                g2.setFont(font);
                // Text is centred when it fits in the box, otherwise drawn 3 pixels in from the
                // left edge.
                int drawX = searchBounds.x + (width > textWidth ? (searchBounds.width - textWidth) / 2 : 3);
                GuiUtil.setActiveTextAntialiasing(g2);
                // Puts the middle of the text's ascent-to-descent span at the middle of the box.
                g2.drawString(showText, drawX, searchBounds.y + ((searchBounds.height + fm.getMaxAscent() - fm.getMaxDescent()) / 2));
            }
            // Font and composite are put back so anything painted later with this Graphics is
            // unaffected.
            g2.setFont(prevFont);
            g2.setComposite(prevComposite);
        }
    }

    public boolean isPrinting()
    {
        return printing;
    }

    public void setPrinterFriendly(boolean friendly)
    {
        printerFriendly = friendly;
    }

    public boolean isPrinterFriendly()
    {
        return printerFriendly;
    }

    public void print(Graphics graphics)
    {
        // The flag is read by the UI and renderer while painting for print. The finally block
        // resets it even if printing throws.
        printing = true;
        try
        {
            super.print(graphics);
        }
        finally
        {
            printing = false;
        }
    }

    protected void printComponent(Graphics graphics)
    {
        super.printComponent(graphics);
    }

    public JToolTip createToolTip()
    {
        return new LCToolTip();
    }

    public String getToolTipText(MouseEvent event)
    {
        if (event != null)
        {
            Point p;
            p = event.getPoint();
            if ((searchMode == 2) && (searchActive))
            {
                // Over the search box, the search tooltip takes precedence over the tooltip of the
                // row beneath it.
                if ((searchBounds != null) && (searchBounds.contains(p)) && (!CommonUtils.isEmpty(searchText)))
                {
                    String tipText = "<b>" + languageManager.getCommonText("searchfor") + ":</b> " + searchText;
                    if (searchMatchNode == null)
                        tipText += "<br>" + languageManager.getCommonText("searchnomatch");
                    return tipText;
                }
            }
            int selRow = getRowForLocation(p.x, p.y);
            TreeCellRenderer cellRend = getCellRenderer();
            if ((selRow != -1) && (cellRend != null))
            {
                Object node;
                TreePath treePath;
                node = (treePath = getPathForRow(selRow)).getLastPathComponent();
                Component comp;
                if ((comp = cellRend.getTreeCellRendererComponent(this, node, isRowSelected(selRow), isExpanded(selRow),
                                                                  getModel().isLeaf(node), selRow, true)) instanceof JComponent)
                {
                    String tipText;
                    Rectangle bounds = getPathBounds(treePath);
                    // Moves the point into the cell's own coordinates, so the renderer component
                    // sees the same point as if it were really laid out there. For a point of
                    // (120, 45) and path bounds at (20, 36), this gives (100, 9).
                    p.translate(-bounds.x, -bounds.y);
                    MouseEvent sub = new MouseEvent(comp, event.getID(), event.getWhen(), event.getModifiers(), p.x, p.y,
                                                    event.getClickCount(), event.isPopupTrigger());
                    if ((tipText = ((JComponent)comp).getToolTipText(sub)) == null)
                    {
                        if (cellRend instanceof DefaultTreeCellRenderer)
                        {
                            // Without a renderer tooltip, show the node text when the node is not fully visible.
                            Rectangle visibleRect = getVisibleRect();
                            // The renderer's text was set by the getTreeCellRendererComponent call
                            // above, so it is this row's text.
                            if (!visibleRect.contains(bounds))
                                tipText = ((DefaultTreeCellRenderer)cellRend).getText();
                        }
                    }
                    return tipText;
                }
            }
        }
        return null;
    }

    /*****************************************************************************************************************/
    /******************************************** Public Local Methods ***********************************************/
    /*****************************************************************************************************************/

    final public void clearSearch()
    {
        // If search is already cancelled, then do not do it again
        if (!searchActive)
            return;

        // The early return above keeps this restore from applying settings that no startSearch()
        // has recorded.
        searchActive = false;
        searchNodes = null;
        searchText = null;
        searchBounds = null;
        getSelectionModel().setSelectionMode(savedSelectionMode);
        setExpandsSelectedPaths(savedExpandsSelectedPaths);
        repaint();
    }

    private TreePath getTreePath(TreeNode node)
    {
        return new TreePath(getPathToRoot(node, 0));
    }

    /**
     * Builds the root-to-node array by recursing up to the root first. Depth counts the nodes seen
     * so far, the array is allocated only once the null parent above the root is reached, and each
     * node is stored on the way back down. For C under B under root A, the depths are 1, 2 and 3,
     * the array has length 3, and A, B and C land at indexes 0, 1 and 2. A null node at depth 0
     * returns null.
     */
    private TreeNode[] getPathToRoot(TreeNode node, int depth)
    {
        TreeNode[] retNodes;

        // This method recursively constructs the array
        // adding nodes from the root down.
        if (node == null)
        {
            if (depth == 0)
                return null;
            else
                retNodes = new TreeNode[depth];
        }
        else
        {
            depth++;
            retNodes = getPathToRoot(node.getParent(), depth);
            // length - depth is this node's distance from the root, so the root is always at index
            // 0 and the given node is last.
            retNodes[retNodes.length - depth] = node;
        }
        return retNodes;
    }

    /**
     * This method returns the next node in the model tree being used by the tree.  It starts at the given
     * node and returns its first child, if any, otherwise the next sibling, if any, otherwise goes back up the
     * tree until a next sibling of an ancestor is found.
     *
     * @param node The node to start from; must not be null.
     * @return The next node in the tree or null if there is none.
     */
    private TreeNode getNextNode(TreeNode node)
    {
        TreeNode thisNode = node;
        TreeNode foundNode;
        if (thisNode.getChildCount() > 0)
            return thisNode.getChildAt(0);
        TreeNode parent = node.getParent();
        while (parent != null)
        {
            TreeNode sib = thisNode;
            TreeNode obj1 = parent;
            int ind;
            // Takes the next sibling when this node is not its parent's last child; otherwise
            // there is no sibling.
            foundNode = (((ind = parent.getIndex(sib)) < (obj1.getChildCount() - 1)) ? obj1.getChildAt(ind + 1) : null);
            if (foundNode != null)
                return foundNode;
            // Moves up one level and retries, so the walk is a pre-order traversal. The root,
            // having no parent, ends it.
            if ((parent = (thisNode = parent).getParent()) == null)
                return null;
        }
        return null;
    }

    public TreeNode getRoot()
    {
        Object obj;
        if ((obj = getModel().getRoot()) instanceof TreeNode)
            return (TreeNode)obj;
        return null;
    }

    private TreeNode getAdjacentMatch(TreeNode currentNode, int direction)
    {
        int index;
        // A node not in the list yields null. Moving past either end wraps around, and a direction
        // other than 1 or -1 yields null.
        if ((index = searchNodes.indexOf(currentNode)) == -1)
            return null;
        if (direction == 1)
        {
            index++;
            if (index < searchNodes.size())
                return (TreeNode)searchNodes.get(index);
            else
                return (TreeNode)searchNodes.get(0);
        }
        else if (direction == -1)
        {
            index--;
            if (index >= 0)
                return (TreeNode)searchNodes.get(index);
            else
                return (TreeNode)searchNodes.get(searchNodes.size() - 1);
        }
        return null;
    }

    public void addNotify()
    {
        super.addNotify();
        if (keyEventDispatcher != null)
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);
    }

    public void removeNotify()
    {
        if (keyEventDispatcher != null)
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
        super.removeNotify();
    }

    protected void finalize() throws Throwable
    {
        if (keyEventDispatcher != null)
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
        if (tooltipRegistered)
        {
            ToolTipManager.sharedInstance().unregisterComponent(this);
            tooltipRegistered = false;
        }
        super.finalize();
    }

    public final void selectNode(DefaultMutableTreeNode node)
    {
        if (node == null)
            return;
        TreePath tp = new TreePath(node.getPath());
        getSelectionModel().setSelectionPath(tp);
        scrollPathToVisible(tp);
    }

    public DefaultMutableTreeNode getActiveTreeNode()
    {
        TreePath selectedPath;
        if ((selectedPath = getSelectionPath()) != null)
            return (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
        return null;
    }

    public Object getValue()
    {
        DefaultMutableTreeNode node;
        if ((node = getActiveTreeNode()) != null)
            return node.getUserObject();

        return null;
    }

    /**
     * Finds and returns a node with the specified data.  The search is performed
     * via a recursive algorithm which will search all nodes until a node whose
     * user object is the given data is found.
     *
     * @param searchData the user object to look for.
     * @return the node holding the data, or null if there is none.
     */
    public final TreeNode findNode(Object searchData)
    {
        TreeNode curNode;
        return findNodeIn((curNode = getRoot()), searchData);
    }

    private TreeNode findNodeIn(TreeNode node, Object data)
    {
        TreeNode ret;
        if (data == null)
            return null;
        // Nodes are compared by identity with the user object, not with equals(). Null data or a
        // null node ends the search. Otherwise children are searched depth-first, in order.
        if ((node == null) || ((node instanceof DefaultMutableTreeNode) && (((DefaultMutableTreeNode)node).getUserObject() == data)))
            return node;

        int iterCount = node.getChildCount();
        for (int i = 0; i < iterCount; i++)
        {
            TreeNode childNode = node.getChildAt(i);
            ret = findNodeIn(childNode, data);
            if (ret != null)
                return ret;
        }
        return null;
    }

    /**
     * Searches the search node list for the next node matching the search text, starting at the top of the
     * list when no node is given, otherwise at the node adjacent to the given one in the given direction.
     * The matching node is selected and scrolled into view.
     *
     * @param startNode the node to start from, or null to start from the top.
     * @param direction 1 to search forward, -1 to search backward.
     */
    private void findSearchMatch(TreeNode startNode, int direction)
    {
        if (searchMode == 2)
        {
            searchMatchNode = null;
            // Clearing first means a failed search leaves nothing selected. A null searchMatchNode
            // also makes the painted text red.
            clearSelection();
            if (!CommonUtils.isEmpty(searchText))
            {
                TreeNode curNode;
                // With no start node the walk begins at the first listed node and then moves in
                // the given direction. Going backward, that means it continues from the last node.
                if (startNode == null)      // from the top
                    curNode = ((searchNodes != null) && (searchNodes.size() > 0)) ?
                            (TreeNode)searchNodes.get(0) : null;
                else
                    curNode = getAdjacentMatch(startNode, direction);
                String upperSearchText = searchText.toUpperCase();
                // When the search text starts with a digit, a match only has to start a number
                // rather than a word. A letter before it is then allowed.
                boolean first = Character.isDigit(upperSearchText.charAt(0));
                TreeNode firstNode = curNode;
                while (curNode != null)
                {
                    String curSearchText;
                    boolean matchFound = false;
                    if ((curSearchText = curNode.toString()) != null)
                    {
                        String text = curSearchText.toUpperCase();
                        // Every occurrence is tried, not just the first, because an earlier one
                        // may sit inside a word. "CORN" matches "CORN" and "MINI CORN" but not
                        // "POPCORN". "5" matches "ZC5" but not "15". Upper-casing both strings
                        // makes the comparison ignore case.
                        for (int i = text.indexOf(upperSearchText); i != -1; i = text.indexOf(upperSearchText, i + 1))
                        {
                            // A match must start a word (or a number when searching for digits)
                            if (i == 0)
                                matchFound = true;
                            else if (!first && !Character.isLetterOrDigit(text.charAt(i - 1)))
                                matchFound = true;
                            else if (first && !Character.isDigit(text.charAt(i - 1)))
                                matchFound = true;
                            if (!matchFound)
                                continue;
                            TreePath path;
                            // expandsSelectedPaths is true during a search, so selecting a node
                            // inside collapsed parents expands them.
                            setSelectionPath((path = getTreePath(curNode)));
                            scrollPathToVisible(path);
                            searchMatchNode = curNode;
                            break;
                        }
                        if (matchFound)
                            break;
                    }
                    // The walk wraps around the list in the given direction and stops on coming
                    // back to the first node tried. Each node is checked at most once. When
                    // starting from a node, that node itself is checked last.
                    if ((curNode = getAdjacentMatch(curNode, direction)) == firstNode)
                        break;
                }
            }
            repaint();
        }
    }

    /**
     * Starts an incremental search: collects the nodes to search and switches the tree to single selection.
     */
    private void startSearch()
    {
        if (searchMode == 2)
        {
            // If there was another search active, then clear it out here first
            if (searchActive)
                clearSearch();
            searchActive = true;

            // Walk the nodes to build the node list for incremental next node select
            java.util.List thisNodeList = new ArrayList();
            Object obj;
            TreeNode thisNode = ((obj = getModel().getRoot()) instanceof TreeNode) ? (TreeNode)obj : null;
            while (thisNode != null)
            {
                // The root is searchable only when it is shown. All other nodes are listed whether
                // or not their parents are expanded.
                if (((thisNode == obj) && rootVisible) ||
                        (thisNode != obj))
                    thisNodeList.add(thisNode);
                thisNode = getNextNode(thisNode);
            }
            searchNodes = thisNodeList;
            // These values are restored by clearSearch(). Any earlier search was cleared just
            // above, so they hold the tree's own settings and not the single-selection mode set by
            // that search.
            savedSelectionMode = getSelectionModel().getSelectionMode();
            savedExpandsSelectedPaths = getExpandsSelectedPaths();
            // Single selection means only one match is ever highlighted.
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            setExpandsSelectedPaths(true);
        }
    }

    /**
     * Creates the expand/collapse handle icon painted on the given background color.
     *
     * @param color the background color, or null for white.
     * @param collapsed true to paint the vertical bar of the collapsed icon.
     * @return the icon.
     */
    private static Icon createExpanderIcon(Color color, boolean collapsed)
    {
        // A 9x9 image with no alpha channel, so the whole square is filled before drawing. The
        // outline covers pixels 0 to 8, and the bars run from 2 to 6 through the centre pixel 4.
        BufferedImage img = new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        g2.setColor((color != null) ? color : Color.white);
        g2.fillRect(0, 0, 8, 8);
        g2.setColor(((color != null) && GuiUtil.isDarkColor(color)) ? hashColorLight : hashColorDark);
        g2.drawRect(0, 0, 8, 8);
        g2.drawLine(2, 4, 6, 4);
        if (collapsed)
            g2.drawLine(4, 2, 4, 6);
        g2.dispose();
        return new ImageIcon(img);
    }

    /*****************************************************************************************************************/
    /************************************ Persistence storage of tree elements ***************************************/
    /*****************************************************************************************************************/

    private LCSessionProperties persistStateProperties;

    /**
     * Sets the persistence properties to use for restoring the tree display state
     * as the last user had set up the tree.  Once this is called, the user can
     * call restorePersistState() to do the work.
     *
     * @param sessProperties the properties previously returned by getPersistStateProperties().
     */
    public void setPersistStateProperties(LCSessionProperties sessProperties)
    {
        persistStateProperties = sessProperties;
    }

    public LCSessionProperties getPersistStateProperties()
    {
        LCSessionProperties props = new LCSessionProperties();
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getModel().getRoot();
        int index = 0;
        TreePath selPath;
        for (Enumeration topNodeEnum = rootNode.children(); topNodeEnum.hasMoreElements();)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)topNodeEnum.nextElement();
            index++;
            selPath = getTreePath(node);
            if (isExpanded(selPath))
                props.setBoolean(index + "expanded", true);
        }
        int[] selRows;
        if ((selRows = getSelectionRows()) == null || selRows.length == 0)
            props.setProperty("selected", "-1");
        else
            props.setInt("selected", selRows[0]);
        return props;
    }

    /**
     * Restores the expansion and selection state of the tree from the persistence
     * properties set with setPersistStateProperties().
     */
    public final void restorePersistState()
    {
        if ((persistStateProperties != null) && (!persistStateProperties.isEmpty()))
        {
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getModel().getRoot();
            int index = 0;
            int selRow;
            TreePath selPath;
            for (Enumeration topNodeEnum = rootNode.children(); topNodeEnum.hasMoreElements();)
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)topNodeEnum.nextElement();
                index++;
                selPath = getTreePath(node);
                if (persistStateProperties.getBoolean(index + "expanded", false))
                    expandPath(selPath);
                else
                    collapsePath(selPath);
            }
            // Expansion is restored before the selection because a row number only names the same
            // node under the same expansion.
            if ((selRow = persistStateProperties.getInt("selected", -1)) == -1)
                clearSelection();
            else
                setSelectionPath(getPathForRow(selRow));
            // Cleared so the saved state is applied only once per setPersistStateProperties()
            // call.
            persistStateProperties = null;
        }
    }

    /**********************************************************************************************************************/
    /************************************************* Local Inner Classes ************************************************/
    /**********************************************************************************************************************/

    public final class LCTreeNodeImageObserver implements ImageObserver
    {
        private JTree observedTree;
        private DefaultTreeModel treeModel;
        private TreeNode observedNode;

        public LCTreeNodeImageObserver(JTree tree, TreeNode node)
        {
            observedTree = tree;
            // The tree's model must be a DefaultTreeModel.
            treeModel = (DefaultTreeModel)tree.getModel();
            observedNode = node;
        }

        public final boolean imageUpdate(Image img, int infoFlags, int x, int y, int w, int h)
        {
            // Repaints only this node's row, and only once a new frame or the full image is
            // available. A node that is not visible has no bounds and is skipped.
            if ((infoFlags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
            {
                Rectangle bounds;
                TreePath tp = new TreePath(treeModel.getPathToRoot(observedNode));
                if ((bounds = observedTree.getPathBounds(tp)) != null)
                    observedTree.repaint(bounds);
            }
            // Returning false stops further updates once the image is complete or loading was
            // aborted.
            if ((infoFlags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) != 0)
                return false;
            return true;
        }

    }

    final class LCTreeKeyEventDispatcher implements KeyEventDispatcher
    {
        private LCTree owner;

        private LCTreeKeyEventDispatcher()
        {
            owner = LCTree.this;
        }

        public final boolean dispatchKeyEvent(KeyEvent e)
        {
            boolean ret = false;

            // Check our requirements for searching the tree nodes; all must pass, otherwise we don't
            // mess around with this key event
            if (owner.isShowing() && owner.isEnabled() &&
                    (!e.isAltDown()) && (!e.isControlDown()) && (!e.isMetaDown()))
            {
                // Either the tree has to have focus or it's scrollpane container has to have focus since
                // we throw search text away when it does not which changes the traverse key handling of
                // consuming events.
                Component scrollPane;
                // Only unmodified keys are handled, and only while this tree or something inside
                // its LCScrollPane owns the event. Everything else passes through untouched.
                ret = owner.hasFocus() ||
                        (((scrollPane = GuiUtil.findAncestorOfClass(owner, LCScrollPane.class)) != null) &&
                                GuiUtil.isAncestorOf(scrollPane, e.getComponent()));
            }

            if (!ret)
                return false;

            int keyCode;
            // Only KEY_PRESSED is acted on. KEY_TYPED and KEY_RELEASED always pass through.
            if (e.getID() == KeyEvent.KEY_PRESSED)
            {
                // While we have search text, listen to keyboard traversal keys for navigating
                // in the tree and construct a running search string to use for incremental search
                if (owner.searchActive)
                {
                    switch (keyCode = e.getKeyCode())
                    {
                        case KeyEvent.VK_BACK_SPACE:
                        case KeyEvent.VK_DELETE:
                            // Deleting the last character ends the search rather than searching
                            // for an empty string. Both keys are consumed.
                            if (owner.searchText != null)
                            {
                                int searchLen;
                                if ((searchLen = owner.searchText.length()) > 1)
                                {
                                    owner.searchText = owner.searchText.substring(0, searchLen - 1);
                                    owner.findSearchMatch(null, 1);
                                }
                                else
                                {
                                    owner.searchText = null;
                                    owner.clearSearch();
                                }
                            }
                            return true;

                        case KeyEvent.VK_HOME:
                        case KeyEvent.VK_PAGE_UP:
                            // Searches forward from the top of the list.
                            owner.findSearchMatch(null, 1);
                            return true;

                        case KeyEvent.VK_END:
                        case KeyEvent.VK_PAGE_DOWN:
                            // Starts from the top of the list and searches backward.
                            owner.findSearchMatch(null, -1);
                            return true;

                        case KeyEvent.VK_ESCAPE:
                            owner.clearSearch();
                            return true;

                        case KeyEvent.VK_LEFT:
                        case KeyEvent.VK_RIGHT:
                            // End search but let handler take over first
                            owner.clearSearch();
                            // Returning false lets the tree's own handling expand or collapse the
                            // node after the search has ended.
                            return false;

                        case KeyEvent.VK_UP:
                        case KeyEvent.VK_DOWN:
                        {
                            TreePath selectionPath = owner.getSelectionPath();
                            TreeNode curNode = (selectionPath != null) ? (TreeNode)selectionPath.getLastPathComponent() : null;
                            int dir = (keyCode == KeyEvent.VK_UP) ? -1 : 1;
                            // Steps to the next or previous match after the current selection.
                            // With nothing selected it searches from the top.
                            owner.findSearchMatch(curNode, dir);
                            return true;
                        }

                        default:
                        {
                            // If the key is alphanumeric or symbol, add to search buffer
                            char ch;
                            if (CommonUtils.isValidChar(ch = e.getKeyChar()))
                            {
                                // A search is only active while searchText is non-empty, so it is
                                // never null here.
                                owner.searchText += String.valueOf(ch);
                                owner.findSearchMatch(null, 1);
                                return true;
                            }
                            break;
                        }
                    }
                }
                // If there is no search text , then check if this key could be the first key
                // a user knows is the start of a tree search and if it is, then start search
                else
                {
                    char ch;
                    if (CommonUtils.isValidChar(ch = e.getKeyChar()) && !owner.searchActive)
                    {
                        // The first character starts the search but, unlike later ones, is not
                        // consumed.
                        owner.startSearch();
                        owner.searchText = "" + ch;
                        owner.findSearchMatch(null, 1);
                    }
                }
            }
            // Returning false lets the focus manager deliver the event normally. Returning true
            // above consumes it.
            return false;
        }
    }

    public class LCTreeUI extends BasicTreeUI
    {
        private LCTree owner = LCTree.this;

        protected LCTreeUI()
        {
            super();
        }

        protected Color getHashColor()
        {
            Color parentBackground;
            // Light lines on a dark inherited background, dark lines otherwise.
            if (((parentBackground = owner.getParentBackground()) != null) && (GuiUtil.isDarkColor(parentBackground)))
                return hashColorLight;
            return hashColorDark;
        }

        public Icon getCollapsedIcon()
        {
            Color iconColor;
            if (((owner.printing) && (owner.printerFriendly)))
                iconColor = PrintUtils.white;
            else
                iconColor = owner.getParentBackground();
            // The icon is cached per background color and rebuilt when that color changes.
            // Printing in printer-friendly mode switches it to white, and it switches back
            // afterwards.
            if ((collapsedIconColor == null) || (!collapsedIconColor.equals(iconColor)))
            {
                collapsedIconColor = iconColor;
                collapsedIcon = null;
            }
            if (collapsedIcon == null)
                collapsedIcon = createExpanderIcon(collapsedIconColor, true);
            return collapsedIcon;
        }

        public Icon getExpandedIcon()
        {
            Color iconColor;
            if (((owner.printing) && (owner.printerFriendly)))
                iconColor = PrintUtils.white;
            else
                iconColor = owner.getParentBackground();
            if ((expandedIconColor == null) || (!expandedIconColor.equals(iconColor)))
            {
                expandedIconColor = iconColor;
                expandedIcon = null;
            }
            if (expandedIcon == null)
                expandedIcon = createExpanderIcon(expandedIconColor, false);
            return expandedIcon;
        }

        protected KeyListener createKeyListener()
        {
            // Mode 0 gets no tree key listener at all. Mode 2 gets none so that typed characters
            // are handled only by the dispatcher.
            switch (searchMode)
            {
                case 0:
                    return null;

                case 1:
                    return super.createKeyListener();

                case 2:
                    // Incremental search keys are handled by the key event dispatcher
                    return null;
            }
            return null;
        }

        public void paint(Graphics graphics, JComponent c)
        {
            if (((owner.printing) && (owner.printerFriendly)))
            {
                // In printer-friendly mode the whole area is painted white before the rows,
                // whatever the screen background is.
                graphics.setColor(PrintUtils.white);
                graphics.fillRect(0, 0, c.getWidth(), c.getHeight());
            }
            super.paint(graphics, c);
        }
    }

    public final class LCTreeCellRenderer extends DefaultTreeCellRenderer
    {

        private LCTree owner = LCTree.this;

        protected LCTreeCellRenderer()
        {
            super();
        }

        public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // Use print colors while printing in printer-friendly mode; selection is not shown while printing
            setBackgroundNonSelectionColor(((owner.printing) && (owner.printerFriendly)) ?
                    PrintUtils.white : properties.getColor("UI_EDIT_BG"));
            setTextNonSelectionColor(((owner.printing) && (owner.printerFriendly)) ?
                    PrintUtils.black : properties.getColor("UI_FG"));
            // While printing, the selection colors equal the non-selection ones, so selected rows
            // print like any other.
            setBackgroundSelectionColor(owner.printing ? getBackgroundNonSelectionColor() : properties.getColor("UI_SELECT_BG"));
            setTextSelectionColor(owner.printing ? getTextNonSelectionColor() : properties.getColor("UI_SELECT_FG"));
            // Passing false for hasFocus means no focus border is ever drawn.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, false);
            return this;
        }

        public final void updateUI()
        {
            // The shared labelUI is always installed in place of the look-and-feel's label UI.
            setUI(labelUI);
        }
    }
}
