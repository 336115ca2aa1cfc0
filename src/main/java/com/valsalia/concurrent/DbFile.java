package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.InputStream;
import java.sql.SQLException;

/// <summary>
/// Base class for database files.
/// </summary>
public abstract class DbFile
{
    /**
     * Type codes returned by getType(); exists() treats only TYPE_INVALID as absent, so
     * TYPE_UNKNOWN still counts as existing.
     */
    public static final int TYPE_UNKNOWN         = 0;
    
    protected static final int TYPE_INVALID     = -1;
    
    protected static final int TYPE_FILE        = 1;
    
    protected static final int TYPE_DIRECTORY   = 2;
    
    protected static final int TYPE_MEMORY      = 3;
    
    public static final String TMP_TAG = "TMP";
    
    public static final String HXTT_TAG = "HXTT";
    
    public static final String UNZ_TAG = "UNZ";
    
    public static final String TIDX_TAG = "TIDX";
    
    public static final String MEM_TAG = "MEM";
    
    private String fullName;
    
    private String baseName;
    
    private String extension;
    
    private FileOptions fileOptions;
    private int flags;
    
    private int mode;
    
    String cachedFullPath;
    
    protected static final int FLAG_ZIP = 1;
    
    protected static final int FLAG_GZ = 2;
    
    protected static final int FLAG_TAR = 4;
    
    protected static final int FLAG_BZ2 = 8;
    
    protected static final int FLAG_ENTRY = 16;
    
    private static final int FLAG_ARCHIVE_MASK = (FLAG_ZIP | FLAG_GZ | FLAG_TAR | FLAG_BZ2);
    
    public static final int FLAG_ZIP_ENTRY = FLAG_ZIP | FLAG_ENTRY;
    
    /**
     * Parallel to ARCHIVE_SUFFIXES: index i of a matched suffix selects FORMAT_FLAGS[i], so both
     * arrays must keep the same order and length; "tgz" maps to GZ plus TAR.
     */
    private static final int[] FORMAT_FLAGS =
    {
        FLAG_ZIP,
        FLAG_ZIP,
        FLAG_GZ,
        FLAG_TAR,
        FLAG_BZ2,
        FLAG_GZ | FLAG_TAR,
    };
    
    private static final String[] ARCHIVE_SUFFIXES =
    {
        "zip",  "jar",  "gz",   "tar",  "bz2",  "tgz",
    };
    
    public static final int PREFIX_NONE = -1;
    
    public static final int PREFIX_FILE = 0;
    
    public static final int PREFIX_MEMORY = 1;
    
    public static final int PREFIX_HTTP = 2;
    
    public static final int PREFIX_HTTPS = 3;
    
    public static final int PREFIX_FTP = 4;
    
    public static final int PREFIX_SMB = 5;
    
    /**
     * Indexed by the PREFIX_* constants; getPrefixType returns the first match, so order matters
     * when one prefix could start another.
     */
    public static final String[] PREFIXES =
    {
        "file:",
        "_memory_/",
        "http://",
        "https://",
        "ftp://",
        "smb://",
    };
    
    /**
     * Splits fileName into base name and extension. With a table type the split uses the last
     * ".type" (case-insensitive); otherwise the last dot, so "abc1.1.log" gives base "abc1.1" and
     * extension "log". A leading dot yields a null base name and a trailing dot a null extension.
     */
    protected static final void init(DbFile dbFile, String fileName, String dbTableType, FileOptions options)
    {
        dbFile.fileOptions = options;
        if (null != fileName)
        {
            if (null != dbTableType)
                dbTableType = dbTableType.toLowerCase();
            dbFile.fullName = fileName;
            int pos = -1;
            if (null != dbTableType && 0 != dbTableType.length()) // with dbTableType (always lower case)
            {
                 String name = fileName.toLowerCase();
                 pos = name.lastIndexOf("." + dbTableType);
            }
            else // without dbTableType, ex: case "abc1.1.log"
            {
                pos = fileName.lastIndexOf(".");
            }
            if (pos < 0)
                dbFile.baseName = fileName;
            else
            {
                dbFile.baseName = (0 == pos) ? null : fileName.substring(0,pos);
                dbFile.extension = (pos == fileName.length() - 1) ? null : fileName.substring(pos + 1);
                // Archive flags are derived from the extension only when no flags were set before
                // init, so flags set explicitly, such as FLAG_ZIP_ENTRY, are kept.
                if (0 == dbFile.getFlags() && null != dbFile.extension)
                {
                    pos = com.valsalia.global.ArrayUtil.indexOfIgnoreCase(ARCHIVE_SUFFIXES, dbFile.extension);
                    if (pos >= 0)
                        dbFile.setFlags(FORMAT_FLAGS[pos]);
                }
            }
        }
    }
    
    public static final boolean isArchiveName(String fileName)
    {
        return hasSuffix(ARCHIVE_SUFFIXES, fileName);
    }
    
    public static final boolean hasSuffix(String[] suffixList, String fileName)
    {
        int pos = indexOfSuffix(suffixList, fileName);
        return pos >= 0;
    }
    
    /**
     * Case-insensitive; returns the index of the first suffix that follows a dot at the end of the
     * name, or -1. Throws on a null fileName.
     */
    private static final int indexOfSuffix(String[] suffixList, String fileName)
    {
        fileName = fileName.toLowerCase();
        for (int i = 0; i < suffixList.length; ++i)
        {
            if (fileName.endsWith('.' + suffixList[i]))
                return i;
        }
        return -1;
    }
    
    /**
     * Returns the index of the '/' right after the earliest archive suffix inside a path, e.g.
     * "a.zip/t.dbf" gives 5, or -1 when no archive appears as a directory component.
     */
    public static final int findArchiveSeparator(String fileName)
    {
        fileName = fileName.toLowerCase();
        int result = -1;
        for (int i = 0; i < ARCHIVE_SUFFIXES.length; ++i)
        {
            String suffix = '.' + ARCHIVE_SUFFIXES[i] + '/';
            int index;
            if ((index = fileName.indexOf(suffix)) >= 0)
            {
                index += suffix.length() - 1;
                if (result < 0 || result > index)
                    result = index;
            }
        }
        return result;
    }
    
    /**
     * Returns the index of the first '/' or '\\' in a path, or -1 when there is none.
     */
    public static final int indexOfSeparator(String fileName)
    {
        for (int i = 0; i < fileName.length(); ++i)
        {
            char ch = fileName.charAt(i);
            if (ch == '/' || ch == '\\')
                return i;
        }
        return -1;
    }
    
    /**
     * Returns ID for protocol indicated by specified prefix string.
     * 
     * @param prefixString  the string to check
     * @return    non-negative index of the prefixes array if one
     *              prefix of the array prefixed the input prefixString, -1 if none.
     */
    public static int getPrefixType(String prefixString)
    {
        if (null != prefixString)
        { 
            prefixString = prefixString.toLowerCase();
            for (int i = 0; i < PREFIXES.length; ++i)
                if (prefixString.startsWith(PREFIXES[i]))
                    return i;
        }
        return PREFIX_NONE;
    }
    
    /**
     * Returns flags for compression methods and special file kinds.
     * 
     * @return  flags representing compression methods such as ZIP, GZ, ...,
     *              and special file kinds such as entry of ZIP (FLAG_ENTRY).
     */
    protected int getFlags()
    {
        return flags;
    }
    
    /**
     * Sets flags for compression methods and special file kinds.
     * 
     * @param flags  flags representing compression methods such as ZIP, GZ, ...,
     *                   and special file kinds such as entry of ZIP (FLAG_ENTRY).
     */
    public void setFlags(int flags)
    {
        this.flags = flags;
    }
    
    /**
     * Checks if any archive format flag is set.
     */
    protected boolean isStored()
    {
        return (flags & FLAG_ARCHIVE_MASK) != 0;
    }
    
    /**
     * Returns current access mode of current instance.
     */
    public int getMode()
    {
        return mode;
    }
    
    /**
     * Sets current access mode of current instance.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }
    
    /**
     * Returns the cached path built from the parent path and the lower-cased name,
     * ending with '/'.
     */
    public String getFullPath()
    throws SQLException
    {
        if (null == cachedFullPath) 
        {
            StringBuffer sb = new StringBuffer();
            String parentPath = getParentPath();
            if (null != parentPath) 
            {
                sb.append(parentPath);
                sb.append('/');
            }
            sb.append(fullName.toLowerCase());
            sb.append('/'); 
            cachedFullPath = sb.toString();
        }
        return cachedFullPath;
    }
    
    /**
     * Compares this DbFile object to the specified object. The result is <code>true</code> 
     * if the argument is not <code>null</code> and is a <code>DbFile</code> object 
     * has same path name with this DbFile object; false otherwise.
     * 
     * @param dbFile The DbFile to compare against.
     * 
     * @return true if and only if the argument is not <code>null</code> and is a DbFile 
     * object that has the same path as this object.
     */
    @Override
    public boolean equals(Object dbFile)
    {
        if (this == dbFile)
            return true;
        if (dbFile instanceof DbFile)
            return this.getPath().equals(((DbFile) dbFile).getPath());
        return false;
    }
    
    public boolean exists()
    {
       return getType() != TYPE_INVALID;
    }
    
    public boolean isAvailable()
    {
        return isFile() || !isNotDirectory();
    }
    
    /**
     * A stored archive counts as a file only when it is an entry inside the archive; the archive
     * itself is reported as a directory.
     */
    public boolean isFile()
    {
        switch (getType())
        {
            case TYPE_FILE:
                 return !isStored() || 0 != (flags & FLAG_ENTRY);
            default:
                 return false;
        }
    }

    public boolean isDirectory()
    {
        switch (getType())
        {
            case TYPE_FILE:
                 return isStored() && 0 == (flags & FLAG_ENTRY);
            case TYPE_DIRECTORY:
                 return true;
            default:
                 return false;
        }
    }
    
    public boolean isNotDirectory()
    {
        return getType() != TYPE_MEMORY;
    }
    
    protected abstract int getType();
    
    /**
     * Opens an input stream on this file.
     */
    protected abstract InputStream openStream() throws SQLException;
    
    public abstract DbFile getParent()
    throws SQLException;
    
    public abstract DbFile resolve(String baseName, String tableName)
    throws SQLException;
    
    public abstract DbFile resolveChild(String baseName, String tableName)
    throws SQLException;
    
    public DbFile resolveChild(String baseName)
    throws SQLException
    {
        return resolveChild(baseName, null);
    }
    
    public DbFile resolve(String baseName)
    throws SQLException
    {
        return resolve(baseName, null);
    }
    
    /**
     * Resolves the base name of this file with the given table name.
     */
    public DbFile resolveSameBase(String tableName)
    throws SQLException
    {
        return resolve(getBaseName(), tableName);
    }

    public abstract long getLastModified();
    
    public abstract String getPath();
    
    /**
     * Returns path of parent of this instance.
     * 
     * @return  path of parent of this instance; 
     *          null if this instance has no parent
     */
    public String getParentPath()
    throws SQLException
    {
        DbFile parent = getParent();
        if (null != parent)
            return parent.getPath();
        return null;
    }
    
    public abstract String[] list() throws SQLException;
    
    public abstract long getLength();
    
    public abstract DbFile resolveFile(String baseName, String tableName) throws SQLException;
    
    public abstract boolean createDirectory() throws SQLException;
    
    public abstract boolean isReadOnly();
    
    @Override
    public String toString()
    {
        return getPath();
    }
    
    /**
     * Only checks that the file exists as TYPE_FILE and that canDelete() allows it; nothing is
     * removed here, so subclasses do the actual deletion after calling this.
     */
    public boolean delete()
    throws SQLException 
    {
        try 
        {
            if (getType() != TYPE_FILE)
                throw SQLState.SQLException(
                    "Failed to delete file " +  this +
                    " because it doesn't exist or isn't a file.",
                    212992);
            if (!canDelete())
                throw SQLState.SQLException(
                    "Failed to delete file " +  this +
                    " because it maybe be opened by other objects such as a CONCUR_UPDATABLE resultSet.",
                    393216);
            return true;
        }
        catch (SecurityException x) 
        {
            throw SQLState.SQLException(x.toString(),
                393216);
        } 
    }
    
    protected abstract boolean canDelete() throws SQLException;
    
    /**
     * Copies the name parts and cached path but not flags, mode, options or parentFs.
     */
    public boolean copyFrom(DbFile more)
    throws SQLException
    {
        cachedFullPath = more.cachedFullPath;
        this.fullName = more.fullName;
        this.baseName = more.baseName;
        this.extension = more.extension;
        return true;
    }
    
    /**
     * A plain string prefix test on getPath(), so "ab" is also reported as parent of "abc".
     */
    public boolean isParentOf(DbFile other)
    {
        if (other instanceof DbFile)
            return other.getPath().startsWith(this.getPath());
        return false;
    }
    
    public String getName()
    {
        return fullName;
    }
    public String getBaseName()
    {
        return baseName;
    }
    public String getExtension()
    {
        return extension;
    }
    
    protected FileOptions getFileOptions()
    {
        return fileOptions;
    }
    private DbFile parentFs;
    public DbFile getParentFs() 
    {
        return parentFs;
    }
    public void setParentFs(DbFile parentFs)
    {
        this.parentFs = parentFs;
    }
}
