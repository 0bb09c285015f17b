/*
 * Command whose execute opens the sector dialog through the static SectorDialog.showDialog, so it
 * keeps no state and both constructors behave alike.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.dialogs.SectorDialog;
import com.lanvofen.util.Command;

public class ShowSectorDialogCommand implements Command
{
  /**
   * The applet argument is ignored.
   */
  ShowSectorDialogCommand(MonsoonApplet applet) {}
  
  public final void execute()
  {
    SectorDialog.showDialog();
  }

  ShowSectorDialogCommand() {}
}
