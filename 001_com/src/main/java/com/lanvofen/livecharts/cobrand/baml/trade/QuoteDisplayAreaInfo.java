/*
 * Builds rows of labels in a titled grid panel from text templates and keeps them in step with a
 * live quote record for one symbol. The constructor sorts each template's tokens into field
 * labels, keyed text labels and fixed labels. applyStyles colors all of them and triggers a first
 * refresh. setSymbol installs a SymbolRecord whose status and field callbacks feed updateFields,
 * which rewrites the affected field labels and, once per record, runs the ready command when a
 * category value arrives. stopUpdates, resumeUpdates and releaseSymbol stop or restart that record
 * without touching the labels.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

public class QuoteDisplayAreaInfo {
   /**
    * Set in the static block at class load, so it is ready before any constructor or record
    * callback reads text from it.
    */
   protected static LanguageManager languageManager;
   /**
    * Maps each ActiveField found in a "#" token to its label; a second "#" token for the same
    * field replaces the earlier entry, and the earlier label stays in its row but is no longer
    * updated.
    */
   private Map fieldLabels;
   /**
    * Maps each non-empty "&" key to its label; these are the only labels clearLabels blanks, and a
    * key ending in ":" is styled as a caption.
    */
   private Map textLabels;
   /**
    * Labels built from "@" and literal tokens, whose text is fixed after construction and which
    * all take the caption color.
    */
   private Collection staticLabels;
   private SymbolRecord symbolRecord;
   private SmallStatusPanel statusPanel;
   private BamlTradeTicketProperties properties;
   private Map cache;
   /**
    * True once the ready command has run for the current record; setSymbol resets it when it drops
    * a record.
    */
   private boolean commandExecuted;
   private Command readyCommand;
   /**
    * When null, no info dialog is shown for a status of 2.
    */
   private JComponent dialogParent;

   /**
    * Adds a titled panel named id to the grid and one component row per template, using the
    * template's index as the row, so with three templates where the second is null only rows 0 and
    * 2 are filled. Labels get no colors or fonts here; applyStyles supplies them.
    */
   public QuoteDisplayAreaInfo(GridPanel gridpanel, JComponent dialogparent, String id, int xcell, int ycell, int width,
         int height, BamlTradeTicketProperties smalltradetextareaproperties, String labeltemplates[], Command command) {
      fieldLabels = new HashMap();
      textLabels = new HashMap();
      staticLabels = new ArrayList();
      symbolRecord = null;
      cache = new HashMap();
      commandExecuted = false;
      readyCommand = null;
      dialogParent = dialogparent;
      properties = smalltradetextareaproperties;
      readyCommand = command;
      statusPanel = new SmallStatusPanel();
      gridpanel.addTitledPanel(id, null, xcell, ycell, width, height);
      if (labeltemplates != null) {
         int row = 0;
         int templateCount = labeltemplates.length;
         for (int templateIndex = 0; templateIndex < templateCount; templateIndex++) {
            String template = null;
            if ((template = labeltemplates[templateIndex]) != null) {
               List list = new LinkedList();
               int addStatusPanel = 0;
               String tokens[];
               int tokenCount = (tokens = CommonUtils.tokenize(template, "{}", false)).length;
               for (int tokenIndex = 0; tokenIndex < tokenCount; tokenIndex++) {
                  String token = tokens[tokenIndex];
                  // "#" live field value, "&" keyed text label, "@" field display name, otherwise literal text
                  LCLabel lclabel = new LCLabel();
                  if (token.startsWith("#")) {
                     StringBuffer fieldName = new StringBuffer(token.substring(1));
                     ActiveField activefield = null;
                     if ((activefield = StandardActiveFields.findField(fieldName.toString())) != null) {
                        // A tracked field label starts with the common.na text until a record
                        // supplies a value; a "#" token naming no known field still puts a label
                        // in the row, but that label stays empty and is never updated.
                        lclabel.setText(languageManager.getText("common.na"));
                        fieldLabels.put(activefield, lclabel);
                     }
                     // Compares the whole token ignoring case, so "#Symbol" also matches; the
                     // status panel is then placed directly after the symbol label in the row.
                     if ("#symbol".equalsIgnoreCase(token)) {
                        addStatusPanel = 1;
                     }
                  } else if (token.startsWith("&")) {
                     StringBuffer keyBuffer = new StringBuffer(token.substring(1));
                     String key = null;
                     // An "&" with nothing after it still puts a blank label in the row, but the
                     // label is not tracked.
                     if ((key = keyBuffer.toString()).length() > 0) {
                        textLabels.put(key, lclabel);
                     }
                  } else if (token.startsWith("@")) {
                     StringBuffer displayFieldName = new StringBuffer(token.substring(1));
                     ActiveField displayField = null;
                     displayField = StandardActiveFields.findField(displayFieldName.toString());
                     // Shows the field's display name rather than its value, so the label acts as
                     // a caption.
                     lclabel.setText(displayField.getDisplayName());
                     staticLabels.add(lclabel);
                  } else {
                     lclabel.setText(token);
                     staticLabels.add(lclabel);
                  }
                  list.add(lclabel);
                  if (addStatusPanel != 0) {
                     list.add(statusPanel);
                     addStatusPanel = 0;
                  }
               }
               gridpanel.addComponentRow(id,
                     (Component[]) list.toArray(new Component[list.size()]), 0, row, 1, 1);
            }
            // Incremented for null templates as well, keeping each row equal to its template
            // index.
            row++;
         }
      }
   }

   /**
    * Reapplies colors and fonts from properties to every label, then refreshes all field labels
    * from the current record, if there is one.
    */
   public final void applyStyles() {
      for (Iterator iterator = fieldLabels.entrySet().iterator(); iterator.hasNext(); ) {
         java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
         ActiveField activefield = (ActiveField) entry.getKey();
         LCLabel lclabel;
         (lclabel = (LCLabel) entry.getValue()).setForeground(properties.valueColor);
         lclabel.setFont(properties.textFont);
         if (activefield == StandardActiveFields.symbol) {
            // The symbol shows in bold.
            lclabel.setFont(properties.textFont.deriveFont(Font.BOLD));
         }
      }

      for (Iterator textIterator = textLabels.entrySet().iterator(); textIterator.hasNext(); ) {
         java.util.Map.Entry textEntry = (java.util.Map.Entry) textIterator.next();
         String key;
         LCLabel textLabel;
         (textLabel = (LCLabel) textEntry.getValue()).setFont(properties.textFont);
         // For example, the key "Bid:" gets captionColor and the key "Bid" gets valueColor.
         textLabel.setForeground((key = (String) textEntry.getKey()).endsWith(":") ? properties.captionColor
               : properties.valueColor);
      }

      for (Iterator staticIterator = staticLabels.iterator(); staticIterator.hasNext();) {
         LCLabel staticLabel;
         (staticLabel = (LCLabel) staticIterator.next()).setForeground(properties.captionColor);
         staticLabel.setFont(properties.textFont);
      }

      // A null array asks for every tracked field to be refreshed.
      updateFields((ActiveField[]) null);
   }

   /**
    * With null, refreshes every field label, but only when a record exists; otherwise refreshes
    * just the given fields that have a label and ignores the rest. Both paths then check the
    * one-time ready command.
    */
   private void updateFields(ActiveField fields[]) {
      if (fields == null) {
         if (symbolRecord != null) {
            Iterator iterator = fieldLabels.entrySet().iterator();
            do {
               if (iterator.hasNext()) {
                  java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                  updateField((ActiveField) entry.getKey());
               } else {
                  break;
               }
            } while (true);
         }
      } else {
         Set set = fieldLabels.keySet();
         ActiveField changedFields[] = fields;
         int count = fields.length;
         for (int index = 0; index < count; index++) {
            ActiveField activefield;
            if (set.contains(activefield = changedFields[index])) {
               updateField(activefield);
            }
         }
      }
      // the ready command runs once, as soon as the record delivers a category value
      if (symbolRecord != null && readyCommand != null && !commandExecuted) {
         Object category;
         if ((category = symbolRecord.getRawValue(StandardActiveFields.category)) != null) {
            readyCommand.execute();
            commandExecuted = true;
         }
      }
   }

   /**
    * Writes the record's formatted value into the field's label; for change and percentChange it
    * also colors by sign, e.g. 0.25 gives positiveColor, -0.25 negativeColor and 0 valueColor.
    * Expects symbolRecord to be set.
    */
   private void updateField(ActiveField activefield) {
      LCLabel lclabel;
      if ((lclabel = (LCLabel) fieldLabels.get(activefield)) != null) {
         double d = 0.0D;
         lclabel.setText(symbolRecord.formatValue(activefield, true, true, false));
         if (activefield == StandardActiveFields.change || activefield == StandardActiveFields.percentChange) {
            if ((d = symbolRecord.getDoubleValue(activefield)) > 0.0D) {
               lclabel.setForeground(properties.positiveColor);
            } else if (d < 0.0D) {
               lclabel.setForeground(properties.negativeColor);
            } else {
               lclabel.setForeground(properties.valueColor);
            }
         }
      }
   }

   /**
    * Empties the cache and blanks the text and icon of every "&" label; field and static labels
    * keep their text.
    */
   public final void clearLabels() {
      cache.clear();
      LCLabel lclabel;
      for (Iterator iterator = textLabels.values().iterator(); iterator.hasNext(); lclabel.setIcon(null)) {
         (lclabel = (LCLabel) iterator.next()).setText("");
      }
   }

   /**
    * Does nothing when the same symbol, by case-sensitive equals, is already loaded. Otherwise it
    * stops the old record and resets the ready flag, so the ready command can run again for the
    * new symbol.
    */
   public void setSymbol(String symbol) {
      if (symbolRecord != null && symbolRecord.getSymbol().equals(symbol)) {
         return;
      }
      if (symbolRecord != null) {
         symbolRecord.stop();
         symbolRecord = null;
         commandExecuted = false;
      }
      if (!CommonUtils.isEmpty(symbol)) {
         // Each status callback updates the status panel and refreshes all fields; a set or
         // changed status of 2 also shows the comp.baml.trade.invsym text when a dialog parent
         // exists. Field changes refresh only the reported fields.
         symbolRecord = new SymbolRecord(symbol) {
            @Override
            public final void onStatusChanged(StatusSource statussource, int oldStatus, int newStatus) {
               super.onStatusChanged(statussource, oldStatus, newStatus);
               statusPanel.setStatus(newStatus);
               if (newStatus == 2 && dialogParent != null) {
                  GuiUtil.showInfoDialog(dialogParent, languageManager.getText("comp.baml.trade.invsym"));
               }
               updateFields(null);
            }

            @Override
            public final void onStatusSet(StatusSource statussource, int status) {
               super.onStatusSet(statussource, status);
               statusPanel.setStatus(status);
               if (status == 2 && dialogParent != null) {
                  GuiUtil.showInfoDialog(dialogParent, languageManager.getText("comp.baml.trade.invsym"));
               }
               updateFields(null);
            }

            @Override
            public final void onStatusCleared(StatusSource statussource, int status) {
               super.onStatusCleared(statussource, status);
               statusPanel.setStatus(status);
               updateFields(null);
            }

            @Override
            public final void onFieldsChanged(ActiveRecord activerecord, ActiveField fields[]) {
               super.onFieldsChanged(activerecord, fields);
               updateFields(fields);
            }
         };
         // The return skips the common.na reset below, which applies only when no record is
         // created.
         symbolRecord.start();
         return;
      }
      LCLabel lclabel;
      // A null or empty symbol sets every field label to the common.na text and the status panel
      // to 0.
      for (Iterator iterator = fieldLabels.values().iterator(); iterator.hasNext();) {
         (lclabel = (LCLabel) iterator.next()).setText(languageManager.getText("common.na"));
      }

      statusPanel.setStatus(0);
   }

   /**
    * Returns -1 when no symbol is loaded, otherwise the record's double value for the field.
    */
   public final double getFieldValue(ActiveField activefield, double d) {
      return symbolRecord == null ? -1D : symbolRecord.getDoubleValue(activefield);
   }

   /**
    * Stops and drops the record while the labels keep their last text; the next setSymbol call
    * then builds a new record, because the same-symbol check needs an existing one.
    */
   public final void releaseSymbol() {
      if (symbolRecord != null) {
         symbolRecord.stop();
         symbolRecord = null;
      }
   }

   /**
    * Pauses the record but keeps it, so resumeUpdates can start it again for the same symbol.
    */
   public final void stopUpdates() {
      if (symbolRecord != null) {
         symbolRecord.stop();
      }
   }

   public final void resumeUpdates() {
      if (symbolRecord != null) {
         symbolRecord.start();
      }
   }

   static {
      Logger.getLogger(com.lanvofen.livecharts.cobrand.baml.trade.QuoteDisplayAreaInfo.class);
      languageManager = LanguageManager.getInstance();
   }
}
