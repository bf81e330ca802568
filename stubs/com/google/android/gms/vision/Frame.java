// Stand-in for com.google.android.gms.vision.Frame of Play Services Vision
// (play-services-vision is not on Maven Central).
// A frame holds the bitmap that the face detector looks at.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /**
         * This builds even when no bitmap was set, unlike Play Services, which throws
         * IllegalStateException for a frame with no image data.
         */
        public Frame build() {
            return frame;
        }
    }
}
