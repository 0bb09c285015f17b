/*
 * Shows a chart's data in a ChartDataTable inside its own frame, with incremental search, column
 * selection, printing and CSV export. The constructor wires everything together. A SearchPanel
 * subclass passes the query to the table and reads back the match count. A key listener opens the
 * search bar when the user types, and one mouse listener on both the table and its viewport builds
 * a context menu. A bottom button row repeats most menu actions. The menu, the buttons, the F3
 * keys and the search panel all go through findNext and findPrevious. On creation the window
 * registers with the pad container and as a table selection listener, and dispose undoes both.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCFileChooser;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.SearchPanel;
import com.lanvofen.livecharts.dialogs.ColumnSelectionDialog;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.ExtensionFileFilter;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

/**
 * Implements CellSelectionListener so the table can call onSelectionChanged, which keeps the
 * search panel's previous/next arrows in step with the current cell.
 */
public final class ChartDataTableWindow extends CommonFrame implements ChartDataTable.CellSelectionListener {
    private final static LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Kept for showNearChart, which centres this window on the window that holds the chart.
     */
    private ChartPanel chartPanel;
    private SearchPanel searchPanel;
    private ChartDataTable dataTable;
    /**
     * Toggled by the search panel's setVisible override, so it must be assigned before the
     * constructor's final searchPanel.setVisible(true) call reaches that override.
     */
    private FixedSizeButton findButton;

    public ChartDataTableWindow(final ChartPanel chartPanel) {
        this.chartPanel = chartPanel;

        Point location;
        location = GuiUtil.getCenteredLocation(this, GuiUtil.getMainComponent());
        // A null location falls back to (0, 0) instead of failing.
        setLocation(location == null ? 0 : location.x, location == null ? 0 : location.y);

        setStateIconInfo(ResourceManager.getStateIconInfo(LCPadType.chart.getType()));
        setIconImage(ResourceManager.chartPadImage);
        setTitle(languageManager.getText("comp.chart.cdt"));

        LCPadContainer padContainer;
        // Registration with the pad container is optional, and dispose removes the window again
        // only when a container exists, so these two calls must stay paired.
        if ((padContainer = LiveChartState.getInstance().getLcPadContainer()) != null) {
            padContainer.addSeparateWindow(this);
        }

        // Closing through the window frame disposes the window, which runs the cleanup in dispose;
        // the Close button only hides it.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });

        // The search logic is defined here because it needs dataTable; matchCount caches the last
        // highlight count so getNumberOfMatches does not recount.
        searchPanel = new SearchPanel(true) {
            private int matchCount = 0;

            @Override
            public void updateSearch() {
                // Guards against calls that arrive before dataTable is assigned further down the
                // constructor.
                if (dataTable == null) return;

                String searchValue = getSearchText();
                dataTable.setSearchValue(searchValue);

                dataTable.setHighlightAll(isHightlightAll());
                matchCount = dataTable.highlightMatches();

                // An empty query never counts as a failure: with "abc" and 0 matches the panel is
                // marked failed, but with "" and 0 matches it is not.
                boolean searchFail = (searchValue.length() > 0 && matchCount == 0);
                setSearchFail(searchFail);

                // Each arrow is enabled only if a match exists in that direction from the current
                // cell, and both are off after a failed search.
                searchPanel.setPrevEnabled(
                        !searchFail && dataTable.findNextMatchCell(false) != null
                        );
                searchPanel.setNextEnabled(
                        !searchFail && dataTable.findNextMatchCell(true) != null
                        );
            }

            @Override
            protected int getNumberOfMatches() {
                return matchCount;
            }

            @Override
            protected void findPrevious() {
                ChartDataTableWindow.this.findPrevious();
            }

            @Override
            protected void findNext() {
                ChartDataTableWindow.this.findNext();
            }

            // Passing null clears the table's search value once the bar is hidden.
            @Override
            protected void onHidden() {
                if (dataTable != null) {
                    dataTable.setSearchValue(null);
                }
            }

            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                // While the bar is shown it has its own arrows, so the Find button is disabled;
                // hiding the bar enables it again.
                findButton.setEnabled(!visible);
            }
        };
        searchPanel.setHightlightAll(true);
        // The width is 500 or the search panel's minimum width, whichever is larger, so the bar is
        // never clipped.
        setSize(Math.max(searchPanel.getMinimumWidth(), 500), 500);

        dataTable = new ChartDataTable( chartPanel );
        // Type-to-search: while the bar is hidden, a letter, digit, '+' or '-' pressed in the
        // table opens the bar seeded with that character. Ctrl or Alt combinations are ignored so
        // shortcuts pass through.
        dataTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                char keyChar = e.getKeyChar();
                if (!searchPanel.isVisible() && !e.isControlDown() && !e.isAltDown() &&
                        (keyChar == '+' || keyChar == '-' || Character.isLetterOrDigit(keyChar))
                        ) {
                    searchPanel.setVisible(true);
                    searchPanel.setSearchText(String.valueOf(keyChar));
                }
            }
        });
        // Removed again in dispose, so the table does not keep calling back into a disposed
        // window.
        dataTable.selectionListeners.add(this);

        setLayout(new BorderLayout());
        LCScrollPane scrollPane = new LCScrollPane(dataTable);
        final JViewport viewport = scrollPane.getViewport();
        viewport.setBackground(LCProperties.getInstance().getColor("DEFAULT_BGCOLOR"));

        // The same listener goes on the table and the viewport, so a right-click in the empty area
        // below the rows also opens the menu. The menu is rebuilt on each trigger so that the
        // items' enabled states match the current search bar.
        MouseAdapter mouseListener = new MouseAdapter() {
            private void showPopup(final MouseEvent e) {
                // Runs from both mouseReleased and mouseClicked and also accepts BUTTON3, because
                // the popup trigger is reported on different events on different platforms.
                if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                    LCPopupMenu popupMenu = new LCPopupMenu();

                    Command columnsCmd = new Command() {
                        @Override
                        public void execute() {
                            ColumnSelectionDialog dialog = new ColumnSelectionDialog(languageManager.getText("comp.chart.table.columns"),
                                    dataTable.getAllColumns(), dataTable.getVisibleColumns());

                            // The choice is applied only when the dialog returns a non-null
                            // selection. The search is then rerun so highlights and the match
                            // count reflect the new column set, and validate lays the window out
                            // again.
                            Collection selected = dialog.showAndGetSelection(dataTable);
                            if (selected != null) {
                                dataTable.setVisibleColumns(selected);
                                searchPanel.updateSearch();
                                validate();
                            }
                        }
                    };
                    popupMenu.addMenuItem(
                            languageManager.getCommonText("columns") + "...",
                            null, -1, columnsCmd
                            );

                    popupMenu.addSeparator();

                    Command searchCmd = new Command() {
                        @Override
                        public void execute() {
                            searchPanel.setVisible(true);
                        }
                    };
                    JMenuItem menuItem = popupMenu.addMenuItem(
                            languageManager.getCommonText("find").concat("..."),
                            null,  -1, searchCmd
                            );
                    // Ctrl+F is also handled directly by onKeyEvent, so the shortcut works without
                    // the menu.
                    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
                    // Find is greyed out while the bar is already open.
                    menuItem.setEnabled(!searchPanel.isVisible());

                    Command findNextCmd = new Command() {
                        public void execute() {
                            findNext();
                        }
                    };
                    menuItem = popupMenu.addMenuItem(
                            languageManager.getCommonText("findnext"),
                            null, -1, findNextCmd
                            );
                    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));

                    Command findPrevCmd = new Command() {
                        public void execute() {
                            findPrevious();
                        }
                    };
                    // menuItem still refers to the Find Next item here. It is enabled when the bar
                    // is hidden, where the action only opens the bar, or when a forward match
                    // exists.
                    menuItem.setEnabled(!searchPanel.isVisible() || searchPanel.isNextEnabled());
                    menuItem = popupMenu.addMenuItem(
                            languageManager.getCommonText("findprev"),
                            null, -1, findPrevCmd
                            );
                    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK));
                    // Same rule for Find Previous, using the backward arrow's state.
                    menuItem.setEnabled(!searchPanel.isVisible() || searchPanel.isPrevEnabled());

                    popupMenu.addSeparator();

                    Command printCmd = new Command() {
                        @Override
                        public void execute() {
                            PrintUtils.printTable(ChartDataTableWindow.this,
                                        dataTable, null, getTitle());
                        }
                    };
                    popupMenu.addNamedPrintItem(languageManager.getCommonText("print"), printCmd);

                    Command copyClpbdcmd = new Command() {
                        public void execute() {
                            dataTable.initAppearance();
                        }
                    };
                    popupMenu.addMenuItem(
                            languageManager.getCommonText("copyclipboard"),
                            null, -1, copyClpbdcmd
                            );

                    Command csvExportCmd = new Command() {
                        public void execute() {
                            LCFileChooser chooser = new LCFileChooser();
                            // The filter only narrows the chooser's list; the .csv suffix is
                            // enforced below.
                            chooser.setFileFilter(new ExtensionFileFilter(new String[]{"csv"}, "Comma-separated (CSV)"));
                            chooser.setMultiSelectionEnabled(false);
                            File file = null;
                            if (chooser.showSaveDialog(ChartDataTableWindow.this) == JFileChooser.APPROVE_OPTION) {
                                file = chooser.getSelectedFile();

                                // The suffix check ignores case: "data" becomes "data.csv", while
                                // "DATA.CSV" is kept as it is.
                                if (!file.getName().toLowerCase().endsWith(".csv")) {
                                    file = new File(file.getAbsolutePath() + ".csv");
                                }

                                if (file.exists()) {
                                    // An existing file is overwritten only after a Yes answer; any
                                    // other answer returns without writing.
                                    if (GuiUtil.showQuestionDialog(ChartDataTableWindow.this,
                                            languageManager.formatCommon("savefileexistquestion", new Object[]{file.getAbsolutePath()}), false)
                                            == JOptionPane.YES_OPTION) {
                                    } else {
                                        return;
                                    }
                                }
                            }

                            // file stays null when the chooser is cancelled, so nothing is
                            // written.
                            if (file != null) {
                                try {
                                    FileWriter out = new FileWriter(file);
                                    // The whole table is written as comma-delimited text in one
                                    // call.
                                    out.write(dataTable.toDelimitedText(','));
                                    out.flush();
                                    out.close();
                                    GuiUtil.showInfoDialog(ChartDataTableWindow.this,
                                            languageManager.formatCommon("csvexportsuccmsg",
                                                    new Object[]{file.getName()})
                                            );
                                } catch (IOException ex) {
                                    // An I/O failure is reported with the file name and the
                                    // exception message instead of being thrown out of the menu
                                    // action.
                                    GuiUtil.showErrorDialog(ChartDataTableWindow.this,
                                            languageManager.formatCommon("csvexporterrmsg",
                                                    new Object[]{file.getName(), ex.getMessage()})
                                            );
                                }
                            }
                        }
                    };
                    popupMenu.addMenuItem(
                            languageManager.getCommonText("csvexport"),
                            null, -1, csvExportCmd
                            );

                    // Coordinates are relative to the component that was clicked, which is either
                    // the table or the viewport.
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            public void mouseClicked(MouseEvent e) {
                showPopup(e);
            }
        };
        dataTable.addMouseListener(mouseListener);
        viewport.addMouseListener(mouseListener);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        // The search bar goes north, the scrolling table in the centre and the button row south.
        contentPane.add(searchPanel, BorderLayout.NORTH);
        contentPane.add(scrollPane, BorderLayout.CENTER);

        JPanel southPanel = new LCPanel(new BorderLayout(0, 0));
        // Action buttons flow from the left in the west panel, and Close is pushed to the right in
        // the centre panel.
        JPanel westPanel = new LCPanel(new FlowLayout(FlowLayout.LEFT, 3, 4));
        JPanel centerPanel = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));
        southPanel.add(westPanel, BorderLayout.WEST);
        southPanel.add(centerPanel, BorderLayout.CENTER);

        FixedSizeButton buttonColumns = new FixedSizeButton(languageManager.getCommonText("columns").concat("..."), -1, 20, 60, 20);
        buttonColumns.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ColumnSelectionDialog dialog = new ColumnSelectionDialog(languageManager.getText("comp.chart.table.columns"),
                        dataTable.getAllColumns(), dataTable.getVisibleColumns());

                // Same column dialog as the context menu: only a non-null result is applied,
                // followed by a search refresh and validate.
                Collection selected = dialog.showAndGetSelection(dataTable);
                if (selected != null) {
                    dataTable.setVisibleColumns(selected);
                    searchPanel.updateSearch();
                    validate();
                }
            }
        });

        // Because this button is disabled while the bar is visible, a click always reaches
        // findNext with the bar hidden, which only opens the bar.
        findButton = new FixedSizeButton(languageManager.getCommonText("find").concat("..."), -1, 20, 60, 20);
        findButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                findNext();
            }
        });

        FixedSizeButton printButton = new FixedSizeButton(languageManager.getCommonText("print"), -1, 20, 60, 20);
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PrintUtils.printTable(ChartDataTableWindow.this,
                        dataTable, null, getTitle());
            }
        });

        FixedSizeButton copyClpbdButton = new FixedSizeButton( languageManager.getCommonText("copyclipboard"), -1, 20, 60, 20);
        copyClpbdButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dataTable.initAppearance();
            }
        });

        FixedSizeButton csvExportButton = new FixedSizeButton(languageManager.getCommonText("csvexport"), -1, 20, 60, 20);
        // Same export flow as the context menu command: .csv suffix enforced, overwrite confirmed,
        // and the result reported in a dialog.
        csvExportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LCFileChooser chooser = new LCFileChooser();
                chooser.setFileFilter(new ExtensionFileFilter(new String[]{"csv"}, "Comma-separated (CSV)"));
                chooser.setMultiSelectionEnabled(false);
                File file = null;
                if (chooser.showSaveDialog(ChartDataTableWindow.this) == JFileChooser.APPROVE_OPTION) {
                    file = chooser.getSelectedFile();

                    if (!file.getName().toLowerCase().endsWith(".csv")) {
                        file = new File(file.getAbsolutePath() + ".csv");
                    }

                    if (file.exists()) {
                        if (GuiUtil.showQuestionDialog(ChartDataTableWindow.this,
                                languageManager.formatCommon("savefileexistquestion", new Object[]{file.getAbsolutePath()}), false)
                                == JOptionPane.YES_OPTION) {
                        } else {
                            return;
                        }
                    }
                }

                if (file != null) {
                    try {
                        FileWriter out = new FileWriter(file);
                        out.write(dataTable.toDelimitedText(','));
                        out.flush();
                        out.close();
                        GuiUtil.showInfoDialog(ChartDataTableWindow.this,
                                languageManager.formatCommon("csvexportsuccmsg",
                                        new Object[]{file.getName()})
                                );
                    } catch (IOException ex) {
                        GuiUtil.showErrorDialog(ChartDataTableWindow.this,
                                languageManager.formatCommon("csvexporterrmsg",
                                        new Object[]{file.getName(), ex.getMessage()})
                                );
                    }
                }
            }
        });

        westPanel.add(buttonColumns);
        westPanel.add(findButton);
        westPanel.add(printButton);
        westPanel.add(copyClpbdButton);
        westPanel.add(csvExportButton);

        // Close only hides the window so it can be shown again; disposal happens through
        // windowClosing.
        JButton buttonOk = createOkButton();
        buttonOk.setText( languageManager.getCommonText("close"));
        buttonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        centerPanel.add(buttonOk);

        contentPane.add(southPanel, BorderLayout.SOUTH);

        // Showing the bar last also leaves findButton disabled from the start.
        searchPanel.setVisible(true);
    }

    /**
     * With the bar hidden, the first call only opens it; later calls move the selection to the
     * previous match.
     */
    private void findPrevious() {
        if (!searchPanel.isVisible()) {
            searchPanel.setVisible(true);
            return;
        }
        dataTable.moveToNextMatch(false);
    }

    /**
     * Same two-step behaviour as findPrevious, moving forward instead.
     */
    private void findNext() {
        if (!searchPanel.isVisible()) {
            searchPanel.setVisible(true);
            return;
        }
        dataTable.moveToNextMatch(true);
    }

    @Override
    public void dispose() {
        // Undoes the constructor's registrations before the frame's own disposal.
        dataTable.selectionListeners.remove(this);

        LCPadContainer padContainer;
        if ((padContainer = LiveChartState.getInstance().getLcPadContainer()) != null) {
            padContainer.removeSeparateWindow(this);
        }

        super.dispose();
    }

    @Override
    protected void onConfirm() {
        // When the search bar is shown, confirming moves focus back to the table; otherwise it
        // does nothing.
        if (searchPanel.isVisible()) dataTable.requestFocus();
    }

    @Override
    protected void onCancel() {
        // Cancel works in two steps: the first hides the search bar and the second hides the
        // window. The null check covers a call before searchPanel is assigned.
        if (searchPanel != null && searchPanel.isVisible()) {
            searchPanel.setVisible(false);
        } else {
            setVisible(false);
        }
    }

    @Override
    protected boolean onKeyEvent(KeyEvent e) {
        // Only KEY_PRESSED is handled. F3 without Ctrl or Alt searches forward and Shift+F3
        // backward, Ctrl+F opens the bar, and every other key returns false so the caller can
        // handle it.
        boolean consumed = false;
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            int keyCode = e.getKeyCode();
            switch (keyCode) {
                case KeyEvent.VK_F3:
                    if (!e.isControlDown() && !e.isAltDown()) {
                        if (e.isShiftDown()) findPrevious();
                        else findNext();
                        consumed = true;
                    }
                    break;
                case KeyEvent.VK_F:
                    if (e.isControlDown()) {
                        searchPanel.setVisible(true);
                        consumed = true;
                    }
                    break;
            }
        }
        return consumed;
    }

    public void showNearChart() {
        // The window is centred on the ancestor window that currently shows the chart panel, then
        // made visible.
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(chartPanel.getRealPanel()));
        this.setVisible(true);
    }

    /**
     * Called by the table when its selection moves. Only the arrows are recomputed from the new
     * cell; the match count and highlights stay as they are.
     */
    public void onSelectionChanged() {
        searchPanel.setPrevEnabled(dataTable.findNextMatchCell(false) != null);
        searchPanel.setNextEnabled(dataTable.findNextMatchCell(true) != null);
    }
}
