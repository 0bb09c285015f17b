/*
 * Implements a split button: a click on its body, or Enter or Space, runs the subclass's init(),
 * while a click in the right-hand arrow strip builds a popup from getAdditionalOptions() and
 * reports the chosen entry to onOptionSelected(). A width and height given to the constructor pin
 * the preferred, minimum and maximum sizes, and getPreferredSize() then returns that fixed size.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.util.Command;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;

public abstract class LCMultiButton extends SmallButton {
   private Dimension fixedSize = null;

   public LCMultiButton(String string) {
      // Integer.MIN_VALUE for either dimension means no fixed size, so the button keeps the size
      // its superclass computes.
      this(string, Integer.MIN_VALUE, Integer.MIN_VALUE);
   }

   public LCMultiButton(String s, int width, int height) {
      setFixedSize(width, height);
      setText(s);
      setShowDownArrow(true);
      setShowDownArrowSeparator(true);

      addMouseListener(new MouseAdapter() {
         public final void mouseClicked(final MouseEvent e) {
            if (!isEnabled()) {
               return;
            }

            // a click on the down arrow area opens the options popup
            if (e.getX() >= getWidth() - 11) {
               // The arrow strip is the rightmost 11 pixels: on an 80-pixel-wide button, any x
               // from 69 up hits it. A null or empty option list makes such a click do nothing,
               // and init() is not run either.
               final Collection options = getAdditionalOptions();
               if (options != null && options.size() > 0) {
                  final LCPopupMenu popup = new LCPopupMenu();
                  
                  for(Iterator iterator = options.iterator(); iterator.hasNext();) {
                     final Object option = iterator.next();
                     // A null entry becomes a separator; any other entry becomes an item labelled
                     // by its toString() that passes that same object back to onOptionSelected().
                     if (option == null) {
                       popup.addSeparator();
                     } else {
                       final Command command = new Command() {
                          public final void execute() {
                             onOptionSelected(option);
                          }
                        };
                        popup.addMenuItem(option.toString(), null, -1, command);
                     }
                  }
                  // The popup opens directly below the button, aligned with its left edge.
                  popup.show(LCMultiButton.this, 0, getHeight());
               }

               return;
            } else {
               init();
            }
         }
      });
      
      addKeyListener(new KeyAdapter() {
         public final void keyPressed(final KeyEvent keyevent) {
            int keyPressed;
            if (((keyPressed = keyevent.getKeyCode()) == KeyEvent.VK_ENTER) || (keyPressed == KeyEvent.VK_SPACE))
               init();
         }
      });
   }

   private void setFixedSize(int i, int j) {
      if (i != Integer.MIN_VALUE && j != Integer.MIN_VALUE) {
         fixedSize = new Dimension(i, j);
         setPreferredSize(fixedSize);
         setMinimumSize(fixedSize);
         setMaximumSize(fixedSize);
      }
   }

   public Dimension getPreferredSize() {
      if (fixedSize == null)
         return super.getPreferredSize();
      else
         return fixedSize;
   }

   public abstract void init();

   public abstract Collection getAdditionalOptions();

   public abstract void onOptionSelected(Object obj);
}
