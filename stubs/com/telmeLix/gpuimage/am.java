// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// Brightness: a(value) scales the colour channels by value.
package com.telmeLix.gpuimage;

public class am extends ImageFilter2 {
    public void a(float value) {
        matrix.setScale(value, value, value, 1);
    }
}
