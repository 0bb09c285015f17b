package com.lanvofen.livecharts.applets;

/**
 * Repaints one browser pad, queued on the event thread by repaintAllBrowserPads.
 */
public class MonsoonApplet$53 implements Runnable
{
    private MonsoonApplet applet;
    private LCPad pad;

    MonsoonApplet$53(MonsoonApplet applet, LCPad pad)
    {
        this.applet = applet;
        this.pad = pad;
    }

    public final void run()
    {
        pad.revalidate();
        pad.repaint();
    }
}
