// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// A 3x3 convolution: it keeps the kernel given to setConvolutionKernel but the image passes through unchanged.
package com.telmeLix.gpuimage;

public class Convolution3x3Filter extends ImageFilter2 {
    float[] kernel;

    public void setConvolutionKernel(float[] kernel) {
        this.kernel = kernel;
    }
}
