/*
 * Evaluates an expression while parsing it, by recursive descent over tokens from a Lexer:
 * parseExpression calls parseAdditive, which descends through the multiplicative, unary, member
 * access and creation levels to parsePrimary, and each level computes its value at once instead of
 * building a tree. Operators and plain calls go through invokeFunction, which picks a registered
 * Function by name and argument count. Arguments and results are fitted to the needed class by
 * registered ImplicitConvertFunction objects. Both lists belong to the instance and are searched
 * in registration order. Partial results are passed to dispose whenever a later step throws, and
 * evaluateAs adds a final conversion to the caller's class.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.PackagedException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ExpressionInterpreter {
    /**
     * Empty parameter and argument arrays, used by dispose to find and call a no-argument dispose
     * method through reflection.
     */
    private static final Class[] NO_CLASSES = new Class[0];
    private static final Object[] NO_ARGS = new Object[0];
    /**
     * Function objects that invokeFunction searches front to back; the first one whose name, arity
     * and argument types fit wins, so an earlier registration shadows a later one with the same
     * signature.
     */
    private FastVector functions = new FastVector();
    /**
     * Converters that findImplicitConverter and resolveIdentifierValue search front to back; the
     * first one that fits is used.
     */
    private FastVector implicitConverters = new FastVector();

    /**
     * Registration order is search order: the integer operators precede the double ones with the
     * same names, and IntToDoubleConvert precedes the two NonPrimitiveToPrimitiveConvert entries.
     * Unary and binary minus share the name "-" and are told apart by argument count.
     */
    public ExpressionInterpreter() {
        addFunction(new UnaryIntegerMinus());
        addFunction(new IntegerPlus());
        addFunction(new IntegerMinus());
        addFunction(new IntegerMultiplication());
        addFunction(new IntegerDivision());
        addFunction(new UnaryDoubleMinus());
        addFunction(new DoublePlus());
        addFunction(new DoubleMinus());
        addFunction(new DoubleMultiplication());
        addFunction(new DoubleDivision());
        addImplicitConverter(new IntToDoubleConvert());
        addFunction(new StaticMemberAccess());
        addImplicitConverter(new NonPrimitiveToPrimitiveConvert(Integer.class, Integer.TYPE));
        addImplicitConverter(new NonPrimitiveToPrimitiveConvert(Double.class, Double.TYPE));
    }

    // Wraps the symbol in an Identifier and converts it to the requested class.
    public final Object resolveIdentifier(final String symbol,
                                          final Class suggestedReturnClass) {
        final Identifier symbolValue = new Identifier(symbol);
        // No need for implicit conversion at all
        if (suggestedReturnClass.isInstance(symbolValue))
            return symbolValue;
        // If there is an implicit conversion available 
        ImplicitConvertFunction cf;
        // The converter must take an Identifier and produce something assignable to the requested
        // class. Identifier defines no dispose method, so the dispose calls in this method never
        // release anything.
        if ((cf = findImplicitConverter(suggestedReturnClass, symbolValue)) != null) {
            Object result = cf.convert(symbolValue);
            if (cf.needsDispose())
                dispose(symbolValue);
            return result;
        }
        // Nothing found
        dispose(symbolValue);
        // Thrown as a plain RuntimeException, with no lexer position attached.
        throw new RuntimeException("The symbol does not result in object of type "
                + suggestedReturnClass.getName());
    }

    /**
     * Parses the whole input, then returns the value unchanged if it already has the expected
     * class, or else passes it through one implicit converter; for example, an Integer 3 expected
     * as Double comes back as 3.0 through IntToDoubleConvert. A null result, such as one returned
     * by a reflective method call, is rejected.
     */
    public final Object evaluateAs(final Lexer lexer,
                                   final Class expectedReturnClass) {
        try {
            Object result;
            if ((result = parseExpression(lexer)) == null)
                throw new InterpreterException("The expression does not result in an object",
                        lexer);
            // No need for implicit conversion at all 
            if (expectedReturnClass.isInstance(result))
                return result;
            // If there is an implicit conversion available 
            ImplicitConvertFunction cf;
            if ((cf = findImplicitConverter(expectedReturnClass, result)) != null) {
                Object conversionResult = cf.convert(result);
                if (cf.needsDispose())
                    dispose(result);
                return conversionResult;
            }
            // Nothing found
            dispose(result);
            throw new InterpreterException("The expression does not result in object of type "
                    + expectedReturnClass.getName(), lexer);
        } catch (final IllegalArgumentException e) {
            throw new InterpreterException(e.getMessage(), lexer);
        }
    }

    // Token types: 0 identifier, 1 number, 2 operator or punctuation,
    // 3 string, 4 end of input.
    public final Object parseExpression(final Lexer lexer) {
        Object result = parseAdditive(lexer);
        // The whole input must be consumed; for "1 + 2 )" parseAdditive stops at the ')' without
        // reaching the end token, so the expression is rejected.
        if (lexer.getCurrentTokenType() != 4)
            throw new InterpreterException("Illegal expression", lexer);
        return result;
    }

    public final void addFunction(final Function function) {
        functions.addElement(function);
    }

    public final void addImplicitConverter(final ImplicitConvertFunction ict) {
        implicitConverters.addElement(ict);
    }

    /**
     * Consumes a ')' token or throws "')' expected"; callers dispose their pending result when it
     * throws.
     */
    private static void expectCloseParen(final Lexer lexer,
                                         final char c) {
        if (lexer.getCurrentTokenType() == 2
                && lexer.getCurrentToken().charAt(0) == ')')
            lexer.nextToken();
        else
            throw new InterpreterException("'" + (new Character(')')) + "' expected",
                    lexer);
    }

    /**
     * Left-associative: each turn of the loop folds the next multiplicative term into result. For
     * "1i - 2i * 3i" the first term is 1, the '-' turn parses 2i * 3i as 6, and
     * invokeFunction("-", [1, 6]) gives -5.
     */
    private Object parseAdditive(final Lexer lexer) {
        Object result = parseMultiplicative(lexer);
        String token;
        // The operator token is captured before nextToken, so its text can name the function
        // applied once the right operand is parsed.
        while ((lexer.getCurrentTokenType() == 2)
                && (((token = lexer.getCurrentToken()).charAt(0) == '+')
                || (token.charAt(0) == '-'))) {
            lexer.nextToken();
            Object subExpression;
            try {
                subExpression = parseMultiplicative(lexer);
            } catch (final RuntimeException e) {
                // If the right operand fails, the left value is disposed before rethrowing, so it
                // is not dropped without release.
                dispose(result);
                throw e;
            }
            result = applyBinary(token, result, subExpression, lexer);
        }
        return result;
    }

    /**
     * The same left-associative loop as parseAdditive, for '*' and '/'. It binds tighter because
     * parseAdditive calls it for each term: "8i / 2i / 2i" gives (8/2)/2 = 2.
     */
    private Object parseMultiplicative(final Lexer lexer) {
        Object result = parseUnary(lexer);
        String token;
        while ((lexer.getCurrentTokenType() == 2)
                && (((token = lexer.getCurrentToken()).charAt(0) == '*')
                || (token.charAt(0) == '/'))) {
            lexer.nextToken();
            Object subExpression;
            try {
                subExpression = parseUnary(lexer);
            } catch (final RuntimeException e) {
                dispose(result);
                throw e;
            }
            result = applyBinary(token, result, subExpression, lexer);
        }
        return result;
    }

    /**
     * Only one leading minus is handled. Its operand comes from parseMemberAccess, so "-a.b"
     * negates the member value, while in "--2" the second '-' reaches parsePrimary and fails
     * there. The one-argument call selects the unary "-" function.
     */
    private Object parseUnary(final Lexer lexer) {
        if ((lexer.getCurrentTokenType() == 2)
                && (lexer.getCurrentToken().charAt(0) == '-')) {
            lexer.nextToken();
            return invokeFunction("-", new Object[]{parseMemberAccess(lexer)},
                    lexer);
        }
        return parseMemberAccess(lexer);
    }

    // Resolves method calls and field access through the dot operator
    // using reflection.
    protected Object parseMemberAccess(final Lexer lexer) {
        try {
            Object result = parseCreation(lexer);
            // Each '.' step replaces result with one of its members; a bare Identifier on the left
            // must first be resolved through resolveIdentifierValue.
            while (isToken(lexer, '.')) {
                if (result instanceof Identifier) {
                    // Try to resolve the identifier.
                    final Identifier identifier = (Identifier) result;
                    if ((result = resolveIdentifierValue(identifier)) == null) {
                        throw new InterpreterException("The identifier " + identifier
                                + " cannot be resolved to any known object, "
                                + "yet it is accessed using the dot operator.",
                                lexer);
                    }
                }
                // Consumes the '.'; the token after it must be an identifier naming the member.
                lexer.nextToken();
                // Now a member identifier should follow
                if (lexer.getCurrentTokenType() != 0)
                    throw new InterpreterException("Identifier expected", lexer);
                final Identifier identifier =
                        new Identifier(lexer.getCurrentToken());
                lexer.nextToken();
                // A Class gives access to its static members, any other
                // object to the members of its own class.
                final Class clazz = result instanceof Class
                        ? (Class) result
                        : result.getClass();
                // Method access
                if (isToken(lexer, '(')) {
                    // Arguments are evaluated before the method is chosen, so their runtime types
                    // drive the overload match.
                    final Object args[] = parseArguments(lexer);
                    // Locate the method and convert arguments.
                    final Method methods[] = clazz.getMethods();
                    int i;
                    boolean success = false;
                    for (i = 0; i < methods.length; i++)
                        if (methods[i].getName().equals(identifier.toString())
                                && (methods[i].getParameterTypes().length
                                == args.length)) {
                            final Object convertedArgs[] =
                                    new Object[args.length];
                            if (matchArguments(methods[i].getParameterTypes(),
                                    args, convertedArgs)) {
                                // When result is a Class it is also passed as the receiver, which
                                // Method.invoke ignores for static methods.
                                result = methods[i].invoke(result,
                                        convertedArgs);
                                success = true;
                                break;
                            }
                        }
                    if (!success) {
                        // Didn't find matching method
                        String errorString =
                                "No match for member function " + identifier + " (";
                        // Builds a message listing the argument classes, e.g. "No match for member
                        // function foo (class java.lang.Double, class java.lang.String)".
                        for (i = 0; i < args.length - 1; i++) {
                            Class ac = args[i].getClass();
                            errorString += ac.toString() + ", ";
                        }
                        if (args.length > 0)
                            errorString += args[args.length - 1].getClass().toString();
                        errorString += ")";
                        throw new InterpreterException(errorString, lexer);
                    }
                } else
                    // Field access
                    result = clazz.getField(identifier.toString()).get(result);
            }
            return result;
        } catch (final Exception e) {
            // Checked reflection exceptions from invoke, getField and get, as well as an
            // InterpreterException thrown by nested parsing inside the try, all leave through
            // PackagedException.wrap.
            throw PackagedException.wrap(e);
        }
    }

    /**
     * Handles "new" followed by a possibly dotted class name and an argument list. For example,
     * "new a.b.C(1i)" loads a.b.C and calls the first public constructor whose parameter count
     * matches and whose parameters accept the arguments after implicit conversion. Any other input
     * goes to parsePrimary.
     */
    protected final Object parseCreation(final Lexer lexer) {
        if ((lexer.getCurrentTokenType() == 0)
                && lexer.getCurrentToken().equals("new")) {
            lexer.nextToken();
            if (lexer.getCurrentTokenType() != 0)
                throw new InterpreterException("Class name expected", lexer);
            String className = lexer.getCurrentToken();
            lexer.nextToken();
            while (isToken(lexer, '.')) // We have a fully qualified name
            {
                className += '.';
                lexer.nextToken();
                if (lexer.getCurrentTokenType() != 0)
                    throw new InterpreterException("Part of class name expected", lexer);
                className += lexer.getCurrentToken();
                lexer.nextToken();
            }
            // The name is checked before Class.forName, so classes in java. or javax. packages are
            // never loaded here. This SecurityException is thrown outside the try and is not
            // wrapped.
            if (className.startsWith("java.") || className.startsWith("javax."))
                throw new SecurityException("Classes from java.* and javax.* packages cannot be created by the expression engine");
            try {
                final Class clazz = Class.forName(className);
                // Classes assignable to NoInterpreterInstantiation are refused after loading. This
                // SecurityException is thrown inside the try, so it leaves through
                // PackagedException.wrap.
                if (NoInterpreterInstantiation.class.isAssignableFrom(clazz))
                    throw new SecurityException("Class " + className +
                            " is not allowed from being instantiated using the " +
                            "expression interpreter");
                // parseArguments expects the current token to be the '(' that follows the class
                // name.
                final Object args[] = parseArguments(lexer);
                final Constructor constructors[] = clazz.getConstructors();
                for (int i = 0; i < constructors.length; i++) {
                    final Class parameterTypes[] = constructors[i].getParameterTypes();
                    if (args.length == parameterTypes.length) {
                        final Object convertedArgs[] = new Object[args.length];
                        if (matchArguments(parameterTypes, args, convertedArgs)) {
                            return constructors[i].newInstance(convertedArgs);
                        }
                    }
                }
            } catch (final Exception e) {
                throw PackagedException.wrap(e);
            }
            // Reached only when no public constructor fits the argument count and types.
            throw new InterpreterException("No matching constructor found for class " + className, lexer);
        } else
            return parsePrimary(lexer);
    }

    protected Object parsePrimary(final Lexer lexer) {
        // Parentheses restart at parseAdditive, so "(1i + 2i) * 3i" adds before multiplying; the
        // inner value is disposed if the closing parenthesis is missing.
        if (isToken(lexer, '(')) {
            lexer.nextToken();
            final Object result = parseAdditive(lexer);
            try {
                expectCloseParen(lexer, ')');
            } catch (final RuntimeException e) {
                dispose(result);
                throw e;
            }
            return result;
        } else if (lexer.getCurrentTokenType() == 0)
            return parseIdentifierOrCall(lexer);
        else if (lexer.getCurrentTokenType() == 1) {
            final String tokenTxt = lexer.getCurrentToken();
            lexer.nextToken();
            // Number tokens always become Double, even "3"; Integer values come only from
            // identifiers with a trailing 'i', in parseIdentifierOrCall.
            return new Double(tokenTxt);
        } else if (lexer.getCurrentTokenType() == 3) {
            final String tokenTxt = lexer.getCurrentToken();
            lexer.nextToken();
            return tokenTxt; // No need for copying here, strings are not modified
        } else
            throw new InterpreterException("Identifier or a number expected", lexer);
    }

    /**
     * A name followed by '(' is a call to a registered Function, not a reflective method.
     * Otherwise true and false in any letter case become Boolean, "12i" becomes Integer 12, and
     * any other name becomes an Identifier, such as "pi", whose prefix "p" does not parse as an
     * integer.
     */
    private Object parseIdentifierOrCall(final Lexer lexer) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(lexer.getCurrentTokenType() == 0);
        }
        String name = lexer.getCurrentToken();
        lexer.nextToken();
        if (isToken(lexer, '(')) {
            // Parse arguments and call the function
            return invokeFunction(name, parseArguments(lexer), lexer);
        } else {
            if (name.equalsIgnoreCase("true"))
                return Boolean.TRUE;
            else if (name.equalsIgnoreCase("false"))
                return Boolean.FALSE;
            else if (name.endsWith("i"))
                // A trailing 'i' marks an integer literal.
                try {
                    // Get rid of the 'i' at the end.
                    return Integer.valueOf(name.substring(0, name.length() - 1));
                } catch (Exception e) {
                    // Not an integer, so it stays an identifier
                }
            return new Identifier(name);
        }
    }

    /**
     * Precondition: the current token is '('. Returns the evaluated arguments in order, or an
     * empty array for "()". Every argument after the first must be preceded by ','. If one fails
     * to parse, the arguments already gathered are disposed before rethrowing.
     */
    private Object[] parseArguments(final Lexer lexer) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(isToken(lexer, '('));
        }
        lexer.nextToken();
        final FastVector arguments = new FastVector();
        while (!isToken(lexer, ')')) {
            if (!arguments.isEmpty()) {
                if (!isToken(lexer, ','))
                    throw new InterpreterException("',' or ')' expected", lexer);
                lexer.nextToken();
            }
            Object subExpression;
            try {
                subExpression = parseAdditive(lexer);
            } catch (final RuntimeException e) {
                for (int i = 0; i < arguments.count(); i++)
                    dispose(arguments.get(i));
                throw e;
            }
            arguments.addElement(subExpression);
        }
        // The loop exits only on ')', so this call always consumes it.
        expectCloseParen(lexer, ')');
        return arguments.toObjectArray();
    }

// Helpers

    protected static final boolean isToken(final Lexer lexer,
                                           final char c) {
        // Only the first character of an operator or punctuation token is compared.
        return ((lexer.getCurrentTokenType() == 2)
                && (lexer.getCurrentToken().charAt(0) == c));
    }

    // Calls a public no-argument dispose method, if the object has one.
    public static final void dispose(final Object o) {
        // Any failure is ignored: no such method, a null o whose getClass throws, or an exception
        // thrown by dispose itself.
        try {
            final Class clazz = o.getClass();
            final Method method = clazz.getMethod("dispose", NO_CLASSES);
            method.invoke(o, NO_ARGS);
        } catch (final Exception e) {
        }
    }

// Methods supporting function invocation

    private Object applyBinary(final String name,
                               final Object param1,
                               final Object param2,
                               final Lexer lexer) {
        return invokeFunction(name, new Object[]{param1, param2}, lexer);
    }

    /**
     * Rejects null arguments, reporting their 1-based position. It then tries registered functions
     * in order, matching the name case-insensitively and the arity exactly, and matchArguments
     * converts the arguments for the first candidate whose types fit.
     */
    private Object invokeFunction(final String name,
                                  final Object arguments[],
                                  final Lexer lexer) {
        for (int i = 0; i < arguments.length; i++)
            if (arguments[i] == null)
                throw new InterpreterException("Parameter " + (i + 1) +
                        " passed to function " + name +
                        " is null", lexer);
        final int count = functions.count();
        for (int i = 0; i < count; i++) {
            Function function;
            if ((function = (Function) functions.get(i)).getName().equalsIgnoreCase(name)) {
                final Class parameterClasses[] = function.getArgumentTypes();
                if (parameterClasses.length == arguments.length) {
                    final Object convertedArguments[] = new Object[arguments.length];
                    if (matchArguments(parameterClasses, arguments, convertedArguments)) {
                        // Found matching
                        final Object returnValue = function.invoke(convertedArguments);
                        // Only arguments whose flag is set are disposed, and it is the converted
                        // value that gets disposed; a source replaced by a conversion was already
                        // handled in matchArguments.
                        final boolean[] disposeFlags = function.getDisposeFlags();
                        for (int j = 0; j < convertedArguments.length; j++)
                            if (disposeFlags[j])
                                dispose(convertedArguments[j]);
                        return returnValue;
                    }
                }
            }
        }
        // Didn't find
        String errorString = "No match for function " + name + " (";
        // Lists the argument classes; for arguments true and 1 with no accepting function the
        // message ends "(class java.lang.Boolean, class java.lang.Double)".
        for (int i = 0; i < arguments.length - 1; i++) {
            Class c = arguments[i].getClass();
            errorString += c.toString() + ", ";
        }

        if (arguments.length > 0)
            errorString += arguments[arguments.length - 1].getClass().toString();
        errorString += ")";
        throw new InterpreterException(errorString, lexer);
    }

    /**
     * Fills outputArguments, which must be fresh and all null, with values that fit acceptClasses.
     * Returns false when any input is null, or when an input fits neither directly nor through one
     * converter.
     */
    private boolean matchArguments(final Class acceptClasses[],
                                   final Object inputArguments[],
                                   final Object outputArguments[]) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(acceptClasses.length == inputArguments.length);
            Debug.assertTrue(inputArguments.length == outputArguments.length);
            for (int i = 0; i < outputArguments.length; i++)
                Debug.assertTrue(outputArguments[i] == null);
        }
        // Nulls are simply not allowed, there is no reasonable meaning for null.
        for (int i = 0; i < inputArguments.length; i++)
            if (inputArguments[i] == null)
                return false;
        // A converter is chosen for every position before any conversion runs, so a rejected
        // candidate leaves the arguments untouched and nothing is disposed.
        final ImplicitConvertFunction[] conversions = new ImplicitConvertFunction[inputArguments.length];
        // Class.isInstance is always false for a primitive class such as int, so a primitive
        // parameter matches only through a converter whose return type is that primitive class.
        for (int i = 0; i < acceptClasses.length; i++)
            if (!acceptClasses[i].isInstance(inputArguments[i])) {
                // This is possibly a matching, just needs conversion, lets see..
                ImplicitConvertFunction cf;
                if ((cf = findImplicitConverter(acceptClasses[i], inputArguments[i])) != null)
                    conversions[i] = cf;
                else
                    return false;
            }
        for (int i = 0; i < inputArguments.length; i++)
            if (conversions[i] != null) {
                final Object previousValue = inputArguments[i];
                outputArguments[i] = conversions[i].convert(inputArguments[i]);
                // When the converter asks for it, the source is disposed once converted, so that
                // position of inputArguments must not be used afterwards.
                if (conversions[i].needsDispose())
                    dispose(previousValue);
            } else
                outputArguments[i] = inputArguments[i];
        return true;
    }

    /**
     * Returns the first registered converter whose argument type accepts the value and whose
     * return type is assignable to the destination, or null when none fits. Only one converter is
     * applied, never a chain of two.
     */
    private ImplicitConvertFunction findImplicitConverter(final Class destinationClass,
                                                          final Object sourceValue) {
        final int count = implicitConverters.count();
        for (int i = 0; i < count; i++) {
            final ImplicitConvertFunction function = (ImplicitConvertFunction)
                    implicitConverters.get(i);
            if (destinationClass.isAssignableFrom(function.getReturnType()) &&
                    function.getArgumentType().isInstance(sourceValue))
                return function;
        }
        return null;
    }

    // Uses the first converter that accepts an Identifier.
    protected final Object resolveIdentifierValue(final Identifier identifier) {
        // The converter's return type is not checked. If no registered converter takes an
        // Identifier, null is returned and parseMemberAccess reports the identifier as
        // unresolvable.
        final int count = implicitConverters.count();
        for (int i = 0; i < count; i++) {
            final ImplicitConvertFunction function = (ImplicitConvertFunction)
                    implicitConverters.get(i);
            if (function.getArgumentType() == Identifier.class)
                return function.convert(identifier);
        }
        return null;
    }
}
