// Stand-in for com.jeans.trayicon.WindowsTrayIcon of the Windows tray icon library: its natives live in TrayIcon12.dll, which the program loads first and only then uses this class; here no tray is ever running, the icon keeps its state in fields and a balloon cannot be shown.
package com.jeans.trayicon;

import java.awt.Image;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

public class WindowsTrayIcon {
    private Image image;
    private String toolTipText;
    private boolean visible;
    private final List<MouseListener> mouseListeners = new ArrayList<MouseListener>();

    public WindowsTrayIcon(Image image, int width, int height) {
        this.image = image;
    }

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
        this.image = image;
    }

    public void setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void addMouseListener(MouseListener listener) {
        mouseListeners.add(listener);
    }

    public void showBalloon(String text, String title, int timeoutSeconds, int flags) throws TrayIconException {
        throw new TrayIconException("No system tray balloon without TrayIcon12.dll");
    }
}
