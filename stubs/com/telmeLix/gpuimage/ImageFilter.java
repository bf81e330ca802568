// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// The identity filter ("default filter"): the image comes out unchanged.
package com.telmeLix.gpuimage;

public class ImageFilter extends ImageFilter2 {
}
