/*
 * Turns an identifier in an expression into a chart layer object. For a name known to
 * ExpressionShortcutsManager, a nested DataSourceExpressionInterpreter evaluates the stored
 * expression and can resolve identifiers as layer objects, chart data sources or field pairs. If
 * the result is a function study or a raw data layer it is renamed after the shortcut, and any
 * exception during that evaluation yields an InvalidLayerObject instead. Other names become a raw
 * data layer for that symbol in the session's chart facet. The visited set carries the shortcut
 * names already being expanded.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartSession;
import com.lanvofen.jmaf.charts.InvalidLayerObject;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.charts.study.util.RenamedFunctionStudy;
import com.lanvofen.jmaf.charts.study.util.RenamedRawDataLayerObject;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;

import java.util.HashSet;
import java.util.Set;

public final class ConvertIdentifierToLayerObject extends
        IdentifierImplicitConversion {

    private Session session;
    private ChartProperties properties;
    /**
     * Chain of shortcut names being expanded above this converter; the set is read and copied,
     * never changed.
     */
    private Set visited;

    public ConvertIdentifierToLayerObject(final Session session,
            final ChartProperties properties) {

        // A top-level conversion starts with no shortcut being expanded.
        this(session, properties, new HashSet());

    }

    public ConvertIdentifierToLayerObject(final Session session,
            final ChartProperties properties, final Set visited) {

        this.session = session;
        this.properties = properties;
        this.visited = visited;

    }

    public final Class getReturnType() {

        return LayerObject.class;

    }

    public final Object convert(final Object value) {

        LayerObject lo;
        String str = value.toString();
        ExpressionShortcutsManager esm = ExpressionShortcutsManager.getInstance();

        // The manager receives the visited names with both the test and the lookup.
        if (esm.containsName(str, visited)) {

            String expression = esm.lookupExpression(str, visited);

            // The copy gains this name, so nested converters see it, while this converter and its
            // siblings keep the original set.
            Set newVisitedSet = new HashSet(visited);
            newVisitedSet.add(str);

            if (expression.startsWith("=")) {

                StringLexer lexer = new StringLexer(expression);
                DataSourceExpressionInterpreter interp = new DataSourceExpressionInterpreter();
                // These three converters let identifiers inside the shortcut expression resolve to
                // whichever of the three target types the interpreter asks for, all with the
                // extended set.
                interp.addImplicitConverter(new ConvertIdentifierToLayerObject(
                        this.session, this.properties, newVisitedSet));

                interp.addImplicitConverter(new ConvertIdentifierToChartDataSource(
                        this.session, this.properties, newVisitedSet));

                interp.addImplicitConverter(new ConvertIdentifierToDataSourceFieldPair(
                        this.session, this.properties, newVisitedSet));

                // The catch also covers a failed cast of the result to LayerObject, so a shortcut
                // whose expression cannot be evaluated still yields an object named after the
                // shortcut.
                try {

                    LayerObject inner = (LayerObject) interp.evaluateAs(lexer,
                            LayerObject.class);
                    // FunctionStudy is checked before RawDataLayerObject in this branch; a layer
                    // object of any other type is returned without renaming.
                    if (inner instanceof FunctionStudy) {

                        lo = new RenamedFunctionStudy(str, (FunctionStudy) inner);

                    }
                    else if (inner instanceof RawDataLayerObject) {

                        lo = new RenamedRawDataLayerObject(str,
                                (RawDataLayerObject) inner);

                    }
                    else {

                        lo = inner;

                    }

                }
                catch (Exception ex) { //an expression that fails yields
                    //an object representing the failure.

                    lo = new InvalidLayerObject(str, this.properties);

                }

            }
            else {

                // This branch lexes the whole expression text and uses the same three nested
                // converters as the equals-sign branch.
                StringLexer lexer = new StringLexer(expression);
                DataSourceExpressionInterpreter interp = new DataSourceExpressionInterpreter();
                interp.addImplicitConverter(new ConvertIdentifierToLayerObject(
                        this.session, this.properties, newVisitedSet));

                interp.addImplicitConverter(new ConvertIdentifierToChartDataSource(
                        this.session, this.properties, newVisitedSet));

                interp.addImplicitConverter(new ConvertIdentifierToDataSourceFieldPair(
                        this.session, this.properties, newVisitedSet));

                try {

                    LayerObject inner = (LayerObject) interp.evaluateAs(lexer,
                            LayerObject.class);
                    // This branch tests RawDataLayerObject first, so an object that is both kinds
                    // is renamed as a raw data layer here but as a function study in the other
                    // branch.
                    if (inner instanceof RawDataLayerObject) {

                        lo = new RenamedRawDataLayerObject(str,
                                (RawDataLayerObject) inner);

                    }
                    else if (inner instanceof FunctionStudy) {

                        lo = new RenamedFunctionStudy(str, (FunctionStudy) inner);

                    }
                    else {

                        lo = inner;

                    }

                }
                catch (Exception ex) { //an expression that fails yields
                    //an object representing the failure.

                    lo = new InvalidLayerObject(str, this.properties);

                }

            }

        }
        else {

            // The name is not a shortcut, so the raw symbol is bound to the session's ChartSession
            // facet, cast from the result of getFacet, together with the chart properties.
            lo = new RawDataLayerObject(new RawSymbolName(value.toString()),
                    (ChartSession) this.session.getFacet(ChartSession.class),
                    this.properties);

        }

        return lo;

    }

}
