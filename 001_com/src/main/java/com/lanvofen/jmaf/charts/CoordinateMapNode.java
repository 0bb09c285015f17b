/*
 * One block of 1000 paired time and x slots, using start through end - 1.
 */
package com.lanvofen.jmaf.charts;

final class CoordinateMapNode
{
public int start;
public int end;
public long [] times = new long[1000];
public int [] xs = new int[1000];

}
