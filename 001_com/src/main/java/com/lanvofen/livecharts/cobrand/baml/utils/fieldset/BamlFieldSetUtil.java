/*
 * Shared base for the BAML view utilities. It derives the property key prefixes from each
 * subclass's getType and converts field arrays to and from comma-separated strings.
 */
package com.lanvofen.livecharts.cobrand.baml.utils.fieldset;

import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BamlFieldSetUtil extends FieldSetUtil {
    @Override
    protected String getPropertiesPrefix() {
        // For example, the holdings util yields global.fs.baml.bamlholdings.
        return "global.fs.baml." + this.getType();
    }

    @Override
    protected String getWidthsPrefix() {
        return "widths";
    }

    @Override
    protected String getSummaryWidthsPrefix() {
        return "summwidths";
    }

    @Override
    protected final String formatFields(final ActiveField[] fields) {
        final StringBuffer fs = new StringBuffer();

        for (final ActiveField field : fields) {
            // Each ordinal is followed by a comma, so two fields with ordinals a and b produce
            // "a,b," with a trailing comma.
            fs.append(field.getOrdinal()).append(",");
        }

        return fs.toString();
    }

    @Override
    protected final ActiveField[] parseFields(final String fields) {
        ActiveField field;

        final String vals[] = CommonUtils.split(fields, ",");

        final List fieldList = new ArrayList();

        for (final String val : vals) {
            // Each token is resolved with getFieldByName. Tokens that resolve to null are skipped,
            // so unrecognised entries shrink the result instead of raising an error.
            field = BamlStandardActiveFields.getFieldByName(val);

            if (field != null) {
                fieldList.add(field);
            }
        }

        return (ActiveField[]) fieldList.toArray(new ActiveField[]{});
    }
}
