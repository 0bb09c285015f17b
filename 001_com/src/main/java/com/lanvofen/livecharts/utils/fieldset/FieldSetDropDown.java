/*
 * A dropdown button that switches a field source between named field sets. The choices are a
 * default set, predefined sets, user-defined sets and a customize entry. getAvailableValues builds
 * the button's value list, and onValueSelected and the popup-menu commands send each choice to
 * setFieldSet or to the dialogs. refreshSelection maps the source's current fields back to a
 * button value. When built as a listener, source notifications arrive in onFieldSetChanged, and
 * dispose must be called to unregister. With preserveWidths on, column widths are remembered per
 * field set id in two maps, one for normal mode and one for summary mode.
 */
package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.common.EntryWrapper;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.dialogs.ActiveFieldSelectionDialog;
import com.lanvofen.livecharts.dialogs.InputDialog;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A fieldset dropdown button.
 *
 */
public final class FieldSetDropDown extends LCDropDownButton implements FieldSetChangeListener {

    /**
     * Keys that identify the two popup submenus; an item lands in a submenu by passing the same
     * key to the popup menu's add methods.
     */
    private static final String FS_ITEMS_KEY = "columns";
    private static final String FS_SAVEAS_KEY = "saveheadingas";

    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Labels are resolved once per instance, so a later language change does not affect an
     * existing button; these strings are also compared against selected values in onValueSelected
     * and refreshSelection.
     */
    private final String defaultLabel = languageManager.getCommonText("default");
    private final String customizeLabel = languageManager.getCommonText("customize").concat("...");
    /**
     * Shown as button text when the current fields match no known set, and rejected as a name in
     * showNewFieldSetDialog so no saved set can carry it.
     */
    final String customLabel = languageManager.getCommonText("custom");

    /**
     * fieldSetUtil holds the default, predefined and user-defined sets and their stored widths;
     * fieldSetSource is the component whose fields and column widths are read and replaced.
     */
    FieldSetUtil fieldSetUtil;
    FieldSetSource fieldSetSource;

    /**
     * Decides both registration in the constructor and removal in dispose, so the two stay paired.
     */
    private boolean listensToSource;

    /**
     * When true, setFieldSet captures the outgoing set's current widths before switching and
     * prefers them over stored widths when switching back.
     */
    private boolean preserveWidths;

    private String customizeDialogTitle;
    private boolean customizeDialogHasSaveAsDefault;
    /**
     * Only passed on to the customize dialog, together with fixedItemsDefinedInFieldSets.
     */
    private int numberOfFixedItems;
    private boolean silentSaveColumnWidths;
    private String submenuTitle;
    private boolean fixedItemsDefinedInFieldSets;

    /**
     * Controls whether an empty selection from the customize dialog is applied to the source; it
     * is also passed to the dialog itself.
     */
    private boolean acceptEmptyFieldSet;

    /**
     * Both maps go from a FieldSet id to an int[] of widths; they are kept apart so widths
     * captured in summary mode are only restored in summary mode, and vice versa.
     */
    private Map columnWidthsNormal;
    private Map columnWidthsSummary;

    /**
     * Creates Field set drop down.
     *
     * @param fieldSetUtil field set util
     * @param fieldSetSource field set source
     */
    public FieldSetDropDown(final FieldSetUtil fieldSetUtil, final FieldSetSource fieldSetSource) {
        // Delegates with listening enabled, so the caller must later call dispose.
        this(fieldSetUtil, fieldSetSource, true);
    }

    /**
     * Creates Field set drop down.
     *
     * @param fieldSetUtil field set util
     * @param fieldSetSource data source
     * @param listensToSource whether to register as change listener on the source
     */
    public FieldSetDropDown(final FieldSetUtil fieldSetUtil, final FieldSetSource fieldSetSource,
            final boolean listensToSource) {
        // Defaults are no width preservation, no custom title, no save-as-default option, zero
        // fixed items and a shown confirmation. A null title falls back to the localized one in
        // showCustomizeDialog, and a null submenu title falls back to the common "heading" text in
        // populatePopupMenu.
        this(fieldSetUtil, fieldSetSource, listensToSource, false, null, false, 0, false, null);

    }

    /**
     * Creates Field set drop down.
     * 
     * @param fieldSetUtil field set util
     * @param fieldSetSource data source
     * @param listensToSource whether to register as change listener on the source
     * @param preserveWidths whether column widths are kept per field set
     * @param customizeDialogTitle title of the customize dialog
     * @param customizeDialogHasSaveAsDefault whether the customize dialog offers save as default
     * @param numberOfFixedItems number of fixed items
     * @param silentSaveColumnWidths whether saving column widths shows no confirmation
     * @param submenuTitle title of the field set submenu
     */
    public FieldSetDropDown(final FieldSetUtil fieldSetUtil, final FieldSetSource fieldSetSource,
            final boolean listensToSource, final boolean preserveWidths, final String customizeDialogTitle,
            final boolean customizeDialogHasSaveAsDefault, final int numberOfFixedItems, final boolean silentSaveColumnWidths,
            final String submenuTitle) {
        this.fieldSetUtil = fieldSetUtil;
        this.fieldSetSource = fieldSetSource;
        this.listensToSource = listensToSource;
        this.preserveWidths = preserveWidths;
        this.customizeDialogTitle = customizeDialogTitle;
        this.customizeDialogHasSaveAsDefault = customizeDialogHasSaveAsDefault;
        this.numberOfFixedItems = numberOfFixedItems;
        this.silentSaveColumnWidths = silentSaveColumnWidths;
        this.submenuTitle = submenuTitle;

        columnWidthsNormal = new HashMap();
        columnWidthsSummary = new HashMap();

        if (this.listensToSource) {
            this.fieldSetSource.addChangeListener2(this);
        }

        this.setHorizontalAlignment(SwingConstants.LEFT);
        this.setForceActionOnSameValue(true);
        // The width is that of twelve underscores in the current font plus 10 pixels, which does
        // not depend on whichever label is selected.
        this.setFixedWidth(SwingUtilities.computeStringWidth(this.getFontMetrics(this.getFont()), "____________") + 10);
    }

    /**
     * Sets the preserve column widths.
     *
     * @param preserveWidths whether column widths are kept per field set
     */
    public final void setPreserveWidths(final boolean preserveWidths) {
        this.preserveWidths = preserveWidths;
    }

    /**
     * Sets the customize dialog text.
     *
     * @param customizeDialogTitle title of the customize dialog
     */
    public final void setCustomizeDialogTitle(final String customizeDialogTitle) {
        this.customizeDialogTitle = customizeDialogTitle;
    }

    /**
     * Customize Dialog Has Save As Default.
     *
     * @param customizeDialogHasSaveAsDefault whether the customize dialog offers save as default
     */
    public final void setCustomizeDialogHasSaveAsDefault(final boolean customizeDialogHasSaveAsDefault) {
        this.customizeDialogHasSaveAsDefault = customizeDialogHasSaveAsDefault;
    }

    /**
     * Sets number of fixed items.
     * 
     * @param numberOfFixedItems number of fixed items
     */
    public final void setNumberOfFixedItems(final int numberOfFixedItems) {
        this.numberOfFixedItems = numberOfFixedItems;
    }

    /**
     * Sets fixed items defined in field set.
     * 
     * @param fixedItemsDefinedInFieldSets whether fixed items are defined in field sets
     */
    public final void setFixedItemsDefinedInFieldSets(final boolean fixedItemsDefinedInFieldSets) {
        this.fixedItemsDefinedInFieldSets = fixedItemsDefinedInFieldSets;
    }

    /**
     * Sets silent save column widths.
     *
     * @param silentSaveColumnWidths whether saving column widths shows no confirmation
     */
    public final void setSilentSaveColumnWidths(final boolean silentSaveColumnWidths) {
        this.silentSaveColumnWidths = silentSaveColumnWidths;
    }

    /**
     * Sets the submenu title.
     *
     * @param submenuTitle title of the field set submenu
     */
    public final void setSubmenuTitle(final String submenuTitle) {
        this.submenuTitle = submenuTitle;
    }

    /**
     * Sets if field set can be empty.
     * 
     * @param acceptEmptyFieldSet {@code true} to accept empty field sets
     */
    public final void setAcceptEmptyFieldSet(final boolean acceptEmptyFieldSet) {
        this.acceptEmptyFieldSet = acceptEmptyFieldSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setValue(final Object value, final boolean fromRefresh) {
        // The tooltip is updated only for non-null values, and only when the button text does not
        // follow the value or the value is one of the listed choices. An empty value clears the
        // tooltip.
        if (value != null) {
            if (!isChangeButtonTextOnValue() || getAvailableValues().contains(value)) {
                setToolTipText(!CommonUtils.isEmpty(value) ? value.toString() : null);
            }
        }

        super.setValue(value, fromRefresh);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onValueSelected(final Object value) {
        // The default label only counts when a default set exists. For customize, the previous
        // text is restored first so the button does not show the customize label. refreshSelection
        // then derives the label from whatever fields the dialog applied, or left unchanged on
        // cancel. Null and other values are ignored.
        if (fieldSetUtil.isDefaultFieldSetDefined() && defaultLabel.equals(value)) {
            setFieldSet(getDefaultFieldSet());
        } else if (customizeLabel.equals(value)) {
            setText(getLastButtonText());
            showCustomizeDialog();
            refreshSelection();
        } else if (value instanceof EntryWrapper) {
            final EntryWrapper entryWrapper = (EntryWrapper) value;
            // Each EntryWrapper wraps a map entry from getAvailableValues whose value is the
            // FieldSet to apply.
            setFieldSet((FieldSet) entryWrapper.getEntry().getValue());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Collection getAvailableValues() {
        // The list is built as groups with null entries between them. Example: with a default set,
        // predefined P1 and P2, and no user sets, the list is [default, null, P1, P2, null,
        // customize]. Predefined entries get their i18n key through getI18Key, while user entries
        // use their own name as the key.
        final Collection buttonValues = new ArrayList();
        if (fieldSetUtil.isDefaultFieldSetDefined()) {
            buttonValues.add(defaultLabel);
            buttonValues.add(null);
        }

        for (final Iterator i = fieldSetUtil.getPredefinedFieldSets().entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final EntryWrapper entryWrapper = new EntryWrapper(entry);
            entryWrapper.setI18nKey(fieldSetUtil.getI18Key((String) entry.getKey()));
            buttonValues.add(entryWrapper);
        }

        if (fieldSetUtil.getUserDefinedFieldSets().size() > 0) {
            buttonValues.add(null);
            for (final Iterator i = fieldSetUtil.getUserDefinedFieldSets().entrySet().iterator(); i.hasNext();) {
                final Map.Entry entry = (Map.Entry) i.next();
                final EntryWrapper entryWrapper = new EntryWrapper(entry);
                entryWrapper.setI18nKey((String) entry.getKey());
                buttonValues.add(entryWrapper);
            }
        }

        buttonValues.add(null);
        buttonValues.add(customizeLabel);

        return buttonValues;
    }

    /**
     * {@inheritDoc}
     */
    public final void onFieldSetChanged() {
        refreshSelection();
    }

    /**
     * Selects the button value matching the source's current fields.
     */
    public final void refreshSelection() {
        // The default label is chosen only when findFieldSetName finds no named set and the fields
        // equal the default's fields element by element. Otherwise the wrappers are searched by
        // comparing their toString with the found name.
        final ActiveField[] view = fieldSetSource.getFieldsAsArray();
        final String fieldSetName = fieldSetUtil.findFieldSetName(view);
        final Collection buttonValues = getAvailableValues();
        boolean defaultSelected = false;

        if (fieldSetUtil.isDefaultFieldSetDefined()) {
            defaultSelected = fieldSetName == null && CommonUtils.arraysEqual(view, getDefaultFieldSet().getActiveFields());
            if (defaultSelected && buttonValues.contains(defaultLabel)) {
                setValue(defaultLabel, false);
                return;
            }
        }

        EntryWrapper selected = null;
        for (final Iterator i = buttonValues.iterator(); i.hasNext();) {
            final Object item = i.next();
            if (item instanceof EntryWrapper) {
                if (item.toString().equals(fieldSetName)) {
                    selected = (EntryWrapper) item;
                    break;
                }
            }
        }

        if (selected != null) {
            setValue(selected, false);
        } else {
            // No set matches, so the custom label is shown. Button text stops following the value
            // while the " " placeholder is set, so the placeholder does not overwrite the label,
            // and the following is then switched back on.
            setChangeButtonTextOnValue(false);
            setText(customLabel);
            setValue(" ", false);
            setChangeButtonTextOnValue(true);
        }
    }

    /**
     * Dispose.
     */
    public final void dispose() {
        // Removes only what the constructor registered; a button built with listensToSource false
        // never touches the source's listener list.
        if (listensToSource) {
            this.fieldSetSource.removeChangeListener(this);
        }
    }

    /**
     * fieldSet must be non-null, since its fields and id are read unconditionally. Current widths
     * are captured under the matched outgoing set's id before setFields, because afterwards
     * getColumnWidths would describe the new set. Example: switching A to B in normal mode stores
     * A's widths under A's id, and switching back restores them from columnWidthsNormal instead of
     * the stored widths.
     */
    protected final void setFieldSet(final FieldSet fieldSet) {
        if (preserveWidths) {
            final ActiveField[] view = fieldSetSource.getFieldsAsArray();
            if (view != null) {
                final FieldSet matchingFieldSet = fieldSetUtil.findMatchingFieldSet(view, getDefaultFieldSet(), true, true);
                if (matchingFieldSet != null) {
                    final int[] widths = fieldSetSource.getColumnWidths();
                    if (!fieldSetSource.isSummaryMode()) {
                        columnWidthsNormal.put(matchingFieldSet.getId(), widths);
                    } else {
                        columnWidthsSummary.put(matchingFieldSet.getId(), widths);
                    }
                }
            }
        }

        fieldSetSource.setFields(fieldSet.getActiveFields());

        int[] widths;
        if (!fieldSetSource.isSummaryMode()) {
            widths = (int[]) columnWidthsNormal.get(fieldSet.getId());
        } else {
            widths = (int[]) columnWidthsSummary.get(fieldSet.getId());
        }

        // Falls back to the widths stored through saveColumnWidths; if there are none either, the
        // widths are left as setFields left them.
        if (widths == null) {
            widths = fieldSetUtil.getWidths(fieldSet.getId(), fieldSetSource.isSummaryMode());
        }

        if (widths != null) {
            fieldSetSource.setColumnWidths(widths);
        }
    }

    /**
     * Show customize dialog.
     */
    protected final void showCustomizeDialog() {
        // Nothing opens when either collection is null. The label is not refreshed here:
        // onValueSelected calls refreshSelection afterwards, while the popup command relies on
        // onFieldSetChanged.
        final Collection availableList = fieldSetSource.getAvailableFields();
        final Collection fieldList = fieldSetSource.getFields();
        if (availableList == null || fieldList == null) {
            return;
        }

        final String title = CommonUtils.stringOrDefault(customizeDialogTitle,
                languageManager.getText("comp.fieldset.dialog.title"));

        final ActiveFieldSelectionDialog selectionDialog = new ActiveFieldSelectionDialog(title, availableList, fieldList,
                fieldSetUtil, customizeDialogHasSaveAsDefault);

        selectionDialog.setNumberOfFixedItems(numberOfFixedItems);
        selectionDialog.setFixedItemsDefinedInFieldSets(fixedItemsDefinedInFieldSets);
        selectionDialog.setCanFieldSetBeEmpty(acceptEmptyFieldSet);

        final Collection fields = selectionDialog.showDialog(this);
        // A null result leaves the fields unchanged. An empty result is applied only when
        // acceptEmptyFieldSet is true; otherwise only a non-empty result replaces the source's
        // fields.
        if (fields != null) {
            if (acceptEmptyFieldSet) {
                fieldSetSource.setFields(fields);
            } else if (fields.size() > 0) {
                fieldSetSource.setFields(fields);
            }
        }

    }

    /**
     * Gets default field set.
     *
     * @return default field set
     */
    protected final FieldSet getDefaultFieldSet() {
        return fieldSetUtil.getDefaultFieldSet();
    }

    /**
     * Nearest visible ancestor window, used as the parent of every dialog opened here.
     */
    private Component getTopParent() {
        return GuiUtil.getVisibleAncestorWindow(this);
    }

    /**
     * Show new field set dialog.
     */
    protected final void showNewFieldSetDialog() {
        // Captured once before the dialog is created so the overwrite question in validate uses
        // the same parent.
        final Component topParent = getTopParent();

        final InputDialog dialog = new InputDialog(languageManager.getText("comp.fieldset.new"),
                languageManager.getText("comp.fieldset.dialog.name"), null, 20) {
            @Override
            protected final boolean validate(final String input) {

                if (CommonUtils.isEmpty(input)) {
                    showError(languageManager.getText("comp.fieldset.dialog.emptyname"));
                    return false;
                }

                if (fieldSetUtil.isPredefinedFieldSet(input)) {
                    showError(languageManager.format3("comp.fieldset.dialog.predefex", new Object[] {input}));
                    return false;
                }

                if (customLabel.equals(input)) {
                    showError(languageManager.format3("comp.fieldset.dialog.invname", new Object[] {customLabel}));
                    return false;
                }

                final ActiveField[] view = fieldSetSource.getFieldsAsArray();
                if (fieldSetUtil.hasUserFieldSet(input)) {
                    final int answer = GuiUtil.showQuestionDialog(topParent,
                            languageManager.format3("comp.fieldset.dialog.overwite", new Object[] {input}), false);
                    if (answer != JOptionPane.YES_OPTION) {
                        return false;
                    }

                    fieldSetUtil.updateUserFieldSet(input, view);
                    return true;
                }

                fieldSetUtil.addUserFieldSet(input, view);
                return true;
            }
        };

        dialog.openDialog(topParent);
    }

    /**
     * Save column width.
     * 
     * @param fieldSet field set whose widths are saved
     * @param silent {@code true} to skip the confirmation message
     */
    protected final void saveColumnWidths(final FieldSet fieldSet, final boolean silent) {
        // A null set or an empty id stores nothing. Widths go into fieldSetUtil for the current
        // mode, which is where setFieldSet later finds them when no in-memory widths exist.
        if (fieldSet == null) {
            return;
        }

        final String id = fieldSet.getId();
        if (CommonUtils.isEmpty(id)) {
            return;
        }

        fieldSetUtil.setWidths(id, fieldSetSource.getColumnWidths(), fieldSetSource.isSummaryMode());
        if (!silent) {
            GuiUtil.showInfoDialog(getTopParent(), languageManager.getText("comp.fieldset.savecwdone"));
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void populatePopupMenu(final LCPopupMenu popupMenu) {
        // Nothing is added when the source has no fields array. matchingFieldSet is the set,
        // including the default, that the current fields equal; it decides which of the two save
        // actions is enabled at the end.
        final ActiveField[] view = fieldSetSource.getFieldsAsArray();
        if (view == null) {
            return;
        }

        final FieldSet defaultFieldSet = getDefaultFieldSet();
        final Map predefinedFieldSets = fieldSetUtil.getPredefinedFieldSets();
        final Map userFieldSets = fieldSetUtil.getUserDefinedFieldSets();
        final String fieldSetName = fieldSetUtil.findFieldSetName(view);
        final FieldSet matchingFieldSet = fieldSetUtil.findMatchingFieldSet(view, defaultFieldSet, true, true);
        final boolean matchFound = matchingFieldSet != null;

        popupMenu.addSubmenu(FS_ITEMS_KEY,
                CommonUtils.isEmpty(submenuTitle) ? languageManager.getCommonText("heading") : submenuTitle, (Icon) null);

        // toss in default item here
        if (fieldSetUtil.isDefaultFieldSetDefined()) {
            // Uses the same rule as refreshSelection: default is marked only when no named set
            // matches and the arrays are equal.
            final boolean defaultSelected = fieldSetName == null && CommonUtils.arraysEqual(view, defaultFieldSet.getActiveFields());

            popupMenu.addSubmenuRadioItem(FS_ITEMS_KEY, defaultLabel, null, -1, defaultSelected, new Command() {
                public void execute() {
                    setFieldSet(defaultFieldSet);
                }
            });
            popupMenu.addSubmenuSeparator(FS_ITEMS_KEY);
        }

        // First stick in the predefined sets - block one
        for (final Iterator i = predefinedFieldSets.entrySet().iterator(); i.hasNext();) {
            final Map.Entry field = (Map.Entry) i.next();
            final String label = (String) field.getKey();

            final FieldSet value = (FieldSet) field.getValue();
            // A predefined item is marked when its map key equals the found name; its label is the
            // localized text for that key, not the key itself.
            final boolean selected = label.equals(fieldSetName);

            popupMenu.addSubmenuRadioItem(FS_ITEMS_KEY, languageManager.getText(fieldSetUtil.getI18Key(label)), null, -1, selected,
                    new Command() {
                        public void execute() {
                            setFieldSet(value);
                        }
                    });
        }

        // then stick in the user-defined sets - block two
        if (userFieldSets.size() > 0) {
            popupMenu.addSubmenuSeparator(FS_ITEMS_KEY);

            for (final Iterator i = userFieldSets.entrySet().iterator(); i.hasNext();) {
                final Map.Entry field = (Map.Entry) i.next();
                final String label = (String) field.getKey();

                final FieldSet value = (FieldSet) field.getValue();
                // User-defined items show and compare their raw names, with no localization.
                final boolean selected = label.equals(fieldSetName);

                popupMenu.addSubmenuRadioItem(FS_ITEMS_KEY, label, null, -1, selected, new Command() {
                    public void execute() {
                        setFieldSet(value);
                    }
                });
            }
        }

        // add in the customize item
        popupMenu.addSubmenuSeparator(FS_ITEMS_KEY);
        popupMenu.addSubmenuItem(FS_ITEMS_KEY, customizeLabel, null, -1, new Command() {
            public void execute() {
                showCustomizeDialog();
            }
        });

        // add in the stuff for saving
        final JMenu saveHeadingAsMenu = popupMenu.addSubmenu(FS_SAVEAS_KEY, languageManager.getText("comp.fieldset.saveas"),
                (Icon) null);

        if (userFieldSets.size() > 0) {
            // The fields are read once while the menu is built, so overwriting a user set stores
            // the layout as it was when the menu opened.
            final ActiveField[] fields = fieldSetSource.getFieldsAsArray();
            final Component topParent = getTopParent();

            for (final Iterator i = userFieldSets.entrySet().iterator(); i.hasNext();) {
                final Map.Entry field = (Map.Entry) i.next();
                final String label = (String) field.getKey();

                popupMenu.addSubmenuItem(FS_SAVEAS_KEY, label, null, -1, new Command() {
                    public void execute() {
                        final int answer = GuiUtil.showQuestionDialog(topParent,
                                languageManager.format3("comp.fieldset.dialog.overwite", new Object[] {label}), false);
                        if (answer != JOptionPane.YES_OPTION) {
                            return;
                        }

                        // Reached only after the user confirms the overwrite question with yes.
                        fieldSetUtil.updateUserFieldSet(label, fields);
                    }
                });
            }

            popupMenu.addSubmenuSeparator(FS_SAVEAS_KEY);
        }

        popupMenu.addSubmenuItem(FS_SAVEAS_KEY, languageManager.getText("comp.fieldset.new").concat("..."), null, -1, new Command() {
            public void execute() {
                showNewFieldSetDialog();
            }
        });

        // Save-as is offered only for a layout that matches no known set, and saving widths only
        // for one that does, so each menu state enables exactly one of the two.
        saveHeadingAsMenu.setEnabled(!matchFound);

        final JMenuItem resetHeadingColWidthMenuItem = popupMenu.addMenuItem(languageManager.getText("comp.fieldset.savecw"), null,
                -1, new Command() {
                    public void execute() {
                        // Uses the set matched when the menu was built, not whatever is shown when
                        // the item is clicked.
                        saveColumnWidths(matchingFieldSet, silentSaveColumnWidths);
                    }
                });
        resetHeadingColWidthMenuItem.setEnabled(matchFound);

        popupMenu.addSeparator();
    }

}
