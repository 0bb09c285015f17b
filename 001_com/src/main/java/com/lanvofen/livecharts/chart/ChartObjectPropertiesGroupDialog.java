/*
 * Builds a dialog that lists every layer group of a chart space as a tree, with one node per chart
 * object and a checkbox for its visibility. Selecting a node shows that object's properties editor
 * in a card panel. The constructor walks groups, then layers, then layer objects. It folds study
 * layer objects into their study, once per study, and horizontal lines into their owner, and
 * registers one card per editable node under a running number. Tree selection drives
 * setActiveNode, which swaps the card, the title and the defaults button and highlights the object
 * on the chart. Apply and OK validate every panel, then apply every panel, copy the checkbox
 * states to object visibility and repaint the groups.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartObjectDefaultProperties;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesInterface;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.InvalidLayerObject;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.PriceLevel;
import com.lanvofen.jmaf.charts.HorizontalLine;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.Selectable;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.plot.LevelPlot;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.charts.study.MultiLayerStudy;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyLayerObject;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.livecharts.chart.morpheus.PlotStyleDescription;
import com.lanvofen.livecharts.common.CommonButton;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTree;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Listens to its own tree's selection, but registers itself only near the end of the constructor.
 * The initial setSelectionPath therefore fires no valueChanged, and the constructor calls
 * setActiveNode itself after pack.
 */
public final class ChartObjectPropertiesGroupDialog extends CommonDialog implements TreeSelectionListener
{
    /**
     * Shared with the inner tree, renderer and editor classes for theme colors and the dark-mode
     * switch.
     */
    final LCProperties properties = LCProperties.getInstance();

    ChartSpace chartSpace;
    MyTree tree;
    /**
     * The node whose card is shown, or null when nothing is selected. The defaults button listener
     * and the space-key handler read it through dialogRef.
     */
    MyTreeNode activeNode;

    private JPanel cardPanel;
    private LCLabel titleLabel;
    /**
     * Kept as a field rather than a local because the popup is anchored to it by reference from
     * inside its own listener, and setActiveNode enables and disables it.
     */
    CommonButton defaultsButton;


    public ChartObjectPropertiesGroupDialog(ChartSpace chartSpace)
    {
        this.chartSpace = chartSpace;
        setTitle(languageManager.getMessage("comp.chart.pd.objects.title"));

        cardPanel = new LCPanel(new CardLayout(0, 0));

        // The root holds no user object and is hidden by setRootVisible(false). It is built with
        // the no-argument constructor, so refreshLabels never runs on its null user object.
        MyTreeNode rootNode = new MyTreeNode();
        MyTreeNode selectedNode = null;

        // A multi-layer study has StudyLayerObjects on several layers; this list makes sure the
        // study gets a single node, created where its first layer object is met.
        List studies = new ArrayList();
        
        // The selected chart object is mapped to a study or owner exactly as the loop maps layer
        // objects, so the identity comparison below can find its node.
        Object active = chartSpace.getSelectedLayerObject();
        if (active instanceof StudyLayerObject)
            active = ((StudyLayerObject)active).getStudy();
        else if (active instanceof HorizontalLine)
            active = ((HorizontalLine)active).getOwner();
        
        // A running number shared by all groups, unlike the per-group number given to group nodes.
        // It names each object node's card, and its value becomes the node's panelIndex.
        int counter = 0;
        for (Enumeration groups = chartSpace.getLayerGroups(); groups.hasMoreElements();)
        {
            LayerGroup layerGroup = (LayerGroup)groups.nextElement();
            // Group nodes are numbered 1, 2, 3… by position; the number feeds the group's pane
            // tooltip.
            MyTreeNode groupNode = new MyTreeNode(layerGroup, rootNode.getChildCount() + 1);

            // The node constructor marks groups checked. Here the flag is reset and then ORed over
            // the children, so a group starts checked only if at least one child is visible; a
            // group with no objects starts unchecked.
            groupNode.checked = false;

            for (int i = 0, n = layerGroup.getNumLayers(); i < n; i++)
            {
                Layer layer = layerGroup.getLayer(i);
                LayerObject[] layerObjects = layer.getAllLayerObjects();

                for (int k = 0; k < layerObjects.length; k++)
                {
                    Object obj = layerObjects[k];
                    if (obj instanceof StudyLayerObject)
                    {
                        MultiLayerStudy study = ((StudyLayerObject)obj).getStudy();
                        // A study already seen is skipped before the counter is incremented, so
                        // card numbers stay consecutive.
                        if (studies.contains(study))
                        {
                            continue;
                        }
                        obj = study;
                        studies.add(study);
                    }
                    else if (obj instanceof HorizontalLine)
                    {
                        obj = ((HorizontalLine)obj).getOwner();
                    }

                    // Pre-increment makes the first object 1. For example, a first group with two
                    // objects gives cards 1 and 2, and the next group's first object gets 3.
                    MyTreeNode layerNode = new MyTreeNode(obj, ++counter);

                    groupNode.add(layerNode);

                    groupNode.checked = groupNode.checked || layerNode.checked;

                    // Identity comparison: only the very object resolved from the chart selection
                    // is preselected.
                    if (active != null && active == obj)
                        selectedNode = layerNode;

                    // Only nodes with an editor get a card. setActiveNode hides the card panel for
                    // the others because their panelIndex stays -1.
                    if (layerNode.propertiesPanel != null)
                    {
                        JPanel panelWrap = new LCPanel(new BorderLayout());
                        // Placing the editor in NORTH of a BorderLayout keeps it at its preferred
                        // height instead of stretching it to the card height.
                        panelWrap.add(layerNode.propertiesPanel, BorderLayout.NORTH);

                        // The card name is the same counter value that MyTreeNode stored as
                        // panelIndex, which is what setActiveNode passes to CardLayout.show.
                        cardPanel.add(panelWrap, String.valueOf(counter));
                    }
                }
            }

            rootNode.add(groupNode);
        }

        tree = new MyTree(rootNode);
        if (selectedNode != null)
            tree.setSelectionPath(new TreePath(selectedNode.getPath()));

        tree.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 2));

        LCScrollPane scroll = new LCScrollPane(tree);
        scroll.getViewport().setOpaque(false);
        scroll.setOpaque(false);
        
        JPanel treeWrap = new LCPanel(new BorderLayout(0, 0));
        treeWrap.setBorder(new EmptyBorder(4, 3, 3, 3));
        treeWrap.add(scroll, BorderLayout.CENTER);
        treeWrap.setOpaque(false);
        
        // The placeholder text gives the label a preferred height for the sizing below;
        // setActiveNode replaces it with the node's tooltip.
        titleLabel = new LCLabel("title", properties.getColor("UI_FG"), GuiUtil.getControlFont().deriveFont(Font.BOLD));
        
        // The border reserves 2 pixels on every side but paints only a bottom line, which acts as
        // a separator under the title.
        titleLabel.setBorder(
            new AbstractBorder() {
                @Override
                public boolean isBorderOpaque() { return true; }

                @Override
                public Insets getBorderInsets(Component component) {
                    return new Insets(2, 2, 2, 2);
                }

                @Override
                public Insets getBorderInsets(Component component, Insets insets) {
                    insets.right = insets.left = insets.bottom = insets.top = 2;
                    return insets;
                }

                @Override
                public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
                    // After the translation, (0, height - 1) is the bottom row of the border area.
                    graphics.translate(x, y);
                    graphics.setColor(LCProperties.getInstance().getColor("BORDER_COLOR"));
                    graphics.drawLine(0, height - 1, width - 1, height - 1);
                }
            });
        
        JPanel panelWrap = new LCPanel(new BorderLayout(0, 0));
        panelWrap.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        panelWrap.setOpaque(false);
        panelWrap.add(titleLabel, BorderLayout.NORTH);

        JPanel middlePanel = new LCPanel(new BorderLayout(0, 0));
        middlePanel.setBorder(new CompoundBorder(BorderFactory.createEmptyBorder(4, 3, 3, 3),
            new CompoundBorder(
                BorderFactory.createLineBorder(properties.getColor("CONTROLS_BORDER_COLOR")),
                    BorderFactory.createEmptyBorder(4, 3, 3, 3))));

        middlePanel.setOpaque(false);
        middlePanel.add(panelWrap, BorderLayout.NORTH);
        middlePanel.add(cardPanel, BorderLayout.CENTER);

        // Anonymous listeners reach the dialog's package-level fields through this reference.
        final ChartObjectPropertiesGroupDialog dialogRef = this;
        final CommonButton applyButton = new FixedSizeButton(languageManager.getLabel("apply"), 60, 20);
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialogRef.applySettings();
            }
        });

        defaultsButton = new FixedSizeButton(languageManager.getLabel("defaults"), 60, 20);
        defaultsButton.setShowDownArrow(true);
        // Builds a fresh popup on every click with three items: store the panel's current settings
        // as the default for this object name, clear that default, and load it back into the
        // panel.
        defaultsButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {                    
                    // A guard against clicks when no node is active or the node has no
                    // ChartObjectPropertiesPanel.
                    if (dialogRef.activeNode == null) return;
                    Object obj = dialogRef.activeNode.propertiesPanel;
                    if (!(obj instanceof ChartObjectPropertiesPanel)) return;

                    LCPopupMenu popupMenu = new LCPopupMenu();
                    
                    final ChartObjectPropertiesPanel propertiesPanel = (ChartObjectPropertiesPanel)dialogRef.activeNode.propertiesPanel;
                    // A panel that reports it cannot close gets no popup, matching the canClose
                    // check that setActiveNode uses to enable the button.
                    if (!propertiesPanel.canClose())
                        return;

                    // Defaults are keyed by the object's name, so all objects with the same name
                    // share one stored default. setActiveNode enables the button only when the
                    // user object implements ChartObjectPropertiesInterface, which makes this cast
                    // hold.
                    final String name = ((ChartObjectPropertiesInterface)dialogRef.activeNode.getUserObject()).getName();

                    String properties = ChartObjectDefaultProperties.getInstance().getDefault(name);
                    // Evaluated when the popup opens; the clear and apply items are disabled when
                    // no default is stored for this name.
                    boolean hasDefault = properties != null;

                    popupMenu.addMenuItem(languageManager.getMessage("comp.chart.pd.but.defset"), null, -1, 
                        new Command() {
                            public void execute() {
                                String properties = propertiesPanel.getProperties();
                                // A null result from the panel stores nothing and leaves any
                                // existing default as it is.
                                if (properties != null)
                                    ChartObjectDefaultProperties.getInstance().setDefault(name, properties);
                            }
                        });
                    popupMenu.addMenuItem(languageManager.getMessage("comp.chart.pd.but.defclr"), null, -1,
                        new Command() {
                            public void execute() {
                                ChartObjectDefaultProperties.getInstance().removeDefault(name);
                            }
                        }).setEnabled(hasDefault);
                    popupMenu.addMenuItem(languageManager.getMessage("comp.chart.pd.but.defapl"), null, -1,
                        new Command() {
                            public void execute() {
                                // The default is read again when the item runs, not the value
                                // captured for hasDefault.
                                propertiesPanel.setProperties(
                                    ChartObjectDefaultProperties.getInstance().getDefault(name));
                            }
                        }).setEnabled(hasDefault);
                    popupMenu.show(dialogRef.defaultsButton, 0, dialogRef.defaultsButton.getHeight());
                }
            });

        // Starts disabled; only setActiveNode turns it on, for an eligible node.
        defaultsButton.setEnabled(false);

        LCPanel leftButtons = new LCPanel(new FlowLayout(FlowLayout.LEFT, 3, 4));
        leftButtons.add(defaultsButton);

        LCPanel rightButtons = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));
        rightButtons.add(createOkButton());
        rightButtons.add(applyButton);
        rightButtons.add(createCancelButton());

        LCPanel bottomPanel = new LCPanel(new BorderLayout(0, 0));
        bottomPanel.add(leftButtons, BorderLayout.WEST);
        bottomPanel.add(rightButtons, BorderLayout.CENTER);
        
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(0, 0));
        contentPane.setBackground(properties.getColor("UI_EDIT_BG"));
        contentPane.add(treeWrap, BorderLayout.WEST);
        contentPane.add(middlePanel, BorderLayout.CENTER);
        contentPane.add(bottomPanel, BorderLayout.SOUTH);

        
        // The card panel is widened to at least 350 pixels. For example, a preferred size of
        // 280×250 becomes 350×250.
        Dimension d = cardPanel.getPreferredSize();
        if (d.width < 350)
        {
            d.width = 350;
            cardPanel.setPreferredSize(d);
        }
        
        
        // The tree is capped at 350 pixels wide and made as tall as the card panel, with a floor
        // of 300. With the 350×250 card panel above, the tree gets height 300.
        d = scroll.getPreferredSize();
        if (d.width > 350)
            d.width = 350;

        d.height = cardPanel.getPreferredSize().height;
        if (d.height < 300)
            d.height = 300;

        scroll.setPreferredSize(d);

        // The title is pinned to the card panel's width so that long tooltips cannot widen the
        // dialog.
        d = titleLabel.getPreferredSize();
        d.width = cardPanel.getPreferredSize().width;
        titleLabel.setPreferredSize(d);
        titleLabel.setMinimumSize(d);
        titleLabel.setMaximumSize(d);

        tree.addTreeSelectionListener(this);

        // pack lays out the tree first, so scrollPathToVisible has real row bounds to work with.
        pack();

        TreePath path = tree.getSelectionPath();
        if (path != null)
        {
            tree.scrollPathToVisible(path);
            // This call stands in for the valueChanged event the early setSelectionPath could not
            // deliver.
            setActiveNode((MyTreeNode)path.getLastPathComponent());

            JScrollBar scrollBar = scroll.getHorizontalScrollBar();
            // Scrolling a deep path into view can also scroll sideways; the view is moved back to
            // the left edge so the checkboxes stay visible.
            if (scrollBar.getValue() > 0)
                scrollBar.setValue(0);
        }
    }

    /**
     * Switches the title, card, defaults button and chart highlight to the given node, or clears
     * all four for null. Selecting the same node again does nothing.
     */
    private void setActiveNode(MyTreeNode node)
    {
        if (activeNode == node)
            return;

        activeNode = node;

        Object target = null;
        if (activeNode == null)
        {
            titleLabel.setText(null);
            cardPanel.setVisible(false);
            defaultsButton.setEnabled(false);
        }
        else
        {
            titleLabel.setText(activeNode.tooltip);

            target = activeNode.getUserObject();

            JPanel propertiesPanel = activeNode.propertiesPanel;
            int index = activeNode.panelIndex;
            // Nodes without an editor keep panelIndex -1, so this check hides the card panel
            // rather than showing a card that does not exist.
            if (propertiesPanel == null || index == -1)
            {
                cardPanel.setVisible(false);
                defaultsButton.setEnabled(false);
            }
            else
            {
                ((CardLayout)cardPanel.getLayout()).show(cardPanel, String.valueOf(index));
                cardPanel.setVisible(true);

                // Defaults are offered only for non-main objects that implement
                // ChartObjectPropertiesInterface and have a ChartObjectPropertiesPanel that can
                // currently close. The popup listener relies on these same conditions.
                defaultsButton.setEnabled(
                    !(target instanceof MainObject) &&
                        target instanceof ChartObjectPropertiesInterface &&
                        propertiesPanel instanceof ChartObjectPropertiesPanel &&
                        ((ChartObjectPropertiesPanel)propertiesPanel).canClose());
            }
        }

        // Also runs for null, which passes null to selectObject.
        highlightObject(target);
    }

    /**
     * On a later event-queue turn, maps the target to something the chart can select and calls
     * selectObject. Groups and visual objects map to themselves and a price level maps to its
     * line. A single-layer study maps to its first plot, a raw data object to its plot, and any
     * other layer object to the first visual object in its layer that it owns. A multi-layer study
     * maps to the first plot of its first component study that has one; anything else maps to
     * null.
     */
    private void highlightObject(final Object target)
    {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    ChartObjectPropertiesGroupDialog dialog = ChartObjectPropertiesGroupDialog.this;
                    Object selectedObject = target;

                    Selectable visualObject = null;  // a selectable object inside selectedObject to visually show this fact
                    if (selectedObject != null)
                    {
                        if (selectedObject instanceof LayerGroup)
                            visualObject = (LayerGroup)selectedObject;
                        else if (selectedObject instanceof VisualObject)
                            visualObject = (VisualObject)selectedObject;
                        else if (selectedObject instanceof PriceLevel)
                            visualObject = ((PriceLevel)selectedObject).getLine();
                        else if (selectedObject instanceof LayerObject)
                        {
                            LayerObject layerObject = (LayerObject)selectedObject;
                            if (layerObject instanceof SingleLayerStudy)
                            {
                                Enumeration plots = ((SingleLayerStudy)layerObject).getPlots();
                                // Only the first plot of the study is considered; a study whose
                                // first plot is not a VisualObject is not highlighted.
                                Object plot = (plots != null && plots.hasMoreElements())? plots.nextElement() : null;
                                if (plot instanceof VisualObject)
                                    visualObject = (VisualObject)plot;
                            }
                            else if (layerObject instanceof RawDataLayerObject)
                                visualObject = ((RawDataLayerObject)layerObject).getPlot();
                            else
                            {
                                for (Enumeration enumeration = layerObject.getLayer().getVisualObjects(); enumeration.hasMoreElements(); )
                                {
                                    VisualObject visualObj = (VisualObject)enumeration.nextElement();
                                    // The layer's visual objects are scanned in order, and the
                                    // first one whose owner equals this layer object wins.
                                    if (visualObj.getOwner().equals(layerObject))
                                    {
                                        visualObject = visualObj;
                                        break;
                                    }
                                }
                            }
                        }
                        else if (selectedObject instanceof MultiLayerStudy)
                        {   //select first plot
                            MultiLayerStudy studyObject = ((MultiLayerStudy)selectedObject);
                            for (SingleLayerStudy layerObjectStudy: studyObject.getLayerObjects())
                            {
                                Enumeration plots = layerObjectStudy.getPlots();
                                Object plot = (plots != null && plots.hasMoreElements())? plots.nextElement() : null;
                                if (plot instanceof VisualObject)
                                {
                                    visualObject = (VisualObject)plot;
                                    break;
                                }
                            }
                        }
                    }

                    dialog.chartSpace.selectObject(visualObject);
                }
            });
    }

    /**
     * Visits every node in preorder, checking each node with a ChartObjectPropertiesInterface user
     * object and an editor. It stops at the first message it finds, selects that node, reports the
     * message and returns false, so each call shows at most one error. The root has a null user
     * object and is skipped by the instanceof test.
     */
    private boolean isInputValid()
    {
        MyTreeNode node = (MyTreeNode)tree.getModel().getRoot();

        for (Enumeration enumeration = node.preorderEnumeration(); enumeration.hasMoreElements();)
        {
            MyTreeNode layerNode = (MyTreeNode)enumeration.nextElement();
            if (!(layerNode.getUserObject() instanceof ChartObjectPropertiesInterface) || layerNode.propertiesPanel == null)
                continue;

            // The cast holds because propertiesPanel is only ever set to a
            // MainObjectPropertyEditor or to an editor already checked to be a
            // ChartObjectPropertiesPanel.
            final ChartObjectPropertiesPanel panel = (ChartObjectPropertiesPanel)layerNode.propertiesPanel;
            
            // Pass 0 runs validateInput and pass 1 runs onAction; onAction runs only when
            // validation returned no message.
            for (int i=0; i < 2; i++)
            {
                final ChartObjectPropertiesPanel.InvalideInputDetails details =
                    i == 0? panel.validateInput(): panel.onAction();
                
                // A details object with an empty message counts as valid.
                if (details != null && !CommonUtils.isEmpty((Object) details.message))
                {
                    // Selecting the node fires valueChanged, so the offending panel is on screen
                    // before the error dialog opens.
                    tree.setSelectionPath(new TreePath(layerNode.getPath()));
                    GuiUtil.showErrorDialog(this, details.message);
                    // Focus is requested on a later event-queue turn so the invalid field gets it
                    // after the error dialog. requestFocus is the fallback when
                    // requestFocusInWindow refuses.
                    SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run() {
                                if (!details.component.requestFocusInWindow())
                                    details.component.requestFocus();
                            }
                        });
                    return false;
                }
            }
        }

        return true;
    }

    public void valueChanged(TreeSelectionEvent treeSelectionEvent)
    {
        setActiveNode((MyTreeNode)tree.getLastSelectedPathComponent());
    }

    /**
     * Does nothing and returns false unless every panel validates. Otherwise it applies every
     * editor, writes each node's checkbox state to visibility and repaints every group. The Apply
     * button and onConfirm both call it.
     */
    protected boolean applySettings()
    {
        if (!isInputValid())
            return false;

        List affectedGroups = new ArrayList();
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

        MyTreeNode root = (MyTreeNode) model.getRoot();

        for (Enumeration enumeration = root.preorderEnumeration(); enumeration.hasMoreElements();)
        {
            MyTreeNode layerNode = (MyTreeNode)enumeration.nextElement();
            // The root is skipped here, and dispose skips it the same way.
            if (layerNode == root)
                continue;

            if (layerNode.propertiesPanel != null &&
                    layerNode.propertiesPanel instanceof ChartObjectPropertiesPanel)
            {
                ChartObjectPropertiesPanel panel = (ChartObjectPropertiesPanel)layerNode.propertiesPanel;
                panel.applyChanges();

                // Applying can change an object's names, so the node's labels are rebuilt and the
                // model is told to re-render that row.
                layerNode.refreshLabels();

                model.nodeChanged(layerNode);
            }

            Object userObject = layerNode.getUserObject();
            if (userObject instanceof LayerObject)
            {
                LayerObject layerObject = (LayerObject)userObject;
                // A checkbox change takes effect on the chart only here; toggling in the tree
                // changes only the node's flag.
                layerObject.setVisible(layerNode.checked);
            }
            else if (userObject instanceof MultiLayerStudy)
            {
                MultiLayerStudy study = (MultiLayerStudy)userObject;
                study.setVisible(layerNode.checked);
            }
            else if (userObject instanceof PriceLevel)
            {
                PriceLevel priceLevel = (PriceLevel) userObject;
                priceLevel.setVisible(layerNode.checked);
            }

            // Every group node is added, not only groups with changes, so all groups are
            // repainted. contains keeps each group once.
            if (layerNode.isGroup && userObject != null && !affectedGroups.contains(userObject))
                affectedGroups.add((LayerGroup) userObject);
        }

        for (Iterator iter = affectedGroups.iterator(); iter.hasNext();)
        {
            LayerGroup group = (LayerGroup) iter.next();

            // Both the group's panel and each layer's vertical scale are repainted, since a
            // visibility change can affect either.
            group.getRealPanel().repaint();

            for (int i = 0, n = group.getNumLayers(); i < n; i++)
                group.getLayer(i).getVerticalScale().getRealPanel().repaint();
        }

        // An active object that was just hidden is not highlighted; null is passed instead.
        if (activeNode == null || !activeNode.checked)
            highlightObject(null);
        else
            highlightObject(activeNode.getUserObject());

        return true;
    }

    @Override
    protected void onConfirm()
    {
        // The dialog stays open when validation fails, leaving the error node selected.
        if (applySettings())
            setVisible(false);
    }

    @Override
    public void dispose()
    {
        // Each node's editor is disposed before the dialog itself. For main-object editors this
        // also disposes the candidate plots they built.
        MyTreeNode root = (MyTreeNode)tree.getModel().getRoot();

        for (Enumeration enumeration = root.preorderEnumeration(); enumeration.hasMoreElements();)
        {
            MyTreeNode layerNode = (MyTreeNode)enumeration.nextElement();
            if (layerNode == root)
                continue;

            if (layerNode.propertiesPanel instanceof ChartObjectPropertiesPanel)
            {
                ChartObjectPropertiesPanel panel = (ChartObjectPropertiesPanel)layerNode.propertiesPanel;
                panel.dispose();
            }
        }

        super.dispose();
    }

    public void showDialog()
    {
        // The dialog is centered on the window that holds the first group's panel, so the chart
        // space needs at least one layer group.
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(chartSpace.getLayerGroup(0).getRealPanel()));
        setVisible(true);
    }


    /**
     * Editor for raw data objects and function studies that lets the user switch the main plot's
     * style. It builds one candidate plot per available style up front, each with its own editor
     * card keyed by its index, and the style combo picks the card. On apply it applies the chosen
     * candidate's editor. If the result differs from the current main plot, it builds a new plot
     * from the candidate and installs it in the object.
     */
    final class MainObjectPropertyEditor extends ChartObjectPropertiesPanel
    {
        private MainObject mainObject;
        private PlotStyleDescription[] plotStyles;
        LCComboBox styleCombo;
        JPanel plotPanel;
        private Plot[] plots;
        ChartObjectPropertiesPanel[] plotEditors;

        private ChartObjectPropertiesGroupDialog dialog;


        public MainObjectPropertyEditor(MainObject mainObject)
        {
            super();
            dialog = ChartObjectPropertiesGroupDialog.this;

            this.mainObject = mainObject;

            Plot mainPlot = this.mainObject.getMainPlot();
            // Without a main plot, styleCombo stays null, the panel stays empty and applyChanges
            // returns at once.
            if (mainPlot == null)
                return;

            plotStyles = chartSpace.getPlotStylesFor(null, this.mainObject);
            styleCombo = new LCComboBox(plotStyles, true)
                {
                    @Override
                    public void onSelectionChanged()
                    {
                        super.onSelectionChanged();

                        // The combo index lines up with plotStyles, plots and plotEditors. A style
                        // whose candidate had no editor hides the plot panel instead of showing a
                        // stale card.
                        int i = styleCombo.getSelectedIndex();
                        if (i >= 0)
                        {
                            if (plotEditors[i] != null)
                            {
                                ((CardLayout)plotPanel.getLayout()).show(plotPanel, String.valueOf(i));
                                plotPanel.setVisible(true);
                            }
                            else plotPanel.setVisible(false);
                        }
                    }
                };

            plots = new Plot[plotStyles.length];
            plotEditors = new ChartObjectPropertiesPanel[plots.length];

            CardLayout cardLayout = new CardLayout(0, 0);
            plotPanel = new LCPanel(cardLayout);


            for (int i = 0; i < plots.length; i++)
            {
                // Each candidate is derived from the current main plot in the target style; these
                // stay owned by this editor and are released in dispose.
                plots[i] = chartSpace.changePlotStyle(mainPlot, this.mainObject, plotStyles[i].getId(),
                    this.mainObject.getLayer().getLayerGroup());
                // Candidates that are null or offer no editor keep a null entry, and
                // onSelectionChanged and applyChanges treat a null entry as having nothing to show
                // or apply.
                if (plots[i] == null || !(plots[i] instanceof PropertyEditorCollection))
                    continue;

                plotEditors[i] = (ChartObjectPropertiesPanel)((PropertyEditorCollection)plots[i]).getPropertyEditor();

                plotEditors[i].setBorder(BorderFactory.createEmptyBorder());
                JPanel wrap = new LCPanel(new BorderLayout(0, 0));
                wrap.setBorder(BorderFactory.createEmptyBorder());

                wrap.add(plotEditors[i], BorderLayout.NORTH);

                plotPanel.add(wrap, String.valueOf(i));
            }

            createPanel("main", 0, 0, 1, 1);

            addFlowRow("main",
                    new Component[]
                    {
                        new LCLabel(languageManager.getLabel("plot").concat(": ")),
                        styleCombo,
                    }, 0, 0, 1, 1, 0, true);
            addTitledPanel("main1", languageManager.getMessage("comp.chart.pd.plotstyle"), 0, 1, 1, 1);
            addComponentRowAligned("main1", new Component[] { plotPanel }, 0, 2, 1, 1, 0);

            // The combo starts on the style of the current main plot. This happens only after
            // plots, plotEditors and plotPanel exist, which onSelectionChanged relies on.
            PlotStyleDescription desc = ChartSpace.getPlotStyleOf((VisualObject) mainPlot);
            styleCombo.selectItem(desc);
        }

        public void applyChanges()
        {
            if (styleCombo == null)
                return;
            int currentPlotIndex = styleCombo.getSelectedIndex();
            Plot plot = this.mainObject.getMainPlot();
            // A candidate with no plot or editor makes apply a no-op.
            Plot currentPlot = plots[currentPlotIndex];
            if (currentPlot == null || plotEditors[currentPlotIndex] == null)
                return;

            // The candidate is updated first, so the comparison below sees the user's edits.
            plotEditors[currentPlotIndex].applyChanges();

            // A new plot is built only when the candidate's class differs from the main plot's or
            // matches returns false.
            if (!(plot.getClass() == currentPlot.getClass() && plot.matches(currentPlot)))
            {
                // Remembers whether the old plot was selected so the replacement can take over the
                // chart selection.
                boolean selected = dialog.chartSpace.getSelectedObject() == plot;
                Plot newPlot = null;

                if (this.mainObject instanceof RawDataLayerObject)
                {
                    // The installed plot is a new one built from the candidate, not the candidate
                    // itself, which stays with this editor until dispose.
                    newPlot = dialog.chartSpace.changePlotStyle(currentPlot, this.mainObject, plotStyles[currentPlotIndex].getId(),
                        this.mainObject.getLayer().getLayerGroup());
                    RawDataLayerObject rawObject = (RawDataLayerObject)this.mainObject;
                    rawObject.setPlot(newPlot);
                    // For the level style under tick aggregation, two more level plots are added,
                    // one for bid and one for ask, each in its own color.
                    if (PlotStyleDescription.levelPlot.equals((PlotStyleDescription) styleCombo.getSelectedItem()))
                    {
                        if (dialog.chartSpace.getChartProperties().getAggregation() == Aggregation.tick)
                        {
                            LevelPlot lp1 = new LevelPlot(currentPlot.getDataSource(), rawObject,
                                StandardFields.bid, dialog.chartSpace.studyLevelColor);
                            LevelPlot lp2 = new LevelPlot(currentPlot.getDataSource(), rawObject,
                                StandardFields.ask, dialog.chartSpace.defaultLineColor);

                            rawObject.addPlot(lp1);
                            rawObject.addPlot(lp2);
                        }
                    }

                    rawObject.addMetadataPlots();

                    PropertyEditorCollection peCollection = (PropertyEditorCollection)newPlot;
                    PropertyEditor propertyEditor = peCollection.getPropertyEditor();

                    // The new plot's own editor is applied once it is installed.
                    propertyEditor.applyChanges();
                }
                else if (this.mainObject instanceof FunctionStudy)
                {
                    newPlot = dialog.chartSpace.changePlotStyle(currentPlot, this.mainObject, plotStyles[currentPlotIndex].getId(),
                        this.mainObject.getLayer().getLayerGroup());
                    FunctionStudy functionStudy = (FunctionStudy)this.mainObject;

                    // The old plot is swapped out of the study and then disposed.
                    functionStudy.replacePlot(plot, newPlot);
                    plot.dispose();
                }
                // newPlot stays null only for main objects that are neither raw data objects nor
                // function studies; MyTreeNode creates this editor only for those two types.
                if (selected && newPlot != null)
                    dialog.chartSpace.selectObject(newPlot);
            }
        }

        @Override
        public void dispose()
        {
            // plots is null when the object had no main plot.
            if (plots != null)
                for (int i = 0; i < plots.length; i++)
                    if (plots[i] != null)
                    {
                        plots[i].dispose();
                        plots[i] = null;
                    }

            super.dispose();
        }
        
    }

    /**
     * Tree node for the root, a layer group or a chart object. label is the row text, and tooltip
     * is both the hover text and the dialog title. propertiesPanel is the node's editor, if any,
     * and panelIndex is its card number, or -1 without an editor. checked is the pending
     * visibility, and isGroup marks layer group nodes.
     */
    final class MyTreeNode extends DefaultMutableTreeNode
    {
        private String label = null;
        String tooltip = null;
        JPanel propertiesPanel = null;
        int panelIndex = -1;
        boolean checked = false, isGroup = false;

        private MyTreeNode(Object element, boolean allowsChildren)
        {
            super(element, allowsChildren);
        }

        public MyTreeNode()
        {
            this(null, true);
        }

        /**
         * panelIndex is the group number for groups and the running card counter for objects. It
         * is kept only when an editor is found.
         */
        public MyTreeNode(Object element, int panelIndex)
        {
            this(element, true);

            if (element instanceof LayerGroup)
                isGroup = true;

            // Raw data objects and function studies get the style-switching editor. Other objects
            // use their own editor only if it is a ChartObjectPropertiesPanel.
            if (element instanceof RawDataLayerObject || element instanceof FunctionStudy)
                propertiesPanel = new MainObjectPropertyEditor((MainObject) element);
            else if (element instanceof PropertyEditorCollection)
            {
                PropertyEditor propertyEditor = ((PropertyEditorCollection)element).getPropertyEditor();
                if (propertyEditor != null && propertyEditor instanceof ChartObjectPropertiesPanel)
                    propertiesPanel = (ChartObjectPropertiesPanel)propertyEditor;
            }

            if (propertiesPanel != null)
                this.panelIndex = panelIndex;

            if (element instanceof LayerGroup)
            {
                // Groups get a formatted pane tooltip built from their group number, and
                // resolveLabel copies it into the label.
                tooltip = languageManager.getFormattedMessage("comp.chart.pd.panetmpl", Integer.valueOf(panelIndex));
                resolveLabel();
            }
            else
            {
                refreshLabels();
            }

            // Groups start checked here, but the dialog constructor recomputes this from the
            // children. Other objects copy their current visibility; types not listed stay
            // unchecked.
            if (element instanceof LayerGroup)
                checked = true;
            else if (element instanceof MultiLayerStudy)
                checked = ((MultiLayerStudy)element).isVisible();
            else if (element instanceof LayerObject)
                checked = ((LayerObject)element).isVisible();
            else if (element instanceof PriceLevel)
                checked = ((PriceLevel)element).isVisible();
        }

        /**
         * Sets label and tooltip by object type, and applySettings calls it again after apply. The
         * raw data, function study and invalid-object branches come first and take precedence over
         * the generic ChartObjectPropertiesInterface branch. Studies use their header text as
         * label; other objects fall back to resolveLabel.
         */
        public void refreshLabels()
        {
            if (getUserObject() instanceof RawDataLayerObject)
            {
                RawDataLayerObject rawDataObject = (RawDataLayerObject)getUserObject();
                label = rawDataObject.getShortName();
                tooltip = rawDataObject.getLongName();
            }
            else if (getUserObject() instanceof FunctionStudy)
            {
                tooltip = ((FunctionStudy)getUserObject()).getErgonomicName().getLongName();
                resolveLabel();
            }
            else if (getUserObject() instanceof InvalidLayerObject)
            {
                label = ((InvalidLayerObject)getUserObject()).getErgonomicName().getShortName();
                tooltip = ((InvalidLayerObject)getUserObject()).getErgonomicName().getLongName();
            }
            else if (getUserObject() instanceof ChartObjectPropertiesInterface)
            {
                tooltip = ((ChartObjectPropertiesInterface)getUserObject()).getDescription();
                if (getUserObject() instanceof SingleLayerStudy)
                    label = ((SingleLayerStudy)getUserObject()).getHeaderCellText();
                else if (getUserObject() instanceof MultiLayerStudy)
                    label = ((MultiLayerStudy)getUserObject()).getHeaderCellText();
                else resolveLabel();
            }
            else
            {
                tooltip = getUserObject().toString();
                resolveLabel();
            }
        }

        /**
         * The label is the tooltip when that is not empty; otherwise it is the user object's
         * toString.
         */
        private void resolveLabel()
        {
            if (CommonUtils.isEmpty((Object) tooltip))
                label = getUserObject().toString();
            else label  = tooltip;
        }

        @Override
        public String toString()
        {
            // The renderer shows this text. Without a label it falls back to the default node
            // text.
            return label != null? label : super.toString();
        }
    }

    final class MyTree extends LCTree
    {
        public MyTree(MyTreeNode rootNode)
        {
            super(new DefaultTreeModel(rootNode), 0);

            final ChartObjectPropertiesGroupDialog dialogRef = ChartObjectPropertiesGroupDialog.this;
            setBackground(properties.getColor("UI_EDIT_BG"));

            // With single selection, getLastSelectedPathComponent in valueChanged always refers to
            // the one selected node.
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            setCellRenderer(new MyTreeCellRenderer());
            addMouseListener(
                new MouseAdapter() 
                {
                    @Override
                    public void mouseClicked(MouseEvent e) 
                    {
                        if (e.getButton() == MouseEvent.BUTTON1)
                        {
                            int x = e.getX(), y = e.getY();

                            TreePath path = getPathForLocation(x, y);
                            if (path != null)
                            {
                                MyTreeNode node = (MyTreeNode)path.getLastPathComponent();
                                // a click on the checkbox area toggles the node
                                if (node.isGroup && x >= 40 && x <= 50 || node.isLeaf() && x >= 60 && x <= 70)
                                    setNodeChecked(node, !node.checked);
                            }
                        }
                    }
                });
            addKeyListener(
                new KeyAdapter()
                {
                    @Override
                    public void keyPressed(KeyEvent keyEvent)
                    {
                        if (dialogRef.activeNode == null)
                            return;

                        // The space key toggles the active node, cascading like a click.
                        if (keyEvent.getKeyCode() == KeyEvent.VK_SPACE)
                            setNodeChecked(dialogRef.activeNode, !dialogRef.activeNode.checked);
                    }
                });

            setRootVisible(false);
            setShowsRootHandles(true);

            // getRowCount is re-read on each pass, so rows revealed by an expansion are also
            // visited and every group ends up expanded.
            for (int i = 0; i < getRowCount(); i++)
                expandRow(i);
        }

        /**
         * Sets the flag and repaints only that row; getPathBounds returns null for a row not
         * currently shown, and then nothing is repainted.
         */
        private void repaintNode(MyTreeNode node, boolean checked)
        {
            node.checked = checked;

            Rectangle r = tree.getPathBounds(new TreePath(node.getPath()));
            if (r != null)
                tree.repaint(r);
        }

        /**
         * Checking a group sets all of its children, and checking a child also checks its parent.
         * Unchecking a child unchecks the parent only when no sibling is still checked. For
         * example, in a group with two checked children, unchecking one keeps the group checked
         * and unchecking the second clears it.
         */
        public void setNodeChecked(MyTreeNode node, boolean checked)
        {
            repaintNode(node, checked);

            if (node.isGroup)
                for (int i = 0; i < node.getChildCount(); i++)
                    setNodeChecked((MyTreeNode)node.getChildAt(i), checked);
            else
            {
                MyTreeNode parent = (MyTreeNode)node.getParent();
                if (checked)
                {
                    if (!parent.checked)
                        repaintNode(parent, checked);
                }
                else
                {
                    boolean hasChecked = false;
                    for (int i = 0; i < parent.getChildCount(); i++)
                        if (((MyTreeNode)parent.getChildAt(i)).checked)
                        {
                            hasChecked = true;
                            break;
                        }

                    if (!hasChecked && parent.checked)
                        repaintNode(parent, checked);
                }
            }
        }
    }

    /**
     * Renders each row with a type icon and then paints a checkbox for the node's checked flag on
     * top of the label, in the space opened by the wide icon-text gap.
     */
    final class MyTreeCellRenderer extends DefaultTreeCellRenderer
    {
        private MyTreeNode currentNode;

        private ChartObjectPropertiesGroupDialog owner;

        private MyTreeCellRenderer()
        {
            super();
            owner = ChartObjectPropertiesGroupDialog.this;
        }

        @Override
        public void paint(Graphics g)
        {
            // currentNode was set by the last getTreeCellRendererComponent call, which configures
            // this renderer for the row just before it is painted.
            super.paint(g);

            Icon icon = currentNode.checked?
                (owner.properties.isDark()? ResourceManager.checkboxSelectedDarkIcon : ResourceManager.checkboxSelectedIcon) :
                (owner.properties.isDark()? ResourceManager.checkboxUnselectedDarkIcon : ResourceManager.checkboxUnselectedIcon);
            // Painted at x=19, inside the 22-pixel gap between the 16-pixel icon and the text.
            icon.paintIcon(this, g, 19, 2);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus)
        {
            currentNode = (MyTreeNode)value;

            Object userObject = currentNode.getUserObject();

            // Colors are reapplied on every call so the rows follow the current theme values.
            setBackgroundNonSelectionColor(owner.properties.getColor("UI_EDIT_BG"));
            setBackgroundSelectionColor(owner.properties.getColor("UI_SELECT_BG"));
            setTextNonSelectionColor(owner.properties.getColor("UI_FG"));
            setTextSelectionColor(owner.properties.getColor("UI_SELECT_FG"));

            setToolTipText(currentNode.tooltip);
            setIconTextGap(22);

            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            Icon icon = null;
            // Groups and any node with children get the chart icon; leaves get an icon by object
            // type, and unlisted types keep the default icon.
            if (currentNode.isGroup || !leaf)
                icon = ResourceManager.dlgChartStateIcon.getIcon();
            else if (userObject instanceof MainObject)
                icon = ResourceManager.dlgSymbolStateIcon.getIcon();
            else if (userObject instanceof Annotation)
                icon = ResourceManager.dlgToolStateIcon.getIcon();
            else if (userObject instanceof PriceLevel)
                icon = ResourceManager.dlgToolStateIcon.getIcon();
            else if (userObject instanceof Study)
                icon = ResourceManager.dlgStudyStateIcon.getIcon();

            if (icon != null)
            {
                // Icons that are not 16 pixels high are padded to 16, keeping the checkbox
                // position and the click hit areas consistent.
                if (icon.getIconHeight() != 16)
                    icon = GuiUtil.padIcon(icon, 16);

                setIcon(icon);
            }

            return this;
        }
    }
}
