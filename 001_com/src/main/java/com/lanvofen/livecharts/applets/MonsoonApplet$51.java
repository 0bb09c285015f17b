package com.lanvofen.livecharts.applets;

import com.lanvofen.util.Command;

public class MonsoonApplet$51 implements Command
{
  private MonsoonApplet applet;

  MonsoonApplet$51(MonsoonApplet applet)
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

  MonsoonApplet$51()
  {
  }
}
