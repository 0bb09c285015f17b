// Stand-in for com.jeans.trayicon.WindowsTrayIcon of the Windows tray icon library: its natives live in TrayIcon12.dll, which the program loads first and only then uses this class; here no tray is ever running, so the icon's calls change nothing and a balloon cannot be shown.
package com.jeans.trayicon;

import java.awt.Image;
import java.awt.event.MouseListener;

public class WindowsTrayIcon {
    public WindowsTrayIcon(Image image, int width, int height) {
    }

    /**
     * Always false here; the library reports whether an instance registered as appName is already
     * running.
     */
    public static boolean isRunning(String appName) {
        return false;
    }

    public static void initTrayIcon(String appName) {
    }

    public static void initJAWT() {
    }

    public static void cleanUp() {
    }

    public void setImage(Image image, int width, int height) {
    }

    public void setToolTipText(String toolTipText) {
    }

    public void setVisible(boolean visible) {
    }

    public void addMouseListener(MouseListener listener) {
    }

    public void showBalloon(String text, String title, int timeoutSeconds, int flags) throws TrayIconException {
        throw new TrayIconException("No system tray balloon without TrayIcon12.dll");
    }
}
