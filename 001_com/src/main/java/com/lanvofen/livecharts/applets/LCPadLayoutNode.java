/*
 * Holds one binary split of a pad layout tree and builds, tracks and describes its Swing form.
 * setLeft and setRight link nested nodes back to this one, so callers never set parent pointers
 * themselves. createComponent must run before the container, splitter and component fields mean
 * anything: it recurses into nested nodes, and createContainer then stores the built parts.
 * findNode, collectPads, collectSplitters and describeLayout walk the same tree and read those
 * stored components. An unbuilt node therefore gives no splitter and no pads, and it describes its
 * pads by their original specs.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.ui.SplitterBar;
import com.lanvofen.livecharts.ui.SplitterLayout;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;

import javax.swing.JPanel;

/**
 * One split of an LCPadLayout: two sides, each a pad spec (String) or a nested node, shown in a
 * panel as [left, splitter, right]. Horizontal puts the sides next to each other, vertical one
 * above the other. The ratio is the left side's size over the right side's; minimumSize is kept
 * as parsed (-3 when absent) and written back by describeLayout.
 */
public final class LCPadLayoutNode {

    /**
     * Splitter weights are the ratio in thousandths against 1000.
     */
    private static final int WEIGHT_SCALE = 1000;

    private final LCPadLayout layout;
    private final boolean horizontal;
    private final double ratio;
    private final double minimumSize;

    private Object left;
    private Object right;
    private LCPadLayoutNode parent;

    /**
     * These four fields stay null until createContainer runs. replace and currentRatio use that to
     * tell a built node from an unbuilt one.
     */
    private JPanel container;
    private SplitterBar splitter;
    private Component leftComponent;
    private Component rightComponent;

    /**
     * The sides go through setLeft and setRight so that a nested node gets this node as its
     * parent.
     */
    public LCPadLayoutNode(LCPadLayout layout, boolean horizontal, double ratio, double minimumSize, Object left, Object right) {
        this.layout = layout;
        this.horizontal = horizontal;
        this.ratio = ratio;
        this.minimumSize = minimumSize;
        setLeft(left);
        setRight(right);
    }

    public LCPadLayoutNode(LCPadLayout layout, boolean horizontal, double ratio, Object left, Object right) {
        // -3 marks an absent minimum size, and describeLayout compares against the same value to
        // leave it out of the spec.
        this(layout, horizontal, ratio, -3.0D, left, right);
    }

    public LCPadLayout getLayout() {
        return layout;
    }

    /**
     * 1 for a horizontal split (sides left and right), 0 for a vertical one, as SplitterBar.
     */
    public int getOrientation() {
        return horizontal ? SplitterLayout.HORIZONTAL : SplitterLayout.VERTICAL;
    }

    public double getRatio() {
        return ratio;
    }

    public Object getLeft() {
        return left;
    }

    public Object getRight() {
        return right;
    }

    /**
     * Only a nested node gets a parent link; a String spec is stored as it is.
     */
    public void setLeft(Object left) {
        this.left = left;
        if (left instanceof LCPadLayoutNode)
            ((LCPadLayoutNode) left).setParent(this);
    }

    public void setRight(Object right) {
        this.right = right;
        if (right instanceof LCPadLayoutNode)
            ((LCPadLayoutNode) right).setParent(this);
    }

    public LCPadLayoutNode getParent() {
        return parent;
    }

    public void setParent(LCPadLayoutNode parent) {
        this.parent = parent;
    }

    public Container getContainer() {
        return container;
    }

    public SplitterBar getSplitter() {
        return splitter;
    }

    public Component getLeftComponent() {
        return leftComponent;
    }

    public Component getRightComponent() {
        return rightComponent;
    }

    /**
     * Weights of the two sides for the ratio: 0 or less counts as 1:1.
     */
    int[] weights() {
        // A zero or negative ratio gives equal weights of 1000 and 1000.
        if (ratio <= 0)
            return new int[] {WEIGHT_SCALE, WEIGHT_SCALE};
        // A ratio of 2.0 gives weights 2000 and 1000. A ratio of 0.0004 rounds to 0 and is raised
        // to 1, so the left side keeps a nonzero weight.
        return new int[] {Math.max(1, (int) Math.round(ratio * WEIGHT_SCALE)), WEIGHT_SCALE};
    }

    /**
     * Builds the components of both sides (nested nodes recursively, pads from their specs) and
     * the panel joining them.
     */
    public Container createComponent(LCSessionProperties properties) {
        // Java evaluates arguments left to right, so the left side's pads are always created
        // before the right side's.
        return createContainer(createSide(left, properties), createSide(right, properties));
    }

    private static Component createSide(Object side, LCSessionProperties properties) {
        if (side instanceof LCPadLayoutNode)
            return ((LCPadLayoutNode) side).createComponent(properties);
        // Any side that is not a node is turned into a spec string; a null side becomes the text
        // "null".
        return LCPadRepository.createPadFromSpec(String.valueOf(side), properties);
    }

    /**
     * The panel showing the two components with a splitter between them.
     */
    public Container createContainer(Component leftComp, Component rightComp) {
        // Each call builds a new panel and splitter and drops the ones held in the fields before.
        int[] w = weights();
        container = new JPanel(new SplitterLayout(getOrientation()));
        container.setOpaque(false);
        splitter = new SplitterBar(w[0], w[1]);
        leftComponent = leftComp;
        rightComponent = rightComp;
        // The components are taken out of their current parent first, so components from an
        // earlier panel can be reused here.
        detach(leftComp);
        detach(rightComp);
        splitter.layoutComponents(container, leftComp, rightComp);
        return container;
    }

    private static void detach(Component comp) {
        if (comp != null && comp.getParent() != null)
            comp.getParent().remove(comp);
    }

    public void setLeftComponent(Component comp) {
        // Index 0 is the left slot and index 2 the right, around the splitter in the panel's
        // [left, splitter, right] order. The weight string serves as the layout constraint.
        replace(leftComponent, comp, 0, weights()[0]);
        leftComponent = comp;
    }

    public void setRightComponent(Component comp) {
        replace(rightComponent, comp, 2, weights()[1]);
        rightComponent = comp;
    }

    private void replace(Component old, Component comp, int index, int weight) {
        // Before createContainer runs there is no panel, so only the caller's field assignment
        // takes effect.
        if (container == null)
            return;
        // The old component is removed only while it still sits in this panel, so a component
        // already moved elsewhere is left alone.
        if (old != null && old.getParent() == container)
            container.remove(old);
        detach(comp);
        // Clamping the index to the component count keeps add from failing when the panel holds
        // fewer components than the slot index.
        container.add(comp, String.valueOf(weight), Math.min(index, container.getComponentCount()));
        container.revalidate();
        container.repaint();
    }

    /**
     * The node one of whose sides shows the component, searching nested nodes too; null if none.
     */
    public LCPadLayoutNode findNode(Component component) {
        if (component == null)
            return null;
        // Components are compared by identity. The left subtree is searched before the right, so
        // the first match found on the left wins.
        if (leftComponent == component || rightComponent == component)
            return this;
        LCPadLayoutNode found = null;
        if (left instanceof LCPadLayoutNode)
            found = ((LCPadLayoutNode) left).findNode(component);
        if (found == null && right instanceof LCPadLayoutNode)
            found = ((LCPadLayoutNode) right).findNode(component);
        return found;
    }

    public void collectPads(Collection result) {
        collectPads(left, leftComponent, result);
        collectPads(right, rightComponent, result);
    }

    /**
     * A pad side counts only when its built component is an LCPad, so an unbuilt node adds
     * nothing.
     */
    private static void collectPads(Object side, Component comp, Collection result) {
        if (side instanceof LCPadLayoutNode)
            ((LCPadLayoutNode) side).collectPads(result);
        else if (comp instanceof LCPad)
            result.add(comp);
    }

    /**
     * Outer splitters come before nested ones, and the left subtree before the right.
     */
    public void collectSplitters(Collection result) {
        if (splitter != null)
            result.add(splitter);
        if (left instanceof LCPadLayoutNode)
            ((LCPadLayoutNode) left).collectSplitters(result);
        if (right instanceof LCPadLayoutNode)
            ((LCPadLayoutNode) right).collectSplitters(result);
    }

    /**
     * The ratio now shown: the splitter's while both sides show, else the configured one.
     */
    double currentRatio() {
        // With no splitter yet, or a splitter ratio of 0 or less, the configured ratio is used.
        // For example, an unbuilt node with ratio 2.0 reports 2.0.
        double r = splitter != null ? splitter.getSizeRatio() : -3.0D;
        return r > 0 ? r : ratio;
    }

    /**
     * The layout spec of this node in the grammar LCPadLayout parses, with the current ratio and
     * pads written as "type:id=ID", e.g. "(h,2.0,chart:id=1,(v,1.0,news:id=2,quotes:id=3))".
     */
    public String describeLayout() {
        StringBuilder sb = new StringBuilder("(");
        sb.append(horizontal ? "h" : "v").append(',').append(currentRatio());
        // This exact comparison works because an absent minimum is stored as the same -3.0
        // constant.
        if (minimumSize != -3.0D)
            sb.append('|').append(minimumSize);
        sb.append(',').append(describeSide(left, leftComponent));
        sb.append(',').append(describeSide(right, rightComponent));
        return sb.append(')').toString();
    }

    private static String describeSide(Object side, Component comp) {
        if (side instanceof LCPadLayoutNode)
            return ((LCPadLayoutNode) side).describeLayout();
        // For the spec "chart:id=1" the type is "chart", and a built pad writes its current id,
        // for example "chart:id=7". A side whose component is not an LCPad keeps its whole
        // original spec.
        String type = CommonUtils.substringBefore(String.valueOf(side), ":");
        return comp instanceof LCPad ? type + ":id=" + ((LCPad) comp).getId() : String.valueOf(side);
    }
}
