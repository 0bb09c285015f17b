package com.lanvofen.util;

import java.util.Comparator;

/**
 * A mutable row and column pair. Natural order is row then column. Changing row or column while
 * the instance sits in a hash-based collection breaks lookups, since the hash depends on both.
 */
public final class Position implements Comparable
{
    private int row;
    private int column;
    /**
     * This compares columns first and falls back to rows, so (5, 1) sorts before (0, 2).
     */
    public static final Comparator ROW_COLUMN_ORDER = new Comparator()
    {
        public final int compare(Object o, Object o1)
        {
            Position first = (Position) o;
            Position second = (Position) o1;
            Position posA;
            Position posB;
            int nowRes = 0;
            if ((posA = first) == (posB = second))
            {
                return nowRes;
            }
            if ((nowRes = posA.column - posB.column) == 0)
            {
                nowRes = posA.row - posB.row;
            }
            return nowRes;
        }
    };

    public Position()
    {
        row = 0;
        column = 0;
    }

    /**
     * Creates Position with the specified column and row.
     *
     * @param row row
     * @param column column
     */
    public Position(int row, int column)
    {
        this.row = row;
        this.column = column;
    }

    /**
     * Calculates hash code by multiplying row coordinate by 31 and adding column coordinate to the result.
     *
     * @return hash code
     */
    public final int hashCode()
    {
        // For (2, 3) this gives 65. Equal positions always share a hash, consistent with equals.
        return row * 31 + column;
    }

    /**
     * Two positions are equal when both their row and column are equal.
     *
     * @param obj the Object to check for equality
     * @return true if obj is equal to this
     */
    public final boolean equals(Object obj)
    {
        Position position;
        if (!(obj instanceof Position))
        {
            return false;
        }
        if (row == (position = (Position) obj).row && column == position.column)
        {
            return true;
        }
        return false;
    }

    public final int getRow()
    {
        return row;
    }

    public final void setRow(int rowParam)
    {
        row = rowParam;
    }

    public final int getColumn()
    {
        return column;
    }

    public final void setColumn(int currColumn)
    {
        column = currColumn;
    }

    public final String toString()
    {
        return this.getClass().getName() + "(" + row + ", " + column + ")";
    }

    public final int compareTo(Object o)
    {
        Position ltop = (Position) o;
        Position ltop1;
        int nowRes = 0;
        if ((ltop1 = this) == ltop)
        {
            return nowRes;
        }
        if ((nowRes = ltop1.row - ltop.row) == 0)
        {
            nowRes = ltop1.column - ltop.column;
        }
        return nowRes;
    }
}
