/*
 * Tests JNLPLauncher from start to end. The private readArguments turns "key=value" command-line
 * arguments into system properties. The launcher's main is run in a child JVM whose PATH puts the
 * stubs directory first, so the javaws found there receives the JNLP the launcher picked. The last
 * test writes a real jar and JNLP into a temporary codebase and checks that the application they
 * name actually runs with the VM argument and property from the JNLP. runLauncher is shared by
 * both launch tests and fails unless the child exits with 0.
 */
package com.peltalor.GUI.PTALauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JNLPLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void argumentsBecomePropertiesSplitAtTheFirstEquals() throws Exception {
        Method readArguments = JNLPLauncher.class.getDeclaredMethod("readArguments", String[].class);
        readArguments.setAccessible(true);
        try {
            // The split is at the first '=', so the URL keeps its own "x=1". A value of just a
            // space and an argument with no '=' set no property.
            readArguments.invoke(null, (Object) new String[] {"t.url=http://h/app?x=1", "t.blank= ", "t.none"});
            assertEquals("http://h/app?x=1", System.getProperty("t.url"));
            assertNull(System.getProperty("t.blank"));
            assertNull(System.getProperty("t.none"));
        } finally {
            // Only t.url was set, so only t.url needs clearing.
            System.clearProperty("t.url");
        }
    }

    /** Runs the launcher in its own JVM with the javaws stand-in (stubs/) first on PATH. */
    @Test
    public void launchesTheChosenJnlpThroughJavaws() throws Exception {
        // The codebase needs a trailing slash, because the launcher prints it directly in front of
        // the file name.
        String codebase = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + "/";
        String printed = runLauncher(codebase, "test");
        // The environment "test" selects PTA-Test-offline.jnlp. The printed output is the
        // assertion message, so a failure shows what the launcher said.
        assertTrue(printed, printed.contains("launching JNLP : " + codebase + "PTA-Test-offline.jnlp"));
        assertFalse(printed, printed.contains("Unable to launch"));
    }

    /** The stand-in starts what the JNLP names: its jar at the codebase, main class, arguments, properties, VM arguments. */
    @Test
    public void javawsStartsTheApplicationTheJnlpNames() throws Exception {
        // The jar holds only the compiled App class, taken from the test classpath, at the path
        // the JNLP's main-class refers to.
        File jar = tmp.newFile("app.jar");
        String entry = App.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                InputStream in = App.class.getResourceAsStream("/" + entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        File written = new File(tmp.getRoot(), "written.txt");
        // The file is named PTA-Demo-offline.jnlp because that is the file the "demo" environment
        // picks. Its argument is the path App will write to.
        Files.write(new File(tmp.getRoot(), "PTA-Demo-offline.jnlp").toPath(), ("<jnlp spec=\"1.0+\"><resources>"
                + "<j2se version=\"17+\" java-vm-args=\"-Dvm.arg=on\"/><jar href=\"app.jar\"/>"
                + "<property name=\"jnlp.env\" value=\"demo\"/></resources>"
                + "<application-desc main-class=\"" + App.class.getName() + "\"><argument>" + written + "</argument>"
                + "</application-desc></jnlp>").getBytes());
        runLauncher(tmp.getRoot() + "/", "demo");
        // The application may still be running after the launcher has exited, so the file is
        // polled for up to 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && written.length() == 0; i++) {
            Thread.sleep(100);
        }
        // "on" comes from java-vm-args (-Dvm.arg=on) and "demo" from the jnlp.env property, so
        // both parts of the JNLP reached App.
        assertEquals("on demo", new String(Files.readAllBytes(written.toPath())));
    }

    /** The application of the test's JNLP: writes its VM argument and property to the file it is given. */
    public static class App {
        public static void main(String[] args) throws Exception {
            Files.write(new File(args[0]).toPath(), (System.getProperty("vm.arg") + " " + System.getProperty("jnlp.env")).getBytes());
        }
    }

    private static String runLauncher(String codebase, String environment) throws Exception {
        // The stubs directory is looked for one level up and then in the working directory, so the
        // test works from either of the two directories it may be run from.
        File stubs = new File("../stubs");
        if (!new File(stubs, "javaws").isFile()) {
            stubs = new File("stubs");
        }
        // The child JVM gets the same classes directory or jar that JNLPLauncher was loaded from.
        String classes = new File(JNLPLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
                JNLPLauncher.class.getName(), "jnlp.codebase=" + codebase, "pta.application.launch.Environment=" + environment);
        // Putting stubs first on PATH means the child finds the javaws in stubs before any other.
        builder.environment().put("PATH", stubs.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        // Standard error is merged in, so the returned text contains everything the child printed.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // test waits for it to exit.
        String printed = new String(process.getInputStream().readAllBytes());
        assertEquals(printed, 0, process.waitFor());
        return printed;
    }
}
