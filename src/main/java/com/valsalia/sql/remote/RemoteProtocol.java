/*
 * Turns each connection, statement and cursor operation into one request through the invoke
 * methods inherited from RemoteTransport. Each request pairs a numeric request code with an
 * argument shaped as a primitive array, a String or an Object array, and the reply is cast to the
 * expected type. The statement factories build a new RemoteProtocol from the handshake bytes the
 * server returns and pass it this protocol's sessionState through attachState, so each statement
 * works through its own protocol object. The static open method starts a connection: it may probe
 * a known session, performs the handshake, records a session id from the reply's first four bytes
 * and wraps the protocol in a RemoteConnection3.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.ConnectionSettings;
import com.valsalia.global.ObjectArrayList;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

class RemoteProtocol extends RemoteTransport {

	/**
	 * The byte array goes to the transport unchanged; the factory methods below pass the server's
	 * handshake reply here.
	 */
	protected RemoteProtocol(byte[] out) {
		super(out);
	}

	
	

	protected SQLWarning getWarnings() throws SQLException {
		Object received = invoke(65537);
		// The reply is null, a warning chain, or an SQLException from the server, which is thrown
		// here; any other reply type fails the cast with ClassCastException.
		if (received == null || received instanceof SQLWarning) {
			return (SQLWarning) received;
		} else {
			throw (SQLException) received;
		}
	}

	protected void clearWarnings() throws SQLException {
		invoke(4098);
	}

	protected boolean isClosed() throws SQLException {
		// The reply is unboxed as a Boolean, so a null reply would throw NullPointerException.
		return ((Boolean) invoke(4100)).booleanValue();
	}

	protected Statement createStatement(RemoteConnection3 connection, int resultSetType, int resultSetConcurrency, int holdability) throws SQLException {
		// The three result set settings travel as one int array in the order type, concurrency,
		// holdability.
		byte[] handshake = (byte[]) invoke(8193, new int[] { resultSetType, resultSetConcurrency, holdability });
		// The reply is the handshake for a protocol dedicated to the new statement, which gets
		// this protocol's sessionState before the statement is built.
		RemoteProtocol protocol = new RemoteProtocol(handshake);
		protocol.attachState(sessionState);
		RemoteStatement3 s = new RemoteStatement3(protocol, connection, resultSetType,  resultSetConcurrency, holdability);
		return s;
	}

	protected PreparedStatement prepareStatement(RemoteConnection3 connection, String sql, int resultSetType, int resultSetConcurrency, int holdability) throws SQLException {

		// The request carries the SQL and the settings array; the reply is a two-element array
		// holding the child handshake and an int array whose first entry is the parameter count.
		Object[] retObjects = (Object[]) invoke(8194, (Object) new Object[] { sql, new int[] { resultSetType, resultSetConcurrency, holdability } });
		byte[] prepareStatementHandshake = (byte[]) retObjects[0];
		// For example, a reply of {handshake, {3}} gives a prepared statement that expects 3
		// parameters.
		int numberOfParameters = ((int[]) retObjects[1])[0];
		RemoteProtocol protocol = new RemoteProtocol(prepareStatementHandshake);
		protocol.attachState(sessionState);
		return new RemotePreparedStatement(protocol, connection, resultSetType, resultSetConcurrency, holdability, numberOfParameters);

	}

	protected CallableStatement prepareCall(RemoteConnection3 connection, String sql, int resultSetType, int resultSetConcurrency, int holdability) throws SQLException {

		// Same request and reply layout as prepareStatement, under its own code, producing a
		// RemoteCallStatement.
		Object[] retObjects = (Object[]) invoke(8261, (Object) new Object[] { sql,new int[] { resultSetType, resultSetConcurrency, holdability } });
																							
		byte[] prepareCallHandshake = (byte[]) retObjects[0];

		int numberOfParameters = ((int[]) retObjects[1])[0];
		RemoteProtocol protocol = new RemoteProtocol(prepareCallHandshake);
		protocol.attachState(sessionState);
		RemoteCallStatement cs = new RemoteCallStatement(protocol, connection, resultSetType, resultSetConcurrency, holdability, numberOfParameters);
		return cs;
	}

	protected void setAutoCommit(boolean autoCommit) throws SQLException {
		// Boolean settings are wrapped in one-element boolean arrays, as in every flag request in
		// this class.
		invoke(8195, new boolean[] { autoCommit });
	}

	protected void setCatalog(String catalog) throws SQLException {
		invoke(8196, catalog);
	}

	protected void setHoldability(int holdability) throws SQLException {
		invoke(8197, new int[] { holdability });
	}

	protected void setReadOnly(boolean readOnly) throws SQLException {
		invoke(8198, new boolean[] { readOnly });
	}

	protected void setTransactionIsolation(int isolationLevel) throws SQLException {
		invoke(8199, new int[] { isolationLevel });
	}

	protected Object[] createSavepoint() throws SQLException {
		// Returns the raw reply; RemoteConnection3 reads element 0 as an int array holding the id
		// and element 1 as the name.
		Object[] o = (Object[]) invoke(8256);
		return o;
	}

	protected Object[] createNamedSavepoint(String name) throws SQLException {
		Object[] o = (Object[]) invoke(8257, name);
		return o;
	}

	protected void rollbackToSavepoint(int id,String name) throws SQLException {
		// The id is boxed in a one-element int array next to the name, the same layout
		// releaseSavepoint uses.
		invoke(8258, (Object) new Object[] {new int[] { id }, name});
	}
	
	// Same request as rollbackToSavepoint; a null argument rolls back the whole transaction.
	protected void rollback() throws SQLException{
		invoke(8258, (Object) null);
	}

	protected void commit() throws SQLException{
		invoke(8260);
	}

	protected void releaseSavepoint(int id,String name) throws SQLException {
		invoke(8259, (Object) new Object[] {new int[] { id }, name });
	}

	protected String getCurrentCatalog() throws SQLException {
		return (String) invoke(8200);
	}

	protected String getServerVersion() throws SQLException {
		return (String) invoke(8201);
	}

	// Database metadata
	protected ObjectArrayList getTables(String catalog, String schemaPattern,String tableNamePattern, String[] types,String columnNamePattern) throws SQLException {

		// Each metadata request packs its arguments, in parameter order, into one Object array,
		// which is cast to Object so that the whole array goes as a single argument.
		return (ObjectArrayList) invoke(8208, (Object) new Object[] { catalog, schemaPattern,tableNamePattern, types,columnNamePattern });
	}		  

	protected ObjectArrayList getColumns(String catalog, String schemaPattern,String tableNamePattern, String columnNamePattern) throws SQLException {

		return (ObjectArrayList) invoke(8209, (Object) new Object[] { catalog, schemaPattern,tableNamePattern, columnNamePattern });
	}

	protected ObjectArrayList getColumnPrivileges(String catalog, String schema, String table,String columnNamePattern) throws SQLException {

		return (ObjectArrayList) invoke(8210, (Object) new Object[] { catalog,schema, table,columnNamePattern });
	}

	protected ObjectArrayList getSchemas(String catalog, String schemaPattern) throws SQLException{

		return (ObjectArrayList) invoke(8211, (Object) new Object[] { catalog, schemaPattern });

	}

	protected ObjectArrayList getTypeInfo() throws SQLException{

		return (ObjectArrayList) invoke(8212);
	}

	protected ObjectArrayList getCatalogs() throws SQLException {

		return (ObjectArrayList) invoke(8213);
	}

	protected ObjectArrayList getTableTypes() throws SQLException {

		return (ObjectArrayList) invoke(8214);
	}

	protected ObjectArrayList getIndexInfo(String catalog, String schema, String table,boolean unique, boolean approximate) throws SQLException {

		// Both booleans share one boolean array, unique first and then approximate.
		return (ObjectArrayList) invoke(8215, (Object) new Object[] {catalog, schema, table, new boolean[] {unique,approximate}});
	}

	protected ObjectArrayList getVersionColumns(String catalog, String schema, String table) throws SQLException {

		return (ObjectArrayList) invoke(8216, (Object) new Object[] {catalog, schema, table });

	}
	
	protected ObjectArrayList getBestRowIdentifier(String catalog, String schema, String table,int scope, boolean nullable) throws SQLException {

		// scope and nullable are sent in separate one-element arrays after the three names.
		return (ObjectArrayList) invoke(8217, (Object) new Object[] {catalog, schema, table, new int[]{scope}, new boolean[] { nullable }});
	}

	protected ObjectArrayList getPrimaryKeys(String catalog, String schema, String table) throws SQLException {

		return (ObjectArrayList) invoke(8224, (Object) new Object[] {catalog ,schema,table});
	}

	protected ObjectArrayList getExportedKeys(String catalog, String schema, String table) throws SQLException {

		return (ObjectArrayList) invoke(8225, (Object) new Object[] {catalog, schema, table});
	}

	protected ObjectArrayList getImportedKeys(String catalog, String schema, String table)throws SQLException {

		return (ObjectArrayList) invoke(8226, (Object) new Object[] {catalog, schema, table});
	}

	protected ObjectArrayList getProcedures(String catalog,String schemaPattern, String procedureNamePattern) throws SQLException {

		return (ObjectArrayList) invoke(8227, (Object) new Object[] {catalog, schemaPattern,  procedureNamePattern});

		 
	}

	protected ObjectArrayList getCrossReference(String parentCatalog,String parentSchema, String parentTable,String foreignCatalog,String foreignSchema, String foreignTable) throws SQLException {

		return (ObjectArrayList) invoke(8228, (Object) new Object[] {parentCatalog, parentSchema,parentTable, foreignCatalog,foreignSchema, foreignTable });
	}

	protected ObjectArrayList getUDTs(String catalog, String schemaPattern,String typeNamePattern, int[] types)throws SQLException {
	

		return (ObjectArrayList) invoke(8229, (Object) new Object[] {catalog, schemaPattern,typeNamePattern, types });
	}

	protected ObjectArrayList getSuperTypes(String catalog, String schemaPattern,String typeNamePattern)  throws SQLException {
		return (ObjectArrayList) invoke(8230, (Object) new Object[] {  catalog,schemaPattern, typeNamePattern });

	}

	protected ObjectArrayList getProcedureColumns(String catalog,String schemaPattern, String procedureNamePattern,String columnNamePattern) throws SQLException {

		return (ObjectArrayList) invoke(8231, (Object) new Object[] {  catalog, schemaPattern,  procedureNamePattern,   columnNamePattern });

	}
 protected Object fetchRow(int index) throws SQLException{
	 
		// The row index goes in a one-element int array; the reply is returned without a cast.
		return invoke(28673, new int[] {index });
}

 protected int getPropertyInt(final String propertyName) throws SQLException {
	    // Any Number reply is accepted and narrowed by intValue; for example a Long of 42 gives
	    // 42.
	    final  Number n=(Number) invoke(28674,propertyName);
	    return n.intValue();
 }



	/**
	 * Calls the DatabaseMetaData method of that name, with these arguments, on the server's
	 * connection and returns its answer; a result set comes back as its rows, the first element
	 * being its columns.
	 */
	protected Object getMetaDataProperty(String name, Object[] args) throws SQLException {
		return invoke(8272, (Object) new Object[] { name, args });
	}

protected ResultSetMetaData getResultSetMetaData() throws SQLException{
	return (ResultSetMetaData) invoke(12289);
} 
protected Object[] fetchBlock(int size, String filter) throws SQLException{
		// The block size goes in its own one-element int array, followed by the filter string.
		return (Object[]) invoke(16385, (Object) new Object[]{new int[] {size},filter});
}
protected Object[] runBatch(int size, Object[] sqls) throws SQLException{
	// Same layout as fetchBlock, with the SQL array in place of the filter; the reply is cast to
	// an Object array.
	return (Object [])invoke(16386, (Object) new Object[]{new int[] {size},sqls});
}


protected void setStreaming(boolean streaming) throws SQLException{
	invoke(16387, new boolean[] { streaming });
}

	protected void setEscapeProcessing(boolean enable) throws SQLException {
		invoke(16390, new boolean[] { enable });
	}


 
 
  



protected Object[] fetchRows() throws SQLException{ 
	return (Object[])invoke(20482);
}

 protected Object[][] fetchTable(int size,int block) throws SQLException{
	 // Size and block share one int array, size first; the reply is cast to a two-dimensional
	 // array.
	 return (Object[][])invoke(20483,new int[]{size,block});
 }


protected void closeCursor() throws SQLException{
 
	invoke(20484);
}

	protected void deleteRow() throws SQLException {
		invoke(20481);
	}

	protected void updateRows(boolean[] updateFlag,Object[] updateValues)
			throws SQLException {
		// The flags and the values are sent as two separate arrays inside one request.
		invoke(20485,(Object) new Object[] {
				updateFlag, updateValues });

	}

protected void sendParameters(Object[] params) throws SQLException {
		// The parameter array itself is the request argument, with no further wrapping.
		invoke(20486,(Object) params);
}

	protected boolean rowDeleted() throws SQLException {
		return ((Boolean) invoke(20487))
				.booleanValue();
	}

	protected boolean rowInserted() throws SQLException {
		return ((Boolean) invoke(20488))
				.booleanValue();
	}

	protected boolean rowUpdated() throws SQLException {
		return ((Boolean) invoke(20489))
				.booleanValue();
	}

	

	protected boolean absolute(int idx) throws SQLException {
		// The position travels as a one-element int array; the Boolean reply is unboxed and
		// returned.
		return ((Boolean) invoke(20496, new int[] { idx }))
				.booleanValue();
	}

	protected int getRow() throws SQLException {
		// As in getPropertyInt, any numeric reply is narrowed with intValue.
		Number n= (Number) invoke(20497);
		return n.intValue();
	}

	protected void beforeFirst() throws SQLException {
		invoke(20498);
	}

	protected boolean isLast() throws SQLException {
		return ((Boolean) invoke(20499)).booleanValue();
	}

	protected boolean isFirst() throws SQLException {
		return ((Boolean) invoke(20500)).booleanValue();
	}

	protected boolean isAfterLast() throws SQLException {
		return ((Boolean) invoke(20501)).booleanValue();
	}

	protected boolean isBeforeFirst() throws SQLException {
		return ((Boolean) invoke(20502)).booleanValue();
	}

	protected static RemoteConnection3 open(RemoteProtocol protocol, ConnectionSettings settings,com.valsalia.sql.common.TransactionHandler ap) throws SQLException {

		// With a known session id, send a probe request under a short timeout first; failures are ignored.
		if (protocol.sessionState.sessionId.length > 0)
		{
			// The saved timeout is lowered to 1000 only for the probe and is restored in finally,
			// even when the probe throws.
			int timeout = protocol.sessionState.savedTimeout;
			protocol.sessionState.savedTimeout = 1000;
			try {
				protocol.invoke(32769);
			} catch (SQLException err) {
			} finally {
				protocol.sessionState.savedTimeout = timeout;
			}
		}

		// handshake
		protocol.handle = (byte[]) protocol.invoke(24577, (Object) new Object[] { settings.urlPrefix, settings.properties });

		// A new session id is copied from the first four bytes of the handshake reply, which must
		// be at least four bytes long or arraycopy throws; a session id that is already set is
		// kept.
		if (protocol.sessionState.sessionId.length == 0) {
			protocol.sessionState.sessionId = new byte[4];
			System.arraycopy(protocol.handle, 0, protocol.sessionState.sessionId, 0, 4);
		}

		RemoteConnection3 connection = null;
		    
		// The connection wraps this same protocol object, so its requests go out with the handle
		// set above.
		connection = new RemoteConnection3(protocol, settings,ap);
		return connection;

	}

 

	protected ObjectArrayList getTablePrivileges(String catalog, String schemaPattern,String tableNamePattern) throws SQLException {

		return (ObjectArrayList) invoke(8232, (Object) new Object[] { catalog, schemaPattern,tableNamePattern });
	}
 
	protected ObjectArrayList getFunctionColumns(String catalog, String schemaPattern,String functionNamePattern, String columnNamePattern) throws SQLException {

		return (ObjectArrayList) invoke(8233, (Object) new Object[] { catalog, schemaPattern,functionNamePattern, columnNamePattern});
	}
protected void setPoolable(boolean poolable) throws SQLException{
 invoke(16388, new boolean[] { poolable });
}
protected boolean isPoolable() throws SQLException{
	// The cast unboxes a Boolean reply; a null reply would throw NullPointerException.
	return (boolean)invoke(16389);
}
}
