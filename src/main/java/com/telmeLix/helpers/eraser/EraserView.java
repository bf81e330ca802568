/*
 * Shows an image through an off-screen layer bitmap whose alpha decides which image pixels stay
 * visible, and edits that layer with finger strokes, tap flood fills and tap color-range fills.
 * Every touch event goes first to the gesture and scale detectors; one finger builds a Path in
 * layer coordinates, two fingers change zoom and pan, and taps rewrite erasedBitmap through the
 * static EraseState buffers. onDraw rebuilds the layer when redrawAll is set: opaque black, XOR
 * with erasedBitmap, replay of recorded strokes, then the image drawn SRC_IN, and the result is
 * drawn through viewMatrix. Strokes, erase taps and color taps keep separate undo and redo stacks.
 * Once imageBitmap is set, scaledBitmap and erasedBitmap are read without null checks.
 */
package com.telmeLix.helpers.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;

/**
 *  EraserView — canvas view that displays an image and lets the user
 *  erase or restore parts of it via touch strokes or tap fills.
 *
 *  Manages: touch input → path building → zoom/pan → rendering to layerBitmap.
 *  Supports undo/redo for drawing strokes and tap fills.
 *
 *  Key concepts:
 *    - imageBitmap: displayed image
 *    - erasedBitmap: mask layer drawn below the image
 *    - paths / paints: drawn strokes for undo/redo replay
 *    - onDraw: composites background + strokes → layerBitmap → viewMatrix
 */
public class EraserView extends View implements GestureDetector.OnGestureListener {

    /**
     * Callbacks fire around the view's own work: onStrokeStart before the new path begins,
     * onStrokeEnd once a changed stroke is recorded, and onFloodFill/onColorFill after
     * erasedBitmap is rewritten; the flag is the erase argument of the fill, true only for undo
     * replays.
     */
    public interface EraseListener {
        void onStrokeStart(float x, float y);
        void onStrokeEnd();
        void onFloodFill(boolean eraseMode);
        void onColorFill(boolean eraseMode);
    }

    /**
     * May stay null; every call site checks it first.
     */
    private EraseListener listener;

    public void setEraseListener(EraseListener listener) {
        this.listener = listener;
    }

    //tells whether eraser is in ERASE or DRAW mode
    public boolean eraseMode;

    /**
     * Path of the stroke in progress; it is replaced, not reset, once recorded, because paths
     * keeps the same object.
     */
    private Path currentPath = new Path();
    /**
     * paths and paints are parallel lists: paints at index i is the paint snapshot used to replay
     * paths at index i, and undo/redo move entries to and from redoPaths/redoPaints in step.
     */
    public ArrayList<Path> paths, redoPaths;
    public ArrayList<Paint> paints, redoPaints;
    /**
     * Live stroke paint; setEraseMode and setDrawMode switch its color and xfermode, and its
     * stroke width is the brush width.
     */
    public final Paint erasePaint = new Paint();
    /**
     * Draws erasedBitmap into the layer; XOR over opaque black turns erasedBitmap's opaque pixels
     * transparent and keeps black where erasedBitmap is transparent.
     */
    public Paint drawPaint = new Paint();
    public Paint cursorPaint = new Paint();
    //accumulated zoom, multiplied by pinchScale
    public float baseScale = 1;

    //will zoom as soon as pinch gesture is used
    float pinchScale = 1;

    //when set, onSizeChanged rebuilds the layer bitmap
    public boolean needsLayout = true;

    //will be applied to paths whenever rescaling happens for better resizing quality
    float fitScale = 1f, pathScale = 1f;

    //paths will be rescaled only if new imageBitmap size has been set
    boolean rescalePaths = false;
    Context context;
    //layerBitmap represents the layer where all the drawing happens
    public Bitmap layerBitmap;
    /**
     * Its size sets the length and row stride of the tap-fill buffers and the right and bottom pan
     * limits; onSizeChanged replaces it with a copy scaled by fitScale.
     */
    public Bitmap scaledBitmap;
    /**
     * Tap-fill mask: pixels made opaque here end up hidden in the layer, transparent ones leave
     * the layer black so the image shows.
     */
    public Bitmap erasedBitmap;

    /**
     * onTouchEvent ignores the gesture detector's result, so these return values consume nothing;
     * only onSingleTapUp does work.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Maps the tap from view to layer pixels with the inverse of viewMatrix, x / zoom + translateX
     * + originX. For zoom 2, pivotX 540 (originX 270) and translateX 0, a tap at view x 100 maps
     * to 50 + 0 + 270 = 320. The erase tap wins when both tap modes are on.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        if (eraseTapEnabled)
        {
            // A new tap drops the redo history of its own kind; the point is pushed only after the
            // fill, so undo finds it on top.
            redoEraseTapPoints.clear();
            floodEraseAt((int) (e.getX() / zoom + translateX + originX), (int) (e.getY() / zoom + translateY + originY), false);
            // Stored in layer coordinates, so undo and redo replay at the same image pixel
            // whatever the zoom then is.
            eraseTapPoints.add(new Point((int) (e.getX() / zoom + translateX + originX), (int) (e.getY() / zoom + translateY + originY)));
        }
        else if (colorTapEnabled)
        {
            redoDrawTapPoints.clear();
            colorRangeEraseAt((int) (e.getX() / zoom + translateX + originX), (int) (e.getY() / zoom + translateY + originY), false);
            drawTapPoints.add(new Point((int) (e.getX() / zoom + translateX + originX), (int) (e.getY() / zoom + translateY + originY)));
        }

        return false;
    }

    /**
     * Refills from the same seed with erase = true, which fills transparent instead of black; the
     * region is grown again from the current image rather than restored from saved pixels, and the
     * point moves to the redo stack.
     */
    public void undoEraseTap(){
        if (eraseTapPoints.size() > 0) {
            Point eraseTapPoint = eraseTapPoints.remove(eraseTapPoints.size() - 1);
            floodEraseAt(eraseTapPoint.x, eraseTapPoint.y, true);
            redoEraseTapPoints.add(eraseTapPoint);
        }
    }

    /**
     * Replays the fill with erase = false (black) and returns the point to the undo stack; with an
     * empty redo stack nothing happens.
     */
    public void redoEraseTap(){
        if (redoEraseTapPoints.size() > 0) {
            Point redoEraseTapPoint = redoEraseTapPoints.remove(redoEraseTapPoints.size() - 1);
            floodEraseAt(redoEraseTapPoint.x, redoEraseTapPoint.y, false);
            eraseTapPoints.add(redoEraseTapPoint);
        }
    }

    /**
     * Fresh buffers of scaledBitmap's size are read from imageBitmap and erasedBitmap with
     * scaledBitmap's width as row stride, then written back with imageBitmap's width and height,
     * so these copies assume imageBitmap, erasedBitmap and scaledBitmap share one size.
     */
    public void floodEraseAt(final int x, final int y, final boolean erase) {

        EraseState.visitedMask = new boolean[scaledBitmap.getWidth() * scaledBitmap.getHeight()];
        EraseState.bufferWidth = scaledBitmap.getWidth();
        EraseState.bufferHeight = scaledBitmap.getHeight();
        EraseState.originalPixels = new int[scaledBitmap.getWidth() * scaledBitmap.getHeight()];
        EraseState.erasedPixels = new int[scaledBitmap.getWidth() * scaledBitmap.getHeight()];
        imageBitmap.getPixels(EraseState.originalPixels, 0, scaledBitmap.getWidth(), 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        erasedBitmap.getPixels(EraseState.erasedPixels, 0, scaledBitmap.getWidth(), 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());

        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        paint.setXfermode(srcOutMode);

        // Passed as the fill's target bitmap; it is a new ARGB_4444 bitmap of the image's size and
        // is not read after the fill.
        Bitmap alphaMask = Bitmap.createBitmap(imageBitmap.getWidth(),imageBitmap.getHeight(), Bitmap.Config.ARGB_4444);

        lastPoint=new Point(x,y);

        // Black marks the region as hidden once the XOR pass runs; transparent brings it back,
        // which is how undo works.
        int colorToErase = Color.TRANSPARENT;

        if (!erase) {
            colorToErase = Color.BLACK;
        }

        // Taps at or past the right or bottom edge do nothing, not even the listener call.
        if (lastPoint.x<imageBitmap.getWidth() && lastPoint.y<imageBitmap.getHeight())
        {

            //the fill runs inside the constructor
            new FloodFillThread(null,null,alphaMask,lastPoint,imageBitmap.getPixel(lastPoint.x,lastPoint.y), colorToErase,EraseState.erasedPixels,true);
            // The tapped pixel's color is the seed color and colorToErase the fill color.
            // erasedPixels is passed as the pixel buffer and copied back
            // into erasedBitmap here. The thread object is discarded without being started, so its
            // run() never executes.
            erasedBitmap.setPixels(EraseState.erasedPixels,0,imageBitmap.getWidth(),0,0,imageBitmap.getWidth(),imageBitmap.getHeight());
            // Makes the next onDraw rebuild the whole layer so the changed erasedBitmap is
            // composited.
            redrawAll = true;
            invalidate();

            if (listener != null)
            {
                listener.onFloodFill(erase);
            }

        }
    }

    /**
     * While either flag is set, single-finger touches build no strokes and taps fill instead.
     */
    public boolean eraseTapEnabled = false, colorTapEnabled = false;

    /**
     * Tap stacks, separate from the stroke stacks: each holds layer-coordinate seeds, and undo
     * moves the last one to the matching redo list.
     */
    ArrayList<Point> eraseTapPoints = new ArrayList<>();
    ArrayList<Point> redoEraseTapPoints = new ArrayList<>();
    ArrayList<Point> drawTapPoints = new ArrayList<>();
    ArrayList<Point> redoDrawTapPoints = new ArrayList<>();

    /**
     * Replays the color-range fill with erase = false, so matching pixels turn opaque black again.
     */
    public void redoDrawTap(){
        if (redoDrawTapPoints.size() > 0) {
            Point redoDrawTapPoint = redoDrawTapPoints.remove(redoDrawTapPoints.size() - 1);
            colorRangeEraseAt(redoDrawTapPoint.x, redoDrawTapPoint.y, false);
            drawTapPoints.add(redoDrawTapPoint);
        }
    }

    /**
     * Replays with erase = true, giving every pixel that matches the current image color at that
     * point alpha 0.
     */
    public void undoDrawTap(){
        if (drawTapPoints.size() > 0) {
            Point drawTapPoint = drawTapPoints.remove(drawTapPoints.size() - 1);
            colorRangeEraseAt(drawTapPoint.x, drawTapPoint.y, true);
            redoDrawTapPoints.add(drawTapPoint);
        }
    }

    /**
     * Marks every pixel in the whole image, connected or not, whose RGB is close to the tapped
     * one; alpha is not compared. As in floodEraseAt, a point at or past the image's right or
     * bottom edge is ignored. The same buffer size rule as floodEraseAt applies.
     */
    public void colorRangeEraseAt(final int x, final int y, final boolean erase) {

        // EraseState.bufferWidth and bufferHeight are not set here; they keep the values from the
        // last floodEraseAt.
        EraseState.visitedMask = new boolean[scaledBitmap.getWidth() * scaledBitmap.getHeight()];
        EraseState.originalPixels = new int[scaledBitmap.getWidth() * scaledBitmap.getHeight()];
        EraseState.erasedPixels = new int[scaledBitmap.getWidth() * scaledBitmap.getHeight()];
        imageBitmap.getPixels(EraseState.originalPixels, 0, scaledBitmap.getWidth(), 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        erasedBitmap.getPixels(EraseState.erasedPixels, 0, scaledBitmap.getWidth(), 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());

        lastPoint=new Point(x,y);

        // When this returns early, the EraseState buffers above are already replaced but
        // erasedBitmap is left untouched.
        if (lastPoint.x >= imageBitmap.getWidth() || lastPoint.y >= imageBitmap.getHeight())
            return;

        int colorToErase = imageBitmap.getPixel(lastPoint.x, lastPoint.y);

        // Channels of the tapped color; the alpha values read here and in the loop take no part in
        // the match.
        int R = (colorToErase >>> 16) & 0xff;
        int A = (colorToErase >>> 24) & 0xff;
        int G = (colorToErase >>> 8) & 0xff;
        int B = (colorToErase) & 0xff;

        // Marked pixels become black with alpha 255 for a tap or redo, and alpha 0 for an undo.
        int newAlpha = 0;

        if (!erase) {
            newAlpha = 255;
        }

        //mark every pixel whose color is within 10 of the tapped one on each channel
        for (int i = 0; i < EraseState.originalPixels.length; i++) {

            int r2 = (EraseState.originalPixels[i] >>> 16) & 0xff;
            int a2 = (EraseState.originalPixels[i] >>> 24) & 0xff;
            int g2 = (EraseState.originalPixels[i] >>> 8) & 0xff;
            int b2 = (EraseState.originalPixels[i]) & 0xff;

            // Bounds are exclusive, so each channel may differ by at most 9: with R = 100, r2 from
            // 91 to 109 matches while 90 and 110 do not.
            if ((r2 > R - 10 && r2 < R + 10) && (g2 > G - 10 && g2 < G + 10) && (b2 > B - 10 && b2 < B + 10)) {
                EraseState.erasedPixels[i] = Color.argb(newAlpha, 0, 0, 0);
            }
        }

        // Written back with imageBitmap's width as stride, so the buffer must be at least
        // imageBitmap's width times height.
        erasedBitmap.setPixels(EraseState.erasedPixels, 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
        redrawAll = true;
        invalidate();
        if (listener != null)
        {
            listener.onColorFill(erase);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    private PorterDuffXfermode srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    //Image size and scales at which a path was drawn
    public class PathInfo {
        public int imageWidth;
        public int imageHeight;
        /**
         * Copied from the view when the stroke ends; onDraw divides by fitScale when scaling the
         * path for replay and may overwrite it with the current pathScale.
         */
        public float pathScale;
        public float fitScale;
    }

    /**
     * Total scale baseScale * pinchScale, recomputed in onDraw and lowered or raised by
     * clampZoomAndOffset; used both for the matrix and to map touches to layer pixels.
     */
    public float zoom;
    /**
     * Last stroke point in view coordinates; the cursor is drawn there too.
     */
    public float lastX;
    public float lastY;

    /**
     * Vertical shift in layer pixels applied to stroke points so the stroke lands above the
     * finger; drawCursor multiplies it by zoom to draw in view pixels.
     */
    public int cursorOffset;
    /**
     * Holds all information about existing paths
     */
    public ArrayList<PathInfo> pathInfos;


    /**
     * Instance of the original image
     */
    public Bitmap imageBitmap;

    /**
     * Additional image bitmap, recycled in releaseResources().
     */
    public Bitmap backupBitmap;

    /**
     * SRC_IN keeps the image only where the layer already has alpha, so the layer's alpha works as
     * the visibility mask.
     */
    Paint layerPaint;

    /**
     * layerCanvas draws into layerBitmap.
     */
    public Canvas tempCanvas, layerCanvas;

    /**
     * Coordinates of pointer 0 only, in view pixels.
     */
    public float touchX, touchY;

    public Point lastPoint;

    public boolean touchEnded, showCursor;

    /**
     * Cleared when a second finger comes down, so the stroke in progress stops growing and is not
     * recorded; set again by the next startStroke.
     */
    boolean touchActive = true;

    ScaleGestureDetector scaleDetector;

    /**
     * Layer offset that keeps the pivot fixed under zoom, pivot - pivot / zoom; pivot 540 at zoom
     * 2 gives 270. Both stay 0 until a pinch sets a pivot.
     */
    float originX, originY;
    float moveDx, moveDy;

    /**
     * Committed pan in layer units; deltaX and deltaY hold the part of the current two-finger drag
     * not yet committed.
     */
    int accumulatedX = 0, accumulatedY = 0;

    /**
     * Center of the view, set when a second finger goes down; used as the zoom center by the
     * matrix and the origin math.
     */
    float pivotX, pivotY;


    private GestureDetectorCompat gestureDetector;

    /**
     * Calculates canvas matrix for scaling and transforming
     */
    Matrix viewMatrix;

    //first view size, used to calculate pathScale
    int viewWidth = -1, viewHeight = -1;


    boolean multiTouch = false;

    public EraserView(Context context) {
        super(context);
        this.context = context;
        initialize();
        // initialize has already run, so the lists and paints exist before the detector can
        // deliver a tap.
        gestureDetector = new GestureDetectorCompat(context, this);
    }

    public EraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
        gestureDetector = new GestureDetectorCompat(context, this);
    }

    public EraserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initialize();
        gestureDetector = new GestureDetectorCompat(context, this);
    }

    /**
     * Leaves erasePaint in draw-mode form (transparent, CLEAR) while eraseMode is still false,
     * matching setDrawMode.
     */
    private void initialize() {
        paths = new ArrayList<>();
        redoPaths = new ArrayList<>();
        paints = new ArrayList<>();
        redoPaints = new ArrayList<>();
        pathInfos = new ArrayList<>();

        setFocusableInTouchMode(true);
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setStyle(Paint.Style.STROKE);
        //default scratch width
        erasePaint.setStrokeWidth(64);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        //make it erase to transparent
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        drawPaint = new Paint();
        drawPaint.setColor(Color.BLACK);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        cursorPaint.setColor(Color.BLUE);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(10);
        cursorPaint.setStrokeCap(Paint.Cap.ROUND);
        cursorPaint.setStrokeJoin(Paint.Join.ROUND);

        tempCanvas = new Canvas();
        layerPaint = new Paint();
        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        initScaleDetector();

        viewMatrix = new Matrix();
    }

    //Initialize detector that will detect zoom gesture
    private void initScaleDetector() {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener(){
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning false keeps the detector measuring from the start of the pinch, so
                // pinchScale holds the total factor of the current gesture; baseScale 1.5 with a
                // factor of 1.2 gives zoom 1.8, committed into baseScale when a finger lifts.
                pinchScale = detector.getScaleFactor();

                return false;
            }
        });
    }


    /**
     * Changes paint instruction to erase bitmap instead of drawing on it
     */
    public void setEraseMode() {

        // Strokes become opaque black with normal blending, making the layer opaque again where
        // drawn, so the next SRC_IN image pass shows the image there.
        eraseMode = true;
        erasePaint.setXfermode(null);
        erasePaint.setAlpha(0xFF);
        erasePaint.setColor(Color.BLACK);
    }

    /**
     * Redo last scratched path
     */
    public void redo() {

        // Re-applies the paint settings for the current mode; the restored stroke itself replays
        // with its own snapshot from paints, not with erasePaint.
        if (!eraseMode) {
            setDrawMode();
        }else {
            setEraseMode();
        }

        if (redoPaths.size() > 0) {
            paths.add(redoPaths.remove(redoPaths.size() - 1));
            paints.add(redoPaints.remove(redoPaints.size() - 1));
            redrawAll = true;
            invalidate();
        }
    }

    /**
     * Undo last scratched path
     */
    public void undo() {
        // pathInfos is not shortened here, so its entry for an undone path stays at the same index
        // and matches again on redo; startStroke trims such entries when a new stroke starts.
        if (paths.size() > 0) {
            redoPaths.add(paths.remove(paths.size() - 1));
            redoPaints.add(paints.remove(paints.size() - 1));
            redrawAll = true;
            invalidate();
        }

        if (!eraseMode) {
            setDrawMode();
        }else {
            setEraseMode();
        }
    }

    /**
     * Gets current scratch width
     */
    public float getScratchWidth() {
        // Width of the live stroke; recorded strokes keep the width captured in their paint
        // snapshot.
        return erasePaint.getStrokeWidth();
    }

    /**
     * Allows changing persistent scratch width
     */
    public void setScratchWidth(float newWidth) {
        this.erasePaint.setStrokeWidth(newWidth);
    }


    /**
     * True until onDraw's first image pass.
     */
    boolean needsImageDraw = true;

    /**
     * Asks the next onDraw for a full layer rebuild; onDraw clears it after drawing the image.
     */
    public boolean redrawAll = true;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs only while needsLayout is true, so later size changes keep the existing layer and
        // scales.
        if (needsLayout) {
            // Guarded by layerCanvas because releaseResources nulls both layerCanvas and
            // layerBitmap.
            if (this.layerCanvas != null) {
                this.layerBitmap.recycle();
            }

            if (imageBitmap != null) {
                //path rescaling should happen only if new imageBitmap has been set!
                rescalePaths = true;

                //set initial surface dimensions
                if (viewWidth == -1) {
                    viewWidth = w;
                    viewHeight = h;
                }
                int W = imageBitmap.getWidth();
                int H = imageBitmap.getHeight();

                //Scale bitmap so it covers the whole view
                fitScale = Math.max((float) w / W, (float) h / H);
                // Rescales scaledBitmap from itself, so it must already exist when imageBitmap is
                // set.
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, (int) (W * fitScale), (int) (H * fitScale), true);
                // For a 1080x1920 view and a 1000x1000 image, fitScale = max(1.08, 1.92) = 1.92
                // and the layer is 1920x1920; with viewWidth 1080 recorded on the first call,
                // pathScale = max(1920/1080, 1920/1920) ≈ 1.78.
                layerBitmap = Bitmap.createBitmap((int) (W * fitScale), (int) (H * fitScale), Bitmap.Config.ARGB_8888);
                //set path scale (quality of result!)
                pathScale = Math.max((float) W * fitScale / viewWidth, (float) H * fitScale / viewHeight);

                layerCanvas = new Canvas(layerBitmap);
            } else {
                layerBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                layerCanvas = new Canvas(layerBitmap);
            }

            needsLayout = false;

            //reset zoom variables
            accumulatedY = accumulatedX = deltaY = deltaX = 0;
            // Pan offsets and the running pinch are reset, but baseScale keeps the zoom.
            pinchScale = 1;
        }

    }

    /**
     * Strokes in this mode clear the layer to transparent, so the SRC_IN image pass leaves those
     * pixels empty; the stroke width is kept.
     */
    public void setDrawMode(){
        eraseMode = false;
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Uncommitted pan of the current two-finger drag in view pixels, added straight to layer
     * offsets, so at zoom 2 a 100-pixel drag moves the image 200 pixels on screen.
     */
    int deltaX = 0, deltaY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the view's own handling; onSingleTapUp and the
        // pinch factor come from here.
        gestureDetector.onTouchEvent(event);

        this.scaleDetector.onTouchEvent(event);

        touchX = event.getX(0);
        touchY = event.getY(0);

        if (event.getPointerCount() < 2) {
            //strokes are drawn only while no tap mode is active

            if (!eraseTapEnabled && !colorTapEnabled) {
                multiTouch = false;
                if (imageBitmap != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        startStroke(touchX, touchY);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        extendStroke(touchX, touchY);
                        postInvalidate();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        finishStroke();
                        postInvalidate();
                    }
                }
            }
        } else {
            // After this, single-finger moves are ignored by extendStroke until a new ACTION_DOWN
            // starts a stroke.
            touchActive = false;
            multiTouch = true;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pinchDownX = (int) event.getX(0);
                    pinchDownY = (int) event.getY(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    pinchMoveX = (int) event.getX(0);
                    pinchMoveY = (int) event.getY(0);
                    // Delta is down minus current, so moving the finger 50 pixels right gives
                    // deltaX = -50, a smaller translateX and an image shifted right.
                    deltaX = pinchDownX - pinchMoveX;
                    deltaY = pinchDownY - pinchMoveY;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    pinchDownX = (int) event.getX(0);
                    pinchDownY = (int) event.getY(0);
                    // Integer halves of the view size, so an odd width loses half a pixel.
                    pivotX = this.getWidth() / 2;
                    pivotY = this.getHeight() / 2;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Commits the pinch and drag, so the next gesture starts from what is on
                    // screen now.
                    baseScale *= pinchScale;
                    pinchScale = 1f;
                    accumulatedX += deltaX;
                    accumulatedY += deltaY;
                    deltaX = 0;
                    deltaY = 0;
                    break;
                case MotionEvent.ACTION_UP:
                    baseScale *= pinchScale;
                    pinchScale = 1f;
                    accumulatedX += deltaX;
                    accumulatedY += deltaY;
                    deltaX = 0;
                    deltaY = 0;
                    break;
            }

            // Recomputed here as well as in onDraw, so taps mapped before the next frame already
            // use the new zoom and pan.
            zoom = baseScale * pinchScale;
            originX = -pivotX / zoom + pivotX;
            originY = -pivotY / zoom + pivotY;

            translateX = accumulatedX + deltaX;
            translateY = accumulatedY + deltaY;

            postInvalidate();
        }

        return true;
    }

    boolean pathDirty;
    
    private void startStroke(float cx, float cy) {
        touchActive = true;
        touchEnded = false;
        // Starting a new stroke drops the stroke redo history, and the records of the undone
        // strokes kept past the end of paths.
        redoPaths.clear();
        redoPaints.clear();
        // Works because undo leaves pathInfos longer than paths; when both lists are the same
        // length this clears an empty range.
        pathInfos.subList(paths.size(), pathInfos.size()).clear();

        if (listener != null) {
            listener.onStrokeStart(cx,cy);
        }

        currentPath.reset();
        // Same view-to-layer mapping as taps, shifted up by cursorOffset layer pixels.
        currentPath.moveTo((cx/zoom+translateX+originX), (cy/zoom+translateY+originY-cursorOffset));

        //set original point
        lastX = cx;
        lastY = cy;
    }

    int translateX;
    int translateY;

    int pinchDownX, pinchDownY, pinchMoveX, pinchMoveY;

    private void extendStroke(float nextX, float nextY) {
        if (touchActive) {
            showCursor = true;
            //calculate how far the finger has been moved
            moveDx = Math.abs(nextX - lastX);
            moveDy = Math.abs(nextY - lastY);

            //quadratic Bézier curve looks much more natural than straight segments
            if (moveDx >= 2 || moveDy >= 2) {
                // The previous point is the control point and the midpoint the end point, so
                // segments join smoothly; moves under 2 view pixels on both axes add nothing and
                // keep lastX/lastY, letting small moves add up.
                currentPath.quadTo((lastX/zoom+translateX+originX), (lastY/zoom+translateY+originY-cursorOffset), (lastX + nextX) / 2 / zoom+translateX+originX, (lastY + nextY) / 2 / zoom+translateY+originY-cursorOffset);
                lastX = nextX;
                lastY = nextY;
            }
            // Set on any move while the stroke is active, even one too small to add a segment.
            pathDirty = true;
        }
    }



    private void finishStroke() {
        touchEnded = true;
        if (touchActive) {
            //if the path has been changed, add it to the list
            if (pathDirty) {
                if (!eraseMode) {
                    // Draw-mode strokes are burned into the layer now; erase-mode strokes were
                    // already painted each frame by onDraw.
                    layerCanvas.drawPath(currentPath, erasePaint);
                }
                paths.add(currentPath);

                if (listener != null)
                {
                    listener.onStrokeEnd();
                }

                // Records the image size and scales in force when the stroke ends; onDraw compares
                // them on replay to decide whether to rescale.
                PathInfo pathInfo = new PathInfo();
                pathInfo.imageWidth = imageBitmap.getWidth();
                pathInfo.imageHeight = imageBitmap.getHeight();
                pathInfo.pathScale = pathScale;
                pathInfo.fitScale = fitScale;
                pathInfos.add(pathInfo);

                Log.i("ScratchView", "Dodao novu putanju");

                //make a snapshot of current erasePaint and use it for the existing path
                Paint paintCopy = new Paint();
                // erasePaint changes with mode and width, so replay needs a copy of its current
                // values; antialias and dither are turned on only in the copy.
                paintCopy.setStyle(erasePaint.getStyle());
                paintCopy.setAntiAlias(true);
                paintCopy.setDither(true);
                paintCopy.setStrokeJoin(Paint.Join.ROUND);
                paintCopy.setStrokeCap(Paint.Cap.ROUND);
                paintCopy.setXfermode(erasePaint.getXfermode());
                paintCopy.setAlpha(erasePaint.getAlpha());
                paintCopy.setColor(erasePaint.getColor());
                paintCopy.setStrokeWidth(erasePaint.getStrokeWidth());
                paints.add(paintCopy);

                pathDirty = false;
            }
            // A new object, because paths keeps the old one and startStroke would otherwise reset
            // it.
            currentPath = new Path();

            // Re-applies erasePaint for the current mode before the next stroke.
            if (eraseMode) {
                setEraseMode();
                Log.i("SCRATCHVIEW","postavio Erase");
            } else {
                setDrawMode();
                Log.i("SCRATCHVIEW","postavio Draw");
            }
        }
    }

    boolean needsBlackReset = true;

    /**
     * Called from onDraw before the matrix is built. Each zoom correction also sets baseScale =
     * zoom / pinchScale so the next baseScale * pinchScale yields the clamped value. Example: a
     * 1920-wide layer in a 1080-wide view at zoom 0.5 is 960 wide, below 1080, so zoom becomes
     * 1080 / 1920 = 0.5625.
     */
    public void clampZoomAndOffset() {
        //Don't allow zoom to be out of bounds
        //Narrower than the view
        if (layerBitmap.getWidth() * zoom < getWidth()) {
            zoom = (float) getWidth() / layerBitmap.getWidth();
            Log.i("ScratchView", "manji scaleX");
            baseScale = zoom / pinchScale;
            originX = -pivotX / zoom + pivotX;
            originY = -pivotY / zoom + pivotY;
            translateX = accumulatedX + deltaX;
            translateY = accumulatedY + deltaY;
        }
        //Zoomed in too far
        if (zoom > 2) {
            Log.i("ScratchView", "manji scaleX");
            zoom = 2;
            baseScale = zoom / pinchScale;
            originX = -pivotX / zoom + pivotX;
            originY = -pivotY / zoom + pivotY;
            translateX = accumulatedX + deltaX;
            translateY = accumulatedY + deltaY;
        }
        //Shorter than the view
        if (layerBitmap.getHeight() * zoom < getHeight()) {
            zoom = (float) getHeight() / layerBitmap.getHeight();
            Log.i("ScratchView", "manji scaleY");
            baseScale = zoom / pinchScale;
            originX = -pivotX / zoom + pivotX;
            originY = -pivotY / zoom + pivotY;
            translateX = accumulatedX + deltaX;
            translateY = accumulatedY + deltaY;
        }

        //keep the image edges from moving inside the view
        if (-translateX > Math.abs(originX)) {
            // Left edge: with originX 270 at zoom 2 and pivot 540, translateX -300 is raised to
            // -270, putting layer x 0 at view x 0; accumulatedX is adjusted so accumulatedX +
            // deltaX still equals translateX.
            translateX = (int) -Math.abs(originX);
            accumulatedX = translateX - deltaX;
        }
        if (-translateY > Math.abs(originY)) {
            translateY = (int) -Math.abs(originY);
            accumulatedY = translateY - deltaY;
        }
        if ((-translateX - Math.abs(originX) + scaledBitmap.getWidth()) * zoom < getWidth()) {
            // Right edge uses scaledBitmap's width, so the pan limit follows the scaled image size
            // rather than the layer.
            translateX = -(int) (getWidth() / zoom - scaledBitmap.getWidth() + Math.abs(originX));
            accumulatedX = translateX - deltaX;
            Log.i("ScratchView", "PRESAO");
        }
        if ((-translateY - Math.abs(originY) + scaledBitmap.getHeight()) * zoom < getHeight()) {
            translateY = -(int) (getHeight() / zoom - scaledBitmap.getHeight() + Math.abs(originY));
            accumulatedY = translateY - deltaY;
            Log.i("ScratchView", "PRESAO");
        }
    }

    /**
     * Drawn on the screen canvas in view coordinates, so lastX/lastY need no mapping; offset and
     * radius are multiplied by zoom to match the layer.
     */
    public void drawCursor(Canvas canvas) {

        if (showCursor) {
            if (AppState.brushSize <= 0)
            {
                // Writes the raised value back to the shared AppState.brushSize, not to a local
                // copy.
                AppState.brushSize = 1;
            }

            //brush outline, shifted up by the cursor offset
        canvas.drawCircle(lastX, lastY -cursorOffset*zoom, AppState.brushSize / 2 * zoom, cursorPaint);

        }
    }

    /**
     * Half the cursor radius, at the finger itself without the cursor offset.
     */
    public void drawTouchDot(Canvas canvas) {

        if (showCursor) {
            //marker at the finger position
            canvas.drawCircle(lastX, lastY, AppState.brushSize / 4 * zoom, cursorPaint);

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (imageBitmap != null) {


            // Recomputed each frame; the zero check keeps the later divisions by zoom defined.
            zoom = baseScale * pinchScale;

            if (zoom == 0) {
                zoom = 1;
            }

            viewMatrix.reset();

            // Clamping before building the matrix keeps zoom within its limits and the image edges
            // at or beyond the view edges in the frame drawn.
            clampZoomAndOffset();

            viewMatrix.postScale(zoom, zoom);
            // The resulting matrix maps a layer point p to pivot + zoom * (p - translate - pivot),
            // the inverse of the touch mapping used for taps and strokes.
            viewMatrix.preTranslate(-translateX - pivotX, -translateY - pivotY);

            viewMatrix.postTranslate(pivotX, pivotY);

            // One-time fill of a new layer; afterwards only redrawAll repaints the background.
            if (needsBlackReset) {
                Log.i("ScratchView", "resetovao na crno");
                layerCanvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
                layerCanvas.drawBitmap(erasedBitmap, 0, 0, drawPaint);
                needsBlackReset = false;
            }


            if (redrawAll) {

                Log.i("ScratchView", "usao u ponovno crtanje svega");


                // Opaque black makes the whole image visible; the XOR draw then clears it wherever
                // erasedBitmap is opaque.
                layerCanvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
                layerCanvas.drawBitmap(erasedBitmap, 0, 0, drawPaint);

                //redraw paths from history, all of them, in new scale
                    for (int i = 0; i < paths.size(); i++) {

                        // Each path is scaled by pathScale / its fitScale and the scale is undone
                        // right after, because layerCanvas keeps its matrix between draws;
                        // pathScale 1.5 with a recorded fitScale of 1 draws the path 1.5 times
                        // larger.
                        if (rescalePaths) {
                            layerCanvas.scale(pathScale * 1 / pathInfos.get(i).fitScale, pathScale * 1 / pathInfos.get(i).fitScale);
                            layerCanvas.drawPath(paths.get(i), paints.get(i));
                            //reset scale to fit current one
                            layerCanvas.scale(1 / (pathScale) * pathInfos.get(i).fitScale, 1 / (pathScale) * pathInfos.get(i).fitScale);
                        } else {
                            // Scaled only when both width and height differ from the recorded
                            // image size; otherwise drawn as is, and its fitScale is set to the
                            // current pathScale for later rescale passes.
                            if (pathInfos.get(i).imageWidth != imageBitmap.getWidth() && pathInfos.get(i).imageHeight != imageBitmap.getHeight()) {
                                layerCanvas.scale(pathScale * 1 / pathInfos.get(i).fitScale, pathScale * 1 / pathInfos.get(i).fitScale);
                                layerCanvas.drawPath(paths.get(i), paints.get(i));
                                //reset scale to fit current one
                                layerCanvas.scale(1 / (pathScale * 1 / pathInfos.get(i).fitScale), 1 / (pathScale * 1 / pathInfos.get(i).fitScale));
                            } else {
                                layerCanvas.drawPath(paths.get(i), paints.get(i));
                                pathInfos.get(i).fitScale = pathScale;
                            }

                        }
                    }
                    // Rescaling applies to a single rebuild after onSizeChanged.
                    rescalePaths = false;

            } else if (touchActive) {
                // Without a full rebuild, only the live path is added over the existing layer,
                // using the live erasePaint.
                Log.i("ScratchView", "crta putanju");
                //draw current path in normal scale if user moves the finger
                layerCanvas.drawPath(currentPath, erasePaint);
            }


            //draw image above erase paths
            if (redrawAll || needsImageDraw || eraseMode) {
                // Erase mode needs the image every frame because black strokes cover its colors;
                // CLEAR strokes in draw mode only remove pixels, so the existing layer stays
                // valid.
                Log.i("ScratchView", "Crta bitmapu iznad");
                layerCanvas.drawBitmap(imageBitmap, 0, 0, layerPaint);
                redrawAll = false;
                needsImageDraw = false;
            }

            // The view canvas is drawn only through viewMatrix; the layer itself stays in layer
            // pixels.
            canvas.drawBitmap(layerBitmap, viewMatrix, null);

            drawCursor(canvas);
            drawTouchDot(canvas);

        }
    }

    /**
     * Allow manualy releasing and clearing some resources
     */
    public void releaseResources() {
        // After this imageBitmap is null, so onDraw and stroke input do nothing until a new image,
        // scaledBitmap and erasedBitmap are set.
        if (layerBitmap != null) {
            layerBitmap.recycle();
            layerBitmap = null;
        }

        if (erasedBitmap != null) {
            erasedBitmap.recycle();
            erasedBitmap = null;
        }

        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }

        if (imageBitmap != null) {
            imageBitmap.recycle();
            imageBitmap = null;
        }

        if (backupBitmap != null) {
            backupBitmap.recycle();
            backupBitmap = null;
        }

        clearList(paths);
        clearList(redoPaths);
        clearList(paints);
        clearList(redoPaints);
        clearList(pathInfos);
        clearList(drawTapPoints);
        clearList(eraseTapPoints);
        clearList(redoDrawTapPoints);
        clearList(redoEraseTapPoints);

        // A null layerCanvas makes onSizeChanged skip recycling the layerBitmap that is already
        // gone.
        layerCanvas = null;
    }

    /**
     * Clear list of items
     *
     * @param list list instance
     */
    private void clearList(ArrayList list) {
        // Accepts null so releaseResources can clear every list without checks.
        if (list != null) {
            list.clear();
        }
    }

}
