// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// The code says nothing about this filter's effect, so it passes the image through unchanged.
package com.telmeLix.gpuimage;

public class ap extends ImageFilter2 {
}
