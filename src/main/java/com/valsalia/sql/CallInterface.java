package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ConnectionSettings;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.ValueCodec;
import com.valsalia.sql.access.AccessDatabaseMetaData;
import com.valsalia.sql.server.ServerRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;

/**
 * The server's side of the requests that a remote client sends (see RemoteProtocol): each one is
 * read from its payload and run on the embedded connection, statement or result set that its
 * handle names, and what it returns is the reply. A failure is thrown as an SQLException, which
 * the reply then carries.
 */
public class CallInterface {

  /**
   * The handshake of a client, whose payload is its URL and properties. The service is the pool
   * with the same URL or, on the server's own port, any pool of the same database; its database
   * is opened on an embedded connection, which joins the pool. The connection's settings have the
   * client's host, so that it holds on to the statements the client has open.
   *
   * @return the new connection
   */
  public static Object connect(int command, GrowableByteBuffer arg, ServerRegistry server, boolean isPrimary) throws SQLException {
    try {
      Object[] args = (Object[]) argument(arg);
      String url = (String) args[0];
      ConnectionSettings info = HxttDriver.parseConnectionInfo(url);
      if (info == null)
        throw SQLState.SQLException(url + " is not a valid jdbc url!", 32771);
      ConnectionPool pool = server.findByInfo(info);
      // Only on the primary port may a URL that matches no pool be served by a pool of the same
      // driver and database.
      if (pool == null && isPrimary)
        pool = server.findByCodeAndName(info.driverIndex, info.database);
      if (pool == null)
        throw SQLState.SQLException("No service for " + url + " at this server.", 32771);
      if (!pool.isActive())
        throw SQLState.SQLException("The service " + pool.getName() + " isn't running.", 32771);
      // The database is opened here with the client's properties, host included, as HxttDriver
      // opens an embedded connection; the pool hears of it.
      Properties props = new Properties();
      // No properties are sent as null.
      if (args[1] != null)
        props.putAll((Properties) args[1]);
      ConnectionSettings config = pool.getConfig();
      FileOptions settings = new FileOptions(config.driverIndex, config.rawUrl, props, config.database);
      BaseConnection con = new AccessDatabaseMetaData(settings, props, pool);
      con.doTransaction(200, con);
      return con;
    } catch (RuntimeException e) {
      // A RuntimeException, such as a ClassCastException from a payload of the wrong shape,
      // becomes an SQLException so that the reply carries it.
      throw SQLState.SQLException(null, e, 393216);
    }
  }

  /**
   * A request to a connection.
   */
  public static Object response(int command, GrowableByteBuffer arg, BaseConnection conn) throws SQLException {
    try {
      // Read before the switch; a command sent without a payload gets null.
      Object a = argument(arg);
      switch (command) {
        case 65537:
          return conn.getWarnings();
        case 4098:
          conn.clearWarnings();
          return null;
        case 4099:
          conn.close();
          return null;
        case 4100:
          return Boolean.valueOf(conn.isClosed());
        case 8193: {
          // Result set type, concurrency and holdability, in the order createStatement takes them.
          int[] type = (int[]) a;
          return conn.createStatement(type[0], type[1], type[2]);
        }
        case 8194: {
          Object[] o = (Object[]) a;
          // o[0] is the SQL, and o[1] holds the same three ints as for createStatement.
          int[] type = (int[]) o[1];
          return conn.prepareStatement((String) o[0], type[0], type[1], type[2]);
        }
        case 8261: {
          Object[] o = (Object[]) a;
          int[] type = (int[]) o[1];
          return conn.prepareCall((String) o[0], type[0], type[1], type[2]);
        }
        case 8195:
          // Single booleans and ints travel as one-element arrays.
          conn.setAutoCommit(((boolean[]) a)[0]);
          return null;
        case 8196:
          conn.setCatalog((String) a);
          return null;
        case 8197:
          conn.setHoldability(((int[]) a)[0]);
          return null;
        case 8198:
          conn.setReadOnly(((boolean[]) a)[0]);
          return null;
        case 8199:
          conn.setTransactionIsolation(((int[]) a)[0]);
          return null;
        case 8200:
          return conn.getCatalog();
        case 8201:
          return conn.getMetaData().getDatabaseProductVersion();
        case 8256:
          // Sent back as {id in an int[], name}, the form that toSavepoint reads.
          return toArray(conn.setSavepoint());
        case 8257:
          return toArray(conn.setSavepoint((String) a));
        case 8258:
          // No payload rolls back the whole transaction.
          if (a == null)
            conn.rollback();
          else
            conn.rollback(toSavepoint((Object[]) a));
          return null;
        case 8259:
          conn.releaseSavepoint(toSavepoint((Object[]) a));
          return null;
        case 8260:
          conn.commit();
          return null;
        case 8272: {
          Object[] o = (Object[]) a;
          return metaData(conn.getMetaData(), (String) o[0], (Object[]) o[1]);
        }
      }
      // Codes in the range with no case in metaData, 8218 to 8223, are refused there as
      // unsupported.
      if (command >= 8208 && command <= 8233)
        return rowsOf(metaData(conn.getMetaData(), command, (Object[]) a));
      throw unsupported(command);
    } catch (RuntimeException e) {
      throw SQLState.SQLException(null, e, 393216);
    }
  }

  /**
   * A request to a statement. Queries and updates name the kind of execution (74 a query, 76 an
   * update, any other any statement) and carry the SQL, or the parameters of a prepared
   * statement; the reply lists the results.
   */
  public static Object response(int command, GrowableByteBuffer arg, AbstractStatement stmt) throws SQLException {
    try {
      Object a = argument(arg);
      switch (command) {
        case 65537:
          return stmt.getWarnings();
        case 4098:
          stmt.clearWarnings();
          return null;
        case 4099:
          stmt.close();
          return null;
        case 4100:
          return Boolean.valueOf(stmt.isClosed());
        case 12289:
          // A statement that isn't a PreparedStatement fails the cast, and the client gets the
          // error code 393216.
          return ((PreparedStatement) stmt).getMetaData();
        case 16385: {
          Object[] o = (Object[]) a;
          // o[0] is the kind of execution in an int[], and o[1] is the SQL.
          return execute(stmt, ((int[]) o[0])[0], (String) o[1]);
        }
        case 16386: {
          Object[] o = (Object[]) a;
          return ((PreparedStatementImpl) stmt).executeWithParameters(((int[]) o[0])[0], (Object[]) o[1]);
        }
        case 16388:
          stmt.setPoolable(((boolean[]) a)[0]);
          return null;
        case 16389:
          return Boolean.valueOf(stmt.isPoolable());
        case 16390:
          stmt.setEscapeProcessing(((boolean[]) a)[0]);
          return null;
        case 28673:
          return ((CallableStatement) stmt).getObject(((int[]) a)[0]);
        case 28674:
          return Integer.valueOf(((CallableStatementImpl) stmt).findParameterIndex((String) a));
      }
      throw unsupported(command);
    } catch (RuntimeException e) {
      throw SQLState.SQLException(null, e, 393216);
    }
  }

  /**
   * A request to a result set that stays on the server; the client moves through it in blocks
   * of rows.
   */
  public static Object response(int command, GrowableByteBuffer arg, AbstractResultSet rs) throws SQLException {
    try {
      Object a = argument(arg);
      switch (command) {
        case 65537:
          return rs.getWarnings();
        case 4098:
          rs.clearWarnings();
          return null;
        case 4099:
        // Closes the result set, as 4099 does.
        case 20484:
          rs.close();
          return null;
        case 4100:
          return Boolean.valueOf(rs.isClosed());
        case 20481:
          rs.deleteRow();
          return null;
        case 20482:
          return rowOf(rs, rs.columnCount());
        case 20483: {
          int[] o = (int[]) a;
          return fetchTable(rs, o[0], o[1]);
        }
        case 20485: {
          Object[] o = (Object[]) a;
          boolean[] updated = (boolean[]) o[0];
          Object[] values = (Object[]) o[1];
          // Only columns flagged in updated change; values must be at least as long as updated.
          for (int i = 0; i < updated.length; i++) {
            if (updated[i])
              rs.updateObject(i + 1, values[i]);
          }
          rs.updateRow();
          return null;
        }
        case 20486: {
          // The values of the row to insert; a column left null is not set.
          Object[] values = (Object[]) a;
          rs.moveToInsertRow();
          for (int i = 0; i < rs.columnCount(); i++) {
            // Sending null and leaving the column out are the same.
            if (values[i] != null)
              rs.updateObject(i + 1, values[i]);
          }
          rs.insertRow();
          // Puts the cursor back on the row it was on before the insert, so the next fetch carries
          // on from there.
          rs.moveToCurrentRow();
          return null;
        }
        case 20487:
          return Boolean.valueOf(rs.rowDeleted());
        case 20488:
          return Boolean.valueOf(rs.rowInserted());
        case 20489:
          return Boolean.valueOf(rs.rowUpdated());
        case 20496:
          return Boolean.valueOf(rs.absolute(((int[]) a)[0]));
        case 20497:
          return Integer.valueOf(rs.getRow());
        case 20498:
          rs.beforeFirst();
          return null;
        case 20499:
          return Boolean.valueOf(rs.isLast());
        case 20500:
          return Boolean.valueOf(rs.isFirst());
        case 20501:
          return Boolean.valueOf(rs.isAfterLast());
        case 20502:
          return Boolean.valueOf(rs.isBeforeFirst());
      }
      throw unsupported(command);
    } catch (RuntimeException e) {
      throw SQLState.SQLException(null, e, 393216);
    }
  }

  /**
   * A request whose handle names nothing that takes requests.
   */
  public static Object response(int command, GrowableByteBuffer arg) throws SQLException {
    throw unsupported(command);
  }

  private static SQLException unsupported(int command) {
    return SQLState.SQLException("Unsupported remote request: " + command + ".", 393216);
  }

  /**
   * The payload of a request; a request without one has none.
   */
  private static Object argument(GrowableByteBuffer arg) throws SQLException {
    // An empty buffer means no payload; otherwise exactly one value is read.
    return arg.count() == 0 ? null : ValueCodec.readValue(arg);
  }

  private static Object[] toArray(Savepoint savepoint) throws SQLException {
    return new Object[] { new int[] { savepoint.getSavepointId() }, savepoint.getSavepointName() };
  }

  private static Savepoint toSavepoint(Object[] savepoint) throws SQLException {
    return ValueCodec.createSavepoint(((int[]) savepoint[0])[0], (String) savepoint[1]);
  }

  /**
   * Runs the SQL in the way the command names; the results are the query's result set, the
   * update count, or whichever the statement gave first.
   */
  private static Object[] execute(Statement stmt, int command, String sql) throws SQLException {
    switch (command) {
      case 74:
        return new Object[] { stmt.executeQuery(sql) };
      case 76:
        return new Object[] { Integer.valueOf(stmt.executeUpdate(sql)) };
      default:
        // Only the first result is sent back; any later results stay on the statement.
        if (stmt.execute(sql))
          return new Object[] { stmt.getResultSet() };
        return new Object[] { Integer.valueOf(stmt.getUpdateCount()) };
    }
  }

  /**
   * Moves the cursor by offset rows and reads up to size rows from there; the cursor stays on the
   * last row read, or after the last row.
   */
  private static Object[][] fetchTable(AbstractResultSet rs, int offset, int size) throws SQLException {
    ObjectArrayList rows = new ObjectArrayList(size);
    int columns = rs.columnCount();
    // An offset of 1 steps with next, which a forward-only result set allows; any other offset
    // uses relative, which JDBC refuses on TYPE_FORWARD_ONLY.
    if (offset == 1 ? rs.next() : rs.relative(offset)) {
      rows.add(rowOf(rs, columns));
      // With 120 rows, offset 1 and size 50 from before the first row: rows 1 to 50 are read and
      // the cursor is left on row 50. The next call with offset 1 reads 51 to 100.
      while (rows.size() < size && rs.next())
        rows.add(rowOf(rs, columns));
    }
    Object[][] block = new Object[rows.size()][];
    for (int i = 0; i < block.length; i++)
      block[i] = (Object[]) rows.get(i);
    return block;
  }

  private static Object[] rowOf(ResultSet rs, int columns) throws SQLException {
    Object[] row = new Object[columns];
    for (int i = 0; i < columns; i++)
      row[i] = rs.getObject(i + 1);
    return row;
  }

  /**
   * A result set read whole: its columns first, then its rows. It is closed afterwards.
   */
  private static ObjectArrayList rowsOf(ResultSet rs) throws SQLException {
    try {
      AbstractResultSet result = (AbstractResultSet) rs;
      int columns = result.columnCount();
      ObjectArrayList rows = new ObjectArrayList();
      // The first entry is the column list, not a row; the rows follow it.
      rows.add(result.getColumns());
      while (rs.next())
        rows.add(rowOf(rs, columns));
      return rows;
    } finally {
      // Closed even when reading fails.
      rs.close();
    }
  }

  /**
   * The metadata requests 8208 to 8233; RemoteDatabaseMetaData sends each with the arguments of
   * the DatabaseMetaData method it stands for.
   */
  private static ResultSet metaData(DatabaseMetaData md, int command, Object[] o) throws SQLException {
    switch (command) {
      case 8208:
        return md.getTables((String) o[0], (String) o[1], (String) o[2], (String[]) o[3]);
      case 8209:
        return md.getColumns((String) o[0], (String) o[1], (String) o[2], (String) o[3]);
      case 8210:
        return md.getColumnPrivileges((String) o[0], (String) o[1], (String) o[2], (String) o[3]);
      case 8211:
        return md.getSchemas((String) o[0], (String) o[1]);
      case 8212:
        return md.getTypeInfo();
      case 8213:
        return md.getCatalogs();
      case 8214:
        return md.getTableTypes();
      case 8215: {
        boolean[] flags = (boolean[]) o[3];
        return md.getIndexInfo((String) o[0], (String) o[1], (String) o[2], flags[0], flags[1]);
      }
      case 8216:
        return md.getVersionColumns((String) o[0], (String) o[1], (String) o[2]);
      case 8217:
        return md.getBestRowIdentifier((String) o[0], (String) o[1], (String) o[2], ((int[]) o[3])[0], ((boolean[]) o[4])[0]);
      case 8224:
        return md.getPrimaryKeys((String) o[0], (String) o[1], (String) o[2]);
      case 8225:
        return md.getExportedKeys((String) o[0], (String) o[1], (String) o[2]);
      case 8226:
        return md.getImportedKeys((String) o[0], (String) o[1], (String) o[2]);
      case 8227:
        return md.getProcedures((String) o[0], (String) o[1], (String) o[2]);
      case 8228:
        return md.getCrossReference((String) o[0], (String) o[1], (String) o[2], (String) o[3], (String) o[4], (String) o[5]);
      case 8229:
        return md.getUDTs((String) o[0], (String) o[1], (String) o[2], (int[]) o[3]);
      case 8230:
        return md.getSuperTypes((String) o[0], (String) o[1], (String) o[2]);
      case 8231:
        return md.getProcedureColumns((String) o[0], (String) o[1], (String) o[2], (String) o[3]);
      case 8232:
        return md.getTablePrivileges((String) o[0], (String) o[1], (String) o[2]);
      case 8233:
        return md.getFunctionColumns((String) o[0], (String) o[1], (String) o[2], (String) o[3]);
    }
    throw unsupported(command);
  }

  /**
   * Calls the DatabaseMetaData method of that name that takes as many arguments; a result set it
   * returns is read whole.
   */
  private static Object metaData(DatabaseMetaData md, String name, Object[] args) throws SQLException {
    // No arguments are sent as null and match a method that takes none.
    int count = args == null ? 0 : args.length;
    Method[] methods = DatabaseMetaData.class.getMethods();
    for (int i = 0; i < methods.length; i++) {
      // getMethods returns methods in no set order, so of two overloads that take as many
      // arguments, either may be picked. Arguments of the wrong types make invoke throw
      // IllegalArgumentException, which the caller turns into an SQLException.
      if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == count) {
        Object value;
        try {
          value = methods[i].invoke(md, args);
        } catch (InvocationTargetException e) {
          // An SQLException from the method passes through as it is, keeping its state and code.
          if (e.getTargetException() instanceof SQLException)
            throw (SQLException) e.getTargetException();
          throw SQLState.SQLException(null, e.getTargetException(), 393216);
        } catch (IllegalAccessException e) {
          throw SQLState.SQLException(null, e, 393216);
        }
        if (value instanceof ResultSet)
          return rowsOf((ResultSet) value);
        // A value that isn't a result set, such as a Boolean, an Integer or a String, goes back as
        // it is.
        return value;
      }
    }
    throw SQLState.SQLException("DatabaseMetaData has no method " + name + " with " + count + " arguments.", 393216);
  }
}
