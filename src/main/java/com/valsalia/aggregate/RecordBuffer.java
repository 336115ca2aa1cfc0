/*
 * Stores fixed-size byte records in one shared array and, once that fills, in BlockCache runs or a
 * single spill store. Until the first flush(int, String), added rows are sorted by key, compacted
 * according to sortType, and saved as sorted runs in pages, which are merged in stages. That flush
 * merges all runs into one, which becomes spill. Rows appended after that are copied in unsorted.
 * Rows can then be read by index or walked with the BlobCursor cursor; applyCombinations appends
 * rollup and cube rows and re-sorts them through the same flush, and flush() with no arguments
 * releases every run and buffer.
 */
package com.valsalia.aggregate;

import com.valsalia.concurrent.BlockCache;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.paradox.BlobCursor;

import java.sql.SQLException;

public class RecordBuffer implements BlobCursor {
    private FileOptions config;
    /**
     * Sorted runs waiting to be merged; filled only while appending is false.
     */
    private ObjectArrayList pages;
    /**
     * Once set, holds every record, with record r at byte offset r * recordSize; reads and writes
     * go here instead of memory.
     */
    private BlockCache spill = null;
    /**
     * A record is headerSize key bytes, then trailerSize bytes used to break key ties, then
     * callback values from headerSize + trailerSize up to recordSize.
     */
    private int recordSize;
    private int headerSize;
    private int trailerSize;
    private int[] fieldOffsets;
    private int[] fieldSizes;
    private RowCallback callback;
    /**
     * 95 and 97 make compaction and merging keep one record per key, and 97 also combines values
     * through the callback; any other value keeps duplicates.
     */
    private int sortType;
    /**
     * memory, sortBuffer, spillBuffer and rowBuffer all point to the same array, split into
     * regions by the offsets below.
     */
    private byte[] memory;
    private int memOffset;
    private int memCapacity;
    private int memUsed;
    private byte[] sortBuffer;
    private int sortOffset;
    private int sortSize;
    private byte[] spillBuffer;
    private int spillOffset;
    private int spillSize;
    private byte[] rowBuffer;
    private int rowOffset;
    private int rowBufSize;
    /**
     * False while rows are sorted into runs; set true by flush(int, String), after which addRow
     * appends without sorting, and reset by applyCombinations before its final flush.
     */
    private boolean appending = false;
    /**
     * -1 before the first record and getFieldCount() after the last, as kept by open, close and
     * moveTo.
     */
    private transient int cursor;

    /**
     * Returns the record count, taken from the bytes in memory or from the spill length; a
     * SQLException from length yields 0.
     */
    @Override
    public int getFieldCount() {
        if (this.spill == null) {
            return this.memUsed / this.recordSize;
        }
        try {
            return (int) (this.spill.length() / this.recordSize);
        } catch (SQLException e) {
            return 0;
        }
    }

    public FileOptions getConfig() {
        return this.config;
    }

    /**
     * Record count limits come from config. Example: maxCacheSize 100000, recordSize 20,
     * maxCacheEntries 5000 and cacheSize 8000 give 1000 memory records and a cacheSize of 5001, so
     * memory is 20000 bytes, the sort and spill regions are 100020 bytes each, and the whole array
     * is 220060 bytes.
     */
    public RecordBuffer(int sortType, int recordSize, int headerSize,
            int trailerSize, int[] fieldSizes, RowCallback callback,
            FileOptions config) {
        this.sortType = sortType;
        this.recordSize = recordSize;
        this.headerSize = headerSize;
        this.trailerSize = trailerSize;
        this.callback = callback;
        this.fieldSizes = fieldSizes;
        this.fieldOffsets = new int[fieldSizes.length];
        // Field offsets start after the header and add up the field sizes, so field 0 sits at
        // headerSize.
        int i = headerSize;
        for (int j = 0; j < fieldSizes.length; j++) {
            this.fieldOffsets[j] = i;
            i += fieldSizes[j];
        }
        this.config = config;
        int maxCacheEntries = config.maxCacheEntries;
        int cacheSize = config.cacheSize;
        // Caps the in-memory record count at a fifth of maxCacheSize measured in records.
        if (maxCacheEntries > config.maxCacheSize / recordSize / 5) {
            maxCacheEntries = config.maxCacheSize / recordSize / 5;
        }
        if (cacheSize > maxCacheEntries * 4) {
            cacheSize = maxCacheEntries * 5;
        }
        // Rounds up to a multiple of 3, because mergePasses splits the sort region into thirds and
        // each third must hold whole records (100020 / 3 = 33340 bytes = 1667 records of 20).
        if (cacheSize % 3 != 0) {
            cacheSize = (cacheSize / 3) * 3 + 3;
        }
        this.pages = new ObjectArrayList(10);
        this.memCapacity = recordSize * maxCacheEntries;
        this.spillSize = recordSize * cacheSize;
        this.sortSize = this.spillSize;
        this.rowBufSize = recordSize;
        this.memOffset = 0;
        // Lays out the regions back to back: memory, sort, spill, then one record of row scratch
        // space.
        this.sortOffset = this.memOffset + this.memCapacity;
        this.spillOffset = this.sortOffset + this.sortSize;
        this.rowOffset = this.spillOffset + this.spillSize;
        byte[] buffer = new byte[this.memCapacity + this.sortSize
                + this.spillSize + this.rowBufSize];
        this.spillBuffer = buffer;
        this.rowBuffer = buffer;
        this.sortBuffer = buffer;
        this.memory = buffer;
        this.memUsed = 0;
    }

    // Collapses sorted records with equal keys to the one with the smallest
    // trailing part; type 97 also feeds every group to the callback.
    private static final int compactRecords(int sortType, byte[] records, int offset,
            int length, int recordSize, int headerSize, int trailerSize, RowCallback rowCallback,
            int option, String charset) throws SQLException {
        if (length != 0) {
            if (sortType == 95) {
                // Only valid on sorted data: best is the record kept for the current key group and
                // kept is the next output slot, so groups are packed to the front in order.
                int count = length / recordSize;
                int kept = 0;
                int best = 0;
                for (int i = 1; i < count; ++i) {
                    if (RecordBuffer.compareRecords(records, offset + best * recordSize,
                            records, offset + i * recordSize, headerSize) == 0) {
                        // A strictly greater trailer moves best, so the first of equal trailers
                        // stays. Example: headers A, A, B with trailers 5, 3, 7 keep A/3 and B/7
                        // and return 2 * recordSize.
                        if (RecordBuffer.compareRecords(records, offset + best * recordSize + headerSize,
                                records, offset + i * recordSize + headerSize, trailerSize) > 0) {
                            best = i;
                        }
                    } else {
                        // The key changed, so the finished group's best record moves down to slot
                        // kept before the next group starts at i.
                        if (kept != best) {
                            System.arraycopy(records, offset + best * recordSize,
                                    records, offset + kept * recordSize, recordSize);
                        }
                        ++kept;
                        best = i;
                    }
                }
                // The last group is never closed inside the loop, so its best record is placed
                // here.
                if (kept != best) {
                    System.arraycopy(records, offset + best * recordSize,
                            records, offset + kept * recordSize, recordSize);
                }
                length = (kept + 1) * recordSize;
            } else if (sortType == 97) {
                int count = length / recordSize;
                int kept = 0;
                int best = 0;
                // The callback collects the values of every record in a group, starting with
                // record 0.
                if (rowCallback != null) {
                    rowCallback.reset();
                    rowCallback.readValues(records, offset + headerSize + trailerSize, option, charset);
                }
                for (int i = 1; i < count; ++i) {
                    if (RecordBuffer.compareRecords(records, offset + best * recordSize,
                            records, offset + i * recordSize, headerSize) == 0) {
                        if (RecordBuffer.compareRecords(records, offset + best * recordSize + headerSize,
                                records, offset + i * recordSize + headerSize, trailerSize) > 0) {
                            best = i;
                        }
                    } else {
                        if (kept != best) {
                            System.arraycopy(records, offset + best * recordSize,
                                    records, offset + kept * recordSize, recordSize);
                        }
                        // Writes the group's combined values into the value area of the kept
                        // record, after best has been copied there, then starts a fresh group.
                        if (rowCallback != null) {
                            rowCallback.writeValues(records, offset + kept * recordSize
                                    + headerSize + trailerSize, option, charset);
                            rowCallback.reset();
                        }
                        ++kept;
                        best = i;
                    }
                    // Each record's values join the group that is current after the boundary
                    // check.
                    if (rowCallback != null) {
                        rowCallback.readValues(records, offset + i * recordSize
                                + headerSize + trailerSize, option, charset);
                    }
                }
                if (kept != best) {
                    System.arraycopy(records, offset + best * recordSize,
                            records, offset + kept * recordSize, recordSize);
                }
                if (rowCallback != null) {
                    rowCallback.writeValues(records, offset + kept * recordSize + headerSize
                            + trailerSize, option, charset);
                }
                length = (kept + 1) * recordSize;
            }
        }
        // For other sort types, or when length is 0, the length comes back unchanged.
        return length;
    }

    /**
     * Picks the first run index to merge, so that one or two large older runs are not re-read on
     * every pass. Walking back from the second-to-last run, it stops when the earlier run is over
     * 65536 bytes and more than twice the length of the run after it. Example: lengths 400000,
     * 100000, 60000, 50000 give 1. With two runs or fewer it returns 0.
     */
    private static int findMergeStart(ObjectArrayList runs)
            throws SQLException {
        int start = 0;
        if (runs.size() > 2) {
            start = runs.size() - 2;
            long length = ((BlockCache) runs.get(start))
                    .length();
            while (start > 0) {
                long previous = ((BlockCache) runs.get(start - 1))
                        .length();
                if (previous > 65536L && length * 2L < previous) break;
                length = previous;
                --start;
            }
        }
        return start;
    }

    /**
     * Merges runs from start onward in pairs, keeping earlier runs as they are, and repeats until
     * at most targetRuns remain after start. The sort region is split into thirds: left input,
     * right input, output. Example: five runs with start 1 merge (1,2) and (3,4), giving three
     * runs; a second pass merges the last two.
     */
    private static void mergePasses(int sortType, BlockCache spill, ObjectArrayList runs,
            int start, int targetRuns, FileOptions config, byte[] buffer, int offset,
            int size, int recordSize, int headerSize, int trailerSize, RowCallback rowCallback,
            int option, String charset) throws SQLException {
        if (runs.size() > 1) {
            ObjectArrayList merged = new ObjectArrayList(
                    runs.size());
            merged.addRange(runs, 0, start);
            int i;
            for (i = start; i < runs.size() - 1; i += 2) {
                BlockCache left = (BlockCache) runs.get(i);
                left.flushDirty();
                left.setBuffer(buffer, offset, size / 3);
                BlockCache right = (BlockCache) runs
                        .get(i + 1);
                right.flushDirty();
                right.setBuffer(buffer, offset + size / 3, size / 3);
                BlockCache target;
                // When spill exists and exactly two runs are left, the pair is merged onto the end
                // of spill and not added back, so the list then holds only the first start runs.
                if (spill != null && runs.size() == 2) {
                    target = spill;
                } else {
                    target = new BlockCache(config);
                    target.setBuffer(buffer, offset + size / 3 * 2, size / 3);
                }
                RecordBuffer.mergeRecords(sortType, left, buffer, offset, size / 3,
                        right, buffer, offset + size / 3, size / 3,
                        target, recordSize, headerSize, trailerSize, rowCallback, option, charset);
                left.release();
                right.release();
                if (target != spill) {
                    target.flushDirty();
                    merged.add(target);
                }
            }
            // An odd run with no partner is carried into the next pass unmerged.
            if (i == runs.size() - 1) {
                merged.add(runs.get(runs.size() - 1));
            }
            runs.clear();
            runs.appendAllElements(merged);
            if (runs.size() - start > targetRuns) {
                RecordBuffer.mergePasses(sortType, spill, runs, start, targetRuns, config, buffer, offset, size,
                        recordSize, headerSize, trailerSize, rowCallback, option, charset);
            }
        }
    }

    /**
     * For each existing row, appends copies whose group fields are filled with 0xFF bytes, plus a
     * bit mask of the blanked groups. Blanking group k sets bit groupCount - 1 - k. The mask is
     * written both at the end of the header and at the start of the value area. Rollup copies
     * blank trailing groups; when rollupOnly is FALSE, cube copies cover every other subset except
     * none and all. Finally flush sorts and compacts everything.
     */
    public void applyCombinations(Boolean rollupOnly, boolean markRow, byte[] row,
            int[] groupOffsets, int[] groupSizes, int option, String charset)
            throws SQLException {
        int rowCount;
        byte[][] emptyValues;
        // A null rollupOnly or an empty buffer leaves the buffer untouched; rowCount is taken
        // before appending, so new rows are not expanded again.
        if (rollupOnly == null || (rowCount = this.getFieldCount()) <= 0) {
            return;
        }
        int groupCount = groupOffsets.length;
        emptyValues = new byte[groupCount][];
        for (int i = 0; i < groupCount; ++i) {
            emptyValues[i] = new byte[groupSizes[i]];
            for (int j = 0; j < emptyValues[i].length; ++j) {
                emptyValues[i][j] = -1;
            }
        }
        // The mask takes ceil(groupCount / 8) bytes at the end of the header, for example 1 byte
        // for 3 groups.
        int maskSize = (groupCount + 7) / 8;
        int maskOffset = this.headerSize - maskSize;
        int[] rollupMasks = new int[groupCount];
        byte[][] rollupMaskBytes = new byte[rollupMasks.length][maskSize];
        for (int i = rollupMasks.length - 1; i >= 0; --i) {
            // With groupCount 3, this gives masks 7, 3, 1 for i = 0, 1, 2: group i and all later
            // groups blanked.
            rollupMasks[i] = (1 << groupCount - i) - 1;
            ByteUtil.writeUint(rollupMasks[i], rollupMaskBytes[i], 0, maskSize);
        }
        for (int i = 0; i < rowCount; ++i) {
            this.readRow(i, row);
            // row is not reset between copies, so blanking builds up: j = 2 blanks group 2 (mask
            // 1), j = 1 adds group 1 (mask 3), and j = 0 blanks all (mask 7).
            for (int j = rollupMasks.length - 1; j >= 0; --j) {
                System.arraycopy(rollupMaskBytes[j], 0, row, maskOffset, maskSize);
                System.arraycopy(emptyValues[j], 0, row, groupOffsets[j],
                        groupSizes[j]);
                System.arraycopy(rollupMaskBytes[j], 0, row, this.headerSize
                        + this.trailerSize, maskSize);
                this.appendRow(row, option, charset);
            }
        }
        if (rollupOnly == Boolean.FALSE) {
            // There are 2^n - 1 - n masks: every value from 2 to 2^n - 2 except the rollup masks
            // of the form 2^k - 1. For n = 3 these are 6, 5, 4 and 2.
            int[] cubeMasks = new int[(1 << groupCount) - 1 - groupCount];
            byte[][] cubeMaskBytes = new byte[cubeMasks.length][maskSize];
            int count = 0;
            for (int i = (1 << groupCount) - 2; i > 1; --i) {
                // (i + 1) & i is 0 only when i is a run of low one bits, which is a rollup mask
                // already emitted.
                if ((i + 1 & i) == 0) continue;
                cubeMasks[count] = i;
                ByteUtil.writeUint(cubeMasks[count], cubeMaskBytes[count], 0, maskSize);
                ++count;
            }
            byte[] source = new byte[row.length];
            for (int i = 0; i < rowCount; ++i) {
                this.readRow(i, source);
                // Sets byte 0 of the header to 0xFF, for cube copies only.
                if (markRow) {
                    source[0] = -1;
                }
                // Each cube copy starts again from source, so only the groups in this mask are
                // blanked. Example with n = 3: mask 5 blanks groups 0 and 2.
                for (int j = cubeMasks.length - 1; j >= 0; --j) {
                    System.arraycopy(source, 0, row, 0,
                            row.length);
                    System.arraycopy(cubeMaskBytes[j], 0, row, maskOffset, maskSize);
                    for (int k = groupCount - 1; k >= 0; --k) {
                        if ((cubeMasks[j] & 1 << groupCount - 1 - k) == 0)
                            continue;
                        System.arraycopy(emptyValues[k], 0, row,
                                groupOffsets[k], groupSizes[k]);
                    }
                    System.arraycopy(cubeMaskBytes[j], 0, row, this.headerSize
                            + this.trailerSize, maskSize);
                    this.appendRow(row, option, charset);
                }
            }
        }
        // Clearing appending makes flush treat the appended rows as data to be sorted and
        // compacted.
        this.appending = false;
        this.flush(option, charset);
    }

    /**
     * Sorts and compacts what is in memory. If runs or spill already exist, that data is added as
     * one more; all runs are then merged down. The first call with no spill turns the last run
     * into spill; later calls append to it. Afterwards addRow appends rows unsorted. If nothing
     * ever spilled, records stay sorted in memory.
     */
    public void flush(int option, String charset) throws SQLException {
        if (this.memUsed > 0) {
            this.sortMemory();
            this.memUsed = RecordBuffer.compactRecords(this.sortType, this.memory,
                    this.memOffset, this.memUsed, this.recordSize, this.headerSize,
                    this.trailerSize, this.callback, option, charset);
            if (this.spill != null
                    || this.pages.size() > 0) {
                this.spillToTemp();
            }
        }
        if (this.pages.size() != 0) {
            int start;
            // Repeats staged merges until findMergeStart returns 0, meaning the whole list was
            // merged down to one run, or into spill.
            do {
                start = RecordBuffer.findMergeStart(this.pages);
                RecordBuffer.mergePasses(this.sortType, this.spill, this.pages, start, 1,
                        this.config, this.sortBuffer, this.sortOffset,
                        this.sortSize, this.recordSize, this.headerSize,
                        this.trailerSize, this.callback, option, charset);
            } while (start != 0);
            // The merged run moves out of pages and from now on uses the spill region of the
            // array, freeing the sort region for copyRange.
            if (this.spill == null) {
                this.spill = (BlockCache) this.pages.removeAt(0);
                this.spill.flushDirty();
                this.spill.setBuffer(this.spillBuffer, this.spillOffset, this.spillSize);
            } else if (this.pages.size() == 1) {
                this.spill.flushDirty();
                this.spill.setBuffer(this.spillBuffer, this.spillOffset, this.spillSize);
                BlockCache last = (BlockCache) this.pages.removeAt(0);
                RecordBuffer.copyRange(last, 0L, this.spill,
                        this.spill.length(), last.length(),
                        this.sortBuffer, this.sortOffset, this.sortSize);
                last.release();
            }
        }
        this.appending = true;
    }

    /**
     * The key is the whole record when there is no value area; otherwise it is only the header, so
     * records that share a key become adjacent for compaction. rowBuffer serves as swap space.
     */
    private void sortMemory() {
        RecordBuffer.quickSort(this.memory, this.memOffset, 0, this.memUsed
                / this.recordSize - 1, this.rowBuffer, this.rowOffset,
                this.recordSize, this.recordSize == this.headerSize
                        + this.trailerSize ? this.recordSize
                        : this.headerSize);
    }

    /**
     * Keeps the first count records; a larger or equal count changes nothing. From spill, the
     * prefix is copied into a new cache and the old one is released.
     */
    public void truncate(int count) throws SQLException {
        if (this.getFieldCount() > count) {
            if (this.spill == null) {
                this.memUsed = count * this.recordSize;
            } else {
                BlockCache old = this.spill;
                this.spill = new BlockCache(this.config);
                this.spill.setBuffer(this.spillBuffer, this.spillOffset, this.spillSize);
                RecordBuffer.copyRange(old, 0L, this.spill, 0L, count
                        * this.recordSize, this.sortBuffer, this.sortOffset,
                        this.sortSize);
                old.release();
            }
        }
    }

    /**
     * Out-of-range indexes are ignored. Deleting the last row truncates and then moves the cursor
     * past the end through close.
     */
    public void deleteRow(int row) throws SQLException {
        if (row < 0 || row >= this.getFieldCount()) {
            return;
        }
        if (row == this.getFieldCount() - 1) {
            this.truncate(this.getFieldCount() - 1);
            this.close();
            return;
        }
        // Shifts every later record down one slot.
        if (this.spill == null) {
            System.arraycopy(this.memory, this.memOffset + (row + 1)
                    * this.recordSize, this.memory, this.memOffset
                    + row * this.recordSize, this.memUsed - (row + 1)
                    * this.recordSize);
            this.memUsed -= this.recordSize;
        } else {
            // Rebuilds spill without the row: it copies the records before it, then the records
            // after it to one slot earlier.
            BlockCache old = this.spill;
            this.spill = new BlockCache(this.config);
            this.spill.setBuffer(this.spillBuffer, this.spillOffset, this.spillSize);
            if (row > 0) {
                RecordBuffer.copyRange(old, 0L, this.spill, 0L, row
                        * this.recordSize, this.sortBuffer, this.sortOffset,
                        this.sortSize);
            }
            RecordBuffer
                    .copyRange(old, (row + 1) * this.recordSize,
                            this.spill, row * this.recordSize,
                            old.length() - (row + 1) * this.recordSize,
                            this.sortBuffer, this.sortOffset, this.sortSize);
            old.release();
        }
    }

    /**
     * Overwrites field 0 of a row; a key whose length is not fieldSizes[0] is ignored, and so is
     * a row index out of range.
     */
    public void setKey(int row, byte[] key) throws SQLException {
        if (row < 0 || row >= this.getFieldCount()
                || key.length != this.fieldSizes[0]) {
            return;
        }
        if (this.spill == null) {
            System.arraycopy(key, 0, this.memory, this.memOffset
                    + row * this.recordSize + this.fieldOffsets[0],
                    this.fieldSizes[0]);
        } else {
            this.spill.write(row * this.recordSize
                    + this.fieldOffsets[0], key, 0, key.length);
        }
    }

    /**
     * The source cache works in the second half of the buffer and the first half carries each
     * chunk. The loop ends when length bytes are copied or read returns a negative count.
     */
    private static void copyRange(BlockCache source, long sourcePos,
            BlockCache target, long targetPos, long length,
            byte[] buffer, int offset, int size) throws SQLException {
        source.flushDirty();
        source.setBuffer(buffer, offset + size / 2, size / 2);
        int chunk = size / 2;
        long end = sourcePos + length;
        for (long pos = sourcePos; pos < end && length > 0L; pos += chunk) {
            int read = source.read(pos, buffer, offset, chunk);
            if (read < 0) break;
            // Clamps the last chunk so that no bytes past the requested range are written.
            if (read > length) {
                read = (int) length;
            }
            target.write(targetPos, buffer, offset, read);
            targetPos += read;
            length -= read;
        }
    }

    public void appendRow(byte[] row, int option, String charset)
            throws SQLException {
        this.addRow(row, 0, option, charset);
    }

    protected int getCursor() {
        return this.cursor;
    }

    /**
     * Moves the cursor to before the first record, so moveTo(1) reaches row 0.
     */
    @Override
    public void open() {
        this.cursor = -1;
    }

    @Override
    public void close() throws SQLException {
        this.cursor = this.getFieldCount();
    }

    @Override
    public int getRecordCount() throws SQLException {
        return this.cursor + 1;
    }

    @Override
    public boolean moveTo(int step) throws SQLException {
        this.cursor += step;
        if (this.cursor >= 0 && this.cursor < this.getFieldCount()) {
            return true;
        }
        if (this.cursor < 0) {
            this.cursor = -1;
        } else {
            this.cursor = this.getFieldCount();
        }
        return false;
    }

    public void readRow(int row, byte[] buffer) throws SQLException {
        this.readRaw(row, 0, buffer, 0, this.recordSize);
    }

    public void readHeader(int row, byte[] buffer) throws SQLException {
        this.readHeaderAt(row, buffer, 0);
    }

    public void readHeaderAt(int row, byte[] buffer, int offset)
            throws SQLException {
        this.readRaw(row, 0, buffer, offset, this.headerSize);
    }

    public void readTail(int row, byte[] buffer) throws SQLException {
        this.readTailAt(row, buffer, 0);
    }

    /**
     * Reads everything after the header: the trailer and the callback values.
     */
    public void readTailAt(int row, byte[] buffer, int offset)
            throws SQLException {
        this.readRaw(row, this.headerSize, buffer, offset, this.recordSize
                - this.headerSize);
    }

    /**
     * Builds a zeroed record in rowBuffer with value copied, cut to size, into field 0, then adds
     * it like any row.
     */
    @Override
    public void writeBlob(byte[] value, int option, String charset)
            throws SQLException {
        ArrayUtil.clearBytes(this.rowBuffer, this.rowOffset, this.recordSize);
        ArrayUtil.copyBytesTruncated(value, this.rowBuffer,
                this.rowOffset + this.fieldOffsets[0], this.fieldSizes[0]);
        this.addRow(this.rowBuffer, this.rowOffset, option, charset);
    }

    /**
     * Reads the record at the cursor into rowBuffer and returns a copy of one field.
     */
    @Override
    public byte[] readBlob(int field) throws SQLException {
        this.readRaw(this.cursor, 0, this.rowBuffer, this.rowOffset,
                this.recordSize);
        return ArrayUtil.copyBytes(this.rowBuffer, this.rowOffset
                + this.fieldOffsets[field], this.fieldSizes[field]);
    }

    /**
     * Copies value, cut to the field size, into the given record buffer at the field's offset.
     */
    public void readFieldInto(byte[] value, byte[] buffer, int field)
            throws SQLException {
        ArrayUtil.copyBytesTruncated(value, buffer,
                this.fieldOffsets[field], this.fieldSizes[field]);
    }

    public void writeIntField(int value, byte[] buffer, int field)
            throws SQLException {
        ByteUtil.writeUint(value, buffer, this.fieldOffsets[field],
                this.fieldSizes[field]);
    }

    /**
     * Reads from memory when there is no spill; otherwise reads from spill and returns the count
     * that spill.read reports.
     */
    protected int readRaw(int row, int position, byte[] buffer,
            int offset, int length) throws SQLException {
        if (this.spill == null) {
            System.arraycopy(this.memory, this.memOffset + row * this.recordSize + position,
                    buffer, offset, length);
            return length;
        }
        return this.spill.read(row * this.recordSize + position,
                buffer, offset, length);
    }

    /**
     * When appending, rows go unsorted to memory; a full memory is moved to spill first, and later
     * rows go straight to spill. Otherwise a full memory is sorted and compacted in place, and
     * only written out as a run if compaction left it more than half full.
     */
    private void addRow(byte[] buffer, int offset, int option, String charset)
            throws SQLException {
        if (this.appending) {
            if (this.memUsed + this.recordSize > this.memCapacity) {
                this.spillToTemp();
            }
            if (this.spill == null) {
                System.arraycopy(buffer, offset, this.memory, this.memOffset + this.memUsed,
                        this.recordSize);
                this.memUsed += this.recordSize;
            } else {
                this.spill.write(this.spill.length(), buffer,
                        offset, this.recordSize);
            }
        } else {
            if (this.memUsed + this.recordSize > this.memCapacity) {
                this.sortMemory();
                this.memUsed = RecordBuffer.compactRecords(this.sortType,
                        this.memory, this.memOffset, this.memUsed, this.recordSize,
                        this.headerSize, this.trailerSize, this.callback,
                        option, charset);
                // Compaction that frees at least half the memory keeps the data in memory, so
                // heavy key repetition avoids writing runs.
                if (this.memUsed + this.recordSize > this.memCapacity / 2) {
                    this.spillToTemp();
                    // Once more than 16 runs build up, the newer runs are merged to keep the run
                    // count bounded.
                    if (this.pages.size() > 16) {
                        RecordBuffer.mergePasses(this.sortType, this.spill,
                                this.pages, RecordBuffer.findMergeStart(this.pages), 1,
                                this.config, this.sortBuffer,
                                this.sortOffset, this.sortSize, this.recordSize,
                                this.headerSize, this.trailerSize,
                                this.callback, option, charset);
                    }
                }
            }
            System.arraycopy(buffer, offset, this.memory, this.memOffset + this.memUsed,
                    this.recordSize);
            this.memUsed += this.recordSize;
        }
    }

    /**
     * Without a spill store, writes memory as a new run through a cache on the sort region. The
     * run becomes spill when appending and is added to pages otherwise. With a spill store,
     * appends memory to it. Memory is empty afterwards.
     */
    private void spillToTemp() throws SQLException {
        if (this.spill == null) {
            BlockCache run = new BlockCache(this.config);
            run.setBuffer(this.sortBuffer, this.sortOffset, this.sortSize);
            run.write(run.length(), this.memory,
                    this.memOffset, this.memUsed);
            run.flushDirty();
            if (this.appending) {
                this.spill = run;
            } else {
                this.pages.add(run);
            }
        } else {
            this.spill.write(this.spill.length(), this.memory,
                    this.memOffset, this.memUsed);
        }
        this.memUsed = 0;
    }

    /**
     * Releases runs and buffers if the owner never called flush().
     */
    @Override
    protected void finalize() {
        this.flush();
    }

    /**
     * Releases every run and the spill store and drops the shared array, after which the buffer
     * cannot be used. A second call finds pages and spill null and does nothing.
     */
    @Override
    public void flush() {
        if (this.pages != null) {
            for (int i = 0; i < this.pages.size(); ++i) {
                ((BlockCache) this.pages.get(i)).release();
            }
            this.pages = null;
            this.config = null;
            this.rowBuffer = null;
            this.spillBuffer = null;
            this.sortBuffer = null;
            this.memory = null;
        }
        if (this.spill != null) {
            this.spill.release();
            this.spill = null;
        }
    }

    /**
     * Sorts records low..high in place by their first keySize bytes, with median-of-three
     * quicksort. Ranges of three or fewer records are left to insertion sort.
     */
    private static void quickSort(byte[] records, int offset, int low,
            int high, byte[] swap, int swapOffset, int recordSize, int keySize) {
        int left;
        if (low + 3 <= high) {
            RecordBuffer.medianOfThree(records, offset, low, high, swap,
                    swapOffset, recordSize, keySize);
            // medianOfThree left the pivot at high - 1, a record no greater than it at low, and
            // one no smaller at high. These stop the scans, so left stops at high - 1 at the
            // latest and right stops at low at the earliest.
            int pivot = offset + (high - 1) * recordSize;
            left = low;
            int right = high - 1;
            do {
                if (RecordBuffer.compareRecords(records, offset + ++left * recordSize,
                        records, pivot, keySize) < 0) continue;
                while (RecordBuffer.compareRecords(records, offset + --right * recordSize,
                        records, pivot, keySize) > 0)
                    ;
                if (left >= right) break;
                RecordBuffer.swapRecords(records, offset + left * recordSize,
                        offset + right * recordSize, swap, swapOffset,
                        recordSize);
            } while (true);
            // Puts the pivot into its final slot at left; the records before it are not greater
            // and the records after it are not smaller.
            RecordBuffer.swapRecords(records, offset + left * recordSize,
                    offset + (high - 1) * recordSize, swap, swapOffset, recordSize);
            RecordBuffer.quickSort(records, offset, low, left - 1, swap,
                    swapOffset, recordSize, keySize);
            RecordBuffer.quickSort(records, offset, left + 1, high, swap,
                    swapOffset, recordSize, keySize);
        } else {
            RecordBuffer.insertionSort(records, offset, low, high, swap,
                    swapOffset, recordSize, keySize);
        }
    }

    // Orders low, middle and high, then parks the median just before high as pivot.
    private static void medianOfThree(byte[] records, int offset, int low,
            int high, byte[] swap, int swapOffset, int recordSize,
            int keySize) {
        int middle = (low + high) / 2;
        int lowAt = offset + low * recordSize;
        int highAt = offset + high * recordSize;
        int middleAt = offset + middle * recordSize;
        if (RecordBuffer.compareRecords(records, middleAt, records, lowAt, keySize) < 0) {
            RecordBuffer.swapRecords(records, lowAt, middleAt, swap, swapOffset,
                    recordSize);
        }
        if (RecordBuffer.compareRecords(records, highAt, records, lowAt, keySize) < 0) {
            RecordBuffer.swapRecords(records, lowAt, highAt, swap, swapOffset, recordSize);
        }
        if (RecordBuffer.compareRecords(records, highAt, records, middleAt, keySize) < 0) {
            RecordBuffer.swapRecords(records, middleAt, highAt, swap, swapOffset,
                    recordSize);
        }
        RecordBuffer.swapRecords(records, middleAt, offset + (high - 1) * recordSize, swap,
                swapOffset, recordSize);
    }

    /**
     * Stable insertion sort: each record is held in swap while larger records shift one slot
     * right.
     */
    private static void insertionSort(byte[] records, int offset, int low,
            int high, byte[] swap, int swapOffset, int recordSize,
            int keySize) {
        int i = low + 1;
        while (i <= high) {
            System.arraycopy(records, offset + i * recordSize, swap,
                    swapOffset, recordSize);
            int j = i;

            while (j > low) {
                if (RecordBuffer.compareRecords(swap, swapOffset, records, offset
                        + (j - 1) * recordSize, keySize) < 0) {
                    System.arraycopy(records, offset + (j - 1) * recordSize,
                            records, offset + j * recordSize, recordSize);

                    --j;
                } else {
                    break;
                }
            }
            System.arraycopy(swap, swapOffset, records, offset + j * recordSize,
                    recordSize);
            ++i;
        }
    }

    private static final void swapRecords(byte[] records, int from, int to,
            byte[] swap, int swapOffset, int length) {
        System.arraycopy(records, from, swap, swapOffset, length);
        System.arraycopy(records, to, records, from, length);
        System.arraycopy(swap, swapOffset, records, to, length);
    }

    // Compares bytes as unsigned values.
    private static final int compareRecords(byte[] first, int firstOffset,
            byte[] second, int secondOffset, int length) {
        while (length-- != 0) {
            byte left;
            byte right;
            if ((left = first[firstOffset++]) == (right = second[secondOffset++]))
                continue;
            // Example: 0x80 against 0x7F gives 128 - 127 = 1, where signed bytes would put 0x80
            // first.
            return (left < 0 ? left + 256 : (int) left)
                    - (right < 0 ? right + 256 : (int) right);
        }
        return 0;
    }

    /**
     * Merges two sorted runs into fin, starting at fin's current end, and uses the same key and
     * trailer rules as compactRecords. Positions are byte offsets. After fillCache(pos), the
     * record at pos is read from slot (pos / recordSize) mod slots of that run's part of the
     * buffer. The records left in either run are copied out unchanged at the end.
     */
    private static void mergeRecords(int sortType, BlockCache sizeBuf, byte[] buffer1, int offset1, int size1, BlockCache recordBuf, byte[] buffer2, int offset2, int size2, BlockCache fin, int recordSize, int headerSize, int trailerSize, RowCallback rowCallback, int option, String charset) throws SQLException {
        long pos1 = 0L;
        // Byte position of the last record; an empty run gives a negative value, so the main loop
        // does not run.
        long last1 = sizeBuf.length() - recordSize;
        int slots1 = size1 / recordSize;
        long pos2 = 0L;
        long last2 = recordBuf.length() - recordSize;
        int slots2 = size2 / recordSize;
        long outPos = fin.length();

        sizeBuf.fillCache(pos1);

        int at1 = offset1 + (int)(pos1 / recordSize) % slots1 * recordSize;

        recordBuf.fillCache(pos2);

        int at2 = offset2 + (int)(pos2 / recordSize) % slots2 * recordSize;
        // 0x7F: no open group; 53/54: the open group's record lies in the first/second run
        int pending = 0x7F;
        while (pos1 <= last1 && pos2 <= last2) {
            int cmp = compareRecords(buffer1, at1, buffer2, at2, headerSize);
            if (cmp == 0 && (sortType == 95 || sortType == 97)) {
                int tieCmp = compareRecords(buffer1, at1 + headerSize, buffer2, at2 + headerSize, trailerSize);

                // Each equal pair at the heads yields one record, the one with the smaller trailer
                // (the second on a tie), and both runs advance.
                if (sortType == 95) {
                    if (tieCmp < 0)
                        fin.write(outPos, buffer1, at1, recordSize);
                    else
                        fin.write(outPos, buffer2, at2, recordSize);

                    outPos += recordSize;
                    pos1 += recordSize;
                    sizeBuf.fillCache(pos1);
                    at1 = offset1 + (int)(pos1 / recordSize) % slots1 * recordSize;
                    pos2 += recordSize;
                    recordBuf.fillCache(pos2);
                    at2 = offset2 + (int)(pos2 / recordSize) % slots2 * recordSize;
                    continue;
                }

                // At the start of a group, both records' values go to a reset callback. After
                // that, only the record just met on the other side is read, because the
                // representative was read before.
                if (rowCallback != null) {
                    if (pending == 127) {
                        rowCallback.reset();
                        rowCallback.readValues(buffer1, at1 + headerSize + trailerSize, option, charset);
                        rowCallback.readValues(buffer2, at2 + headerSize + trailerSize, option, charset);
                    } else if (pending == 53) {
                        rowCallback.readValues(buffer2, at2 + headerSize + trailerSize, option, charset);
                    } else {
                        rowCallback.readValues(buffer1, at1 + headerSize + trailerSize, option, charset);
                    }
                    pending = (tieCmp < 0)? 53 : 54;
                }

                // The record with the smaller trailer stays as the group's representative, and the
                // other run advances past its partner. On equal trailers the second run's record
                // stays.
                if (tieCmp < 0) {
                    pos2 += recordSize;
                    recordBuf.fillCache(pos2);
                    at2 = offset2 + (int)(pos2 / recordSize) % slots2 * recordSize;
                    continue;
                }

                pos1 += recordSize;
                sizeBuf.fillCache(pos1);
                at1 = offset1 + (int)(pos1 / recordSize) % slots1 * recordSize;
                continue;
            }
            // The key changed: if the representative is the record about to be written, its
            // combined values are stored in it first and the group closes.
            if (pending != 0x7F) {
                if (cmp < 0) {
                    if (pending == 53) {
                        rowCallback.writeValues(buffer1, at1 + headerSize + trailerSize, option, charset);
                        pending = 0x7F;
                    }
                } else if (pending == 54) {
                    rowCallback.writeValues(buffer2, at2 + headerSize + trailerSize, option, charset);
                    pending = 0x7F;
                }
            }

            // With equal keys outside types 95 and 97, the trailer decides, and the first run wins
            // ties.
            if (cmp == 0) {
                cmp = compareRecords(buffer1, at1 + headerSize, buffer2, at2 + headerSize, trailerSize);
            }

            if (cmp <= 0) {
                fin.write(outPos, buffer1, at1, recordSize);
                outPos += recordSize;
                pos1 += recordSize;
                sizeBuf.fillCache(pos1);
                at1 = offset1 + (int)(pos1 / recordSize) % slots1 * recordSize;
            } else {
                fin.write(outPos, buffer2, at2, recordSize);
                outPos += recordSize;
                pos2 += recordSize;
                recordBuf.fillCache(pos2);
                at2 = offset2 + (int)(pos2 / recordSize) % slots2 * recordSize;
            }
        }

        // A group still open when one run ends has its representative at the current position of
        // the other run, so its values are written before the copy loops output it.
        if (pending == 53) {
            rowCallback.writeValues(buffer1, at1 + headerSize + trailerSize, option, charset);
        } else if (pending == 54) {
            rowCallback.writeValues(buffer2, at2 + headerSize + trailerSize, option, charset);
        }

        while (pos1 <= last1) {
            sizeBuf.fillCache(pos1);
            fin.write(outPos, buffer1, offset1 + (int)(pos1 / recordSize) % slots1 * recordSize, recordSize);
            pos1 += recordSize;
            outPos += recordSize;
        }

        while (pos2 <= last2) {
            recordBuf.fillCache(pos2);
            fin.write(outPos, buffer2, offset2 + (int)(pos2 / recordSize) % slots2 * recordSize, recordSize);
            pos2 += recordSize;
            outPos += recordSize;
        }
    }

    /**
     * Reads the cursor record and, if buffer is given, copies callback.totalLength bytes of its
     * value area into buffer. It then passes the value area to the callback's skipValues; without
     * a callback nothing happens.
     */
    public void readWithCallback(byte[] buffer, int offset, int option,
            String charset) throws SQLException {
        if (this.callback != null) {
            this.readRaw(this.cursor, 0, this.rowBuffer, this.rowOffset, this.recordSize);
            if (buffer != null) {
                System.arraycopy(this.rowBuffer, this.rowOffset + this.headerSize
                        + this.trailerSize, buffer, offset, this.callback.totalLength);
            }
            this.callback.skipValues(this.rowBuffer, this.rowOffset + this.headerSize
                    + this.trailerSize, option, charset);
        }
    }

    /**
     * Same as readWithCallback, but feeds the value area to the callback through readValues.
     */
    public void applyCallback(byte[] buffer, int offset, int option,
            String charset) throws SQLException {
        if (this.callback != null) {
            this.readRaw(this.cursor, 0, this.rowBuffer, this.rowOffset, this.recordSize);
            if (buffer != null) {
                System.arraycopy(this.rowBuffer, this.rowOffset + this.headerSize
                        + this.trailerSize, buffer, offset, this.callback.totalLength);
            }
            this.callback.readValues(this.rowBuffer, this.rowOffset + this.headerSize
                    + this.trailerSize, option, charset);
        }
    }
}
