/*
 * Implements DbFile for files that live only in memory or under a temporary directory, reported
 * with paths under _memory_ or _tmpdir_. Two static registries in baseFile are shared by all
 * instances: entryMap maps an in-memory path to its instance, and names holds the paths that exist
 * as opened files or directories. Contents live in a BlockCache that openBackend creates lazily.
 * The path-resolving methods mostly end in open(), which for in-memory files returns the
 * registered instance for the path.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * File with no disk presence. In-memory instances are shared per path through baseFile.entryMap;
 * temp-dir instances are created fresh on each open.
 */
public class VirtualFile extends DbFile
{
    private static BaseFile baseFile = new BaseFile();
    private static VirtualFile nullFile;

    /**
     * If this construction throws, nullFile stays null and open() returns null for a null path
     * without options.
     */
    static
    {
        try
        {
            // The in-memory root returned for a null path that comes without options.
            nullFile = new VirtualFile(true, (String)null, (String)null, new
                FileOptions(0, (String)null, (java.util.Properties)null, (String)null));
        }
        catch (SQLException sQLException)
        {
        }
    }

    private boolean inMemory;
    /**
     * Path relative to the in-memory or temp-dir root with the extension already appended; null
     * only for the root.
     */
    private String path;
    private BlockCache backend;
    /**
     * Archive view of this file, opened once by resolveChild when a path reaches inside it and
     * then kept here.
     */
    private ArchiveFile archive;

    /**
     * A null path returns the in-memory root, with the caller's options. Only in-memory files are
     * looked up and registered in the cache, so the same path gives the same object. The key is the
     * path with its extension already added.
     */
    public static VirtualFile open(boolean inMemory, String path, String ext, FileOptions options)
    {
        if (path == null)
        {
            return options == null ? nullFile : new VirtualFile(true, (String)null, (String)null, options);
        }
        else
        {
            VirtualFile ret = null;

            if (inMemory)
            {
                path = appendExtension(path, ext);
                ret = (VirtualFile)baseFile.entryMap.get(path);
            }

            if (ret == null)
            {
                ret = new VirtualFile(inMemory, path, ext, options);

                if (inMemory)
                {
                    baseFile.entryMap.put(ret.path, ret);
                }
            }

            return ret;
        }
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    @Override
    public boolean equals(Object ob)
    {
        if (this == ob)
        {
            return true;
        }
        else if (ob instanceof VirtualFile)
        {
            return BaseFile.samePath(path, ((VirtualFile)ob).path);
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isParentOf(DbFile ob)
    {
        if (this == ob)
        {
            return true;
        }
        else
        {
            return ob instanceof VirtualFile
                ? BaseFile.isSubPath(((VirtualFile)ob).getPath(), this.getPath()) : false;
        }
    }

    @Override
    public String getPath()
    {
        // Path a/b.db gives _memory_/a/b.db in memory and _tmpdir_/a/b.db otherwise; the in-memory
        // root gives _memory_.
        if (this.inMemory)
        {
            return path == null ? "_memory_" : "_memory_" + '/' + path;
        }
        else
        {
            return "_tmpdir_" + '/' + path;
        }
    }

    private static String appendExtension(String name, String ext)
    {
        if (name != null && ext != null && ext.length() != 0)
        {

            // Only the name is lower-cased before matching, so data.DB with ext db is kept as is.
            // A name that is just the dot and extension, such as .db, still gets .db appended, and
            // db becomes db.db.
            if (name.toLowerCase().endsWith("." + ext) && name.length() > ext.length() + 1)
            {
                ;
            }
            else
            {
                name = name + '.' + ext;
            }
        }

        return name;
    }

    private VirtualFile(boolean inMemory, String path, String ext, FileOptions options)
    {
        this.inMemory = inMemory;
        this.path = appendExtension(path, ext);

        String sname;

        // The short name given to init is the last segment of the path before the extension is
        // added: a/b with ext db gives b.
        if ((sname = path) != null)
        {
            int i = sname.lastIndexOf('/');

            if (i >= 0)
            {
                sname = sname.substring(i + 1);
            }
        }

        this.init(this, sname, ext, options);
    }

    @Override
    protected InputStream openStream() throws SQLException
    {
        // Opening a stream creates the backend if it is missing, which also registers an in-memory
        // path in names.
        BlockCache bc = this.openBackend();
        return new StoreInputStream(bc);
    }

    @Override
    public long getLength()
    {
        try
        {
            // A file never opened, or whose length query fails, reports 0.
            return this.backend == null ? 0L : this.backend.length();
        }
        catch (SQLException sQLException)
        {
            return 0L;
        }
    }

    @Override
    public long getLastModified()
    {
        return 0L;
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    @Override
    protected int getType()
    {
        // 1 means data has been opened here. 2 means the path is registered in baseFile.names or
        // is the root. -1 means nothing exists here.
        if (this.backend != null)
        {
            return 1;
        }
        else
        {
            return this.inMemory && (this.path == null || baseFile.names.contains(this.path))
                ? 2 : -1;
        }
    }

    @Override
    public String[] list() throws SQLException
    {
        // Only a registered directory or the root lists entries; files and missing paths give
        // null.
        return this.getType() == 2 ? BaseFile.list(baseFile.names, this.path) : null;
    }

    @Override
    public DbFile resolveChild(String path, String ext) throws SQLException
    {
        int type = getPrefixType(path);

        // For types 1 and -1 the path is resolved in this storage. With type 1, a leading _memory_
        // is stripped without regard to case, so _memory_/a/b becomes a/b and _memory_ alone
        // becomes the root's null path.
        if (type == 1 || type == -1)
        {
            if (type == 1 && path.length() >= "_memory_".length() && path.toLowerCase()
                .startsWith("_memory_"))
            {
                if (path.length() == "_memory_".length())
                {
                    path = null;
                }
                else
                {
                    path = path.substring("_memory_".length() + 1);
                }
            }

            int epos = findArchiveSeparator(path);


            // A separator after position 0 splits the path into an archive file and an entry
            // inside it. The split is used only if that archive file already exists: with text
            // after the separator, the entry is resolved inside the archive, opened once and
            // cached on the file; with nothing after it, the archive file itself is returned. When
            // the archive file does not exist, the whole path is opened as a plain file.
            if (epos > 0)
            {
                String archivePath = path.substring(0, epos);

                VirtualFile file = open(this.inMemory, archivePath, null, this.getFileOptions());

                if (file.exists())
                {
                    if (path.length() > epos + 1)
                    {
                        if (file.archive == null)
                        {
                            file.archive = ArchiveFile.open(file);
                        }

                        return ArchiveFile.resolvePath(file, path.substring(epos + 1), ext);
                    }

                    return file;
                }
            }

            return open(this.inMemory, path, ext, this.getFileOptions());
        }
        else if (type >= 2)
        {
            return RemoteFile.createFile(type, path, ext, this.getFileOptions());
        }
        else
        {
            // Any other type is taken as relative to this file's own path, not its directory: from
            // dir, x with ext db resolves to dir/x.db.
            if (this.path != null)
            {
                path = this.path + '/' + path;
            }

            return this.resolveWithExtension(path, ext);
        }
    }

    @Override
    public DbFile getParent() throws SQLException
    {
        if (this.path != null)
        {
            int p = this.path.lastIndexOf('/');

            // A slash at index 0, or no slash at all, leads to the root; a/b.db has parent a,
            // resolved with no extension.
            if (p > 0)
            {
                return this.resolveWithExtension(this.path.substring(0, p), (String)null);
            }
        }

        return open(this.inMemory, (String)null, (String)null, this.getFileOptions());
    }

    @Override
    public DbFile resolve(String path, String ext) throws SQLException
    {
        if (this.path != null)
        {
            int p = this.path.lastIndexOf('/');

            // Siblings resolve against this file's directory: from a/b.db, c with ext db gives
            // a/c.db.
            if (p > 0)
            {
                return this.resolveWithExtension(this.path.substring(0, p) + '/' + path, ext);
            }
        }

        return this.resolveWithExtension(path, ext);
    }

    private DbFile resolveWithExtension(String path, String ext) throws SQLException
    {
        if (ext != null && ext.length() != 0)
        {
            // Same rule as appendExtension, so the later append in open() or the constructor
            // leaves the name unchanged.
            if (path.toLowerCase().endsWith("." + ext) && path.length() > ext.length() + 1)
            {
                ;
            }
            else
            {

                path = path + '.' + ext;
            }
        }

        return open(this.inMemory, path, ext, this.getFileOptions());
    }

    @Override
    public DbFile resolveFile(String prefix, String ext) throws SQLException
    {
        // The name is the prefix, the current time in milliseconds and the extension, placed in
        // this file's directory: tmp with ext db next to a/b.db gives a/tmp followed by the
        // milliseconds and .db.
        prefix = prefix + System.currentTimeMillis();
        prefix = prefix + '.' + ext;
        int p = this.path.lastIndexOf('/');

        if (p > 0)
        {
            prefix = this.path.substring(0, p) + '/' + prefix;
        }

        return open(this.inMemory, prefix, ext, this.getFileOptions());
    }

    /**
     * The backend is created on first use, sized by maxFileSizeInMemory. In memory, the path is
     * registered in baseFile.names so directory listings see it.
     */
    public BlockCache openBackend()
    {
        if (this.backend == null)
        {
            this.backend = new BlockCache(this.getFileOptions(), this.getFileOptions().maxFileSizeInMemory);

            if (this.inMemory)
            {
                baseFile.names.add(this.path);
            }
        }

        return this.backend;
    }

    @Override
    protected boolean canDelete() throws SQLException
    {
        // A non-null listing means a directory or the root, and deletion is refused. Otherwise the
        // path leaves both registries and the backend is released, so a later open of the same
        // path starts with no data.
        if (this.list() != null)
        {
            return false;
        }
        else
        {
            if (this.inMemory)
            {
                baseFile.names.remove(this.path);
                baseFile.entryMap.remove(this.path);
            }

            if (this.backend != null)
            {
                this.backend.release();
                this.backend = (BlockCache)null;
            }

            return true;
        }
    }

    @Override
    public boolean createDirectory() throws SQLException
    {
        // Any existing file, directory or root makes this return false. For a missing in-memory
        // a/b/c with nothing registered, the loop adds a/b/c, a/b and a, stopping at a top-level
        // segment or at the first parent already present. A temp-dir directory registers nothing
        // and simply reports success.
        if (this.getType() != -1)
        {
            return false;
        }
        else
        {
            if (this.inMemory)
            {
                // Register this path and each missing parent directory
                String dpath = this.path;

                do
                {
                    baseFile.names.add(dpath);

                    int index = dpath.lastIndexOf('/');

                    if (index <= 0)
                    {
                        break;
                    }

                    dpath = dpath.substring(0, index);
                }
                while (!baseFile.names.contains(dpath));
            }

            return true;
        }
    }

    @Override
    public boolean copyFrom(DbFile source) throws SQLException
    {
        if (source instanceof VirtualFile)
        {
            if (source.getType() != -1)
            {
                throw SQLState.SQLException("Failed to rename file " + this + " to an existent " + source +
                    ".", 393216);
            }
            else
            {
                VirtualFile vf = (VirtualFile)source;


                // In memory, this instance is removed from both registries under its old path and
                // entered in entryMap under the new one; it takes the new path before the
                // base-class copy runs.
                if (this.inMemory)
                {

                    baseFile.names.remove(this.path);
                    baseFile.entryMap.remove(this.path);


                    baseFile.entryMap.put(vf.path, this);
                }

                this.path = vf.path;
                return super.copyFrom(source);
            }
        }
        else
        {
            throw SQLState.SQLException("Failed to rename file " + this + " to " + source + ".",
                393216);
        }
    }
}
