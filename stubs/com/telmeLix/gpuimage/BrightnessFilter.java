// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// Brightness: setBrightness(value) scales the colour channels by value.
package com.telmeLix.gpuimage;

public class BrightnessFilter extends ImageFilter2 {
    public void setBrightness(float value) {
        matrix.setScale(value, value, value, 1);
    }
}
