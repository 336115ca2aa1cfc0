/*
 * Exposes a remote metadata object on the client through the standard java.sql.DatabaseMetaData
 * interface. Nearly every method makes one call on the held RemoteMetaData and returns what comes
 * back, so nothing is cached and each query asks the remote side again. A java.rmi.RemoteException
 * from that call is caught and replaced by what SQLState.SQLException builds from the exception's
 * text and the fixed code 655616. The two int driver-version getters return 0 instead, and
 * usesLocalFiles, usesLocalFilePerTable and getConnection answer locally. Most ResultSet-returning
 * methods wrap the remote result in a CachedResultSet before returning it.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.SQLState;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Client-side DatabaseMetaData that forwards each call to the remote metadata object
 * and turns remote failures into SQLExceptions.
 */
public class ClientDatabaseMetaData implements DatabaseMetaData {

    /**
     * The owning connection, kept only so getConnection can return it; no forwarding method reads
     * it. Its type must be usable as a java.sql.Connection, because getConnection returns it as
     * one.
     */
    private RemoteConnection2 connection = null;
    /**
     * Target of every forwarding call. Callers must pass a non-null object, because each
     * forwarding method dereferences this field with no check, so a null would surface as a
     * NullPointerException rather than through the SQLException path.
     */
    private RemoteMetaData remote = null;

    /**
     * Package-private, so only code in this package creates instances. It stores the two
     * references and makes no remote call, so a broken link first shows up on the first forwarded
     * query.
     */
    ClientDatabaseMetaData(RemoteConnection2 con, RemoteMetaData meta) {
        connection = con;
        remote = meta;
    }

    /**
     * Sets the shape used by the forwarding methods below: one call on remote inside try, its
     * value returned directly, and only java.rmi.RemoteException translated. Any other exception
     * the call throws passes through unchanged.
     */
    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        try {
            return remote.allProceduresAreCallable();
        } catch (java.rmi.RemoteException e) {
            // Only e.toString() is passed on, which is the class name followed by the message, so
            // a RemoteException with message "x" yields the text "java.rmi.RemoteException: x".
            // The exception object itself is not handed over, so its stack trace and cause do not
            // travel with it. 655616 is the same second argument in every catch of this class.
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * A remote failure becomes an SQLException rather than a false answer, so a caller cannot
     * mistake a broken link for a negative result.
     */
    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        try {
            return remote.allTablesAreSelectable();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The URL string comes back exactly as the remote returns it, null included; it is not rebuilt
     * from the local connection field.
     */
    @Override
    public String getURL() throws SQLException {
        try {
            return remote.getURL();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Asked of the remote side on every call; the user name is not captured at construction, so it
     * reflects whatever remote reports at call time.
     */
    @Override
    public String getUserName() throws SQLException {
        try {
            return remote.getUserName();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * No local read-only flag is kept, so two calls can give different answers if the remote
     * answer changes in between.
     */
    @Override
    public boolean isReadOnly() throws SQLException {
        try {
            return remote.isReadOnly();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The four null-ordering queries, this one through nullsAreSortedAtEnd, are forwarded
     * separately. Each costs its own remote call, and their answers are not checked against one
     * another here.
     */
    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        try {
            return remote.nullsAreSortedHigh();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Forwarded on its own, with no local relation to the nullsAreSortedHigh answer.
     */
    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        try {
            return remote.nullsAreSortedLow();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Same pattern: the boolean is passed through and failure throws, never defaulting to false.
     */
    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        try {
            return remote.nullsAreSortedAtStart();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Last of the null-ordering group; like the others it depends solely on the remote reply.
     */
    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        try {
            return remote.nullsAreSortedAtEnd();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Product name and product version come from two separate remote calls, so reading both makes
     * two trips to the remote side.
     */
    @Override
    public String getDatabaseProductName() throws SQLException {
        try {
            return remote.getDatabaseProductName();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The version string is returned unparsed; the numeric parts are available separately through
     * getDatabaseMajorVersion and getDatabaseMinorVersion.
     */
    @Override
    public String getDatabaseProductVersion() throws SQLException {
        try {
            return remote.getDatabaseProductVersion();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Driver name is taken from the remote object, not from this client class, so it describes
     * whatever the remote side reports.
     */
    @Override
    public String getDriverName() throws SQLException {
        try {
            return remote.getDriverName();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The driver version string is also remote-reported and passed through unchanged.
     */
    @Override
    public String getDriverVersion() throws SQLException {
        try {
            return remote.getDriverVersion();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The interface declares no SQLException here, so a RemoteException cannot be rethrown as one;
     * it is swallowed and 0 returned. A caller therefore sees 0 both for a failed call and for a
     * remote that reports 0.
     */
    @Override
    public int getDriverMajorVersion() {
        try {
            return remote.getDriverMajorVersion();
        } catch (java.rmi.RemoteException e) {
            return 0;
        }
    }

    /**
     * Same fallback as getDriverMajorVersion: a failure yields 0, so a reading of major 0 and
     * minor 0 can also come from an unreachable remote.
     */
    @Override
    public int getDriverMinorVersion() {
        try {
            return remote.getDriverMinorVersion();
        } catch (java.rmi.RemoteException e) {
            return 0;
        }
    }

    /**
     * Answered locally with false; remote is not consulted, so this call never throws despite its
     * signature.
     */
    @Override
    public boolean usesLocalFiles() throws SQLException {
        return false;
    }

    /**
     * Also a constant false with no remote call, matching usesLocalFiles, so the two never
     * disagree.
     */
    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    /**
     * First of eight identifier-case queries running through storesMixedCaseQuotedIdentifiers.
     * Each is a separate forwarded call, and no combination of their answers is checked here.
     */
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        try {
            return remote.supportsMixedCaseIdentifiers();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The upper-case storage flag is passed straight through; a RemoteException becomes the shared
     * SQLException, never a default value.
     */
    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        try {
            return remote.storesUpperCaseIdentifiers();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Forwarded like storesUpperCaseIdentifiers, with no local consistency check between the two.
     */
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        try {
            return remote.storesLowerCaseIdentifiers();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Mixed-case storage flag, likewise a single forwarded call.
     */
    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        try {
            return remote.storesMixedCaseIdentifiers();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The quoted-identifier variants below are asked separately from the unquoted ones above,
     * since the remote may answer them differently.
     */
    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        try {
            return remote.supportsMixedCaseQuotedIdentifiers();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Passed through unchanged; a failure throws rather than returning false.
     */
    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        try {
            return remote.storesUpperCaseQuotedIdentifiers();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Forwarded on its own call with the same error translation.
     */
    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        try {
            return remote.storesLowerCaseQuotedIdentifiers();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Last of the eight identifier-case queries.
     */
    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        try {
            return remote.storesMixedCaseQuotedIdentifiers();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The quote string is returned as remote gives it, with no local default substituted, so
     * callers building SQL from it use exactly the remote text.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        try {
            return remote.getIdentifierQuoteString();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The keyword list arrives as one String and is passed through without splitting or trimming.
     */
    @Override
    public String getSQLKeywords() throws SQLException {
        try {
            return remote.getSQLKeywords();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * First of four function-list queries ending with getTimeDateFunctions; each is its own remote
     * call returning a String untouched.
     */
    @Override
    public String getNumericFunctions() throws SQLException {
        try {
            return remote.getNumericFunctions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * String function list, forwarded as is.
     */
    @Override
    public String getStringFunctions() throws SQLException {
        try {
            return remote.getStringFunctions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * System function list, forwarded as is.
     */
    @Override
    public String getSystemFunctions() throws SQLException {
        try {
            return remote.getSystemFunctions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Last of the four function lists.
     */
    @Override
    public String getTimeDateFunctions() throws SQLException {
        try {
            return remote.getTimeDateFunctions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Callers use this escape to quote wildcards in the pattern arguments of methods such as
     * getTables below, which forward patterns unchanged, so the escape must come from the same
     * remote that interprets them.
     */
    @Override
    public String getSearchStringEscape() throws SQLException {
        try {
            return remote.getSearchStringEscape();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Extra name characters are returned exactly as reported, with no local filtering.
     */
    @Override
    public String getExtraNameCharacters() throws SQLException {
        try {
            return remote.getExtraNameCharacters();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The add-column and drop-column answers are two separate remote calls.
     */
    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        try {
            return remote.supportsAlterTableWithAddColumn();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Forwarded independently of supportsAlterTableWithAddColumn.
     */
    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        try {
            return remote.supportsAlterTableWithDropColumn();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Boolean passed straight through from remote.
     */
    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        try {
            return remote.supportsColumnAliasing();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The null-concatenation behaviour is the remote's answer; nothing is assumed locally.
     */
    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        try {
            return remote.nullPlusNonNullIsNull();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The no-argument overload, forwarded to the matching remote method; it is not derived from
     * the two-argument version.
     */
    @Override
    public boolean supportsConvert() throws SQLException {
        try {
            return remote.supportsConvert();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Both type codes are forwarded unchanged and unvalidated here, so no range check is made on
     * this side.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        try {
            return remote.supportsConvert(fromType, toType);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Correlation-name support, forwarded as a single call.
     */
    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        try {
            return remote.supportsTableCorrelationNames();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Asked separately from supportsTableCorrelationNames; the two answers are not combined here.
     */
    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        try {
            return remote.supportsDifferentTableCorrelationNames();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * ORDER BY expression support, passed through from remote.
     */
    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        try {
            return remote.supportsExpressionsInOrderBy();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Forwarded with the usual RemoteException translation.
     */
    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        try {
            return remote.supportsOrderByUnrelated();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * First of three GROUP BY queries, each a separate remote call.
     */
    @Override
    public boolean supportsGroupBy() throws SQLException {
        try {
            return remote.supportsGroupBy();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Second GROUP BY query, forwarded the same way.
     */
    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        try {
            return remote.supportsGroupByUnrelated();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Third GROUP BY query.
     */
    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        try {
            return remote.supportsGroupByBeyondSelect();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * LIKE escape support comes from remote; compare getSearchStringEscape, which supplies the
     * escape itself.
     */
    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        try {
            return remote.supportsLikeEscapeClause();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Passed through; a failure throws rather than reporting no support.
     */
    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        try {
            return remote.supportsMultipleResultSets();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Forwarded as a single remote call.
     */
    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        try {
            return remote.supportsMultipleTransactions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Non-nullable column support, passed through.
     */
    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        try {
            return remote.supportsNonNullableColumns();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * First of three grammar-level queries; each is asked separately, so the remote answers are
     * not forced into a hierarchy here.
     */
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        try {
            return remote.supportsMinimumSQLGrammar();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Core grammar level, forwarded on its own.
     */
    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        try {
            return remote.supportsCoreSQLGrammar();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Extended grammar level, forwarded on its own.
     */
    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        try {
            return remote.supportsExtendedSQLGrammar();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * First of three ANSI92 level queries, each a separate remote call.
     */
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        try {
            return remote.supportsANSI92EntryLevelSQL();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Intermediate level, forwarded independently of the entry level.
     */
    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        try {
            return remote.supportsANSI92IntermediateSQL();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Full level, forwarded independently of the other two.
     */
    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        try {
            return remote.supportsANSI92FullSQL();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Passed straight through from remote.
     */
    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        try {
            return remote.supportsIntegrityEnhancementFacility();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * First of three outer-join queries; no local relation between their answers is enforced.
     */
    @Override
    public boolean supportsOuterJoins() throws SQLException {
        try {
            return remote.supportsOuterJoins();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Full outer join support, forwarded.
     */
    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        try {
            return remote.supportsFullOuterJoins();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Limited outer join support, forwarded.
     */
    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        try {
            return remote.supportsLimitedOuterJoins();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The schema term string is returned unchanged from remote.
     */
    @Override
    public String getSchemaTerm() throws SQLException {
        try {
            return remote.getSchemaTerm();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Procedure term, passed through.
     */
    @Override
    public String getProcedureTerm() throws SQLException {
        try {
            return remote.getProcedureTerm();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Catalog term, passed through.
     */
    @Override
    public String getCatalogTerm() throws SQLException {
        try {
            return remote.getCatalogTerm();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Catalog position flag, forwarded; it pairs with getCatalogSeparator for building qualified
     * names.
     */
    @Override
    public boolean isCatalogAtStart() throws SQLException {
        try {
            return remote.isCatalogAtStart();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The separator is used exactly as remote reports it; no default is filled in.
     */
    @Override
    public String getCatalogSeparator() throws SQLException {
        try {
            return remote.getCatalogSeparator();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * First of five schema-usage queries through supportsSchemasInPrivilegeDefinitions, each a
     * separate call.
     */
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        try {
            return remote.supportsSchemasInDataManipulation();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Schemas in procedure calls, forwarded.
     */
    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        try {
            return remote.supportsSchemasInProcedureCalls();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Schemas in table definitions, forwarded.
     */
    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        try {
            return remote.supportsSchemasInTableDefinitions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Schemas in index definitions, forwarded.
     */
    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        try {
            return remote.supportsSchemasInIndexDefinitions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Last of the five schema-usage queries.
     */
    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        try {
            return remote.supportsSchemasInPrivilegeDefinitions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * First of five catalog-usage queries mirroring the schema group above.
     */
    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        try {
            return remote.supportsCatalogsInDataManipulation();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Catalogs in procedure calls, forwarded.
     */
    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        try {
            return remote.supportsCatalogsInProcedureCalls();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Catalogs in table definitions, forwarded.
     */
    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        try {
            return remote.supportsCatalogsInTableDefinitions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Catalogs in index definitions, forwarded.
     */
    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        try {
            return remote.supportsCatalogsInIndexDefinitions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Last of the five catalog-usage queries.
     */
    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        try {
            return remote.supportsCatalogsInPrivilegeDefinitions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Positioned delete support, passed through from remote.
     */
    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        try {
            return remote.supportsPositionedDelete();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Positioned update support, asked separately from delete.
     */
    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        try {
            return remote.supportsPositionedUpdate();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Forwarded with the shared error translation.
     */
    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        try {
            return remote.supportsSelectForUpdate();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Stored procedure support comes from remote; getProcedures below also forwards to it.
     */
    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        try {
            return remote.supportsStoredProcedures();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * First of four subquery-context queries, each its own remote call.
     */
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        try {
            return remote.supportsSubqueriesInComparisons();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Subqueries in EXISTS, forwarded.
     */
    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        try {
            return remote.supportsSubqueriesInExists();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Subqueries in IN, forwarded.
     */
    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        try {
            return remote.supportsSubqueriesInIns();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Subqueries in quantified expressions, forwarded.
     */
    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        try {
            return remote.supportsSubqueriesInQuantifieds();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Correlated subquery support, forwarded separately from the four context queries.
     */
    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        try {
            return remote.supportsCorrelatedSubqueries();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * UNION and UNION ALL are asked in two calls, with no local check tying them together.
     */
    @Override
    public boolean supportsUnion() throws SQLException {
        try {
            return remote.supportsUnion();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * UNION ALL support, forwarded.
     */
    @Override
    public boolean supportsUnionAll() throws SQLException {
        try {
            return remote.supportsUnionAll();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Cursor and statement persistence across commit and rollback are four separate remote
     * questions.
     */
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        try {
            return remote.supportsOpenCursorsAcrossCommit();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Cursors across rollback, forwarded.
     */
    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        try {
            return remote.supportsOpenCursorsAcrossRollback();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Statements across commit, forwarded.
     */
    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        try {
            return remote.supportsOpenStatementsAcrossCommit();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Statements across rollback, forwarded.
     */
    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        try {
            return remote.supportsOpenStatementsAcrossRollback();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * First of the int limit queries; each value reaches the caller exactly as remote returns it,
     * 0 included, with no local interpretation.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        try {
            return remote.getMaxBinaryLiteralLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Char literal limit, passed through.
     */
    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        try {
            return remote.getMaxCharLiteralLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Column name length limit, passed through.
     */
    @Override
    public int getMaxColumnNameLength() throws SQLException {
        try {
            return remote.getMaxColumnNameLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Column count in GROUP BY, passed through.
     */
    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        try {
            return remote.getMaxColumnsInGroupBy();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Column count in an index, passed through.
     */
    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        try {
            return remote.getMaxColumnsInIndex();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Column count in ORDER BY, passed through.
     */
    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        try {
            return remote.getMaxColumnsInOrderBy();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Column count in a select list, passed through.
     */
    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        try {
            return remote.getMaxColumnsInSelect();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Column count in a table, passed through.
     */
    @Override
    public int getMaxColumnsInTable() throws SQLException {
        try {
            return remote.getMaxColumnsInTable();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Connection limit as reported by remote; this client applies no limit of its own.
     */
    @Override
    public int getMaxConnections() throws SQLException {
        try {
            return remote.getMaxConnections();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Cursor name length limit, passed through.
     */
    @Override
    public int getMaxCursorNameLength() throws SQLException {
        try {
            return remote.getMaxCursorNameLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Index length limit, passed through.
     */
    @Override
    public int getMaxIndexLength() throws SQLException {
        try {
            return remote.getMaxIndexLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Schema name length limit, passed through.
     */
    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        try {
            return remote.getMaxSchemaNameLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Procedure name length limit, passed through.
     */
    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        try {
            return remote.getMaxProcedureNameLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Catalog name length limit, passed through.
     */
    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        try {
            return remote.getMaxCatalogNameLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Row size limit; whether it counts large objects is asked separately in
     * doesMaxRowSizeIncludeBlobs.
     */
    @Override
    public int getMaxRowSize() throws SQLException {
        try {
            return remote.getMaxRowSize();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Boolean qualifier for getMaxRowSize, forwarded in its own call.
     */
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        try {
            return remote.doesMaxRowSizeIncludeBlobs();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Statement length limit, passed through.
     */
    @Override
    public int getMaxStatementLength() throws SQLException {
        try {
            return remote.getMaxStatementLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Open statement limit, passed through.
     */
    @Override
    public int getMaxStatements() throws SQLException {
        try {
            return remote.getMaxStatements();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Table name length limit, passed through.
     */
    @Override
    public int getMaxTableNameLength() throws SQLException {
        try {
            return remote.getMaxTableNameLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Tables per select, passed through.
     */
    @Override
    public int getMaxTablesInSelect() throws SQLException {
        try {
            return remote.getMaxTablesInSelect();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Last of the name-length limits.
     */
    @Override
    public int getMaxUserNameLength() throws SQLException {
        try {
            return remote.getMaxUserNameLength();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The default isolation level int is returned as reported, with no mapping to local constants.
     */
    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        try {
            return remote.getDefaultTransactionIsolation();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * General transaction support, forwarded.
     */
    @Override
    public boolean supportsTransactions() throws SQLException {
        try {
            return remote.supportsTransactions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The level argument is forwarded unchecked, so any int, valid or not, reaches the remote
     * side.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        try {
            return remote.supportsTransactionIsolationLevel(level);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * DDL-and-DML transaction support, forwarded.
     */
    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        try {
            return remote.supportsDataDefinitionAndDataManipulationTransactions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * DML-only transaction support, asked separately.
     */
    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        try {
            return remote.supportsDataManipulationTransactionsOnly();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Forwarded as a single remote call.
     */
    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        try {
            return remote.dataDefinitionCausesTransactionCommit();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Passed through with the shared error translation.
     */
    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        try {
            return remote.dataDefinitionIgnoredInTransactions();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * First of the wrapped result methods: the remote result is passed to a new CachedResultSet
     * and that wrapper is returned. A RemoteException happens before the wrapper is built, so none
     * is created on failure; any other exception from the CachedResultSet constructor passes
     * through, since only RemoteException is caught.
     */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        try {
            return new CachedResultSet(remote.getProcedures(catalog, schemaPattern, procedureNamePattern));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * All four arguments, null or pattern strings alike, are forwarded in the same order and
     * wrapped in a CachedResultSet.
     */
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        try {
            return new CachedResultSet(remote.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The types array is handed to the remote call as given, null included; nothing is copied or
     * checked here.
     */
    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String types[]) throws SQLException {
        try {
            return new CachedResultSet(remote.getTables(catalog, schemaPattern, tableNamePattern, types));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The no-argument schema listing is wrapped; compare the two-argument overload further below.
     */
    @Override
    public ResultSet getSchemas() throws SQLException {
        try {
            return new CachedResultSet(remote.getSchemas());
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Catalog listing, wrapped in a CachedResultSet.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        try {
            return new CachedResultSet(remote.getCatalogs());
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Table type listing, wrapped the same way.
     */
    @Override
    public ResultSet getTableTypes() throws SQLException {
        try {
            return new CachedResultSet(remote.getTableTypes());
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Column metadata for the given patterns, forwarded unchanged and wrapped.
     */
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        try {
            return new CachedResultSet(remote.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Column privileges; schema and table are plain names here while the column argument is a
     * pattern, all forwarded as given.
     */
    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        try {
            return new CachedResultSet(remote.getColumnPrivileges(catalog, schema, table, columnNamePattern));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Table privileges, forwarded and wrapped.
     */
    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        try {
            return new CachedResultSet(remote.getTablePrivileges(catalog, schemaPattern, tableNamePattern));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The scope int and nullable flag are forwarded without checking before wrapping.
     */
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        try {
            return new CachedResultSet(remote.getBestRowIdentifier(catalog, schema, table, scope, nullable));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Version columns, forwarded and wrapped.
     */
    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        try {
            return new CachedResultSet(remote.getVersionColumns(catalog, schema, table));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Primary keys, forwarded and wrapped.
     */
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        try {
            return new CachedResultSet(remote.getPrimaryKeys(catalog, schema, table));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Imported keys, forwarded and wrapped.
     */
    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        try {
            return new CachedResultSet(remote.getImportedKeys(catalog, schema, table));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Exported keys, forwarded and wrapped.
     */
    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        try {
            return new CachedResultSet(remote.getExportedKeys(catalog, schema, table));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Six arguments are forwarded in signature order, parent triple first and foreign triple
     * second, so reordering them here would query a different relationship.
     */
    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema,
            String foreignTable) throws SQLException {
        try {
            return new CachedResultSet(remote.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Type info, wrapped in a CachedResultSet.
     */
    @Override
    public ResultSet getTypeInfo() throws SQLException {
        try {
            return new CachedResultSet(remote.getTypeInfo());
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The unique and approximate flags are passed straight through before wrapping.
     */
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        try {
            return new CachedResultSet(remote.getIndexInfo(catalog, schema, table, unique, approximate));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The int type-code array is forwarded as given, null included.
     */
    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        try {
            return new CachedResultSet(remote.getUDTs(catalog, schemaPattern, typeNamePattern, types));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The result-set type argument is forwarded unchecked; this and the visibility queries below
     * each take one such int.
     */
    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        try {
            return remote.deletesAreDetected(type);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Insert detection for the given type, forwarded.
     */
    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        try {
            return remote.insertsAreDetected(type);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Visibility of others' deletes, forwarded.
     */
    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        try {
            return remote.othersDeletesAreVisible(type);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Visibility of others' inserts, forwarded.
     */
    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        try {
            return remote.othersInsertsAreVisible(type);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Visibility of others' updates, forwarded.
     */
    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        try {
            return remote.othersUpdatesAreVisible(type);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Visibility of own deletes, forwarded.
     */
    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        try {
            return remote.ownDeletesAreVisible(type);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Visibility of own inserts, forwarded.
     */
    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        try {
            return remote.ownInsertsAreVisible(type);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Visibility of own updates, forwarded.
     */
    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        try {
            return remote.ownUpdatesAreVisible(type);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Batch update support, passed through.
     */
    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        try {
            return remote.supportsBatchUpdates();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Both type and concurrency ints are forwarded as a pair without local validation.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        try {
            return remote.supportsResultSetConcurrency(type, concurrency);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Result-set type support, forwarded.
     */
    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        try {
            return remote.supportsResultSetType(type);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Update detection for the given type, forwarded.
     */
    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        try {
            return remote.updatesAreDetected(type);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Answered locally from the field set in the constructor, so it never calls remote, cannot
     * fail, and returns the same object on every call.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return this.connection;
    }

    /**
     * Savepoint support, forwarded.
     */
    @Override
    public boolean supportsSavepoints() throws SQLException {
        try {
            return remote.supportsSavepoints();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Named parameter support, forwarded.
     */
    @Override
    public boolean supportsNamedParameters() throws SQLException {
        try {
            return remote.supportsNamedParameters();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Multiple open results support, forwarded.
     */
    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        try {
            return remote.supportsMultipleOpenResults();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Generated keys support, forwarded; generatedKeyAlwaysReturned at the end asks a related
     * question separately.
     */
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        try {
            return remote.supportsGetGeneratedKeys();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Super types, forwarded and wrapped in a CachedResultSet.
     */
    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        try {
            return new CachedResultSet(remote.getSuperTypes(catalog, schemaPattern, typeNamePattern));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Super tables, forwarded and wrapped.
     */
    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        try {
            return new CachedResultSet(remote.getSuperTables(catalog, schemaPattern, tableNamePattern));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Type attributes, forwarded and wrapped.
     */
    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        try {
            return new CachedResultSet(remote.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The holdability int is forwarded unchecked.
     */
    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        try {
            return remote.supportsResultSetHoldability(holdability);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Default holdability as reported by remote.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        try {
            return remote.getResultSetHoldability();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Unlike the driver-version getters, this one declares SQLException, so a failure throws
     * instead of returning 0.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        try {
            return remote.getDatabaseMajorVersion();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Same as getDatabaseMajorVersion: failures throw, never a 0 fallback.
     */
    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        try {
            return remote.getDatabaseMinorVersion();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * JDBC version numbers are the remote's, not this client's.
     */
    @Override
    public int getJDBCMajorVersion() throws SQLException {
        try {
            return remote.getJDBCMajorVersion();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Minor JDBC version, forwarded.
     */
    @Override
    public int getJDBCMinorVersion() throws SQLException {
        try {
            return remote.getJDBCMinorVersion();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The SQLSTATE type int is returned unchanged.
     */
    @Override
    public int getSQLStateType() throws SQLException {
        try {
            return remote.getSQLStateType();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Locator update behaviour, forwarded.
     */
    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        try {
            return remote.locatorsUpdateCopy();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Statement pooling support, forwarded.
     */
    @Override
    public boolean supportsStatementPooling() throws SQLException {
        try {
            return remote.supportsStatementPooling();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The Class is handed to remote, so unwrapping is decided by the remote object rather than by
     * this wrapper. The raw Class parameter means the result is a plain Object the caller must
     * cast.
     */
    @Override
    public Object unwrap(Class iface) throws SQLException {
        try {
            return remote.unwrap(iface);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Answered by remote for the given Class; this class's own type is not checked first.
     */
    @Override
    public boolean isWrapperFor(Class iface) throws SQLException {
        try {
            return remote.isWrapperFor(iface);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The RowIdLifetime value is returned exactly as remote produces it.
     */
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        try {
            return remote.getRowIdLifetime();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Unlike the no-argument getSchemas, this overload returns the remote's ResultSet directly,
     * with no CachedResultSet around it.
     */
    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        try {
            return remote.getSchemas(catalog, schemaPattern);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Call-syntax function support, forwarded.
     */
    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        try {
            return remote.supportsStoredFunctionsUsingCallSyntax();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Forwarded with the shared error translation.
     */
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        try {
            return remote.autoCommitFailureClosesAllResultSets();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Returned directly from remote, not wrapped in a CachedResultSet.
     */
    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        try {
            return remote.getClientInfoProperties();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Also returned directly without a CachedResultSet, like getFunctionColumns below.
     */
    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        try {
            return remote.getFunctions(catalog, schemaPattern, functionNamePattern);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The four arguments are forwarded in order and the remote ResultSet is returned as is.
     */
    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        try {
            return remote.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Wrapped in a CachedResultSet again, like the older listing methods above.
     */
    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        try {
            return new CachedResultSet(remote.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Forwarded like the rest; a RemoteException becomes the shared SQLException.
     */
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        try {
            return remote.generatedKeyAlwaysReturned();
        } catch (java.rmi.RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }
}
