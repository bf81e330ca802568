package com.telmeLix.customComponents;

import android.os.Environment;

import java.io.File;

/**
 * Resolves paths inside the external storage dcim directory.
 */
public final class DcimFileResolver extends FileResolver {
    /**
     * {@inheritDoc}
     */
    @Override
    public File resolve(String path) {
        // The path is appended as given under the lowercase dcim folder of external storage.
        String basePath = Environment.getExternalStorageDirectory() + "/dcim/";
        return new File(basePath + path);
    }
}
