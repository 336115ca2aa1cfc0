/*
 * Opens a named resource for the SQL layer: a ProcedureMeta passed as logicalSQL is returned
 * unchanged, and otherwise info must be an Object[] holding the database file and the table name.
 * A connection is opened on the file and the table is looked up by name. Its flags then choose
 * between building a query, opening a table from the file named by schemaName, or wrapping the
 * loaded table in an AccessTable.
 */
package com.valsalia.sql.access;

import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileFactory;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.concurrent.RealFile;
import com.valsalia.sql.ProcedureMeta;

import java.io.File;
import java.sql.SQLException;

/**
 * Opens Access tables and queries.
 */
class ResourceOpener implements FileFactory {

	@Override
	public Object open(
		String logicalName,
		int capacity,
		Object info,
		int limit,
		FileOptions bindings,
		Object logicalSQL)
		throws SQLException {

		if (logicalSQL instanceof ProcedureMeta) {
			return (ProcedureMeta) logicalSQL;

		}

		Object[] subinfo = (Object[]) info;

		DbFile database = (DbFile) subinfo[0];
		String tableName = (String) subinfo[1];
		AccessConnection connection = null;
		connection = AccessConnection.open(capacity, database, 6, bindings);

		try {
			
			TableInfo metaInfo =
				connection.findTable(tableName, bindings.encoding,true);

			switch (metaInfo.flags) {
				case 5 :
					return
						AccessConnection.buildQuery(
						 logicalName,metaInfo, connection, bindings);
				case 6 :
					return
						AccessTable.openTable(
							capacity,
							new RealFile(new File(metaInfo.schemaName), bindings),
							metaInfo.tableName,limit,bindings);
				default :
					
					return
						new AccessTable(
							logicalName,
							connection,
							connection.loadTable(metaInfo,bindings),
							tableName,limit,
							capacity,
							bindings.lockTimeout,
							bindings.delayedCloseMillis,
							bindings.maxCacheSize);
			}
		} finally {

			// Runs on success and on failure once the connection is open, handing the
			// delayed-close setting back to it.
			connection.setRange(6, bindings.delayedCloseMillis);

		}

	}

	protected ResourceOpener() {}

}
