/*
 * Starts a drag when the user drags on a component that implements DndComponent and that component
 * returns a SymbolTransferable for the pressed point. It draws a small cursor image that shows the
 * symbol and passes the transferable to startDrag. SymbolDropTargetListener.drop can then read it
 * back under SymbolTransferable.FLAVOR.
 */
package com.lanvofen.livecharts.utils.dnd;

import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

public final class SymbolDndListener implements DragGestureListener {
    private static SymbolDndListener instance = new SymbolDndListener();

    public synchronized static SymbolDndListener getInstance() {
        return instance;
    }

    public final void dragGestureRecognized(DragGestureEvent event) {
        // If GuiUtil.isDragEventAllowed rejects the event, the method returns here and no drag
        // starts.
        if (!GuiUtil.isDragEventAllowed(event)) {
            return;
        }

        InputEvent inputEvent = event.getTriggerEvent();
        Component component = event.getComponent();

        // Only a mouse-triggered gesture has a point to look up, and only a DndComponent can map
        // that point to a transferable. In every other case nothing starts.
        if ((inputEvent instanceof MouseEvent)
                && (component instanceof DndComponent)) {
            Point point = ((MouseEvent) inputEvent).getPoint();
            Object transferableObj = ((DndComponent) component)
                    .getTransferableAt(point);

            if (transferableObj instanceof SymbolTransferable) {
                Image img;
                String symbol;
                SymbolTransferable symbolTransferable =
                        (SymbolTransferable) transferableObj;

                symbol = symbolTransferable.getSymbol();

                // A longer symbol is cut to three characters plus "...", so "ABCDE" becomes
                // "ABC...". A four-character symbol such as "ABCD" is drawn whole.
                if (symbol.length() > 4) {
                    symbol = symbol.substring(0, 3) + "...";
                }

                Graphics2D g;
                BufferedImage bufferedImage = new BufferedImage(32, 32,
                        BufferedImage.TYPE_INT_ARGB);

                g = bufferedImage.createGraphics();
                img = bufferedImage;

                g.setColor(Color.black);
                // The top 16 of the 32 rows get a black band with a white frame, and the text sits
                // on baseline 12. The lower half keeps the transparent ARGB default.
                g.fillRect(0, 0, bufferedImage.getWidth(), 16);
                g.setColor(Color.white);
                g.setFont(new Font("Arial", Font.PLAIN, 9));
                g.drawRect(0, 0, bufferedImage.getWidth() - 1, 16);
                g.drawString(symbol, 1, 12);

                // Red strokes mark the top-left corner, which matches the cursor hotspot at (0,
                // 0).
                g.setColor(Color.red);
                g.drawLine(0, 0, 0, 2);
                g.drawLine(0, 0, 2, 0);
                g.drawLine(1, 1, 1, 1);

                g.dispose();

                Toolkit toolkit = Toolkit.getDefaultToolkit();
                Cursor cursor = toolkit.createCustomCursor(img, new Point(0, 0),
                        "symbol");
                event.startDrag(cursor, symbolTransferable);
            }
        }
    }
}
