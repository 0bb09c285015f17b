/*
 * A typed enumeration of three separator choices: none, comma and semicolon. The private
 * constructor limits instances to these three constants, so they can be compared with ==.
 */
package com.lanvofen.jmaf.charts;

public final class SeparatorEnum {
    public static final SeparatorEnum NONE;
    public static final SeparatorEnum COMMA;
    public static final SeparatorEnum SEMICOLON;

    private SeparatorEnum() {
        super();
    }

    static {
        NONE = new SeparatorEnum();
        COMMA = new SeparatorEnum();
        SEMICOLON = new SeparatorEnum();
    }
}
