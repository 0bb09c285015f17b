/*
 * Sends one plain-text mail over a raw SMTP socket on its own minimum-priority thread, so callers
 * use start to send in the background. Server, port and addresses come either from the constructor
 * arguments or from the LCProperties alert settings. run opens with the greeting commands, then
 * sends sender, recipient and DATA, writes the headers, a blank line, the body and a closing dot,
 * and ends with QUIT. Any failure, including a refused connection, is shown in an error dialog and
 * is not thrown.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.livecharts.runtime.LCProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public final class MailSender extends Thread {
   private String to;
   private String from;
   private String subject;
   private String[] bodyLines;
   private int port;
   private String server;

   public MailSender(String subject, String[] bodyLines) {
      this.subject = subject;
      this.bodyLines = bodyLines;
      LCProperties properties = LCProperties.getInstance();
      this.server = properties.getString("ALERT_EMAIL_SERVER");
      // parseInt throws NumberFormatException if ALERT_EMAIL_PORT is missing or not a number, so
      // construction fails before any thread exists.
      this.port = Integer.parseInt(properties.getString("ALERT_EMAIL_PORT"));
      this.from = properties.getString("ALERT_EMAIL_FROM");
      this.to = properties.getString("ALERT_EMAIL_TO");
      this.setPriority(Thread.MIN_PRIORITY);
   }

   public MailSender(String server, int port, String from, String to, String subject, String[] bodyLines) {
      this.subject = subject;
      this.bodyLines = bodyLines;
      this.server = server;
      this.port = port;
      this.from = from;
      this.to = to;
      this.setPriority(Thread.MIN_PRIORITY);
   }

   // sends a command line and waits for the server's reply line
   private void sendCommand(BufferedReader reader, BufferedWriter writer, String command) throws IOException {
      writer.write(command + "\r\n");
      writer.flush();
      reader.readLine();
      this.pause(100L);
   }

   /**
    * Writes a CRLF-terminated line without reading a reply; used for header and body lines inside
    * DATA.
    */
   private static void writeLine(BufferedWriter writer, String line) throws IOException {
      writer.write(line + "\r\n");
      writer.flush();
   }

   @Override
   public final void run() {
      try {
         Socket socket = new Socket(this.server, this.port);
         // ISO-8859-1 is used on both streams, so characters outside Latin-1 are written as
         // replacement characters.
         BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
         BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "8859_1"));
         this.sendCommand(reader, writer, "HELO");
         this.sendCommand(reader, writer, "EHLO");
         this.sendCommand(reader, writer, "MAIL FROM: <" + this.from + ">");
         this.sendCommand(reader, writer, "RCPT TO: " + this.to);
         this.sendCommand(reader, writer, "DATA");
         writeLine(writer, "From: " + this.from);
         writeLine(writer, "To: " + this.to);
         writeLine(writer, "Subject: " + this.subject);
         // The empty line separates the headers from the body.
         writeLine(writer, "");
         if (this.bodyLines != null) {
            String[] lines = this.bodyLines;
            int count = lines.length;

            for(int i = 0; i < count; ++i) {
               writeLine(writer, lines[i]);
            }
         }

         // A line holding only a dot ends the DATA section.
         writeLine(writer, ".");
         this.sendCommand(reader, writer, "QUIT");
         socket.close();
      } catch (Exception e) {
         GuiUtil.showErrorDialog(null, e.toString());
      }

   }

   /**
    * Waits on this thread object's monitor for 100 ms; an interrupt or any other exception is
    * ignored.
    */
   private synchronized void pause(long millis) {
      try {
         this.wait(100L);
      } catch (Exception e) {
      }

   }
}
