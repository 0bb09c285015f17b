/*
 * Growable list of ints backed by an int array that starts at eight slots and doubles when full;
 * only the first count slots are live. Values are unboxed on the way in and boxed on the way out,
 * so adding anything other than an Integer throws ClassCastException, and adding null throws
 * NullPointerException.
 */
package com.lanvofen.util;

import java.io.Serializable;
import java.util.AbstractList;

public final class SmallIntegerArray extends AbstractList implements Serializable, Cloneable
{
    /**
     * Data array.
     */
    private int[] data;
    /**
     * Count.
     */
    private int count;

    public SmallIntegerArray()
    {
        data = new int[8];
    }

    public final Integer get(int index)
    {
        checkIndex(index);
        return data[index];
    }

    private void checkIndex(int index)
    {
        if (index >= 0 && index < count)
        {
            return;
        }
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
    }

    public final int size()
    {
        return count;
    }

    /**
     * Doubling keeps appends amortised constant time, with capacities of 8, 16, 32 and so on.
     */
    private void grow()
    {
        int oldCapacity;
        int[] oldData;
        int[] newData = new int[(oldCapacity = (oldData = data).length) << 1];
        System.arraycopy(oldData, 0, newData, 0, oldCapacity);
        data = newData;
    }

    public final boolean appendValue(Integer n)
    {
        int integer = n.intValue();
        if (count == data.length)
        {
            grow();
        }
        data[count] = integer;
        count++;
        return true;
    }

    public final void clear()
    {
        count = 0; //the array is only replaced once it has grown large
        // Only arrays of 32 or more slots are replaced by a fresh 8-slot one; smaller arrays are
        // reused, and their old values lie beyond count.
        if (data.length >= 32)
        {
            data = new int[8];
        }
    }

    public final Object remove(int removeIndex)
    {
        int index = removeIndex;
        SmallIntegerArray tcCurrent;
        checkIndex(index);
        int tempValue = (tcCurrent = this).data[index];
        // Later elements shift one place to the left; the stale last slot is not cleared but lies
        // beyond count.
        for (int i = index; i < tcCurrent.count - 1; ++i)
        {
            tcCurrent.data[i] = tcCurrent.data[i + 1];
        }
        tcCurrent.count--;
        return tempValue;
    }

    public final void add(int i, Object element)
    {
        int value = ((Integer) element).intValue();
        int index = i;
        SmallIntegerArray tcCurrent;
        // index == count skips the range check so that inserting at the end appends.
        if (index != count)
        {
            checkIndex(index);
        }
        if ((tcCurrent = this).count == tcCurrent.data.length)
        {
            tcCurrent.grow();
        }
        for (int k = tcCurrent.count; k > index; --k)
        {
            tcCurrent.data[k] = tcCurrent.data[k - 1];
        }
        tcCurrent.data[index] = value;
        tcCurrent.count++;
    }

    public final Object set(int i, Object elmnt)
    {
        int value = ((Integer) elmnt).intValue();
        int index = i;
        SmallIntegerArray tcCurrent;
        checkIndex(index);
        int tempValue = (tcCurrent = this).data[index];
        tcCurrent.data[index] = value;
        return tempValue;
    }

    public final boolean add(Object element)
    {
        return appendValue((Integer) element);
    }
}
