/*
 * Keeps one pooled handle per database file and mode. Loading opens the main page store and reads
 * the catalog from it. For page sizes other than 4096 it also claims a user slot in a companion
 * lock file, whose byte ranges then act as user, commit, header, table and page locks. Index and
 * column changes rewrite a table's definition bytes directly: copy the sections, splice in new
 * records, patch the counts, write the chain, then reread the first page and call setup. Catalog
 * rows in MSysObjects, MSysACEs and MSysRelationships are changed through SQL on an internal
 * connection from openSystemConnection. Saved queries are rebuilt into SQL text, and complex and
 * append-only memo columns are read and written through their flat child tables.
 */
package com.valsalia.sql.access;

import com.valsalia.paradox.StringSplitter;
import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.concurrent.LockableObject;
import com.valsalia.concurrent.ObjectCache;
import com.valsalia.concurrent.RegionLock;
import com.valsalia.concurrent.FileFactory2;
import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.aggregate.Identifier;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectStack;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.SQLState;
import com.valsalia.global.EncodingUtils;
import com.valsalia.global.CalendarFactory;
import com.valsalia.sql.ColumnDefinition;
import com.valsalia.sql.TableConstraint;
import com.valsalia.sql.Database;
import com.valsalia.sql.IndexDefinition;
import com.valsalia.sql.ProcedureMeta;
import com.valsalia.sql.ResourceUtil;
import com.valsalia.sql.SystemTable;
import com.valsalia.sql.common.QualifiedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Instances come from the static pool through open, so every caller that opens one file in one
 * mode shares one catalog, one main store and one lock slot. LockableObject receives the URL, base
 * name, mode, lock timeout and delayed-close time.
 */
class AccessConnection extends LockableObject {

    /**
     * Page size handed to openBuffered for both the main store and the lock file; a value of
     * exactly 4096 makes loadDatabase skip the lock file, leaving lockStore null.
     */
    private int pageSize;

    /**
     * Copied from options.lockTimeout and used as the wait for the locks taken after loading:
     * header, page, table and user-slot locks.
     */
    private int timeout;

    /**
     * Static, so shared by every instance; open keys entries by full path plus mode, and resetPool
     * empties it for all files at once.
     */
    private static transient ObjectCache pool = new ObjectCache(new ResultFactory());

    /**
     * Set to null by releaseLocks; getStore treats a null here as a closed database.
     */
    protected DbFile dbFile = null;

    /**
     * Page store for the database file; opened first in loadDatabase and closed first in
     * releaseLocks.
     */
    private BaseStream mainStore = null;

    /**
     * Parsed catalog of the database; format, pageSize and the in-memory header bytes in
     * catalog.data drive most offsets in this class.
     */
    protected IndexCache catalog;

    /**
     * 1 means idle, 2 means loadDatabase is running, 3 means loaded, and 4 is held only while
     * releaseLocks runs; its finally block puts the value back to 1.
     */
    private int initState = 1;

    /**
     * Lock file beside the database, named by initLockFile from the catalog format.
     */
    private DbFile lockFile = null;

    /**
     * Null when pageSize is 4096 or loading failed; the locking methods then do nothing and return
     * null, or false in checkHeader.
     */
    protected BaseStream lockStore = null;

    /**
     * A number from 1 to MAX_USER_SLOTS once acquireUserLock succeeds; it picks this user's byte
     * inside each lock range and its 64-byte record in the lock file.
     */
    private int userSlot;

    /**
     * Held lock on USER_LOCK_BASE + userSlot, taken when the slot is claimed.
     */
    private RegionLock userLock;

    /**
     * Start of the user slot bytes; slot n is the single byte at USER_LOCK_BASE + n, so slots 1 to
     * 255 cover 0x10000001 to 0x100000FF.
     */
    private static final int USER_LOCK_BASE = 0x10000000;

    /**
     * Highest slot number and also the length used when testing or locking the whole slot range at
     * once.
     */
    private static final int MAX_USER_SLOTS = 0xFF;

    /**
     * initLockFile tests 255 bytes from here and, on the pending path, locks the byte at
     * COMMIT_LOCK_OFFSET + userSlot - 1.
     */
    private static final int COMMIT_LOCK_OFFSET = 0x10000100;

    /**
     * setCommitTag and checkHeader lock the byte at HEADER_LOCK_OFFSET + userSlot while they touch
     * the shared header.
     */
    private static final int HEADER_LOCK_OFFSET = 0x10000400;

    /**
     * lockTable locks one byte at TABLE_LOCK_BASE + pageShift(table page) + userSlot.
     */
    private static final int TABLE_LOCK_BASE = 0x40000000;

    /**
     * Third lock in lockTable, one byte at TABLE_LOCK_EXTRA_BASE + pageShift(table page) +
     * userSlot.
     */
    private static final int TABLE_LOCK_EXTRA_BASE = 0x50000000;

    /**
     * lockTable locks 0x100 + userSlot bytes starting one past RECORD_LOCK_BASE + pageShift(table
     * page), then releases them at once.
     */
    private static final int RECORD_LOCK_BASE = 0x60000000;

    /**
     * lockPage locks 0x100 + userSlot bytes starting at PAGE_LOCK_BASE + pageShift(pageNo) + 1.
     */
    private static final int PAGE_LOCK_BASE = 0x20000000;

    /**
     * Starts true; initLockFile replaces it with the result of its first testLock call and uses it
     * to choose between a brief lock on the whole user range and holding pendingLock.
     */
    private boolean lockAcquired = true;

    /**
     * Commit-range lock that initLockFile takes and keeps when lockAcquired comes out false.
     */
    private RegionLock pendingLock;

    /**
     * Zero until nextTempId first seeds it from the clock; guarded by counterLock.
     */
    private static long tempCounter;

    /**
     * Monitor for tempCounter, shared by all instances because both fields are static.
     */
    private static Object counterLock = new Object();

    @Override
    protected String getKindName() {
        return "database";
    }

    /**
     * The remaining setup happens in initialize, which loads the file while initState is 1.
     * loadDatabase then uses this.pageSize and this.dbFile, so those two assignments must come
     * first.
     */
    protected AccessConnection(String url, DbFile dbFile, int mode, int pageSize, FileOptions options)
            throws SQLException {
        super(url, dbFile.getBaseName(), mode, options.lockTimeout, options.delayedCloseMillis);
        this.pageSize = pageSize;
        timeout = options.lockTimeout;
        this.dbFile = dbFile;
        initialize(mode, options);
    }

    @Override
    protected ObjectCache getManager() {
        return pool;
    }

    /**
     * Clears every pooled connection for every file; entries opened later are loaded again through
     * the pool.
     */
    protected final static void resetPool() {
        pool.clear();
    }

    /**
     * Returns the pooled connection for this file and mode, loading it on first use. The key
     * appends the mode as one char, so the same file opened in two modes gives two entries. A null
     * from the pool means the wait ran past options.lockTimeout.
     */
    protected final static AccessConnection open(int pageSize, DbFile dbFile, int mode, FileOptions options)
            throws SQLException {
        // Example: a file whose full path ends in a.mdb, opened in mode 3, is keyed as that path
        // followed by the single character with code 3.
        String key = dbFile.getFullPath() + (char) mode;
        Object db = pool.getOrLoad(key, pageSize, dbFile, mode, options);
        if (db == null) {
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + options.lockTimeout
                    + " msecs to open a database of " + dbFile.getBaseName() + ".", 721152);
        }
        AccessConnection result = (AccessConnection) db;
        // A pooled entry may have been opened with another key, so the key is checked again.
        FileFactory2.checkKey(result.mainStore, options);
        // getPassword reads the password kept in the catalog. A null stored password skips the
        // check. Otherwise options.password must be equal by String.equals, case included, and a
        // null options.password fails too.
        String dbPass = result.catalog.getPassword(options.encoding);
        if (dbPass != null && !dbPass.equals(options.password)) {
            throw SQLState.SQLException("The password is error!", 139299);
        }
        return result;
    }

    @Override
    public void close() throws SQLException {
        // releaseLocks closes the stores and resets the state first; catalog is dropped only after
        // that, so code reached from releaseLocks can still read it.
        releaseLocks();
        catalog = null;
    }

    /**
     * Closes the main store, then the lock store. Close errors are swallowed and both fields are
     * nulled in finally blocks, so a failing close still leaves the object marked as closed.
     */
    private synchronized void releaseLocks() throws SQLException {
        try {
            initState = 4;
            dbFile = null;
            if (mainStore != null) {
                try {
                    mainStore.close();
                } catch (SQLException e) {
                } finally {
                    mainStore = null;
                }
            }
            if (lockStore != null) {
                try {
                    // The lock file is deleted only when isUserLockRangeFree returns false. That
                    // happens when testLock reports false for every slot byte other than this one,
                    // the same answer acquireUserLock treats as a free slot.
                    if (!isUserLockRangeFree()) {
                        lockStore.close();
                        lockFile.delete();
                    } else {
                        lockStore.close();
                    }
                } catch (SQLException e) {
                } finally {
                    lockStore = null;
                }
            }
        } finally {
            initState = 1;
        }
    }

    /**
     * Only the first caller loads the database; concurrent callers poll every 20 ms until the
     * state reaches 3. They give up once they have waited longer than options.lockTimeout. An
     * interrupt during the sleep is swallowed and polling goes on.
     */
    protected synchronized void initialize(int mode, FileOptions options) throws SQLException {
        checkOpen();
        int waited = 0;
        while (initState != 3) {
            if (initState == 1) {
                initState = 2;
                // A failure in loadDatabase propagates out of the loop without moving initState to
                // 3.
                loadDatabase(mode, options);
                initState = 3;
                break;
            } else {
                try {
                    Thread.sleep(20);
                    waited += 20;
                } catch (InterruptedException e) {
                }
                // Only finished sleeps count toward waited. Example: with lockTimeout 100, waited
                // reaches 20, 40, 60, 80 and 100 without passing the limit, and the sixth sleep
                // makes it 120 and throws.
                if (waited > options.lockTimeout) {
                    throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + options.lockTimeout
                            + " msecs to initialize a database of " + getName() + ".", 721152);
                }
            }
        }
    }

    /**
     * checkOpen runs first; the answer then comes from the main store's checkLock for that page.
     */
    @Override
    public synchronized boolean isPageLocked(int pageNo) throws SQLException {
        checkOpen();
        return mainStore.checkLock(pageNo);
    }

    /**
     * Turns a page number into the offset used inside the page and table lock ranges. Example:
     * page 5 gives 5 << 8 = 1280 for format 0 and 5 << 9 = 2560 for any other format.
     */
    private int pageShift(int pageNo) {
        switch (catalog.format) {
            case (0):
                return (pageNo << 8);
            default:
                return (pageNo << 9);
        }
    }

    /**
     * Increments this user's 2-byte little-endian counter in the shared header under the header
     * lock. It updates both the cached catalog.data and the same two bytes in the main store.
     * Without a lock store it does nothing.
     */
    protected void setCommitTag() throws SQLException {
        if (lockStore != null) {
            RegionLock headerLock = null;
            try {
                switch (catalog.format) {
                    default:
                        // The switch has only a default branch, so every format takes this path.
                        headerLock = lockStore.lockRange(null, HEADER_LOCK_OFFSET + userSlot, 1L, false, timeout);
                        // Each slot owns two bytes after the header offset. Example: format 0 and
                        // slot 3 give 0x600 + 6 = 0x606; other formats give 0xE00 + 6.
                        int offset = getHeaderOffset() + userSlot * 2;
                        int value = ByteUtil.readUintLE(catalog.data, offset, 2) + 1;
                        // The counter wraps from 0xFFFF to 256 rather than to 0, so it never
                        // returns to values below 256 once it has passed them.
                        if (value == 0x10000) {
                            value = 256;
                        }
                        ByteUtil.writeUintLE(value, catalog.data, offset, 2);
                        // The in-memory copy is changed first so that checkHeader, which compares
                        // catalog.data with the file, matches after the write.
                        mainStore.writeRangeAt(offset, catalog.data, offset, 2);
                }
            } catch (SQLException e) {
                // Any lock or write failure is replaced by a new exception with this message; the
                // original is not chained, and the header lock is still released in finally.
                throw SQLState.SQLException("Failed to set commit tag", 721152);
            } finally {
                RegionLock.release(headerLock);
            }
        }
    }

    /**
     * Takes a range of 0x100 + userSlot bytes starting one past the page's offset. Example: format
     * 0, page 5 and slot 3 give start 0x20000000 + 0x500 + 1 = 0x20000501 and length 0x103.
     * Returns null without a lock store.
     */
    protected RegionLock lockPage(AccessTable table, int pageNo, boolean shared) throws SQLException {
        if (lockStore != null) {
            try {
                return lockStore.lockRange(table, PAGE_LOCK_BASE + pageShift(pageNo) + 1, 0x100 + userSlot, shared,
                        timeout);
            } catch (SQLException e) {
                throw SQLState.SQLException("Failed to lock page " + pageNo, 721152);
            }
        }
        return null;
    }

    /**
     * Locks three ranges derived from the table's first page. The record range is dropped right
     * away, so the returned array holds locks in slots 0 and 2 and null in slot 1. Callers free
     * them with unlockAll.
     */
    protected RegionLock[] lockTable(AccessTable table) throws SQLException {
        if (lockStore != null) {
            RegionLock[] result = new RegionLock[3];
            try {
                int pageOffset = pageShift(table.tableDef.pageNumber);
                result[0] = lockStore.lockRange(table, TABLE_LOCK_BASE + pageOffset + userSlot, 1L, false, timeout);
                result[1] = lockStore.lockRange(table, RECORD_LOCK_BASE + pageOffset + 1, 0x100 + userSlot, false,
                        timeout);
                result[2] = lockStore.lockRange(table, TABLE_LOCK_EXTRA_BASE + pageOffset + userSlot, 1L, false,
                        timeout);
                // The record range is only taken briefly, so the call waits up to timeout for it
                // to become free and then lets it go.
                RegionLock.release(result[1]);
                result[1] = null;
                return result;
            } catch (SQLException e) {
                // On failure, whichever locks were already taken are released before the error is
                // thrown.
                unlockAll(result);
                throw SQLState.SQLException("Failed to lock table " + table.getName(), 721152);
            }
        }
        return null;
    }

    /**
     * Releases each non-null entry and nulls it, ignoring release errors, so calling it twice on
     * the same array is harmless.
     */
    protected void unlockAll(RegionLock[] locks) {
        if (locks != null) {
            for (int i = 0; i < locks.length; ++i) {
                if (locks[i] != null) {
                    try {
                        RegionLock.release(locks[i]);
                    } catch (SQLException e) {
                    }
                    locks[i] = null;
                }
            }
        }
    }

    /**
     * Opens the lock file, claims a user slot, then either briefly locks the whole user range or
     * keeps a lock on this slot's commit byte, depending on lockAcquired.
     */
    private void initLockFile(FileOptions options) throws SQLException {
        // Formats 2 and 3 use the laccdb extension; every other format uses ldb.
        lockFile = dbFile.resolveSameBase(catalog.format == 2 || catalog.format == 3 ? "laccdb" : "ldb");
        lockStore = FileFactory2.openBuffered(lockFile, 3, pageSize, options, 4096);
        // On the first call lockAcquired is still true, so it becomes true only when testLock
        // reports false for the 255-byte commit range.
        if (lockAcquired) {
            lockAcquired = !lockStore.testLock(COMMIT_LOCK_OFFSET, MAX_USER_SLOTS, false);
        } else {
            // Reached only when an earlier call on this object left lockAcquired false; the user
            // range is tested instead.
            lockAcquired = lockStore.testLock(USER_LOCK_BASE + 1, MAX_USER_SLOTS, false);
        }
        acquireUserLock();
        // When lockAcquired is true, locking the whole user range waits until no other slot holds
        // it; the lock is released at once, and failure to get it is ignored.
        if (lockAcquired) {
            try {
                RegionLock.release(lockStore.lockRange(null, USER_LOCK_BASE + 1, MAX_USER_SLOTS, false, options.lockTimeout));
            } catch (SQLException e) {
            }
        } else {
            // Otherwise this user's commit byte (COMMIT_LOCK_OFFSET + userSlot - 1) is locked and
            // kept in pendingLock. Example: slot 1 locks 0x10000100.
            pendingLock = lockStore.lockRange(null, COMMIT_LOCK_OFFSET + userSlot - 1, 1L, false, options.lockTimeout);
        }
    }

    /**
     * Scans slots 1 to 255 in order and claims the first slot that testLock reports as free and
     * that lockRange then grants. A failed lockRange simply moves on to the next slot.
     */
    private void acquireUserLock() throws SQLException {
        for (int i = 1; i <= MAX_USER_SLOTS; ++i) {
            // A slot that tests as busy is skipped after a 20 ms pause, so a full scan of busy
            // slots takes at least 255 × 20 ms = 5.1 s before the final error.
            if (!lockStore.testLock(USER_LOCK_BASE + i, 1L, false)) {
                try {
                    userLock = lockStore.lockRange(null, USER_LOCK_BASE + i, 1L, false, timeout);
                    userSlot = i;
                    // 64-byte user record: server name at 0, client name at 32, space padded
                    byte[] userInfo = new byte[64];
                    for (int j = 0; j < userInfo.length; ++j) {
                        userInfo[j] = 32;
                    }
                    ArrayUtil.copyBytesInto("SqlAccessServer".getBytes(), userInfo, 0);
                    ArrayUtil.copyBytesInto("SqlAccessClient".getBytes(), userInfo, 32);
                    // The user record goes at (userSlot - 1) * 64 in the lock file; for example,
                    // slot 3 writes bytes 128 to 191.
                    lockStore.writeAt((userSlot - 1) * 64, userInfo);
                    return;
                } catch (SQLException e) {
                }
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e1) {
                }
            }
        }
        // Reached only when every slot either tested busy or failed to lock.
        throw SQLState.SQLException("Failed to get a user lock.", 721152);
    }

    /**
     * Tests every slot byte except this user's own. The first range covers the base byte and the
     * slots below this one; the second covers the slots above it. It returns the first range's
     * result, or the second range's result when the first reports false.
     */
    private boolean isUserLockRangeFree() throws SQLException {
        // Example: slot 3 tests bytes base to base + 2, which is the base byte plus slots 1 and 2.
        boolean result = lockStore.testLock(USER_LOCK_BASE, userSlot, false);
        if (!result && userSlot < MAX_USER_SLOTS) {
            // For slot 3 this tests base + 4 with length 252, ending at slot 255. Slot 255 has
            // nothing above it, so this test is skipped.
            result = lockStore.testLock(USER_LOCK_BASE + userSlot + 1, MAX_USER_SLOTS - userSlot, false);
        }
        return result;
    }

    /**
     * Start of the shared header block: 0x600 for format 0 and 0xE00 for all other formats.
     * setCommitTag and checkHeader both rely on it.
     */
    private int getHeaderOffset() {
        switch (catalog.format) {
            case (0):
                return 0x600;
            default:
                return 0xE00;
        }
    }

    /**
     * Under this user's header lock, reads 512 bytes of header from the file and compares them
     * with the cached catalog.data at the same offset. It returns true only when they match.
     * Without a lock store it always returns false.
     */
    protected boolean checkHeader() throws SQLException {
        if (lockStore != null) {
            RegionLock headerLocker = null;
            try {
                headerLocker = lockStore.lockRange(null, HEADER_LOCK_OFFSET + userSlot, 1L, false, timeout);
                int offset = getHeaderOffset();
                byte[] headerBuf = new byte[512];
                mainStore.readAt(offset, headerBuf);
                // comparePrefix returning 0 is taken as equality of the 512 file bytes with the
                // cached bytes from offset onward.
                return (ArrayUtil.comparePrefix(catalog.data, offset, headerBuf) == 0);
            } finally {
                RegionLock.release(headerLocker);
            }
        }
        return false;
    }

    /**
     * Opens the main store, builds and loads the catalog, and opens the lock file unless pageSize
     * is 4096. On any SQLException, the stores already opened are closed and nulled, and the cause
     * is chained to the error thrown.
     */
    private void loadDatabase(int mode, FileOptions options) throws SQLException {
        try {
            mainStore = FileFactory2.openBuffered(dbFile, mode, pageSize, options, 4096);
            // The catalog is writable only when the options are not read-only.
            catalog = new IndexCache(this, !options.isReadOnly());
            catalog.load(mainStore, options.encoding);
            // A page size of exactly 4096 skips the lock file, so lockStore stays null and every
            // lock method becomes a no-op for this connection.
            if (pageSize != 4096) {
                initLockFile(options);
            }
        } catch (SQLException e) {
            if (lockStore != null) {
                try {
                    lockStore.close();
                } catch (SQLException e3) {
                } finally {
                    lockStore = null;
                }
            }
            if (mainStore != null) {
                try {
                    mainStore.close();
                } catch (SQLException e3) {
                } finally {
                    mainStore = null;
                }
            }
            // The new exception's message includes the cause's message, and the cause is also
            // chained with setNextException.
            SQLException e2 = SQLState.SQLException("Failed to load database " + getName() + ":" + e.getMessage(),
                    393216);
            e2.setNextException(e);
            throw e2;
        }
    }

    /**
     * Every write path in this class goes through here, so after close they fail with this message
     * instead of touching a null store.
     */
    protected BaseStream getStore() throws SQLException {
        if (dbFile == null || mainStore == null) {
            throw SQLState.SQLException("Failed to access database " + getName() + " for it has been closed.",
                    393216);
        }
        return mainStore;
    }

    /**
     * The final false is passed straight to the catalog's findTables.
     */
    protected TableInfo[] findTables(String[] tableNames, String password) throws SQLException {
        return catalog.findTables(tableNames, password, false);
    }

    /**
     * Whatever throwErrorIfNUll is, a null result from the catalog ends in this method's own
     * exception, so callers never receive null.
     */
    protected final TableInfo findTable(String tableName, String password, boolean throwErrorIfNUll)
            throws SQLException {
        TableInfo result = catalog.findTable(tableName, password, throwErrorIfNUll);
        if (result == null) {
            throw SQLState.SQLException("Failed to find table " + tableName + " in database " + getName(),
                    212992);
        }
        return result;
    }

    /**
     * Loads the table definition. When it has long columns, it also attaches memo metadata to each
     * append-only or type-1118 column and records their positions in autoNumberFields.
     */
    protected final AccessDatabase loadTable(TableInfo info, FileOptions options) throws SQLException {
        AccessDatabase result = catalog.loadTable(info, mainStore, options.encoding);
        // The flag is cleared before the loop, so the metadata step runs once per loaded
        // definition.
        if (result.hasLongColumn) {
            result.hasLongColumn = false;
            IntList ordinals = new IntList();
            for (int i = 0; i < result.fields.length; ++i) {
                ColumnValue col = result.fields[i];
                if (col.appendOnly || col.getType() == 1118) {
                    loadMemoInfo(info, col, this, options);
                    ordinals.add(i);
                }
            }
            // Example: if fields 2 and 5 qualify, autoNumberFields becomes {2, 5}; fields with no
            // matching complex-column row stay in the list even though loadMemoInfo returns early
            // for them.
            result.autoNumberFields = ordinals.toArray();
        }
        return result;
    }

    /**
     * Checks each index definition before it is written. It rejects duplicate names and a second
     * primary key, then gathers the key columns and checks them against the data through an
     * internal SQL connection. It returns 0 when every check passes.
     */
    protected int createIndexes(boolean nullTolerant, QualifiedName name, AccessDatabase result,
            IndexDefinition[] index, FileOptions options) throws SQLException {
        for (int o = 0; o < index.length; o++) {
            IndexDefinition cde = index[o];

            //check the index name
            if (result.relations != null) {
                String indexName = cde.nameAs(options.encoding);
                if (result.relations.contains(indexName, options.encoding)) {
                    // With nullTolerant set, a duplicate name returns -1 at once, and the indexes
                    // after it in the array are not checked.
                    if (nullTolerant) {
                        return -1;
                    } else {
                        throw SQLState.SQLException("Failed to create index in "
                                + index[0].nameAs(options.encoding) + " because it exists.", 274193);
                    }
                }
            }

            //检查主键名称
            if (cde.dataType == 3 && result.relations != null) {//主键
                if (result.relations.hasPrimaryKey()) {
                    throw SQLState.SQLException("Failed to create the primary key index,because it have exists.",
                            274193);
                }
            }

            Object[] terms = index[o].compiledExpression instanceof Object[]
                    ? (Object[]) index[o].compiledExpression
                    : new Object[] { index[o].compiledExpression };
            Object ignored = null;
            Identifier[] fields = null;
            if (index[o].compiledExpression instanceof Identifier) {
                fields = new Identifier[] { (Identifier) index[o].compiledExpression };
            } else if (index[o].compiledExpression instanceof Identifier[]) {
                fields = (Identifier[]) index[o].compiledExpression;
            } else if (index[o].compiledExpression instanceof Object[]) {
                terms = (Object[]) index[o].compiledExpression;
                fields = new Identifier[terms.length];
                for (int i = 0; i < terms.length; ++i) {
                    fields[i] = (Identifier) terms[i];
                }
            } else {
                // For a BinaryOperation tree, identifiers are collected with a stack. Left is
                // pushed before right, so right is popped first. Example: A op B yields fields B,
                // A.
                ObjectList ids = new ObjectArrayList();
                ObjectStack pe = new ObjectStack();
                pe.push(index[o].compiledExpression);
                while (!pe.isEmpty()) {
                    Object token = pe.pop();
                    if (token instanceof Identifier) {
                        ids.add(token);
                    } else {
                        BinaryOperation infixExpr = (BinaryOperation) token;
                        if (infixExpr.left != null) {
                            pe.push(infixExpr.left);
                        }
                        if (infixExpr.right != null) {
                            pe.push(infixExpr.right);
                        }
                    }
                }
                fields = new Identifier[ids.size()];
                for (int i = 0; i < ids.size(); ++i) {
                    fields[i] = (Identifier) ids.get(i);
                }
            }

            /**
             * 判断重复数据
             */
            String str = "";
            String condStr = "";
            for (int k = 0; k < fields.length; k++) {
                Identifier field = fields[k];
                if (result.getField(field.getColumnName(), options.encoding) == null) {
                    throw SQLState.SQLException("Failed to create index in " + index[0].nameAs(options.encoding)
                            + " on unknown Column " + field.getColumnName(), 213249);
                }
                // Example: columns A and "B C" give str "or A is null or [B C] is null " and
                // condStr ",A,[B C]". substring(2) and substring(1) then drop the leading "or" and
                // the leading comma.
                str = str + "or " + bracketName(field.getColumnName()) + " is null ";
                condStr = condStr + "," + bracketName(field.getColumnName());
            }
            //检查数据
            Connection currentConn = openSystemConnection(options, true);
            Statement st = currentConn.createStatement();
            ResultSet rs = null;
            try {

                // dataType 3 is the primary key case, matching the primary key messages above. Any
                // row with a null in a key column stops the index.
                if (cde.dataType == 3) {
                    String sss = " select * from "
                            + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), name.getTable())
                            + " where " + str.substring(2);
                    rs = st.executeQuery(sss);
                    if (rs.next()) {
                        throw SQLState.SQLException(
                                "Failed to create the primary key index,because the NULL data exists in this table on the primary key column .",
                                139264);
                    }
                }

                // For dataType 2 and 3, any group of key values that occurs more than once stops
                // the index.
                if (cde.dataType == 3 || cde.dataType == 2) {
                    String sqlss = " select " + condStr.substring(1) + ",count(*)  from "
                            + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), name.getTable())
                            + " group by " + condStr.substring(1) + " having count(*)>1 ";
                    rs = st.executeQuery(sqlss);
                    if (rs.next()) {
                        throw SQLState.SQLException(
                                "Failed to create the unique or primary key index,because there have the repeat data exists in this table.",
                                139264);
                    }
                }

            } finally {
                closeQuietly(rs, st, currentConn);
            }
        }
        // Reaching here means every definition passed both the name checks and the data checks.
        return 0;
    }

    /**
     * Rebuilds the table definition with one extra index record per definition. It allocates and
     * writes an empty index page for each, appends a row pointing at that page, writes the
     * definition chain, rereads it and rebuilds the new indexes. Returns index.length.
     */
    protected int writeIndexes(boolean ifNotExists, QualifiedName name, AccessDatabase result, TableInfo ti,
            boolean unique, IndexDefinition[] index, FileOptions options) throws SQLException {
        // The definition is split into sections in file order: header, column records, field
        // definitions and names, index info, index properties, index names and the trailing
        // nullable-fields block. New entries are appended to each section and the sections are
        // joined again at the end.
        byte[] beginning = ArrayUtil.copyBytes(result.data, 0, AccessDatabase.getRecordHeaderSize(result));
        GrowableByteBuffer cols = new GrowableByteBuffer();
        GrowableByteBuffer locol = new GrowableByteBuffer();
        GrowableByteBuffer indexInfoBuf = new GrowableByteBuffer();
        GrowableByteBuffer propertyBuf = new GrowableByteBuffer();
        GrowableByteBuffer extBuf = new GrowableByteBuffer();
        int posK = AccessDatabase.getNullableFieldsSize(result);
        // recordCount serves as the end offset of the definition bytes, so the last posK bytes are
        // the trailing block copied unchanged.
        byte[] posKbuf = ArrayUtil.copyBytes(result.data, result.recordCount - posK, posK);

        // pos walks through result.data section by section; each helper returns the byte size of
        // the next section.
        int pos = beginning.length;
        int n = AccessDatabase.getRecordBytes(result);
        cols.write(result.data, pos, n);
        pos += n;

        n = AccessDatabase.getFieldDefBytes(result);
        locol.write(result.data, pos, n);
        pos += n;
        n = AccessDatabase.getFieldNamesLength(result, pos);
        locol.write(result.data, pos, n);
        pos += n;

        n = AccessDatabase.getIndexDefSize(result);
        indexInfoBuf.write(result.data, pos, n);
        pos += n;
        n = AccessDatabase.getIndexDefBytes(result);
        propertyBuf.write(result.data, pos, n);
        pos += n;
        n = AccessDatabase.getIndexNamesLength(result, pos);
        extBuf.write(result.data, pos, n);
        pos += n;

        // Shared across the loop, so each new index row can go onto the same data page as the
        // previous one.
        AccessDataPage next_ps = null;

        for (int i = 0; i < index.length; ++i) {
            IndexDefinition curIndrxDef = index[i];
            // The record is 39 bytes when isNonZero(format) is false: ten 3-byte column slots, a
            // 4-byte row pointer, a 4-byte page number and one flag byte. Otherwise it is 52
            // bytes: a 4-byte prefix, 4 zero bytes after the page number and 5 zero bytes after
            // the flag byte, giving 4+30+4+4+4+1+5.
            byte[] buf = new byte[AccessPage.isNonZero(catalog.format) ? 52 : 39];
            int bufPtr = 0;
            if (AccessPage.isNonZero(catalog.format)) {
                ByteUtil.writeUintLE(0x783, buf, 0, 4);
                bufPtr += 4;
            }

            Object[] terms = index[i].compiledExpression instanceof Object[]
                    ? (Object[]) index[i].compiledExpression
                    : new Object[] { index[i].compiledExpression };
            Object ignored = null;
            Identifier[] fields = null;
            if (index[i].compiledExpression instanceof Identifier) {
                fields = new Identifier[] { (Identifier) index[i].compiledExpression };
            } else if (index[i].compiledExpression instanceof Identifier[]) {
                fields = (Identifier[]) index[i].compiledExpression;
            } else if (index[i].compiledExpression instanceof Object[]) {
                terms = (Object[]) index[i].compiledExpression;
                fields = new Identifier[terms.length];
                for (int j = 0; j < terms.length; ++j) {
                    fields[j] = (Identifier) terms[j];
                }
            } else {
                ObjectList ids = new ObjectArrayList();
                ObjectStack pe = new ObjectStack();
                pe.push(index[i].compiledExpression);
                while (!pe.isEmpty()) {
                    Object token = pe.pop();
                    if (token instanceof Identifier) {
                        ids.add(token);
                    } else {
                        BinaryOperation infixExpr = (BinaryOperation) token;
                        if (infixExpr.left != null) {
                            pe.push(infixExpr.left);
                        }
                        if (infixExpr.right != null) {
                            pe.push(infixExpr.right);
                        }
                    }
                }
                fields = new Identifier[ids.size()];
                for (int j = 0; j < ids.size(); ++j) {
                    fields[j] = (Identifier) ids.get(j);
                }
            }

            // an index covers at most 10 columns
            if (fields.length > 10) {
                fields = (Identifier[]) ArrayUtil.copyArrayRange(fields, 0, 10, 10);
            }
            for (int j = 0; j < fields.length; ++j) {
                Identifier fld = fields[j];
                ColumnValue col = result.getField(fld.getColumnName(), options.encoding);
                if (col == null) {
                    throw SQLState.SQLException("Failed to create index in " + index[0].nameAs(options.encoding)
                            + " on Column " + fld.getColumnName(), 213249);
                }
                if (col.expression != null) {
                    throw SQLState.SQLException("Failed to create index in " + index[0].nameAs(options.encoding)
                            + " on Column " + fld.getColumnName() + " because it's a calculated field.", 393216);
                }
                // Binding the identifier to its column lets later steps see the resolved column.
                fld.setValue(col);
                // Each used slot holds the column's length field as 2 bytes, then one order byte.
                ByteUtil.writeUintLE(col.length, buf, bufPtr, 2);
                bufPtr += 2;
                // With no unique array the order byte is left at 0.
                if (index[i].unique == null) {
                    ++bufPtr;
                } else {
                    // The byte is 0 when the chosen flag is true and 1 otherwise. If unique has
                    // one entry per column, entry j is used; any other length makes entry 0 apply
                    // to every column.
                    ByteUtil.writeUintLE(index[i].unique[index[i].unique.length == fields.length ? j : 0] ? 0 : 1, buf,
                            bufPtr, 1);
                    ++bufPtr;
                }
            }
            // Unused slots get 0xFFFF written as a 3-byte little-endian value, bytes FF FF 00.
            // Example: a 2-column index fills slots 2 to 9 this way.
            for (int j = fields.length; j < 10; ++j) {
                ByteUtil.writeUintLE(0xFFFF, buf, bufPtr, 3);
                bufPtr += 3;
            }
            // An empty index page is written to a freshly allocated page before its pointer row is
            // stored, so the row never points at an unwritten page.
            byte[] ipage = IndexPage.buildPage(result, (byte) 4, 0, 0, 0, 0, (short) 0);
            int ipNo = catalog.allocatePage(getStore());
            getStore().writeAt(ipNo * catalog.pageSize, ipage);
            // The page number is wrapped into a row value, and that row's pointer is stored in the
            // index record.
            byte[] value = AccessDatabase.buildPageBytes(result, ipNo);
            // Every index in this call adds its row to the same page while it has room.
            next_ps = AccessDatabase.selectDataPage(value.length, next_ps, result, catalog, getStore());
            byte[] id = next_ps.appendRow(value, false, catalog, getStore());
            // The row pointer is stored as one flag byte followed by a 3-byte page id.
            int ix = AccessDatabase.readPageFlag(id);
            int iy = AccessDatabase.readPageId(id);
            byte[] ipv = new byte[4];
            ipv[0] = (byte) ix;
            ByteUtil.writeUintLE(iy, ipv, 1, 3);
            ArrayUtil.copyBytesInto(ipv, 0, buf, bufPtr, 4);
            bufPtr += 4;
            ByteUtil.writeUintLE(ipNo, buf, bufPtr, 4);
            bufPtr += 4;
            if (AccessPage.isNonZero(catalog.format)) {
                ByteUtil.writeUintLE(0, buf, bufPtr, 4);
                bufPtr += 4;
            }
            // dataType 2, 3 and 5 set the flag byte to 137; every other type sets 128.
            switch (index[i].dataType) {
                case 2:
                case 3:
                case 5:
                    ByteUtil.writeUintLE(137, buf, bufPtr, 1);
                    break;
                default:
                    ByteUtil.writeUintLE(128, buf, bufPtr, 1);
                    break;
            }
            // For the longer record, the 5 zero bytes after the flag fill bytes 47 to 51.
            if (AccessPage.isNonZero(catalog.format)) {
                ++bufPtr;
                ByteUtil.writeLong(0L, buf, bufPtr, 5);
            }
            indexInfoBuf.write(buf);
            // The next derived values depend only on dataType. Example: dataType 6 gives uns 2,
            // num4 1, num5 = position, num6 257 and num7 2. Any type not named in a switch keeps
            // the default (0, -1, 0, 1028, 0).
            int uns = 0;
            switch (index[i].dataType) {
                case 5:
                    uns = 1;
                    break;
                case 6:
                case 7:
                    uns = 2;
                    break;
            }
            int num4 = -1;
            switch (index[i].dataType) {
                case 5:
                case 7:
                    num4 = 2;
                    break;
                case 6:
                    num4 = 1;
                    break;
            }
            int num5 = 0;
            switch (index[i].dataType) {
                case 5:
                case 6:
                case 7:
                    num5 = index[i].position;
                    break;
            }
            int num6 = 1028;
            switch (index[i].dataType) {
                case 5:
                case 6:
                case 7:
                    num6 = 257;
                    break;
            }
            int num7 = 0;
            switch (index[i].dataType) {
                case 3:
                    num7 = 1;
                    break;
                case 5:
                case 6:
                    num7 = 2;
                    break;
            }
            // Property record field widths are 4,4,4,1,4,4,2,1,4, which is 28 bytes. The new index
            // is numbered after the existing ones; for example, with 2 existing, the second new
            // index (i = 1) gets 3 in both numbering fields.
            int[][] bufInfo = { { 4, ByteUtil.readUintLE(result.data, 12, 4) },
                    { 4, result.rowPageTotal + i },
                    { 4, result.indexDefCount + i },
                    { 1, uns },
                    { 4, num4 },
                    { 4, num5 },
                    { 2, num6 },
                    { 1, num7 },
                    { 4, 0 } };
            // For format zero the first and last widths become 0, and buildRecord omits them,
            // leaving a 20-byte record.
            if (AccessPage.isZero(catalog.format)) {
                bufInfo[0][0] = 0;
                bufInfo[8][0] = 0;
            }
            propertyBuf.write(buildRecord(bufInfo));
            Object psValue = null;
            // Format zero stores the name in options.encoding with a 1-byte length. Other formats
            // use AccessPage.encodeString with a 2-byte length. Both are cut to 128 bytes first.
            if (AccessPage.isZero(catalog.format)) {
                byte[] nameBuf = EncodingUtils.encode(index[i].nameAs(options.encoding), options.encoding);
                if (nameBuf.length > 128) {
                    nameBuf = ArrayUtil.copyBytes(nameBuf, 0, 128);
                }
                extBuf.writeByte((byte) nameBuf.length);
                extBuf.write(nameBuf);
            } else {
                byte[] nameBuf = AccessPage.encodeString(index[i].nameAs(options.encoding));
                if (nameBuf.length > 128) {
                    nameBuf = ArrayUtil.copyBytes(nameBuf, 0, 128);
                }
                extBuf.writeShort((short) nameBuf.length);
                extBuf.write(nameBuf);
            }
            // Each index also adds an empty column-section entry of 8 or 12 bytes; dropIndexes
            // later copies entries of this size per index.
            cols.write(new byte[AccessPage.isZero(result.format) ? 8 : 12]);
        }
        // The sections are joined in their original order. Two zero ints follow the trailing
        // block, as in the other definition rewrites in this class.
        GrowableByteBuffer buf = new GrowableByteBuffer();
        buf.write(beginning);
        buf.append(cols);
        buf.append(locol);
        buf.append(indexInfoBuf);
        buf.append(propertyBuf);
        buf.append(extBuf);
        buf.write(posKbuf);
        buf.writeInt(0);
        buf.writeInt(0);
        // The two index counts sit at offset 27 and 31 for format zero, or 47 and 51 otherwise.
        // Both are raised by the number of new definitions.
        int k = (AccessPage.isZero(result.format)) ? 27 : 47;
        buf.putIntLE(k, result.rowPageTotal + index.length);
        buf.putIntLE(k + 4, result.indexDefCount + index.length);
        AccessDatabase.writeValueChain(result, result.pageNumber, buf.toByteArray(), catalog, getStore(),
                options.encoding);
        // After writeDefinition, the buffer is cut back to exactly one page, and the table's own
        // page is read back into it, for setup to parse the new definition.
        if (result.data.length > result.pageSize) {
            result.data = new byte[result.pageSize];
        }
        // Only the first page is reread; setup then parses the new definition from it.
        mainStore.readRangeAt(result.pageNumber * result.pageSize, result.data, 0, result.pageSize);
        result.setup(catalog, ti, mainStore, options.encoding);
        for (int oo = 0; oo < index.length; oo++) {
            // New indexes are the last entries in statements. Example: 5 statements after adding 2
            // rebuild positions 4 and 3.
            int ondx = result.relations.statements.length - oo - 1;
            result.relations.rebuild(ondx, result, mainStore, options.encoding);
        }

        // The DateUpdate change is best effort: any failure is printed to standard error and the
        // call still returns the count.
        AccessDatabaseMetaData mds = null;
        try {
            mds = openSystemConnection(options, true);
            Statement sttmt = mds.createStatement();
            String sql = "update " + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects")
                    + " set DateUpdate=Date() where Id=" + ti.kind;
            sttmt.executeUpdate(sql);
            sttmt.close();
            mds.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                if (mds != null) {
                    mds.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }

        return index.length;
    }

    /**
     * Removes the indexes named in extBuf, matching names case-insensitively, then rewrites the
     * definition with only the remaining ones renumbered from 0. Returns the number removed. A
     * null extBuf leaves every index unmarked, so all of them are removed.
     */
    protected int dropIndexes(boolean ifExists, QualifiedName name, ObjectList extBuf, FileOptions options)
            throws SQLException {
        TableInfo ti = findTable(name.getTable(), options.encoding, false);
        if (ti == null) {
            throw SQLState.SQLException(
                    "Failed to drop index in " + name.getTable() + " because it doesn't exists.", 212992);
        }
        AccessDatabase result = loadTable(ti, options);
        int kept = 0;
        // stay[i] marks an index to keep and num[i] gives its new position among the kept ones.
        int indexTotal = result.relations == null ? 0 : result.relations.statements.length;
        boolean stay[] = new boolean[indexTotal];
        int[] num = new int[indexTotal];
        if (extBuf != null) {
            if (result.relations == null) {
                if (!ifExists) {
                    throw SQLState.SQLException("Failed to drop index in " + name.getTable()
                            + " because it doesn't have index.", 213252);
                }
            } else {
                // With ifExists false, every requested name must exist before anything changes;
                // with ifExists true, unknown names are ignored.
                if (!ifExists) {
                    for (int i = 0; i < extBuf.size(); ++i) {
                        String name2 = (String) extBuf.get(i);
                        int index2;
                        for (index2 = 0; index2 < result.relations.statements.length; ++index2) {
                            if (result.relations.statements[index2].nameAs(options.encoding).equalsIgnoreCase(name2)) {
                                break;
                            }
                        }
                        if (index2 == result.relations.statements.length) {
                            throw SQLState.SQLException("Failed to drop index " + name2 + " in " + name.getTable()
                                    + " because it doesn't exists.", 213252);
                        }
                    }
                }
                // keep every index whose name is not in the drop list
                for (int i = 0; i < result.relations.statements.length; ++i) {
                    String name2 = result.relations.statements[i].nameAs(options.encoding);
                    int index3;
                    for (index3 = 0; index3 < extBuf.size(); ++index3) {
                        if (name2.equalsIgnoreCase((String) extBuf.get(index3))) {
                            break;
                        }
                    }
                    // Example: indexes P, X, Y with X dropped give stay = {true, false, true} and
                    // num = {0, 0, 1}.
                    if (index3 == extBuf.size()) {
                        stay[i] = true;
                        num[i] = kept;
                        kept++;
                    }
                }
            }
        }
        // Nothing is rewritten when the table has no indexes or no name matched.
        if (result.relations == null || kept == result.relations.statements.length) {
            return 0;
        }
        byte[] beginning = ArrayUtil.copyBytes(result.data, 0, AccessDatabase.getRecordHeaderSize(result));
        GrowableByteBuffer cols = new GrowableByteBuffer();
        GrowableByteBuffer locol = new GrowableByteBuffer();
        GrowableByteBuffer indexInfoBuf = new GrowableByteBuffer();
        GrowableByteBuffer propertyBuf = new GrowableByteBuffer();
        GrowableByteBuffer extBuf2 = new GrowableByteBuffer();
        int posK = AccessDatabase.getNullableFieldsSize(result);
        byte[] posKbuf = ArrayUtil.copyBytes(result.data, result.recordCount - posK, posK);
        int pos = beginning.length;
        int n = AccessDatabase.getRecordBytes(result);
        // Column-section entries are 8 or 12 bytes each, the size writeIndexes adds per index, so
        // entry i starts at pos + i * col_le.
        int col_le = AccessPage.isZero(result.format) ? 8 : 12;
        for (int i = 0; result.relations != null && i < result.relations.statements.length; ++i) {
            if (stay[i]) {
                cols.write(result.data, pos + i * col_le, col_le);
            }
        }
        pos += n;
        n = AccessDatabase.getFieldDefBytes(result);
        locol.write(result.data, pos, n);
        pos += n;
        n = AccessDatabase.getFieldNamesLength(result, pos);
        locol.write(result.data, pos, n);
        pos += n;
        n = AccessDatabase.getIndexDefSize(result);
        // Index info records are 0x27 or 0x34 bytes, the 39 and 52 byte sizes writeIndexes builds.
        int info_le = AccessPage.isZero(result.format) ? 0x27 : 0x34;
        for (int i = 0; result.relations != null && i < result.relations.statements.length; ++i) {
            if (stay[i]) {
                indexInfoBuf.write(result.data, pos + i * info_le, info_le);
            }
        }
        pos += n;
        n = AccessDatabase.getIndexDefBytes(result);
        // Property records are not copied but rebuilt with the new position in both numbering
        // fields, so they stay in step after gaps close.
        for (int i = 0; result.relations != null && i < result.relations.statements.length; ++i) {
            if (stay[i]) {
                AccessStatement index = result.relations.statements[i];
                int num6 = 1028;
                // The eighth field is 1 only for indexes whose type is 3, matching the num7 value
                // writeIndexes gives dataType 3. The other derived values are reset to their
                // defaults.
                int[][] bufInfo = { { 4, ByteUtil.readUintLE(result.data, 12, 4) },
                        { 4, num[i] },
                        { 4, num[i] },
                        { 1, 0 },
                        { 4, -1 },
                        { 4, 0 },
                        { 2, num6 },
                        { 1, (index.type == 3) ? 1 : 0 },
                        { 4, 0 } };
                if (AccessPage.isZero(catalog.format)) {
                    bufInfo[0][0] = 0;
                    bufInfo[8][0] = 0;
                }
                byte[] buf = buildRecord(bufInfo);
                propertyBuf.write(buf);
            }
        }
        pos += n;
        n = AccessDatabase.getIndexNamesLength(result, pos);
        for (int i = 0; result.relations != null && i < result.relations.statements.length; ++i) {
            if (stay[i]) {
                AccessStatement index = result.relations.statements[i];
                Object psValue = null;
                // Names are re-encoded the same way writeIndexes encodes them, but without the
                // 128-byte cut.
                if (AccessPage.isZero(catalog.format)) {
                    byte[] nameBuf = EncodingUtils.encode(index.nameAs(options.encoding), options.encoding);
                    extBuf2.writeByte((byte) nameBuf.length);
                    extBuf2.write(nameBuf);
                } else {
                    byte[] nameBuf = AccessPage.encodeString(index.nameAs(options.encoding));
                    extBuf2.writeShort((short) nameBuf.length);
                    extBuf2.write(nameBuf);
                }
            }
        }
        pos += n;
        GrowableByteBuffer buf = new GrowableByteBuffer();
        buf.write(beginning);
        buf.append(cols);
        buf.append(locol);
        buf.append(indexInfoBuf);
        buf.append(propertyBuf);
        buf.append(extBuf2);
        buf.write(posKbuf);
        buf.writeInt(0);
        buf.writeInt(0);
        int k = AccessPage.isZero(result.format) ? 27 : 47;
        // Both counts become the number kept, at the same offsets writeIndexes patches.
        buf.putIntLE(k, kept);
        buf.putIntLE(k + 4, kept);
        AccessDatabase.writeValueChain(result, result.pageNumber, buf.toByteArray(), catalog, getStore(),
                options.encoding);
        if (result.data.length > result.pageSize) {
            result.data = new byte[result.pageSize];
        }
        mainStore.readRangeAt(result.pageNumber * result.pageSize, result.data, 0, result.pageSize);
        result.setup(catalog, ti, mainStore, options.encoding);
        AccessDatabaseMetaData mds = null;
        try {
            mds = openSystemConnection(options, true);
            Statement sttmt = mds.createStatement();
            String sql = "update " + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects")
                    + " set DateUpdate=Date() where Id=" + ti.kind;
            sttmt.executeUpdate(sql);
            sttmt.close();
            mds.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                if (mds != null) {
                    mds.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }

        // Example: 5 indexes with 2 named gives kept 3 and returns 2.
        return stay.length - kept;
    }

    /**
     * Empties and rebuilds either all of the table's indexes or the ones named in whereExpr. It
     * returns how many were rebuilt, or 0 when the table has no indexes and no names were given.
     */
    protected int reindex(AccessTable result, String name, ObjectList whereExpr, int offset, int param2,
            FileOptions options) throws SQLException {
        ConditionEvaluator rindex = result.tableDef.relations;
        if (rindex == null) {
            if (whereExpr == null) {
                return 0;
            } else {
                throw SQLState.SQLException(
                        "Failed to reindex " + name + " because it hasn't any index expressions.", 393216);
            }
        } else {
            int[] idxs = null;
            if (whereExpr == null) {
                idxs = new int[rindex.statements.length];
                for (int i = 0; i < idxs.length; ++i) {
                    idxs[i] = i;
                }
            } else {
                idxs = new int[whereExpr.size()];
                int j;
                // Each name must match an index name ignoring case; the first match is used and a
                // missing one throws.
                for (int i = 0; i < whereExpr.size(); ++i) {
                    for (j = 0; j < rindex.statements.length; ++j) {
                        if (rindex.statements[j].nameAs(options.encoding).equalsIgnoreCase((String) whereExpr.get(i))) {
                            idxs[i] = j;
                            break;
                        }
                    }
                    if (j >= rindex.statements.length) {
                        throw SQLState.SQLException("Failed to reindex " + whereExpr.get(i)
                                + " because it isn't an index name of " + name + ".", 393216);
                    }
                }
            }
            // The change at offset is made before the pages are rewritten and undone after the
            // loop; an exception inside the loop skips the second call.
            result.changeLevel(1, offset);
            result.isPageLocked(1);
            // The same empty page image is reused for every index; only its first flag.length
            // bytes overwrite each page.
            byte[] flag = IndexPage.buildPage(result.tableDef, (byte) 4, 0, 0, 0, 0, (short) 0);
            for (int i = 0; i < idxs.length; ++i) {
                AccessStatement indexDef = rindex.statements[idxs[i]];
                // An empty key with one slot per indexed column is inserted before the page is
                // reset.
                RowPointer emptyKey = new RowPointer(indexDef.columnIndexes.length);
                rindex.indexPages[idxs[i]].insertKey(emptyKey, indexDef, result.tableDef, getStore());
                // Header bytes are overwritten, the page is written and its header reparsed before
                // rebuild runs, so rebuild starts from an empty page.
                System.arraycopy(flag, 0, rindex.indexPages[idxs[i]].data, 0, flag.length);
                rindex.indexPages[idxs[i]].writePage(getStore());
                rindex.indexPages[idxs[i]].parseHeader();
                rindex.rebuild(idxs[i], result.tableDef, getStore(), options.encoding);
            }
            result.changeLevel(offset, 1);
            return idxs.length;
        }
    }

    /**
     * Writes each value little-endian in its width and skips zero-width entries. Example: {{4, 7},
     * {0, 9}, {1, 2}} gives the 5 bytes 07 00 00 00 02.
     */
    protected static byte[] buildRecord(int[][] ss) {
        int len = 0;
        for (int i = 0; i < ss.length; ++i) {
            len += ss[i][0];
        }
        byte[] buf = new byte[len];
        int ptr = 0;
        for (int i = 0; i < ss.length; ++i) {
            if (ss[i][0] != 0) {
                ByteUtil.writeUintLE(ss[i][1], buf, ptr, ss[i][0]);
                ptr += ss[i][0];
            }
        }
        return buf;
    }

    /**
     * Builds one column record: 18 bytes when isZero(version) is true and 25 otherwise. These are
     * the sizes alterTable steps by when it filters column records.
     */
    private byte[] buildColumnRecord(int version, int colCount, ColumnValue col) {
        int[][] bufInfo = null;
        // Types 2 and 3 store their precision and scale; other types store 4 and 8. The flag byte
        // is 2, plus 1 when the autoIncrement field is set, plus 4 when isAutoIncrement() is true.
        if (AccessPage.isZero(version)) {
            bufInfo = new int[][] { { 1, col.numericType },
                    { 2, col.length },
                    { 2, col.pageSize },
                    { 2, col.index },
                    { 2, 0 },
                    { 1, (col.getType() == 2 || col.getType() == 3) ? col.getPrecision() : 4 },
                    { 1, (col.getType() == 2 || col.getType() == 3) ? col.getScale() : 8 },
                    { 2, 0xA803 },
                    { 1, ((col.autoIncrement) ? 3 : 2) + ((col.isAutoIncrement()) ? 4 : 0) },
                    { 2, col.offset },
                    { 2, col.getLength() } };
        } else {
            // The longer layout adds colCount as 4 bytes after the first byte, a wasNull byte, and
            // 4 more zero bytes.
            bufInfo = new int[][] { { 1, col.numericType },
                    { 4, colCount },
                    { 2, col.length },
                    { 2, col.pageSize },
                    { 2, col.index },
                    { 1, (col.getType() == 2 || col.getType() == 3) ? col.getPrecision() : 4 },
                    { 1, (col.getType() == 2 || col.getType() == 3) ? col.getScale() : 8 },
                    { 2, 0 },
                    { 1, ((col.autoIncrement) ? 3 : 2) + ((col.isAutoIncrement()) ? 4 : 0) },
                    { 1, (col.wasNull) ? 1 : 0 },
                    { 4, 0 },
                    { 2, col.offset },
                    { 2, col.getLength() } };
        }
        return buildRecord(bufInfo);
    }

    /**
     * Deletes the table's MSysObjects row through SQL after the name and system-flag checks, then
     * reloads the catalog. Returns the number of deleted rows, or 0 when ifExists is set and no
     * table matched.
     */
    protected int dropTable(boolean ifExists, QualifiedName name, int mode, FileOptions options)
            throws SQLException {
        AccessDatabaseMetaData mds = null;
        try {
            mds = openSystemConnection(options, true);
            // Type "1" is the same Type value createTable writes for new tables.
            int row = catalog.getObjects(mainStore, options.encoding).find("name", name.getTable(), "type", "1");
            if (row < 0) {
                if (ifExists) {
                    return 0;
                }
                throw SQLState.SQLException("Failed to drop table " + name + " because it doesn't exists.",
                        212992);
            }
            int flag = catalog.getObjects(mainStore, options.encoding).getInt(row, "flags");
            // Any of the bits 0x80000000 or 0x00000002 in flags marks a table that cannot be
            // dropped.
            if ((flag & 0x80000002) != 0) {
                throw SQLState.SQLException(
                        "Failed to drop table " + name + " because it is a system table.", 270338);
            }

            Object lastReader = AccessTable.findOpen(mode, dbFile, name.getTable(), 1, options);
            // An open reader of the table is found first and setRange(1, -1) is called on it
            // before the row is deleted.
            if (lastReader instanceof AccessTable) {
                ((AccessTable) lastReader).setRange(1, -1);
                lastReader = null;
            }

            Statement sttmt = mds.createStatement();
            String sql = "delete from "
                    + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects")
                    + " where Id=" + catalog.getObjects(mainStore, options.encoding).getInt(row, "id");
            int id = sttmt.executeUpdate(sql);
            sttmt.close();
            // The catalog is reloaded only when a row was actually deleted.
            if (id > 0) {
                catalog.refresh(getStore(), options.encoding);
            }
            return id;

        } finally {
            try {
                if (mds != null) {
                    mds.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }
    }

    /**
     * Builds a new table definition from column specs, writes it as a new chain, and registers it
     * in MSysObjects and MSysACEs through SQL. It then applies constraints and foreign keys and
     * returns 1, or 0 when ifNotExists is set and the name exists.
     */
    protected int createTable(boolean ifNotExists, QualifiedName name, ObjectList cols, ObjectList[] cons,
            FileOptions options) throws SQLException {

        AccessDatabaseMetaData mds = null;
        PreparedStatement sttmt = null;
        ResultSet rs = null;
        try {
            mds = openSystemConnection(options, true);
            if (catalog.getObjects(mainStore, options.encoding).find("name", name.getTable(),
                    "ParentId", catalog.tablesParentId + "") >= 0) {
                if (ifNotExists) {
                    return 0;
                }
                throw SQLState.SQLException("Failed to create table " + name
                        + " because it exists.", 786710);
            }
            GrowableByteBuffer buf4 = new GrowableByteBuffer(catalog.pageSize);
            int md1f = 0;
            int md2f = 0;
            int md1o = 0;
            // Given ColumnValue objects are copied; ColumnDefinition specs are converted by
            // applyColumnSpec.
            ColumnValue[] newCols = new ColumnValue[cols.size()];
            for (int i = 0; i < cols.size(); ++i) {
                Object cc = cols.get(i);
                if (cc instanceof ColumnValue) {
                    newCols[i] = new ColumnValue((ColumnValue) cc);
                } else {
                    newCols[i] = new ColumnValue();
                    RowCursor.applyColumnSpec(catalog.format, newCols[i], (ColumnDefinition) cc,
                            options.encoding);
                }
                // length holds the zero-based column number and index the one-based position.
                newCols[i].length = i;
                newCols[i].index = i + 1;
                // Columns with the autoIncrement field set get consecutive offsets summed from
                // getLength; the others get consecutive pageSize numbers. Example: A(4 bytes,
                // set), B(not set), C(8 bytes, set) gives A offset 0, C offset 4, B pageSize 0,
                // and md1f 2.
                if (newCols[i].autoIncrement) {
                    newCols[i].offset = md1o;
                    md1o += newCols[i].getLength();
                } else {
                    newCols[i].pageSize = md2f++;
                }
                if (newCols[i].autoIncrement) {
                    md1f++;
                }
            }
            // The header template is sized from the column count and the md1f count.
            byte[] mh = AccessDatabase.buildOffsetTemplate(catalog, newCols.length, md1f, 0);
            GrowableByteBuffer cpBuf = new GrowableByteBuffer();
            for (int i = 0; i < newCols.length; ++i) {
                cpBuf.write(buildColumnRecord(catalog.format, 1625, newCols[i]));
            }

            // Names follow the column records in the same column order, each with a 1-byte or
            // 2-byte length prefix as in writeIndexes.
            for (int i = 0; i < newCols.length; ++i) {
                String varName = newCols[i].getString();
                Object varBuf = null;
                if (AccessPage.isZero(catalog.format)) {
                    varBuf = EncodingUtils.encode(varName, options.encoding);
                    cpBuf.writeByte((byte) ((byte[]) varBuf).length);
                    cpBuf.write((byte[]) varBuf);
                } else {
                    varBuf = AccessPage.encodeString(varName);
                    cpBuf.writeShort((short) ((byte[]) varBuf).length);
                    cpBuf.write((byte[]) varBuf);
                }
            }

            // The returned value is not used; checkOpen inside the call throws if the connection
            // is closed.
            isPageLocked(3);

            // Two zero rows of 133 or 69 bytes are stored, and their pointers are later patched
            // into the definition.
            byte[] datap = new byte[(AccessPage.isZero(catalog.format)) ? 133 : 69];
            AccessDataPage mp1 = AccessDatabase.selectDataPage(datap.length, null, null,
                    catalog, getStore());
            byte[] qqq = mp1.appendRow(datap, false, catalog, getStore());
            // Passing mp1 lets selectDataPage place the second row on the same page when it fits.
            AccessDataPage mp2 = AccessDatabase.selectDataPage(datap.length, mp1, null, catalog, getStore());
            byte[] ddd = mp2.appendRow(datap, false, catalog, getStore());
            // Memo chains for the columns are written with mp2 as their starting page, before the
            // -1 short closes the column data.
            AccessDatabase.writeMemoChains(cpBuf, mp2, catalog, newCols, getStore(), options);
            cpBuf.writeShort(-1);
            buf4.write(mh);
            buf4.append(cpBuf);
            buf4.writeInt(0);
            buf4.writeInt(0);
            byte[] buf4Data = buf4.toByteArray();
            int pid2 = 0;
            byte[] pidb = new byte[4];
            // Each pointer is one flag byte and a 3-byte id. The first goes at offset 35 and the
            // second at 39 for format zero, or 55 and 59 otherwise.
            ByteUtil.writeUintLE(AccessDatabase.readPageFlag(qqq), pidb, 0, 1);
            ByteUtil.writeUintLE(AccessDatabase.readPageId(qqq), pidb, 1, 3);

            ArrayUtil.copyBytesInto(pidb, buf4Data,
                    (AccessPage.isZero(catalog.format)) ? 35 : 55);
            ByteUtil.writeUintLE(AccessDatabase.readPageFlag(ddd), pidb, 0, 1);
            ByteUtil.writeUintLE(AccessDatabase.readPageId(ddd), pidb, 1, 3);
            ArrayUtil.copyBytesInto(pidb, buf4Data,
                    (AccessPage.isZero(catalog.format)) ? 39 : 59);

            // The value returned for the new chain becomes the table's Id in MSysObjects and the
            // ObjectId of its ACE rows.
            pid2 = AccessDatabase.writeValueChain(null, -1, buf4Data, catalog,
                    getStore(), options.encoding);

            // Id, parent and type are spliced into the SQL text, while the name, Owner bytes and
            // LvProp go in as parameters.
            sttmt = mds
                    .prepareStatement("insert into "
                            + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(),
                                    "MSysObjects")
                            + "(Id,ParentId,Type,DateCreate,DateUpdate,Flags,Name,Owner,LvProp) "
                            + "values (" + pid2 + "," + catalog.tablesParentId + ","
                            + 1 + ",date(),date()," + "0" + ",?,?,?)");
            sttmt.setString(1, name.getTable());
            sttmt.setBytes(2, new byte[] { -7, 0x47 });
            sttmt.setBytes(3, catalog.buildLvProp(newCols, options.encoding));
            sttmt.executeUpdate();

            // Copies each ACE row of the tables container (ObjectId = tablesParentId) to the new
            // table, with ACM 1048575 and FINHERITABLE false.
            sttmt.executeUpdate("insert into "
                    + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysACEs")
                    + "(ObjectId,SID,ACM,FINHERITABLE)"
                    + " SELECT "
                    + pid2
                    + ",SID,1048575,FALSE "
                    + " FROM "
                    + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysACEs")
                    + " WHERE  OBJECTID= " + catalog.tablesParentId);

            // The catalog is reloaded before constraints run, because the constraint and
            // foreign-key steps look the new table up by name.
            catalog.refresh(getStore(), options.encoding);

            String sql = TableConstraint.toSql(name, cons);
            if (sql != null) {
                sttmt.executeUpdate(sql);
            }

            // consDef[3] holds the foreign keys; addForeignKeys returns at once when it is null.
            addForeignKeys(name, cons, mds, options);

            return 1;
        } finally {
            closeQuietly(rs, sttmt, mds);
        }
    }

    /**
     * Returns numbers for _temp_ names. The first call seeds from the clock masked to 31 bits and
     * adds one. A value that reaches Integer.MAX_VALUE drops by Integer.MAX_VALUE before the
     * increment, so it restarts at 1.
     */
    private static long nextTempId() {
        synchronized (counterLock) {
            if (tempCounter == 0) {
                tempCounter = CalendarFactory.currentTime() & 0x7FFFFFFFL;
            }
            if (tempCounter >= Integer.MAX_VALUE) {
                tempCounter -= Integer.MAX_VALUE;
            }
            ++tempCounter;
        }
        return tempCounter;
    }

    /**
     * For each foreign key in consDef[3], checks the column pairs and picks a free relationship
     * name. When referenceAction is non-zero it writes one index on each side. It then inserts one
     * MSysRelationships row per column pair and the MSysObjects and ACE rows for the relationship.
     */
    private void addForeignKeys(QualifiedName name, ObjectList[] consDef,
            AccessDatabaseMetaData mds, FileOptions options) throws SQLException {
        if ((consDef == null) || (consDef[3] == null)) {
            return;
        }

        // The table is found and loaded again on every pass, because writeIndexes in the previous
        // pass rewrote its definition.
        for (int i = 0; i < consDef[3].size(); i++) {
            TableInfo ti = findTable(name.getTable(), options.encoding, false);
            if (ti == null) {
                throw SQLState.SQLException("Failed to create foreign key constraint because table "
                        + name.getTable() + " doesn't exists.", 212992);
            }
            AccessDatabase result = loadTable(ti, options);

            TableConstraint fkDef = (TableConstraint) consDef[3].get(i);
            TableInfo ti2 = findTable(fkDef.referencedTable, options.encoding, true);
            // The referenced table is loaded without the memo step that loadTable adds.
            AccessDatabase result2 = catalog.loadTable(ti2, mainStore, options.encoding);

            Identifier[] fp1 = new Identifier[fkDef.columns.size()];//本表
            Identifier[] fp2 = new Identifier[fp1.length];//外部表
            int fp1type = 1;

            for (int j = 0; j < fkDef.columns.size(); j++) {

                String s = (String) fkDef.columns.get(j);
                ColumnValue column = result.getField(s, options.encoding);
                if (column == null) {
                    throw SQLState.SQLException("Failed to create foreign key constraint because column " + s
                            + " doesn't exists.", 213249);
                }
                fp1[j] = new Identifier(s.toUpperCase());

                s = (String) fkDef.referencedColumns.get(j);
                ColumnValue column2 = result2.getField(s, options.encoding);
                if (column2 == null) {
                    throw SQLState.SQLException("Failed to create foreign key constraint because column " + s
                            + " doesn't exists.", 213249);
                }
                fp2[j] = new Identifier(s.toUpperCase());
                // Paired columns must report the same getType value.
                if (column.getType() != column2.getType()) {
                    throw SQLState.SQLException("Failed to create foreign key constraint because column "
                            + column.getString() + " and column " + column2.getString() + " has different type.",
                            139264);

                }
                // Reassigned on every pass, so only the last column pair decides fp1type.
                fp1type = (column.isUnique() || column.isPrimaryKey()) ? 1 : 0;
            }

            String fkName = fkDef.name;

            //检查外键名称 限制条件

            PreparedStatement sttmt = null;

            // Parameters are: 1 ccolumn, 2 grbit, 3 icolumn, 4 szColumn, 5 szObject, 6
            // szReferencedColumn, 7 szReferencedObject, 8 szRelationship.
            sttmt = mds
                    .prepareStatement("insert into "
                            + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysRelationships")
                            + " (ccolumn,grbit,icolumn,szColumn,szObject,szReferencedColumn,szReferencedObject,szRelationship) values(?,?,?,?,?,?,?,?);");

            ResultSet rs;
            // pick a temporary name while the constraint name is already taken
            while (true) {
                rs = sttmt.executeQuery("select 1 " +
                        " from " +
                        AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects")
                        + " where ParentId=" + catalog.relationshipsParentId + " and upper(Name)=upper('"
                        + EncodingUtils.replaceAll(fkName, "'", "''") + "');");
                try {
                    if (!rs.next()) {
                        break;
                    } else {
                        // Each clash draws a new number from nextTempId, and the loop checks again
                        // until no MSysObjects row under relationshipsParentId has that name,
                        // compared with upper().
                        fkName = "_temp_" + nextTempId();
                    }
                } finally {
                    rs.close();
                }
            }

            if (fkDef.referenceAction != 0) {
                //索引
                IndexDefinition cde = new IndexDefinition();

                cde.compiledExpression = fp1;//列
                cde.setName(fkName);
                // The index on this table gets dataType 7 when fp1type is set, otherwise 6, with
                // position pointing at the referenced table's first page.
                cde.dataType = fp1type != 0 ? 7 : 6;
                cde.position = result2.pageNumber;
                writeIndexes(false, name, result, ti, true, new IndexDefinition[] { cde }, options);
                QualifiedName name2 = new QualifiedName(name.getCatalog(), name.getSchema(), fkDef.referencedTable, null);

                cde = new IndexDefinition();

                cde.compiledExpression = fp2;//列
                // The referenced side's index is named ".r" plus this table's rowPageTotal and
                // gets dataType 5, with position pointing back at this table's page.
                cde.setName(".r" + result.rowPageTotal);
                cde.dataType = 5;
                cde.position = result.pageNumber;

                writeIndexes(false, name2, result2, ti2, false, new IndexDefinition[] { cde }, options);

                // Both loaded definitions are marked closed once their indexes are written.
                result.closed = true;
                result2.closed = true;
            }

            sttmt.setString(5, name.getTable());
            sttmt.setString(7, fkDef.referencedTable);
            sttmt.setString(8, fkName);

            // Bit 1 follows fp1type. When referenceAction is non-zero, bit 0x100 follows its bit 1
            // and bit 0x1000 its bit 2. readForeignKeysFrom and readForeignKeysTo read bits 256
            // and 4096 back into slots 9 and 10.
            int grbit = 0;
            if (fkDef.referenceAction != 0) {
                if (fp1type != 0)
                    grbit |= 1;

                if ((fkDef.referenceAction & 1) != 0) {
                    grbit |= 0x100;
                }
                if ((fkDef.referenceAction & 2) != 0) {
                    grbit |= 0x1000;
                }

            } else {
                if (fp1type != 0)
                    grbit |= 1;
            }

            // ccolumn carries the constraint's 1-based position in consDef[3], and icolumn the
            // 0-based pair index.
            for (int j = 0; j < fkDef.columns.size(); j++) {
                sttmt.setInt(1, i + 1);
                sttmt.setInt(2, grbit);
                sttmt.setInt(3, j);
                sttmt.setString(4, (String) fkDef.columns.get(j));
                sttmt.setString(6, (String) fkDef.referencedColumns.get(j));
                sttmt.executeUpdate();
            }

            // The relationship cache is cleared before the catalog refresh, so later reads see the
            // new rows.
            catalog.clearRelationshipCache();

            // relationship objects take negative ids: one below the current maximum
            int id = -2147483640;
            rs = sttmt.executeQuery("select count(1),max(id) from " +
                    AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects") + " where id<0");
            // With at least one negative id, the new id is the largest one plus 1. Example: a
            // maximum of -2147483630 gives -2147483629. Otherwise -2147483640 is kept.
            if (rs.next()) {
                if (rs.getInt(1) >= 1) {
                    id = rs.getInt(2) + 1;
                }
            }
            rs.close();

            sttmt.executeUpdate("insert into "
                    + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects")
                    + "(Id,ParentId,Type,DateCreate,DateUpdate,Flags,Name) "
                    + "values (" + id + "," + catalog.relationshipsParentId + "," + 8
                    + ",date(),date()" + ",0,'"
                    + EncodingUtils.replaceAll(fkName, "'", "''") + "')");

            // Only ACE rows of the relationships container whose ACM is one of the three listed
            // values are copied.
            sttmt.executeUpdate("insert into "
                    + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysAces")
                    + "(ObjectId,SID,ACM,FINHERITABLE)"
                    + " SELECT "
                    + id
                    + ",SID,1048575,FALSE "
                    + " FROM "
                    + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysACEs")
                    + " WHERE  OBJECTID= " + catalog.relationshipsParentId
                    + " and ACM in (983294,1048575,1048319)");

            catalog.refresh(getStore(), options.encoding);

            sttmt.close();
        }
    }

    /**
     * Applies the changes found in config, in order: column renames (122), added columns (120),
     * dropped columns (78), dropped indexes (140), constraints (194), modified columns (124),
     * foreign keys, and finally a table rename (83). Returns 1, the rename's row count, or
     * dropTable's result when every column is dropped.
     */
    protected int alterTable(QualifiedName name, IntHashtable config, int mode,
            FileOptions options) throws SQLException {
        AccessDatabaseMetaData mds = null;

        Database rs1 = null;
        try {
            mds = openSystemConnection(options, true);
            //判断语句
            rs1 = mds.openUpdatableTable(119, name, 1, 0, false);
            // Only an AccessResultSet passes this check; any other kind ends the call before
            // anything is changed.
            if (rs1 instanceof AccessResultSet) {
            } else {
                throw SQLState.SQLException(
                        "You can't alter table for VIEW or LINKED TABLE.",
                        393216);
            }

            if (catalog.getObjects(mainStore, options.encoding).find("name", name.getTable(),
                    "ParentId", catalog.tablesParentId + "") < 0) {
                throw SQLState.SQLException("Failed to alter table " + name
                        + " because it doesn't exist.",
                        212992);
            }

            // findTable throws rather than return null, so the null branch below is not taken.
            TableInfo ti = findTable(name.getTable(), options.encoding, false);
            if (ti == null) {
                throw SQLState.SQLException("Failed to drop index in "
                        + name.getTable() + " because it doesn't exists.",
                        212992);
            }
            // Failures from here to the catch are wrapped with the table name after setup is run
            // again on the loaded definition.
            AccessDatabase result = loadTable(ti, options);
            try {

                // Each entry is a String[] of old name and new name; the new name is set on the
                // loaded field before the names section is rewritten.
                ObjectArrayList toDrop = (ObjectArrayList) config.get(122);
                if (toDrop != null) {
                    // startPos is where the names section begins and off is its length, so the
                    // names can be replaced while the bytes before and after are copied unchanged.
                    int startPos = AccessDatabase.getRecordHeaderSize(result)
                            + AccessDatabase.getRecordBytes(result)
                            + AccessDatabase.getFieldDefBytes(result);
                    int off = AccessDatabase.getFieldNamesLength(result, startPos);
                    for (int i = 0; i < toDrop.size(); i++) {
                        String[] z = (String[]) toDrop.get(i);
                        ColumnValue cv = result.getField(z[0],
                                options.encoding);
                        if (cv == null) {
                            throw SQLState.SQLException(
                                    "Invalid column: " + z[0],
                                    213249);
                        }
                        cv.setColumnName(z[1]);
                    }
                    int ver = catalog.format;
                    GrowableByteBuffer md2Buf = new GrowableByteBuffer();
                    md2Buf.write(result.data, 0, startPos);
                    // Names are written in stored field order: getFieldValue gives the i-th stored
                    // entry and findFieldIndexByPage maps it to its position in fields.
                    for (int i = 0; i < result.fieldCount; i++) {
                        int idx = result.findFieldIndexByPage(AccessDatabase.getFieldValue(result, i));
                        ColumnValue cv = result.fields[idx];
                        Object nameBuf = null;
                        if (AccessPage.isZero(ver)) {
                            nameBuf = EncodingUtils.encode(
                                    cv.getStringWithEncoding(options.encoding),
                                    options.encoding);
                            md2Buf.writeByte((byte) ((byte[]) nameBuf).length);
                            md2Buf.write((byte[]) nameBuf);
                        } else {
                            nameBuf = AccessPage.encodeString(cv
                                    .getStringWithEncoding(options.encoding));
                            md2Buf.writeShort((short) ((byte[]) nameBuf).length);
                            md2Buf.write((byte[]) nameBuf);
                        }
                    }

                    // The rest of the definition, up to recordCount, is copied after the names,
                    // followed by two zero ints.
                    md2Buf.write(result.data, startPos + off, result.recordCount
                            - (startPos + off));
                    md2Buf.writeInt(0);
                    md2Buf.writeInt(0);
                    AccessDatabase.writeValueChain(result, result.pageNumber,
                            md2Buf.toByteArray(), catalog, getStore(),
                            options.encoding);
                    if (result.data.length > result.pageSize) {
                        result.data = new byte[result.pageSize];
                    }
                    mainStore.readRangeAt(
                            result.pageNumber * result.pageSize,
                            result.data, 0, result.pageSize);
                    result.setup(catalog, ti, mainStore, options.encoding);
                }

                /*
                 * 添加列
                 */
                ObjectArrayList toAdd = (ObjectArrayList) config.get(120);
                // New columns are rejected when a field of that name exists. They are numbered
                // after the existing columns and their records are appended after the existing
                // column records.
                if (toAdd != null) {
                    int startPos = AccessDatabase.getRecordHeaderSize(result)
                            + AccessDatabase.getRecordBytes(result)
                            + AccessDatabase.getFieldDefBytes(result);
                    int off = AccessDatabase.getFieldNamesLength(result, startPos);
                    ColumnValue[] newCols = new ColumnValue[toAdd.size()];
                    for (int i = 0; i < toAdd.size(); i++) {
                        Object cc = toAdd.get(i);
                        if (cc instanceof ColumnValue) {
                            newCols[i] = new ColumnValue(
                                    (ColumnValue) cc);
                        } else {
                            newCols[i] = new ColumnValue();
                            RowCursor.applyColumnSpec(catalog.format, newCols[i],
                                    (ColumnDefinition) cc,
                                    options.encoding);
                        }
                        if (result.getField(newCols[i].getString(),
                                options.encoding) != null) {
                            throw SQLState.SQLException(
                                    "Refuse to add an existed column "
                                            + newCols[i].getStringWithEncoding(options.encoding),
                                    213249);
                        }
                        // Example: 4 columns and 4 fields plus two new columns give length 4 and 5
                        // and index 5 and 6. pageSize comes from indexCount + i.
                        newCols[i].length = result.columnCount + i;
                        newCols[i].index = result.fieldCount + i + 1;
                        newCols[i].autoIncrement = false;
                        newCols[i].pageSize = result.indexCount
                                + i;
                    }

                    int ver = catalog.format;
                    GrowableByteBuffer md2Buf = new GrowableByteBuffer();
                    md2Buf.write(result.data, 0, startPos);

                    // Placed after startPos, which already includes the existing column records,
                    // so the new records follow them.
                    for (int i = 0; i < newCols.length; i++) {
                        md2Buf.write(buildColumnRecord(ver, 1625,
                                newCols[i]));
                    }

                    // The old names are copied before the new names, keeping names in the same
                    // order as the records.
                    md2Buf.write(result.data, startPos, off);
                    for (int i = 0; i < newCols.length; ++i) {
                        String varName = newCols[i].getString();
                        Object varBuf = null;
                        if (AccessPage.isZero(ver)) {
                            varBuf = EncodingUtils.encode(varName,
                                    options.encoding);
                            md2Buf.writeByte((byte) ((byte[]) varBuf).length);
                            md2Buf.write((byte[]) varBuf);
                        } else {
                            varBuf = AccessPage.encodeString(varName);
                            md2Buf.writeShort((short) ((byte[]) varBuf).length);
                            md2Buf.write((byte[]) varBuf);
                        }
                    }

                    // The last two bytes of the old definition are left off; the -1 short written
                    // after the memo chains closes it again, as in createTable.
                    md2Buf.write(result.data, startPos + off, result.recordCount
                            - (startPos + off) - 2);
                    AccessDatabase.writeMemoChains(md2Buf, null, catalog, newCols,
                            getStore(), options);
                    md2Buf.writeShort(-1);
                    md2Buf.writeInt(0);
                    md2Buf.writeInt(0);
                    // column counters in the table definition header
                    int k = AccessPage.isZero(result.format) ? 21 : 41;
                    // Three 2-byte counters at offsets 21, 23, 25 (format zero) or 41, 43, 45 are
                    // each raised by the number of added columns.
                    md2Buf.putShortLE(k, (result.columnCount + newCols.length));
                    md2Buf.putShortLE(k + 2, (result.indexCount + newCols.length));
                    md2Buf.putShortLE(k + 4, (result.fieldCount + newCols.length));
                    AccessDatabase
                            .writeValueChain(result, result.pageNumber,
                                    md2Buf.toByteArray(), catalog,
                                    getStore(), options.encoding);
                    if (result.data.length > result.pageSize) {
                        result.data = new byte[result.pageSize];
                    }
                    mainStore.readRangeAt(
                            result.pageNumber * result.pageSize,
                            result.data, 0, result.pageSize);
                    result.setup(catalog, ti, mainStore,
                            options.encoding);
                }

                /*
                 * 删除列
                 */
                toDrop = (ObjectArrayList) config.get(78);//删除字段
                // Marks each column to drop once and gathers the names of indexes that use it. It
                // drops those indexes, then rewrites the definition without the dropped column
                // records, names and nullable-field entries.
                if (toDrop != null) {
                    int md2c = 0;
                    boolean filter[] = new boolean[result.fieldCount];//被删除
                    ObjectArrayList toRemove = new ObjectArrayList();
                    for (int i = 0; i < toDrop.size(); i++) {
                        String name2 = (String) toDrop.get(i);
                        int x = result.findFieldIndex(name2,
                                options.encoding);
                        if (x < 0) {
                            throw SQLState.SQLException(
                                    "Refuse to drop an inexistent column "
                                            + name2,
                                    213249);
                        }
                        // Naming the same column twice counts it once, so md2c equals the number
                        // of distinct columns dropped.
                        if (!filter[x]) {
                            AccessDatabase.addMatchingRelationNames(toRemove,
                                    result, x,
                                    options.encoding);
                            filter[x] = true;
                            ++md2c;
                        }
                    }
                    // Dropping every column drops the whole table and returns dropTable's result;
                    // the open handle is released first.
                    if (result.fieldCount == md2c) {
                        /*
                         * 只有当需要整体删表的时候才删除
                         */
                        ResourceUtil.release(rs1, -1);
                        return dropTable(false, name, mode, options);
                    } else {
                        // The affected indexes are removed with ifExists true, so names already
                        // gone are ignored.
                        if (toRemove.size() > 0) {
                            dropIndexes(true, name, toRemove,
                                    options);
                        }
                    }

                    int p0 = AccessDatabase.getRecordHeaderSize(result)
                            + AccessDatabase.getRecordBytes(result);
                    int p1 = p0 + AccessDatabase.getFieldDefBytes(result);
                    int l = AccessDatabase.getFieldNamesLength(result, p1);
                    GrowableByteBuffer md2Buf = new GrowableByteBuffer();
                    md2Buf.write(result.data, 0, p0);

                    // Column records are 18 or 25 bytes, the sizes from buildColumnRecord; stored
                    // record i is kept when the field it maps to is not marked.
                    int ols = AccessPage.isZero(result.format) ? 18 : 25;
                    for (int i = 0; i < result.fieldCount; i++) {
                        if (!filter[result.findFieldIndexByPage(AccessDatabase.getFieldValue(result, i))]) {
                            md2Buf.write(result.data, p0 + i
                                    * ols, ols);
                        }
                    }
                    for (int i = 0; i < result.fieldCount; i++) {
                        int idx = result.findFieldIndexByPage(AccessDatabase.getFieldValue(result, i));
                        if (!filter[idx]) {
                            ColumnValue cv = result.fields[idx];
                            Object nameBuf = null;
                            if (AccessPage.isZero(catalog.format)) {
                                nameBuf = EncodingUtils.encode(
                                        cv.getStringWithEncoding(options.encoding),
                                        options.encoding);
                                md2Buf.writeByte((byte) ((byte[]) nameBuf).length);
                                md2Buf.write((byte[]) nameBuf);
                            } else {
                                nameBuf = AccessPage.encodeString(cv
                                        .getStringWithEncoding(options.encoding));
                                md2Buf.writeShort((short) ((byte[]) nameBuf).length);
                                md2Buf.write((byte[]) nameBuf);
                            }
                        }
                    }

                    // The trailing block of mdpof bytes is handled separately, so the copy stops
                    // before it.
                    int mdpof = AccessDatabase.getNullableFieldsSize(result);
                    md2Buf.write(result.data, p1 + l, result.recordCount
                            - (p1 + l) - mdpof);
                    // The block is walked as 10-byte entries, one per stored field; entries for
                    // dropped fields are skipped and a 0xFFFF value ends the walk.
                    if (mdpof > 2) {
                        int csstart = result.recordCount
                                - mdpof;
                        int size = 10;
                        for (int i = 0; i < result.fieldCount; i++) {
                            int id1;
                            id1 = AccessDatabase.readRowCount(
                                    result, i);
                            if (id1 == 0xFFFF) {
                                break;
                            } else if (filter[result.findFieldIndexByPage(id1)]) {
                                continue;
                            }
                            md2Buf.write(result.data, csstart
                                    + i
                                    * size, size);
                        }
                    }

                    // 改变列数
                    md2Buf.writeShort(-1);
                    md2Buf.writeInt(0);
                    md2Buf.writeInt(0);
                    // Only the field counter is patched, at 25 or 45, to the old count minus the
                    // distinct dropped columns.
                    md2Buf.putShortLE(AccessPage.isZero(result.format) ? 25 : 45, (result.fieldCount - md2c));

                    AccessDatabase.writeValueChain(result,
                            result.pageNumber, md2Buf.toByteArray(),
                            catalog, getStore(),
                            options.encoding);
                    if (result.data.length > result.pageSize) {
                        result.data = new byte[result.pageSize];
                    }
                    mainStore.readRangeAt(
                            result.pageNumber * result.pageSize,
                            result.data, 0, result.pageSize);
                    result.setup(catalog, ti, mainStore,
                            options.encoding);
                }

                // DROP INDEX: the index names under the key of INDEX
                ObjectArrayList indexNames = (ObjectArrayList) config.get(140);
                // The names are dropped with ifExists false, so any unknown name throws.
                if (indexNames != null) {
                    dropIndexes(false, name, indexNames, options);
                }

                ObjectList[] consDef = null;
                ObjectList vs = (ObjectList) config
                        .get(194);
                // Constraint entries are grouped into the array that createTable and
                // addForeignKeys read, with foreign keys in slot 3.
                if (vs != null) {
                    consDef = TableConstraint.group(null, vs);
                }
                toDrop = (ObjectArrayList) config.get(124);
                // Modifying columns rebuilds the table: a new table is built under a _temp_ name,
                // the rows are copied across, the original is dropped and the new table is renamed
                // to the original name.
                if (toDrop != null) {
                    ObjectList ud = new ObjectArrayList(
                            result.fields.length);
                    for (int i = 0; i < result.fields.length; i++) {
                        // ud is indexed by each field's decimals value and padded with nulls, so
                        // ud keeps the fields in the order those values give.
                        while (result.fields[i].decimals >= ud.size()) {
                            ud.add((Object) null);
                        }
                        ud.set(result.fields[i].decimals,
                                result.fields[i]);
                    }

                    for (int i = 0; i < toDrop.size(); i++) {
                        ColumnDefinition nc = (ColumnDefinition) toDrop
                                .get(i);
                        ColumnValue cv = result.getField(nc.getName(),
                                options.encoding);
                        if (cv == null) {
                            throw SQLState.SQLException(
                                    "Refuse to modify an inexistent column "
                                            + nc.getName(),
                                    213249);
                        }
                        // A modified column's ColumnDefinition replaces its ColumnValue at the
                        // same place, so createTable converts it with applyColumnSpec.
                        ud.set(cv.decimals, nc);
                    }
                    // the gaps that dropped columns left are no columns of the new table
                    for (int i = ud.size() - 1; i >= 0; i--) {
                        if (ud.get(i) == null) {
                            ud.removeAt(i);
                        }
                    }

                    // carry the existing indexes over to the rebuilt table
                    if (result.relations != null) {
                        if (consDef == null) {
                            consDef = new ObjectList[5];
                        }
                        if (consDef[2] == null) {
                            consDef[2] = new ObjectArrayList();
                        }
                        for (int i = 0; i < result.relations.statements.length; ++i) {
                            AccessStatement a0o = result.relations.statements[i];
                            ObjectList ic = new ObjectArrayList(
                                    a0o.columnIndexes.length);
                            for (int j = 0; j < a0o.columnIndexes.length; ++j) {
                                ic.add(result.fields[a0o.columnIndexes[j]]
                                        .getStringWithEncoding(options.encoding));
                            }
                            TableConstraint cd = new TableConstraint(
                                    140,
                                    a0o.nameAs(options.encoding),
                                    ic);
                            cd.index = a0o;
                            consDef[2].add(cd);
                        }
                    }

                    // The _temp_ name comes from nextTempId; createTable fails if that name
                    // already exists.
                    QualifiedName qn3 = new QualifiedName(name.getCatalog(), name.getSchema(),
                            "_temp_" + nextTempId(), null);
                    createTable(false, qn3, ud,
                            consDef, options);

                    // 关闭句柄
                    ResourceUtil.release(rs1, -1);

                    // Rows are copied with insert ... select *, which matches columns by their
                    // order in each table.
                    Statement sttmt = mds.createStatement();
                    sttmt.executeUpdate("insert into " +
                            AccessConnection.qualifyName(qn3.getCatalog(), qn3.getSchema(), qn3.getTable())
                            + " select * from "
                            + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), name.getTable()));
                    //删除原来的表
                    this.dropTable(false, name, mode, options);
                    //修改新建的表

                    sttmt.executeUpdate("rename table "
                            + AccessConnection.qualifyName(qn3.getCatalog(), qn3.getSchema(), qn3.getTable())
                            + " to " + "\"" + name.getTable() + "\"");

                    sttmt.close();
                } else {
                    // Without column changes, the grouped constraints are applied to the existing
                    // table by SQL.
                    if (consDef != null) {
                        String sql = TableConstraint.toSql(name, consDef);
                        if (sql != null) {
                            // 关闭句柄
                            ResourceUtil.release(rs1, -1);

                            Statement sttmt = mds.createStatement();
                            sttmt.executeUpdate(sql);
                            sttmt.close();
                        }
                    }
                }

                // Foreign keys in consDef[3] are added to the current table name in every case,
                // after any rebuild.
                addForeignKeys(name, consDef, mds, options);

            } catch (SQLException e) {
                // The definition is parsed again from the loaded bytes before the wrapped error is
                // thrown.
                result.setup(catalog, ti, mainStore, options.encoding);
                SQLException e2 = SQLState.SQLException("Failed to alter table " + name.getTable() + ":"
                        + e.getMessage(), 393216);
                e2.setNextException(e);
                throw e2;
            }
            // The new table name is the last element of the list; an existing table with that name
            // under tablesParentId stops the rename.
            ObjectList renames = (ObjectList) config.get(83);
            if (renames != null) {
                String nn = (String) renames.get(renames.size() - 1);
                if (catalog.getObjects(mainStore, options.encoding)
                        .find("name", nn, "ParentId",
                                catalog.tablesParentId + "") >= 0) {
                    throw SQLState.SQLException(
                            "Failed to rename table " + name
                                    + " to an existent table " + nn
                                    + ".", 245760);
                }
                // The rename is a SQL update of the MSysObjects row whose Id is ti.kind, and the
                // catalog is reloaded when a row changed.
                PreparedStatement sttmt = mds
                        .prepareStatement("update "
                                + AccessConnection.qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects")
                                + " set name=? where "
                                + "id=" + ti.kind);
                sttmt.setString(1, nn);
                int id = sttmt.executeUpdate();
                sttmt.close();
                if (id > 0) {
                    catalog.refresh(getStore(), options.encoding);
                }
                return id;
            } else {
                return 1;
            }
        } finally {
            // The handle from openUpdatableTable is released again here, and the internal
            // connection is closed, with close errors printed.
            ResourceUtil.release(rs1, -1);

            try {
                if (mds != null) {
                    mds.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }
    }

    /*
     * STATIC
     */

    protected final static AccessDatabaseMetaData openSystemConnection(FileOptions options, boolean autoCommit)
            throws SQLException {
        // A fresh FileOptions is built from the caller's driver index, raw URL, properties and
        // database; internal is set on it.
        FileOptions options2 = new FileOptions(options.driverIndex, options.rawUrl, options.properties,
                options.database);
        // The second argument only decides whether the caller's sharedContext is carried over.
        if (autoCommit) {
            options2.sharedContext = options.sharedContext;
        }
        options2.internal = true;
        return new AccessDatabaseMetaData(options2, options2.properties, null);
    }

    /**
     * Closes in this order: result set, statement, connection, skipping nulls; exceptions are
     * swallowed.
     */
    private static void closeQuietly(ResultSet rs, Statement sttmt, Connection mds) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (sttmt != null) {
                sttmt.close();
            }
            if (mds != null) {
                mds.close();
            }
        } catch (Exception ig) {

        }
    }

    /**
     * Quotes the name, doubling single quotes, and prefixes a quoted qualifier when one exists.
     * Examples: (db, null, T'x) gives "db"."T''x"; (db, s, t) gives "db/s"."t"; (null, s, t) gives
     * "s"."t"; (null, null, t) gives "t".
     */
    protected final static String qualifyName(String mds, String schema, String name) {
        String sql = "\"" + EncodingUtils.replaceAll(name, "\'", "\'\'") + "\"";
        String md2 = null;
        if (mds != null) {
            if (schema == null) {
                md2 = mds;
            } else {
                md2 = mds + '/' + schema;
            }
        } else {
            // a name of two parts, database.table, has its database as the schema
            md2 = schema;
        }
        if (md2 != null) {
            sql = "\"" + md2 + "\"." + sql;
        }
        return sql;
    }

    /**
     * Leaves a name bare only when it is non-empty, either starts with [ or has no space, does not
     * start with a digit, and has no hyphen. Examples: Name stays Name; First Name becomes [First
     * Name]; 2col becomes [2col]; a-b becomes [a-b]; an empty name becomes [].
     */
    private final static String bracketName(String s) {
        if ((s.length() != 0) && (s.startsWith("[") || (s.indexOf(' ') < 0)) && !Character.isDigit(s.charAt(0))
                && (s.indexOf('-') < 0)) {
            return s;
        }
        return "[" + s + "]";
    }

    /**
     * Picks a builder from info.propertyFlags. 48 builds an update, 32 a delete and 64 an insert.
     * 0, 16, or any of the bits 0x80, 0x10000000 or 0x8000000 build a select. Any other value
     * throws.
     */
    protected final static ProcedureMeta buildQuery(String queryName, TableInfo info, AccessConnection solver,
            FileOptions options) throws SQLException {
        if (info.propertyFlags == 48) {
            return buildUpdate(queryName, info, solver, options);
        } else if (info.propertyFlags == 32) {
            return buildDelete(queryName, info, solver, options);
        } else if (info.propertyFlags == 64) {
            return buildInsert(queryName, info, solver, options);
        } else if ((info.propertyFlags == 0) || (info.propertyFlags == 16)
                || (info.propertyFlags & 0x80) != 0
                || (info.propertyFlags & 0x10000000) != 0 || (info.propertyFlags & 0x8000000) != 0) {
            return buildSelect(queryName, info, solver, options);
        } else {
            throw SQLState.SQLException(
                    "Don't know the meaning of " + info.decodeName(options.encoding), 40960);
        }
    }

    /**
     * Rewrites a stored expression into this driver's SQL text. Words are gathered and passed
     * through formatValue at each delimiter, and quote characters become single quotes. "[Forms]."
     * prefixes are then removed and counted in qCounter[0].
     */
    private final static String translateExpression(String eString, int[] qCounter) {
        StringBuilder bufExpr = new StringBuilder();
        boolean quoted = false;
        boolean function = false;
        char lastQuote = 0;
        StringBuilder md2f = new StringBuilder();

        for (int i = 0; i < eString.length(); ++i) {
            char jt = eString.charAt(i);
            switch (jt) {
                case '\'':
                case '\"':
                case '#':
                    // Opening or closing with ', " or # becomes a single quote. Only the character
                    // that opened a quoted run can close it; other quote characters inside stay as
                    // they are.
                    if (!quoted) {
                        quoted = true;
                        lastQuote = jt;
                        jt = '\'';
                    } else if (lastQuote == jt) {
                        quoted = false;
                        jt = '\'';
                    }
                    break;
                // Outside quotes, & becomes + and ! becomes a dot.
                case '&':
                    if (!quoted) {
                        jt = '+';
                    }
                    break;
                case '!':
                    if (!quoted) {
                        jt = '.';
                    }
                    break;
            }

            // Letters, digits, spaces, tabs and underscores build the current word, so a word may
            // carry surrounding spaces.
            if (!quoted) {
                if (Character.isLetterOrDigit(jt)) {
                    md2f.append(jt);
                    continue;
                } else {
                    switch (jt) {
                        case ' ':
                        case '\t':
                        case '_':
                            md2f.append(jt);
                            continue;
                        case '\r':
                        case '\n':
                        case '(':
                        case ')':
                        case ',':
                        case '/':
                        case '*':
                        case '+':
                        case '-':
                        case '.':
                        case '[':
                        case ']':
                        case '!':
                        case '%':
                        case '\'':
                        case ';':
                        case '<':
                        case '=':
                        case '>':
                            break;
                        // Any character not listed joins the word and marks it for double-quoting
                        // in formatValue.
                        default:
                            md2f.append(jt);
                            function = true;
                            continue;
                    }
                }
            }

            // Example: Active=yes gives Active at the = sign and yes at the end, and the result is
            // Active=true. Another example: a & "x" gives a + 'x'.
            if (md2f.length() > 0) {
                String id = md2f.toString();
                bufExpr.append(formatValue(id, jt, function));
                md2f.setLength(0);
            }

            // The quoting flag is cleared after each delimiter, so it applies only to the word
            // just ended.
            function = false;
            bufExpr.append(jt);

        }

        // The word still open at the end of the input is flushed with follower '\0'.
        if (md2f.length() > 0) {
            String id = md2f.toString();
            bufExpr.append(formatValue(id, '\0', function));
            md2f.setLength(0);
        }

        eString = bufExpr.toString();
        // Each removal adds one to qCounter[0]; buildSelect adds that count to the parameter
        // count.
        eString = replaceAllCounting(eString, "[Forms].", "", qCounter);
        return eString;
    }

    /**
     * Replaces matches case-insensitively and counts them in i[0]. A parallel lower-case copy
     * keeps the search positions aligned, and each search resumes after the inserted text.
     * Example: "[forms].A=[Forms].B" with an empty replacement gives "A=B" and adds 2.
     */
    private final static String replaceAllCounting(String s, String s1, String s2, int[] i) {
        String candidate, candidate2;
        int j;
        String soFar = s;
        candidate = soFar.toLowerCase();
        candidate2 = s1.toLowerCase();
        j = candidate.indexOf(candidate2, 0);
        int s1len = candidate2.length();
        int s2len = s2.length();
        while (j >= 0) {
            soFar = soFar.substring(0, j) + s2 + soFar.substring(j + s1len);
            candidate = candidate.substring(0, j) + s2 + candidate.substring(j + s1len);
            j = candidate.indexOf(candidate2, j + s2len);
            ++i[0];
        }
        return soFar;
    }

    /**
     * Only an exact match of yes or no, ignoring case, is turned into true or false; a word with
     * surrounding spaces is left as it is.
     */
    protected final static String formatValue(String s, char follower, boolean multipleWords) {
        if (s.equalsIgnoreCase("yes")) {
            return "true";
        }
        if (s.equalsIgnoreCase("no")) {
            return "false";
        }
        // A marked word is stripped of spaces and then tabs by StringSplitter.strip and wrapped in
        // double quotes, unless the next character is " or ]. Example: x$y followed by ) becomes
        // "x$y").
        if (multipleWords && follower != '\"' && follower != ']') {
            s = '\"' + StringSplitter.strip(StringSplitter.strip(s, ' '), '\t') + '\"';
        }
        return s;
    }

    /**
     * Reads every query row whose ObjectId equals info.kind and sorts each into the NameIndex by
     * its Attribute value. It then assembles one SELECT, union or PIVOT statement and returns it,
     * with the parameter count increased by the [Forms]. removals.
     */
    private final static ProcedureMeta buildSelect(String queryName, TableInfo info, AccessConnection z,
            FileOptions options) throws SQLException {

        AccessDatabaseMetaData z1 = null;
        Statement rs1 = null;
        try {
            z1 = openSystemConnection(options, false);
            // When this database file is not options.owner, the internal connection's catalog is
            // set to this file's path.
            if (!z.dbFile.equals(options.owner)) {
                z1.setCatalog(z.dbFile.getPath());
            }
            // inquiry query information
            NameIndex h = new NameIndex();
            h.cachedString = queryName;
            SystemTable ms = z.catalog.getQueries(z.mainStore, options.encoding);
            int[] ids;
            ids = ms.findAll("ObjectId", new Integer(info.kind));
            int[] verboseInformation = new int[1];
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                int attribute = ms.getInt(id, "Attribute");
                String name1 = ms.getString(id, "Name1");
                String name2 = ms.getString(id, "Name2");
                String expression = ms.getString(id, "Expression");
                int flag = ms.getInt(id, "Flag");
                // The cases fill separate lists in h, and the assembly code below reads them in
                // clause order, so the row order only matters within one attribute.
                switch (attribute) {
                    case 1:
                        h.flags = flag;
                        break;
                    case 2: // parameter
                        h.fieldNames.add(name1);
                        break;
                    case 3: // query options
                        // When isDeleted() reports true, the statement is built as a union of the
                        // first two aliasNames entries joined by UNION or UNION ALL, flag 1
                        // choosing UNION ALL.
                        if (h.isDeleted()) {
                            if (flag == 1) {
                                h.buffer.append("UNION ALL ");
                            } else {
                                h.buffer.append("UNION ");
                            }
                        } else {
                            // DISTINCT
                            if ((flag & 2) != 0) {
                                h.buffer.append("DISTINCT ");
                            } else if ((flag & 8) != 0) {
                                h.buffer.append("DISTINCTROW ");
                            }
                            // TOP
                            if ((flag & 0x10) != 0) {
                                h.buffer.append("TOP " + name1 + " ");
                                if ((flag & 0x20) != 0) {
                                    h.buffer.append("PERCENT ");
                                }
                            }
                            // all columns
                            if ((flag & 1) != 0) {
                                h.indexNames.add("*");
                            }
                        }
                        break;

                    case 4:// source database prefix
                        h.groupName = name1;
                        break;
                    case 5:// source table
                        // In union mode a source row carries a whole translated query rather than
                        // a table name.
                        if (h.isDeleted()) {
                            h.aliasNames
                                    .add(translateExpression(expression, verboseInformation));
                        } else {
                            if (name2 == null) {
                                h.columnNames.add(name1);
                            } else {
                                h.columnNames.add(name2);
                            }
                            // A source with an expression and no name is written as (expr) AS
                            // alias, with the alias passed through bracketName.
                            if (name1 == null) { // calculated source
                                expression = translateExpression(expression,
                                        verboseInformation);
                                h.aliasNames.add("("
                                        + expression
                                        + ") AS "
                                        + bracketName(name2));
                            } else {
                                // Names with a space and no bracket are bracketed, and a prefix
                                // from attribute 4 is quoted in front. Example: Order Details with
                                // prefix P gives "P".[Order Details].
                                if ((name1.indexOf(' ') >= 0)
                                        && (name1.indexOf('[') < 0)) {
                                    name1 = '[' + name1 + ']';
                                }
                                if (h.groupName != null) {
                                    name1 = '\"' + h.groupName + "\"." + name1;
                                }
                                if (name2 == null) {
                                    h.aliasNames.add(name1);
                                } else {
                                    h.aliasNames.add(name1 + " AS "
                                            + bracketName(name2));
                                }
                            }
                        }
                        break;
                    case 6:// output column
                        expression = translateExpression(expression,
                                verboseInformation);
                        // When isHidden() is true, output rows feed the PIVOT clause. Flag 2 rows
                        // become columns after their text up to the first dot is removed; flag 0
                        // gives the pivot value and flag 1 the FOR expression.
                        if (!h.isHidden()) {
                            if (name1 == null) {
                                h.indexNames.add(expression);
                            } else {
                                h.indexNames.add(expression + " AS "
                                        + bracketName(name1));
                            }
                        } else {
                            if (flag == 2) {
                                int dot = expression.indexOf('.');
                                if (dot > 0) {
                                    expression = expression.substring(dot + 1);
                                }
                                if (name1 == null) {
                                    h.indexNames.add(expression);
                                } else {
                                    h.indexNames.add(expression + " AS "
                                            + bracketName(name1));
                                }
                            } else if (flag == 0) {
                                if (name1 == null) {
                                    h.schemaName = expression;
                                } else {
                                    h.schemaName = expression;
                                }
                            } else if (flag == 1) {
                                h.comment = expression;
                            }
                        }
                        break;
                    case 7: // JOIN
                        expression = translateExpression(expression,
                                verboseInformation);
                        String jstring = "";
                        if (flag == 1) {
                            jstring = "INNER JOIN";
                        } else if (flag == 2) {
                            jstring = "LEFT JOIN";
                        } else {
                            jstring = "RIGHT JOIN";
                        }
                        // Join rows with the same left name, join type and right name are merged.
                        // Example: a second condition c2 on an existing c1 gives (c1) AND (c2).
                        int k = 0;
                        for (; k < h.relationNames.size(); ++k) {
                            String[] x = (String[]) h.relationNames.get(k);
                            if (name1.equals(x[0]) && jstring.equals(x[1])
                                    && name2.equals(x[2])) {
                                if (!x[3].equals(expression)) {
                                    expression = "(" + x[3] + ") AND ("
                                            + expression + ")";
                                    x[3] = expression;
                                }
                                break;
                            }
                        }
                        if (k == h.relationNames.size()) {
                            String rs[] = { name1, jstring, name2, expression };
                            h.relationNames.add(rs);
                        }
                        break;
                    case 8: // WHERE
                        expression = translateExpression(expression,
                                verboseInformation);
                        h.ownerName = expression;

                        break;
                    case 9: // GROUP BY
                        expression = translateExpression(expression,
                                verboseInformation);

                        // In PIVOT mode only GROUP BY rows with flag 2 are kept.
                        if (h.isHidden()) {
                            if (flag == 2) {
                                h.constraintNames.add(expression);
                            }
                        } else {
                            h.constraintNames.add(expression);
                        }
                        break;
                    case 10: // HAVING
                        h.triggerNames = translateExpression(expression,
                                verboseInformation);
                        break;
                    case 11: // ORDER BY
                        expression = translateExpression(expression,
                                verboseInformation);
                        // Only an exact D in name1, ignoring case, makes the term descending.
                        if ("D".equalsIgnoreCase(name1)) {
                            expression += " DESC";
                        }
                        h.viewNames.add(expression);
                        break;
                }
            }
            StringBuffer buf = new StringBuffer(250);
            // Union mode expects at least two source entries; the SELECT list and FROM list are
            // not used then.
            if (h.isDeleted()) {
                buf.append((String) h.aliasNames.get(0));
                buf.append(' ');
                buf.append(h.buffer.toString());
                buf.append((String) h.aliasNames.get(1));
            } else {
                buf.append("SELECT ");
                buf.append(h.buffer.toString());
                for (int i = 0; i < h.indexNames.size(); ++i) {
                    buf.append((String) h.indexNames.get(i));
                    if (i < h.indexNames.size() - 1) {
                        buf.append(',');
                    }
                }
                buf.append(" FROM ");
                // deal with datasource
                if (h.relationNames.size() > 0) {
                    // The join tree must merge down to exactly one top node, or the definition is
                    // rejected as corrupt.
                    ObjectArrayList nv2 = new ObjectArrayList();
                    for (int i = 0; i < h.relationNames.size(); ++i) {
                        JoinNode.addJoin(nv2,
                                (String[]) h.relationNames.get(i));
                    }
                    JoinNode.mergeDuplicates(nv2);
                    JoinNode top = null;
                    ObjectArrayList v = new ObjectArrayList();
                    if (nv2.size() == 1) {
                        top = (JoinNode) nv2.get(0);
                        JoinNode.collectNodes(top, v);
                    }
                    if (top == null) {
                        throw SQLState.SQLException(
                                "Inner Error for VIEW: "
                                        + "corrupted view definition informtion in View "
                                        + info.decodeName(options.encoding), 393216);
                    }
                    IntList qqq = new IntList();
                    // buildSql writes the join tree and records in qqq which source positions it
                    // used; the conditions of the collected nodes are added with AND.
                    String s0 = top.buildSql(null, null, qqq, h, info,
                            options);
                    for (int i = 0; i < v.size(); ++i) {
                        String[] x = (String[]) v.get(i);
                        s0 = s0 + " AND " + x[3];
                    }
                    if (h.isHidden()) {
                        s0 = "(" + s0 + ")";
                    }
                    // Sources not used by the join tree follow it as a comma list, and aliasNames
                    // is replaced by the one combined FROM text.
                    for (int i = 0; i < h.aliasNames.size(); ++i) {
                        if (!qqq.contains(i)) {
                            s0 = s0 + "," + h.aliasNames.get(i);
                        }
                    }
                    h.aliasNames.clear();
                    h.aliasNames.add(s0);
                }
                for (int i = 0; i < h.aliasNames.size(); ++i) {
                    buf.append((String) h.aliasNames.get(i));
                    if (i < h.aliasNames.size() - 1) {
                        buf.append(',');
                    }
                }
            }

            // The PIVOT clause is placed after FROM and before WHERE, with the query's own name as
            // its alias.
            if (h.isHidden()) {
                buf.append(" PIVOT ( ");
                buf.append(h.schemaName);
                buf.append(" FOR ");
                buf.append(h.comment);
                buf.append(" ) AS ");
                buf.append(bracketName(info.decodeName(options.encoding)));
            }
            if (h.ownerName != null) {
                buf.append(" WHERE ");
                buf.append(h.ownerName);
            }
            if (h.constraintNames.size() > 0) {
                buf.append(" GROUP BY ");
                for (int i = 0; i < h.constraintNames.size(); ++i) {
                    buf.append((String) h.constraintNames.get(i));
                    if (i < h.constraintNames.size() - 1) {
                        buf.append(',');
                    }
                }
            }
            if (h.triggerNames != null) {
                buf.append(" HAVING ");
                buf.append(h.triggerNames);
            }
            if (h.viewNames.size() > 0) {
                buf.append(" ORDER BY ");
                for (int i = 0; i < h.viewNames.size(); ++i) {
                    buf.append((String) h.viewNames.get(i));
                    if (i < h.viewNames.size() - 1) {
                        buf.append(',');
                    }
                }
            }
            buf.append(';');
            h.sourceName = buf.toString();
            // Spaced ampersands left in the text become plus signs.
            h.sourceName = EncodingUtils.replaceAll(h.sourceName, " & ", "+");
            System.out.println(h.sourceName);
            // The count is the number of parameter rows plus the [Forms]. prefixes removed by
            // translateExpression; the true marks a select.
            return new ProcedureMeta(h.sourceName, h.fieldNames.size()
                    + verboseInformation[0], true);
        } finally {
            closeQuietly(null, rs1, z1);
        }
    }

    /**
     * Builds DELETE FROM table [WHERE cond]; from the attribute 5 table name and the attribute 8
     * condition. Unlike buildSelect, the condition is not passed through translateExpression; only
     * " & " is changed to "+".
     */
    private final static ProcedureMeta buildDelete(String queryName, TableInfo info,
            AccessConnection z, FileOptions options) throws SQLException {

        AccessDatabaseMetaData z1 = null;
        Statement rs1 = null;
        try {
            z1 = openSystemConnection(options, false);
            if (!z.dbFile.equals(options.owner)) {
                z1.setCatalog(z.dbFile.getPath());
            }
            // inquiry query information
            NameHolder h = new NameHolder();
            h.cachedString = queryName;
            SystemTable ms = z.catalog.getQueries(z.mainStore, options.encoding);
            int[] ids;
            ids = ms.findAll("ObjectId", new Integer(info.kind));
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                int attribute = ms.getInt(id, "Attribute");
                String name1 = ms.getString(id, "Name1");
                String expression = ms.getString(id, "Expression");
                // Rows with any other attribute are ignored, and a later row of the same attribute
                // overwrites an earlier one.
                switch (attribute) {
                    case 5: // table
                        h.owner = name1;
                        break;
                    case 8: // WHERE
                        h.path = expression;
                        break;

                }
            }
            StringBuffer buf = new StringBuffer(250);
            buf.append("DELETE FROM ");
            buf.append(h.owner);
            if (h.path != null) {
                buf.append(" WHERE ");
                buf.append(h.path);
            }
            buf.append(';');
            h.identifier = buf.toString();
            h.identifier = EncodingUtils.replaceAll(h.identifier, " & ", "+");
            return new ProcedureMeta(h.identifier, 0, false);
        } finally {
            closeQuietly(null, rs1, z1);
        }
    }

    /**
     * Builds UPDATE table SET col=expr,... [WHERE cond]; from attribute 5 (table), 6 (assignments)
     * and 8 (condition), with no expression translation. Example: Orders, Qty with 0 gives UPDATE
     * Orders SET Qty=0;.
     */
    private final static ProcedureMeta buildUpdate(String queryName, TableInfo info, AccessConnection z,
            FileOptions options) throws SQLException {
        AccessDatabaseMetaData z1 = null;
        Statement rs1 = null;
        try {
            z1 = openSystemConnection(options, false);
            if (!z.dbFile.equals(options.owner)) {
                z1.setCatalog(z.dbFile.getPath());
            }
            // inquiry query information
            FieldInfo h = new FieldInfo();
            h.cachedString = queryName;
            SystemTable ms = z.catalog.getQueries(z.mainStore, options.encoding);
            int[] ids;
            ids = ms.findAll("ObjectId", new Integer(info.kind));
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                int attribute = ms.getInt(id, "Attribute");
                String name1 = ms.getString(id, "Name1");
                String name2 = ms.getString(id, "Name2");
                String expression = ms.getString(id, "Expression");
                switch (attribute) {
                    case 5: // table
                        h.schema = name1;
                        break;
                    case 6: // assignment
                        // A target written with a prefix keeps only the part after its first dot;
                        // for example, Orders.Qty becomes Qty.
                        if (name2.indexOf('.') > 0) {
                            name2 = name2.substring(name2.indexOf('.') + 1);
                        }
                        h.firstList.add(name2);
                        h.secondList.add(expression);
                        break;
                    case 8: // WHERE
                        h.tag = expression;
                        break;

                }
            }
            StringBuffer buf = new StringBuffer(250);
            buf.append("UPDATE ");
            buf.append(h.schema);
            buf.append(" SET ");
            for (int i = 0; i < h.firstList.size(); i++) {
                buf.append((String) h.firstList.get(i));
                buf.append("=");
                buf.append((String) h.secondList.get(i));
                if (i < h.firstList.size() - 1) {
                    buf.append(',');
                }
            }
            if (h.tag != null) {
                buf.append(" WHERE ");
                buf.append(h.tag);
            }
            buf.append(';');
            h.comment = buf.toString();
            h.comment = EncodingUtils.replaceAll(h.comment, " & ", "+");
            return new ProcedureMeta(h.comment, 0, false);
        } finally {
            closeQuietly(null, rs1, z1);
        }
    }

    /**
     * Builds INSERT INTO table (cols) VALUES(exprs); from the attribute 1 target and the attribute
     * 6 column/value rows, in row order. Example: T with A=1, B=2 gives INSERT INTO T (A,B)
     * VALUES(1,2);.
     */
    private final static ProcedureMeta buildInsert(String queryName, TableInfo info, AccessConnection z,
            FileOptions options) throws SQLException {

        AccessDatabaseMetaData z1 = null;
        Statement rs1 = null;
        try {
            z1 = openSystemConnection(options, false);
            if (!z.dbFile.equals(options.owner)) {
                z1.setCatalog(z.dbFile.getPath());
            }
            // inquiry query information
            SymbolTable h = new SymbolTable();
            h.cachedString = queryName;
            SystemTable ms = z.catalog.getQueries(z.mainStore, options.encoding);
            int[] ids;
            ids = ms.findAll("ObjectId", new Integer(info.kind));
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                int attribute = ms.getInt(id, "Attribute");
                String name1 = ms.getString(id, "Name1");
                String name2 = ms.getString(id, "Name2");
                String expression = ms.getString(id, "Expression");
                // A column given with a prefix is trimmed after its first dot, as in buildUpdate.
                switch (attribute) {
                    case 1:// target table
                        h.alias = name1;
                        break;
                    case 6: // column and value
                        if (name2.indexOf('.') > 0) {
                            name2 = name2.substring(name2.indexOf('.') + 1);
                        }
                        h.indexes.add(name2);
                        h.records.add(expression);
                        break;

                }
            }
            StringBuffer buf = new StringBuffer(250);
            buf.append("INSERT INTO ");
            buf.append(h.alias);
            buf.append(" (");
            for (int i = 0; i < h.indexes.size(); i++) {
                buf.append((String) h.indexes.get(i));
                if (i < h.indexes.size() - 1) {
                    buf.append(',');
                }
            }
            buf.append(") VALUES(");
            for (int i = 0; i < h.indexes.size(); i++) {
                buf.append((String) h.records.get(i));
                if (i < h.indexes.size() - 1) {
                    buf.append(',');
                }
            }
            buf.append(")");
            buf.append(';');
            h.tableName = buf.toString();
            h.tableName = EncodingUtils.replaceAll(h.tableName, " & ", "+");
            return new ProcedureMeta(h.tableName, 0, false);
        } finally {
            closeQuietly(null, rs1, z1);
        }
    }

    /**
     * Returns one 14-slot row per relationship column whose szObject equals the schema argument.
     * The slot order follows the DatabaseMetaData key-row layout, with the referenced side in
     * slots 2 and 3, this side in slots 6 and 7, and KEY_SEQ in slot 8.
     */
    protected static ObjectArrayList readForeignKeysFrom(String fromTbl, String catalog, String schema,
            AccessConnection solver, FileOptions options) throws SQLException {
        ObjectArrayList info2 = new ObjectArrayList(10);

        // One array is filled per row and a copy replaces it after each add, so the rows already
        // added are not changed by the next pass.
        Object[] buf = new Object[] { fromTbl, catalog, null, null, fromTbl, catalog, schema, null, null, null,
                null, null, null, null };

        SystemTable ms2 = solver.catalog.getRelationships(solver.mainStore, options.encoding);
        int[] ids = ms2.findAll("szObject", schema);
        for (int i = 0; i < ids.length; i++) {
            int idx = ids[i];
            int flags = ms2.getInt(idx, "grbit");
            buf[7] = ms2.getString(idx, "szColumn");
            buf[2] = ms2.getString(idx, "szReferencedObject");
            buf[3] = ms2.getString(idx, "szReferencedColumn");
            buf[8] = new Short((short) (ms2.getShort(idx, "icolumn") + 1)); // icolumn counts from 0, KEY_SEQ from 1
            // Bit 2 of grbit sets slots 9, 10 and 13 to 4, 4 and 7. Without it, bit 256 decides
            // slot 9 and bit 4096 decides slot 10, each 0 when set and 3 when not, and slot 13 is
            // 6.
            if ((flags & 2) != 0)
                buf[9] = new Short((short) 4);
            else if ((flags & 256) != 0)
                buf[9] = new Short((short) 0);
            else
                buf[9] = new Short((short) 3);
            if ((flags & 2) != 0)
                buf[10] = new Short((short) 4);
            else if ((flags & 4096) != 0)
                buf[10] = new Short((short) 0);
            else
                buf[10] = new Short((short) 3);
            buf[11] = buf[12] = ms2.getString(idx, "szRelationship");
            if ((flags & 2) != 0)
                buf[13] = new Short((short) 7);
            else
                buf[13] = new Short((short) 6);
            info2.add(buf);
            buf = ArrayUtil.copyObjects(buf);
        }
        return info2;
    }

    /**
     * Same row shape as readForeignKeysFrom, but it selects rows whose szReferencedObject is the
     * given table, placing each referencing table and column in slots 6 and 7.
     */
    protected static ObjectArrayList readForeignKeysTo(String catalog, String schema, String table,
            AccessConnection solver, FileOptions options) throws SQLException {
        ObjectArrayList info2 = new ObjectArrayList(10);

        Object[] buf = new Object[] { catalog, schema, table, null, catalog, schema, null, null, null, null,
                null, null, null, null };

        SystemTable ms2 = solver.catalog.getRelationships(solver.mainStore, options.encoding);
        int[] ids = ms2.findAll("szReferencedObject", table);
        for (int i = 0; i < ids.length; i++) {
            int idx = ids[i];
            int flags = ms2.getInt(idx, "grbit");
            buf[6] = ms2.getString(idx, "szObject");
            buf[7] = ms2.getString(idx, "szColumn");
            buf[3] = ms2.getString(idx, "szReferencedColumn");
            buf[8] = new Short((short) (ms2.getShort(idx, "icolumn") + 1)); // icolumn counts from 0, KEY_SEQ from 1
            if ((flags & 2) != 0)
                buf[9] = new Short((short) 4);
            else if ((flags & 256) != 0)
                buf[9] = new Short((short) 0);
            else
                buf[9] = new Short((short) 3);
            if ((flags & 2) != 0)
                buf[10] = new Short((short) 4);
            else if ((flags & 4096) != 0)
                buf[10] = new Short((short) 0);
            else
                buf[10] = new Short((short) 3);
            buf[11] = buf[12] = ms2.getString(idx, "szRelationship");
            if ((flags & 2) != 0)
                buf[13] = new Short((short) 7);
            else
                buf[13] = new Short((short) 6);
            info2.add(buf);
            buf = ArrayUtil.copyObjects(buf);
        }

        return info2;
    }

    /**
     * Finds the complex-column row for col and the flat child table it points to. It picks the
     * child columns that hold the owner, row key, order and history values and stores them in
     * col.metaInfo. If either lookup row is missing, it returns leaving metaInfo unset.
     */
    private static final void loadMemoInfo(TableInfo info, ColumnValue col, AccessConnection parent,
            FileOptions options) throws SQLException {
        SystemTable sheetHeaders = parent.catalog.getComplexColumns(parent.mainStore, options.encoding);

        // MSysComplexColumns
        int x = -1;
        // An append-only column takes the first row of this table whose ComplexTypeObjectID is
        // above 39; others match by table id and column name.
        if (col.appendOnly) {
            int[] ids = sheetHeaders.findAll("ConceptualTableID", (info.kind) + "");
            for (int i = 0; i < ids.length; ++i) {
                if (sheetHeaders.getInt(ids[i], "ComplexTypeObjectID") > 39) {
                    x = ids[i];
                    break;
                }
            }
        } else {
            x = sheetHeaders.find("ConceptualTableID", (info.kind) + "", "ColumnName",
                    col.getString());
        }
        TableDefinition meta = null;
        if (x >= 0) {
            meta = new TableDefinition();
            meta.properties = options;
            meta.tableName = sheetHeaders.getString(x, "ColumnName");
            meta.rootPage = sheetHeaders.getInt(x, "ConceptualTableID");
            meta.dataPage = sheetHeaders.getInt(x, "FlatTableID");
            meta.id = sheetHeaders.getInt(x, "ComplexTypeObjectID");
            meta.flags = sheetHeaders.getInt(x, "ComplexID");
            // mapComplexType turns the complex type id into the code stored as columnCount;
            // readMemoValues treats 2000 as file attachments.
            meta.columnCount = mapComplexType(col, meta.id);

        } else {
            return;
        }

        // MSysObjects
        int idx = parent.catalog.getObjects(parent.mainStore, options.encoding).findFirst("Id", meta.dataPage + "");
        if (idx >= 0) {
            meta.path = parent.catalog.getObjects(parent.mainStore, options.encoding).getString(idx, "Name");
        } else {
            return;
        }

        TableInfo child = parent.findTable(meta.path, null, true);
        if (child == null) {
            throw SQLState.SQLException("Appendonly memo information was invalid", 139264);
        }
        AccessDatabase childResult = parent.loadTable(child, options);

        // Scans the child's fields. A type-93 field gives owner for append-only and
        // VersionHistory_ columns. Type-4 fields give schema (auto-increment, underscore after the
        // first character) or type (not auto-increment, leading underscore). A type -1 field gives
        // tableName for VersionHistory_ columns.
        for (int i = 0; i < childResult.fields.length; ++i) {
            if ((col.appendOnly || col.getString().startsWith("VersionHistory_"))
                    && (childResult.fields[i].getType() == 93)) {
                meta.owner = childResult.fields[i].getString();
            }
            if (childResult.fields[i].getType() == 4) {
                if (childResult.fields[i].isAutoIncrement()) {
                    if (childResult.fields[i].getString().indexOf("_") > 0) {
                        meta.schema = childResult.fields[i].getString();
                    }
                } else {
                    if (childResult.fields[i].getString().startsWith("_")) {
                        meta.type = childResult.fields[i].getString();
                    }
                }
            }
            if ((childResult.fields[i].getType() == -1) && (col.getString().startsWith("VersionHistory_"))) {
                meta.tableName = childResult.fields[i].getString();
            }
        }
        // owner is required for append-only columns, and both type and schema are required for
        // every column.
        if (col.appendOnly && (meta.owner == null)) {
            throw SQLState.SQLException("Appendonly memo information was invalid", 139264);
        }
        if ((meta.type == null) || (meta.schema == null)) {
            throw SQLState.SQLException("FlatTable information was invalid", 139264);
        }
        col.metaInfo = meta;
    }

    /**
     * Reads a row's values from the flat child table, filtering on the column saved as type and
     * ordering by the column saved as schema. It returns an array of values or pairs, or null when
     * no row matches.
     */
    protected final static Object[] readMemoValues(String mdHeader, ColumnValue col, int rowNo,
            AccessConnection parent) throws SQLException {
        FileOptions options = col.metaInfo.properties;
        TableInfo child = parent.findTable(mdHeader, options.encoding, true);
        AccessDatabaseMetaData mds2 = null;
        Statement sttmt = null;
        try {
            mds2 = AccessConnection.openSystemConnection(options, false);
            if (!parent.dbFile.equals(options.owner)) {
                mds2.setCatalog(parent.dbFile.getPath());
            }
            sttmt = mds2.createStatement();

            String sql = null;
            // With an owner column it selects owner and tableName pairs, skipping rows whose
            // tableName is null. Code 2000 selects FileName and FileData pairs. Otherwise it
            // selects the single Value column.
            if (col.metaInfo.owner != null) {
                sql = "select " + "\"" + col.metaInfo.owner + "\"" + "," + "\"" + col.metaInfo.tableName + "\""
                        + " from " + "\"" + col.metaInfo.path + "\"" + " where " + "\"" + col.metaInfo.type + "\""
                        + "=" + rowNo
                        + " and " + "\"" + col.metaInfo.tableName + "\"" + "!=null"
                        + " order by " + "\"" + col.metaInfo.schema + "\"" + ";";
            } else if (col.metaInfo.columnCount == 2000) {
                sql = "select FileName,FileData from " + "\"" + col.metaInfo.path + "\"" + " where " + "\""
                        + col.metaInfo.type + "\"" + "=" + rowNo
                        + " order by " + "\"" + col.metaInfo.schema + "\"" + ";";
            } else {
                sql = "select Value from " + "\"" + col.metaInfo.path + "\"" + " where " + "\"" + col.metaInfo.type
                        + "\"" + "=" + rowNo
                        + " order by " + "\"" + col.metaInfo.schema + "\"" + ";";
            }

            ResultSet rs = sttmt.executeQuery(sql);
            ObjectList result = new ObjectArrayList();

            // The result shape follows the query: two-element arrays for the first two forms,
            // single objects for Value.
            if (col.metaInfo.owner != null || col.metaInfo.columnCount == 2000) {
                while (rs.next()) {
                    result.add(new Object[] { rs.getObject(1), rs.getObject(2) });
                }
            } else {
                while (rs.next()) {
                    result.add(rs.getObject(1));
                }
            }
            rs.close();

            return (result.size() == 0) ? null : result.toArray();
        } finally {
            try {
                sttmt.close();
                mds2.close();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Inserts new rows for the given row into the flat child table. Append-only columns get one
     * row stamped with the current time; plain complex columns get one row per array element or
     * one for a single value. Attachment columns are refused with an error.
     */
    protected final static void writeMemoValue(ColumnValue col, int rowNo, Object value, AccessConnection parent,
            boolean appendOnly) throws SQLException {
        FileOptions options = col.metaInfo.properties;

        AccessDatabaseMetaData mds2 = null;
        PreparedStatement ps = null;
        try {
            mds2 = AccessConnection.openSystemConnection(options, false);
            if (!parent.dbFile.equals(options.owner)) {
                mds2.setCatalog(parent.dbFile.getPath());
            }

            String sql = null;
            String del_sql = null;
            // The append-only insert fills the owner column, the column named like col, and the
            // row key, in that order.
            if (col.appendOnly) {
                //Deal with append-only memo field
                sql = "insert into"
                        + " " + "\"" + col.metaInfo.path + "\"" + " (" + "\"" + col.metaInfo.owner + "\"" + ","
                        + "\"" + col.getString()
                        + "\"" + "," + "\"" + col.metaInfo.type + "\"" + ")" + " values(?,?," + rowNo + ")";
            } else {
                if (col.metaInfo.columnCount == 2000) {
                    //Deal with Attachment
                    sql = "insert into"
                            + " " + "\"" + col.metaInfo.path + "\"" + " (" + "FileName" + "," + "FileData" + ","
                            + "FileType" +
                            "," + "\"" + col.metaInfo.type + "\"" + ")" + " values(?,?,?," + rowNo + ")";
                    throw SQLState.SQLException("Do not support update/insert operation on Attachment column.",
                            40960);
                } else {
                    sql = "insert into"
                            + " " + "\"" + col.metaInfo.path + "\"" + " (" + "Value"
                            + "," + "\"" + col.metaInfo.type + "\"" + ")" + " values(?," + rowNo + ")";
                    // When the appendOnly argument is false, a delete of all the row's existing
                    // child rows is run before the insert.
                    if (!appendOnly) {
                        del_sql = "delete from " + "\"" + col.metaInfo.path + "\"" + "  where " + "\""
                                + col.metaInfo.type + "\"="
                                + rowNo + ";";
                    }

                }

            }
            ps = mds2.prepareStatement(sql);

            if (del_sql != null) {
                ps.executeUpdate(del_sql);
            }

            //Deal with Object:
            if (col.appendOnly) {
                // The owner column gets the current time and the second parameter gets the value
                // itself.
                ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                ps.setObject(2, value);
                ps.executeUpdate();
            } else {
                if (col.metaInfo.columnCount == 2000) {
                    sql = "insert into"
                            + " " + "\"" + col.metaInfo.path + "\"" + " (" + "FileName" + "," + "FileData" + ","
                            + "FileType" +
                            "," + "\"_" + col.metaInfo.tableName + "\"" + ")" + " values(?,?,?," + rowNo + ")";
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;

                        for (int i = 0; i < values.length; i++) {
                            if (!(values[i] instanceof File)) {
                                throw SQLState.SQLException("Need a java.io.File object for attachement type",
                                        139264);
                            }
                            File file = (File) values[i];
                            ps.setObject(1, file.getName());
                            FileInputStream fi = null;
                            try {
                                fi = new FileInputStream(file);
                            } catch (IOException e) {
                                throw SQLState.SQLException("Failed to read file object for attachement type", e,
                                        139264);
                            }
                            ps.setObject(2, fi);
                            ps.setString(3, file.getName().lastIndexOf('.') < 0 ? null
                                    : file.getName().substring(file.getName().lastIndexOf('.') + 1));
                            ps.executeUpdate();
                        }
                    } else {
                        if (!(value instanceof File)) {
                            throw SQLState.SQLException("Need a java.io.File object for attachement type", 139264);
                        }
                        File file = (File) value;
                        ps.setObject(1, file.getName());
                        FileInputStream fi = null;
                        try {
                            fi = new FileInputStream(file);
                        } catch (IOException e) {
                            throw SQLState.SQLException("Failed to read file object for attachement type", e,
                                    139264);
                        }
                        ps.setObject(2, fi);
                        ps.setString(3, file.getName().lastIndexOf('.') < 0 ? null
                                : file.getName().substring(file.getName().lastIndexOf('.') + 1));
                        ps.executeUpdate();
                    }

                } else {
                    // An array value inserts one child row per element, reusing the prepared
                    // statement.
                    if (value instanceof Object[]) {
                        Object[] objs = (Object[]) value;
                        for (int i = 0; i < objs.length; i++) {
                            ps.setObject(1, objs[i]);
                            ps.executeUpdate();
                        }
                    } else {
                        ps.setObject(1, value);
                        ps.executeUpdate();
                    }
                }
            }
        } finally {
            try {
                ps.close();
                mds2.close();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * For columns that are not append-only and have ids up to 39, maps the odd ids 23 to 39 to
     * fixed codes and rejects any other id. Append-only columns and ids above 39 all map to 2005.
     */
    private static int mapComplexType(ColumnValue col, int type) throws SQLException {
        if (!col.appendOnly && type <= 39) {
            switch (type) {
                case 23:
                    return 1116;
                case 25:
                    return 5;
                case 27:
                    return 4;
                case 29:
                    return 7;
                case 31:
                    return 8;
                case 33:
                    return 1117;
                case 35:
                    return 2;
                case 37:
                    return 12;
                case 39:
                    return 2000;
                default:
                    throw SQLState.SQLException("Unknown ComplexTypeObjectID " + type, 40960);
            }
        }
        // Reached for append-only columns regardless of the id, and for any id above 39.
        return 2005;
    }

}
