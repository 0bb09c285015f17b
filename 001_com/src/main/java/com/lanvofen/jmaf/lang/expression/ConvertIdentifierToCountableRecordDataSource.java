/*
 * Variant of the identifier-to-record conversion that produces countable session sources. It
 * overrides the two hooks of ConvertIdentifierToRecordDataSource: raw symbols become
 * SessionCountableRecordDataSource. Shortcut expressions are evaluated by an interpreter whose
 * identifier converters are again the countable kinds, so nested names also yield countable
 * sources.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.SessionCountableRecordDataSource;

import java.util.Set;

public final class ConvertIdentifierToCountableRecordDataSource
		extends ConvertIdentifierToRecordDataSource {

	public ConvertIdentifierToCountableRecordDataSource(
			final Session session, final boolean shortcutsEnabled) {
		super(session, shortcutsEnabled);
	}

	public ConvertIdentifierToCountableRecordDataSource(
			final Session session,
			final boolean shortcutsEnabled, final Set visited) {
		super(session, shortcutsEnabled, visited);
	}

	@Override
	protected final RecordDataSourceExpressionInterpreter createInterpreter(
			final Set newVisitedSet) {

		RecordDataSourceExpressionInterpreter interp;
		interp = new RecordDataSourceExpressionInterpreter();
		// The extended visited set goes to the nested converters, so deeper lookups see this
		// shortcut's name.
		interp.addImplicitConverter(
				new ConvertIdentifierToCountableRecordDataSource(
						this.session,
						this.shortcutsEnabled, newVisitedSet));

		interp.addImplicitConverter(
				new ConvertIdentifierToCountableRecordDataSourceFieldPair(
						this.session,
						this.shortcutsEnabled, newVisitedSet));
		// Lets numeric literals inside a shortcut expression become constant record sources.
		interp.addImplicitConverter(new ConvertDoubleToRecordDataSource());

		return interp;

	}

	@Override
	protected final RecordDataSource createSource(final Object value) {

		// Builds the source for a plain identifier from its text, as a raw symbol in this
		// converter's session.
		return new SessionCountableRecordDataSource(
				new RawSymbolName(value.toString()), this.session);

	}

}
