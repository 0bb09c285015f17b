package com.lanvofen.jmaf.charts;

/**
 * An identifier used to identify the correct dataSource when proxying.
 */
public final class ChartDataSourceID {

    /** text of the source id */
    private String text;

    /**
     * Constructor
     * @param text setting the text of the dataSourceID.
     */
    public ChartDataSourceID(String text) {
        // The text is kept as given, so toString returns null if null was passed.
        this.text = text;
    }

    /**
     * Get the text of the source ID
     * @return id converted to a string.
     */
    @Override
    public final String toString() {
        return text;
    }
}
