/*
 * Resolves file names inside the app-named folder under the shared Pictures directory. The folder
 * is fixed at construction and is not created here; FileStorage.openOutputStream and the callers
 * create it before writing.
 */
package com.telmeLix.helpers;

import android.content.Context;
import android.os.Environment;

import com.Love.Text.Photo.Booth.Studio.R;

import java.io.File;

/**
 * The app's picture folder: a subfolder named after the app in the public Pictures directory.
 */
public class AppFileStorage extends FileStorage {

    private final File folder;

    public AppFileStorage(Context context) {
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
    }

    @Override
    public File getFile(String name) {
        // Does not touch the disk; the returned file may not exist yet.
        return new File(folder, name);
    }
}
