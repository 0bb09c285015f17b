/*
 * Models a chart annotation that projects Fibonacci-style levels. Each of eight percentages scales
 * the start-to-end move and adds it to the third point, which gives one horizontal level line. Two
 * control lines mark the start and end values. No field stores whether a line is visible: a line
 * is visible when its LineVisualObject is in the annotation's visual-object set, so setters add or
 * remove objects. Each value setter returns early when nothing changes; otherwise it refreshes the
 * chart and fires a property change. Settings travel as one comma-separated string of 42 fields in
 * a fixed order, which getProperties and the panel write and ChartObjectPropertiesParser reads
 * back.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.util.Debug;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.SpinnerNumberModel;

/**
 * Implements PropertyEditorCollection by handing out a MyPropertyPanel bound to this instance. The
 * inherited startPoint, endPoint and thirdPoint give the three anchors that the data sources read
 * each time they compute.
 */
public final class FibonacciExtension extends ThreePointAnnotation implements PropertyEditorCollection {
/**
 * Types of the 42 serialized fields, in order. Indices 0-9 hold the control-line and display
 * settings. Then come eight level visibilities (10-17), eight percents (18-25), eight widths
 * (26-33) and eight colors (34-41). The hard-coded offsets in setProperties and
 * setPropertiesToInput depend on this layout and on there being exactly eight levels.
 */
static final Class[] propertyTypes2;
/**
 * Types for the theme string read by loadColorProperties: the two control-line colors, then the
 * eight level colors.
 */
private static final Class[] colorTypes;

static
{
    propertyTypes2 = (new Class[]
    {
        Boolean.class, Integer.class, Color.class, Boolean.class, Integer.class, Color.class, Boolean.class, Boolean.class, Boolean.class, Integer.class, 
        Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Double.class, Double.class, 
        Double.class, Double.class, Double.class, Double.class, Double.class, Double.class, Integer.class, Integer.class, Integer.class, Integer.class, 
        Integer.class, Integer.class, Integer.class, Integer.class, Color.class, Color.class, Color.class, Color.class, Color.class, Color.class, 
        Color.class, Color.class
    });
    colorTypes = (new Class[] {
        Color.class, Color.class, Color.class, Color.class, Color.class, Color.class, Color.class, Color.class, Color.class, Color.class
    });
}

public FibonacciExtension()
{
    // controlLineVisible starts true, so the first control line stays shown after deactivate until
    // the user turns it off.
    controlLineVisible = true;
    // Default levels in percent. Entries 6 and 7 fall between 0 and 100, so the array is not
    // sorted, and a line is identified by its index, not by its value.
    percents = (new double[] {
        0.0D, 38.199999999999999D, 50D, 61.799999999999997D, 100D, 161.80000000000001D, 33.299999999999997D, 66.599999999999994D
    });
    displayPercents = false;
    displayPrices = true;
    extendRetracementsForever = true;
    extendRetracementsFactor = 1;
    // lineObjects needs one slot per percent before initLineObjects fills it.
    lineObjects = new LineVisualObject[percents.length];
    initLineObjects(null);
    // Defaults are applied only here, after every line object exists. The copy constructor skips
    // this step, so a clone keeps the source's settings instead of the defaults.
    defaultProperties.applyDefaults(this);
}

public FibonacciExtension(FibonacciExtension extension)
{
    super(extension);
    controlLineVisible = true;
    percents = (new double[] {
        0.0D, 38.199999999999999D, 50D, 61.799999999999997D, 100D, 161.80000000000001D, 33.299999999999997D, 66.599999999999994D
    });
    displayPercents = false;
    displayPrices = true;
    extendRetracementsForever = true;
    extendRetracementsFactor = 1;
    lineObjects = new LineVisualObject[percents.length];
    // Percents go into the array just allocated above, so the clone and its source do not share
    // the percents array; percents.length entries are copied.
    System.arraycopy(extension.percents, 0, percents, 0, percents.length);
    displayPercents = extension.displayPercents;
    displayPrices = extension.displayPrices;
    extendRetracementsForever = extension.extendRetracementsForever;
    extendRetracementsFactor = extension.extendRetracementsFactor;
    // Given a source, initLineObjects copies each line object's style from it and adds only the
    // lines that are visible there.
    initLineObjects(extension);
}

public final void setDisplayPercents(boolean newDisplayPercents)
{
    if(displayPercents == newDisplayPercents)
    {
        return;
    } else
    {
        displayPercents = newDisplayPercents;
        refreshChart();
        // The old value is passed as the negation of the new one; this is correct because equal
        // values returned early. The refresh runs before listeners hear of the change.
        firePropertyChange("displayPercents", !displayPercents, displayPercents);
        return;
    }
}

public final boolean getDisplayPercents()
{
    return displayPercents;
}

public final void setDisplayPrices(boolean newDisplayPrices)
{
    if(displayPrices == newDisplayPrices)
    {
        return;
    } else
    {
        displayPrices = newDisplayPrices;
        refreshChart();
        firePropertyChange("displayPrices", !displayPrices, displayPrices);
        return;
    }
}

public final boolean getDisplayPrices()
{
    return displayPrices;
}

public final void setPercents(double newPercents[])
{
    // These checks run only when Debug.parametersChecked is set: there must be exactly eight
    // entries, each in [-1000, 1000). Whether or not the checks run, the arraycopy below reads
    // percents.length entries from newPercents, so the array needs at least eight.
    if(Debug.parametersChecked)
    {
        Debug.requireTrue(newPercents.length == percents.length);
        for(int k = 0; k < newPercents.length; k++)
        {
            double d = newPercents[k];
            Debug.requireTrue(-1000D <= d && d < 1000D);
        }

    }
    // Stops at the first entry that differs, since one change is enough to copy the whole array.
    // Values are compared with ==, so an element-wise identical array causes no refresh and no
    // event.
    boolean unchanged = true;
    for(int i = 0; i < newPercents.length; i++)
    {
        if(percents[i] == newPercents[i])
        {
            continue;
        }
        unchanged = false;
        break;
    }

    if(unchanged)
    {
        return;
    } else
    {
        // Values are copied into the existing array rather than replacing it. The data sources
        // read owner.percents on every computeData call, so the refresh picks up the new levels.
        System.arraycopy(newPercents, 0, percents, 0, percents.length);
        refreshChart();
        // The event carries null as the old value and the live percents array itself as the new
        // one.
        firePropertyChange("percents", null, percents);
        return;
    }
}

/**
 * Returns a copy, so changes to the returned array do not reach the levels; callers must go
 * through setPercents.
 */
public final double[] getPercents()
{
    double copy[] = new double[percents.length];
    System.arraycopy(percents, 0, copy, 0, percents.length);
    return copy;
}

/**
 * Sets a single level; i must be 0-7. The debug range here excludes -1000, while the array form
 * allows it.
 */
public final void setPercents(int i, double d)
{
    if(Debug.parametersChecked)
    {
        Debug.requireTrue(-1000D < d && d < 1000D);
    }
    if(d == percents[i])
    {
        return;
    } else
    {
        percents[i] = d;
        refreshChart();
        firePropertyChange("percents", null, percents);
        return;
    }
}

public final double getPercents(int i)
{
    return percents[i];
}

/**
 * For each index, the wanted visibility is compared with the line's current membership, so only
 * real differences add or remove objects. At most one event fires for the whole call, and it
 * carries the caller's array as its new value.
 */
public final void setLineVisibilities(boolean visibilities[])
{
    if(Debug.parametersChecked)
    {
        Debug.requireTrue(visibilities.length == lineObjects.length);
    }
    boolean changed = false;
    for(int i = 0; i < visibilities.length; i++)
    {
        boolean visible = visibilities[i];
        if(visible == containsVisualObject(lineObjects[i]))
        {
            continue;
        }
        if(visible)
        {
            addVisualObject(lineObjects[i]);
        } else
        {
            removeVisualObject(lineObjects[i]);
        }
        changed = true;
    }

    if(changed)
    {
        firePropertyChange("lineVisibilities", null, visibilities);
    }
}

/**
 * Visibilities are read back from set membership, so the result reflects lines added or removed by
 * any path, including initLineObjects.
 */
public final boolean[] getLineVisibilities()
{
    boolean visibilities[] = new boolean[lineObjects.length];
    for(int i = 0; i < visibilities.length; i++)
    {
        visibilities[i] = containsVisualObject(lineObjects[i]);
    }

    return visibilities;
}

/**
 * Fires its event with null as both the old and the new value, unlike the array form.
 */
public final void setLineVisibilities(int i, boolean visible)
{
    boolean current;
    if((current = containsVisualObject(lineObjects[i])) == visible)
    {
        return;
    }
    if(visible)
    {
        addVisualObject(lineObjects[i]);
    } else
    {
        removeVisualObject(lineObjects[i]);
    }
    firePropertyChange("lineVisibilities", null, null);
}

public final boolean getLineVisibilities(int i)
{
    return containsVisualObject(lineObjects[i]);
}

/**
 * The second control line has no backing flag; set membership alone is its visibility, and
 * activate and deactivate never touch it.
 */
public final void setControlLine2Visible(boolean visible)
{
   if(containsVisualObject(controlLine2)==visible){
      return;
   }

    if(visible){
        addVisualObject(controlLine2);
    }
    else{
        removeVisualObject(controlLine2);
    }
   firePropertyChange("controlLine2Visible", !visible, visible);
}


public final boolean getControlLine2Visible()
{
    return containsVisualObject(controlLine2);
}

/**
 * The user's choice for the first control line is kept in controlLineVisible, because activate and
 * deactivate add and remove the line regardless of that choice.
 */
public final void setControlLine1Visible(boolean visible)
{
    if(controlLineVisible == visible)
    {
        return;
    }
    if(visible)
    {
        if(!containsVisualObject(controlLine1))
        {
            addVisualObject(controlLine1);
        }
        controlLineVisible = true;
    } else
    {
        if(containsVisualObject(controlLine1))
        {
            removeVisualObject(controlLine1);
        }
        controlLineVisible = false;
    }
    // activate also runs after hiding, and it adds controlLine1 straight back. With the flag
    // false, the line then stays only until deactivate removes it. Example:
    // setControlLine1Visible(false) removes the line, activate re-adds it, and a later deactivate
    // removes it.
    activate();
    firePropertyChange("controlLine1Visible", !visible, visible);
}

/**
 * Shows the first control line whenever the annotation is activated, whatever controlLineVisible
 * holds.
 */
@Override
public final void activate()
{
    if(!containsVisualObject(controlLine1))
    {
        addVisualObject(controlLine1);
    }
}

// The first control line stays shown after deactivation only if the user asked for it.
@Override
public final void deactivate()
{
    if(containsVisualObject(controlLine1) && !getControlLineVisible())
    {
        removeVisualObject(controlLine1);
    }
}

/**
 * Returns the stored choice, not whether controlLine1 is drawn at the moment; getProperties and
 * the panel both read this value.
 */
public final boolean getControlLineVisible()
{
    return controlLineVisible;
}

public final void setExtendRetracementsForever(boolean forever)
{
    if(extendRetracementsForever == forever)
    {
        return;
    } else
    {
        extendRetracementsForever = forever;
        refreshChart();
        firePropertyChange("extendRetracementsForever", !forever, forever);
        return;
    }
}

public final boolean getExtendRetracementsForever()
{
    return extendRetracementsForever;
}

/**
 * computeData multiplies the start-to-end horizontal span by this factor to get each level line's
 * length. The old value is kept in j so the event can report it.
 */
public final void setExtendRetracementsFactor(int i)
{
    if(extendRetracementsFactor == i)
    {
        return;
    } else
    {
        int j = extendRetracementsFactor;
        extendRetracementsFactor = i;
        refreshChart();
        firePropertyChange("extendRetracementsFactor", j, i);
        return;
    }
}

public final int getExtendRetracementsFactor()
{
    return extendRetracementsFactor;
}

/**
 * Clones through the copy constructor, so the result gets its own percents array and its own line
 * objects.
 */
@Override
public final Object clone()
{
    return new FibonacciExtension(this);
}

/**
 * The same literal serves as the theme key in loadColorProperties.
 */
public final String getName()
{
    return "FibonacciExtension";
}

public final String getDescription()
{
    return languageManager.getString("comp.chart.tool.fibext");
}

/**
 * Writes the 42 fields in propertyTypes2 order: ten scalars, then the visibility, percent, width
 * and color of every level. Colors are formatted with ';' as their separator argument, which
 * leaves ',' to separate fields.
 */
public final String getProperties()
{
    StringBuilder sb = new StringBuilder();
    sb.append(getControlLineVisible()).append(',').append(controlLine1.getWidth()).append(',').append(StringToColor.formatColor(controlLine1.getColor(), ';')).append(',').append(getControlLine2Visible()).append(',').append(controlLine2.getWidth()).append(',').append(StringToColor.formatColor(controlLine2.getColor(), ';')).append(',').append(getDisplayPercents()).append(',').append(getDisplayPrices()).append(',').append(getExtendRetracementsForever()).append(',').append(getExtendRetracementsFactor());
    for(int i = 0; i < percents.length; i++)
    {
        sb.append(',').append(getLineVisibilities(i));
    }

    for(int j = 0; j < percents.length; j++)
    {
        sb.append(',').append(percents[j]);
    }

    for(int k = 0; k < percents.length; k++)
    {
        sb.append(',').append(lineObjects[k].getWidth());
    }

    for(int l = 0; l < percents.length; l++)
    {
        sb.append(',').append(StringToColor.formatColor(lineObjects[l].getColor(), ';'));
    }

    return sb.toString();
}

public final void setProperties(String s)
{
    // An empty string leaves every setting unchanged.
    if(CommonUtils.isEmpty(s))
    {
        return;
    }
    // The current state is gathered in the same 42-slot order and passed to the parser together
    // with the types and the string.
    Object values[] = new Object[propertyTypes2.length];
    int i = 0;
    values[i++] = getControlLineVisible();
    values[i++] = controlLine1.getWidth();
    values[i++] = controlLine1.getColor();
    values[i++] = getControlLine2Visible();
    values[i++] = controlLine2.getWidth();
    values[i++] = controlLine2.getColor();
    values[i++] = getDisplayPercents();
    values[i++] = getDisplayPrices();
    values[i++] = getExtendRetracementsForever();
    values[i++] = getExtendRetracementsFactor();
    for(int j = 0; j < percents.length; j++)
    {
        values[i++] = getLineVisibilities(j);
    }

    for(int k = 0; k < percents.length; k++)
    {
        values[i++] = percents[k];
    }

    for(int l = 0; l < percents.length; l++)
    {
        values[i++] = lineObjects[l].getWidth();
    }

    for(int i1 = 0; i1 < percents.length; i1++)
    {
        values[i++] = lineObjects[i1].getColor();
    }

    // Flags, visibilities and percents go through setters, so the chart refreshes and listeners
    // hear of the changes. Widths and colors are set directly on the line objects, and this method
    // triggers no refresh or event for them.
    Object parsed[] = ChartObjectPropertiesParser.parse(propertyTypes2, s, values);
    // The fixed indices follow propertyTypes2. The loops below add the offsets 10 and 18, and
    // later 26 and 34, each of which assumes eight levels.
    setControlLine1Visible(((Boolean)parsed[0]).booleanValue());
    controlLine1.setWidth(((Integer)parsed[1]).intValue());
    controlLine1.setColor((Color)parsed[2]);
    setControlLine2Visible(((Boolean)parsed[3]).booleanValue());
    controlLine2.setWidth(((Integer)parsed[4]).intValue());
    controlLine2.setColor((Color)parsed[5]);
    setDisplayPercents(((Boolean)parsed[6]).booleanValue());
    setDisplayPrices(((Boolean)parsed[7]).booleanValue());
    setExtendRetracementsForever(((Boolean)parsed[8]).booleanValue());
    setExtendRetracementsFactor(((Integer)parsed[9]).intValue());
    boolean visibilities[] = new boolean[percents.length];
    double percentValues[] = new double[percents.length];
    for(int j1 = 0; j1 < percents.length; j1++)
    {
        visibilities[j1] = ((Boolean)parsed[j1 + 10]).booleanValue();
        percentValues[j1] = ((Double)parsed[j1 + 18]).doubleValue();
    }

    // Visibilities are applied before percents, and each setter does nothing when its values
    // already match.
    setLineVisibilities(visibilities);
    setPercents(percentValues);
    for(int k1 = 0; k1 < percents.length; k1++)
    {
        lineObjects[k1].setWidth(((Integer)parsed[k1 + 26]).intValue());
        lineObjects[k1].setColor((Color)parsed[k1 + 34]);
    }

}

/**
 * Reads a theme string holding ten colors, the two control lines then the eight levels, and
 * applies them directly. If there is no theme string, every color stays as it is.
 */
public final void loadColorProperties()
{
    String s;
    if(CommonUtils.isEmpty(s = defaultProperties.getTheme("FibonacciExtension")))
    {
        return;
    }
    Object values[] = new Object[percents.length + 2];
    values[0] = controlLine1.getColor();
    values[1] = controlLine2.getColor();
    for(int i = 0; i < percents.length; i++)
    {
        values[i + 2] = lineObjects[i].getColor();
    }

    Object parsed[] = ChartObjectPropertiesParser.parse(colorTypes, s, values);
    controlLine1.setColor((Color)parsed[0]);
    controlLine2.setColor((Color)parsed[1]);
    for(int j = 0; j < percents.length; j++)
    {
        lineObjects[j].setColor((Color)parsed[j + 2]);
    }

}

/**
 * Builds both control lines and one line per level. Each line gets a data source that computes its
 * geometry from this annotation when drawn. With original null, every line is new and added. With
 * a source, each style is copied from the matching object there, and controlLine2 and the levels
 * are added only if they are visible in the source. controlLine1 is always added.
 */
private void initLineObjects(FibonacciExtension original)
{
    // Index 1 selects the start-value control line in MyControlLineVisualObjectDataSource; any
    // other index, here 2, selects the end-value line.
    LineVisualObjectDataSource lineVisualObjectDataSource12 = new MyControlLineVisualObjectDataSource(1);
    if(original != null)
    {
        controlLine1 = new LineVisualObject(this, lineVisualObjectDataSource12, original.controlLine1);
    } else
    {
        controlLine1 = new LineVisualObject(this, lineVisualObjectDataSource12);
    }
    addVisualObject(controlLine1);
    LineVisualObjectDataSource lineVisualObjectDataSource22 = new MyControlLineVisualObjectDataSource(2);
    if(original != null)
    {
        controlLine2 = new LineVisualObject(this, lineVisualObjectDataSource22, original.controlLine2);
    } else
    {
        controlLine2 = new LineVisualObject(this, lineVisualObjectDataSource22);
    }
    if(original == null || original.getControlLine2Visible())
    {
        addVisualObject(controlLine2);
    }
    for(int i = 0; i < percents.length; i++)
    {
        // Each level's source holds its index i, so it reads percents[i] at draw time.
        LineVisualObjectDataSource lineVisualObjectDataSource = new MyLineVisualObjectDataSource(i);
        if(original != null)
        {
            lineObjects[i] = new LineVisualObject(this, lineVisualObjectDataSource, original.lineObjects[i]);
        } else
        {
            lineObjects[i] = new LineVisualObject(this, lineVisualObjectDataSource);
        }
        if(original == null || original.getLineVisibilities(i))
        {
            addVisualObject(lineObjects[i]);
        }
    }

}

/**
 * Builds a new panel on every call, initialised from the current state.
 */
public final PropertyEditor getPropertyEditor()
{
    return new MyPropertyPanel(this);
}

/**
 * Level percentages of the start-to-end move, one per entry of lineObjects. The field is
 * package-private, so the inner data sources and the panel read it directly.
 */
double percents[];
boolean displayPercents;
boolean displayPrices;
private boolean extendRetracementsForever;
/**
 * Multiplier for the horizontal length of level lines; the panel's spinner limits it to 1-10.
 */
int extendRetracementsFactor;
/**
 * The user's choice for controlLine1, kept apart from set membership (see setControlLine1Visible).
 */
private boolean controlLineVisible;
/**
 * Runs parallel to percents: entry i draws the level for percents[i].
 */
LineVisualObject lineObjects[];
LineVisualObject controlLine1;
LineVisualObject controlLine2;


    /**
     * Computes one level line from the three anchors and percents[lineIndex]; owner is simply the
     * enclosing instance.
     */
    final class MyLineVisualObjectDataSource implements LineVisualObjectDataSource {
        private FibonacciExtension owner;
        private int lineIndex;

        public MyLineVisualObjectDataSource(int index) {
            owner = FibonacciExtension.this;
            lineIndex = index;
        }

        public final void computeData(XCoordinateMapper xCoordinateMapper, YCoordinateMapper yCoordinateMapper, BarWidthSupplier2 barWidthSupplier2, FormatDefinition formatDefinition, LineVisualObjectData lineVisualObjectData) {
            // If the third value is NaN, the output data is left as it is, so no level is computed
            // until the third anchor has a value.
            if (Double.isNaN(owner.thirdPoint.getValue())) {
                return;
            }
            double val1 = owner.startPoint.getValue();
            // Each anchor's x is dateToX plus half the width from barWidthFor. Level lines use
            // this raw width, while the control lines pass it through
            // BarWidthCalculator.getUsefulBarWidth.
            int x1 = xCoordinateMapper.dateToX(owner.startPoint.getDateTime()) + barWidthSupplier2.barWidthFor(owner.startPoint.getDateTime()) / 2;
            int y1 = yCoordinateMapper.valueToY(val1);

            double val2 = owner.endPoint.getValue();
            int x2 = xCoordinateMapper.dateToX(owner.endPoint.getDateTime()) + barWidthSupplier2.barWidthFor(owner.endPoint.getDateTime()) / 2;
            int y2 = yCoordinateMapper.valueToY(val2);

            double val3 = owner.thirdPoint.getValue();
            int x3 = xCoordinateMapper.dateToX(owner.thirdPoint.getDateTime()) + barWidthSupplier2.barWidthFor(owner.thirdPoint.getDateTime()) / 2;
            int y3 = yCoordinateMapper.valueToY(val3);
            double d = owner.percents[lineIndex];
            // The level's y is the third point's y plus d percent of the start-to-end pixel move,
            // truncated to an int. Example: y1=300, y2=200, y3=250, d=61.8 gives -100*61.8/100 =
            // -61.8, which becomes -61, so y4=189.
            int y4 = y3 + (int) (((y2 - y1) * d) / 100D);
            // The price label is projected the same way in value space. Example: val1=100,
            // val2=120, val3=110, d=50 give 110 + 20*50/100 = 120.
            String label1 = formatDefinition.format(val3 + ((val2 - val1) * d) / 100D);
            String label2 = Double.toString(d) + "%";
            String displayValue;
            // With both flags set, the label reads 'price  (percent%)'; with neither, it is null.
            if (owner.displayPrices && owner.displayPercents) {
                displayValue = label1 + "  (" + label2 + ")";
            } else if (owner.displayPrices) {
                displayValue = label1;
            } else if (owner.displayPercents) {
                displayValue = label2;
            } else {
                displayValue = null;
            }
            // If the third point lies right of the end point, the line starts at x2 and runs
            // right; otherwise it ends at x2 and runs left. Its length is |x2-x1+1| times
            // extendRetracementsFactor: x1=100, x2=160 and factor 2 give 61*2=122, so the line
            // spans 160 to 282. The forever flag goes in the second boolean slot for rightward
            // lines and in the first for leftward ones.
            if (x2 < x3) {
                lineVisualObjectData.setCoordinatesWithText(x2, y4, x2 + Math.abs((x2 - x1) + 1) * owner.extendRetracementsFactor, y4, false, owner.extendRetracementsForever, displayValue, null);
                return;
            } else {
                lineVisualObjectData.setCoordinatesWithText(x2 - Math.abs((x2 - x1) + 1) * owner.extendRetracementsFactor, y4, x2, y4, owner.extendRetracementsForever, false, displayValue, null);
                return;
            }
        }

        /**
         * Both min/max hooks defer to the owner's extendMinMax; the extra value argument is
         * ignored.
         */
        public final void findMinMax(MinMaxFinder minMaxFinder, DateTime lowerBound, DateTime upperBound) {
            owner.extendMinMax(minMaxFinder, lowerBound, upperBound);
        }

        public final void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime lowerBound, DateTime upperBound, double val) {
            owner.extendMinMax(minMaxFinder, lowerBound, upperBound);
        }

        /**
         * Always reports visible; lines are hidden only by removing them from the visual-object
         * set.
         */
        public final boolean isVisible(XCoordinateMapper xCoordinateMapper) {
            return true;
        }
    }

    /**
     * Draws one of the two horizontal control lines, which span the start and end x positions.
     */
    final class MyControlLineVisualObjectDataSource implements LineVisualObjectDataSource {
        private FibonacciExtension owner;
        private int lineIndex;

        public MyControlLineVisualObjectDataSource(int index) {
            owner = FibonacciExtension.this;
            lineIndex = index;
        }

        public final void computeData(XCoordinateMapper xCoordinateMapper, YCoordinateMapper yCoordinateMapper, BarWidthSupplier2 barWidthSupplier2, FormatDefinition formatDefinition, LineVisualObjectData lineVisualObjectData) {
            // Here the bar widths pass through BarWidthCalculator.getUsefulBarWidth before being
            // halved, unlike in the level lines.
            int x1 = xCoordinateMapper.dateToX(owner.startPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier2.barWidthFor(owner.startPoint.getDateTime())) / 2;
            int y1 = yCoordinateMapper.valueToY(owner.startPoint.getValue());
            int x2 = xCoordinateMapper.dateToX(owner.endPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier2.barWidthFor(owner.endPoint.getDateTime())) / 2;
            int y2 = yCoordinateMapper.valueToY(owner.endPoint.getValue());
            // With a NaN end value, the line collapses to a zero-length segment at the start
            // point.
            if (Double.isNaN(owner.endPoint.getValue())) {
                lineVisualObjectData.setCoordinates(x1, y1, x1, y1, false, false);
                return;
            } else if (lineIndex == 1) {
                lineVisualObjectData.setCoordinates(x1, y1, x2, y1, false, false);
                return;
            } else {
                lineVisualObjectData.setCoordinates(x1, y2, x2, y2, false, false);
                return;
            }
        }

        public final void findMinMax(MinMaxFinder minMaxFinder, DateTime lowerBound, DateTime upperBound) {
            owner.extendMinMax(minMaxFinder, lowerBound, upperBound);
        }

        public final void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime lowerBound, DateTime upperBound, double val) {
            owner.extendMinMax(minMaxFinder, lowerBound, upperBound);
        }

        public final boolean isVisible(XCoordinateMapper xCoordinateMapper) {
            return true;
        }
    }

    /**
     * Edits every setting through a grid with four cells per level, plus rows for the control
     * lines, the labels and the extension. It converts between its widgets and the 42-field
     * string.
     */
    static final class MyPropertyPanel extends ThreePointAnnotation.ThreePointAnnotationPropertyPanel
    {

        @Override
        public final void applyChanges()
        {
            super.applyChanges();
            boolean visibilities[] = new boolean[extension.percents.length];
            double percentValues[] = new double[extension.percents.length];
            for(int i = 0; i < extension.percents.length; i++)
            {
                visibilities[i] = lineCheckBoxes[i].isSelected();
                percentValues[i] = CommonUtils.toDouble(percentFields[i].getText(), extension.percents[i], true);
            }

            extension.setLineVisibilities(visibilities);
            extension.setPercents(percentValues);
            // Colors and widths are set directly on the line objects, with no refresh or event
            // from these calls.
            for(int j = 0; j < extension.lineObjects.length; j++)
            {
                extension.lineObjects[j].setColor(lineColorPickers[j].getColor());
                extension.lineObjects[j].setWidth(((Integer)lineWidthSpinners[j].getValue()).intValue());
            }

            extension.setControlLine1Visible(controlLine1Check.isSelected());
            extension.controlLine1.setColor(controlLine1Color.getColor());
            extension.controlLine1.setWidth(((Integer)controlLine1Width.getValue()).intValue());
            extension.setControlLine2Visible(controlLine2Check.isSelected());
            extension.controlLine2.setColor(controlLine2Color.getColor());
            extension.controlLine2.setWidth(((Integer)controlLine2Width.getValue()).intValue());
            extension.setDisplayPercents(displayPercentsCheck.isSelected());
            extension.setDisplayPrices(displayPricesCheck.isSelected());
            // Only the forever button is read here; the factor spinner's value is applied
            // whichever button is selected.
            extension.setExtendRetracementsForever(extendForeverButton.isSelected());
            extension.setExtendRetracementsFactor(((Integer)extendFactorSpinner.getValue()).intValue());
        }

        @Override
        protected final ChartObjectPropertiesPanel.InvalideInputDetails onAction()
        {
            for(int i = 0; i < extension.percents.length; i++)
            {
                double d;
                if((d = CommonUtils.toDouble(percentFields[i].getText(), -1000000D, true)) < -1000D || d > 1000D)
                {
                    return new ChartObjectPropertiesPanel.InvalideInputDetails(languageManager.getString("comp.chart.pd.invper"), percentFields[i]);
                }
            }

            return null;
        }

        @Override
        protected final String getPropertiesFromInput()
        {
            // Builds the same 42-field layout as getProperties, but from the widget state rather
            // than from the annotation.
            StringBuilder sb;
            (sb = new StringBuilder()).append(controlLine1Check.isSelected()).append(',').append(((Integer)controlLine1Width.getValue()).intValue()).append(',').append(StringToColor.formatColor(controlLine1Color.getColor(), ';')).append(',').append(controlLine2Check.isSelected()).append(',').append(((Integer)controlLine2Width.getValue()).intValue()).append(',').append(StringToColor.formatColor(controlLine2Color.getColor(), ';')).append(',').append(displayPercentsCheck.isSelected()).append(',').append(displayPricesCheck.isSelected()).append(',').append(extendForeverButton.isSelected()).append(',').append(((Integer)extendFactorSpinner.getValue()).intValue());
            for(int i = 0; i < extension.lineObjects.length; i++)
            {
                sb.append(',').append(lineCheckBoxes[i].isSelected());
            }

            for(int j = 0; j < extension.lineObjects.length; j++)
            {
                // Percent text is parsed again, with the current percent as the second argument,
                // so the string holds numbers rather than the raw field text.
                sb.append(',').append(CommonUtils.toDouble(percentFields[j].getText(), extension.percents[j], true));
            }

            for(int k = 0; k < extension.lineObjects.length; k++)
            {
                sb.append(',').append(((Integer)lineWidthSpinners[k].getValue()).intValue());
            }

            for(int l = 0; l < extension.lineObjects.length; l++)
            {
                sb.append(',').append(StringToColor.formatColor(lineColorPickers[l].getColor(), ';'));
            }

            return sb.toString();
        }

        @Override
        public final void setPropertiesToInput(String s)
        {
            if(CommonUtils.isEmpty(s))
            {
                return;
            }
            Object values[] = new Object[FibonacciExtension.propertyTypes2.length];
            int i = 0;
            values[i++] = controlLine1Check.isSelected();
            values[i++] = ((Integer)controlLine1Width.getValue()).intValue();
            values[i++] = controlLine1Color.getColor();
            values[i++] = controlLine2Check.isSelected();
            values[i++] = ((Integer)controlLine2Width.getValue()).intValue();
            values[i++] = controlLine2Color.getColor();
            values[i++] = displayPercentsCheck.isSelected();
            values[i++] = displayPricesCheck.isSelected();
            values[i++] = extendForeverButton.isSelected();
            values[i++] = ((Integer)extendFactorSpinner.getValue()).intValue();
            for(int j = 0; j < extension.percents.length; j++)
            {
                values[i++] = lineCheckBoxes[j].isSelected();
            }

            for(int k = 0; k < extension.percents.length; k++)
            {
                values[i++] = CommonUtils.toDouble(percentFields[k].getText(), extension.percents[k], true);
            }

            for(int l = 0; l < extension.percents.length; l++)
            {
                values[i++] = ((Integer)lineWidthSpinners[l].getValue()).intValue();
            }

            for(int i1 = 0; i1 < extension.percents.length; i1++)
            {
                values[i++] = lineColorPickers[i1].getColor();
            }

            // parseValues turns the string into 42 typed values in propertyTypes2 order. Spinner
            // values are set through their models, and percents are reformatted with
            // CommonUtils.formatDouble.
            Object parsed[] = ChartObjectPropertiesParser.parseValues(FibonacciExtension.propertyTypes2, s);
            controlLine1Check.setSelected(((Boolean)parsed[0]).booleanValue());
            controlLine1Width.getModel().setValue((Integer)parsed[1]);
            controlLine1Color.setColor((Color)parsed[2]);
            controlLine2Check.setSelected(((Boolean)parsed[3]).booleanValue());
            controlLine2Width.getModel().setValue((Integer)parsed[4]);
            controlLine2Color.setColor((Color)parsed[5]);
            displayPercentsCheck.setSelected(((Boolean)parsed[6]).booleanValue());
            displayPricesCheck.setSelected(((Boolean)parsed[7]).booleanValue());
            extendForeverButton.setSelected(((Boolean)parsed[8]).booleanValue());
            extendFactorSpinner.getModel().setValue((Integer)parsed[9]);
            // One loop fills all four columns of each level, using the offsets 10, 18, 26 and 34.
            for(int j1 = 0; j1 < extension.lineObjects.length; j1++)
            {
                lineCheckBoxes[j1].setSelected(((Boolean)parsed[j1 + 10]).booleanValue());
                percentFields[j1].setText(CommonUtils.formatDouble((Double)parsed[j1 + 18], true));
                lineWidthSpinners[j1].getModel().setValue((Integer)parsed[j1 + 26]);
                lineColorPickers[j1].setColor((Color)parsed[j1 + 34]);
            }

        }

        /**
         * Widget arrays with one entry per level, indexed like percents.
         */
        private LCCheckBox lineCheckBoxes[];
        private LCTextField percentFields[];
        private ColorPicker lineColorPickers[];
        private LCSpinner lineWidthSpinners[];
        private LCCheckBox controlLine1Check;
        private ColorPicker controlLine1Color;
        private LCSpinner controlLine1Width;
        private LCCheckBox controlLine2Check;
        private ColorPicker controlLine2Color;
        private LCSpinner controlLine2Width;
        private LCCheckBox displayPercentsCheck;
        private LCCheckBox displayPricesCheck;
        /**
         * Both extend buttons share one ButtonGroup, so selecting one clears the other.
         */
        private LCRadioButton extendForeverButton;
        private LCRadioButton extendFactorButton;
        private LCSpinner extendFactorSpinner;
        private FibonacciExtension extension;

    MyPropertyPanel(FibonacciExtension extension)
    {
        // The superclass is an inner class of ThreePointAnnotation, so this static nested class
        // must bind an enclosing instance through extension.super().
        extension.super();
        this.extension = extension;
        lineCheckBoxes = new LCCheckBox[extension.percents.length];
        percentFields = new LCTextField[extension.percents.length];
        lineColorPickers = new ColorPicker[extension.percents.length];
        lineWidthSpinners = new LCSpinner[extension.percents.length];
        for(int i = 0; i < extension.percents.length; i++)
        {
            lineCheckBoxes[i] = new LCCheckBox("", extension.getLineVisibilities(i));
            percentFields[i] = new LCTextField(CommonUtils.formatDouble(Double.valueOf(extension.percents[i]), true), 8);
            lineColorPickers[i] = new ColorPicker(extension.lineObjects[i].getColor());
            // SpinnerNumberModel throws IllegalArgumentException if its initial value falls
            // outside 1-10, so every width and the extension factor must already lie in that
            // range.
            lineWidthSpinners[i] = new LCSpinner(new SpinnerNumberModel(extension.lineObjects[i].getWidth(), 1, 10, 1));
        }

        controlLine1Check = new LCCheckBox(languageManager.getString("comp.chart.pd.dispcline"), extension.getControlLineVisible());
        controlLine1Color = new ColorPicker(extension.controlLine1.getColor());
        controlLine1Width = new LCSpinner(new SpinnerNumberModel(extension.controlLine1.getWidth(), 1, 10, 1));
        controlLine2Check = new LCCheckBox(languageManager.getString("comp.chart.pd.dispvline"), extension.getControlLine2Visible());
        controlLine2Color = new ColorPicker(extension.controlLine2.getColor());
        controlLine2Width = new LCSpinner(new SpinnerNumberModel(extension.controlLine2.getWidth(), 1, 10, 1));
        displayPercentsCheck = new LCCheckBox(languageManager.getString("comp.chart.pd.dispper"), extension.displayPercents);
        displayPricesCheck = new LCCheckBox(languageManager.getString("comp.chart.pd.dispprices"), extension.displayPrices);
        javax.swing.ButtonGroup buttongroup = new ButtonGroup();
        // The factor radio button starts selected exactly when forever is off.
        extendForeverButton = new LCRadioButton(languageManager.getWord("forever"), extension.getExtendRetracementsForever());
        extendFactorButton = new LCRadioButton("", !extension.getExtendRetracementsForever());
        buttongroup.add(extendForeverButton);
        buttongroup.add(extendFactorButton);
        extendFactorSpinner = new LCSpinner(new SpinnerNumberModel(extension.extendRetracementsFactor, 1, 10, 1));
        // One header row plus one row per level, four cells each. The percent cell is a nested
        // Component array that pairs the field with a '%' label.
        Object rows[][] = new Object[extension.percents.length + 1][4];
        rows[0] = (new Component[]
        {
            new LCLabel(languageManager.getWord("display")), new LCLabel(languageManager.getWord("percent")), new LCLabel(languageManager.getWord("color")), new LCLabel(languageManager.getWord("width"))
        });
        for(int j = 0; j < extension.percents.length; j++)
        {
            rows[j + 1] = (new Object[]
            {
                lineCheckBoxes[j], new Component[] {
                    percentFields[j], new LCLabel("%")
                }, lineColorPickers[j], lineWidthSpinners[j]
            });
        }

        // Each addRow key (lines, contlines, percent, extend) is reused by the grid or component
        // rows placed after it.
        addRow("lines", languageManager.getString("comp.chart.pd.lines"));
        addGrid("lines", rows, 0, 0, 1, 1, 0);
        addRow("contlines", languageManager.getString("comp.chart.pd.cline"));
        addComponentRowAligned("contlines", (new Component[] {
            controlLine1Check, new LCLabel("  " + languageManager.getWord("color") + ":"), controlLine1Color, new LCLabel("  " + languageManager.getWord("width") + ":"), controlLine1Width
        }), 0, 0, 1, 1, 0);
        addComponentRowAligned("contlines", (new Component[] {
            controlLine2Check, new LCLabel("  " + languageManager.getWord("color") + ":"), controlLine2Color, new LCLabel("  " + languageManager.getWord("width") + ":"), controlLine2Width
        }), 0, 1, 1, 1, 0);
        addRow("percent", languageManager.getString("comp.chart.pd.perandpri"));
        addComponentRowAligned("percent", (new Component[] {
            displayPercentsCheck
        }), 0, 0, 1, 1, 0);
        addComponentRowAligned("percent", (new Component[] {
            displayPricesCheck
        }), 0, 1, 1, 1, 0);
        addRow("extend", languageManager.getString("comp.chart.pd.extret"));
        addComponentRowAligned("extend", (new Component[] {
            extendForeverButton
        }), 0, 0, 1, 1, 0);
        addComponentRowAligned("extend", (new Component[] {
            extendFactorButton, extendFactorSpinner, new LCLabel("  " + languageManager.getString("comp.chart.pd.ttcll"))
        }), 0, 1, 1, 1, 0);
    }
    }
}
