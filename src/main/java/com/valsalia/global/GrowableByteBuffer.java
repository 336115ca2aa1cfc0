package com.valsalia.global;

import java.io.OutputStream;

/**
 * 可自动增长的字节缓冲区输出流，支持按大端/小端读写整数</br>
 */
public final class GrowableByteBuffer extends OutputStream {
	/**
	 * 主存取buffer</br>
	 */
	private byte[] buffer;

	/**
	 * 计数，当前buffer中已使用的字节数</br>
	 */
	private int count;

	private int initialCapacity;

	/**
	 * Ensures that we have a large enough buffer for the given size.
	 * 
	 * @param size
	 *            size of the buffer
	 * 
	 * @return the buffer
	 */
	public byte[] ensureCapacity(int size) {
		if (buffer.length < size) {
			grow(size);
		}
		return buffer;
	}

	/**
	 * Returns the underlying byte array.
	 * 
	 * @return underlying byte array
	 * 
	 * @see #count
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Creates a new byte array output stream with a default size of 16 bytes.
	 */
	public GrowableByteBuffer() {
		this(16);
	}

	/**
	 * Creates a new byte array output stream with the given initial size.
	 * 
	 * @param initialSize
	 *            initial buffer capacity, also restored by reset()
	 */
	public GrowableByteBuffer(int initialSize) {
		initialCapacity = initialSize;
		buffer = new byte[initialCapacity];
	}

	/**
	 * Returns the current size of the byte array.
	 * 
	 * @return length of the byte array
	 */
	public int count() {
		return count;
	}

	/**
	 * Resets the byte array output stream to zero length. This allows the
	 * instance to be reused.
	 */
	public void reset() {
		count = 0;

		// Shrink the array if it is much bigger than the initial capacity
		// to limit the memory usage.
		if (buffer.length > initialCapacity
				&& (buffer.length - initialCapacity) > 4096) {
			// Shrinking only happens when the excess is over 4096 bytes, so moderately grown
			// buffers are kept for reuse.
			buffer = new byte[initialCapacity];
		}
	}

	/**
	 * Grows the internal array so it has space for storing bytes.
	 * 
	 * @param minimumAdditionalCapacity
	 *            the minimum total capacity needed, must be >= 0
	 */
	private void grow(int minimumAdditionalCapacity) {
		int n = buffer.length;
		// Growth is (length+1)*2, so an empty buffer still gets 2 bytes; example, 16 becomes 34.
		n++; // we want some additional space instead of one just extra
		// byte

		n = n * 2; // we want to double in size
		// (exponential growth)

		// don't let it overflow, if it would have done.
		if (n < 0) {
			// Overflow of the doubling is caught by the sign check and capped at
			// Integer.MAX_VALUE.
			n = Integer.MAX_VALUE;
		} else if (minimumAdditionalCapacity > n) {
			// use the requested minimum if it is bigger than what we just
			// calculated.
			n = minimumAdditionalCapacity;
		}

		byte[] newBuf = new byte[n];

		int copyLen;
		// Only the first minimumAdditionalCapacity bytes are kept when the old array is longer,
		// though callers only grow when the old array is shorter.
		if (buffer.length > minimumAdditionalCapacity) {
			// copy at most minimumAdditionalCapacity,
			// instance array is longer
			copyLen = minimumAdditionalCapacity;
		} else {
			// copy the whole array
			copyLen = buffer.length;
		}

		System.arraycopy(buffer, 0, newBuf, 0, copyLen);
		buffer = newBuf;
	}

	/**
	 * Decodes a string from the array of bytes using the given character set.
	 * 
	 * @param charset
	 *            used to decode the bytes
	 * 
	 * @return decoded string
	 * 
	 */
	public String decode(String charset) {
		return EncodingUtils.decode(buffer, 0, count, charset);
	}

	/**
	 * Decodes a string from the array of bytes with a null character set.
	 * 
	 * @return decoded string
	 * 
	 */
	public String toString() {
		// Decoding with a null charset leaves the choice of character set to EncodingUtils.decode.
		return decode(null);
	}

	/**
	 * Returns a copy of the array of bytes.
	 * 
	 * @return copy of the array of bytes
	 * 
	 * @see #buffer
	 */
	public byte[] toByteArray() {
		byte[] copy = new byte[count];
		System.arraycopy(buffer, 0, copy, 0, count);
		return copy;
	}

	/**
	 * Writes an array of bytes to the end of this array.
	 * 
	 * @param utf
	 *            to be written
	 * 
	 * @see #count
	 */
	public void write(byte[] utf) {
		if (utf == null) {
			return;
		}
		write(utf, 0, utf.length);
	}

	/**
	 * Writes an array of bytes from offset with length len to the end of
	 * this array.
	 * 
	 * @param utf
	 *            array of bytes to be written
	 * @param offset
	 *            of the array
	 * @param len
	 *            of the array
	 * 
	 * @see #count
	 */
	public void write(byte[] utf, int offset, int len) {
		// A zero or negative length writes nothing and does not validate offset.
		if (len <= 0) {
			return;
		}

		int newCapacity = count + len;
		if (newCapacity > buffer.length) {
			grow(newCapacity);
		}
		System.arraycopy(utf, offset, buffer, count, len);
		count = newCapacity;
	}

	/**
	 * Appends the contents of another buffer to the end of this buffer.
	 * 
	 * @param buffer
	 *            other buffer
	 */
	public void append(GrowableByteBuffer buffer) {
		// Only the first count bytes of the other buffer are appended, not its spare capacity.
		write(buffer.buffer, 0, buffer.count());
	}

	/**
	 * 
	 * Appends a range of another buffer to the end of this buffer.
	 * 
	 * @param buf
	 *            other buffer
	 * @param offset
	 *            range start
	 * @param len
	 *            range length
	 */
	public void appendRange(GrowableByteBuffer buf, int offset, int len) {
		write(buf.buffer, offset, len);
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 * 
	 * @param index
	 *            the byte to be written
	 * @see #count
	 * 
	 */
	public void write(int index) {
		int newCapacity = count + 1;
		if (newCapacity > buffer.length) {
			// This path doubles the length instead of using grow, so its growth pattern differs
			// from the other write methods.
			byte[] newBuf = new byte[Math
					.max(buffer.length << 1, newCapacity)];
			System.arraycopy(buffer, 0, newBuf, 0, count);
			buffer = newBuf;
		}
		buffer[count] = (byte) index;
		count = newCapacity;
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 * 
	 * @param b
	 *            the byte to be written
	 * @see #count
	 * 
	 */
	public void writeByte(byte b) {
		int newCapacity = count + 1;
		if (newCapacity > buffer.length) {
			grow(newCapacity);
		}
		buffer[count++] = b;
	}

	/**
	 * Sets the amount of length being used in the buffer. If the buffer has not
	 * been dimensioned to count, it is expanded to count. If count is already
	 * longer, the buffer is not made shorter, but the new count is still
	 * recorded.
	 */
	public void setCount( int newCount) {
		if (buffer.length < newCount) {
			grow(newCount);
		}
		// Raising count exposes whatever bytes are already in the buffer; lowering it truncates
		// without clearing.
		count = newCount;
	}

	/**
	 * Writes a big-endian 4-byte integer to the output stream.
	 * 
	 * @param value
	 *            integer to be written
	 * 
	 * @see #count
	 */
	public void writeIntBigEndian( int value) {
		// count advances only after the write, so putIntBigEndian can grow the buffer first.
		putIntBigEndian(count, value);
		count += 4;
	}

	/**
	 * Writes an big-endian int value to a specified location in the output
	 * stream without any other side-effects.
	 * 
	 * @param pos
	 *            location to write value
	 * @param value
	 *            int
	 */
	public void putIntBigEndian( int pos,  int value) {
		if ((pos + 4) > buffer.length) {
			grow(pos + 4);
		}
		buffer[pos] = (byte) (value >>> 24);
		buffer[pos + 1] = (byte) (value >>> 16);
		buffer[pos + 2] = (byte) (value >>> 8);
		buffer[pos + 3] = (byte) (value);
	}

	/**
	 * Returns a byte from the internal buffer, without
	 * doing any bound-checks.
	 * 
	 * @param index
	 *            index
	 * 
	 * @return byte
	 */
	public byte byteAt( int index) {
		return buffer[index];
	}

	/**
	 * Returns an integer in big-endian format from the given offset.
	 * 
	 * @param offset
	 *            index
	 */
	public int readIntBigEndian( int offset) {
		// The four bytes are masked to unsigned before shifting so sign extension cannot corrupt
		// the sum.
		return (buffer[offset + 3] & 0xFF) + ((buffer[offset + 2] & 0xFF) << 8)
				+ ((buffer[offset + 1] & 0xFF) << 16)
				+ ((buffer[offset] & 0xFF) << 24);
	}

	/**
	 * Returns a byte from the internal buffer, without
	 * doing any bound-checks.
	 * 
	 * @param index
	 *            index
	 * 
	 * @return byte converted to unsigned int
	 */
	public int unsignedByteAt( int index) {
		return (buffer[index] & 0xFF);
	}

	/**
	 * Reads an integer, stored in little-endian format, at a given offset.
	 * 
	 * @param offset
	 *            index
	 * @param len
	 *            length
	 * 
	 * @return integer in little-endian format
	 */
	public int readIntLE( int offset,  int len) {
		int res = 0;
		// Bytes are read from the highest address down, so the last byte is most significant;
		// example, bytes 01 02 give 0x0201.
		for ( int i = offset + len - 1; i >= offset; i--) {
			// With len above 4 the earlier bytes are shifted out of the int, so only the last four
			// read count.
			res = (res << 8) + (buffer[i] & 0xFF);
		}
		return res;
	}

	/**
	 * Writes an integer to the output stream in little-endian format.
	 * 
	 * @param value
	 *            integer
	 * @see #count
	 */
	public void writeInt( int value) {
		putIntLE(count, value);
		count += 4;
	}

	/**
	 * Writes an integer to the output stream in little-endian format.
	 * 
	 * @param pos
	 *            location to write value
	 * @param value
	 *            integer value to write
	 */
	public void putIntLE( int pos,  int value) {
		if ((pos + 4) > buffer.length) {
			grow(pos + 4);
		}
		// The unsigned shift keeps sign bits from leaking into the higher bytes of negative
		// values.
		for ( int i = 0; i < 4; i++, value >>>= 8) {
			buffer[pos + i] = (byte) (value & 0xFF);
		}
	}

	/**
	 * Writes a 2-byte short to the output stream in little-endian format.
	 * 
	 * @param value
	 *            short value
	 * 
	 * @see #count
	 */
	public void writeShort( int value) {
		putShortLE(count, value);
		count += 2;
	}

	/**
	 * Writes a 2-byte short to the output stream in little-endian format.
	 * 
	 * @param pos
	 *            index
	 * @param value
	 *            short value
	 */
	public void putShortLE( int pos,  int value) {
		if ((pos + 2) > buffer.length) {
			grow(pos + 2);
		}
		buffer[pos] = (byte) (value & 0xFF);
		buffer[pos + 1] = (byte) ((value >>> 8) & 0xFF);
	}

	/**
	 * Reads an integer of up to 8 bytes, stored in little-endian format, at a
	 * given offset.
	 * 
	 * @param offset
	 *            index
	 * @param len
	 *            length
	 * @return long value in little-endian format.
	 */
	public long readLongLE( int offset,  int len) {
		long res = 0;
		for ( int i = offset + len - 1; i >= offset; i--) {
			res = (res << 8) + (buffer[i] & 0xFF);
		}
		return res;
	}

	/**
	 * Writes a long value to the output stream in little-endian format.
	 * 
	 * @param value
	 *            long value
	 * @see #count
	 */
	public void writeLong(  long value) {
		putLongLE(count, value);
		count += 8;
	}

	/**
	 * Writes a long value to the output stream in little-endian format.
	 * 
	 * @param pos
	 *            index
	 * @param value
	 *            long value
	 */
	public void putLongLE( int pos,  long value) {
		if ((pos + 8) > buffer.length) {
			grow(pos + 8);
		}
		for ( int i = 0; i < 8; i++, value >>>= 8) {
			buffer[pos + i] = (byte) (value & 0xFF);
		}
	}

	/**
	 * Inserts a 2-byte number into the middle of the output stream, in
	 * little-endian format.
	 * 
	 * @param index
	 *            index
	 * @param value
	 *            short number
	 */
	public void insertShort( int index,  int value) {

		// An index equal to count is allowed and appends at the end.
		if (index > count || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ count);
		}

		if ((count + 2) > buffer.length) {
			grow(count + 2);
		}

		// arraycopy handles the overlapping source and target correctly, moving the tail right by
		// 2 before the value is written.
		System.arraycopy(buffer, index, buffer, index + 2, (count - index));
		putShortLE(index, value);
		count += 2;
	}

	/**
	 * Insert a byte in the middle of the output stream.
	 * 
	 * @param index
	 *            index
	 * @param b
	 *            byte
	 */
	public void insertByte(int index,  byte b) {

		if (index > count || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ count);
		}

		if ((count + 1) > buffer.length) {
			grow(count + 1);
		}

		System.arraycopy(buffer, index, buffer, index + 1, (count - index));
		buffer[index] = b;
		count += 1;
	}

	/**
	 * Write a byte in the output stream and extend it if needed.
	 * 
	 * @param pos
	 * @param b
	 */
	public void putByte( int pos, byte b) {
		if ((pos + 1) > buffer.length) {
			grow(pos + 1);
		}
		buffer[pos] = b;
	}

	/**
	 * Appends <code>len</code> copies of <code>b</code> to the output
	 * stream.
	 * 
	 * @param b
	 *            byte value
	 * @param len
	 *            number of bytes to be appended
	 * @see #count
	 */
	public void writeRepeated(byte b, int len) {
		// Appending is inserting at count, so the same bounds and growth rules apply.
		this.insertRepeated(count, b, len);
	}

	/**
	 * Inserts <code>len</code> bytes with value <code>b</code> at offset
	 * <code>index</code> into the output stream.
	 * 
	 * @param index
	 *            offset index
	 * @param b
	 *            byte value
	 * @param len
	 *            number of bytes to be inserted
	 */
	public void insertRepeated( int index,  byte b,  int len) {

		// A zero or negative length, or an index outside 0..count, is ignored without an
		// exception.
		if (len > 0 && index <= count && index >= 0) {
			int newCount = count + len;
			if (newCount > buffer.length) {
				grow(newCount);
			}

			// Move bytes from index to index + len
			System.arraycopy(buffer, index, buffer, index + len, count - index);

			// Fill the region index to index + len with b
			ArrayUtil.fillBytes(buffer, index, b, len);
			count = newCount;
		}
	}

	/**
	 * Reverses the bytes.
	 */
	public void reverse() {
		int last = count - 1;
		// higher is (last-1)>>1 because >> binds looser than -; example, count 5 gives last 4 and
		// higher 1, swapping pairs 0/4 and 1/3 and leaving the middle.
		for ( int lower = 0, higher = last - 1 >> 1; lower <= higher; lower++) {
			byte t = buffer[lower];
			buffer[lower] = buffer[last - lower];
			buffer[last - lower] = t;
		}
	}

	/**
	 * Removes a sequence of bytes from the byte array.
	 * 
	 * @param startIndex
	 *            start index
	 * @param length
	 *            length
	 */
	public void removeRange(int startIndex, int length) {
		if (length > 0) {
			// A range reaching or passing the end just truncates to startIndex with no copy.
			if ((startIndex + length) >= count) {
				count = startIndex;
			} else {
				System.arraycopy(buffer, startIndex + length, buffer,
						startIndex, (count - startIndex - length));
				count -= length;
			}
		}
	}
}
