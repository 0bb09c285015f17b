/*
 * Shows the top entries of a chosen hot list in a 5 by 2 HotListTable, below a toolbar with a list
 * picker and a refresh button, and registers with the HotListData singleton for download
 * callbacks. refreshDownloadState starts the overall download, or calls notifyLoaded at once when
 * the status is 2. notifyLoaded fills the picker, selects the node named by initialValue
 * ("datasetId,id") or else the first leaf, and calls loadActiveList. loadActiveList either shows
 * the list's top values at once or waits for notifyHotListLoaded or notifyHotListFailed. setData
 * cuts the items to maxItems and updates the model on the event thread; messageLabel and the table
 * swap visibility. Session keys map onto reused QuoteHotListProperties fields: showChangeColumn
 * enables clicks, showFlags requires double-click, and linkType is the click action.
 */
package com.lanvofen.livecharts.quotehotlist;

import com.lanvofen.livecharts.applets.BorderedToolbarPanel;
import com.lanvofen.livecharts.applets.LCPadRepository;
import com.lanvofen.livecharts.applets.LinkGroup;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.hotlists.data.HotList;
import com.lanvofen.livecharts.hotlists.data.HotListData;
import com.lanvofen.livecharts.hotlists.data.HotListDataListener;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public final class HotListPanel extends QuoteHotListPanel implements HotListDataListener
{
    private static int defaultRows = 5;
    private static int defaultColumns = 2;
    /**
     * Ten items, which matches the 5 by 2 grid only because defaultColumns is 2.
     */
    private static int maxItems = 2 * defaultRows;

    /**
     * A "datasetId,id" pair that notifyLoaded uses once to pick the list, then clears.
     */
    private String initialValue;

    private QuoteHotListProperties properties;
    private BorderedToolbarPanel toolbar;
    private LCTreeButton listButton;
    private SmallButton refreshButton;
    private JLabel messageLabel;
    private HotListModel model;
    private HotListTable table;
    private JPanel spacer;

    // status
    private boolean active = true;

    public HotListPanel(final QuoteHotListPad padParent, final QuoteHotListProperties properties)
    {
        super(padParent);

        this.properties = properties;

        final MouseListener mouseListener = createMouseListener();
        addMouseListener(mouseListener);

        listButton = new LCTreeButton()
        {
            @Override
            public void onValueSelected(Object value)
            {
                // Choosing a list in the picker loads it without forcing a reload.
                loadActiveList(false);
            }
        };

        // The picker and refresh button stay disabled until notifyLoaded enables them.
        listButton.setText(languageManager.getCommonString("downloading").concat("..."));
        listButton.setEnabled(false);

        refreshButton = new SmallButton("", ResourceManager.refreshStateIcon);
        refreshButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                // The current selection becomes initialValue, so the same list is selected again
                // after the reload.
                reloadForSymbol(getSelectedHotListValueAsString());
            }
        });
        refreshButton.setToolTipText(languageManager.getString("comp.quotehotl.hl.refresh"));
        refreshButton.setEnabled(false);

        toolbar = new BorderedToolbarPanel(LiveChartState.getInstance());
        toolbar.add(new LCLabel(languageManager.getString("comp.hotlist.hotlist").concat(":")));
        toolbar.add(listButton);
        toolbar.add(refreshButton);

        messageLabel = new JLabel();
        messageLabel.addMouseListener(mouseListener);
        model = new HotListModel(defaultRows, defaultColumns);
        table = new HotListTable(properties, model);
        table.addMouseListener(mouseListener);
        table.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(final KeyEvent event)
            {
                final int keyCode = event.getKeyCode();

                switch (keyCode)
                {
                    case KeyEvent.VK_ENTER:
                        final String symbol = table.getSelectedSymbol();

                        // Enter uses the same dispatch as a click: "link" links the symbol within
                        // this component's link group, and any other registered pad type opens a
                        // new pad seeded with the symbol.
                        if (HotListPanel.this.properties.showChangeColumn && !CommonUtils.isEmpty(symbol))
                        {
                            if ("link".equals(HotListPanel.this.properties.linkType))
                            {
                                LiveChartState.getInstance().linkSymbol(symbol, LinkGroup.getComponentGroup(HotListPanel.this));
                            }
                            else if (LCPadRepository.isRegistered(HotListPanel.this.properties.linkType))
                            {
                                final LCSessionProperties lcSessionProperties = new LCSessionProperties();
                                lcSessionProperties.setProperty("symbol", symbol);

                                LiveChartState.getInstance().getLcPadContainer().createPad(HotListPanel.this.properties.linkType, lcSessionProperties, -1, null);
                            }
                        }

                        // Consumed even when nothing was done, so the table's own Enter key
                        // binding does not also run.
                        event.consume();
                        break;
                }
            }
        });

        // A 1 by 1 pixel strip below the table; applyColors paints it with the grid color.
        spacer = new JPanel(new BorderLayout(0, 0));
        spacer.setOpaque(true);
        final Dimension size = new Dimension(1, 1);
        spacer.setPreferredSize(size);
        spacer.setMinimumSize(size);
        spacer.setMaximumSize(size);

        final JPanel centerPanel = new JPanel(new BorderLayout(0, 0));
        centerPanel.setOpaque(false);
        centerPanel.add(messageLabel, BorderLayout.NORTH);
        centerPanel.add(table, BorderLayout.CENTER);

        add(toolbar, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(spacer, BorderLayout.SOUTH);
        // Registration stays in place until dispose removes it.
        HotListData.getInstance().addListener(this);
    }

    @Override
    protected MouseListener createMouseListener()
    {
        return new MyMouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                // The popup trigger is checked first so that a popup click never also links or
                // opens a symbol.
                if (GuiUtil.isPopupTrigger(event))
                {
                    showPopupMenu(event);
                    return;
                }

                if (properties.showChangeColumn && !CommonUtils.isEmpty(properties.linkType))
                {
                    // Only the left button counts. With showFlags off, the first click (count 1)
                    // acts and the second click of a double-click (count 2) is ignored; with
                    // showFlags on, only the count-2 click acts.
                    if (event.getButton() == MouseEvent.BUTTON1
                            && ((event.getClickCount() == 2 && properties.showFlags)
                            || (event.getClickCount() == 1 && !properties.showFlags)))
                    {
                        final String symbol = table.getSelectedSymbol();

                        if (properties.showChangeColumn && !CommonUtils.isEmpty(symbol))
                        {
                            if ("link".equals(properties.linkType))
                            {
                                LiveChartState.getInstance().linkSymbol(symbol, LinkGroup.getComponentGroup(HotListPanel.this));
                            }
                            else if (LCPadRepository.isRegistered(properties.linkType))
                            {
                                final LCSessionProperties lcSessionProperties = new LCSessionProperties();
                                lcSessionProperties.setProperty("symbol", symbol);

                                LiveChartState.getInstance().getLcPadContainer().createPad(properties.linkType, lcSessionProperties, -1, null);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void showPopupMenu(final MouseEvent mouseEvent)
    {
        final Point point = mouseEvent.getPoint();
        int row = table.rowAtPoint(point);
        int column = table.columnAtPoint(point);

        // A right-click on an occupied cell selects it, so the menu acts on that cell; anywhere
        // else the selection is cleared.
        if (model.hasItemAt(row, column)) // an occupied table cell
        {
            table.changeSelection(row, column, false, false);
        }
        else // probably an empty table cell
        {
            table.clearSelection();
            repaint();
        }

        super.showPopupMenu(mouseEvent);
    }

    private void showMessage(final String message, final Color color)
    {
        // A leading space keeps the text off the left edge; the table is hidden while a message
        // shows.
        messageLabel.setText(" " + message);
        messageLabel.setForeground(color);
        table.setVisible(false);
        messageLabel.setVisible(true);
        // Validates so the layout reflects the visibility swap.
        validate();
    }

    /**
     * The items are copied on the event thread, e.g. 25 items become the first 10. With null or
     * empty data the model is cleared and the message is hidden, but the table is not made
     * visible.
     */
    private synchronized void setData(final HotList.Item[] data)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                HotList.Item[] items = null;

                if (data != null)
                {
                    items = new HotList.Item[data.length < maxItems ? data.length : maxItems];

                    for (int i = 0; i < items.length; i++)
                    {
                        items[i] = data[i];
                    }
                }

                model.setData(items);
                messageLabel.setVisible(false);

                if (data != null && data.length > 0)
                {
                    table.setVisible(true);
                }
            }
        });
    }

    /**
     * A "downloading" message shows first. When refreshHotList returns false, the list's current
     * top values replace it at once; otherwise it remains until notifyHotListLoaded or
     * notifyHotListFailed acts on the selected list.
     */
    protected void loadActiveList(final boolean forceReload)
    {
        Object selectedItem;
        if ((selectedItem = listButton.getValue()) instanceof HotList)
        {
            final HotList hotList = (HotList) selectedItem;
            showMessage(languageManager.formatString("comp.quotehotl.hl.dltmpl", new Object[]{hotList.getName()}), properties.foreground);

            if (!HotListData.getInstance().refreshHotList(hotList, forceReload))
            {
                setData(hotList.getTopValues());
            }
        }
    }

    /**
     * When startDownload returns true, the picker and refresh button are disabled until
     * notifyLoaded runs. When it returns false and the status is 2, notifyLoaded runs now; other
     * statuses leave the message showing.
     */
    protected void refreshDownloadState()
    {
        showMessage(languageManager.getString("comp.quotehotl.hl.dlhl"), properties.foreground);
        final HotListData hotListData = HotListData.getInstance();

        if (hotListData.startDownload())
        {
            listButton.setText(languageManager.getCommonString("downloading").concat("..."));
            listButton.setEnabled(false);
            refreshButton.setEnabled(false);
        }
        else
        {
            if (hotListData.getDownloadStatus() == 2)
            {
                notifyLoaded();
            }
        }
    }

    public String getSelectedHotListValueAsString()
    {
        String result = null;
        Object selectedItem;

        if ((selectedItem = listButton.getValue()) instanceof HotList)
        {
            HotList hotList = (HotList) selectedItem;
            // Same "datasetId,id" form that notifyLoaded splits when it reads initialValue.
            result = hotList.getDatasetId() + "," + hotList.getId();
        }

        return result;
    }

    public final void setInitialValue(String initialValue)
    {
        this.initialValue = initialValue;
    }

    /**
     * Height is the row count times the row height plus the toolbar height, e.g. 5 * 17 + 24 =
     * 109. Null until the table has rows and a row height, and the size getters then fall back to
     * the superclass.
     */
    private Dimension getDimension()
    {
        if (table != null && table.getRowCount() > 0 && table.getRowHeight() > 0)
        {
            int width = table.getMaximumSize().width;
            int height = table.getRowCount() * table.getRowHeight() + toolbar.getHeight();
            return new Dimension(width, height);
        }

        return null;
    }

    /**
     * The maximum, minimum and preferred sizes all return the same dimension once it is known,
     * which pins the panel to the table's height.
     */
    @Override
    public Dimension getMaximumSize()
    {
        Dimension dimension;
        if ((dimension = getDimension()) != null)
        {
            return dimension;
        }

        return super.getMaximumSize();
    }

    @Override
    public Dimension getMinimumSize()
    {
        Dimension dimension;
        if ((dimension = getDimension()) != null)
        {
            return dimension;
        }

        return super.getMinimumSize();
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension dimension;
        if ((dimension = getDimension()) != null)
        {
            return dimension;
        }

        return super.getPreferredSize();
    }

    public void notifyError(final String message)
    {
        // The picker text shows a "no hot list" message; a blank message is replaced by the
        // default download error text.
        listButton.setText(languageManager.getString("comp.quotehotl.hl.nohl"));
        String actualMessage;

        if (CommonUtils.isEmpty(message))
        {
            actualMessage = languageManager.getString("comp.quotehotl.hl.errdlhl");
        }
        else
        {
            actualMessage = message;
        }

        showMessage(actualMessage, properties.errorColor);
    }

    public void notifyLoaded()
    {
        final HotListData hotListData = HotListData.getInstance();
        final DefaultMutableTreeNode rootTreeNode = hotListData.buildTree();
        listButton.setRootTreeNode(rootTreeNode);

        DefaultMutableTreeNode activeNode = null;
        String[] values;

        // Exactly two comma-separated parts are required; anything else falls through to the first
        // leaf.
        if (initialValue != null && (values = CommonUtils.splitByComma(initialValue)).length == 2)
        {
            activeNode = hotListData.findNode(rootTreeNode, values[0], values[1]);
        }

        if (activeNode == null) // no initial value or initial value unavailable
        {
            activeNode = rootTreeNode.getFirstLeaf();
        }

        if (activeNode != null)
        {
            listButton.setActiveTreeNode(activeNode);
        }

        listButton.setEnabled(true);
        refreshButton.setEnabled(true);
        // Cleared so a later notifyLoaded does not apply the same choice again; reloadForSymbol
        // sets it anew.
        initialValue = null;
        loadActiveList(false);
    }

    public HotList getActiveHotList()
    {
        HotList hotList = null;
        Object value;

        if ((value = listButton.getValue()) instanceof HotList)
        {
            hotList = (HotList) value;
        }

        return hotList;
    }

    public void notifyHotListLoaded(final HotList hotList)
    {
        // Callbacks for lists other than the one selected in the picker are ignored.
        if (hotList.equals(listButton.getValue()))
        {
            setData(hotList.getTopValues());
        }
    }

    public void notifyHotListFailed(final HotList hotList)
    {
        if (hotList.equals(listButton.getValue()))
        {
            showMessage(languageManager.formatString("comp.quotehotl.hl.dlerrtmpl", new Object[]{hotList.getName()}), properties.errorColor);
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isActiveListener()
    {
        return active;
    }

    public void setActiveListener(boolean activeListener)
    {
        this.active = activeListener;
    }

    @Override
    protected void populatePopupMenu(final LCPopupMenu popupMenu, final MouseEvent mouseEvent)
    {
        // Table visibility serves as the flag that data is on screen; while a message shows, the
        // menu items that act on the table are disabled.
        final boolean showsHotlist = table.isVisible();

        if (showsHotlist)
        {
            String symbols = table.joinSelectedSymbols(",");
            String symbol = table.getSelectedSymbol();

            if (!CommonUtils.isEmpty(symbols) || !CommonUtils.isEmpty(symbol))
            {
                popupMenu.addSeparator();
                popupMenu.populateSymbolMenuWithSymbols(null, symbols, symbol, null);
            }
        }

        popupMenu.addSeparator();
        JMenuItem menuItem = popupMenu.addMenuItem(languageManager.getString("comp.newquotes.cpsels"), null, -1, new Command()
        {
            public void execute()
            {
                table.copySelectionToClipboard();
            }
        });

        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
        menuItem.setEnabled(showsHotlist && table.getSelectedCellsCount() > 0);

        menuItem = popupMenu.addMenuItem(languageManager.getCommonString("selectall"), null, KeyEvent.VK_A, new Command()
        {
            public void execute()
            {
                table.selectAll();
            }
        });

        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Event.CTRL_MASK));
        menuItem.setEnabled(showsHotlist);

        menuItem = popupMenu.addMenuItem(languageManager.getCommonString("clearselection"), null, KeyEvent.VK_S, new Command()
        {
            public void execute()
            {
                table.clearSelection();
                table.repaint();
            }
        });

        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        menuItem.setEnabled(showsHotlist);
    }

    @Override
    protected int getPopUpTabIndex()
    {
        return 1;
    }

    @Override
    public LCSessionProperties getProperties()
    {
        final LCSessionProperties lcSessionProperties = new LCSessionProperties();
        // The stored key names differ from the field names, and setProperties(LCSessionProperties)
        // reads the same keys back into the same fields.
        lcSessionProperties.setBoolean("showhorgrid", properties.showHeader);
        lcSessionProperties.setBoolean("showvergrid", properties.showGrid);
        lcSessionProperties.setBoolean("enableclick", properties.showChangeColumn);
        lcSessionProperties.setProperty("clickaction", properties.linkType);
        lcSessionProperties.setBoolean("usedoubleclick", properties.showFlags);
        return lcSessionProperties;
    }

    @Override
    public void setProperties(final QuoteHotListProperties properties)
    {
        // Only this panel's reference is replaced; the table keeps the properties object it was
        // constructed with.
        this.properties = properties;
    }

    @Override
    public void setProperties(final LCSessionProperties properties)
    {
        if (properties.containsKey("showhorgrid"))
        {
            this.properties.showHeader = properties.getBoolean("showhorgrid", this.properties.showHeader);
        }

        if (properties.containsKey("showvergrid"))
        {
            this.properties.showGrid = properties.getBoolean("showvergrid", this.properties.showGrid);
        }

        if (properties.containsKey("enableclick"))
        {
            this.properties.showChangeColumn = properties.getBoolean("enableclick", this.properties.showChangeColumn);
        }

        if (properties.containsKey("clickaction"))
        {
            this.properties.linkType = properties.getProperty("clickaction", this.properties.linkType);
            // An empty click action also turns clicking off, so neither clicks nor Enter act on a
            // symbol.
            if (CommonUtils.isEmpty(this.properties.linkType))
            {
                this.properties.showChangeColumn = false;
            }
        }

        if (properties.containsKey("usedoubleclick"))
        {
            this.properties.showFlags = properties.getBoolean("usedoubleclick", this.properties.showFlags);
        }
    }

    protected void applyColors()
    {
        setBackground(properties.background);

        toolbar.updateColors();
        // Background, font and row settings are read from the table's own properties object, not
        // from this panel's.
        table.setBackground(table.properties.background);
        // The row height is the font height plus 1 when showHeader is on, e.g. 15 becomes 16.
        table.setRowHeight(GuiUtil.getFontHeight(table.properties.font) + (table.properties.showHeader ? 1 : 0));
        spacer.setBackground(properties.gridColor);
    }

    public void dispose()
    {
        HotListData.getInstance().removeListener(this);
        // Removes the table's drag source listener from the shared default DragSource as well as
        // this panel's data listener.
        DragSource.getDefaultDragSource().removeDragSourceListener(table.dragSourceListener);
    }

    protected void reloadForSymbol(final String hotlistSymbol)
    {
        this.initialValue = hotlistSymbol;

        // With status 0 the overall download is started; otherwise the active list is reloaded by
        // force. In that case initialValue stays set until the next notifyLoaded.
        if (HotListData.getInstance().getDownloadStatus() == 0)
        {
            refreshDownloadState();
        }
        else
        {
            loadActiveList(true);
        }
    }

    @Override
    public final JTable getTable()
    {
        return table;
    }

    public boolean isToolbarVisible()
    {
        return toolbar.isToolbarVisible();
    }

    public void setToolbarVisible(boolean visible)
    {
        toolbar.setToolbarVisible(visible);
    }
}
