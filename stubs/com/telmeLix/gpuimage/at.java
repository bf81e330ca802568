// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// Base of the lookup filters: keeps the lookup bitmap given to a(Bitmap); the image passes through unchanged.
package com.telmeLix.gpuimage;

import android.graphics.Bitmap;

public class at extends ImageFilter2 {
    Bitmap lookup;

    public void a(Bitmap lookup) {
        this.lookup = lookup;
    }
}
