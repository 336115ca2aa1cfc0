/*
 * Base class for an open table: holds its lock mode, index file, tracer and a per-table cache of
 * row sets keyed by path strings. findCached and cacheEntry work as a pair, so one thread loads a
 * missing row set while others asking for the same key wait. The loader puts a marker in the cache
 * and later stores or removes the result, and other callers poll until the marker is gone.
 * openRecordChain builds a join level by level and caches each level under the previous key, '&',
 * and the next side's key. Subclasses supply row reading, value resolution, locking and column
 * creation.
 */
package com.valsalia.sql;

import com.valsalia.paradox.ByteArrayList;
import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.concurrent.LockableObject;
import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.global.IndexMap;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.sql.common.AbstractColumn;
import com.valsalia.sql.common.QualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public abstract class TableHandle extends LockableObject {
  final static protected int NO_ROW = -1;
  final static protected int ROW_ERROR = -2;
  //used to represent that a RowSet is being loaded
  private static final transient Object LOADING_MARKER = new Object();

  private transient int cacheLimit;
  /**
   * Sum of memorySize() plus ENTRY_OVERHEAD over the entries counted in the cache; cleaning starts
   * when it passes cacheLimit.
   */
  private transient int cacheBytes = 0;
  /**
   * Sum of use counts since the last cleaning; divided by the cache size, it sets the eviction
   * threshold.
   */
  private transient int cacheUses = 0;

  public static final int MAX_ROWS = 2000000;
  private static final int ENTRY_OVERHEAD = 32;

  @Override
  protected String getKindName() {
    return "table";
  }

  /**
   * Maps lockMode 0 to 6 to text, with 5 and 6 both giving shared read, and appends " idle" when
   * releasable. A mode outside 0 to 6 leaves the description null, which becomes "null idle"
   * through string concatenation if releasable.
   */
  protected String describeLock() {
    String description = null;
    if (isClosed()) {
      description = "CLOSED";
    }
    else {
      switch (lockMode) {
        case 0:
          description = "EXCLUSIVE WRITE";
          break;
        case 1:
          description = "EXCLUSIVE READ/WRITE";
          break;
        case 2:
          description = "SHARED WRITE";
          break;
        case 3:
          description = "SHARED READ/WRITE";
          break;
        case 4:
          description = "EXCLUSIVE READ";
          break;
        case 5:
        case 6:
          description = "SHARED READ";
          break;
      }
      if (isReleasable()) {
        description += " idle";
      }
    }
    return description;
  }

  protected int lockMode;
  protected StatementTracer tracer;
  protected IndexFile file;
  protected String tableName = null;
  protected transient Object[] rowBuffer = null;
  protected transient ObjectHashTable cache = null;
  protected transient IndexMap rowSet = null;
  protected int flags;

  protected TableHandle(String absoluteFilePath, String processId, int _lockMode,
      int flags, int tableMode, int sqlID, int cacheLimit) throws SQLException {
    super(absoluteFilePath, processId, _lockMode, tableMode, sqlID);
    lockMode = _lockMode;
    this.flags = flags;
    this.cacheLimit = cacheLimit;
  }

  /**
   * The file reference is cleared even when close throws, and that exception is swallowed. The
   * cache is not touched here; close() clears it.
   */
  protected void closeResources() {
    if (file != null) {
      try {
        file.close();
      }
      catch (Exception ignored) {
      }
      finally {
        file = null;
      }
    }
    if (tracer != null) {
      tracer.close();
      tracer = null;
    }
    this.rowSet = null;
    this.rowBuffer = null;
  }

  abstract protected int executeUpdate(int noteParameter, String sql,
                                       Object[] operands) throws SQLException;

  public int getFlags() {
    return flags;
  }

  public String getTableName() {
    return tableName;
  }

  protected void releaseCachedRows(SqlStatement stmt) throws SQLException {
    // Clears the whole cache only when some bytes are counted; cacheUses is not reset here.
    if (this.cacheBytes > 0 && cache != null) {
      cache.clear();
      this.cacheBytes = 0;
    }
  }

  /**
   * A null or uncacheable entry is removed instead of stored. This also clears a loading marker,
   * so threads waiting in findCached get null and load the entry themselves. Otherwise, if the
   * byte count is over the limit, the cache is pruned first and the counters are rebuilt from the
   * entries that survive.
   */
  protected void cacheEntry(String cacheKey, RowSet entry) {
    synchronized (cache) {
      if ( (entry == null) || entry.uncacheable) {
        cache.remove(cacheKey);
      }
      else {
        if (this.cacheBytes > cacheLimit) { //cleanCache
          Object[] currentEntries = cache.keys();
          final int used = cacheUses;
          // The average uses per cache entry, using integer division. Example: 30 uses over 10
          // entries gives 3, so the else branch keeps RowSets used at least 3 times and drops the
          // rest. The count also includes loading markers, which are never evicted because they
          // are not RowSets.
          final int lowestUse = used / cache.size();
          cacheBytes = 0;
          cacheUses = 0;

          // With an average of 1 or less, an entry at or below it is dropped only at odd key
          // positions, so about half of the rarely used entries survive; survivors get useCount
          // reset to 0.
          if (lowestUse <= 1) {
            for (int i = 0; i < currentEntries.length; i++) {
              Object obj = cache.get(currentEntries[i]);
              if (obj instanceof RowSet) {
                final RowSet other = (RowSet) obj;
                if (other.useCount <= lowestUse && i % 2 != 0) {
                  cache.remove(currentEntries[i]);
                }
                else {
                  other.useCount = 0;
                  this.cacheBytes += other.memorySize() + ENTRY_OVERHEAD;
                }
              }
            } //end for
          }
          else {
            for (int i = 0; i < currentEntries.length; i++) {
              Object obj = cache.get(currentEntries[i]);
              if (obj instanceof RowSet) {
                final RowSet other = (RowSet) obj;
                if (other.useCount >= lowestUse) {
                  other.useCount = 0;
                  cacheBytes += other.memorySize() + ENTRY_OVERHEAD;
                }
                else {
                  cache.remove(currentEntries[i]);
                }
              }
            }
          }

          // If the survivors still exceed the limit, only RowSets at key positions 0, 3, 6, and so
          // on are kept, and their bytes are recounted.
          if (cacheBytes > cacheLimit) {
            cacheBytes = 0;
            for (int i = 0; i < currentEntries.length; i++) {
              Object obj = cache.get(currentEntries[i]);
              if (obj instanceof RowSet) {
                final RowSet other = (RowSet) obj;
                if ( (i % 3) == 0) { //keep every third entry, free the rest
                  cacheBytes += other.memorySize() + ENTRY_OVERHEAD;
                }
                else {
                  cache.remove(currentEntries[i]);
                }
              }
            }
          }

        } //end if
        // The new entry is added after any pruning, so the total may exceed cacheLimit by up to
        // this entry's size.
        cacheBytes += entry.memorySize() + ENTRY_OVERHEAD;
        cacheUses += entry.useCount;
        cache.put(cacheKey, entry);
      }

    }
  }

  /**
   * Returns a cached RowSet and bumps its use counters, or returns null. With noCache false, null
   * means this caller has just put LOADING_MARKER under path and must later pass its result to
   * cacheEntry, which replaces or removes the marker. While another thread's marker is present, it
   * sleeps 20 ms and retries; interrupts are ignored.
   */
  protected RowSet findCached(String path, boolean noCache) {
    RowSet entry = null;
    Object oldEntry;
    for (;;) {
      //get or put into cache -- might be null
      synchronized (cache) {
        oldEntry = cache.get(path);
        if ( (oldEntry == null) && !noCache) {
          cache.put(path, LOADING_MARKER);
        }
      }
      if (oldEntry == null) {
        break;
      }
      if (oldEntry instanceof RowSet) {
        entry = (RowSet) oldEntry;
        entry.useCount++;
        cacheUses++;
        break;
      }
      else if (oldEntry == LOADING_MARKER) {
        try {
          Thread.sleep(20L);
        }
        catch (InterruptedException e) {}
      }
    }

    return entry;
  }

  protected ResultRows openRecordChain(RowBuffer row, Object[] db, int[] r, int param,
                                       FileOptions options, String tag) throws
      SQLException {
    // r lists positions in db; the first ColumnRef is opened directly, and its joinKey is used for
    // every later level.
    ColumnRef firstRc = (ColumnRef) db[r[0]];
    //fill for level 0
    RowSet entry = openRecord(row, firstRc, param, options, tag, true);
    int key = firstRc.joinKey;
    for (int i = 1; i < r.length; i++) {
      // Once a level has no rows, the remaining levels are skipped and the empty result is
      // projected.
      if (entry.rowCount() == 0) {
        break; //empty table
      }
      entry = this.openChainedRecord(key, row, entry, (ColumnRef) db[r[i]], param,
                                     options, tag);
    }
    return entry.toRows(firstRc.projection);
  }

  //joins the rows of record with the rows matched by rc; the result is cached under
  //the record's key followed by the master side key
  private final RowSet openChainedRecord(int key, RowBuffer row,
                                   RowSet record, ColumnRef rc,
                                   int param, FileOptions options, String tag) throws
      SQLException {
    RowSet mtable = null; //entry for master table
    String mkey; //key for record in master table side
    // With 8 rows or fewer on the left side, the master rows are not opened; the key is the bound
    // column text, and matches are resolved row by row below unless master rows are already cached
    // under that key. A larger left side opens the master rows and uses their name as the key.
    if (record.rowCount() <= 8) {
      mkey = ColumnRef.bind(rc,
                            rc.tableAlias, rc.columnName).toString();
    }
    else {
      //open master table
      mtable = openRecord(row, rc, param, options, tag, true);
      mkey = mtable.name;
    }

    //path as temp key of record in master table side and
    //it is where result is cached
    String path = record.name + '&' + mkey;
    // A finished join for this path is returned at once; otherwise, when caching is on, this
    // thread now holds the loading marker for path.
    RowSet entry = findCached(path, rc.noCache);
    if (entry != null) {
      return entry;
    }

    try {
      if (mtable == null) { //master rows not opened yet

        Object obj = cache.get(mkey);
        if (obj instanceof RowSet) {
          mtable = (RowSet) obj;
        }
      }

      if (mtable == null) { //resolve the matching rows directly
        Object pointers = resolveValue(row, record, rc, param, options, tag);
        // resolveValue yields either an IntList or a ByteArrayList of matching row pointers; any
        // other type fails the cast.
        if (pointers instanceof IntList) {
          entry = new DerivedRowSet(path, (IntList) pointers, record.flags);
        }
        else {
          entry = new ListRowSet(path,
                         (ByteArrayList) pointers, record.flags);
        }
      }
      else {
        entry = RowSetOps.combineRowSets(path, key, record, mtable);
      }
      return entry;
    }
    finally {
      // This runs even when building throws. entry is then null, so cacheEntry removes the marker
      // and waiting threads stop polling. A result built from an uncacheable master set is marked
      // uncacheable, so cacheEntry drops it rather than storing it.
      if (entry != null) {
        entry.uncacheable = (mtable != null && mtable.uncacheable);
      }
      if (!rc.noCache) {
        cacheEntry(path, entry);
      }
    }
  }

  abstract protected RowSet openRecord(RowBuffer row,
                                        ColumnRef rc, int recordCountLimit,
                                        FileOptions options, String tag,
                                        boolean c) throws SQLException;

  public ResultSet query() throws SQLException {
    Vector values = new Vector();
    fillRows(values);
    return buildResultSet(values, null);
  }

  /**
   * Fills values with the rows that query() turns into a result set.
   * @param values Vector
   * @throws SQLException
   */
  abstract public void fillRows(Vector values) throws SQLException;

  abstract protected ResultSet buildResultSet(Vector r, String tag) throws
      SQLException;

  abstract public DbFile getLockHandle();

  abstract protected Object resolveValue(RowBuffer row, RowSet entry, BinaryOperation rc,
                                         int idx, FileOptions options, String tag) throws
      SQLException;

  abstract protected AbstractColumn getColumnInfo(int columnIndex) throws SQLException;

  /**
   * Snapshots the values under the cache lock, then filters TableHandle instances outside it,
   * clearing each copied slot as it goes.
   */
  public static Vector collectTables(ObjectHashTable cache) {
    Object entries[] = null;
    final Vector elements;
    synchronized (cache) {
      entries = cache.values();
    }
    elements = new Vector(entries.length);
    for (int i = 0; i < entries.length; i++) {
      if (entries[i] instanceof TableHandle) {
        elements.addElement(entries[i]);
      }
      entries[i] = null;
    }
    entries = null;
    return elements;
  }

  abstract public int setLock(boolean wait, int noteParameter) throws
      SQLException;

  abstract public int getColumnCount();

  protected void traceStatement(String sql, Object[] params) throws SQLException {
    logStatement(sql, params, 0);
  }

  protected void logStatement(String sql, Object[] params, int debugLevel) throws SQLException {
    if (params != null) {
      // Tracing happens only when params is non-null and flags equals exactly 4096, not when 4096
      // is merely one of several bits.
      if (flags == 4096) {
        StatementTracer.trace(this, sql, params, debugLevel);
      }
    }
  }

  @Override
  public void close() throws SQLException {
    if (cache != null) {
      cache.clear();
      cache = null;
      cacheBytes = 0;
    }
    rowBuffer = null;
    rowSet = null;
  }

  abstract protected boolean matchesValue(Object value, byte[] key);

  abstract protected int indexOfColumn(String columnName);

  public static final String buildSuffixedKey(
      DbFile file, int objType, String suffix) throws SQLException {
    // Example: objType 65 appends the character 'A' before "&" and the suffix; the char cast keeps
    // only the low 16 bits of objType.
    return file.getFullPath() + (char) objType + "&" + suffix;
  }

  public static final String buildKey(
      DbFile table, int objType) throws SQLException {
    return table.getFullPath() + (char) objType;
  }

  abstract protected void discard(Object key);

  abstract protected int lookupIndex(ColumnSource dc, String actName) throws
      SQLException;

  abstract protected ResultColumn openColumn(ColumnSource dc, int tag,
                                             String caption) throws SQLException;

  abstract protected void applyRecordChange(SqlStatement sst);

  abstract protected ResultColumn createColumn(RowAccessor r, int noteParameter,
                                                 QualifiedName qcName,
                                                 int flags, String tag) throws
      SQLException;
}
