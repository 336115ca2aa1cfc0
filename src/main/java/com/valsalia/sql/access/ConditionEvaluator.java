package com.valsalia.sql.access;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.IndexMap;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.paradox.ByteArrayList;
import com.valsalia.sql.SingleCondition;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The indexes of one table: the index definitions, the root page of each index, and the upkeep of
 * every index when a row is added, changed or removed. Index keys are built here: each key column
 * gives a flag byte (0x7F, or 0 for null; 0x80, or 0xFF for null, when descending) followed by the
 * value in sort order, and a leaf entry ends with the row pointer (3-byte page, high byte first,
 * then the row number).
 */
class ConditionEvaluator
{
	/** The index definitions, one per index tree. */
	AccessStatement[] statements;

	/** The root page of each index tree. */
	IndexPage[] indexPages;

	/** The indexes that take part in a relationship, or null when there is none. */
	int[] relations;

	private AccessDatabase database;

	/** Index number by bound index name, filled by bindTable. */
	private IndexMap names;

	private String tableName;

	protected ConditionEvaluator(AccessStatement[] statements, AccessDatabase database, BaseStream stream)
	throws SQLException
	{
		this.statements = statements;
		this.database = database;
		this.indexPages = new IndexPage[statements.length];
		IntList related = new IntList();
		for (int i = 0; i < statements.length; i++)
		{
			// paramCount is passed to getPage as the tree's root. With 0, indexPages[i] stays
			// null, and every upkeep method skips that index.
			if (statements[i].paramCount > 0)
			{
				indexPages[i] = IndexPageLoader.getPage(statements[i].paramCount, database, database, stream);
			}
			// A non-zero flags value puts the index in relations.
			if (statements[i].flags != 0)
			{
				related.add(i);
			}
		}
		// relations stays null unless some index has non-zero flags.
		if (related.allocate() > 0)
		{
			relations = related.toArray();
		}
	}

	/**
	 * Binds the column names of every index to the table name the table is opened under.
	 */
	protected synchronized void bindTable(AccessTable table, String tableName)
	throws SQLException
	{
		this.tableName = tableName;
		// The map is sized at four entries per index.
		names = new IndexMap(statements.length << 2, true);
		for (int i = 0; i < statements.length; i++)
		{
			statements[i].buildColumnIndex(tableName, names, i);
		}
	}

	protected boolean contains(String name, String encoding)
	{
		for (int i = 0; i < statements.length; i++)
		{
			// An index whose name reads as null never matches.
			String indexName = statements[i].nameAs(encoding);
			if (indexName != null && indexName.equalsIgnoreCase(name))
			{
				return true;
			}
		}
		return false;
	}

	protected boolean hasPrimaryKey()
	{
		for (int i = 0; i < statements.length; i++)
		{
			// Type 3 is the primary key; onUpdate refuses nulls only for this type.
			if (statements[i].type == 3)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The full leaf entry of a row in one index: the key bytes followed by the row pointer.
	 */
	private static byte[] buildEntry(AccessStatement statement, byte[] rowId, byte[] record,
		AccessDatabase database, BaseStream stream, String encoding)
	throws SQLException
	{
		byte[] key = IndexPage.makeCriteria(statement, record, database, stream, encoding).keys[0];
		// The entry is the key plus 4 bytes. A 5-byte key gives a 9-byte entry: the page in bytes
		// 5 to 7, high byte first, and the row in byte 8.
		byte[] entry = ArrayUtil.copyBytes(key, 0, key.length, key.length + 4);
		ByteUtil.writeUint(AccessDatabase.readPageId(rowId), entry, key.length, 3);
		entry[key.length + 3] = (byte) AccessDatabase.readPageFlag(rowId);
		return entry;
	}

	/**
	 * Text keys are written in the general sort order of Jet4 (language 1033, sort version 0).
	 * An index with a text column in a database sorted otherwise is refused, since keys in
	 * another order would break it.
	 */
	private void checkSortOrder(AccessStatement statement)
	throws SQLException
	{
		IndexCache cache = database.indexCache;
		// Only a non-zero format with language 1033 and sort order 0 matches the order encodeText
		// writes. Anything else is checked column by column.
		if (AccessPage.isNonZero(cache.format) && cache.languageId == 1033 && cache.sortOrder == 0)
		{
			return;
		}
		for (int k = 0; k < statement.columnIndexes.length; k++)
		{
			switch (database.fields[statement.columnIndexes[k]].getType())
			{
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					// Only text columns are refused, because the other key encodings don't depend
					// on the text sort order.
					throw SQLState.SQLException("The index " + statement.nameAs(null) + " sorts text in sort order "
						+ cache.languageId + "/" + cache.sortOrder + ", which can't be written.", 40960);
				default:
					break;
			}
		}
	}

	/**
	 * Checks, before a row is changed, that every index of the table can be kept up to date.
	 */
	protected void checkWritable()
	throws SQLException
	{
		for (int i = 0; i < statements.length; i++)
		{
			// Indexes without a tree are never written, so their sort order doesn't matter.
			if (indexPages[i] != null)
			{
				checkSortOrder(statements[i]);
			}
		}
	}

	private void insertRow(int i, byte[] rowId, byte[] record, BaseStream stream, String encoding)
	throws SQLException
	{
		AccessStatement statement = statements[i];
		byte[] entry = buildEntry(statement, rowId, record, database, stream, encoding);
		indexPages[i].insertEntry(new byte[][] { entry }, new RowPointer(statement.columnIndexes.length),
			statement, database, stream);
	}

	private void removeRow(int i, byte[] rowId, byte[] record, BaseStream stream, String encoding)
	throws SQLException
	{
		AccessStatement statement = statements[i];
		// Every key at or after the row's key is a candidate; deleteEntry then picks the entry
		// whose pointer is the row.
		SingleCondition key = IndexPage.makeCriteriaFor(34, statement, record, database, stream, encoding);
		indexPages[i].deleteEntry(key, rowId, new RowPointer(statement.columnIndexes.length), statement,
			database, stream);
	}

	/**
	 * Adds a new row to every index. When one index refuses it, for example as a duplicate key,
	 * the row is taken out of the indexes it was already added to before the error is passed on.
	 */
	protected synchronized void writeStatement(byte[] rowId, byte[] record, AccessDatabase database,
		BaseStream stream, String encoding)
	throws SQLException
	{
		// i is declared outside the loop so that the catch knows indexes 0 to i-1 took the row.
		// Index i failed and is left alone.
		int i = 0;
		try
		{
			for (; i < statements.length; i++)
			{
				if (indexPages[i] != null)
				{
					insertRow(i, rowId, record, stream, encoding);
				}
			}
		}
		catch (SQLException e)
		{
			for (int j = 0; j < i; j++)
			{
				if (indexPages[j] != null)
				{
					removeRow(j, rowId, record, stream, encoding);
				}
			}
			// The first error is passed on, after the row has left the indexes that took it.
			throw e;
		}
	}

	/**
	 * Removes a deleted row from every index.
	 */
	protected synchronized void readValueStatement(byte[] rowId, byte[] record, AccessDatabase database,
		BaseStream stream, String encoding)
	throws SQLException
	{
		for (int i = 0; i < statements.length; i++)
		{
			if (indexPages[i] != null)
			{
				removeRow(i, rowId, record, stream, encoding);
			}
		}
	}

	/**
	 * Moves a changed row in every index whose key changed.
	 */
	protected synchronized void updateStatement(byte[] rowId, byte[] oldRecord, byte[] newRecord,
		AccessDatabase database, BaseStream stream, String encoding)
	throws SQLException
	{
		for (int i = 0; i < statements.length; i++)
		{
			if (indexPages[i] == null)
			{
				continue;
			}
			AccessStatement statement = statements[i];
			byte[] oldKey = IndexPage.makeCriteria(statement, oldRecord, database, stream, encoding).keys[0];
			byte[] newKey = IndexPage.makeCriteria(statement, newRecord, database, stream, encoding).keys[0];
			// Both keys come from whole records. An unchanged key leaves the entry in place.
			if (!ArrayUtil.equalBytes(oldKey, newKey))
			{
				// The entry sits under the old key, so it is removed using the old record and
				// inserted using the new one.
				removeRow(i, rowId, oldRecord, stream, encoding);
				insertRow(i, rowId, newRecord, stream, encoding);
			}
		}
	}

	/**
	 * Checks a row about to be written against the unique indexes: a key that another row
	 * already holds is refused. A key with a null column is not checked, and an unchanged key is
	 * not checked again.
	 */
	protected synchronized void onUpdate(Object statement, byte[] rowId, byte[] oldRecord, byte[] newRecord,
		AccessTable table, String encoding)
	throws SQLException
	{
		// With no new record, nothing is written, so there is nothing to check.
		if (newRecord == null)
		{
			return;
		}
		BaseStream stream = table.getRecordStore();
		for (int i = 0; i < statements.length; i++)
		{
			AccessStatement index = statements[i];
			// Only types 2 and 3 are checked for duplicates.
			if ((index.type != 2 && index.type != 3) || indexPages[i] == null)
			{
				continue;
			}
			SingleCondition key = IndexPage.makeCriteriaFor(37, index, newRecord, database, stream, encoding);
			boolean hasNull = false;
			for (int k = 0; k < key.values.length; k++)
			{
				// With a null column, a primary key refuses the row, while a unique index skips
				// the check, since such keys are never compared.
				hasNull |= key.values[k] == null;
			}
			if (hasNull)
			{
				if (index.type == 3)
				{
					throw SQLState.SQLException("The primary key " + index.nameAs(encoding) + " of table "
						+ tableName + " doesn't allow null value.", 143360);
				}
				continue;
			}
			// An unchanged key would only find the row itself, so it is not searched again.
			if (oldRecord != null && ArrayUtil.equalBytes(key.keys[0],
				IndexPage.makeCriteriaFor(37, index, oldRecord, database, stream, encoding).keys[0]))
			{
				continue;
			}
			ByteArrayList found = new ByteArrayList(2);
			indexPages[i].collectRange(found, key, new RowPointer(index.columnIndexes.length), index,
				database, stream);
			for (int k = 0; k < found.getSize(); k++)
			{
				// A new row has a null rowId, so any entry found is a duplicate. For an existing
				// row, only entries of other rows count.
				if (rowId == null || !ArrayUtil.equalBytes(found.get(k), rowId))
				{
					throw SQLState.SQLException("Failed to insert a duplicate key into the index "
						+ index.nameAs(encoding) + " of table " + tableName, 143360);
				}
			}
		}
	}

	/**
	 * Adds every row of the table to one index, which is expected to be empty.
	 */
	protected synchronized void rebuild(int i, AccessDatabase database, BaseStream stream, String encoding)
	throws SQLException
	{
		// A missing tree is made first, so this also works for an index that has none yet.
		if (indexPages[i] == null)
		{
			indexPages[i] = IndexPageLoader.getPage(statements[i].paramCount, database, database, stream);
		}
		int pageId = 0;
		while ((pageId = database.usageMap.findNextUsed(pageId, database.indexCache, stream))
			!= AccessDatabase.MAX_PAGE_ID)
		{
			AccessDataPage page = database.loadDataPage(pageId, stream);
			for (int row = 0; row < page.rowCount; row++)
			{
				byte[] record = page.readRow(row, database.indexCache, stream);
				// readRow gives null for a slot with no row, and such slots are skipped.
				if (record != null)
				{
					insertRow(i, AccessDatabase.encodePageRef(pageId, row), record, stream, encoding);
				}
			}
		}
	}

	/**
	 * The row ids of the table in the order of its primary key (or of its first index when it has
	 * no primary key), at most boundary of them when boundary is positive.
	 */
	protected synchronized ObjectArrayList loadRows(String tableName, AccessDatabase database, boolean updatable,
		int boundary, String sql)
	throws SQLException
	{
		ObjectArrayList rows = new ObjectArrayList();
		int index = -1;
		for (int i = 0; i < statements.length; i++)
		{
			// The first index with a tree is taken, unless a primary key with a tree comes later.
			// Among several type-3 indexes, the last one wins.
			if (indexPages[i] != null && (index < 0 || statements[i].type == 3))
			{
				index = i;
			}
		}
		if (index < 0)
		{
			return rows;
		}
		AccessStatement statement = statements[index];
		ByteArrayList found = new ByteArrayList(64);
		// Operator 98 with an empty key matches every key, so the whole tree is collected.
		SingleCondition all = new SingleCondition(98, new int[0], new Object[0]);
		all.keys = new byte[][] { new byte[0] };
		indexPages[index].collectRange(found, all, new RowPointer(statement.columnIndexes.length), statement,
			database, database.indexCache.database.getStore());
		// A boundary of 0 or less means no limit. All entries are collected first, then trimmed to
		// boundary.
		for (int i = 0; i < found.getSize() && (boundary <= 0 || i < boundary); i++)
		{
			rows.add(found.get(i));
		}
		return rows;
	}

	/**
	 * Takes a new page for an index and records it in the index's own map of pages.
	 */
	protected static int allocatePage(AccessStatement statement, AccessDatabase database, BaseStream stream)
	throws SQLException
	{
		int page = database.indexCache.allocatePage(stream);
		UsageMap.setPageUsed(page, true, statement.stateMachine, database.indexCache, stream);
		return page;
	}

	/**
	 * Gives up a page of an index: it leaves the index's map of pages and the page cache.
	 */
	protected static void freePage(IndexPage page, AccessStatement statement, AccessDatabase database,
		BaseStream stream)
	throws SQLException
	{
		// The page leaves the cache under the cache's own lock, so it is no longer served from the
		// cache.
		synchronized (database.pageCache)
		{
			database.pageCache.remove(page.pageNumber);
		}
		UsageMap.setPageUsed(page.pageNumber, false, statement.stateMachine, database.indexCache, stream);
	}

	/**
	 * Converts a value to the type of one key column, so that it can be encoded as a key.
	 */
	protected static Object convertValue(int operator, AccessStatement statement, int col, Object value,
		String encoding)
	throws SQLException
	{
		// A null stays null, and encodeKey then gives null too.
		if (value == null)
		{
			return null;
		}
		ColumnValue column = statement.owner.fields[statement.columnIndexes[col]];
		switch (column.getType())
		{
			case Types.BIT:
			case Types.BOOLEAN:
				return Boolean.valueOf(SqlValueConverter.toBoolean(value));
			case Types.TINYINT:
			case Types.SMALLINT:
			case 1116:
				return new Short(SqlValueConverter.toShort(value, encoding));
			case Types.INTEGER:
			case 1118:
				return SqlValueConverter.boxInt(SqlValueConverter.toInt(value, encoding));
			case Types.REAL:
				return new Float(SqlValueConverter.toFloat(value, encoding));
			case Types.DOUBLE:
				return new Double(SqlValueConverter.toPrimitiveDouble(value, encoding, null));
			case Types.TIMESTAMP:
				return SqlValueConverter.toUtilDate(value, encoding);
			case Types.NUMERIC:
			case Types.DECIMAL:
			case 1112:
				return SqlValueConverter.toBigDecimal(value, encoding);
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				return SqlValueConverter.toStringValue(value, encoding);
			default:
				return SqlValueConverter.toBytes(value, encoding);
		}
	}

	/**
	 * The key bytes of one column value, without the flag byte; null for a null value.
	 */
	protected static byte[] encodeKey(int operator, AccessStatement statement, int col, Object value,
		String charset)
	throws SQLException
	{
		return encodeValue(statement.owner.fields[statement.columnIndexes[col]], value, charset);
	}

	/**
	 * Writes one key column: its flag byte and its key bytes, inverted when the column is sorted
	 * descending (descending text also ends with a zero byte).
	 */
	protected static void writeValue(ColumnValue column, GrowableByteBuffer buffer, boolean descending,
		Object value)
	throws SQLException
	{
		// Text is encoded without a charset here.
		byte[] encoded = encodeValue(column, value, null);
		if (!descending)
		{
			// An empty encoding counts as null. Ascending, the null flag 0x00 sorts before 0x7F;
			// descending, 0x80 sorts before the null flag 0xFF, so nulls come last.
			if (encoded != null && encoded.length != 0)
			{
				buffer.writeByte((byte) 127);
				buffer.write(encoded);
			}
			else
			{
				buffer.writeByte((byte) 0);
			}
		}
		else if (encoded != null && encoded.length != 0)
		{
			buffer.writeByte((byte) -128);
			for (int i = 0; i < encoded.length; ++i)
			{
				// Inverting every byte reverses the order, so larger values sort first.
				buffer.writeByte((byte) (~encoded[i]));
			}
			switch (column.getType())
			{
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
					// Descending text ends with the inverted closing 0 (0xFF) and then this 0x00.
					buffer.writeByte((byte) 0);
					break;
				default:
					break;
			}
		}
		else
		{
			buffer.writeByte((byte) -1);
		}
	}

	/**
	 * Encodes a value in index sort order. Whole numbers are written high byte first with the sign
	 * bit flipped; floating values the same way, with every bit inverted when negative; text
	 * through the sort order table, as the inline code of each character, a 1, the extra codes
	 * of accented characters and a closing 0; binary values in 8-byte groups each followed by the
	 * count of bytes used (9 when another group follows).
	 */
	private static byte[] encodeValue(ColumnValue column, Object value, String charset)
	throws SQLException
	{
		if (value == null)
		{
			return null;
		}
		switch (column.getType())
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				return encodeText(SqlValueConverter.toStringValue(value, charset));
			case Types.BIT:
			case Types.BOOLEAN:
				// True is 0x00 and false 0xFF, so true sorts before false.
				return new byte[] { SqlValueConverter.toBoolean(value) ? (byte) 0 : (byte) -1 };
			case Types.TINYINT:
			case 1116:
				// A single byte with no sign flip; 5 gives 05.
				return new byte[] { (byte) SqlValueConverter.toShort(value, charset) };
			case Types.SMALLINT:
				// 1 gives 00 01, then 80 01; -1 gives FF FF, then 7F FF. So -1 sorts before 1.
				return flipSign(toBigEndian(shortBytes(SqlValueConverter.toShort(value, charset))));
			case Types.INTEGER:
			case 1118:
				return flipSign(toBigEndian(intBytes(SqlValueConverter.toInt(value, charset))));
			case 1112:
			{
				byte[] bytes = new byte[8];
				// The value is scaled by 10000 and rounded to a long, then encoded like an
				// integer. 1.23456 gives 12346.
				ByteUtil.writeLongLE(Math.round(SqlValueConverter.toPrimitiveDouble(value, charset, null) * 10000.0D),
					bytes, 0, 8);
				return flipSign(toBigEndian(bytes));
			}
			case Types.REAL:
				return floatingKey(toBigEndian(intBytes(Float.floatToIntBits(SqlValueConverter.toFloat(value,
					charset)))));
			case Types.DOUBLE:
			{
				byte[] bytes = new byte[8];
				ByteUtil.writeLongLE(Double.doubleToLongBits(SqlValueConverter.toPrimitiveDouble(value, charset,
					null)), bytes, 0, 8);
				return floatingKey(toBigEndian(bytes));
			}
			case Types.TIMESTAMP:
			{
				java.util.Date date = SqlValueConverter.toUtilDate(value, charset);
				if (date == null)
				{
					return null;
				}
				// 2209161600000 ms is 25569 days, and 8.64E7 is the number of ms per day. Millis 0
				// gives 25569.0 days, encoded like a double.
				double days = (com.valsalia.global.CalendarFactory.getMillis(date) + 2209161600000L) / 8.64E7D;
				byte[] bytes = new byte[8];
				ByteUtil.writeLongLE(Double.doubleToLongBits(days), bytes, 0, 8);
				return floatingKey(toBigEndian(bytes));
			}
			case Types.NUMERIC:
			case Types.DECIMAL:
			{
				BigDecimal number = SqlValueConverter.toBigDecimal(value, charset);
				if (number == null)
				{
					return null;
				}
				// The scale moves the point (a negative scale counts as 0), and toBigInteger drops
				// what is left of the fraction. 12.345 at scale 2 gives 1234.
				byte[] magnitude = number.abs().movePointRight(Math.max(column.getScale(), 0)).toBigInteger()
					.toByteArray();
				byte[] result = new byte[17];
				// The magnitude is right-aligned in bytes 1 to 16. High bytes beyond 16 are
				// dropped.
				int n = Math.min(magnitude.length, 16);
				System.arraycopy(magnitude, magnitude.length - n, result, 17 - n, n);
				// 1234 (04 D2) gives 80 then zeros ending 04 D2. -12.34 at scale 2 gives 00 then
				// the inverse, ending FB 2D, so negatives sort first.
				if (number.signum() < 0)
				{
					for (int i = 1; i < result.length; i++)
					{
						result[i] = (byte) ~result[i];
					}
				}
				else
				{
					result[0] = (byte) 0x80;
				}
				return result;
			}
			default:
			{
				byte[] bytes = SqlValueConverter.toBytes(value, charset);
				if (bytes == null)
				{
					return null;
				}
				GrowableByteBuffer out = new GrowableByteBuffer(bytes.length + bytes.length / 8 + 9);
				int pos = 0;
				// Even an empty array gives one group: 8 zeros and a count of 0. Ten bytes give 8
				// bytes and 9, then 2 bytes, 6 zeros and 2, for 18 in all.
				do
				{
					int n = Math.min(8, bytes.length - pos);
					out.write(bytes, pos, n);
					for (int i = n; i < 8; i++)
					{
						out.writeByte((byte) 0);
					}
					pos += n;
					out.writeByte((byte) (pos < bytes.length ? 9 : n));
				}
				while (pos < bytes.length);
				return out.toByteArray();
			}
		}
	}

	private static byte[] shortBytes(short value)
	{
		byte[] bytes = new byte[2];
		// Written little endian, then reversed by toBigEndian, so the high byte comes first.
		ByteUtil.writeUintLE(value, bytes, 0, 2);
		return bytes;
	}

	private static byte[] intBytes(int value)
	{
		byte[] bytes = new byte[4];
		ByteUtil.writeUintLE(value, bytes, 0, 4);
		return bytes;
	}

	private static byte[] toBigEndian(byte[] littleEndian)
	{
		byte[] result = new byte[littleEndian.length];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = littleEndian[littleEndian.length - 1 - i];
		}
		return result;
	}

	private static byte[] flipSign(byte[] bigEndian)
	{
		bigEndian[0] ^= (byte) 0x80;
		return bigEndian;
	}

	private static byte[] floatingKey(byte[] bigEndian)
	{
		// A set sign bit means a negative value. Inverting every byte puts larger magnitudes
		// first. 1.0f (3F 80 00 00) gives BF 80 00 00, and -1.0f (BF 80 00 00) gives 40 7F FF FF.
		if ((bigEndian[0] & 0x80) != 0)
		{
			for (int i = 0; i < bigEndian.length; i++)
			{
				bigEndian[i] = (byte) ~bigEndian[i];
			}
			return bigEndian;
		}
		return flipSign(bigEndian);
	}

	/**
	 * Text in the general sort order. Each table row holds the inline codes of a character, a 1,
	 * and the extra codes that mark accents; an unaccented character takes the placeholder 2 in
	 * the extra part, and trailing placeholders are left out. Characters outside the table, and
	 * control characters, add nothing to the key.
	 */
	private static byte[] encodeText(String text)
	{
		GrowableByteBuffer inline = new GrowableByteBuffer(text.length() + 4);
		GrowableByteBuffer extra = new GrowableByteBuffer(8);
		int lastExtra = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			// Table entries longer than 4 bytes, and characters beyond the table, are skipped.
			byte[] codes = ch < ColumnTypeTable.primaryTypes.length ? ColumnTypeTable.primaryTypes[ch] : null;
			if (codes == null || codes.length > 4)
			{
				continue;
			}
			int k = 0;
			// In a table entry, code 1 separates the inline codes from the extra codes.
			while (k < codes.length && codes[k] != 1)
			{
				inline.writeByte(codes[k++]);
			}
			// Extra codes exist only when something follows the 1. Otherwise the character takes
			// the placeholder 2.
			if (k + 1 < codes.length)
			{
				for (k++; k < codes.length; k++)
				{
					extra.writeByte(codes[k]);
				}
				// lastExtra marks the end of the last real extra code, so only the placeholders
				// after it are dropped. For X, accented Y (code e) and Z, extra is 2 e 2, and the
				// key ends 01 02 e 00.
				lastExtra = extra.count();
			}
			else
			{
				extra.writeByte((byte) 2);
			}
		}
		inline.writeByte((byte) 1);
		// With no accented character, lastExtra is 0, and the key is the inline codes followed by
		// 01 00.
		inline.write(extra.toByteArray(), 0, lastExtra);
		inline.writeByte((byte) 0);
		return inline.toByteArray();
	}
}
