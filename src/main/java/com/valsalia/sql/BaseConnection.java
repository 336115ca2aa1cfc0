/*
 * Provides the shared JDBC Connection logic for a file-based database driver: it creates and
 * registers statements, runs transactions and savepoints through a TransactionContext, executes
 * parsed SQL requests and answers metadata queries from directories and stored view definitions.
 * SQL text is parsed by one SelectParser into requests and wrapped in a CachedStatement. That
 * statement runs through executeAndCollect or executeFirst, and finishQuery then either keeps it
 * in resultCache, keyed by its SQL text, or schedules it to close. Subclasses supply table
 * cursors, table file lookup and most DDL through abstract methods. Views are kept in one text
 * file per catalog of CREATE VIEW statements, cached in viewCache and reread when the file's
 * modification time increases.
 */
package com.valsalia.sql;

import com.valsalia.paradox.RowIndexTree;
import com.valsalia.paradox.StringSplitter;
import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileFactory2;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.concurrent.RealFile;
import com.valsalia.aggregate.Expression;
import com.valsalia.aggregate.IndexedRef;
import com.valsalia.aggregate.Operators;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.Constants;
import com.valsalia.global.ExpiryWorker;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.global.EncodingUtils;
import com.valsalia.sql.common.AbstractConnection;
import com.valsalia.sql.common.SqlIdentifier;
import com.valsalia.sql.common.TransactionHandler;
import com.valsalia.sql.common.ArrayResultSet;
import com.valsalia.sql.common.QualifiedName;
import com.valsalia.sql.common.SavepointImpl;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public abstract class BaseConnection extends AbstractConnection implements Connection {

  /**
   * Static, so one set of counters serves every connection in the JVM. It has one slot per
   * Driver_Infos entry and is indexed by the raw config.driverIndex. executeOne raises these
   * counts only when evaluationMode is set, and throws a limitedFunction error once a slot passes
   * its threshold.
   */
  private static int[] callCounters = new int[SQLState.Driver_Infos.length];

  /**
   * Holds the isolation level, autoCommit and readOnly flags, the holdability (commitMode) and the
   * tables opened in the current transaction; every transaction method here reads or writes it.
   */
  protected TransactionContext session;

  /**
   * One parser serves the whole connection; parseStatements locks on it because parseSql and parse
   * are two calls that work on the same parser state.
   */
  private SelectParser parser;

  /**
   * Built lazily by getMetaData and set back to null by close.
   */
  private transient DatabaseMetaData metaData = null;

  /**
   * Head of the warning chain; addWarning appends to it under warningLock, and clearWarnings drops
   * the whole chain.
   */
  private SQLWarning warnings = null;

  private Object warningLock = new Object();

  /**
   * Created as an empty HashMap the first time getTypeMap is called, unless setTypeMap has already
   * stored a map, which may be null.
   */
  private Map typeMap = null;

  /**
   * registered statements, held directly or through a WeakReference
   */
  private ObjectArrayList statementList = new ObjectArrayList(100);

  /**
   * Created on the first cacheResult call; it schedules each cached query to expire after
   * delayedCloseMillis.
   */
  private transient ExpiryWorker statementCache = null;

  /**
   * Maps SQL text to a finished CachedStatement. getOrCreateResult removes the entry it returns,
   * so a cached query is handed to one caller until finishQuery puts it back.
   */
  private ObjectHashTable resultCache = new ObjectHashTable();

  /**
   * A single reusable slot passed to executeInsert: it goes in holding inParams and comes back
   * holding a ResultSet of generated keys when keys were produced. Only the synchronized execute
   * methods reach it.
   */
  private Object[] outputHolder = new Object[1];

  /**
   * Maps a catalog path to its ViewCatalog, with "" as the key for a null catalog.
   */
  private ObjectHashTable viewCache = new ObjectHashTable(16, true);

  /**
   * Name part of the view file; loadViewInfo passes it with the database file's base name, or with
   * hdbViewDirName for a directory, to locate the file.
   */
  private static final String viewDirName = "vws";

  private static final String hdbViewDirName = "hdbview";

  /**
   * Maps qualified table names to resolved files; getTableFile clears it completely once it holds
   * more than 300 entries.
   */
  private ObjectHashTable tableFileCache = new ObjectHashTable();

  /**
   * config is filled by the superclass constructor from the FileOptions given to this class, so
   * this cast holds for the life of the connection.
   */
  protected FileOptions getSettings() {
    return (FileOptions) config;
  }

  /**
   * Returns the URL, or "" once finalize has set config to null, so toString never throws.
   */
  public String toString() {
    try {
      return config.url;
    } catch (NullPointerException e) {
      return "";
    }
  }

  /**
   * Groups the child statements by the table each one works on, matching tables by identity, and
   * appends one StatementGroup per table to inArray. Example: s1 and s2 on table A and s3 on B
   * give [A: s1, s2] and [B: s3]. Null children, and statements whose getTable throws, are
   * skipped. Groups already in inArray are reused, so repeated calls add to them.
   */
  @Override
  public void collectDescendants(Vector inArray) {
    // Holding the children lock keeps the index loop in range while other threads add or remove
    // statements.
    synchronized (children) {
      for (int i = 0; i < children.size(); i++) {
        SqlStatement statement = (SqlStatement) children.elementAt(i);
        if (statement == null) {
          continue;
        }
        TableHandle tb;
        try {
          tb = statement.getTable();
        } catch (SQLException e) {
          continue;
        }
        StatementGroup cont = null;
        for (int j = 0; j < inArray.size(); j++) {
          StatementGroup tmp = ((StatementGroup) inArray.elementAt(j));
          // Reference comparison: two handles for the same table file count as different tables
          // here.
          if (tb == tmp.table) {
            cont = tmp;
          }
        }
        if (cont == null) {
          cont = new StatementGroup(tb);
          inArray.addElement(cont);
        }
        cont.statements.addElement(statement);
      }
    }
  }

  /**
   * Opens a table for editing. Fails if the opened table is read-only.
   */
  public Database openUpdatableTable(int purposes, QualifiedName table, int retrieveType, int fetchSize, boolean cacheDuplicateRows) throws SQLException {
    // Uses the normal openTable path, so the same transaction locking and statement reuse applies
    // before the updatable check is made.
    AbstractCursor h = this.openTable(purposes, table, retrieveType, fetchSize, cacheDuplicateRows);
    if (h instanceof Database) {
      return (Database) h;
    }
    // The cursor is released before the exception is thrown, so the refused read-only handle is
    // not left open.
    ResourceUtil.release(h, -1);
    throw SQLState.SQLException("Got an readonly table but wish to get an updatable table " + table.getTable(), 147456);
  }

  /**
   * Opens a table according to the parameters. Within a transaction an already opened statement of the session is reused, and a newly
   * opened table is locked for the given purposes.
   */
  protected AbstractCursor openTable(int purposes, QualifiedName table, int retrieveType, int fetchSize, boolean cacheDuplicateRows) throws SQLException {
    // Whenever getNestedCount() is positive, the requested fetch size is replaced by 1.
    if (getNestedCount() > 0) {
      fetchSize = 1;
    }
    DbFile file = this.getTableFile(table);
    SqlStatement statement;

    AbstractCursor table2;
    // Without transactions every call opens a fresh cursor and only reports the new statement
    // through doTransaction(300); nothing is locked or remembered in the session.
    if (session.isolationLevel == Connection.TRANSACTION_NONE) {
      table2 = openTableCursor(session, file, table, retrieveType, fetchSize, cacheDuplicateRows);
      if (table2 instanceof Database) {
        doTransaction(300, ((Database) table2).statement);
      }
      return table2;
    }

    // Inside a transaction the session is first asked for a statement already opened on this table
    // and file; if there is one, it is reused through openTableByStatement and no new lock is
    // taken.
    statement = session.findStatement(table, file);

    if (statement == null) {
      table2 = openTableCursor(session, file, table, retrieveType, fetchSize, cacheDuplicateRows);
      if (table2 instanceof Database) {
        Database h = (Database) table2;
        doTransaction(300, h.statement);
        // Decides whether the new table is locked: purposes 73, 75, 76 and 77 always lock, 74
        // locks only under SERIALIZABLE, and any other purpose returns unlocked. Example: purpose
        // 74 under REPEATABLE_READ returns at once, while under SERIALIZABLE it falls through to
        // lock().
        switch (purposes) {
        case 73:
        case 75:
        case 76:
        case 77:
          break;
        case 74:
          if (session.isolationLevel != Connection.TRANSACTION_SERIALIZABLE) {
            return table2;
          }
          break;
        default:
          return table2;
        }

        // Locking comes before addOperation, so the session only records statements it actually
        // holds a lock on; later findStatement calls in the same transaction return this
        // statement.
        h.statement.lock();
        // remember the locked table for the rest of the transaction
        session.addOperation(h.statement);
      }
    } else {
      table2 = openTableByStatement(statement, table.getAlias(), retrieveType, fetchSize, cacheDuplicateRows);
    }

    return table2;
  }

  /**
   * Chooses the cursor class from the isolation level; a null session counts as TRANSACTION_NONE,
   * so both NONE and READ_UNCOMMITTED get the plain RecordSetBase.
   */
  public static RecordSetBase newTableCursor(TransactionContext session, String alias, QualifiedName table, int retrieveType, FileOptions settings) {

    switch (session == null ? Connection.TRANSACTION_NONE : session.isolationLevel) {
    case Connection.TRANSACTION_READ_COMMITTED:
      return new CachedRecordSet2(session, alias, table, retrieveType, settings);
    case Connection.TRANSACTION_REPEATABLE_READ:
    case Connection.TRANSACTION_SERIALIZABLE:
      return new PrefetchedResultSet(session, alias, table, retrieveType, settings);
    default:
      return new RecordSetBase(session, alias, table, retrieveType, settings);
    }
  }

  /**
   * Same selection as newTableCursor, but over the DataTable family: READ_COMMITTED,
   * REPEATABLE_READ/SERIALIZABLE, and the default for everything else.
   */
  public static DataTable newSelectCursor(TransactionContext session, String alias, QualifiedName table, int retrieveType, FileOptions settings) {

    switch (session == null ? Connection.TRANSACTION_NONE : session.isolationLevel) {
    case Connection.TRANSACTION_READ_COMMITTED:
      return new PendingChangesTable(session, alias, table, retrieveType, settings);
    case Connection.TRANSACTION_REPEATABLE_READ:
    case Connection.TRANSACTION_SERIALIZABLE:
      return new ReleasableRef(session, alias, table, retrieveType, settings);
    default:
      return new DataTable(session, alias, table, retrieveType, settings);
    }
  }

  /**
   * Same selection again for the TableCursor family; a null session gives a plain TableCursor.
   */
  public static TableCursor newQueryCursor(TransactionContext session, String alias, QualifiedName table, int retrieveType, FileOptions settings) {

    switch (session == null ? Connection.TRANSACTION_NONE : session.isolationLevel) {
    case Connection.TRANSACTION_READ_COMMITTED:
      return new CachedRecordSet(session, alias, table, retrieveType, settings);
    case Connection.TRANSACTION_REPEATABLE_READ:
    case Connection.TRANSACTION_SERIALIZABLE:
      return new FilteredStatement(session, alias, table, retrieveType, settings);
    default:
      return new TableCursor(session, alias, table, retrieveType, settings);
    }
  }

  /**
   * The session argument may be null: collectTableColumns and getTableIndexInfo call this without
   * a transaction to read metadata.
   */
  protected abstract AbstractCursor openTableCursor(TransactionContext session, DbFile dir, QualifiedName table, int retrieveType, int fetchSize, boolean cacheDuplicateRows)
      throws SQLException;

  protected abstract Database openTableByStatement(SqlStatement statement, String alias, int retrieveType, int fetchSize, boolean cacheDuplicateRows) throws SQLException;

  /**
   * Searches newest first and returns the first AbstractStatement with the given id, or null. In
   * weak mode a collected statement reads back as null; null fails the instanceof test, so the
   * search skips it.
   */
  public AbstractStatement findStatement(int id) {
    synchronized (statementList) {
      for (int i = statementList.size() - 1; i >= 0; i--) {
        Statement statement;
        if (config.hostConfigured) {
          statement = (Statement) statementList.get(i);
        } else {
          statement = (Statement) ((WeakReference) statementList.get(i)).get();
        }
        if (statement instanceof AbstractStatement) {
          if (((AbstractStatement) statement).getStatementId() == id) {
            return (AbstractStatement) statement;
          }
        }
      }
    }
    return null;
  }

  /**
   * When the connection is host-configured and bufferSize is exactly 4096, lockTimeout is raised
   * to at least 300000 and delayedCloseMillis to at least 30000. Example: lockTimeout 60000
   * becomes 300000, while 400000 is kept. The caller's settings object is changed in place.
   */
  protected BaseConnection(FileOptions settings, Properties dsProp, TransactionHandler connectionProperties) throws SQLException {
    super(settings, dsProp, connectionProperties);
    if (settings.hostConfigured && settings.bufferSize == 4096) {
      if (settings.lockTimeout < 300000) {
        settings.lockTimeout = 300000;
      }
      if (settings.delayedCloseMillis < 30000) {
        settings.delayedCloseMillis = 30000;
      }
    }
    parser = new SelectParser(settings);
    // For driverIndex 10 the parser's lexer is switched to dialect 5 before any SQL is parsed.
    if (settings.driverIndex == 10) {
      parser.lexer.dialect = 5;
    }
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  /**
   * The default holdability comes from the session's current commitMode, which setHoldability
   * changes.
   */
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return this.prepareCall(sql, resultSetType, resultSetConcurrency, session.commitMode);
  }

  /**
   * Registration lets commit() call afterCommit on the statement and lets close() close it.
   */
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    checkOpen();
    CallableStatementImpl stmt = new CallableStatementImpl(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    registerStatement(stmt);
    return stmt;
  }

  /**
   * SQL is passed through unchanged; escapes are handled later by getOrCreateResult.
   */
  public String nativeSQL(String sql) throws SQLException {
    return sql;
  }

  /**
   * Acts only when the flag actually changes, and commits pending work first, so the switch never
   * splits a transaction. Turning auto-commit off under TRANSACTION_NONE also raises the level to
   * READ_UNCOMMITTED, because setIsolationLevel(NONE) would otherwise force auto-commit back on.
   */
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    synchronized (this) {
      checkOpen();
      if (session.autoCommit != autoCommit) {
        commit();
        session.autoCommit = autoCommit;
        if (!autoCommit) {
          if (session.isolationLevel == Connection.TRANSACTION_NONE) {
            setIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
          }
        }
      }
    }
  }

  public boolean getAutoCommit() throws SQLException {
    synchronized (this) {
      checkOpen();
      return session.autoCommit;
    }
  }

  /**
   * The session commit runs under the connection lock; afterCommit then runs on each live
   * statement under the statementList lock only. Failures are chained with the newest first.
   * Example: the session fails with E0 and one statement fails with E1, so E1 is thrown with E0 as
   * its next exception. Warnings are cleared even when something failed.
   */
  public void commit() throws SQLException {
    SQLException exce = null;
    synchronized (this) {
      checkOpen();
      try {
        session.commit();
      } catch (SQLException e) {
        exce = e;
      }
    }
    synchronized (statementList) {
      // Walks from newest to oldest; in weak mode a collected statement reads back as null and is
      // skipped.
      for (int i = statementList.size() - 1; i >= 0; i--) {
        AbstractStatement statement;
        if (config.hostConfigured) {
          statement = (AbstractStatement) statementList.get(i);
        } else {
          statement = (AbstractStatement) ((WeakReference) statementList.get(i)).get();
        }
        if (statement != null) {
          try {
            statement.afterCommit();
          } catch (SQLException e) {
            e.setNextException(exce);
            exce = e;
          }
        }
      }

      clearWarnings();
    }
    if (exce != null) {
      throw exce;
    }
  }

  /**
   * Unlike commit, rollback does not notify the registered statements.
   */
  public void rollback() throws SQLException {
    SQLException exce = null;
    synchronized (this) {
      checkOpen();
      try {
        session.rollback();
      } catch (SQLException e) {
        exce = e;
      }
    }
    if (exce != null) {
      throw exce;
    }
  }

  /**
   * Rolls back to the named savepoint, or the whole transaction if the name is null.
   */
  protected void rollbackToSavepoint(String savepointName) throws SQLException {
    // A null name means a full rollback, while an empty name is an error. Both checks run before
    // the connection is checked for being open, so a null name on a closed connection reaches
    // rollback(), which checks it.
    if (savepointName == null) {
      rollback();
      return;
    }
    if (savepointName.length() == 0) {
      throw SQLState.SQLException("savepoint name is null", 270337);
    }
    SQLException exce = null;
    synchronized (this) {
      checkOpen();
      if (session.autoCommit) {
        throw SQLState.SQLException("connection is autocommit", 139299);
      }
      try {
        session.rollbackTo(savepointName);
      } catch (SQLException e) {
        exce = e;
      }
    }
    if (exce != null) {
      throw exce;
    }
  }

  /**
   * Unlike rollbackToSavepoint, a null name is rejected here, since there is nothing to release.
   */
  protected void releaseSavepointNamed(String savepointName) throws SQLException {
    if (savepointName == null || savepointName.length() == 0) {
      throw SQLState.SQLException("savepoint name is null", 270337);
    }
    SQLException exce = null;
    synchronized (this) {
      checkOpen();
      if (session.autoCommit) {
        throw SQLState.SQLException("connection is autocommit", 139299);
      }
      try {
        session.releaseSavepoint(savepointName);
      } catch (SQLException e) {
        exce = e;
      }
    }
    if (exce != null) {
      throw exce;
    }
  }

  /**
   * Passing a null name asks the session for an unnamed savepoint; savepoints are refused while
   * auto-commit is on.
   */
  protected SavepointInfo newSavepointHandle() throws SQLException {
    synchronized (this) {
      checkOpen();
      if (session.autoCommit) {
        throw SQLState.SQLException("connection is autocommit", 139299);
      }
      return session.setSavepoint(null);
    }
  }

  /**
   * The name is checked before the lock is taken, so a bad name fails even on a closed connection.
   */
  protected SavepointInfo newNamedSavepointHandle(String name) throws SQLException {
    if (name == null || name.length() == 0) {
      throw SQLState.SQLException("savepoint name is null", 270337);
    }
    synchronized (this) {
      checkOpen();
      if (session.autoCommit) {
        throw SQLState.SQLException("connection is autocommit", 139299);
      }
      return session.setSavepoint(name);
    }
  }

  /**
   * The closed flag is tested outside the lock for speed and again inside it, so two threads
   * cannot both clean up. Setting it before any other step means finishQuery, called as statements
   * close, closes their queries at once instead of caching them.
   */
  public void close() throws SQLException {
    if (closed) {
      return;
    }
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
      // Cached queries are force-closed before the rollback, so none of them still holds a table
      // while the session releases everything.
      flushResults();

      SQLException exce = null;
      try {
        session.rollback();
      } catch (SQLException e) {
        exce = e;
      } finally {
        // closeAll runs in finally, so the session's tables are released even when the rollback
        // throws.
        session.closeAll();
      }
      try {
        synchronized (statementList) {
          // Removes the last entry first, then re-reads the size instead of decrementing, so the
          // loop stays in range if closing a statement changes the list.
          int i = statementList.size() - 1;
          while (i >= 0) {
            Statement statement;
            if (config.hostConfigured) {
              statement = (Statement) statementList.get(i);
            } else {
              statement = (Statement) ((WeakReference) statementList.get(i)).get();
            }
            statementList.remove(i);
            if (statement != null) {
              try {
                statement.close();
              } catch (SQLException e) {
                // Close failures are chained in front of the rollback failure, so the caller
                // receives every error from the shutdown.
                e.setNextException(exce);
                exce = e;
              }
            }
            i = statementList.size() - 1;
          }
        }
      } finally {
        clearWarnings();
        metaData = null;

        // Only a connection with a parent reports its closing, through doTransaction(201).
        if (parent != null) {
          doTransaction(201, this);
        }
        if (exce != null) {
          throw exce;
        }
      }
    }
  }

  /**
   * Close errors are swallowed here. Clearing config afterwards is why toString falls back to ""
   * after finalization.
   */
  protected void finalize() {
    try {
      close();
    } catch (SQLException e) {
    }
    statementList = null;
    config = null;
    session = null;
  }

  public boolean isClosed() throws SQLException {
    return closed;
  }

  /**
   * Built once and reused until close sets it back to null.
   */
  public DatabaseMetaData getMetaData() throws SQLException {
    checkOpen();
    if (metaData == null) {
      metaData = new ConnectionMetaData(this, config.charSet);
    }
    return metaData;
  }

  /**
   * The flag is only stored in the session; this method enforces nothing itself.
   */
  public void setReadOnly(boolean readOnly) throws SQLException {
    synchronized (this) {
      checkOpen();
      session.readOnly = readOnly;
    }
  }

  public boolean isReadOnly() throws SQLException {
    synchronized (this) {
      checkOpen();
      return session.readOnly;
    }
  }

  /**
   * The name is normalized first, so "'db1'" is stored as db1, and "." or "" is stored as null,
   * which turns off the catalog prefix in qualifiedName.
   */
  public void setCatalog(String catalog) throws SQLException {
    checkOpen();
    getSettings().catalog = normalizeName(catalog);
  }

  public String getCatalog() throws SQLException {
    checkOpen();
    return getSettings().catalog;
  }

  /**
   * The commit runs before the level is checked, so even a rejected level ends the current
   * transaction first.
   */
  public void setTransactionIsolation(int level) throws SQLException {
    synchronized (this) {
      checkOpen();
      commit();
      if (level != Connection.TRANSACTION_READ_UNCOMMITTED && level != Connection.TRANSACTION_READ_COMMITTED && level != Connection.TRANSACTION_REPEATABLE_READ
          && level != Connection.TRANSACTION_SERIALIZABLE && level != Connection.TRANSACTION_NONE) {
        throw SQLState
            .SQLException(
                "Connection.setTransactionIsolation(int level) only accept Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE, or Connection.TRANSACTION_NONE",
                139299);
      }
      setIsolationLevel(level);
    }
  }

  /**
   * Choosing TRANSACTION_NONE forces auto-commit on without committing; callers that need a
   * commit, such as setTransactionIsolation, do it first.
   */
  protected void setIsolationLevel(int level) {
    session.isolationLevel = level;
    if (level == Connection.TRANSACTION_NONE) {
      session.autoCommit = true;
    }
  }

  public int getTransactionIsolation() throws SQLException {
    synchronized (this) {
      checkOpen();
      return session.isolationLevel;
    }
  }

  /**
   * setNextWarning appends to the end of the chain, so warnings keep their arrival order.
   */
  public void addWarning(SQLWarning warning) {
    synchronized (warningLock) {
      if (this.warnings == null) {
        this.warnings = warning;
      } else {
        this.warnings.setNextWarning(warning);
      }
    }
  }

  /**
   * Requires an open connection, but clearWarnings does not, so close() can clear them after
   * closed is set.
   */
  public SQLWarning getWarnings() throws SQLException {
    checkOpen();
    synchronized (warningLock) {
      return warnings;
    }
  }

  public void clearWarnings() throws SQLException {
    synchronized (warningLock) {
      warnings = null;
    }
  }

  /**
   * Reads entries [0] and [1] of the Version_Infos row for this driver; the driver version methods
   * below read the same entries.
   */
  protected int getVersionMajor() {
    return SQLState.Version_Infos[getDriverIndex()][0];
  }

  protected int getVersionMinor() {
    return SQLState.Version_Infos[getDriverIndex()][1];
  }

  protected int getDriverMajor() {
    return SQLState.Version_Infos[getDriverIndex()][0];
  }

  protected int getDriverMinor() {
    return SQLState.Version_Infos[getDriverIndex()][1];
  }

  /**
   * Turns a positive driverIndex into a zero-based row number for the version and driver tables.
   * Example: 3 becomes 2, while 1 and 0 both give 0.
   */
  protected int getDriverIndex() {
    int index = config.driverIndex;
    if (index > 0) {
      index--;
    }
    return index;
  }

  /**
   * Combines a fixed vendor prefix, column 0 of the Driver_Infos row and column 3 of that row.
   */
  protected String getDriverName() {
    int driverIndex = getDriverIndex();
    return "HXTT " + SQLState.Driver_Infos[driverIndex][0] + " JDBC Driver -- A Type 4 JDBC" + "4.0" + " driver for " + SQLState.Driver_Infos[driverIndex][3];
  }

  protected abstract String getDatabaseType();

  protected abstract ObjectArrayList queryTables(String catalogOk, String ownerPattern, String namePattern, String[] queryType, String dataPath) throws SQLException;

  protected abstract ObjectArrayList queryColumns(String catalogOk, String ownerPattern, String tableNamePattern, String columnNamePattern) throws SQLException;

  protected abstract ObjectArrayList queryTypes(String owner, String table, String columnName, String dataPath) throws SQLException;

  /**
   * Each row is {"\".\"", catalog name}. A null, empty or "\".\"" catalog lists all of them;
   * otherwise names must match ignoring case. Example: with catalogs a and b, asking for "B" gives
   * [".", b]. When nothing matches, one row carrying the requested catalog, even null, is
   * returned, so the result is never empty.
   */
  protected ObjectArrayList listCatalogs(String catalog, String dataPath) throws SQLException {
    ObjectArrayList aList = listAllCatalogs();
    ObjectArrayList retValue = new ObjectArrayList(aList.size());
    String owner = "\".\"";
    boolean listAll = (catalog == null || catalog.length() == 0 || catalog.equalsIgnoreCase("\".\""));
    for (int i = 0; i < aList.size(); i++) {
      Object[] rSet = (Object[]) aList.get(i);
      String name = (String) rSet[0];
      if (listAll || catalog.equalsIgnoreCase(name)) {
        Object[] aRow = new Object[2];
        aRow[0] = owner;
        aRow[1] = name;
        retValue.add(aRow);
      }
    }
    if (retValue.size() == 0) {
      Object[] aRow = new Object[2];
      aRow[0] = owner;
      aRow[1] = catalog;
      retValue.add(aRow);
    }
    return retValue;
  }

  /**
   * Collects catalog paths under the database root, sorts them on column 0, and puts a "\".\"" row
   * first when there are no default suffixes, when driverIndex is 2, or when nothing was found.
   */
  protected ObjectArrayList listAllCatalogs() throws SQLException {
    ObjectArrayList retValue = new ObjectArrayList(20);
    String[] defaultCatalogs = getDefaultCatalogs();
    collectPaths(retValue, getSettings().owner, null, defaultCatalogs);
    retValue = projectRows(retValue, new int[] { 0 }, getCharSet());
    if (defaultCatalogs == null || getSettings().driverIndex == 2 || retValue.size() == 0) {
      Object[] temp = new Object[1];
      temp[0] = "\".\"";
      retValue.insert(0, temp);
    }
    return retValue;
  }

  protected String[] getDefaultCatalogs() {
    return null;
  }

  /**
   * Returns the names inside a directory, or null for a null file or a plain file.
   */
  protected static final String[] listIfDirectory(DbFile file) throws SQLException {
    if (file != null && file.isDirectory()) {
      return listNames(file);
    }
    return null;
  }

  /**
   * A listing error gives null instead of an exception, so callers treat an unreadable directory
   * as an empty one.
   */
  protected static final String[] listNames(DbFile file) {
    try {
      return file.list();
    } catch (SQLException e) {
      return null;
    }
  }

  /**
   * Recurses through every subdirectory and builds slash-separated relative paths. Directories
   * themselves are listed only when there are no default suffixes or driverIndex is 2; files are
   * listed only when their extension is one of the defaults, ignoring case. Example: defaults
   * {"db"} and the tree x/y/, x/a.db give one row, "x/a.db".
   */
  private void collectPaths(ObjectArrayList retValue, DbFile file, String path, String[] defaultCatalogs) throws SQLException {
    if (file == null) {
      return;
    }
    String[] rList = listNames(file);
    if (rList != null) {
      for (int i = 0; i < rList.length; i++) {
        DbFile childPath = file.resolveChild(rList[i]);
        if (childPath.isDirectory()) {
          String newFile = childPath.getName();
          if (path != null) {
            newFile = path + '/' + newFile;
          }
          if (defaultCatalogs == null || getSettings().driverIndex == 2) {
            Object[] temp = new Object[1];
            temp[0] = newFile;
            retValue.add(temp);
          }
          // Recursion happens whether or not the directory was listed, so nested database files
          // are still found.
          collectPaths(retValue, childPath, newFile, defaultCatalogs);
        } else if (defaultCatalogs != null) {
          // database files whose suffix is one of the default catalog suffixes
          if (childPath.isFile() && childPath.getExtension() != null) {
            if (ArrayUtil.indexOfIgnoreCase(defaultCatalogs, childPath.getExtension()) >= 0) {
              String newFile = childPath.getName();
              if (path != null) {
                newFile = path + '/' + newFile;
              }
              Object[] temp = new Object[1];
              temp[0] = newFile;
              retValue.add(temp);
            }
          }
        }
      }
    }
  }

  /**
   * Only these two fixed types are reported: TABLE and VIEW.
   */
  protected ObjectArrayList getTableTypes() throws SQLException {
    ObjectArrayList retValue = new ObjectArrayList(2);
    Object[] temp = new Object[1];
    temp[0] = "TABLE";
    retValue.add(temp);
    temp = new Object[1];
    temp[0] = "VIEW";
    retValue.add(temp);
    return retValue;
  }

  protected abstract ObjectArrayList getTypeInfo() throws SQLException;

  protected abstract ObjectArrayList getIndexInfo(String catalog, String schema, String tableNamePattern, boolean unique, boolean approximate) throws SQLException;

  protected abstract ObjectArrayList getAttributes(String typeCatalogOk, String schemaPattern, String typeNamePattern) throws SQLException;

  protected abstract ObjectArrayList getBestRowIdentifier(String catalog, String schema, String tableName, int scope, boolean nullable) throws SQLException;

  /**
   * Describes the pseudo column _rowid_ as best row identifier, or returns null if the table has no such column.
   */
  protected Object[] getRowIdentifier(String catalog, String root, String tableName) throws SQLException {
    // The result uses the eight-column getBestRowIdentifier layout: oo[4..8] are the DATA_TYPE to
    // DECIMAL_DIGITS entries of a getColumns row. The leading 0 is bestRowTemporary and the
    // trailing 2 is bestRowPseudo. A result with zero or several matches gives null.
    ObjectArrayList aList = queryColumns(catalog, root, tableName, Constants.ROWID_NAME);
    if (aList.size() == 1) {
      Object[] oo = (Object[]) aList.get(0);
      Object[] res = new Object[8];
      res[0] = new Short((short) 0);
      res[1] = Constants.ROWID_NAME;
      res[2] = oo[4];
      res[3] = oo[5];
      res[4] = oo[6];
      res[5] = oo[7];
      res[6] = oo[8];
      res[7] = new Short((short) 2);
      return res;
    }
    return null;
  }

  protected abstract ObjectArrayList getPrimaryKeys(String catalogOk, String root, String table2) throws SQLException;

  protected abstract ObjectArrayList getExportedKeys(String catalog, String schema, String table) throws SQLException;

  protected abstract ObjectArrayList getImportedKeys(String catalog, String schema, String table) throws SQLException;

  protected abstract ObjectArrayList getCrossReference(String parentCatalog, String parentSchema, String parentTable) throws SQLException;

  protected abstract ObjectArrayList getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
      throws SQLException;

  protected abstract ObjectArrayList getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException;

  /**
   * Sorts the rows by the given columns, compared as normalized lower case names.
   */
  protected static final ObjectArrayList projectRows(ObjectArrayList aList, int[] cols, String dataPath) throws SQLException {
    // Lists with zero or one row are returned unchanged. Otherwise each row gets a sort key made
    // of the chosen columns, with strings normalized and lowercased (example: "'Sales'" becomes
    // sales). RowIndexTree reorders the original rows by these keys, using one flag per key
    // column, all false.
    if (aList.size() <= 1) {
      return aList;
    }
    ObjectArrayList modifiedList = new ObjectArrayList(aList.size());
    for (int i = 0; i < aList.size(); i++) {
      Object[] oo = (Object[]) aList.get(i);
      Object[] newObjects = new Object[cols.length];
      for (int j = 0; j < cols.length; j++) {
        newObjects[j] = oo[cols[j]];
        if (newObjects[j] instanceof String) {
          newObjects[j] = normalizeName(((String) newObjects[j])).toLowerCase();
        }
      }
      modifiedList.add(newObjects);
    }
    return RowIndexTree.reorderRows(aList, new boolean[cols.length], modifiedList, dataPath);
  }

  public Statement createStatement() throws SQLException {
    return this.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    // Holdability defaults to the session's commitMode; the type and concurrency values are passed
    // on without being checked here.
    return this.createStatement(resultSetType, resultSetConcurrency, session.commitMode);
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    checkOpen();
    AbstractStatement statement;
    statement = new AbstractStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);

    registerStatement(statement);
    return statement;
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return this.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return this.prepareStatement(sql, resultSetType, resultSetConcurrency, session.commitMode);
  }

  /**
   * Plain prepareStatement passes Boolean.TRUE as the generated-keys argument; the other overloads
   * pass null, column indexes or column names.
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return newPreparedStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability, Boolean.TRUE);
  }

  private PreparedStatement newPreparedStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, Object autoGeneratedKeys) throws SQLException {

    checkOpen();
    PreparedStatementImpl statement;

    statement = new PreparedStatementImpl(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability, autoGeneratedKeys);

    registerStatement(statement);
    return statement;
  }

  /**
   * Returns the same map object each time, so a caller's changes to it are kept on the connection.
   */
  public Map getTypeMap() throws SQLException {
    if (typeMap == null) {
      typeMap = new HashMap(0);
    }
    return typeMap;
  }

  public void setTypeMap(Map map) throws SQLException {
    typeMap = map;
  }

  public String getCharSet() {
    return config.charSet;
  }

  protected int getBufferSize() {
    return getSettings().bufferSize;
  }

  protected void setEnabledFlag(boolean flag) {
    config.enabledFlag = flag;
  }

  /**
   * A host-configured connection holds statements strongly. Otherwise it holds them through
   * WeakReference, so statements the application drops can be collected, and every reader of
   * statementList must handle a null referent.
   */
  private void registerStatement(Statement statement) {
    if (config.hostConfigured) {
      synchronized (statementList) {
        statementList.add(statement);
      }
    } else {
      WeakReference stmRef = new WeakReference(statement);
      synchronized (statementList) {
        statementList.add(stmRef);
      }
    }
  }

  /**
   * Removes by the object passed in; the list itself is changed only under its lock.
   */
  protected void unregisterStatement(Statement statement) {
    synchronized (statementList) {
      statementList.remove(statement);
    }
  }

  protected void finishQuery(CachedStatement query, boolean transmittable) {
    // Only single-request queries of types 73 to 77 that have opened tables are kept in
    // resultCache for reuse. Everything else is scheduled to close after delayedCloseMillis, or
    // closed at once when the connection is closed, as its cache has been flushed already.
    if (transmittable && !closed && query.requests != null) {
      if (query.requests.length == 1) {
        switch (query.requests[0].requestType) {
        case 73:
        case 74:
        case 75:
        case 76:
        case 77:
          if (query.compiledRequests[0] != null && query.compiledRequests[0].context.tables != null) {
            cacheResult(query);
            return;
          }
          break;
        default:
          break;
        }
      }
    }
    // A closed connection passes -1, the same value flushResults uses to force an immediate close.
    query.scheduleClose(closed ? -1 : getSettings().delayedCloseMillis);
  }

  private void cacheResult(CachedStatement query) {

    // Pruning starts only above 300 entries: entries without requests are dropped, and
    // non-reusable ones are dropped and scheduled to close. Example: 320 entries with 100
    // non-reusable leave 220, which is still above 150, so flushResults closes everything before
    // the new query is added.
    if (resultCache.size() > 300) {
      synchronized (resultCache) {
        Object[] qq = resultCache.values();
        for (int i = 0; i < qq.length; i++) {
          CachedStatement subQuery = (CachedStatement) qq[i];
          if (subQuery.requests == null) {
            resultCache.remove(subQuery.getSqlText());
          } else if (!subQuery.reusable) {
            resultCache.remove(subQuery.getSqlText());
            subQuery.scheduleClose(getSettings().delayedCloseMillis);
          }
        }
      }
      if (resultCache.size() > 150) {
        flushResults();
      }
    }

    // An entry with the same SQL text is replaced by the new query.
    resultCache.put(query.getSqlText(), query);

    synchronized (resultCache) {
      if (statementCache == null) {
        statementCache = new ExpiryWorker();
      }
    }
    int milliseconds = getSettings().delayedCloseMillis;
    // The query's version, which getOrCreateResult raises each time the query is taken out, is
    // passed along with the delay.
    statementCache.schedule(query, query.getVersion(), milliseconds, false);
  }

  /**
   * The entries are copied and the cache emptied under the lock, but closed outside it, so close
   * work does not block other cache users.
   */
  private void flushResults() {
    Object[] qq;
    synchronized (resultCache) {
      qq = resultCache.values();
      resultCache.clear();
    }
    for (int j = 0; j < qq.length; j++) {
      CachedStatement oldQuery = (CachedStatement) qq[j];
      oldQuery.scheduleClose(-1); // force close
    }
  }

  /**
   * Takes a cached query for the sql out of the cache, or parses the sql into a new one.
   */
  protected CachedStatement getOrCreateResult(String sql, boolean unescape) throws SQLException {
    // Backslash escapes are resolved before the lookup, so the cache key is the unescaped text.
    if (unescape && sql.indexOf("\\") >= 0) {
      sql = SqlValueConverter.charsToString(ByteUtil.unescapeChars(sql.toCharArray()));
    }

    // Taking the entry out of the cache gives this caller sole use of it until finishQuery returns
    // it.
    CachedStatement query = (CachedStatement) resultCache.remove(sql);
    if (query != null) {
      query.incrementVersion();

      // A reused query has the cursor of every Database table in its compiled contexts set back to
      // 0, so the new run reads from the first row. A cached entry without requests is thrown away
      // and the SQL is parsed again.
      if (query.requests != null) {
        if (query.compiledRequests != null) {
          for (int i = 0; i < query.compiledRequests.length; i++) {
            if (query.compiledRequests[i] != null) {
              if (query.compiledRequests[i].context != null) {
                if (query.compiledRequests[i].context.tables != null) {
                  for (int j = 0; j < query.compiledRequests[i].context.tables.length; j++) {
                    if (query.compiledRequests[i].context.tables[j] instanceof Database) {
                      ((Database) query.compiledRequests[i].context.tables[j]).getCursor().cursor = 0;
                    }
                  }
                }
              }
            }
          }
        }
        return query;
      }
    }
    return new CachedStatement(this, parseStatements(sql), sql);
  }

  /**
   * Executes all requests of the query and adds their update counts and result sets to result.
   */
  protected synchronized void executeAndCollect(ObjectArrayList result, AbstractStatement stmt, int purposes, CachedStatement query, Object[] batchParametersArray, Object inParams)
      throws SQLException {

    // Notifies the parent with 202 before and 203 after the run. Every request runs in order: a
    // Number or ResultSet output is added as it is, and a {count, keys} pair adds the count plus
    // the keys when present. Auto-commit fires once, after all requests and only when the level is
    // not NONE. Any error other than SQLException is wrapped.
    try {
      if (parent != null) {
        setDescription(query.getSqlText());
        parent.doTransaction(202, this);
      }
      for (int i = 0; i < query.requests.length; i++) {
        RequestBase request = query.requests[i];
        ResultSource q = query.getOrCreateResultSet(i, stmt);
        Object output = executeStatement(stmt, purposes, query, batchParametersArray, request, q, inParams);
        if ((output instanceof Number) || (output instanceof ResultSet)) {
          result.add(output);
        } else if (output instanceof Object[]) {
          Object[] out = (Object[]) output;
          result.add(out[0]);
          if (out[1] != null) {
            result.add(out[1]);
          }
        }
      }

      if (parent != null) {
        parent.doTransaction(203, this);
      }
      // Autocommit upon completion
      if (session.isolationLevel != Connection.TRANSACTION_NONE) {
        if (session.autoCommit) {
          commit();
        }
      }
    } catch (SQLException ie) {
      throw ie;
    } catch (Exception e) {
      throw SQLState.SQLException(null, e, 393216);
    }
  }

  /**
   * Executes the first request of the query.
   */
  protected synchronized Object executeFirst(AbstractStatement stmt, int purposes, CachedStatement query, Object[] batchParametersArray, Object inParams) throws SQLException {
    // Runs only the first request; unlike executeAndCollect, the parent is told getParamName(0)
    // instead of the SQL text.
    try {
      if (parent != null) {
        setDescription(query.getParamName(0));
        parent.doTransaction(202, this);
      }

      RequestBase request = query.requests[0];
      ResultSource q = query.getOrCreateResultSet(0, stmt);
      Object obj = executeStatement(stmt, purposes, query, batchParametersArray, request, q, inParams);
      if (parent != null) {
        parent.doTransaction(203, this);
      }
      // Autocommit upon completion
      if (session.isolationLevel != Connection.TRANSACTION_NONE) {
        if (session.autoCommit) {
          commit();
        }
      }
      return obj;
    } catch (SQLException ie) {
      throw ie;
    } catch (Exception e) {
      throw SQLState.SQLException(null, e, 393216);
    }
  }

  /**
   * Executes one request, once or for each row of the batch parameters.
   */
  private Object executeStatement(AbstractStatement statement, int purposes, CachedStatement query, Object[] batchParametersArray, RequestBase request, ResultSource q, Object inParams)
      throws SQLException {
    // Checks that the call fits the request. Purpose 74 accepts only request types 74, 75, 193 and
    // 186; purpose 76 rejects types 74 and 75. Every other purpose passes unchecked.
    switch (purposes) {
    case 74:
      if (request.requestType != 74 && request.requestType != 75 && request.requestType != 193 && request.requestType != 186) {
        throw SQLState.SQLException("Error: Please use executeUpdate, not executeQuery", 155648);
      }
      break;
    case 76:
      if (request.requestType == 74 || request.requestType == 75) {
        throw SQLState.SQLException("Error: Please use executeQuery, not executeUpdate", 155648);
      }
      break;
    default:
      break;
    }

    Object output;
    // If there is no batch parameters
    if (batchParametersArray == null) {
      return executeOne(statement, purposes, query, request, q, inParams);
    } else {
      // batchParametersArray[0] holds the inclusive parameter row range. Example: {3, 9} gives len
      // 7.
      int[] range = (int[]) batchParametersArray[0];
      int inputStart = range[0];
      int inputEnd = range[1];
      int len = inputEnd - inputStart + 1;

      // a batch of single-row inserts whose values are parameters or constants is executed in one pass
      if (len > 5 && !getSettings().evaluationMode) {
        switch (request.requestType) {
        case 73: {
          InsertPlan aq = (InsertPlan) q;
          // Applies only to a type 73 plan with one VALUES row and no subquery target.
          if (aq.valueRows != null && aq.valueRows.length == 1) {
            if (aq.target.subquery == null) {
              Object[] result = aq.valueRows[0];
              Object[] preResult = new Object[result.length];
              boolean isPre = true;
              IntList parameterColumns = new IntList();
              IntList parameterIndexes = new IntList();
              // Sorts each value of the row: a parameter reference records its target column and
              // parameter index, a constant is evaluated once into preResult, and any other
              // expression containing a reference cancels the fast path. Example: VALUES (?, 5, ?)
              // on columns {0,1,2} gives columns {0,2} and preResult[1] = 5.
              for (int i = 0; i < result.length; i++) {
                Object obj = result[i];
                if (obj instanceof IndexedRef) {
                  parameterColumns.add(aq.columnIndexes[i]);
                  parameterIndexes.add(((IndexedRef) obj).getIndex());
                } else if (Operators.containsRef(obj)) {
                  isPre = false;
                  break;
                } else {
                  preResult[i] = Operators.evaluate(obj, getSettings().blockCount, config.charSet);
                }
              }

              if (isPre) {
                // The fast path is used only when the statement has no parameter rows, or when its
                // first row's length equals parameterIndexes.allocate().
                if (query.statementInfo.valueRows == null || (parameterIndexes.allocate() == query.statementInfo.valueRows[0].length)) {
                  int[] columns = null;
                  int[] indexes = null;
                  if (parameterColumns.allocate() > 0) {
                    columns = parameterColumns.toArray();
                    indexes = parameterIndexes.toArray();
                  }
                  return new Integer(ResourceUtil.insertBatch(aq, query, batchParametersArray, len, preResult, columns, indexes, getSettings()));
                }
              }
            }
          }
          break;
        }
        default:
          break;
        }
      }

      // The fallback runs the request once per batch row and keeps each row's update count; rows
      // whose output is not a Number stay 0.
      int[] all = new int[len];
      int value = 0;
      try {
        for (; value < len; value++) {

          output = executeOne(statement, purposes, query, request, q, inParams);
          if (output instanceof Object[]) {
            // an insert that gives generated keys answers {count, keys}
            output = ((Object[]) output)[0];
          }
          if (output instanceof Number) {
            all[value] = ((Number) output).intValue();
          }

          // batchCount is advanced after every row, so it counts the rows already executed.
          query.statementInfo.batchCount++;
        }
        return new Integer(value);
      } finally {
        // On an early exception only the first value counts are kept. The finally block stores the
        // counts in batchParametersArray[1], so the caller sees the per-row results even when the
        // batch fails.
        if (value < len) {
          all = ArrayUtil.copyInts(all, 0, value, value);
        }
        batchParametersArray[1] = all;
      }
    }
  }

  /** Only one sql request */
  private Object executeOne(AbstractStatement statement, int purposes, CachedStatement query, RequestBase request, ResultSource q, Object inParams) throws SQLException {
    // Dispatches on the parsed request type. Cases that change database structure first
    // force-close all cached queries and commit pending work.
    switch (request.requestType) {
    case 2:
      return new Integer(createCatalog(((NamedBooleanOption) request).ifNotExists != null, ((NamedBooleanOption) request).name));
    case 3:
      flushResults();
      commit();
      return new Integer(
          createIndex(((CreateIndexStatement) request).ifNotExists != null, ((CreateIndexStatement) request).table, ((CreateIndexStatement) request).indexName,
              ((CreateIndexStatement) request).unique != null, ((CreateIndexStatement) request).columns));
    case 4:
      flushResults();
      commit();
      return new Integer(createTable(((CacheSnapshot) request).ifNotExists != null, ((CacheSnapshot) request).table, ((CacheSnapshot) request).columns,
          ((CacheSnapshot) request).constraints));
    case 5: {
      // The source expression may be a parameter reference, which is bound to the query's
      // resources first; an InputStream or byte[] value becomes the content. Any other value
      // leaves the stream null, and createDatabase then refuses it.
      StringParam createRequest = (StringParam) request;
      InputStream rawInputStream = null;
      if (createRequest.source != null) {
        Expression input = createRequest.source;
        if (input instanceof IndexedRef) {
          ((IndexedRef) input).setSource(query.resources);
        }
        Object o = input.evaluate(getSettings().blockCount, getCharSet());
        if (o instanceof InputStream) {
          rawInputStream = (InputStream) o;
        } else if (o instanceof byte[]) {
          rawInputStream = new java.io.ByteArrayInputStream((byte[]) o);
        }
      }
      return new Integer(createDatabase(createRequest.ifNotExists != null, createRequest.name, rawInputStream));
    }
    case 6:
      flushResults();
      commit();
      return new Integer(dropDatabase(((DropDatabaseStatement) request).ifExists != null, ((DropDatabaseStatement) request).name));
    case 7:
      flushResults();
      commit();
      return new Integer(dropCatalog(((DropSchemaStatement) request).ifExists != null, ((DropSchemaStatement) request).name));
    case 8:
      flushResults();
      commit();
      return new Integer(createSchema(((CreateSchemaStatement) request).ifNotExists != null, ((CreateSchemaStatement) request).name));
    case 9:
      return new Integer(SequenceManager.alterSequence(this, ((SequenceRequest) request).name, ((SequenceRequest) request).options));
    case 10:
      return new Integer(SequenceManager.createSequence(this, ((SequenceRequest) request).ifExists != null, ((SequenceRequest) request).name,
          ((SequenceRequest) request).options));
    case 11:
      return new Integer(SequenceManager.dropSequence(this, ((SequenceRequest) request).ifExists != null, ((SequenceRequest) request).name));
    case 12:
      return new Integer(ResourceUtil.executeCreateView((CreateViewRequest) request, query, statement, getSettings()));
    case 13:
      flushResults();
      commit();
      return new Integer(dropView((OptionedRequest) request));
    case 73: {
      // In evaluation mode each call adds 1 and fails once the count passes 503.
      if (getSettings().evaluationMode) {
        callCounters[config.driverIndex]++;
        if (callCounters[config.driverIndex] > 503) {
          throw SQLState.limitedFunction("HXTT " + SQLState.Driver_Infos[getDriverIndex()][0] + " " + getDatabaseType());
        }
      }

      // outputHolder receives generated keys as a ResultSet
      outputHolder[0] = inParams;
      // A null inParams passes a null holder, so no keys are requested. If executeInsert leaves a
      // ResultSet in the holder, the result becomes {count, keys}, which executeAndCollect adds as
      // two outputs.
      Object rr = new Integer(ResourceUtil.executeInsert(query.reusable, (InsertPlan) q, statement, (inParams == null) ? null : outputHolder, getSettings()));
      if (outputHolder[0] instanceof ResultSet) {
        rr = new Object[] { rr, outputHolder[0] };
      }
      return rr;
    }
    case 74:
    case 75: {
      // Selects add 10 per call unless the connection is host-configured. Example: starting from
      // 0, the 51st non-host select reaches 510, passes 502 and throws. Evaluation mode also caps
      // the rows a statement returns, with the cap chosen by driverIndex.
      if (getSettings().evaluationMode) {
        if (config.hostConfigured) {
          callCounters[config.driverIndex]++;
        } else {
          callCounters[config.driverIndex] += 10;
        }
        if (callCounters[config.driverIndex] > 502) {
          throw SQLState.limitedFunction("HXTT " + SQLState.Driver_Infos[getDriverIndex()][0] + " " + getDatabaseType());
        }
        switch (config.driverIndex) {
        case 4:
        case 6:
          statement.rowLimit = 5000;
          break;
        case 12:
        case 14:
          statement.rowLimit = 100;
          break;
        case 16:
          statement.rowLimit = 2000;
          break;
        default:
          statement.rowLimit = 1000;
          break;
        }
      }
      // The statement's maxRows and fetchSize are passed on with the plan.
      return ResourceUtil.executeSelect(query.reusable, (QueryPlan) q, statement, statement.getMaxRows(), statement.getFetchSize(), false, false, getSettings());
    }
    case 76:
      // In evaluation mode this type adds 1 per call and fails once the count passes 504.
      if (getSettings().evaluationMode) {
        callCounters[config.driverIndex]++;
        if (callCounters[config.driverIndex] > 504) {
          throw SQLState.limitedFunction("HXTT " + SQLState.Driver_Infos[getDriverIndex()][0] + " " + getDatabaseType());
        }
      }
      return new Integer(ResourceUtil.executeUpdate(query.reusable, (UpdatePlan) q, statement, getSettings()));
    case 77:
      return new Integer(ResourceUtil.executeDelete(query.reusable, (DeletePlan) q, statement, getSettings()));
    case 78:
      flushResults();
      commit();
      return new Integer(setOptionFlag(((ParamRequest) request).flag != null, ((ParamRequest) request).options));
    case 79:
      return new Integer(ResourceUtil.executeRequest((CacheSnapshot) request, query, statement, getSettings()));
    case 80:
      flushResults();
      commit();
      return new Integer(dropTable(((ConfigOption) request).ifExists != null, ((ConfigOption) request).table));
    case 81:
      flushResults();
      commit();
      return new Integer(packTable(((PackTableRequest) request).flag != null, ((PackTableRequest) request).table));
    case 87:
      return new Integer(ResourceUtil.executeExport((OwnedTable) request, query, getSettings().blockCount, config.charSet));
    case 119:
      flushResults();
      commit();
      return new Integer(renameTable(((AlterTableStatement) request).table, ((AlterTableStatement) request).actions));
    case 144:
      flushResults();
      commit();
      return new Integer(alterTable(((ReindexTableStatement) request).table, ((ReindexTableStatement) request).actions));
    case 169: {
      TransactionOptions transactionOptions;
      // An OwnedHandle request only carries options; any other request turns auto-commit off
      // first. A given isolation level goes through setTransactionIsolation, which commits before
      // changing it.
      if (request instanceof OwnedHandle) {
        transactionOptions = ((OwnedHandle) request).options;
      } else {
        setAutoCommit(false);
        transactionOptions = ((BeginTransactionRequest) request).options;
      }

      if (transactionOptions != null) {
        // -80298029 marks an unspecified isolation level
        if (transactionOptions.isolationLevel != -80298029) {
          setTransactionIsolation(transactionOptions.isolationLevel);
        }
        if (transactionOptions.accessMode != null) {
          setReadOnly(transactionOptions.accessMode);
        }
      }
      return Constants.INTEGER_ZERO;
    }
    case 179:
      commit();
      return Constants.INTEGER_ZERO;
    case 180:
      // A null savepoint name rolls back the whole transaction.
      rollbackToSavepoint(((RollbackStatement) request).savepointName);
      return Constants.INTEGER_ZERO;
    case 182:
      // A NamedItem request creates a named savepoint; the other request type releases one.
      if (request instanceof NamedItem) {
        newNamedSavepointHandle(((NamedItem) request).name);
      } else {
        releaseSavepointNamed(((ReleaseSavepointStatement) request).name);
      }
      return Constants.INTEGER_ZERO;
    case 184:
      // Both types use setLock, with true for type 184 and false for type 185.
      return new Integer(ResourceUtil.setLock(((LockTablesRequest) request).tables, true, this));
    case 185:
      return new Integer(ResourceUtil.setLock(((LockTablesRequest) request).tables, false, this));
    case 186:
      // Parameter values can only come from a CallableStatementImpl; any other statement is an
      // error.
      if (statement instanceof CallableStatementImpl) {
        return ((CallableStatementImpl) statement).fetchParameterValue((ProcedureParameter) request, purposes);
      }
      throw SQLState.SQLException("Stored procedure can be only used in CallableStatement", 270337);
    case 191:
      return new Integer(ResourceUtil.executeImport((OwnedTable) request, query, getSettings().blockCount, config.charSet));
    case 193: {
      // Other purposes get null, which adds nothing to executeAndCollect's results. For 74 and 75
      // the comment text becomes a one-row result set with a single COMMENT column sized by
      // valueSize.
      if (purposes != 74 && purposes != 75) {
        return null;
      }
      ObjectArrayList aList = new ObjectArrayList(1);
      Object[] temp = new Object[1];
      temp[0] = request.comment;
      aList.add(temp);
      SqlIdentifier[] cols = new SqlIdentifier[1];
      int length = Operators.valueSize(request.comment, getSettings().blockCount);
      cols[0] = new SqlIdentifier(null, 0, "COMMENT", 12, 1, length, 0, 0, config.charSet);
      ArrayResultSet resultSet = new ArrayResultSet(cols, aList, config.charSet);
      resultSet.setStatement(statement);
      return resultSet;
    }
    default:
      // The message reports the purpose value and the SQL text, not the request type.
      throw SQLState.SQLException("Inner error: an unsupported sql type: " + purposes + " for " + query.getSqlText(), 40960);
    }
  }

  protected abstract int createTable(boolean ifNotExists, QualifiedName table, ObjectArrayList columns, ObjectArrayList[] constraints) throws SQLException;

  protected abstract int setStreamParam(boolean hasComment, QualifiedName table, InputStream comment) throws SQLException;

  protected abstract int setOptionFlag(boolean hasFlag, QualifiedName table) throws SQLException;

  /**
   * Loads the view definitions stored for the catalog, rereading the view file when it has changed.
   */
  protected synchronized ViewCatalog loadViewInfo(String viewPath) throws SQLException {
    // The first call for a catalog creates its ViewCatalog and fixes the view file's location:
    // beside a database file, or under the hdbViewDirName child of a directory.
    String key = (viewPath == null) ? "" : viewPath;
    ViewCatalog topic = (ViewCatalog) viewCache.get(key);

    if (topic == null) {
      topic = new ViewCatalog();
      viewCache.put(key, topic);
      DbFile watch = resolveDirectory(viewPath, null);
      if (watch.isFile()) {
        topic.file = watch.resolve(watch.getBaseName(), viewDirName);
      } else {
        topic.file = watch.resolveChild(hdbViewDirName, viewDirName);
      }
    }
    // When the view file is missing, the stored views are forgotten; temporary views are kept.
    if (!topic.file.exists()) {
      topic.viewSqls.clear();
      topic.nameIndex.clear();
    } else {
      if (topic.file.isFile()) {
        // The file is reparsed only when its modification time has increased. Only CREATE VIEW
        // statements are kept, and nameIndex maps each qualified name to its position in viewSqls.
        // Example: a file with views v1 then v2 in catalog db gives {db/v1: 0, db/v2: 1}.
        if (topic.lastModified < topic.file.getLastModified()) {
          topic.lastModified = topic.file.getLastModified();
          topic.viewSqls.clear();
          topic.nameIndex.clear();
          String viewSql = readViewSql(topic.file);
          if (viewSql.length() > 0) {
            IndexBucket script = parseStatements(viewSql);
            for (int i = 0; i < script.values.size(); i++) {
              RequestBase obj = (RequestBase) script.values.get(i);
              if (obj instanceof CreateViewRequest) {
                CreateViewRequest view = (CreateViewRequest) obj;
                String name = qualifiedName(this, view.viewName);
                topic.nameIndex.put(name, topic.viewSqls.size());
                topic.viewSqls.add(view.sql);
              }
            }
          }
        }
      }
    }
    return topic;
  }

  /**
   * Lists views (8), procedures (5), a procedure (7) or procedure columns (6) from the stored view definitions.
   */
  protected void collectTablesOfType(int purposes, ObjectArrayList aList, String catalog, String schema, String namePattern, String columnPattern, String charSet) throws SQLException {
    // Stored and temporary view SQL are scanned together, each parsed on its own; text that fails
    // to parse is skipped without error.
    ViewCatalog db = loadViewInfo(catalog);
    if (db != null) {

      String cc;
      ObjectArrayList sqlStrings = new ObjectArrayList(db.viewSqls.size() + db.temporaryViews.size());
      sqlStrings.appendAll(db.viewSqls);
      sqlStrings.copyIntoFrom(db.temporaryViews.values(), 0);
      for (int i = 0; i < sqlStrings.size(); i++) {
        String sql = (String) sqlStrings.get(i);
        try {
          IndexBucket script = parseStatements(sql);
          // Views are reported only from scripts of kind 0, as ten-column table rows of type VIEW.
          if (purposes == 8 && script.kind == 0) {
            for (int j = 0; j < script.values.size(); j++) {
              RequestBase obj = (RequestBase) script.values.get(j);
              if (obj instanceof CreateViewRequest) {
                cc = ((CreateViewRequest) obj).viewName.getTable();
                if (matchesPattern(cc, namePattern)) {
                  Object[] o = new Object[10];
                  o[0] = catalog;
                  o[1] = schema;
                  o[2] = cc;
                  o[3] = "VIEW";
                  o[4] = cc;
                  o[5] = null;
                  o[6] = null;
                  o[7] = null;
                  o[8] = null;
                  o[9] = null;
                  aList.add(o);
                }
              }
            }
            continue;
          }
          // Procedures get eight-column rows whose fourth column is the script kind and whose
          // seventh is the view SQL.
          if (purposes == 5) {
            for (int j = 0; j < script.values.size(); j++) {
              RequestBase obj = (RequestBase) script.values.get(j);
              if (obj instanceof CreateViewRequest) {
                CreateViewRequest vd = (CreateViewRequest) obj;
                cc = vd.viewName.getTable();
                if (matchesPattern(cc, namePattern)) {
                  Object[] o = new Object[8];
                  o[0] = catalog;
                  o[1] = schema;
                  o[2] = cc;
                  o[3] = new Short((short) script.kind);
                  o[4] = new Short((short) 0);
                  o[5] = new Short((short) 1);
                  o[6] = vd.sql;
                  o[7] = new Short((short) 2);
                  aList.add(o);
                }
              }
            }
            continue;
          }
          if (purposes != 7 && purposes != 6) {
            continue;
          }
          for (int j = 0; j < script.values.size(); j++) {
            RequestBase obj = (RequestBase) script.values.get(j);
            if (obj instanceof CreateViewRequest) {
              CreateViewRequest vd = (CreateViewRequest) obj;
              if (matchesPattern(vd.viewName.getTable(), namePattern)) {
                cc = vd.viewName.getTable();
                // the SELECT part after the view name is the procedure body
                String full = sql.substring(vd.sql.indexOf(cc) + cc.length());
                String select = full.substring(full.toUpperCase().indexOf("SELECT"));
                ProcedureMeta cbr = new ProcedureMeta(select, script.kind, true);
                // Purpose 7 needs one procedure, so it returns at the first match; purpose 6 keeps
                // adding column rows for every match.
                if (purposes == 7) {
                  aList.add(cbr);
                  return;
                }
                cbr.describeColumns(this, aList, catalog, null, cc, columnPattern);
              }
            }
          }
        } catch (SQLException e1) {
        }
      }
    }
  }

  protected void collectViewColumns(int purposes, ObjectArrayList columnsArray, String catalog, String schema, String tableNamePattern, String columnNamePattern) throws SQLException {
    ViewCatalog db = loadViewInfo(catalog);
    if (db != null) {

      ObjectArrayList sqlStrings = new ObjectArrayList(db.viewSqls.size() + db.temporaryViews.size());
      sqlStrings.appendAll(db.viewSqls);
      sqlStrings.copyIntoFrom(db.temporaryViews.values(), 0);
      for (int i = 0; i < sqlStrings.size(); i++) {
        String sql = (String) sqlStrings.get(i);
        try {
          IndexBucket script = parseStatements(sql);
          // Only scripts of kind 0 are described. Each matching view is opened as a ViewCursor to
          // read its columns, and released in finally even when reading fails.
          if (script.kind == 0) {
            for (int j = 0; j < script.values.size(); j++) {
              RequestBase obj = (RequestBase) script.values.get(j);
              if (obj instanceof CreateViewRequest) {
                CreateViewRequest vd = (CreateViewRequest) obj;
                if (matchesPattern(vd.viewName.getTable(), tableNamePattern)) {
                  ViewCursor virtualTable = new ViewCursor(this, vd.viewName, vd.sql);
                  try {
                    AbstractCursor.addColumnInfo(purposes, columnsArray, virtualTable, catalog, schema, columnNamePattern);
                  } finally {
                    ResourceUtil.release(virtualTable, -1);
                  }
                }
              }
            }
          }
        } catch (SQLException e1) {
        }
      }
    }
  }

  /**
   * @return 1 if the view has been created
   */
  protected int createView(CreateViewRequest view) throws SQLException {
    // A lookup below zero means no stored view has this name.
    ViewCatalog db = loadViewInfo(getCatalog());
    String name = qualifiedName(this, view.viewName);
    int trieIndex = db.nameIndex.get(name);

    if (trieIndex < 0) {
      // Temporary views live only in this connection's ViewCatalog. An existing temporary view
      // blocks creation unless replace is set.
      if (view.temporary) {
        String viewSql = (String) db.temporaryViews.get(name);
        if (viewSql != null && !view.replace) {
          throw SQLState.SQLException("Failed to create view " + name + " because there is a defined view.", 245760);
        }
        db.temporaryViews.put(name, view.sql);
      } else {
        // A new stored view is added to the lists and appended to the end of the file, followed by
        // CR LF.
        db.nameIndex.put(name, db.viewSqls.size());
        db.viewSqls.add(view.sql);
        // append the definition to the view file
        GrowableByteBuffer buffer = new GrowableByteBuffer(100);
        buffer.write(EncodingUtils.encode(view.sql, config.charSet));
        buffer.writeByte((byte) '\r');
        buffer.writeByte((byte) '\n');
        BaseStream f = FileFactory2.open(db.file, 3, getBufferSize(), getSettings());
        f.writeRangeAt(f.length(), buffer.ensureCapacity(buffer.count()), 0, buffer.count());
        f.close();
      }
    } else {
      // Replacing a view needs replace; a temporary replacement goes into temporaryViews and
      // leaves the stored entry as it is.
      if (!view.replace) {
        throw SQLState.SQLException("Failed to create view " + name + " because there is a defined view.", 245760);
      }
      if (view.temporary) {
        db.temporaryViews.put(name, view.sql);
      } else {
        db.viewSqls.set(trieIndex, view.sql);

        // rewrite the whole view file
        GrowableByteBuffer buffer = new GrowableByteBuffer(100);
        for (int i = 0; i < db.viewSqls.size(); i++) {
          String viewSql = (String) db.viewSqls.get(i);
          if (viewSql == null) {
            continue;
          }
          buffer.write(EncodingUtils.encode(viewSql, config.charSet));
          buffer.writeByte((byte) '\r');
          buffer.writeByte((byte) '\n');
        }
        BaseStream f = FileFactory2.open(db.file, 3, getBufferSize(), getSettings());
        f.truncateAt(buffer.count());
        f.writeRangeAt(0L, buffer.ensureCapacity(buffer.count()), 0, buffer.count());
        f.close();
      }

    }
    return 1;
  }

  protected int dropView(OptionedRequest request) throws SQLException {
    ViewCatalog db = loadViewInfo(getCatalog());
    String name = qualifiedName(this, request.viewName);
    // Removing the name returns its slot, or a value below zero when no stored view has it; then
    // temporary views are tried, and with IF EXISTS a missing view returns 0.
    int report = db.nameIndex.remove(name);
    if (report < 0) {
      if ((String) db.temporaryViews.remove(name) == null) {
        if (request.ifExists != null) {
          return 0;
        }
        throw SQLState.SQLException("Failed to drop view " + name + " because it doesn't exist.", 212992);
      }
    } else {
      // The slot is set to null instead of being removed, so the positions stored in nameIndex for
      // other views stay valid. Example: dropping v1 from [v1, v2] gives [null, v2], and v2 stays
      // at 1.
      db.viewSqls.set(report, null);

      // rewrite the view file, or delete it when no view is left
      GrowableByteBuffer buffer = new GrowableByteBuffer(100);
      for (int i = 0; i < db.viewSqls.size(); i++) {
        String viewSql = (String) db.viewSqls.get(i);
        if (viewSql == null) {
          continue;
        }
        buffer.write(EncodingUtils.encode(viewSql, config.charSet));
        buffer.writeByte((byte) '\r');
        buffer.writeByte((byte) '\n');
      }
      // When no view is left, the file is deleted instead of being left empty.
      if (buffer.count() == 0) {
        db.file.delete();
      } else {
        BaseStream f = FileFactory2.open(db.file, 3, getBufferSize(), getSettings());
        f.truncateAt(buffer.count());

        f.writeRangeAt(0L, buffer.ensureCapacity(buffer.count()), 0, buffer.count());
        f.close();
      }
    }
    return 1;
  }

  /**
   * Get the text of a view. If the table is not a view, then null is returned
   */
  protected String getViewSql(QualifiedName path) throws SQLException {
    // Stored views are checked first; temporary ones only when no stored view has the name. null
    // means it is not a view.
    ViewCatalog db = loadViewInfo(getCatalog());
    String name = qualifiedName(this, path);
    int trieIndex = db.nameIndex.get(name);
    if (trieIndex < 0) {
      return (String) db.temporaryViews.get(name);
    }
    return (String) db.viewSqls.get(trieIndex);
  }

  protected ProcedureMeta getProcedure(String catalog, String root, String procedure) throws SQLException {
    ObjectArrayList columnsArray = new ObjectArrayList();
    // Collects with purpose 7, which stops at the first match; no match is an error.
    collectTablesOfType(7, columnsArray, catalog, null, procedure, null, getCharSet());
    if (columnsArray.size() > 0) {
      return (ProcedureMeta) columnsArray.get(0);
    }
    throw SQLState.SQLException("Stored procedure " + procedure + " doesn't exist.", 212992);
  }

  protected ObjectArrayList getProcedures(String catalog, String root, String procedure) throws SQLException {
    normalizeName(root);
    // A null or empty procedure pattern becomes "%", which matches every name; rows are sorted on
    // columns 1 and 2.
    procedure = normalizeName(procedure);
    if (procedure == null || procedure.length() == 0) {
      procedure = "%";
    }
    int[] ts = { 1, 2 };
    ObjectArrayList columnsArray = new ObjectArrayList();
    collectTablesOfType(5, columnsArray, catalog, null, procedure, null, getCharSet());
    return projectRows(columnsArray, ts, getCharSet());
  }

  protected ObjectArrayList getProcedureColumns(String inCatalog, String inSchema, String inProcedure, String inColumn) throws SQLException {
    // The names are normalized here; collectTablesOfType treats a null column pattern as matching
    // every column.
    String catalog = normalizeName(inCatalog);
    normalizeName(inSchema);
    String procedure = normalizeName(inProcedure);
    String column = normalizeName(inColumn);
    int[] ts = { 1, 2 };
    ObjectArrayList columnsArray = new ObjectArrayList();
    collectTablesOfType(6, columnsArray, catalog, null, procedure, column, getCharSet());
    return projectRows(columnsArray, ts, getCharSet());
  }

  protected abstract int dropTable(boolean ifExists, QualifiedName table) throws SQLException;

  protected abstract int packTable(boolean flag, QualifiedName table) throws SQLException;

  protected abstract int renameTable(QualifiedName table, IntHashtable target) throws SQLException;

  protected abstract int createIndex(boolean ifNotExists, QualifiedName table, String indexName, boolean unique, IndexDefinition[] columns) throws SQLException;

  protected abstract int dropIndexes(boolean flag, QualifiedName table, String name, ObjectArrayList columns) throws SQLException;

  protected abstract int alterTable(QualifiedName table, ObjectArrayList actions) throws SQLException;

  /**
   * Strips enclosing quotes; ".", "" and a lone quote mean no name.
   */
  protected static final String normalizeName(String name) {
    // Strips matching outer quote pairs repeatedly, and only while the name is longer than two
    // characters. Example: "\"'x'\"" becomes x, while "''" is kept unchanged. Then ".", "" and a
    // single double quote become null.
    while (name != null && name.length() > 2 && (name.charAt(0) == '\'' && name.charAt(name.length() - 1) == '\'' || name.charAt(0) == '\"' && name.charAt(name.length() - 1) == '\"')) {
      name = name.substring(1, name.length() - 1);
    }
    if (".".equals(name) || "".equals(name) || "\"".equals(name)) {
      name = null;
    }
    return name;
  }

  protected int dropDatabase(boolean ifExists, String name) throws SQLException {
    // Only names accepted by DbFile.isArchiveName are dropped.
    if (!DbFile.isArchiveName(name)) {
      throw SQLState.SQLException("Refuse to drop database " + name + " since it has not compressed file suffix.", 249856);
    }
    String dbName = normalizeName(name);
    if (dbName == null || dbName.length() <= 0) {
      throw SQLState.SQLException("Failed to drop database " + dbName + " since it is an invalid database name.", 249856);
    }
    DbFile dbf = getSettings().owner.resolveChild(dbName);
    // isParentOf rejects names that resolve outside the database root.
    if (!getSettings().owner.isParentOf(dbf)) {
      throw SQLState.SQLException("Failed to drop database " + dbName + " since it is an invalid database name.", 249856);
    }
    // A missing database returns 0 with IF EXISTS and fails without it.
    if (!dbf.exists()) {
      if (!ifExists) {
        throw SQLState.SQLException("Failed to drop database " + dbf + " because it doesn't exist.", 249856);
      }
      return 0;
    }
    // The delete runs only when the resolved path is a directory; anything else throws.
    if (dbf.isDirectory()) {
      dbf.delete();
    } else {
      throw SQLState.SQLException("Failed to drop database " + dbf + " because it is a directory, not a file.", 249856);
    }
    return 1;
  }

  /**
   * Reports 0 changes here; a subclass can override it.
   */
  protected int createSchema(boolean ifNotExists, String name) throws SQLException {
    return 0;
  }

  protected int dropCatalog(boolean ifExists, String name) throws SQLException {
    return 0;
  }

  protected int createDatabase(boolean ifNotExists, String name, InputStream stream) throws SQLException {
    // Uses the same name rules as dropDatabase: an archive suffix, a non-empty normalized name,
    // and a path inside the root.
    if (!DbFile.isArchiveName(name)) {
      throw SQLState.SQLException("Refuse to create database " + name + " since it has not compressed file suffix.", 249856);
    }
    String dbName = normalizeName(name);
    if (dbName == null || dbName.length() <= 0) {
      throw SQLState.SQLException("Failed to create database " + dbName + " since it is an invalid database name.", 249856);
    }
    DbFile dbf = getSettings().owner.resolveChild(dbName);
    if (!getSettings().owner.isParentOf(dbf)) {
      throw SQLState.SQLException("Failed to create database " + dbName + " since it is an invalid database name.", 249856);
    }
    if (dbf.exists()) {
      if (ifNotExists) {
        return 0;
      }

      throw SQLState.SQLException("Failed to create database " + dbName + " since it exists.", 249856);
    }
    if (stream == null) {
      throw SQLState.SQLException("Can not create database " + dbName + " for null inputstream.", 393216);
    }

    // The stream is written from offset 0 into a newly opened file, creating the parent directory
    // when needed. Any failure, including a directory that cannot be created, is rethrown as one
    // generic creation error.
    try {
      DbFile pDir = dbf.getParent();
      if (!pDir.exists() && !pDir.createDirectory()) {
        throw SQLState.SQLException("Failed to create directory " + pDir, 393216);
      }
      BaseStream f = FileFactory2.open(dbf, 1, getBufferSize(), getSettings());
      try {
        f.writeStreamAt(0L, stream);
      } finally {
        f.close();
        f = null;
      }
      return 1;
    } catch (Exception e) {
      throw SQLState.SQLException("Failed to create database " + dbName + ".", 249856);
    }
  }

  protected int createCatalog(boolean ifExists, String name) throws SQLException {
    // Creates the catalog as a directory inside the root. An existing one returns 0 when the flag
    // is set and fails otherwise.
    String dbName = normalizeName(name);
    if (dbName == null || dbName.length() <= 0) {
      throw SQLState.SQLException("Failed to create catalog " + dbName + " since it is an invalid catalog name.", 249856);
    }
    DbFile dbf = getSettings().owner.resolveChild(dbName);
    if (!getSettings().owner.isParentOf(dbf)) {
      throw SQLState.SQLException("Failed to create catalog " + dbName + " since it is an invalid catalog name.", 249856);
    }
    if (dbf.exists()) {
      if (!ifExists) {
        throw SQLState.SQLException("Failed to create catalog " + dbName + " since it exists.", 249856);
      }
      return 0;
    }
    if (dbf.createDirectory()) {
    } else {
      throw SQLState.SQLException("Failed to create catalog " + dbName + ".", 249856);
    }
    return 1;
  }

  /**
   * Reads the view file as lines, each ended by CR LF; empty lines are skipped.
   */
  protected String readViewSql(DbFile viewDir) throws SQLException {
    // The file length is cast to int and used as the buffer's first capacity; an empty or missing
    // file gives "".
    int len = (int) viewDir.getLength();
    if (len > 0) {
      BaseStream f = FileFactory2.open(viewDir, 6, getBufferSize(), getSettings());
      StringBuffer buffer = new StringBuffer(len);
      int n;
      int pos = 0;
      GrowableByteBuffer buf = new GrowableByteBuffer(100);
      byte[] array = new byte[512];
      // copyLinesTo returns how many bytes it used, and pos advances by that amount. Each line is
      // decoded with the configured charset; lines that decode to null or empty are dropped, and
      // every kept line is followed by CR LF.
      while ((n = f.copyLinesTo(pos, buf, array)) > 0) {
        pos += n;
        String info = buf.decode(getSettings().charSet);
        buf.reset();
        if (info == null || info.length() == 0) {
          continue;
        }
        buffer.append(info);
        buffer.append('\r');
        buffer.append('\n');
      }
      f.close();
      f = null;
      return buffer.toString();
    }
    return "";
  }

  /**
   * Descends from the root into the catalog and then the schema, skipping null or empty parts.
   * Example: ("c1", null) resolves to root/c1.
   */
  protected DbFile resolveDirectory(String catalog, String schema) throws SQLException {
    DbFile dir = getSettings().owner;
    if (catalog != null && catalog.length() > 0) {
      dir = dir.resolveChild(catalog);
    }
    if (schema != null && schema.length() > 0) {
      dir = dir.resolveChild(schema);
    }
    return dir;
  }

  /**
   * When searching, a table name with a dot after its first character is taken as already carrying
   * its extension. Example: t.dat is used as given, while t or .x gets the suffix.
   */
  protected static final DbFile resolveTableFile(BaseConnection connection, DbFile lDir, QualifiedName tableName, String suffix, boolean search) throws SQLException {
    String name = qualifiedName(connection, tableName);
    DbFile tableFile;
    if (search) {
      int dd = tableName.getTable().indexOf('.');
      if (dd > 0) {
        tableFile = lDir.resolveChild(name);
      } else {
        tableFile = lDir.resolveChild(name, suffix);
      }
    } else {
      tableFile = lDir.resolveChild(name, suffix);
    }
    return tableFile;
  }

  /**
   * Builds catalog/schema/name; a name without separator is prefixed with the current catalog.
   */
  private static final String qualifiedName(BaseConnection connection, QualifiedName tableName) throws SQLException {
    // Joins catalog, schema and table with '/'. The connection's catalog is put in front only when
    // the result contains no separator. Example: table t with catalog c gives c/t, while x/t or a
    // schema-qualified name stays as it is.
    StringBuffer name = new StringBuffer(64);

    if (tableName.getCatalog() != null) {
      name.append(tableName.getCatalog());
      name.append('/');
    }
    if (tableName.getSchema() != null) {
      name.append(tableName.getSchema());
      name.append('/');
    }

    name.append(tableName.getTable());
    String tableFileName = name.toString();
    if (connection.getCatalog() != null && DbFile.indexOfSeparator(tableFileName) == -1) {
      name.insert(0, '/');
      name.insert(0, connection.getCatalog());
      tableFileName = name.toString();
    }
    return tableFileName;
  }

  /**
   * Resolves the file of a table, caching resolved files that still exist.
   */
  protected DbFile getTableFile(QualifiedName table) throws SQLException {
    // A cached file is used only while it still exists; otherwise openTableFile resolves it again.
    String tableFileName = qualifiedName(this, table);

    synchronized (tableFileCache) {
      DbFile dir_ = (DbFile) tableFileCache.get(tableFileName);
      if (dir_ == null || !dir_.exists()) {
        dir_ = openTableFile(table);
        // Above 300 entries the whole cache is cleared before the new entry is stored.
        if (tableFileCache.size() > 300) {
          tableFileCache.clear();
        }
        tableFileCache.put(tableFileName, dir_);
      }
      return dir_;
    }
  }

  protected abstract DbFile openTableFile(QualifiedName table) throws SQLException;

  public void setHoldability(int holdability) throws SQLException {
    // Both JDBC holdability constants are accepted, and the value takes effect for statements
    // created afterwards.
    if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT && holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
      throw SQLState
          .SQLException(
              "Connection.setHoldability(int holdability) only accept ResultSet.HOLD_CURSORS_OVER_COMMIT",
              139299);
    }
    session.commitMode = holdability;
  }

  public int getHoldability() throws SQLException {
    return session.commitMode;
  }

  public Savepoint setSavepoint() throws SQLException {
    synchronized (this) {
      // Wraps the session's savepoint id and name in a JDBC Savepoint.
      SavepointInfo h = newSavepointHandle();
      return SavepointImpl.create(h.getId(), h.getName());
    }
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    synchronized (this) {
      SavepointInfo handle = newNamedSavepointHandle(name);
      return SavepointImpl.create(handle.getId(), handle.getName());
    }
  }

  /**
   * The savepoint is matched by its name only.
   */
  public void rollback(Savepoint savepoint) throws SQLException {
    if (savepoint == null) {
      throw SQLState.SQLException("savepoint is null", 139299);
    }
    SQLException exce = null;
    synchronized (this) {
      checkOpen();
      if (session.autoCommit) {
        throw SQLState.SQLException("connection is autocommit", 139299);
      }
      try {
        session.rollbackTo(savepoint.getSavepointName());
      } catch (SQLException e) {
        exce = e;
      }
    }
    if (exce != null) {
      throw exce;
    }
  }

  /**
   * Same checks as rollback(Savepoint): not null, connection open, auto-commit off.
   */
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    if (savepoint == null) {
      throw SQLState.SQLException("savepoint is null", 139299);
    }
    SQLException exce = null;
    synchronized (this) {
      checkOpen();
      if (session.autoCommit) {
        throw SQLState.SQLException("connection is autocommit", 139299);
      }
      try {
        session.releaseSavepoint(savepoint.getSavepointName());
      } catch (SQLException e) {
        exce = e;
      }
    }
    if (exce != null) {
      throw exce;
    }
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    // Only RETURN_GENERATED_KEYS turns key generation on; any other value passes null.
    return newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, session.commitMode, autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? Boolean.TRUE : null);
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    return newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, session.commitMode, columnIndexes);
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    return newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, session.commitMode, columnNames);
  }

  /**
   * Returns the type unchanged when it is one of the three JDBC result set types, and throws
   * otherwise.
   */
  private static int checkResultSetType(int resultSetType) throws SQLException {
    switch (resultSetType) {
    case ResultSet.TYPE_FORWARD_ONLY:
    case ResultSet.TYPE_SCROLL_INSENSITIVE:
    case ResultSet.TYPE_SCROLL_SENSITIVE:
      return resultSetType;
    default:
      throw SQLState.SQLException("Invalid resultSet type: " + resultSetType, 139299);
    }
  }

  /**
   * Returns the value unchanged when it is read-only or updatable, and throws otherwise.
   */
  private static int checkResultSetConcurrency(int resultSetConcurrency) throws SQLException {
    switch (resultSetConcurrency) {
    case ResultSet.CONCUR_READ_ONLY:
    case ResultSet.CONCUR_UPDATABLE:
      return resultSetConcurrency;
    default:
      throw SQLState.SQLException("Invalid resultSet concurrency: " + resultSetConcurrency, 139299);
    }
  }

  public static void openDatabase(FileOptions settings) throws SQLException {
    // With no holder, a path to a file is rejected, so only directories are accepted.
    bindDatabase(settings, null);
  }

  /**
   * Resolves the database path of the settings into their root directory. A database file path is accepted only with an infoHolder: a
   * String[] of allowed suffixes, or an Object[] that receives the file's suffix.
   */
  public static void bindDatabase(FileOptions settings, Object infoHolder) throws SQLException {
    // With no database path, the root is a RealFile built with a null path.
    String path = settings.database;
    if (path != null && path.length() > 0) {
      DbFile dir = FileFactory2.openByPath(path, settings);
      if (!dir.isDirectory()) {
        if (dir.isFile()) {
          if (infoHolder == null) {
            throw SQLState.SQLException(path + " isn't a database directory path!", 188416);
          } else if (infoHolder instanceof String[]) {
            if (dir.getExtension() == null || ArrayUtil.indexOfIgnoreCase((String[]) infoHolder, dir.getExtension()) < 0) {
              throw SQLState.SQLException(path + " isn't a database file with correct suffix!", 188416);
            }
          } else {
            ((Object[]) infoHolder)[0] = dir.getExtension();
            dir = dir.getParent();
          }
        } else if (!dir.exists()) {
          throw SQLState.SQLException(path + " doesn't exist or can't be accessed. If you're using mapped drives to access database files, you may need to check the security permissions.",
              188416);
        }
      }

      settings.owner = dir;
    } else {
      settings.owner = new RealFile(null, settings);
    }
  }

  /**
   * A null, empty or "%" pattern matches every name; matching ignores case.
   */
  protected static boolean matchesPattern(String tableName, String pattern) {
    // Other patterns are applied by StringSplitter.matches to the lowercased name.
    if (pattern == null || pattern.length() == 0 || pattern.length() == 1 && pattern.charAt(0) == '%') {
      return true;
    } else {
      pattern = pattern.toLowerCase();
      return StringSplitter.matches(tableName.toLowerCase(), pattern);
    }
  }

  protected static void collectTableColumns(int purposes, ObjectArrayList aList, BaseConnection conn, DbFile table, String cCatalog, String cSchema, String tableName, String columnPattern)
      throws SQLException {
    // Opens the table without a session, so the cursor is of the TRANSACTION_NONE kind, and
    // releases it in finally.
    AbstractCursor res = conn.openTableCursor(null, table, new QualifiedName(cCatalog, cSchema, tableName, null), 6, 0, false);
    try {
      AbstractCursor.addColumnInfo(purposes, aList, res, cCatalog, cSchema, columnPattern);
    } finally {
      ResourceUtil.release(res, -1);
    }
  }

  protected static final ObjectArrayList getTableIndexInfo(int purposes, boolean unique, BaseConnection conn, DbFile table, String cCatalog, String cSchema, String tableName)
      throws SQLException {
    // Anything that is not a plain file gives an empty list.
    if (!table.isFile()) {
      return new ObjectArrayList();
    }
    AbstractCursor res = conn.openTableCursor(null, table, new QualifiedName(cCatalog, cSchema, tableName, null), 6, 0, true);
    ObjectArrayList result;
    try {
      // Only purposes 3 and 4 are valid; the cursor is released even when an invalid purpose
      // throws.
      switch (purposes) {
      case 3:
      case 4:
        result = res.listIndexInfo(purposes, unique, conn.getCharSet());
        break;
      default:
        throw SQLState.SQLException("Internal Error in getTableIndexInfo: " + purposes, 270337);
      }
    } finally {
      ResourceUtil.release(res, -1);
    }
    return result;
  }

  protected IndexBucket parseStatements(String sql) throws SQLException {
    try {
      // The lock keeps parseSql and parse from interleaving between threads.
      synchronized (parser) {
        parser.parseSql(sql);
        return (IndexBucket) parser.parse().value;
      }
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      // Other exceptions become a parse error without their cause, while Errors keep theirs.
      throw SQLState.SQLException("Can't parse " + sql + "!", 270337);
    } catch (Error e) {
      throw SQLState.SQLException("Can't parse " + sql + "!", e, 270337);
    }
  }

  /**
   * The timeout is ignored; the result is true exactly when checkOpen passes.
   */
  public boolean isValid(int timeout) throws SQLException {
    try {
      checkOpen();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  protected ObjectArrayList getFunctions(String catalog, String root, String type) throws SQLException {
    catalog = normalizeName(catalog);
    root = normalizeName(root);
    type = normalizeName(type);
    // A null or empty type becomes "%"; rows are sorted on columns 0, 1, 2 and 5.
    if (type == null || type.length() == 0) {
      type = "%";
    }
    int[] ts = { 0, 1, 2, 5 };
    return projectRows(getFunctionRows(this, catalog, root, type, getCharSet()), ts, getCharSet());
  }

  /**
   * Rows use the six-column getFunctions layout; FUNCTION_TYPE 1 is functionNoTable, and
   * SPECIFIC_NAME repeats the name.
   */
  private final static ObjectArrayList getFunctionRows(BaseConnection connection, String catalog, String root, String type, String dataPath) throws SQLException {
    ObjectArrayList columnsArray = new ObjectArrayList(40);

    String schemaName = null;
    String className;
    className = "DATABASE";
    if (matchesPattern(className, type)) {
      Object[] insertCols = new Object[6];
      insertCols[0] = catalog;
      insertCols[1] = schemaName;
      insertCols[2] = className;
      insertCols[3] = "the name of the database of this connection";
      insertCols[4] = new Short((short) 1);
      insertCols[5] = insertCols[2];
      columnsArray.add(insertCols);
    }
    className = "USER";
    if (matchesPattern(className, type)) {
      Object[] insertCols = new Object[6];
      insertCols[0] = catalog;
      insertCols[1] = schemaName;
      insertCols[2] = className;
      insertCols[3] = "the user name of this connection";
      insertCols[4] = new Short((short) 1);
      insertCols[5] = insertCols[2];
      columnsArray.add(insertCols);
    }
    return columnsArray;
  }

  protected ObjectArrayList getFunctionColumns(String catalog, String root, String type, String name) throws SQLException {
    catalog = normalizeName(catalog);
    root = normalizeName(root);
    type = normalizeName(type);
    if (type == null || type.length() == 0) {
      type = "%";
    }
    name = normalizeName(name);
    // Rows are sorted on columns 0, 1, 2 and 16, the last being the specific name.
    int[] ts = { 0, 1, 2, 16 };
    return projectRows(getFunctionColumnRows(this, catalog, root, type, name), ts, getCharSet());
  }

  /**
   * Rows use the seventeen-column getFunctionColumns layout. COLUMN_TYPE 4 is functionReturn,
   * DATA_TYPE 12 is Types.VARCHAR, and NULLABLE 1 is functionNullable. The name and column
   * patterns are not applied here.
   */
  private final static ObjectArrayList getFunctionColumnRows(BaseConnection connection, String catalog, String root, String type, String name) throws SQLException {

    ObjectArrayList columnsArray = new ObjectArrayList(40);

    String schemaName = null;
    String className;
    className = "DATABASE";
    if (matchesPattern(className, type)) {
      Object[] insertCols = new Object[17];
      insertCols[0] = catalog;
      insertCols[1] = schemaName;
      insertCols[2] = className;
      insertCols[3] = "?";
      insertCols[4] = new Short((short) 4);
      insertCols[5] = new Integer(12);
      insertCols[6] = "VARCHAR";
      insertCols[7] = new Integer(12);
      insertCols[8] = new Integer(128);
      insertCols[9] = null;
      insertCols[10] = null;
      insertCols[11] = new Short((short) 1);
      insertCols[12] = "the name of the database of this connection";
      insertCols[13] = new Integer(128);
      insertCols[14] = Constants.INTEGER_ZERO;
      insertCols[15] = "YES";
      insertCols[16] = insertCols[2];
      columnsArray.add(insertCols);
    }
    className = "USER";
    if (matchesPattern(className, type)) {
      Object[] insertCols = new Object[17];
      insertCols[0] = catalog;
      insertCols[1] = schemaName;
      insertCols[2] = className;
      insertCols[3] = "?";
      insertCols[4] = new Short((short) 4);
      insertCols[5] = new Integer(12);
      insertCols[6] = "VARCHAR";
      insertCols[7] = new Integer(12);
      insertCols[8] = new Integer(128);
      insertCols[9] = null;
      insertCols[10] = null;
      insertCols[11] = new Short((short) 1);
      insertCols[12] = "the user name of this connection";
      insertCols[13] = new Integer(128);
      insertCols[14] = Constants.INTEGER_ZERO;
      insertCols[15] = "YES";
      insertCols[16] = insertCols[2];
      columnsArray.add(insertCols);
    }
    return columnsArray;
  }
}
