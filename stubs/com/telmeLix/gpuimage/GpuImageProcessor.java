// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// The renderer: process() draws the input bitmap through the filter into a new bitmap, at once.
package com.telmeLix.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import com.telmeLix.helpers.BitmapImageSource;

public class GpuImageProcessor {
    private Bitmap image;
    private ImageFilter2 filter;

    public GpuImageProcessor(Context context) {
    }

    // The GPU read its input through the source; this CPU version reads the bitmap given to setImage.
    public void setImageSource(BitmapImageSource source) {
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setFilter(ImageFilter2 filter) {
        this.filter = filter;
    }

    // A new bitmap each call; the input is left as it is. No input gives a blank 1x1 bitmap, no filter an unchanged copy.
    public Bitmap process() {
        if (image == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return (filter != null ? filter : new ImageFilter()).apply(image);
    }

    // Called after the thumbnail loop to release the GPU's resources; the CPU version holds none.
    public void b() {
    }
}
