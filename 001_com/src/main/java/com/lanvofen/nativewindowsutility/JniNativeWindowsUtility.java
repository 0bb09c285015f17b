/*
 * Declares native window and mail functions backed by a DLL; the constructor loads the library
 * first, so the native methods can be reached only through an instance that was created
 * successfully.
 */
package com.lanvofen.nativewindowsutility;

public final class JniNativeWindowsUtility {
    public JniNativeWindowsUtility() throws Exception {
        super();

        if (!NativeWindowsUtilityLoader.loadNativeLibrary())
            throw new Exception("WindowIcon Loader exception!");
    }

    public native final int SetIcon(String lpWindowTitle, String fromLocation, String iconName);
    public native final int SendKey(String lpWindowTitle, int key);
    public native final int SendEmail(String subject, String to, String body, String image, String attachment);
    public native final boolean SEIsError(int error);
    public native final String SEErrorDescription(int error);
    public native final int MaximizeWindow(String lpWindowTitle);
}
