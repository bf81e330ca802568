/*
 * Reads the EXIF orientation tag of the image file. For the three pure rotations it returns a
 * rotated copy and recycles the input; every other case returns the bitmap unchanged.
 */
package com.telmeLix.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * The step right after loading a photo: turns it upright by the orientation in the file's EXIF data.
 */
public class BitmapEffects {

    /**
     * Returns the bitmap rotated as the EXIF orientation of path says, or the bitmap itself when
     * the file has no orientation to apply. A null bitmap stays null.
     */
    public static Bitmap applyOrientation(Context context, String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int orientation;
        try {
            // A file without the tag reads as normal and so comes back unrotated.
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // A file whose EXIF data cannot be read leaves the bitmap as it is.
            return bitmap;
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                // Normal and undefined orientations, and the mirrored and transposed ones, all
                // return the input unchanged.
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter=true smooths the rotated pixels. For 90 and 270 degrees width and height swap, so
        // a 4000x3000 bitmap becomes 3000x4000.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may hand back the source itself; only a distinct source is recycled, so
        // after a rotation the caller must use the returned bitmap only.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
