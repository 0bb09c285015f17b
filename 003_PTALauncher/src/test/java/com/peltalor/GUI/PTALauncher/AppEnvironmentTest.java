/*
 * Tests how AppEnvironment picks launch file names and how JNLPLauncher chooses between the online
 * and offline JNLP. Environment names are matched without regard to case, an unknown name falls
 * back to Demo, and a custom name replaces the default "PTA-<Env>" part. The online file is used
 * only when the running Java version is in the list of online versions. That list comes from a
 * system property, read by a private initialiser that the test calls through reflection, and it
 * falls back to a default list when no valid entry is left.
 */
package com.peltalor.GUI.PTALauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

public class AppEnvironmentTest {

    @After
    public void clearVersionList() {
        // The versions property is global, so it is cleared after every test to keep later tests
        // on the default list.
        System.clearProperty(JNLPLauncher.ONLINE_LAUNCH_JAVA_VERSIONS);
    }

    @Test
    public void environmentsAndCustomNamesPickTheirFiles() {
        AppEnvironment live = AppEnvironment.getAppEnvironment("LIVE", null);
        assertEquals("PTA-Live-online.jnlp", live.getOnlineLaunchFileName());
        assertEquals("PTA-Live-offline.jnlp", live.getOfflineLaunchFileName());
        // An empty custom name counts as no custom name, so the file name still comes from the
        // environment.
        assertEquals("PTA-Test-offline.jnlp", AppEnvironment.getAppEnvironment("test", "").getOfflineLaunchFileName());
        assertEquals("PTA-Demo-offline.jnlp", AppEnvironment.getAppEnvironment("unknown", null).getOfflineLaunchFileName());
        // With a custom name, only the online or offline suffix and the extension are added to it.
        assertEquals("Client-online.jnlp", AppEnvironment.getAppEnvironment("live", "Client").getOnlineLaunchFileName());
    }

    @Test
    public void onlineFileOnlyWhenTheRunningJavaIsListed() {
        AppEnvironment live = AppEnvironment.getAppEnvironment("live", null);
        // The first call lists the running java.version and gets the online file. The second lists
        // only another version and falls back to the offline one.
        assertTrue(launch(live, "1.8.0_171", System.getProperty("java.version")).contains("launching JNLP : cb/PTA-Live-online.jnlp"));
        assertTrue(launch(live, "1.8.0_171").contains("launching JNLP : cb/PTA-Live-offline.jnlp"));
    }

    @Test
    public void malformedVersionEntriesAreDroppedAndNoneLeftMeansDefaults() throws Exception {
        // Entries are trimmed, and empty, "abc" and "17" entries are dropped, which leaves just
        // 1.8.0_181.
        assertArrayEquals(new String[] {"1.8.0_181"}, onlineVersions(" 1.8.0_181, ,abc,17"));
        // When no valid entry is left, the default list of three versions is used.
        assertArrayEquals(new String[] {"1.8.0_171", "1.8.0_172", "1.8.0_181"}, onlineVersions("abc,17"));
    }

    /**
     * Sets the property and then reruns the private static initialiser (invoke(null), so there is
     * no instance), because the launcher only reads the property there.
     */
    private static String[] onlineVersions(String list) throws Exception {
        System.setProperty(JNLPLauncher.ONLINE_LAUNCH_JAVA_VERSIONS, list);
        Method init = JNLPLauncher.class.getDeclaredMethod("initOnlineJavaVersions");
        init.setAccessible(true);
        init.invoke(null);
        return JNLPLauncher.getOnlineLaunchJavaVersions();
    }

    /** Returns what the launcher prints; javaws itself is not on the test's PATH. */
    private static String launch(AppEnvironment environment, String... onlineVersions) {
        // System.out is swapped for a buffer while the launcher runs and put back in finally, so
        // the launcher's printed lines can be checked even when launching fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new ApplicationLauncherImpl("cb/", environment, onlineVersions).launchApplication();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
