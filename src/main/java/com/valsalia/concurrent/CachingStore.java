/*
 * Keeps block-sized copies of the backing stream's data in a pooled cache, keyed by block index,
 * and serves reads from them. Reads fill the cache through readCached, and writes patch any cached
 * blocks before always writing through to backing. seek, read and write share one position field,
 * so each read or write continues where the previous call stopped. writeParts brackets its work
 * with beginOperation and endOperation and sends two buffers as one contiguous write at a given
 * position.
 */
package com.valsalia.concurrent;

import com.valsalia.global.PooledCache;

import java.sql.SQLException;

/**
 * Caches whole blocks, keyed by block index, in front of the backing stream. Writes always go
 * through to the backing stream; the cache only mirrors them.
 */
class CachingStore extends BufferedStore {

    /**
     * Maps a block index (position / blockSize, cast to int) to a ByteArrayHolder whose data array
     * is exactly blockSize long.
     */
    private PooledCache cache;
    private int blockSize;

    /**
     * The read path grows the cache up to 350 blocks and then recycles evicted buffers. The write
     * path only adds new blocks while fewer than 350 / 7 = 50 are cached.
     */
    private final static int maxCachedBlocks = 350;

    /**
     * Holds -1 until seek sets it. read and write both start from this value.
     */
    private long position = -1;
    /**
     * Scratch array reused by writeParts to join two small parts, so no array is allocated per
     * call.
     */
    private byte[] blockBuffer;

    public CachingStore(BaseStream s, int blockSize) throws SQLException {
        super(s);
        cache = new PooledCache(497);
        this.blockSize = blockSize;
        blockBuffer = new byte[blockSize];
    }

    public void close() throws SQLException {
        super.close();
        cache.clear();
    }

    public void writeParts(long pos, byte[] buf1, byte[] buf2)
            throws SQLException {
        beginOperation();
        try {

            seek(pos);
            // If both parts fit in one block they are joined so that a single write covers them.
            // For example, 100 + 200 bytes with blockSize 512 becomes one 300-byte write.
            // Otherwise the second write continues at the position the first one advanced to.
            if (buf1.length + buf2.length <= blockSize) {
                System.arraycopy(buf1, 0, blockBuffer, 0, buf1.length);
                System.arraycopy(buf2, 0, blockBuffer, buf1.length, buf2.length);
                write(blockBuffer, 0, buf1.length + buf2.length);
            } else {
                write(buf1, 0, buf1.length);
                write(buf2, 0, buf2.length);
            }
        } finally {
            endOperation();
        }
    }

    public void seek(long p) throws SQLException {
        this.position = p;
    }

    public int read(byte[] buf, int offset, int len) throws SQLException {
        int re = readCached(position, buf, offset, len);
        if (re > 0) {
            this.position += re;
        }
        return re;
    }

    public void write(byte[] buf, int offset, int len) throws SQLException {
        int left = 0;
        // Rounds position down to its block start. For example, with blockSize 512 and position
        // 1300, pos1 is 1024, the offset is 276 and left2 is 236, which finishes that block.
        long pos1 = (position / blockSize) * blockSize;
        if (pos1 != position) {
            int left2 = blockSize - (int) (position - pos1);
            if (left2 > len) {
                left2 = len;
            }
            int id = (int) (pos1 / blockSize);
            ByteArrayHolder b = (ByteArrayHolder) cache.borrow(id);
            // A partial head block is patched only if it is already cached. It is never added,
            // since the rest of its bytes are not in hand.
            if (b != null) {
                System.arraycopy(buf, offset + left, b.data, (int) (position - pos1), left2);
            }
            left += left2;
            pos1 += blockSize;
        }

        // Cached blocks are overwritten. An uncached block is added only when this write covers
        // all of it and the cache holds fewer than 50 blocks. An uncached partial tail block is
        // skipped.
        while (left < len) {
            int left2 = blockSize;
            if (left2 > len - left) {
                left2 = len - left;
            }
            int id = (int) (pos1 / blockSize);
            ByteArrayHolder b = (ByteArrayHolder) cache.borrow(id);
            if (b != null) {
                System.arraycopy(buf, offset + left, b.data, 0, left2);
            } else if (left2 == blockSize && cache.getCount() < maxCachedBlocks / 7) {
                // cache this
                b = new ByteArrayHolder(new byte[blockSize]);
                System.arraycopy(buf, offset + left, b.data, 0, left2);
                cache.put(id, b);
            }
            left += left2;
            pos1 += blockSize;
        }
        // The backing write is unconditional, so the cache never holds the only copy of data.
        backing.seek(position);
        backing.write(buf, offset, len);
        // Advances by the full length whether or not any block was cached.
        position += len;
    }

    protected void truncate(long size) throws SQLException {
        // Clears every block first, so blocks beyond the new size can't serve bytes that no longer
        // exist.
        cache.clear();
        super.truncate(size);
    }

    private int readCached(long pos, byte[] buf, int offset, int len)
            throws SQLException {
        long pos2 = (pos / blockSize) * blockSize;
        int id = (int) (pos2 / blockSize);
        ByteArrayHolder b = (ByteArrayHolder) cache.borrow(id);
        boolean canRead = true;
        int re;
        if (b == null) {
            // cache new one
            if (cache.getCount() < maxCachedBlocks) {
                b = new ByteArrayHolder(new byte[blockSize]);
            } else {
                b = (ByteArrayHolder) cache.evict();
            }
            backing.seek(pos2);
            re = backing.read(b.data, 0, blockSize);
            // Only a full block is cached. A short read at the end of the data is served once but
            // not kept, and canRead stops the read from continuing past it.
            if (re == blockSize) cache.put(id, b);
            else if (re < 0) { // eof
                return -1;
            } else canRead = false;
        } else {
            re = blockSize;
        }
        // Turns the block's byte count into the bytes available from pos onward. For example, pos2
        // 1024, re 512 and pos 1300 give 236. A 100-byte short block gives 1024 + 100 - 1300 =
        // -176, which is end of data.
        re = (int) (pos2 + re - pos);
        if (re < 0) { // eof
            return -1;
        }
        if (re >= len) {
            re = len;
        }
        System.arraycopy(b.data, (int) (pos - pos2), buf, offset, re);
        // Continues into the next block at pos + re and adds its bytes. A -1 from there leaves the
        // count already copied unchanged.
        if (re < len && canRead) {
            int re2 = readCached(pos + re, buf, offset + re, len - re);
            if (re2 > 0) {
                re += re2;
            }
        }
        return re;
    }
}
