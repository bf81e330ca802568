/*
 * Exercises the template collage flow under Robolectric. setUp writes red, blue and green photos
 * with rising timestamps. openGallery walks from the home grid to NewCollageGallery on template
 * collages_1, and tapPhoto picks photos by their position in the newest-first grid. The tests then
 * read either the intents the gallery starts or AppState.resultBitmap after Finish. BoundsFinder
 * is also called directly on small bitmaps drawn in the test, to fix the exact rectangle it
 * reports.
 */
package com.telmeLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.customComponents.ColorPatternDialog;
import com.telmeLix.galleries.NewCollageGallery;
import com.telmeLix.helpers.bounds.BoundsFinder;
import com.telmeLix.helpers.session.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.crosswall.photo.pick.views.CustomPickPhotoView;

/**
 * The template collage: home grid, Collage tile, ChoseCollageActivity, the two-slot template
 * collages_1 (400 x 400: slots x 16-193 and 206-383, a 16 px frame around them and a 12 px bar
 * between them, and a 10 px transparent speck in the left border), NewCollageGallery,
 * CollageEditorActivity, Finish.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Absolute paths, in the same form the gallery reports them in its all_path extra.
     */
    private String red, blue, green;

    @Before
    public void setUp() throws Exception {
        AppDriver.prepareDevice();
        // Ages 1, 2 and 3 become offsets 100, 200 and 300, so the grid lists green, then blue,
        // then red, ahead of the older samples.
        red = photo("red.png", Color.RED, 1);
        blue = photo("blue.png", Color.BLUE, 2);
        green = photo("green.png", Color.GREEN, 3);
    }

    /** Red then blue picked: in the finished picture red fills the left slot, blue the right, the frame around them. */
    @Test
    public void twoPhotosEachFillTheirOwnSlotInsideTheFrame() {
        NewCollageGallery gallery = openGallery();
        tapPhoto(gallery, red);
        tapPhoto(gallery, blue);
        Activity editor = driver.follow();
        AppDriver.focus(editor);
        driver.finish(editor);

        Bitmap result = AppState.resultBitmap;
        // Scales template coordinates to the result's width. For example, an 800 px result turns x
        // 105 into 210.
        float scale = result.getWidth() / 400f;
        // x 105 and x 295 are the middles of the slots at 16-193 and 206-383.
        assertColor(Color.RED, result.getPixel((int) (105 * scale), (int) (200 * scale)));
        assertColor(Color.BLUE, result.getPixel((int) (295 * scale), (int) (200 * scale)));
        // Samples the left border (x 8), the 12 px bar (x 200, inside 194-205), the top border (y
        // 8), and the right and bottom borders (391). Each must be the background colour.
        for (int[] frame : new int[][] {{8, 100}, {200, 100}, {200, 8}, {391, 300}, {300, 391}}) {
            assertColor(AppState.backgroundColor, result.getPixel((int) (frame[0] * scale), (int) (frame[1] * scale)));
        }
    }

    /**
     * The gallery's rules: a transparent region of 10 px or less (the speck) is no slot; OK waits
     * until every slot holds a photo; a tapped slot empties and gives its photo back to the picker,
     * and the photo that refills it goes to that slot in the editor.
     */
    @Test
    public void slotsSkipSpecksOkWaitsForEverySlotAndATappedSlotEmpties() {
        NewCollageGallery gallery = openGallery();
        RecyclerView slots = (RecyclerView) gallery.findViewById(R.id.indicatorsListView);
        View ok = gallery.findViewById(R.id.btnGalleryOk);
        // Two slots, not three: the speck is skipped.
        assertEquals(2, slots.getAdapter().getItemCount());

        tapPhoto(gallery, red);
        // With one slot still empty, OK stays hidden and no activity is started.
        assertEquals(View.GONE, ok.getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        tapPhoto(gallery, blue);
        assertEquals(View.VISIBLE, ok.getVisibility());
        // The second pick fills the last slot and starts the editor at once. all_path lists the
        // photos in slot order.
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertArrayEquals(new String[] {red, blue}, editor.getStringArrayExtra("all_path"));

        // Tapping slot 0 empties it: OK hides again and red leaves the picker's selection, so only
        // blue remains.
        AppDriver.click(slots.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(View.GONE, ok.getVisibility());
        assertEquals(Arrays.asList(blue), ((CustomPickPhotoView) gallery.findViewById(R.id.gridGallery)).getSelectedImages());

        tapPhoto(gallery, green);
        editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Green refills slot 0, so it comes before blue.
        assertArrayEquals(new String[] {green, blue}, editor.getStringArrayExtra("all_path"));
    }

    /** Back before the gallery has shown (it finds its slots on its first focus) closes it. */
    @Test
    public void backBeforeTheGalleryShowsClosesIt() {
        Activity chooser = driver.openFeature(6);
        AppDriver.click(chooser.getWindow().getDecorView().findViewWithTag(R.drawable.collages_1));
        Activity gallery = driver.follow();
        gallery.onBackPressed();
        // The rest of the lifecycle is stepped by hand, and the gallery must end up destroyed.
        driver.controller(gallery).pause().stop().destroy();
        assertTrue(gallery.isDestroyed());
    }

    /** The background picker closed while its items still load: the load is dropped, the closed grid stays empty. */
    @Test
    public void backgroundPickerClosedWhileLoadingKeepsItsGridEmpty() {
        NewCollageGallery gallery = openGallery();
        tapPhoto(gallery, red);
        tapPhoto(gallery, blue);
        EditorActivity editor = (EditorActivity) driver.follow();
        AppDriver.focus(editor);
        AppDriver.click(editor.findToolByTag(AppState.TOOL_FORMAT, true));
        // The tool tagged -6 in the format group opens the colour pattern picker that is read
        // next.
        AppDriver.click(editor.findToolByTag(-6, false));
        ColorPatternDialog picker = (ColorPatternDialog) ShadowDialog.getLatestDialog();
        List<Runnable> loads = new ArrayList<Runnable>();
        // From here on, every AsyncTask is held in loads instead of running, so the picker's load
        // can be released after Cancel.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // The load that starts on focus is held, not run.
        picker.onWindowFocusChanged(true);
        AppDriver.click(picker.findViewById(R.id.cancelButton));
        // The held loads run only now, after Cancel, and idle delivers their results to the main
        // thread. The closed picker must ignore them and leave its grid without an adapter.
        loads.forEach(Runnable::run);
        AppDriver.idle();
        assertNull(((RecyclerView) picker.findViewById(R.id.dialogGridView)).getAdapter());
    }

    /**
     * The slot finder on a template wider than tall (a slot at x 5-14, y 2-7 of 40 x 20), and on
     * one whose slot reaches the right edge (here the whole of it).
     */
    @Test
    public void slotBoundsOfAWideTemplateAndOfASlotReachingTheLastColumn() {
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // The rectangle covers x 5-14 and y 2-7. The finder reports right as 15, one past the last
        // column, but bottom as 7, the last row itself.
        new Canvas(wide).drawRect(5, 2, 15, 8, opaque());
        // right is the first empty column after the slot, bottom its last row
        assertEquals(new Rect(5, 2, 15, 7), new BoundsFinder(RuntimeEnvironment.getApplication()).findBounds(wide));

        Bitmap full = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        // With every pixel white, the region spans the whole bitmap: right is 30, one past the
        // last column, and bottom is 29, the last row.
        full.eraseColor(Color.WHITE);
        assertEquals(new Rect(0, 0, 30, 29), new BoundsFinder(RuntimeEnvironment.getApplication()).findBounds(full));
    }

    private static Paint opaque() {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        return paint;
    }

    /** Home grid, Collage tile, template collages_1: the gallery with its slots found. */
    private NewCollageGallery openGallery() {
        Activity chooser = driver.openFeature(6);
        AppDriver.click(chooser.getWindow().getDecorView().findViewWithTag(R.drawable.collages_1));
        NewCollageGallery gallery = (NewCollageGallery) driver.follow();
        AppDriver.focus(gallery);
        return gallery;
    }

    /** A one-colour photo in the picture folder, newer than the samples (age orders them). */
    private static String photo(String name, int color, int age) throws Exception {
        // Gaps of 100 between ages keep each photo's timestamp distinct from the others'.
        return AppDriver.writePhoto(name, AppDriver.halves(320, 240, color, color), age * 100).getAbsolutePath();
    }

    /** Taps the photo's cell in the picker grid, which lists the picture folder newest first. */
    private static void tapPhoto(Activity gallery, String path) {
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.gridGallery);
        File[] photos = new File(path).getParentFile().listFiles();
        // Sorts newest first to match the grid, so the index found equals the adapter position.
        // The samples already in the folder count towards that position.
        Arrays.sort(photos, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = 0; i < photos.length; i++) {
            if (photos[i].getAbsolutePath().equals(path)) {
                // findViewHolderForAdapterPosition gives null for a cell that is not laid out, so
                // the photo must be among the cells on screen.
                AppDriver.click(grid.findViewHolderForAdapterPosition(i).itemView);
                return;
            }
        }
        throw new AssertionError("not in the grid: " + path);
    }

    private static void assertColor(int expected, int actual) {
        // Takes the largest gap in any single channel, alpha included. A limit of 16 accepts red
        // 239 for 255 but not 238.
        int diff = Math.max(Math.max(Math.abs(Color.red(expected) - Color.red(actual)), Math.abs(Color.green(expected) - Color.green(actual))),
                Math.max(Math.abs(Color.blue(expected) - Color.blue(actual)), Math.abs(Color.alpha(expected) - Color.alpha(actual))));
        assertTrue("expected " + Integer.toHexString(expected) + " but was " + Integer.toHexString(actual), diff <= 16);
    }
}
