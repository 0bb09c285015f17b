/*
 * Command that flips the visibility of the applet's market clock each time it runs, reading the
 * current state with isVisible first.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.util.Command;

/**
 * Shows or hides the market clock.
 */
public class ToggleMarketClockCommand implements Command {
    private MonsoonApplet applet;


    ToggleMarketClockCommand(MonsoonApplet applet) {
        this.applet = applet;
    }

    public final void execute() {
        // Without a market clock the command does nothing.
        if (applet.marketClock != null)
            applet.marketClock.setVisible(!applet.marketClock.isVisible());
    }

    public ToggleMarketClockCommand() {}
}
