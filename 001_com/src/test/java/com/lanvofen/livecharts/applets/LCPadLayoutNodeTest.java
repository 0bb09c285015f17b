/*
 * Checks LCPadLayoutNode with plain panels and no window: a node builds a split container around
 * its two sides, and calling doLayout on that container places the sides and the splitter bar.
 * Sizes are read straight after layout, and describeLayout is compared as text after each change.
 */
package com.lanvofen.livecharts.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanvofen.livecharts.ui.SplitterBar;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * The split tree of a pad layout: sides sized by the ratio, the splitter moved, nodes found and
 * the layout described back in the grammar LCPadLayout parses.
 */
public class LCPadLayoutNodeTest {

    /**
     * setSize followed by doLayout lays the container out at once, without showing it.
     */
    private static void layout(Container c, int w, int h) {
        c.setSize(w, h);
        c.doLayout();
    }

    @Test
    public void horizontalSplitSharesWidthByRatio() {
        JPanel left = new JPanel(), right = new JPanel();
        LCPadLayoutNode node = new LCPadLayoutNode(null, true, 2.0, "a", "b");
        Container c = node.createContainer(left, right);
        int bar = node.getSplitter().getPreferredSize().width;
        // The splitter's preferred width is added, so the two sides share exactly 300: with ratio
        // 2.0 that is 200 and 100, and the bar starts at x = 200.
        layout(c, 300 + bar, 100);

        assertEquals(200, left.getWidth());
        assertEquals(100, right.getWidth());
        assertEquals(100, left.getHeight());
        assertEquals(200, node.getSplitter().getX());
        assertEquals(1, node.getOrientation());
        assertEquals("(h,2.0,a,b)", node.describeLayout());
    }

    @Test
    public void verticalSplitAndMovedSplitter() {
        JPanel top = new JPanel(), bottom = new JPanel();
        // Ratio 1.0 splits the 200 rows evenly, 100 each.
        LCPadLayoutNode node = new LCPadLayoutNode(null, false, 1.0, 100.0, "a", "b");
        Container c = node.createContainer(top, bottom);
        SplitterBar bar = node.getSplitter();
        int size = bar.getPreferredSize().height;
        layout(c, 50, 200 + size);
        assertEquals(100, top.getHeight());
        assertEquals(100, bottom.getHeight());

        // the user drags the bar: the sides follow it and keep that share on a resize
        bar.setLocation(0, 50);
        layout(c, 50, 200 + size);
        assertEquals(50, top.getHeight());
        assertEquals(150, bottom.getHeight());
        layout(c, 50, 400 + size);
        assertEquals(100, top.getHeight());
        assertEquals("(v,0.3333333333333333|100.0,a,b)", node.describeLayout());
    }

    @Test
    public void hiddenSideGetsNoSpace() {
        JPanel left = new JPanel(), right = new JPanel();
        LCPadLayoutNode node = new LCPadLayoutNode(null, true, 1.0, "a", "b");
        Container c = node.createContainer(left, right);
        // A hidden side gets width 0 and the visible side takes all 100 pixels.
        left.setVisible(false);
        int bar = node.getSplitter().getPreferredSize().width;
        layout(c, 100 + bar, 10);
        assertEquals(0, left.getWidth());
        assertEquals(100, right.getWidth());
    }

    @Test
    public void nestedNodesAreFoundAndCollected() {
        JPanel a = new JPanel(), b = new JPanel(), c = new JPanel();
        LCPadLayoutNode inner = new LCPadLayoutNode(null, false, 1.0, "b", "c");
        Container innerPanel = inner.createContainer(b, c);
        // A node can be a side; building the root makes it the inner node's parent.
        LCPadLayoutNode root = new LCPadLayoutNode(null, true, 0.5, "a", inner);
        root.createContainer(a, innerPanel);

        assertSame(root, inner.getParent());
        // findNode returns the node that holds the component directly as a side, and null when no
        // node holds it.
        assertSame(root, root.findNode(a));
        assertSame(inner, root.findNode(c));
        assertSame(root, root.findNode(innerPanel));
        assertNull(root.findNode(new JPanel()));

        List splitters = new ArrayList();
        // The splitter bars of both nodes are collected.
        root.collectSplitters(splitters);
        assertEquals(2, splitters.size());

        // replacing a side swaps the component in the split panel
        JPanel d = new JPanel();
        // setLeft changes the name used by describeLayout; setLeftComponent swaps the actual
        // component at index 0.
        root.setLeft("d");
        root.setLeftComponent(d);
        assertSame(d, root.getContainer().getComponent(0));
        assertFalse(a.getParent() == root.getContainer());
        assertEquals("(h,0.5,d,(v,1.0,b,c))", root.describeLayout());
    }
}
