package com.lanvofen.livecharts.common;

import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JPanel;

/**
 * LineTool is a component that controls the creation of a line/fill (on a
 * chart or graph).
 */
abstract public class LineTool extends JPanel
{
    /**
     * An insertion-ordered set of LineToolListener. Listeners are notified in the order they were
     * added, and adding the same listener twice has no extra effect.
     */
    private Set listeners = new LinkedHashSet(); // of type LineToolListener

    /**
     * Resets the line/fill created by the tool.
     */
    abstract public void reset();

    /**
     * Commits the fill and line attributes set on the tool.
     */
    abstract public void commit();

    /**
     * Returns true if the change to the tool is hibernated.
     */
    abstract public boolean isHibernated();

    /**
     * Gets the session properties for this tool
     * @return LCSessionProperties
     */
    abstract public LCSessionProperties getProperties();

    /**
     * Sets session properties for this tool
     * @param props LCSessionProperties
     */
    abstract public void setProperties(LCSessionProperties props);

    /**
     * Gets whether this fill is a gradient fill
     * @return true if this is a gradient fill
     */
    abstract public boolean isGradient();

    /**
     * Call to refresh the fill panel
     */
    abstract public void refresh();

    /**
     * Gets the background2 color
     * @return Color fill color
     */
    abstract public Color getBackground2();

    /**
     * Adds a listener
     * @param listener LineToolListener
     */
    public final synchronized void addListener(LineToolListener listener)
    {
        // Add and remove are synchronized on the tool, but notifyListeners is not and walks the
        // set directly. A listener must not add or remove listeners from inside onChanged.
        listeners.add(listener);
    }

    /**
     * Removes a listener
     * @param listener LineToolListener
     */
    public final synchronized void removeListener(LineToolListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Notifies listeners of a change
     */
    protected final void notifyListeners()
    {
        // Subclasses call this after a change. Each onChanged runs synchronously on the calling
        // thread, in registration order.
        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            LineToolListener listener = (LineToolListener) it.next();
            listener.onChanged();
        }

    }
}
