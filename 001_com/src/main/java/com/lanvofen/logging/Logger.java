/*
 * Thin wrapper over java.util.logging that maps error, warn, info, debug and trace to SEVERE,
 * WARNING, INFO, FINE and FINEST, using a JDK logger named after the class passed to getLogger.
 */
package com.lanvofen.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger {

    private java.util.logging.Logger delegate;

    /**
     * Each call builds a new wrapper, but the JDK logger is looked up by the class name, so its
     * level and handlers are set per name.
     */
    public static Logger getLogger(Class clazz) {
        java.util.logging.Logger jdkLogger = java.util.logging.Logger.getLogger(clazz.getName());
        return new Logger(jdkLogger);
    }

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void error(final String message) {
        if (delegate.isLoggable(Level.SEVERE))
            delegate.severe(message);
    }

    public void error(final String message, final Throwable thrown) {
        // The level is checked first so no LogRecord is built when the message would be dropped;
        // the record carries the throwable so handlers can print its stack trace.
        if (delegate.isLoggable(Level.SEVERE)) {
            LogRecord record = new LogRecord(Level.SEVERE, message);

            record.setThrown(thrown);
            delegate.log(record);
        }
    }

    public void warn(final String message) {
        if (delegate.isLoggable(Level.WARNING))
            delegate.warning(message);
    }

    public void warn(final String message, final Throwable thrown) {
        if (delegate.isLoggable(Level.WARNING)) {
            LogRecord record = new LogRecord(Level.WARNING, message);

            record.setThrown(thrown);
            delegate.log(record);
        }
    }

    public void info(final String message) {
        if (delegate.isLoggable(Level.INFO))
            delegate.info(message);
    }

    public void info(final String message, final Throwable thrown) {
        if (delegate.isLoggable(Level.INFO)) {
            LogRecord record = new LogRecord(Level.INFO, message);

            record.setThrown(thrown);
            delegate.log(record);
        }
    }

    public void debug(final String message) {
        if (delegate.isLoggable(Level.FINE))
            delegate.fine(message);
    }

    public void debug(final String message, final Throwable thrown) {
        if (delegate.isLoggable(Level.FINE)) {
            LogRecord record = new LogRecord(Level.FINE, message);

            record.setThrown(thrown);
            delegate.log(record);
        }
    }

    public void trace(final String message) {
        if (delegate.isLoggable(Level.FINEST))
            delegate.finest(message);
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    /**
     * Lets callers skip building costly messages, as WebServices does before serializing documents
     * for trace output.
     */
    public boolean isTraceEnabled() {
        return delegate.isLoggable(Level.FINEST);
    }
}
