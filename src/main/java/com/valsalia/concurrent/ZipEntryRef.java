/*
 * Wraps an archive entry handle and, optionally, a DbFile holding its data. getKind gives -1
 * without a handle, 2 for a directory and 1 for a file; finalize deletes the backing from disk
 * when it is a RealFile.
 */
package com.valsalia.concurrent;

import java.io.InputStream;
import java.util.zip.ZipEntry;

class ZipEntryRef
{
    protected Object handle;
    protected DbFile backing;

    protected ZipEntryRef(Object handle)
    {
        this.handle = handle;
    }

    protected int getKind()
    {
        if (this.handle == null)
        {
            return -1;
        }
        else if (this.handle instanceof ZipEntry)
        {
            return ((ZipEntry)this.handle).isDirectory() ? 2 : 1;
        }
        else
        {
            // A handle that is not a ZipEntry counts as a file when it is a stream or a backing
            // file is set.
            return !(this.handle instanceof InputStream) && this.backing == null ? 2 : 1;
        }
    }

    @Override
    protected void finalize()
    {
        if (this.backing != null)
        {
            if (this.backing instanceof RealFile)
            {
                ((RealFile)this.backing).getFile().delete();
            }

            this.backing = null;
        }
    }
}
