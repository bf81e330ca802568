/*
 * Static entry points that pass each call straight to the ToolIconLoader method of the same name.
 */
package com.telmeLix.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.telmeLix.helpers.session.ToolIconLoader;

/**
 * Sampled decoding of a photo file or a drawable resource to about the requested size.
 */
public class BitmapLoader {

    /**
     * Arguments and result are ToolIconLoader's; nothing is checked or cached here.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        return ToolIconLoader.decodeSampledBitmap(path, reqWidth, reqHeight);
    }

    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        return ToolIconLoader.decodeSampledResource(res, resId, reqWidth, reqHeight);
    }
}
