package com.telmeLix.customComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.telmeLix.ColorSplashActivity;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;

// *********************************************************************************************
// */** <summary>
// *       Ova klasa je primarna klasa u kojoj se sve dešava od početka do kraja, klasa je
// *       odgovorna za crtanje, zumiranje funkcionalnost EraseModa i DrawModa, kao i za zaključavanje skrolanja
// *        po x i y osama prilikom uvećavanja i umanjivanja uz pomoć mogućnosti grafičkog okruženja
// * </summary>
// * *********************************************************************************************
public class ScratchView extends View {

    Context context;
    public final Paint brushPaint = new Paint();
    private Path currentPath = new Path();
    public Canvas scratchCanvas;
    public Canvas bufferCanvas;
    public Bitmap originalBitmap;
    public Bitmap imageBitmap;
    public Bitmap backgroundBitmap;
    public Bitmap scratchBitmap;
    public ArrayList<Path> drawnPaths;
    public ArrayList<Path> undonePaths;
    Paint imagePaint;
    Matrix matrix;
    boolean rescaling = false;
    //pinch to zoom
    float scale;
    float pivotX;    //** Centar po osi X **
    float pivotY;   //** Centar po osi Y **
    //Logic of two finger scrolling
    int offsetX;   //Zbir committedX i gestureDx
    int offsetY;
    int committedX;
    int committedY;
    int anchorX = 0; //Start position of two finger scroll
    int anchorY = 0; //Start position of two finger scroll
    int currentX = 0; //Trenutna pozicija prvog prsta pri skrolovanju sa dva prsta
    int currentY = 0;
    int gestureDx = 0;
    int gestureDy = 0;
    float deltaX;
    float deltaY;
    public float lastX;
    public boolean needsSetup = true;
    public boolean touchReleased;
    public float lastY;
    public boolean eraseMode;
    //Pomak koordinata zbog skaliranja oko centra displeja
    float focusOffsetX;
    float focusOffsetY;
    public ArrayList<PathRecord> pathRecords;
    public ArrayList<Paint> pathPaints;
    public ArrayList<Paint> undonePaints;
    public boolean fullRedraw = true;
    float fitScale = 1f;
    float scaleRatio = 1f;
    int viewWidth = -1;
    int viewHeight = -1;
    //Delegat koji hvata multitouch gestove
    ScaleGestureDetector scaleDetector;
    boolean multiTouch;
    boolean pathDirty;
    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * *@param context Glavni kontekst koji refrenca Glavnu Aktivnost
    // * </summary>
    // * ********************************************************************************************************
    public ScratchView(Context context) {
        super(context);
        this.context = context;
        initView();
    }
    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * *@param context Glavni kontekst koji refrenca Glavnu Aktivnost
    // * </summary>
    // * *@param attrs  AttributeSet koji sadrzi sve atribute definisane u XML-u sa pomocu kojih inflejtamo view
    // * ********************************************************************************************************
    public ScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ScratchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }
    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * *@desc Inicijalizuje View sa svim potrebnim statičnim vrijednostima
    // * </summary>
    // * 
    // * ********************************************************************************************************
    private void initView() {
        drawnPaths = new ArrayList<Path>();
        undonePaths = new ArrayList<Path>();
        pathPaints = new ArrayList<Paint>();
        undonePaints = new ArrayList<Paint>();
        pathRecords = new ArrayList<PathRecord>();
        setFocusableInTouchMode(true);

        //Brush parametri
        brushPaint.setColor(Color.TRANSPARENT);
        brushPaint.setStyle(Paint.Style.STROKE);
        // The width is in bitmap pixels, because paths are stored in bitmap coordinates. At scale
        // 2 a 64-pixel brush covers 128 screen pixels.
        brushPaint.setStrokeWidth(64);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        bufferCanvas = new Canvas();
        imagePaint = new Paint();
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        //Inicijalizovac detektora za pinch-to-zoom funkcionalnost
        initScaleDetector();
        matrix = new Matrix();
    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // *
    // *  
    // * *@desc Metoda koja inicijalizuje detekciju koliko puta se pinch gestom primaknuo ili udaljio od objekta
    // * </summary>
    // *
    //* ********************************************************************************************************

    private void initScaleDetector() {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // onScale returns false, so the detector keeps measuring the factor from the start
                // of the pinch, not from the last event. pinchScale is therefore the whole pinch
                // so far and is folded into committedScale when a finger lifts.
                pinchScale = detector.getScaleFactor();
                return false;
            }
        });

    }

    //Screen scaling
    float pinchScale = 1f;
    float committedScale = 1f;


    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * *@desc Ova metoda definise brush kod EraseModa
    // * </summary>
    // *
    // * *******************************************************************************
    public void enableEraseMode() {
        eraseMode = true;
        // The null xfermode gives normal painting with opaque black. The SRC_IN overlay later
        // turns that black back into image.
        brushPaint.setXfermode(null);
        brushPaint.setAlpha(0xFF);
        brushPaint.setColor(Color.BLACK);
    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * *@desc Vraca zadnju uklonjenu putanju iz undonePaths nazad u drawnPaths i ponovo iscrtava
    // * </summary>
    // *
    // * ********************************************************************************************************
    public void redo() {

        // This reapplies the current mode to brushPaint, so the brush matches eraseMode after the
        // stroke lists change.
        if (!eraseMode) {
            enableDrawMode();
        } else {
            enableEraseMode();
        }

        if (undonePaths.size() > 0) {
            //prebacuje zadnju putanju iz undonePaths u drawnPaths, swap put
            drawnPaths.add(undonePaths.remove(undonePaths.size() - 1));
            pathPaints.add(undonePaints.remove(undonePaints.size() - 1));
            fullRedraw = true;
            invalidate();

        }

    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * *@desc Uklanja zadnju iscrtanu putanju iz drawnPaths u undonePaths i ponovo iscrtava
    // * </summary>
    // *
    // * ********************************************************************************************************
    public void undo() {
        if (drawnPaths.size() > 0) {
            //prebacuje zadnju putanju iz drawnPaths u undonePaths
            undonePaths.add(drawnPaths.remove(drawnPaths.size() - 1));
            undonePaints.add(pathPaints.remove(pathPaints.size() - 1));
            fullRedraw = true;
            invalidate();
        }

        if (!eraseMode) {
            enableDrawMode();
        } else {
            enableEraseMode();
        }


    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * *@return float vrijednost širine scribble-a
    // * </summary>
    // *
    // * ********************************************************************************************************
    public float getScratchWidth() {
        return brushPaint.getStrokeWidth();
    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * 
    // * @param width Float vrijednost koja definise novu širinu scribble-a
    // * </summary>
    // * 
    // * ********************************************************************************************************
    public void setScratchWidth(float width) {
        brushPaint.setStrokeWidth(width);
    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * @param newWidth Nova širina View-a u pixelima
    // * @param newHeight Nova visina View-a u pixelima
    // * @param oldWidth Stara širina View-a u pixelima
    // * @param oldHeight Stara visina View-a u pixelima
    // * @desc Inicijalizuje nove vrijednosti componenti okvira u laownutu u odnosu na izmjenjene vrijednosti
    // * </summary>
    // * 
    // * ********************************************************************************************************

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // This runs once unless needsSetup is set true again from outside. The gesture state is
        // reset with it, so old offsets do not apply to the new bitmaps.
        if (needsSetup) {
            if (scratchCanvas == null) {
            } else {
                // The old scratch bitmap is recycled before being replaced. A non-null
                // scratchCanvas is taken to mean scratchBitmap exists.
                scratchBitmap.recycle();
            }
            if (imageBitmap != null) {
                // This makes the next full redraw rescale every recorded path to the new bitmap
                // size.
                rescaling = true;
                if (viewWidth == -1) {
                    viewWidth = newWidth; //store the initial view dimensions
                    viewHeight = newHeight;
                }
                int imageWidth = imageBitmap.getWidth();
                int imageHeight = imageBitmap.getHeight();
                // This is a cover fit: the larger ratio makes both sides at least the view size. A
                // 2000 x 3000 image in a 1080 x 1920 view gives max(0.54, 0.64) = 0.64 and a 1280
                // x 1920 bitmap.
                fitScale = Math.max((float) newWidth / imageWidth, (float) newHeight / imageHeight);
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (imageWidth * fitScale), (int) (imageHeight * fitScale), true);
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int) (imageWidth * fitScale), (int) (imageHeight * fitScale), true);
                scratchBitmap = Bitmap.createBitmap((int) (imageWidth * fitScale), (int) (imageHeight * fitScale), Bitmap.Config.ARGB_8888);
                // viewWidth and viewHeight hold the first layout size only. This ratio says how
                // much larger the current bitmaps are than that first view; in the example above
                // it is max(1280 / 1080, 1920 / 1920), about 1.19.
                scaleRatio = Math.max((imageWidth * fitScale) / viewWidth, (imageHeight * fitScale) / viewHeight);
                scratchCanvas = new Canvas(scratchBitmap);
            } else {
                scratchBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                scratchCanvas = new Canvas(scratchBitmap);
            }
            needsSetup = false;
            committedX = committedY = gestureDx = gestureDy = 0;
            pinchScale = 1f;
        }
    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * @desc Metoda koja inicijalizuje i podešava zapravo DARAW MODE
    // * </summary>
    // * 
    // * ********************************************************************************************************
    public void enableDrawMode() {
        eraseMode = false;
        brushPaint.setColor(Color.TRANSPARENT);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    //simple flag, a single finger doesn't draw while it's false
    boolean drawingEnabled = true;

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * @desc Zadatak prvog prsta: odradi stroke, Zadatak drugog prsta: scrolluj bez crtanja =>  for first finger events we are drawing and we also need
    // * to listen for second finger: we shouldn't draw if we scroll with 2 fingers and painting shouldn't continue even if the first finger is still held down
    // * Primatanje multitouch gesta => skrol, pinch...
    // * </summary>
    // * 
    // * ********************************************************************************************************
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        float x = event.getX(0);
        float y = event.getY(0);

        //Listen for the number of fingers
        if (event.getPointerCount() < 2) {
            multiTouch = false;

            if (imageBitmap != null) {

                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    startStroke(x, y);
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    continueStroke(x, y);
                    postInvalidate();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    finishStroke();
                    postInvalidate();
                }

            }
        } else {
            //more than one finger, disable drawing
            drawingEnabled = false;
            multiTouch = true;

            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_POINTER_DOWN: //drugi prst

                    anchorX = (int) event.getX(0);
                    anchorY = (int) event.getY(0);
                    // The zoom pivot is the centre of the view, not the pinch focus point.
                    pivotX = getWidth() / 2;
                    pivotY = getHeight() / 2;

                    break;

                case MotionEvent.ACTION_POINTER_UP:

                    // Folding the live pinch and drag into the committed values and zeroing them
                    // keeps scale = committedScale * pinchScale and offset = committed + gesture
                    // the same at the moment of release, so the view does not jump.
                    committedScale *= pinchScale; //passes last value and resets pinch value for later use
                    pinchScale = 1f;

                    //commit the gesture offsets
                    committedX += gestureDx;
                    committedY += gestureDy;

                    //reset current
                    gestureDy = 0;
                    gestureDx = 0;
                    break;

                case MotionEvent.ACTION_MOVE: //kad se pomjera ekranom
                    currentX = (int) event.getX(0);
                    currentY = (int) event.getY(0);

                    // This is anchor minus current. Moving the finger left by 100 gives gestureDx
                    // 100, which shifts the drawn content left by 100 * scale on screen, so the
                    // image follows the finger.
                    gestureDx = anchorX - currentX;
                    gestureDy = anchorY - currentY;

                    break;

                case MotionEvent.ACTION_DOWN: //prvi prst koji se spustio na ekran

                    anchorX = (int) event.getX(0);
                    anchorY = (int) event.getY(0);
                    break;

                case MotionEvent.ACTION_UP:

                    committedScale *= pinchScale;
                    pinchScale = 1f;

                    committedX += gestureDx;
                    committedY += gestureDy;

                    gestureDy = 0;
                    gestureDx = 0;
                    break;


            }

            // This is the same scale and focus offset that onDraw uses, so a stroke started right
            // after a gesture lands under the finger.
            scale = committedScale * pinchScale;
            focusOffsetX = -pivotX / scale + pivotX;
            focusOffsetY = -pivotY / scale + pivotY;

            //update x and y to translate
            offsetX = gestureDx + committedX;
            offsetY = gestureDy + committedY;
            postInvalidate();

        }
        return true;
    }


    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * 
    // * *@desc Metoda koja pocetnu tacku i on dodaje je u koordinatnoj ravni canvasa zajedno sa offsetima poslanim od strane pinch zooma
    // * </summary>
    // * 
    // * ********************************************************************************************************
    private void startStroke(float x, float y) {

        drawingEnabled = true;
        touchReleased = false;

        //Nova linija brise redo istoriju
        undonePaths.clear();
        undonePaints.clear();
        // The records of the undone strokes sit past the drawn ones and go with them.
        pathRecords.subList(drawnPaths.size(), pathRecords.size()).clear();

        ((ColorSplashActivity) context).findToolByTag(AppState.undoTool, false)
                .setImageResource(context.getResources().getIdentifier("icon_undo_button", "drawable", context.getPackageName()));
        ((ColorSplashActivity) context).findToolByTag(AppState.redoTool, false)
                .setImageResource(context.getResources().getIdentifier("icon_redo_button_disabled", "drawable", context.getPackageName()));

        currentPath.reset();
        //offset is where our image starts, scale is current scale of our coordinate space, focusOffset summarizes move due to scaling
        currentPath.moveTo((x / scale) + offsetX + focusOffsetX, (y / scale) + offsetY + focusOffsetY);
        lastX = x;
        lastY = y;

    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * *@param x  Float vrijednost tacke po X osi
    // * @param y  Float vrijednost tačke po Y osi
    // * 
    // * *@desc Nastavlja trenutnu putanju kvadratnom krivom
    // * </summary>
    // * 
    // * ********************************************************************************************************
    private void continueStroke(float x, float y) {
        if (drawingEnabled) {
            deltaX = Math.abs(x - lastX);
            deltaY = Math.abs(y - lastY);

            if (deltaX >= 2 || deltaY >= 2) {
                // The last point is the control point and the midpoint to the new point is the
                // end, giving a smooth curve through the midpoints. Moves under 2 screen pixels on
                // both axes are skipped without updating lastX and lastY. Small jitter therefore
                // adds up until it passes the threshold.
                currentPath.quadTo((lastX / scale) + offsetX + focusOffsetX, (lastY / scale) + offsetY + focusOffsetY, ((x + lastX) / 2 / scale) + offsetX + focusOffsetX, ((y + lastY) / 2 / scale) + offsetY + focusOffsetY);
                lastX = x;
                lastY = y;
            }
            //Putanja ima sadrzaj koji treba sacuvati
            pathDirty = true;
        }

    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * @desc Metoda koja prilikom razlicitih tipova akcija manipuliše sa kistom i preferencama 
    // * </summary>
    // *  
    // * ********************************************************************************************************
    private void finishStroke() {
        touchReleased = true;
        if (drawingEnabled) {
            if (pathDirty) {
                if (!eraseMode) {
                    scratchCanvas.drawPath(currentPath, brushPaint);
                }
                drawnPaths.add(currentPath);
                PathRecord pr = new PathRecord();
                pr.bitmapWidth = imageBitmap.getWidth();
                pr.bitmapHeight = imageBitmap.getHeight();
                pr.pageScale = scaleRatio;
                pr.baseScale = scaleRatio;
                pathRecords.add(pr);

                Log.i("ScratchView", "Dodao novu putanju");
                // Each stroke gets its own copy of the brush settings. Later changes to width,
                // colour or mode then leave strokes already recorded unchanged when they are
                // replayed.
                Paint p = new Paint();
                p.setStyle(brushPaint.getStyle());
                p.setAntiAlias(true);
                p.setDither(true);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setXfermode(brushPaint.getXfermode());
                p.setAlpha(brushPaint.getAlpha());
                p.setColor(brushPaint.getColor());
                p.setStrokeWidth(brushPaint.getStrokeWidth());
                pathPaints.add(p);
                pathDirty = false;

            }
            // A fresh Path is needed because drawnPaths holds a reference to the finished one.
            // Reusing it would let the next startStroke reset() wipe a recorded stroke.
            currentPath = new Path();
            if (eraseMode) {
                enableEraseMode();
                Log.i("SCRATCHVIEW", "postavio Erase");

            } else {
                enableDrawMode();
                Log.i("SCRATCHVIEW", "postavio Draw");

            }
        }
    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * @desc Metoda ogranicava skaliranje i scrollovanje prstom po osama X i Y
    // * </summary>
    // * 
    // * ********************************************************************************************************

    public void clampTranslation() {
        //clamp scale between minScale and maxScale
        if (((scratchBitmap.getWidth()) * scale) < getWidth()) {
            scale = getWidth() / scratchBitmap.getWidth();
            Log.i("ScratchView", "manji scaleX");

            // Dividing by the live pinchScale keeps committedScale * pinchScale equal to the
            // clamped scale. The next move event of the same pinch then does not jump back past
            // the limit.
            committedScale = scale / pinchScale; //pinch scale should stay what it is
            focusOffsetX = -pivotX / scale + pivotX;
            focusOffsetY = -pivotY / scale + pivotY;
            //update x and y to translate
            offsetX = gestureDx + committedX;
            offsetY = gestureDy + committedY;
        }
        if (scale > 2f) {
            scale = 2f;
            Log.i("ScratchView", "manji scaleX");
            committedScale = scale / pinchScale; //pinch scale should stay what it is
            focusOffsetX = -pivotX / scale + pivotX;
            focusOffsetY = -pivotY / scale + pivotY;
            //update x and y to translate
            offsetX = gestureDx + committedX;
            offsetY = gestureDy + committedY;
        }
        if ((scratchBitmap.getHeight() * scale) < getHeight()) {
            scale = getHeight() / scratchBitmap.getHeight();
            Log.i("ScratchView", "manji scaleY");
            committedScale = scale / pinchScale; //pinch scale should stay what it is
            focusOffsetX = -pivotX / scale + pivotX;
            focusOffsetY = -pivotY / scale + pivotY;
            //update x and y to translate
            offsetX = gestureDx + committedX;
            offsetY = gestureDy + committedY;
        }
        //x position clamped to keep screen filled with everything. If there's travel in x (positive offset), it won't translate beyond +0 and If there's negative x (image width is larger than screen) clamp it to negative width + image width as minimum offset
        if (-offsetX > Math.abs(focusOffsetX)) {
            offsetX = (int) (-Math.abs(focusOffsetX));
            // Rewriting committedX from the clamped offset keeps offsetX == committedX +
            // gestureDx, which the touch handler relies on.
            committedX = offsetX - gestureDx;
        }
        //Y position
        if (-offsetY > Math.abs(focusOffsetY)) {
            offsetY = (int) (-Math.abs(focusOffsetY));
            committedY = offsetY - gestureDy;
        }
        //If we have to translate over maximum boundary (negative value) we limit it to it.
        if ((-offsetX - Math.abs(focusOffsetX) + backgroundBitmap.getWidth()) * scale < getWidth()) {
            offsetX = -(int) ((getWidth() / scale - backgroundBitmap.getWidth() + Math.abs(focusOffsetX)));
            committedX = offsetX - gestureDx;
            Log.i("ScratchView", "PRESAO");
        }
        // This is the same rule as for x, applied to the bottom edge.
        if ((-offsetY - Math.abs(focusOffsetY) + backgroundBitmap.getHeight()) * scale < getHeight()) {
            offsetY = -(int) ((getHeight() / scale - backgroundBitmap.getHeight() + Math.abs(focusOffsetY)));
            committedY = offsetY - gestureDy;
            Log.i("ScratchView", "PRESAO");
        }
    }

    //**********************************************************************************************************
    // * </**summary>     *******************************************************************************
    // * @desc Metoda definise sta ce da se iscrtava
    // * </summary>
    // * 
    // * ********************************************************************************************************
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageBitmap != null) {
            scale = committedScale * pinchScale;
            matrix.reset();

            clampTranslation();
            /* Because when we scale we do it from top  left of the image */
            matrix.postScale(scale, scale);

            /* First we move it negatively by the offset and the pivot values. */
            matrix.preTranslate(-offsetX - pivotX, -offsetY - pivotY);

            /* Then we move it positively by pivot values to keep that part we sees being zoomed*/
            matrix.postTranslate(pivotX, pivotY);

            canvas.drawBitmap(backgroundBitmap, matrix, null);
            if (clearPending) {
                Log.i("ScratchView", "resetovao na crno");
                // This fills scratchBitmap with opaque black on the first frame, so the first
                // overlay has pixels to keep.
                scratchCanvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
                clearPending = false;
            }
            if (fullRedraw) {

                Log.i("ScratchView", "usao u ponovno crtanje svega");
                // Starting from all black lets the replayed strokes rebuild the mask in their
                // original order.
                scratchCanvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);

                //Ponoli se crtanje od svake putanje
                for (int i = 0; i < drawnPaths.size(); i++) {

                    // drawnPaths, pathPaints and pathRecords are read by the same index here, so
                    // entries must be added to and removed from them in the same order.
                    if (!rescaling) {
                        if (pathRecords.get(i).bitmapWidth == imageBitmap.getWidth() || pathRecords.get(i).bitmapHeight == imageBitmap.getHeight()) {
                            scratchCanvas.drawPath(drawnPaths.get(i), pathPaints.get(i));
                            pathRecords.get(i).baseScale = scaleRatio;
                        } else {
                            // Paths are stored in the coordinates of the bitmap they were drawn
                            // on. Scaling the canvas by scaleRatio / baseScale maps them onto the
                            // current one, and the inverse scale afterwards restores the canvas
                            // for the next path.
                            scratchCanvas.scale((scaleRatio * 1) / pathRecords.get(i).baseScale, (scaleRatio * 1) / pathRecords.get(i).baseScale);
                            scratchCanvas.drawPath(drawnPaths.get(i), pathPaints.get(i));
                            scratchCanvas.scale(1 / ((scaleRatio * 1) / pathRecords.get(i).baseScale), 1 / ((scaleRatio * 1) / pathRecords.get(i).baseScale));
                        }
                    } else {
                        //Zoom iscrtane putanje iz proslog stanja u tekuce
                        scratchCanvas.scale((scaleRatio * 1) / pathRecords.get(i).baseScale, (scaleRatio * 1) / pathRecords.get(i).baseScale);
                        //Draw all the paths translated into the next size
                        scratchCanvas.drawPath(drawnPaths.get(i), pathPaints.get(i));
                        //Return scale for the next path
                        scratchCanvas.scale((1 / ((scaleRatio * 1) / pathRecords.get(i).baseScale)), (1 / ((scaleRatio * 1) / pathRecords.get(i).baseScale)));
                    }
                }
                rescaling = false;
            } else if (drawingEnabled) {
                //draw current path
                Log.i("ScratchView", "crta putanju");
                scratchCanvas.drawPath(currentPath, brushPaint);
            }
            if (fullRedraw || needsOverlay || eraseMode) {
                Log.i("ScratchView", "Crta bitmapu iznad");
                // SRC_IN keeps the image only where scratchBitmap is still opaque. Draw-mode
                // strokes CLEAR pixels to transparent, so the background shows through there.
                // Erase-mode strokes paint opaque black, which this overlay turns back into image,
                // so the overlay runs every frame in erase mode but only once otherwise.
                scratchCanvas.drawBitmap(imageBitmap, 0, 0, imagePaint);
                fullRedraw = false;
                needsOverlay = false; //ogranicio da uradi samo jednom
            }

            canvas.drawBitmap(scratchBitmap, matrix, null);

        }
    }	

    /**
     * After this, onDraw draws nothing, because it only draws while imageBitmap is non-null.
     */
    public void release(){
    	if(scratchBitmap!=null){
    		scratchBitmap.recycle();
    		scratchBitmap = null;
    	}
    	if(imageBitmap!=null){
    		imageBitmap.recycle();
    		imageBitmap = null;
    	}
    	if(originalBitmap!=null){
    		originalBitmap.recycle();
    		originalBitmap = null;
    	}    	
    	if(backgroundBitmap!=null){
    		backgroundBitmap.recycle();
    		backgroundBitmap = null;
    	}
    	if(drawnPaths!=null){
    		drawnPaths.clear();
    	}
    	if(undonePaths!=null){
    		undonePaths.clear();
    	}
    	if(pathPaints!=null){
    		pathPaints.clear();
    	}    	
    	if(pathRecords!=null){
    		pathRecords.clear();
    	}
    	scratchCanvas = null;
    }
    
    
    //Na prvom crtanju popunjava scratch canvas crnom bojom
    boolean clearPending = true;
    boolean needsOverlay = true;

    public class PathRecord {
        public float baseScale;
        public float pageScale;
        public int bitmapWidth;
        public int bitmapHeight;
    }
}
