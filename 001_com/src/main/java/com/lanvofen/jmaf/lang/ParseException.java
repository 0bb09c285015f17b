/*
 * Unchecked parse error carrying a message, so callers need not declare it.
 */
package com.lanvofen.jmaf.lang;

public final class ParseException extends RuntimeException {

    public ParseException(String message) {
        super(message);
    }

}
