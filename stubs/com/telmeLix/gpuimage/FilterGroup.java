// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// A group: applies its filters in list order.
package com.telmeLix.gpuimage;

import android.graphics.Bitmap;

import java.util.List;

public class FilterGroup extends ImageFilter2 {
    private final List<ImageFilter2> filters;

    public FilterGroup(List<ImageFilter2> filters) {
        this.filters = filters;
    }

    @Override
    Bitmap apply(Bitmap in) {
        Bitmap out = super.apply(in);
        for (ImageFilter2 filter : filters) {
            Bitmap next = filter.apply(out);
            out.recycle();
            out = next;
        }
        return out;
    }
}
