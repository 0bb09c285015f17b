/*
 * Supplies a background color for a given integer offset.
 */
package com.lanvofen.livecharts.newquotes;

import java.awt.Color;

public interface CellColorProvider {
    Color getBackground(int inOffset);
}
