package com.valsalia.concurrent;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.zip.ZipEntry;

/**
 * An entry of an archive, named entryName inside the archive that getParentFs returns. ref is
 * the archive's reference to the entry, null when the archive has no such entry. The content is
 * read from the file that resolve unpacks it to.
 */
class EntryHandle extends DbFile
{
    protected String entryName;
    
    protected ZipEntryRef ref;
    
    EntryHandle(DbFile base, ZipEntryRef ref, String entryName, String ext)
    {
        this.ref = ref;
        this.entryName = entryName;
        setParentFs(base);
        setFlags(base.getFlags() | FLAG_ENTRY);
        init(this, entryName.substring(entryName.lastIndexOf('/') + 1), ext, base.getFileOptions());
    }
    
    /**
     * Returns the file that holds the content of the entry; the entry is unpacked once. Without
     * create, an entry that is not unpacked yet gives null.
     */
    protected DbFile resolve(boolean create) throws SQLException
    {
        // The unpacked file is cached in ref, so later calls reuse it instead of unpacking again.
        if (ref != null && ref.backing != null)
            return ref.backing;
        if (!create)
            return null;
        // Without a ref the entry is looked up by its name.
        DbFile file = ArchiveFile.openEntry(getParentFs(), ref == null ? (Object) entryName : ref.handle);
        // Without a ref nothing is cached, so each call unpacks the entry again.
        if (ref != null)
            ref.backing = file;
        return file;
    }
    
    @Override
    protected int getType()
    {
        // An entry that the archive does not have reports TYPE_INVALID.
        return ref == null ? TYPE_INVALID : ref.getKind();
    }
    
    @Override
    protected InputStream openStream() throws SQLException
    {
        return resolve(true).openStream();
    }
    
    @Override
    public DbFile getParent() throws SQLException
    {
        return getParentFs();
    }
    
    /**
     * A sibling: the name is taken in the directory of this entry.
     */
    @Override
    public DbFile resolve(String name, String ext) throws SQLException
    {
        int p = entryName.lastIndexOf('/');
        // For a top-level entry (no '/') or one whose only '/' comes first, name is taken as it
        // is.
        if (p > 0)
            name = entryName.substring(0, p) + '/' + name;
        return ArchiveFile.resolvePath(getParentFs(), name, ext);
    }
    
    @Override
    public DbFile resolveChild(String name, String ext) throws SQLException
    {
        return ArchiveFile.resolvePath(this, name, ext);
    }
    
    @Override
    public long getLastModified()
    {
        // Only a ZipEntry carries its own time. Other entries report the archive's time.
        if (ref != null && ref.handle instanceof ZipEntry)
            return ((ZipEntry) ref.handle).getTime();
        return getParentFs().getLastModified();
    }
    
    @Override
    public String getPath()
    {
        return getParentFs().getPath() + '/' + entryName;
    }
    
    @Override
    public String[] list() throws SQLException
    {
        // Only a directory lists its entries. Any other type gives null.
        return getType() == TYPE_DIRECTORY ? ArchiveFile.listEntries(getParentFs(), entryName) : null;
    }
    
    @Override
    public long getLength()
    {
        // Reports 0 when the entry cannot be unpacked.
        try
        {
            // An entry without a ref reports 0 without unpacking. Otherwise asking for the length
            // unpacks the entry.
            DbFile file = ref == null ? null : resolve(true);
            return file == null ? 0L : file.getLength();
        }
        catch (SQLException e)
        {
            return 0L;
        }
    }
    
    @Override
    public DbFile resolveFile(String prefix, String ext) throws SQLException
    {
        return getParentFs().resolveFile(prefix, ext);
    }
    
    @Override
    public boolean createDirectory() throws SQLException
    {
        // Always false: no directory is made inside an archive.
        return false;
    }
    
    @Override
    public boolean isReadOnly()
    {
        return getParentFs().isReadOnly();
    }
    
    @Override
    protected boolean canDelete() throws SQLException
    {
        // Always false for an archive entry.
        return false;
    }
}
