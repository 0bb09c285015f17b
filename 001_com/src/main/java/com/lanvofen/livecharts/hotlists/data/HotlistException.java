/*
 * Checked exception for a failed hot list fetch, carrying the server's error text or wrapping the
 * parse or IO cause.
 */
package com.lanvofen.livecharts.hotlists.data;

public final class HotlistException
        extends Exception
{
    public HotlistException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public HotlistException(String message)
    {
        super(message);
    }
}
