// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// Base of the filters that take a second image, the lookup bitmap: keeps the one given to
// setBitmap; the image passes through unchanged.
package com.telmeLix.gpuimage;

import android.graphics.Bitmap;

public class TwoInputFilter extends ImageFilter2 {
    Bitmap lookup;

    public void setBitmap(Bitmap lookup) {
        this.lookup = lookup;
    }
}
