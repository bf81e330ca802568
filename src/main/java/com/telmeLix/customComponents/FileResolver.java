package com.telmeLix.customComponents;

import java.io.File;

/**
 * Abstract file system resolver.
 */
public abstract class FileResolver {
    /**
     * Resolves object absolute path.
     *
     * @param path an object path
     * @return the object file absolute path
     */
    public abstract File resolve(String path);
}
