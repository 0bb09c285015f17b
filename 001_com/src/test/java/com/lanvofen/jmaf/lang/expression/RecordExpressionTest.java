/*
 * Evaluates arithmetic expressions over quote fields against a FixedQuoteSession opened through
 * JmafSessionManager. Each result is read as a double from the default field of the
 * RecordDataSource that the interpreter returns. Every test gets a fresh session and interpreter
 * from openSession, and closeSession gives the session back.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.manager.FixedQuoteSession;
import com.lanvofen.jmaf.session.manager.JmafSessionManager;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RecordExpressionTest {
    private Session session;
    private RecordDataSourceExpressionInterpreter interpreter;

    @Before
    public void openSession() {
        session = JmafSessionManager.openSession(FixedQuoteSession.class, new Object[] { "expressions", 1 });
        interpreter = new RecordDataSourceExpressionInterpreter();
        // These three converters let bare identifiers, identifier.field pairs and number literals
        // such as the 2 below be turned into RecordDataSource values, which is what the
        // expressions in these tests need.
        interpreter.addImplicitConverter(new ConvertIdentifierToRecordDataSource(session, false, new HashSet()));
        interpreter.addImplicitConverter(new ConvertIdentifierToRecordDataSourceFieldPair(session, false, new HashSet()));
        interpreter.addImplicitConverter(new ConvertDoubleToRecordDataSource());
    }

    @After
    public void closeSession() {
        session.dispose();
    }

    private double evaluate(String expression) {
        RecordDataSource source = (RecordDataSource) interpreter.evaluateAs(new StringLexer(expression), RecordDataSource.class);
        return source.getRecord().readDoubleField(source.getDefaultField());
    }

    @Test
    public void fieldArithmeticOverTwoRecords() {
        // IBM last 105, open 100; MSFT bid 50
        assertEquals(60.0, evaluate("(IBM.last - IBM.open) * 2 + MSFT.bid"), 1e-9);
        // Divides the two bid fields: 104.5 / 50 = 2.09.
        assertEquals(2.09, evaluate("IBM.bid / MSFT.bid"), 1e-9);
    }

    @Test
    public void aFieldTheRecordLacksGivesNoValue() {
        // The second record has no open value, and the NaN read for it carries through the
        // addition, so the sum is NaN rather than 1.
        assertTrue(Double.isNaN(evaluate("MSFT.open + 1")));
    }

    @Test
    public void anUnknownFieldNameIsAnExpressionError() {
        try {
            evaluate("IBM.nosuchfield * 2");
            // Reached only if evaluate returns normally; the expected InterpreterException skips
            // past it.
            fail("an unknown field must be refused");
        } catch (InterpreterException expected) {
        }
    }
}
