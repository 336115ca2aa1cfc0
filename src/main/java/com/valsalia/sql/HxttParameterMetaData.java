package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.JdbcTypes;
import com.valsalia.sql.common.SqlIdentifier;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * The parameters of a prepared statement, each described like a column once the statement has
 * worked out what it is compared with or stored into.
 */
public class HxttParameterMetaData implements ParameterMetaData {

    private SqlIdentifier[] columns;

    private int parameterCount;

    /**
     * Indexes are checked against parameterCount, not against columns.length.
     */
    public HxttParameterMetaData(SqlIdentifier[] columns, int parameterCount) {
        this.columns = columns;
        this.parameterCount = parameterCount;
    }

    /**
     * Parameters are numbered from 1: with parameterCount 3, param 1 reads columns[0], and 0 or 4
     * throws.
     */
    private SqlIdentifier getColumn(int param) throws SQLException {
        if (param < 1 || param > parameterCount)
            throw SQLState.SQLException("ParameterIndex is from 1 to " + parameterCount + ", but you have used " + param, 139299);
        return columns[param - 1];
    }

    public int getParameterCount() throws SQLException {
        return parameterCount;
    }

    /**
     * The parameter's name, the name of the column it stands for.
     */
    public String getParameterName(int param) throws SQLException {
        return getColumn(param).getColumnName();
    }

    public int isNullable(int param) throws SQLException {
        return getColumn(param).getNullable();
    }

    public boolean isSigned(int param) throws SQLException {
        // Signedness follows from the SQL type alone, not from the column.
        return JdbcTypes.isSigned(getParameterType(param));
    }

    public int getPrecision(int param) throws SQLException {
        return getColumn(param).getPrecision();
    }

    public int getScale(int param) throws SQLException {
        return getColumn(param).getScale();
    }

    public int getParameterType(int param) throws SQLException {
        return getColumn(param).getDataType();
    }

    public String getParameterTypeName(int param) throws SQLException {
        return getColumn(param).getTypeName();
    }

    public String getParameterClassName(int param) throws SQLException {
        return JdbcTypes.nameOf(getParameterType(param));
    }

    /**
     * Parameters are given to the statement; out values are read back from the same slots.
     */
    public int getParameterMode(int param) throws SQLException {
        // Called only for its index check, so an out-of-range param throws instead of getting a
        // mode.
        getColumn(param);
        return ParameterMetaData.parameterModeIn;
    }

    /**
     * Class.cast throws ClassCastException when this object is not an iface, and that becomes the
     * SQLException.
     */
    public Object unwrap(Class iface) throws SQLException {
        try {
            return iface.cast(this);
        } catch (ClassCastException cce) {
            throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
        }
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return iface != null && iface.isInstance(this);
    }
}
