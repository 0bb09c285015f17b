// Stand-in for com.pelririo.DdeException of the shipped Windows DDE library.
package com.pelririo;

public class DdeException extends Exception {
    private final int errorCode;

    public DdeException(String message) {
        this(message, 0);
    }

    public DdeException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }

    public static DdeException newException(int errorCode) {
        return new DdeException("DDE error " + errorCode, errorCode);
    }
}
