// Stand-in for com.google.android.gms.vision.Frame of Play Services Vision (obfuscated name `b`, as
// customComponents/FaceArea calls it; play-services-vision is not on Maven Central).
// A frame holds the bitmap that the face detector looks at.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class b {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Frame.Builder: a(Bitmap) is setBitmap, a() is build. */
    public static class a_2 {
        private final b frame = new b();

        public a_2 a(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public b a() {
            return frame;
        }
    }
}
