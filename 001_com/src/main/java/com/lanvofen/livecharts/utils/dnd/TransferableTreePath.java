/*
 * Wraps a TreePath and its source LCTree as a Transferable with one flavor, whose representation
 * class is this class itself.
 */
package com.lanvofen.livecharts.utils.dnd;

import com.lanvofen.livecharts.common.LCTree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.tree.TreePath;

public class TransferableTreePath implements Transferable {
    public static final DataFlavor FLAVOR = new DataFlavor(
            TransferableTreePath.class, "TransferableTreePath");

    private TreePath path;
    private LCTree sourceTree;
    private DataFlavor[] flavors = {FLAVOR};

    /**
     * Both values are stored as given, with no null check.
     */
    public TransferableTreePath(TreePath treePath, LCTree tree) {
        path = treePath;
        sourceTree = tree;
    }

    public synchronized Object getTransferData(DataFlavor dataFlavor) {
        // Returns this wrapper only for the FLAVOR constant itself, checked by identity. Any other
        // flavor, even an equal one, gives null.
        return (dataFlavor == FLAVOR ? this : null);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        return (dataFlavor == FLAVOR);
    }

    public LCTree getSourceTree() {
        return sourceTree;
    }

    public TreePath getPath() {
        return path;
    }
}
