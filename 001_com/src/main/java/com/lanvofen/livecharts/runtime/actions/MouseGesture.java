/*
 * Represents a mouse gesture as a sequence of eight compass directions. A gesture can be parsed
 * from saved direction names, or derived from a pointer path: the path is cut into direction
 * segments with lengths, segments shorter than minPartLength are dropped, and neighbouring
 * segments with the same direction are merged. equals and hashCode both depend only on the
 * direction sequence, so gestures work as keys in HotkeyTemplate's maps. getDirectionsText
 * produces the space-separated form that the text constructor reads back.
 */
package com.lanvofen.livecharts.runtime.actions;

import com.lanvofen.util.common.CommonUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

//------------------------------------------------------------------------
public final class MouseGesture
{
	enum GestureDirection
	{
		E,
		NE,
		N,
		NW,
		W,
		SW,
		S,
		SE
	}

	/**
	 * Shared by every instance. It is measured in the same units as the point coordinates, so path
	 * segments shorter than 50 are discarded.
	 */
	private static double					minPartLength = 50.0D;
	private GestureDirection[]				directions = new GestureDirection[0];

	//--------------------------------------------------------------------
	public MouseGesture(
		String	directionText)
	{
		List							list = new LinkedList();
		GestureDirection			prev = null;
		// Names must match the enum exactly, so "n" is ignored. Repeats are collapsed against the
		// last valid name: "N N E" gives N,E, and "N x N" gives only N, because the invalid "x"
		// leaves prev at N.
		String[]						items = CommonUtils.split(directionText, " ,;.:");
		for (int i = 0, n = items.length; i < n; ++i)
		{
			String					item = items[i];
			try
			{
				GestureDirection	dir = GestureDirection.valueOf(item);
				if (dir != null && prev != dir)
					list.add(dir);
				prev = dir;
			}
			catch (IllegalArgumentException ex)
			{
				// invalid directions, go on
			}
		}
		directions = (GestureDirection[]) list.toArray(
										new GestureDirection[list.size()]);
	}

	//--------------------------------------------------------------------
	final class GesturePartInfo
	{
		/**
		 * A path segment with its direction and the length accumulated while the pointer kept
		 * moving that way.
		 */
		GestureDirection	direction = GestureDirection.E;
		double				length = 0.0D;

		GesturePartInfo(
			GestureDirection	direction,
			double				length)
		{
			this.direction = direction;
			this.length = length;
		}
	};

	//--------------------------------------------------------------------
	public MouseGesture(
		Collection	points)
	{
		List					points2 = new ArrayList();
		Point					lastPoint = null;
		for (Iterator it = points.iterator(); it.hasNext(); )
		{
			Point	point = (Point) it.next();
			if (lastPoint != null)
			{
				// The angle runs from 0 to 2π, counter-clockwise from east as seen on screen;
				// since screen y grows downwards, a negative dy means upwards. For example, dx=10
				// and dy=-10 gives atan(1)=π/4, which is NE. dx=0 and dy=10 gives 2π-π/2=3π/2,
				// which is S.
				int	dx = point.x - lastPoint.x;
				int	dy = point.y - lastPoint.y;
				if (dx != 0 || dy != 0)
				{
					double				angle;
					if (dx == 0L)
						angle = Math.PI / 2L;
					else
						angle = Math.atan(Math.abs((double) dy / (double) dx));

					// screen y grows downwards: map the angle to the full circle
					if (dx >= 0)
					{
						if (dy >= 0)
							angle = (2L * Math.PI) - angle;
					}
					else
					{
						if (dy >= 0)
							angle = Math.PI + angle;
						else
							angle = Math.PI - angle;
					}

					// E is also the result above 15π/8. For example, dx=10 and dy=0 gives 2π-0=2π,
					// which matches no branch and stays E.
					GestureDirection	direction = GestureDirection.E;
					if (angle <= 1 * Math.PI / 8)
						direction = GestureDirection.E;
					else if (angle <= 3 * Math.PI / 8)
						direction = GestureDirection.NE;
					else if (angle <= 5 * Math.PI / 8)
						direction = GestureDirection.N;
					else if (angle <= 7 * Math.PI / 8)
						direction = GestureDirection.NW;
					else if (angle <= 9 * Math.PI / 8)
						direction = GestureDirection.W;
					else if (angle <= 11 * Math.PI / 8)
						direction = GestureDirection.SW;
					else if (angle <= 13 * Math.PI / 8)
						direction = GestureDirection.S;
					else if (angle <= 15 * Math.PI / 8)
						direction = GestureDirection.SE;

					double				partlength = Math.sqrt(dx * dx + dy * dy);
					int					npoints = points2.size();
					if (npoints > 0)
					{
						GesturePartInfo	lastPart = (GesturePartInfo) points2.get(npoints - 1);
						if (lastPart.direction == direction)
							// same direction, extend the last part
							lastPart.length += partlength;
						else
						{
							// new direction: drop the trailing parts that are too short
							while (points2.size() > 0)
							{
								lastPart = (GesturePartInfo) points2.get(points2.size() - 1);
								if (lastPart.length < minPartLength)
									points2.remove(points2.size() - 1);
								else
									break;
							}
							int				nparts = points2.size();
							if (nparts > 0 && ((GesturePartInfo) points2.get(nparts - 1)).direction == direction)
								((GesturePartInfo) points2.get(nparts - 1)).length += partlength;
							else
								points2.add(new GesturePartInfo(direction, partlength));
						}
					}
					else
						points2.add(new GesturePartInfo(direction, partlength));
				}
			}
			lastPoint = point;
		}
		// Short trailing segments are also dropped at the end. A path of total length 30 therefore
		// yields no directions and isValid is false.
		while (points2.size() > 0)
		{
			GesturePartInfo	lastPart = (GesturePartInfo) points2.get(points2.size() - 1);
			if (lastPart.length < minPartLength)
				points2.remove(points2.size() - 1);
			else
				break;
		}
		directions = new GestureDirection[points2.size()];
		int					i = 0;
		for (Iterator it = points2.iterator(); it.hasNext(); )
		{
			GesturePartInfo	pi = (GesturePartInfo) it.next();
			directions[i++] = pi.direction;
		}
	}

	//--------------------------------------------------------------------
	@Override
	public final boolean equals(
		Object	o)
	{
		// Two gestures are equal when they have the same directions in the same order; segment
		// lengths do not matter.
		if (o instanceof MouseGesture)
		{
			MouseGesture	other = (MouseGesture) o;
			if (directions.length == other.directions.length)
			{
				for (int i = 0; i < directions.length; ++i)
				{
					if (directions[i] != other.directions[i])
						return false;
				}
				return true;
			}
		}
		return false;
	}

	//--------------------------------------------------------------------
	public final String getDirectionsText()
	{
		StringBuffer	sb = new StringBuffer();
		for (int i = 0, n = directions.length; i < n; ++i)
		{
			GestureDirection direction = directions[i];
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(direction.toString());
		}
		return sb.toString();
	}

	//--------------------------------------------------------------------
	public final boolean isValid()
	{
		return (directions.length > 0);
	}

	//--------------------------------------------------------------------
	@Override
	public final String toString()
	{
		return getDirectionsText();
	}

	//--------------------------------------------------------------------
	@Override
	public final int hashCode()
	{
		// Built from the same direction sequence that equals compares, so equal gestures hash
		// alike.
		return getDirectionsText().hashCode();
	}
}
