/*
 * Starts the desktop tool by choosing a test directory, wrapping it in a DirectoryKoalaDataSource
 * and showing a KoalaFramework panel in a 700 by 500 window. The directory is user.home/koala/
 * followed by the koala.dir property when that property is set, otherwise user.dir. Closing the
 * window ends the process, and any exception during startup is shown in an error box before
 * exiting.
 */
package com.peltalor.tf.tools;

import com.peltalor.tf.core.DirectoryKoalaDataSource;
import com.peltalor.tf.core.KoalaDataSource;
import com.peltalor.tf.core.KoalaFramework;
import com.peltalor.tf.swingstuff.MessageBox;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Koala Main Class.<br>
 * In order to run this class, pass -Dkoala.dir=subfolder in the arguments, this way the
 * folder will become <code>user.home/koala/subfolder/</code>
 *
 */
public class Koala {

   public static void main(String[] args) {
      try {
         // Lowercasing lets the windows check match whatever case the platform reports; on other
         // systems the default look and feel stays.
         final String osname = System.getProperty("os.name").toLowerCase();
         // set the look and feel
         if (osname.indexOf("windows") >= 0)
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
         File testDir;
         if (System.getProperty("koala.dir") != null) {
            // Example: koala.dir set to demo gives user.home followed by /koala/demo.
            final String location = System.getProperty("user.home") + "/koala/" + System.getProperty("koala.dir");
            testDir = new File(location);
         } else {
            testDir = new File(System.getProperty("user.dir"));
         }
         final KoalaDataSource koalaDataSource = new DirectoryKoalaDataSource(testDir);
         final KoalaFramework kf = new KoalaFramework(koalaDataSource);
         
         // getCanonicalPath can throw an IOException, which the catch below reports like any other
         // startup failure.
         final JFrame fm = new JFrame("Koala 0.4 beta - Running:[" + testDir.getCanonicalPath() + "]");
// set the Icon Image
         fm.setIconImage(new ImageIcon(KoalaFramework.class.getResource("resources/koala-icon.gif")).getImage());
         fm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         fm.getContentPane().setLayout(new BorderLayout());
         fm.getContentPane().add(kf);
         fm.setSize(700, 500);
         fm.setVisible(true);
      } catch (Exception e) {
         MessageBox.error(null, "Unexpected Exception when Starting Koala.", e);
         System.exit(0);
      }
   }

}
