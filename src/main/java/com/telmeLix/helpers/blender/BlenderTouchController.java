/*
 * Lets the user move and resize a blend mask laid over two stacked image areas, and loads or swaps
 * the images in those areas. The touch listener acts only while the editor reports the blender
 * tool: in mix mode, one-finger drags move the mask and pinches scale it, and each change rebuilds
 * the mask with renderMask and hands it to the second area. selectBlender switches mask shapes,
 * saving the position and scale of the shape being left in per-shape arrays and restoring those of
 * the new one. Two AsyncTasks show a spinning progress view while images are placed into the areas
 * or exchanged between them. State shared with the activity lives in static fields of AppState and
 * BlenderEditorActivity.
 */
package com.telmeLix.helpers.blender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.BlenderEditorActivity;
import com.telmeLix.EditorActivity;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.PreferenceStore;

/**
 * The constructor registers this as the editor's listener, so tool changes reach editMode and
 * panel changes reach BlenderEditorActivity.currentMode.
 */
public class BlenderTouchController implements EditorActivity.EditorListener {

    /**
     * Every touch event is fed to this detector while the blender tool is active, but its listener
     * changes state only in mix mode.
     */
    private ScaleGestureDetector scaleDetector;

    public static final int FIRST_PICTURE = 1, SECOND_PICTURE = 2; // AppState.filterTarget values
    /**
     * These are static, so the two image paths are shared by all instances: loadImages sets them,
     * the load task reads them and the swap task exchanges them.
     */
    public static String primaryName;
    public static String secondaryName;
    public String currentName;

    public BlenderArea firstArea;
    public BlenderArea secondArea;

    public WipeTransition blender;

    Context context;
    public int editMode;

    /**
     * Position last passed to renderMask; calls with -1 coordinates reuse it.
     */
    public float maskX;
    public float maskY;
    float touchX;
    float touchY;

    /**
     * Touch point where the current drag began; the current touch minus this point is the drag
     * offset added to the anchor.
     */
    float dragStartX;
    float dragStartY;
    /**
     * Committed mask position that drags are measured from; it is updated when a finger lifts and
     * when a drag reaches the bounds.
     */
    float anchorX;
    float anchorY;
    float baseScale = 1;
    /**
     * scaleStart is the scale at the start of the current pinch, and currentScale is the result of
     * the latest pinch step; a finger lift copies currentScale into scaleStart.
     */
    float currentScale = 1;
    float scaleFactor;
    float scaleStart = 1;

    /**
     * A pinch sets scaled, which makes a later single-finger move only clear it instead of
     * dragging; secondaryPointer blocks dragging from a pinch or pointer-up until the final
     * ACTION_UP.
     */
    boolean scaled = false;
    boolean secondaryPointer = false;
    boolean released = false;
    boolean pointerActive = false;

    Bitmap bitmap;
    Canvas canvas;
    Matrix matrix;
    Paint paint;

    EditorActivity editor;

    /**
     * Saved anchor and scale for each mask shape, indexed by shape number minus one; they are
     * allocated on the first selectBlender and dropped by recycle.
     */
    float[] offsetsX;
    float[] offsetsY;
    float[] scales;

    /**
     * busy is cleared on ACTION_UP and when a swap finishes; loading is true from the swap task's
     * start until finishSwap.
     */
    public boolean busy = false;
    public boolean loading = false;

    public BlenderTouchController(Context context, WipeTransition blender, BlenderArea primaryArea, BlenderArea secondaryArea, EditorActivity editor) {
        this.context = context;
        this.blender = blender;
        this.firstArea = primaryArea;
        this.secondArea = secondaryArea;
        this.editor = editor;
        this.editor.setEditorListener(this);
        scaleDetector = new ScaleGestureDetector(this.editor,
                new ScaleGestureDetector.OnScaleGestureListener() {

                    @Override
                    public void onScaleEnd(
                            ScaleGestureDetector detector) {
                    }

                    @Override
                    public boolean onScaleBegin(
                            ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public boolean onScale(
                            ScaleGestureDetector detector) {

                        // Because onScale returns false, the detector does not mark the event as
                        // handled and keeps accumulating from the pinch's start, so the factor is
                        // applied to scaleStart rather than to currentScale.
                        scaleFactor = detector.getScaleFactor();

                        if (BlenderEditorActivity.currentMode == AppState.BLENDER_MODE_MIX) {

                            // keep the resulting scale within the blender's limits
                            if (scaleStart * scaleFactor >= BlenderTouchController.this.blender.upperThreshold) {

                                // Rewriting scaleStart makes scaleStart * scaleFactor land exactly
                                // on the limit. For example, with upperThreshold 3, scaleStart 2 and
                                // factor 1.6, the product 3.2 is too big, so scaleStart becomes
                                // 1.875 and currentScale becomes exactly 3.
                                scaleStart = BlenderTouchController.this.blender.upperThreshold / scaleFactor;
                            } else if (scaleStart * scaleFactor <= BlenderTouchController.this.blender.lowerThreshold) {
                                // Lower-bound case: with lowerThreshold 0.5, scaleStart 1 and
                                // factor 0.4, the product 0.4 is too small, so scaleStart becomes
                                // 1.25 and currentScale becomes 0.5.
                                scaleStart = BlenderTouchController.this.blender.lowerThreshold / scaleFactor;
                            }

                            currentScale = (scaleStart * scaleFactor);

                            BlenderTouchController.this.blender.setMode(-1, currentScale);

                            // Passing -1 keeps the stored maskX and maskY, so the pinch resizes
                            // the mask without moving it.
                            secondArea.setFinalMask(renderMask(-1, -1));

                            secondArea.invalidate();

                            scaled = true;
                            // Setting secondaryPointer stops ACTION_MOVE from treating the
                            // remaining finger as a drag until every finger is up.
                            secondaryPointer = true;

                        }
                        return false;
                    }

                });

    }

    /**
     * Draws blender.bitmap into a new bitmap the size of the blender, through the matrix that
     * applyMatrix builds for the mask position; every call allocates a fresh bitmap and keeps it
     * in the bitmap field.
     */
    public Bitmap renderMask(float x, float y) {

        // -1 keeps the previous mask position
        if (x != -1 && y != -1) {
            maskX = x;
            maskY = y;
        }

        bitmap = Bitmap.createBitmap(blender.width,
                blender.height, Bitmap.Config.ARGB_4444);

        canvas = new Canvas(bitmap);

        paint = new Paint();
        matrix = new Matrix();

        paint.setFilterBitmap(true);
        paint.setDither(false);

        blender.applyMatrix(maskX, maskY,
                matrix);

        canvas.drawBitmap(blender.bitmap, matrix,
                paint);

        return bitmap;
    }

    /**
     * Switches to the mask shape at zero-based index number, or with -1 resets to the center at
     * scale 1; the state of the shape being left is saved first.
     */
    public void selectBlender(int number) {

        if (offsetsX == null) {
            // The array length comes from the numOfBlenders string resource; Integer.valueOf
            // throws NumberFormatException if that string is not a number.
            offsetsX = new float[Integer.valueOf(editor
                    .getString(R.string.numOfBlenders))];
            offsetsY = new float[Integer.valueOf(editor
                    .getString(R.string.numOfBlenders))];
            scales = new float[Integer.valueOf(editor
                    .getString(R.string.numOfBlenders))];

            for (int i = 0; i < Integer.valueOf(editor
                    .getString(R.string.numOfBlenders)); i++) {
                scales[i] = 1;
                // Each shape starts centered at scale 1. For a 720 by 1280 blender this is (360,
                // 640); integer division rounds odd sizes down.
                offsetsX[i] = blender.width / 2;
                offsetsY[i] = blender.height / 2;
            }

        } else {
            // remember position and scale of the blender being left
            try {

                // The slot is the number after the underscore minus one, so "blender_3" gives slot
                // 2. The name is lastIndex when set, otherwise defaultBlender.
                offsetsX[Integer
                        .parseInt((AppState.lastIndex != null ? AppState.lastIndex
                                : AppState.defaultBlender)
                                .split("_")[1]) - 1] = anchorX;
                offsetsY[Integer
                        .parseInt((AppState.lastIndex != null ? AppState.lastIndex
                                : AppState.defaultBlender)
                                .split("_")[1]) - 1] = anchorY;
                scales[Integer
                        .parseInt((AppState.lastIndex != null ? AppState.lastIndex
                                : AppState.defaultBlender)
                                .split("_")[1]) - 1] = scaleStart;

            } catch (Exception ex) {

                // Any failure, such as a name without an underscore, a non-numeric part or an
                // index outside the arrays, stores the state in slot 0 instead.
                offsetsX[0] = anchorX;
                offsetsY[0] = anchorY;
                scales[0] = scaleStart;

            }
        }

        // fullWidth is reset to the full width here; committing a drag later sets it to width
        // times amount.
        blender.fullWidth = blender.width;

        baseScale = 1;
        currentScale = 1;

        // A negative number leaves the saved arrays untouched and uses scale 1 with a centered
        // anchor.
        blender.setMode(number, (number >= 0) ? scales[number] : 1);

        anchorX = (number >= 0) ? offsetsX[number] : blender.width / 2;
        anchorY = (number >= 0) ? offsetsY[number] : blender.height / 2;

        scaleStart = (number >= 0) ? scales[number] : 1;

        secondArea.setFinalMask(renderMask(anchorX, anchorY));

        // The choice is stored as "blender_" plus number + 1, the same format parsed above; a
        // reset with -1 stores "blender_0".
        PreferenceStore.getInstance(context)
                .putString("Blenderkey",
                        "blender_" + (number + 1));

        secondArea.invalidate();

    }

    public void resetBlender() {
        selectBlender(-1);
    }

    @Override
    public void onToolChanged(int mode) {
        editMode = mode;
    }

    public View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // clamp the touch point to the view bounds
            touchX = event.getX() < 0 ? 0 : event.getX() > view
                    .getWidth() ? view.getWidth() : event
                    .getX();
            touchY = event.getY() < 0 ? 0 : event.getY() > view
                    .getHeight() ? view.getHeight() : event
                    .getY();

            // With any other tool the event is still consumed, because the listener returns true,
            // but it changes nothing.
            if (editMode == AppState.TOOL_BLENDER) {

                scaleDetector.onTouchEvent(event);

                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:

                        pointerActive = false;

                        // Skips drag setup if the pinch lock is still set from an earlier gesture.
                        if (secondaryPointer) {
                            break;
                        }

                        baseScale = 1;

                        if (BlenderEditorActivity.currentMode == AppState.BLENDER_MODE_MIX) {
                            dragStartX = touchX;
                            dragStartY = touchY;
                        }

                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Index 0 lifting means the first finger left; its mask position and scale
                        // are committed so the remaining finger does not make the mask jump.
                        if (event.getActionIndex() == 0) {

                            released = true;
                            secondaryPointer = true;

                            if (BlenderEditorActivity.currentMode == AppState.BLENDER_MODE_MIX) {

                                blender.fullWidth = (int) (blender.width * blender.amount);

                                anchorX = maskX;
                                anchorY = maskY;

                                scaleStart = currentScale;

                            }

                        }

                        // After any pointer-up, the next pinch starts from the latest scale.
                        scaleStart = currentScale;

                        pointerActive = true;

                        break;
                    case MotionEvent.ACTION_UP:

                        if (busy) {
                            busy = false;
                        }

                        // A plain drag in mix mode is committed here: the mask's last position
                        // becomes the anchor, and fullWidth becomes width times amount, truncated,
                        // for example 720 times 0.5 gives 360.
                        if (BlenderEditorActivity.currentMode == AppState.BLENDER_MODE_MIX) {
                            if (!secondaryPointer) {

                                blender.fullWidth = (int) (blender.width * blender.amount);

                                anchorX = maskX;
                                anchorY = maskY;

                                scaleStart = currentScale;
                            }

                        } else {

                            released = true;

                            baseScale = 1;

                        }

                        // Clearing the lock here lets the next gesture drag.
                        secondaryPointer = false;

                        break;
                    case MotionEvent.ACTION_MOVE:

                        if (!secondaryPointer) {

                            if (BlenderEditorActivity.currentMode == AppState.BLENDER_MODE_MIX) {

                                // An anchor of 0 is treated as unset and moved to the center.
                                if (anchorX == 0) {
                                    anchorX = blender.width / 2;
                                    anchorY = blender.height / 2;
                                }

                                // After a pinch, the first qualifying move only clears scaled and
                                // draws nothing; dragging resumes with the next move.
                                if (!scaled) {

                                    if (secondaryPointer) {

                                        dragStartX = touchX;
                                        dragStartY = touchY;

                                        secondaryPointer = false;

                                    }

                                    // The mask goes to the anchor plus the drag offset: with
                                    // anchorX 360, dragStartX 100 and touchX 150, it is drawn at x
                                    // 410.
                                    secondArea
                                            .setFinalMask(renderMask(
                                                    (anchorX + touchX
                                                            - dragStartX),
                                                    (anchorY + touchY
                                                            - dragStartY)));

                                    secondArea.invalidate();

                                    // keep the mask inside the blender's bounds
                                    if (blender.outOfBounds) {

                                        // When renderMask leaves the blender out of bounds, the
                                        // anchor moves one pixel inside the exceeded edge and the
                                        // drag start is reset to the current touch, so later moves
                                        // are measured from the edge rather than from the finger's
                                        // overshoot.
                                        if (blender.minX >= maskX) {
                                            anchorX = (blender.minX + 1);
                                            dragStartX = touchX;
                                        } else if (blender.maxX <= maskX) {
                                            anchorX = (blender.maxX - 1);
                                            dragStartX = touchX;
                                        }

                                        if (blender.minY >= maskY) {
                                            anchorY = (blender.minY + 1);
                                            dragStartY = touchY;
                                        } else if (blender.maxY <= maskY) {
                                            anchorY = (blender.maxY - 1);
                                            dragStartY = touchY;
                                        }

                                    }

                                    break;
                                }
                                scaled = false;
                            }

                        }

                        break;
                    default:
                        break;
                }

            }

            return true;
        }
    };

    /**
     * onPreExecute runs on the UI thread and creates a new blender and the spinner; the background
     * step publishes progress so that onProgressUpdate replaces the images on the UI thread;
     * onPostExecute then selects the default shape and hides the spinner.
     */
    public class BlenderLoadTask extends AsyncTask<Boolean, Void, Boolean> {

        protected Boolean prepareImages(Boolean... params) {
            // Publishing progress hands the image replacement to onProgressUpdate, which runs on
            // the UI thread.
            publishProgress((Void[]) null);

            AppState.selectedImagePath = editor.allPaths[1];
            return true;

        }

        @Override
        protected void onProgressUpdate(Void... values) {

            // Each area drops its last image and receives the path stored in the matching static
            // name.
            firstArea.removeLastImage();

            firstArea.addImage(primaryName, 1, primaryName);

            secondArea.removeLastImage();
            secondArea.addImage(secondaryName, 1, secondaryName);

            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Boolean result) {

            finishLoad(result);

        }

        protected void finishLoad(Boolean result) {
            // The default shape name picks the index the same way selectBlender parses names, so
            // "blender_2" selects index 1.
            selectBlender(Integer
                    .parseInt(AppState.defaultBlender.split("_")[1]) - 1);

            editor.progressView.setVisibility(View.GONE);

            editor.progressView.clearAnimation();

        }

        @Override
        protected void onPreExecute() {
            currentName = editor.allPaths[1];

            // Replacing the field also changes what the pinch listener and every later renderMask
            // use, since both read blender from this instance.
            blender = new WipeTransition(
                    EditorActivity.centerContainer.getLayoutParams().width,
                    EditorActivity.centerContainer.getLayoutParams().height, editor);

            editor.progressView.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(editor,
                    R.anim.rotate_picture);
            // The rotation repeats up to 200 times and is cleared when the task finishes or is
            // cancelled.
            animation.setRepeatCount(200);

            editor.progressView.startAnimation(animation);

            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return prepareImages(params);

        }

        @Override
        protected void onCancelled() {
            editor.progressView.setVisibility(View.GONE);

            editor.progressView.clearAnimation();

        }

    }

    /**
     * doInBackground does nothing, so the whole exchange runs in onPostExecute while the spinner
     * set up in onPreExecute is showing.
     */
    public class BlenderSwapTask extends AsyncTask<Boolean, Void, Boolean> {

        /**
         * Swaps the last images, the static names and the leftFilterIndex and rightFilterIndex values
         * between the two sides. The active image path then follows whichever panel is current.
         */
        protected Boolean swapLayers(Boolean... params) {

            // exchange the images of the two areas
            BlenderArea.BlenderImage primaryImage = firstArea.getLastImage();
            // Both last images are read before either list is cleared, so after the swap each area
            // holds exactly one image, the other area's old one.
            BlenderArea.BlenderImage temp = secondArea.getLastImage();
            secondArea.images.clear();
            secondArea.images.add(primaryImage);
            firstArea.images.clear();
            firstArea.images.add(temp);

            String loadedImage = primaryName;
            primaryName = secondaryName;
            secondaryName = loadedImage;

            int pos =
                    BlenderEditorActivity.leftFilterIndex;

            BlenderEditorActivity.leftFilterIndex =
                    BlenderEditorActivity.rightFilterIndex;

            BlenderEditorActivity.rightFilterIndex = pos;

            // With the first panel current, the active path is the new primary name; in any other
            // mode it is the secondary name.
            if (BlenderEditorActivity.currentMode == AppState.BLENDER_MODE_FIRST) {
                AppState.selectedImagePath = primaryName;
            } else {
                AppState.selectedImagePath = secondaryName;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The swap runs here, on the UI thread that draws the areas and reads their images.
            finishSwap(swapLayers());

        }

        protected void finishSwap(Boolean result) {
            busy = false;

            editor.progressView.setVisibility(View.GONE);

            editor.progressView.clearAnimation();

            // The mask is rebuilt at the stored position so the second area shows it over its new
            // image.
            secondArea.setFinalMask(renderMask(-1, -1));

            secondArea.invalidate();
            firstArea.invalidate();

            loading = false;
        }

        @Override
        protected void onPreExecute() {

            loading = true;

            editor.progressView.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(editor,
                    R.anim.rotate_picture);
            animation.setRepeatCount(200);

            editor.progressView.startAnimation(animation);

            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return true;

        }

        @Override
        protected void onCancelled() {
            editor.progressView.setVisibility(View.GONE);

            editor.progressView.clearAnimation();

        }

    }

    /**
     * Each release is guarded by a null check; the arrays are nulled so the next selectBlender
     * allocates new centered defaults.
     */
    public void recycle() {

        if (firstArea != null) {
            firstArea.release();
        }

        if (secondArea != null) {
            secondArea.release();
        }

        if (bitmap != null) {
            bitmap.recycle();

            bitmap = null;
        }

        offsetsX = null;
        offsetsY = null;
        scales = null;

        if (blender != null) {
            blender.release();
        }

    }

    @Override
    public void onStateChanged(int panel) {
        BlenderEditorActivity.currentMode = panel;
    }

    /**
     * Below Honeycomb, execute is used; from Honeycomb on, executeOnExecutor with
     * THREAD_POOL_EXECUTOR runs the task in parallel instead of on the default serial executor.
     */
    public void swapImages() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new BlenderSwapTask().execute((Boolean[]) null);
        } else {
            new BlenderSwapTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
        }
    }

    /**
     * The static names are set before the task starts because its onProgressUpdate reads them;
     * allPaths needs at least two entries, or these lines throw ArrayIndexOutOfBoundsException.
     */
    public void loadImages() {
        primaryName = editor.allPaths[0];
        secondaryName = editor.allPaths[1];

        BlenderEditorActivity.firstImagePath = editor.allPaths[0];
        BlenderEditorActivity.secondImagePath = editor.allPaths[1];

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new BlenderLoadTask().execute((Boolean[]) null);
        } else {
            new BlenderLoadTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
        }
    }

}
