/*
 * Robolectric tests that walk the app as a user does, through AppDriver, from the home grid's
 * Picture-in-picture tile into PipEditorActivity, and judge each edit by pressing Finish and
 * sampling colours of AppState.resultBitmap. Each test writes its own photos and opens the editor
 * on the one in the gallery's first cell. It then switches layer or layout with the pipOption and
 * toolOption buttons, waiting for the overlay load after each step that starts one. The colour
 * checks rest on layout pip_1: (160, 160) falls inside the window and (10, 10) and (310, 310)
 * outside, so one sample tells the inner picture from the background. setUp must run before every
 * test because AppState.currentPip is shared static state.
 */
package com.telmeLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmeLix.helpers.pip.PipImageBounds;
import com.telmeLix.helpers.session.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Picture in picture: home grid, Picture-in-picture tile, PipGallery with one photo,
 * PipEditorActivity, Finish. The captured picture is the 1:1 frame; with layout pip_1 its centre
 * lies inside the mask's window and its corners outside.
 */
@RunWith(RobolectricTestRunner.class)
public class PipTest {

    /**
     * Three colours far apart, so a sampled pixel tells which photo, or its tinted form, lies at
     * that point.
     */
    static final int ORANGE = Color.rgb(250, 140, 0);
    static final int BLUE = Color.rgb(20, 60, 230);
    static final int GREEN = Color.rgb(30, 200, 60);
    static final int SEPIA_POSITION = 13; // the monochrome tint filter in the filter picker

    /**
     * JUnit builds a new PipTest for each test, so every test drives the app with its own
     * AppDriver.
     */
    AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws IOException {
        AppDriver.runTasksInline();
        // The chosen layout is a static that the app never resets: a new process starts at 1.
        AppState.currentPip = 1;
        AppDriver.prepareDevice();
    }

    @Test
    public void innerPictureFillsTheWindowAndItsFilterChangesOnlyTheInside() throws Exception {
        // Both halves are orange, so before any edit the background corner and the window centre
        // show the same colour.
        PipEditorActivity editor = openEditor(photo("orange.jpg", ORANGE, ORANGE, 300));
        Bitmap before = capture(editor);
        AppDriver.assertColor(ORANGE, before, 10, 10);
        AppDriver.assertColor(ORANGE, before, 160, 160);

        // pipOption3 makes the inner picture the chosen layer; from then on toolOption1 opens the
        // filter picker instead of stepping the layout.
        AppDriver.click(editor.findViewById(R.id.pipOption3));
        AppDriver.click(editor.findViewById(R.id.toolOption1));
        AppDriver.pick(SEPIA_POSITION);
        Bitmap after = capture(editor);
        AppDriver.assertColor(ORANGE, after, 10, 10);
        AppDriver.assertColor(ORANGE, after, 310, 310);
        // Both corners keep plain orange while only the centre takes the tint, so the filter
        // reached the inner layer alone.
        AppDriver.assertColor(sepia(ORANGE), after, 160, 160);
    }

    @Test
    public void layoutButtonsStopAtTheEndsAndALayoutChangeKeepsTheInnerFilter() throws Exception {
        PipEditorActivity editor = openEditor(photo("orange.jpg", ORANGE, ORANGE, 300));
        // The same two views act as filter and replace buttons while a layer is chosen (pipOption2
        // or pipOption3); only while the layout controls are up, on opening or after pipOption1,
        // do they step the layout back and forward.
        View prev = editor.findViewById(R.id.toolOption1), next = editor.findViewById(R.id.toolOption2);
        assertEquals(3, editor.pipCount);
        // At the first layout the back button is dimmed to half alpha, and a tap on it leaves
        // AppState.currentPip at 1.
        assertEquals(0.5f, prev.getAlpha(), 0f);
        AppDriver.click(prev);
        assertEquals(1, AppState.currentPip);

        AppDriver.click(editor.findViewById(R.id.pipOption3));
        AppDriver.click(editor.findViewById(R.id.toolOption1));
        AppDriver.pick(SEPIA_POSITION);
        // pipOption1 brings the layout controls back, so prev and next step the layout again.
        AppDriver.click(editor.findViewById(R.id.pipOption1));
        // Three taps from layout 1: the first two reach 2 and 3, and the third is ignored at the
        // end. Waiting after each tap lets the overlay finish loading, since a tap during a load
        // is not taken.
        for (int i = 0; i < 3; i++) {
            AppDriver.click(next);
            waitForLayout(editor);
        }
        assertEquals(3, AppState.currentPip);
        // At the last layout the roles swap: next is dimmed and prev is back to full alpha.
        assertEquals(0.5f, next.getAlpha(), 0f);
        assertEquals(1f, prev.getAlpha(), 0f);
        // pip_3's window is another shape, and the inner picture reloaded into it is filtered again
        AppDriver.assertColor(sepia(ORANGE), capture(editor), 160, 160);

        // a second tap while the layout still loads is not taken
        prev.performClick();
        prev.performClick();
        waitForLayout(editor);
        // From 3 the first tap goes to 2; had the second tap been taken too, the layout would be
        // 1.
        assertEquals(2, AppState.currentPip);
    }

    @Test
    public void replacePicksFromTheGalleryForTheChosenLayerAndOuterFiltersOnlyTheBackground() throws Exception {
        // Written with ages 100, 200 and 300, and the gallery lists the largest age first. Orange
        // is cell 0 (checked in openEditor), blue cell 1 and green cell 2.
        photo("green.jpg", GREEN, GREEN, 100);
        photo("blue.jpg", BLUE, BLUE, 200);
        PipEditorActivity editor = openEditor(photo("orange.jpg", ORANGE, ORANGE, 300));

        AppDriver.click(editor.findViewById(R.id.pipOption3));
        replaceFromGallery(editor, 1); // blue
        Bitmap inner = capture(editor);
        // The inner replace leaves the background on the first orange photo.
        AppDriver.assertColor(ORANGE, inner, 10, 10);
        AppDriver.assertColor(BLUE, inner, 160, 160);

        // pipOption2 chooses the background layer, so the same filter button now tints only the
        // outside: the corner turns sepia while the blue window centre is untouched.
        AppDriver.click(editor.findViewById(R.id.pipOption2));
        AppDriver.click(editor.findViewById(R.id.toolOption1));
        AppDriver.pick(SEPIA_POSITION);
        Bitmap filtered = capture(editor);
        AppDriver.assertColor(sepia(ORANGE), filtered, 10, 10);
        AppDriver.assertColor(BLUE, filtered, 160, 160);

        replaceFromGallery(editor, 2); // green, unfiltered
        Bitmap outer = capture(editor);
        AppDriver.assertColor(GREEN, outer, 10, 10);
        // Replacing the background leaves the inner blue picture as it was.
        AppDriver.assertColor(BLUE, outer, 160, 160);
    }

    @Test
    public void dragMovesTheInnerPictureOnlyWhileInnerIsChosen() throws Exception {
        // Blue on the left, orange on the right; the same photo goes into both layers.
        PipEditorActivity editor = openEditor(photo("halves.jpg", BLUE, ORANGE, 300));
        // the inner picture's halves meet at the window's centre; 175 lies in its orange half
        AppDriver.assertColor(ORANGE, capture(editor), 175, 160);
        // The editor opens with the layout controls up, so this drag from x 140 to x 180 must
        // leave the inner picture in place.
        AppDriver.drag(EditorActivity.centerContainer, 140, 140, 180, 140, 2);
        AppDriver.assertColor(ORANGE, capture(editor), 175, 160);

        AppDriver.click(editor.findViewById(R.id.pipOption3));
        // The same drag with the inner layer chosen slides the picture right. Its seam moves past
        // x 175, and that point now shows the blue left half.
        AppDriver.drag(EditorActivity.centerContainer, 140, 140, 180, 140, 2);
        AppDriver.assertColor(BLUE, capture(editor), 175, 160);
    }

    @Test
    public void theLoadOfAnUnreadablePhotoEnds() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(null); // the loads run on their own threads, so one that never ends is seen
        // Text bytes in a .jpg file that no image decoder can read; it is the gallery's only photo
        // and is opened like any other.
        PipEditorActivity editor = openEditor(AppDriver.writePhoto("broken.jpg", "not a picture".getBytes("UTF-8"), 300));
        // Polls until neither the inner area nor the background area reports loading.
        AppDriver.waitUntil(() -> !editor.pipArea.loading && !editor.backgroundPipArea.loading);
        // Both flags are read once more after the wait, so a flag still set fails the test on this
        // line.
        assertFalse(editor.pipArea.loading || editor.backgroundPipArea.loading);
    }

    /** The window finder, used again as for a layout switch, on an image opaque up to its last column (here all of it). */
    @Test
    public void windowBoundsOfAnImageOpaqueUpToItsLastColumn() {
        PipImageBounds finder = new PipImageBounds(RuntimeEnvironment.getApplication(), 320, 320, 1f);
        // The result is dropped: this call only runs the finder through one detection first, as
        // switching away from pip_3 would, before the checked call.
        finder.detectBounds(R.drawable.pip_3_mask);
        assertArrayEquals(new int[] {0, 0, 64, 63}, finder.detectBounds(R.drawable.bg));
    }

    /** From the home grid's Picture-in-picture tile through PipGallery, tapping the newest photo. */
    private PipEditorActivity openEditor(File photo) throws Exception {
        // PipGallery's cell 0 is the photo with the largest age value, so callers write the
        // editor's photo last or alone, with the highest age.
        AppDriver.tapCell(driver.openFeature(3), 0);
        PipEditorActivity editor = (PipEditorActivity) driver.follow();
        // The tapped cell must hand over exactly the given photo: its path is the first entry of
        // the all_path extra the editor was started with.
        assertEquals(photo.getPath(), editor.getIntent().getStringArrayExtra("all_path")[0]);
        AppDriver.focus(editor);
        // The returned editor has its first overlay in place and is ready for taps.
        waitForLayout(editor);
        return editor;
    }

    /** The image loader shows the pip_N overlay from its own threads. */
    private static void waitForLayout(PipEditorActivity editor) throws InterruptedException {
        ImageView overlay = (ImageView) editor.findViewById(R.id.topImage);
        // Universal Image Loader gives null once no load is pending for the view, so this returns
        // after the pip_N overlay load for topImage has ended.
        AppDriver.waitUntil(() -> ImageLoader.getInstance().getLoadingUriForView(overlay) == null);
    }

    private Bitmap capture(PipEditorActivity editor) {
        // Presses the editor's Finish through AppDriver; the result is read from the static
        // AppState.resultBitmap.
        driver.finish(editor);
        // An immutable ARGB_8888 copy gives the pixel reads a known format and keeps this capture
        // apart from whatever a later Finish produces.
        return AppState.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The chosen layer's edit button: MirrorGallery for a result, tap the photo, hand the result back. */
    private void replaceFromGallery(PipEditorActivity editor, int cell) {
        // toolOption2 is the replace button while a layer is chosen; it starts the gallery for a
        // result.
        AppDriver.click(editor.findViewById(R.id.toolOption2));
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The gallery is started from the exact intent the editor sent, extras included.
        Activity gallery = driver.start(request);
        AppDriver.tapCell(gallery, cell);
        // Tapping a photo must finish the gallery, which is what produces a result to hand back.
        assertTrue(gallery.isFinishing());
        // The gallery's result goes back to the editor, which puts the photo into the chosen
        // layer.
        AppDriver.deliverResult(editor, gallery);
    }

    /** A JPEG in the picture folder, left half one colour and right half another, newest by age. */
    private File photo(String name, int left, int right, int age) throws IOException {
        // 300 by 300 pixels, split down the middle. The age goes to AppDriver.writePhoto and sets
        // the photo's place in the gallery order.
        return AppDriver.writePhoto(name, AppDriver.halves(300, 300, left, right), age);
    }

    /** The tint filter's colour: luminance times (0.6, 0.45, 0.3). */
    private static int sepia(int color) {
        float lum = 0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color);
        // Worked: orange (250, 140, 0) has luminance 74.75 + 82.18 = 156.93, and the int casts
        // truncate the three products to (94, 70, 47). The samples at the window centre are
        // compared with that value.
        return Color.rgb((int) (lum * 0.6f), (int) (lum * 0.45f), (int) (lum * 0.3f));
    }
}
