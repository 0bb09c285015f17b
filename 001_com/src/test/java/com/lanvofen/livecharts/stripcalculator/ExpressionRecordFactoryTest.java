/*
 * Builds expression records from "=..." text against a Session made of nested proxies, in which
 * each symbol's record gives its last price from LAST, and reads the result's default field. fake
 * returns whatever its function answers; otherwise it fills primitives with defaults, uses
 * identity for hashCode and equals, and returns a further proxy for any non-java interface, so the
 * factory can walk the session's facets without meeting null.
 */
package com.lanvofen.livecharts.stripcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.lang.expression.InvalidRecordDataSource;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.StandardActiveFields;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.Test;

/**
 * Expression records, as the quote sheet, snap quote, DDE and RTD build them from "=..." text.
 */
public class ExpressionRecordFactoryTest {

    private static final Map<String, Double> LAST = Map.of("IBM", 50.0, "MSFT", 30.0);

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
            // The given function is asked first, and the defaults below apply only when it returns
            // null.
            Object r = answer == null ? null : answer.apply(m, a);
            if (r != null) return r;
            Class<?> rt = m.getReturnType();
            if (rt == boolean.class) return false;
            if (rt == int.class) return 0;
            if (rt == long.class) return 0L;
            // An unanswered double gives NaN rather than 0.
            if (rt == double.class) return Double.NaN;
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            if (m.getName().equals("equals")) return p == a[0];
            if (m.getName().equals("clone")) return p;
            // Interfaces outside java.* get another proxy, so chained calls can go on; java
            // interfaces and classes get null.
            if (rt.isInterface() && !rt.getName().startsWith("java.")) return fake(rt, null);
            return null;
        });
    }

    /**
     * Only getFacet is answered: the ActiveRecordSession facet returns records by symbol, and any
     * other facet returns a plain proxy.
     */
    private static final Session SESSION = fake(Session.class, (m, a) -> {
        if (!m.getName().equals("getFacet"))
            return null;
        if (a[0] != ActiveRecordSession.class)
            return fake((Class<?>) a[0], null);
        return fake(ActiveRecordSession.class, (m2, a2) -> {
            if (!m2.getName().equals("getActiveRecordFor"))
                return null;
            // The symbol is the RawSymbolName's text looked up in LAST; a symbol that is not there
            // gives null, and the proxy then falls back to NaN.
            String symbol = ((RawSymbolName) a2[0]).toString();
            return fake(ActiveRecord.class, (m3, a3) ->
                m3.getName().equals("getFields") ? StandardActiveFields.getAllFields()
                    : m3.getName().equals("readDoubleField") && a3[0] == StandardActiveFields.last ? LAST.get(symbol) : null);
        });
    });

    private static double last(String expression) {
        // The false flag is passed as it stands; the value read is the source's default field.
        RecordDataSource source = ExpressionRecordFactory.createRecordDataSource(SESSION, expression, false);
        return source.getRecord().readDoubleField(source.getDefaultField());
    }

    @Test
    public void arithmeticOverSymbolsAndNumbers() {
        // =IBM gives 50, =IBM*2 gives 100, and =(IBM+MSFT)/2 gives (50+30)/2 = 40.
        assertEquals(50.0, last("=IBM"), 1e-9);
        assertEquals(100.0, last("=IBM*2"), 1e-9);
        assertEquals(40.0, last("=(IBM+MSFT)/2"), 1e-9);
    }

    @Test
    public void expressionsThatDoNotParseGiveAnInvalidSource() {
        // A trailing operator and an unclosed parenthesis both fail to parse, and both factory
        // methods return an InvalidRecordDataSource instead of throwing.
        assertTrue(ExpressionRecordFactory.createRecordDataSource(SESSION, "=IBM+", false) instanceof InvalidRecordDataSource);
        assertTrue(ExpressionRecordFactory.createCountableRecordSource(SESSION, "=(IBM", false) instanceof InvalidRecordDataSource);
    }
}
