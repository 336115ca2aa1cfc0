/*
 * Tracks which pages a table uses, as a sorted list of page numbers loaded from a usage map record
 * stored as a row of a data page. The record's first byte picks the form: an inline bitmap whose
 * bytes 1-4 give the first covered page and whose later bits mark pages, or a run of 4-byte
 * pointers to bitmap pages, each holding bits after a 4-byte header. findNextUsed and findPrevUsed
 * walk the used pages through a two-slot cache of list position and page number, locked by
 * synchronizing on that array. setPageUsed flips one bit, writes the changed record or page back
 * through the stream, and keeps the sorted lists and caches in step. A page outside the inline
 * range may lead to widening the inline map, or to converting it into the pointer form.
 */
package com.valsalia.sql.access;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Provides the operation on an usage map.
 */
class UsageMap {
    /* The data page of this usage map. */
    protected int dataPage;

    /* The row index of this map in its data page. */
    protected int mapPage;

    /* The data of this map. */
    protected byte[] bytes;

    /* Usage map type with an inline bitmap. */
    static protected final byte TYPE_LIST = 0x00;

    /* Usage map type with pointers to bitmap pages. */
    static protected final byte TYPE_TREE = 0x01;

    /* The used pages, or the bitmap page pointers for TYPE_TREE. */
    private IntList bitmap;
    /* Used during searches on the bitmap. */
    private int[] searchCache = { -1, 0 };

    /* Creates a usage map. */
    protected UsageMap(byte[] data, int index, IndexCache handle,
            BaseStream stream) throws SQLException {
        // The location is packed as one unsigned byte for the row index followed by a 3-byte
        // little-endian data page number; bytes 02 10 00 00 give row 2 on page 16.
        this(ByteUtil.readUintLE(data, index + 1, 3),
                ByteUtil.unsignedByte(data[index]), handle, stream);
    }

    /* Creates a usage map. */
    protected UsageMap(int dataPage, int mapPage, IndexCache cacheInfo,
            BaseStream stream)
            throws SQLException {

        this.dataPage = dataPage;
        this.mapPage = mapPage;

        // With no data page the map stays empty: bytes remains null, the finders return their
        // not-found values and setPageUsedInMap does nothing.
        if (dataPage > 0) {
            this.bytes = AccessDataPage.readRecord(dataPage, mapPage,
                    cacheInfo, stream);
            if (bytes == null) {
                throw SQLState.SQLException(
                        "Found some invalid map information at data page "
                        + dataPage,
                        139264);
            }

            // Both forms keep bitmap in rising order: the list form holds used page numbers, the
            // tree form one pointer per 4-byte slot, zero where no bitmap page is allocated.
            switch (bytes[0]) {
            case TYPE_LIST:

                this.bitmap = new IntList();
                loadBitmapFromBytes(bitmap,
                        ByteUtil.readUintLE(bytes, 1, 4), bytes, 5);

                break;

            case TYPE_TREE:

                this.bitmap = new IntList(64);
                loadBitmapFromPointers(bitmap, bytes);

                break;

            default:

                throw SQLState.SQLException(
                        "An unexpected usage map type " + bytes[0],
                        139264);

            }
        }
    }

    /* Finds the index of next used index in this usage map and returns
          0x7fffff if there is not such index. */
    protected int findNextUsed(int index, IndexCache pageCache, BaseStream stream)
            throws SQLException {
        // 0x7fffff is the not-found value, also returned once the scan passes the last used page.
        if (bytes == null) {
            return 0x7fffff;
        } else {
            return findNextInBitmap(bytes[0], bitmap, searchCache, index,
                    pageCache, stream);
        }
    }

    /* Finds the index of next used entry in this usage map and returns
          0x7fffff if there is not such index. Helper for findNextUsed. */
    private static int findNextInBitmap(byte type, IntList bitmap,
            int[] searchCache, int row, IndexCache pageCache, BaseStream stream)
            throws SQLException {
        int foundRow;

        switch (type) {
        case TYPE_LIST:

            // searchCache holds the list position and page number of the last result, so a scan
            // that passes the previous result back needs no search; the pair is read and written
            // together under the lock.
            synchronized (searchCache) {
                int nextIndex;

                if (searchCache[1] == row) {
                    nextIndex = searchCache[0] + 1;
                }
                else {
                    int fromIndex, indexCount;

                    // Only the part of the list on row's side of the cached page is searched; the
                    // initial cache (-1, 0) with a positive row searches the whole list.
                    if (searchCache[1] < row) {
                        fromIndex = searchCache[0] + 1;
                        indexCount = bitmap.allocate() - fromIndex;
                    }
                    else {
                        fromIndex = 0;
                        indexCount = searchCache[0];
                    }

                    // A negative result is read as -(insertion point) - 1, which already names the
                    // first larger entry; an exact hit steps one past it. With list [3, 7, 12] and
                    // row 7 from a fresh cache, position 1 is found, moved to 2, and 12 returned.
                    nextIndex = bitmap.binarySearch(row, fromIndex, indexCount);
                    if (nextIndex < 0) {
                        nextIndex = -1 - nextIndex;
                    }
                    else {
                        nextIndex++;
                    }
                }

                if (nextIndex < bitmap.allocate()) {
                    searchCache[0] = nextIndex;
                    searchCache[1] = bitmap.resolve(nextIndex);
                }
                else {
                    // Past the end the cache points after the last entry, so a repeated call with
                    // 0x7fffff returns it again without searching.
                    searchCache[0] = bitmap.allocate();
                    searchCache[1] = 0x7fffff;
                }

                foundRow = searchCache[1];
            }

            return foundRow;

        case TYPE_TREE:

            // Each bitmap page spends 4 header bytes, so a 4096-byte page covers 4092 * 8 = 32736
            // pages; the scan starts at the bitmap page holding row + 1, the first candidate.
            int bitsOfPage = (pageCache.pageSize - 4) * 8;
            int bitmapIndex = (row + 1) / bitsOfPage;

            for (int i = bitmapIndex; i < bitmap.allocate(); i++) {

                int bitmapPage = bitmap.resolve(i);
                // A zero pointer means no bitmap page is allocated for that range, so it holds no
                // used pages.
                if (bitmapPage == 0) {
                    continue;
                }

                DataPage epage = IndexCache.getDataPage(
                        bitmapPage, pageCache, stream);

                // The page's used list is built on first use from its bits, numbered from i *
                // bitsOfPage, and then kept on the cached DataPage together with its own search
                // cache.
                if (epage.bitmap == null) {
                    epage.bitmap = new IntList();
                    loadBitmapFromBytes(epage.bitmap, i *
                            bitsOfPage, epage.data, 4);
                }

                // Each bitmap page is searched with the list logic; 0x7fffff means that page has
                // nothing past row, so the next pointer is tried.
                foundRow = findNextInBitmap((byte) TYPE_LIST, epage.bitmap,
                        epage.searchCache, row, pageCache, stream);

                if (foundRow != 0x7fffff) {
                    return foundRow;
                }
            }
        }

        return 0x7fffff;
    }

    /* Finds the index of previous used entry in this usage map and returns
          0 if there is not such index. */
    protected int findPrevUsed(int row, IndexCache pageCache, BaseStream  stream)
            throws SQLException {
        // Here 0 doubles as the not-found value.
        if (bytes == null) {
            return 0;
        }
        else {
            return findPrevInBitmap(bytes[0], bitmap, searchCache, row,
                    pageCache, stream);
        }
    }

    /* Finds the index of previous used entry in this usage map and returns
          0 if there is not such index. Helper for findPrevUsed. */
    private static int findPrevInBitmap(byte type, IntList bitmap,
            int[] searchCache, int row, IndexCache pageCache, BaseStream stream)
            throws SQLException {
        int foundRow;

        switch (type) {
        case TYPE_LIST:

            synchronized (searchCache) {
                int nextIndex;
                if (searchCache[1] == row) {
                    nextIndex = searchCache[0] - 1;
                } else {
                    // When the cached page lies below row, the search starts at the cached
                    // position itself, since that entry may be the answer.
                    if (searchCache[1] < row) {
                        int indexCount = bitmap.allocate();
                        int fromIndex = Math.max(searchCache[0], 0);
                        nextIndex =
                                bitmap.binarySearch(row, fromIndex,
                                indexCount - fromIndex);
                    } else {
                        nextIndex =
                                bitmap.binarySearch(row, 0, searchCache[0]);
                    }
                    if (nextIndex < 0) {
                        nextIndex = -1 - nextIndex;
                    }
                    // Stepping back one from an exact hit or from the insertion point gives the
                    // last entry below row; with list [3, 7, 12] and row 10 the insertion point 2
                    // becomes 1, page 7.
                    nextIndex--;
                }
                if (nextIndex >= 0) {
                    searchCache[0] = nextIndex;
                    searchCache[1] = bitmap.resolve(nextIndex);
                } else {
                    // Nothing below row resets the cache to its initial (-1, 0).
                    searchCache[0] = -1;
                    searchCache[1] = 0;
                }

                foundRow = searchCache[1];
            }
            return foundRow;

        case TYPE_TREE:

            int indexCount = bitmap.allocate();
            int bitsOfPage = (pageCache.pageSize - 4) * 8;
            // Row is clamped so that (row + 1) / bitsOfPage names an existing pointer; with 2
            // pointers of 32736 bits, row 70000 becomes 65470 and the scan starts at pointer 1.
            if (row >= indexCount * bitsOfPage - 1)
            {
                row = indexCount * bitsOfPage - 2;
            }
            int bitmapIndex = (row + 1) / bitsOfPage;

            for (int i = bitmapIndex; i >= 0; i--) {
                int bitmapPage = bitmap.resolve(i);

                if (bitmapPage == 0)
                {
                    continue;
                }

                DataPage epage = IndexCache.getDataPage(bitmapPage, pageCache,
                        stream);
                if (epage.bitmap == null) {
                    epage.bitmap = new IntList();
                    loadBitmapFromBytes(epage.bitmap, i *
                            bitsOfPage, epage.data, 4);

                }

                foundRow = findPrevInBitmap((byte) TYPE_LIST, epage.bitmap,
                        epage.searchCache, row, pageCache, stream);

                // A zero result means that bitmap page has no used page below row, so lower
                // pointers are tried.
                if (foundRow != 0) {
                    return foundRow;
                }
            }
        }

        return 0;
    }

    /* Adds all the indexes in this bitmap where bits are set. */
    private static void loadBitmapFromBytes(IntList indexes, int startRow,
            byte[] pageData, int startIndex) {

        // Bit i, counted from the least significant bit of each byte, marks page startRow + i, so
        // a first byte of 0x05 adds startRow and startRow + 2; pages are added in rising order,
        // which the binary searches rely on.
        int bitCount = (pageData.length - startIndex) * 8;

        for (int i = 0; i < bitCount; i++) {
            if ((pageData[startIndex + i / 8] & (0x01 << (i % 8))) != 0) {
                indexes.add(startRow + i);
            }
        }
    }

    /* Adds all the bitmap page pointers of this map. */
    private static void loadBitmapFromPointers(IntList indexes, byte[] buffer) {
        int lastIndex = buffer.length - 1;

        // Pointers are 4-byte little-endian values after the type byte, at offsets 1, 5, 9 and so
        // on.
        for (int i = 1; i < lastIndex; i += 4) {
            indexes.add(ByteUtil.readUintLE(buffer, i, 4));
        }

        return;
    }

    /* Sets the used status of a page. */
    protected static void setPageUsed(int page, boolean used,
            UsageMap usageMap, IndexCache pageCache, BaseStream stream)
            throws SQLException {
        // With no preallocated pages, any bitmap page needed is allocated from the file.
        setPageUsedInMap(page, used, usageMap, null, pageCache, stream);
    }

    /* The version which supports preallocated bitmap pages. */
    protected static void setPageUsedInMap(int page, boolean used,
            UsageMap usageMap, int[] pageCache, IndexCache fileCache, BaseStream stream)
            throws SQLException {

        if (usageMap.bytes == null) {
            return;
        }

        switch (usageMap.bytes[0]) {
        case TYPE_LIST:

            setPageInUsageMap(page, used, usageMap, pageCache,
                    fileCache, stream);

            break;

        case TYPE_TREE:

            // pageCache, when given, holds preallocated page numbers; its first entry serves any
            // new bitmap page here.
            setPageInBitmap(page, used, usageMap,
                    (pageCache == null ? 0 : pageCache[0]), fileCache, stream);

            break;

        default:

            throw SQLState.SQLException(
                    "An unexpected usage map type " + usageMap.bytes[0],
                    139264);

        }

        return;
    }

    /* Helper for setPageUsedInMap on an inline bitmap. */
    private static void setPageInUsageMap(int page, boolean used,
            UsageMap usageMap, int[] pageCache,
            IndexCache context,
            BaseStream stream)
            throws SQLException {
        // The inline form covers pageCount pages from startPage, 8 per bitmap byte after the
        // 5-byte header.
        int startPage = ByteUtil.readUintLE(usageMap.bytes, 1, 4);
        int startIndex = 5;
        int endIndex = usageMap.bytes.length;

        int pageCount = (endIndex - startIndex) * 8;

        if (page < startPage || page - startPage >= pageCount) {
            if (AccessPage.isNonZero(context.format)) {
                /* Tries to enlarge the inline bitmap. */

                AccessDataPage dpage;
                // Clearing a page outside the range changes nothing, so only marking a page used
                // widens the map.
                if (!used) {
                    /* We don't need to keep this page. */

                    return;

                }
                else {
                    /* We need to add this page to this map. */

                    int startBit = (page < startPage ? page : startPage);
                    // startBit is the lower of page and startPage; endBit is the number of bits
                    // needed from startBit, padded by 7 or 8 so the byte holding the last page is
                    // counted.
                    int endBit = (page < startPage ? (startPage + pageCount -
                            page + 7) : (page - startPage + 8));

                    dpage = IndexCache.getDataPage(usageMap.dataPage,
                            context,
                            context, stream);

                    // Bitmap bytes are rounded up to a multiple of 4 before adding the 5 header
                    // bytes: startPage 100 with 8 bytes and page 180 gives endBit 88, 11 bytes, 12
                    // after rounding, length 17.
                    int newLength = (endBit / 8 + 3) / 4 * 4 + startIndex;

                    // The record grows only if its data page has that much free space; otherwise
                    // the range check below fails and the map is converted.
                    if (newLength - usageMap.bytes.length <= dpage.freeSpace) {
                        byte[] newBytes = new byte[newLength];

                        ByteUtil.writeUintLE(startBit, newBytes, 1, 4);

                        // Used pages are copied from the sorted list, re-based on startBit, rather
                        // than from the old bytes.
                        for (int i = 0; i < usageMap.bitmap.allocate(); i++) {
                            int pos = usageMap.bitmap.resolve(i) - startBit;

                            newBytes[startIndex + pos / 8] |= (0x01 <<
                                          (pos % 8));
                        }

                        dpage.updateRow(usageMap.mapPage, newBytes,
                                false, false, context,
                                stream);

                        startPage = startBit;
                        usageMap.bytes = newBytes;
                        pageCount = (usageMap.bytes.length - startIndex) * 8;
                    }
                }
            }
        }

        if (page >= startPage && page - startPage < pageCount) {
            int pos = page - startPage;
            int idx = startIndex + pos / 8;
            byte byt = usageMap.bytes[idx];

            if (used) {
                usageMap.bytes[idx] |= (0x01 << (pos % 8));
            } else {
                usageMap.bytes[idx] &= ~(0x01 << (pos % 8));
            }

            // The search cache, the record and the sorted list change only when the bit actually
            // flipped, so repeated calls cost no writes.
            if (byt != usageMap.bytes[idx]) {
                synchronized (usageMap.searchCache) {
                    usageMap.searchCache[0] = -1;
                    usageMap.searchCache[1] = 0;
                }

                AccessDataPage dpage =
                        IndexCache.getDataPage(usageMap.dataPage,
                        context,
                        context, stream);
                dpage.updateRow(usageMap.mapPage, usageMap.bytes,
                        false, false, context,
                        stream);

                // The list stays sorted by inserting at the insertion point decoded from
                // binarySearch.
                int mpos = usageMap.bitmap.binarySearch(page);
                if (used) {
                    if (mpos < 0) {
                        usageMap.bitmap.insert(-1 - mpos, page);
                    }
                }
                else if (mpos >= 0) {
                    usageMap.bitmap.removeAt(mpos);
                }
            }
        }
        else {
            /* Converts it into a structure of bitmap pages. */
            IntList oldBitmap = usageMap.bitmap;

            // Converting keeps the record length, clears everything after the type byte and makes
            // one zero pointer per 4-byte slot.
            usageMap.bytes[0] = TYPE_TREE;
            ArrayUtil.clearBytes(usageMap.bytes, 1, usageMap.bytes.length - 1);

            /* One empty pointer for every slot of the map. */
            usageMap.bitmap = new IntList(100);
            for (int i = (usageMap.bytes.length - 1) / 4; i > 0; i--) {
                usageMap.bitmap.add(0);
            }

            // Clearing startPage makes the bitmap page covering it get allocated first, from the
            // first preallocated page when given; then every old used page is set again in the new
            // form.
            setPageInBitmap(startPage, false, usageMap,
                    (pageCache == null ? 0 : pageCache[0]), context, stream);

            for (int i = 0; i < oldBitmap.allocate(); i++) {
                setPageInBitmap(oldBitmap.resolve(i), true,
                        usageMap, (pageCache == null ? 0 : pageCache[0]), context, stream);
            }

            // The requested page is set last, with the second preallocated page for any bitmap
            // page it needs.
            setPageInBitmap(page, used, usageMap,
                    (pageCache == null ? 0 : pageCache[1]), context, stream);
        }
    }

    /* Helper for setPageUsedInMap on bitmap pages. */
    private static void setPageInBitmap(int page, boolean used,
            UsageMap usageMap, int newPage,
            IndexCache context,
            BaseStream stream)
            throws SQLException {
        // page / bitsOfPage picks the pointer and page % bitsOfPage the bit; with 4096-byte pages,
        // page 40000 is pointer 1, bit 7264, in byte 4 + 908.
        int bitsOfPage = (context.pageSize - 4) * 8;

        int bitmapIndex = page / bitsOfPage;
        int pageIndex = page % bitsOfPage;

        int bitmapPage = usageMap.bitmap.resolve(bitmapIndex);

        // A missing bitmap page is taken from newPage when positive or else allocated from the
        // file, written as a fresh empty page, and its pointer stored both in the record, which is
        // written back, and in the pointer list.
        if (bitmapPage == 0) {
            /* We will allocate a new bitmap page. */
            if (newPage > 0) {
                bitmapPage = newPage;
            }
            else {
                bitmapPage = context.allocatePage(stream);
            }

            stream.writeAt(bitmapPage * context.pageSize, DataPage.newPageBuffer(
                    context.pageSize));
            ByteUtil.writeUintLE(bitmapPage, usageMap.bytes,
                    1 + bitmapIndex * 4, 4);

            AccessDataPage dpage = IndexCache.getDataPage(usageMap.dataPage,
                    context,
                    context, stream);
            dpage.updateRow(usageMap.mapPage, usageMap.bytes,
                    false, false, context,
                    stream);

            usageMap.bitmap.set(bitmapIndex, bitmapPage);
        }

        DataPage epage =
                IndexCache.getDataPage(bitmapPage, context,
                        stream);

        int offset = 4 + pageIndex / 8;
        byte byt = epage.data[offset];

        if (used) {
            epage.data[offset] |= (0x01 << (pageIndex % 8));
        } else {
            epage.data[offset] &= ~(0x01 << (pageIndex % 8));
        }

        // The page is written and its loaded list updated only when the bit changed; a list not
        // yet loaded is built later from the page bits.
        if (byt != epage.data[offset]) {
            epage.writePage(stream);

            if (epage.bitmap != null) {
                epage.searchCache[0] = -1;
                epage.searchCache[1] = 0;

                int mpos = epage.bitmap.binarySearch(page);
                if (used) {
                    if (mpos < 0) {
                        epage.bitmap.insert(-1 - mpos, page);
                    }
                }
                else if (mpos >= 0) {
                    epage.bitmap.removeAt(mpos);
                }
            }
        }

        return;
    }

    /* Returns a page outside of the inline bitmap, or -1. */
    protected static int findFreeBefore(int start, int end, UsageMap usageMap) {
        // Only the inline form gives an answer: start if it lies before the first covered page,
        // else end if it lies at or past the end of the covered range; the pointer form returns
        // -1.
        if (usageMap.bytes[0] == TYPE_LIST) {
            int startPage = ByteUtil.readUintLE(usageMap.bytes, 1, 4);
            int startIndex = 5;
            int endIndex = usageMap.bytes.length;

            int pageCount = (endIndex - startIndex) * 8;

            if (start < startPage) {
                return start;
            }
            else {
                if (end - startPage >= pageCount) {
                    return end;
                }
            }
        }

        return -1;
    }

    /* Returns a page whose bitmap page is not allocated yet, or -1. */
    protected static int findFreeAfter(int start, int end, UsageMap usageMap,
            IndexCache context) {
        // Only the pointer form gives an answer: end if its bitmap page is unallocated, else start
        // if it sits on a different, unallocated bitmap page; otherwise -1.
        if (usageMap.bytes[0] == TYPE_TREE) {
            int bitsOfPage = (context.pageSize - 4) * 8;
            int pageIndex = end / bitsOfPage;

            if (usageMap.bitmap.resolve(pageIndex) == 0) {
                return end;
            }

            pageIndex = start / bitsOfPage;
            if (pageIndex != (end / bitsOfPage) &&
                usageMap.bitmap.resolve(pageIndex) == 0) {
                return start;
            }
        }

        return -1;
    }

}
