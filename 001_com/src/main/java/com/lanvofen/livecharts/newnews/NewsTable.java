/*
 * Shows news stories in a single-selection table whose first column is a fixed 16-pixel flag
 * column and whose other columns each show one news field from NewsTableModel. A plain left click
 * on a header sorts by that column's field through sortAndReselect, which keeps the previously
 * selected story selected. A left click in the flag column toggles that story's mark. Dragging a
 * header swaps the model's fields so that view and model column order stay the same, and
 * NewsColumnModel refuses any move to or from column 0.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class NewsTable extends PrinterFriendlyTable
{

    // Member data

    private JTableHeader header    = null;
    private static final LanguageManager languageManager
                    = LanguageManager.getInstance();

    private NewsProperties  properties;

    /**
     * @param model the table data model.
     * @param props the news display properties.
     */
    public NewsTable(
                  final NewsTableModel model,
                  NewsProperties props
                 )
    {

        // Must be set before any column exists, because columnAdded reads properties to build each
        // cell renderer.
        properties = props;

        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setColumnSelectionAllowed(false);

        NewsColumnModel columnModel = new NewsColumnModel();
        setColumnModel(columnModel);

        header = getTableHeader();
        header.setColumnModel(columnModel);
        // The header renderer asks the model which column is the sort field and in which
        // direction, so the header must be repainted after every sort.
        TableHeaderRenderer r = new NewsTableHeaderRenderer();
        header.setDefaultRenderer(r);
        header.setReorderingAllowed(true);
        header.setCursor(new Cursor(Cursor.HAND_CURSOR));
        header.setToolTipText(languageManager.getText(
                                 "comp.newsnews.dblclssrt"));
        header
              .addMouseListener(
                   new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent e)
            {

                // Only a plain single left click sorts; double clicks and clicks with Alt or Ctrl
                // held are ignored.
                if ((e.getButton() == MouseEvent.BUTTON1)
                      && (e.getClickCount() == 1) && !e.isAltDown()
                      && !e.isControlDown())
                {

                    int columnIndex = columnAtPoint(e.getPoint());
                    // getNewsFieldAtColumn gives null for the flag column and for indexes outside
                    // the table, such as -1 when the click misses every column, so those clicks do
                    // nothing.
                    NewsField field = model.getNewsFieldAtColumn(columnIndex);
                    if (field != null)
                    {
                        NewsField currentSortField = model.getSortField();
                        // A new field keeps the current direction; clicking the field already
                        // sorted on flips it, for example from ascending to descending.
                        boolean asc = model.isSortDescending();
                        if (field == currentSortField)
                        {
                            asc = !asc;
                        }
                        sortAndReselect(field, asc);


                    }
                }
            }
        });

        setModel(model);

        addMouseListener(
                         new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent e)
            {

                Point p = e.getPoint();

                // Only a single left click on column 0 toggles the mark; clicks on the other
                // columns pass through to normal row selection.
                if (e.getClickCount() == 1
                      && e.getButton() == MouseEvent.BUTTON1 && columnAtPoint(p)
                      == 0)
                {

                    // mark/unmark news

                    int row = rowAtPoint(p);
                    NewsStory story =
                            ((NewsTableModel) getModel()).getStory(row);
                    toggleStoryFlag(story);
                }
            }
        });

    }

    @Override
    public void columnAdded(TableColumnModelEvent event)
    {

        int index = event.getToIndex();
        TableColumn column = columnModel.getColumn(index);
        if (index == 0)
        {
            // Column 0 is the flag column, so its width is fixed at 16 pixels and the user cannot
            // resize it.
            column.setMaxWidth(16);
            column.setMinWidth(16);
            column.setPreferredWidth(16);
            column.setResizable(false);
        }

        column.setCellRenderer(new NewsCellRenderer(properties));

        // The column is configured first and the superclass is notified afterwards.
        super.columnAdded(event);

    }

    /**
     * Sorts the model by the given field and reselects the story that was
     * selected before, or the first row.
     *
     * @param aField the field to sort by
     * @param aDesc  whether to sort descending
     */
    public void sortAndReselect(
                 NewsField aField,
                 boolean aDesc
                                )
    {

        NewsTableModel model = (NewsTableModel) getModel();
        NewsStory selected = null;
        // The story itself is remembered rather than its row, because sorting moves stories to new
        // rows.
        int selectedRow = getSelectedRow();

        if (selectedRow >= 0)
        {
            selected = model.getStory(selectedRow);
        }

        model.sortBy(aField, aDesc);
        if (header != null)
        {
            header.repaint();
        }

        selectedRow = 0;

        if (selected != null)
        {
            int rowCount = model.getRowCount();
            // Finds the same story object by identity in the new order. For example, a story
            // selected at row 5 that lands at row 2 after the sort is reselected at row 2. If it
            // is not found, row 0 is used.
            for (int i = 0; i < rowCount; i++)
            {
                NewsStory ni = model.getStory(i);
                if (ni == selected)
                {
                    selectedRow = i;
                    break;
                }
            }
        }

        // On an empty model row 0 does not exist, so nothing is selected.
        if (selectedRow < model.getRowCount())
        {
            setRowSelectionInterval(selectedRow, selectedRow);
        }

    }

    /**
     * Reads the value directly from the model using the view column index.
     *
     * @param aRow     the row
     * @param aColumn  the column
     * @return         The valueAt value
     */
    @Override
    public Object getValueAt(
                 int aRow,
                 int aColumn
                            ) { return getModel().getValueAt(aRow, aColumn); }



    /**
     * Method columnMoved ...
     *
     * @param event of type TableColumnModelEvent
     */
    @Override
    public void columnMoved(TableColumnModelEvent event)
    {

        int from = event.getFromIndex();
        int to = event.getToIndex();

        // Move events can arrive with equal indexes, and those leave the fields as they are.
        // swapFields also ignores index 0 and indexes past the last field.
        if (from != to)
        {
            // swap the fields

            NewsTableModel model = (NewsTableModel) getModel();
            model.swapFields(from, to);
        }

        super.columnMoved(event);
    }

    /**
     * Method getColumnWidths ...
     *
     * @return Collection
     */
    public Collection getColumnWidths()
    {

        TableColumnModel model = getColumnModel();
        int count = model.getColumnCount();

        Collection result = new ArrayList();

        for (int i = 0; i < count; i++)
        {
            TableColumn theColumn = model.getColumn(i);
            int width = theColumn.getWidth();
            result.add(width);
        }

        return result;
    }

    /**
     * Method setHeaderVisible ...
     *
     * @param visible of type boolean
     */
    public void setHeaderVisible(boolean visible)
    {

        // The header is kept in a field, so passing true after false puts the same header, with
        // its listener and renderer, back.
        setTableHeader(visible ? header
                : null);
    }

    /**
     * @param aStory the story whose flag will be toggled.
     */
    public void toggleStoryFlag(NewsStory aStory)
    {

        // Reads the current mark and sets the opposite, so a second call restores the original
        // state.
        boolean result = NewsUtils.isMarked(aStory);

        if (result)
        {
            NewsUtils.unmarkNews(aStory);
        }
        else
        {
            NewsUtils.markNews(aStory);
        }

        // there is the assumption that the news flag will be
        // at column(0)

        repaint();

        // don't forget about lc pads lol !

        Set news = LiveChartState.getInstance().getLcPadContainer()
                .getAllActivePads(LCPadType.news.getType());

        // The set of active news pads can be null, and then only this table is repainted.
        if (news != null)
        {

            Iterator i = news.iterator();
            while (i.hasNext())
            {

                // Every active news pad is repainted so that it also shows the changed mark.
                LCPad pad = (LCPad) i.next();
                pad.repaint();
            }
        }
    }



    // ************************* INNER CLASSES *****************************

    /**
     * Header renderer showing the sort direction of the news columns.
     */
    final class NewsTableHeaderRenderer extends TableHeaderRenderer
    {

        // Member data

        private NewsTable table;

        /**
         * Creates a new NewsTableHeaderRenderer object.
         */
        public NewsTableHeaderRenderer()
        {
            super();
            table = NewsTable.this;
            // Puts the header text to the left of the icon.
            setHorizontalTextPosition(SwingConstants.LEFT);
        }

        /**
         * Method isColumnAscending ...
         *
         * @param aColumn of type int
         * @return boolean
         */
        @Override
        protected boolean isColumnAscending(int aColumn)
        {
            boolean result = false;
            NewsTableModel model
                    = (NewsTableModel) table.getModel();
            NewsField field = model
                                   .getNewsFieldAtColumn(aColumn);
            // True only for the column whose field is the model's sort field while the sort is not
            // descending.
            if (field == model.getSortField() && !model.isSortDescending())
            {
                result = true;
            }

            return result;
        }

        /**
         * Method isColumnDescending ...
         *
         * @param aColumn of type int
         * @return boolean
         */
        @Override
        protected boolean isColumnDescending(int aColumn)
        {

            boolean result = false;
            NewsTableModel model
                    = (NewsTableModel) table.getModel();
            NewsField field = model
                                   .getNewsFieldAtColumn(aColumn);

            // The mirror of isColumnAscending: true only for the sort field's column while the
            // sort is descending.
            if (field == model.getSortField() && model.isSortDescending())
            {
                result = true;
            }

            return result;

        }

    }

    /**
     * Column model that keeps the flag column fixed at index 0.
     */
    final class NewsColumnModel extends DefaultTableColumnModel
    {

        /**
         * Creates a new NewsColumnModel object.
         */
        private NewsColumnModel()
        {
            super();
            // Whole columns cannot be selected; this matches setColumnSelectionAllowed(false) on
            // the table.
            setColumnSelectionAllowed(false);
        }

        /**
         * Method moveColumn ...
         *
         * @param newFrom of type int
         * @param newTo   of type int
         */
        @Override
        public void moveColumn(int newFrom,
                               int newTo
                              )
        {

            // Any move that starts or ends at column 0 is dropped, so the flag column always stays
            // first. Then no columnMoved event is fired and no fields are swapped.
            if (newTo == 0 || newFrom == 0)
            {
                return;
            }

            super.moveColumn(newFrom, newTo);

        }
    }


}
