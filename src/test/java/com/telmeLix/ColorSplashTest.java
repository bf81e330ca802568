package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.helpers.session.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Colour splash (issue 12): home grid, Colour splash tile, ColorSplashGallery with one photo,
 * ColorSplashActivity, Finish. The photo is red on the left and green on the right; strokes run
 * across the middle of the frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorSplashTest {

    static final int RED = Color.rgb(220, 30, 30);
    static final int GREEN = Color.rgb(30, 190, 40);

    AppDriver driver = new AppDriver();
    File pictures;
    int w, h;

    @Before
    public void setUp() throws IOException {
        // AsyncTasks run where they are started, so their results are there when the test looks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pictures = AppDriver.prepareDevice();
    }

    @Test
    public void strokeRevealsColourAndUndoRedoStepThroughIt() throws Exception {
        ColorSplashActivity editor = openEditor(photo());
        strokeAcross(editor);
        Bitmap drawn = capture(editor);
        assertColoured(RED, drawn, w / 4, h / 2);
        assertColoured(GREEN, drawn, w * 3 / 4, h / 2);
        assertGrey(drawn, w / 4, 10);
        assertGrey(drawn, w * 3 / 4, h - 10);

        AppDriver.click(editor.findToolByTag(AppState.undoTool, false));
        assertGrey(capture(editor), w / 4, h / 2);
        AppDriver.click(editor.findToolByTag(AppState.redoTool, false));
        assertColoured(RED, capture(editor), w / 4, h / 2);
    }

    @Test
    public void drawToolsBrushSizeSetsTheStrokeAndTheEraserGreysItAgain() throws Exception {
        ColorSplashActivity editor = openEditor(photo());
        pickInPicker(editor.findToolByTag(AppState.drawSubTool, false), 0); // the thinnest brush
        strokeAcross(editor);
        Bitmap thin = capture(editor);
        assertColoured(RED, thin, w / 4, h / 2);
        assertGrey(thin, w / 4, h / 2 + 12);

        pickInPicker(editor.findToolByTag(AppState.eraserTool, false), 3);
        stroke(editor, w / 4f, 10, w / 4f, h - 10);
        Bitmap erased = capture(editor);
        assertGrey(erased, w / 4, h / 2);
        assertColoured(GREEN, erased, w * 3 / 4, h / 2);
    }

    @Test
    public void filterChangesOnlyTheColourLayer() throws Exception {
        ColorSplashActivity editor = openEditor(photo());
        strokeAcross(editor);
        int grey = capture(editor).getPixel(w / 4, 10);
        pickInPicker(editor.findToolByTag(AppState.filterTool, false), 13); // the tint filter (ag)
        Bitmap filtered = capture(editor);
        float lum = 0.299f * Color.red(RED) + 0.587f * Color.green(RED) + 0.114f * Color.blue(RED);
        assertColoured(Color.rgb((int) (lum * 0.6f), (int) (lum * 0.45f), (int) (lum * 0.3f)), filtered, w / 4, h / 2);
        assertEquals(grey, filtered.getPixel(w / 4, 10));
    }

    @Test
    public void undoAndRedoButtonsFollowTheStrokesAndANewStrokeDropsTheRedo() throws Exception {
        ColorSplashActivity editor = openEditor(photo());
        ImageView undo = editor.findToolByTag(AppState.undoTool, false), redo = editor.findToolByTag(AppState.redoTool, false);
        assertIcon("icon_undo_button_disabled", undo);
        assertIcon("icon_redo_button_disabled", redo);
        strokeAcross(editor);
        assertIcon("icon_undo_button", undo);
        AppDriver.click(undo);
        assertIcon("icon_undo_button_disabled", undo);
        assertIcon("icon_redo_button", redo);

        stroke(editor, w * 3 / 4f, 10, w * 3 / 4f, h - 10);
        assertIcon("icon_redo_button_disabled", redo);
        AppDriver.click(redo);
        Bitmap picture = capture(editor);
        assertGrey(picture, w / 4, h / 2);
        assertColoured(GREEN, picture, w * 3 / 4, h / 4);
    }

    @Test
    public void unreadablePhotoGivesTheErrorToastAndCloses() throws Exception {
        File broken = new File(pictures, "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        broken.setLastModified(System.currentTimeMillis() + 100000);
        ColorSplashActivity editor = openEditor(broken);
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.error_photos), ShadowToast.getTextOfLatestToast());
    }

    /** From the home grid's Colour splash tile through ColorSplashGallery, tapping the newest photo. */
    private ColorSplashActivity openEditor(File photo) throws Exception {
        driver.start(BeginActivity.class);
        Activity home = driver.follow();
        RecyclerView tiles = (RecyclerView) home.findViewById(R.id.optionsGridView);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i).findViewById(R.id.itemLogo);
            if (Integer.valueOf(5).equals(tile.getTag())) {
                AppDriver.click(tile);
            }
        }
        Activity gallery = driver.follow();
        AppDriver.click(((RecyclerView) gallery.findViewById(R.id.gridGallery)).getChildAt(0));
        ColorSplashActivity editor = (ColorSplashActivity) driver.follow();
        assertEquals(photo.getPath(), editor.getIntent().getStringArrayExtra("all_path")[0]);
        editor.onWindowFocusChanged(true);
        AppDriver.idle();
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

    private Bitmap capture(ColorSplashActivity editor) {
        AppDriver.click(editor.findViewById(R.id.buttonFinish));
        assertTrue(driver.follow() instanceof FinishActivity);
        return AppState.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private void strokeAcross(ColorSplashActivity editor) {
        stroke(editor, 10, h / 2f, w - 10, h / 2f);
    }

    /** One finger across the frame, as the screen hands it on. */
    private static void stroke(ColorSplashActivity editor, float x0, float y0, float x1, float y1) {
        View frame = EditorActivity.centerContainer;
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 20; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
        AppDriver.idle();
    }

    /** Taps the tool button, which opens the picker dialog, and taps the item at this position. */
    private static void pickInPicker(View toolButton, int position) {
        AppDriver.click(toolButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onWindowFocusChanged(true);
        AppDriver.idle();
        RecyclerView grid = (RecyclerView) dialog.findViewById(R.id.dialogGridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i).findViewById(R.id.imgQueue);
            if (Integer.valueOf(position).equals(item.getTag())) {
                AppDriver.click(item);
            }
        }
        assertTrue(!dialog.isShowing());
    }

    /** A JPEG in the picture folder, red on the left and green on the right, the newest photo. */
    private File photo() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(RED);
        Paint paint = new Paint();
        paint.setColor(GREEN);
        canvas.drawRect(150, 0, 300, 200, paint);
        File file = new File(pictures, "splash.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        file.setLastModified(System.currentTimeMillis() + 100000);
        return file;
    }

    private static void assertIcon(String name, ImageView button) {
        int expected = button.getResources().getIdentifier(name, "drawable", button.getContext().getPackageName());
        assertEquals(name, expected, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static void assertGrey(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        int spread = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) - Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
        assertTrue("pixel " + x + "," + y + " is " + Integer.toHexString(c) + ", expected grey", spread <= 6);
    }

    private static void assertColoured(int expected, Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        int diff = Math.max(Math.abs(Color.red(c) - Color.red(expected)),
                Math.max(Math.abs(Color.green(c) - Color.green(expected)), Math.abs(Color.blue(c) - Color.blue(expected))));
        assertTrue("pixel " + x + "," + y + " is " + Integer.toHexString(c) + ", expected " + Integer.toHexString(expected), diff <= 16);
    }
}
