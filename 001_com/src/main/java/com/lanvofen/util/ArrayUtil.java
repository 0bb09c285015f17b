/*
 * Static array searches by identity or by equals, plus an abstract base that holds a Component and
 * a GenericTool owner, with subclasses supplying refresh.
 */
package com.lanvofen.util;

import com.lanvofen.jmaf.charts.tool.GenericTool;
import com.lanvofen.util.awt.ChameleonPanel;

import java.awt.Component;

public abstract class ArrayUtil
{
	/**
	 * Compares with ==, so an equal but distinct object is not found. Returns -1 when the element
	 * is absent or the array is empty.
	 */
	public static final int indexOfIdentical (Object[] list, Object elem)
	{
		for (int i = 0; i < list.length; i++)
		{
			if (list[i] == elem)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * A null target matches the first null slot. Otherwise target.equals is called, so null
	 * elements never throw.
	 */
	public static final int indexOfEqual (Object[] list, Object target)
	{
		for (int i = 0; i < list.length; i++)
		{
			if (target == null)
			{
				if (list[i] == null)
				{
					return i;
				}
			}
			else
			{
				if (target.equals (list[i]))
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Checks identity element by element, in order. Arrays of equal length whose objects are equal
	 * but distinct still return false.
	 */
	public static final boolean sameElements (Object[] list0, Object[] list1)
	{
		if (list0.length != list1.length)
		{
			return false;
		}

		for (int i = 0; i < list0.length; i++)
		{
			if (list0[i] != list1[i])
			{
				return false;
			}
		}
		return true;
	}

	public static final boolean containsElement (Object[] list, Object target)
	{
		if (indexOfIdentical (list, target) == -1)
		{
			return false;
		}
		return true;
	}

	public static final boolean contains (Object[] list, Object target)
	{
		return indexOfEqual (list, target) != -1;
	}

	public ArrayUtil()
	{
	}

	/**
	 * Delegates to the Component constructor, passing the panel's real panel.
	 */
	public ArrayUtil (ChameleonPanel panel)
	{
		this (panel.getRealPanel());
	}

	public ArrayUtil (Component comp)
	{
		component = comp;
	}

	public abstract void refresh();

	public GenericTool getOwner()
	{
		return owner;
	}

	public Component getComponent()
	{
		return component;
	}

	public void setOwner (GenericTool owner)
	{
		this.owner = owner;
	}

	public Component component;
	public GenericTool owner;
}
