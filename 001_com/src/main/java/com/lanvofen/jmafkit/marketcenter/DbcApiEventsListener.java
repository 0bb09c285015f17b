/*
 * Package-private callback pair receiving a status code and raw data bytes.
 */
package com.lanvofen.jmafkit.marketcenter;

interface DbcApiEventsListener
{
    public void onStatus( int status );
    public void onData( byte[] data );
}
