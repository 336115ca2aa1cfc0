/*
 * Connects to a folder or a single file of database files with the extensions mdb, mde, accdb,
 * accde and accdr, plus any added through otherExtension. It answers JDBC metadata queries and
 * carries out DDL on databases, tables and indexes. resolveTablePath and resolveDatabaseFileOf
 * turn catalog and schema names into a file under the settings owner, trying each extension in
 * turn. collectMatchingTables walks directories for every file a schema pattern matches. Each
 * metadata or DDL call opens its file through openJetFile and hands it back in a finally block
 * through closeJetFile. Calls that change a table definition also evict the idle cached table
 * through closeOpenTable, so later statements read the new definition.
 */
package com.valsalia.sql.access;

import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.FileFactory2;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ConnectionSettings;
import com.valsalia.global.Constants;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.AbstractCursor;
import com.valsalia.sql.AccessHandler;
import com.valsalia.sql.BaseConnection;
import com.valsalia.sql.DataTable;
import com.valsalia.sql.Database;
import com.valsalia.sql.IndexDefinition;
import com.valsalia.sql.ProcedureMeta;
import com.valsalia.sql.ResourceUtil;
import com.valsalia.sql.SqlStatement;
import com.valsalia.sql.TransactionContext;
import com.valsalia.sql.ViewCursor;
import com.valsalia.sql.common.TransactionHandler;
import com.valsalia.sql.common.QualifiedName;
import com.valsalia.paradox.StringSplitter;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * BaseConnection calls these overrides. The name-taking metadata methods mostly pass catalog,
 * schema and table through normalizeName before building any path. Their results are lists of
 * Object arrays, and the index arrays given to removeMatches and projectRows refer to positions in
 * those arrays.
 */
public final class AccessDatabaseMetaData extends BaseConnection {

    /**
     * Extensions are tried in this order when a bare database name is resolved to a file. The
     * order decides which file wins when several share a base name. Index 0 is also the fallback
     * suffix in packDatabase and dropDatabase.
     */
    private static final String[] DEFAULT_EXTENSIONS = { "mdb", "mde", "accdb", "accde", "accdr" };
    /**
     * Starts as the shared default array. The constructor assigns a new array here instead of
     * writing into DEFAULT_EXTENSIONS, so the default array itself is never changed.
     */
    private String[] extensions = DEFAULT_EXTENSIONS;

    protected static final int FLAG_TABLE = 1;

    protected static final int FLAG_VIEW = 2;

    /**
     * Object type names passed to findTables when collectTables scans a file for objects whose
     * columns it reports.
     */
    private static final String[] TABLE_TYPES = { "TABLE", "SYSTEM TABLE", "VIEW", "LINKED TABLE" };

    /**
     * Type names that getObjectsOfTypes is given when stored procedures are listed or looked up.
     */
    protected static final String[] PROCEDURE_TYPES = { "PROCEDURE" };

    /**
     * Used both to open a file in openJetFile and to hand it back in closeJetFile, so those two
     * calls always pass the same mode. The source file in packDatabase and the file in
     * dropDatabase are instead opened in mode 1 and handed back with mode 1.
     */
    private static int OPEN_MODE = 6;

    /**
     * Returns the live extension array, not a copy. createDatabase, packDatabase and dropDatabase
     * read it, so they see any suffixes added from otherExtension.
     */
    @Override
    protected String[] getDefaultCatalogs() {
        return extensions;
    }

    /**
     * Adjusts the file options from the connection properties before bindDatabase receives them. A
     * null props leaves blockCount at 7, the extensions at their defaults, and the buffer size,
     * close delay and memory mode as passed in.
     */
    public AccessDatabaseMetaData(FileOptions _dbfPars, Properties props, TransactionHandler _pars) throws SQLException {
        super(_dbfPars, props, _pars);

        // blockCount is a bit set that starts with bits 1, 2 and 4 on. Bit 8 is added below when
        // caseInsensitive is true.
        _dbfPars.blockCount = 7;
        if (props != null) {
            String temp;

            // ODBCTrimBehavior=false时清除低三位标志
            if ((temp = props.getProperty("ODBCTrimBehavior")) != null && temp.equalsIgnoreCase("false")) {
                // Starting from 7, toggling each bit gives 7 ^ 1 ^ 2 ^ 4 = 0, so with this
                // property the three low bits end up off. Any other value, or no value, keeps 7.
                _dbfPars.blockCount ^= 1;
                _dbfPars.blockCount ^= 2;
                _dbfPars.blockCount ^= 4;
            }

            // Reads caseInsensitive or ODBCCaseInsensitiveBehavior through
            // getPropertyWithFallback. Only the text true, in any case, sets bit 8, which gives 8
            // or 15 depending on the trim setting above.
            if ((temp = ConnectionSettings.getPropertyWithFallback(props, "caseInsensitive", "ODBCCaseInsensitiveBehavior")) != null && temp.equalsIgnoreCase("true")) {
                _dbfPars.blockCount |= 8;
            }
            if ((temp = ConnectionSettings.getPropertyWithFallback(props, "otherExtension", "OtherExtension")) != null) {
                // 把默认后缀名插到用户指定的后缀名之前
                ObjectArrayList others = StringSplitter.split(temp, ',');
                // For otherExtension set to dat,xyz, the list becomes mdb, mde, accdb, accde,
                // accdr, dat, xyz. The default suffixes therefore still come first in the loops of
                // resolveTablePath and collectMatchingTables.
                others.copyIntoFrom(extensions, 0);
                extensions = new String[others.size()];
                others.copyTo(extensions);
            }

            // && binds tighter than ||. This branch therefore runs whenever lockType is ACCESS, or
            // when the close delay is already negative and memory mode is on. It then forces a
            // buffer size of 1, a close delay of -1 and memory mode.
            if ("ACCESS".equalsIgnoreCase(props.getProperty("lockType"))
                    || _dbfPars.delayedCloseMillis < 0 && _dbfPars.isMemoryMode()) {
                _dbfPars.bufferSize = 1;
                _dbfPars.delayedCloseMillis = -1;
                _dbfPars.setMemoryMode(true);
            }
        }

        // Runs only after the extension list is final, so the database is bound with the extra
        // suffixes included.
        bindDatabase(_dbfPars, extensions);

        session = new AccessHandler(this);
        // readOnlyMode opens a read-only connection, so CachedStatement refuses all but SELECT.
        session.readOnly = _dbfPars.isReadOnly();
    }

    @Override
    protected String getDatabaseType() {
        // Built from getVersionMajor and getVersionMinor. If they return 3 and 1, the text is
        // Version 3.1 For Evaluation Purpose.
        return "Version " + getVersionMajor() + "." + getVersionMinor() + " For Evaluation Purpose";
    }

    /**
     * With a buffer size of 2048, TRANSACTION_SERIALIZABLE reaches the superclass as
     * TRANSACTION_READ_UNCOMMITTED. TRANSACTION_NONE and TRANSACTION_READ_UNCOMMITTED pass through
     * unchanged at any size, and at 4096 every level passes through.
     */
    @Override
    protected void setIsolationLevel(int _isolation) {
        // 页大小不是4096时，READ_COMMITTED/REPEATABLE_READ/SERIALIZABLE都降为READ_UNCOMMITTED
        if (getBufferSize() != 4096 && (_isolation == Connection.TRANSACTION_READ_COMMITTED
                || _isolation == Connection.TRANSACTION_REPEATABLE_READ
                || _isolation == Connection.TRANSACTION_SERIALIZABLE)) {
            _isolation = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        super.setIsolationLevel(_isolation);
    }

    @Override
    protected ObjectArrayList queryTables(String catalog, String schema, String tableName, String[] types, String fileEncoding) throws SQLException {
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        tableName = normalizeName(tableName);
        // In the rows built by addTableRows, slots 3, 1 and 2 hold the object type, the schema and
        // the name. This order is handed to projectRows.
        final int[] _COLUMNS = { 3, 1, 2 };
        return projectRows(getTables(this, catalog, schema, tableName, types, fileEncoding), _COLUMNS, getCharSet());
    }

    @Override
    protected ObjectArrayList queryColumns(String catalog, String schema, String tableName, String columnPattern) throws SQLException {
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        tableName = normalizeName(tableName);
        final int[] _COLUMNS = { 1, 2, 16 };
        // listTablesByPattern scans every database file the schema pattern matches, then adds view
        // columns. The rows are handed to projectRows with slots 1, 2 and 16.
        return projectRows(listTablesByPattern(this, catalog, schema, tableName, columnPattern, getBufferSize(), getSettings()), _COLUMNS, getCharSet());
    }

    @Override
    protected ObjectArrayList queryTypes(String catalog, String schema, String tableName, String columnPattern) throws SQLException {
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        tableName = normalizeName(tableName);

        // Unlike queryColumns, this reads only the one file that resolveTablePath picks for the
        // catalog and schema. It collects with kind 2 where queryColumns uses 1.
        DbFile dir = resolveTablePath(this, catalog, schema);
        ObjectArrayList tables = new ObjectArrayList(40);
        collectTables(2, tables, this, dir, catalog, schema, tableName, columnPattern);
        // View columns are added only when the empty string matches the schema argument as a
        // pattern.
        if (matchesPattern("", schema)) {
            collectViewColumns(2, tables, catalog, schema, tableName, columnPattern);
        }
        tables.removeMatches(new int[] { 2, 6 }, getCharSet());
        return tables;
    }

    @Override
    protected ObjectArrayList getTypeInfo() throws SQLException {
        // Each row has 18 slots in the order of the JDBC getTypeInfo columns: name, java.sql.Types
        // code, precision, literal prefix, literal suffix, create parameters, nullability, case
        // sensitivity, searchability, unsigned, fixed precision and scale, auto increment, local
        // name, minimum scale, maximum scale, and three trailing slots left null. Twenty rows are
        // added in a fixed order.
        ObjectArrayList result = new ObjectArrayList(14);

        Object[] _row = new Object[18];
        result.add(_row);
        _row[0] = "BIT";
        _row[1] = new Short((short) Types.BIT);
        _row[2] = SqlValueConverter.boxInt(1);
        _row[3] = null;
        _row[4] = null;
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Bit";
        _row[13] = new Short((short) 0);
        _row[14] = new Short((short) 0);
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "BOOLEAN";
        _row[1] = new Short((short) Types.BOOLEAN);
        _row[2] = SqlValueConverter.boxInt(1);
        _row[3] = null;
        _row[4] = null;
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Boolean";
        _row[13] = new Short((short) 0);
        _row[14] = new Short((short) 0);
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "BLOB";
        _row[1] = new Short((short) Types.BLOB);
        _row[2] = SqlValueConverter.boxInt(Integer.MAX_VALUE);
        _row[3] = null;
        _row[4] = null;
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.TRUE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredNone);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Blob";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "JAVA_OBJECT";
        _row[1] = new Short((short) Types.JAVA_OBJECT);
        _row[2] = SqlValueConverter.boxInt(Integer.MAX_VALUE);
        _row[3] = null;
        _row[4] = null;
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.TRUE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredNone);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "JAVA_OBJECT";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "CLOB";
        _row[1] = new Short((short) Types.CLOB);
        _row[2] = SqlValueConverter.boxInt(Integer.MAX_VALUE);
        _row[3] = "'";
        _row[4] = "'";
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.TRUE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typeSearchable);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Clob";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "LONGVARCHAR";
        _row[1] = new Short((short) Types.LONGVARCHAR);
        _row[2] = SqlValueConverter.boxInt(Integer.MAX_VALUE);
        _row[3] = "'";
        _row[4] = "'";
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.TRUE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typeSearchable);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "LONGVARCHAR";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "CHAR";
        _row[1] = new Short((short) Types.CHAR);
        _row[2] = SqlValueConverter.boxInt(254);
        _row[3] = "'";
        _row[4] = "'";
        _row[5] = "max length";
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.TRUE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typeSearchable);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Character column with width n";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "VARCHAR";
        _row[1] = new Short((short) Types.VARCHAR);
        _row[2] = SqlValueConverter.boxInt(254);
        _row[3] = "'";
        _row[4] = "'";
        _row[5] = "max length";
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.TRUE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typeSearchable);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Character column with width n";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "FLOAT";
        // The name FLOAT is listed under the Types.DOUBLE code, with the local name Double and 15
        // digits of precision.
        _row[1] = new Short((short) Types.DOUBLE);
        _row[2] = SqlValueConverter.boxInt(15);
        _row[3] = null;
        _row[4] = null;
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = Boolean.FALSE;
        _row[10] = Boolean.FALSE;
        _row[11] = Boolean.FALSE;
        _row[12] = "Double";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "NUMERIC";
        _row[1] = new Short((short) Types.NUMERIC);
        _row[2] = SqlValueConverter.boxInt(18);
        _row[3] = null;
        _row[4] = null;
        _row[5] = "precision,scale";
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = Boolean.FALSE;
        _row[10] = Boolean.FALSE;
        _row[11] = Boolean.FALSE;
        _row[12] = "Numeric column of width n with d decimal places";
        _row[13] = new Short((short) 0);
        _row[14] = new Short((short) 18);
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "DECIMAL";
        _row[1] = new Short((short) Types.DECIMAL);
        _row[2] = SqlValueConverter.boxInt(18);
        _row[3] = null;
        _row[4] = null;
        _row[5] = "precision,scale";
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = Boolean.FALSE;
        _row[10] = Boolean.FALSE;
        _row[11] = Boolean.FALSE;
        _row[12] = "Floating numeric column of  width n with d decimal places";
        _row[13] = new Short((short) 0);
        _row[14] = new Short((short) 18);
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "OTHER (Currency)";
        // The code here is a literal rather than a java.sql.Types constant. Unlike the rows before
        // it, the fixed-precision slot is TRUE and the scale range is 4 to 4.
        _row[1] = new Short((short) 1112);
        _row[2] = SqlValueConverter.boxInt(15);
        _row[3] = null;
        _row[4] = null;
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = Boolean.FALSE;
        _row[10] = Boolean.TRUE;
        _row[11] = Boolean.FALSE;
        _row[12] = "Currency";
        _row[13] = new Short((short) 4);
        _row[14] = new Short((short) 4);
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "INTEGER";
        _row[1] = new Short((short) Types.INTEGER);
        _row[2] = SqlValueConverter.boxInt(10);
        _row[3] = null;
        _row[4] = null;
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = Boolean.FALSE;
        _row[10] = Boolean.FALSE;
        _row[11] = Boolean.FALSE;
        _row[12] = "Integer";
        _row[13] = new Short((short) 0);
        _row[14] = new Short((short) 0);
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "SMALLINT";
        _row[1] = new Short((short) Types.SMALLINT);
        _row[2] = SqlValueConverter.boxInt(10);
        _row[3] = null;
        _row[4] = null;
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = Boolean.FALSE;
        _row[10] = Boolean.FALSE;
        _row[11] = Boolean.FALSE;
        _row[12] = "SMALLINT";
        _row[13] = new Short((short) 0);
        _row[14] = new Short((short) 0);
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "DATE";
        _row[1] = new Short((short) Types.DATE);
        _row[2] = SqlValueConverter.boxInt(10);
        // Date and timestamp literals take { and } as prefix and suffix, the brace form of JDBC
        // escape syntax, rather than quotes.
        _row[3] = "{";
        _row[4] = "}";
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Date";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "TIMESTAMP";
        _row[1] = new Short((short) Types.TIMESTAMP);
        _row[2] = SqlValueConverter.boxInt(19);
        _row[3] = "{";
        _row[4] = "}";
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Timestamp";
        _row[13] = new Short((short) 0);
        _row[14] = new Short((short) 0);
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "LONGVARBINARY";
        _row[1] = new Short((short) Types.LONGVARBINARY);
        _row[2] = SqlValueConverter.boxInt(Integer.MAX_VALUE);
        _row[3] = null;
        _row[4] = null;
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.TRUE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredNone);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Binary Large Object";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "VARBINARY";
        _row[1] = new Short((short) Types.VARBINARY);
        _row[2] = SqlValueConverter.boxInt(254);
        _row[3] = "'";
        _row[4] = "'";
        _row[5] = "prefer length";
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.TRUE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typeSearchable);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Binary column of width n";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "BINARY";
        _row[1] = new Short((short) Types.BINARY);
        _row[2] = SqlValueConverter.boxInt(254);
        _row[3] = "'";
        _row[4] = "'";
        _row[5] = "prefer length";
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.TRUE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typeSearchable);
        _row[9] = null;
        _row[10] = Boolean.FALSE;
        _row[11] = null;
        _row[12] = "Binary column of width n";
        _row[13] = null;
        _row[14] = null;
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;

        _row = new Object[18];
        result.add(_row);
        _row[0] = "OTHER (OLE,n)";
        // Follows the Currency row: a literal code, a TRUE fixed-precision slot and a scale range
        // of 4 to 4.
        _row[1] = new Short((short) 1114);
        _row[2] = SqlValueConverter.boxInt(15);
        _row[3] = null;
        _row[4] = null;
        _row[5] = null;
        _row[6] = SqlValueConverter.boxInt(java.sql.DatabaseMetaData.typeNullable);
        _row[7] = Boolean.FALSE;
        _row[8] = new Short((short) java.sql.DatabaseMetaData.typePredBasic);
        _row[9] = Boolean.FALSE;
        _row[10] = Boolean.TRUE;
        _row[11] = Boolean.FALSE;
        _row[12] = "OLE";
        _row[13] = new Short((short) 4);
        _row[14] = new Short((short) 4);
        _row[15] = null;
        _row[16] = null;
        _row[17] = null;
        return result;
    }

    @Override
    protected ObjectArrayList getBestRowIdentifier(String catName, String schName, String tabName, int scope, boolean nullable) throws SQLException {
        // With no primary key, the single row from getRowIdentifier is used if there is one.
        // Otherwise key columns become candidates when the key has at most two columns; a wider
        // key offers only its rowid column. A three-column key without the rowid name therefore
        // gives an empty result.
        ObjectArrayList cols = getPrimaryKeys(catName, schName, tabName);

        ObjectArrayList result = new ObjectArrayList();
        Object[] row = null;

        if (cols.size() == 0) {
            if ((row = getRowIdentifier(catName, schName, tabName)) != null) {
                result.add(row);
            }
        } else {
            for (int i = 0; i < cols.size(); i++) {
                row = (Object[]) cols.get(i);
                // 最多两列键或者是"_rowid_"列时才作为候选
                if (cols.size() <= 2 || Constants.ROWID_NAME.equals(row[3])) {
                    // Row follows the JDBC best-row-identifier layout: scope, column name, type
                    // code, type name, column size, buffer length, decimal digits, pseudo-column
                    // kind. The rowid column gets 0 and 2, the JDBC bestRowTemporary and
                    // bestRowPseudo values. Other key columns get 1 and 1, bestRowTransaction and
                    // bestRowNotPseudo.
                    Object[] r2 = new Object[8];
                    r2[1] = row[3];
                    if (Constants.ROWID_NAME.equals(r2[1])) {
                        r2[0] = new Short((short) 0);
                        r2[7] = new Short((short) 2);
                    } else {
                        r2[0] = new Short((short) 1);
                        r2[7] = new Short((short) 1);
                    }
                    // The key column's name is used as the column pattern. A name that matches
                    // several columns, or none, drops the candidate instead of guessing.
                    ObjectArrayList pkey = queryColumns(catName, schName, tabName, (String) r2[1]);
                    if (pkey.size() == 1) {
                        row = (Object[]) pkey.get(0);
                        // Slots 4 to 8 of the single column row fill slots 2 to 6: type code, type
                        // name, size, buffer length and decimal digits.
                        r2[2] = row[4];
                        r2[3] = row[5];
                        r2[4] = row[6];
                        r2[5] = row[7];
                        r2[6] = row[8];

                        result.add(r2);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Cross references, user-defined types and attributes are not reported. These overrides each
     * return an empty list.
     */
    @Override
    protected ObjectArrayList getCrossReference(String catName, String schName, String tabName) throws SQLException {
        return new ObjectArrayList(0);
    }

    @Override
    protected ObjectArrayList getPrimaryKeys(String catName, String schName, String tabName) throws SQLException {
        catName = normalizeName(catName);
        schName = normalizeName(schName);
        tabName = normalizeName(tabName);
        AccessConnection c = null;
        // The file stays open only while the index rows are read. finally hands it back even when
        // resolving or reading throws.
        try {
            DbFile f = resolveTablePath(this, catName, schName);
            c = openJetFile(this, f);
            // Asks for kind 4 with unique set to true. The first three slots of each returned row
            // are then overwritten with the normalized names the caller passed.
            ObjectArrayList result = BaseConnection.getTableIndexInfo(4, true, this, f, catName, schName, tabName);
            for (int i = 0; i < result.size(); ++i) {
                Object[] row = (Object[]) result.get(i);
                row[0] = catName;
                row[1] = schName;
                row[2] = tabName;
            }
            result.removeMatches(new int[] { 3 }, getCharSet());
            return result;
        } finally {
            closeJetFile(this, c);
        }
    }

    @Override
    protected ObjectArrayList getExportedKeys(String catName, String schName, String tabName) throws SQLException {
        catName = normalizeName(catName);
        schName = normalizeName(schName);
        tabName = normalizeName(tabName);
        AccessConnection c = null;
        try {
            c = openJetFile(this, resolveTablePath(this, catName, schName));

            // Key rows come from the one file that resolveTablePath picks for the catalog and
            // schema. The file is handed back in finally whether or not reading succeeds.
            ObjectArrayList pkeys = AccessConnection.readForeignKeysTo(catName, schName, tabName, c, getSettings());
            // Columns 4, 5, 6 and 8 are the foreign-key catalog, schema and table and the key
            // sequence, which gives the order required for exported keys.
            pkeys.removeMatches(new int[] { 4, 5, 6, 8 }, getCharSet());
            return pkeys;
        } finally {
            closeJetFile(this, c);
        }
    }

    @Override
    protected ObjectArrayList getImportedKeys(String catName, String schName, String tabName) throws SQLException {
        catName = normalizeName(catName);
        schName = normalizeName(schName);
        tabName = normalizeName(tabName);
        AccessConnection c = null;
        try {
            c = openJetFile(this, resolveTablePath(this, catName, schName));

            // Mirrors getExportedKeys, but reads through readForeignKeysFrom and orders by the
            // other side's columns.
            ObjectArrayList pkeys = AccessConnection.readForeignKeysFrom(catName, schName, tabName, c, getSettings());
            // Columns 0, 1, 2 and 8 are the primary-key catalog, schema and table and the key
            // sequence, which gives the order required for imported keys.
            pkeys.removeMatches(new int[] { 0, 1, 2, 8 }, getCharSet());
            return pkeys;
        } finally {
            closeJetFile(this, c);
        }
    }

    @Override
    protected ObjectArrayList getCrossReference(String p_catalog, String p_schema, String p_table, String f_catalog, String f_schema, String f_table)
            throws SQLException {
        return new ObjectArrayList(0);
    }

    @Override
    protected ObjectArrayList getUDTs(String catName, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return new ObjectArrayList(0);
    }

    @Override
    protected ObjectArrayList getProcedures(String catName, String strSchema, String procName) throws SQLException {
        catName = normalizeName(catName);
        strSchema = normalizeName(strSchema);
        procName = normalizeName(procName);

        // A null or empty procedure name becomes %, so every procedure in the matched files is
        // listed.
        if (procName == null || procName.length() == 0) {
            procName = "%";
        }
        // In rows built by collectProcedureRows, slots 1 and 2 are the schema and the procedure
        // name; projectRows receives them in that order.
        final int[] _COLUMNS = { 1, 2 };
        return projectRows(collectColumnRows(this, catName, strSchema, procName, getCharSet()), _COLUMNS, getCharSet());
    }

    private static final ObjectArrayList collectColumnRows(AccessDatabaseMetaData con, String p_catalog, String p_schema, String p_procName,
            String fileEncoding) throws SQLException {
        // Returns an empty list when the catalog directory does not exist. Otherwise a null or
        // empty schema becomes %.
        DbFile f = con.resolveDirectory(p_catalog, null);
        if (!f.exists()) {
            return new ObjectArrayList(0);
        }
        final ObjectArrayList result = new ObjectArrayList(40);
        if (p_schema == null || p_schema.length() == 0) {
            p_schema = "%";
        }
        ObjectArrayList cata = new ObjectArrayList(10);
        ObjectArrayList schemas = new ObjectArrayList(10);
        // collectMatchingTables fills cata and schemas in step, so index i of schemas is the
        // schema path of the file at index i of cata. A connection bound to a single file gives
        // that file with a null schema.
        collectMatchingTables(con, cata, schemas, null, f, p_schema, con.getBufferSize(), fileEncoding);
        for (int i = 0; i < cata.size(); ++i) {
            String schema = (String) schemas.get(i);
            collectProcedureRows(result, con, (DbFile) cata.get(i), p_catalog, schema, p_procName, fileEncoding);
        }
        return result;
    }

    private static final void collectProcedureRows(final ObjectArrayList result, AccessDatabaseMetaData con, final DbFile file, final String catalog,
            final String schema, String procName, final String fileEncoding) throws SQLException {
        // Lists the procedure objects in the file, then opens each one whose name matches to read
        // its parameter count, function flag and SQL text. The procedure is opened through the
        // path resolveTablePath builds from catalog and schema, not through file.
        TableInfo[] returnFile = getObjectsOfTypes(con, file, PROCEDURE_TYPES);
        if (returnFile == null) {
            return;
        }
        for (int i = 0; i < returnFile.length; ++i) {
            String name = returnFile[i].decodeName(fileEncoding);
            if (matchesPattern(name, procName)) {
                try {
                    DbFile dir = resolveTablePath(con, catalog, schema);
                    Object view = AccessTable.openTable(con.getSettings().bufferSize, dir, name, 6, con.getSettings());
                    if (view instanceof ProcedureMeta) {
                        ProcedureMeta vp = (ProcedureMeta) view;
                        Object[] r = new Object[8];
                        r[0] = catalog;
                        r[1] = schema;
                        r[2] = name;
                        r[3] = new Short((short) vp.getParameterCount());
                        r[4] = new Short((short) 0);
                        r[5] = new Short((short) (vp.isFunction() ? 1 : 0));
                        r[6] = vp.sql;
                        // Slot 5 is 1 for a function and 0 otherwise, and slot 7 is 2 for a
                        // function and 1 otherwise.
                        r[7] = new Short((short) (vp.isFunction() ? 2 : 1));
                        result.add(r);
                    }
                } catch (SQLException e) {
                }
            }
        }
    }

    private static final void collectTables(int kind, final ObjectArrayList result, AccessDatabaseMetaData con, final DbFile file, final String catalog,
            final String schema, String tabName, final String columnPattern) throws SQLException {
        AccessConnection c = null;
        try {
            // The file is opened once for the whole scan and handed back in finally. kind goes
            // straight to collectTableColumns: it is 1 when reached from listTablesByPattern and 2
            // from queryTypes.
            c = openJetFile(con, file);
            TableInfo[] returnFile = c.findTables(TABLE_TYPES, con.getCharSet());
            for (int i = 0; i < returnFile.length; ++i) {
                String name = returnFile[i].decodeName(con.getCharSet());
                if (matchesPattern(name, tabName)) {
                    if ("VIEW".equalsIgnoreCase(returnFile[i].getTypeName())) {
                        try {
                            // 跳过带参数或者不是查询的视图
                            DbFile dir = resolveTablePath(con, catalog, schema);
                            Object view = AccessTable.openTable(con.getSettings().bufferSize, dir, name, 6, con.getSettings());
                            // Only a view that opens as a ProcedureMeta can be skipped here. A
                            // view that fails to open, or opens as anything else, still has its
                            // columns collected.
                            if (view instanceof ProcedureMeta) {
                                ProcedureMeta vp = (ProcedureMeta) view;
                                if (!vp.isFunction() || vp.getParameterCount() != 0) {
                                    continue;
                                }
                            }
                        } catch (SQLException e) {
                        }
                    }
                    try {
                        BaseConnection.collectTableColumns(kind, result, con, file, catalog, schema, name, columnPattern);
                    } catch (SQLException e) {
                    }
                }
            }
        } finally {
            closeJetFile(con, c);
        }
    }

    private static final ObjectArrayList listTablesByPattern(AccessDatabaseMetaData con, String catalog, String schema, String tableName,
            String columnPattern, int pageLength, FileOptions fileOptions) throws SQLException {
        // Null or empty table and schema names become %, so an unqualified call covers every table
        // in every database file under the catalog directory.
        if (tableName == null || tableName.length() == 0) {
            tableName = "%";
        }
        DbFile f = con.resolveDirectory(catalog, null);
        ObjectArrayList result = new ObjectArrayList(40);
        if (schema == null || schema.length() == 0) {
            schema = "%";
        }
        ObjectArrayList cata = new ObjectArrayList(10);
        ObjectArrayList schemas = new ObjectArrayList(10);
        // The buffer size and encoding for the directory walk come from fileOptions.
        collectMatchingTables(con, cata, schemas, null, f, schema, fileOptions.bufferSize, fileOptions.encoding);
        for (int i = 0; i < cata.size(); ++i) {
            collectTables(1, result, con, (DbFile) cata.get(i), catalog, (String) schemas.get(i), tableName, columnPattern);
        }
        // View columns are gathered once for the whole catalog with a null schema, after all
        // files.
        con.collectViewColumns(1, result, catalog, null, tableName, columnPattern);
        return result;
    }

    private static final void addTableRows(final ObjectArrayList result, AccessDatabaseMetaData con, final DbFile file, final String catalog,
            final String schema, String tabName, final String[] types, final String fileEncoding) throws SQLException {
        // Only objects whose type is in types are listed. Each match becomes a 10-slot row:
        // catalog, schema, name, type name, slot 4 and five nulls. Slot 4 is REMARKS in the JDBC
        // getTables layout.
        TableInfo[] returnFile = getObjectsOfTypes(con, file, types);
        if (returnFile == null) {
            return;
        }
        for (int i = 0; i < returnFile.length; ++i) {
            String name = returnFile[i].decodeName(fileEncoding);
            if (matchesPattern(name, tabName)) {
                Object[] r = new Object[10];
                r[0] = catalog;
                r[1] = schema;
                r[2] = name;
                r[3] = returnFile[i].getTypeName();
                r[4] = name;
                // Slot 4 becomes the view's SQL text only for a view that opens as a parameterless
                // function. A view that opens as a ProcedureMeta failing that test is left out
                // entirely. A view that fails to open, or opens as something else, keeps its name
                // in slot 4.
                if ("VIEW".equalsIgnoreCase(returnFile[i].getTypeName())) {
                    try {
                        // 视图以其SQL语句代替名字
                        DbFile dir = resolveTablePath(con, catalog, schema);
                        Object view = AccessTable.openTable(con.getSettings().bufferSize, dir, name, 6, con.getSettings());
                        if (view instanceof ProcedureMeta) {
                            ProcedureMeta vp = (ProcedureMeta) view;
                            if (!vp.isFunction() || vp.getParameterCount() != 0) {
                                continue;
                            }
                            r[4] = vp.sql;
                        }
                    } catch (SQLException e) {
                    }
                }
                r[5] = null;
                r[6] = null;
                r[7] = null;
                r[8] = null;
                r[9] = null;
                result.add(r);
            }
        }
    }

    // 递归查找与schema模式匹配的数据库文件，文件与其schema名分别放入两个列表
    private static final void collectMatchingTables(AccessDatabaseMetaData con, ObjectArrayList files, ObjectArrayList schemas, String prefix,
            DbFile dir, String schemaPattern, int pageLength, String fileEncoding) throws SQLException {
        // When dir is itself a file, only that file is listed, with a null schema, and no pattern
        // is checked.
        if (dir.isFile()) {
            files.add(dir);
            schemas.add(null);
            return;
        }
        String[] names = dir.isDirectory() ? listNames(dir) : new String[] { dir.getName() };
        // listNames may return null, in which case nothing under this entry is added.
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; ++i) {
            DbFile child = dir.resolveChild(names[i]);
            if (child.isDirectory()) {
                // Directory names are upper-cased and joined to the parent path with '/'. A file
                // sales.mdb inside a folder archive is reported with schema ARCHIVE/sales.mdb.
                // Every subdirectory is descended into, whatever the pattern.
                String path = child.getName().toUpperCase();
                if (prefix != null) {
                    path = prefix + '/' + path;
                }
                if (matchesPattern(path, schemaPattern)) {
                }
                collectMatchingTables(con, files, schemas, path, child, schemaPattern, pageLength, fileEncoding);
            } else if (child.isFile()) {
                // Extensions are tried in list order. The loop stops at the first one that both
                // ends the lower-cased file name and lets the path match. For extension mdb, a
                // pattern sales becomes sales.mdb and % becomes %.mdb; a pattern already ending in
                // mdb is used as it is.
                for (int j = 0; j < con.extensions.length; ++j) {
                    String ext = con.extensions[j];
                    String pattern = schemaPattern;
                    if (pattern != null && pattern.length() != 0) {
                        if (!pattern.toLowerCase().endsWith(ext)) {
                            pattern = pattern + "." + ext;
                        }
                    } else {
                        pattern = "%." + ext;
                    }
                    if (child.getName().toLowerCase().endsWith(ext)) {
                        String path = child.getName();
                        if (prefix != null) {
                            path = prefix + '/' + path;
                        }
                        if (matchesPattern(path, pattern)) {
                            // files and schemas are appended together so their indexes stay
                            // aligned for the callers' loops.
                            files.add(child);
                            schemas.add(path);
                            break;
                        }
                    }
                }
            }
        }
    }

    private static final ObjectArrayList getTables(AccessDatabaseMetaData meta, String catalog, String schema, String tableName, final String[] types, String fileEncoding)
            throws SQLException {
        if (tableName == null || tableName.length() == 0) {
            tableName = "%";
        }
        ObjectArrayList result = new ObjectArrayList(40);
        // The file scan runs only when types is null or names TABLE or VIEW. A request for SYSTEM
        // TABLE alone therefore returns an empty list.
        if (null == types || ArrayUtil.indexOf(types, "TABLE") >= 0 || ArrayUtil.indexOf(types, "VIEW") >= 0) {
            DbFile f = meta.resolveDirectory(catalog, null);
            if (f.exists()) {
                if (schema == null || schema.length() == 0) {
                    schema = "%";
                }
                ObjectArrayList cata = new ObjectArrayList(10);
                ObjectArrayList schemas = new ObjectArrayList(10);
                collectMatchingTables(meta, cata, schemas, null, f, schema, meta.getBufferSize(), fileEncoding);
                for (int i = 0; i < cata.size(); ++i) {
                    String schemaName = (String) schemas.get(i);
                    addTableRows(result, meta, (DbFile) cata.get(i), catalog, schemaName, tableName, types, fileEncoding);
                }
            }
        }
        // View rows from collectTablesOfType with code 8 are appended after the file rows when
        // types is null or includes VIEW.
        if (null == types || ArrayUtil.indexOf(types, "VIEW") >= 0) {
            meta.collectTablesOfType(8, result, catalog, null, tableName, null, fileEncoding);
        }
        return result;
    }

    @Override
    protected ProcedureMeta getProcedure(String p_catalog, String p_schema, String procName) throws SQLException {
        // Lists procedures in the catalog directory, resolved with no schema, and stops at the
        // first name equal to procName ignoring case. That procedure is opened through the catalog
        // and schema path.
        DbFile f = resolveDirectory(p_catalog, null);
        if (f.exists()) {
            TableInfo[] files = getObjectsOfTypes(this, f, PROCEDURE_TYPES);
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    String name = files[i].decodeName(getCharSet());
                    if (name.equalsIgnoreCase(procName)) {
                        try {
                            DbFile dir = resolveTablePath(this, p_catalog, p_schema);
                            Object view = AccessTable.openTable(getSettings().bufferSize, dir, name, 6, getSettings());
                            // When nothing matches, when the object opens as something other than
                            // a ProcedureMeta, or when opening fails, the superclass lookup
                            // decides the result.
                            return view instanceof ProcedureMeta ? (ProcedureMeta) view : super.getProcedure(p_catalog, p_schema, procName);
                        } catch (SQLException e) {
                        }
                        break;
                    }
                }
            }
        }
        return super.getProcedure(p_catalog, p_schema, procName);
    }

    @Override
    protected ObjectArrayList getProcedureColumns(String catName, String schName, String procName, final String colName) throws SQLException {
        catName = normalizeName(catName);
        schName = normalizeName(schName);
        procName = normalizeName(procName);
        String columnName = normalizeName(colName);
        final int[] _COLUMNS = { 1, 2 };
        // The column pattern is normalized like the other names and handed unchanged to each
        // procedure's describeColumns. projectRows receives slots 1 and 2.
        return projectRows(getProcedureColumnRows(this, catName, schName, procName, columnName, getBufferSize(), getSettings()), _COLUMNS, getCharSet());
    }

    private static final ObjectArrayList getProcedureColumnRows(AccessDatabaseMetaData con, String p_catalog, String p_schema, String p_procName,
            final String p_colName, int pageLength, FileOptions fileOptions) throws SQLException {
        // Same walk as collectColumnRows: null or empty procedure and schema names become %. Each
        // matched file is scanned by collectProcedureColumns with its own schema path.
        if (p_procName == null || p_procName.length() == 0) {
            p_procName = "%";
        }
        DbFile f = con.resolveDirectory(p_catalog, null);
        final ObjectArrayList result = new ObjectArrayList(40);
        if (p_schema == null || p_schema.length() == 0) {
            p_schema = "%";
        }
        ObjectArrayList cata = new ObjectArrayList(10);
        ObjectArrayList schemas = new ObjectArrayList(10);
        collectMatchingTables(con, cata, schemas, null, f, p_schema, fileOptions.bufferSize, fileOptions.encoding);
        for (int i = 0; i < cata.size(); ++i) {
            String schema = (String) schemas.get(i);
            collectProcedureColumns(result, con, (DbFile) cata.get(i), p_catalog, schema, p_procName, p_colName);
        }
        return result;
    }

    private static final void collectProcedureColumns(final ObjectArrayList result, AccessDatabaseMetaData con, final DbFile file, final String catalog,
            final String schema, String procName, final String colName) throws SQLException {
        TableInfo[] returnFile = getObjectsOfTypes(con, file, PROCEDURE_TYPES);
        if (returnFile == null) {
            return;
        }
        for (int i = 0; i < returnFile.length; ++i) {
            final String name = returnFile[i].decodeName(con.getCharSet());
            if (matchesPattern(name, procName)) {
                try {
                    DbFile dir = resolveTablePath(con, catalog, schema);
                    Object view = AccessTable.openTable(con.getSettings().bufferSize, dir, name, 6, con.getSettings());
                    // Each matching procedure appends its own parameter rows through
                    // describeColumns. A procedure that fails to open is skipped without error.
                    if (view instanceof ProcedureMeta) {
                        ((ProcedureMeta) view).describeColumns(con, result, catalog, schema, name, colName);
                    }
                } catch (SQLException e) {
                }
            }
        }
    }

    @Override
    protected ObjectArrayList getTableTypes() throws SQLException {
        // Each row has a single slot, the type name, as in the one-column JDBC getTableTypes
        // result. The names come from AccessPage.objectTypeName.
        ObjectArrayList result = new ObjectArrayList(4);
        result.add(new Object[] { AccessPage.objectTypeName(1) });
        result.add(new Object[] { AccessPage.objectTypeName(3) });
        result.add(new Object[] { AccessPage.objectTypeName(6) });
        result.add(new Object[] { AccessPage.objectTypeName(5) });
        return result;
    }

    @Override
    protected ObjectArrayList getIndexInfo(String catName, String schName, String tabName, boolean unique, boolean approximate) throws SQLException {
        catName = normalizeName(catName);
        schName = normalizeName(schName);
        tabName = normalizeName(tabName);
        AccessConnection c = null;
        try {
            DbFile f = resolveTablePath(this, catName, schName);
            c = openJetFile(this, f);
            // Follows getPrimaryKeys, but with kind 3 and the caller's unique flag. The first
            // three slots are reset to the normalized names before removeMatches runs over slots
            // 3, 6, 5 and 7.
            ObjectArrayList result = BaseConnection.getTableIndexInfo(3, unique, this, f, catName, schName, tabName);
            for (int i = 0; i < result.size(); ++i) {
                Object[] row = (Object[]) result.get(i);
                row[0] = catName;
                row[1] = schName;
                row[2] = tabName;
            }
            result.removeMatches(new int[] { 3, 6, 5, 7 }, getCharSet());
            return result;
        } finally {
            closeJetFile(this, c);
        }
    }

    @Override
    protected ObjectArrayList getAttributes(String catName, String schemaPattern, String typeNamePattern) throws SQLException {
        return new ObjectArrayList(0);
    }

    private static final TableInfo[] getObjectsOfTypes(AccessDatabaseMetaData con, DbFile file, String[] types) throws SQLException {
        AccessConnection c = null;
        try {
            // The file is opened only to list objects and is handed back before returning. Callers
            // that then open an object, such as collectProcedureRows, do so after the file has
            // been handed back.
            c = openJetFile(con, file);
            return c.findTables(types, con.getCharSet());
        } finally {
            closeJetFile(con, c);
        }
    }

    private static final AccessConnection openJetFile(AccessDatabaseMetaData con, DbFile f) throws SQLException {
        return openJetFileOfType(con, f, OPEN_MODE);
    }

    private static final AccessConnection openJetFileOfType(AccessDatabaseMetaData con, DbFile f, int openMode) throws SQLException {
        // The buffer size and settings always come from the connection; the mode is the only thing
        // callers choose.
        return AccessConnection.open(con.getBufferSize(), f, openMode, con.getSettings());
    }

    private static final void closeJetFile(AccessDatabaseMetaData con, AccessConnection c) throws SQLException {
        // A handle left null by a failed open is ignored by setMode, so calling this from finally
        // after such a failure does nothing.
        setMode(c, OPEN_MODE, con.getSettings().delayedCloseMillis);// 表示关闭文件
    }

    /**
     * Closes the table at once when it stays cached idle, so its changed definition is read anew,
     * as dropping a table does.
     */
    private void closeOpenTable(AccessConnection c, QualifiedName p_name) throws SQLException {
        // The table is looked up by name in the file of c. When c is null because opening failed,
        // no lookup happens. Only an AccessTable result is closed.
        Object table = c == null ? null : AccessTable.findOpen(getBufferSize(), c.dbFile, p_name.getTable(), 1, getSettings());
        if (table instanceof AccessTable) {
            ((AccessTable) table).setRange(1, -1);
        }
    }

    /**
     * Closes the tables of the file that stay cached idle, as closeOpenTable closes one.
     */
    private void closeOpenTables(AccessConnection c) throws SQLException {
        // A null handle gives an empty array, so packDatabase can call this in finally even for a
        // file that never opened. Names are decoded with the same settings encoding that
        // findTables receives.
        TableInfo[] tables = c == null ? new TableInfo[0] : c.findTables(null, getSettings().encoding);
        for (int i = 0; i < tables.length; i++) {
            closeOpenTable(c, new QualifiedName(tables[i].decodeName(getSettings().encoding)));
        }
    }

    private static final void setMode(AccessConnection c, int openMode, int p_closeDelay) throws SQLException {
        // The null check lets every caller pass a handle that may never have been assigned.
        if (c != null) {
            c.setRange(openMode, p_closeDelay);
        }
    }

    @Override
    protected DbFile openTableFile(QualifiedName p_name) throws SQLException {
        // 表名是后缀名时，把"名字.后缀"当作数据库文件
        if (p_name.getSchema() != null && ArrayUtil.indexOf(extensions, p_name.getTable()) >= 0) {
            p_name.setSchema(p_name.getSchema() + "." + p_name.getTable());
            p_name.setTable(null);
        }

        DbFile f = resolveDatabaseFileOf(p_name);
        // The resolved file must report isAvailable; otherwise the call fails with an error naming
        // it.
        if (!f.isAvailable()) {
            throw SQLState.SQLException("Database " + f + " doesn't exist.", 212992);
        }
        return f;
    }

    // catalog与schema都为空时使用连接的默认位置
    protected static final DbFile resolveTablePath(AccessDatabaseMetaData con, String catalog, String schema) throws SQLException {
        // Joins catalog and schema into a relative path with no trailing '/'. For example, data
        // and sales give data/sales.
        StringBuffer f = new StringBuffer(64);
        if (catalog != null) {
            f.append(catalog);
            f.append('/');
        }
        if (schema != null) {
            f.append(schema);
            f.append('/');
        }
        if (f.length() > 0) {
            f.setLength(f.length() - 1);// 去除最后的分隔符
        }
        String path = f.toString();

        DbFile dir = con.getSettings().owner;
        // With an empty path, a directory owner is rejected and a file owner is returned as it is.
        // With a non-empty path, a file owner is returned only when the path equals its base name
        // or its full name.
        if (path.length() == 0) {
            if (dir.isDirectory()) {
                throw SQLState.SQLException("Please use \"databasename\".\"tablename\" to assign the operating table", 249856);
            }
        } else if (dir.isFile()) {
            // 若给定文件名，还要验证是否相同
            if (!path.equalsIgnoreCase(dir.getBaseName()) &&
                    !path.equalsIgnoreCase(dir.getName())) {
                throw SQLState.SQLException("Please assign the operating table name directly", 249856);
            }
        }
        else {
            DbFile parent = dir;
            boolean findFirst = true;
            // A path with a dot after its first character is first tried exactly as written. The
            // extension loop runs only when that is not an existing file.
            if (path.indexOf('.') > 0) {
                dir = parent.resolveChild(path, null);
                if (dir.isFile()) {
                    findFirst = false;
                }
            }
            // 循环所有支持的后缀名来确定唯一的表
            if (findFirst) {
                // The first existing file wins: for path sales with both sales.mde and sales.accdb
                // present, sales.mde is returned. When none exists, dir is left at the candidate
                // for the last extension, accdr with the default list.
                for (int i = 0; i < con.extensions.length; ++i) {
                    dir = parent.resolveChild(path, con.extensions[i]);
                    if (dir.isFile()) {
                        break; // 获得选中的文件
                    }
                }
            }
        }
        return dir;
    }

    @Override
    protected AbstractCursor openTableCursor(TransactionContext ctx, DbFile f, QualifiedName name, int openAction, int rsType, boolean forWrite) throws SQLException {
        Object queryTable = AccessTable.openTable(getBufferSize(), f, name.getTable(), openAction, getSettings());
        // An AccessTable opens as an AccessResultSet. Any other result is cast to ProcedureMeta. A
        // stored query with parameters, or one that is not a function, fails with the
        // stored-procedure error.
        if (queryTable instanceof AccessTable) {
            return new AccessResultSet(ctx, (AccessTable) queryTable, name, openAction, getBufferSize(), getSettings(), rsType, forWrite);
        }
        // 无参数的查询当作视图
        ProcedureMeta data = (ProcedureMeta) queryTable;
        if (data.isFunction() && data.getParameterCount() == 0) {
            return ViewCursor.create(this, name, data);
        }
        throw SQLState.SQLException(name.getTable() + " is a stored procedure, not a view", 147456);
    }

    @Override
    protected Database openTableByStatement(SqlStatement stmt, String name, int openAction, int rsType, boolean forWrite) throws SQLException {
        // The statement itself is the data source here, cast to DataTable, and no file is
        // resolved.
        return new AccessResultSet((DataTable) stmt, name, openAction, getBufferSize(), getSettings(), rsType, forWrite);
    }

    private DbFile resolveDatabaseFileOf(QualifiedName p_name) throws SQLException {
        // Builds catalog/schema/ from the qualified name.
        StringBuffer f = new StringBuffer(64);
        if (p_name.getCatalog() != null) {
            f.append(p_name.getCatalog());
            f.append('/');
        }
        if (p_name.getSchema() != null) {
            f.append(p_name.getSchema());
            f.append('/');
        }
        // 注意若缺省Catalog，程序会填入连接的Catalog
        if (getCatalog() != null && DbFile.getPrefixType(f.toString()) == -1) {
            f.insert(0, '/');
            f.insert(0, getCatalog());
        }

        String path = null;
        // The trailing '/' is dropped only when more than one character was built. An empty build
        // leaves path null, which resolveTablePath treats as an empty path. The whole path goes in
        // as the catalog, with a null schema.
        if (f.length() > 1) {
            f.setLength(f.length() - 1);// 去除最后的分隔符
            path = f.toString();
        }
        return resolveTablePath(this, path, null);
    }

    @Override
    protected int createTable(boolean ignoreIfExists, QualifiedName name, ObjectArrayList f, ObjectArrayList[] result) throws SQLException {
        AccessConnection c = null;
        try {
            // The target file is resolved from the name's catalog and schema. It is held open only
            // while AccessConnection.createTable runs, and the count that call returns is passed
            // back unchanged.
            c = openJetFile(this, resolveDatabaseFileOf(name));
            return c.createTable(ignoreIfExists, name, f, result, getSettings());
        } finally {
            closeJetFile(this, c);
        }
    }

    @Override
    protected int setStreamParam(boolean ignoreIfExists, QualifiedName name, InputStream fromFile) throws SQLException {
        // Every call fails; no table is created from a stream.
        throw SQLState.SQLException("Now Wrenfield Driver doesn't support creat table from inputstream.", 40960);
    }

    @Override
    protected int dropTable(boolean ignoreIfNotExists, QualifiedName name) throws SQLException {
        AccessConnection c = null;
        try {
            // The file is held open only around AccessConnection.dropTable and is handed back in
            // finally whether or not the drop succeeds.
            c = openJetFile(this, resolveDatabaseFileOf(name));
            return c.dropTable(ignoreIfNotExists, name, getBufferSize(), getSettings());
        } finally {
            closeJetFile(this, c);
        }
    }

    @Override
    protected int renameTable(QualifiedName name, IntHashtable changeColumns) throws SQLException {
        AccessConnection c = null;
        try {
            c = openJetFile(this, resolveDatabaseFileOf(name));
            // In finally, the idle cached copy of the table is evicted before the file is handed
            // back, so the next open reads the changed definition. This also runs when alterTable
            // throws.
            return c.alterTable(name, changeColumns, getBufferSize(), getSettings());
        } finally {
            closeOpenTable(c, name);
            closeJetFile(this, c);
        }
    }

    private static int resolveJetVersion(ConnectionSettings connectionConfig, int p_defaultJetType) {
        // Maps versionNumber, ignoring case: JET3 gives 0, JET5 gives 2, JET2010 gives 3. A
        // missing or other value keeps the default, which is 1 in createDatabase and the source
        // file's format in packDatabase.
        String versionStr = connectionConfig.properties.getProperty("versionNumber");
        if (versionStr != null) {
            if (versionStr.equalsIgnoreCase("JET3")) {
                p_defaultJetType = 0;
            }
            else if (versionStr.equalsIgnoreCase("JET5")) {
                p_defaultJetType = 2;
            }
            else if (versionStr.equalsIgnoreCase("JET2010")) {
                p_defaultJetType = 3;
            }
        }
        return p_defaultJetType;
    }

    @Override
    protected int createDatabase(boolean ignoreIfExists, String p_name, final InputStream sql) throws SQLException {
        if (DbFile.isArchiveName(p_name)) {
            // ZIP文件
            return super.createDatabase(ignoreIfExists, p_name, sql);
        }
        // Without a versionNumber property, the version is 1. isVersionAtLeast2 then decides
        // whether a bare name gets accdb or mdb.
        int newVerNumber = resolveJetVersion(getSettings(), 1);
        // 没有后缀名时按版本补上
        String recreate = normalizeName(p_name);
        if (!DbFile.hasSuffix(getDefaultCatalogs(), recreate)) {
            recreate = recreate + "." + (AccessPage.isVersionAtLeast2(newVerNumber) ? "accdb" : "mdb");
        }

        if (recreate != null && recreate.length() > 0) {
            // The file must lie under the settings owner as isParentOf judges. A missing or
            // zero-length file is written and 1 returned. An existing file returns 0 with
            // ignoreIfExists and fails otherwise. A name outside the owner falls through to the
            // invalid-name error.
            DbFile f = getSettings().owner.resolveChild(recreate);
            if (getSettings().owner.isParentOf(f)) {
                if (!f.exists() || f.getLength() <= 0) {
                    createDatabaseFile(newVerNumber, f, sql);
                    return 1;
                } else if (ignoreIfExists) {
                    return 0;
                } else {
                    throw SQLState.SQLException("Failed to create database " + recreate + " since it exists.", 249856);
                }
            }
        }
        throw SQLState.SQLException("Failed to create database " + recreate + " since it is an invalid database name.", 249856);
    }

    private void createDatabaseFile(int newVerNumber, DbFile f, InputStream sql) throws SQLException {
        try {
            // The parent directory is created first when missing, and failing to create it aborts.
            DbFile parent = f.getParent();
            if (!parent.exists() && !parent.createDirectory()) {
                throw SQLState.SQLException("Failed to create directory " + parent, 393216);
            }

            if (sql == null) {
                // 使用内置的空库模板
                String rs = "JET4";
                // Template choice: JET3 for version 0, JET5 when isVersionAtLeast2 holds, and JET4
                // otherwise. The template is loaded with getResourceAsStream relative to this
                // class's package.
                if (newVerNumber == 0) {
                    rs = "JET3";
                }
                else if (AccessPage.isVersionAtLeast2(newVerNumber)) {
                    rs = "JET5";
                }
                sql = getClass().getResourceAsStream(rs);
            }

            // writeInitialData prepares the file before the content is written from offset 0. For
            // version 3, one byte at offset 20 is then set to 3.
            FileFactory2.writeInitialData(f, null, getBufferSize(), getSettings());
            BaseStream stream = FileFactory2.open(f, 1, getBufferSize(), getSettings());
            try {
                stream.writeStreamAt(0L, sql);
                if (newVerNumber == 3) {
                    stream.writeByteAt(20L, 3);
                }
            } finally {
                // 关闭文件
                stream.close();
                stream = null;
            }
            // The input stream is closed only after a successful write. When the write throws,
            // only the file stream is closed, in finally.
            sql.close();
        } catch (Exception e) {
            // Any failure, including the directory error above, is reported as this one
            // create-database error.
            throw SQLState.SQLException("Failed to create database " + f.getName() + ".", 249856);
        }
    }

    @Override
    protected int createSchema(boolean ignoreIfExists, String schema) throws SQLException {
        // Truncate and pack both run packDatabase. The flag is handed on to compactInto and picks
        // the word truncate or pack in error messages.
        return packDatabase(ignoreIfExists, schema, true);
    }

    @Override
    protected int dropCatalog(boolean ignoreIfNotExists, String schema) throws SQLException {
        return packDatabase(ignoreIfNotExists, schema, false);
    }

    // 把数据库复制到临时新库，原文件改为.bak备份后用新库替换
    private int packDatabase(boolean ignoreIfNotExists, String name, boolean allowRecreate) throws SQLException {
        String pack = normalizeName(name);
        // A name without a known suffix takes the first extension, from index 1 on, whose file
        // exists under the owner. If none exists, index 0 is used without checking. With the
        // default list, sales with only sales.accdb present becomes sales.accdb, and with no file
        // at all it becomes sales.mdb, which then fails as missing unless ignoreIfNotExists is
        // set.
        if (!DbFile.hasSuffix(getDefaultCatalogs(), pack)) {
            int index = 0;
            for (int i = 1; i < getDefaultCatalogs().length; ++i) {
                DbFile f = getSettings().owner.resolveChild(pack + "." + getDefaultCatalogs()[i]);
                if (getSettings().owner.isParentOf(f) && f.exists()) {
                    index = i;
                    break;
                }
            }
            pack = pack + "." + getDefaultCatalogs()[index];
        }
        if (pack != null && pack.length() > 0) {
            DbFile f = getSettings().owner.resolveChild(pack);
            if (getSettings().owner.isParentOf(f)) {
                if (!f.exists()) {
                    if (ignoreIfNotExists) {
                        return 0;
                    } else {
                        throw SQLState.SQLException("Failed to " + (allowRecreate ? "truncate" : "pack") + " database " + f + " because it doesn't exist.",
                                249856);
                    }
                } else if (!f.isFile()) {
                    throw SQLState.SQLException("Failed to " + (allowRecreate ? "truncate" : "pack") + " database " + f
                            + " because it is a directory, not a file.", 249856);
                }

                AccessConnection src = null, target = null;
                DbFile cf = null;
                try {
                    // The source is opened in mode 1; the new file is opened as its tables open it,
                    // since CREATE TABLE and INSERT fill it through them.
                    src = openJetFileOfType(this, f, 1);
                    // The new file is a sibling derived from f through resolveFile with adb and
                    // tmp. It is created from the template for the version the property or the
                    // source format gives.
                    cf = f.resolveFile("adb", "tmp");
                    int version = resolveJetVersion(getSettings(), src.catalog.format);
                    createDatabaseFile(version, cf, null);
                    target = openJetFile(this, cf);

                    // compactInto receives both catalogs and stores plus allowRecreate, which is
                    // true only when reached from createSchema.
                    src.catalog.compactInto(src.getStore(), target.catalog, target.getStore(), getSettings(), allowRecreate);
                } catch (Exception e) {
                    // The finally below has released both files before this error leaves. f and
                    // its backup are untouched because the copy steps come after this block.
                    throw SQLState.SQLException("Failed to " + (allowRecreate ? "truncate" : "pack") + " database " + pack + ".", 249856);
                } finally {
                    // Both files and their tables are released before any rename, because the files
                    // cannot be replaced while they are open.
                    closeOpenTables(target);
                    setMode(target, OPEN_MODE, -1);
                    closeOpenTables(src);
                    setMode(src, 1, -1);
                }
                // The source as statements before left it open is closed too, so that the next
                // statement opens the packed file and not the backup.
                setMode(openJetFile(this, f), OPEN_MODE, -1);
                // An older backup is deleted first. Then, as the comments on the two copies state,
                // f is saved as the .bak file and the compacted file replaces f.
                DbFile backup = f.resolveSameBase("bak");
                if (backup.exists()) {
                    backup.delete();
                }
                f.copyFrom(backup);// 备份数据库文件
                cf.copyFrom(f);// 更新Access数据库文件
                return 1;
            }
        }
        throw SQLState.SQLException("Failed to " + (allowRecreate ? "truncate" : "pack") + " database " + pack + " since it is an invalid database name.",
                249856);
    }

    @Override
    protected int dropDatabase(boolean ignoreIfNotExists, String name) throws SQLException {
        if (DbFile.isArchiveName(name)) {
            // ZIP文件
            return super.dropDatabase(ignoreIfNotExists, name);
        }
        String drop = normalizeName(name);
        // Resolves the name to a file exactly as packDatabase does, including the unchecked
        // fallback to the first extension.
        if (!DbFile.hasSuffix(getDefaultCatalogs(), drop)) {
            int index = 0;
            for (int i = 1; i < getDefaultCatalogs().length; ++i) {
                DbFile f = getSettings().owner.resolveChild(drop + "." + getDefaultCatalogs()[i]);
                if (getSettings().owner.isParentOf(f) && f.exists()) {
                    index = i;
                    break;
                }
            }
            drop = drop + "." + getDefaultCatalogs()[index];
        }
        if (drop != null && drop.length() > 0) {
            DbFile f = getSettings().owner.resolveChild(drop);
            if (getSettings().owner.isParentOf(f)) {
                if (!f.exists()) {
                    if (ignoreIfNotExists) {
                        return 0;
                    } else {
                        throw SQLState.SQLException("Failed to drop database " + f + " because it doesn't exist.", 249856);
                    }
                } else if (!f.isFile()) {
                    throw SQLState.SQLException("Failed to drop database " + f + " because it is a directory, not a file.", 249856);
                }

                // 先打开再关闭数据库联接，然后删除文件
                AccessConnection c = null;
                try {
                    // If opening fails, c stays null, so setMode in finally does nothing. The
                    // error is thrown before f.delete runs, so the file is not deleted.
                    c = openJetFileOfType(this, f, 1);
                } catch (Exception e) {
                    throw SQLState.SQLException("Failed to drop database " + drop + ".", 249856);
                } finally {
                    setMode(c, 1, -1);
                }
                f.delete();
                return 1;
            }
        }
        throw SQLState.SQLException("Failed to drop database " + drop + " since it is an invalid database name.", 249856);
    }

    @Override
    protected int createIndex(boolean ignoreIfExists, QualifiedName p_name, String pk, boolean unique, IndexDefinition[] indexes) throws SQLException {
        // CREATE UNIQUE INDEX: type 2 makes createIndexes check for repeated keys and writeIndexes
        // mark the index unique.
        for (int i = 0; unique && i < indexes.length; i++) {
            // For example, dataType 0 or 1 becomes 2, while 3 stays 3.
            indexes[i].dataType = Math.max(indexes[i].dataType, 2);
        }
        Database t = null;
        AccessConnection c = null;
        try {
            c = openJetFile(this, resolveDatabaseFileOf(p_name));
            TableInfo f = c.findTable(p_name.getTable(), getSettings().encoding, false);
            if (f == null) {
                throw SQLState.SQLException("Failed to create index in " + p_name.getTable() + " because it doesn't exists.", 212992);
            }
            AccessDatabase table = c.loadTable(f, getSettings());
            if (c.createIndexes(ignoreIfExists, p_name, table, indexes, getSettings()) < 0) {
                return 0;
            }

            t = openUpdatableTable(3, p_name, 1, 0, false);
            if (!(t instanceof AccessResultSet))
            {
                throw SQLState.SQLException("You can't create index for VIEW or LINKED TABLE.", 393216);
            }
            return c.writeIndexes(ignoreIfExists, p_name, table, f, unique, indexes, getSettings());
        } finally {
            // The table is released, its idle cached copy evicted and the file handed back, in
            // that order, whether or not the steps above succeeded.
            ResourceUtil.release(t, -1);
            closeOpenTable(c, p_name);
            closeJetFile(this, c);
        }
    }

    @Override
    protected int dropIndexes(boolean ignoreIfNotExists, QualifiedName p_name, String primaryColumn, ObjectArrayList indexNames) throws SQLException {
        Database t = null;
        AccessConnection c = null;
        try {
            // Unlike createIndex, the table is opened first, so a VIEW or LINKED TABLE is rejected
            // before the file is opened. The file is then resolved from t.
            t = openUpdatableTable(4, p_name, 1, 0, false);
            if (!(t instanceof AccessResultSet)) {
                throw SQLState.SQLException("You can't drop index for VIEW or LINKED TABLE.", 393216);
            }
            c = openJetFile(this, resolveDatabaseFileOf(t));
            return c.dropIndexes(ignoreIfNotExists, p_name, indexNames, getSettings());
        } finally {
            ResourceUtil.release(t, -1);
            closeOpenTable(c, p_name);
            closeJetFile(this, c);
        }
    }

    @Override
    protected int alterTable(QualifiedName p_name, ObjectArrayList indexes) throws SQLException {
        Database t = null;
        AccessConnection c = null;
        try {
            // Follows the order of dropIndexes: open and check the table, resolve and open the
            // file from it, then reindex through the table's result. Action 144 and mode 3 are
            // passed to openUpdatableTable.
            t = openUpdatableTable(144, p_name, 3, 0, false);
            if (!(t instanceof AccessResultSet))
            {
                throw SQLState.SQLException("You can't reindex index for VIEW or LINKED TABLE.", 393216);
            }
            c = openJetFile(this, resolveDatabaseFileOf(t));
            return c.reindex(((AccessResultSet) t).getAccessResult(), t.getTable(), indexes, 3, getBufferSize(), getSettings());
        } finally {
            ResourceUtil.release(t, -1);
            closeOpenTable(c, p_name);
            closeJetFile(this, c);
        }
    }

    @Override
    protected int setOptionFlag(boolean ignoreIfNotExists, QualifiedName name) throws SQLException {
        // Every call fails; no table is truncated.
        throw SQLState.SQLException("Now Wrenfield Driver doesn't support truncate table.", 40960);
    }

    @Override
    protected int packTable(boolean ignoreIfNotExists, QualifiedName name) throws SQLException {
        // Returns 0 without touching the table.
        return 0;
    }
}
