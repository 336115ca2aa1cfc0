/*
 * Tracks one session's transaction: the undoable operations recorded through addOperation, the
 * statements opened within it, savepoints that mark positions in both lists, and listeners
 * released when a commit or rollback ends. commit prepares and commits the operations in order,
 * undoing earlier ones if one fails. rollback and rollbackTo undo operations in reverse and trim
 * savepoints and statements back to a mark. state shows which phase is running and returns to
 * STATE_IDLE in a finally block, and statements whose use count exceeds one are notified but left
 * open.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.Connection;
import java.sql.SQLException;

public class TransactionContext {
	public static final int STATE_IDLE=0;
	public static final int STATE_CHECKING=1;
	public static final int STATE_COMMITTING=2;
	public static final int STATE_ROLLING_BACK=3;
	public int state;
	protected com.valsalia.sql.common.AbstractSession connection;
	public boolean autoCommit=true;
	public boolean readOnly=false;
	public int isolationLevel=0; // Connection.TRANSACTION_NONE
	public int commitMode=1;
	/**
	 * Statements in the order they were added; savepoints store its size, so a rollback closes
	 * only later ones.
	 */
	private com.valsalia.global.ObjectArrayList activeStatements = new com.valsalia.global.ObjectArrayList();
	protected com.valsalia.global.ObjectArrayList operations = new com.valsalia.global.ObjectArrayList();
	private com.valsalia.global.ObjectArrayList savepoints = new com.valsalia.global.ObjectArrayList();
	/**
	 * Prepared operations and resources that closeListeners releases, newest first.
	 */
	private com.valsalia.global.ObjectArrayList listeners = new com.valsalia.global.ObjectArrayList();
	private com.valsalia.global.ObjectHashTable cache=new com.valsalia.global.ObjectHashTable(50,true);
	public TransactionContext(com.valsalia.sql.common.AbstractSession connection) {
		this.connection=connection;
	}
	@Override
	protected void finalize() {
		closeAll();
	}
	/**
	 * Rolls back and closes every active statement newest first, ignoring close failures, then
	 * empties all lists, releases listeners and clears the table cache.
	 */
	protected void closeAll() {
		if (activeStatements.size()>0) {
			for(int i=activeStatements.size()-1;i>=0;i--) {
				SqlStatement statement=(SqlStatement)activeStatements.removeAt(i);
				statement.onRollback();
				try {
					statement.close(0);
				} catch(final SQLException e) {
				}
			}
		}
		activeStatements.clear();
		operations.clear();
		savepoints.clear();
		closeListeners();
		cache.clear();
	}
	public void addOperation(TransactionOperation so) throws SQLException {
		operations.add(so);
	}
	protected void addStatement(SqlStatement s) {
		synchronized(activeStatements) {
			activeStatements.add(s); // allow duplicate
		}
	}
	/**
	 * Searches with a two-element array of name and file, so a hit depends on how the list's
	 * indexOf compares that array with its statements.
	 */
	protected SqlStatement findStatement(QualifiedName qi,com.valsalia.concurrent.DbFile dbFile) {
		synchronized(activeStatements) {
			int idx=activeStatements.indexOf(new Object[] { qi,dbFile });
			return idx<0?null:(SqlStatement)activeStatements.get(idx);
		}
	}
	/**
	 * Each statement is told of the commit. Ones with a use count above one stay open and listed;
	 * the rest are removed and closed, with close errors ignored.
	 */
	private void releaseStatements() {
		synchronized(activeStatements) {
			for(int i=activeStatements.size()-1;i>=0;i--) {
				final SqlStatement statement=(SqlStatement)activeStatements.get(i);
				statement.onCommit();
				if (statement.getUseCount()>1) continue;
				activeStatements.removeAt(i);
				try {
					statement.close(0);
				} catch(final SQLException e) {
				}
			}
		}
	}
	/**
	 * Works like releaseStatements but signals rollback and only touches positions from position
	 * upward, which is how rollbackTo keeps statements opened before the savepoint.
	 */
	private void releaseStatementsFrom(final int position) {
		synchronized(activeStatements) {
			for(int i=activeStatements.size()-1;i>=position;i--) {
				final SqlStatement statement=(SqlStatement)activeStatements.get(i);
				statement.onRollback();
				if (statement.getUseCount()>1) continue;
				activeStatements.removeAt(i);
				try {
					statement.close(0);
				} catch(final SQLException e) {
				}
			}
		}
	}
	/**
	 * Validates operations in order. The first false result or SQLException releases the listeners
	 * and returns false without checking the rest.
	 */
	protected boolean prepareOperations() {
		this.state=STATE_CHECKING;
		try {
			for(int i=0;i<operations.size();i++) {
				TransactionOperation so=(TransactionOperation)operations.get(i);
				try {
					if (!so.validate()) {
						closeListeners();
						return false;
					}
				} catch(SQLException e) {
					closeListeners();
					return false;
				}
			}
		} finally {
			this.state=STATE_IDLE;
		}
		return true;
	}
	protected void commit() throws SQLException {
		this.state=STATE_COMMITTING;
		try {
			// Only the three listed isolation levels prepare and commit operations. Any other
			// level, including the default 0, skips straight to releasing statements and
			// discarding operations.
			switch (isolationLevel) {
			case Connection.TRANSACTION_READ_COMMITTED:
			case Connection.TRANSACTION_REPEATABLE_READ:
			case Connection.TRANSACTION_SERIALIZABLE:
				prepareStatements();
				for(int i=0; i<operations.size(); ) {
					TransactionOperation so=(TransactionOperation)operations.get(i);
					try {
						so.commit();
						i++;
					}
					catch(SQLException e) {
						// On a failure at operation i, operations 0 to i-1 are undone newest first
						// with undo(true) and removed, while operation i and later stay in the
						// list. Each undo failure is chained ahead of the root cause before the
						// wrapped exception is thrown.
						SQLException root=e;
						for(int y=i-1;y>=0;y--) {
							TransactionOperation to=(TransactionOperation)operations.removeAt(y);
							try {
								to.undo(true);
							} catch (SQLException se) {
								se.setNextException(root);
								root=se;
							}
						}
						SQLException e2=SQLState.SQLException("commit failed:"+root.getMessage(),262144);
						e2.setNextException(root);
						throw e2;
					}
				}
			default:
				break;
			}
			// Reached only after every operation committed, or for isolation levels that commit
			// nothing.
			releaseStatements();
			operations.clear();
			savepoints.clear();
		} finally {
			closeListeners();
			this.state=STATE_IDLE;
		}
	}
	protected SavepointInfo setSavepoint(String name)
			throws SQLException {
		if (name != null)
			savepoints.remove(name);
		// A savepoint records how many operations and statements exist now, so rolling back to it
		// undoes only what was added later. A non-null name is first passed to savepoints.remove
		// so that an entry matching it is dropped.
		SavepointInfo sp = new SavepointInfo(name, operations.size(), activeStatements.size());
		savepoints.add(sp);
		return sp;
	}
	protected void releaseSavepoint(String name)
			throws SQLException {
		if (!savepoints.remove(name))
			throw SQLState.SQLException("savepoint "+name+" not found",
					262144);
	}
	protected void rollback() throws SQLException {
		try {
			// Undoes every operation and closes every unshared statement; listeners are released
			// even if an undo fails.
			rollbackRange(0, operations.size()-1, 0, 0);
		} finally {
			closeListeners();
		}
	}
	protected void rollbackTo(String name) throws SQLException {
		int sp=savepoints.indexOf(name);
		if (sp<0) {
			throw SQLState.SQLException("savepoint "+name+" not found",
					262144);
		}
		SavepointInfo to=(SavepointInfo)savepoints.get(sp);
		// Operations from the savepoint's recorded count onward are undone, and the savepoint
		// itself is removed along with all later ones. Example: with savepoints [A,B,C], rolling
		// back to B leaves [A].
		rollbackRange(to.operationIndex, operations.size()-1, sp, to.statementIndex);
	}
	private void rollbackRange(int start,int end,int ss,int cs) throws SQLException {
		this.state=STATE_ROLLING_BACK;
		try {
			SQLException root=null;
			// Undoes from the newest operation down to start, removing each one. Failures are
			// chained and thrown only after savepoints and statements have been trimmed, so a
			// failed undo still trims both lists.
			for(int i=end; i>=start; i--) {
				TransactionOperation op=(TransactionOperation)operations.removeAt(i);
				try {
					op.undo(false);
				} catch (SQLException se) {
					se.setNextException(root);
					root=se;
				}
			}
			// An ss of 0 covers both a full rollback and a rollback to the first savepoint.
			if (ss==0) savepoints.clear();
			else { // remove all savepoints after the setPoint
				while (savepoints.size()>ss) {
					savepoints.removeAt(savepoints.size()-1);
				}
			}
			releaseStatementsFrom(cs);
			if (root!=null) {
				SQLException se=SQLState.SQLException("rollback failed:"+root.getMessage(),262144);
				se.setNextException(root);
				throw se;
			}
		} finally {
			this.state=STATE_IDLE;
		}
	}
	public void addPreparedStatement(PreparableOperation statement) {
		synchronized(listeners) {
			listeners.add(statement);
		}
	}
	public void addResource(TransactionResource resource) {
		synchronized(listeners) {
			listeners.add(resource);
		}
	}
	private void prepareStatements() throws SQLException {
		try {
			// Operations whose prepare returns true become listeners, so closeListeners later
			// releases them. A prepare failure releases those already added and wraps the error.
			for(int i=0;i<operations.size();i++) {
				TransactionOperation so=(TransactionOperation)operations.get(i);
				if (so instanceof PreparableOperation
						&& ((PreparableOperation)so).prepare(this)) {
					addPreparedStatement((PreparableOperation)so);
				}
			}
		} catch(SQLException e) {
			closeListeners();
			SQLException e2=SQLState.SQLException("prepare failed:"+e.getMessage(),262144);
			e2.setNextException(e);
			throw e2;
		}
	}
	private void closeListeners() {
		synchronized(listeners) {
			// Each listener is removed before its release is called, so the list ends empty even
			// when a release throws.
			for(int i=listeners.size()-1;i>=0;i--) {
				try {
					Object disposer=listeners.removeAt(i);
					if (disposer instanceof PreparableOperation)
						((PreparableOperation)disposer).release(this);
					else if (disposer instanceof TransactionResource)
						((TransactionResource)disposer).release();
				} catch(SQLException e) {
				}
			}
		}
	}
	public void putCache(CachedTable t) throws SQLException {
		cache.put(t.getTableName(),t);
	}
	protected CachedTable getCached(String tableName) {
		return (CachedTable)cache.get(tableName);
	}
}
