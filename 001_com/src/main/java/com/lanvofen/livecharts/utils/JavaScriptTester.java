/*
 * A text window whose Evaluate button runs the text area's contents as script in the applet. A
 * click logs the script and then passes it to MonsoonApplet.evalJavaScript. The window is centred
 * on that applet when it is built.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.logging.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class JavaScriptTester extends TextViewer {
   private MonsoonApplet applet;
   private static final Logger LOG = Logger.getLogger(JavaScriptTester.class);

   public JavaScriptTester(MonsoonApplet applet) {
      this.applet = applet;
      // The anonymous listener reaches the text area and applet through this reference, reading
      // the text only when the button is clicked.
      final JavaScriptTester tester = this;
      this.setTitle("Java Script Tester");
      SmallButton button = new SmallButton("Evaluate");
      button.addActionListener(new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            // line breaks are flattened so the script is passed as a single line
            String script = tester.textArea.getText().replaceAll("[\r\n]", " ");
            JavaScriptTester.LOG.info("java script: " + script);
            tester.applet.evalJavaScript(script);
         }
      });
      this.toolPanel.add(button, "East");
      GuiUtil.centerComponentOn(this, applet);
   }
}
