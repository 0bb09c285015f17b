/*
 * An editor window that shows properties as sorted key=value lines and writes edited text back.
 * The applet constructor makes the whole applet session the source, through saveSession and
 * loadSession. The pad constructor uses the nearest IMAFWidgetComponent ancestor if one exists,
 * and otherwise the pad itself. Refresh reads the chosen source into the text area, and Apply
 * parses the text into LCSessionProperties and hands it to the same source.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.imaf.widget.IMAFWidgetComponent;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.util.common.StringInputStream;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;

public final class PropertiesMonitor extends TextViewer {
   private LCPad pad;
   private IMAFWidgetComponent widget;
   private MonsoonApplet applet;

   public PropertiesMonitor(MonsoonApplet applet) {
      this.applet = applet;
      this.init();
      GuiUtil.centerComponentOn(this, applet);
   }

   public PropertiesMonitor(LCPad pad) {
      this.pad = pad;
      // When an ancestor widget is found it replaces the pad as the source for both refresh and
      // apply; a null result leaves the pad as the source.
      this.widget = (IMAFWidgetComponent)GuiUtil.findAncestorOfClassOrSubclass(pad, IMAFWidgetComponent.class, true);
      this.init();
      GuiUtil.centerComponentOn(this, pad);
   }

   private void init() {
      String title = "Properties - ";
      if (this.applet != null) {
         title = title + "Monsoon Applet";
      } else {
         // Only the pad constructor leaves applet null, so pad is set on this branch.
         title = title + this.pad.getId();
      }

      this.setTitle(title);
      JPanel panel = new LCPanel();
      this.toolPanel.add(panel, "East");
      SmallButton refreshButton = new SmallButton("Refresh");
      refreshButton.addActionListener(new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            PropertiesMonitor.this.refreshProperties();
         }
      });
      panel.add(refreshButton);
      SmallButton applyButton = new SmallButton("Apply");
      applyButton.addActionListener(new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            String text = PropertiesMonitor.this.textArea.getText();
            // The whole text area is parsed as one properties stream on every click.
            StringInputStream stream = new StringInputStream(text);
            LCSessionProperties properties = new LCSessionProperties(stream);
            if (PropertiesMonitor.this.applet != null) {
               PropertiesMonitor.this.applet.loadSession(properties);
            } else if (PropertiesMonitor.this.widget != null) {
               PropertiesMonitor.this.widget.setProperties(properties);
            } else {
               PropertiesMonitor.this.pad.setProperties(properties);
            }

         }
      });
      panel.add(applyButton);
      // Fills the text area once so the window opens showing the current values.
      this.refreshProperties();
   }

   // shows the current properties sorted by key
   private void refreshProperties() {
      LCSessionProperties properties;
      if (this.applet != null) {
         properties = this.applet.saveSession();
      } else if (this.widget != null) {
         properties = this.widget.getProperties();
      } else {
         properties = this.pad.getProperties();
      }

      LCTextArea textArea = this.textArea;
      Iterator keys = properties.keySet().iterator();

      // TreeSet orders the keys as Strings, e.g. "b", "A", "a" come out as "A", "a", "b"; a key
      // that is not a String throws ClassCastException at the cast.
      TreeSet sortedKeys = new TreeSet();
      while(keys.hasNext()) {
         String key = (String)keys.next();
         sortedKeys.add(key);
      }

      StringBuffer buffer = new StringBuffer();
      keys = sortedKeys.iterator();

      while(keys.hasNext()) {
         String key;
         // A key whose value is null is shown as "key=null".
         buffer.append(key = (String)keys.next()).append("=").append(properties.get(key)).append("\n");
      }

      textArea.setText(buffer.toString());
   }
}
