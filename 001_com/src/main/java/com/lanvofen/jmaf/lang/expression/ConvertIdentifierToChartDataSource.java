/*
 * Turns an identifier in an expression into a chart data source. If ExpressionShortcutsManager
 * knows the name as a shortcut, a nested DataSourceExpressionInterpreter parses and evaluates the
 * stored expression, and the result is renamed after the shortcut. Any other name becomes a
 * session-backed source for that raw symbol. The visited set carries the shortcut names already
 * being expanded along one chain of nested lookups, and it is passed to the manager with each
 * query.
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

public final class ConvertIdentifierToChartDataSource extends
        IdentifierImplicitConversion {

    private Session session;
    private ChartProperties properties;
    /**
     * Names of the shortcuts being expanded on the path to this converter; the set is only read
     * and copied, never changed.
     */
    private Set visited;

    public ConvertIdentifierToChartDataSource(final Session session,
            final ChartProperties properties) {

        // A top-level converter starts with an empty set.
        this(session, properties, new HashSet());

    }

    public ConvertIdentifierToChartDataSource(final Session session,
            final ChartProperties properties, final Set visited) {

        this.session = session;
        this.properties = properties;
        this.visited = visited;

    }

    public final Class getReturnType() {

        return ChartDataSource.class;

    }

    public final Object convert(final Object value) {

        ChartDataSource result;
        String str = value.toString();
        ExpressionShortcutsManager esm = ExpressionShortcutsManager.getInstance();

        // The test and the lookup both receive the visited names, so the manager decides with the
        // current expansion chain in view.
        if (esm.containsName(str, visited)) {

            String expression = esm.lookupExpression(str, visited);

            //Track the identifier in a copy, so only the nested
            //lookups of this expression see it.
            Set newVisitedSet = new HashSet(visited);
            newVisitedSet.add(str);

            // An expression with a leading equals sign and one without go through the same steps
            // here: a new lexer over the full text, a nested interpreter, then renaming.
            if (expression.startsWith("=")) {

                StringLexer lexer = new StringLexer(expression);
                DataSourceExpressionInterpreter interp = new DataSourceExpressionInterpreter();
                // The nested converters get the extended set: if shortcut A uses shortcut B, B is
                // looked up with {A}, and names inside B are looked up with {A, B}.
                interp.addImplicitConverter(new ConvertIdentifierToChartDataSource(
                        this.session, this.properties, newVisitedSet));

                interp.addImplicitConverter(new ConvertIdentifierToDataSourceFieldPair(
                        this.session, this.properties, newVisitedSet));

                ChartDataSource inner = (ChartDataSource) interp.evaluateAs(lexer,
                        ChartDataSource.class);
                // The result is wrapped so that it carries the shortcut name instead of the inner
                // expression's own name.
                result = new RenamedChartDataSource(str, inner);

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
                result = new RenamedChartDataSource(str, inner);

            }

        }
        else {

            // The name is not a shortcut, so the identifier text is used as a raw symbol name and
            // resolved through the session with the chart properties.
            result = new SessionChartDataSource(new RawSymbolName(value.toString()),
                    this.session, this.properties);

        }

        return result;

    }

}
