package com.valsalia.sql;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.ByteRangeMap;
import com.valsalia.concurrent.CacheInputStream;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.SQLState;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Read-only Blob over a set of byte ranges of a stream. Positions are 1-based, as in
 * java.sql.Blob, and every write method throws UnsupportedOperationException.
 */
public class LobValue implements Blob {

  private BaseStream byteSource;
  private ByteRangeMap range; // content referenced by this blob.

  /**
   * A freed blob has no byte source. This turns later use into an SQLException.
   */
  private synchronized void checkNotClosed() throws SQLException {

    if (byteSource == null) {
      throw SQLState.SQLException("Invalid operation on closed BLOB",
                                  139264);
    }
  }

  public LobValue(BaseStream stream, ByteRangeMap range) {
    this.byteSource = stream;
    this.range = range;
  }

  /**
   * Retrieves the number of bytes in the <code>BLOB</code>value designated
   * by this <code>Blob</code> object.
   *
   * @return length of the <code>BLOB</code> in bytes
   * @exception SQLException if there is an error accessing the length
   */
  @Override
  public long length() throws SQLException {
    return range.getLength();
  }

  /**
   * Retrieves all or part of the <code>BLOB</code>
   * value that this <code>Blob</code> object designates as a byte array.
   *
   * @return a byte array containing up to <code>length</code> consecutive bytes
   *   from the <code>BLOB</code> designated by this <code>Blob</code> object,
   *   starting with the byte at position <code>pos</code>.
   * @param pos the ordinal position of the first byte in the
   *   <code>BLOB</code> value to be extracted; the first byte is at
   *   position 1.
   * @param length the number of consecutive bytes to be copied; the value
   *   must not be negative.
   * @exception SQLException if there is an error accessing the BLOB
   */
  @Override
  public byte[] getBytes(long pos, int length) throws SQLException {

    // pos must lie in 1..length, so a zero-length blob rejects every pos.
    if (pos > range.getLength() || pos < 1) {
      throw SQLState.SQLException("Position 'pos' can not be < 1 or >" +
                                  range.getLength(), 217353);
    }
    // A request past the end is shortened. Example: length 10 at pos 8 of a 12-byte blob reads 5
    // bytes.
    if (length > range.getLength() - pos + 1) {
      length = (int) (range.getLength() - pos + 1); // read to end of file.
    }
    byte[] subBytes = new byte[length];
    // range.read takes a 0-based offset, hence pos - 1.
    int count = range.read( (int) (pos - 1), subBytes, 0, length, this.byteSource);
    // If fewer bytes arrive than requested, the array is trimmed to the count actually read.
    if (count != length) {
      subBytes = ArrayUtil.copyBytes(subBytes, 0, count);
    }
    return subBytes;
  }

  /**
   * Retrieves the <code>BLOB</code> designated by this
   * <code>Blob</code> instance as a stream.
   *
   * @return a stream containing the <code>BLOB</code> data
   * @exception SQLException if there is an error creating the stream
   */
  @Override
  public java.io.InputStream getBinaryStream() throws SQLException {
    // The stream covers the whole range of this blob.
    return new CacheInputStream(byteSource, range);
  }

  /**
   * Determines the byte position at which the specified byte
   * <code>pattern</code> begins within the <code>BLOB</code>
   * value that this <code>Blob</code> object represents.
   *
   * @return the position at which the pattern appears, else -1.
   * @param pattern the byte array for which to search.
   * @param start the position at which to begin searching; the
   *   first position is 1.
   * @exception SQLException if there is an error accessing the BLOB
   */
  @Override
  public long position(byte[] pattern, long start) throws SQLException {
    return findBytes(byteSource, range, pattern, start);
  }

  /**
   * Linear scan that compares the first byte, then the rest, and returns a 1-based position or -1.
   * Only positions with room for the whole pattern are tried: a 3-byte pattern in 10 bytes is
   * tried at 0-based 0 through 7.
   */
  protected static long findBytes(BaseStream byteSource, ByteRangeMap range,
                                  byte[] pattern, long start) throws SQLException {
    if (start > range.getLength() || start < 1) {
      throw SQLState.SQLException("Starting position for search can not be < 1 or >" +
                                  range.getLength(), 217353);
    }
    outer:
    for (long pos = start - 1; pos < range.getLength() &&
         pattern.length <= range.getLength() - pos; pos++) {
      // Pattern bytes are masked with 0xFF so they compare as 0..255 rather than as signed values.
      if (byteSource.readByteAt(pos) == (pattern[0] & 0xFF)) {
        for (int i = 1; i < pattern.length; i++) {
          int x = byteSource.readByteAt(pos + i);
          if (x != (pattern[i] & 0xFF)) {
            continue outer;
          }
        }
        return pos + 1;
      }
    }
    return -1;
  }

  /**
   * Determines the byte position at which the specified
   * <code>Blob</code>
   * <code>pattern</code> begins within the <code>BLOB</code>
   * value that this <code>Blob</code> object represents.
   *
   * @return the position at which the pattern begins, else -1
   * @param pattern the <code>Blob</code> object designating
   *   the <code>BLOB</code> value for which to search
   * @param start the position in the <code>BLOB</code> value
   *   at which to begin searching; the first position is 1
   * @exception SQLException if there is an error accessing the BLOB
   */
  @Override
  public long position(Blob pattern, long start) throws SQLException {
    // Same scan as findBytes, but each pattern byte is fetched from the pattern Blob with its own
    // getBytes call.
    if (start > range.getLength() || start < 1) {
      throw SQLState.SQLException("Starting position for search can not be < 1 or >" +
                                  range.getLength(), 217353);

    }
    outer:
    for (long pos = start - 1; pos < range.getLength() &&
         pattern.length() <= range.getLength() - pos; pos++) {
      if (byteSource.readByteAt(pos) ==
          (pattern.getBytes(1, 1)[0] & 0xFF)) {
        for (int i = 1; i < pattern.length(); i++) {
          int x = byteSource.readByteAt(pos + i);
          if (x !=
              (pattern.getBytes(i + 1, 1)[0] & 0xFF)) {
            continue outer;
          }
        }
        return pos + 1;
      }
    }
    return -1;
  }

  @Override
  public String toString() {
    return "ReadOnlyBlob@"
        + Integer.toHexString(hashCode());
  }

  @Override
  public int setBytes(long pos, byte[] theBytes) throws SQLException {
    return setBytes(pos, theBytes, 0,
                    theBytes == null ? 0 : theBytes.length);
  }

  @Override
  public int setBytes(long pos, byte[] theBytes, int offset,
      int len)
      throws SQLException {
    throw new UnsupportedOperationException(
        "Method setBytes() not yet implemented.");
  }

  @Override
  public OutputStream setBinaryStream(long pos) throws SQLException {
    throw new UnsupportedOperationException(
        "Method setBinaryStream() not yet implemented.");
  }

  @Override
  public void truncate(long len) throws SQLException {
    throw new UnsupportedOperationException(
        "Method truncate() not yet implemented.");
  }

  /**
   * Releases the byte source of this <code>Blob</code>; afterwards
   * <code>getBinaryStream(long, long)</code> fails.
   *
   * @throws SQLException if an error occurs releasing
   *         the Blob's resources
   */
  @Override
  public void free() throws SQLException {
    // Only the byte source is dropped. length() still answers from the range.
    byteSource = null;
  }

  /**
   * Returns an <code>InputStream</code> object that contains a partial <code>Blob</code> value,
   * starting with the byte specified by pos, which is length bytes in length.
   * @param pos the offset to the first byte of the partial value to be retrieved.
   * The first byte in the <code>Blob</code> is at position 1
   * @param length the length in bytes of the partial value to be retrieved
   * @return <code>InputStream</code> through which the partial <code>Blob</code> value can be read.
   * @throws SQLException if pos is less than 1 or if pos is greater than the number of bytes
   * in the <code>Blob</code> or if pos + length - 1 is greater than the number of bytes
   * in the <code>Blob</code>
   */
  @Override
  public InputStream getBinaryStream(long pos,
                                     long length) throws SQLException {
    checkNotClosed();
    if (pos > length() || pos < 1) {
      throw SQLState.SQLException("Position 'pos' can not be < 1 or >" +
                                  length(), 217353);
    }
    // The slice must end inside the blob. With pos 3 in 10 bytes, length 8 ends at byte 10 and
    // passes; length 9 fails.
    if (pos - 1 + length > length()) {
      throw SQLState.SQLException("'pos+length'" +
                                  "can not be larger than the BLOB's length",
                                  217353);
    }
    // The stream gets a new range map covering only the requested slice; this blob's own range is
    // left as it is.
    ByteRangeMap blobRange = new ByteRangeMap();
    blobRange.addRanges(range,pos - 1,length);
    return new CacheInputStream(byteSource,blobRange);
  }

}
