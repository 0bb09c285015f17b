/*
 * Extends java.util.Vector with alias methods that each forward to one Vector call, so bounds
 * checks, exceptions and synchronization are those of the Vector method behind them. A few members
 * do more than forward. addUnique checks before appending, and pop reads and then removes the last
 * element. insertElementsAt and removeElementsAt work on runs of indexes. Being a raw Vector, it
 * holds and returns every element as Object.
 */
package com.lanvofen.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The growable list used throughout the code for listener lists, bars and queues. It is a
 * java.util.Vector, so every Vector method works; the other names below are the forms the callers
 * use for the same operations.
 */
public class FastVector extends Vector
{
	public FastVector()
	{
		super();
	}

	public FastVector(int initialCapacity)
	{
		super(initialCapacity);
	}

	/** A copy holding the same elements in the same order. */
	public FastVector(Collection c)
	{
		super(c);
	}

	// ---- size

	public final int count()
	{
		return size();
	}

	public final int getCount()
	{
		return size();
	}

	public final int itemCount()
	{
		return size();
	}

	// ---- read by index

	public final Object itemAt(int index)
	{
		return elementAt(index);
	}

	public final Object getItem(int index)
	{
		return elementAt(index);
	}

	public final Object valueAt(int index)
	{
		return elementAt(index);
	}

	public final int positionOf(Object o)
	{
		return indexOf(o);
	}

	// ---- append

	public final void append(Object o)
	{
		addElement(o);
	}

	public final void appendItem(Object o)
	{
		addElement(o);
	}

	public final void addItem(Object o)
	{
		addElement(o);
	}

	public final void appendElement(Object o)
	{
		addElement(o);
	}

	public final void addValue(Object o)
	{
		addElement(o);
	}

	/** Appends o unless the list already holds an equal element. */
	public final void addUnique(Object o)
	{
		// Uses equals through contains, so a null o is appended only when no null is already held.
		if (!contains(o))
		{
			addElement(o);
		}
	}

	// ---- membership

	public final boolean includes(Object o)
	{
		return contains(o);
	}

	public final boolean containsItem(Object o)
	{
		return contains(o);
	}

	public final boolean containsElement(Object o)
	{
		return contains(o);
	}

	public final boolean containsValue(Object o)
	{
		return contains(o);
	}

	public final boolean hasElement(Object o)
	{
		return contains(o);
	}

	public final boolean hasItem(Object o)
	{
		return contains(o);
	}

	// ---- remove

	/** Removes the first element equal to o; false when there is none. */
	public final boolean removeItem(Object o)
	{
		return removeElement(o);
	}

	public final boolean delete(Object o)
	{
		return removeElement(o);
	}

	public final boolean deleteItem(Object o)
	{
		return removeElement(o);
	}

	public final boolean deleteElement(Object o)
	{
		return removeElement(o);
	}

	public final void removeAt(int index)
	{
		// Later elements move down one place; an index outside 0..size()-1 throws
		// ArrayIndexOutOfBoundsException.
		removeElementAt(index);
	}

	public final void removeItemAt(int index)
	{
		removeElementAt(index);
	}

	public final void deleteAt(int index)
	{
		removeElementAt(index);
	}

	/** Removes count elements starting at index; the later elements move down. */
	public final void removeElementsAt(int index, int count)
	{
		// removeRange takes an exclusive end, so index 2 with count 3 removes indexes 2, 3 and 4,
		// and a count of 0 removes nothing.
		removeRange(index, index + count);
	}

	public final void clearItems()
	{
		removeAllElements();
	}

	// ---- insert and replace

	public final void insertItemAt(Object o, int index)
	{
		insertElementAt(o, index);
	}

	public final void insertAt(Object o, int index)
	{
		insertElementAt(o, index);
	}

	public final void insert(Object o, int index)
	{
		insertElementAt(o, index);
	}

	/** Inserts all elements of the array at index, in array order. */
	public final void insertElementsAt(Object[] elements, int index)
	{
		for (int i = 0; i < elements.length; i++)
		{
			// Each element goes one place after the previous one, so inserting {a, b} at 1 into
			// [x, y] gives [x, a, b, y]. An index past size throws on the first insert, before
			// anything has changed.
			insertElementAt(elements[i], index + i);
		}
	}

	public final void setItem(Object o, int index)
	{
		setElementAt(o, index);
	}

	public final void setItemAt(Object o, int index)
	{
		setElementAt(o, index);
	}

	// ---- stack

	public final void push(Object o)
	{
		// Appends at the end, so pop returns the most recently pushed element.
		addElement(o);
	}

	/** Removes and returns the last element. */
	public final Object pop()
	{
		// lastElement throws NoSuchElementException on an empty list before anything is removed,
		// so pop on an empty stack leaves the list unchanged.
		Object last = lastElement();
		removeElementAt(size() - 1);
		return last;
	}

	// ---- copy out

	public final Enumeration enumerate()
	{
		return elements();
	}

	public final Object[] toObjectArray()
	{
		return toArray();
	}

	public final void copyTo(Object[] array)
	{
		// The array must hold at least size() elements, or copyInto throws; slots past size() keep
		// what they held.
		copyInto(array);
	}
}
