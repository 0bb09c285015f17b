/*
 * Presents a String as an InputStream by reading its StringReader one character at a time.
 */
package com.lanvofen.util.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

/**
 * Wraps a string reader in a stream.
 */
public final class StringInputStream extends InputStream {

    public StringInputStream(String str) {
        reader = new StringReader(str);
    }

    @Override
    public final int read() throws IOException {
        // Returns a whole char value from 0 to 65535 rather than a byte, and -1 at the end.
        return reader.read();
    }

    @Override
    public final void close() {
        reader.close();
    }

    @Override
    public final synchronized void mark(int readAheadLimit) {
        try {
            // An IOException here becomes an unchecked exception that keeps only the message.
            reader.mark(readAheadLimit);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public final synchronized void reset() throws IOException {
        reader.reset();
    }

    @Override
    public final boolean markSupported() {
        return reader.markSupported();
    }

    private StringReader reader;
}
