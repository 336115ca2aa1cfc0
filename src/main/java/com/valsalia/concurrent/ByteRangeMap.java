/*
 * Maps one contiguous logical byte sequence onto a list of physical (start, length) ranges kept in
 * two parallel LongLists, and reads logical bytes back through a BaseStream. addRange and
 * addRanges build the map, merging a new range into the previous one when it starts exactly where
 * that one ends. read and readByte translate logical offsets to physical ones. read keeps a cursor
 * (lastPos, lastIndex) between calls, so forward sequential reads don't rescan from the first
 * range; both methods are synchronized because they share that cursor and a one-byte buffer.
 */
package com.valsalia.concurrent;

import com.valsalia.global.LongList;

import java.sql.SQLException;

public class ByteRangeMap
{
    private LongList starts = new LongList(16);
    
    private LongList lengths = new LongList(16);
    
    /**
     * Sum of all range lengths, i.e. the logical size, kept as an int by the casts in addRange.
     */
    private int totalLength;
    
    private byte[] singleByte = new byte[1]; // cache single byte

    /**
     * Logical offset at which the range at lastIndex begins; together with lastIndex it forms the
     * read cursor.
     */
    private int lastPos = 0;
    
    private int lastIndex = 0;
    
    public int getLength()
    {
        return totalLength;
    }
    
    /**
     * Appends a physical range to the end of the logical sequence and ignores zero or negative
     * lengths. Example: with (100,10) stored, addRange(110,5) finds 10 == 110 - 100 and widens the
     * entry to (100,15) instead of adding a second one.
     */
    public void addRange(long start, long length)
    {
        if (length > 0)
        {
            if (lengths.getSize() > 0)
            {
                int last = starts.getSize() - 1;
                long pos = starts.get(last);
                long size = lengths.get(last);
                // extend the last range if the new one follows it directly
                if (size == start - pos)
                {
                    lengths.set(last, size + length);
                    totalLength += length;
                    return;
                }
            }
            starts.add(start);
            lengths.add(length);
            totalLength += (int) length;
        }
    }
    
    /**
     * Appends the logical slice [start, start+length) of another map, split at that map's range
     * boundaries. Example: source ranges (100,10),(200,5) with start 8 and length 4: range 0
     * yields physical 108 for 2 bytes, then start becomes 10 and range 1 yields 200 for the
     * remaining 2 bytes.
     */
    public void addRanges(ByteRangeMap bitMap, long start, long length)
    {
        if (length > 0)
        {
            int pos = 0;
            working: 
            for (int i = 0; i < bitMap.lengths.getSize() && pos <= start + length; i++)
            {
                if (pos + bitMap.lengths.get(i) >= start)
                {
                    long actualStart = bitMap.starts.get(i) + (start - pos);
                    long actualLength = bitMap.lengths.get(i) - (start - pos);
                    if (actualLength > length)
                        actualLength = length;
                    addRange(actualStart, actualLength);
                    length -= actualLength;
                    if (length <= 0)
                        break working;
                    start += actualLength;
                }
                pos += bitMap.lengths.get(i);
            }
        }
    }
    
    /**
     * Returns the byte at a logical position as 0 to 255, or -1 when no range covers that
     * position.
     */
    public synchronized int readByte(long pos, BaseStream stream) throws SQLException
    {
        return read(pos, singleByte, 0, 1, stream) <= 0 ? -1 : singleByte[0] & 0xFF;
    }
    
    /**
     * Copies up to length logical bytes from start into data at offset, fetching each piece with
     * stream.readRangeAt, and returns how many bytes ranges covered; a short count means the
     * request ran past the mapped length.
     */
    public synchronized int read(long start, byte[] data, int offset, int length, BaseStream stream) 
    throws SQLException
    {
        int total = 0;
        
        if (length > 0)
        {
            // The cursor only moves forward, so a request that begins before it restarts the scan
            // at the first range.
            if (lastPos > start) // backward, so re-index  
            {
                lastPos = lastIndex = 0;
            }
            working: 
            while (lastIndex < lengths.getSize() && lastPos <= start + length)
            {
                // Skips ranges that end before start. Example: ranges (100,10),(200,5) and
                // read(12, ..., 3): range 0 ends at 10 and is skipped; range 1 spans 10 to 15,
                // which gives physical 202 for 3 bytes.
                if (lastPos + lengths.get(lastIndex) >= start)
                {
                    long actualStart = starts.get(lastIndex) + (start - lastPos);
                    int actualLength = (int) (lengths.get(lastIndex) - (start - lastPos));
                   
                    if (actualLength > length)
                        actualLength = length;
                    
                    stream.readRangeAt(actualStart, data, offset, actualLength);
                    offset += actualLength;
                    total += actualLength;
                    
                    length -= actualLength;
                    if (length <= 0)
                        break working; // last range
                    start += actualLength;
                }
                // The cursor advances past a range only when the request continues beyond it; the
                // break above leaves it on the range that held the last byte, where the next
                // sequential read resumes.
                lastPos += lengths.get(lastIndex);
                lastIndex++;
            }
        }
        return total;
    }
}
