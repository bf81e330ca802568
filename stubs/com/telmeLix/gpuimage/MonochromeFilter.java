// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// Monochrome tint: the image's luminance times the colour {r, g, b, a}, mixed with the original by intensity.
package com.telmeLix.gpuimage;

public class MonochromeFilter extends ImageFilter2 {
    public MonochromeFilter(float intensity, float[] color) {
        float[] m = new float[20];
        for (int row = 0; row < 3; row++) {
            m[row * 5] = 0.299f * color[row] * intensity;
            m[row * 5 + 1] = 0.587f * color[row] * intensity;
            m[row * 5 + 2] = 0.114f * color[row] * intensity;
            m[row * 5 + row] += 1 - intensity;
        }
        m[18] = 1;
        matrix.set(m);
    }
}
