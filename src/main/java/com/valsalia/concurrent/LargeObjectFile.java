/*
 * Stores variable-length byte objects in a block-structured file. The first 256 bytes hold a text
 * banner and, from offset 128, a magic byte, the first-block offset, the block size and the block
 * count. Blocks of blockSize bytes follow, numbered from 1. Each object is written at the current
 * end under an exclusive lock on the file's first four bytes, and its first block number is
 * returned as its hard id. An object starts with a small record header giving its flags and
 * lengths, and its data may be deflated. The block count is kept in memory and written back to the
 * header by close() and markDirty().
 */
package com.valsalia.concurrent;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

public class LargeObjectFile
{
  private final static byte[] header = "HXTT's Large Object File\r\nPlease don't modify manually any byte, otherwise it's possible to lose data!\r\n".getBytes();
  private final static byte magic = 29;
  private final static int expectedBlockSize = 256;
  private final static int minCompressSize = 64; 
  /**
   * Offset of the metadata area inside the 256-byte file header; its fields sit at +0 (magic), +1,
   * +5 and +9.
   */
  private final static int dataOffset = 128;

  private BaseStream file = null;
  private DbFile owner = null;
  /**
   * blockCount is the next free block number; a fresh file starts at 1, so the first object gets
   * hard id 1.
   */
  private int firstBlockOffset, blockCount, blockSize;
  
  /**
   * Holds one record header, which is at most 4 + 4 + 4 + 4 bytes when both length fields use 4
   * bytes and a next-block id follows.
   */
  private byte[] headerBuffer = new byte[20];

  public DbFile getOwner()
  {
    return owner;
  }

  private int allocate(int howManyBytes)
  {
    // Rounds the byte count up to whole blocks and returns the first block reserved; for example,
    // with blockSize 64 and 150 bytes, 3 blocks are added.
    int oldBlockCount = blockCount;
    blockCount +=  howManyBytes / blockSize;
    if (howManyBytes % blockSize != 0)
      blockCount ++;
    return oldBlockCount;
  }

  @Override
  protected void finalize() throws SQLException
  {
    close();
  }


  public synchronized void close()
      throws SQLException
  {
    if (file != null)
    {
      // Persists the in-memory block count at header offset 137, so allocations survive a reopen.
      file.writeIntAt(dataOffset + 9, blockCount);
      file.close();
      file = null;
      owner = null;
    }
  }
  
  protected RegionLock lockHeader(boolean share, int timeout)
      throws SQLException
  {
    try
    {
      // Locks bytes 0..3 as the file-wide write guard; any lock failure is reported as the file
      // being locked by another process.
      return file.lockRange(null, 0L, 4L, share, timeout);
    }
    catch (SQLException ex)
    {
      throw SQLState.SQLException("Large Object File " + file + " has been locked by another process",
                                721152);
    }
  }
  
  public LargeObjectFile(DbFile ip, int timeout, int writeIfOpenFailedFlag, FileOptions f2)
      throws SQLException
  {
	  owner = ip;
	  file = FileFactory2.open(ip, timeout, writeIfOpenFailedFlag, f2);

	  file.readAt(dataOffset, headerBuffer);
	  firstBlockOffset = ByteUtil.readUintAt(headerBuffer, 1, 4);
	  blockSize = ByteUtil.readUintAt(headerBuffer, 5, 4);
	  blockCount = ByteUtil.readUintAt(headerBuffer, 9, 4);
	  // Only files whose first block begins at 256, with a positive block size and block count,
	  // are accepted.
	  if (headerBuffer[0] != magic || firstBlockOffset != expectedBlockSize || blockSize < 1 || blockCount <= 0)
	    throw SQLState.SQLException("HXTT doesn't know that kind large object file.",
	    		786689);
	  // minBlocks becomes the fewest blocks whose total size reaches 64 bytes; for example,
	  // blockSize 20 gives 4 (80 bytes) and blockSize 100 gives 1.
	  minBlocks = 0;
	  do
	    minBlocks ++;
	  while ( blockSize * minBlocks < minCompressSize);
   }

  public synchronized void setMode(int value)
      throws SQLException
  {
    file.setMode(value);
  }
  
  public static final byte[] createHeader(int blockSize)
      throws SQLException
  {
    // Block sizes of 20 or less are replaced by 64.
    if (blockSize <= 20)
      blockSize = minCompressSize;
    byte[] header2 = new byte[expectedBlockSize];
    ArrayUtil.copyBytesInto(header, header2, 0);
    header2[dataOffset] = magic;
    ByteUtil.writeUint(expectedBlockSize, header2, dataOffset + 1, 4);
    ByteUtil.writeUint(blockSize, header2, dataOffset + 5, 4);
    ByteUtil.writeUint(1, header2, dataOffset + 9, 4);
    return header2;
  }

  public DbFile createTemplate(int i, FileOptions options)
      throws SQLException
  {
    DbFile f0 = owner.resolveFile("TMPL", owner.getExtension());
    // The template is a sibling file named TMPL with this file's extension, given a fresh header
    // with this file's block size and a block count of 1.
    FileFactory2.writeInitialData(f0, createHeader((short)blockSize), i, options );
    return f0;
  }
  
  private long blockOffset(int hardId)
  {
    // Hard ids are 1-based, so id 1 maps to firstBlockOffset (256), and id 3 with blockSize 64
    // maps to 256 + 2 * 64 = 384.
    return firstBlockOffset + (long)(hardId - 1) * blockSize;
  }

  public byte[] readBlock(int hardId)
      throws SQLException
  {
    if (hardId < 1)
      return null;
    GrowableByteBuffer fragBuf = new GrowableByteBuffer();
    readInto(fragBuf, hardId);
    return fragBuf.toByteArray();
  }
  

  public synchronized void readInto(GrowableByteBuffer buffer, int hardId)
      throws SQLException
  {
	  long offset = blockOffset(hardId);

	  file.readAt(offset, headerBuffer);
	  // Flags byte: bits 0-2 give the stored-length field width, bits 3-5 the uncompressed-length
	  // field width, bit 7 marks compressed data and bit 6 a next-block link. For example, 0x92
	  // means two 2-byte fields and deflated data.
	  byte lenFieldLen = (byte)(headerBuffer[0] & 7);
	  byte unCompressLenFieldLen = (byte)((headerBuffer[0] >>> 3)& 7);
	  boolean compressed = (headerBuffer[0] & (1 << 7)) != 0;
	  boolean hasNext = (headerBuffer[0] & (1 << 6)) != 0;
	  // bytes 2-3 hold the block id
	  ByteUtil.readShort(headerBuffer, 2, 2);
	  int indexInBytes = 4;
	  int realDataLen = ByteUtil.readUintAt(headerBuffer, indexInBytes, lenFieldLen);
	  indexInBytes += lenFieldLen;
	  int unCompressDataLen = ByteUtil.readUintAt(headerBuffer, indexInBytes, unCompressLenFieldLen);
	  indexInBytes += unCompressLenFieldLen;
	  // When the next-block bit is set, a 4-byte next id follows the two length fields, and the
	  // data starts after it.
	  if (hasNext)
		  indexInBytes += 4;
	  int unCompressDataLength = 0;
	  unCompressDataLength = readBlockData(file, offset + indexInBytes, compressed,
			                  buffer.ensureCapacity(unCompressDataLen), unCompressDataLength, realDataLen);
	  if (hasNext)
	  {
	    int nextHardId, len;
	    // Continuation blocks are followed while the id read from headerBuffer is positive. Each
	    // one's data is appended at the running fill position.
	    while ( (nextHardId = ByteUtil.readUintAt(headerBuffer, indexInBytes - 4, 4)) > 0)
	    {
	      offset = blockOffset(nextHardId);
	      file.readRangeAt(offset, headerBuffer, 0, 13);
	      lenFieldLen = (byte)(headerBuffer[0] & 7);
	      compressed = (headerBuffer[0] & (1 << 7)) != 0;
	      indexInBytes = 2;
	      len = ByteUtil.readUintAt(headerBuffer, indexInBytes, lenFieldLen);
	      indexInBytes += 4;
	      unCompressDataLength = readBlockData(file, offset + indexInBytes, compressed,
	    		                  buffer.getBuffer(), unCompressDataLength, len);
	    }
	  }
  // The count becomes the total number of bytes produced across all pieces.
  buffer.setCount(unCompressDataLength);
  return;
}

  private static int readBlockData(BaseStream file, long offset,
			boolean compressed, byte[] buffer, int oldOffset,
			int realDataLen) throws SQLException {
		// Compressed pieces are read whole into a temporary array and inflated at oldOffset.
		// Either branch returns the new fill position.
		if (compressed) {
			byte[] b = new byte[realDataLen];
			file.readRangeAt(offset, b, 0, realDataLen);
			oldOffset += ByteUtil.inflateInto(b, buffer, oldOffset);
		} else
			oldOffset += file.readRangeAt(offset, buffer, oldOffset, realDataLen);
		return oldOffset;
  }

  private final static int bytesNeeded(int value)
  {
    int len = 0;
    // Counts the bytes needed to hold value: 0 needs 0, 300 needs 2 and 65536 needs 3.
    while (value > 0)
    {
      value >>>= 8;
      len++;
    }
    return len;
  }

  /**
   * Write the content of byte array to the destination block.
   *
   * @param hardId int
   * @param buffer byte[]
   * @param offset int
   * @param dataLen int
   * @param compress boolean
   * @param lock int
   * @return int
   * @throws SQLException
   */
  public synchronized int writeData(int hardId, byte[] buffer, int offset, int dataLen, boolean compress, int lock)
      throws SQLException
  {
	// The exclusive header lock serialises allocations between processes and is released even if
	// storing fails.
	RegionLock localLock = lockHeader(false, lock);

    try
    {
      return storeBlock(hardId, buffer, offset, dataLen, compress);
    }
    finally
    {
      RegionLock.release(localLock);
    }
  }
  
  private int minBlocks;

  private int storeBlock(int hardId, byte[] buffer, int offset, int dataLen, boolean compress)
      throws SQLException
  {
    int unCompressDataLen = dataLen, realDataLen = dataLen;
    boolean isCompressed = false;
    // block header: flags, reserved byte, block id and the two length fields

		if (compress && dataLen > minCompressSize) {

			byte[] buffer2 = ByteUtil.deflate(buffer, offset, realDataLen,
					new byte[1024]);
			// Compression is tried only for more than 64 bytes. Its result is kept only when
			// shorter than dataLen + blockSize / 3; for example, 1000 bytes with blockSize 64
			// keeps any output under 1021 bytes.
			if (buffer2.length < dataLen + blockSize / 3)
			{
				isCompressed = true;
				buffer = buffer2;
				offset = 0;
				realDataLen = buffer.length;
			}
		}
    int lenFieldLen = bytesNeeded(realDataLen), unCompressLenFieldLen = bytesNeeded(unCompressDataLen);
    // Both field widths are packed into one byte; stored 300 and uncompressed 1000 both need 2
    // bytes, giving 2 + (2 << 3) = 18, plus 128 if compressed.
    headerBuffer[0] = (byte)(lenFieldLen + (unCompressLenFieldLen << 3));
    if (isCompressed)
 	   headerBuffer[0] |= 1 << 7;
    // reserved
    headerBuffer[1] = 0;
    int indexInBuffer = 2;
    ByteUtil.writeUint(hardId, headerBuffer, indexInBuffer, 2);
    indexInBuffer += 2;
    ByteUtil.writeUint(realDataLen, headerBuffer, indexInBuffer, lenFieldLen);
    indexInBuffer += lenFieldLen;
    ByteUtil.writeUint(unCompressDataLen, headerBuffer, indexInBuffer, unCompressLenFieldLen);
    indexInBuffer += unCompressLenFieldLen;
    int headerLen = indexInBuffer;
    // The hardId argument fills the header's id field. The value returned is the newly allocated
    // first block, sized to hold both header and data.
    hardId = allocate(headerLen + realDataLen);
    long offset2 = blockOffset(hardId);
    file.writeRangeAt(offset2, headerBuffer, 0, headerLen);
    file.writeRangeAt(offset2 + headerLen, buffer, offset, realDataLen) ;
    return hardId;
  }
  
  public int markDirty()
      throws SQLException
  {
    // All blocks are discarded: the count returns to 1 on disk and the file is cut back to the
    // first-block offset, so the next object gets id 1 again.
    blockCount = 1;
    file.writeIntAt(dataOffset + 9, blockCount);
    file.truncate(firstBlockOffset);
    return 1;
  }

}
