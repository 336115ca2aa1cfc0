/*
 * Answers a client connection's JDBC metadata calls by asking the server, along three paths.
 * Catalog queries such as getTables or getPrimaryKeys call the RemoteConnection3 method of the
 * same name, which hands back an ObjectArrayList of rows that toResultSet turns into an
 * ArrayResultSet. Scalar answers and the remaining result sets go through property, which sends
 * the DatabaseMetaData method name and its boxed arguments over connection.protocol and converts a
 * row list on the way back. The URL, the product version and the driver version numbers come
 * instead from the connection, its configuration or a local table. The connection and the encoding
 * are set once by the constructor and read by the other methods.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ArrayResultSet;
import com.valsalia.sql.common.SqlIdentifier;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * DatabaseMetaData of a remote connection. The server answers every call from the metadata of
 * its own connection: the result sets come back as lists of rows whose first element is the
 * columns, and are read here as ArrayResultSets. Each result set has its request of
 * RemoteConnection3, chosen by the arguments it carries: the names of those requests don't all
 * match (getColumns with the table types serves getTables, getTablePrivileges serves getColumns,
 * and so on).
 */
public class RemoteDatabaseMetaData implements DatabaseMetaData {

	/**
	 * The connection this metadata describes: its protocol carries the by-name property requests,
	 * its catalog methods supply the row lists, and getConnection hands it out as the
	 * java.sql.Connection.
	 */
	private RemoteConnection3 connection;

	/**
	 * The encoding the result sets convert their values with.
	 */
	private String charSet;

	/**
	 * Package-private, so only code in this package creates one. Neither argument is checked here:
	 * a null connection fails with NullPointerException on the first call that uses it, and
	 * charSet is passed as it is to every ArrayResultSet built later.
	 */
	RemoteDatabaseMetaData(RemoteConnection3 connection, String charSet) {
		this.connection = connection;
		this.charSet = charSet;
	}

	/**
	 * The answer of the server's DatabaseMetaData method of that name to these arguments.
	 */
	private Object property(String name, Object[] args) throws SQLException {
		// The method name alone selects the answer on the far side; args is null for the
		// no-argument methods and otherwise holds the arguments boxed in the order of the
		// DatabaseMetaData signature. supportsConvert() and supportsConvert(a, b) send the same
		// name, so only args tells the two apart.
		Object value = connection.protocol.getMetaDataProperty(name, args);
		// A list answer is a table whose first element is the column array and is turned into a
		// result set here; every other answer, such as a Boolean, a Number, a String, a
		// RowIdLifetime or null, is returned unchanged for the caller to cast.
		if (value instanceof ObjectArrayList) {
			return toResultSet((ObjectArrayList) value);
		}
		return value;
	}

	/**
	 * Converts in place: removeAt(0) takes the header out of the very list that becomes the rows,
	 * so a list must be converted only once. For example, [columns, row1, row2] leaves [row1,
	 * row2] as the two data rows under the names in columns. If the first element is not a
	 * SqlIdentifier[] the cast throws ClassCastException.
	 */
	private ResultSet toResultSet(ObjectArrayList rows) {
		SqlIdentifier[] columns = (SqlIdentifier[]) rows.removeAt(0);
		// The rows are handed to the result set as they are, without a copy made here, and charSet
		// lets it convert column values with the connection's encoding.
		return new ArrayResultSet(columns, rows, charSet);
	}

	/**
	 * Returns the same RemoteConnection3 the metadata reads through, so anything done to the
	 * returned Connection, closing it included, acts on that connection.
	 */
	public Connection getConnection() throws SQLException {
		return connection;
	}

	/**
	 * Read from the client's configuration rather than asked of the server, so it is the rawUrl
	 * kept there.
	 */
	public String getURL() throws SQLException {
		return connection.getConfig().rawUrl;
	}

	/**
	 * Answered by connection.getDatabaseVersion rather than through property, unlike
	 * getDatabaseMajorVersion and getDatabaseMinorVersion further down, which are asked of the
	 * server by name.
	 */
	public String getDatabaseProductVersion() throws SQLException {
		return connection.getDatabaseVersion();
	}

	/**
	 * Answered locally with no server request: the row of SQLState.Version_Infos at the configured
	 * driverIndex gives element 0 here and element 1 in getDriverMinorVersion. A driverIndex
	 * outside the table throws ArrayIndexOutOfBoundsException, which these two methods cannot
	 * wrap, as they declare no SQLException.
	 */
	public int getDriverMajorVersion() {
		return SQLState.Version_Infos[connection.getConfig().driverIndex][0];
	}

	public int getDriverMinorVersion() {
		return SQLState.Version_Infos[connection.getConfig().driverIndex][1];
	}

	/**
	 * The trailing null fills a fifth parameter of RemoteConnection3.getTables that
	 * DatabaseMetaData lacks. types goes through as given, null included, which in
	 * DatabaseMetaData means every table type.
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		return toResultSet(connection.getTables(catalog, schemaPattern, tableNamePattern, types, null));
	}

	/**
	 * Like each catalog method from getTables to getFunctionColumns, the connection returns the
	 * raw row list and toResultSet strips its header before wrapping it.
	 */
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		return toResultSet(connection.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
	}

	/**
	 * Only columnNamePattern is a pattern here; schema and table are exact names, as in
	 * DatabaseMetaData, so '%' in them is not a wildcard.
	 */
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		return toResultSet(connection.getColumnPrivileges(catalog, schema, table, columnNamePattern));
	}

	/**
	 * Delegates with a null catalog and a null schema pattern, which in DatabaseMetaData means
	 * neither narrows the search, so both overloads end in the same connection request.
	 */
	public ResultSet getSchemas() throws SQLException {
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		return toResultSet(connection.getSchemas(catalog, schemaPattern));
	}

	public ResultSet getTypeInfo() throws SQLException {
		return toResultSet(connection.getTypeInfo());
	}

	public ResultSet getCatalogs() throws SQLException {
		return toResultSet(connection.getCatalogs());
	}

	public ResultSet getTableTypes() throws SQLException {
		return toResultSet(connection.getTableTypes());
	}

	/**
	 * Both flags go to the connection unchanged; unique true limits the answer to unique indexes,
	 * and approximate true allows values that need not be exact.
	 */
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		return toResultSet(connection.getIndexInfo(catalog, schema, table, unique, approximate));
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		return toResultSet(connection.getVersionColumns(catalog, schema, table));
	}

	/**
	 * scope is one of the DatabaseMetaData bestRow constants and nullable says whether nullable
	 * columns may be included; both pass through unchecked.
	 */
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		return toResultSet(connection.getBestRowIdentifier(catalog, schema, table, scope, nullable));
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return toResultSet(connection.getPrimaryKeys(catalog, schema, table));
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return toResultSet(connection.getExportedKeys(catalog, schema, table));
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return toResultSet(connection.getImportedKeys(catalog, schema, table));
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		return toResultSet(connection.getProcedures(catalog, schemaPattern, procedureNamePattern));
	}

	/**
	 * The parent arguments name the table whose key is referenced and the foreign arguments the
	 * table that refers to it; swapping the two triples asks for the opposite relation.
	 */
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return toResultSet(connection.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable));
	}

	/**
	 * types holds java.sql.Types codes for the user-defined types wanted, or null for all of them.
	 */
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		return toResultSet(connection.getUDTs(catalog, schemaPattern, typeNamePattern, types));
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		return toResultSet(connection.getSuperTypes(catalog, schemaPattern, typeNamePattern));
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		return toResultSet(connection.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return toResultSet(connection.getTablePrivileges(catalog, schemaPattern, tableNamePattern));
	}

	/**
	 * Answered by a RemoteConnection3 method, whereas getFunctions below is asked for by name
	 * through property; both end as ArrayResultSets when the server returns a row list.
	 */
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		return toResultSet(connection.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern));
	}

	/**
	 * From here the result sets come through property, so the cast to ResultSet holds only when
	 * the server answers with a row list, which property has already converted, or with null,
	 * which is returned as null; any other answer throws ClassCastException.
	 */
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return (ResultSet) property("getSuperTables", new Object[] { catalog, schemaPattern, tableNamePattern });
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		return (ResultSet) property("getAttributes", new Object[] { catalog, schemaPattern, typeNamePattern, attributeNamePattern });
	}

	/**
	 * No parameters, so args is null as for the scalar questions.
	 */
	public ResultSet getClientInfoProperties() throws SQLException {
		return (ResultSet) property("getClientInfoProperties", null);
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		return (ResultSet) property("getFunctions", new Object[] { catalog, schemaPattern, functionNamePattern });
	}

	/**
	 * The four arguments are boxed in signature order, catalog first, matching the order the
	 * server's getPseudoColumns takes them.
	 */
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		return (ResultSet) property("getPseudoColumns", new Object[] { catalog, schemaPattern, tableNamePattern, columnNamePattern });
	}

	/**
	 * Class.cast returns this object unchanged when it is an instance of iface; otherwise the
	 * ClassCastException is turned into a SQLException with code 217353. Only that exception is
	 * caught: a null iface throws NullPointerException from the call itself.
	 */
	public Object unwrap(Class iface) throws SQLException {
		try {
			return iface.cast(this);
		} catch (ClassCastException cce) {
			throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
		}
	}

	/**
	 * A null iface answers false instead of throwing, unlike unwrap, and the test is made locally
	 * without a server request.
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		return (iface != null && iface.isInstance(this));
	}

	/**
	 * Boolean answers are cast and unboxed, so the server must send a non-null Boolean: null
	 * throws NullPointerException and any other type ClassCastException. The same holds for each
	 * boolean method below.
	 */
	public boolean allProceduresAreCallable() throws SQLException {
		return ((Boolean) property("allProceduresAreCallable", null)).booleanValue();
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return ((Boolean) property("allTablesAreSelectable", null)).booleanValue();
	}

	/**
	 * String answers are only cast, not unboxed, so a null from the server reaches the caller as
	 * null.
	 */
	public String getUserName() throws SQLException {
		return (String) property("getUserName", null);
	}

	public boolean isReadOnly() throws SQLException {
		return ((Boolean) property("isReadOnly", null)).booleanValue();
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return ((Boolean) property("nullsAreSortedHigh", null)).booleanValue();
	}

	public boolean nullsAreSortedLow() throws SQLException {
		return ((Boolean) property("nullsAreSortedLow", null)).booleanValue();
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return ((Boolean) property("nullsAreSortedAtStart", null)).booleanValue();
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		return ((Boolean) property("nullsAreSortedAtEnd", null)).booleanValue();
	}

	/**
	 * Asked of the server by name, while getDatabaseProductVersion above comes from the
	 * connection.
	 */
	public String getDatabaseProductName() throws SQLException {
		return (String) property("getDatabaseProductName", null);
	}

	/**
	 * The driver name and version string come from the server, while getDriverMajorVersion and
	 * getDriverMinorVersion are answered from the local table.
	 */
	public String getDriverName() throws SQLException {
		return (String) property("getDriverName", null);
	}

	public String getDriverVersion() throws SQLException {
		return (String) property("getDriverVersion", null);
	}

	public boolean usesLocalFiles() throws SQLException {
		return ((Boolean) property("usesLocalFiles", null)).booleanValue();
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return ((Boolean) property("usesLocalFilePerTable", null)).booleanValue();
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return ((Boolean) property("supportsMixedCaseIdentifiers", null)).booleanValue();
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return ((Boolean) property("storesUpperCaseIdentifiers", null)).booleanValue();
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return ((Boolean) property("storesLowerCaseIdentifiers", null)).booleanValue();
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return ((Boolean) property("storesMixedCaseIdentifiers", null)).booleanValue();
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return ((Boolean) property("supportsMixedCaseQuotedIdentifiers", null)).booleanValue();
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return ((Boolean) property("storesUpperCaseQuotedIdentifiers", null)).booleanValue();
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return ((Boolean) property("storesLowerCaseQuotedIdentifiers", null)).booleanValue();
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return ((Boolean) property("storesMixedCaseQuotedIdentifiers", null)).booleanValue();
	}

	/**
	 * Passed through as the server reports it; in DatabaseMetaData a single space means identifier
	 * quoting is not supported.
	 */
	public String getIdentifierQuoteString() throws SQLException {
		return (String) property("getIdentifierQuoteString", null);
	}

	public String getSQLKeywords() throws SQLException {
		return (String) property("getSQLKeywords", null);
	}

	public String getNumericFunctions() throws SQLException {
		return (String) property("getNumericFunctions", null);
	}

	public String getStringFunctions() throws SQLException {
		return (String) property("getStringFunctions", null);
	}

	public String getSystemFunctions() throws SQLException {
		return (String) property("getSystemFunctions", null);
	}

	public String getTimeDateFunctions() throws SQLException {
		return (String) property("getTimeDateFunctions", null);
	}

	/**
	 * The escape for '_' and '%' in the pattern arguments of the catalog methods above, as the
	 * server reports it.
	 */
	public String getSearchStringEscape() throws SQLException {
		return (String) property("getSearchStringEscape", null);
	}

	public String getExtraNameCharacters() throws SQLException {
		return (String) property("getExtraNameCharacters", null);
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return ((Boolean) property("supportsAlterTableWithAddColumn", null)).booleanValue();
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return ((Boolean) property("supportsAlterTableWithDropColumn", null)).booleanValue();
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return ((Boolean) property("supportsColumnAliasing", null)).booleanValue();
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return ((Boolean) property("nullPlusNonNullIsNull", null)).booleanValue();
	}

	public boolean supportsConvert() throws SQLException {
		return ((Boolean) property("supportsConvert", null)).booleanValue();
	}

	/**
	 * Both type codes are boxed with Integer.valueOf to fit the Object[]; for example
	 * supportsConvert(Types.INTEGER, Types.VARCHAR) sends the name supportsConvert with two
	 * Integers, where the no-argument overload sends the same name with a null args.
	 */
	public boolean supportsConvert(int a, int b) throws SQLException {
		return ((Boolean) property("supportsConvert", new Object[] { Integer.valueOf(a), Integer.valueOf(b) })).booleanValue();
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return ((Boolean) property("supportsTableCorrelationNames", null)).booleanValue();
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return ((Boolean) property("supportsDifferentTableCorrelationNames", null)).booleanValue();
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return ((Boolean) property("supportsExpressionsInOrderBy", null)).booleanValue();
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return ((Boolean) property("supportsOrderByUnrelated", null)).booleanValue();
	}

	public boolean supportsGroupBy() throws SQLException {
		return ((Boolean) property("supportsGroupBy", null)).booleanValue();
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return ((Boolean) property("supportsGroupByUnrelated", null)).booleanValue();
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return ((Boolean) property("supportsGroupByBeyondSelect", null)).booleanValue();
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return ((Boolean) property("supportsLikeEscapeClause", null)).booleanValue();
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return ((Boolean) property("supportsMultipleResultSets", null)).booleanValue();
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return ((Boolean) property("supportsMultipleTransactions", null)).booleanValue();
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return ((Boolean) property("supportsNonNullableColumns", null)).booleanValue();
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return ((Boolean) property("supportsMinimumSQLGrammar", null)).booleanValue();
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return ((Boolean) property("supportsCoreSQLGrammar", null)).booleanValue();
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return ((Boolean) property("supportsExtendedSQLGrammar", null)).booleanValue();
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return ((Boolean) property("supportsANSI92EntryLevelSQL", null)).booleanValue();
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return ((Boolean) property("supportsANSI92IntermediateSQL", null)).booleanValue();
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return ((Boolean) property("supportsANSI92FullSQL", null)).booleanValue();
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return ((Boolean) property("supportsIntegrityEnhancementFacility", null)).booleanValue();
	}

	public boolean supportsOuterJoins() throws SQLException {
		return ((Boolean) property("supportsOuterJoins", null)).booleanValue();
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return ((Boolean) property("supportsFullOuterJoins", null)).booleanValue();
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return ((Boolean) property("supportsLimitedOuterJoins", null)).booleanValue();
	}

	public String getSchemaTerm() throws SQLException {
		return (String) property("getSchemaTerm", null);
	}

	public String getProcedureTerm() throws SQLException {
		return (String) property("getProcedureTerm", null);
	}

	public String getCatalogTerm() throws SQLException {
		return (String) property("getCatalogTerm", null);
	}

	public boolean isCatalogAtStart() throws SQLException {
		return ((Boolean) property("isCatalogAtStart", null)).booleanValue();
	}

	public String getCatalogSeparator() throws SQLException {
		return (String) property("getCatalogSeparator", null);
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return ((Boolean) property("supportsSchemasInDataManipulation", null)).booleanValue();
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return ((Boolean) property("supportsSchemasInProcedureCalls", null)).booleanValue();
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return ((Boolean) property("supportsSchemasInTableDefinitions", null)).booleanValue();
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return ((Boolean) property("supportsSchemasInIndexDefinitions", null)).booleanValue();
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return ((Boolean) property("supportsSchemasInPrivilegeDefinitions", null)).booleanValue();
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return ((Boolean) property("supportsCatalogsInDataManipulation", null)).booleanValue();
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return ((Boolean) property("supportsCatalogsInProcedureCalls", null)).booleanValue();
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return ((Boolean) property("supportsCatalogsInTableDefinitions", null)).booleanValue();
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return ((Boolean) property("supportsCatalogsInIndexDefinitions", null)).booleanValue();
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return ((Boolean) property("supportsCatalogsInPrivilegeDefinitions", null)).booleanValue();
	}

	public boolean supportsPositionedDelete() throws SQLException {
		return ((Boolean) property("supportsPositionedDelete", null)).booleanValue();
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return ((Boolean) property("supportsPositionedUpdate", null)).booleanValue();
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return ((Boolean) property("supportsSelectForUpdate", null)).booleanValue();
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return ((Boolean) property("supportsStoredProcedures", null)).booleanValue();
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return ((Boolean) property("supportsSubqueriesInComparisons", null)).booleanValue();
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return ((Boolean) property("supportsSubqueriesInExists", null)).booleanValue();
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return ((Boolean) property("supportsSubqueriesInIns", null)).booleanValue();
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return ((Boolean) property("supportsSubqueriesInQuantifieds", null)).booleanValue();
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return ((Boolean) property("supportsCorrelatedSubqueries", null)).booleanValue();
	}

	public boolean supportsUnion() throws SQLException {
		return ((Boolean) property("supportsUnion", null)).booleanValue();
	}

	public boolean supportsUnionAll() throws SQLException {
		return ((Boolean) property("supportsUnionAll", null)).booleanValue();
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return ((Boolean) property("supportsOpenCursorsAcrossCommit", null)).booleanValue();
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return ((Boolean) property("supportsOpenCursorsAcrossRollback", null)).booleanValue();
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return ((Boolean) property("supportsOpenStatementsAcrossCommit", null)).booleanValue();
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return ((Boolean) property("supportsOpenStatementsAcrossRollback", null)).booleanValue();
	}

	/**
	 * Int answers are read through Number.intValue, so an Integer, a Long or a Short all work; a
	 * Long beyond the int range keeps only its low 32 bits, so 4294967297 becomes 1. A null answer
	 * throws NullPointerException. The same holds for each int method below.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException {
		return ((Number) property("getMaxBinaryLiteralLength", null)).intValue();
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return ((Number) property("getMaxCharLiteralLength", null)).intValue();
	}

	public int getMaxColumnNameLength() throws SQLException {
		return ((Number) property("getMaxColumnNameLength", null)).intValue();
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return ((Number) property("getMaxColumnsInGroupBy", null)).intValue();
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return ((Number) property("getMaxColumnsInIndex", null)).intValue();
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return ((Number) property("getMaxColumnsInOrderBy", null)).intValue();
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return ((Number) property("getMaxColumnsInSelect", null)).intValue();
	}

	public int getMaxColumnsInTable() throws SQLException {
		return ((Number) property("getMaxColumnsInTable", null)).intValue();
	}

	/**
	 * Passed through unchanged; in DatabaseMetaData zero means no limit or an unknown one, as it
	 * does for the other maximums here.
	 */
	public int getMaxConnections() throws SQLException {
		return ((Number) property("getMaxConnections", null)).intValue();
	}

	public int getMaxCursorNameLength() throws SQLException {
		return ((Number) property("getMaxCursorNameLength", null)).intValue();
	}

	public int getMaxIndexLength() throws SQLException {
		return ((Number) property("getMaxIndexLength", null)).intValue();
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return ((Number) property("getMaxSchemaNameLength", null)).intValue();
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return ((Number) property("getMaxProcedureNameLength", null)).intValue();
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return ((Number) property("getMaxCatalogNameLength", null)).intValue();
	}

	public int getMaxRowSize() throws SQLException {
		return ((Number) property("getMaxRowSize", null)).intValue();
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return ((Boolean) property("doesMaxRowSizeIncludeBlobs", null)).booleanValue();
	}

	public int getMaxStatementLength() throws SQLException {
		return ((Number) property("getMaxStatementLength", null)).intValue();
	}

	public int getMaxStatements() throws SQLException {
		return ((Number) property("getMaxStatements", null)).intValue();
	}

	public int getMaxTableNameLength() throws SQLException {
		return ((Number) property("getMaxTableNameLength", null)).intValue();
	}

	public int getMaxTablesInSelect() throws SQLException {
		return ((Number) property("getMaxTablesInSelect", null)).intValue();
	}

	public int getMaxUserNameLength() throws SQLException {
		return ((Number) property("getMaxUserNameLength", null)).intValue();
	}

	/**
	 * The server's default, one of the Connection.TRANSACTION_ constants, passed through without
	 * checking.
	 */
	public int getDefaultTransactionIsolation() throws SQLException {
		return ((Number) property("getDefaultTransactionIsolation", null)).intValue();
	}

	public boolean supportsTransactions() throws SQLException {
		return ((Boolean) property("supportsTransactions", null)).booleanValue();
	}

	/**
	 * The single int is boxed into a one-element args array, as are the int arguments of the
	 * result-set type and holdability questions below.
	 */
	public boolean supportsTransactionIsolationLevel(int a) throws SQLException {
		return ((Boolean) property("supportsTransactionIsolationLevel", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return ((Boolean) property("supportsDataDefinitionAndDataManipulationTransactions", null)).booleanValue();
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return ((Boolean) property("supportsDataManipulationTransactionsOnly", null)).booleanValue();
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return ((Boolean) property("dataDefinitionCausesTransactionCommit", null)).booleanValue();
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return ((Boolean) property("dataDefinitionIgnoredInTransactions", null)).booleanValue();
	}

	/**
	 * a is a ResultSet type constant such as ResultSet.TYPE_SCROLL_INSENSITIVE and is sent
	 * unchecked.
	 */
	public boolean supportsResultSetType(int a) throws SQLException {
		return ((Boolean) property("supportsResultSetType", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	/**
	 * a is the ResultSet type and b the concurrency, boxed in that order; swapping them asks a
	 * different question.
	 */
	public boolean supportsResultSetConcurrency(int a, int b) throws SQLException {
		return ((Boolean) property("supportsResultSetConcurrency", new Object[] { Integer.valueOf(a), Integer.valueOf(b) })).booleanValue();
	}

	/**
	 * Each visibility and detection question sends its one ResultSet type, so the same method name
	 * can answer differently for different types.
	 */
	public boolean ownUpdatesAreVisible(int a) throws SQLException {
		return ((Boolean) property("ownUpdatesAreVisible", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public boolean ownDeletesAreVisible(int a) throws SQLException {
		return ((Boolean) property("ownDeletesAreVisible", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public boolean ownInsertsAreVisible(int a) throws SQLException {
		return ((Boolean) property("ownInsertsAreVisible", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public boolean othersUpdatesAreVisible(int a) throws SQLException {
		return ((Boolean) property("othersUpdatesAreVisible", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public boolean othersDeletesAreVisible(int a) throws SQLException {
		return ((Boolean) property("othersDeletesAreVisible", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public boolean othersInsertsAreVisible(int a) throws SQLException {
		return ((Boolean) property("othersInsertsAreVisible", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public boolean updatesAreDetected(int a) throws SQLException {
		return ((Boolean) property("updatesAreDetected", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public boolean deletesAreDetected(int a) throws SQLException {
		return ((Boolean) property("deletesAreDetected", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public boolean insertsAreDetected(int a) throws SQLException {
		return ((Boolean) property("insertsAreDetected", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public boolean supportsBatchUpdates() throws SQLException {
		return ((Boolean) property("supportsBatchUpdates", null)).booleanValue();
	}

	public boolean supportsSavepoints() throws SQLException {
		return ((Boolean) property("supportsSavepoints", null)).booleanValue();
	}

	public boolean supportsNamedParameters() throws SQLException {
		return ((Boolean) property("supportsNamedParameters", null)).booleanValue();
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return ((Boolean) property("supportsMultipleOpenResults", null)).booleanValue();
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return ((Boolean) property("supportsGetGeneratedKeys", null)).booleanValue();
	}

	/**
	 * a is a ResultSet holdability constant, boxed like the other int arguments.
	 */
	public boolean supportsResultSetHoldability(int a) throws SQLException {
		return ((Boolean) property("supportsResultSetHoldability", new Object[] { Integer.valueOf(a) })).booleanValue();
	}

	public int getResultSetHoldability() throws SQLException {
		return ((Number) property("getResultSetHoldability", null)).intValue();
	}

	/**
	 * Asked of the server by name, unlike the product version string, which comes from the
	 * connection.
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		return ((Number) property("getDatabaseMajorVersion", null)).intValue();
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return ((Number) property("getDatabaseMinorVersion", null)).intValue();
	}

	public int getJDBCMajorVersion() throws SQLException {
		return ((Number) property("getJDBCMajorVersion", null)).intValue();
	}

	public int getJDBCMinorVersion() throws SQLException {
		return ((Number) property("getJDBCMinorVersion", null)).intValue();
	}

	/**
	 * One of the DatabaseMetaData sqlState constants, passed through as an int.
	 */
	public int getSQLStateType() throws SQLException {
		return ((Number) property("getSQLStateType", null)).intValue();
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return ((Boolean) property("locatorsUpdateCopy", null)).booleanValue();
	}

	public boolean supportsStatementPooling() throws SQLException {
		return ((Boolean) property("supportsStatementPooling", null)).booleanValue();
	}

	/**
	 * Only cast, not unboxed: the server must answer with a RowIdLifetime value or null, and any
	 * other type throws ClassCastException.
	 */
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return (RowIdLifetime) property("getRowIdLifetime", null);
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return ((Boolean) property("supportsStoredFunctionsUsingCallSyntax", null)).booleanValue();
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return ((Boolean) property("autoCommitFailureClosesAllResultSets", null)).booleanValue();
	}

	/**
	 * A Boolean answer like the others, so a null from the server throws NullPointerException
	 * while unboxing.
	 */
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return ((Boolean) property("generatedKeyAlwaysReturned", null)).booleanValue();
	}
}
