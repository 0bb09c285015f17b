/*
 * Starts the application by running javaws on a JNLP path built from the codebase plus either the
 * online or the offline file name. The choice depends on whether the running Java version contains
 * one of the configured online versions. The call blocks until javaws exits. I/O and interrupt
 * failures are printed rather than thrown.
 */
package com.peltalor.GUI.PTALauncher;

import java.io.IOException;

public class ApplicationLauncherImpl implements ApplicationLauncher {

    private AppEnvironment appEnvironment;
    private String codebase;
    private String[] onlineJavaVersions;

    public ApplicationLauncherImpl(String codebase, AppEnvironment appEnvironment, final String[] onlineJavaVersions) {
        this.appEnvironment = appEnvironment;
        this.codebase = codebase;
        this.onlineJavaVersions = onlineJavaVersions;
    }

    @Override
    public void launchApplication() {
        try {
            String launchFilePath = null;

            if (launchOffline()) {
                // The codebase is concatenated with no separator, so it must already end with a
                // path separator.
                launchFilePath = codebase + appEnvironment.getOfflineLaunchFileName();
            } else {
                launchFilePath = codebase + appEnvironment.getOnlineLaunchFileName();
            }

            System.out.println("launching JNLP : " + launchFilePath);

            Process proc = Runtime.getRuntime().exec(new String[]{"javaws", launchFilePath});
            // This blocks the caller until javaws terminates; the process's exit code is not
            // inspected.
            proc.waitFor();

        } catch (IOException | InterruptedException e) {
            System.out.println("Unable to launch jnlp due to error : " + e);
        }
    }

    // Only the listed Java versions use the online JNLP; any other runtime launches offline.
    private boolean launchOffline() {
        String javaVersion = System.getProperty("java.version");
        System.out.format("Runtime detected Java Version = '%s'\n", javaVersion);

        for (final String versionStr : onlineJavaVersions) {
            // This is a substring test, so a configured "1.8.0_17" also matches a runtime
            // reporting "1.8.0_171".
            if (javaVersion.contains(versionStr)) {
                return false;
            }
        }

        return true;
    }
}
