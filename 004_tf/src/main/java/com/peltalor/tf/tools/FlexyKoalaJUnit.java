/*
 * Runs every test case that a DirectoryKoalaDataSource rooted at user.dir lists, as one JUnit
 * test. Each case is loaded by full name and its test method called, and all answers other than
 * SUCCESS are gathered so that a single failure reports them together.
 */
package com.peltalor.tf.tools;

import com.peltalor.tf.core.DirectoryKoalaDataSource;
import com.peltalor.tf.core.KoalaComponent;
import com.peltalor.tf.core.KoalaDataSource;

import java.io.File;

import junit.framework.TestCase;

/**
 * This will run the jUnit against the current user dir (<code>user.dir</code>),
 * collecting every failing test case and reporting them all together.
 */
public class FlexyKoalaJUnit extends TestCase {
   public void testKoalaTestCases() throws Exception {
      final StringBuilder errors = new StringBuilder();
         
      final File userDir = new File(System.getProperty("user.dir"));
   // create a new data source
      final KoalaDataSource koalaDataSource = new DirectoryKoalaDataSource(userDir);
      final String[] tests = koalaDataSource.availableKoalaFullNames();
      System.out.println("About to run against " + tests.length + " tests");
      for (int i = 0; i < tests.length; i++) {
         System.out.println("testing '" + tests[i] + "'");
         final KoalaComponent kc = koalaDataSource.load(tests[i]);
         // An exception from load or test is not collected; it ends the loop and the JUnit test at
         // once.
         final String response = kc.test();
         if (!response.equals(KoalaComponent.SUCCESS)) {
            // The reported path is built as user.dir, then testcases, then the full name.
            final String completePath = new File(new File(userDir, "testcases"), tests[i]).getAbsolutePath();
            errors.append("file:'" + completePath + "' " + response + "\n");
          }
      }
      // Failing only after the loop is what lets every failing case appear in one message.
      if (errors.length() > 0)
         fail(errors.toString());
   }

}
