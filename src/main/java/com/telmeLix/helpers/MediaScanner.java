/*
 * Asks the system media scanner to index one file as soon as the object is made; nothing is kept
 * or reported back.
 */
package com.telmeLix.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has the media scanner index a newly written file, so galleries show it.
 */
public class MediaScanner {

    public MediaScanner(Context context, File file) {
        // A null mime type lets the scanner judge the type by itself, and a null callback means
        // the caller is not told when the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
