/*
 * Swaps the combo editor's text field for a borderless 9-column LCTextField whose cut, paste and
 * Enter handling call overridable hooks after the normal action. LCComboBox subclasses this editor
 * to pass those hooks on to its own methods.
 */
package com.lanvofen.livecharts.common;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
Editor for editable comboboxes
*/
public class LCComboTextEditor
  extends BasicComboBoxEditor
{

  public LCComboTextEditor()
  {
    super();
    editor = new LCTextField("", 9)
    {
      private long lastEnterMillis = -1L;

      public final void cut() {
        super.cut();
        LCComboTextEditor.this.onCut(LCComboTextEditor.this.editor);
      }

      public final void copy()
      {
        super.copy();
      }

      public final void paste()
      {
        super.paste();
        LCComboTextEditor.this.onPaste(LCComboTextEditor.this.editor);
      }

      protected final boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
      {
        // Enter calls onEnterKey on a press, or with Ctrl held, if not consumed, at most once
        // within 200 ms; returning false leaves the event to other handlers.
        if (e.getKeyChar() == '\n') {
          long m = System.currentTimeMillis();
          if (((pressed) || (e.isControlDown())) && 
            (!e.isConsumed()) && (m - lastEnterMillis > 200L))
          {
            LCComboTextEditor.this.onEnterKey(e);
            lastEnterMillis = m;
            return false;
          }

        }

        return super.processKeyBinding(ks, e, condition, pressed);
      }
    };
    editor.setBorder(null);
  }

  protected void onCut(JTextField editor)
  {
  }

  protected void onPaste(JTextField editor)
  {
  }

  protected void onEnterKey(KeyEvent evt)
  {
  }
}
