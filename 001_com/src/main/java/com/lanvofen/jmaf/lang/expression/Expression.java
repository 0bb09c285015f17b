/*
 * Provides the interpreter function Expression(study, color), which recolors the plots of a
 * FunctionStudy and returns that same study. For each plot it searches the plot's properties for
 * the first one named "Color" that is a ColorProperty and sets it to the given color; plots
 * without such a property are left unchanged.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.property.ColorProperty;
import com.lanvofen.jmaf.property.Property;
import com.lanvofen.jmaf.property.PropertyUtil;
import com.lanvofen.util.Debug;

import java.awt.Color;
import java.util.Enumeration;

final class Expression implements Function {
    public final String getName() {
        return "Expression";
    }
    
    public final Class[] getArgumentTypes() {
        return new Class[]{FunctionStudy.class, Color.class};
    }
    
    /**
     * Neither argument is flagged for disposal; the study argument is itself the result.
     */
    public final boolean[] getDisposeFlags() {
        return new boolean[] {false, false};
    }
    
    public final Object invoke(Object[] args) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(args.length == 2);
            Debug.assertTrue(args[0] instanceof FunctionStudy);
            Debug.assertTrue(args[1] instanceof Color);
        }
        
        FunctionStudy layer = (FunctionStudy) args[0];
        
        Enumeration e = layer.getPlots();
        while(e.hasMoreElements()) {
            Plot plot = (Plot)(e.nextElement());
            // Find the plot's first "Color" property of type ColorProperty
            Property[] properties = PropertyUtil.getProperties(plot);
            Property colorProp = null;
            for (int i = 0; i < properties.length; i++) {
                // Both the name and the ColorProperty type must match, and the search stops at the
                // first property that does.
                if (properties[i].getName().equals("Color")
                        && ColorProperty.class.isAssignableFrom(properties[i].getClass())) {
                    colorProp = properties[i];
                    break;
                }
            }
            if(colorProp != null) {
                ((ColorProperty)colorProp).set((Color)args[1]);
            }
        }
        
        // The same object passed in is returned, now with its plots recolored.
        return layer;
    }
}
