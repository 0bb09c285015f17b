/*
 * Opens a file on Windows by passing it to runCommand with cmd start.
 */
package com.lanvofen.livecharts.utils;

import java.io.File;

final class WindowsDesktop extends Desktop 
{
    @Override
    public final void open( File file )
    {
        runCommand( "cmd /c start", file );
    }
}
