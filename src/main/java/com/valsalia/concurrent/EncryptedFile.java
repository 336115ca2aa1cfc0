/*
 * Keeps data encrypted with a symmetric cipher on a backing stream, behind a 1024-byte header. The
 * header holds a version byte, magic bytes, the cipher method, the magic encrypted under the key,
 * a timestamp and, optionally, the key itself wrapped under a key derived from timestamp and
 * magic. The constructor reads that header, settles the key and checks it against the encrypted
 * magic. Reads decrypt whole cipher blocks in chunks of up to 128 blocks; writes decrypt the
 * partial blocks at either end, patch in the new bytes and re-encrypt. Because the ciphertext ends
 * on a block boundary, the padding past the logical end is counted in the header byte at 36.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.CalendarFactory;
import com.valsalia.global.SQLState;
import com.valsalia.security.SymmetricCipher;

import java.sql.SQLException;

class EncryptedFile extends BufferedStore {
    /**
     * 16 bytes, kept in the clear from offset 1 and encrypted from offset 38, where exactly 16
     * bytes are decrypted to compare against them.
     */
    private static final byte[] header = "ACME Crypt File\r".getBytes();
    private static final int headerSize = 1024;
    private static final int version = 1;
    /**
     * Number of padding bytes after the logical end within the last cipher block, always below the
     * block size; size() subtracts it and truncate() adds it.
     */
    private int keyIndex = 0;
    private long position = 0L;
    private SymmetricCipher cipher = null;
    private int blockSize = 1024;
    private byte[] plainBuffer;
    private byte[] cipherBuffer;
    private byte[] tempBuffer;
    private byte[] head;

    /**
     * Recognises the format only when byte 0 is the version value 1 and the next 16 bytes equal
     * the magic.
     */
    public static final boolean hasHeader(BaseStream seekable)
            throws SQLException {
        if (seekable.readByteAt(0L) == 1) {
            byte[] buf = new byte[header.length];
            seekable.readAt(1L, buf);
            return ArrayUtil.equalBytes(buf, header);
        }
        return false;
    }

    // Layout: version, magic, cipher method, encrypted magic, timestamp and an optional wrapped key
    public static final byte[] createHeader(CryptOptions options)
            throws SQLException {
        byte[] buf = new byte[1024];
        buf[0] = 1;
        ArrayUtil.copyBytesInto(header, buf, 1);
        // Bytes 18 to 23 and 32 to 35 are random filler, byte 24 holds the method, and byte 36,
        // the padding count, starts at 0.
        for (int i = 18; i <= 23; i++)
            buf[i] = ((byte) (int) (Math.random() * 256.0D));
        ByteUtil.writeUint(options.method, buf, 24, 1);
        for (int i = 32; i <= 35; i++)
            buf[i] = ((byte) (int) (Math.random() * 256.0D));
        SymmetricCipher cipher = SymmetricCipher.create(options.key,
                options.method);
        byte pad = (byte) (header.length % cipher.getBlockSize());
        cipher.encrypt(header, 0, header.length, buf, 38);

        long now = CalendarFactory.currentTime();
        ByteUtil.writeLong(now, buf, 56, 8);
        int pos = 66;
        if (options.storeKey) {
            // The wrapping key is the 8-byte timestamp followed by the magic, 24 bytes in all,
            // which the constructor rebuilds from the header to unwrap the key.
            byte[] buf1 = new byte[8 + header.length];
            ByteUtil.writeLong(now, buf1, 0, 8);
            ArrayUtil.copyBytesInto(header, 0, buf1, 8, header.length);
            byte[] buf2 = SymmetricCipher.create(buf1, options.method)
                    .encryptRange(options.key, 0, options.key.length);
            // 958 is the room from offset 66 to the end of the 1024-byte header.
            if (buf2.length > 958) {
                throw SQLState.SQLException(
                        "Inner Error: can\'t store such a long key.", 139264);
            }

            ByteUtil.writeUint(buf2.length, buf, 64, 2);
            ArrayUtil.copyBytesInto(buf2, 0, buf, 66, buf2.length);
            pos += buf2.length;
        }

        // Unused bytes get random filler; without a stored key, bytes 64 and 65 stay 0, which the
        // constructor reads as no stored key.
        for (int i = pos; i <= 1023; i++) {
            buf[i] = ((byte) (int) (Math.random() * 256.0D));
        }

        return buf;
    }

    @Override
    protected long toBackingOffset(long offset) {
        return offset + 1024L;
    }

    // The value is kept in the header at offset 36
    private void setKeyIndex(byte index) throws SQLException {
        // Writes only on change; the header write moves the backing pointer, so it is put back at
        // the current logical position afterwards.
        if (this.keyIndex != index) {
            this.keyIndex = index;
            this.backing.seek(36L);
            this.scratch[0] = index;
            this.backing.write(this.scratch, 0, 1);
            this.backing.seek(toBackingOffset(this.position));
        }
    }

    public EncryptedFile(BaseStream backing, byte[] key)
            throws SQLException {
        super(backing);
        byte[] buf1 = new byte[1024];
        backing.readAt(0L, buf1);
        this.head = buf1;
        byte method = buf1[24];
        this.keyIndex = ByteUtil.readUintAt(buf1, 36, 1);
        int keyLen = ByteUtil.readUintAt(buf1, 64, 2);
        // Key length 0 means no stored key, so a caller key is required; 1 to 958 is a stored key;
        // anything larger is corrupt.
        if ((keyLen <= 0) || (keyLen > 958)) {
            if (keyLen != 0) {
                throw SQLState
                        .SQLException("Inner Error: a corrupted key information.", 139264);
            }
            if (key == null) {
                throw SQLState.SQLException("Failed to find a stored key.",
                        139264);
            }
        }

        // A stored key replaces any key the caller passed.
        if (keyLen > 0) {
            long stamp = ByteUtil.readLong(buf1, 56, 8);
            byte[] buf2 = new byte[8 + header.length];
            ByteUtil.writeLong(stamp, buf2, 0, 8);
            ArrayUtil.copyBytesInto(header, 0, buf2, 8, header.length);
            this.cipher = SymmetricCipher.create(buf2, method);

            key = this.cipher.decryptRange(buf1, 66, keyLen);
        }

        this.cipher = SymmetricCipher.create(key, method);

        if (!ArrayUtil.equalBytes(this.cipher.decryptRange(buf1, 38, 16),
                header)) {
            throw SQLState.SQLException(
                    "Maybe you\'re using a wrong key for crypted file.", 139264);
        }

        // With a 16-byte cipher block, chunks are 2048 bytes and the buffers 2080, leaving one
        // block each for a partial block before and after a chunk.
        this.blockSize = (128 * this.cipher.getBlockSize());
        this.plainBuffer = new byte[this.blockSize + 2 * this.cipher
                .getBlockSize()];
        this.cipherBuffer = new byte[this.plainBuffer.length];
        this.tempBuffer = new byte[this.plainBuffer.length];
    }

    /**
     * The constructor's key check, for another opener of this stream: a stored key lets any key
     * through, otherwise the key must decrypt the magic in the header.
     */
    void checkKey(byte[] key) throws SQLException {
        if (ByteUtil.readUintAt(head, 64, 2) != 0) {
            return;
        }
        if (key == null) {
            throw SQLState.SQLException("Failed to find a stored key.", 139264);
        }
        if (!ArrayUtil.equalBytes(SymmetricCipher.create(key, head[24]).decryptRange(head, 38, 16), header)) {
            throw SQLState.SQLException(
                    "Maybe you\'re using a wrong key for crypted file.", 139264);
        }
    }

    @Override
    public void seek(long offset) throws SQLException {
        // A failed seek closes the stream through closeWithException, as failures in read and
        // write do.
        if (this.position != offset) {
            try {
                this.backing.seek(toBackingOffset(offset));
                this.position = offset;
            } catch (SQLException e) {
                throw closeWithException(e);
            }
        }
    }

    @Override
    public int read(byte[] ret, int off, int len) throws SQLException {
        try {
            int total = 0;
            long cpos = this.position;
            long pos = this.position;
            do {
                // With 16-byte blocks, position 20 and len 10: prefix 4, plainLen 14, postfix 2,
                // so 16 bytes are read from offset 16, decrypted, and bytes 4 to 13 copied out.
                int cur = len > this.blockSize ? this.blockSize : len;

                int prefix = (int) (pos % this.cipher.getBlockSize());
                int plainLen = cur + prefix;
                int postfix = 0;
                if (plainLen % this.cipher.getBlockSize() != 0) {
                    postfix = this.cipher.getBlockSize() - plainLen
                            % this.cipher.getBlockSize();
                    plainLen += postfix;
                }
                seek(pos - prefix);
                int rlen = this.backing.read(this.cipherBuffer, 0, plainLen);
                // Only whole blocks decrypt, so a trailing fragment of a short read is dropped; if
                // what is left does not get past the prefix and postfix, nothing is returned and
                // the loop stops.
                rlen -= rlen % this.cipher.getBlockSize();

                if (rlen <= prefix + postfix) {
                    break;
                }

                this.cipher.decrypt(this.cipherBuffer, 0, rlen,
                        this.tempBuffer, 0);
                rlen -= prefix + postfix;
                System.arraycopy(this.tempBuffer, prefix, ret, off, rlen);
                off += rlen;
                len -= rlen;
                total += rlen;
                pos += rlen;
            } while (len > 0);
            // seek() moved position to each chunk's aligned start, so it is reset to just past the
            // bytes returned.
            seek(cpos + total);
            return total;
        } catch (SQLException e) {
            throw closeWithException(e);
        }
    }

    @Override
    public void write(byte[] data, int off, int len) throws SQLException {
        try {
            int count = len;
            long cpos = this.position;
            long pos = this.position;
            byte postfix = 0;
            // Taken before the loop, because size() depends on the padding count that only the
            // final setKeyIndex updates.
            boolean append = size() <= pos + len;
            while (len > 0) {
                int cur = len > this.blockSize ? this.blockSize : len;
                int plainLen = cur;
                int prefix = (int) (pos % this.cipher.getBlockSize());
                plainLen += prefix;
                postfix = 0;
                if (plainLen % this.cipher.getBlockSize() != 0) {
                    postfix = (byte) (this.cipher.getBlockSize() - plainLen
                            % this.cipher.getBlockSize());
                    plainLen += postfix;
                }
                // The plaintext before pos in its first block, and after the new bytes up to the
                // block end, is read back through read(), which decrypts it, so that whole blocks
                // can be re-encrypted.
                if (prefix > 0) {
                    seek(pos - prefix);
                    read(this.plainBuffer, 0, prefix);
                }
                if (postfix > 0) {
                    seek(pos + cur);
                    read(this.plainBuffer, plainLen - postfix, postfix);
                }
                System.arraycopy(data, off, this.plainBuffer, prefix, cur);
                this.cipher.encrypt(this.plainBuffer, 0, plainLen,
                        this.tempBuffer, 0);
                seek(pos - prefix);
                this.backing.write(this.tempBuffer, 0, plainLen);
                off += cur;
                len -= cur;
                pos += cur;
            }

            // Writing 10 bytes to an empty file with 16-byte blocks stores one block and sets the
            // padding count to 6, so size() reports 10.
            if (append) {
                setKeyIndex(postfix);
            }
            seek(cpos + count);
        } catch (SQLException e) {
            throw closeWithException(e);
        }
    }

    @Override
    protected void truncate(long length) throws SQLException {
        // Length 10 with 16-byte blocks gives padding 6 and a backing length of 1024 + 10 + 6 =
        // 1040, which is a whole block.
        byte postfix = (byte) (int) (length % this.cipher.getBlockSize());
        if (postfix != 0) {
            postfix = (byte) (this.cipher.getBlockSize() - postfix);
        }
        setKeyIndex(postfix);
        this.backing.truncate(length + 1024L + this.keyIndex);
    }

    @Override
    protected long size() throws SQLException {
        return this.backing.size() - 1024L - this.keyIndex;
    }
}
