package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A view: a saved query without parameters, read like a table. The query runs on the connection
 * that opens the view; its columns are known from the start and its rows are read on first use.
 */
public class ViewCursor extends DerivedSource {

    private BaseConnection connection;

    private Statement statement;

    private ResultSet result;

    public ViewCursor(BaseConnection connection, QualifiedName name, String sql) throws SQLException {
        super(sql, connection.getSettings());
        this.connection = connection;
        setTable(name.getTable());
        // Learning the columns needs getResultSet, so the query already runs here. The result set
        // is kept and serves the first read of rows.
        setColumns(ResultColumn.fromMetaData(name, getResultSet().getMetaData(), name.getTable()), false,
                options.encoding);
    }

    /**
     * The view of a saved query.
     */
    public static ViewCursor create(BaseConnection connection, QualifiedName name, ProcedureMeta view)
            throws SQLException {
        return new ViewCursor(connection, name, view.sql);
    }

    /**
     * Runs the query, once until the rows are released again.
     */
    @Override
    protected ResultSet getResultSet() throws SQLException {
        // After releaseRows has cleared result, the next call runs the query again on a new
        // statement.
        if (result == null) {
            statement = connection.createStatement();
            result = statement.executeQuery(sql);
        }
        return result;
    }

    @Override
    protected void releaseRows(int debug) throws SQLException {
        super.releaseRows(debug);
        // The fields are cleared before close. A close that throws still leaves the cursor ready
        // to run the query again.
        Statement st = statement;
        statement = null;
        result = null;
        if (st != null) {
            st.close();
        }
    }
}
