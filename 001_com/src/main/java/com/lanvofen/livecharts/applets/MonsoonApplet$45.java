package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.dialogs.SectorDialog;
import com.lanvofen.util.Command;

public class MonsoonApplet$45 implements Command
{
  /**
   * The applet argument is ignored.
   */
  MonsoonApplet$45(MonsoonApplet applet) {}
  
  public final void execute()
  {
    SectorDialog.showDialog();
  }

  MonsoonApplet$45() {}
}
