/*
 * Presents column metadata held behind a remote interface as a standard
 * java.sql.ResultSetMetaData. Every method passes its arguments to the wrapped
 * RemoteResultSetMetaData and returns the answer unchanged. The only local work is turning a
 * RemoteException into an SQLException carrying the remote error's text and the code 655616. The
 * adapter keeps no state beyond the remote reference, so each call is a separate round trip.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.SQLState;

import java.rmi.RemoteException;
import java.sql.SQLException;

public class ResultSetMetaDataAdapter implements java.sql.ResultSetMetaData {

    /**
     * The remote object that every call goes through; it is set once by the constructor and never
     * replaced.
     */
    private RemoteResultSetMetaData remoteMetaData = null;

    /**
     * Takes the remote metadata as given; it must not be null, because each method dereferences it
     * without a check.
     */
    public ResultSetMetaDataAdapter(RemoteResultSetMetaData metaData) {
        remoteMetaData = metaData;
    }


    /**
     * Each method below repeats one pattern: one remote call, then a RemoteException mapped to an
     * SQLException built from e.toString() with code 655616. Any other exception is not caught and
     * reaches the caller as is.
     */
    public int getColumnCount() throws SQLException {
        try {
            return remoteMetaData.getColumnCount();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Column numbers go to the server unchanged, so JDBC's 1-based numbering applies and any range
     * check happens remotely, not here.
     */
    public boolean isAutoIncrement(int column) throws SQLException {
        try {
            return remoteMetaData.isAutoIncrement(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        try {
            return remoteMetaData.isCaseSensitive(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean isSearchable(int column) throws SQLException {
        try {
            return remoteMetaData.isSearchable(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean isCurrency(int column) throws SQLException {
        try {
            return remoteMetaData.isCurrency(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Returns the server's int as is; it is meant to match the ResultSetMetaData constants
     * columnNoNulls, columnNullable and columnNullableUnknown.
     */
    public int isNullable(int column) throws SQLException {
        try {
            return remoteMetaData.isNullable(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean isSigned(int column) throws SQLException {
        try {
            return remoteMetaData.isSigned(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        try {
            return remoteMetaData.getColumnDisplaySize(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Label and name are separate remote calls, and the server decides whether they differ, for
     * example when the query renames a column with AS.
     */
    public String getColumnLabel(int column) throws SQLException {
        try {
            return remoteMetaData.getColumnLabel(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public String getColumnName(int column) throws SQLException {
        try {
            return remoteMetaData.getColumnName(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public String getSchemaName(int column) throws SQLException {
        try {
            return remoteMetaData.getSchemaName(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getPrecision(int column) throws SQLException {
        try {
            return remoteMetaData.getPrecision(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getScale(int column) throws SQLException {
        try {
            return remoteMetaData.getScale(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public String getTableName(int column) throws SQLException {
        try {
            return remoteMetaData.getTableName(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public String getCatalogName(int column) throws SQLException {
        try {
            return remoteMetaData.getCatalogName(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The type code comes from the server unchanged and is meant to match a java.sql.Types value;
     * nothing is mapped locally.
     */
    public int getColumnType(int column) throws SQLException {
        try {
            return remoteMetaData.getColumnType(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public String getColumnTypeName(int column) throws SQLException {
        try {
            return remoteMetaData.getColumnTypeName(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean isReadOnly(int column) throws SQLException {
        try {
            return remoteMetaData.isReadOnly(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean isWritable(int column) throws SQLException {
        try {
            return remoteMetaData.isWritable(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        try {
            return remoteMetaData.isDefinitelyWritable(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public String getColumnClassName(int column) throws SQLException {
        try {
            return remoteMetaData.getColumnClassName(column);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

	/**
	 * Unlike the statement adapter, wrapping questions go to the remote metadata rather than to
	 * this local object, so the answer comes from the server side and this adapter's own class is
	 * not consulted.
	 */
	public Object unwrap(Class iface) throws SQLException {
		try {
			return remoteMetaData.unwrap(iface);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		try {
			return remoteMetaData.isWrapperFor(iface);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

}
