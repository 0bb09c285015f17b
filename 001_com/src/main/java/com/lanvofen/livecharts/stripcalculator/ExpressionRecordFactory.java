/*
 * Turns an expression string into a RecordDataSource by setting up a fresh interpreter with
 * implicit converters and evaluating the text once. All public entry points lead into create, and
 * they differ only in whether identifiers become countable or streaming sources. Numeric literals
 * always become constant sources through the double converter. Each call builds its own
 * interpreter, so calls share no state. A failed evaluation is logged and turned into an
 * InvalidRecordDataSource that carries the caller's original text.
 */
package com.lanvofen.livecharts.stripcalculator;

import com.lanvofen.jmaf.lang.expression.ConvertDoubleToRecordDataSource;
import com.lanvofen.jmaf.lang.expression.ConvertIdentifierToCountableRecordDataSource;
import com.lanvofen.jmaf.lang.expression.ConvertIdentifierToCountableRecordDataSourceFieldPair;
import com.lanvofen.jmaf.lang.expression.ConvertIdentifierToRecordDataSource;
import com.lanvofen.jmaf.lang.expression.ConvertIdentifierToRecordDataSourceFieldPair;
import com.lanvofen.jmaf.lang.expression.InvalidRecordDataSource;
import com.lanvofen.jmaf.lang.expression.RecordDataSourceExpressionInterpreter;
import com.lanvofen.jmaf.lang.expression.StringLexer;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.logging.Logger;

/**
 * Builds record data sources from expressions such as "=IBM.LAST*2" or "=(A+B)/2": each symbol
 * becomes a session record, numbers become constants, and expression shortcuts are expanded when
 * enabled. An expression that does not evaluate yields an InvalidRecordDataSource, never null.
 */
public final class ExpressionRecordFactory {

    private static final Logger logger = Logger.getLogger(ExpressionRecordFactory.class);

    private ExpressionRecordFactory() {
    }

    /** Streaming records. */
    public static RecordDataSource createRecordDataSource(Session session, String expression, boolean shortcutsEnabled) {
        return create(session, expression, shortcutsEnabled, false);
    }

    /** Same as createRecordDataSource. */
    public static RecordDataSource createDataSource(Session session, String expression, boolean shortcutsEnabled) {
        return create(session, expression, shortcutsEnabled, false);
    }

    /** Same as createRecordDataSource. */
    public static RecordDataSource createRecordSource(Session session, String expression, boolean shortcutsEnabled) {
        return create(session, expression, shortcutsEnabled, false);
    }

    /** Counted snapshot records instead of streaming ones. */
    public static RecordDataSource createCountableRecordSource(Session session, String expression, boolean shortcutsEnabled) {
        return create(session, expression, shortcutsEnabled, true);
    }

    /** Same as createCountableRecordSource. */
    public static RecordDataSource createSnapshotDataSource(Session session, String expression, boolean shortcutsEnabled) {
        return create(session, expression, shortcutsEnabled, true);
    }

    /**
     * The expression must not be null, because trim is called on it directly. Only one leading "="
     * is stripped, after trimming: "  =A+B " becomes "A+B", while "==A" becomes "=A" and reaches
     * the lexer with its "=".
     */
    private static RecordDataSource create(Session session, String expression, boolean shortcutsEnabled, boolean countable) {
        String text = expression.trim();
        // The leading "=" only marks the text as an expression.
        if (text.startsWith("="))
            text = text.substring(1);
        RecordDataSourceExpressionInterpreter interpreter = new RecordDataSourceExpressionInterpreter();
        // Identifiers resolve through the session, either as whole records or as record/field
        // pairs. The countable converters replace the streaming ones rather than adding to them,
        // and shortcutsEnabled is passed to both kinds.
        if (countable) {
            interpreter.addImplicitConverter(new ConvertIdentifierToCountableRecordDataSource(session, shortcutsEnabled));
            interpreter.addImplicitConverter(new ConvertIdentifierToCountableRecordDataSourceFieldPair(session, shortcutsEnabled));
        } else {
            interpreter.addImplicitConverter(new ConvertIdentifierToRecordDataSource(session, shortcutsEnabled));
            interpreter.addImplicitConverter(new ConvertIdentifierToRecordDataSourceFieldPair(session, shortcutsEnabled));
        }
        interpreter.addImplicitConverter(new ConvertDoubleToRecordDataSource());
        // Only RuntimeException is caught. Both the log line and the InvalidRecordDataSource use
        // the untrimmed expression, not the stripped text that was evaluated.
        try {
            return (RecordDataSource) interpreter.evaluateAs(new StringLexer(text), RecordDataSource.class);
        } catch (RuntimeException e) {
            logger.info("invalid expression " + expression + ": " + e.getMessage());
            return new InvalidRecordDataSource(expression);
        }
    }
}
