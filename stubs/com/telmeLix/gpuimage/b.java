// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// A 3x3 convolution: it keeps the kernel given to a(float[]) but the image passes through unchanged.
package com.telmeLix.gpuimage;

public class b extends ImageFilter2 {
    float[] kernel;

    public void a(float[] kernel) {
        this.kernel = kernel;
    }
}
