/*
 * Checks a heading name typed into the input dialog and, when it passes, stores the quote table's
 * current active fields under that name through the quote factory's FieldSetUtil. An empty name, a
 * predefined set name or the custom heading title shows an error and returns false. A free name is
 * added at once, and a taken user name is replaced only after the user confirms.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.dialogs.ActiveFieldSelectionDialog;
import com.lanvofen.livecharts.dialogs.InputDialog;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Dialog that saves the table's current active fields as a named field set; validate returns true
 * only once the set has been added or replaced.
 */
final class SaveHeadingDialog extends InputDialog
{
    /**
     * Used only as the owner of the overwrite confirmation.
     */
    private Component parent;
    private QuoteTable table;
    
    SaveHeadingDialog(final QuoteTable table, final String title, final String prompt, final String initialValue, final int columns, final Component parent) {
        super(title, prompt, initialValue, columns);
        this.table = table;
        this.parent = parent;
    }
    
    @Override
    protected final boolean validate(final String s) {
        if (CommonUtils.isEmpty(s)) {
            this.showError(Messages.getString("comp.newquotes.invhname"));
            return false;
        }
        // Fetched once and used for every name test and for the add or update, so checks and
        // writes all go to the same field-set store.
        final FieldSetUtil fieldSetUtil = this.table.getQuoteFactory().getFieldSetUtil();
        // Predefined names and the custom heading title are both rejected with an error, and
        // validate returns false.
        if (fieldSetUtil.isPredefinedFieldSet(s)) {
            this.showError(Messages.format("comp.newquotes.preheadex", new Object[] { s }));
        }
        else if (ActiveFieldSelectionDialog.getHeadingCustomTitle().equals(s)) {
            this.showError(Messages.getString("comp.newquotes.invhname") + " (" + ActiveFieldSelectionDialog.getHeadingCustomTitle() + ")!");
        }
        else {
            // The fields are read only after every name check has passed, so the saved set is the
            // table's columns at the moment of saving.
            final ActiveField[] fields = this.table.getQuotesModel().getActiveFields(false);
            if (!fieldSetUtil.hasUserFieldSet(s)) {
                fieldSetUtil.addUserFieldSet(s, fields);
                return true;
            }
            // An existing name is overwritten only when the confirm dialog returns YES_OPTION; any other
            // answer returns false and changes nothing.
            if (GuiUtil.showQuestionDialog(this.parent, Messages.format("comp.newquotes.overwhead", new Object[] { s }), false) == JOptionPane.YES_OPTION) {
                fieldSetUtil.updateUserFieldSet(s, fields);
                return true;
            }
        }
        // Reached after any error or a declined overwrite, and in both cases nothing has been
        // saved.
        return false;
    }
}
