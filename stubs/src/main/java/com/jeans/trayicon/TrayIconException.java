// Stand-in for com.jeans.trayicon.TrayIconException of the Windows tray icon library (TrayIcon12.dll).
package com.jeans.trayicon;

public class TrayIconException extends Exception {
    public TrayIconException(String message) {
        super(message);
    }
}
