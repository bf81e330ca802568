// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// A lookup filter: it keeps the lookup bitmap (see TwoInputFilter) and passes the image through unchanged.
package com.telmeLix.gpuimage;

public class o extends TwoInputFilter {
}
