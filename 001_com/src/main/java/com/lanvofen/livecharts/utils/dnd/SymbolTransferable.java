/*
 * Carries one or more comma-separated symbols, a position, a source object and optional extra data
 * through drag and drop under a single FLAVOR. getTransferData returns the object itself.
 * fromTransferable turns any Transferable back into a SymbolTransferable, or returns null when
 * that cannot be done.
 */
package com.lanvofen.livecharts.utils.dnd;

import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public final class SymbolTransferable implements Transferable {
    public static final DataFlavor FLAVOR = new DataFlavor(SymbolDataFlavor.class,
            "symbol");
    private static DataFlavor[] FLAVORS = {FLAVOR};

    private String[] symbols = null;
    /**
     * -1 is only the field default; both constructors replace it with the caller's value.
     */
    private int position = -1;
    private Object source = null;
    private Object additionalData;

    /**
     * Returns null for a null argument, a transferable without FLAVOR, data of another type, or an
     * exception, which is logged instead of thrown.
     */
    public static SymbolTransferable fromTransferable(Transferable transferable) {
        try {
            if (transferable == null) {
                return null;
            }

            if (!transferable.isDataFlavorSupported(FLAVOR)) {
                return null;
            }

            Object transferData = transferable.getTransferData(FLAVOR);

            if (transferData instanceof SymbolTransferable) {
                return (SymbolTransferable) transferData;
            } else {
                return null;
            }
        } catch (Exception exception) {
            Debug.logUnwrapped(exception);
            return null;
        }
    }

    public SymbolTransferable(String symbol, int position, Object source) {
        this(symbol, position, source, null);
    }

    public SymbolTransferable(String symbols, int position, Object source,
                              Object additionalData) {
        // CommonUtils.split breaks the string at commas. getSymbol reads the first piece and
        // getAllSymbols returns all of them.
        this.symbols = CommonUtils.split(symbols, ",");

        this.position = position;
        this.source = source;
        this.additionalData = additionalData;
    }

    public final synchronized DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    public final boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        if (dataFlavor == FLAVOR)
            return true;

        return false;
    }

    public final synchronized Object getTransferData(DataFlavor dataFlavor) {
        return this;
    }

    public final int getPosition() {
        return position;
    }

    public final Object getSource() {
        return source;
    }

    public final Object getAdditionalData() {
        return additionalData;
    }

    /**
     * Returns null when the split produced no pieces.
     */
    public final String getSymbol() {
        if (symbols.length > 0)
            return symbols[0];
        else
            return null;
    }

    /**
     * Returns the stored array itself, so any change a caller makes to it also changes this
     * object.
     */
    public final String[] getAllSymbols() {
        return symbols;
    }

    public class SymbolDataFlavor {
    }
}
