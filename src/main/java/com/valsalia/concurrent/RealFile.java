/*
 * Represents a DbFile backed by a java.io.File, where a null file stands for the root. Names are
 * turned into files by findFile and childOf, which add a department extension, strip an absolute
 * parent prefix, and fall back to a case-insensitive directory scan on systems whose separator is
 * '/'. resolveChild sends prefixed names to VirtualFile or RemoteFile and stored files to
 * ArchiveFile. openFile splits paths at an archive separator. createTemp makes temporary files
 * and, on some calls, removes old leftover ones.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Files on local.
 */
public class RealFile extends DbFile {
    protected File file;
    /**
     * Counts createTemp calls that ask for delete-on-exit, and decides when the leftover sweep
     * runs.
     */
    private static int tempCounter = 0;

    public int hashCode() {
        return file.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof RealFile) {
            // Two RealFile objects compare by their File through SqlValueConverter.valuesEqual.
            // Any other type falls back to DbFile.equals.
            return SqlValueConverter.valuesEqual(file, ((RealFile) obj).file);
        }
        return super.equals(obj);
    }

    public boolean isParentOf(DbFile f) {
        if (this == f) return true;
        if (f instanceof RealFile) {
            // Containment is decided by canonical path, so "a/../b" counts as inside a parent that
            // contains b.
            return isWithin(this.file, ((RealFile) f).file);
        }
        return super.isParentOf(f);
    }

    public File getFile() {
        return this.file;
    }

    /**
     * The directory the file is in.
     */
    public File getDirectory() {
        return parentOf(file);
    }

    protected InputStream openStream() throws SQLException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    /**
     * File.length returns 0 for a missing file, so a missing file reports length 0.
     */
    public long getLength() {
        return file.length();
    }

    public long getLastModified() {
        return file.lastModified();
    }

    public boolean isReadOnly() {
        // A missing file is also reported read-only, since canWrite is false for it.
        return !file.canWrite();
    }

    private RealFile(File parent, String name, String department,
                     FileOptions fn) {
        // The department serves as the extension that findFile applies to the name.
        this.file = findFile(parent, name, department);
        init(this, this.file.getName(), department, fn);
    }

    public RealFile(File f, FileOptions fn) {
        this.file = f;
        // A null File makes this the root: exists is true, getType is 2, and getPath is null.
        init(this, f == null ? null : f.getName(), null, fn);
    }

    public RandomAccessFile openRandomAccess(String mode) throws SQLException {
        try {
            return new RandomAccessFile(file, mode);
        } catch (IOException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
    }

    protected boolean canDelete() throws SQLException {
        if (file != null) {
            return file.delete();
        }
        return false;
    }

    /**
     * Renames this file onto f's file instead of copying bytes. A target that is not a RealFile,
     * or a failed rename, throws. Only a successful rename continues into DbFile.copyFrom.
     */
    public boolean copyFrom(DbFile f) throws SQLException {
        try {
            if (f instanceof RealFile) {
                if (this.file.renameTo(((RealFile) f).file)) {
                    return super.copyFrom(f);
                }
            }
            throw SQLState.SQLException("Failed to rename file " + this
                    + " to " + f + ".", 393216);
        } catch (SecurityException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
    }

    public boolean createDirectory() throws SQLException {
        if (file != null) {
            return file.mkdirs();
        }
        return false;
    }

    private final static File parentOf(File f) {
        if (f != null) return f.getParentFile();
        return null;
    }

    /**
     * Canonicalizes both files, keeping the originals if that fails, then walks f up its parents
     * until one equals parent0 or the path gets no longer than parent0's. For example, with parent
     * /data, f /data/x/y goes to /data/x and then /data, which matches. A null parent contains
     * everything.
     */
    private final static boolean isWithin(File parent0, File f) {
        if (parent0 != null) {
            try {
                parent0 = parent0.getCanonicalFile();
            } catch (IOException e) {
            }
            int parentLen = parent0.getAbsolutePath().length();
            if (f != null) {
                try {
                    f = f.getCanonicalFile();
                } catch (IOException e) {
                }
            }
            while (f != null) {
                if (f.equals(parent0)) return true;
                if (f.getAbsolutePath().length() <= parentLen) {
                    break;
                }
                f = f.getParentFile();
            }
            return false;
        }
        return true;
    }

    /**
     * Handles a name that already carries the parent's canonical path, such as parent /db and name
     * /db/t1.dat, by dropping that prefix and resolving "/t1.dat" under parent. A name no longer
     * than the prefix plus one character yields the parent itself.
     */
    private final static File childOf(File parent, String name) {
        File re = new File(parent, name);
        if (!re.exists() && parent != null
                && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)) {
            try {
                String abs2 = parent.getCanonicalPath();
                boolean startsWithP;
                // Where the separator is not '/', the prefix is compared case-insensitively
                // character by character, with a '/' in the name matching a '\' in the path.
                if (File.separatorChar != '/') {
                    startsWithP = true;
                    String lowerName = name.toLowerCase();
                    String lowerAbs = abs2.toLowerCase();
                    for (int i = 0; i < lowerAbs.length(); i++) {
                        if (i >= lowerName.length()) {
                            startsWithP = false;
                            break;
                        }
                        char p = lowerName.charAt(i);
                        char a = lowerAbs.charAt(i);
                        if (p != a && !(p == '/' && a == '\\')) {
                            startsWithP = false;
                            break;
                        }
                    }
                } else {
                    startsWithP = name.toLowerCase().startsWith(
                            abs2.toLowerCase());
                }
                if (!startsWithP) { //invalid canonical?
                    return re;
                }
                if (name.length() <= abs2.length() + 1) {
                    return parent;
                }
                return new File(parent, name.substring(abs2.length()));
            } catch (IOException e) {
            }
        }
        return re;
    }

    private final static File findFile(File parent, String nm, String ext) {
        // An empty extension counts as none. A name that already ends in "." + ext in any case has
        // it removed so that it is added back once. For example, "Data.DBF" with "dbf" becomes
        // "Data.dbf".
        if (ext != null) {
            if (ext.length() == 0) {
                ext = null;
            } else if (nm.length() > ext.length() + 1
                    && nm.charAt(nm.length() - ext.length() - 1) == '.'
                    && nm.toLowerCase().endsWith("." + ext.toLowerCase())) {
                nm = nm.substring(0, nm.length() - ext.length() - 1);
            }
        }
        String nm2 = nm;
        if (ext != null) nm2 = nm2 + "." + ext;

        File re = childOf(parent, nm2);

        if (!re.exists()) {
            // On '/'-separator systems, except for names starting with two backslashes, and for
            // names starting with "//", a missing file is retried with an upper-case extension.
            // After that, the directory is scanned for a case-insensitive name match. An entry
            // starting with nm exactly wins; otherwise the first match is used.
            if (File.separatorChar == '/' && !nm2.startsWith("\\\\")
                    || nm2.startsWith("//")) { // unix
                if (ext != null) {
                    File f2 = childOf(parent, nm + "."
                            + ext.toUpperCase());
                    if (f2.isFile()) return f2;
                }

                parent = parentOf(re);
                if (parent == null) return re;
                String[] list = parent.list();
                if (list != null) {
                    File second = null;
                    for (int i = 0; i < list.length; i++) {
                        File fi = childOf(parent, list[i]);
                        if (re.getName().equalsIgnoreCase(fi.getName())) {
                            if (fi.getName().startsWith(nm)) {
                                return fi;
                            }
                            if (second == null) {
                                second = fi;
                            }
                        }
                    }
                    if (second != null) {
                        return second;
                    }
                }
            }
        }
        return re;
    }

    public boolean exists() {
        return file != null ? file.exists() : true;
    }

    /**
     * 1 means a plain file, 2 means a directory or the root, and -1 means missing or anything
     * else.
     */
    protected int getType() {
        if (file == null) { // root
            return 2;
        }
        if (file.isFile()) {
            return 1;
        }
        if (file.isDirectory()) {
            return 2;
        }
        return -1;
    }

    public String getPath() {
        if (file != null)
            try {
                return file.getCanonicalPath();
            } catch (IOException e) {
                return file.getAbsolutePath();
            }
        return null;
    }

    public String getParentPath() {
        File pr = parentOf(file);
        if (pr != null) try {
            return pr.getCanonicalPath();
        } catch (IOException e) {
            return pr.getAbsolutePath();
        }
        return null;
    }

    public DbFile getParent() {
        return new RealFile(parentOf(file), getFileOptions());
    }

    public DbFile resolveChild(String name, String department)
            throws SQLException {
        // For prefix type 0, a name longer than 5 characters that starts with PREFIXES[0] loses 5
        // characters, or 7 when characters 5 and 6 are both '/'. Type 1 opens a memory file named
        // by whatever follows "_memory_" and one more character, or null if nothing does. Types 2
        // and up go to RemoteFile.
        int prefixType = getPrefixType(name);
        if (prefixType == 0) {
            if (name.length() > 5
                    && name.toLowerCase().startsWith(PREFIXES[0]))
                name = name.substring(name.length() > 7
                        && name.charAt(5) == '/' && name.charAt(6) == '/' ? 7
                        : 5);

        } else if (prefixType == 1) { // ramdisk
            return VirtualFile
                    .open(
                            true,
                            name.length() > "_memory_".length() + 1 ? name
                                    .substring("_memory_".length() + 1)
                                    : null, department, getFileOptions());
        } else if (prefixType >= 2) {
            return RemoteFile.createFile(prefixType, name, department,
                    getFileOptions());
        }

        if (isStored()) return ArchiveFile.resolvePath(this, name, department);
        return openFile(file, name, department, getFileOptions());
    }

    public static DbFile openFile(File f, String path, String department,
                                  FileOptions fn) throws SQLException {
        // When the path has an archive separator and the part before it exists, the rest is
        // resolved inside that archive, or the archive itself is returned if nothing follows. A
        // missing archive part makes the whole path an ordinary file.
        int index = findArchiveSeparator(path);
        if (index > 0) {
            String entry = path.substring(0, index);
            RealFile ar = new RealFile(f, entry, null, fn);
            if (ar.exists()) {
                if (path.length() > index + 1)
                    return ar.resolveChild(path.substring(index + 1), department);
                return ar;
            }
        }
        return new RealFile(f, path, department, fn);
    }

    public DbFile resolveFile(String preFix, String suFix)
            throws SQLException {
        // The temporary file is created beside this file and is not marked for deletion on exit.
        return new RealFile(createTemp(preFix, suFix, parentOf(file), false),
                getFileOptions());
    }

    public DbFile resolve(String name, String suFix) {
        return new RealFile(parentOf(file), name, suFix, getFileOptions());
    }

    public String[] list() throws SQLException {
        // Only a stored plain file lists archive entries. A non-stored plain file falls through to
        // File.list, which returns null for a file.
        switch (getType()) {
            case 1:
                if (isStored()) {
                    return ArchiveFile.listEntries(this, null);
                }
        }
        if (file != null) {
            return file.list();
        }
        return null;
    }

    public final static File createTemp(String preFix, String suFix, File dir,
                                        boolean deleteOnExit) throws SQLException {
        // The counter goes 1, 2, 3, then triggers a sweep and resets to 0, so with a non-null dir
        // the sweep runs on every third delete-on-exit call. The sweep deletes files ending in TMP
        // with one of the listed prefixes that have not been modified for over 3 minutes.
        if (deleteOnExit) {
            tempCounter++;
            if (tempCounter % 49 == 3 && dir != null) {
                tempCounter = 0;
                String[] tmps = dir.list();
                if (tmps != null) {
                    for (int i = 0; i < tmps.length; i++) {
                        if (tmps[i].endsWith("TMP")
                                && (tmps[i].startsWith("HXTT")
                                || tmps[i].startsWith("UNZ") || tmps[i]
                                .startsWith("TIDX"))) {
                            File f = new File(dir.getPath(), tmps[i]);
                            if (System.currentTimeMillis() - f.lastModified() > 3 * 60 * 1000) {
                                f.delete();
                            }
                        }
                    }
                }
            }
        }
        File fe;
        try {
            // The suffix gets a leading dot. A null dir makes File.createTempFile use the system
            // temporary directory.
            fe = File.createTempFile(preFix, "." + suFix, dir);
            if (deleteOnExit) fe.deleteOnExit();
        } catch (IOException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
        return fe;
    }
}
