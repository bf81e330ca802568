// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// The filter type: each filter is a ColorMatrix (identity unless the filter sets it) that
// apply draws its input through into a new bitmap.
package com.telmeLix.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ImageFilter2 {
    final ColorMatrix matrix = new ColorMatrix();

    Bitmap apply(Bitmap in) {
        Bitmap out = Bitmap.createBitmap(in.getWidth(), in.getHeight(), Bitmap.Config.ARGB_8888);
        out.setDensity(in.getDensity());
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(in, 0, 0, paint);
        return out;
    }
}
