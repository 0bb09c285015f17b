/*
 * Factory for one kind of annotation: getName is the key that saved annotations are matched by,
 * createAnnotation rebuilds an annotation from its saved string, and createTool gives a drawing
 * tool that passes control to the next tool when finished.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.tool.ChartTool;

/**
 * Makes the annotations of one kind, from their saved string, and the tool that draws them.
 */
public interface AnnotationFactory {
    /**
     * The name annotations of this kind are saved under.
     */
    public String getName();

    public String getDescription();

    /**
     * An annotation read from the saved string; null gives a new one with default properties.
     * Factories that only make tools return null.
     */
    public Annotation createAnnotation(String serializedObjectData);

    /**
     * The tool that draws a new annotation, handing over to next when done.
     */
    public ChartTool createTool(ChartTool next);

    /**
     * Same as createAnnotation.
     */
    public default Annotation create(String serializedObjectData) {
        // Only delegates, so implementations override createAnnotation.
        return createAnnotation(serializedObjectData);
    }
}
