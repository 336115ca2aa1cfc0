/*
 * Keeps one shared instance per database file and page size in a static ObjectCache, reached
 * through open, and holds an ArchiveFile opened from the source DbFile. The constructor runs
 * initialize, which moves state from IDLE through OPENING to READY while openHandler opens the
 * archive; close goes through CLOSING back to IDLE and drops the archive. isPageLocked passes the
 * requested mode on to the open archive.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

public class FileCache extends LockableObject {
    protected static final int STATE_IDLE = 1;
    protected static final int STATE_OPENING = 2;
    protected static final int STATE_READY = 3;
    protected static final int STATE_CLOSING = 4;

    private int pageSize;
    private static transient ObjectCache instanceCache = new ObjectCache(
            new FileObjectFactory());
    private static int timeout = 6;

    protected DbFile source = null;
    protected ArchiveFile archive = null; // Archive Access

    /**
     * Holds one of the STATE_ constants; changed only inside synchronized methods.
     */
    private int state = STATE_IDLE;

    @Override
    protected String getKindName() {
        return "compress file";
    }

    protected FileCache(String name, DbFile source, int flags, int pageSize,
            FileOptions fileOptions) throws SQLException {
        super(name, source.getBaseName(), flags, fileOptions.lockTimeout,
                fileOptions.delayedCloseMillis);
        this.pageSize = pageSize;
        this.source = source;
        initialize(fileOptions);
    }

    @Override
    protected ObjectCache getManager() {
        return instanceCache;
    }

    protected final static void clearCache() {
        instanceCache.clear();
    }

    /**
     * Looks up or loads the cached instance; a null result from getOrLoad is reported as an open
     * timeout naming the source's lock timeout.
     */
    public final static FileCache open(DbFile source) throws SQLException {
        final int pageSize = 4096;
        final int timeout = FileCache.timeout;
        // cache key: full path followed by the page size as a char
        final String name = source.getFullPath() + (char) pageSize;
        FileCache fc = (FileCache) instanceCache.getOrLoad(name, pageSize,
                source, timeout, source.getFileOptions());
        if (fc == null) {
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
                    + source.getFileOptions().lockTimeout
                    + " msecs to open a database of "
                    + source.getBaseName() + ".",
                    721152);
        } else {
            return fc;
        }
    }

    protected final static void flushFile(FileCache archiver,
            FileOptions fileOptions) throws SQLException {
        if (archiver != null) {
            archiver.setRange(timeout, fileOptions.delayedCloseMillis);
        }
    }

    @Override
    public void close() throws SQLException {
        try {
            releaseHandler();
        } finally {
            archive = null;
        }
    }

    private synchronized void releaseHandler() throws SQLException {
        try {
            // state returns to IDLE even when closeSource fails, so the next initialize reopens the
            // handler.
            state = STATE_CLOSING;
            if (archive != null) {
                try {
                    archive.closeSource();
                } finally {
                    archive = null;
                }
            }
        } finally {
            state = STATE_IDLE;
        }
    }

    protected synchronized void initialize(FileOptions options)
            throws SQLException {
        checkOpen();
        // Counts milliseconds slept; an interrupted sleep is not counted.
        int failedOpenCount = 0;
        for (;;) { // wait while another caller is opening the handler
            if (state == STATE_READY) {
                break;
            }
            // The wait branch below runs only while state is OPENING or CLOSING.
            if (state == STATE_IDLE) {
                state = STATE_OPENING;
                openHandler(options);
                state = STATE_READY;
                break;
            }
            // The wait lasts at least 5000 ms whatever lockTimeout says; with lockTimeout 2000 the
            // limit is 5000, so the error comes after 251 sleeps of 20 ms (5020 > 5000).
            int fileLockTimeout = options.lockTimeout;
            if (fileLockTimeout < 5000) {
                fileLockTimeout = 5000;
            }
            try {
                Thread.sleep(20);
                failedOpenCount += 20;
            } catch (InterruptedException e) {
            }
            if (failedOpenCount > fileLockTimeout) {
                throw SQLState.SQLException(
                        "Timeout Interrupted Exception: beyond "
                                + fileLockTimeout
                                + " msecs to initialize a database of "
                                + getName() + ".", 721152);
            }
        }
    }

    @Override
    public synchronized boolean isPageLocked(int withModificationIntent)
            throws SQLException {
        checkOpen();
        // Dereferences archive, which releaseHandler and close set to null.
        return archive.setMode(withModificationIntent);
    }

    protected void openHandler(FileOptions options) throws SQLException {
        archive = ArchiveFile.open(source);
    }

}
