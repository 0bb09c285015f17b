/*
 * Resolves the pair of JNLP file names, online and offline, that the launcher will open.
 * getAppEnvironment matches the environment string without regard to case against live, test and
 * demo, and falls back to demo. A non-blank custom base name replaces the enum's pair by appending
 * the online and offline suffixes to it. The result is an immutable holder whose two getters
 * ApplicationLauncherImpl reads.
 */
package com.peltalor.GUI.PTALauncher;

public class AppEnvironment {

    private final String offlineLaunchFileName;
    private final String onlineLaunchFileName;

    private static final String ONLINE_TAG_JNLPFILE = "-online.jnlp";
    private static final String OFFLINE_TAG_JNLPFILE = "-offline.jnlp";
    private static final String[] LIVE_JNLPFILE_PAIR = {"PTA-Live" + ONLINE_TAG_JNLPFILE, "PTA-Live" + OFFLINE_TAG_JNLPFILE};
    private static final String[] TEST_JNLPFILE_PAIR = {"PTA-Test" + ONLINE_TAG_JNLPFILE, "PTA-Test" + OFFLINE_TAG_JNLPFILE};
    private static final String[] DEMO_JNLPFILE_PAIR = {"PTA-Demo" + ONLINE_TAG_JNLPFILE, "PTA-Demo" + OFFLINE_TAG_JNLPFILE};

    private AppEnvironment(final String onlineLaunchFileName, final String offlineLaunchFileName) {
        this.offlineLaunchFileName = offlineLaunchFileName;
        this.onlineLaunchFileName = onlineLaunchFileName;
    }

    public String getOfflineLaunchFileName() {
        return offlineLaunchFileName;
    }

    public String getOnlineLaunchFileName() {
        return onlineLaunchFileName;
    }

    /**
     * Example: ("TEST", null) gives "PTA-Test-online.jnlp"/"PTA-Test-offline.jnlp", while
     * ("unknown", "MyApp") gives "MyApp-online.jnlp"/"MyApp-offline.jnlp". A null environment
     * string never matches, so it also resolves to demo.
     */
    public static AppEnvironment getAppEnvironment(String appEnvironmentStr, String launcherFileName) {
        EnvironmentName environmentName = EnvironmentName.demo;
        for (EnvironmentName environment : EnvironmentName.values()) {
            if (environment.name().equalsIgnoreCase(appEnvironmentStr)) {
                environmentName = environment;
                break;
            }
        }

        String[] launcherFilePair = environmentName.getLauncherFilePair();
        // The custom name is only trimmed for the blank check; the untrimmed value is what gets
        // the suffixes appended.
        if (launcherFileName != null && ! launcherFileName.trim().isEmpty()) {
            launcherFilePair = getCustomLauncherFilePair(launcherFileName);
        }

        // Element 0 is the online file and element 1 the offline file, matching the constructor's
        // parameter order.
        return new AppEnvironment(launcherFilePair[0], launcherFilePair[1]);
    }

    private static String[] getCustomLauncherFilePair(String launcherFileName) {
        String[] launcherFilePair = new String[2];
        launcherFilePair[0] = launcherFileName + ONLINE_TAG_JNLPFILE;
        launcherFilePair[1] = launcherFileName + OFFLINE_TAG_JNLPFILE;
        return launcherFilePair;
    }

    enum EnvironmentName {
        live(AppEnvironment.LIVE_JNLPFILE_PAIR),
        test(AppEnvironment.TEST_JNLPFILE_PAIR),
        demo(AppEnvironment.DEMO_JNLPFILE_PAIR);

        /**
         * Element 0 holds the online file name and element 1 the offline one; the getter hands
         * back this same static array.
         */
        private final String[] launcherFilePair;

        EnvironmentName(final String[] launcherFilePair) {
            this.launcherFilePair = launcherFilePair;
        }

        public String[] getLauncherFilePair() {
            return launcherFilePair;
        }

    }
}
