/*
 * Drives the two-photo blend feature from start to finish under Robolectric. Each test starts with
 * openEditor, which sets up a red and a blue photo, picks both and returns the
 * BlenderEditorActivity. The test then steps or picks a mask pattern and reads pixels, either from
 * the live centre container through screen() or from the finished picture through AppDriver.
 * runTasksInline must run before every test so that photo and picker loads have completed by the
 * time each call returns. Gestures are replayed as MotionEvents on the static
 * EditorActivity.centerContainer, and assertColor allows for JPEG error.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.helpers.PreferenceStore;
import com.telmeLix.helpers.session.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Blend two photos (home grid → Blend tile → BlenderGallery → BlenderEditorActivity → Finish). */
@RunWith(RobolectricTestRunner.class)
public class BlendTest {

    /**
     * JUnit builds a new instance for each test, so the driver carries no state from one test into
     * the next.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Set by openEditor, which every test calls before it touches the editor.
     */
    private BlenderEditorActivity editor;

    @Before
    public void runTasksInline() {
        // the editor loads and swaps the photos, and the pickers their items, in AsyncTasks
        AppDriver.runTasksInline();
    }

    @Test
    public void finishShowsBothPhotosInTheChosenPattern() throws Exception {
        openEditor();
        AppDriver.click(editor.findViewById(R.id.toolOption2)); // next: blender_2 splits top from bottom
        // The picture is read after Finish, so this checks the produced result and not only the
        // live view. The samples sit at the horizontal centre, a quarter and three quarters of the
        // way down.
        Bitmap result = AppDriver.shownPicture(driver.finish(editor));
        // picture 1 lies under picture 2, which the blend mask keeps in the lower half only
        assertColor(Color.RED, result, result.getWidth() / 2, result.getHeight() / 4);
        assertColor(Color.BLUE, result, result.getWidth() / 2, result.getHeight() * 3 / 4);
    }

    @Test
    public void patternSteppingWrapsAtItsEndsAndThePickedPatternIsKept() throws Exception {
        openEditor();
        AppDriver.click(editor.findViewById(R.id.toolOption1)); // previous from blender_1
        // Mode is zero-based and the pattern name one-based. Stepping back from mode 0 wraps to
        // 19, the last of twenty patterns, which is recorded as blender_20.
        assertEquals(19, editor.blenderController.blender.mode);
        assertEquals("blender_20", AppState.lastIndex);
        AppDriver.click(editor.findViewById(R.id.toolOption2)); // next from blender_20
        // Stepping forward from 19 wraps back to 0, that is blender_1.
        assertEquals(0, editor.blenderController.blender.mode);
        assertEquals("blender_1", AppState.lastIndex);

        AppDriver.click(editor.findViewById(R.id.blenderOption1)); // mix again opens the blend picker
        AppDriver.pick(6); // blender_7
        assertEquals(6, editor.blenderController.blender.mode);
        assertEquals("blender_7", AppState.lastIndex);
        // A pick from the blend picker is also stored under Blenderkey in the PreferenceStore, as
        // well as in AppState.
        assertEquals("blender_7", PreferenceStore.getInstance(editor).getString("Blenderkey", null));
    }

    @Test
    public void dragAndPinchMoveAndScaleTheMask() throws Exception {
        openEditor();
        AppDriver.click(editor.findViewById(R.id.toolOption2)); // blender_2: border at mid height
        Bitmap before = screen();
        int w = before.getWidth(), h = before.getHeight();
        // Drags up from the centre by a quarter of the height in two moves. The blender_2 border
        // moves from h/2 to h/4, so the point 3h/8 down was red above the border before and lies
        // below it, blue, afterwards.
        AppDriver.drag(EditorActivity.centerContainer, w / 2, h / 2, w / 2, h / 4, 2);
        Bitmap dragged = screen();
        assertColor(Color.RED, before, w / 2, h * 3 / 8);
        assertColor(Color.BLUE, dragged, w / 2, h * 3 / 8);

        AppDriver.click(editor.findViewById(R.id.toolOption1)); // back to blender_1 (a soft left-right wipe)
        Bitmap unscaled = screen();
        // Spreads the fingers from w/4 apart to w apart, a fourfold widening, which must move the
        // mask's amount away from 1.
        pinch(w / 2, h / 2, w / 8, w / 2);
        assertNotEquals(1f, editor.blenderController.blender.amount, 0.01f);
        // Comparing whole bitmaps shows the new amount reaches the drawn blend, not only the
        // field.
        assertFalse(unscaled.sameAs(screen()));
    }

    @Test
    public void pictureModesSwapThePhotosAndFilterOnlyTheChosenOne() throws Exception {
        openEditor();
        AppDriver.click(editor.findViewById(R.id.toolOption2)); // blender_2: picture 1 above, picture 2 below
        AppDriver.click(editor.findViewById(R.id.blenderOption3)); // picture 2
        AppDriver.click(editor.findViewById(R.id.toolOption1)); // switch
        Bitmap swapped = screen();
        int w = swapped.getWidth(), h = swapped.getHeight();
        // After the switch the photos trade halves: blue sits above the border and red below it.
        assertColor(Color.BLUE, swapped, w / 2, h / 4);
        assertColor(Color.RED, swapped, w / 2, h * 3 / 4);

        AppDriver.click(editor.findViewById(R.id.toolOption2)); // filter picture 2
        AppDriver.pick(13); // a filter that darkens a plain colour
        // The finished picture may differ in size from the view, so each side is sampled at its
        // own width and height. The blue upper half must keep its colour, while the lower half
        // must differ from the unfiltered swapped pixel.
        Bitmap result = AppDriver.shownPicture(driver.finish(editor));
        assertColor(Color.BLUE, result, result.getWidth() / 2, result.getHeight() / 4);
        assertNotEquals(swapped.getPixel(w / 2, h * 3 / 4), result.getPixel(result.getWidth() / 2, result.getHeight() * 3 / 4));
    }

    @Test
    public void aPhotoTooSmallToFillTheViewShowsAtTheLargestScale() throws Exception {
        openEditor(80, 60); // filling the 320 x 320 view would take scale 5.3; 3 is the most an image takes
        AppDriver.click(editor.findViewById(R.id.toolOption2)); // blender_2: picture 1 above, picture 2 below
        Bitmap shown = screen();
        int w = shown.getWidth(), h = shown.getHeight();
        // at scale 3 the red photo spans 240 x 180 around the centre
        assertColor(Color.RED, shown, w / 2, h * 3 / 8);
        assertColor(Color.BLUE, shown, w / 2, h * 3 / 4);
    }

    @Test
    public void staggeredRowsFollowADragUpward() throws Exception {
        openEditor();
        AppDriver.click(editor.findViewById(R.id.blenderOption1)); // mix again opens the blend picker
        AppDriver.pick(13); // blender_14: rows of the two photos, staggered
        Bitmap before = screen();
        int w = before.getWidth(), h = before.getHeight();
        // Drags up 40 px. Each sampled row must then show what lay 40 px lower before the drag, so
        // the staggered rows follow the finger pixel for pixel.
        AppDriver.drag(EditorActivity.centerContainer, w / 2, h / 2, w / 2, h / 2 - 40, 2);
        Bitmap after = screen();
        // Stops 40 px short of the bottom, because the rows that slide in from below have no
        // earlier pixel to compare with.
        for (int y = 0; y < h - 40; y += 4) {
            assertColor(before.getPixel(w / 4, y + 40), after, w / 4, y);
        }
    }

    @Test
    public void barsAndRowsCoverATallViewUpToTheEndOfTheirSlide() throws Exception {
        // The aspect is stored before the editor opens. The check below confirms the view came out
        // more than one and a half times as tall as it is wide.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putString("AspectKey", "9:16");
        openEditor();
        int w = EditorActivity.centerContainer.getWidth(), h = EditorActivity.centerContainer.getHeight();
        assertTrue(h > w * 3 / 2);
        for (int pattern : new int[] {10, 13}) { // blender_11, horizontal bars; blender_14, staggered rows
            AppDriver.click(editor.findViewById(R.id.blenderOption1));
            AppDriver.pick(pattern);
            for (int i = 0; i < 3; i++) { // up to the end of the slide
                // Three full-height upward drags of four moves each push the pattern to the end of
                // its slide.
                AppDriver.drag(EditorActivity.centerContainer, w / 2, h - 1, w / 2, 0, 4);
            }
            Bitmap shown = screen();
            int red = 0, blue = 0;
            // Samples every second row of the column at w/4. Each colour must be clearly present
            // in more than h/8 rows: in a 640 px view that is over 80 of the 320 samples, so
            // neither photo has slid out of view.
            for (int y = 0; y < h; y += 2) {
                int p = shown.getPixel(w / 4, y);
                red += Color.red(p) > 200 && Color.blue(p) < 60 ? 1 : 0;
                blue += Color.blue(p) > 200 && Color.red(p) < 60 ? 1 : 0;
            }
            assertTrue("pattern " + pattern + ": red " + red + ", blue " + blue, red > h / 8 && blue > h / 8);
        }
    }

    /** Home grid → Blend tile → BlenderGallery: taps a red then a blue photo; returns the editor once both are loaded. */
    private void openEditor() throws Exception {
        // 320 x 240 matches the size of the blue photo written below.
        openEditor(320, 240);
    }

    /** As openEditor(), with the red photo of this size. */
    private void openEditor(int redWidth, int redHeight) throws Exception {
        AppDriver.prepareDevice();
        // The red photo is written with 100 and the blue one with 100 - 1 = 99, so red is newer
        // and fills the first gallery cell.
        AppDriver.writePhoto("red.jpg", AppDriver.halves(redWidth, redHeight, Color.RED, Color.RED), 100);
        writePhoto("blue.jpg", Color.BLUE, 1);
        Activity gallery = driver.openFeature(1);
        AppDriver.tapCell(gallery, 0); // red, the newest
        // A blend needs two photos, so OK stays hidden after a single pick.
        assertNotEquals(View.VISIBLE, gallery.findViewById(R.id.btnGalleryOk).getVisibility());
        AppDriver.tapCell(gallery, 1); // blue: the second pick returns both
        editor = (BlenderEditorActivity) driver.follow();
        AppDriver.focus(editor);
        View tutorial = editor.findViewById(R.id.tutorial);
        // The tutorial is tapped away only when it shows, so later clicks reach the tools whether
        // it appears or not.
        if (tutorial.getVisibility() == View.VISIBLE) {
            AppDriver.click(tutorial);
        }
    }

    /** The blend as it shows: the areas take their own drawing layers in their first frame, so the second is drawn. */
    private static Bitmap screen() {
        AppDriver.draw(EditorActivity.centerContainer);
        return AppDriver.draw(EditorActivity.centerContainer);
    }

    /** Two fingers around (cx, cy) spread from halfStart to halfEnd apart on each side. */
    private void pinch(float cx, float cy, float halfStart, float halfEnd) {
        // Every event shares the down time t. Later events add milliseconds, so the sequence reads
        // as one continuous gesture.
        long t = SystemClock.uptimeMillis();
        View target = EditorActivity.centerContainer;
        // The left finger goes down alone. A pointer-down at index 1 then adds the right finger at
        // the same spread.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - halfStart, cy, 0));
        target.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, halfStart));
        for (int i = 1; i <= 5; i++) {
            // Five moves widen the spread linearly. For example, halfStart 40 and halfEnd 160 give
            // 64, 88, 112, 136 and 160.
            target.dispatchTouchEvent(twoFingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, cx, cy, halfStart + (halfEnd - halfStart) * i / 5));
        }
        // Pointer 1 lifts first and the remaining finger last. idle then lets work queued by the
        // gesture run before the test looks.
        target.dispatchTouchEvent(twoFingers(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, halfEnd));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, cx - halfEnd, cy, 0));
        AppDriver.idle();
    }

    /**
     * Builds a two-pointer event with pointer 0 at half to the left of (cx, cy) and pointer 1 at
     * half to the right. Ids 0 and 1 match the order in which the pinch pressed them.
     */
    private static MotionEvent twoFingers(long down, long time, int action, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, no meta or button state, precision 1 on both axes, device 0, no edge
        // flags, and source and flags 0.
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The pixel is close to the colour (the photos went through JPEG). */
    private static void assertColor(int expected, Bitmap bitmap, int x, int y) {
        int actual = bitmap.getPixel(x, y);
        // Sums the absolute channel differences and ignores alpha. For example, red 230 against
        // 255 costs 25 and leaves 34 for green and blue together under the limit of 60.
        int distance = Math.abs(Color.red(actual) - Color.red(expected)) + Math.abs(Color.green(actual) - Color.green(expected))
                + Math.abs(Color.blue(actual) - Color.blue(expected));
        assertTrue(String.format("pixel %d,%d is #%08X, expected #%08X", x, y, actual, expected), distance < 60);
    }

    /** A plain photo in the picture folder; the lower the age, the newer (first in the gallery). */
    private static void writePhoto(String name, int color, int age) throws Exception {
        AppDriver.writePhoto(name, AppDriver.halves(320, 240, color, color), 100 - age);
    }
}
