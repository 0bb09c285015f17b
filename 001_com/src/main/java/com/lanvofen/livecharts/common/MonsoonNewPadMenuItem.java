/*
 * A menu item that opens a pad of a given type, with optional session properties, when it is
 * chosen. When the applet knows the type and dragging is enabled, the item can also be dragged. A
 * drop outside the applet's on-screen bounds opens a stand-alone frame at the drop point. Both the
 * choose path and the drag path end by calling setupLook, which subclasses override to react.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.StandAlonePadFrame;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.LCPadInfoTransferable;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.MenuSelectionManager;

public class MonsoonNewPadMenuItem  extends com.lanvofen.livecharts.common.MenuItem
        implements DragGestureListener, DragSourceListener {

    private MonsoonApplet applet;
    private String padType;
    /**
     * Null when built with the three-argument constructor; passed unchanged to createPad and to
     * the transferable.
     */
    private LCSessionProperties properties;

    public MonsoonNewPadMenuItem(final String padType, String label, final MonsoonApplet applet,
            LCSessionProperties properties) {
        super(label);
        this.padType = padType;
        this.properties = properties;
        setCursor(GuiUtil.handCursor);

        this.applet = applet;
        addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // Reads the field at action time rather than the constructor argument.
                applet.createPad(padType,MonsoonNewPadMenuItem.this.properties, -1, null);
                setupLook();
            }
        });

        LCPadInfo padInfo = applet.getPadInfo(padType);
        // An unknown type returns early, so the item still opens pads when chosen but gets no drag
        // recognizer.
        if (padInfo == null) return;

        if (padInfo.getProperties().getBoolean("dragenabled", true)) {
            //
            // Create a drag source and a drag gesture recognizer
            DragSource dragSource = DragSource.getDefaultDragSource();
            // The item listens for its own gesture and drag events, with copy or move allowed.
            dragSource.createDefaultDragGestureRecognizer((Component)(this),
                    DnDConstants.ACTION_COPY_OR_MOVE, this);
        }

    }

    public MonsoonNewPadMenuItem(final String padType, String label, final MonsoonApplet applet) {
        this(padType, label, applet, null);
    }

    // Builds a drag cursor from the icon, or returns null when there is no icon.
    private static Cursor create32x32Cursor(Component component, Icon icon) {
        if (icon == null) {
            return null;
        }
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
        if (!GuiUtil.isDragEventAllowed(dragGestureEvent)) return;

        // Falls back to the standard copy-drop cursor when the item has no icon.
        Cursor dragCursor = create32x32Cursor((Component)(MonsoonNewPadMenuItem.this), getIcon());
        if (dragCursor == null) {
            dragCursor = DragSource.DefaultCopyDrop;
        }
        // Unlike MonsoonNewPadButton, the transferable also carries the session properties, so a
        // dropped pad keeps its history id and symbol.
        dragGestureEvent.startDrag(dragCursor,
                new LCPadInfoTransferable(applet.getPadInfo(padType), properties), this);
    }

    public void dragEnter(DragSourceDragEvent dragSourceDragEvent) {
    }

    public void dragOver(DragSourceDragEvent dragSourceDragEvent) {
    }

    public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent) {
    }

    public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) {
        // Screen coordinates, compared against the applet's on-screen rectangle.
        int x = dragSourceDropEvent.getX();
        int y = dragSourceDropEvent.getY();

        Point appletLocation = applet.getLocationOnScreen();
        Dimension appletSize = applet.getSize();
        // The drop is judged by position, not by getDropSuccess, with inclusive bounds. An applet
        // at (100,50) of size 800x600 covers x 100 to 900 and y 50 to 650, so a drop at (901,300)
        // opens a frame.
        boolean isDroppedOnApplet =
                ((x >= appletLocation.x)
                        && (x <= (appletLocation.x + appletSize.width))
                        && (y >= appletLocation.y)
                        && (y <= (appletLocation.y + appletSize.height)));

        if (!isDroppedOnApplet) {
            LCPad pad = applet.createPad(padType, properties, 5, null);
            StandAlonePadFrame standAlonePadFrame = pad.getStandAlonePadFrame();
            if (standAlonePadFrame != null) {
                standAlonePadFrame.setLocation(x,y);
            }
        }
        // Closes every open menu, including the popup this item came from.
        MenuSelectionManager.defaultManager().clearSelectedPath();
        setupLook();
    }

    public void dragExit(DragSourceEvent dragSourceDragEvent) {
    }

    /**
     * Called after each action and each drag end; does nothing here.
     */
    public void setupLook() {
    }
}
