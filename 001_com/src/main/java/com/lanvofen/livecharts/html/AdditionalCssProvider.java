package com.lanvofen.livecharts.html;

import javax.swing.text.html.StyleSheet;

/**
 * Implementations add fixed CSS rules to a style sheet that has already been parsed.
 */
public interface AdditionalCssProvider {

    /**
     * Adds additional (hardcoded) css to be added to parsed style sheet
     * @param styleSheet document style sheet
     */
    void addCss(StyleSheet styleSheet);

}
