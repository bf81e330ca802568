/*
 * Builds one slot mask from the collage frame. An iterative depth-first flood fill with an
 * explicit int stack walks the transparent pixels joined to the seed and writes fillColor into the
 * caller's pixel array. It can also mark the frame pixels at the region's edge, then copies the
 * array into the mask bitmap. BoundsState.visited outlives each fill, so pixels taken by one
 * region are not pushed again by a later fill.
 */
package com.telmeLix.helpers.fill;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.telmeLix.helpers.bounds.BoundsState;

/**
 * Fills, in the constructor, the transparent region of the collage frame that holds the seed
 * into a mask. The frame is read from BoundsState: buffer (ARGB pixels, row by row), width and
 * height, visited (pixels already taken by a region, marked here).
 */
public class FloodFiller {

    /** Number of pixels in the filled region. */
    public int filledCount;

    /**
     * Every transparent pixel 4-connected to seed is set to fillColor in pixels and marked
     * visited. With markEdges, the frame pixels bordering the region get edgeColor, so the mask
     * reaches one pixel under the frame's edge. pixels (all 0 beforehand) then goes into mask.
     * The frame comes from BoundsState, so source and sourcePixels are not read (the gallery
     * passes null).
     */
    public FloodFiller(Bitmap source, int[] sourcePixels, Bitmap mask, Point seed, int fillColor, int edgeColor,
            int[] pixels, boolean markEdges) {
        int width = BoundsState.width;
        int height = BoundsState.height;
        // Each pixel is pushed at most once, as it is marked visited when pushed.
        int[] stack = new int[width * height];
        int top = 0;
        // Row-major index: seed (3, 2) in a frame of width 10 is 23.
        int start = seed.y * width + seed.x;
        BoundsState.visited[start] = true;
        stack[top++] = start;
        while (top > 0) {
            int i = stack[--top];
            pixels[i] = fillColor;
            filledCount++;
            int x = i % width;
            int y = i / width;
            // -1 marks a neighbour off the frame: at x = 0 there is no left one, and without the
            // check i - 1 would wrap to the end of the row above.
            int[] neighbours = {x > 0 ? i - 1 : -1, x < width - 1 ? i + 1 : -1,
                    y > 0 ? i - width : -1, y < height - 1 ? i + width : -1};
            for (int n : neighbours) {
                if (n < 0) {
                    continue;
                }
                // Alpha is the top byte of an ARGB int; only fully transparent pixels spread the
                // fill.
                if (((BoundsState.buffer[n] >>> 24) & 0xff) == 0) {
                    if (!BoundsState.visited[n]) {
                        BoundsState.visited[n] = true;
                        stack[top++] = n;
                    }
                } else if (markEdges) {
                    // Frame pixels are never pushed, so an edge mark is not overwritten by
                    // fillColor; one frame pixel may be marked by several region pixels.
                    pixels[n] = edgeColor;
                }
            }
        }
        // Needs mask to be mutable and width by height, and pixels to hold width * height entries.
        mask.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
