package com.lanvofen.util;

import java.io.Serializable;
import java.util.AbstractList;

/**
 * ShortArray.
 * This is similar to SmallIntegerArray.
 * It stores its values in an array of shorts.
 */
public final class ShortArray extends AbstractList implements Serializable, Cloneable
{
    /**
     * Data array.
     */
    private short[] data;
    /**
     * Count.
     */
    private int count;

    /**
     * Starts with 64 slots. Elements must be Short: other types throw ClassCastException and null
     * throws NullPointerException when added or set.
     */
    public ShortArray()
    {
        data = new short[64];
    }

    /**
     * Gets the element at the given index.
     *
     * @param index index
     * @return Short value
     */
    public final Short get(int index)
    {
        checkIndex(index);
        return data[index];
    }

    /**
     * Checks the index and throws an exception if it is in error.
     *
     * @param index index
     * @throws IndexOutOfBoundsException if the index isn't valid
     */
    private void checkIndex(int index)
    {
        if (index >= 0 && index < count)
        {
            return;
        }
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
    }

    /**
     * Return the number of elements in the list.
     *
     * @return size
     */
    public final int size()
    {
        return count;
    }

    /**
     * Grows the size of the data array.
     */
    private void grow()
    {
        int oldCapacity;
        short[] oldData;
        // Doubling keeps appends amortized constant time, growing 64, 128, 256 slots.
        short[] newData = new short[(oldCapacity = (oldData = data).length) << 1];
        System.arraycopy(oldData, 0, newData, 0, oldCapacity);
        data = newData;
    }

    /**
     * Clears the data array.
     */
    public final void clear()
    {
        count = 0; //the array is only replaced once it has grown large
        // Below 1024 slots the existing array is reused, so repeated fill-and-clear cycles do not
        // reallocate.
        if (data.length >= 1024)
        {
            data = new short[64];
        }
    }

    /**
     * Removes an element.
     *
     * @param removeIndex removal index
     * @return the element that was removed
     */
    public final Object remove(int removeIndex)
    {
        int index = removeIndex;
        ShortArray shortArray;
        checkIndex(index);
        short tempValue = (shortArray = this).data[index];
        // Shifts the tail left by one. The old last slot keeps a stale value, which is unreachable
        // because count shrinks.
        for (int i = index; i < shortArray.count - 1; ++i)
        {
            shortArray.data[i] = shortArray.data[i + 1];
        }
        shortArray.count--;
        return tempValue;
    }

    /**
     * Adds the specified element at the specified index.
     *
     * @param i insert index
     * @param insertData number to insert
     */
    public final void add(int i, Object insertData)
    {
        int insertValue = ((Short) insertData).intValue();
        int index = i;
        ShortArray shortArray;
        if (index != count)
        {
            checkIndex(index);
        }
        if ((shortArray = this).count == shortArray.data.length)
        {
            shortArray.grow();
        }
        // Works backwards from the end so that no value is overwritten before it has been moved
        // one slot right.
        for (int k = shortArray.count; k > index; --k)
        {
            shortArray.data[k] = shortArray.data[k - 1];
        }
        shortArray.data[index] = (short) insertValue;
        shortArray.count++;
    }

    /**
     * Sets the element at the given index.
     *
     * @param i index
     * @param elmnt value to set in data array
     */
    public final Object set(int i, Object elmnt)
    {
        int value = ((Short) elmnt).intValue();
        int index = i;
        ShortArray shortArray;
        checkIndex(index);
        short tempValue = (shortArray = this).data[index];
        shortArray.data[index] = (short) value;
        return tempValue;
    }

    /**
     * Appends the element to the end of the data array after growing it if necessary.
     *
     * @param value value to append
     * @return boolean "true".
     */
    public final boolean add(Object value)
    {
        // The cast and unboxing run before anything is stored, so a bad element leaves the list
        // unchanged.
        int intval = ((Short) value).intValue();
        ShortArray shortArray;
        if ((shortArray = this).count == shortArray.data.length)
        {
            shortArray.grow();
        }
        shortArray.data[shortArray.count] = (short) intval;
        shortArray.count++;
        return true;
    }
}
