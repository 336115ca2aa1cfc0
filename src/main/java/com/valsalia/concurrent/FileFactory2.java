/*
 * Turns a DbFile or a path into an open BaseStream. createAccess picks the base implementation by
 * the DbFile's kind and, for a RealFile, by the status bits and JVM version; openBuffered and
 * openCached then return memory streams as they are, wrap files carrying an encryption header in
 * EncryptedFile, and otherwise add a buffering layer only when mode has bit 0x1000 set. openByPath
 * maps a path string to a DbFile, and writeInitialData uses these openers to lay down the first
 * bytes of a new file.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.File;
import java.sql.SQLException;

public class FileFactory2 {
    public static BaseStream open(DbFile file, int mode, int timeout,
            FileOptions options) throws SQLException {
        return openBuffered(file, mode, timeout, options, 2048);
    }

    public static BaseStream openBuffered(DbFile file, int mode, int timeout,
            FileOptions options, int bufferSize) throws SQLException {
        // The timeout argument arrives in createAccess as its status parameter, whose 0x1000 bit
        // selects FileCacheStore there.
        BaseStream stream = createAccess(file, mode, timeout, options,
                bufferSize);
        if (stream instanceof MemoryDataAccess) {
            return stream;
        }
        if (EncryptedFile.hasHeader(stream)) {
            try {
                stream = new EncryptedFile(stream,
                        options.cryptOptions == null ? null
                                : options.cryptOptions.key);
            } catch (SQLException se) {
                // Closes the raw stream so a failed EncryptedFile setup does not leave it open.
                stream.closeStore();
                throw se;
            }
            return stream;
        }
        if ((mode & 0x1000) != 0) {
            // Under this check the FileStore stream is returned unbuffered and bufferSize goes
            // unused.
            if (SQLState.currentVMVersion >= 14
                    && stream instanceof FileStore) {
                return stream;
            }
            stream = new BufferedDataAccess(stream, bufferSize);
        }
        return stream;
    }

    /**
     * Runs the key check of openBuffered again, with these options, on a stream already open.
     */
    public static void checkKey(BaseStream stream, FileOptions options) throws SQLException {
        if (stream instanceof EncryptedFile) {
            ((EncryptedFile) stream).checkKey(options.cryptOptions == null ? null
                    : options.cryptOptions.key);
        }
    }

    /**
     * Same layering as openBuffered, except that the buffering layer is a CachingStore and there
     * is no VM-version shortcut.
     */
    public static BaseStream openCached(DbFile file, int mode, int timeout,
            FileOptions options, int bufferSize) throws SQLException {
        // Passes -1 as bufferSize; createAccess hands bufferSize only to its own recursive call.
        BaseStream stream = createAccess(file, mode, timeout, options, -1);
        if (stream instanceof MemoryDataAccess) {
            return stream;
        }
        if (EncryptedFile.hasHeader(stream)) {
            try {
                stream = new EncryptedFile(stream,
                        options.cryptOptions == null ? null
                                : options.cryptOptions.key);
            } catch (SQLException se) {
                stream.closeStore();
                throw se;
            }
            return stream;
        }
        if ((mode & 0x1000) != 0) {
            stream = new CachingStore(stream, bufferSize);
        }
        return stream;
    }

    public final static DbFile createTempStore(String name,
            FileOptions fileOptions) throws SQLException {
        if (fileOptions.isTempInMemory()) {
            return VirtualFile.open(false, "MEM", "TMP", fileOptions);
        } else {
            return new RealFile(RealFile.createTemp(name, "TMP", fileOptions
                    .getTempDir(), true), fileOptions);
        }
    }

    public final static BaseStream createTemp(String name,
            FileOptions fileOptions) throws SQLException {
        // Uses mode 3 and status 4096, which is 0x1000, so a real temp file gets a FileCacheStore
        // and an in-memory one a MemoryDataAccess; no buffering or encryption layer is added.
        return createAccess(createTempStore(name, fileOptions), 3, 4096,
                fileOptions, 2048);
    }

    protected static BaseStream createAccess(final DbFile dbFile, int mode,
            int status, FileOptions options, int bufferSize)
            throws SQLException {
        if (dbFile instanceof VirtualFile) {
            return new MemoryDataAccess(dbFile.getName(),
                    ((VirtualFile) dbFile).openBackend(), mode,
                    options.lockTimeout);
        } else if (dbFile instanceof RemoteFile) {
            return RemoteFile.open((RemoteFile) dbFile, mode, options);
        } else if (dbFile instanceof EntryHandle) {
            EntryHandle entryHandle = (EntryHandle) dbFile;
            // An entry handle is resolved, and the result goes through the same selection again.
            DbFile resolved = entryHandle.resolve(true);
            return createAccess(resolved, mode, status, options, bufferSize);
        } else if (dbFile instanceof FileSource) {
            return new LockingFile((FileSource) dbFile, mode,
                    options.lockTimeout);
        }
        // Any DbFile reaching here must be a RealFile, or the casts below throw
        // ClassCastException. With the 0x1000 status bit clear, a VM version below 14, or from 14
        // up to below 15 when hasLameNIO4Samba is true, gives NativeFileStore; every other version
        // gives FileDataAccess.
        if ((status & 0x1000) == 0) {
            // choose the implementation by JVM version and NIO support
            if (SQLState.currentVMVersion < 15) {
                if (SQLState.currentVMVersion >= 14
                        && !SQLState.hasLameNIO4Samba()) {
                    return new FileDataAccess(((RealFile) dbFile).getFile(),
                            mode, options.lockTimeout);
                }
                return new NativeFileStore(((RealFile) dbFile).getFile(), mode,
                        options.lockTimeout);
            }
            return new FileDataAccess(((RealFile) dbFile).getFile(), mode,
                    options.lockTimeout);
        }
        return new FileCacheStore(((RealFile) dbFile).getFile(), mode,
                options.lockTimeout);
    }

    public final static void writeInitialData(DbFile fileObject, byte[] context,
            int status, FileOptions fileOptions) throws SQLException {
        // The header is written first through a raw stream opened with mode 0 and closed again, so
        // the second open, through openBuffered, meets a file that already starts with it.
        if (fileOptions.cryptOptions != null && fileObject instanceof RealFile) {
            BaseStream stream = createAccess(fileObject, 0, status,
                    fileOptions, 2048);
            try {
                stream.writeAt(0, EncryptedFile
                        .createHeader(fileOptions.cryptOptions));
            } finally {
                stream.closeStore();
            }
        }
        // Mode 1 lacks the 0x1000 bit, so no BufferedDataAccess is added; a null or empty context
        // writes nothing, but the file is still opened and closed.
        BaseStream fileData = open(fileObject, 1, status, fileOptions);
        try {
            if (context != null && context.length != 0) {
                fileData.writeAt(0, context);
            }
        } finally {
            fileData.closeStore();
            fileData = null;
        }
    }

    public static DbFile openByPath(String filePath, FileOptions options)
            throws SQLException {
        DbFile dbFile;
        int prefixType = DbFile.getPrefixType(filePath);
        switch (prefixType) {
        case 1:
            // The memory name is what follows _memory_ and one separator character: _memory_:db
            // gives db, and a path no longer than nine characters gives null.
            dbFile = VirtualFile
                    .open(
                            true,
                            filePath.length() > "_memory_".length() + 1 ? filePath
                                    .substring("_memory_".length() + 1)
                                    : null, null, options);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            dbFile = RemoteFile.createFile(prefixType, filePath, null, options);
            break;
        default:
            File file = new File(filePath);
            try {
                // A canonicalization failure is ignored and the path is used as given.
                file = file.getCanonicalFile();
            } catch (Exception e) {
            }
            // A path that does not exist may name an entry inside an existing archive file: the
            // part before the separator must exist, and the part after it, if any, is resolved as
            // a child; otherwise the archive itself is returned.
            if (!file.exists()) {
                int jarEntrySep = RealFile.findArchiveSeparator(filePath);
                if (jarEntrySep > 0) {
                    RealFile jarFile = new RealFile(new File(filePath
                            .substring(0, jarEntrySep)), options);
                    if (jarFile.exists()) {
                        if (filePath.length() > jarEntrySep + 1) {
                            return jarFile.resolveChild(filePath
                                    .substring(jarEntrySep + 1), null);
                        } else {
                            return jarFile;
                        }
                    }
                }
            }
            // Also reached for paths that do not exist, which still yield a RealFile.
            dbFile = new RealFile(file, options);
        }
        return dbFile;
    }

}
