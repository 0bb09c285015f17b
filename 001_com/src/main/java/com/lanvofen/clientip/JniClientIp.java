package com.lanvofen.clientip;

import com.lanvofen.livecharts.applets.ClientIpLibraryLoader;

/**
 * Wraps the native client IP library, which must be loaded before getInterfaceIP can be called.
 */
public final class JniClientIp
{
    public JniClientIp()
    {
        try
        {
            // this is to make sure the library is loaded
            if (!ClientIpLibraryLoader.loadClientIpLibrary())
            {
                throw new Exception("ClientIp Loader exception!");
            }
        }
        catch (Throwable ex)
        {
            // The constructor throws whatever the loader threw, checked or not, so an instance
            // exists only once loading has succeeded.
            throw sneakyThrow(ex);
        }
    }

    public final native String getInterfaceIP();

    // rethrows the original throwable unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
