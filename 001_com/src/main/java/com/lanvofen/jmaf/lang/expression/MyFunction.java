package com.lanvofen.jmaf.lang.expression;

/**
 * Functions of record functions that can be combined in an expression implement this
 * interface. When two are combined, the inputs of both are appended and the input offset
 * of the function is changed so that it handles the inputs correctly.
 */
interface MyFunction extends com.lanvofen.jmaf.lang.Function {
    /**
     * Index of this function's first input in the merged input arrays. For example, it is 2 when
     * the left operand already uses two inputs.
     */
    void setInputOffset(int offset);
}
