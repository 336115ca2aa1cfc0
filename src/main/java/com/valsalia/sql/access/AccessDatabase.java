/*
 * Loads a table definition that may span a chain of pages into one byte array, parses its
 * counters, columns, index definitions, names and page maps, and uses that state to count, locate,
 * fetch, insert, update and remove rows and to write a new definition chain. setup or
 * parseTableDefinition must run first, as they set fields, usageMap, ownedPages, relations and
 * indexCache. Row positions are 4-byte references, a 3-byte big-endian page number then a slot
 * byte, with EMPTY_ID and NULL_ID compared by identity as before-first and after-last markers. Row
 * count and auto-number changes are written back into the definition through writePart.
 */
package com.valsalia.sql.access;

import com.valsalia.aggregate.Expression;
import com.valsalia.aggregate.Operators;
import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.concurrent.RegionLock;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.Constants;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.IndexMap;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.IntList;
import com.valsalia.global.LongList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.paradox.ByteArrayList;
import com.valsalia.sql.ColumnRef;
import com.valsalia.sql.ListRowSet;
import com.valsalia.sql.SingleCondition;
import com.valsalia.sql.FetchBuffer;
import com.valsalia.sql.CompositeCondition;
import com.valsalia.sql.Condition;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Holds one table's definition bytes (data, format, pageNumber and pageSize come from AccessPage)
 * plus the metadata parsed from them; data grows past one page when continuation pages are
 * appended.
 */
class AccessDatabase extends AccessPage {
	
	/**
	 * Page cache and allocator for the file; assigned by parseTableDefinition and used by every
	 * page lookup, allocation and page-map walk here.
	 */
	protected IndexCache indexCache ;

	/**
	 * Set by setup only when info.flags is 1 and neither bit of 0x80000002 is set in
	 * info.propertyFlags; stays false without a TableInfo.
	 */
	boolean updatable ;
	/**
	 * For formats 1 to 3, the two-byte value at offset 2, cast to short, plus 8; left at 0 for
	 * format 0.
	 */
	int headerLength ;
	/**
	 * Continuation pages of the definition in chain order; parseTableDefinition uses it to reject
	 * loops, and writeValueChain reuses these pages in the same order before allocating new ones.
	 */
	IntList visitedPages ;
	/**
	 * Four-byte value at offset 8; writeValueChain stores there the definition length minus 8, and
	 * readRowCount counts back from it to reach the trailing per-column section.
	 */
	int recordCount ;
	/**
	 * Live row count: read from the header, replaced once by the scan in countRows, and kept
	 * current by incrementRowCount and decrementRowCount, which also store it at offset 12 (format
	 * 0) or 16.
	 */
	private int pendingCount ;
	/**
	 * False until countRows has scanned the data pages, so the header count read by
	 * parseTableDefinition is not what the first countRows call returns.
	 */
	private boolean loaded = false ;	
	/**
	 * Auto-number counter stored at offset 16 (format 0) or 20; encodeRow raises it and writes it
	 * back.
	 */
	int autoNumber ;
	/**
	 * Position in fields of the last column that is auto increment with type Types.INTEGER, or -1;
	 * encodeRow fills this column on insert.
	 */
	int memoPageIndex = -1 ;
	int [] keyIndexes = null ;
	/**
	 * Byte read after the header counters; parseTableDefinition accepts only 78 and 83, and
	 * writeTableDefinition writes it back unchanged.
	 */
	int tableType ;
	/**
	 * Stored column count; must be at least indexCount and fieldCount, and packRowValues writes it
	 * at the start of each row and sizes its bitmap from it, one bit per column rounded up to
	 * whole bytes.
	 */
	int columnCount ;
	/**
	 * Number of variable-length slots per row; packRowValues builds a table of indexCount + 1
	 * offsets and uses each column's pageSize as its slot.
	 */
	int indexCount ;
	/**
	 * Number of column definitions; a definition with fewer than 1 is rejected.
	 */
	int fieldCount ;	
	/**
	 * Column definitions sorted by the value in each column's length field, with index set to the
	 * array position after sorting.
	 */
	ColumnValue[] fields = null;
	/**
	 * Index definitions and their pages; null when there are none, which readRowValue, writeRecord
	 * and updateValue test before use.
	 */
	ConditionEvaluator relations ;
	/**
	 * Number of entries in the third definition section; each names one index definition through
	 * rowPageIds and has its own name.
	 */
	int rowPageTotal;
	/**
	 * For each entry of that section, the index definition number it refers to, checked to be
	 * below indexDefCount.
	 */
	int [] rowPageIds ;
	/**
	 * Number of index definitions, one AccessStatement each.
	 */
	int indexDefCount ;
	/**
	 * Map of the pages holding this table's rows; every forward and backward row walk goes through
	 * it.
	 */
	UsageMap usageMap ;
	/**
	 * Second page map of the table; findFreePage searches it for a page with room, and pages are
	 * set or cleared in it as they empty and fill.
	 */
	AccessRecord ownedPages ;
	/**
	 * Total storage size of the auto-increment columns, summed in parseTableDefinition.
	 */
	int lengthSum ;
	/**
	 * Two-element rows handed to AccessConnection.buildRecord for format 0; buildOffsetTemplate
	 * overwrites the second element of rows 9 to 13 on each call.
	 */
	private static int [][] offsetTemplate = {
		{1, 2}, {1, 1}, {1, 86}, {1, 67},
		{4, 0}, {4, 43}, {4, 0}, {4, 0},		
		{1, 78}, {2, 0}, {2, 0}, {2, 0},
		{4, 0}, {4, 0}, {4, 0}, {4, 0}
	};
	/**
	 * Written as a four-byte value into the definition header and into every column definition for
	 * formats other than 0; parseTableDefinition skips those four bytes.
	 */
	protected static final int PAGE_LIMIT = 1625 ;
	/**
	 * Same role as offsetTemplate for formats other than 0; rows 11 to 15 are overwritten by
	 * buildOffsetTemplate.
	 */
	private static int [][] offsetTemplateV2 = {
		{1, 2}, {1, 1}, {2, 4025}, {4, 0},
		{4, 63}, {4, PAGE_LIMIT}, {4, 0}, {4, 0},
		{4, 1}, {12, 0}, {1, 78}, {2, 0},
		{2, 0}, {2, 0}, {4, 0}, {4, 0},
		{4, 0}, {4, 0}
	}; 
	
	/**
	 * Column name to position map, built on first use by findFieldIndex and dropped by
	 * parseTableDefinition so that a reparse rebuilds it.
	 */
	private volatile IndexMap nameIndex = null ;	
	/**
	 * Before-first marker returned by seekRecord, findPrevRow and resolveRecord; callers test for
	 * it with ==, so this exact array must be returned.
	 */
	protected static final byte [] EMPTY_ID = new byte[4] ;
	/**
	 * After-last marker; its first three bytes read back through readPageId as 0x7fffff, equal to
	 * MAX_PAGE_ID, and callers also test for it with ==.
	 */
	protected static final byte [] NULL_ID = {127, -1, -1, 0} ;
	/**
	 * Page number a forward scan starts from, and the value findPrevUsed returns when no earlier
	 * used page exists.
	 */
	protected static final int ZERO = 0 ;
	/**
	 * Largest page number a three-byte reference holds as positive; findNextUsed returns it when
	 * no later used page exists.
	 */
	protected static final int MAX_PAGE_ID = 0x7fffff ;
	/**
	 * Offset where writePageHeader stores its refs value.
	 */
	private static int pageIdOffset = 8 ;
	/**
	 * Offset of the two-byte free-space value writePageHeader writes for 4096-byte pages.
	 */
	private static int lengthOffset = 2 ;
	/**
	 * Reset to false by setup.
	 */
	protected boolean closed = false ;
	protected Object [] cachedRows = null ;
	protected Object [] cachedKeys =  null ;
	protected Object [] cachedValues =  null ;
	protected Object [] cachedRefs = null ;
	/**
	 * Set by parseTableDefinition when, in a format other than 0, any column reports type 1118.
	 */
	protected boolean hasLongColumn = false ;
	/**
	 * Column positions that encodeRow handles one by one when this array is not null.
	 */
	protected int[] autoNumberFields;
	/** The index pages of this table read so far, by page number. */
	IntHashtable pageCache = new IntHashtable(16) ;
	/** The referential keys of this table, loaded by AccessTable.loadForeignKeys. */
	Object[] primaryKeys ;
	Object[] foreignKeys ;
	Object[] updateCascadeKeys ;
	Object[] deleteCascadeKeys ;
	boolean foreignKeysLoaded ;
	/** Position of the DefaultValue property among the table's own properties, or -1. */
	int defaultIndex = -1 ;
	/** The table's own DefaultValue property. */
	Object defaultValue ;

	/**
	 * Byte position where the first index section starts: 35 bytes of counters plus the two
	 * four-byte page-map references give 43 in format 0, and 55 plus 8 give 63 otherwise.
	 */
	protected static int getRecordHeaderSize(AccessDatabase db)  {
		return isZero(db.format)? 43: 63 ;
	}	
	
	/**
	 * Bytes of the first index section, 8 per definition in format 0 and 12 otherwise, matching
	 * the 4 + 4 (+ 4) bytes parseTableDefinition reads per entry.
	 */
	protected static int getRecordBytes(AccessDatabase db) {
		return db.indexDefCount * (isZero(db.format)? 8: 12) ;
	}
	
	/**
	 * Reads one byte of column definition fieldIndex: offset 1 in format 0, 5 otherwise. For
	 * format 0 with two index definitions and fieldIndex 1, base is 43 + 16 + 18 = 77 and the byte
	 * at 78 is returned.
	 */
	protected static int getFieldValue(AccessDatabase db, int fieldIndex) {
		int base = getRecordHeaderSize(db) + getRecordBytes(db) + fieldIndex * (isZero(db.format)? 18: 25);
		int offset = isZero(db.format)? 1: 5 ;
		return ByteUtil.unsignedByte(db.data[base + offset]) ;
	}
	
	/**
	 * Bytes of all column definitions, 18 each in format 0 and 25 otherwise.
	 */
	protected static int getFieldDefBytes(AccessDatabase db) {
		return db.fieldCount * (isZero(db.format)? 18: 25);
	}
	
	/**
	 * Walks fieldCount length-prefixed names from start, with a one-byte prefix in format 0 and a
	 * two-byte little-endian prefix otherwise, and returns the bytes covered; names of 3 and 5
	 * bytes in format 1 give 2 + 3 + 2 + 5 = 12.
	 */
	protected static int getFieldNamesLength(AccessDatabase db, int start) {
		int pos = start ;
		int length ;
		for (int i = 0; i < db.fieldCount; i++) {
			if (isZero(db.format)) {
				length = ByteUtil.unsignedByte(db.data[pos]) ;
				pos++ ;
			}
			else {
				length = ByteUtil.readUintLE(db.data, pos, 2) ;
				pos += 2 ;
			}
			pos += length ;
		}
		return pos - start ;
	}
	
	/**
	 * Bytes of the second index section: per definition 30 bytes of column slots, 4 for the page
	 * map, 4 more and a type byte make 39 in format 0; other formats add 4 ahead and 9 around the
	 * type byte, giving 52.
	 */
	protected static int getIndexDefSize(AccessDatabase db) {
		return db.indexDefCount * (isZero(db.format)? 39: 52);
	}
	
	/**
	 * Bytes of the third section: 20 per entry in format 0 (4 + 4 + 1 + 4 + 4 + 2 + 1), plus 8
	 * more per entry otherwise, giving 28.
	 */
	protected static int getIndexDefBytes(AccessDatabase db) {
		return db.rowPageTotal * (isZero(db.format)? 20: 28);
	}
	
	/**
	 * Same walk as getFieldNamesLength but over the rowPageTotal names that close the third
	 * section.
	 */
	protected static int getIndexNamesLength(AccessDatabase db, int start) {
		int pos = start ;
		int length ;
		for (int i = 0; i < db.rowPageTotal; i++) {
			if (isZero(db.format)) {
				length = ByteUtil.unsignedByte(db.data[pos]) ;
				pos++ ;
			}
			else {
				length = ByteUtil.readUintLE(db.data, pos, 2) ;
				pos += 2 ;
			}
			pos += length ;
		}
		return pos - start ;
	}

	/**
	 * Size of the trailing per-column section: each column flagged nullable has a 10-byte entry
	 * (2-byte column number and two 4-byte references) and the 0xffff terminator adds 2, so three
	 * such columns give 32.
	 */
	protected static int getNullableFieldsSize(AccessDatabase db) {
		int nullable = 0 ;
		for (int i = 0; i < db.fields.length; i++) {
			if (db.fields[i].nullable) {
				nullable++ ;						
			}
		}
		return nullable * 10 + 2 ;
	}	
	
	/**
	 * Counts back from recordCount by the trailing section's size and returns the two-byte value
	 * opening entry index, which parseTableDefinition reads as a column number; this lines up only
	 * when recordCount marks where that section ends.
	 */
	protected static int readRowCount(AccessDatabase db, int index) {
		int pos = db.recordCount - getNullableFieldsSize(db) + index * 10 ;
		return ByteUtil.readUintLE(db.data, pos, 2) ;
	}
	
	/**
	 * Appends each index definition name, decoded with encoding, whose column list contains
	 * column; names already present are skipped so each appears once, and nothing is added when
	 * the table has no index definitions.
	 */
	protected static void addMatchingRelationNames(ObjectArrayList names,
		AccessDatabase db, int column, String encoding)
	{		
		if (db.relations == null) {
			return ;
		}
		for (int i = 0; i < db.relations.statements.length; i++) {
			AccessStatement statement = db.relations.statements[i] ;
			String name = statement.nameAs(encoding) ;				
			if (names.indexOf(name) >= 0) {
				continue ;
			}
			for (int j = 0; j < statement.columnIndexes.length; j++) {
				if (column == statement.columnIndexes[j]) {
					names.add((Object)name) ;
					break ;
				}
			}
		}		
	}
	
	protected int getMaxPageCount() {
		return indexCache.sortOrder ;
	}

	protected int getPageSize() {
		return indexCache.codePage ;
	}
	
	protected int getRowLimit() {
		return indexCache.languageId ;
	}
	
	protected int getColumnLimit() {
		return indexCache.fileFormatRevision ;
	}
	
	/**
	 * The first call sums countLiveRows over every page in usageMap, from page 0 until
	 * findNextUsed gives MAX_PAGE_ID, caches the sum in pendingCount and sets loaded; later calls
	 * return that cached value, which row inserts and removals keep current.
	 */
	protected int countRows(BaseStream stream) throws SQLException {		
		if (loaded) {
			return pendingCount ;
		}
		synchronized(this) {
			// Checked again under the lock so callers racing on the first call scan the pages only
			// once.
			if (loaded) {
				return pendingCount ;
			}		
			int pageId = 0 ;
			int count = 0 ;
			for ( ; ; ) {
				pageId = this.usageMap.findNextUsed(pageId, this.indexCache, stream) ;
				if (pageId == MAX_PAGE_ID) {
					break ;
				}
				AccessDataPage page = loadDataPage(pageId, stream) ;				
				count += page.countLiveRows() ;										
			}
			pendingCount = count ;
			loaded = true ;			
			return pendingCount ;			
		}		
	}	
	
	/**
	 * Maps a column number, as stored in index definitions and the trailing section, to the
	 * position in fields whose length value equals it; an unmatched number means the definition
	 * names a column it lacks, so it is reported as an invalid definition page.
	 */
	protected int findFieldIndexByPage(int pageId) throws SQLException {
		for (int i = 0; i < fields.length; i++) {			
			if (fields[i].length == pageId) {				
				return i ;
			}
		}
		throw SQLState.SQLException(
			"An invalid Access table definition page " + this.pageNumber,
			139264
		) ;
	}	
	
	/**
	 * Only wraps the page bytes; the table state stays unset until parseTableDefinition runs.
	 */
	protected AccessDatabase(AccessPage page, int pageIndex, byte [] data) throws SQLException {
		super(page, pageIndex, data) ;
	}	
	
	/**
	 * Parses the definition section by section at a running offset pos: header counters, first
	 * index entries, column definitions, column names, index column lists, index-name entries and
	 * names, and per-column page maps ending at 0xffff. Section sizes depend on format, so every
	 * skip of extra bytes is needed to keep pos aligned with the next section.
	 */
	protected void parseTableDefinition(IndexCache indexCache, BaseStream stream) throws SQLException {
		this.indexCache = indexCache ;
		// Only page type 2 is a definition page; any other type is rejected before anything is
		// parsed.
		if (getPageType() != 2) {
			throw SQLState.SQLException(
				"An invalid Access table definition page " + this.pageNumber,
				139264
			);
		}
		switch (this.format) {
		case 0 :
			// Format 0 pages carry 'V','C' at offsets 2 and 3, where other formats keep a two-byte
			// value instead.
			if (this.data[2] != 'V' || this.data[3] != 'C') {
				throw SQLState.SQLException(
					"An invalid Access table definition page at " +
					this.pageNumber, 139264
				);
			}
			break ;
		case 1 :
		case 2 :
		case 3 :
			// The short cast turns values above 32767 negative before the 8 is added.
			this.headerLength = (short)ByteUtil.readUintLE(this.data, 2, 2) + 8 ;
			break ;
		default :
			break ;
		}
		// Offset 4 links to the next definition page; 0 ends the chain.
		int nextPage = ByteUtil.readUintLE(this.data, 4, 4) ;
		this.visitedPages = new IntList(5) ;
		while (nextPage != 0) {
			// A page seen twice would make the chain loop forever, so it is treated as a malformed
			// definition.
			if (this.visitedPages.contains(nextPage)) {
				throw SQLState.SQLException(
					"An invalid Access table definition page " + nextPage,
					139264
				);
			}
			this.visitedPages.add(nextPage) ;
			byte [] nextData = new byte[this.pageSize] ;
			if (stream.readAt(nextPage * this.pageSize, nextData) != this.pageSize) {
				throw SQLState.SQLException(
					"An invalid Access table definition page " + nextPage,
					139264
				);
			}
			// Continuation pages must be type 2 pages as well.
			if (nextData[0] != 2) {
				throw SQLState.SQLException(
					"Failed to find table definition page " + nextPage,
					139264
				) ;
			}			
			nextPage = ByteUtil.readUintLE(nextData, 4, 4) ;
			// Each continuation's 8-byte header is dropped and its payload appended, so all later
			// offsets treat the definition as one contiguous buffer; with 4096-byte pages and one
			// continuation, data grows to 4096 + 4088 = 8184 bytes and the continuation's byte 8
			// lands at 4096.
			this.data = ArrayUtil.copyBytes(this.data, 0,
				this.data.length, this.data.length + this.pageSize - 8
			) ;			
			ArrayUtil.copyBytesInto(nextData, 8, this.data, this.data.length - this.pageSize + 8, this.pageSize - 8) ;
		}
		int pos = 8 ;
		this.recordCount = ByteUtil.readUintLE(this.data, pos, 4) ;
		pos += 4 ;
		// Formats other than 0 have four extra bytes here, so the row count sits at 12 in format 0
		// and 16 otherwise, and the auto-number counter at 16 or 20.
		if (isNonZero(this.format)) {
			pos += 4 ;
		}
		this.pendingCount = ByteUtil.readUintLE(this.data, pos, 4) ;
		pos += 4 ;
		this.autoNumber = ByteUtil.readUintLE(this.data, pos, 4) ;
		pos += 4 ;
		// Sixteen more header bytes in formats other than 0 precede the table type.
		if (isNonZero(this.format)) {
			pos += 16 ;
		}
		this.tableType = this.data[pos] ;
		switch (this.tableType) {
		case 78 :
		case 83 :
			break ;
		default :
			throw SQLState.SQLException(
				"An unknown Access database page " + this.pageNumber,
				139264
			) ;
		}
		pos++ ;
		this.columnCount = ByteUtil.readUintLE(this.data, pos, 2) ;
		pos += 2 ;
		this.indexCount = ByteUtil.readUintLE(this.data, pos, 2) ;
		pos += 2 ;
		this.fieldCount = ByteUtil.readUintLE(this.data, pos, 2) ;
		pos += 2 ;
		this.rowPageTotal = ByteUtil.readUintLE(this.data, pos, 4) ;
		pos += 4 ;
		this.indexDefCount = ByteUtil.readUintLE(this.data, pos, 4) ;
		pos += 4 ;
		// Rejects counts that contradict each other or exceed the loaded bytes before any of them
		// sizes an array.
		if (this.columnCount < this.indexCount || this.columnCount < this.fieldCount ||
			this.rowPageTotal < this.indexDefCount || this.fieldCount < 1 || this.indexDefCount < 0 ||
			this.rowPageTotal > this.data.length)
		{
			throw SQLState.SQLException(
				"An invalid Access table definition page " + this.pageNumber, 139264
			) ;
		}
		// Read row usage map
		this.usageMap = new UsageMap(this.data, pos, indexCache, stream) ;
		pos += 4 ;
		// The second four-byte reference after the row map is the table's other page map, kept in
		// ownedPages.
		this.ownedPages = new AccessRecord(this.data, pos, indexCache, stream) ;
		pos += 4 ;
		// First index section: two four-byte values per definition, plus four skipped bytes
		// outside format 0; columnCount receives the entry's byte position, not a count.
		AccessStatement [] statements = new AccessStatement[this.indexDefCount] ;
		for (int i = 0; i < this.indexDefCount; i++) {
			statements[i] = new AccessStatement(this) ;
			statements[i].columnCount = pos ;
			statements[i].pageOffset = ByteUtil.readUintLE(this.data, pos, 4) ;
			pos += 4 ;
			statements[i].rowIndex = ByteUtil.readUintLE(this.data, pos, 4) ;
			if (statements[i].pageOffset < 0 || statements[i].rowIndex < 0) {
				throw SQLState.SQLException(
					"An invalid Access table definition page " + this.pageNumber, 139264
				) ;
			}
			pos += 4 ;
			if (isNonZero(this.format)) {
				pos += 4 ;				
			}
		}
		this.fields = new ColumnValue[this.fieldCount] ;
		this.nameIndex = null ;
		// Column definitions are fixed-size records, 18 bytes in format 0 and 25 otherwise, each
		// decoded by RowCursor.readColumnDef.
		for (int i = 0; i < this.fieldCount; i++) {
			this.fields[i] = new ColumnValue() ;
			RowCursor.readColumnDef(this.format, this.fields[i], this.data, pos) ;
			if (isZero(this.format)) {
				pos += 18 ;
			}
			else {
				pos += 25 ;
				if (!this.hasLongColumn && this.fields[i].getType() == 1118) {
					this.hasLongColumn = true ;
				}
			}
		}
		int columnNameLength ;
		// Names follow in definition order; format 0 keeps raw bytes so they can later be decoded
		// with a connection encoding, while other formats decode the text here.
		for (int i = 0; i < this.fieldCount; i++) {
			if (isZero(this.format)) {
				columnNameLength = ByteUtil.unsignedByte(this.data[pos]) ;
				pos++ ;
			}
			else {
				columnNameLength = ByteUtil.readUintLE(this.data, pos, 2) ;
				pos += 2 ;
			}
			if (isZero(this.format)) {
				this.fields[i].setColumnName(ArrayUtil.copyBytes(this.data, pos, columnNameLength)) ;
			}
			else {
				this.fields[i].setColumnName(decodeText(this.data, pos, columnNameLength, false)) ;
			}
			pos += columnNameLength ;
		}
		// Each column's length value is the sort key, so after ArrayUtil.sort fields follows that
		// order and index below is the position in the sorted array.
		int [] indexes = new int[this.fieldCount] ;
		for (int i = 0; i < this.fieldCount; i++) {
			indexes[i] = this.fields[i].length ;
		}
		ArrayUtil.sort(indexes, this.fields, 0, this.fieldCount) ;
		// Ends as the last qualifying column, or -1 when none qualifies.
		this.memoPageIndex = -1 ;
		for (int i = 0; i < this.fieldCount; i++) {
			ColumnValue column = this.fields[i] ;
			column.index = i ;
			if (column.isAutoIncrement() && column.getType() == Types.INTEGER) {
				this.memoPageIndex = i ;
			}
		}
		// Auto-increment columns with offset 0 are packed one after another: two such columns of
		// storage size 4 and 8 get offsets 0 and 4, lengthSum 12 and fixedIndex 0 and 1.
		int autoOffset = 0 ;
		this.lengthSum = 0 ;
		int autoNumberIndex = 0 ;
		for (int i = 0; i < this.fieldCount; i++) {
			if (this.fields[i].autoIncrement) {
				if (this.fields[i].offset == 0) {
					this.fields[i].offset = autoOffset ;
					autoOffset += this.fields[i].getStorageSize() ;
				}
				this.lengthSum += this.fields[i].getStorageSize() ;
				this.fields[i].fixedIndex = autoNumberIndex++ ;
			}
		}		
		// Second index section: per definition up to ten three-byte column slots, then the page
		// map, a four-byte value and the type byte.
		for (int i = 0; i < this.indexDefCount; i++) {
			if (isNonZero(this.format)) {
				pos += 4 ;
			}
			IntList columnIndexes = new IntList() ;
			boolean [] sortReversed = new boolean[10] ;
			for (int j = 0; j < 10; j++) {
				// Each slot is a two-byte column number and a flag byte; 0xffff ends the list
				// early, but pos still advances by the full 30 bytes below.
				int columnPage = ByteUtil.readUintLE(this.data, pos + j * 3, 2) ;
				if (columnPage == 0xffff) {
					break ;
				}
				columnIndexes.add(findFieldIndexByPage(columnPage)) ;
				// A clear bit 0 marks the column as descending, and any descending column sets
				// endOfData, which buildRowSet later uses to reverse criteria.
				if ((ByteUtil.unsignedByte(this.data[pos + j * 3 + 2]) & 1) == 0) {
					statements[i].endOfData = true ;
					sortReversed[j] = true ;
				}
			}
			pos += 30 ;
			statements[i].columnIndexes = columnIndexes.toArray() ;
			statements[i].descending = new boolean[statements[i].columnIndexes.length] ;
			for (int j = 0; j < statements[i].columnIndexes.length; j++) {
				// totalSize sums getSize over the index's columns.
				statements[i].totalSize += this.fields[statements[i].columnIndexes[j]].getSize() ;
				statements[i].descending[j] = sortReversed[j] ;
			}
			statements[i].stateMachine = new UsageMap(this.data, pos, indexCache, stream) ;
			pos += 4 ;
			statements[i].paramCount = ByteUtil.readUintLE(this.data, pos, 4) ;
			pos += 4 ;
			if (isZero(this.format)) {
				statements[i].sqlType = this.data[pos] ;
				pos++ ;
			}
			else {
				pos += 4 ;
				statements[i].sqlType = this.data[pos] ;
				pos++ ;
				pos += 5 ;	
			}			
		}
		// Third section: rowPageTotal entries, each pointing at an index definition by number;
		// several entries may share one definition, and later ones overwrite its flags, offset,
		// status, length and kind.
		IntIntMap names = new IntIntMap(this.rowPageTotal) ;
		this.rowPageIds = new int[this.rowPageTotal] ;
		for (int i = 0; i < this.rowPageTotal; i++) {
			if (isNonZero(this.format)) {
				pos += 4 ;
			}
			pos += 4 ;
			int rowPageId = ByteUtil.readUintLE(this.data, pos, 4) ;
			// A number outside 0 to indexDefCount - 1 would index past statements, so it is
			// rejected.
			if (rowPageId < 0 || rowPageId >= this.indexDefCount) {
				throw SQLState.SQLException(
					"An invalid Access table definition page " + this.pageNumber, 139264
				) ;
			}
			this.rowPageIds[i] = rowPageId ;
			pos += 4 ;
			statements[rowPageId].flags = this.data[pos] ;
			boolean unique = statements[rowPageId].flags != 0 ;
			pos++ ;
			// An entry with a zero flag byte is always mapped to its definition in names and sets
			// its type; one with a nonzero flag does so only when names has no value under the
			// definition number.
			boolean type = !unique || names.get(rowPageId) < 0 ;
			if (type) {
				names.put(i, rowPageId) ;
			}
			statements[rowPageId].offset = ByteUtil.readUintLE(this.data, pos, 4) ;			
			pos += 4 ;
			statements[rowPageId].status = ByteUtil.readUintLE(this.data, pos, 4) ;
			pos += 4 ;
			statements[rowPageId].length = (short)ByteUtil.readUintLE(this.data, pos, 2) ;
			pos += 2 ;
			statements[rowPageId].kind = this.data[pos] ;
			if (type) {
				// Type 3 when bit 0 of the kind byte is set, else 2 when bit 0 of sqlType is set,
				// else 1.
				if ((this.data[pos] & 1) != 0) {
					statements[rowPageId].type = 3 ;
				}
				else if ((statements[rowPageId].sqlType & 1) != 0) {
					statements[rowPageId].type = 2 ;
				}
				else {
					statements[rowPageId].type = 1 ;
				}
			}
			pos++ ;
			if (isNonZero(this.format)) {
				pos += 4 ;
			}
		}
		// Only single-column definitions mark their column: type 3 as primary key and type 2 as
		// indexed; multi-column ones leave column flags unchanged.
		for (int i = 0; i < this.indexDefCount; i++) {
			if (statements[i].columnIndexes.length == 1) {
				switch (statements[i].type) {
				case 2 :
					this.fields[statements[i].columnIndexes[0]].setIndexed(true) ;
					break ;
				case 3 :
					this.fields[statements[i].columnIndexes[0]].setPrimaryKey(true) ;
					break ;
				default :
					break ;
				}
			}
		}
		// Every entry has a name and pos must pass all of them, but only entries recorded in names
		// give their definition a name.
		for (int i = 0; i < this.rowPageTotal; i++) {
			int length ;
			if (isZero(this.format)) {
				length = ByteUtil.unsignedByte(this.data[pos]) ;
				pos++ ;
			}
			else {
				length = ByteUtil.readUintLE(this.data, pos, 2) ;
				pos += 2 ;
			}			
			int index = names.get(i) ;
			if (index >= 0) {
				if (isZero(this.format)) {
					statements[index].setName(ArrayUtil.copyBytes(this.data, pos, length)) ;
				}
				else {
					statements[index].setName(decodeText(this.data, pos, length, false)) ;
				} 
			}
			pos += length ;
		}
		// relations stays null for a table without index definitions.
		if (statements.length != 0) {
			this.relations = new ConditionEvaluator(statements, this, stream) ;
		}
		// Trailing section: per column a two-byte column number and two four-byte references,
		// ending at 0xffff; only columns flagged nullable may appear, and their maps are what
		// findFreePage and encodeMemo use to place that column's separately stored values.
		for ( ; ; ) {
			int columnIndex = ByteUtil.readUintLE(this.data, pos, 2) ;
			pos += 2 ;
			if (columnIndex == 0xffff) {
				break ;
			}
			int fieldIndex = findFieldIndexByPage(columnIndex) ;
			if (!this.fields[fieldIndex].nullable) {
				throw SQLState.SQLException(
					"An invalid Access table definition page " + this.pageNumber, 139264
				) ;
			}
			this.fields[fieldIndex].usageMap = new UsageMap(this.data, pos, indexCache, stream) ;
			pos += 4 ;
			this.fields[fieldIndex].column = new AccessRecord(this.data, pos, indexCache, stream) ;
			pos += 4 ;
		}
	}
	
	/**
	 * Builds a new definition in memory with the section layout parseTableDefinition reads,
	 * creating along the way the pages and reference rows it points to, writes it as a page chain
	 * through writeValueChain, and finally hands java_decode_dst the file positions of recorded
	 * status values and the new page number. The row count is written as 0, and the auto-number
	 * counter as 0 when append is true.
	 */
	protected void writeTableDefinition(int pageNumber, IndexCache indexIndex,
		BaseStream stream, 
		FileOptions dbc, 
		RecordIndex java_decode_dst,
		boolean append) throws SQLException
	{
		GrowableByteBuffer ob = new GrowableByteBuffer(indexIndex.pageSize) ;
		// Byte 0 is copied from this page, which parseTableDefinition requires to be 2.
		ob.writeByte(this.data[0]) ;
		ob.writeByte((byte)0x1) ;
		switch (indexIndex.format) {
		case 0 :
			ob.writeByte((byte)'V') ;
			ob.writeByte((byte)'C') ;
			break ;
		case 1 :
		case 2 :
		case 3 :
			ob.writeShort(4025) ;
			break ;
		default :
			break ;
		}
		// Link to the next page, filled in by writeValueChain.
		ob.writeInt(0) ;
		switch (indexIndex.format) {
		case 0 :
			// Placeholder at offset 8; writeValueChain replaces it with the definition length
			// minus 8.
			ob.writeInt(43) ;
			break ;
		case 1 :
		case 2 :
		case 3 :
			ob.writeInt(63) ;
			break ;
		default :
			break ;
		}
		if (isNonZero(indexIndex.format)) {
			ob.writeInt(PAGE_LIMIT) ;
		}
		// Row count of the new definition starts at 0; the counter after it is kept unless append
		// is set.
		ob.writeInt(0) ;
		ob.writeInt(append? 0: this.autoNumber) ;
		if (isNonZero(indexIndex.format)) {
			ob.writeInt(1) ;
			ob.writeInt(0) ;
			ob.writeInt(0) ;
			ob.writeInt(0) ;
		}
		ob.writeByte((byte)this.tableType) ;
		ob.writeShort(this.columnCount) ;
		ob.writeShort(this.indexCount) ;
		ob.writeShort(this.fieldCount) ;
		ob.writeInt(this.rowPageTotal) ;
		ob.writeInt(this.indexDefCount) ;
		ob.writeInt(0) ;
		// Each of the table's two page maps gets a blank row, 133 bytes in format 0 or 69
		// otherwise, on a data page; its reference, the slot byte then a three-byte little-endian
		// page number, is patched over the zero placeholder at offset 35 or 55, and the second at
		// 39 or 59, where parseTableDefinition reads usageMap and ownedPages.
		byte [] arr = new byte[isZero(indexIndex.format)? 133: 69] ;
		AccessDataPage page = selectDataPage(arr.length, null, null, indexIndex, stream) ;
		byte [] b = page.appendRow(arr, false, indexIndex, stream) ;
		byte [] sx = new byte[4] ;
		ByteUtil.writeUintLE(readPageFlag(b), sx, 0, 1) ;
		ByteUtil.writeUintLE(readPageId(b), sx, 1, 3) ;
		ArrayUtil.copyBytesInto(sx, ob.getBuffer(), isZero(indexIndex.format)? 35: 55) ;
		ob.writeInt(0) ;
		// Passing page lets the second row share the first row's page while it has room.
		AccessDataPage page2 = selectDataPage(arr.length, page, null, indexIndex, stream) ;
		byte [] b2 = page2.appendRow(arr, false, indexIndex, stream) ;
		ByteUtil.writeUintLE(readPageFlag(b2), sx, 0, 1) ;
		ByteUtil.writeUintLE(readPageId(b2), sx, 1, 3) ;
		ArrayUtil.copyBytesInto(sx, ob.getBuffer(), isZero(indexIndex.format)? 39: 59) ;
		// First index section, written as zeros.
		for (int i = 0; i < this.indexDefCount; i++) {
			ob.writeInt(0) ;
			ob.writeInt(0) ;
			if (isNonZero(indexIndex.format)) {
				ob.writeInt(0) ;
			}
		}
		for (int i = 0; i < this.fieldCount; i++) {
			ColumnValue field = this.fields[i] ;
			// Column definition fields in the order readColumnDef reads them; outside format 0
			// PAGE_LIMIT follows the type byte.
			ob.writeByte(field.numericType) ;			
			if (isNonZero(indexIndex.format)) {
				ob.writeInt(PAGE_LIMIT) ;
			}
			ob.writeShort(field.length) ;
			ob.writeShort(field.pageSize) ;
			ob.writeShort(field.decimals) ;			
			if (isZero(indexIndex.format)) {				
				ob.writeShort(0) ;
				// NUMERIC and DECIMAL columns store precision and scale; other types get 4 and 8.
				ob.writeByte((byte)(field.getType() == Types.NUMERIC ||
					field.getType() == Types.DECIMAL ? field.getPrecision(): 4)) ;
				ob.writeByte((byte)(field.getType() == Types.NUMERIC ||
					field.getType() == Types.DECIMAL ? field.getScale(): 8)) ;
				ob.writeShort(0xA803) ;
			}
			else {
				ob.writeByte((byte)(field.getType() == Types.NUMERIC ||
					field.getType() == Types.DECIMAL ? field.getPrecision(): 4)) ;
				ob.writeByte((byte)(field.getType() == Types.NUMERIC ||
					field.getType() == Types.DECIMAL ? field.getScale(): 8)) ;
				ob.writeShort(0) ;
			}
			ob.writeByte(field.typeFlag) ;
			if (isNonZero(indexIndex.format)) {
				// Bit 0 comes from wasNull and bit 0x20 from updatable.
				int flags = 0 ;
				if (field.wasNull) {
					flags |= 1 ;
				}
				if (field.updatable) {
					flags |= 0x20 ;
				}
				ob.writeByte((byte)flags) ;
				ob.writeInt(0) ;
			}
			ob.writeShort(field.offset) ;
			ob.writeShort(field.getStorageSize()) ;
		}	
		// Column names in fields order, with a one-byte length in format 0 (encoded with
		// dbc.encoding) and a two-byte length otherwise.
		for (int i = 0; i < this.fieldCount; i++) {
			String name = this.fields[i].getString() ;
			byte [] b4 = null ;
			if (isZero(indexIndex.format)) {
				b4 = SqlValueConverter.toBytes(name, dbc.encoding) ;
				ob.writeByte((byte)b4.length) ;
			}
			else {
				b4 = encodeString(name) ;
				ob.writeShort((short)b4.length) ;
			}
			ob.write(b4) ;
		}
		AccessDataPage page3 = null ;
		// Second index section, per definition: column slots, a new index page with its reference
		// row, and the type byte.
		for (int i = 0; i < this.indexDefCount; i++) {
			if (isNonZero(indexIndex.format)) {
				ob.writeInt(0x783) ;
			}
			for (int j = 0; j < this.relations.statements[i].columnIndexes.length; j++) {
				ob.writeShort(this.fields[this.relations.statements[i].columnIndexes[j]].length) ;
				// 0 marks a descending column and 1 an ascending one, matching
				// parseTableDefinition, which treats a clear bit 0 as descending; unused slots up
				// to ten get 0xffff and a zero flag.
				ob.writeByte((byte)(this.relations.statements[i].descending[j]? 0: 1)) ;
			}
			for (int k = this.relations.statements[i].columnIndexes.length; k < 10; k++) {
				ob.writeShort(-1) ;
				ob.writeByte((byte)0) ;
			}
			// Each definition gets an empty page from IndexPage.buildPage on a freshly allocated
			// page, and a row from buildPageBytes naming that page is appended to a data page; the
			// row's reference fills the slot parseTableDefinition reads as stateMachine, and the
			// page number the slot it reads as paramCount.
			byte[] page_data_z = IndexPage.buildPage(indexIndex, (byte)4, 0, 0, 0, 0, (short)0) ;
			int newPageNumber = indexIndex.allocatePage(stream) ;
			stream.writeAt(newPageNumber * indexIndex.pageSize, page_data_z) ;
			byte[] page_ref = buildPageBytes(indexIndex, newPageNumber) ;
			page3 = selectDataPage(page_ref.length, page3, null, indexIndex, stream) ;
			byte[] row_id = page3.appendRow(page_ref, false, indexIndex, stream) ;
			int fid = readPageFlag(row_id) ;
			int pid = readPageId(row_id) ;
			byte [] x = new byte[4] ;
			x[0] = (byte)fid ;
			ByteUtil.writeUintLE(pid, x, 1, 3) ;
			ob.write(x) ;
			ob.writeInt(newPageNumber) ;
			if (isNonZero(indexIndex.format)) {
				ob.writeInt(0x0) ;
			}
			ob.writeByte(this.relations.statements[i].sqlType) ;
			if (isNonZero(indexIndex.format)) {
				ob.writeByte((byte)0x0) ;
				ob.writeInt(0) ;
			}
		}
		// Maps each nonzero status value to the buffer offsets where it is written, so they can
		// become file positions once the chain's first page is known.
		IntHashtable memohash = new IntHashtable(32) ;
		for (int i = 0; i < this.rowPageTotal; i++) {
			if (isNonZero(indexIndex.format)) {
				ob.writeInt(0x783) ;
			}
			// Third section entries: entry number, definition number, then that definition's
			// flags, offset, status, length and kind.
			ob.writeInt(i) ;
			ob.writeInt(this.rowPageIds[i]) ;
			AccessStatement lookup = this.relations.statements[this.rowPageIds[i]] ;
			ob.writeByte(lookup.flags) ;
			ob.writeInt(lookup.offset) ;
			if (lookup.status != 0) {
				RecordIndex.appendValue(memohash, lookup.status, ob.count()) ;
			}
			ob.writeInt(lookup.status) ;
			ob.writeShort(lookup.length) ;
			ob.writeByte(lookup.kind) ;
			if (isNonZero(indexIndex.format)) {
				ob.writeInt(0) ;
			}
		}
		// Entry names, cut to at most 128 bytes, with a one- or two-byte length prefix as for
		// column names.
		for (int i = 0; i < this.rowPageTotal; i++) {
			AccessStatement lookup = this.relations.statements[this.rowPageIds[i]] ;
			byte [] x = null ;
			if (isZero(indexIndex.format)) {
				x = SqlValueConverter.toBytes(lookup.nameAs(dbc.encoding), dbc.encoding) ;
				if (x.length > 128) {
					x = ArrayUtil.copyBytes(x, 0, 128) ;
				}
				ob.writeByte((byte)x.length) ;
			}
			else {
				x = encodeString(lookup.nameAs(dbc.encoding)) ;
				if (x.length > 128) {
					x = ArrayUtil.copyBytes(x, 0, 128) ;
				}
				ob.writeShort((short)x.length) ;
			}
			ob.write(x) ;
		}
		// Trailing per-column section for nullable columns, closed by 0xffff and eight zero bytes.
		writeMemoChains(ob, page2, indexIndex, fields, stream, dbc ) ;
		ob.writeShort(-1) ;
		ob.writeIntBigEndian(0x0) ;
		ob.writeIntBigEndian(0x0) ;
		// db is null and pageId -1, so every page of the chain is newly allocated.
		int new_page_id = writeValueChain(null, -1, ob.toByteArray(), indexIndex, stream, dbc.encoding) ;
		if (memohash.getCount() != 0) {
			int[] keys = memohash.keys() ;
			// Each recorded offset becomes a file position by adding new_page_id * pageSize.
			for (int k = 0; k < keys.length; k++) {
				LongList p = (LongList)memohash.get(keys[k]) ;
				for (int j = 0; j < p.getSize(); j++) {
					java_decode_dst.emit(new_page_id * indexIndex.pageSize + p.get(j), keys[k], stream) ;
				}
			}
		}
		// The top eight bits of pageNumber are kept and the lower 24 replaced by the new page:
		// 0x01000005 with new page 0x20 gives 0x01000020.
		java_decode_dst.flush(pageNumber, (pageNumber & ~0xffffff) | new_page_id, stream) ;
	}
	
	/**
	 * Names of the definition's columns in its column order, decoded with encoding.
	 */
	protected String [] columnNamesOf(AccessStatement statement, String encoding) {
		String [] names = new String[statement.columnIndexes.length] ;
		for (int i = 0; i < names.length; i++) {
			names[i] = this.fields[statement.columnIndexes[i]].getStringWithEncoding(encoding) ;
		}
		return names ;
	}	
	
	/**
	 * Next data page after pageId in usageMap, or null once findNextUsed reports MAX_PAGE_ID.
	 */
	protected AccessDataPage nextPage(int pageId, BaseStream stream) throws SQLException {
		int nextPage = this.usageMap.findNextUsed(pageId, this.indexCache, stream) ;
		if (nextPage == MAX_PAGE_ID) {
			return null ;
		}
		return loadDataPage(nextPage, stream) ;
	}
	
	/**
	 * Synchronized so concurrent callers on this table reach IndexCache.getDataPage one at a time.
	 */
	protected synchronized AccessDataPage loadDataPage(int page_number, BaseStream stream)
		throws SQLException
	{
		return IndexCache.getDataPage(page_number, this, this.indexCache, stream) ;
	}
	
	/**
	 * Fills five rows of the shared template, rows 9 to 13 in format 0 and 11 to 15 otherwise,
	 * with recordBytes, recordBytes - adjust, recordBytes, dataStart and dataStart, then builds
	 * the record from the whole template; recordBytes 100, adjust 4 and dataStart 60 give 100, 96,
	 * 100, 60 and 60.
	 */
	protected static byte [] buildOffsetTemplate(IndexCache indexCache,
		int recordBytes, int adjust, int dataStart)
	{
		int [][] template = isZero(indexCache.format)? offsetTemplate: offsetTemplateV2 ;
		int pos = 9 ;
		if (isNonZero(indexCache.format)) {
			pos = 11 ;
		}
		template[pos++][1] = recordBytes ;
		template[pos++][1] = recordBytes - adjust ;
		template[pos++][1] = recordBytes ;
		template[pos++][1] = dataStart ;
		template[pos++][1] = dataStart ;		
		return AccessConnection.buildRecord(template) ;
	}
	
	/**
	 * Reference row of 133 bytes in format 0 or 69 otherwise: the page number as four
	 * little-endian bytes from offset 1 and a 1 at offset 5.
	 */
	protected static byte [] buildPageBytes(AccessPage indexIndex, int pageNumber) {
		byte [] bytes = new byte[isZero(indexIndex.format)? 133: 69] ;
		ByteUtil.writeUintLE(pageNumber, bytes, 1, 4) ;
		bytes[5] = 1 ;		
		return bytes ;
	}
	
	/**
	 * For each column flagged nullable, writes its column number and two references to blank rows
	 * appended to data pages, the layout parseTableDefinition reads into the column's usageMap and
	 * column; page2 is reused while it has room.
	 */
	protected static void writeMemoChains(GrowableByteBuffer output, AccessDataPage page2, IndexCache indexIndex,
		ColumnValue [] fields, BaseStream stream, FileOptions dbc) throws SQLException
	{
		for (int i = 0; i < fields.length; i++) {
			ColumnValue field = fields[i] ;
			if (!field.nullable) {
				continue ;
			}
			byte [] bytes = new byte[4] ;
			byte [] data = new byte[isZero(indexIndex.format)? 133: 69] ;
			output.writeShort((short)field.length) ;
			page2 = selectDataPage(data.length, page2, null, indexIndex, stream) ;			
			byte [] b = page2.appendRow(data, false, indexIndex, stream) ;
			ByteUtil.writeUintLE(readPageFlag(b), bytes, 0, 1) ;
			ByteUtil.writeUintLE(readPageId(b), bytes, 1, 3) ;
			output.write(bytes) ;
			page2 = selectDataPage(data.length, page2, null, indexIndex, stream) ;			
			b = page2.appendRow(data, false, indexIndex, stream) ;
			ByteUtil.writeUintLE(readPageFlag(b), bytes, 0, 1) ;
			ByteUtil.writeUintLE(readPageId(b), bytes, 1, 3) ;
			output.write(bytes) ;
		}		
	}
	
	/**
	 * Writes bytes as a page chain: pieces are cut from the tail, each on its own page linked to
	 * the piece after it, so the head page written last leads through the rest in order. The check
	 * rejects a negative pageId with db, a positive pageId without db, and a positive pageId other
	 * than db.pageNumber; with db, pages in db.visitedPages are reused in order before new ones
	 * are allocated. Returns the head page number.
	 */
	protected static int writeValueChain(AccessDatabase db, int pageId,
		byte [] bytes, IndexCache indexCache, BaseStream stream, String encoding)
		throws SQLException
	{
		if ((pageId < 0 && db != null) || (pageId > 0 && db == null) || (pageId > 0 && pageId != db.pageNumber)) {
			throw SQLState.SQLException("call parameter error ", 217353) ;
		}
		int previousPage = 0 ;
		int pg3 = 0 ;
		int n = indexCache.pageSize - 8 ;
		boolean b1 = true ;
		int total = bytes.length - 8 ;
		int pageCount = 0 ;
		IntList pageList = null ;
		if (db != null) {
			pageList = db.visitedPages ;
		}
		while (bytes.length > indexCache.pageSize) {
			byte [] a = new byte[indexCache.pageSize] ;
			a[0] = 2 ;
			a[1] = 1 ;
			// With 4096-byte pages (n 4088) and 10000 bytes, the first pass cuts at 4096 + ((9999
			// - 4096) / 4088) * 4088 = 8184, a 1816-byte piece; the second cuts at 4096, a
			// 4088-byte piece; the remaining 4096 bytes go to the head page. Pieces are stored
			// from offset 8, as parseTableDefinition reassembles them.
			int limit = (bytes.length - 1) ;
			int x = 0 ;
			int loffset = indexCache.pageSize + ((limit - indexCache.pageSize) / n) * n ;
			int len = limit - loffset + 1 ;
			ArrayUtil.copyBytesInto(bytes, loffset, a, 8, len) ;
			ByteUtil.writeUintLE(pg3, a, 4, 4) ;
			// Only the first piece cut, the chain's last page, records its free space, 4096 - 1816
			// = 2280 in the example above.
			if (b1) {
				ByteUtil.writeUintLE((indexCache.pageSize - len), a, 2, 2) ;
				b1 = false ;
			}
			if (pageId >= 0 && pageList.allocate() > pageCount) {
				pg3 = pageList.resolve(pageCount) ;
			}
			else {
				pg3 = indexCache.allocatePage(stream) ;
			}
			stream.writeAt(pg3 * indexCache.pageSize, a) ;
			// The piece just written is dropped from bytes, so the loop ends once the rest fits in
			// one page.
			bytes = ArrayUtil.copyBytes(bytes, 0, loffset) ;
			pageCount++ ;
		}
		// The head page keeps the buffer's own first bytes, then gets its link at 4, its free
		// space at 2 outside format 0 (leaving 'V','C' in format 0), and at 8 the original length
		// minus 8.
		byte [] b2 = new byte[indexCache.pageSize] ;
		ArrayUtil.copyBytesInto(bytes, b2, 0) ;
		ByteUtil.writeUintLE(pg3, b2, 4, 4) ;
		if (isNonZero(indexCache.format)) {
			ByteUtil.writeUintLE(indexCache.pageSize - bytes.length, b2, 2, 2) ;
		}
		ByteUtil.writeUintLE(total, b2, 8, 4) ;
		if (pageId == -1) {
			pageId = indexCache.allocatePage(stream) ;
		}
		stream.writeAt(pageId * indexCache.pageSize, b2) ;
		return pageId ;
	}	
	
	/**
	 * Picks a data page with at least length + 2 bytes free and fewer than 255 rows: the given
	 * page first, then each index definition's map page, then the table's usageMap and ownedPages
	 * data pages, and last a newly allocated empty page. With db null only the given page or a new
	 * page can be returned.
	 */
	protected static AccessDataPage selectDataPage(int length, AccessDataPage page,
		AccessDatabase db, IndexCache indexIndex, BaseStream stream) throws SQLException
	{
		length += 2 ;
		if (page != null && page.freeSpace >= length && page.rowCount < 0xff) {
			return page ;
		}
		ConditionEvaluator rv = null ;
		if (db != null) {
			rv = db.relations ;
		}
		IntList dataPages = new IntList(5) ;
		byte [] page_data_buffer = new byte[indexIndex.pageSize] ;
		for (int i = 0; rv != null && i < rv.statements.length; i++) {
			UsageMap stateMachine = rv.statements[i].stateMachine ;
			int pageNumber3 = stateMachine.dataPage ;
			if (dataPages.contains(pageNumber3)) {
				continue ;
			}
			dataPages.add(pageNumber3) ;
			AccessDataPage page3 = IndexCache.getDataPage(pageNumber3, db, indexIndex, stream) ;
			if (page3.freeSpace >= length && page3.rowCount < 0xff) {
				return page3 ;
			}
		}
		if (db != null) {
			UsageMap usageMap = db.usageMap ;
			int pageNumber2 = usageMap.dataPage ;
			AccessDataPage rowPage = IndexCache.getDataPage(pageNumber2, db, indexIndex, stream) ;
			if (rowPage.freeSpace >= length && rowPage.rowCount < 0xff) {
				return rowPage ;
			}
			if (db.ownedPages.dataPage != pageNumber2) {
				int pageNumber3 = db.ownedPages.dataPage ;
				AccessDataPage dataPage = IndexCache.getDataPage(pageNumber3, db, indexIndex, stream) ;
				if (dataPage.freeSpace >= length && dataPage.rowCount < 0xff) {
					return dataPage ;
				}
			}
		}
		// A new page starts with bytes 1,1 and free space of pageSize - 10 in format 0 or pageSize
		// - 14 otherwise, 4086 or 4082 for 4096-byte pages.
		page_data_buffer[0] = 1 ;
		page_data_buffer[1] = 1 ;
		ByteUtil.writeUintLE(isZero(indexIndex.format)? (indexIndex.pageSize - 10): (indexIndex.pageSize - 14), page_data_buffer, 2, 2) ;
		int pageNumber = indexIndex.allocatePage(stream) ;
		stream.writeAt(pageNumber * indexIndex.pageSize, page_data_buffer) ;
		return IndexCache.getDataPage(pageNumber, indexIndex, indexIndex, stream) ;
	}
	
	/**
	 * Returns a page with at least length + 2 bytes free, for a table row (memofield null, table
	 * maps) or for a value of that column (its maps), and remembers it in record.currentIndex.
	 * Pages found with 255 rows or under 6 bytes free are cleared in record and cached as 0; if
	 * nothing fits, a page from createEmptyPage is allocated and set in both maps.
	 */
	private static int findFreePage(int length, ColumnValue memofield,
		AccessDatabase db, BaseStream stream) throws SQLException
	{		
		length += 2 ;
		boolean b = memofield != null ;
		UsageMap usageMap ;
		AccessRecord record ;
		if (b) {
			usageMap = memofield.usageMap ;
			record = memofield.column ;
		}
		else {
			usageMap = db.usageMap ;
			record = db.ownedPages ;			
		}
		int pageNum = record.currentIndex ;
		if (b) {
			// Column values skip the remembered page: short ones scan the column's map from page
			// 0, longer ones start at 8388607, the same number as MAX_PAGE_ID. A 4000-byte value
			// outside format 0 is short, since 4002 is at most 4076.
			pageNum = (length <= (isZero(db.format)? 2032: 4076)? 0: 8388607) ;
		}
		else if (pageNum > 0) {
			AccessDataPage page = db.loadDataPage(pageNum, stream) ;
			if (page.rowCount == 255 || page.freeSpace < 6) {
				UsageMap.setPageUsed(pageNum, false, record, db.indexCache, stream) ;
				record.cachedPages.put(pageNum, 0) ;
			}
			else {
				record.cachedPages.put(pageNum, page.freeSpace) ;
				if (page.freeSpace >= length) {
					return pageNum ;
				}
			}
		}
		for ( ; ; ) {			
			pageNum = record.findNextUsed(pageNum, db.indexCache, stream) ;
			if (pageNum == MAX_PAGE_ID) {
				break ;
			}
			// Unless checkHeader() returns true, free-space counts cached from earlier visits let
			// pages known to be too small be skipped without loading; a negative count does not
			// skip.
			if (!db.indexCache.database.checkHeader()) {
				int count = record.cachedPages.get(pageNum) ;
				if (count >= 0 && count < length) {
					continue ;
				}
			}
			AccessDataPage dataPage = db.loadDataPage(pageNum, stream) ;
			if (dataPage.rowCount == 0xff || dataPage.freeSpace < 6) {
				UsageMap.setPageUsed(pageNum, false, record, db.indexCache, stream) ;
				record.cachedPages.put(pageNum, 0) ;
				continue ;
			}
			record.cachedPages.put(pageNum, dataPage.freeSpace) ;
			if (dataPage.freeSpace >= length) {
				break ;
			}
		}
		if (pageNum == MAX_PAGE_ID) {
			pageNum = db.indexCache.allocatePage(stream) ;
			byte [] page_no = AccessDataPage.createEmptyPage(db, b) ;
			// The long cast keeps pageNum * pageSize from overflowing int for large page numbers.
			stream.writeAt((long)pageNum * db.pageSize, page_no) ;
			UsageMap.setPageUsed(pageNum, true, usageMap, db.indexCache, stream) ;
			UsageMap.setPageUsed(pageNum, true, record, db.indexCache, stream) ;
		}
		record.currentIndex = pageNum ;
		return pageNum ;
	}
	
	/**
	 * Looks the name up in a map built on first use from names decoded without an encoding; in
	 * format 0 with an encoding, a miss falls back to a case-insensitive compare of each name
	 * decoded with that encoding, returning the first match. A negative result means no column
	 * matched.
	 */
	protected synchronized int findFieldIndex(String columnLabel, String encoding) {
		if (this.nameIndex == null) {
			// Capacity is four slots per column.
			this.nameIndex = new IndexMap(this.fields.length << 2, true) ;
			for (int i = 0; i < this.fields.length; i++) {
				this.nameIndex.put(this.fields[i].getStringWithEncoding(null), i) ;
			}
		}
		int index = this.nameIndex.get(columnLabel) ;
		if (index < 0 && isZero(this.format) && encoding != null) {
			for (int i = 0; i < this.fields.length; i++) {
				if (columnLabel.equalsIgnoreCase(this.fields[i].getStringWithEncoding(encoding))) {
					return i ;
				}				
			}
		}
		return index ;		
	}
	
	/**
	 * Returns null, not an exception, for an unknown name.
	 */
	protected synchronized ColumnValue getField(String columnLabel, String encoding)
		throws SQLException
	{
		int index = findFieldIndex(columnLabel, encoding) ;
		if (index < 0) {
			return null ;
		}
		return this.fields[index] ;
	}
	
	/**
	 * Reads the page number from the first three bytes of a row reference, most significant first:
	 * {0, 1, 2, 5} gives 258. Values above MAX_PAGE_ID come back negative so they fall into the
	 * before-first checks, and a null or short array gives 0.
	 */
	protected static int readPageId(byte [] rowid) {
		if (rowid == null || rowid.length < 4) {
			return 0 ;
		}
		int pageNumber = (int)(rowid[2] & 0xff) + ((int)(rowid[1] & 0xff) << 8) +
			((int)(rowid[0] & 0xff) << 16);
		if (pageNumber > MAX_PAGE_ID) {
			pageNumber = -pageNumber ;
		}
		return pageNumber ;
	}
	
	/**
	 * Row slot held in byte 3, 0 to 255.
	 */
	protected static int readPageFlag(byte [] rowid) {
		if (rowid == null || rowid.length < 4) {
			return 0 ;
		}
		return (int)(rowid[3] & 0xff) ;
	}
	
	/**
	 * Inverse of readPageId and readPageFlag: page number in bytes 0 to 2, most significant first,
	 * and the slot in byte 3.
	 */
	protected static byte [] encodePageRef(int pageId, int flag) {
		byte [] rowid = new byte[4] ;
		rowid[0] = (byte)(pageId >>> 16) ;
		rowid[1] = (byte)(pageId >>> 8) ;
		rowid[2] = (byte)pageId ;
		rowid[3] = (byte)flag ;
		return rowid ;
	}
	
	/**
	 * Moves offset live rows from rowid, forward when positive and backward when negative. From
	 * before-first, offset 1 gives the first live row (searchForward starts at page ZERO with no
	 * current row and offset - 1); from after-last, offset -1 gives the last live row. Moving past
	 * either end yields EMPTY_ID or NULL_ID.
	 */
	protected byte [] seekRecord(byte [] rowid, int offset, BaseStream stream)
		throws SQLException
	{
		int pageId = readPageId(rowid) ;
		int row = readPageFlag(rowid) ;
		if (pageId <= 0) {
			if (offset <= 0) {
				return EMPTY_ID ;
			}
			return searchForward(ZERO, -1, offset - 1, stream) ;
		}
		if (pageId >= MAX_PAGE_ID) {
			if (offset >= 0) {
				return NULL_ID ;
			}
			return findPrevRow(MAX_PAGE_ID, Integer.MAX_VALUE, offset, stream) ;
		}
		if (offset >= 0) {
			return searchForward(pageId, row, offset, stream) ;
		}
		return findPrevRow(pageId, row, offset, stream) ;
	}
	
	/**
	 * Walks forward through used pages. r < 0 means entering before a page's first slot at no
	 * cost; otherwise elapsed 0 returns the current row, and any other value moves to slot r + 1
	 * at a cost of one. Each live row found then lowers elapsed, and the row taking it below 0 is
	 * returned: from slot 3 with elapsed 2 the move leaves 1, live slot 4 leaves 0 and live slot 5
	 * leaves -1, so slot 5 is returned.
	 */
	private byte [] searchForward(int pageId, int r, int elapsed, BaseStream stream) throws SQLException {
		// The search starts one page earlier so the starting page itself can be among the pages
		// visited.
		if (pageId > 0) {
			pageId-- ;
		}
		for ( ; ; ) {
			pageId = this.usageMap.findNextUsed(pageId, this.indexCache, stream) ;
			if (pageId == MAX_PAGE_ID) {
				return NULL_ID ;
			}
			AccessDataPage dataPage = loadDataPage(pageId, stream) ;			
			if (r < 0) {
				r = 0 ;
			}
			else {
				if (elapsed == 0) {
					return encodePageRef(pageId, r) ;
				}
				r++ ;
				elapsed-- ;
			}
			// A page is skipped by its live-row count only when entered at its first slot with
			// elapsed at least its slot count, so the target cannot lie on it.
			if (r == 0 && elapsed >= dataPage.rowCount) {
				elapsed -= dataPage.countLiveRows() ;
			}
			else {
				for (int i = r; i < dataPage.rowCount; i++) {
					if (!dataPage.isRowLive(i)) {
						continue ;
					}
					elapsed-- ;					
					if (elapsed < 0) {
						return encodePageRef(pageId, i) ;
					}
				}
			}
			// Later pages are entered before their first slot.
			r = -1 ;
		}
	}
	
	/**
	 * Backward mirror of searchForward: r at or past the slot count means entering after the last
	 * slot; otherwise offset 0 returns the current row and any other value moves to slot r - 1 at
	 * no cost. Each live row adds 1 to offset and the row bringing it to 0 is returned: from slot
	 * 5 with offset -2, live slots 4 and 3 give -1 and 0, so slot 3. Reaching page ZERO yields
	 * EMPTY_ID.
	 */
	private byte [] findPrevRow(int pageId, int r, int offset, BaseStream stream)
		throws SQLException
	{
		if (pageId < MAX_PAGE_ID) {
			pageId++ ;
		}
		for ( ; ; ) {
			pageId = this.usageMap.findPrevUsed(pageId, this.indexCache, stream) ;
			if (pageId == ZERO) {
				return EMPTY_ID ;
			}
			AccessDataPage dataPage = loadDataPage(pageId, stream) ;
			if (r >= dataPage.rowCount) {
				r = dataPage.rowCount - 1 ;
			}
			else {
				if (offset == 0) {
					return encodePageRef(pageId, r) ;
				}
				r-- ;
			}
			// A whole page is skipped by its live rows only when entered after its last slot with
			// fewer slots than rows still to go back.
			if (r == dataPage.rowCount - 1 && offset + dataPage.rowCount < 0) {
				offset += dataPage.countLiveRows() ;
			}
			else {
				for (int i = r; i >= 0; i--) {
					if (!dataPage.isRowLive(i)) {
						continue ;
					}
					offset++ ;
					if (offset >= 0) {
						return encodePageRef(pageId, i) ;
					}
				}
			}
			r = Integer.MAX_VALUE ;
		}
	}
	
	/**
	 * Carries a slot number past its page's slot count into the following used pages: slot 12 on a
	 * 10-slot page becomes slot 2 of the next page if that page has more than 2 slots, else the
	 * carry continues. Returns rowid itself when already in range and NULL_ID when the pages run
	 * out.
	 */
	private byte [] resolveRecord(byte [] rowid, BaseStream stream) throws SQLException {
		int pageId = readPageId(rowid) ;
		if (pageId <= 0) {
			return EMPTY_ID ;
		}
		else if (pageId >= MAX_PAGE_ID) {
			return NULL_ID ;
		}
		int row = readPageFlag(rowid) ;
		AccessDataPage page = loadDataPage(pageId, stream) ;
		if (page.rowCount > row) {
			return rowid ;
		}
		for ( ; page.rowCount <= row; ) {
			row -= page.rowCount ;
			page = nextPage(pageId, stream) ;
			if (page == null) {
				break ;
			}
			pageId = page.pageNumber ;
			if (row < page.rowCount) {
				break ;
			}
		}
		if (page == null) {
			return NULL_ID ;
		}
		return encodePageRef(pageId, row) ;
	}
	
	/**
	 * Position of the row: live rows on every used page before its page plus
	 * countLiveRowsUpTo(rowIndex) on its own page. Before-first gives 0; after-last, or a page not
	 * found in usageMap, gives the total plus 1.
	 */
	protected int countRowsFrom(byte [] rowid, BaseStream stream) throws SQLException {
		byte [] b = resolveRecord(rowid, stream) ;
		if (b == EMPTY_ID) {
			return 0 ;
		}
		else if (b == NULL_ID) {
			return countRows(stream) + 1 ;
		}
		int pageNo = readPageId(b) ;
		int rowIndex = readPageFlag(b) ;
		int rowCount = 0 ;
		int pageId = ZERO ;
		for ( ; ; ) {
			pageId = this.usageMap.findNextUsed(pageId, this.indexCache, stream) ;
			if (pageId == MAX_PAGE_ID) {
				rowCount = countRows(stream) + 1 ;
				break ;				
			}
			AccessDataPage page = loadDataPage(pageId, stream) ;
			if (pageId == pageNo) {				
				rowCount += page.countLiveRowsUpTo(rowIndex) ;
				break ;
			}
			else {
				rowCount += page.countLiveRows() ;
			}
		}
		return rowCount ;
	}
	
	/**
	 * Loads up to length rows from the resolved row into batch.buffers through loadRow, skipping
	 * slots it rejects and moving to the next used page as one ends; batch.buffers needs at least
	 * length RowBuffers, and diskrowids, when given, receives each row's reference. When nothing
	 * is loaded, diskrowids[0] gets the marker, NULL_ID if the start lay inside the table.
	 */
	protected int fetchRowsInto(byte [] rowid, byte [] [] diskrowids, int length,
		FetchBuffer batch, BaseStream stream) throws SQLException
	{
		byte [] b = resolveRecord(rowid, stream) ;
		if (b == EMPTY_ID || b == NULL_ID) {
			if (diskrowids != null) {
				diskrowids[0] = b ;
			}
			return 0 ;
		}
		int pageId = readPageId(b) ;
		int r = readPageFlag(b) ;
		AccessDataPage page = loadDataPage(pageId, stream) ;		
		int count = 0 ;
		Object [] rows = batch.buffers ;
		for ( ; ; ) {
			for (int i = r; i < page.rowCount && count < length; i++) {
				if (!page.loadRow((RowBuffer)rows[count], i, this, stream)) {
					continue ;
				}
				batch.cells[count] = Constants.EMPTY_BYTES ;
				if (diskrowids != null) {
					diskrowids[count] = encodePageRef(pageId, i) ;
				}
				count++ ;				
			}
			if (count >= length || (page = nextPage(pageId, stream)) == null) {
				break ;
			}
			pageId = page.pageNumber ;
			r = 0 ;
		}
		if (count == 0 && diskrowids != null) {
			diskrowids[0] = NULL_ID ;
		}
		return count ;
	}
	
	/**
	 * Removes the row at diskrowid and returns its bytes, or null for a marker reference or when
	 * deleteRow returns null. After a removal the bytes go to relations.readValueStatement, the
	 * row count drops, and a page left with fewer than 255 rows and over 5 bytes free is set again
	 * in ownedPages so findFreePage can reuse it.
	 */
	protected byte [] readRowValue(byte [] diskrowid, BaseStream stream, String encoding) throws SQLException {
		int pageNumber = readPageId(diskrowid) ;
		if (pageNumber <= 0) {
			return null ;
		}
		if (this.relations != null) {
			this.relations.checkWritable() ;
		}
		if (pageNumber >= MAX_PAGE_ID) {
			return null ;
		}
		int row = readPageFlag(diskrowid) ;
		AccessDataPage indexPage = loadDataPage(pageNumber, stream) ;
		byte [] data = indexPage.deleteRow(row, this, stream) ;
		if (data != null) {
			if (this.relations != null) {
				try {
					this.relations.readValueStatement(diskrowid, data, this, stream, encoding) ;
				}
				catch (SQLException e) {
					throw e ;
				}
			}
			decrementRowCount(stream) ;
			boolean freedom = indexPage.rowCount <= 254 & indexPage.freeSpace > 5 ;
			if (freedom) {
				UsageMap.setPageUsed(pageNumber, true, this.ownedPages, this.indexCache, stream) ;
				this.ownedPages.cachedPages.put(pageNumber, 0) ;
			}
		}		
		return data ;
	}
	
	/**
	 * Stops at 0 so the stored count stays non-negative; otherwise stores the new count in data at
	 * offset 12 (format 0) or 16 and writes those four bytes through writePart.
	 */
	private void decrementRowCount(BaseStream stream) throws SQLException {
		if (pendingCount > 0) {
			pendingCount-- ;
		}
		else {
			return ;
		}
		int recordOffset = isZero(this.format)? 12: 16 ;		
		ByteUtil.writeUintLE(pendingCount, this.data, recordOffset, 4) ;
		writePart(stream, recordOffset, 4) ;
	}
	
	/**
	 * A negative count is left as it is; otherwise it is raised and written back at the same
	 * offset as in decrementRowCount.
	 */
	private void incrementRowCount(BaseStream stream) throws SQLException {
		if (pendingCount >= 0) {
			pendingCount++ ;
		}
		else {
			return ;
		}
		int offset = isZero(this.format)? 12: 16 ;
		ByteUtil.writeUintLE(pendingCount, this.data, offset, 4) ;
		writePart(stream, offset, 4) ;
	}
	
	/**
	 * Inserts rawrecord as a live row through writeRecord and returns its reference.
	 */
	protected byte [] readRecord(byte [] rawrecord, AccessTable table, BaseStream stream,
		String encoding) throws SQLException
	{
		return writeRecord(rawrecord, false, table, stream, encoding) ;
	}
	
	/**
	 * Stores refs at offset 8 and, for 4096-byte arrays, the free space 4096 - refs - 8 at offset
	 * 2; refs 100 gives 3988.
	 */
	protected static void writePageHeader(byte [] pn, int refs) {
		ByteUtil.writeUintLE(refs, pn, pageIdOffset, 4) ;
		if (pn.length == 4096) {
			ByteUtil.writeUintLE(4096 - refs - 8, pn, lengthOffset, 2) ;
		}
	}
	
	/**
	 * Appends rawrecord to a page chosen by findFreePage, under a page lock when table is given. A
	 * live row is also added to the indexes and counted; if the index write fails the row is
	 * removed again before rethrowing, so no row stays on the page without its index entries. With
	 * deleted true, as updateValue uses for moved rows, indexes and count are untouched. A page
	 * left with 255 rows or under 6 bytes free is cleared in ownedPages.
	 */
	protected byte [] writeRecord(byte [] rawrecord, boolean deleted, AccessTable table,
		BaseStream stream, String encoding) throws SQLException
	{
		if (this.relations != null) {
			this.relations.checkWritable() ;
		}
		int pageId = findFreePage(rawrecord.length, null, this, stream) ;
		RegionLock lock = null ;
		if (table != null) {
			lock = this.indexCache.database.lockPage(table, pageId, false) ;
		}
		try {
			AccessDataPage usageMap = loadDataPage(pageId, stream) ;
			byte [] rowid = usageMap.appendRow(rawrecord, deleted, this.indexCache, stream) ;
			if (rowid != null) {
				if (!deleted) {
					if (this.relations != null) {
						try {					
							this.relations.writeStatement(rowid, rawrecord, this, stream, encoding) ;
						}
						catch (SQLException e) {
							usageMap.deleteRow(readPageFlag(rowid), this, stream) ;
							throw e ;
						}
					}
					incrementRowCount(stream) ;
				}
				if (usageMap.rowCount == 255 || usageMap.freeSpace < 6) {
					UsageMap.setPageUsed(pageId, false, this.ownedPages, this.indexCache, stream) ;
				}
			}				
			return rowid ;			
		}
		finally {
			// Released in finally, so a failed append or index write does not leave the page
			// locked.
			RegionLock.release(lock) ;
		}
	}	
	
	/**
	 * Replaces the row at rowid with nv, trying in turn its own slot if the growth fits the page's
	 * free space, the slot the row already forwards to, and else a new row written by writeRecord
	 * as deleted, whose reference, slot byte then little-endian page, replaces the original slot.
	 * A negative updateRow result returns false; a positive one passes old and nv to
	 * relations.updateStatement.
	 */
	protected boolean updateValue(byte [] rowid, byte [] old, byte [] nv,
		AccessTable x, BaseStream stream, String encoding) throws SQLException
	{
		if (this.relations != null) {
			this.relations.checkWritable() ;
		}
		int pageId = readPageId(rowid) ;
		int row = readPageFlag(rowid) ;
		AccessDataPage indexPage = loadDataPage(pageId, stream) ;	
		int state = 0 ;
		// A 40-byte row growing to 100 on a page with 50 free gives 60, not below 50, so the
		// in-place attempt is skipped and state stays 0.
		if (nv.length - indexPage.getRowSize(row) < indexPage.freeSpace) {
			state = indexPage.updateRow(row, nv, false, false, this.indexCache, stream) ;
		}
		if (state < 0) {
			return false ;
		}
		if (state == 0) {			
			int [] x2 = indexPage.getForwardLocation(row) ;
			if (x2 != null) {
				AccessDataPage name = IndexCache.getDataPage(x2[0], this, this.indexCache, stream) ;
				state = name.updateRow(x2[1], nv, true, false, this.indexCache, stream) ;
			}
			if (state < 0) {
				return false ;
			}
			else if (state == 0) {
				byte [] x3 = writeRecord(nv, true, x, stream, encoding) ;
				byte [] x4 = new byte[4] ;
				x4[0] = (byte)readPageFlag(x3) ;
				ByteUtil.writeUintLE(readPageId(x3), x4, 1, 3) ;
				state = indexPage.updateRow(row, x4, false, true, this.indexCache, stream) ;
			}
		}
		if (state > 0) {
			if (this.relations != null) {	
				this.relations.updateStatement(rowid, old, nv, this, stream, encoding) ;
			}
		}
		return true ;
	}
	
	/**
	 * Completes the values before packing: fills the auto-number column, resolves the columns in
	 * autoNumberFields, and on insert adds defaults and enforces null and empty-string rules, then
	 * returns packRowValues' bytes. disksource null means an insert; otherwise its stored values
	 * stand in for columns not supplied.
	 */
	protected byte [] encodeRow(int[] columnIndexes, Object[] values, RowBuffer disksource,
		AccessTable table, int maxLength, String encoding) throws SQLException
	{
		// On insert, a missing auto-number column is appended with the next counter value and a
		// null one receives it: with the counter at 7 the row gets 8.
		if (this.memoPageIndex >= 0) {
			int previousAutoNumber = this.autoNumber ;
			int keyIndex = ArrayUtil.lastIndexOf(columnIndexes, this.memoPageIndex) ;
			if (disksource == null) {
				if (keyIndex < 0) {
					columnIndexes = ArrayUtil.copyInts(columnIndexes,
						0, columnIndexes.length, columnIndexes.length + 1
					) ;
					columnIndexes[columnIndexes.length - 1] = this.memoPageIndex ;
					values = ArrayUtil.copyObjectRange(values,
						0, values.length, values.length + 1
					) ;
					values[values.length - 1] = new Integer(++this.autoNumber) ;
				}
				else {
					if (values[keyIndex] == null) {					
						values[keyIndex] = new Integer(++this.autoNumber) ;
					}
					// a given number above the counter moves the counter on, so no later row takes it
					else {
						this.autoNumber = Math.max(this.autoNumber, SqlValueConverter.toInt(values[keyIndex], encoding)) ;
					}
				}
				// The counter is written to the definition only when it changed, at offset 16 in
				// format 0 or 20 otherwise.
				if (previousAutoNumber != this.autoNumber) {
					int offset = isNonZero(this.format)? 20: 16 ;
					ByteUtil.writeUintLE(this.autoNumber, this.data, offset, 4) ;
					writePart(table.getRecordStore(), offset, 4) ;
				}
			}
		}
		if (this.autoNumberFields != null) {
			int previousAutoNumber = this.autoNumber ;
			boolean copyRequired = true ;
			// Only columns given a non-null value are handled. For appendOnly ones, the column
			// named by metaInfo.tableName gets a new counter value on insert or when stored as
			// null, else keeps its stored number, and that number goes with the supplied value to
			// AccessConnection.writeMemoValue. Columns with a metaInfo.owner take their stored
			// value instead of the supplied one, or null on insert.
			for (int i = 0; i < this.autoNumberFields.length; i++) {
				int keyIndex = ArrayUtil.lastIndexOf(columnIndexes, this.autoNumberFields[i]) ;
				if (keyIndex < 0 || values[keyIndex] == null) {
					continue ;
				}
				ColumnValue key = this.fields[this.autoNumberFields[i]] ;
				if (key.appendOnly) {
					ColumnValue field = getField(key.metaInfo.tableName, encoding) ;
					int ref = 0 ;
					if (disksource == null || disksource.nullFlags[field.index]) {
						columnIndexes = ArrayUtil.copyInts(columnIndexes, 0,
							columnIndexes.length, columnIndexes.length + 1
						) ;
						columnIndexes[columnIndexes.length - 1] = field.index ;
						values = ArrayUtil.copyObjectRange(values,
							0, values.length, values.length + 1
						) ;
						ref = ++this.autoNumber ;						
						values[values.length - 1] = new Integer(ref) ;
						copyRequired = false ;
					}
					else {
						ref = SqlValueConverter.toInt(
							AccessDataPage.decodeColumn(field, disksource.nullFlags[field.index],
							disksource.data, disksource.columnLengths[field.index],
							disksource.offsets[field.index], this, this, table.getRecordStore()),
							encoding
						);
					}
					AccessConnection.writeMemoValue(key, ref, values[keyIndex], table.dataFile, true) ;
				}
				else if (key.metaInfo.owner != null) {
					if (disksource == null || disksource.nullFlags[key.index]) {
						values[keyIndex] = null ;
					}
					else {
						values[keyIndex] = AccessDataPage.decodeColumn(key, disksource.nullFlags[key.index],
							disksource.data, disksource.columnLengths[key.index],
							disksource.offsets[key.index], this, this, table.getRecordStore()) ;
					}
				}
				else {
					// Other columns get a new counter value on insert or when stored as null, else
					// their stored number; writeMemoValue receives it with a flag telling whether
					// it is new, and the column's value becomes that number. copyRequired turns
					// false once values is replaced by copyObjectRange or copyObjects, so
					// copyObjects runs at most once per call.
					int refvalue = 0 ;
					boolean b = false ;
					if (disksource == null || disksource.nullFlags[key.index]) {
						b = true ;
						refvalue = ++this.autoNumber ;
					}
					else {
						refvalue = SqlValueConverter.toInt(
							AccessDataPage.decodeColumn(key, disksource.nullFlags[key.index],
							disksource.data, disksource.columnLengths[key.index],
							disksource.offsets[key.index], this, this, table.getRecordStore()),
							encoding
						) ;
					}
					AccessConnection.writeMemoValue(key, refvalue, values[keyIndex], table.dataFile, b) ;
					if (copyRequired) {
						values = ArrayUtil.copyObjects(values) ;
						copyRequired = false ;
					}
					values[keyIndex] = new Integer(refvalue) ;
				}
			}			
			if (previousAutoNumber != this.autoNumber) {
				int offset = isNonZero(this.format)? 20: 16 ;
				ByteUtil.writeUintLE(this.autoNumber, this.data, offset, 4) ;
				writePart(table.getRecordStore(), offset, 4) ;
			}
		}
		// Insert only: columns with a set, non-null default are appended when not supplied; type
		// 1117 defaults become 16 bytes of the table page number, the row count and the current
		// time in milliseconds, and Expression defaults are evaluated. Every column is then
		// checked against the null and empty-string rules.
		if (disksource == null) {
			for (int i = 0; i < this.fieldCount; i++) {
				ColumnValue field = this.fields[i] ;
				// sentinel: the value position has not been looked up yet
				int keyIndex = -80298029 ;
				if (field.isValueSet() && field.getValue() != null) {
					keyIndex = ArrayUtil.lastIndexOf(columnIndexes, i) ;
					if (keyIndex < 0) {
						keyIndex = columnIndexes.length ;
						columnIndexes = ArrayUtil.copyInts(columnIndexes,
							0, keyIndex, keyIndex + 1
						) ;
						columnIndexes[keyIndex] = i ;
						values = ArrayUtil.copyObjectRange(values,
							0, keyIndex, keyIndex + 1
						) ;						
						if (field.getType() == 1117) {
							byte [] bytes = new byte[16] ;
							ByteUtil.writeUint(this.pageNumber, bytes, 0, 4) ;
							ByteUtil.writeUint(this.pendingCount, bytes, 4, 4) ;
							ByteUtil.writeLong(System.currentTimeMillis(), bytes, 8, 8) ;
							values[keyIndex] = bytes ;
						}
						else {
							values[keyIndex] = field.getValue() ;
							if (values[keyIndex] instanceof Expression) {
								values[keyIndex] = Operators.evaluate(values[keyIndex],
									maxLength, encoding
								) ;
							}
						}						
					}
				}				
				// Columns whose getNullable() is nonzero and that are readable need no check.
				if (field.getNullable() != 0 && field.readable) {
					continue ;
				}
				Object object = null ;
				if (keyIndex == -80298029) {
					keyIndex = ArrayUtil.lastIndexOf(columnIndexes, i) ;
				}
				if (keyIndex >= 0) {
					object = values[keyIndex] ;
				}
				// getNullable() of 0 forbids null.
				if ((field.getNullable() == 0) && (object == null)) {
					throw SQLState.SQLException(
						field.getString() + " column doesn't allow null value.",
						143360
					) ;
				}
				// An empty string is refused for VARCHAR and LONGVARCHAR columns that are not
				// readable.
				if (!field.readable && object instanceof String &&
					((String)object).length() == 0 && (field.getType() == Types.VARCHAR ||
						field.getType() == Types.LONGVARCHAR))
				{
					throw SQLState.SQLException(
						field.getString() + " column doesn't allow zero length.",
						143360
					) ;
				}				
			}
		}
		return packRowValues(columnIndexes, values, disksource, table.getRecordStore(), encoding) ;
	}
	
	/**
	 * Lays out one row: the column count (1 byte in format 0, 2 otherwise), auto-increment columns
	 * at their own offsets, variable columns one after another in slot order, slot offsets written
	 * last to first followed by the slot count, and a bitmap with one bit per column written; a
	 * column whose length value is 10 sets bit 2 of byte 1. Values come from values2 where idr
	 * names the column, else from disksource unless its null flag is set.
	 */
	protected byte[] packRowValues(int[] idr, Object[] values2, RowBuffer disksource,
		BaseStream stream, String encoding) throws SQLException
	{
		GrowableByteBuffer bb = new GrowableByteBuffer(400) ;
		int pos = 0 ;
		if (isZero(this.format)) {
			bb.ensureCapacity(pos + 1)[pos] = (byte)columnCount ;
			pos++ ;
		}
		else {
			ByteUtil.writeUintLE(columnCount, bb.ensureCapacity(pos + 2), pos, 2) ;
			pos += 2 ;
		}
		byte[] sc = new byte[(columnCount + 7) / 8] ;
		int autoIncrementLength = 0 ;		
		for (int i = 0; i < this.fieldCount; i++) {
			ColumnValue field = this.fields[i] ;
			if (!field.autoIncrement) {
				continue ;
			}
			int keyIndex = ArrayUtil.lastIndexOf(idr, i) ;
			if (keyIndex >= 0) {
				byte[] memo = AccessDataPage.encodeColumn(field, values2[keyIndex], this, encoding) ;
				if (memo != null) {
					ArrayUtil.copyBytesInto(memo, 0, bb.ensureCapacity(pos + field.offset + memo.length),
						pos + field.offset, memo.length
					) ;
					sc[field.length / 8] |= (byte)(1 << (field.length % 8)) ;
				}
			}
			else if (disksource != null && !disksource.nullFlags[i]) {
				// disksource.columnLengths[i] serves as the source position and offsets[i] as the
				// byte count.
				ArrayUtil.copyBytesInto(disksource.data, disksource.columnLengths[i], bb.ensureCapacity(pos + field.offset +
					disksource.offsets[i]), pos + field.offset, disksource.offsets[i]) ;
				sc[field.length / 8] |= (byte)(1 << (field.length % 8)) ;
			}
			// The fixed area spans up to the end of the furthest auto-increment column, whether or
			// not it got a value.
			if (autoIncrementLength < (field.offset + field.getStorageSize())) {
				autoIncrementLength = field.offset + field.getStorageSize() ;
			}
		}
		pos += autoIncrementLength ;
		bb.ensureCapacity(pos) ;
		if (this.indexCount > 0) {
			// jt is indexed by each column's pageSize, its slot, and holds the column's position
			// and where its value sits in idr, -1 if absent.
			int[][] jt = new int[this.indexCount][] ;
			for (int i = 0; i < this.fieldCount; i++) {
				ColumnValue field = this.fields[i] ;
				if (field.autoIncrement) {
					continue ;
				}
				int keyId = ArrayUtil.lastIndexOf(idr, i) ;
				jt[field.pageSize] = new int[] {i, keyId} ;
			}
			int[] jumps = new int[this.indexCount + 1] ;
			int[] jt3 = new int[this.indexCount] ;
			jumps[0] = pos ;
			for (int i = 0; i < this.indexCount; i++) {
				if (jt[i] == null) {
					continue ;
				}
				int fieldIndex = jt[i][0] ;
				ColumnValue field = this.fields[fieldIndex] ;
				// Slot start offsets; a slot with no value keeps a smaller or zero entry, fixed
				// below.
				jumps[field.pageSize] = pos ;
				int valueIndex = jt[i][1] ;
				if (valueIndex >= 0) {
					byte memo[] = AccessDataPage.encodeColumn(field, values2[valueIndex], this, encoding) ;					
					if (memo != null) {
						if (field.nullable) {
							// Columns flagged nullable are stored through encodeMemo, inline or as
							// a reference to separate pages.
							memo = encodeMemo(pos, memo, field, stream, encoding) ;
						}
						ArrayUtil.copyBytesInto(memo, 0, bb.ensureCapacity(pos + memo.length), pos, memo.length) ;
						jt3[field.pageSize] = memo.length ;
						pos += memo.length ;						
						sc[field.length / 8] |= (byte)(1 << (field.length % 8)) ;
					}
				}
				else if (disksource != null && !disksource.nullFlags[fieldIndex]) {
					ArrayUtil.copyBytesInto(disksource.data, disksource.columnLengths[fieldIndex],
						bb.ensureCapacity(pos + disksource.offsets[fieldIndex]),
						pos, disksource.offsets[fieldIndex]
					) ;
					jt3[field.pageSize] = disksource.offsets[fieldIndex] ;
					pos += disksource.offsets[fieldIndex] ;
					sc[field.length / 8] |= (byte)(1 << (field.length % 8)) ;
				}
			}
			// An empty slot is moved to where the slot before it ends: slot 0 at 20 with 5 bytes
			// and an empty slot 1 give slot 1 the offset 25.
			for (int i = 1; i < jumps.length - 1; i++) {
				if (jumps[i] < jumps[i - 1]) {
					jumps[i] = jumps[i - 1] + jt3[i - 1] ;
				}
			}
			jumps[jumps.length - 1] = pos ;
			// Format 0 keeps only the low byte of each offset, so for rows past 256 bytes extra
			// bytes are inserted after the offsets, one for each 256-byte boundary an offset
			// crosses, holding the slot number where the crossing occurs; offsets 20, 300, 310 add
			// one byte holding 1.
			if (isZero(this.format)) {
				for (int k = jumps.length - 1; k >= 0; k--) {				
					bb.ensureCapacity(pos + 1)[pos] = (byte)jumps[k] ;
					pos++ ;
				}
				// Before that, a 0xff byte is added when the end offset plus the trailer bytes
				// reaches a higher 256-byte block than the end offset alone.
				if (pos + 1 + sc.length > 0x100) {
					int k2 = jumps[jumps.length - 1] >> 8 ;
					if (k2 < (jumps[jumps.length - 1] + this.indexCount + k2 + 1 + sc.length) >> 8) {
						bb.ensureCapacity(pos + 1)[pos] = -1 ;
						pos++ ;
					}
				   	int markPos = pos ;
				   	// The count is set first so insertByte shifts only bytes already written; each
				   	// insert at markPos puts later bytes ahead of earlier ones, matching the
				   	// reversed offsets.
				   	bb.setCount(pos) ;			   	
				   	int k = 0 ;
					for (int col = 0; col < jumps.length; col++) {
						int v = jumps[col] - k * 0x100 ;
						while (v > 0xff) {
							v -= 0x100 ;
							bb.insertByte(markPos, (byte)col) ;
							k++ ;
						}
					}
					pos = bb.count() ;
				}
				bb.ensureCapacity(pos + 1)[pos] = (byte)this.indexCount ;
				pos++ ;
			}
			else {
				for (int k = jumps.length - 1; k >= 0; k--) {
					ByteUtil.writeUintLE(jumps[k], bb.ensureCapacity(pos + 2), pos, 2) ;
					pos += 2 ;
				}
				ByteUtil.writeUintLE(this.indexCount, bb.ensureCapacity(pos + 2), pos, 2) ;
				pos += 2 ;
			}
		}		
		// Truncates to pos so the bitmap follows straight after the trailer.
		bb.setCount(pos) ;
		bb.write(sc) ;
		return bb.toByteArray() ;
	}
	
	/**
	 * Returns the value inline, a 12-byte header with the length (bit 0x80 of byte 3 set) then the
	 * bytes, when it is at most 32 bytes and ends before pageSize / 8; otherwise a 12-byte
	 * reference to pages found through the column's maps. Bits 0x80 and 0x40 of byte 3 are flags,
	 * which is why lengths must stay below 1073741824, that is 2^30.
	 */
	private byte [] encodeMemo(int pos, byte[] memo, ColumnValue field,
		BaseStream stream, String encoding) throws SQLException
	{
		if (memo == null) {
			return null ;
		}
		if (memo.length <= 32 && pos + memo.length < this.pageSize / 8) {
			// short values are stored inline after the 12-byte header
			byte [] inline = new byte[12 + memo.length] ;
			ByteUtil.writeUintLE(memo.length, inline, 0, 4) ;
			inline[3] |= 0x80 ;
			ArrayUtil.copyBytesInto(memo, 0, inline, 12, memo.length) ;
			return inline ;
		}
		switch (field.getType()) {
		case Types.LONGVARCHAR :
			// Outside format 0, LONGVARCHAR bytes starting with a Unicode byte-order mark are
			// decoded and re-encoded through encodeChars before storing.
			if (isNonZero(this.format) && hasUnicodeBom(memo)) {
				memo = encodeChars(SqlValueConverter.toCharArray(decodeValue(memo, true), encoding)) ;					
			}
			break ;
		default :
			break ;
		}
		byte [] rowid = new byte[12] ;			
		if (memo.length >= 1073741824) {
			throw SQLState.SQLException(
				"OLE length can't beyond a maximum length of 1073741824.",
				139264
			) ;
		}
		ByteUtil.writeUintLE(memo.length, rowid, 0, 4) ;
		int len2 = isZero(this.format)? 2032: 4076 ;
		// A value of up to len2 + 4 bytes is one row on one page, flagged 0x40, and the reference
		// holds its slot in byte 4 and page in bytes 5 to 7.
		if (memo.length <= len2 + 4) {				
			rowid[3] |= 0x40 ;
			int pageId = findFreePage(memo.length, field, this, stream) ;
			AccessDataPage page = loadDataPage(pageId, stream) ;
			byte [] b = page.appendRow(memo, false, this.indexCache, stream) ;
			if (page.rowCount == 255 || page.freeSpace < 6) {
				UsageMap.setPageUsed(pageId, false, field.column, this.indexCache, stream) ;
			}				
			rowid[4] = (byte)readPageFlag(b) ;
			ByteUtil.writeUintLE(readPageId(b), rowid, 5, 3) ;				
		}
		else {
			// Longer values are cut into len2-byte pieces, 4072 outside format 0, each on its own
			// page behind a 4-byte header whose bytes 1 to 3 name the next piece's page; 10000
			// bytes take 3 pages with a last piece of 10000 % 4072 = 1856 bytes. Pages are
			// reserved up front so each piece can name the next, and each is cleared in
			// field.column before the next search.
			if (isNonZero(this.format)) {
				len2 -= 4 ;
			}
			IntList il = new IntList() ;
			for (int i = 0; i < memo.length; i += len2) {
				int ref = findFreePage(4 + len2, field, this, stream) ;
				UsageMap.setPageUsed(ref, false, field.column,
					this.indexCache, stream
				) ;
				il.add(ref) ;
			}
			int offset = 0 ;
			int len3 = len2 ;
			byte [] memox = new byte[4 + len3] ;
			for (int i = 0; i < il.allocate(); i++) {
				int pageId = il.resolve(i) ;
				int nextPage ;
				if (i == il.allocate() - 1) {
					// The last piece has no successor and holds the remainder, or a full piece
					// when the length divides evenly.
					nextPage = 0 ;
					len3 = memo.length % len2 ;
					if (len3 == 0) {
						len3 = len2 ;
					}
					else {
						memox = new byte[4 + len3] ;
					}
				}
				else {
					nextPage = il.resolve(i + 1) ;
				}
				AccessDataPage page = loadDataPage(pageId, stream) ;
				ByteUtil.writeUintLE(nextPage, memox, 1, 3) ;
				ArrayUtil.copyBytesInto(memo, offset, memox, 4, len3) ;
				page.appendRow(memox, false, this.indexCache, stream) ;
				offset += len3 ;
			}
			// A chained value's reference holds 0 in byte 4 and the first page in bytes 5 to 7.
			rowid[4] = (byte)0x0 ;
			ByteUtil.writeUintLE(il.resolve(0), rowid, 5, 3) ;
		}
		return rowid ;
	}
	
	/**
	 * Collects references of rows matching row through the index definition at statementIndex into
	 * a ListRowSet: a SingleCondition through collectRange, a CompositeCondition through
	 * collectMatches, reversed first when the definition has a descending column. With results,
	 * operator not 98 and option bit 8 clear, a VARCHAR or LONGVARCHAR column sets x.hasMemo; for
	 * a single condition only its last column counts.
	 */
	protected ListRowSet buildRowSet(int statementIndex, ColumnRef x, Condition row,
		String encoding, BaseStream stream, int options) throws SQLException
	{
		ByteArrayList refl = new ByteArrayList(5) ;
		AccessStatement statement = this.relations.statements[statementIndex] ;
		if (row instanceof SingleCondition) {			
			SingleCondition rowDesc = (SingleCondition)row ;
			RowPointer rowPointer = new RowPointer(rowDesc.columns.length) ;
			this.relations.indexPages[statementIndex].collectRange(refl, rowDesc, rowPointer, statement, this, stream) ;
			if (refl.getSize() > 0 && rowDesc.operator != 98) {
				switch (this.fields[statement.columnIndexes[rowDesc.columns[rowDesc.columns.length - 1]]].getType()) {
				case Types.LONGVARCHAR :
				case Types.VARCHAR :
					if ((options & 8) == 0) {
						x.hasMemo = true ;
					}
					break ;
				default :
					break ;
				}
			}
		}
		else {
			CompositeCondition rowIndex2 = (CompositeCondition)row ;
			if (statement.endOfData) {
				rowIndex2 = IndexPage.reverseCriteria(this, statement, rowIndex2) ;
			}
			BlockReader rowReader = new BlockReader(statement.columnIndexes.length) ;
			this.relations.indexPages[statementIndex].collectMatches(refl, rowIndex2, rowReader, statement, this, stream) ;
			if (refl.getSize() > 0 && rowIndex2.operators[0] != 98) {
				for (int k = 0; k < rowIndex2.columns.length; k++) {
					switch (this.fields[statement.columnIndexes[rowIndex2.columns[k]]].getType()) {
					case Types.LONGVARCHAR :
					case Types.VARCHAR :
						if ((options & 8) == 0) {
							x.hasMemo = true ;
						}
						break ;
					default :
						break ;
					}						
				}
			}
		}		
		// The order code is 94 when the first index column is descending and 93 otherwise.
		return new ListRowSet(encoding, refl,
			statement.descending[0]? 94: 93) ;
	}
	
	/**
	 * Parses the definition and, when info is given, sets updatable and applies the column
	 * properties from info.definition; it has to run before any other method uses the parsed
	 * state.
	 */
	protected void setup(IndexCache indexCache, TableInfo info, BaseStream stream,
		String encoding) throws SQLException
	{
		parseTableDefinition(indexCache, stream) ;
		if (info != null) {
			this.updatable = info.flags == 1 &&
				(info.propertyFlags & 0x80000002) == 0 ;
			indexCache.applyColumnProperties(this, info.definition, encoding) ;
		}
		this.closed = false ;		
	}

}
