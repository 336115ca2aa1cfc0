/*
 * Implements a JDBC Connection whose work is done by a RemoteProtocol, forwarding each statement
 * factory, transaction call, setting change and metadata query to the protocol object given to the
 * constructor. Auto-commit, read-only, catalog, isolation and holdability are cached locally, so
 * getters answer without a round trip and setters forward only a change. Statements made through
 * the three factory families are recorded as weak references in openStatements. close() walks that
 * list to close any still reachable before releasing the protocol. The protected get* metadata
 * methods pass their arguments straight to matching protocol calls and return the row list they
 * get back.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.ConnectionSettings;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;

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
import java.util.Vector;

public class RemoteConnection3 extends com.valsalia.sql.common.AbstractConnection implements Connection {

	
	/**
	 * Returns the inherited config field, which the constructor also hands to the superclass.
	 */
	protected ConnectionSettings getConfig() {
		return config;
	}

	/**
	 * Carries every server request this connection makes; finalize sets it to null after running
	 * close.
	 */
	protected RemoteProtocol protocol;

	/**
	 * Default number of rows per fetch, 1000; setFetchLimit replaces it with its limit plus 200.
	 */
	protected int fetchSize = 1000; // See also: private void setFetchLimit(int limit)

	/**
	 * Cached auto-commit mode, starting true as JDBC specifies for a new connection; setAutoCommit
	 * compares against it to skip requests that would change nothing.
	 */
	private boolean autoCommit = true;

	/**
	 * Created on the first getMetaData call and reused after that; the transient modifier keeps it
	 * out of serialization.
	 */
	private transient DatabaseMetaData metaData = null;

	private boolean readOnly = false;

	private String catalog = null;

	/**
	 * Cached isolation level, starting at read-uncommitted; only setTransactionIsolation changes
	 * it, and the getter never asks the server.
	 */
	private int transactionIsolation = TRANSACTION_READ_UNCOMMITTED;

	/**
	 * Null until getTypeMap creates an empty map or setTypeMap stores the caller's map, which may
	 * itself be null.
	 */
	private Map typeMap = null;

	private final static int initialCapacity = 32;

	/**
	 * Weak references to statements made by this connection, so statements the caller drops can
	 * still be garbage collected; every access synchronizes on the list itself.
	 */
	private ObjectArrayList openStatements = new ObjectArrayList(10);

	/**
	 * Holdability given to statements made by the shorter factory overloads; starts as
	 * close-at-commit.
	 */
	private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;

	@Override
	public void collectDescendants(Vector rs) {

	}

	/**
	 * Writes the same limit into config.lockTimeout as well as the fetch size, so the two change
	 * together.
	 */
	private void setFetchLimit(int limit) {
		config.lockTimeout = limit;
		// The fetch size is kept 200 above the limit; for example a limit of 300 gives a lock
		// timeout of 300 and a fetch size of 500.
		fetchSize = limit + 200;
	}

	public RemoteConnection3(RemoteProtocol protocol, ConnectionSettings config, com.valsalia.sql.common.TransactionHandler ap) throws SQLException {
		// The fields closed, config and parent used in this class are inherited from
		// AbstractConnection.
		super(config, config.properties, ap);
		this.protocol = protocol;
	}

	/**
	 * Declared here as well, so that the statements of this package can check their connection.
	 */
	protected void checkOpen() throws SQLException {
		super.checkOpen();
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return prepareCall(sql, resultSetType, resultSetConcurrency, holdability);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// All three prepareCall overloads come here; the shorter ones pass forward-only, read-only
		// and the connection's holdability.
		checkOpen();
		// The protocol builds the statement on its own child protocol; the statement is tracked
		// only after creation succeeds, so a failed request leaves nothing in openStatements.
		CallableStatement _stmt = protocol.prepareCall(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		this.trackStatement(_stmt);
		return _stmt;
	}

	public String nativeSQL(String sql) throws SQLException {
		// Returns the SQL unchanged; no escape translation is done on the client.
		return sql;
	}

	public void setAutoCommit(boolean b) throws SQLException {
		// Only a real change is checked and sent; setting the current value again does nothing,
		// even on a closed connection.
		if (autoCommit != b) {
			this.checkOpen();
			// The cached flag is updated before the request, so if the server call throws, the
			// cache already holds the new value.
			autoCommit = b;
			protocol.setAutoCommit(b);
		}
	}

	public boolean getAutoCommit() throws SQLException {
		return autoCommit;
	}

	public void commit() throws SQLException {
		// Commit and rollback go straight to the server, with no checkOpen and no look at the
		// cached auto-commit flag.
		protocol.commit();
	}

	public void rollback() throws SQLException {
		protocol.rollback();
	}

	/**
	 * Shut down connection.
	 *
	 * @throws SQLException
	 *             Data Source Layer Error
	 */
	public void close() throws SQLException {
		// closed is set first, so a second call, including the one from finalize, returns at once.
		if (!closed) {
			closed = true;

			SQLException s = null;
			synchronized (openStatements) {
				// Walks backwards so that removeAt(i) does not shift entries still to be visited.
				for (int i = openStatements.size() - 1; i >= 0; i--) {
					// get() returns null once the statement has been garbage collected; such
					// entries are only removed.
					Statement _statement = (Statement) ((WeakReference) openStatements.get(i)).get();
					openStatements.removeAt(i);
					if (_statement != null) {
						try {
							_statement.close();
						} catch (SQLException ex) {
							// Each failure is chained onto the one before it, so the thrown
							// exception is the failure at the lowest index and getNextException
							// leads to those at higher indexes.
							ex.setNextException(s);
							s = ex;
						}
					}
				}
			}

			// The protocol is released and the parent told even when statements failed to close;
			// their exceptions are thrown only afterwards.
			protocol.release();
			if (parent != null) {
				doTransaction(201, this);
				
			}
			if (s != null) {
				throw s;
			}
		}
	}

	/**
	 * Runs close when the object is garbage collected, discarding its errors, then drops the
	 * references to the metadata, the statement list and the protocol.
	 */
	protected void finalize() {
		try {
			this.close();
		} catch (SQLException err1) {
		}
		metaData = null;
		openStatements = null;
		protocol = null;        
	}

	public boolean isClosed() throws SQLException {
		// A connection not yet marked closed asks the server; once the server reports closed, the
		// flag stays set and the parent is notified as in close, but the protocol is not released
		// and statements are not closed.
		if (!closed) {
			closed = protocol.isClosed();
			if (closed) {
				if (parent != null) {
					this.parent.doTransaction(201, this);
				}
			}
		}
		return closed;
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		// Built once with config.charSet; the same object is returned on every later call.
		if (metaData == null) {
			metaData = new RemoteDatabaseMetaData(this, config.charSet);
		}
		return metaData;
	}

	public void setReadOnly(boolean b) throws SQLException {
		// Forwarded only when the value differs from the cache; unlike setAutoCommit there is no
		// checkOpen here.
		if (readOnly != b) {
			readOnly = b;
			protocol.setReadOnly(b);
		}
	}

	public boolean isReadOnly() throws SQLException {
		return readOnly;
	}

	public void setCatalog(String s) throws SQLException {
		// The comparison is by reference, so an equal string held in a different object is still
		// sent to the server.
		if (catalog != s) {
			this.checkOpen();
			catalog = s;
			protocol.setCatalog(s);
		}
	}

	public String getCatalog() throws SQLException {
		return catalog;
	}

	public void setTransactionIsolation(int i) throws SQLException {
		// No check is made on the level; the server receives whatever int is passed.
		if (transactionIsolation != i) {
			transactionIsolation = i;
			protocol.setTransactionIsolation(i);
		}
	}

	public int getTransactionIsolation() throws SQLException {
		return transactionIsolation;
	}

	public SQLWarning getWarnings() throws SQLException {
		// Each call makes a server request rather than reading a local warning chain.
		return protocol.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		protocol.clearWarnings();
	}

	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return createStatement(resultSetType, resultSetConcurrency, holdability);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkOpen();
		// As with the other factories, the open check comes first and the new statement is tracked
		// only by weak reference.
		Statement _stmt = protocol.createStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
		trackStatement(_stmt);
		return _stmt;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return prepareStatement(sql, resultSetType, resultSetConcurrency, holdability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkOpen();
		PreparedStatement _stmt = protocol.prepareStatement(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		this.trackStatement(_stmt);
		return _stmt;
	}

	public Map getTypeMap() throws SQLException {
		if (typeMap == null) {
			// The empty map is created once and then returned on each call, so entries the caller
			// adds to it stay on this connection.
			typeMap = new HashMap(0);
		}
		return typeMap;
	}

	public void setTypeMap(Map map) throws SQLException {
		typeMap = map;
	}

	protected String getUrl() {
		return config.charSet;
	}

	private void trackStatement(Statement stmt) {
		synchronized (openStatements) {
			// Only a weak reference is kept, so tracking does not keep a dropped statement alive.
			WeakReference ref = new WeakReference(stmt);
			openStatements.add(ref);
		}
	}

	protected void untrackStatement(Statement stmt) {
		synchronized (openStatements) {
			openStatements.remove(stmt);
		}
	}

	public void setHoldability(int holdability) throws SQLException {
		// Any value other than the two ResultSet holdability constants is rejected before the
		// cache or the server is touched.
		if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT && holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
			throw SQLState.SQLException("Connection.setHoldability(int holdability) only accept ResultSet.HOLD_CURSORS_OVER_COMMIT, or ResultSet.CLOSE_CURSORS_AT_COMMIT", 139299);
		} else if (this.holdability != holdability) {
			this.holdability = holdability;
			protocol.setHoldability(holdability);
		}
	}

	public int getHoldability() throws SQLException {
		return holdability;
	}

	public Savepoint setSavepoint() throws SQLException {
		// The reply is a two-element array: element 0 is an int array whose first entry is the
		// savepoint id, and element 1 is the name; ValueCodec builds the Savepoint from them.
		Object o[] = protocol.createSavepoint();
		Savepoint sp =com.valsalia.sql.common.ValueCodec. createSavepoint(((int[]) o[0])[0], (String) o[1]);
		return sp;
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		Object o[] = protocol.createNamedSavepoint(name);
		Savepoint sp = com.valsalia.sql.common.ValueCodec.createSavepoint(((int[]) o[0])[0], (String) o[1]);
		return sp;
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		// A null savepoint is refused with an SQLException rather than failing on getSavepointId.
		if (savepoint == null) {
			throw SQLState.SQLException("savepoint is null", 139299);
		}
		protocol.rollbackToSavepoint(savepoint.getSavepointId(),savepoint.getSavepointName());
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		if (savepoint == null) {
			throw SQLState.SQLException("savepoint is null", 139299);
		}
		protocol.releaseSavepoint(savepoint.getSavepointId(),savepoint.getSavepointName());
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		// Builds a forward-only, read-only statement through the one-argument overload, then sets
		// the generated-keys flag; the cast requires the returned statement to be a
		// RemoteStatement3.
		PreparedStatement stmt = this.prepareStatement(sql);
		((RemoteStatement3) stmt).setGeneratedFlag(autoGeneratedKeys);
		return stmt;
	}

	public PreparedStatement prepareStatement(String sql, int addr[]) throws SQLException {
		return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	public PreparedStatement prepareStatement(String sql, String column[]) throws SQLException {
		return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	

	protected String getDatabaseVersion() {
		try {
			// If the server request fails, a fixed product string is returned in place of the
			// exception.
			return this.protocol.getServerVersion();
		} catch (SQLException e) {

			return "Acme Remote JDBC package";
		}
	}

	protected String getDatabaseName() {
		try {
			return this.protocol.getServerVersion();
		} catch (SQLException e) {

			return "Acme Remote JDBC package";
		}
	}
	
	protected ObjectArrayList getTables(String catalog, String schemaPattern,String tableNamePattern, String[] types,String columnNamePattern) throws SQLException {

		// The metadata methods from here on pass their arguments unchanged to the protocol and
		// return its rows as an ObjectArrayList.
		return this.protocol.getTables(catalog, schemaPattern,tableNamePattern, types,columnNamePattern);
	}


	protected ObjectArrayList getColumns(String catalog, String schemaPattern,String tableNamePattern, String columnNamePattern) throws SQLException {

		return this.protocol.getColumns(catalog, schemaPattern,tableNamePattern, columnNamePattern);
	}
	
	protected ObjectArrayList getColumnPrivileges(String catalog, String schema, String table,String columnNamePattern) throws SQLException {

		return this.protocol.getColumnPrivileges(catalog, schema, table,columnNamePattern);
	}

	protected ObjectArrayList getSchemas(String catalog, String schemaPattern) throws SQLException{

		return this.protocol.getSchemas(catalog, schemaPattern);	

	}

	protected ObjectArrayList getTypeInfo() throws SQLException{

		return this.protocol.getTypeInfo();
	}

	protected ObjectArrayList getCatalogs() throws SQLException {
		return this.protocol.getCatalogs();
	}

	protected ObjectArrayList getTableTypes() throws SQLException {
		return this.protocol.getTableTypes();
	}

	protected ObjectArrayList getIndexInfo(String catalog, String schema, String table,boolean unique, boolean approximate) throws SQLException {
		return this.protocol.getIndexInfo(catalog, schema, table,unique,approximate);
	}

	protected ObjectArrayList getVersionColumns(String catalog, String schema, String table) throws SQLException {

		return this.protocol.getVersionColumns(catalog, schema, table);

	}
	
	
	protected ObjectArrayList getBestRowIdentifier(String catalog, String schema, String table,int scope, boolean nullable) throws SQLException {

		return this.protocol.getBestRowIdentifier(catalog, schema, table,scope, nullable);
	}

	protected ObjectArrayList getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return this.protocol.getPrimaryKeys(catalog, schema, table);
	}

	protected ObjectArrayList getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return this.protocol.getExportedKeys(catalog , schema, table);
	}

	protected ObjectArrayList getImportedKeys(String catalog, String schema, String table)throws SQLException {

		return this.protocol.getImportedKeys(catalog, schema, table);
	}

	protected ObjectArrayList getProcedures(String catalog,String schemaPattern, String procedureNamePattern) throws SQLException {

		return this.protocol.getProcedures( catalog, schemaPattern,  procedureNamePattern);

		 
	}

	protected ObjectArrayList getCrossReference(String parentCatalog,String parentSchema, String parentTable,String foreignCatalog,String foreignSchema, String foreignTable) throws SQLException {

		return this.protocol.getCrossReference(parentCatalog, parentSchema,parentTable, foreignCatalog,foreignSchema, foreignTable);
	}

	protected ObjectArrayList getUDTs(String catalog, String schemaPattern,String typeNamePattern, int[] types)throws SQLException {
	
		return this.protocol.getUDTs(catalog, schemaPattern, typeNamePattern,types);
	}

	protected ObjectArrayList getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)throws SQLException {
		return this.protocol.getSuperTypes( catalog, schemaPattern,  typeNamePattern);

	}

	protected ObjectArrayList getProcedureColumns(String catalog,String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {

		return this.protocol.getProcedureColumns( catalog, schemaPattern,  procedureNamePattern,   columnNamePattern);

	}

	@Override
	public Object unwrap(Class iface) throws SQLException {
		try {
			// Class.cast throws ClassCastException when this connection is not an instance of
			// iface, and that is reported as an SQLException.
			return iface.cast(this);
		} catch (ClassCastException cce) {
			throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
		}
	}

	@Override
	public boolean isWrapperFor(Class iface) throws SQLException {
		// A null class gives false instead of an exception.
		return (iface != null && iface.isInstance(this));
	}

	 
	protected ObjectArrayList getTablePrivileges(String catalog, String schemaPattern,String tableNamePattern) throws SQLException {

		return this.protocol.getTablePrivileges(catalog, schemaPattern, tableNamePattern);
	}
 
	protected ObjectArrayList getFunctionColumns(String catalog, String schemaPattern,String functionNamePattern, String columnNamePattern) throws SQLException { 

		return this.protocol.getFunctionColumns(catalog, schemaPattern,functionNamePattern,  columnNamePattern);
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// Validity comes from checkOpen alone; no request is sent to the server.
		try{
			this.checkOpen();
			return true;
		}catch(Exception e){
			return false;
		}
	}

}
