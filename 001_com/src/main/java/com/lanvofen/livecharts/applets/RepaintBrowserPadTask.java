/*
 * Runnable that revalidates a single pad so its layout is recomputed, then repaints it; the pad
 * given to the constructor is the only one it touches.
 */
package com.lanvofen.livecharts.applets;

/**
 * Repaints one browser pad, queued on the event thread by repaintAllBrowserPads.
 */
public class RepaintBrowserPadTask implements Runnable
{
    private MonsoonApplet applet;
    private LCPad pad;

    RepaintBrowserPadTask(MonsoonApplet applet, LCPad pad)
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
