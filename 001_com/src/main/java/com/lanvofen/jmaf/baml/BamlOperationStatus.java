/*
 * Holds the result of a back-end call as an int return value plus the errors it reported, and
 * renders both as one line of text.
 */
package com.lanvofen.jmaf.baml;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a back-end operation: its return value (negative on failure, -1 marks an error
 * response) and the errors it reported.
 */
public class BamlOperationStatus {

    private int returnValue;
    /**
     * getErrors returns this list itself, so errors a caller adds to it show up in toString.
     */
    private List<BamlErrorInfo> errors = new ArrayList<BamlErrorInfo>();

    public int getReturnValue() {
        return returnValue;
    }

    public List<BamlErrorInfo> getErrors() {
        return errors;
    }

    /**
     * The return value followed by the error messages, separated by "; ".
     */
    public String toString() {
        // Return value -1 with errors "a" and "b" gives "Return value -1; a; b"; each error
        // appears in its own toString form.
        StringBuilder text = new StringBuilder("Return value " + returnValue);
        // A null list yields only the return value.
        if (errors != null) {
            for (BamlErrorInfo error : errors) {
                text.append("; ").append(error);
            }
        }
        return text.toString();
    }
}
