/*
 * Static width, height, int buffer and visited flags, shared by all callers in the process.
 */
package com.telmeLix.helpers.bounds;

public class BoundsState {
	public static int height;
	public static int width;
	public static int[] buffer;
	public static boolean[] visited;
}
