/*
 * Command that keeps the applet it was built with and, on execute, asks that applet for its
 * settings dialog and shows it with a locale check.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.util.Command;

public class ShowSettingsCommand implements Command
{
  private MonsoonApplet applet;

  ShowSettingsCommand(MonsoonApplet applet)
  {
    this.applet = applet;
  }

  /**
   * Opens the settings dialog of the applet each time the command runs.
   */
  public final void execute()
  {
    applet.getSettingsDialog().showWithLocaleCheck();
  }

  ShowSettingsCommand()
  {
  }
}
