/*
 * Runs a symbol lookup dialog that sends search criteria to the web server set in LiveChartState,
 * shows the reply rows in a paged table and hands the chosen symbols back to the component that
 * opened it. A search starts from the Search button, the Enter key or showLookupInMode.
 * startSymbolSearch builds the request URL, then a background thread swaps the table for a
 * searching label, posts the request, parses the reply into the table model and calls
 * finishSymbolSearch to restore the table and update the paging buttons. When the expid permission
 * is set, a second tab runs the same cycle through startExpIdSearch with its own table, thread and
 * request counters. Request ids let a worker drop a reply that a newer search has replaced, and
 * acceptSelection writes the selected first-column values to the caller before hiding the dialog.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.audit.Auditable;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTabbedPane;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.SymbolBasedDialogTable;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.HelpUrlSource;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.search.ESExchangeManager;
import com.lanvofen.livecharts.search.ESInstrumentType;
import com.lanvofen.livecharts.search.SymbolLookupListener;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Also reports an audit name and a help property name through Auditable and HelpUrlSource.
 */
public final class SymbolLookupDialog extends CommonDialog
        implements Auditable, HelpUrlSource {

    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Mode values double as tab indices (0 is the general search, 1 is the exp id search) and
     * select the branch taken in buildSearchUrl.
     */
    private static final int MODE_SEARCH = 0;
    private static final int MODE_EXPIDSEARCH = 1;

    /**
     * Static placeholders shown in place of each results table while a request runs. Because they
     * are static, every dialog instance shares them, and the constructor's call to closeExisting
     * keeps only one dialog alive.
     */
    private static JLabel symbolsPlaceholderLabel = new LCLabel(ResourceManager.searchingIcon,
            SwingConstants.CENTER);

    private static JLabel expIdPlaceholderLabel = new LCLabel(ResourceManager.searchingIcon,
            SwingConstants.CENTER);

    // only one instance of this dialog exists at a time
    private static SymbolLookupDialog instance = null;

    /**
     * Receives the chosen symbols in acceptSelection and gets focus back after the dialog hides.
     * It is set again on each showLookupInMode call.
     */
    private Component callerComponent;

    /**
     * When true, acceptSelection joins the symbol of every selected row with commas. Otherwise
     * only the first selected row is used.
     */
    private boolean multiSelect;

    /**
     * Rows per page that the server is expected to return. It drives the next and previous offsets
     * and whether Next is enabled.
     */
    private final static int PAGE_SIZE = 100;

    /**
     * Paging state. totalCount comes from the first reply line, pageOffset is the index of the
     * first row on the page and is sent as offset, and pageRowCount is the number of data rows in
     * the last reply. resetPaging returns all three to zero.
     */
    private int totalCount = 0;
    private int pageOffset = 0;
    private int pageRowCount = 0;

    /**
     * Read once per dialog. When false, the exp id tab and all its fields stay null, so every exp
     * id call in the constructor is guarded by this flag.
     */
    private boolean expIdSearchEnabled = LiveChartState.getInstance().getBooleanParameterOrDefault("PERMISSION_EXPID_SYMBOL_SEARCH",
            false);

    // search tab related members
    //=================================

    private int activeTab = 0; // selected tab

    //--- search fields
    private LCComboBox searchTypeBox;
    /**
     * Its text is both the pattern sent to the server and the value showLookupInMode compares to
     * decide whether the old results survive.
     */
    private LCTextField searchField;

    private LCCheckBox exchangeCheckBox;
    private LCTreeButton exchangeTree;

    private LCCheckBox instrumentCheckBox;
    private LCComboBox instrumentTypeBox;

    /**
     * requestCounter hands out increasing ids. activeRequestId holds the id of the search whose
     * reply may still be shown. It is -1 after finishSymbolSearch, so no pending reply matches it.
     */
    private int requestCounter = 0;
    private int activeRequestId = -1;

    private JButton searchButton;
    private JButton stopButton;
    /**
     * Latest search worker. The Stop button interrupts it, and the worker checks
     * Thread.interrupted after the post and before each parsed row.
     */
    private Thread searchThread;

    // exp id search related members
    //=================================

    private LCComboBox expIdTypeBox;
    private LCTextField expIdField;

    /**
     * Same request id scheme as the general search. The ids are kept separate so that a search on
     * one tab never makes the other tab discard its reply.
     */
    private int expIdRequestCounter = 0;
    private int activeExpIdRequestId = -1;

    private JButton expIdSearchButton;
    private JButton expIdStopButton;

    private Thread expIdSearchThread;

    // shared fields
    //=================================

    private MyTableModel symbolsModel;
    /**
     * Both tables are SymbolsTable instances that share the Enter, Escape and double-click
     * handling. Only their models and columns differ.
     */
    private SymbolsTable symbolsTable;

    private MyTableModel expIdModel;
    private SymbolsTable expIdTable;

    /**
     * Paging toolbar controls. startSymbolSearch turns them all off, and finishSymbolSearch
     * recomputes their enabled state from the paging counts.
     */
    private JLabel symbolCountLabel;
    private SmallButton previousButton;
    private SmallButton nextButton;
    private SmallButton selectAllButton;
    private SmallButton unselectAllButton;

    /**
     * Hides and disposes the current instance, if any, and clears the reference. The constructor
     * calls it so that a new dialog replaces the old one.
     */
    public static void closeExisting() {
        if (instance != null) {
            instance.setVisible(false);
            instance.dispose();
            instance = null;
        }
    }

    /**
     * Builds both tabs, restores the saved criteria from the default session properties and puts
     * every control into its idle state before packing.
     */
    public SymbolLookupDialog() {
        super(languageManager.getText("comp.sl.title"));

        setStateIconInfo(ResourceManager.searchStateIcon);

        // Must run before instance is reassigned, otherwise closeExisting would dispose this new
        // dialog.
        closeExisting();

        instance = this;

        setResizable(true);

        setModal(false);

        setAlwaysOnTop();

        // setup table components

        symbolsModel = new SymbolsTableModel();
        symbolsTable = new SymbolsTable(symbolsModel);

        // Column indices follow the SymbolsTableModel headers: symbol, cusip, type, exchange,
        // name.
        TableColumnModel tableCols = symbolsTable.getColumnModel();
        tableCols.getColumn(0).setPreferredWidth(80);
        tableCols.getColumn(1).setPreferredWidth(60);
        tableCols.getColumn(2).setPreferredWidth(40);
        tableCols.getColumn(3).setPreferredWidth(60);
        tableCols.getColumn(4).setPreferredWidth(200);

        final LCScrollPane tableScroll = new LCScrollPane(symbolsTable);
        tableScroll.getViewport().setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));

        final JPanel tablePanel = new LCPanel(new BorderLayout());
        tablePanel.add(tableScroll, BorderLayout.CENTER);

        final JPanel toolbarPanel = new LCPanel(new BorderLayout());
        final JPanel leftButtons = new LCPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        final JPanel rightButtons = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        toolbarPanel.add(leftButtons, BorderLayout.WEST);
        toolbarPanel.add(rightButtons, BorderLayout.CENTER);

        previousButton = new SmallButton(languageManager.getCommonText("previous"),
                ResourceManager.previousStateIcon);
        previousButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                showPreviousPage();
            }
        });
        // The paging and selection buttons start disabled. finishSymbolSearch enables them from
        // the paging counts.
        previousButton.setEnabled(false);
        previousButton.setToolTipText(languageManager.getText("comp.sl.tt.prev"));

        nextButton = new SmallButton(languageManager.getCommonText("next"),
                ResourceManager.nextStateIcon);
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                showNextPage();
            }
        });
        nextButton.setHorizontalTextPosition(SwingConstants.LEFT);
        nextButton.setEnabled(false);
        nextButton.setToolTipText(languageManager.getText("comp.sl.tt.next"));

        symbolCountLabel = new LCLabel(languageManager.getText("comp.sl.defaultsymcntlab"));

        selectAllButton = new SmallButton(languageManager.getCommonText("selectall"));
        selectAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                symbolsTable.selectAll();
            }
        });
        selectAllButton.setEnabled(false);
        selectAllButton.setToolTipText(languageManager.getText("comp.sl.tt.sell"));

        unselectAllButton = new SmallButton(languageManager.getCommonText("unselectall"));
        unselectAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                symbolsTable.getSelectionModel().clearSelection();
            }
        });
        unselectAllButton.setEnabled(false);
        unselectAllButton.setToolTipText(languageManager.getText("comp.sl.tt.unsell"));

        toolbarPanel.setBorder(new EmptyBorder(2, 0, 2, 0));

        rightButtons.add(selectAllButton);
        rightButtons.add(unselectAllButton);
        leftButtons.add(previousButton);
        leftButtons.add(symbolCountLabel);
        leftButtons.add(nextButton);

        tablePanel.add(toolbarPanel, BorderLayout.NORTH);

        //---------------------------------------------------------------------

        // setup search components

        searchTypeBox = new LCComboBox(languageManager.getTexts(new String[]{"common.sym", "comp.sl.namekey", "common.cusip"}));
        searchTypeBox.setToolTipText(languageManager.getText("comp.sl.tt.serachtype"));

        searchField = new LCTextField("", 30);

        exchangeCheckBox = new LCCheckBox(languageManager.getCommonText("exchange").concat(":"));
        exchangeCheckBox.setToolTipText(languageManager.getText("comp.sl.tt.exchange"));

        // Selecting a node has no side effect here. buildSearchUrl reads the tree value only when
        // a search starts.
        exchangeTree = new LCTreeButton(ESExchangeManager.getInstance().buildTree()) {
            @Override
            public void onValueSelected(Object obj) {

            }
        };

        exchangeTree.expandAll();
        exchangeTree.setRootVisible(false);
        exchangeTree.setFullPathString(false);
        // Non-leaf nodes can be selected, so a group node can also become the filter value.
        exchangeTree.setNonLeafSelectionEnabled(true);
        exchangeTree.setHorizontalTextPosition(SwingConstants.LEFT);
        exchangeTree.setHorizontalAlignment(SwingConstants.LEFT);

        instrumentCheckBox = new LCCheckBox(languageManager.getText("comp.sl.itype"));
        instrumentCheckBox.setToolTipText(languageManager.getText("comp.sl.tt.instrument"));

        // Combo items come from ESInstrumentType.getAll, so the index that restoreSearchCriteria
        // finds in that array is also the combo index.
        instrumentTypeBox = new LCComboBox(ESInstrumentType.getAll());
        instrumentTypeBox.setMaximumRowCount(20);

        // Shared Enter handler for every criteria control. Each Enter starts a new search from the
        // first page.
        final KeyAdapter keyListener = new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    Object source;
                    // While a combo box popup is open, Enter picks the highlighted item, so it
                    // must not also start a search.
                    if (((source = event.getSource()) instanceof JComboBox) && ((JComboBox) source).isPopupVisible()) {
                        // ignore the enter key, let the popup menu deal with it
                        return;
                    }

                    startSymbolSearch(true);
                }
            }
        };

        searchField.addKeyListener(keyListener);
        exchangeCheckBox.addKeyListener(keyListener);
        instrumentCheckBox.addKeyListener(keyListener);
        searchTypeBox.addKeyListener(keyListener);

        exchangeTree.addKeyListener(keyListener);
        instrumentTypeBox.addKeyListener(keyListener);

        searchButton = new FixedSizeButton(languageManager.getCommonText("search"), 50, 20);
        searchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                startSymbolSearch(true);
            }
        });
        searchButton.setToolTipText(languageManager.getText("comp.sl.tt.start"));

        stopButton = new FixedSizeButton(languageManager.getCommonText("stop"), 50, 20);
        stopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Interrupts the worker so it stops at its next check, then resets the results at
                // once instead of waiting for the thread.
                searchThread.interrupt();
                finishSymbolSearch(true);
            }
        });
        stopButton.setToolTipText(languageManager.getText("comp.sl.tt.stop"));

        // Saved search.type, search.exchange and search.instrument values seed the criteria. A
        // missing exchange or instrument leaves its check box cleared, and a missing type leaves
        // the type combo as it is.
        LCSessionProperties sessionProperties = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties();

        restoreSearchCriteria(sessionProperties.getProperty("search.type"),
                sessionProperties.getProperty("search.exchange"),
                sessionProperties.getProperty("search.instrument"));

        //--- setup main panel
        final GridPanel searchGrid = new GridPanel();

        searchGrid.addTitledPanel("search", languageManager.getText("comp.sl.bordertitle"), 0, 0, 1, 1);

        GridBagConstraints innerConstants = searchGrid.getInnerConstants();

        innerConstants.weightx = 0.0;

        searchGrid.addComponentRow("search", new Component[]{new LCLabel(languageManager.getCommonText("search") + " "), searchTypeBox, new LCLabel(":")}, 0, 0, 1, 1);
        searchGrid.addComponentRow("search", new Component[]{exchangeCheckBox}, 0, 1, 1, 1);
        searchGrid.addComponentRow("search", new Component[]{instrumentCheckBox}, 0, 2, 1, 1);

        innerConstants.weightx = 1.0;

        searchGrid.addComponentRow("search", new Component[]{searchField}, 1, 0, 2, 1);
        searchGrid.addComponentRow("search", new Component[]{exchangeTree}, 1, 1, 2, 1);
        searchGrid.addComponentRow("search", new Component[]{instrumentTypeBox}, 1, 2, 1, 1);

        innerConstants.weightx = 0.0;

        searchGrid.addComponentRowAligned("search", new Component[]{searchButton, stopButton}, 2, 2, 1, 1, 2);

        final JPanel tabPanel = new LCPanel(new BorderLayout());
        tabPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        tabPanel.add(tablePanel, BorderLayout.CENTER);
        tabPanel.add(searchGrid, BorderLayout.NORTH);

        final JComponent mainComponent;

        // The tabbed layout exists only with the permission flag. Without it, the general search
        // panel is the whole content and activeTab stays MODE_SEARCH.
        if (expIdSearchEnabled) {
            // when exp id search is enabled then we use a tabbed pane as the main component
            final KeyAdapter expIdKeyListener = new KeyAdapter() {
                public void keyPressed(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                        Object source;
                        if (((source = event.getSource()) instanceof JComboBox) && ((JComboBox) source).isPopupVisible()) {
                            // ignore the enter key, let the popup menu deal with it
                            return;
                        }

                        startExpIdSearch();
                    }
                }
            };

            // ---- setup exp id search components ----

            expIdTypeBox = new LCComboBox(ExpIdType.allTypes);

            expIdTypeBox.addKeyListener(expIdKeyListener);
            expIdTypeBox.setToolTipText(languageManager.getText("comp.sl.tt.serachtype"));

            expIdField = new LCTextField("", 20);
            expIdField.addKeyListener(expIdKeyListener);

            expIdSearchButton = new SmallButton(languageManager.getCommonText("search"));
            expIdSearchButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    startExpIdSearch();
                }
            });
            expIdSearchButton.setToolTipText(languageManager.getText("comp.sl.tt.start"));

            expIdStopButton = new SmallButton(languageManager.getCommonText("stop"));
            expIdStopButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Same stop sequence as the general tab: interrupt the worker, then clear the
                    // results at once.
                    expIdSearchThread.interrupt();
                    finishExpIdSearch(true);
                }
            });
            expIdStopButton.setToolTipText(languageManager.getText("comp.sl.tt.stop"));

            // place the search components in a single row
            final JPanel searchPanel = new LCPanel(new FlowLayout(FlowLayout.LEFT,
                    2, 4));

            searchPanel.add(new LCLabel(languageManager.getText("common.type").concat(":")));
            searchPanel.add(expIdTypeBox);
            searchPanel.add(expIdField);
            searchPanel.add(expIdSearchButton);
            searchPanel.add(expIdStopButton);

            // ---- setup the symbol table for the exp id search ----

            expIdModel = new ExpIdTableModel();
            expIdTable = new SymbolsTable(expIdModel);

            // Seven columns matching ExpIdTableModel: symbol, name, exchange, then the four
            // identifier types.
            TableColumnModel colsModel = expIdTable.getColumnModel();
            colsModel.getColumn(0).setPreferredWidth(80);
            colsModel.getColumn(1).setPreferredWidth(80);
            colsModel.getColumn(2).setPreferredWidth(50);
            colsModel.getColumn(3).setPreferredWidth(50);
            colsModel.getColumn(4).setPreferredWidth(50);
            colsModel.getColumn(5).setPreferredWidth(50);
            colsModel.getColumn(6).setPreferredWidth(50);

            final LCScrollPane expIdScroll = new LCScrollPane(expIdTable);
            expIdScroll.getViewport().setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));

            // criteria on top, results below
            final JPanel expIdPanel = new LCPanel(new BorderLayout());
            expIdPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
            expIdPanel.add(searchPanel, BorderLayout.NORTH);
            expIdPanel.add(expIdScroll, BorderLayout.CENTER);

            final LCTabbedPane pane = new LCTabbedPane();
            pane.addTab(languageManager.getText("common.general"), null, tabPanel);
            pane.addTab(languageManager.getText("comp.sl.expid"), null, expIdPanel);

            // Tab 0 maps to MODE_SEARCH and tab 1 to MODE_EXPIDSEARCH. Keeping activeTab in step
            // with the visible tab lets acceptSelection read the table the user sees.
            pane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    switch (pane.getSelectedIndex()) {
                        case 0: {
                            activeTab = MODE_SEARCH;
                            break;
                        }
                        case 1: {
                            activeTab = MODE_EXPIDSEARCH;
                            break;
                        }
                    }
                }
            });

            mainComponent = pane;

        } else {
            // no tabbing is involved
            mainComponent = tabPanel;
        }

        //--- setup button panel
        final JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));

        final FixedSizeButton okButton = new FixedSizeButton(languageManager.getCommonText("ok"), 60, 20);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                acceptSelection();
            }
        });
        buttonPanel.add(okButton);
        buttonPanel.add(createCancelButton());

        // reset both searches to their idle state
        finishSymbolSearch(true);

        // The exp id tab gets its idle state only when its controls were created.
        if (expIdSearchEnabled) {
            finishExpIdSearch(true);
        }

        final JComponent mainPanel = (JComponent) getContentPane();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        mainPanel.add(mainComponent, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // pack lays out the components first. fitExchangeTreeWidth reads the parent panel's size,
        // which is still zero before layout.
        pack();

        fitExchangeTreeWidth();
    }

    /**
     * Sizes the exchange tree button to its widest row, capped by the width of its parent panel
     */
    private void fitExchangeTreeWidth() {
        // Finds the widest tree row. JTree counts only visible rows, which is why the constructor
        // expands the tree before this runs.
        int paneWidth = 0;
        for (int i = 0; i < exchangeTree.getTree().getRowCount(); i++) {
            final Rectangle rowBounds = exchangeTree.getTree().getRowBounds(i);
            paneWidth = Math.max(paneWidth, rowBounds.width);
        }

        // Assumes the tree sits directly in a JPanel with a FlowLayout; the casts throw otherwise.
        JPanel toolbar = (JPanel) exchangeTree.getParent();
        // hgap on both sides
        int maxW = toolbar.getSize().width - toolbar.getInsets().left - toolbar.getInsets().right - 2 * ((FlowLayout) toolbar.getLayout()).getHgap() - 20;

        // Adds 4 pixels of padding to the widest row, then caps the result at the space left.
        // Example: a widest row of 180 in a 300-wide panel with no insets and an hgap of 5 gives
        // maxW 300-10-20=270, so the width becomes 184.
        paneWidth = Math.min(paneWidth + 4, maxW);
        exchangeTree.setPreferredSize(new Dimension(paneWidth,
                exchangeTree.getPreferredSize().height));
        exchangeTree.setSize(new Dimension(paneWidth,
                exchangeTree.getSize().height));
    }

    public String getHelpUrlPropertyName() {
        return "help.symbollookup";
    }

    /**
     * The OK button calls acceptSelection directly, so this hook does nothing.
     */
    @Override
    protected void onConfirm() {

    }

    public void dispose() {
        super.dispose();
    }

    public void showLookup(Component callerComponent,
                           String pattern,
                           int searchCombobox,
                           boolean selectMultipleSymbols,
                           boolean search) {
        showLookupInMode(callerComponent, pattern, selectMultipleSymbols, search, false);
    }

    /**
     * Shows the symbol lookup dialog.  If the same pattern is searched up as before, then the
     * dialog's result table is restored the way it is.  Otherwise the previous results are cleared.
     *
     * @param callerComponent Component that called the dialog -- this is the one that will receive the search result
     * @param pattern         searched pattern -- it should have the correct syntax supported by the backend system
     * @param selectMultipleSymbols whether it is possible to select multiple symbols from
     *                        the search result
     * @param modal           specifies whether this dialog is blocking or not -- note that only one instance
     *                        of this dialog can exist no matter if it is modal or not
     * @param search          specifies whether the dialog should run the search or not
     */

    public void showLookupInMode(final Component callerComponent,
                                 final String pattern,
                                 final boolean selectMultipleSymbols,
                                 final boolean modal,
                                 final boolean search) {
        // Modality is set before setVisible because a modal dialog's setVisible does not return
        // until the dialog is hidden.
        setModal(modal);

        this.callerComponent = callerComponent;

        multiSelect = selectMultipleSymbols;

        // Reopening with the same pattern keeps the table rows and page position. A different
        // pattern clears both before the new pattern is shown.
        String oldPattern = searchField.getText();

        // a different pattern invalidates the previous results
        if (!oldPattern.equals(pattern)) {
            // flush the old data - start search from scratch at first page
            resetPaging();

            symbolsModel.setValues(null);
        }

        searchField.setText(pattern);

        // center the dialog on the workspace window
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(callerComponent));

        setVisible(true);

        // Focus and text selection are deferred until the window is shown, so typing replaces the
        // whole pattern.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                searchField.requestFocus();
                searchField.selectAll();
            }
        });

        if (search) {
            // run the search after the dialog has been shown
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    startSymbolSearch(true);
                }
            });
        }
    }

    /**
     * Fixed preferred size of 600 by 400, so pack gives the same initial size whatever the
     * contents.
     */
    public Dimension getPreferredSize() {
        return new Dimension(600, 400);
    }

    /**
     * Builds the query string that is posted. The server base always ends in one slash before
     * search?. For MODE_SEARCH, type is the combo index in label order (symbol, name, cusip), and
     * the four text values are URL-encoded and empty when their filter is unchecked. total and
     * offset carry the paging state. For MODE_EXPIDSEARCH the pattern is upper-cased and id is the
     * ExpIdType id. Both modes end with the account parameters from LiveChartState.
     */
    private String buildSearchUrl(int mode) {
        final LiveChartState lcState = LiveChartState.getInstance();
        String webServer = lcState.getParameter("PARAM_WEB_SERVER").trim();
        if (!webServer.endsWith("/")) {
            webServer += "/";
        }

        String result = webServer + "search?";

        switch (mode) {
            case MODE_SEARCH: {
                // normal search
                String exCodeFilter = "";
                String exName = "";

                if (exchangeCheckBox.isSelected()) {
                    Object value;

                    // Only an ESExchange value yields a filter. Any other node leaves both
                    // exchange parameters empty even when the box is checked.
                    if ((value = exchangeTree.getValue()) instanceof ESExchangeManager.ESExchange) {
                        exCodeFilter = ((ESExchangeManager.ESExchange) value).getCodeList();
                        exName = ((ESExchangeManager.ESExchange) value).getNameValue();
                    }
                }

                String itypeCode = "";
                if (instrumentCheckBox.isSelected()) {
                    Object value;

                    if ((value = instrumentTypeBox.getSelectedItem()) instanceof ESInstrumentType) {
                        itypeCode = ((ESInstrumentType) value).getCode();
                    }
                }

                result += "type=" + searchTypeBox.getSelectedIndex() +
                        "&search=" + CommonUtils.urlEncode(searchField.getText()) +
                        "&excodes=" + CommonUtils.urlEncode(exCodeFilter) +
                        "&exchange=" + CommonUtils.urlEncode(exName) +
                        "&instrument=" + CommonUtils.urlEncode(itypeCode) +
                        "&total=" + totalCount +
                        "&offset=" + pageOffset;
                break;
            }
            case MODE_EXPIDSEARCH: {
                // exp id search
                result += "expid=true" +
                        "&id=" + ((ExpIdType) expIdTypeBox.getSelectedItem()).id +
                        "&search=" + CommonUtils.urlEncode(expIdField.getText().toUpperCase());
                break;
            }
        }

        result += "&u=" + CommonUtils.urlEncode(lcState.getParameter("PARAM_USERNAME")) +
                "&p=" + CommonUtils.urlEncode(lcState.getParameter("PARAM_PASSWORD")) +
                "&username=" + CommonUtils.urlEncode(lcState.getParameter("PARAM_USERNAME")) +
                "&key=" + CommonUtils.urlEncode(lcState.getParameter("PARAM_PASSWORD")) +
                "&cbid=" + CommonUtils.stringOrDefault(lcState.getParameter("PARAM_COBRAND_ID"), "");

        return result;
    }

    /**
     * newSearch resets paging to the first page. Page navigation passes false, so pageOffset
     * survives and totalCount is sent back to the server.
     */
    private void startSymbolSearch(boolean newSearch) {
        if (newSearch) {
            resetPaging();
        }

        // All paging and selection buttons stay off while a request is outstanding, so no second
        // page request can start from stale counts.
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        selectAllButton.setEnabled(false);
        unselectAllButton.setEnabled(false);

        // Each call takes a fresh id. A worker whose id is no longer active drops its reply, so
        // only the latest search fills the table.
        activeRequestId = requestCounter++;
        final int requestId = activeRequestId;

        // The URL is built on the calling thread, so the criteria are captured at the moment the
        // search starts.
        final String url = buildSearchUrl(MODE_SEARCH);

        searchThread = new Thread(new Runnable() {
            public void run() {
                // Clears the table and shows the searching label before the request is sent.
                prepareSymbolsSearch();

                try {
                    final StringBuffer data = new StringBuffer(String.join("\n", CommonUtils.postForLines(url)));

                    // Thread.interrupted also clears the flag, so each check consumes the
                    // interruption.
                    if (Thread.interrupted()) { // interrupted by STOP button
                        finishSymbolSearch(true);
                        return;
                    }

                    if (activeRequestId != requestId) {
                        return;
                    }

                    final String result = data.toString();

                    // A reply starting with #ERROR: carries a message after those seven
                    // characters, and that message ends up in the error dialog.
                    if (result.startsWith("#ERROR:")) {
                        // got an error from the server
                        throw new RuntimeException(result.substring(7));
                    }

                    // parse the answer: total\ndata-line-1\ndata-line-2\n...

                    final String[] rows = CommonUtils.split(result, "\n");

                    if (rows.length == 0) {
                        throw new RuntimeException("Unexepected symbol lookup response!");
                    }

                    try {
                        totalCount = Integer.parseInt(rows[0].trim());

                    } catch (NumberFormatException ex) {
                        throw new RuntimeException("Unexepected symbol lookup response!");
                    }

                    pageRowCount = rows.length - 1;

                    String[][] values = new String[pageRowCount][];

                    for (int i = 0; i < pageRowCount; i++) {
                        if (Thread.interrupted()) {
                            finishSymbolSearch(true);
                            return;
                        }

                        // Commas and newlines inside a value arrive as ###COMMA### and ###NL###.
                        // Splitting on commas before unescaping keeps the columns apart, so
                        // Foo###COMMA### Bar becomes the single value Foo, Bar.
                        String[] cols = CommonUtils.split(rows[i + 1].trim(), ",");
                        values[i] = new String[cols.length];

                        for (int j = 0; j < cols.length; j++) {
                            // unescape new lines and commas
                            String unescapedArg = cols[j];
                            unescapedArg = unescapedArg.replaceAll("###NL###", "\n");
                            unescapedArg = unescapedArg.replaceAll("###COMMA###", ",");

                            values[i][j] = unescapedArg;
                        }
                    }

                    symbolsModel.setValues(values);

                } catch (Exception ex) {
                    // Any failure, including an unparsable total, is logged and shown in an error
                    // dialog. The worker still goes on to finishSymbolSearch(false).
                    Debug.logUnwrapped(ex);

                    GuiUtil.showErrorDialog(SymbolLookupDialog.this, languageManager.getText("comp.sl.srcherr") + " " + ex.getMessage());
                }

                // false keeps the parsed page and paging counts, so the label and buttons reflect
                // them.
                finishSymbolSearch(false);
            }
        });

        searchThread.start();
    }

    /**
     * Runs at construction, on Stop, on interruption and after each worker finishes. resetResults
     * also zeroes paging and empties the table.
     */
    private void finishSymbolSearch(boolean resetResults) {
        activeRequestId = -1;

        if (resetResults) {
            resetPaging();

            MyTableModel model = symbolsModel;
            model.setValues(null);
        }

        // put the table back in place of the searching label
        Container parent = symbolsPlaceholderLabel.getParent();
        if (parent != null) {
            parent.remove(symbolsPlaceholderLabel);
            parent.add(symbolsTable);
        }

        // The label shows the first row, the last row and the total. Example: offset 100 with 37
        // rows and a total of 137 gives 101, 137, 137. With no rows the first value is 0 instead
        // of offset+1.
        symbolCountLabel.setText(languageManager.format3("comp.sl.symcntlabtmpl",
                pageOffset + pageRowCount == 0 ? 0 : pageOffset + 1,
                pageOffset + pageRowCount,
                totalCount));

        selectAllButton.setEnabled(totalCount > 0);
        unselectAllButton.setEnabled(totalCount > 0);
        // Next is on only when another page exists. Offset 100 with a total of 137 gives 200 <
        // 137, which is false. Offset 0 gives 100 < 137, which is true.
        previousButton.setEnabled(pageOffset > 0);
        nextButton.setEnabled(pageOffset + PAGE_SIZE < totalCount);

        searchButton.setEnabled(true);
        stopButton.setEnabled(false);
    }

    /**
     * Exp id counterpart of finishSymbolSearch, with no paging to update.
     */
    private void finishExpIdSearch(boolean resetResults) {
        activeExpIdRequestId = -1;

        if (resetResults) {
            MyTableModel model = expIdModel;
            model.setValues(null);
        }

        // put the table back in place of the searching label
        Container parent = expIdPlaceholderLabel.getParent();
        if (parent != null) {
            parent.remove(expIdPlaceholderLabel);
            parent.add(expIdTable);
        }

        expIdSearchButton.setEnabled(true);
        expIdStopButton.setEnabled(false);
    }

    /**
     * Restores the search criteria rendered in the dialog filtering components
     *
     * @param type       type of the search criteria
     * @param exchange   exchange of the search criteria
     * @param instrument instrument of the search criteria
     */
    public void restoreSearchCriteria(String type, String exchange, String instrument) {

        // Type is saved as a language key, so it is selected by its translated text.
        if (!CommonUtils.isEmpty(type)) {
            searchTypeBox.setSelectedItem(languageManager.getText(type.trim()));
        }

        final DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) exchangeTree.getTree().getModel().getRoot();

        // find node in exchange tree
        DefaultMutableTreeNode node = null;
        String exCode = null;
        String exName = null;

        if (!CommonUtils.isEmpty(exchange)) {
            exchange = exchange.trim();

            // A value containing | is taken as code|name and matched within the groups, so X|Y
            // gives code X and name Y. A plain value is matched through findExchangeNode.
            if (exchange.contains("|")) {
                String[] value = CommonUtils.split(exchange, "|");
                exCode = value[0].trim();
                exName = value[1].trim();

                ESExchangeManager.getInstance();
                node = ESExchangeManager.findExchangeNodeInGroup(rootNode, exCode, exName);
            } else {
                node = ESExchangeManager.getInstance().findExchangeNode(rootNode, exchange);
            }
        }

        // An unmatched or missing exchange still selects the first leaf, so the tree shows a
        // value, but it unchecks the filter.
        if (node != null) {
            exchangeTree.setActiveTreeNode(node);
            exchangeCheckBox.setSelected(true);
        } else {
            // select the first leaf
            exchangeTree.setActiveTreeNode(rootNode.getFirstLeaf());
            exchangeCheckBox.setSelected(false);
        }

        int index = -1;

        ESInstrumentType[] allInstrumentTypes = ESInstrumentType.getAll();

        // Instrument is matched against the trimmed type names; the first equal name wins.
        if (!CommonUtils.isEmpty(instrument)) {
            instrument = instrument.trim();

            for (int i = 0; i < allInstrumentTypes.length; i++) {
                if (instrument.equals(allInstrumentTypes[i].getName().trim())) {
                    index = i;
                    break;
                }
            }
        }

        if ((index >= 0) && (index < allInstrumentTypes.length)) {
            instrumentCheckBox.setSelected(true);
            instrumentTypeBox.setSelectedIndex(index);

        } else {
            instrumentCheckBox.setSelected(false);
            // -1 clears the combo selection together with the filter box.
            instrumentTypeBox.setSelectedIndex(-1);
        }
    }

    public String getAuditableName() {
        return "symlook";
    }

    /**
     * Runs on OK, on Enter in a table and on double-click; a hidden dialog ignores it. It reads
     * the table of the active tab and takes the symbol from the first column.
     */
    private void acceptSelection() {
        if (isVisible()) {
            final JTable activeTable = (activeTab == MODE_SEARCH) ? symbolsTable : expIdTable;

            int rows[] = activeTable.getSelectedRows();

            // With no caller or no selected rows, the dialog just closes.
            if (callerComponent != null && rows != null && rows.length > 0) {
                Object val;
                String tickers = "";

                // insert all selected symbols in the text field separated by commas
                if (multiSelect) {
                    // Empty symbol cells are left out of the joined list.
                    for (int i = 0; i < rows.length; i++) {
                        val = activeTable.getModel().getValueAt(rows[i], 0); // symbol is always at first column

                        if (!CommonUtils.isEmpty(val)) {
                            if (i > 0) {
                                tickers += ",";
                            }

                            tickers += val.toString();
                        }
                    }
                } else {
                    tickers = CommonUtils.stringOrDefault(activeTable.getModel().getValueAt(rows[0], 0), ""); // symbol is always at first column
                }

                // A caller can be a text component, a SymbolLookupListener or both. Each matching
                // kind receives the same string.
                if (callerComponent instanceof JTextComponent) {
                    ((JTextComponent) callerComponent).setText(tickers);
                }

                if (callerComponent instanceof SymbolLookupListener) {
                    ((SymbolLookupListener) callerComponent).setSymbols(tickers);
                }
            }

            setVisible(false);

            // Focus is returned to the caller after the hide completes, and any exception while
            // doing so is ignored.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        if (callerComponent != null) {
                            callerComponent.requestFocus();
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
        }
    }

    /**
     * Called for every new search, on a pattern change and when the results are reset.
     */
    private void resetPaging() {
        totalCount = 0;
        pageOffset = 0;
        pageRowCount = 0;
    }

    /**
     * Steps back one page, never below 0, and refetches without resetting the total. Example:
     * offset 100 goes to 0, and offset 50 also goes to 0.
     */
    private void showPreviousPage() {
        pageOffset = Math.max(pageOffset - PAGE_SIZE, 0);

        startSymbolSearch(false);
    }

    /**
     * Advances only when rows remain past the current page, which is the same rule that enables
     * the Next button.
     */
    private void showNextPage() {
        if (pageOffset + PAGE_SIZE < totalCount) {
            pageOffset += PAGE_SIZE;

            startSymbolSearch(false);
        }
    }

    /**
     * Same worker cycle as startSymbolSearch, but with no paging: every reply line is a result
     * row.
     */
    private void startExpIdSearch() {
        activeExpIdRequestId = expIdRequestCounter++;
        final int requestId = activeExpIdRequestId;

        final String url = buildSearchUrl(MODE_EXPIDSEARCH);

        expIdSearchThread = new Thread(new Runnable() {
            public void run() {
                prepareExpIdSearch();

                try {
                    final StringBuffer data = new StringBuffer(String.join("\n", CommonUtils.postForLines(url)));

                    if (Thread.interrupted()) { // interrupted by STOP button
                        finishExpIdSearch(true);
                        return;
                    }

                    // Drops the reply if a newer exp id search started in the meantime.
                    if (activeExpIdRequestId != requestId) {
                        return;
                    }

                    final String result = data.toString();

                    if (result.startsWith("#ERROR:")) {
                        // got an error from the server
                        throw new RuntimeException(result.substring(7));
                    }

                    // split rows
                    String[] rows = CommonUtils.split(result, "\n");

                    // one result per row, tab separated columns
                    String[][] values = new String[rows.length][];

                    for (int i = 0; i < rows.length; i++) {
                        if (Thread.interrupted()) {
                            finishExpIdSearch(true);
                            return;
                        }

                        // Columns are separated by tabs, unlike the comma format of the general
                        // search, and are stored without unescaping.
                        String[] cols = CommonUtils.splitWithDelimiters(rows[i].trim(), "\t", true, true);

                        values[i] = new String[cols.length];

                        for (int j = 0; j < cols.length; j++) {
                            values[i][j] = cols[j];
                        }
                    }

                    expIdModel.setValues(values);

                } catch (Exception ex) {
                    Debug.logUnwrapped(ex);

                    GuiUtil.showErrorDialog(SymbolLookupDialog.this, languageManager.getText("comp.sl.srcherr") + ex.getMessage());
                }

                finishExpIdSearch(false);
            }
        });

        expIdSearchThread.start();
    }

    /**
     * Runs on the worker thread at the start of each search. It pairs with finishSymbolSearch,
     * which swaps the table back.
     */
    private void prepareSymbolsSearch() {
        MyTableModel model = symbolsModel;
        model.setValues(null);

        // replace the table with the searching label
        Container parent = symbolsTable.getParent();
        // The null check skips the swap when the table has no parent, such as when it has already
        // been replaced by the label.
        if (parent != null) {
            parent.remove(symbolsTable);
            parent.add(symbolsPlaceholderLabel);
        }

        searchButton.setEnabled(false);
        stopButton.setEnabled(true);
    }

    private void prepareExpIdSearch() {
        MyTableModel model = expIdModel;
        model.setValues(null);

        // replace the table with the searching label
        Container parent = expIdTable.getParent();
        if (parent != null) {
            parent.remove(expIdTable);
            parent.add(expIdPlaceholderLabel);
        }

        expIdSearchButton.setEnabled(false);
        expIdStopButton.setEnabled(true);
    }

    // ==================== inner classes ====================

    abstract class MyTableModel extends DefaultTableModel {
        /**
         * Holds the header names passed in by the subclass; the column count follows their length.
         */
        private String[] columnNames = new String[0];
        /**
         * The row arrays are replaced whole by setValues; null means an empty table.
         */
        private String[][] rowValues;

        private MyTableModel(String[] columnNames) {
            this.columnNames = columnNames;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public int getRowCount() {
            return rowValues != null ? rowValues.length : 0;
        }

        public Object getValueAt(int row, int col) {
            // Short rows, missing rows and null cells all read as empty strings, so a reply row
            // with fewer columns than headers still renders.
            if (rowValues != null && rowValues.length > row && rowValues[row] != null && rowValues[row].length > col) {
                return CommonUtils.stringOrDefault(rowValues[row][col], "");

            } else {
                return "";
            }
        }

        /**
         * Replacing the array and firing a data change makes the table rebuild its rows; null
         * empties it.
         */
        public void setValues(String[][] values) {
            rowValues = values;

            fireTableDataChanged();
        }
    }

    final class SymbolsTableModel extends MyTableModel {
        private SymbolsTableModel() {
            super(languageManager.getCommonTexts(new String[]{"sym", "cusip", "type", "exchange", "name"}));
        }

        /**
         * After new data, the first cell is selected and the table is focused, so Enter accepts
         * the top row straight away.
         */
        public void setValues(String[][] values) {
            super.setValues(values);

            symbolsTable.changeSelection(0, 0, false, false);
            symbolsTable.requestFocus();
        }
    }

    /**
     * Header order is symbol, name and exchange, then the ISIN, CUSIP, SEDOL and WKN names from
     * ExpIdType.
     */
    final class ExpIdTableModel extends MyTableModel {
        private ExpIdTableModel() {
            super(new String[]{languageManager.getText("common.sym"),
                    languageManager.getText("common.name"),
                    languageManager.getText("common.exchange"),
                    ExpIdType.isin.displayName,
                    ExpIdType.cusip.displayName,
                    ExpIdType.sedol.displayName,
                    ExpIdType.wkn.displayName
            });
        }

        public void setValues(String[][] values) {
            super.setValues(values);

            expIdTable.changeSelection(0, 0, false, false);
            expIdTable.requestFocus();
        }
    }

    /**
     * Identifier types for the exp id tab. id is the value sent as the id parameter, and
     * displayName is what the combo box and table headers show through toString.
     */
    enum ExpIdType {
        isin("4", "ISIN"),
        cusip("5", "CUSIP"),
        sedol("6", "SEDOL"),
        wkn("7", "WKN");

        String id;
        String displayName;

        ExpIdType(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String toString() {
            return displayName;
        }

        /**
         * The order of entries here is the order shown in the type combo box.
         */
        static ExpIdType[] allTypes = new ExpIdType[]{
                isin,
                cusip,
                sedol,
                wkn
        };
    }

    /**
     * Symbol search table
     */
    final class SymbolsTable extends SymbolBasedDialogTable {
        /**
         * Enter accepts the selection. Escape clears a full selection and otherwise cancels the
         * dialog. In an empty table both counts are 0, so Escape clears the selection instead of
         * cancelling.
         */
        private SymbolsTable(TableModel model) {
            super(model);

            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent ke) {
                    int kcode = ke.getKeyCode();

                    if (kcode == KeyEvent.VK_ENTER) {
                        acceptSelection();

                    } else if (kcode == KeyEvent.VK_ESCAPE) {
                        if (getSelectedRowCount() == getRowCount()) {
                            clearSelection();
                        } else {
                            onCancel();
                        }
                    }
                }
            });

            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    // Only a double click with the left button accepts the selection.
                    if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                        acceptSelection();
                    }
                }
            });
        }

        /**
         * Empty override, so no appearance setup runs for these tables through this hook.
         */
        @Override
        protected void initAppearance() {
        }

        /**
         * The symbol is column 0 in both models, which is the column acceptSelection reads.
         */
        protected int getSymbolColumnIndex() {
            return 0;
        }
    }
}
