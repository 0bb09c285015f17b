/*
 * Turns an identifier in an expression into a DataSourceFieldPair whose data source is a chart
 * data source and whose field part is null. The data source is resolved as in
 * ConvertIdentifierToChartDataSource. A shortcut known to ExpressionShortcutsManager is expanded
 * by a nested DataSourceExpressionInterpreter and renamed after the shortcut, and any other name
 * becomes a session chart source for that raw symbol. The visited set follows the shortcut names
 * already being expanded.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.SessionChartDataSource;
import com.lanvofen.jmaf.charts.study.util.RenamedChartDataSource;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;

import java.util.HashSet;
import java.util.Set;

public final class ConvertIdentifierToDataSourceFieldPair extends
        IdentifierImplicitConversion {

    private Session session;
    private ChartProperties properties;
    /**
     * Shortcut names being expanded on the way to this converter; the set is only copied, never
     * changed in place.
     */
    private Set visited;

    public ConvertIdentifierToDataSourceFieldPair(
            final Session session, final ChartProperties properties) {

        this(session, properties, new HashSet());

    }

    public ConvertIdentifierToDataSourceFieldPair(
            final Session session,
            final ChartProperties properties, final Set visited) {

        this.session = session;
        this.properties = properties;
        this.visited = visited;

    }

    public final Class getReturnType() {

        return DataSourceFieldPair.class;

    }

    public final Object convert(final Object value) {

        ChartDataSource ds;
        String str = value.toString();
        ExpressionShortcutsManager esm = ExpressionShortcutsManager.getInstance();

        // The manager receives the visited names with both the test and the lookup.
        if (esm.containsName(str, visited)) {

            String expression = esm.lookupExpression(str, visited);

            // Copying leaves the caller's set unchanged, so sibling identifiers in the same
            // expression are checked against the original chain rather than against each other's
            // names.
            Set newVisitedSet = new HashSet(visited);
            newVisitedSet.add(str);

            // Both branches lex the full expression text, leading equals sign included, and use
            // the same nested converters.
            if (expression.startsWith("=")) {

                StringLexer lexer = new StringLexer(expression);
                DataSourceExpressionInterpreter interp = new DataSourceExpressionInterpreter();
                interp.addImplicitConverter(new ConvertIdentifierToChartDataSource(
                        this.session, this.properties, newVisitedSet));

                // Nested identifiers that must become a field pair are handled by a new instance
                // of this class that carries the extended set.
                interp.addImplicitConverter(new ConvertIdentifierToDataSourceFieldPair(
                        this.session, this.properties, newVisitedSet));

                ChartDataSource inner = (ChartDataSource) interp.evaluateAs(lexer,
                        ChartDataSource.class);

                // The inner result is evaluated as a ChartDataSource and renamed to the shortcut
                // name before it is paired.
                ds = new RenamedChartDataSource(str, inner);

            }
            else {

                StringLexer lexer = new StringLexer(expression);
                DataSourceExpressionInterpreter interp = new DataSourceExpressionInterpreter();
                interp.addImplicitConverter(new ConvertIdentifierToChartDataSource(
                        this.session, this.properties, newVisitedSet));

                interp.addImplicitConverter(new ConvertIdentifierToDataSourceFieldPair(
                        this.session, this.properties, newVisitedSet));

                ChartDataSource inner = (ChartDataSource) interp.evaluateAs(lexer,
                        ChartDataSource.class);

                ds = new RenamedChartDataSource(str, inner);

            }

        }
        else {

            // The name is not a shortcut, so its text becomes a raw symbol resolved through the
            // session with the chart properties.
            ds = new SessionChartDataSource(new RawSymbolName(value.toString()),
                    this.session, this.properties);

        }

        // Only the data source is filled in; the field part of the pair is always null here.
        return new DataSourceFieldPair(ds, null);

    }

}
