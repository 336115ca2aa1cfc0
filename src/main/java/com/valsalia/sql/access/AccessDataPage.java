/*
 * Reads, rewrites and decodes one data page of an Access database file. The page holds a header
 * with free space, owner page and row count, then a table of two-byte row entries, with row bytes
 * packed downward from the page end. Row edits (append, update, delete) call refresh, edit entries
 * and bytes in place, then writePage. Reading goes through loadRow and parseRow, which fill a
 * RowBuffer with null flags, starts and lengths that decodeColumn turns into Java values;
 * readColumnValue does the same for a single column. liveRowCount is shared state: refresh resets
 * it and appends and deletes adjust it. Static helpers convert values to and from their stored
 * bytes, covering memo chains and 17-byte decimals.
 */
package com.valsalia.sql.access;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.ByteRangeMap;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.CalendarFactory;
import com.valsalia.global.Constants;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.LobValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;

class AccessDataPage extends AccessPage {
    /**
     * The low 13 bits of a row entry give the row's start offset within the page. The top three
     * bits are flags: 0x8000 means deleted, 0x4000 means forwarded, and getRowFlags keeps all
     * three with 0xE000.
     */
    private static final int OFFSET_MASK = 0x1FFF;

    /**
     * Cached number of non-deleted entries, where -1 means not yet counted. countLiveRowsUpTo
     * fills it on demand, and adjustLiveCount only changes it once it is known.
     */
    protected int liveRowCount = -1;
    /**
     * Bytes between the end of the row entry table and the start of the lowest row, mirrored in
     * header bytes 2-3.
     */
    int freeSpace;
    int ownerPage;
    /**
     * Number of entries in the row table, counting deleted and overflow entries as well.
     */
    int rowCount;
    /**
     * Offset of the first row entry: 10 when format is zero, or 14 otherwise, because a non-zero
     * format has four more header bytes before the two-byte row count.
     */
    int rowOffsetsStart;
    /**
     * 2^63, added to the low 63 bits of a negative long so that the long is read as unsigned.
     */
    private static final BigInteger BIG_TWO_POW_63 = new BigInteger("8000000000000000", 16);
    /**
     * 2^32, the base encodeDecimal uses to split an integer into 4-byte words.
     */
    private static final BigInteger TWO_POW_32 = new BigInteger("100000000", 16);
    /**
     * 2^64, used by readDecimal to join the high and low 64-bit halves of a decimal.
     */
    private static final BigDecimal TWO_POW_64 = new BigDecimal("18446744073709551616");
    private static final BigDecimal TWO_POW_63 = new BigDecimal("9223372036854775808");
    /**
     * Lazily filled cache of 10^index, filled by powerOfTen; any index used must be below 64.
     */
    private static final BigDecimal[] POWERS_OF_TEN = new BigDecimal[64];

    protected AccessDataPage(AccessPage socketPage, int pageNumber, byte[] pageData) throws SQLException {
        super(socketPage, pageNumber, pageData);
    }

    /**
     * Reads the page again from the file, into a new array, and re-parses its header only when the
     * database has a lock file, since other users may have changed it; liveRowCount is reset
     * because the rows may differ.
     */
    protected void refresh(IndexCache indexCache, BaseStream socketChannel) throws SQLException {
        if(indexCache.database.lockStore!=null) {
            data = indexCache.readPage(pageNumber, socketChannel);
            readHeader();
            liveRowCount = -1;
        }
    }

    /**
     * Checks the page type, reads the header fields and sets rowOffsetsStart. Free space is then
     * recomputed from the row table itself.
     */
    protected void readHeader() throws SQLException {
        // Type 1 is the byte createEmptyPage writes at offset 0 for data pages.
        if (getPageType() != 1) {
            throw SQLState.SQLException("An invalid Access data page " + pageNumber, 139264);
        }
        this.freeSpace = ByteUtil.readUintLE(data, 2, 2);
        this.ownerPage = ByteUtil.readUintLE(data, 4, 4);
        int i = 8;
        // Four extra header bytes in non-zero formats push the row count from offset 8 to offset
        // 12.
        if (AccessPage.isNonZero(format)) i += 4;
        this.rowCount = ByteUtil.readUintLE(data, i, 2);
        i += 2;
        this.rowOffsetsStart = i;
        // entryOffset is where a new entry would go, and getRowEnd(rowCount) is the start of the
        // lowest row, or pageSize when there are no rows. Example with a 4096-byte page in a
        // non-zero format and two rows starting at 4000 and 3900: 14 + 4 = 18, so the free space
        // is 3900 - 18 = 3882.
        int entryOffset = getRowEntryOffset(rowCount);
        int rowEnd = getRowEnd(rowCount);
        // When the stored header value disagrees, the gap computed from the layout wins, so later
        // space checks in appendRow and updateRow use the real room.
        if (freeSpace != (rowEnd - entryOffset)) {
            freeSpace = (rowEnd - entryOffset);
        }
    }

    /**
     * Asks about the last row, which is the one case that uses and fills the liveRowCount cache.
     */
    protected int countLiveRows() {
        return countLiveRowsUpTo(rowCount - 1);
    }

    /**
     * Keeps the cached count in step after an append or delete. While the cache is still -1 it is
     * left alone, so the next full count starts from the page contents.
     */
    private void adjustLiveCount(boolean z) {
        if (liveRowCount >= 0) {
            if (z) {
                liveRowCount++;
            } else {
                liveRowCount--;
            }
        }
    }

    /**
     * Counts entries without the 0x8000 bit among rows 0 to i inclusive, after clamping i to the
     * last row. Only a count of the whole page goes through the cache; shorter prefixes are
     * recounted on every call. With rowCount 0, i becomes -1, which equals rowCount - 1, so the
     * cache is set to 0.
     */
    protected int countLiveRowsUpTo(int i) {
        if (i >= rowCount) {
            i = rowCount - 1;
        }
        int row;
        if (i == rowCount - 1) {
            // The count is built directly in the shared field, so holding the page monitor stops
            // two threads from both adding to it.
            synchronized (this) {
                if (liveRowCount < 0) {
                    liveRowCount = 0;
                    row = 0;
                    while (row <= i) {
                        int rowEntry = getRowEntry(row);
                        if ((rowEntry & 0x8000) == 0) {
                            liveRowCount++;
                        }
                        row++;
                    }
                }
            }
            return liveRowCount;
        }
        int count = 0;
        for (row = 0; row <= i; row++) {
            if ((getRowEntry(row) & 0x8000) == 0) {
                count++;
            }
        }
        return count;
    }

    // An entry with bit 0x8000 set is a deleted row; bit 0x4000 marks a row forwarded to another page.
    protected boolean isRowLive(int rowNumber) {
        return ((getRowEntry(rowNumber) & 0x8000) == 0);
    }

    /**
     * Builds the bytes of a blank data page: type bytes, then either the signature or the owner
     * page, a zero row count, and free space covering everything after the header. Example with
     * 4096 bytes in a non-zero format: the header takes 14 bytes, so free space is 4082.
     */
    protected static byte[] createEmptyPage(AccessDatabase database, boolean isFirstPage) {
        byte[] pageData = new byte[database.pageSize];
        // Byte 0 set to 1 is the data page type that readHeader requires.
        pageData[0] = 1;
        pageData[1] = 1;
        if (isFirstPage) {
            // "LVAL" signature
            pageData[4] = 76;
            pageData[5] = 86;
            pageData[6] = 65;
            pageData[7] = 76;
        } else {
            // Other pages store database.pageNumber at offset 4, which readHeader reads back as
            // ownerPage.
            ByteUtil.writeUintLE(database.pageNumber, pageData, 4, 4);
        }
        int i = 8;
        if (AccessPage.isNonZero(database.format)) i += 4;
        ByteUtil.writeUintLE(0, pageData, i, 2);
        i += 2;
        // There are no row entries yet, so every byte after the row count field is free.
        ByteUtil.writeUintLE(pageData.length - i, pageData, 2, 2);
        return pageData;
    }

    /**
     * Reads a row by page and row number through the index cache, skipping deleted entries.
     */
    protected static byte[] readRecord(int pageNumber, int rowNumber, IndexCache indexCache, BaseStream socketChannel) throws SQLException {
        return readRecordFrom(pageNumber, rowNumber, false, indexCache, indexCache, socketChannel);
    }

    /**
     * Loads the page through IndexCache.getDataPage and reads the row. A forceRead of true also
     * returns entries carrying the deleted bit, which is how appendRow marks overflow rows.
     */
    private static byte[] readRecordFrom(int pageNumber, int rowNumber, boolean forceRead,
                                         AccessPage socketPage, IndexCache indexCache, BaseStream socketChannel) throws SQLException {
        return IndexCache.getDataPage(pageNumber, socketPage, indexCache, socketChannel).readRowData(rowNumber, forceRead, indexCache, socketChannel);
    }

    protected byte[] readRow(int rowNumber, IndexCache indexCache, BaseStream socketChannel) throws SQLException {
        return readRowData(rowNumber, false, indexCache, socketChannel);
    }

    /**
     * Returns the bytes of a row, or follows a forward pointer to the row it points at. An
     * out-of-range row number, or a deleted entry when includeDeleted is false, gives null.
     */
    private byte[] readRowData(int rowNumber, boolean includeDeleted, IndexCache indexCache, BaseStream socketChannel) throws SQLException {
        if (rowNumber >= 0 && rowNumber < rowCount) {
            int rowEntry = getRowEntry(rowNumber);
            if ((rowEntry & 0x8000) == 0 || includeDeleted) {
                // Rows are packed downward, so a row runs from its own start to the previous row's
                // start, or to the page end for row 0.
                int rowStart = rowEntry & OFFSET_MASK;
                int rowEnd = getRowEnd(rowNumber);
                try {
                    // A forwarded row holds a 4-byte pointer: byte 0 is the target row number and
                    // bytes 1-3 are the target page number, little-endian. For example, 03 10 00
                    // 00 points to page 16, row 3. The target is read with forceRead set because
                    // overflow rows carry the deleted bit.
                    if ((rowEntry & 0x4000) != 0) {
                        if (rowEnd - rowStart >= 4) {
                            return readRecordFrom(ByteUtil.readUintLE(data, rowStart + 1, 3),
                                    ByteUtil.unsignedByte(data[rowStart]), true, this, indexCache, socketChannel);
                        } else if (rowEnd == rowStart) {
                            return null;
                        } else {
                            return null;
                        }
                    } else {
                        return ArrayUtil.copyBytes(data, rowStart, rowEnd - rowStart);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw SQLState.SQLException("Please email us invalid overflow data from " + (this.pageNumber * this.pageSize + rowStart)
                            + " to " + (this.pageNumber * this.pageSize + rowEnd) + " in " + socketChannel
                            + ". If possible, you can email us data from " + (this.pageNumber * this.pageSize)
                            + " to " + ((this.pageNumber + 1) * this.pageSize), e, 139264);
                }
            }
        }
        return null;
    }

    /**
     * Marks a live row as deleted and moves the rows stored below it up over its bytes, then
     * returns the row's old contents. An entry that is already deleted returns null and leaves the
     * page unchanged.
     */
    protected byte[] deleteRow(int rowNumber, AccessDatabase database, BaseStream socketChannel) throws SQLException {
        int flags = getRowEntry(rowNumber);
        if ((flags & 0x8000) != 0) {
            return null;
        }
        this.data = ArrayUtil.cloneBytes(this.data);
        refresh(database.indexCache, socketChannel);
        // The bytes must be read before the entry is overwritten, since readRow returns null for a
        // deleted entry.
        byte[] rowData = readRow(rowNumber, database.indexCache, socketChannel);
        int rowEnd = getRowEnd(rowNumber);
        // The entry gets both the deleted and forwarded bits, and its start is set to its own end.
        // The row then has zero length, and loadRow and readRowData treat it as absent.
        ByteUtil.writeUintLE(0xC000 | rowEnd, this.data, getRowEntryOffset(rowNumber), 2);
        adjustLiveCount(false);
        // end starts as the old start of the deleted row, and rowLength is the number of bytes
        // freed.
        int end = flags & 0x1FFF;
        int rowLength = rowEnd - end;
        if (rowLength > 0) {
            this.freeSpace += rowLength;
            ByteUtil.writeUintLE(this.freeSpace, this.data, 2, 2);
            // Each later row lies just below the one before it, so its bytes move up by rowLength
            // and its entry start rises by the same amount, with its flags kept. Example: the
            // deleted row spanned 3900-4000 and the next spans 3850-3900; the next row moves to
            // 3950-4000 and its entry start becomes 3950.
            for (int row = rowNumber + 1; row < rowCount; row++) {
                int previousStart = end;
                end = getRowStart(row);
                // Only rows with bytes are copied; an empty row only has its entry rewritten.
                if (end < previousStart) {
                    ArrayUtil.copyBytesInto(data, end, data, end + rowLength, previousStart - end);
                }
                ByteUtil.writeUintLE(end + rowLength | getRowFlags(row), this.data, getRowEntryOffset(row), 2);
                int combined = previousStart + end;
            }
            writePage(socketChannel);
        }
        return rowData;
    }

    /**
     * Stores the row directly below the lowest existing row and adds its entry at the end of the
     * table. It then updates free space and row count in both the fields and the header, writes
     * the page, and returns encodePageRef for this page and the new row. The row needs 2 bytes for
     * its entry plus its own length.
     */
    protected byte[] appendRow(byte[] rowData, boolean isOverflow, IndexCache indexCache, BaseStream socketChannel) throws SQLException {
        refresh(indexCache, socketChannel);
        if (freeSpace < 2 + rowData.length) {
            throw SQLState.SQLException("There is only free space " + freeSpace + " for inserting new row with length " + rowData.length + " into  Access data page " + pageNumber, 139264);
        } else {
            this.data = ArrayUtil.cloneBytes(this.data);
            // Example: the lowest row starts at 3900 and the new row is 60 bytes, so it occupies
            // 3840-3900.
            int rowEnd = getRowEnd(rowCount) - rowData.length;
            // Overflow rows get the deleted bit, so scans skip them and they are not counted as
            // live. They are reached only through forward pointers and memo chains that read with
            // forceRead.
            if (isOverflow) {
                ByteUtil.writeUintLE(0x8000 | rowEnd, this.data, getRowEntryOffset(rowCount), 2);
            } else {
                ByteUtil.writeUintLE(rowEnd, this.data, getRowEntryOffset(rowCount), 2);
                adjustLiveCount(true);
            }
            System.arraycopy(rowData, 0, this.data, rowEnd, rowData.length);
            this.freeSpace -= 2 + rowData.length;
            ByteUtil.writeUintLE(this.freeSpace, this.data, 2, 2);
            this.rowCount++;
            // The row count sits at offset 8 when format is zero and at 12 otherwise, matching
            // readHeader.
            ByteUtil.writeUintLE(this.rowCount, this.data, format == 0 ? 8 : 12, 2);
            writePage(socketChannel);
            return AccessDatabase.encodePageRef(pageNumber, rowCount - 1);
        }
    }

    /**
     * Rewrites a row in place, keeping its end and moving its start. Returns -1 for a deleted
     * entry when isOverflow is false, 0 when free space cannot cover the growth (nothing is
     * changed, so the caller has to place the row elsewhere), and 1 after the page is written.
     */
    protected int updateRow(int rowNumber, byte[] rowData, boolean isOverflow, boolean mayNeedAdjust,
                            IndexCache indexCache, BaseStream socketChannel) throws SQLException {
        refresh(indexCache, socketChannel);
        int rowEntry = getRowEntry(rowNumber);
        if (!isOverflow && (rowEntry & 0x8000) != 0) {
            return -1;
        }
        int rowStartOffset = rowEntry & OFFSET_MASK;
        int rowEnd = getRowEnd(rowNumber);
        // Positive when the new bytes are longer than the old ones; for example, going from 50 to
        // 60 bytes gives 10.
        int sizeDiff = rowData.length - (rowEnd - rowStartOffset);
        if (freeSpace < sizeDiff) {
            return 0;
        }
        this.data = ArrayUtil.cloneBytes(this.data);
        // The row keeps its end position, so its new start is its end minus the new length.
        int newRowEnd = rowEnd - rowData.length;
        // When rows are stored below this one, the block from the lowest row's start up to this
        // row's start moves down by sizeDiff, and each of those entries is lowered to match, so
        // the rows stay packed together. The last row has nothing below it, so only its own entry
        // changes.
        if (sizeDiff != 0 && rowNumber < rowCount - 1) {
            int fromIdx = getRowStart(rowCount - 1);
            ArrayUtil.copyBytesInto(data, fromIdx, data, fromIdx - sizeDiff, rowStartOffset - fromIdx);
            for (int j = rowCount - 1; j > rowNumber; j--) {
                // Subtraction binds tighter than |, so the shifted start is computed first and the
                // row's flags are then ORed back in.
                ByteUtil.writeUintLE(getRowFlags(j) | getRowStart(j) - sizeDiff,
                        this.data, getRowEntryOffset(j), 2);
            }
        }
        // The entry is rebuilt from scratch, which drops the old flags. The deleted bit is set
        // only for isOverflow, and 0x4000 (the forwarded mark readRowData checks) only for
        // mayNeedAdjust.
        int rowFlags = newRowEnd;
        if (isOverflow) {
            rowFlags |= 0x8000;
        }
        if (mayNeedAdjust) {
            rowFlags |= 0x4000;
        }
        ByteUtil.writeUintLE(rowFlags, this.data, getRowEntryOffset(rowNumber), 2);
        System.arraycopy(rowData, 0, this.data, newRowEnd, rowData.length);
        if (sizeDiff != 0) {
            this.freeSpace -= sizeDiff;
            ByteUtil.writeUintLE(this.freeSpace, this.data, 2, 2);
        }
        writePage(socketChannel);
        return 1;
    }

    /**
     * Returns {page, row} taken from a live row that is forwarded and holds at least 4 bytes.
     * Deleted, out-of-range or ordinary rows give null.
     */
    protected int[] getForwardLocation(int rowNumber) {
        if (rowNumber >= 0 && rowNumber < rowCount) {
            int flags = getRowEntry(rowNumber);
            if ((flags & 0x8000) != 0) {
                return null;
            }
            int offset = flags & 0x1FFF;
            int rowEnd = getRowEnd(rowNumber);
            if ((flags & 0x4000) != 0 && rowEnd - offset >= 4) {
                return new int[]{ByteUtil.readUintLE(data, offset + 1, 3),
                        ByteUtil.unsignedByte(data[offset])};
            }
            return null;
        }
        return null;
    }

    protected int getRowSize(int rowNumber) {
        return getRowEnd(rowNumber) - getRowStart(rowNumber);
    }

    /**
     * Reads the row's little-endian entry and keeps only its 13-bit start offset.
     */
    private int getRowStart(int rowNumber) {
        int offset = rowOffsetsStart + (rowNumber << 1);
        // + binds tighter than &, so the full 16-bit entry is assembled before the flag bits are
        // masked off.
        return (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8) & 0x1FFF;
    }

    private int getRowFlags(int rowNumber) {
        int offset = rowOffsetsStart + (rowNumber << 1);
        return ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8)) & 0xE000;
    }

    /**
     * The end of a row is the start of the row before it, or pageSize for row 0. Asking for
     * rowNumber == rowCount therefore gives the start of the lowest row, which readHeader and
     * appendRow rely on.
     */
    private int getRowEnd(int rowNumber) {
        int end;
        if (rowNumber == 0) {
            end = pageSize;
        } else {
            rowNumber--;
            end = getRowStart(rowNumber);
        }
        return end;
    }

    /**
     * Returns the raw 16-bit little-endian entry, with flags and offset together.
     */
    private int getRowEntry(int rowNumber) {
        int offset = rowOffsetsStart + (rowNumber << 1);
        return (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
    }

    private int getRowEntryOffset(int rowNumber) {
        return rowOffsetsStart + (rowNumber << 1);
    }

    /**
     * A missing row array counts as null.
     */
    protected static boolean isNullValue(AccessDatabase database, int columnIndex, byte[] data) {
        return data == null || isColumnNull(database, columnIndex, data, 0, data.length);
    }

    /**
     * The null bitmap takes the last ceil(columnCount / 8) bytes of the row, with one bit per
     * column; a clear bit means null. The column's length field is used as its bit index. Example:
     * 10 columns in a 50-byte row put the bitmap at 48, and bit index 9 tests byte 49, mask 0x02.
     */
    private static boolean isColumnNull(AccessDatabase database, int columnIndex, byte[] data, int offset, int length) {
        int rowColumnCount;
        if (AccessPage.isNonZero(database.format)) {
            rowColumnCount = ByteUtil.readUintLE(data, offset, 2);
        } else {
            rowColumnCount = ByteUtil.unsignedByte(data[offset]);
        }
        int shift = length - ((rowColumnCount + 7) / 8);
        ColumnValue columnValue = database.fields[columnIndex];
        return ((data[shift + columnValue.length / 8] & 1 << columnValue.length % 8) == 0);
    }

    /**
     * Decodes one column of a row without filling a RowBuffer, using the same layout rules as
     * parseRow. Here length works as the end index of the row, since the null bitmap and the
     * variable offsets are found by counting back from it.
     */
    protected static Object readColumnValue(int index, byte[] data, int offset, int length,
                                            AccessDatabase database, BaseStream socketChannel) throws SQLException {
        int position = offset;
        int rowColumnCount;
        if (AccessPage.isNonZero(database.format)) {
            rowColumnCount = ByteUtil.readUintLE(data, position, 2);
            position += 2;
        } else {
            rowColumnCount = ByteUtil.unsignedByte(data[position]);
            position++;
        }
        ColumnValue columnValue = database.fields[index];
        // A row that stores fewer columns than this column's bit index has no value for it, and
        // gives null.
        if (columnValue.length >= rowColumnCount) {
            return null;
        }
        int nullMap = length - ((rowColumnCount + 7) / 8);
        if ((data[nullMap + columnValue.length / 8] & 1 << columnValue.length % 8) == 0) {
            // Passing isNull true makes decodeColumn return FALSE for boolean columns and null for
            // all other types.
            return decodeColumn(columnValue, true, null, 0, 0, null, null, null);
        }
        int varColumnCount = 0;
        int varColumnMapOffset = nullMap;
        // When database.indexCount is positive, the variable-column count sits just before the
        // null bitmap, taking 2 bytes in non-zero formats and 1 byte in format zero.
        if (database.indexCount > 0) {
            if (AccessPage.isNonZero(database.format)) {
                varColumnMapOffset -= 2;
                varColumnCount = ByteUtil.readUintLE(data, varColumnMapOffset, 2);
            } else {
                varColumnMapOffset--;
                varColumnCount = ByteUtil.unsignedByte(data[varColumnMapOffset]);
            }
        }
        // autoIncrement columns are read from the fixed area at position plus the column's offset,
        // using its storage size. They exist only when the row's fixed column count is above
        // fixedIndex.
        if (columnValue.autoIncrement) {
            return rowColumnCount - varColumnCount > columnValue.fixedIndex ? decodeColumn(columnValue, false, data,
                    position + columnValue.offset, columnValue.getStorageSize(), database, database, socketChannel) : null;
        } else if (columnValue.pageSize < varColumnCount) {
            // Entries k and k + 1 of the offset table bound variable column k, so 2 + pageSize
            // entries are read.
            int[] var_cols = new int[2 + columnValue.pageSize];
            if (database.indexCount > 0) {
                if (AccessPage.isNonZero(database.format)) {
                    for (int var_col_dex = 0; var_col_dex < 2 + columnValue.pageSize; var_col_dex++) {
                        varColumnMapOffset -= 2;
                        var_cols[var_col_dex] = ByteUtil.readUintLE(data, varColumnMapOffset, 2);
                    }
                } else {
                    // Jet3 keeps one-byte offsets plus a jump table for every 256 bytes of row length
                    int size = (length - offset - 1) / 256;
                    varColumnMapOffset--;
                    int jumpTable = varColumnMapOffset;
                    int offsetTable = varColumnMapOffset - size;
                    // The first estimate of jump entries is reduced by one when the bytes before
                    // the offset table cannot span that many 256-byte blocks.
                    if ((offsetTable - offset - varColumnCount) / 256 < size) {
                        size--;
                    }
                    int jumps = 0;
                    for (int var_col_dex = 0; var_col_dex < 2 + columnValue.pageSize; var_col_dex++) {
                        // Each jump entry names the variable-column index at which offsets pass
                        // another 256-byte boundary, and every passed entry adds 256. Example: an
                        // offset byte of 0x10 after one jump gives 0x110, which is 272.
                        while (jumps < size && var_col_dex == ByteUtil.unsignedByte(data[jumpTable - jumps])) {
                            jumps++;
                        }
                        var_cols[var_col_dex] = ByteUtil.unsignedByte(data[offsetTable - var_col_dex]) + jumps * 256;
                    }
                }
            }
            // Offsets count from the row start, and the column's length is the next offset minus
            // its own.
            return decodeColumn(columnValue, false, data, offset + var_cols[columnValue.pageSize],var_cols[(columnValue.pageSize + 1)] - var_cols[columnValue.pageSize]
                    , database, database, socketChannel);
        } else {
            return null;
        }
    }

    /**
     * Fills buffer with the layout of one row in a single pass: type receives the stored column
     * count and positions the variable-column offsets. For each column, columnLengths receives its
     * start and offsets its byte count, which is the order readRowValues passes them to
     * decodeColumn. length is the end index of the row in pageData, so buffer.length is the row's
     * span.
     */
    protected static void parseRow(RowBuffer buffer, AccessDatabase database, byte[] pageData, int offset, int length) throws SQLException {
        buffer.data = pageData;
        buffer.start = offset;
        buffer.length = length - offset;
        int position = offset;
        if (AccessPage.isNonZero(database.format)) {
            buffer.type = ByteUtil.readUintLE(pageData, position, 2);
            position += 2;
        } else {
            buffer.type = ByteUtil.unsignedByte(pageData[position]);
            position++;
        }
        int nullMapOffset = length - ((buffer.type + 7) / 8);
        int var_num;
        int nullMap = nullMapOffset;
        int varColumnCount = 0;
        if (database.indexCount > 0) {
            if (AccessPage.isNonZero(database.format)) {
                nullMapOffset -= 2;
                varColumnCount = ByteUtil.readUintLE(pageData, nullMapOffset, 2);
            } else {
                nullMapOffset--;
                varColumnCount = ByteUtil.unsignedByte(pageData[nullMapOffset]);
            }
            // A variable count above database.indexCount is treated as zero, which makes every
            // variable column null.
            if (varColumnCount > database.indexCount) {
                varColumnCount = 0;
            }
        }
        int fixed_col_num = buffer.type - varColumnCount;
        if (database.indexCount > 0) {
            if (AccessPage.isNonZero(database.format)) {
                // 1 + varColumnCount entries are read so that the end of the last variable column
                // is also known.
                for (var_num = 0; var_num < 1 + varColumnCount; var_num++) {
                    nullMapOffset -= 2;
                    buffer.positions[var_num] = ByteUtil.readUintLE(pageData, nullMapOffset, 2);
                }
            } else {
                int size = 0;
                int var = (length - offset - 1) / 256;
                nullMapOffset--;
                int jumpTable = nullMapOffset;
                int var_col_dex = nullMapOffset - var;
                if ((var_col_dex - offset - varColumnCount) / 256 < var) {
                    var--;
                }
                for (var_num = 0; var_num < 1 + varColumnCount; var_num++) {
                    while (size < var && var_num == ByteUtil.unsignedByte(pageData[jumpTable - size])) {
                        size++;
                    }
                    buffer.positions[var_num] = ByteUtil.unsignedByte(pageData[var_col_dex - var_num]) + size * 256;
                }
            }
        }
        for (var_num = 0; var_num < database.fieldCount; var_num++) {
            ColumnValue columnValue = database.fields[var_num];
            // The column's bit index lies past the columns this row stores, so the column is null.
            if (columnValue.length >= buffer.type) {
                buffer.nullFlags[var_num] = true;
                buffer.columnLengths[var_num] = 0;
                buffer.offsets[var_num] = 0;
            } else {
                buffer.nullFlags[var_num] = ((pageData[nullMap + columnValue.length / 8] & 1 << columnValue.length % 8) == 0);
                if (buffer.nullFlags[var_num]) {
                    buffer.columnLengths[var_num] = 0;
                    buffer.offsets[var_num] = 0;
                } else if (columnValue.autoIncrement) {
                    // autoIncrement columns outside the row's fixed count are null; the rest point
                    // into the fixed area after the column count.
                    if (fixed_col_num <= columnValue.fixedIndex) {
                        buffer.nullFlags[var_num] = true;
                        buffer.columnLengths[var_num] = 0;
                        buffer.offsets[var_num] = 0;
                    } else {
                        buffer.columnLengths[var_num] = position + columnValue.offset;
                        buffer.offsets[var_num] = columnValue.getStorageSize();
                    }
                } else if (columnValue.pageSize < varColumnCount) {
                    buffer.columnLengths[var_num] = offset + buffer.positions[columnValue.pageSize];
                    buffer.offsets[var_num] = buffer.positions[1 + columnValue.pageSize] - buffer.positions[columnValue.pageSize];
                    // A negative length means the next offset is lower, so the column runs to the
                    // row's end instead. If that is also negative, the column is treated as null.
                    if (buffer.offsets[var_num] < 0) {
                        buffer.offsets[var_num] = buffer.length - buffer.positions[columnValue.pageSize];
                        if (buffer.offsets[var_num] < 0) {
                            buffer.nullFlags[var_num] = true;
                            buffer.columnLengths[var_num] = 0;
                            buffer.offsets[var_num] = 0;
                        }
                    }
                } else {
                    buffer.nullFlags[var_num] = true;
                    buffer.columnLengths[var_num] = 0;
                    buffer.offsets[var_num] = 0;
                }
            }
        }
    }

    /**
     * Fills rowValues with one decoded value per field. If loadRow finds no row, type stays 0 and
     * rowValues is left untouched.
     */
    protected void readRowValues(Object[] rowValues, RowBuffer buffer, int rowNumber, AccessDatabase database, BaseStream socketChannel) throws SQLException {
        loadRow(buffer, rowNumber, database, socketChannel);
        if (buffer.type > 0) {
            for (int columnIndex = 0; columnIndex < database.fieldCount; columnIndex++) {
                rowValues[columnIndex] = decodeColumn(database.fields[columnIndex],
                        buffer.nullFlags[columnIndex], buffer.data, buffer.columnLengths[columnIndex],
                        buffer.offsets[columnIndex], this, database, socketChannel);
            }
        }
    }

    /**
     * Parses a row into buffer and returns true, or returns false for missing, deleted, empty or
     * short forwarded rows. type is reset first so that a false result reads as "no row" in
     * readRowValues.
     */
    protected boolean loadRow(RowBuffer buffer, int row, AccessDatabase database, BaseStream socketChannel) throws SQLException {
        buffer.type = 0;
        int start;
        int rowEnd;
        byte[] overflowData;
        if (this.rowCount != 0 && row < this.rowCount) {
            int forwardValue = getRowEntry(row);
            if ((forwardValue & 0x8000) != 0) {
                return false;
            }
            start = forwardValue & 0x1FFF;
            rowEnd = getRowEnd(row);
            try {
                // A forwarded row is read from its target page: buffer.owner holds that page,
                // buffer.rowCount holds the target row, and the copied bytes are parsed from
                // offset 0.
                if ((forwardValue & 0x4000) != 0) {
                    if (rowEnd - start >= 4) {
                        buffer.owner = IndexCache.getDataPage(ByteUtil.readUintLE(this.data, start + 1,
                                3), database, database.indexCache, socketChannel);
                        buffer.rowCount = ByteUtil.unsignedByte(this.data[start]);
                        overflowData = buffer.owner.readRowData(buffer.rowCount, true, database.indexCache, socketChannel);
                        if (overflowData == null) {
                            return false;
                        }
                        parseRow(buffer, database, overflowData, 0, overflowData.length);
                        return true;
                    } else if (rowEnd == start) {
                        return false;
                    } else {
                        return false;
                    }
                } else {
                    parseRow(buffer, database, this.data, start, rowEnd);
                    return true;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                throw SQLState.SQLException("Please email us invalid data from " + (this.pageNumber * this.pageSize + start)
                        + " to " + (this.pageNumber * this.pageSize + rowEnd) + " in " + socketChannel
                        + ". If possible, you can email us data from " + (this.pageNumber * this.pageSize)
                        + " to " + ((this.pageNumber + 1) * this.pageSize), e, 139264);
            }
        }
        return false;
    }

    /**
     * Turns the bytes of one column into a Java value. Booleans come from the null bit alone and
     * read no bytes. Every other type is null when isNull is set, and unknown types throw.
     */
    protected static Object decodeColumn(ColumnValue cv, boolean isNull, byte[] result,
                                         int columnOffset, int length, AccessPage ap, AccessDatabase database, BaseStream channel) throws SQLException {
        switch (cv.getType()) {
            case Types.BIT:
            case Types.BOOLEAN: {
                return isNull ? Boolean.FALSE : Boolean.TRUE;
            }
        }
        if (isNull) {
            return null;
        } else {
            switch (cv.getType()) {
                case Types.TINYINT:
                case 0x45C: {
                    // A single byte read unsigned, giving 0 to 255.
                    return new Short(ByteUtil.unsignedByte(result[columnOffset]));
                }
                case Types.VARBINARY: {
                    // VARBINARY values lose their trailing zero bytes; BINARY keeps them.
                    return ArrayUtil.trimTrailing(ArrayUtil.copyBytes(result, columnOffset, length), (byte) 0);
                }
                case Types.BINARY:
                case 0x45D: {
                    return ArrayUtil.copyBytes(result, columnOffset, length);
                }
                case Types.LONGVARCHAR:
                case 0x45A: {
                    return readMemoValue(cv, result, columnOffset, length, ap, database, channel);
                }
                case Types.CHAR:
                case Types.VARCHAR: {
                    // Format zero returns the raw text bytes; other formats decode them through
                    // decodeText.
                    if (AccessPage.isZero(database.format)) {
                        return ArrayUtil.copyBytes(result, columnOffset, length);
                    }
                    return decodeText(result, columnOffset, length, true);
                }
                case Types.NUMERIC:
                case Types.DECIMAL: {
                    return readDecimal(result, columnOffset, length, cv.getScale());
                }
                case Types.INTEGER:
                case 0x45E: {
                    return SqlValueConverter.boxInt(ByteUtil.readUintLE(result, columnOffset, 4));
                }
                case Types.SMALLINT: {
                    return new Short((short) ByteUtil.readUintLE(result, columnOffset, 2));
                }
                case Types.REAL: {
                    // Out-of-range slices give null instead of an index exception.
                    return columnOffset < 0 || columnOffset + length > result.length ? null : new Float(
                            Float.intBitsToFloat(ByteUtil.readUintLE(result, columnOffset, length)));
                }
                case Types.DOUBLE: {
                    return columnOffset < 0 || columnOffset + length > result.length ? null : new Double(
                            Double.longBitsToDouble(ByteUtil.readLongLE(result, columnOffset, length)));
                }
                case Types.TIMESTAMP: {
                    // The stored double is a count of days. Multiplying by 8.64E7, the
                    // milliseconds in a day, and adding .5 before the cast rounds it, and the
                    // fixed offset then moves it to Java epoch milliseconds before zone
                    // adjustment. Example: 1.5 days gives 129600000 ms before the offset.
                    return SqlValueConverter.timestampFromLong(CalendarFactory.adjustZone(
                            (long) (Double.longBitsToDouble(ByteUtil.readLongLE(result, columnOffset, length)) * 8.64E7D + .5) - 2209161600000L));
                }
                case 0x458: {
                    // An 8-byte integer scaled by 10000, returned with scale 4 and rounding mode
                    // 6, half-even. Example: 12345 gives 1.2345.
                    return length != 8 ? null : new BigDecimal(ByteUtil.readLongLE(result, columnOffset, length) / 10000.0D)
                            .setScale(4, 6);
                }
                default:
                    throw SQLState.SQLException("Unknown data type: " + cv.getType(), 139264);
            }
        }
    }

    /**
     * Counterpart of decodeColumn that takes a version, a type code and an encoding directly.
     * Booleans read the stored bytes, text is trimmed of trailing spaces, and unknown types fall
     * back to bytes trimmed of trailing zeros instead of throwing.
     */
    protected static Object decodeTypedValue(int dbVersion, int cvType, byte[] result, int columnOffset,
                                             int length, String encoding) throws SQLException {
        switch (cvType) {
            case Types.BIT:
            case Types.BOOLEAN: {
                return (ByteUtil.readUintAt(result, columnOffset, length) == 0) ? Boolean.FALSE : Boolean.TRUE;
            }
            case Types.TINYINT:
            case 0x45C: {
                return new Short(ByteUtil.unsignedByte(result[columnOffset]));
            }
            case Types.BINARY:
            case 0x45D: {
                return ArrayUtil.copyBytes(result, columnOffset, length);
            }
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR: {
                if (AccessPage.isZero(dbVersion)) {
                    byte[] bytesToStore = ArrayUtil.trimTrailing(ArrayUtil.copyBytes(result, columnOffset, length),
                            (byte) 32);
                    // The identity check treats the text as empty only when trimTrailing returns
                    // the shared Constants.EMPTY_BYTES instance, and an empty text becomes null.
                    if (bytesToStore == Constants.EMPTY_BYTES) bytesToStore = null;
                    return SqlValueConverter.toStringValue(bytesToStore, encoding);
                } else {
                    char[] chars = ArrayUtil.trimTrailing(decodeChars(result, columnOffset, length), ' ');
                    return chars == Constants.EMPTY_CHARS ? null : SqlValueConverter.charsToString(chars);
                }
            }
            case Types.INTEGER: {
                return SqlValueConverter.boxInt(ByteUtil.readUintLE(result, columnOffset, 4));
            }
            case Types.SMALLINT: {
                return new Short((short) ByteUtil.readUintLE(result, columnOffset, 2));
            }
            case Types.REAL: {
                return columnOffset < 0 || columnOffset + length > result.length ? null : new Float(
                        Float.intBitsToFloat(ByteUtil.readUintLE(result, columnOffset, length)));
            }
            case Types.DOUBLE: {
                return columnOffset < 0 || columnOffset + length > result.length ? null : new Double(
                        Double.longBitsToDouble(ByteUtil.readLongLE(result, columnOffset, length)));
            }
            case Types.TIMESTAMP: {
                return SqlValueConverter.timestampFromLong(CalendarFactory.adjustZone(
                        (long) (Double.longBitsToDouble(ByteUtil.readLongLE(result, columnOffset, length)) * 8.64E7D + .5) - 2209161600000L));
            }
            case 0x458: {
                return length != 8 ? null : new BigDecimal(ByteUtil.readLongLE(result, columnOffset, length) / 10000.0D)
                        .setScale(4, 6);
            }
            default:
                return ArrayUtil.trimTrailing(ArrayUtil.copyBytes(result, columnOffset, length), (byte) 0);
        }
    }

    /**
     * Appends a value to byteBuffer as a two-byte length followed by its bytes. A date that cannot
     * be converted writes only a length of 0.
     */
    protected static void encodeValue(int version, int cv, GrowableByteBuffer byteBuffer, Object value,
                                      String encoding) throws SQLException {
        switch (cv) {
            case Types.BIT:
            case Types.BOOLEAN: {
                byteBuffer.writeShort(1);
                byteBuffer.writeByte(SqlValueConverter.toBoolean(value) ? (byte) 1 : 0);
                return;
            }
            case Types.TINYINT:
            case 0x45C: {
                byteBuffer.writeShort(1);
                byteBuffer.writeByte((byte) SqlValueConverter.toShort(value, encoding));
                return;
            }
            case Types.BINARY:
            case 0x45D: {
                byte[] bs = SqlValueConverter.toBytes(value, encoding);
                byteBuffer.writeShort(bs == null ? 0 : bs.length);
                byteBuffer.write(bs);
                return;
            }
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR: {
                if (AccessPage.isZero(version)) {
                    byte[] bs = ArrayUtil.trimTrailing(SqlValueConverter.toBytes(value, encoding), (byte) 32);
                    byteBuffer.writeShort(bs == null ? 0 : bs.length);
                    byteBuffer.write(bs);
                    return;
                } else {
                    byte[] bs = encodeString(SqlValueConverter.toStringValue(value, encoding));
                    byteBuffer.writeShort(bs == null ? 0 : bs.length);
                    byteBuffer.write(bs);
                    return;
                }
            }
            case Types.INTEGER: {
                byteBuffer.writeShort(4);
                byteBuffer.writeInt(SqlValueConverter.toInt(value, encoding));
                return;
            }
            case Types.SMALLINT: {
                byteBuffer.writeShort(2);
                byteBuffer.writeShort(SqlValueConverter.toShort(value, encoding));
                return;
            }
            case Types.REAL: {
                byteBuffer.writeShort(4);
                byteBuffer.writeInt(Float.floatToIntBits(SqlValueConverter.toFloat(value, encoding)));
                return;
            }
            case Types.DOUBLE: {
                byteBuffer.writeShort(8);
                byteBuffer.writeLong(Double.doubleToLongBits(SqlValueConverter.toPrimitiveDouble(value, encoding, null)));
                return;
            }
            case Types.TIMESTAMP: {
                Date definite = SqlValueConverter.toUtilDate(value, encoding);
                if (definite != null) {
                    long time = CalendarFactory.getMillis(definite);
                    double x;
                    if (definite instanceof Time) {
                        // Time values keep only the time of day as a fraction of a day; for
                        // example, 43200000 ms gives 0.5.
                        x = (time % 86400000L) / 8.64E7D;
                    } else {
                        // Other dates are shifted by the fixed offset and divided by the
                        // milliseconds in a day, which reverses the decoding in decodeColumn.
                        x = ((double) (time + 2209161600000L) / 8.64E7D);
                    }
                    byteBuffer.writeShort(8);
                    byteBuffer.writeLong(Double.doubleToLongBits(x));
                    return;
                }
                byteBuffer.writeShort(0);
                return;
            }
            case 0x458: {
                byteBuffer.writeShort(8);
                // Multiplied by 10000 and rounded to a long, the form decodeColumn divides back
                // down.
                byteBuffer.writeLong(Math.round(SqlValueConverter.toPrimitiveDouble(value, encoding, null) * 10000.0D));
                return;
            }
            default: {
                byte[] bs = ArrayUtil.trimTrailing(SqlValueConverter.toBytes(value, encoding), (byte) 0);
                byteBuffer.writeShort(bs == null ? 0 : bs.length);
                byteBuffer.write(bs);
                return;
            }
        }
    }

    /**
     * Produces the stored bytes for one column, or null when the column should be stored as null.
     * Binary and text results that break out of the switch are cut down to a positive storage
     * size.
     */
    protected static byte[] encodeColumn(ColumnValue cv, Object value, AccessPage ap, String encoding) throws SQLException {
        if (value == null) {
            return null;
        }
        byte[] bs = null;
        switch (cv.getType()) {
            case Types.BIT:
            case Types.BOOLEAN: {
                // A boolean lives only in the null bit, so true returns an empty array (not null)
                // and false returns null.
                if (SqlValueConverter.toBoolean(value)) return Constants.EMPTY_BYTES;
                return null;
            }
            case Types.TINYINT:
            case 0x45C: {
                return (new byte[]{(byte) SqlValueConverter.toShort(value, encoding)});
            }
            case Types.LONGVARBINARY:
            case 0x45A: {
                return SqlValueConverter.toBytes(value, encoding);
            }
            case Types.VARBINARY:
            case Types.BINARY:
            case 0x45D: {
                bs = SqlValueConverter.toBytes(value, encoding);
                // autoIncrement binary values shorter than the storage size are extended to that
                // size.
                if (cv.autoIncrement && bs != null && bs.length < cv.getStorageSize()) {
                    return ArrayUtil.copyBytes(bs, 0, bs.length, cv.getStorageSize());
                }
                break;
            }
            case Types.LONGVARCHAR: {
                if (AccessPage.isNonZero(ap.format)) {
                    char[] chars = SqlValueConverter.toCharArray(value, encoding);
                    // Texts of up to 64 chars go through encodeForField, and longer ones through
                    // encodeCharRange.
                    if (chars != null) if (chars.length <= 64) {
                        bs = encodeForField(chars, cv);
                    } else {
                        bs = encodeCharRange(chars, 0, chars.length);
                    }
                } else {
                    bs = SqlValueConverter.toBytes(value, encoding);
                }
                // Empty memo text is stored as null.
                return (bs == null || bs.length == 0) ? null : bs;
            }
            case Types.CHAR:
            case Types.VARCHAR: {
                if (AccessPage.isNonZero(ap.format)) {
                    bs = encodeForField(SqlValueConverter.toCharArray(value, encoding), cv);
                } else {
                    bs = SqlValueConverter.toBytes(value, encoding);
                }
                if (cv.autoIncrement && bs != null && bs.length < cv.getStorageSize()) {
                    int length = bs.length;
                    byte[] padded = ArrayUtil.copyBytes(bs, 0, bs.length, cv.getStorageSize());
                    // pad fixed-length text with spaces
                    if (AccessPage.isNonZero(ap.format)) {
                        for (int i = length; i < padded.length; i += 2) {
                            padded[i] = 32;
                        }
                    } else {
                        for (int i = length; i < padded.length; i++) {
                            padded[i] = 32;
                        }
                    }
                    return padded;
                }
                break;
            }
            case Types.NUMERIC:
            case Types.DECIMAL: {
                return encodeDecimal(value, encoding, cv.getScale());
            }
            case Types.INTEGER:
            case 0x45E: {
                byte[] bytes = new byte[4];
                ByteUtil.writeUintLE(SqlValueConverter.toInt(value, encoding), bytes, 0, 4);
                return bytes;
            }
            case Types.SMALLINT: {
                byte[] bytes = new byte[2];
                ByteUtil.writeUintLE(SqlValueConverter.toShort(value, encoding), bytes, 0, 2);
                return bytes;
            }
            case Types.REAL: {
                byte[] bytes = new byte[4];
                ByteUtil.writeUintLE(Float.floatToIntBits(SqlValueConverter.toFloat(value, encoding)), bytes, 0, 4);
                return bytes;
            }
            case Types.DOUBLE: {
                byte[] bytes = new byte[8];
                ByteUtil.writeLongLE(Double.doubleToLongBits(SqlValueConverter.toPrimitiveDouble(value, encoding, null)),
                        bytes, 0, 8);
                return bytes;
            }
            case Types.TIMESTAMP: {
                Date definite = SqlValueConverter.toUtilDate(value, encoding);
                if (definite != null) {
                    long time = CalendarFactory.getMillis(definite);
                    double x;
                    if (definite instanceof Time) {
                        x = (time % 86400000L) / 8.64E7D;
                    } else {
                        x = ((double) (time + 2209161600000L) / 8.64E7D);
                    }
                    byte[] bytes = new byte[8];
                    ByteUtil.writeLongLE(Double.doubleToLongBits(x), bytes, 0, 8);
                    return bytes;
                }
                return null;
            }
            case 0x458: {
                byte[] bytes = new byte[8];
                ByteUtil.writeLongLE(Math.round(SqlValueConverter.toPrimitiveDouble(value, encoding, null) * 10000.0D), bytes, 0, 8);
                return bytes;
            }
            default:
                throw SQLState.SQLException("Unknown data type: " + cv.getType(), 139264);
        }
        // Only types that break out of the switch reach this cut; a storage size of 0 or less
        // leaves the bytes whole.
        if (bs != null && bs.length > cv.getStorageSize() && cv.getStorageSize() > 0) {
            bs = ArrayUtil.copyBytes(bs, 0, cv.getStorageSize());
        }
        return bs;
    }

    /**
     * Reads a memo or long binary value through its 12-byte header. The first 4 bytes hold the
     * length together with flag bits, byte 4 the row and bytes 5-7 the page of the first overflow
     * row. 0x80000000 means the data follows the header inline, 0x40000000 means a single overflow
     * row, and otherwise the rows form a chain. Type -1 (LONGVARCHAR) in non-zero formats is
     * decoded to text.
     */
    protected static Object readMemoValue(ColumnValue cv, byte[] value, int offset, int length,
                                          AccessPage ap, AccessDatabase database, BaseStream channel) throws SQLException {
        byte[] bs;
        if (cv.autoIncrement) {
            return ArrayUtil.copyBytes(value, offset, length);
        }
        // A slice shorter than the 12-byte header cannot hold a value.
        if (length < 12) {
            return null;
        }
        int memoLength = ByteUtil.readUintLE(value, offset, 4);
        boolean inlineData = (memoLength & 0x80000000) != 0;
        if (inlineData) {
            if ((length -= 12) != 0) {
                bs = ArrayUtil.copyBytes(value, offset + 12, length);
                if (AccessPage.isNonZero(ap.format) && cv.getType() == -1) {
                    return decodeValue(bs, true);
                }
                return bs;
            } else return null;
        } else {
            int rowVal = ByteUtil.readUintLE(value, offset + 5, 3);
            short pageRow = ByteUtil.unsignedByte(value[offset + 4]);
            if (rowVal == 0) {
                return null;
            }
            // the whole value is stored in a single overflow row
            if ((memoLength & (0x40000000)) != 0) {
                bs = readRecordFrom(rowVal, pageRow, true, ap, database.indexCache, channel);
                if (AccessPage.isNonZero(ap.format) && cv.getType() == -1) {
                    return decodeValue(bs, true);
                }
                return bs;
            }
            // Non-text values of 65536 bytes or more are not copied. Their byte ranges in the file
            // are recorded and returned as a LobValue that reads through channel. Each overflow
            // row begins with a 4-byte link (row in byte 0, page in bytes 1-3) followed by its
            // data; for example, a 3000-byte row adds the range (page * pageSize + start + 4,
            // 2996). The walk stops once the collected bytes reach the length, at a zero link, or
            // at a row shorter than 4 bytes.
            if (memoLength >= 65536 && cv.getType() != -1) {
                ByteRangeMap ranges = new ByteRangeMap();
                long collected = 0L;
                do {
                    AccessDataPage dp = database.loadDataPage(rowVal, channel);
                    int rowSize = dp.getRowSize(pageRow);
                    if (rowSize < 4) {
                        break;
                    }
                    int rowStart = dp.getRowStart(pageRow);
                    ranges.addRange((dp.pageNumber * dp.pageSize) + rowStart + 4, rowSize - 4);
                    collected += rowSize - 4;
                    if (collected >= memoLength) {
                        break;
                    }
                    rowVal = ByteUtil.readUintLE(dp.data, rowStart + 1, 3);
                    if (rowVal == 0) {
                        break;
                    }
                    pageRow = ByteUtil.unsignedByte(dp.data[rowStart]);
                } while (true);
                return new LobValue(channel, ranges);
            }
            // chained overflow rows: each row starts with the location of the next one
            GrowableByteBuffer growableByteBuffer = new GrowableByteBuffer(Math.max(0, Math.min(memoLength, ap.pageSize)));
            long collected = 0L;
            for (; (bs = readRecordFrom(rowVal, pageRow, true, ap, database.indexCache, channel)) != null
                    && bs != null && bs.length >= 4; pageRow = ByteUtil.unsignedByte(bs[0])) {
                growableByteBuffer.write(bs, 4, bs.length - 4);
                collected += bs.length - 4;
                if (collected >= memoLength) {
                    break;
                }
                rowVal = ByteUtil.readUintLE(bs, 1, 3);
                if (rowVal == 0) {
                    break;
                }
            }
            bs = growableByteBuffer.toByteArray();
            if (AccessPage.isNonZero(ap.format) && cv.getType() == -1) {
                return decodeValue(bs, true);
            }
            return bs;
        }
    }

    /**
     * A negative long is read as unsigned by adding 2^63 to its low 63 bits; for example, -1 gives
     * 2^63 + (2^63 - 1) = 2^64 - 1.
     */
    private static BigInteger toUnsignedBigInteger(long l) {
        if (l >= 0L) {
            return new BigInteger(l + "");
        } else {
            return BIG_TWO_POW_63.add(new BigInteger((l & 0x7FFFFFFFFFFFFFFFL) + ""));
        }
    }

    private static BigDecimal toUnsignedBigDecimal(long l) {
        BigDecimal bigDecimal;
        if (l >= 0L) {
            bigDecimal = new BigDecimal(l + "");
        } else {
            bigDecimal = TWO_POW_63.add(new BigDecimal((l & 0x7FFFFFFFFFFFFFFFL) + ""));
        }
        return bigDecimal;
    }

    /**
     * Returns 10^index from the cache, building it on first use. Indices below 10 are built in an
     * int, 10 to 18 in a long, and 19 or more as 10^18 times smaller cached powers. The recursive
     * calls take the same monitor again, which Java allows. Example for 40: 10^18 * 10^18 = 10^36,
     * then with 4 left, * 10^4 = 10^40.
     */
    private static final BigDecimal powerOfTen(int index) {
        synchronized (POWERS_OF_TEN) {
            if (POWERS_OF_TEN[index] == null) if (index < 10) {
                int t = 1;
                for (int a = 0; a < index; a++) {
                    t *= 10;
                }
                POWERS_OF_TEN[index] = new BigDecimal(t + "");
            } else if (index >= 19) {
                long limit = 1000000000000000000L;
                BigDecimal tenpower = powerOfTen(18);
                int rem = index - 18;
                while (rem > 0) {
                    if (rem <= 18) {
                        tenpower = tenpower.multiply(powerOfTen(rem));
                        break;
                    } else {
                        tenpower = tenpower.multiply(powerOfTen(18));
                    }
                    rem -= 18;
                }
                POWERS_OF_TEN[index] = tenpower;
            } else {
                long t = 1000000000L;
                for (int a = 9; a < index; a++) t *= 10L;
                POWERS_OF_TEN[index] = new BigDecimal(t + "");
            }
        }
        return POWERS_OF_TEN[index];
    }

    /**
     * Reads a 17-byte decimal: bit 0x80 of the first byte is the sign, and four 4-byte
     * little-endian words follow with the least significant word at +13. h joins the words at +9
     * and +13, l joins those at +1 and +5, and the unsigned value is l * 2^64 + h. With no scale
     * and l zero, the value is returned as an Integer, Long or BigInteger depending on its size.
     */
    private static Object readDecimal(byte[] value, int startIndex, int length, int scale) throws SQLException {
        BigDecimal unscaled;
        boolean sign = (value[startIndex] & 0x80) != 0;
        long h = (ByteUtil.readLongLE(value, startIndex + 9, 4) << (32)) | ByteUtil.readLongLE(value,
                startIndex + 13, 4);
        long l = (ByteUtil.readLongLE(value, startIndex + 1, 4) << (32)) | ByteUtil.readLongLE(value,
                startIndex + 5, 4);
        if (l == 0) {
            if (scale == 0) {
                if (h >= 0) {
                    if (h < Integer.MAX_VALUE) {
                        return SqlValueConverter.boxInt(sign ? (int) (-h) : (int) h);
                    } else {
                        return SqlValueConverter.boxLong(sign ? -h : h);
                    }
                } else {
                    BigInteger result = toUnsignedBigInteger(h);
                    if (sign) {
                        result = result.negate();
                    }
                    return result;
                }
            } else {
                unscaled = toUnsignedBigDecimal(h);
            }
        } else {
            unscaled = (toUnsignedBigDecimal(l).multiply(TWO_POW_64)).add(toUnsignedBigDecimal(h));
        }
        if (scale > 0) {
            // The integer is divided by 10^scale using half-even rounding (mode 6); for example,
            // 12345 with scale 2 gives 123.45.
            unscaled = unscaled.divide(powerOfTen(scale), scale, 6);
        }
        if (sign) {
            unscaled = unscaled.negate();
        }
        return unscaled;
    }

    /**
     * Reverse of readDecimal. The sign goes into bit 0x80 of byte 0, the magnitude is scaled by
     * 10^scale, and 32-bit words are written from offset 13 downward, least significant first.
     * Writing stops after four words or when the number runs out, so zero leaves all 17 bytes
     * zero. Example: 123.45 with scale 2 stores 12345 at offset 13.
     */
    protected static byte[] encodeDecimal(Object value, String encoding, int scale) throws SQLException {
        byte[] out = new byte[17];
        BigDecimal dec = SqlValueConverter.toScaledBigDecimal(value, scale, encoding);
        if (dec.signum() < 0) {
            out[0] |= 0x80;
            dec = dec.negate();
        }
        if (scale > 0) {
            dec = dec.multiply(powerOfTen(scale));
        }
        BigInteger number = dec.toBigInteger();
        int putAt = 13;
        while (putAt >= 1 && number.signum() > 0) {
            ByteUtil.writeLongLE((number.remainder(TWO_POW_32)).longValue(), out, putAt, 4);
            number = number.divide(TWO_POW_32);
            putAt -= 4;
        }
        return out;
    }
}
