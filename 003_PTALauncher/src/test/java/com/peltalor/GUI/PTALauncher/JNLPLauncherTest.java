package com.peltalor.GUI.PTALauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;

public class JNLPLauncherTest {

    @Test
    public void argumentsBecomePropertiesSplitAtTheFirstEquals() throws Exception {
        Method readArguments = JNLPLauncher.class.getDeclaredMethod("readArguments", String[].class);
        readArguments.setAccessible(true);
        try {
            readArguments.invoke(null, (Object) new String[] {"t.url=http://h/app?x=1", "t.blank= ", "t.none"});
            assertEquals("http://h/app?x=1", System.getProperty("t.url"));
            assertNull(System.getProperty("t.blank"));
            assertNull(System.getProperty("t.none"));
        } finally {
            System.clearProperty("t.url");
        }
    }

    /** Runs the launcher in its own JVM with the javaws stand-in (stubs/) first on PATH. */
    @Test
    public void launchesTheChosenJnlpThroughJavaws() throws Exception {
        File stubs = new File("../stubs");
        if (!new File(stubs, "javaws").isFile()) {
            stubs = new File("stubs");
        }
        String classes = new File(JNLPLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String codebase = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + "/";
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
                JNLPLauncher.class.getName(), "jnlp.codebase=" + codebase, "pta.application.launch.Environment=test");
        builder.environment().put("PATH", stubs.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String printed = new String(process.getInputStream().readAllBytes());
        assertEquals(printed, 0, process.waitFor());
        assertTrue(printed, printed.contains("launching JNLP : " + codebase + "PTA-Test-offline.jnlp"));
        assertFalse(printed, printed.contains("Unable to launch"));
    }
}
