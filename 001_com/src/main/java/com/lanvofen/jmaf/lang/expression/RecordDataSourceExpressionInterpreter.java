/*
 * Extends the expression interpreter so expressions can combine record data sources. It supports
 * arithmetic between two source fields, between a source field and a number, unary minus, and
 * implicit conversions to function data sources. Member access turns "source.field" into a
 * RecordDataSourceFieldPair. A parenthesized function source is rebuilt so its name keeps the
 * parentheses.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.lang.StandardFunctions;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.RecordFunctionDataSource;
import com.lanvofen.util.PackagedException;

public final class RecordDataSourceExpressionInterpreter extends ExpressionInterpreter {
    
    public RecordDataSourceExpressionInterpreter() {

        // Each of +, -, * and / is registered twice for scalars, once for each side the record may
        // stand on, since each RecordDataSourceAndDouble accepts only one argument order.
        addFunction(new RecordDataSourceAndDouble("+", true, new AddBinaryOp()));
        addFunction(new RecordDataSourceAndDouble("+", false, new AddBinaryOp()));
                
        addFunction(new RecordDataSourceAndDouble("-", true, new SubtractBinaryOp()));
        addFunction(new RecordDataSourceAndDouble("-", false, new SubtractBinaryOp()));
        
        addFunction(new RecordDataSourceAndDouble("*", true, new MultiplyBinaryOp()));
        addFunction(new RecordDataSourceAndDouble("*", false, new MultiplyBinaryOp()));
                
        addFunction(new RecordDataSourceAndDouble("/", true, new DivideBinaryOp()));
        addFunction(new RecordDataSourceAndDouble("/", false, new DivideBinaryOp()));
                
        addFunction(new RecordDataSourceBinary("+", new AddBinaryOp()));
        addFunction(new RecordDataSourceBinary("-", new SubtractBinaryOp()));
        addFunction(new RecordDataSourceBinary("*", new MultiplyBinaryOp()));
        addFunction(new RecordDataSourceBinary("/", new DivideBinaryOp()));

        // Lets a field pair stand where a RecordFunctionDataSource is expected.
        addImplicitConverter(new RecordDataSourceFieldPairToRecordFunctionDataSource());
        addImplicitConverter(new RecordDataSourceToRecordDataSourceFieldPair());

        addFunction(new UnaryRecordDataSourceFieldPairMinus());    
    }
    
    @Override
    protected Object parseMemberAccess(Lexer lexer) {
        try {
            Object currentObject = parseCreation(lexer);
            
            // A dot after the first operand starts a field access. An identifier before it must
            // resolve to an object, or parsing fails.
            if (isToken(lexer, '.')) {
                if (currentObject instanceof Identifier) {
                    Identifier identifier = (Identifier) currentObject;
                    currentObject = resolveIdentifierValue(identifier);
                    if (currentObject == null) {
                        throw new InterpreterException("The identifier " + identifier + " cannot be resolved to any known object, yet it is accessed using the dot operator.", lexer);
                    }
                }
                
                // Consumes the dot so the field name becomes the current token.
                lexer.advance();
                
                if (currentObject instanceof RecordDataSource) {
                    RecordDataSource recordDataSource = (RecordDataSource) currentObject;
                    int currentTokenType = lexer.getCurrentTokenType();
                    // a field name must follow the dot
                    if (currentTokenType != 0) {
                        throw new InterpreterException("Field name expected", lexer);
                    }
                    
                    Identifier identifier = new Identifier(lexer.getCurrentToken());
                    
                    currentObject = new RecordDataSourceFieldPair(recordDataSource, identifier.toString());
                    // Only one dot-and-field step is parsed here; whatever follows the field is
                    // left for the caller.
                    lexer.advance();
                } else {
                    throw new InterpreterException("Unexpected symbol '.' ", lexer);
                }
            } else {
                // Without a dot an identifier is still resolved, so callers do not get an
                // unresolved Identifier back from this method.
                if (currentObject instanceof Identifier) {
                    Identifier identifier = (Identifier) currentObject;
                    currentObject = resolveIdentifierValue(identifier);
                    if (currentObject == null) {
                        throw new InterpreterException("The identifier " + identifier + " cannot be resolved to any known object", lexer);
                    }
                }
            }
            return currentObject;
        } catch (Exception e) {
            // The InterpreterExceptions thrown above are caught here too and rethrown through
            // PackagedException.wrap.
            throw PackagedException.wrap(e);
        }
    }
    
    //Wrap a parenthesized RecordFunctionDataSource so that its ErgonomicName keeps the parentheses.
    @Override
    protected Object parsePrimary(Lexer lexer) {
        // Tested before super.parsePrimary moves the lexer on.
        boolean parenthesized = isToken(lexer, '(');
        Object argument = super.parsePrimary(lexer);
        if (parenthesized && argument instanceof RecordFunctionDataSource) {
            RecordFunctionDataSource oldRFDS = (RecordFunctionDataSource) argument;
            RecordFunctionDataSource rfds = (RecordFunctionDataSource) argument;
            // The record, default field, name, format and time zone are all fetched before the old
            // source is disposed. The rebuilt source applies the identity function to that field,
            // so values are unchanged and only the name gains parentheses, as in (a.close + 2).
            ActiveRecord record = rfds.getRecord();
            ActiveField field = rfds.getDefaultField();
            ErgonomicName en = rfds.getErgonomicName();
            CompoundErgonomicName ren = new CompoundErgonomicName(new Object[] {"(", en, ")"});
            RecordFunctionDataSource newRFDS = new RecordFunctionDataSource(
                record, field, StandardFunctions.identity, rfds.getFormatDef(), ren, rfds.getTimeZoneOffset()
            );
            oldRFDS.dispose();
            return newRFDS;
        }
        return argument;
    }            
}
