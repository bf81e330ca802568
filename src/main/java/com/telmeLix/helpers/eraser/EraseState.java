package com.telmeLix.helpers.eraser;

import android.graphics.Bitmap;

/**
 * Shared data holder for the eraser.
 *
 * <p>Uses a singleton ({@link #getInstance()}); the pixel buffers and sizes are static.</p>
 */
public class EraseState {

    /**
     * Every pixel buffer and size below is static, so all views share one set and each tap fill
     * reallocates it. The instance itself only holds sourceBitmap.
     */
    private static EraseState instance;

    private EraseState() {}

    /** Returns the singleton instance, creating it if necessary. */
    public static EraseState getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new EraseState();
        }
        return instance;
    }

    // ================================================================
    // BITMAP REFERENCE
    // ================================================================

    public Bitmap sourceBitmap;

    // ================================================================
    // PIXEL BUFFERS
    // ================================================================

    /** Pixels of the displayed image, read before each tap fill. */
    public static int[] originalPixels;

    /** Pixels of the erase layer, changed by tap fills and written back to the layer. */
    public static int[] erasedPixels;

    public static boolean pixelsLoaded = false;

    public static int bufferLeft;

    public static int bufferTop;

    public static int bufferRight;

    public static int bufferBottom;

    // ================================================================
    // FILL STATE
    // ================================================================

    /** Mask of visited pixels, allocated before each tap fill. */
    public static boolean[] visitedMask;

    public static boolean maskReady = false;

    /** Width of the pixel buffers. */
    public static int bufferWidth;

    /** Height of the pixel buffers. */
    public static int bufferHeight;
}
