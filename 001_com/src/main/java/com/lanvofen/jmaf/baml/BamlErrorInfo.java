package com.lanvofen.jmaf.baml;

import com.lanvofen.util.common.CommonUtils;

/**
 * Contains information about one Baml error.
 */
public final class BamlErrorInfo {

    /**
     * Returns the error number of this error.
     */
    public final int getNumber() {
        // The number is 0 until setNumber is called.
        return number;
    }

    public final void setNumber(int number) {
        this.number = number;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final String getSeverity() {
        return severity;
    }

    public final void setSeverity(String severity) {
        this.severity = severity;
    }

    public final String getExceptionInfo() {
        return exceptionInfo;
    }

    public final void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    /**
     * This debug/display string returns the severity, number and message.
     */
    public final String toString() {
        // A missing severity shows as "Error" and a missing message as a fixed default text. For
        // example, severity null, number 12 and message null give "Error 12: No error message."
        return CommonUtils.stringOrDefault((Object) severity, "Error")
                + " " + number + ": "
                + CommonUtils.stringOrDefault((Object) message, "No error message.");
    }

    /**
     * Holds the error number.
     */
    private int number;

    /**
     * Holds the error message.
     */
    private String message;

    /**
     * Holds the error severity.
     */
    private String severity;

    /**
     * Holds the exception info.
     */
    private String exceptionInfo;

}
