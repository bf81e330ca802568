/*
 * Checks the colour splash editor: the photo shows grey until strokes reveal its colour, and the
 * draw, eraser, filter, undo, redo and frame tools act on that reveal. openEditor walks from the
 * home grid to ColorSplashActivity, draws the screen once and stores the centre container's size
 * in w and h. strokeAcross and the pixel checks use w and h, so tests that change the frame must
 * read them again. capture runs Finish and copies AppState.resultBitmap, so each check reads the
 * finished picture.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.helpers.session.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * Colour splash: home grid, Colour splash tile, ColorSplashGallery with one photo,
 * ColorSplashActivity, Finish. The photo is red on the left and green on the right; strokes run
 * across the middle of the frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorSplashTest {

    /**
     * Colours far from grey: RED spans 190 between its channels and GREEN 160, both far above
     * assertGrey's limit of 6.
     */
    static final int RED = Color.rgb(220, 30, 30);
    static final int GREEN = Color.rgb(30, 190, 40);

    AppDriver driver = new AppDriver();
    /**
     * Size of the centre container. Set by openEditor and read again by tests that change the
     * frame.
     */
    int w, h;

    @Before
    public void setUp() throws IOException {
        // Running tasks inline lets the photo and picker loads finish before each call returns.
        AppDriver.runTasksInline();
        AppDriver.prepareDevice();
    }

    @Test
    public void strokeRevealsColourAndUndoRedoStepThroughIt() throws Exception {
        ColorSplashActivity editor = openEditor(photo());
        strokeAcross(editor);
        Bitmap drawn = capture(editor);
        // Only the middle band was stroked. Both halves show their colour there, while points 10
        // px from the top and bottom stay grey.
        AppDriver.assertColor(RED, drawn, w / 4, h / 2);
        AppDriver.assertColor(GREEN, drawn, w * 3 / 4, h / 2);
        assertGrey(drawn, w / 4, 10);
        assertGrey(drawn, w * 3 / 4, h - 10);

        // Undo removes the only stroke and redo restores it.
        AppDriver.click(editor.findToolByTag(AppState.undoTool, false));
        assertGrey(capture(editor), w / 4, h / 2);
        AppDriver.click(editor.findToolByTag(AppState.redoTool, false));
        AppDriver.assertColor(RED, capture(editor), w / 4, h / 2);
    }

    @Test
    public void drawToolsBrushSizeSetsTheStrokeAndTheEraserGreysItAgain() throws Exception {
        ColorSplashActivity editor = openEditor(photo());
        AppDriver.click(editor.findToolByTag(AppState.drawSubTool, false));
        AppDriver.pick(0); // the thinnest brush
        strokeAcross(editor);
        Bitmap thin = capture(editor);
        AppDriver.assertColor(RED, thin, w / 4, h / 2);
        // 12 px below the stroke lies outside the thinnest brush, so that point stays grey.
        assertGrey(thin, w / 4, h / 2 + 12);

        AppDriver.click(editor.findToolByTag(AppState.eraserTool, false));
        // Picks eraser size 3. A full-height stroke at w/4 greys the red part of the earlier
        // stroke and leaves the green part coloured.
        AppDriver.pick(3);
        AppDriver.drag(EditorActivity.centerContainer, w / 4f, 10, w / 4f, h - 10, 20);
        Bitmap erased = capture(editor);
        assertGrey(erased, w / 4, h / 2);
        AppDriver.assertColor(GREEN, erased, w * 3 / 4, h / 2);
    }

    @Test
    public void filterChangesOnlyTheColourLayer() throws Exception {
        ColorSplashActivity editor = openEditor(photo());
        strokeAcross(editor);
        int grey = capture(editor).getPixel(w / 4, 10);
        AppDriver.click(editor.findToolByTag(AppState.filterTool, false));
        AppDriver.pick(13); // the monochrome tint filter
        Bitmap filtered = capture(editor);
        // Expected tint: the red's luminance is 0.299*220 + 0.587*30 + 0.114*30 = 86.8. Scaled by
        // 0.6, 0.45 and 0.3, that gives about rgb(52, 39, 26).
        float lum = 0.299f * Color.red(RED) + 0.587f * Color.green(RED) + 0.114f * Color.blue(RED);
        AppDriver.assertColor(Color.rgb((int) (lum * 0.6f), (int) (lum * 0.45f), (int) (lum * 0.3f)), filtered, w / 4, h / 2);
        // The grey outside the stroke must be exactly unchanged, so the filter acts only on the
        // coloured layer.
        assertEquals(grey, filtered.getPixel(w / 4, 10));
    }

    @Test
    public void undoAndRedoButtonsFollowTheStrokesAndANewStrokeDropsTheRedo() throws Exception {
        ColorSplashActivity editor = openEditor(photo());
        ImageView undo = editor.findToolByTag(AppState.undoTool, false), redo = editor.findToolByTag(AppState.redoTool, false);
        // assertIcon compares resource ids, so the disabled and enabled states are told apart by
        // icon.
        assertIcon("icon_undo_button_disabled", undo);
        assertIcon("icon_redo_button_disabled", redo);
        strokeAcross(editor);
        assertIcon("icon_undo_button", undo);
        AppDriver.click(undo);
        assertIcon("icon_undo_button_disabled", undo);
        assertIcon("icon_redo_button", redo);

        // A new stroke after undo clears the redo step. The redo click that follows changes
        // nothing, so the undone left stroke stays grey while the new right stroke shows green.
        AppDriver.drag(EditorActivity.centerContainer, w * 3 / 4f, 10, w * 3 / 4f, h - 10, 20);
        assertIcon("icon_redo_button_disabled", redo);
        AppDriver.click(redo);
        Bitmap picture = capture(editor);
        assertGrey(picture, w / 4, h / 2);
        AppDriver.assertColor(GREEN, picture, w * 3 / 4, h / 4);
    }

    /** A stroke drawn after two frame changes is where it was drawn, and no larger, when the frame changes again. */
    @Test
    public void strokeKeepsItsPlaceWhenTheFrameChangesAgain() throws Exception {
        ColorSplashActivity editor = openEditor(photo());
        frame(editor, 0); // 1:1
        frame(editor, 1); // 3:4
        AppDriver.click(editor.findToolByTag(AppState.mainTool, true));
        // The frame changes alter the container's height, so h is read again before stroking.
        h = EditorActivity.centerContainer.getHeight();
        strokeAcross(editor);
        frame(editor, 2); // 4:3
        w = EditorActivity.centerContainer.getWidth();
        h = EditorActivity.centerContainer.getHeight();
        Bitmap picture = capture(editor);
        // In 4:3 the stroke must still sit at mid height and not have grown, so the point two
        // thirds down stays grey.
        AppDriver.assertColor(RED, picture, w / 4, h / 2);
        assertGrey(picture, w / 4, h * 2 / 3);
    }

    @Test
    public void unreadablePhotoGivesTheErrorToastAndCloses() throws Exception {
        // The bytes are not an image, so the load fails. With inline tasks, the finish and the
        // toast have both happened before the checks.
        ColorSplashActivity editor = openEditor(AppDriver.writePhoto("broken.jpg", "not a picture".getBytes(), 100));
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.error_photos), ShadowToast.getTextOfLatestToast());
    }

    /** From the home grid's Colour splash tile through ColorSplashGallery, tapping the newest photo. */
    private ColorSplashActivity openEditor(File photo) throws Exception {
        // Cell 0 is the newest photo, the one this test just wrote.
        AppDriver.tapCell(driver.openFeature(5), 0);
        ColorSplashActivity editor = (ColorSplashActivity) driver.follow();
        // Confirms the tapped cell was the test's own photo, whose path comes through all_path.
        assertEquals(photo.getPath(), editor.getIntent().getStringArrayExtra("all_path")[0]);
        AppDriver.focus(editor);
        View tutorial = editor.findViewById(R.id.tutorial);
        if (tutorial.getVisibility() == View.VISIBLE) {
            AppDriver.click(tutorial);
        }
        // the screen is drawn once before the finger comes
        AppDriver.draw(editor.getWindow().getDecorView());
        w = EditorActivity.centerContainer.getWidth();
        h = EditorActivity.centerContainer.getHeight();
        return editor;
    }

    /** The frame tool's aspect picker, item k; the screen is drawn in the new frame. */
    private static void frame(ColorSplashActivity editor, int k) throws InterruptedException {
        AppDriver.click(editor.findToolByTag(AppState.TOOL_FORMAT, true));
        AppDriver.click(editor.findToolByTag(AppState.OPTION_ASPECT, false));
        AppDriver.pick(k);
        AppDriver.draw(editor.getWindow().getDecorView());
    }

    private Bitmap capture(ColorSplashActivity editor) {
        driver.finish(editor);
        // The copy belongs to the test, separate from the AppState field.
        return AppState.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** One finger across the middle of the frame, as the screen hands it on. */
    private void strokeAcross(ColorSplashActivity editor) {
        // A horizontal stroke from 10 px to w - 10 at mid height, in 20 moves.
        AppDriver.drag(EditorActivity.centerContainer, 10, h / 2f, w - 10, h / 2f, 20);
    }

    /** A JPEG in the picture folder, red on the left and green on the right, the newest photo. */
    private File photo() throws IOException {
        // 300 x 200, RED on the left and GREEN on the right. The value 100 makes it the newest
        // photo.
        return AppDriver.writePhoto("splash.jpg", AppDriver.halves(300, 200, RED, GREEN), 100);
    }

    private static void assertIcon(String name, ImageView button) {
        // Looks up the drawable id by name at run time and checks the button's drawable was
        // created from it. The name doubles as the failure message.
        int expected = button.getResources().getIdentifier(name, "drawable", button.getContext().getPackageName());
        assertEquals(name, expected, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static void assertGrey(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        // Spread is the highest channel minus the lowest; 6 or less counts as grey. For example,
        // rgb(120, 123, 118) spreads 5.
        int spread = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) - Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
        assertTrue("pixel " + x + "," + y + " is " + Integer.toHexString(c) + ", expected grey", spread <= 6);
    }
}
