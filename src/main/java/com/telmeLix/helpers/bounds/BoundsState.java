package com.telmeLix.helpers.bounds;

/**
 * Static scan state, shared by every caller in the process.
 */
public class BoundsState {
	public static int index;
	public static int count;
	public static int[] buffer;
	public static boolean[] visited;
}
