package com.valsalia.concurrent;

import java.io.File;

/**
 * A file that is opened through a FileProxy service instead of the local file system.
 */
class FileSource extends RealFile {
    protected FileProxyClient fileProxy;

    FileSource(File f, FileOptions fn, FileProxyClient fileProxy) {
        super(f, fn);
        this.fileProxy = fileProxy;
    }

    /**
     * The name the file's stream reports in messages.
     */
    public String getBaseFile() {
        return getName();
    }
}
