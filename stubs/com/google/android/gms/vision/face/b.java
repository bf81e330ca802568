// Stand-in for com.google.android.gms.vision.face.FaceDetector of Play Services Vision (obfuscated
// name `b`, as customComponents/FaceArea calls it; play-services-vision is not on Maven Central).
// It hands the frame on to the platform's android.media.FaceDetector and reports each face it
// finds as a square box around the eyes: side twice the eye distance, centred on the eye
// midpoint. Where it finds none, the user adds faces by hand.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.SparseArray;

public class b {
    static final int MAX_FACES = 10;

    /** isOperational: the platform detector is always there. */
    public boolean b() {
        return true;
    }

    /** detect(Frame): the faces found in the frame's bitmap, keyed by their index. */
    public SparseArray<com.google.android.gms.vision.face.a_2> a(com.google.android.gms.vision.b frame) {
        SparseArray<com.google.android.gms.vision.face.a_2> faces = new SparseArray<com.google.android.gms.vision.face.a_2>();
        Bitmap source = frame.getBitmap();
        if (source == null) {
            return faces;
        }
        // android.media.FaceDetector takes only RGB_565 bitmaps of even width.
        int width = source.getWidth() & ~1;
        Bitmap bitmap = Bitmap.createBitmap(width, source.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(bitmap).drawBitmap(source, 0, 0, null);
        FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(width, bitmap.getHeight(), MAX_FACES).findFaces(bitmap, found);
        bitmap.recycle();
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            faces.put(i, new com.google.android.gms.vision.face.a_2(new PointF(mid.x - eyes, mid.y - eyes), 2 * eyes, 2 * eyes));
        }
        return faces;
    }

    /** release: nothing is held between calls. */
    public void a() {
    }

    /**
     * FaceDetector.Builder. The settings FaceArea passes (tracking, landmarks, classification) do
     * not apply to the platform detector and are kept for the calls only.
     */
    public static class a_2 {
        public a_2(Context context) {
        }

        public a_2 a(boolean trackingEnabled) {
            return this;
        }

        public a_2 a(int landmarkType) {
            return this;
        }

        public a_2 b(int classificationType) {
            return this;
        }

        public b a() {
            return new b();
        }
    }
}
