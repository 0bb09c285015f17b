package com.lanvofen.jmaf.lang.expression;

import java.io.PrintWriter;

/**
 * Token cursor. The current token and type describe the token under the cursor, and advance moves
 * past it. A field name after '.' must have type 0.
 */
public interface Lexer {
    void advance();
    /**
     * The name some callers use for advance.
     */
    default void nextToken() { advance(); }
    String getCurrentToken();
    int getCurrentTokenType();
    void dump(PrintWriter out);
}
