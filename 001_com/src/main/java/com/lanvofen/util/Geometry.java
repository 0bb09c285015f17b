/*
 * Tests whether a pixel point is close to a drawn line or arc. It finds the nearest point on the
 * shape and compares the squared distance with the squared tolerance, which avoids square roots.
 * isNearArc splits the arc into short chords and runs isNearLine on each one with both ends
 * clamped.
 */
package com.lanvofen.util;

/**
 * Hit tests in pixel coordinates: is a point within a tolerance of a line or an arc.
 */
public final class Geometry
{
	private Geometry()
	{
	}

	/**
	 * True when (x, y) lies within tolerance pixels of the line through (x1, y1) and (x2, y2).
	 * The line ends at a point unless the matching extend flag continues it past that point
	 * (extend1 past point 1, extend2 past point 2); with both flags off it is the segment.
	 */
	public static boolean isNearLine(int x, int y, int x1, int y1, int x2, int y2,
			boolean extend1, boolean extend2, int tolerance)
	{
		double dx = x2 - x1;
		double dy = y2 - y1;
		double lengthSquared = dx * dx + dy * dy;
		// Position of the foot of the perpendicular along the line: 0 at point 1, 1 at point 2.
		double t = lengthSquared == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / lengthSquared;
		// A zero-length line gets t = 0, so the test becomes the distance to point 1. Example:
		// line (0,0)-(10,0), point (15,3), no extend. t = 1.5 is clamped to 1, giving nearest
		// point (10,0) and squared distance 25 + 9 = 34. That is near for tolerance 6 (36) but not
		// for 5 (25).
		if (t < 0 && !extend1)
		{
			t = 0;
		}
		else if (t > 1 && !extend2)
		{
			t = 1;
		}
		double nearestX = x1 + t * dx;
		double nearestY = y1 + t * dy;
		double distanceX = x - nearestX;
		double distanceY = y - nearestY;
		// The tolerance is widened to double before squaring, so a large tolerance cannot overflow
		// int.
		return distanceX * distanceX + distanceY * distanceY <= (double) tolerance * tolerance;
	}

	public static boolean isNearSegment(int x, int y, int x1, int y1, int x2, int y2,
			boolean extend1, boolean extend2, int tolerance)
	{
		return isNearLine(x, y, x1, y1, x2, y2, extend1, extend2, tolerance);
	}

	public static boolean isPointNearLine(int x, int y, int x1, int y1, int x2, int y2,
			boolean extend1, boolean extend2, int tolerance)
	{
		return isNearLine(x, y, x1, y1, x2, y2, extend1, extend2, tolerance);
	}

	/**
	 * True when (x, y) lies within tolerance pixels of the arc that Graphics.drawArc draws with the
	 * same arguments: the part of the ellipse in the bounding box (arcX, arcY, width, height) from
	 * startAngle over arcAngle degrees, 0 at three o'clock and positive counter-clockwise. The arc is
	 * followed in steps of one degree.
	 */
	public static boolean isNearArc(int x, int y, int arcX, int arcY, int width, int height,
			int startAngle, int arcAngle, int tolerance)
	{
		double centerX = arcX + width / 2.0;
		double centerY = arcY + height / 2.0;
		double radiusX = width / 2.0;
		double radiusY = height / 2.0;
		// There is one chord per degree of sweep, and at least one. A zero arcAngle therefore
		// checks a single zero-length chord at the start point, and a negative arcAngle sweeps
		// clockwise.
		int steps = Math.max(1, Math.abs(arcAngle));
		int previousX = 0;
		int previousY = 0;
		for (int i = 0; i <= steps; i++)
		{
			double angle = Math.toRadians(startAngle + (double) arcAngle * i / steps);
			int pointX = (int) Math.round(centerX + radiusX * Math.cos(angle));
			// Screen y grows downward, so the sine is subtracted to make positive angles turn
			// counter-clockwise on screen; points are rounded to whole pixels before chords are
			// tested.
			int pointY = (int) Math.round(centerY - radiusY * Math.sin(angle));
			if (i > 0 && isNearLine(x, y, previousX, previousY, pointX, pointY, false, false, tolerance))
			{
				return true;
			}
			previousX = pointX;
			previousY = pointY;
		}
		return false;
	}
}
