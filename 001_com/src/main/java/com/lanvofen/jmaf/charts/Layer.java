/*
 * Holds a chart layer's layer objects, in the order they were added, and a separate paint-ordered
 * list of their visual objects, and ties both to one time scale and one vertical scale. The layer
 * registers as an observer of both scales and as a data provider of the vertical scale, which then
 * calls findMinMax to size its range. Changes to either list go through rescaling when the scale
 * last fitted visible data, a footer update and invalidate, which repaints the layer group and the
 * vertical scale. The visual list sets painting order, where later entries draw over earlier ones,
 * and hit testing, which runs from the end. setLayerGroup must run before setTimeScale, and both
 * scales must be set before visual objects are added or anything is painted or hit-tested. In
 * relative-strength mode, each RelativeStrengthable object is drawn, scaled and hit-tested through
 * a y mapper wrapped with a base value found by resolveRelativeStrength.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.plot.ConstantPlot;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.Snapable;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotBase;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.charts.study.StudyDefinition;
import com.lanvofen.jmaf.charts.study.StudyLayerObject;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.ui.LCLineStroke;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.Offscreenable;
import com.lanvofen.util.awt.Painter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Serves as its own x mapper by shifting the time scale's coordinates into layer-group
 * coordinates, and as its y mapper by delegating to the vertical scale.
 */
public final class Layer implements BarWidthSupplier2, TimeScaleObserver, VerticalScaleDataProvider, VerticalScaleObserver, XCoordinateMapper, YCoordinateMapper {
    /**
     * Bound to this layer at construction; startAnnotationOffscreen gives it an annotation and
     * hands it to an offscreen-capable panel.
     */
    private Painter painter = new Painter(this, null);
    private LayerGroup layerGroup;
    private TimeScaleControl timeScale;
    private VerticalScaleControl verticalScale;
    /**
     * Layer objects in the order they were added or inserted; getPermutation, getAllVisualObjects
     * and the data-line enumeration walk owners in this order.
     */
    private FastVector layerObjects = new FastVector();
    /**
     * Paint order, where index 0 is drawn first and the last entry is on top; replaceLayerObject
     * and applyPermutation assign a new vector here, so no caller should keep a reference to the
     * old one.
     */
    FastVector visualObjects = new FastVector();
    private FastVector layerListeners = new FastVector();
    private Color highlightColor = Color.yellow;
    /**
     * Toggled only through setIsRelativeStrength, which also resets the vertical scale.
     */
    private boolean relativeStrength = false;
    /**
     * Together with maxDateTime, gives resetTimeRange bounds wide enough to pass updateTimeRange's
     * range checks for any time between them.
     */
    private static final ConstDateTime minDateTime;
    private static final ConstDateTime maxDateTime;

    /**
     * The null check runs only with asserts enabled; the same listener added twice is appended
     * twice.
     */
    public final void addLayerListener(LayerListener listener) {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(listener != null);
        }

        this.layerListeners.append(listener);
    }

    public final void removeLayerListener(LayerListener listener) {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(listener != null);
            Debug.assertTrue(this.layerListeners.includes(listener));
        }

        this.layerListeners.removeItem(listener);
    }

    public final LayerGroup getLayerGroup() {
        return this.layerGroup;
    }

    /**
     * Precondition: the layer group is already set, because the assertion dereferences it, and no
     * time scale is attached yet. Registering as observer is what routes onTimeScaleChanged here.
     */
    public final void setTimeScale(TimeScaleControl timeScale) {
        if(Debug.parametersChecked) {
            Debug.requireTrue(timeScale != null);
        }

        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.timeScale == null);
            Debug.assertTrue(this.layerGroup.getChartSpace() == timeScale.getChartSpace());
        }

        this.timeScale = timeScale;
        timeScale.addObserver(this);
    }

    /**
     * The scale must belong to a layer in this layer's group. After this, the scale may call
     * findMinMax on this layer whenever it rescales.
     */
    public final void setVerticalScale(VerticalScaleControl verticalScale) {
        if(Debug.parametersChecked) {
            Debug.requireTrue(verticalScale != null);
        }

        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.verticalScale == null);
            Debug.assertTrue(this.layerGroup == verticalScale.getLayer().getLayerGroup());
        }

        this.verticalScale = verticalScale;
        verticalScale.addObserver((VerticalScaleObserver)this);
        verticalScale.addDataProvider((VerticalScaleDataProvider)this);
    }

    /**
     * After detaching, methods such as dateToX, setTimeRange and the paint methods dereference a
     * null time scale, so a new scale must be set before they are used.
     */
    public final void detachTimeScale() {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.timeScale != null);
        }

        this.timeScale.removeObserver(this);
        this.timeScale = null;
    }

    /**
     * Undoes both registrations made by setVerticalScale. invalidate and addVisualObjectAt need a
     * vertical scale again afterwards.
     */
    public final void detachVerticalScale() {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.verticalScale != null);
        }

        this.verticalScale.removeObserver((VerticalScaleObserver)this);
        this.verticalScale.removeDataProvider((VerticalScaleDataProvider)this);
        this.verticalScale = null;
    }

    public final TimeScaleControl getTimeScale() {
        return this.timeScale;
    }

    public final VerticalScaleControl getVerticalScale() {
        return this.verticalScale;
    }

    /**
     * Returns the first MainObject in layerObjects order, or null if there is none;
     * getFirstMainObject finds the same object by index.
     */
    public final LayerObject getMainLayerObject() {
        Enumeration enumeration = this.getLayerObjects();

        LayerObject object;
        // The loop condition both fetches the next element and tests it, so object holds the match
        // when the loop exits.
        do {
            if(!enumeration.hasMoreElements()) {
                return null;
            }
        } while(!((object = (LayerObject)enumeration.nextElement()) instanceof MainObject));

        return object;
    }

    public final int getNumLayerObjects() {
        return this.layerObjects.count();
    }

    public final LayerObject getLayerObject(int index) {
        return (LayerObject)this.layerObjects.get(index);
    }

    /**
     * Appends and then attaches, and attachToLayer must set the object's layer to this one. Visual
     * objects are not added to visualObjects in this method itself.
     */
    public final void addLayerObject(LayerObject object) {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(object.getLayer() == null);
            Debug.assertTrue(!this.layerObjects.includes(object));
        }

        this.layerObjects.append(object);
        object.attachToLayer(this);
        if(Debug.assertsEnabled) {
            Debug.assertTrue(object.getLayer() == this);
        }

        // A Schedule is installed on the time scale, so the time scale must already be set.
        if(object instanceof Schedule) {
            this.timeScale.setSchedule((Schedule)object);
        }

        int count = this.layerListeners.count();

        // the listeners are only visited here, not notified
        for(int i = 0; i < count; ++i) {
            this.layerListeners.get(i);
        }

    }

    /**
     * Swaps a layer object in place, keeping its index in layerObjects and, when the visual counts
     * match, putting the new visuals at the old visuals' paint positions. The reordering relies on
     * detachFromLayer removing the old visuals from visualObjects and attachToLayer adding the new
     * ones. For example, [A, old1, B, old2] gives old positions {1, 3}. After detaching, the list
     * is [A, B], and after attaching it is [A, B, new1, new2]. The new visuals are then taken out,
     * and slots 0 to 3 are refilled as [A, new1, B, new2].
     */
    public final void replaceLayerObject(LayerObject oldObject, LayerObject newObject) {
        int index = this.layerObjects.positionOf(oldObject);
        VisualObject[] oldVisuals = oldObject.getVisualObjects();
        int[] oldPositions = new int[oldVisuals.length];

        // Positions must be read before detaching, while the old visuals are still in the list.
        for(int i = 0; i < oldPositions.length; ++i) {
            oldPositions[i] = this.visualObjects.positionOf(oldVisuals[i]);
        }

        oldObject.detachFromLayer();
        this.layerObjects.removeAt(index);
        // The old schedule is handed back with addSchedule and the new one installed with
        // setSchedule, matching what removeLayerObject and addLayerObject do one at a time.
        if(oldObject instanceof Schedule) {
            this.timeScale.addSchedule((Schedule)oldObject);
        }

        if(newObject instanceof Schedule) {
            this.timeScale.setSchedule((Schedule)newObject);
        }

        this.layerObjects.insertAt(newObject, index);
        newObject.attachToLayer(this);
        VisualObject[] newVisuals = newObject.getVisualObjects();
        int[] newPositions = new int[newVisuals.length];

        for(int i = 0; i < newPositions.length; ++i) {
            newPositions[i] = this.visualObjects.positionOf(newVisuals[i]);
        }

        // put the new visual objects at the positions the old ones had
        if(newVisuals.length == oldVisuals.length) {
            FastVector reordered = new FastVector();

            int next;
            for(next = 0; next < newPositions.length; ++next) {
                this.visualObjects.removeItem(newVisuals[next]);
            }

            next = 0;

            // The bound equals the list length before the new visuals were taken out. Every slot
            // that appears in oldPositions takes a new visual, and every other slot takes the next
            // remaining entry in order.
            for(int position = 0; position < this.visualObjects.count() + newPositions.length; ++position) {
                boolean placed = false;

                for(int j = 0; j < oldPositions.length; ++j) {
                    if(position == oldPositions[j]) {
                        reordered.append(newVisuals[j]);
                        placed = true;
                        break;
                    }
                }

                if(!placed) {
                    reordered.append(this.visualObjects.get(next));
                    ++next;
                }
            }

            this.visualObjects = reordered;
        }

        if(this.getChartSpace() != null) {
            this.getChartSpace().postFooterUpdate();
        }

        this.invalidate();
    }

    /**
     * Detaches before removing, so the object's own cleanup runs while it is still listed. A wrong
     * layer is only logged, not refused. removeAllLayerObjects passes true so that listeners hear
     * of every removal.
     */
    public final void removeLayerObject(LayerObject object, boolean notifyListeners) {
        if(Debug.assertsEnabled && object.getLayer() != this) {
            Debug.logStackTrace();
        }

        object.detachFromLayer();
        boolean removed = this.layerObjects.removeItem(object);
        if(Debug.assertsEnabled) {
            Debug.assertTrue(removed && object.getLayer() == null);
        }

        // The time scale must still be attached when a Schedule is removed.
        if(object instanceof Schedule) {
            this.timeScale.addSchedule((Schedule)object);
        }

        if(notifyListeners) {
            int count = this.layerListeners.count();

            for(int i = 0; i < count; ++i) {
                ((LayerListener)this.layerListeners.get(i)).onLayerObjectRemoved(this, object);
            }
        }

    }

    public final boolean isEmpty() {
        return this.layerObjects.isEmpty();
    }

    public final boolean containsLayerObject(LayerObject object) {
        return this.layerObjects.includes(object);
    }

    /**
     * Scans back from the end past every entry whose z-order preference is higher, so the object
     * lands after all entries with an equal or lower preference. For example, preferences [-1, 0,
     * 0, 2] with a new object at 0 give index 3, just before the 2. The owner must already be
     * attached to this layer.
     */
    public final void addVisualObject(VisualObject object) {
        if(Debug.parametersChecked) {
            Debug.requireTrue(object.getOwner().getLayer() == this);
            Debug.requireTrue(!this.visualObjects.includes(object));
            Debug.requireTrue(object != null);
        }

        // insert behind every object with a higher z-order preference
        int index;
        for(index = this.visualObjects.count(); index != 0 && ((VisualObject)this.visualObjects.get(index - 1)).getZOrderPreference() > object.getZOrderPreference(); --index) {
            ;
        }

        this.addVisualObjectAt(object, index);
    }

    /**
     * Inserts without regard to z order. The vertical scale is refitted when it was last fitted to
     * visible data, or when this is the first visual object, so the first object sets the initial
     * range. A vertical scale must be attached.
     */
    public final void addVisualObjectAt(VisualObject object, int index) {
        this.visualObjects.insertAt(object, index);
        object.onLayerAdded(this);
        int count = this.layerListeners.count();

        // the listeners are only visited here, not notified
        for(int i = 0; i < count; ++i) {
            this.layerListeners.get(i);
        }

        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.visualObjects.includes(object));
        }

        if(this.verticalScale.isLastScaledToVisibleData() || this.visualObjects.count() == 1) {
            this.verticalScale.scaleToVisibleData();
        }

        if(this.getChartSpace() != null) {
            this.getChartSpace().postFooterUpdate();
        }

        this.invalidate();
    }

    /**
     * Brings the object to the front rather than removing it: the layer is raised to the top of
     * its group, the object is moved to the end of the paint list, and a settable z preference is
     * set to 1, which falls in paintAbove's range of 0 to 3.
     */
    public final void removeVisualObject(VisualObject object) {
        if(!this.layerGroup.isTopLayer(this)) {
            this.layerGroup.moveLayerToTop(this);
        }

        // moving the object to the end makes it paint on top
        this.visualObjects.removeItem(object);
        this.visualObjects.append(object);
        if(object instanceof VisualObjectWithSettableZOrder) {
            ((VisualObjectWithSettableZOrder)object).setZOrderPreference(1);
        }

        this.invalidate();
    }

    /**
     * True only when the object is last in this layer's paint order and this layer is the top
     * layer of its group.
     */
    public final boolean isTopVisualObject(VisualObject object) {
        return this.visualObjects.includes(object) && this.visualObjects.positionOf(object) == this.visualObjects.count() - 1 && this.layerGroup.isTopLayer(this);
    }

    /**
     * Builds a canonical order from the owners' own visual arrays, in layerObjects order: first
     * every visual not owned by an Annotation or HorizontalLine, then every annotation visual,
     * then every horizontal-line visual. Entry i is the canonical index of visualObjects[i], or -1
     * if that visual is not in any owner's array. For example, [ann, plot, hline] has canonical
     * order [plot, ann, hline] and gives [1, 0, 2].
     */
    public final int[] getPermutation() {
        FastVector ordered = new FastVector();

        int i;
        int j;
        VisualObject[] objects;
        int length;
        VisualObject object;
        for(i = 0; i < this.layerObjects.count(); ++i) {
            objects = ((LayerObject)this.layerObjects.itemAt(i)).getVisualObjects();
            length = objects.length;

            for(j = 0; j < length; ++j) {
                if(!((object = objects[j]).getOwner() instanceof Annotation) && !(object.getOwner() instanceof HorizontalLine)) {
                    ordered.append(object);
                }
            }
        }

        for(i = 0; i < this.layerObjects.count(); ++i) {
            objects = ((LayerObject)this.layerObjects.itemAt(i)).getVisualObjects();
            length = objects.length;

            for(j = 0; j < length; ++j) {
                if((object = objects[j]).getOwner() instanceof Annotation) {
                    ordered.append(object);
                }
            }
        }

        for(i = 0; i < this.layerObjects.count(); ++i) {
            objects = ((LayerObject)this.layerObjects.itemAt(i)).getVisualObjects();
            length = objects.length;

            for(j = 0; j < length; ++j) {
                if((object = objects[j]).getOwner() instanceof HorizontalLine) {
                    ordered.append(object);
                }
            }
        }

        int[] permutation = new int[this.visualObjects.count()];
        for(i = 0; i < permutation.length; ++i) {
            permutation[i] = ordered.positionOf(this.visualObjects.itemAt(i));
        }

        return permutation;
    }

    /**
     * Restores an order saved by getPermutation. First it maps canonical index to visual using the
     * current order, then it lays the visuals out so that slot i holds canonical entry
     * permutation[i]. With current [1, 0, 2], objects becomes [plot, ann, hline], and applying a
     * saved [1, 0, 2] yields [ann, plot, hline]. A permutation of a different length is ignored.
     * This method does not repaint.
     */
    public final void applyPermutation(int[] permutation) {
        int[] current = this.getPermutation();
        if(permutation.length == current.length) {
            Object[] objects = new Object[current.length];

            int i;
            for(i = 0; i < objects.length; ++i) {
                objects[current[i]] = this.visualObjects.get(i);
            }

            FastVector reordered = new FastVector();

            for(i = 0; i < permutation.length; ++i) {
                reordered.push(objects[permutation[i]]);
            }

            this.visualObjects = reordered;
        }
    }

    /**
     * Clears the chart selection if it points at this object, so the selection never refers to a
     * detached visual. onLayerRemoved is called while the object is still listed. Unlike
     * addVisualObjectAt, it refits only when the scale last fitted visible data.
     */
    public final void detachVisualObject(VisualObject object) {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(object.getOwner().getLayer() == this);
            Debug.assertTrue(this.visualObjects.includes(object));
        }

        if(this.getChartSpace() != null && this.getChartSpace().getSelectedObject() == object) {
            this.getChartSpace().selectObject(null);
        }

        object.onLayerRemoved(this);
        this.visualObjects.removeItem(object);
        int count = this.layerListeners.count();

        // the listeners are only visited here, not notified
        for(int i = 0; i < count; ++i) {
            this.layerListeners.get(i);
        }

        if(Debug.assertsEnabled) {
            Debug.assertTrue(!this.visualObjects.includes(object));
        }

        if(this.verticalScale.isLastScaledToVisibleData()) {
            this.verticalScale.scaleToVisibleData();
        }

        if(this.getChartSpace() != null) {
            this.getChartSpace().postFooterUpdate();
        }

        this.invalidate();
    }

    /**
     * The vertical scale's range changed: the layer is drawn again.
     */
    public final void onScaleChanged() {
        this.invalidate();
    }

    /**
     * Handled the same way as a scale change: the layer is drawn again.
     */
    public final void onScaleReset() {
        this.invalidate();
    }

    /**
     * A new visible time window can change the visible minimum and maximum, so an auto-fitted
     * vertical scale is refitted before both views repaint.
     */
    public final void onTimeScaleChanged() {
        if(this.verticalScale != null && this.verticalScale.isLastScaledToVisibleData()) {
            this.verticalScale.scaleToVisibleData();
        }

        this.getLayerGroup().repaint2();
        this.verticalScale.repaint2();
    }

    /**
     * Repaints the same two components as invalidate, but without its layer-group assertion.
     */
    public final void refresh() {
        this.getLayerGroup().repaint2();
        this.verticalScale.repaint2();
    }

    public final void onUpdate() {
    }

    /**
     * Finds the value used as the relative-strength base for a visual. It follows SingleLayerStudy
     * owners whose definition has situation 1 and whose input source is a LayerObject in the
     * original owner's layer, switching to the last RelativeStrengthable visual of that source
     * each time. The chain ends at a non-study owner, at another situation, at a non-LayerObject
     * input, or at an input in a different layer. For example, a study on plot A in the same layer
     * resolves to A's visual, and the result is A's value at the given time.
     */
    final double resolveRelativeStrength(ConstDateTime time, RelativeStrengthable strengthable) {
        LayerObject owner = strengthable.getOwner();
        Layer layer = owner.getLayer();

        // follow studies whose input is another object of this layer
        while(owner instanceof SingleLayerStudy) {
            SingleLayerStudy study = (SingleLayerStudy)owner;
            StudyDefinition definition;
            if((definition = study.getStudyDefinition()) == null || definition.getSituation() != 1) {
                return strengthable.getValueAt(time);
            }

            ChartDataSourceProxy inputProxy = study.getInputProxy();
            ProxiableChartDataSource source = inputProxy == null?null:inputProxy.getProxiable();
            if(!(source instanceof LayerObject)) {
                return strengthable.getValueAt(time);
            }

            // An input with no layer becomes the next owner, but the strengthable is not changed.
            if((owner = (LayerObject)source).getLayer() != null) {
                if(owner.getLayer() != layer) {
                    return strengthable.getValueAt(time);
                }

                Enumeration enumeration = this.getVisualObjects();

                while(enumeration.hasMoreElements()) {
                    VisualObject object;
                    // If the source owns several RelativeStrengthable visuals, the last one in
                    // paint order wins.
                    if((object = (VisualObject)enumeration.nextElement()).getOwner() == owner && object instanceof RelativeStrengthable) {
                        strengthable = (RelativeStrengthable)object;
                    }
                }
            }
        }

        return strengthable.getValueAt(time);
    }

    /**
     * Called by the vertical scale as its data provider. Invisible ConstantPlots are skipped. In
     * relative-strength mode, each RelativeStrengthable is given the base value resolved at the
     * first visible time. Without a time scale, the finder is left untouched.
     */
    public final void findMinMax(MinMaxFinder finder) {
        if(this.timeScale != null) {
            DateTime firstVisible = new DateTime(this.timeScale.getFirstVisibleTime());
            DateTime reference = new DateTime(this.timeScale.getReferenceTime());
            Enumeration enumeration = this.visualObjects.enumerate();

            while(enumeration.hasMoreElements()) {
                VisualObject object;
                if((object = (VisualObject)enumeration.nextElement()) instanceof ConstantPlot && !((ConstantPlot)object).isVisible()) {
                    continue;
                }

                if(object instanceof RelativeStrengthable && this.isRelativeStrength()) {
                    ((RelativeStrengthable)object).updateMinMax(finder, firstVisible, reference, this.resolveRelativeStrength(firstVisible, (RelativeStrengthable)object));
                    continue;
                }

                object.updateMinMax(finder, firstVisible, reference);
            }
        }
    }

    /**
     * Same as findMinMax, except that the first visible time is computed for the given rendering
     * context and x mapper rather than the on-screen view.
     */
    public final void findMinMaxVisible(MinMaxFinder finder, TimeScaleRenderingContext context, XCoordinateMapper mapper) {
        if(this.timeScale != null) {
            DateTime firstVisible = new DateTime(this.timeScale.firstVisibleTimeIn(context, mapper));
            DateTime reference = new DateTime(this.timeScale.getReferenceTime());
            Enumeration enumeration = this.visualObjects.enumerate();

            while(enumeration.hasMoreElements()) {
                VisualObject object;
                if((object = (VisualObject)enumeration.nextElement()) instanceof ConstantPlot && !((ConstantPlot)object).isVisible()) {
                    continue;
                }

                if(object instanceof RelativeStrengthable && this.isRelativeStrength()) {
                    ((RelativeStrengthable)object).updateMinMax(finder, firstVisible, reference, this.resolveRelativeStrength(firstVisible, (RelativeStrengthable)object));
                    continue;
                }

                object.updateMinMax(finder, firstVisible, reference);
            }
        }
    }

    /**
     * Forwards the format node and its index to the vertical scale; resetVerticalFormat removes
     * the same pair.
     */
    public final void setVerticalFormat(LiveFormatDef format, int index) {
        this.verticalScale.addFormatNode(format, index);
    }

    public final void resetVerticalFormat(LiveFormatDef format, int index) {
        this.verticalScale.removeFormatNode(format, index);
    }

    /**
     * Forwards the offset node and its index to the time scale; resetTimeZone removes it again.
     */
    public final void setTimeZone(TimeZoneOffset offset, int index) {
        this.timeScale.addTimeZoneOffsetNode(offset, index);
    }

    public final void resetTimeZone(TimeZoneOffset offset, int index) {
        this.timeScale.removeTimeZoneOffsetNode(offset, index);
    }

    /**
     * Needs a chart space. The footer is updated only when a data view or footer exists and the
     * chart tracks this layer's time scale.
     */
    public final void setTimeRange(ConstDateTime from, ConstDateTime to) {
        this.timeScale.ensureVisible(from, to);
        if((this.getChartSpace().getDataView() != null || this.getChartSpace().getChartFooter() != null) && this.getChartSpace().getTrackedTimeScale() == this.timeScale) {
            this.getChartSpace().postFooterUpdate();
        }

        this.verticalScale.repaint2();
        this.invalidate();
    }

    /**
     * Lets the time scale extend to the end time. If the range ends before the first visible time,
     * nothing on screen changed and the method returns without repainting. The footer is updated
     * only when the tracked time lies inside the range, bounds included. For example, with a range
     * of 10 to 20 ticks, a tracked time of 20 posts an update and 21 does not.
     */
    public final void updateTimeRange(ConstDateTime from, ConstDateTime to) {
        this.timeScale.updateForTime(to);
        ConstDateTime firstVisible = this.timeScale.getFirstVisibleTime();
        if(to.ticks < firstVisible.ticks) {
            return;
        }

        if(this.verticalScale.isLastScaledToVisibleData()) {
            this.verticalScale.scaleToVisibleData();
        }

        this.invalidate();
        this.verticalScale.repaint2();
        if(this.getChartSpace() != null && (this.getChartSpace().getDataView() != null || this.getChartSpace().getChartFooter() != null) && this.getChartSpace().getTrackedTimeScale() == this.timeScale) {
            ConstDateTime tracked = this.getChartSpace().getTrackedDateTime();
            if(from.ticks <= tracked.ticks && tracked.ticks <= to.ticks) {
                this.getChartSpace().postFooterUpdate();
            }
        }
    }

    /**
     * Used after relative-strength changes to refit and repaint with bounds that accept any time
     * between those dates.
     */
    public final void resetTimeRange() {
        this.updateTimeRange(minDateTime, maxDateTime);
    }

    public final void refreshChartSpace() {
        if(this.getChartSpace().getDataView() != null) {
            this.getChartSpace().postFooterUpdate();
        }

    }

    /**
     * Requires both a layer group and a vertical scale.
     */
    public final void invalidate() {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.layerGroup != null);
        }

        this.layerGroup.repaint2();
        this.verticalScale.repaint2();
    }

    public final Color getBackground() {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.layerGroup != null);
        }

        return this.layerGroup.getBackground();
    }

    public final ConstDateTime getReferenceTime() {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.timeScale != null);
        }

        return this.timeScale.getReferenceTime();
    }

    public final Enumeration getOrnaments() {
        return new OrnamentEnumeration(this);
    }

    /**
     * Copies the list first, because removeLayerObject changes layerObjects while it runs. Each
     * object is disposed only after it is removed. The final assertion expects detaching to have
     * taken every visual out of visualObjects.
     */
    public final void removeAllLayerObjects() {
        int count = this.layerObjects.count();
        LayerObject[] objects = new LayerObject[count];

        int i;
        for(i = 0; i < count; ++i) {
            objects[i] = (LayerObject)this.layerObjects.get(i);
        }

        for(i = 0; i < objects.length; ++i) {
            this.removeLayerObject(objects[i], true);
            objects[i].dispose();
        }

        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.visualObjects.isEmpty());
        }

    }

    /**
     * The lines are collected once, when the enumeration is created.
     */
    public final Enumeration getDataViewLines(DateTime time) {
        return this.new ImprovedDataLineEnumeration(time);
    }

    /**
     * Null while the layer is not in a group.
     */
    public final ChartSpace getChartSpace() {
        return this.layerGroup == null?null:this.layerGroup.getChartSpace();
    }

    public final Enumeration getLayerObjects() {
        return this.layerObjects.enumerate();
    }

    /**
     * Returns a new array, so changing it does not change the layer.
     */
    public final LayerObject[] getAllLayerObjects() {
        LayerObject[] objects = new LayerObject[this.layerObjects.count()];

        for(int i = 0; i < objects.length; ++i) {
            objects[i] = (LayerObject)this.layerObjects.itemAt(i);
        }

        return objects;
    }

    public final StudyLayerObject getFirstStudyLayerObject() {
        for(int i = 0; i < this.layerObjects.count(); ++i) {
            if(this.layerObjects.itemAt(i) instanceof StudyLayerObject) {
                return (StudyLayerObject)this.layerObjects.itemAt(i);
            }
        }

        return null;
    }

    public final MainObject getFirstMainObject() {
        for(int i = 0; i < this.layerObjects.count(); ++i) {
            if(this.layerObjects.itemAt(i) instanceof MainObject) {
                return (MainObject)this.layerObjects.itemAt(i);
            }
        }

        return null;
    }

    public final Enumeration getVisualObjects() {
        return this.visualObjects.enumerate();
    }

    /**
     * Only the selected visual's owner is tested, and only when it is an Annotation in this layer.
     * Each handle is a 7 by 7 box whose left edge is the point's x plus half the useful bar width,
     * minus 3. For example, an x of 100 and a useful width of 8 give a left edge of 101, so x
     * values 101 to 107 hit. paintSelectionHandles draws the same box, so the two must change
     * together.
     */
    public final ControlPointAndLayerObject findControlPointAt(int x, int y) {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.timeScale != null);
            Debug.assertTrue(this.verticalScale != null);
        }

        LayerObject owner = null;
        VisualObject selected;
        if((selected = this.getChartSpace().getSelectedVisualObject()) != null) {
            owner = selected.getOwner();
        }

        if(owner != null && owner.getLayer() == this) {
            if(owner instanceof Annotation) {
                Annotation annotation = (Annotation)owner;
                ConstControlPoint[] points = annotation.getControlPoints();

                for(int i = 0; i < points.length; ++i) {
                    ConstDateTime dateTime = points[i].getDateTime();
                    double value = points[i].getValue();
                    int left = this.dateToX(dateTime) + BarWidthCalculator.getUsefulBarWidth(this.timeScale.barWidthFor(dateTime)) / 2 - 3;
                    int top = this.verticalScale.getYCoordinate(value) - 3;
                    // 7x7 handle centred on the control point
                    if(left <= x && top <= y && x < left + 7 && y < top + 7) {
                        return new ControlPointAndLayerObject(points[i], annotation);
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Scans from the end of the paint list, so the topmost visible object under the point wins. An
     * exception from one object's hit test is logged and treated as a miss.
     */
    public final VisualObject findVisualObjectAt(int x, int y) {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.timeScale != null);
            Debug.assertTrue(this.verticalScale != null);
        }

        ConstDateTime firstVisible = this.timeScale.getFirstVisibleTime();
        int count = this.visualObjects.count();

        for(int i = count - 1; i >= 0; --i) {
            VisualObject object;
            if(!(object = (VisualObject)this.visualObjects.get(i)).isVisible()) {
                continue;
            }

            YCoordinateMapper mapper;
            if(object instanceof RelativeStrengthable && this.isRelativeStrength()) {
                mapper = new RelativeStrengthYCoordinateMapperWrapper(this.verticalScale, this.resolveRelativeStrength(firstVisible, (RelativeStrengthable)object));
            } else {
                mapper = this.verticalScale;
            }

            try {
                if(object.hitTest(x, y, this, mapper, this.timeScale, this.verticalScale.getFormatDefinition().getFormatDefinition())) {
                    return object;
                }
            } catch (Exception e) {
                Debug.logUnwrapped(e);
            }
        }

        return null;
    }

    public final LayerObject findLayerObjectAt(int x, int y) {
        VisualObject object;
        return (object = this.findVisualObjectAt(x, y)) != null?object.getOwner():null;
    }

    /**
     * Uses the same y mapper choice as findVisualObjectAt, so the tooltip's value agrees with what
     * was hit. Failures are logged and give null.
     */
    public final String getTooltipAt(int x, int y) {
        VisualObject object;
        if((object = this.findVisualObjectAt(x, y)) != null && object instanceof Tooltipable) {
            try {
                ConstDateTime firstVisible = this.timeScale.getFirstVisibleTime();
                YCoordinateMapper mapper;
                if(object instanceof RelativeStrengthable && this.isRelativeStrength()) {
                    mapper = new RelativeStrengthYCoordinateMapperWrapper(this.verticalScale, this.resolveRelativeStrength(firstVisible, (RelativeStrengthable)object));
                } else {
                    mapper = this.verticalScale;
                }

                return ((Tooltipable)object).getTooltip(x, y, this, mapper, this.timeScale);
            } catch (Exception e) {
                Debug.logUnwrapped(e);
                return null;
            }
        } else {
            return null;
        }
    }

    public final Point snapPoint(int x, int y) {
        if(this.getChartSpace().isSnapEnabled()) {
            for(int i = this.visualObjects.count() - 1; i >= 0; --i) {
                VisualObject object;
                // The first match from the top among the main layer object's visuals, past its
                // metadata markers, must be Snapable. If snapping is off or there is no match, the
                // point is returned unchanged.
                if((object = (VisualObject)this.visualObjects.get(i)) != null && object.getOwner() == this.getMainLayerObject() && !(object instanceof MetadataPlotBase)) {
                    if(Debug.assertsEnabled) {
                        Debug.assertTrue(object instanceof Snapable);
                    }

                    // The snap uses the layer as x mapper, the vertical scale as y mapper, and the
                    // chart space's snap points.
                    return ((Snapable)object).snap(x, y, this, this.getVerticalScale(), this.getChartSpace().getSnapPoints());
                }
            }
        }

        return new Point(x, y);
    }

    public final Color getHighlightColor() {
        return this.highlightColor;
    }

    /**
     * Repaints only when the selected layer object lives in this layer, because on screen the
     * highlight colour is what paintVisualObjects passes to objects when drawing.
     */
    public final void setHighlightColor(Color color) {
        this.highlightColor = color;
        LayerObject selected;
        if(this.layerGroup != null && this.layerGroup.getChartSpace() != null && this.layerGroup.getChartSpace().getSelectedObject() != null && (selected = this.layerGroup.getChartSpace().getSelectedLayerObject()) != null && selected.getLayer() == this) {
            this.invalidate();
        }

    }

    /**
     * The time scale reports x in its own coordinates, so the gap between the group's and the
     * scale's x locations is subtracted. For example, a group at x 50 and a scale at x 40 give an
     * offset of 10, so a scale x of 200 becomes 190.
     */
    public final int dateToX(ConstDateTime time) {
        Point groupLocation = this.layerGroup.getLocation();
        Point scaleLocation = this.timeScale.getLocation();
        int offset = groupLocation.x - scaleLocation.x;
        return this.timeScale.dateToX(time) - offset;
    }

    /**
     * Shifts into time-scale coordinates, steps there, and shifts back by the same offset as
     * dateToX.
     */
    public final int stepToX(int x, DateTime time) {
        Point groupLocation = this.layerGroup.getLocation();
        Point scaleLocation = this.timeScale.getLocation();
        int offset = groupLocation.x - scaleLocation.x;
        return this.timeScale.stepToX(x + offset, time) - offset;
    }

    /**
     * Returns the time scale's bar count between the two times.
     */
    public final int getTimeSpanPixels(ConstDateTime from, ConstDateTime to) {
        return this.timeScale.barsBetween(from, to);
    }

    public final ConstDateTime getTimeAtOffset(ConstDateTime time, int offset) {
        return this.timeScale.shiftTime(time, offset);
    }

    public final StretchPeriod getStretchPeriod() {
        return this.getChartSpace().getChartProperties().getStretchPeriod();
    }

    public final int getYCoordinate(double value) {
        return this.verticalScale.getYCoordinate(value);
    }

    /**
     * Same result as getYCoordinate.
     */
    public final int mapToY(double value) {
        return getYCoordinate(value);
    }

    public final int barWidthFor(ConstDateTime time) {
        return this.timeScale.barWidthFor(time);
    }

    public final double getValueAtY(int y) {
        return this.verticalScale.getPriceAtY(y);
    }

    /**
     * Has no effect unless the group's real panel is Offscreenable. The shared painter keeps the
     * last annotation given to it.
     */
    public final void startAnnotationOffscreen(Annotation annotation) {
        Container panel;
        if((panel = this.layerGroup.getRealPanel()) instanceof Offscreenable) {
            this.painter.setAnnotation(annotation);
            ((Offscreenable)panel).setPainter(this.painter);
        }
    }

    /**
     * Takes a fresh Graphics from the group and disposes it itself, so callers must not reuse it.
     */
    public final void paintAnnotation(Annotation annotation) {
        Graphics graphics = this.layerGroup.getGraphics();
        this.drawAnnotation(annotation, graphics);
        graphics.dispose();
    }

    /**
     * prepareForPainting runs once before any of the annotation's visuals are drawn. Each visual
     * is drawn with draw mode 4, the layer as x mapper, and the vertical scale as y mapper.
     */
    public final void drawAnnotation(Annotation annotation, Graphics graphics) {
        VisualObject[] objects = annotation.getVisualObjects();
        annotation.prepareForPainting();

        for(int i = 0; i < objects.length; ++i) {
            objects[i].draw(graphics, this, this.verticalScale, this.timeScale.getFirstVisibleTime(), this.timeScale.getReferenceTime(), this.timeScale, this.verticalScale.getFormatDefinition().getFormatDefinition(), 4, this.highlightColor, this.getBackground());
        }

    }

    public final Graphics getGraphics() {
        return this.layerGroup.getGraphics();
    }

    /**
     * Must run before setTimeScale, whose assertion reads the group's chart space.
     */
    final void setLayerGroup(LayerGroup layerGroup) {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(layerGroup != null);
        }

        this.layerGroup = layerGroup;
    }

    final void clearLayerGroup() {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.layerGroup != null);
        }

        this.layerGroup = null;
    }

    /**
     * Draws only visuals with a z preference from -3 to -1; paintAbove covers 0 to 3. A preference
     * outside -3 to 3 is painted by neither.
     */
    final void paintBelow(Graphics graphics, XCoordinateMapper xMapper, YCoordinateMapper yMapper, TimeScaleRenderingContext timeContext, VerticalScaleRenderingContext verticalContext) {
        this.paintVisualObjects(graphics, -3, -1, xMapper, yMapper, timeContext);
    }

    final void paintAbove(Graphics graphics, XCoordinateMapper xMapper, YCoordinateMapper yMapper, TimeScaleRenderingContext timeContext, VerticalScaleRenderingContext verticalContext) {
        this.paintVisualObjects(graphics, 0, 3, xMapper, yMapper, timeContext);
    }

    /**
     * In XOR mode, drawing the same handles twice erases them. The colour is a shift of the
     * background so the handles stand out against it. Paint mode is restored at the end.
     */
    final void paintSelectionHandles(Graphics graphics, Dimension size) {
        graphics.setXORMode(this.layerGroup.getBackground());
        graphics.setColor(GuiUtil.shiftColor(this.layerGroup.getBackground(), 128));
        VisualObject selected;
        LayerObject owner;
        if((selected = this.getChartSpace().getSelectedVisualObject()) != null) {
            owner = selected.getOwner();
        } else {
            owner = null;
        }

        if(owner instanceof Annotation) {
            Annotation annotation;
            if((annotation = (Annotation)owner).getLayer() == this) {
                ConstControlPoint[] points = annotation.getControlPoints();

                for(int i = 0; i < points.length; ++i) {
                    ConstDateTime dateTime = points[i].getDateTime();
                    double value = points[i].getValue();
                    graphics.drawRect(this.dateToX(dateTime) + BarWidthCalculator.getUsefulBarWidth(this.timeScale.barWidthFor(dateTime)) / 2 - 3, this.verticalScale.getYCoordinate(value) - 3, 7, 7);
                }
            }
        }

        graphics.setPaintMode();
    }

    /**
     * Assumes a Graphics2D. The caller's stroke and antialiasing hint are saved and restored, and
     * antialiasing is off so that one-pixel grid lines stay crisp.
     */
    final void paintGrid(Graphics graphics, Color color, boolean horizontalLines, boolean verticalLines, LCLineStroke stroke, XCoordinateMapper xMapper, YCoordinateMapper yMapper, TimeScaleRenderingContext timeContext, VerticalScaleRenderingContext verticalContext) {
        graphics.setColor(color);
        Graphics2D graphics2D = (Graphics2D)graphics;
        Stroke oldStroke = graphics2D.getStroke();
        Object oldAntialiasing = graphics2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        graphics2D.setStroke(stroke);
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        if(horizontalLines) {
            double[] values = this.verticalScale.getDisplayedPrices(verticalContext);
            int count = this.verticalScale.getNumDisplayedPrices(verticalContext);
            int multiplier = this.verticalScale.getGridDensityMultiplier();
            // Minor lines are interpolated between neighbours, so the displayed prices are sorted
            // in place, ascending, with an insertion sort.
            if(multiplier != 1) {
                // minor lines are interpolated between neighbours, so sort first
                for(int i = 1; i < count; ++i) {
                    for(int j = i; j != 0 && !(values[j - 1] <= values[j]); --j) {
                        double swap = values[j - 1];
                        values[j - 1] = values[j];
                        values[j] = swap;
                    }
                }
            }

            for(int i = 0; i < count; ++i) {
                int y = yMapper.getYCoordinate(values[i]);
                graphics.drawLine(0, y, timeContext.getSize().width, y);
                if(multiplier != 1 && i > 0) {
                    int previousY = yMapper.getYCoordinate(values[i - 1]);

                    for(int j = 1; j < multiplier; ++j) {
                        // For a multiplier of 4 with major lines at y 100 and 200, this draws
                        // minor lines at 125, 150 and 175. Integer division truncates toward zero.
                        int minorY = previousY + (y - previousY) * j / multiplier;
                        graphics.drawLine(0, minorY, timeContext.getSize().width, minorY);
                    }
                }
            }

            // minor lines beyond the first and the last major line
            if(count >= 2 && multiplier >= 2) {
                int firstY = yMapper.getYCoordinate(values[0]);
                int secondY = yMapper.getYCoordinate(values[1]);
                int beforeLastY = yMapper.getYCoordinate(values[count - 2]);
                int lastY = yMapper.getYCoordinate(values[count - 1]);

                for(int j = 1; j < multiplier; ++j) {
                    int aboveY = firstY - (secondY - firstY) * j / multiplier;
                    graphics.drawLine(0, aboveY, timeContext.getSize().width, aboveY);
                    int belowY = lastY + (lastY - beforeLastY) * j / multiplier;
                    graphics.drawLine(0, belowY, timeContext.getSize().width, belowY);
                }
            }
        }

        if(verticalLines) {
            Point groupLocation = this.layerGroup.getLocation();
            Point scaleLocation = this.timeScale.getLocation();
            // Text positions are in time-scale coordinates and are shifted into layer-group
            // coordinates, as in dateToX.
            int offset = groupLocation.x - scaleLocation.x;
            int[] positions = this.timeScale.textPositionsIn(timeContext, xMapper);
            int count = this.timeScale.textCountIn(timeContext, xMapper);
            int multiplier = this.timeScale.getGridDensityMultiplier();
            if(multiplier != 1) {
                for(int i = 1; i < count; ++i) {
                    for(int j = i; j != 0 && positions[j - 1] > positions[j]; --j) {
                        int swap = positions[j - 1];
                        positions[j - 1] = positions[j];
                        positions[j] = swap;
                    }
                }
            }

            for(int i = 0; i < count; ++i) {
                int x = positions[i] - offset;
                // Vertical lines span the vertical context's height, while horizontal lines span
                // the time context's width.
                graphics.drawLine(x, 0, x, verticalContext.getSize().height);
                if(multiplier != 1 && i > 0) {
                    int previousX = positions[i - 1] - offset;

                    for(int j = 1; j < multiplier; ++j) {
                        int minorX = previousX + (x - previousX) * j / multiplier;
                        graphics.drawLine(minorX, 0, minorX, verticalContext.getSize().height);
                    }
                }
            }

            if(count >= 2 && multiplier >= 2) {
                int firstX = positions[0] - offset;
                int secondX = positions[1] - offset;
                int beforeLastX = positions[count - 2] - offset;
                int lastX = positions[count - 1] - offset;

                for(int j = 1; j < multiplier; ++j) {
                    int leftX = firstX - (secondX - firstX) * j / multiplier;
                    graphics.drawLine(leftX, 0, leftX, verticalContext.getSize().height);
                    int rightX = lastX + (lastX - beforeLastX) * j / multiplier;
                    graphics.drawLine(rightX, 0, rightX, verticalContext.getSize().height);
                }
            }
        }

        graphics2D.setStroke(oldStroke);
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * Walks the paint list in order, so later objects draw over earlier ones. When printing, the
     * draw mode is 5 in printer-friendly mode and 1 otherwise, with black highlights. On screen,
     * the selected visual gets 3, other visuals of the same owner get 2, and the rest get 1. Font,
     * colour and paint mode are reset after each object so that one object's changes do not reach
     * the next. Exceptions are swallowed and logged only when asserts are enabled.
     */
    private void paintVisualObjects(Graphics graphics, int minZOrder, int maxZOrder, XCoordinateMapper xMapper, YCoordinateMapper yMapper, TimeScaleRenderingContext context) {
        Font font = graphics.getFont();
        Color color = graphics.getColor();
        int count = this.visualObjects.count();

        for(int i = 0; i < count; ++i) {
            VisualObject object;
            int zOrder;
            if((object = (VisualObject)this.visualObjects.get(i)).isVisible() && (zOrder = object.getZOrderPreference()) >= minZOrder && maxZOrder >= zOrder) {
                try {
                    int drawMode;
                    Color background;
                    Color highlight;
                    if(context.isPrinting()) {
                        drawMode = context.isPrinterFriendly()?5:1;
                        background = context.isPrinterFriendly()? PrintUtils.white:this.layerGroup.getBackground();
                        highlight = PrintUtils.black;
                    } else {
                        drawMode = 1;
                        background = this.layerGroup.getBackground();
                        highlight = this.highlightColor;
                        Selectable selectedObject;
                        VisualObject selected;
                        if((selected = (selectedObject = this.getChartSpace().getSelectedObject()) instanceof VisualObject? (VisualObject)selectedObject:null) == object) {
                            drawMode = 3;
                        } else if(selected != null && selected.getOwner() == object.getOwner()) {
                            drawMode = 2;
                        }
                    }

                    // Computed for the given context and mapper, so printed output uses its own
                    // visible start.
                    ConstDateTime firstVisible = this.timeScale.firstVisibleTimeIn(context, xMapper);
                    ConstDateTime reference = this.timeScale.getReferenceTime();
                    object.draw(graphics, xMapper, object instanceof RelativeStrengthable && this.isRelativeStrength()?new RelativeStrengthYCoordinateMapperWrapper(yMapper, this.resolveRelativeStrength(firstVisible, (RelativeStrengthable)object)):yMapper, firstVisible, reference, context, this.verticalScale.getFormatDefinition().getFormatDefinition(), drawMode, highlight, background);
                } catch (Exception e) {
                    if(Debug.assertsEnabled) {
                        Debug.logUnwrapped(e);
                    }
                }

                graphics.setFont(font);
                graphics.setColor(color);
                graphics.setPaintMode();
            }
        }

    }

    public final boolean isRelativeStrength() {
        return this.relativeStrength;
    }

    /**
     * Acts only on a change: it resets the vertical scale, turns auto-scaling on, and runs
     * resetTimeRange to refit and repaint with the new y mapping.
     */
    public final void setIsRelativeStrength(boolean relativeStrength) {
        if(this.relativeStrength != relativeStrength) {
            this.relativeStrength = relativeStrength;
            this.verticalScale.resetScale();
            this.verticalScale.setAutoScale(true);
            this.resetTimeRange();
        }

    }

    /**
     * Compares by identity and returns the paint-order index, or -1.
     */
    public final int indexOfPlot(Plot plot) {
        for(int i = 0; i < this.visualObjects.count(); ++i) {
            VisualObject object;
            if((object = (VisualObject)this.visualObjects.get(i)) == plot) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Groups visuals by owner in layerObjects order while keeping paint order within each owner.
     * Visuals whose owner is not in layerObjects are left out.
     */
    public final VisualObject[] getAllVisualObjects() {
        ArrayList list = new ArrayList();

        for(int i = 0; i < this.layerObjects.count(); ++i) {
            LayerObject owner = (LayerObject)this.layerObjects.itemAt(i);

            for(int j = 0; j < this.visualObjects.count(); ++j) {
                VisualObject object;
                if((object = (VisualObject)this.visualObjects.itemAt(j)).getOwner() == owner) {
                    list.add(object);
                }
            }
        }

        return (VisualObject[])list.toArray(new VisualObject[0]);
    }

    public static VerticalScaleControl getVerticalScaleControl(Layer layer) {
        return layer.verticalScale;
    }

    public static TimeScaleControl getTimeScaleControl(Layer layer) {
        return layer.timeScale;
    }

    public static Color getLayerHighlightColor(Layer layer) {
        return layer.highlightColor;
    }

    static {
        minDateTime = new ConstDateTime(1, 1, 1);
        maxDateTime = new ConstDateTime(3000, 1, 1);
    }

    /**
     * Snapshots every data line at construction, so later changes to the layer are not seen.
     * Owners are walked in layerObjects order using each owner's own visual array, and null line
     * arrays are skipped. Calling nextElement past the end throws ArrayIndexOutOfBoundsException.
     */
    final class ImprovedDataLineEnumeration implements Enumeration {
        private DataViewLine[] lines;
        private int index;

        ImprovedDataLineEnumeration(DateTime time) {
            List list = new ArrayList();

            for(int i = 0; i < Layer.this.layerObjects.count(); ++i) {
                LayerObject owner = (LayerObject)Layer.this.layerObjects.itemAt(i);
                VisualObject[] objects;
                int length = (objects = owner.getVisualObjects()).length;

                for(int j = 0; j < length; ++j) {
                    DataViewLine[] objectLines = objects[j].getLinesAt(time);
                    if(objectLines != null) {
                        int lineCount = objectLines.length;

                        for(int k = 0; k < lineCount; ++k) {
                            list.add(objectLines[k]);
                        }
                    }
                }
            }

            this.lines = (DataViewLine[])list.toArray(new DataViewLine[0]);
            this.index = 0;
        }

        public final boolean hasMoreElements() {
            return this.index < this.lines.length;
        }

        public final Object nextElement() {
            return this.lines[this.index++];
        }
    }
}
