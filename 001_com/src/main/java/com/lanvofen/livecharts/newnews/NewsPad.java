/*
 * A news pad: a table of news stories fed by a NewsTableModel, a titlebar drop-down that picks one
 * NewsFilterInfo to decide which stories the model holds, and a story viewer shown either under
 * the table in a split pane or in separate story windows. Session properties come in through
 * setProperties. It fills NewsProperties, the field list, column widths, sort order and each
 * filter's saved state, then picks the active filter and ends in applyProperties, which styles and
 * lays out the components. Model callbacks (beforeReload, onRefresh, onUpdateApplied) swap the
 * scroll pane's view between the table and a one-line message panel. Symbol linking is routed into
 * the symbol filter, and the hibernate, activate and dispose lifecycle deactivates, reactivates,
 * suspends and resumes the filter and model.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTitlebarLabel;
import com.lanvofen.livecharts.common.ProportionalSplitPane;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.dialogs.ColumnSelectionDialog;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Listens to its own table model (registered in the constructor) and supplies the header data
 * printed around the table (the table gets this pad as its BorderPrintInfoProvider).
 */
public class NewsPad extends LCPad implements NewsTableModelListener, BorderPrintInfoProvider
{
    /**
     * Package-private so the anonymous handlers below can reach them through NewsPad.this.
     */
    NewsTable table;
    NewsTableModel tableModel;
    private LCScrollPane tableScrollPane;
    ProportionalSplitPane splitPane;
    private NewsViewerPanel viewerPanel;
    private SmallStatusPanel statusPanel;

    NewsProperties properties;

    /**
     * Built-in filters in the order given by the allowedfilters property; that order is the
     * drop-down order, and the first entry is the fallback selection in setProperties. Named and
     * predefined custom filters are not kept here; they are added on the fly by
     * getFilterAvailableValues.
     */
    private List filters = new ArrayList();
    /**
     * The filter most recently activated by applyFilter, kept so it can be deactivated before the
     * next one is activated.
     */
    private NewsFilterInfo selectedFilter = null;

    /**
     * When false, the next doLayout with a non-zero width sets the preferred column widths once
     * and then sets this to true. Restored widths, field changes and multi-column toggles set or
     * clear it.
     */
    boolean columnsSized = false;
    /**
     * Column widths captured when leaving multi-column view, put back when multi-column view is
     * turned on again, then cleared; a field change also clears them.
     */
    Collection savedColumnWidths = null;

    /**
     * Symbol held while the pad is inactive: read from the "symbol" property at construction or
     * set through setHibernatedSymbol. activate applies it and resets it to "".
     */
    private String hibernatedSymbol;

    LCDropDownButton filterDropDown;
    JPanel filterPanel;

    /**
     * Takes the table's place in the scroll pane's viewport while a request is pending or no
     * stories are available.
     */
    private JPanel messagePanel;
    private LCLabel messageLabel;
    /**
     * Shows stories in separate windows; it receives the same NewsProperties as the inline viewer
     * in applyProperties.
     */
    private NewsStoryFrameContainer storyFrameContainer = new NewsStoryFrameContainer(this);


    /**
     * Builds all components and the filter list first, then calls setProperties at the end. That
     * order matters because setProperties loads each filter's saved state, selects a filter and
     * calls applyProperties, which places the table or split pane.
     */
    public NewsPad(LiveChartState state, LCSessionProperties pset)
    {
        super(state, languageManager.getCommonText("news"), pset);
        properties = new NewsProperties();

        tableModel = new NewsTableModel(properties);
        table = new NewsTable(tableModel, properties);
        table.setBorderPrintInfoProvider(this);
        table.addMouseListener(new MouseAdapter()
                               {
                                   @Override
                                   public void mouseClicked(MouseEvent e)
                                   {
                                       // The first click of a double click has already selected
                                       // the row through JTable, so openSelectedStory opens that
                                       // row. Passing false still opens a separate window when
                                       // showStorySeparate is set.
                                       if (e.getButton() == MouseEvent.BUTTON1 &&
                                           e.getClickCount() == 2)
                                       {
                                           openSelectedStory(false);
                                       }
                                   }
                               });

        table.addKeyListener(new KeyAdapter() {
                                 @Override
                                 public void keyPressed(KeyEvent e)
                                 {
                                     // Enter with Alt or Ctrl held is left to other handlers. A
                                     // plain Enter is consumed after opening the story, so the
                                     // table's own Enter key binding, which Swing processes only
                                     // for unconsumed events, does not also move the selection.
                                     if (e.getKeyCode() == KeyEvent.VK_ENTER &&
                                         !e.isAltDown() &&
                                         !e.isControlDown())
                                     {
                                         openSelectedStory(false);
                                         e.consume();
                                     }
                                 }
                             });

        // Zero-gap left-aligned flow keeps the message text in the top-left corner of the
        // viewport.
        messagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        messagePanel.setOpaque(false);
        messageLabel = new LCLabel();
        messageLabel.setOpaque(false);
        messageLabel.setBorder(new EmptyBorder(2, 2, 2, 2));
        messagePanel.add(messageLabel);

        // From here on the model's NewsTableModelListener notifications reach this pad.
        tableModel.addListener(this);

        tableScrollPane = new LCScrollPane(table);
        tableScrollPane.setOpaque(false);
        tableScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        tableScrollPane.getViewport().setOpaque(true);
        // A 46-pixel minimum height on the viewport stops the split divider from squeezing the
        // table area away entirely.
        tableScrollPane.getViewport().setMinimumSize(new Dimension(20, 46));

        splitPane = new ProportionalSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setOpaque(false);
        splitPane.setDividerLocation(0.5);
        splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        // No viewer at first; openSelectedStory inserts viewerPanel when a story is first opened
        // inline, and the close button removes it again.
        splitPane.setBottomComponent(null);

        viewerPanel = new NewsViewerPanel(null, properties);
        viewerPanel.setOwner(this);

        SmallButton closeButton = new SmallButton(languageManager.getCommonText("close"));
        closeButton.setToolTipText(languageManager.getText("comp.newsnews.closens"));
        // Removing the viewer also changes createCommand, which hands actions to the viewer only
        // while it is the split pane's bottom component.
        closeButton.addActionListener(new ActionListener()
                                      {
                                          public void actionPerformed(ActionEvent e)
                                          {
                                              splitPane.setBottomComponent(null);
                                              splitPane.invalidate();
                                          }
                                      });
        viewerPanel.addHeaderButton(closeButton);


        filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        filterPanel.setOpaque(false);

        // The list of choices is rebuilt on every request, so named and predefined custom filters
        // added elsewhere show up the next time the drop-down opens. A selection goes through
        // applyFilter(true), which rebinds the model.
        filterDropDown = new LCDropDownButton() {
                             @Override
                             public Collection getAvailableValues()
                             {
                                 return getFilterAvailableValues();
                             }

                             @Override
                             public boolean allowsReselect(Object value)
                             {
                                 // The exact-class test means only the plain custom filter can be
                                 // chosen again while already selected (re-running applyFilter);
                                 // subclasses and every other filter cannot.
                                 if (value != null && value.getClass() == CustomNewsFilterInfo.class)
                                 {
                                     return true;
                                 }
                                 return false;
                             }

                             @Override
                             public void onValueSelected(Object value)
                             {
                                 applyFilter(true);
                             }
                         };

        // A comma-separated list of filter names can limit and order the filters. Without it, the
        // default list is used, which leaves out TOPSTORIES; TOPSTORIES is available only when
        // listed in the property.
        String filterList = getPadInfo().getProperties().getProperty("allowedfilters");
        String[] filterInfos;
        if (!CommonUtils.isEmpty(filterList))
        {
            filterInfos = CommonUtils.tokenize(filterList, ",", true);
        }
        else
        {
            filterInfos = new String[]{"ALL", "KEYWORD", "SYMBOL", "CATEGORY", "ACTIVESYM", "WATCHLIST",
                                       "CUSTOM"};
        }

        // Names match case-insensitively and unknown names are skipped. A name listed twice
        // creates two instances, and lookups such as getSymbolFilterInfo return only the first
        // one.
        for (String filterInfo : filterInfos)
        {
            NewsFilterInfo nfi;
            if ("ALL".equalsIgnoreCase(filterInfo))
            {
                nfi = new AllNewsFilterInfo();
            }
            else if ("KEYWORD".equalsIgnoreCase(filterInfo))
            {
                nfi = new KeywordFilterInfo(tableModel);
            }
            else if ("SYMBOL".equalsIgnoreCase(filterInfo))
            {
                nfi = new SymbolFilterInfo(tableModel);
            }
            else if ("CATEGORY".equalsIgnoreCase(filterInfo))
            {
                nfi = new CategoryFilterInfo(tableModel);
            }
            else if ("CUSTOM".equalsIgnoreCase(filterInfo))
            {
                nfi = new CustomNewsFilterInfo();
            }
            else if ("ACTIVESYM".equalsIgnoreCase(filterInfo))
            {
                nfi = new ActiveSymbolsFilterInfo(tableModel);
            }
            else if ("WATCHLIST".equalsIgnoreCase(filterInfo))
            {
                nfi = new WatchlistFilterInfo(tableModel);
            }
            else if ("TOPSTORIES".equalsIgnoreCase(filterInfo))
            {
                nfi = new TopStoriesFilterInfo();
            }
            else
            {
                nfi = null;
            }

            if (nfi != null)
            {
                filters.add(nfi);
            }
        }

        // The leading space pads the label away from whatever precedes it in the titlebar.
        titlebarPanel.add(new LCTitlebarLabel(' ' + languageManager.getCommonText("filter").concat(":")));
        titlebarPanel.add(filterDropDown);
        titlebarPanel.add(filterPanel);

        // The edit button exists only when CUSTOM is among the allowed filters.
        final CustomNewsFilterInfo customFilterInfo = getCustomFilterInfo();
        if (customFilterInfo != null)
        {
            SmallButton editButton = new SmallButton(languageManager.getCommonText("more").concat("..."),
                                                     ResourceManager.filterStateIcon);
            editButton.addActionListener(new ActionListener()
                                         {
                                             public void actionPerformed(ActionEvent e)
                                             {
                                                 // The edit dialog runs on a later turn of the event
                                                 // queue rather than inside the button's own action
                                                 // handling.
                                                 SwingUtilities.invokeLater(new Runnable()
                                                                            {
                                                                                public void run()
                                                                                {
                                                                                    // After an edit, the drop-down shows a named custom
                                                                                    // filter that isSameAs the edited one, if any
                                                                                    // exists; otherwise it keeps the plain custom
                                                                                    // filter.
                                                                                    boolean edited = customFilterInfo.showEditDialog(tableModel);
                                                                                    if (edited)
                                                                                    {
                                                                                        // assign to previously selected custom filter
                                                                                        // if exists otherwise it stays current
                                                                                        NewsFilterInfo nameInfo = customFilterInfo;
                                                                                        for (Iterator i = filterDropDown.getAvailableValues().iterator(); i.hasNext();)
                                                                                        {
                                                                                            NewsFilterInfo nfi = (NewsFilterInfo) i.next();
                                                                                            if (nfi instanceof NamedCustomNewsFilterInfo &&
                                                                                                nfi.isSameAs(customFilterInfo))
                                                                                            {
                                                                                                nameInfo = nfi;
                                                                                                break;
                                                                                            }
                                                                                        }

                                                                                        // This path swaps the filter component in by hand
                                                                                        // and does not call applyFilter, so selectedFilter,
                                                                                        // bindModel and onActivate are left as they were.
                                                                                        filterDropDown.setValue(nameInfo, false);
                                                                                        NewsFilterInfo nfi = (NewsFilterInfo) filterDropDown.getValue();
                                                                                        filterPanel.removeAll();
                                                                                        Component c = nfi.getComponent();
                                                                                        if (c != null)
                                                                                        {
                                                                                            filterPanel.add(c);
                                                                                        }
                                                                                        filterPanel.validate();
                                                                                        titlebarPanel.validate();
                                                                                    }
                                                                                }
                                                                            });
                                             }
                                         });
            editButton.setToolTipText(languageManager.getText("comp.newsnews.speccsc"));
            titlebarPanel.add(editButton);
        }


        // One handler serves the table, its header, the viewer, the story pane and the empty
        // viewport area. It checks both release and click because GuiUtil.isPopupTrigger decides
        // which of the two counts as a popup trigger.
        MouseAdapter rightClickHandler = new MouseAdapter() {

                                             private void handleMouse(MouseEvent e)
                                             {
                                                 if (GuiUtil.isPopupTrigger(e))
                                                 {
                                                     NewsPad pad = NewsPad.this;
                                                     // A right click on a row selects it first, so the
                                                     // view and mark items built below act on the clicked
                                                     // row. A click below the last row gives -1 and
                                                     // leaves the selection alone.
                                                     if (e.getComponent() == pad.table)
                                                     {
                                                         int row = pad.table.rowAtPoint(e.getPoint());
                                                         if (row >= 0)
                                                         {
                                                             pad.table.setRowSelectionInterval(row, row);
                                                         }
                                                     }

                                                     LCPopupMenu popup = new LCPopupMenu();

                                                     // The dialog offers the default fields, starts from
                                                     // the current ones, and gets the headline field as a
                                                     // separate list. A null result means cancel and
                                                     // changes nothing.
                                                     Command columnCommand = new Command() {
                                                     public void execute()
                                                     {
                                                         ColumnSelectionDialog csd = new ColumnSelectionDialog(languageManager.getText("comp.news.nfieldsel"), Arrays.asList(NewsTableModel.defaultFields),
                                                                                                               pad.tableModel.getNewsFields(), Arrays.asList(new NewsField[]{StandardNewsFields.headlineField}));
                                                         Collection fields = csd.showAndGetSelection(pad);
                                                         if (fields != null)
                                                         {
                                                             pad.tableModel.setFields(fields);
                                                             // Row height depends on the number of fields in
                                                             // single-column view, so it is recomputed after the
                                                             // field list changes.
                                                             pad.table.setRowHeight(pad.computeRowHeight());
                                                             // The old widths no longer fit the new columns, so
                                                             // sizing is reset and the next doLayout sizes the
                                                             // columns afresh.
                                                             pad.columnsSized = false;
                                                             pad.savedColumnWidths = null;
                                                             pad.validate();
                                                         }
                                                     }
                                                 };
                                                     popup.addMenuItem(languageManager.getText("common.fields").concat("..."), null, -1, columnCommand);

                                                     popup.addSeparator();

                                                     Command multiColumnCommand = new Command() {
                                                     public void execute()
                                                     {
                                                         pad.setMultiColumnView(!pad.properties.multiColumn);
                                                     }
                                                 };
                                                     popup.addCheckboxMenuItem(languageManager.getCommonText("multicolumns"), null, -1, pad.properties.multiColumn, multiColumnCommand);

                                                     Command duplicateCommand = new Command() {
                                                     public void execute()
                                                     {
                                                         // The menu item shows the inverse of noDuplicates
                                                         // ("show duplicates"), and the model is reloaded so
                                                         // the change takes effect.
                                                         pad.properties.noDuplicates = !pad.properties.noDuplicates;
                                                         pad.tableModel.reload();
                                                     }
                                                 };
                                                     popup.addCheckboxMenuItem(languageManager.getText("comp.newsnews.duplicates"), null, -1, !pad.properties.noDuplicates, duplicateCommand);

                                                     popup.addSeparator();

                                                     // Sort submenus appear only when there are rows.
                                                     // Exactly one radio item across both submenus is
                                                     // checked. For example, a descending sort on the
                                                     // time field checks "time" under sortdesc only.
                                                     // Field matching is by identity against the constant
                                                     // fields.
                                                     if (pad.tableModel.getRowCount() > 0)
                                                     {
                                                         popup.addSubmenu("sortasc", languageManager.getCommonText("sortasc"), (Icon) null);

                                                         popup.addSubmenu("sortdesc", languageManager.getCommonText("sortdesc"), (Icon) null);

                                                         NewsField field = pad.tableModel.getSortField();
                                                         boolean desc = pad.tableModel.isSortDescending();

                                                         for (int i = 0; i < NewsTableModel.defaultFields.length; i++)
                                                         {
                                                             // A final copy per iteration so each menu command
                                                             // sorts by its own field.
                                                             final NewsField fld = NewsTableModel.defaultFields[i];

                                                             Command asc = new Command() {
                                                                 public void execute()
                                                                 {
                                                                     pad.table.sortAndReselect(fld, false);
                                                                 }
                                                             };
                                                             popup.addSubmenuRadioItem("sortasc", fld.toString(), null,
                                                                                       -1, !desc && field == fld, asc);

                                                             Command dsc = new Command() {
                                                                 public void execute()
                                                                 {
                                                                     pad.table.sortAndReselect(fld, true);
                                                                 }
                                                             };
                                                             popup.addSubmenuRadioItem("sortdesc", fld.toString(), null,
                                                                                       -1, desc && field == fld, dsc);
                                                         }
                                                     }

                                                     popup.addSeparator();

                                                     // Selection-dependent items are added only when a
                                                     // row is selected.
                                                     int selrow = pad.table.getSelectedRow();
                                                     if (selrow >= 0)
                                                     {
                                                         Command openCommand = new Command() {
                                                         public void execute()
                                                         {
                                                             pad.openSelectedStory(false);
                                                         }
                                                     };
                                                         popup.addMenuItem(languageManager.getText("comp.newsnews.vsels"), null, -1, openCommand);

                                                         // The "view in separate window" item is offered only
                                                         // when stories normally open inline; otherwise the
                                                         // plain view item already opens a window.
                                                         if (!pad.properties.showStorySeparate)
                                                         {
                                                             Command openNewCommand = new Command() {
                                                             public void execute()
                                                             {
                                                                 pad.openSelectedStory(true);
                                                             }
                                                         };
                                                             popup.addMenuItem(languageManager.getText("comp.newsnews.vselssw"), null, -1, openNewCommand);
                                                         }

                                                         popup.addSeparator();

                                                         // The story is captured when the menu is built, so
                                                         // the mark command toggles that story even if the
                                                         // selection changes before it is chosen.
                                                         final NewsStory story = pad.tableModel.getStory(selrow);
                                                         Command markCommand = new Command() {
                                                         public void execute()
                                                         {
                                                             pad.table.toggleStoryFlag(story);
                                                         }
                                                     };
                                                         popup.addCheckboxMenuItem(languageManager.getText("comp.newsnews.msels"), null,
                                                                                   -1, NewsUtils.isMarked(story), markCommand);

                                                         popup.addSeparator();
                                                     }

                                                     popup.addPrintMenu(pad);
                                                     popup.addDefaultsMenu(pad);

                                                     popup.addSeparator();

                                                     popup.addDisplayPropsMenu(pad);

                                                     // Shown at the click point, in the coordinates of
                                                     // whichever component was clicked.
                                                     popup.show(e.getComponent(), e.getX(), e.getY());
                                                 }
                                             }

                                             @Override
                                             public void mouseReleased(MouseEvent e)
                                             {
                                                 handleMouse(e);
                                             }

                                             @Override
                                             public void mouseClicked(MouseEvent e)
                                             {
                                                 handleMouse(e);
                                             }
                                         };

        statusPanel = new SmallStatusPanel();
        titlebarPanel.add(statusPanel);

        table.addMouseListener(rightClickHandler);
        table.getTableHeader().addMouseListener(rightClickHandler);
        viewerPanel.addMouseListener(rightClickHandler);
        viewerPanel.getStoryPane().addMouseListener(rightClickHandler);
        tableScrollPane.getViewport().addMouseListener(rightClickHandler);

        // Applies the session properties, selects the initial filter and lays out the pad; it must
        // run after the filter list and all components exist.
        setProperties(pset);
        // setProperties has already applied the same symbol to the symbol filter; this copy is
        // applied again through setSymbol on activate.
        hibernatedSymbol = pset.getProperty("symbol");

        addSelfDropTarget();
        addDropTarget(table);
        addDropTarget(viewerPanel.getStoryPane());
    }

    /**
     * Copies the built-in filters, then appends the named custom filters (only when the custom
     * filter is allowed) and the predefined custom filters. Each non-empty group is preceded by a
     * null that the drop-down shows as a separator. For example, built-in filters [ALL, SYMBOL],
     * no custom filter and two predefined filters give [ALL, SYMBOL, null, P1, P2].
     */
    List getFilterAvailableValues()
    {
        List filters2 = new ArrayList(filters);
        if (getCustomFilterInfo() != null)
        {
            Collection nc = NewsUtils.getNamedCustomNews();
            if (nc.size() > 0)
            {
                filters2.add(null); // separator
                filters2.addAll(nc);
            }
        }
        Collection pf = NewsUtils.getPredefinedCustomFilters();
        if (pf.size() > 0)
        {
            filters2.add(null); // separator
            filters2.addAll(pf);
        }
        return filters2;
    }

    /**
     * Deactivates the previously active filter, takes the drop-down's current value as the new
     * one, shows its component (if it has one) in the titlebar, optionally binds it to the model,
     * activates it and revalidates. It expects the drop-down to hold a filter.
     */
    private void applyFilter(boolean rebindModel)
    {
        if (selectedFilter != null)
        {
            selectedFilter.onDeactivate();
        }
        selectedFilter = (NewsFilterInfo) filterDropDown.getValue();

        filterPanel.removeAll();
        Component c = selectedFilter.getComponent();
        if (c != null)
        {
            filterPanel.add(c);
        }
        // setProperties passes false for the custom filter because it calls the filter's
        // applyFilter on the model right afterwards.
        if (rebindModel)
        {
            selectedFilter.bindModel(tableModel);
        }
        selectedFilter.onActivate();
        filterPanel.validate();
        titlebarPanel.validate();
    }

    /**
     * Pushes NewsProperties into the table, header, viewport, message label, viewer and story
     * windows, and puts either the bare scroll pane or the split pane into the pad's center.
     */
    public final void applyProperties()
    {
        // deriveFont with the font's own style gives an equal copy; ORing in BOLD keeps italic, so
        // an italic base font gives bold italic.
        properties.plainFont = properties.font.deriveFont(properties.font.getStyle());
        properties.boldFont = properties.font.deriveFont(properties.font.getStyle() | Font.BOLD);

        setBackground(properties.backgroundColor);

        JTableHeader header = table.getTableHeader();
        table.setRowHeight(computeRowHeight());
        table.setBackground(properties.backgroundColor);
        if (header != null)
        {
            header.setBackground(properties.backgroundColor);
        }
        // With fitToWidth, column resizing redistributes space to the columns to the right;
        // without it, the table can grow wider than the viewport.
        table.setAutoResizeMode(properties.fitToWidth ? JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS : JTable.AUTO_RESIZE_OFF);
        table.setShowHorizontalLines(properties.showHorizontalGrid);
        table.setShowVerticalLines(properties.showVerticalGrid);
        table.setGridColor(properties.gridColor);
        // The header is shown only in multi-column view.
        table.setHeaderVisible(properties.multiColumn);
        // One pixel of spacing is kept only in the directions where grid lines are drawn; for
        // example, horizontal lines only give (0, 1).
        table.setIntercellSpacing(new Dimension(properties.showVerticalGrid ? 1 : 0, properties.showHorizontalGrid ? 1 : 0));

        tableScrollPane.getViewport().setBackground(properties.backgroundColor);

        messageLabel.setForeground(properties.foregroundColor);
        messageLabel.setFont(properties.font);

        // In separate-story mode the table sits directly in the center and the split pane's top is
        // emptied.
        if (properties.showStorySeparate)
        {
            if (splitPane.getParent() == getRealPanel())
            {
                remove(splitPane);
            }
            splitPane.setTopComponent(null);
            add(tableScrollPane, BorderLayout.CENTER);
        }
        else
        {
            if (tableScrollPane.getParent() == getRealPanel())
            {
                remove(tableScrollPane);
            }
            // The divider is reset to half only when the table is newly placed in the split pane,
            // so repeated calls keep a divider the user has moved.
            if (splitPane.getTopComponent() != tableScrollPane)
            {
                splitPane.setTopComponent(tableScrollPane);
                splitPane.setDividerLocation(0.5);
            }
            add(splitPane, BorderLayout.CENTER);
        }

        viewerPanel.setProperties(properties);

        storyFrameContainer.applyProperties(properties);

        validate();

        if (header != null)
        {
            header.invalidate();
        }
    }

    /**
     * Sizes the columns once, on the first layout with a real width. Column 0 is never touched.
     * Time columns get 80, other non-headline columns 64, and each headline column the rest minus
     * 10, at least 100. For example, width 600 with time, source and headline in columns 1 to 3
     * gives 80 + 64 = 144 and a headline width of max(100, 600 - 144 - 10) = 446.
     */
    @Override
    public void doLayout()
    {
        super.doLayout();
        if (!columnsSized && getWidth() > 0)
        {
            if (table.getTableHeader() != null)
            {
                int width = 0;

                TableColumnModel tcm = table.getColumnModel();
                for (int i = 1; i < table.getColumnCount(); i++)
                {
                    NewsField fld = tableModel.getNewsFieldAtColumn(i);
                    if (fld == StandardNewsFields.timeField)
                    {
                        tcm.getColumn(i).setPreferredWidth(80);
                        width += 80;
                    }
                    else if (fld != StandardNewsFields.headlineField)
                    {
                        tcm.getColumn(i).setPreferredWidth(64);
                        width += 64;
                    }
                }

                int free = Math.max(100, getWidth() - width - 10);
                for (int i = 1; i < table.getColumnCount(); i++)
                {
                    NewsField fld = tableModel.getNewsFieldAtColumn(i);
                    if (fld == StandardNewsFields.headlineField)
                    {
                        tcm.getColumn(i).setPreferredWidth(free);
                    }
                }
            }
            else
            {
                // With no header, column 1 alone gets the pad width minus 10, but at least 100.
                int free = Math.max(100, getWidth() - 10);
                table.getColumnModel().getColumn(1).setPreferredWidth(free);
            }
            // Set only here and when widths are restored, so later layouts keep widths the user
            // has dragged.
            columnsSized = true;
        }
    }

    /**
     * Font size plus 4, doubled in single-column view when more than one field is shown. For
     * example, a 12-point font gives 16, or 32 with two or more fields in single-column view.
     */
    public final int computeRowHeight()
    {
        int h = properties.font.getSize() + 4;
        if (!properties.multiColumn && tableModel.getNewsFields().size() > 1)
        {
            h += h;
        }
        return h;

    }

    /**
     * Only the filter now selected in the drop-down is deactivated; the model itself is suspended
     * only by dispose.
     */
    @Override
    public final void hibernate()
    {
        super.hibernate();
        NewsFilterInfo nfi = (NewsFilterInfo) filterDropDown.getValue();
        if (nfi != null)
        {
            nfi.onDeactivate();
        }
    }

    /**
     * Returns false without touching the filter or model when the superclass refuses. Otherwise it
     * re-applies the stored symbol, reactivates the drop-down's filter and resumes the model.
     */
    @Override
    public final boolean activate()
    {
        if (!super.activate())
        {
            return false;
        }
        // setSymbol does nothing while the pad is banned. An empty symbol does not change the
        // filter, because notifySymbolChanged skips empty symbols.
        setSymbol(hibernatedSymbol);
        hibernatedSymbol = "";

        NewsFilterInfo nfi = (NewsFilterInfo) filterDropDown.getValue();
        if (nfi != null)
        {
            nfi.onActivate();
        }

        tableModel.resume();

        return true;
    }

    /**
     * Only the built-in filters in the list get onDispose; named and predefined filters from
     * NewsUtils are not disposed here.
     */
    @Override
    public final void dispose()
    {
        super.dispose();

        tableModel.suspend();
        for (Iterator i = filters.iterator(); i.hasNext();)
        {
            NewsFilterInfo nfi = (NewsFilterInfo) i.next();
            nfi.onDispose();
        }
    }

    /**
     * Adds the news settings to the superclass properties under short keys that
     * NewsProperties.setProperties and setProperties below read back.
     */
    @Override
    public LCSessionProperties getProperties()
    {
        LCSessionProperties pset = super.getProperties();
        pset.setFont("font", properties.font);
        pset.setColor("bg", properties.backgroundColor);
        pset.setColor("bg2", properties.alternateBackgroundColor);
        pset.setBoolean("altbg", properties.useAlternateBackground);
        pset.setColor("fg", properties.foregroundColor);
        pset.setColor("selbg", properties.selectionBackgroundColor);
        pset.setBoolean("highlightflash", properties.highlightFlash);
        pset.setBoolean("highlightflashtext", properties.highlightFlashText);
        pset.setColor("flashbg", properties.flashBackgroundColor);
        pset.setColor("flashfg", properties.flashForegroundColor);
        pset.setBoolean("highlighthot", properties.highlightHot);
        pset.setBoolean("highlighthottext", properties.highlightHotText);
        pset.setColor("hotbg", properties.hotBackgroundColor);
        pset.setColor("hotfg", properties.hotForegroundColor);
        pset.setFont("headfont", properties.headerFont);
        pset.setColor("headbg", properties.headerBackgroundColor);
        pset.setColor("headfg", properties.headerForegroundColor);
        pset.setFont("storyfont", properties.storyFont);
        pset.setColor("storybg", properties.storyBackgroundColor);
        pset.setColor("storyfg", properties.storyForegroundColor);
        pset.setBoolean("showhgrid", properties.showHorizontalGrid);
        pset.setBoolean("showvgrid", properties.showVerticalGrid);
        pset.setColor("gridcolor", properties.gridColor);
        pset.setProperty("dateformat", properties.dateFormat);
        pset.setProperty("timeformat", properties.timeFormat);
        pset.setBoolean("showstoryseparate", properties.showStorySeparate);
        pset.setBoolean("reusestorywindow", properties.reuseStoryWindow);
        pset.setBoolean("fittowidth", properties.fitToWidth);
        pset.setBoolean("multicol", properties.multiColumn);
        pset.setBoolean("noduplicates", properties.noDuplicates);

        // Field short names joined with a trailing comma, for example "A,B," for two fields;
        // setProperties looks each name up by short name and then by full name.
        StringBuffer fields = new StringBuffer();
        for (Iterator i = tableModel.getNewsFields().iterator(); i.hasNext();)
        {
            NewsField fld = (NewsField) i.next();
            fields.append(fld.getShortName()).append(',');
        }
        pset.setObject("fields", fields);

        // Widths of every column including column 0, for example "20,80,400,"; setProperties
        // restores them starting from index 1 only.
        StringBuffer colwidths = new StringBuffer();
        for (Iterator i = table.getColumnWidths().iterator(); i.hasNext();)
        {
            Integer w = (Integer) i.next();
            colwidths.append(w.intValue()).append(',');
        }
        pset.setObject("columnwidths", colwidths);
        pset.setProperty("sortfield", tableModel.getSortField().getShortName());
        pset.setBoolean("sortdesc", tableModel.isSortDescending());

        // Each built-in filter's state is stored under "filter.<type>.", the same prefix
        // setProperties uses with getSubProperties to hand it back.
        for (Iterator i = filters.iterator(); i.hasNext();)
        {
            NewsFilterInfo nfi = (NewsFilterInfo) i.next();
            pset.addAllWithPrefix(nfi.toSessionProperties(), "filter." + nfi.getType() + ".");
        }

        NewsFilterInfo nfi = (NewsFilterInfo) filterDropDown.getValue();
        if (nfi != null)
        {
            // findFilterByType resolves this later, including types beginning with "NAMED:".
            pset.setProperty("filter", nfi.getType());
        }

        // Story window bounds are static, so they are shared by all pads and written only when
        // they differ from the defaults.
        if (!NewsStoryFrame.isDefaultBounds())
        {
            pset.setInt("nsfX", NewsStoryFrame.savedX);
            pset.setInt("nsfY", NewsStoryFrame.savedY);
            pset.setInt("nsfW", NewsStoryFrame.savedWidth);
            pset.setInt("nsfH", NewsStoryFrame.savedHeight);
        }

        return pset;
    }

    /**
     * The saved set leaves out every key starting with filter.SYMBOL.symbols, while getProperties
     * still carries those keys.
     */
    @Override
    public final LCSessionProperties getSavableProperties()
    {
        LCSessionProperties pset = super.getSavableProperties();

        // cleanup
        pset.removeKeysWithPrefix("filter.SYMBOL.symbols");

        return pset;
    }

    /**
     * The steps run in a fixed order: base properties, fields (before widths, so the column count
     * is right), widths, sort, filter states, filter selection, story window bounds, and
     * applyProperties last so the layout reflects everything.
     */
    @Override
    public void setProperties(LCSessionProperties pset)
    {
        super.setProperties(pset);

        properties.setProperties(pset);

        // Each name is tried as a short name, then as a full name, and dropped if neither matches.
        // For example, "A,B,junk" gives two fields, and a list of unknown names gives an empty
        // field list.
        if (pset.containsKey("fields"))
        {
            List flds = new ArrayList();
            String[] fieldNames = CommonUtils.split(pset.getProperty("fields"), ",");
            for (int i = 0; i < fieldNames.length; i++)
            {
                String fieldName = fieldNames[i];
                NewsField fld = StandardNewsFields.findByShortName(fieldName);
                if (fld != null)
                {
                    flds.add(fld);
                }
                else
                {
                    fld = StandardNewsFields.findByName(fieldName);
                    if (fld != null)
                    {
                        flds.add(fld);
                    }
                }
            }
            tableModel.setFields(flds);
        }

        // Widths go to columns 1 up to the smaller of the list length and the column count.
        // Non-positive or unparsable entries (parsed as -1) are skipped. For example, "20,80,400"
        // on a 3-column table sets columns 1 and 2 to 80 and 400.
        if (pset.containsKey("columnwidths"))
        {
            String[] colwidths = CommonUtils.split(pset.getProperty("columnwidths"), ",");
            TableColumnModel tcm = table.getColumnModel();
            for (int i = 1; i < Math.min(colwidths.length, table.getColumnCount()); i++)
            {
                int w = CommonUtils.toInt(colwidths[i], -1);
                if (w > 0)
                {
                    tcm.getColumn(i).setPreferredWidth(w);
                }
            }

            // Marks the columns as sized so doLayout does not overwrite the restored widths.
            columnsSized = true;
        }

        // The sort is applied only when the short name resolves; the direction defaults to
        // ascending.
        if (pset.containsKey("sortfield"))
        {
            String shortFieldName = pset.getProperty("sortfield");
            NewsField fld = StandardNewsFields.findByShortName(shortFieldName);
            if (fld != null)
            {
                boolean desc = pset.getBoolean("sortdesc", false);
                tableModel.sortBy(fld, desc);
            }
        }

        // Every built-in filter is given its sub-properties, even when none were saved for it.
        for (Iterator i = filters.iterator(); i.hasNext();)
        {
            NewsFilterInfo nfi = (NewsFilterInfo) i.next();
            LCSessionProperties subprops = pset.getSubProperties("filter." + nfi.getType() + ".");
            nfi.loadSessionProperties(subprops);
        }

        // A non-empty symbol takes precedence over the saved "filter" key: the symbol filter is
        // selected, given the symbol and applied directly.
        if (pset.containsKey("symbol") && !CommonUtils.isEmpty(pset.getProperty("symbol")))
        {
            String symbol = pset.getProperty("symbol");
            if (!CommonUtils.isEmpty(symbol))
            {
                SymbolFilterInfo sfi = getSymbolFilterInfo();
                if (sfi != null)
                {
                    filterDropDown.setValue(sfi, true);
                    sfi.setSymbols(symbol);
                    sfi.applyFilter(tableModel);
                }
            }
        }
        else if (pset.containsKey("filter") || filterDropDown.getValue() == null)
        {
            NewsFilterInfo nfi = findFilterByType(pset.getProperty("filter"));
            if (nfi == null && filters.size() > 0)
            {
                nfi = (NewsFilterInfo) filters.get(0);
            }
            if (nfi != null)
            {
                // The custom filter is selected and then activated through applyFilter(false),
                // without binding; the nfi.applyFilter call below then applies it to the model.
                if (nfi instanceof CustomNewsFilterInfo)
                {
                    filterDropDown.setValue(nfi, false);
                    applyFilter(false);
                }
                else
                {
                    filterDropDown.setValue(nfi, true);
                }
                nfi.applyFilter(tableModel);
            }
        }

        LCProperties defs = state.getProperties();
        setBackground(defs.getColor("DEFAULT_BGCOLOR"));
        table.setBackground(defs.getColor("DEFAULT_BGCOLOR"));

        // Each bound is restored only if present. Because the fields are static, the last pad to
        // load its properties decides the bounds used by all story windows.
        if (pset.containsKey("nsfX"))
        {
            NewsStoryFrame.savedX = pset.getInt("nsfX", 0);
        }
        if (pset.containsKey("nsfY"))
        {
            NewsStoryFrame.savedY = pset.getInt("nsfY", 0);
        }
        if (pset.containsKey("nsfW"))
        {
            NewsStoryFrame.savedWidth = pset.getInt("nsfW", 0);
        }
        if (pset.containsKey("nsfH"))
        {
            NewsStoryFrame.savedHeight = pset.getInt("nsfH", 0);
        }

        // Runs last so fonts, colors, header visibility and the table/split placement reflect
        // everything loaded above.
        applyProperties();
    }

    @Override
    public Image getImage()
    {
        return ResourceManager.newsPadImage;
    }

    /**
     * Reports the symbol filter's symbols only while that filter is the one selected; otherwise it
     * returns null.
     */
    @Override
    public String getSymbol()
    {
        SymbolFilterInfo sfi = getSymbolFilterInfo();
        if (sfi != null && filterDropDown.getValue() == sfi)
        {
            return sfi.getSymbols();
        }
        return null;
    }

    /**
     * Ignored while the pad is banned. The filter follows the symbol only when the symbol filter
     * is already selected, so linking does not switch away from, say, a keyword filter.
     */
    @Override
    public void setSymbol(String symbol)
    {
        if (!isBanned())
        {
            super.setSymbol(symbol);
            SymbolFilterInfo sfi = getSymbolFilterInfo();
            if (sfi == filterDropDown.getValue())
            {
                notifySymbolChanged(symbol);
            }
        }
    }

    /**
     * Skips the banned check and always passes the symbol on, so a non-empty symbol switches the
     * pad to the symbol filter.
     */
    @Override
    public final void setSymbolOnly(String symbol)
    {
        super.setSymbol(symbol);
        notifySymbolChanged(symbol);
    }

    /**
     * Puts the symbol into the symbol filter, selects that filter and applies it.
     */
    private void notifySymbolChanged(String symbol)
    {
        // Nothing happens without a symbol filter or with an empty symbol; the drop-down is
        // changed only when a different filter is showing.
        SymbolFilterInfo sfi = getSymbolFilterInfo();
        if (sfi != null && !CommonUtils.isEmpty(symbol))
        {
            if (filterDropDown.getValue() != sfi)
            {
                filterDropDown.setValue(sfi, true);
            }
            sfi.setSymbols(symbol);
            sfi.applyFilter(tableModel);
        }
    }

    /**
     * Stored for activate to apply.
     */
    @Override
    public void setHibernatedSymbol(String symbol)
    {
        hibernatedSymbol = symbol;
    }

    /**
     * The data argument is not used. A repeat of the symbol already being filtered is ignored, so
     * calling with "ABC" twice reloads only once.
     */
    @Override
    protected final void setSymbolWithData(String ltk, Object data)
    {
        if (!CommonUtils.isEmpty(ltk))
        {
            SymbolFilterInfo nfi = getSymbolFilterInfo();
            if (nfi != null)
            {
                boolean change = !(filterDropDown.getValue() == nfi &&
                               ltk.equals(nfi.getSymbols()));
                if (change)
                {
                    filterDropDown.setValue(nfi, true);
                    nfi.setSymbols(ltk);
                    nfi.applyFilter(tableModel);
                }
            }
        }
    }

    /**
     * With the titlebar visible, focus goes to the symbol chooser's drop-down when it is visible,
     * otherwise to the titlebar; with the titlebar hidden, it goes to the pad's first child
     * component.
     */
    @Override
    public final void focusContent()
    {
        TitlebarPanel tp = getTitlebarPanel();
        if (tp != null && tp.isVisible())
        {
            SymbolFilterInfo sfi = getSymbolFilterInfo();
            SymbolChooser sc = sfi != null ? sfi.getSymbolChooser() : null;
            if (sc != null && sc.getSymbolDropDown().isVisible())
            {
                sc.getSymbolDropDown().requestFocus();
            }
            else
            {
                tp.requestFocus();
            }
        }
        else if (getComponentCount() > 0)
        {
            getComponent(0).requestFocus();
        }
    }

    /**
     * Re-runs applyProperties so the table, viewer and story windows are refreshed after a time
     * zone change.
     */
    @Override
    public void onTimeZoneChange(LiveChartState state)
    {
        applyProperties();
    }

    @Override
    public boolean isLinkable()
    {
        return true;
    }

    public NewsProperties getNewsProperties()
    {
        return properties;
    }

    /**
     * Sets the status panel to code 1 and shows the "request sent" text in place of the table
     * until onUpdateApplied brings the table back.
     */
    public final void beforeReload()
    {
        statusPanel.setStatus(1);
        messageLabel.setText(languageManager.getText("comp.newsnews.reqsent"));
        tableScrollPane.getViewport().setView(messagePanel);
        tableScrollPane.validate();
    }

    /**
     * With a model that has no rows, the message panel shows the "disconnected" text; a null model
     * changes only the status.
     */
    public final void onRefresh(NewsTableModel model)
    {
        statusPanel.setStatus(3);
        if (model != null && model.getRowCount() == 0)
        {
            // no data yet
            messageLabel.setText(languageManager.getCommonText("disconnected"));
            tableScrollPane.getViewport().setView(messagePanel);
            tableScrollPane.validate();
        }
    }

    /**
     * Rows present: the table is put back into the viewport if it is not already there. No rows
     * while the message is showing: the message becomes "not found". The model must be non-null.
     */
    public final void onUpdateApplied(NewsTableModel model)
    {
        statusPanel.setStatus(0);

        JViewport vp = tableScrollPane.getViewport();
        if (model.getRowCount() > 0)
        {
            if (vp.getView() != table)
            {
                vp.setView(table);
                tableScrollPane.validate();
            }
        }
        else if (vp.getView() == messagePanel)
        {
            messageLabel.setText(languageManager.getText("comp.newsnews.hnotfnd"));
            messagePanel.validate();
        }
    }


    /**
     * Does nothing without a selected row or story. Opens the story in a window when
     * showStorySeparate or newWindow is set, otherwise in the inline viewer, and in either case
     * marks the row as viewed.
     */
    public final void openSelectedStory(boolean newWindow)
    {
        int row = table.getSelectedRow();
        if (row >= 0)
        {
            NewsStory story = tableModel.getStory(row);
            if (story != null)
            {
                if (properties.showStorySeparate ||
                    newWindow)
                {
                    storyFrameContainer.showStory(story);
                }
                else
                {
                    // The viewer is inserted only the first time (or after it was closed), with
                    // the divider reset to half; later opens only swap the story.
                    if (splitPane.getBottomComponent() != viewerPanel)
                    {
                        splitPane.setBottomComponent(viewerPanel);
                        splitPane.setDividerLocation(0.5);
                        splitPane.invalidate();
                    }
                    viewerPanel.setNewsStory(story);
                }
                tableModel.markViewed(row);
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged. Leaving multi-column view saves the widths;
     * entering it restores saved widths if any. The structure change rebuilds the columns and
     * drops their widths, which is why the restore comes after it and after applyProperties.
     */
    public void setMultiColumnView(boolean multi)
    {
        if (properties.multiColumn == multi)
        {
            return;
        }

        boolean hadSavedWidths = false;

        columnsSized = false;
        if (properties.multiColumn)
        {
            savedColumnWidths = table.getColumnWidths();
        }
        else
        {
            hadSavedWidths = savedColumnWidths != null;
        }

        properties.multiColumn = multi;
        tableModel.fireTableStructureChanged();

        applyProperties();

        if (properties.multiColumn && hadSavedWidths)
        {
            TableColumnModel tcm = table.getColumnModel();
            int idx = 0;
            // Widths go to columns from index 0 up to the smaller of the saved count and the
            // column count. For example, saved [30, 90, 300] on a two-column table sets only
            // columns 0 and 1.
            for (Iterator i = savedColumnWidths.iterator(); i.hasNext();)
            {
                int w = ((Integer) i.next()).intValue();
                tcm.getColumn(idx).setPreferredWidth(w);
                idx++;
                if (idx >= Math.min(savedColumnWidths.size(), table.getColumnCount()))
                {
                    break;
                }
            }
            savedColumnWidths = null;
            columnsSized = true;
        }
        else if (!properties.multiColumn && !properties.fitToWidth)
        {
            int free = Math.max(100, getWidth() - 10);
            table.getColumnModel().getColumn(1).setPreferredWidth(free);

        }
    }

    @Override
    public final void printPad()
    {
        printTable(table);
    }

    /**
     * Returns the first symbol filter in the list, or null when SYMBOL is not allowed.
     */
    private SymbolFilterInfo getSymbolFilterInfo()
    {
        for (Iterator i = filters.iterator(); i.hasNext();)
        {
            NewsFilterInfo nfi = (NewsFilterInfo) i.next();
            if (nfi instanceof SymbolFilterInfo)
            {
                return (SymbolFilterInfo) nfi;
            }
        }
        return null;
    }

    /**
     * Returns the first custom filter in the list, or null when CUSTOM is not allowed.
     */
    private CustomNewsFilterInfo getCustomFilterInfo()
    {
        for (Iterator i = filters.iterator(); i.hasNext();)
        {
            NewsFilterInfo nfi = (NewsFilterInfo) i.next();
            if (nfi instanceof CustomNewsFilterInfo)
            {
                return (CustomNewsFilterInfo) nfi;
            }
        }
        return null;
    }

    /**
     * Returns null for an empty type. "NAMED:" plus a name (6 characters are stripped, so
     * "NAMED:Energy" gives "Energy") is looked up through NewsUtils. Any other type must equal a
     * built-in filter's getType exactly, case included.
     */
    private NewsFilterInfo findFilterByType(String type)
    {
        if (CommonUtils.isEmpty(type))
        {
            return null;
        }

        if (type.startsWith("NAMED:"))
        {
            String name = type.substring(6);
            return NewsUtils.getNamedFilter(name);
        }

        for (Iterator i = filters.iterator(); i.hasNext();)
        {
            NewsFilterInfo nfi = (NewsFilterInfo) i.next();
            if (type.equals(nfi.getType()))
            {
                return nfi;
            }
        }
        return null;
    }

    /**
     * The print header holds the pad's label, then one "filter" row with the drop-down's text,
     * then the selected filter's own key/value rows when it supplies both arrays.
     */
    public final BorderPrintInfo getBorderPrintInfo()
    {
        String[] filterLbl = new String[]{languageManager.getCommonText("filter")};
        String[] filterVal = new String[]{filterDropDown.getText()};

        NewsFilterInfo nfi = (NewsFilterInfo) filterDropDown.getValue();
        String[] filterKey = nfi.getFilterKeys();
        String[] filValue0 = nfi.getFilterValues();

        BorderPrintInfo bpi = new BorderPrintInfo();
        bpi.setHeaderTitle(getPadInfo().getLabel());
        bpi.addKeyValues(filterLbl, filterVal);
        if (filterKey != null && filValue0 != null)
        {
            bpi.addKeyValues(filterKey, filValue0);
        }
        return bpi;
    }

    /**
     * The dialog is centered on the visible window that holds the dialog's newsPad.
     */
    @Override
    public final void showProperties()
    {
        NewsPropertiesDialog dialog = new NewsPropertiesDialog(this);
        GuiUtil.centerComponentOn(dialog, GuiUtil.getVisibleAncestorWindow(dialog.newsPad));
        dialog.setVisible(true);
    }

    /**
     * While the inline viewer is showing, actions go to the viewer; otherwise the pad's default
     * handling applies.
     */
    @Override
    public final Command createCommand(ActionInfo actionInfo)
    {
        if (splitPane.getBottomComponent() == viewerPanel)
        {
            return viewerPanel.getActionCommand(actionInfo);
        }
        else
        {
            return super.createCommand(actionInfo);
        }
    }
}
