package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.util.Command;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MonsoonMenuBar$1 implements ActionListener {
    private ActionInfo info;

    MonsoonMenuBar$1(MonsoonMenuBar menuBar, ActionInfo actionInfo) {
        info = actionInfo;
    }

  public final void actionPerformed(ActionEvent e) {
    // Looked up on each click from the current pad container; no command means the click does
    // nothing.
    Command command = LiveChartState.getInstance().getLcPadContainer().getCommand(info);
    if (command != null)
      command.execute();
  }
}
