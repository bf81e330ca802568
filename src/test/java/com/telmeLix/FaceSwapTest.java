/*
 * Runs face swap end to end under Robolectric. Every test first calls openSelectFaces, which sets
 * select, area and patches; addFaceOver, openSwapFaces, placeX and placeY read those fields, so
 * they work only after it. Faces are dragged onto patch centres computed from the face area's
 * size. The swap and finish screens are then checked by sampling colours at those same points,
 * with a per-channel tolerance of 48 rather than exact pixel values. The spread, fingers and
 * doubleTap helpers build raw MotionEvents to reach the two-finger and double-tap handling
 * directly.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.customComponents.FaceArea;
import com.telmeLix.customComponents.SwapFaceArea;
import com.telmeLix.helpers.editor.EditorState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Face swap as a user runs it: home grid -> face swap tile -> FaceSwapGallery -> a photo of
 * coloured face-sized patches -> SelectFacesActivity, where the detector finds nothing under
 * Robolectric, so each face is placed with Add face and dragged over a patch.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceSwapTest {

    private final AppDriver driver = new AppDriver();
    private SelectFacesActivity select;
    private FaceArea area;
    /**
     * placeX divides by twice this count, so it must be set by openSelectFaces before any place is
     * computed.
     */
    private int patches;

    @Test
    public void twoFacesTradePlacesThroughToTheFinishScreen() throws Exception {
        openSelectFaces(Color.RED, Color.BLUE);
        addFaceOver(0);
        addFaceOver(1);
        AppDriver.click(select.findViewById(R.id.next));

        SwapFacesActivity swap = (SwapFacesActivity) driver.follow();
        Bitmap swapped = AppDriver.draw(swap.findViewById(R.id.swapFaceArea));
        // After the swap, the place over patch 0 shows the blue face taken from patch 1, and the
        // other place shows the red one.
        assertColour(Color.BLUE, swapped.getPixel(placeX(0), placeY()));
        assertColour(Color.RED, swapped.getPixel(placeX(1), placeY()));

        AppDriver.click(swap.findViewById(R.id.next));
        Activity editor = driver.follow();
        assertEquals(FaceSwapEditorActivity.class, editor.getClass());
        AppDriver.focus(editor);
        Bitmap result = AppDriver.shownPicture(driver.finish(editor));
        // With two patches their centres fall at 120 and 360 of the 480 px photo, which are a
        // quarter and three quarters of its width.
        assertColour(Color.BLUE, result.getPixel(result.getWidth() / 4, result.getHeight() / 2));
        assertColour(Color.RED, result.getPixel(result.getWidth() * 3 / 4, result.getHeight() / 2));
    }

    /** Next goes on only with two faces (else its hint, once), and while zoomed it only zooms out. */
    @Test
    public void nextNeedsTwoFacesAndFirstLeavesZoom() throws Exception {
        openSelectFaces(Color.RED, Color.BLUE);
        addFaceOver(0);
        addFaceOver(1);
        // Deleting one face leaves a single face, too few for Next.
        AppDriver.click(select.findViewById(R.id.deleteFace));
        AppDriver.click(select.findViewById(R.id.next));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(select.getString(R.string.min2FacesMessage), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        AppDriver.click(select.findViewById(R.id.next));
        // An unchanged toast count shows that the hint appears only once.
        assertEquals(toasts, ShadowToast.shownToastCount());

        addFaceOver(1);
        // A double tap on the face over patch 1 zooms in on it.
        doubleTap(area, placeX(1), placeY());
        assertTrue(area.zoomed);
        // While zoomed, the first Next only zooms out and starts nothing; the second one moves on.
        AppDriver.click(select.findViewById(R.id.next));
        assertFalse(area.zoomed);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppDriver.click(select.findViewById(R.id.next));
        assertEquals(SwapFacesActivity.class, driver.follow().getClass());
    }

    /** With three faces, Next and every Shuffle deal the places so that no face keeps its own. */
    @Test
    public void shufflingThreeFacesLeavesNoneInPlace() throws Exception {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        openSelectFaces(colours);
        for (int i = 0; i < 3; i++) {
            addFaceOver(i);
        }
        AppDriver.click(select.findViewById(R.id.next));
        SwapFacesActivity swap = (SwapFacesActivity) driver.follow();
        // Six rounds exercise Next's deal and five Shuffles in a row.
        for (int round = 0; round < 6; round++) {
            Bitmap swapped = AppDriver.draw(swap.findViewById(R.id.swapFaceArea));
            for (int i = 0; i < 3; i++) {
                // No face may stay at its own index; with three faces only two such deals exist.
                assertNotEquals(i, EditorState.getInstance().savedFaces.get(i).faceIndex);
                // The drawn colour at each place is checked too, so the saved indices and the
                // picture on screen have to agree.
                assertFalse("place " + i + " still shows its own face", near(colours[i], swapped.getPixel(placeX(i), placeY())));
            }
            AppDriver.click(swap.findViewById(R.id.shuffle));
        }
    }

    /** A face dragged off the photo crops to nothing and is left out; the one left goes on, in its own place. */
    @Test
    public void faceDraggedOffThePhotoIsLeftOutAndTheOtherGoesOn() throws Exception {
        openSelectFaces(Color.RED, Color.BLUE);
        addFaceOver(0);
        AppDriver.click(select.findViewById(R.id.addFace));
        FaceArea.FaceImage face = area.getLastImage();
        // The target is three times the area's size, far off the photo, so the face's crop holds
        // no pixels.
        AppDriver.drag(area, face.getCenterX(), face.getCenterY(), area.getWidth() * 3, area.getHeight() * 3, 8);
        AppDriver.click(select.findViewById(R.id.next));
        // Only the face left on the photo is saved.
        assertEquals(1, EditorState.getInstance().savedFaces.size());
        assertEquals(SwapFacesActivity.class, driver.follow().getClass());
    }

    /** A double tap with no face selected zooms nothing, so a face still goes where a finger drags it. */
    @Test
    public void doubleTapWithNoFaceSelectedLeavesFacesDraggable() throws Exception {
        openSelectFaces(Color.RED, Color.BLUE);
        AppDriver.click(select.findViewById(R.id.addFace));
        // The double tap lands near the top right corner, away from the new face, with nothing
        // selected.
        doubleTap(area, area.getWidth() - 4, 4);
        FaceArea.FaceImage face = area.getLastImage();
        AppDriver.drag(area, face.getCenterX(), face.getCenterY(), placeX(0), placeY(), 4);
        // A 1 px tolerance covers rounding in the drag.
        assertEquals(placeX(0), face.getCenterX(), 1);
    }

    /**
     * In the swap screen a double tap beside the faces zooms nothing, whether no face was selected
     * or the selected one was replaced by Shuffle.
     */
    @Test
    public void swapScreenDoubleTapBesideTheFacesZoomsNothing() throws Exception {
        SwapFaceArea swapArea = openSwapFaces();
        // (4, 4) lies beside the faces, and at this point no face is selected.
        doubleTap(swapArea, 4, 4);
        SwapFaceArea.FaceImage face = swapArea.getImage(0);
        float x = face.getCenterX();
        AppDriver.drag(swapArea, x, face.getCenterY(), x + 30, face.getCenterY(), 3);
        // The drag still moves the face the full 30 px, so no zoom took over the gesture.
        assertEquals(x + 30, face.getCenterX(), 1);

        // Shuffle replaces the selected face, so the next double tap again has no selected face to
        // zoom on.
        AppDriver.click(((Activity) swapArea.getContext()).findViewById(R.id.shuffle));
        doubleTap(swapArea, 4, 4);
        assertFalse(swapArea.zoomed);
    }

    /** Two fingers side by side, the first on the left, spread apart with a slight dip: the face widens. */
    @Test
    public void levelFingersSpreadingWidenTheFace() throws Exception {
        openSelectFaces(Color.RED, Color.BLUE);
        AppDriver.click(select.findViewById(R.id.addFace));
        FaceArea.FaceImage face = area.getLastImage();
        spread(area, face.getCenterX(), face.getCenterY());
        // The fingers start 60 px apart and end 90 px apart; the 2 px dip barely changes that, so
        // the width scale becomes 90 / 60 = 1.5.
        assertEquals(1.5f, face.getWidthScale(), 0.05f);

        SwapFaceArea swapArea = openSwapFaces();
        SwapFaceArea.FaceImage swapped = swapArea.getImage(0);
        float before = swapped.getScaleX();
        spread(swapArea, swapped.getCenterX(), swapped.getCenterY());
        // The swap screen's face starts from its own scale, so the check is relative to that
        // value.
        assertEquals(1.5f * before, swapped.getScaleX(), 0.05f);
    }

    /** Two faces placed over a red and a blue patch, Next: the swap screen's face area. */
    private SwapFaceArea openSwapFaces() throws Exception {
        openSelectFaces(Color.RED, Color.BLUE);
        addFaceOver(0);
        addFaceOver(1);
        AppDriver.click(select.findViewById(R.id.next));
        return (SwapFaceArea) driver.follow().findViewById(R.id.swapFaceArea);
    }

    /** Fingers 30 px left and right of (x, y) go down, then the right one moves out to 60 px and 2 px lower. */
    private static void spread(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, x - 30, y));
        // The pointer index is shifted into the action bits, so this is finger 1 going down while
        // finger 0 stays.
        view.dispatchTouchEvent(fingers(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 30, y, x + 30, y));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(fingers(t + 10 + 10 * i, MotionEvent.ACTION_MOVE, x - 30, y, x + 30 + 10 * i, y + 2));
        }
        // The lifting finger is still part of its own POINTER_UP event, as Android reports it.
        view.dispatchTouchEvent(fingers(t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 30, y, x + 60, y + 2));
        // The final UP carries only the finger still down.
        view.dispatchTouchEvent(fingers(t + 70, MotionEvent.ACTION_UP, x - 30, y));
        AppDriver.idle();
    }

    /** A touch event with one finger per (x, y) pair, ids 0, 1, ... */
    private static MotionEvent fingers(long t, int action, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Both down time and event time are t; pointer count, properties and coords come from the
        // pairs, with meta, button, device, edge, source and flags set to 0 and precisions set to
        // 1.
        return MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Writes a grey photo with one oval patch per colour, side by side, as the newest picture, and
     * opens it from the home grid's face swap tile; taps the tutorial away.
     */
    private void openSelectFaces(int... colours) throws Exception {
        patches = colours.length;
        Bitmap photo = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        Paint paint = new Paint();
        for (int i = 0; i < patches; i++) {
            paint.setColor(colours[i]);
            // Patch i is centred at 480 * (2i + 1) / (2n); with two patches that gives 120 and
            // 360.
            float x = 480f * (2 * i + 1) / (2 * patches);
            // Each oval is 120 px wide and spans 105 to 255 vertically, which centres it on y 180,
            // half the photo's height, matching placeY.
            new Canvas(photo).drawOval(x - 60, 105, x + 60, 255, paint);
        }
        AppDriver.prepareDevice();
        AppDriver.writePhoto("faces.png", photo, 100);

        AppDriver.tapCell(driver.openFeature(4), 0);
        select = (SelectFacesActivity) driver.follow();
        AppDriver.focus(select);
        // The tutorial covers the screen and is tapped away before any face is added.
        AppDriver.click(select.findViewById(R.id.tutorial));
        area = (FaceArea) select.findViewById(R.id.faceArea);
    }

    /** Add face, then drag the new frame over patch i. */
    private void addFaceOver(int i) {
        AppDriver.click(select.findViewById(R.id.addFace));
        FaceArea.FaceImage face = area.getLastImage();
        AppDriver.drag(area, face.getCenterX(), face.getCenterY(), placeX(i), placeY(), 4);
    }

    private static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        // The second tap comes 100 ms after the first, well inside the platform's double-tap
        // timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle();
    }

    /** Centre of patch i in the face area (and in the swap area, which takes its size). */
    private int placeX(int i) {
        // This uses the same formula as the patch centres, scaled to the view's width; for
        // example, a 960 px view with two patches gives 240 and 720, and integer division can
        // shift a place by under a pixel.
        return area.getWidth() * (2 * i + 1) / (2 * patches);
    }

    private int placeY() {
        return area.getHeight() / 2;
    }

    private static boolean near(int expected, int actual) {
        // Each of red, green and blue must differ by less than 48; alpha is not compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 48
                && Math.abs(Color.green(expected) - Color.green(actual)) < 48
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 48;
    }

    private static void assertColour(int expected, int actual) {
        // The colours are masked to their RGB bits so the message shows six hex digits.
        assertTrue(String.format("expected #%06X, was #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF), near(expected, actual));
    }
}
