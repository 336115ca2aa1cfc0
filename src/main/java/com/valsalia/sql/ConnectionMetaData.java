/*
 * Answers JDBC DatabaseMetaData questions for a BaseConnection. Capability questions mostly return
 * constants, and a few read the connection's settings, versions or holdability. Each list method
 * asks the connection for its rows as Object arrays and passes them to newResultSet with a pair of
 * parallel arrays: one of column labels and one of java.sql.Types codes. Lists with no rows still
 * go through emptyResultSet, so their result sets describe the standard columns. The charSet given
 * at construction goes to every column descriptor and result set, and to the queryTables and
 * listCatalogs calls.
 */
package com.valsalia.sql;

import com.valsalia.global.Constants;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ArrayResultSet;
import com.valsalia.sql.common.SqlIdentifier;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The DatabaseMetaData of a local connection. The lists come from the connection, as rows in the
 * column order of the JDBC result sets; this class names their columns and answers the questions
 * about what the SQL engine offers.
 */
public class ConnectionMetaData implements DatabaseMetaData {

    private static final int V = Types.VARCHAR, I = Types.INTEGER, S = Types.SMALLINT, B = Types.BOOLEAN;

    /**
     * Labels for getProcedures. Each labels array in this class is paired with the types array
     * after it, so that entry i of both describes the same column. Adding or removing a label
     * without its type shifts every later type by one, and a types array shorter than its labels
     * makes newResultSet throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] PROCEDURES = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS",
            "PROCEDURE_TYPE" };
    /**
     * Eight entries, one for each PROCEDURES label: the three RESERVED columns and PROCEDURE_TYPE
     * are SMALLINT, and the rest are text.
     */
    private static final int[] PROCEDURES_TYPES = { V, V, V, S, S, S, V, S };

    private static final String[] PROCEDURE_COLUMNS = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE",
            "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS" };
    /**
     * Thirteen entries. DATA_TYPE, PRECISION and LENGTH are INTEGER, while the code-valued
     * COLUMN_TYPE, SCALE, RADIX and NULLABLE are SMALLINT.
     */
    private static final int[] PROCEDURE_COLUMNS_TYPES = { V, V, V, V, S, I, V, I, I, S, S, S, V };

    private static final String[] TABLES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
            "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
    /**
     * All ten getTables columns are declared VARCHAR, so every value the connection puts in a
     * table row is described as text.
     */
    private static final int[] TABLES_TYPES = { V, V, V, V, V, V, V, V, V, V };

    /**
     * getSchemas fills these two columns from the connection's catalog list (listCatalogs), not
     * from a separate schema list.
     */
    private static final String[] SCHEMAS = { "TABLE_SCHEM", "TABLE_CATALOG" };
    private static final int[] SCHEMAS_TYPES = { V, V };

    /**
     * getCatalogs fills this single column from listAllCatalogs, which takes no filter.
     */
    private static final String[] CATALOGS = { "TABLE_CAT" };
    private static final int[] CATALOGS_TYPES = { V };

    private static final String[] TABLE_TYPES = { "TABLE_TYPE" };
    private static final int[] TABLE_TYPES_TYPES = { V };

    /**
     * Labels for getColumns. getPseudoColumns reads queryColumns rows by position in this same
     * order, for example index 4 for DATA_TYPE and index 17 for IS_NULLABLE. This order, the rows
     * the connection builds and those indexes must therefore stay in step.
     */
    private static final String[] COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
            "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
            "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE" };
    /**
     * Eighteen entries: the numeric columns from DATA_TYPE through ORDINAL_POSITION are INTEGER,
     * apart from the text columns REMARKS and COLUMN_DEF.
     */
    private static final int[] COLUMNS_TYPES = { V, V, V, V, I, V, I, I, I, I, I, V, V, I, I, I, I, V };

    /**
     * getColumnPrivileges fills these eight text columns from the connection's queryTypes rows.
     */
    private static final String[] COLUMN_PRIVILEGES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE",
            "IS_GRANTABLE" };
    private static final int[] COLUMN_PRIVILEGES_TYPES = { V, V, V, V, V, V, V, V };

    /**
     * Only getTablePrivileges uses these labels, to give its empty result set a full column
     * layout.
     */
    private static final String[] TABLE_PRIVILEGES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    private static final int[] TABLE_PRIVILEGES_TYPES = { V, V, V, V, V, V, V };

    /**
     * Shared by getBestRowIdentifier and getVersionColumns, so rows from getRowIdentifier must
     * follow the same eight-column order as rows from getBestRowIdentifier.
     */
    private static final String[] ROW_IDENTIFIER = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
            "PSEUDO_COLUMN" };
    private static final int[] ROW_IDENTIFIER_TYPES = { S, V, I, V, I, I, S, S };

    /**
     * KEY_SEQ is SMALLINT and the other five columns are text.
     */
    private static final String[] PRIMARY_KEYS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME" };
    private static final int[] PRIMARY_KEYS_TYPES = { V, V, V, V, S, V };

    /**
     * One layout for getImportedKeys, getExportedKeys and getCrossReference. Any of those
     * connection lists that changes its row order breaks all three result sets alike.
     */
    private static final String[] KEYS = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME",
            "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
    /**
     * KEY_SEQ, UPDATE_RULE, DELETE_RULE and DEFERRABILITY are SMALLINT, and the eight name columns
     * before them are text.
     */
    private static final int[] KEYS_TYPES = { V, V, V, V, V, V, V, V, S, S, S, V, V, S };

    private static final String[] TYPE_INFO = { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE",
            "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE",
            "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX" };
    /**
     * CASE_SENSITIVE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE and AUTO_INCREMENT are declared
     * BOOLEAN, so newResultSet gives them a display size of 5.
     */
    private static final int[] TYPE_INFO_TYPES = { V, I, I, V, V, V, S, B, S, B, B, B, V, S, S, I, I, I };

    private static final String[] INDEX_INFO = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE",
            "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION" };
    /**
     * NON_UNIQUE is BOOLEAN; TYPE and ORDINAL_POSITION are SMALLINT; CARDINALITY and PAGES are
     * INTEGER.
     */
    private static final int[] INDEX_INFO_TYPES = { V, V, V, B, V, V, S, S, V, V, I, I, V };

    private static final String[] UDTS = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE" };
    private static final int[] UDTS_TYPES = { V, V, V, V, I, V, S };

    /**
     * Used only by getSuperTypes, which always returns no rows.
     */
    private static final String[] SUPER_TYPES = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME" };
    private static final int[] SUPER_TYPES_TYPES = { V, V, V, V, V, V };

    /**
     * Used only by getSuperTables, which always returns no rows.
     */
    private static final String[] SUPER_TABLES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME" };
    private static final int[] SUPER_TABLES_TYPES = { V, V, V, V };

    private static final String[] ATTRIBUTES = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE",
            "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH",
            "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };
    /**
     * Twenty-one entries for the twenty-one ATTRIBUTES labels. Only SOURCE_DATA_TYPE, the last
     * one, is SMALLINT.
     */
    private static final int[] ATTRIBUTES_TYPES = { V, V, V, V, I, V, I, I, I, I, V, V, I, I, I, I, V, V, V, V, S };

    /**
     * Used only by getClientInfoProperties for its empty list; MAX_LEN is the one numeric column.
     */
    private static final String[] CLIENT_INFO = { "NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION" };
    private static final int[] CLIENT_INFO_TYPES = { V, I, V, V };

    private static final String[] FUNCTIONS = { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME" };
    private static final int[] FUNCTIONS_TYPES = { V, V, V, V, S, V };

    private static final String[] FUNCTION_COLUMNS = { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE",
            "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
            "SPECIFIC_NAME" };
    /**
     * Seventeen entries. COLUMN_TYPE, SCALE, RADIX and NULLABLE are SMALLINT, matching the same
     * columns in PROCEDURE_COLUMNS_TYPES.
     */
    private static final int[] FUNCTION_COLUMNS_TYPES = { V, V, V, V, S, I, V, I, I, S, S, S, V, I, I, V, V };

    /**
     * The order in which getPseudoColumns builds each row, with COLUMN_USAGE ninth.
     */
    private static final String[] PSEUDO_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE",
            "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE" };
    private static final int[] PSEUDO_COLUMNS_TYPES = { V, V, V, V, I, I, I, I, V, V, I, V };

    /**
     * Most list answers and the version and setting answers are read from this connection on each
     * call, so they follow its current state. getConnection hands back this same object.
     */
    private BaseConnection connection;

    /**
     * Applied to every result set and column this class builds.
     */
    private String charSet;

    /**
     * Only keeps the two references; nothing is read from the connection until a method is called.
     */
    public ConnectionMetaData(BaseConnection connection, String charSet) {
        this.connection = connection;
        this.charSet = charSet;
    }

    /**
     * A read-only result set over the rows, with the named columns.
     */
    private ResultSet newResultSet(ObjectArrayList rows, String[] names, int[] types) {
        // One descriptor per label, with i as the column's position. The number of columns follows
        // names.length, not the length of the rows.
        SqlIdentifier[] columns = new SqlIdentifier[names.length];
        for (int i = 0; i < names.length; i++) {
            int displaySize;
            // Display size is derived from the type so the widest value fits. INTEGER needs 11
            // characters for "-2147483648", SMALLINT needs 6 for "-32768", and BOOLEAN needs 5 for
            // "false".
            switch (types[i]) {
            case Types.INTEGER:
                displaySize = 11;
                break;
            case Types.SMALLINT:
                displaySize = 6;
                break;
            case Types.BOOLEAN:
                displaySize = 5;
                break;
            default:
                // Reached only by VARCHAR, the one other type these arrays use. Every text column
                // is therefore declared 128 wide, whatever its values hold.
                displaySize = 128;
                break;
            }
            // Each column is declared nullable, with precision and scale 0, whatever its type.
            columns[i] = new SqlIdentifier(null, i, names[i], types[i], ResultSetMetaData.columnNullable, displaySize, 0, 0, charSet);
        }
        ArrayResultSet rs = new ArrayResultSet(columns, rows, charSet);
        // Declared scroll-insensitive, because the rows are a list already held in memory.
        rs.setType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        return rs;
    }

    /**
     * Gives a result set with no rows that still reports the labels and types, so its metadata
     * describes the standard columns.
     */
    private ResultSet emptyResultSet(String[] names, int[] types) {
        return newResultSet(new ObjectArrayList(0), names, types);
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    // ---------------------------------------------------------------- the database and the driver

    public String getURL() throws SQLException {
        // Read from the connection's settings on each call.
        return connection.getSettings().rawUrl;
    }

    public String getUserName() throws SQLException {
        return connection.getSettings().user;
    }

    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    public String getDatabaseProductName() throws SQLException {
        // The product name is entry 0 of the SQLState.Driver_Infos row chosen by the connection's
        // driver index.
        return SQLState.Driver_Infos[connection.getDriverIndex()][0];
    }

    public String getDatabaseProductVersion() throws SQLException {
        // Reports the connection's database type string; the numeric major and minor versions come
        // from the two methods below.
        return connection.getDatabaseType();
    }

    public int getDatabaseMajorVersion() throws SQLException {
        return connection.getVersionMajor();
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return connection.getVersionMinor();
    }

    public String getDriverName() throws SQLException {
        return connection.getDriverName();
    }

    public String getDriverVersion() throws SQLException {
        // Joins the two numbers with a dot: major 2 and minor 5 give "2.5", and minor 10 gives
        // "2.10", since the minor part is not padded.
        return connection.getDriverMajor() + "." + connection.getDriverMinor();
    }

    public int getDriverMajorVersion() {
        return connection.getDriverMajor();
    }

    public int getDriverMinorVersion() {
        return connection.getDriverMinor();
    }

    public int getJDBCMajorVersion() throws SQLException {
        // The JDBC version is fixed at 4.1 rather than read from the connection.
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException {
        return 1;
    }

    public boolean usesLocalFiles() throws SQLException {
        return true;
    }

    /**
     * The tables of a catalog share one database file.
     */
    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    // ---------------------------------------------------------------- names

    /**
     * Names are compared without regard to case and kept as written.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        // Together with the false answers above: unquoted names keep the case they are written in,
        // but that case does not make two names differ.
        return true;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        // Quoted names are answered the same way as unquoted ones, so quoting does not make a name
        // case sensitive.
        return false;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    public String getIdentifierQuoteString() throws SQLException {
        return "\"";
    }

    public String getSearchStringEscape() throws SQLException {
        // A backslash is declared as the escape for _ and % in the pattern arguments of the list
        // methods.
        return "\\";
    }

    public String getExtraNameCharacters() throws SQLException {
        // Empty, so no characters beyond letters, digits and underscore are declared for unquoted
        // names.
        return "";
    }

    /**
     * The words of the grammar that SQL 92 does not have.
     */
    public String getSQLKeywords() throws SQLException {
        // JDBC reads these answers as comma-separated lists; entries carry no spaces, and the two
        // string parts are joined with no separator between them.
        return "AUTO_INCREMENT,COUNTER,CURRVAL,CYCLE,DELAYED,DISTINCTROW,EXPORT,GROUP_CONCAT,HIGH_PRIORITY,ILIKE,IMPORT,INCREMENT,LOCK,LOW_PRIORITY,"
                + "MAXVALUE,MINVALUE,MODIFY,NEXTVAL,PACK,PERCENT,PIVOT,REINDEX,RENAME,REPLACE,RESTART,ROLLUP,SEQUENCE,TOP,UNLOCK,UNPIVOT";
    }

    public String getNumericFunctions() throws SQLException {
        return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
    }

    public String getStringFunctions() throws SQLException {
        return "ASCII,CHAR,CHAR_LENGTH,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,OCTET_LENGTH,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,"
                + "SUBSTRING,TRIM,UCASE";
    }

    public String getSystemFunctions() throws SQLException {
        return "DATABASE,IFNULL,USER";
    }

    public String getTimeDateFunctions() throws SQLException {
        return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,EXTRACT,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,"
                + "TIMESTAMPDIFF,WEEK,YEAR";
    }

    public String getSchemaTerm() throws SQLException {
        return "schema";
    }

    public String getProcedureTerm() throws SQLException {
        return "procedure";
    }

    /**
     * A catalog is a database file or a directory under the database path.
     */
    public String getCatalogTerm() throws SQLException {
        return "catalog";
    }

    public boolean isCatalogAtStart() throws SQLException {
        // With the catalog first and a dot separator, table orders in catalog sales is written
        // sales.orders.
        return true;
    }

    public String getCatalogSeparator() throws SQLException {
        return ".";
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        // Schemas are not accepted anywhere in a statement, which matches getSchemas answering
        // from the catalog list.
        return false;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        // Catalog names are accepted everywhere that schemas are refused, except in privilege
        // definitions.
        return false;
    }

    // ---------------------------------------------------------------- SQL

    public boolean allProceduresAreCallable() throws SQLException {
        return true;
    }

    public boolean allTablesAreSelectable() throws SQLException {
        return true;
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedLow() throws SQLException {
        // Only sorted-low is true: NULL compares below every value, so it comes first in ascending
        // order and last in descending order.
        return true;
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return true;
    }

    public boolean supportsColumnAliasing() throws SQLException {
        return true;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        // For example, NULL + 1 gives NULL.
        return true;
    }

    public boolean supportsConvert() throws SQLException {
        return true;
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        // Both arguments are ignored; every pair of types is reported as convertible.
        return true;
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        // False means a correlation name is not required to differ from the table name.
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return true;
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupBy() throws SQLException {
        return true;
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return true;
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        return true;
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        return true;
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        return true;
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        return true;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        // The grammar levels claimed are minimum, core and ANSI-92 entry level; extended,
        // intermediate and full are not.
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return true;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return false;
    }

    public boolean supportsOuterJoins() throws SQLException {
        return true;
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        return true;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        return true;
    }

    public boolean supportsPositionedDelete() throws SQLException {
        // Positioned DELETE and UPDATE and SELECT FOR UPDATE are refused. Changes through a cursor
        // go through updatable result sets instead, which supportsResultSetConcurrency accepts.
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        return false;
    }

    /**
     * Saved queries of the database are called as procedures.
     */
    public boolean supportsStoredProcedures() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return true;
    }

    public boolean supportsUnion() throws SQLException {
        return true;
    }

    public boolean supportsUnionAll() throws SQLException {
        return true;
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return true;
    }

    // ---------------------------------------------------------------- limits (0: none or unknown)

    public int getMaxBinaryLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    public int getMaxConnections() throws SQLException {
        return 0;
    }

    public int getMaxCursorNameLength() throws SQLException {
        return 0;
    }

    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException {
        return 0;
    }

    public int getMaxProcedureNameLength() throws SQLException {
        return 0;
    }

    public int getMaxCatalogNameLength() throws SQLException {
        return 0;
    }

    /**
     * 0 reports no known row size limit, so the BLOB answer below it has no limit to qualify.
     */
    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    public int getMaxStatements() throws SQLException {
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException {
        return 0;
    }

    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException {
        return 0;
    }

    // ---------------------------------------------------------------- transactions

    public int getDefaultTransactionIsolation() throws SQLException {
        // The default reported is TRANSACTION_NONE, even though the four isolation levels below
        // are also accepted.
        return Connection.TRANSACTION_NONE;
    }

    public boolean supportsTransactions() throws SQLException {
        return true;
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // Only the five Connection constants pass. Any other int, such as 3, which lies between
        // READ_COMMITTED (2) and REPEATABLE_READ (4), returns false.
        switch (level) {
        case Connection.TRANSACTION_NONE:
        case Connection.TRANSACTION_READ_UNCOMMITTED:
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
            return true;
        default:
            return false;
        }
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        // Transactions hold data changes only; see the commit answer for data definition below.
        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return true;
    }

    /**
     * A data definition statement commits the transaction before it runs.
     */
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return true;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        // Data definition inside a transaction runs; it is not skipped.
        return false;
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        // Cursors and statements stay open across both commit and rollback.
        return true;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return true;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return true;
    }

    public boolean supportsSavepoints() throws SQLException {
        return true;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    // ---------------------------------------------------------------- result sets and statements

    public boolean supportsResultSetType(int type) throws SQLException {
        // The three ResultSet type constants (1003, 1004 and 1005) pass, and any other int is
        // refused.
        switch (type) {
        case ResultSet.TYPE_FORWARD_ONLY:
        case ResultSet.TYPE_SCROLL_INSENSITIVE:
        case ResultSet.TYPE_SCROLL_SENSITIVE:
            return true;
        default:
            return false;
        }
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // A type must pass supportsResultSetType first, so an unknown type is refused for any
        // concurrency. With a known type, only CONCUR_READ_ONLY (1007) or CONCUR_UPDATABLE (1008)
        // returns true.
        return supportsResultSetType(type) && (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return true;
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return true;
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        // Changes made through this connection's own result sets show up for updates and deletes
        // but not for inserts; nothing made by others is reported as visible.
        return false;
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    /**
     * Rows changed through the result set carry flags that rowUpdated, rowDeleted and rowInserted
     * read.
     */
    public boolean updatesAreDetected(int type) throws SQLException {
        return true;
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        // The only detection answer that depends on the connection: it follows the keepDeletedRows
        // setting, and is read on each call.
        return connection.getSettings().keepDeletedRows;
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        return true;
    }

    public boolean supportsBatchUpdates() throws SQLException {
        return true;
    }

    public boolean supportsNamedParameters() throws SQLException {
        return true;
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        return true;
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        return true;
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return true;
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Either standard holdability is accepted, and any other int returns false.
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getResultSetHoldability() throws SQLException {
        // Reports the connection's current holdability, which can change while the connection is
        // open.
        return connection.getHoldability();
    }

    public int getSQLStateType() throws SQLException {
        return DatabaseMetaData.sqlStateSQL;
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        return true;
    }

    public boolean supportsStatementPooling() throws SQLException {
        return true;
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        // No java.sql.RowId support is claimed, even where a table exposes the _rowid_ pseudo
        // column.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    // ---------------------------------------------------------------- the lists

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        // The catalog and patterns are passed to the connection unchanged, and matching happens
        // there.
        return newResultSet(connection.getProcedures(catalog, schemaPattern, procedureNamePattern), PROCEDURES, PROCEDURES_TYPES);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return newResultSet(connection.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern), PROCEDURE_COLUMNS,
                PROCEDURE_COLUMNS_TYPES);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // The types filter and charSet go to the connection together with the name patterns.
        return newResultSet(connection.queryTables(catalog, schemaPattern, tableNamePattern, types, charSet), TABLES, TABLES_TYPES);
    }

    public ResultSet getSchemas() throws SQLException {
        return getSchemas(null, null);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // The rows come from listCatalogs(catalog, charSet).
        return newResultSet(connection.listCatalogs(catalog, charSet), SCHEMAS, SCHEMAS_TYPES);
    }

    public ResultSet getCatalogs() throws SQLException {
        return newResultSet(connection.listAllCatalogs(), CATALOGS, CATALOGS_TYPES);
    }

    public ResultSet getTableTypes() throws SQLException {
        return newResultSet(connection.getTableTypes(), TABLE_TYPES, TABLE_TYPES_TYPES);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return newResultSet(connection.queryColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern), COLUMNS, COLUMNS_TYPES);
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        // The rows come from the connection's queryTypes list, laid out as COLUMN_PRIVILEGES.
        return newResultSet(connection.queryTypes(catalog, schema, table, columnNamePattern), COLUMN_PRIVILEGES, COLUMN_PRIVILEGES_TYPES);
    }

    /**
     * No privileges are kept for tables.
     */
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return emptyResultSet(TABLE_PRIVILEGES, TABLE_PRIVILEGES_TYPES);
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // Scope and nullable are passed through for the connection to apply.
        return newResultSet(connection.getBestRowIdentifier(catalog, schema, table, scope, nullable), ROW_IDENTIFIER, ROW_IDENTIFIER_TYPES);
    }

    /**
     * The pseudo column _rowid_, which changes with the record, when the table has it.
     */
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        // Capacity 1, because the list holds at most one row.
        ObjectArrayList rows = new ObjectArrayList(1);
        Object[] rowId = connection.getRowIdentifier(catalog, schema, table);
        // A null from getRowIdentifier leaves the list empty, so the result has columns but no
        // rows.
        if (rowId != null)
            rows.add(rowId);
        return newResultSet(rows, ROW_IDENTIFIER, ROW_IDENTIFIER_TYPES);
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return newResultSet(connection.getPrimaryKeys(catalog, schema, table), PRIMARY_KEYS, PRIMARY_KEYS_TYPES);
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // Imported and exported keys share the KEYS layout, and so does the cross reference below.
        return newResultSet(connection.getImportedKeys(catalog, schema, table), KEYS, KEYS_TYPES);
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return newResultSet(connection.getExportedKeys(catalog, schema, table), KEYS, KEYS_TYPES);
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema,
            String foreignTable) throws SQLException {
        return newResultSet(connection.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable), KEYS,
                KEYS_TYPES);
    }

    public ResultSet getTypeInfo() throws SQLException {
        return newResultSet(connection.getTypeInfo(), TYPE_INFO, TYPE_INFO_TYPES);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // The unique and approximate flags are applied by the connection, not here.
        return newResultSet(connection.getIndexInfo(catalog, schema, table, unique, approximate), INDEX_INFO, INDEX_INFO_TYPES);
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return newResultSet(connection.getUDTs(catalog, schemaPattern, typeNamePattern, types), UDTS, UDTS_TYPES);
    }

    /**
     * There are no user defined types, so none has a super type.
     */
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return emptyResultSet(SUPER_TYPES, SUPER_TYPES_TYPES);
    }

    /**
     * Tables have no super tables.
     */
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return emptyResultSet(SUPER_TABLES, SUPER_TABLES_TYPES);
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        // Laid out as the 21 ATTRIBUTES columns.
        return newResultSet(connection.getAttributes(catalog, schemaPattern, typeNamePattern), ATTRIBUTES, ATTRIBUTES_TYPES);
    }

    /**
     * Client info is kept with the connection under any name; no property is predefined.
     */
    public ResultSet getClientInfoProperties() throws SQLException {
        return emptyResultSet(CLIENT_INFO, CLIENT_INFO_TYPES);
    }

    /**
     * The built-in functions DATABASE() and USER().
     */
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return newResultSet(connection.getFunctions(catalog, schemaPattern, functionNamePattern), FUNCTIONS, FUNCTIONS_TYPES);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return newResultSet(connection.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern), FUNCTION_COLUMNS,
                FUNCTION_COLUMNS_TYPES);
    }

    /**
     * The pseudo column _rowid_ of the tables that have one.
     */
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        ObjectArrayList rows = new ObjectArrayList();
        // Tests the column pattern first, so a pattern that cannot match _rowid_ returns an empty
        // result without querying the connection.
        if (BaseConnection.matchesPattern(Constants.ROWID_NAME, columnNamePattern)) {
            // Passing ROWID_NAME as the column pattern gives one getColumns-layout row for each
            // matching table that has the pseudo column.
            ObjectArrayList columns = connection.queryColumns(catalog, schemaPattern, tableNamePattern, Constants.ROWID_NAME);
            for (int i = 0; i < columns.size(); i++) {
                // Each row is cut down to the pseudo-column layout. TYPE_NAME, BUFFER_LENGTH,
                // NULLABLE, COLUMN_DEF, the SQL_* columns and ORDINAL_POSITION are dropped, and
                // COLUMN_USAGE is filled with the fixed value NO_USAGE_RESTRICTIONS.
                Object[] c = (Object[]) columns.get(i);
                // In the rows of getColumns: 4 DATA_TYPE, 6 COLUMN_SIZE, 8 DECIMAL_DIGITS,
                // 9 NUM_PREC_RADIX, 11 REMARKS, 15 CHAR_OCTET_LENGTH, 17 IS_NULLABLE.
                rows.add(new Object[] { c[0], c[1], c[2], c[3], c[4], c[6], c[8], c[9], "NO_USAGE_RESTRICTIONS", c[11], c[15], c[17] });
            }
        }
        return newResultSet(rows, PSEUDO_COLUMNS, PSEUDO_COLUMNS_TYPES);
    }

    public Object unwrap(Class iface) throws SQLException {
        try {
            // The cast succeeds for any type this object is, such as DatabaseMetaData. Otherwise
            // the ClassCastException becomes an SQLException with the given code. A null iface
            // fails on the call itself, before the catch is reached.
            return iface.cast(this);
        } catch (ClassCastException cce) {
            throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
        }
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        // A null iface gives false rather than an exception. For any other iface the answer is
        // true exactly when unwrap would succeed.
        return iface != null && iface.isInstance(this);
    }
}
