/*
 * Holds a mutable row and column pair that compares and hashes by value, so two instances with the
 * same numbers stand for the same cell as map keys or set members.
 */
package com.lanvofen.util.common;

/******************************************************************************
* TableCoords.java
*<BR><font color=#3D4184><B>Description:</B></font>
*   The TableCoords class is used to hold the coordinates of a cell within
* a table.
*
* -----------------------------------------------------------------------------
*/
public final class TableCoords {
    /**
     * Both fields are public and mutable; changing them on an instance already stored in a
     * hash-based collection changes its hash code, and the collection can no longer find it.
     */
    public int row = 0;
    public int column = 0;

   /* -------------------------------------------------------------------------
   * Constructs a table coordinates object.
   */
    public TableCoords() {
    }

   /* -------------------------------------------------------------------------
   * Constructs a table coordinates object.
   *
   * @param rowParam The row of the cell.
   * @param columnParam The column of the cell.
   */
    public TableCoords(int rowParam, int columnParam) {
        this.row = rowParam;
        this.column = columnParam;
    }

   /* -------------------------------------------------------------------------
   * Determines whether another object is equal to this instance.
   *
   * @param other An object to compare for equality with this instance.
   *
   * @return true if the specified object is equal to this instance;
   *          otherwise, false.
   */
    public final boolean equals(Object other) {
        // The class is final, so instanceof admits only TableCoords itself and equality stays
        // symmetric; instanceof already returns false for null.
        if ((other == null) || !(other instanceof TableCoords)) {
            return false;
        } else {
            TableCoords otherCoords = (TableCoords) other;

            if ((this.row == otherCoords.row) && (this.column == otherCoords.column)) {
                return true;
            } else {
                return false;
            }
        }
    }

   /* -------------------------------------------------------------------------
   * Returns a hash code value for the object.
   *
   * @return A hash code value for the object.
   */
    public final int hashCode() {
        // Equal coordinates give equal hashes; (1, 2) gives 31 + 2 = 33, and an unequal cell such
        // as (0, 33) can share that value, which equals then tells apart.
        return (31 * row) + column;
    }

   /* -------------------------------------------------------------------------
   * Returns a string representation of the object.
   *
   * @return A string representation of the object.
   */
    public final String toString() {
        StringBuffer originalString = new StringBuffer();

        // Produces text such as com.lanvofen.util.common.TableCoords[row=1,column=2].
        originalString.append(getClass().getName());
        originalString.append("[");
        originalString.append("row=");
        originalString.append(row);
        originalString.append(",column=");
        originalString.append(column);
        originalString.append("]");

        return originalString.toString();
    }
}
