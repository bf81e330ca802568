/*
 * Base class for storage folders. Subclasses map a name to a File, and openOutputStream builds on
 * that to create the folder and open the file for writing.
 */
package com.telmeLix.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Named files in one storage folder.
 */
public abstract class FileStorage {

    /**
     * The file of the given name in this storage's folder.
     */
    public abstract File getFile(String name);

    /**
     * Opens the named file for writing, creating the folder first if needed. An existing file is
     * overwritten.
     */
    public OutputStream openOutputStream(String name) throws IOException {
        File file = getFile(name);
        // The result of mkdirs is not checked; if the folder cannot be made, the stream
        // constructor throws FileNotFoundException, an IOException.
        file.getParentFile().mkdirs();
        // The caller owns the returned stream and must close it.
        return new FileOutputStream(file);
    }
}
