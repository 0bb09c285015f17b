package com.lanvofen.jmaf.charts.annotation;

/**
 * Marks an annotation that does not depend on the symbol's prices (such as cycle lines): it is not
 * saved with the symbol's annotations and stays on the layer when the chart changes symbol.
 */
public interface SymbolContextFreeAnnotation {
}
