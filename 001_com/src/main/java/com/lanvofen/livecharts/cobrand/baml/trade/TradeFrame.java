/*
 * Hosts the single trade ticket pad in its own undecorated window while the pad is detached.
 * Showing the frame moves the pad from its current parent into the frame. Hiding it saves the
 * frame's bounds in static fields, returns the pad to that parent and disposes the frame, so the
 * next frame opens with the same size and place. Closing the window calls toggleDetached on the
 * pad, and mouse listeners added to the frame are also added to the pad's title bar panel.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.livecharts.applets.HighlightGlassPane;
import com.lanvofen.livecharts.applets.HighlightableWindow;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.LCWindowBorder;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.LCRootPaneUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;
import javax.swing.JRootPane;

public final class TradeFrame extends JFrame implements HighlightableWindow {
   /**
    * Static so the bounds carry over from one frame to the next; -1 means no frame has been hidden
    * yet.
    */
   private static int savedX = -1;
   private static int savedY = -1;
   private static int savedWidth = -1;
   private static int savedHeight = -1;
   private LCRootPaneUI rootPaneUI;
   /**
    * The container the pad left when the frame was shown; when null, hiding neither saves bounds
    * nor returns the pad nor disposes.
    */
   private Container previousParent;

   public TradeFrame(BamlTradeTicketPad pad) {
      BamlTradeTicketPad bamltradeticketpad = BamlTradeTicketPad.getExistingInstance();
      setTitle(pad.getPadInfo().getLabel());
      setIconImage(pad.getImage());
      setGlassPane(new HighlightGlassPane());
      // The frame has no native decorations; the root pane draws them instead.
      setUndecorated(true);
      JRootPane jrootpane = getRootPane();
      rootPaneUI = new LCRootPaneUI(bamltradeticketpad);
      jrootpane.setUI(rootPaneUI);
      jrootpane.setWindowDecorationStyle(JRootPane.FRAME);
      jrootpane.setBorder(new LCWindowBorder(false));
      setContentPane(new LCPanel(new BorderLayout(0, 0)));
      int defaultWidth = pad.getWidth() - 100;
      int defaultHeight = pad.getHeight();
      // A saved size wins when set; otherwise the pad's width less 100 and its height are used,
      // with minimums of 400 and 250, so a first 800 by 200 pad gives a 700 by 250 frame.
      setSize(Math.max(400, savedWidth > 0 ? savedWidth : defaultWidth), Math.max(250, savedHeight > 0 ? savedHeight : defaultHeight));
      // JFrame forwards this to the content pane, replacing the LCPanel's layout.
      setLayout(new BorderLayout(0, 0));
      WindowAdapter windowadapter = new WindowAdapter() {
         @Override
         public final void windowClosing(WindowEvent windowevent) {
            BamlTradeTicketPad existingPad = BamlTradeTicketPad.getExistingInstance();
            // Closing calls toggleDetached on the current pad instance.
            existingPad.toggleDetached();
         }
      };
      addWindowListener(windowadapter);
      addWindowStateListener(windowadapter);
      addWindowFocusListener(new WindowFocusListener() {
         public final void windowGainedFocus(WindowEvent windowevent) {
            repaint();
         }

         public final void windowLostFocus(WindowEvent windowevent) {
            // Losing focus tells the pad container to unfocus the pad; both focus changes repaint
            // the frame.
            LiveChartState.getInstance().getLcPadContainer().unfocusPad(bamltradeticketpad);
            repaint();
         }
      });
   }

   @Override
   public final synchronized void addMouseListener(MouseListener mouselistener) {
      super.addMouseListener(mouselistener);
      BamlTradeTicketPad bamltradeticketpad = BamlTradeTicketPad.getExistingInstance();
      bamltradeticketpad.getTitlebarPanel().addMouseListenerToAll(mouselistener);
   }

   @Override
   public final synchronized void addMouseMotionListener(MouseMotionListener mousemotionlistener) {
      super.addMouseMotionListener(mousemotionlistener);
      BamlTradeTicketPad bamltradeticketpad = BamlTradeTicketPad.getExistingInstance();
      bamltradeticketpad.getTitlebarPanel().addMouseMotionListenerToAll(mousemotionlistener);
   }

   @Override
   public final synchronized void removeMouseListener(MouseListener mouselistener) {
      super.removeMouseListener(mouselistener);
      BamlTradeTicketPad bamltradeticketpad = BamlTradeTicketPad.getExistingInstance();
      bamltradeticketpad.getTitlebarPanel().removeMouseListenerFromAll(mouselistener);
   }

   @Override
   public final synchronized void removeMouseMotionListener(MouseMotionListener mousemotionlistener) {
      super.removeMouseMotionListener(mousemotionlistener);
      BamlTradeTicketPad bamltradeticketpad = BamlTradeTicketPad.getExistingInstance();
      bamltradeticketpad.getTitlebarPanel().removeMouseMotionListenerFromAll(mousemotionlistener);
   }

   @Override
   public final void setVisible(boolean visible) {
      BamlTradeTicketPad bamltradeticketpad = BamlTradeTicketPad.getExistingInstance();
      if (visible) {
         previousParent = bamltradeticketpad.getParent();
         if (previousParent != null) {
            previousParent.remove(bamltradeticketpad);
            // JFrame forwards add to the content pane; the pad moves only when it had a parent.
            add(bamltradeticketpad, "Center");
         }
         // Both saved coordinates must be non-negative; otherwise the frame is centered on the
         // main component when one exists.
         if (savedX >= 0 && savedY >= 0) {
            setLocation(savedX, savedY);
         } else {
            Component component;
            if ((component = GuiUtil.getMainComponent()) != null) {
               GuiUtil.centerComponentOn(this, component);
            }
         }
      } else if (previousParent != null) {
         // Bounds are saved before dispose so the next frame opens at this size and place.
         savedWidth = getWidth();
         savedHeight = getHeight();
         savedX = getX();
         savedY = getY();
         remove(bamltradeticketpad);
         previousParent.add(bamltradeticketpad, "Center");
         dispose();
      }
      super.setVisible(visible);
   }

   @Override
   public final void dispose() {
      super.dispose();
      if (rootPaneUI != null) {
         rootPaneUI.uninstallUI(getRootPane());
         rootPaneUI = null;
      }
   }

   /**
    * Returns null if the glass pane set in the constructor has been replaced by another type.
    */
   public final HighlightGlassPane getHighlightGlassPane() {
      Component component;
      if ((component = getGlassPane()) instanceof HighlightGlassPane) {
         return (HighlightGlassPane) component;
      }
      return null;
   }

   static {
      LanguageManager.getInstance();
   }
}
