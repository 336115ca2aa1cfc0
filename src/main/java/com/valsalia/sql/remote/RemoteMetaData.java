/*
 * Declares the remote interface a client calls to read a server's database metadata over Java RMI:
 * extending Remote lets each method be called through a stub, and each declares RemoteException
 * for failures of the call itself, apart from the SQLException the database raises. Scalar answers
 * such as booleans, ints, Strings and RowIdLifetime return by value, and arguments, String[] and
 * int[] included, are serialized, so a call through a stub never touches the caller's own arrays.
 * The catalog queries are typed RemoteResultSet2 rather than ResultSet, and the two getSchemas
 * overloads differ in their return type.
 */
package com.valsalia.sql.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Remote twin of java.sql.DatabaseMetaData behind ClientDatabaseMetaData: each method answers as
 * the DatabaseMetaData method of the same name on the server's connection, and every call may
 * also fail with RemoteException. Result sets come back as remote result sets, except from the
 * four JDBC 4 methods, whose result sets travel whole by serialization.
 */
public interface RemoteMetaData extends Remote {

	/**
	 * The booleans, ints and Strings from here on are primitives or serializable values, so RMI
	 * copies each answer to the caller and no later server change reaches it.
	 */
	public boolean allProceduresAreCallable() throws RemoteException, SQLException;

	public boolean allTablesAreSelectable() throws RemoteException, SQLException;

	public String getURL() throws RemoteException, SQLException;

	public String getUserName() throws RemoteException, SQLException;

	public boolean isReadOnly() throws RemoteException, SQLException;

	public boolean nullsAreSortedHigh() throws RemoteException, SQLException;

	public boolean nullsAreSortedLow() throws RemoteException, SQLException;

	public boolean nullsAreSortedAtStart() throws RemoteException, SQLException;

	public boolean nullsAreSortedAtEnd() throws RemoteException, SQLException;

	public String getDatabaseProductName() throws RemoteException, SQLException;

	public String getDatabaseProductVersion() throws RemoteException, SQLException;

	public String getDriverName() throws RemoteException, SQLException;

	public String getDriverVersion() throws RemoteException, SQLException;

	/**
	 * This one and getDriverMinorVersion declare no SQLException, as in DatabaseMetaData.
	 */
	public int getDriverMajorVersion() throws RemoteException;

	/**
	 * Declares only RemoteException, so an implementation cannot pass on a checked SQLException
	 * from this method or getDriverMajorVersion.
	 */
	public int getDriverMinorVersion() throws RemoteException;

	public boolean supportsMixedCaseIdentifiers() throws RemoteException, SQLException;

	public boolean storesUpperCaseIdentifiers() throws RemoteException, SQLException;

	public boolean storesLowerCaseIdentifiers() throws RemoteException, SQLException;

	public boolean storesMixedCaseIdentifiers() throws RemoteException, SQLException;

	public boolean supportsMixedCaseQuotedIdentifiers() throws RemoteException, SQLException;

	public boolean storesUpperCaseQuotedIdentifiers() throws RemoteException, SQLException;

	public boolean storesLowerCaseQuotedIdentifiers() throws RemoteException, SQLException;

	public boolean storesMixedCaseQuotedIdentifiers() throws RemoteException, SQLException;

	/**
	 * As in DatabaseMetaData, a single space here means identifier quoting is not supported.
	 */
	public String getIdentifierQuoteString() throws RemoteException, SQLException;

	public String getSQLKeywords() throws RemoteException, SQLException;

	public String getNumericFunctions() throws RemoteException, SQLException;

	public String getStringFunctions() throws RemoteException, SQLException;

	public String getSystemFunctions() throws RemoteException, SQLException;

	public String getTimeDateFunctions() throws RemoteException, SQLException;

	/**
	 * The escape for '_' and '%' in the pattern arguments of the catalog queries below.
	 */
	public String getSearchStringEscape() throws RemoteException, SQLException;

	public String getExtraNameCharacters() throws RemoteException, SQLException;

	public boolean supportsAlterTableWithAddColumn() throws RemoteException, SQLException;

	public boolean supportsAlterTableWithDropColumn() throws RemoteException, SQLException;

	public boolean supportsColumnAliasing() throws RemoteException, SQLException;

	public boolean nullPlusNonNullIsNull() throws RemoteException, SQLException;

	public boolean supportsConvert() throws RemoteException, SQLException;

	/**
	 * fromType and toType are java.sql.Types codes; being primitives they cross as plain ints.
	 */
	public boolean supportsConvert(int fromType, int toType) throws RemoteException, SQLException;

	public boolean supportsTableCorrelationNames() throws RemoteException, SQLException;

	public boolean supportsDifferentTableCorrelationNames() throws RemoteException, SQLException;

	public boolean supportsExpressionsInOrderBy() throws RemoteException, SQLException;

	public boolean supportsOrderByUnrelated() throws RemoteException, SQLException;

	public boolean supportsGroupBy() throws RemoteException, SQLException;

	public boolean supportsGroupByUnrelated() throws RemoteException, SQLException;

	public boolean supportsGroupByBeyondSelect() throws RemoteException, SQLException;

	public boolean supportsLikeEscapeClause() throws RemoteException, SQLException;

	public boolean supportsMultipleResultSets() throws RemoteException, SQLException;

	public boolean supportsMultipleTransactions() throws RemoteException, SQLException;

	public boolean supportsNonNullableColumns() throws RemoteException, SQLException;

	public boolean supportsMinimumSQLGrammar() throws RemoteException, SQLException;

	public boolean supportsCoreSQLGrammar() throws RemoteException, SQLException;

	public boolean supportsExtendedSQLGrammar() throws RemoteException, SQLException;

	public boolean supportsANSI92EntryLevelSQL() throws RemoteException, SQLException;

	public boolean supportsANSI92IntermediateSQL() throws RemoteException, SQLException;

	public boolean supportsANSI92FullSQL() throws RemoteException, SQLException;

	public boolean supportsIntegrityEnhancementFacility() throws RemoteException, SQLException;

	public boolean supportsOuterJoins() throws RemoteException, SQLException;

	public boolean supportsFullOuterJoins() throws RemoteException, SQLException;

	public boolean supportsLimitedOuterJoins() throws RemoteException, SQLException;

	public String getSchemaTerm() throws RemoteException, SQLException;

	public String getProcedureTerm() throws RemoteException, SQLException;

	public String getCatalogTerm() throws RemoteException, SQLException;

	public boolean isCatalogAtStart() throws RemoteException, SQLException;

	public String getCatalogSeparator() throws RemoteException, SQLException;

	public boolean supportsSchemasInDataManipulation() throws RemoteException, SQLException;

	public boolean supportsSchemasInProcedureCalls() throws RemoteException, SQLException;

	public boolean supportsSchemasInTableDefinitions() throws RemoteException, SQLException;

	public boolean supportsSchemasInIndexDefinitions() throws RemoteException, SQLException;

	public boolean supportsSchemasInPrivilegeDefinitions() throws RemoteException, SQLException;

	public boolean supportsCatalogsInDataManipulation() throws RemoteException, SQLException;

	public boolean supportsCatalogsInProcedureCalls() throws RemoteException, SQLException;

	public boolean supportsCatalogsInTableDefinitions() throws RemoteException, SQLException;

	public boolean supportsCatalogsInIndexDefinitions() throws RemoteException, SQLException;

	public boolean supportsCatalogsInPrivilegeDefinitions() throws RemoteException, SQLException;

	public boolean supportsPositionedDelete() throws RemoteException, SQLException;

	public boolean supportsPositionedUpdate() throws RemoteException, SQLException;

	public boolean supportsSelectForUpdate() throws RemoteException, SQLException;

	public boolean supportsStoredProcedures() throws RemoteException, SQLException;

	public boolean supportsSubqueriesInComparisons() throws RemoteException, SQLException;

	public boolean supportsSubqueriesInExists() throws RemoteException, SQLException;

	public boolean supportsSubqueriesInIns() throws RemoteException, SQLException;

	public boolean supportsSubqueriesInQuantifieds() throws RemoteException, SQLException;

	public boolean supportsCorrelatedSubqueries() throws RemoteException, SQLException;

	public boolean supportsUnion() throws RemoteException, SQLException;

	public boolean supportsUnionAll() throws RemoteException, SQLException;

	public boolean supportsOpenCursorsAcrossCommit() throws RemoteException, SQLException;

	public boolean supportsOpenCursorsAcrossRollback() throws RemoteException, SQLException;

	public boolean supportsOpenStatementsAcrossCommit() throws RemoteException, SQLException;

	public boolean supportsOpenStatementsAcrossRollback() throws RemoteException, SQLException;

	public int getMaxBinaryLiteralLength() throws RemoteException, SQLException;

	public int getMaxCharLiteralLength() throws RemoteException, SQLException;

	public int getMaxColumnNameLength() throws RemoteException, SQLException;

	public int getMaxColumnsInGroupBy() throws RemoteException, SQLException;

	public int getMaxColumnsInIndex() throws RemoteException, SQLException;

	public int getMaxColumnsInOrderBy() throws RemoteException, SQLException;

	public int getMaxColumnsInSelect() throws RemoteException, SQLException;

	public int getMaxColumnsInTable() throws RemoteException, SQLException;

	/**
	 * As with the other maximums here, zero in DatabaseMetaData means no limit or an unknown one.
	 */
	public int getMaxConnections() throws RemoteException, SQLException;

	public int getMaxCursorNameLength() throws RemoteException, SQLException;

	public int getMaxIndexLength() throws RemoteException, SQLException;

	public int getMaxSchemaNameLength() throws RemoteException, SQLException;

	public int getMaxProcedureNameLength() throws RemoteException, SQLException;

	public int getMaxCatalogNameLength() throws RemoteException, SQLException;

	public int getMaxRowSize() throws RemoteException, SQLException;

	public boolean doesMaxRowSizeIncludeBlobs() throws RemoteException, SQLException;

	public int getMaxStatementLength() throws RemoteException, SQLException;

	public int getMaxStatements() throws RemoteException, SQLException;

	public int getMaxTableNameLength() throws RemoteException, SQLException;

	public int getMaxTablesInSelect() throws RemoteException, SQLException;

	public int getMaxUserNameLength() throws RemoteException, SQLException;

	/**
	 * One of the Connection.TRANSACTION_ constants.
	 */
	public int getDefaultTransactionIsolation() throws RemoteException, SQLException;

	public boolean supportsTransactions() throws RemoteException, SQLException;

	/**
	 * level is a Connection.TRANSACTION_ constant, sent as a plain int.
	 */
	public boolean supportsTransactionIsolationLevel(int level) throws RemoteException, SQLException;

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws RemoteException, SQLException;

	public boolean supportsDataManipulationTransactionsOnly() throws RemoteException, SQLException;

	public boolean dataDefinitionCausesTransactionCommit() throws RemoteException, SQLException;

	public boolean dataDefinitionIgnoredInTransactions() throws RemoteException, SQLException;

	/**
	 * Pattern arguments follow DatabaseMetaData: '%' matches any run of characters, '_' one
	 * character, and null drops that filter; the same holds for each pattern argument below.
	 */
	public RemoteResultSet2 getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws RemoteException, SQLException;

	public RemoteResultSet2 getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws RemoteException, SQLException;

	/**
	 * types is serialized as a copy; null asks for every table type, as in DatabaseMetaData.
	 */
	public RemoteResultSet2 getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws RemoteException, SQLException;

	/**
	 * Typed RemoteResultSet2, while the two-argument getSchemas below returns a ResultSet, so
	 * callers of the two overloads get different kinds of answer.
	 */
	public RemoteResultSet2 getSchemas() throws RemoteException, SQLException;

	public RemoteResultSet2 getCatalogs() throws RemoteException, SQLException;

	public RemoteResultSet2 getTableTypes() throws RemoteException, SQLException;

	public RemoteResultSet2 getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws RemoteException, SQLException;

	public RemoteResultSet2 getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws RemoteException, SQLException;

	public RemoteResultSet2 getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws RemoteException, SQLException;

	/**
	 * scope is a DatabaseMetaData bestRow constant, and nullable says whether nullable columns may
	 * be part of the answer.
	 */
	public RemoteResultSet2 getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws RemoteException, SQLException;

	public RemoteResultSet2 getVersionColumns(String catalog, String schema, String table) throws RemoteException, SQLException;

	public RemoteResultSet2 getPrimaryKeys(String catalog, String schema, String table) throws RemoteException, SQLException;

	public RemoteResultSet2 getImportedKeys(String catalog, String schema, String table) throws RemoteException, SQLException;

	public RemoteResultSet2 getExportedKeys(String catalog, String schema, String table) throws RemoteException, SQLException;

	/**
	 * The parent triple names the table whose key is referenced, the foreign triple the table that
	 * refers to it; swapping them asks for the opposite relation.
	 */
	public RemoteResultSet2 getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema,
            String foreignTable) throws RemoteException, SQLException;

	public RemoteResultSet2 getTypeInfo() throws RemoteException, SQLException;

	/**
	 * unique true limits the answer to unique indexes; approximate true allows values that need
	 * not be exact.
	 */
	public RemoteResultSet2 getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws RemoteException, SQLException;

	/**
	 * types holds java.sql.Types codes and travels as a copy; null asks for all user-defined
	 * types.
	 */
	public RemoteResultSet2 getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws RemoteException, SQLException;

	/**
	 * type is a ResultSet type constant, as it is for the other visibility and detection questions
	 * here.
	 */
	public boolean deletesAreDetected(int type) throws RemoteException, SQLException;

	public boolean insertsAreDetected(int type) throws RemoteException, SQLException;

	public boolean othersDeletesAreVisible(int type) throws RemoteException, SQLException;

	public boolean othersInsertsAreVisible(int type) throws RemoteException, SQLException;

	public boolean othersUpdatesAreVisible(int type) throws RemoteException, SQLException;

	public boolean ownDeletesAreVisible(int type) throws RemoteException, SQLException;

	public boolean ownInsertsAreVisible(int type) throws RemoteException, SQLException;

	public boolean ownUpdatesAreVisible(int type) throws RemoteException, SQLException;

	public boolean supportsBatchUpdates() throws RemoteException, SQLException;

	/**
	 * type is the ResultSet type and concurrency a ResultSet concurrency constant, in that order.
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws RemoteException, SQLException;

	public boolean supportsResultSetType(int type) throws RemoteException, SQLException;

	public boolean updatesAreDetected(int type) throws RemoteException, SQLException;

	public boolean supportsSavepoints() throws RemoteException, SQLException;

	public boolean supportsNamedParameters() throws RemoteException, SQLException;

	public boolean supportsMultipleOpenResults() throws RemoteException, SQLException;

	public boolean supportsGetGeneratedKeys() throws RemoteException, SQLException;

	public RemoteResultSet2 getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws RemoteException, SQLException;

	public RemoteResultSet2 getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws RemoteException, SQLException;

	public RemoteResultSet2 getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws RemoteException, SQLException;

	/**
	 * holdability is one of the two ResultSet holdability constants.
	 */
	public boolean supportsResultSetHoldability(int holdability) throws RemoteException, SQLException;

	public int getResultSetHoldability() throws RemoteException, SQLException;

	public int getDatabaseMajorVersion() throws RemoteException, SQLException;

	public int getDatabaseMinorVersion() throws RemoteException, SQLException;

	public int getJDBCMajorVersion() throws RemoteException, SQLException;

	public int getJDBCMinorVersion() throws RemoteException, SQLException;

	public int getSQLStateType() throws RemoteException, SQLException;

	public boolean locatorsUpdateCopy() throws RemoteException, SQLException;

	public boolean supportsStatementPooling() throws RemoteException, SQLException;

	/**
	 * iface is serialized as a Class, so the receiving side must be able to load it, and RMI can
	 * send the returned Object back only if it is serializable or itself remote.
	 */
	public Object unwrap(Class iface) throws RemoteException, SQLException;

	/**
	 * Takes the same Class argument as unwrap but returns only a boolean, so nothing needs to be
	 * serializable on the way back.
	 */
	public boolean isWrapperFor(Class iface) throws RemoteException, SQLException;

	/**
	 * RowIdLifetime is an enum, so it returns by value as one of its constants.
	 */
	public RowIdLifetime getRowIdLifetime() throws RemoteException, SQLException;

	/**
	 * Typed ResultSet rather than RemoteResultSet2, so RMI can return it only if the object sent
	 * is serializable or remote; the same holds for the other methods here typed ResultSet.
	 */
	public ResultSet getSchemas(String catalog, String schemaPattern) throws RemoteException, SQLException;

	public boolean supportsStoredFunctionsUsingCallSyntax() throws RemoteException, SQLException;

	public boolean autoCommitFailureClosesAllResultSets() throws RemoteException, SQLException;

	public ResultSet getClientInfoProperties() throws RemoteException, SQLException;

	/**
	 * catalog, schemaPattern and functionNamePattern narrow the search as in DatabaseMetaData.
	 */
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws RemoteException, SQLException;

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws RemoteException, SQLException;

	/**
	 * Unlike getFunctions and getFunctionColumns just above, this one is typed RemoteResultSet2.
	 */
	public RemoteResultSet2 getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws RemoteException, SQLException;

	/**
	 * A boolean like the others, copied to the caller as a plain value.
	 */
	public boolean generatedKeyAlwaysReturned() throws RemoteException, SQLException;

}
