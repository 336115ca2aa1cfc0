package com.valsalia.sql.access;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.EncodingUtils;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.SystemTable;
import com.valsalia.sql.TableConstraint;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

/**
 * The header page of an Access database together with its catalog and its page cache. The header
 * gives the format, the page size, the code page, the sort order and the database password; the
 * catalog is MSysObjects, whose rows under the "Tables" container describe the tables, queries and
 * linked tables, and the other system tables are read on demand.
 */
class IndexCache extends AccessPage
{
	/** The connection this catalog belongs to. */
	AccessConnection database;

	int codePage;
	int sortOrder;
	int languageId;
	/** The version byte of the header: 0 Jet3, 1 Jet4, 2 and up ACE. */
	int fileFormatRevision;
	/** Id of the "Tables" container in MSysObjects, the parent of every table and query. */
	int tablesParentId;
	/** Id of the "Relationships" container in MSysObjects. */
	int relationshipsParentId;

	private boolean writable;

	/** Page 0 with its encrypted part decoded. */
	private byte[] header;

	/** Data and usage bitmap pages by page number. */
	private IntHashtable pages = new IntHashtable(256);

	/** Loaded table definitions by definition page. */
	private IntHashtable tables = new IntHashtable(32);

	/** The map of free pages, row 0 of page 1. */
	private UsageMap globalMap;

	private SystemTable objects;
	private SystemTable relationships;
	private SystemTable complexColumns;

	/** The MSysObjects rows under the "Tables" container. */
	private TableInfo[] entries;

	/** Key of the stream cipher over the header bytes from 0x18. */
	private static final byte[] HEADER_KEY = { (byte) 0xC7, (byte) 0xDA, 0x39, 0x6B };

	private static final int ENCRYPTED_OFFSET = 0x18;
	private static final int PASSWORD_OFFSET = 0x42;
	private static final int DATE_OFFSET = 0x72;

	protected IndexCache(AccessConnection database, boolean writable)
	{
		this.database = database;
		this.writable = writable;
	}

	/**
	 * Reads the header page and the catalog.
	 */
	protected void load(BaseStream stream, String encoding)
	throws SQLException
	{
		byte[] first = new byte[SIZE_2K];
		if (stream.readAt(0, first) != SIZE_2K)
		{
			throw SQLState.SQLException("An invalid Access database header", 139264);
		}
		if (ArrayUtil.compareBytes(first, 4, JET_SIGNATURE.length, JET_SIGNATURE) != 0
			&& ArrayUtil.compareBytes(first, 4, ACE_SIGNATURE.length, ACE_SIGNATURE) != 0)
		{
			throw SQLState.SQLException("Not an Access database", 139264);
		}
		fileFormatRevision = first[0x14] & BYTE_MASK;
		// Every version after the first ACE one keeps the ACE layout.
		format = fileFormatRevision > 3 ? 3 : fileFormatRevision;
		pageSize = isZero(format) ? SIZE_2K : SIZE_4K;
		pageNumber = 0;
		data = new byte[pageSize];
		if (stream.readAt(0, data) != pageSize)
		{
			throw SQLState.SQLException("An invalid Access database header", 139264);
		}
		header = decodeHeader(data, isZero(format) ? 126 : 128);
		codePage = ByteUtil.readUintLE(header, 0x3C, 2);
		if (isZero(format))
		{
			languageId = ByteUtil.readUintLE(header, 0x3A, 2);
			sortOrder = 0;
		}
		else
		{
			languageId = ByteUtil.readUintLE(header, 0x6E, 2);
			sortOrder = ByteUtil.readUintLE(header, 0x70, 2);
		}
		globalMap = new UsageMap(1, 0, this, stream);
		refresh(stream, encoding);
	}

	/**
	 * RC4 over the given number of bytes from offset 0x18, on a copy of the page.
	 */
	private static byte[] decodeHeader(byte[] page, int length)
	{
		byte[] result = ArrayUtil.cloneBytes(page);
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
		{
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++)
		{
			j = (j + s[i] + (HEADER_KEY[i % HEADER_KEY.length] & BYTE_MASK)) & BYTE_MASK;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		for (int k = 0, i = 0, j = 0; k < length; k++)
		{
			i = (i + 1) & BYTE_MASK;
			j = (j + s[i]) & BYTE_MASK;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			result[ENCRYPTED_OFFSET + k] ^= (byte) s[(s[i] + s[j]) & BYTE_MASK];
		}
		return result;
	}

	/**
	 * The database password, or null when the database has none. Jet4 and later formats keep it
	 * as 20 two-byte chars masked with the integer part of the creation date; Jet3 keeps 20 bytes
	 * in the code page of the database.
	 */
	protected String getPassword(String encoding)
	{
		int length = isZero(format) ? 20 : 40;
		byte[] pwd = ArrayUtil.copyBytes(header, PASSWORD_OFFSET, length);
		if (isNonZero(format))
		{
			int date = (int) Double.longBitsToDouble(ByteUtil.readLongLE(header, DATE_OFFSET, 8));
			byte[] mask = new byte[4];
			ByteUtil.writeUintLE(date, mask, 0, 4);
			for (int i = 0; i < pwd.length; i++)
			{
				pwd[i] ^= mask[i & 3];
			}
			char[] chars = decodeChars(pwd, 0, pwd.length);
			int n = 0;
			while (n < chars.length && chars[n] != 0)
			{
				n++;
			}
			return n == 0 ? null : new String(chars, 0, n);
		}
		int n = 0;
		while (n < pwd.length && pwd[n] != 0)
		{
			n++;
		}
		return n == 0 ? null : EncodingUtils.decode(pwd, 0, n, encoding);
	}

	/**
	 * Forgets every cached page and table definition and reads MSysObjects again.
	 */
	protected synchronized void refresh(BaseStream stream, String encoding)
	throws SQLException
	{
		pages.clear();
		tables.clear();
		relationships = null;
		complexColumns = null;
		AccessDatabase def = new AccessDatabase(this, 2, readPage(2, stream));
		def.setup(this, null, stream, encoding);
		tables.put(2, def);
		objects = readRows(def, stream, encoding);
		tablesParentId = 0;
		relationshipsParentId = 0;
		for (int i = 0; i < objects.getRowCount(); i++)
		{
			if (objects.getInt(i, "Type") == 3)
			{
				String name = objects.getString(i, "Name");
				if ("Tables".equalsIgnoreCase(name))
				{
					tablesParentId = objects.getInt(i, "Id");
				}
				else if ("Relationships".equalsIgnoreCase(name))
				{
					relationshipsParentId = objects.getInt(i, "Id");
				}
			}
		}
		ObjectArrayList found = new ObjectArrayList();
		int[] rows = objects.findAll("ParentId", new Integer(tablesParentId));
		for (int i = 0; i < rows.length; i++)
		{
			int row = rows[i];
			TableInfo info = new TableInfo();
			info.setRawName(objects.getValue(row, "Name"));
			info.kind = objects.getInt(row, "Id");
			info.flags = objects.getInt(row, "Type") & 0x7FFF;
			info.propertyFlags = objects.getInt(row, "Flags");
			info.ownerId = objects.getInt(row, "ParentId");
			info.schemaName = objects.getString(row, "Database");
			info.catalogName = objects.getString(row, "Connect");
			info.tableName = objects.getString(row, "ForeignName");
			Object prop = objects.getValue(row, "LvProp");
			info.definition = prop instanceof byte[] ? (byte[]) prop : null;
			found.add(info);
		}
		entries = new TableInfo[found.size()];
		found.copyTo(entries);
	}

	/**
	 * Reads every live row of a table into a system table.
	 */
	private SystemTable readRows(AccessDatabase def, BaseStream stream, String encoding)
	throws SQLException
	{
		String[] names = new String[def.fieldCount];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = def.fields[i].getStringWithEncoding(encoding);
		}
		ObjectArrayList rows = new ObjectArrayList();
		RowBuffer buffer = new RowBuffer(def);
		int pageId = 0;
		while ((pageId = def.usageMap.findNextUsed(pageId, this, stream)) != AccessDatabase.MAX_PAGE_ID)
		{
			AccessDataPage page = def.loadDataPage(pageId, stream);
			for (int r = 0; r < page.rowCount; r++)
			{
				Object[] values = new Object[def.fieldCount];
				page.readRowValues(values, buffer, r, def, stream);
				if (buffer.type > 0)
				{
					rows.add(values);
				}
			}
		}
		return new SystemTable(names, rows, encoding);
	}

	/** The rows of a system table, or an empty table when the database has no such table. */
	private SystemTable readSystemTable(String name, BaseStream stream, String encoding)
	throws SQLException
	{
		TableInfo info = findTable(name, encoding, false);
		if (info == null)
		{
			return new SystemTable(new String[0], new ObjectArrayList(0), encoding);
		}
		return readRows(loadTable(info, stream, encoding), stream, encoding);
	}

	protected SystemTable getObjects(BaseStream stream, String encoding)
	throws SQLException
	{
		if (objects == null)
		{
			refresh(stream, encoding);
		}
		return objects;
	}

	/** MSysQueries is read again on every call, since a saved query may have been changed. */
	protected SystemTable getQueries(BaseStream stream, String encoding)
	throws SQLException
	{
		return readSystemTable("MSysQueries", stream, encoding);
	}

	protected synchronized SystemTable getRelationships(BaseStream stream, String encoding)
	throws SQLException
	{
		if (relationships == null)
		{
			relationships = readSystemTable("MSysRelationships", stream, encoding);
		}
		return relationships;
	}

	protected synchronized void clearRelationshipCache()
	{
		relationships = null;
	}

	protected synchronized SystemTable getComplexColumns(BaseStream stream, String encoding)
	throws SQLException
	{
		if (complexColumns == null)
		{
			complexColumns = readSystemTable("MSysComplexColumns", stream, encoding);
		}
		return complexColumns;
	}

	/**
	 * The catalog entry of the named table, view or linked table; the name is compared ignoring
	 * case.
	 */
	protected TableInfo findTable(String name, String encoding, boolean throwErrorIfNull)
	throws SQLException
	{
		TableInfo[] list = entries;
		for (int i = 0; i < list.length; i++)
		{
			if (name.equalsIgnoreCase(list[i].decodeName(encoding)))
			{
				return list[i];
			}
		}
		if (throwErrorIfNull)
		{
			throw SQLState.SQLException("Failed to find table " + name, 212992);
		}
		return null;
	}

	/**
	 * The catalog entries whose type name is one of the given names, or all of them for no names;
	 * "PROCEDURE" asks for the saved queries.
	 */
	protected TableInfo[] findTables(String[] types, String encoding, boolean throwErrorIfNone)
	throws SQLException
	{
		TableInfo[] list = entries;
		ObjectArrayList found = new ObjectArrayList();
		for (int i = 0; i < list.length; i++)
		{
			String typeName = list[i].getTypeName();
			boolean procedure = types != null && list[i].flags == OBJ_VIEW && ArrayUtil.indexOf(types, "PROCEDURE") >= 0;
			if (types == null || procedure || ArrayUtil.indexOf(types, typeName) >= 0)
			{
				found.add(list[i]);
			}
		}
		if (found.size() == 0 && throwErrorIfNone)
		{
			throw SQLState.SQLException("Failed to find any object in the database", 212992);
		}
		TableInfo[] result = new TableInfo[found.size()];
		found.copyTo(result);
		return result;
	}

	/**
	 * The definition of a table, read once and then shared; a definition marked closed is read
	 * again.
	 */
	protected synchronized AccessDatabase loadTable(TableInfo info, BaseStream stream, String encoding)
	throws SQLException
	{
		int page = info.kind & 0xFFFFFF;
		AccessDatabase def = (AccessDatabase) tables.get(page);
		if (def == null || def.closed)
		{
			def = new AccessDatabase(this, page, readPage(page, stream));
			def.setup(this, info, stream, encoding);
			tables.put(page, def);
		}
		info.ownerInfo = def;
		return def;
	}

	byte[] readPage(int page, BaseStream stream)
	throws SQLException
	{
		byte[] bytes = new byte[pageSize];
		if (stream.readAt((long) page * pageSize, bytes) != pageSize)
		{
			throw SQLState.SQLException("Failed to read Access page " + page, 139264);
		}
		return bytes;
	}

	/**
	 * The cached data page with the given number, read on first use.
	 */
	protected static AccessDataPage getDataPage(int page, AccessPage parent, IndexCache cache, BaseStream stream)
	throws SQLException
	{
		synchronized (cache.pages)
		{
			Object cached = cache.pages.get(page);
			if (cached instanceof AccessDataPage)
			{
				return (AccessDataPage) cached;
			}
			AccessDataPage result = new AccessDataPage(parent, page, cache.readPage(page, stream));
			result.readHeader();
			cache.pages.put(page, result);
			return result;
		}
	}

	/**
	 * The cached usage bitmap page with the given number, read on first use.
	 */
	protected static DataPage getDataPage(int page, IndexCache cache, BaseStream stream)
	throws SQLException
	{
		synchronized (cache.pages)
		{
			Object cached = cache.pages.get(page);
			if (cached instanceof DataPage)
			{
				return (DataPage) cached;
			}
			DataPage result = new DataPage(cache, page, cache.readPage(page, stream));
			result.checkPageType();
			cache.pages.put(page, result);
			return result;
		}
	}

	/**
	 * Adds an empty page at the end of the file and takes it out of the map of free pages.
	 */
	protected synchronized int allocatePage(BaseStream stream)
	throws SQLException
	{
		if (!writable)
		{
			throw SQLState.SQLException("The database is opened read only.", 139264);
		}
		int page = (int) ((stream.length() + pageSize - 1) / pageSize);
		stream.writeAt((long) page * pageSize, new byte[pageSize]);
		UsageMap.setPageUsed(page, false, globalMap, this, stream);
		synchronized (pages)
		{
			pages.remove(page);
		}
		return page;
	}

	/**
	 * Reads the property blob of a table (MSysObjects.LvProp) and applies the column properties
	 * the engine uses: DefaultValue, Required, AllowZeroLength, Expression and AppendOnly.
	 */
	protected void applyColumnProperties(AccessDatabase def, byte[] prop, String encoding)
	throws SQLException
	{
		if (prop == null || prop.length < 4)
		{
			return;
		}
		IntList calculated = new IntList();
		ObjectArrayList names = new ObjectArrayList();
		int pos = 4;
		while (pos + 6 <= prop.length)
		{
			int chunkLength = ByteUtil.readUintLE(prop, pos, 4);
			int chunkType = ByteUtil.readUintLE(prop, pos + 4, 2);
			int end = pos + chunkLength;
			if (chunkLength < 6 || end > prop.length)
			{
				break;
			}
			int p = pos + 6;
			if (chunkType == 0x80)
			{
				// the list of property names, each a 2-byte length and the name
				while (p + 2 <= end)
				{
					int len = ByteUtil.readUintLE(prop, p, 2);
					names.add(decodeName(prop, p + 2, len, encoding));
					p += 2 + len;
				}
			}
			else if (p + 4 <= end)
			{
				// a block of values: the name of the object, then one entry per property
				int nameBlock = ByteUtil.readUintLE(prop, p, 4);
				String blockName = null;
				if (nameBlock > 6)
				{
					int len = ByteUtil.readUintLE(prop, p + 4, 2);
					blockName = decodeName(prop, p + 6, len, encoding);
				}
				p += nameBlock;
				int column = blockName == null ? -1 : def.findFieldIndex(blockName, encoding);
				if (column < 0)
				{
					// the block of the table itself
					readTableDefault(def, names, prop, p, end, encoding);
				}
				while (p + 8 <= end)
				{
					int valueLength = ByteUtil.readUintLE(prop, p, 2);
					int type = prop[p + 3] & BYTE_MASK;
					int nameIndex = ByteUtil.readUintLE(prop, p + 4, 2);
					int size = ByteUtil.readUintLE(prop, p + 6, 2);
					if (valueLength < 8)
					{
						break;
					}
					if (column >= 0 && nameIndex < names.size() && p + 8 + size <= end)
					{
						applyProperty(def.fields[column], (String) names.get(nameIndex), type, prop, p + 8,
							size, encoding);
						if (def.fields[column].expression != null && !calculated.contains(column))
						{
							calculated.add(column);
						}
					}
					p += valueLength;
				}
			}
			pos = end;
		}
		if (calculated.allocate() > 0)
		{
			def.keyIndexes = calculated.toArray();
		}
	}

	/**
	 * Takes the DefaultValue property of the table itself, if it has one.
	 */
	private void readTableDefault(AccessDatabase def, ObjectArrayList names, byte[] prop, int p, int end,
		String encoding)
	{
		while (p + 8 <= end)
		{
			int valueLength = ByteUtil.readUintLE(prop, p, 2);
			int nameIndex = ByteUtil.readUintLE(prop, p + 4, 2);
			int size = ByteUtil.readUintLE(prop, p + 6, 2);
			if (valueLength < 8)
			{
				break;
			}
			if (nameIndex < names.size() && "DefaultValue".equalsIgnoreCase((String) names.get(nameIndex))
				&& p + 8 + size <= end)
			{
				def.defaultIndex = nameIndex;
				def.defaultValue = decodeName(prop, p + 8, size, encoding);
			}
			p += valueLength;
		}
	}

	private String decodeName(byte[] prop, int off, int len, String encoding)
	{
		if (isZero(format))
		{
			return EncodingUtils.decode(prop, off, len, encoding);
		}
		return SqlValueConverter.charsToString(decodeChars(prop, off, len));
	}

	private void applyProperty(ColumnValue col, String name, int type, byte[] prop, int off, int size,
		String encoding)
	throws SQLException
	{
		if ("DefaultValue".equalsIgnoreCase(name))
		{
			col.setValue(decodeName(prop, off, size, encoding));
		}
		else if ("Required".equalsIgnoreCase(name))
		{
			col.setNullable(size > 0 && prop[off] != 0 ? 0 : 1);
		}
		else if ("AllowZeroLength".equalsIgnoreCase(name))
		{
			col.readable = size > 0 && prop[off] != 0;
		}
		else if ("AppendOnly".equalsIgnoreCase(name))
		{
			col.appendOnly = size > 0 && prop[off] != 0;
		}
		else if ("Expression".equalsIgnoreCase(name))
		{
			String expression = decodeName(prop, off, size, encoding);
			col.expression = expression;
			col.setResult(expression);
		}
	}

	/**
	 * The property blob of a new table (MSysObjects.LvProp): the header of the format, the list of
	 * property names, and a block for each column that has a DEFAULT value or is NOT NULL, giving
	 * its DefaultValue (as text) and Required, as applyColumnProperties reads them back.
	 */
	protected byte[] buildLvProp(ColumnValue[] columns, String encoding)
	{
		byte[] result = new byte[4];
		if (isZero(format))
		{
			result[0] = 'K';
			result[1] = 'K';
			result[2] = 'D';
		}
		else
		{
			result[0] = 'M';
			result[1] = 'R';
			result[2] = '2';
		}
		com.valsalia.global.GrowableByteBuffer blocks = new com.valsalia.global.GrowableByteBuffer();
		for (int i = 0; i < columns.length; i++)
		{
			byte[] defaultValue = null;
			if (columns[i].isValueSet() && columns[i].getValue() != null)
			{
				Object value = columns[i].getValue();
				String text = value instanceof String && com.valsalia.aggregate.Operators.isStringOrBinaryType(columns[i].getType())
					? (String) value
					: com.valsalia.aggregate.Operators.appendExpression(new StringBuffer(), value).toString();
				defaultValue = encodeName(text, encoding);
			}
			boolean required = columns[i].getNullable() == 0;
			if (defaultValue == null && !required)
			{
				continue;
			}
			byte[] name = encodeName(columns[i].getString(), encoding);
			int start = blocks.count();
			blocks.writeInt(0);
			// 1: the values of a column
			blocks.writeShort(1);
			blocks.writeInt(6 + name.length);
			blocks.writeShort(name.length);
			blocks.write(name);
			if (defaultValue != null)
			{
				// name 0, DefaultValue, of type memo (12)
				blocks.writeShort(8 + defaultValue.length);
				blocks.writeByte((byte) 0);
				blocks.writeByte((byte) 12);
				blocks.writeShort(0);
				blocks.writeShort(defaultValue.length);
				blocks.write(defaultValue);
			}
			if (required)
			{
				// name 1, Required, of type boolean (1)
				blocks.writeShort(9);
				blocks.writeByte((byte) 0);
				blocks.writeByte((byte) 1);
				blocks.writeShort(1);
				blocks.writeShort(1);
				blocks.writeByte((byte) -1);
			}
			blocks.putIntLE(start, blocks.count() - start);
		}
		if (blocks.count() == 0)
		{
			return result;
		}
		byte[] defaultName = encodeName("DefaultValue", encoding);
		byte[] requiredName = encodeName("Required", encoding);
		com.valsalia.global.GrowableByteBuffer prop = new com.valsalia.global.GrowableByteBuffer();
		prop.write(result);
		// 0x80: the list of property names
		prop.writeInt(6 + 2 + defaultName.length + 2 + requiredName.length);
		prop.writeShort(0x80);
		prop.writeShort(defaultName.length);
		prop.write(defaultName);
		prop.writeShort(requiredName.length);
		prop.write(requiredName);
		prop.write(blocks.toByteArray());
		return prop.toByteArray();
	}

	/** A name or text value as decodeName reads it. */
	private byte[] encodeName(String s, String encoding)
	{
		if (isZero(format))
		{
			return EncodingUtils.encode(s, encoding);
		}
		return encodeString(s);
	}

	/**
	 * Fills the fresh target database from this one through the engine's own code: each user table
	 * is created as CREATE TABLE creates it, with its columns and its indexes, and unless truncate
	 * is set its live rows are copied as INSERT ... SELECT copies them; the relationships are then
	 * added as ALTER TABLE adds a FOREIGN KEY. Saved queries and linked tables are not carried over.
	 */
	protected void compactInto(BaseStream source, IndexCache target, BaseStream targetStore,
		FileOptions options, boolean truncate)
	throws SQLException
	{
		String encoding = options.encoding;
		String schema = target.database.dbFile.getName();
		SystemTable keys = getRelationships(source, encoding);
		java.sql.Connection mds = AccessConnection.openSystemConnection(options, true);
		try
		{
			java.sql.Statement statement = mds.createStatement();
			for (int i = 0; i < entries.length; i++)
			{
				TableInfo info = entries[i];
				if (info.flags != OBJ_TABLE || (info.propertyFlags & 0x80000002) != 0)
				{
					continue;
				}
				AccessDatabase def = loadTable(info, source, encoding);
				String name = info.decodeName(encoding);
				// the columns in the order SELECT * gives them
				int[] order = new int[def.fieldCount];
				Object[] fields = new Object[def.fieldCount];
				for (int j = 0; j < order.length; j++)
				{
					order[j] = def.fields[j].decimals;
					fields[j] = def.fields[j];
				}
				ArrayUtil.sort(order, fields, 0, order.length);
				ObjectArrayList columns = new ObjectArrayList();
				for (int j = 0; j < fields.length; j++)
				{
					columns.add(fields[j]);
				}
				// the indexes, but those only of a relationship (named after it, or with a dot as no
				// other name has), which the relationship writes again
				ObjectArrayList indexes = new ObjectArrayList();
				for (int j = 0; def.relations != null && j < def.relations.statements.length; j++)
				{
					AccessStatement index = def.relations.statements[j];
					String indexName = index.nameAs(encoding);
					if (indexName.indexOf('.') < 0 && keys.findAll("szRelationship", indexName).length == 0)
					{
						ObjectArrayList indexColumns = new ObjectArrayList();
						for (int k = 0; k < index.columnIndexes.length; k++)
						{
							indexColumns.add(def.fields[index.columnIndexes[k]].getStringWithEncoding(encoding));
						}
						indexes.add(new TableConstraint(index.type == 3 ? 139 : index.type == 2 ? 114 : 140,
							indexName, indexColumns));
					}
				}
				target.database.createTable(false, new QualifiedName(null, schema, name, null), columns,
					TableConstraint.group(null, indexes), options);
				if (!truncate)
				{
					statement.executeUpdate("insert into " + AccessConnection.qualifyName(null, schema, name)
						+ " select * from " + AccessConnection.qualifyName(null, database.dbFile.getName(), name));
				}
			}
		}
		finally
		{
			// closed, the connection gives back the tables its inserts hold, which ALTER TABLE needs
			mds.close();
		}
		// each relationship: its rows of MSysRelationships, one a column
		for (int r = 0; r < keys.getRowCount(); r++)
		{
			if (keys.getInt(r, "icolumn") != 0)
			{
				continue;
			}
			int[] rows = keys.findAll("szRelationship", keys.getString(r, "szRelationship"));
			ObjectArrayList columns = new ObjectArrayList();
			ObjectArrayList referenced = new ObjectArrayList();
			for (int k = 0; k < rows.length; k++)
			{
				columns.add(null);
				referenced.add(null);
			}
			for (int k = 0; k < rows.length; k++)
			{
				columns.set(keys.getInt(rows[k], "icolumn"), keys.getString(rows[k], "szColumn"));
				referenced.set(keys.getInt(rows[k], "icolumn"), keys.getString(rows[k], "szReferencedColumn"));
			}
			TableConstraint key = new TableConstraint(195, keys.getString(r, "szRelationship"), columns);
			key.referencedTable = keys.getString(r, "szReferencedObject");
			key.referencedColumns = referenced;
			// an enforced relationship keeps its cascades: bit 1 on update, bit 2 on delete
			int grbit = keys.getInt(r, "grbit");
			key.referenceAction = (grbit & 2) != 0 ? 0 : ((grbit & 0x100) != 0 ? 1 : 0) | ((grbit & 0x1000) != 0 ? 2 : 0);
			ObjectArrayList constraints = new ObjectArrayList();
			constraints.add(key);
			IntHashtable config = new IntHashtable(1);
			config.put(194, constraints);
			target.database.alterTable(new QualifiedName(null, schema, keys.getString(r, "szObject"), null), config,
				pageSize, options);
		}
	}
}
