package com.lanvofen.livecharts.utils.dnd;

import java.awt.Point;

/**
 * Components SymbolDndListener drags from; only SymbolTransferable results start a drag.
 */
public interface DndComponent {
    /**
     * Get Transferable at the point specified
     *
     * @param point Point
     * @return Transferable
     */
    public Object getTransferableAt(Point point);
}
