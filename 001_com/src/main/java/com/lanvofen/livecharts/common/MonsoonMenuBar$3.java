package com.lanvofen.livecharts.common;

import com.lanvofen.util.Command;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MonsoonMenuBar$3 implements ActionListener {
    private Command command;

    MonsoonMenuBar$3(MonsoonMenuBar menuBar, Command command) {
        this.command = command;
    }

  public final void actionPerformed(ActionEvent e) {
    // Only attached when the command given to the menu bar is non-null.
    command.execute();
  }
}
