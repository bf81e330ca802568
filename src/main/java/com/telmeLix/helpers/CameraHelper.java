/*
 * Runs a two-step capture for NewMainActivity. startCamera picks a new JPEG path in the app's
 * Pictures folder, creates a media store entry for it and launches the camera app to write there,
 * remembering the path in capturePath. After the activity gets its result, saveCapturedImage has
 * the media scanner index that path and then calls the activity's stopLoading on the UI thread.
 * Both steps share capturePath, so saveCapturedImage must follow startCamera.
 */
package com.telmeLix.helpers;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.telmeLix.galleries.NewMainActivity;

import java.io.File;

/**
 * Takes a photo with the camera app into the app's picture folder for the gallery screen.
 */
public class CameraHelper {

    private final NewMainActivity activity;
    /** Path of the file the camera app writes the last photo to. */
    public String capturePath;
    /** Kept by the gallery over a recreation; nothing here fills it. */
    public Bitmap capturedBitmap;

    public CameraHelper(NewMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts the camera app for a new file in the app's picture folder, named after the current
     * time; the result comes back to the activity under requestCode. The file is handed over as a
     * media store entry, since a file uri may not leave the app.
     */
    public void startCamera(int requestCode) {
        // A millisecond timestamp gives each capture its own name in the folder.
        File file = new AppFileStorage(activity).getFile(System.currentTimeMillis() + ".jpg");
        // The folder must exist before the camera app writes into it; the result of mkdirs is not
        // checked.
        file.getParentFile().mkdirs();
        capturePath = file.getAbsolutePath();

        ContentValues values = new ContentValues();
        // The DATA column ties the new media store entry to the chosen path, so the camera's
        // output lands in that file.
        values.put(MediaStore.Images.Media.DATA, capturePath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Has the new photo scanned; once it is indexed the gallery stops its spinner and reloads, so
     * the photo shows up there.
     */
    public void saveCapturedImage() {
        // Null MIME types let the scanner work out the type from the .jpg extension.
        MediaScannerConnection.scanFile(activity, new String[]{capturePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // The scan callback does not arrive on the UI thread, so stopLoading is
                        // posted to it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.stopLoading();
                            }
                        });
                    }
                });
    }
}
