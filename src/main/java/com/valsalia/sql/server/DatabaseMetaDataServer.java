/*
 * Answers a client's database-metadata calls by delegating each one to the DatabaseMetaData of the
 * embedded connection, which the constructor captures once. Scalar answers (flags, names, limits,
 * type codes) are returned directly and are worked out again on every call, because nothing is
 * cached here. Methods whose answer is a result set go through one of two helpers. remoteResultSet
 * wraps the set in a new ResultSetServer that keeps the cursor on the server and converts values
 * with charSet. rowSet drains the set into a CachedRowSet and closes the original. Both helpers
 * turn a null result set into null.
 */
package com.valsalia.sql.server;

import com.valsalia.sql.remote.RemoteMetaData;
import com.valsalia.sql.remote.RemoteResultSet2;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * The remote object behind a client's DatabaseMetaData (ClientDatabaseMetaData): every call is
 * answered by the metadata of the embedded connection. Result sets are handed out as remote
 * result sets; those of the four JDBC 4 methods, which the client returns as it receives them,
 * are copied into rowsets that travel whole.
 */
public class DatabaseMetaDataServer extends UnicastRemoteObject implements RemoteMetaData {

	/**
	 * UnicastRemoteObject is Serializable, so the class carries an explicit serial version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every method reads from this one object, so each answer is whatever the embedded connection
	 * reports at the moment of the call, including changes between two calls.
	 */
	private DatabaseMetaData metaData;

	/**
	 * The encoding the result sets convert their values with.
	 */
	private String charSet;

	public DatabaseMetaDataServer(DatabaseMetaData metaData, String charSet) throws RemoteException {
		// The superclass constructor exports this object for RMI, which is why construction can
		// fail with RemoteException.
		super();
		this.metaData = metaData;
		// Used only by remoteResultSet when it builds a ResultSetServer; the rowSet copies never
		// look at it.
		this.charSet = charSet;
	}

	/**
	 * The remote object of a result set, or null when there is none.
	 */
	private RemoteResultSet2 remoteResultSet(ResultSet resultSet) throws RemoteException, SQLException {
		// A fresh ResultSetServer is built for every call, so two calls to getTables give two
		// independent cursors; the embedded result set is not closed here but read through that
		// remote object.
		return resultSet == null ? null : new ResultSetServer(resultSet, charSet);
	}

	/**
	 * A serializable copy of a result set, which is closed once read.
	 */
	private ResultSet rowSet(ResultSet resultSet) throws SQLException {
		// A null from the embedded metadata is passed on as null rather than turned into an empty
		// rowset.
		if (resultSet == null)
			return null;
		// A new factory is obtained on each call, and the rowset it makes has no link to the
		// embedded connection once filled.
		CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
		// populate reads the rows into memory, so the close that follows must come after it;
		// closing first would leave nothing to copy. Example: if a getFunctions call matches three
		// functions, the client gets one three-row rowset in a single reply and reads it with no
		// further remote calls.
		rowSet.populate(resultSet);
		// The caller only ever sees the copy, so the embedded cursor can be released at once.
		resultSet.close();
		return rowSet;
	}

	public boolean allProceduresAreCallable() throws RemoteException, SQLException {
		return metaData.allProceduresAreCallable();
	}

	public boolean allTablesAreSelectable() throws RemoteException, SQLException {
		return metaData.allTablesAreSelectable();
	}

	public String getURL() throws RemoteException, SQLException {
		// This is the embedded metadata's own answer; no client-side URL is put in its place.
		return metaData.getURL();
	}

	public String getUserName() throws RemoteException, SQLException {
		// Likewise the user name is the one the embedded connection reports.
		return metaData.getUserName();
	}

	public boolean isReadOnly() throws RemoteException, SQLException {
		return metaData.isReadOnly();
	}

	public boolean nullsAreSortedHigh() throws RemoteException, SQLException {
		return metaData.nullsAreSortedHigh();
	}

	public boolean nullsAreSortedLow() throws RemoteException, SQLException {
		return metaData.nullsAreSortedLow();
	}

	public boolean nullsAreSortedAtStart() throws RemoteException, SQLException {
		return metaData.nullsAreSortedAtStart();
	}

	public boolean nullsAreSortedAtEnd() throws RemoteException, SQLException {
		return metaData.nullsAreSortedAtEnd();
	}

	public String getDatabaseProductName() throws RemoteException, SQLException {
		// The product name and version, like the driver name and version below, describe the
		// embedded engine as its metadata sees it.
		return metaData.getDatabaseProductName();
	}

	public String getDatabaseProductVersion() throws RemoteException, SQLException {
		return metaData.getDatabaseProductVersion();
	}

	public String getDriverName() throws RemoteException, SQLException {
		return metaData.getDriverName();
	}

	public String getDriverVersion() throws RemoteException, SQLException {
		return metaData.getDriverVersion();
	}

	/**
	 * DatabaseMetaData declares no SQLException for the two driver version methods, so only
	 * RemoteException can reach the client from them.
	 */
	public int getDriverMajorVersion() throws RemoteException {
		return metaData.getDriverMajorVersion();
	}

	public int getDriverMinorVersion() throws RemoteException {
		return metaData.getDriverMinorVersion();
	}

	/**
	 * The identifier-case flags here and below are passed on unchanged; the client has to read
	 * them as describing how the embedded engine stores names.
	 */
	public boolean supportsMixedCaseIdentifiers() throws RemoteException, SQLException {
		return metaData.supportsMixedCaseIdentifiers();
	}

	public boolean storesUpperCaseIdentifiers() throws RemoteException, SQLException {
		return metaData.storesUpperCaseIdentifiers();
	}

	public boolean storesLowerCaseIdentifiers() throws RemoteException, SQLException {
		return metaData.storesLowerCaseIdentifiers();
	}

	public boolean storesMixedCaseIdentifiers() throws RemoteException, SQLException {
		return metaData.storesMixedCaseIdentifiers();
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws RemoteException, SQLException {
		return metaData.supportsMixedCaseQuotedIdentifiers();
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws RemoteException, SQLException {
		return metaData.storesUpperCaseQuotedIdentifiers();
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws RemoteException, SQLException {
		return metaData.storesLowerCaseQuotedIdentifiers();
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws RemoteException, SQLException {
		return metaData.storesMixedCaseQuotedIdentifiers();
	}

	public String getIdentifierQuoteString() throws RemoteException, SQLException {
		// The quote string is returned as the embedded metadata gives it, so a client that builds
		// SQL with it quotes names the way the embedded engine expects.
		return metaData.getIdentifierQuoteString();
	}

	public String getSQLKeywords() throws RemoteException, SQLException {
		return metaData.getSQLKeywords();
	}

	public String getNumericFunctions() throws RemoteException, SQLException {
		return metaData.getNumericFunctions();
	}

	public String getStringFunctions() throws RemoteException, SQLException {
		return metaData.getStringFunctions();
	}

	public String getSystemFunctions() throws RemoteException, SQLException {
		return metaData.getSystemFunctions();
	}

	public String getTimeDateFunctions() throws RemoteException, SQLException {
		return metaData.getTimeDateFunctions();
	}

	public String getSearchStringEscape() throws RemoteException, SQLException {
		return metaData.getSearchStringEscape();
	}

	public String getExtraNameCharacters() throws RemoteException, SQLException {
		return metaData.getExtraNameCharacters();
	}

	public boolean supportsAlterTableWithAddColumn() throws RemoteException, SQLException {
		return metaData.supportsAlterTableWithAddColumn();
	}

	public boolean supportsAlterTableWithDropColumn() throws RemoteException, SQLException {
		return metaData.supportsAlterTableWithDropColumn();
	}

	public boolean supportsColumnAliasing() throws RemoteException, SQLException {
		return metaData.supportsColumnAliasing();
	}

	public boolean nullPlusNonNullIsNull() throws RemoteException, SQLException {
		return metaData.nullPlusNonNullIsNull();
	}

	public boolean supportsConvert() throws RemoteException, SQLException {
		return metaData.supportsConvert();
	}

	/**
	 * Both codes are java.sql.Types values, passed through without any mapping between client and
	 * server.
	 */
	public boolean supportsConvert(int fromType, int toType) throws RemoteException, SQLException {
		return metaData.supportsConvert(fromType, toType);
	}

	public boolean supportsTableCorrelationNames() throws RemoteException, SQLException {
		return metaData.supportsTableCorrelationNames();
	}

	public boolean supportsDifferentTableCorrelationNames() throws RemoteException, SQLException {
		return metaData.supportsDifferentTableCorrelationNames();
	}

	public boolean supportsExpressionsInOrderBy() throws RemoteException, SQLException {
		return metaData.supportsExpressionsInOrderBy();
	}

	public boolean supportsOrderByUnrelated() throws RemoteException, SQLException {
		return metaData.supportsOrderByUnrelated();
	}

	public boolean supportsGroupBy() throws RemoteException, SQLException {
		return metaData.supportsGroupBy();
	}

	public boolean supportsGroupByUnrelated() throws RemoteException, SQLException {
		return metaData.supportsGroupByUnrelated();
	}

	public boolean supportsGroupByBeyondSelect() throws RemoteException, SQLException {
		return metaData.supportsGroupByBeyondSelect();
	}

	public boolean supportsLikeEscapeClause() throws RemoteException, SQLException {
		return metaData.supportsLikeEscapeClause();
	}

	public boolean supportsMultipleResultSets() throws RemoteException, SQLException {
		return metaData.supportsMultipleResultSets();
	}

	public boolean supportsMultipleTransactions() throws RemoteException, SQLException {
		return metaData.supportsMultipleTransactions();
	}

	public boolean supportsNonNullableColumns() throws RemoteException, SQLException {
		return metaData.supportsNonNullableColumns();
	}

	public boolean supportsMinimumSQLGrammar() throws RemoteException, SQLException {
		return metaData.supportsMinimumSQLGrammar();
	}

	public boolean supportsCoreSQLGrammar() throws RemoteException, SQLException {
		return metaData.supportsCoreSQLGrammar();
	}

	public boolean supportsExtendedSQLGrammar() throws RemoteException, SQLException {
		return metaData.supportsExtendedSQLGrammar();
	}

	public boolean supportsANSI92EntryLevelSQL() throws RemoteException, SQLException {
		return metaData.supportsANSI92EntryLevelSQL();
	}

	public boolean supportsANSI92IntermediateSQL() throws RemoteException, SQLException {
		return metaData.supportsANSI92IntermediateSQL();
	}

	public boolean supportsANSI92FullSQL() throws RemoteException, SQLException {
		return metaData.supportsANSI92FullSQL();
	}

	public boolean supportsIntegrityEnhancementFacility() throws RemoteException, SQLException {
		return metaData.supportsIntegrityEnhancementFacility();
	}

	public boolean supportsOuterJoins() throws RemoteException, SQLException {
		return metaData.supportsOuterJoins();
	}

	public boolean supportsFullOuterJoins() throws RemoteException, SQLException {
		return metaData.supportsFullOuterJoins();
	}

	public boolean supportsLimitedOuterJoins() throws RemoteException, SQLException {
		return metaData.supportsLimitedOuterJoins();
	}

	public String getSchemaTerm() throws RemoteException, SQLException {
		return metaData.getSchemaTerm();
	}

	public String getProcedureTerm() throws RemoteException, SQLException {
		return metaData.getProcedureTerm();
	}

	public String getCatalogTerm() throws RemoteException, SQLException {
		return metaData.getCatalogTerm();
	}

	public boolean isCatalogAtStart() throws RemoteException, SQLException {
		return metaData.isCatalogAtStart();
	}

	public String getCatalogSeparator() throws RemoteException, SQLException {
		return metaData.getCatalogSeparator();
	}

	public boolean supportsSchemasInDataManipulation() throws RemoteException, SQLException {
		return metaData.supportsSchemasInDataManipulation();
	}

	public boolean supportsSchemasInProcedureCalls() throws RemoteException, SQLException {
		return metaData.supportsSchemasInProcedureCalls();
	}

	public boolean supportsSchemasInTableDefinitions() throws RemoteException, SQLException {
		return metaData.supportsSchemasInTableDefinitions();
	}

	public boolean supportsSchemasInIndexDefinitions() throws RemoteException, SQLException {
		return metaData.supportsSchemasInIndexDefinitions();
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws RemoteException, SQLException {
		return metaData.supportsSchemasInPrivilegeDefinitions();
	}

	public boolean supportsCatalogsInDataManipulation() throws RemoteException, SQLException {
		return metaData.supportsCatalogsInDataManipulation();
	}

	public boolean supportsCatalogsInProcedureCalls() throws RemoteException, SQLException {
		return metaData.supportsCatalogsInProcedureCalls();
	}

	public boolean supportsCatalogsInTableDefinitions() throws RemoteException, SQLException {
		return metaData.supportsCatalogsInTableDefinitions();
	}

	public boolean supportsCatalogsInIndexDefinitions() throws RemoteException, SQLException {
		return metaData.supportsCatalogsInIndexDefinitions();
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws RemoteException, SQLException {
		return metaData.supportsCatalogsInPrivilegeDefinitions();
	}

	public boolean supportsPositionedDelete() throws RemoteException, SQLException {
		return metaData.supportsPositionedDelete();
	}

	public boolean supportsPositionedUpdate() throws RemoteException, SQLException {
		return metaData.supportsPositionedUpdate();
	}

	public boolean supportsSelectForUpdate() throws RemoteException, SQLException {
		return metaData.supportsSelectForUpdate();
	}

	public boolean supportsStoredProcedures() throws RemoteException, SQLException {
		return metaData.supportsStoredProcedures();
	}

	public boolean supportsSubqueriesInComparisons() throws RemoteException, SQLException {
		return metaData.supportsSubqueriesInComparisons();
	}

	public boolean supportsSubqueriesInExists() throws RemoteException, SQLException {
		return metaData.supportsSubqueriesInExists();
	}

	public boolean supportsSubqueriesInIns() throws RemoteException, SQLException {
		return metaData.supportsSubqueriesInIns();
	}

	public boolean supportsSubqueriesInQuantifieds() throws RemoteException, SQLException {
		return metaData.supportsSubqueriesInQuantifieds();
	}

	public boolean supportsCorrelatedSubqueries() throws RemoteException, SQLException {
		return metaData.supportsCorrelatedSubqueries();
	}

	public boolean supportsUnion() throws RemoteException, SQLException {
		return metaData.supportsUnion();
	}

	public boolean supportsUnionAll() throws RemoteException, SQLException {
		return metaData.supportsUnionAll();
	}

	public boolean supportsOpenCursorsAcrossCommit() throws RemoteException, SQLException {
		return metaData.supportsOpenCursorsAcrossCommit();
	}

	public boolean supportsOpenCursorsAcrossRollback() throws RemoteException, SQLException {
		return metaData.supportsOpenCursorsAcrossRollback();
	}

	public boolean supportsOpenStatementsAcrossCommit() throws RemoteException, SQLException {
		return metaData.supportsOpenStatementsAcrossCommit();
	}

	public boolean supportsOpenStatementsAcrossRollback() throws RemoteException, SQLException {
		return metaData.supportsOpenStatementsAcrossRollback();
	}

	/**
	 * The limits here and below are returned unchanged, so the JDBC convention of 0 for no limit
	 * or unknown reaches the client as 0.
	 */
	public int getMaxBinaryLiteralLength() throws RemoteException, SQLException {
		return metaData.getMaxBinaryLiteralLength();
	}

	public int getMaxCharLiteralLength() throws RemoteException, SQLException {
		return metaData.getMaxCharLiteralLength();
	}

	public int getMaxColumnNameLength() throws RemoteException, SQLException {
		return metaData.getMaxColumnNameLength();
	}

	public int getMaxColumnsInGroupBy() throws RemoteException, SQLException {
		return metaData.getMaxColumnsInGroupBy();
	}

	public int getMaxColumnsInIndex() throws RemoteException, SQLException {
		return metaData.getMaxColumnsInIndex();
	}

	public int getMaxColumnsInOrderBy() throws RemoteException, SQLException {
		return metaData.getMaxColumnsInOrderBy();
	}

	public int getMaxColumnsInSelect() throws RemoteException, SQLException {
		return metaData.getMaxColumnsInSelect();
	}

	public int getMaxColumnsInTable() throws RemoteException, SQLException {
		return metaData.getMaxColumnsInTable();
	}

	public int getMaxConnections() throws RemoteException, SQLException {
		return metaData.getMaxConnections();
	}

	public int getMaxCursorNameLength() throws RemoteException, SQLException {
		return metaData.getMaxCursorNameLength();
	}

	public int getMaxIndexLength() throws RemoteException, SQLException {
		return metaData.getMaxIndexLength();
	}

	public int getMaxSchemaNameLength() throws RemoteException, SQLException {
		return metaData.getMaxSchemaNameLength();
	}

	public int getMaxProcedureNameLength() throws RemoteException, SQLException {
		return metaData.getMaxProcedureNameLength();
	}

	public int getMaxCatalogNameLength() throws RemoteException, SQLException {
		return metaData.getMaxCatalogNameLength();
	}

	public int getMaxRowSize() throws RemoteException, SQLException {
		return metaData.getMaxRowSize();
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws RemoteException, SQLException {
		return metaData.doesMaxRowSizeIncludeBlobs();
	}

	public int getMaxStatementLength() throws RemoteException, SQLException {
		return metaData.getMaxStatementLength();
	}

	public int getMaxStatements() throws RemoteException, SQLException {
		return metaData.getMaxStatements();
	}

	public int getMaxTableNameLength() throws RemoteException, SQLException {
		return metaData.getMaxTableNameLength();
	}

	public int getMaxTablesInSelect() throws RemoteException, SQLException {
		return metaData.getMaxTablesInSelect();
	}

	public int getMaxUserNameLength() throws RemoteException, SQLException {
		return metaData.getMaxUserNameLength();
	}

	public int getDefaultTransactionIsolation() throws RemoteException, SQLException {
		// The answer is one of the Connection.TRANSACTION_ constants, and
		// supportsTransactionIsolationLevel below takes the same constants.
		return metaData.getDefaultTransactionIsolation();
	}

	public boolean supportsTransactions() throws RemoteException, SQLException {
		return metaData.supportsTransactions();
	}

	public boolean supportsTransactionIsolationLevel(int level) throws RemoteException, SQLException {
		return metaData.supportsTransactionIsolationLevel(level);
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws RemoteException, SQLException {
		return metaData.supportsDataDefinitionAndDataManipulationTransactions();
	}

	public boolean supportsDataManipulationTransactionsOnly() throws RemoteException, SQLException {
		return metaData.supportsDataManipulationTransactionsOnly();
	}

	public boolean dataDefinitionCausesTransactionCommit() throws RemoteException, SQLException {
		return metaData.dataDefinitionCausesTransactionCommit();
	}

	public boolean dataDefinitionIgnoredInTransactions() throws RemoteException, SQLException {
		return metaData.dataDefinitionIgnoredInTransactions();
	}

	/**
	 * Catalog, schema and name patterns reach the embedded metadata unchanged, so the LIKE
	 * wildcards % and _ and null for "do not narrow" keep their JDBC meaning; this holds for every
	 * pattern-taking method in this class.
	 */
	public RemoteResultSet2 getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getProcedures(catalog, schemaPattern, procedureNamePattern));
	}

	public RemoteResultSet2 getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
	}

	public RemoteResultSet2 getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws RemoteException, SQLException {
		// RMI delivers the types array as a deserialized copy; null is passed through, which in
		// JDBC means all table types.
		return remoteResultSet(metaData.getTables(catalog, schemaPattern, tableNamePattern, types));
	}

	/**
	 * This no-argument form goes through remoteResultSet, while getSchemas(String, String) further
	 * down is copied by rowSet; the two return types differ for that reason.
	 */
	public RemoteResultSet2 getSchemas() throws RemoteException, SQLException {
		return remoteResultSet(metaData.getSchemas());
	}

	public RemoteResultSet2 getCatalogs() throws RemoteException, SQLException {
		return remoteResultSet(metaData.getCatalogs());
	}

	public RemoteResultSet2 getTableTypes() throws RemoteException, SQLException {
		return remoteResultSet(metaData.getTableTypes());
	}

	public RemoteResultSet2 getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
	}

	public RemoteResultSet2 getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getColumnPrivileges(catalog, schema, table, columnNamePattern));
	}

	public RemoteResultSet2 getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern));
	}

	public RemoteResultSet2 getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws RemoteException, SQLException {
		// The scope and nullable flag are forwarded as given, with scope meant as one of the
		// DatabaseMetaData bestRow constants.
		return remoteResultSet(metaData.getBestRowIdentifier(catalog, schema, table, scope, nullable));
	}

	public RemoteResultSet2 getVersionColumns(String catalog, String schema, String table) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getVersionColumns(catalog, schema, table));
	}

	public RemoteResultSet2 getPrimaryKeys(String catalog, String schema, String table) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getPrimaryKeys(catalog, schema, table));
	}

	public RemoteResultSet2 getImportedKeys(String catalog, String schema, String table) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getImportedKeys(catalog, schema, table));
	}

	public RemoteResultSet2 getExportedKeys(String catalog, String schema, String table) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getExportedKeys(catalog, schema, table));
	}

	public RemoteResultSet2 getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws RemoteException, SQLException {
		// The parent triple comes before the foreign triple, and the order must match the embedded
		// method's parameters, since all six are Strings and a swap would not be caught by the
		// compiler.
		return remoteResultSet(metaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable));
	}

	public RemoteResultSet2 getTypeInfo() throws RemoteException, SQLException {
		return remoteResultSet(metaData.getTypeInfo());
	}

	public RemoteResultSet2 getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws RemoteException, SQLException {
		// The unique and approximate flags are forwarded as given; the embedded metadata decides
		// what an approximate answer means.
		return remoteResultSet(metaData.getIndexInfo(catalog, schema, table, unique, approximate));
	}

	public RemoteResultSet2 getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws RemoteException, SQLException {
		// The types array is a deserialized copy of the client's java.sql.Types codes; null is
		// passed on as is.
		return remoteResultSet(metaData.getUDTs(catalog, schemaPattern, typeNamePattern, types));
	}

	/**
	 * The type argument of this and the following visibility methods is a ResultSet.TYPE_
	 * constant, forwarded without checks.
	 */
	public boolean deletesAreDetected(int type) throws RemoteException, SQLException {
		return metaData.deletesAreDetected(type);
	}

	public boolean insertsAreDetected(int type) throws RemoteException, SQLException {
		return metaData.insertsAreDetected(type);
	}

	public boolean othersDeletesAreVisible(int type) throws RemoteException, SQLException {
		return metaData.othersDeletesAreVisible(type);
	}

	public boolean othersInsertsAreVisible(int type) throws RemoteException, SQLException {
		return metaData.othersInsertsAreVisible(type);
	}

	public boolean othersUpdatesAreVisible(int type) throws RemoteException, SQLException {
		return metaData.othersUpdatesAreVisible(type);
	}

	public boolean ownDeletesAreVisible(int type) throws RemoteException, SQLException {
		return metaData.ownDeletesAreVisible(type);
	}

	public boolean ownInsertsAreVisible(int type) throws RemoteException, SQLException {
		return metaData.ownInsertsAreVisible(type);
	}

	public boolean ownUpdatesAreVisible(int type) throws RemoteException, SQLException {
		return metaData.ownUpdatesAreVisible(type);
	}

	public boolean supportsBatchUpdates() throws RemoteException, SQLException {
		return metaData.supportsBatchUpdates();
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws RemoteException, SQLException {
		// Both arguments are forwarded as given: a ResultSet.TYPE_ constant and a
		// ResultSet.CONCUR_ constant.
		return metaData.supportsResultSetConcurrency(type, concurrency);
	}

	public boolean supportsResultSetType(int type) throws RemoteException, SQLException {
		return metaData.supportsResultSetType(type);
	}

	public boolean updatesAreDetected(int type) throws RemoteException, SQLException {
		return metaData.updatesAreDetected(type);
	}

	public boolean supportsSavepoints() throws RemoteException, SQLException {
		return metaData.supportsSavepoints();
	}

	public boolean supportsNamedParameters() throws RemoteException, SQLException {
		return metaData.supportsNamedParameters();
	}

	public boolean supportsMultipleOpenResults() throws RemoteException, SQLException {
		return metaData.supportsMultipleOpenResults();
	}

	public boolean supportsGetGeneratedKeys() throws RemoteException, SQLException {
		return metaData.supportsGetGeneratedKeys();
	}

	public RemoteResultSet2 getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws RemoteException, SQLException {
		// The super-type, super-table and attribute queries are served by remote cursors, like the
		// older result-set methods above.
		return remoteResultSet(metaData.getSuperTypes(catalog, schemaPattern, typeNamePattern));
	}

	public RemoteResultSet2 getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getSuperTables(catalog, schemaPattern, tableNamePattern));
	}

	public RemoteResultSet2 getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws RemoteException, SQLException {
		return remoteResultSet(metaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern));
	}

	public boolean supportsResultSetHoldability(int holdability) throws RemoteException, SQLException {
		return metaData.supportsResultSetHoldability(holdability);
	}

	public int getResultSetHoldability() throws RemoteException, SQLException {
		// The result is a ResultSet holdability constant, reported by the embedded metadata rather
		// than fixed here.
		return metaData.getResultSetHoldability();
	}

	public int getDatabaseMajorVersion() throws RemoteException, SQLException {
		return metaData.getDatabaseMajorVersion();
	}

	public int getDatabaseMinorVersion() throws RemoteException, SQLException {
		return metaData.getDatabaseMinorVersion();
	}

	public int getJDBCMajorVersion() throws RemoteException, SQLException {
		return metaData.getJDBCMajorVersion();
	}

	public int getJDBCMinorVersion() throws RemoteException, SQLException {
		return metaData.getJDBCMinorVersion();
	}

	public int getSQLStateType() throws RemoteException, SQLException {
		// The answer is one of the DatabaseMetaData sqlState constants and tells the client how to
		// read SQLState codes in errors from this server.
		return metaData.getSQLStateType();
	}

	public boolean locatorsUpdateCopy() throws RemoteException, SQLException {
		return metaData.locatorsUpdateCopy();
	}

	public boolean supportsStatementPooling() throws RemoteException, SQLException {
		return metaData.supportsStatementPooling();
	}

	/**
	 * Whatever the embedded metadata unwraps to is sent back through RMI, so the call succeeds
	 * only for objects RMI can serialize or export.
	 */
	public Object unwrap(Class iface) throws RemoteException, SQLException {
		return metaData.unwrap(iface);
	}

	public boolean isWrapperFor(Class iface) throws RemoteException, SQLException {
		return metaData.isWrapperFor(iface);
	}

	public RowIdLifetime getRowIdLifetime() throws RemoteException, SQLException {
		// RowIdLifetime is an enum, which RMI can serialize, so it goes back directly without
		// either helper.
		return metaData.getRowIdLifetime();
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws RemoteException, SQLException {
		// This is copied by rowSet, so the embedded result set is closed before this method
		// returns and the client holds every row locally.
		return rowSet(metaData.getSchemas(catalog, schemaPattern));
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws RemoteException, SQLException {
		return metaData.supportsStoredFunctionsUsingCallSyntax();
	}

	public boolean autoCommitFailureClosesAllResultSets() throws RemoteException, SQLException {
		return metaData.autoCommitFailureClosesAllResultSets();
	}

	public ResultSet getClientInfoProperties() throws RemoteException, SQLException {
		// This is also copied by rowSet, so it arrives as a complete rowset rather than a remote
		// cursor.
		return rowSet(metaData.getClientInfoProperties());
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws RemoteException, SQLException {
		// The function listing and the function-column listing below are drained into rowsets as
		// well; a null result set becomes null.
		return rowSet(metaData.getFunctions(catalog, schemaPattern, functionNamePattern));
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws RemoteException, SQLException {
		return rowSet(metaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern));
	}

	public RemoteResultSet2 getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws RemoteException, SQLException {
		// Although this one takes the same kind of pattern arguments as the copied methods above,
		// it goes through remoteResultSet and returns a server-side cursor.
		return remoteResultSet(metaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
	}

	public boolean generatedKeyAlwaysReturned() throws RemoteException, SQLException {
		// This is the last scalar answer, forwarded like the others with no caching.
		return metaData.generatedKeyAlwaysReturned();
	}

}
