/*
 * Sequences live as files, one per sequence, each starting with a 39-byte header, and loaded
 * counters are kept in one static cache shared by all connections. acquireSequence fills a cache
 * slot once through loadCurrentValue, and readSequenceValue later reads the header, lets the
 * counter take values and writes the advanced current value back. createSequence, alterSequence
 * and dropSequence first claim the sequence's slot with the lock sentinel through acquireOpenLock,
 * change the file, then remove the slot in a finally block. After that removal the next
 * acquireSequence reloads the counter from disk, so altered properties are read again.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileFactory2;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

public class SequenceManager
{
    /** cache of opened sequences, keyed by sequence key */
    private static transient ObjectHashTable sequenceCache = new ObjectHashTable(200, true) ;
    /** the value for the to-be-opened sequence in sequenceCache */
    private static final transient Object lock = new Object() ;

    /** @return never null */
    protected static SequenceCounter acquireSequence(SequenceValue seq) throws SQLException
    {
        // Retries until this thread claims an empty slot or finds a loaded counter; a slot holding
        // the sentinel makes it sleep 5 ms and try again.
        while (true) {
            // putIfAbsent returning null means this thread stored the sentinel and now owns the
            // load; every other caller sees the sentinel and waits.
            Object obj = sequenceCache.putIfAbsent(seq.cacheKey, lock) ;
            if (obj == null) {
                try {
                    SequenceCounter cs = new SequenceCounter() ;
                    loadCurrentValue(seq, cs);
                    sequenceCache.put(seq.cacheKey, cs);
                    return cs;
                }
                catch (SQLException e) {
                    // The sentinel is overwritten on failure so waiting threads do not keep seeing
                    // a slot that no load will ever fill.
                    sequenceCache.put(seq.cacheKey, null);
                    throw e;
                }
            }
            else if (obj instanceof SequenceCounter) {
                return (SequenceCounter)obj;
            }
            else {
                try {
                    Thread.sleep(5);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Claims a slot for exclusive file work, returning true when it stored the sentinel and false
     * when the waiting budget ran out.
     */
    protected final static boolean acquireOpenLock(ObjectHashTable cache,
                                                   String key, int nWaitingMS)
    {
        do {
            // Checking and putting inside one synchronized block keeps another thread from
            // claiming the same slot between the get and the put.
            synchronized (cache) {
                Object obj = cache.get(key);
                // A loaded counter does not block the claim; it is replaced by the sentinel and
                // dropped when the caller removes the key afterwards.
                if (obj == null || obj instanceof SequenceCounter) {
                    cache.put(key, lock) ;
                    return true;
                }
            }
            try { //object is locked by another thread, cannot open it now
                Thread.sleep(5);
                // Each retry deducts 10 from the budget while sleeping 5 ms, so a budget of 100
                // allows 10 attempts; a budget of 0 or less still gets the single attempt the
                // do-while makes.
                nWaitingMS -= 10;
            }
            catch(InterruptedException interrupted) {}
        } while (nWaitingMS > 0) ;
        return false;
    }

    /**
     * @param header the successfully loaded sequence header
     */
    private static byte[] encodeHeader(SequenceHeader header) throws SQLException
    {
        // The layout is increment (4 bytes at 0), start (8 at 4), current (8 at 12), min (8 at
        // 20), max (8 at 28), cache size (2 at 36) and the cycle flag at 38: 4+8*4+2+1 = 39 bytes.
        byte[] data = new byte[39];
        ByteUtil.writeUint(header.increment, data, 0, 4);
        ByteUtil.writeLong(header.startValue, data, 4, 8);
        ByteUtil.writeLong(header.currentValue, data, 12, 8);
        ByteUtil.writeLong(header.minValue, data, 20, 8);
        ByteUtil.writeLong(header.maxValue, data, 28, 8);
        ByteUtil.writeUint(header.cacheSize, data, 36, 2);
        if (header.cycle) {
            // Byte 38 stays 0 when cycle is false, because a new array is all zero.
            data[38] = 1 ;
        }
        return data ;
    }

    private static void decodeHeader(SequenceHeader header, byte[] data) throws SQLException
    {
        header.increment = ByteUtil.readUintAt(data, 0, 4);
        header.startValue = ByteUtil.readLong(data, 4, 8);
        header.currentValue = ByteUtil.readLong(data, 12, 8);
        header.minValue = ByteUtil.readLong(data, 20, 8);
        header.maxValue = ByteUtil.readLong(data, 28, 8);
        header.cacheSize = ByteUtil.readUintAt(data, 36, 2);
        // A stored cache size of 0 is read back as 1.
        if (header.cacheSize <= 0) {
            header.cacheSize = 1 ;
        }
        header.cycle = (data[38] != 0);
    }

    protected static DbFile resolveSequence(BaseConnection conn, QualifiedName seqName) throws SQLException
    {
        DbFile folder = conn.getSettings().owner;
        // When the settings owner is a file, its parent directory is used as the folder for the
        // sequence file.
        if (folder != null && folder.isFile()) {
            folder = folder.getParent();
        }
        return BaseConnection.resolveTableFile(conn, folder, seqName, "SEQ", false);
    }

    protected static int createSequence(BaseConnection conn,
                                        boolean replace,
                                        QualifiedName seqName,
                                        IntHashtable properties) throws SQLException
    {
        SequenceHeader header = SequenceHeader.fromProperties(properties);

        DbFile seqFile = resolveSequence(conn, seqName);
        if (seqFile.exists()) {
            if (seqFile.isFile()) {
                // With replace set, an existing sequence file is left untouched and 0 is returned
                // instead of throwing.
                if (replace == true) {
                    return 0 ;
                }
                throw SQLState.SQLException(
                        "Failed to create sequence " + seqFile + " because it exists.",
                        786710);
            }
            throw SQLState.SQLException(
                    "Failed to create sequence " + seqFile + " because there is a directory with the same name.",
                    245760);
        }
        //seqFile DOES NOT exist
        //lock this sequence
        String key = TableHandle.buildKey(seqFile, conn.getBufferSize());
        // The slot is claimed even though the file does not exist yet, so that two creates for the
        // same key cannot write the file at the same time.
        if (acquireOpenLock(sequenceCache, key, conn.getSettings().lockTimeout) == false) {
            throw SQLState.SQLException(
                    "Failed to create sequence " + seqFile + " because it's open.",
                    4097);
        }
        try {
            //create the sequence file
            FileFactory2.writeInitialData(seqFile, null, conn.getBufferSize(), conn.getSettings());
            //open sequence file
            BaseStream store = FileFactory2.open(
                                 seqFile, 1, conn.getBufferSize(), new FileOptions(0, null, null, null));
            try {
                byte[] data = encodeHeader(header);
                // The whole 39-byte header is written at offset 0 of the freshly initialized file.
                store.writeAt(0, data);
            }
            finally {
                store.closeStore();
                store = null ;
            }
            return 1 ;
        }
        finally {
            // Removing the key releases the claim whether the write succeeded or threw.
            sequenceCache.remove(key);
        }
    }

    protected final static int dropSequence(BaseConnection conn, boolean failIfNotExists, QualifiedName seqName) throws SQLException
    {
        DbFile seqFile = resolveSequence(conn, seqName);
        if (seqFile.exists() == false) {
            // When failIfNotExists is true, a missing file returns 0; otherwise a missing file
            // throws.
            if (failIfNotExists == true) {
                return 0;
            }
            throw SQLState.SQLException("Failed to drop sequence " + seqFile + " because it doesn't exist.",
                                        212992);
        }
        // seqFile.exists() == true
        if (seqFile.isFile() == false) {
            throw SQLState.SQLException(
                    "Failed to drop sequence " + seqFile + " because it is a directory, not a file.",
                    212992);
        }
        //seqFile IS a file
        //lock this sequence
        String key = TableHandle.buildKey(seqFile, conn.getBufferSize());
        // The claim fails while another create, alter or drop holds the slot, or while
        // acquireSequence is still loading it.
        if (acquireOpenLock(sequenceCache, key, conn.getSettings().lockTimeout) == false) {
            throw SQLState.SQLException(
                    "Failed to drop sequence " + seqFile + " because it's open.",
                    4097);
        }
        try {
            // Any cached counter was already replaced by the sentinel and is dropped by the
            // removal below.
            seqFile.delete();
        }
        finally {
            sequenceCache.remove(key);
        }
        return 1;
    }

    protected static int alterSequence(BaseConnection conn, QualifiedName seqName,
                                       IntHashtable properties) throws SQLException
    {
        DbFile seqFile = resolveSequence(conn, seqName);
        if (seqFile.isFile() == false) {
            if (seqFile.isDirectory() == true) {
                throw SQLState.SQLException(
                        "Failed to alter sequence " + seqFile + " because there is a directory with the same name.",
                        245760);
            }
            throw SQLState.SQLException(
                    "Failed to alter sequence " + seqFile + " because it doesn't exist.",
                    786710);
        }
        // seqFile.isFile() == true

        //lock this sequence
        String key = TableHandle.buildKey(seqFile, conn.getBufferSize());
        if (acquireOpenLock(sequenceCache, key, conn.getSettings().lockTimeout) == false) {
            throw SQLState.SQLException(
                    "Failed to alter sequence " + seqFile + " because it's open.",
                    4097);
        }
        try {
            //open sequence file
            BaseStream store = FileFactory2.open(
                                 seqFile, 1, conn.getBufferSize(), new FileOptions(0, null, null, null));
            try {
                byte[] data = new byte[39];
                int len = store.readAt(0, data);
                // A header shorter than 39 bytes is rejected before decoding, so decodeHeader
                // never reads past the data actually read.
                if (len < data.length) {
                    throw SQLState.SQLException(
                            "An invalid sequence file", 147456);
                }
                SequenceHeader header = new SequenceHeader() ;
                //read value
                decodeHeader(header, data);
                //new property
                SequenceHeader.applyProperties(header, properties);
                //write header of the seq file
                data = encodeHeader(header);
                store.writeAt(0, data);
            }
            finally {
                store.closeStore();
                store = null ;
            }
        }
        finally {
            // Removing the slot makes the next acquireSequence call load a fresh counter with the
            // new increment and current value.
            sequenceCache.remove(key);
        }
        return 1 ;
    }

    /**
     * Reads the sequence header and stores its increment and current value in cs.
     */
    protected static void loadCurrentValue(SequenceValue seq, SequenceCounter cs) throws SQLException
    {
        // Unlike the DDL methods, this file comes from the SequenceValue, and the third argument
        // to open is seq.sequenceId rather than a buffer size.
        DbFile seqFile = seq.sequence ;
        if (seqFile.isFile() == false) {
            if (seqFile.isDirectory() == true) {
                throw SQLState.SQLException(
                        "Failed to get current sequence " + seqFile + " because there is a directory with the same name.",
                        245760);
            }
            throw SQLState.SQLException(
                    "Failed to get current sequence " + seqFile + " because it doesn't exist.",
                    786710);
        }
        // seqFile.isFile() == true

        //open seq data file
        BaseStream store = FileFactory2.open(
            seqFile, 1, seq.sequenceId, new FileOptions(0, null, null, null));
        try {
            byte[] data = new byte[39];
            int len = store.readAt(0, data);
            if (len < data.length) {
                throw SQLState.SQLException(
                        "An invalid sequence file", 147456);
            }
            SequenceHeader header =  new SequenceHeader() ;
            //read value
            decodeHeader(header, data);
            // Only the increment and the starting current value are copied into the counter; the
            // rest of the header is not kept.
            cs.increment = header.increment ;
            //current value
            cs.currentValue = SequenceCounter.initialValue(header);
        }
        finally {
            store.closeStore();
            store = null ;
        }
    }

    /**
     * Reads the sequence header, lets cs take its next values and writes
     * the advanced current value back to the file.
     */
    protected static void readSequenceValue(SequenceValue seq, SequenceCounter cs) throws SQLException
    {
        // This method takes no cache claim itself, so it relies on its caller to serialize access
        // to the file.
        DbFile seqFile = seq.sequence ;
        if (seqFile.isFile() == false) {
            if (seqFile.isDirectory() == true) {
                throw SQLState.SQLException(
                        "Failed to get sequence " + seqFile + " because there is a directory with the same name.",
                        245760);
            }
            throw SQLState.SQLException(
                    "Failed to get sequence " + seqFile + " because it doesn't exist.",
                    212992);
        }
        // seqFile.isFile() == true

        //open seq data file
        BaseStream store = FileFactory2.open(
            seqFile, 1, seq.sequenceId, new FileOptions(0, null, null, null));
        try {
            byte[] data = new byte[39];
            int len = store.readAt(0, data);
            if (len < data.length) {
                throw SQLState.SQLException(
                        "An invalid sequence file", 147456);
            }
            SequenceHeader header = new SequenceHeader() ;
            decodeHeader(header, data);
            // The increment is refreshed from disk on every call, so a change made by
            // alterSequence is picked up here as well.
            cs.increment = header.increment ;
            //get the value
            cs.allocate(header);
            // Whatever header.currentValue holds after cs.allocate is written back, and only those
            // 8 bytes at offset 12 are rewritten; the other header fields on disk stay as they
            // were.
            ByteUtil.writeLong(header.currentValue, data, 12, 8);
            store.writeRangeAt(12, data, 12, 8); //only write the current value
        }
        finally {
            store.closeStore();
            // The store is closed even when the header is too short or allocate throws.
            store = null ;
        }
    }
}
