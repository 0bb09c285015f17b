/*
 * Cell editor for a QuoteGrid in which the user types a symbol. The table receives a panel that
 * paints the grid's default background and an entry prompt, with a text field placed below the
 * prompt. The value and the commit go through an EditorDelegate bound to that text field. Enter in
 * the field stops editing, and Escape seen by the panel's key bindings cancels it. A mouse edit
 * needs two or more clicks by default, and focus requests on the panel are passed on to the text
 * field.
 */
package com.lanvofen.livecharts.quotegrid;

import com.lanvofen.livecharts.common.UppercaseTextField;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

public final class QuoteGridCellEditor extends AbstractCellEditor implements TableCellEditor{
   
   protected static final LanguageManager languageManager = LanguageManager.getInstance();
   protected JTextField textField;
   private MyPanel editorPanel;
   /**
    * Reads and writes the text field rather than its own value field; it is also the field's
    * action listener, so Enter commits.
    */
   private EditorDelegate delegate;
   protected int clickCountToStart = 1;   
   protected QuoteGrid grid = null;


   
  public QuoteGridCellEditor(final QuoteGrid grid){
      this.grid = grid;
      textField = new UppercaseTextField();
      // Overrides the field default of 1, so mouse editing needs at least a double click.
      clickCountToStart = 2;
     
      delegate = new EditorDelegate(){
         public final void setValue(Object value){
            textField.setText((value != null) ? value.toString() : "");
         }

         public final Object getCellEditorValue(){
            return textField.getText();
         }
         
      };

      
      textField.addActionListener(delegate);
      textField.setFocusable(true);
      textField.setRequestFocusEnabled(true);
    
      // The table shows this panel as the editor, not the bare text field.
      editorPanel = new MyPanel();
      editorPanel.setOpaque(false);
      editorPanel.setFocusable(true);
      editorPanel.setRequestFocusEnabled(true);
      editorPanel.add(textField);
   }

   
   
   public final Component getComponent(){
      return textField;
   }   
   
  
   
   public final void setClickCountToStart(int count){
      clickCountToStart = count;
   }
   
  

   public final int getClickCountToStart(){
      return clickCountToStart;
   }
   
   

   public final Object getCellEditorValue(){
      return delegate.getCellEditorValue();
   }
   
   
   
   public final boolean isCellEditable(EventObject event){
      return delegate.isEditableEvent(event);         
   }
   

   
   public final boolean shouldSelectCell(EventObject anEvent){ 
      return true;
   }
   
   
   
   /**
    * Always fires editing stopped and returns true; the typed text is not checked first.
    */
   public final boolean stopCellEditing(){
      fireEditingStopped();
      return true;
   }   
   
   
   
   public final void cancelCellEditing(){
      fireEditingCanceled();
   }
   
  
   
   public final Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,final int row,final int column){        
      // A QuoteGridCellElement value first has its symbol action panel stopped.
      if (value instanceof QuoteGridCellElement)
         ((QuoteGridCellElement)value).stopSymbolActionPanel();
                                   
      // A null value shows as an empty field; selecting all text lets the first keystroke replace
      // it.
      delegate.setValue(value);        
      textField.selectAll();

     return editorPanel;
   }
   
   
   
   final class MyPanel extends JPanel{
      
      private QuoteGridCellEditor owner;
      
      private MyPanel(){
         super();
         owner = QuoteGridCellEditor.this;
      }
      
      

      /**
       * Fills the grid's cell size, not the panel size, then centres the prompt 3 pixels above the
       * middle and the field 3 pixels below it. The field is at most 160 wide and at most the cell
       * width minus 30: a 200-wide cell gives 160 at x 20, and a 100-wide cell gives 70 at x 15.
       * The field is resized on every paint, so it follows the current cell size.
       */
      protected final void paintComponent(final Graphics g){
         super.paintComponent(g);         
         int w = owner.grid.getCellWidth();
         int h = owner.grid.getCellHeight();

         final Graphics2D g2d = (Graphics2D)g;
         final LCProperties properties = LCProperties.getInstance();               
         
         g2d.setColor(properties.getColor("DEFAULT_BGCOLOR"));
         g2d.fillRect(0, 0, w, h);                                                   
      
         int dx = Math.min(160, w - 30);
         int dy = owner.textField.getHeight();
         g.setFont(properties.getFont("DEFAULT_FONT"));
         g.setColor(properties.getColor("DEFAULT_COLOR"));
         String s = languageManager.getText("common.entersymbol");
         FontMetrics fm = g.getFontMetrics();
         int strWidth = SwingUtilities.computeStringWidth(fm, s);
         g.drawString(s, (w - strWidth) / 2, h / 2 - 3);
                           
         owner.textField.setSize(dx, dy);
         owner.textField.setLocation((w - dx) / 2, (h / 2) + 3);
      }
        

      
      /**
       * Focus requests on the panel go on to the text field; this variant returns the field's
       * result, while the protected one returns the panel's.
       */
      public final boolean requestFocusInWindow(){         
         super.requestFocusInWindow();
         return owner.textField.requestFocusInWindow();         
      }
      
      
      
      protected final boolean requestFocusInWindow(boolean temporary){         
         boolean b = super.requestFocusInWindow(temporary);
         owner.textField.requestFocusInWindow();         
         return b;         
      }
      
      
      
      public final void requestFocus(){
         super.requestFocus();
         owner.textField.requestFocus();
      }

      
      
      public final boolean requestFocus(boolean temporary){      
         super.requestFocus(temporary);
         return owner.textField.requestFocus(temporary);
      }
      
      
      
      /**
       * Runs the normal binding first, then Escape cancels editing. A key press of an identifier
       * character while the panel itself has focus replaces the field text with that character and
       * a space, with the caret between them: typing a gives "a " with the caret after the a.
       */
      protected final boolean processKeyBinding(final KeyStroke ks, final KeyEvent e, final int condition, final boolean pressed) {
         int keyCode = ks.getKeyCode();
         boolean b = super.processKeyBinding(ks, e, condition, pressed);
         char keyChar;
         if (keyCode == KeyEvent.VK_ESCAPE){
            owner.cancelCellEditing();
         }
         else if (condition == WHEN_FOCUSED && 
                  pressed && 
                  CommonUtils.isIdentifierChar(keyChar = e.getKeyChar())){
            owner.textField.setText(String.valueOf(keyChar) + " ");
            owner.textField.select(1, 1);           
         }
            
         return b;
      }      
            
   }
   


   
   public class EditorDelegate implements ActionListener, ItemListener, Serializable
   {
     private Object value;

     protected EditorDelegate(){
     }

     public Object getCellEditorValue(){
        return value;
     }

     
      public void setValue(Object value){
         this.value = value;
     }

     
      /**
       * Mouse events need at least clickCountToStart clicks; any other event, including null,
       * starts editing at once.
       */
      public final boolean isEditableEvent(EventObject anEvent){
         if (anEvent instanceof MouseEvent){
            if ( ((MouseEvent)anEvent).getClickCount() >= clickCountToStart){
               return true;
            }
            return false;
         }
         
         return true;
     }


     /**
      * Fired by Enter in the text field, because the delegate is registered as its action
      * listener.
      */
     public void actionPerformed(ActionEvent e){
         QuoteGridCellEditor.this.stopCellEditing();
     }


     public void itemStateChanged(ItemEvent e){
         QuoteGridCellEditor.this.stopCellEditing();
     }
           
   }
   
   
   
   
}
