package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.Constants;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.sql.common.SqlIdentifier;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Scrollable and optionally updatable result set backed by table cursors.
 */
public final class UpdatableResultSet extends
		com.valsalia.sql.common.AbstractResultSet {
	/**
	 * Database field numbers of the visible, stored columns, filled lazily by getColumnIndexes();
	 * null until first needed and cleared on close.
	 */
	private transient int[] columnIndexes = null;
	/**
	 * Positions in the full row of the columns listed in columnIndexes; stays null when every
	 * column is stored, which tells projectRow() to pass rows through.
	 */
	private transient int[] columnPositions = null;
	/**
	 * Reused buffer for projected rows, so projectRow() returns the same array each time and
	 * callers must consume it before the next call.
	 */
	private transient Object[] projectedRow = null;

	private transient boolean dirty;
	private transient boolean[] updatedFlags = null;
	private transient Object[] updateValues = null;
	private transient int concurrency = ResultSet.CONCUR_READ_ONLY;
	private transient AbstractCursor[] statements = null;

	protected AbstractCursor[] tables;
	private transient boolean locking;

	private ObjectList rowStore = null;
	private FileOptions context;

	protected boolean detached = false;

	private transient Object lockObject;

	/**
	 * Format version
	 */
	private static final long formatVersion = 2L;

	/**
	 * -1 means the whole result is held in rowStore; a value of 0 or more is the number of rows in
	 * the current fetched block, with rowStore holding only that block.
	 */
	private transient int fetchedCount = -1; // -1 means all rows are held in rowStore.
	private transient int fetchState = STATE_OPEN;
	private static final int STATE_OPEN = 0;
	private static final int STATE_PARTIAL = 1;
	private static final int STATE_COMPLETE = 2;

	/**
	 * Row count once known; -1 while unknown, and fetchBlock() then counts rows through the
	 * cursors.
	 */
	private transient int totalRows = -1;
	/**
	 * Index into rowStore of the viewed row, not the absolute row number (that is rowIndex);
	 * Integer.MIN_VALUE marks the insert row.
	 */
	private transient int cursorRow = -1; // Actual index in rows being viewed
	private transient int savedCursorRow = -1; // Cursor position prior to
												// beginning of INSERT row.
	private transient ResultStateBase fetchPlan = null;

	private void initColumns(Object[] values) {
		this.values = values;
		columns = ResultColumn.fromObjects(values, getCursorName2());
		columnLookup = SqlIdentifier.buildNameIndex(columns);
	}

	/**
	 * Builds the mapping on first call only; hidden columns and columns with a negative field
	 * index (computed values, the row marker, -2 lock flag) are left out, so inserts and updates
	 * send only stored fields.
	 */
	private int[] getColumnIndexes() throws SQLException {
		if (columnIndexes == null) {
			IntList indexList = new IntList(values.length);
			IntList positionList = new IntList(values.length);
			for (int i = 0; i < values.length; i++) {
				if (!columns[i].isUnqualified()
						&& columns[i].getColumnIndex() >= 0) {
					indexList.add(columns[i].getColumnIndex());
					positionList.add(i);
				}
			}
			columnIndexes = indexList.toArray();
			// To avoid synchronize.
			if (columnIndexes.length < values.length) {
				columnPositions = positionList.toArray();
				projectedRow = new Object[columnIndexes.length];
			}
		}
		return columnIndexes;
	}

	/**
	 * Returns the row itself when no projection is needed, otherwise the shared projectedRow
	 * buffer, which the next call overwrites.
	 */
	private Object[] projectRow(Object[] row) {
		// To avoid synchronize.
		if (projectedRow == null)
			return row;
		for (int i = 0; i < columnPositions.length; i++) {
			projectedRow[i] = row[columnPositions[i]];
		}
		return projectedRow;
	}

	/**
	 * Cursors are null after close() or releaseResources(), and every database operation goes
	 * through this check.
	 */
	private AbstractCursor[] getStatements() throws SQLException {
		if (statements == null)
			throw SQLState
					.SQLException(
							"This current ResultSet is also closed when its refered Statement is closed.",
							393216);
		return statements;
	}

	/**
	 * Get Cursor name.
	 * 
	 * @return
	 */
	@Override
	public String getCursorName2() {
		return context.cursorName;
	}

	/**
	 * Creates a new UpdatableResultSet object.
	 * 
	 * @param statement
	 *            Statement for this UpdatableResultSet
	 * @param statements
	 *            List of used statements.
	 */
	protected UpdatableResultSet(AbstractStatement statement,
			AbstractCursor[] statements, AbstractCursor[] tables,
			Object[] returnValue, ObjectList cursorList, boolean locking,
			FileOptions context) throws SQLException {

		this.rowStore = cursorList;
		this.locking = locking;
		this.context = context;

		rowIndex = -1;
		cursorRow = -1;
		savedCursorRow = -1;

		// Columns must exist before nextSequence() and the concurrency check below, which size
		// their arrays from returnValue.
		initColumns(returnValue);

		totalRows = this.rowStore.size();
		// RowSet.
		columnCount = nextSequence();

		this.statement = statement;
		this.statements = statements;
		this.tables = tables;

		if (statement != null) {
			// Clone properties From Statement.
			setFetchDirection(statement.getFetchDirection());
			setType(statement.getResultSetType());

			// Only a result over a single cursor keeps the statement's concurrency; joins and
			// cloned sets are always read-only.
			if (statements != null && statements.length == 1) // For CachedRowSet.
				concurrency = statement.getResultSetConcurrency();
			else
				// Clone RowSet don't support statement object.
				concurrency = ResultSet.CONCUR_READ_ONLY; // For SQL Box like
																	// ResultSet.
		}

		if (getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
			updatedFlags = new boolean[returnValue.length];
			// One slot more than the column count so that projectRow() and the row marker position
			// line up with a full row, whose last element is the row marker.
			updateValues = new Object[returnValue.length + 1]; // Add a element
																// for row
																// message.
		}
		//
		totalRows = -1;

		columnCount = nextSequence(); // Avioding increaseColumnCount() access
										// before initialized.
	}

	/**
	 * Copy to cache row set or local result set depending your result set.
	 * 
	 * @return A cached ResultSet instance for a small read-only result set, otherwise null.
	 * @throws SQLException
	 */
	public com.valsalia.sql.common.ArrayResultSet cacheIfSmall() throws SQLException {
		com.valsalia.sql.common.ArrayResultSet cached = null;
		if (getConcurrency() == ResultSet.CONCUR_READ_ONLY) {
			// Only read-only sets are cached; under 50 rows always, under 200 rows only for
			// ResultRowState plans.
			int rowCountOfBase = fetchBlock(false);
			if (rowCountOfBase < 50 // Much performance
												// of small result set.
					|| (rowCountOfBase < 200 && fetchPlan instanceof ResultRowState)) {
				cached = snapshot();
			}
		}
		return cached;
	}

	/**
	 * Save current result set to a cached row set.
	 * 
	 * @return Cached row set.
	 * @throws SQLException
	 */
	public com.valsalia.sql.common.ArrayResultSet snapshot()
			throws SQLException {
		SqlIdentifier[] fields = getColumns();
		ObjectList newList;
		// Up to 10000 rows are copied into memory; larger sets use SpillableList, which takes the
		// file context.
		if (fetchBlock(false) < 10000) {
			newList = new ObjectArrayList(200);
		} else
			newList = new SpillableList(context);
		// Copying walks the cursor from the start, so the current position is lost and the cursor
		// ends after the last row.
		beforeFirst();
		while (next()) {
			// Stores the row arrays themselves, row marker included, not copies.
			newList.add((Object) rows);
		}
		com.valsalia.sql.common.ArrayResultSet caredRs = new com.valsalia.sql.common.ArrayResultSet(fields, newList,
				context.cursorName);
		caredRs.setStatement(statement);
		if (warnings != null)
			caredRs.setWarnings(warnings);
		return caredRs;
	}

	@Override
	public void close() throws SQLException {
		try {
			if (statements != null) {
				// Locks taken by lockRows() under the private lock object are released before the
				// cursors are given back.
				if (lockObject != null) {
					((Database) statements[0]).releaseLocks(lockObject);
					lockObject = null;
				}

				// A detached set does not own its cursors or table references, so it only drops
				// them without releasing.
				if (!detached) {
					int connId = 0;
					if (statement != null)
						connId = ((AbstractStatement) statement).connection.getSessionId();
					ResourceUtil.releaseCursors(statements, connId);
				}
				statements = null;
			}
			if (tables != null) {
				if (!detached) {
					int connId = 0;
					if (statement != null)
						connId = ((AbstractStatement) statement).connection.getSessionId();
					ResourceUtil.releaseCursors(tables, connId);
				}
				tables = null;
			}

			if (fetchPlan != null) {
				fetchPlan.release();
				fetchPlan = null;
			}

			statement = null;

			columnIndexes = null;
			columns = null;
			columnLookup = null;
		} finally {
			// Runs even when releasing fails, so the set always counts as closed and the row store
			// is emptied.
			closed = true;
			values = null;

			if (rowStore != null) {
				rowStore.clear();
				rowStore = null;
			}
			warnings = null;
		}

	}

	/**
	 * Walks the whole result once, locking every row either as a transaction resource or directly
	 * in the lock table, then rewinds the cursor; any failure closes the set before the exception
	 * leaves.
	 */
	protected void lockRows() throws SQLException {
		if (locking) {
			// A private lock owner is made only when the connection has none, so later locks in
			// insertRow() and updateRow() use the same owner.
			if (lockObject == null
					&& getConnectionLockOwner() == null)
				lockObject = new Object();
			Database database = (Database) statements[0];
			resetCursor();
			Object owner = getLockObject();
			if (owner instanceof TransactionContext) {
				TransactionContext tc = (TransactionContext) owner;
				while (moveRelative(1)) {
					try {
						tc.addResource(new RowLock(
								database.lockTable, tc, getRowBytes()));
					} catch (SQLException e) {
						close();
						throw e;
					}
				}
			} else {
				while (moveRelative(1)) {
					if (!database.lockRecord(
							owner, getRowBytes())) {
						try {
							throw SQLState
									.SQLException("Failed to lock record "
											+ ArrayUtil.toHex(getRowBytes())
											+ " because it has been locked by another process",
											721152);
						} finally {
							// The set is closed even though the exception is being thrown, so no
							// partly locked cursor stays open.
							close();
						}
					}
				}
			}
			resetCursor();
		}
	}

	/**
	 * Get cursor name associated with this UpdatableResultSet. Throws exception
	 * if more than one <code>Statement</code> was used to build this
	 * UpdatableResultSet.
	 * 
	 * @return Cursor name associated with this UpdatableResultSet.
	 * @throws SQLException
	 *             If more than one <code>Statement</code> was used to build
	 *             this UpdatableResultSet.
	 */
	@Override
	public String getCursorName() throws SQLException {
		// Only a single-cursor result has a cursor name; the unique name wins over the plain name
		// when present.
		if (statements != null
				&& statements.length == 1) { // To make sure just only one
												// statement is valid.
			if (statements[0].getUniqueName() == null)
				return statements[0].getName();
			else
				return statements[0].getUniqueName(); // To get cursor name number to
											// make sure unique.
		} else
			throw SQLState
					.SQLException(
							"That CONCUR_READ_ONLY resultSet hasn't cursorName.",
							393216);
	}

	/**
	 * Get cursor name associated with this UpdatableResultSet. Return null if
	 * more than one Statement was used to build this UpdatableResultSet.
	 * 
	 * @return Cursor name associated with this UpdatableResultSet.
	 */
	public String findCursorName() {
		// Same rule as getCursorName(), but returns null instead of throwing.
		if (statements != null
				&& statements.length == 1) { // To make sure just only one
												// statement is valid.
			if (statements[0].getUniqueName() == null)
				return statements[0].getName();
			else
				return statements[0].getUniqueName(); // To get cursor name number to
											// make sure unique.
		} else
			return null;
	}

	/*
	 * ==================== com.valsalia.sql.UpdatableResultSet Operations====================
	 */

	/**
	 * Inserts the insert row into the database. This method can only be
	 * called when the cursor is on the insert row. After completing this
	 * method, the cursor remains on the insert row.
	 * 
	 * @throws SQLException
	 *             Thrown if the result set is not updatable or the cursor is
	 *             not on the insert row.
	 */
	@Override
	public void insertRow() throws SQLException {
		if (getConcurrency() == CONCUR_UPDATABLE) {// To judge updatable on
													// client side.
			if (cursorRow == Integer.MIN_VALUE) { // If on insert row.
				// updateValues is projected to stored columns only; the returned bytes identify
				// the new record.
				byte[] msg = ((Database) statements[0]).insertRecord(
						getColumnIndexes(), projectRow(updateValues), null);
				// A new row is locked with the same owner as rows locked by lockRows().
				if (locking) {
					Object owner = getLockObject();
					if (owner instanceof TransactionContext) { // A transaction
																// is opened.
						((TransactionContext) owner)
								.addResource(new RowLock(
										((Database) statements[0])
												.lockTable,
										((TransactionContext) owner),
										msg));
					} else {
						((Database) statements[0])
								.lockRecord(
										owner, msg);
					}
				}
				// The new row is registered with the fetch plan so later fetches can see it.
				if (fetchPlan != null) {
					ResourceUtil.addInsertedRow(fetchPlan, msg,
							context.blockCount, context.cursorName);
				}
				autoCommit();
			} else {
				throw SQLState
						.SQLException(
								"ResultSet.insertRow() called when not on the insert row.",
								139264);
			}
		} else {
			throw SQLState
					.SQLException("Can't call ResultSet.insertRow() because it is not updatable.",
							139264);
		}
	}

	/*
	 * ==================== com.valsalia.sql.UpdatableResultSet Delete Operations====================
	 */

	/**
	 * Deletes the current row from this result set and the underlying database.
	 * After deleting the row, the cursor is positioned on the row prior to the
	 * deleted row.
	 * 
	 * @throws SQLException
	 *             Thrown if the result set is not updatable or the row was
	 *             modified by another transaction.
	 */
	@Override
	public void deleteRow() throws SQLException {
		if (getConcurrency() == CONCUR_UPDATABLE) {// To judge updatable on
													// client side.
			boolean ok = ((Database) statements[0]).deleteRecord(
					getRowBytes(), true);
			// With keepDeletedRows the row stays in rowStore and its marker is flagged deleted;
			// otherwise it is removed and later rows shift down by one.
			if (context.keepDeletedRows) {
				((RowMarker) rows[rows.length - 1]).flags |= 1;
			} else {
				rowStore.removeAt(cursorRow);
			}
			if (fetchPlan != null) {
				// Removal from the plan uses the absolute rowIndex, while rowStore uses cursorRow
				// inside the current block.
				ResourceUtil.removeRow(fetchPlan, rowIndex);
			}
			clearWarnings();

			// Keeps the block size in step with the removed row.
			if (!context.keepDeletedRows)
				fetchedCount--;

			// Re-reads the row at the current position after the shift; the error for a failed
			// delete comes only after local state is updated.
			moveRelative(0);// To make sure all status are right.
			autoCommit();
			
			if(!ok)
				throw SQLState
				.SQLException(
						"Failed to delete a row because it has modified by other transactions.",
						139264);
		} else {
			throw SQLState
					.SQLException("Can't call ResultSet.deleteRow() because it is not updatable.",
							139264);
		}
	}

	/**
	 * Reloads the current row from the database when it has pending updates,
	 * and discards those updates. No action is taken if there are no pending
	 * updates.
	 * 
	 * @throws SQLException
	 *             Thrown if the table of the row can't be found.
	 */
	@Override
	public void refreshRow() throws SQLException {
		// Prevent from silly call refreshRow before any updates.
		if (dirty) {
			// A null row reference (set without a row marker) skips the reload, and pending
			// updates are still cleared.
			byte[] msg = getRowBytes();
			//
			if (msg != null) {
				try {
					rows = statements[0].readRow(
							true, values, msg,
							context.blockCount, context.cursorName);
				} catch (NullPointerException e) {
					throw SQLState.SQLException("ResultSet.refreshRow() called but can't find table message.",
							139264);
				}
				rowStore.set(cursorRow, rows);// To support local
												// updates.
			}
			// Should clear updatedFlags[];
			clearPendingUpdates();
		}
	}

	/**
	 * Get lock object.
	 * 
	 * @return Lock object.
	 * @throws SQLException
	 */
	private Object getLockObject() throws SQLException {// For only row lock.
		// The private lock object, if one exists, wins over the connection's lock owner.
		return lockObject == null ? getConnectionLockOwner()
				: lockObject;
	}

	/**
	 * Row locks belong to the connection's transaction while autocommit is off; in autocommit
	 * mode the connection has no lock owner.
	 */
	private Object getConnectionLockOwner() {
		TransactionContext session = ((AbstractStatement) statement).connection.session;
		return session.autoCommit ? null : session;
	}

	/*
	 * ==================== com.valsalia.sql.UpdatableResultSet Update Operations====================
	 */

	/**
	 * Updates the underlying database with the new contents of the current row
	 * of this result set. This method cannot be called when the cursor is on
	 * the insert row.
	 * 
	 * @throws SQLException
	 *             Thrown if the result set is not updatable or the row was
	 *             modified by another transaction.
	 */
	@Override
	public void updateRow() throws SQLException {
		// Nothing happens unless updateObject() has marked the row dirty.
		if (dirty) {
			byte[] msg = getRowBytes();
			boolean refresh = false;
			int colIndex_fl = -1;
			try {
				// Pending values are copied into the current row and cleared. A -2 field index
				// marks the lock flag column, handled below; hidden and negative-index columns
				// change the local row only.
				for (int i = 0, isize = updatedFlags.length; i < isize; i++) {
					if (updatedFlags[i]) {
						rows[i] = (updateValues[i]);
						updatedFlags[i] = false;
						updateValues[i] = null;
						if (columns[i].getColumnIndex() == Constants.LOCK_FLAG_INDEX) {
							colIndex_fl = i;
						} else if (!columns[i].isUnqualified()
								// To skip hide fields.
								&& columns[i].getColumnIndex() >= 0) {// Send update info to
															// target DBMS, and
															// just to skip
															// calculating
															// columns.
							refresh = true;
						}
					}
				}
			} catch (NullPointerException e) {
				// updatedFlags is null on a read-only set, which surfaces here as a
				// NullPointerException.
				throw SQLState
						.SQLException("Can't call ResultSet.updateRow() because it is not updatable.",
								139264);
			}
			// Cleared before writing, so a failed write leaves no pending updates, though the row
			// array already holds the new values.
			dirty = false;

			// Save to database.
			if (refresh) {
				// To support transactional resource management.
				byte[] msg1 = ((Database) statements[0]).updateRecord(msg,
						getColumnIndexes(), projectRow(rows), null, null, false);
				// A null result means the record changed under another transaction.
				if (msg1 == null)
					throw SQLState
							.SQLException(
									"Failed to update a row because it has modified by other transactions.",
									139264);

				// The record may move when rewritten; the new bytes are stored in the marker and
				// the fetch plan so later reads find it.
				if (!ArrayUtil.equalBytes(msg, msg1)) {
					((RowMarker) rows[rows.length - 1]).rowBytes = msg1;
					msg = msg1;
					if (fetchPlan != null) {
						ResourceUtil.updateRowBytes(fetchPlan, rowIndex, msg1);
					}
				}
			}

			// Save to table link file.
			if (colIndex_fl >= 0) {
				Database database = (Database) statements[0];
				// A true value in the lock flag column locks the record, a false one unlocks it.
				if (SqlValueConverter.toBoolean(rows[colIndex_fl]))
					database.lockRecord(
							getLockObject(), msg);
				else// To delete.
					database.unlockRecord(getLockObject(), msg);
			}

			// To support local updates, and power genrating un-fetched column
			// values by target DBMS.
			rows = statements[0].readRow(true,
					values, msg, context.blockCount,
					context.cursorName);
			rowStore.set(cursorRow, rows);// For local updates.
			autoCommit();
		}
	}

	/**
	 * In autocommit mode a row change is committed at once, as a statement is upon completion;
	 * without an isolation level it is written at once anyway.
	 */
	private void autoCommit() throws SQLException {
		BaseConnection connection = ((AbstractStatement) statement).connection;
		if (connection.session.isolationLevel != java.sql.Connection.TRANSACTION_NONE
				&& connection.session.autoCommit) {
			connection.commit();
		}
	}

	/**
	 * Cancels any pending updates to the current row. Throws exception if
	 * called when the cursor is on the insert row.
	 * 
	 * @throws SQLException
	 *             Thrown if the cursor is currently on the insert row.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException {
		// Updates on the insert row are dropped by returnToCurrentRow(), not by this call.
		if (cursorRow == Integer.MIN_VALUE) {
			throw SQLState
					.SQLException("ResultSet.cancelRowUpdates() called when on the insert row.",
							139264);
		} else {
			clearPendingUpdates();
		}
	}

	/**
	 * updateValues and updatedFlags are null on a read-only set; the NullPointerException is then
	 * reported as not updatable.
	 */
	private void clearPendingUpdates() throws SQLException {
		if (dirty) {
			dirty = false;
			int i = 0;
			try {
				for (int isize = updatedFlags.length; i < isize; i++) {
					if (updatedFlags[i]) {
						updatedFlags[i] = false;
						updateValues[i] = null;
					}
				}
			} catch (NullPointerException e) {
				throw SQLState
						.SQLException("ResultSet is not updatable.",
								139264);
			}

		}
	}

	/**
	 * Moves the cursor to the insert row, remembering the current cursor
	 * position. Pending updates of the current row are cancelled.
	 * 
	 * @throws SQLException
	 *             Thrown if the result set is not updatable.
	 */
	@Override
	public void moveToInsertRow() throws SQLException {
		if (getConcurrency() != CONCUR_UPDATABLE)// To judge updatable on client
													// side.
			throw SQLState
					.SQLException("Can't use ResultSet.moveToInsertRow() when it is not updatable.",
							139264);
		else if (cursorRow != Integer.MIN_VALUE) {
			clearWarnings();
			cancelRowUpdates();
			// Remembers the current block index so moveToCurrentRow() can come back; pending
			// updates of that row are cancelled first.
			savedCursorRow = cursorRow;
			cursorRow = Integer.MIN_VALUE;
		}
	}

	/**
	 * Moves the cursor to the remembered cursor position, usually the current
	 * row of this result set. If this method not called when the cursor
	 * is on the insert row, throws no exception. Following example
	 * demonstrates how to use moveToCurrentRow() method:
	 * 
	 * <PRE>
	 * 
	 * // To make sure on first row;
	 * 
	 * rs.beforeFirst();
	 * 
	 * rs.next();
	 * 
	 * // To update row content.
	 * 
	 * rs.updateNull(&quot;Name&quot;);
	 * 
	 * // To move to INSERT row and do INSERT operation.
	 * 
	 * rs.moveToInsertRow();
	 * 
	 * rs.updateString(&quot;Name&quot;, &quot;A&quot;);
	 * 
	 * rs.updateInt(&quot;Age&quot;, 30);
	 * 
	 * rs.insertRow();
	 * 
	 * // To move to first row and to see updated &quot;null&quot;;
	 * 
	 * rs.moveToCurrentRow();
	 * 
	 * System.out.println(&quot;New Name is :&quot; + rs.getString(&quot;Name&quot;));
	 * 
	 * </PRE>
	 * 
	 */
	@Override
	public void moveToCurrentRow() throws SQLException {
		if (getConcurrency() == CONCUR_UPDATABLE)
			returnToCurrentRow();
	}

	private void returnToCurrentRow() throws SQLException {
		if (cursorRow == Integer.MIN_VALUE) {
			cursorRow = savedCursorRow;
			// The saved row is reloaded only if it is still within the current block; otherwise
			// there is no current row.
			if (cursorRow >= 0 && cursorRow < getRowCount())
				rows = (Object[]) rowStore.get(cursorRow);
			else
				rows = null;
		}
		// Pending updates are cleared even when the cursor was not on the insert row.
		clearPendingUpdates();
	}

	/**
	 * Returns a boolean value indicating whether the cursor is after the last
	 * row of the UpdatableResultSet.
	 * 
	 * @return True if after last row, false otherwise.
	 * @throws SQLException
	 */
	@Override
	public boolean isAfterLast() throws SQLException {
		// Fully loaded sets compare against the store size alone.
		if (fetchedCount < 0)
			return cursorRow >= rowStore.size();
		// With partial fetching, reaching the end of the block is not after-last while more rows
		// may come, so this check never triggers a fetch.
		return cursorRow >= //
				rowStore.size() // To avoid whole result set will be
								// fetched when insert or edit rows.
				&& fetchState != STATE_OPEN;
	}

	/**
	 * Rewinds the cursors and drops the held block when fetching is partial; a fully loaded set
	 * keeps rowStore and only moves the position to before the first row.
	 */
	private void resetCursor() throws SQLException {
		if (fetchedCount >= 0) {
			if (fetchPlan instanceof PreparedStatementState) {
				PreparedStatementState pse = (PreparedStatementState) fetchPlan;
				pse.columnCount = 0;
				for (int i = 0; i < statements.length; i++) {
					ResourceUtil.rewindCursor(statements[i],
							pse.cache[i][i]);
				}
			} else {
				ResultRowState brs = (ResultRowState) fetchPlan;
				ResourceUtil.rewindCursorData(brs.cursorData);
			}
			rowStore.clear();// For Large result set.

			fetchedCount = 0;
		}
		fetchState = STATE_OPEN;
		cursorRow = -1;
		rowIndex = -1;
		rows = null;// To avoid reversed operation.
	}

	/**
	 * Puts the cursor after the last row. An open partial set either re-walks a known count, jumps
	 * a single unfiltered cursor to its end, or scrolls forward: 10000 rows at a time when
	 * unordered, one row at a time when ordered.
	 */
	private void moveToEnd() throws SQLException {
		if (fetchedCount >= 0) {
			if (fetchPlan instanceof PreparedStatementState) {
				PreparedStatementState pse = (PreparedStatementState) fetchPlan;
				pse.columnCount = 0;
				if (fetchState == STATE_OPEN) {// Scrollaball.
					if (totalRows >= 0) {
						resetCursor();// Small result set.
						moveRelative(totalRows);
					} else {
						if (statements.length == 1
								&& pse.plan.conditions[0][0] == null
								&& (statements[0].directAccess //
								|| context.keepDeletedRows)) {
							int column = 0;//
							statements[column].seekEnd();
						} else {//
							if (pse.plan.orderBy == null) {
								while (moveRelative(10000)) {
									// not end.
								}
							} else {
								while (moveRelative(1)) {
									// not end.
								}
							}
						}
					}
				}
			} else {
				ResultRowState brs = (ResultRowState) fetchPlan;
				ResourceUtil.skipToEnd(brs.cursorData);
			}
			rowStore.clear();
			//
			fetchedCount = 0;
		}
		// To support: while(rs.next()).
		fetchState = STATE_COMPLETE;
		// For a fully loaded set cursorRow becomes rowStore.size(); for a partial set the block is
		// empty, so it becomes 0 and the next move fetches.
		cursorRow = getRowCount();
		rowIndex = fetchBlock(true);
		rows = null;
	}

	/**
	 * Returns a boolean value indicating whether the cursor is pointing to last
	 * row of the UpdatableResultSet.
	 * 
	 * @return True if cursor is pointing to last row, false otherwise.
	 * @throws SQLException
	 */
	@Override
	public boolean isLast() throws SQLException {
		if (cursorRow < 0)
			return false;
		// For a partial set on the block's last row with the fetch still open, one step forward is
		// tried and undone to find out whether another row exists.
		if (fetchedCount < 0) {
			return cursorRow == rowStore.size() - 1;
		}
		if (cursorRow == rowStore.size() - 1) {
			if (fetchState != STATE_OPEN) // For close state that result set is
											// fetched completely.
				return true;

			// To test whether have next row.
			if (fetchedCount <= cursorRow + 1) {
				try {// Hide error from user.
					return !moveRelative(1);
				} finally {
					moveRelative(-1);// move back.
				}
			}
		}

		return false;
	}

	/**
	 * Moves the cursor to the front of this UpdatableResultSet object, just
	 * before the first row. This method has no effect if the result set
	 * contains no rows.
	 * 
	 * @throws SQLException
	 *             Thrown when result set type is TYPE_FORWARD_ONLY.
	 */
	@Override
	public void beforeFirst() throws SQLException {
		// Already before the first row means nothing to do, and no forward-only error is raised.
		if (cursorRow != -1) {
			if (type == ResultSet.TYPE_FORWARD_ONLY) {
				throw SQLState
						.SQLException("Called ResultSet.beforeFirst() but this resultset is TYPE_FORWARD_ONLY.",
								139264);
			}
			clearWarnings();
			returnToCurrentRow();
			resetCursor();
		}

	}

	/**
	 * Moves the cursor to the end of this result set object, just after the
	 * last row.
	 * 
	 * @throws SQLException
	 *             Thrown when result set type is TYPE_FORWARD_ONLY.
	 */
	@Override
	public void afterLast() throws SQLException {
		if (type == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState
					.SQLException("Called ResultSet.afterLast() but this resultset is TYPE_FORWARD_ONLY.",
							139264);
		}
		clearWarnings();
		returnToCurrentRow();

		moveToEnd();

		rows = null; // To avoid reversed operation.

	}

	/**
	 * Moves the cursor to the first row in this result set object.
	 * 
	 * @return True if cursor is on a row, false if there are no rows.
	 * @throws SQLException
	 *             Thrown when result set type is TYPE_FORWARD_ONLY.
	 */
	@Override
	public boolean first() throws SQLException {
		if (type == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState
					.SQLException("Called ResultSet.first(), but this resultset is TYPE_FORWARD_ONLY.",
							139264);
		}

		resetCursor();
		return moveRelative(1);

	}

	/**
	 * Moves the cursor to the last row in this result set object.
	 * 
	 * @return True if cursor is on a row, false if there are no rows.
	 * @throws SQLException
	 *             Thrown when result set type is TYPE_FORWARD_ONLY.
	 */
	@Override
	public boolean last() throws SQLException {
		if (type == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState
					.SQLException("Called ResultSet.last(), but this resultset is TYPE_FORWARD_ONLY.",
							139264);
		}

		moveToEnd();
		// From after-last one step back lands on the last row, or fails on an empty set.
		return moveRelative(-1);

	}

	/**
	 * Moves the cursor to the given row number in this result set object.
	 * <p>
	 * If the row number is positive, the cursor moves to the given row number
	 * with respect to the beginning of the result set. The first row is row 1,
	 * the second is row 2, etc.
	 * <p>
	 * If the given row number is negative, the cursor moves to an absolute row
	 * position with respect to the end of the result set. For example, calling
	 * absolute(-1) positions the cursor on the last row, absolute(-2) indicates
	 * the next-to-last row, etc.
	 * <p>
	 * An attempt to position the cursor beyond the first/last row in the result
	 * set leaves the cursor before/after the first/last row, respectively.
	 * <p>
	 * Note: Calling absolute(1) is the same as calling first(). Calling
	 * absolute(-1) is the same as calling last().
	 * 
	 * @param row
	 *            Row number. If row number is 0, then throws exception.
	 * @return True if cursor is on the result set, false otherwise.
	 * @throws SQLException
	 *             Thrown when result set type is TYPE_FORWARD_ONLY.
	 */
	@Override
	public boolean absolute(final int row) throws SQLException {
		if (type == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState
					.SQLException("Called ResultSet.absolute(int row), but this resultset is TYPE_FORWARD_ONLY.",
							139264);
		}
		if (row == 0)
			throw SQLState
					.SQLException(
							"Row is 0 in ResultSet.absolute(int row).",
							139264);
		clearWarnings();
		returnToCurrentRow();
		// Absolute row index.
		int i = row > 0 ? row - 1 : fetchBlock(true) + row;
		// The upper bound is the plan's row limit for partial sets and the store size for loaded
		// ones; out of range leaves the cursor before first or after last.
		if (i < 0 || i >= (fetchedCount >= 0 ? fetchPlan.maxRows : rowStore
				.size())) {
			if (i < 0)
				resetCursor();
			else
				moveToEnd();
			return false;
		}
		// Rewinds first when the target is nearer the start than the current row, e.g. index 2
		// from rowIndex 10, so the move goes forward from the start.
		if (i < rowIndex && i < rowIndex - i)
			resetCursor();// Small result set.
		// rowIndex is the index of the current row, so the difference is the distance to move.
		return moveRelative(i - rowIndex); // rowIndex is prev.

	}

	/**
	 * Move from current position to next row.
	 * 
	 * @return True if there is another row ahead, false otherwise.
	 * @throws SQLException
	 */
	@Override
	public boolean next() throws SQLException {
		clearWarnings();
		returnToCurrentRow();

		return moveRelative(1);
	}

	/**
	 * Moves the cursor to the previous row in this result set object.
	 * 
	 * @return True if cursor is on a row, false otherwise.
	 * @throws SQLException
	 *             Thrown when result set type is TYPE_FORWARD_ONLY.
	 */
	@Override
	public boolean previous() throws SQLException {
		if (type == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState
					.SQLException("Called ResultSet.previous(), but this resultset is TYPE_FORWARD_ONLY.",
							139264);
		}

		clearWarnings();
		returnToCurrentRow();

		return moveRelative(-1);

	}

	/**
	 * Moves the cursor a relative number of rows, positive or negative.
	 * 
	 * @param row
	 *            Number of rows to move. e.g. rs.relative(1) moves to next row
	 *            and rs.relative(-1) moves to previous row.
	 * @return True if there is a row at the given position, false otherwise.
	 * @throws SQLException
	 *             Thrown when result set type is TYPE_FORWARD_ONLY or the
	 *             cursor is on the insert row.
	 */
	@Override
	public boolean relative(final int row) throws SQLException {
		if (type == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState
					.SQLException("Called ResultSet.relative(int row), but this resultset is TYPE_FORWARD_ONLY.",
							139264);
		} else if (cursorRow == Integer.MIN_VALUE) {
			throw SQLState
					.SQLException("Called ResultSet.relative(int row), but there is no current row.",
							139264);
		}

		clearWarnings();

		returnToCurrentRow();

		return moveRelative(row);

	}

	/*
	 * ==================== com.valsalia.sql.UpdatableResultSet Update Operations ====================
	 */
	@Override
	public void updateObject(int columnIndex, Object object)
			throws SQLException {
		try {
			// JDBC columns start at 1; the original number is restored in the error message.
			columnIndex--;// rows start at index 1
			// A null updatedFlags (read-only set) and a bad index are both turned into SQL
			// exceptions below.
			updatedFlags[columnIndex] = true;
			updateValues[columnIndex] = object;
			dirty = true;
		} catch (NullPointerException e) {
			throw SQLState.SQLException("ResultSet is not updatable.",
					139264);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw SQLState.SQLException(
					"An incorrect columnIndex:" + ++columnIndex + ".",
					217346);
		}
	}

	/*
	 * ==================== com.valsalia.sql.UpdatableResultSet Miscellaneous====================
	 */

	@Override
	public int getConcurrency() {
		return concurrency;
	}

	/**
	 * Returns is row updated.
	 * 
	 * @return true is row is updated, false otherwise
	 */
	@Override
	public boolean rowUpdated() throws SQLException {
		return hasRowFlag((byte) 2);
	}

	/**
	 * Returns is row inserted.
	 * 
	 * @return true is row is inserted, false otherwise
	 */
	@Override
	public boolean rowInserted() throws SQLException {
		return hasRowFlag((byte) 4);
	}

	/**
	 * Returns is row deleted.
	 * 
	 * @return true is row is deleted, false otherwise
	 */
	@Override
	public boolean rowDeleted() throws SQLException {
		return hasRowFlag((byte) 1);
	}

	/**
	 * The row marker, when present, is the last row element; rows without one report no flag.
	 */
	private boolean hasRowFlag(byte flag) {
		// Special hidden value in the last array element.
		try {
			return RowMarker
					.hasFlag((RowMarker) rows[rows.length - 1], flag);
		} catch (ClassCastException e) {// For rows without a row marker.
			return false;
		}
	}

	// ///////////////// Serialization ////////////////////// //
	/**
	 * Write this result set to a serialized stream.
	 * 
	 * @param s
	 *            Object output stream
	 * @throws IOException
	 *             Thrown when the result set can't be written to an ObjectOutputStream.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		try {
			switch (getType()) {
			// The stream holds a copy of the data, so a scroll-sensitive type is written as
			// scroll-insensitive.
			case ResultSet.TYPE_SCROLL_SENSITIVE:
				s.writeInt(ResultSet.TYPE_SCROLL_INSENSITIVE);
				break;
			default:
				s.writeInt(getType());
				break;
			}
			s.writeObject(context.cursorName);//
			s.writeInt(context.blockCount);//
			// Write header.
			s.writeInt(values.length);
			for (int i = 0; i < values.length; i++) {
				s.writeObject(values[i]);
			}
			// Write Data.
			beforeFirst();
			while (next()) {
				s.writeInt(rows.length);
				// Hidden field included
				for (int i = 0; i < rows.length; i++) {
					s.writeObject(rows[i]);
				}
			}
			s.writeInt(-1); // Fill end flag.
		} catch (SQLException e) { // Convert from SQLException into IOException
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Reconstitute this result set out of a serial stream.
	 * 
	 * @param s
	 *            Object input stream
	 * @throws IOException
	 *             Thrown when the result set can't be read from an ObjectInputStream.
	 */
	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		setType(s.readInt());
		// In case of a deep clone of a RowSet.
		setType(ResultSet.TYPE_SCROLL_INSENSITIVE);
		try {
			// Default context for a detached copy; only the cursor name and block count are
			// restored from the stream.
			context = new FileOptions(0, null, null, null);
		} catch (SQLException se) {
		}
		context.cursorName = (String) s.readObject();
		context.blockCount = s.readInt();

		// For fields.
		int colCount = s.readInt();
		Object[] colvalues = new Object[colCount];
		for (int i = 0; i < colCount; i++) {
			colvalues[i] = s.readObject();
		}
		initColumns(colvalues);

		// Row message.
		int len = 0;
		rowStore = new ObjectArrayList(500);
		while ((len = s.readInt()) >= 0) {
			Object[] objs = new Object[len];
			for (int i = 0; i < len; i++) {
				objs[i] = s.readObject();
			}
			rowStore.add((Object) objs);
		}

		// Some undefined.
		concurrency = ResultSet.CONCUR_READ_ONLY;
		fetchDirection = ResultSet.FETCH_FORWARD;
		fetchSize = 0;

		// A deserialized set holds all its rows in memory and is read-only, with no cursors or
		// fetch plan.
		fetchedCount = -1;
		rowIndex = -1;
		cursorRow = -1;
		savedCursorRow = -1;
		totalRows = this.rowStore.size();

	}

	// Support transaction update commands.
	protected void writeBackUpdate(java.sql.SQLWarning msg) throws SQLException {
		if (fetchPlan instanceof PreparedStatementState) {
			ResourceUtil.applyUpdate(null,
					((PreparedStatementState) fetchPlan).plan,
					statements, msg);//
		}
	}

	/**
	 * Rows reachable in rowStore: all of them when fully loaded, otherwise the current block.
	 */
	private int getRowCount() {
		return fetchedCount < 0 ? rowStore.size() : fetchedCount;
	}

	/**
	 * Get the row count of the result set.
	 * @return Result set size.
	 * @throws SQLException
	 */
	@Override
	public int fetchBlock(boolean real) throws SQLException {
		if(fetchedCount<0)
			return rowStore.size();
		// A known total avoids re-counting through the cursors; the counted value is capped at the
		// plan's row limit.
		if(totalRows>=0)
			return totalRows;
		int count = ResourceUtil.countRows(statements, fetchPlan, real);
		if(count>fetchPlan.maxRows)
			count=fetchPlan.maxRows;
		return count;
	}
	
	protected void applyFetchPlan(ResultStateBase fp, boolean doFetch)
			throws SQLException {
		if (fp != null) {
			this.fetchPlan = fp;
			fetchSize = fp.initialFetchSize;
			// The fetch size never exceeds the row limit.
			if(fetchSize>fp.maxRows) // Loosely restrict fetchSize.
				fetchSize=fp.maxRows;
		}
		
		cursorRow = -1;
		savedCursorRow = -1;
		
		// doFetch turns on block-wise fetching through the plan; otherwise rowStore is taken as
		// the full result.
		fetchedCount = doFetch ?0:-1;
	}

	// To reuse monitor RowSet.
	protected void refetchPlan() throws SQLException {
		int connId = 0;

		if (fetchPlan == null)
			return;

		if (fetchPlan instanceof PreparedStatementState) {
			PreparedStatementState pse = (PreparedStatementState) fetchPlan;
			
			if (pse.accessors != null) {
				for (int i = 0; i < pse.accessors.length; i++) {
					pse.accessors[i].reset();
				}
			}
			
			// connId is 0 here, so cursor 0 is the one rebound and rewound below.
			pse.columnCount = connId;
			
			// To set value;
			ResourceUtil.bindParameters(pse.cache, connId, pse.plan, statements,
					48, pse.maxRows, context);
			
			// rowLimit[1] below 100 is a percentage of the counted rows, e.g. 40% of 250 rows
			// gives 100, applied only if it lowers maxRows; otherwise rowLimit[0] is the fixed
			// limit.
			if (fetchPlan.rowLimit != null) {
				// for read.
				if (fetchPlan.rowLimit[1] < 100) {
					int newCount = ResourceUtil.countRows(statements, fetchPlan, true)
							* fetchPlan.rowLimit[1] / 100;
					if (newCount < fetchPlan.maxRows) {
						fetchPlan.maxRows = newCount;
					}
				} else {
					fetchPlan.maxRows = fetchPlan.rowLimit[0];
				}
			}
			
			{
				ResourceUtil.rewindCursor(
						statements[pse.columnCount],
						pse.cache[pse.columnCount][pse.columnCount]);
			}
		} else {
			// Close [sub]Cursor.
			ResultRowState brs = (ResultRowState) fetchPlan;
			if(brs.lobCache!=null){
				if (brs.keyComparator != null)
					brs.keyComparator.reset();

				ResourceUtil.reopenCursor(brs,
						brs.lobCache.sources, statements,
						brs.lobCache.columns, brs.keyComparator,
						brs.maxRows, context);
			}
			//To apply new fetch plan
			if (fetchPlan.rowLimit != null) {
				if (fetchPlan.rowLimit[1] < 100) {
					int newCount = ResourceUtil.countRows(statements, fetchPlan, true)
							* fetchPlan.rowLimit[1] / 100;
					if (newCount < fetchPlan.maxRows) {
						fetchPlan.maxRows = newCount;
					}
				} else {
					fetchPlan.maxRows = fetchPlan.rowLimit[0];
				}
			}
			ResourceUtil.rewindCursorData(brs.cursorData);
		}
	}

	/**
	 * Utility method used to move cursor to different rows based on next/previous rows, absolute and relative positioning.
	 * 
	 * @param howMany Number of rows to move, positive values move forward, negative values backwards.
	 * @return Is there a row at given position.
	 * @throws SQLException
	 */
	private synchronized boolean moveRelative(final int howMany) throws SQLException {
		checkOpen();
		rowIndex += howMany;
		cursorRow += howMany;
		// For local result set.
		if (fetchedCount < 0) {
			// Running off either end of a loaded set leaves the cursor before first or after last
			// and returns false.
			if (rowIndex < 0 || rowIndex >= rowStore.size()) {
				if (rowIndex < 0)
					resetCursor();
				else
					moveToEnd();
				return false;
			}
		} else {
			// Compute distance
			if (rowIndex < 0) {// Have to reset ResultSet
				resetCursor();
				return false;
			}
			if (cursorRow < 0 || cursorRow >= getRowCount()) { // Fetch
																// successive
																// rows

				int xx;
				// xx is how far the underlying cursor must skip from where the last block ended;
				// after a completed fetch a backward move needs one extra step back.
				if (cursorRow < 0) {
					if (fetchState == STATE_COMPLETE) {
						xx = cursorRow - fetchedCount - 1;
					} else {
						xx = cursorRow - fetchedCount;
					}
				} else {
					xx = cursorRow - fetchedCount;
				}

				final int prevRows = fetchedCount;
				// The old block is dropped before fetching, so rows array entries from it must not
				// be used after this.
				rowStore.clear();
				fetchedCount = 0;

				int size = getFetchSize();
				// The block never reaches past the row limit; for a jump further than one block,
				// or a backward one past a block, only a single row is fetched.
				if (size > fetchPlan.maxRows - rowIndex)
					size = fetchPlan.maxRows - rowIndex;
				// For variety speeds.
				if (xx > size || xx + size < 0)
					size = 1;
				if (fetchPlan instanceof PreparedStatementState) {
					PreparedStatementState pse = ((PreparedStatementState) fetchPlan);
					// Static rowset's sample data is cached in pse object.
					if (xx != 0) {
						// A single unfiltered cursor with direct access can skip records directly;
						// anything else goes through the join skip.
						if (statements.length == 1 && //
								pse.plan.conditions[0][0] == null && //
								(statements[0].directAccess
										|| context.keepDeletedRows)) {
							int column = 0; // Use the cursor of the only
											// statement.
							ResourceUtil.skipRows(
									statements[column], pse.cache[column][column], xx);
						} else {// For JOIN Only.
							ResourceUtil.skipJoinRows(xx,
									statements, values, pse,
									pse.maxRows, context);
						}
					}
					ResourceUtil.fetchRows(statements, values,
							rowStore, pse, size,
							(pse.accessors != null && pse.parentPlan == null && rowIndex == 0), context);// Bring
																			// first
																			// lock
																			// rows.
				} else {
					ResultRowState brs = ((ResultRowState) fetchPlan);
					// Bring source reader to roll-back records.
					if (xx != 0) {

						ResourceUtil.skipCursorRows(xx,
								statements, brs.baseCursors, brs.cursorData,
								brs.parentPlan, context);
					}
					// Fetch successive rows
					ResourceUtil.fetchRows(statements, values, rowStore,
							brs, size,
							(brs.keyComparator != null
									&& brs.parentPlan == null && rowIndex == 0), context);// Bring
																			// first
																			// lock
																			// rows.
				}

				fetchedCount = rowStore.size();

				// A short block means the end was reached, and the total becomes known: for a
				// single step rowIndex plus rows fetched, otherwise a fresh count.
				if (fetchedCount < size) {
					if (fetchState == STATE_COMPLETE && prevRows == 0
							&& howMany > 0) {
						rowIndex -= howMany;
					}
					totalRows = howMany <= 1 ? rowIndex + fetchedCount
							: fetchBlock(true); // Reach_End_of_File
					fetchState = STATE_COMPLETE;
				} else {
					// A zero size means the row limit is reached, so the total equals rowIndex.
					if (size == 0) {
						fetchState = STATE_PARTIAL;
						totalRows = rowIndex;
					} else {
						fetchState = STATE_OPEN;
					}
				}

				if (fetchedCount < 1) {
					// With no row found, a backward move ends before first and a forward move ends
					// after last.
					if (howMany < 0) {
						cursorRow = -1;
						rowIndex = -1;
					} else {
						cursorRow = 0;
						rowIndex = totalRows;
					}
					rows = null;
					return false;
				} else {
					// Updates buffered by a single table cursor during the fetch are applied to
					// the plan and then cleared.
					if (statements.length == 1
							&& statements[0] instanceof Database) {
						RowBuffer bu = ((Database) statements[0])
								.getRowBuffer();
						if (bu.getWarnings() != null) {
							writeBackUpdate(bu.getWarnings());
							bu.clearWarnings();
						}
					}
					//
					cursorRow = 0;
				}
			}
		}

		rows = (Object[]) rowStore.get(cursorRow);

		return true;

	}

	/**
	 * Returns the row message of the current row.
	 * 
	 * @return The current row msg, or null if the row has no row marker.
	 * @throws SQLException
	 *             If cursor points to the insert row or to no data row.
	 */
	private byte[] getRowBytes() throws SQLException {
		// The last row element is the row marker; no current row gives a NullPointerException,
		// reported by where the cursor is, and a row without a marker returns null.
		try {
			return ((RowMarker) rows[rows.length - 1]).rowBytes;
		} catch (NullPointerException e) {
			if (cursorRow == Integer.MIN_VALUE)
				throw SQLState
						.SQLException("ResultSet.refreshRow(), ResultSet.deleteRow(), and ResultSet.updateRow() can't be called when on the insert row.",
								139264);
			else {
				throw SQLState.SQLException(
						"Please move the cursor to a data row first.",
						139264);
			}
		} catch (ClassCastException e) {// For RowSet not contain link file.
			return null;
		}
	}

	/**
	 * Applies the changed column values to the current row and updates it.
	 * 
	 * @param columnsChanged
	 *            Flags of the changed columns
	 * @param valuesChanged
	 *            New column values
	 * @throws SQLException
	 */
	@Override
	public void loadRow(boolean[] columnsChanged, Object[] valuesChanged)
			throws SQLException {
		// Only flagged columns are updated; a null valuesChanged still runs updateRow(), which
		// does nothing without pending updates.
		if (valuesChanged != null) {// Updated if it have values.
			for (int i = 0; i < columnsChanged.length; i++) {
				if (columnsChanged[i])
					updateObject(i + 1, valuesChanged[i]);
			}
		}

		updateRow();
	}

	@Override
	public void setValues(Object[] valuesAdded) throws SQLException {
		// Every given value is set on the insert row by position starting at column 1, then
		// inserted; the cursor stays on the insert row.
		moveToInsertRow();
		if (valuesAdded != null) {// Updated if it have values.
			for (int i = 0; i < valuesAdded.length; i++) {
				updateObject(i + 1, valuesAdded[i]);
			}
		}

		insertRow();
	}

	/**
	 * Drops cursors and plan without closing them and turns the set into a fully loaded one over
	 * rowStore.
	 */
	protected void releaseResources() {
		statements = null;
		tables = null;
		fetchPlan = null;
		fetchedCount = -1;
	}
}
