// Stand-in for com.google.android.gms.vision.face.FaceDetector of Play Services Vision
// (play-services-vision is not on Maven Central).
// It hands the frame on to the platform's android.media.FaceDetector and reports each face it
// finds as a square box around the eyes: side twice the eye distance, centred on the eye
// midpoint. Where it finds none, the user adds faces by hand.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {
    /**
     * Caps the faces reported per frame at ten, a limit Play Services' detector does not set.
     */
    static final int MAX_FACES = 10;

    /** The platform detector is always there. */
    public boolean isOperational() {
        // Unlike Play Services, where this is false until the detector's native library is
        // available.
        return true;
    }

    /** The faces found in the frame's bitmap, keyed by their index. */
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<Face>();
        Bitmap source = frame.getBitmap();
        if (source == null) {
            return faces;
        }
        // android.media.FaceDetector takes only RGB_565 bitmaps of even width.
        int width = source.getWidth() & ~1;
        Bitmap bitmap = Bitmap.createBitmap(width, source.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(bitmap).drawBitmap(source, 0, 0, null);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, bitmap.getHeight(), MAX_FACES).findFaces(bitmap, found);
        bitmap.recycle();
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            faces.put(i, new Face(new PointF(mid.x - eyes, mid.y - eyes), 2 * eyes, 2 * eyes));
        }
        return faces;
    }

    /** Nothing is held between calls. */
    public void release() {
    }

    /**
     * The settings FaceArea passes (tracking, landmarks, classification) keep the short names it
     * calls them by, as more than one of the detector's settings takes such a value. They do not
     * apply to the platform detector and are kept for the calls only.
     */
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder a(boolean trackingEnabled) {
            return this;
        }

        public Builder a(int landmarkType) {
            return this;
        }

        public Builder b(int classificationType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
