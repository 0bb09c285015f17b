/*
 * A toolbar button that opens a pad of its own type when it is left-clicked while highlighted.
 * When the button has group pads or is of the "browser.research" type, a click in its rightmost 10
 * pixels instead drops a popup of group pads and research-history entries, and each history entry
 * carries its own session properties. The button can also be dragged: the pad info travels as a
 * transferable, and a drop that does not succeed opens the pad in a stand-alone frame at the drop
 * point. Subclasses override onPadOpened, which runs after a direct open, after choosing or
 * dragging a history entry, and after every drag ends.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.StandAlonePadFrame;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.BrowserUtil;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.LCPadInfoTransferable;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

public class MonsoonNewPadButton extends MonsoonToolbarButton implements DragGestureListener, DragSourceListener {
    /**
     * Shared by all buttons; supplies the "no history" text and the research entry labels.
     */
    private static LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Assigned only after the superclass constructor returns, so any overridden getter called
     * earlier sees null, which is why getIcon, getText and getMorePads check it.
     */
    private LCPadInfo padInfo;
    /**
     * Filled only through addGroupPad, in insertion order, which is also the popup order; one
     * entry is enough to give the button the arrow area and the extra 10 pixels of width.
     */
    private Collection groupPadInfos = new ArrayList();
    private boolean showIcons = true;

    public MonsoonNewPadButton(final MonsoonApplet applet, LCPadInfo padInfo) {
        // Icons are shown unless the default session properties set "showpadicons" to false.
        this(applet, padInfo, applet.getDefaultSessionProperties().getBoolean("showpadicons", true));
    }

    public MonsoonNewPadButton(final MonsoonApplet applet, LCPadInfo padInfo, boolean showIcons) {
        super(applet, CommonUtils.nonEmptyStringOrDefault((Object) padInfo.getLabel(), ""));
        this.padInfo = padInfo;
        this.setCursor(GuiUtil.handCursor);
        this.showIcons = showIcons;

        // Captured once for the direct-open branch of the click handler.
        final String padType = padInfo.getType();

        addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent event) {
                // Only a left click on a highlighted button acts; mouseDragged below clears the
                // highlight, so the release that ends a drag does nothing here.
                if (event.getButton() == MouseEvent.BUTTON1) {
                    if (highlighted) {
                        boolean compressedMode = isCompressGroupButton();
                        final MorePadsWrapper[] morePads = getMorePads();
                        // True when the popup zone applies: the button is compressed, or research
                        // history is available.
                        boolean filter = compressedMode || (morePads != null && morePads.length > 0);

                        //
                        // We want to further trim it down to see if the user has clicked somewhere between the
                        // right side and some number of pixels to the left.
                        if (filter && event.getPoint().x >= getWidth() - 10) {
                            // Built fresh on each click, so both history entries and group pads
                            // reflect the current state.
                            LCPopupMenu popupMenu = new LCPopupMenu();
                            // Group pad items use the plain menu item, whose setupLook is empty,
                            // so choosing one does not call onPadOpened.
                            for (Iterator iterator = groupPadInfos.iterator(); iterator.hasNext();) {
                                LCPadInfo padInfo;
                                String padType = (padInfo = (LCPadInfo) iterator.next()).getType();
                                JMenuItem item = new MonsoonNewPadMenuItem(padType, padInfo.getLabel(), applet);
                                if (showIcons) {
                                    item.setIcon(ResourceManager.getIconByKey(padType));
                                }
                                popupMenu.add(item);
                            }

                            // The separator goes in only between group pads and history entries,
                            // never at the top of the menu.
                            if (morePads != null && morePads.length > 0) {
                                //
                                // If the menu is not empty, insert separator. Otherwise, skip the separator
                                if (popupMenu.getComponentCount() > 0) {
                                    popupMenu.addSeparator();
                                }

                                //
                                // Create some new menu items...
                                MorePadsWrapper mpw; MorePadsWrapper[] morePadsArray = morePads; int length = morePads.length;
                                for (int counter = 0; counter < length; counter++) {
                                    mpw = morePadsArray[counter];
                                    String padType = mpw.padInfo.getType();
                                    // Overriding setupLook makes the item call this button's
                                    // onPadOpened after the item opens a pad or finishes a drag.
                                    JMenuItem item = new MonsoonNewPadMenuItem(padType, mpw.label, applet, mpw.properties) {
                                        @Override
                                        public final void setupLook() {
                                            onPadOpened();
                                        }
                                    };

                                    //
                                    // Create and set the icon
                                    if (showIcons) {
                                        item.setIcon(ResourceManager.getIconByKey(padType));
                                    }

                                    popupMenu.add(item);
                                }
                            }

                            // The menu can only be empty here for a research button with no
                            // history, because a non-empty group or history always adds items.
                            if (popupMenu.getComponentCount() <= 0) {
                                if (compressedMode) {
                                    LCPopupMenu noHistoryMenu = new LCPopupMenu();
                                    LCLabel noHistoryLabel = new LCLabel(languageManager.getText("common.nohistory"),
                                            LCProperties.getInstance().getColor("MENU_ITEM_FG"));
                                    noHistoryLabel.setOpaque(false);
                                    // EmptyBorder takes top, left, bottom, right, so the label
                                    // gets 100 pixels of padding below and to its right.
                                    noHistoryLabel.setBorder(new EmptyBorder(4, 4, 100, 100));
                                    noHistoryMenu.add(noHistoryLabel);
                                    // Shown below the button's left edge, one pixel under its
                                    // bottom.
                                    noHistoryMenu.show(MonsoonNewPadButton.this, 0, getHeight() + 1);
                                }
                                return;
                            }
                            popupMenu.show(MonsoonNewPadButton.this, 0, getHeight() + 1);
                        } else {
                            // A click left of the zone, or on a button with no popup content,
                            // opens the pad directly. For example, on a compressed button 80
                            // pixels wide, x = 75 opens the popup and x = 50 opens the pad.
                            applet.createPad(padType, null, -1, null);
                            onPadOpened();
                        }
                    }
                }
            }
        });

        // The drag recognizer is installed only when the pad's "dragenabled" property is not
        // false; it defaults to true.
        if (padInfo.getProperties().getBoolean("dragenabled", true)) {
            //
            // Create a drag source and a drag gesture recognizer
            DragSource dragSource = DragSource.getDefaultDragSource();
            dragSource.createDefaultDragGestureRecognizer((Component) (this),
                    DnDConstants.ACTION_COPY_OR_MOVE, this);
        }

        // Any drag clears the highlight and repaints, so the click handler ignores the release
        // that follows.
        this.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public final void mouseDragged(MouseEvent event) {
                highlighted = false;
                MonsoonNewPadButton.this.repaint();
            }
        });
    }

    public LCPadInfo getPadInfo() {
        return padInfo;
    }

    // Builds a drag cursor from the icon, or returns null when there is no icon.
    private static Cursor create32x32Cursor(Component component, Icon icon) {
        if (icon == null) {
            return null;
        }
        // A 32x32 image with a small black cross centred at (2,2), the cursor's hotspot, and the
        // icon drawn from (5,5); only a 27x27 area of the icon fits.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setColor(Color.black);
        graphics.drawLine(0, 2, 4, 2);
        graphics.drawLine(2, 0, 2, 4);
        icon.paintIcon(component, graphics, 5, 5);
        graphics.dispose();
        return Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(0, 0), "string");
    }

    public void dragGestureRecognized(DragGestureEvent dragGestureEvent) {
        // Gestures that GuiUtil rejects start no drag.
        if (!GuiUtil.isDragEventAllowed(dragGestureEvent)) return;

        Cursor dragCursor = create32x32Cursor((Component) (MonsoonNewPadButton.this), getIcon());
        if (dragCursor == null) {
            dragCursor = DragSource.DefaultCopyDrop;
        }
        // Carries the pad info alone, without session properties, so a dropped pad gets none.
        dragGestureEvent.startDrag(dragCursor, new LCPadInfoTransferable(padInfo), (DragSourceListener) (this));
    }

    public void dragEnter(DragSourceDragEvent dragSourceDragEvent) {
    }

    public void dragOver(DragSourceDragEvent dragSourceDragEvent) {
    }

    public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent) {
    }

    public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) {
        // An unsuccessful drop opens the pad in a stand-alone frame at the drop point;
        // DragSourceDropEvent coordinates are in screen space.
        if (!dragSourceDropEvent.getDropSuccess()) {
            LCPad pad = applet.createPad(padInfo.getType(), null, 5, null);
            StandAlonePadFrame standAlonePadFrame = pad.getStandAlonePadFrame();
            if (standAlonePadFrame != null) {
                standAlonePadFrame.setLocation(dragSourceDropEvent.getX(), dragSourceDropEvent.getY());
            }
        }
        // If the button sits inside a popup menu, the popup is closed after the drag whatever its
        // outcome.
        JPopupMenu popupMenu = (JPopupMenu) GuiUtil.findAncestorOfClassOrSubclass(this, JPopupMenu.class, true);
        if (popupMenu != null) {
            if (popupMenu.isVisible()) {
                popupMenu.setVisible(false);
            }
        }
        // Runs after every drag end, whether or not the drop succeeded.
        applet.getWorkspaceManager().getActiveWorkspace().refreshBrowserPads();
        onPadOpened();
    }

    public void dragExit(DragSourceEvent dragSourceDragEvent) {
    }

    /**
     * No duplicate check: adding the same info twice lists it twice.
     */
    public final void addGroupPad(LCPadInfo padInfo) {
        groupPadInfos.add(padInfo);
    }

    public boolean isCompressGroupButton() {
        boolean researchEntries = ((padInfo != null) && "browser.research".equals(padInfo.getType()));
        // Compressed when the type is "browser.research" even with no group pads, so research
        // buttons always show the arrow and the popup zone.
        return (researchEntries || (groupPadInfos.size() > 0));
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        if (!isCompressGroupButton()) return dim;

        // Adds 10 pixels for the arrow area, matching the click zone at width - 10 and the
        // separator at width - 11; a preferred width of 60 becomes 70.
        return new Dimension(dim.width + 10, dim.height);
    }

    @Override
    protected final void paintButtonBackground(Graphics g, JComponent comp) {
        super.paintButtonBackground(g, comp);

        if (isCompressGroupButton()) {
            LCProperties lcProps = LCProperties.getInstance();
            g.setColor(lcProps.getColor("BUTTON_FG"));

            //
            // Draw the pull-down down arrow
            int width = comp.getWidth();
            int height = comp.getHeight();
            // Three rows of width 5, 3 and 1 centred on x = width - 6 form a downward triangle;
            // for a height of 20 they sit at y = 9, 10 and 11.
            g.drawLine(width - 8, height / 2 - 1, width - 4,
                    height / 2 - 1);
            g.drawLine(width - 7, height / 2, width - 5,
                    height / 2);
            g.drawLine(width - 6, height / 2 + 1, width - 6,
                    height / 2 + 1);

            //
            // Draw the vertical lines to separate the button from the pull down arrow
            g.setColor((highlighted) ? lcProps.getColor("BUTTON_HIGHLIGHTED_BORDER")
                    : lcProps.getColor("BUTTON_BORDER"));
            // The separator runs from y = 2 to height - 3, using the highlighted border colour
            // while the button is highlighted.
            g.drawLine(width - 11, 2, width - 11, height - 3);

        }
    }

    public LCPadInfo[] getGroupPadInfos() {
        // Returns a new array, so callers cannot change the group through it.
        return (LCPadInfo[]) groupPadInfos.toArray(new LCPadInfo[groupPadInfos.size()]);
    }

    final MorePadsWrapper[] getMorePads() {
        // Non-research buttons return null; a research button with empty history returns an empty
        // array, and both leave only group pads in the popup.
        if ((padInfo != null) && "browser.research".equals(padInfo.getType())) {
            String[] history = BrowserUtil.getResearchHistory();

            MorePadsWrapper wrappers[] = new MorePadsWrapper[history.length];
            String id = "";
            for (int index = 0; index < history.length; index++) {
                id = history[index];
                // Labels come from the key "rsrch.<id>.label"; each entry reuses this button's pad
                // info.
                String labelKey = "rsrch." + id + ".label";
                String label = languageManager.getText(labelKey);

                LCSessionProperties properties = new LCSessionProperties();
                properties.setProperty("urlparam.id", id);
                // Each entry records the history id and the current symbol, or "" when there is
                // none, taken when the popup is built.
                properties.setProperty("symbol", CommonUtils.stringOrDefault(
                        (Object) LiveChartState.getInstance().getSymbol(), ""));
                wrappers[index] = new MorePadsWrapper(padInfo, label, properties);
            }

            return wrappers;
        }
        return null;
    }

    @Override
    public Icon getIcon() {
        // The icon is looked up by pad type on every call and is null when icons are turned off.
        if ((padInfo != null) && showIcons) {
            return ResourceManager.getIconByKey(padInfo.getType());
        }
        return null;
    }

    @Override
    public String getText() {
        if (padInfo != null) return padInfo.getLabel();
        return super.getText();
    }

    /**
     * Does nothing here; subclasses override it to react after a pad is opened.
     */
    public void onPadOpened() { }

    /**
     * One popup entry: the pad info to open, its display label, and the properties handed to the
     * new pad.
     */
    final class MorePadsWrapper {
        LCPadInfo padInfo;
        String label;
        LCSessionProperties properties;

        private MorePadsWrapper(LCPadInfo padInfo, String label, LCSessionProperties properties) {
            this.padInfo = padInfo;
            this.label = label;
            this.properties = properties;
        }
    }
}
