/*
 * Covers the ways into the app other than a plain launch. share sends an ACTION_SEND intent to
 * BeginActivity and returns the home screen it opens. Tapping a tile then shows whether the shared
 * photo arrives selected in that gallery's picker. OtherAppPhotos serves a photo by name with no
 * file path, LegacyMediaStore records inserted _data paths and opens those files, and
 * CompletingMediaScanner answers each scan through its callback. The last tests cover the old home
 * screen and walk the storage permission refusals through the dialogs to the settings screen and
 * back.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.galleries.BlenderGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.helpers.session.ToolIconLoader;
import com.telmeLix.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import me.crosswall.photo.pick.views.CustomPickPhotoView;

/**
 * Ways into the app: a photo shared in from another app, the camera in a gallery, the old home screen
 * and a refused storage permission on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    /**
     * Authority of OtherAppPhotos, and also the host of the shared content URI.
     */
    private static final String OTHER_APP = "com.other.app.photos";
    /** The blend tile's tag: its gallery keeps a single pick on screen (it needs two). */
    private static final int BLEND_TILE = 1;

    private final AppDriver driver = new AppDriver();

    @Test
    public void sharedPhotoArrivesSelectedInTappedFeaturesGallery() throws Exception {
        AppDriver.prepareDevice();
        // Registers OtherAppPhotos so that content URIs with this authority resolve to it.
        Robolectric.setupContentProvider(OtherAppPhotos.class, OTHER_APP);
        // the other app keeps its photo where the grid does not look
        Context context = RuntimeEnvironment.getApplication();
        // The photo goes into the cache folder, which OtherAppPhotos serves from and the grid does
        // not list. To select it, the app must make its own copy.
        Files.copy(new File("stubs/photos/photo_2.jpg").toPath(), new File(context.getCacheDir(), "shared.jpg").toPath());

        Activity home = share(Uri.parse("content://" + OTHER_APP + "/shared.jpg"));
        CustomPickPhotoView pick = picker(driver.tapTile(home, BLEND_TILE));
        // the copy is written on a background thread
        AppDriver.waitUntil(() -> !pick.getSelectedImages().isEmpty());

        File copy = new File(pick.getSelectedImages().get(0));
        assertEquals(1, pick.getSelectedImages().size());
        // The copy lands in a folder named after the app-name string inside the public Pictures
        // folder.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name)), copy.getParentFile());
        // Named with thirteen digits and .png, whatever the shared file was called.
        assertTrue(copy.getName(), copy.getName().matches("\\d{13}\\.png"));
        assertTrue(copy.length() > 0);
    }

    @Test
    public void shareWithoutStreamSelectsNothingAndPhotoTheGridHoldsIsSelectedAsIs() throws Exception {
        File pictures = AppDriver.prepareDevice();
        Activity home = share(null);
        // Without EXTRA_STREAM the home gets no path_share extra, and the gallery opens with
        // nothing selected.
        assertNull(home.getIntent().getStringExtra("path_share"));
        assertEquals(Collections.emptyList(), picker(driver.tapTile(home, BLEND_TILE)).getSelectedImages());

        File inGrid = new File(pictures, "photo_1.jpg");
        // A file URI that points at a photo already in the grid is selected by its own path.
        CustomPickPhotoView pick = picker(driver.tapTile(share(Uri.fromFile(inGrid)), BLEND_TILE));
        assertEquals(Arrays.asList(inGrid.getPath()), pick.getSelectedImages());
        // nothing copied into the app's folder
        assertFalse(new File(pictures, RuntimeEnvironment.getApplication().getString(R.string.app_name)).exists());
    }

    @Test
    @Config(shadows = CompletingMediaScanner.class)
    public void capturedPhotoIsAddedToTheGrid() throws Exception {
        AppDriver.prepareDevice();
        // The media store registered here takes the media authority, so the gallery's insert
        // reaches it and files records each path.
        LegacyMediaStore media = Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        Activity gallery = driver.openFeature(BLEND_TILE);
        RecyclerView grid = picker(gallery);
        // Counted before the capture, to show the capture adds exactly one cell.
        int before = grid.getAdapter().getItemCount();

        AppDriver.click(gallery.findViewById(R.id.btnCamera));
        // Writes photo_3 to the output URI the gallery passed, then answers RESULT_OK.
        camera(gallery, Activity.RESULT_OK, new File("stubs/photos/photo_3.jpg"));

        assertEquals(before + 1, grid.getAdapter().getItemCount());
        // The progress bar must be gone once the scan callback has run.
        assertEquals(View.GONE, gallery.findViewById(R.id.progressBar).getVisibility());
        // the newest photo comes first; the user picks it
        AppDriver.click(grid.getChildAt(0));
        // files.get(0) is the path the gallery gave to the insert, so the selection names the
        // captured file.
        assertEquals(Arrays.asList(media.files.get(0)), picker(gallery).getSelectedImages());
    }

    @Test
    public void cancelledCaptureDeletesItsFileAndCameraWorksAgain() throws Exception {
        AppDriver.prepareDevice();
        LegacyMediaStore media = Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        Activity gallery = driver.openFeature(BLEND_TILE);

        AppDriver.click(gallery.findViewById(R.id.btnCamera));
        camera(gallery, Activity.RESULT_CANCELED, null);
        // After a cancel, the file inserted for the capture must be gone.
        assertFalse(new File(media.files.get(0)).exists());

        AppDriver.click(gallery.findViewById(R.id.btnCamera));
        camera(gallery, Activity.RESULT_CANCELED, null);
        // The second press makes a second insert, so the first cancel left the camera usable.
        assertEquals(2, media.files.size());
    }

    @Test
    public void oldHomeShowsTheFeaturesAndTakesTapsAgainAfterBack() throws Exception {
        AppDriver.prepareDevice();
        // BeginActivity's intent when R.string.newStartActivity is not YES
        ActivityController<OldStartActivity> home = Robolectric.buildActivity(OldStartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OldStartActivity.class)).setup();
        ViewGroup buttons = (ViewGroup) home.get().findViewById(R.id.optionHolder);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            assertEquals(View.VISIBLE, buttons.getChildAt(i).getVisibility());
        }
        // Eight option buttons, all checked visible above.
        assertEquals(8, buttons.getChildCount());

        // mirror: one photo, no background; it leads to the plain gallery, which opens no editor
        AppDriver.click(home.get().findViewById(R.id.mirror));
        Activity gallery = driver.follow();
        assertEquals(NewMainActivity.class, gallery.getClass());
        // The mirror button sets single photo and no background before the gallery opens.
        assertTrue(AppSettings.getInstance(gallery).isSinglePhoto());
        assertFalse(AppSettings.getInstance(gallery).isBackground());

        // back in the gallery: the home screen reloads its settings and takes the next tap
        gallery.onBackPressed();
        // Pausing and resuming the home mirrors the return from the gallery. Background must be on
        // again, so the mirror's settings did not stay.
        home.pause().resume();
        assertTrue(AppSettings.getInstance(home.get()).isBackground());
        AppDriver.click(home.get().findViewById(R.id.collage));
        // The next tap still starts an activity, here the collage chooser.
        assertEquals(ChoseCollageActivity.class, driver.follow().getClass());
    }

    @Test
    public void refusedStoragePermissionAsksAgainThenSendsToSettings() throws Exception {
        Activity home = driver.openHome();
        // the tap comes while the home still loads its icons
        ToolIconLoader.isReady = false;
        // no storage permission yet: the tap asks for it
        AppDriver.click(AppDriver.findByTag(home.getWindow().getDecorView(), R.id.itemLogo, BLEND_TILE));
        // Kept so that the next request can be told apart by identity.
        ShadowActivity.PermissionsRequest first = shadowOf(home).getLastRequestedPermission();
        assertEquals(102, first.requestCode);

        // refused once: "ask again"
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag set, the refusal brings up the ask-again dialog.
        AppDriver.deny(home, first);
        AppDriver.click(dialogButton(R.string.permission_storage_gallery));
        ShadowActivity.PermissionsRequest again = shadowOf(home).getLastRequestedPermission();
        // A new request object shows the dialog's button asked again, and the home stays open.
        assertNotSame(first, again);
        assertFalse(home.isFinishing());

        // refused for good: "go to settings", where the user allows it
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        AppDriver.deny(home, again);
        AppDriver.click(dialogButton(R.string.permission_storage_gallery_settings));
        assertFalse(home.isFinishing());
        // The settings screen is started for a result. It answers with a cancel, as from the back
        // key, after the permission was granted there.
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // the newest start: the gallery of the tapped tile (the settings screen was started before it)
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BlenderGallery.class.getName(), next.getComponent().getClassName());
    }

    /** Another app shares a photo with BeginActivity; returns the home screen it opens. */
    private Activity share(Uri stream) {
        // Addressed to BeginActivity by class, with a JPEG type.
        Intent send = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), BeginActivity.class).setType("image/jpeg");
        if (stream != null) {
            send.putExtra(Intent.EXTRA_STREAM, stream);
        }
        driver.start(send);
        return driver.follow();
    }

    private static CustomPickPhotoView picker(Activity gallery) {
        return (CustomPickPhotoView) gallery.findViewById(R.id.gridGallery);
    }

    /** The camera app: writes the photo (or, cancelled, nothing) to the output it was given, then answers. */
    private static void camera(Activity gallery, int result, File photo) throws Exception {
        // Takes the capture intent the gallery started and checks that its action is image
        // capture.
        ShadowActivity.IntentForResult capture = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI opens through LegacyMediaStore.openFile. With no photo, the stream opens
        // and closes and leaves an empty file.
        try (OutputStream out = gallery.getContentResolver().openOutputStream(output)) {
            if (photo != null) {
                Files.copy(photo.toPath(), out);
            }
        }
        // Delivers the camera's answer, then idles so the gallery finishes handling the result.
        shadowOf(gallery).receiveResult(capture.intent, result, null);
        AppDriver.idle();
    }

    /** The positive button of the showing dialog, after checking it says what the code gives it. */
    private static View dialogButton(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is checked first, so the button pressed belongs to the dialog the test
        // expects.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Another app's content provider (as a FileProvider): photos by name, with no file path column. */
    public static class OtherAppPhotos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only display name and size, so the app has no path and must read the stream.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Maps the URI's last segment to a file in the cache folder.
         */
        private File file(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The media store as an app with targetSdkVersion 28 has it: an insert may name its file in _data
     * (Robolectric's media store refuses that, as Android does only for apps that target 29 and up).
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Paths in insert order. An insert's id is its one-based position in this list.
         */
        final ArrayList<String> files = new ArrayList<String>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            files.add(values.getAsString(MediaStore.Images.Media.DATA));
            // For example, the first insert returns id 1, which openFile maps back to
            // files.get(0).
            return ContentUris.withAppendedId(uri, files.size());
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(files.get((int) ContentUris.parseId(uri) - 1));
            // parseMode keeps the mode that was asked for, so the camera's write opens the file
            // for writing.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Android's media scanner answers each scan through its callback; Robolectric's only records the path. */
    @Implements(MediaScannerConnection.class)
    public static class CompletingMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Answers once per path with a file URI, synchronously, so work that waits for the
            // scan runs inside the call. A null callback is skipped.
            for (String path : paths) {
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }
        }
    }
}
