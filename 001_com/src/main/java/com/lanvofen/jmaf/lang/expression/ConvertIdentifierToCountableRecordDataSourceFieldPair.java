/*
 * Field-pair counterpart of the countable record conversion; it plugs into
 * ConvertIdentifierToRecordDataSourceFieldPair through createInterpreter and toRawDataSource.
 * Nested shortcut expressions are evaluated with the countable identifier and field-pair
 * converters plus the double-to-record converter, and all of them share the extended visited set.
 * Plain symbols become SessionCountableRecordDataSource objects.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.SessionCountableRecordDataSource;

import java.util.Set;

public final class ConvertIdentifierToCountableRecordDataSourceFieldPair extends
        ConvertIdentifierToRecordDataSourceFieldPair {

    public ConvertIdentifierToCountableRecordDataSourceFieldPair(
            final Session session, final boolean shortcutsEnabled) {

        super(session, shortcutsEnabled);

    }

    public ConvertIdentifierToCountableRecordDataSourceFieldPair(
            final Session session,
            final boolean shortcutsEnabled, final Set visited) {

        super(session, shortcutsEnabled, visited);

    }

    @Override
    protected final RecordDataSourceExpressionInterpreter createInterpreter(
            final Set newVisitedSet) {

        RecordDataSourceExpressionInterpreter interp;
        interp = new RecordDataSourceExpressionInterpreter();
        // m_Session and m_ShortcutsEnabled come from the superclass and are passed on unchanged,
        // so nested converters keep this converter's session and shortcut setting.
        interp.addImplicitConverter(new ConvertIdentifierToCountableRecordDataSource(
                this.m_Session, this.m_ShortcutsEnabled, newVisitedSet));

        interp.addImplicitConverter(
                new ConvertIdentifierToCountableRecordDataSourceFieldPair(
                this.m_Session, this.m_ShortcutsEnabled, newVisitedSet));
        // Numbers in a shortcut expression convert to constant record sources.
        interp.addImplicitConverter(new ConvertDoubleToRecordDataSource());

        return interp;

    }

    @Override
    protected final RecordDataSource toRawDataSource(final Object value) {

        // Builds the source for a plain identifier from its text, as a raw symbol name in this
        // converter's session.
        return new SessionCountableRecordDataSource(new RawSymbolName(value.toString()),
                this.m_Session);

    }

}
