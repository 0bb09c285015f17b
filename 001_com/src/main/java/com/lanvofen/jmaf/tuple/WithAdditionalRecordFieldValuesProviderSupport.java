package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Session facet that supports providers of additional record field values.
 */
public interface WithAdditionalRecordFieldValuesProviderSupport
    extends SessionFacet
{
    public void registerProvider(AdditionalRecordFieldValuesProvider provider);

    /**
     * StatusFlags calls this only after isProvided has returned true for the same field.
     */
    public AdditionalRecordFieldValuesProvider findProviderFor(ActiveField field);

    public boolean isProvided(ActiveField field);
}
