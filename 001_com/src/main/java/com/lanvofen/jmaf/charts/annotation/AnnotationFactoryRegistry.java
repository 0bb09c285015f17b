/*
 * Registry of annotation factories. register appends each name to an ordered list and maps the
 * name to its factory for lookup, and subclasses supply the selection factory.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AnnotationFactoryRegistry {
    public List annotationNames = new ArrayList();
    /**
     * The same list as annotationNames.
     */
    public final List names = annotationNames;
    private HashMap factoriesByName = new HashMap();

    public String[] getAllAnnotations() {
        return (String[]) annotationNames.toArray(new String[0]);
    }

    public final void register(AnnotationFactory factory) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(factory != null && factory.getName() != null);
        }
        if (factory != null) {
            // Registering a name twice adds it to the list twice, while the map keeps only the
            // later factory.
            annotationNames.add(factory.getName());
            factoriesByName.put(factory.getName(), factory);
        }
    }

    public final AnnotationFactory getFactory(final String name) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(name != null);
        }
        // Returns null for a name that was never registered.
        return (AnnotationFactory) factoriesByName.get(name);
    }

    public abstract AnnotationFactory getSelectionFactory();
}
