/*
 * A NameValuePair built from a String value, though the inherited setValue accepts any Object.
 */
package com.lanvofen.util.common;

public class StringNameValuePair extends NameValuePair {

    public StringNameValuePair(String name, String value) {
        super(name, value);
    }
}
