/*
 * Runs the test cases that a DirectoryKoalaDataSource rooted at user.dir lists, as one JUnit test
 * that stops at the first case whose test method does not return SUCCESS. The failure message
 * holds that case's path under user.dir/testcases and its response. main runs the same test
 * through the JUnit text runner and then ends the process.
 */
package com.peltalor.tf.tools;

import com.peltalor.tf.core.DirectoryKoalaDataSource;
import com.peltalor.tf.core.KoalaComponent;
import com.peltalor.tf.core.KoalaDataSource;

import java.io.File;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * This will run the jUnit against the current user dir (<code>user.dir</code>),
 * stopping at the first failing test case.
 */
public class KoalaJUnit extends TestCase {
   public void testKoalaTestCases() throws Exception {
      final File userDir = new File(System.getProperty("user.dir"));
   // create a new data source
      final KoalaDataSource koalaDataSource = new DirectoryKoalaDataSource(userDir);
      final String[] tests = koalaDataSource.availableKoalaFullNames();
      System.out.println("About to run against " + tests.length + " tests");
      for (int i = 0; i < tests.length; i++) {
         System.out.println("testing '" + tests[i] + "'");
         // An exception from load or test propagates and is reported by JUnit as an error rather
         // than a failure.
         final KoalaComponent kc = koalaDataSource.load(tests[i]);
         final String response = kc.test();
         if (!response.equals(KoalaComponent.SUCCESS)) {
            final String completePath = new File(new File(userDir, "testcases"), tests[i]).getAbsolutePath();
            // fail throws, so the cases after this one are not run.
            fail("file:'" + completePath + "' " + response);
         }
      }
   }
   
   /**
    * Runs all test cases in the <code>System.getProperty("user.dir")</code> folder
    */
   public static void main(String[] args) {
      System.out.println("\nJUnit [Running Koala Test Cases]");
      // The text runner prints progress and results to the console.
      new TestRunner().doRun(new TestSuite(KoalaJUnit.class));
       // The process exits with status 0 whatever the outcome of the run.
       System.exit(0);
 
   }

}
