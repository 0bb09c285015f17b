/*
 * Carries the data of one error report: a numeric reason code, a time in epoch milliseconds,
 * free-text user notes, optional screenshots and optional files. ErrorReportDialog builds and
 * fills it and then hands it to ReportManager. The screenshot and file fields stay null until set,
 * and the setters store the given arrays directly without copying them.
 */
package com.lanvofen.livecharts.reporting;

import java.awt.image.BufferedImage;
import java.io.File;

public final class ErrorReport
{
   private int reason;
   private long timestamp;
   private String userNotes;
   private BufferedImage[] screenshots;
   private File[] files;

   public ErrorReport(int reason)
   {
      this.reason = reason;
      // Defaults to the construction time in epoch milliseconds; setTimestamp can replace it.
      timestamp = System.currentTimeMillis();
   }

   public final int getReason()
   {
      return reason;
   }

   public final void setReason(int reason)
   {
      this.reason = reason;
   }

   public final long getTimestamp()
   {
      return timestamp;
   }

   public final void setTimestamp(long timestamp)
   {
      this.timestamp = timestamp;
   }

   public final String getUserNotes()
   {
      return userNotes;
   }

   public final void setUserNotes(String userNotes)
   {
      this.userNotes = userNotes;
   }

   public final BufferedImage[] getScreenshots()
   {
      return screenshots;
   }

   public final void setScreenshots(BufferedImage[] screenshots)
   {
      this.screenshots = screenshots;
   }

   public final File[] getFiles()
   {
      return files;
   }

   public final void setFiles(File[] files)
   {
      this.files = files;
   }
}
