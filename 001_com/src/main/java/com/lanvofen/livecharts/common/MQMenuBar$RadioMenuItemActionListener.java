package com.lanvofen.livecharts.common;

import com.lanvofen.util.Command;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs the given command on every action event; the bar argument is not kept.
 */
final class MQMenuBar$RadioMenuItemActionListener implements ActionListener {
    private Command command;

    MQMenuBar$RadioMenuItemActionListener(MQMenuBar bar, Command command) {
        this.command = command;
    }

    public final void actionPerformed(ActionEvent evt) {
        this.command.execute();
    }
}
