/*
 * Contract for one portfolio entry with an id. Fields are read raw or with price, volume and
 * working adjustments as Object, int or double, and are written or cleared one at a time.
 * Collapsed positions are held in a list alongside a collapsing number.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.util.struct.LCSessionProperties;

import java.util.List;

public interface IPortfolioPosition {
    String getId();

    void setId(String id);

    Object readField(ActiveField af);

    Object readFieldAdjusted(ActiveField af, double priceAdjustment, double volumeAdjustment, double workingAdjustment);

    int readIntField(ActiveField af);

    int readIntFieldAdjusted(ActiveField af, double priceAdjustment, double volumeAdjustment, double workingAdjustment);

    double readDoubleField(ActiveField af);

    double readDoubleFieldAdjusted(ActiveField af, double priceAdjustment, double volumeAdjustment, double workingAdjustment);

    void writeField(ActiveField af, Object value);

    void clearField(ActiveField field);

    LCSessionProperties getSessionProperties();

    List getCollapsedPositions();

    void setCollapsedPositions(List collapsedPositions);

    int getNumberOfCollapsedSymbols();

    void setCollapsingNumber(int number);

    int getCollapsingNumber();

    /**
     * Declared to return IPortfolioPosition, so callers need no cast.
     */
    IPortfolioPosition clone();
}
