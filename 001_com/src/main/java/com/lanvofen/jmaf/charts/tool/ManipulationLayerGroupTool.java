/*
 * Turns mouse and key input on a chart layer group into selection, context menus, properties
 * dialogs, time-scale navigation, and the dragging of annotations or their single control points.
 * A press over a control point or an annotation hides the original, clones it, and sets mode. Each
 * drag then edits only the clone, which the top layer draws offscreen. The release writes the
 * final time and value back to the original, shows it again, disposes the clone and resets mode to
 * MODE_NIL. Before any of this, an annotation's in-place mouse listener can take the event, and
 * handling stops if that listener switched the chart tool. Separately, header cells found in the
 * group's nested header panels get a shared mouse listener that selects the object behind a cell,
 * and container listeners keep that listener on cells added or removed later.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ClickableReplacementProvider;
import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.ControlPointAndLayerObject;
import com.lanvofen.jmaf.charts.ControlPointImpl;
import com.lanvofen.jmaf.charts.HeaderCell;
import com.lanvofen.jmaf.charts.HeaderControl;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.Selectable;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.annotation.AnnotationWithVerticallyCenteredControlPoints;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesGroupDialog;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlay;
import com.lanvofen.util.awt.Offscreenable;
import com.lanvofen.util.awt.UltimateMouseListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JComponent;

/**
 * Layer group tool for selecting objects and dragging annotations and
 * their control points.
 */
public final class ManipulationLayerGroupTool extends AdvancedLayerGroupTool {

    /**
     * The same LayerGroup passed to the superclass, kept with its concrete type; the nested
     * listeners also reach the chart space through it.
     */
    LayerGroup layerGroup2;

    /**
     * Which drag is in progress: set by mousePressed, read by mouseDragged and mouseReleased to
     * pick their branch, and set back to MODE_NIL at the end of mouseReleased.
     */
    int mode = MODE_NIL;
    private static final int MODE_NIL   = 0;
    private static final int MODE_POINT = 1;
    private static final int MODE_LINE  = 2;

    /**
     * Annotation whose control point is dragged in MODE_POINT; it stays hidden until the release
     * writes the new point into it and shows it again.
     */
    private Annotation originalAnnotation;

    /**
     * Clone of the pressed annotation that is drawn offscreen and edited while dragging in either
     * mode; the original is only changed on release, after which the clone is disposed.
     */
    private Annotation annotationCopy;

    /**
     * The pressed point on the original, which receives the final time and value on release;
     * copyControlPoint is the point at the same array index in the clone and is moved on every
     * drag event.
     */
    private ConstControlPoint pressedControlPoint;
    private ConstControlPoint copyControlPoint;

    /**
     * Original annotation moved in MODE_LINE; it is cleared to null on release.
     */
    private Annotation    draggedAnnotation;

    // LINE. A mouse drag action which will move the annotation
    //       to a new position (by DateTime and Value).
    private DateTime pressTime = new DateTime();
    /**
     * Value under the press y, the base from which dragAnnotation measures the vertical offset.
     */
    private double pressValue;

    // LINE. x pixel offset between the pressed x position and the x of the
    // time step found at the press.
    private int pressOffset;

    // Set when Ctrl is held while dragging an annotation; on release a copy
    // is left at the original position.
    private boolean copyPending = false;


    /**
     * One shared instance, so removeComponentListeners can detach exactly the listener that
     * installComponentListeners added.
     */
    private MyHeaderMouseListener headerMouseListener =
        new MyHeaderMouseListener(this);

    /**
     * Shared for the same reason; it is added to each header panel visited by
     * installPanelListeners.
     */
    private MyContainerListener containerListener =
        new MyContainerListener(this);


    /**
     * Creates the tool for the given layer group and installs the header
     * listeners.
     *
     * @param target a <code>LayerGroup</code>
     */
    public ManipulationLayerGroupTool(LayerGroup target)
    {
        // The superclass receives the same target that is kept in layerGroup2.
        super(target);

        this.layerGroup2 = target;

        // Default cursor
        layerGroup2.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        // Covers header cells that exist now; the container listener added here handles cells
        // added to the panel later.
        installPanelListeners(layerGroup2);
    }


    @Override
    public final void refresh() {
        // Detaches the header mouse listener and container listeners from the whole panel tree
        // before the superclass refreshes.
        removePanelListeners(layerGroup2);
        super.refresh();
    }


    /**
     * Chooses a replacement by click count first: a count of 2 takes the double-click replacement
     * for any button, and a count of 1 uses the left or right replacement depending on the button.
     * Other cases return obj unchanged, including move and drag events whose count is 0, a single
     * middle click, or an object that is not a ClickableReplacementProvider. For example, a double
     * right click yields the double-click replacement, not the right-click one.
     */
    private static LayerObject replaceLayerObject(
        final LayerObject obj,
              final MouseEvent evt
    ) {
        if(obj != null && obj instanceof ClickableReplacementProvider) {
            if(evt.getClickCount() == 2) {
                return((ClickableReplacementProvider)obj).
                    getDoubleClickLayerObjectReplacement();
            } else if(evt.getClickCount() == 1 &&
                evt.getButton() == MouseEvent.BUTTON1)
            {
                return((ClickableReplacementProvider)obj).
                    getLeftClickLayerObjectReplacement();
            } else if(evt.getClickCount() == 1 &&
                evt.getButton() == MouseEvent.BUTTON3)
            {
                return((ClickableReplacementProvider)obj).
                    getRightClickLayerObjectReplacement();
            } else {
                return obj;
            }
        } else {
            return obj;
        }
    }


    /**
     * Same selection rules as replaceLayerObject, applied to visual objects; mouseClicked uses it
     * to decide what is selected and what a double click opens.
     */
    private static VisualObject replaceVisualObject(
        final VisualObject vo,
              final MouseEvent evt
    ) {
        if(vo != null && vo instanceof ClickableReplacementProvider) {
            if(evt.getClickCount() == 2) {
                return((ClickableReplacementProvider)vo).
                    getDoubleClickVisualObjectReplacement();
            } else if(evt.getClickCount() == 1 &&
                evt.getButton() == MouseEvent.BUTTON1)
            {
                return((ClickableReplacementProvider)vo).
                    getLeftClickVisualObjectReplacement();
            } else if(evt.getClickCount() == 1 &&
                evt.getButton() == MouseEvent.BUTTON3)
            {
                return((ClickableReplacementProvider)vo).
                    getRightClickVisualObjectReplacement();
            } else {
                return vo;
            }
        } else {
            return vo;
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // INTERFACE MouseListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void mouseMoved(final MouseEvent evt) {
        // Visits the layers in index order and stops at a null layer. Only a result of 1 from
        // updateCursorOn, meaning a visual object without a control point, ends the loop; for 0 or
        // 2 the next layer is checked and sets the cursor again.
        for(int i=0;i<layerGroup2.getNumLayers();i++) {
            Layer layer;
            if((layer = layerGroup2.getLayer(i)) == null ) {return;}

            ControlPointAndLayerObject cpalo =
                layer.findControlPointAt(evt.getX(), evt.getY());
            LayerObject lo =
                replaceLayerObject(
                    layer.findLayerObjectAt(evt.getX(), evt.getY()), evt);
            // Each visited layer sets the tooltip in turn, so the text left showing is the one
            // from the last layer reached.
            if(layerGroup2.getRealPanel() instanceof JComponent)
                ((JComponent)layerGroup2.getRealPanel()).
                    setToolTipText(layer.getTooltipAt(evt.getX(), evt.getY()));
            UltimateMouseListener uml = null;
            // Moves over a control point go to the tool itself, not to the annotation's in-place
            // listener.
            if(cpalo == null && lo != null && lo instanceof Annotation)
            {
                if((uml = ((Annotation)lo).getInPlaceMouseListener()) != null) {
                    uml.mouseMoved(evt);
                    // Did they change the active tool?
                    if(layerGroup2.getChartSpace().getChartTool() != getOwner())
                        return;
                }
            }

            if(updateCursorOn(evt.getX(), evt.getY(), layer) == 1) {
                break;
            }
        }
    }


    @Override
    public final void mouseClicked(final MouseEvent evt) {
        // A single click with the right button; it is handled by selection and a context menu
        // instead of by mousePressed and mouseReleased, which ignore it.
        final boolean rightClick =
            evt.getClickCount() == 1 && evt.getButton() == MouseEvent.BUTTON3;
        Layer layer = null;
        ControlPointAndLayerObject cpalo = null;
        VisualObject vo = null;
        // Layers are tried in index order, and the first one that has a visual object under the
        // pointer consumes the click.
        for(int i=0;i<layerGroup2.getNumLayers();i++) {
            if((layer = layerGroup2.getLayer(i)) == null ) {return;}

            cpalo = layer.findControlPointAt(evt.getX(), evt.getY());

            // The found object may be swapped for its click replacement, so the selection, context
            // menu and dialog below work on the replacement.
            vo =
                replaceVisualObject(
                    layer.findVisualObjectAt(evt.getX(), evt.getY()), evt);
            UltimateMouseListener uml = null;
            if(cpalo == null && vo != null &&
                vo.getOwner() instanceof Annotation)
            {
                if((uml = ((Annotation)vo.getOwner()).
                    getInPlaceMouseListener()) != null)
                {
                    uml.mouseClicked(evt);
                    // Did they change the active tool?
                    if(layerGroup2.getChartSpace().getChartTool() != getOwner())
                        return;
                }
            }

            // Stays 0 when nothing is under the pointer in this layer. updateCursorOn gives 2 when
            // a control point is also there, so only 1 means a plain visual object.
            int mouseUpd = 0;
            // The object is selected before the right-click check, so the context menu opens for
            // the newly selected object.
            if(vo != null) {
                layerGroup2.getChartSpace().select(vo);
                if(rightClick) {
                    layerGroup2.getChartSpace().showContextMenu(evt);
                    return;
                }
                mouseUpd = updateCursorOn(evt.getX(), evt.getY(), layer);
            }

            // A visual object on this layer ends the click whatever the modifiers. Only a double
            // click whose modifiers are exactly BUTTON1_MASK, which excludes Shift or Ctrl, opens
            // the properties dialog.
            if(mouseUpd == 1) { // Visual Object

                if(evt.getClickCount() == 2 &&
                    evt.getModifiers() == InputEvent.BUTTON1_MASK)
                {
                    // Looks up the object at the point again and applies the click replacement to
                    // it.
                    VisualObject dialogObject = replaceVisualObject(
                        layer.findVisualObjectAt(evt.getX(), evt.getY()), evt);
                    if(dialogObject != null) {
                        openPropertiesDialog(dialogObject);
                    }
                    return;
                } else if(evt.getClickCount() == 1  &&
                    (evt.getModifiers() & (InputEvent.BUTTON1_MASK |
                    InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) ==
                    InputEvent.BUTTON1_MASK)
                {
                    if ( mouseUpd == 1 ) { return; }
                }
                return;
            }
        }

        // A left click on empty space selects the layer group.
        if(vo == null && cpalo == null && !rightClick) {
            // Here layer is the last one the loop reached, or null if the group has no layers, in
            // which case updateCursorOn returns -1 and leaves the cursor unchanged.
            layerGroup2.getChartSpace().select(layerGroup2);
            updateCursorOn(evt.getX(), evt.getY(), layer);
        }

        // Only reached when no layer consumed the right click, so it applies to empty space or a
        // control point.
        if(rightClick) {
            layerGroup2.getChartSpace().select(layerGroup2);
            layerGroup2.getChartSpace().showContextMenu(evt);
        }
    }


    @Override
    public final void mousePressed(final MouseEvent evt) {

        // A single right press is dropped so that it starts no drag; mouseReleased drops the
        // matching release, and mouseClicked handles the context menu.
        if(evt.getClickCount() == 1 && evt.getButton() == MouseEvent.BUTTON3) {
            return;
        }

        Layer layer;
        // Drags use only the top layer, while mouseMoved and mouseClicked search every layer.
        if((layer = layerGroup2.getTopLayer()) == null) {return;}

        ControlPointAndLayerObject cpalo =
            layer.findControlPointAt(evt.getX(), evt.getY());
        // Over a control point, the object is the point's owner rather than whatever is drawn
        // topmost at that spot; either one may then be replaced by its click replacement.
        LayerObject lo =
            replaceLayerObject(
                (cpalo != null ? cpalo.getLayerObject() :
                    layer.findLayerObjectAt(evt.getX(), evt.getY())), evt);

        UltimateMouseListener uml = null;
        if(cpalo == null && lo != null && lo instanceof Annotation)
        {
            if((uml = ((Annotation)lo).getInPlaceMouseListener()) != null) {
                uml.mousePressed(evt);
                // Did they change the active tool?
                if(layerGroup2.getChartSpace().getChartTool() != getOwner())
                    return;
            }
        }

        // Takes the owner of the pressed control point to be an Annotation, because of the cast on
        // the next line.
        if (cpalo != null) { // START DRAG CONTROL POINT #######################

            this.originalAnnotation = (Annotation)lo; // reference original

            // The original is hidden and the panel is marked dirty, so the next paint shows only
            // the clone being dragged.
            this.annotationCopy = (Annotation)this.originalAnnotation.clone();

            originalAnnotation.setVisible(false); // mask original
            Container panel = layerGroup2.getRealPanel();
            if(panel instanceof Offscreenable){
                ((Offscreenable)panel).setDirty(true);
            }

            this.pressedControlPoint = cpalo.getControlPoint();
            // Finds the pressed point in the original's array by identity and takes the clone's
            // point at the same index, so the clone must keep the original's point order.
            copyControlPoint =
                this.annotationCopy.getControlPoints()
                [ArrayUtil.indexOfIdentical(
                this.originalAnnotation.getControlPoints(),
                this.pressedControlPoint)];

            // The layer now draws the clone offscreen. mouseDragged calls this again after each
            // change to the clone.
            layer.startAnnotationOffscreen(this.annotationCopy);

            mode = MODE_POINT;

        } else if(lo != null) { // START DRAG ANNOTATION LINE ###############

            // Objects that are not annotations start no drag, and mode stays MODE_NIL.
            if(lo instanceof Annotation) {
                this.draggedAnnotation = (Annotation)lo; // reference original
                this.draggedAnnotation.setVisible(false); // mask original
                this.annotationCopy =
                    (Annotation)this.draggedAnnotation.clone();

                Container panel = layerGroup2.getRealPanel();
                if(panel instanceof Offscreenable){
                    ((Offscreenable)panel).setDirty(true);
                }

                // Store the time and value at the press position.
                int pressX = layer.stepToX(evt.getX(), this.pressTime);
                // pressTime and pressValue are the reference point for every offset that
                // dragAnnotation computes while this drag lasts.
                this.pressValue = layer.getValueAtY(evt.getY());
                // Offset between the pressed x and the x of the time step.
                this.pressOffset = evt.getX()-pressX;
                // pressOffset keeps the grab point inside its time step. For example, a press at
                // x=105 on a step at x=100 gives 5, and a later event at x=145 is looked up at
                // x=140.
                layer.startAnnotationOffscreen(this.annotationCopy);

                mode = MODE_LINE;
            }
        } else {
            // Presses on empty space are handled by the superclass, as are drags and releases
            // while mode is MODE_NIL.
            super.mousePressed(evt);
        }
    }


    @Override
    public final void mouseDragged(final MouseEvent evt) {
        Layer layer;
        // Uses the same top layer as mousePressed, so the point and offset math matches the press.
        if((layer = layerGroup2.getTopLayer()) == null) {return;}

        ControlPointAndLayerObject cpalo =
            layer.findControlPointAt(evt.getX(), evt.getY());
        LayerObject lo =
            replaceLayerObject(
                (cpalo != null ? cpalo.getLayerObject() :
                    layer.findLayerObjectAt(evt.getX(), evt.getY())), evt);

        UltimateMouseListener uml = null;
        if(cpalo == null && lo != null && lo instanceof Annotation)
        {
            if((uml = ((Annotation)lo).getInPlaceMouseListener()) != null) {
                uml.mouseDragged(evt);
                // Did they change the active tool?
                if(layerGroup2.getChartSpace().getChartTool() != getOwner())
                    return;
            }
        }

        if(mode == MODE_NIL){
            super.mouseDragged(evt);
        } else
        if(mode == MODE_POINT) {

           // The unsnapped pointer is used unless the clone has snapping enabled, in which case
           // the layer's snapped point replaces it.
           Point snap = new Point(evt.getX(), evt.getY()); // default

           if(annotationCopy != null && annotationCopy.isSnapEnabled()) {
               // snap to time position
               snap = layer.snapPoint(evt.getX(), evt.getY());
           }

           // snap.x is time snapped or not
           DateTime newTime = new DateTime();
           layer.stepToX(snap.x, newTime);
           // Annotations with vertically centred points ignore the pointer's y and take the value
           // at half the group's height; with a height of 300, that is the value at y=150.
           double newValue =
               annotationCopy instanceof AnnotationWithVerticallyCenteredControlPoints ?
                   layer.getValueAtY(layer.getLayerGroup().getBounds().height/2):
                   layer.getValueAtY(snap.y);

           // Set the copy
           copyControlPoint.setDateTimeAndValue(newTime, newValue);
           // Called again so the layer draws the clone at its new position.
           layer.startAnnotationOffscreen(annotationCopy);

        } else if(mode == MODE_LINE){
           // Offsets are measured from the press and applied to the original's points, then
           // written into the clone; the original itself does not move during the drag.
           dragAnnotation(evt, layer, draggedAnnotation, annotationCopy);
           layer.startAnnotationOffscreen(annotationCopy);

           // With Ctrl held, show the original again; a copy is left in
           // place on release.
           if(evt.isControlDown()) {
               // Once set, the flag stays set even if Ctrl is let go; it is cleared only in the
               // release call to dragAnnotation, which then leaves a clone at the original
               // position.
               this.copyPending = true;
               if( this.draggedAnnotation != null
                   && !this.draggedAnnotation.isVisible()) {
                   // The hidden original is shown again only once, on the first Ctrl drag event
                   // that finds it invisible.
                   this.draggedAnnotation.setVisible(true);
                   Container panel = layerGroup2.getRealPanel();
                   if(panel instanceof Offscreenable){
                       ((Offscreenable)panel).setDirty(true);
                   }
               }
           }
        }
    }


    @Override
    public final void mouseReleased(final MouseEvent evt) {

        // Matches the right-button check in mousePressed, so a right press and release never
        // change the mode.
        if(evt.getClickCount() == 1 && evt.getButton() == MouseEvent.BUTTON3) {
            return;
        }

        Layer layer;
        if((layer = layerGroup2.getTopLayer()) == null) {return;}

        ControlPointAndLayerObject cpalo =
            layer.findControlPointAt(evt.getX(), evt.getY());
        LayerObject lo =
            replaceLayerObject(
                (cpalo != null ? cpalo.getLayerObject() :
                    layer.findLayerObjectAt(evt.getX(), evt.getY())), evt);

        UltimateMouseListener uml = null;
        if(cpalo == null && lo != null && lo instanceof Annotation)
        {
            if((uml = ((Annotation)lo).getInPlaceMouseListener()) != null) {
                uml.mouseReleased(evt);
                // Did they change the active tool?
                if(layerGroup2.getChartSpace().getChartTool() != getOwner())
                    return;
            }
        }

        if(mode == MODE_NIL) { // CALL SUPER ##################################
            super.mouseReleased(evt);
        } else
        if(mode == MODE_POINT) { // END DRAG CONTROL POINT ####################

           // Repeats the snapping and value rules from mouseDragged, so the release position
           // matches what the last drag showed.
           Point snap = new Point(evt.getX(), evt.getY()); // default

           if(annotationCopy != null && annotationCopy.isSnapEnabled()) {
               // snap to time position
               snap = layer.snapPoint(evt.getX(), evt.getY());
           }

           // snap.x is time snapped or not
           DateTime newTime = new DateTime();
           layer.stepToX(snap.x, newTime);
           double newValue =
               annotationCopy instanceof AnnotationWithVerticallyCenteredControlPoints ?
                   layer.getValueAtY(layer.getLayerGroup().getBounds().height/2):
                   layer.getValueAtY(snap.y);

           // Set the original
           pressedControlPoint.setDateTimeAndValue(newTime, newValue);

           // The new time and value now go into the original's own point, and the original is
           // shown again in place of the clone.
           originalAnnotation.setVisible(true); // show original
           Container panel = layerGroup2.getRealPanel();
           if(panel instanceof Offscreenable){
               Offscreenable offPanel =
                   (Offscreenable)panel;
               offPanel.setDirty(true);
               // Marks the panel dirty and clears its painter, then the clone is disposed.
               offPanel.setPainter(null);
           }

           annotationCopy.dispose();

        } else if(mode == MODE_LINE) { // END DRAG ANNOTATION #################

            // Passing the original as both source and target moves the original itself. If
            // copyPending is set, a clone is first added to the layer at the unmoved position,
            // because the original's points still hold the press position at this point.
            dragAnnotation(evt, layer, draggedAnnotation, draggedAnnotation);
            draggedAnnotation.setVisible(true); // show original
            Container panel = layerGroup2.getRealPanel();
            if(panel instanceof Offscreenable){
                Offscreenable offPanel =
                    (Offscreenable)panel;
                offPanel.setDirty(true);
                offPanel.setPainter(null);
            }

            this.annotationCopy.dispose();
            draggedAnnotation = null;
            annotationCopy = null;
            // The cast sets the static type of the null argument.
            layer.startAnnotationOffscreen((Annotation)null);
        }

        // Early returns above, such as a null top layer or a tool change by an in-place listener,
        // skip this line and leave the current mode in place.
        mode = MODE_NIL;
     }


    @Override
    public final void mouseEntered(final MouseEvent evt) {
        Layer layer;
        if((layer = layerGroup2.getTopLayer()) == null) {return;}

        ControlPointAndLayerObject cpalo =
            layer.findControlPointAt(evt.getX(), evt.getY());
        LayerObject lo =
            layer.findLayerObjectAt(evt.getX(), evt.getY());

        UltimateMouseListener uml = null;
        if(cpalo == null && lo != null && lo instanceof Annotation)
        {
            if((uml = ((Annotation)lo).getInPlaceMouseListener()) != null) {
                uml.mouseEntered(evt);
                // Did they change the active tool?
                if(layerGroup2.getChartSpace().getChartTool() != getOwner())
                    return;
            }
        }

        // Sets the cursor from the top layer only.
        updateCursor(evt.getX(), evt.getY());
    }


    @Override
    public final void mouseExited(final MouseEvent evt) {
        Layer layer;
        if((layer = layerGroup2.getTopLayer()) == null) {return;}

        ControlPointAndLayerObject cpalo =
            layer.findControlPointAt(evt.getX(), evt.getY());
        LayerObject lo =
            layer.findLayerObjectAt(evt.getX(), evt.getY());

        UltimateMouseListener uml = null;
        if(cpalo == null && lo != null && lo instanceof Annotation)
        {
            if((uml = ((Annotation)lo).getInPlaceMouseListener()) != null) {
                uml.mouseExited(evt);
                // Did they change the active tool?
                if(layerGroup2.getChartSpace().getChartTool() != getOwner())
                    return;
            }
        }

        updateCursor(evt.getX(), evt.getY());
    }


    ///////////////////////////////////////////////////////////////////////////
    // INTERFACE KeyListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void keyPressed(final KeyEvent evt) {
        int key = evt.getKeyCode();

        // Delete removes the selected object only if the chart space reports that it can be
        // deleted; with nothing selected, nothing happens.
        if(key == KeyEvent.VK_DELETE) {

            Selectable sel = layerGroup2.getChartSpace().getSelectedObject();

            if(sel != null && layerGroup2.getChartSpace().canDelete(sel)) {
                layerGroup2.getChartSpace().deleteObject(sel);
            }
            return;
        } else
        if(key == KeyEvent.VK_ESCAPE) {
            // Escape clears the selection by selecting null.
            layerGroup2.getChartSpace().select(null);
        } else
        if(key == KeyEvent.VK_BACK_SPACE) {

            // Backspace, the arrow keys, End and Home all act on the time scale of the top layer.
            layerGroup2.getTopLayer().getTimeScale().resetView();

        } else
        if(key == KeyEvent.VK_LEFT) {

            // Ctrl+Left moves by a whole page; a plain Left scrolls 3 bars back, and Right mirrors
            // both moves forward.
            if(evt.isControlDown()) {
                layerGroup2.getTopLayer().getTimeScale().previousPage();
            } else {
                layerGroup2.getTopLayer().getTimeScale().scrollBars(-3);
            }

        } else
        if(key == KeyEvent.VK_RIGHT) {

            if(evt.isControlDown()) {
                layerGroup2.getTopLayer().getTimeScale().nextPage();
            } else {
                layerGroup2.getTopLayer().getTimeScale().scrollBars(3);
            }

        } else
        if(key == KeyEvent.VK_END) {

          // End scrolls to the edge of the time scale and Home to its start.
          layerGroup2.getTopLayer().getTimeScale().scrollToEdge();

          return;
        } else
        if(key == KeyEvent.VK_HOME) {

            layerGroup2.getTopLayer().getTimeScale().scrollToStart();

            return;
        }
    }


    /**
     * Used by mouseEntered and mouseExited, which check only the top layer.
     */
    private int updateCursor(final int x, final int y) {
        return updateCursorOn(x, y,layerGroup2.getTopLayer());
    }


    // Returns -1 without a layer, 2 over a control point, 1 over a visual
    // object and 0 otherwise.
    private int updateCursorOn(final int x, final int y, final Layer layer) {
        // Without a layer the cursor is left as it is.
        if(layer == null) {return -1;}
        VisualObject vo = null;

        // A control point takes priority, so an object lying under a point still gets the
        // crosshair and the result 2.
        if(layer.findControlPointAt(x, y) != null){
            layerGroup2.setCursor(
                Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            return 2;
        }

        if((vo = layer.findVisualObjectAt(x, y)) != null) {
            Layer layer2;
            // layer2 is only tested for null; when the group has no top layer, the result is 1 and
            // the cursor is left unchanged.
            if((layer2 = layerGroup2.getTopLayer()) == null) {return 1;}

            Cursor c = null;
            LayerObject lo = vo.getOwner();
            if(lo instanceof Annotation) {
                // An annotation can provide its own editing cursor; the hand cursor is used when
                // it returns none and for objects that are not annotations.
                c = ((Annotation)lo).getInPlaceEditingCursor();
            }

            if(c == null) {
                c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            }
            layerGroup2.setCursor(c);
            return 1;
        }

        layerGroup2.setCursor(Cursor.getDefaultCursor());
        return 0;
    }


    /**
     * Opens the group properties dialog only if the object's owner, or else the object itself, is
     * a PropertyEditorCollection whose editor is a ChartObjectPropertiesPanel. The dialog is built
     * from the chart space alone, so vo only decides whether it opens.
     */
    void openPropertiesDialog(final VisualObject vo) {
        if(Debug.assertsEnabled) {Debug.assertTrue(vo != null);}

        PropertyEditorCollection pec = null;
        LayerObject lo;
        // The owner's editor collection takes priority over one provided by the visual object
        // itself.
        if((lo = vo.getOwner()) instanceof PropertyEditorCollection) {
            pec = (PropertyEditorCollection)lo;
        } else if(vo instanceof PropertyEditorCollection) {
            pec = (PropertyEditorCollection)vo;
        }

        // Neither the owner nor the object offers property editors.
        if(pec == null) { return; }

        PropertyEditor pe;
        if((pe = pec.getPropertyEditor()) == null) {return;}

        if(pe instanceof ChartObjectPropertiesPanel) {
            new ChartObjectPropertiesGroupDialog(
                layerGroup2.getChartSpace()).showDialog();
        }
    }


    // Moves the control points of dragObject by the time and value offset
    // between the event and the press position (pressTime, pressValue).
    private void dragAnnotation(
        final MouseEvent evt,
        final Layer layer,
        final Annotation original,
        final Annotation dragObject
    ) {
        // The copy is only added during the release call, where the original is also the drag
        // target. It is added before the points change, so the copy keeps the press position.
        if(this.copyPending && original == dragObject) {
            this.copyPending = false;
            layer.addLayerObject((LayerObject)(Annotation)original.clone());
        }

        // Compute the time and value offset of the event from the press.
        DateTime timeEvt = new DateTime();
        // Subtracting pressOffset turns the pointer x into the matching step position, so the time
        // offset counts whole steps from the press step.
        layer.stepToX(evt.getX()-this.pressOffset, timeEvt);
        double valEvt = layer.getValueAtY(evt.getY());
        // The time offset is kept as a pixel span between the two times and turned back into a
        // time for each point by getTimeAtOffset.
        int offsetTime = layer.getTimeSpanPixels(timeEvt, this.pressTime);
        // For example, a press value of 50 and a current value of 57 give an offset of 7, so a
        // point at 20 moves to 27.
        double offsetValue = valEvt - this.pressValue;

        // Nothing moved
        if(offsetTime == 0 && offsetValue == 0) {return;}

        ConstControlPoint[]
            ccpsOriginal = original.getControlPoints();
        ConstControlPoint[]
            ccpsDrag = dragObject.getControlPoints();

        if(Debug.assertsEnabled)
            {Debug.assertTrue(ccpsOriginal.length == ccpsDrag.length);}

        // New points are built in a separate array because, on release, ccpsOriginal and ccpsDrag
        // both come from the same annotation.
        ConstControlPoint[] timeValueModified =
            new ConstControlPoint[ccpsDrag.length];

        // The offsets are applied to the original's points, so repeated drag
        // events do not accumulate.
        for(int i=0;i<ccpsOriginal.length;i++) {
            // Each point keeps its name, shifts its time by the pixel offset, and either adds the
            // value offset or, for vertically centred annotations, takes the value at mid-height.
            timeValueModified[i] =
                new ControlPointImpl(
                    ccpsOriginal[i].getName(),
                    layer.getTimeAtOffset(
                        ccpsOriginal[i].getDateTime(), offsetTime),
                    dragObject instanceof  AnnotationWithVerticallyCenteredControlPoints ?
                        layer.getValueAtY(layer.getLayerGroup().getBounds().height/2):
                        ccpsOriginal[i].getValue()+offsetValue);
        }


        // Apply to the drag target
        for(int i=0;i<ccpsOriginal.length;i++) {
            // setTo writes into the target's existing point objects, so copyControlPoint and
            // similar references stay valid.
            ccpsDrag[i].setTo(timeValueModified[i]);
        }
    }


    /**
     * Walks the header tree. Nested HeaderControl panels are visited in turn and each gets the
     * container listener, so cells added at any depth are caught later.
     */
    private void installPanelListeners(final ChameleonPanel hc) {
        for(int c=hc.getComponentCount(),i=0;i<c;i++) {
            installComponentListeners(hc.getComponent(i));
        }
        hc.addContainerListener(containerListener);
    }


    /**
     * Only ChameleonPanelUnderlay children are handled: a HeaderControl inside one is walked
     * further, and a HeaderCell gets the header mouse listener.
     */
    void installComponentListeners(final Component c) {
        if(!(c instanceof ChameleonPanelUnderlay)) {return;}
        ChameleonPanel panel;
        if((panel =
            ((ChameleonPanelUnderlay)c).getChameleonPanel()) instanceof
            HeaderControl)
        {
            installPanelListeners(panel);
        } else if(panel instanceof HeaderCell){
            panel.addMouseListener(this.headerMouseListener);
        }
    }


    /**
     * Mirrors installPanelListeners, detaching listeners down the same tree.
     */
    private void removePanelListeners(final ChameleonPanel hc) {
        for(int c=hc.getComponentCount(),i=0;i<c;i++) {
            removeComponentListeners(hc.getComponent(i));
        }
        hc.removeContainerListener(containerListener);
    }


    /**
     * Mirrors installComponentListeners for a child that is being removed.
     */
    void removeComponentListeners(final Component c) {
        if(!(c instanceof ChameleonPanelUnderlay)) {return;}
        ChameleonPanel panel;
        if((panel =
            ((ChameleonPanelUnderlay)c).getChameleonPanel()) instanceof
            HeaderControl)
        {
            removePanelListeners(panel);
        } else if(panel instanceof HeaderCell){
            panel.removeMouseListener(this.headerMouseListener);
        }
    }

    /**
     * Installs or removes the tool's header listeners on components added to
     * or removed from a watched panel.
     */
    static final class MyContainerListener implements ContainerListener
    {
        /**
         * The tool whose install and remove methods are applied to children added to or removed
         * from a watched panel.
         */
        private ManipulationLayerGroupTool tool;

        MyContainerListener(ManipulationLayerGroupTool tool) {
            this.tool = tool;
        }

        public final void componentAdded(ContainerEvent evt) {
            // A child added at runtime gets the same listeners as one present when the tool was
            // created.
            tool.installComponentListeners(evt.getChild());
        }

        public final void componentRemoved(ContainerEvent evt) {
            tool.removeComponentListeners(evt.getChild());
        }
    }

    /**
     * Selects the object behind a clicked header cell.
     */
    static final class MyHeaderMouseListener extends MouseAdapter
    {
        /**
         * The tool whose layer group and properties dialog this listener uses.
         */
        private ManipulationLayerGroupTool tool;

        MyHeaderMouseListener(ManipulationLayerGroupTool tool) {
            this.tool = tool;
        }

        @Override
        public final void mouseClicked(MouseEvent evt) {

            boolean rightClick =
                evt.getClickCount() == 1 &&
                evt.getButton() == MouseEvent.BUTTON3;
            // The event's component is taken as a ChameleonPanelUnderlay whose panel is the
            // clicked HeaderCell.
            HeaderCell cell =
                (HeaderCell)((ChameleonPanelUnderlay)evt.getComponent()).
                    getChameleonPanel();
            LayerObject obj = cell.getLayerObject();
            Layer layer = obj.getLayer();
            // For a MainObject, the main plot is selected instead of the object itself.
            if(obj instanceof MainObject) {
                // Select and possibly open a dialog
                Plot plot = ((MainObject)obj).getMainPlot();
                tool.layerGroup2.getChartSpace().select(plot);
                if(rightClick) {
                    tool.layerGroup2.getChartSpace().showContextMenu(evt);
                } else { // left or double-click
                    // A left or double click updates the group's selection, and a double click
                    // also opens the properties dialog for the selected plot.
                    tool.layerGroup2.updateSelection();
                    if(evt.getClickCount() == 2)
                        tool.openPropertiesDialog(plot);
                }
            } else { // LayerObject
                // Selects the first visual object in the layer owned by the cell's object; if none
                // is found, nothing is selected and no menu or dialog opens.
                for(Enumeration e=layer.getVisualObjects();
                    e.hasMoreElements();)
                {
                    VisualObject vo = (VisualObject)e.nextElement();
                    if(vo.getOwner() != obj){continue;}
                    tool.layerGroup2.getChartSpace().select(vo);
                    if(rightClick) {
                        tool.layerGroup2.getChartSpace().showContextMenu(evt);
                        break;
                    } else { // left or double-click
                        tool.layerGroup2.updateSelection();
                        if(evt.getClickCount() == 2)
                            tool.openPropertiesDialog(vo);
                        break;
                    }
                }
            }
        }

    }
}
