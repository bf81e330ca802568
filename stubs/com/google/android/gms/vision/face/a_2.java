// Stand-in for com.google.android.gms.vision.face.Face of Play Services Vision (obfuscated name
// `a_2`, as customComponents/FaceArea calls it). One detected face: a() is getPosition (top left
// corner), b() getWidth, c() getHeight, in pixels of the frame's bitmap.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class a_2 {
    private final PointF position;
    private final float width;
    private final float height;

    a_2(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public PointF a() {
        return position;
    }

    public float b() {
        return width;
    }

    public float c() {
        return height;
    }
}
