/*
 * Combines several single-layer studies into one chart study that shares one header cell, one
 * aggregate status and one set of text descriptions. Layers call back through the on... methods,
 * and the study responds by selecting or deselecting the header, creating and registering the
 * header cell once, or removing and disposing the other layers. Status passes from the name
 * placeholder into a CompositeStatus, then into this object as a StatusListener, and is combined
 * with the per-layer statuses into one header animation state. The header text color follows the
 * color of the first plot of the first layer through a live property listener. Subclasses supply
 * the name, parameters, non-color properties, property editor and property parsing.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ChartObjectDefaultProperties;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesInterface;
import com.lanvofen.jmaf.charts.DownloadHeaderCell;
import com.lanvofen.jmaf.charts.HeaderCell;
import com.lanvofen.jmaf.charts.StatusCellPlugin;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.ErgonomicNamePlaceholder;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.Disposable;
import com.lanvofen.util.SingleObjectEnumeration;
import com.lanvofen.util.beans.EventSource;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class MultiLayerStudy implements StatusListener, ChartObjectPropertiesInterface,
        Study, DbgDisposable, Disposable {
    /**
     * Maps each Plot to the LiveProperty created for it, so detachPlotColorListener can remove the
     * listener from that same property object.
     */
    private Hashtable plotProperties = new Hashtable();
    private final MyPlotColorListener plotColorListener = new MyPlotColorListener(this);

    private static LanguageManager languageManager = LanguageManager.getInstance();
    protected static ChartObjectDefaultProperties defaultProperties = ChartObjectDefaultProperties.getInstance();

    protected SingleLayerStudy[] layerObjects;
    private ErgonomicNamePlaceholder ergonomicName;
    private int[] layerStatuses;
    private CompositeStatus status = new CompositeStatus();
    private DownloadHeaderCell headerCell;
    private StatusCellPlugin statusCellPlugin;
    private Color headerColor = null;
    /**
     * headerActive and headerInactive make select and deselect run only on a real transition, so a
     * second activation from another layer does not select the cell again. Both start false, so
     * the first call of either kind always takes effect.
     */
    private boolean headerActive = false;
    private boolean headerInactive = false;
    /**
     * Set once, by the first onLayerConnected, so the header cell and status chain are set up only
     * a single time.
     */
    private boolean nameBound = false;
    /**
     * Set once, by the first onStudyDetached, so later detach callbacks do nothing.
     */
    private boolean detached = false;
    private ChartDataSourceProxy inputProxy;

    /**
     * Creates a study with the given name and number of layers.
     *
     * @param ergonomicName
     * @param layers
     */
    public MultiLayerStudy(ErgonomicName ergonomicName, int layers) {
        DbgLeakHook.create(this);

        if (Debug.parametersChecked) {
            Debug.requireTrue(ergonomicName != null);
            Debug.requireTrue(layers > 0);
        }

        // Wraps the given name, and this object listens for name changes so the header text can be
        // updated. Because dispose sets this field to null, isDisposed relies on it.
        this.ergonomicName = new ErgonomicNamePlaceholder(ergonomicName);
        this.ergonomicName.addErgonomicNameListener(this);

        // The array starts filled with nulls, so callers must supply the layers, for example
        // through setLayerObjects, before any method that loops over them.
        layerObjects = new SingleLayerStudy[layers];
        // one status slot per layer plus a last slot for the study itself
        layerStatuses = new int[layers + 1];

        for (int i = 0; i <= layers; i++) {
            layerStatuses[i] = 0;
        }
    }

    /**
     * Method isMultiLayerStudy
     *
     * @return boolean
     */
    public boolean isMultiLayerStudy() {
        return true;
    }

    /**
     * Method getStatus
     *
     * @return CompositeStatus
     */
    public CompositeStatus getStatus() {
        return status;
    }

    /**
     * Method setLayerObjects
     *
     * @param o SingleLayerStudy [ ]
     */
    public void setLayerObjects(SingleLayerStudy[] o) {
        layerObjects = o;
    }

    /**
     * Method getLayerObjects
     *
     * @return SingleLayerStudy [ ]
     */
    public SingleLayerStudy[] getLayerObjects() {
        return layerObjects;
    }

    /**
     * Method setVisible
     *
     * @param visible boolean
     */
    public void setVisible(boolean visible) {
        for (int i = 0; i < layerObjects.length; i++) {
            layerObjects[i].setVisible(visible);
        }
    }

    /**
     * Method isVisible
     *
     * @return boolean
     */
    public boolean isVisible() {
        // Reads only the first layer, on the assumption that setVisible keeps all layers the same.
        return layerObjects[0].isVisible();
    }

    /**
     * Method getPropertyEditor
     *
     * @return PropertyEditor
     */
    public abstract PropertyEditor getPropertyEditor();

    /**
     * Method onLayerActivated
     *
     * @param layerObject SingleLayerStudy
     */
    public final void onLayerActivated(SingleLayerStudy layerObject) {
        if (!headerActive) {
            headerActive = true;
            // The header cell must already exist at this point, because headerCell is not
            // null-checked here.
            headerCell.select();
            headerInactive = false;
        }
    }

    /**
     * Method onLayerDeactivated
     *
     * @param layerObject SingleLayerStudy
     */
    public final void onLayerDeactivated(SingleLayerStudy layerObject) {
        if (!headerInactive) {
            headerInactive = true;
            headerCell.deselect();
            headerActive = false;
        }
    }

    /**
     * Method onLayerConnected
     *
     * @param layerObject SingleLayerStudy
     */
    public final void onLayerConnected(SingleLayerStudy layerObject) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(layerObject != null);
            Debug.requireTrue(layerObject.isConnectedToALayer());
        }

        if (!nameBound) {
            nameBound = true;
            // Always attaches the header to layer 0, whichever layer connected. The status chain
            // registered next makes name status reach this object through the CompositeStatus.
            ensureHeaderCell(layerObjects[0]);
            headerCell.setText(ergonomicName.getShortName());
            ergonomicName.addStatusListener(status);
            status.addStatusListener(this);
        }

    }

    /**
     * Method onStudyDetached
     *
     * @param layerObject SingleLayerStudy
     */
    public final void onStudyDetached(SingleLayerStudy layerObject) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(layerObject != null);
        }

        if (!detached) {
            detached = true;

            // Removes and disposes every layer except the one that reported the detach. That layer
            // is left to its caller, and its slot in layerObjects keeps pointing to it.
            for (int i = 0; i < layerObjects.length; i++) {
                if (layerObjects[i] != layerObject) {
                    layerObjects[i].getLayer().removeLayerObject(layerObjects[i], false);
                    layerObjects[i].dispose();
                }
            }

            if (headerCell != null) {
                statusCellPlugin = null;
            }

            // Undoes the two registrations made in onLayerConnected.
            status.removeStatusListener(this);
            ergonomicName.removeStatusListener(status);
        }

    }

    /**
     * Method attachPlotColorListener
     *
     * @param plot Plot
     */
    final void attachPlotColorListener(Plot plot) {
        try {
            // Wraps the plot's "color" property. Any exception, for example a plot that is not an
            // EventSource, is swallowed, and the plot is then not tracked.
            LiveProperty plotColor = new LiveProperty((EventSource) plot, "color");
            plotProperties.put(plot, plotColor);

            plotColor.addListener(plotColorListener);
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Method detachPlotColorListener
     *
     * @param plot Plot
     */
    final void detachPlotColorListener(Plot plot) {
        try {
            LiveProperty prop;

            if ((prop = (LiveProperty) plotProperties.remove(plot)) != null) {
                prop.removeListener(plotColorListener);
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Method syncPlotColor
     */
    final void syncPlotColor() {
        try {
            Color c;
            LiveProperty prop;
            // The header color always comes from the first plot of layer 0, whichever plot fired
            // the change. If there is no plot, the resulting exception is swallowed and nothing
            // changes.
            Plot plot = (Plot) layerObjects[0].getPlots().nextElement();

            c = (Color) (prop = new LiveProperty((EventSource) plot, "color")).get();
            // Repaints only when the color really changes. The stored headerColor is also used
            // when the header cell is created later.
            if ((headerColor == null) || !headerColor.equals(c)) {
                headerColor = c;

                if (headerCell != null) {
                    headerCell.setForeground(headerColor);
                    headerCell.repaint2();
                }
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    // StatusListener methods
    /**
     * Method onStatusSet
     *
     * @param src    StatusSource
     * @param status int
     */
    public final void onStatusSet(StatusSource src, int status) {
        // Fed by the CompositeStatus. A null source stores the value in the study's own last
        // status slot.
        setStatus(status, null);
    }

    /**
     * Method onStatusCleared
     *
     * @param src    StatusSource
     * @param status int
     */
    public final void onStatusCleared(StatusSource src, int status) {

        // do nothing.
    }

    /**
     * Method onStatusChanged
     *
     * @param src        StatusSource
     * @param oldStatus  int
     * @param newStatus_ int
     */
    public final void onStatusChanged(StatusSource src, int oldStatus, int newStatus_) {
        setStatus(newStatus_, null);
    }

    /**
     * Method onErgonomicNameChanged
     *
     * @param src ErgonomicName
     */
    public void onErgonomicNameChanged(ErgonomicName src) {
        if (headerCell != null) {
            headerCell.setText(ergonomicName.getShortName());
        }
    }

    /**
     * Method getErgonomicName
     *
     * @return ErgonomicName
     */
    public ErgonomicName getErgonomicName() {
        // Hands out the placeholder's clone() result rather than the field, so callers do not hold
        // the instance that dispose nulls.
        return (ErgonomicName) ergonomicName.clone();
    }

    /**
     * Method onTimeZoneOffsetChanged
     *
     * @param newTimeZone TimeZoneOffset
     */
    public void onTimeZoneOffsetChanged(TimeZoneOffset newTimeZone) {

        // do nothing.
    }

    /**
     * Method getHeaderCells
     *
     * @return Enumeration
     */
    public Enumeration getHeaderCells() {
        return new SingleObjectEnumeration(headerCell);
    }

    /**
     * Method getHeaderCellText
     *
     * @return String
     */
    public String getHeaderCellText() {
        if (headerCell == null) {
            // Returns an empty string before the header cell exists.
            return new String();
        } else {
            return headerCell.getText();
        }
    }

    /**
     * Method setStatus
     *
     * @param status_ int
     * @param source  SingleLayerStudy, or null for the study itself
     */
    public void setStatus(int status_, SingleLayerStudy source) {
        // A null source means the study itself and uses the last slot. A layer not found in
        // layerObjects changes no slot, but the aggregate below is still recomputed.
        if (source == null) {
            layerStatuses[layerStatuses.length - 1] = status_;
        } else {
            for (int i = 0; i < layerObjects.length; i++) {
                if (layerObjects[i] == source) {
                    layerStatuses[i] = status_;
                }
            }
        }

        // status 2 outranks status 1, which outranks 0
        int status = 0;

        // Stops at the first 2. For example, slots {1,0,2} give 2 and slots {1,0,0} give 1. Values
        // other than 1 or 2 count as 0.
        for (int i = 0; i < layerStatuses.length; i++) {
            if (layerStatuses[i] == 2) {
                status = 2;

                break;
            } else if (layerStatuses[i] == 1) {
                status = 1;
            }
        }

        if (headerCell == null) {
            // Status can arrive before any layer has connected, so the header cell is created here
            // on demand.
            ensureHeaderCell(layerObjects[0]);
        }

        headerCell.setAnimationForState(status);
    }

    /**
     * Method getName
     *
     * @return String
     */
    public abstract String getName();

    /**
     * Method getDescription
     *
     * @return String
     */
    public String getDescription() {
        // Builds a lookup key from the lower-cased name. For example, a name "RSI" looks up
        // "comp.chart.study.rsi".
        return languageManager.getText("comp.chart.study." + getName().toLowerCase());
    }

    /**
     * Method toString
     *
     * @return String
     */
    @Override
    public final String toString() {
        String parameters = getParameters();
        StringBuilder str = new StringBuilder(getName());

        // Parentheses appear only for non-empty parameters. For example, "RSI" with "14" gives
        // "RSI(14)", and with no parameters gives "RSI".
        if (!CommonUtils.isEmpty((Object) parameters)) {
            str.append('(').append(parameters).append(')');
        }

        return str.toString();
    }

    /**
     * Method toFullString
     *
     * @return String
     */
    public final String toFullString() {
        String parameters = getParameters();
        String properties = getProperties();
        StringBuilder sb = new StringBuilder(getName());
        // Unlike toString, this always adds parentheses, and it puts a comma only when both parts
        // are non-null. For example, "14" and "red" give "RSI(14,red)", and two nulls give
        // "RSI()".
        sb.append('(');

        if (parameters != null) {
            sb.append(parameters);
        }

        if ((parameters != null) && (properties != null)) {
            sb.append(',');
        }

        if (properties != null) {
            sb.append(properties);
        }

        sb.append(')');

        return sb.toString();
    }

    /**
     * Method describeWithPlots
     *
     * @return String
     */
    public final String describeWithPlots() {
        String parameters = getParameters();
        String otherProperties = getNonColorProperties();
        StringBuilder sb;
        // Counts one per layer plus each layer's visual objects. For example, 2 layers with 1
        // visual object each give plots = 4.
        int plots = layerObjects.length;

        for (int j = 0; j < layerObjects.length; j++) {
            plots += layerObjects[j].getVisualObjects().length;
        }

        sb = new StringBuilder(getName());
        sb.append('(');

        if (parameters != null) {
            sb.append(parameters);
        }

        if ((parameters != null) && (otherProperties != null)) {
            sb.append(',');
        }

        if (otherProperties != null) {
            sb.append(otherProperties);
        }

        if ((otherProperties != null) && (plots > 0)) {
            sb.append(',');
        }

        // Writes plots - 1 commas. With plots = 4, parameters "14" and null other properties, the
        // result is "Name(14,,,)". With other properties "x", it is "Name(14,x,,,,)".
        for (int i = 0; i < plots - 1; i++) {
            sb.append(',');
        }

        sb.append(')');

        return sb.toString();
    }

    /**
     * Method getParameters
     *
     * @return String
     */
    public abstract String getParameters();

    /**
     * Method getNonColorProperties
     *
     * @return String
     */
    public abstract String getNonColorProperties();

    /**
     * Method getProperties
     *
     * @return String
     */
    public String getProperties() {
        MultiLayerStudy obj = this;
        String str = "";

        // Joins each layer's plot color string with commas, so two layers give "a,b". An empty
        // layer array gives "".
        for (int i = 0; i < obj.layerObjects.length; i++) {
            if (i != 0) {
                str += ',';
            }

            str += obj.layerObjects[i].getPlotColorsString();
        }

        return str;
    }

    /**
     * Method setProperties
     *
     * @param str String
     */
    public abstract void setProperties(String str);

    // Disposable interface
    public void dispose() {
        // Disposes every layer, then releases the name placeholder. Setting the placeholder to
        // null is what marks the study as disposed.
        for (int i = 0; i < layerObjects.length; i++) {
            layerObjects[i].dispose();
        }

        ergonomicName.removeErgonomicNameListener(this);
        ergonomicName.dispose();
        ergonomicName = null;
    }

    /**
     * Method isDisposed
     *
     * @return boolean
     */
    public final boolean isDisposed() {
        if (ergonomicName == null) {
            return true;
        }

        return false;
    }

    /**
     * Method finalize
     */
    @Override
    protected void finalize() {
        dispose();
    }

    /**
     * Method isConnectedToLayers
     *
     * @return boolean
     */
    protected final boolean isConnectedToLayers() {
        // Returns true only if every layer is connected, and it returns true for an empty array.
        for (int i = 0; i < layerObjects.length; i++) {
            if (!layerObjects[i].isConnectedToALayer()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Method ensureHeaderCell
     *
     * @param obj SingleLayerStudy
     */
    private final void ensureHeaderCell(SingleLayerStudy obj) {
        if (headerCell == null) {
            // The cell takes the current headerColor. The status plugin is bound to this cell's
            // panel and to the shared CompositeStatus.
            headerCell = new DownloadHeaderCell(headerColor);

            if (statusCellPlugin == null) {
                statusCellPlugin = new StatusCellPlugin(headerCell.getRealPanel(), status);
            }
        }

        // Registration with the layer group happens only when the given layer is connected. An
        // unconnected layer still gets the cell created, but it is not shown anywhere.
        if (obj.isConnectedToALayer()) {
            obj.getLayer().getLayerGroup().addStudyCell((HeaderCell) headerCell);
            headerCell.setLayerObject(obj);
        }
    }

    public void setInputProxy(ChartDataSourceProxy proxy) {
        inputProxy = proxy;
    }

    public ChartDataSourceProxy getInputProxy() {
        return inputProxy;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //class MyPlotColorListener
    ////////////////////////////////////////////////////////////////////////////////
    static final class MyPlotColorListener implements LivePropertyListener {
        private MultiLayerStudy study;

        //-------------------------------------------------------------------------
        MyPlotColorListener(MultiLayerStudy study) {
            this.study = study;
        }

        // LivePropertyListener interface
        //-------------------------------------------------------------------------
        public final void onPropertyChanged(LiveProperty src) {
            study.syncPlotColor();
        }
    }
}
