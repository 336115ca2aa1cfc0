package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.aggregate.IndexedRef;
import com.valsalia.aggregate.RowSource;
import com.valsalia.global.Evictable;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Parsed SQL kept for reuse, with one request per parsed value. Each request's result source is
 * built on first use and closed by invalidate.
 */
class CachedStatement implements Evictable {

  private String sqlText;

  protected BaseConnection connection;

  protected FileOptions taskPool;

  protected IndexBucket parsedStatement;

  protected RequestBase[] requests;

  protected ResultSource[] resultSets;

  protected transient boolean isScrollable = false;

  protected RowSource resources;

  protected ObjectHashTable cursorCache;

  private ObjectHashTable namedParams;

  private int version;

  protected String getSqlText() {
    return sqlText;
  }

  /**
   * Falls back to the whole SQL text when there are no requests or i is past their end.
   */
  protected String getParamName(int i) {
    if (requests != null && i < requests.length) {
      return requests[i].sql;
    }
    return sqlText;
  }

  protected CachedStatement(BaseConnection conn, IndexBucket parsedStatement,
                            String sql)
      throws SQLException {

    connection = conn;
    taskPool = conn.getSettings();

    this.parsedStatement = parsedStatement;
    this.sqlText = sql;

    // requests and resultSets have the same length, so an index valid for one is valid for the
    // other.
    requests = new RequestBase[parsedStatement.values.size()];
    parsedStatement.values.addAll(requests);

    resultSets = new ResultSource[requests.length];

    // On a read-only connection every request must be type 74. Any other type fails here at
    // construction, not at execution.
    if (conn.isReadOnly()) {
      for (int i = 0; i < requests.length; i++) {
        if ( (requests[i].requestType != 74)) {
          throw SQLState.
              SQLException(
              "Error: The database is in read-only mode so that you can only use SELECT sql command, ohterwise please use Connection.setReadOnly(false) first.",
              147456);
        }
      }
    }

  }

  @Override
  protected void finalize() {
    // invalidate does nothing once requests is null, so running it again here after an explicit
    // call is harmless.
    invalidate( -1);
  }

  /**
   * Builds and caches the result source on the first call for an index; later calls return the
   * same object. On failure the handler is closed and nothing is cached, so the next call tries
   * again.
   */
  protected final synchronized ResultSource getOrCreateResultSet(int
      parameterIndex,
      AbstractStatement statement) throws
      SQLException {

    if (resultSets[parameterIndex] == null) {
      JoinCondition handler;

      // Types 12, 74 and 75 need a QueryDescriptor because their plans cast the handler to one.
      // All other types get a plain JoinCondition.
      switch (requests[parameterIndex].requestType) {
        case 12:

        case 74:

        case 75:
          handler = new QueryDescriptor(this);
          break;

        default:
          handler = new JoinCondition(this);

      }

      try {
        switch (requests[parameterIndex].requestType) {
          case 12:
            // The flag is true unless the statement's concurrency is 1008,
            // ResultSet.CONCUR_UPDATABLE.
            resultSets[parameterIndex] = ResourceUtil.buildPlan(0,
                null, ( (CreateViewRequest) requests[parameterIndex]).query, (QueryDescriptor)handler, statement.getFetchSize(),
                statement.getResultSetConcurrency() !=
                1008, taskPool);
            break;

          case 73:
            resultSets[parameterIndex] = ResourceUtil.prepareInsert(isScrollable,
                (InsertRequest) requests[parameterIndex],
                handler,
                statement.getFetchSize(), taskPool);
            break;

          case 74:

          case 75:
            resultSets[parameterIndex] = ResourceUtil.buildPlan(0,
                null, (SelectStatement) requests[parameterIndex], (QueryDescriptor)handler,
                statement.getFetchSize(),
                statement.getResultSetConcurrency() !=
                1008, taskPool);
            break;

          case 76:
            resultSets[parameterIndex] = ResourceUtil.prepareRowUpdate(
                (ModifyStatement) requests[parameterIndex], handler,
                statement.getFetchSize(),
                taskPool);
            break;

          case 77:
            resultSets[parameterIndex] = ResourceUtil.prepareQuery(
                (ModifyStatement) requests[parameterIndex], handler, statement.getFetchSize(), taskPool);
            break;

        }

      }
      catch (SQLException ex) {
        handler.close( -1);
        throw ex;
      }
    }
    return resultSets[parameterIndex];
  }

  protected void invalidate(int cause) {

    if (requests != null) {
      // Clearing requests first makes any later call return at once.
      requests = null;

      if (resultSets != null) {
        for (int i = 0; i < resultSets.length; i++) {
          if (resultSets[i] != null) {
            resultSets[i].close(cause);
            resultSets[i] = null;
          }
        }
        resultSets = null;
      }

      if (resources != null) {
        resources.close();
        resources = null;
      }

      if (cursorCache != null) {
        // take the values before clearing the table
        Object[] values = cursorCache.values();
        cursorCache.clear();
        cursorCache = null;
        for (int i = 0; i < values.length; i++) {
          ( (ProcedureCall) values[i]).close();
        }
      }
      if (namedParams != null) {
        namedParams.clear();
        namedParams = null;
      }
      connection = null;

    }

  }

  protected int getParameterIndex(String name) throws
      SQLException {
    if (namedParams != null) {
      IndexedRef ref = (IndexedRef) namedParams.get(name);
      if (ref != null) {
        // Returned indexes are 1-based. Inside a procedure call they are offset by that call's
        // first reference: a call at 0-based 2 with inner index 1 gives 4.
        return ref.getIndex() + 1;
      }
    }

    Object[] keys = cursorCache.keys();
    for (int i = 0; i < keys.length; i++) {
      int pos = ( (ProcedureParameter) keys[i]).refs[0].getIndex();
      ProcedureCall call = (ProcedureCall) cursorCache.get(keys[i]);
      if (call.statement.statement.namedParams != null) {
        IndexedRef ref = (IndexedRef) call.statement.statement.namedParams.get(
            name);
        if (ref != null) {
          return pos + ref.getIndex() + 1;
        }
      }
    }

    throw SQLState.SQLException("An invalid parameter name " + name,
                                139299);

  }

  protected IndexedRef getNamedParameter(String sqlId) {
    if (namedParams == null) {
      namedParams = new ObjectHashTable(100,
                                              true);
    }
    IndexedRef ret = (IndexedRef) namedParams.get(
        sqlId);
    if (ret == null) {
      // A new name takes the next index from the parsed statement, so repeated uses of one name
      // share a single index.
      ret = new IndexedRef(this.parsedStatement.index++);
      ret.setName(sqlId);
      namedParams.put(sqlId,
                      ret);
    }
    return ret;
  }

  protected synchronized int getVersion() {
    return version;
  }

  protected synchronized void incrementVersion() {
    ++version;
  }

  @Override
  public synchronized boolean contains(int statementHandle) {
  	  return this.version != statementHandle;
    }

   @Override
   public synchronized void release(int statementHandle) {

 	  if (!contains(statementHandle))
 	  {
 		 invalidate(-1);
 	  }


   }


}
