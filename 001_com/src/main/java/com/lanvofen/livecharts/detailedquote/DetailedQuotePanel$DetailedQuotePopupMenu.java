package com.lanvofen.livecharts.detailedquote;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.dialogs.ActiveFieldSelectionDialog;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.RTDManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetConstants;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.Position;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

final class DetailedQuotePanel$DetailedQuotePopupMenu extends LCPopupMenu {
    final DetailedQuotePanel panel;

    /**
     * Builds the whole menu from the panel state at open time; enable and check states are fixed
     * here and do not follow later selection changes.
     */
    DetailedQuotePanel$DetailedQuotePopupMenu(DetailedQuotePanel panel, String symbol, ActiveField activeField) {
        this.panel = panel;
        // Add field groups for instrument

        addSubmenu("fields", DetailedQuotePanel.languageManager.getMenuString("fields"), null);
        Command defFields = new Command() {
            public void execute() {
                // With instrument fields off, the defaults for instrument id 0 are used whatever
                // the panel's instrument is.
                if (panel.properties.showInstrumentFields) {
                    panel.setFields(InstrumentFields.getDefaultFieldsForIntrument(panel.instrumentId));
                } else {
                    panel.setFields(InstrumentFields.getDefaultFieldsForIntrument(0));
                }

                panel.requestRepaint();
            }
        };

        addSubmenuItem("fields", DetailedQuotePanel.languageManager.getMenuString("default"), null, -1, defFields);
        addSubmenuSeparator("fields");

        FieldSetUtil fieldSetUtil = FieldSetManager.getFieldSetUtil(
            FieldSetConstants.DETAILED_QUOTE);

        // Radio items are checked by name against the field set that matches the panel's current
        // fields.
        final String curFieldSet = fieldSetUtil.findFieldSetName(panel.getFields());

        Map<String, FieldSet> fieldSets = fieldSetUtil.getPredefinedFieldSets();

        for (Iterator<Map.Entry<String, FieldSet>> iter = fieldSets.entrySet().iterator();
             iter.hasNext();) {

            Map.Entry<String, FieldSet> dit = iter.next();

            final String descName = dit.getKey();
            final ActiveField[] groupFields = (dit.getValue()).getActiveFields();

            boolean isCurrent = descName.equals(curFieldSet);

            // A field set with no fields leaves the panel unchanged.
            Command command = new Command() {
                public void execute() {
                    if (groupFields != null) {
                        panel.setFields(groupFields);
                    }
                }
            };

            // Predefined sets are shown by translated name; the user sets below show their own
            // name.
            addSubmenuRadioItem("fields", DetailedQuotePanel.languageManager.getString(fieldSetUtil.getI18Key(descName)), null, -1, isCurrent,
                command);
        }

        addSubmenuSeparator("fields");

        fieldSets = fieldSetUtil.getUserDefinedFieldSets();

        for (Iterator<Map.Entry<String, FieldSet>> iter = fieldSets.entrySet().iterator();
             iter.hasNext();) {
            Map.Entry<String, FieldSet> dit = iter.next();

            String descName = dit.getKey();
            final ActiveField[] groupFields = (dit.getValue()).getActiveFields();

            Command eCommand = new Command() {
                public void execute() {
                    if (groupFields != null) {
                        panel.setFields(groupFields);
                    }
                }
            };

            addSubmenuRadioItem("fields", descName, null, -1, descName.equals(curFieldSet), eCommand);
        }

        addSubmenuSeparator("fields");

        Command customize = new Command() {
            public void execute() {
                List<ActiveField> defaultFields = panel.getFieldsList();

                LCPadInfo padInfo = panel.getPadInfo();
                String dialogTitle;
                if (padInfo != null){
                    dialogTitle = DetailedQuotePanel.languageManager.getFormattedString("comp.detquote.deffldtitle", new Object[] { padInfo.getLabel() });
                } else {
                    dialogTitle = DetailedQuotePanel.languageManager.getString("comp.detquote.defflds");
                }

                ActiveFieldSelectionDialog dialog = new ActiveFieldSelectionDialog(
                    dialogTitle,
                    StandardActiveFields.getAvailableFieldsAsList(),
                    defaultFields, fieldSetUtil, false);

                // A null result leaves the fields as they were.
                Collection<ActiveField> flds = dialog.showDialog(
                    panel);

                if (flds != null) {
                    panel.setFields(flds.toArray(new ActiveField[0]));
                }
            }
        };

        addSubmenuItem("fields", DetailedQuotePanel.languageManager.getMenuString("customize") + "...", null, -1, customize);

        // Symbol actions are added only when a symbol is set.
        if (!CommonUtils.isEmpty((Object) symbol)) {
            addSeparator();
            super.populateSymbolMenu(null, symbol, activeField);
        }

        addSeparator();

        // Check if the selection is empty
        boolean emptySelection = panel.selection.isEmpty();
        boolean normalSelection = false;

        // Get common mark (tag index, -1 for no mark, -2 for mixed values)
        int commonMark = -2;
        // -2 is also the starting value, so the first field sets the mark. Marks 1 and 1 give 1,
        // no mark twice gives -1, and 1 with no mark gives -2. Empty cells are skipped, so a
        // selection of only empty cells leaves -2 and normalSelection false.
        for (Iterator<Position> iter = panel.selection.iterator(); iter.hasNext();) {
            Position pos = iter.next();

            ActiveField field = panel.getFieldAt(pos);

            if (field == null) {
                // Empty cell
                continue;
            }

            normalSelection = true;

            Integer mark = (Integer)panel.taggedFields.get(field);
            if (mark != null) {
                if (commonMark == -2 || mark.intValue() == commonMark) {
                    commonMark = mark.intValue();
                } else {
                    commonMark = -2;
                    break;
                }
            } else {
                // The field has no mark
                if (commonMark != -2 && -1 != commonMark) {
                    commonMark = -2;
                    break;
                }

                commonMark = -1;
            }
        }

        addSubmenu("tag", DetailedQuotePanel.languageManager.getString("comp.detquote.markfld"), null);

        // "No Mark"
        Command unmark = new Command() {
            public void execute() {
                // TODO: Check if this should be done in background
                for (Iterator<Position> iter = panel.selection.iterator(); iter.hasNext();) {
                    Position pos = iter.next();

                    ActiveField field = panel.getFieldAt(pos);

                    if (field == null) {
                        continue;
                    }

                    panel.taggedFields.remove(field);
                }

                panel.requestRepaint();
            }
        };
        
        JCheckBoxMenuItem miDetNoMark = addSubmenuCheckboxItem("tag",
            DetailedQuotePanel.languageManager.getString("comp.detquote.nomark"), null, '0',
            commonMark == -1, unmark);
        // No Mark and the numbered marks are disabled unless the selection holds at least one
        // field.
        miDetNoMark.setEnabled(normalSelection);

        addSubmenuSeparator("tag");

        int markCount = GuiUtil.getTagCount();

        for (int i = 0; i < markCount; i++) {
            // A final copy of i, since the anonymous command must capture a value that does not
            // change with the loop.
            final int key = i;

            Command mark = new Command() {
                public void execute() {
                    // TODO: Check if this should be done in background
                    for (Iterator<Position> iter = panel.selection.iterator(); iter.hasNext();) {
                        Position pos = iter.next();

                        // TODO: too expensive - keep up-to-date reverse index ?
                        ActiveField field = panel.getFieldAt(pos);

                        if (field == null) {
                            continue;
                        }

                        panel.taggedFields.put(field, key);
                    }

                    panel.requestRepaint();
                }
            };

            // Tag i is labelled i + 1 and gets the key '1' + i, so tag 0 shows as mark 1 on key
            // '1'.
            JCheckBoxMenuItem checkbox = addSubmenuCheckboxItem("tag",
                DetailedQuotePanel.languageManager.getFormattedString("comp.detquote.markx", Integer.valueOf(i + 1)),
                GuiUtil.createSquareIcon(
                    GuiUtil.getTagColor(i, panel.properties.backgroundColor)),
                '1' + i, commonMark == i, mark);

            checkbox.setEnabled(normalSelection);
        }

        // Clear all marks
        if (!panel.taggedFields.isEmpty()) {
            // Shown only when some field is tagged.
            addSubmenuSeparator("tag");

            Command clearAll = new Command() {
                public void execute() {
                    panel.taggedFields.clear();
                    panel.requestRepaint();
                }
            };

            addSubmenuItem("tag", DetailedQuotePanel.languageManager.getString(
                    "comp.detquote.clearallmarks"),
                null, -1, clearAll);
        }

        addSubmenu("insert", DetailedQuotePanel.languageManager.getMenuString("insert"), null);

        // insert empty cell before
        Command insertBefore = new Command() {
            public void execute() {
                panel.insertEmptyCell(false);
            }
        };

        JMenuItem item = addSubmenuItem("insert", DetailedQuotePanel.languageManager.getString(
            "comp.detquote.insemptyab"),
            null, 'A', insertBefore);

        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
        // Inserting needs a selected cell, empty or not.
        item.setEnabled(!emptySelection);

        // insert empty cell after
        Command insertAfter = new Command() {
            public void execute() {
                panel.insertEmptyCell(true);
            }
        };

        item = addSubmenuItem("insert", DetailedQuotePanel.languageManager.getString(
            "comp.detquote.insemptybe"), null,
            'B', insertAfter);

        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK));
        item.setEnabled(!emptySelection);

        // delete
        addSubmenu("delete", DetailedQuotePanel.languageManager.getMenuString("delete"), null);

        // delete cell contents
        Command delCellCont = new Command() {
            public void execute() {
                panel.deleteSelectedFields(true);
            }
        };

        item = addSubmenuItem("delete", DetailedQuotePanel.languageManager.getString(
            "comp.detquote.delcellcont"),
            null, 'N', delCellCont);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        // Clearing contents needs at least one selected cell with a field; deleting cells below
        // also accepts empty cells.
        item.setEnabled(!emptySelection && normalSelection);

        // delete cell
        Command delCell = new Command() {
            public void execute() {
                panel.deleteSelectedFields(false);
            }
        };

        item = addSubmenuItem("delete",
            DetailedQuotePanel.languageManager.getString("comp.detquote.delcell"), null, 'C', delCell);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
        item.setEnabled(!emptySelection);

        addSeparator();

        // RealTimeData

        LiveChartState lcState = LiveChartState.getInstance();
        RTDManager rtdMgr = RTDManager.getInstance();
        // The RTD submenu appears only with the PERMISSION_RTD parameter set and a manager
        // present.
        if (lcState.getBooleanParameterOrDefault("PERMISSION_RTD", false) && rtdMgr != null) {

            addSubmenu("rtd", DetailedQuotePanel.languageManager.getMenuString("rtd"), null);

            final LCSessionProperties lcSessionProps = lcState.getLcPadContainer().getDefaultSessionProperties();

            final String rtdAddress = lcSessionProps.getProperty(
                "rtd.url", "http://support.example/article.asp?article=4259&p=67");

            final Command rtdDoc = new Command() {
                public void execute() {
                    lcState.getLcPadContainer()
                           .openIndependentBrowserWindow(
                        LCUtil.buildUrl(rtdAddress, null), "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
                }
            };

            // Both versions default to 0 when the session properties omit them.
            int compatibleVersion = lcSessionProps.getInt("rtd.minversion", 0);
            int upgradeVersion = lcSessionProps.getInt("rtd.availableversion", 0);

            // Without a started, compatible server the submenu holds just the configuration entry
            // that opens the browser window.
            if (rtdMgr.isRTDServerStarted() && rtdMgr.isCompatible(compatibleVersion)) {

                // An upgrade entry is added above the copy items when the running server is older
                // than the available version.
                if (rtdMgr.isOlderThan(upgradeVersion)) {

                    String ruName = lcSessionProps.getProperty("rtd.upgradename", DetailedQuotePanel.languageManager.getMenuString("rtd.ua"));

                    addSubmenuItem("rtd", ruName, null, -1, rtdDoc);
                    addSubmenuSeparator("rtd");
                }
                // RealTimeData && Permissions are set okay.
                final String[] symbols = new String[] { panel.getSymbol()};

                // noSelection is true when the panel has no symbol, which disables every copy
                // item.
                boolean noSelection = CommonUtils.isEmpty((Object) symbols[0]);

                // Copy all the displayed fields
                final Command rtdAll = new Command() {
                    public void execute() {
                        // Reads panel.fields when run, so it copies the fields shown at that
                        // moment.
                        ActiveField[] fields = (ActiveField[])panel.fields.toArray(
                            new ActiveField[panel.fields.size()]);

                        rtdMgr.copyFormulasToClipboard(symbols, fields, true);
                    }
                };

                item = addSubmenuItem("rtd", DetailedQuotePanel.languageManager.getString(
                    "comp.detquote.allfields"), null, -1, rtdAll);
                item.setEnabled(!noSelection && !panel.fields.isEmpty());

                // Copy the selected cells
                final List<ActiveField> selectedFields = new ArrayList<ActiveField>();

                // The selected fields are collected now, when the menu is built; both
                // selected-cell commands copy this list even if the selection changes later. Empty
                // cells are left out.
                for (Iterator<Position> iter = panel.selection.iterator(); iter.hasNext();) {
                    final Position pos = (Position)iter.next();

                    ActiveField field = panel.getFieldAt(pos);

                    if (field != null) {
                        selectedFields.add(field);
                    }
                }

                final Command rtdSelected = new Command() {
                    public void execute() {
                        rtdMgr.copyFormulasToClipboard(symbols,
                            (ActiveField[])selectedFields.toArray(
                                new ActiveField[selectedFields.size()]),
                            false);
                    }
                };

                item = addSubmenuItem("rtd", DetailedQuotePanel.languageManager.getMenuString("selcells"), null,
                    -1, rtdSelected);
                item.setEnabled(!noSelection && !selectedFields.isEmpty());

                // Copy the selected cells, with labels
                final Command rtdSelheaders = new Command() {
                    public void execute() {
                        rtdMgr.copyFormulasToClipboard(symbols,
                            (ActiveField[])selectedFields.toArray(
                                new ActiveField[selectedFields.size()]),
                            true);
                    }
                };

                item = addSubmenuItem("rtd", DetailedQuotePanel.languageManager.getMenuString("selcellswh"), null,
                    -1, rtdSelheaders);
                item.setEnabled(!noSelection && !selectedFields.isEmpty());
            } else {
                String rtdName = lcSessionProps.getProperty("rtd.name", DetailedQuotePanel.languageManager.getMenuString("rtd.conf"));
                addSubmenuItem("rtd", rtdName, null, -1, rtdDoc);
            }
        }

        addSeparator();

        // Best fit
        Command bestFit = new Command() {
            public void execute() {
                panel.toggleBestFit();
            }
        };

        // The check state reflects panel.bestFit when the menu opens; Ctrl+B is shown as its
        // accelerator.
        JCheckBoxMenuItem cmiBestFit = (JCheckBoxMenuItem)addCheckboxMenuItem(DetailedQuotePanel.languageManager.getMenuString("bestfit"),
            null, -1, panel.bestFit, bestFit);
        cmiBestFit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
                InputEvent.CTRL_MASK));

        addSeparator();

        LCPad lcPad = panel.getParentForPopUpMenu();

        // Print and defaults entries need the parent pad and are left out without one.
        if (lcPad != null) {
            addPrintMenu(lcPad);
            addDefaultsMenu(lcPad);
            addSeparator();
        }

        DetailedQuotePanel.attachPopupMenu(lcPad, this);
    }

}
