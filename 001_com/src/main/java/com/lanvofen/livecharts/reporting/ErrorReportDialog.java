/*
 * Shows one shared, non-modal dialog where the user writes notes, gathers screenshots and chooses
 * whether to attach log files, then packs these into an ErrorReport sent through ReportManager.
 * showDialog creates the dialog on first use, shows it and captures the main window as a new
 * screenshot on each call. A screenshot, whether painted from the main window or pasted from the
 * system clipboard, lives as a ScreenshotComponent thumbnail in a one-row strip, and onConfirm
 * collects the images back from that strip. Hiding the dialog clears the shared instance, so the
 * next showDialog builds a fresh, empty one.
 */
package com.lanvofen.livecharts.reporting;

import com.lanvofen.livecharts.apptools.logging.LoggingManager;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class ErrorReportDialog extends CommonDialog
{
   private static final Logger LOG = Logger.getLogger(ErrorReportDialog.class);
   /**
    * Each thumbnail cell is 224 by 158, which leaves 24 and 8 pixels of margin around the largest
    * scaled image of 200 by 150.
    */
   private static Dimension thumbnailSize = new Dimension(224, 158);

   private LCTextArea notesArea;
   private LCCheckBox sendLogFilesBox;
   private LCScrollPane screenshotScroll;
   private LCPanel screenshotPanel;

   /**
    * The one shared dialog; set by the first showDialog and cleared whenever the dialog is hidden.
    */
   private static ErrorReportDialog instance;

   public static void showDialog()
   {
      // Only a newly built dialog is centred, so a dialog that is already open keeps its position.
      if (instance == null)
      {
         instance = new ErrorReportDialog();
         GuiUtil.centerComponentOn(instance, GuiUtil.getMainComponent());
      }
      ErrorReportDialog dialog = instance;
      dialog.setVisible(true);
      dialog.requestFocus();
      // A capture is added on each call, so calling showDialog while the dialog is open appends
      // one more screenshot to the same strip.
      dialog.addScreenshot();
   }

   @Override
   protected final void onConfirm()
   {
      // Reason 3 is passed as a fixed value, and the timestamp is reset to the time of sending,
      // replacing the construction time.
      ErrorReport report = new ErrorReport(3);
      report.setTimestamp(System.currentTimeMillis());
      report.setUserNotes(notesArea.getText());
      ArrayList images = new ArrayList();
      // Images are read back in strip order, and removed thumbnails are no longer children, so
      // they are left out.
      for (Component cmp: screenshotPanel.getComponents())
      {
         if (cmp instanceof ScreenshotComponent)
         {
            final ScreenshotComponent ssc = (ScreenshotComponent) cmp;
            images.add(ssc.image);
         }
      }
      // With no thumbnails the screenshot array is never set and stays null rather than empty.
      if (images.size() > 0)
      {
         report.setScreenshots((BufferedImage[]) images.toArray(new BufferedImage[images.size()]));
      }
      if (sendLogFilesBox.isSelected())
      {
         report.setFiles(LoggingManager.getInstance().getLogFiles());
      }
      // The report is handed off before the dialog hides, and hiding then drops the shared
      // instance.
      ReportManager.getInstance().send(report);
      setVisible(false);
   }

   @Override
   protected final void onCancel()
   {
      // Hiding through the overridden setVisible also drops the shared instance, so the notes and
      // screenshots are thrown away.
      setVisible(false);
   }

   private ErrorReportDialog()
   {
      LOG.debug("Creating ErrorReportDialog");

      setTitle(languageManager.getString("comp.error.report.title"));
      // Non-modal, so the main window stays usable, and can be captured again, while the dialog is
      // open.
      setModal(false);

      GridPanel centerPanel = new GridPanel(0);
      centerPanel.addTitledPanel("usernotes", languageManager.getString("comp.error.report.usernotes"), 0, 0, 1, 1);
      centerPanel.addTitledPanel("screenshots", languageManager.getString("comp.error.report.screenshots"), 0, 1, 1, 1);
      centerPanel.addTitledPanel("logfiles", languageManager.getString("comp.error.report.logfiles"), 0, 2, 1, 1);

      notesArea = new LCTextArea(20, 80);
      LCScrollPane notesScroll = new LCScrollPane(notesArea);
      notesScroll.setPreferredSize(new Dimension(500, 120));

      // GridLayout with one row and zero columns puts each added thumbnail in a new column, so the
      // strip grows sideways inside its scroll pane.
      screenshotPanel = new LCPanel(new GridLayout(1, 0));
      screenshotScroll = new LCScrollPane(screenshotPanel);
      screenshotScroll.setPreferredSize(new Dimension(500, 180));

      FixedSizeButton addScreenshotButton = new FixedSizeButton(languageManager.getString("comp.error.report.addscreenshot"), 140, 20);
      addScreenshotButton.addActionListener(new ActionListener()
         {
            public final void actionPerformed(ActionEvent e)
            {
               addScreenshot();
            }
         });

      FixedSizeButton pasteButton = new FixedSizeButton(languageManager.getString("comp.error.report.pasteclipboard"), 140, 20);
      pasteButton.addActionListener(new ActionListener()
         {
            public final void actionPerformed(ActionEvent e)
            {
               Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
               Transferable contents = clp.getContents(null);
               // Clipboard content that is missing or not an image is ignored without any message.
               if (contents == null || !contents.isDataFlavorSupported(DataFlavor.imageFlavor))
               {
                  return;
               }
               try
               {
                  // Any exception here, including a failed cast to BufferedImage, is logged and no
                  // thumbnail is added.
                  BufferedImage image = (BufferedImage) contents.getTransferData(DataFlavor.imageFlavor);
                  screenshotPanel.add(new ScreenshotComponent(image));
                  // pack resizes the dialog for the new cell before the scroll bar is moved to its
                  // maximum, which reveals the newest thumbnail at the right end.
                  pack();
                  JScrollBar hsb = screenshotScroll.getHorizontalScrollBar();
                  hsb.setValue(hsb.getMaximum());
                  screenshotScroll.repaint();
               }
               catch (Exception ex)
               {
                  LOG.error("Error while pasting image from clipboard", ex);
               }
            }
         });

      // Log files are attached unless the user clears this box.
      sendLogFilesBox = new LCCheckBox(languageManager.getString("comp.error.report.sendlogfiles"), true);

      centerPanel.addComponentRow("usernotes", new Component[]{notesScroll}, 0, 0, 1, 1);
      centerPanel.addComponentRow("screenshots", new Component[]{screenshotScroll}, 0, 0, 1, 1);
      centerPanel.addComponentRowAligned("screenshots", new Component[]{addScreenshotButton, pasteButton}, 0, 1, 1, 1, 1);
      centerPanel.addComponentRow("logfiles", new Component[]{sendLogFilesBox}, 0, 0, 1, 1);

      JPanel southPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
      JButton okButton = createOkButton();
      okButton.setText(languageManager.getString("comp.error.report.send"));
      southPanel.add(okButton);
      southPanel.add(createCancelButton());

      Container cp = getContentPane();
      cp.setLayout(new BorderLayout());
      cp.add(centerPanel, BorderLayout.CENTER);
      cp.add(southPanel, BorderLayout.SOUTH);
      pack();
   }

   @Override
   public void setVisible(boolean visible)
   {
      super.setVisible(visible);
      // Any hide, whether from sending, cancelling or elsewhere, drops the static reference, so
      // the next showDialog builds a new dialog.
      if (visible == false)
         instance = null;
   }

   private void addScreenshot()
   {
      // Captures by having the main component paint itself into an off-screen RGB image of its own
      // size; that component needs a nonzero width and height, since BufferedImage rejects zero
      // dimensions.
      Component mainWindow = GuiUtil.getMainComponent();
      BufferedImage image = new BufferedImage(mainWindow.getWidth(), mainWindow.getHeight(),
         BufferedImage.TYPE_INT_RGB);
      Graphics g = image.getGraphics();
      mainWindow.paint(g);
      screenshotPanel.add(new ScreenshotComponent(image));
      pack();
      JScrollBar hsb = screenshotScroll.getHorizontalScrollBar();
      hsb.setValue(hsb.getMaximum());
      screenshotScroll.repaint();
   }

   /**
    * Thumbnail cell for one screenshot. It keeps the full image for the report and a copy scaled
    * to fit 200 by 150 for display, and it removes itself from the strip when its corner cross is
    * clicked.
    */
   final class ScreenshotComponent extends LCPanel
   {
      BufferedImage image;
      private Image scaledImage;

      ScreenshotComponent(BufferedImage image)
      {
         this.image = image;
         setPreferredSize(thumbnailSize);

         // An image already within 200 by 150 is shown at full size without scaling.
         if (image.getWidth() <= 200 && image.getHeight() <= 150)
         {
            scaledImage = image;
         }
         else
         {
            // Scales to width 200 with the aspect ratio kept, and if that is still taller than
            // 150, scales to height 150 instead; for example, 1600 by 1200 gives 200 by 150, while
            // 800 by 1000 first gives height 250 and then 120 by 150.
            int newWidth = 200;
            int newHeight = image.getHeight() * 200 / image.getWidth();
            if (newHeight > 150)
            {
               newHeight = 150;
               newWidth = image.getWidth() * 150 / image.getHeight();
            }
            scaledImage = image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
         }

         // a click on the small cross in the top right corner removes the screenshot
         addMouseListener(new MouseAdapter()
            {
               @Override
               public final void mouseClicked(MouseEvent e)
               {
                  final ScreenshotComponent ssc = ScreenshotComponent.this;
                  final Point p = e.getPoint();
                  // The hit box runs from width-12 to width-6 across and from 6 to 12 down; for a
                  // 224-wide cell that is x 212 to 218, which covers the cross drawn in
                  // paintComponent, whose lines start one pixel further left.
                  final int x = ssc.getWidth() - 6 - 6;
                  final int y = 6;
                  if (p.x >= x && p.x <= x + 6 && p.y >= y && p.y <= 12)
                  {
                     // Removing the cell is enough to drop its image from the report, since
                     // onConfirm gathers images only from the strip's children.
                     screenshotPanel.remove(ssc);
                     pack();
                     screenshotScroll.repaint();
                  }
               }
            });
      }

      @Override
      public final void paintComponent(Graphics g)
      {
         final int w = getWidth();
         final int h = getHeight();
         g.setColor(LCProperties.getInstance().getColor("UI_EDIT_BG"));
         g.fillRect(0, 0, w, h);
         g.setColor(LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR"));
         // Each cell except the first draws a left divider, so neighbouring cells share one
         // separator line and the strip has none at its left edge.
         if (this != screenshotPanel.getComponent(0))
         {
            g.drawLine(0, 0, 0, h - 1);
         }
         final int imgWidth = scaledImage.getWidth(null);
         final int imgHeight = scaledImage.getHeight(null);
         // Centres the scaled image in the cell; for example, 200 by 150 in a 224 by 158 cell
         // lands at 12, 4.
         final int imgX = (w - imgWidth) / 2;
         final int imgY = (h - imgHeight) / 2;
         g.drawImage(scaledImage, imgX, imgY, null);
         // The frame lies one pixel outside the image on each side.
         g.drawRect(imgX - 1, imgY - 1, imgWidth + 1, imgHeight + 1);
         g.setColor(LCProperties.getInstance().getColor("UI_FG"));
         // draw the remove cross
         final int x = w - 6 - 6 - 1;
         final int y = 6;
         // Each diagonal is drawn twice, one pixel apart, which gives a two-pixel-thick cross 6 by
         // 6 in size.
         g.drawLine(x, y, x + 6, y + 6);
         g.drawLine(x + 1, y, x + 6 + 1, y + 6);
         g.drawLine(x, y + 6, x + 6, y);
         g.drawLine(x + 1, y + 6, x + 6 + 1, y);
      }
   }
}
