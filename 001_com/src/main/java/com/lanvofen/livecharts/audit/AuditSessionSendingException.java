package com.lanvofen.livecharts.audit;

/**
 * Thrown by AuditSessionSender.send when the upload fails or the server's checksum is missing or
 * differs.
 */
public final class AuditSessionSendingException extends Exception {

    /**
     * Creates a new exception
     */
    public AuditSessionSendingException() {
        super();
    }

    /**
     * Creates a new exception with message
     */
    public AuditSessionSendingException(String message) {
        super(message);
    }

    /**
     * Creates a new exception with a throwable
     */
    public AuditSessionSendingException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates a new exception with a message and throwable
     */
    public AuditSessionSendingException(String message, Throwable cause) {
        super(message, cause);
    }

}
