// Stand-in for com.telmeLix.gpuimage, the GPU filter renderer, which is not rebuilt: a CPU version.
// Vignette: darkens towards the colour from radius start to radius end around the centre
// (all in fractions of the image's width and height), drawn as a radial gradient overlay.
package com.telmeLix.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;

public class VignetteFilter extends ImageFilter2 {
    private final PointF centre;
    private final int color;
    private final float start, end;

    public VignetteFilter(PointF centre, float[] color, float start, float end) {
        this.centre = centre;
        this.color = Color.rgb(color[0], color[1], color[2]);
        this.start = start;
        this.end = end;
    }

    @Override
    Bitmap apply(Bitmap in) {
        Bitmap out = super.apply(in);
        RadialGradient shade = new RadialGradient(centre.x, centre.y, end, new int[] { color & 0x00FFFFFF, color },
                new float[] { start / end, 1 }, Shader.TileMode.CLAMP);
        Matrix scale = new Matrix();
        scale.setScale(out.getWidth(), out.getHeight());
        shade.setLocalMatrix(scale);
        Paint paint = new Paint();
        paint.setShader(shade);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        new Canvas(out).drawPaint(paint);
        return out;
    }
}
