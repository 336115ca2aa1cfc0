package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.aggregate.Identifier;
import com.valsalia.aggregate.IndexedRef;
import com.valsalia.aggregate.NaryOperation;
import com.valsalia.aggregate.ParamState;
import com.valsalia.aggregate.RowSource;
import com.valsalia.aggregate.UnaryOperation;
import com.valsalia.global.Evictable;
import com.valsalia.global.ExpiryWorker;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.SqlIdentifier;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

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

  /**
   * The handler of each request whose plan has been built; its context holds the tables the plan
   * opened.
   */
  protected JoinCondition[] compiledRequests;

  /**
   * Set once a prepared statement has taken this statement; the connection keeps such statements
   * cached when it evicts others.
   */
  protected boolean reusable;

  /**
   * The parameter rows of the prepared statements that use this statement; null until one does.
   */
  protected ParamState statementInfo;

  /**
   * What each parameter stands for, as describe works it out; null until a request is described.
   */
  protected SqlIdentifier[] paramColumns;

  /** closes the statements whose close is delayed */
  private static ExpiryWorker closer;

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
    parsedStatement.values.copyTo(requests);

    resultSets = new ResultSource[requests.length];
    compiledRequests = new JoinCondition[requests.length];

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
        if (resultSets[parameterIndex] != null) {
          compiledRequests[parameterIndex] = handler;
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
            try {
              resultSets[i].close(cause);
            }
            catch (SQLException e) {
              // the statement is dropped, so the other sources are closed all the same
            }
            resultSets[i] = null;
          }
        }
        resultSets = null;
      }
      compiledRequests = null;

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

  /**
   * Closes this statement once the delay in milliseconds has passed, or at once for a negative
   * delay. A statement taken into use again before then (incrementVersion) stays open.
   */
  protected void scheduleClose(int milliseconds) {
    if (milliseconds < 0) {
      invalidate( -1);
      return;
    }
    synchronized (CachedStatement.class) {
      if (closer == null) {
        closer = new ExpiryWorker();
      }
    }
    closer.schedule(this, getVersion(), milliseconds, false);
  }

  /**
   * Builds the source of request index for the statement, as getOrCreateResultSet does, and notes
   * in paramColumns the column that each parameter marker of its plan is stored into or compared
   * with. A parameter that stands for no column is described as of unknown type, named as its
   * marker prints unbound.
   */
  protected ResultSource describe(int index, PreparedStatementImpl statement) throws
      SQLException {
    ResultSource source = getOrCreateResultSet(index, statement);
    if (paramColumns == null) {
      paramColumns = new SqlIdentifier[parsedStatement.index];
      for (int i = 0; i < paramColumns.length; i++) {
        paramColumns[i] = new SqlIdentifier(null, i, "?" + i, Types.OTHER,
                                            ParameterMetaData.parameterNullableUnknown,
                                            0, 0, 0, null);
      }
      if (namedParams != null) {
        Object[] refs = namedParams.values();
        for (int i = 0; i < refs.length; i++) {
          IndexedRef ref = (IndexedRef) refs[i];
          if (ref.getIndex() < paramColumns.length) {
            paramColumns[ref.getIndex()] = new SqlIdentifier(null, ref.getIndex(),
                ref.getName().toLowerCase(), Types.OTHER,
                ParameterMetaData.parameterNullableUnknown, 0, 0, 0, null);
          }
        }
      }
    }
    describePlan(source);
    return source;
  }

  private void describePlan(ResultSource source) {
    if (source instanceof InsertPlan) {
      InsertPlan plan = (InsertPlan) source;
      if (plan.valueRows != null) {
        AbstractCursor table = plan.descriptor.context.tables[plan.target.position];
        for (int r = 0; r < plan.valueRows.length; r++) {
          for (int k = 0; k < plan.valueRows[r].length; k++) {
            if (plan.valueRows[r][k] instanceof IndexedRef) {
              describeParameter( (IndexedRef) plan.valueRows[r][k],
                                table.getColumn(plan.columnIndexes[k]));
            }
            else {
              describeMarkers(plan.valueRows[r][k]);
            }
          }
        }
      }
      if (plan.target.subquery != null) {
        describePlan(plan.target.subquery);
      }
    }
    else if (source instanceof UpdatePlan) {
      UpdatePlan plan = (UpdatePlan) source;
      AbstractCursor table = plan.descriptor.context.tables[plan.target.position];
      for (int k = 0; k < plan.values.length; k++) {
        if (plan.values[k] instanceof IndexedRef) {
          describeParameter( (IndexedRef) plan.values[k],
                            table.getColumn(plan.columnIndexes[k]));
        }
        else {
          describeMarkers(plan.values[k]);
        }
      }
      describeMarkers(plan.where);
    }
    else if (source instanceof DeletePlan) {
      describeMarkers( ( (DeletePlan) source).where);
    }
    else if (source instanceof QueryPlan) {
      QueryPlan plan = (QueryPlan) source;
      if (plan.children != null) {
        for (int i = 0; i < plan.children.length; i++) {
          describePlan(plan.children[i]);
        }
      }
      if (plan.nodes != null) {
        describeMarkers(plan.nodes.conditions);
        describeMarkers(plan.nodes.outerConditions);
        describeMarkers(plan.nodes.having);
      }
      describeMarkers(plan.where);
    }
  }

  /**
   * Describes the markers that an operation compares with a column: a marker operand, or the
   * markers among the values of IN, BETWEEN or LIKE.
   */
  private void describeMarkers(Object exp) {
    if (exp instanceof BinaryOperation) {
      BinaryOperation op = (BinaryOperation) exp;
      if (op.left instanceof SqlIdentifier || op.left instanceof Identifier) {
        describeOperands(op.right, op.left);
      }
      else if (op.right instanceof SqlIdentifier || op.right instanceof Identifier) {
        describeOperands(op.left, op.right);
      }
      describeMarkers(op.left);
      describeMarkers(op.right);
    }
    else if (exp instanceof UnaryOperation) {
      describeMarkers( ( (UnaryOperation) exp).operand);
    }
    else if (exp instanceof NaryOperation) {
      describeMarkers( ( (NaryOperation) exp).operands);
    }
    else if (exp instanceof Object[]) {
      Object[] items = (Object[]) exp;
      for (int i = 0; i < items.length; i++) {
        describeMarkers(items[i]);
      }
    }
  }

  private void describeOperands(Object operands, Object column) {
    if (operands instanceof IndexedRef) {
      describeParameter( (IndexedRef) operands, column);
    }
    else if (operands instanceof Object[]) {
      Object[] items = (Object[]) operands;
      for (int i = 0; i < items.length; i++) {
        if (items[i] instanceof IndexedRef) {
          describeParameter( (IndexedRef) items[i], column);
        }
      }
    }
  }

  private void describeParameter(IndexedRef marker, Object column) {
    if (marker.getIndex() < paramColumns.length) {
      paramColumns[marker.getIndex()] = ResultColumn.fromValue(column,
          connection.getCharSet());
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

    Object[] keys = cursorCache == null ? new Object[0] : cursorCache.keys();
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
