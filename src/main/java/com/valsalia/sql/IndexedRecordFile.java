/*
 * Keeps all indexes of a record file in step with row writes, deletes and updates. Each change
 * first locks the distinct pages of every index in records. For each index it then loads the row
 * into the shared journal, evaluates the index's condition and key expression, and passes the key
 * to the index under that index's monitor. If a write or delete fails partway, the indexes already
 * touched get the opposite operation before the error is rethrown, and the locks are released in a
 * finally block. Static helpers lay out the fixed-size index headers and a directory tree of index
 * names when an index file is created.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.RegionLock;
import com.valsalia.aggregate.Operators;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.EncodingUtils;
import com.valsalia.global.SqlValueConverter;

import java.sql.SQLException;

public class IndexedRecordFile extends IndexFile {

	@Override
	public synchronized void close() throws SQLException {
		keyGroups = null;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i] != null) {
					files[i].close();
					files[i] = null;
				}
			}
			files = null;
			locks = null;
		}
	}

	/**
	 * For each target index that has key groups, rewrites its data from the start of its stream.
	 * If the first group has a name, the whole index file is rebuilt with createIndexFile;
	 * otherwise only the header is rewritten in place, using the group's page offset and node
	 * count.
	 */
	public final void updateEntries(int targets[], int option,
			String encoding) throws SQLException {
		for (int i = 0; i < targets.length; i++) {
			int index = targets[i];
			if (keyGroups[index].length > 0) {
				files[index].seek(0L);
				// A null first entry fails this test, so that index is skipped.
				if (keyGroups[index][0] instanceof IndexBlock) {
					files[index].seek(0L);
					boolean createNewTree = keyGroups[index][0].nameAs(encoding) != null;
					if (createNewTree) {
						createIndexFile(files[index], false, keyGroups[index], encoding);
					}
					else {
						writeIndexHeader(keyGroups[index][0].pageOffset,
							files[index], false, keyGroups[index][0], false,
							keyGroups[index][0].nodeCount, encoding);
					}
				}
			}
		}
	}

	/**
	 * Opens one lock per distinct page; an entry whose page was already locked by an earlier entry
	 * keeps a null slot. Example: if groups A, B and C have A and C on the same page, the result
	 * is [lockA, lockB, null]. If opening any lock fails, the locks already taken are released
	 * before the error is rethrown.
	 */
	private RegionLock[] acquireLocks(ObjectArrayList groups, int wait)
			throws SQLException {
		RegionLock locks[] = new RegionLock[groups.size()];
		for (int i = 0; i < groups.size(); i++) {
			BaseStream whichRef;
			whichRef = ((IndexBlock) groups.get(i)).getPage();
			int j;
			// Pages are compared by identity. j ends equal to i only when no earlier locked entry
			// shares this page.
			for (j = 0; j < i; j++) {
				if (locks[j] == null) {
					continue;
				}
				BaseStream eachRef = ((IndexBlock) groups.get(j)).getPage();
				if (whichRef == eachRef) {
					break;
				}
			}

			if (j != i) {
				continue;
			}

			try {
				locks[i] = ((IndexBlock) groups.get(i)).openCursor(false, wait);
			}
			catch (SQLException e) {
				RegionLock.releaseAll(locks);
				throw e;
			}
		}

		return locks;
	}

	public void deleteRecord(int record, byte[] bytes, int size, int len,
			int virtual, int wait, String enc) throws SQLException {
		// See deleteFromAll for how a partial failure is undone.
		deleteFromAll(record, records, bytes, size, len, virtual, wait, enc);
	}

	private synchronized void deleteFromAll(int record, ObjectArrayList indexes,
			byte[] bytes, int size, int len, int virtual, int wait, String enc)
			throws SQLException {
		// If acquiring the locks throws, no index has been changed yet and nothing is held.
		RegionLock locks[] = acquireLocks(indexes, wait);
		int i = 0;
		SQLException sqlexception;
		try {
			// deleteFromAll removes the record's key from each index in turn. If one index fails,
			// the ones already changed are put back, in reverse of what was done. Any errors from
			// that restoration are chained onto the original exception.
			for (; i < indexes.size(); i++) {
				IndexBlock dx = (IndexBlock) indexes.get(i);
				deleteFromIndex(dx, record, bytes, size, len, virtual, enc);
			}

		}
		catch (SQLException e) {
			sqlexception = e;
			// Only entries 0 to i-1 are restored, because entry i is the one that failed. Each
			// later failure is appended after the previous one, so the chain keeps the order of
			// the failures.
			for (int j = 0; j < i; j++) {
				try {
					IndexBlock dx = (IndexBlock) indexes.get(j);
					insertIntoIndex(dx, record, bytes, size, len, virtual, enc);
				}
				catch (SQLException e2) {
					sqlexception.setNextException(e2);
					sqlexception = e2;
				}
			}

			throw e;
		}
		finally {
			RegionLock.releaseAll(locks);
		}
	}

	public void writeRecord(int record, byte[] bytes, int size, int len,
			int wait, int virtual, String enc) throws SQLException {
		writeAll(records, record, bytes, size, len, wait, virtual, enc);
	}

	/**
	 * Mirrors deleteFromAll: it adds the record's key to each index, and on a failure removes that
	 * key again from the indexes already done before rethrowing the first exception.
	 */
	private synchronized void writeAll(ObjectArrayList indexes, int record,
			byte[] bytes, int size, int len, int wait, int virtual, String enc)
			throws SQLException {
		RegionLock locks[] = acquireLocks(indexes, wait);
		int i = 0;
		SQLException sqlexception;
		try {
			for (; i < indexes.size(); i++) {
				IndexBlock dx = (IndexBlock) indexes.get(i);
				insertIntoIndex(dx, record, bytes, size, len, virtual, enc);
			}

		}
		catch (SQLException e) {
			sqlexception = e;
			for (int j = 0; j < i; j++) {
				try {
					IndexBlock dx = (IndexBlock) indexes.get(j);
					deleteFromIndex(dx, record, bytes, size, len, virtual, enc);
				}
				catch (SQLException e2) {
					sqlexception.setNextException(e2);
					sqlexception = e2;
				}
			}

			throw e;
		}
		finally {
			RegionLock.releaseAll(locks);
		}
	}

	/**
	 * setRowId and both evaluations run under journal's monitor, so callers that also lock journal
	 * cannot swap the row between them. A row that fails the condition returns false without
	 * touching the index. The key is then passed to dx.search and dx's entry is flushed under dx's
	 * monitor. The two monitors are never held together.
	 */
	private boolean insertIntoIndex(IndexBlock dx, int record, byte[] bytes,
			int size, int len, int virtual, String enc) throws SQLException {
		Object pred = dx.ordering;
		Object key;
		synchronized (journal) {
			journal.setRowId(record, bytes, size, len);
			if (pred != null) {
				if (!Operators.evaluateBoolean(pred, virtual, enc)) {
					return false;
				}
			}
			key = Operators.evaluate(dx.compiledExpression, virtual, enc);
		}
		boolean success;
		synchronized (dx) {
			success = dx.search(key, record, enc);
			dx.getEntry().flush();
		}
		return success;
	}

	/**
	 * Builds the key the same way as insertIntoIndex and passes it to dx.exists. A row that fails
	 * the condition returns false, just as insertIntoIndex skips such rows.
	 */
	private boolean deleteFromIndex(IndexBlock dx, int record, byte[] bytes,
			int size, int len, int virtual, String enc) throws SQLException {
		Object pred = dx.ordering;
		Object key;
		synchronized (journal) {
			journal.setRowId(record, bytes, size, len);
			if (pred != null) {
				if (!Operators.evaluateBoolean(pred, virtual, enc)) {
					return false;
				}
			}
			key = Operators.evaluate(dx.compiledExpression, virtual, enc);
		}
		boolean success;
		synchronized (dx) {
			success = dx.exists(key, record, enc);
			dx.getEntry().flush();
		}
		return success;
	}

	public void updateRecord(int record, byte bytes[], int size, int len,
			byte newBytes[], int newSize, int newLen, int wait, int virtual,
			String enc) throws SQLException {
		updateAll(records, record, bytes, size, len, newBytes, newSize, newLen,
				wait, virtual, enc);
	}

	/**
	 * Indexes processed before a failure keep their new keys. The wrapped exception from
	 * updateIndexEntry propagates after the locks are released.
	 */
	public synchronized void updateAll(ObjectArrayList indexes, int record,
			byte bytes[], int size, int len, byte newBytes[], int newSize,
			int newLen, int wait, int virtual, String enc) throws SQLException {
		RegionLock locks[] = acquireLocks(indexes, wait);
		try {
			for (int i = 0; i < indexes.size(); i++) {
				IndexBlock dx = (IndexBlock) indexes.get(i);
				updateIndexEntry(dx, record, bytes, size, len, newBytes,
						newSize, newLen, virtual, enc);
			}

		}
		finally {
			RegionLock.releaseAll(locks);
		}
	}

	/**
	 * Removes the key built from the old row image and then adds the key from the new one, even
	 * when both keys are equal. An SQLException from either step is wrapped in one that names the
	 * record, with the cause chained through setNextException.
	 */
	private void updateIndexEntry(IndexBlock dx, int record, byte[] bytes,
			int size, int len, byte[] newBytes, int newSize, int newLen,
			int virtual, String enc) throws SQLException {
		try {
			deleteFromIndex(dx, record, bytes, size, len, virtual, enc);
			insertIntoIndex(dx, record, newBytes, newSize, newLen, virtual, enc);
		}
		catch (SQLException e) {
			SQLException xxe = SQLState.SQLException(
				"Failed to update Record " + record
				+ " because of corrupted index file:" + e.getMessage(),
				143360);
			xxe.setNextException(e);
			throw xxe;
		}
	}

	/**
	 * Writes a directory header at offset 0 with an empty tree and 10-byte keys. For each
	 * definition i it writes that definition's header at 3072*(i+1), with its node offset 1024
	 * bytes further on, and inserts the name, cut or zero-padded to 10 bytes, into the directory
	 * tree pointing at that offset. Example: i = 1 gives a header at 6144 and a node offset of
	 * 7168.
	 */
	protected static final void createIndexFile(BaseStream s2,
			boolean isPrimaryKey, IndexDefinition dfs[], String enc)
			throws SQLException {
		IndexDefinition td = new IndexDefinition();
		td.length = 10;
		writeIndexHeader(0, s2, isPrimaryKey, td, true, 1024, enc);
		IndexNode tnode = new IndexNode(new IndexBlock(
				new BaseStream[] {
						s2 }, 0, 0, null, null, 0, enc));
		// Both entries of indices point to this one buffer, which is refilled for each definition
		// before tnode.insert.
		byte miniNameBytes[] = new byte[td.length];
		byte indices[][] = new byte[2][];
		indices[0] = miniNameBytes;
		indices[1] = miniNameBytes;
		for (int i = 0; i < dfs.length; i++) {
			byte nameBytes[] = SqlValueConverter.toBytes(dfs[i].nameAs(enc), enc);
			// Names longer than 10 bytes are truncated. The next loop zeroes the tail, so no bytes
			// from an earlier longer name remain; a 4-byte name leaves bytes 4 to 9 zero.
			int count = nameBytes.length > td.length ? td.length
					: nameBytes.length;
			for (int k = 0; k < count; k++) {
				miniNameBytes[k] = nameBytes[k];
			}

			for (int k = count; k < td.length; k++) {
				miniNameBytes[k] = 0;
			}

			int offset = 3072 * (i + 1);
			writeIndexHeader(offset, s2, isPrimaryKey, dfs[i], false,
					offset + 1024, enc);
			tnode.insert(indices, offset);
		}

		// The directory node is written once, after all names are inserted.
		tnode.flush();
	}

	/**
	 * Builds a 1024-byte header and a 2048-byte empty node and writes both at handleOffset. Bytes
	 * 0 to 13 hold nodeOffset, two zero words and the 2-byte key length, all little-endian. For an
	 * empty directory tree fixed marker bytes are set. Otherwise byte 14 collects flag bits: 64
	 * away from offset 0, 1 for a primary key or dataType 2, else 4 for dataType 3, and 8 when a
	 * condition exists. Byte 15 is 2, or 5 for dataType 4.
	 */
	protected static final void writeIndexHeader(int handleOffset, BaseStream s,
			boolean isPrimaryKey, IndexDefinition df, boolean createEmptyTree,
			int nodeOffset, String encoding) throws SQLException {
		byte head[] = new byte[1024];
		ByteUtil.writeUintLE(nodeOffset, head, 0, 4);
		ByteUtil.writeUintLE(0, head, 4, 4);
		ByteUtil.writeUintLE(0, head, 8, 4);
		ByteUtil.writeUintLE(df.length, head, 12, 2);
		if (createEmptyTree) {
			head[14] = -32;
			head[15] = 1;
			head[504] = 1;
			head[506] = 1;
			head[510] = 1;
		}
		else {
			head[14] = 32;
			if (handleOffset != 0) {
				head[14] |= 64;
			}
			if (isPrimaryKey || df.dataType == 2) {
				head[14] |= 1;
			}
			else if (df.dataType == 3) {
				head[14] |= 4;
			}
			if (df.ordering != null) {
				head[14] |= 8;
			}
			head[15] = 2;
			if (df.dataType == 4) {
				head[15] = 5;
			}
			if (df.unique[0]) {
				head[502] |= 1;
			}
			// The expression text starts at byte 512, with its length plus one stored at 510 and
			// at 504. The condition text follows one zero byte later, with its length plus one at
			// 506, or 1 when there is no condition. Example: a 100-byte expression leaves 511 -
			// 101 = 410 bytes for the condition, so every text keeps a zero byte after it inside
			// the header.
			byte exprBytes[] = EncodingUtils.encode(df.expression, encoding);
			if (exprBytes.length > 511) {
				throw SQLState.SQLException("the length of " + df.expression + " expression is over 511 bytes limitation.", 
																		139264);
			}
			ByteUtil.writeUintLE(exprBytes.length + 1, head, 510, 2);
			ByteUtil.writeUintLE(exprBytes.length + 1, head, 504, 2);
			ArrayUtil.copyBytesInto(exprBytes, head, 512);
			if (df.ordering != null) {
				byte ordering[] = EncodingUtils.encode(df.keyExpression, encoding);
				if (ordering.length > 511 - (exprBytes.length + 1)) {
					throw SQLState.SQLException("the length of " + df.expression + " for " + df.keyExpression + " expression is over 510 bytes limitation.", 
																			139264);
				}
				ArrayUtil.copyBytesInto(ordering, head, 512 + (exprBytes.length + 1));
				ByteUtil.writeUintLE(ordering.length + 1, head, 506, 2);
			}
			else {
				ByteUtil.writeUintLE(1, head, 506, 2);
			}
		}
		byte nullLoc[] = new byte[2048];
		IndexNode.initHeader(nullLoc, 3, 0, 2024, -1, -1, IndexNode
											.bitLength(df.length),
											3);
		s.writeTwoAt(handleOffset, head, nullLoc);
	}

	/**
	 * The index blocks that writeRecord, deleteRecord and updateRecord apply each row change to,
	 * in list order.
	 */
	protected ObjectArrayList records = new ObjectArrayList(20);
	/**
	 * Shared row holder; its monitor keeps loading a row and evaluating index expressions on it
	 * together.
	 */
	public TableRow2 journal = null;
	/**
	 * Parallel to keyGroups: files[i] is the stream that updateEntries writes keyGroups[i] into.
	 */
	protected BaseStream files[] = null;
	public DbFile locks[] = null;
	public transient IndexBlock keyGroups[][] = null;
}
