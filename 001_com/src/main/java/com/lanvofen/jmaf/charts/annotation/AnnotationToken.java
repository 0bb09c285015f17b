/*
 * Immutable value holding the four parts of one parsed saved annotation. The constructor takes
 * them in the order pane index, parameters, name, aggregation, which differs from their order in
 * the bracketed text. Callers must therefore match arguments by position, not by their place in
 * the string.
 */
package com.lanvofen.jmaf.charts.annotation;

/**
 * One annotation of a saved annotation list "[pane,aggregation]name(parameters)": the pane index
 * (0 when not given), the parameters, the name and the aggregation label (null when not given).
 */
public final class AnnotationToken {
    private final int paneIndex;
    private final String parameters;
    private final String name;
    private final String aggregation;

    public AnnotationToken(final int paneIndex, final String parameters, final String name, final String aggregation) {
        this.paneIndex = paneIndex;
        this.parameters = parameters;
        this.name = name;
        this.aggregation = aggregation;
    }

    public final int getPaneIndex() {
        return paneIndex;
    }

    public final String getParameters() {
        return parameters;
    }

    public final String getName() {
        return name;
    }

    public final String getAggregation() {
        return aggregation;
    }
}
