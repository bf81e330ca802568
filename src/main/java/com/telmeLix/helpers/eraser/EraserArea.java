/*
 * Holds a back-to-front list of images, draws those whose kind is 1, and passes touches to a
 * GestureHandler. The handler calls back through findObjectAt, readTransform, writeTransform and
 * selectObject to pick, read and move an image. The static saved* fields hold one last accepted
 * transform shared by every image and every instance. Selection copies the chosen image's
 * transform into them, setTransform falls back to them when it refuses a move, and pendingRestore
 * makes the next loaded image take them. Images enter through addBitmapImage or addStringImage,
 * which build an EraserImage and then load it once.
 */
package com.telmeLix.helpers.eraser;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telmeLix.EditorActivity;
import com.telmeLix.EraserEditorActivity;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.GestureHandler;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * View holding movable, scalable and rotatable images for the eraser editor.
 */
public class EraserArea extends View implements GestureHandler.GestureListener {

    // ── Static state ──────────────────────────────────────────────────
    public static boolean scaleLocked      = false;
    /**
     * While true, the next onSizeChanged creates the mask bitmap and canvas and clears this flag,
     * so later size changes keep the first canvas and its size.
     */
    public static boolean needsCanvas      = true;
    public static boolean selectionActive  = false;
    /**
     * setTransform overwrites these with each accepted transform and restores the image from them
     * after a refused one.
     */
    public static float   savedCenterX     = 0;
    public static float   savedCenterY     = 0;
    public static float   savedScaleX      = 1;
    public static float   savedScaleY      = 1;
    public static float   savedRotation    = 0;
    /**
     * When true, the next setBitmap or setStringImage places its image at the saved transform
     * instead of the default, then clears the flag.
     */
    public static boolean pendingRestore   = false;

    // Minimum part of an image that has to stay inside the container
    private static float edgeMargin = 100;

    // ── Instance fields ───────────────────────────────────────────────
    public  Canvas  maskCanvas;
    /**
     * Backing pixels for maskCanvas, sized to the view at the size change that created it.
     */
    private Bitmap  backBitmap;

    /**
     * List order is drawing order, so the last entry is drawn on top and the hit tests walk from
     * the end.
     */
    public  ArrayList<EraserImage> images = new ArrayList<EraserImage>();
    /**
     * -1 means no selection; ids start at 1 because imageCounter is incremented before each use.
     */
    public  int selectedId = -1;
    int imageCounter = 0;

    public float containerWidth;
    public float containerHeight;

    private GestureHandler<EraserImage> gestureHandler = new GestureHandler<EraserImage>(this);
    /**
     * Copy of the touch point last passed to selectImage or applyTransform.
     */
    private GestureHandler.TouchPoint   touchPoint     = new GestureHandler.TouchPoint();
    // Bit 1 enables rotation, bit 2 enables separate x/y scaling
    private int transformMode = 1;

    private Paint paint   = new Paint();
    /**
     * Display density, raised by initDisplay on large screens; setStringImage uses it to size the
     * decode.
     */
    float         density = 0;
    public int    lastWidth  = 0;
    public int    lastHeight = 0;
    boolean enabled = true;
    SelectionListener listener;
    EditorActivity editor;

    Context context;

    public interface SelectionListener {
        void onImageSelected(int selectedId);
    }

    // ── Constructors ──────────────────────────────────────────────────
    public EraserArea(Context ctx) {
        this(ctx, null);
        this.context = ctx;
    }

    public EraserArea(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
        context = ctx;
        initDisplay();
    }

    public EraserArea(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        // context is assigned before initDisplay because initDisplay reads the display metrics
        // through it.
        context = ctx;
        initDisplay();
    }

    // ── Public API ────────────────────────────────────────────────────
    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void initDisplay() {
        DisplayMetrics metrics  = context.getResources().getDisplayMetrics();
        // Diagonal in inches from pixels and dpi. For example, 1600x2560 at 320 dpi gives about
        // 3019 / 320 = 9.43, so the density is doubled.
        double diagonalInch = Math.sqrt(Math.pow(metrics.widthPixels, 2)
                + Math.pow(metrics.heightPixels, 2)) / metrics.densityDpi;
        density = metrics.density;
        if (diagonalInch > 9) {
            density *= 2;
        } else if (diagonalInch > 6) {
            density = (float)(density * 1.5);
        }
        // Integer division comes first: a 1080-pixel-wide display gives 108 - 10 = 98. edgeMargin
        // is static, so the last instance to run this sets it for all images.
        edgeMargin = (metrics.widthPixels / 10) - 10;
    }

    public void setEditorActivity(EditorActivity editorActivity) {
        this.editor = editorActivity;
    }

    /**
     * setBitmap centers new bitmap images on these values, so they should be set before
     * addBitmapImage; while they are still 0 the image is centered at (0, 0).
     */
    public void setCenterContainerWidth(float width)  { containerWidth  = width;  }
    public void setCenterContainerHeight(float height) { containerHeight = height; }

    public int getNumOfImages() { return images.size(); }

    // ── Canvas lifecycle ─────────────────────────────────────────────
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (images == null) return;
        // Only images whose kind is 1 are drawn, in list order.
        for (int i = 0, size = images.size(); i < size; i++) {
            if (images.get(i).kind == 1)
                images.get(i).draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (needsCanvas) {
            backBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(backBitmap);
            needsCanvas = false;
        }
    }

    // ── Touch ─────────────────────────────────────────────────────────
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN && images != null) {
            for (int i = images.size() - 1; i >= 0; i--) {
                if (images.get(i).hitTest(x, y))
                    return gestureHandler.onTouchEvent(ev);
            }
        }
        // The gesture handler receives every event whether or not an image was hit; it finds the
        // target itself through findObjectAt.
        return gestureHandler.onTouchEvent(ev);
    }

    // ── GestureListener ──────────────────────────────────────────────
    @Override
    public Object findObjectAt(GestureHandler.TouchPoint tp) {
        // These callbacks cast to EraserImage, so the handler must only pass back objects that
        // findImageAt returned.
        return findImageAt(tp);
    }

    @Override
    public void readTransform(Object obj, GestureHandler.GestureEvent ev) {
        reportTransform((EraserImage) obj, ev);
    }

    @Override
    public boolean writeTransform(Object obj, GestureHandler.GestureEvent ev,
                                  GestureHandler.TouchPoint tp) {
        return applyTransform((EraserImage) obj, ev, tp);
    }

    @Override
    public void selectObject(Object obj, GestureHandler.TouchPoint tp) {
        selectImage((EraserImage) obj, tp);
    }

    // ── Finders ──────────────────────────────────────────────────────
    public EraserImage findImageAt(GestureHandler.TouchPoint tp) {
        int size = images.size();
        float x = tp.getX(), y = tp.getY();
        EraserImage img;
        // Walks from the top of the list, so where images overlap the topmost one is returned.
        for (int i = size - 1; i >= 0; i--) {
            img = images.get(i);
            if (img.hitTest(x, y)) return img;
        }
        return null;
    }

    public boolean isSelectionActive() { return selectionActive; }

    public EraserImage getSelectedImage() {
        // Linear search by id; returns null when selectedId is -1 or that image has been removed.
        Iterator<EraserImage> iterator = images.iterator();
        while (iterator.hasNext()) {
            EraserImage img = iterator.next();
            if (img.id == selectedId) return img;
        }
        return null;
    }

    public EraserImage selectLastImage() {
        // Selects the topmost image and snapshots its transform, so a refused gesture reverts it
        // to where it was at selection.
        int last = images.size() - 1;
        if (last >= 0) {
            EraserImage img = images.get(last);
            selectedId = img.id;
            if (listener != null) listener.onImageSelected(selectedId);
            if (img.path != null) AppState.selectedImagePath = img.path;
            savedCenterX  = img.getCenterX();
            savedCenterY  = img.getCenterY();
            savedScaleX   = img.getScaleX();
            savedScaleY   = img.getScaleY();
            savedRotation = img.getRotation();
            selectionActive = true;
            return img;
        }
        return null;
    }

    public void selectImage(EraserImage image, GestureHandler.TouchPoint tp) {
        // The touch point is copied even when image is null; a null image leaves the selection
        // unchanged but the view is still redrawn.
        touchPoint.set(tp);
        if (image != null) {
            selectedId = image.id;
            if (listener != null) listener.onImageSelected(image.id);
            if (image.path != null) AppState.selectedImagePath = image.path;
            savedCenterX  = image.getCenterX();
            savedCenterY  = image.getCenterY();
            savedScaleX   = image.getScaleX();
            savedScaleY   = image.getScaleY();
            savedRotation = image.getRotation();
            selectionActive = true;
        }
        // editor must have been set through setEditorActivity and must be an EraserEditorActivity,
        // or these calls fail. The image at index 0 gets the back eraser only when other images
        // exist; a lone image gets the front eraser.
        if (image != null && image.kind == 1) {
            AppState.selectedImagePath = image.path;
            EditorActivity.pendingRefresh = true;
            editor.showPhotoMenu();
            if (images != null && images.indexOf(image) == 0 && images.size() > 1)
                ((EraserEditorActivity) editor).selectBackEraser();
            else
                ((EraserEditorActivity) editor).selectFrontEraser();
        }
        invalidate();
    }

    public EraserImage getLastImage() {
        return images.size() > 0 ? images.get(images.size() - 1) : null;
    }

    public void removeImage(EraserImage img) {
        // Matches by reference from the top down, and frees the image's bitmaps before dropping it
        // from the list.
        for (int i = images.size() - 1; i >= 0; i--)
            if (images.get(i) == img) {
                images.get(i).recycle();
                images.remove(i);
                return;
            }
    }

    public void removeLastImage() {
        // Removes the topmost image and frees its bitmaps.
        if (images == null) return;
        int last = images.size() - 1;
        if (last >= 0) {
            images.get(last).recycle();
            images.remove(last);
        } else {
            images.clear();
        }
    }

    public void reportTransform(EraserImage img, GestureHandler.GestureEvent ev) {
        // With transformMode 1, the handler gets a uniform scale plus rotation. The uniform scale
        // is the mean of both axes, so scaleX 1.2 and scaleY 0.8 report 1.0. Bit 2 would switch to
        // separate x and y scales.
        ev.set(img.getCenterX(), img.getCenterY(),
                (transformMode & 2) == 0,
                (img.getScaleX() + img.getScaleY()) / 2,
                (transformMode & 2) != 0,
                img.getScaleX(),
                img.getScaleY(),
                (transformMode & 1) != 0,
                img.getRotation());
    }

    public boolean applyTransform(EraserImage img, GestureHandler.GestureEvent ev,
                                  GestureHandler.TouchPoint tp) {
        touchPoint.set(tp);
        // The view is redrawn only when setTransform accepts the new transform.
        boolean change = img.applyEvent(ev);
        if (change) invalidate();
        return change;
    }

    // ── Image registration ────────────────────────────────────────────
    public boolean addBitmapImage(Bitmap bitmap, int kind, Object obj) {
        // Ids grow from 1; removal does not decrement the counter, so ids are not reused here.
        imageCounter++;
        images.add(new EraserImage(imageCounter, bitmap, 0, context.getResources(), kind, obj));
        // The constructor only stores the bitmap; setBitmap builds the drawable, copies the pixels
        // and sets the first transform.
        images.get(images.size() - 1).setBitmap(bitmap);
        invalidate();
        return true;
    }

    public void addStringImage(String text, int kind, Object obj) {
        imageCounter++;
        // The text becomes the image's path and is what setStringImage decodes from; flags is -1
        // here and 0 for bitmap images.
        images.add(new EraserImage(imageCounter, text, -1, context.getResources(), kind, obj));
        images.get(images.size() - 1).setStringImage(text);
        invalidate();
    }


    // ════════════════════════════════════════════════════════════════
    // Inner class EraserImage
    // ════════════════════════════════════════════════════════════════
    public class EraserImage {

        public boolean locked;
        public boolean visible;
        public Bitmap  bitmap;
        /**
         * Freed together with bitmap in recycle.
         */
        public Bitmap  scratchBitmap;
        public String  path;
        /**
         * ARGB copy of the current bitmap, one int per pixel, with a row stride equal to the
         * width.
         */
        private int[]  pixels;

        public  float  centerX, centerY;
        public  float  scaleX, scaleY, rotation;
        /**
         * Unrotated box of the scaled image around its center; rotation is applied only when
         * drawing and hit testing.
         */
        public  float  left, right, top, bottom;
        public  int    imageWidth, imageHeight;
        public  int    screenWidth, screenHeight;

        public  int    handleSize = 38;
        /**
         * Makes setBitmap and setStringImage take effect only once per image.
         */
        private boolean needsLoad = true;

        public Drawable drawable;
        public  int    id;
        private int    flags;
        public  int    kind;
        public  Object tag;

        public Bitmap  originalBitmap; // unfiltered pixels that filters start from
        public boolean flippedHorizontally, flippedVertically;

        public boolean isLocked()  { return locked; }
        public boolean isVisible() { return visible; }
        public boolean isFlippedHorizontally() { return flippedHorizontally; }
        public boolean isFlippedVertically()   { return flippedVertically; }

        /**
         * No drawable exists until setBitmap runs, so draw skips the image until then.
         */
        public EraserImage(int id, Bitmap bitmap, int flags, Resources res,
                           int kind, Object tag) {
            this.id     = id;
            this.bitmap = bitmap;
            this.flags  = flags;
            this.kind   = kind;
            this.needsLoad = true;
            this.tag    = tag;
            locked = visible = false;
            scratchBitmap = null;
            handleSize = 38;
            initScreenSize(res);
        }

        public EraserImage(int id, String path, int flags, Resources res,
                           int kind, Object tag) {
            this.id    = id;
            this.path  = path;
            this.flags = flags;
            this.kind  = kind;
            this.tag   = tag;
            locked = visible = false;
            scratchBitmap = null;
            handleSize = 38;
            initScreenSize(res);
        }

        private void initScreenSize(Resources res) {
            // A 1080x1920 display gives a 1080x1920 screen in portrait and 1920x1080 in landscape.
            DisplayMetrics m = res.getDisplayMetrics();
            // In landscape the longer display side counts as the width.
            screenWidth  = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Math.max(m.widthPixels, m.heightPixels)
                    : Math.min(m.widthPixels, m.heightPixels);
            screenHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Math.min(m.widthPixels, m.heightPixels)
                    : Math.max(m.widthPixels, m.heightPixels);
        }

        private void loadPixels(Bitmap bitmap) {
            if (bitmap != null) {
                // Needs width * height ints: a 1000x1000 bitmap takes a million ints, about 4 MB.
                pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                        bitmap.getWidth(), bitmap.getHeight());
            }
        }

        public void setBitmap(Bitmap loadedBitmap) {
            if (!needsLoad) return;
            bitmap   = loadedBitmap;
            drawable = new BitmapDrawable(getResources(), bitmap);
            loadPixels(bitmap);
            // The size comes from the drawable, which BitmapDrawable scales by the bitmap density
            // against the display density, so it can differ from the bitmap's pixel size.
            imageWidth  = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
            float defaultScaleX = 1;
            float defaultScaleY = 1;
            // Bitmap images are centered on the containerWidth and containerHeight fields at scale
            // 1, whereas setStringImage uses the centerContainer layout params and a cover scale.
            float centerContX = containerWidth  / 2;
            float centerContY = containerHeight / 2;
            needsLoad = false;
            if (pendingRestore) {
                setTransform(savedCenterX, savedCenterY, savedScaleX, savedScaleY, savedRotation);
                pendingRestore = false;
            } else {
                setTransform(centerContX, centerContY, defaultScaleX, defaultScaleY, 0);
            }
        }

        public void setStringImage(String text) {
            if (!needsLoad) return;
            // Decode bound in pixels: density 3 gives 3 * 180 + 0.5, truncated to 540.
            bitmap = BitmapLoader.decodeSampledBitmap(text, (int)(density * 180 + 0.5f), (int)(density * 180 + 0.5f));
            if (text != null)
                bitmap = BitmapEffects.applyOrientation(getContext(), text, bitmap);
            drawable = new BitmapDrawable(getResources(), bitmap);
            loadPixels(bitmap);
            imageWidth  = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
            // Integer division runs before the float conversion, so a width of 721 gives a center
            // of 360.
            float centerContX = EditorActivity.centerContainer.getLayoutParams().width  / 2;
            float centerContY = EditorActivity.centerContainer.getLayoutParams().height / 2;
            // This is a cover scale: the larger ratio makes the image fill the container on both
            // axes. A 720x960 container and a 360x360 image give max(2, 2.67) = 2.67. It is held
            // at 3, the largest scale setTransform takes, so a small image does not fill it.
            float scaleXY = Math.min(3, Math.max(
                    (float) EditorActivity.centerContainer.getLayoutParams().width  / (float) imageWidth,
                    (float) EditorActivity.centerContainer.getLayoutParams().height / (float) imageHeight));
            needsLoad = false;
            if (pendingRestore) {
                setTransform(savedCenterX, savedCenterY, savedScaleX, savedScaleY, savedRotation);
                pendingRestore = false;
            } else {
                setTransform(centerContX, centerContY, scaleXY, scaleXY, 0);
            }
        }

        public void recycle() {
            // Once drawable is null, draw skips this image and only logs.
            drawable = null;
            if (bitmap != null) { bitmap.recycle(); bitmap = null; }
            if (scratchBitmap != null) { scratchBitmap.recycle(); scratchBitmap = null; }
            tag = null;
        }

        public boolean applyEvent(GestureHandler.GestureEvent ev) {
            float xPivot  = ev.getX();
            float yPivot  = ev.getY();
            // When bit 2 of transformMode is clear, both axes take the uniform scale; the
            // gesture's pivot becomes the new center.
            float grX     = (transformMode & 2) != 0 ? ev.getScaleX() : ev.getScale();
            float grY     = (transformMode & 2) != 0 ? ev.getScaleY() : ev.getScale();
            float grAngle = ev.getAngle();
            return setTransform(xPivot, yPivot, grX, grY, grAngle);
        }

        public boolean setTransform(float xPivot, float yPivot,
                                    float grX, float grY, float grAngle) {
            // imageWidth / 2 is integer division, so odd sizes lose half a pixel. For example, 301
            // at scale 2 gives a half-width of 150 * 2 = 300. The box takes the scale clamped to 3
            // below, so it matches the scale kept.
            float width  = (imageWidth  / 2) * (grX > 3 ? 3 : grX);
            float height = (imageHeight / 2) * (grY > 3 ? 3 : grY);
            // Box edges are the pivot plus or minus the half sizes. For example, a 301x200 image
            // at scale 2 around (360, 480) spans 60 to 660 and 280 to 680.
            float lft    = xPivot - width;
            float tp     = yPivot - height;
            float rgt    = xPivot + width;
            float bttm   = yPivot + height;

            // Keep the image from leaving the container unless edge bounds are ignored
            if (!(lft > EditorActivity.centerContainer.getLayoutParams().width - edgeMargin
                    || rgt < edgeMargin
                    || tp > EditorActivity.centerContainer.getLayoutParams().height - edgeMargin
                    || bttm < edgeMargin)
                    || AppState.allowOffscreen) {
                // Reached when at least edgeMargin of the box overlaps the container on each side,
                // or when AppState.allowOffscreen is set. With width 720 and margin 98, a left
                // edge above 622 is refused. A scale outside 0.1 to 3 is then refused unless
                // scaleLocked is set.
                if ((grX > 3 && !scaleLocked) || (grY > 3 && !scaleLocked)
                        || (grX < .1 && !scaleLocked) || (grY < .1 && !scaleLocked)) {
                    // A refusal leaves left, top, right and bottom untouched, so the image keeps
                    // drawing at its last accepted box. The restored values come from the shared
                    // static fields.
                    this.centerX = savedCenterX;
                    this.centerY = savedCenterY;
                    this.scaleX  = savedScaleX;
                    this.scaleY  = savedScaleY;
                    this.rotation = savedRotation;
                    return false;
                }
                // The saved scales keep the unclamped value, while the image's own scale below is
                // clamped to 3. The two can differ only when scaleLocked let a scale above 3
                // through.
                savedCenterX  = xPivot;
                savedCenterY  = yPivot;
                savedScaleX   = grX;
                savedScaleY   = grY;
                savedRotation = grAngle;
                this.centerX  = xPivot;
                this.centerY  = yPivot;
                this.scaleX   = grX > 3 ? 3 : grX;
                this.scaleY   = grY > 3 ? 3 : grY;
                this.rotation = grAngle;
                this.left   = lft;
                this.top    = tp;
                this.right  = rgt;
                this.bottom = bttm;
                return true;
            } else {
                // Refused because too little of the box would stay inside the container; the image
                // reverts to the shared saved transform.
                this.centerX  = savedCenterX;
                this.centerY  = savedCenterY;
                this.scaleX   = savedScaleX;
                this.scaleY   = savedScaleY;
                this.rotation = savedRotation;
                return false;
            }
        }

        public boolean hitTestRotated(float[] pts, RectF r, float rot) {
            Matrix matrix = new Matrix();
            // Only the first x and y are copied, so mapping them does not alter the caller's
            // array.
            float[] borders = Arrays.copyOf(pts, 2);
            // Rotating the point back by the image's rotation about the box center lets an
            // unrotated box test stand in for the rotated image.
            matrix.setRotate(rot, r.centerX(), r.centerY());
            Matrix invert = new Matrix();
            if (matrix.invert(invert)) {
                invert.mapPoints(borders);
                return containsPoint(r, borders[0], borders[1]);
            }
            return false;
        }

        public boolean containsPoint(RectF r, float x, float y) {
            // The edges count as inside.
            return !(x > r.right) && !(x < r.left) && !(y > r.bottom) && !(y < r.top);
        }

        public boolean hitTest(float x, float y) {
            RectF ref = new RectF(left, top, right, bottom);
            float[] pts = new float[] { x, y };
            // Rotation is stored in radians and Matrix takes degrees, so π / 2 becomes 90.
            return hitTestRotated(pts, ref, ((float)((rotation * 180) / Math.PI)));
        }

        public void draw(Canvas canvas) {
            if (drawable != null) {
                canvas.save();
                // The pivot is the box center, the same point hitTestRotated rotates about, so the
                // drawn and hit-tested shapes match.
                float xPivot = (right + left) / 2;
                float yPivot = (bottom + top) / 2;
                // Bounds are truncated to whole pixels; left 60.7 draws from 60.
                drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
                // Translating to the pivot, rotating and translating back turns the image about
                // its own center; save and restore keep that rotation from reaching the next
                // image.
                canvas.translate(xPivot, yPivot);
                canvas.rotate(((rotation * 180) / (float) Math.PI));
                canvas.translate(-xPivot, -yPivot);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                Log.v("testLog", "drawable null");
            }
        }

        public float getCenterX()  { return centerX;  }
        public float getCenterY()  { return centerY;  }
        public float getScaleX()   { return scaleX;   }
        public float getScaleY()   { return scaleY;   }
        public float getRotation() { return rotation; }
    }
}
