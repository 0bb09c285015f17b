package com.lanvofen.livecharts.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The integer field keeps the text it is built with.
 */
public class LCIntegerFieldTest {

    @Test
    public void initialTextIsKept() {
        assertEquals("42", new LCIntegerField("42").getText());
    }
}
