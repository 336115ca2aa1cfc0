/*
 * Exercises the storage layer the way the engine uses it. Each test opens a file by path with
 * FileFactory2.openByPath, then reads or writes it through a BaseStream from FileFactory2.open.
 * The cases cover 3DES-encrypted files, a CacheInputStream, _memory_ paths, entries inside a zip
 * and conflicting region locks. Options come from options, and contents are checked with readAll.
 * Streams are closed in finally blocks so that a failing assertion leaves no file open.
 */
package com.valsalia.concurrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files opened the way the engine opens them: a path through FileFactory2.openByPath, a stream
 * through FileFactory2.open.
 */
public class StorageTest {
    /**
     * Two CRLF-terminated lines, 37 bytes in all; "second line" serves as a plaintext marker to
     * search for in the raw encrypted file.
     */
    private static final byte[] DATA = "first line\r\nsecond line of the file\r\n".getBytes();

    /**
     * A fresh folder is made for each test and deleted afterwards, so tests can reuse names such
     * as crypt.dat.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Scratch files go to the per-test folder; a non-null key turns on 3DES with that key, while
     * null gives a plain file.
     */
    private FileOptions options(String cryptKey) throws SQLException {
        Properties p = new Properties();
        p.setProperty("tmpdir", folder.getRoot().getPath());
        if (cryptKey != null) {
            p.setProperty("cryptType", "3DES");
            p.setProperty("cryptKey", cryptKey);
        }
        return new FileOptions(0, null, p, null);
    }

    /**
     * The buffer is sized from length(), and readAt must return that full count, so a short read
     * fails the test instead of leaving trailing zeros. The stream is closed even when an
     * assertion fails.
     */
    private static byte[] readAll(DbFile file, FileOptions options) throws SQLException {
        BaseStream s = FileFactory2.open(file, 6, 0, options);
        try {
            byte[] b = new byte[(int) s.length()];
            assertEquals(b.length, s.readAt(0, b));
            return b;
        } finally {
            s.close();
        }
    }

    @Test
    public void encryptedFileNeedsItsKey() throws Exception {
        String path = new File(folder.getRoot(), "crypt.dat").getPath();
        FileOptions withKey = options("secret key");
        DbFile file = FileFactory2.openByPath(path, withKey);
        FileFactory2.writeInitialData(file, DATA, 0, withKey);

        // The raw file must be at least 1024 bytes longer than the data. ISO-8859-1 maps each byte
        // to one char, so the search for the plaintext is byte for byte.
        byte[] raw = Files.readAllBytes(new File(path).toPath());
        assertTrue(raw.length >= 1024 + DATA.length);
        assertFalse(new String(raw, "ISO8859_1").contains("second line"));

        assertArrayEquals(DATA, readAll(FileFactory2.openByPath(path, withKey), withKey));
        try {
            // Opening or reading with a different key must throw an SQLException; reaching fail()
            // means the wrong key was accepted.
            FileOptions otherKey = options("other key");
            readAll(FileFactory2.openByPath(path, otherKey), otherKey);
            fail("opened with another key");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void encryptedWriteAfterTruncateKeepsHeader() throws Exception {
        String path = new File(folder.getRoot(), "crypt.dat").getPath();
        FileOptions withKey = options("secret key");
        DbFile file = FileFactory2.openByPath(path, withKey);
        FileFactory2.writeInitialData(file, DATA, 0, withKey);
        BaseStream s = FileFactory2.open(FileFactory2.openByPath(path, withKey), 1, 0, withKey);
        // The 8 bytes "FIRST LI" overwrite "first li" at offset 0, so after reopening with the key
        // the first 18 bytes must read "FIRST LI" plus the untouched "ne\r\nsecond".
        s.truncateAt(40);
        s.writeAt(0, "FIRST LI".getBytes());
        s.close();

        byte[] b = readAll(FileFactory2.openByPath(path, withKey), withKey);
        assertEquals("FIRST LIne\r\nsecond", new String(b, 0, 18));
    }

    @Test
    public void cacheInputStreamEndsWithMinusOne() throws Exception {
        String path = new File(folder.getRoot(), "lob.dat").getPath();
        FileOptions options = options(null);
        DbFile file = FileFactory2.openByPath(path, options);
        FileFactory2.writeInitialData(file, DATA, 0, options);
        BaseStream s = FileFactory2.open(file, 6, 0, options);
        try {
            // One range covers all 37 bytes: a 64-byte read returns exactly those 37, and the next
            // read must return -1, as InputStream requires at end of data.
            ByteRangeMap range = new ByteRangeMap();
            range.addRange(0, DATA.length);
            CacheInputStream in = new CacheInputStream(s, range);
            byte[] b = new byte[64];
            assertEquals(DATA.length, in.read(b));
            assertEquals(-1, in.read(b));
        } finally {
            s.close();
        }
    }

    @Test
    public void memoryFileLivesAcrossOpens() throws Exception {
        FileOptions options = options(null);
        DbFile file = FileFactory2.openByPath("_memory_/storage/test.dat", options);
        BaseStream s = FileFactory2.open(file, 1, 0, options);
        s.writeAt(0, DATA);
        s.close();

        // A second openByPath on the same _memory_ path must see the bytes written and closed
        // through the first handle.
        DbFile again = FileFactory2.openByPath("_memory_/storage/test.dat", options);
        assertTrue(again.exists());
        assertArrayEquals(DATA, readAll(again, options));
    }

    @Test
    public void fileInsideZipIsRead() throws Exception {
        File zip = new File(folder.getRoot(), "data.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("dir/table.txt"));
        out.write(DATA);
        out.closeEntry();
        out.close();
        FileOptions options = options(null);

        // An entry is addressed as the zip's path followed by its path inside the archive. getName
        // gives only the last segment, and a missing entry reports exists() false instead of
        // failing.
        DbFile entry = FileFactory2.openByPath(zip.getPath() + "/dir/table.txt", options);
        assertTrue(entry.isFile());
        assertEquals("table.txt", entry.getName());
        assertArrayEquals(DATA, readAll(entry, options));
        assertFalse(FileFactory2.openByPath(zip.getPath() + "/dir/none.txt", options).exists());
    }

    @Test
    public void overlappingRegionLocksWait() throws Exception {
        String path = new File(folder.getRoot(), "locks.dat").getPath();
        FileOptions options = options(null);
        DbFile file = FileFactory2.openByPath(path, options);
        FileFactory2.writeInitialData(file, DATA, 0, options);
        BaseStream first = FileFactory2.open(file, 1, 0, options);
        // Two separately opened handles on one file, so the conflict is checked between
        // independent streams.
        BaseStream second = FileFactory2.open(FileFactory2.openByPath(path, options), 1, 0, options);
        try {
            RegionLock held = first.lockRange("first", 0, 10, false, 20);
            assertEquals("first", held.getOwner());
            // testLock answers true while a conflicting lock is held; the regions starting at 0
            // and at 5 overlap, so the second lockRange must fail with an SQLException.
            assertTrue(second.testLock(5, 10, false));
            try {
                second.lockRange("second", 5, 10, false, 20);
                fail("overlapping lock granted");
            } catch (SQLException expected) {
            }
            // After release, testLock turns false and the same request is granted; that lock is
            // released before the streams close.
            RegionLock.release(held);
            assertFalse(second.testLock(5, 10, false));
            RegionLock.release(second.lockRange("second", 5, 10, false, 20));
        } finally {
            first.close();
            second.close();
        }
    }
}
