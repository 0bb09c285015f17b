/*
 * Base for chart tools that keep one delegate for each layer group, time scale and vertical scale
 * of a single ChartSpace. attach builds the three delegate lists by enumerating the space, and the
 * add and remove methods keep them in step as the space changes. detach calls refresh on every
 * delegate and drops the lists. Delegates come from the abstract create methods, are given this
 * tool through setOwner, and are looked up by reference, matching their component against each
 * control's real panel. The add and remove methods rely on attach having created the lists.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Enumeration;

import javax.swing.Icon;

//---------------------------------------------------------------------------
/**
 * Class to manage component tools created for a tool instance.
 * <p>
 * This class maintains a list of delegates for each of the LayerGroup,
 * TimeScale, and VerticalScale objects attached to a ChartSpace.
 * <ul>
 * <li> Delegates are generated when the tool is attached to a ChartSpace.
 * <li> Changes in structure of a ChartSpace object are reported to the
 *    tool through addLayerGroup(), addTimeScale(), addVerticalScale(),
 *    removeXXX() and attach().
 * </ul>
 */
public abstract class GenericTool implements ChartTool {
//---------------------------------------------------------------------------
    private ChartSpace chartSpace = null;
    /**
     * Delegates for the attached space's controls, in enumeration order followed by addition
     * order; null before attach and after detach.
     */
    private FastVector layerGroupTools;
    private FastVector timeScaleTools;
    private FastVector verticalScaleTools;
    /**
     * Returned by getName and toString; null until setName is called.
     */
    private String name;
    /**
     * State icon that supplies the normal icon; it stays null until setIcon is called.
     */
    private ResourceManager.StateIconInfo icon = null;
    private Icon selectedIcon = null;
    
//---------------------------------------------------------------------------
    /**
     * Validate the context of this tool as active in a ChartSpace.
     */
    public final void attach(ChartSpace newChartSpace) {
        // These checks run only when Debug.parametersChecked is set; they require a space and no
        // space already attached.
        if(Debug.parametersChecked) {
            Debug.requireTrue(newChartSpace != null);
            Debug.requireTrue(chartSpace == null);
        }
    
        chartSpace = newChartSpace;
    
        // Each list is rebuilt from scratch with one delegate per control, created through the
        // matching new...Tool helper so that each gets this tool as owner.
        layerGroupTools = new FastVector();
        Enumeration enumeration = newChartSpace.getLayerGroups();
        for(; enumeration.hasMoreElements(); ) {
            LayerGroup next = (LayerGroup)enumeration.nextElement();
            layerGroupTools.addElement(newLayerGroupTool(next));
        }
    
        timeScaleTools = new FastVector();
        enumeration = newChartSpace.getTimeScales();
        for(; enumeration.hasMoreElements(); ) {
            TimeScaleControl next =
                (TimeScaleControl)enumeration.nextElement();
            timeScaleTools.addElement(newTimeScaleTool(next));
        }
    
        verticalScaleTools = new FastVector();
        enumeration = newChartSpace.getVerticalScales();
        for(; enumeration.hasMoreElements(); ) {
            VerticalScaleControl next =
                (VerticalScaleControl)enumeration.nextElement();
            verticalScaleTools.addElement(newVerticalScaleTool(next));
        }
    }
    
//---------------------------------------------------------------------------
    /**
     * Release all delegates and detach from the ChartSpace.
     */
    public void detach(ChartSpace oldChartSpace) {
        // The space passed must be the attached one; the check compares identity, not equality.
        if(Debug.parametersChecked) {
            Debug.requireTrue(oldChartSpace != null);
            Debug.requireTrue(oldChartSpace == chartSpace);
        }
        // refresh is called on each delegate before the lists are emptied and dropped. For
        // LevelLineTool's subtool, for example, refresh removes its mouse listener.
        disposeAll(layerGroupTools);
        disposeAll(timeScaleTools);
        disposeAll(verticalScaleTools);
    
        // Clearing chartSpace lets a later attach pass its not-yet-attached check. Add and remove
        // calls must wait until attach runs again, since the lists are now null.
        chartSpace = null;
        layerGroupTools = null;
        timeScaleTools = null;
        verticalScaleTools = null;
    }

//---------------------------------------------------------------------------
    /**
     * Called by a dependent ChartSpace upon addition of a new LayerGroup.
     */
    public final void addLayerGroup(LayerGroup newLayerGroup) {
        if(Debug.parametersChecked) {
            Debug.requireTrue(newLayerGroup != null);
            // A group whose real panel is already the component of a tracked delegate counts as
            // already added.
            Debug.requireTrue(findLayerGroupTool(newLayerGroup) == null);
        }
        layerGroupTools.addElement(newLayerGroupTool(newLayerGroup)); 
    }

//---------------------------------------------------------------------------
    /**
     * Called by a dependent ChartSpace upon removal of an old LayerGroup.
     */
    public final void removeLayerGroup(LayerGroup oldLayerGroup) {
        // The delegate matched by the group's real panel is taken out of the list and then
        // refreshed.
        removeComponent(oldLayerGroup.getRealPanel(), layerGroupTools);
    }

//---------------------------------------------------------------------------
    public final void addVerticalScale(VerticalScaleControl newVerticalScale) {
        if(Debug.parametersChecked) {
            Debug.requireTrue(newVerticalScale != null);
            // Same identity match on the real panel as for layer groups, checked only when
            // parameter checks are on.
            Debug.requireTrue(
                findByComponent(newVerticalScale.getRealPanel()
                , verticalScaleTools) == null);
        }
        verticalScaleTools.addElement(newVerticalScaleTool(newVerticalScale)); 
    }

//---------------------------------------------------------------------------
    public final void removeVerticalScale(VerticalScaleControl oldVerticalScale) {
        removeComponent(oldVerticalScale.getRealPanel(), verticalScaleTools);
    }

//---------------------------------------------------------------------------
    public final void addTimeScale(TimeScaleControl newTimeScale) {
        if(Debug.parametersChecked) {
            Debug.requireTrue(newTimeScale != null);
            Debug.requireTrue(
                findByComponent(newTimeScale.getRealPanel(), timeScaleTools)
                == null);
        }
        timeScaleTools.addElement(newTimeScaleTool(newTimeScale)); 
    }

//---------------------------------------------------------------------------
    public final void removeTimeScale(TimeScaleControl oldTimeScale) {
        removeComponent(oldTimeScale.getRealPanel(), timeScaleTools);
    }

//---------------------------------------------------------------------------
    public void paintLayerGroup(LayerGroup group, Graphics graphics) {

    }

//---------------------------------------------------------------------------
    protected abstract ArrayUtil createLayerGroupTool(LayerGroup owner);

//---------------------------------------------------------------------------
    protected abstract ArrayUtil createVerticalScaleTool(VerticalScaleControl owner);

//---------------------------------------------------------------------------
    protected abstract ArrayUtil createTimeScaleTool(TimeScaleControl owner);

//---------------------------------------------------------------------------
    /**
     * Obtain the current instance of the given delegate.  If the delegate
     * cannot be located, the dependent ChartSpace has been corrupted.
     */
    protected final ArrayUtil findLayerGroupTool(LayerGroup c) {
        // Returns null when no delegate's component is the group's real panel; the comparison is
        // by reference.
        return findByComponent(c.getRealPanel(), layerGroupTools);
    }

//---------------------------------------------------------------------------
    /**
     * The ChartSpace for which this ChartTool is managing events.
     */
    public ChartSpace getChartSpace() {
        return chartSpace;
    }

//---------------------------------------------------------------------------
    public String getName() {
        return name;
    }

//---------------------------------------------------------------------------
    public final String toString() {
        return name;
    }

//---------------------------------------------------------------------------
    public Icon getIcon() {
        // Dereferences the state icon, so setIcon must have been called with a non-null value
        // first.
        return icon.getIcon();
    }

//---------------------------------------------------------------------------
    public Icon getSelectedIcon() {
        return selectedIcon;
    }

//---------------------------------------------------------------------------
    public void setName(String newValue) {
        // A null name is rejected only when parameter checks are on.
        if(Debug.parametersChecked) {
            Debug.requireTrue(newValue != null);
        }
        name = newValue;
    
    }
    
//---------------------------------------------------------------------------
    public void setIcon(ResourceManager.StateIconInfo newValue) {
        // Stored as given; null is not checked here, unlike in setName.
        icon = newValue;    
    }

//---------------------------------------------------------------------------
    public void setSelectedIcon(Icon newValue) {
        selectedIcon = newValue;    
    }

//---------------------------------------------------------------------------
    final private ArrayUtil newLayerGroupTool(LayerGroup owner) {
        ArrayUtil result = createLayerGroupTool(owner);
        // Ownership is set here rather than in subclasses, so every delegate in the three lists
        // gets this tool as owner.
        result.setOwner(this);
        return result;
    }

//---------------------------------------------------------------------------
    final private ArrayUtil newVerticalScaleTool(VerticalScaleControl owner) {
        ArrayUtil result = createVerticalScaleTool(owner);
        result.setOwner(this);
        return result;
    }

//---------------------------------------------------------------------------
    final private ArrayUtil newTimeScaleTool(TimeScaleControl owner) {
        ArrayUtil result = createTimeScaleTool(owner);
        result.setOwner(this);
        return result;
    }

//---------------------------------------------------------------------------
    final private void removeComponent(Component component, FastVector list) {
        if(Debug.parametersChecked) {
            Debug.requireTrue(component != null);
        }
    
        // The delegate must exist; this is asserted only when parameter checks are on.
        ArrayUtil obsolete = findByComponent(component, list);
        if(Debug.parametersChecked) {
            Debug.requireTrue(obsolete != null);
        }
        // The delegate leaves the list before refresh, so later lookups no longer find it while it
        // releases itself.
        list.removeElement(obsolete);
        obsolete.refresh();
    }

//---------------------------------------------------------------------------
    /**
     * Remove all controls currently tracked in the given device
     */
    private static void disposeAll(FastVector devices) {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(devices != null);
        }
        // The size is read once, so refresh on a delegate must not add to or remove from this
        // list.
        int count = devices.size();
        for(int i = 0; i < count; i++) {
            ArrayUtil d = (ArrayUtil)devices.get(i);
            d.refresh();
        }
        devices.removeAllElements();
    }

//---------------------------------------------------------------------------
    private static ArrayUtil findByComponent(Component component, FastVector list) {
        int count = list.size();
        for(int i = 0; i < count; i++) {
            ArrayUtil next = (ArrayUtil)list.get(i);
            // Matches each delegate's component by reference and returns the first hit, or null if
            // none matches; the scan is linear in the list size.
            if(next.getComponent() == component) {
                return next;
            }
        }
        return null;
    }

//---------------------------------------------------------------------------
    /**
     * All tools are availabe in stretch charts by default
     */
    public boolean isAvailableInStretchCharts() {
        return true;    
    }

//---------------------------------------------------------------------------
    /**
     * Default tools are active, unless overridden
     */
    public boolean isActive() {
        return true;    
    }
}

//---------------------------------------------------------------------------
// End of File
