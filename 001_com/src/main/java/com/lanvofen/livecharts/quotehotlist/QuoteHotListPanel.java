/*
 * Serves as the base for the pad's sub-panels: it sets a border layout, keeps a reference to the
 * owning pad and builds a right-click popup menu. The subclass adds its own menu items first; when
 * a pad is set, the menu then gets the defaults entries and a display-properties item that opens
 * the dialog at the tab the subclass names. Subclasses also supply their table and read and write
 * their settings.
 */
package com.lanvofen.livecharts.quotehotlist;

import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JTable;

public abstract class QuoteHotListPanel extends JPanel {
   protected static final LanguageManager languageManager = LanguageManager.getInstance();
   /**
    * May be null, in which case the popup shows only the subclass items.
    */
   protected QuoteHotListPad pad;

   public QuoteHotListPanel(QuoteHotListPad pad) {
      super(new BorderLayout(0, 0));
      this.setOpaque(true);
      this.pad = pad;
   }

   protected MouseListener createMouseListener() {
      return new MyMouseAdapter();
   }

   protected void showPopupMenu(MouseEvent event) {
      LCPopupMenu popup = new LCPopupMenu();
      this.populatePopupMenu(popup, event);
      // Without a pad, the defaults and display-properties entries are left out.
      if (this.pad != null) {
         popup.addSeparator();
         popup.addDefaultsMenu(this.pad);
         popup.addSeparator();
         popup.addDisplayPropsItem(this.pad, new Command() {
            public final void execute() {
               (new QuoteHotListPropertiesDialog(QuoteHotListPanel.this.pad, QuoteHotListPanel.this.getPopUpTabIndex())).showRelativeTo(QuoteHotListPanel.this.pad);
            }
         });
      }

      popup.show(event.getComponent(), event.getX(), event.getY());
   }

   protected abstract void populatePopupMenu(LCPopupMenu menu, MouseEvent event);

   protected abstract int getPopUpTabIndex();

   public abstract LCSessionProperties getProperties();

   public abstract void setProperties(QuoteHotListProperties properties);

   public abstract void setProperties(LCSessionProperties properties);

   public abstract JTable getTable();

   /**
    * Returned by createMouseListener(); it opens the popup on the panel that created it.
    */
   public class MyMouseAdapter extends MouseAdapter {
      private QuoteHotListPanel panel;

      protected MyMouseAdapter() {
         this.panel = QuoteHotListPanel.this;
      }

      @Override
      public void mouseClicked(MouseEvent event) {
         // The popup check is left to GuiUtil and runs on click events only.
         if (GuiUtil.isPopupTrigger(event)) {
            this.panel.showPopupMenu(event);
         }

      }
   }
}
