// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// Greys the image.
package com.telmeLix.gpuimage;

public class DesaturateFilter extends ImageFilter2 {
    public DesaturateFilter() {
        matrix.setSaturation(0);
    }
}
