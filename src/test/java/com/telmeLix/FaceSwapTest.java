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

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.customComponents.FaceArea;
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
    private int patches;

    @Test
    public void twoFacesTradePlacesThroughToTheFinishScreen() throws Exception {
        openSelectFaces(Color.RED, Color.BLUE);
        addFaceOver(0);
        addFaceOver(1);
        AppDriver.click(select.findViewById(R.id.next));

        SwapFacesActivity swap = (SwapFacesActivity) driver.follow();
        Bitmap swapped = AppDriver.draw(swap.findViewById(R.id.swapFaceArea));
        assertColour(Color.BLUE, swapped.getPixel(placeX(0), placeY()));
        assertColour(Color.RED, swapped.getPixel(placeX(1), placeY()));

        AppDriver.click(swap.findViewById(R.id.next));
        Activity editor = driver.follow();
        assertEquals(FaceSwapEditorActivity.class, editor.getClass());
        AppDriver.focus(editor);
        Bitmap result = AppDriver.shownPicture(driver.finish(editor));
        assertColour(Color.BLUE, result.getPixel(result.getWidth() / 4, result.getHeight() / 2));
        assertColour(Color.RED, result.getPixel(result.getWidth() * 3 / 4, result.getHeight() / 2));
    }

    /** Next goes on only with two faces (else its hint, once), and while zoomed it only zooms out. */
    @Test
    public void nextNeedsTwoFacesAndFirstLeavesZoom() throws Exception {
        openSelectFaces(Color.RED, Color.BLUE);
        addFaceOver(0);
        addFaceOver(1);
        AppDriver.click(select.findViewById(R.id.deleteFace));
        AppDriver.click(select.findViewById(R.id.next));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(select.getString(R.string.min2FacesMessage), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        AppDriver.click(select.findViewById(R.id.next));
        assertEquals(toasts, ShadowToast.shownToastCount());

        addFaceOver(1);
        doubleTap(placeX(1), placeY());
        assertTrue(area.zoomed);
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
        for (int round = 0; round < 6; round++) {
            Bitmap swapped = AppDriver.draw(swap.findViewById(R.id.swapFaceArea));
            for (int i = 0; i < 3; i++) {
                assertNotEquals(i, EditorState.getInstance().savedFaces.get(i).faceIndex);
                assertFalse("place " + i + " still shows its own face", near(colours[i], swapped.getPixel(placeX(i), placeY())));
            }
            AppDriver.click(swap.findViewById(R.id.shuffle));
        }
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
            float x = 480f * (2 * i + 1) / (2 * patches);
            new Canvas(photo).drawOval(x - 60, 105, x + 60, 255, paint);
        }
        AppDriver.prepareDevice();
        AppDriver.writePhoto("faces.png", photo, 100);

        AppDriver.tapCell(driver.openFeature(4), 0);
        select = (SelectFacesActivity) driver.follow();
        AppDriver.focus(select);
        AppDriver.click(select.findViewById(R.id.tutorial));
        area = (FaceArea) select.findViewById(R.id.faceArea);
    }

    /** Add face, then drag the new frame over patch i. */
    private void addFaceOver(int i) {
        AppDriver.click(select.findViewById(R.id.addFace));
        FaceArea.FaceImage face = area.getLastImage();
        AppDriver.drag(area, face.getCenterX(), face.getCenterY(), placeX(i), placeY(), 4);
    }

    private void doubleTap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle();
    }

    /** Centre of patch i in the face area (and in the swap area, which takes its size). */
    private int placeX(int i) {
        return area.getWidth() * (2 * i + 1) / (2 * patches);
    }

    private int placeY() {
        return area.getHeight() / 2;
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 48
                && Math.abs(Color.green(expected) - Color.green(actual)) < 48
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 48;
    }

    private static void assertColour(int expected, int actual) {
        assertTrue(String.format("expected #%06X, was #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF), near(expected, actual));
    }
}
