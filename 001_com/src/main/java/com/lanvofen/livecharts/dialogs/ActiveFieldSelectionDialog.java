/*
 * Lets the user choose the active fields by moving items between an unselected list and a selected
 * list. When a FieldSetUtil is given, a drop-down and a menu button beside it let the user apply,
 * save, rename or delete named field sets. The list's change callback and showDialog both call
 * updateFieldSetSelection, which matches the current selection against the default, predefined and
 * user-defined sets and labels the drop-down to match, or with the custom heading. Confirming
 * stores the full selection in chosenFields, which showDialog returns. The flags set through the
 * setters are read when the list changes, when the menu opens and on confirm, so they are set
 * before showDialog.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.common.EntryWrapper;
import com.lanvofen.livecharts.common.LCAppendedButton;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.List2List;
import com.lanvofen.livecharts.common.ListItemColorer;
import com.lanvofen.livecharts.newquotes.ActiveFieldsSetter;
import com.lanvofen.livecharts.newquotes.QuoteFieldComparator;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public final class ActiveFieldSelectionDialog extends CommonDialog
{
    /**
     * Shared translation source for all labels and messages; dialogLanguageManager refers to the
     * same instance and supplies the error and question texts inside the InputDialog subclasses.
     */
    final static LanguageManager languageManager = LanguageManager.getInstance();
    final static LanguageManager dialogLanguageManager = languageManager;
    /**
     * Result returned by showDialog; only onConfirm assigns it, so it stays null on a fresh
     * instance that is closed without confirming.
     */
    private Collection chosenFields;
    /**
     * Source and store of the default, predefined and user-defined field sets; when null the
     * constructor builds no drop-down or menu, and the dialog's own calls never reach
     * updateFieldSetSelection.
     */
    FieldSetUtil fieldSetUtil;
    /**
     * Receives the fields chosen under Save as > Default; this built-in version stores them as the
     * default set of fieldSetUtil. setActiveFieldsSetter can replace it, or set it to null, which
     * keeps the menu item but makes it do nothing.
     */
    ActiveFieldsSetter activeFieldsSetter = new ActiveFieldsSetter()
    {
        @Override
        public final void setActiveFields(ActiveField[] activeFields)
        {
            fieldSetUtil.setDefaultFieldSet(activeFields);
        }
    };
    /**
     * When false, the OK button is disabled while the selected list is empty, onConfirm shows a
     * notice for an empty selection, and an empty chosen set cannot be saved.
     */
    boolean canFieldSetBeEmpty;
    /**
     * When false, an empty chosen set cannot be saved even if an empty selection may be confirmed.
     */
    boolean canSaveEmptyFieldSet;
    /**
     * Null when no FieldSetUtil was given; the list callback and showDialog check it before
     * refreshing the label.
     */
    LCDropDownButton fieldSetDropDown;
    /**
     * Whether the leading fixed items of the selected list take part in field-set matching and
     * saving; it is false by default, so fixed items are stripped before a set is looked up or
     * stored.
     */
    private boolean fixedItemsDefinedInFieldSets;
    /**
     * Two-list picker whose selected values are the source of every field read in this class.
     */
    List2List fieldList;
    /**
     * Whether Save as offers a Default target; it also makes the Save as submenu appear when the
     * selection already matches a named set.
     */
    boolean showDefault;

    /**
     * Localized label used as the drop-down entry for the default set; onValueSelected and
     * updateFieldSetSelection compare against it to detect that entry.
     */
    public static String getHeadingDefaultTitle()
    {
        return languageManager.getCommonText("default");
    }

    /**
     * Localized label shown when the selection matches no named set; saving or renaming refuses
     * names equal to it, so a user set cannot share that heading.
     */
    public static String getHeadingCustomTitle()
    {
        return languageManager.getCommonText("custom");
    }

    /**
     * Same as the full constructor with showDefault true.
     */
    public ActiveFieldSelectionDialog(
        String dialogTitle,
        Collection availableFields,
        Collection selectedFields,
        FieldSetUtil fieldSetUtil)
    {
        this(dialogTitle, availableFields, selectedFields, fieldSetUtil, true);
    }

    /**
     * Builds the optional field-set row, the OK and Cancel buttons and the two-list picker, then
     * lays them out in a grid with the buttons below. The selected values must be ActiveField
     * instances, since getSelectedFields casts every one of them.
     */
    public ActiveFieldSelectionDialog(
        String dialogTitle,
        Collection availableFields,
        Collection selectedFields,
        FieldSetUtil fieldSetUtil,
        boolean showDefault)
    {
        super(dialogTitle);
        this.fieldSetUtil = fieldSetUtil;
        this.showDefault = showDefault;
        // Defaults: fixed items are left out of field sets, and empty selections may be confirmed
        // and saved; the setters below change these.
        fixedItemsDefinedInFieldSets = false;
        canFieldSetBeEmpty = true;
        canSaveEmptyFieldSet = true;
        final JPanel fieldSetPanel;
        // The drop-down and its menu button exist only with a FieldSetUtil; otherwise
        // fieldSetPanel stays null and no heading row is added.
        if (fieldSetUtil != null)
        {
            fieldSetDropDown = new LCDropDownButton()
            {
                @Override
                public final void onValueSelected(Object value)
                {
                    // Choosing the default heading copies the default set's fields into the
                    // selected list; fieldList is assigned later in the constructor, so a
                    // selection made before then is ignored.
                    if (getHeadingDefaultTitle().equals(value))
                    {
                        if (fieldList != null)
                        {
                            fieldList.setSelectedValues(
                                fieldSetUtil.getDefaultFieldSet().getActiveFields());
                        }
                    }
                    else if (value instanceof EntryWrapper)
                    {
                        // Any other chosen entry is an EntryWrapper around a map entry whose value
                        // is the FieldSet to apply; a null set leaves the list unchanged.
                        FieldSet fieldSet =
                            (FieldSet)((EntryWrapper)value).getEntry().getValue();
                        if (fieldList != null && fieldSet != null)
                        {
                            fieldList.setSelectedValues(fieldSet.getActiveFields());
                        }
                    }
                }

                @Override
                public final Collection getAvailableValues()
                {
                    // Rebuilt on every call, so sets added, renamed or removed through the menu
                    // appear the next time the values are read.
                    Collection result = new ArrayList();
                    // The default heading is offered only when a default set exists, followed by a
                    // null entry that splits it from the named sets.
                    if (fieldSetUtil.isDefaultFieldSetDefined())
                    {
                        result.add(getHeadingDefaultTitle());
                        result.add(null);
                    }
                    Map predefinedFieldSetMap =
                        fieldSetUtil.getPredefinedFieldSets();

                    Map userDefinedFieldSetMap =
                        fieldSetUtil.getUserDefinedFieldSets();
                    // Predefined sets get an i18n key from fieldSetUtil for their label;
                    // user-defined sets below are wrapped without one.
                    for (Map.Entry entry: (Set<Map.Entry>)predefinedFieldSetMap.entrySet())
                    {
                        EntryWrapper entryWrapper = new EntryWrapper(entry);
                        entryWrapper.setI18nKey(fieldSetUtil.getI18Key((String)entry.getKey()));
                        result.add(entryWrapper);
                    }
                    // User-defined sets come last, after another null entry, and only when at
                    // least one exists, so an empty map adds no trailing null.
                    if (userDefinedFieldSetMap.size() > 0)
                    {
                        result.add(null);
                        for (Object item: userDefinedFieldSetMap.entrySet())
                        {
                            result.add(new EntryWrapper((Map.Entry)item));
                        }
                    }
                    return result;
                }
            };
            fieldSetDropDown.setFixedWidth(100);
            fieldSetDropDown.setHorizontalAlignment(SwingConstants.LEFT);
            // Each press builds a fresh popup menu from the current selection, so enabled states
            // and Save as targets reflect the list at that moment.
            final LCAppendedButton appendedButton =
                new LCAppendedButton(ResourceManager.moreOptionsStateIcon);
            appendedButton.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent event)
                {
                    final LCPopupMenu menu = new LCPopupMenu();
                    final FieldSet defaultFieldSet =
                        fieldSetUtil.getDefaultFieldSet();
                    // Fixed items are excluded unless fixedItemsDefinedInFieldSets is set,
                    // matching how sets are stored and looked up.
                    final ActiveField[] choosenFields =
                        (ActiveField[])getChoosenFieldsFromList().toArray(new ActiveField[0]);
                    final String predefinedName =
                        fieldSetUtil.findFieldSetName(choosenFields);
                    // readOnly is true only when no named set matches and the fields equal the
                    // default set; for example, default {A, B} with chosen {A, B} and no named
                    // match gives true. Because a found name forces readOnly false,
                    // userNameIsDefined reduces to: a name was found and it belongs to a user set.
                    boolean readOnly =
                        predefinedName == null &&
                        CommonUtils.arraysEqual(choosenFields, defaultFieldSet.getActiveFields());
                    boolean userNameIsDefined =
                        !readOnly && predefinedName != null && fieldSetUtil.hasUserFieldSet(predefinedName);
                    final JMenuItem menuItemRename =
                        menu.addMenuItem(languageManager.getText("common.rename"),
                            null,
                            -1,
                            new Command()
                            {
                                @Override
                                public final void execute()
                                {
                                    // The drop-down's current value is the set being renamed; its
                                    // string form is passed on as the old name.
                                    final String fieldSetName =
                                        fieldSetDropDown.getValue().toString();
                                    if (!CommonUtils.isEmpty(fieldSetName))
                                    {
                                        InputDialog inputDialog =
                                            new InputDialog(languageManager.getText("comp.actfldseldial.renh"),
                                                languageManager.getText("comp.actfldseldial.hname"),
                                                fieldSetName, 20)
                                        {
                                            @Override
                                            protected final boolean validate(String name)
                                            {
                                                // An empty name is refused by returning false.
                                                if (CommonUtils.isEmpty(name))
                                                {
                                                    showError(dialogLanguageManager.getText("comp.actfldseldial.invhname") + "!");
                                                    return false;
                                                }
                                                // Keeping the same name skips all checks and only
                                                // refreshes the label.
                                                if (!fieldSetName.equals(name))
                                                {
                                                    // A new name may not equal a predefined set or the
                                                    // custom heading; equal to another user set needs
                                                    // confirmation, and any answer but Yes rejects the
                                                    // name.
                                                    if (fieldSetUtil.isPredefinedFieldSet(name))
                                                    {
                                                        showError(dialogLanguageManager.format3("comp.actfldseldial.preheadex", new Object[]{name}));
                                                        return false;
                                                    }
                                                    if (getHeadingCustomTitle().equals(name))
                                                    {
                                                        showError(dialogLanguageManager.getText("comp.actfldseldial.invhname") +
                                                            " (" + getHeadingCustomTitle() + ")!");
                                                        return false;
                                                    }
                                                    if (fieldSetUtil.isUserFieldSet(name) &&
                                                        GuiUtil.showQuestionDialog(ActiveFieldSelectionDialog.this,
                                                            dialogLanguageManager.format3("comp.actfldseldial.hexover",
                                                                new Object[]{name}),
                                                                    false) != JOptionPane.YES_OPTION)
                                                    {
                                                        return false;
                                                    }
                                                    // The rename runs only after every check has passed,
                                                    // and the label is then refreshed to the new name.
                                                    fieldSetUtil.renameUserFieldSet(fieldSetName, name);
                                                }
                                                updateFieldSetSelection();
                                                return true;
                                            }
                                        };
                                        inputDialog.openDialog(
                                            ActiveFieldSelectionDialog.this);
                                    }
                                }
                            });
                    // Rename and Delete apply only to a user-defined set that matches the current
                    // selection exactly.
                    menuItemRename.setEnabled(userNameIsDefined);
                    JMenuItem menuItemDelete =
                        menu.addMenuItem(languageManager.getText("common.delete"),
                            null,
                            -1,
                            new Command()
                            {
                                @Override
                                public final void execute()
                                {
                                    String fieldSetName =
                                        fieldSetDropDown.getValue().toString();
                                    // Delete asks first with a warning icon; only Yes removes the
                                    // set, reports it and refreshes the label, which falls back to
                                    // the default or custom heading unless another set still
                                    // matches.
                                    if (!CommonUtils.isEmpty(fieldSetName) )
                                    {
                                        int result =
                                            GuiUtil.showQuestionDialog(ActiveFieldSelectionDialog.this,
                                                languageManager.format3("comp.actfldseldial.delheadtmpl",
                                                    new Object[]{fieldSetName}),
                                                    false, ResourceManager.warningStateIcon.getIcon());
                                        if (result == JOptionPane.YES_OPTION)
                                        {
                                            fieldSetUtil.removeUserFieldSet(fieldSetName);
                                            GuiUtil.showInfoDialog(ActiveFieldSelectionDialog.this,
                                                languageManager.format3("comp.actfldseldial.headdeltmpl",
                                                    new Object[]{fieldSetName}));
                                            updateFieldSetSelection();
                                        }
                                    }
                                }
                            });
                    // Same rule as Rename.
                    menuItemDelete.setEnabled(userNameIsDefined);
                    String predefinedFieldSetName =
                        fieldSetUtil.findFieldSetName(
                            (ActiveField[])getChoosenFieldsFromList().
                                toArray(new ActiveField[0]));
                    // Save as appears when the Default target is enabled or the selection matches
                    // no named set; a selection equal to a named set without the Default target
                    // gives a menu with only Rename and Delete.
                    if (showDefault || CommonUtils.isEmpty(predefinedFieldSetName))
                    {
                        menu.addSeparator();
                        menu.addSubmenu("saveas",
                            languageManager.getText("common.saveas"),
                                (Icon)null);
                        // Empty chosen fields disable the whole submenu if either flag is false;
                        // for example, canFieldSetBeEmpty true with canSaveEmptyFieldSet false
                        // still disables it.
                        if (choosenFields.length == 0 &&
                            (!canFieldSetBeEmpty || !canSaveEmptyFieldSet))
                        {
                            menu.getSubmenu("saveas").setEnabled(false);
                        }
                        else
                        {
                            if (showDefault)
                            {
                                menu.addSubmenuItem("saveas",
                                    languageManager.getText("common.default"),
                                        null, -1, new Command()
                                    {
                                        @Override
                                        public final void execute()
                                        {
                                            if (activeFieldsSetter != null)
                                            {
                                                // Fixed items are always left out here, whatever
                                                // fixedItemsDefinedInFieldSets says, and the array
                                                // is sized exactly to the collection.
                                                Collection selectedFields =
                                                    getSelectedFields(false);
                                                activeFieldsSetter.setActiveFields(
                                                    (ActiveField[])selectedFields.
                                                        toArray(new ActiveField[selectedFields.size()]));
                                                GuiUtil.showInfoDialog(ActiveFieldSelectionDialog.this,
                                                        languageManager.getText("comp.actfldseldial.selflddef"));
                                            }
                                        }
                                    });
                            }
                            // Overwrite targets and New... are offered only when the selection
                            // matches no named set.
                            if (CommonUtils.isEmpty(predefinedFieldSetName))
                            {
                                menu.addSubmenuSeparator("saveas");
                                // Read once when the menu is built and captured by each overwrite
                                // item below.
                                ActiveField[] fieldsToSave =
                                    (ActiveField[])getChoosenFieldsFromList().
                                        toArray(new ActiveField[0]);
                                for (String name: fieldSetUtil.getUserDefinedFieldSetNames())
                                {
                                    final String fieldSetName = name;
                                    final ActiveField[] chosen = fieldsToSave;
                                    menu.addSubmenuItem("saveas", fieldSetName, null,
                                        -1,
                                            new Command()
                                    {
                                        @Override
                                        public final void execute()
                                        {
                                            // Overwriting asks for confirmation over the visible
                                            // ancestor window; only Yes stores the captured fields
                                            // under that name.
                                            if (GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(ActiveFieldSelectionDialog.this),
                                                    languageManager.format3("comp.actfldseldial.overh",
                                                        new Object[]{fieldSetName}), false) == JOptionPane.YES_OPTION )
                                            {
                                                fieldSetUtil.updateUserFieldSet(fieldSetName, chosen);
                                            }
                                        }

                                    });
                                }
                                menu.addSubmenuSeparator("saveas");
                                // New... runs every check and the save inside validate, so a
                                // rejected name leaves the stored sets unchanged.
                                menu.addSubmenuItem("saveas",
                                    languageManager.getText("comp.actfldseldial.newh").concat("..."),
                                    null, -1,
                                    new Command()
                                    {
                                        @Override
                                        public final void execute()
                                        {
                                            InputDialog inputDialog =
                                                new InputDialog(languageManager.getText("comp.actfldseldial.newh"),
                                                    languageManager.getText("comp.actfldseldial.hname"), "", 20)
                                            {
                                                @Override
                                                protected final boolean validate(String name)
                                                {
                                                    if (CommonUtils.isEmpty(name))
                                                    {
                                                        showError(dialogLanguageManager.getText("comp.actfldseldial.invhname") + "!");
                                                        return false;
                                                    }
                                                    else if (fieldSetUtil.isPredefinedFieldSet(name))
                                                    {
                                                        showError(dialogLanguageManager.format3("comp.actfldseldial.preheadex", new Object[]{name}));
                                                        return false;
                                                    }
                                                    else if (getHeadingCustomTitle().equals(name))
                                                    {
                                                        showError(dialogLanguageManager.getText("comp.actfldseldial.invhname") +
                                                            " (" + getHeadingCustomTitle() + ")!");
                                                        return false;
                                                    }
                                                    else
                                                    {
                                                        // Unlike the overwrite items, the fields are read
                                                        // again here at validation time.
                                                        ActiveField[] choosenFields =
                                                            (ActiveField[])
                                                                getChoosenFieldsFromList().
                                                                    toArray(new ActiveField[0]);
                                                        // An existing user set of that name is overwritten
                                                        // only after Yes, and No rejects the name; otherwise
                                                        // a new user set is added.
                                                        if (fieldSetUtil.hasUserFieldSet(name))
                                                        {
                                                            if (GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(this),
                                                                dialogLanguageManager.format3("comp.actfldseldial.overh", new Object[]{name}),
                                                                    false) == JOptionPane.YES_OPTION)
                                                            {
                                                                fieldSetUtil.updateUserFieldSet(name, choosenFields);
                                                            }
                                                            else
                                                            {
                                                                return false;
                                                            }
                                                        }
                                                        else
                                                        {
                                                            fieldSetUtil.addUserFieldSet(name, choosenFields);
                                                        }
                                                        // The label is refreshed so the drop-down shows the
                                                        // saved name.
                                                        updateFieldSetSelection();
                                                        return true;
                                                    }

                                                }
                                            };
                                            inputDialog.openDialog(
                                                ActiveFieldSelectionDialog.this);
                                        }
                                    });
                            }
                        }
                    }
                    // The menu opens directly below the button.
                    menu.show(appendedButton, 0, appendedButton.getHeight());
                }
            });
            // Zero gaps keep the drop-down and its button side by side without spacing.
            fieldSetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            fieldSetPanel.add(fieldSetDropDown);
            fieldSetPanel.add(appendedButton);
        }
        else
        {
            fieldSetPanel = null;
        }
        // OK is created before the list so the list's change callback can toggle it.
        final JButton okButton = createOkButton();
        LCPanel okButtonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 2, 4));
        okButtonPanel.add(okButton);
        okButtonPanel.add(createCancelButton());
        // The fireChanged override keeps the drop-down label and the OK button's enabled state in
        // step with the selected list.
        fieldList = new List2List(availableFields,
            languageManager.getText("comp.actfldseldial.unflds"),
            selectedFields,
            languageManager.getText("comp.actfldseldial.selflds"),
            new QuoteFieldComparator(),
            null)
        {
            @Override
            public final void fireChanged()
            {
                if (fieldSetDropDown != null)
                {
                    updateFieldSetSelection();
                }
                // getSelectedValues counts fixed items too, so with fixed items present OK stays
                // enabled even when no other field is selected.
                if (!canFieldSetBeEmpty)
                {
                    okButton.setEnabled(fieldList.getSelectedValues().length != 0);
                }
            }
        };
        fieldList.setListPreferredSize(150, 15);
        fieldList.setListItemColorer(new ListItemColorer(this));
        GridPanel content = new GridPanel();
        content.setBorder(new EmptyBorder(2, 2, 2, 2));
        content.addTitledPanel("main", "", 0, 1, 1, 1);
        // The heading row takes row 0 when present and pushes the list to row 1; without it the
        // list sits at row 0.
        int row = 0;
        if (fieldSetPanel != null)
        {
            // fieldSetUtil may supply its own label key; an empty one falls back to the generic
            // heading key.
            String i18Key = fieldSetUtil.getI18KeyForName();
            if (CommonUtils.isEmpty(i18Key))
            {
                i18Key = "comp.actfldseldial.heading";
            }
            content.addComponentRowAligned("main",
                new Component[]{
                    new LCLabel(languageManager.getText(i18Key)),
                    fieldSetPanel},
                        0, 0, 1, 1, 0);
            row++;
        }
        content.addComponentRowAligned("main",
            new Component[]{fieldList},
                0, row, 1, 1, 0);
        
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(content, BorderLayout.CENTER);
        cp.add(okButtonPanel, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Fields as used for field sets: fixed items are included only when
     * fixedItemsDefinedInFieldSets is true.
     */
    final Collection getChoosenFieldsFromList()
    {
        return getSelectedFields(fixedItemsDefinedInFieldSets);
    }

    /**
     * Walks the selected values in order and skips the first getNumberOfFixedItems() of them
     * unless includeFixed is true; for example, selected [A, B, C, D] with 2 fixed items and
     * includeFixed false gives [C, D]. A selected value that is not an ActiveField makes the cast
     * throw ClassCastException.
     */
    private Collection getSelectedFields(boolean includeFixed)
    {
        Object[] selFieldsValues = fieldList.getSelectedValues();
        int len = selFieldsValues.length;
        Collection chosenFields = new ArrayList();
        int fixedItemsCount = fieldList.getNumberOfFixedItems();
        for (int i = 0; i < len; i++)
        {
            if (includeFixed || i >= fixedItemsCount)
            {
                chosenFields.add((ActiveField)selFieldsValues[i]);
            }
        }
        return chosenFields;
    }

    @Override
    protected final void onConfirm()
    {
        // The confirmed result always includes fixed items; an empty result with
        // canFieldSetBeEmpty false shows a notice, and the dialog is hidden either way with the
        // empty collection kept as the result.
        chosenFields = getSelectedFields(true);
        if (chosenFields != null && !canFieldSetBeEmpty &&
            chosenFields.size() == 0)
        {
            GuiUtil.showInfoDialog(this, languageManager.getText("comp.actfldseldial.emptyflset"));
        }
        super.setVisible(false);
    }

    @Override
    public final void setVisible(boolean visible)
    {
        super.setVisible(visible);
    }

    /**
     * Refreshes the drop-down label for the initial selection, centers the dialog on the owner's
     * visible window, shows it, then returns chosenFields.
     */
    public final Collection showDialog(Component owner)
    {
        if (fieldSetDropDown != null)
        {
            updateFieldSetSelection();
        }
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(owner));
        super.setVisible(true);
        // Holds the last confirmed selection; a fresh dialog closed without confirming returns
        // null.
        return chosenFields;
    }

    /**
     * Passed through to the list; the count decides how many leading selected values
     * getSelectedFields treats as fixed.
     */
    public final void setNumberOfFixedItems(int count)
    {
        fieldList.setNumberOfFixedItems(count);
    }

    /**
     * Decides whether getChoosenFieldsFromList keeps the fixed items for matching and saving field
     * sets.
     */
    public final void setFixedItemsDefinedInFieldSets(boolean fixedItemsDefinedInFieldSets)
    {
        this.fixedItemsDefinedInFieldSets = fixedItemsDefinedInFieldSets;
    }

    /**
     * Takes effect at the next list change, menu opening or confirm; the OK button's state is not
     * re-evaluated until the list changes.
     */
    public final void setCanFieldSetBeEmpty(boolean canFieldSetBeEmpty)
    {
        this.canFieldSetBeEmpty = canFieldSetBeEmpty;
    }

    /**
     * Checked only when the menu opens and the chosen set is empty.
     */
    public final void setCanSaveEmptyFieldSet(boolean canSaveEmptyFieldSet)
    {
        this.canSaveEmptyFieldSet = canSaveEmptyFieldSet;
    }

    /**
     * Replaces the Default save target; null keeps the Default menu item but makes it do nothing.
     */
    public final void setActiveFieldsSetter(ActiveFieldsSetter activeFieldsSetter)
    {
        this.activeFieldsSetter = activeFieldsSetter;
    }

    /**
     * Sets the drop-down to the default heading when the fields equal the default set and no named
     * set, otherwise to the entry whose string equals the found name, otherwise to the custom
     * heading. It needs fieldSetUtil and fieldSetDropDown to be non-null.
     */
    final void updateFieldSetSelection()
    {
        FieldSet defaultFieldSet =
            fieldSetUtil.getDefaultFieldSet();
        ActiveField[] choosenFields =
            (ActiveField[])getChoosenFieldsFromList().toArray(new ActiveField[0]);
        String predefinedName =
            fieldSetUtil.findFieldSetName(choosenFields);
        // Because && short-circuits, the default set's fields are read only when no named set
        // matched.
        boolean readOnly =
            predefinedName == null &&
            CommonUtils.arraysEqual(choosenFields, defaultFieldSet.getActiveFields());
        Collection availableValues =
            fieldSetDropDown.getAvailableValues();
        // The default heading is used only if it is offered, that is, if a default set is defined;
        // otherwise a read-only match falls through to the loop and ends at the custom heading.
        if (readOnly &&
            availableValues.contains(getHeadingDefaultTitle()))
        {
            fieldSetDropDown.setValue(getHeadingDefaultTitle(), false);
        }
        else
        {
            for (Object value: availableValues)
            {
                // A null predefinedName matches no entry, so the loop ends without a choice.
                if (value instanceof EntryWrapper &&
                    value.toString().equals(predefinedName))
                {
                    fieldSetDropDown.setValue(value, false);
                    return;
                }
            }
            // no matching field set: show the custom heading
            fieldSetDropDown.setChangeButtonTextOnValue(false);
            fieldSetDropDown.setText(getHeadingCustomTitle());
            // A blank placeholder that is not one of the offered entries, so no set stays
            // selected; it is set between the two flag calls so the heading text stays on the
            // button.
            fieldSetDropDown.setValue(" ", false);
            fieldSetDropDown.setChangeButtonTextOnValue(true);
        }
    }
}
