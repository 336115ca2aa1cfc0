package com.valsalia.sql.access;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.CommonResultSet;
import com.valsalia.sql.ResourceUtil;
import com.valsalia.sql.DataTable;
import com.valsalia.sql.TransactionContext;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

public class AccessResultSet extends CommonResultSet {

	protected AccessResultSet(
		TransactionContext t,
		AccessTable result,
		QualifiedName name,
		int limit,
		int rowcount,
		FileOptions bindings,
		int columnOptions,
		boolean updatable)
		throws SQLException {

		// The cursor is opened before the table is bound, so any failure below must close this
		// result set.
		super(
			AccessDatabaseMetaData.newSelectCursor(
				t,
				name.getTable(),
				name,
				limit,
				bindings),
			name.getDisplayName());

		try {
			this.handle.setTable(result);
			initResultSet(
				this,
				result,
				columnOptions,
				limit,
				rowcount,
				bindings,
				updatable);

			// Foreign keys are loaded last, once the handle has its table and the buffers are set
			// up.
			result.loadForeignKeys(handle);

		} catch (SQLException e) {
			// Closing on error releases the cursor opened by the super call before the exception
			// is rethrown.
			ResourceUtil.closeOnError(this, -1);
			throw e;

		}

	}

	/** Builds this result set on an existing handle. */
	protected AccessResultSet(
		DataTable handle,
		String schema,
		int limit,
		int rowcount,
		FileOptions properties,
		int columnOptions,
		boolean updatable)
		throws SQLException {

		super(handle, schema);
		

		try {

			// The table comes from the handle passed in, so that handle must already carry an
			// AccessTable.
			initResultSet(
				this,
				this.getAccessResult(),
				columnOptions,
				limit,
				rowcount,
				properties,
				updatable);
			
		} catch (SQLException e) {

			ResourceUtil.closeOnError(this, -1);
			
			throw e;

		
		}

	}

	/** Returns this result set as an {@link AccessTable}
	 * instance. */
	protected AccessTable getAccessResult()
		throws SQLException {

		// The cast fails if the handle holds a table of some other kind.
		return (AccessTable) handle.getTable();

	}

	/** Returns the row header size of this result set. */
	@Override
	protected int getHeaderSize()
		throws SQLException {

		// Each row header takes a fixed 4 bytes.
		return 4;

	}

	@Override
	protected void fetchRow(
		int rowId,
		ObjectArrayList byColumn,
		ObjectArrayList byRelation,
		int oldRowId,
		boolean updatable)
		throws SQLException {

		getAccessResult().applyIndexUpdates(rowId, byColumn, byRelation, oldRowId);
		
	}

	/** Initializes this result set. */
	private static final void initResultSet(
		AccessResultSet result,
		AccessTable table,
		int bindOption,
		int limit,
		int rowcount,
		FileOptions properties,
		boolean updatable)
		throws SQLException {

		// Defaults and access mode go first because index preparation and the record count may
		// depend on them.
		table.applyDefaults(properties);
		table.setAccessMode(limit);
		table.prepareIndexes(updatable,properties);
		
		// One column for each column of the table, in table order; each column reads its values
		// from this result set.
		result.rowCursors = new RowCursor[table.getColumnCount()];
		for (int i = 0; i < result.rowCursors.length; i++) {
			result.rowCursors[i] = table.createColumn(result, i, result, i, properties.encoding);
		}
		
		result.rowBuffer = table.acquireBuffer(bindOption);
		
	}

	@Override
	protected ObjectArrayList createRowBuffer(
		int boundary,
		boolean updatable,
		String logicalSQL)
		throws SQLException {
			
		AccessDatabase context = getAccessResult().tableDef;
		
		// Without a row cache a one-slot empty list is returned instead of null.
		return
			context.relations == null
				? new ObjectArrayList(1)
				: context.relations.loadRows(
					getTableName(),
					context,
					updatable,
					boundary,
					logicalSQL);
		}

	@Override
	protected Object getDefaultValue(String name)
		throws SQLException {
			
		AccessDatabase table = getAccessResult().tableDef;

		// A negative defaultIndex means no default exists, so null is returned whatever the name.
		return
			table.defaultIndex < 0
				? null
				:SqlValueConverter.toChar(table.defaultValue);
				
		}


	/**
	 * The indexes of the table for DatabaseMetaData, one row per key column: purposes 3 gives the
	 * rows of getIndexInfo (only the unique indexes when unique is set), purposes 4 the rows of
	 * getPrimaryKeys. The catalog, schema and table columns are left for the caller.
	 */
	@Override
	protected ObjectArrayList listIndexInfo(int purposes, boolean unique, String charset)
		throws SQLException {

		AccessDatabase table = getAccessResult().tableDef;
		ObjectArrayList result = new ObjectArrayList();
		if (table.relations == null) {
			return result;
		}
		for (int i = 0; i < table.relations.statements.length; i++) {
			AccessStatement index = table.relations.statements[i];
			if (purposes == 4 ? index.type != 3 : unique && index.type == 1) {
				continue;
			}
			for (int j = 0; j < index.columnIndexes.length; j++) {
				String column = table.fields[index.columnIndexes[j]].getStringWithEncoding(charset);
				if (purposes == 4) {
					result.add(new Object[] { null, null, null, column, new Short((short) (j + 1)),
						index.nameAs(charset) });
				} else {
					result.add(new Object[] { null, null, null, Boolean.valueOf(index.type == 1), null,
						index.nameAs(charset), new Short((short) java.sql.DatabaseMetaData.tableIndexOther),
						new Short((short) (j + 1)), column, index.descending[j] ? "D" : "A",
						SqlValueConverter.boxInt(index.rowIndex), SqlValueConverter.boxInt(0), null });
				}
			}
		}
		return result;
	}

}
