/*
 * Robolectric tests of free edit. Each one opens EditorActivity from the home grid with a chosen
 * number of photos picked in FreeHandGallery, uses its tools and options by tag, and then checks
 * the static EditorActivity.workArea items, the AppState counters, or the frame as Finish captures
 * it. freshProcess runs before each test and resets AppState and the stored frame ratio, because
 * the editors and static state of earlier tests remain in the same process. openEditor also acts
 * out the window focus and soft-keyboard resizing the system would provide. shows and close match
 * item bitmaps against the finished picture by sampling, and stroke and pixel draw on the work
 * area and read back the captured frame.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.helpers.PreferenceStore;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.text.TextStyle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Free edit: photos from FreeHandGallery laid out in EditorActivity, edited with its tools, captured by Finish. */
@RunWith(RobolectricTestRunner.class)
public class FreeEditTest {

    /**
     * A fresh driver for each test instance.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * The editors of earlier tests are left open: their session ends as an editor's exit ends it,
     * and the flag of a picker they left showing is cleared.
     */
    @Before
    public void freshProcess() {
        AppState.reset();
        AppState.pickerOpen = false;
        // The frame ratio an editor saved stays in the preferences; a fresh install starts with the first configured, 1:1.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putString("AspectKey", "1:1");
    }

    @Test
    public void photosTextAndStickerAreInThePictureFinishShows() throws Exception {
        // Three photos, so the final count of type 1 must be 3.
        EditorActivity editor = openEditor(3);
        startText(editor);
        editor.textInput.setText("I love you");
        // Lets the typed text reach the work area before textOption6 leaves the text tool.
        AppDriver.idle();
        AppDriver.click(editor.findViewById(R.id.textOption6));
        // with no sticker yet, the sticker tool opens its picker by itself
        tool(editor, AppState.TOOL_STICKER);
        AppDriver.pick(0);

        Bitmap picture = AppDriver.shownPicture(driver.finish(editor));
        // The picture Finish shows has the frame's on-screen width, so item bounds from the work
        // area can be used directly as picture coordinates.
        assertEquals(EditorActivity.centerContainer.getWidth(), picture.getWidth());
        // One counter for each of types 0 to 4, indexed by item.type.
        int[] shown = new int[5];
        // Each item must be visible in the picture, not merely listed in the work area.
        for (WorkAreaView.WorkItem item : EditorActivity.workArea.items) {
            assertTrue("item of type " + item.type + " is in the picture", shows(picture, item));
            shown[item.type]++;
        }
        // Type 1 holds the three photos, type 2 the one text and type 0 the one sticker.
        assertEquals(3, shown[1]);
        assertEquals(1, shown[2]);
        assertEquals(1, shown[0]);
    }

    @Test
    public void textOver30CharactersIsNotAppliedAndEmptyTextIsRemoved() throws Exception {
        EditorActivity editor = openEditor(1);
        startText(editor);
        // Thirty characters are taken; the 31st is refused, so the item keeps the 30-character
        // text in its TextStyle fontName field.
        editor.textInput.setText("123456789012345678901234567890");
        editor.textInput.setText("1234567890123456789012345678901");
        AppDriver.idle();
        AppDriver.click(editor.findViewById(R.id.textOption6));
        assertEquals(1, EditorActivity.workArea.countItemsOfType(2));
        assertEquals("123456789012345678901234567890", ((TextStyle) EditorActivity.workArea.getLastItemOfType(2).data).fontName);

        // a second text, typed and erased again, is gone when the text tool is left
        tool(editor, AppState.TOOL_PHOTO);
        startText(editor);
        startText(editor);
        editor.textInput.setText("abc");
        AppDriver.idle();
        // The second text is erased before the tool is left, so it must be removed, leaving one
        // text item and textCount still at 1.
        editor.textInput.setText("");
        editor.findViewById(R.id.textOption6).performClick();
        AppDriver.idle();
        assertEquals(1, EditorActivity.workArea.countItemsOfType(2));
        assertEquals(1, AppState.textCount);
    }

    /** With the text item gone (removed as the trash removes it) while the text field is open, typing adds it again. */
    @Test
    public void typingAfterTheTextItemIsGoneAddsItAgain() throws Exception {
        EditorActivity editor = openEditor(1);
        startText(editor);
        editor.textInput.setText("abc");
        AppDriver.idle();
        // Selects and removes the text item the way the trash does, while the text field is still
        // open.
        EditorActivity.workArea.selectTopmostOfType(2);
        EditorActivity.workArea.removeSelected();
        // Typing again must add the item back exactly once, so textCount stays 1 and does not
        // reach 2.
        editor.textInput.setText("abcd");
        AppDriver.idle();
        assertEquals(1, EditorActivity.workArea.countItemsOfType(2));
        assertEquals("abcd", ((TextStyle) EditorActivity.workArea.getLastItemOfType(2).data).fontName);
        assertEquals(1, AppState.textCount);
    }

    @Test
    public void lastPhotoCannotBeDeletedAndAPhotoAddedFromTheGalleryCan() throws Exception {
        EditorActivity editor = openEditor(1);
        // the photo menu is the one the editor opens with
        option(editor, AppState.OPTION_DELETE);
        assertEquals(editor.getString(R.string.delete_last_photo), ShadowToast.getTextOfLatestToast());
        assertEquals(1, EditorActivity.workArea.countItemsOfType(1));

        // add: the gallery opens for one photo and hands it back as the activity result
        option(editor, AppState.OPTION_ADD);
        // Add starts the gallery for a result; the driver starts that same intent, so the gallery
        // runs in its one-photo mode.
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity gallery = driver.start(asked);
        // Cell 1 picks a different photo from the one the editor already holds.
        AppDriver.tapCell(gallery, 1);
        AppDriver.deliverResult(editor, gallery);
        waitLoaded(editor);
        assertEquals(2, EditorActivity.workArea.countItemsOfType(1));

        // Clearing toasts first lets the null below prove that deleting one of two photos shows no
        // message.
        ShadowToast.reset();
        option(editor, AppState.OPTION_DELETE);
        assertEquals(1, EditorActivity.workArea.countItemsOfType(1));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawUndoRedoAndClearAfterConfirmation() throws Exception {
        EditorActivity editor = openEditor(1);
        tool(editor, AppState.TOOL_DRAW);
        option(editor, AppState.MODE_PICK_COLOR);
        AppDriver.pick(9);
        // The picked colour must differ from black; the later checks tell drawn pixels from
        // undrawn ones by comparing them with it.
        int brush = AppState.brushColor;
        assertNotEquals(Color.BLACK, brush);
        View area = EditorActivity.workArea;
        // x is the middle column and the three strokes lie at a quarter, a half and three quarters
        // of the height; in a 400-pixel-high area that is 100, 200 and 300.
        int x = area.getWidth() / 2, first = area.getHeight() / 4, second = area.getHeight() / 2, third = area.getHeight() * 3 / 4;
        stroke(area, first);
        stroke(area, second);
        assertEquals(brush, pixel(editor, x, second));

        // Undo removes only the last stroke (the second), and the first stays.
        option(editor, AppState.OPTION_UNDO);
        assertNotEquals(brush, pixel(editor, x, second));
        assertEquals(brush, pixel(editor, x, first));
        option(editor, AppState.OPTION_REDO);
        assertEquals(brush, pixel(editor, x, second));

        // a new stroke after an undo drops what could be redone
        option(editor, AppState.OPTION_UNDO);
        // A stroke made after an undo drops the redo history, so the redo below cannot bring back
        // the second stroke.
        stroke(area, third);
        option(editor, AppState.OPTION_REDO);
        assertNotEquals(brush, pixel(editor, x, second));

        option(editor, AppState.OPTION_CLEAR_DRAWING);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.EraseDrawingMessage), shadowOf(confirm).getMessage());
        // Yes clears every stroke, so both the first and the third are gone.
        AppDriver.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotEquals(brush, pixel(editor, x, first));
        assertNotEquals(brush, pixel(editor, x, third));
    }

    /** Back from another app that took the storage permission away, the editor closes. */
    @Test
    public void editorClosesWhenItResumesWithoutStoragePermission() throws Exception {
        EditorActivity editor = openEditor(1);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Resuming with the permission gone must close the editor.
        driver.returnTo(editor);
        assertTrue(editor.isFinishing());
    }

    /** From the launcher's home grid, the free-edit tile, the given number of photos picked, OK: the editor with its photos loaded. */
    private EditorActivity openEditor(int photos) throws Exception {
        AppDriver.prepareDevice();
        // Tile 0 opens the free-edit gallery; cells 0 to photos-1 are tapped in order.
        Activity gallery = driver.openFeature(0);
        for (int i = 0; i < photos; i++) {
            AppDriver.tapCell(gallery, i);
        }
        AppDriver.click(gallery.findViewById(R.id.btnGalleryOk));
        EditorActivity editor = (EditorActivity) driver.follow();
        // what the system does: focus on the window and its text field; the soft keyboard resizes the window
        editor.onWindowFocusChanged(true);
        shadowOf(editor).setCurrentFocus(editor.textInput);
        final View content = editor.findViewById(android.R.id.content);
        shadowOf((InputMethodManager) editor.getSystemService(Context.INPUT_METHOD_SERVICE)).setSoftInputVisibilityHandler(visible -> {
            // A visible keyboard pads the content's bottom by 200 pixels and asks for a new
            // layout, the way a resize would.
            content.setPadding(0, 0, 0, visible ? 200 : 0);
            content.requestLayout();
        });
        // Returns only after the photos are in, so callers can read workArea right away.
        waitLoaded(editor);
        return editor;
    }

    /** Photos load on a background task; the spinner goes when they are in. */
    private static void waitLoaded(EditorActivity editor) throws InterruptedException {
        AppDriver.waitUntil(() -> editor.progressView.getVisibility() != View.VISIBLE);
    }

    /**
     * Taps the text tool. Its cursor blinks by re-posting itself at once, so the main looper is
     * not idled here: typing stops the blink.
     */
    private static void startText(EditorActivity editor) {
        editor.findToolByTag(AppState.TOOL_TEXT, true).performClick();
    }

    /**
     * true selects from the tool bar and false from the current tool's options, as these two
     * helpers use it.
     */
    private static void tool(EditorActivity editor, int tag) {
        AppDriver.click(editor.findToolByTag(tag, true));
    }

    private static void option(EditorActivity editor, int tag) {
        AppDriver.click(editor.findToolByTag(tag, false));
    }

    /** Whether opaque pixels of the item's bitmap, placed at its bounds, show in the picture (32 x 32 samples, 40 must match). */
    private static boolean shows(Bitmap picture, WorkAreaView.WorkItem item) {
        Bitmap bitmap = item.bitmap;
        int matches = 0;
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                // Sample points sit at the centres of a 32 by 32 grid; a bitmap 64 wide gives bx
                // values of 1, 3, 5 up to 63.
                int bx = bitmap.getWidth() * (2 * i + 1) / 64;
                int by = bitmap.getHeight() * (2 * j + 1) / 64;
                // Maps the sample's centre into picture coordinates through the item's bounds, so
                // scaled items are sampled where they were drawn.
                int x = (int) (item.left + (item.right - item.left) * (bx + 0.5f) / bitmap.getWidth());
                int y = (int) (item.top + (item.bottom - item.top) * (by + 0.5f) / bitmap.getHeight());
                int expected = bitmap.getPixel(bx, by);
                // Only fully opaque samples that fall inside the picture can count, so transparent
                // edges and off-frame parts are skipped.
                if (Color.alpha(expected) == 255 && x >= 0 && y >= 0 && x < picture.getWidth() && y < picture.getHeight()
                        && close(expected, picture.getPixel(x, y))) {
                    matches++;
                }
            }
        }
        // Forty of the 1024 samples are enough, so an item partly covered by another still passes.
        return matches >= 40;
    }

    private static boolean close(int a, int b) {
        // Each colour channel must differ by less than 24, which allows for blending and scaling;
        // alpha is not compared.
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
                && Math.abs(Color.blue(a) - Color.blue(b)) < 24;
    }

    /** A finger drawn across the work area at height y. */
    private static void stroke(View area, float y) {
        // The stroke runs from 1/12 to 11/12 of the width, so the middle column checked by the
        // draw test crosses it.
        AppDriver.drag(area, area.getWidth() / 12f, y, area.getWidth() * 11 / 12f, y, 10);
    }

    /** The pixel of the frame as the editor captures it for Finish. */
    private static int pixel(EditorActivity editor, int x, int y) {
        // Reads through getViewBitmap, the same capture Finish receives, so the checks see the
        // drawing as it would be saved.
        return editor.getViewBitmap(EditorActivity.centerContainer).getPixel(x, y);
    }
}
