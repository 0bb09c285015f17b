package com.lanvofen.jmaf.baml;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a back-end operation: its return value (negative on failure, -1 marks an error
 * response) and the errors it reported.
 */
public class BamlOperationStatus {

    private int returnValue;
    private List<BamlErrorInfo> errors = new ArrayList<BamlErrorInfo>();

    public int getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(int returnValue) {
        this.returnValue = returnValue;
    }

    public List<BamlErrorInfo> getErrors() {
        return errors;
    }

    public void setErrors(List<BamlErrorInfo> errors) {
        this.errors = errors;
    }

    public void addError(BamlErrorInfo error) {
        errors.add(error);
    }

    /**
     * The return value followed by the error messages, separated by "; ".
     */
    public String toString() {
        StringBuilder text = new StringBuilder("Return value " + returnValue);
        if (errors != null) {
            for (BamlErrorInfo error : errors) {
                text.append("; ").append(error);
            }
        }
        return text.toString();
    }
}
