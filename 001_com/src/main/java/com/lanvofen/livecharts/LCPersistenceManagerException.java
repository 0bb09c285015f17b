/*
 * Unchecked exception thrown by the persistence managers for every load or save failure, either
 * wrapping a cause or carrying the server's error text.
 */
package com.lanvofen.livecharts;

public final class LCPersistenceManagerException extends RuntimeException {

    public LCPersistenceManagerException() {
    }

    public LCPersistenceManagerException(Throwable cause) {
        super(cause);
    }

    public LCPersistenceManagerException(String message) {
        super(message);
    }

    public LCPersistenceManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
