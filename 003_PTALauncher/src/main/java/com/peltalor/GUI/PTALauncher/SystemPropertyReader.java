/*
 * Looks up a property under its "jnlp."-prefixed name first and falls back to the bare name, so
 * "jnlp.codebase" wins over "codebase". The two-argument form applies its default only when
 * neither name is set.
 */
package com.peltalor.GUI.PTALauncher;

public final class SystemPropertyReader {
    public static String getJNLPProperty(String propertyName) {
        String value = System.getProperty("jnlp." + propertyName);
        if (value == null) {
            value = System.getProperty(propertyName);
        }
        return value;
    }

    public static String getJNLPProperty(String propertyName, String def) {
        String value = System.getProperty("jnlp." + propertyName);
        if (value == null) {
            value = System.getProperty(propertyName, def);
        }
        return value;
    }

}
