/*
 * Command-line entry point that turns key=value arguments into system properties. It reads its
 * configuration through SystemPropertyReader, which prefers "jnlp."-prefixed names, then builds
 * AppEnvironment and ApplicationLauncherImpl and launches. readArguments must run before any
 * property is read. initOnlineJavaVersions must also fill the static version list before
 * getOnlineLaunchJavaVersions is passed to the launcher.
 */
package com.peltalor.GUI.PTALauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class JNLPLauncher {

    public static final String ARGUMENT_CODEBASE = "codebase";
    public static final String ARGUMENT_APP_ENVIRONMENT = "pta.application.launch.Environment";
    public static final String ARGUMENT_CLIENT_JNLP_FILE = "pta.application.launch.jnlpFile";
    public static final String ONLINE_LAUNCH_JAVA_VERSIONS = "online.jnlp.launch.java.versions";
    public static final String JAVA_VERSION_DELIMEATER = ",";

    private final ApplicationLauncher applicationLauncher;

    /**
     * Null until initOnlineJavaVersions assigns either parsed values or the defaults.
     */
    private static String[] onlineLaunchJavaVersions;
    private static final String[] DEFAULT_ONLINE_JAVA_VERSION = new String[]{"1.8.0_171", "1.8.0_172", "1.8.0_181"};
    /**
     * The pattern is 1–2 digits, a dot, 1–2 digits, a dot, then 1–3 digits. It is applied with
     * lookingAt, so only a prefix must match: "1.8.0_171" and "11.0.2" pass, while "8u171" is
     * rejected.
     */
    private static final String JAVA_VESRION_PATTERN_STR = "\\d{1,2}+\\.\\d{1,2}+\\.\\d{1,3}";

    private static final Pattern JAVA_VERSION_PATTERN = Pattern.compile(JAVA_VESRION_PATTERN_STR);

    public JNLPLauncher(ApplicationLauncher applicationLauncher) {
        this.applicationLauncher = applicationLauncher;
    }

    public static void main(String[] args) {
        try {
            // At least two arguments are required before anything is parsed, whatever their
            // content.
            if (args.length >= 2) {
                readArguments(args);

                initOnlineJavaVersions();

                AppEnvironment appEnvironment = AppEnvironment.getAppEnvironment(SystemPropertyReader.getJNLPProperty(ARGUMENT_APP_ENVIRONMENT),
                        SystemPropertyReader.getJNLPProperty(ARGUMENT_CLIENT_JNLP_FILE));

                JNLPLauncher jnlpLauncher = new JNLPLauncher(new ApplicationLauncherImpl(SystemPropertyReader.getJNLPProperty(ARGUMENT_CODEBASE),
                        appEnvironment, getOnlineLaunchJavaVersions()));
                jnlpLauncher.launchApplication(appEnvironment);

                // Reached whenever launchApplication returns, including when it printed a failure
                // and returned early.
                System.exit(0);

            } else {
                System.out.println("Argumets are not provided.");
            }

        } catch (Exception e) {
            System.out.println("Unable to launch application with exception : " + e);
        }

        // Reached when fewer than two arguments were given or an exception escaped the launch
        // sequence.
        System.exit(1);
    }

    private static void initOnlineJavaVersions() {
        String onlineJavaVersions = SystemPropertyReader.getJNLPProperty(ONLINE_LAUNCH_JAVA_VERSIONS);
        if (onlineJavaVersions == null || onlineJavaVersions.trim().isEmpty()) {
            System.out.println("No JavaVersion were provided in arrguments.");
            onlineLaunchJavaVersions = DEFAULT_ONLINE_JAVA_VERSION;
            return ;
        }

        // Example: "1.8.0_171, ,abc,11.0.2" keeps ["1.8.0_171", "11.0.2"]; the blank entry and
        // "abc" are dropped.
        String[] tempOnlineJavaVersion = onlineJavaVersions.split(JAVA_VERSION_DELIMEATER);
        List<String> javaVersionArray = new ArrayList<>();
        for (String javaVersion : tempOnlineJavaVersion) {
            String trimmedVersion = javaVersion.trim();
            if (trimmedVersion.length() > 0 && JAVA_VERSION_PATTERN.matcher(trimmedVersion).lookingAt())
                javaVersionArray.add(trimmedVersion);
        }

        // If every entry was rejected, the defaults apply, just as they do for a missing property.
        if (javaVersionArray.size() == 0) {
            System.out.println("No JavaVersion read from arguments.");
            onlineLaunchJavaVersions = DEFAULT_ONLINE_JAVA_VERSION;
        } else {
            onlineLaunchJavaVersions = javaVersionArray.toArray(new String[javaVersionArray.size()]);
        }
    }

    public static String[] getOnlineLaunchJavaVersions() {
        return onlineLaunchJavaVersions;
    }

    private static void readArguments(String[] args) {
        for (String argument: args) {
            // The limit of 2 keeps any later '=' in the value: "a=b=c" sets key "a" to "b=c".
            // Entries with no '=' or a blank value are skipped, leaving any existing property
            // untouched. The value is stored untrimmed.
            String[] arrArgument = argument.split("=", 2);
            if (arrArgument.length > 1 && arrArgument[1] != null && arrArgument[1].trim().length() > 0) {
                System.setProperty(arrArgument[0], arrArgument[1]);
            }
        }
    }

    private void launchApplication(AppEnvironment appEnvironment) {
        final String codebase = SystemPropertyReader.getJNLPProperty(ARGUMENT_CODEBASE);

        // The codebase is validated only here, after ApplicationLauncherImpl has already been
        // built with it.
        if (codebase == null || codebase.trim().isEmpty() || appEnvironment == null) {
            System.out.println("Unable to launch application due to incorrect input codebase : " + codebase + " and environment : " + System.getProperty(ARGUMENT_APP_ENVIRONMENT));
            return ;
        }
        applicationLauncher.launchApplication();
        System.out.println("Application launch sucessfully from codebase : " + codebase + " for environment : " + SystemPropertyReader.getJNLPProperty(ARGUMENT_CLIENT_JNLP_FILE));
    }
}
