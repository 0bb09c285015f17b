package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCListCellRenderer;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.StringComparator;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * List2List is a helper class that is used to move items between two lists.
 * The left hand list shows the available items and the right hand list shows
 * the selected items.
 */
public class List2List extends LCPanel
{
    private final static LanguageManager languageManager = LanguageManager.getInstance();

    private LCList availableList = null;
    private LCList selectedList = null;

    private LCScrollPane availableScroll = null;
    private LCScrollPane selectedScroll = null;

    private FixedSizeButton addButton = null;
    private FixedSizeButton removeButton = null;
    private FixedSizeButton addAllButton = null;
    private FixedSizeButton removeAllButton = null;
    private FixedSizeButton moveUpButton = null;
    private FixedSizeButton moveDownButton = null;

    private ListItemColorer itemColorer = null;

    /**
     * Used for the left list when the constructor is given a null comparator.
     */
    private Comparator comparator = StringComparator.getInstance();

    /**
     * Every item originally offered. A removed item goes back to the left list only if it is in
     * this set, so items added through setSelectedValues that were never offered disappear when
     * removed.
     */
    private Set allItems;
    /**
     * Remove and remove all never take these items off the right list, wherever they sit.
     */
    private Set lockedItems;
    /**
     * Number of leading positions in the right list that cannot be removed or moved. It counts
     * positions, not particular items.
     */
    private int fixedCount = 0;

    /**
     * Ctor
     * @param items Collection
     * @param availableLabel String
     * @param selected Collection
     * @param selectedLabel String
     * @param comparator Comparator can be null
     * @param locked Collection can be null
     */
    public List2List(Collection items, String availableLabel,
    	Collection selected, String selectedLabel, Comparator comparator,
        Collection locked)
    {
        // items and selected must be non-null; comparator and locked may be null.
        allItems = new HashSet();
        allItems.addAll(items);

        lockedItems = new HashSet();
        if (locked != null)
        {
            lockedItems.addAll(locked);
        }

        if (comparator != null)
        {
            this.comparator = comparator;
        }

        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

        final List sortedItems = new ArrayList(items);
        Collections.sort(sortedItems, this.comparator);

        // Keeps the sorted order and drops duplicates, then drops whatever is already selected.
        // The right list keeps the caller's order and is never sorted.
        Set availableSet = new LinkedHashSet(sortedItems);
        availableSet.removeAll(selected);

        // One listener serves both lists, so any selection change re-evaluates the button states.
        ListSelectionListener listener = new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                onAction();
            }
        };

        availableList = new LCList(availableSet);
        availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        availableList.getSelectionModel().addListSelectionListener(listener);
        availableList.setCellRenderer(new AvailableListCellRenderer());
        availableList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
                {
                    addSelectedItems();
                }
            }
        });

        availableScroll = new LCScrollPane(availableList);

        selectedList = new LCList(selected);
        selectedList.setCellRenderer(new SelectedListCellRenderer());
        selectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        selectedList.getSelectionModel().addListSelectionListener(listener);
        selectedList.addMouseListener
            (new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
                    {
                        removeSelectedItems();
                    }
                }
            });

        selectedScroll = new LCScrollPane(selectedList);

        // Make the panel the available list gets added to
        LCPanel leftPanel = new LCPanel(new BorderLayout());
        leftPanel.add(new LCLabel(availableLabel), BorderLayout.NORTH);
        leftPanel.add(availableScroll, BorderLayout.CENTER);

        addButton = new FixedSizeButton(languageManager.getCommonText("add"), 70, 20);
        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addSelectedItems();
            }
        });

        removeButton = new FixedSizeButton(languageManager.getCommonText("remove"), 70, 20);
        removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                removeSelectedItems();
            }
        });

        addAllButton = new FixedSizeButton(languageManager.getCommonText("addall"), 70, 20);
        addAllButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addAllItems();
            }
        });

        removeAllButton = new FixedSizeButton(languageManager.getCommonText("removeall"), 70, 20);
        removeAllButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The remove all button maps to removeSelected, which clears every unlocked item
                // beyond the fixed positions.
                removeSelected();
            }
        });

        // Make the panel the middle buttons get added to
        LCPanel midPanel = new LCPanel();
        midPanel.setLayout(new BoxLayout(midPanel, BoxLayout.Y_AXIS));
        // A blank label shifts the buttons down one label height, lining them up with the list
        // under its heading.
        midPanel.add(new LCLabel(" "));
        midPanel.add(addButton);
        midPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        midPanel.add(removeButton);
        midPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        midPanel.add(addAllButton);
        midPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        midPanel.add(removeAllButton);
        midPanel.add(Box.createVerticalGlue());

        // Make the panel the selected list get added to
        LCPanel selectedPanel = new LCPanel(new BorderLayout());
        selectedPanel.add(new LCLabel(selectedLabel), BorderLayout.NORTH);
        selectedPanel.add(selectedScroll, BorderLayout.CENTER);

        moveUpButton = new FixedSizeButton(languageManager.getCommonText("moveup"), 70, 20);
        moveUpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                moveSelectedUp();
            }
        });

        moveDownButton = new FixedSizeButton(languageManager.getCommonText("movedown"), 70, 20);
        moveDownButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                moveSelectedDown();
            }
        });

        // Make the panel to the right of the selected list
        LCPanel selectedButtonPanel = new LCPanel();
        selectedButtonPanel.setLayout(new BoxLayout(selectedButtonPanel,
            BoxLayout.Y_AXIS));
        selectedButtonPanel.add(new LCLabel(" "));
        selectedButtonPanel.add(moveUpButton);
        selectedButtonPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        selectedButtonPanel.add(moveDownButton);
        selectedButtonPanel.add(Box.createVerticalGlue());

        add(leftPanel);
        add(Box.createRigidArea(new Dimension(5, 0)));
        add(midPanel);
        add(Box.createRigidArea(new Dimension(5, 0)));
        add(selectedPanel);
        add(Box.createRigidArea(new Dimension(5, 0)));
        add(selectedButtonPanel);

        // Sets the initial button states before any user action.
        onAction();
    }

    /**
     * Activated by the remove all button - removes all non-locked items from
     * the selected list.
     */
    private void removeSelected()
    {
         int[] oldAvailableIndices = availableList.getSelectedIndices();
         int[] oldSelectedIndices = selectedList.getSelectedIndices();

         // Working copy of the left list. Returned items are added here, and the whole list is
         // re-sorted below.
         List newAvailableItems = new ArrayList(Arrays.asList(availableList.getValues()));

         Object[] selectedValues = selectedList.getValues();

         // The fixed items at the start of the selected list are kept

         for (int i = selectedValues.length - 1; i >= fixedCount; --i)
         {
             // The loop walks backwards and removes by value. Locked items are skipped even when
             // they lie past the fixed positions.
             if (!lockedItems.contains(selectedValues[i]))
             {
                 selectedList.removeItem(selectedValues[i]);
                 if (allItems.contains(selectedValues[i]))
                 {
                     newAvailableItems.add(selectedValues[i]);
                 }
             }
         }

         // The list is cleared and refilled so returned items take their comparator position
         // instead of being appended.
         availableList.clearItems();
         Collections.sort(newAvailableItems, comparator);
         availableList.addItems(newAvailableItems);

         // Old indices are reapplied to the changed lists and clamped to their new size.
         restoreSelection(availableList, oldAvailableIndices);
         restoreSelection(selectedList, oldSelectedIndices);

         onAction();

         fireChanged();
    }

    /**
     * Clears the two lists completely and repopulates the selected list with
     * provided values and recalculates the available items.
     * @param selectedItems Object[]
     */
    public final void setSelectedValues(Object[] selectedItems)
    {
        // Clearing first means locked and fixed items stay, and the given items are appended after
        // them. Items already present are skipped. With null, only the clearing happens.
        // fireChanged runs twice: once inside removeSelected and once here.
        removeSelected();

        // Now add the selected items

        if (selectedItems != null)
        {
            for(Object obj : selectedItems)
            {
                if (!ArrayUtil.containsElement(selectedList.getValues(), obj))
                {
                    selectedList.addItem(obj);
                    availableList.removeItem(obj);
                }
            }
            selectedList.clearSelection();
            availableList.clearSelection();

            onAction();
        }

        fireChanged();
    }

    /**
     * Helper method - restores selection on lists
     */
    private static void restoreSelection(LCList list, int[] selectedIndices)
    {
        // An empty list gets no selection. Indices past the new end clamp to the last item, e.g.
        // old index 7 in a 5-item list selects index 4.
        int size = list.getValues().length;
        if (size > 0)
        {
            for (int index : selectedIndices)
            {
                list.setSelectedIndex(Math.min(index, size - 1));
            }
        }
    }

    /**
     * Updates the enabled state of the buttons; called after list and
     * selection changes.
     */
    public final void onAction()
    {
        boolean availableListHasItems = availableList.getValues().length > 0;
        boolean selectedListHasItems = selectedList.getValues().length > 0;
        boolean availableItemSelected = availableList.getSelectedValues().length > 0;
        boolean selectedItemSelected = selectedList.getSelectedValues().length > 0;
        boolean moveUpEnabled = false;
        boolean moveDownEnabled = false;

        boolean removeEnabled = selectedItemSelected;
        
        int[] indices = selectedList.getSelectedIndices();
        if (indices.length > 0)
        {
            // Selected indices are ascending, so only the first one decides moves. With fixedCount
            // 2, index 2 cannot move up into the fixed zone, but index 3 can.
            moveUpEnabled = indices[0] > fixedCount;
            // Move down needs the first selection outside the fixed zone and not on the last row.
            moveDownEnabled = indices[0] >= fixedCount &&
                              indices[0] < selectedList.getModelSize() - 1;

            // Remove needs the last selected index to be outside the fixed zone.
            removeEnabled &= indices[indices.length - 1] >= fixedCount;

            // Remove also needs at least one selected item that is not locked.
            if (removeEnabled && lockedItems.size() > 0)
            {
                boolean foundUnlockedItem = false;
                for (int index : indices)
                {
                    if (!lockedItems.contains(selectedList.getValues()[index]))
                    {
                        foundUnlockedItem = true;
                        break;
                    }
                }
                removeEnabled = foundUnlockedItem;
            }
        }

        // Remove all stays disabled when the list has no more than fixedCount items or every item
        // in it is locked.
        boolean selectedListIsLocked = true;

        if (selectedList.getValues().length > fixedCount)
        {
            for(Object obj : selectedList.getValues())
            {
                if (!lockedItems.contains(obj))
                {
                    selectedListIsLocked = false;
                    break;
                }
            }
        }

        addButton.setEnabled(availableItemSelected);
        // note that remove button is disabled if the selection has only
        // locked items
        removeButton.setEnabled(removeEnabled);
        addAllButton.setEnabled(availableListHasItems);
        removeAllButton.setEnabled(selectedListHasItems &&
                                   !selectedListIsLocked);
        moveUpButton.setEnabled(moveUpEnabled);
        moveDownButton.setEnabled(moveDownEnabled);
    }

    /**
     * Sets the dimension of both lists
     * @param d Dimension
     */
    public void setListPreferredSize(Dimension d)
    {
        availableScroll.setPreferredSize(d);
        selectedScroll.setPreferredSize(d);
    }

    /**
     * Sets the dimension of both lists
     * @param width int
     * @param height int number of rows
     */
    public void setListPreferredSize(int width, int height)
    {
        // height is a row count. For example, 10 rows at a 15 px line height gives 150 px; the
        // panel's own font sets the row height.
        setListPreferredSize(new Dimension(width, getFontMetrics(getFont()).getHeight()*height));
    }

    /**
     * Gets the selected list member values.
     * @return Object[]
     */
    public Object[] getSelectedValues()
    {
        return selectedList.getValues();
    }

    /**
     * Sets the number of items at the beginning of the selected list to be
     * locked into place.
     * @param count int
     */
    public void setNumberOfFixedItems(int count)
    {
        // The count is not range-checked; this only updates button states. The right list's
        // renderer reads the count whenever it paints.
        fixedCount = count;

        onAction();
    }

    /**
     * Gets the number of items locked in place at the start of the
     * selected list.
     * @return int
     */
    public int getNumberOfFixedItems()
    {
    	return fixedCount;
    }

    /**
     * Gets the list item colorer
     * @return ListItemColorer
     */
    public ListItemColorer getListItemColorer()
    {
        return itemColorer;
    }

    /**
     * Sets the list item colorer
     * @param colorer ListItemColorer
     */
    public void setListItemColorer(ListItemColorer colorer)
    {
        itemColorer = colorer;
    }

    /**
     * Fired when list changes. To be overridden.
     */
    public void fireChanged()
    {
    }

    /**
     * Adds selected items from the left list to the right list.
     */
    private void addSelectedItems()
    {
        int[] oldAvailableIndices = availableList.getSelectedIndices();
        int[] oldSelectedIndices = selectedList.getSelectedIndices();

        // The first selected left item is captured before the move so it can be selected on the
        // right afterwards.
        Object anchor = (oldAvailableIndices != null && oldAvailableIndices.length > 0) ?
            availableList.getSelectedValues()[0] : null;

        for(Object obj : availableList.getSelectedValues())
        {
            // Items are appended to the end of the right list in left-list order; the right list
            // is not sorted.
            selectedList.addItem(obj);
            availableList.removeItem(obj);
        }

        // Select the first moved item in the selected list

        if (anchor != null)
        {
            // If the right list had a selection before the move, restoreSelection below replaces
            // this one.
            selectedList.setSelectedValue(anchor, true);
            selectedList.ensureIndexIsVisible(selectedList.getSelectedIndex());
        }

        restoreSelection(availableList, oldAvailableIndices);
        restoreSelection(selectedList, oldSelectedIndices);

        onAction();

        fireChanged();
    }

    /**
     * Removes selected items from the right list and adds them to the left
     * list.
     */
    private void removeSelectedItems()
    {
        int[] oldAvailableIndices = availableList.getSelectedIndices();
        int[] oldSelectedIndices = selectedList.getSelectedIndices();

        List newAvailableItems = new ArrayList(Arrays.asList(availableList.getValues()));

        Object[] selectedValues = selectedList.getValues();

        // Walks from the last selected index down. selectedValues is a snapshot taken before any
        // removal, so indices into it stay valid.
        int[] indices = selectedList.getSelectedIndices();

        for (int i = indices.length - 1; i >= 0; --i)
        {
            int index = indices[i];
            // Only remove indexes not below the fixed count
            // DO NOT remove locked items

            if (index < fixedCount || lockedItems.contains(selectedValues[index]))
            {
                continue;
            }
            else
            {
                Object item = selectedValues[index];
                selectedList.removeItem(item);
                if (allItems.contains(item))
                {
                    newAvailableItems.add(item);
                }
            }
        }

        availableList.clearItems();
        Collections.sort(newAvailableItems, comparator);
        availableList.addItems(newAvailableItems);

        restoreSelection(availableList, oldAvailableIndices);
        restoreSelection(selectedList, oldSelectedIndices);

        onAction();

        fireChanged();
    }

    /**
     * Activated when Add All button is pressed.
     */
    private void addAllItems()
    {
        int[] oldAvailableIndices = availableList.getSelectedIndices();
        int[] oldSelectedIndices = selectedList.getSelectedIndices();

        // getValues is taken once at the start, so items are appended in the left list's sorted
        // order.
        for (Object obj : availableList.getValues())
        {
            selectedList.addItem(obj);
            availableList.removeItem(obj);
        }

        restoreSelection(availableList, oldAvailableIndices);
        restoreSelection(selectedList, oldSelectedIndices);

        onAction();

        fireChanged();
    }

    /**
     * Moves the first selected item up in the right list. Not applied to the
     * fixed items.
     */
    private void moveSelectedUp()
    {
        int[] indices = selectedList.getSelectedIndices();

        if (indices.length > 0)
        {
            // Only the first selected item moves, and afterwards the list has that single item
            // selected.
            int index = indices[0];

            // Only move items up if the index is greater than the fixed count

            if (index > fixedCount)
            {
                Object item = selectedList.getValues()[index];
                selectedList.removeItem(item);
                // After the removal, the item is reinserted one position earlier.
                selectedList.insertItemAt(item, index - 1);
                selectedList.setSelectedIndex(index - 1);
                selectedList.ensureIndexIsVisible(index - 1);
            }
        }

        onAction();

        fireChanged();
    }

    /**
     * Moves the first selected item down in the right list. Not applied to the
     * fixed items.
     */
    private void moveSelectedDown()
    {
        int[] indices = selectedList.getSelectedIndices();

        if (indices.length > 0)
        {
        	int index = indices[0];
            int size = selectedList.getModelSize();

            // Only move items down if the item is not fixed and not the last one

            if (index >= fixedCount && index < size - 1)
            {
                Object item = selectedList.getValues()[index];
                selectedList.removeItem(item);
                // The removal shortens the list first, so inserting at index + 1 places the item
                // after its old neighbour: A in [A,B,C] becomes [B,A,C].
                selectedList.insertItemAt(item, index + 1);
                selectedList.setSelectedIndex(index + 1);
                selectedList.ensureIndexIsVisible(index + 1);
            }
        }

        onAction();

        fireChanged();
    }

    /**
      * Helper class - custom cell renderer for the right list. colors fixed and
      * locked items in the disabled colour
      */
     final class SelectedListCellRenderer extends LCListCellRenderer
     {
         private List2List owner;
         private SelectedListCellRenderer()
         {
             owner = List2List.this;
         }

         @Override
         public Component getListCellRendererComponent(JList list, Object value,
             int index, boolean isSelected, boolean cellHasFocus)
         {
             Component c = super.getListCellRendererComponent(list, value, index,
                isSelected, cellHasFocus);
        	 // Fixed positions and locked items always get the disabled colour; the colorer is not
        	 // consulted for them.
        	 if (index < owner.fixedCount || owner.lockedItems.contains(value))
             {
                 c.setForeground(LCProperties.getInstance().getColor("UI_DIS_FG"));
             }
             else if (!isSelected && owner.itemColorer != null)
             {
                 Color clr = owner.itemColorer.getColor(value);
                 if (clr != null)
                 {
                     c.setForeground(clr);
                 }
             }

             return c;
         }
     }

     /**
      * Helper class - custom cell renderer for the left list. colors items
      * using the item colorer.
      */
    final class AvailableListCellRenderer extends LCListCellRenderer
    {
        private List2List owner;
        private AvailableListCellRenderer()
        {
            owner = List2List.this;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            Component c = super.getListCellRendererComponent(list, value, index,
                isSelected, cellHasFocus);
            // The colorer only applies to unselected cells, so selected cells keep the selection
            // foreground.
            if (!isSelected && owner.itemColorer != null)
            {
                Color clr = owner.itemColorer.getColor(value);
                if (clr != null)
                {
                    c.setForeground(clr);
                }
            }
            return c;
        }
    }
}
