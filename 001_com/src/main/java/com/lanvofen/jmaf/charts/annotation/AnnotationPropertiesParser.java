/*
 * Tokenizing parser for saved annotation input. parseToken strips an optional pane index and
 * aggregation prefix from each raw entry and wraps the remainder, the pane index and the
 * aggregation in an AnnotationToken. The accessors read the current token and return null, or pane
 * 0, when there is none.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;

/**
 * Used to parse annotation input.
 */
public final class AnnotationPropertiesParser extends ChartObjectPropertiesParser {
    private static String openMarker = "[";
    private static String closeMarker = "]";
    private static String separator = ",";

    public AnnotationPropertiesParser(final String input) {
        super(input, true);
    }

    /**
     * @return annotation name (not necessary token in current input)
     */
    public final String getAnnotationName() {
        final AnnotationToken tok = (AnnotationToken) getCurrentToken();
        return (tok == null) ? null : tok.getName();
    }

    /**
     * Same as hasMore: moves to the next annotation.
     */
    public final boolean nextAnnotation() {
        return hasMore();
    }

    public final String getParameters() {
        final AnnotationToken tok = (AnnotationToken) getCurrentToken();
        return (tok == null) ? null : tok.getParameters();
    }

    public final int getPaneIndex() {
        final AnnotationToken tok = (AnnotationToken) getCurrentToken();
        // Pane 0 is the default both without a current token and without a bracket prefix.
        return (tok == null) ? 0 : tok.getPaneIndex();
    }

    public final String getAggregation() {
        final AnnotationToken tok = (AnnotationToken) getCurrentToken();
        return (tok == null) ? null : tok.getAggregation();
    }

    @Override
    protected final Object parseToken(final String rawInput, final String token) {
        String annotationInfo = rawInput;
        String annotationName = token;
        int paneIndex = 0;
        String aggregation = null;

        // Three forms: no "[" leaves the input whole with pane 0; "[2]rest" gives pane 2 and
        // "rest"; "[1,X]rest" gives pane 1, aggregation "X" and "rest".
        int openTokenIndex = annotationInfo.indexOf(openMarker);
        if (openTokenIndex != -1) {
            final String pane;
            int closeTokenIndex = annotationInfo.indexOf(closeMarker);
            if (closeTokenIndex == -1) {
                // no close marker: a single-digit pane index follows the open marker
                pane = annotationInfo.substring(openTokenIndex + 1, openTokenIndex + 2);
                paneIndex = Integer.parseInt(pane);
                annotationInfo = annotationInfo.substring(openTokenIndex + 3);
            } else {
                // pane index and aggregation (optional) in brackets
                pane = annotationInfo.substring(openTokenIndex + 1, closeTokenIndex);

                int separatorTokenIndex = pane.indexOf(separator);
                if (separatorTokenIndex != -1) {
                    // Integer.parseInt throws NumberFormatException if the text before the
                    // separator is not an integer.
                    paneIndex = Integer.parseInt(pane.substring(0, separatorTokenIndex));
                    aggregation = pane.substring(separatorTokenIndex + 1);
                } else {
                    paneIndex = Integer.parseInt(pane);
                }
                annotationInfo = annotationInfo.substring(closeTokenIndex + 1);
            }
        }

        return new AnnotationToken(paneIndex, annotationInfo, annotationName, aggregation);
    }
}
