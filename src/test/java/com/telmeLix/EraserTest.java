/*
 * Runs the background eraser under Robolectric the way a user would. Each test writes a 300 px
 * white photo with a blue square in its middle, opens it from the home grid into
 * EraseBackgroundActivity, erases with the area or colour tool, and follows Next through the
 * background gallery into EraserEditorActivity. openEraser must come before next, and next before
 * finish, which closes the editor and reads the composited picture from AppState.resultBitmap.
 * Each click that opens a screen is followed by driver.follow, which yields the activity that the
 * click started.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.helpers.eraser.EraserArea;
import com.telmeLix.helpers.session.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Background eraser: cut a blue square out of a white photo and put it on a new background. */
@RunWith(RobolectricTestRunner.class)
public class EraserTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh driver and a
     * fresh chosenColour.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Only next with builtIn 1 sets this, from the drawn colour cell; a test that passes 0 leaves
     * it at 0 and must not compare against it.
     */
    private int chosenColour;

    @Test
    public void tapOnTheBackgroundCutsTheSquareOutOntoTheChosenColour() throws Exception {
        EraseBackgroundActivity erase = openEraser();
        areaTapOnTheBackground(erase);

        // Built-in cell 1 picks a colour, so the corner that the tap erased must show that colour
        // in the result.
        Bitmap result = finish(next(erase, 1));

        assertEquals(chosenColour, result.getPixel(0, 0));
        assertSquareCutOut(result);
    }

    @Test
    public void withNoBackgroundTheCutOutLiesOnTransparency() throws Exception {
        EraseBackgroundActivity erase = openEraser();
        areaTapOnTheBackground(erase);

        // Cell 0 is no background, so erased pixels stay transparent all the way into the result.
        Bitmap result = finish(next(erase, 0));

        assertEquals(Color.TRANSPARENT, result.getPixel(0, 0));
        assertSquareCutOut(result);
    }

    @Test
    public void areaTapErasesTheWholeBackgroundUpToTheSquareAndNoMore() throws Exception {
        EraseBackgroundActivity erase = openEraser();
        View eraser = erase.findViewById(R.id.eraserView);
        // The blue count is taken before erasing so the later equal count proves that the fill
        // stopped at the square's edge and took none of it.
        int blue = count(AppDriver.draw(eraser), Color.BLUE);

        areaTapOnTheBackground(erase);

        Bitmap erased = AppDriver.draw(eraser);
        // The white area surrounds the square and so is one connected region, which is why a
        // single tap at (3, 3) can clear all of it.
        assertEquals("white pixels left", 0, count(erased, Color.WHITE));
        assertEquals("blue pixels", blue, count(erased, Color.BLUE));
    }

    @Test
    public void undoAndRedoOfTapErases() throws Exception {
        EraseBackgroundActivity erase = openEraser();
        View eraser = erase.findViewById(R.id.eraserView);
        View undo = erase.findViewById(R.id.undo);
        View redo = erase.findViewById(R.id.redo);
        // Half the width serves as both x and y, so this tap lands on the square only while the
        // square covers that point on both axes.
        int centre = eraser.getWidth() / 2;

        areaTapOnTheBackground(erase);
        AppDriver.click(undo);
        // After one undo the corner is white again, so the whole area erase is a single undo step.
        assertEquals(Color.WHITE, AppDriver.draw(eraser).getPixel(3, 3));
        // Full alpha on redo shows that it became active once there was a step to redo.
        assertEquals(1f, redo.getAlpha(), 0f);
        AppDriver.click(redo);
        assertEquals(Color.TRANSPARENT, AppDriver.draw(eraser).getPixel(3, 3));

        // a colour tap on the square, then its undo
        AppDriver.click(erase.findViewById(R.id.colorFill));
        // With the colour tool, a tap on the square erases the blue under it.
        tap(eraser, centre, centre);
        assertEquals(Color.TRANSPARENT, AppDriver.draw(eraser).getPixel(centre, centre));
        AppDriver.click(undo);
        Bitmap restored = AppDriver.draw(eraser);
        // Undo takes back only the colour tap: the square is blue again while the corner stays
        // erased, so the two erases are kept as separate steps.
        assertEquals(Color.BLUE, restored.getPixel(centre, centre));
        assertEquals(Color.TRANSPARENT, restored.getPixel(3, 3));
    }

    @Test
    public void eachLayerEditedAgainFromTheEditorComesBackToIt() throws Exception {
        // an earlier session filtered its front layer; its filter stays with it
        EraserEditorActivity earlier = next(openEraser(), 0);
        AppDriver.click(earlier.getToolButton(2, false));
        AppDriver.click(earlier.getToolButton(3, false));
        AppDriver.pick(13);
        earlier.onBackPressed();

        // This run starts from a fresh photo; if the earlier filter reached this front layer, the
        // blue centre checked at the end would no longer be pure blue.
        EraseBackgroundActivity erase = openEraser();
        EraserEditorActivity editor = next(erase, 1);

        // front layer: the eraser screen comes forward, and its Next goes back to this editor
        AppDriver.click(editor.getToolButton(2, false));
        AppDriver.click(editor.getToolButton(4, false));
        // bringForward checks that the editor reopened this same eraser instance with
        // REORDER_TO_FRONT rather than starting a new one.
        bringForward(editor, erase);
        areaTapOnTheBackground(erase);
        // This time Next returns to the editor instead of opening the background gallery;
        // bringForward checks that by class name.
        AppDriver.click(erase.findViewById(R.id.next));
        bringForward(erase, editor);

        // back layer: the background gallery answers with "no background"
        AppDriver.click(editor.getToolButton(1, false));
        AppDriver.click(editor.getToolButton(4, false));
        Activity backgrounds = driver.follow();
        AppDriver.tapCell(backgrounds, 0);
        // Cell 0 starts no further screen, unlike cell 1, which opens DialogActivity in next.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // The gallery's answer is handed back to the editor that opened it.
        AppDriver.deliverResult(editor, backgrounds);

        Bitmap result = finish(editor);
        assertEquals(Color.TRANSPARENT, result.getPixel(0, 0));
        assertSquareCutOut(result);
    }

    @Test
    public void aColourTapLiftedJustPastTheRightEdgeChangesNothing() throws Exception {
        EraseBackgroundActivity erase = openEraser();
        View eraser = erase.findViewById(R.id.eraserView);
        AppDriver.click(erase.findViewById(R.id.colorFill));
        // The snapshot is taken after the tool is chosen but before any touch, so only the tap can
        // change it.
        Bitmap before = AppDriver.draw(eraser);
        // a tap on the right edge whose finger drifts 2 px past it, within a tap's slop
        long t = SystemClock.uptimeMillis();
        int w = eraser.getWidth(), y = eraser.getHeight() / 2;
        // w - 1 is the last column inside the view; the ACTION_UP at w + 1 lies outside it.
        eraser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 1, y, 0));
        eraser.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w + 1, y, 0));
        AppDriver.idle();
        // sameAs compares every pixel, so the tap must neither erase anything nor throw on the
        // out-of-range x.
        assertTrue(before.sameAs(AppDriver.draw(eraser)));
    }

    @Test
    public void aBackgroundPhotoTooSmallToFillTheFrameShowsAtTheLargestScale() throws Exception {
        // The flag is static and keeps whatever an earlier test in the same process left, so it is
        // reset before the eraser opens.
        EraserArea.scaleLocked = false; // as in a new process: only an editor opened on a photo background sets it
        EraseBackgroundActivity erase = openEraser();
        areaTapOnTheBackground(erase);
        EraserEditorActivity editor = next(erase, 0);
        // An 80 px photo is too small for the frame, so the editor must scale it up.
        Bitmap green = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        AppDriver.writePhoto("green.png", green, 120);

        // back layer: the background gallery, its newest photo after the three built-in cells
        AppDriver.click(editor.getToolButton(1, false));
        AppDriver.click(editor.getToolButton(4, false));
        Activity backgrounds = driver.follow();
        AppDriver.tapCell(backgrounds, 3);
        AppDriver.deliverResult(editor, backgrounds);

        // filling the frame would take a scale of 4; at 3 the photo leaves an eighth of the frame round it
        Bitmap result = finish(editor);
        // With a 320 px frame, the photo at scale 3 spans 240 px, from 40 to 280; the probes at 60
        // and 260 sit 20 px inside it, so they hold whatever the edge rows show.
        int w = result.getWidth(), h = result.getHeight();
        assertEquals(Color.GREEN, result.getPixel(w * 3 / 16, h * 3 / 16));
        assertEquals(Color.GREEN, result.getPixel(w * 13 / 16, h * 13 / 16));
        assertSquareCutOut(result);
    }

    /** Home grid, Background eraser tile, then the newest photo in BgdEraserGallery: a blue square on white. */
    private EraseBackgroundActivity openEraser() throws Exception {
        AppDriver.prepareDevice();
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // The square covers 100 to 200 on each axis, the middle third of the photo, with a 100 px
        // white border around it.
        new Canvas(photo).drawRect(100, 100, 200, 200, paint);
        AppDriver.writePhoto("square.png", photo, 60);

        // follow returns the activity started by the tap on the gallery's newest photo.
        AppDriver.tapCell(driver.openFeature(7), 0);
        EraseBackgroundActivity erase = (EraseBackgroundActivity) driver.follow();
        // The eraser view is measured and drawn before any tap, so taps map onto a laid-out
        // picture.
        show(erase);
        return erase;
    }

    /** Next, then a built-in cell of the background gallery: 0 none, 1 a colour from DialogActivity's grid. */
    private EraserEditorActivity next(EraseBackgroundActivity erase, int builtIn) throws Exception {
        AppDriver.click(erase.findViewById(R.id.next));
        Activity backgrounds = driver.follow();
        AppDriver.tapCell(backgrounds, builtIn);
        if (builtIn == 1) {
            Activity dialog = driver.follow();
            show(dialog);
            // This first lookup waits until the grid has filled once before the app is left.
            colour(dialog);
            // the user leaves the app and comes back: the grid fills again
            driver.controller(dialog).pause().stop().restart().start().resume();
            show(dialog);
            // The cell is looked up again after the restart because the grid fills anew and the
            // earlier view need not be the one on screen.
            View colour = colour(dialog);
            // The colour is read from the drawn cell, so tests compare against what the user saw
            // rather than a fixed value.
            chosenColour = AppDriver.draw(colour).getPixel(colour.getWidth() / 2, colour.getHeight() / 2);
            // A white choice would fail assertSquareCutOut's count of leftover white, so it is
            // ruled out here.
            assertNotEquals(Color.WHITE, chosenColour);
            AppDriver.click(colour);
            // The dialog's answer goes back to the gallery, which then starts the editor that is
            // followed below.
            AppDriver.deliverResult(backgrounds, dialog);
        }
        EraserEditorActivity editor = (EraserEditorActivity) driver.follow();
        show(editor);
        return editor;
    }

    /** The colour with tag 9 in DialogActivity's grid, which fills from a background task. */
    private static View colour(Activity dialog) throws InterruptedException {
        RecyclerView colours = (RecyclerView) dialog.findViewById(R.id.dialogGridView);
        AppDriver.waitUntil(() -> {
            // Layout is forced on every poll so that cells added by the background task get bound
            // to views; findViewWithTag sees only views that exist.
            colours.layout(colours.getLeft(), colours.getTop(), colours.getRight(), colours.getBottom());
            return colours.findViewWithTag(9) != null;
        });
        return colours.findViewWithTag(9);
    }

    private Bitmap finish(EraserEditorActivity editor) {
        driver.finish(editor);
        return AppState.resultBitmap;
    }

    /** The window gets focus and is drawn, as on a device before the user can tap. */
    private static void show(Activity activity) {
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        AppDriver.idle();
        AppDriver.draw(activity.getWindow().getDecorView());
    }

    /** FLAG_ACTIVITY_REORDER_TO_FRONT: the started intent brings the existing activity back instead of a new one. */
    private static void bringForward(Activity from, Activity existing) {
        // getNextStartedActivity removes the intent from Robolectric's queue, unlike the peek used
        // in the layer test.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(existing.getClass().getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, new intent and resume run in the order the platform uses for a reordered
        // activity, so the reused screen sees its intent before it resumes.
        instrumentation.callActivityOnPause(from);
        instrumentation.callActivityOnNewIntent(existing, intent);
        instrumentation.callActivityOnResume(existing);
        AppDriver.idle();
    }

    /** The area tool, tapped on the white background near the corner. */
    private static void areaTapOnTheBackground(EraseBackgroundActivity erase) {
        AppDriver.click(erase.findViewById(R.id.floodFill));
        // (3, 3) lies in the white border at any scale, since the photo is white everywhere
        // outside 100 to 200.
        tap(erase.findViewById(R.id.eraserView), 3, 3);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts at the same point 50 ms later, well short of a long press, so the view
        // sees a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle();
    }

    /** The blue square is in the middle of the result, and no white background is left. */
    private static void assertSquareCutOut(Bitmap result) {
        assertEquals(Color.BLUE, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
        assertEquals("white pixels left", 0, count(result, Color.WHITE));
    }

    /**
     * Pixels must match the colour exactly in all four channels, so blended or semi-transparent
     * pixels count as neither blue nor white.
     */
    private static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == colour) {
                    n++;
                }
            }
        }
        return n;
    }
}
