/*
 * Robolectric tests that walk the app from its home grid to FinishActivity and then press the
 * finish screen's buttons. Each test checks what a button leaves behind: a file, a started intent,
 * a dialog, or screens that are finishing. Most tests start with reachFinish, which fills the
 * shared fields home and editor, so any check on those screens must come after it; the collage
 * test walks its own path and fills them itself. Background work, the save task and the editor's
 * photo load, is awaited with AppDriver.waitUntil. The toast and media-scanner shadows are reset
 * after the walk, so assertions see only what the finish screen did.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.customComponents.PickerDialog;
import com.telmeLix.helpers.session.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/**
 * The finish screen's actions (save, share, new image), on a FinishActivity reached as a user reaches
 * it: home grid -> free edit tile -> FreeHandGallery -> a photo -> EditorActivity -> Finish.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishTest {

    /**
     * JUnit builds a new instance for each test method, so the screens this driver records never
     * carry over from one test to the next.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Tests set permission grants and package-manager entries on this application's shadow, and
     * they read the activities it started from the same shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by reachFinish or by the collage test; every recorded screen except this one must be
     * finishing after New.
     */
    private Activity home;
    /**
     * backAndNoKeepTheEditor reads this to show that leaving Finish leaves the editor open.
     */
    private EditorActivity editor;

    @Test
    public void saveWritesTheShownPictureToTheAppFolder() throws Exception {
        FinishActivity finish = reachFinish();

        // The save runs on a background thread, so the saved file is only read after waitForSave
        // sees the saving flag drop.
        AppDriver.click(finish.findViewById(R.id.mainOption5));
        File saved = waitForSave(finish);

        // The expected parent is a subfolder of the public Pictures directory named after the
        // app_name string; the file must sit directly in it.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name));
        assertEquals(folder, saved.getParentFile());
        // The name must be all digits plus .png, such as 1234.png; it is also the assertion
        // message, so a failure shows the name that was written.
        assertTrue(saved.getName(), saved.getName().matches("\\d+\\.png"));
        // The size checks come before sameAs so that a size mismatch fails with clear numbers;
        // sameAs then proves the file holds exactly the bitmap on screen.
        Bitmap shown = AppDriver.shownPicture(finish);
        Bitmap decoded = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(shown.getWidth(), decoded.getWidth());
        assertEquals(shown.getHeight(), decoded.getHeight());
        assertTrue(decoded.sameAs(shown));
        // Handing the absolute path to the media scanner is what lets a gallery list the new
        // image.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertEquals(app.getString(R.string.ImageSavedToGalleryMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheImageToTheNamedApp() throws Exception {
        install("com.facebook.katana");
        FinishActivity finish = reachFinish();

        AppDriver.click(finish.findViewById(R.id.mainOption2));

        // The first activity started after the tap must be a send aimed at exactly the installed
        // package.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        // The image must travel as a content URI, and it is opened and decoded through the app's
        // resolver, so the URI has to yield a readable bitmap and not merely exist.
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(image)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.link)));
    }

    /** The last button lets the user choose; an app that is not installed gets nothing. */
    @Test
    public void shareThroughChooserAndToMissingApp() throws Exception {
        FinishActivity finish = reachFinish();

        // No app in this test registers for this button's package, so the tap must start nothing;
        // the null shows that it was not passed to some other app instead.
        AppDriver.click(finish.findViewById(R.id.mainOption4));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The last button starts a chooser for a result from the activity, so it is read from the
        // activity's shadow together with its request code.
        AppDriver.click(finish.findViewById(R.id.mainOption6));
        ShadowActivity.IntentForResult chooser = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(8000, chooser.requestCode);
        // The wrapped send names no package, which leaves the choice to the user, and it still
        // carries the image stream.
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertNull(inner.getPackage());
        assertNotNull(inner.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * New after a collage: every screen of that image closes, the chooser and the collage gallery
     * that the flow keeps open too, and the home grid takes the next tool as the first: free edit
     * (which the collage tile switched off) loads its photo, and the sticker that the collage had
     * is not counted, so the sticker tool opens its picker on the first tap.
     */
    @Test
    public void newClosesEveryScreenOfTheImageAndTheNextToolStartsAfresh() throws Exception {
        AppDriver.prepareDevice();
        home = driver.openHome();
        // Tile 6 opens a chooser of collage shapes; the first shape is found by a view tag equal
        // to its drawable id.
        Activity chooser = driver.tapTile(home, 6);
        AppDriver.click(chooser.getWindow().getDecorView().findViewWithTag(R.drawable.collages_1));
        Activity gallery = driver.follow();
        AppDriver.focus(gallery);
        // After two cells are tapped the editor follows with no OK press.
        AppDriver.tapCell(gallery, 0);
        AppDriver.tapCell(gallery, 1);
        editor = (EditorActivity) driver.follow();
        AppDriver.focus(editor);
        // One sticker is added here so the fresh tool after New can show that it is not counted.
        AppDriver.click(editor.findToolByTag(AppState.TOOL_STICKER, true));
        AppDriver.pick(0);
        FinishActivity finish = driver.finish(editor);

        // New asks first, and only the positive button goes on.
        AppDriver.click(finish.findViewById(R.id.buttonNew));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.CreateNewImageMessage), shadowOf(confirm).getMessage());
        AppDriver.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        // Every recorded screen (the chooser, the collage gallery, the editor and Finish) must be
        // finishing, and home must not be; the class name labels the screen that failed.
        for (Activity screen : driver.screens) {
            assertEquals(screen.getClass().getSimpleName(), screen != home, screen.isFinishing());
        }
        // New only closes screens and falls back to the home grid that is still open, so it must
        // start nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Resumes the home grid before tapping its next tile, as a user coming back would.
        driver.returnTo(home);
        Activity freeGallery = driver.tapTile(home, 0);
        AppDriver.tapCell(freeGallery, 0);
        // Unlike reachFinish, OK is pressed without checking whether the gallery has already moved
        // on by itself.
        AppDriver.click(freeGallery.findViewById(R.id.btnGalleryOk));
        EditorActivity free = (EditorActivity) driver.follow();
        AppDriver.focus(free);
        AppDriver.waitUntil(() -> free.progressView.getVisibility() != View.VISIBLE);
        // Type 1 counts photo items; exactly one must load, the photo just picked.
        assertEquals(1, EditorActivity.workArea.countItemsOfType(1));
        AppDriver.click(free.findToolByTag(AppState.TOOL_STICKER, true));
        // The picker must open by itself on the first tap, which only happens when no sticker is
        // counted, so the collage's sticker must have been reset.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PickerDialog && ShadowDialog.getLatestDialog().isShowing());
        AppDriver.pick(0);
    }

    /** Back, and No in the New confirmation, keep the editor open. */
    @Test
    public void backAndNoKeepTheEditor() throws Exception {
        FinishActivity finish = reachFinish();

        AppDriver.click(finish.findViewById(R.id.buttonNew));
        // No dismisses the confirmation and leaves Finish running.
        AppDriver.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(finish.isFinishing());

        // Back closes Finish alone; the editor underneath stays open, so the user returns to the
        // edit.
        AppDriver.click(finish.findViewById(R.id.buttonBack));
        assertTrue(finish.isFinishing());
        assertFalse(editor.isFinishing());
    }

    /** Without storage permission Save asks for it; a denial brings the app's own dialogs. */
    @Test
    public void saveWithoutPermissionShowsTheAppsDialogs() throws Exception {
        FinishActivity finish = reachFinish();
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With the permission denied, Save must ask for it instead of writing.
        shadowOf(app).denyPermissions(write);

        AppDriver.click(finish.findViewById(R.id.mainOption5));
        ShadowActivity.PermissionsRequest asked = shadowOf(finish).getLastRequestedPermission();
        // The request carries the code the app uses for this request, with the write permission as
        // its first entry.
        assertEquals(102, asked.requestCode);
        assertEquals(write, asked.requestedPermissions[0]);

        // denied, may ask again: the rationale dialog, whose Yes asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(write, true);
        // Denies the same request; because a rationale may be shown, the app answers with its own
        // explanation dialog.
        AppDriver.deny(finish, asked);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_storage_gallery), shadowOf(rationale).getMessage());
        AppDriver.click(rationale.getButton(DialogInterface.BUTTON_POSITIVE));
        // A new request object, not the old one, shows that Yes asked again.
        assertNotSame(asked, shadowOf(finish).getLastRequestedPermission());

        // denied for good: the settings dialog opens the app's details; granted there, the save runs
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(write, false);
        // Without a rationale the denial counts as permanent, so the settings dialog appears
        // instead.
        AppDriver.deny(finish, asked);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_storage_gallery_settings), shadowOf(settings).getMessage());
        AppDriver.click(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult details = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        // The details intent's data has the package name as its scheme-specific part, so the
        // settings screen opens on this app.
        assertEquals(app.getPackageName(), details.intent.getData().getSchemeSpecificPart());
        // While the user is away in settings, no save may have started.
        assertFalse(finish.saving);

        shadowOf(app).grantPermissions(write);
        // The result code is RESULT_CANCELED, so the save must follow from the permission now
        // being granted, not from the result.
        shadowOf(finish).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        assertTrue(waitForSave(finish).exists());
    }

    /** Goes from the launcher to the finish screen as a user does, with one photo in free edit. */
    private FinishActivity reachFinish() throws Exception {
        // The device is prepared before the home grid opens, so the gallery finds photos to show.
        AppDriver.prepareDevice();
        home = driver.openHome();
        Activity gallery = driver.tapTile(home, 0);
        AppDriver.tapCell(gallery, 0);
        // with <singlePhoto> on, the first pick goes on by itself; otherwise OK does
        if (!gallery.isFinishing()) {
            AppDriver.click(gallery.findViewById(R.id.btnGalleryOk));
        }
        // The editor must be the next screen, whichever way the gallery went on.
        editor = (EditorActivity) driver.follow();
        AppDriver.focus(editor);
        FinishActivity finish = driver.finish(editor);
        // Resets the shadows so later checks count only the toasts and scans the finish screen
        // caused, not those from the walk.
        ShadowToast.reset();
        ShadowMediaScannerConnection.reset();
        return finish;
    }

    /** Waits for the save task to end on its background thread and returns the file it wrote. */
    private static File waitForSave(FinishActivity finish) throws InterruptedException {
        // Polls until the background save clears the saving flag.
        AppDriver.waitUntil(() -> !finish.saving);
        // Fails here if the wait ended while the task was still running, rather than handing back
        // a savedFile that is not yet set.
        assertFalse(finish.saving);
        return finish.savedFile;
    }

    /** A share app that takes images, as if it were installed on the device. */
    private void install(String packageName) {
        // The activity name is the package plus .ShareActivity; only its package matters to the
        // share button.
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The MIME type is a valid literal, but the exception is checked, so it is rethrown
            // unchecked to keep the helper's signature plain.
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
    }
}
