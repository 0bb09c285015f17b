package com.lanvofen.jmaf.charts.annotation;

/**
 * Marks an annotation that does not depend on the symbol's prices, so it is kept when the chart
 * changes symbol.
 */
public interface SymbolContextFreeAnnotation {
}
