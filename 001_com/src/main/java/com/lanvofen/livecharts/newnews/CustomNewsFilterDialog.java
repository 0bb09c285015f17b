/*
 * Builds a dialog that edits a CustomNewsFilterInfo: service and category, one of four exclusive
 * selection modes (category tree, topic, industry or region), keyword, symbols, headline count and
 * an optional time range. The constructor lays out the controls in initGUI and loads them from the
 * filter with setControlsFromFilter. updateControlStates then enables only the controls that match
 * the chosen radio button and the time-range checkbox. On confirm, onConfirm writes the control
 * values back into the same filter object through setFilterValues, and showDialog reports whether
 * that happened. Save and Delete store and remove named copies of the current settings through
 * NewsUtils, and picking a saved name reloads the controls from it.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsServerInfoObserver;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.DateTimeParser;
import com.lanvofen.livecharts.common.EditableComboBox;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCDateTextField;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteInfo;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * This class provides a user interface to define the custom news filter
 */

public final class CustomNewsFilterDialog extends CommonDialog implements NewsServerInfoObserver {
    /**
     * Shared by every instance. showDialog refills it from the symbol drop-down after the dialog
     * is shown, and initGUI copies it into each new dialog's drop-down, so symbols used in one
     * dialog are offered in the next. It holds distinct, non-empty symbol strings, with the
     * selected symbol first.
     */
    private static List symbolNames;  // list of symbol names (previously and/ or currently chosen symbols)

    /**
     * The filter this dialog edits. It supplies the starting control values and receives the new
     * ones in onConfirm, so the caller finds the result in its own object when showDialog returns
     * true.
     */
    private CustomNewsFilterInfo filterInfo;
    /**
     * Its current value is the name that the Save and Delete buttons act on, and picking an entry
     * loads that saved filter into the controls.
     */
    private EditableComboBox savedSearchCombo;
    /**
     * The four radio buttons share one ButtonGroup, so only one is selected at a time.
     * setFilterValues turns that choice into selection type 0 (category), 1 (topic), 2 (industry)
     * or 3 (region).
     */
    private LCRadioButton categoryRadio;
    private LCRadioButton topicRadio;
    private LCRadioButton industryRadio;
    private LCRadioButton regionRadio;

    // For category selection
    private NewsServiceAndCategoryControl serviceControl = null;
    /**
     * Panel holding the category tree field and its button. updateControlStates enables it only
     * while the category radio button is selected.
     */
    private JPanel categoryTreePanel;

    // For Topic selection
    private LCComboBox topicCombo = null;

    // For industry selection
    private LCComboBox industryCombo = null;

    // For region selection
    private LCComboBox regionCombo = null;

    // For keyword selection
    private LCTextField keywordField;

    // For symbol selection
    private SymbolChooser symbolChooser;

    // FSN field (not added to the layout)
    private LCTextField fsnField;

    // headline count field
    private LCSpinner headlineCountSpinner;

    // Time range checkbox
    private LCCheckBox timeRangeCheckBox;

    // From date field
    private LCDateTextField fromDateField;

    // From hour spinner
    private LCSpinner fromHourSpinner;

    // From minute spinner
    private LCSpinner fromMinuteSpinner;

    // To date field
    private LCDateTextField toDateField;

    // To hour spinner
    private LCSpinner toHourSpinner;

    // To minute spinner
    private LCSpinner toMinuteSpinner;

    // Indicates whether the user pressed OK or Cancel
    private boolean confirmed;

    static {
        // Init values
        symbolNames = new ArrayList();
    }

    /**
     * Constructor
     * @param filterInfo the news filter info object containing fields that can
     * be retrieved from the server
     */
    public CustomNewsFilterDialog(CustomNewsFilterInfo filterInfo) {
        // Defaults to showing the headline-count spinner and hiding the time-range rows. Hidden
        // controls are still created, still loaded and still read by setFilterValues.
        this(filterInfo, true, false);
    }

    /**
     * Constructor
     * @param filterInfo            the news filter info object containing fields that can
     *                              be retrieved from the server
     * @param headlineLimitVisible  set to true to include control for setting the headline
     *                              limit
     * @param timeRangeVisible      set to true to include control for setting the time range
     *                              fields
     */
    public CustomNewsFilterDialog(CustomNewsFilterInfo filterInfo, boolean headlineLimitVisible, boolean timeRangeVisible) {
        // initGUI reads this.filterInfo to build the headline spinner and the time-range checkbox,
        // so the field has to be assigned before initGUI is called.
        super(languageManager.getString("comp.newsnews.cnfdtitle"));

        // Init
        this.confirmed = false;

        // Assign
        this.filterInfo = filterInfo;

        // Init GUI
        initGUI(headlineLimitVisible, timeRangeVisible);
    }

    /**
     * Overridden to handle OK button press
     */
    @Override
    protected final void onConfirm() {
        // setFilterValues does all its parsing and casting before its single setValues call. If it
        // throws, the filter is left unchanged, confirmed stays false and the dialog stays open so
        // the user can correct the input.
        try {
            // Set values
            setFilterValues(filterInfo);

            // Init
            confirmed = true;

            // Hide
            setVisible(false);
        }
        catch (Exception e) {
            // Notify
            GuiUtil.showErrorDialog(this, e.getMessage());
        }
    }

    /**
     * Method to show the dialog centered on the main application window
     * @param comp not used
     * @return true if the dialog was confirmed and false otherwise
     */
    public final boolean showDialog(Component comp) {
        // Set location
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(GuiUtil.getMainComponent()));

        // Show
        setVisible(true);

        // Update symbol chooser's symbol names
        LCComboBox symbolDropDown = symbolChooser.getSymbolDropDown();
        // Runs after setVisible(true) returns. The list is rebuilt from scratch so that it mirrors
        // the drop-down as it now stands, whether the user confirmed or cancelled.
        symbolNames.clear();

        // Check current symbol
        Object selectedItem = symbolDropDown.getSelectedItem();
        // A selected item that is not a SymbolAutocompleteInfo, such as plain typed text, is
        // treated as no selection and is not recorded here.
        SymbolAutocompleteInfo autoCompleteInfo = (selectedItem instanceof SymbolAutocompleteInfo ? (SymbolAutocompleteInfo) selectedItem : null);
        String symbol = (autoCompleteInfo != null ? autoCompleteInfo.getSymbol() : null);
        if (!CommonUtils.isEmpty((Object) symbol)) {
            // Add to list
            symbolNames.add(symbol);
        }

        // Check previous symbols
        for (int i = 0; i < symbolDropDown.getItemCount(); i++) {
            // Get symbol
            autoCompleteInfo = (SymbolAutocompleteInfo) symbolDropDown.getItemAt(i);
            // Items are taken in drop-down order, and the contains check skips the selection added
            // above as well as repeats. For example, items A, B, A with B selected give the list
            // B, A.
            symbol = (autoCompleteInfo != null ? autoCompleteInfo.getSymbol() : null);

            // Add only if not zero length and not in list
            if (!CommonUtils.isEmpty((Object) symbol) && !symbolNames.contains(symbol)) {
                // Add
                symbolNames.add(symbol);
            }
        }

        // Becomes true once onConfirm has stored the values. A Cancel does not set it.
        return confirmed;
    }

    /**
     * Method to initialize and layout the GUI
     */
    private void initGUI(boolean headlineLimitVisible, boolean timeRangeVisible) {
        // Add listener to perform refresh when fields are changed (radio buttons and checkboxes)
        ActionListener refreshListener = new ActionListener() {
            // Shared by the four radio buttons and the time-range checkbox, so any change to them
            // re-runs updateControlStates and re-enables the matching controls.
            public final void actionPerformed(ActionEvent evt) {
                updateControlStates();
            }
        };

        // Layout controls with a GridPanel
        GridPanel searchPanel = new GridPanel();
        // The titled panels added next are addressed by the names "save" and "criteria" in every
        // later addComponentRowAligned call, so those names must match.
        searchPanel.setBorder(new EmptyBorder(2, 2, 2, 2));

        // Panel for user template UI (row 0)
        searchPanel.addTitledPanel("save", languageManager.getString("comp.newsnews.savsearch"), 0, 0, 1, 1);

        // Panel for search criteria (row 1)
        searchPanel.addTitledPanel("criteria", languageManager.getString("comp.newsnews.srchcrit"), 0, 1, 1, 1);

        // Add save search control (to first panel)
        savedSearchCombo = new EditableComboBox(30, false, false) {
            @Override
            protected final void onEntrySelected(Object item) {
                // Update fields (if any filter is selected)
                NamedCustomNewsFilterInfo filterInfo;
                // Loads the controls only for a name found among the saved filters. An empty
                // entry, or a name typed but never saved, leaves the controls unchanged.
                if (!CommonUtils.isEmpty(item) && (filterInfo = NewsUtils.getNamedFilter(item.toString())) != null) {
                    // Set values
                    setControlsFromFilter(filterInfo);
                }
            }
        };
        // Lists the saved names. The empty selection set next means Save does nothing until the
        // user types or picks a name.
        savedSearchCombo.setItems(NewsUtils.getNamedCustomNewsNames());
        savedSearchCombo.setSelectedItem("");

        // Save control button
        SmallButton saveButton = new SmallButton(languageManager.getString("common.save"));
        saveButton.setToolTipText(languageManager.getString("comp.newsnews.scscwssn"));
        saveButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                Object selectedValue;
                // A blank name is ignored, and the names of predefined filters cannot be reused.
                // An existing saved name is overwritten only after the user answers yes.
                if (!CommonUtils.isEmpty(selectedValue = savedSearchCombo.getValue())) {
                    String savedName = selectedValue.toString();
                    if (NewsUtils.hasPredefinedFilter(savedName)) {
                        // Notify
                        GuiUtil.showErrorDialog(CustomNewsFilterDialog.this,
                                                languageManager.getFormattedString("comp.newsnews.predefex", new Object[]{savedName}));
                    }
                    else if (!NewsUtils.hasNamedFilter(savedName) ||
                            GuiUtil.showQuestionDialog(CustomNewsFilterDialog.this,
                                                       languageManager.getFormattedString("comp.newsnews.overwritetmpl", new Object[]{savedName}),
                                                       false) == JOptionPane.YES_OPTION) {
                        // Create filter info item
                        NamedCustomNewsFilterInfo filterInfo = new NamedCustomNewsFilterInfo(savedName.toString());

                        // The values go into a new named object, not into this.filterInfo, so
                        // saving leaves the dialog's own filter untouched. If parsing fails,
                        // nothing is stored or added to the drop-down.
                        try {
                            // Set values
                            setFilterValues(filterInfo);

                            // Add filter
                            NewsUtils.addNamedFilter(filterInfo);

                            // Add to dropdown filter
                            savedSearchCombo.addEntry(savedName);

                            // Notify
                            GuiUtil.showInfoDialog(CustomNewsFilterDialog.this,
                                                   languageManager.getFormattedString("comp.newsnews.srchsavedtmpl", new Object[]{savedName}));
                        }
                        catch (Exception ex) {
                            // Notify
                            GuiUtil.showErrorDialog(CustomNewsFilterDialog.this, ex.getMessage());
                        }
                    }
                }
            }
        });

        // Delete button
        SmallButton delButton = new SmallButton(languageManager.getCommonString("delete"));
        delButton.setToolTipText(languageManager.getString("comp.newsnews.dsscrit"));
        delButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                Object selectedTemplate;
                // Deletion needs a non-empty name and a yes answer to the warning question.
                if (!CommonUtils.isEmpty(selectedTemplate = savedSearchCombo.getValue()) &&
                    GuiUtil.showQuestionDialog(CustomNewsFilterDialog.this,
                                               languageManager.getFormattedString("comp.newsnews.delsrchtmpl", selectedTemplate),
                                               false,
                                               ResourceManager.warningStateIcon.getIcon()) == JOptionPane.YES_OPTION) {
                    // Remove
                    NewsUtils.removeNamedFilter(selectedTemplate.toString());

                    // Remove entry from dropdown and select the empty entry
                    savedSearchCombo.removeEntry(selectedTemplate);
                    // Selecting the empty entry loads no filter, because onEntrySelected ignores
                    // empty items, so the controls keep the values of the deleted search.
                    savedSearchCombo.setSelectedItem("");

                    // Display message
                    GuiUtil.showInfoDialog(CustomNewsFilterDialog.this,
                                           languageManager.getFormattedString("comp.newsnews.srchdeltmpl", selectedTemplate));
                }
            }
        });

        // Create selection type radio buttons
        categoryRadio = new LCRadioButton(languageManager.getString("common.category").concat(":"), true);
        // Only the category button starts selected. setControlsFromFilter later selects the button
        // that matches the filter's selection type.
        topicRadio = new LCRadioButton(languageManager.getString("common.topic").concat(":"), false);
        industryRadio = new LCRadioButton(languageManager.getString("common.industry").concat(":"), false);
        regionRadio = new LCRadioButton(languageManager.getString("common.region").concat(":"), false);

        // Group them into a button group
        ButtonGroup selectionGroup = new ButtonGroup();
        // The group keeps the buttons exclusive. setFilterValues relies on this when it tests them
        // in the order topic, industry, region, and then falls back to category.
        selectionGroup.add(categoryRadio);
        selectionGroup.add(topicRadio);
        selectionGroup.add(industryRadio);
        selectionGroup.add(regionRadio);

        // Add listeners to each
        categoryRadio.addActionListener(refreshListener);
        topicRadio.addActionListener(refreshListener);
        industryRadio.addActionListener(refreshListener);
        regionRadio.addActionListener(refreshListener);

        // Create service and category controls
        serviceControl = new NewsServiceAndCategoryControl(275);
        // The tree field's panel is kept in a field so updateControlStates can enable or disable
        // it together with the category radio button.
        categoryTreePanel = serviceControl.getNewsCategoryTreeTextField().getPanelWithFieldAndButton();

        // Create topic combobox
        topicCombo = new LCComboBox(NewsUtils.getTopics());
        topicCombo.setMaximumRowCount(15);
        // Selecting index 0 gives setFilterValues an item to cast. On an empty topic list,
        // JComboBox.setSelectedIndex(0) throws IllegalArgumentException.
        topicCombo.setSelectedIndex(0);

        // Create industry combobox
        industryCombo = new LCComboBox(NewsUtils.getCategories("indust"));
        industryCombo.setMaximumRowCount(15);
        // Same as the topic combo: the first industry is preselected so that a category is always
        // available to setFilterValues.
        industryCombo.setSelectedIndex(0);

        // Create region combobox
        regionCombo = new LCComboBox(NewsUtils.getCategories("reg"));
        regionCombo.setMaximumRowCount(15);
        // Same as the other combos: the first region is preselected.
        regionCombo.setSelectedIndex(0);

        // Create keyword text field
        keywordField = new LCTextField(35);

        // Initialize symbol chooser
        symbolChooser = new SymbolChooser(38) {
            // The selection callback is left empty. Symbols are read from the drop-down's editor
            // text when the filter is built.
            @Override
            public final void onSymbolSelected(String symbol, boolean confirmed) {

            }
        };
        // Seeds the drop-down with the symbols recorded by the most recent showDialog call on any
        // instance.
        symbolChooser.getSymbolDropDown().addItems(symbolNames.toArray(new String[symbolNames.size()]));
        symbolChooser.setLookupMultiselect(true);
        symbolChooser.setSearchDialogModal(true);

        // Create FSN text field
        fsnField = new LCTextField(10);

        // Create headline count spinner
        SpinnerNumberModel headlineCountModel = new SpinnerNumberModel((int) this.filterInfo.getHeadlineCount(),
                                                                       1, (int) NewsTableModel.defaultNewsCount, 1);
        // The SpinnerNumberModel constructor throws IllegalArgumentException unless the filter's
        // headline count lies between 1 and NewsTableModel.defaultNewsCount.
        headlineCountSpinner = new LCSpinner(headlineCountModel);

        // Time range checkbox
        timeRangeCheckBox = new LCCheckBox(languageManager.getString("comp.newsnews.filtdtr"), filterInfo.useTimeRange);
        // Starts from the filter's flag. The listener enables or disables the date and time
        // controls when the box is toggled.
        timeRangeCheckBox.addActionListener(refreshListener);

        // Create from date controls
        fromDateField = new LCDateTextField("", "MM/dd/yy");

        // Hours run from 0 to 23 and minutes from 0 to 59. The starting 0 values are replaced by
        // setControlsFromFilter.
        SpinnerNumberModel fromHourModel = new SpinnerNumberModel(0, 0, 23, 1);
        fromHourSpinner = new LCSpinner(fromHourModel);

        SpinnerNumberModel fromMinuteModel = new SpinnerNumberModel(0, 0, 59, 1);
        fromMinuteSpinner = new LCSpinner(fromMinuteModel);

        // Create to date controls
        toDateField = new LCDateTextField("", "MM/dd/yy");

        SpinnerNumberModel toHourModel = new SpinnerNumberModel(0, 0, 23, 1);
        toHourSpinner = new LCSpinner(toHourModel);

        SpinnerNumberModel toMinuteModel = new SpinnerNumberModel(0, 0, 59, 1);
        toMinuteSpinner = new LCSpinner(toMinuteModel);

        // Add controls to first panel
        searchPanel.addComponentRowAligned("save", new Component[]{new LCLabel(languageManager.getString("comp.news.srchname").concat(":")),
                                            savedSearchCombo, saveButton, delButton}, 0, 0, 1, 1, 0);

        // Add controls to criteria panel
        int row = 0;
        // Column 0 gets labels at rows 0 to 8: service, spacer, four radio buttons, spacer,
        // keyword and symbols. Row 9 takes the headline label when it is shown. The time-range
        // checkbox, spanning two columns, and the between and and labels take the next three rows.
        // The and label uses row without incrementing it.
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            new LCLabel(languageManager.getCommonString("service").concat(":"))}, 0, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            Box.createRigidArea(new Dimension(5, 5))}, 0, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            categoryRadio}, 0, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            topicRadio}, 0, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            industryRadio}, 0, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            regionRadio}, 0, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            Box.createRigidArea(new Dimension(5, 5))}, 0, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            new LCLabel(languageManager.getCommonString("keyword").concat(":"))}, 0, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            new LCLabel(languageManager.getCommonString("symsyms").concat(":"))}, 0, row++, 1, 1, 0);
        if (headlineLimitVisible) {
            searchPanel.addComponentRowAligned("criteria", new Component[]{new LCLabel(
                                               languageManager.getString("comp.newsnews.numofh").concat(" (<= ").concat(
                                               NewsTableModel.defaultNewsCount + "):"))}, 0, row++, 1, 1, 0);
        }

        // Add controls to time range panel
        if (timeRangeVisible) {
            searchPanel.addComponentRowAligned("criteria", new Component[]{timeRangeCheckBox}, 0, row++, 2, 1, 0);
            searchPanel.addComponentRowAligned("criteria", new Component[]{new LCLabel(languageManager.getString("comp.newsnews.betmmddyy"))},
                                               0, row++, 1, 1, 0);
            searchPanel.addComponentRowAligned("criteria", new Component[]{new LCLabel(languageManager.getString("comp.newsnews.andmmddyy"))},
                                               0, row, 1, 1, 0);
        }

        // Column 1 restarts at row 0 so each control lines up with its label. With both options
        // shown, the checkbox sits at row 10, and the ++row below puts the from and to rows on 11
        // and 12, beside their labels.
        row = 0;
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            serviceControl.getServicesComboBox()}, 1, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            Box.createRigidArea(new Dimension(5, 5))}, 0, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            categoryTreePanel}, 1, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            topicCombo}, 1, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            industryCombo}, 1, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            regionCombo}, 1, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            Box.createRigidArea(new Dimension(5, 5))}, 0, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            keywordField}, 1, row++, 1, 1, 0);
        searchPanel.addComponentRowAligned("criteria", new Component[] {
                                            symbolChooser.getChooserPanel(false)}, 1, row++, 1, 1, 0);
        if (headlineLimitVisible) {
            searchPanel.addComponentRowAligned("criteria", new Component[] {
                                                headlineCountSpinner}, 1, row++, 1, 1, 0);
        }

        // Add controls to date range panel
        if (timeRangeVisible) {
            // The from and to rows each combine the date field's panel with hour and minute
            // spinners, separated by comma and colon labels.
            searchPanel.addComponentRowAligned("criteria", new Component[] {
                                                fromDateField.getPanelWithFieldAndButton(),
                                                new LCLabel(","),
                                                fromHourSpinner,
                                                new LCLabel(":"),
                                                fromMinuteSpinner}, 1, ++row, 1, 1, 0);
            searchPanel.addComponentRowAligned("criteria", new Component[] {
                                                toDateField.getPanelWithFieldAndButton(),
                                                new LCLabel(","),
                                                toHourSpinner,
                                                new LCLabel(":"),
                                                toMinuteSpinner}, 1, ++row, 1, 1, 0);
        }

        // Assemble dialog
        Container cont = getContentPane();
        // The criteria grid fills the centre and the button row sits along the bottom.
        cont.setLayout(new BorderLayout());
        cont.add(searchPanel, BorderLayout.CENTER);

        // Create button panel
        JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));

        // Create OK button
        JButton okButton = createOkButton();
        okButton.setText(languageManager.getCommonString("search"));
        buttonPanel.add(okButton);
        buttonPanel.add(createCancelButton());

        // Add button panel
        cont.add(buttonPanel, BorderLayout.SOUTH);

        // Set initial values
        setControlsFromFilter(this.filterInfo);

        // Update control states
        updateControlStates();

        // Pack
        pack();
    }

    /**
     * Method to set control values from the given filter
     */
    private void setControlsFromFilter(CustomNewsFilterInfo filterInfo) {
        // Set service control
        if (serviceControl != null) {
            // Set selected service
            serviceControl.setSelectedService(filterInfo.getService());

            // Set category values
            int selectionType = filterInfo.getSelectionType();
            // All ids are read up front because each combo is restored from its own stored id,
            // whichever mode is active. Selection types 1, 2 and 3 pick topic, industry and
            // region, and 0 or any other value falls back to category.
            String categories = filterInfo.getCategories();
            String categoryId = filterInfo.getCatValue();
            String topicId = filterInfo.getTopicValue();
            String industryId = filterInfo.getIndustryValue();
            String regionId = filterInfo.getRegionValue();

            // Set current radio selection
            if (selectionType == 1) {
                // Select
                topicRadio.setSelected(true);
            }
            else if (selectionType == 2) {
                // Select
                industryRadio.setSelected(true);
            }
            else if (selectionType == 3) {
                // Select
                regionRadio.setSelected(true);
            }
            else {
                // Select
                categoryRadio.setSelected(true);
            }

            // (category tree) - the category Id takes precedence over the categories
            serviceControl.setNewsCategoryInfo(new NewsCategoryInfo(
                                                CommonUtils.nonEmptyStringOrDefault((Object) categoryId, categories)));

            // (topic)
            NewsCategoryGroup topicGroup;
            // An id with no matching group leaves the combo on its current item, which is index 0
            // in a freshly built dialog.
            if ((topicGroup = NewsUtils.getGroupById(topicId)) != null) {
                // Select
                topicCombo.setSelectedItem(topicGroup);
            }

            // (industry)
            NewsCategory category;
            // Industry and region ids go through the same category lookup, and a miss keeps the
            // current item.
            if ((category = NewsUtils.getCategoryById(industryId)) != null) {
                // Select
                industryCombo.setSelectedItem(category);
            }

            // (region)
            if ((category = NewsUtils.getCategoryById(regionId)) != null) {
                // Select
                regionCombo.setSelectedItem(category);
            }
        }

        // Set keywords
        if (keywordField != null) {
            // Null keywords, and below that null symbols, become empty text. Symbols go straight
            // into the drop-down's editor text, which is also where setFilterValues reads them
            // back.
            keywordField.setText(CommonUtils.stringOrDefault((Object) filterInfo.getKeyword(), ""));
        }

        // Set symbols
        if (symbolChooser != null) {
            ((JTextComponent) symbolChooser.getSymbolDropDown().getEditor().getEditorComponent()).setText(
                                                    CommonUtils.stringOrDefault((Object) filterInfo.getSymbols(), ""));
        }

        // Set FSN
        if (fsnField != null) {
            // The FSN field is always cleared rather than loaded from the filter.
            fsnField.setText("");
        }

        // Set headline count
        if (headlineCountSpinner != null) {
            // Applied again here so that loading a saved search from the combo also replaces the
            // headline count.
            headlineCountSpinner.setValue((int) filterInfo.getHeadlineCount());
        }

        // Set time range controls
        if (timeRangeCheckBox != null) {
            timeRangeCheckBox.setSelected(filterInfo.useTimeRange);
        }

        // Init date time format
        DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM");

        // Current time shifted by the DateTime epoch offset
        long currentTime = System.currentTimeMillis() + 62135596800000L;

        // Get from time
        DateTime fromDate = filterInfo.getFromTime();
        if (fromDate == null) {
            // With no stored start time, the range defaults to the last day. 1000 * 60 * 60 * 24
            // is 86,400,000 milliseconds, which fits in an int before it is widened to long.
            fromDate = new DateTime(currentTime - (1000 * 60 * 60 * 24));
        }

        // Get to time
        DateTime toDate = filterInfo.getToTime();
        if (toDate == null) {
            // With no stored end time, the range ends at the current moment.
            toDate = new DateTime(currentTime);
        }

        // Convert to local time
        fromDate = NewsUtils.toLocalTime(fromDate);
        // The filter holds server times, because setFilterValues stores them through
        // NewsUtils.toServerTime. They are shown here in local time.
        toDate = NewsUtils.toLocalTime(toDate);

        // Update fields
        if (fromDateField != null) {
            // Dates and times are filled in even when the time-range rows are hidden or disabled,
            // because setFilterValues parses them in every case.
            fromDateField.setText(dateTimeFormat.formatDate(fromDate));
        }
        if (fromHourSpinner != null) {
            // setFilterValues later joins the hour and minute spinner values as hour:minute
            // without padding. For example, 9 and 5 give "9:5", which is then parsed together with
            // the date text.
            fromHourSpinner.setValue(fromDate.getHour());
        }
        if (fromMinuteSpinner != null) {
            fromMinuteSpinner.setValue(fromDate.getMinute());
        }
        if (toDateField != null) {
            toDateField.setText(dateTimeFormat.formatDate(toDate));
        }
        if (toHourSpinner != null) {
            toHourSpinner.setValue(toDate.getHour());
        }
        if (toMinuteSpinner != null) {
            toMinuteSpinner.setValue(toDate.getMinute());
        }

        // Update control states
        updateControlStates();
    }

    /**
     * Method to set the filter values from the current dialog values
     */
    private void setFilterValues(CustomNewsFilterInfo filterInfo) throws DateTimeParser.DateFormatException,
                                                                         DateTimeParser.TimeFormatException {
        // Get selected categories
        String categoriesCsv = serviceControl.getNewsCategoryInfo().getNewsCategoriesAsCsv();
        // The casts assume each combo holds NewsCategoryGroup or NewsCategory items and has one
        // selected. All three ids are read in every mode and stored next to catValue, so a
        // reloaded filter can restore every combo.
        String topicId = ((NewsCategoryGroup) topicCombo.getSelectedItem()).getId();
        String industryId = ((NewsCategory) industryCombo.getSelectedItem()).getId();
        String regionId = ((NewsCategory) regionCombo.getSelectedItem()).getId();

        // Selection and category values
        int selectionType;
        String catValue;

        // Buttons are tested in the order topic, industry, region. Category is the fallback and
        // gives selection type 0 with the tree's CSV.
        if (topicRadio.isSelected()) {
            // Init selection
            selectionType = 1;

            // Get topic categories
            List selectedCategories = ((NewsCategoryGroup) topicCombo.getSelectedItem()).getNewsCategories();
            // For a topic, catValue lists the ids of the group's categories, each followed by a
            // comma. For example, ids x and y give "x,y,", and a group with no categories gives an
            // empty string.
            StringBuffer topicCatBuffer = new StringBuffer();
            for (Iterator iter = selectedCategories.iterator(); iter.hasNext(); ) {
                topicCatBuffer.append(((NewsCategory) iter.next()).getId()).append(",");
            }

            // Assign
            catValue = topicCatBuffer.toString();
        }
        else if (industryRadio.isSelected()) {
            // Init
            selectionType = 2;
            // Industry and region modes pass a single category id as catValue.
            catValue = industryId;
        }
        else if (regionRadio.isSelected()) {
            // Init
            selectionType = 3;
            catValue = regionId;
        }
        else {
            // Init
            selectionType = 0;
            // Category mode passes the tree's CSV, which is also stored on its own as
            // categoriesCsv in every mode. Below, keywords, symbols and FSN are trimmed and passed
            // as null when empty, and both times are parsed even when the time range is off.
            catValue = categoriesCsv;
        }

        // Get service
        String service = serviceControl.getSelectedService();

        // Get keywords
        String keywords = keywordField.getText();

        // Get symbols
        String symbols = ((JTextComponent) symbolChooser.getSymbolDropDown().getEditor().getEditorComponent()).getText();

        // Get FSN
        String fsn = fsnField.getText();

        // Init time format
        DateTimeFormat dtFormat = new DateTimeFormat("MM/DD/YY", "HH:MM");

        // Initialize from time
        DateTime fromTime = DateTimeParser.parse(fromDateField.getText(),
                                                 (fromHourSpinner.getValue() + ":" + fromMinuteSpinner.getValue()),
                                                 dtFormat);

        // Initialize to time
        DateTime toTime = DateTimeParser.parse(toDateField.getText(),
                                               (toHourSpinner.getValue() + ":" + toMinuteSpinner.getValue()),
                                               dtFormat);

        // Set
        filterInfo.setValues(service,
                             catValue,
                             selectionType,
                             categoriesCsv,
                             topicId,
                             industryId,
                             regionId,
                             (CommonUtils.isEmpty((Object) keywords) ? null : keywords.trim()),
                             (CommonUtils.isEmpty((Object) symbols) ? (String) null : symbols.trim()),
                             (CommonUtils.isEmpty((Object) fsn) ? null : fsn.trim()),
                             ((Number) headlineCountSpinner.getValue()).intValue(),
                             timeRangeCheckBox.isSelected(),
                             NewsUtils.toServerTime(fromTime),
                             NewsUtils.toServerTime(toTime));

    }

    /**
     * Method to update control states
     */
    private void updateControlStates() {
        // Refresh category model
        if (serviceControl != null) {
            // Runs on every radio or checkbox change and after controls are loaded. The category
            // model is refreshed before any enabled state changes.
            serviceControl.refreshCategoryModel();
        }

        // Check timerange checkbox
        if (timeRangeCheckBox != null) {
            // The date text fields and their date buttons are toggled together, so a disabled
            // range can be changed neither by typing nor through the button.
            boolean timeRangeEnabled = timeRangeCheckBox.isSelected();

            // Set enabled states of time range controls
            fromDateField.setEnabled(timeRangeEnabled);
            fromDateField.getDateButton().setEnabled(timeRangeEnabled);
            fromHourSpinner.setEnabled(timeRangeEnabled);
            fromMinuteSpinner.setEnabled(timeRangeEnabled);
            toDateField.setEnabled(timeRangeEnabled);
            toDateField.getDateButton().setEnabled(timeRangeEnabled);
            toHourSpinner.setEnabled(timeRangeEnabled);
            toMinuteSpinner.setEnabled(timeRangeEnabled);
        }

        // Set enabled states of category, topic, industry, region controls
        categoryTreePanel.setEnabled(categoryRadio.isSelected());
        // Only the selection control whose radio button is selected stays enabled.
        topicCombo.setEnabled(topicRadio.isSelected());
        industryCombo.setEnabled(industryRadio.isSelected());
        regionCombo.setEnabled(regionRadio.isSelected());
    }
}
