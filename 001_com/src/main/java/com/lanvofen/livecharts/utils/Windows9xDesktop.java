/*
 * Opens a file on Windows 9x by passing it to runCommand with command.com start.
 */
package com.lanvofen.livecharts.utils;

import java.io.File;

final class Windows9xDesktop extends Desktop 
{
    @Override
    public final void open( File file )
    {
        runCommand( "command.com /C start", file );
    }
}
