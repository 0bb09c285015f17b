/*
 * Each test drives one utility on small, known inputs. The only shared code is IntFinder and find,
 * which adapt FindSmallerOrEqual to a sorted int array. Two tests touch process-wide state: the
 * timer test waits with sleep and the event queue, and the temp-folder test swaps java.io.tmpdir
 * and restores it in finally.
 */
package com.lanvofen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.StringOutputStream;

import java.awt.EventQueue;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * FastVector's list forms, the binary search of FindSmallerOrEqual, the hit tests of Geometry,
 * inserts at the end of the primitive lists, the timer's one-shot tasks and the temp folder files.
 */
public class UtilTest
{
	@Test
	public void fastVectorPopTakesTheLastElementSoRequeueingKeepsOrder()
	{
		FastVector inFlight = new FastVector();
		inFlight.push("a");
		inFlight.append("b");
		// "b" is already present, so addUnique adds nothing and inFlight stays [a, b].
		inFlight.addUnique("b");
		FastVector queued = new FastVector();
		queued.addElement("c");
		while (!inFlight.isEmpty())
		{
			// pop takes the last element, so b goes to the front first and then a, giving [a, b,
			// c].
			queued.insertElementAt(inFlight.pop(), 0);
		}
		assertArrayEquals(new Object[] {"a", "b", "c"}, queued.toObjectArray());
	}

	@Test
	public void stringOutputStreamKeepsItsTextAfterClose()
	{
		StringOutputStream output = new StringOutputStream();
		PrintStream print = new PrintStream(output);
		print.print("key=value");
		// Closing the PrintStream must not clear the collected text.
		print.close();
		assertEquals("key=value", output.toString());
	}

	@Test
	public void urlEncodedTextKeepsItsNonAsciiCharacters()
	{
		// as a chart's text annotation is saved and read back
		assertEquals("Caf\u00e9 5\u20ac", CommonUtils.urlDecode(CommonUtils.urlEncode("Caf\u00e9 5\u20ac")));
	}

	@Test
	public void fastVectorReplacesARangeOfElements()
	{
		FastVector bars = new FastVector();
		for (int i = 0; i < 5; i++)
		{
			bars.addElement(Integer.valueOf(i));
		}
		// Starting from [0..4], this removes three elements at index 1 and leaves [0, 4]. The
		// insert at index 1 then gives [0, x, y, 4].
		bars.removeElementsAt(1, 3);
		bars.insertElementsAt(new Object[] {"x", "y"}, 1);
		assertArrayEquals(new Object[] {0, "x", "y", 4}, bars.toObjectArray());
		assertEquals(2, bars.positionOf("y"));
		assertTrue(bars.removeItem("x"));
		assertFalse(bars.includes("x"));
	}

	private static final class IntFinder extends FindSmallerOrEqual
	{
		private final int[] values;
		private final int target;

		IntFinder(int[] values, int target)
		{
			this.values = values;
			this.target = target;
		}

		@Override
		protected int compareAt(int index)
		{
			// The result is 1 when the value is below the target, 2 when it is above, and 0 when
			// it is equal.
			return values[index] < target ? 1 : values[index] > target ? 2 : 0;
		}
	}

	private static int find(int[] values, int target)
	{
		// For an empty array the range is find(0, -1).
		return new IntFinder(values, target).find(0, values.length - 1);
	}

	@Test
	public void findSmallerOrEqualGivesTheLastIndexNotAboveTheTarget()
	{
		int[] times = {10, 20, 30, 40};
		assertEquals(2, find(times, 30));
		// 29 falls between 20 and 30, so index 1 holds the last value not above it. A target of 9
		// is below every value and gives -1.
		assertEquals(1, find(times, 29));
		assertEquals(3, find(times, 99));
		assertEquals(-1, find(times, 9));
		assertEquals(-1, find(new int[0], 5));
	}

	@Test
	public void nearLineStopsAtAnEndUnlessExtended()
	{
		// The segment runs from (0, 0) to (10, 0) with tolerance 4. (5, 3) lies 3 away and (5, 5)
		// lies 5 away. (20, 0) counts only when the second flag extends the line past its end, and
		// (-20, 0) stays out because the first flag is false.
		assertTrue(Geometry.isNearLine(5, 3, 0, 0, 10, 0, false, false, 4));
		assertFalse(Geometry.isNearLine(5, 5, 0, 0, 10, 0, false, false, 4));
		assertFalse(Geometry.isNearLine(20, 0, 0, 0, 10, 0, false, false, 4));
		assertTrue(Geometry.isNearLine(20, 0, 0, 0, 10, 0, false, true, 4));
		assertFalse(Geometry.isNearLine(-20, 0, 0, 0, 10, 0, false, true, 4));
	}

	@Test
	public void nearArcFollowsOnlyTheDrawnPartOfTheEllipse()
	{
		// Ellipse centred at (100, 50) with radii 100 and 50; the arc runs from 0 to 90 degrees.
		assertTrue(Geometry.isNearArc(200, 52, 0, 0, 200, 100, 0, 90, 4));
		// Relative to the centre this point is (71, -35). Scaled by the radii that is 0.71 and
		// 0.70, whose squares sum to about 0.994, so it lies close to the curve in the quarter
		// above and right of the centre. (0, 50) is the left end, outside 0 to 90 degrees, and
		// (100, 50) is the centre, far from the curve.
		assertTrue(Geometry.isNearArc(171, 15, 0, 0, 200, 100, 0, 90, 4));
		assertFalse(Geometry.isNearArc(0, 50, 0, 0, 200, 100, 0, 90, 4));
		assertFalse(Geometry.isNearArc(100, 50, 0, 0, 200, 100, 0, 90, 4));
	}

	@Test
	public void primitiveListsInsertAtTheirEnd()
	{
		SmallIntegerArray ints = new SmallIntegerArray();
		ints.add(0, Integer.valueOf(7));
		ints.add(1, Integer.valueOf(9));
		// Adding at index 1 of [7, 9] inserts between the two, while an index equal to the size
		// appends.
		ints.add(1, Integer.valueOf(8));
		assertEquals("[7, 8, 9]", ints.toString());
		ShortArray shorts = new ShortArray();
		shorts.add(0, Short.valueOf((short) 3));
		assertEquals("[3]", shorts.toString());
	}

	@Test
	public void oneShotTaskThatThrowsRunsOnlyOnce() throws Exception
	{
		final int[] runs = new int[1];
		new SynchronizedTimer(10, Thread.NORM_PRIORITY).invokeAfter(10, () -> {
			runs[0]++;
			throw new IllegalStateException("task failed");
		});
		// The 300 ms wait leaves room for repeat runs, and invokeAndWait lets already-queued
		// events finish before the count is read.
		Thread.sleep(300);
		EventQueue.invokeAndWait(() -> { });
		assertEquals(1, runs[0]);
	}

	@Test
	public void extractedResourceLandsInsideTheTempFolder() throws Exception
	{
		String dir = Files.createTempDirectory("extract").toString();
		String old = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", dir);
		try
		{
			// The returned name is resolved against dir, so the extraction must follow the tmpdir
			// set just above.
			String name = TempFolderUtil.extractResource("favorites.gif", "/com/lanvofen/livecharts/resources/icons/");
			File file = new File(dir, name);
			assertTrue(file.isFile());
			assertEquals(TempFolderUtil.class.getResourceAsStream("/com/lanvofen/livecharts/resources/icons/favorites.gif").readAllBytes().length, file.length());
		}
		finally
		{
			// Restoring in finally keeps later tests on the original temp folder.
			System.setProperty("java.io.tmpdir", old);
		}
	}
}
