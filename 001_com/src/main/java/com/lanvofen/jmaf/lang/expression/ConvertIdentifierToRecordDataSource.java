/*
 * Turns an identifier in an expression into a record data source, through two protected hooks that
 * subclasses override. When shortcuts are enabled and ExpressionShortcutsManager knows the name,
 * createInterpreter builds a nested interpreter, which evaluates the shortcut's expression; the
 * result is renamed after the shortcut. Otherwise createSource makes the source for the raw
 * symbol. The visited set follows the shortcut names already being expanded down one chain of
 * nested lookups.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.SessionRecordDataSource;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;

import java.util.HashSet;
import java.util.Set;

public class ConvertIdentifierToRecordDataSource extends IdentifierImplicitConversion {

    /**
     * Protected so that subclasses can build their own sources and nested converters against the
     * same session.
     */
    protected Session session;
    private Set visited;
    /**
     * When false, every identifier goes straight to createSource, and containsName is never
     * called, because the test short-circuits.
     */
    protected boolean shortcutsEnabled;

    public ConvertIdentifierToRecordDataSource(
            final Session session, final boolean shortcutsEnabled) {

        this(session, shortcutsEnabled, new HashSet());

    }

    public ConvertIdentifierToRecordDataSource(
            final Session session,
            final boolean shortcutsEnabled, final Set visited) {

        this.session = session;
        this.visited = visited;
        this.shortcutsEnabled = shortcutsEnabled;

    }

    public Class getReturnType() {

        return RecordDataSource.class;

    }

    public final Object convert(final Object value) {

        RecordDataSource result;
        String str = value.toString();
        ExpressionShortcutsManager esm = ExpressionShortcutsManager.getInstance();

        if (this.shortcutsEnabled && esm.containsName(str, visited)) {

            String expression = esm.lookupExpression(str, visited);

            //Track the identifier in a copy, so only the nested
            //lookups of this expression see it.
            Set newVisitedSet = new HashSet(visited);
            newVisitedSet.add(str);

            // Built through the overridable hook, so a subclass chooses the converters used inside
            // the expression.
            RecordDataSourceExpressionInterpreter interp =
                    this.createInterpreter(newVisitedSet);

            StringLexer lexer = new StringLexer(expression);
            RecordDataSource inner = (RecordDataSource) interp.evaluateAs(lexer,
                    RecordDataSource.class);

            // Whatever source the expression evaluates to is wrapped so that it carries the
            // shortcut name.
            result = new RenamedRecordDataSource(str, inner);

        }
        else {

            result = this.createSource(value);

        }

        return result;

    }

    protected RecordDataSourceExpressionInterpreter createInterpreter(
            final Set newVisitedSet) {

        RecordDataSourceExpressionInterpreter interp;
        interp = new RecordDataSourceExpressionInterpreter();
        // Nested converters inherit the session and the shortcut setting and take the extended
        // visited set.
        interp.addImplicitConverter(new ConvertIdentifierToRecordDataSource(
                this.session, this.shortcutsEnabled, newVisitedSet));

        interp.addImplicitConverter(new ConvertIdentifierToRecordDataSourceFieldPair(
                this.session, this.shortcutsEnabled, newVisitedSet));
        // Numbers in the expression become constant record sources.
        interp.addImplicitConverter(new ConvertDoubleToRecordDataSource());

        return interp;

    }

    protected RecordDataSource createSource(final Object value) {

        // Default raw source: the identifier's text as a symbol name in the session; the countable
        // subclass replaces it.
        return new SessionRecordDataSource(new RawSymbolName(value.toString()),
                this.session);

    }

}
