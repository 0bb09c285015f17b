package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsAttribute;
import com.lanvofen.jmaf.news.NewsCollection;
import com.lanvofen.jmaf.news.NewsCollectionObserver;
import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.NewsUpdate;
import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.news.StandardNewsFilter;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * NewsTableModel: a table model representing stories provided by the news
 * system as well as which of the stories have been viewed.
 */
public final class NewsTableModel extends AbstractTableModel
        implements NewsCollectionObserver
{

    // Member data

    public static NewsField[] defaultFields
            = {StandardNewsFields.TIME, StandardNewsFields.DATE,
               StandardNewsFields.PRIORITY, StandardNewsFields.HEADLINE, StandardNewsFields.CATEGORY,
               StandardNewsFields.SOURCE, StandardNewsFields.SYMBOLS};

    /**
     * Fields shown by a new model, one column each after the flag column.
     */
    private  static NewsField[] initialFields =
            {StandardNewsFields.TIME, StandardNewsFields.DATE, StandardNewsFields.HEADLINE};

    /**
     * Upper bound on the result of capNewsCount. It is shared by every model and changed through
     * setDefaultNewsCount.
     */
    public static long defaultNewsCount = 300L;

    private List fields = new ArrayList();
    private StandardNewsFilter filter
            = new StandardNewsFilter(new NewsAttribute[] {
                                         StandardNewsAttributes.SERVICE,
                                         StandardNewsAttributes.PROVIDER,
                                         StandardNewsAttributes.SYMBOL,
                                         StandardNewsAttributes.SOURCE,
                                         StandardNewsAttributes.CATEGORY,
                                         StandardNewsAttributes.KEYWORD,
                                         StandardNewsAttributes.SINCE});

    private NewsSession session;
    private NewsCollection collection;

    /**
     * the stories shown, kept sorted
     */
    private NewsData data;

    private Set viewedStories = new HashSet();
    private NewsProperties properties;

    /**
     * list of listeners registered with the table.
     */
    private List listeners = new ArrayList();

    /**
     * A new model starts suspended, so reload does nothing until resume is called.
     */
    private boolean      suspended = true;

    /**
     * Method setDefaultNewsCount ...
     * @param aDefaultNewsCount of type long
     */
    public static void setDefaultNewsCount(long aDefaultNewsCount)
    {

        NewsTableModel.defaultNewsCount = aDefaultNewsCount;
    }

    public NewsTableModel(NewsProperties aProperties)
    {
        fields.addAll(Arrays.asList(initialFields));
        session = (NewsSession) LiveChartState.getInstance().getSession()
                            .getFacet(
                                      NewsSession.class);

        properties = aProperties;

        // This is the same 3000 as the collection capacity requested in reload.
        data = new NewsData(3000);
        resetFilter();
    }

    /**
     * Method capNewsCount ...
     * @param aSize of type int
     * @param aMinimum of type long
     * @return long
     */
    public static long capNewsCount(int aSize,long aMinimum)
    {

        // With a size of zero or less, the result is defaultNewsCount.
        long result = NewsTableModel.defaultNewsCount;

        if (aSize > 0)
        {
            // make best use of news numbers

            int number = 3000 / aSize;
            // The division is integer division. Size 4 with minimum 100 gives 750, capped to 300
            // by the default. Size 20 gives 150. Size 50 gives 60, raised to the minimum of 100.
            result = Math.max(aMinimum,number);
        }

        // A minimum above defaultNewsCount is still capped to defaultNewsCount.
        return Math.min(result,defaultNewsCount);

    }

    public void setFilterAttribute(
                                NewsAttribute aAttr,
                                Object aValue
                               )
    {
        // Filter values are read when reload builds the next collection.
        filter.setValue(aAttr, aValue);
    }

    /**
     * Method setFilterAttribute ...
     *
     * @param aAttr   of type NewsAttribute
     * @param aValues of type Object[]
     */
    public void setFilterAttribute(
                 NewsAttribute aAttr,
                 Object[] aValues
                                  )
    {
        filter.setValues(aAttr, aValues);
    }

    /**
     * reload.
     */
    public void reload()
    {

        // While the model is suspended, nothing is reloaded and the current stories stay.
        if (!suspended)
        {
        NewsCollection old = null;
        if (collection != null)
        {
            // Detaching first stops updates from the old collection from reaching data after it
            // has been cleared.
            collection.removeObserver(this);
            old = collection;
        }

        // notify listeners.

        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            NewsTableModelListener listener = (NewsTableModelListener) i.next();
            // Listeners hear beforeReload before the filter or the stories change.
            listener.beforeReload();
        }

        // SINCE is removed on every reload, so an earlier value does not limit the new collection;
        // the collection id of the old collection goes too, as the new collection tags the filter.
        filter.removeValues(StandardNewsAttributes.SINCE);
        filter.removeValues(StandardNewsAttributes.collectionIdAttribute);

        int capacity = 3000;

        collection = session.createNewsCollectionFor(filter,capacity,2,properties.noDuplicates);

        // 'reset' the viewed stories.

        viewedStories.clear();

        // The new collection is observed before the old one is disposed.
        collection.addObserver(this);
        if (old != null)
        {
                old.dispose();
            }

        // The list is locked while it is cleared.
        synchronized (data.stories)
        {
            data.stories.clear();
        }

        // A full data change makes the table drop its selection and reread the row count.
        fireTableDataChanged();
    }
    }

    /**
     * resume.
     */
    public void resume()
    {
        // Only a switch out of the suspended state triggers a reload.
        if (suspended)
        {
            suspended = false;
            reload();
        }
    }

    /**
     * suspend.
     */
    public void suspend()
    {

        // Does nothing when no collection is loaded. Otherwise it detaches from the collection and
        // drops the stories, the viewed marks and the comparator cache.
        if (collection != null)
        {
            collection.removeObserver(this);
            collection.dispose();
            viewedStories.clear();
            collection = null;
            suspended = true;
            data.stories.clear();
            data.comparatorCache.clear();

        }
    }

    /**
     * Method getRowCount ...
     *
     * @return int
     */
    public int getRowCount() { return data.getSize(); }

    /**
     * Method getColumnCount ...
     *
     * @return int
     */
    public int getColumnCount()
    {
        // In multi-column mode there is the flag column plus one column per field. Otherwise there
        // are always 2 columns: the flag column and one combined column.
        if (properties.multiColumn)
        {
        int result = 0;

        if (fields == null)
        {
            result = 1;
        }
        else
        {
            result = 1 + fields.size();
        }

        return result;
        }
        else
        {
            return 2;
        }
    }

    /**
     * Method getColumnName ...
     *
     * @param aIndex of type int
     * @return String
     */
    @Override
    public String getColumnName(int aIndex)
    {
        if (properties.multiColumn)
        {
        // The flag column, and every header in single-column mode, shows a single space.
        if (fields == null || aIndex==0)
        {
            return " ";
        }
        else
        {
            NewsField f = (NewsField) fields.get(aIndex - 1);
            return f.toString();
        }
        }
        else
        {
            return " ";
        }
    }

    /**
     * Method isCellEditable ...
     *
     * @param aRowIndex    of type int
     * @param aColumnIndex of type int
     * @return boolean
     */
    @Override
    public boolean isCellEditable(
                  int aRowIndex,
                  int aColumnIndex
                                 )
    {
        return false;
    }

    /**
     * Method getValueAt ...
     *
     * @param aRowIndex    of type int
     * @param aColumnIndex of type int
     * @return Object
     */
    public Object getValueAt(
                  int aRowIndex,
                  int aColumnIndex
                            )
    {
        if (properties.multiColumn)
        {
        Object result = "";
        // The flag column carries no text.
        if (aColumnIndex == 0)
            {
                return result;
            }
            else
            {
                NewsField field = (NewsField) fields.get(aColumnIndex - 1);
                result = getCellText(field, aRowIndex);
            }

            return result;
        }
        else
        {
            if (aColumnIndex==0)
            {
                return "";
            }
            else
            {
                // In single-column mode the cell value is a List of strings, headline first, then
                // each other field in order. HEADLINE is skipped in the loop, so it appears only
                // once.
                List elements = new ArrayList();
                elements.add(this.getCellText(StandardNewsFields.HEADLINE,aRowIndex));
                Iterator i = fields.iterator();
                while (i.hasNext())
                {
                    NewsField next = (NewsField) i.next();
                    if (next != StandardNewsFields.HEADLINE)
                    {
                        elements.add(this.getCellText(next,aRowIndex));
                    }
                }
                return elements;
            }
        }
    }

    /**
     * Method getCellText ...
     *
     * @param aField of type NewsField
     * @param aRow   of type int
     * @return String
     */
    private String getCellText(
                   NewsField aField,
                   int aRow
                              )
    {
        if (aField == null)
        {
            return "";
        }

        NewsStory story = data.getNewsStoryAt(aRow);

        NewsField field = aField;

        // DATE and TIME both read the story's TIME value (the one a story is filled with),
        // converted to local time, and format it as a date or as a time. A missing time gives "".
        if (field == StandardNewsFields.DATE)
        {
            DateTime dateTime = (DateTime) story
                                                .getValue(
                                                             StandardNewsFields
                                                               .TIME);

            if (dateTime != null)
            {
                return properties.getDateTimeFormat().formatDate(
                        NewsUtils.toLocalTime(dateTime));
            }
        }
        else if (field == StandardNewsFields.TIME)
        {
            DateTime dateTime = ((DateTime) story
                                              .getValue(
                                                          StandardNewsFields.TIME));

            if (dateTime != null)
            {
                return properties.getDateTimeFormat().formatTime(
                        NewsUtils.toLocalTime(dateTime));
            }
        }
        else
        {
            // Other fields give their string value, or "" when there is none.
            return CommonUtils
                                    .stringOrDefault(
                                                         story.getValue(field),
                         "");
        }

        return "";
    }

    /**
     * Method getNewsFieldAtColumn ...
     *
     * @param aColumn of type int
     * @return NewsField
     */
    public NewsField getNewsFieldAtColumn(int aColumn)
    {
        NewsField result = null;

        // Column 0, and indices at or past getColumnCount, give null. In single-column mode only
        // column 1 qualifies, and it reports the first entry of fields.
        if (aColumn > 0 && aColumn < getColumnCount())
        {
            int index = aColumn - 1;
            result = (NewsField) fields.get(index);
        }

        return result;
    }

    /**
     * Method getSortField ...
     *
     * @return NewsField
     */
    public NewsField getSortField() { return data.getSortField(); }

    /**
     * isSortDescending ...
     *
     * @return boolean
     */
    public boolean isSortDescending() { return data.isDescending(); }

    /**
     * Sorts the stories by the given field.
     *
     * @param aField      the field to sort by
     * @param aDescending whether to sort descending
     */
    public void sortBy(
                  NewsField aField,
                  boolean aDescending
                      )
    {
        // Fires a full data change, which clears the table's selection; NewsTable.sortAndReselect
        // restores it.
        data.sortBy(aField, aDescending);
        fireTableDataChanged();
    }

    /**
     * @return  boolean whether the news at aIndex is a flash news, or not.
     * @param aIndex the row index
     */
    public boolean isFlashNews(int aIndex)
    {
        boolean result = false;

        String s = getCellText(StandardNewsFields.HEADLINE, aIndex);

        // A flash story is one whose headline begins with "*".
        if (s != null && s.startsWith("*"))
        {
            result = true;
        }

        return result;
    }

    /**
     * Method getNewsFields ...
     *
     * @return List
     */
    public List getNewsFields() { return fields; }

    /**
     * resetFilter ...
     */
    public void resetFilter()
    {

        // Every attribute's values are removed, so the constructor starts the model with an empty
        // filter.
        filter.removeValues(StandardNewsAttributes.START_DATE);
        filter.removeValues(StandardNewsAttributes.END_DATE);
        filter.removeValues(StandardNewsAttributes.SINCE);
        filter.removeValues(StandardNewsAttributes.SOURCE);
        filter.removeValues(StandardNewsAttributes.PRIORITY);
        filter.removeValues(StandardNewsAttributes.CATEGORY);
        filter.removeValues(StandardNewsAttributes.LANGUAGE);
        filter.removeValues(StandardNewsAttributes.KEYWORD);
        filter.removeValues(StandardNewsAttributes.SYMBOL);
        filter.removeValues(StandardNewsAttributes.STORY_ID);
        filter.removeValues(StandardNewsAttributes.REGION);
        filter.removeValues(StandardNewsAttributes.PROVIDER);
        filter.removeValues(StandardNewsAttributes.SERVICE);
        // The story count and FSN take one value each, and every filter mode sets the count.
        filter.removeValues(StandardNewsAttributes.MAX_HEADLINES);
        filter.removeValues(StandardNewsAttributes.fsnAttribute);
    }

    /**
     * Method onUpdate ...
     *
     * @param aCollection of type NewsCollection
     * @param aUpdate     of type NewsUpdate
     */
    public void onUpdate(
                 NewsCollection aCollection,
                 NewsUpdate aUpdate
                        )
    {

        if (aUpdate != null)
        {
            int count = aUpdate.getUpdateCount();

            for (int i = 0; i < count; i++)
            {
                int type = aUpdate.getUpdateType(i);
                NewsStory story = aUpdate.getStory(i);
                switch (type)
                {
                // Row events are fired one story at a time, using the index that data reports for
                // that story.
                case 0 :

                    // story added
                    // there should be a mechanism to batch these up

                    int tmp = data.insertStory(story);

                    fireTableRowsInserted(tmp, tmp);

                    break;
                case 1 :
                case 2 :

                    // story changed

                    tmp = data.lookupIndex(story);

                    // Changes and removals of stories that data does not hold report a negative
                    // index and fire no event.
                    if (tmp >= 0)
                    {
                        fireTableRowsUpdated(tmp, tmp);
                    }

                    break;
                case 3 :

                    // story removed

                    tmp = data.removeStory(story);

                    if (tmp >= 0)
                    {
                        fireTableRowsDeleted(tmp, tmp);
                    }

                    break;
                }
            }

            // Listeners are told once per update, after all its row events. A null update notifies
            // nobody.
            Iterator i = listeners.iterator();
            while (i.hasNext())
            {
                NewsTableModelListener l = (NewsTableModelListener) i.next();
                l.onUpdateApplied(this);
            }
        }
    }

    /**
     * Method onLoaded ...
     */
    public void onLoaded()
    {

        // listeners are not notified here
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            i.next();
        }
    }

    /**
     * Method onFinished ...
     */
    public void onFinished()
    {

        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            NewsTableModelListener l = (NewsTableModelListener) i.next();
            // When the collection finishes, each listener is asked to refresh from this model.
            l.onRefresh(this);
        }
    }

    /**
     * Method getStory ...
     *
     * @param aIndex of type int
     * @return NewsStory
     */
    public NewsStory getStory(int aIndex)
    {
        return data.getNewsStoryAt(aIndex);
    }

    /**
     * Method isViewed ...
     *
     * @param aIndex of type int
     * @return boolean
     */
    public boolean isViewed(int aIndex)
    {
        boolean result = false;
        NewsStory ns = getStory(aIndex);

        if (ns != null)
        {
            // Viewed marks are kept per story in a set that reload and suspend clear.
            if (viewedStories.contains(ns))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Method markViewed ...
     *
     * @param aIndex of type int
     */
    public void markViewed(int aIndex)
    {
        NewsStory ns = getStory(aIndex);

        if (ns != null)
        {
            viewedStories.add(ns);
            // The row update lets the table repaint the story as viewed.
            fireTableRowsUpdated(aIndex, aIndex);
        }
    }

    /**
     * Method setFields ...
     *
     * @param aFields of type Collection
     */
    public void setFields(Collection aFields)
    {
        // A copy of aFields is kept. Null or empty input gives a single HEADLINE field.
        fields = new ArrayList();
        if (aFields != null && aFields.size() != 0)
        {
        Iterator i = aFields.iterator();
        while (i.hasNext())
        {
            Object next = i.next();
            fields.add(next);
            }
        }
        else
        {
            fields.add(StandardNewsFields.HEADLINE);
        }

        // A structure change makes the table rebuild its columns, which runs NewsTable.columnAdded
        // for each one.
        fireTableStructureChanged();
    }

    /**
     * Swaps the fields shown at the two view columns; column 0 is the flag
     * column and has no field.
     *
     * @param aValue1 of type int
     * @param aValue2 of type int
     */
    public void swapFields(
                  int aValue1,
                  int aValue2
                          )
    {
        int size = fields.size();

        // Arguments are view column indices from 1 to size. The flag column 0, out-of-range
        // indices and equal indices are ignored.
        if (aValue1 > 0 && aValue1 <= size && aValue2 > 0 && aValue2 <= size
              && aValue1 != aValue2)
                {
                    aValue1--;
                    aValue2--;

            NewsField v1 = (NewsField) fields.get(aValue1);
            NewsField v2 = (NewsField) fields.get(aValue2);

            // No model event is fired; the column model has already moved the columns in the view.
            fields.set(aValue1, v2);
            fields.set(aValue2, v1);
        }
    }

    /**
     * Method addListener ...
     *
     * @param aListener of type NewsTableModelListener
     */
    public void
        addListener(NewsTableModelListener aListener)
    {

        // A listener that is already registered is not added twice.
        if (!listeners.contains(aListener))
        {
            listeners.add(aListener);
        }
    }

}
