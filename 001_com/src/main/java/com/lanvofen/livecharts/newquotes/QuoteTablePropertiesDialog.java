/*
 * Edits the display settings of one QuoteTable. The constructor builds titled sections in a
 * one-column GridPanel and registers each editor under a string key. showDialog copies the table's
 * QuoteTableProperties into those editors, and onConfirm copies them back, applies them and
 * records an undo step. The key is the only link between these phases, so every key used in
 * showDialog, onConfirm or updateEnabledState must match one passed to addComponent.
 * QuoteTablePermissions decide which sections are laid out, and the same flags guard both loading
 * and saving, so an editor that was never loaded does not write its default back.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.blackscholes.BlackScholesEditPanel;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.undo.UndoActionId;
import com.lanvofen.livecharts.runtime.undo.UndoActionState;
import com.lanvofen.livecharts.runtime.undo.UndoManager;
import com.lanvofen.livecharts.runtime.undo.UndoableContext;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.StringNameValuePair;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Builds on the key-based registry inherited from CommonDialog (addComponent, getColorPicker,
 * getCheckBox, getBooleanValue and the like) and overrides its onConfirm; subclasses extend it
 * through getColoringValues, addExtraRows, afterLoad and afterSave.
 */
public class QuoteTablePropertiesDialog extends CommonDialog {

    protected static final com.lanvofen.util.i18n.LanguageManager messages = com.lanvofen.util.i18n.LanguageManager.getInstance();
    /**
     * The table whose properties, permissions, session properties and undo context every phase
     * reads; assigned once in the constructor.
     */
    private QuoteTable quoteTable;

    /**
     * Assigned only when the flags section is built and null otherwise, so onConfirm touches it
     * only under the same permission-and-parameter test.
     */
    private ChooseStatusFlagsGrid statusFlagsGrid;
    /**
     * Same rule as statusFlagsGrid: it exists only when the Black-Scholes section is built, and
     * onConfirm uses it under the identical test.
     */
    private BlackScholesEditPanel blackScholesPanel;

    /**
     * Lets the put/call header checkbox be changed; see the three-argument constructor.
     */
    public QuoteTablePropertiesDialog(String title, QuoteTable quoteTable) {
        this(title, quoteTable, true);
    }

    /**
     * Lays out all sections and registers all editors. Most values are loaded later by showDialog,
     * but a few editors are seeded here from props and showDialog never resets them: the
     * transparency spinner, the buffer-column checkbox and spinner, and the selected click
     * actions. Within one dialog instance these keep whatever state they last had.
     */
    public QuoteTablePropertiesDialog(String title, QuoteTable qt, boolean allowPutCallHeaders) {
        super(title);

        quoteTable = qt;
        // Read here for layout decisions and for seeding the editors that showDialog does not
        // reload.
        QuoteTablePermissions perm = quoteTable.getPermissions();
        QuoteTableProperties props = quoteTable.getQuoteTableProperties();

        // Each top-level section takes the next row, counted by rootIdx, so optional sections and
        // rows added by a subclass follow without gaps.
        GridPanel root = new GridPanel(1);
        root.setBorder(new EmptyBorder(2, 2, 2, 2));

        int rootIdx = 0;
        // This is a plain subpanel, not a titled one; it holds the cell, bg, selection and,
        // optionally, comment panels at inner rows 0 to 3.
        root.addSubpanel("textandcolors", Messages.getLabel("txtandcolors"), 0, rootIdx++, 1, 1);
        root.addTitledPanel("direction", Messages.getLabel("direction"), 0, rootIdx++, 1, 1);
        root.addTitledPanel("symbol", Messages.getString("comp.newquotes.symfld"), 0, rootIdx++, 1, 1);
        root.addTitledPanel("grid", Messages.getLabel("gridlines"), 0, rootIdx++, 1, 1);
        root.addTitledPanel("format", Messages.getLabel("formatting"), 0, rootIdx++, 1, 1);


        root.addTitledPanelIn("textandcolors", "cell", null, 0, 0, 1, 1);
        root.addTitledPanelIn("textandcolors", "bg", Messages.getLabel("background"), 0, 1, 1, 1);
        root.addTitledPanelIn("textandcolors", "selection", Messages.getLabel("selection"), 0, 2, 1, 1);
        // The comment panel exists only with this permission; its rows are added, and its values
        // loaded and saved, under the same test. Its title depends on whether this is the options
        // view.
        if (perm.canEditComments) {
            root.addTitledPanelIn("textandcolors", "comment", Messages.getString(perm.optionsView ? "comp.newoptions.exphead" : "common.comment"), 0, 3, 1, 1);
        }

        // Editors are locals; once the constructor returns, they can be reached only through the
        // keys given to addComponent further down.
        ColorPicker pBgCol1, pBgCol2, pIntMoney, pNearMoney, pOutMoney, pStrikeBgCol, pStrikeFgCol;
        LCCheckBox cbAltRows;
        LCComboBox cbAltRowFreq;
        ColorPicker pSymbolBgCol1, pSymbolBgCol2, pBufferBgCol, pSymbol, pSymbolAction;
        LCLabel lSymbolBgCol2;

        LCLabel lColBg2;
        pBgCol1 = new ColorPicker();
        lColBg2 = new LCLabel(Messages.getString("comp.newquotes.col2"));
        pBgCol2 = new ColorPicker();
        pIntMoney = new ColorPicker();
        pNearMoney = new ColorPicker();
        pOutMoney = new ColorPicker();
        // The alternate-rows checkbox drives the second background colours and the frequency combo
        // through updateEnabledState.
        cbAltRows = new LCCheckBox(Messages.getString("comp.newquotes.alte"));
        cbAltRows.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                updateEnabledState();
            }
        });
        cbAltRowFreq = new LCComboBox();
        // Integer objects 1 to 5, because showDialog selects by an Integer value and onConfirm
        // casts the selection back to Integer.
        cbAltRowFreq.addItems(new Integer[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(5)});
        pStrikeBgCol = new ColorPicker();
        pStrikeFgCol = new ColorPicker();
        pSymbolBgCol1 = new ColorPicker();
        pSymbolBgCol2 = new ColorPicker();
        pBufferBgCol = new ColorPicker();
        lSymbolBgCol2 = new LCLabel(Messages.getString("comp.newquotes.bg2"));
        pSymbol = new ColorPicker();
        pSymbolAction = new ColorPicker();

        FontChooser pTextFont;
        ColorPicker pTextCol, pSelBgCol, pCommentFg, pCommentBg;
        FontChooser pCommentFont;
        pTextFont = new FontChooser();
        pTextCol = new ColorPicker();
        pSelBgCol = new ColorPicker();
        pCommentFont = new FontChooser();
        pCommentFg = new ColorPicker();
        pCommentBg = new ColorPicker();

        LCCheckBox cbHorGrid, cbVerGrid;
        ColorPicker pGridCol;
        cbHorGrid = new LCCheckBox(Messages.getLabel("shg"));
        cbVerGrid = new LCCheckBox(Messages.getLabel("svg"));
        pGridCol = new ColorPicker();

        ColorPicker pZero, pUp, pDown;
        LCComboBox cbColoring;
        LCCheckBox cbRetainSymCol;
        cbColoring = new LCComboBox();
        // The option list comes from an overridable method called during construction, so a
        // subclass override runs before that subclass's own field initializers.
        cbColoring.addItems(getColoringValues());
        // Changing the colouring choice decides whether the retain-symbol-colour checkbox is
        // editable.
        cbColoring.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                updateEnabledState();
            }
        });
        cbRetainSymCol = new LCCheckBox(Messages.getString("comp.detquote.retsymcol"));

        LCComboBox cbFlashing;
        LCSpinner sFlashingTrans;
        cbFlashing = new LCComboBox();
        cbFlashing.addItems(getFlashingValues());
        pZero = new ColorPicker();
        pUp = new ColorPicker();
        pDown = new ColorPicker();
        // Seeded from fadeRatio as a whole percent in 0..100; 0.5 gives 50, and the int cast
        // truncates, so 0.257 gives 25. SpinnerNumberModel throws IllegalArgumentException if the
        // initial value falls outside 0..100.
        sFlashingTrans = new LCSpinner(new SpinnerNumberModel((int) (props.fadeRatio * 100), 0, 100, 1));

        LCComboBox cbTickDisplay;
        // The values off, sign and arrow sit at indexes 0, 1 and 2; showDialog selects by index,
        // so this order must match its mapping.
        cbTickDisplay = new LCComboBox(new Object[]{
                new StringNameValuePair(Messages.getString("comp.newquotes.donts"), "off"),
                new StringNameValuePair(Messages.getString("comp.newquotes.sapm"), "sign"),
                new StringNameValuePair(Messages.getString("comp.newquotes.sauda"), "arrow")
        });

        LCComboBox cbTickColDisplay;
        // Only sign and arrow; showDialog maps arrow to index 1 and anything else, including off
        // or null, to index 0.
        cbTickColDisplay = new LCComboBox(new Object[]{
                new StringNameValuePair(Messages.getString("comp.newquotes.sapm"), "sign"),
                new StringNameValuePair(Messages.getString("comp.newquotes.sauda"), "arrow")
        });

        LCCheckBox cbShowMonth, cbShowSymDesc, cbShow52Ind, cbIsBufferColumn, cbIsSingleClickAction, cbIsDoubleClickAction;
        cbShowMonth = new LCCheckBox(Messages.getString("common.showmonthname"));
        cbShowSymDesc = new LCCheckBox(Messages.getString("comp.newquotes.ssad"));
        cbShow52Ind = new LCCheckBox(Messages.getString("comp.newquotes.s52ind"));

        LCComboBox cbSingleClickAction, cbDoubleClickAction;
        // All symbol actions known to PadUtils; filtered below by the quote factory's allowed
        // context-menu pads.
        PadUtils.ActionInfo[] padActions = PadUtils.getSymbolActionInfos();
        Vector selectedPadActions = new Vector();
        // A null set means no restriction and keeps every action; the link action is kept whether
        // or not the set lists it.
        Set set = qt.getQuoteFactory().getAllowedContextMenuPads();
        for (int i = 0, sz = padActions.length; i < sz; i++) {
            PadUtils.ActionInfo ai = padActions[i];
            String id = ai.getId();
            if (set == null || "link".equals(id) || set.contains(id)) {
                selectedPadActions.add(ai);
            }
        }
        // ix stays 0 when no listed action has the stored id, so the first action is preselected.
        int ix = 0;
        String singleClickPadId = props.singleClickAction;
        {
            int i = -1;
            // i counts positions in the filtered list, and a later match overwrites an earlier
            // one. Example: ids [link, chart, news] with stored id news give ix 2.
            for (Iterator iterator = selectedPadActions.iterator(); iterator.hasNext(); ) {
                PadUtils.ActionInfo actionInfo = (PadUtils.ActionInfo) iterator.next();
                String id = actionInfo.getId();
                ++i;
                if (id != null && id.equals(singleClickPadId))
                    ix = i;
            }
            LCCheckBox singleClickCheckBox;
            // The chained assignment gives the registered outer variable and the block-local
            // variable the same checkbox.
            cbIsSingleClickAction = singleClickCheckBox = new LCCheckBox(Messages.getLabel("clickaction").concat(":"));
            singleClickCheckBox.addChangeListener(new ChangeListener() {
                public final void stateChanged(ChangeEvent e) {
                    updateEnabledState();
                }
            });
            LCComboBox singleClickComboBox;
            // Both click-action combos are built from the same filtered action list, so their
            // indexes line up with the positions counted above.
            cbSingleClickAction = singleClickComboBox = new LCComboBox(selectedPadActions);
            singleClickComboBox.setExpectIcons(true);
        }
        // The selected action is set only here; showDialog restores the enabled checkboxes but not
        // this choice.
        cbSingleClickAction.setSelectedIndex(ix);
        ix = 0;
        // Same lookup as for the single click, run over the same filtered list with the
        // double-click id.
        String doubleClickPadId = props.doubleClickAction;
        {
            int i = -1;
            for (Iterator iterator = selectedPadActions.iterator(); iterator.hasNext(); ) {
                PadUtils.ActionInfo actionInfo = (PadUtils.ActionInfo) iterator.next();
                String id = actionInfo.getId();
                ++i;
                if (id != null && id.equals(doubleClickPadId))
                    ix = i;
            }
            LCCheckBox doubleClickCheckBox;
            cbIsDoubleClickAction = doubleClickCheckBox = new LCCheckBox(Messages.getLabel("doubleclickaction").concat(":"));
            doubleClickCheckBox.addChangeListener(new ChangeListener() {
                public final void stateChanged(ChangeEvent e) {
                    updateEnabledState();
                }
            });
            LCComboBox doubleClickComboBox;
            cbDoubleClickAction = doubleClickComboBox = new LCComboBox(selectedPadActions);
            doubleClickComboBox.setExpectIcons(true);
        }
        cbDoubleClickAction.setSelectedIndex(ix);

        // maxFlashCount holds two settings at once: its sign is the on/off state and its magnitude
        // the column count, as written by onConfirm.
        int effBufferColumns = props.maxFlashCount;
        LCCheckBox bufferCheckBox;
        // Checked only when the count is strictly positive; zero or a negative count leaves it
        // unchecked.
        cbIsBufferColumn = bufferCheckBox = new LCCheckBox(Messages.getString("comp.newquotes.colbuff"), effBufferColumns > 0);
        bufferCheckBox.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                updateEnabledState();
            }
        });
        // The spinner range is 1 to 50 and the magnitude is raised to at least 1, so -4 gives 4
        // and 0 gives 1. A magnitude above 50 makes the model constructor throw.
        SpinnerNumberModel bufferSpinnerModel = new SpinnerNumberModel(Math.max(Math.abs(effBufferColumns), 1), 1, 50, 1);
        LCSpinner sBufferColumns = new LCSpinner(bufferSpinnerModel);

        LCCheckBox showFullPrecision, showFullPricePrecision;
        showFullPrecision = new LCCheckBox(Messages.getLabel("showfullprec"));
        showFullPricePrecision = new LCCheckBox(Messages.getLabel("showfullpriceprec"));

        LCCheckBox cbShowHeader;
        // The show-header checkbox enables the header view combo next to it.
        cbShowHeader = new LCCheckBox(Messages.getLabel("showhead"));
        cbShowHeader.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                updateEnabledState();
            }
        });
        // Three header views; the chosen index 0..2 is stored in decimalPlaces as a magnitude one
        // higher.
        LCComboBox cbHeaderView = new LCComboBox(new String[]{Messages.getLabel("lnames"), Messages.getLabel("snames"), Messages.getLabel("auto")});
        LCCheckBox cbShowFooter, cbSyncFixedColumnWidths, cbWrapColumns, cbSortColsAroundSep, cbFitToWidth;
        cbShowFooter = new LCCheckBox(Messages.getString("comp.newquotes.showfoot"));
        cbSyncFixedColumnWidths = new LCCheckBox(Messages.getString("comp.newquotes.syncfcw"));
        cbWrapColumns = new LCCheckBox(Messages.getString("comp.newquotes.awcism"));
        cbSortColsAroundSep = new LCCheckBox(Messages.getString("comp.newquotes.sortcolsep"));
        cbFitToWidth = new LCCheckBox(Messages.getString("comp.newquotes.fittowidth"));
        LCCheckBox cbShowPutCallHeader, cbShowUnderlier, cbShowExpHeader;
        cbShowPutCallHeader = new LCCheckBox(Messages.getString("comp.newquotes.showpch"));
        // With allowPutCallHeaders false the checkbox is laid out in the options view but locked;
        // its value is still loaded and saved under canEditPutCallHeaders.
        cbShowPutCallHeader.setEnabled(allowPutCallHeaders);
        cbShowUnderlier = new LCCheckBox(Messages.getString("comp.newquotes.showusd"));
        cbShowExpHeader = new LCCheckBox(Messages.getString("comp.newoptions.sexphead"));

        LCCheckBox cbCenterHeader = new LCCheckBox(Messages.getString("comp.newquotes.centerheader"));

        // ---- now, add components ------------------------------------------------------

        cbWrapColumns.addActionListener(new ActionListener() {
            // Toggling column wrapping switches whether sorting around the separator can be
            // edited; this one uses an action listener rather than a change listener.
            public final void actionPerformed(ActionEvent e) {
                updateEnabledState();
            }
        });

        // The plain view shows two background colours and the alternate-row controls. The options
        // view shows default, strike and in-, near- and out-of-the-money colours instead. Editors
        // left out of the layout are still registered, so showDialog and onConfirm pass their
        // values through unchanged.
        if (!perm.optionsView) {
            root.addComponentRow("bg", new Component[]{
                    new LCLabel(Messages.getString("comp.newquotes.col1")), pBgCol1, new LCLabel("  "), lColBg2, pBgCol2}, 0, 0, 1, 1);
            root.addComponentRow("bg", new Component[]{
                    cbAltRows, cbAltRowFreq, new LCLabel(" " + Messages.getString("common.rowslwr"))}, 0, 1, 1, 1);
        } else {
            root.addLabelRow("bg", new Component[]{new LCLabel(Messages.getLabel("default").concat(":")), pBgCol1}, 0, 0, 1, 1, true);
            root.addLabelRow("bg", new Component[]{new LCLabel(Messages.getString("comp.newquotes.scol")), pStrikeBgCol}, 0, 1, 1, 1, true);
            root.addLabelRow("bg", new Component[]{new LCLabel(Messages.getString("comp.newquotes.inthem")), pIntMoney}, 0, 3, 1, 1, true);
            root.addLabelRow("bg", new Component[]{new LCLabel(Messages.getString("comp.newquotes.neartm")), pNearMoney}, 0, 4, 1, 1, true);
            root.addLabelRow("bg", new Component[]{new LCLabel(Messages.getString("comp.newquotes.outotm")), pOutMoney}, 0, 5, 1, 1, true);
        }

        // With cell-text permission, the font row spans three grid columns and a strike text
        // colour row is added.
        if (perm.canEditCellText) {
            root.addLabelRow("cell", new Component[]{new LCLabel(Messages.getLabel("font").concat(":")), pTextFont}, 0, 0, 3, 1, true);
            root.addLabelRow("cell", new Component[]{new LCLabel(Messages.getLabel("textcolor").concat(":")), pTextCol}, 0, 1, 1, 1, true);
            root.addLabelRow("cell", new Component[]{new LCLabel(Messages.getString("comp.newquotes.stxtcol")), pStrikeFgCol}, 0, 2, 1, 1, true);
        } else {
            root.addLabelRow("cell", new Component[]{new LCLabel(Messages.getLabel("font").concat(":")), pTextFont}, 0, 0, 1, 1, true);
            root.addLabelRow("cell", new Component[]{new LCLabel(Messages.getLabel("textcolor").concat(":")), pTextCol}, 0, 1, 1, 1, true);
        }

        root.addLabelRow("selection", new Component[]{new LCLabel(Messages.getLabel("background").concat(":")), pSelBgCol}, 0, 0, 1, 1, true);

        if (perm.canEditComments) {
            root.addLabelRow("comment", new Component[]{new LCLabel(Messages.getLabel("font").concat(":")), pCommentFont}, 0, 0, 1, 1, true);
            root.addLabelRow("comment", new Component[]{new LCLabel(Messages.getLabel("background").concat(":")), pCommentBg}, 0, 1, 1, 1, true);
            root.addLabelRow("comment", new Component[]{new LCLabel(Messages.getLabel("textcolor").concat(":")), pCommentFg}, 0, 2, 1, 1, true);
        }

        root.addComponentRow("grid", new Component[]{cbHorGrid}, 0, 0, 1, 1);
        root.addComponentRow("grid", new Component[]{cbVerGrid}, 0, 1, 1, 1);
        root.addComponentRow("grid", new Component[]{new LCLabel(Messages.getLabel("color").concat(":")), pGridCol}, 0, 2, 1, 1);

        // The retain-symbol-colour checkbox is laid out only outside the options view, but
        // showDialog and onConfirm load and save it in both views.
        if (perm.optionsView) {
            root.addLabelRow("direction", new Component[]{
                    new LCLabel(Messages.getLabel("color").concat(":")),
                    cbColoring,
                    new LCLabel(" " + Messages.getString("comp.quotegrid.bonc")),
            }, 0, 0, 1, 1, true);
        } else {
            root.addLabelRow("direction", new Component[]{
                    new LCLabel(Messages.getLabel("color").concat(":")),
                    cbColoring,
                    new LCLabel(" " + Messages.getString("comp.quotegrid.bonc")),
                    cbRetainSymCol
            }, 0, 0, 1, 1, true);
        }
        // The flash row puts the transparency spinner after the flashing combo on the same line.
        root.addLabelRow("direction", new Component[]{
                new LCLabel(Messages.getLabel("flash").concat(":")),
                cbFlashing,
                new LCLabel(" " + Messages.getString("comp.quotegrid.bolc") + ", " + Messages.getString("common.transparency").concat(":")),
                sFlashingTrans
        }, 0, 1, 1, 1, true);

        // Numbering continues after the two fixed rows; the rigid area adds 5 pixels of vertical
        // space before the tick rows.
        int row = 2;
        root.addLabelRow("direction", new Component[]{new LCLabel(Messages.getLabel("zero").concat(":")), pZero}, 0, row++, 1, 1, true);
        root.addLabelRow("direction", new Component[]{new LCLabel(Messages.getLabel("up").concat(":")), pUp}, 0, row++, 1, 1, true);
        root.addLabelRow("direction", new Component[]{new LCLabel(Messages.getLabel("down").concat(":")), pDown}, 0, row++, 1, 1, true);
        root.addLabelRow("direction", new Component[]{Box.createRigidArea(new Dimension(1, 5))}, 0, row++, 1, 1, true);
        root.removeLabelList("direction");

        // The tick display row is shown unless the PERMISSION_TICK_DISPLAY parameter is false; an
        // unset parameter counts as true. A hidden row's value is still loaded and saved.
        if (LiveChartState.getInstance().getBooleanParameterOrDefault("PERMISSION_TICK_DISPLAY", true)) {
            root.addLabelRow("direction", new Component[]{new LCLabel(Messages.getString("comp.newquotes.tdisp")), cbTickDisplay}, 0, row++, 1, 1, true);
        }
        root.addLabelRow("direction", new Component[]{new LCLabel(Messages.getString("comp.newquotes.tcdisp")), cbTickColDisplay}, 0, row++, 1, 1, true);

        // Numbering restarts for the symbol panel and advances only for rows that are added, so
        // optional rows leave no gaps.
        row = 0;
        if (!perm.optionsView) {
            root.addComponentRowAligned("symbol", new Component[]{cbShowMonth}, 0, row++, 1, 1, 0);
        }
        root.addComponentRowAligned("symbol", new Component[]{cbShowSymDesc}, 0, row++, 1, 1, 0);
        root.addComponentRowAligned("symbol", new Component[]{cbShow52Ind}, 0, row++, 1, 1, 0);
        // Click-action rows appear only with this permission, yet their enabled flags and selected
        // ids are saved in onConfirm regardless.
        if (perm.canEditClickActions) {
            root.addComponentRowAligned("symbol", new Component[]{cbIsSingleClickAction, cbSingleClickAction}, 0, row++, 1, 1, 0);
            root.addComponentRowAligned("symbol", new Component[]{cbIsDoubleClickAction, cbDoubleClickAction}, 0, row++, 1, 1, 0);
        }
        if (!perm.optionsView) {
            // The buffer row holds its checkbox, count spinner and background colour;
            // updateEnabledState enables the last two from the checkbox.
            root.addComponentRowAligned("symbol", new Component[]{cbIsBufferColumn, sBufferColumns, pBufferBgCol}, 0, row++, 1, 1, 0);
            root.addLabelRow("symbol", new Component[]{Box.createRigidArea(new Dimension(1, 5))}, 0, row++, 1, 1, true);

            root.addLabelRow("symbol", new Component[]{new LCLabel(Messages.getString("comp.newquotes.bg1")), pSymbolBgCol1}, 0, row++, 1, 1, true);
            root.addLabelRow("symbol", new Component[]{lSymbolBgCol2, pSymbolBgCol2}, 0, row++, 1, 1, true);
            root.addLabelRow("symbol", new Component[]{new LCLabel(Messages.getLabel("textcolor").concat(":")), pSymbol}, 0, row++, 1, 1, true);
            // row is not incremented here because nothing follows in this panel.
            root.addLabelRow("symbol", new Component[]{new LCLabel(Messages.getString("comp.newquotes.aicol")), pSymbolAction}, 0, row, 1, 1, true);
        }

        // The two views share most format rows. Only the plain view adds footer, column sync,
        // wrapping, separator sort and fit-to-width, and only the options view adds the put/call,
        // underlier and expiration headers.
        if (!perm.optionsView) {
            root.addComponentRowAligned("format", new Component[]{showFullPrecision}, 0, 0, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{showFullPricePrecision}, 0, 1, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbShowFooter}, 0, 2, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbShowHeader, cbHeaderView}, 0, 3, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbSyncFixedColumnWidths}, 0, 4, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbWrapColumns}, 0, 5, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbSortColsAroundSep}, 0, 6, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbFitToWidth}, 0, 7, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbCenterHeader}, 0, 8, 1, 1, 0);
        } else {
            root.addComponentRowAligned("format", new Component[]{showFullPrecision}, 0, 0, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{showFullPricePrecision}, 0, 1, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbShowHeader, cbHeaderView}, 0, 2, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbShowPutCallHeader}, 0, 3, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbShowUnderlier}, 0, 4, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbShowExpHeader}, 0, 5, 1, 1, 0);
            root.addComponentRowAligned("format", new Component[]{cbCenterHeader}, 0, 6, 1, 1, 0);
        }

        // Every editor is registered, including those left out of the layout for the current
        // permissions, so each key looked up in showDialog, onConfirm and updateEnabledState
        // resolves to a component.
        addComponent("bg", pBgCol1);
        addComponent("bg2label", lColBg2);
        addComponent("bg2", pBgCol2);
        addComponent("inmoney", pIntMoney);
        addComponent("nearmoney", pNearMoney);
        addComponent("outmoney", pOutMoney);
        addComponent("altrows", cbAltRows);
        addComponent("altfreq", cbAltRowFreq);
        addComponent("strikebg", pStrikeBgCol);
        addComponent("strikefg", pStrikeFgCol);
        addComponent("bufferbg", pBufferBgCol);
        addComponent("symbolbg", pSymbolBgCol1);
        addComponent("symbolbg2", pSymbolBgCol2);
        addComponent("symbolbg2label", lSymbolBgCol2);
        addComponent("symbolfg", pSymbol);
        addComponent("actindfg", pSymbolAction);
        addComponent("textfont", pTextFont);
        addComponent("textcol", pTextCol);
        addComponent("selbg", pSelBgCol);
        addComponent("commentfont", pCommentFont);
        addComponent("commentbg", pCommentBg);
        addComponent("commentfg", pCommentFg);
        addComponent("coloring", cbColoring);
        addComponent("retsymcol", cbRetainSymCol);
        addComponent("flashing", cbFlashing);
        addComponent("flashingtrans", sFlashingTrans);
        addComponent("tickdisplay", cbTickDisplay);
        addComponent("tickcoldisplay", cbTickColDisplay);
        addComponent("zero", pZero);
        addComponent("up", pUp);
        addComponent("down", pDown);
        addComponent("showhorgrid", cbHorGrid);
        addComponent("showvergrid", cbVerGrid);
        addComponent("gridcol", pGridCol);
        addComponent("showmonth", cbShowMonth);
        addComponent("showsymdesc", cbShowSymDesc);
        addComponent("show52ind", cbShow52Ind);
        addComponent("issingleclickaction", cbIsSingleClickAction);
        addComponent("singleclickaction", cbSingleClickAction);
        addComponent("isdoubleclickaction", cbIsDoubleClickAction);
        addComponent("doubleclickaction", cbDoubleClickAction);
        addComponent("isbuffcol", cbIsBufferColumn);
        addComponent("buffcol", sBufferColumns);
        addComponent("showfullprec", showFullPrecision);
        addComponent("showfullpriceprec", showFullPricePrecision);
        addComponent("showheader", cbShowHeader);
        addComponent("headerview", cbHeaderView);
        addComponent("showfooter", cbShowFooter);
        addComponent("synccolwidths", cbSyncFixedColumnWidths);
        addComponent("wrapcolumns", cbWrapColumns);
        addComponent("sortcolsep", cbSortColsAroundSep);
        addComponent("fittowidth", cbFitToWidth);
        addComponent("showputcallhead", cbShowPutCallHeader);
        addComponent("showunderlier", cbShowUnderlier);
        addComponent("showexpheader", cbShowExpHeader);
        addComponent("centerheader", cbCenterHeader);

        // ---------------- status flags -----------------
        if (perm.canEditFlags && LiveChartState.getInstance().getBooleanParameter("PERMISSION_ALLOW_FLAGS")) {
            // Needs both the table permission and the PERMISSION_ALLOW_FLAGS parameter. The grid
            // starts from the current status indexes and colours, and onConfirm repeats this exact
            // test before reading it.
            JPanel flagPanel = new LCPanel(new BorderLayout(0, 0));
            statusFlagsGrid = new ChooseStatusFlagsGrid(props.statusIndexes, props.statusColors);
            flagPanel.add(statusFlagsGrid, BorderLayout.NORTH);
            root.addTitledPanel("flags", Messages.getString("common.flags"), 0, rootIdx++, 1, 1);
            root.addComponent("flags", flagPanel, 0, 0, 1, 1);
        }

        // ---------------- black scholes -----------------
        if (perm.canEditBlackScholes && LiveChartState.getInstance().getBooleanParameter("PERMISSION_ALLOW_BLACK_SCHOLES")) {
            // Needs both the table permission and PERMISSION_ALLOW_BLACK_SCHOLES. The panel edits
            // the table's Black-Scholes settings, which are not copied through props.
            blackScholesPanel = new BlackScholesEditPanel(qt.getBlackScholesSettings());
            root.addTitledPanel("blackscholes", Messages.getString("comp.prefs.bsch"), 0, rootIdx++, 1, 1);
            root.addComponentRow("blackscholes", new Component[]{blackScholesPanel}, 0, 0, 1, 1);
        }

        // A subclass can add sections starting at rootIdx, the next free row after any optional
        // sections.
        addExtraRows(root, rootIdx);


        // OK and Cancel buttons come from CommonDialog helpers and sit centred under the sections.
        JPanel bPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        bPanel.add(createOkButton());
        bPanel.add(createCancelButton());

        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        c.add(root, BorderLayout.CENTER);
        c.add(bPanel, BorderLayout.SOUTH);

        // Sizes the dialog to its content once every section, including rows added by a subclass,
        // is in place.
        pack();
    }

    /**
     * Shows the dialog centred on the window that contains the quote table.
     */
    public final void open() {
        showDialog(quoteTable);
    }

    /**
     * Loads each editor from the current properties, then runs afterLoad, centres on forWindow's
     * parent window, refreshes the enabled states and shows the dialog. updateEnabledState must
     * run after the values are set, or dependent editors would keep the enabled state left from
     * the previous opening.
     */
    public final void showDialog(Component forWindow) {
        QuoteTablePermissions perm = quoteTable.getPermissions();
        QuoteTableProperties props = quoteTable.getQuoteTableProperties();

        // Each key is paired with one property field, and onConfirm uses the same pairs in
        // reverse, so a new setting needs a matching line in both methods.
        getColorPicker("bg").setColor(props.background);
        getColorPicker("bg2").setColor(props.headerBackground);
        getColorPicker("inmoney").setColor(props.upHighlight);
        getColorPicker("nearmoney").setColor(props.neutralHighlight);
        getColorPicker("outmoney").setColor(props.downHighlight);
        getCheckBox("altrows").setSelected(props.showGridLines);
        // Boxed so the value matches the Integer items in the frequency combo.
        getComboBox("altfreq").setSelectedItem(new Integer(props.columnBorderWidth));

        // Loaded only with cell-text permission, matching the guarded save in onConfirm.
        if (perm.canEditCellText) {
            getColorPicker("strikebg").setColor(props.upBackground);
            getColorPicker("strikefg").setColor(props.upText);
        }
        getColorPicker("symbolbg").setColor(props.neutralBackground);
        getColorPicker("symbolbg2").setColor(props.highlightBackground);
        getColorPicker("symbolfg").setColor(props.neutralText);
        getColorPicker("actindfg").setColor(props.negativeColor);
        getFontChooser("textfont").setFontValue(props.plainFont);
        getColorPicker("textcol").setColor(props.textColor);
        getColorPicker("selbg").setColor(props.totalsTextColor);
        // The comment editors are loaded and saved only with comment permission, the same test
        // that adds their panel.
        if (perm.canEditComments) {
            getFontChooser("commentfont").setFontValue(props.italicFont);
            getColorPicker("commentbg").setColor(props.gridColor);
            getColorPicker("commentfg").setColor(props.summaryTextColor);
        }
        getColorPicker("zero").setColor(props.cursorColor);
        getColorPicker("up").setColor(props.positiveColor);
        getColorPicker("down").setColor(props.alertColor);
        // The coloring and flashing combos convert to and from policies through the inherited
        // selectHighlightOption and buildHighlightPolicy; onConfirm passes CHANGE for coloring and
        // LAST for flashing.
        selectHighlightOption(getComboBox("coloring"), props.changeHighlightPolicy);
        getCheckBox("retsymcol").setSelected(props.retainSymbolColor);

        // Maps highlightMode onto the tick display order: sign gives 1, arrow gives 2, and
        // anything else, including null or off, gives 0. Calling equals on the literal avoids a
        // null check.
        int tdIdx = 0;
        if ("sign".equals(props.highlightMode)) tdIdx = 1;
        else if ("arrow".equals(props.highlightMode)) tdIdx = 2;
        getComboBox("tickdisplay").setSelectedIndex(tdIdx);

        // Only two entries here: arrow gives 1 and every other value gives 0, the sign entry.
        tdIdx = 0;
        if ("arrow".equals(props.changeDisplayMode)) tdIdx = 1;
        getComboBox("tickcoldisplay").setSelectedIndex(tdIdx);

        selectHighlightOption(getComboBox("flashing"), props.flashingPolicy);
        getCheckBox("showhorgrid").setSelected(props.showHeader);
        getCheckBox("showvergrid").setSelected(props.showRowNumbers);
        getColorPicker("gridcol").setColor(props.separatorColor);
        getColorPicker("bufferbg").setColor(props.dividerColor);
        getCheckBox("showmonth").setSelected(props.wrapText);
        getCheckBox("showsymdesc").setSelected(props.autoFit);
        getCheckBox("show52ind").setSelected(props.showIcons);
        getCheckBox("showfullprec").setSelected(props.flashOnChange);
        getCheckBox("showfullpriceprec").setSelected(props.animateChanges);

        // Reverses the decimalPlaces encoding: a positive value means checked, and its magnitude
        // minus one, floored at 0, is the view index. Examples: -3 gives unchecked with index 2, 2
        // gives checked with index 1, and 0 gives unchecked with index 0.
        getCheckBox("showheader").setSelected(props.decimalPlaces > 0);
        getComboBox("headerview").setSelectedIndex(Math.max(Math.abs(props.decimalPlaces) - 1, 0));
        getCheckBox("showfooter").setSelected(props.showFooter);
        getCheckBox("synccolwidths").setSelected(props.compactRows);
        getCheckBox("wrapcolumns").setSelected(props.showSummary);
        getCheckBox("sortcolsep").setSelected(props.sortColumnsAroundSeparator);
        getCheckBox("fittowidth").setSelected(props.fitToWidth);
        // The put/call, underlier and expiration header flags are loaded only with this
        // permission, matching onConfirm.
        if (perm.canEditPutCallHeaders) {
            getCheckBox("showputcallhead").setSelected(props.sortable);
            getCheckBox("showunderlier").setSelected(props.resizable);
            getCheckBox("showexpheader").setSelected(props.draggable);
        }
        getCheckBox("centerheader").setSelected(props.boldHeader);

        // Only the enabled flags are restored; which action each combo selects was fixed in the
        // constructor.
        getCheckBox("issingleclickaction").setSelected(props.singleClickActionEnabled);
        getCheckBox("isdoubleclickaction").setSelected(props.doubleClickActionEnabled);

        // Runs after every base editor holds its current value and before the enabled states are
        // refreshed.
        afterLoad();

        GuiUtil.centerComponentOn(this, GuiUtil.getParentWindow(forWindow));
        updateEnabledState();
        setVisible(true);
    }

    /**
     * Empty by default; p is the root panel and rootIdx the first free row below the built-in
     * sections.
     */
    protected void addExtraRows(GridPanel p, int rootIdx) {

    }

    /**
     * Empty hook; showDialog calls it once the base editors are loaded.
     */
    protected void afterLoad() {

    }

    /**
     * Empty hook; onConfirm calls it after applyProperties and before the dialog hides and the
     * undo step is recorded.
     */
    protected void afterSave() {

    }

    /**
     * Writes every editor back into the table's live QuoteTableProperties and calls
     * applyProperties, then afterSave, then hides the dialog. When the table has an undo context,
     * it also records an undo step built from the session properties read before and after the
     * change.
     */
    @Override
    protected final void onConfirm() {
        // Read before any property is assigned so it can serve as the undo step's old state. The
        // intprtfl and extprtfl keys are removed from both the old and the new session properties.
        LCSessionProperties oldSessionProperties = quoteTable.getProperties();
        oldSessionProperties.removeProperty("intprtfl");
        oldSessionProperties.removeProperty("extprtfl");

        QuoteTablePermissions perm = quoteTable.getPermissions();
        QuoteTableProperties props = quoteTable.getQuoteTableProperties();

        props.background = getColorPicker("bg").getColor();
        props.headerBackground = getColorPicker("bg2").getColor();
        props.upHighlight = getColorPicker("inmoney").getColor();
        props.neutralHighlight = getColorPicker("nearmoney").getColor();
        props.downHighlight = getColorPicker("outmoney").getColor();
        props.showGridLines = getBooleanValue("altrows");
        // Unboxing relies on the frequency combo holding one of its Integer items.
        props.columnBorderWidth = ((Integer) getComponentValue("altfreq")).intValue();
        if (perm.canEditCellText) {
            props.upBackground = getColorPicker("strikebg").getColor();
            props.upText = getColorPicker("strikefg").getColor();
        }
        props.neutralBackground = getColorPicker("symbolbg").getColor();
        props.highlightBackground = getColorPicker("symbolbg2").getColor();
        props.neutralText = getColorPicker("symbolfg").getColor();
        props.negativeColor = getColorPicker("actindfg").getColor();
        props.plainFont = getFontChooser("textfont").getFontValue();
        props.textColor = getColorPicker("textcol").getColor();
        props.totalsTextColor = getColorPicker("selbg").getColor();

        if (perm.canEditComments) {
            props.italicFont = getFontChooser("commentfont").getFontValue();
            props.gridColor = getColorPicker("commentbg").getColor();
            props.summaryTextColor = getColorPicker("commentfg").getColor();
        }

        // The flashing policy is built from the same kind of option list with a different second
        // argument.
        props.changeHighlightPolicy = buildHighlightPolicy(getComboBox("coloring"), "CHANGE");
        props.retainSymbolColor = getBooleanValue("retsymcol");
        props.flashingPolicy = buildHighlightPolicy(getComboBox("flashing"), "LAST");
        // Turns the percent back into a ratio, so 35 becomes 0.35f; this matches the seeding in
        // the constructor.
        props.fadeRatio = ((Integer) getSpinner("flashingtrans").getValue()).intValue() / 100f;

        // Stores the value half of the selected pair (off, sign or arrow), not the displayed
        // label.
        props.highlightMode = (String) ((StringNameValuePair) getComboBox("tickdisplay").getSelectedItem()).getValue();
        props.changeDisplayMode = (String) ((StringNameValuePair) getComboBox("tickcoldisplay").getSelectedItem()).getValue();

        props.cursorColor = getColorPicker("zero").getColor();
        props.positiveColor = getColorPicker("up").getColor();
        props.alertColor = getColorPicker("down").getColor();
        props.showHeader = getBooleanValue("showhorgrid");
        props.showRowNumbers = getBooleanValue("showvergrid");
        props.separatorColor = getColorPicker("gridcol").getColor();
        props.wrapText = getBooleanValue("showmonth");
        props.autoFit = getBooleanValue("showsymdesc");
        props.showIcons = getBooleanValue("show52ind");
        props.singleClickActionEnabled = getBooleanValue("issingleclickaction");
        // The chosen action id is stored even when its checkbox is off, so switching it back on
        // keeps the same action.
        props.singleClickAction = ((PadUtils.ActionInfo) getComboBox("singleclickaction").getSelectedItem()).getId();
        props.doubleClickActionEnabled = getBooleanValue("isdoubleclickaction");
        props.doubleClickAction = ((PadUtils.ActionInfo) getComboBox("doubleclickaction").getSelectedItem()).getId();

        // A negative count keeps the chosen number of columns while the buffer column is switched off
        props.maxFlashCount = getBooleanValue("isbuffcol") ? ((Integer) getSpinner("buffcol").getValue()).intValue() : -((Integer) getSpinner("buffcol").getValue()).intValue();
        props.dividerColor = getColorPicker("bufferbg").getColor();
        props.flashOnChange = getBooleanValue("showfullprec");
        props.animateChanges = getBooleanValue("showfullpriceprec");

        // Sign tells whether the header is shown, magnitude is the header view index + 1
        props.decimalPlaces = getBooleanValue("showheader") ? getComboBox("headerview").getSelectedIndex() + 1 : -getComboBox("headerview").getSelectedIndex() - 1;
        props.showFooter = getBooleanValue("showfooter");

        // Guarded by the same permission as the load in showDialog, so the unloaded checkboxes do
        // not overwrite these fields.
        if (perm.canEditPutCallHeaders) {
            props.sortable = getBooleanValue("showputcallhead");
            props.resizable = getBooleanValue("showunderlier");
            props.draggable = getBooleanValue("showexpheader");
        }

        props.compactRows = getBooleanValue("synccolwidths");
        props.showSummary = getBooleanValue("wrapcolumns");
        props.sortColumnsAroundSeparator = getBooleanValue("sortcolsep");
        props.fitToWidth = getBooleanValue("fittowidth");
        props.boldHeader = getBooleanValue("centerheader");

        // Same test as in the constructor, the only place statusFlagsGrid is created.
        if (perm.canEditFlags && LiveChartState.getInstance().getBooleanParameter("PERMISSION_ALLOW_FLAGS")) {
            props.statusIndexes = statusFlagsGrid.getCheckedFlags();
            props.statusColors = statusFlagsGrid.getColors();
        }

        // Black-Scholes settings are not copied into props; the panel's onAction is called
        // instead, before applyProperties.
        if (perm.canEditBlackScholes && LiveChartState.getInstance().getBooleanParameter("PERMISSION_ALLOW_BLACK_SCHOLES")) {
            blackScholesPanel.onAction();
        }

        // Applied once, after every field has been assigned, so the table sees a consistent set of
        // settings.
        quoteTable.applyProperties();

        afterSave();

        setVisible(false);

        // If the table has no undo context, no undo step is recorded; the changes stay applied
        // either way.
        UndoableContext context = UndoManager.findContext(quoteTable);
        if (context != null) {
            // Read after applyProperties and afterSave, so it reflects the new settings; the same
            // two keys are removed as from the old properties.
            LCSessionProperties newSessionProperties = quoteTable.getProperties();
            newSessionProperties.removeProperty("intprtfl");
            newSessionProperties.removeProperty("extprtfl");
            UndoActionState undoState = new UndoActionState(UndoActionId.wl_chg_disp_props, oldSessionProperties, newSessionProperties);
            UndoManager.getInstance().recordAction(context, undoState);
        }
    }

    /**
     * Seven shared options in a fixed order, returned as a fixed-size list from Arrays.asList; a
     * subclass may override it to offer a different list.
     */
    protected Collection getColoringValues() {
        return Arrays.asList(new StringNameValuePair[]{noneOption, allCellsOption, symbolOption, lastOption, changeOption, lastWithChangeOption, lastOrSettleOption});
    }

    /**
     * Same seven options as the colouring list, in the same order.
     */
    public Collection getFlashingValues() {
        return Arrays.asList(new StringNameValuePair[]{noneOption, allCellsOption, symbolOption, lastOption, changeOption, lastWithChangeOption, lastOrSettleOption});
    }

    /**
     * Sets only enabled flags, never values, from the current state of each controlling checkbox
     * or combo; listeners call it and showDialog calls it at the end. Disabled editors keep their
     * contents, and onConfirm still saves them.
     */
    public void updateEnabledState() {
        // One checkbox controls the second table background, the second symbol background and the
        // row frequency.
        boolean enableAltBg = getBooleanValue("altrows");
        getComponent("bg2").setEnabled(enableAltBg);
        getComponent("bg2label").setEnabled(enableAltBg);
        getComponent("symbolbg2").setEnabled(enableAltBg);
        getComponent("symbolbg2label").setEnabled(enableAltBg);
        getComponent("altfreq").setEnabled(enableAltBg);
        getComponent("singleclickaction").setEnabled(getBooleanValue("issingleclickaction"));
        getComponent("doubleclickaction").setEnabled(getBooleanValue("isdoubleclickaction"));
        getComponent("headerview").setEnabled(getBooleanValue("showheader"));
        getComponent("buffcol").setEnabled(getBooleanValue("isbuffcol"));
        getComponent("bufferbg").setEnabled(getBooleanValue("isbuffcol"));
        // Editable only while colouring is set to the all-cells option; calling equals on that
        // option also covers a null selection.
        getComponent("retsymcol").setEnabled(allCellsOption.equals(getComboBox("coloring").getSelectedItem()));
        // Guarded by the lookup, and sorting around the separator is editable only while column
        // wrapping is off.
        if (getComponent("wrapcolumns") != null) {
            getComponent("sortcolsep").setEnabled(!getBooleanValue("wrapcolumns"));
        }
    }

}
