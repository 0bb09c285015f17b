/*
 * Configures an ExpressionInterpreter whose values are chart data sources and FunctionStudy
 * objects. The constructor registers conversions from a data source to a field pair and from a
 * field pair to a study, the arithmetic operators for field with constant and field with field,
 * unary minus, the Expression color function, and constructor functions for Color and several plot
 * styles. parseMemberAccess turns source.field into a DataSourceFieldPair, and parsePrimary
 * renames a parenthesized study so its display name keeps the parentheses.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.plot.CandlestickPlotStyle;
import com.lanvofen.jmaf.charts.plot.HistogramPlotStyle;
import com.lanvofen.jmaf.charts.plot.LinePlotStyle;
import com.lanvofen.jmaf.charts.plot.StandardBarPlotStyle;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.lang.StandardFunctions;
import com.lanvofen.util.PackagedException;

import java.awt.Color;

/**
 * An interpreter that can be used to create FunctionStudy objects from expressions.
 * Identifiers of the form X.field are resolved to a DataSourceFieldPair.<p>
 * This class also registers arithmetic operators between DataSource objects and
 * between DataSource objects and doubles.
 */
public final class DataSourceExpressionInterpreter extends ExpressionInterpreter {
    public DataSourceExpressionInterpreter() {
        addImplicitConverter(new DataSourceFieldPairToLayerObject());
        addImplicitConverter(new DataSourceToDataSourceFieldPair());        
        
        // Dual functions
        addFunction(new DataSourceAndDouble("+", true, new AddBinaryOp()));
        // Each operator is registered twice, with the data source first and second, so either
        // operand order finds a matching function.
        addFunction(new DataSourceAndDouble("+", false, new AddBinaryOp()));
        addFunction(new DataSourceAndDouble("-", true, new SubtractBinaryOp()));
        addFunction(new DataSourceAndDouble("-", false, new SubtractBinaryOp()));
        addFunction(new DataSourceAndDouble("*", true, new MultiplyBinaryOp()));
        addFunction(new DataSourceAndDouble("*", false, new MultiplyBinaryOp()));
        addFunction(new DataSourceAndDouble("/", true, new DivideBinaryOp()));
        addFunction(new DataSourceAndDouble("/", false, new DivideBinaryOp()));        
        
        addFunction(new DataSourceBinary("+", new AddBinaryOp()));
        addFunction(new DataSourceBinary("-", new SubtractBinaryOp()));
        addFunction(new DataSourceBinary("*", new MultiplyBinaryOp()));
        addFunction(new DataSourceBinary("/", new DivideBinaryOp()));
        addFunction(new UnaryDataSourceFieldPairMinus());
        
        addFunction(new Expression());
        
        // Each public constructor of these classes becomes a function under the given name, such
        // as Color(...) for java.awt.Color.
        ExposeConstruction.exposeConstructors(Color.class, "Color", this);
        ExposeConstruction.exposeConstructors(CandlestickPlotStyle.class, "Candlestick", this);
        ExposeConstruction.exposeConstructors(HistogramPlotStyle.class, "Histogram", this);
        ExposeConstruction.exposeConstructors(LinePlotStyle.class, "Line", this);
        ExposeConstruction.exposeConstructors(StandardBarPlotStyle.class, "Bar", this);
    }
    
    @Override
    protected final Object parseMemberAccess(Lexer lexer) {
try {        
        // At most one dot is consumed here; after the field name the pair is returned with the
        // lexer on the following token.
        Object a = parseCreation(lexer);
        if (isToken(lexer, '.')) {
            // Try to resolve the first part
            if (a instanceof Identifier) {
                Identifier id = (Identifier) a;
                // A bare identifier must resolve to an object before a field can be read from it;
                // null means it names nothing known.
                a = resolveIdentifierValue(id);
                if (a == null) {
                    throw new InterpreterException("The identifier " + id + " cannot be resolved to any known object, yet it is accessed using the dot operator.", lexer);
                }
            }
            
            // Skips the '.', leaving the lexer on the field name.
            lexer.advance();
            
            if (a instanceof ChartDataSource) {
                // Get the field accessor; token type 0 is an identifier
                if (lexer.getCurrentTokenType() != 0) {
                    throw new InterpreterException("Field name expected", lexer);
                }
                Identifier field = new Identifier(lexer.getCurrentToken());
                // The field name is kept as a plain string; it is looked up on the series only
                // later, when a conversion or operator calls FieldResolver.findField.
                a = new DataSourceFieldPair((ChartDataSource) a, field.toString());
                lexer.advance();
            } else {
                throw new InterpreterException("Unexpected symbol '.' ", lexer);
            }
        }
        
        return a;
    } catch (Exception e) {
        // Every exception, including the InterpreterException thrown above, leaves this method
        // wrapped by PackagedException.
        throw PackagedException.wrap(e);
    }
    }
    
    @Override
    protected final Object parsePrimary(Lexer lexer) {
        boolean needRename = false;
        // The '(' is checked before super.parsePrimary consumes it; afterwards the result alone
        // cannot show that it was parenthesized.
        if (isToken(lexer, '(')) {
            needRename = true;
        }
        
        Object a = super.parsePrimary(lexer);
        
        // Wrap the name of a parenthesized sub-expression in parentheses
        if (needRename && a instanceof FunctionStudy) {
            // The new study wraps the old study's time series with the identity function, and the
            // old name, format and offset are read before the old study is disposed; a
            // sub-expression named A + B becomes (A + B).
            FunctionStudy fs = (FunctionStudy) a;
            FunctionStudy fs_old = fs;
            TimeSeries series = fs.getTimeSeries();
            TimeSeriesField field = series.getDefaultField();
            
            ErgonomicName name = fs_old.getErgonomicName();
            name = new CompoundErgonomicName(new Object[] {"(", name, ")"});
            
            fs = new FunctionStudy(series, field,
                    StandardFunctions.identity, fs_old.getFormatDef(),
                    name,
                    fs_old.getTimeZoneOffset());
            fs_old.dispose();
            return fs;
        }
        
        return a;
    }
    
}
