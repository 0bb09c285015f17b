/*
 * Builds and edits the split-pane arrangement of pads inside one workspace panel. A layout string
 * is parsed either into a single pad spec or into a tree of LCPadLayoutNode objects, each
 * splitting two sides horizontally or vertically with a ratio and a minimum size. initialize turns
 * that result into components under a BorderLayout top container and then lets the pad container's
 * layout adjuster fix it up. The content field mirrors the component tree, and the insert, remove,
 * replace and move operations update both together. Splitter helpers collapse and restore
 * splitters so a pad can fill the whole space, and printing renders the top container, optionally
 * in grayscale.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.ExternalWorkspaceWindow;
import com.lanvofen.livecharts.StandAlonePadFrame;
import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.SplitterBar;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class LCPadLayout implements PrintableComponent {
    static final LanguageManager languageManager = LanguageManager.getInstance();
    private String layoutSpec = null;
    private LCSessionProperties properties = null;
    private boolean initiated = false;
    /**
     * content is null before initialize and after clear, a String for a single pad spec, or the
     * root LCPadLayoutNode of the split tree. The top container paints a loading message while it
     * is null.
     */
    Object content = null;
    private PadLayoutTopContainer topContainer;
    private LCPadContainer padContainer;
    /**
     * Set by setPrinterFriendly and read by printComponent2 and by the top container's
     * printComponent.
     */
    boolean printerFriendly;

    /**
     * Walks up from any component to its enclosing top container and returns the layout that owns
     * it, or null when the component is not inside one.
     */
    public static LCPadLayout findLayout(Component layoutComponent) {
        PadLayoutTopContainer container = (PadLayoutTopContainer) GuiUtil.findAncestorOfClassOrSubclass(layoutComponent,
                PadLayoutTopContainer.class, true);
        return container == null ? null : container.layout;
    }

    /**
     * The top container is created here but stays empty until initialize parses the spec.
     */
    public LCPadLayout(LCPadContainer container, String spec, LCSessionProperties props) {
        this.padContainer = container;
        this.layoutSpec = spec;
        this.properties = props;
        this.topContainer = new PadLayoutTopContainer(this, this);
    }

    public final void initialize() {
        this.content = parseLayout(this.layoutSpec);
        if (!CommonUtils.isEmpty(this.content)) {
            // A parsed node builds its whole component subtree, while a bare string is handed to
            // LCPadRepository as one pad spec. An empty parse result leaves the top container
            // empty.
            this.topContainer.add(this.content instanceof LCPadLayoutNode ? ((LCPadLayoutNode) this.content).createComponent(this.properties) : LCPadRepository.createPadFromSpec(this.content.toString(), this.properties), "Center");
        }

        // The adjuster may close or add pads, so it runs after the components exist and before
        // initiated is set. It is taken from the live chart state's pad container, not from the
        // padContainer field.
        LCPadLayoutAdjuster layoutAdjuster = LiveChartState.getInstance().getLcPadContainer().getLCPadLayoutAdjuster();
        if (layoutAdjuster != null) {
            layoutAdjuster.adjustLayout(this);
        }

        this.initiated = true;
    }

    public final boolean isInitiated() {
        return this.initiated;
    }

    public final LCPadContainer getPadContainer() {
        return this.padContainer;
    }

    public final Container getPanel() {
        return this.topContainer;
    }

    /**
     * Parses one level of the grammar "(dir, ratio|min, left, right)", where dir is h or v and
     * either side may be a nested parenthesised group. For example, "(v, 0.3|100, quotes, (h, 0.5,
     * chart, news))" gives a vertical node with ratio 0.3 and minimum 100. Its left side is
     * "quotes" and its right side is a horizontal node with ratio 0.5 and sides "chart" and
     * "news". Outer parentheses are stripped only when they balance.
     */
    private Object parseLayout(String spec) {
        String remaining = spec;
        if (spec.startsWith("(")) {
            int closingParen = findClosingParen(spec, 0);
            if (closingParen > 0) {
                remaining = spec.substring(1, closingParen);
            }
        }

        // No comma at this level means a leaf, and the text, with any outer parentheses removed,
        // is returned as a pad spec.
        int virtualProp = remaining.indexOf(',');
        if (virtualProp < 0) {
            return remaining;
        } else {
            String vertical = "h";
            if (virtualProp > 0) {
                vertical = remaining.substring(0, virtualProp).trim();
                remaining = remaining.substring(virtualProp + 1).trim();
            }

            // Any direction other than h or v is treated as h.
            if (!"v".equalsIgnoreCase(vertical) && !"h".equalsIgnoreCase(vertical)) {
                vertical = "h";
            }

            double ratio = 1.0D;
            double minimumSize = -3.0D;
            virtualProp = remaining.indexOf(',');
            if (virtualProp > 0) {
                String param = remaining.substring(0, virtualProp).trim();
                // The ratio field may carry a minimum size after "|". Each part falls back to its
                // default when it is missing or not a number.
                String[] toks = CommonUtils.split(param, "|");
                if (toks.length > 0) {
                    ratio = CommonUtils.toDouble(toks[0], 1.0D);
                }
                if (toks.length > 1) {
                    minimumSize = CommonUtils.toDouble(toks[1], -3.0D);
                }
                remaining = remaining.substring(virtualProp + 1).trim();
            }

            Object left = null;
            // Both branches leave remaining starting at the comma that separates left from right.
            // A nested left side is cut at its matching parenthesis and parsed recursively, and a
            // plain one is cut at the next comma.
            if (remaining.startsWith("(")) {
                virtualProp = findClosingParen(remaining, 0);
                if (virtualProp > 0) {
                    left = this.parseLayout(remaining.substring(0, virtualProp + 1));
                    remaining = remaining.substring(virtualProp + 1);
                }
            } else {
                virtualProp = remaining.indexOf(',');
                if (virtualProp > 0) {
                    left = remaining.substring(0, virtualProp).trim();
                    remaining = remaining.substring(virtualProp).trim();
                }
            }

            // Everything after that comma is the right side, parsed recursively when
            // parenthesised. Without a comma, or with an unclosed group, right stays null.
            virtualProp = remaining.indexOf(',');
            Object right = null;
            if (virtualProp >= 0) {
                String virtualComp1 = remaining.substring(virtualProp + 1).trim();
                if (virtualComp1.startsWith("(")) {
                    int virtualComp = findClosingParen(virtualComp1, 0);
                    if (virtualComp > 0) {
                        right = this.parseLayout(virtualComp1.substring(0, virtualComp + 1));
                    }
                } else {
                    right = virtualComp1;
                }
            }

            boolean horizontal = "h".equalsIgnoreCase(vertical);
            return new LCPadLayoutNode(this, horizontal, ratio, minimumSize, left, right);
        }
    }

    /**
     * Returns the index of the parenthesis that closes the one at index 0, counting nesting. It
     * returns -1 when the string is null or empty, does not start with "(", or never balances. For
     * "(a,(b,c))" the count goes 1, 2, 1, 0 and the result is 8.
     */
    private static int findClosingParen(String layout, int where) {
        if (layout != null && layout.length() - 1 >= 0) {
            if (layout.charAt(0) != 40) {
                return -1;
            } else {
                int len = layout.length();
                int parens = 1;

                for (int index = 1; index < len; ++index) {
                    char ch = layout.charAt(index);
                    if ('(' == ch) {
                        ++parens;
                    } else if (')' == ch) {
                        --parens;
                    }

                    if (parens == 0) {
                        return index;
                    }
                }

                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Delegates to the root node's search for the node that holds the component. Callers read null
     * as "the component sits directly in the top container", so that case is answered first.
     */
    public final LCPadLayoutNode findNode(Component component) {
        if (this.topContainer.getComponent(0) == component) {
            return null;
        } else if (content != null && this.content instanceof LCPadLayoutNode) {
            return ((LCPadLayoutNode) this.content).findNode(component);
        } else {
            return null;
        }
    }

    /**
     * Among all pads of type "empty", picks the one highest on screen, meaning the smallest y. On
     * ties the first found is kept, and null is returned when there is none.
     */
    public final EmptyPanel findEmptyPanel() {
        ArrayList result_vector = new ArrayList();
        this.collectPads(result_vector);
        EmptyPanel result_panel = null;
        int curTop = 1000000;

        LCPad current_pad;
        for (Iterator iter = result_vector.iterator(); iter.hasNext(); ) {
            current_pad = (LCPad) iter.next();
            if ("empty".equals(current_pad.getType())) {
                Point newPt = GuiUtil.getScreenLocation(current_pad);
                if (newPt.y < curTop) {
                    curTop = newPt.y;
                    result_panel = (EmptyPanel) current_pad;
                }
            }
        }

        return result_panel;
    }

    /**
     * Returns the pad with the largest width times height. Because the comparison is >=, the last
     * of several equally sized pads wins, and null is returned only when the layout holds no pads.
     */
    public final LCPad getBiggestPad() {
        ArrayList result_vector = new ArrayList();
        this.collectPads(result_vector);
        int res = -1;
        LCPad result_pad = null;

        for (Iterator iter = result_vector.iterator(); iter.hasNext(); ) {
            LCPad current_pad = (LCPad) iter.next();
            int padSize = current_pad.getWidth() * current_pad.getHeight();
            if (res < 0 || padSize >= res) {
                res = padSize;
                result_pad = current_pad;
            }
        }

        return result_pad;
    }

    /**
     * Adds the layout's pads to result_set: the single top-level child when content is a String
     * and that child is an LCPad, or every pad in the node tree. A null set, null content or an
     * empty string adds nothing.
     */
    public final void collectPads(Collection result_set) {
        if (result_set != null) {
            if (content instanceof String) {
                if (!CommonUtils.isEmpty(content) && this.topContainer.getComponentCount() > 0) {
                    Component comp = this.topContainer.getComponent(0);
                    if (comp instanceof LCPad) {
                        result_set.add((LCPad) comp);
                    }
                    return;
                }
            } else if (content instanceof LCPadLayoutNode) {
                ((LCPadLayoutNode) content).collectPads(result_set);
                return;
            }
        }
    }

    public final void collectSplitters(Collection result_set) {
        if (result_set != null) {
            if (content instanceof LCPadLayoutNode) {
                ((LCPadLayoutNode) content).collectSplitters(result_set);
            }

        }
    }

    public final Collection getAllSplitters() {
        ArrayList result_vector = new ArrayList();
        this.collectSplitters(result_vector);
        return result_vector;
    }

    public final void removePad(LCPad pad) {
        // When the pad is the only one, it is swapped for a new EmptyPanel so the workspace keeps
        // a placeholder. content becomes "empty" to match the placeholder's type.
        if (content instanceof String && topContainer.getComponentCount() == 1 && topContainer.getComponent(0) == pad) {
            topContainer.removeAll();
            this.content = "";
            LCSessionProperties props = new LCSessionProperties();
            props.setProperty("type", "empty");
            EmptyPanel ep = new EmptyPanel(LiveChartState.getInstance(), props);
            topContainer.add(ep, "Center");
            content = "empty";
            return;
        }

        // Otherwise the pad's split node is collapsed. The sibling's component and spec value take
        // the node's place in the parent, or become the new root when the node had no parent.
        LCPadLayoutNode node = findNode(pad);
        if (node != null) {
            Component left = node.getLeftComponent();
            Component right = node.getRightComponent();

            LCPadLayoutNode parent = node.getParent();
            Component leftOver = (left == pad ? right : left);
            Object value = (left == pad ? node.getRight() : node.getLeft());

            if (parent != null) {
                if (parent.getLeft() == node) {
                    parent.setLeft(value);
                    parent.setLeftComponent(leftOver);
                } else {
                    parent.setRight(value);
                    parent.setRightComponent(leftOver);
                }
            } else {
                if (value instanceof LCPadLayoutNode) {
                    ((LCPadLayoutNode) value).setParent(null);
                }
                // The sibling is taken out of the old split container before being added to the
                // top container.
                if (leftOver.getParent() != null) {
                    leftOver.getParent().remove(leftOver);
                }
                content = value;
                topContainer.removeAll();
                topContainer.add(leftOver, "Center");
            }
        }

        Container parent = pad.getParent();
        parent.remove(pad);

        // Climbs to the top-level window, and if the pad lived in a stand-alone pad frame, that
        // frame is released.
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }

        if (parent instanceof StandAlonePadFrame) {
            ((StandAlonePadFrame) parent).releaseFrame();
        }
    }

    /**
     * Removes the pad from the layout first, then disposes it, and then tells every pad listener
     * with flag false.
     */
    public final void closePad(LCPad pad) {
        this.removePad(pad);

        pad.dispose();

        Iterator listeners = padContainer.getPadListeners().iterator();

        while (listeners.hasNext()) {
            LCPadListener listener = (LCPadListener) listeners.next();
            listener.onPadClose(pad, false);
        }

    }

    /**
     * Puts newPad where oldPad was, setting both the node's spec value (the new pad's type) and
     * its component. Without a node, newPad becomes the sole top-level pad. Listeners hear that
     * oldPad closed before it is disposed, the reverse of closePad's order.
     */
    public final void replacePad(LCPad newPad, LCPad oldPad) {
        LCPadLayoutNode node = this.findNode(oldPad);
        if (node != null) {
            boolean isLeft = node.getLeftComponent() == oldPad;
            if (isLeft) {
                node.setLeft(newPad.getType());
                node.setLeftComponent(newPad);
            } else {
                node.setRight(newPad.getType());
                node.setRightComponent(newPad);
            }
        } else {
            content = newPad.getType();
            this.topContainer.removeAll();
            this.topContainer.add(newPad, "Center");
        }

        newPad.getTitlebarPanel().repaint();

        Iterator listeners = this.padContainer.getPadListeners().iterator();

        while (listeners.hasNext()) {
            LCPadListener listener = (LCPadListener) listeners.next();
            listener.onPadClose(oldPad, false);
        }

        oldPad.dispose();
    }

    /**
     * Position 4 replaces oldComp, which must then be an LCPad. Positions 3 and 1 make a
     * horizontal split and 0 and 2 a vertical one, while 3 and 0 put the new pad on the first
     * side. An empty layout simply takes the new pad as its only content.
     */
    public final void insertPad(LCPad newPad, JPanel oldComp, int position) {
        if (4 == position) {
            this.replacePad(newPad, (LCPad) oldComp);
        } else if (CommonUtils.isEmpty(this.content)) {
            this.content = newPad.getType();
            this.topContainer.removeAll();
            this.topContainer.add(newPad, "Center");
        } else {
            LCPadLayoutNode node = this.findNode(oldComp);
            boolean isHorizontal = position == 3 || position == 1;
            boolean isLeft = position == 3 || position == 0;
            // Next to a pad the new split starts at ratio 1.0. Next to any other panel it is 0.5
            // when the new pad goes first and 2.0 when it goes second.
            double ratio = oldComp instanceof LCPad ? 1.0D : (isLeft ? 0.5D : 2.0D);
            // Inside a tree, the side holding oldComp becomes a new node that pairs the new pad
            // with that side's previous spec and component. At the top level, the whole current
            // content becomes one side of a new root.
            if (node != null) {
                Component existing = node.getLeftComponent();
                Component comp = node.getRightComponent();
                boolean paneIsLeft = existing == oldComp;
                Component compInPane = (paneIsLeft ? existing : comp);
                Object otherSide = (paneIsLeft ? node.getLeft() : node.getRight());
                LCPadLayoutNode newNode;
                Container newPane;
                if (isLeft) {
                    newNode = new LCPadLayoutNode(this, isHorizontal, ratio, newPad.getType(), otherSide);
                    newPane = newNode.createContainer(newPad, compInPane);
                } else {
                    newNode = new LCPadLayoutNode(this, isHorizontal, ratio, otherSide, newPad.getType());
                    newPane = newNode.createContainer(compInPane, newPad);
                }
                if (paneIsLeft) {
                    node.setLeft(newNode);
                    node.setLeftComponent(newPane);
                } else {
                    node.setRight(newNode);
                    node.setRightComponent(newPane);
                }
            } else {
                Component comp = this.topContainer.getComponent(0);
                LCPadLayoutNode newNode;
                Container newPane;
                if (isLeft) {
                    newNode = new LCPadLayoutNode(this, isHorizontal, ratio, newPad.getType(), this.content);
                    newPane = newNode.createContainer(newPad, comp);
                } else {
                    newNode = new LCPadLayoutNode(this, isHorizontal, ratio, this.content, newPad.getType());
                    newPane = newNode.createContainer(comp, newPad);
                }
                this.topContainer.add(newPane, "Center");
                this.content = newNode;
            }
            // Focus moves to the new pad only on the split paths, not after a replace or an insert
            // into an empty layout.
            newPad.focusContent();
        }
    }

    /**
     * Moves the same pad object by detaching it and inserting it again, then refreshes its title
     * bar.
     */
    public final void movePad(LCPad pad, JPanel comp, int position) {
        this.removePad(pad);
        this.insertPad(pad, comp, position);
        pad.getTitlebarPanel().refresh();
    }

    /**
     * Inserts a duplicate and leaves the original pad where it is. The copy is activated if it
     * comes up hibernated.
     */
    public final void relocatePad(LCPad pad, JPanel comp, int position) {
        LCPad newPad = pad.duplicate();
        this.insertPad(newPad, comp, position);
        if (newPad.isHibernated()) {
            newPad.activate();
        }
    }

    /**
     * Walks from the pad up through its split nodes. At each level the pad's branch must sit in a
     * visible container and the other side must be effectively hidden, so true means the pad fills
     * the whole layout. Without a node tree, true means the pad is the top container's child.
     */
    public final boolean isPadUnobstructed(LCPad pad) {
        if (content instanceof LCPadLayoutNode) {
            LCPadLayoutNode node = this.findNode(pad);
            Component pane = pad;

            while (node != null) {
                Component left = node.getLeftComponent();
                Component right = node.getRightComponent();

                if (pane != left || !pane.getParent().isVisible() || !GuiUtil.isEffectivelyHidden(right)) {
                    if (pane == right && pane.getParent().isVisible() && GuiUtil.isEffectivelyHidden(left)) {
                        pane = node.getContainer();
                        node = node.getParent();
                        continue;
                    }

                    return false;
                }

                pane = node.getContainer();
                node = node.getParent();
            }

            return true;
        } else {
            return this.topContainer.getComponent(0) == pad;
        }
    }

    public final boolean isDetached() {
        Component win = GuiUtil.findAncestorOfClassOrSubclass(this.topContainer, ExternalWorkspaceWindow.class, true);
        return win != null;
    }

    public final int countPads() {
        ArrayList vec = new ArrayList();
        this.collectPads(vec);
        return vec.size();
    }


    /**
     * Makes a pad fill the layout when it does not already. Every splitter's current ratio is
     * first stored as its previous ratio. Then each node from the pad up to the root collapses its
     * splitter, with a flag telling whether the pad's branch is the right side.
     */
    public final void adjustSplittersFor(LCPad pad) {
        if (!this.isPadUnobstructed(pad)) {
            Iterator splitters = this.getAllSplitters().iterator();

            while (splitters.hasNext()) {
                SplitterBar bar = (SplitterBar) splitters.next();
                bar.setPrevRatio(bar.getSizeRatio());
            }

            Object current = pad;

            for (LCPadLayoutNode node = this.findNode(pad); node != null; node = node.getParent()) {
                SplitterBar splitter = node.getSplitter();
                splitter.collapseSide(node.getRightComponent() == current);
                current = node.getContainer();
            }
        }

    }


    /**
     * Only acts while the pad still fills the layout, as after adjustSplittersFor. In that case
     * every splitter restores its ratio.
     */
    public final void resetSplitters(LCPad pad) {
        if (this.isPadUnobstructed(pad)) {
            Iterator splitters = this.getAllSplitters().iterator();

            while (splitters.hasNext()) {
                SplitterBar bar = (SplitterBar) splitters.next();
                bar.restoreRatio();
            }

        }
    }

    /**
     * A node tree describes itself. A single pad gives its spec up to the first colon plus ":id="
     * and the pad id, so "chart:x" with id 7 gives "chart:id=7". The result is null when the top
     * child is not a pad.
     */
    public final String describeLayout() {
        if (content instanceof LCPadLayoutNode) {
            return ((LCPadLayoutNode) content).describeLayout();
        } else {
            String type = CommonUtils.substringBefore(content.toString(), ":");
            Component comp = this.topContainer.getComponent(0);
            return comp instanceof LCPad ? type + ":id=" + ((LCPad) comp).getId() : null;
        }
    }

    /**
     * With content null again, the top container shows the loading message until something new is
     * added.
     */
    public final void clear() {
        this.content = null;
        this.topContainer.removeAll();
    }

    public final void setPrinterFriendly(boolean printerFriendly) {
        this.printerFriendly = printerFriendly;
    }

    public final boolean isPrinterFriendly() {
        return this.printerFriendly;
    }

    public final JComponent getComponent() {
        return this.topContainer;
    }


    /**
     * The print size is the top container's current on-screen size.
     */
    public final Dimension getComponentPrintSize() {
        return this.topContainer != null ? this.topContainer.getSize() : null;
    }

    /**
     * Walks the whole component subtree, switching each printer-friendly component and table.
     */
    private void applyPrinterFriendly(Component component, boolean printerFriendly) {
        if (component instanceof PrinterFriendlyComponent) {
            ((PrinterFriendlyComponent) component).setPrinterFriendly(printerFriendly);
        } else if (component instanceof PrinterFriendlyTable) {
            ((PrinterFriendlyTable) component).setUsePrintFriendlyColors(printerFriendly);
        }

        if (component instanceof Container) {
            Component[] components = ((Container) component).getComponents();
            Component[] children = components;
            int count = components.length;

            for (int index = 0; index < count; ++index) {
                Component component1 = children[index];
                this.applyPrinterFriendly(component1, printerFriendly);
            }
        }

    }

    /**
     * Prints the top container into the print area: a white background, then the components, then
     * a black border one pixel inside the edges. The finally block switches the components back to
     * normal colors even when printing throws.
     */
    public final void printComponent2(Graphics graphics, PrintingContext context, boolean isLine) {
        BufferedImage bufferedImage = null;

        try {
            Graphics g2;
            if (this.printerFriendly) {
                // Printer-friendly output is drawn
                // grayscale offscreen and then copied.
                bufferedImage = new BufferedImage(context.getPrintDimension().width, context.getPrintDimension().height, BufferedImage.TYPE_BYTE_GRAY);
                g2 = bufferedImage.getGraphics();
            } else {
                g2 = graphics;
            }

            this.applyPrinterFriendly(this.topContainer, this.printerFriendly);
            int width = context.getPrintDimension().width;
            int height = context.getPrintDimension().height;
            graphics.setColor(PrintUtils.white);
            graphics.fillRect(0, 0, width, height);
            this.topContainer.print(g2);
            // The offscreen image covers the full print area, so it is drawn over the white fill
            // and before the border.
            if (bufferedImage != null) {
                graphics.drawImage(bufferedImage, 0, 0, null);
                bufferedImage.flush();
            }

            graphics.setColor(PrintUtils.black);
            graphics.drawRect(0, 0, width - 1, height - 1);
        } finally {
            this.applyPrinterFriendly(this.topContainer, false);
        }

    }

    /**
     * Root panel of a layout. findLayout reads its package-visible layout field, while the owner's
     * content and printerFriendly decide what is drawn when the layout is empty.
     */
    static class PadLayoutTopContainer extends JPanel {
        LCPadLayout layout;
        private LCPadLayout owner;

        PadLayoutTopContainer(LCPadLayout owner, LCPadLayout layout) {
            super();
            this.owner = owner;
            this.layout = layout;
            this.setLayout(new BorderLayout(0, 0));
            this.setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // A loading message shows while content is null, that is, before initialize or after
            // clear.
            if (owner.content == null) {
                GuiUtil.drawEmptyWorkspace(g, this.getWidth(), this.getHeight(), LCPadLayout.languageManager.getText("common.loading").concat("..."));
            }
        }

        @Override
        protected void printComponent(Graphics g) {
            super.printComponent(g);
            int width = this.getWidth();
            int height = this.getHeight();
            if (owner.content == null) {
                String msg = LCPadLayout.languageManager.getText("common.loading").concat("...");
                if (owner.printerFriendly) {
                    GuiUtil.drawPrintEmptyWorkspace(g, width, height, msg);
                } else {
                    GuiUtil.drawEmptyWorkspace(g, width, height, msg);
                }
            }

        }
    }
}
