/*
 * Lets a dialog table hand out the symbols of its selected rows as a drag payload or as clipboard
 * text. Subclasses supply the appearance and the model column holding the symbol;
 * joinSelectedSymbols reads that column for each selected row, and getTransferableAt joins with
 * commas while copySelection joins with newlines. A listener on the shared default DragSource sets
 * a flag while a drag is under way, and changeSelection ignores selection changes while it is set.
 * That listener is registered only between addNotify and removeNotify.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

public abstract class SymbolBasedDialogTable extends DialogTable
    implements DndComponent
  {
    /**
     * Written by the drag listener and read by changeSelection; dragDropEnd always clears it.
     */
    boolean dragging = false;

    /** Flags drags while the table is displayable. */
    private DragSourceAdapter dragFlagListener;

    /**
     * Ctor.
     */
    public SymbolBasedDialogTable(TableModel model)
      {
        super(model);
        setFocusable(true);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        initAppearance();
        getTableHeader().setReorderingAllowed(false);

        // Drag 'n drop support
        DragSource ds = DragSource.getDefaultDragSource();
        // Drag gestures on this table are recognised for copy or move and handed to the shared
        // SymbolDndListener.
        ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, SymbolDndListener.getInstance());

        // Flagging drag
        dragFlagListener = new DragSourceAdapter()
          {
            @Override
            public final void dragEnter(DragSourceDragEvent dsde) {dragging = !dragging;}
            @Override
            public final void dragDropEnd(DragSourceDropEvent dsde) {dragging = false;}
          };

        // Allow to copy selection into clipboard
        addKeyListener(new KeyAdapter()
          {
            @Override
            public final void keyPressed(KeyEvent e)
              {
                // Ctrl+C is consumed so it is handled here and not passed on further.
                if (e.isControlDown() && (e.getKeyCode() == KeyEvent.VK_C))
                  {
                    e.consume();
                    copySelection();
                  }
              }
          });
      }

    @Override
    public void addNotify()
      {
        super.addNotify();
        // The default DragSource is shared, so the listener is added only once the table becomes
        // displayable and is taken off again in removeNotify.
        DragSource.getDefaultDragSource().addDragSourceListener(dragFlagListener);
      }

    @Override
    public void removeNotify()
      {
        DragSource.getDefaultDragSource().removeDragSourceListener(dragFlagListener);
        super.removeNotify();
      }

    /**
     * Subclasses implement to initialize look&feels.
     */
    protected abstract void initAppearance();

    /**
     * Model column whose values are read as the rows' symbols.
     */
    protected abstract int getSymbolColumnIndex();
    
    /**
     * Joins the non-empty symbols of the selected rows, each followed by <code>sep</code>.
     */
    private String joinSelectedSymbols(String sep)
      {
        StringBuffer text = new StringBuffer();
        int[] rows = getSelectedRows();
        int symbolColumn = getSymbolColumnIndex();
        // Every symbol, the last included, is followed by sep, so rows A and B with "," give
        // "A,B,"; empty symbols and an empty selection add nothing.
        for (int il : rows)
          {
            Object val = getModel().getValueAt(il, symbolColumn);
            if (!CommonUtils.isEmpty(val)) text.append(val).append(sep);
          }
        return text.toString();
      }

    /**
     * Overridden to prevent selection change on dragging.
     */
    @Override
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend)
      {
        if (!dragging)
          {
            // Pressing an already selected cell keeps the selection unless it toggles, so a
            // multi-row selection survives the press that starts a drag.
            if (!isCellSelected(rowIndex, columnIndex) || toggle) super.changeSelection(rowIndex, columnIndex, toggle, extend);
          }
      }

    // DndComponent implementation
    public final Object getTransferableAt(Point p)
      {
        String text = joinSelectedSymbols(",");
        // No transferable is offered when no selected row has a symbol; otherwise it also carries
        // the first selected row and this table.
        return CommonUtils.isEmpty((Object) text) ? null : new SymbolTransferable(text, getSelectedRow(), this);
      }

    // keyboard support

    public final void copySelection()
      {
        String text = joinSelectedSymbols("\n");
        if (!CommonUtils.isEmpty((Object) text))
          {
            StringSelection selection = new StringSelection(text);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The selection object is passed as its own clipboard owner.
            clipboard.setContents(selection, selection);
          }
      }

  }
