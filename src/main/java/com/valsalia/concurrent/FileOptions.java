/*
 * Extends the connection settings with file-storage options: buffer and cache sizes, close delay,
 * file size limits, temporary directory, read-only and memory modes, and encryption. The
 * constructor lets the superclass handle url and properties first, takes its charSet as encoding,
 * then reads more properties and normalises their units. The three mode bits share one private
 * flags int behind isMemoryMode, isReadOnly and isTempInMemory. getTempDir resolves the temporary
 * directory lazily and only once, under the object's monitor.
 */
package com.valsalia.concurrent;

import com.valsalia.global.EncodingUtils;
import com.valsalia.global.ConnectionSettings;
import com.valsalia.global.SQLState;

import java.io.File;
import java.sql.SQLException;
import java.util.Properties;

public class FileOptions extends ConnectionSettings
{
    public int bufferSize = 4096;
    
    public int blockCount = 32;
    
    public static final int CACHE_MODE_0 = 0;
    
    public static final int CACHE_MODE_1 = 1;
    
    public static final int CACHE_MODE_2 = 2;
    
    public int cacheMode = CACHE_MODE_0;
    
    public DbFile owner = null;
    
    /**
     * The directory to store temporary data.
     */
    public String tempDir = null;
    
    private File tempDirFile = null;
    
    /**
     * Milliseconds to wait before closing a file; -1 if disabled.
     */
    public int delayedCloseMillis = 5000;
    
    /**
     * Maximum file size in bytes.
     */
    public long maxFileSize;
    
    /**
     * Maximum file size in bytes for storing in memory.
     */
    public int maxFileSizeInMemory = 8 * 1024 * 1024;
    /**
     * Bits of flags; each accessor tests a single bit, so the modes combine freely.
     */
    private static final int FLAG_MEMORY_MODE = 1;
    
    private static final int FLAG_TEMP_IN_MEMORY = 2;
    
    private static final int FLAG_READ_ONLY = 4;
    
    private int flags = 0;
    
    /**
     * Maximum bytes of cache.
     */
    public int maxCacheSize = 4 * 1024 * 1024;
    
    /**
     * Maximum cache entries.
     */
    public int maxCacheEntries = 32000;
    
    public int cacheSize = 4800;
    
    /**
     * Encryption options.
     */
    public CryptOptions cryptOptions = null;
    
    public boolean markerFlag = false;
    
    public boolean extraFlag = false;
    
    public volatile String sharedValue = null;
    
    /**
     * Character set of the text in the files, taken from the charSet property.
     */
    public String encoding = null;
    
    /**
     * The catalog set on the connection.
     */
    public String catalog = null;
    
    public String cursorName = null;
    
    /**
     * Whether deleted rows stay in a result set, marked as deleted.
     */
    public boolean keepDeletedRows = false;
    
    public boolean skipForeignKeyCheck = false;
    
    public String tableName = null;
    
    /**
     * Context shared with the connections the driver opens for itself.
     */
    public Object sharedContext = null;
    
    /**
     * Marks the settings of a connection the driver opens for itself.
     */
    public boolean internal = false;
    
    /**
     * This is the evaluation build: its limits always apply.
     */
    public final boolean evaluationMode = true;
    
    /**
     * Initializes connection settings with url and parameters.
     */
    public FileOptions(int method, String url, Properties prop, String i8Str) 
        throws SQLException
    {
        super(method, url, prop, i8Str);
        encoding = charSet;
        // With prop null every property-driven setting is skipped and the field defaults stay.
        if (prop != null)
        {
            if (getBooleanProperty(prop, "readOnlyMode", false))
                flags |= FLAG_READ_ONLY;
            keepDeletedRows = getBooleanPropertyWithFallback(prop, "deletesAreVisible",
                "DeletesAreVisible", false);

            tempDir = prop.getProperty("tmpdir");
            // The literal _memory_ sets the temp-in-memory bit, while tempDir keeps the string as
            // given.
            if ("_memory_".equals(tempDir))
                flags |= FLAG_TEMP_IN_MEMORY;
            // delay in seconds.
            String delayInSeconds = prop.getProperty("delayedClose");
            if (null != delayInSeconds)
            {   
                // The property is in seconds: zero or negative disables the delay (-1), and larger
                // values are capped at 120 and turned into milliseconds, so 30 becomes 30000 and
                // 500 becomes 120000. A non-numeric value throws NumberFormatException.
                delayedCloseMillis = Integer.parseInt(delayInSeconds);
                if (delayedCloseMillis <= 0)
                    delayedCloseMillis = -1;
                else
                {
                    if (delayedCloseMillis > 120)
                        delayedCloseMillis = 120;
                    delayedCloseMillis *= 1000;
                }
            }
            
            String j2me = prop.getProperty("J2ME");
            if (j2me != null)
            {
                // Only true or false, in any case, changes memory mode; any other value leaves it
                // as it was.
                if (j2me.equalsIgnoreCase("true"))
                    setMemoryMode(true);
                else if (j2me.equalsIgnoreCase("false"))
                    setMemoryMode(false);
            }
            
            // cache size in kilobytes.
            String cacheSize = prop.getProperty("maxCacheSize");
            // This local String cacheSize shadows the int field, hence this.cacheSize below; the
            // same local is reused for the later string properties.
            if (null != cacheSize)
            {
                // Given in kilobytes. A value of 15 or less selects a fixed small profile of 1 MB,
                // 4000 entries and cacheSize 600. Otherwise the value is capped at 65536 and
                // multiplied by 1024, so 100000 gives 64 MB and 512 gives 524288 bytes.
                maxCacheSize = Integer.parseInt(cacheSize);
                if (maxCacheSize <= 15)
                {   
                    maxCacheSize = 1024 * 1024;
                    maxCacheEntries = 4000;
                    this.cacheSize = 600;
                }
                else
                {
                    if (maxCacheSize > 64 * 1024)
                        maxCacheSize = 64 * 1024;// limit to 64M
                    maxCacheSize *= 1024;
                }
            }
            // Checked after maxCacheSize, so memory mode, including one set through J2ME,
            // overrides any configured cache limits with 32 KB, 200 entries and a cacheSize of 40.
            if (isMemoryMode())
            {
                maxCacheSize = 1024 * 32;
                maxCacheEntries = 200;
                this.cacheSize = 40;
            }
            cacheSize = prop.getProperty("maxFileSize");
            if (null != cacheSize)
                maxFileSize = Long.parseLong(cacheSize);
            
            cacheSize = prop.getProperty("maxFileSizeInMemory");
            if (null != cacheSize)
                maxFileSizeInMemory = Integer.parseInt(cacheSize);
            // Encryption is set up only when cryptType names a non-zero method and cryptKey is
            // non-empty; the key's characters become bytes through ISO8859_1.
            int method_ = SQLState.getCryptMethod(getPropertyOrNull(prop, "cryptType", null));
            if (method_ != 0)
            {
                cacheSize = prop.getProperty("cryptKey");
                if (null != cacheSize && cacheSize.length() > 0)
                {
                    cryptOptions = new CryptOptions();
                    cryptOptions.method = method_;
                    cryptOptions.key = EncodingUtils.encode(cacheSize, "ISO8859_1");
                    cryptOptions.storeKey = getBooleanProperty(prop, "storeCryptKey", false);
                }
            }
        }
    }
    
    public boolean isMemoryMode()
    {
        return (flags & FLAG_MEMORY_MODE) != 0;
    }
    
    public void setMemoryMode(boolean flag)
    {
        if (flag)
            flags |= FLAG_MEMORY_MODE;
        else
            flags &= ~FLAG_MEMORY_MODE;
    }
    
    public boolean isReadOnly()
    {
        return (flags & FLAG_READ_ONLY) != 0;
    }
    
    public boolean isTempInMemory()
    {
        return (flags & FLAG_TEMP_IN_MEMORY) != 0;
    }
    
    /**
     * Returns directory to store temporary files.
     */
    public File getTempDir()
    {
        // Resolution order: the tmpdir property if it names an existing directory, else the
        // java.io.tmpdir system property if that is a directory. Only when neither string is set
        // does it fall back to a RealFile owner's directory or the current directory. The result
        // is cached in tempDirFile, so once a directory is found, later changes to tempDir have no
        // effect.
        synchronized (this) 
        {
            if (tempDirFile == null) 
            {
                if (null != tempDir) 
                {
                    tempDirFile = new File(tempDir);
                    if (!tempDirFile.isDirectory())
                        tempDirFile = null;
                }
                if (tempDirFile == null)
                { 
                    // Overwrites tempDir, so after this fallback the field holds the system
                    // property value instead of the configured one.
                    tempDir = System.getProperties().getProperty("java.io.tmpdir");
                    if (null != tempDir) 
                    {
                        tempDirFile = new File(tempDir);
                        if (!tempDirFile.isDirectory())
                            tempDirFile = null;
                    }
                }
                if (null == tempDir)
                {
                    if (owner instanceof RealFile)
                        tempDirFile = ((RealFile) owner).getDirectory();
                    if (tempDirFile == null || !tempDirFile.isDirectory())
                        tempDirFile = new File(".");
                }
            }
            return tempDirFile;
        }
    }
}
