/*
 * Holds one admin message as read from the server reply and renders its body as an HTML page for
 * display. Size is clamped at construction, and the read flag is the only state that changes
 * afterwards, set by whatever shows the message.
 */
package com.lanvofen.livecharts.runtime.adminmsg;

public final class AdminMsgBean {

  private String id;
  private String type;
  private String actions;
  private boolean blocking = true;
  private int width = 500;
  private int height = 350;
  private boolean logEntryExists = false;
  private String title;
  private String body;
  private boolean read = false;

  public AdminMsgBean(
    String id, String type, String actions, boolean blocking, int width, int height,
    boolean logEntryExists, String title, String body
  ) {
    this.id = id;
    this.type = type;
    this.actions = actions;
    this.blocking = blocking;
    // Width and height are raised to at least 100, so a requested 40x350 becomes 100x350.
    this.width = width < 100 ? 100 : width;
    this.height = height < 100 ? 100 : height;
    // A message that already has a log entry starts out read, so it does not count as unread.
    this.read = this.logEntryExists = logEntryExists;
    this.title = title;
    this.body = body;
  }

  public final String getId() {
    return id;
  }

  public final String getType() {
    return type;
  }

  public final String getActions() {
    return actions;
  }

  public final boolean isBlocking() {
    return blocking;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final boolean isLogEntryExists() {
    return logEntryExists;
  }

  public final String getTitle() {
    return title;
  }

  /**
   * Uses fixed black on light grey, whereas buildHtml takes the caller's colours.
   */
  public final String getHtml() {
    return wrapHtml(body, "#000000", "#dddddd");
  }

  public final String buildHtml(String fgColor, String bgColor) {
    return wrapHtml(body, fgColor, bgColor);
  }

  @Override
  public final String toString() {
    return title;
  }

  /**
   * The body is appended as given, so any markup it holds is rendered by the HTML view.
   */
  private static String wrapHtml(String body, String fg, String bg) {
    StringBuffer buf = new StringBuffer();
    buf.append(
      "<html><body bgcolor=\"" + bg + ";\" text=\"" + fg + ";\" style=\"font-family:Arial,Tahoma,Verdana,sans-serif;font-size:11pt;margin:0px;padding:4px;\">"
    );
    buf.append(body);
    buf.append("</body></html>");
    return buf.toString();
  }

  public final boolean isRead() {
    return read;
  }

  public final void setRead(boolean read) {
    this.read = read;
  }

}
