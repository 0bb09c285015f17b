// Stand-in for the permission identifiers of the Microsoft browser JVM (com.ms.security), which no
// registry serves; only the identifiers the callers name.
package com.ms.security;

public class PermissionID {
    public static final PermissionID UI = new PermissionID("UI");
    public static final PermissionID REFLECTION = new PermissionID("REFLECTION");
    public static final PermissionID NETIO = new PermissionID("NETIO");
    public static final PermissionID FILEIO = new PermissionID("FILEIO");

    private final String name;

    private PermissionID(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
